/*
 * Checks that Estatistica writes one USUARIO_ESTATISTICA row per gerarEstatistica call on both
 * backends, polling because the write happens on another thread, and that eight instances started
 * together all land.
 */
package componente;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.GregorianCalendar;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class EstatisticaTest {

  @ParameterizedTest
  @ValueSource( strings = { "postgresql", "firebirdsql" } )
  void umaLinhaPorChamada( String sgbd ) throws Exception {
    Acesso a = BancoTeste.novoAcesso( sgbd );
    Estatistica e = new Estatistica( a );
    // GregorianCalendar months start at 0, so 1 is February and this is 2024-02-29; the later call
    // with 2 is 2024-03-01.
    e.gerarEstatistica( "SIS", "Cadastro de órgãos", new GregorianCalendar( 2024, 1, 29, 15, 30 ).getTime() );
    Janelas.esperar( () -> a.nItens( "USUARIO_ESTATISTICA", "" ) >= 1 ); // a linha é gravada numa thread
    e.gerarEstatistica( "SIS", "Relatório", new GregorianCalendar( 2024, 2, 1 ).getTime() );
    Janelas.esperar( () -> a.nItens( "USUARIO_ESTATISTICA", "" ) >= 2 );
    // Ids run 1 and 2 in call order, and DATA keeps only the day, since the 15:30 is not shown.
    assertEquals( "[[1, SIS, Cadastro de órgãos, 2024-02-29], [2, SIS, Relatório, 2024-03-01]]",
        Arrays.deepToString( a.getVector( "select ID_ESTATISTICA, SISTEMA, MODULO, DATA from USUARIO_ESTATISTICA order by 1" ).toArray() ) );
    // várias ao mesmo tempo, cada uma na sua thread: nenhuma se perde
    for( int i = 0; i < 8; i++ ){
      new Estatistica( a ).gerarEstatistica( "SIS", "M" + i, new GregorianCalendar( 2024, 2, 1 ).getTime() );
    }
    // Two earlier rows plus eight new ones make 10; Janelas.esperar fails after 30 s if any is
    // missing.
    Janelas.esperar( () -> a.nItens( "USUARIO_ESTATISTICA", "" ) >= 10 );
  }
}
