package belvevik.modelo.tabela;

import componente.Util;

/**
 * Filtro que ModeloAbstratoBusca instala em todo grid: converte o valor lido
 * do banco (JDBC) no texto exibido, conforme o tipo java.sql.Types da coluna.
 */
public class EddySqlExternalFilter extends EddyTableModel.ExternalFilter {

    @Override
    public Object filter(EddyTableModel modelo, Object valor, int linha, int coluna) {
        return Util.exibirValor(modelo.getColumn(coluna).getDataType(), valor);
    }
}
