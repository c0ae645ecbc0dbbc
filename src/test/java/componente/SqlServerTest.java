/*
 * Runs Acesso's SQL Server path against a database opened with sgbd "sqlserver". It covers plain
 * SQL and queries that skip the parser, and EddyStatement turning Firebird syntax into working
 * queries and updates. It also covers RotinaUsuario, which writes a before-and-after record into
 * usuario_rotina for each change.
 */
package componente;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import belvevik.RotinaUsuario;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The SQL Server path of the jobs, through the stand-in in stubs/ (Acesso with sgbd "sqlserver"). */
class SqlServerTest {

    @Test
    void conectarEIniciar() throws Exception {
        Acesso a = BancoTeste.novoAcesso("sqlserver");
        assertTrue(a.executarSQLDireto("insert into contabil_orgao (id_orgao, nome) values ('01', 'Prefeitura')"));
        assertEquals(1, a.nItens("CONTABIL_ORGAO", "NOME like 'P%'")); // a WHERE that is a LIKE alone
        // iniciar (called by conectar) keeps the URL: a new transaction reaches the same database
        EddyConnection t = a.novaTransacao();
        assertEquals("Prefeitura", a.getPrimeiroValorStr(t, "select nome from contabil_orgao"));
        t.close();
        assertNotNull(a.getHorarioServidor());
        // executaParse/executarParser false: o sql vai como está (o parser poria o 5 num cast como varchar)
        assertEquals(5, ((Object[]) a.getMatrizPura("select case when 1 = 1 then 5 end", false).get(0))[0]);
        // newQuery with false also skips the parser; next must be called before values are read
        // from its ResultSet.
        BelveVikSource.Query q = a.newQuery("select case when 1 = 1 then 5 end", false);
        assertTrue(q.next());
        assertEquals(5, q.getResultSet().getObject(1));
    }

    @Test
    void eddyStatementConverteOSqlDoFirebird() throws Exception {
        Acesso a = BancoTeste.novoAcesso("sqlserver");
        // This prepared statement, taken from getEddyConexao, puts two rows into
        // usuario_estatistica for the query below.
        PreparedStatement ps = a.getEddyConexao().prepareStatement(
                "insert into usuario_estatistica (id_estatistica, sistema, modulo, data) values (?, 'S', ?, ?)");
        // The padding in "  Compras  " makes trim and the substring positions visible in the
        // results.
        String[][] linhas = {{"1", "  Compras  ", "2011-07-15"}, {"2", "Vendas", "2012-01-03"}};
        for (String[] l : linhas) {
            ps.setInt(1, Integer.parseInt(l[0]));
            ps.setString(2, l[1]);
            ps.setDate(3, java.sql.Date.valueOf(l[2]));
            ps.executeUpdate();
        }
        ps.close();
        EddyStatement stm = a.createEddyStatement();
        // One Firebird query mixes FIRST, ||, SUBSTRING FROM/FOR, TRIM, EXTRACT and an alias
        // without AS. trim(modulo) = 'COMPRAS' matches 'Compras' only when text comparison ignores
        // case.
        ResultSet rs = stm.executeQuery("select first 1 id_estatistica || '-' || sistema, substring(modulo from 3 for 4),"
                + " trim(modulo) as m, extract(month from data) mes from usuario_estatistica"
                + " where extract(year from data) = 2011 and trim(modulo) = 'COMPRAS' order by id_estatistica");
        assertTrue(rs.next());
        // id 1 joined with '-' and sistema 'S' gives 1-S.
        assertEquals("1-S", rs.getString(1));
        // Characters 3 to 6 of "  Compras  " are Comp, because the two leading spaces take
        // positions 1 and 2.
        assertEquals("Comp", rs.getString(2));
        assertEquals("Compras", rs.getString("m"));
        assertEquals(7, rs.getInt("mes"));
        // Only the 2011 row passes the WHERE.
        assertTrue(!rs.next());
        // INSERT without a column list
        assertEquals(1, stm.executeUpdate("insert into contabil_orgao values ('09', 'Outro')"));
        // A count of 1 shows that contabil_orgao had no rows before this insert.
        assertEquals(1, a.getPrimeiroValorInt(a.getEddyConexao(), "select count(*) from contabil_orgao"));
        stm.close();
    }

    @Test
    void processarRotinaUsuario() throws Exception {
        Acesso a = BancoTeste.novoAcesso("sqlserver");
        // Runs the SQL and records it; the last three arguments carry the login ADMIN, a code and
        // a system name.
        assertTrue(RotinaUsuario.processarRotinaUsuario(a, "INSERT INTO CONTABIL_ORGAO (ID_ORGAO, NOME) VALUES ('01', 'Prefeitura')", "ADMIN", "01", "SIS"));
        assertTrue(RotinaUsuario.processarRotinaUsuario(a, "UPDATE CONTABIL_ORGAO SET NOME = 'Camara' WHERE ID_ORGAO = '01'", "ADMIN", "01", "SIS"));
        List<Object[]> v = new ArrayList<>();
        a.loadQueryInList("select id_rotina, tipo, tabela, antes, depois, login from usuario_rotina order by id_rotina", v);
        assertEquals(2, v.size());
        // For an insert, the before column is empty and the after column lists each column =
        // value.
        assertEquals("[1, INSERCAO, CONTABIL_ORGAO, , ID_ORGAO = '01', NOME = 'Prefeitura', ADMIN]", str(v.get(0)));
        // For an update, the before column holds the row as it was and the after column holds it
        // as it became.
        assertEquals("[2, ALTERACAO, CONTABIL_ORGAO, ID_ORGAO = '01', NOME = 'Prefeitura', ID_ORGAO = '01', NOME = 'Camara', ADMIN]", str(v.get(1)));
    }

    private static String str(Object[] linha) {
        return java.util.Arrays.toString(linha);
    }
}
