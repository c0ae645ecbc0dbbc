/*
 * Stores a minimum version per system in the VERSAO table and reads the database server's current
 * time. setVersaoMinima counts the system's rows and then inserts or updates. getHorarioServidor
 * picks its query from the SGBD name held by Acesso. The deprecated overload sends "sqlserver" to
 * the getdate() variant and everything else to the CURRENT_TIMESTAMP query. SQL failures come back
 * wrapped in RuntimeException.
 */
package belvevik.sql;

import componente.Acesso;
import componente.EddyConnection;
import componente.Util;
import componente.Versao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

public class Funcao {
	
    /**
     * A count of zero selects an insert and any other count selects an update. For example, a
     * count of 1 updates MIN_VERSAO on the existing SISTEMA row.
     */
    public static void setVersaoMinima(EddyConnection transacao, Versao versaoMinima, String id_aplicativo){
        String sql = "select count(*) from VERSAO where SISTEMA = " +
                Util.quotarStr(id_aplicativo);
        boolean inserir;
        try (Statement stmt = transacao.createStatement()) {
            // VERIFICA SE O SISTEMA ESTÁ CADASTRADO.
        	ResultSet qry = stmt.executeQuery(sql);
            // count(*) always yields exactly one row, so the result of next() is not checked.
            qry.next();
            inserir = qry.getInt(1)==0;
        }catch (Exception e) {
            throw new RuntimeException(e);
        }

        if (inserir) {
            // INSERE A VERSÃO DO SISTEMA.
            sql="insert into VERSAO (SISTEMA, MIN_VERSAO) values (" +
                Util.quotarStr(id_aplicativo) + ", " +
                versaoMinima.getIntValue() + ")";
        } else {
            // ATUALIZA A VERSÃO DO SISTEMA.
            sql="update VERSAO set MIN_VERSAO = " + versaoMinima.getIntValue() + 
                " where SISTEMA = " + Util.quotarStr(id_aplicativo);
        }
        // The statement is written to standard output before it runs.
        System.out.println(sql);
        try {
            Statement stmt = transacao.createStatement();
            stmt.executeUpdate(sql);
            stmt.close();
        }catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static Date getHorarioServidor(EddyConnection transacao, Acesso acesso) {
        String sql = "";
        // Only the exact string "sqlserver" gets the query without FROM. Any other value reads
        // from RDB$DATABASE, Firebird's one-row system table.
        if (acesso.getSgbd().equals("sqlserver")) {
            sql = "SELECT CURRENT_TIMESTAMP AS AGORA ";
        } else {
            sql = "SELECT CURRENT_TIMESTAMP AS AGORA FROM RDB$DATABASE";
        }

        ResultSet qry = null;
        try {
            qry = transacao.createStatement().executeQuery(sql);
            if (qry.next()) {
                return qry.getTimestamp(1);
            } else {
                return null;
            }
        }catch (SQLException ex) {
            throw new RuntimeException(ex);
        }finally{
            try {
                if (qry != null){
                    // Closing the owning statement also closes the result set. Because this sits
                    // in finally, it runs on both return paths.
                    qry.getStatement().close();
                }
            }catch (SQLException ex) {
                throw new RuntimeException(ex);
            }
        }
    }
    
    /**
     * The SQL Server-only form, using getdate().
     */
    public static Date getHorarioServidorSqlServer(EddyConnection transacao) {
        String sql = "SELECT getdate()";
        ResultSet qry = null;
        try {
            qry = transacao.createStatement().executeQuery(sql);
            if (qry.next()) {
                return qry.getTimestamp(1);
            } else {
                return null;
            }
        }catch (SQLException ex) {
            throw new RuntimeException(ex);
        }finally{
            try {
                if (qry != null){
                    qry.getStatement().close();
                }
        	}catch (SQLException ex) {
        		throw new RuntimeException(ex);
        	}
        }
    }    
    
    
    @Deprecated
    public static Date getHorarioServidor(Acesso acesso) {
        // Uses the connection held by acesso itself rather than one passed in.
        if (acesso.getSgbd().equals("sqlserver")) 
            return getHorarioServidorSqlServer(acesso.getEddyConexao());
        return getHorarioServidor(acesso.getEddyConexao(), acesso);
    }
}
