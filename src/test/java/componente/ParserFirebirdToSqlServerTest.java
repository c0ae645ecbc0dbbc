/*
 * Checks the Firebird-to-SQL Server rewrite by comparing its output text exactly, one family of
 * constructs per test: FIRST, ||, CASE, SUBSTRING, TRIM, CHAR_LENGTH, EXTRACT, WHERE forms, UNION,
 * and UPDATE/DELETE/INSERT. The expected strings fix spacing, line breaks and keyword case, such
 * as "\n From", "\n Where", "Order by", AS and DESC. So any change to the converter's layout fails
 * these asserts even when the SQL it produces still means the same.
 */
package componente;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * ParserFirebirdToSqlServer, one family of rewrites per test, by the exact text it gives. Each
 * result was run on the stand-in (stubs/) and gave the rows Firebird gives, except UPDATE and
 * DELETE with an alias, whose T-SQL form H2 does not take.
 */
class ParserFirebirdToSqlServerTest {

    /**
     * Short alias so that each assertion reads as input and expected output; a checked exception
     * from the converter fails the test.
     */
    private static String c(String sql) throws Exception {
        return ParserFirebirdToSqlServer.convertSqlFirebirdInSqlServer(sql);
    }

    @Test
    void firstViraTopTambemNaTabelaDerivada() throws Exception {
        // FIRST n becomes TOP n right after select, and the FROM clause moves onto a new line as "
        // From".
        assertEquals("select TOP 9 *\n From atualizacao", c("select first 9 * from atualizacao"));
        // A derived table comes out as " ( \n ... \n ) t ", with TOP inside it, and "order by ...
        // desc" turned into "Order by ... DESC".
        assertEquals("select t.nome\n From  ( \n select TOP 1 nome\n From contabil_orgao\n Order by id_orgao DESC\n ) t ",
                c("select t.nome from (select first 1 nome from contabil_orgao order by id_orgao desc) t"));
        // A derived table with no alias after it gets the alias x, because SQL Server requires an
        // alias on a subquery in FROM.
        assertEquals("select *\n From  ( \n select TOP 1 *\n From contabil_orgao\n ) x ",
                c("select * from (select first 1 * from contabil_orgao)"));
        // só o FIRST vira TOP, não o "first" de um nome
        assertEquals("select TOP 1 first_name\n From t", c("select first 1 first_name from t"));
    }

    @Test
    void concatenacaoViraConcatOuMais() throws Exception {
        // Both || operators become a single Concat with three arguments, and the lower-case "as"
        // becomes AS.
        assertEquals("select Concat(id_orgao,  ' - ', nome) AS rotulo\n From contabil_orgao",
                c("select id_orgao || ' - ' || nome as rotulo from contabil_orgao"));
        // o literal mantém as maiúsculas
        assertEquals("select id_orgao\n From contabil_orgao\n Where nome  +  id_orgao = 'Camara02'",
                c("select id_orgao from contabil_orgao where nome || id_orgao = 'Camara02'"));
        // An || inside a function argument still becomes Concat, and a select list that holds a
        // function call starts with a line break.
        assertEquals("select \ncoalesce( Concat(nome, '!'), '') \n From contabil_orgao",
                c("select coalesce(nome || '!', '') from contabil_orgao"));
    }

    @Test
    void caseDaTextoSemCortarEm30() throws Exception {
        // Only the THEN branch, which is a column, is wrapped in cast(... as varchar(8000)); the
        // literal in ELSE stays as written.
        assertEquals("select \nCase \n when id_orgao = '01' then  cast( nome as varchar(8000)) \n else 'Outro'\n end \n From contabil_orgao",
                c("select case when id_orgao = '01' then nome else 'Outro' end from contabil_orgao"));
    }

    @Test
    void substringFromFor() throws Exception {
        // "from 1 for 3" becomes the arguments 1, 3, the column is cast to varchar (8000), and the
        // bare alias s gets AS.
        assertEquals("select substring(CAST(nome AS varchar (8000)), 1, 3) AS s\n From contabil_orgao",
                c("select substring(nome from 1 for 3) s from contabil_orgao"));
        // só FROM: da posição até o fim
        assertEquals("select substring(nome, 3, LEN(nome))\n From contabil_orgao",
                c("select substring(nome from 3) from contabil_orgao"));
        // argumento de uma função com || dentro; coluna com "for" no nome, também dentro de um cast
        assertEquals("select \nsubstring( CAST(id_orgao  +  nome AS varchar (8000)), 2, 4) \n From contabil_orgao",
                c("select substring(id_orgao || nome from 2 for 4) from contabil_orgao"));
        // The column formato, whose name contains "for", is not taken for the FOR keyword; the
        // derived table keeps its own layout.
        assertEquals("select substring(CAST(formato AS varchar (8000)), 2, 3)\n From  ( \n select nome AS formato\n From contabil_orgao\n ) o ",
                c("select substring(formato from 2 for 3) from (select nome as formato from contabil_orgao) o"));
        // An argument that is already a CAST is wrapped in a second CAST to varchar (8000).
        assertEquals("select substring(CAST(CAST(fornecedor AS varchar (10)) AS varchar (8000)), 1, 3)\n From t",
                c("select substring(cast(fornecedor as varchar(10)) from 1 for 3) from t"));
    }

    @Test
    void trimCharLengthEExtract() throws Exception {
        // trim(x) becomes ltrim(rtrim( x)) both in the select list and in WHERE, and char_length
        // becomes len.
        assertEquals("select ltrim(rtrim( nome)), len(nome)\n From contabil_orgao\n Where ltrim(rtrim( nome)) = 'Camara'",
                c("select trim(nome), char_length(nome) from contabil_orgao where trim(nome) = 'Camara'"));
        // um nome que começa por trim não é o TRIM
        assertEquals("select id_orgao AS trimestre, coalesce(nome, '-')\n From contabil_orgao",
                c("select id_orgao trimestre, coalesce(nome, '-') from contabil_orgao"));
        // extract(part from x) becomes part ( x) for year, month and day; the bare alias ano gets
        // AS, as mes already had it.
        assertEquals("select year ( data) AS ano, month ( data) AS mes\n From usuario_estatistica\n Where day ( data) >= 11",
                c("select extract(year from data) ano, extract(month from data) as mes from usuario_estatistica"
                        + " where extract(day from data) >= 11"));
    }

    @Test
    void whereQueNaoEComparacaoNemAndOr() throws Exception {
        // A WHERE that is a LIKE alone, with no comparison operator and no AND/OR, passes through
        // with LIKE in capitals.
        assertEquals("select *\n From T\n Where NOME LIKE 'a%'", c("select * from T where NOME like 'a%'"));
        // Inside parentheses, OR is put in capitals and the EXTRACT argument D comes out as d.
        assertEquals("select *\n From T\n Where (A = 1 OR year ( d) = 2011)", c("select * from T where (A = 1 or extract(year from D) = 2011)"));
        // An EXISTS subquery stays as one piece with its keywords in capitals; it is not split
        // onto its own From and Where lines.
        assertEquals("select *\n From T\n Where EXISTS (SELECT 1 FROM U WHERE U.X = T.X)", c("select * from T where exists (select 1 from U where U.X = T.X)"));
    }

    @Test
    void unionMantemOOperador() throws Exception {
        // Each side of a UNION ALL is wrapped in parentheses on its own lines, with the operator
        // between them.
        assertEquals("(\nselect id_orgao\n From contabil_orgao\n) UNION ALL (\nselect id_orgao\n From contabil_orgao\n) ",
                c("select id_orgao from contabil_orgao union all select id_orgao from contabil_orgao"));
        // o ORDER BY do conjunto todo fica no fim
        assertEquals("(\nselect id_orgao\n From contabil_orgao\n) UNION (\nselect id_orgao\n From contabil_orgao\n) \n Order by 1 DESC",
                c("select id_orgao from contabil_orgao union select id_orgao from contabil_orgao order by 1 desc"));
    }

    @Test
    void updateDeleteEInsert() throws Exception {
        // An UPDATE with an alias becomes UPDATE alias SET ... FROM table alias WHERE ..., and the
        // spaces around = in SET are dropped.
        assertEquals("UPDATE o SET o.nome='X' FROM contabil_orgao o  WHERE o.id_orgao = '02'",
                c("update contabil_orgao o set o.nome = 'X' where o.id_orgao = '02'"));
        // Without an alias no FROM is added, and EXTRACT in the WHERE is still converted.
        assertEquals("UPDATE usuario_estatistica SET modulo='Z'  WHERE year ( data) = 2012",
                c("update usuario_estatistica set modulo = 'Z' where extract(year from data) = 2012"));
        // A DELETE with an alias names the alias before "from", which is the T-SQL form.
        assertEquals("delete o from contabil_orgao  o\n where o.id_orgao = '01'",
                c("delete from contabil_orgao o where o.id_orgao = '01'"));
        assertEquals("delete from usuario_estatistica\n where year ( data) = 2012",
                c("delete from usuario_estatistica where extract(year from data) = 2012"));
        // An INSERT keeps its column list, and the values clause is put after a line break.
        assertEquals("insert into contabil_orgao (id_orgao, nome) \n values ('03', 'Novo') ",
                c("insert into contabil_orgao (id_orgao, nome) values ('03', 'Novo')"));
        assertEquals("insert into contabil_orgao\n values ('03', 'Novo') ", c("insert into contabil_orgao values ('03', 'Novo')"));
    }
}
