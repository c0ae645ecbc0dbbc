package belvevik.usuario.v2;

import static belvevik.usuario.v2.UsuarioCadTest.*;
import static org.junit.jupiter.api.Assertions.*;

import componente.Acesso;
import componente.BancoTeste;
import componente.Janelas;
import java.awt.Window;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** DlgUsuario with UsuarioCad: a user is added (with its database login), a repeated login refused, a user edited. */
class DlgUsuarioTest {

    @ParameterizedTest
    @ValueSource(strings = {"postgresql", "firebirdsql"})
    void incluiEAlteraUsuario(String sgbd) throws Exception {
        Acesso a = BancoTeste.novoAcesso(sgbd);
        String sis = novoSistema();
        dados(a, sis);
        DlgUsuario[] dlg = new DlgUsuario[1];
        SwingUtilities.invokeAndWait(() -> dlg[0] = new DlgUsuario(null, a, sis, "1", "ADMIN", null));
        Window w = dlg[0];
        try {
            SwingUtilities.invokeLater(() -> w.setVisible(true));
            JTable tabela = (JTable) Janelas.achar(w, c -> c instanceof JTable);
            Janelas.esperar(() -> tabela.isShowing() && tabela.getRowCount() == 1);

            Janelas.clicar(w, "Incluir");
            UsuarioCad cad = formulario(w);
            preencher(cad, "txtLogin", "admin", "txtNome", "José", "txtSenha", "jose1", "txtSenha2", "jose1");
            Janelas.clicar(w, "Salvar");
            Janelas.responder("Esse login já está cadastrado!", "OK");
            preencher(cad, "txtLogin", "jose");
            Janelas.clicar(w, "Salvar");
            Janelas.esperar(() -> tabela.isShowing() && tabela.getRowCount() == 2);
            Object id = ler(a, "select ID_USUARIO from USUARIO where LOGIN = ?", "JOSE");
            assertEquals(0, ((Number) ler(a, "select ID_PERFIL from USUARIO_SISTEMA where ID_USUARIO = ?", id)).intValue());
            assertEquals("jose1", ler(a, "select SENHA from USUARIO_SISTEMA where ID_USUARIO = ?", id));
            assertTrue(loginEntra(a, sis + "$JOSE", "jose1"));

            SwingUtilities.invokeAndWait(() -> {
                for (int i = 0; i < tabela.getRowCount(); i++) {
                    if ("JOSE".equals(String.valueOf(tabela.getValueAt(i, 1)).trim())) {
                        tabela.setRowSelectionInterval(i, i);
                    }
                }
            });
            Janelas.clicar(w, "Alterar");
            cad = formulario(w);
            preencher(cad, "txtNome", "José Souza", "txtSenha", "jose2", "txtSenha2", "jose2");
            Janelas.clicar(w, "Salvar");
            Janelas.responder("Deseja alterar a senha de todos os sistemas?", "Não");
            Janelas.esperarJanela(c -> c == tabela);
            assertEquals("José Souza", ler(a, "select NOME from USUARIO where ID_USUARIO = ?", id));
            assertEquals("jose2", ler(a, "select SENHA from USUARIO_SISTEMA where ID_USUARIO = ?", id));
            assertTrue(loginEntra(a, sis + "$JOSE", "jose2"));
        } finally {
            SwingUtilities.invokeLater(w::dispose);
            apagarLogins(a, sis, "ADMIN", "JOSE");
        }
    }

    private static UsuarioCad formulario(Window w) {
        Janelas.esperarJanela(c -> c instanceof UsuarioCad);
        return (UsuarioCad) Janelas.achar(w, c -> c instanceof UsuarioCad);
    }
}
