/*
 * Checks that the SQL literals built by Util are accepted by PostgreSQL and Firebird, by inserting
 * one row of every type and reading it back. It also checks the digit masks used for display.
 */
package componente;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Types;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class UtilTest {

    @ParameterizedTest
    @ValueSource(strings = {"postgresql", "firebirdsql"})
    void literaisQueOBancoAceita(String sgbd) throws Exception {
        Acesso a = BancoTeste.novoAcesso(sgbd);
        // The table has one column per literal built below, in the same order; a failed statement
        // reports the last database message.
        assertTrue(a.executarSQLDireto("create table LITERAL (T VARCHAR(20), F CHAR(1), I INTEGER, N NUMERIC(12,2), R DOUBLE PRECISION,"
                + " D DATE, DT DATE, TS TIMESTAMP, H TIME, B BOOLEAN, NI INTEGER)"), a.getUltimaMensagem());
        // GregorianCalendar months start at 0, so 1 is February; 2024 is a leap year, so the 29th
        // exists.
        Date quando = new GregorianCalendar(2024, 1, 29, 13, 45, 30).getTime();
        // The inputs take the forms a user types: a quote inside the text, the Brazilian decimal
        // "1.234,56", "S" for true and a blank integer.
        String[] v = {
            Util.formatarValor(Types.VARCHAR, "D'Ávila", sgbd), Util.formatarValor(Types.CHAR, true, sgbd),
            Util.formatarValor(Types.INTEGER, "42", sgbd), Util.formatarValor(Types.NUMERIC, "1.234,56", sgbd),
            Util.formatarValor(Types.DOUBLE, 2.5, sgbd), Util.parseSqlDate(quando, sgbd), Util.parseSqlDate("29/02/2024", sgbd),
            Util.parseSqlTimestamp(quando), Util.formatarValor(Types.TIME, quando, sgbd), Util.formatarValor(Types.BOOLEAN, "S", sgbd),
            Util.formatarValor(Types.INTEGER, " ", sgbd)};
        assertTrue(a.executarSQLDireto("insert into LITERAL values (" + String.join(", ", v) + ")"), a.getUltimaMensagem());
        Object[] linha = a.getVector("select * from LITERAL").get(0);
        // The blank integer is stored as null, and the date given as text matches the one given as
        // a Date.
        assertEquals("[D'Ávila, S, 42, 1234.56, 2.5, 2024-02-29, 2024-02-29, 2024-02-29 13:45:30.0, 13:45:30, true, null]",
                Arrays.toString(Arrays.stream(linha).map(String::valueOf).toArray()));
        // as formas digitadas num formulário, em condições
        assertEquals(1, a.nItens("LITERAL", "TS = " + Util.formatarValor(Types.TIMESTAMP, "29/02/2024 13:45:30", sgbd)
                + " and D = " + Util.formatarValor(Types.DATE, "2024-02-29", sgbd) + " and T = " + Util.quotarStr(new StringBuffer("D'Ávila"))));
    }

    @Test
    void mascaras() {
        // The int value of Versao 16.1.2 is masked into dot-separated parts, the last one two
        // digits long.
        assertEquals("16.1.02", Util.mascarar("#.#.##", "" + new Versao(16, 1, 2).getIntValue()));
        assertEquals("(11) 3333-4444", Util.mascarar("(##) ####-####", "1133334444"));
        // Each # takes the next digit, and the other mask characters are copied as they are.
        assertEquals("529.982.247-25", Util.mascarar("###.###.###-##", "52998224725"));
        // desmascarar removes the mask characters and gives back the digits.
        assertEquals("52998224725", Util.desmascarar("###.###.###-##", "529.982.247-25"));
    }
}
