package componente;

/**
 * Versão de um sistema: maior.menor.revisão. O valor inteiro segue a máscara "#.#.##" com que é
 * exibido: maior * 1000 + menor * 100 + revisão (16.1.2 = 16102; 1.2.3 = 1203).
 */
public class Versao {

    private final int maior;
    private final int menor;
    private final int revisao;

    public Versao(int maior, int menor, int revisao) {
        this.maior = maior;
        this.menor = menor;
        this.revisao = revisao;
    }

    /**
     * A versão como texto, com a revisão em dois dígitos, como na máscara "#.#.##" (16.1.02).
     */
    public String getVersao() {
        return maior + "." + menor + "." + (revisao < 10 ? "0" : "") + revisao;
    }

    public int getIntValue() {
        return maior * 1000 + menor * 100 + revisao;
    }
}
