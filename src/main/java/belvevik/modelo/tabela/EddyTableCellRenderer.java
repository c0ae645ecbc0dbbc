package belvevik.modelo.tabela;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Exibe cada célula de um EddyTableModel com o alinhamento da sua coluna e a
 * fonte e as cores da sua linha (as cores não se aplicam à linha selecionada).
 */
public class EddyTableCellRenderer extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // as cores dadas a setForeground/setBackground valeriam para as células seguintes
        setForeground(null);
        setBackground(null);
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (table.getModel() instanceof EddyTableModel) {
            EddyTableModel modelo = (EddyTableModel) table.getModel();
            setHorizontalAlignment(modelo.getColumn(table.convertColumnIndexToModel(column)).getAlign());
            EddyTableModel.Row linha = modelo.getRow(table.convertRowIndexToModel(row));
            if (linha.getRowFont() != null) {
                setFont(linha.getRowFont());
            }
            if (!isSelected && linha.getRowForeground() != null) {
                setForeground(linha.getRowForeground());
            }
            if (!isSelected && linha.getRowBackground() != null) {
                setBackground(linha.getRowBackground());
            }
        }
        return this;
    }
}
