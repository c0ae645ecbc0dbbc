package componente;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.Collections;

import javax.swing.JLabel;

/**
 * Rótulo com aparência de link (azul, sublinhado, cursor de mão); o clique é
 * tratado pelos MouseListeners de quem o usa.
 */
public class EddyLinkLabel extends JLabel {

    public EddyLinkLabel() {
        setForeground(Color.BLUE);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    @Override
    public void setFont(Font font) {
        super.setFont(font == null ? null : font.deriveFont(Collections.singletonMap(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON)));
    }
}
