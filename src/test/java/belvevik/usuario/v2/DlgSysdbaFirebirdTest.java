/*
 * Tests how DlgSysdbaFirebird gets the Firebird SYSDBA password when database users are created or
 * changed. The static cached password is cleared by reflection before each test, so each case
 * starts with only what VERSAO_BD holds. With the right stored password, a user is created and
 * changed with no dialog inside 60 seconds. With a wrong stored value or no column, the dialog
 * asks, refuses a bad entry, and returns the accepted password, which is then found in VERSAO_BD.
 */
package belvevik.usuario.v2;

import static belvevik.usuario.v2.UsuarioCadTest.*;
import static org.junit.jupiter.api.Assertions.*;

import componente.Acesso;
import componente.BancoTeste;
import componente.EddyConnection;
import componente.Janelas;
import java.awt.Window;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Firebird users made with SYSDBA's password, kept in VERSAO_BD.FB_SYSDBAPASSWORD (added where missing) or asked for. */
class DlgSysdbaFirebirdTest {

    @BeforeEach
    void esquecerSenha() throws Exception {
        // "senha" is a static field (it is set with a null target) that keeps the password between
        // calls. It is cleared so that a password from an earlier test cannot skip the dialog.
        Field f = DlgSysdbaFirebird.class.getDeclaredField("senha");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Test
    void criaEAlteraUsuarioComASenhaGuardada() throws Exception {
        Acesso a = BancoTeste.novoAcesso("firebirdsql");
        String sis = novoSistema(), usuario = sis + "$FULANO";
        sql(a.getEddyConexao(), "update VERSAO_BD set FB_SYSDBAPASSWORD = ?", BancoTeste.senhaFirebird());
        a.getEddyConexao().commit();
        EddyConnection c = a.novaTransacao();
        try {
            // The block runs under a preemptive 60-second limit. If a password dialog appeared,
            // nothing would answer it, and the test would fail with the message given.
            assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
                UsuarioCad.criarUsuarioFirebird(null, a, c, usuario, "abc1");
                assertTrue(loginEntra(a, usuario, "abc1"));
                UsuarioCad.alterarUsuarioFirebird(null, a, false, null, c, usuario, "abc2");
            }, "pediu a senha do SYSDBA, que estava guardada");
            // The old password no longer logs in, which shows the change reached the database.
            assertTrue(loginEntra(a, usuario, "abc2"));
            assertFalse(loginEntra(a, usuario, "abc1"));
        } finally {
            c.close();
            apagarLogins(a, sis, "FULANO");
        }
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void senhaGuardadaErradaOuSemColunaEPedidaEGuardada(boolean semColuna) throws Exception {
        Acesso a = BancoTeste.novoAcesso("firebirdsql");
        if (semColuna) {
            // Dropping the column covers databases that lack it. The final read of
            // FB_SYSDBAPASSWORD shows the column is present again afterwards.
            sql(a.getEddyConexao(), "alter table VERSAO_BD drop FB_SYSDBAPASSWORD");
        } else {
            sql(a.getEddyConexao(), "update VERSAO_BD set FB_SYSDBAPASSWORD = ?", "errada");
        }
        a.getEddyConexao().commit();
        EddyConnection c = a.novaTransacao();
        // getSysdbaPassword does not return until its dialog is answered, so it runs in a
        // FutureTask on its own thread while the test fills in the dialog.
        FutureTask<String> pedido = new FutureTask<>(() -> DlgSysdbaFirebird.getSysdbaPassword(a, c, null));
        try {
            new Thread(pedido).start();
            Window w = Janelas.esperarTexto("Digite a senha do SYSDBA");
            JPasswordField campo = (JPasswordField) Janelas.achar(w, x -> x instanceof JPasswordField);
            SwingUtilities.invokeAndWait(() -> campo.setText("outra"));
            Janelas.clicar(w, "Ok");
            Janelas.responder("Senha inválida para o usuário SYSDBA!", "OK");
            SwingUtilities.invokeAndWait(() -> campo.setText(senha()));
            Janelas.clicar(w, "Ok");
            assertEquals(BancoTeste.senhaFirebird(), pedido.get(30, TimeUnit.SECONDS));
            assertEquals(BancoTeste.senhaFirebird(), ler(a, "select FB_SYSDBAPASSWORD from VERSAO_BD"));
        } finally {
            c.close();
        }
    }

    /**
     * Wraps the checked exception so the password can be read inside a Runnable lambda.
     */
    private static String senha() {
        try {
            return BancoTeste.senhaFirebird();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
