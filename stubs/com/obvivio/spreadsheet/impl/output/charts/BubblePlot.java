/*
 * Stand-in for an outside API (the XLSX output model): a plot of bubbles; each series brings its x values.
 */
package com.obvivio.spreadsheet.impl.output.charts;

public class BubblePlot extends Plot
{

	public BubblePlot( ) { super( null ); }

	public BubbleSeries addSeries( Value name, Values xValues, Values yValues, Values sizes ) { return add( new BubbleSeries( name, xValues, yValues, sizes ) ); }
	public Axis getXValueAxis( ) { return axis( "x value" ); }
	public Axis getYValueAxis( ) { return axis( "y value" ); }
}
