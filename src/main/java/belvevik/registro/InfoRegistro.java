/*
 * Result of a serial check: whether it is valid, and the message shown to the user.
 */
package belvevik.registro;

public class InfoRegistro {

    public boolean valido;
    public String mensagem;
}
