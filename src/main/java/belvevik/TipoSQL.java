package belvevik;

/**
 * Tipo de um comando sql, pela sua primeira palavra.
 */
public enum TipoSQL {
    INSERT, SELECT, DELETE, UPDATE, OTHER
}
