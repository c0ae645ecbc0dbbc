package belvevik.modelo.tabela;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

/**
 * Modelo de tabela com colunas descritas (título, alinhamento, tipo SQL),
 * linhas com fonte e cores próprias, e filtros externos que transformam cada
 * valor gravado por setValueAt no que a tabela exibe.
 */
public class EddyTableModel extends AbstractTableModel {

    /**
     * Coluna: título, alinhamento (SwingConstants) e tipo do dado
     * (java.sql.Types).
     */
    public static class Column {

        private String column;
        private int align = SwingConstants.LEADING;
        private int dataType;

        public String getColumn() {
            return column;
        }

        public void setColumn(String column) {
            this.column = column;
        }

        public int getAlign() {
            return align;
        }

        public void setAlign(int align) {
            this.align = align;
        }

        public int getDataType() {
            return dataType;
        }

        public void setDataType(int dataType) {
            this.dataType = dataType;
        }
    }

    /**
     * Linha: uma célula por coluna e, opcionalmente (null = padrão da
     * tabela), fonte, cor do texto e cor de fundo.
     */
    public static class Row {

        private final Object[] cells;
        private Font rowFont;
        private Color rowForeground;
        private Color rowBackground;

        private Row(int cellCount) {
            cells = new Object[cellCount];
        }

        public int getCellCount() {
            return cells.length;
        }

        public Object getCellData(int index) {
            return cells[index];
        }

        public void setCellData(int index, Object data) {
            cells[index] = data;
        }

        public Font getRowFont() {
            return rowFont;
        }

        public void setRowFont(Font rowFont) {
            this.rowFont = rowFont;
        }

        public Color getRowForeground() {
            return rowForeground;
        }

        public void setRowForeground(Color rowForeground) {
            this.rowForeground = rowForeground;
        }

        public Color getRowBackground() {
            return rowBackground;
        }

        public void setRowBackground(Color rowBackground) {
            this.rowBackground = rowBackground;
        }
    }

    /**
     * Filtro aplicado, na ordem em que foi adicionado, a cada valor gravado
     * na tabela; devolve o valor a guardar no lugar do recebido.
     */
    public static abstract class ExternalFilter {

        public abstract Object filter(EddyTableModel modelo, Object valor, int linha, int coluna);
    }

    private final List<Column> columns = new ArrayList<>();
    private final List<Row> rows = new ArrayList<>();
    private final List<ExternalFilter> filters = new ArrayList<>();

    public void addColumn(Column column) {
        columns.add(column);
        fireTableStructureChanged();
    }

    public Column getColumn(int index) {
        return columns.get(index);
    }

    public Row addRow(boolean fire) {
        rows.add(new Row(columns.size()));
        if (fire) {
            fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
        }
        return rows.get(rows.size() - 1);
    }

    public Row getRow(int index) {
        return rows.get(index);
    }

    public void removeRow(int index) {
        rows.remove(index);
        fireTableRowsDeleted(index, index);
    }

    public void clearRows(boolean fire) {
        rows.clear();
        if (fire) {
            fireTableDataChanged();
        }
    }

    public void addExternalFilter(ExternalFilter filter) {
        filters.add(filter);
    }

    public void addExternalFilter(int index, ExternalFilter filter) {
        filters.add(index, filter);
    }

    public ExternalFilter getExternalFilter(int index) {
        return filters.get(index);
    }

    public void removeExternarFilter(int index) {
        filters.remove(index);
    }

    public int getExternalFilterCount() {
        return filters.size();
    }

    /**
     * Passa o valor por todos os filtros externos, em ordem.
     */
    public Object executeExternalFilters(Object valor, int linha, int coluna) {
        for (ExternalFilter filter : filters) {
            valor = filter.filter(this, valor, linha, coluna);
        }
        return valor;
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return columns.size();
    }

    @Override
    public String getColumnName(int column) {
        return columns.get(column).getColumn();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        return rows.get(rowIndex).getCellData(columnIndex);
    }

    /**
     * Grava o valor já passado pelos filtros externos (como faz o
     * preenchimento do grid de ModeloAbstratoBusca ao chamar setCellData).
     */
    @Override
    public void setValueAt(Object valor, int rowIndex, int columnIndex) {
        rows.get(rowIndex).setCellData(columnIndex, executeExternalFilters(valor, rowIndex, columnIndex));
        fireTableCellUpdated(rowIndex, columnIndex);
    }
}
