/*
 * Converts one Firebird SQL statement into SQL Server syntax by mixing raw-text rewrites with a
 * JSqlParser syntax tree. convertSqlFirebirdInSqlServer first rewrites FIRST into TOP and the
 * FROM/FOR forms of SUBSTRING on the raw text. It then parses the result and hands it to the
 * SELECT, UPDATE, DELETE or INSERT builder; any other statement comes back as the pre-converted
 * text. The SELECT path rebuilds each clause from the tree: it turns || into CONCAT or +, casts
 * CASE results to varchar, replaces positional GROUP BY with expressions, and recurses into
 * derived tables by re-parsing their text. A final set of regex passes over the assembled text
 * turns TRIM, CHAR_LENGTH and EXTRACT into SQL Server forms, and every member is static with no
 * shared state between calls.
 */
package componente;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.expression.CaseExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExtractExpression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.WhenClause;
import net.sf.jsqlparser.expression.operators.arithmetic.Concat;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.Distinct;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectBody;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.SubSelect;
import net.sf.jsqlparser.statement.select.Top;
import net.sf.jsqlparser.statement.update.Update;

public class ParserFirebirdToSqlServer {
	
	/**
	 * Returns the SQL Server text for one statement. The two SET statements pass through untouched
	 * before any rewrite or parse; the comparison is exact and case-sensitive, so any other
	 * spelling goes to the parser. A parse failure propagates as JSQLParserException.
	 */
	public static String convertSqlFirebirdInSqlServer(String sql) throws JSQLParserException {

		if (sql.equals("SET IMPLICIT_TRANSACTIONS OFF") || sql.equals("SET ANSI_DEFAULTS ON")) {

			return sql;

		}

		// Text rewrites come first, so the parser receives TOP and the comma form of SUBSTRING
		// rather than FIRST and SUBSTRING ... FROM ... FOR.
		sql = preConvertSql(sql);

		CCJSqlParserManager parser = new CCJSqlParserManager();

		Statement stm = parser.parse(new StringReader(sql));

		if (stm instanceof Select) {

			sql = executandoSelect(stm, false);

		} else if (stm instanceof Update) {

			sql = executandoUpdate(stm);

		} else if (stm instanceof Delete) {

			sql = executandoDelete(stm);

		} else if (stm instanceof Insert) {

			sql = executandoInsert(stm);

		}

		// Statement types other than the four handled are returned as the pre-converted text, not
		// re-rendered from the tree.
		return sql;

	}

	/**
	 * Rebuilds UPDATE, carrying over only the table, the SET list and WHERE. With an alias, SQL
	 * Server's form names the alias as target and repeats table and alias in FROM: "UPDATE T A SET
	 * X = 1 WHERE ..." becomes "UPDATE A SET A.X=1 FROM T A  WHERE ...". Without an alias it
	 * becomes "UPDATE T SET X=1  WHERE ...".
	 */
	private static String executandoUpdate(Statement stm) throws JSQLParserException {

		StringBuilder sb = new StringBuilder();
		sb.append("UPDATE ");

		Update update = (Update) stm;
		String tabela = "";
		String alias = "";

		// When several tables are listed, the last one's name and alias win.
		for (Table t : update.getTables()) {

			tabela = t.getName();
			alias = (t.getAlias() != null && t.getAlias().getName()!=null) ? t.getAlias().getName() : "";
		}

		if (!alias.equals("")) {

			sb.append(alias + " ");
			sb.append(atualizaCamposUpdate(update, alias));

			sb.append("FROM ");
			sb.append(tabela + " " + alias + " ");

		} else {

			sb.append(tabela + " ");
			sb.append(atualizaCamposUpdate(update, alias));
		}

		
		if (update.getWhere() != null) {
			sb.append(" WHERE ");
			//fb
			//WHERE EXTRACT(DAY FROM DT_EMISS_CTEMC) >= 11 AND EXTRACT(MONTH FROM DT_EMISS_CTEMC) >= 07 AND EXTRACT(YEAR FROM DT_EMISS_CTEMC)>=2011 
			//ms
			//WHERE                DAY(DT_EMISS_CTEMC) >= 11 AND               MONTH(DT_EMISS_CTEMC) >= 07 AND                YEAR(DT_EMISS_CTEMC)>=2011 
			if(update.getWhere().toString().toLowerCase().contains("extract"))
			{
				sb.append( removeExtractSQLServer(update.getWhere().toString()));
			}
			else
			{
				sb.append(update.getWhere().toString());
			}
		}
		return sb.toString();

	}

	/**
	 * Writes "SET col=expr, ..." by pairing the i-th column with the i-th expression, so the
	 * expression list must be at least as long as the column list. Only the bare column name is
	 * kept, with the alias put in front when given. The trailing space separates the result from
	 * FROM or WHERE.
	 */
	private static String atualizaCamposUpdate(Update update, String alias){

		StringBuilder sb = new StringBuilder();
		sb.append("SET ");

		int i = 0;

		for (Column c : update.getColumns()) {

			if (i != 0) {

				sb.append(", ");

			}

			if (!alias.equals("")) {

				sb.append(alias + ".");

			}

			sb.append(c.getColumnName());

			Expression ex = update.getExpressions().get(i);

			sb.append("=" + ex.toString());

			i = i + 1;

		}

		sb.append(" ");

		return sb.toString();

	}

	/**
	 * Converts the body of a parsed SELECT. isSubQuery is passed down to convertFields and keeps
	 * ORDER BY off a set operation used as a derived table. A body that is neither a set operation
	 * nor a plain select yields an empty string.
	 */
	private static String executandoSelect(Statement stm, Boolean isSubQuery  ) throws JSQLParserException {
		String sql = "";

		SelectBody select = ((Select) stm).getSelectBody();

		if (select instanceof SetOperationList) {

			SetOperationList setOperationList = (SetOperationList) select;

			// Every branch is wrapped in parentheses and joined with the set operator the source
			// used. isUnion=true keeps each branch from emitting its own ORDER BY.
			int i = 0;
			for (PlainSelect ps : setOperationList.getPlainSelects()) {

				sql += "(\n";
				sql += convertFields( ps, isSubQuery, true );
				// The operator list has one entry fewer than the branches, so the index check
				// leaves the last branch without one: "A UNION B" gives "(\nA\n) UNION (\nB\n) ".
				sql += "\n) " + (i < setOperationList.getOperations().size() ? setOperationList.getOperations().get(i++) + " " : "");

			}

			// The parser hangs the ORDER BY of the whole set operation on its last branch. A derived
			// table takes none (SQL Server refuses it there).
			PlainSelect ultimo = setOperationList.getPlainSelects().get(setOperationList.getPlainSelects().size() - 1);
			if (!isSubQuery && ultimo.getOrderByElements() != null) {
				// This ORDER BY sits outside every branch's text, so it gets the common function
				// rewrites here rather than inside convertFields.
				sql += convertFuncoesComuns("\n Order by " + convertOrderBy(ultimo));
			}

		} else if (select instanceof PlainSelect) {

			sql = convertFields((PlainSelect) select, isSubQuery, false);

		}

		return sql;

	}

	/**
	 * Builds one plain SELECT clause by clause: DISTINCT, TOP, select list, FROM (re-parsing and
	 * recursing into a derived table), joins, WHERE, GROUP BY, HAVING and, unless isUnion, ORDER
	 * BY. Joins and HAVING are copied as the parser prints them. After assembly, every remaining
	 * || in the text becomes +, and convertFuncoesComuns then rewrites TRIM, CHAR_LENGTH and
	 * EXTRACT.
	 */
	public static String convertFields(PlainSelect ps, Boolean isSubQuery, Boolean isUnion )  throws JSQLParserException {

		String sql = "";

		StringBuilder sqlServer = new StringBuilder();

		sqlServer.append("select ");
		// o distinct e mantido como esta, pois e igual no ms e no firebird
		sqlServer.append(convertDistinct(ps));

		// simulando o first do firebird com o top
		sqlServer.append(convertTop(ps, isSubQuery));

		//La armazenaremos al colecao de campos ja colocados no programa, desta forma qualquer campo ja definido nao sera definido novamente
		List<SelectItem> itensJaAdicionados = new ArrayList<SelectItem>();

		// Each written item is followed by ", ", and the last separator is removed once at the
		// end. An item is skipped when equals matches one already written. An item of any other
		// type only prints an error, but it still gets a separator.
		for (SelectItem si : ps.getSelectItems())
		{
			Boolean jaAdicionado = false;

			for (SelectItem item : itensJaAdicionados)
			{
				if (si.equals(item))
				{
					jaAdicionado = true;
				}
			}

			if (!jaAdicionado)
			{
				if (si instanceof AllColumns)
				{
					AllColumns allColumns = (AllColumns) si;
					sqlServer.append(allColumns.toString());
					itensJaAdicionados.add(si);
				}
				else if (si instanceof AllTableColumns)
				{
					AllTableColumns allTableColumns = (AllTableColumns) si;
					sqlServer.append(allTableColumns.toString());
					itensJaAdicionados.add(si);
				}
				else if (si instanceof SelectExpressionItem)
				{
					SelectExpressionItem expressionItem = (SelectExpressionItem) si;
				
					// 1. convertendo o case para o SQLSERVER
					if (expressionItem.getExpression().toString().toLowerCase().contains("case"))
					{
						// The test is on text, so any expression whose text holds "case" comes
						// here, even inside a name. convertCase falls back to plain text when the
						// expression is not a CASE, and such an item skips the || handling.
						sqlServer.append(convertCase(expressionItem));
						itensJaAdicionados.add(si);
					}
					
			
					// 2. tratando || que é equivalente para concat para o SQL SERVER
					else if (expressionItem.getExpression().toString().contains("||"))
					{

						// Only the top-level function or concatenation becomes CONCAT; any ||
						// still left in the text is turned into + at the end of this method.
						sqlServer.append(concatSQLServer(expressionItem));
						itensJaAdicionados.add(si);
					}
					else
					{
						sqlServer.append(expressionItem.getExpression().toString());
						itensJaAdicionados.add(si);
					}
					// 3. Identificar o Alias se houver
					sqlServer.append(convertAlias(expressionItem));										
					
				}
				else
				{
					System.out.println("\n\n*********\nERRO NO SELECT ITENS\n\nCAMPO NAO PASSOU EM NENHUM DOS TESTES\n\n******\n");
				}
				sqlServer.append(", ");
			}
		}

		// 4. Tratar o conteudo do Order by com conteudo "mesclado" com o select
		if(!isUnion && ps.getDistinct() != null )
		{
			// SQL Server requires ORDER BY items to appear in the select list of a SELECT
			// DISTINCT, so order-by expressions not found there are appended as extra columns. The
			// appended text ends with ", ", and the trim below removes that separator instead of
			// the last item's.
			if( ps.getOrderByElements() != null)
			{
				if (ps.getOrderByElements().size() > 0)
				{
					sqlServer.append(validaDistinctComOrderBy(ps));
				}									
			}
		}
		
	
		// 5. Removendo o ultimo "," do select Itens
		sqlServer.delete(sqlServer.length() - ", ".length(), sqlServer.length());
		if( ps.getFromItem() != null)
		{
			sqlServer.append("\n From ");

			if (ps.getFromItem() instanceof SubSelect)
			{
				// The derived table's text is cut between its first "(" and its last ")", run
				// through the same pre-parse rewrites and parsed again, so it gets the full
				// conversion with isSubQuery=true. The cut expects those parentheses to be the
				// ones around the subquery, with only the alias after them.
				String subSql = ps.getFromItem().toString();

				Integer first_indice = subSql.indexOf("(") + 1;
				Integer last_indice = subSql.lastIndexOf(")");

				subSql = subSql.substring(first_indice, last_indice);

				subSql = preConvertSql(subSql);

				CCJSqlParserManager subParser = new CCJSqlParserManager();

				Statement subStm = subParser.parse(new StringReader(subSql));

				sqlServer.append(" ( \n ");

				// converte a subquery recursivamente
				sqlServer.append(executandoSelect(subStm, true));
				// The derived table keeps its alias, or is named x (SQL Server requires one).
				sqlServer.append("\n ) " + (ps.getFromItem().getAlias() != null ? ps.getFromItem().getAlias().getName() : "x") + " ");
			}
			else
			{
				sqlServer.append(ps.getFromItem());
			}
		}

		
		if( ps.getJoins() != null && !ps.getJoins().isEmpty() )
		{
			for( Join join : ps.getJoins() )
			{
				sqlServer.append("\n ");
				sqlServer.append(join.toString() );
			}
		}

		if(ps.getWhere() != null )
		{
			sqlServer.append("\n ");
			sqlServer.append("Where ");			
			
			// Each branch below writes the condition's own text, passed through
			// removeExtractSQLServer when it mentions EXTRACT; the type tests only pick which
			// reference gets printed.
			if( ps.getWhere() instanceof EqualsTo ||
				ps.getWhere() instanceof GreaterThan ||
				ps.getWhere() instanceof GreaterThanEquals ||
				ps.getWhere() instanceof MinorThan ||
				ps.getWhere() instanceof MinorThanEquals ||
				ps.getWhere() instanceof NotEqualsTo ||
				ps.getWhere() instanceof InExpression ||
				ps.getWhere() instanceof IsNullExpression ||
				ps.getWhere() instanceof Between)
			{
				Object operator = null;
				
				if( ps.getWhere() instanceof EqualsTo  )
				{ 	
					operator = ( EqualsTo )ps.getWhere();
				}	
				else if( ps.getWhere() instanceof NotEqualsTo  )
				{
					operator = ( NotEqualsTo )ps.getWhere();					
				}			
				else if( ps.getWhere() instanceof GreaterThan )
				{
					operator = ( GreaterThan )ps.getWhere();					
				}
				else if( ps.getWhere() instanceof GreaterThanEquals )
				{
					operator = ( GreaterThanEquals )ps.getWhere();					
				}
	
				else if( ps.getWhere() instanceof MinorThan )
				{
					operator = ( MinorThan )ps.getWhere();					
				}	
				
				else if( ps.getWhere() instanceof MinorThanEquals )
				{
					operator = ( MinorThanEquals )ps.getWhere();					
				}
				
				else if( ps.getWhere() instanceof InExpression )
				{
					operator = ( InExpression )ps.getWhere();					
				}
				
				else if( ps.getWhere() instanceof IsNullExpression )
				{
					operator = ( IsNullExpression )ps.getWhere();					
				}
				
				else if( ps.getWhere() instanceof Between )
				{
					operator = ( Between )ps.getWhere();					
				}
				
				
				if(ps.getWhere().toString().toLowerCase().contains("extract"))
				{
					sqlServer.append( removeExtractSQLServer(ps.getWhere().toString()));
				}
				else
				{
					sqlServer.append(operator.toString());
				}
			}
			
			else if( ps.getWhere() instanceof AndExpression )
			{
				AndExpression andExpression = ( AndExpression)ps.getWhere();
				
				if(ps.getWhere().toString().toLowerCase().contains("extract"))
				{
					sqlServer.append( removeExtractSQLServer(ps.getWhere().toString()));
				}
				else
				{
					sqlServer.append(andExpression.toString());
				}
			}
			
			else
			{
				Expression expression = ps.getWhere();
				
				if(ps.getWhere().toString().toLowerCase().contains("extract"))
				{
					sqlServer.append( removeExtractSQLServer(ps.getWhere().toString()));
				}
				else
				{
					sqlServer.append(expression.toString());
				}
			}		
		}
		
		if( ps.getGroupByColumnReferences() != null)
		{
			sqlServer.append("\n Group By ");			
			sqlServer.append(convertGroupBy(ps));		
		}

		if( ps.getHaving() != null )
		{
			sqlServer.append("\n Having ");			
			sqlServer.append(ps.getHaving().toString());	
		}
		
		if (ps.getOrderByElements() != null && !isUnion)
		{
			sqlServer.append("\n Order by ");
			sqlServer.append(convertOrderBy(ps));
		}

		// This replacement covers the whole assembled text, including WHERE, HAVING and
		// derived-table text, so any || left by the item conversions becomes SQL Server's +
		// operator.
		sql = sqlServer.toString().replace("||", " + ");

		sql = convertFuncoesComuns(sql);

		return sql ;
	}
	
	/**
	 * Raw-text rewrites applied before every parse, both for the top statement and for each
	 * derived table. The contains checks are cheap guards; convertFirstToTop itself changes only a
	 * FIRST that directly follows SELECT.
	 */
	private static String preConvertSql(String sql)
	{
		if (sql.toLowerCase().contains("first")) {
			sql = convertFirstToTop(sql);
		}

		if (sql.toUpperCase().contains("SUBSTRING")) {
			sql = convertSubString(sql);
		}
		
	
		return sql;

	}
	
	
	/**
	 * Runs TRIM first, then CHAR_LENGTH/LENGTHOF to LEN, then EXTRACT. All three work on text, so
	 * they also reach parts copied verbatim, such as joins and HAVING.
	 */
	private static String convertFuncoesComuns(String sql)
	{
		sql = convertTrim(sql);
		sql = convertCharLength(sql);
		sql = removeExtractSQLServer(sql);
		
		return sql;

	}

	private static String convertDistinct(PlainSelect ps)
	{
		String sql = "";
		
		if(ps.getDistinct() != null )
		{
			Distinct distinct =  ps.getDistinct();
			sql = distinct.toString() + " ";
		}
		
		return sql;
	}
	
	/**
	 * FIRST has already become TOP on the raw text, so the parser's Top is printed as is, with a
	 * trailing space. Without a Top nothing is written, whether or not this is a subquery.
	 */
	private static String convertTop(PlainSelect ps, Boolean isSubQuery)
	{
		String sql = "";
		
		if(ps.getTop() != null )
		{
			Top top =  ps.getTop();
			sql = top.toString() + " ";
		}
		else if( isSubQuery )
		{
		}
		
		return sql;
	}
	
	/**
	 * Joins the ORDER BY elements, each as the parser prints it, with ", ". A result no longer
	 * than the separator becomes empty.
	 */
	private static String convertOrderBy(PlainSelect ps)
	{
		

		String sql = "";
		
			for( OrderByElement orderBy : ps.getOrderByElements() )
			{
				sql = sql + orderBy.toString() + ", ";				
			}
			
			sql = sql.length() > ", ".length() ? sql.substring(0, sql.length() - ", ".length()) : "";
		
		
		return sql;
	}
	
	/**
	 * SQL Server has no positional GROUP BY, so a number is replaced by the select item at that
	 * position: in "SELECT A, B + 1 ... GROUP BY 2", index 2 - 1 = 1 picks "B + 1". That item must
	 * be an expression item within the list, and one whose text is null is dropped. Concatenations
	 * become CONCAT(...), EXTRACT and function texts get their rewrites, and other items are
	 * copied.
	 */
	private static String convertGroupBy(PlainSelect ps)
	{
		
		
		String sql = "";
		
		for( Expression groupBy : ps.getGroupByColumnReferences() )
		{
			
			
			if( groupBy instanceof Column )
			{			
				Column column = (Column)groupBy;	
				sql = sql + column.toString() + ", ";		
			}
			else if( groupBy instanceof LongValue  )
			{
				LongValue longValue = (LongValue)groupBy;				
				List<SelectItem> si = ps.getSelectItems();				
				SelectExpressionItem item =  (SelectExpressionItem)si.get(Integer.parseInt(longValue.toString()) - 1);
				
				if( !item.getExpression().toString().toLowerCase().equals("null") )
				{
					sql = sql + item.getExpression().toString() + ", ";	
				}
				
				
			}
			else if( groupBy instanceof Concat )
			{
				Concat concat =  (Concat)groupBy;	
				
				StringBuilder concatSQLServer = new StringBuilder();	
				concatSQLServer.append(concatSQLServer(concat));
				
				if( !concatSQLServer.equals("Concat()") )
				{
				
				
					sql = sql + concatSQLServer;	
				
					sql = sql + ", ";	
				}
			}
			else if( groupBy instanceof ExtractExpression )
			{
				sql = sql + removeExtractSQLServer(groupBy.toString()) + ", ";
				
			}
			else if( groupBy instanceof Function )
			{
				//substring( cast( SettorNumerico							as varchar) from  1   for  3 ) )										
				sql = sql + convertSubString( groupBy.toString() ) + ", ";				
			}			
			else
			{
				sql = sql + groupBy.toString() + ", ";
			}
		}

		// Strips the trailing separator; when every item was dropped, "Group By" is left with
		// nothing after it.
		sql = sql.length() > ", ".length() ? sql.substring(0, sql.length() - ", ".length()) : "";
		
		return sql;
	}
	
	/**
	 * Returns an empty string when there is no alias; the instanceof test also rejects a null
	 * alias.
	 */
	private static String convertAlias(SelectExpressionItem expressionItem)
	{
		String sql = "";
		
		
		// An alias, written with AS or not, is reproduced as " AS name".
		if (expressionItem.getAlias() instanceof Alias)
		{				
			Alias alias = expressionItem.getAlias();
			sql = " AS " + alias.getName();	

		}
		
		return sql;
	}

	/**
	 * For each ORDER BY element, scans the select items for one whose text contains the element's
	 * text, ignoring case. A substring match counts, so ORDER BY NOME is found in "UPPER(NOME)".
	 * Each element not found adds its expression, without direction, followed by ", ". Every
	 * select item is cast to an expression item, so a * item here throws ClassCastException.
	 */
	private static String validaDistinctComOrderBy(PlainSelect ps)
	{
		String sql = "";
		
		
		for (OrderByElement order : ps.getOrderByElements())
		{
			Boolean encontrou = false;
			
			for (SelectItem si : ps.getSelectItems())
			{
				SelectExpressionItem item = (SelectExpressionItem)si;
				
				if (item.getExpression().toString().toLowerCase().contains(order.toString().toLowerCase()))					
				{
					encontrou = true;
					break;
				}					
			}
			
			if (encontrou == false)
			{
				sql = sql + order.getExpression().toString() + ", ";				
			}
		}
		
		return sql;
		
	}
	
	/**
	 * Turns each EXTRACT(part FROM expr) into part ( expr), the function-call form SQL Server has
	 * for DAY, MONTH and YEAR. Each recursive call handles the first match until the pattern no
	 * longer matches.
	 */
	private static String removeExtractSQLServer(String sql)
	{
		String regexp = "EXTRACT[\\s\\n]*\\((.+)FROM[\\s\\n]*(.+)[\\s\\n]*\\)";
		
		Pattern pat = Pattern.compile(regexp, Pattern.CASE_INSENSITIVE);

        Matcher m = pat.matcher(sql);

        if( m.find() )
        {
        	// The greedy groups can reach the last ")" in the text, so the piece is cut at the
        	// first ")" inside the match. In "EXTRACT(DAY FROM DT) >= 11", extracted is
        	// "EXTRACT(DAY FROM DT" and becomes "day ( dt"; the untouched ") >= 11" follows,
        	// giving "day ( dt) >= 11". The whole piece is lowercased, column name included.
        	String extracted = sql.substring( m.start(),  m.start() + m.group(0).indexOf(")") );
        	String replaced = extracted.toLowerCase().replace("extract(", "").replace("extract (", "").replace("from", "(");
        	sql = sql.substring(0, m.start()) + replaced + sql.substring(  m.start()+extracted.length(), sql.length() );

        	sql = removeExtractSQLServer(sql);
        }
  	
		
		return sql;
	}
	
	/**
	 * Writes || chains as SQL Server CONCAT. A function call keeps its name: each Concat argument
	 * becomes Concat(...) and other arguments are copied. A top-level Concat becomes Concat(left,
	 * right), and a side that itself holds || has " ||" replaced by ", ": left "A || B" with right
	 * "C" gives "Concat(A,  B, C)". Any other expression is returned as text.
	 */
	private static String concatSQLServer(SelectExpressionItem expressionItem)
	{
		StringBuilder sqlServer = new StringBuilder();

		
		if( expressionItem.getExpression() instanceof Function )
		{
			Function function = (Function)expressionItem.getExpression();
			sqlServer.append("\n" + function.getName() + "( ");
			 
			for(Expression expression : function.getParameters().getExpressions())
			{
				if( expression instanceof Concat )
				{ 	
					sqlServer.append(concatSQLServer(( Concat )expression));
				}
				else
				{
					sqlServer.append(expression.toString());
				}
				
				sqlServer.append(", ");
				
			}
			
			// Drops the ", " written after the last argument.
			sqlServer.delete(sqlServer.length() - ", ".length(), sqlServer.length());
			
			
			sqlServer.append(") ");
		}
		else if( expressionItem.getExpression() instanceof Concat )
		{			
			Concat concat =  (Concat)expressionItem.getExpression();	
			
			StringBuilder concatSQLServer = new StringBuilder();						
			
			concatSQLServer.append("Concat(");
			
			if( concat.getLeftExpression() != null && concat.getRightExpression() != null)
			{
				
				if( concat.getLeftExpression().toString().contains("||") )
				{
					concatSQLServer.append(concat.getLeftExpression().toString().replace(" ||", ", "));
					concatSQLServer.append(", ");
				}
				else
				{
					concatSQLServer.append(concat.getLeftExpression().toString());
					concatSQLServer.append(", ");
				}
				
				
				if( concat.getRightExpression().toString().contains("||") )
				{
					concatSQLServer.append(concat.getRightExpression().toString().replace(" ||", ", "));						
				}
				else
				{
					concatSQLServer.append(concat.getRightExpression().toString());					
				}
			}						
			
			concatSQLServer.append(")");
			
			if( !concatSQLServer.equals("Concat()") )
			{
				sqlServer.append(concatSQLServer);
			}
		}
		else
		{
			sqlServer.append(expressionItem.getExpression().toString());
		}

		return sqlServer.toString();
		
	}
	
	/**
	 * Same rewrite as the Concat branch above, for a bare Concat found in a function argument, a
	 * CASE branch or GROUP BY. Both sides must be present to be written; otherwise the result is
	 * "Concat()".
	 */
	private static String concatSQLServer(Concat concat)
	{
		StringBuilder sqlServer = new StringBuilder();
				

		StringBuilder concatSQLServer = new StringBuilder();				
		
		concatSQLServer.append("Concat(");
		
		if( concat.getLeftExpression() != null && concat.getRightExpression() != null)
		{
			
			if( concat.getLeftExpression().toString().contains("||") )
			{
				concatSQLServer.append(concat.getLeftExpression().toString().replace(" ||", ", "));
				concatSQLServer.append(", ");
			}
			else
			{ 
				concatSQLServer.append(concat.getLeftExpression().toString());
				concatSQLServer.append(", ");
			}
			
			
			if( concat.getRightExpression().toString().contains("||") )
			{
				concatSQLServer.append(concat.getRightExpression().toString().replace(" ||", ", "));						
			}
			else
			{
				concatSQLServer.append(concat.getRightExpression().toString());					
			}
		}						
		
		concatSQLServer.append(")");
		
		if( !concatSQLServer.equals("Concat()") )
		{
			sqlServer.append(concatSQLServer);
		}
		
		return sqlServer.toString();

		
	}

	public static String convertFirstToTop(String sql)
	{
		// Greedy match from "select FIRST" to the last whitespace-then-from. Exactly one
		// whitespace character must separate select and FIRST. Only that FIRST becomes TOP, so
		// "SELECT FIRST 10 NOME FROM T" becomes "SELECT top 10 NOME FROM T". The loop ends once no
		// "select first" remains.
		String regexp = "select[\\s\\n]FIRST\\b.*[\\s\\n]from";

		Pattern pattern = Pattern.compile(regexp, Pattern.CASE_INSENSITIVE);

		Matcher matcher = null;
				
		do{
			
			matcher = pattern.matcher(sql);
			


			if( matcher.find() == false )
			{
				break;
			}
			
			String replaced = matcher.group(0).replaceFirst("(?i)first", "top");			
			sql = sql.substring(0, matcher.start()) + replaced + sql.substring(  matcher.end(), sql.length() );				
			// A fresh matcher on the new text drives the loop condition, and the next pass builds
			// yet another, so every search starts from the beginning of the text.
			matcher = pattern.matcher(sql);

		}while( matcher.find() );


		return sql;
	}

	/**
	 * Rewrites Firebird SUBSTRING(x FROM a [FOR b]) into the comma form in two passes. Each pass
	 * splits the text into a converted prefix (sql_retorno) and an unscanned rest (sql_restante)
	 * and moves forward one call at a time.
	 */
	public static String convertSubString(String sql) {

		//substring(fabricac         from    1     for      12 )
	    //substring( 'fabric'||cast(cdigo as varchar) from 3 for 5)
	
		String sql_retorno ="";
		String sql_restante = sql;
		
		// Rewrites "SUBSTRING(x FROM a FOR b)" into the comma form with a varchar cast.
		// "substring(fabricac from 1 for 12 )" becomes "substring( cast( fabricac as varchar(8000)) , 1
		// , 12 )". This FOR pass must run first, because the FROM-only pattern below would also
		// match a call that has FOR.
		String regexp = 	"SUBSTRING[\\s\\n]*\\((.+)FROM[\\s\\n]*(.+)[\\s\\n]*\\bFOR\\b[\\s\\n]*(.+)[\\s\\n]*\\)";
		Pattern pat = Pattern.compile(regexp, Pattern.CASE_INSENSITIVE);
        Matcher m = null;

		while( true )
		{
            m = pat.matcher(sql_restante);
			if(m.find())
			{
				//pego a posiçao inicio do regex localizado (SUBSTRING 0...) e coloco no inicio da string retorno
				sql_retorno += sql_restante.substring( 0, m.start() );
				//coloco a partir de regex localizado, na variavel restante
				sql_restante = sql_restante.substring( m.start(), sql_restante.length() );

				// localiza o for (a palavra, não um nome que a contenha) para achar o fechamento do substring
				Matcher mFor = Pattern.compile("\\bfor\\b", Pattern.CASE_INSENSITIVE).matcher(sql_restante);
				// The call is taken to end at the first ")" after the first whole-word FOR, so
				// parentheses inside the value, such as a cast, do not end it early.
				Integer indexFor = mFor.find() ? mFor.start() : -1;

				String sql_tmp = sql_restante.substring( 0, sql_restante.indexOf(")", indexFor ) );
				// Opens a cast right after "substring(" and closes it before FROM, so the value is
				// turned into text before FROM and FOR become commas; both replacements apply to
				// every match in the piece.
				sql_tmp = sql_tmp.replaceAll("(?i)(substring ?)\\(", "$1( cast( ");
				sql_tmp = sql_tmp.replaceAll("(?i)\\bfrom\\b", "as varchar(8000)) from");
				// FROM and FOR become commas, so the second pass no longer matches calls already
				// rewritten here.
				sql_retorno += sql_tmp.replaceAll("(?i)\\bFROM\\b", ",").replaceAll("(?i)\\bFOR\\b", ",");

				//coloco a posicao a partir do ")" que fecha o substring novamente dentro da expressao restante
				sql_restante = sql_restante.substring(sql_restante.indexOf(")", indexFor),sql_restante.length());

                m = pat.matcher(sql_restante);
				if(m.find() == false)
				{
					sql_retorno += sql_restante;
					break;
				}

			}
			else
			{

				sql_retorno += sql_restante;
				break;
			}
		}


		// The result is empty only for empty input, and then the input is kept.
		sql = sql_retorno.equals("") ? sql : sql_retorno;


		sql_retorno = "";
		sql_restante = sql;
		
		// Second pass for the FROM-only form. "SUBSTRING(x FROM 3)" becomes "SUBSTRING(x , 3,
		// LEN(x))": from the FROM position to the end.
		regexp = "SUBSTRING[\\s\\n]*\\((.+)FROM[\\s\\n]*(.+)[\\s\\n]*\\)";
		pat = Pattern.compile(regexp, Pattern.CASE_INSENSITIVE);

		while( true )
			{
				m = pat.matcher(sql_restante);
				if(m.find())
				{
					sql_retorno += sql_restante.substring( 0, m.start() );
					sql_restante = sql_restante.substring( m.start(), sql_restante.length() );
					// In this pass the call ends at the first ")" after SUBSTRING, and the value
					// captured in $1 is reused inside LEN.
					String sql_tmp = sql_restante.substring( 0, sql_restante.indexOf(")") );
					sql_retorno += sql_tmp.replaceAll("(?i)\\((.*)\\bFROM\\b(.*)", "($1,$2, LEN($1)");
					sql_restante = sql_restante.substring(sql_restante.indexOf(")"),sql_restante.length());
					
					m = pat.matcher(sql_restante);
					if(m.find() == false)
					{
						sql_retorno += sql_restante;
						break;			
					}				

				}
				else
				{					
					sql_retorno += sql_restante;
					break;		
				}
			}			

		sql = sql_retorno.equals("") ? sql : sql_retorno;		
		
		return sql;

	}
	
	
	/**
	 * Turns TRIM(x) into ltrim(rtrim( x)). The pattern needs a whitespace character before TRIM,
	 * so the ltrim and rtrim just written, or any LTRIM/RTRIM in the input, never match, and a
	 * TRIM at the very start of the text is left alone.
	 */
	public static String convertTrim(String sql)
	{
		

		String sql_retorno ="";
		String sql_restante = sql;
		StringBuilder concatSQLServer = new StringBuilder();
		StringBuilder campoTrim = new StringBuilder();
		
		// converte trim( x ) em ltrim(rtrim( x ))
		String regexp = "[\\s\\n]TRIM[\\s\\n]*\\((.+)\\)";
		
		Pattern pat = Pattern.compile(regexp, Pattern.CASE_INSENSITIVE);
        Matcher m = null;

		while( true )
        {
            m = pat.matcher(sql_restante);
            
            if( m.find() )
             {
            	sql_retorno += sql_restante.substring( 0, m.start() );
			
            	sql_restante = sql_restante.substring( m.start(), sql_restante.length() );
            	
            	// The piece runs to the first ")" after TRIM. The added ")" closes rtrim and the
            	// original ")" left in the rest closes ltrim, so " TRIM(NOME) AS N" becomes "
            	// ltrim(rtrim( NOME)) AS N".
            	String sql_tmp = sql_restante.substring( 0, sql_restante.toLowerCase().indexOf(")") );
            	
            	sql_tmp = sql_tmp.replaceAll("(?i)trim ?\\(", "ltrim(rtrim( ");

            	
            	sql_retorno += sql_tmp + ")";
            	
            	sql_restante = sql_restante.substring(sql_restante.toLowerCase().indexOf(")"),sql_restante.length());
            	
            	m = pat.matcher(sql_restante);
    			if(m.find() == false)
    			{
    				sql_retorno += sql_restante;
    				break;			
    			}				
            	
             }
            else
            {
            	sql_retorno += sql_restante;
            	break;
            }
        }
               
        
        sql = sql_retorno.equals("") ? sql : sql_retorno;
		
		
		return sql;
		
	}

	/**
	 * A plain case-insensitive text replacement anywhere in the statement, identifiers and
	 * literals included.
	 */
	public static String convertCharLength(String sql)
	{
		return sql.replaceAll("(?i)char_length", "len").replaceAll("(?i)lengthof", "len");
	}

	/**
	 * Rebuilds a CASE expression from the optional switch value, each WHEN with its THEN result (a
	 * Concat rendered as CONCAT), an optional ELSE, then END. When the parser gives no WHEN list,
	 * only "Case" and the switch are written, with no ELSE and no END.
	 */
	private static String convertCase(SelectExpressionItem expressionItem)
	{
		
		StringBuilder concatSQLServer = new StringBuilder();	
		
		
		if( expressionItem.getExpression() instanceof CaseExpression )
		{
			CaseExpression caseExpression =  (CaseExpression)expressionItem.getExpression();										

				concatSQLServer.append("\nCase ");
				
				if (caseExpression.getSwitchExpression() != null )
				{
					concatSQLServer.append(caseExpression.getSwitchExpression().toString());
				}
				
				if(caseExpression.getWhenClauses() != null)
				{
					for(Expression whenClause : caseExpression.getWhenClauses())
					{
						if (whenClause instanceof WhenClause)
						{
							WhenClause whenClause_ = (WhenClause)whenClause;
							concatSQLServer.append("\n");
							concatSQLServer.append(" when ");
							concatSQLServer.append(whenClause_.getWhenExpression().toString());
							
							concatSQLServer.append(" then ");
							// Every THEN result is wrapped in cast(... as varchar(8000)) so all
							// branches return text, not cut at varchar's default 30 characters. The
							// ELSE result is not cast.
							concatSQLServer.append(" cast( ");
							
							if (whenClause_.getThenExpression() instanceof Concat)
							{
								Concat concat = (Concat)whenClause_.getThenExpression();
								concatSQLServer.append(concatSQLServer(concat));								
							}
							else
							{
								concatSQLServer.append(whenClause_.getThenExpression().toString());
							}
							concatSQLServer.append(" as varchar(8000)) ");
						}
					}
					
					if(caseExpression.getElseExpression() != null)
					{
						concatSQLServer.append("\n else ");
						
						if (caseExpression.getElseExpression() instanceof Concat)
						{
							Concat concat = (Concat)caseExpression.getElseExpression();
							concatSQLServer.append(concatSQLServer(concat));								
						}
						else
						{
							concatSQLServer.append(caseExpression.getElseExpression());
						}
					}
					// Adds END unless the last five characters already hold it, as when the ELSE
					// text ends with a nested CASE's END. The text is at least as long as the six
					// characters of "\nCase ", so the substring is always in range.
					if(!concatSQLServer.toString().substring(concatSQLServer.toString().length()-5, concatSQLServer.toString().length ()).toLowerCase().contains("end") )
					{
						concatSQLServer.append("\n end ");	
					}			
				}			
			}
			else
			{
				concatSQLServer.append(expressionItem.getExpression().toString());
			}

		return concatSQLServer.toString();

	}
	
	
	/**
	 * Rebuilds DELETE in SQL Server's alias form. "DELETE FROM T A WHERE ..." becomes "delete A
	 * from T", then a space and the alias as the parser prints it, so the alias names the target.
	 * The WHERE text always goes through removeExtractSQLServer, which leaves it unchanged when no
	 * EXTRACT matches.
	 */
	private static String executandoDelete(Statement stm) throws JSQLParserException {
		
		StringBuilder sb = new StringBuilder();
		sb.append("delete from ");	
		
		Delete delete = (Delete) stm;
		sb.append(delete.getTable().getName());
		
		if( delete.getTable().getAlias() != null )
		{
			// The alias goes right after "delete ", ahead of "from".
			sb.insert("delete ".length(), delete.getTable().getAlias().getName() + " ");
			sb.append(" ");
			sb.append(delete.getTable().getAlias().toString());				
		}		

		if( delete.getWhere() != null )
		{		
			sb.append("\n where ");	
			//fb
			//WHERE EXTRACT(DAY FROM DT_EMISS_CTEMC) >= 11 AND EXTRACT(MONTH FROM DT_EMISS_CTEMC) >= 07 AND EXTRACT(YEAR FROM DT_EMISS_CTEMC)>=2011 
			//ms
			//WHERE                DAY(DT_EMISS_CTEMC) >= 11 AND               MONTH(DT_EMISS_CTEMC) >= 07 AND                YEAR(DT_EMISS_CTEMC)>=2011 
			sb.append( removeExtractSQLServer(delete.getWhere().toString()));
			
		}
		
		return sb.toString();
		
	}
	
	/**
	 * Rebuilds INSERT ... VALUES from the table name, the column names when listed, and the values
	 * as the parser prints them. The items list must be an ExpressionList for the cast to succeed.
	 * "INSERT INTO T (A, B) VALUES (1, 'x')" becomes "insert into T (A, B) \n values (1, 'x') ".
	 */
	private static String executandoInsert(Statement stm) throws JSQLParserException {
		
		StringBuilder sb = new StringBuilder();
		sb.append("insert into ");				
		
		Insert insert = (Insert) stm;		
		sb.append(insert.getTable().getName());
		
		// Without a column list, none is written.
		if (insert.getColumns() != null)
		{
			sb.append(" (");
			for(Column column : insert.getColumns())
			{
				sb.append(column.getColumnName());
				sb.append(", ");
			}
		
			sb.delete(sb.length() - ", ".length(), sb.length());

			sb.append(") ");
		}
		
		sb.append("\n values (");
		
		ExpressionList values = (ExpressionList)insert.getItemsList();
		
		for(Expression expression : values.getExpressions() )
		{		
			sb.append(expression);
			sb.append(", ");
			
		}
		
		sb.delete(sb.length() - ", ".length(), sb.length());
		sb.append(") ");
		
		return sb.toString();
	}
	
}
