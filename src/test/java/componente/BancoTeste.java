/*
 * Creates a new, uniquely named test database for each call on PostgreSQL or Firebird, loads that
 * backend's schema script into it, and returns an Acesso connected as the administrative user; any
 * other sgbd value connects to a SQL Server URL on localhost. Names have the form
 * teste_<pid>_<counter>. On the first call for each backend in a process, databases whose owning
 * process no longer runs are dropped first.
 */
package componente;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.firebirdsql.management.FBManager;

/**
 * Databases for the tests: each call makes a new one from src/main/resources/sql/&lt;sgbd&gt;.sql
 * and returns an Acesso connected to it. Settings (README): PGHOST, PGPORT, PGUSER, PGPASSWORD,
 * FBHOST, FBPORT, FBUSER, FBPASSWORD (else read from /etc/firebird/3.0/SYSDBA.password), FBDIR.
 * "sqlserver" is the stand-in in stubs/. Databases of test runs that have ended are dropped.
 */
public class BancoTeste {

    /**
     * Each setting falls back to its default when the variable is unset or empty.
     */
    static final String PGHOST = env("PGHOST", "127.0.0.1"), PGPORT = env("PGPORT", "5432"),
            PGUSER = env("PGUSER", "postgres"), PGPASSWORD = env("PGPASSWORD", "postgres"),
            FBHOST = env("FBHOST", "127.0.0.1"), FBPORT = env("FBPORT", "3050"),
            FBUSER = env("FBUSER", "SYSDBA"), FBDIR = env("FBDIR", "/tmp");
    private static final long PID = ProcessHandle.current().pid();
    /**
     * Numbers the databases of this process; novoAcesso is synchronized, so concurrent tests get
     * distinct names.
     */
    private static int contador = 0;
    /**
     * Backends already cleaned in this process; add returns true only the first time, so cleanup
     * runs once per backend.
     */
    private static final Set<String> limpos = new HashSet<>();

    public static synchronized Acesso novoAcesso(String sgbd) throws Exception {
        String nome = "teste_" + PID + "_" + (++contador);
        Acesso acesso = new Acesso();
        boolean ok;
        if (sgbd.equals("postgresql")) {
            try (Connection c = DriverManager.getConnection(urlPg("postgres"), PGUSER, PGPASSWORD)) {
                if (limpos.add(sgbd)) {
                    List<String> velhos = new ArrayList<>();
                    // The backslash makes "_" literal in LIKE, where it would otherwise match any
                    // one character. Names are all collected before any drop runs.
                    ResultSet rs = c.createStatement().executeQuery("select datname from pg_database where datname like 'teste\\_%'");
                    while (rs.next()) {
                        velhos.add(rs.getString(1));
                    }
                    for (String v : velhos) {
                        // Only names matching the test pattern whose process is gone are dropped;
                        // "with (force)" ends any sessions still open on them.
                        if (terminado(v)) {
                            c.createStatement().execute("drop database if exists " + v + " with (force)");
                        }
                    }
                }
                c.createStatement().execute("create database " + nome);
            }
            // The schema is loaded on a separate connection to the new database before Acesso
            // makes its own connection.
            try (Connection c = DriverManager.getConnection(urlPg(nome), PGUSER, PGPASSWORD)) {
                executarScript(c, "postgresql");
            }
            ok = acesso.conectar("org.postgresql.Driver", PGHOST, nome, PGPORT, PGUSER, PGPASSWORD, "UTF8", sgbd, "");
        } else if (sgbd.equals("firebirdsql")) {
            String senha = senhaFirebird();
            FBManager m = new FBManager();
            m.setServer(FBHOST);
            m.setPort(Integer.parseInt(FBPORT));
            m.setDefaultCharacterSet("UTF8");
            m.start();
            try {
                if (limpos.add(sgbd)) {
                    // File.list returns null when FBDIR is missing or unreadable, which is treated
                    // as no leftovers.
                    String[] velhos = new File(FBDIR).list((d, n) -> terminado(n));
                    for (String v : velhos == null ? new String[0] : velhos) {
                        m.dropDatabase(FBDIR + "/" + v, FBUSER, senha);
                    }
                }
                m.createDatabase(FBDIR + "/" + nome + ".fdb", FBUSER, senha);
            } finally {
                // The service manager is stopped even if dropping or creating fails.
                m.stop();
            }
            String url = "jdbc:firebirdsql://" + FBHOST + ":" + FBPORT + "/" + FBDIR + "/" + nome + ".fdb?lc_ctype=UTF8";
            try (Connection c = DriverManager.getConnection(url, FBUSER, senha)) {
                executarScript(c, "firebird");
            }
            ok = acesso.conectar("org.firebirdsql.jdbc.FBDriver", FBHOST, FBDIR + "/" + nome + ".fdb", FBPORT, FBUSER, senha, "UTF8", sgbd, "");
        } else {
            // stubs/SqlServerH2 makes the database on the first connection
            ok = acesso.conectar("com.microsoft.sqlserver.jdbc.SQLServerDriver", "localhost", nome, "1433", "sa", "sa", "", sgbd, "SQLEXPRESS");
        }
        if (!ok) {
            throw new IllegalStateException(sgbd + ": " + acesso.getUltimaMensagem());
        }
        return acesso;
    }

    public static String senhaFirebird() throws Exception {
        String senha = System.getenv("FBPASSWORD");
        if (senha != null) {
            return senha;
        }
        String arquivo = new String(Files.readAllBytes(Paths.get("/etc/firebird/3.0/SYSDBA.password")), StandardCharsets.UTF_8);
        // Takes the value after ISC_PASSWORD=, skipping an optional opening quote and stopping at
        // the next quote or whitespace; for example ISC_PASSWORD="ab12" gives ab12.
        Matcher m = Pattern.compile("ISC_PASSWORD=\"?([^\"\\s]*)").matcher(arquivo);
        if (!m.find()) {
            throw new IllegalStateException("ISC_PASSWORD ausente em /etc/firebird/3.0/SYSDBA.password");
        }
        return m.group(1);
    }

    private static String urlPg(String banco) {
        return "jdbc:postgresql://" + PGHOST + ":" + PGPORT + "/" + banco;
    }

    private static boolean terminado(String nome) {
        // For example "teste_4321_7.fdb" or "teste_4321_7" yields process 4321, and counts as
        // ended only if no such process is running.
        Matcher m = Pattern.compile("teste_(\\d+)_\\d+(\\.fdb)?").matcher(nome);
        return m.matches() && ProcessHandle.of(Long.parseLong(m.group(1))).isEmpty();
    }

    private static void executarScript(Connection c, String nome) throws Exception {
        String script;
        try (InputStream in = BancoTeste.class.getResourceAsStream("/sql/" + nome + ".sql")) {
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Autocommit makes each statement, DDL included, take effect on its own.
        c.setAutoCommit(true);
        try (Statement s = c.createStatement()) {
            // Whole-line "--" comments are removed, then the text is split on ";" and blank pieces
            // are skipped, so no statement in the script may contain a semicolon.
            for (String sql : script.replaceAll("(?m)^--.*$", "").split(";")) {
                if (!sql.isBlank()) {
                    s.execute(sql);
                }
            }
        }
    }

    private static String env(String nome, String padrao) {
        String v = System.getenv(nome);
        return v == null || v.isEmpty() ? padrao : v;
    }
}
