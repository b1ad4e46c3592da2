/*
 * Stand-in for an outside API (the XLSX output model): a doughnut plot; each series is a ring.
 */
package com.obvivio.spreadsheet.impl.output.charts;

import com.obvivio.spreadsheet.impl.output.shapes.ShapeFormat;

public class DoughnutPlot extends Plot
{

	private final ShapeFormat format = new ShapeFormat( );
	private int firstSliceAngle, holeSize;

	public DoughnutPlot( Values categories ) { super( categories ); }

	public DoughnutSeries addSeries( Value name, Values values ) { return add( new DoughnutSeries( name, values ) ); }
	public ShapeFormat getFormat( ) { return format; }
	public void setFirstSliceAngle( int angle ) { this.firstSliceAngle = angle; }
	public int getFirstSliceAngle( ) { return firstSliceAngle; }
	public void setHoleSize( int holeSize ) { this.holeSize = holeSize; }
	public int getHoleSize( ) { return holeSize; }
}
