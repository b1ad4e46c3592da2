/*
 * Stand-in for an outside API (the XLSX output model): a series of a bubble plot (x values, y values, sizes).
 */
package com.obvivio.spreadsheet.impl.output.charts;

import com.obvivio.spreadsheet.impl.output.shapes.ShapeFormat;

public class BubbleSeries extends DataSeries
{

	private final ShapeFormat format = new ShapeFormat( );

	public BubbleSeries( Value name, Values xValues, Values yValues, Values sizes ) { super( name, xValues, yValues, sizes ); }

	public ShapeFormat getFormat( ) { return format; }
}
