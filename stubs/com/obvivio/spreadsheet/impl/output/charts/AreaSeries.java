/*
 * Stand-in for an outside API (the XLSX output model): a series of an area plot.
 */
package com.obvivio.spreadsheet.impl.output.charts;

import com.obvivio.spreadsheet.impl.output.shapes.ShapeFormat;

public class AreaSeries extends DataSeries
{

	private final ShapeFormat format = new ShapeFormat( );

	public AreaSeries( Value name, Values values ) { super( name, values ); }

	public ShapeFormat getFormat( ) { return format; }
}
