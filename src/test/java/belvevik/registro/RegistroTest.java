package belvevik.registro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import componente.Janelas;

import java.awt.Window;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class RegistroTest {

    private final String nome = "registro_teste_" + ProcessHandle.current().pid();
    private final File arquivo = new File("./" + nome + ".eddreg");

    @Test
    void semRegistroPedeOSerialERecusaUmInvalido() throws Exception {
        arquivo.delete();
        try {
            CompletableFuture<Registro> inicio = CompletableFuture.supplyAsync(() -> {
                try {
                    return new Registro(7, nome, 1);
                } catch (RegistroException e) {
                    throw new RuntimeException(e);
                }
            });
            Janelas.responder("registro on-line", "Não");
            Window dlg = Janelas.esperarJanela(c -> "serial".equals(c.getName()));
            String numero = ((JTextField) Janelas.porNome(dlg, "numeroRegistro")).getText();
            JTextField serial = Janelas.porNome(dlg, "serial");
            SwingUtilities.invokeAndWait(() -> serial.setText("0123-4567-89AB-CDEF"));
            Janelas.clicar(dlg, "Ok");
            Janelas.responder("O serial digitado não é válido!", "OK");
            Janelas.clicar(dlg, "Cancelar");
            Registro registro = inicio.get(20, TimeUnit.SECONDS);
            assertEquals(String.join("-", SerialExterno.getNumeroRegistro(registro.getChavePc())), numero);
            assertFalse(registro.isRegistrado());
            RegistroException erro = assertThrows(RegistroException.class, () -> registro.getInterface().registrar("XYZ"));
            assertEquals("O serial digitado não é válido!", erro.getMessage());
        } finally {
            arquivo.delete();
        }
    }

    @Test
    void passivoNaoAbreJanelaELeOQueSerialGravou() throws Exception {
        arquivo.delete();
        try {
            Registro registro = new Registro(7, nome, 1, true);
            assertFalse(registro.isRegistrado());
            for (Window w : Window.getWindows()) {
                assertFalse(w.isShowing());
            }
            Serial serial = new Serial(7);
            Date expira = new Date(System.currentTimeMillis() + 86400000L);
            serial.setDataExpira(expira);
            serial.setTempoUso(42);
            try (RandomAccessFile raf = new RandomAccessFile(arquivo, "rw")) {
                serial.writeData(raf);
            }
            Registro relido = new Registro(7, nome, 1, true);
            assertEquals(expira, relido.getInterface().getDateExpiracao());
            assertFalse(relido.isRegistrado());
        } finally {
            arquivo.delete();
        }
    }
}
