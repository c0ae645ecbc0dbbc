/*
 * Records one usage row (application id, module and date) in USUARIO_ESTATISTICA on a background
 * thread at minimum priority, through a new transaction of the given Acesso. The setters fill the
 * object's fields, and gerarEstatistica starts a thread that copies them as it is created.
 */
package componente;

import java.util.Date;

public class Estatistica
{
  private String id_aplicativo;
  private String modulo;
  private Date data;
  private Acesso acesso;

  public Estatistica( Acesso acesso ){
    setAcesso( acesso );
  }

  public String getId_aplicativo(){
    return id_aplicativo;
  }

  public void setId_aplicativo( String id_aplicativo ){
    this.id_aplicativo = id_aplicativo;
  }

  public String getModulo(){
    return modulo;
  }

  public void setModulo( String modulo ){
    this.modulo = modulo;
  }

  public Date getData(){
    return data;
  }

  public void setData( Date data ){
    this.data = data;
  }

  public Acesso getAcesso(){
    return acesso;
  }

  public void setAcesso( Acesso acesso ){
    this.acesso = acesso;
  }

  /**
   * Returns at once; errors surface as a RuntimeException inside the worker thread, not to the
   * caller.
   */
  public void gerarEstatistica(){
    ThreadGerarEstatistica thread = new ThreadGerarEstatistica();
    thread.setPriority( Thread.MIN_PRIORITY );
    thread.start();
  }

  public void gerarEstatistica( String id_aplicativo, String modulo, Date data ){
    setId_aplicativo( id_aplicativo );
    setModulo( modulo );
    setData( data );

    gerarEstatistica();
  }

  private class ThreadGerarEstatistica extends Thread 
  {
    // Os valores da chamada que criou a thread, não os de uma chamada seguinte.
    private final String id_aplicativo = getId_aplicativo(), modulo = getModulo();
    private final Date data = getData();

    public void run(){
      // Each run works in its own transaction, committed after the insert and closed in finally
      // even when the insert fails.
      EddyConnection transacao = acesso.novaTransacao();
      try{
        String sql = "insert into USUARIO_ESTATISTICA (ID_ESTATISTICA, SISTEMA, MODULO, DATA) values ((select coalesce(max(ID_ESTATISTICA), 0) + 1 from USUARIO_ESTATISTICA), " + Util.quotarStr( id_aplicativo ) + ", " + Util.quotarStr( modulo ) + ", " + Util.parseSqlDate( data, acesso.getSgbd() ) + ")";
        // Uma gravação por vez: o ID é o max+1 da tabela, lido pelo próprio insert.
        synchronized( Estatistica.class ){
          transacao.createEddyStatement().executeUpdate( sql );
          transacao.commit();
        }

      } catch(Exception e){
        throw new RuntimeException( e );

      } finally{

        try{
          transacao.close();
          interrupt();
 
        } catch( Exception e ){
          throw new RuntimeException( e );
        }
      }
    }
  }
}
