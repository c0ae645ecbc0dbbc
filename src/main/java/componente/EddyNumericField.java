/*
 * A right-aligned text field that filters every insert and replace through an allowed-character
 * list, which depends on integerOnly at the moment of the edit. setValue writes a number as text
 * using Brazilian separators.
 */
package componente;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Campo numérico: aceita apenas dígitos, sinal e separadores (só dígitos e
 * sinal quando integerOnly). setValue exibe o número no formato brasileiro,
 * sem separador de milhar (ex: "1234,50", ou "1234" quando integerOnly); o
 * valor é lido com getText().
 */
public class EddyNumericField extends JTextField {

    /**
     * Read on each edit, so changing it does not re-filter text already in the field.
     */
    private boolean integerOnly = false;

    public EddyNumericField() {
        setHorizontalAlignment(JTextField.RIGHT);
        ((AbstractDocument) getDocument()).setDocumentFilter(new DocumentFilter() {
            @Override
            public void insertString(FilterBypass fb, int offset, String texto, AttributeSet attr) throws BadLocationException {
                super.insertString(fb, offset, filtrar(texto), attr);
            }

            @Override
            public void replace(FilterBypass fb, int offset, int length, String texto, AttributeSet attrs) throws BadLocationException {
                super.replace(fb, offset, length, filtrar(texto), attrs);
            }
        });
    }

    /**
     * Drops disallowed characters rather than rejecting the edit. For example, "R$ 1.234,5"
     * becomes "1.234,5", or "12345" when integerOnly. Null passes through because a replace with
     * null text is a pure deletion.
     */
    private String filtrar(String texto) {
        if (texto == null) {
            return null;
        }
        String permitidos = integerOnly ? "0123456789-" : "0123456789-,.";
        StringBuilder sb = new StringBuilder();
        for (char c : texto.toCharArray()) {
            if (permitidos.indexOf(c) != -1) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public boolean getIntegerOnly() {
        return integerOnly;
    }

    public void setIntegerOnly(boolean integerOnly) {
        this.integerOnly = integerOnly;
    }

    public void setValue(Number valor) {
        if (valor == null) {
            setText(null);
        } else {
            // With the pt-BR symbols the decimal mark is a comma. "0.00" forces at least two
            // fraction digits, and the 340 maximum keeps the rest: 1234.5 gives "1234,50" and
            // 1.125 gives "1,125".
            DecimalFormat formato = new DecimalFormat(integerOnly ? "0" : "0.00", new DecimalFormatSymbols(new Locale("pt", "BR")));
            formato.setMaximumFractionDigits(340);
            setText(formato.format(valor));
        }
    }
}
