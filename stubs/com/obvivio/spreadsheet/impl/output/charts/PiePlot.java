/*
 * Stand-in for an outside API (the XLSX output model): a pie plot; it holds its one range of values
 * itself and has no series objects.
 */
package com.obvivio.spreadsheet.impl.output.charts;

import java.util.Map;
import java.util.TreeMap;

import com.obvivio.spreadsheet.impl.output.shapes.ShapeFormat;

public class PiePlot extends Plot
{

	private final Values values;
	private final ShapeFormat format = new ShapeFormat( );
	private final Map<Integer, ShapeFormat> dataPointFormats = new TreeMap<Integer, ShapeFormat>( );
	private final Map<Integer, Integer> dataPointExplosions = new TreeMap<Integer, Integer>( );
	private DataLabels dataLabels;
	private int firstSliceAngle;

	public PiePlot( Values categories, Values values )
	{
		super( categories );
		this.values = values;
	}

	public Values getValues( ) { return values; }
	public ShapeFormat getFormat( ) { return format; }
	public ShapeFormat getDataPointFormat( int index ) { return dataPointFormats.computeIfAbsent( index, i -> new ShapeFormat( ) ); }
	/** @return the formats asked for, by data point index */
	public Map<Integer, ShapeFormat> getDataPointFormats( ) { return dataPointFormats; }
	public void setDataPointExplosion( int index, int explosion ) { dataPointExplosions.put( index, explosion ); }
	public Map<Integer, Integer> getDataPointExplosions( ) { return dataPointExplosions; }
	/** Adds the data labels once; later calls return them. */
	public DataLabels addDataLabels( ) { return dataLabels == null ? dataLabels = new DataLabels( ) : dataLabels; }
	/** @return the data labels, or null when none were added */
	public DataLabels getDataLabels( ) { return dataLabels; }
	public void setFirstSliceAngle( int angle ) { this.firstSliceAngle = angle; }
	public int getFirstSliceAngle( ) { return firstSliceAngle; }

	@Override
	public String toString( ) { return super.toString( ) + " values " + values + ( dataLabels == null ? "" : ", " + dataLabels ); }
}
