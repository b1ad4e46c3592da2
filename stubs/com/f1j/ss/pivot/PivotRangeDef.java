/*
 * Stand-in for an outside API (the definition of a spreadsheet pivot range), written from its
 * callers in this project: it holds the location, the data source and the options.
 */
package com.f1j.ss.pivot;

import com.f1j.ss.Sheet;

/**
 * What a pivot range is built from and where it goes. The data source is changed in place; the
 * options are handed out as a copy and copied when set.
 */
public class PivotRangeDef
{

	/**
	 * Kinds of location.
	 */
	public enum ELocationType
	{
		eExistingSheet
	}

	private final DataSourceInfo dataSourceInfo = new DataSourceInfo( );
	private PivotRangeOptions options = new PivotRangeOptions( );
	private ELocationType locationType;
	private Sheet locationSheet;
	private int locationRow;
	private int locationCol;

	PivotRangeDef( )
	{
	}

	/**
	 * @param sheet
	 *            the sheet of the top-left cell
	 */
	public void setLocation( Sheet sheet, int row, int col )
	{
		locationSheet = sheet;
		locationRow = row;
		locationCol = col;
	}

	public Sheet getLocationSheet( )
	{
		return locationSheet;
	}

	public void setLocationType( ELocationType type )
	{
		locationType = type;
	}

	/**
	 * @return the data source itself
	 */
	public DataSourceInfo getDataSourceInfo( )
	{
		return dataSourceInfo;
	}

	/**
	 * @return a copy of the options
	 */
	public PivotRangeOptions getOptions( )
	{
		return new PivotRangeOptions( options );
	}

	public void setOptions( PivotRangeOptions options )
	{
		this.options = new PivotRangeOptions( options );
	}
}
