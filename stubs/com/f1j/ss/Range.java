/*
 * Stand-in for an outside API (a cell range of a spreadsheet engine), written from its callers in
 * this project.
 */
package com.f1j.ss;

/**
 * A rectangle of cells on a sheet, from its first to its last row and column (counted from 0,
 * both included).
 */
public class Range
{

	private final Sheet sheet;
	private final int row1;
	private final int col1;
	private final int row2;
	private final int col2;

	public Range( Sheet sheet, int row1, int col1, int row2, int col2 )
	{
		this.sheet = sheet;
		this.row1 = row1;
		this.col1 = col1;
		this.row2 = row2;
		this.col2 = col2;
	}

	public Sheet getSheet( )
	{
		return sheet;
	}

	public int getRow1( )
	{
		return row1;
	}

	public int getCol1( )
	{
		return col1;
	}

	public int getRow2( )
	{
		return row2;
	}

	public int getCol2( )
	{
		return col2;
	}
}
