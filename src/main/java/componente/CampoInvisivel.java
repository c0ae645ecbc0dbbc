package componente;

import javax.swing.JComponent;

/**
 * Componente que não aparece na janela: leva o valor (info) de um campo cujo nome é o do
 * componente.
 */
public class CampoInvisivel extends JComponent {

    private Object info;

    public CampoInvisivel() {
        setVisible(false);
    }

    public Object getInfo() {
        return info;
    }

    public void setInfo(Object info) {
        this.info = info;
    }
}
