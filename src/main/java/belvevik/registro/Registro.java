/*
 * Licenses the program to this machine. A serial is stored in a per-system file in the working
 * directory and is checked by Validar against the machine's network hardware addresses. The
 * constructor checks the JRE version, then iniciarRegistro loads the serial and either opens the
 * registration dialog or starts a monitor thread that counts seconds of use. Background threads
 * read a REGISTRADO flag in the VERSAO_BD table and query a web address, and either can expire the
 * serial. The UI and these threads all change the shared serial and write it to the same
 * RandomAccessFile through salvar.
 */
package belvevik.registro;

import componente.Acesso;
import componente.EddyConnection;
import componente.EddyStatement;
import componente.Propriedades;
import componente.Util;

import belvevik.modelo.DlgConfigurarSistema;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Registro {

    /**
     * Stays null when no readable file existed and nothing has been registered yet, which is why
     * isRegistrado tests for null first.
     */
    private Serial serial;
    private final int codSistema;
    private final String nomeSistema;
    /**
     * Opened once in iniciarRegistro and shared by every save from the UI, the monitor thread and
     * the verification threads.
     */
    private RandomAccessFile randomAccessFile;
    private int codInternet;
    /**
     * When true, iniciarRegistro shows no dialogs and does not validate or start monitoring, so
     * the caller only reads the state, for example through isRegistrado.
     */
    private boolean passivo;

    private static String msgRegistrar = "Registro expirado! Deseja efetuar o registro on-line " +
            "agora?";

    static final String codificacao = "ISO-8859-1";

    /**
     * The name is the lower-cased system name plus ".eddreg" in the working directory, so "Caixa"
     * gives ./caixa.eddreg.
     */
    private File getFile() {
        return new File("./" + nomeSistema.toLowerCase() +
                ".eddreg");
    }

    /**
     * Overwrites the file from offset 0 and stamps the last-access date with the current time
     * first, so every save also records when the program last ran.
     */
    private void salvar() throws IOException {
        randomAccessFile.seek(0);
        serial.setUltimoAcesso(new Date());
        serial.writeData(randomAccessFile);
    }

    /**
     * Any exception during validation counts as not registered instead of reaching the caller.
     */
    public boolean isRegistrado() {
        if (serial == null) {
            return false;
        } else {
            try {
                return Validar.validarSerial(serial, getChavesPc()) == Validar.ResultadoValidacao.serialValido;
            } catch (Exception ex) {
                return false;
            }
        }
    }

    /**
     * Each returned object has its own retry counter, so the one retry in registrar is spent once
     * per object, not once per call.
     */
    public Interface getInterface() {
        return new Interface() {

            private int count = 0;

            public String[] getNumeroRegistro() {
                return SerialExterno.getNumeroRegistro(getChavePc());
            }

            public void registrar(String serial) throws RegistroException {
                Serial novoSerial;
                try {
                    novoSerial = SerialExterno.gerarSerial(serial, codSistema);
                } catch (RegistroException ex) {
                    ex.printStackTrace();
                    throw new RegistroException("O serial digitado não é válido!");
                }
                // Validates the serial against every hardware address of the machine, not just the
                // first one.
                Validar.ResultadoValidacao resultadoValidacao = Validar.validarSerial(novoSerial, getChavesPc());
                switch (resultadoValidacao) {
                    // This result skips the retry and falls through to the exception below.
                    case ultimoAcessoDepoisDeHoje:
                        break;
                    case serialValido:
                        Registro.this.serial = novoSerial;
                        try {
                            salvar();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                        return;
                    default:
                        // On the first failure the serial is parsed again with
                        // SerialExterno.criptografiaNormal switched off. In that nested call count
                        // is already 1, so it either succeeds or throws, and the finally block
                        // always restores the static flag.
                        if (count == 0) {
                            count++;
                            SerialExterno.criptografiaNormal = false;
                            try {
                                registrar(serial);
                            } finally {
                                SerialExterno.criptografiaNormal = true;
                            }
                            return;
                        }
                }
                // The ordinal of the validation result is shown to the user as the error code.
                throw new RegistroException("O serial digitado não é válido! C\u00f3d.: " + resultadoValidacao.ordinal());
            }

            public Date getDateExpiracao() {
                return serial.getDataExpira();
            }

            public Date getUltimoAcesso() {
                return serial.getUltimoAcesso();
            }

        };
    }

    public void registrar() {
        // The user is asked about opening the registration site first; the dialog below opens
        // whatever the answer.
        if (Util.confirmado(msgRegistrar)) {
            abrirSiteRegistro();
        }
        DlgRegistrar dlg = new DlgRegistrar(null, true, passivo) {

            private int count = 0;

            public InfoRegistro registroValido(String serialExterno) {
                InfoRegistro info = new InfoRegistro();
                Serial serial;
                try {
                    serial = SerialExterno.gerarSerial(serialExterno, codSistema);
                } catch (RegistroException ex) {
                    info.valido = false;
                    info.mensagem = "O serial digitado não é válido!";
                    return info;
                }
                Validar.ResultadoValidacao resultadoValidacao = Validar.validarSerial(serial, getChavesPc());
                switch (resultadoValidacao) {
                    case serialValido:
                        info.valido = true;
                        info.mensagem = "Registro efetuado com sucesso!";
                        Registro.this.serial = serial;
                        try {
                            salvar();
                        } catch (IOException ex) {
                            Logger.getLogger(Registro.class.getName()).log(Level.WARNING, null, ex);
                        }
                        try {
                            // Marks the database flag as "S" so verificarRegistroServidorBd no
                            // longer invalidates this registration.
                            setInvalidarRegistroBancoDados(false);
                        } catch (Exception ex) {
                            Logger.getLogger(Registro.class.getName()).log(Level.WARNING, null, ex);
                        }
                        break;
                    default:
                        // The first failure retries once with SerialExterno.criptografiaNormal
                        // off. After that this branch falls through on purpose into the next case,
                        // which reports the failure with the result's ordinal.
                        if (count == 0) {
                            count++;
                            SerialExterno.criptografiaNormal = false;
                            try {
                                return registroValido(serialExterno);
                            } finally {
                                SerialExterno.criptografiaNormal = true;
                            }
                        }
                    case ultimoAcessoDepoisDeHoje:
                        info.valido = false;
                        info.mensagem = "O serial digitado não é válido! C\u00f3d.: " + resultadoValidacao.ordinal();
                }
                return info;
            }

            protected void registrarWeb() {
                Registro.this.abrirSiteRegistro();
            }

        };
        dlg.setNumeroRegistro(SerialExterno.getNumeroRegistro(getChavePc()));
        dlg.setVisible(true);
    }

    /**
     * Gathers each non-empty hardware address, sorts them by comparing strings built from their
     * bytes, and returns the smallest. The result therefore does not depend on the order in which
     * interfaces are listed. Returns null when there is no address or interfaces can't be read.
     */
    protected byte[] getChavePc() {
        try {
            NetworkInterface ni = null;
            byte[] bs = null;
            Enumeration<NetworkInterface> e =
                    NetworkInterface.getNetworkInterfaces();
            List<byte[]> l = new ArrayList<byte[]>(3);
            while (e.hasMoreElements()) {
                ni = e.nextElement();
                bs = ni.getHardwareAddress();
                if ((bs == null) || (bs.length == 0)) {
                    continue;
                }
                l.add(bs);
            }
            // Strings come from the platform default charset, so the order is by those decoded
            // strings and not by unsigned byte value.
            Collections.sort(l, new Comparator() {
                public int compare(Object o1, Object o2) {
                    byte[] b1 = (byte[]) o1;
                    byte[] b2 = (byte[]) o2;
                    String str1 = new String(b1);
                    String str2 = new String(b2);
                    return str1.compareTo(str2);
                }
            });
            if (l.isEmpty()) {
                return null;
            } else {
                return l.get(0);
            }
        } catch (SocketException ex) {
            return null;
        }
    }

    /**
     * Builds the same sorted list as getChavePc, so its first element equals getChavePc's result.
     * It returns an empty list when no interface has an address, and null on SocketException.
     */
    private List<byte[]> getChavesPc() {
        try {
            NetworkInterface ni = null;
            byte[] bs = null;
            Enumeration<NetworkInterface> e =
                    NetworkInterface.getNetworkInterfaces();
            List<byte[]> l = new ArrayList<byte[]>(3);
            while (e.hasMoreElements()) {
                ni = e.nextElement();
                bs = ni.getHardwareAddress();
                if ((bs == null) || (bs.length == 0)) {
                    continue;
                }
                l.add(bs);
            }
            Collections.sort(l, new Comparator() {
                public int compare(Object o1, Object o2) {
                    byte[] b1 = (byte[]) o1;
                    byte[] b2 = (byte[]) o2;
                    String str1 = new String(b1);
                    String str2 = new String(b2);
                    return str1.compareTo(str2);
                }
            });
            return l;
        } catch (SocketException ex) {
            return null;
        }
    }

    /**
     * Makes the expiry alert appear at most once per Registro, even though the monitor thread
     * checks every second.
     */
    private boolean exibidoUnico = false;

    private void validarTempoUso() {
        // Expired means the current time is past the expiry date or the usage counter is over its
        // limit. invalidarRegistro forces both.
        double agora = new Date().getTime();
        if ((agora > serial.getDataExpira().getTime()) ||
                serial.getTempoUso() > serial.getTempoLimite()) {
            if (!exibidoUnico) {
                try {
                    salvar();
                } catch (IOException e) {
                }
                Util.mensagemAlerta("O registro do sistema expirou!");
                exibidoUnico = true;
            }
        }
    }

    /**
     * Runs forever as a daemon thread, so it does not keep the JVM alive. Each pass adds one to
     * the usage counter, sleeps 1000 ms, and checks expiry.
     */
    private void monitorar() {
        Thread thread = new Thread() {

            public void run() {
                while (true) {
                    serial.incrementarTempo(1);
                    // Saves only when the counter is a multiple of 10, so with one increment per
                    // second the file is written about every ten seconds. A crash can lose up to
                    // nine seconds of use.
                    if (serial.getTempoUso() % 10 == 0) {
                        try {
                            salvar();
                        } catch (IOException e) {
                        }
                    }
                    validarTempoUso();
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
            }
        };
        thread.setPriority(Thread.NORM_PRIORITY);
        thread.setDaemon(true);
        thread.start();
        // The web check is started only from here, so it runs only after a valid serial started
        // monitoring.
        verificarRegistroServidorBelvevik();
    }

    /**
     * Returns null on any connection failure. Missing settings default to Firebird on localhost
     * with ./belvevik.fdb, and "bd" takes precedence over "caminho".
     */
    private Acesso getAcesso() throws IOException {
        Propriedades propriedades = new Propriedades("./acesso.ini");
        propriedades.carregar();
        String sgbd = propriedades.getProperty("sgbd", "firebirdsql");
        Acesso acesso = new Acesso();
        // SQL Server gets a lower-case user name; PostgreSQL and Firebird use upper case.
        String usr = "USUARIO_SISTEMA";
        String encode;
        String drv;
        if (sgbd.equals("postgresql")) {
            encode = "UTF-8";
            drv = "org.postgresql.Driver";
        } else if (sgbd.equals("firebirdsql")) {
            encode = "ISO8859_1";
            drv = "org.firebirdsql.jdbc.FBDriver";
        } else {
            usr = "usuario_sistema";
            encode = "UTF-8";
            drv = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        }
        String host = propriedades.getProperty("host", "localhost");
        String tipoConexao = propriedades.getProperty("tipoConexao", "MSSQLEXPRESS");
        String cam = propriedades.getProperty("bd", null);
        if (cam == null || cam.trim().length() == 0) {
            cam = propriedades.getProperty("caminho", "./belvevik.fdb");
        }
        String port = propriedades.getProperty("porta", "");
        String sen;
        try {
            // The stored password is hex-decoded and then encrypted again with
            // DlgConfigurarSistema.chave before connecting. Any failure falls back to an empty
            // password.
            sen = Util.criptografar32(Util.decriptografarHex(propriedades.getProperty("senha", "")), DlgConfigurarSistema.chave);
        } catch (Exception e) {
            sen = "";
        }
        try {
            if (!acesso.conectar(drv, host, cam, port, usr, sen, encode, sgbd, tipoConexao)) {
                return null;
            }
            // Opening and closing a transaction proves the connection works; if it throws, the
            // method returns null.
            acesso.novaTransacao().close();
            return acesso;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Runs once per start in its own thread. Any value in VERSAO_BD.REGISTRADO other than "S"
     * expires the serial, while a null value leaves it untouched. Errors are only logged.
     */
    private void verificarRegistroServidorBd() {
        new Thread() {

            @Override
            public void run() {
                try {
                    Acesso acesso = getAcesso();
                    if (acesso != null) {
                        EddyConnection c = acesso.getEddyConexao();
                        try {
                            EddyStatement s = c.createEddyStatement();
                            String sql = "select REGISTRADO from VERSAO_BD";
                            String val = acesso.getPrimeiroValorStr(c, sql);
                            if (val != null && !val.equals("S")) {
                                invalidarRegistro();
                            }
                            s.close();
                            c.commit();
                        } finally {
                            c.close();
                            acesso.desconectar();
                        }
                    }
                } catch (Exception ex) {
                    Logger.getLogger(Registro.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }.start();
    }

    /**
     * Waits three seconds, then checks the stored external serial with the remote service. A
     * missing serial, or one equal to the text "null", is not sent anywhere.
     */
    private void verificarRegistroServidorBelvevik() {
        Thread thread = new Thread() {

            @Override
            public void run() {
                try {
                    sleep(3000);
                    if (serial.getSerialExterno() != null &&
                            !serial.getSerialExterno().equals("null")) {
                        URL url = new URL(urlVerificarRegistroServidorBelvevik + serial.getSerialExterno());
                        URLConnection connection = url.openConnection();
                        InputStream is = connection.getInputStream();
                        try {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            byte[] buffer = new byte[64];
                            int count;
                            while ((count = is.read(buffer)) != -1) {
                                baos.write(buffer, 0, count);
                            }
                            buffer = null;
                            String result = new String(baos.toByteArray());
                            baos = null;
                            // Any "1" anywhere in the response expires the serial and stores "N"
                            // in the database. Any other response stores "S".
                            if (result.indexOf("1") != -1) {
                                invalidarRegistro();
                                setInvalidarRegistroBancoDados(true);
                            } else {
                                setInvalidarRegistroBancoDados(false);
                            }
                        } finally {
                            is.close();
                        }
                    } else {
                        // Math.random()*30 truncated gives 0 to 29, so without an external serial
                        // each run expires the registration with a chance of 1 in 30.
                        if (((int) (Math.random() * 30)) == 0) {
                            invalidarRegistro();
                        }
                    }
                } catch (Exception e) {
                }
            }

        };
        thread.start();
    }

    private static final String urlVerificarRegistroServidorBelvevik =
            "http://www.registro.example/financeiro/checked.php?verifica=";

    /**
     * When the REGISTRADO column does not exist yet, this call only adds it and stores no value.
     * Until a later call, the column stays null, and verificarRegistroServidorBd ignores null.
     */
    private void setInvalidarRegistroBancoDados(boolean invalidar) throws SQLException, IOException {
        Acesso acesso = getAcesso();
        EddyConnection c = acesso.novaTransacao();
        try {
            Statement s = c.createStatement();
            if (!acesso.campoExiste("VERSAO_BD", "REGISTRADO")) {
                String sql = "alter table VERSAO_BD add REGISTRADO char(1)";
                s.executeUpdate(sql);
            } else {
                // Updates every row of VERSAO_BD, with "N" for invalidar true and "S" otherwise.
                String sql = "update VERSAO_BD set REGISTRADO = '" + (invalidar ? "N" : "S") + "'";
                s.executeUpdate(sql);
            }
            s.close();
            c.commit();
        } finally {
            c.close();
            acesso.desconectar();
        }
    }

    /**
     * Joins the parts of the registration number with no separator and appends codInternet as the
     * ids parameter.
     */
    public String getUrlRegistrarWeb() {
        String[] numeroRegistroArray = SerialExterno.getNumeroRegistro(getChavePc());
        String numeroRegistro = "";
        for (String s : numeroRegistroArray) {
            numeroRegistro += s;
        }
        return "http://www.registro.example/?link=registro&s=" + numeroRegistro + "&ids=" + codInternet;
    }

    private void abrirSiteRegistro() {
        String url = getUrlRegistrarWeb();
        Util.abrirURL(url);
    }

    /**
     * Saves before deciding so that the last-access date is recorded even for an invalid serial.
     * Monitoring starts only for a valid one; otherwise the registration dialog opens.
     */
    private void validarSerial(Serial serial) {
        Validar.ResultadoValidacao result = Validar.validarSerial(serial, getChavesPc());
        try {
            salvar();
        } catch (IOException e) {
        }
        if (result != Validar.ResultadoValidacao.serialValido) {
            registrar();
        } else {
            monitorar();
        }
    }

    public String getNomeEntidade() {
        return serial.getEntidade();
    }

    public int getIdParceiro() {
        return serial.getIdParceiro();
    }

    /**
     * Expires the serial by moving the expiry back to the current date in 1900 and setting usage
     * to Long.MAX_VALUE. The monitor's next pass then sees both conditions in validarTempoUso.
     */
    private void invalidarRegistro() {
        GregorianCalendar gc = new GregorianCalendar();
        gc.set(GregorianCalendar.YEAR, 1900);
        serial.setDataExpira(gc.getTime());
        serial.setTempoUso(Long.MAX_VALUE);
        try {
            salvar();
        } catch (IOException ex) {
            Logger.getLogger(Registro.class.getName()).log(Level.WARNING, null, ex);
        }
    }

    private void iniciarRegistro() throws RegistroException {
        File f = getFile();
        try {
            // Mode "rw" lets salvar write back later through this same handle.
            randomAccessFile = new RandomAccessFile(f, "rw");
            if (!f.exists()) {
                if (f.createNewFile()) {
                    if (!passivo) {
                        registrar();
                    }
                } else {
                    throw new RegistroException("Falha ao criar registro.");
                }
            } else {
                try {
                    // An unreadable file is replaced in memory by a blank serial for this system,
                    // and registration is offered unless passive.
                    serial = new Serial(codSistema, randomAccessFile);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    serial = new Serial(codSistema);
                    if (!passivo) {
                        registrar();
                    }
                }
                if (!passivo) {
                    validarSerial(serial);
                }
            }
            // The database check runs in every mode, including passive, and after both branches.
            verificarRegistroServidorBd();
        } catch (IOException ex) {
            throw new RegistroException("Erro de E/S. " + ex.getMessage());
        }
    }

    /**
     * Not passive: dialogs, validation and monitoring are all active.
     */
    public Registro(int codSistema, String nomeSistema, int codInternet) throws RegistroException {
        this(codSistema, nomeSistema, codInternet, false);
    }

    private static final int javaMinVer = 262; // JRE 1.6.0

    public Registro(int codSistema, String nomeSistema, int codInternet, boolean passivo) throws RegistroException {
        this.passivo = passivo;
        // The version string is split on dots and popped from the end. The last part is dropped,
        // then the minor and major numbers are read.
        Stack pilha = Util.desmembrarStr(".", System.getProperty("java.version"));
        pilha.pop();
        // versão codificada como (maior << 8) | menor
        int javaVer = Integer.parseInt((String) pilha.pop());
        int maior = Integer.parseInt((String) pilha.pop());
        // For pops giving minor 6 and major 1, the value is 256 | 6 = 262, exactly the minimum.
        // Minor 5 gives 261, which exits.
        maior <<= 8;
        javaVer |= maior;
        if (javaVer < javaMinVer) {
            if (Util.confirmado("O JRE instalado não suporta o sistema. A vers\u00e3o deve ser no mínimo 1.6. Deseja efetuar o download agora?")) {
                Util.abrirURL("http://java.com/pt_BR/download/");
            }
            // The process exits whether or not the download page was opened.
            System.exit(0);
        }
        this.codSistema = codSistema;
        this.nomeSistema = nomeSistema;
        this.codInternet = codInternet;
        // Fields must be set before this call, since getFile, Serial and the registration URL all
        // read them.
        iniciarRegistro();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        salvar();
        randomAccessFile.close();
        serial = null;
    }

}
