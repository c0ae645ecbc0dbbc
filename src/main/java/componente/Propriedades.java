package componente;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Propriedades guardadas num arquivo (ex.: ./acesso.ini).
 */
public class Propriedades extends Properties {

    private final String arquivo;

    public Propriedades(String arquivo) {
        this.arquivo = arquivo;
    }

    /**
     * Lê o arquivo. Se ele não existir, as propriedades ficam como estão.
     */
    public void carregar() throws IOException {
        if (!new File(arquivo).exists()) {
            return;
        }
        try (InputStream in = new FileInputStream(arquivo)) {
            load(in);
        }
    }

    public void salvar() throws IOException {
        try (OutputStream out = new FileOutputStream(arquivo)) {
            store(out, null);
        }
    }
}
