package belvevik.modelo.abstrato;

/**
 * Base dos atualizadores da estrutura do banco de dados entregues às janelas de login.
 */
public abstract class ModeloAtualizarEstruturaBdAbstrato {
}
