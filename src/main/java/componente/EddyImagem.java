package componente;

import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * Painel que exibe uma imagem dada em bytes (PNG, JPEG ou GIF). A imagem pode
 * ser esticada para ocupar o painel ou exibida no tamanho original, centralizada
 * ou no canto superior esquerdo.
 */
public class EddyImagem extends JPanel {

    private byte[] imageBytes;
    private ImageIcon imageIcon;
    private boolean centralizar = false;
    private boolean esticar = false;

    public void setCentralizar(boolean centralizar) {
        this.centralizar = centralizar;
        repaint();
    }

    public void setEsticar(boolean esticar) {
        this.esticar = esticar;
        repaint();
    }

    /**
     * Define a imagem exibida; null limpa o painel.
     */
    public void setImageBytes(byte[] bytes) {
        imageBytes = bytes;
        imageIcon = (bytes == null) ? null : new ImageIcon(bytes);
        repaint();
    }

    public byte[] getImageBytes() {
        return imageBytes;
    }

    /**
     * A imagem decodificada, ou null se nenhuma foi definida.
     */
    public ImageIcon getImageIcon() {
        return imageIcon;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (imageIcon == null) {
            return;
        }
        Insets in = getInsets();
        int largura = getWidth() - in.left - in.right;
        int altura = getHeight() - in.top - in.bottom;
        if (esticar) {
            g.drawImage(imageIcon.getImage(), in.left, in.top, largura, altura, this);
        } else if (centralizar) {
            g.drawImage(imageIcon.getImage(), in.left + (largura - imageIcon.getIconWidth()) / 2, in.top + (altura - imageIcon.getIconHeight()) / 2, this);
        } else {
            g.drawImage(imageIcon.getImage(), in.left, in.top, this);
        }
    }
}
