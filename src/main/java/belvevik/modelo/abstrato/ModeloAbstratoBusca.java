/*
 * Builds a reusable search screen: subclasses supply the table, grid SQL, captions, widths, filter
 * and sort choices and key column names, and this panel turns them into a grid backed by an
 * EddyTableModel. Column layout is read once from query metadata, then each search composes SQL
 * from the sort combo, filter combo and search text and fills the model on a worker thread. That
 * thread keeps chavesPrimarias in step with the model rows, and deletion reads the selected row's
 * key from that list. The panel's own transacao serves metadata queries and deletes, while fills
 * open a separate connection from acesso; the thread field is the handshake between a running fill
 * and pararPreencherGrid.
 */
package belvevik.modelo.abstrato;

import componente.Acesso;
import componente.EddyConnection;
import componente.EddyStatement;
import componente.HotkeyPanel;
import componente.Util;

import belvevik.modelo.tabela.EddySqlExternalFilter;
import belvevik.modelo.tabela.EddyTableCellRenderer;
import belvevik.modelo.tabela.EddyTableModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;

import org.jdesktop.layout.GroupLayout;

/**
 * Abstract search panel built on HotkeyPanel; F3, F4, F5 and F12 trigger include, alter, remove
 * and close, but each shortcut acts only while its button is enabled and visible, so hiding a
 * button also disables its key.
 */
public abstract class ModeloAbstratoBusca extends HotkeyPanel {

    protected abstract String getTabela();

    /**
     * Captions of the grid columns; the count sets how many model columns exist, and caption i
     * takes its data type and cell value from result column i + 1 of the grid SQL.
     */
    protected abstract String[] getGridColunas();

    protected abstract String getGridSql();

    /**
     * Preferred widths by column position; a shorter array prints a message for each column
     * without a width instead of failing.
     */
    protected abstract int[] getGridColunasTamanho();

    /**
     * Display names for the filter combo, positionally paired with getFiltrarCampos; the loop runs
     * over the fields array, so this one must be at least as long.
     */
    protected abstract String[] getFiltrarNomes();

    /**
     * SQL expressions used on the left side of the filter condition, indexed by the filter combo's
     * selected position.
     */
    protected abstract String[] getFiltrarCampos();

    /**
     * java.sql.Types code per filter entry; a null array, a missing entry or the value -99 makes
     * getSql use the type of result column idx + 1 from the grid query instead.
     */
    protected abstract int[] getFiltrarTipo();

    protected abstract String[] getOrdenarNomes();

    /**
     * SQL expressions appended after ORDER BY, indexed by the sort combo position and paired with
     * getOrdenarNomes.
     */
    protected abstract String[] getOrdenarCampos();

    /**
     * Column names that must be present in the grid query result; their values per row become the
     * key stored in chavesPrimarias, and the same names, in the same order, form the DELETE WHERE
     * clause.
     */
    protected abstract String[] getChavePrimaria();

    /**
     * Called by fechar after the panel is detached from its parent and before transacao is closed,
     * so the connection is still usable here.
     */
    protected abstract void aoFechar();

    /**
     * Condições da cláusula WHERE do SQL do grid (EX: "CAMPO1 = X AND
     * CAMPO2 <> Y").
     */
    protected abstract String condicoesSqlGrid();

    /**
     * Asked before the confirmation dialog; returning false cancels the removal silently, without
     * asking the user.
     */
    protected abstract boolean remover(String chave[]);

    /**
     * Connection source; each grid fill opens and closes its own connection from it, and
     * getBD/getSgbd decide SQL dialect details.
     */
    private Acesso acesso;

    // <editor-fold defaultstate="collapsed" desc=" Declaracao das variaveis ">
    public JTable getTabelaListagem() {
        return tblListagem;
    }

    /**
     * One key array per grid row, at the same index as the model row; values are already formatted
     * for the database by Util.formatarValor, which is why removerSelecao can place them straight
     * into the DELETE text.
     */
    private List<String[]> chavesPrimarias = new ArrayList<>(50);

    /**
     * Becomes true after iniciarGrid has built the columns; the first fill triggers that setup,
     * and the sort combo ignores changes until then.
     */
    private boolean grid_iniciada = false;
    /**
     * Optional post-fill step; when set it receives the model, the key list and the extra result
     * columns after every uninterrupted fill.
     */
    private CalcularGrid calcularGrid = null;

    protected EddyTableModel eddyModel;
    private EddyTableCellRenderer eddyCellRenderer = new EddyTableCellRenderer();

    private String titulo;
    /**
     * Row last reported to aoMudarSelecao; -1 means none, so the first real selection is always
     * reported.
     */
    private int ultimaSelecao = -1;
    /**
     * Indica se a busca limita o número de registros retornados, a fim de
     * evitar tráfego na rede de dados.
     *
     * Por padrão é false.
     *
     */
    private boolean exibirParcial = false;
    /**
     * Connection owned by this panel, used for metadata queries in iniciarGrid and getSql and for
     * the DELETE with its commit or rollback; fechar closes it through finalizarTransacao.
     */
    private EddyConnection transacao;

    /**
     * Worker currently filling the grid; volatile because the worker clears it from its own thread
     * while pararPreencherGrid polls it from the caller's thread.
     */
    private volatile ThreadPreencherGrid thread;
// </editor-fold>
    // <editor-fold defaultstate="collapsed" desc=" Funcoes ">

    private void mudarSelecao() {
        // Reports a selection only when the row changed, e.g. clicking row 3 twice calls
        // aoMudarSelecao once; the remembered row is updated after the hook runs.
        if (ultimaSelecao != tblListagem.getSelectedRow()) {
            aoMudarSelecao(this.getChaveSelecao());
            ultimaSelecao = tblListagem.getSelectedRow();
        }
    }

    /**
     * Maps the selected row indices, in the order JTable returns them, to their keys by using each
     * index directly as a position in chavesPrimarias.
     */
    public List<String[]> getChavesDasSelecoesNaSequencia() {
        int[] idxselecoes = tblListagem.getSelectedRows();
        Vector v = new Vector(idxselecoes.length);
        for (int idx : idxselecoes) {
            v.add(chavesPrimarias.get(idx));
        }
        return v;
    }

    /**
     * Hook for subclasses; receives null when the selection was cleared.
     */
    protected void aoMudarSelecao(String[] chave) {
    }

    public boolean isExibirParcial() {
        return exibirParcial;
    }

    /**
     * Redeclares the model's filter callback as abstract so subclasses implement it with the
     * model, value, row and column.
     */
    public static abstract class ExternalFilter extends EddyTableModel.ExternalFilter {

        public abstract Object filter(EddyTableModel modelo, Object valor, int linha, int coluna);
    }

    /**
     * Post-fill calculation hook; extraData is assigned by the fill just before calcular runs.
     */
    public static abstract class CalcularGrid {

        HashMap<String, Object> extraData; //Alimentado antes de chamar o metodo calcular()

        public abstract void calcular(EddyTableModel modelo, List chavePrimaria);

        /**
         * Reads a value from a result column that had no grid cell; keys are built as row plus
         * underscore plus upper-cased column name, e.g. row 2 and "total" give "2_TOTAL", and an
         * absent entry yields null.
         */
        public Object getExtraSqlData(int rowIndex, String columnName) {
            return extraData.get(rowIndex + "_" + columnName.toUpperCase());
        }
    }

    /**
     * Define se a consulta exibe os itens parcialmente.
     *
     * @param b
     */
    public void setExibirItensParcialmente(boolean b) {
        // The checkbox is shown only in partial mode; while it is unchecked getSql passes the
        // query through inserirClausulaParcial to cap it at 100 rows.
        exibirParcial = b;
        chkExibirTodos.setVisible(b);
    }

    public EddyConnection getTransacao() {
        return transacao;
    }

    /**
     * Cria uma nova instância de ModeloAbstratoBusca
     *
     * @param acesso
     */
    public ModeloAbstratoBusca(Acesso acesso, String titulo) {
        // Builds the components first so the table's model can be adopted as eddyModel with the
        // SQL filter installed at the head of its filter list. preencherCombosBox then calls
        // subclass methods while this constructor is still running, so those implementations
        // cannot rely on fields the subclass initializes itself.
        this.titulo = titulo;
        initComponents();
        eddyModel = (EddyTableModel) tblListagem.getModel();
        eddyModel.addExternalFilter(new EddySqlExternalFilter());
        lblTitulo.setText(this.titulo);
        this.acesso = acesso;
        if (acesso == null) {
            throw new RuntimeException("Sem conex\u00e3o com o banco de dados.");
        }
        transacao = acesso.novaTransacao();
        transacao.setSgbd(acesso.getSgbd());
        preencherCombosBox();
    }

    /**
     * Starts an asynchronous refill; control returns before the grid holds the new rows.
     */
    public void atualizarGrid() {
        preencherGrid();
    }

    public void setCalcularGrid(CalcularGrid calcularGrid) {
        this.calcularGrid = calcularGrid;
    }

    public int getPosicaoSelecao() {
        return tblListagem.getSelectedRow();
    }

    /**
     * GROUP BY SQL
     *
     * @return
     */
    protected String getOrderGroupBy() {
        // Default adds nothing; a non-empty result is appended after a newline both to the
        // column-setup query and to the search SQL, ahead of ORDER BY.
        return "";
    }

    public void exibirGrid(boolean exibir) {
        exibirGrid(exibir, true);
    }

    /**
     * Stops a running fill by default, waiting until the worker finishes, then shows or hides the
     * main panel, adding it back to the center when shown.
     */
    public void exibirGrid(boolean exibir, boolean pararPreencherTabela) {
        if (pararPreencherTabela) {
            pararPreencherGrid();
        }

        pnlPrincipal.setVisible(exibir);
        if (exibir) {
            add(pnlPrincipal, BorderLayout.CENTER);
        }
        pnlPrincipal.setVisible(exibir);
    }

    public Container getMenu() {
        return pnlMenu;
    }

    /**
     * Exibe ou não o menu padrão.
     *
     * @param exibir
     */
    public void exibirMenuPadrao(boolean exibir) {
        // Re-adds the default menu to the center before making it visible, so it is in place even
        // if other components were added to pnlMenu.
        if (exibir) {
            pnlMenu.add(pnlMenuPadrao, BorderLayout.CENTER);
        }
        pnlMenuPadrao.setVisible(exibir);
    }

    /**
     * Removing and adding pnlMenu again leaves exactly one copy in the center of the left panel.
     */
    public void exibirMenuEsquerdo(boolean exibir) {
        pnlMenuPrincipal.setVisible(exibir);
        if (exibir) {
            pnlMenuPrincipal.remove(pnlMenu);
            pnlMenuPrincipal.add(pnlMenu, BorderLayout.CENTER);
        }
    }

    public EddyTableModel getEddyTableModel() {
        return eddyModel;
    }

    public void addMenu(Component component) {
        pnlMenu.add(component);
    }

    public void addSubmenu(Component component) {
        pnlSubmenu.add(component);
    }

    public void removeMenu(Component component) {
        pnlMenu.remove(component);
    }

    public void removeSubmenu(Component component) {
        pnlSubmenu.remove(component);
    }

    private void buscar() {
        preencherGrid();
    }

    /**
     * F3 mirrors the Incluir button, gated by its state.
     */
    @Override
    protected void eventoF3() {
        if (lblIncluir.isEnabled() && lblIncluir.isVisible()) {
            inserir();
        }
    }

    @Override
    protected void eventoF4() {
        if (lblAlterar.isEnabled() && lblAlterar.isVisible()) {
            alterar();
        }
    }

    @Override
    protected void eventoF5() {
        if (lblExcluir.isEnabled() && lblExcluir.isVisible()) {
            removerSelecao();
        }
    }

    @Override
    protected void eventoF12() {
        if (lblSair.isEnabled() && lblSair.isVisible()) {
            fechar();
        }
    }

    public void addExternalFilter(EddyTableModel.ExternalFilter filter) {
        eddyModel.addExternalFilter(filter);
    }

    public EddyTableModel.ExternalFilter getExternalFilter(int index) {
        return eddyModel.getExternalFilter(index);
    }

    public void removeExternalFilter(int index) {
        eddyModel.removeExternarFilter(index);
    }

    public int getExternalFilterCount() {
        return eddyModel.getExternalFilterCount();
    }

    /**
     * Retorna a chave primária do registro selecionado.
     *
     * @return a chave do registro selecionado, ou null se nenhum estiver
     * selecionado
     */
    public String[] getChaveSelecao() {
        // The selected row index is used directly as the position in chavesPrimarias.
        if (tblListagem.getSelectedRow() == -1) {
            return null;
        }
        return chavesPrimarias.get(tblListagem.getSelectedRow());
    }

    /**
     * Delegates to the list, so an index outside the loaded rows raises IndexOutOfBoundsException.
     */
    public String[] getChaveNaPosicao(int indice) {
        return chavesPrimarias.get(indice);
    }

    /**
     * Removes the selected record: the subclass veto comes first, then the user confirmation, then
     * a DELETE built from the key list and run on transacao. Exactly one affected row commits and
     * refreshes; zero or several roll back with a message.
     */
    private void removerSelecao() {
        if (tblListagem.getSelectedRow() != -1) {
            String[] chave = chavesPrimarias.get(tblListagem.getSelectedRow());
            if (!remover(chave)) {
                return;
            }
            String[] opcoes = {"Sim", "N\u00e3o"};
            if (JOptionPane.showOptionDialog(this, "Deseja remover o item selecionado?", "Confirma\u00e7\u00e3o", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, opcoes, opcoes[0]) == JOptionPane.YES_OPTION) {
                // Builds the condition pairwise, e.g. keys {"ID", "SEQ"} and values {"5", "2"}
                // give "ID = 5 AND SEQ = 2".
                String sql = "";
                String[] chave_primaria = this.getChavePrimaria();
                for (int i = 0; i < chave_primaria.length; i++) {
                    if (sql.equals("")) {
                        sql = chave_primaria[i] + " = " + chave[i];
                    } else {
                        sql += " AND " + chave_primaria[i] + " = " + chave[i];
                    }
                }
                sql = "DELETE FROM " + getTabela() + " WHERE " + sql;
                EddyStatement stmt = null;
                try {
                    // Runs inside the try, so an exception thrown by the hook is reported as a
                    // removal failure and the transaction is rolled back.
                    antesRemover(chave);
                    // remove o registro
                    stmt = transacao.createEddyStatement();
                    // The statement comes from transacao, so the commit or rollback below applies
                    // to this DELETE.
                    int itensAfetados = stmt.executeUpdate(sql);
                    // Zero rows means another user already removed it; more than one means the key
                    // did not identify a single row; both cases roll back. atualizarGrid only
                    // starts an asynchronous refill, so aposRemover may run before the grid shows
                    // the change.
                    if (itensAfetados == 0) {
                        Util.mensagemInformacao("O item selecionado ja foi removido!");
                        transacao.rollback();
                    } else if (itensAfetados > 1) {
                        Util.mensagemErro("Multiplos itens afetados. Exclusao cancelada.");
                        transacao.rollback();
                    } else {
                        transacao.commit();
                        atualizarGrid();
                        aposRemover(chave);
                    }
                } catch (Exception e) {
                    // A rollback error is ignored so that the original failure is still shown.
                    try {
                        transacao.rollback();
                    } catch (Exception e2) {
                    }

                    final String tituloMsgErro = "Falha ao remover registro.";
                    if (e == null || e.getMessage() == null) {
                        Util.erro(tituloMsgErro, e); //Msg nula.
                    } else {
                        // Chooses the word to search for by the language of the constraint message
                        // and shows the message from that word on, e.g. an English message ending
                        // with table "dbo.ITEM", column 'ID' is shown as a dependency with that
                        // table text.
                        String regexp = "tabela*(.+)[\\s\\n]*";

                        if (e.getMessage().toUpperCase().startsWith("A INSTRU\u00c7\u00c3O DELETE CONFLITOU COM A RESTRI\u00c7\u00c3O DO REFERENCE")) {
                            regexp = "tabela*(.+)[\\s\\n]*";
                        }
                        if (e.getMessage().toUpperCase().startsWith("THE DELETE STATEMENT CONFLICTED WITH THE REFERENCE CONSTRAINT")) {
                            regexp = "table*(.+)[\\s\\n]*";
                        }

                        // Case-insensitive, so the match works whatever case the database uses in
                        // the message.
                        final java.util.regex.Pattern pat = java.util.regex.Pattern.compile(regexp, java.util.regex.Pattern.CASE_INSENSITIVE);
                        java.util.regex.Matcher matcher = pat.matcher(e.getMessage());
                        String msgTabela = "Registro cont\u00e9m depend\u00eancia em outra tabela";

                        if (matcher.find()) { //Se encontrou uma tabela...
                            msgTabela = "Registro cont\u00e9m depend\u00eancia com a " + e.getMessage().substring(matcher.start(), e.getMessage().length());
                        }
                        Util.erro(tituloMsgErro, msgTabela);
                    }
                } finally {
                    // The statement is closed even after a failure; a close error is only printed.
                    try {
                        if (stmt != null) {
                            stmt.close();
                        }
                    } catch (SQLException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } else {
            // Shown when no row is selected; neither the hook nor the dialog runs.
            javax.swing.JOptionPane.showMessageDialog(this, "Selecione um item!", "Aten\u00e7\u00e3o", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Called before the DELETE, inside its error handling.
     */
    protected void antesRemover(String chave[]) {
    }

    /**
     * Called after the commit, once the refill has been started.
     */
    protected void aposRemover(String chave[]) {
    }

    /**
     * Acrescenta ao SQL informado as condições WHERE do grid.
     *
     */
    protected String prepararCondicoesSql(String sql) {
        // E.g. condicoesSqlGrid "ATIVO = 1" and sql "" give " WHERE ATIVO = 1"; a null or empty
        // condition returns sql unchanged.
        String condicoes = condicoesSqlGrid();
        if (condicoes != null && condicoes.length() > 0) {
            condicoes = sql + " WHERE " + condicoes;
        } else {
            condicoes = sql;
        }
        return condicoes;
    }

    /**
     * Procedimento executado ao pressionar o botao "Incluir".
     *
     */
    protected abstract void inserir();

    /**
     * Procedimento executado ao pressionar o botao "Alterar".
     *
     */
    protected abstract void alterar();

    /**
     * Procedimento que preenche os ComboBoxes de filtrar e ordenar
     *
     */
    private void preencherCombosBox() {
        // The loops are bounded by the field arrays, and with the default combo model the first
        // added item becomes selected, so getSql normally finds a filter and a sort index.
        String[] filtrar_nomes = getFiltrarNomes();
        String[] filtrar_campos = getFiltrarCampos();
        String[] ordenar_campos = getOrdenarCampos();
        String[] ordenar_nomes = getOrdenarNomes();
        int i;

        for (i = 0; i < filtrar_campos.length; i++) {
            txtFiltrar.addItem(filtrar_nomes[i]);
        }
        for (i = 0; i < ordenar_campos.length; i++) {
            txtOrdenar.addItem(ordenar_nomes[i]);
        }
    }

    /**
     * Procedimento que monta as colunas do grid
     *
     */
    protected void iniciarGrid() {
        // Builds the grid columns from the metadata of the grid query with its conditions and
        // GROUP BY. Caption i gets the type of result column i + 1, numeric types are
        // right-aligned and all others left-aligned. grid_iniciada is set even when the metadata
        // query fails, after the error message.
        tblListagem.setDefaultRenderer(java.lang.Object.class, eddyCellRenderer);
        String sql = getGridSql();

        // acrescenta as condicoes do grid
        sql += prepararCondicoesSql("");

        // GROUP BY definido pela subclasse
        String groupBy = getOrderGroupBy();
        if (groupBy != null && groupBy.length() != 0) {
            sql += "\n" + groupBy;
        }

        ResultSetMetaData md = null;

        // Placeholder replaced by the transaction's statement; only the finally block depends on
        // it not being null.
        EddyStatement stmt = new EddyStatement();
        try {
            stmt = transacao.createEddyStatement();
            stmt.setSgbd(acesso.getSgbd());

            // Removes every case-sensitive occurrence of DISTINCT so that the row-limit word
            // iniciaGridApenas1 places right after SELECT is not followed by it; only metadata is
            // read here, so duplicate rows do not matter.
            if (sql.contains("DISTINCT")) {
                sql = sql.replace("DISTINCT", "");
            }

            // Limits the query to at most one row, or none on SQL Server, because only the column
            // types are needed.
            md = stmt.executeQuery(iniciaGridApenas1(sql)).getMetaData();

            String[] grid_colunas = getGridColunas();
            // Columns are created from the caption array, so the query must return at least as
            // many columns as there are captions.
            for (int i = 0; i < grid_colunas.length; i++) {
                EddyTableModel.Column c = new EddyTableModel.Column();
                c.setColumn(grid_colunas[i]);

                //Alinha a coluna conforme o tipo de campo
                int dataType = md.getColumnType(i + 1);
                switch (dataType) {
                    case Types.DECIMAL:
                    case Types.DOUBLE:
                    case Types.FLOAT:
                    case Types.NUMERIC:
                    case Types.REAL: {
                        c.setAlign(SwingConstants.RIGHT);
                        break;
                    }
                    default: {
                        c.setAlign(SwingConstants.LEFT); //Texto
                    }
                }
                c.setDataType(dataType);

                eddyModel.addColumn(c);

            }
        } catch (Exception e) {
            Util.erro("Falha ao extrair informa\u00e7\u00f5es sobre o banco de dados.", e);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }

        // Reinstalls the model so the table rebuilds its columns from the ones just added.
        tblListagem.setModel(eddyModel);
        tblListagem.setRowHeight(0, 200);
        int[] grid_colunas_tamanho = getGridColunasTamanho();
        for (int i = 0; i < tblListagem.getColumnModel().getColumnCount(); i++) {
            // Widths are applied by position; a missing width leaves the default and prints the
            // message.
            try {
                tblListagem.getColumnModel().getColumn(i).setPreferredWidth(grid_colunas_tamanho[i]);
            } catch (java.lang.ArrayIndexOutOfBoundsException ex) {
                System.out.println("O n\u00famero de coluna n\u00e3o coincide com o n\u00famero de comprimento.");
            }
        }

        grid_iniciada = true;
    }

    /**
     * Clears the model rows and the key list together so that row indices and key positions stay
     * paired.
     */
    public void limparGrid() {
        eddyModel.clearRows(true);
        chavesPrimarias.clear();
    }

    /**
     * Fills a model synchronously from sql on the given connection. It locates each key column by
     * name, clears the rows, appends one row per record with its formatted key, and copies values
     * by position. Result columns beyond the grid cells go into extraData for CalcularGrid. Errors
     * are shown through Util.erro; the calculation and the change notification still run
     * afterwards.
     */
    public static void preencherGrid(EddyConnection transacao, EddyTableModel eddyModel, String sql, String[] chave, CalcularGrid calcularGrid, List chavesPrimaria, String sgbd) {

        // Collects the extra column values of every row for CalcularGrid.getExtraSqlData.
        HashMap<String, Object> xtra = new HashMap<>();

        try {

            ResultSet qry = transacao.createEddyStatement().executeQuery(sql);
            try {
                ResultSetMetaData md = qry.getMetaData();

                // obter o indice de cada campo chave
                int[] idx_chaves = new int[chave.length];
                for (int i = 0; i < chave.length; i++) {
                    boolean encontrado = false;
                    int j;
                    // Searches from the last column backwards, so with duplicate names the
                    // rightmost column is used as the key; j is left on the matching 1-based
                    // index.
                    for (j = md.getColumnCount(); j > 0; j--) {
                        if (md.getColumnName(j).equalsIgnoreCase(chave[i].toString())) {
                            encontrado = true;
                            break;
                        }
                    }
                    // esta chave primaria não foi encontrada no SQL
                    if (!encontrado) {
                        // Aborts the whole fill before any row is touched; the outer catch reports
                        // it.
                        throw new RuntimeException("Chave prim\u00e1ria n\u00e3o encontrada no SQL!");
                    }
                    idx_chaves[i] = j;
                }
                // Atualiza o grid

                eddyModel.clearRows(false);
                // Cleared together with the model rows so that the two stay index-aligned.
                chavesPrimaria.clear();
                while (qry.next()) {
                    EddyTableModel.Row row = eddyModel.addRow(false); // cria uma nova linha no grid
                    String[] nova_chave = new String[chave.length];
                    for (int j = 0; j < idx_chaves.length; j++) {
                        int tipo = md.getColumnType(idx_chaves[j]);
                        Object valorChave = qry.getObject(idx_chaves[j]);
                        // A null key stops the fill at this record; the rows already appended stay
                        // in the grid.
                        if (valorChave == null) {
                            throw new RuntimeException("Query retornou chave prim\u00e1ria nula.");
                        }
                        // Stores the key in the database's literal form, which lets the DELETE use
                        // it without further quoting.
                        nova_chave[j] = Util.formatarValor(tipo, valorChave.toString(), sgbd);
                    }
                    chavesPrimaria.add(nova_chave);

                    int lastI = -1;
                    int rowIdx = eddyModel.getRowCount() - 1;
                    // Copies one value per model cell, cell i from result column i + 1; lastI
                    // marks where the extra columns start.
                    for (int i = 0; i < row.getCellCount(); i++) {
                        eddyModel.setValueAt(qry.getObject(i + 1), rowIdx, i);
                        lastI = i;
                    }

                    //Retreive extra SQL cell data:
                    final int sqlFieldCount = md.getColumnCount();
                    // E.g. 3 grid cells and 5 result columns: columns 4 and 5 are stored under row
                    // plus column name.
                    if (sqlFieldCount > row.getCellCount()) {
                        for (int i = lastI + 1; i < sqlFieldCount; i++) {
                            String columnName = md.getColumnName(i + 1);
                            final String id = rowIdx + "_" + columnName.toUpperCase();
                            // Read by label, so with repeated column names JDBC returns the first
                            // column carrying that name.
                            xtra.put(id, qry.getObject(columnName));
                        }

                    }

                }

            } finally {
                // Closing the statement also closes its result set.
                qry.getStatement().close();
            }
        } catch (Exception ex) {
            Util.erro("Falha ao preencher grid.", ex);
        }
        if (calcularGrid != null) {
            calcularGrid.extraData = xtra;
            calcularGrid.calcular(eddyModel, chavesPrimaria);
        }
        eddyModel.fireTableDataChanged();
    }

    /**
     * Replaces the panel connection used by later metadata queries and deletes.
     */
    public void novaTransacao() {
        transacao = acesso.novaTransacao();
    }

    /**
     * Opens a dedicated connection for a single fill and closes it afterwards, ignoring close
     * errors.
     */
    private static void preencherGrid(Acesso acesso, EddyTableModel eddyModel, String sql, String[] chave, CalcularGrid calcularGrid, List chavesPrimaria) {
        EddyConnection trans = acesso.novaTransacao();
        try {
            preencherGrid(trans, eddyModel, sql, chave, calcularGrid, chavesPrimaria, acesso.getSgbd());
        } finally {
            try {
                trans.close();
            } catch (SQLException ex) {
            }
        }
    }

    /**
     * Static method to fill a generic table
     *
     * @param acesso
     * @param eddyModel
     * @param sql
     * @param chave
     * @param chavesPrimarias
     */
    public static void preencherGrid(Acesso acesso, EddyTableModel eddyModel, String sql, String[] chave, List chavesPrimarias) {
        // Overload without a post-fill calculation.
        preencherGrid(acesso, eddyModel, sql, chave, null, chavesPrimarias);
    }

    /**
     * Thread que preenche o grid em segundo plano.
     *
     */
    private class ThreadPreencherGrid extends Thread {

        /**
         * Set by interrupt() and checked before every record, so a fill stops after the current
         * row instead of at once.
         */
        private boolean interrompido;
        /**
         * Calculation thread started after a fill; interrupt() stops it if it is still running.
         */
        private Thread threadCalcularGrid;

        /**
         * Refills the grid in place: existing rows are reused and reset, new ones are appended,
         * surplus rows are removed at the end, so the grid does not go blank during a search.
         * btnBuscar stays disabled while this runs, and the finally block always clears the thread
         * field.
         */
        private void preencherGrid(EddyConnection transacao, EddyTableModel eddyModel, String sql, String[] chave, CalcularGrid calcularGrid, List chavesPrimaria) {
            btnBuscar.setEnabled(false);
            try {
                boolean atualizando = true;

                HashMap<String, Object> xtra = new HashMap<>();

                try {

                    ResultSet qry = transacao.createEddyStatement().executeQuery(sql);
                    try {
                        ResultSetMetaData md = qry.getMetaData();

                        // obter o indice de cada campo chave
                        int[] idx_chaves = new int[chave.length];
                        // Same key lookup as the static fill: rightmost matching column, and a
                        // missing key aborts before any row changes.
                        for (int i = 0; i < chave.length; i++) {
                            boolean encontrado = false;
                            int j;
                            for (j = md.getColumnCount(); j > 0; j--) {
                                if (md.getColumnName(j).equalsIgnoreCase(chave[i].toString())) {
                                    encontrado = true;
                                    break;
                                }
                            }
                            // esta chave primaria não foi encontrada no SQL
                            if (!encontrado) {
                                throw new RuntimeException("Chave prim\u00e1ria n\u00e3o encontrada no SQL!");
                            }
                            idx_chaves[i] = j;
                        }
                        // r counts rows written so far and is the model index and key position for
                        // the current record.
                        int r = 0;
                        while (!interrompido && qry.next()) {
                            EddyTableModel.Row row;
                            // The lock on the model is shared with iniciarGrid and the trimming
                            // below, so row creation does not interleave with them.
                            synchronized (eddyModel) {
                                // A reused row loses its previous font and colors so that
                                // formatting from the last search does not carry over.
                                if (r < eddyModel.getRowCount()) {
                                    row = eddyModel.getRow(r);
                                    row.setRowFont(null);
                                    row.setRowForeground(null);
                                    row.setRowBackground(null);
                                } else {
                                    row = eddyModel.addRow(false); // cria uma nova linha no grid
                                }
                            }
                            String[] nova_chave = new String[chave.length];
                            for (int j = 0; j < idx_chaves.length; j++) {
                                int tipo = md.getColumnType(idx_chaves[j]);
                                // Passes the raw value to formatarValor together with its SQL
                                // type, which yields the database literal stored as key.
                                nova_chave[j] = Util.formatarValor(tipo, qry.getObject(idx_chaves[j]), acesso.getSgbd());
                            }
                            // The key list mirrors the model: overwrite at r while old entries
                            // exist, append afterwards.
                            if (r < chavesPrimaria.size()) {
                                chavesPrimaria.set(r, nova_chave);
                            } else {
                                chavesPrimaria.add(nova_chave);
                                // Once a row has been appended, every following row is new as
                                // well, so the flag stays false for the rest of the fill.
                                atualizando = false;
                            }

                            int lastI = -1;
                            // Values go through the model's external filters with their row and
                            // column before being stored, unlike the static fill.
                            for (int i = 0; i < row.getCellCount(); i++) {
                                row.setCellData(i, eddyModel.executeExternalFilters(qry.getObject(i + 1), r, i));
                                lastI = i;
                            }

                            //Retreive extra SQL cell data:
                            final int sqlFieldCount = md.getColumnCount();
                            // Extra columns are keyed by the reused row index r.
                            if (sqlFieldCount > row.getCellCount()) {
                                for (int i = lastI + 1; i < sqlFieldCount; i++) {
                                    String columnName = md.getColumnName(i + 1);
                                    final String id = r + "_" + columnName.toUpperCase();
                                    xtra.put(id, qry.getObject(columnName));
                                }

                            }

                            // Updated rows fire an update event, appended rows an insert event, so
                            // the table repaints only the affected row.
                            synchronized (eddyModel) {
                                if (atualizando) {
                                    eddyModel.fireTableRowsUpdated(r, r);
                                } else {
                                    eddyModel.fireTableRowsInserted(r, r);
                                }
                                r++;
                            }
                        }

                        synchronized (eddyModel) {
                            //Remover excesso de linhas:
                            while (eddyModel.getRowCount() != r) {
                                // Removes rows from the end until the count equals r, e.g. 10 old
                                // rows and 7 new records remove rows 9, 8 and 7 with their keys;
                                // an interrupted fill trims at the point where it stopped.
                                int x = eddyModel.getRowCount() - 1;
                                eddyModel.removeRow(x);
                                chavesPrimaria.remove(x);
                            }
                        }

                    } finally {
                        // Closing errors are ignored so they cannot hide the fill result.
                        try {
                            qry.getStatement().close();
                        } catch (Exception e) {
                        }
                    }
                } catch (Exception ex) {
                    Util.erro("Falha ao preencher grid.", ex);
                }

                // The calculation runs on its own thread so this worker can finish and re-enable
                // the button while totals are still being computed; it is skipped after an
                // interrupt.
                if (!interrompido && calcularGrid != null) {
                    /**
                     * Configura o metodo calcular do CalcularGrid para ser
                     * executado em sub-thread para evitar que campos exibidos
                     * via CaclularGrid fiquem vazios durante todo o
                     * calculo/busca de totais
                     */
                    threadCalcularGrid = new Thread() {
                        @Override
                        public void run() {
                            calcularGrid.extraData = xtra;
                            calcularGrid.calcular(eddyModel, chavesPrimaria);
                            // Cleared when the calculation ends so that a later interrupt does not
                            // try to stop a finished thread.
                            threadCalcularGrid = null;
                        }
                    };
                    threadCalcularGrid.start();
                }
            } finally {
                // Releases pararPreencherGrid, which waits until this field is null; leaving this
                // line out of the finally would make that wait endless after an error.
                thread = null;
                btnBuscar.setEnabled(true);
            }
        }

        public void preencherGrid() {
            // First fill builds the columns, under the same model lock as the fill.
            if (!grid_iniciada) {
                synchronized (eddyModel) {
                    iniciarGrid();
                }
            }

            // Cleared before refilling because the rows under the old selection are about to be
            // replaced.
            tblListagem.getSelectionModel().clearSelection();

            String[] chave = getChavePrimaria();
            // getSql runs on this worker thread and reads the combos and search field from here.
            String sql = getSql();

            // Each fill uses a fresh connection, so panel deletes on transacao are not affected by
            // it.
            EddyConnection transacao = acesso.novaTransacao();
            try {
                preencherGrid(transacao, eddyModel, sql, chave, calcularGrid, chavesPrimarias);
            } finally {
                try {
                    transacao.close();
                } catch (SQLException ex) {
                }
            }

        }

        /**
         * Runs the fill; the existing finally already clears the thread field, and the check here
         * covers failures before it and only clears the field while it still points to this
         * worker, so a newer worker keeps its reference.
         */
        @Override
        public void run() {
            try {
                preencherGrid();
            } catch (Exception e) {
                e.printStackTrace();
                if (thread == this) { // falhou antes do finally que a libera
                    thread = null;
                }
            }
            // Marks this thread as interrupted once its work is over.
            super.interrupt();
        }

        /**
         * Resets the stop flag before the thread begins.
         */
        public void start() {
            interrompido = false;
            super.start();
        }

        /**
         * Sets the flag checked before each record, sends the normal thread interrupt and stops a
         * running calculation thread.
         */
        @Override
        public void interrupt() {
            interrompido = true;
            super.interrupt();
            if (threadCalcularGrid != null) {
                threadCalcularGrid.stop();
            }
        }

    }

    /**
     * Stops and waits for any running fill first, so two workers never fill the model at once.
     * With criarThread false the fill runs on the caller's thread and the field is cleared when it
     * ends.
     */
    public void preencherGrid(boolean criarThread) {

        pararPreencherGrid();
        thread = new ThreadPreencherGrid();
        if (criarThread) {
            thread.setPriority(Thread.NORM_PRIORITY);
            thread.start();
        } else {
            try {
                thread.preencherGrid();
            } finally {
                thread = null;
            }
        }

    }

    /**
     * Default refill is asynchronous.
     */
    public void preencherGrid() {
        preencherGrid(true);
    }

    /**
     * Procedimento que monta o SQL da busca
     *
     */
    protected String getSql() {
        // Builds the search SQL from the grid SQL, the subclass conditions, the filter and search
        // text, GROUP BY, the sort and the partial limit. Returns "" after showing an error dialog
        // when anything fails.
        Object valor = txtBuscar.getText();
        String out = getGridSql();

        // Leading space and WHERE included when the subclass has conditions, empty otherwise; its
        // length decides between WHERE and AND below.
        String condicoes_primarias = prepararCondicoesSql("");

        // GROUP BY definido pela subclasse
        String group_by = getOrderGroupBy();
        // This copy feeds only the metadata query; the later GROUP BY is appended again after a
        // newline.
        if (group_by == null || group_by.length() == 0) {
            group_by = "";
        }
        int[] tipos = null;
        EddyStatement stmt = null;
        try {
            stmt = transacao.createEddyStatement();
            // Runs the unfiltered query only to read column types; the result set is not iterated.
            ResultSetMetaData metaData = stmt.executeQuery(out + condicoes_primarias + group_by).getMetaData();
            tipos = new int[metaData.getColumnCount()];
            for (int i = 0; i < tipos.length; i++) {
                tipos[i] = metaData.getColumnType(i + 1);
            }
            stmt.close();

            // From here on out is the real search text.
            out += condicoes_primarias;

            int idx;
            // No filter clause is added when nothing is selected in the filter combo.
            if ((idx = txtFiltrar.getSelectedIndex()) != -1) {
                String[] filtrar_campos = getFiltrarCampos();
                int[] filtrar_tipo = getFiltrarTipo();

                String cSelecionado = filtrar_campos[idx];
                int tipo = -1;
                // -99 in the subclass types asks for the type read from the query instead.
                if (filtrar_tipo != null && filtrar_tipo.length > idx && filtrar_tipo[idx] != -99) {
                    tipo = filtrar_tipo[idx];
                } else {
                    // Uses result column idx + 1, so without explicit types the filter order has
                    // to match the query column order.
                    tipo = tipos[idx];
                }

                // An empty search text adds no condition, listing every record that satisfies the
                // subclass conditions.
                if (!valor.equals("")) {
                    if (condicoes_primarias.length() == 0) {
                        out += " WHERE ";
                    } else {
                        out += " AND ";
                    }
                    String inicio = "", fim = "", condicao;
                    // Text types search for the term anywhere, case-insensitively: e.g. field NOME
                    // with text "ana" yields upper(NOME) LIKE formatarValor(VARCHAR, "%ANA%",
                    // sgbd); other types compare with equality.
                    if (tipo == java.sql.Types.VARCHAR || tipo == java.sql.Types.CHAR) {
                        condicao = " LIKE ";
                        fim = "%";
                        inicio = "%";
                        cSelecionado = "upper(" + cSelecionado + ")";
                    } else {
                        condicao = " = ";
                    }
                    // The value is upper-cased whatever its type before being formatted for the
                    // database.
                    out += cSelecionado + condicao + Util.formatarValor(tipo, (inicio + valor + fim).toUpperCase(), acesso.getSgbd());
                }
            }

            // GROUP BY definido pela subclasse
            String orderGroupBy = getOrderGroupBy();
            if (orderGroupBy != null && orderGroupBy.length() != 0) {
                out += "\n" + orderGroupBy;
            }

            // ORDER BY follows GROUP BY, as SQL requires.
            if (txtOrdenar.getSelectedIndex() != -1) {
                out += " ORDER BY " + getOrdenarCampos()[txtOrdenar.getSelectedIndex()];
            }
            // Only in partial mode, and only while the user has not asked for all records.
            if (isExibirParcial() && !chkExibirTodos.isSelected()) {
                out = inserirClausulaParcial(out);
            }

            // The final SQL is printed to standard output on every search.
            System.out.println("SQL da busca: " + out);
            return out;
        } catch (Exception e) {
            // The dialog shows the exception text, and the caller receives "".
            JOptionPane.showMessageDialog(this, "Erro ao gerar busca. Mensagem: '" + e + "'.", "Erro", JOptionPane.ERROR_MESSAGE);
        }
        return "";
    }

    /**
     * Places a 100-row limit according to getBD: after the first SELECT found for firebirdsql and
     * sqlserver, e.g. "SELECT A FROM T" becomes "SELECT first 100 A FROM T", or at the end for
     * postgresql. Text before that SELECT is not kept in the result.
     */
    protected String inserirClausulaParcial(String sql) {
        if (sql.length() < 6) {
            return sql;
        }

        // The search is case-insensitive; other database names fall through and the SQL is
        // returned unchanged.
        for (int i = 0; i < (sql.length() - 6); i++) {
            if (sql.substring(i, i + 6).toUpperCase().equals("SELECT")) {
                if (acesso.getBD().equals("firebirdsql")) {
                    return sql.substring(i, i + 6) + " first 100" + sql.substring(i + 6);
                } else if (acesso.getBD().equals("sqlserver")) {
                    return sql.substring(i, i + 6) + " top 100" + sql.substring(i + 6);
                } else if (acesso.getBD().equals("postgresql")) {
                    return sql + " limit 100";
                }
            }
        }
        return sql;
    }
    
    
    
    /**
     * Variant used for column setup: "first 1" on firebirdsql, "top 0" on sqlserver, which returns
     * no rows but keeps the metadata, and "limit 1" on postgresql; the SELECT must start the
     * trimmed text.
     */
    protected String iniciaGridApenas1(String sql) {
        if (sql.length() < 6) {
            return sql;
        }
        

        // E.g. "  select x from t" on sqlserver becomes "select top 0  x from t", the trimmed
        // SELECT keeping its original case.
        if (sql.trim().substring(0, 6).toUpperCase().equals("SELECT")) {
            if (acesso.getBD().equals("firebirdsql")) {
                return sql.trim().substring(0, 6) + " first 1 " + sql.trim().substring(6);
            } else if (acesso.getBD().equals("sqlserver")) {
                return sql.trim().substring(0, 6) + " top 0 " + sql.trim().substring(6);
            } else if (acesso.getBD().equals("postgresql")) {
                return sql + " limit 1";
            }
        }
        return sql;
    }

    /**
     * Only makes the panel visible; it does not add it back to the layout as exibirGrid does.
     */
    public void exibirPanel() {
        pnlPrincipal.setVisible(true);
    }

    /**
     * Interrupts the current fill and polls every 50 ms until the worker clears the thread field,
     * so the caller, usually the Swing event thread, is blocked until the worker reaches its
     * finally.
     */
    private void pararPreencherGrid() {
        if (thread != null) {
            thread.interrupt();
            while (thread != null) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ex) {
                }
            }
        } else {
            // With no fill running the button is enabled again in case it was left disabled.
            btnBuscar.setEnabled(true); //Garantia...
        }
    }

    /**
     * Closes the panel connection if it is still open; errors while closing are ignored.
     */
    public void finalizarTransacao() {
        try {
            if (transacao != null && !transacao.isClosed()) {
                transacao.close();
            }
        } catch (Exception e) {
        }
    }

    public void fechar() {
        // The fill is stopped before detaching so the worker does not keep writing to the model,
        // and the connection is closed last so aoFechar can still use it.
        pararPreencherGrid();
        if (getParent() != null) {
            getParent().remove(this);
        }
        aoFechar();
        finalizarTransacao();
    }

    /**
     * Inserts the filter at a given position in the model's filter list, e.g. ahead of the SQL
     * filter installed by the constructor.
     */
    public void addExternalFilter(int pos, EddyTableModel.ExternalFilter filter) {
        eddyModel.addExternalFilter(pos, filter);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Gerado automaticamente pelo Netbeans">
    public Acesso getAcesso() {
        return acesso;
    }

    public JButton getBtnBuscar() {
        return btnBuscar;
    }

    public CalcularGrid getCalcularGrid() {
        return calcularGrid;
    }

    public List<String[]> getChavesPrimarias() {
        return chavesPrimarias;
    }

    public JCheckBox getChkExibirTodos() {
        return chkExibirTodos;
    }

    public EddyTableCellRenderer getEddyCellRenderer() {
        return eddyCellRenderer;
    }

    public EddyTableModel getEddyModel() {
        return eddyModel;
    }

    public boolean isGrid_iniciada() {
        return grid_iniciada;
    }

    public JLabel getjLabel2() {
        return jLabel2;
    }

    public JLabel getjLabel3() {
        return jLabel3;
    }

    public JLabel getjLabel4() {
        return jLabel4;
    }

    public JPanel getjPanel1() {
        return jPanel1;
    }

    public JPanel getjPanel3() {
        return jPanel3;
    }

    public JSeparator getjSeparator1() {
        return jSeparator1;
    }

    public JSeparator getjSeparator3() {
        return jSeparator3;
    }

    public JButton getLblAlterar() {
        return lblAlterar;
    }

    public JButton getLblExcluir() {
        return lblExcluir;
    }

    public JButton getLblIncluir() {
        return lblIncluir;
    }

    public JButton getLblSair() {
        return lblSair;
    }

    public JLabel getLblTitulo() {
        return lblTitulo;
    }

    public JPanel getPnlCentral() {
        return pnlCentral;
    }

    public JPanel getPnlMenu() {
        return pnlMenu;
    }

    public JPanel getPnlMenuPadrao() {
        return pnlMenuPadrao;
    }

    public JPanel getPnlMenuPrincipal() {
        return pnlMenuPrincipal;
    }

    public JPanel getPnlPrincipal() {
        return pnlPrincipal;
    }

    public JPanel getPnlSubmenu() {
        return pnlSubmenu;
    }

    public JScrollPane getScrollPrincipal() {
        return scrollPrincipal;
    }

    public JTable getTblListagem() {
        return tblListagem;
    }

    /**
     * Returns the running worker, or null when no fill is in progress.
     */
    public ThreadPreencherGrid getThread() {
        return thread;
    }

    public String getTitulo() {
        return titulo;
    }

    public JTextField getTxtBuscar() {
        return txtBuscar;
    }

    public JComboBox getTxtFiltrar() {
        return txtFiltrar;
    }

    public JComboBox getTxtOrdenar() {
        return txtOrdenar;
    }

    public int getUltimaSelecao() {
        return ultimaSelecao;
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        // Creates the layout: a blue title bar on top, and below it the button and search bar, the
        // grid in a scroll pane, the left menu and the bottom bar holding the partial-view
        // checkbox. The table's model created here is the one the constructor adopts as eddyModel.
        jPanel1 = new javax.swing.JPanel();
        lblTitulo = new javax.swing.JLabel();
        jSeparator3 = new javax.swing.JSeparator();
        pnlPrincipal = new javax.swing.JPanel();
        pnlCentral = new javax.swing.JPanel();
        jLabel4 = new javax.swing.JLabel();
        txtOrdenar = new javax.swing.JComboBox<>();
        jLabel2 = new javax.swing.JLabel();
        txtFiltrar = new javax.swing.JComboBox<>();
        jLabel3 = new javax.swing.JLabel();
        txtBuscar = new javax.swing.JTextField();
        btnBuscar = new javax.swing.JButton();
        lblIncluir = new javax.swing.JButton();
        lblAlterar = new javax.swing.JButton();
        lblExcluir = new javax.swing.JButton();
        lblSair = new javax.swing.JButton();
        jSeparator1 = new javax.swing.JSeparator();
        jPanel3 = new javax.swing.JPanel();
        chkExibirTodos = new javax.swing.JCheckBox();
        scrollPrincipal = new javax.swing.JScrollPane();
        tblListagem = new javax.swing.JTable();
        pnlMenuPrincipal = new javax.swing.JPanel();
        pnlMenu = new javax.swing.JPanel();
        pnlMenuPadrao = new javax.swing.JPanel();
        pnlSubmenu = new javax.swing.JPanel();

        // Puts focus on the search field whenever the panel is shown.
        addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentShown(java.awt.event.ComponentEvent evt) {
                formComponentShown(evt);
            }
        });
        setLayout(new java.awt.BorderLayout(5, 0));

        jPanel1.setBackground(new java.awt.Color(0, 102, 204));

        lblTitulo.setFont(new java.awt.Font("Tahoma", 1, 18));
        lblTitulo.setForeground(new java.awt.Color(255, 255, 255));
        lblTitulo.setText("TITULO");

        jSeparator3.setBackground(new java.awt.Color(0, 102, 204));
        jSeparator3.setForeground(new java.awt.Color(0, 0, 153));

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .add(18, 18, 18)
                .add(lblTitulo)
                .addContainerGap(836, Short.MAX_VALUE))
            .add(GroupLayout.TRAILING, jSeparator3)
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .add(lblTitulo)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(jSeparator3, GroupLayout.PREFERRED_SIZE, 1, GroupLayout.PREFERRED_SIZE))
        );

        add(jPanel1, java.awt.BorderLayout.NORTH);

        pnlPrincipal.setBackground(new java.awt.Color(255, 255, 255));
        pnlPrincipal.setLayout(new java.awt.BorderLayout(5, 0));

        pnlCentral.setBackground(new java.awt.Color(255, 255, 255));
        pnlCentral.setFont(new java.awt.Font("Dialog", 0, 11)); // NOI18N
        pnlCentral.setRequestFocusEnabled(false);

        jLabel4.setFont(new java.awt.Font("Dialog", 0, 11)); // NOI18N
        jLabel4.setText("Ordenar por:");

        txtOrdenar.setBackground(new java.awt.Color(254, 254, 254));
        txtOrdenar.setFont(new java.awt.Font("Dialog", 0, 11)); // NOI18N
        txtOrdenar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                txtOrdenarActionPerformed(evt);
            }
        });

        jLabel2.setFont(new java.awt.Font("Dialog", 0, 11)); // NOI18N
        jLabel2.setText("Filtrar por:");

        txtFiltrar.setBackground(new java.awt.Color(254, 254, 254));
        txtFiltrar.setFont(new java.awt.Font("Dialog", 0, 11)); // NOI18N

        jLabel3.setFont(new java.awt.Font("Dialog", 0, 11)); // NOI18N
        jLabel3.setText("Busca:");

        txtBuscar.setFont(new java.awt.Font("Dialog", 0, 11)); // NOI18N
        txtBuscar.setPreferredSize(new java.awt.Dimension(69, 21));
        txtBuscar.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                txtBuscarKeyPressed(evt);
            }
        });

        btnBuscar.setBackground(new java.awt.Color(250, 250, 250));
        btnBuscar.setFont(new java.awt.Font("Dialog", 0, 11)); // NOI18N
        btnBuscar.setIcon(new javax.swing.ImageIcon(getClass().getResource("/belvevik/img/filter.png"))); // NOI18N
        btnBuscar.setMnemonic('L');
        btnBuscar.setText("Filtrar");
        btnBuscar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnBuscarActionPerformed(evt);
            }
        });

        lblIncluir.setBackground(new java.awt.Color(250, 250, 250));
        lblIncluir.setFont(new java.awt.Font("Dialog", 0, 11)); // NOI18N
        lblIncluir.setIcon(new javax.swing.ImageIcon(getClass().getResource("/belvevik/img/new.png"))); // NOI18N
        lblIncluir.setMnemonic('I');
        lblIncluir.setText("Incluir");
        lblIncluir.setToolTipText("Incluir um novo registro");
        lblIncluir.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        lblIncluir.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        lblIncluir.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                lblIncluirActionPerformed(evt);
            }
        });

        lblAlterar.setBackground(new java.awt.Color(250, 250, 250));
        lblAlterar.setFont(new java.awt.Font("Dialog", 0, 11)); // NOI18N
        lblAlterar.setIcon(new javax.swing.ImageIcon(getClass().getResource("/belvevik/img/edit.png"))); // NOI18N
        lblAlterar.setMnemonic('A');
        lblAlterar.setText("Alterar");
        lblAlterar.setToolTipText("Alterar o registro selecionado");
        lblAlterar.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        lblAlterar.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        lblAlterar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                lblAlterarActionPerformed(evt);
            }
        });

        lblExcluir.setBackground(new java.awt.Color(250, 250, 250));
        lblExcluir.setFont(new java.awt.Font("Dialog", 0, 11)); // NOI18N
        lblExcluir.setIcon(new javax.swing.ImageIcon(getClass().getResource("/belvevik/img/delete.png"))); // NOI18N
        lblExcluir.setMnemonic('E');
        lblExcluir.setText("Excluir");
        lblExcluir.setToolTipText("Apagar o registro selecionado");
        lblExcluir.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        lblExcluir.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        lblExcluir.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                lblExcluirActionPerformed(evt);
            }
        });

        lblSair.setBackground(new java.awt.Color(250, 250, 250));
        lblSair.setFont(new java.awt.Font("Dialog", 0, 11)); // NOI18N
        lblSair.setIcon(new javax.swing.ImageIcon(getClass().getResource("/belvevik/img/door_out.png"))); // NOI18N
        lblSair.setMnemonic('F');
        lblSair.setText("Fechar");
        lblSair.setToolTipText("F12 para fechar o m\u00f3dulo");
        lblSair.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        lblSair.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        lblSair.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                lblSairActionPerformed(evt);
            }
        });

        jSeparator1.setForeground(new java.awt.Color(204, 204, 204));
        jSeparator1.setOrientation(javax.swing.SwingConstants.VERTICAL);

        GroupLayout pnlCentralLayout = new GroupLayout(pnlCentral);
        pnlCentral.setLayout(pnlCentralLayout);
        pnlCentralLayout.setHorizontalGroup(
            pnlCentralLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pnlCentralLayout.createSequentialGroup()
                .addContainerGap()
                .add(lblIncluir, GroupLayout.PREFERRED_SIZE, 75, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(lblAlterar, GroupLayout.PREFERRED_SIZE, 75, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(lblExcluir, GroupLayout.PREFERRED_SIZE, 71, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(lblSair, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(jSeparator1, GroupLayout.PREFERRED_SIZE, 2, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(pnlCentralLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(jLabel4)
                    .add(txtOrdenar, GroupLayout.PREFERRED_SIZE, 130, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pnlCentralLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(txtFiltrar, GroupLayout.PREFERRED_SIZE, 149, GroupLayout.PREFERRED_SIZE)
                    .add(jLabel2))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pnlCentralLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(jLabel3)
                    .add(pnlCentralLayout.createSequentialGroup()
                        .add(txtBuscar, GroupLayout.PREFERRED_SIZE, 182, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(btnBuscar)))
                .addContainerGap(23, Short.MAX_VALUE))
        );
        pnlCentralLayout.setVerticalGroup(
            pnlCentralLayout.createParallelGroup(GroupLayout.LEADING)
            .add(jSeparator1)
            .add(pnlCentralLayout.createSequentialGroup()
                .addContainerGap()
                .add(pnlCentralLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(lblIncluir, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(lblAlterar, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(lblExcluir, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(lblSair, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
            .add(pnlCentralLayout.createSequentialGroup()
                .add(11, 11, 11)
                .add(pnlCentralLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel4)
                    .add(jLabel3)
                    .add(jLabel2))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pnlCentralLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(txtOrdenar, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                    .add(txtFiltrar, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                    .add(txtBuscar, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                    .add(btnBuscar, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        pnlPrincipal.add(pnlCentral, java.awt.BorderLayout.PAGE_START);

        jPanel3.setBackground(new java.awt.Color(255, 255, 255));
        jPanel3.setPreferredSize(new java.awt.Dimension(100, 40));

        chkExibirTodos.setBackground(new java.awt.Color(254, 254, 254));
        chkExibirTodos.setFont(new java.awt.Font("Dialog", 0, 11)); // NOI18N
        chkExibirTodos.setText("Exibir todos os registros");
        chkExibirTodos.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        // Hidden until setExibirItensParcialmente(true).
        chkExibirTodos.setVisible(false);
        chkExibirTodos.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                chkExibirTodosActionPerformed(evt);
            }
        });

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel3Layout.createSequentialGroup()
                .add(255, 255, 255)
                .add(chkExibirTodos)
                .addContainerGap(532, Short.MAX_VALUE))
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .add(chkExibirTodos, GroupLayout.DEFAULT_SIZE, 18, Short.MAX_VALUE)
                .addContainerGap())
        );

        pnlPrincipal.add(jPanel3, java.awt.BorderLayout.SOUTH);

        scrollPrincipal.setBorder(BorderFactory.createLineBorder(new java.awt.Color(212, 208, 200)));
        scrollPrincipal.setFont(new java.awt.Font("Dialog", 0, 10)); // NOI18N
        scrollPrincipal.setPreferredSize(new java.awt.Dimension(452, 302));

        tblListagem.setBackground(new java.awt.Color(254, 254, 254));
        tblListagem.setFont(new java.awt.Font("Dialog", 0, 10)); // NOI18N
        tblListagem.setForeground(new java.awt.Color(1, 1, 1));
        // This instance becomes eddyModel, so columns and external filters are attached to it.
        tblListagem.setModel(new EddyTableModel());
        tblListagem.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                tblListagemMouseClicked(evt);
            }
        });
        tblListagem.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                tblListagemKeyPressed(evt);
            }
        });
        scrollPrincipal.setViewportView(tblListagem);

        pnlPrincipal.add(scrollPrincipal, java.awt.BorderLayout.CENTER);

        pnlMenuPrincipal.setBorder(new LineBorder(new java.awt.Color(204, 204, 204), 1, true));
        pnlMenuPrincipal.setMaximumSize(new java.awt.Dimension(156, 32767));
        pnlMenuPrincipal.setMinimumSize(new java.awt.Dimension(156, 450));
        pnlMenuPrincipal.setPreferredSize(new java.awt.Dimension(250, 50));
        pnlMenuPrincipal.setLayout(new java.awt.BorderLayout());

        pnlMenu.setOpaque(false);
        pnlMenu.setPreferredSize(new java.awt.Dimension(94, 450));
        pnlMenu.setLayout(new java.awt.BorderLayout());

        pnlMenuPadrao.setLayout(new java.awt.BorderLayout());

        pnlSubmenu.setBackground(new java.awt.Color(255, 255, 255));
        pnlSubmenu.setPreferredSize(new java.awt.Dimension(155, 464));
        pnlSubmenu.setRequestFocusEnabled(false);
        pnlSubmenu.setLayout(new java.awt.BorderLayout());

        pnlMenuPadrao.add(pnlSubmenu, java.awt.BorderLayout.CENTER);

        pnlMenu.add(pnlMenuPadrao, java.awt.BorderLayout.CENTER);

        pnlMenuPrincipal.add(pnlMenu, java.awt.BorderLayout.CENTER);

        pnlPrincipal.add(pnlMenuPrincipal, java.awt.BorderLayout.WEST);

        add(pnlPrincipal, java.awt.BorderLayout.CENTER);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Asks for confirmation only when the box gets checked; a refusal unchecks it. In every case
     * the grid is cleared and a new search runs, with or without the limit.
     */
    private void chkExibirTodosActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_chkExibirTodosActionPerformed
        if (chkExibirTodos.isSelected()) {
            if (!Util.confirmado("Tem certeza que deseja exibir todos os registros? Essa opera\u00e7\u00e3o pode causar um grande tr\u00e1fego na rede.")) {
                chkExibirTodos.setSelected(false);
            }
        }
        this.limparGrid();
        buscar();
    }//GEN-LAST:event_chkExibirTodosActionPerformed

    private void formComponentShown(java.awt.event.ComponentEvent evt) {//GEN-FIRST:event_formComponentShown
        txtBuscar.requestFocus();
    }//GEN-LAST:event_formComponentShown

    private void txtBuscarKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_txtBuscarKeyPressed
        // Enter searches only while btnBuscar is enabled, so it does nothing during a fill or the
        // two-second pause; Down moves to the grid and Up to the filter combo.
        switch (evt.getKeyCode()) {
            case KeyEvent.VK_ENTER:
                if (btnBuscar.isEnabled()) {
                    buscarPressionado();
                }
                break;
            case KeyEvent.VK_DOWN:
                tblListagem.requestFocus();
                break;
            case KeyEvent.VK_UP:
                txtFiltrar.requestFocus();
                break;
        }
    }//GEN-LAST:event_txtBuscarKeyPressed

    /**
     * Starts the asynchronous search, then a short-lived thread keeps btnBuscar disabled for two
     * seconds; the fill worker also toggles the button, so whichever finishes last sets its final
     * state. Focus and the first cell are selected right away, possibly before rows arrive.
     */
    protected void buscarPressionado() {
        buscar();
        new Thread() {
            @Override
            public void run() {
                btnBuscar.setEnabled(false);
                try {
                    sleep(2000);
                } catch (InterruptedException ex) {
                }
                btnBuscar.setEnabled(true);
            }
        }.start();
        tblListagem.requestFocus();
        tblListagem.changeSelection(0, 0, false, false);
    }

    /**
     * KeyListeners run before the table's key bindings, so the selection reported here is the one
     * before an arrow key moves it.
     */
    private void tblListagemKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_tblListagemKeyPressed
        mudarSelecao();
    }//GEN-LAST:event_tblListagemKeyPressed

    /**
     * A double click produces a single-click event first and then one with count 2, which reports
     * the selection and opens the alteration.
     */
    private void tblListagemMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_tblListagemMouseClicked
        switch (evt.getClickCount()) {
            case 2: {
                mudarSelecao();
                lblAlterarActionPerformed(null);
                break;
            }
            default: {
                mudarSelecao();
            }
        }
    }//GEN-LAST:event_tblListagemMouseClicked

    private void txtOrdenarActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_txtOrdenarActionPerformed
        // Sort changes before the first fill are ignored, including the selection made while the
        // combo is being filled.
        if (grid_iniciada) {
            buscar();
        }
    }//GEN-LAST:event_txtOrdenarActionPerformed

    private void btnBuscarActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnBuscarActionPerformed
        buscarPressionado();
    }//GEN-LAST:event_btnBuscarActionPerformed

    /**
     * The fill is stopped first so the subclass form starts with no worker changing the grid.
     */
    private void lblIncluirActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_lblIncluirActionPerformed
        pararPreencherGrid();
        inserir();
    }//GEN-LAST:event_lblIncluirActionPerformed

    private void lblAlterarActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_lblAlterarActionPerformed
        pararPreencherGrid();
        alterar();
    }//GEN-LAST:event_lblAlterarActionPerformed

    /**
     * Removal runs without stopping a fill that may be in progress.
     */
    private void lblExcluirActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_lblExcluirActionPerformed
        removerSelecao();
    }//GEN-LAST:event_lblExcluirActionPerformed

    private void lblSairActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_lblSairActionPerformed
        fechar();
    }//GEN-LAST:event_lblSairActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    protected javax.swing.JButton btnBuscar;
    /**
     * Selected means show all records; read by getSql only when partial mode is on.
     */
    protected javax.swing.JCheckBox chkExibirTodos;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JSeparator jSeparator3;
    /**
     * Public buttons; their enabled and visible state also gates the function-key shortcuts.
     */
    public javax.swing.JButton lblAlterar;
    public javax.swing.JButton lblExcluir;
    public javax.swing.JButton lblIncluir;
    public javax.swing.JButton lblSair;
    private javax.swing.JLabel lblTitulo;
    private javax.swing.JPanel pnlCentral;
    private javax.swing.JPanel pnlMenu;
    private javax.swing.JPanel pnlMenuPadrao;
    public javax.swing.JPanel pnlMenuPrincipal;
    private javax.swing.JPanel pnlPrincipal;
    private javax.swing.JPanel pnlSubmenu;
    private javax.swing.JScrollPane scrollPrincipal;
    /**
     * Row indices in this table are positions in chavesPrimarias.
     */
    protected javax.swing.JTable tblListagem;
    protected javax.swing.JTextField txtBuscar;
    /**
     * Selected index points into getFiltrarCampos and getFiltrarTipo.
     */
    protected javax.swing.JComboBox txtFiltrar;
    /**
     * Selected index points into getOrdenarCampos.
     */
    protected javax.swing.JComboBox txtOrdenar;
    // End of variables declaration//GEN-END:variables

}
