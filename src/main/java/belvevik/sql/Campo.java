/*
 * Immutable column descriptor: a name and its java.sql.Types domain, as used for ModeloCadastro's
 * primary-key fields.
 */
package belvevik.sql;

/**
 * Campo de uma tabela: nome e domínio (java.sql.Types).
 */
public class Campo {

    private final String nomeCampo;
    private final int dominio;

    public Campo(String nomeCampo, int dominio, String alias) {
        this.nomeCampo = nomeCampo;
        this.dominio = dominio;
    }

    public String getNomeCampo() {
        return nomeCampo;
    }

    public int getDominio() {
        return dominio;
    }
}
