/*
 * Checked exception whose message explains why a serial could not be read or registered.
 */
package belvevik.registro;

public class RegistroException extends Exception {

    public RegistroException(String mensagem) {
        super(mensagem);
    }
}
