/*
 * Checks how Registro starts when no registration file exists. The normal constructor, run off the
 * test thread, asks about online registration, shows a serial dialog, rejects an invalid serial,
 * and ends unregistered when cancelled. The passive form opens no window at all. The file name
 * includes the process id, and the file is deleted before and after each test.
 */
package belvevik.registro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import componente.Janelas;

import java.awt.Window;
import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class RegistroTest {

    /**
     * The pid suffix keeps runs in separate processes from sharing one registration file.
     */
    private final String nome = "registro_teste_" + ProcessHandle.current().pid();
    private final File arquivo = new File("./" + nome + ".eddreg");

    @Test
    void semRegistroPedeOSerialERecusaUmInvalido() throws Exception {
        arquivo.delete();
        try {
            // The constructor does not return while its dialogs are open, so it runs in
            // supplyAsync while the test thread answers them. RegistroException is wrapped because
            // a Supplier cannot throw a checked exception.
            CompletableFuture<Registro> inicio = CompletableFuture.supplyAsync(() -> {
                try {
                    return new Registro(7, nome, 1);
                } catch (RegistroException e) {
                    throw new RuntimeException(e);
                }
            });
            Janelas.responder("registro on-line", "Não");
            Janelas.clicar(Janelas.esperarJanela(c -> "serial".equals(c.getName())), "Cancelar");
            Janelas.responder("registro on-line", "Não"); // cancelled, the unregistered serial brings it again
            Window dlg = Janelas.esperarJanela(c -> "serial".equals(c.getName()));
            // The request number shown in the dialog is compared below with
            // SerialExterno.getNumeroRegistro of the machine key, joined with dashes.
            String numero = ((JTextField) Janelas.porNome(dlg, "numeroRegistro")).getText();
            JTextField serial = Janelas.porNome(dlg, "serial");
            SwingUtilities.invokeAndWait(() -> serial.setText("0123-4567-89AB-CDEF"));
            Janelas.clicar(dlg, "Ok");
            Janelas.responder("O serial digitado não é válido!", "OK");
            Janelas.clicar(dlg, "Cancelar");
            // Cancelling the dialog lets the constructor finish; the get is bounded at 20 seconds.
            Registro registro = inicio.get(20, TimeUnit.SECONDS);
            assertEquals(String.join("-", SerialExterno.getNumeroRegistro(registro.getChavePc())), numero);
            assertFalse(registro.isRegistrado());
            // registrar reports an invalid serial by throwing, with the same message the dialog
            // showed.
            RegistroException erro = assertThrows(RegistroException.class, () -> registro.getInterface().registrar("XYZ"));
            assertEquals("O serial digitado não é válido!", erro.getMessage());
        } finally {
            arquivo.delete();
        }
    }

    @Test
    void passivoNaoAbreJanela() throws Exception {
        arquivo.delete();
        try {
            // With the fourth argument true, the loop below confirms that no window is showing,
            // and the entity name is empty.
            Registro registro = new Registro(7, nome, 1, true);
            assertFalse(registro.isRegistrado());
            for (Window w : Window.getWindows()) {
                assertFalse(w.isShowing());
            }
            assertEquals("", registro.getNomeEntidade());
        } finally {
            arquivo.delete();
        }
    }
}
