package belvevik.sql;

/**
 * Um campo e o valor que será gravado nele.
 */
public class CampoValor {

    private final Campo campo;
    private Object valor;

    public CampoValor(Campo campo) {
        this.campo = campo;
    }

    public Campo getCampo() {
        return campo;
    }

    public Object getValor() {
        return valor;
    }

    public void setValor(Object valor) {
        this.valor = valor;
    }
}
