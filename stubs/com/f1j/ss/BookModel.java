/*
 * Stand-in for an outside API (the workbook of a spreadsheet engine), written from its callers in
 * this project: it holds its sheets and its pivot range model.
 */
package com.f1j.ss;

import java.util.ArrayList;
import java.util.List;

import com.f1j.ss.pivot.PivotRangeModel;

/**
 * A workbook: named sheets and the model that builds pivot ranges.
 */
public class BookModel
{

	private final List<Sheet> sheets = new ArrayList<Sheet>( );
	private final PivotRangeModel pivotRangeModel = new PivotRangeModel( );

	/**
	 * Creates an empty workbook; sheets are added by creating them on it.
	 */
	public BookModel( )
	{
	}

	void addSheet( Sheet sheet )
	{
		sheets.add( sheet );
	}

	/**
	 * @return the sheet with the given name, or null
	 */
	public Sheet getSheet( String name )
	{
		for ( Sheet sheet : sheets )
		{
			if ( sheet.getName( ).equals( name ) )
			{
				return sheet;
			}
		}
		return null;
	}

	public PivotRangeModel getPivotRangeModel( )
	{
		return pivotRangeModel;
	}
}
