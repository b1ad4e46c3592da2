/*
 * Stand-in for an outside API (the data source of a spreadsheet pivot range), written from its
 * callers in this project: it holds what is set.
 */
package com.f1j.ss.pivot;

import com.f1j.ss.Range;

/**
 * Where a pivot range takes its data from: a list, i.e. a cell range whose first row holds the
 * field names.
 */
public class DataSourceInfo
{

	/**
	 * Kinds of data source.
	 */
	public enum EType
	{
		eList
	}

	private EType type;
	private Range list;

	DataSourceInfo( )
	{
	}

	public void setType( EType type )
	{
		this.type = type;
	}

	public EType getType( )
	{
		return type;
	}

	public void setList( Range list )
	{
		this.list = list;
	}

	public Range getList( )
	{
		return list;
	}
}
