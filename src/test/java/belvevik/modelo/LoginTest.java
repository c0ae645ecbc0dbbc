/*
 * Integration tests of the login windows Login2 and Login3 against PostgreSQL and Firebird test
 * databases. sistema seeds two órgãos and a unique system id, and propriedades points the
 * connection settings at the test database. abrir builds an anonymous subclass on the event thread
 * that records aposConectar's Acesso and each aposLogar in a Sessao. A test then finds the window
 * with janela, types with entrar and answers messages with responder, and encerrar hides the
 * window, disconnects and drops the "<id>$ADMIN" account. Cases that end the JVM run this class's
 * main in a separate process and check its output and exit code.
 */
package belvevik.modelo;

import static belvevik.modelo.DlgConfigurarSistemaTest.*;
import static org.junit.jupiter.api.Assertions.*;

import componente.Acesso;
import componente.BancoTeste;
import componente.EddyConnection;
import componente.Janelas;
import componente.Propriedades;
import componente.Versao;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Login2 and Login3 as a program subclasses them. Closing a login window without logging in ends the JVM: tests hide it. */
class LoginTest {

    /**
     * This counter goes into the system id, so calls within one JVM differ, while the pid
     * separates concurrent JVMs.
     */
    private static final AtomicInteger N = new AtomicInteger();

    /** What the subclass saw: the Acesso of aposConectar and the {idUsuario, idPerfil} of each aposLogar. */
    static class Sessao {
        /**
         * It is volatile because aposConectar writes it on the event thread and the test thread
         * reads it.
         */
        volatile Acesso acesso;
        /**
         * A blocking queue lets the test thread wait with poll for a login that happens on the
         * event thread.
         */
        final BlockingQueue<int[]> logins = new LinkedBlockingQueue<>();
        /**
         * The class the login window must have, which janela and encerrar use to find it.
         */
        Class<?> tipo;
    }

    /**
     * classe 2 selects Login2, and any other value selects Login3.
     */
    static Sessao abrir(int classe, Propriedades p, String id) {
        Sessao s = new Sessao();
        s.tipo = classe == 2 ? Login2.class : Login3.class;
        // The window is built later on the event thread. abrir returns at once, so callers locate
        // the window with janela.
        SwingUtilities.invokeLater(() -> {
            if (classe == 2) {
                // Both versions are 1.0.0, whose int value is 1000 by Versao's formula.
                new Login2("Teste", p, id, new Versao(1, 0, 0), new Versao(1, 0, 0), null) {
                    public void aposConectar(Acesso a, EddyConnection tc) { s.acesso = a; }
                    public void aposLogar(Acesso a, EddyConnection tc, int u, int pf) { s.logins.add(new int[]{u, pf}); }
                    public boolean permitirLogar() { return true; }
                };
            } else {
                new Login3("Teste", p, id, new Versao(1, 0, 0), new Versao(1, 0, 0), null) {
                    public void aposConectar(Acesso a, EddyConnection tc) { s.acesso = a; }
                    public void aposLogar(Acesso a, EddyConnection tc, int u, int pf) { s.logins.add(new int[]{u, pf}); }
                    public boolean permitirLogar() { return true; }
                };
            }
        });
        return s;
    }

    /**
     * Polls until a showing window of the type exists. If several are showing, the last one in
     * Window.getWindows order is returned.
     */
    static Window janela(Class<?> tipo) throws Exception {
        Window[] w = new Window[1];
        Janelas.esperar(() -> {
            for (Window x : Window.getWindows()) {
                if (x.isShowing() && tipo.isInstance(x)) {
                    w[0] = x;
                }
            }
            return w[0] != null;
        });
        return w[0];
    }

    /**
     * The login field is the component whose class is exactly JTextField, which excludes
     * JPasswordField, a subclass. F6 is sent only after both fields are filled on the event
     * thread.
     */
    static void entrar(Window w, String login, String senha) throws Exception {
        edt(() -> {
            ((JTextField) Janelas.achar(w, c -> c.getClass() == JTextField.class)).setText(login);
            ((JPasswordField) Janelas.achar(w, c -> c instanceof JPasswordField)).setText(senha);
            return null;
        });
        Janelas.tecla(w, KeyEvent.VK_F6);
    }

    /** Answers the message that shows the text and waits until it is gone. */
    static void responder(String texto) throws Exception {
        // Janelas.responder returns the message window. Waiting until it is hidden keeps the next
        // keystroke from landing on it.
        Window m = Janelas.responder(texto, "OK");
        Janelas.esperar(() -> !m.isShowing());
    }

    /** A system id of its own ("<id>$ADMIN" is cluster-wide), two órgãos, and SYSDBA's password for Firebird. */
    static String sistema(Acesso adm) throws Exception {
        // executar commits after each insert, so the login's own connection can see these rows.
        executar(adm, "insert into CONTABIL_ORGAO (ID_ORGAO, NOME) values (?, ?)", "01", "Prefeitura");
        executar(adm, "insert into CONTABIL_ORGAO (ID_ORGAO, NOME) values (?, ?)", "02", "Camara");
        // Firebird only: the admin connection's password is copied into
        // VERSAO_BD.FB_SYSDBAPASSWORD.
        if (adm.isFirebird()) {
            executar(adm, "update VERSAO_BD set FB_SYSDBAPASSWORD = ?", adm.getSenha());
        }
        // With pid 1234567 and the third call the id is "L34567_3": pid modulo 100000 keeps it to
        // at most five digits.
        return "L" + ProcessHandle.current().pid() % 100000 + "_" + N.incrementAndGet();
    }

    static File arquivo() throws Exception {
        File f = File.createTempFile("acesso", ".ini");
        f.deleteOnExit();
        return f;
    }

    /**
     * Points at the same host, port, database and user as adm, with the password enciphered as in
     * DlgConfigurarSistemaTest.
     */
    static Propriedades propriedades(Acesso adm, String sgbd, File f) {
        Propriedades p = new Propriedades(f.getPath());
        p.setProperty("host", adm.getHost());
        p.setProperty("porta", adm.getPorta());
        p.setProperty("bd", adm.getCaminho());
        p.setProperty("usuario", adm.getUsuario());
        p.setProperty("senha", cifrar(adm.getSenha()));
        p.setProperty("sgbd", sgbd);
        return p;
    }

    /**
     * Every window of the login type is hidden on the event thread before the session connection
     * is closed.
     */
    static void encerrar(Sessao s, Acesso adm, String id) throws Exception {
        edt(() -> {
            for (Window w : Window.getWindows()) {
                if (s.tipo.isInstance(w)) {
                    w.setVisible(false);
                }
            }
            return null;
        });
        if (s.acesso != null) {
            s.acesso.desconectar();
        }
        // The account is a Firebird user or a PostgreSQL role. The role name is quoted because it
        // contains "$".
        adm.executarSQLbd(adm.isFirebird() ? "drop user " + id + "$ADMIN" : "drop role if exists \"" + id + "$ADMIN\"");
        adm.desconectar();
    }

    /** The statement on the Acesso's connection, with the values as parameters. */
    private static PreparedStatement sql(Acesso a, String sql, Object... p) throws Exception {
        // The values are bound in order with setObject, and JDBC parameter indexes start at 1.
        PreparedStatement ps = a.getEddyConexao().prepareStatement(sql);
        for (int i = 0; i < p.length; i++) {
            ps.setObject(i + 1, p[i]);
        }
        return ps;
    }

    private static void executar(Acesso a, String sql, Object... p) throws Exception {
        try (PreparedStatement ps = sql(a, sql, p)) {
            ps.executeUpdate();
        }
        // The commit follows each update so other connections see the change.
        a.getEddyConexao().commit();
    }

    private static int valor(Acesso a, String sql, Object... p) throws Exception {
        try (PreparedStatement ps = sql(a, sql, p)) {
            ResultSet rs = ps.executeQuery();
            // Expects at least one row and returns the first column of the first row as an int.
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * papel empty means no prior role, "outra" means the role already exists with another
     * password, and "ausente" means the role is dropped after the window opens.
     */
    @ParameterizedTest
    @CsvSource({"postgresql,2,", "postgresql,3,", "postgresql,3,outra", "postgresql,2,ausente", "postgresql,3,ausente",
            "firebirdsql,2,", "firebirdsql,3,"})
    void entraComoAdmin(String sgbd, int classe, String papel) throws Exception {
        Acesso adm = BancoTeste.novoAcesso(sgbd);
        String id = sistema(adm);
        if ("outra".equals(papel)) { // another database of the same system made the role with another password
            adm.executarSQLbd("create role \"" + id + "$ADMIN\" login password 'outra'");
        }
        File f = arquivo();
        Sessao s = abrir(classe, propriedades(adm, sgbd, f), id);
        try {
            Window w = janela(s.tipo);
            // By the time the window shows, the system row exists and ADMIN has two profiles with
            // ID_PERFIL <= 0 for this id.
            assertEquals(1, valor(adm, "select count(*) from SISTEMA where ID_SISTEMA = ?", id));
            String perfis = " from USUARIO U join USUARIO_SISTEMA US on US.ID_USUARIO = U.ID_USUARIO join USUARIO_PERFIL P on "
                    + "P.ID_PERFIL = US.ID_PERFIL where U.LOGIN = 'ADMIN' and P.ID_PERFIL <= 0 and P.ID_SISTEMA = ?";
            assertEquals(2, valor(adm, "select count(*)" + perfis, id));
            if ("ausente".equals(papel)) { // the login makes the role
                // Dropped after the window opened but before logging in, so the login step itself
                // must create the role again.
                adm.executarSQLbd("drop role \"" + id + "$ADMIN\"");
            }

            // The login is typed in lower case, and the file is later expected to hold
            // "ultimo_usuario=admin".
            entrar(w, "admin", "SENHA_PADRAO");
            // Waits up to 30 seconds for aposLogar on the event thread, and null means no login
            // happened.
            int[] ids = s.logins.poll(30, TimeUnit.SECONDS);
            assertNotNull(ids, "aposLogar não foi chamado");
            // The user must be the smallest ADMIN user id with such a profile, and the next line
            // checks that the profile is one of them.
            assertEquals(valor(adm, "select min(U.ID_USUARIO)" + perfis, id), ids[0]);
            assertEquals(1, valor(adm, "select count(*)" + perfis + " and P.ID_PERFIL = ?", id, ids[1]));
            // A successful login disposes the window.
            Janelas.esperar(() -> !w.isDisplayable());
            // The session's Acesso connects as the "<id>$ADMIN" account and must be able to read
            // USUARIO.
            assertEquals(id + "$ADMIN", s.acesso.getUsuario());
            assertEquals(1, valor(s.acesso, "select count(*) from USUARIO"));
            if (sgbd.equals("postgresql")) {
                // On PostgreSQL the role must not be a superuser and must be able to create roles,
                // so the count of roles breaking either rule is 0.
                assertEquals(0, valor(adm, "select count(*) from pg_roles where rolname = ? and (rolsuper or not rolcreaterole)", id + "$ADMIN"));
            }
            assertTrue(Files.readString(f.toPath()).contains("ultimo_usuario=admin"));
        } finally {
            encerrar(s, adm, id);
        }
    }

    @ParameterizedTest
    @CsvSource({"postgresql,3", "firebirdsql,2"})
    void recusasESenhaExpirada(String sgbd, int classe) throws Exception {
        Acesso adm = BancoTeste.novoAcesso(sgbd);
        String id = sistema(adm);
        Sessao s = abrir(classe, propriedades(adm, sgbd, arquivo()), id);
        try {
            Window w = janela(s.tipo);
            for (int i = 0; i < 3; i++) { // a fourth failure would end the JVM: see terminaOPrograma
                entrar(w, "admin", "errada");
                // Each wrong password gets this message, which must be answered before the next
                // try.
                responder("Usuário ou senha inválido.");
            }
            // Setting yesterday as the expiry of every USUARIO_SISTEMA row makes the correct
            // password fail with the expired-login message, and aposLogar is not called.
            adm.executarSQLbd("update USUARIO_SISTEMA set DT_EXPIRA = CURRENT_DATE - 1");
            entrar(w, "admin", "SENHA_PADRAO");
            responder("Seu Login está expirado!");
            assertTrue(s.logins.isEmpty() && w.isShowing());

            // DT_SENHA is 40 days back while SENHA_EXPIRA is 30, and 40 > 30, so the password
            // counts as expired and the user form opens.
            adm.executarSQLbd("update USUARIO_SISTEMA set DT_EXPIRA = null, DT_SENHA = CURRENT_DATE - 40");
            adm.executarSQLbd("update USUARIO set SENHA_EXPIRA = 30");
            entrar(w, "admin", "SENHA_PADRAO");
            responder("Sua senha expirou!");
            Window cad = Janelas.esperarTexto("Dados do usuário"); // UsuarioCad.alterarCadastroUsuario, modal
            assertTrue(s.logins.isEmpty());
            edt(() -> { cad.dispose(); return null; }); // its own ways out end the program
            // Once the form is disposed, the login goes on and aposLogar is called.
            assertNotNull(s.logins.poll(30, TimeUnit.SECONDS));
        } finally {
            encerrar(s, adm, id);
        }
    }

    @ParameterizedTest
    @CsvSource({"postgresql,2", "firebirdsql,3"})
    void semConfiguracaoAbreODialogo(String sgbd, int classe) throws Exception {
        Acesso adm = BancoTeste.novoAcesso(sgbd);
        String id = sistema(adm);
        File f = arquivo();
        // The properties file is empty, so the first connection fails and the configuration dialog
        // opens.
        Sessao s = abrir(classe, new Propriedades(f.getPath()), id);
        try {
            responder("Falha ao conectar.");
            Window dlg = janela(DlgConfigurarSistema.class);
            edt(() -> {
                String[] v = {adm.getHost(), adm.getPorta(), adm.getCaminho(), adm.getUsuario(), adm.getSenha()};
                String[] nomes = {"txtHost", "txtPorta", "txtBd", "txtUsuario", "txtSenha"};
                for (int i = 0; i < nomes.length; i++) {
                    texto(dlg, nomes[i]).setText(v[i]);
                }
                // Index 0 is PostgreSQL and index 1 is Firebird, as in DlgConfigurarSistemaTest.
                combo(dlg, "txtSgbd").setSelectedIndex(sgbd.equals("postgresql") ? 0 : 1);
                return null;
            });
            // F6 saves into the same file, and the login window appears afterwards.
            Janelas.tecla(dlg, KeyEvent.VK_F6);
            Window w = janela(s.tipo);
            Propriedades lidas = new Propriedades(f.getPath());
            lidas.carregar();
            assertEquals(sgbd + "|" + adm.getCaminho() + "|" + cifrar(adm.getSenha()),
                    lidas.getProperty("sgbd") + "|" + lidas.getProperty("bd") + "|" + lidas.getProperty("senha"));

            // Configurar reopens the dialog with the saved path. Cancelling it must leave the
            // login showing with its connection started.
            Janelas.clicar(w, "Configurar");
            Window outro = janela(DlgConfigurarSistema.class);
            assertEquals(adm.getCaminho(), edt(() -> texto(outro, "txtBd").getText()));
            Janelas.clicar(outro, "F5 - Cancelar");
            Janelas.esperar(() -> w.isShowing() && !outro.isDisplayable() && s.acesso.isIniciado());
        } finally {
            encerrar(s, adm, id);
        }
    }

    /** System.exit ends the program: these cases run in a child JVM (main below) and the exit code is checked. */
    @ParameterizedTest
    @CsvSource({"2,errada,4,tentativas esgotado,0", "3,SENHA_PADRAO,1,desatualizado,109"})
    void terminaOPrograma(int classe, String senha, int vezes, String texto, int codigo) throws Exception {
        // Only PostgreSQL, which the "drop role if exists" cleanup relies on.
        Acesso adm = BancoTeste.novoAcesso("postgresql");
        String id = sistema(adm);
        // MIN_VERSAO 2000 is above 1000, the value of version 1.0.0, and the Login3 case expects a
        // message containing "desatualizado". The Login2 case instead tries the wrong password
        // four times.
        executar(adm, "insert into VERSAO (SISTEMA, MIN_VERSAO) values (?, ?)", id, 2000);
        File f = arquivo();
        // Saved to disk so the separate process can load it.
        propriedades(adm, "postgresql", f).salvar();
        File saida = File.createTempFile("filho", ".txt");
        saida.deleteOnExit();
        // The child uses the same java executable (or "java" if it is unknown) and the same class
        // path. Its arguments are the file, the id, the class, the password, the number of tries
        // and the expected text, and stderr is merged into the output file.
        Process filho = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"), "-cp", System.getProperty("java.class.path"),
                LoginTest.class.getName(), f.getPath(), id, "" + classe, senha, "" + vezes, texto).redirectErrorStream(true).redirectOutput(saida).start();
        try {
            assertTrue(filho.waitFor(120, TimeUnit.SECONDS), "o filho não terminou");
            String out = Files.readString(saida.toPath());
            // "visto" shows that the child saw the expected message, and the exit code is then
            // compared.
            assertTrue(out.contains("visto"), out);
            assertEquals(codigo, filho.exitValue(), out);
        } finally {
            // Kills the child even when it did not finish within 120 seconds.
            filho.destroyForcibly();
            adm.executarSQLbd("drop role if exists \"" + id + "$ADMIN\"");
            adm.desconectar();
        }
    }

    /** The child: opens the login from the file, tries the password "vezes" times and answers the last message. */
    public static void main(String[] a) throws Exception {
        // a[0] is the file, a[1] the system id, a[2] the class, a[3] the password, a[4] the number
        // of tries and a[5] the text to wait for.
        Propriedades p = new Propriedades(a[0]);
        p.carregar();
        Sessao s = abrir(Integer.parseInt(a[2]), p, a[1]);
        Window w = janela(s.tipo);
        int vezes = Integer.parseInt(a[4]);
        // Every try but the last is answered as a wrong password. The message after the last try
        // is the one under test.
        for (int i = 1; i < vezes; i++) {
            entrar(w, "admin", a[3]);
            responder("Usuário ou senha inválido.");
        }
        entrar(w, "admin", a[3]);
        Window m = Janelas.esperarTexto(a[5]);
        System.out.println("visto");
        Janelas.clicar(m, "OK");
        // If clicking OK does not end the process, it exits with 3 after 60 seconds, within the
        // parent's 120-second wait, so the exit-code check fails.
        Thread.sleep(60000);
        System.exit(3);
    }
}
