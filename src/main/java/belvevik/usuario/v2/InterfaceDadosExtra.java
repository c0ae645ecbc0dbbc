package belvevik.usuario.v2;

import java.awt.Component;

/**
 * Dados extras do cadastro de usuário, fornecidos pelo sistema que usa o cadastro.
 */
public interface InterfaceDadosExtra {

    /**
     * Componente exibido no cadastro, abaixo dos dados do usuário.
     */
    Component getCorpoExtra();

    /**
     * Preenche o componente com os dados do usuário informado.
     */
    void preencher(Integer idUsuario);

    /**
     * Grava os dados do usuário informado (pode ser null).
     */
    void alterar(Integer idUsuario);

    /**
     * Se os dados extras permitem salvar o cadastro.
     */
    boolean podeSalvar();
}
