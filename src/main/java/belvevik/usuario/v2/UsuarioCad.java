/*
 * Shows a Swing form for creating or editing one row of the USUARIO table and saving it together
 * with the user's profile link in USUARIO_SISTEMA, a database login, and a signature image. A save
 * goes through aplicar, which runs either inserir or alterar; both first pass salvar's validation
 * and then write the row from the fields of pnlCentro. After that, aposInserir or aposAlterar link
 * the user to a USUARIO_PERFIL row, set the PostgreSQL role or Firebird user named id_sistema +
 * "$" + upper-case login, and store the signature. The form is reached in three ways: the insert
 * and edit constructors, which are hosted by DlgUsuario, and alterarCadastroUsuario, which opens a
 * modal dialog for the logged-in user's own record. The fields insercao, chave_primaria_valor,
 * senhaAnterior and podeFechar carry state between these steps.
 */
package belvevik.usuario.v2;

import componente.Acesso;
import componente.Callback;
import componente.CampoInvisivel;
import componente.CampoValor;
import componente.EddyConnection;
import componente.BelveVikSource;
import componente.EddyFormattedTextField;
import componente.EddyImagem;
import componente.EddyLinkLabel;
import componente.Util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.firebirdsql.management.FBUser;
import org.firebirdsql.management.FBUserManager;

/**
 * The panel is placed either inside DlgUsuario or inside a JDialog that the self-edit constructor
 * builds, so fechar and dispose must work whether or not principal and callback are set.
 */
public class UsuarioCad extends javax.swing.JPanel {
    
    /**
     * Only builds the components and focuses the login field; acesso stays null, so none of the
     * database methods can run on an instance made this way.
     */
    private UsuarioCad() {
        initComponents();
        txtLogin.requestFocus();
    }
    
    /**
     * Table name used in every generated SELECT, INSERT and UPDATE, and in the nItens row counts.
     */
    private String tabela = "USUARIO";
    /**
     * One key column, so chave_primaria_valor must hold exactly one value; exibirDadosItem rejects
     * any other length.
     */
    private String[] chave_primaria = {"ID_USUARIO"};
    private Acesso acesso;
    /**
     * True only for the insert constructor; aplicar uses it to choose inserir or alterar, and
     * isUnico uses it to decide whether the current id is excluded from the duplicate-login count.
     */
    private boolean insercao;
    private Callback callback;
    /**
     * When true, a successful save clears the fields for another entry instead of closing;
     * btnSalvarActionPerformed is the only place that assigns it, and it assigns false.
     */
    private boolean novoRegistro = false;
    private DlgUsuario principal;
    private String id_orgao;
    /**
     * Set only by the self-edit constructor; alterarSenhaUsuarioSgbd tests it for null to choose
     * how the Firebird password change authenticates.
     */
    private Integer id_usuario_logado;
    private Integer id_perfil_logado;
    /**
     * Key values in the same order as chave_primaria; they are concatenated unquoted into WHERE
     * clauses and parsed with new Integer, so each must be numeric text such as "7".
     */
    private String[] chave_primaria_valor;
    private String id_sistema;
    /**
     * Login of the session user; alterarSenhaUsuarioSgbd compares it with the edited login to
     * decide whether the application must exit.
     */
    private String usuarioLogado;
    /**
     * Password stored in USUARIO_SISTEMA when the form was filled; it decides whether DT_SENHA is
     * stamped, blocks reuse when the password expired, and is the old password for the Firebird
     * fallback.
     */
    private String senhaAnterior;
    private InterfaceDadosExtra interfaceDadosExtra;
    /**
     * When true, salvar requires a new password and fechar ends the JVM once the dialog closes.
     */
    private boolean senhaExpirada = false;
    /**
     * Holds the result of the last salvar call; the window listener in the self-edit constructor
     * reads it when the user tries to close the dialog.
     */
    private boolean podeFechar = false;
    
    /**
     * Para inserir um novo item
     * @param princ
     * @param callback
     * @param acessoRecebido 
     * @param id_sistema
     * @param interfaceDadosExtra 
     * @param id_orgao
     */
    public UsuarioCad(DlgUsuario princ, Callback callback, Acesso acessoRecebido, String id_sistema, InterfaceDadosExtra interfaceDadosExtra, String id_orgao) {
        // Insert path: no key is set and nothing is loaded, so the form starts empty and insercao
        // routes the save to inserir.
        initComponents();
        acesso = acessoRecebido;
        insercao = true;
        principal = princ;
        this.callback = callback;
        this.id_sistema = id_sistema;
        this.id_orgao = id_orgao;
        // Adds the extra panel's body to panInterfaceDadosExtra before the form is shown; a null
        // interface leaves that area empty.
        iniciarInterfaceDadosExtra(interfaceDadosExtra);
        // The signature image is centred and not stretched, so a picture of the required 164x36
        // size is shown as is.
        pnlAssinatura.setCentralizar(true);
        pnlAssinatura.setEsticar(false);
    }
    
    public static void alterarCadastroUsuario(Window parent, Acesso acessoRecebido, String id_sistema, String id_orgao, int id_usuario_logado, int id_perfil_logado) {
        new UsuarioCad(parent, acessoRecebido, id_sistema, id_orgao, id_usuario_logado, id_perfil_logado, false);
    }
    
    public static void alterarCadastroUsuario(Window parent, Acesso acessoRecebido, String id_sistema, String id_orgao, int id_usuario_logado, int id_perfil_logado, boolean senhaExpirada) {
        new UsuarioCad(parent, acessoRecebido, id_sistema, id_orgao, id_usuario_logado, id_perfil_logado, senhaExpirada);
    }
    
    /**
     * Self-edit path: loads the logged-in user's record, then builds and shows a modal JDialog;
     * setVisible at the end blocks, so the static alterarCadastroUsuario methods return only after
     * the dialog is disposed.
     */
    private UsuarioCad(Window parent, Acesso acessoRecebido, String id_sistema, String id_orgao, int id_usuario_logado, int id_perfil_logado, boolean senhaExpirada) {
        initComponents();
        acesso = acessoRecebido;
        insercao = false;
        this.id_sistema = id_sistema;
        this.id_orgao = id_orgao;
        this.id_perfil_logado = id_perfil_logado;
        this.id_usuario_logado = id_usuario_logado;
        // The login of the session user is read from the database so alterarSenhaUsuarioSgbd can
        // tell if the user is changing their own password.
        usuarioLogado = acesso.getPrimeiroValorStr(acesso.getEddyConexao(), "select LOGIN from USUARIO where ID_USUARIO = " + id_usuario_logado);
        this.senhaExpirada = senhaExpirada;
        pnlAssinatura.setCentralizar(true);
        pnlAssinatura.setEsticar(false);
        // The key is the logged-in user's id, so this dialog can only edit that user's own row.
        chave_primaria_valor = new String[]{id_usuario_logado+""};
        // Hides the account-expiry date and the password-renewal interval, so a user editing their
        // own data cannot change them; the spinner still holds the value that exibirDadosItem
        // loaded and is written back on save.
        labExpira.setVisible(false);
        txtDtExpira.setVisible(false);
        labSenhaExpira.setVisible(false);
        txtSenhaExpira.setVisible(false);
        // exibirDadosItem and exibirLogin need chave_primaria_valor, and
        // exibirCamposUsuarioSistema queries by the text of txtLogin, so exibirLogin must run
        // before it.
        exibirDadosItem();
        exibirLogin();
        txtLogin.setEnabled(false);
        exibirCamposUsuarioSistema();
        exibirAssinatura();
        // For an expired password the loaded password is cleared, so the user has to type a new
        // one; salvar then rejects a value equal to senhaAnterior.
        if(senhaExpirada) {
            txtSenha.setText("");
            txtSenha2.setText("");
        }
        final JDialog dialog = new JDialog(parent);
        dialog.setSize(460, 380);
        dialog.setLayout(new BorderLayout());
        dialog.add(this, BorderLayout.CENTER);
        dialog.setLocationRelativeTo(parent);
        dialog.setModal(true);
        dialog.setTitle("Alterar dados pessoais");
        // fechar calls this callback, which disposes the dialog; any callback set earlier is
        // replaced.
        callback = new Callback() {
            public void acao() {
                dialog.dispose();
            }
        };
        // Throws from windowClosing while podeFechar is false, which is the case until salvar
        // succeeds at least once.
        dialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                if(!podeFechar) {
                    throw new RuntimeException("Fechamento cancelado.");
                }
            }
        });
        // Modal call; control stays here until the callback disposes the dialog.
        dialog.setVisible(true);
    }
    
    
    /**
     * Para alterar um item
     * @param princ
     * @param callback
     * @param acessoRecebido 
     * @param chaves
     * @param id_sistema
     * @param usuarioLogado
     * @param interfaceDadosExtra 
     * @param id_orgao
     */
    public UsuarioCad(DlgUsuario princ, Callback callback, Acesso acessoRecebido, String[] chaves, String id_sistema, String usuarioLogado, InterfaceDadosExtra interfaceDadosExtra, String id_orgao) {
        // Edit path inside DlgUsuario: the key values come from the caller and the form is filled
        // from the database before it is shown.
        initComponents();
        acesso = acessoRecebido;
        insercao = false;
        principal = princ;
        this.callback = callback;
        chave_primaria_valor = chaves;
        this.id_sistema = id_sistema;
        this.usuarioLogado = usuarioLogado;
        this.id_orgao = id_orgao;
        exibirDadosItem();
        exibirLogin();
        txtLogin.setEnabled(false);
        exibirCamposUsuarioSistema();
        if(interfaceDadosExtra != null) {
            // The extra interface is filled with the user's id before its body is added; chaves[0]
            // must parse as an integer or new Integer throws NumberFormatException.
            interfaceDadosExtra.preencher(new Integer(chaves[0]));
        }
        iniciarInterfaceDadosExtra(interfaceDadosExtra);
        exibirAssinatura();
    }
    
    /**
     * Stores the interface for aposInserir, aposAlterar and salvar, and places its body in the
     * centre of the reserved panel.
     */
    private void iniciarInterfaceDadosExtra(InterfaceDadosExtra interfaceDadosExtra) {
        this.interfaceDadosExtra = interfaceDadosExtra;
        if(interfaceDadosExtra != null) {
            panInterfaceDadosExtra.add(interfaceDadosExtra.getCorpoExtra(), BorderLayout.CENTER);
        }
    }
    
    /**
     * Hides the panel and detaches it from its container; the JDialog of the self-edit path is
     * disposed separately by its callback.
     */
    private void dispose() {
        this.setVisible(false);
        if(this.getParent() != null) {
            this.getParent().remove(this);
        }
    }
    
    /**
     * Loads the USUARIO row for chave_primaria_valor into the fields of pnlCentro; the column list
     * comes from the names of those fields, and a row count must be exactly one before the row is
     * read.
     */
    private void exibirDadosItem() {
        // With one key column, any key array whose length is not one produces an error message and
        // the panel is removed.
        if(chave_primaria_valor.length != chave_primaria.length) {
            JOptionPane.showMessageDialog(this, "Falha ao alterar. Número de chaves e valores não conferem!", "Erro", JOptionPane.ERROR_MESSAGE);
            dispose();
        }
        else {
            String select = Util.colocarVirgula(Util.obterCampos_nomes(pnlCentro));
            select = "SELECT " + select;
            Vector itens = new Vector();
            // Builds one "column = value" condition per key, such as "ID_USUARIO = 7", which
            // Util.colocarAnd joins into the WHERE clause.
            for (int i=0; i<chave_primaria.length; i++) {
                itens.add(chave_primaria[i] + " = " + chave_primaria_valor[i]);
            }
            String where = Util.colocarAnd(itens);
            String sql = select + " FROM " + tabela + " WHERE " + where;
            System.out.println("SQL para buscar item: " + Util.quotarStr(sql));
            int n = acesso.nItens(tabela, where);
            // Zero or several matching rows stop the load with the count in the message, so the
            // row read below is known to exist.
            if(n != 1) {
                JOptionPane.showMessageDialog(this, "Itens encontrados: " + n + ". Um item único era esperado.", "Erro", JOptionPane.ERROR_MESSAGE);
                dispose();
            }
            else {
                // Holds the monitor of the shared connection while the result set is read, so
                // other code that synchronizes on the same connection waits until the values are
                // copied.
                synchronized(acesso.getEddyConexao()) {
                    ResultSet qry = acesso.getQuery(sql);
                    try {
                        // The result of next is not checked because the count above showed exactly
                        // one row.
                        qry.next();
                        Util.inserirCampos_valores(pnlCentro, qry);
                        // Closing the statement also releases its result set; if any step fails,
                        // the catch shows the error and removes the panel.
                        qry.getStatement().close();
                    }
                    catch (Exception e) {
                        JOptionPane.showMessageDialog(this, "Não foi possível extrair os valores da tabela. Detalhes: " + e, "Erro", JOptionPane.ERROR_MESSAGE);
                        dispose();
                    }
                }
                sql = "select SENHA_EXPIRA from USUARIO";
                int value = acesso.getPrimeiroValorInt(acesso.getEddyConexao(), sql);
                txtSenhaExpira.setValue(value);
            }
        }        
    }

    /**
     * Creates a Firebird login with the SYSDBA password that DlgSysdbaFirebird asks for. It first
     * runs CREATE USER over JDBC; any SQLException, whether from connecting or from the statement,
     * sends it to the FBUserManager service call instead.
     */
    public static void criarUsuarioFirebird(Window parent, Acesso acesso, EddyConnection c, String usuario, String senha) throws SQLException, IOException {
        String senhaSysdba = DlgSysdbaFirebird.getSysdbaPassword(acesso, c, parent);
        // A null answer is treated as no password entered and aborts with IllegalArgumentException
        // before anything is created.
        if (senhaSysdba == null) {
            throw new IllegalArgumentException("Senha do SYSDBA não foi digitada!");
        }
        try {
            Connection csysdba = DriverManager.getConnection(acesso.getUrl(),
                    "SYSDBA", senhaSysdba);
            try {
                // The user name is placed unquoted and the password goes through Util.quotarStr,
                // giving create user <usuario> password <quoted senha>.
                String sql = "create user " + usuario + " password " + Util.quotarStr(senha);
                Statement s = csysdba.createStatement();
                s.executeUpdate(sql);
                s.close();
            } finally {
                csysdba.close();
            }
        } catch (SQLException ex) {
            System.out.println("INFO: Versão do Firebird inferior à 2.5. Usando FBUserManager.");
            FBUserManager um = new FBUserManager();
            um.setUser("SYSDBA");
            um.setHost(acesso.getHost());
            // When the configured port does not parse as an integer, the Firebird default port
            // 3050 is used.
            int porta;
            try {
                porta = new Integer(acesso.getPorta());
            } catch (Exception e) {
                porta = 3050;
            }
            um.setPort(porta);
            um.setPassword(senhaSysdba);
            FBUser usr = new FBUser();
            usr.setUserName(usuario);
            usr.setPassword(senha);
            // Registers the user through the Firebird service manager as SYSDBA.
            um.add(usr);
        }
    }
    
    
    /**
     * Changes a Firebird user's password, with the same SYSDBA prompt and the same
     * JDBC-then-FBUserManager order as criarUsuarioFirebird. The SYSDBA password is asked for even
     * when the fallback will later log in as the user.
     */
    public static void alterarUsuarioFirebird(Window parent, Acesso acesso, boolean alterarSenhaUsuarioLogado, String senhaAnterior, EddyConnection c, String usuario, String senha) throws SQLException, IOException {
        String senhaSysdba = DlgSysdbaFirebird.getSysdbaPassword(acesso, c, parent);
        if (senhaSysdba == null) {
            throw new IllegalArgumentException("Senha do SYSDBA não foi digitada!");
        }
        try {
            Connection csysdba = DriverManager.getConnection(acesso.getUrl(),
                    "SYSDBA", senhaSysdba);
            try {
                String sql = "alter user " + usuario + " password " + Util.quotarStr(senha);
                Statement s = csysdba.createStatement();
                s.executeUpdate(sql);
                s.close();
            } finally {
                csysdba.close();
            }
        } catch (SQLException ex) {
            System.out.println("INFO: Versão do Firebird inferior à 2.5. Usando FBUserManager.");
            FBUserManager um = new FBUserManager();
            // With alterarSenhaUsuarioLogado the fallback logs in as the user, with senhaAnterior
            // as the password, so the user changes their own password; otherwise it uses SYSDBA.
            if(!alterarSenhaUsuarioLogado) {
                um.setUser("SYSDBA");
            }
            else {
                um.setUser(usuario);
            }
            um.setHost(acesso.getHost());
            int porta;
            try {
                porta = new Integer(acesso.getPorta());
            } catch (Exception e) {
                porta = 3050;
            }
            um.setPort(porta);
            if(!alterarSenhaUsuarioLogado) {
                um.setPassword(senhaSysdba);
            }
            else {
                um.setPassword(senhaAnterior);
            }
            FBUser usr = new FBUser();
            usr.setUserName(usuario);
            usr.setPassword(senha);
            // update changes the existing user; add would create a new one.
            um.update(usr);
        }
    }
    
    /**
     * Returns false only when validation fails; a failed SQL statement after validation still
     * returns true.
     */
    private boolean aplicar() {
        if(insercao) {
            return inserir();
        }
        else {
            return alterar();
        }
    }
    
    /**
     * Inserts the USUARIO row and, on success, runs aposInserir and then closes or clears the
     * form. The SELECT * result supplies the table's columns to Util.obterCampos_valores.
     */
    private boolean inserir() {
        ResultSet qry = acesso.getQuery("SELECT * FROM " + tabela);
        if(salvar()) {
            // camposExtrasInserir returns null, so only the LOGIN and SENHA_EXPIRA fields from
            // camposExtrasSalvar are added as invisible fields and included in the insert.
            processarCamposExtras(camposExtrasInserir());
            processarCamposExtras(camposExtrasSalvar());
            Vector campos_valores = Util.obterCampos_valores(pnlCentro, qry, acesso.getSgbd());
            String sql = Util.montarInsert(campos_valores, tabela);
            System.out.println("SQL da insercao: " + Util.quotarStr(sql));
            if(!acesso.executarSQL(sql)) {
                JOptionPane.showMessageDialog(this, "Falha ao salvar!\n\nCausa: " + acesso.getUltimaMensagem(), "Erro", JOptionPane.ERROR_MESSAGE);
                // The invisible fields are removed after a failed insert, so a retry does not add
                // a second LOGIN and SENHA_EXPIRA pair.
                limparCamposInvisiveis();
            }
            else {
                aposInserir();
                if(!novoRegistro) {
                    fechar();
                }
                else {
                    Util.limparCampos(pnlCentro);
                    txtLogin.requestFocus();
                }
            }
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * Runs after the USUARIO insert: passes the new id to the extra interface, creates the
     * database login, links the user to a profile, then stores the signature. The new id is found
     * by upper-case login, which isUnico has kept unique.
     */
    private void aposInserir() {
        if(interfaceDadosExtra != null) {
            interfaceDadosExtra.alterar(acesso.getPrimeiroValorInt(acesso.getEddyConexao(), "select ID_USUARIO from USUARIO where LOGIN = " + Util.quotarStr(txtLogin.getText().toUpperCase())));
        }
        try {
            // For PostgreSQL the role name is quoted so the "$" and upper case are kept; for
            // example, id_sistema "ABC" and login "joao" give the role "ABC$JOAO", created with
            // LOGIN and the typed password.
            if(acesso.getBD().equals("postgresql")) {
                String sql = "CREATE ROLE \"" + id_sistema + "$" + txtLogin.getText().toUpperCase() + "\" CREATEROLE NOINHERIT LOGIN PASSWORD " + Util.quotarStr(txtSenha.getText()) + "";
                acesso.executarSQLbd(sql);
            } else if(acesso.getBD().equals("firebirdsql")) {
                // The Firebird user is created in its own transaction, which is committed on
                // success and closed in every case.
                EddyConnection c = acesso.novaTransacao();
                try {
                    criarUsuarioFirebird((Window) getTopLevelAncestor(), acesso, c, id_sistema + "$" + txtLogin.getText().toUpperCase(), txtSenha.getText());
                    c.commit();
                } finally {
                    c.close();
                }
            }
        } catch (Exception ex) {
            Util.erro("Falha ao criar o usuário no banco de dados.", ex);
            acesso.reconectar();
        }
        String sql = "select ID_USUARIO from USUARIO where LOGIN = " + Util.quotarStr(txtLogin.getText().toUpperCase());
        int id_usuario = acesso.getPrimeiroValorInt(acesso.getEddyConexao(), sql);
        // Takes the first profile with ID_PERFIL <= 0 for this system and, when set, this orgão;
        // if there is none, no USUARIO_SISTEMA row is inserted.
        sql = "select ID_PERFIL from USUARIO_PERFIL where ID_SISTEMA = " + Util.quotarStr(id_sistema) + " and ID_PERFIL <= 0";
        if(id_orgao != null) {
            sql += " and ID_ORGAO = " + Util.quotarStr(id_orgao);
        }
        Integer id_perfil = acesso.getPrimeiroValorInt(acesso.getEddyConexao(), sql);
        if(id_perfil != null) {
            // A date field that is blank after Util.desmascarar with its mask becomes the SQL
            // literal null; otherwise the typed date is converted for the current database.
            String dataExpira = Util.desmascarar(txtDtExpira.getMask(), txtDtExpira.getText()).trim().isEmpty() ? "null" : Util.parseSqlDate(txtDtExpira.getText(), acesso.getSgbd());
            sql = "insert into USUARIO_SISTEMA (ID_PERFIL, ID_USUARIO, SENHA, DT_EXPIRA) values (" + id_perfil + ", " + id_usuario + ", " + Util.quotarStr(txtSenha.getText()) + ", " + dataExpira + ")";
            if(!acesso.executarSQL(sql)) {
                Util.erro("Falha ao associar usuário no perfil.", acesso.getUltimaMensagem());
            }
        }
        // Runs last, so the signature is stored under the id looked up above even if the profile
        // link failed.
        salvarAssinatura(id_usuario);
    }
    
    /**
     * Sets the database-level password to the typed one, using the same id_sistema + "$" + LOGIN
     * name that aposInserir created.
     */
    private void alterarSenhaUsuarioSgbd() {
        String usuario = txtLogin.getText().toUpperCase();
        if (acesso.getBD().equals("postgresql")) {
            String sql = "ALTER ROLE \"" + id_sistema + "$" + usuario + "\" PASSWORD " +  Util.quotarStr(txtSenha.getText());
            acesso.executarSQLbd(sql);
        } else if (acesso.getBD().equals("firebirdsql")) {
            try {
                EddyConnection c = acesso.novaTransacao();
                try {
                    // id_usuario_logado is non-null only in the self-edit dialog, so only there
                    // does the Firebird fallback log in as the user with senhaAnterior.
                    alterarUsuarioFirebird((Window) getTopLevelAncestor(), acesso, id_usuario_logado != null, senhaAnterior, c, id_sistema + "$" + txtLogin.getText().toUpperCase(), txtSenha.getText());
                    c.commit();
                } finally {
                    c.close();
                }
            } catch (Exception ex) {
                // Checked failures are wrapped; aposAlterar catches them, reports them and
                // reconnects.
                throw new RuntimeException(ex);
            }
        }
        
        // When the edited login is the session user and the password differs from the loaded one,
        // the user is warned and the JVM exits, so the new database password takes effect at the
        // next login.
        if(usuarioLogado.equals(usuario) && !senhaAnterior.equals(txtSenha.getText())) {
            Util.mensagemAlerta("A senha do usuário logado no sistema foi alterada. O sistema será finalizado para que as alterações entrem em vigor.");
            System.exit(0);
        }
    }
    
    /**
     * Fills both password fields and the expiry date from the user's USUARIO_SISTEMA link for this
     * system, and this orgão when set, using only the first row found.
     */
    private void exibirCamposUsuarioSistema() {
        String sql =   "select US.SENHA, US.DT_EXPIRA from USUARIO U\n" +
                        "inner join USUARIO_SISTEMA US on US.ID_USUARIO = U.ID_USUARIO\n" +
                        "inner join USUARIO_PERFIL UP on UP.ID_PERFIL = US.ID_PERFIL\n" +
                        "where U.LOGIN = " + Util.quotarStr(txtLogin.getText().toUpperCase()) + " and UP.ID_SISTEMA = " + Util.quotarStr(id_sistema);
        if(id_orgao != null) {
            sql += " and UP.ID_ORGAO = " + Util.quotarStr(id_orgao);
        }
        Vector<Object []> v = acesso.getVector(sql);
        // With no link row, the fields keep their current text and senhaAnterior stays null.
        if(!v.isEmpty()) {
            // Both password fields get the stored value, so salvar's equality check passes when
            // the user leaves them untouched.
            senhaAnterior = Util.extrairStr(v.get(0)[0]);
            txtSenha.setText(senhaAnterior);
            txtSenha2.setText(senhaAnterior);
            // A null DT_EXPIRA clears the date field; otherwise the date is formatted by
            // Util.parseSqlToBrDate.
            Date dt_expira = (v.get(0)[1] == null) ? null : Util.extrairDate(v.get(0)[1], acesso.getSgbd());
            if(dt_expira == null) {
                txtDtExpira.setText("");
            }
            else {
                txtDtExpira.setText(Util.parseSqlToBrDate(dt_expira));
            }
        }
    }
    
    /**
     * Runs after the USUARIO update. It resolves the user's profile, updates or inserts the
     * USUARIO_SISTEMA link with password and expiry, writes SENHA_EXPIRA and commits, stores the
     * signature, and then changes the database password, which may end the JVM.
     */
    private void aposAlterar() {
        try {
            if(interfaceDadosExtra != null) {
                interfaceDadosExtra.alterar(new Integer(chave_primaria_valor[0]));
            }
            String sql =   "select US.ID_PERFIL from USUARIO U\n" +
                            "inner join USUARIO_SISTEMA US on US.ID_USUARIO = U.ID_USUARIO\n" +
                            "inner join USUARIO_PERFIL UP on UP.ID_PERFIL = US.ID_PERFIL\n" +
                            "where U.LOGIN = " + Util.quotarStr(txtLogin.getText().toUpperCase()) + " and UP.ID_SISTEMA = " + Util.quotarStr(id_sistema);
            if(id_orgao != null) {
                sql += " and UP.ID_ORGAO = " + Util.quotarStr(id_orgao);
            }
            boolean msgAdm = false;
            Integer id_perfil = acesso.getPrimeiroValorInt(acesso.getEddyConexao(), sql);
            // No existing link for this system: the first profile with ID_PERFIL < 0 is used, and
            // msgAdm makes a closing message report the link as administrator.
            if(id_perfil == null) {
                String sql2 =   "select UP.ID_PERFIL from USUARIO_PERFIL UP\n" +
                                "where UP.ID_SISTEMA = " + Util.quotarStr(id_sistema) + " " +
                                "and UP.ID_PERFIL < 0";
                if (id_orgao != null) {
                    sql2 += " and UP.ID_ORGAO = " + Util.quotarStr(id_orgao);
                }
                id_perfil = acesso.getPrimeiroValorInt(acesso.getEddyConexao(), sql2);
                msgAdm = true;
            }
            
            EddyConnection c = acesso.getEddyConexao();
            sql = "select SENHA from USUARIO_SISTEMA where ID_USUARIO = " + id_usuario_logado + " and ID_PERFIL = " + id_perfil_logado;   
            String dataExpira = Util.desmascarar(txtDtExpira.getMask(), txtDtExpira.getText()).trim().isEmpty() ? "null" : Util.parseSqlDate(txtDtExpira.getText(), acesso.getSgbd());
             
            String extraDtSenha;
            // DT_SENHA is stamped with the server time only when there was no stored password or
            // the typed one differs; for example, stored "abc" and typed "abc" keep DT_SENHA,
            // while typed "abd" stamps it.
            if (senhaAnterior == null || senhaAnterior.isEmpty() || !txtSenha.getText().equals(senhaAnterior)) {
                extraDtSenha = ", DT_SENHA = " + Util.parseSqlDate(acesso.getHorarioServidor(), acesso.getSgbd());
            } else {
                extraDtSenha = "";
            }
            
            // Yes updates password and expiry on every USUARIO_SISTEMA row of this user, for all
            // systems. No updates only the row for the resolved profile, setting ID_PERFIL to the
            // value it is already matched on.
            if (Util.confirmado("Deseja alterar a senha de todos os sistemas?")) {
               sql =    "UPDATE USUARIO_SISTEMA SET " +  
                        "SENHA = "    + Util.quotarStr(txtSenha.getText())  + ", " +  
                        "DT_EXPIRA = "+ dataExpira + extraDtSenha +  " WHERE ID_USUARIO = " + chave_primaria_valor[0];   
            } else {
               sql =    "UPDATE USUARIO_SISTEMA SET ID_PERFIL = " + id_perfil   + ", " +  
                        "SENHA = "    + Util.quotarStr(txtSenha.getText())  + ", " +  
                        "DT_EXPIRA = "+ dataExpira + extraDtSenha +  " WHERE ID_USUARIO = " + chave_primaria_valor[0] + " AND ID_PERFIL = " + id_perfil;  
            } 
            
            // When the connection obtained earlier reports closed, acesso is asked again before
            // the update runs.
            if(c.isClosed()) {
                c = acesso.getEddyConexao();
            }
            
            // No row updated means the user has no link for that profile, so one is inserted with
            // the current server time as DT_SENHA; this is how the administrator link chosen above
            // is created.
            if(acesso.executarUpdate(c, sql) == 0) {
                sql = "insert into USUARIO_SISTEMA (ID_PERFIL, ID_USUARIO, SENHA, DT_EXPIRA, DT_SENHA) values (" + id_perfil + ", " + chave_primaria_valor[0] + ", " + Util.quotarStr(txtSenha.getText()) + ", " + dataExpira + ", " + Util.parseSqlDate(acesso.getHorarioServidor(), acesso.getSgbd()) + ")";
                if(!acesso.executarSQL(sql)) {
                    Util.erro("Falha ao associar usuário no perfil.", acesso.getUltimaMensagem());
                }
            }
            
            sql = "update USUARIO set SENHA_EXPIRA = " + txtSenhaExpira.getValue();
            c.createStatement().executeUpdate(sql);
            // Makes permanent the statements run on c, including the USUARIO_SISTEMA update.
            c.commit();
            
            salvarAssinatura(Util.extrairInteiro(chave_primaria_valor[0])); // antes de alterarSenhaUsuarioSgbd, que pode encerrar o sistema
            try {
                alterarSenhaUsuarioSgbd();
            } catch (Exception ex) {
                Util.erro("Falha ao alterar a senha do usuário no banco de dados.", ex);
                acesso.reconectar();
            }
            
            if (msgAdm) {
                Util.mensagemAlerta("Como o usuário não estava previamente relacionado a um perfil, o sistema o vinculou como ADMINISTRADOR.");
            }
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * Updates the USUARIO row identified by chave_primaria_valor from pnlCentro's fields plus the
     * LOGIN and SENHA_EXPIRA invisible fields, then runs aposAlterar and closes or clears the
     * form.
     */
    private boolean alterar() {
        ResultSet qry = acesso.getQuery("SELECT * FROM " + tabela);
        Vector itens = new Vector();
        for (int i=0; i<chave_primaria.length; i++) {
            itens.add(chave_primaria[i] + " = " + chave_primaria_valor[i]);
        }
        String where = Util.colocarAnd(itens);
        if(salvar()) {
            processarCamposExtras(camposExtrasSalvar());
            Vector campos_valores = Util.obterCampos_valores(pnlCentro, qry, acesso.getSgbd());
            String sql = Util.montarUpdate(campos_valores, tabela, where);
            System.out.println("SQL da alteracao: " + Util.quotarStr(sql));
            // The invisible fields are removed as soon as the UPDATE text is built and before it
            // runs, so they never build up across saves, whatever the outcome.
            limparCamposInvisiveis();
            if(!acesso.executarSQL(sql)) {
                JOptionPane.showMessageDialog(this, "Falha ao salvar!\n\nCausa: " + acesso.getUltimaMensagem(), "Erro", JOptionPane.ERROR_MESSAGE);
            }
            else {
                aposAlterar();
                if(!novoRegistro) {
                    fechar();
                }
                else {
                    Util.limparCampos(pnlCentro);
                    txtLogin.requestFocus();
                }
            }
            return true;
        }
        else {
            return false;
        }
    }
    

    /**
     * With an expired password the application ends here, on save or cancel. Otherwise the
     * callback runs, the panel is detached, and DlgUsuario is told to show its user panel.
     */
    private void fechar() {
        if(senhaExpirada) {
            System.exit(0);
        }
        if(callback != null) {
            callback.acao();
        }
        dispose();
        if(principal != null) {
            principal.exibirPanelUsuario();
        }
    }
    
    /**
     * Counts USUARIO rows whose LOGIN equals the upper-case typed login; when editing, the current
     * ID_USUARIO is excluded. For example, editing id 7 with "joao" while id 9 already has JOAO
     * gives a count of 1 and false.
     */
    private boolean isUnico() {
        boolean out = false;
        String val = Util.formatarValor(Types.VARCHAR, txtLogin.getText().toUpperCase(), acesso.getSgbd());
        boolean verificar;
        if(insercao) {
            verificar = true;
        }
        else {
            if(!chave_primaria_valor[0].equals(val)) {
                verificar = true;
            }
            else {
                verificar = false;
            }
        }
        if(verificar) {
            String sql = "LOGIN = " + val;
            if(!insercao) {
                sql += " and ID_USUARIO <> " + chave_primaria_valor[0];
            }
            int c = acesso.nItens(tabela, sql);
            out = (c == 0);
        }
        else {
            out = true;
        }
        return out;
    }
    
    /**
     * Valida os dados e retorna true se passou pela validacao.
     */
    private boolean salvar() {    
        boolean out = true;
        // Each stripped copy is compared with the original below; any difference means the text
        // held one of the listed characters.
        String semCaracteresEspeciaisUser = Util.desmascarar("?$/\\ %&*()!@#'", txtLogin.getText());
        String semCaracteresEspeciaisSenha = Util.desmascarar("?$/\\ %&*()!@#çÇ´;.,'~", txtSenha.getText());
        if(!isUnico()) {
            JOptionPane.showMessageDialog(this, "Esse login já está cadastrado!", "AtenÇão", JOptionPane.WARNING_MESSAGE);
            out = false;
        }
        else if(txtLogin.getText().length() == 0) {
            JOptionPane.showMessageDialog(this, "É necessário digitar um login.", "Atenção", JOptionPane.WARNING_MESSAGE);
            out = false;
        }
        else if(txtSenha.getText().length() > 15) {
            Util.mensagemAlerta("Senha maior de 15 caracteres");
            out = false;
        }
        else if(insercao && !txtLogin.getText().equals(semCaracteresEspeciaisUser)) {
            Util.mensagemAlerta("O login não pode ter espaço e nem caracteres especiais!");
            out = false;
        }
        else if(!txtSenha.getText().equals(semCaracteresEspeciaisSenha)) {
            Util.mensagemAlerta("A senha não pode ter espaço e nem caracteres especiais!");
            out = false;
        }
        else if(!Util.desmascarar(txtDtExpira.getMask(), txtDtExpira.getText()).trim().isEmpty() && !Util.isDate(txtDtExpira.getText(), acesso.getSgbd())) {
            Util.mensagemAlerta("Digite uma data de expiração válida!");
            out = false;
        }
        else if(txtNome.getText().length() == 0) {
            JOptionPane.showMessageDialog(this, "É necessário digitar um nome.", "Atenção", JOptionPane.WARNING_MESSAGE);
            out = false;
        }
        else if(!Util.cpfValido(Util.desmascarar("###.###.###-##", txtCPF.getText()))) {
            JOptionPane.showMessageDialog(this, "O CPF digitado é inválido!", "Atenção", JOptionPane.WARNING_MESSAGE);
            out = false;
        }
        else if(!txtSenha.getText().equals(txtSenha2.getText())) {
            JOptionPane.showMessageDialog(this, "As senhas digitadas não conferem!", "Atenção", JOptionPane.WARNING_MESSAGE);
            out = false;
        }
        else if(acesso.getBD().equals("firebirdsql") && txtSenha.getText().length() == 0) {
            Util.mensagemAlerta("É necessário digitar uma senha!");
            out = false;
        }
        else if(senhaExpirada && txtSenha.getText().equals(senhaAnterior)) {
            Util.mensagemAlerta("É necessário digitar uma senha diferente!");
            out = false;
        }
        else if(interfaceDadosExtra != null) {
            out = interfaceDadosExtra.podeSalvar();
        }
        // Recorded so the self-edit dialog's window listener knows whether the last save attempt
        // passed validation.
        podeFechar = out;
        return out;
    }
    
    /**
     * Ao salvar, os campos extras invisiveis são inseridos, simulando outras tabelas
     * Mas, é recomendavel remover antes do fim do salvar, para não dar conflito no proximo uso
     */
    private void limparCamposInvisiveis() {
        List<Component> l = new ArrayList<Component>();
        for (int i=0; i<pnlCentro.getComponentCount(); i++) {
            Component c = pnlCentro.getComponent(i);
            if(c instanceof CampoInvisivel) {
                l.add(c);
            }
        }
        for (Component c : l) {
            pnlCentro.remove(c);
        }
    }
    
    /**
     * Cria componentes invisíveis caso seja necessário salvar dados em outras tabelas
     */
    private void processarCamposExtras(CampoValor[] c) {
        if(c != null) {
            CampoInvisivel[] ci = new CampoInvisivel[c.length];
            for(int i=0; i < ci.length; i++) {
                ci[i] = new CampoInvisivel();
                ci[i].setInfo(c[i].getValor());
                ci[i].setName(c[i].getCampo());
                pnlCentro.add(ci[i]);
            }
            
        }
    }
    
    /**
     * Retorna nome do campo e valor que será salvo.
     */
    private CampoValor[] camposExtrasSalvar() {
        CampoValor[] out = null;
        out = new CampoValor[2];
        out[0] = new CampoValor(txtLogin.getText().toUpperCase(), "LOGIN");
        out[1] = new CampoValor(String.valueOf(txtSenhaExpira.getValue()), "SENHA_EXPIRA");
        return out;
    }
    
    /**
     * Retorna nome do campo e valor que será salvo. Executa somente se for uma inserção
     */
    private CampoValor[] camposExtrasInserir() {
        CampoValor[] out = null;
        return out;
    }
    
    /**
     * Reads the login for the current key into txtLogin; the next call is not checked, so the row
     * must exist.
     */
    private void exibirLogin() {
        String sql = "SELECT LOGIN FROM USUARIO WHERE ID_USUARIO = " +chave_primaria_valor[0];
        BelveVikSource.Query qry = acesso.newQuery(sql);
        qry.next();
        txtLogin.setText(qry.getString(1));
    }
    
    /**
     * Lets the user pick an image file, reads all of it into memory and shows it as the signature;
     * an image that is not 164 pixels wide and 36 high is rejected and cleared.
     */
    private void trocarAssinatura() {
        JFileChooser arquivo = new JFileChooser();
        int i = arquivo.showOpenDialog(arquivo);
        if(i == JFileChooser.APPROVE_OPTION) {
            String cam = arquivo.getSelectedFile().getAbsoluteFile().toString();
            byte[] bs;
            FileInputStream arq;
            int bread;
            try {
                File f = new File(cam);
                arq = new FileInputStream(f);
                byte[] buffer = new byte[4096];
                // The array is sized from the file length before reading, and each chunk of up to
                // 4096 bytes is copied at lastindex, the running total of bytes read.
                bs = new byte[(int) f.length()];
                try {
                    int lastindex = 0;
                    while((bread=arq.read(buffer))!=-1) {
                        System.arraycopy(buffer, 0, bs, lastindex, bread);
                        lastindex += bread;
                    }
                }
                catch(IOException e) {
                    JOptionPane.showMessageDialog(this, "Falha ao ler arquivo.", "Erro", JOptionPane.ERROR_MESSAGE);
                }
                if(bs != null) {
                    pnlAssinatura.setImageBytes(bs);
                    pnlAssinatura.repaint();
                    ImageIcon i2 = pnlAssinatura.getImageIcon();
                    // Height must be 36 and width 164; for example a 200x50 image triggers the
                    // message and limparAssinatura.
                    if(i2.getIconHeight() != 36 || i2.getIconWidth() != 164) {
                        Util.mensagemAlerta("A dimensão da imagem da assinatura deve ser 36x164!");
                        limparAssinatura();
                    }
                }
                else {
                    JOptionPane.showMessageDialog(this, "Falha ao carregar imagem.", "Erro", JOptionPane.ERROR_MESSAGE);
                }
                try {
                    arq.close();
                }
                catch (IOException e) {
                    System.out.println("Falha ao fechar arquivo. " + e);
                }
            }
            catch (FileNotFoundException e) {
                JOptionPane.showMessageDialog(this, "Arquivo não encontrado!", "Erro", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
    
    /**
     * Empties the image, so the next salvarAssinatura writes null to ASSINATURA.
     */
    private void limparAssinatura() {
        pnlAssinatura.setImageBytes(null);
        pnlAssinatura.repaint();
    }
    
    /**
     * Writes the current image bytes, or null, to ASSINATURA through a bound parameter and commits
     * on the shared connection. Errors are reported but not rethrown, so the rest of the save is
     * not undone.
     */
    private void salvarAssinatura(int id_usuario) {
        String sql = "UPDATE USUARIO SET ASSINATURA = ? WHERE ID_USUARIO = " + id_usuario;
        byte[] bytes = pnlAssinatura.getImageBytes();
        PreparedStatement pstm = acesso.prepareStatement(sql);
        try {
            pstm.setBytes(1, bytes);
            pstm.execute();
            acesso.getEddyConexao().commit();
        }
        catch(SQLException e) {
            Util.erro("Falha ao salvar a assinatura.", e);
        }
        finally {
            try { pstm.close(); } catch(SQLException e) {}
        }
    }
    
    /**
     * Loads ASSINATURA for the current key into the image panel; any failure is only printed,
     * leaving the panel empty.
     */
    private void exibirAssinatura() {
        String sql = "SELECT ASSINATURA FROM USUARIO WHERE ID_USUARIO = " + chave_primaria_valor[0];
        ResultSet qry = acesso.getQuery(sql);
        try {
            if(qry.next()) {
                byte[] bytes = qry.getBytes(1);
                pnlAssinatura.setImageBytes(bytes);
                pnlAssinatura.invalidate();
            }
            qry.getStatement().close();
        } catch (Exception e) {
            System.out.println("Falha ao obter brasao. " + e);
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        // Creates the form's components; the setName values of the fields in pnlCentro are the
        // column names they are paired with when the form is read from or written to USUARIO.
        pnlTopo = new javax.swing.JPanel();
        jLabel8 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        jSeparator1 = new javax.swing.JSeparator();
        pnlCentro = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        txtLogin = new javax.swing.JTextField();
        jLabel2 = new javax.swing.JLabel();
        txtNome = new javax.swing.JTextField();
        txtCPF = new EddyFormattedTextField();
        jLabel9 = new javax.swing.JLabel();
        jLabel10 = new javax.swing.JLabel();
        txtRG = new javax.swing.JTextField();
        jLabel11 = new javax.swing.JLabel();
        txtCPF1 = new EddyFormattedTextField();
        txtCPF2 = new EddyFormattedTextField();
        jLabel12 = new javax.swing.JLabel();
        jLabel4 = new javax.swing.JLabel();
        txtSenha = new javax.swing.JPasswordField();
        txtSenha2 = new javax.swing.JPasswordField();
        jLabel5 = new javax.swing.JLabel();
        pnlAssinatura = new EddyImagem();
        jLabel13 = new javax.swing.JLabel();
        eddyLinkLabel1 = new EddyLinkLabel();
        eddyLinkLabel2 = new EddyLinkLabel();
        labExpira = new javax.swing.JLabel();
        txtDtExpira = new EddyFormattedTextField();
        panInterfaceDadosExtra = new javax.swing.JPanel();
        labSenhaExpira = new javax.swing.JLabel();
        txtSenhaExpira = new javax.swing.JSpinner();
        txtNome1 = new javax.swing.JTextField();
        jLabel6 = new javax.swing.JLabel();
        pnlBaixo = new javax.swing.JPanel();
        jSeparator5 = new javax.swing.JSeparator();
        btnCancelar = new javax.swing.JButton();
        btnSalvar = new javax.swing.JButton();

        setLayout(new java.awt.BorderLayout());

        pnlTopo.setBackground(new java.awt.Color(255, 255, 255));
        pnlTopo.setFont(new java.awt.Font("Dialog", 0, 11));
        pnlTopo.setPreferredSize(new java.awt.Dimension(100, 32));

        jLabel8.setFont(new java.awt.Font("Dialog", 1, 11));
        jLabel8.setText("Dados do usuário");

        org.jdesktop.layout.GroupLayout pnlTopoLayout = new org.jdesktop.layout.GroupLayout(pnlTopo);
        pnlTopo.setLayout(pnlTopoLayout);
        pnlTopoLayout.setHorizontalGroup(
            pnlTopoLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnlTopoLayout.createSequentialGroup()
                .add(10, 10, 10)
                .add(jLabel8)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 400, Short.MAX_VALUE)
                .add(jLabel3)
                .addContainerGap())
            .add(org.jdesktop.layout.GroupLayout.TRAILING, jSeparator1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 516, Short.MAX_VALUE)
        );
        pnlTopoLayout.setVerticalGroup(
            pnlTopoLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, pnlTopoLayout.createSequentialGroup()
                .add(pnlTopoLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jLabel8, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 22, Short.MAX_VALUE)
                    .add(jLabel3))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jSeparator1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(3, 3, 3))
        );

        add(pnlTopo, java.awt.BorderLayout.NORTH);

        pnlCentro.setBackground(new java.awt.Color(255, 255, 255));

        jLabel1.setFont(new java.awt.Font("Dialog", 1, 11));
        jLabel1.setText("Login:");

        txtLogin.setFont(new java.awt.Font("Dialog", 1, 11));
        // An empty name keeps the login out of the named columns; its value reaches USUARIO
        // through the LOGIN field that camposExtrasSalvar adds.
        txtLogin.setName(""); // NOI18N
        txtLogin.setPreferredSize(new java.awt.Dimension(69, 21));

        jLabel2.setFont(new java.awt.Font("Dialog", 1, 11));
        jLabel2.setText("Nome:");

        txtNome.setFont(new java.awt.Font("Dialog", 1, 11));
        txtNome.setName("NOME"); // NOI18N
        txtNome.setPreferredSize(new java.awt.Dimension(69, 21));

        txtCPF.setFont(new java.awt.Font("Dialog", 0, 11));
        // salvar removes the CPF mask with the same string before checking the CPF, so the two
        // must stay equal.
        txtCPF.setMask("###.###.###-##");
        txtCPF.setName("CPF"); // NOI18N
        txtCPF.setPreferredSize(new java.awt.Dimension(153, 21));

        jLabel9.setFont(new java.awt.Font("Dialog", 0, 11));
        jLabel9.setText("CPF:");

        jLabel10.setFont(new java.awt.Font("Dialog", 0, 11));
        jLabel10.setText("RG:");

        txtRG.setFont(new java.awt.Font("Dialog", 0, 11));
        txtRG.setName("RG"); // NOI18N
        txtRG.setPreferredSize(new java.awt.Dimension(69, 21));
        // Each key release passes through txtRGKeyReleased, which limits the RG to 18 characters.
        txtRG.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                txtRGKeyReleased(evt);
            }
        });

        jLabel11.setFont(new java.awt.Font("Dialog", 0, 11));
        jLabel11.setText("Fone 1:");

        txtCPF1.setFont(new java.awt.Font("Dialog", 0, 11));
        // The two phone fields are stored in FONE1 and FONE2.
        txtCPF1.setMask("(##) ####-####");
        txtCPF1.setName("FONE1"); // NOI18N
        txtCPF1.setPreferredSize(new java.awt.Dimension(153, 21));

        txtCPF2.setFont(new java.awt.Font("Dialog", 0, 11));
        txtCPF2.setMask("(##) ####-####");
        txtCPF2.setName("FONE2"); // NOI18N
        txtCPF2.setPreferredSize(new java.awt.Dimension(153, 21));

        jLabel12.setFont(new java.awt.Font("Dialog", 0, 11));
        jLabel12.setText("Fone 2:");

        jLabel4.setFont(new java.awt.Font("Dialog", 0, 11));
        jLabel4.setText("Senha:");

        txtSenha.setFont(new java.awt.Font("Dialog", 0, 11));

        txtSenha2.setFont(new java.awt.Font("Dialog", 0, 11));

        jLabel5.setFont(new java.awt.Font("Dialog", 0, 11));
        jLabel5.setText("Confirmar senha:");

        pnlAssinatura.setBorder(javax.swing.BorderFactory.createEtchedBorder(0, new java.awt.Color(122, 138, 153), new java.awt.Color(255, 255, 255)));

        org.jdesktop.layout.GroupLayout pnlAssinaturaLayout = new org.jdesktop.layout.GroupLayout(pnlAssinatura);
        pnlAssinatura.setLayout(pnlAssinaturaLayout);
        pnlAssinaturaLayout.setHorizontalGroup(
            pnlAssinaturaLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(0, 178, Short.MAX_VALUE)
        );
        pnlAssinaturaLayout.setVerticalGroup(
            pnlAssinaturaLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(0, 61, Short.MAX_VALUE)
        );

        jLabel13.setBackground(new java.awt.Color(250, 250, 250));
        jLabel13.setFont(new java.awt.Font("Dialog", 0, 11));
        jLabel13.setText("Assinatura do responsável:");

        eddyLinkLabel1.setBackground(new java.awt.Color(250, 250, 250));
        eddyLinkLabel1.setText("Trocar");
        eddyLinkLabel1.setFont(new java.awt.Font("Dialog", 0, 11));
        eddyLinkLabel1.setOpaque(false);
        eddyLinkLabel1.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                eddyLinkLabel1MouseReleased(evt);
            }
        });

        eddyLinkLabel2.setBackground(new java.awt.Color(250, 250, 250));
        eddyLinkLabel2.setText("Limpar");
        eddyLinkLabel2.setFont(new java.awt.Font("Dialog", 0, 11));
        eddyLinkLabel2.setOpaque(false);
        eddyLinkLabel2.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                eddyLinkLabel2MouseClicked(evt);
            }
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                eddyLinkLabel2MouseReleased(evt);
            }
        });

        labExpira.setFont(new java.awt.Font("Dialog", 0, 11));
        labExpira.setForeground(new java.awt.Color(0, 51, 204));
        labExpira.setText("Expira em:");

        txtDtExpira.setForeground(new java.awt.Color(0, 51, 204));
        txtDtExpira.setFont(new java.awt.Font("Dialog", 0, 11));
        // The same mask is read back with getMask when blank dates are detected in salvar,
        // aposInserir and aposAlterar.
        txtDtExpira.setMask("##/##/####");
        txtDtExpira.setName("");
        txtDtExpira.setPreferredSize(new java.awt.Dimension(153, 21));

        panInterfaceDadosExtra.setOpaque(false);
        panInterfaceDadosExtra.setLayout(new java.awt.BorderLayout());

        labSenhaExpira.setFont(new java.awt.Font("Dialog", 0, 11));
        labSenhaExpira.setText("A senha expira a cada (dias):");

        txtSenhaExpira.setFont(new java.awt.Font("Dialog", 0, 11));
        // Renewal interval in days: starts at 30, minimum 1, no maximum, step 1.
        txtSenhaExpira.setModel(new javax.swing.SpinnerNumberModel(Integer.valueOf(30), Integer.valueOf(1), null, Integer.valueOf(1)));

        txtNome1.setFont(new java.awt.Font("Dialog", 1, 11));
        // This field holds the EMAIL column.
        txtNome1.setName("EMAIL"); // NOI18N
        txtNome1.setPreferredSize(new java.awt.Dimension(69, 21));

        jLabel6.setFont(new java.awt.Font("Dialog", 0, 11));
        jLabel6.setText("E-mail:");

        org.jdesktop.layout.GroupLayout pnlCentroLayout = new org.jdesktop.layout.GroupLayout(pnlCentro);
        pnlCentro.setLayout(pnlCentroLayout);
        pnlCentroLayout.setHorizontalGroup(
            pnlCentroLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(panInterfaceDadosExtra, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .add(pnlCentroLayout.createSequentialGroup()
                .addContainerGap()
                .add(pnlCentroLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(pnlCentroLayout.createSequentialGroup()
                        .add(jLabel13)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 30, Short.MAX_VALUE)
                        .add(labSenhaExpira)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                        .add(txtSenhaExpira, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 178, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                    .add(pnlCentroLayout.createSequentialGroup()
                        .add(pnlCentroLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(jLabel6)
                            .add(jLabel9)
                            .add(jLabel11)
                            .add(jLabel2)
                            .add(jLabel1))
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(pnlCentroLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(txtNome1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .add(pnlCentroLayout.createSequentialGroup()
                                .add(txtCPF, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 148, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .add(jLabel10)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                                .add(txtRG, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 178, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                            .add(pnlCentroLayout.createSequentialGroup()
                                .add(txtLogin, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 132, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .add(labExpira)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                .add(txtDtExpira, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 84, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                            .add(pnlCentroLayout.createSequentialGroup()
                                .add(txtCPF1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 148, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .add(jLabel4)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                                .add(txtSenha, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 178, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                            .add(org.jdesktop.layout.GroupLayout.TRAILING, txtNome, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                    .add(pnlCentroLayout.createSequentialGroup()
                        .add(pnlAssinatura, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(pnlCentroLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(eddyLinkLabel2, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 40, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(eddyLinkLabel1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 40, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                        .add(0, 0, Short.MAX_VALUE))
                    .add(pnlCentroLayout.createSequentialGroup()
                        .add(jLabel12)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(txtCPF2, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 148, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(jLabel5)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                        .add(txtSenha2, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 178, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        pnlCentroLayout.setVerticalGroup(
            pnlCentroLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnlCentroLayout.createSequentialGroup()
                .addContainerGap()
                .add(pnlCentroLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jLabel1)
                    .add(txtLogin, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(txtDtExpira, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(labExpira))
                .add(9, 9, 9)
                .add(pnlCentroLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jLabel2)
                    .add(txtNome, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pnlCentroLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jLabel6)
                    .add(txtNome1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pnlCentroLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(txtCPF, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(jLabel9)
                    .add(txtRG, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(jLabel10))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pnlCentroLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(txtCPF1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(jLabel11)
                    .add(txtSenha, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(jLabel4))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pnlCentroLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(txtCPF2, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(jLabel12)
                    .add(txtSenha2, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(jLabel5))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pnlCentroLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(txtSenhaExpira, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(labSenhaExpira)
                    .add(jLabel13))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(pnlCentroLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(pnlAssinatura, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(pnlCentroLayout.createSequentialGroup()
                        .add(eddyLinkLabel1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(eddyLinkLabel2, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(panInterfaceDadosExtra, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 69, Short.MAX_VALUE)
                .addContainerGap())
        );

        add(pnlCentro, java.awt.BorderLayout.CENTER);

        pnlBaixo.setBackground(new java.awt.Color(255, 255, 255));

        jSeparator5.setBackground(new java.awt.Color(238, 238, 238));

        btnCancelar.setBackground(new java.awt.Color(250, 250, 250));
        btnCancelar.setFont(new java.awt.Font("Dialog", 0, 11));
        btnCancelar.setMnemonic('C');
        btnCancelar.setLabel("Cancelar");
        btnCancelar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelarActionPerformed(evt);
            }
        });

        btnSalvar.setBackground(new java.awt.Color(250, 250, 250));
        btnSalvar.setFont(new java.awt.Font("Dialog", 0, 11));
        btnSalvar.setMnemonic('F');
        btnSalvar.setText("Salvar & Fechar");
        btnSalvar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSalvarActionPerformed(evt);
            }
        });

        org.jdesktop.layout.GroupLayout pnlBaixoLayout = new org.jdesktop.layout.GroupLayout(pnlBaixo);
        pnlBaixo.setLayout(pnlBaixoLayout);
        pnlBaixoLayout.setHorizontalGroup(
            pnlBaixoLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jSeparator5, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 516, Short.MAX_VALUE)
            .add(pnlBaixoLayout.createSequentialGroup()
                .addContainerGap()
                .add(btnSalvar)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(btnCancelar, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 95, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(292, Short.MAX_VALUE))
        );
        pnlBaixoLayout.setVerticalGroup(
            pnlBaixoLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnlBaixoLayout.createSequentialGroup()
                .add(jSeparator5, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 2, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(pnlBaixoLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(btnSalvar)
                    .add(btnCancelar))
                .addContainerGap())
        );

        add(pnlBaixo, java.awt.BorderLayout.SOUTH);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Trims the RG to its first 18 characters after each key release; for example, typing a 19th
     * character keeps characters 1 to 18. Text changed without a key event, such as a mouse paste,
     * is not trimmed.
     */
    private void txtRGKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_txtRGKeyReleased
        if(txtRG.getText().length() > 18) {
            txtRG.setText(txtRG.getText().substring(0, 18));
        }
    }//GEN-LAST:event_txtRGKeyReleased

    /**
     * Closes without saving; with an expired password this ends the application.
     */
    private void btnCancelarActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCancelarActionPerformed
        fechar();
    }//GEN-LAST:event_btnCancelarActionPerformed

    /**
     * The form closes only when validation passes and the SQL succeeds; otherwise it stays open
     * with the message shown.
     */
    private void btnSalvarActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSalvarActionPerformed
        novoRegistro = false;
        aplicar();
    }//GEN-LAST:event_btnSalvarActionPerformed

    private void eddyLinkLabel1MouseReleased(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_eddyLinkLabel1MouseReleased
        trocarAssinatura();
    }//GEN-LAST:event_eddyLinkLabel1MouseReleased

    /**
     * Nothing happens on click; clearing the signature is bound to mouse release.
     */
    private void eddyLinkLabel2MouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_eddyLinkLabel2MouseClicked
        
    }//GEN-LAST:event_eddyLinkLabel2MouseClicked

    /**
     * Clears only the image on screen; the stored signature changes on the next successful save.
     */
    private void eddyLinkLabel2MouseReleased(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_eddyLinkLabel2MouseReleased
        limparAssinatura();
    }//GEN-LAST:event_eddyLinkLabel2MouseReleased


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnCancelar;
    private javax.swing.JButton btnSalvar;
    private EddyLinkLabel eddyLinkLabel1;
    private EddyLinkLabel eddyLinkLabel2;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel10;
    private javax.swing.JLabel jLabel11;
    private javax.swing.JLabel jLabel12;
    private javax.swing.JLabel jLabel13;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JLabel jLabel9;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JSeparator jSeparator5;
    private javax.swing.JLabel labExpira;
    private javax.swing.JLabel labSenhaExpira;
    private javax.swing.JPanel panInterfaceDadosExtra;
    private EddyImagem pnlAssinatura;
    private javax.swing.JPanel pnlBaixo;
    /**
     * Holds every field that the load and save SQL is built from, including the invisible ones
     * added while saving.
     */
    private javax.swing.JPanel pnlCentro;
    private javax.swing.JPanel pnlTopo;
    private EddyFormattedTextField txtCPF;
    private EddyFormattedTextField txtCPF1;
    private EddyFormattedTextField txtCPF2;
    private EddyFormattedTextField txtDtExpira;
    private javax.swing.JTextField txtLogin;
    private javax.swing.JTextField txtNome;
    private javax.swing.JTextField txtNome1;
    private javax.swing.JTextField txtRG;
    private javax.swing.JPasswordField txtSenha;
    private javax.swing.JPasswordField txtSenha2;
    private javax.swing.JSpinner txtSenhaExpira;
    // End of variables declaration//GEN-END:variables

}
