/*
 * A frame whose F5 and F6 keys, pressed anywhere inside it, call overridable empty hooks. It can
 * also center itself on the screen.
 */
package componente;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;

/**
 * Janela cujas teclas F5 e F6 chamam eventoF5() e eventoF6().
 */
public class HotkeyFrame extends JFrame {

    public HotkeyFrame() {
        registrarTecla(KeyEvent.VK_F5, "F5");
        registrarTecla(KeyEvent.VK_F6, "F6");
    }

    private void registrarTecla(final int tecla, String nome) {
        // Bound on the root pane with WHEN_IN_FOCUSED_WINDOW, so a key fires whichever component
        // has focus. Modifier mask 0 means Shift+F5 and similar combinations are not bound.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(tecla, 0), nome);
        getRootPane().getActionMap().put(nome, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The action picks its hook by the captured key code; any key other than F5 goes
                // to eventoF6.
                if (tecla == KeyEvent.VK_F5) {
                    eventoF5();
                } else {
                    eventoF6();
                }
            }
        });
    }

    protected void eventoF5() {
    }

    protected void eventoF6() {
    }

    /**
     * Centraliza a janela na tela.
     */
    public void centralizar() {
        // A null reference component centers the frame on the screen.
        setLocationRelativeTo(null);
    }
}
