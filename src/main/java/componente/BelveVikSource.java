package componente;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Fonte de consultas: entrega o sql a quem sabe executá-lo (ObterQuery) e devolve o resultado como
 * uma Query, cujos métodos não lançam exceções verificadas.
 */
public class BelveVikSource {

    public static interface ObterQuery {

        ResultSet getQuery(String sql);
    }

    private final ObterQuery obterQuery;

    public BelveVikSource(ObterQuery obterQuery) {
        this.obterQuery = obterQuery;
    }

    public Query newQuery(String sql) {
        return new Query(obterQuery.getQuery(sql));
    }

    /**
     * Resultado de uma consulta. As SQLException são repassadas como RuntimeException.
     */
    public static class Query {

        private final ResultSet resultSet;

        private Query(ResultSet resultSet) {
            this.resultSet = resultSet;
        }

        public ResultSet getResultSet() {
            return resultSet;
        }

        public boolean next() {
            try {
                return resultSet.next();
            } catch (SQLException ex) {
                throw new RuntimeException(ex);
            }
        }

        public int getInt(int coluna) {
            try {
                return resultSet.getInt(coluna);
            } catch (SQLException ex) {
                throw new RuntimeException(ex);
            }
        }

        public String getString(int coluna) {
            try {
                return resultSet.getString(coluna);
            } catch (SQLException ex) {
                throw new RuntimeException(ex);
            }
        }
    }
}
