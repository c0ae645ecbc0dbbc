package componente;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * ParserFirebirdToSqlServer, one family of rewrites per test, by the exact text it gives. Each
 * result was run on the stand-in (stubs/) and gave the rows Firebird gives, except UPDATE and
 * DELETE with an alias, whose T-SQL form H2 does not take.
 */
class ParserFirebirdToSqlServerTest {

    private static String c(String sql) throws Exception {
        return ParserFirebirdToSqlServer.convertSqlFirebirdInSqlServer(sql);
    }

    @Test
    void firstViraTopTambemNaTabelaDerivada() throws Exception {
        assertEquals("select top 9 *\n from atualizacao", c("select first 9 * from atualizacao"));
        assertEquals("select t.nome\n from  ( \n select top 1 nome\n from contabil_orgao\n order by id_orgao desc\n ) t ",
                c("select t.nome from (select first 1 nome from contabil_orgao order by id_orgao desc) t"));
        assertEquals("select *\n from  ( \n select top 1 *\n from contabil_orgao\n ) x ",
                c("select * from (select first 1 * from contabil_orgao)"));
    }

    @Test
    void concatenacaoViraConcatOuMais() throws Exception {
        assertEquals("select concat(id_orgao,  ' - ', nome) as rotulo\n from contabil_orgao",
                c("select id_orgao || ' - ' || nome as rotulo from contabil_orgao"));
        assertEquals("select id_orgao\n from contabil_orgao\n where nome  +  id_orgao = 'camara02'",
                c("select id_orgao from contabil_orgao where nome || id_orgao = 'Camara02'"));
        assertEquals("select \ncoalesce( concat(nome, '!'), '') \n from contabil_orgao",
                c("select coalesce(nome || '!', '') from contabil_orgao"));
    }

    @Test
    void substringFromFor() throws Exception {
        assertEquals("select substring(cast(nome as varchar (8000)), 1, 3) as s\n from contabil_orgao",
                c("select substring(nome from 1 for 3) s from contabil_orgao"));
        // só FROM: da posição até o fim
        assertEquals("select substring(nome, 3, len(nome))\n from contabil_orgao",
                c("select substring(nome from 3) from contabil_orgao"));
        // argumento de uma função com || dentro; coluna com "for" no nome
        assertEquals("select \nsubstring( cast(id_orgao  +  nome as varchar (8000)), 2, 4) \n from contabil_orgao",
                c("select substring(id_orgao || nome from 2 for 4) from contabil_orgao"));
        assertEquals("select substring(cast(formato as varchar (8000)), 2, 3)\n from  ( \n select nome as formato\n from contabil_orgao\n ) o ",
                c("select substring(formato from 2 for 3) from (select nome as formato from contabil_orgao) o"));
    }

    @Test
    void trimCharLengthEExtract() throws Exception {
        assertEquals("select ltrim(rtrim( nome)), len(nome)\n from contabil_orgao\n where ltrim(rtrim( nome)) = 'camara'",
                c("select trim(nome), char_length(nome) from contabil_orgao where trim(nome) = 'Camara'"));
        assertEquals("select year ( data) as ano, month ( data) as mes\n from usuario_estatistica\n where day ( data) >= 11",
                c("select extract(year from data) ano, extract(month from data) as mes from usuario_estatistica"
                        + " where extract(day from data) >= 11"));
    }

    @Test
    void whereQueNaoEComparacaoNemAndOr() throws Exception {
        assertEquals("select *\n from t\n where nome like 'a%'", c("select * from T where NOME like 'a%'"));
        assertEquals("select *\n from t\n where (a = 1 or year ( d) = 2011)", c("select * from T where (A = 1 or extract(year from D) = 2011)"));
        assertEquals("select *\n from t\n where exists (select 1 from u where u.x = t.x)", c("select * from T where exists (select 1 from U where U.X = T.X)"));
    }

    @Test
    void unionMantemOOperador() throws Exception {
        assertEquals("(\nselect id_orgao\n from contabil_orgao\n) UNION ALL (\nselect id_orgao\n from contabil_orgao\n) ",
                c("select id_orgao from contabil_orgao union all select id_orgao from contabil_orgao"));
    }

    @Test
    void updateDeleteEInsert() throws Exception {
        assertEquals("UPDATE o SET o.nome='X' FROM contabil_orgao o  WHERE o.id_orgao = '02'",
                c("update contabil_orgao o set o.nome = 'X' where o.id_orgao = '02'"));
        assertEquals("UPDATE usuario_estatistica SET modulo='Z'  WHERE year ( data) = 2012",
                c("update usuario_estatistica set modulo = 'Z' where extract(year from data) = 2012"));
        assertEquals("delete o from contabil_orgao  o\n where o.id_orgao = '01'",
                c("delete from contabil_orgao o where o.id_orgao = '01'"));
        assertEquals("delete from usuario_estatistica\n where year ( data) = 2012",
                c("delete from usuario_estatistica where extract(year from data) = 2012"));
        assertEquals("insert into contabil_orgao (id_orgao, nome) \n values ('03', 'Novo') ",
                c("insert into contabil_orgao (id_orgao, nome) values ('03', 'Novo')"));
    }
}
