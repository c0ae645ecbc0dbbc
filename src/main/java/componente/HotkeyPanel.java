/*
 * A panel that maps F3, F4, F5 and F12 to empty hooks for subclasses. The keys are active only
 * while focus is on the panel or one of its descendants. Each key gets its own action instance,
 * and the instance dispatches on the key code it captured.
 */
package componente;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * Painel cujas teclas F3, F4, F5 e F12 chamam eventoF3(), eventoF4(),
 * eventoF5() e eventoF12() quando o foco está nele ou em um componente seu.
 */
public class HotkeyPanel extends JPanel {

    public HotkeyPanel() {
        registrarTecla(KeyEvent.VK_F3, "F3");
        registrarTecla(KeyEvent.VK_F4, "F4");
        registrarTecla(KeyEvent.VK_F5, "F5");
        registrarTecla(KeyEvent.VK_F12, "F12");
    }

    private void registrarTecla(final int tecla, String nome) {
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT bindings are checked before window-wide ones. Inside
        // a HotkeyFrame, F5 pressed with focus in this panel therefore reaches this panel's
        // eventoF5.
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(tecla, 0), nome);
        getActionMap().put(nome, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                switch (tecla) {
                    case KeyEvent.VK_F3:
                        eventoF3();
                        break;
                    case KeyEvent.VK_F4:
                        eventoF4();
                        break;
                    case KeyEvent.VK_F5:
                        eventoF5();
                        break;
                    // Only four keys are registered, so the default branch is reached by F12
                    // alone.
                    default:
                        eventoF12();
                }
            }
        });
    }

    protected void eventoF3() {
    }

    protected void eventoF4() {
    }

    protected void eventoF5() {
    }

    protected void eventoF12() {
    }
}
