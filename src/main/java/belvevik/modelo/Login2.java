/*
 * Builds a login window that connects to the database as soon as it is constructed, prepares the
 * base data, and then checks the typed user against the tables USUARIO, USUARIO_SISTEMA and
 * USUARIO_PERFIL. The constructor sets the look and feel, builds the components and connects with
 * the credentials from the properties. The first successful connection registers the system, makes
 * sure an ADMIN user exists with a profile for every organ, and then calls the subclass hook
 * aposConectar. A successful logar runs the version check and aposLogar, then reconnects as the
 * per-system database user "id_sistema$LOGIN", creating that user if the reconnect fails. The
 * fields acesso and transacao hold the shared connection, and the flag sair decides whether
 * closing the window ends the process.
 */
package belvevik.modelo;

import componente.Acesso;
import componente.Callback;
import componente.EddyConnection;
import componente.EddyStatement;
import componente.HotkeyFrame;
import componente.Propriedades;
import componente.Util;
import componente.Versao;

import belvevik.modelo.abstrato.ModeloAtualizarEstruturaBdAbstrato;
import belvevik.sql.Funcao;
import belvevik.usuario.v2.UsuarioCad;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import org.firebirdsql.gds.ISCConstants;
import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Janela de login do sistema.
 * Recebe como parametros o nome do sistema e um objeto da classe <b>Propriedades</b>
 * com a configuracao do banco de dados, conecta automaticamente e valida o usuario.<br><br>
 * 
 * O método <b>aposLogar</b> deve ser implementado e não deve ser utilizado algum componente swing nem interface.
 */
public abstract class Login2 extends HotkeyFrame {

    /**
     * Este método é executado após a conexão ser estabelecida com o banco de dados.
     * ATENÇÃO: neste método não deve ser utilizado código relacionados a interface.
     * @param acessoTemp
     * @param tc 
     */
    public abstract void aposConectar(Acesso acessoTemp, EddyConnection tc);

    /**
     * Called by logar only after a row matched the typed user and password and rotinasVersao let
     * the run go on. It gets the ID_USUARIO and ID_PERFIL of that row. It runs before sair is
     * cleared and before the reconnect as the per-system user. Any exception it throws is reported
     * as a login failure, and the window is closed in every case.
     */
    public abstract void aposLogar(Acesso acessoTemp, EddyConnection tc, int idUsuario, int idPerfil);

    /**
     * Checked first by logar, so returning false makes F6, Ok and Enter do nothing at all.
     */
    public abstract boolean permitirLogar();
    
    /**
     * Counts failed attempts. Starting at 0, the first three wrong logins raise it to 3, and the
     * fourth ends the process with code 0.
     */
    private int n_tent=0; /* Variável numero de tentativas de acesso */
    private Propriedades propriedades;
    /**
     * Keys the rows in SISTEMA, VERSAO and USUARIO_PERFIL, and is the prefix of database user
     * names such as "id_sistema$ADMIN".
     */
    private String id_sistema;
    private Versao versao;
    /**
     * Minimum version this build requires in the database. When the stored MIN_VERSAO is lower,
     * rotinasVersao writes this value.
     */
    private Versao versaoMinima;
    /**
     * True only while the constructor is running.
     */
    private boolean iniciando;
    private ModeloAtualizarEstruturaBdAbstrato atualizadorEstruturaBd;
    /**
     * When true, formWindowClosed ends the process. A successful login clears it, and so does
     * opening the configuration dialog, so that disposing the window does not exit. The dialog
     * callback sets it back to true after it reconnects.
     */
    private boolean sair=true;
    private String nomeSistema;
    /**
     * Optional organ filter that logar adds as P.ID_ORGAO. When null, a profile of any organ
     * matches.
     */
    private String id_orgao;
    /**
     * Makes aposConectar run for the first successful connection only. conectar is called again by
     * logarSgbd and after reconfiguration.
     */
    private boolean aposConectarJaExecutado  = false;



    /**
     * The F6 hotkey does the same as the Ok button.
     */
    @Override
    protected void eventoF6() {
        logar();
    }

    /**
     * F5 does the same as Cancelar. fechar disposes the window, and because sair is still true the
     * close ends the process.
     */
    @Override
    protected void eventoF5() {
        fechar();
    }
 
    /**
     * Hook that subclasses can override. It runs before conectar, so the window is centered before
     * conectar can make it visible.
     */
    protected void aposInstanciar() {        
        centralizar();
    }
    
    /**
     * Reads "lookandfeel" from the properties: 1 is the system look and feel, 2 is Motif, 3 is
     * Tonic, and any other number is Metal. A failed setLookAndFeel is only printed. The
     * configuration callback calls this again so that a changed setting applies before it
     * reconnects.
     */
    private void configurarLookAndFeel() {
        int lookandfeel = new Integer(propriedades.getProperty("lookandfeel", "0"));
        try {
            switch (lookandfeel) {
                case 1: UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());break;             
                case 2: UIManager.setLookAndFeel("com.sun.java.swing.plaf.motif.MotifLookAndFeel");break;              
                case 3: UIManager.setLookAndFeel("com.digitprop.tonic.TonicLookAndFeel");break;              
                default: UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
            }
        } catch (Exception ex) {ex.printStackTrace();}
    }
    
    /**
     * Cria uma janela de login e conecta ao banco de dados automaticamente
     * @param nomeSistema utilizado para registrar o sistema
     * @param propriedades propriedades com a configuracao do sistema e do banco de dados
     * @param idSistema para versao
     * @param versao versão do sistema (projeto).
     * @param versaoMinima versao minima do sistema no banco de dados.
     * @param atualizadorEstruturaBd atualizador da estrutura do banco de dados.
     */
    
    public Login2(String nomeSistema, Propriedades propriedades, String idSistema, Versao versao, Versao versaoMinima, ModeloAtualizarEstruturaBdAbstrato atualizadorEstruturaBd) {
        this.iniciando =true;
        this.propriedades = propriedades;
        id_sistema = idSistema;
        this.atualizadorEstruturaBd = atualizadorEstruturaBd;
        this.versaoMinima = versaoMinima;
        this.versao = versao;
        this.nomeSistema = nomeSistema;
        
        // The look and feel is set before initComponents creates the components, so they are built
        // with its UI delegates.
        configurarLookAndFeel();
        initComponents();
        // Must follow initComponents, because it moves the panels created there into a new content
        // pane.
        buildContentPane();
        setTitle(nomeSistema+" ver. "+versao.getVersao()+" - Login");
        aposInstanciar();
        // Connects with the stored credentials. On success the window is shown. On failure the
        // configuration dialog opens instead and this window is disposed.
        conectar();
        
        // Runs after conectar, so the last login is filled in even when the window was already
        // made visible.
        exibirUltimoUsuario();
        
        this.iniciando =false;
    }
    
    /**
     * Caso usa a propriedade "ultimo_usuario" e ela nao for vazia
     * sera atribuido o valor retornado para a caixa de texto referente ao login.
     */
    private void exibirUltimoUsuario() {
        // Without properties the field stays empty.
        if(propriedades!=null) {
            String ultimoUsuario = propriedades.getProperty("ultimo_usuario");
            // A missing or blank value leaves the field untouched. selectAll still runs, so typing
            // replaces whatever text is there.
            if(ultimoUsuario != null && ultimoUsuario.trim().length() != 0)
                txtLogin.setText(ultimoUsuario);
            txtLogin.selectAll();
        }
    }
    
    /**
     * O ultimo login utilizado serah gravado no arquivo de propriedades, nela serah utilizado o tag "ultimo_usuario"
     */
    
    private void salvarUltimoUsuario() {
        // Stores the trimmed login as typed, while logar compares an uppercased copy. Write errors
        // are only printed and do not stop the login.
        if(propriedades!=null) {
            try {
                propriedades.setProperty("ultimo_usuario", txtLogin.getText().trim());
                propriedades.salvar();
            } catch (FileNotFoundException ex) {ex.printStackTrace();}
              catch (IOException ex) {ex.printStackTrace();}
        }
    }
    
    /**
     * Reads the MIN_VERSAO stored for this system. When that value is above the running build's
     * integer version, for example 120 against 115, it alerts and exits with code 109. With no row
     * the value stays 0, so any positive versaoMinima is then written through
     * Funcao.setVersaoMinima and committed on transacao. A failed commit is only printed.
     */
    private void rotinasVersao() {    
        if(versaoMinima!=null && versao!=null) {
            int versaoMinima_ = 0;
            try {
                String sql = "select MIN_VERSAO from VERSAO where SISTEMA = "+Util.quotarStr(id_sistema);
                ResultSet qry = transacao.createEddyStatement().executeQuery(sql);
                if(qry.next()) {
                    versaoMinima_ = qry.getInt(1);
                    
                    if(versaoMinima_ > versao.getIntValue()) {
                        Util.mensagemAlerta("O sistema est\u00e1 desatualizado! Atualize antes de prosseguir.\nVers\u00e3o m\u00ednima suportada: "+
                                Util.mascarar("#.#.##", versaoMinima_+"")+"\nVers\u00e3o atual: "+versao.getVersao());
                        System.exit(109);
                    }
                }
                // Reached only when the process did not exit, and it closes the statement behind
                // the query.
                qry.getStatement().close();
            } catch (Exception e) {
                // Any failure, including one raised inside the alert, becomes a RuntimeException.
                // logar reports it as a login failure and closes the window.
                throw new RuntimeException(e);
            }

            if(versaoMinima_<versaoMinima.getIntValue()) {
                    Funcao.setVersaoMinima(transacao,versaoMinima, id_sistema);
                    try {
                        transacao.commit();
                    } catch (SQLException ex) {
                        ex.printStackTrace();
                    }
            }           
        }
    }
    
    /**
     * Se a conexao com o banco de dados foi estabelecida ou nao
     * @return verdadeiro se conectado
     */
    
    public boolean conectado() {
        // Delegates to acesso. This is valid only after conectar has created acesso.
        return acesso.isIniciado();
    }
 
    /**
     * Closes the current transaction. A failure to close shows the cause and ends the process with
     * code 110.
     */
    private void finalizarTransacao() {
        if(transacao!=null) {
            try { transacao.close(); } 
            catch (SQLException ex) {
                Util.mensagemErro("Falha ao finalizar transa\u00e7\u00e3o.\n\nCausa: '"+ex.getMessage()+"'");
                System.exit(110);
            }
        }
    }
    
    /**
     * dispose fires windowClosed, which ends the process unless sair was cleared before.
     */
    private void fechar() {
        finalizarTransacao();
        dispose();
    }   
    
    /**
     * The system row is registered before verificarExistenciaAdmin, whose queries are keyed by
     * id_sistema. The subclass hook runs last and receives the transaction that is already open.
     */
    private void aposConectar() {
        if(atualizadorEstruturaBd!=null) { 
        
        }
        
        verificarCadastroSistema();
        verificarExistenciaAdmin();
        aposConectar(acesso, transacao);
    }
    
    /* Registra o sistema no banco de dados caso ainda nao esteja cadastrado */
    private void verificarCadastroSistema() {
        try {
            // Uses the connection from acesso.getEddyConexao, not transacao, and commits only when
            // an insert was made. Any error shows its message and ends the process with code 455.
            String sql = "select count(ID_SISTEMA) from SISTEMA where ID_SISTEMA = "+Util.quotarStr(id_sistema);
            EddyConnection c = acesso.getEddyConexao();
            int qtde = acesso.getPrimeiroValorInt(c, sql);
            if(qtde==0) {
                sql = "insert into SISTEMA (ID_SISTEMA, NOME) values ("+Util.quotarStr(id_sistema)+", "+Util.quotarStr(nomeSistema)+")";
                acesso.executarUpdate(c, sql);
                c.commit();
            }
            
        } catch (Exception ex) {
            ex.printStackTrace();
            Util.mensagemErro("Falha ao registrar sistema no banco de dados.\n\nCausa:\n"+ex.getMessage());
            System.exit(455);
        }
    }
    
    /**
     * The database user comes from "usuario". The "senha" property is hex-decoded and re-encrypted
     * with criptografar32 under DlgConfigurarSistema.chave. Any error in that chain leaves the
     * password empty, so conectar then fails and reports the error.
     */
    private void conectar() {
        String usr = getPropriedades().getProperty("usuario");
        String sen;
    
        try {
            sen = Util.criptografar32(Util.decriptografarHex(getPropriedades().getProperty("senha", "")), DlgConfigurarSistema.chave);
        } catch (Exception e) {
            sen = "";
        }
        
        // With the interface flag set, a failure shows a dialog and opens the configuration
        // instead of throwing.
        conectar(usr, sen, true);
        
        // Shown only when connected. Otherwise the configuration dialog is what remains on screen.
        if(conectado()) setVisible(true);
    }

    /**
     * 
     * @param usr usuario de banco de dados
     * @param sen senha do usuario de banco de dados
     * @param comInterface se é para exibir caixas de dialogo caso não conecte. Se falso, lança uma exceção.
     */

    private void conectar(String usr, String sen, boolean comInterface) {
        // Created lazily, and kept across reconnects so that its last error code and message stay
        // readable.
        if(acesso==null) {
            acesso = new Acesso();
        }

        String encode;
        String drv;
        // "postgresql" uses UTF-8 and "firebirdsql" uses ISO8859_1. Any other value, such as
        // "sqlserver", falls through to the SQL Server driver with UTF-8.
        String sgbd = getPropriedades().getProperty("sgbd", "firebirdsql");

        if(sgbd.equals("postgresql")) {
            encode = "UTF-8";
            drv = "org.postgresql.Driver";
        } else if(sgbd.equals("firebirdsql")) {
            encode = "ISO8859_1";
            drv = "org.firebirdsql.jdbc.FBDriver";
        } else {
            encode = "UTF-8";
            drv = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        }

        String host = getPropriedades().getProperty("host", "localhost");

        // A non-blank "bd" wins. Otherwise "caminho" is used, with a local Firebird file as its
        // default.
        String cam = getPropriedades().getProperty("bd", null);

        if(cam==null || cam.trim().length()==0)
            cam = getPropriedades().getProperty("caminho", "./belvevik.fdb");

        String port = getPropriedades().getProperty("porta", "");
        String tipoConexao = propriedades.getProperty("tipoConexao", "MSSQLEXPRESS");

        // On failure the cause shown depends on the driver. For Firebird the last error code
        // selects a message: code 0 means incomplete parameters, isc_login means wrong
        // credentials, and so on, with the driver's own message as the fallback. For SQL Server,
        // code -1 gives an empty cause.
        if(!acesso.conectar(drv, host, cam, port, usr, sen, encode, sgbd, tipoConexao)) {
            String causa;
            if(sgbd.equals("firebirdsql")) {
                switch(acesso.getUltimoCodigoErro()) {
                    case 0: causa = "Par\u00e2metros de conex\u00e3o incompletos. "
                            + "Verifique a configura\u00e7\u00e3o do servidor de banco de dados.";break;                    
                    case ISCConstants.isc_login: causa = "Senha ou usu\u00e1rio do banco de dados incorretos!";break;
                    case ISCConstants.isc_io_error: causa = "O caminho do banco de dados est\u00e1 incorreto ou "
                            + "o servidor n\u00e3o possui permiss\u00e3o para acess\u00e1-lo!";break;
                    case ISCConstants.isc_wrong_ods: causa = "A estrutura do banco de dados n\u00e3o \u00e9 suportada. "
                            + "O banco de dados pode ter sido criado por "
                            + "uma vers\u00e3o mais atual do Firebird (servidor).";break;
                    case ISCConstants.isc_network_error: causa = "O host especificado n\u00e3o foi encontrado. "
                            + "Verifique se seu computador est\u00e1 ligado corretamente na rede,\n"
                            + "as configura\u00e7\u00f5es de seu firewall e se o servidor est\u00e1 ligado!";break;
                    default: causa = acesso.getUltimaMensagem();
                }
            }  else if(sgbd.equals("sqlserver")) {
                switch(acesso.getUltimoCodigoErro()) {
                    case -1 : causa = "";break;
                    default: causa = acesso.getUltimaMensagem();
                }
            } else {
               causa = acesso.getUltimaMensagem();
            }

            // Without the interface flag the raw driver message is thrown, so logarSgbd can catch
            // it and create the user.
            if(!comInterface) throw new RuntimeException(acesso.getUltimaMensagem());
            System.out.println(acesso.getUltimaMensagem());
            Util.mensagemErro("Falha ao conectar.\n\nCausa: '"+causa+"'");
            // configurar disposes this window and leaves the configuration dialog to reconnect.
            configurar();
        } else {
            // A fresh transaction replaces transacao on each successful connect.
            transacao = acesso.novaTransacao();
            
            // The flag is set before aposConectar runs.
            if(!aposConectarJaExecutado) {
                aposConectarJaExecutado = true;
                aposConectar();
            }
        }
    }
    
    /**
     * pnlExtra uses BorderLayout, so each call puts c in the center, and a later call takes the
     * place of an earlier one in the layout. Hiding and showing the panel makes it lay out and
     * repaint with the new child.
     */
    public void setExtra(Component c) {
        pnlExtra.add(c);
        pnlExtra.setVisible(false);
        pnlExtra.setVisible(true);
    }
    
    /**
     * Reconnects as the per-system user. If that fails, the user is created or its password is
     * reset, and the connect is tried again. Both spare transactions are opened on the current
     * connection before any reconnect: c1 serves the create attempt and c2 the alter attempt. The
     * finally block closes both on every path. A successful first connect returns at once. An
     * unknown database kind throws IllegalArgumentException, which logar reports.
     */
    private void logarSgbd(String usuario, String senha) {
        EddyConnection c1 = acesso.novaTransacao(); 
        EddyConnection c2 = acesso.novaTransacao();        
      
        try {
            conectar(usuario, senha, false);
        } catch(Exception ex) {
            if(acesso.getBD().equals("postgresql")) {
                // Inside the password literal, single quotes are doubled. The role name is quoted
                // as an identifier.
                String sql = "CREATE ROLE "+quotarIdentificadorPostgres(usuario)+" CREATEROLE NOINHERIT LOGIN PASSWORD '"+senha.replace("'", "''")+"'";
                try {
                    c1.createEddyStatement().executeUpdate(sql);
                    c1.commit();
                    conectar(usuario, senha, false);
                    return;
                } catch(Exception ex_) {
                    ex_.printStackTrace();
                    
                    // Reached when CREATE ROLE or the connect after it failed. This path resets
                    // the password of the role instead.
                    sql = "ALTER ROLE "+quotarIdentificadorPostgres(usuario)+" CREATEROLE NOINHERIT LOGIN PASSWORD '"+senha.replace("'", "''")+"'";
                    try {
                        c2.createEddyStatement().executeUpdate(sql);
                        c2.commit();
                        conectar(usuario, senha, false);
                        return;
                    } catch(Exception ex__) {
                        ex__.printStackTrace();
                        // When both the create and the alter attempts fail, the process ends with
                        // code 456.
                        Util.mensagemErro("Há um problema com o usuário digitado. Contacte o administrador do sistema!");
                        System.exit(456);
                        return;
                    }
                }
            }
        
            if(acesso.getBD().equals("firebirdsql")) {
                try {
                    // Firebird follows the same order as PostgreSQL: create through UsuarioCad,
                    // then alter through UsuarioCad with c2, then exit with code 456.
                    UsuarioCad.criarUsuarioFirebird(this, acesso,c1, usuario, senha);
                    conectar(usuario, senha, false);
                    return;
                } catch(Exception ex_) {
                    ex_.printStackTrace();
                    try {
                        UsuarioCad.alterarUsuarioFirebird(this, acesso, false, null, c2, usuario, senha);
                        conectar(usuario, senha, false);
                        return;
                    } catch(Exception ex__) {
                        ex__.printStackTrace();
                        Util.mensagemErro("Há um problema com o usuário digitado. Contacte o administrador do sistema!");
                        System.exit(456);
                        return;                        
                    }
                }                
            }
            
            if(acesso.getBD().equals("sqlserver")) {                
                String sql = "";
                try {
                    // Removes every occurrence of "id_sistema$", so "CONT$ADMIN" with id_sistema
                    // "CONT" becomes "ADMIN". The connect at the end also uses this stripped name.
                    usuario = usuario.replace(""+id_sistema+"$", "");
                    sql = "SELECT * FROM sys.sysusers where name = "+Util.quotarStr(usuario);
                    ResultSet rs = c1.createEddyStatement().executeQuery(sql, false);
                    
                    // The database user exists: skip creation and just connect.
                    if(!rs.next()) {
                        sql = "SELECT * FROM syslogins where loginname = "+Util.quotarStr(usuario);                       
                        ResultSet rsLogin = c1.createEddyStatement().executeQuery(sql, false);
                        
                        // The server login is created only when it is missing. The database user
                        // and the DML grant on schema dbo follow in either case.
                        if(!rsLogin.next()) {
                            sql = "CREATE LOGIN "+quotarIdentificadorSqlServer(usuario)+" WITH PASSWORD='"+senha.replace("'", "''")+"', DEFAULT_DATABASE=[master], CHECK_EXPIRATION=ON, CHECK_POLICY=ON";
                            c1.createEddyStatement().executeUpdate(sql, false);
                            c1.commit();
                        }
                        
                        sql = "CREATE USER "+quotarIdentificadorSqlServer(usuario)+" FOR LOGIN "+quotarIdentificadorSqlServer(usuario)+";";
                        c1.createEddyStatement().executeUpdate(sql, false);
                        c1.commit();
                        
                        sql = "GRANT SELECT,UPDATE,INSERT,DELETE ON SCHEMA::dbo TO "+quotarIdentificadorSqlServer(usuario)+";";
                        c1.createEddyStatement().executeUpdate(sql, false);
                        c1.commit();
                    }
                    
                    // Any error in this branch is swallowed, so a failed connect here still
                    // returns normally to logar.
                    conectar(usuario, senha, false);
                } catch(Exception e) {
                    
                }
                
                return;
            }
            // Reached for a database kind not handled above, after the first connect failed.
            throw new IllegalArgumentException("Banco de dados desconhecido.");
        } finally {
            try {c1.close();}
            catch(Exception e) {}
            
            try {c2.close();}
            catch(Exception e) {}
        }
    }
    
    /**
     * Wraps the name in double quotes and doubles any embedded ones, so a"b becomes "a""b".
     */
    private static String quotarIdentificadorPostgres(String nome) {
        return "\"" + nome.replace("\"", "\"\"") + "\"";
    }

    /**
     * Wraps the name in brackets and doubles any closing bracket, so a]b becomes [a]]b].
     */
    private static String quotarIdentificadorSqlServer(String nome) {
        return "[" + nome.replace("]", "]]") + "]";
    }
    
    /* Verificar se ha um administrador cadastrado */
    private void verificarExistenciaAdmin() {
        // The ADMIN lookup is case-insensitive, and a null result is treated as no row. Only in
        // that case is a database user "id_sistema$ADMIN" created with a fixed default password:
        // by SQL on PostgreSQL, through UsuarioCad on Firebird, and not at all on other servers. A
        // failure there resets the connection and the method goes on. The USUARIO row is then
        // inserted and its id re-read.
        EddyConnection c = transacao;
        try {
            String sql = "select ID_USUARIO from USUARIO where upper(LOGIN) = 'ADMIN'";
            Integer id_usuario = acesso.getPrimeiroValorInt(acesso.getEddyConexao(), sql);
            if(id_usuario==null) {
                
                try {
                    if(acesso.getBD().equals("postgresql")) {
                        sql = "CREATE ROLE \""+id_sistema+"$ADMIN\" CREATEROLE NOINHERIT LOGIN PASSWORD 'SENHA_PADRAO'";
                        acesso.executarSQLbd(sql);
                    } else
                    if(acesso.getBD().equals("firebirdsql")) {
                        UsuarioCad.criarUsuarioFirebird(this, acesso, c, id_sistema+"$ADMIN", "SENHA_PADRAO");
                    }
                } catch(Exception ex){acesso.reconectar();ex.printStackTrace();}
                
                sql = "insert into USUARIO (LOGIN, NOME) values ('ADMIN', 'Administrador')";
                acesso.executarSQLbd(sql);
                sql = "select ID_USUARIO from USUARIO where upper(LOGIN) = 'ADMIN'";
                id_usuario = acesso.getPrimeiroValorInt(c, sql);
            }
            
            // For each organ, ensures this system has a profile with ID_PERFIL <= 0, then links
            // ADMIN to it.
            sql = "select ID_ORGAO from CONTABIL_ORGAO";
            ResultSet rs = c.createEddyStatement().executeQuery(sql);
            try {
                while(rs.next()) {
                    String id_orgao = rs.getString(1);
                    
                    sql = "select count(ID_PERFIL) from USUARIO_PERFIL where ID_PERFIL <= 0 and ID_SISTEMA = "+Util.quotarStr(id_sistema)+" and ID_ORGAO = "+Util.quotarStr(id_orgao);
                    int count = acesso.getPrimeiroValorInt(acesso.getEddyConexao(), sql);
                    if(count==0) {
                        // The new id is the lowest non-positive ID_PERFIL over the whole table
                        // minus 1, or 0 when none exists, because coalesce gives 1 and 1 - 1 = 0.
                        // With 0 and -1 present, the next one is -2.
                        sql = "insert into USUARIO_PERFIL (ID_PERFIL, ID_ORGAO, NOME, ID_SISTEMA) values ((select coalesce(min(ID_PERFIL), 1) - 1 from USUARIO_PERFIL where ID_PERFIL <= 0), "+Util.quotarStr(id_orgao)+", 'Administrador', "+Util.quotarStr(id_sistema)+")";
                        acesso.executarSQLbd(sql);                
                    }

                    sql = "select ID_PERFIL from USUARIO_PERFIL where ID_PERFIL <= 0 and ID_SISTEMA = "+Util.quotarStr(id_sistema)+" and ID_ORGAO = "+Util.quotarStr(id_orgao);
                    // If several non-positive profiles match, the first value returned is used.
                    int id_perfil = acesso.getPrimeiroValorInt(acesso.getEddyConexao(), sql);

                    sql = "select count(ID_USUARIO) from USUARIO_SISTEMA where ID_USUARIO = "+id_usuario+" and ID_PERFIL = "+id_perfil;
                    count = acesso.getPrimeiroValorInt(acesso.getEddyConexao(), sql);
                    if(count==0) {
                        try {
                            // The drop is attempted before each insert. A failure only resets the
                            // connection, and the insert below still runs.
                            sql = "ALTER TABLE usuario_sistema DROP CONSTRAINT \"usuario_sistema_id_usuario_key\" RESTRICT";
                            acesso.executarSQLbd(sql);
                        } catch(Exception ex){acesso.reconectar();}                    
                        sql = "insert into USUARIO_SISTEMA (ID_USUARIO, ID_PERFIL, SENHA) values ("+id_usuario+", "+id_perfil+", 'SENHA_PADRAO')";
                        acesso.executarSQLbd(sql);
                    }                
                }
            } finally {
                // The organ query's statement is closed even when a step inside the loop throws.
                // Any error in the method ends the process with code 445.
                rs.getStatement().close();
            }
       
        } catch (Exception ex) {
            ex.printStackTrace();
            Util.mensagemErro("Falha ao verificar exist\u00eancia de administrador.");
            System.exit(445);
        }
    }
    
    
    /**
     * Must be called before the user confirms, because logar reads it when it builds the query.
     */
    public void setId_orgao(String id_orgao) {
        this.id_orgao = id_orgao;
    }
    
    private void logar() {
        if(!permitirLogar())
            return;
        
        StringBuffer sen = new StringBuffer(15);
        char[] ca_sen = txtSenha.getPassword();
        // The login is uppercased, for example to match the stored 'ADMIN', while the password is
        // compared exactly as typed against US.SENHA.
        String usr = txtLogin.getText().toUpperCase();
        
        for(int i=0; i<ca_sen.length; i++) {
            sen.append(ca_sen[i]);
        }
        
        ResultSet qry = null;
        EddyStatement stm = null;
        try {
            stm = new EddyStatement(transacao, transacao.getSgbd());
            String sql = "SELECT U.NOME, US.ID_PERFIL, U.ID_USUARIO, US.DT_EXPIRA, US.DT_SENHA, U.SENHA_EXPIRA FROM USUARIO U\n" +
                         "INNER JOIN USUARIO_SISTEMA US ON US.ID_USUARIO = U.ID_USUARIO\n" +
                         "INNER JOIN USUARIO_PERFIL P ON P.ID_PERFIL = US.ID_PERFIL\n" +
                         " WHERE P.ID_SISTEMA = "+Util.quotarStr(id_sistema)+" AND U.LOGIN = "+Util.quotarStr(usr)+" AND US.SENHA = "+Util.quotarStr(sen);
                                 
            // With no organ set, a profile of any organ with the right user and password matches,
            // and only the first row is used.
            if (id_orgao!=null) sql += " AND P.ID_ORGAO = "+Util.quotarStr(id_orgao);                            
            qry = stm.executeQuery(sql);                                
            
            if (qry.next()) {
                // The comparison uses server time. An expired login returns with the window still
                // open and does not count as a failed attempt.
                if (qry.getDate("DT_EXPIRA") != null) {
                    if (acesso.getHorarioServidor().getTime() >= qry.getDate("DT_EXPIRA").getTime()) {                            
                        Util.mensagemAlerta("Seu Login está expirado! Contate o administrador do sistema.");
                        return;
                    }
                }
                
                // A null DT_SENHA counts as 0 days. The division truncates, so 29.9 days gives 29.
                // With the password changed 45 days ago and SENHA_EXPIRA at 30, 45 >= 30 forces
                // the change dialog. A SENHA_EXPIRA of 0 disables the check.
                long now = acesso.getHorarioServidor().getTime();
                long lastUpdate = qry.getDate("DT_SENHA") == null?now:qry.getDate("DT_SENHA").getTime();
                int daysBetween = (int)((now - lastUpdate) / (24*60*60*1000));
        
                if(qry.getInt("SENHA_EXPIRA") != 0) { 
                    if(daysBetween >= qry.getInt("SENHA_EXPIRA")) {
                        Util.mensagemInformacao("Sua senha expirou! É necessário alterá-la.");
                        UsuarioCad.alterarCadastroUsuario(this, acesso, id_sistema, id_orgao, qry.getInt("ID_USUARIO"), qry.getInt("ID_PERFIL"), true);
                    }
                }
        
                try {
                    int idUsuario = qry.getInt("ID_USUARIO"), idPerfil = qry.getInt("ID_PERFIL"); // o commit de rotinasVersao fecha qry no Firebird
                    // The version check comes before the hook. A build that is too old exits here,
                    // before the subclass ever sees the user.
                    rotinasVersao();
                    aposLogar(acesso, transacao, idUsuario, idPerfil);
                    // Cleared before fechar, so closing the window after a good login does not end
                    // the process.
                    sair = false;
                    salvarUltimoUsuario();
                    // Reconnects as "id_sistema$LOGIN" with the typed password, creating the
                    // database user if needed.
                    logarSgbd(id_sistema+"$"+usr, sen.toString());
                } catch(Exception ex) {                        
                    Util.erro("Falha ao logar.", ex);
                } finally {
                    // The window is closed after a match whether the steps above succeeded or
                    // failed.
                    fechar();
                } 
            } else {

                // Counting starts at 0, so the exit happens on the fourth wrong try.
                if (n_tent >= 3) {
                    Util.mensagemAlerta("Usuário ou senha inválido. Número de tentativas esgotado.");
                    System.exit(0);
                } else {
                    Util.mensagemAlerta("Usuário ou senha inválido.");
                    n_tent++;                        
                }
            }
        } catch (Exception ex) {
            // Query errors are reported, the window stays open, and the attempt is not counted.
            ex.printStackTrace();
            Util.mensagemErro("Falha ao logar.\n\nCausa:\n"+ex.getMessage());
        } finally {
            try {if(stm != null) stm.close();}
            catch(Exception e) {}
        }
    }
    
    /**
     * sair is cleared first, so the dispose below does not end the process. The callback reapplies
     * the look and feel, drops any live connection and runs conectar again, which can reopen this
     * dialog on a new failure. On success it shows this window and sets sair back to true.
     * aposConectar runs again only if no earlier connection had succeeded.
     */
    private void configurar() {
        sair = false;
        DlgConfigurarSistema dlg = new DlgConfigurarSistema(
            new Callback() {public void acao() {
                configurarLookAndFeel();
                if(acesso.isIniciado()) {
                    acesso.desconectar();
                }
                conectar();
                
                if(acesso.isIniciado()) {
                    setVisible(true);
                    sair = true;
                }
            }}, acesso, getPropriedades()
        );   
        
        dlg.setLocationRelativeTo(this);
        dlg.setVisible(true);
        dispose();
    }  
    

    /** This method is called from within the constructor to
     * initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        // Builds the panels, buttons and layout of the window. The listeners it attaches forward
        // to the form handlers defined further down.
        pnlSuperior = new JPanel();
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        lblIcone = new JLabel();
        pnlCorpo = new JPanel();
        jSeparator1 = new JSeparator();
        jLabel3 = new JLabel();
        txtSenha = new JPasswordField();
        txtLogin = new JTextField();
        jLabel4 = new JLabel();
        jPanel2 = new JPanel();
        jButton2 = new JButton();
        jButton3 = new JButton();
        jButton1 = new JButton();
        jSeparator2 = new JSeparator();
        pnlExtra = new JPanel();

        // Closing the window disposes it and fires windowClosed, where sair decides whether the
        // process exits.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);
        addWindowFocusListener(new WindowFocusListener() {
            public void windowGainedFocus(WindowEvent evt) {
                formWindowGainedFocus(evt);
            }
            public void windowLostFocus(WindowEvent evt) {
            }
        });
        addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent evt) {
                formWindowClosed(evt);
            }
            public void windowOpened(WindowEvent evt) {
                formWindowOpened(evt);
            }
        });

        pnlSuperior.setBackground(new Color(255, 255, 255));
        pnlSuperior.setPreferredSize(new Dimension(100, 65));

        jLabel1.setFont(new Font("Dialog", 1, 14));
        jLabel1.setText("LOGIN");

        jLabel2.setFont(new Font("Dialog", 0, 12));
        jLabel2.setText("Informe o usuário e senha");

        lblIcone.setIcon(new ImageIcon(getClass().getResource("/belvevik/img/cadeado_47.png"))); // NOI18N

        GroupLayout pnlSuperiorLayout = new GroupLayout(pnlSuperior);
        pnlSuperior.setLayout(pnlSuperiorLayout);
        pnlSuperiorLayout.setHorizontalGroup(
            pnlSuperiorLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pnlSuperiorLayout.createSequentialGroup()
                .addContainerGap()
                .add(pnlSuperiorLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(jLabel1)
                    .add(jLabel2))
                .addPreferredGap(LayoutStyle.RELATED, 174, Short.MAX_VALUE)
                .add(lblIcone)
                .addContainerGap())
        );
        pnlSuperiorLayout.setVerticalGroup(
            pnlSuperiorLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pnlSuperiorLayout.createSequentialGroup()
                .addContainerGap()
                .add(pnlSuperiorLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(pnlSuperiorLayout.createSequentialGroup()
                        .add(jLabel1)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jLabel2))
                    .add(GroupLayout.TRAILING, lblIcone, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );

        getContentPane().add(pnlSuperior, BorderLayout.NORTH);

        pnlCorpo.setBackground(new Color(250, 250, 250));
        pnlCorpo.setOpaque(false);

        jSeparator1.setBackground(new Color(239, 243, 231));
        jSeparator1.setForeground(new Color(183, 206, 228));

        jLabel3.setFont(new Font("Dialog", 1, 11));
        jLabel3.setText("Login:");

        txtSenha.setFont(new Font("Dialog", 1, 11));
        txtSenha.setPreferredSize(new Dimension(4, 21));
        // Enter in either field clicks Ok, and so runs logar.
        txtSenha.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                txtSenhaKeyPressed(evt);
            }
        });

        txtLogin.setFont(new Font("Dialog", 1, 11));
        txtLogin.setPreferredSize(new Dimension(4, 21));
        txtLogin.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                txtLoginKeyPressed(evt);
            }
        });

        jLabel4.setFont(new Font("Dialog", 1, 11));
        jLabel4.setText("Senha:");

        jPanel2.setBackground(new Color(255, 255, 255));

        jButton2.setBackground(new Color(250, 250, 250));
        jButton2.setFont(new Font("Dialog", 0, 11));
        jButton2.setIcon(new ImageIcon(getClass().getResource("/belvevik/img/action_check.png"))); // NOI18N
        jButton2.setMnemonic('O');
        jButton2.setText("F6 - Ok");
        jButton2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });

        jButton3.setBackground(new Color(250, 250, 250));
        jButton3.setFont(new Font("Dialog", 0, 11));
        jButton3.setIcon(new ImageIcon(getClass().getResource("/belvevik/img/action_delete.png"))); // NOI18N
        jButton3.setMnemonic('C');
        jButton3.setText("F5 - Cancelar");
        jButton3.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton3ActionPerformed(evt);
            }
        });

        jButton1.setBackground(new Color(250, 250, 250));
        jButton1.setFont(new Font("Dialog", 0, 11));
        jButton1.setIcon(new ImageIcon(getClass().getResource("/belvevik/img/configurar.png"))); // NOI18N
        jButton1.setText("Configurar");
        jButton1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        jSeparator2.setBackground(new Color(239, 243, 231));
        jSeparator2.setForeground(new Color(183, 206, 228));

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .add(jButton1)
                .addPreferredGap(LayoutStyle.RELATED, 43, Short.MAX_VALUE)
                .add(jButton3)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jButton2)
                .addContainerGap())
            .add(jSeparator2, GroupLayout.DEFAULT_SIZE, 386, Short.MAX_VALUE)
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, jPanel2Layout.createSequentialGroup()
                .add(jSeparator2, GroupLayout.DEFAULT_SIZE, 8, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jButton1)
                    .add(jPanel2Layout.createParallelGroup(GroupLayout.BASELINE)
                        .add(jButton2)
                        .add(jButton3)))
                .addContainerGap())
        );

        pnlExtra.setOpaque(false);
        pnlExtra.setLayout(new BorderLayout());

        GroupLayout pnlCorpoLayout = new GroupLayout(pnlCorpo);
        pnlCorpo.setLayout(pnlCorpoLayout);
        pnlCorpoLayout.setHorizontalGroup(
            pnlCorpoLayout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, jSeparator1, GroupLayout.DEFAULT_SIZE, 386, Short.MAX_VALUE)
            .add(pnlCorpoLayout.createSequentialGroup()
                .addContainerGap()
                .add(pnlCorpoLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(jLabel3)
                    .add(txtLogin, GroupLayout.DEFAULT_SIZE, 217, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pnlCorpoLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(jLabel4)
                    .add(txtSenha, GroupLayout.PREFERRED_SIZE, 133, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
            .add(GroupLayout.TRAILING, jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .add(pnlExtra, GroupLayout.DEFAULT_SIZE, 386, Short.MAX_VALUE)
        );
        pnlCorpoLayout.setVerticalGroup(
            pnlCorpoLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pnlCorpoLayout.createSequentialGroup()
                .add(jSeparator1, GroupLayout.PREFERRED_SIZE, 11, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pnlCorpoLayout.createParallelGroup(GroupLayout.TRAILING)
                    .add(pnlCorpoLayout.createSequentialGroup()
                        .add(jLabel3)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(txtLogin, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .add(pnlCorpoLayout.createSequentialGroup()
                        .add(jLabel4)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(txtSenha, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pnlExtra, GroupLayout.DEFAULT_SIZE, 22, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );

        getContentPane().add(pnlCorpo, BorderLayout.CENTER);

        // pack fixes the window size, which buildContentPane later keeps.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void formWindowGainedFocus(WindowEvent evt) {//GEN-FIRST:event_formWindowGainedFocus
        // Repaints the replacement content pane each time the window gains focus.
        contentPane.repaint();
    }//GEN-LAST:event_formWindowGainedFocus

    private void formWindowOpened(WindowEvent evt) {//GEN-FIRST:event_formWindowOpened
        // Puts the cursor in the login field when the window opens.
        txtLogin.requestFocus();
    }//GEN-LAST:event_formWindowOpened

    private void formWindowClosed(WindowEvent evt) {//GEN-FIRST:event_formWindowClosed
        // sair is true unless a login succeeded or the configuration dialog took over.
        if(this.sair)
            System.exit(0);
    }//GEN-LAST:event_formWindowClosed

    private void jButton1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
        configurar();
    }//GEN-LAST:event_jButton1ActionPerformed

    private void jButton3ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton3ActionPerformed
        fechar();
    }//GEN-LAST:event_jButton3ActionPerformed

    private void jButton2ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton2ActionPerformed
        logar();
    }//GEN-LAST:event_jButton2ActionPerformed

    private void txtSenhaKeyPressed(KeyEvent evt) {//GEN-FIRST:event_txtSenhaKeyPressed
        // doClick fires the Ok button's listener exactly as a mouse click would.
        if (evt.getKeyCode()==KeyEvent.VK_ENTER) jButton2.doClick();
    }//GEN-LAST:event_txtSenhaKeyPressed

    private void txtLoginKeyPressed(KeyEvent evt) {//GEN-FIRST:event_txtLoginKeyPressed
        if (evt.getKeyCode()==KeyEvent.VK_ENTER) jButton2.doClick();
    }//GEN-LAST:event_txtLoginKeyPressed

    /**
     * Swing gives each component a single parent, so adding pnlSuperior and pnlCorpo here moves
     * them from the original content pane into this panel.
     */
    private void buildContentPane() {
        contentPane = new JPanel();
        contentPane.setLayout(new BorderLayout());
        setContentPane(contentPane);
        contentPane.add(pnlSuperior, BorderLayout.NORTH);
        contentPane.add(pnlCorpo, BorderLayout.CENTER);
    }
    
    /**
     * Thread that repaints contentPane every 60 ms, at minimum priority, until interrupt clears
     * rodando.
     */
    private class Animacao extends Thread {
        private boolean rodando = true;
        
        public Animacao() {
            setPriority(MIN_PRIORITY);
        }

        @Override
        public void run() {
            while(rodando) {
                contentPane.repaint();
                try { sleep(60L); } catch(InterruptedException ex){}
            }
            this.interrupt();
        }

        @Override
        public void interrupt() {
            rodando = false;
            super.interrupt();
        }
    }
    
    /**
     * Kept for callers and does nothing.
     */
    @Deprecated
    public void iniciarAnimacao() {
    }

    /**
     * Closes the transaction if it is still open when the window is garbage-collected, and prints
     * any error.
     */
    @Override
    protected void finalize() throws Throwable{
        if(transacao!=null && !transacao.isClosed()) try { transacao.close(); } catch(Exception ex) {ex.printStackTrace();};
        super.finalize();
    }

    /**
     * Returns the same object the constructor received. conectar reads it, and the configuration
     * dialog is handed it as well.
     */
    public Propriedades getPropriedades() {
        return propriedades;
    }
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton jButton1;
    private JButton jButton2;
    private JButton jButton3;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JPanel jPanel2;
    private JSeparator jSeparator1;
    private JSeparator jSeparator2;
    private JLabel lblIcone;
    private JPanel pnlCorpo;
    private JPanel pnlExtra;
    private JPanel pnlSuperior;
    private JTextField txtLogin;
    private JPasswordField txtSenha;
    /**
     * The panel installed by buildContentPane. Focus events repaint it, and so does the repaint
     * thread.
     */
    private JComponent contentPane;
    /**
     * The current transaction on acesso. It is replaced on every successful connect and closed by
     * fechar or finalize.
     */
    private EddyConnection transacao;
    /**
     * Created by the first conectar and shared with the configuration dialog and UsuarioCad.
     */
    private Acesso acesso;
    // End of variables declaration//GEN-END:variables


}
