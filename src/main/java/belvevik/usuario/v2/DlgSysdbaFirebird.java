/*
 * Finds and caches the password for the database administrative login, SYSDBA or "belvevik" on
 * sqlserver. getSysdbaPassword tries candidates in order: the static cached value, then the value
 * stored in VERSAO_BD.FB_SYSDBAPASSWORD, then this modal dialog. passOk checks each stored
 * candidate by reconnecting a clone of Acesso. The Ok handler reconnects with the typed text,
 * caches it and writes it back to VERSAO_BD. The static senha is shared by every call and every
 * dialog instance.
 */
package belvevik.usuario.v2;

import componente.Acesso;
import componente.EddyConnection;
import componente.Util;

import java.awt.Dialog;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;

import org.firebirdsql.gds.ISCConstants;
import org.firebirdsql.jdbc.FBSQLException;

public class DlgSysdbaFirebird extends JDialog {
    private Acesso acesso;
    /**
     * Holds the last accepted password for the whole process. It starts as null.
     */
    private static String senha = null;
    private JButton jButton1;
    private JButton jButton2;
    private JLabel jLabel1;
    private JPasswordField txtSenha;

    /**
     * Works on a clone, so the caller's Acesso keeps its connection. The test reconnects with the
     * candidate password, and any exception, including a failed login, yields false.
     */
    private static boolean passOk(Acesso acesso, String senha) {
        try {
            acesso = acesso.clone();
            acesso.finalizar();
            
            String usuario = "SYSDBA";
            if (acesso.getSgbd() != null && acesso.getSgbd().equals("sqlserver"))
                usuario = "belvevik";
            
            acesso.iniciar(acesso.getHost(), acesso.getCaminho(), acesso.getPorta(), usuario, senha, null, acesso.getBD(), acesso.getTipoConexao());
            return true;
        }catch (Exception ex) {
            return false;
        }
    }

    /* Creates new form DlgSysdbaFirebird */
    private DlgSysdbaFirebird(Acesso acesso, Window parent) {
        // Application modality makes setVisible in getSysdbaPassword block until the dialog is
        // disposed. Only then is senha read.
        super(parent, Dialog.ModalityType.APPLICATION_MODAL);
        initComponents();
        this.acesso = acesso;
        setLocationRelativeTo(null);
    }

    public static String getSysdbaPassword(Acesso acesso, EddyConnection c, Window parent) {
        try {
            // A cached password is re-tested on every call, so a changed server password falls
            // through to the stored value and then to the dialog.
            if (senha != null) {
                if (passOk(acesso, senha))
                    return senha;
            }
          
            String sql = "select FB_SYSDBAPASSWORD from VERSAO_BD";
            String senhaBd = null;
            try {
                senhaBd = acesso.getPrimeiroValorStr(c, sql);
            }catch (RuntimeException erro){
                if (erro.getCause() instanceof SQLException) {
                    SQLException sqle = (SQLException) erro.getCause();
                    // A missing-column error means VERSAO_BD lacks FB_SYSDBAPASSWORD. The column
                    // is added and committed, senhaBd stays null, and the flow continues to the
                    // dialog. Any other error is rethrown.
                    if (sqle.getErrorCode() == ISCConstants.isc_dsql_field_err) {
                        sql = "alter table VERSAO_BD add FB_SYSDBAPASSWORD varchar(30)";
                        c.createStatement().executeUpdate(sql);
                        c.commit();
                        
                    }else{
                        throw erro;
                    }
                }else{
                    throw erro;
                }
            }
            
            if (senhaBd != null && passOk(acesso, senhaBd)) {
                senha = senhaBd;
                return senhaBd;
            }else{
                // The dialog gets its own clone, so its reconnect leaves the caller's acesso
                // untouched. After the dialog closes, senha is returned. If the user cancels, this
                // is whatever senha held before, either null or an earlier cached value.
                DlgSysdbaFirebird dlg = new DlgSysdbaFirebird(acesso.clone(), parent);
                dlg.setVisible(true);
                return senha;
            }
        }catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        jLabel1 = new JLabel();
        txtSenha = new JPasswordField();
        jButton1 = new JButton();
        jButton2 = new JButton();

        // Closing the window disposes it just as Cancelar does, leaving senha unchanged.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Senha do SYSDBA");

        jLabel1.setFont(new Font("Dialog", 1, 11));
        jLabel1.setText("Digite a senha do SYSDBA:");

        txtSenha.setFont(new Font("Dialog", 0, 11));

        jButton1.setFont(new Font("Dialog", 0, 11));
        jButton1.setText("Ok");
        jButton1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        jButton2.setFont(new Font("Dialog", 0, 11));
        jButton2.setText("Cancelar");
        jButton2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(txtSenha, GroupLayout.DEFAULT_SIZE, 290, Short.MAX_VALUE)
                    .addComponent(jLabel1)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jButton2)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButton1)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(txtSenha, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 28, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButton1)
                    .addComponent(jButton2))
                .addContainerGap())
        );
        pack();
    }// </editor-fold>                        

    private void jButton1ActionPerformed(ActionEvent evt) {
        String usuario = "SYSDBA";
        try {
            // The user name is chosen by the same rule as in passOk.
            if (acesso.getSgbd() != null && acesso.getSgbd().equals("sqlserver"))
                usuario = "belvevik";
            
            acesso.finalizar();
            acesso.iniciar(acesso.getHost(), acesso.getCaminho(), acesso.getPorta(), usuario, txtSenha.getText(), null, acesso.getBD(), acesso.getTipoConexao());
            // senha is set before dispose so that getSysdbaPassword can read it once the modal
            // call returns.
            senha = txtSenha.getText();
            this.dispose();
            // The accepted password is saved through the reconnected acesso, so the next call can
            // find it in VERSAO_BD.
            String sql = "update VERSAO_BD set FB_SYSDBAPASSWORD = " + Util.quotarStr(txtSenha.getText());
            acesso.executarSQLbd(sql);
        }catch (RuntimeException ex) {
            // A failure whose cause is not an FBSQLException, including a null cause, is reported
            // as an invalid password and the dialog stays open.
            if ( ! (ex.getCause() instanceof FBSQLException)) {
                ex.printStackTrace();
                Util.mensagemAlerta("Senha inválida para o usuário " + usuario + "!");
            }else{
                FBSQLException fbsqle = (FBSQLException) ex.getCause();
                // This error code is treated as acceptance: the typed text is cached and the
                // dialog closes, but nothing is written to VERSAO_BD.
                if (fbsqle.getErrorCode() == ISCConstants.isc_login_same_as_role_name) {
                    senha = txtSenha.getText();
                    this.dispose();
                }else{
                    ex.printStackTrace();
                    Util.mensagemAlerta("Senha inválida para o usuário " + usuario + "!");
                }
            }
        }
    }                                        

    private void jButton2ActionPerformed(ActionEvent evt) {                                         
        // Cancelling only disposes the dialog, so the caller receives the previous senha.
        this.dispose();
    }                                        
}
