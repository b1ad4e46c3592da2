/*
 * Stand-in for an outside API (the XLSX output model): a plot of vertical bars (columns).
 */
package com.obvivio.spreadsheet.impl.output.charts;

public class ColumnPlot extends BarPlot
{

	public ColumnPlot( Values categories ) { super( categories ); }
}
