/*
 * Stand-in for an outside API (the pivot range model of a spreadsheet workbook), written from its
 * callers in this project: it hands out definitions and builds pivot ranges from them.
 */
package com.f1j.ss.pivot;

/**
 * Builds the pivot ranges of a workbook.
 */
public class PivotRangeModel
{

	/**
	 * @return a new definition to fill in
	 */
	public PivotRangeDef getPivotRangeDef( )
	{
		return new PivotRangeDef( );
	}

	/**
	 * Builds a pivot range from a definition: one field for each column of the source list, named
	 * after the column's cell in the first row. No field is placed in an area yet.
	 */
	public PivotRange applyPivotRangeDef( PivotRangeDef def )
	{
		return new PivotRange( def );
	}
}
