/*
 * Starts a sample application on top of Login3. main loads ./acesso.ini and builds the login
 * window. aposLogar reads the user's login and ID_ORGAO, then queues abrirPrincipal on the event
 * thread. abrirPrincipal builds a frame with a Sistema menu for the user list and the user's own
 * data, and a search grid over CONTABIL_ORGAO. The grid's insert and change actions open
 * editarOrgao, a modal form that builds insert or update SQL with ModeloCadastro and runs it
 * through Acesso. The Acesso received at login is captured by the menu listeners, the grid and the
 * save button, and is their only way to the database.
 */
package exemplo;

import belvevik.modelo.Login3;
import belvevik.modelo.ModeloCadastro;
import belvevik.modelo.abstrato.ModeloAbstratoBusca;
import belvevik.sql.Campo;
import belvevik.usuario.v2.DlgUsuario;
import belvevik.usuario.v2.UsuarioCad;

import componente.Acesso;
import componente.EddyConnection;
import componente.Propriedades;
import componente.Util;
import componente.Versao;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Exemplo de uso da biblioteca: login (Login3), busca e cadastro de órgãos
 * (ModeloAbstratoBusca e ModeloCadastro) e o menu de usuários. Lê ./acesso.ini.
 */
public class Exemplo extends Login3 {

    /**
     * System code passed to Login3 and to both user screens opened from the menu.
     */
    private static final String SISTEMA = "EXEMPLO";
    /**
     * The same Versao is passed twice to Login3's constructor.
     */
    private static final Versao VERSAO = new Versao(1, 0, 0);

    public Exemplo(Propriedades propriedades) {
        super("Exemplo", propriedades, SISTEMA, VERSAO, VERSAO, null);
    }

    public static void main(String[] args) throws Exception {
        // The properties are loaded before the login window is constructed.
        Propriedades propriedades = new Propriedades("./acesso.ini");
        propriedades.carregar();
        new Exemplo(propriedades);
    }

    @Override
    public void aposConectar(Acesso acesso, EddyConnection conexao) {
    }

    @Override
    public boolean permitirLogar() {
        // Always true, so nothing extra is checked here.
        return true;
    }

    @Override
    public void aposLogar(final Acesso acesso, EddyConnection conexao, final int idUsuario, final int idPerfil) {
        String login, orgao;
        // Binds idUsuario and idPerfil as parameters and reads the login and the organ from the
        // first row only.
        try (PreparedStatement ps = conexao.prepareStatement("select U.LOGIN, P.ID_ORGAO from USUARIO U, USUARIO_PERFIL P where U.ID_USUARIO = ? and P.ID_PERFIL = ?")) {
            ps.setInt(1, idUsuario);
            ps.setInt(2, idPerfil);
            ResultSet rs = ps.executeQuery();
            // If no row matches, the getString calls throw SQLException, which the catch below
            // rethrows unchecked.
            rs.next();
            login = rs.getString(1);
            orgao = rs.getString(2);
        } catch (Exception e) {
            // A failure here stops aposLogar before invokeLater, so the main window never opens.
            throw new RuntimeException(e);
        }
        // a janela principal abre depois que o Login3 reconecta com o login do usuário
        SwingUtilities.invokeLater(() -> abrirPrincipal(acesso, login, orgao, idUsuario, idPerfil));
    }

    /**
     * Runs on the event thread: it builds the frame, menu and grid, shows the frame, and only then
     * fills the grid from the database.
     */
    private static void abrirPrincipal(final Acesso acesso, String login, String orgao, int idUsuario, int idPerfil) {
        final JFrame janela = new JFrame("Exemplo - " + login);
        // Closing the main frame ends the JVM.
        janela.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        JMenu menu = new JMenu("Sistema");
        JMenuItem usuarios = new JMenuItem("Usuários");
        // Each click builds a new user dialog; the final null is its InterfaceDadosExtra, so no
        // extra panel is supplied.
        usuarios.addActionListener(e -> new DlgUsuario(janela, acesso, SISTEMA, orgao, login, null).setVisible(true));
        JMenuItem dados = new JMenuItem("Alterar dados pessoais");
        // Edits the logged user's own record, identified by the idUsuario and idPerfil captured at
        // login.
        dados.addActionListener(e -> UsuarioCad.alterarCadastroUsuario(janela, acesso, SISTEMA, orgao, idUsuario, idPerfil));
        menu.add(usuarios);
        menu.add(dados);
        JMenuBar barra = new JMenuBar();
        barra.add(menu);
        janela.setJMenuBar(barra);

        // The filter names, columns and types are parallel arrays by position, e.g. label "Nome"
        // pairs with column NOME and Types.VARCHAR; the grid widths 80 and 300 follow the order of
        // getGridColunas.
        ModeloAbstratoBusca busca = new ModeloAbstratoBusca(acesso, "Órgãos") {
            protected String getTabela() {
                return "CONTABIL_ORGAO";
            }

            protected String[] getGridColunas() {
                return new String[]{"Código", "Nome"};
            }

            protected String getGridSql() {
                return "select ID_ORGAO, NOME from CONTABIL_ORGAO";
            }

            protected int[] getGridColunasTamanho() {
                return new int[]{80, 300};
            }

            protected String[] getFiltrarNomes() {
                return new String[]{"Nome", "Código"};
            }

            protected String[] getFiltrarCampos() {
                return new String[]{"NOME", "ID_ORGAO"};
            }

            protected int[] getFiltrarTipo() {
                // The code column ID_ORGAO is also filtered as VARCHAR.
                return new int[]{Types.VARCHAR, Types.VARCHAR};
            }

            protected String[] getOrdenarNomes() {
                return new String[]{"Código", "Nome"};
            }

            protected String[] getOrdenarCampos() {
                return new String[]{"ID_ORGAO", "NOME"};
            }

            protected String[] getChavePrimaria() {
                // editarOrgao declares the same single key column, so the selected key array can
                // be handed to it unchanged.
                return new String[]{"ID_ORGAO"};
            }

            protected void aoFechar() {
                // Closing this panel exits the whole application, unlike DlgUsuario, where it only
                // disposes the dialog.
                System.exit(0);
            }

            protected String condicoesSqlGrid() {
                return "";
            }

            protected boolean remover(String[] chave) {
                return true;
            }

            protected void inserir() {
                // editarOrgao shows a modal dialog and returns only when it closes, so the grid
                // refreshes after a save or a cancel.
                editarOrgao(janela, acesso, null);
                atualizarGrid();
            }

            protected void alterar() {
                // With no row selected, nothing opens.
                if (getChaveSelecao() != null) {
                    editarOrgao(janela, acesso, getChaveSelecao());
                    atualizarGrid();
                }
            }
        };
        janela.add(busca, BorderLayout.CENTER);
        janela.setSize(1000, 600);
        janela.setLocationRelativeTo(null);
        janela.setVisible(true);
        // The frame appears first and the rows are loaded afterwards.
        busca.atualizarGrid();
    }

    /**
     * Formulário do órgão: os campos têm o nome das colunas e o ModeloCadastro
     * gera o insert (chave nula) ou o update da linha da chave.
     */
    private static void editarOrgao(JFrame janela, Acesso acesso, String[] chave) {
        // A new ModeloCadastro is created on every call and released by fechar once the dialog
        // closes.
        final ModeloCadastro cadastro = new ModeloCadastro(acesso);
        cadastro.setTabela("CONTABIL_ORGAO");
        cadastro.getChavePrimaria().addCampo(new Campo("ID_ORGAO", Types.VARCHAR, null));
        JTextField txtId = new JTextField(10);
        txtId.setName("ID_ORGAO");
        JTextField txtNome = new JTextField(30);
        txtNome.setName("NOME");
        cadastro.setLayout(new GridLayout(2, 2, 5, 5));
        cadastro.add(new JLabel("Código:"));
        cadastro.add(txtId);
        cadastro.add(new JLabel("Nome:"));
        cadastro.add(txtNome);
        cadastro.addContainer(cadastro);
        if (chave != null) {
            // For a change, the key, e.g. {"01"}, is set and the fields are loaded from that row
            // before the dialog opens.
            cadastro.setValor(chave);
            cadastro.preencherCampos(false);
        }

        // Modal: setVisible below blocks until dispose, so fechar runs only after the dialog has
        // closed.
        final JDialog dlg = new JDialog(janela, chave == null ? "Incluir órgão" : "Alterar órgão", true);
        JButton salvar = new JButton("Salvar");
        salvar.addActionListener(e -> {
            try {
                // The captured chave decides between insert and update for the whole life of the
                // dialog.
                String sql = chave == null ? cadastro.gerarSqlInsercao() : cadastro.gerarSqlAlteracao();
                // Only success closes the dialog; on failure it stays open with Acesso's last
                // message, so the user can correct the fields and retry.
                if (acesso.executarSQLDireto(sql, true)) {
                    dlg.dispose();
                } else {
                    Util.erro("Falha ao salvar o órgão.", acesso.getUltimaMensagem());
                }
            } catch (Exception ex) {
                // Exceptions from building or running the SQL are reported the same way and also
                // leave the dialog open.
                Util.erro("Falha ao salvar o órgão.", ex);
            }
        });
        dlg.add(cadastro, BorderLayout.CENTER);
        dlg.add(salvar, BorderLayout.SOUTH);
        dlg.pack();
        dlg.setLocationRelativeTo(janela);
        dlg.setVisible(true);
        // Runs whether the dialog was saved or cancelled.
        cadastro.fechar();
    }
}
