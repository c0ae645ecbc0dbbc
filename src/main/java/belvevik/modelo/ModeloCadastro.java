/*
 * Binds the named Swing components of one or more containers to the columns of a database table,
 * where each component's name is a column name or a comma-separated column list. ContainerEcampos
 * scans a container for named components and sends a one-row probe query to cap the length of text
 * fields. preencherCampos reads the row matching the primary-key value in chave and valor into the
 * components and internal fields. gerarSqlInsercao and gerarSqlAlteracao build insert and update
 * text from the component values plus camposInternos, with one transaction connection held in
 * transacao from construction until it is closed. The members marked @Deprecated work separately
 * from the single container in root, the key arrays chave_ and chave_valor_ and the table in
 * tabela__, with overridable hooks around insertion and alteration.
 */
package belvevik.modelo;

import componente.Acesso;
import componente.CampoInvisivel;
import componente.EddyConnection;
import componente.EddyFormattedTextField;
import componente.EddyNumericField;
import componente.HotkeyPanel;
import componente.Util;

import belvevik.sql.Campo;
import belvevik.sql.CampoValor;
import belvevik.sql.Chave;
import belvevik.sql.Conjunto;
import belvevik.sql.Valor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class ModeloCadastro extends HotkeyPanel {

    private Chave chave; //chave primária da tabela. Armazena o nome e o dominio dos campos.
    private Chave.Valor valor; //contem valor absoluto da tabela. pode ser nulo.
    private Acesso acesso; //conexão que será usada pelo modelo.
    private String tabela; //armazena a tabela mestre dos campos.
    /**
     * CampoValor entries not tied to any component; their columns are added to the select in
     * preencherCampos and appended after the component values in the generated insert and update.
     */
    private List camposInternos;
    /**
     * Registered containers in registration order; getCampos concatenates their component lists in
     * this order, which sets the column order of selects and inserts.
     */
    private List<ContainerEcampos> containers;
    /**
     * Connection opened by novaTransacao in the constructor and used by preencherCampos,
     * gerarSqlInsercao, gerarSqlAlteracao and the probe queries of containers added later; it is
     * null after finalizarTransacao until a new one is set.
     */
    private EddyConnection transacao;

    /**
     * Pairs a container with the flat list of its named components and a connection for the probe
     * query that reads column types and sizes.
     */
    private class ContainerEcampos{

        private Container container;
        private List<Component> campos;
        /**
         * Probe connection; refresh replaces it with acesso.getEddyConexao() when it finds it
         * closed, so a container outlives the transaction it was created with.
         */
        private Connection c;

        public ContainerEcampos(Connection c, Container container) {
            this(c, container, true);
        }

        /**
         * With refresh true the scan and the probe run at once; the probe reads the outer tabela,
         * or tabela__ when tabela is null, so the table should be set before the container is
         * created.
         */
        public ContainerEcampos(Connection c, Container container, boolean refresh) {
            this.container = container;
            this.c = c;
            if(refresh){
                refresh();
            }
        }

        /**
         * @return the campos
         */
        public List getCampos() {
            return campos;
        }

        /**
         * @return the container
         */
        public Container getContainer() {
            return container;
        }

        /**
         * Depth-first walk: JPanel children are entered directly and JScrollPane children through
         * their viewport, while other container types are not entered. Any component with a
         * non-empty name is collected, a named panel after its own contents. Example: an unnamed
         * panel holding a field named nome and a scroll pane around a text area named obs yields
         * [nome, obs].
         */
        private List<Component> refresh(Container raiz) {
            ArrayList saida = new ArrayList();
            for (int i = 0; i < raiz.getComponentCount(); i++) {
                Component componente = raiz.getComponent(i);

                // Processa todos os subcomponentes, se houver
                if (componente instanceof JPanel) {
                    JPanel subcontainer = (JPanel) componente;
                    List saidaFilho = refresh(subcontainer);
                    saida.addAll(saidaFilho);
                } else if (componente instanceof JScrollPane) {
                    JScrollPane s = (JScrollPane) componente;
                    List saidaFilho = refresh(s.getViewport());
                    saida.addAll(saidaFilho);
                }

                String nomeComponente = componente.getName();
                if (nomeComponente != null && nomeComponente.length() > 0) {
                    saida.add(componente);
                }

            }
            return saida;
        }

        /**
         * Rebuilds campos, then reads column metadata with a one-row select of every collected
         * name and installs a length cap on each single-column text component whose column is CHAR
         * or VARCHAR.
         */
        private void refresh() {
            campos = refresh(container);
            
            // Names are gathered in a Conjunto; a composite combo name such as "uf,cidade" goes in
            // as one element and so puts both columns in the select list.
            Conjunto nomeCampos = new Conjunto();
            for(Component comp:campos){
                nomeCampos.addElemento(comp.getName());
            }

            ResultSet rs = null;

            // With no named components no query runs and campos is simply empty.
            if (nomeCampos.size() != 0) {
                try {

                    String strCampos = nomeCampos.toString();
                    // Keeps the text between the first and last characters of the Conjunto's
                    // string form and uses it as the select list.
                    strCampos = strCampos.substring(1, strCampos.length() - 1);

                    String sql;

                    // Chooses the one-row form per database: "first 1" after select for Firebird,
                    // a trailing " limit 1" for other non-SQL Server databases, and "top 1" for
                    // SQL Server, e.g. select first 1 <names> from cliente.
                    if (!acesso.getSgbd().equals("sqlserver")) {
                        sql = "select " + (acesso.isFirebird() ? "first 1 " : "") + strCampos + " from " + (tabela != null ? tabela : tabela__) + (acesso.isFirebird() ? "" : " limit 1");
                    } else { // SQL Server
                        sql = "select top 1 " + strCampos + " from " + (tabela != null ? tabela : tabela__);
                    }

                    if (c.isClosed()) {
                        c = acesso.getEddyConexao();
                    }

                    rs = c.createStatement().executeQuery(sql);

                    ResultSetMetaData rsmd = rs.getMetaData();

                    for (Component comp : campos) {
                        // Composite names are skipped here because findColumn accepts a single
                        // column; combos never get a length cap.
                        if(comp.getName().split(",").length!=1) continue;
                        int idx = rs.findColumn(comp.getName());
                        // Only character columns get a cap, with the column precision as the
                        // limit; numeric, date and other types are left alone.
                        switch (rsmd.getColumnType(idx)) {
                            case Types.CHAR: // JTextField
                            case Types.VARCHAR:
                                instalarTamanhoMaximo(comp, rsmd.getPrecision(idx));
                                break;
                        }
                    }
                    // Closing the statement also releases the result set.
                    rs.getStatement().close();



                } catch (Exception ex) {
                    // Any failure, including a missing column, is only printed; campos has already
                    // been rebuilt, so the components stay bound but without caps.
                    System.out.println("Falha ao instalar tamanho máximo nos campos.");
                    ex.printStackTrace();
                }
            }
        }

    }

    /**
     * Limita o tamanho do texto digitado no campo.
     */
    public void instalarTamanhoMaximo(Component c, int tamanhoMaximo) {

        // Plain JTextField and JTextArea get a key-release listener that cuts the text back to the
        // limit; formatted fields and other components are ignored. Because the check runs only
        // after a key is released, text set in code or pasted without a key stays longer until the
        // next keystroke. Example: limit 5, typing the sixth character of "abcdef" leaves "abcde".
        if (c instanceof JTextField && !(c instanceof JFormattedTextField)) {
            final JTextField t = (JTextField) c;
            final int tmax = tamanhoMaximo;

            // Each call adds one more listener, so calling refresh again puts a second identical
            // listener on the same field.
            t.addKeyListener(new KeyAdapter() {

                @Override
                public void keyReleased(KeyEvent e) {
                    if (t.getText().length() > tmax) {
                        t.setText(t.getText().substring(0, tmax));
                    }
                }
            });
        } else if (c instanceof JTextArea) {
            final JTextArea t = (JTextArea) c;
            final int tmax = tamanhoMaximo;
            t.addKeyListener(new KeyAdapter() {

                @Override
                public void keyReleased(KeyEvent e) {
                    if (t.getText().length() > tmax) {
                        t.setText(t.getText().substring(0, tmax));
                    }
                }
            });
        }

    }
    
    /**
     * Constantes para tipo de operação efetuada.
     */
    public enum TipoOperacao {
        insercao, alteracao, consulta
    }

    /**
     * Wraps the Campo in a new CampoValor, appends it and returns it so the caller can set its
     * value; preencherCampos later overwrites that value with the column read from the row.
     */
    public CampoValor addCampoInterno(Campo campo){
        CampoValor campoEvalor = new CampoValor(campo);
        camposInternos.add(campoEvalor);
        return campoEvalor;
    }

    public int getCampoInternoCount(){
        return camposInternos.size();
    }

    /**
     * Convenience overload; dominio is stored in the Campo and passed to Util.formatarValor when
     * the insert or update text is built.
     */
    public CampoValor addCampoInterno(String nomeCampo, int dominio, String alias){
        return addCampoInterno(new Campo(nomeCampo, dominio, alias));
    }

    /**
     * Positions follow insertion order and shift down after a removal by index.
     */
    public CampoValor getCampoInterno(int posicao){
        return (CampoValor)camposInternos.get(posicao);
    }

    public void removerCampoInterno(int posicao){
        camposInternos.remove(posicao);
    }

    /**
     * Removes the first entry equal to the given CampoValor, as List.remove does.
     */
    public void removerCampoInterno(CampoValor campo){
        camposInternos.remove(campo);
    }

    /**
     * Cria e configura um novo modelo de cadastro.
     *
     * @param acesso Acesso a ser utilizado em todos os métodos.
     */
    public ModeloCadastro(Acesso acesso) {
        // chave starts empty; the caller fills its key columns through getChavePrimaria before
        // setValor or preencherCampos.
        chave = new Chave();
        this.acesso = acesso;
        camposInternos = new ArrayList();
        containers = new ArrayList();
        // Opens the transaction at once, so acesso must be non-null when the panel is constructed.
        novaTransacao();
    }

    /**
     * Returns a new list on each call, so callers such as obterNomeCampos may overwrite its
     * entries without touching the containers.
     */
    private List getCampos(){
        List saida = new ArrayList();
        for(int i=0;i<containers.size();i++){
            ContainerEcampos c = containers.get(i);
            saida.addAll(c.getCampos());
        }
        return saida;
    }

    /**
     * The container is scanned immediately with the current transaction as probe connection;
     * register it after setTabela so the probe has a table name.
     */
    public void addContainer(Container container){
        ContainerEcampos c = new ContainerEcampos(transacao, container);
        containers.add(c);
    }

    /**
     * Call after components are added to, removed from or renamed in a registered container; each
     * rescan also reruns the probe query.
     */
    public void atualizarContainers(){
        for(ContainerEcampos c:containers){
            c.refresh();
        }
    }

    /**
     * Matches by identity and removes only the first registration of that container.
     */
    public void removeContainer(Container container){
        for(int i=0;i<containers.size();i++){
            ContainerEcampos c = containers.get(i);
            if(c.getContainer() == container){
                containers.remove(c);
                break;
            }
        }
    }

    /**
     * Retorna uma referência para o objeto Chave interno.
     * @return
     */
    public Chave getChavePrimaria() {
        return chave;
    }

    /**
     * Define um novo valor de registro que deverá ser editado.
     *
     * @param valor
     */
    public void setValor(String[] valor) {
        // The parts of the key value are later placed unquoted after "col = " in the where
        // clauses, so a key value of {"7"} gives id = 7 and a text key must carry its own quotes,
        // e.g. {"'A1'"}.
        this.valor = chave.novoValor(valor);
    }

    /**
     * Retorna o valor do registro atual.
     *
     * @return
     */
    public String[] getValor(){
        // Throws NullPointerException when no value has been set with setValor.
        return valor.getValor();
    }

    /**
     * Define a tabela mestre para este modelo.
     *
     * @param tabela
     */
    public void setTabela(String tabela) {
        this.tabela = tabela;
    }

    /**
     * Retorna o nome da tabela da base para este modelo.
     * @return
     */
    public String getTabela() {
        return tabela;
    }

    /**
     * Retorna a lista de componentes da janela que possuem nome e que portanto
     * serão utilizados na gravação dos dados.
     *
     * @return
     */
    private List obterNomeCampos() {
        // Replaces each collected component with its name; since the scan keeps only named
        // components, every entry ends up a String, with composite combo names kept as one "a,b"
        // entry.
        List campos = getCampos();
        for (int i = 0; i < campos.size(); i++) {
            Component componente = (Component) campos.get(i);
            String nomeComponente = componente.getName();
            if (nomeComponente != null && nomeComponente.length() > 0) {
                campos.set(i, nomeComponente);
            }
        }
        return campos;
    }

    /**
     * Retora Objeto Acesso em uso para este componente.
     * 
     * @return
     */
    public Acesso getAcesso() {
        return acesso;
    }

    /**
     * Selects the combo item matching the current row. With no current record the selection is
     * cleared. For a single column the value is wrapped in a Valor and selection depends on how
     * Valor compares with the items. For a composite name each item's Object[] is compared
     * position by position through toString, where a null column value matches anything. Example:
     * name "uf, cidade", row (SP, 10), items [RJ,1] and [SP,10] selects index 1.
     */
    private void selecionarItemCombo(JComboBox comboBox, ResultSet query){
        if (valor != null) {
            try {

                String[] campos = comboBox.getName().split(",");
                Object[] val = new Object[campos.length];
                for (int i = 0; i < campos.length; i++) {
                    try {
                        // Names are trimmed here so "uf, cidade" reads columns uf and cidade.
                        val[i] = query.getObject(campos[i].trim());
                    } catch (Exception e) {
                        throw new Exception("O campo '" + campos[i] + "' não foi encontrado no banco de dados.");
                    }
                }

                if (campos.length == 1) {
                    Valor v = new Valor();
                    v.setValor(val[0]);
                    // Clearing first matters because a non-editable JComboBox keeps its old
                    // selection when setSelectedItem finds no equal item.
                    comboBox.setSelectedIndex(-1);
                    comboBox.setSelectedItem(v);
                    return;
                }

                for (int indiceItem = 0; indiceItem < comboBox.getItemCount(); indiceItem++) {
                    boolean ok = true;
                    Object itemCombo = comboBox.getItemAt(indiceItem);
                    // Every item in a composite combo must be a Valor; the first other item aborts
                    // with an exception, wrapped below in a RuntimeException.
                    if (!(itemCombo instanceof Valor)) {
                        throw new UnsupportedOperationException("Combo com valores não suportados.");
                    }
                    Object valorCombo = ((Valor) itemCombo).getValor();
                    // Items whose value is not an Object[] are skipped without comparison.
                    if (valorCombo.getClass() == Object[].class) {
                        Object[] v = (Object[]) valorCombo;
                        if (v.length != campos.length) {
                            throw new UnsupportedOperationException("Número de valores do combo não confere com o número de campos.");
                        }
                        for (int j = 0; j < v.length; j++) {
                            if (val[j] != null && !val[j].toString().equals(v[j].toString())) {
                                ok = false;
                                break;
                            }
                        }
                        if (ok) {
                            comboBox.setSelectedIndex(indiceItem);
                            return;
                        }
                    }
                }
                // No item matched all columns, so the combo is left with no selection.
                comboBox.setSelectedIndex(-1);
                return;

            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        } else {
            comboBox.setSelectedIndex(-1);
        }
    }
    
    /**
     * Define o item selecionado do combo pelo valor (simples ou composto)
     * @param comboBox
     * @param valor
     * @return
     */
    public static int selecionarItemCombo(JComboBox comboBox, Object valor){
        // Same clearing as above, so the returned index is -1 when no item equals the wrapped
        // value in a non-editable combo.
        comboBox.setSelectedIndex(-1);
        Valor vl = new Valor();
        vl.setValor(valor);
        comboBox.setSelectedItem(vl);
        return comboBox.getSelectedIndex();
    }

    /**
     * Returns null when nothing is selected; a selected item that is not a Valor raises
     * ClassCastException.
     */
    public static Valor extrairValorItemSelecionadoCombo(final JComboBox comboBox){
        return (Valor)comboBox.getSelectedItem();
    }

    /**
     * Este método percorre o RecordSet informado inserindo os valores no campo de texto
     * correspondente. Os campos devem ser do tipo JTextFiled ou JComboBox e
     * devem possuir nomes de campos definidos.
     *
     * @param query
     */
    private void inserirValoresNosComponentes(ResultSet query){
        // Copies the current row into every named component, dispatching on the exact class, so
        // subclasses of the listed types are not matched. The first unsupported class or missing
        // column stops the loop and is reported through Util.erro, leaving later components
        // unchanged.
        List campos = getCampos();
        try {
            ResultSetMetaData metadata = query.getMetaData();
            for (int j = 0; j < campos.size(); j++) {
                Component componente = (Component) campos.get(j);
                String nomeComponente = componente.getName();
                // Only exactly JComboBox goes to combo selection; a JComboBox subclass falls into
                // the column lookup below.
                if(componente.getClass() == JComboBox.class){
                    //preencher o combo
                    selecionarItemCombo((JComboBox) componente, query);
                }else{
                    int i;
                    try {
                        i = query.findColumn(nomeComponente);
                    } catch (Exception e) {
                        throw new Exception("O campo '" + nomeComponente + "' não foi encontrado no banco de dados.");
                    }
    
                    // The JDBC type code of the column tells Util.exibirValor how to turn the
                    // value into display text.
                    int dominioCampo = metadata.getColumnType(i);
    
                    if (componente.getClass() == JTextField.class) {
                        ((JTextField) componente).setText(Util.exibirValor(dominioCampo, query.getObject(i)));
                    } else if (componente.getClass() == EddyFormattedTextField.class) {
                        ((EddyFormattedTextField) componente).setText(Util.exibirValor(dominioCampo, query.getObject(i)));
                    } else if (componente.getClass() == EddyNumericField.class) {
                        // Null clears the field; a Number in a field not limited to integers goes
                        // through setValue so the numeric value is kept; everything else is shown
                        // as text.
                        if (query.getObject(i) == null) {
                            ((EddyNumericField) componente).setText(null);
                        } else if (query.getObject(i) instanceof Number && !((EddyNumericField) componente).getIntegerOnly()) {
                            ((EddyNumericField) componente).setValue((Number) query.getObject(i));
                        } else {
                            ((EddyNumericField) componente).setText(Util.exibirValor(dominioCampo, query.getObject(i)));
                        }
                    } else if (componente.getClass() == JTextArea.class) {
                        ((JTextArea) componente).setText(Util.exibirValor(dominioCampo, query.getObject(i)));
                    } else {
                        throw new UnsupportedOperationException("Classe de componente não suportado: " + componente.getClass());
                    }
                }
            }

        } catch (Exception e) {
            Util.erro("Falha ao inserir valores nos campos.", e);
        }
    }

    private void inserirValoresNosCamposInternos(ResultSet query){
        try {
            for(int i=0;i<this.getCampoInternoCount();i++){
                CampoValor campoEvalor = this.getCampoInterno(i);
                // Each internal field is read by its column name, which is found only because
                // preencherCampos added these names to the select.
                campoEvalor.setValor(query.getObject(campoEvalor.getCampo().getNomeCampo() ));
            }
        }catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Insere os valores do registro atual nos componentes e nos campos internos.
     * O parâmetro bloquearAtualizacaoRegistro não é utilizado.
     * @param bloquearAtualizacaoRegistro
     */
    public void preencherCampos(boolean bloquearAtualizacaoRegistro) {
        try {
            // Select list order: component columns first, then key columns, then internal fields.
            List campoContainers = obterNomeCampos();
            // Construindo select
            List campos = new ArrayList(campoContainers.size() + chave.getCampoCount() + getCampoInternoCount());
            campos.addAll(campoContainers);

            // Inserir a chave primária no Select.
            for (int i = 0; i < chave.getCampoCount(); i++) {
                campos.add(chave.getCampo(i).getNomeCampo());
            }

            for(int i=0; i<this.getCampoInternoCount(); i++){
                campos.add(this.getCampoInterno(i).getCampo().getNomeCampo());
            }

            String select = Util.colocarVirgula(campos);
            select = "select " + select;

            List itens = new Vector(chave.getCampoCount());
            for (int i = 0; i < chave.getCampoCount(); i++) {
                // Builds one "column = value" condition per key part, matched by index to valor,
                // which must have at least as many parts as chave has columns.
                itens.add(chave.getCampo(i).getNomeCampo() + " = " + valor.getValor()[i]);
            }
            String where = Util.colocarAnd(itens);

            // Example: components nome and cpf, key id with value {"7"}, table cliente gives
            // select of nome, cpf and id from cliente where the single condition id = 7.
            String sql = select + " from " + tabela + " where " + where;
            // Runs on the transaction, so a closed or null transacao fails here.
            ResultSet query = transacao.createStatement().executeQuery(sql);
            // Only the first row is used; further matches are ignored.
            if(!query.next()){
                throw new Exception("Registro não encontrado.");
            }else{
                inserirValoresNosComponentes(query);
                inserirValoresNosCamposInternos(query);
                // The statement is closed on the success path only, after both readers have
                // finished with the row.
                query.getStatement().close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The original cause is only printed; callers receive a generic message.
            throw new RuntimeException("Falha ao extrair valores da tabela.");
        }
    }

    /**
     * Turns the combo selection into CampoValor entries for its column or columns, typed from the
     * probe query metadata.
     */
    private List extrairValorCombo(final JComboBox comboBox, ResultSet query) {
        
        // Names are trimmed so "uf, cidade" finds columns uf and cidade.
        String[] campos = comboBox.getName().split(",");
        for (int i = 0; i < campos.length; i++) {
            campos[i] = campos[i].trim();
        }

        Object itemCombo = comboBox.getSelectedItem();

        // With no selection the combo contributes nothing, so its columns are absent from the
        // insert or update rather than set to null.
        if (itemCombo == null) {
            return new ArrayList();
        }

        ArrayList saida = new ArrayList();

        if (itemCombo instanceof Valor) {
            Object valor_campo = ((Valor) itemCombo).getValor();
            // caso em que há somente um campo
            if (campos.length == 1) {
                CampoValor campoEvalor;
                try {
                    int posicao = query.findColumn(campos[0]);
                    // The single-column entry keeps the combo's untrimmed name as its column name.
                    campoEvalor = new CampoValor(new Campo(comboBox.getName(), query.getMetaData().getColumnType(posicao),null));
                    campoEvalor.setValor(valor_campo);
                } catch (Exception e) {
                    throw new RuntimeException("O campo '" + comboBox.getName() + "' não foi encontrado no banco de dados.");
                }
                campoEvalor.setValor(valor_campo);
                saida.add(campoEvalor);
                return saida;
            }

            // Composite combos need an Object[] value with one element per column; example "uf,
            // cidade" with [SP, 10] yields uf = SP and cidade = 10.
            if (valor_campo.getClass() != Object[].class) {
                throw new UnsupportedOperationException("Valor do campo não é um vetor.");
            }
            Object[] v = (Object[]) valor_campo;
            if (v.length != campos.length) {
                throw new UnsupportedOperationException("Quantidade de campos não confere com a de valores.");
            }
            for(int i=0;i<v.length;i++){
                CampoValor campoEvalor;
                try{
                    int posicao = query.findColumn(campos[i]);
                    campoEvalor = new CampoValor(new Campo(campos[i], query.getMetaData().getColumnType(posicao), null));
                    campoEvalor.setValor(v[i]);
                } catch (Exception e) {
                    throw new RuntimeException("O campo '" + comboBox.getName() + "' não foi encontrado no banco de dados.");
                }
                saida.add(campoEvalor);
            }
        } else {
            throw new UnsupportedOperationException("Valor do combo não suportado.");
        }

        return saida;
    }

    /**
     * Requires the panel to be inside a Window with a focus owner; otherwise the cast or the
     * transferFocus call fails.
     */
    public void proximoFoco() {
        Component c = ((Window) getTopLevelAncestor()).getFocusOwner();
        c.transferFocus();
    }

    /**
     * Collects CampoValor entries from every named component; the query is read only for column
     * types by name. Combos always go through extrairValorCombo. Text fields and areas keep raw
     * text, even when empty. Formatted non-date fields are unmasked, numeric fields keep their
     * text, and blank ones become null when incluirNulos is set or are dropped otherwise. Any
     * failure is rethrown as RuntimeException.
     */
    public List obterValoresDosComponentes(ResultSet query, boolean incluirNulos) {
        try {
            int dominioCampo = -99;
            List campos = getCampos();
            Object valorComponente = null;
            List saida = new ArrayList();
            String nomeComponente = null;
            ResultSetMetaData metadata = query.getMetaData();
            for (int j = 0; j < campos.size(); j++) {
                // Reset per component so a value from an earlier component cannot leak into this
                // one.
                valorComponente = "";
                Component componente = (Component) campos.get(j);
                dominioCampo = -1;
                nomeComponente = componente.getName();
                CampoValor campoEvalor;
                if (componente.getClass() == JComboBox.class) {
                    JComboBox combo = (JComboBox) componente;
                    saida.addAll(extrairValorCombo(combo,query));
                } else {
                    try {
                        // Case handling of the name follows the driver's findColumn; a missing
                        // column aborts the whole collection.
                        int i = query.findColumn(nomeComponente);
                        dominioCampo = metadata.getColumnType(i);
                    } catch (Exception e) {
                        throw new Exception("O campo '" + nomeComponente + "' não foi encontrado no banco de dados.");
                    }
                    if (componente.getClass() == JTextField.class) {
                        valorComponente = ((JTextField) componente).getText();
                    } else if (componente.getClass() == EddyFormattedTextField.class) {
                        valorComponente = ((EddyFormattedTextField) componente).getText();
                        // Se o campo não for do tipo data...
                        if (dominioCampo != Types.DATE && dominioCampo != Types.TIME && dominioCampo != Types.TIMESTAMP) {
                            // A non-date formatted field counts as empty when its text with the
                            // mask removed is blank after trimming.
                            if (Util.desmascarar(((EddyFormattedTextField) componente).getMask(), valorComponente.toString()).trim().length() == 0) {
                                if (incluirNulos) {
                                    valorComponente = null;
                                } else {
                                    continue;
                                }
                            } else {
                                // Desformatando o texto contido no campo
                                valorComponente = Util.desmascarar(((EddyFormattedTextField) componente).getMask(), valorComponente.toString()).trim();
                            }
                        } else {
                            // Date, time and timestamp fields keep their masked text; when it is
                            // blank and incluirNulos is false, that masked text is still added as
                            // the value.
                            String tmp = Util.desmascarar(((EddyFormattedTextField) componente).getMask(), valorComponente.toString()).trim();
                            if (tmp.length() == 0) {
                                if (incluirNulos) {
                                    valorComponente = null;
                                }
                            }
                        }
                    } else if (componente.getClass() == EddyNumericField.class) {
                        valorComponente = ((EddyNumericField) componente).getText();
                        // An empty numeric field becomes null or is left out, as for formatted
                        // fields.
                        if (valorComponente.toString().length() == 0) {
                            if (incluirNulos) {
                                valorComponente = null;
                            } else {
                                continue;
                            }
                        }
                    } else if (componente.getClass() == JTextArea.class) {
                        valorComponente = ((JTextArea) componente).getText();
                    } else {
                        // Components of any other class give null, so they appear only when
                        // incluirNulos is set.
                        valorComponente = null;
                    }
                    // With incluirNulos false, null values are left out of the result.
                    if (valorComponente!=null || incluirNulos) {
                        campoEvalor = new CampoValor(new Campo(nomeComponente, dominioCampo, null));
                        campoEvalor.setValor(valorComponente);
                        saida.add(campoEvalor);
                    }
                }
            }
            return saida;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the column list and the value list in the same order, each value formatted by
     * Util.formatarValor from its domain and the database name. Example: nome VARCHAR "Ana" and
     * idade INTEGER "30" into pessoa gives insert into pessoa (nome, idade) values (<nome
     * formatted>, <idade formatted>).
     */
    private String montarInsert(List camposEvalores, String tabela) {
        StringBuffer valoresInsert = new StringBuffer(128);
        StringBuffer camposInsert = new StringBuffer(128);
        CampoValor campoEvalor;
        for (int i = 0; i < camposEvalores.size(); i++) {
            campoEvalor = (CampoValor) camposEvalores.get(i);
            if (valoresInsert.length() == 0) {
                valoresInsert.append(Util.formatarValor(campoEvalor.getCampo().getDominio(), campoEvalor.getValor(), acesso.getSgbd()));
            } else {
                valoresInsert.append(", " + Util.formatarValor(campoEvalor.getCampo().getDominio(), campoEvalor.getValor(), acesso.getSgbd()));
            }
            if (camposInsert.length() == 0) {
                camposInsert.append(campoEvalor.getCampo().getNomeCampo());
            } else {
                camposInsert.append(", " + campoEvalor.getCampo().getNomeCampo());
            }
        }
        return "insert into " + tabela + " (" + new String(camposInsert) + ")" + " values (" + new String(valoresInsert) + ")";
    }

    /**
     * Montando SQL de inserção.
     *
     * @return
     */
    public String gerarSqlInsercao() {

        // The probe query only supplies column types; component values are taken with nulls
        // included, then internal fields are appended, so blank fields are inserted as null.
        String tabela = this.tabela;
        try {
            // Row limit per database: "top 1" for SQL Server, "first 1" for Firebird and " limit
            // 1" only for PostgreSQL; other databases run the select without a limit.
            ResultSet query = transacao.createStatement().executeQuery("SELECT " + (acesso.isSqlServer() ? "top 1" : acesso.isFirebird() ? "first 1" : "") + " * FROM " + tabela + (acesso.getSgbd().equals("postgresql") ? " limit 1" : ""));

            List camposEvalores = new ArrayList();

            camposEvalores.addAll(obterValoresDosComponentes(query, true));
            query.getStatement().close();

            // Internal fields are appended after the component values, so they come last in the
            // column list.
            camposEvalores.addAll(camposInternos);

            return montarInsert(camposEvalores, tabela);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Joins "column = formatted value" pairs with commas and appends condicao verbatim after
     * where.
     */
    private String montarUpdate(List camposEvalores, String tabela, String condicao) {
        StringBuffer valoresUpdate = new StringBuffer(128);
        CampoValor campoEvalor;
        for (int i = 0; i < camposEvalores.size(); i++) {
            campoEvalor = (CampoValor) camposEvalores.get(i);
            if (valoresUpdate.length() == 0) {
                // Util.formatarValor receives the column's type code and the database name, so the
                // same value can be written differently per database.
                valoresUpdate.append(campoEvalor.getCampo().getNomeCampo() + " = " + Util.formatarValor(campoEvalor.getCampo().getDominio(), campoEvalor.getValor(), acesso.getSgbd()));
            } else {
                valoresUpdate.append(", " + campoEvalor.getCampo().getNomeCampo() + " = " + Util.formatarValor(campoEvalor.getCampo().getDominio(), campoEvalor.getValor(), acesso.getSgbd()));
            }
        }
        return "update " + tabela + " set " + new String(valoresUpdate) + " where " + condicao;
    }

    /**
     * Montando SQL de alteração.
     *
     * @return
     */
    public String gerarSqlAlteracao() {
        // Requires setValor first; the where clause is built from chave and valor as in
        // preencherCampos.
        List itens = new ArrayList();
        for (int i = 0; i < chave.getCampoCount(); i++) {
            itens.add(chave.getCampo(i).getNomeCampo() + " = " + valor.getValor()[i]);
        }
        String where = Util.colocarAnd(itens);
        List camposEvalores = new ArrayList();
        try {
            ResultSet query = transacao.createStatement().executeQuery("SELECT " + (acesso.isSqlServer() ? "top 1" : acesso.isFirebird() ? "first 1" : "") + " * FROM " + tabela + (acesso.getSgbd().equals("postgresql") ? " limit 1" : ""));
            // Nulls are included, so clearing a field in the form sets its column to null.
            camposEvalores.addAll(obterValoresDosComponentes(query, true));
            query.getStatement().close();
            camposEvalores.addAll(camposInternos);
            return montarUpdate(camposEvalores, tabela, where);
        } catch (SQLException ex) {
            // Only SQLException is converted here, keeping just its message; other runtime
            // failures pass through unchanged.
            throw new RuntimeException(ex.getMessage());
        }
    }
    
    /**
     * Inicia uma nova transação
     */
    public void novaTransacao(){
        // The current transaction is closed first, so the model holds at most one open
        // transaction.
        finalizarTransacao();
        transacao = acesso.novaTransacao();
    }
    
    /**
     * Retorna a transação em uso
     * @return
     */
    public EddyConnection getTransacao(){
        return transacao;
    }

    /**
     * Define a conexão em uso e finaliza a conexão atual, caso exista.
     *
     * @param transacao
     */
    public void setTransacao(EddyConnection transacao) {
        // The current transaction is closed before the new one is stored, so passing back the
        // object from getTransacao stores an already closed connection.
        finalizarTransacao();
        this.transacao = transacao;
    }

    /**
     * Finaliza transação atual
     */
    public void finalizarTransacao() {
        if (transacao != null) {
            try {
                // Close errors are only printed.
                transacao.close();
            } catch (SQLException ex) {
                ex.printStackTrace();
            } finally {
                // Cleared in finally so repeated calls do nothing and getTransacao returns null
                // until a new transaction is set.
                transacao = null;
            }
        }
    }

    /**
     * Closes the transaction even when the panel has no parent; removal and hiding happen only
     * when it has one.
     */
    public void fechar() {
        finalizarTransacao();
        if(getParent()!=null){
            this.getParent().remove(this);
            this.setVisible(false);
        }
    }

    /**
     * Last-resort release when the panel is garbage collected; when that runs is not guaranteed,
     * so fechar or finalizarTransacao should be called explicitly.
     */
    @Override
    protected void finalize() throws Throwable {
        finalizarTransacao();
        super.finalize();
    }

    /**
     * Table used by the deprecated methods; ContainerEcampos.refresh also falls back to it when
     * tabela is null.
     */
    @Deprecated
    private String tabela__;
    /**
     * Key column names for the deprecated where clauses, matched by index to chave_valor_.
     */
    @Deprecated
    private String[] chave_;
    /**
     * Key values placed unquoted in the where clauses; null marks an insertion for isInsercao.
     */
    @Deprecated
    private String[] chave_valor_;
    /**
     * Message from the last failed write in inserir, alterar or inserirComRetornoChave, set to
     * null after a successful one.
     */
    @Deprecated
    private String ultimaMsgErro_;

    /**
     * Extra fields for insertion only; processarCamposExtras turns each non-null entry into an
     * invisible component before the insert is built.
     */
    @Deprecated
    protected componente.CampoValor[] camposExtrasInserir() {
        return null;
    }

    /**
     * Extra fields added to both the insert and the update.
     */
    @Deprecated
    protected componente.CampoValor[] camposExtrasSalvar() {
        return null;
    }

    /**
     * Gate for inserir, alterar and inserirComRetornoChave: returning false makes them write
     * nothing, so a subclass must return true to enable writes.
     */
    @Deprecated
    protected boolean salvar() {
        return false;
    }

    /**
     * Called after salvar passes and before the insert text is built, so it may still change field
     * values.
     */
    @Deprecated
    protected void antesInserir() {
    }

    /**
     * Called only after a successful insert.
     */
    @Deprecated
    protected void aposInserir() {
    }

    /**
     * Called before the update text is built.
     */
    @Deprecated
    protected void antesAlterar() {
    }

    /**
     * Called only after a successful update.
     */
    @Deprecated
    protected void aposAlterar() {
    }

    /**
     * Cria e configura um novo modelo de cadastro.
     *
     * @param acesso Objeto de acesso a dados.
     * @param tabela
     * @param chave - Campos da chave primária.
     * @param chave_valor - Valor dos campos da chave primária.
     */
    @Deprecated
    public ModeloCadastro(Acesso acesso, String tabela, String[] chave, String[] chave_valor) {
        // Sets only the deprecated fields and acesso; chave, containers, camposInternos and
        // transacao stay null, and setRoot must be called before inserirValoresCampos or the SQL
        // builders.
        this.tabela__ = tabela;
        this.chave_ = chave;
        this.chave_valor_ = chave_valor;
        this.acesso = acesso;
    }

    /**
     * Synchronized together with the chave_valor_ accessors, so the check sees a value set from
     * another thread.
     */
    @Deprecated
    public synchronized boolean isInsercao() {
        return (getChaveValor() == null);
    }

    /**
     * Single container used by every deprecated method; created by setRoot.
     */
    @Deprecated
    private ContainerEcampos root;

    /**
     * Retorna a lista de componentes da janela que possuem nome e que portanto
     * serão utilizados na gravação dos dados.
     *
     * @return
     */
    @Deprecated
    private List obterCampos_nomes() {
        // Copies root's list before replacing components with their names, so root keeps its
        // components.
        List campos = new ArrayList();
        campos.addAll(root.getCampos());
        for (int i = 0; i < campos.size(); i++) {
            Component componente = (Component) campos.get(i);
            String nomeComponente = componente.getName();
            if (nomeComponente != null && nomeComponente.length() > 0) {
                campos.set(i, nomeComponente);
            }
        }
        return campos;
    }

    /**
     * Inserir valores dos campos da tabela, no banco de dados. A consulta é
     * feita baseado nos campos definidos pela variável chave_ e pelos valores
     * correspondentes, chave_valor_.
     *
     * É necessário definir a variável 'root'.
     *
     */
    @Deprecated
    public void inserirValoresCampos() {

        // Rescans first so components added since setRoot are filled too.
        root.refresh();

        // A key count that differs from the value count closes the panel and reports an error
        // instead of querying.
        if (chave_.length != getChaveValor().length) {
            fechar();
            Util.erro("Falha ao alterar. Número de chaves e valores não conferem!", "");
        } else {

            // Construindo select
            String select = Util.colocarVirgula(obterCampos_nomes());
            // The select list is every named component of root; the where clause joins key = value
            // pairs through Util.colocarAnd.
            select = "SELECT " + select;
            List itens = new ArrayList();
            for (int i = 0; i < chave_.length; i++) {
                itens.add(chave_[i] + " = " + getChaveValor()[i]);
            }
            String where = Util.colocarAnd(itens);
            String sql = select + " FROM " + tabela__ + " WHERE " + where;
            Vector v = null;
            try {
                // getMatrizPura returns rows as Object[] in select-list order, which
                // inserirCampos_valores relies on.
                v = acesso.getMatrizPura(sql);
            } catch (Exception e) {
                System.out.println(sql);
                Util.erro("Falha ao inserir valores no campo.", e);
            }
            System.out.println("SQL para buscar item: " + sql);
            // Exactly one row is required; with 0 or 2 rows the panel is closed and the count is
            // reported.
            if (v.size() != 1) {
                fechar();
                Util.erro("Itens encontrados: " + v.size() + ". Um item único era esperado.", "");
            } else {
                try {
                    Object[] data = (Object[]) v.get(0);
                    // The metadata comes from running the same select again, so its column
                    // positions line up with the data array.
                    inserirCampos_valores(data, acesso.getSqlMetaData(sql));
                } catch (Exception e) {
                    fechar();
                    Util.erro("Não foi possível extrair os valores da tabela.", e.getMessage());
                }
            }

        }
    }

    /**
     * Retorna uma lista de Strings compostas por arrays de duas Strings. A
     * primeiro String do array contem o nome do campo e a segunda String, seu
     * valor.
     *
     * @param md
     * @return
     * @throws SQLException
     */
    @Deprecated
    public List obterCampos_valores(ResultSetMetaData md, boolean incluirNulos, String sgdb) throws SQLException {
        // Returns String[2] entries of {column name, SQL literal} for each component of root, the
        // literal already formatted for the database. Column lookup is case-insensitive over the
        // metadata names. Entries whose value ends up empty are dropped, which is how an
        // unselected combo or skipped blank field disappears.
        List out = new ArrayList();

        List campos = root.getCampos();
        for (int j = 0; j < campos.size(); j++) {
            String valor_componente = "";
            int i = -1;
            Component comp = (Component) campos.get(j);
            String comp_nome = comp.getName();

            boolean encontrado = false;
            // Linear scan of the metadata; i keeps the 1-based position of the match after the
            // break.
            for (i = 1; i <= md.getColumnCount(); i++) {
                if (md.getColumnName(i).equalsIgnoreCase(comp_nome)) {
                    encontrado = true;
                    break;
                }
            }

            if (!encontrado) {
                Util.erro("O campo '" + comp_nome + "' não foi encontrado no banco de dados.", "");
            }
            int tipo = md.getColumnType(i);

            if (comp.getClass() == JTextField.class) {
                valor_componente = ((JTextField) comp).getText();
                // Plain text is always formatted, even when empty, so an empty text field still
                // produces a value.
                valor_componente = Util.formatarValor(tipo, valor_componente, acesso.getSgbd());
            } else if (comp.getClass() == EddyFormattedTextField.class) {
                valor_componente = ((EddyFormattedTextField) comp).getText();
                // Se o campo não for do tipo data...
                if (tipo != Types.DATE && tipo != Types.TIME && tipo != Types.TIMESTAMP) {
                    // A blank non-date field becomes the literal NULL when nulls are wanted, or is
                    // skipped.
                    if (Util.desmascarar(((EddyFormattedTextField) comp).getMask(), valor_componente).trim().length() == 0) {
                        if (incluirNulos) {
                            valor_componente = "NULL";
                        } else {
                            continue;
                        }
                    } else {
                        // Desformatando o texto contido no campo
                        if (sgdb.equals("firebirdsql") || sgdb.equals("postgresql")) {
                            // Firebird and PostgreSQL unmask the text before formatting it.
                            valor_componente = Util.formatarValor(tipo, Util.desmascarar(((EddyFormattedTextField) comp).getMask(), valor_componente).trim(), acesso.getSgbd());
                        } else { // SGBD != firebirdsql
                            // For other databases the two listed slash masks are converted with
                            // Util.brToJavaDate and quoted instead of being unmasked.
                            if (((EddyFormattedTextField) comp).getMask().equals("##/##/####") || ((EddyFormattedTextField) comp).getMask().equals("00/00/0000")) {
                                valor_componente = Util.quotarStr(Util.brToJavaDate(valor_componente).trim());
                            } else {
                                valor_componente = Util.formatarValor(tipo, Util.desmascarar(((EddyFormattedTextField) comp).getMask(), valor_componente).trim(), acesso.getSgbd());
                            }
                        }
                    }
                } else { // Data
                    // Date fields are checked for blankness the same way but formatted from the
                    // masked text.
                    if (Util.desmascarar(((EddyFormattedTextField) comp).getMask(), valor_componente).trim().length() == 0) {
                        if (incluirNulos) {
                            valor_componente = "NULL";
                        } else {
                            continue;
                        }
                    } else {
                        valor_componente = Util.formatarValor(tipo, valor_componente, acesso.getSgbd());
                    }
                }
            } else if (comp.getClass() == JComboBox.class) {
                JComboBox combo = (JComboBox) comp;
                // With no selection the value stays empty and the entry is dropped below.
                if (combo.getSelectedIndex() != -1) {
                    Object val_obj = combo.getSelectedItem();
                    // Deprecated combos hold componente.CampoValor items, and the id of the
                    // selected one is written.
                    valor_componente = Util.formatarValor(tipo, ((componente.CampoValor) val_obj).getId(), acesso.getSgbd());
                }
            } else if (comp.getClass() == CampoInvisivel.class) {
                // Invisible fields carry the extra values added by processarCamposExtras.
                valor_componente = Util.extrairStr(((CampoInvisivel) comp).getInfo());
                valor_componente = Util.formatarValor(tipo, valor_componente, acesso.getSgbd());
            } else if (comp.getClass() == EddyNumericField.class) {
                valor_componente = ((EddyNumericField) comp).getText();
                if (valor_componente.length() == 0) {
                    if (incluirNulos) {
                        valor_componente = "NULL";
                    } else {
                        continue;
                    }
                } else {
                    valor_componente = Util.formatarValor(tipo, valor_componente, acesso.getSgbd());
                }
            } else if (comp.getClass() == JTextArea.class) {
                valor_componente = ((JTextArea) comp).getText();
                valor_componente = Util.formatarValor(tipo, valor_componente, acesso.getSgbd());
            }

            // The position check always passes after the search loop; emptiness of the value
            // decides.
            if (valor_componente.length() > 0 && i != -1) {
                String[] saida_vetor = new String[2];
                saida_vetor[0] = comp_nome;
                saida_vetor[1] = valor_componente;
                out.add(saida_vetor);
            }
        }

        return out;
    }

    /**
     * Without nulls, blank formatted and numeric fields are left out of the statement.
     */
    @Deprecated
    public List obterCampos_valores(ResultSetMetaData md, String sgdb) throws SQLException {
        return obterCampos_valores(md, false, sgdb);
    }

    @Deprecated
    public boolean todosCamposNotNull(Container pai, String sgdb) {
        List valores;
        try {
            // Collects values with nulls included so blank fields can be detected; same
            // per-database row limit as gerarSqlInsercao.
            valores = obterCampos_valores(acesso.getSqlMetaData("SELECT " + (acesso.isSqlServer() ? "top 1" : acesso.isFirebird() ? "first 1" : "") + " * FROM " + tabela__ + (acesso.getSgbd().equals("postgresql") ? " limit 1" : "")), true, sgdb);
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
        for (int i = 0; i < valores.size(); i++) {
            String[] v = (String[]) valores.get(i);
            // A missing value, an empty string or the literal NULL all count as empty.
            if (v == null || v[1] == null || v[1].length() == 0 || v[1].equals("NULL")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Forçar atualização dos dados. Retorna true caso atualização tenha sido
     * bem-sucedida.
     *
     * @return
     */
    @Deprecated
    public boolean aplicar() {
        // A null key value means insertion, otherwise the current record is updated.
        if (isInsercao()) {
            return inserir();
        } else {
            return alterar();
        }
    }

    @Deprecated
    private void processarCamposExtras(componente.CampoValor[] c) {
        // Each non-null extra becomes a CampoInvisivel appended to root's field list only, not to
        // the Swing container, so obterCampos_valores includes it.
        if (c != null) {
            CampoInvisivel[] ci = new CampoInvisivel[c.length];
            for (int i = 0; i < ci.length; i++) {
                if (c[i] != null) {
                    ci[i] = new CampoInvisivel();
                    ci[i].setInfo(c[i].getValor());
                    ci[i].setName(c[i].getCampo());
                    root.getCampos().add(ci[i]);
                }
            }
        }
    }

    @Deprecated
    protected String getSqlInsercao() {

        // The rescan rebuilds root's list, so invisible fields left from an earlier call are
        // dropped first.
        root.refresh();

        // Insert-only extras come before the extras shared with updates.
        processarCamposExtras(camposExtrasInserir());
        processarCamposExtras(camposExtrasSalvar());

        // Construindo SQL
        List campos_valores;
        try {
            if (!acesso.getSgbd().equals("sqlserver")) {
                // Probe for metadata: "first 1" for Firebird, " limit 1" for other non-SQL Server
                // databases, and "top 1" below for SQL Server.
                campos_valores = obterCampos_valores(acesso.getSqlMetaData("select " + (acesso.isFirebird() ? "first 1 " : "") + "* from " + tabela__ + (acesso.isFirebird() ? "" : " limit 1")), acesso.getSgbd());
            } else {
                campos_valores = obterCampos_valores(acesso.getSqlMetaData("select top 1 * from " + tabela__), acesso.getSgbd());
            }
        } catch (SQLException ex) {
            throw new RuntimeException(ex.getMessage());
        }

        // Invisible fields are removed as soon as the values are read so they do not reach the
        // next operation.
        limparCamposInvisiveis();

        String sql = Util.montarInsert(campos_valores, tabela__);
        return sql;

    }

    /*
     * chave1,chave2,chave3 ... = valor1,valor2,valor3 ...
     */
    @Deprecated
    protected String getSqlAlteracao() {

        root.refresh();

        List itens = new ArrayList();
        for (int i = 0; i < chave_.length; i++) {
            // Example: chave_ {"id"} and values {"7"} give the condition id = 7.
            itens.add(chave_[i] + " = " + getChaveValor()[i]);
        }
        String where = Util.colocarAnd(itens);

        // Only the shared extras are added for an update.
        processarCamposExtras(camposExtrasSalvar());

        // Construindo SQL
        List campos_valores;
        try {
            // Metadata is taken from the row being changed rather than from a probe row.
            ResultSetMetaData rsmd = acesso.getSqlMetaData("SELECT * FROM " + tabela__ + "\nwhere " + where);
            // Nulls are included so blank fields are written as NULL in the update.
            campos_valores = obterCampos_valores(rsmd, true, acesso.getSgbd());
        } catch (SQLException ex) {
            throw new RuntimeException(ex.getMessage());
        }

        limparCamposInvisiveis();

        return Util.montarUpdate(campos_valores, tabela__, where);

    }

    @Deprecated
    private boolean alterar() {

        boolean out = false;

        // Nothing is generated or executed unless salvar returns true.
        if (salvar()) {
            // Runs before getSqlAlteracao, so changes made by the hook reach the update.
            antesAlterar();
            String sql = getSqlAlteracao();
            System.out.println("SQL da alteracao: " + sql);
            // The outcome of acesso.executarSQL decides the return value and which message is
            // kept.
            if (acesso.executarSQL(sql)) {
                out = true;
                ultimaMsgErro_ = null;
                aposAlterar();
            } else {
                ultimaMsgErro_ = acesso.getUltimaMensagem();
                out = false;
            }
        }
        return out;
    }

    /**
     * @return Retorna a mensagem de erro equivalente a ultima operacao de escrita no banco de dados.
     */
    @Deprecated
    public String getUltimaMsgErro(){
        return ultimaMsgErro_;
    }

    @Deprecated
    private void inserirCampos_valores(Object[] data, ResultSetMetaData md) {

        List campos = root.getCampos();
        try {

            int count = 0;
            for (int j = 0; j < campos.size(); j++) {

                count++;
                System.out.println("count: " + count);

                Component comp = (Component) campos.get(j);
                String comp_nome = comp.getName();

                boolean encontrado = false;
                int i = 0;
                // Case-insensitive match of the component name to a column, keeping the 1-based
                // position.
                for (i = 1; i <= md.getColumnCount(); i++) {
                    if (md.getColumnName(i).equalsIgnoreCase(comp_nome)) {
                        encontrado = true;
                        break;
                    }
                }

                if (!encontrado) {
                    Util.erro("O campo '" + comp_nome + "' não foi encontrado no banco de dados.", "");
                }
                int tipo = md.getColumnType(i);
                // Converts the 1-based metadata position to the 0-based array index, e.g. column 2
                // reads data[1].
                i--;
                boolean combo_flag = false;
                if (comp.getClass() == JTextField.class) {
                    ((JTextField) comp).setText(Util.exibirValor(tipo, data[i]));
                } else if (comp.getClass() == EddyFormattedTextField.class) {
                    ((EddyFormattedTextField) comp).setText(Util.exibirValor(tipo, data[i]));
                } else if (comp.getClass() == JComboBox.class) {
                    // Combo items must be componente.CampoValor; null items are skipped and a null
                    // id matches a null value.
                    JComboBox combo = (JComboBox) comp;
                    for (int y = 0; y < combo.getItemCount(); y++) {
                        Object val_obj = combo.getItemAt(y);
                        if (val_obj == null) {
                            continue;
                        }
                        if (((componente.CampoValor) val_obj).getId() == null && data[i] == null) {
                            combo.setSelectedIndex(y);
                            combo_flag = true;
                            break;
                        } else if (Util.extrairStr(((componente.CampoValor) val_obj).getId()).equals(Util.extrairStr(data[i]))) {
                            // Otherwise ids and data are compared as text through Util.extrairStr,
                            // and the first match wins.
                            combo.setSelectedIndex(y);
                            combo_flag = true;
                            break;
                        }
                    }
                    // No matching item leaves the combo with no selection.
                    if (!combo_flag) {
                        combo.setSelectedIndex(-1);
                    }
                } else if (comp.getClass() == EddyNumericField.class) {
                    // é NULL?
                    if (data[i] == null) {
                        ((EddyNumericField) comp).setText(null);
                        //é Numeric diferente de integer
                    } else if (data[i] instanceof Number && !((EddyNumericField) comp).getIntegerOnly()) {
                        ((EddyNumericField) comp).setValue((java.lang.Number) data[i]);
                    } else {
                        ((EddyNumericField) comp).setText(Util.exibirValor(tipo, data[i]));
                    }
                } else if (comp.getClass() == JTextArea.class) {
                    ((JTextArea) comp).setText(Util.exibirValor(tipo, data[i]));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Util.erro("Falha ao inserir valores nos campos.", e.getMessage());
        }

    }

    @Deprecated
    private boolean inserir() {

        boolean out = false;

        // Same flow as alterar: gate, pre-hook, SQL, execute, then message and post-hook.
        if (salvar()) {
            antesInserir();
            String sql = getSqlInsercao();
            System.out.println("SQL da insercao: " + sql);
            if (acesso.executarSQL(sql)) {
                out = true;
                ultimaMsgErro_ = null;
                aposInserir();
            } else {
                ultimaMsgErro_ = acesso.getUltimaMensagem();
                out = false;
            }
        }
        return out;
    }

    /**
     * Retorna a chave primária do novo registro.
     * @return
     */
    public Integer inserirComRetornoChave(){
        // Inserts with the SQL from gerarSqlInsercao and returns the generated key: the key on
        // success, null when none comes back, 0 when salvar refuses, or -1 after an SQLException,
        // when acesso reconnects. Statements and the commit go through acesso.getEddyConexao(),
        // not transacao. RuntimeExceptions from building the SQL are not caught.
        Integer chave = 0;
        try{
            // When salvar returns false, aposInserir still runs and 0 is returned.
            if (salvar()) {
                antesInserir();
                String sql = gerarSqlInsercao();

                System.out.println("SQL da insercao: " + sql);

                Object object = null;

                if(acesso.isSqlServer()){
                    // SQL Server appends SELECT SCOPE_IDENTITY() to the insert and reads the
                    // identity through the column alias autoIncrementValue.
                    PreparedStatement ps = acesso.getEddyConexao().prepareStatement(sql + " SELECT SCOPE_IDENTITY() as autoIncrementValue",false);
                    ps.executeUpdate();
                    ResultSet rs = ps.getGeneratedKeys();
                    if(rs.next()){
                        object = rs.getObject("autoincrementValue");
                    }
                    ps.close();
                    acesso.getEddyConexao().commit();
                    // SCOPE_IDENTITY returns a numeric value, read here as BigDecimal and narrowed
                    // to int; this branch returns without clearing ultimaMsgErro_ or calling
                    // aposInserir.
                    return object != null ? Integer.valueOf(((BigDecimal)object).intValue()) : null;
                }else{
                    // Other databases ask the driver for generated keys and read the first column
                    // of chave by name.
                    PreparedStatement ps = acesso.getEddyConexao().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                    ps.executeUpdate();
                    ResultSet rs = ps.getGeneratedKeys();
                    // With no generated-key row the result is null.
                    chave = rs.next() ? rs.getInt(this.chave.getCampo(0).getNomeCampo()) : null;
                    ps.close();
                    acesso.getEddyConexao().commit();
                    ultimaMsgErro_ = null;
                    aposInserir();
                    return chave;
                }

            }else{
                aposInserir();
            }
        }catch(SQLException e){
            e.printStackTrace();
            ultimaMsgErro_ = e.getMessage();
            acesso.reconectar();
            // -1 is kept apart from 0 (salvar refused) and null (no key returned).
            chave = -1;
        }

        return chave;
    }

    @Deprecated
    public void limparCamposInvisiveis() {
        // Limpar os dados do container_ para que ele não continue com
        // os CAMPOS_INVISIVEIS depois
        Stack ext = new Stack();
        Component comp;
        // Collected first and removed in a second pass, so indices do not shift while the list is
        // scanned.
        for (int i = 0; i < root.getCampos().size(); i++) {
            comp = ((Component) root.getCampos().get(i));
            if (comp.getClass() == CampoInvisivel.class) {
                ext.push(comp);
            }
        }
        while (!ext.isEmpty()) {
            // Removal uses equality, taking out the first matching entry from root's list.
            root.getCampos().remove(ext.pop());
        }
    }

    /**
     * @return the root
     */
    @Deprecated
    public Container getRoot() {
        return root.getContainer();
    }

    /**
     * @param root the root to set
     */
    @Deprecated
    public void setRoot(Container root) {
        // Scans at once using acesso.getEddyConexao() and the outer table name, so tabela or
        // tabela__ should be set first.
        this.root = new ContainerEcampos(acesso.getEddyConexao(), root, true);
    }

    /**
     * @return the chave_valor_
     */
    @Deprecated
    public synchronized String[] getChaveValor() {
        // Null means the form is inserting a new record.
        return chave_valor_;
    }

    /**
     * @param chave_valor_ the chave_valor_ to set
     */
    @Deprecated
    public synchronized void setChaveValor(String[] chave_valor_) {
        this.chave_valor_ = chave_valor_;
    }

}
