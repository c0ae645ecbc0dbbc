/*
 * Checks on both databases that Funcao.setVersaoMinima keeps one VERSAO row per system, and that
 * getHorarioServidor returns the server's current time.
 */
package belvevik.sql;

import static org.junit.jupiter.api.Assertions.*;

import componente.Acesso;
import componente.BancoTeste;
import componente.EddyConnection;
import componente.Versao;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class FuncaoTest {

    @ParameterizedTest
    @ValueSource(strings = {"postgresql", "firebirdsql"})
    void versaoMinimaEHorarioDoServidor(String sgbd) throws Exception {
        Acesso a = BancoTeste.novoAcesso(sgbd);
        EddyConnection t = a.novaTransacao();
        Funcao.setVersaoMinima(t, new Versao(1, 2, 3), "SIS");
        Funcao.setVersaoMinima(t, new Versao(16, 1, 2), "SIS");
        Funcao.setVersaoMinima(t, new Versao(1, 0, 0), "OUTRO");
        t.commit();
        t.close();
        // Two calls for SIS leave one row holding the later value: Versao(16, 1, 2) is stored as
        // 16102. SIS and OUTRO give the two rows counted below.
        assertEquals("[SIS, 16102]", java.util.Arrays.toString(a.getVector("select SISTEMA, MIN_VERSAO from VERSAO order by 1 desc").get(0)));
        assertEquals(2, a.nItens("VERSAO", ""));
        // a hora, não só o dia (os servidores estão nesta máquina)
        assertEquals(System.currentTimeMillis(), Funcao.getHorarioServidor(a.getEddyConexao(), a).getTime(), 60_000);
    }
}
