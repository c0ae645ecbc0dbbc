package componente;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Chamado por Acesso.getMatriz para cada coluna de cada linha: recebe a consulta posicionada na
 * linha, o índice da coluna (a partir de 0) e o valor já formatado, e devolve o valor a guardar (uma String: a linha é um String[]).
 */
public interface CallbackMatriz {

    Object Callback(ResultSet qry, int coluna, Object valor) throws SQLException;
}
