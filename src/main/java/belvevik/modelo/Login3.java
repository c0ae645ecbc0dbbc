/*
 * Swing login window that connects to the application database from saved properties, checks
 * credentials against the USUARIO tables and then reconnects to the database under the user's own
 * account. The constructor builds the UI, connects with the stored database user and runs one-time
 * setup (system registration, admin account, the subclass's aposConectar). The user then logs in
 * through F6, Enter or the Entrar button, which leads to logar. logar validates expiry dates,
 * enforces the minimum version, calls the subclass's aposLogar and switches to the per-user
 * database account before closing the window. The sair flag decides whether closing the window
 * ends the process.
 */
package belvevik.modelo;

import componente.Acesso;
import componente.Callback;
import componente.EddyConnection;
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
import java.awt.Cursor;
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

import javax.swing.BorderFactory;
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

public abstract class Login3 extends HotkeyFrame {

	/**
	 * Failed login attempts so far; logar exits the process on the failure that finds this already
	 * at 3, so the fourth wrong attempt ends the program.
	 */
	private int n_tent = 0;
	private JButton btEntrar;
	private JButton jButton1;
	private JButton jButton3;
	private JLabel jLabel1;
	private JLabel jLabel2;
	private JLabel jLabel3;
	private JLabel jLabel4;
	private JLabel jLabel6;
	private JLabel jLabel7;
	private JPanel jPanel1;
	private JSeparator jSeparator2;
	private JPanel pnlCentral;
	private JPanel pnlCorpo;
	private JPanel pnlExtra;
	private JPanel pnlMain;
	private JPanel pnlSuperior;
	private JTextField txtLogin;
	private JPasswordField txtSenha;
	private JComponent contentPane;
	private Propriedades propriedades;
	private String id_sistema;
	/**
	 * Application transaction opened after each successful connect; logar queries through it, and
	 * fechar and finalize close it.
	 */
	private EddyConnection transacao;
	private Acesso acesso;
	private Versao versao;
	private Versao versaoMinima;
	private boolean iniciando;
	private ModeloAtualizarEstruturaBdAbstrato atualizadorEstruturaBd;
	/**
	 * When true, the windowClosed handler calls System.exit(0); it is cleared before a dispose
	 * that must not end the program (after a successful aposLogar, or while the configuration
	 * dialog is in charge).
	 */
	private boolean sair = true;
	private String nomeSistema;
	/**
	 * Optional organ filter set by subclasses; when null, logar accepts a profile of any organ for
	 * this system.
	 */
	private String id_orgao;
	/**
	 * Ensures aposConectar runs only after the first successful connection, even though conectar
	 * is repeated after configuration changes and for the per-user login.
	 */
	private boolean aposConectarJaExecutado = false;

	@Override
	protected void eventoF6() {
		logar();
	}

	@Override
	protected void eventoF5() {
		fechar();
	}

	/**
	 * Hook run by the constructor after the UI is built and before connecting; subclasses may
	 * override it, and the default centres the frame.
	 */
	protected void aposInstanciar() {
		centralizar();
	}

	private void configurarLookAndFeel() {
		// The property is parsed as an int, so a non-numeric value throws before the try block;
		// any value other than 1 to 3, including the default "0", selects Metal.
		int lookandfeel = new Integer(propriedades.getProperty("lookandfeel", "0"));
		try {
			switch (lookandfeel) {
			case 1:
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				break;
			case 2:
				UIManager.setLookAndFeel("com.sun.java.swing.plaf.motif.MotifLookAndFeel");
				break;
			case 3:
				UIManager.setLookAndFeel("com.digitprop.tonic.TonicLookAndFeel");
				break;
			default:
				UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
				break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Order matters: the look and feel is set before components are created so they pick it up,
	 * and buildContentPane needs the panels from initComponents. The connection comes only after
	 * the UI exists because it may show this frame or the configuration dialog.
	 */
	public Login3(String nomeSistema, Propriedades propriedades, String idSistema, Versao versao, Versao versaoMinima,
			ModeloAtualizarEstruturaBdAbstrato atualizadorEstruturaBd) {
		super();
		iniciando = true;
		this.propriedades = propriedades;
		id_sistema = idSistema;
		this.atualizadorEstruturaBd = atualizadorEstruturaBd;
		this.versaoMinima = versaoMinima;
		this.versao = versao;
		this.nomeSistema = nomeSistema;

		configurarLookAndFeel();
		initComponents();
		buildContentPane();
		setTitle(nomeSistema + " ver. " + versao.getVersao() + " - Login");
		aposInstanciar();
		conectar();
		exibirUltimoUsuario();
		iniciando = false;
	}

	/**
	 * After filling in the remembered login, the text is selected so typing replaces it.
	 */
	private void exibirUltimoUsuario() {
		if (propriedades != null) {
			String ultimoUsuario = propriedades.getProperty("ultimo_usuario");
			if (ultimoUsuario != null && ultimoUsuario.trim().length() != 0) {
				txtLogin.setText(ultimoUsuario);
			}
			txtLogin.selectAll();
		}
	}

	/**
	 * Stores the trimmed login as typed, not upper-cased, and writes the properties file; I/O
	 * failures are only printed.
	 */
	private void salvarUltimoUsuario() {
		if (propriedades != null) {
			try {
				propriedades.setProperty("ultimo_usuario", txtLogin.getText().trim());
				propriedades.salvar();
			} catch (FileNotFoundException ex) {
				ex.printStackTrace();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Two-way version check against the VERSAO row of this system. If the database demands a
	 * higher minimum than this build's versao, the user is alerted and the process exits. If the
	 * stored minimum is lower than versaoMinima, it is raised to versaoMinima and committed. When
	 * no row exists, versaoMinima_ stays 0, so the minimum is written as long as versaoMinima's
	 * int value is positive.
	 */
	private void rotinasVersao() {
		if (versaoMinima != null && versao != null) {
			int versaoMinima_ = 0;
			try {
				String sql = "select MIN_VERSAO from VERSAO where SISTEMA = " + Util.quotarStr(id_sistema);
				ResultSet qry = transacao.createEddyStatement().executeQuery(sql);
				if (qry.next()) {
					versaoMinima_ = qry.getInt(1);
					if (versaoMinima_ > versao.getIntValue()) {
						Util.mensagemAlerta("O sistema está desatualizado! Atualize antes de prosseguir.\n" + "Versão mínima suportada: "
								+ Util.mascarar("#.#.##", versaoMinima_ + "") + "\n" + "Versão atual: "
								+ versao.getVersao());
						System.exit(109);
					}
				}
				// The statement is closed only on the normal path; any exception in the block is
				// rethrown unchecked, which logar reports as a login failure.
				qry.getStatement().close();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}

			if (versaoMinima_ < versaoMinima.getIntValue()) {
				Funcao.setVersaoMinima(transacao, versaoMinima, id_sistema);
				try {
					transacao.commit();
				} catch (SQLException ex) {
					ex.printStackTrace();
				}
			}
		}

	}

	/**
	 * Reflects the Acesso state, so it is only meaningful after conectar has created acesso.
	 */
	public boolean conectado() {
		return acesso.isIniciado();
	}

	/**
	 * A failure to close the transaction is treated as fatal and ends the process.
	 */
	private void finalizarTransacao() {
		if (transacao != null) {
			try {
				transacao.close();
			} catch (SQLException ex) {
				Util.mensagemErro("Falha ao finalizar transação.\n\nCausa: '" + ex.getMessage() + "'");
				System.exit(110);
			}
		}
	}

	/**
	 * Disposing fires windowClosed, so whether the program exits depends on sair at this moment.
	 */
	private void fechar() {
		finalizarTransacao();
		dispose();
	}

	private void aposConectar() {
		if (atualizadorEstruturaBd != null) {

		}
		// Runs once per window on the first successful connection: register the system, ensure the
		// admin account, then hand over to the subclass hook with the new transaction.
		verificarCadastroSistema();
		verificarExistenciaAdmin();
		aposConectar(acesso, transacao);
	}

	/**
	 * Inserts a SISTEMA row with this id and name when none exists; any failure is shown and ends
	 * the process, since later steps depend on it.
	 */
	private void verificarCadastroSistema() {
		try {
			String sql = "select count(ID_SISTEMA) from SISTEMA where ID_SISTEMA = " + Util.quotarStr(id_sistema);
			EddyConnection c = acesso.getEddyConexao();
			int qtde = acesso.getPrimeiroValorInt(c, sql);
			if (qtde == 0) {
				sql = "insert into SISTEMA (ID_SISTEMA, NOME) values (" + Util.quotarStr(id_sistema) + ", "
						+ Util.quotarStr(nomeSistema) + ")";
				acesso.executarUpdate(c, sql);
				c.commit();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Util.mensagemErro("Falha ao registrar sistema no banco de dados.\n\nCausa:\n" + ex.getMessage());
			System.exit(455);
		}
	}

	/**
	 * Connects with the database user and password stored in the properties. The stored password
	 * is hex-decoded and then encrypted with criptografar32 and the dialog's key before use. Any
	 * failure in that conversion falls back to an empty password so the connection attempt still
	 * happens and its error is reported. The frame is shown only if the connection succeeded.
	 */
	private void conectar() {
		String usr = getPropriedades().getProperty("usuario");
		String sen;
		try {
			sen = Util.criptografar32(Util.decriptografarHex(getPropriedades().getProperty("senha", "")),
					DlgConfigurarSistema.chave);
		} catch (Exception e) {
			sen = "";
		}
		conectar(usr, sen, true);
		if (conectado()) {
			setVisible(true);
		}
	}

	/**
	 * Connects using the properties for DBMS, host, path and port. With comInterface true, a
	 * failure is explained in a dialog and opens the configuration dialog. With comInterface
	 * false, it throws instead, and logarSgbd relies on that exception to decide to create the
	 * database account.
	 */
	private void conectar(String usr, String sen, boolean comInterface) {
		if (acesso == null) {
			acesso = new Acesso();
		}
		String drv, host, cam, port, sgbd, encode, tipoConexao;

		sgbd = getPropriedades().getProperty("sgbd", "firebirdsql");
		// Any sgbd value other than postgresql or firebirdsql falls through to the SQL Server
		// driver with UTF-8.
		tipoConexao = propriedades.getProperty("tipoConexao", "MSSQLEXPRESS");
		if (sgbd.equals("postgresql")) {
			encode = "UTF-8";
			drv = "org.postgresql.Driver";
		} else if (sgbd.equals("firebirdsql")) {
			encode = "ISO8859_1";
			drv = "org.firebirdsql.jdbc.FBDriver";
		} else { // SQL Server
			encode = "UTF-8";
			drv = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
		}
		host = getPropriedades().getProperty("host", "localhost");
		cam = getPropriedades().getProperty("bd", null);
		// Empty or missing "bd" falls back to "caminho" and then to the local file ./belvevik.fdb.
		if (cam == null || cam.trim().length() == 0) {
			cam = getPropriedades().getProperty("caminho", "./belvevik.fdb");
		}
		port = getPropriedades().getProperty("porta", "");

		if (!acesso.conectar(drv, host, cam, port, usr, sen, encode, sgbd, tipoConexao)) {
			String causa;
			if (sgbd.equals("firebirdsql")) {
				switch (acesso.getUltimoCodigoErro()) {
				case ISCConstants.isc_network_error:
					causa = "O host especificado não foi encontrado. Verifique se seu computador está ligado corretamente na rede,\n"
							+ "as configurações de seu firewall e se o servidor está ligado!";
					break;
				case ISCConstants.isc_login:
					causa = "Senha ou usuário do banco de dados incorretos!";
					break;
				case ISCConstants.isc_io_error:
					causa = "O caminho do banco de dados está incorreto ou o servidor não possui permissão para acessá-lo!";
					break;
				case ISCConstants.isc_wrong_ods:
					causa = "A estrutura do banco de dados não é suportada. O banco de dados pode ter sido criado por uma versão mais atual do Firebird (servidor).";
					break;
				// An error code of 0 on a failed Firebird connect is reported as incomplete
				// connection parameters rather than a server error.
				case 0:
					causa = "Parâmetros de conexão incompletos. Verifique a configuração do servidor de banco de dados.";
					break;
				default:
					causa = acesso.getUltimaMensagem();
					break;
				}
			} else if (sgbd.equals("sqlserver")) {
				switch (acesso.getUltimoCodigoErro()) {
				case -1:
					causa = "";
					break;
				default:
					causa = acesso.getUltimaMensagem();
					break;
				}
			} else {
				causa = acesso.getUltimaMensagem();
			}
			if (!comInterface) {
				throw new RuntimeException(acesso.getUltimaMensagem());
			}
			System.out.println(acesso.getUltimaMensagem());
			Util.mensagemErro("Falha ao conectar.\n\nCausa: '" + causa + "'");
			configurar();
		} else {
			// A fresh transaction replaces the previous one on every successful connect, including
			// the per-user reconnect in logarSgbd.
			transacao = acesso.novaTransacao();
			if (!aposConectarJaExecutado) {
				aposConectarJaExecutado = true;
				aposConectar();
			}
		}
	}

	/**
	 * Adds a component to the reserved area under the password field; toggling visibility makes
	 * Swing lay out and repaint the panel with the new child.
	 */
	public void setExtra(Component c) {
		pnlExtra.add(c);
		pnlExtra.setVisible(false);
		pnlExtra.setVisible(true);
	}

	/**
	 * Switches the connection to the database account named after the user. c1 is opened on the
	 * current application connection first, because it is needed to create or update the account
	 * if the direct connect fails. Each DBMS branch tries to create the account, then retries the
	 * connect. PostgreSQL and Firebird fall back to updating the password and exit the process if
	 * that also fails.
	 */
	private void logarSgbd(String usuario, String senha) {
		EddyConnection c1 = acesso.novaTransacao();
		try {
			// conectar with comInterface false throws on failure instead of opening dialogs, which
			// is what sends control to the account-creation branches below.
			try {
				conectar(usuario, senha, false);

			} catch (Exception ex) {
				if (acesso.getBD().equals("postgresql")) {
					// Doubling quotes escapes the name inside a quoted identifier and the password
					// inside a string literal of the generated DDL.
					String usuarioSql = usuario.replace("\"", "\"\"");
					String senhaSql = senha.replace("'", "''");
					String sql = "CREATE ROLE \"" + usuarioSql + "\" CREATEROLE NOINHERIT LOGIN PASSWORD '" + senhaSql + "'";
					try {
						c1.createEddyStatement().executeUpdate(sql);
						c1.commit();
						conectar(usuario, senha, false);
					} catch (Exception ex_) {
						ex_.printStackTrace();
						sql = "ALTER ROLE \"" + usuarioSql + "\" CREATEROLE NOINHERIT LOGIN PASSWORD '" + senhaSql + "'";
						try {
							c1.rollback(); // o CREATE ROLE que falhou abortou a transação
							c1.createEddyStatement().executeUpdate(sql);
							c1.commit();
							conectar(usuario, senha, false);
						} catch (Exception ex__) {
							ex__.printStackTrace();
							Util.mensagemErro(
									"Há um problema com o usuário digitado. Contacte o administrador do sistema!");
							System.exit(456);
						}
					}
				} else if (acesso.getBD().equals("firebirdsql")) {

					try {
						UsuarioCad.criarUsuarioFirebird(this, acesso, c1, usuario, senha);
						conectar(usuario, senha, false);
					} catch (Exception ex_) {
						ex_.printStackTrace();
						try {
							UsuarioCad.alterarUsuarioFirebird(this, acesso, false, null, c1, usuario, senha);
							conectar(usuario, senha, false);
						} catch (Exception ex__) {
							ex__.printStackTrace();
							Util.mensagemErro("Há um problema com o usuário digitado. Contacte o administrador do sistema!");
							System.exit(456);
						}
					}
				} else if(acesso.getBD().equals("sqlserver")){
					String sql = "";
					try {
						// SQL Server accounts are named without the system prefix, so the prefix
						// is stripped both for the lookups and for the final connect.
						usuario = usuario.replace(id_sistema+"$", "");
						// Closing brackets are doubled so the name is valid inside a bracketed
						// identifier.
						String usuarioSql = usuario.replace("]", "]]");
						sql = "SELECT * FROM sys.sysusers where name = "+Util.quotarStr(usuario);
						ResultSet rs =  c1.createEddyStatement().executeQuery(sql);
						if(!rs.next()){
							sql = "SELECT * FROM syslogins where loginname = "+Util.quotarStr(usuario);
							ResultSet rsLogin =  c1.createEddyStatement().executeQuery(sql);
							if(!rsLogin.next()){
								// The server login is created only when missing; the database user
								// and its dbo schema grant are then created and each is committed
								// separately.
								sql = "CREATE LOGIN ["+usuarioSql+"] WITH PASSWORD='"+senha.replace("'", "''")+"', DEFAULT_DATABASE=[master], CHECK_EXPIRATION=ON, CHECK_POLICY=ON";
								c1.createEddyStatement().executeUpdate(sql,false);
								c1.commit();
							}
							sql = "CREATE USER ["+usuarioSql+"] FOR LOGIN ["+usuarioSql+"];";
							c1.createEddyStatement().executeUpdate(sql, false);
							c1.commit();
							sql = "GRANT SELECT,UPDATE,INSERT,DELETE ON SCHEMA::dbo TO ["+usuarioSql+"];";
							c1.createEddyStatement().executeUpdate(sql, false);
							c1.commit();
						}
						conectar(usuario, senha, false);
					} catch (Exception e) {
						
					}
				} else {
					throw new IllegalArgumentException("Banco de dados desconhecido.");
				}
			}
		} finally {
			// c1 belongs to the connection that was active before the switch; it is closed
			// whatever happened and close errors are ignored.
			try {
				c1.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Verifica a existência do administrador do sistema.
	 */
	private void verificarExistenciaAdmin() {
		// Ensures an ADMIN user exists with an administrator profile in every organ. Reads use
		// acesso's own connection, while the organ loop and the re-read of the new admin id use
		// the shared transaction. Any unexpected failure ends the process.
		EddyConnection c = transacao;
		try {
			String sql = "select ID_USUARIO from USUARIO where upper(LOGIN) = 'ADMIN'";
			Integer id_usuario = acesso.getPrimeiroValorInt(acesso.getEddyConexao(), sql);
			if (id_usuario == null) {
				try {
					if (acesso.getBD().equals("postgresql")) {
						sql = "CREATE ROLE \"" + id_sistema + "$ADMIN\" CREATEROLE NOINHERIT LOGIN PASSWORD 'SENHA_PADRAO'";
						// Creates the database-level account named "<id_sistema>$ADMIN", matching
						// the name logarSgbd uses for user ADMIN; a failure, such as the account
						// already existing, is printed and the connection reset.
						acesso.executarSQLbd(sql);
					} else if (acesso.getBD().equals("firebirdsql")) {
						UsuarioCad.criarUsuarioFirebird(this, acesso, c, id_sistema + "$ADMIN", "SENHA_PADRAO");
					}
				} catch (Exception ex) {
					acesso.reconectar();
					ex.printStackTrace();
				}
				sql = "insert into USUARIO (LOGIN, NOME) values ('ADMIN', 'Administrador')";
				acesso.executarSQLbd(sql);

				sql = "select ID_USUARIO from USUARIO where upper(LOGIN) = 'ADMIN'";
				id_usuario = acesso.getPrimeiroValorInt(c, sql);
			}

			// One administrator profile and one admin link are ensured per row of CONTABIL_ORGAO;
			// with no organs, the admin has no profile and cannot pass logar's join.
			sql = "select ID_ORGAO from CONTABIL_ORGAO";
			ResultSet rs = c.createEddyStatement().executeQuery(sql);
			try {
				while (rs.next()) {
					String id_orgao = rs.getString(1);

					sql = "select count(ID_PERFIL) from USUARIO_PERFIL where ID_PERFIL <= 0 and ID_SISTEMA = "
							+ Util.quotarStr(id_sistema) + " and ID_ORGAO = " + Util.quotarStr(id_orgao);
					int count = acesso.getPrimeiroValorInt(acesso.getEddyConexao(), sql);
					if (count == 0) {
						// Administrator profiles use non-positive ids: the new id is one below the
						// current lowest, so the first is 1 - 1 = 0 and, with -2 already present,
						// the next is -3.
						sql = "insert into USUARIO_PERFIL (ID_PERFIL, ID_ORGAO, NOME, ID_SISTEMA) "
								+ "values ((select coalesce(min(ID_PERFIL), 1) - 1 from USUARIO_PERFIL where ID_PERFIL <= 0), "
								+ Util.quotarStr(id_orgao) + ", 'Administrador', " + Util.quotarStr(id_sistema) + ")";
						acesso.executarSQLbd(sql);
					}

					sql = "select ID_PERFIL from USUARIO_PERFIL where ID_PERFIL <= 0 and ID_SISTEMA = "
							+ Util.quotarStr(id_sistema) + " and ID_ORGAO = " + Util.quotarStr(id_orgao);
					int id_perfil = acesso.getPrimeiroValorInt(acesso.getEddyConexao(), sql);

					sql = "select count(ID_USUARIO) from USUARIO_SISTEMA where ID_USUARIO = " + id_usuario
							+ " and ID_PERFIL = " + id_perfil;
					count = acesso.getPrimeiroValorInt(acesso.getEddyConexao(), sql);

					// Before linking the admin to another profile, the key constraint on
					// ID_USUARIO is dropped so the same user can appear once per organ; if the
					// drop fails, for example because the constraint is absent, the connection is
					// reset and the insert goes on.
					if (count == 0) {
						try {
							sql = "ALTER TABLE usuario_sistema DROP CONSTRAINT \"usuario_sistema_id_usuario_key\" RESTRICT";
							acesso.executarSQLbd(sql);
						} catch (Exception ex) {
							acesso.reconectar();
						}

						sql = "insert into USUARIO_SISTEMA (ID_USUARIO, ID_PERFIL, SENHA) " + "values (" + id_usuario
								+ ", " + id_perfil + ", 'SENHA_PADRAO')";

						acesso.executarSQLbd(sql);
					}
				}
			} finally {
				rs.getStatement().close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Util.mensagemErro("Falha ao verificar existência de administrador.");
			System.exit(445);
		}
	}

	public void setId_orgao(String id_orgao) {
		this.id_orgao = id_orgao;
	}

	/**
	 * Checks the typed login, upper-cased, and the password as stored in USUARIO_SISTEMA for a
	 * profile of this system, optionally restricted to id_orgao. A matching row must not be past
	 * DT_EXPIRA on the server clock. A password older than SENHA_EXPIRA days forces a change
	 * first. Then the version check, the subclass's aposLogar and the switch to the user's
	 * database account run, and the window closes whatever their outcome.
	 */
	private void logar() {
		if (!permitirLogar()) {
			return;
		}
		StringBuffer sen = new StringBuffer(15);
		char[] ca_sen = txtSenha.getPassword();
		String usr = txtLogin.getText().toUpperCase();

		for (int i = 0; i < ca_sen.length; i++) {
			sen.append(ca_sen[i]);
		}

		ResultSet qry = null;
		try {
			try {
				String sql = "SELECT U.NOME, US.ID_PERFIL, U.ID_USUARIO, US.DT_EXPIRA, US.DT_SENHA, U.SENHA_EXPIRA FROM USUARIO U\n"
						+ "INNER JOIN USUARIO_SISTEMA US ON US.ID_USUARIO = U.ID_USUARIO\n"
						+ "INNER JOIN USUARIO_PERFIL P ON P.ID_PERFIL = US.ID_PERFIL\n" + " WHERE P.ID_SISTEMA = "
						+ Util.quotarStr(id_sistema) + " AND U.LOGIN = " + Util.quotarStr(usr) + " AND US.SENHA = "
						+ Util.quotarStr(sen);

				if (id_orgao != null) {
					sql += " AND P.ID_ORGAO = " + Util.quotarStr(id_orgao);
				}

				qry = transacao.createEddyStatement().executeQuery(sql);
				if (qry.next()) {
					// A null DT_EXPIRA means the login never expires; otherwise server time must
					// be strictly before it.
					if (qry.getDate("DT_EXPIRA") == null
							|| acesso.getHorarioServidor().getTime() < qry.getDate("DT_EXPIRA").getTime()) {

						// Verificar se a senha expirou
						long now = acesso.getHorarioServidor().getTime();
						// A null DT_SENHA counts as changed now, giving 0 days, so it only
						// triggers expiry when SENHA_EXPIRA is 0, and 0 disables the check.
						long lastUpdate = qry.getDate("DT_SENHA") == null ? now : qry.getDate("DT_SENHA").getTime();
						// Whole days are computed by integer division by 86400000 ms: a change 3.5
						// days ago gives 3, which expires a password with SENHA_EXPIRA = 3.
						int daysBetween = (int) ((now - lastUpdate) / 86400000);
						if (qry.getInt("SENHA_EXPIRA") != 0 && daysBetween >= qry.getInt("SENHA_EXPIRA")) {
							Util.mensagemInformacao("Sua senha expirou! É necessário alterá-la.");
							UsuarioCad.alterarCadastroUsuario(this, acesso, id_sistema, id_orgao, qry.getInt("ID_USUARIO"),
									qry.getInt("ID_PERFIL"), true);
						}

						try {
							int idUsuario = qry.getInt("ID_USUARIO"), idPerfil = qry.getInt("ID_PERFIL"); // o commit de rotinasVersao fecha qry no Firebird
							rotinasVersao();
							aposLogar(acesso, transacao, idUsuario, idPerfil);
							// sair is cleared only after aposLogar succeeds. If anything before
							// this throws, the fechar in finally disposes with sair still true and
							// the process exits; after it, closing the window leaves the program
							// running.
							sair = false;
							salvarUltimoUsuario();
							logarSgbd(id_sistema + "$" + usr, sen.toString());
						} catch (Exception ex) {
							Util.erro("Falha ao logar.", ex);
						} finally {
							fechar();
						}
					} else {
						Util.mensagemAlerta("Seu Login está expirado! Contate o administrador do sistema.");
					}
				} else {
					// Counts start at 0, so failures one to three show a warning and increment
					// n_tent, and the fourth exits.
					if (n_tent >= 3) {
						Util.mensagemAlerta("Usuário ou senha inválido. Número de tentativas esgotado.");
						System.exit(0);
					} else {
						Util.mensagemAlerta("Usuário ou senha inválido.");
						n_tent++;
					}
				}
			} finally {
				if (qry != null) {
					qry.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Util.mensagemErro("Falha ao logar.\n\nCausa:\n" + e.getMessage());
		}
	}

	/**
	 * Opens the configuration dialog and disposes this window. sair is cleared first so that
	 * dispose does not end the process. The callback reapplies the look and feel, drops any live
	 * connection and reconnects with the saved properties. On success, it shows this frame again
	 * and restores sair so a later close exits. A failed reconnect reaches this method again
	 * through conectar.
	 */
	private void configurar() {
		sair = false;
		DlgConfigurarSistema dlg = new DlgConfigurarSistema(new Callback() {

			@Override
			public void acao() {
				configurarLookAndFeel();
				if (acesso.isIniciado()) {
					acesso.desconectar();
				}

				conectar();
				if (acesso.isIniciado()) {
					setVisible(true);
					sair = true;
				}
			}
		}, acesso, this.getPropriedades());
		dlg.setLocationRelativeTo(this);
		dlg.setVisible(true);
		dispose();
	}

	/**
	 * Replaces the content pane built in initComponents with a new panel and moves the header and
	 * body into it; the contentPane field must be set before the focus handler or Animacao call
	 * repaint on it.
	 */
	private void buildContentPane() {
		contentPane = new JPanel();
		contentPane.setLayout(new BorderLayout());
		setContentPane(contentPane);
		contentPane.add(pnlSuperior, BorderLayout.NORTH);
		contentPane.add(pnlCorpo, BorderLayout.CENTER);
	}

	/**
	 * Background thread that repaints the content pane about every 60 ms at minimum priority until
	 * interrupted; interrupt clears the loop flag as well, so the loop stops even if the thread is
	 * not sleeping.
	 */
	private class Animacao extends Thread {

		private boolean rodando = true;

		public Animacao() {
			setPriority(Thread.MIN_PRIORITY);
		}

		@Override
		public void run() {
			while (rodando) {
				contentPane.repaint();

				try {
					sleep(60);
				} catch (InterruptedException ex) {
				}
			}

			interrupt();
		}

		@Override
		public void interrupt() {
			rodando = false;
			super.interrupt();
		}
	}

	@Deprecated
	public void iniciarAnimacao() {
	}

	/**
	 * Called once, after the first successful database connection, with the application
	 * transaction.
	 */
	public abstract void aposConectar(Acesso acesso, EddyConnection conexao);

	/**
	 * Gate checked before every login attempt; returning false makes logar do nothing.
	 */
	public abstract boolean permitirLogar();

	/**
	 * Called after the credentials, expiry and version checks pass, with the ids from the matched
	 * USUARIO_SISTEMA row and before the switch to the per-user database account.
	 */
	public abstract void aposLogar(Acesso acesso, EddyConnection conexao, int idUsuario, int idPerfil);

	private void initComponents() {

		pnlSuperior = new JPanel();
		jLabel1 = new JLabel();
		pnlCorpo = new JPanel();
		pnlCentral = new JPanel();
		pnlMain = new JPanel();
		pnlExtra = new JPanel();
		jLabel3 = new JLabel();
		txtLogin = new JTextField();
		jLabel4 = new JLabel();
		txtSenha = new JPasswordField();
		jPanel1 = new JPanel();
		jSeparator2 = new JSeparator();
		jLabel2 = new JLabel();
		jLabel7 = new JLabel();
		jLabel6 = new JLabel();
		jButton1 = new JButton();
		btEntrar = new JButton();
		jButton3 = new JButton();

		// DISPOSE_ON_CLOSE makes the title-bar close go through windowClosed, which applies the
		// same sair rule as fechar.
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
		pnlSuperior.setPreferredSize(new Dimension(100, 55));

		jLabel1.setFont(new Font("Dialog", Font.BOLD, 14));
		jLabel1.setForeground(new Color(0, 0, 102));
		jLabel1.setIcon(new ImageIcon(getClass().getResource("/belvevik/img/logo_belvevik.png"))); // NOI18N

		GroupLayout pnlSuperiorLayout = new GroupLayout(pnlSuperior);
		pnlSuperior.setLayout(pnlSuperiorLayout);
		pnlSuperiorLayout.setHorizontalGroup(pnlSuperiorLayout.createParallelGroup(GroupLayout.LEADING).add(
				pnlSuperiorLayout.createSequentialGroup().add(25, 25, 25).add(jLabel1).addContainerGap(299, Short.MAX_VALUE)));
		pnlSuperiorLayout.setVerticalGroup(pnlSuperiorLayout.createParallelGroup(GroupLayout.LEADING).add(
				GroupLayout.TRAILING,
				pnlSuperiorLayout.createSequentialGroup().add(0, 10, Short.MAX_VALUE).add(jLabel1)));

		getContentPane().add(pnlSuperior, BorderLayout.NORTH);

		pnlCorpo.setBackground(new Color(255, 255, 255));
		pnlCorpo.setLayout(new BorderLayout());

		pnlCentral.setBackground(new Color(255, 255, 255));

		pnlMain.setBackground(new Color(255, 255, 255));
		pnlMain.setForeground(new Color(160, 160, 160));
		// Reserves the form height; pnlExtra gets 221 pixels in the vertical layout for content
		// added through setExtra.
		pnlMain.setPreferredSize(new Dimension(780, 534));

		pnlExtra.setBackground(new Color(255, 255, 255));
		pnlExtra.setOpaque(false);
		pnlExtra.setLayout(new BorderLayout());

		jLabel3.setFont(new Font("Tahoma", Font.BOLD, 12));
		jLabel3.setForeground(new Color(68, 68, 68));
		jLabel3.setText("Login:");

		txtLogin.setFont(new Font("SansSerif", Font.BOLD, 12));
		txtLogin.setForeground(new Color(102, 102, 102));
		txtLogin.setToolTipText("");
		txtLogin.setPreferredSize(new Dimension(4, 21));
		txtLogin.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent evt) {
				txtLoginKeyPressed(evt);
			}
		});

		jLabel4.setFont(new Font("Tahoma", Font.BOLD, 12));
		jLabel4.setForeground(new Color(68, 68, 68));
		jLabel4.setText("Senha:");

		txtSenha.setFont(new Font("SansSerif", Font.BOLD, 12));
		txtSenha.setForeground(new Color(102, 102, 102));
		txtSenha.setPreferredSize(new Dimension(4, 21));
		txtSenha.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent evt) {
				txtSenhaKeyPressed(evt);
			}
		});

		jPanel1.setBackground(new Color(255, 255, 255));

		jSeparator2.setForeground(new Color(204, 204, 204));

		jLabel2.setFont(new Font("SansSerif", Font.PLAIN, 11));
		jLabel2.setForeground(new Color(51, 51, 51));
		jLabel2.setText("Direitos Reservados Empresa Exemplo ltda.");

		jLabel7.setForeground(new Color(51, 102, 255));
		jLabel7.setText("suporte@empresa.example");

		jLabel6.setForeground(new Color(51, 51, 51));
		jLabel6.setText("Suporte:");

		jButton1.setBackground(new Color(255, 255, 255));
		jButton1.setFont(new Font("Dialog", Font.PLAIN, 11));
		jButton1.setIcon(new ImageIcon(getClass().getResource("/belvevik/img/configurar.png"))); // NOI18N
		jButton1.setText("Configurar");
		jButton1.setBorder(BorderFactory.createLineBorder(new Color(204, 204, 204)));
		jButton1.setCursor(new Cursor(Cursor.HAND_CURSOR));
		jButton1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButton1ActionPerformed(evt);
			}
		});

		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(GroupLayout.LEADING).add(jSeparator2).add(
				jPanel1Layout
						.createSequentialGroup()
						.add(jPanel1Layout
								.createParallelGroup(GroupLayout.LEADING)
								.add(jLabel2)
								.add(jPanel1Layout.createSequentialGroup().add(jLabel6).addPreferredGap(LayoutStyle.RELATED)
										.add(jLabel7))).addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.add(jButton1, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)));
		jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(GroupLayout.LEADING).add(
				jPanel1Layout
						.createSequentialGroup()
						.add(jSeparator2, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.RELATED)
						.add(jPanel1Layout
								.createParallelGroup(GroupLayout.LEADING)
								.add(jPanel1Layout
										.createSequentialGroup()
										.add(jLabel2)
										.addPreferredGap(LayoutStyle.RELATED)
										.add(jPanel1Layout
												.createParallelGroup(GroupLayout.BASELINE)
												.add(jLabel7, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
														Short.MAX_VALUE).add(jLabel6, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
																Short.MAX_VALUE)))
								.add(GroupLayout.TRAILING,
										jPanel1Layout.createSequentialGroup().add(0, 5, Short.MAX_VALUE)
												.add(jButton1, GroupLayout.PREFERRED_SIZE, 27, GroupLayout.PREFERRED_SIZE)
												.addContainerGap()))));

		btEntrar.setBackground(new Color(238, 237, 237));
		btEntrar.setFont(new Font("Dialog", Font.BOLD, 11));
		btEntrar.setIcon(new ImageIcon(getClass().getResource("/belvevik/img/action_check.png"))); // NOI18N
		btEntrar.setMnemonic('O');
		btEntrar.setText("F6 - Entrar");
		btEntrar.setToolTipText("");
		btEntrar.setBorder(BorderFactory.createLineBorder(new Color(204, 204, 204)));
		btEntrar.setCursor(new Cursor(Cursor.HAND_CURSOR));
		btEntrar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btEntrarActionPerformed(evt);
			}
		});

		jButton3.setBackground(new Color(255, 255, 255));
		jButton3.setFont(new Font("Dialog", Font.PLAIN, 11));
		jButton3.setIcon(new ImageIcon(getClass().getResource("/belvevik/img/action_delete.png"))); // NOI18N
		jButton3.setMnemonic('C');
		jButton3.setText("F5 - Cancelar");
		jButton3.setBorder(BorderFactory.createLineBorder(new Color(204, 204, 204)));
		jButton3.setCursor(new Cursor(Cursor.HAND_CURSOR));
		jButton3.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButton3ActionPerformed(evt);
			}
		});

		GroupLayout pnlMainLayout = new GroupLayout(pnlMain);
		pnlMain.setLayout(pnlMainLayout);
		pnlMainLayout.setHorizontalGroup(pnlMainLayout.createParallelGroup(GroupLayout.LEADING).add(
				pnlMainLayout
						.createSequentialGroup()
						.addContainerGap()
						.add(pnlMainLayout
								.createParallelGroup(GroupLayout.LEADING)
								.add(pnlMainLayout
										.createSequentialGroup()
										.add(pnlMainLayout
												.createParallelGroup(GroupLayout.TRAILING, false)
												.add(pnlExtra, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
												.add(GroupLayout.LEADING, jLabel4)
												.add(GroupLayout.LEADING, jLabel3)
												.add(GroupLayout.LEADING, txtLogin, GroupLayout.DEFAULT_SIZE, 413, Short.MAX_VALUE)
												.add(GroupLayout.LEADING, txtSenha, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
										.add(0, 0, Short.MAX_VALUE))
								.add(GroupLayout.TRAILING,
										pnlMainLayout.createSequentialGroup().add(0, 0, Short.MAX_VALUE)
												.add(jButton3, GroupLayout.PREFERRED_SIZE, 110, GroupLayout.PREFERRED_SIZE)
												.addPreferredGap(LayoutStyle.RELATED)
												.add(btEntrar, GroupLayout.PREFERRED_SIZE, 110, GroupLayout.PREFERRED_SIZE))
								.add(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
						.addContainerGap()));
		pnlMainLayout.setVerticalGroup(pnlMainLayout.createParallelGroup(GroupLayout.LEADING).add(
				GroupLayout.TRAILING,
				pnlMainLayout
						.createSequentialGroup()
						.addContainerGap()
						.add(jLabel3)
						.addPreferredGap(LayoutStyle.RELATED)
						.add(txtLogin, GroupLayout.PREFERRED_SIZE, 32, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.UNRELATED)
						.add(jLabel4)
						.addPreferredGap(LayoutStyle.RELATED)
						.add(txtSenha, GroupLayout.PREFERRED_SIZE, 32, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.RELATED)
						.add(pnlExtra, GroupLayout.PREFERRED_SIZE, 221, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.RELATED)
						.add(pnlMainLayout
								.createParallelGroup(GroupLayout.BASELINE)
								.add(jButton3, GroupLayout.PREFERRED_SIZE, 39, GroupLayout.PREFERRED_SIZE)
								.add(btEntrar, GroupLayout.PREFERRED_SIZE, 39, GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.UNRELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.add(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.add(22, 22, 22)));

		GroupLayout pnlCentralLayout = new GroupLayout(pnlCentral);
		pnlCentral.setLayout(pnlCentralLayout);
		pnlCentralLayout.setHorizontalGroup(pnlCentralLayout.createParallelGroup(GroupLayout.LEADING).add(
				pnlCentralLayout.createSequentialGroup().addContainerGap()
						.add(pnlMain, GroupLayout.PREFERRED_SIZE, 433, GroupLayout.PREFERRED_SIZE)
						.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
		pnlCentralLayout.setVerticalGroup(pnlCentralLayout.createParallelGroup(GroupLayout.LEADING).add(
				pnlCentralLayout.createSequentialGroup().addContainerGap()
						.add(pnlMain, GroupLayout.PREFERRED_SIZE, 476, GroupLayout.PREFERRED_SIZE).addContainerGap()));

		pnlCorpo.add(pnlCentral, BorderLayout.NORTH);

		getContentPane().add(pnlCorpo, BorderLayout.CENTER);

		// pack sizes the frame from the preferred sizes before buildContentPane rehosts the
		// panels.
		pack();
	}

	private void formWindowGainedFocus(WindowEvent evt) {
		contentPane.repaint();
	}

	private void formWindowOpened(WindowEvent evt) {
		txtLogin.requestFocus();
	}

	private void formWindowClosed(WindowEvent evt) {
		// Closing before a successful login ends the program; after login or during configuration,
		// sair is false and only the window goes away.
		if (sair) {
			System.exit(0);
		}
	}

	private void jButton1ActionPerformed(ActionEvent evt) {
		configurar();
	}

	private void jButton3ActionPerformed(ActionEvent evt) {
		fechar();
	}

	private void btEntrarActionPerformed(ActionEvent evt) {
		logar();
	}

	private void txtSenhaKeyPressed(KeyEvent evt) {
		if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
			// doClick routes Enter through btEntrar's action listener, so it behaves exactly like
			// pressing Entrar.
			btEntrar.doClick();
		}
	}

	private void txtLoginKeyPressed(KeyEvent evt) {
		if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
			btEntrar.doClick();
		}
	}

	@Override
	protected void finalize() throws Throwable {
		if (transacao != null && !transacao.isClosed()) {
			try {
				transacao.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.finalize();
	}

	public Propriedades getPropriedades() {
		return propriedades;
	}
}
