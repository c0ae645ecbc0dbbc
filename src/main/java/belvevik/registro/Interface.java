/*
 * Registration operations: the PC's number groups, registering a serial, and the expiration and
 * last-access dates.
 */
package belvevik.registro;

import java.util.Date;

public interface Interface {

    String[] getNumeroRegistro();

    void registrar(String serial) throws RegistroException;

    Date getDateExpiracao();

    Date getUltimoAcesso();
}
