/*
 * Drives a ModeloAbstratoBusca subclass in a real window against both databases. It seeds 151
 * users and checks the partial load of 100 rows, "show all", sorting, key and mouse actions,
 * filtering, removal and closing. Busca supplies the SQL, columns, and filter and sort options,
 * and records its inserir, alterar and aoFechar calls in a synchronized Vector that the test
 * polls. Rows load on a background thread, so each step waits until getThread() is null and the
 * row count or a cell matches before asserting. Finally, the static preencherGrid is checked on
 * its own with a model of two typed columns.
 */
package belvevik.modelo.abstrato;

import static org.junit.jupiter.api.Assertions.*;

import belvevik.modelo.tabela.EddySqlExternalFilter;
import belvevik.modelo.tabela.EddyTableModel;
import componente.Acesso;
import componente.BancoTeste;
import componente.EddyConnection;
import componente.Janelas;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class ModeloAbstratoBuscaTest {

    /** USUARIO 1..150 ("U001"...), 151 "OCULTO" (fora pelas condições do grid); o 1 tem USUARIO_SISTEMA. */
    @ParameterizedTest
    @ValueSource(strings = {"postgresql", "firebirdsql"})
    void gridDeUsuarios(String sgbd) throws Exception {
        Acesso acesso = BancoTeste.novoAcesso(sgbd);
        // All seed rows go into one transaction committed at the end. User 1 gets SENHA_EXPIRA
        // 1234 and the only USUARIO_SISTEMA row, which later makes its removal fail.
        try (EddyConnection c = acesso.novaTransacao()) {
            PreparedStatement ps = c.prepareStatement("insert into USUARIO (ID_USUARIO, LOGIN, SENHA_EXPIRA) values (?, ?, ?)");
            for (int i = 1; i <= 151; i++) {
                ps.setInt(1, i);
                // "U%03d" pads the number to three digits, so user 5 is "U005". User 151 is
                // "OCULTO", which condicoesSqlGrid keeps out of the grid.
                ps.setString(2, i == 151 ? "OCULTO" : String.format("U%03d", i));
                ps.setInt(3, i == 1 ? 1234 : i);
                ps.addBatch();
            }
            ps.executeBatch();
            c.createStatement().executeUpdate("insert into USUARIO_PERFIL (ID_PERFIL, NOME) values (1, 'ADMIN')");
            ps = c.prepareStatement("insert into USUARIO_SISTEMA (ID_USUARIO, ID_PERFIL, DT_EXPIRA) values (1, 1, ?)");
            ps.setDate(1, Date.valueOf("2030-12-31"));
            ps.executeUpdate();
            c.commit();
        }
        List<String> chamadas = new Vector<>();
        JFrame janela = new JFrame("Usuários");
        // The panel is created and shown inside invokeAndWait, so Swing is touched only on the
        // event thread. The one-element array lets that lambda hand the panel back.
        ModeloAbstratoBusca[] ref = new ModeloAbstratoBusca[1];
        SwingUtilities.invokeAndWait(() -> {
            ref[0] = new Busca(acesso, chamadas);
            // With partial display on, the first load stops at 100 of the 150 visible users.
            ref[0].setExibirItensParcialmente(true);
            ref[0].exibirMenuEsquerdo(true);
            janela.add(ref[0]);
            janela.setSize(900, 500);
            janela.setVisible(true);
            ref[0].atualizarGrid();
        });
        ModeloAbstratoBusca mab = ref[0];
        EddyTableModel m = mab.getEddyTableModel();
        JTable tabela = mab.getTabelaListagem();
        try {
            assertSame(mab.getPnlMenuPrincipal(), mab.getMenu().getParent());
            Janelas.esperar(() -> mab.getThread() == null && m.getRowCount() == 100);
            if (sgbd.equals("firebirdsql")) {
                // cada busca lê os tipos das colunas numa consulta na transação da tela, que não pode ficar aberta
                String sql = "select count(*) from MON$STATEMENTS where MON$ATTACHMENT_ID <> CURRENT_CONNECTION";
                int antes, depois;
                try (EddyConnection c = acesso.novaTransacao()) { antes = acesso.getPrimeiroValorInt(c, sql); }
                SwingUtilities.invokeAndWait(() -> { for (int i = 0; i < 5; i++) mab.getSql(); });
                try (EddyConnection c = acesso.novaTransacao()) { depois = acesso.getPrimeiroValorInt(c, sql); }
                // Equal counts of statements from other connections show that the five getSql
                // calls left no statement open.
                assertEquals(antes, depois);
            }
            // Row 0 is user 1. Its left-joined DT_EXPIRA shows as "31/12/2030", and its
            // NUMERIC(9,2) value 1234 shows as "1.234,00". Row 1 has no USUARIO_SISTEMA row, so
            // its date cell is the empty string.
            assertArrayEquals(new Object[]{"1", "U001", "31/12/2030", "1.234,00"}, linha(m, 0));
            assertEquals("", m.getValueAt(1, 2));

            // The click is queued with invokeLater so the test thread is free to answer the
            // confirmation it raises.
            SwingUtilities.invokeLater(mab.getChkExibirTodos()::doClick);
            Janelas.responder("Tem certeza", "Sim");
            Janelas.esperar(() -> mab.getThread() == null && m.getRowCount() == 150);

            // Index 1 is "Código (decrescente)", so after the reload row 0 holds ID 150.
            SwingUtilities.invokeAndWait(() -> mab.getTxtOrdenar().setSelectedIndex(1));
            Janelas.esperar(() -> mab.getThread() == null && "150".equals(m.getValueAt(0, 0)));
            // antes de "Filtrar": o clique seleciona a linha 0 enquanto a thread de carga limpa a seleção, e essa corrida
            // pode deixar a linha 0 marcada no DefaultListSelectionModel sem constar como selecionada (nem poder sê-lo)
            Janelas.tecla(tabela, KeyEvent.VK_F3);
            // After F3 records "inserir", row 0 (ID 150) is selected, so F4 records "alterar 150".
            // The double click on row 1 below records "alterar 149".
            SwingUtilities.invokeAndWait(() -> tabela.setRowSelectionInterval(0, 0));
            Janelas.tecla(tabela, KeyEvent.VK_F4);
            SwingUtilities.invokeAndWait(() -> {
                tabela.setRowSelectionInterval(1, 1);
                // A MOUSE_CLICKED event with click count 2 and BUTTON1 is dispatched as a double
                // click on row 1.
                tabela.dispatchEvent(new MouseEvent(tabela, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 20, 2, false, MouseEvent.BUTTON1));
            });
            Janelas.esperar(() -> chamadas.size() == 3);
            assertEquals(List.of("inserir", "alterar 150", "alterar 149"), chamadas);

            // Filtering by Login with "u00" returns 9 rows, U001 to U009, so the match ignores
            // case.
            buscar(mab, "u00");
            assertEquals(9, m.getRowCount());
            // The filter switches to Código, an INTEGER column, so "5" matches ID 5 only and not
            // IDs that contain the digit 5.
            SwingUtilities.invokeAndWait(() -> mab.getTxtFiltrar().setSelectedIndex(1));
            buscar(mab, "5");
            assertArrayEquals(new Object[]{"5", "U005", "", "5,00"}, linha(m, 0));
            assertEquals(1, m.getRowCount());
            // The empty search restores all 150 rows in descending ID order, so row 149 is ID 1
            // and row 148 is ID 2.
            buscar(mab, "");

            SwingUtilities.invokeAndWait(tabela::clearSelection);
            // F5 with nothing selected is refused with "Selecione um item!".
            Janelas.tecla(tabela, KeyEvent.VK_F5);
            Janelas.responder("Selecione um item!", "OK");
            SwingUtilities.invokeAndWait(() -> tabela.setRowSelectionInterval(149, 149)); // U001: USUARIO_SISTEMA o referencia
            Janelas.tecla(tabela, KeyEvent.VK_F5);
            Janelas.responder("Deseja remover o item selecionado?", "Sim");
            // User 1 is referenced by USUARIO_SISTEMA, so the delete fails and the dependency
            // message must be acknowledged.
            Janelas.responder("depend\u00eancia", "OK");
            SwingUtilities.invokeAndWait(() -> tabela.setRowSelectionInterval(148, 148));
            // The delete label removes ID 2. After the reload 149 rows remain, and user 1 moves up
            // to row 148.
            SwingUtilities.invokeLater(mab.getLblExcluir()::doClick);
            Janelas.responder("Deseja remover o item selecionado?", "Sim");
            Janelas.esperar(() -> mab.getThread() == null && m.getRowCount() == 149);
            assertEquals(0, acesso.nItens("USUARIO", "ID_USUARIO = 2"));
            assertEquals(1, acesso.nItens("USUARIO", "ID_USUARIO = 1"));
            assertEquals("U001", m.getValueAt(148, 1));

            if (sgbd.equals("postgresql")) {
                // o banco recusa conexões novas: a carga falha antes do finally que libera a busca, e ainda assim a libera
                try (Connection c = DriverManager.getConnection(acesso.getUrl().replace(acesso.getCaminho(), "postgres"), acesso.getUsuario(), acesso.getSenha())) {
                    c.createStatement().execute("alter database " + acesso.getCaminho() + " allow_connections false");
                    SwingUtilities.invokeAndWait(mab::atualizarGrid);
                    Janelas.esperar(() -> mab.getThread() == null);
                    // Connections are reopened inside the try, so the close step and preencherGrid
                    // below can still connect.
                    c.createStatement().execute("alter database " + acesso.getCaminho() + " allow_connections true");
                }
            }
            // F12 closes the search: aoFechar records "fechar" and the panel is removed from its
            // parent.
            Janelas.tecla(tabela, KeyEvent.VK_F12);
            Janelas.esperar(() -> chamadas.contains("fechar") && mab.getParent() == null);

            // The model has only INTEGER and DATE columns, while the SQL selects three. The
            // asserts show the row holds 1 and the formatted date, and chaves receives the key
            // columns ID_USUARIO and ID_PERFIL as the strings "1" and "1".
            EddyTableModel outro = new EddyTableModel();
            for (int tipo : new int[]{Types.INTEGER, Types.DATE}) {
                EddyTableModel.Column c = new EddyTableModel.Column();
                c.setDataType(tipo);
                outro.addColumn(c);
            }
            outro.addExternalFilter(new EddySqlExternalFilter());
            List<String[]> chaves = new ArrayList<>();
            ModeloAbstratoBusca.preencherGrid(acesso, outro, "select ID_USUARIO, DT_EXPIRA, ID_PERFIL from USUARIO_SISTEMA",
                    new String[]{"ID_USUARIO", "ID_PERFIL"}, chaves);
            assertArrayEquals(new Object[]{1, "31/12/2030"}, new Object[]{outro.getRowCount(), outro.getValueAt(0, 1)});
            assertArrayEquals(new String[]{"1", "1"}, chaves.get(0));
        } finally {
            SwingUtilities.invokeAndWait(janela::dispose);
        }
    }

    /**
     * Copies one model row into an array so it can be compared with a single assertArrayEquals.
     */
    private static Object[] linha(EddyTableModel m, int i) {
        Object[] saida = new Object[m.getColumnCount()];
        for (int j = 0; j < saida.length; j++) {
            saida[j] = m.getValueAt(i, j);
        }
        return saida;
    }

    /** Digita o texto na busca e clica em "Filtrar" (que fica desabilitado 2 s após cada busca). */
    private static void buscar(ModeloAbstratoBusca mab, String texto) throws Exception {
        // The text is set and the button clicked inside one invokeAndWait, so no other event runs
        // between them. The final wait returns once the load thread is done.
        Janelas.esperar(() -> mab.getBtnBuscar().isEnabled() && mab.getThread() == null);
        SwingUtilities.invokeAndWait(() -> {
            mab.getTxtBuscar().setText(texto);
            mab.getBtnBuscar().doClick();
        });
        Janelas.esperar(() -> mab.getThread() == null);
    }

    /**
     * Points the search at USUARIO, left-joined to USUARIO_SISTEMA. The filter and sort arrays are
     * parallel: index i in each describes the same option.
     */
    private static class Busca extends ModeloAbstratoBusca {

        private final List<String> chamadas;

        Busca(Acesso acesso, List<String> chamadas) {
            super(acesso, "Usuários");
            this.chamadas = chamadas;
        }

        protected String getTabela() { return "USUARIO"; }
        protected String[] getGridColunas() { return new String[]{"Código", "Login", "Expira", "Dias"}; }
        protected String getGridSql() {
            return "select U.ID_USUARIO, U.LOGIN, S.DT_EXPIRA, CAST(U.SENHA_EXPIRA AS NUMERIC(9,2)) AS DIAS"
                    + " from USUARIO U left join USUARIO_SISTEMA S on S.ID_USUARIO = U.ID_USUARIO";
        }
        /**
         * This condition is applied to the grid query, so "OCULTO" never appears and at most 150
         * rows load.
         */
        protected String condicoesSqlGrid() { return "U.LOGIN <> 'OCULTO'"; }
        protected int[] getGridColunasTamanho() { return new int[]{60, 200, 100, 100}; }
        protected String[] getFiltrarNomes() { return new String[]{"Login", "Código"}; }
        protected String[] getFiltrarCampos() { return new String[]{"U.LOGIN", "U.ID_USUARIO"}; }
        protected int[] getFiltrarTipo() { return new int[]{Types.VARCHAR, Types.INTEGER}; }
        protected String[] getOrdenarNomes() { return new String[]{"Login", "Código (decrescente)"}; }
        protected String[] getOrdenarCampos() { return new String[]{"U.LOGIN", "U.ID_USUARIO DESC"}; }
        protected String[] getChavePrimaria() { return new String[]{"ID_USUARIO"}; }
        protected void aoFechar() { chamadas.add("fechar"); }
        protected boolean remover(String[] chave) { return true; }
        protected void inserir() { chamadas.add("inserir"); }
        /**
         * getChaveSelecao()[0] is the selected row's ID_USUARIO, giving entries such as "alterar
         * 150".
         */
        protected void alterar() { chamadas.add("alterar " + getChaveSelecao()[0]); }
    }
}
