package componente;

import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.math.BigDecimal;
import java.net.URI;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.JTextComponent;

/**
 * Funções de apoio: mensagens, montagem de SQL, campos de formulário, datas e criptografia.
 *
 * Os literais SQL valem no PostgreSQL, no Firebird e no SQL Server: texto entre aspas simples
 * (aspas dobradas), números sem aspas, datas 'yyyy-MM-dd' e horários 'yyyy-MM-dd HH:mm:ss'
 * ('yyyyMMdd' e 'yyyyMMdd HH:mm:ss' no SQL Server, formas que não dependem do idioma do login).
 */
public class Util {

    private static final String[] FORMATOS_DATA = {"dd/MM/yyyy", "dd/MM/yyyy HH:mm", "dd/MM/yyyy HH:mm:ss",
        "yyyy-MM-dd", "yyyy-MM-dd HH:mm", "yyyy-MM-dd HH:mm:ss"};

    public static void mensagemErro(String msg) {
        JOptionPane.showMessageDialog(null, msg, "Erro", JOptionPane.ERROR_MESSAGE);
    }

    public static void mensagemAlerta(String msg) {
        JOptionPane.showMessageDialog(null, msg, "Atenção", JOptionPane.WARNING_MESSAGE);
    }

    public static void mensagemInformacao(String msg) {
        JOptionPane.showMessageDialog(null, msg, "Informação", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Pergunta "Sim"/"Não"; true quando a resposta é "Sim".
     */
    public static boolean confirmado(String msg) {
        String[] opcoes = {"Sim", "Não"};
        return JOptionPane.showOptionDialog(null, msg, "Confirmação", JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, opcoes, opcoes[0]) == JOptionPane.YES_OPTION;
    }

    /**
     * Mensagem de erro com a causa: um texto ou uma exceção (a mensagem dela; o rastro vai para o
     * console). Causa nula ou vazia mostra só a mensagem.
     */
    public static void erro(String msg, Object causa) {
        String detalhe = extrairStr(causa);
        if (causa instanceof Throwable) {
            ((Throwable) causa).printStackTrace();
            if (((Throwable) causa).getMessage() != null) {
                detalhe = ((Throwable) causa).getMessage();
            }
        }
        mensagemErro(detalhe.isEmpty() ? msg : msg + "\n\nCausa:\n" + detalhe);
    }

    public static void abrirURL(String url) {
        try {
            Desktop.getDesktop().browse(new URI(url));
        } catch (Exception e) {
            erro("Não foi possível abrir o endereço " + url, e);
        }
    }

    /**
     * Literal SQL de texto: entre aspas simples, com as aspas internas dobradas. Nulo dá NULL.
     */
    public static String quotarStr(Object texto) {
        if (texto == null) {
            return "NULL";
        }
        return "'" + texto.toString().replace("'", "''") + "'";
    }

    /**
     * Literal SQL do valor para uma coluna do tipo java.sql.Types dado. O valor pode vir do JDBC
     * ou ser o texto de um formulário (números "1234.5" ou "1.234,5", datas "dd/MM/yyyy" ou
     * "yyyy-MM-dd"). Nulo, ou texto em branco numa coluna que não é de texto, dá NULL.
     */
    public static String formatarValor(int tipoSql, Object valor, String sgbd) {
        if (valor == null) {
            return "NULL";
        }
        if (isTexto(tipoSql)) {
            if (valor instanceof Boolean) {
                return ((Boolean) valor) ? "'S'" : "'N'";
            }
            return quotarStr(valor);
        }
        if (extrairStr(valor).trim().isEmpty()) {
            return "NULL";
        }
        Date d;
        switch (tipoSql) {
            case Types.DATE:
                d = paraData(valor);
                return d == null ? quotarStr(valor) : parseSqlDate(d, sgbd);
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                d = paraData(valor);
                if (d == null) {
                    return quotarStr(valor);
                }
                return "'" + formatar("sqlserver".equals(sgbd) ? "yyyyMMdd HH:mm:ss" : "yyyy-MM-dd HH:mm:ss", d) + "'";
            case Types.TIME:
                return quotarStr(valor instanceof Date ? formatar("HH:mm:ss", (Date) valor) : valor);
            case Types.BOOLEAN:
            case Types.BIT:
                if ("sqlserver".equals(sgbd)) {
                    return verdadeiro(valor) ? "1" : "0";
                }
                return verdadeiro(valor) ? "TRUE" : "FALSE";
            default:
                if (valor instanceof Boolean) {
                    return verdadeiro(valor) ? "1" : "0";
                }
                if (isNumero(tipoSql) || valor instanceof Number) {
                    return numero(valor);
                }
                return quotarStr(valor);
        }
    }

    /**
     * Texto que um grid ou campo mostra para um valor do JDBC: datas dd/MM/yyyy, horários
     * dd/MM/yyyy HH:mm:ss, decimais no formato brasileiro (1.234,50). Nulo dá "".
     */
    public static String exibirValor(int tipoSql, Object valor) {
        if (valor == null) {
            return "";
        }
        Date d;
        switch (tipoSql) {
            case Types.DATE:
                d = paraData(valor);
                return d == null ? valor.toString() : formatar("dd/MM/yyyy", d);
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                d = paraData(valor);
                return d == null ? valor.toString() : formatar("dd/MM/yyyy HH:mm:ss", d);
            case Types.TIME:
                return valor instanceof Date ? formatar("HH:mm:ss", (Date) valor) : valor.toString();
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.REAL:
                if (!(valor instanceof Number)) {
                    return valor.toString();
                }
                BigDecimal n = new BigDecimal(valor.toString());
                DecimalFormat f = new DecimalFormat("#,##0.00", new DecimalFormatSymbols(new Locale("pt", "BR")));
                f.setMaximumFractionDigits(Math.max(2, n.scale()));
                return f.format(n);
            default:
                return valor.toString();
        }
    }

    /**
     * O texto do objeto; nulo dá "".
     */
    public static String extrairStr(Object valor) {
        return valor == null ? "" : valor.toString();
    }

    /**
     * O inteiro do objeto (número ou texto); nulo ou texto vazio dá 0.
     */
    public static int extrairInteiro(Object valor) {
        if (valor instanceof Number) {
            return ((Number) valor).intValue();
        }
        String s = extrairStr(valor).trim();
        return s.isEmpty() ? 0 : Integer.parseInt(s);
    }

    /**
     * Retira do texto todos os caracteres que aparecem em caracteres (uma máscara, por exemplo).
     */
    public static String desmascarar(String caracteres, String texto) {
        if (caracteres == null) {
            return texto;
        }
        StringBuilder sb = new StringBuilder(texto.length());
        for (int i = 0; i < texto.length(); i++) {
            if (caracteres.indexOf(texto.charAt(i)) == -1) {
                sb.append(texto.charAt(i));
            }
        }
        return sb.toString();
    }

    /**
     * Põe o texto nas posições '#' da máscara, alinhado à direita; o que sobrar do texto fica à
     * esquerda: mascarar("#.#.##", "16102") = "16.1.02", mascarar("(##) ####-####", "1133334444")
     * = "(11) 3333-4444".
     */
    public static String mascarar(String mascara, String texto) {
        StringBuilder sb = new StringBuilder();
        int j = texto.length() - 1;
        for (int i = mascara.length() - 1; i >= 0 && (j >= 0 || mascara.lastIndexOf('#', i) == -1); i--) {
            char m = mascara.charAt(i);
            sb.append(m == '#' ? texto.charAt(j--) : m);
        }
        return texto.substring(0, j + 1) + sb.reverse();
    }

    /**
     * Separa o texto em pedaços pelo separador (texto literal); os pedaços são empilhados na ordem.
     */
    public static Stack<String> desmembrarStr(String separador, String texto) {
        Stack<String> pilha = new Stack<String>();
        int inicio = 0;
        int fim;
        while ((fim = texto.indexOf(separador, inicio)) != -1) {
            pilha.push(texto.substring(inicio, fim));
            inicio = fim + separador.length();
        }
        pilha.push(texto.substring(inicio));
        return pilha;
    }

    public static String colocarVirgula(List<?> lista) {
        return juntar(lista, ", ");
    }

    public static String colocarAnd(List<?> lista) {
        return juntar(lista, " AND ");
    }

    /**
     * "insert into tabela (c1, c2) values (v1, v2)" a partir de pares {coluna, literal}.
     */
    public static String montarInsert(List<String[]> campos_valores, String tabela) {
        List<String> colunas = new ArrayList<String>();
        List<String> valores = new ArrayList<String>();
        for (String[] par : campos_valores) {
            colunas.add(par[0]);
            valores.add(par[1]);
        }
        return "insert into " + tabela + " (" + colocarVirgula(colunas) + ") values (" + colocarVirgula(valores) + ")";
    }

    /**
     * "update tabela set c1 = v1, c2 = v2 where condicao" a partir de pares {coluna, literal}; a
     * condição vem sem a palavra WHERE.
     */
    public static String montarUpdate(List<String[]> campos_valores, String tabela, String where) {
        List<String> itens = new ArrayList<String>();
        for (String[] par : campos_valores) {
            itens.add(par[0] + " = " + par[1]);
        }
        return "update " + tabela + " set " + colocarVirgula(itens) + " where " + where;
    }

    /**
     * Nomes dos campos com nome dentro do container (em painéis e barras de rolagem também).
     */
    public static List<String> obterCampos_nomes(Container container) {
        List<String> nomes = new ArrayList<String>();
        for (Component c : obterCampos(container, true)) {
            nomes.add(c.getName());
        }
        return nomes;
    }

    /**
     * Pares {nome, literal SQL} dos campos do container cujo nome é uma coluna do ResultSet, o
     * literal conforme o tipo da coluna. Campos com máscara dão o texto sem a máscara (datas, o
     * texto digitado); CampoInvisivel dá o seu info.
     */
    public static Vector<String[]> obterCampos_valores(Container container, ResultSet rs, String sgbd) {
        Vector<String[]> saida = new Vector<String[]>();
        try {
            ResultSetMetaData md = rs.getMetaData();
            for (Component c : obterCampos(container, true)) {
                int coluna = coluna(md, c.getName());
                if (coluna != 0) {
                    int tipo = md.getColumnType(coluna);
                    saida.add(new String[]{c.getName(), formatarValor(tipo, valorDoCampo(c, tipo), sgbd)});
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return saida;
    }

    /**
     * Põe os valores da linha atual do ResultSet nos campos do container com o nome das colunas.
     */
    public static void inserirCampos_valores(Container container, ResultSet rs) {
        try {
            ResultSetMetaData md = rs.getMetaData();
            for (Component c : obterCampos(container, true)) {
                int coluna = coluna(md, c.getName());
                if (coluna == 0) {
                    continue;
                }
                Object valor = rs.getObject(coluna);
                if (c instanceof CampoInvisivel) {
                    ((CampoInvisivel) c).setInfo(valor);
                } else if (c instanceof JCheckBox) {
                    ((JCheckBox) c).setSelected(verdadeiro(valor));
                } else if (c instanceof JComboBox) {
                    selecionar((JComboBox<?>) c, valor);
                } else {
                    ((JTextComponent) c).setText(exibirValor(md.getColumnType(coluna), valor));
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Esvazia todos os campos do container, com nome ou sem.
     */
    public static void limparCampos(Container container) {
        for (Component c : obterCampos(container, false)) {
            if (c instanceof CampoInvisivel) {
                ((CampoInvisivel) c).setInfo(null);
            } else if (c instanceof JCheckBox) {
                ((JCheckBox) c).setSelected(false);
            } else if (c instanceof JComboBox) {
                ((JComboBox<?>) c).setSelectedIndex(-1);
            } else {
                ((JTextComponent) c).setText("");
            }
        }
    }

    /**
     * Literal SQL da data ('yyyy-MM-dd'; 'yyyyMMdd' no SQL Server). Nula dá NULL.
     */
    public static String parseSqlDate(Date data, String sgbd) {
        if (data == null) {
            return "NULL";
        }
        return "'" + formatar("sqlserver".equals(sgbd) ? "yyyyMMdd" : "yyyy-MM-dd", data) + "'";
    }

    /**
     * Literal SQL da data digitada como "dd/MM/yyyy".
     */
    public static String parseSqlDate(String dataBr, String sgbd) {
        Date data = paraData(dataBr);
        return data == null ? quotarStr(dataBr) : parseSqlDate(data, sgbd);
    }

    /**
     * Literal SQL 'yyyy-MM-dd HH:mm:ss', aceito pelos três bancos. Nulo dá NULL.
     */
    public static String parseSqlTimestamp(Date data) {
        return data == null ? "NULL" : "'" + formatar("yyyy-MM-dd HH:mm:ss", data) + "'";
    }

    /**
     * A data e hora de um valor do JDBC ou de um texto; null quando não é uma data.
     */
    public static Date extrairTimestamp(Object valor) {
        return paraData(valor);
    }

    public static Date extrairDate(Object valor, String sgbd) {
        return paraData(valor);
    }

    public static String parseSqlToBrDate(Date data) {
        return formatar("dd/MM/yyyy", data);
    }

    /**
     * "dd/MM/yyyy" para "yyyy-MM-dd"; um texto que não é data volta como veio.
     */
    public static String brToJavaDate(String dataBr) {
        Date data = paraData(dataBr);
        return data == null ? dataBr : formatar("yyyy-MM-dd", data);
    }

    /**
     * true quando o texto é uma data existente, "dd/MM/yyyy" (ou "yyyy-MM-dd").
     */
    public static boolean isDate(String data, String sgbd) {
        return paraData(data) != null;
    }

    /**
     * Confere os dígitos verificadores do CPF (11 dígitos, sem máscara). Em branco (não informado)
     * é aceito.
     */
    public static boolean cpfValido(String cpf) {
        cpf = cpf.trim();
        if (cpf.isEmpty()) {
            return true;
        }
        if (!cpf.matches("\\d{11}") || cpf.chars().distinct().count() == 1) {
            return false;
        }
        for (int n = 9; n <= 10; n++) {
            int soma = 0;
            for (int i = 0; i < n; i++) {
                soma += (cpf.charAt(i) - '0') * (n + 1 - i);
            }
            if (soma * 10 % 11 % 10 != cpf.charAt(n) - '0') {
                return false;
            }
        }
        return true;
    }

    /**
     * Cifra cada caractere com um XOR derivado da chave e da posição: aplicada duas vezes com a
     * mesma chave, devolve o texto original.
     */
    public static String criptografar32(String texto, int chave) {
        StringBuilder sb = new StringBuilder(texto.length());
        for (int i = 0; i < texto.length(); i++) {
            sb.append((char) (texto.charAt(i) ^ ((chave + i) & 0xFFFF)));
        }
        return sb.toString();
    }

    /**
     * Cada caractere em 4 dígitos hexadecimais.
     */
    public static String criptografarHex(String texto) {
        StringBuilder sb = new StringBuilder(texto.length() * 4);
        for (int i = 0; i < texto.length(); i++) {
            sb.append(String.format("%04X", (int) texto.charAt(i)));
        }
        return sb.toString();
    }

    public static String decriptografarHex(String hex) {
        StringBuilder sb = new StringBuilder(hex.length() / 4);
        for (int i = 0; i < hex.length(); i += 4) {
            sb.append((char) Integer.parseInt(hex.substring(i, i + 4), 16));
        }
        return sb.toString();
    }

    private static String juntar(List<?> lista, String separador) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lista.size(); i++) {
            if (i > 0) {
                sb.append(separador);
            }
            sb.append(lista.get(i));
        }
        return sb.toString();
    }

    private static boolean isTexto(int tipoSql) {
        switch (tipoSql) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
                return true;
            default:
                return false;
        }
    }

    private static boolean isNumero(int tipoSql) {
        switch (tipoSql) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.NUMERIC:
            case Types.DECIMAL:
                return true;
            default:
                return false;
        }
    }

    /**
     * O número sem aspas ("1.234,5" vira 1234.5); o que não é número vai entre aspas.
     */
    private static String numero(Object valor) {
        String s = extrairStr(valor).trim();
        if (s.indexOf(',') != -1) {
            s = s.replace(".", "").replace(',', '.');
        }
        try {
            return new BigDecimal(s).toPlainString();
        } catch (NumberFormatException e) {
            return quotarStr(valor);
        }
    }

    private static boolean verdadeiro(Object valor) {
        String s = extrairStr(valor).trim();
        return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("S") || s.equalsIgnoreCase("T") || s.equals("1");
    }

    private static String formatar(String padrao, Date data) {
        return new SimpleDateFormat(padrao).format(data);
    }

    /**
     * Data de um valor do JDBC (java.sql.Date e Timestamp são java.util.Date; o H2 que faz as vezes
     * do SQL Server devolve o CURRENT_TIMESTAMP como OffsetDateTime) ou de um texto
     * "dd/MM/yyyy[ HH:mm[:ss]]" ou "yyyy-MM-dd[ HH:mm[:ss[.f]]]" (a fração é desprezada); null se
     * não for data.
     */
    private static Date paraData(Object valor) {
        if (valor == null || valor instanceof Date) {
            return (Date) valor;
        } else if (valor instanceof OffsetDateTime) {
            return Date.from(((OffsetDateTime) valor).toInstant());
        }
        String texto = valor.toString().trim().replaceFirst("(:\\d\\d:\\d\\d)\\.\\d{1,9}$", "$1");
        for (String padrao : FORMATOS_DATA) {
            if (texto.replaceAll("\\d", "#").equals(padrao.replaceAll("[a-zA-Z]", "#"))) {
                SimpleDateFormat formato = new SimpleDateFormat(padrao);
                formato.setLenient(false);
                try {
                    return formato.parse(texto);
                } catch (ParseException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Os campos (texto, caixa de seleção, combo, CampoInvisivel) dentro do container, descendo
     * por painéis e barras de rolagem; só os que têm nome, se comNome.
     */
    private static List<Component> obterCampos(Container container, boolean comNome) {
        List<Component> campos = new ArrayList<Component>();
        for (Component c : container.getComponents()) {
            if (c instanceof JTextComponent || c instanceof JCheckBox || c instanceof JComboBox || c instanceof CampoInvisivel) {
                if (!comNome || (c.getName() != null && c.getName().length() > 0)) {
                    campos.add(c);
                }
            } else if (c instanceof JPanel) {
                campos.addAll(obterCampos((Container) c, comNome));
            } else if (c instanceof JScrollPane) {
                campos.addAll(obterCampos(((JScrollPane) c).getViewport(), comNome));
            }
        }
        return campos;
    }

    private static int coluna(ResultSetMetaData md, String nome) throws SQLException {
        for (int i = 1; i <= md.getColumnCount(); i++) {
            if (md.getColumnLabel(i).equalsIgnoreCase(nome)) {
                return i;
            }
        }
        return 0;
    }

    private static Object valorDoCampo(Component c, int tipoSql) {
        if (c instanceof CampoInvisivel) {
            return ((CampoInvisivel) c).getInfo();
        } else if (c instanceof JCheckBox) {
            return ((JCheckBox) c).isSelected();
        } else if (c instanceof JComboBox) {
            Object item = ((JComboBox<?>) c).getSelectedItem();
            return item instanceof CampoValor ? ((CampoValor) item).getId() : item;
        } else if (c instanceof EddyFormattedTextField) {
            String texto = ((EddyFormattedTextField) c).getText();
            String semMascara = desmascarar(((EddyFormattedTextField) c).getMask(), texto).trim();
            if (semMascara.isEmpty()) {
                return null;
            }
            boolean data = tipoSql == Types.DATE || tipoSql == Types.TIME || tipoSql == Types.TIMESTAMP || tipoSql == Types.TIMESTAMP_WITH_TIMEZONE;
            return data ? texto : semMascara;
        }
        return ((JTextComponent) c).getText();
    }

    private static void selecionar(JComboBox<?> combo, Object valor) {
        combo.setSelectedIndex(-1);
        for (int i = 0; i < combo.getItemCount(); i++) {
            Object item = combo.getItemAt(i);
            Object id = item instanceof CampoValor ? ((CampoValor) item).getId() : item;
            if (extrairStr(id).equals(extrairStr(valor))) {
                combo.setSelectedIndex(i);
                return;
            }
        }
    }
}
