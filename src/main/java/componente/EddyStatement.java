package componente;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.jsqlparser.JSQLParserException;

/**
 * Executa sql numa conexão. As formas sem o parâmetro executarParser convertem o sql de Firebird
 * para SqlServer quando o sgbd é "sqlserver".
 */
public class EddyStatement {

    private Connection connection;
    private String sgbd;
    // Cada consulta tem o seu Statement, para que o ResultSet devolvido continue aberto até ser
    // fechado (rs.getStatement().close()) ou até close().
    private final List<Statement> abertos = new ArrayList<Statement>();

    public EddyStatement() {
    }

    public EddyStatement(Connection connection, String sgbd) {
        this.connection = connection;
        this.sgbd = sgbd;
    }

    /**
     * Converte o sql de Firebird para SqlServer se o sgbd for "sqlserver". Se o parser falhar (também
     * no que ele não trata, como INSERT com SELECT), o sql segue como está.
     */
    static String converter(String sql, String sgbd) {
        if (sgbd == null || !sgbd.equals("sqlserver")) {
            return sql;
        }
        try {
            return ParserFirebirdToSqlServer.convertSqlFirebirdInSqlServer(sql);
        } catch (JSQLParserException | RuntimeException ex) {
            Logger.getLogger(EddyStatement.class.getName()).log(Level.WARNING, sql, ex);
            return sql;
        }
    }

    public ResultSet executeQuery(String sql) throws SQLException {
        return executeQuery(sql, true);
    }

    public ResultSet executeQuery(String sql, boolean executarParser) throws SQLException {
        if (executarParser) {
            sql = converter(sql, sgbd);
        }
        Statement stmt = connection.createStatement();
        abertos.add(stmt);
        return stmt.executeQuery(sql);
    }

    public int executeUpdate(String sql) throws SQLException {
        return executeUpdate(sql, true);
    }

    public int executeUpdate(String sql, boolean executarParser) throws SQLException {
        if (executarParser) {
            sql = converter(sql, sgbd);
        }
        try (Statement stmt = connection.createStatement()) {
            return stmt.executeUpdate(sql);
        }
    }

    public boolean execute(String sql) throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            return stmt.execute(converter(sql, sgbd));
        }
    }

    public Connection getConnection() {
        return connection;
    }

    public void setSgbd(String sgbd) {
        this.sgbd = sgbd;
    }

    /**
     * Fecha os Statements das consultas feitas por este objeto.
     */
    public void close() throws SQLException {
        for (Statement stmt : abertos) {
            stmt.close();
        }
        abertos.clear();
    }
}
