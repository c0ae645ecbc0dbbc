/*
 * Checks against a PostgreSQL and a Firebird test database that
 * RotinaUsuario.processarRotinaUsuario runs each statement and logs one USUARIO_ROTINA row per
 * successful INSERT, UPDATE or DELETE. Each row holds the type, the table, the column pairs before
 * and after, the SQL, login, system, órgão and server time. It also checks that RotinaUsuario.main
 * prints the type and the column pairs it finds in sample statements. The first test keeps one
 * Acesso through all its steps, so the counts and the order by ID_ROTINA build up: three rows,
 * still three after a failing insert, then six.
 */
package belvevik;

import static org.junit.jupiter.api.Assertions.*;

import componente.Acesso;
import componente.BancoTeste;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class RotinaUsuarioTest {

  @ParameterizedTest
  @ValueSource( strings = { "postgresql", "firebirdsql" } )
  void cadaComandoGravaUmaRotinaComAntesEDepois( String sgbd ) throws Exception {
    // Each count asserted below depends on the rows written by the steps before it on this same
    // connection.
    Acesso a = BancoTeste.novoAcesso( sgbd );
    String[] sql = {
      "INSERT INTO CONTABIL_ORGAO (ID_ORGAO, NOME) VALUES ('01', 'Prefeitura')",
      "UPDATE CONTABIL_ORGAO SET NOME = 'Camara' WHERE ID_ORGAO = '01'",
      "DELETE FROM CONTABIL_ORGAO WHERE ID_ORGAO = '01'" };
    for( String s : sql ){
      // The statement is the assertion message, so a failure names the command that was refused.
      assertTrue( RotinaUsuario.processarRotinaUsuario( a, s, "ADMIN", "01", "SIS" ), s );
    }
    // Insert, update and delete of the same key leave the table empty, which shows the statements
    // really ran.
    assertEquals( 0, a.nItens( "CONTABIL_ORGAO", "" ) );

    // ANTES is empty for an insertion and DEPOIS is empty for a deletion. The values are compared
    // upper-cased, so 'Prefeitura' is expected as 'PREFEITURA' whatever case the database returns.
    String[][] esperado = {
      { "INSERCAO", "CONTABIL_ORGAO", "", "ID_ORGAO = '01', NOME = 'PREFEITURA'" },
      { "ALTERACAO", "CONTABIL_ORGAO", "ID_ORGAO = '01', NOME = 'PREFEITURA'", "ID_ORGAO = '01', NOME = 'CAMARA'" },
      { "EXCLUSAO", "CONTABIL_ORGAO", "ID_ORGAO = '01', NOME = 'CAMARA'", "" } };
    // Columns 0 to 3 are checked against esperado, columns 4 to 7 are joined into one string, and
    // HORARIO_SERVIDOR only has to be non-null.
    List<Object[]> r = a.getVector( "select TIPO, TABELA, ANTES, DEPOIS, SQL, LOGIN, SISTEMA, ID_ORGAO, HORARIO_SERVIDOR from USUARIO_ROTINA order by ID_ROTINA" );
    assertEquals( 3, r.size() );
    for( int i = 0; i < 3; i++ ){
      for( int j = 0; j < 4; j++ ){
        // o PostgreSQL dá os nomes das colunas em minúsculas
        assertEquals( esperado[i][j], String.valueOf( r.get( i )[j] ).toUpperCase(), "linha " + i + ", coluna " + j );
      }
      // The call takes login, órgão, system in that order, while the columns are SISTEMA then
      // ID_ORGAO. For row 0 the expected string is the INSERT text followed by "ADMIN SIS 01".
      assertEquals( sql[i] + " ADMIN SIS 01", r.get( i )[4] + " " + r.get( i )[5] + " " + r.get( i )[6] + " " + r.get( i )[7] );
      assertNotNull( r.get( i )[8] );
    }
    // um comando que falha não é registrado
    assertFalse( RotinaUsuario.processarRotinaUsuario( a, "INSERT INTO CONTABIL_ORGAO (ID_ORGAO, NOME) VALUES (NULL, 'X')", "ADMIN", "01", "SIS" ) );
    // The insert with a NULL key returned false and added no log row.
    assertEquals( 3, a.nItens( "USUARIO_ROTINA", "" ) );

    // textos com espaços, vírgulas e parênteses, INSERT sem lista de colunas, UPDATE da coluna do seu WHERE; NULL fica NULL
    assertTrue( RotinaUsuario.processarRotinaUsuario( a, "INSERT INTO CONTABIL_ORGAO (NOME, ID_ORGAO) VALUES ('Camara Municipal, sede (1)', '01')", "ADMIN", "01", "SIS" ) );
    assertTrue( RotinaUsuario.processarRotinaUsuario( a, "INSERT INTO CONTABIL_ORGAO VALUES ('02', NULL)", "ADMIN", "01", "SIS" ) );
    assertTrue( RotinaUsuario.processarRotinaUsuario( a, "UPDATE CONTABIL_ORGAO SET ID_ORGAO = '03' WHERE ID_ORGAO = '02'", "ADMIN", "01", "SIS" ) );
    // Rows 3 to 5 are the three successful statements just run. The failed insert took no
    // ID_ROTINA slot in this list.
    r = a.getVector( "select ANTES, DEPOIS from USUARIO_ROTINA order by ID_ROTINA" );
    assertEquals( 6, r.size() );
    // The pairs follow the statement's own column order, NOME first. The comma and parentheses
    // inside the quoted text stay in one value, and case is kept because this check does not
    // upper-case.
    assertEquals( "NOME = 'Camara Municipal, sede (1)', ID_ORGAO = '01'", String.valueOf( r.get( 3 )[1] ) );
    // Updating the WHERE column gives the old key '02' before and the new key '03' after. Both
    // images show NOME as the bare word NULL.
    assertEquals( "ID_ORGAO = '02', NOME = NULL | ID_ORGAO = '03', NOME = NULL", ( r.get( 5 )[0] + " | " + r.get( 5 )[1] ).toUpperCase() );
  }

  @Test
  void mainMostraOTipoEOsParesDeCadaComando() {
    // System.out is swapped to capture what main prints, and the finally block restores it even if
    // main throws.
    PrintStream antes = System.out;
    ByteArrayOutputStream saida = new ByteArrayOutputStream();
    System.setOut( new PrintStream( saida, true ) );
    try {
      RotinaUsuario.main( new String[0] );
    } finally {
      System.setOut( antes );
    }
    // Carriage returns are stripped so the "\n" checks also hold with Windows line endings.
    String texto = saida.toString().replace( "\r", "" );
    // The output opens with one type per sample statement, in this order.
    assertTrue( texto.startsWith( "INSERCAO\nBUSCA\nATUALIZACAO\nEXCLUSAO\nOUTRO\n" ), texto );
    assertTrue( texto.contains( "\nID_ENDERECO = 10\nNOME = 'FULANO'\nSTATUS = 'S'\nID_PARENTE = NULL\n" ), texto );
    // os pares do SET, sem os do WHERE
    assertTrue( texto.contains( "\nNOME = 'DOIDAO'\nNUMERO = 3\nSTATUS = NULL\n\n" ), texto );
    // In this sample the pairs are printed comma-separated on one line instead of one per line.
    assertTrue( texto.contains( "\nSISTEMA = 1, LOGIN = 4, ID_ORGAO = 3, ANO1 = 2, " ), texto );
  }
}
