/*
 * Tests the personal-data dialog of UsuarioCad on PostgreSQL and Firebird. Each test seeds a new
 * database with one system, orgão, administrator profile and ADMIN user, plus a matching database
 * login, and opens the dialog connected as that login. The full save, including the password
 * change, runs in a child JVM started through main, because the dialog ends the program there; the
 * parent waits for the exit code and then checks the committed rows and which password the login
 * accepts. The other test drives the dialog in-process through Janelas, waiting on a latch for the
 * call to return. Both drop the created logins in finally.
 */
package belvevik.usuario.v2;

import static org.junit.jupiter.api.Assertions.*;

import componente.Acesso;
import componente.BancoTeste;
import componente.EddyImagem;
import componente.Janelas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** "Alterar dados pessoais" (UsuarioCad.alterarCadastroUsuario), on PostgreSQL and Firebird. */
class UsuarioCadTest {

    /**
     * Counter behind novoSistema. Combined with the process id, it keeps system ids distinct
     * between tests of one run and between runs that overlap.
     */
    private static int n = 0;

    /** A system id unique to this run: the database logins "<id>$<LOGIN>" are cluster-wide. */
    static String novoSistema() {
        // For example, the second call in process 4321 gives "U4321X2".
        return "U" + ProcessHandle.current().pid() + "X" + (++n);
    }

    /** What Login2/Login3 leave: the system, orgão "1", its administrator profile 0, ADMIN and its login. */
    static int dados(Acesso a, String sis) throws Exception {
        // All seeding goes through the Acesso's own connection and is committed once at the end,
        // so ler, which reads on a fresh connection, sees every row.
        Connection c = a.getEddyConexao();
        sql(c, "insert into SISTEMA (ID_SISTEMA, NOME) values (?, ?)", sis, "Teste");
        sql(c, "insert into CONTABIL_ORGAO (ID_ORGAO, NOME) values (?, ?)", "1", "Órgão");
        sql(c, "insert into USUARIO_PERFIL (ID_PERFIL, ID_ORGAO, NOME, ID_SISTEMA) values (?, ?, ?, ?)", 0, "1", "Administrador", sis);
        sql(c, "insert into USUARIO (LOGIN, NOME) values (?, ?)", "ADMIN", "Administrador");
        // The ADMIN id is assigned by the database, so it is read back by login. It is then used
        // to link USUARIO_SISTEMA and is returned for the tests' queries.
        int id = a.getPrimeiroValorInt(a.getEddyConexao(), "select ID_USUARIO from USUARIO where LOGIN = 'ADMIN'");
        sql(c, "insert into USUARIO_SISTEMA (ID_USUARIO, ID_PERFIL, SENHA) values (?, ?, ?)", id, 0, "admin1");
        // The role name is quoted because of the "$" and the upper-case letters; it gets the same
        // password as USUARIO_SISTEMA.SENHA, and createrole lets it manage roles while connected
        // as itself.
        if (a.getSgbd().equals("postgresql")) {
            c.createStatement().execute("create role \"" + sis + "$ADMIN\" createrole login password 'admin1'");
        } else {
            // On Firebird the SYSDBA password is written into VERSAO_BD, and the user is created
            // on a separate connection opened as SYSDBA.
            sql(c, "update VERSAO_BD set FB_SYSDBAPASSWORD = ?", BancoTeste.senhaFirebird());
            try (Connection s = DriverManager.getConnection(a.getUrl(), "SYSDBA", BancoTeste.senhaFirebird())) {
                s.createStatement().execute("create user " + sis + "$ADMIN password 'admin1'");
            }
        }
        c.commit();
        return id;
    }

    /** Connected as the system's ADMIN login, as the program is after Login2/Login3. */
    static Acesso comoAdmin(String sgbd, String host, String caminho, String porta, String sis) {
        // Connects as "<sis>$ADMIN" rather than as the test superuser, so the program's calls run
        // with that login's rights; a failed connect becomes an exception carrying Acesso's last
        // message.
        Acesso admin = new Acesso();
        String driver = sgbd.equals("postgresql") ? "org.postgresql.Driver" : "org.firebirdsql.jdbc.FBDriver";
        if (!admin.conectar(driver, host, caminho, porta, sis + "$ADMIN", "admin1", "UTF8", sgbd, "")) {
            throw new IllegalStateException(admin.getUltimaMensagem());
        }
        return admin;
    }

    /**
     * Works on a connection in autocommit mode. PostgreSQL uses a new connection from the Acesso
     * and "drop role if exists", so an absent role is skipped; Firebird connects as SYSDBA and
     * uses a plain "drop user".
     */
    static void apagarLogins(Acesso a, String sis, String... logins) throws Exception {
        boolean pg = a.getSgbd().equals("postgresql");
        try (Connection s = pg ? a.novaConexao() : DriverManager.getConnection(a.getUrl(), "SYSDBA", BancoTeste.senhaFirebird())) {
            s.setAutoCommit(true);
            for (String l : logins) {
                s.createStatement().execute(pg ? "drop role if exists \"" + sis + "$" + l + "\"" : "drop user " + sis + "$" + l);
            }
        }
    }

    /**
     * Binds each argument in order (JDBC indexes start at 1) and runs the statement as an update;
     * committing is left to the caller.
     */
    static void sql(Connection c, String sql, Object... p) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < p.length; i++) {
                ps.setObject(i + 1, p[i]);
            }
            ps.executeUpdate();
        }
    }

    /** The first column of the first row, read on a new connection (so only what was committed). */
    static Object ler(Acesso a, String sql, Object... p) throws Exception {
        // Both a missing row and a null column give null. A Blob is turned into its full byte
        // array so assertArrayEquals can compare it; the int cast bounds its length.
        try (Connection c = a.novaConexao(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < p.length; i++) {
                ps.setObject(i + 1, p[i]);
            }
            ResultSet rs = ps.executeQuery();
            Object o = rs.next() ? rs.getObject(1) : null;
            return o instanceof Blob ? ((Blob) o).getBytes(1, (int) ((Blob) o).length()) : o;
        }
    }

    /**
     * True only if a new JDBC connection with these credentials opens on the same database URL.
     * Any exception, a wrong password included, gives false, and the connection is closed at once.
     */
    static boolean loginEntra(Acesso a, String usuario, String senha) {
        try (Connection c = DriverManager.getConnection(a.getUrl(), usuario, senha)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Types into the form's fields (pairs: field name, text). */
    static void preencher(UsuarioCad cad, String... pares) throws Exception {
        // Reads two arguments per step, so an odd count fails on the last name. Each setText runs
        // on the event thread through invokeAndWait, finishing before the next field is set.
        for (int i = 0; i < pares.length; i += 2) {
            JTextComponent t = Janelas.campo(cad, pares[i]);
            String texto = pares[i + 1];
            SwingUtilities.invokeAndWait(() -> t.setText(texto));
        }
    }

    /**
     * A 164×36 image of one colour, encoded as PNG. The tests compare the bytes of two separate
     * calls, relying on equal images encoding to equal bytes.
     */
    static byte[] png(Color cor) throws Exception {
        BufferedImage img = new BufferedImage(164, 36, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        g.setColor(cor);
        g.fillRect(0, 0, 164, 36);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** The job as the logged user runs it: new name, CPF and password; the program then ends (in a child JVM). */
    @ParameterizedTest
    @ValueSource(strings = {"postgresql", "firebirdsql"})
    void alteraDadosESenhaDoUsuarioLogado(String sgbd) throws Exception {
        Acesso a = BancoTeste.novoAcesso(sgbd);
        String sis = novoSistema();
        int id = dados(a, sis);
        try {
            File log = File.createTempFile("usuariocad", ".log");
            log.deleteOnExit();
            // Runs this class's main in a new JVM with the same java executable and class path.
            // The arguments are sgbd, host, path, port, system id and user id, which main reads as
            // arg[0] to arg[5]. Output and errors go to a temporary log that is shown if the exit
            // code is wrong.
            Process p = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"), "-cp",
                    System.getProperty("java.class.path"), UsuarioCadTest.class.getName(),
                    sgbd, a.getHost(), a.getCaminho(), a.getPorta(), sis, String.valueOf(id))
                    .redirectErrorStream(true).redirectOutput(log).start();
            // A child still running after 120 s is killed and waited for, so exitValue below does
            // not throw and the assertion reports the log instead.
            if (!p.waitFor(120, TimeUnit.SECONDS)) {
                p.destroyForcibly().waitFor();
            }
            // Exit code 0 has to come from the program ending itself; main's own exits use 2
            // (dialog call returned) and 3 (driving the form failed).
            assertEquals(0, p.exitValue(), () -> "saída do programa: " + new String(readAll(log)));
            assertEquals("Fulano de Tal", ler(a, "select NOME from USUARIO where ID_USUARIO = ?", id));
            // The CPF was typed as "529.982.247-25" and is expected to be stored as bare digits.
            assertEquals("52998224725", ler(a, "select CPF from USUARIO where ID_USUARIO = ?", id));
            assertEquals("nova12", ler(a, "select SENHA from USUARIO_SISTEMA where ID_USUARIO = ?", id));
            assertNotNull(ler(a, "select DT_SENHA from USUARIO_SISTEMA where ID_USUARIO = ?", id));
            assertArrayEquals(png(Color.BLUE), (byte[]) ler(a, "select ASSINATURA from USUARIO where ID_USUARIO = ?", id));
            // The login accepting only the new password shows the change reached the database
            // login, not just USUARIO_SISTEMA.
            assertTrue(loginEntra(a, sis + "$ADMIN", "nova12"));
            assertFalse(loginEntra(a, sis + "$ADMIN", "admin1"));
        } finally {
            // Runs even when an assertion fails, because the logins are not removed with the test
            // database.
            apagarLogins(a, sis, "ADMIN");
        }
    }

    /**
     * Gives an empty array when the log cannot be read, so the failure message can still be built.
     */
    private static byte[] readAll(File f) {
        try {
            return Files.readAllBytes(f.toPath());
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /** The child JVM: logs in as the user's database login and fills the form; the program ends itself. */
    public static void main(String[] arg) throws Exception {
        String sgbd = arg[0], sis = arg[4];
        // The child connects as the system's ADMIN login, like the program after logging in.
        Acesso a = comoAdmin(sgbd, arg[1], arg[2], arg[3], sis);
        byte[] assinatura = png(Color.BLUE);
        // The form is driven from another thread, started before the dialog opens, because the
        // main thread stays blocked in invokeAndWait until alterarCadastroUsuario returns.
        new Thread(() -> {
            try {
                Window w = Janelas.esperarJanela(c -> c instanceof UsuarioCad);
                UsuarioCad cad = (UsuarioCad) Janelas.achar(w, c -> c instanceof UsuarioCad);
                preencher(cad, "txtNome", "Fulano de Tal", "txtCPF", "529.982.247-25", "txtSenha", "nova12", "txtSenha2", "nova12");
                EddyImagem pnl = Janelas.campo(cad, "pnlAssinatura");
                SwingUtilities.invokeAndWait(() -> pnl.setImageBytes(assinatura));
                Janelas.clicar(w, "Salvar");
                // "Sim" changes the password in every system; acknowledging the next message is
                // the last step before the program ends itself.
                Janelas.responder("Deseja alterar a senha de todos os sistemas?", "Sim");
                Janelas.responder("A senha do usuário logado no sistema foi alterada", "OK");
            } catch (Throwable t) {
                t.printStackTrace();
                // Exit 3 tells the parent that driving the form failed; the stack trace goes to
                // the log.
                System.exit(3);
            }
        }).start();
        SwingUtilities.invokeAndWait(() -> UsuarioCad.alterarCadastroUsuario(null, a, sis, "1", Integer.parseInt(arg[5]), 0));
        // Reaching this line means the dialog returned without ending the program, which the
        // parent reports as exit code 2.
        System.exit(2);
    }

    /** salvar() refuses an empty name, an invalid CPF and passwords that differ; a blank CPF passes; the signature round-trips. */
    @ParameterizedTest
    @ValueSource(strings = {"postgresql", "firebirdsql"})
    void recusasEAssinatura(String sgbd) throws Exception {
        Acesso a = BancoTeste.novoAcesso(sgbd);
        String sis = novoSistema();
        int id = dados(a, sis);
        byte[] antes = png(Color.RED), depois = png(Color.BLUE);
        // A valid CPF and the red signature are committed first, so the dialog loads them and the
        // later checks show both were replaced.
        sql(a.getEddyConexao(), "update USUARIO set CPF = ?, ASSINATURA = ? where ID_USUARIO = ?", "52998224725", antes, id);
        a.getEddyConexao().commit();
        File arquivo = File.createTempFile("assinatura", ".png");
        arquivo.deleteOnExit();
        Files.write(arquivo.toPath(), depois);
        // Released when alterarCadastroUsuario returns on the event thread, that is, when the
        // dialog has closed.
        CountDownLatch fechou = new CountDownLatch(1);
        Window w = null;
        try {
            // invokeLater is used rather than invokeAndWait, since the dialog call blocks until it
            // closes and the test thread must keep driving it.
            SwingUtilities.invokeLater(() -> {
                UsuarioCad.alterarCadastroUsuario(null, a, sis, "1", id, 0);
                fechou.countDown();
            });
            w = Janelas.esperarJanela(c -> c instanceof UsuarioCad);
            UsuarioCad cad = (UsuarioCad) Janelas.achar(w, c -> c instanceof UsuarioCad);
            assertArrayEquals(antes, ((EddyImagem) Janelas.campo(cad, "pnlAssinatura")).getImageBytes());

            // Each refusal leaves the dialog open, so the checks run in sequence on the same
            // window: first an empty name, then a CPF in the right format whose digits are all
            // equal, then a blank CPF with a mismatched confirmation. That last step is refused
            // only for the passwords, which shows a blank CPF passes.
            preencher(cad, "txtNome", "");
            Janelas.clicar(w, "Salvar");
            Janelas.responder("É necessário digitar um nome.", "OK");
            preencher(cad, "txtNome", "Fulano", "txtCPF", "111.111.111-11");
            Janelas.clicar(w, "Salvar");
            Janelas.responder("O CPF digitado é inválido!", "OK");
            preencher(cad, "txtCPF", "", "txtSenha2", "outra");
            Janelas.clicar(w, "Salvar");
            Janelas.responder("As senhas digitadas não conferem!", "OK");

            // The confirmation is set back to the current password so the two fields match and the
            // save goes through.
            preencher(cad, "txtSenha2", "admin1");
            JLabel trocar = Janelas.campo(cad, "eddyLinkLabel1");
            // The link label reacts to a released left-button mouse event. It is dispatched
            // without waiting because it opens a modal file chooser.
            SwingUtilities.invokeLater(() -> trocar.dispatchEvent(new MouseEvent(trocar, MouseEvent.MOUSE_RELEASED,
                    System.currentTimeMillis(), 0, 1, 1, 1, false, MouseEvent.BUTTON1)));
            // Finds the chooser, then selects the blue PNG and approves it on the event thread.
            JFileChooser fc = (JFileChooser) Janelas.achar(Janelas.esperarJanela(c -> c instanceof JFileChooser), c -> c instanceof JFileChooser);
            SwingUtilities.invokeLater(() -> {
                fc.setSelectedFile(arquivo);
                fc.approveSelection();
            });
            EddyImagem assinatura = Janelas.campo(cad, "pnlAssinatura");
            // Polls for up to 30 s until the panel holds the chosen file's bytes before saving.
            Janelas.esperar(() -> Arrays.equals(depois, assinatura.getImageBytes()));
            Janelas.clicar(w, "Salvar");
            // "Não" keeps the change to this system; the dialog then closes and releases the
            // latch.
            Janelas.responder("Deseja alterar a senha de todos os sistemas?", "Não");
            assertTrue(fechou.await(30, TimeUnit.SECONDS), "o diálogo não fechou");

            assertEquals("Fulano", ler(a, "select NOME from USUARIO where ID_USUARIO = ?", id));
            // A CPF left blank is stored as NULL, not as an empty string.
            assertNull(ler(a, "select CPF from USUARIO where ID_USUARIO = ?", id));
            assertArrayEquals(depois, (byte[]) ler(a, "select ASSINATURA from USUARIO where ID_USUARIO = ?", id));
        } finally {
            // Disposes whatever window was found, so a failed test leaves no dialog open.
            if (w != null) {
                SwingUtilities.invokeLater(w::dispose);
            }
            apagarLogins(a, sis, "ADMIN");
        }
    }
}
