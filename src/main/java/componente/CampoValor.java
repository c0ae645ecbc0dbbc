package componente;

/**
 * Um valor e o nome do campo (coluna) a que ele pertence.
 */
public class CampoValor {

    private final String valor;
    private final String campo;

    public CampoValor(String valor, String campo) {
        this.valor = valor;
        this.campo = campo;
    }

    public String getValor() {
        return valor;
    }

    public String getCampo() {
        return campo;
    }

    /**
     * Como item de um combo, o id é o valor que o item grava no campo.
     */
    public Object getId() {
        return valor;
    }
}
