/*
 * Exercises Acesso against a new database on PostgreSQL and on Firebird, step by step in the way
 * its callers use it. The steps cover starting a clone with the right and a wrong password, direct
 * statements, an explicit transaction, the query helpers, key generation, catalogue checks, server
 * time, generators, and a failed conectar. Every step shares one database, so later counts and
 * values depend on the rows earlier steps left.
 */
package componente;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class AcessoTest {

    @ParameterizedTest
    @ValueSource(strings = {"postgresql", "firebirdsql"})
    void acessoComoOChamadorUsa(String sgbd) throws Exception {
        Acesso a = BancoTeste.novoAcesso(sgbd); // conectar(...), como Login2/Login3
        // iniciar(...) numa cópia, como DlgSysdbaFirebird confere uma senha: a certa inicia, a errada não
        Acesso copia = a.clone();
        copia.finalizar();
        copia.iniciar(a.getHost(), a.getCaminho(), a.getPorta(), a.getUsuario(), a.getSenha(), null, sgbd, "");
        assertTrue(copia.isIniciado());
        Acesso errada = a.clone();
        errada.finalizar();
        // A wrong password makes iniciar throw a RuntimeException and leaves the clone not
        // started.
        assertThrows(RuntimeException.class, () -> errada.iniciar(a.getHost(), a.getCaminho(), a.getPorta(), a.getUsuario(), "senha errada", null, sgbd, ""));
        assertFalse(errada.isIniciado());

        // The repeated ID_ORGAO '01' is refused with false and a non-empty last message rather
        // than an exception.
        assertTrue(a.executarSQLDireto("insert into CONTABIL_ORGAO (ID_ORGAO, NOME) values ('01', 'Prefeitura')"));
        a.executarSQLbd("insert into CONTABIL_ORGAO (ID_ORGAO, NOME) values ('02', 'Câmara')");
        assertFalse(a.executarSQLDireto("insert into CONTABIL_ORGAO (ID_ORGAO, NOME) values ('01', 'Repetido')"));
        assertFalse(a.getUltimaMensagem().isEmpty());

        EddyConnection t = a.novaTransacao();
        // The update hits both rows and is rolled back. The same transaction then commits a
        // one-row change, leaving '01' as "Prefeitura Municipal" and '02' as "Câmara".
        assertEquals(2, a.executarUpdate(t, "update CONTABIL_ORGAO set NOME = 'X'"));
        t.rollback();
        assertEquals(1, a.executarUpdate(t, "update CONTABIL_ORGAO set NOME = 'Prefeitura Municipal' where ID_ORGAO = '01'"));
        t.commit();
        t.close();

        assertEquals("[01, Prefeitura Municipal]", Arrays.toString(a.getVector("select ID_ORGAO, NOME from CONTABIL_ORGAO order by 1").get(0)));
        assertEquals(2, a.getPrimeiroValorInt(a.getEddyConexao(), "select count(*) from CONTABIL_ORGAO"));
        assertEquals("Câmara", a.getPrimeiroValorStr(a.getEddyConexao(), "select NOME from CONTABIL_ORGAO where ID_ORGAO = '02'"));
        assertNull(a.getPrimeiroValorStr(a.getEddyConexao(), "select NOME from CONTABIL_ORGAO where ID_ORGAO = '99'"));
        // RDB$DATABASE holds one row, so the query yields the single value 2.5.
        assertEquals(2.5, a.getPrimeiroValorDbl(a.getEddyConexao(), "select 2.5 from RDB$DATABASE"));
        BelveVikSource.Query q = a.newQuery("select ID_ORGAO from CONTABIL_ORGAO order by 1 desc");
        assertTrue(q.next());
        assertEquals("02", q.getString(1));
        ResultSet rs = a.getQuery("select count(*) from CONTABIL_ORGAO where NOME like 'P%'");
        assertTrue(rs.next());
        assertEquals(1, rs.getInt(1));
        List<Object[]> lista = new ArrayList<>();
        a.loadQueryInList("select NOME from CONTABIL_ORGAO", lista);
        assertEquals(2, lista.size());

        // With USUARIO_PERFIL empty the key is 1. In CONTABIL_ORGAO the cast turns '01' and '02'
        // into a maximum of 2 among rows passing the filter, giving 3. An empty filter string
        // means no condition.
        assertEquals(1, a.gerarChave("USUARIO_PERFIL", "ID_PERFIL", ""));
        assertEquals(3, a.gerarChave("CONTABIL_ORGAO", "cast(ID_ORGAO as integer)", "ID_ORGAO <> '99'"));
        assertEquals(1, a.nItens("CONTABIL_ORGAO", "ID_ORGAO = '02'"));
        assertTrue(a.tabelaExiste("CONTABIL_ORGAO"));
        assertFalse(a.tabelaExiste("NAO_EXISTE"));
        assertTrue(a.campoExiste("CONTABIL_ORGAO", "NOME"));
        assertFalse(a.campoExiste("CONTABIL_ORGAO", "NAO_EXISTE"));
        assertFalse(a.campoExiste("NAO_EXISTE", "NOME"));
        // a hora do servidor, não só o dia (os servidores estão nesta máquina)
        assertEquals(System.currentTimeMillis(), a.getHorarioServidor().getTime(), 60_000);
        // Only on Firebird does generatorExiste find GEN_ROTINA.
        assertEquals(sgbd.equals("firebirdsql"), a.generatorExiste("GEN_ROTINA"));
        assertFalse(a.generatorExiste("NAO_EXISTE"));

        EddyConnection c = a.getEddyConexao();
        // Two calls in a row on the same connection must return consecutive values on either
        // backend.
        int n = sgbd.equals("postgresql") ? Acesso.generatorPostgres(c, "GEN_ROTINA") : Acesso.generatorFirebird(c, "GEN_ROTINA");
        int m = sgbd.equals("postgresql") ? Acesso.generatorPostgres(c, "GEN_ROTINA") : Acesso.generatorFirebird(c, "GEN_ROTINA");
        assertEquals(n + 1, m);

        // senha errada: conectar devolve false, com a mensagem do servidor
        Acesso b = new Acesso();
        String driver = sgbd.equals("postgresql") ? "org.postgresql.Driver" : "org.firebirdsql.jdbc.FBDriver";
        assertFalse(b.conectar(driver, a.getHost(), a.getCaminho(), a.getPorta(), a.getUsuario(), "senha errada", "UTF8", sgbd, ""));
        assertFalse(b.isIniciado());
        assertTrue(b.getUltimaMensagem().contains("password"), b.getUltimaMensagem());
        assertEquals(sgbd.equals("firebirdsql") ? 335544472 : 0, b.getUltimoCodigoErro()); // Firebird's code, which the logins answer
    }
}
