/*
 * Registration dialog. A read-only field shows the PC number given to setNumeroRegistro, and a
 * second field takes the serial. Ok passes the serial to the subclass's registroValido, shows the
 * returned message as information or error, and closes the dialog only when the result is valid.
 * Subclasses supply registroValido and may override registrarWeb, which does nothing here. Cancel
 * and the window's close button just dispose the dialog.
 */
package belvevik.registro;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Mostra o número de registro deste PC e recebe o serial; Ok o confere com registroValido.
 */
public abstract class DlgRegistrar extends JDialog {

    private final JTextField txtNumeroRegistro = new JTextField(28);
    private final JTextField txtSerial = new JTextField(28);

    public DlgRegistrar(Frame parent, boolean modal, boolean passivo) {
        super(parent, "Registro do sistema", modal);
        // Not editable: only setNumeroRegistro fills this field.
        txtNumeroRegistro.setEditable(false);
        txtNumeroRegistro.setName("numeroRegistro");
        txtSerial.setName("serial");
        // Four rows: the label and field for the number, then the label and field for the serial.
        JPanel campos = new JPanel(new GridLayout(4, 1, 4, 4));
        campos.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
        campos.add(new JLabel("Número de registro:"));
        campos.add(txtNumeroRegistro);
        campos.add(new JLabel("Serial:"));
        campos.add(txtSerial);
        JButton btnOk = new JButton("Ok");
        btnOk.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                confirmar();
            }
        });
        JButton btnWeb = new JButton("Registrar pela internet");
        btnWeb.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                registrarWeb();
            }
        });
        JButton btnCancelar = new JButton("Cancelar");
        btnCancelar.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                dispose();
            }
        });
        JPanel botoes = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        botoes.add(btnWeb);
        botoes.add(btnOk);
        botoes.add(btnCancelar);
        getContentPane().add(campos, java.awt.BorderLayout.CENTER);
        getContentPane().add(botoes, java.awt.BorderLayout.SOUTH);
        // Pressing Enter in either field triggers Ok.
        getRootPane().setDefaultButton(btnOk);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(parent);
    }

    /**
     * confirmar reads the fields of the result directly, so the result must not be null.
     */
    public abstract InfoRegistro registroValido(String serial);

    protected void registrarWeb() {
    }

    public void setNumeroRegistro(String[] numeroRegistro) {
        // Joins the groups with hyphens, e.g. {"0A1B","2C"} becomes "0A1B-2C"; an empty array
        // leaves the field blank.
        txtNumeroRegistro.setText(String.join("-", numeroRegistro));
    }

    private void confirmar() {
        InfoRegistro info = registroValido(txtSerial.getText());
        JOptionPane.showMessageDialog(this, info.mensagem, "Registro", info.valido ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.ERROR_MESSAGE);
        // An invalid serial leaves the dialog open for another try.
        if (info.valido) {
            dispose();
        }
    }
}
