/*
 * Stand-in for an outside API (the XLSX output model): a stock plot of high, low, open and close series.
 */
package com.obvivio.spreadsheet.impl.output.charts;

import com.obvivio.spreadsheet.impl.output.shapes.LineFormat;
import com.obvivio.spreadsheet.impl.output.shapes.ShapeFormat;

public class StockPlot extends Plot
{

	private final ShapeFormat upBarFormat = new ShapeFormat( ), downBarFormat = new ShapeFormat( );
	private final LineFormat highLowLineFormat = new LineFormat( );

	public StockPlot( Values categories ) { super( categories ); }

	public LineSeries addHighSeries( Value name, Values values ) { return add( new LineSeries( name, values ) ); }
	public LineSeries addLowSeries( Value name, Values values ) { return add( new LineSeries( name, values ) ); }
	public LineSeries addOpenSeries( Value name, Values values ) { return add( new LineSeries( name, values ) ); }
	public LineSeries addCloseSeries( Value name, Values values ) { return add( new LineSeries( name, values ) ); }
	public Axis getCategoryAxis( ) { return axis( "category" ); }
	public Axis getValueAxis( ) { return axis( "value" ); }
	public ShapeFormat getUpBarFormat( ) { return upBarFormat; }
	public ShapeFormat getDownBarFormat( ) { return downBarFormat; }
	public LineFormat getHighLowLineFormat( ) { return highLowLineFormat; }
}
