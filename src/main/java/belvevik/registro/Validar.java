/*
 * Checks a Serial against this PC in a fixed order and returns only the first failure: system
 * code, PC key, expiration, usage time, then a last access later than now.
 */
package belvevik.registro;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class Validar {

    /** A ordem das constantes é mostrada ao usuário como código. */
    public enum ResultadoValidacao {
        serialValido, sistemaDiferente, chavePcDiferente, dataExpirada, tempoUsoEsgotado, ultimoAcessoDepoisDeHoje
    }

    public static ResultadoValidacao validarSerial(Serial serial, List<byte[]> chavesPc) {
        if (serial.codSistemaSerial != serial.codSistema) {
            return ResultadoValidacao.sistemaDiferente;
        }
        boolean chaveDoPc = false;
        // A null list counts as empty, so nothing matches; each key is compared, and one match is
        // enough.
        for (byte[] chave : chavesPc == null ? List.<byte[]>of() : chavesPc) {
            chaveDoPc |= Arrays.equals(chave, serial.chavePc);
        }
        if (!chaveDoPc) {
            return ResultadoValidacao.chavePcDiferente;
        }
        Date agora = new Date();
        // Compared with the current instant; a date parsed from yyyyMMdd falls at midnight, so it
        // expires as that day begins.
        if (agora.after(serial.getDataExpira())) {
            return ResultadoValidacao.dataExpirada;
        }
        // Strict comparison: usage equal to the limit still passes.
        if (serial.getTempoUso() > serial.getTempoLimite()) {
            return ResultadoValidacao.tempoUsoEsgotado;
        }
        // A null last access skips this check.
        if (serial.getUltimoAcesso() != null && serial.getUltimoAcesso().after(agora)) {
            return ResultadoValidacao.ultimoAcessoDepoisDeHoje;
        }
        return ResultadoValidacao.serialValido;
    }
}
