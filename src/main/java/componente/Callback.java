/*
 * A callback with no arguments and no result, run for its effect.
 */
package componente;

public interface Callback {

    void acao();
}
