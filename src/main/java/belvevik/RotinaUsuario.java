/*
 * Runs a user's SQL statement through Acesso and logs it in USUARIO_ROTINA with login, orgao,
 * sistema, the table, the kind, the raw statement, local and server time, and a text snapshot of
 * the affected rows before and after. The statement is classified and split by hand-written
 * scanners: proximoCaractere, proximaPalavra and obterPalavra walk the text by blanks (space and
 * newline only), and the obterValores methods build field = value pairs from them. DELETE and
 * UPDATE snapshots re-query the table with the statement's own WHERE text through extrair, while
 * the INSERT snapshot comes from the statement text alone. A unique-key violation on the log
 * insert resets the key generator and retries once.
 */
package belvevik;

import componente.Acesso;
import componente.BelveVikSource;
import componente.Util;

import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.firebirdsql.gds.ISCConstants;

/**
 * Its public entry is processarRotinaUsuario; main prints the parsers' output for sample
 * statements.
 */
@Deprecated
public class RotinaUsuario 
{
  /**
   * One field/value pair; toString gives "campo = valor", which is the text every snapshot is
   * built from.
   */
  public static class ValorBusca 
  {
    public ValorBusca() {}
    /**
     * Both start as "?", so a field whose value is never found prints as "CAMPO = ?".
     */
    public String campo = "?", valor = "?";
    public String toString(){
      return campo + " = " + valor;
    }
  };
    
  /**
   * One table row as read by extrair.
   */
  public static class Linha
  {
    public Linha() {}
    
    /**
     * One pair per result column, in the metadata's column order.
     */
    public ValorBusca[] colunas;    
  };

  /**
   * Returns the index of the first character at or after inicio that is not a space or newline, or
   * -1 when there is none; tabs and carriage returns count as text. A -1 start passes straight
   * through, so chained calls stay at -1.
   */
  private static int proximoCaractere( String val, int inicio )
  {
    if( inicio == -1 )
      return -1;
    
    for ( int i = inicio; i < val.length(); i++ )
    {
      char c = val.charAt( i );
      
      if( ( c != ' ' ) & ( c != '\n' ) )
        return i;
    }
    return -1;
  }
  
  /**
   * Moves from inside a word to the start of the next one: finds the first blank at or after
   * inicio, then the first non-blank after it. Example: in "INSERT INTO T" a call at 0 stops at
   * the blank at 6 and returns 7. Started on a blank it returns the next non-blank; -1 when no
   * blank or no later word exists.
   */
  private static int proximaPalavra( String val, int inicio )
  {
    if( inicio == -1 )
      return -1;
    
    for ( int i = inicio; i < val.length(); i++ )
    {
      char c = val.charAt( i );
      
      if( ( c == ' ' ) | ( c == '\n' ) )
        return proximoCaractere( val, i );
    }
    return -1;
  }
  
  /**
   * Copies characters from posicao up to the next space or newline or the end; -1 gives an empty
   * string, so callers can test a word even after a scan has run off the end.
   */
  private static String obterPalavra( String val, int posicao ){
    if( posicao == -1 )
      return "";
    
    StringBuffer out = new StringBuffer();
    for ( int i = posicao; i < val.length(); i++ )
    {
      char c = val.charAt( i );
      if( ( c == ' ' ) | ( c == '\n' ) )
        return out.toString();
      
      out.append( c );
    }
    return out.toString();    
  }

  /**
   * Same as obterPalavra but also stops at extra, so "3," read with ',' yields "3".
   */
  private static String obterPalavra( String val, int posicao, char extra ){
    if( posicao == -1 )
      return "";
    
    StringBuffer out = new StringBuffer();
    for ( int i = posicao; i < val.length(); i++ )
    {
      char c = val.charAt( i );
      if( ( c == ' ' ) | ( c == '\n' ) | ( c == extra ) )
        return out.toString();
      
      out.append( c );
    }
    return out.toString();    
  }

  // Um texto entre aspas ('' dentro dele inclusive) ou um numero
  private static final String LITERAL = "('[^']*')+|[-+]?[0-9.]+";
  /**
   * Quoted text, allowing doubled quotes inside, that must be followed by whitespace, a comma or
   * the end; obterValor applies it anchored at a position.
   */
  private static final Pattern TEXTO = Pattern.compile( "('[^']*')+(?=[\\s,]|$)" );

  // Valor na posicao: um texto entre aspas vem inteiro, com os seus espacos e virgulas
  private static String obterValor( String val, int posicao ){
    Matcher m = TEXTO.matcher( val );
    // region plus lookingAt anchors the match at posicao without requiring it to reach the end;
    // the -1 test comes first because region rejects a negative start. Example: at 'DOIDAO' in
    // "NOME = 'DOIDAO', NUMERO" the result is 'DOIDAO', and for "'A, B' X" the whole 'A, B' comes
    // back, comma included.
    if( ( posicao != -1 ) && m.region( posicao, val.length() ).lookingAt() )
      return m.group();
    // Anything else, such as a number or NULL, is the word up to the next blank or comma.
    return obterPalavra( val, posicao, ',' );
  }

  /**
   * Classifies by the six characters starting at the first non-blank at or after inicio, ignoring
   * case; text that starts with none of the four commands gives OTHER.
   */
  private static TipoSQL tipoSQL( String sql, int inicio )
  {
    TipoSQL out = TipoSQL.OTHER;
    
// Posicionar o inicial no primeiro caractere
    int i = proximoCaractere( sql, inicio );
    
    if( i == -1 )
      return out;
    
    // tamanho counts the characters after the first one, so at least seven characters from i are
    // needed and a statement that is only a six-letter command gives OTHER. Example: " UPDATE AA"
    // gives i = 1, tamanho = 10 - 2 = 8, and the slice "UPDATE".
    int tamanho = sql.length() - ( i + 1 );
    
    if( tamanho < 6 )
      return out;
    
    String comando = sql.substring( i, i + 6 );
    if( comando.equalsIgnoreCase( "INSERT" ) )
      out = TipoSQL.INSERT;
    else
    if( comando.equalsIgnoreCase( "SELECT" ) )
      out = TipoSQL.SELECT;
    else
    if( comando.equalsIgnoreCase( "DELETE" ) )
      out = TipoSQL.DELETE;
    else
    if( comando.equalsIgnoreCase( "UPDATE" ) )
      out = TipoSQL.UPDATE;
    else
      out = TipoSQL.OTHER;
    
    return out;
  }
  
  /**
   * Returns the text from the first word after WHERE to the end, or "" when there is no WHERE or
   * nothing follows it. Word starts from index 0 are tested by their first five characters,
   * ignoring case. Example: for main's SELECT it returns "ID_ENDERECO = 10 AND NOME = 'FULANO' OR
   * ...".
   */
  private static String obterWhere( String sql )
  {
    int i = 0;
    boolean encontrado = false;
    
    // At least six characters must remain from i so the five-character slice stays in range.
    while( ( i != -1 ) && ( sql.length() - ( i + 1 ) >= 5 ) )
    {
      String val = sql.substring( i, i + 5 );
      
      if( val.equalsIgnoreCase("WHERE" ) ) {
        encontrado = true;
        break;
      }
      
      i = proximaPalavra( sql, i + 1 );
    }
    
    // Sem clausula WHERE nao ha condicao
    if( !encontrado )
      return ( "" );
    
    // Skips the WHERE word itself to land on the first condition.
    i = proximaPalavra( sql, i + 1 );
    
    if( i == -1 )
      return ( "" );
    
    return ( sql.substring( i, sql.length() ) );
  }
  
  /**
   * Lists the WHERE conditions as pairs, reading each as three blank-separated words (field,
   * operator, value) with one word such as AND or OR between conditions; null when no WHERE is
   * found. Only main uses it. For main's SELECT this yields ID_ENDERECO = 10, NOME = 'FULANO',
   * STATUS = 'S' and ID_PARENTE = NULL, with IS read as the operator.
   */
  private static ValorBusca[] obterValoresWhere( String sql, int inicio )
  {
    ValorBusca[] out = null;
    List itens = new ArrayList();
    
    int i = inicio;
    boolean enconstrado = false;

    while( ( i != -1 ) && ( sql.length() - ( i + 1 ) >= 5 ) )
    {
      String val = sql.substring( i, i + 5 );
      
      if( val.equalsIgnoreCase("WHERE" ) ) {
        enconstrado = true;
        break; 
      }
      
      i = proximaPalavra( sql, i + 1 );
    }
    
    if( !enconstrado )
      return out;
    
    String campo, val = "";
    while( ( i != -1 ) && ( i < sql.length() ) )
    {
      // i + val.length() + 1 lands on the connector after the last value, which proximaPalavra
      // then skips; on the first pass val is empty and the call skips WHERE instead.
      i = proximaPalavra( sql, i + val.length() + 1 );
          
      if( i == -1 )
        break;
      
      campo = obterPalavra( sql, i ); 
      // campo.length() + 1 lands on the operator just past one blank, and the call skips it to
      // reach the value.
      i = proximaPalavra( sql, i + campo.length() + 1 );
      val = obterPalavra( sql, i ); 
      
      ValorBusca vb = new ValorBusca();
      vb.campo = campo;
      vb.valor = val;
      itens.add( vb );
    }
    
    out = new ValorBusca[ itens.size() ];
    for ( i = 0; i < itens.size(); i++) {
       out[i] = ( ValorBusca ) itens.get(i);
    }
    return out;
  }
  
  /**
   * Picks the table word by position: third word for INSERT (after INSERT INTO) and DELETE (after
   * DELETE FROM), second for UPDATE; any other kind gives "?".
   */
  private static String obterTabela( String sql, TipoSQL tipo )
  {
    int i;
    
    switch( tipo ){
      case INSERT:
        i = proximoCaractere( sql, 0 );
        i = proximaPalavra( sql, i );
        i = proximaPalavra( sql, i );
        return obterPalavra( sql, i );
      
      case DELETE: 
        i = proximoCaractere( sql, 0 );
        i = proximaPalavra( sql, i );
        i = proximaPalavra( sql, i );
        return obterPalavra( sql, i );

      case UPDATE: 
        i = proximoCaractere( sql, 0 );
        i = proximaPalavra( sql, i );
        return( obterPalavra( sql, i ) );

    default:
        return "?";
    }
  }
  
  /**
   * Lists the SET assignments as field/value pairs, stopping at a WHERE word or the end; null when
   * no word starts with SET. Values come from obterValor, so quoted text keeps its blanks and
   * commas and a number stops before its comma. For main's UPDATE this yields NOME = 'DOIDAO',
   * NUMERO = 3 and STATUS = NULL.
   */
  private static ValorBusca[] obterValoresUpdate( String sql, int inicio )
  {
    ValorBusca[] out = null;
    List itens = new ArrayList();
    
    int i = inicio;
    boolean enconstrado = false;

    while( ( i != -1 ) && ( sql.length() - ( i + 1 ) >= 3 ) )
    {
      String val = sql.substring( i, i + 3 );
      
      if( val.equalsIgnoreCase("SET" ) )
      {
        enconstrado = true;
        break; 
      }
      
      i = proximaPalavra( sql, i + 1 );
    }
    
    if( !enconstrado )
      return out;
    
    String campo, val = "";
    while( ( i != -1 ) && ( i < sql.length() ) )
    {
      // Starts just after the previous value: on the first pass that is the S of SET, later it is
      // the comma or blank after the value, and either way the next word is the next field.
      i = proximaPalavra( sql, i + val.length() );
      
      // obterPalavra gives "" for -1, so this test also works once the scan has run past the end.
      if( obterPalavra( sql, i ).equalsIgnoreCase( "WHERE" ) )
        break;
      
      if( i == -1 )
        break;      
      
      campo = obterPalavra( sql, i ); 
      i = proximaPalavra( sql, i + campo.length() + 1 );
      val = obterValor( sql, i ); 
      
      ValorBusca vb = new ValorBusca();
      vb.campo = campo;
      vb.valor = val;
      itens.add( vb );
    }
    
    out = new ValorBusca[ itens.size() ];

    for ( i = 0; i < itens.size(); i++) {
       out[i] = ( ValorBusca ) itens.get(i);
    }
    
    return out;
  }
  
  /**
   * Pairs the column list of INSERT INTO t (cols) VALUES (vals) with the values by position after
   * unquoted commas and parentheses are removed, so "T (A, B) VALUES (1, 'x, y')" becomes "T A B
   * VALUES 1 'x, y'"; null when there is no INTO. Columns without a value keep "?" and extra
   * values are ignored: main's PPA insert has nine columns and six values, so ANO2, ID_PORTARIA
   * and ID_PPA print "= ?".
   */
  private static ValorBusca[] obterValoresInsert( String Sql, int inicio )
  {
    // Tirar virgulas e parenteses, menos os de dentro dos textos
    String sql = Sql.replaceAll( "('[^']*')|[,()]", "$1" );
    ValorBusca[] out = null;
    List itens = new ArrayList();
    
    int i = inicio;
    boolean enconstrado = false;

// Buscar pelo comando INTO
    while( ( i != -1 ) && ( sql.length() - ( i + 1 ) >= 4 ) )
    {
      String val = sql.substring( i, i + 4 );
      
      if( val.equalsIgnoreCase("INTO" ) )
      {
        enconstrado = true;
        break; 
      }      
      i = proximaPalavra( sql, i + 1 );
    }

// Nao encontrou o comando 'INTO'
    if( !enconstrado )
      return out;
    
// Posicionar-se logo apos o INTO
    i = proximaPalavra( sql, i + 5 );
    
    String campo, val = "";

// Buscar pelos campos
    while( ( i != -1 ) && ( i < sql.length() ) && ( i != -1 ) )
    {
      if( obterPalavra( sql, i ).equalsIgnoreCase( "VALUES" ) )
        break;
      
      campo = obterPalavra( sql, i ); 
      i = proximaPalavra( sql, i + 1 );
      
      ValorBusca vb = new ValorBusca();
      vb.campo = campo;
      
      itens.add( vb );
    }
    
    // Skips the VALUES word to reach the first value.
    i = proximaPalavra( sql, i + 1 );    
    int j = 0;
    
    while( ( i != -1 ) && ( i < sql.length() ) && ( j < itens.size() ) )
    {
      val = obterValor( sql, i ); 
      // With commas gone the character after a value is a blank, so this moves to the next value.
      i = proximaPalavra( sql, i + val.length() );
      
      ValorBusca vb = ( ValorBusca ) itens.get(j);
      vb.valor = val;
      j++;
      
      if( j >= itens.size() )
        break;
    }
    
    out = new ValorBusca[ itens.size() ];
    for ( i = 0; i < itens.size(); i++) {
       out[i] = ( ValorBusca ) itens.get(i);
    }
    
    return out;
  }
  
  /**
   * Label for the statement kind; only main uses it. UPDATE shows ATUALIZACAO here, while
   * processarRotinaUsuario stores ALTERACAO.
   */
  private static String mostrarTipoSQL( String sql )
  {
    switch( tipoSQL( sql, 0 ) )
    {
      case INSERT: 
        return( "INSERCAO"); 
        
      case DELETE: 
        return( "EXCLUSAO");
        
      case UPDATE: 
        return( "ATUALIZACAO" );
        
      case SELECT: 
        return( "BUSCA" );
        
    default: 
        return( "OUTRO" );
    }
  }
  
  /**
   * Joins every pair of every row into one text, or "" for a null array. Pairs are separated by ",
   * "; each row after the first begins with a newline followed by its pairs, each with the ", "
   * prefix, so rows A=1,B=2 and A=3,B=4 give "A = 1, B = 2\n, A = 3, B = 4".
   */
  private static String prepararSalvar( Linha[] valores )
  {
    boolean primeiro = true;
    if( valores == null )
      return "";

    StringBuffer out = new StringBuffer();

    for( int i = 0; i < valores.length; i++ ) {

      if( i != 0 )
        out.append( '\n' );

      for( int j = 0; j < valores[i].colunas.length; j++)  {

        String val = valores[i].colunas[j].toString();

        if( ( val == null ) || ( val.length() == 0 ) )
          continue;

        if( primeiro ) {
          out = new StringBuffer( val );
          primeiro = false;

        } else 
            out.append( ", " + valores[i].colunas[j].toString() );

      }
    }
    return out.toString();
  }
  
  /**
   * Joins the pairs as "a = 1, b = 2", skipping null entries; an empty array gives "".
   */
  private static String prepararSalvar( ValorBusca[] valores )
  {
    StringBuffer out = new StringBuffer();

    boolean primeiro = true;
    
    for(int j = 0; j < valores.length; j++)
    {
      if( valores[j] == null )
        continue;
      
      String val = valores[j].toString();     
      
      if( ( val == null ) || ( val.length() == 0 ) )
        continue;
      
      if( primeiro )
      {
        out = new StringBuffer( valores[j].toString() );        
        primeiro = false;
      }
      else
        out.append( ", " + valores[j].toString() );
    }
    
    return out.toString();
  }

    /**
     * Reads the rows of tabela that match condicao as text pairs for a snapshot: names come from
     * the result metadata, values are converted and quoted by Util, SQL NULL becomes the word
     * NULL, and binary or BLOB columns get "binário" without their value being used. Returns null
     * when no row is read; a failure while building rows is rethrown as RuntimeException.
     */
    private static Linha[] extrair( Acesso acesso, String tabela, String condicao ) {
        Linha[] out = null;
        List vetor = new ArrayList();
        String sql;

        // Montar a consulta, com ou sem condicao.

        if( condicao.length() == 0 )
            sql = "SELECT * FROM " + tabela;
        else
            sql = "SELECT * FROM " + tabela + " WHERE " + condicao;

        ResultSetMetaData md = acesso.getSqlMetaData( sql );

        List v = new ArrayList();

        // Each entry added to v is read below as an Object[] with one element per column.
        acesso.getMatrizPura( sql, v );

        try {

            for( int k = 0; k < v.size(); k++ ) {

                Object[] l = (Object[]) v.get( k );

                // Obter os valores da linha
                ValorBusca[] vb = new ValorBusca[md.getColumnCount()];

                for( int i = 0; i < md.getColumnCount(); i++ ) {

                    // Metadata columns count from 1 while the row array counts from 0.
                    int j = i + 1;

                    int tipo = md.getColumnType( j );

                    vb[i] = new ValorBusca();

                    // Verificar se deve incluir este tipo de dado
                    if( ( tipo == Types.BINARY ) | ( tipo == Types.BLOB ) | ( tipo == Types.LONGVARBINARY ) ) {
                        vb[i].campo = md.getColumnName( j );
                        vb[i].valor = "binário";
                        continue;
                    }

                    // Obter o nome da coluna
                    vb[i].campo = md.getColumnName( j );

                    String val = ( l[i] != null ) ? Util.extrairStr( l[i] ) : null;

                    if( val != null )
                        vb[i].valor = Util.quotarStr( val );
                    else
                        vb[i].valor = "NULL";
                }

                // Registrar valores da coluna
                Linha ln = new Linha();
                ln.colunas = vb;
                vetor.add( ln );
            }

        } catch( Exception e ) {
            throw new RuntimeException( "Falha ao extrair valor da tabela: " + e );
        }

        // Sem linhas obtidas, retorna null
        if( vetor.size() > 0 ) {
            out = new Linha[vetor.size()];

            for( int i = 0; i < vetor.size(); i++ ) {
                out[i] = (Linha) vetor.get( i );
            }
        }

        return out;
    }
  
  /**
   * Returns whether the user's statement succeeded; the log insert that follows never changes the
   * result and its failures are only printed. Nothing runs if the server time cannot be read.
   */
  public static boolean processarRotinaUsuario( Acesso acesso, String sql, String login, String orgao, String sistema )
  {
    Date agora = new Date();
    String horario_local = Util.parseSqlTimestamp( agora );
    // Reads the database server's current timestamp, logged next to the local clock.
    String sql__ = "SELECT CURRENT_TIMESTAMP AS AGORA FROM RDB$DATABASE";
    List v = new ArrayList();
    
    acesso.getMatrizPura( sql__, v );
    
    String horario_serv;
    
    try{
      // Takes the first column of the first row; an empty or failed result lands in the catch and
      // aborts before the statement runs.
      horario_serv = Util.parseSqlTimestamp( Util.extrairTimestamp( ( (Object[])v.get(0) )[0] ) );
    } catch(Exception e) {
      System.out.println( "Falha ao obter horario do servidor. " + e );
      return false;
    }    
    
    TipoSQL tipo_;
    
    String antes = "";
    String depois = "";
    String tabela = "";
    String tipo = "";
    String where;
    
    // Quoted once here for use as literals in the log insert.
    login = Util.quotarStr( login );
    orgao = Util.quotarStr( orgao );
    sistema = Util.quotarStr( sistema );
    
    // The table is found before the statement runs because the DELETE and UPDATE snapshots need
    // it.
    tipo_ = tipoSQL( sql, 0 );
    tabela = obterTabela( sql, tipo_ );
    
    boolean out;
    
    switch( tipo_ )
    {
      case INSERT:
        tipo = "'INSERCAO'";
        antes = "";
        // INSERT runs first; its after image comes from the statement's text, not from the table.
        out = acesso.executarSQLDireto( sql );
        depois = prepararSalvar( obterValoresInsert( sql, 0 ) );                
        break;
        
      case DELETE:
        tipo = "'EXCLUSAO'";
        where = obterWhere( sql );
        // The before image has to be read before the DELETE runs, since the rows are gone
        // afterwards.
        antes = prepararSalvar( extrair( acesso, tabela, where ) );
        depois = "";
        out = acesso.executarSQLDireto( sql );
        break;

      case UPDATE:
        tipo = "'ALTERACAO'";
        where = obterWhere( sql );
        // Before image read with the original condition, then the UPDATE runs.
        antes = prepararSalvar( extrair( acesso, tabela, where ) );
        out = acesso.executarSQLDireto( sql );
        // As colunas que o SET muda para um literal sao buscadas depois pelo valor novo
        ValorBusca[] novos = obterValoresUpdate( sql, 0 );
        // Example: SET NOME = 'B' WHERE NOME = 'A' turns where into NOME = 'B' for the after
        // image. Only field = literal conditions followed by ')', AND, OR or the end are
        // rewritten, ignoring case; an assignment to a non-literal leaves where unchanged.
        for( int k = 0; ( novos != null ) && ( k < novos.length ); k++ )
          if( novos[k].valor.matches( LITERAL ) )
            where = where.replaceAll( "(?i)\\b" + Pattern.quote( novos[k].campo ) + "\\s*=\\s*(" + LITERAL + ")(?=\\s*(\\)|$|(AND|OR)\\b))", Matcher.quoteReplacement( novos[k].toString() ) );
        depois = prepararSalvar( extrair( acesso, tabela, where ) );
        break;

      // Other kinds just run: nothing is snapshotted, tipo stays empty and tabela is "?".
      default:
        out = acesso.executarSQLDireto( sql );
    }
    
    // A failed statement is not logged.
    if( out == false )
      return false;
    
    // Quotar os textos a gravar
    antes = Util.quotarStr( antes );
    depois = Util.quotarStr( depois );
    sql = Util.quotarStr( sql );
    tabela = Util.quotarStr( tabela );
    
    // Registrar a rotina do usuário
    
    // Se o SGBD não for o SQL Server, gerar um novo ID da rotina
    int chave = 0;
    // PostgreSQL draws the key from generatorPostgres and every other non-sqlserver kind from
    // generatorFirebird; for sqlserver chave stays 0 and ID_ROTINA is left out of the insert
    // below.
    if( acesso.getSgbd().equals( "postgresql" )  )
      chave = Acesso.generatorPostgres( acesso.getEddyConexao(), "GEN_ROTINA" );
    else if( !acesso.getSgbd().equals( "sqlserver" )  )
      chave = Acesso.generatorFirebird( acesso.getEddyConexao(), "GEN_ROTINA" );
    
    // Values are joined in as text; login, orgao, sistema, tabela, antes, depois and sql were
    // quoted above, and tipo already carries its quotes.
    String sql_ =
              "INSERT INTO "      + "USUARIO_ROTINA ("
            + "LOGIN, "           + "SISTEMA, "
            + "ID_ORGAO, "        + "TABELA, "
            + "TIPO, "            + "ANTES, "
            + "DEPOIS, "          + "SQL, "
            + "HORARIO_LOCAL, "   + "HORARIO_SERVIDOR"
            + ( acesso.getSgbd().equals( "sqlserver" ) ? "" : ", ID_ROTINA" )
            + ") "
            + "VALUES ("          + login
            + ", "                + sistema
            + ", "                + orgao
            + ", "                + tabela
            + ", "                + tipo 
            + ", "                + antes
            + ", "                + depois
            + ", "                + sql
            + ", "                + horario_local
            + ", "                + horario_serv
            + ( acesso.getSgbd().equals( "sqlserver" ) ? "" : ", " + chave )            
            + ")"; 
    
    try{
      acesso.executarSQLbd( sql_ );
    } 
    catch(Exception e)
    {
// (Erro: 335544665) -> Chave primaria já usada
      if( acesso.getUltimoCodigoErro() == ISCConstants.isc_unique_key_violation ){
        // The generator is moved past the table's highest ID_ROTINA and the insert is rebuilt and
        // tried once more: with a maximum of 120 the generator is set to 125 before a new key is
        // drawn.
        try{
// Obter maximo da tabela USUARIO_ROTINA
          sql__ = "select max(ID_ROTINA) from USUARIO_ROTINA";
          BelveVikSource.Query qry = acesso.newQuery( sql__ );    
          qry.next();

// Setar o proximo generator num 5 maior que o obtido
          sql__ = "set generator GEN_ROTINA to " + ( qry.getInt(1) + 5 );
          // If the reset fails, the retry is abandoned through the catch below.
          if( !acesso.executarSQLDireto( sql__ ) )
            throw new RuntimeException( acesso.getUltimaMensagem() );

// Se o SGBD não for o SQL Server, gerar um novo ID da rotina
          if( !acesso.getSgbd().equals( "sqlserver" )  )
            chave = Acesso.generatorFirebird( acesso.getEddyConexao(), "GEN_ROTINA" );

          sql_ = "INSERT INTO "      + "USUARIO_ROTINA ("
                  + "LOGIN, "           + "SISTEMA, "
                  + "ID_ORGAO, "        + "TABELA, "
                  + "TIPO, "            + "ANTES, "
                  + "DEPOIS, "          + "SQL, "
                  + "HORARIO_LOCAL, "   + "HORARIO_SERVIDOR"
                  + ( acesso.getSgbd().equals( "sqlserver" ) ? "" : ", ID_ROTINA" )
                  + ") "
                  + "VALUES ("          + login
                  + ", "                + sistema
                  + ", "                + orgao
                  + ", "                + tabela
                  + ", "                + tipo 
                  + ", "                + antes
                  + ", "                + depois
                  + ", "                + sql
                  + ", "                + horario_local
                  + ", "                + horario_serv
                  + ( acesso.getSgbd().equals( "sqlserver" ) ? "" : ", " + chave )                  
                  + ")"; 
          
          acesso.executarSQLbd( sql_ );
        }
        catch( Exception ex ){
          // Retry failures are only printed; out still reports the user's statement.
          System.out.println( "Falha ao registrar rotina do usuário." );
          ex.printStackTrace();
        }
      }
      else {
        // Any other logging error is printed and otherwise ignored.
        System.out.println( "Falha ao registrar rotina do usuário." );
        e.printStackTrace();
      }
    }
    return out;
  }
  
  /**
   * Prints the parsers' output for sample statements: the five kinds give INSERCAO, BUSCA,
   * ATUALIZACAO, EXCLUSAO and OUTRO, the last because "ElEtE " matches no command.
   */
  public static void main( String[] args )
  {
    String sql = "INSERT INTO TESTE (TESTE) VALUES ('ARO')";
    
    System.out.println( mostrarTipoSQL( sql ) );
    
    sql = "     SELECT TESTE FROM TESTE";
    System.out.println( mostrarTipoSQL( sql ) );
    
    sql = " UPDATE AA";
    System.out.println( mostrarTipoSQL( sql ) );
    
    sql = "     dElEtE AA";
    System.out.println( mostrarTipoSQL( sql ) );
    
    sql = "   ElEtE AA";
    System.out.println( mostrarTipoSQL( sql ) );

    System.out.println( "" );
    System.out.println( "" );
    
    sql = "SELECT NOME, ENDERECO FROM TESTE WHERE ID_ENDERECO = 10 AND NOME = 'FULANO' OR STATUS = 'S' AND ID_PARENTE IS NULL";
    ValorBusca[] vb = obterValoresWhere( sql, 0 );
    
    if( vb != null )
      for( int i = 0; i < vb.length; i++ ){
        System.out.println( vb[i].toString() );
      }
    
    System.out.println( obterWhere( sql ) );

    System.out.println( "" );
    System.out.println( "" );
    
    sql = "UPDATE INDIAO SET NOME = 'DOIDAO', NUMERO = 3, STATUS = NULL WHERE NOME = 'BELTRANO'";
    vb = obterValoresUpdate( sql, 0 );
    
    if( vb != null )
      for( int i = 0; i < vb.length; i++ ){
        System.out.println( vb[i].toString() );
      }

    System.out.println( "" );
    System.out.println( "" );
    
    sql = "INSERT INTO PPA (SISTEMA, LOGIN, ID_ORGAO, ANO1, ANO4, ANO3, ANO2, ID_PORTARIA, ID_PPA) VALUES (1, 4, 3, 2, ''303'', 2)";
    vb = obterValoresInsert( sql, 0 );
    
    if( vb != null )
      for( int i = 0; i < vb.length; i++ ){
        System.out.println( vb[i].toString() );
      }
    
    String depois = prepararSalvar( obterValoresInsert( sql, 0 ) );
    System.out.println( depois );
    
  }  
}
