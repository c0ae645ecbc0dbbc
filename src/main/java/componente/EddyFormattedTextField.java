package componente;

import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.MaskFormatter;

/**
 * Campo de texto com máscara, onde '#' é um dígito (ex: "###.###.###-##",
 * "(##) ####-####", "##/##/####"). As posições vazias ficam em branco e o
 * texto digitado é mantido ao perder o foco, mesmo incompleto ou vazio.
 */
public class EddyFormattedTextField extends JFormattedTextField {

    private String mask;

    public EddyFormattedTextField() {
        setFocusLostBehavior(JFormattedTextField.COMMIT);
    }

    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        try {
            setFormatterFactory(new DefaultFormatterFactory(new MaskFormatter(mask)));
        } catch (ParseException e) {
            throw new IllegalArgumentException("Máscara inválida: " + mask, e);
        }
        this.mask = mask;
    }
}
