/*
 * Drives DlgUsuario with UsuarioCad on both databases, logged in as ADMIN of a new system prefix.
 * Each database login is named after the system, "$", and the upper-case login. The test adds JOSE
 * after a duplicate login is refused, then checks the stored profile, the password and the
 * database login. It next edits the name and password, makes a password change fail by dropping
 * the login, and makes a creation fail with a pre-existing login. Cleanup runs in finally.
 */
package belvevik.usuario.v2;

import static belvevik.usuario.v2.UsuarioCadTest.*;
import static org.junit.jupiter.api.Assertions.*;

import componente.Acesso;
import componente.BancoTeste;
import componente.Janelas;
import java.awt.Window;
import java.sql.Connection;
import java.sql.DriverManager;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** DlgUsuario with UsuarioCad, as the ADMIN login: a user is added (with its database login), a repeated login refused, a user
 * edited; a database login that can't be made or changed is told. */
class DlgUsuarioTest {

    @ParameterizedTest
    @ValueSource(strings = {"postgresql", "firebirdsql"})
    void incluiEAlteraUsuario(String sgbd) throws Exception {
        Acesso a = BancoTeste.novoAcesso(sgbd);
        String sis = novoSistema();
        dados(a, sis);
        Acesso admin = comoAdmin(sgbd, a.getHost(), a.getCaminho(), a.getPorta(), sis);
        DlgUsuario[] dlg = new DlgUsuario[1];
        // The dialog is built on the event thread and shown with invokeLater, so the test thread
        // keeps running while it is visible.
        SwingUtilities.invokeAndWait(() -> dlg[0] = new DlgUsuario(null, admin, sis, "1", "ADMIN", null));
        Window w = dlg[0];
        try {
            SwingUtilities.invokeLater(() -> w.setVisible(true));
            JTable tabela = (JTable) Janelas.achar(w, c -> c instanceof JTable);
            // At the start the table holds only the ADMIN user.
            Janelas.esperar(() -> tabela.isShowing() && tabela.getRowCount() == 1);

            Janelas.clicar(w, "Incluir");
            UsuarioCad cad = formulario(w);
            preencher(cad, "txtLogin", "admin", "txtNome", "José", "txtSenha", "jose1", "txtSenha2", "jose1");
            Janelas.clicar(w, "Salvar");
            // "admin" is refused as a duplicate of ADMIN, and "jose" is later stored as "JOSE", so
            // logins are compared and stored in upper case.
            Janelas.responder("Esse login já está cadastrado!", "OK");
            preencher(cad, "txtLogin", "jose");
            Janelas.clicar(w, "Salvar");
            Janelas.esperar(() -> tabela.isShowing() && tabela.getRowCount() == 2);
            Object id = ler(a, "select ID_USUARIO from USUARIO where LOGIN = ?", "JOSE");
            // The new user gets ID_PERFIL 0 and the password exactly as typed, and can log in to
            // the database as the system's JOSE login.
            assertEquals(0, ((Number) ler(a, "select ID_PERFIL from USUARIO_SISTEMA where ID_USUARIO = ?", id)).intValue());
            assertEquals("jose1", ler(a, "select SENHA from USUARIO_SISTEMA where ID_USUARIO = ?", id));
            assertTrue(loginEntra(a, sis + "$JOSE", "jose1"));
            if (sgbd.equals("postgresql")) {
                assertEquals(false, ler(a, "select rolsuper from pg_roles where rolname = ?", sis + "$JOSE"));
            }

            selecionarJose(tabela);
            Janelas.clicar(w, "Alterar");
            cad = formulario(w);
            preencher(cad, "txtNome", "José Souza", "txtSenha", "jose2", "txtSenha2", "jose2");
            Janelas.clicar(w, "Salvar");
            // "Não" limits the password change to this system.
            Janelas.responder("Deseja alterar a senha de todos os sistemas?", "Não");
            Janelas.esperarJanela(c -> c == tabela);
            assertEquals("José Souza", ler(a, "select NOME from USUARIO where ID_USUARIO = ?", id));
            assertEquals("jose2", ler(a, "select SENHA from USUARIO_SISTEMA where ID_USUARIO = ?", id));
            assertTrue(loginEntra(a, sis + "$JOSE", "jose2"));

            // With JOSE's database login dropped, the next password change fails in the database,
            // and the dialog reports it after the confirmation.
            apagarLogins(a, sis, "JOSE");
            selecionarJose(tabela);
            Janelas.clicar(w, "Alterar");
            preencher(formulario(w), "txtSenha", "jose3", "txtSenha2", "jose3");
            Janelas.clicar(w, "Salvar");
            Janelas.responder("Deseja alterar a senha de todos os sistemas?", "Não");
            Janelas.responder("Falha ao alterar a senha do usuário no banco de dados.", "OK");
            Janelas.esperarJanela(c -> c == tabela);

            Janelas.clicar(w, "Incluir"); // MARIA's database login is there, made by another database of the same system
            // The login is created directly through the test's own connection, so the dialog's
            // create fails. The three rows awaited below show the user was still added to the
            // table.
            String criar = a.getSgbd().equals("postgresql") ? "create role \"" + sis + "$MARIA\" login" : "create user " + sis + "$MARIA password 'x'";
            try (Connection s = DriverManager.getConnection(a.getUrl(), a.getUsuario(), a.getSenha())) {
                s.createStatement().execute(criar);
            }
            preencher(formulario(w), "txtLogin", "maria", "txtNome", "Maria", "txtSenha", "maria1", "txtSenha2", "maria1");
            Janelas.clicar(w, "Salvar");
            Janelas.responder("Falha ao criar o usuário no banco de dados.", "OK");
            Janelas.esperar(() -> tabela.isShowing() && tabela.getRowCount() == 3);
        } finally {
            SwingUtilities.invokeLater(w::dispose);
            admin.desconectar();
            apagarLogins(a, sis, "ADMIN", "MARIA");
        }
    }

    private static void selecionarJose(JTable tabela) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; i < tabela.getRowCount(); i++) {
                // The login is in column 1 and is trimmed before comparing, so a padded cell still
                // matches.
                if ("JOSE".equals(String.valueOf(tabela.getValueAt(i, 1)).trim())) {
                    tabela.setRowSelectionInterval(i, i);
                }
            }
        });
    }

    private static UsuarioCad formulario(Window w) {
        // Waits for the form to appear, then looks it up inside this dialog.
        Janelas.esperarJanela(c -> c instanceof UsuarioCad);
        return (UsuarioCad) Janelas.achar(w, c -> c instanceof UsuarioCad);
    }
}
