/*
 * Stand-in for an outside API (the XLSX output model): a flat chart; it also takes the plots that only
 * exist in two dimensions.
 */
package com.obvivio.spreadsheet.impl.output.charts;

public class Chart2D extends Chart
{

	public Chart2D( int startRow, int startColumn, int endRow, int endColumn ) { super( startRow, startColumn, endRow, endColumn ); }

	public BubblePlot addBubblePlot( ) { return add( new BubblePlot( ) ); }
	public ScatterPlot addScatterPlot( ) { return add( new ScatterPlot( ) ); }
	public DoughnutPlot addDoughnutPlot( Values categories ) { return add( new DoughnutPlot( categories ) ); }
	public RadarPlot addRadarPlot( Values categories ) { return add( new RadarPlot( categories ) ); }
	public StockPlot addStockPlot( Values categories ) { return add( new StockPlot( categories ) ); }
}
