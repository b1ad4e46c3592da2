package com.obvivio.birt.chart.model;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads typed ("bre") expressions. Such an expression names what it uses in square brackets:
 * [?name] is a report parameter, [$name] a report variable, [name] a column, binding or measure,
 * and [dimension].[level] (or [dimension][level]) a level of a dimension. Text in double quotes
 * and all other text are kept as they are.
 */
public class BreExpressionUtil
{

	private static final char PARAMETER_INDICATOR = '?';
	private static final char VARIABLE_INDICATOR = '$';

	// The whole expression is one dimension level reference.
	private static final Pattern DIMENSION_EXPRESSION = Pattern.compile( "\\[([^\\]?$][^\\]]*)\\]\\.?\\[([^\\]]+)\\]" ); //$NON-NLS-1$

	private BreExpressionUtil( )
	{
	}

	/**
	 * Returns the dimension and level names of a dimension expression.
	 * 
	 * @param breExpr
	 *            an expression such as [dimension].[level]
	 * @return {dimension, level}, or null if the expression is not just a level of a dimension
	 */
	public static String[] getLevelNameFromDimensionExpression( String breExpr )
	{
		if ( breExpr == null )
		{
			return null;
		}
		Matcher m = DIMENSION_EXPRESSION.matcher( breExpr.trim( ) );
		return m.matches( ) ? new String[]{
				m.group( 1 ), m.group( 2 )
		} : null;
	}

	/**
	 * Returns the names in square brackets that are not parameters or variables, in the order
	 * they appear; for a dimension level, the dimension name comes first.
	 * 
	 * @param breExpr
	 */
	public static List<String> extractBindingNameList( String breExpr )
	{
		List<String> names = new ArrayList<String>( );
		convert( breExpr, true, names );
		return names;
	}

	/**
	 * Converts an expression to JavaScript. Parameters become params["name"].value and variables
	 * vars["name"]. With bDataSet, [name] becomes dataSetRow["name"] and [dimension].[level]
	 * dataSetRow["dimension"]["level"]; else they become measure["name"] and
	 * dimension["dimension"]["level"].
	 * 
	 * @param breExpr
	 * @param bDataSet
	 *            true if the names refer to the columns of a data set, false for a cube
	 * @return the JavaScript expression
	 */
	static String toJavaScript( String breExpr, boolean bDataSet )
	{
		return convert( breExpr, bDataSet, new ArrayList<String>( ) );
	}

	private static String convert( String expr, boolean bDataSet, List<String> names )
	{
		if ( expr == null )
		{
			return null;
		}
		StringBuilder js = new StringBuilder( );
		int i = 0;
		while ( i < expr.length( ) )
		{
			char c = expr.charAt( i );
			int end = c == '"' ? expr.indexOf( '"', i + 1 ) : ( c == '[' ? expr.indexOf( ']', i ) : -1 );
			if ( end < 0 )
			{
				js.append( c );
				i++;
				continue;
			}
			if ( c == '"' )
			{
				js.append( expr, i, end + 1 );
				i = end + 1;
				continue;
			}
			String name = expr.substring( i + 1, end );
			i = end + 1;
			if ( name.length( ) > 0 && name.charAt( 0 ) == PARAMETER_INDICATOR )
			{
				js.append( "params[\"" + name.substring( 1 ) + "\"].value" ); //$NON-NLS-1$ //$NON-NLS-2$
				continue;
			}
			if ( name.length( ) > 0 && name.charAt( 0 ) == VARIABLE_INDICATOR )
			{
				js.append( "vars[\"" + name.substring( 1 ) + "\"]" ); //$NON-NLS-1$ //$NON-NLS-2$
				continue;
			}
			// Names that follow directly, or after a dot, belong to the same reference.
			List<String> chain = new ArrayList<String>( );
			chain.add( name );
			int next = i < expr.length( ) && expr.charAt( i ) == '.' ? i + 1 : i;
			while ( next < expr.length( )
					&& expr.charAt( next ) == '['
					&& ( end = expr.indexOf( ']', next ) ) > 0 )
			{
				chain.add( expr.substring( next + 1, end ) );
				i = end + 1;
				next = i < expr.length( ) && expr.charAt( i ) == '.' ? i + 1 : i;
			}
			names.addAll( chain );
			js.append( bDataSet ? "dataSetRow" : ( chain.size( ) == 1 ? "measure" : "dimension" ) ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			for ( String s : chain )
			{
				js.append( "[\"" + s + "\"]" ); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return js.toString( );
	}
}
