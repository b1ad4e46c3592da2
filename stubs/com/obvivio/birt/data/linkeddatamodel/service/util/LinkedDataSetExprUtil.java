/*
 * Stand-in for an outside API (the linked-data-model expression service), written from its
 * callers in this project.
 */
package com.obvivio.birt.data.linkeddatamodel.service.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the column references out of a linked-data-set expression.
 */
public class LinkedDataSetExprUtil
{

	private static final Pattern REFERENCE = Pattern.compile( "\\w+((\\[\\s*\"[^\"]*\"\\s*\\])+)" ); //$NON-NLS-1$
	private static final Pattern NAME = Pattern.compile( "\"([^\"]*)\"" ); //$NON-NLS-1$

	/**
	 * @param expr
	 *            an expression such as <code>dataSetRow["D"]["Year"]</code>
	 * @return one entry per column reference, in order, each with the column and its attributes
	 */
	public static Set<MultiLevelsExpression> extractColumnAttribute( String expr )
	{
		Set<MultiLevelsExpression> result = new LinkedHashSet<MultiLevelsExpression>( );
		if ( expr == null )
		{
			return result;
		}
		Matcher m = REFERENCE.matcher( expr );
		while ( m.find( ) )
		{
			List<String> levels = new ArrayList<String>( );
			Matcher n = NAME.matcher( m.group( 1 ) );
			while ( n.find( ) )
			{
				levels.add( n.group( 1 ) );
			}
			result.add( new MultiLevelsExpression( levels ) );
		}
		return result;
	}
}
