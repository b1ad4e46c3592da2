/*
 * Stand-in for an outside API (the XLSX output model): a plot of areas.
 */
package com.obvivio.spreadsheet.impl.output.charts;

public class AreaPlot extends Plot
{

	public AreaPlot( Values categories ) { super( categories ); }

	public AreaSeries addSeries( Value name, Values values ) { return add( new AreaSeries( name, values ) ); }
	public Axis getCategoryAxis( ) { return axis( "category" ); }
	public Axis getValueAxis( ) { return axis( "value" ); }
	public Axis getSeriesAxis( ) { return axis( "series" ); }
	public void useSecondaryAxis( ) { secondaryAxis = true; }
}
