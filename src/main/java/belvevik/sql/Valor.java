package belvevik.sql;

import java.util.Arrays;
import java.util.Objects;

/**
 * Item de combo: o valor gravado no campo, ou um Object[] com um valor por campo quando o combo
 * tem o nome de vários campos ("COL1,COL2"). Dois itens são iguais quando os valores são iguais.
 */
public class Valor {

    private Object valor;

    public Object getValor() {
        return valor;
    }

    public void setValor(Object valor) {
        this.valor = valor;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Valor && Objects.deepEquals(valor, ((Valor) o).valor);
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(new Object[]{valor});
    }

    @Override
    public String toString() {
        if (valor instanceof Object[]) {
            return Arrays.toString((Object[]) valor);
        }
        return valor == null ? "" : valor.toString();
    }
}
