/*
 * Manual check that connects to a sqlserver database through Acesso with fixed settings, then runs
 * a series of queries on one statement. Only the first query's rows are counted and printed.
 */
package componente;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Teste 
{
  public static void main( String[] args ) 
  {
    try 
    {

      String driver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
      String usuario = "usuario_teste";
      String senha = "<SENHA>";
      String sgbd = "sqlserver";
      String tipoConexao = "MSSQLEXPRESS";
      // The host comes from the host system property, defaulting to localhost.
      String host = System.getProperty( "host", "localhost" );
      String port = "1433";
      String charset = "UTF-8";
      String caminho = "BaseExemplo";

      Acesso a = new Acesso();
      // Both calls get the same connection settings; conectar also receives the driver class name.
      a.conectar( driver, host, caminho, port, usuario, senha, charset, sgbd, tipoConexao );
      a.iniciar( host, caminho, port, usuario, senha, charset, sgbd, tipoConexao );
      EddyConnection c = a.getEddyConexao();
      EddyStatement stm = c.createEddyStatement();

        // Prints Atualizacao 1, Atualizacao 2 and so on, one line per row.
        ResultSet rs = stm.executeQuery( "select first 9 * from atualizacao" );
        int count = 0;

        while( rs.next() )
        {
          count++;
          System.out.println("Atualizacao " + count );
        }

        rs.close();

        // The overload taking false is called and its result dropped.
        stm.executeQuery( "select * from atualizacao", false );



        // Each remaining query only moves to its first row; no column is read.
        rs = stm.executeQuery( "select * from atualizacao" );

        rs.next();

        rs = stm.executeQuery( "select * from usuario_perfil" );

        rs.next();

        rs = stm.executeQuery( "select * from usuario_sistema");

        rs.next();


        rs = stm.executeQuery( "select * from usuario" );

        rs.next();

        rs = stm.executeQuery( "select * from sistema" );

        rs.next();

    } 
    catch ( SQLException ex ) 
    {
      // A SQLException from any step ends the run and is logged at SEVERE.
      Logger.getLogger(Teste.class.getName()).log( Level.SEVERE, null, ex );
    }
  }
}
