/*
 * Stand-in for an outside API (the linked-data-model expression service), written from its
 * callers in this project.
 */
package com.obvivio.birt.data.linkeddatamodel.service.util;

import java.util.List;

/**
 * One column reference of an expression with the names it is read through: the column first,
 * then each attribute (level) that follows it.
 */
public class MultiLevelsExpression
{

	public final List<String> levels;

	public MultiLevelsExpression( List<String> levels )
	{
		this.levels = levels;
	}

	public boolean equals( Object o )
	{
		return o instanceof MultiLevelsExpression
				&& levels.equals( ( (MultiLevelsExpression) o ).levels );
	}

	public int hashCode( )
	{
		return levels.hashCode( );
	}
}
