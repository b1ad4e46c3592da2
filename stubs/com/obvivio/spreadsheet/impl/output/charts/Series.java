/*
 * Stand-in for an outside API (the XLSX output model): a series of a plot. It holds its name, its value
 * ranges and what was added to it; the series types of the plots fill it in.
 */
package com.obvivio.spreadsheet.impl.output.charts;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.obvivio.spreadsheet.impl.output.shapes.ShapeFormat;

public abstract class Series
{

	private final Value name;
	private final List<Values> values;
	DataLabels dataLabels;
	TrendLine trendLine;
	final Map<Integer, ShapeFormat> dataPointFormats = new TreeMap<Integer, ShapeFormat>( );
	boolean secondaryAxis;

	public Series( ) { this( null ); }

	Series( Value name, Values... values )
	{
		this.name = name;
		this.values = Arrays.asList( values );
	}

	public abstract DataLabels addDataLabels( );
	public abstract TrendLine addTrendLine( );
	public abstract ShapeFormat getDataPointFormat( int index );
	public abstract void setUseSecondaryAxis( boolean use );

	public Value getName( ) { return name; }
	/** @return the value ranges, in the order given (bubble: x, y, sizes; scatter: x, y) */
	public List<Values> getValues( ) { return values; }
	/** @return the data labels, or null when none were added */
	public DataLabels getDataLabels( ) { return dataLabels; }
	/** @return the trend line, or null when none was added */
	public TrendLine getTrendLine( ) { return trendLine; }
	/** @return the formats asked for, by data point index */
	public Map<Integer, ShapeFormat> getDataPointFormats( ) { return dataPointFormats; }
	public boolean isSecondaryAxis( ) { return secondaryAxis; }

	@Override
	public String toString( )
	{
		return getClass( ).getSimpleName( ) + " \"" + name + "\" " + values + ( dataLabels == null ? "" : ", " + dataLabels )
				+ ( trendLine == null ? "" : ", " + trendLine );
	}
}
