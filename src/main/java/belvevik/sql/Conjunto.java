package belvevik.sql;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Conjunto de elementos na ordem em que foram incluídos, sem repetições. toString() dá "[a, b]".
 */
public class Conjunto {

    private final Set<String> elementos = new LinkedHashSet<String>();

    public void addElemento(String elemento) {
        elementos.add(elemento);
    }

    public int size() {
        return elementos.size();
    }

    @Override
    public String toString() {
        return elementos.toString();
    }
}
