/*
 * Stand-in for an outside API (the XLSX output model): a plot of horizontal bars.
 */
package com.obvivio.spreadsheet.impl.output.charts;

public class BarPlot extends Plot
{

	private int gapWidth, overlap;

	public BarPlot( Values categories ) { super( categories ); }

	public BarSeries addSeries( Value name, Values values ) { return add( new BarSeries( name, values ) ); }
	public Axis getCategoryAxis( ) { return axis( "category" ); }
	public Axis getValueAxis( ) { return axis( "value" ); }
	public Axis getSeriesAxis( ) { return axis( "series" ); }
	public void useSecondaryAxis( ) { secondaryAxis = true; }
	public void setGapWidth( int gapWidth ) { this.gapWidth = gapWidth; }
	public int getGapWidth( ) { return gapWidth; }
	public void setOverlap( int overlap ) { this.overlap = overlap; }
	public int getOverlap( ) { return overlap; }
}
