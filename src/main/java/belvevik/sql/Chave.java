package belvevik.sql;

import java.util.ArrayList;
import java.util.List;

/**
 * Chave primária de uma tabela: os campos que a compõem.
 */
public class Chave {

    private final List<Campo> campos = new ArrayList<Campo>();

    public void addCampo(Campo campo) {
        campos.add(campo);
    }

    public int getCampoCount() {
        return campos.size();
    }

    public Campo getCampo(int posicao) {
        return campos.get(posicao);
    }

    public Valor novoValor(String[] valor) {
        return new Valor(valor);
    }

    /**
     * Valor da chave: um valor (já formatado para o sql) por campo, na ordem dos campos.
     */
    public static class Valor {

        private final String[] valor;

        private Valor(String[] valor) {
            this.valor = valor;
        }

        public String[] getValor() {
            return valor;
        }
    }
}
