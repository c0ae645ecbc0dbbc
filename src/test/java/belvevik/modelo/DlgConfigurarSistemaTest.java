/*
 * Drives DlgConfigurarSistema on the Swing event thread, once for each SGBD. The dialog is opened
 * over a temporary properties file and its fields must show the stored values with the password
 * deciphered. The test then changes them, saves with F6, reads the file back, reopens from the
 * saved properties and cancels with F5. The callback given to the dialog is a counter, and each
 * close, by saving or by cancelling, must raise it by one and dispose the dialog. LoginTest
 * imports the static helpers cifrar, combo, texto and edt.
 */
package belvevik.modelo;

import static org.junit.jupiter.api.Assertions.*;

import componente.Acesso;
import componente.BancoTeste;
import componente.Janelas;
import componente.Propriedades;
import componente.Util;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class DlgConfigurarSistemaTest {

    @ParameterizedTest
    @ValueSource(strings = {"postgresql", "firebirdsql"})
    void mostraSalvaEReabre(String sgbd) throws Exception {
        // The connection is only handed to the dialogs and is disconnected at the end.
        Acesso acesso = BancoTeste.novoAcesso(sgbd);
        File arq = File.createTempFile("acesso", ".ini");
        arq.deleteOnExit();
        Propriedades p = new Propriedades(arq.getPath());
        p.setProperty("host", "servidor1");
        p.setProperty("porta", "1234");
        // The path is stored under "caminho". After saving it must sit under "bd", and "caminho"
        // must be gone (see the null check below).
        p.setProperty("caminho", "/dados/velho.fdb");
        p.setProperty("usuario", "joao");
        // The password is stored in the enciphered form built by cifrar, and the dialog must show
        // it as "velha".
        p.setProperty("senha", cifrar("velha"));
        p.setProperty("sgbd", sgbd);
        p.setProperty("lookandfeel", "1");
        AtomicInteger chamadas = new AtomicInteger();
        // In txtSgbd, index 0 is PostgreSQL and index 1 is Firebird. Index 2 is the entry that
        // makes txtTipoConexao visible.
        int indice = sgbd.equals("postgresql") ? 0 : 1;

        // edt builds the dialog on the event thread and blocks until the constructor returns.
        DlgConfigurarSistema dlg = edt(() -> new DlgConfigurarSistema(chamadas::incrementAndGet, acesso, p));
        edt(() -> {
            dlg.setVisible(true);
            assertEquals("servidor1|1234|/dados/velho.fdb|joao|velha", textos(dlg));
            assertEquals(indice, combo(dlg, "txtSgbd").getSelectedIndex());
            assertEquals(1, combo(dlg, "txtLookAndFeel").getSelectedIndex());
            JComboBox<?> tipo = combo(dlg, "txtTipoConexao");
            assertFalse(tipo.isVisible());
            // Selecting index 2 shows the connection-type combo, and returning to the original
            // index hides it again.
            combo(dlg, "txtSgbd").setSelectedIndex(2);
            assertTrue(tipo.isVisible(), "tipo de conexão só no SQL Server");
            combo(dlg, "txtSgbd").setSelectedIndex(indice);
            assertFalse(tipo.isVisible());
            String[] novos = {"127.0.0.1", "5555", "/dados/novo.fdb", "maria", "nova"};
            String[] nomes = {"txtHost", "txtPorta", "txtBd", "txtUsuario", "txtSenha"};
            for (int i = 0; i < nomes.length; i++) {
                texto(dlg, nomes[i]).setText(novos[i]);
            }
            // The look-and-feel moves from 1 to 2, and the file is expected to hold "2"
            // afterwards.
            combo(dlg, "txtLookAndFeel").setSelectedIndex(2);
            return null;
        });
        // The key is sent outside edt. esperar then polls until the counter is 1 and the dialog is
        // no longer displayable.
        Janelas.tecla(dlg, KeyEvent.VK_F6);
        Janelas.esperar(() -> chamadas.get() == 1 && !dlg.isDisplayable());

        Propriedades lidas = new Propriedades(arq.getPath());
        lidas.carregar();
        // The SGBD was reselected unchanged, so the saved value is the parameter itself.
        assertEquals("127.0.0.1|5555|/dados/novo.fdb|maria|" + sgbd + "|2", lidas.getProperty("host") + "|" + lidas.getProperty("porta")
                + "|" + lidas.getProperty("bd") + "|" + lidas.getProperty("usuario") + "|" + lidas.getProperty("sgbd") + "|" + lidas.getProperty("lookandfeel"));
        // The new password must be written enciphered, equal to cifrar("nova").
        assertEquals(cifrar("nova"), lidas.getProperty("senha"));
        assertNull(lidas.getProperty("caminho"));

        // The second dialog gets the properties just read from disk, so its fields show what the
        // first dialog saved.
        DlgConfigurarSistema outro = edt(() -> new DlgConfigurarSistema(chamadas::incrementAndGet, acesso, lidas));
        edt(() -> {
            outro.setVisible(true);
            assertEquals("127.0.0.1|5555|/dados/novo.fdb|maria|nova", textos(outro));
            assertEquals(2, combo(outro, "txtLookAndFeel").getSelectedIndex());
            return null;
        });
        // Cancelling with F5 also runs the callback, bringing it to 2, and disposes the dialog.
        Janelas.tecla(outro, KeyEvent.VK_F5);
        Janelas.esperar(() -> chamadas.get() == 2 && !outro.isDisplayable());
        acesso.desconectar();
    }

    /**
     * Joins the five text fields with "|" in a fixed order so they can be checked in one
     * comparison.
     */
    private static String textos(DlgConfigurarSistema dlg) throws Exception {
        String s = "";
        for (String n : new String[]{"txtHost", "txtPorta", "txtBd", "txtUsuario", "txtSenha"}) {
            s += (s.isEmpty() ? "" : "|") + texto(dlg, n).getText();
        }
        return s;
    }

    /**
     * This is the form the password must have in the file: criptografar32 with the dialog's key,
     * then hex.
     */
    static String cifrar(String senha) {
        return Util.criptografarHex(Util.criptografar32(senha, DlgConfigurarSistema.chave));
    }

    /**
     * Janelas.campo is generic, so the declared return type decides the cast.
     */
    static JComboBox<?> combo(Object o, String nome) throws Exception {
        return Janelas.campo(o, nome);
    }

    static JTextField texto(Object o, String nome) throws Exception {
        return Janelas.campo(o, nome);
    }

    /**
     * FutureTask runs c on the event thread and get waits up to 30 seconds. An assertion failure
     * inside c comes back from get as an ExecutionException, so the test fails.
     */
    static <T> T edt(Callable<T> c) throws Exception {
        FutureTask<T> f = new FutureTask<>(c);
        SwingUtilities.invokeLater(f);
        return f.get(30, TimeUnit.SECONDS);
    }
}
