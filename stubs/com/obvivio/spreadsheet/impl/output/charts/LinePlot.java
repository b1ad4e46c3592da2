/*
 * Stand-in for an outside API (the XLSX output model): a plot of lines.
 */
package com.obvivio.spreadsheet.impl.output.charts;

public class LinePlot extends Plot
{

	public LinePlot( Values categories ) { super( categories ); }

	public LineSeries addSeries( Value name, Values values ) { return add( new LineSeries( name, values ) ); }
	public Axis getCategoryAxis( ) { return axis( "category" ); }
	public Axis getValueAxis( ) { return axis( "value" ); }
	public Axis getSeriesAxis( ) { return axis( "series" ); }
	public void useSecondaryAxis( ) { secondaryAxis = true; }
}
