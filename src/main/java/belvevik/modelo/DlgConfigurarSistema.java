/*
 * Builds a Swing window where the user edits database connection settings (host, port, database,
 * engine, SQL Server connection type, user, password) and a look-and-feel index, all held in the
 * Propriedades object given to the constructor. The constructor builds the widgets, then
 * carregarConfiguracoes copies stored keys into them with defaults and fallbacks. salvarFechar
 * copies them back, encodes the password with the static chave, saves and closes. Every close path
 * except process exit ends by running the optional Callback. Cancel instead ends the process when
 * the given Acesso reports it has not started.
 */
package belvevik.modelo;

import componente.Acesso;
import componente.Callback;
import componente.HotkeyFrame;
import componente.Propriedades;
import componente.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Overrides eventoF5 and eventoF6 from HotkeyFrame, which the button texts pair with the F5 and F6
 * keys.
 */
public class DlgConfigurarSistema extends HotkeyFrame {

    /**
     * Creates every widget with its fonts, colours, icons and listeners, and fills three regions
     * of the content pane: header at NORTH, Ok/Cancel bar at SOUTH, and the database and
     * appearance panels at CENTER. pack() at the end sizes the window from the preferred sizes, so
     * it must stay after all components are added.
     */
    private void initComponents() {

        jPanel1 = new JPanel();
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        jLabel6 = new JLabel();
        jPanel2 = new JPanel();
        jSeparator2 = new JSeparator();
        jPanel4 = new JPanel();
        btnFechar = new JButton();
        btnOk = new JButton();
        jSeparator3 = new JSeparator();
        pnlCorpo = new JPanel();
        jSeparator1 = new JSeparator();
        jPanel3 = new JPanel();
        jLabel5 = new JLabel();
        txtPorta = new JTextField();
        jLabel7 = new JLabel();
        txtSgbd = new JComboBox<>();
        jLabel4 = new JLabel();
        txtBd = new JTextField();
        txtSenha = new JPasswordField();
        jLabel8 = new JLabel();
        txtHost = new JTextField();
        jLabel3 = new JLabel();
        lblTipoConexao = new JLabel();
        txtTipoConexao = new JComboBox<>();
        jLabel9 = new JLabel();
        txtUsuario = new JTextField();
        pnlAparencia = new JPanel();
        jLabel10 = new JLabel();
        txtLookAndFeel = new JComboBox<>();

        // DISPOSE_ON_CLOSE releases the window when the title-bar close is used. fechar is not
        // called on that path, so the listener below runs the callback for it.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Configurar");
        setResizable(false);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jPanel1.setBackground(new Color(255, 255, 255));
        jPanel1.setPreferredSize(new Dimension(100, 65));

        // Font style 1 is Font.BOLD; the style 0 used elsewhere is Font.PLAIN.
        jLabel1.setFont(new Font("Dialog", 1, 14));
        jLabel1.setText("CONFIGURAR");

        jLabel2.setFont(new Font("Dialog", 0, 12));
        jLabel2.setText("Informe as configurações do sistema");

        // Each icon path must exist on the classpath. getResource yields null for a missing
        // resource, and the ImageIcon constructor then fails, aborting construction of the window.
        jLabel6.setIcon(new ImageIcon(getClass().getResource("/belvevik/img/sgbd_47.png")));

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jLabel1)
                    .add(jLabel2))
                .addPreferredGap(LayoutStyle.RELATED, 188, Short.MAX_VALUE)
                .add(jLabel6)
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jPanel1Layout.createSequentialGroup()
                        .add(jLabel1)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jLabel2))
                    .add(GroupLayout.TRAILING, jLabel6, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );

        getContentPane().add(jPanel1, BorderLayout.NORTH);

        jPanel2.setPreferredSize(new Dimension(100, 50));
        jPanel2.setLayout(new BorderLayout());

        jSeparator2.setForeground(new Color(183, 206, 228));
        jPanel2.add(jSeparator2, BorderLayout.CENTER);

        jPanel4.setBackground(new Color(237, 237, 237));
        jPanel4.setOpaque(false);

        btnFechar.setBackground(new Color(250, 250, 250));
        btnFechar.setFont(new Font("Dialog", 0, 12));
        btnFechar.setIcon(new ImageIcon(getClass().getResource("/belvevik/img/action_delete.png")));
        // Alt+C also presses this button, and its action goes through btnFecharActionPerformed. F5
        // differs: eventoF5 calls fechar directly.
        btnFechar.setMnemonic('C');
        btnFechar.setText("F5 - Cancelar");
        btnFechar.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnFecharActionPerformed(evt);
            }
        });

        btnOk.setBackground(new Color(250, 250, 250));
        btnOk.setFont(new Font("Dialog", 0, 12));
        btnOk.setIcon(new ImageIcon(getClass().getResource("/belvevik/img/action_check.png")));
        btnOk.setMnemonic('O');
        btnOk.setText("F6 - Ok");
        btnOk.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnOkActionPerformed(evt);
            }
        });

        jSeparator3.setForeground(new Color(183, 206, 228));

        GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        // A container gap of at least 273 pixels pushes both buttons to the right edge, and the
        // separator spans the full width above them.
        jPanel4Layout.setHorizontalGroup(
            jPanel4Layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, jPanel4Layout.createSequentialGroup()
                .addContainerGap(273, Short.MAX_VALUE)
                .add(btnFechar)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(btnOk)
                .addContainerGap())
            .add(jSeparator3, GroupLayout.DEFAULT_SIZE, 479, Short.MAX_VALUE)
        );
        // Cancel is fixed at 25 pixels tall while Ok may stretch; both share one baseline under
        // the 10-pixel separator.
        jPanel4Layout.setVerticalGroup(
            jPanel4Layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, jPanel4Layout.createSequentialGroup()
                .add(jSeparator3, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .add(3, 3, 3)
                .add(jPanel4Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(btnOk, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(btnFechar, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        jPanel2.add(jPanel4, BorderLayout.EAST);

        getContentPane().add(jPanel2, BorderLayout.SOUTH);

        pnlCorpo.setBackground(new Color(250, 250, 250));

        jSeparator1.setBackground(new Color(239, 243, 231));
        jSeparator1.setForeground(new Color(183, 206, 228));

        jPanel3.setBorder(BorderFactory.createTitledBorder(null, "Banco de dados", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", 0, 11)));
        jPanel3.setOpaque(false);

        jLabel5.setFont(new Font("Dialog", 0, 11));
        jLabel5.setText("Porta:");

        txtPorta.setFont(new Font("Dialog", 0, 11));
        txtPorta.setMinimumSize(new Dimension(4, 21));
        txtPorta.setPreferredSize(new Dimension(4, 21));

        jLabel7.setFont(new Font("Dialog", 0, 11));
        jLabel7.setText("Servidor de banco de dados:");

        txtSgbd.setBackground(new Color(250, 250, 250));
        txtSgbd.setFont(new Font("Dialog", 0, 11));
        // The item order fixes the indexes the rest of the class relies on: 0 is PostgreSQL, 1
        // Firebird, 2 SQL Server. carregarConfiguracoes, txtSgbdActionPerformed and salvarFechar
        // all match on these.
        txtSgbd.setModel(new DefaultComboBoxModel<>(new String[]{"PostgreSQL", "Firebird", "SQL Server"}));
        txtSgbd.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                txtSgbdActionPerformed(evt);
            }
        });

        jLabel4.setFont(new Font("Dialog", 0, 11));
        jLabel4.setText("Banco de dados:");

        txtBd.setFont(new Font("Dialog", 0, 11));
        txtBd.setMinimumSize(new Dimension(4, 21));
        txtBd.setPreferredSize(new Dimension(4, 21));

        txtSenha.setFont(new Font("Dialog", 0, 11));
        txtSenha.setPreferredSize(new Dimension(4, 21));

        jLabel8.setFont(new Font("Dialog", 0, 11));
        jLabel8.setText("Senha de autenticação do usuario:");

        txtHost.setFont(new Font("Dialog", 0, 11));
        txtHost.setMinimumSize(new Dimension(4, 21));
        txtHost.setPreferredSize(new Dimension(4, 21));

        jLabel3.setFont(new Font("Dialog", 0, 11));
        jLabel3.setText("Host:");

        lblTipoConexao.setFont(new Font("Dialog", 0, 11));
        lblTipoConexao.setText("Tipo de conexão:");

        txtTipoConexao.setBackground(new Color(250, 250, 250));
        txtTipoConexao.setFont(new Font("Dialog", 0, 11));
        // On both load and save, index 0 stands for the stored text MSSQLEXPRESS and index 1 for
        // SQLEXPRESS.
        txtTipoConexao.setModel(new DefaultComboBoxModel<>(new String[]{"MSSQLEXPRESS", "SQLEXPRESS"}));
        txtTipoConexao.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                txtTipoConexaoActionPerformed(evt);
            }
        });

        jLabel9.setFont(new Font("Dialog", 0, 11));
        jLabel9.setText("Usuário do banco de dados:");

        txtUsuario.setFont(new Font("Dialog", 0, 11));
        txtUsuario.setMinimumSize(new Dimension(4, 21));
        txtUsuario.setPreferredSize(new Dimension(4, 21));

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        // Lays out two columns. Host, port, engine, database and user, with their labels, share
        // the left column. The connection-type controls and the password field sit on the right.
        // The user and password labels share a bottom row.
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel3Layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jPanel3Layout.createSequentialGroup()
                        .add(jPanel3Layout.createParallelGroup(GroupLayout.TRAILING, false)
                            .add(GroupLayout.LEADING, txtBd, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .add(GroupLayout.LEADING, jLabel4)
                            .add(GroupLayout.LEADING, jLabel5)
                            .add(GroupLayout.LEADING, txtPorta, GroupLayout.PREFERRED_SIZE, 127, GroupLayout.PREFERRED_SIZE)
                            .add(GroupLayout.LEADING, jLabel7)
                            .add(GroupLayout.LEADING, txtHost, GroupLayout.PREFERRED_SIZE, 127, GroupLayout.PREFERRED_SIZE)
                            .add(GroupLayout.LEADING, jLabel3)
                            .add(GroupLayout.LEADING, txtUsuario, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .add(txtSgbd, 0, 200, Short.MAX_VALUE))
                        .addPreferredGap(LayoutStyle.UNRELATED)
                        .add(jPanel3Layout.createParallelGroup(GroupLayout.LEADING)
                            .add(GroupLayout.TRAILING, jPanel3Layout.createSequentialGroup()
                                .add(0, 20, Short.MAX_VALUE)
                                .add(lblTipoConexao)
                                .add(95, 95, 95))
                            .add(GroupLayout.TRAILING, txtTipoConexao, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .add(txtSenha, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                    .add(jPanel3Layout.createSequentialGroup()
                        .add(jLabel9)
                        .addPreferredGap(LayoutStyle.RELATED, 94, Short.MAX_VALUE)
                        .add(jLabel8, GroupLayout.PREFERRED_SIZE, 178, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        // Rows stack in the order host, port, engine with connection type, database, then user
        // with password. Each pair placed in a BASELINE group lines up its text.
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel3)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(txtHost, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jLabel5)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(txtPorta, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanel3Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel7)
                    .add(lblTipoConexao))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanel3Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(txtSgbd, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(txtTipoConexao, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jLabel4)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(txtBd, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanel3Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel9)
                    .add(jLabel8))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanel3Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(txtUsuario, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(txtSenha, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pnlAparencia.setBorder(BorderFactory.createTitledBorder(null, "Aparência", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", 0, 11)));
        pnlAparencia.setOpaque(false);

        jLabel10.setFont(new Font("Dialog", 0, 11));
        jLabel10.setText("Look and Feel:");

        txtLookAndFeel.setBackground(new Color(250, 250, 250));
        txtLookAndFeel.setFont(new Font("Dialog", 0, 11));
        // salvarFechar stores the selected index, not the text, under lookandfeel. Reordering or
        // inserting items therefore changes the meaning of values already saved.
        txtLookAndFeel.setModel(new DefaultComboBoxModel<>(new String[]{"Metal", "System Look and Feel", "Motif", "belvevik"}));

        GroupLayout pnlAparenciaLayout = new GroupLayout(pnlAparencia);
        pnlAparencia.setLayout(pnlAparenciaLayout);
        pnlAparenciaLayout.setHorizontalGroup(
            pnlAparenciaLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pnlAparenciaLayout.createSequentialGroup()
                .addContainerGap()
                .add(pnlAparenciaLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(txtLookAndFeel, 0, 408, Short.MAX_VALUE)
                    .add(jLabel10))
                .addContainerGap())
        );
        pnlAparenciaLayout.setVerticalGroup(
            pnlAparenciaLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pnlAparenciaLayout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel10)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(txtLookAndFeel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        GroupLayout pnlCorpoLayout = new GroupLayout(pnlCorpo);
        pnlCorpo.setLayout(pnlCorpoLayout);
        pnlCorpoLayout.setHorizontalGroup(
            pnlCorpoLayout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, jSeparator1, GroupLayout.DEFAULT_SIZE, 460, Short.MAX_VALUE)
            .add(pnlCorpoLayout.createSequentialGroup()
                .addContainerGap()
                .add(pnlCorpoLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(jPanel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(pnlAparencia, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        pnlCorpoLayout.setVerticalGroup(
            pnlCorpoLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pnlCorpoLayout.createSequentialGroup()
                .add(jSeparator1, GroupLayout.PREFERRED_SIZE, 11, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pnlAparencia, GroupLayout.PREFERRED_SIZE, 83, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        getContentPane().add(pnlCorpo, BorderLayout.CENTER);

        pack();
    }

    /**
     * When an Acesso was given and reports it is not yet started, the whole JVM stops with status
     * 0 and no caller gets control back. With no Acesso, or once it has started, the window closes
     * through fechar and the callback runs.
     */
    private void btnFecharActionPerformed(ActionEvent evt) {

        if (acesso != null && !acesso.isIniciado()) {

            System.exit(0);

        } else {

            fechar();

        }

    }

    private void btnOkActionPerformed(ActionEvent evt) {

        salvarFechar();

    }

    /**
     * Runs only for the window's own close control, because dispose() in fechar does not raise
     * windowClosing. Either way the callback runs once per close.
     */
    private void formWindowClosing(WindowEvent evt) {

        if (callback != null) {

            callback.acao();

        }

    }

    /**
     * Only SQL Server (index 2) shows the connection-type label and combo; Firebird, PostgreSQL
     * and any other index hide them. A hidden combo keeps its selection, and salvarFechar still
     * saves it.
     */
    private void txtSgbdActionPerformed(ActionEvent evt) {

        switch (txtSgbd.getSelectedIndex()) {

            case 1: //firebirdsql

                lblTipoConexao.setVisible(false);
                txtTipoConexao.setVisible(false);

                break;

            case 2: //sqlserver

                lblTipoConexao.setVisible(true);
                txtTipoConexao.setVisible(true);

                break;

            default: //postgresql

                lblTipoConexao.setVisible(false);
                txtTipoConexao.setVisible(false);

                break;

        }

    }

    private void txtTipoConexaoActionPerformed(ActionEvent evt) {

    }

    /**
     * F5 closes through fechar only while Cancel is visible, so setCancelarVisible(false) also
     * disables this key. Unlike the Cancel button, this path never reaches System.exit.
     */
    @Override
    public void eventoF5() {

        if (btnFechar.isVisible()) {

            fechar();

        }

    }

    /**
     * F6 saves and closes without checking whether the Ok button is visible.
     */
    @Override
    public void eventoF6() {

        salvarFechar();

    }

    /**
     * Public fields, so callers can reach the buttons directly; btnFechar's visibility also gates
     * F5.
     */
    public JButton btnFechar;
    public JButton btnOk;
    private JLabel jLabel1;
    private JLabel jLabel10;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JLabel jLabel9;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JSeparator jSeparator1;
    private JSeparator jSeparator2;
    private JSeparator jSeparator3;
    private JLabel lblTipoConexao;
    private JPanel pnlAparencia;
    private JPanel pnlCorpo;
    private JTextField txtBd;
    private JTextField txtHost;
    private JComboBox txtLookAndFeel;
    private JTextField txtPorta;
    private JPasswordField txtSenha;
    private JComboBox txtSgbd;
    private JComboBox txtTipoConexao;
    private JTextField txtUsuario;

    /**
     * Optional; when null, closing notifies nobody.
     */
    private Callback callback;
    /**
     * Optional; read only by the Cancel button, to choose between exiting the process and closing
     * the window.
     */
    private Acesso acesso;
    /**
     * Shared settings store, read in the constructor and written and saved by salvarFechar. Both
     * dereference it, so it must not be null.
     */
    private Propriedades propriedades;

    /**
     * Key passed to Util.criptografar32 both when the password is loaded and when it is saved. The
     * field is public and mutable, so both paths use the same value only if nothing reassigns it
     * between them.
     */
    public static int chave = 0x41342;

    /**
     * Order matters: propriedades must be assigned and the components built before
     * carregarConfiguracoes fills them. The callback is stored after initComponents, which does
     * not read it.
     */
    public DlgConfigurarSistema(Callback callback, Acesso acesso, Propriedades propriedades) {

        this.acesso = acesso;
        this.propriedades = propriedades;

        initComponents();

        this.callback = callback;

        carregarConfiguracoes();

        txtHost.requestFocus();

    }

    /**
     * Hiding Cancel also makes eventoF5 do nothing, leaving Ok, F6 or the title-bar close as the
     * ways out.
     */
    public void setCancelarVisible(boolean visivel) {

        btnFechar.setVisible(visivel);

    }

    /**
     * Disposes first and then runs the callback, so the callback sees this window already
     * released. The Ok, Cancel, F5 and F6 paths all end here unless Cancel exits the process.
     */
    private void fechar() {

        this.dispose();

        if (callback != null) {

            callback.acao();

        }

    }

    private void carregarConfiguracoes() {

        // Starts with the connection-type controls hidden; only a stored sqlserver engine turns
        // them on below.
        lblTipoConexao.setVisible(false);
        txtTipoConexao.setVisible(false);

        // A missing host defaults to localhost; the other text fields default to empty.
        txtHost.setText(propriedades.getProperty("host", "localhost"));

        String cam = propriedades.getProperty("bd",null); //se vazio, usa a chave "caminho"

        // A missing or blank bd takes the value of caminho. For example, bd="  " with
        // caminho="/dados/base.fdb" shows /dados/base.fdb. salvarFechar then writes that text as
        // bd and removes caminho.
        if (cam == null || cam.trim().length() == 0) {

            cam = propriedades.getProperty("caminho", "");

        }

        txtBd.setText(cam);
        txtPorta.setText(propriedades.getProperty("porta", ""));

        txtUsuario.setText(propriedades.getProperty("usuario", ""));
        // The stored senha passes through Util.decriptografarHex and then Util.criptografar32 with
        // chave, the reverse of the order used in salvarFechar. A missing key sends an empty
        // string through both calls.
        txtSenha.setText(Util.criptografar32(Util.decriptografarHex(propriedades.getProperty("senha", "")), chave));

        // A missing sgbd defaults to firebirdsql, index 1. An unrecognised value matches no
        // branch, so the combo stays on its initial index 0, PostgreSQL, with the connection type
        // hidden.
        String sgbd = propriedades.getProperty("sgbd", "firebirdsql");

        if (sgbd.equals("postgresql")) {

            txtSgbd.setSelectedIndex(0);

        } else if (sgbd.equals("firebirdsql")) {

            txtSgbd.setSelectedIndex(1);

        } else if (sgbd.equals("sqlserver")) {

            lblTipoConexao.setVisible(true);
            txtTipoConexao.setVisible(true);

            txtSgbd.setSelectedIndex(2);

        }

        // An unknown tipoConexao value matches neither branch and leaves index 0, MSSQLEXPRESS.
        String tipoConexao = propriedades.getProperty("tipoConexao", "MSSQLEXPRESS");

        if (tipoConexao.equals("MSSQLEXPRESS")) {

            txtTipoConexao.setSelectedIndex(0);

        } else if (tipoConexao.equals("SQLEXPRESS")) {

            txtTipoConexao.setSelectedIndex(1);

        }

        int lookandfeel;

        // Non-numeric text makes the conversion throw and falls back to 0. For example, "abc"
        // selects Metal, while "7" is not below the item count of 4, so it is skipped and the
        // initial selection stays.
        try {

            lookandfeel = new Integer(propriedades.getProperty("lookandfeel", "0"));

        } catch (Exception e) {

            lookandfeel = 0;

        }

        if (lookandfeel < txtLookAndFeel.getItemCount()) {

            txtLookAndFeel.setSelectedIndex(lookandfeel);

        }

    }

    /**
     * Only hides or shows the panel; salvarFechar still saves the look-and-feel index from the
     * combo while the panel is hidden.
     */
    public void setConfigAparenciaVisivel(boolean visivel) {

        pnlAparencia.setVisible(visivel);

    }

    /**
     * Copies every field into propriedades, saves and closes. Host, port, database and user are
     * stored exactly as typed, with no checks.
     */
    private void salvarFechar() {

        propriedades.setProperty("host", txtHost.getText());
        propriedades.setProperty("bd", txtBd.getText());

        // Removing caminho leaves bd as the only source for the database field on the next load.
        propriedades.remove("caminho");

        propriedades.setProperty("porta", txtPorta.getText());

        // Stores the index as text, for example "1" for System Look and Feel, which
        // carregarConfiguracoes reads back as an index.
        propriedades.setProperty("lookandfeel", String.valueOf(txtLookAndFeel.getSelectedIndex()));

        String sgbd;

        // Maps the combo index back to the text carregarConfiguracoes expects: 1 gives
        // firebirdsql, 2 sqlserver, anything else postgresql. The SQL Server branch also writes
        // the connection type here.
        switch (txtSgbd.getSelectedIndex()) {

            case 1:

                sgbd = "firebirdsql";
                break;

            case 2:

                String tipoConexao;

                switch (txtTipoConexao.getSelectedIndex()) {

                    case 1:

                        tipoConexao = "SQLEXPRESS";

                        break;

                    default:

                        tipoConexao = "MSSQLEXPRESS";

                        break;

                }

                propriedades.setProperty("tipoConexao", tipoConexao);

                sgbd = "sqlserver";

                break;

            default:

                sgbd = "postgresql";

                break;

        }

        propriedades.setProperty("sgbd", sgbd);

        // The connection type is written again here for every engine, so the key is present
        // whatever engine is chosen. Index 1 gives SQLEXPRESS and anything else MSSQLEXPRESS.
        String tipoConexao;

        switch (txtTipoConexao.getSelectedIndex()) {
            case 1:
                tipoConexao = "SQLEXPRESS";
                break;

            default:
                tipoConexao = "MSSQLEXPRESS";
                break;
        }

        propriedades.setProperty("tipoConexao", tipoConexao);

        propriedades.setProperty("usuario", txtUsuario.getText());

        // getPassword returns a char array, and the loop joins it into one String, so ['a','b']
        // becomes "ab" before encoding.
        char[] sen = txtSenha.getPassword();
        String sen_ = "";

        for (int i = 0; i < sen.length; i++) {

            sen_ += "" + sen[i];

        }

        // Applies criptografar32 with chave and then criptografarHex, the reverse order of the
        // decoding in carregarConfiguracoes. An empty password is still encoded and stored.
        propriedades.setProperty("senha", Util.criptografarHex(Util.criptografar32(sen_, chave)));

        // A failed save is reported through Util.erro and not rethrown. The in-memory propriedades
        // keep the new values, and the window still closes.
        try {

            propriedades.salvar();

        } catch (Exception ex) {

            Util.erro("Falha ao salvar propriedades.", ex);

        }

        fechar();

    }

}
