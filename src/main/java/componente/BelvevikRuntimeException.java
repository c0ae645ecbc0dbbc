/*
 * Unchecked exception that carries only a message and no cause.
 */
package componente;

public class BelvevikRuntimeException extends RuntimeException {

    public BelvevikRuntimeException(String mensagem) {
        super(mensagem);
    }
}
