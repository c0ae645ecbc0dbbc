/*
 * Turns a PC key into the registration number shown to the user, and parses the serial typed back
 * into a Serial. gerarSerial removes hyphens and whitespace and decodes the hex to bytes, XOR-ing
 * each byte when enabled. It then reads, in order, the system code, PC key, expiration date, time
 * limit, partner ID and entity. Last it checks a trailing CRC32 computed over all the bytes read
 * before it.
 */
package belvevik.registro;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.zip.CRC32;

/** O número de registro deste PC e a leitura do serial que o fornecedor emite para ele. */
public class SerialExterno {

    /**
     * Global switch read on every gerarSerial call: when true, each byte is XORed with 7 + 31 *
     * index before parsing.
     */
    public static boolean criptografiaNormal = true;

    /** A chave do PC em hexadecimal, em grupos de quatro dígitos; sem chave, nenhum grupo. */
    public static String[] getNumeroRegistro(byte[] chavePc) {
        StringBuilder hex = new StringBuilder();
        for (byte b : chavePc == null ? new byte[0] : chavePc) {
            hex.append(String.format("%02X", b));
        }
        // Rounds up: a 3-byte key gives 6 hex digits, and so two groups, one of four digits and
        // one of two.
        String[] grupos = new String[(hex.length() + 3) / 4];
        for (int i = 0; i < grupos.length; i++) {
            grupos[i] = hex.substring(i * 4, Math.min(hex.length(), i * 4 + 4));
        }
        return grupos;
    }

    public static Serial gerarSerial(String serialExterno, int codSistema) throws RegistroException {
        // E.g. "0a1b-2c3d" becomes "0A1B2C3D".
        String hex = serialExterno == null ? "" : serialExterno.replaceAll("[-\\s]", "").toUpperCase();
        // Rejects null, empty, odd-length and non-hex input before any byte is decoded.
        if (hex.isEmpty() || hex.length() % 2 != 0 || !hex.matches("[0-9A-F]+")) {
            throw new RegistroException("Serial mal formado.");
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
            if (criptografiaNormal) {
                // The cast keeps the low 8 bits, so the mask for i = 8 is 255, and for i = 9 (286)
                // it wraps to 30.
                bytes[i] ^= (byte) (7 + 31 * i);
            }
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            Serial serial = new Serial(codSistema);
            serial.codSistemaSerial = in.readInt();
            // The key length here is one unsigned byte, while Serial stores it in the file as two
            // bytes.
            serial.chavePc = new byte[in.readUnsignedByte()];
            in.readFully(serial.chavePc);
            SimpleDateFormat formato = new SimpleDateFormat("yyyyMMdd");
            formato.setLenient(false);
            // The int's decimal digits are read as yyyyMMdd; non-lenient parsing turns an
            // impossible month or day into ParseException.
            serial.setDataExpira(formato.parse(String.valueOf(in.readInt())));
            serial.tempoLimite = in.readLong();
            serial.idParceiro = in.readInt();
            serial.entidade = in.readUTF();
            CRC32 crc = new CRC32();
            // Covers exactly the bytes consumed so far: the total length minus what remains, which
            // still includes the 4-byte checksum.
            crc.update(bytes, 0, bytes.length - in.available());
            // Extra bytes after the checksum also reject the serial.
            if (in.readInt() != (int) crc.getValue() || in.available() != 0) {
                throw new RegistroException("Serial não confere.");
            }
            // Stores the normalized hex, not the text as typed.
            serial.serialExterno = hex;
            return serial;
        } catch (IOException | ParseException ex) {
            // Running out of bytes (EOFException) or an invalid date both end here with the same
            // message.
            throw new RegistroException("Serial mal formado.");
        }
    }
}
