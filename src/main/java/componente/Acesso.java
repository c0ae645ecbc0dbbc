/*
 * Gives the program one access point to a Firebird, PostgreSQL or SQL Server database, chosen by
 * the string in sgbd. iniciar or conectar builds the JDBC URL from host, port, path and charset,
 * loads the driver and marks the object started. The shared connection in con is reopened by
 * getEddyConexao through reconectar whenever it is null or closed, while novaConexao and
 * novaTransacao hand out separate connections that the caller must close. Query helpers run SQL
 * through EddyStatement, copy rows into a Vector or list or return one value, and close the
 * statement afterwards. The deprecated paths record the last error text and code in fields instead
 * of throwing, and on Firebird network errors may loop on reconnection, asking the user before
 * ending the process.
 */
package componente;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.jsqlparser.JSQLParserException;

import org.firebirdsql.gds.ISCConstants;
import org.postgresql.util.PSQLException;

public class Acesso implements Cloneable {

    /**
     * Built by iniciar or conectar and used by every DriverManager.getConnection call in this
     * class; desconectar sets it to "".
     */
    private String url;
    private String usuario;
    private String senha;
    private String caminho;
    private String host;
    private String porta;
    private String charset;
    /**
     * Compared by exact string in every dialect branch; iniciar throws for any value other than
     * these three.
     */
    private String sgbd; //postgresql, firebirdsql, sqlserver
    /**
     * Also written into the SQL Server URL both as the instance after the host and as the instance
     * property.
     */
    private String tipoConexao; //no sqlserver é o nome da instancia, ex: sqlexpress
    /**
     * Only pararVerificarAtualizacao reads it, stopping and clearing it when it is not null.
     */
    private Thread threadVerificarAtualizacao;
    /**
     * Gate checked by novaTransacao and reconectar, which both throw while it is false; iniciar
     * sets it and resets it to false on any failure.
     */
    private boolean iniciado = false;

    /**
     * Only clears the flag; it does not close con, which is why desconectar closes the connection
     * before calling this.
     */
    public void finalizar() {
        if (iniciado) {
            iniciado = false;
        }
    }

    public boolean isIniciado() {
        return iniciado;
    }

    /**
     * Object.clone makes a shallow copy, so the clone shares con, belveVikSource and the thread
     * reference with the original.
     */
    @Override
    public Acesso clone() throws CloneNotSupportedException {
        return (Acesso) super.clone();
    }

    public int executarUpdate(Connection transacao, String sql) {
        return executarUpdate(transacao, sql, true);
    }

    /**
     * The statement runs on the caller's connection and nothing here commits, so the caller owns
     * the transaction; any failure comes back wrapped in a RuntimeException, and an exception from
     * close in the finally block replaces one already in flight.
     */
    public int executarUpdate(Connection transacao, String sql, boolean executeParse) {
        EddyStatement stmt = null;
        try {
            stmt = new EddyStatement(transacao, getSgbd());
            return stmt.executeUpdate(sql,executeParse);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }
    }

    /**
     * iniciar calls this once to prove the settings work; other callers get a connection with
     * auto-commit off and must commit or roll back and close it themselves.
     */
    public EddyConnection novaTransacao() {
        if (!iniciado) {
            throw new RuntimeException("Conexão não iniciada.");
        }
        try {
            EddyConnection c = novaConexao();
            c.setAutoCommit(false);
            c.setSgbd(sgbd);
            return c;
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static abstract class ProcessoSql {

        public abstract int executarUpdate(EddyConnection transacao, String sql);
    }

    @Deprecated
    public void instalarProcessamentoExternoSql(ProcessoSql processamentoExterno) {

    }

    @Deprecated
    public void desinstalarProcessamentoExternoSql() {

    }

    public String getUrl() {
        return url;
    }

    public String getUsuario() {
        return usuario;
    }

    public String getSenha() {
        return senha;
    }

    public String getCaminho() {
        return caminho;
    }

    public String getHost() {
        return host;
    }

    public String getPorta() {
        return porta;
    }

    /**
     * Returns the same string as getSgbd.
     */
    public String getBD() {
        return getSgbd();
    }

    public String getSgbd() {
        return sgbd;
    }

    public String getTipoConexao() {
        return tipoConexao;
    }

    public void setTipoConexao(String tipoConexao) {
        this.tipoConexao = tipoConexao;
    }

    /**
     * Delegates to generatorFirebird, so it only works against Firebird.
     */
    @Deprecated
    public static int generator(EddyConnection transacao, String generator) {
        return generatorFirebird(transacao, generator);
    }

    /**
     * GEN_ID(name, 1) increments the Firebird generator and returns the new value, so a generator
     * at 41 yields 42; false keeps the Firebird-only syntax from being converted. The name is
     * concatenated into the SQL as given.
     */
    public static int generatorFirebird(EddyConnection transacao, String generator) {
        String sql = "select GEN_ID(" + generator + ", 1) from rdb$database";
        try {
            ResultSet qry = transacao.createEddyStatement().executeQuery(sql, false);
            qry.next();
            int saida = qry.getInt(1);
            qry.getStatement().close();
            return saida;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the next value of a SQL Server sequence in the dbo schema; the sequence name is
     * concatenated into the SQL as given.
     */
    public static int sequenciadorSqlServer(EddyConnection transacao, String sequencias) {
        String sql = "SELECT NEXT VALUE FOR dbo." + sequencias + " ;";
        try {
            ResultSet qry = transacao.createEddyStatement().executeQuery(sql, false);
            qry.next();
            int saida = qry.getInt(1);
            qry.getStatement().close();
            return saida;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * nextval with the ::regclass cast advances a PostgreSQL sequence; unlike the Firebird and SQL
     * Server versions this uses the default parse setting of executeQuery.
     */
    public static int generatorPostgres(EddyConnection transacao, String generator) {
        String sql = "select nextval('" + generator + "'::regclass)";
        try {
            ResultSet qry = transacao.createEddyStatement().executeQuery(sql);
            qry.next();
            int saida = qry.getInt(1);
            qry.getStatement().close();
            return saida;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Pega um valor inteiro
     */
    public Integer getPrimeiroValorInt(Connection c, String sql) {
        // Wraps the plain connection in an EddyConnection tagged with the current sgbd so both
        // overloads share one implementation.
        EddyConnection ec = new EddyConnection(c, getSgbd());
        return getPrimeiroValorInt(ec, sql);
    }

    /**
     * Pega um valor inteiro
     */
    public Integer getPrimeiroValorInt(EddyConnection c, String sql) {
        // null means the query returned no rows; a SQL NULL in the first column comes back as 0,
        // because JDBC getInt maps NULL to 0. The statement is closed through the result set in
        // every case.
        try {
            EddyStatement stm = new EddyStatement(c, getSgbd());
            ResultSet rs = stm.executeQuery(sql);
            try {
                if (!rs.next()) {
                    return null;
                }
                return rs.getInt(1);
            } finally {
                rs.getStatement().close();
            }
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Same contract as getPrimeiroValorInt: null only for no rows, while a SQL NULL becomes 0.0
     * through getDouble.
     */
    public Double getPrimeiroValorDbl(EddyConnection c, String sql) {
        try {
            EddyStatement stm = new EddyStatement(c, getSgbd());
            ResultSet rs = stm.executeQuery(sql);
            try {
                if (!rs.next()) {
                    return null;
                }
                return rs.getDouble(1);
            } finally {
                rs.getStatement().close();
            }
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Pega uma string
     */
    public String getPrimeiroValorStr(Connection c, String sql) {
        // Wraps the plain connection so the EddyConnection overload does the work.
        EddyConnection ec = new EddyConnection(c, getSgbd());
        return getPrimeiroValorStr(ec, sql);
    }

    /**
     * Pega uma string
     *
     */
    public String getPrimeiroValorStr(EddyConnection c, String sql) {
        // Here null can mean either no rows or a SQL NULL value, since getString returns null for
        // NULL.
        try {
            ResultSet rs = c.createEddyStatement().executeQuery(sql);
            try {
                if (!rs.next()) {
                    return null;
                }
                return rs.getString(1);
            } finally {
                rs.getStatement().close();
            }
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    //******************************************************
    //ANTERIOR
    /* 
       Parte referente a conexão com o servidor de banco de dados   
     */
    //Booleano que indica se já existe conexão ou não
    @Deprecated
    private boolean conectado = false;
    /**
     * ultima_msg and ultimo_cod_erro hold the outcome of the last deprecated call: "" and 0 after
     * success, the driver message and code after a failure.
     */
    @Deprecated
    private String ultima_msg = "";
    @Deprecated
    private int ultimo_cod_erro = 0;
    /**
     * When set, executarSQL hands the SQL to it instead of running it.
     */
    @Deprecated
    private OverrideExecutarSQL override = null;
    /**
     * Created only inside conectar, so newQuery needs conectar to have run; iniciar alone leaves
     * this null.
     */
    private BelveVikSource belveVikSource;
    //Conexionador principal
    private EddyConnection con;

    @Deprecated
    public static abstract class OverrideExecutarSQL {

        public abstract boolean executarSQL(String sql);
    }

    /**
     * Goes through getEddyConexao, so a closed shared connection is reopened before the statement
     * is made.
     */
    public EddyStatement createEddyStatement() throws SQLException {
        return getEddyConexao().createEddyStatement();
    }

    @Deprecated
    public void setOverrideExecutarSQL(OverrideExecutarSQL ovr) {
        override = ovr;
    }

    //---
    public DatabaseMetaData getMetaData() {
        // Metadata of the shared connection; a SQLException is rethrown unchecked.
        try {
            return getEddyConexao().getMetaData();
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    private void iniciarBelveVikSource() {
        // getEddyConexao is evaluated on each query, so queries issued after a reconnect run on
        // the new shared connection rather than the one present when this callback was built.
        belveVikSource = new BelveVikSource(new BelveVikSource.ObterQuery() {
            @Override
            public ResultSet getQuery(String sql) {
                try {
                    EddyStatement eddyStatement = new EddyStatement(getEddyConexao(), getSgbd());
                    // newQuery já converteu o sql, se pedido
                    return eddyStatement.executeQuery(sql, false);
                } catch (SQLException ex) {
                    throw new RuntimeException(ex);
                }

            }
        });
    }

    @Deprecated
    public OverrideExecutarSQL getOverrideExecutarSQL() {
        return override;
    }
    @Deprecated
    private short n_acesso_con_root = 0;

    public void iniciar(String host, String caminho, String porta, String usuario, String senha, String charset, String bd, String tipoConexao) {
        this.usuario = usuario;
        this.senha = senha;
        this.host = host;
        this.caminho = caminho;
        this.porta = porta;
        this.charset = charset;
        this.sgbd = bd;
        this.tipoConexao = tipoConexao;

        String drv = "";
        // A null bd throws NullPointerException here, before any field past tipoConexao is used.
        if (bd.equals("firebirdsql")) {
            drv = "org.firebirdsql.jdbc.FBDriver";
            if (porta == null || porta.length() == 0) {
                url = "jdbc:firebirdsql://" + host + ":3050/" + caminho;
            } else {
                url = "jdbc:firebirdsql://" + host + ":" + porta + "/" + caminho;
            }
            if (charset != null && charset.length() != 0) {
                url += "?lc_ctype=" + charset;
            }
        } else if (bd.equals("postgresql")) {
            drv = "org.postgresql.Driver";
            if (porta == null || porta.length() == 0) {
                url = "jdbc:postgresql://" + host + ":5432/" + caminho;
            } else {
                url = "jdbc:postgresql://" + host + ":" + porta + "/" + caminho;
            }

        } else if (sgbd.equals("sqlserver")) {
            drv = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
            if (porta.length() == 0) {
                url = "jdbc:sqlserver://" + host + "\\\\" + tipoConexao + ":1433;databaseName=" + caminho + ";instance=" + tipoConexao + " ;";
            } else {
                url = "jdbc:sqlserver://" + host + "\\\\" + tipoConexao + ":" + porta + ";databaseName=" + caminho + ";instance=" + tipoConexao + ";";
            }
        } else {
            // Thrown before iniciado is touched, so an unsupported value leaves the started state
            // unchanged.
            throw new BelvevikRuntimeException("Servidor de banco de dados não suportado: " + sgbd);
        }
        try {
            Class.forName(drv);
            // Only a first start opens and closes a test transaction; conectar sets iniciado to
            // true before calling this, so that path skips the test.
            if (!isIniciado()) {
                iniciado = true;
                novaTransacao().close();
            }
            // Only stops a check already running, as iniciarThreadVerificarAtualizacao shows.
            iniciarThreadVerificarAtualizacao();
        } catch (Exception ex) {
            iniciado = false;
            throw new RuntimeException(ex);
        }
    }

    public void pararVerificarAtualizacao() {
        // The reference is cleared after Thread.stop, so repeated calls do nothing.
        if (threadVerificarAtualizacao != null) {
            threadVerificarAtualizacao.stop();
            threadVerificarAtualizacao = null;
        }
    }

    /*
             Parte referente a inicialização da classe  
         */
    public boolean conectar(String driver, String host, String caminho, String porta, String usuario,
            String senha, String charset, String sgbd, String tipoConexao) {

        // Returns a boolean and records errors instead of throwing them. Unlike iniciar, porta and
        // charset must be non-null, PostgreSQL gets a charSet parameter, and the driver argument
        // is used as given except for SQL Server, where it is replaced. After connecting, iniciar
        // rebuilds url, so later connections use iniciar's form of the URL, which for PostgreSQL
        // carries no charSet.
        if (sgbd.equals("firebirdsql")) {
            if (porta.length() == 0) {
                url = "jdbc:firebirdsql://" + host + ":3050/" + caminho;
            } else {
                url = "jdbc:firebirdsql://" + host + ":" + porta + "/" + caminho;
            }
            if (charset.length() != 0) {
                url += "?lc_ctype=" + charset;
            }
        } else if (sgbd.equals("postgresql")) {
            if (porta.length() == 0) {
                url = "jdbc:postgresql://" + host + ":5432/" + caminho;
            } else {
                url = "jdbc:postgresql://" + host + ":" + porta + "/" + caminho;
            }
            if (charset.length() != 0) {
                url += "?charSet=" + charset;
            }

        } else if (sgbd.equals("sqlserver")) {
            driver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";

            /*
                    jdbc:sqlserver://[serverName[\instanceName][:portNumber]]
                    [;property=value[;property=value]]          
                 */
            if (porta.length() == 0) {
                url = "jdbc:sqlserver://" + host + "\\\\" + tipoConexao + ":1433;databaseName=" + caminho + ";instance=" + tipoConexao + ";";
            } else {
                url = "jdbc:sqlserver://" + host + "\\\\" + tipoConexao + ":" + porta + ";databaseName=" + caminho + ";instance=" + tipoConexao + ";";
            }
        }
        // Reset before the attempt so any failure path below returns false.
        conectado = false;
        try {
            Class.forName(driver);
            // The shared connection runs with auto-commit off and READ_UNCOMMITTED, the same
            // settings reconectar uses.
            con = new EddyConnection(DriverManager.getConnection(getUrl(), usuario, senha), sgbd);
            con.setAutoCommit(false);
            con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
            iniciado = true;
            conectado = true;
            ultima_msg = "";
            ultimo_cod_erro = 0;
            this.usuario = usuario;
            this.senha = senha;
            // belveVikSource has to exist before newQuery can be used, and this is the only place
            // it is created.
            iniciarBelveVikSource();
            // iniciado is already true, so iniciar skips its test transaction and mainly stores
            // the fields, rebuilds url and stops any update check.
            iniciar(host, caminho, porta, usuario, senha, charset, sgbd, tipoConexao);
        } catch (ClassNotFoundException er1) {
            ultima_msg = "Driver não encontrado.";
            ultimo_cod_erro = -1;
        } catch (SQLException er2) {
            ultima_msg = er2.getMessage();
            if (er2 instanceof PSQLException) {
                ultimo_cod_erro = ((PSQLException) er2).getErrorCode();
            } else if (sgbd.equals("firebirdsql")) {
                ultimo_cod_erro = er2.getErrorCode();
            } else if (er2 instanceof com.microsoft.sqlserver.jdbc.SQLServerException) {
                ultimo_cod_erro = ((com.microsoft.sqlserver.jdbc.SQLServerException) er2).getErrorCode();
            } else {
                ultimo_cod_erro = -1;
            }
        } catch (Exception ex) {
            ultima_msg = ex.getMessage();
            conectado = false;
        }
        //Retorna os valores para usuário
        return conectado;
    }

    @Deprecated
    private long ultimo_acesso = -1;

    /**
     * Testa se a conexão com o servidor está ativa. Se a conexão estiver
     * desativada, tentará reconectar ao servidor.
     */
    public EddyConnection getEddyConexao() {
        // An exception from isClosed counts as not ready. The result of reconectar is ignored, so
        // after a failed reconnect this returns the old closed connection, or null if none
        // existed.
        boolean conready;
        try {
            conready = con != null && !con.isClosed();
        } catch (Exception ex) {
            conready = false;
        }
        if (!conready) {
            reconectar();
        }
        return con;
    }

    public boolean reconectar() {
        // Throws instead of reconnecting when the object was never started or after desconectar.
        if (!iniciado) {
            throw new RuntimeException("Não iniciado.");
        }
        try {
            // Closing the old connection is best effort; a null con or a close failure is ignored.
            try {
                con.close();
            } catch (Exception e) {
            }
            // The new connection gets the same settings as in conectar, from the URL and
            // credentials stored earlier.
            con = new EddyConnection(DriverManager.getConnection(getUrl(), getUsuario(), getSenha()), getSgbd());
            con.setAutoCommit(false);
            con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
            n_acesso_con_root = 0;
            ultima_msg = "";
            ultimo_cod_erro = 0;
            return true;
        } catch (SQLException er2) {
            ultima_msg = "Resposta do servidor: " + er2.getMessage();
            if (er2 instanceof PSQLException) {
                ultimo_cod_erro = ((PSQLException) er2).getErrorCode();
            } else if (isFirebird()) {
                ultimo_cod_erro = er2.getErrorCode();
            }
            return false;
        }
    }

    /**
     * Obtem a ultima mensagem de relacionada ao request do servidor
     *
     * @return Ultima mensagem enviado pelo servidor.
     */
    @Deprecated
    public String getUltimaMensagem() {
        return ultima_msg;
    }

    /**
     * Obtem o ultimo cód. de erro de acordo com o servidor
     *
     * @return Ultimo cód. de erro enviado pelo servidor.
     */
    @Deprecated
    public int getUltimoCodigoErro() {
        return ultimo_cod_erro;
    }

    /**
     * Desconecta-se do servidor de banco de dados
     *
     */
    public void desconectar() {
        // Clears the URL and credentials and then the started flag, so reconectar and
        // novaTransacao throw until iniciar or conectar runs again; belveVikSource is left as it
        // is.
        conectado = false;

        if (con != null) {
            try {
                con.close();
            } catch (Exception e) {
            }
        }
        con = null;
        url = "";
        usuario = "";
        senha = "";
        ultima_msg = "";
        ultimo_cod_erro = 0;
        finalizar();
    }

    /**
     * Retorna uma nova conexão com o banco de dados. As transações serão
     * TRANSACTION_READ_UNCOMMITTED
     */
    @Deprecated
    public EddyConnection novaConexao() {
        // Opens an independent connection on every call without checking iniciado; auto-commit
        // stays at the driver default, which novaTransacao then turns off.
        try {
            Connection c = DriverManager.getConnection(getUrl(), getUsuario(), getSenha());
            c.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
            if (sgbd.equals("postgresql")) {
                // statement_timeout is in milliseconds: 86400000 / 3600000 = 24 hours, applied to
                // this session only.
                String sql = "SET statement_timeout TO 86400000";//24hrs
                EddyStatement s = new EddyStatement(c, getSgbd());
                s.executeUpdate(sql);
                s.close();
            }
            return new EddyConnection(c, getSgbd());
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    //STATEMENT*******************************************************************************************
    //QUERY - SELECT
    /**
     *
     * Obtem um ResultSet de uma consulta. Use o método newQuery(String)
     */
    @Deprecated
    public ResultSet getQuery(String sql) {
        // The returned ResultSet keeps its statement open; the caller must close it, for example
        // through rs.getStatement().close().
        EddyConnection c = this.getEddyConexao();
        try {
            EddyStatement stmt = new EddyStatement(c, getSgbd());
            return stmt.executeQuery(sql);
        } catch (Exception ex) {
            int cod_erro;
            if (ex instanceof PSQLException) {
                cod_erro = ((PSQLException) ex).getErrorCode();
            } else if (ex instanceof SQLException && isFirebird()) {
                cod_erro = ((SQLException) ex).getErrorCode();
            } else if (ex instanceof com.microsoft.sqlserver.jdbc.SQLServerException) {
                cod_erro = ((com.microsoft.sqlserver.jdbc.SQLServerException) ex).getErrorCode();
            } else {
                cod_erro = -1;
            }

            // The codes are matched against Firebird constants whatever the database. If the first
            // reconnect succeeds, control reaches break and the original error is still thrown;
            // only the prompt loop retries the query. Declining the prompt, or a corrupt database,
            // ends the process.
            switch (cod_erro) {
                case ISCConstants.isc_req_no_trans:
                case ISCConstants.isc_network_error:
                case ISCConstants.isc_net_read_err:
                    if (reconectar()) {
                    } else {
                        //Se não reconectou enviar aviso.
                        while (true) {
                            if (!reconectar()) {
                                if (!Util.confirmado("Falha na conexão com o servidor. Erro: " + cod_erro + "\nDeseja reconectar?")) {
                                    System.exit(1);
                                }
                            } else {
                                return getQuery(sql);
                            }
                        }
                    }
                    break;
                case ISCConstants.isc_db_corrupt:
                    Util.mensagemErro("O banco de dados está corrompido.");
                    System.exit(1);
                default:
                    throw new RuntimeException(ex);
            }
            throw new RuntimeException(ex);
        }
    }

    /**
     *
     * <p> Obtem um ResultSet de uma consulta.
     * <p>
     *
     * <p>Exemplo:</p>
     * <code><pre> 
     * 
     * ResultSet r = acesso.newQuery("select * from pessoa").getResultSet();
     * while(r.next()){
     *      r.getString("nome")  
     * }
     * </pre>
     * @param sql String
     * @return EddyQuery
     */
    public BelveVikSource.Query newQuery(String sql) {
        // Delegates with conversion to SQL Server enabled.
        return newQuery(sql, true);
    }

    public BelveVikSource.Query newQuery(String sql, boolean executarParser) {
        // Only SQL Server triggers the conversion; if the parser fails, the error is logged and
        // the original SQL is sent unchanged. Both the input and the converted SQL are printed to
        // standard output.
        if (executarParser && getSgbd() != null && getSgbd().equals("sqlserver")) {
            try {
                System.out.println("Sql:" + sql);

                sql = ParserFirebirdToSqlServer.convertSqlFirebirdInSqlServer(sql);
            } catch (JSQLParserException ex) {
                Logger.getLogger(Acesso.class.getName()).log(Level.SEVERE, null, ex);
            }
            System.out.println("(EddyStatement)Sql Convertido:" + sql);
        }
        return belveVikSource.newQuery(sql);
    }

    //STATEMENT AVULSO*******************************************************************************************
    /**
     * Executa um sql sem alteração. O método não valida a execução da mesma,
     * basicamente é proprío para DELETE, UPDATE, INSERT.
     */
    @Deprecated
    public boolean executarSQLDireto(String sql) {
        // Delegates with the parse flag on.
        return executarSQLDireto(sql, true);
    }

    /**
     * Executa um sql sem alteração. O método não valida a execução da mesma,
     * basicamente é proprío para DELETE, UPDATE, INSERT.
     */
    public boolean executarSQLDireto(String sql, boolean executaParse) {
        // The commit is on the shared connection, so it also commits any other uncommitted work
        // done on con.
        EddyConnection conn = this.getEddyConexao();
        try {
            // Cria o objeto de execucao das queryes
            EddyStatement stmt = new EddyStatement(conn, getSgbd());
            stmt.executeUpdate(sql, executaParse);
            stmt.getConnection().commit();
            stmt.close();
            ultima_msg = "";
            ultimo_cod_erro = 0;
            return true;

        } //De acordo com o valor ocorrido pode-se obter respostas diferentes
        catch (SQLException er2) {
            int cod_erro;
            if (er2 instanceof PSQLException) {
                cod_erro = ((PSQLException) er2).getErrorCode();
            } else if (isFirebird()) {
                cod_erro = er2.getErrorCode();
            } else if (er2 instanceof com.microsoft.sqlserver.jdbc.SQLServerException) {
                cod_erro = ((com.microsoft.sqlserver.jdbc.SQLServerException) er2).getErrorCode();
            } else {
                cod_erro = -1;
            }
            // On a Firebird network error, a reconnect that works at the first try falls through
            // to the failure return below without rerunning the SQL; only the prompt loop retries
            // it.
            switch (cod_erro) {
                case ISCConstants.isc_network_error:
                case ISCConstants.isc_net_read_err:
                    if (reconectar()) {
                    } else {
                        //Se não reconectou enviar aviso.
                        while (true) {
                            if (!reconectar()) {
                                if (!Util.confirmado("Falha na conexão com o servidor. Erro: " + cod_erro + "\nDeseja reconectar?")) {
                                    System.exit(1);
                                }
                            } else {
                                return executarSQLDireto(sql, executaParse);
                            }
                        }
                    }
                    break;
            }

            // PostgreSQL keeps a transaction aborted after an error until it is rolled back, and
            // reconnecting discards that transaction so later statements on con can run.
            if (getSgbd().equals("postgresql")) {
                reconectar();
            }
            ultimo_cod_erro = cod_erro;
            ultima_msg = er2.getMessage();
            return false;
        }
    }

    /**
     * Executa um comando SQL. Este método utiliza a propriedade
     * OverrideExecutarSQL, com esta definida o método chama-rá o método
     * prórpio.
     *
     */
    @Deprecated
    public boolean executarSQL(String sql) {

        // With an override installed, nothing is executed here; its boolean is returned as is.
        if (override != null) {
            return override.executarSQL(sql);
        }
        return executarSQLDireto(sql);
    }

    /**
     * Este método tem a finalidade de executar um sql em um banco de dados.
     */
    public void executarSQLbd(String sql) {
        // Null or blank SQL is ignored. execute accepts any statement, DDL included, and the work
        // is committed on the shared connection.
        if (sql == null) {
            return;
        }
        sql = sql.trim();
        if (sql.length() == 0) {
            return;
        }
        EddyConnection c = this.getEddyConexao();

        try {
            EddyStatement stmt = new EddyStatement(c, getSgbd());

            stmt.execute(sql);
            stmt.getConnection().commit();
            stmt.close();
            ultima_msg = "";
            ultimo_cod_erro = 0;

        } catch (SQLException e) {
            // Errors are recorded and printed with the SQL; only PostgreSQL rethrows them, and the
            // other databases return normally after a failure.
            ultima_msg = e.getMessage();
            if (e instanceof PSQLException) {
                ultimo_cod_erro = ((PSQLException) e).getErrorCode();
            } else if (isFirebird()) {
                ultimo_cod_erro = e.getErrorCode();
            } else {
                ultimo_cod_erro = -1;
            }

            e.printStackTrace();
            System.out.println(sql);

            if (getSgbd().equals("postgresql")) {
                throw new RuntimeException(e);
            }
        }

    }

    //CONSULTA*************************************************************************************************
    /**
     * Converte um ResultSet em uma matriz e fecha o statement do mesmo.
     */
    @Deprecated
    public Vector getMatrizPura(ResultSet qry) {
        // Each row becomes an Object[] where index 0 holds column 1. The statement behind qry is
        // closed in finally, so qry cannot be used after this call.
        Vector out = new Vector();

        try {
            try {
                Object[] dados;
                int nCol = qry.getMetaData().getColumnCount();

                while (qry.next()) {
                    dados = new Object[nCol];
                    int j = 0;
                    for (int i = 1; i <= nCol; i++) {
                        dados[j] = qry.getObject(i);
                        j++;
                    }
                    out.add(dados);
                }
            } catch (SQLException e) {
                throw new RuntimeException(e);

            }
        } finally {
            try {
                if (qry != null) {
                    qry.getStatement().close();
                }
            } catch (SQLException ex) {
                throw new RuntimeException(ex);
            }
        }
        return out;

    }

    /**
     * Executa um sql e retorna o resultado em um vector.
     *
     * @deprecated
     */
    @Deprecated
    public Vector getMatrizPura(String sql) {
        // Delegates to getVector with conversion enabled.
        return this.getVector(sql);
    }

    /**
     * Executa um sql e retorna o resultado em um vector.
     *
     * @return java.util.Vector
     */
    public Vector getMatrizPura(String sql, boolean executaParse) {
        // Same as getVector with the given parse flag.
        return this.getVector(sql, executaParse);
    }

    /**
     * Obtem um vector de uma consulta, convertendo o sql de Firebird para
     * SqlServer quando necessário.
     *
     *
     * @return java.util.Vector
     */
    @Deprecated
    public Vector<Object[]> getVector(String sql) {
        // Delegates with the parse flag on.
        return getVector(sql, true);
    }

    /**
     * Obtem um vector de uma consulta. O parâmetro executarParse permite
     * desligar a conversão do sql de Firebird para SqlServer.
     *
     *
     * @return java.util.Vector
     */
    public Vector<Object[]> getVector(String sql, boolean executarParse) {
        // The statement is built on the raw connection under the shared EddyConnection;
        // executarParse decides whether the SQL is converted for SQL Server. Any exception is
        // wrapped, and the statement is closed in finally.
        ResultSet rs = null;
        Vector out = new Vector(32);

        try {
            try {
                Object[] dados;
                EddyStatement eddyStatement = new EddyStatement(getEddyConexao().getConnection(), getSgbd());
                rs = eddyStatement.executeQuery(sql, executarParse);
                int nCol = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    dados = new Object[nCol];
                    int j = 0;
                    for (int i = 1; i <= nCol; i++) {
                        dados[j] = rs.getObject(i);
                        j++;
                    }
                    out.add(dados);
                    // Runs when the Vector is full; at 32 rows the requested minimum is 32 +
                    // 10.56, truncated to 42.
                    if (out.capacity() == out.size()) {
                        out.ensureCapacity((int) (out.size() + out.size() * 0.33));
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } finally {
            try {
                if (rs != null) {
                    rs.getStatement().close();
                }
            } catch (SQLException ex) {
                throw new RuntimeException(ex);
            }
        }
        return out;
    }

    /**
     * Carrega o resultado de uma consulta na lista informada.
     */
    @Deprecated
    public void getMatrizPura(String sql, List saida) {
        // Delegates to loadQueryInList.
        loadQueryInList(sql, saida);
    }

    public void loadQueryInList(String sql, List saida) {
        ResultSet rs = null;
        // The list is cleared first, so after a failure it is empty or partly filled, never left
        // with its old contents.
        saida.clear();
        try {
            EddyStatement eddyStatement = new EddyStatement(getEddyConexao().getConnection(), getSgbd());
            rs = eddyStatement.executeQuery(sql);
            try {
                Object[] dados;
                int nCol = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    dados = new Object[nCol];
                    int j = 0;
                    for (int i = 1; i <= nCol; i++) {
                        dados[j] = rs.getObject(i);
                        j++;
                    }
                    saida.add(dados);
                }
            } finally {
                if (rs != null) {
                    rs.getStatement().close();
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);

        }
    }

    //DEPRECATED*************************************************************************************
    /**
     * Converte um result set em matriz
     *
     * @deprecated Usar getVector
     *
     */
    @Deprecated
    public Vector getMatriz(ResultSet qry, int qdtField, CallbackMatriz callback, int nCamposExtras, String chave_primaria[], Vector chave_primaria_valor) {
        // Delegates with fecharConexao set to true, closing the result set's statement.
        return getMatriz(qry, qdtField, callback, nCamposExtras, chave_primaria, chave_primaria_valor, true);
    }

    /**
     * Converte um result set em matriz
     *
     * @deprecated Usar getVector
     */
    @Deprecated
    public Vector getMatriz(ResultSet qry, int qdtField, CallbackMatriz callback, int nCamposExtras, String chave_primaria[], Vector chave_primaria_valor, boolean fecharConexao) {

        // Each row is a String[] of qdtField display values from Util.exibirValor plus
        // nCamposExtras empty strings; qdtField 3 and nCamposExtras 2 give five cells, the last
        // two "". The callback sees the 0-based cell index and may replace each cell, but a
        // non-String value throws ArrayStoreException because the array is a String[].
        Vector vetResp = new Vector();
        try {
            try {

                int i;
                int nCol = qdtField + nCamposExtras;
                while (qry.next()) {
                    Object[] dados = new String[nCol];
                    for (i = 0; i < nCol; i++) {
                        int j = i + 1;
                        if (i < qdtField) {
                            dados[i] = Util.exibirValor(qry.getMetaData().getColumnType(j), qry.getObject(j));
                        } else {
                            dados[i] = "";
                        }
                        if (callback != null) {
                            dados[i] = callback.Callback(qry, i, dados[i]);
                        }
                    }
                    vetResp.addElement(dados);
                    // When both key arguments are given, one String[] of formatted key values is
                    // added per row, looked up by column name, so entry k of chave_primaria_valor
                    // matches row k of the result.
                    if (chave_primaria != null && chave_primaria_valor != null) {
                        String chave[];
                        int j = 0;
                        chave = new String[chave_primaria.length];
                        for (i = 0; i < chave_primaria.length; i++) {
                            int pos = qry.findColumn(chave_primaria[i]);

                            chave[j] = Util.formatarValor(qry.getMetaData().getColumnType(pos), qry.getObject(pos), getSgbd());
                            j++;
                        }
                        chave_primaria_valor.add(chave);
                    }

                }
            } catch (SQLException er1) {
                throw new RuntimeException(er1);
            }
        } finally {
            try {
                // With fecharConexao false the statement stays open and the caller must close it.
                if (fecharConexao) {
                    if (qry != null) {
                        qry.getStatement().close();
                    }
                }
            } catch (SQLException ex) {
                throw new RuntimeException(ex);
            }
        }
        return vetResp;

    }

    /**
     * Retorna um número inteiro com o número de linhas de uma tabela.
     *
     *
     */
    public int nItens(String tabela, String condicao) {
        // condicao is appended as raw SQL; tabela "pessoa" with condicao "ativo = 1" gives SELECT
        // COUNT(1) AS QTDE FROM pessoa WHERE ativo = 1. The count is read from the first cell of
        // the first row.
        String sql = "SELECT COUNT(1) AS QTDE FROM " + tabela;
        if (condicao != null && condicao.length() != 0) {
            sql += " WHERE " + condicao;
        }
        try {
            Vector v = this.getMatrizPura(sql);
            Object[] dados = (Object[]) v.get(0);

            return Util.extrairInteiro(dados[0]);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Gera uma chave para uma tabela
     *
     */
    public int gerarChave(String tabela, String chave, String condicao) {
        // Returns MAX(chave) + 1 read from the first row, so a maximum of 17 gives 18.
        String sql = "SELECT MAX(" + chave + ") AS REG FROM " + tabela;
        if (Util.extrairStr(condicao).length() > 0) {
            sql += " WHERE " + condicao;
        }

        try {
            Vector v = new Vector();
            this.getMatrizPura(sql, v);
            Object[] dados = (Object[]) v.get(0);
            return Util.extrairInteiro(dados[0]) + 1;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public int gerarChaveDecrescente(String tabela, String chave, String condicao) {
        // Returns MIN(chave) - 1, so a minimum of -5 gives -6; condicao must be non-null because
        // its length is read directly.
        String sql = "SELECT MIN(" + chave + ") AS REG FROM " + tabela;

        if (condicao.length() > 0) {
            sql += " WHERE " + condicao;
        }

        try {
            Vector v = getMatrizPura(sql);
            Object[] dados = (Object[]) v.get(0);
            return Util.extrairInteiro(dados[0]) - 1;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Deprecated
    public boolean iniciado() {
        return conectado;
    }

    @Deprecated
    public java.sql.PreparedStatement prepareStatement(String sql) {
        // Same Firebird reconnect handling as getQuery, except that a reconnect that succeeds at
        // the first try returns null instead of a statement.
        try {
            return getEddyConexao().prepareStatement(sql);
        } catch (SQLException ex) {

            int gds_errorcode;
            if (ex instanceof PSQLException) {
                gds_errorcode = ((PSQLException) ex).getErrorCode();
            } else if (isFirebird()) {
                gds_errorcode = ex.getErrorCode();
            } else {
                gds_errorcode = -1;
            }

            switch (gds_errorcode) {
                case ISCConstants.isc_network_error:
                case ISCConstants.isc_net_read_err:
                    if (reconectar()) {
                    } else {
                        //Se não reconectou enviar aviso.
                        while (true) {
                            if (!reconectar()) {
                                if (!Util.confirmado("Falha na conexão com o servidor. Erro: " + gds_errorcode + "\nDeseja reconectar?")) {
                                    System.exit(1);
                                }
                            } else {
                                return prepareStatement(sql);
                            }
                        }
                    }
                    return null;
            }

            throw new RuntimeException(ex);

        }
    }

    /**
     * Método apenas para uso interno
     *
     * @param sql
     * @return
     */
    @Deprecated
    public synchronized ResultSetMetaData getSqlMetaData(String sql) {
        // Runs the whole query only to read its result set metadata; calls are serialized on this
        // object.
        try {
            return getEddyConexao().createEddyStatement().executeQuery(sql).getMetaData();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    public boolean tabelaExiste(String tabela) {
        // Any SQLException from the probe query means the table is treated as absent. The finally
        // block closes the shared connection, so any uncommitted work on con is lost and the next
        // getEddyConexao opens a new one.
        try {
            EddyConnection c = this.getEddyConexao();
            try {
                String sql = "select * from " + tabela;
                try {
                    ResultSet rs = c.createEddyStatement().executeQuery(sql);
                    rs.next();
                    return true;
                } catch (SQLException ex) {
                }
                return false;
            } finally {
                if (!c.isClosed()) {
                    c.close();
                }
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public boolean generatorExiste(String generator) {
        // Queries the Firebird catalog on a separate transaction that is closed afterwards; the
        // name is compared exactly after quoting with Util.quotarStr.
        try {
            EddyConnection c = this.novaTransacao();
            try {
                String sql = "SELECT RDB$GENERATOR_ID, RDB$GENERATOR_NAME FROM RDB$GENERATORS\n"
                        + "where RDB$GENERATOR_NAME = " + Util.quotarStr(generator);
                try {
                    ResultSet rs = c.createEddyStatement().executeQuery(sql);
                    return rs.next();
                } catch (SQLException ex) {
                }
                return false;
            } finally {
                if (!c.isClosed()) {
                    c.close();
                }
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public boolean campoExiste(String tabela, String campo) {
        // Calls tabelaExiste first, which closes the shared connection, and then probes the column
        // on a separate transaction; any SQLException from the probe means the column is absent.
        if (!tabelaExiste(tabela)) {
            return false;
        }
        try {
            EddyConnection c = this.novaTransacao();
            try {
                String sql = "select " + campo + " from " + tabela;
                ResultSet rs;
                rs = c.createEddyStatement().executeQuery(sql);
                rs.next();
                return true;
            } catch (SQLException ex) {
                return false;
            } finally {
                if (!c.isClosed()) {
                    c.close();
                }
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Retorna o horário do servidor de banco de dados.
     * <p>Em caso de falha retorna uma {@link RuntimeException}</p>
     *
     * @return Date data e hora do servidor.
     */
    public Date getHorarioServidor() {
        // The returned java.sql.Date keeps the full timestamp in milliseconds. The shared
        // connection is closed in finally, even for an unsupported database, and every failure is
        // wrapped with a fixed message.
        try {
            EddyConnection c = this.getEddyConexao();
            try {
                if (getSgbd().equals("firebirdsql")) {
                    String sql = "select CURRENT_TIMESTAMP from RDB$DATABASE";
                    ResultSet rs = c.createEddyStatement().executeQuery(sql);
                    rs.next();
                    return new Date(rs.getTimestamp(1).getTime());
                }
                if (getSgbd().equals("postgresql")) {
                    String sql = "select current_timestamp";

                    ResultSet rs = c.createEddyStatement().executeQuery(sql);
                    rs.next();
                    return new Date(rs.getTimestamp(1).getTime());
                }

                if (getSgbd().equals("sqlserver")) {
                    String sql = "select current_timestamp";

                    ResultSet rs = c.createEddyStatement().executeQuery(sql);
                    rs.next();
                    return new Date(rs.getTimestamp(1).getTime());
                }
                throw new UnsupportedOperationException("SGBD não suportado.");
            } finally {
                c.close();
            }
        } catch (Exception ex) {
            throw new RuntimeException("Falha ao recuperar horário do servidor.", ex);
        }
    }

    private void iniciarThreadVerificarAtualizacao() {
        //apenas interrompe uma verificação de atualização em andamento
        try {
            pararVerificarAtualizacao();
        } catch (Exception e) {
        }

    }

    public boolean isSqlServer() {
        // Null-safe test; sgbd is null before iniciar or conectar runs.
        return sgbd != null && sgbd.equals("sqlserver");
    }

    public boolean isFirebird() {
        // Null-safe; the error handlers use it to decide when to read the code from getErrorCode.
        return sgbd != null && sgbd.equals("firebirdsql");

    }

    public String parserFirebirdToSqlServer(String sql) throws SQLException, JSQLParserException {
        // Converts whatever the current sgbd is; the parser's exceptions are passed to the caller.
        return ParserFirebirdToSqlServer.convertSqlFirebirdInSqlServer(sql);

    }
}
