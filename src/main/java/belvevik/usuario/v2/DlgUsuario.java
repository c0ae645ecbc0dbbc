/*
 * Application-modal dialog that swaps its content between a search list over USUARIO and
 * UsuarioCad forms. Insert opens an empty form, change opens one for the selected ID_USUARIO, and
 * exibirPanelUsuario brings the list back and refreshes it. exibir replaces the whole content pane
 * each time, so only one panel shows at once. The system, organ, logged user and
 * InterfaceDadosExtra given to the constructor are passed unchanged to each UsuarioCad.
 */
package belvevik.usuario.v2;

import belvevik.modelo.abstrato.ModeloAbstratoBusca;

import componente.Acesso;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.sql.Types;

import javax.swing.JDialog;

/**
 * Lista os usuários do sistema e abre o UsuarioCad para incluir ou alterar.
 */
public class DlgUsuario extends JDialog {

    /**
     * Kept so that exibirPanelUsuario can bring the same list back after a form.
     */
    private final ModeloAbstratoBusca pnlUsuario;

    public DlgUsuario(Window parent, final Acesso acesso, final String id_sistema, final String id_orgao, final String usuarioLogado, final InterfaceDadosExtra interfaceDadosExtra) {
        // APPLICATION_MODAL blocks input to every other window of the application while this
        // dialog is shown.
        super(parent, "Usuários", ModalityType.APPLICATION_MODAL);
        pnlUsuario = new ModeloAbstratoBusca(acesso, "Usuários") {
            protected String getTabela() {
                return "USUARIO";
            }

            protected String[] getGridColunas() {
                return new String[]{"Código", "Login", "Nome"};
            }

            protected String getGridSql() {
                return "select ID_USUARIO, LOGIN, NOME from USUARIO";
            }

            protected int[] getGridColunasTamanho() {
                return new int[]{60, 120, 300};
            }

            protected String[] getFiltrarNomes() {
                return new String[]{"Login", "Nome"};
            }

            protected String[] getFiltrarCampos() {
                return new String[]{"LOGIN", "NOME"};
            }

            protected int[] getFiltrarTipo() {
                return new int[]{Types.VARCHAR, Types.VARCHAR};
            }

            protected String[] getOrdenarNomes() {
                return new String[]{"Login", "Nome"};
            }

            protected String[] getOrdenarCampos() {
                return new String[]{"LOGIN", "NOME"};
            }

            protected String[] getChavePrimaria() {
                return new String[]{"ID_USUARIO"};
            }

            protected void aoFechar() {
                // Closing the list disposes only this dialog.
                dispose();
            }

            protected String condicoesSqlGrid() {
                return "";
            }

            protected boolean remover(String[] chave) {
                return true;
            }

            protected void inserir() {
                // The insert form gets no key and replaces the list inside this same dialog, which
                // is its owner.
                exibir(new UsuarioCad(DlgUsuario.this, null, acesso, id_sistema, interfaceDadosExtra, id_orgao));
            }

            protected void alterar() {
                // With no row selected, nothing opens.
                String[] chave = getChaveSelecao();
                if (chave != null) {
                    exibir(new UsuarioCad(DlgUsuario.this, null, acesso, chave, id_sistema, usuarioLogado, interfaceDadosExtra, id_orgao));
                }
            }
        };
        exibir(pnlUsuario);
        pnlUsuario.preencherGrid(false); // colunas e linhas prontas antes de a janela se montar e se mostrar
        // pack sizes the dialog to the list once, here; later swaps only validate, so the size
        // stays the same.
        pack();
        setLocationRelativeTo(parent);
    }

    private void exibir(Component painel) {
        // Removes the previous list or form, so BorderLayout.CENTER holds a single component.
        getContentPane().removeAll();
        getContentPane().add(painel, BorderLayout.CENTER);
        painel.setVisible(true);
        // validate lays out the new child and repaint clears what the removed one drew; without
        // them the swap might not show until the next resize.
        validate();
        repaint();
    }

    public void exibirPanelUsuario() {
        exibir(pnlUsuario);
        // Refreshed on return, so changes made through the form appear in the list.
        pnlUsuario.atualizarGrid();
    }
}
