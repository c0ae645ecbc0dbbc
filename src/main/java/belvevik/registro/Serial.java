package belvevik.registro;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

/**
 * O registro do sistema: o sistema a que o serial se destina, a chave do PC, a data de expiração,
 * o tempo de uso e seu limite em segundos, o último acesso, o serial externo, a entidade e o
 * parceiro. Grava-se no arquivo .eddreg com writeData e é lido de volta pelo construtor.
 */
public class Serial {

    final int codSistema;
    int codSistemaSerial;
    byte[] chavePc = new byte[0];
    private Date dataExpira = new Date(0);
    private long tempoUso;
    long tempoLimite;
    private Date ultimoAcesso;
    String serialExterno = "null";
    String entidade = "";
    int idParceiro;

    public Serial(int codSistema) {
        this.codSistema = codSistema;
        this.codSistemaSerial = codSistema;
    }

    public Serial(int codSistema, RandomAccessFile arquivo) throws IOException {
        this(codSistema);
        arquivo.seek(0);
        codSistemaSerial = arquivo.readInt();
        chavePc = new byte[arquivo.readUnsignedShort()];
        arquivo.readFully(chavePc);
        dataExpira = new Date(arquivo.readLong());
        tempoUso = arquivo.readLong();
        tempoLimite = arquivo.readLong();
        long acesso = arquivo.readLong();
        ultimoAcesso = acesso == 0 ? null : new Date(acesso);
        serialExterno = arquivo.readUTF();
        entidade = arquivo.readUTF();
        idParceiro = arquivo.readInt();
    }

    public void writeData(RandomAccessFile arquivo) throws IOException {
        arquivo.writeInt(codSistemaSerial);
        arquivo.writeShort(chavePc.length);
        arquivo.write(chavePc);
        arquivo.writeLong(dataExpira.getTime());
        arquivo.writeLong(tempoUso);
        arquivo.writeLong(tempoLimite);
        arquivo.writeLong(ultimoAcesso == null ? 0 : ultimoAcesso.getTime());
        arquivo.writeUTF(serialExterno);
        arquivo.writeUTF(entidade);
        arquivo.writeInt(idParceiro);
        arquivo.setLength(arquivo.getFilePointer());
    }

    public Date getUltimoAcesso() {
        return ultimoAcesso;
    }

    public void setUltimoAcesso(Date ultimoAcesso) {
        this.ultimoAcesso = ultimoAcesso;
    }

    public Date getDataExpira() {
        return dataExpira;
    }

    public void setDataExpira(Date dataExpira) {
        this.dataExpira = dataExpira;
    }

    public long getTempoUso() {
        return tempoUso;
    }

    public void setTempoUso(long tempoUso) {
        this.tempoUso = tempoUso;
    }

    public long getTempoLimite() {
        return tempoLimite;
    }

    public void incrementarTempo(long segundos) {
        tempoUso += segundos;
    }

    public String getSerialExterno() {
        return serialExterno;
    }

    public String getEntidade() {
        return entidade;
    }

    public int getIdParceiro() {
        return idParceiro;
    }
}
