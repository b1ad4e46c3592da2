/*
 * Stand-in for an outside API (the XLSX output model): a scatter plot; each series brings its x values.
 */
package com.obvivio.spreadsheet.impl.output.charts;

public class ScatterPlot extends Plot
{

	public ScatterPlot( ) { super( null ); }

	public ScatterSeries addSeries( Value name, Values xValues, Values yValues ) { return add( new ScatterSeries( name, xValues, yValues ) ); }
	public Axis getXValueAxis( ) { return axis( "x value" ); }
	public Axis getYValueAxis( ) { return axis( "y value" ); }
}
