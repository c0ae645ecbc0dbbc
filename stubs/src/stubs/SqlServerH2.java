/*
 * Stand-in for SQL Server, which cannot run here: a JDBC driver for the
 * "jdbc:sqlserver://host[\instance][:port];databaseName=NAME;..." URLs that
 * componente.Acesso builds. It hands each connection on to H2 in its SQL Server
 * mode with case-insensitive, accent-sensitive comparisons, one in-memory database per NAME,
 * created from src/main/resources/sql/sqlserver.sql when new. Any user and
 * password are accepted. Test class path only.
 */
package stubs;

import com.microsoft.sqlserver.jdbc.SQLServerDriver;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlServerH2 implements Driver {

    private static final Pattern BANCO = Pattern.compile("(?i);\\s*databaseName\\s*=\\s*([^;]*)");
    private static final Set<String> criados = new HashSet<>();

    static {
        try {
            // DriverManager asks its drivers in the order they registered; Acesso's
            // Class.forName may have registered the real one first: it goes behind this one.
            SQLServerDriver.deregister();
            DriverManager.registerDriver(new SqlServerH2());
            SQLServerDriver.register();
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith("jdbc:sqlserver:");
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Matcher m = BANCO.matcher(url);
        if (!m.find() || m.group(1).trim().isEmpty()) {
            throw new SQLException("databaseName ausente: " + url);
        }
        String nome = m.group(1).trim();
        String h2 = "jdbc:h2:mem:" + nome + ";MODE=MSSQLServer;IGNORECASE=TRUE;DB_CLOSE_DELAY=-1";
        Properties p = new Properties();
        p.setProperty("user", "sa");
        p.setProperty("password", "");
        synchronized (criados) {
            if (!criados.contains(nome)) {
                // comparisons of any text ignore case, not accents (SQL Server's default collation)
                h2 += ";INIT=SET COLLATION ENGLISH STRENGTH SECONDARY\\;RUNSCRIPT FROM 'classpath:/sql/sqlserver.sql'";
            }
            Connection c = org.h2.Driver.load().connect(h2, p);
            criados.add(nome);
            return c;
        }
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
