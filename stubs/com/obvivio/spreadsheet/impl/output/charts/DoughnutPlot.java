/*
 * Stand-in for an outside API (the XLSX output model): a doughnut plot; each series is a ring.
 */
package com.obvivio.spreadsheet.impl.output.charts;

import java.util.Map;
import java.util.TreeMap;

import com.obvivio.spreadsheet.impl.output.shapes.ShapeFormat;

public class DoughnutPlot extends Plot
{

	private final ShapeFormat format = new ShapeFormat( );
	private final Map<Integer, ShapeFormat> dataPointFormats = new TreeMap<Integer, ShapeFormat>( );
	private int firstSliceAngle, holeSize;

	public DoughnutPlot( Values categories ) { super( categories ); }

	public DoughnutSeries addSeries( Value name, Values values ) { return add( new DoughnutSeries( name, values ) ); }
	public ShapeFormat getFormat( ) { return format; }
	public ShapeFormat getDataPointFormat( int index ) { return dataPointFormats.computeIfAbsent( index, i -> new ShapeFormat( ) ); }
	public void setFirstSliceAngle( int angle ) { this.firstSliceAngle = angle; }
	public int getFirstSliceAngle( ) { return firstSliceAngle; }
	public void setHoleSize( int holeSize ) { this.holeSize = holeSize; }
	public int getHoleSize( ) { return holeSize; }

	@Override
	public String toString( ) { return super.toString( ) + " format " + format; }
}
