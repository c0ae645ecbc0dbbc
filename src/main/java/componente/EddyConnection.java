/*
 * Wraps an open JDBC Connection together with a label for the database in use (sgbd). Every
 * standard Connection method is forwarded unchanged to the wrapped connection.
 * Firebird-to-SqlServer conversion of SQL happens only in two places: the two-argument
 * prepareStatement, and EddyStatements made by createEddyStatement. An EddyStatement gets this
 * wrapper as its connection and a copy of the current sgbd, so its statements and transactions are
 * those of the wrapped connection.
 */
package componente;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * Conexão que guarda o sgbd em uso. Os métodos de Connection são repassados à conexão recebida.
 */
public class EddyConnection implements Connection {

    /**
     * Every override below forwards to this object, and getConnection hands it out. Closing,
     * committing or rolling back through either the wrapper or this object acts on the same
     * session.
     */
    private final Connection connection;
    /**
     * Read only as a plain string. EddyStatement.converter converts only on an exact,
     * case-sensitive "sqlserver", so null or any other value leaves SQL untouched.
     */
    private String sgbd; //postgresql, firebirdsql, sqlserver

    /**
     * Nothing is checked here. A null connection fails only at the first forwarded call.
     */
    public EddyConnection(Connection connection, String sgbd) {
        this.connection = connection;
        this.sgbd = sgbd;
    }

    public Connection getConnection() {
        return connection;
    }

    public String getSgbd() {
        return sgbd;
    }

    /**
     * Affects later prepareStatement(sql, true) and createEddyStatement calls only. EddyStatements
     * created earlier keep the sgbd copied into them and have their own setSgbd.
     */
    public void setSgbd(String sgbd) {
        this.sgbd = sgbd;
    }

    /**
     * The statement is bound to this wrapper, so its createStatement calls pass through the
     * forwarding override below. It takes the sgbd value current at this moment, e.g. "sqlserver"
     * if setSgbd("sqlserver") was called before.
     */
    public EddyStatement createEddyStatement() {
        return new EddyStatement(this, sgbd);
    }

    /**
     * Prepara o sql, convertendo-o de Firebird para SqlServer quando executarParser for verdadeiro
     * e o sgbd for "sqlserver".
     */
    public PreparedStatement prepareStatement(String sql, boolean executarParser) throws SQLException {
        // When conversion is requested, converter either returns the rewritten SQL or, if the
        // parser throws, logs a warning and returns the original text. A statement the parser
        // cannot handle therefore reaches the database unconverted instead of failing here. With
        // sgbd "postgresql", both true and false prepare the same SQL.
        return connection.prepareStatement(executarParser ? EddyStatement.converter(sql, sgbd) : sql);
    }

    /**
     * Statements from here run SQL exactly as given. Only EddyStatement applies the sgbd
     * conversion on top of them.
     */
    @Override public Statement createStatement() throws SQLException { return connection.createStatement(); }
    /**
     * The one-argument form never converts, even when sgbd is "sqlserver". Callers that need
     * conversion must use prepareStatement(sql, true).
     */
    @Override public PreparedStatement prepareStatement(String sql) throws SQLException { return connection.prepareStatement(sql); }
    @Override public CallableStatement prepareCall(String sql) throws SQLException { return connection.prepareCall(sql); }
    @Override public String nativeSQL(String sql) throws SQLException { return connection.nativeSQL(sql); }
    /**
     * Auto-commit and the commit/rollback below act on the wrapped session, which EddyStatements
     * created here share.
     */
    @Override public void setAutoCommit(boolean autoCommit) throws SQLException { connection.setAutoCommit(autoCommit); }
    @Override public boolean getAutoCommit() throws SQLException { return connection.getAutoCommit(); }
    @Override public void commit() throws SQLException { connection.commit(); }
    @Override public void rollback() throws SQLException { connection.rollback(); }
    /**
     * Closes the wrapped connection itself. EddyStatement.close only closes its own Statements and
     * leaves this connection open.
     */
    @Override public void close() throws SQLException { connection.close(); }
    @Override public boolean isClosed() throws SQLException { return connection.isClosed(); }
    @Override public DatabaseMetaData getMetaData() throws SQLException { return connection.getMetaData(); }
    @Override public void setReadOnly(boolean readOnly) throws SQLException { connection.setReadOnly(readOnly); }
    @Override public boolean isReadOnly() throws SQLException { return connection.isReadOnly(); }
    @Override public void setCatalog(String catalog) throws SQLException { connection.setCatalog(catalog); }
    @Override public String getCatalog() throws SQLException { return connection.getCatalog(); }
    @Override public void setTransactionIsolation(int level) throws SQLException { connection.setTransactionIsolation(level); }
    @Override public int getTransactionIsolation() throws SQLException { return connection.getTransactionIsolation(); }
    @Override public SQLWarning getWarnings() throws SQLException { return connection.getWarnings(); }
    @Override public void clearWarnings() throws SQLException { connection.clearWarnings(); }
    @Override public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException { return connection.createStatement(resultSetType, resultSetConcurrency); }
    @Override public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException { return connection.prepareStatement(sql, resultSetType, resultSetConcurrency); }
    @Override public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException { return connection.prepareCall(sql, resultSetType, resultSetConcurrency); }
    @Override public Map<String, Class<?>> getTypeMap() throws SQLException { return connection.getTypeMap(); }
    @Override public void setTypeMap(Map<String, Class<?>> map) throws SQLException { connection.setTypeMap(map); }
    @Override public void setHoldability(int holdability) throws SQLException { connection.setHoldability(holdability); }
    @Override public int getHoldability() throws SQLException { return connection.getHoldability(); }
    @Override public Savepoint setSavepoint() throws SQLException { return connection.setSavepoint(); }
    @Override public Savepoint setSavepoint(String name) throws SQLException { return connection.setSavepoint(name); }
    @Override public void rollback(Savepoint savepoint) throws SQLException { connection.rollback(savepoint); }
    @Override public void releaseSavepoint(Savepoint savepoint) throws SQLException { connection.releaseSavepoint(savepoint); }
    @Override public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { return connection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability); }
    @Override public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { return connection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability); }
    @Override public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { return connection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability); }
    @Override public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException { return connection.prepareStatement(sql, autoGeneratedKeys); }
    @Override public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException { return connection.prepareStatement(sql, columnIndexes); }
    @Override public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException { return connection.prepareStatement(sql, columnNames); }
    @Override public Clob createClob() throws SQLException { return connection.createClob(); }
    @Override public Blob createBlob() throws SQLException { return connection.createBlob(); }
    @Override public NClob createNClob() throws SQLException { return connection.createNClob(); }
    @Override public SQLXML createSQLXML() throws SQLException { return connection.createSQLXML(); }
    @Override public boolean isValid(int timeout) throws SQLException { return connection.isValid(timeout); }
    /**
     * The interface narrows these two setters to SQLClientInfoException, and the wrapped
     * connection's exception passes straight through.
     */
    @Override public void setClientInfo(String name, String value) throws SQLClientInfoException { connection.setClientInfo(name, value); }
    @Override public void setClientInfo(Properties properties) throws SQLClientInfoException { connection.setClientInfo(properties); }
    @Override public String getClientInfo(String name) throws SQLException { return connection.getClientInfo(name); }
    @Override public Properties getClientInfo() throws SQLException { return connection.getClientInfo(); }
    @Override public Array createArrayOf(String typeName, Object[] elements) throws SQLException { return connection.createArrayOf(typeName, elements); }
    @Override public Struct createStruct(String typeName, Object[] attributes) throws SQLException { return connection.createStruct(typeName, attributes); }
    @Override public void setSchema(String schema) throws SQLException { connection.setSchema(schema); }
    @Override public String getSchema() throws SQLException { return connection.getSchema(); }
    @Override public void abort(Executor executor) throws SQLException { connection.abort(executor); }
    @Override public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException { connection.setNetworkTimeout(executor, milliseconds); }
    @Override public int getNetworkTimeout() throws SQLException { return connection.getNetworkTimeout(); }
    /**
     * unwrap and isWrapperFor answer for the wrapped connection, not for this wrapper. To get the
     * wrapped object, use getConnection.
     */
    @Override public <T> T unwrap(Class<T> iface) throws SQLException { return connection.unwrap(iface); }
    @Override public boolean isWrapperFor(Class<?> iface) throws SQLException { return connection.isWrapperFor(iface); }
}
