/*
 * Stand-in for an outside API (the XLSX output model): a series of a bar or column plot.
 */
package com.obvivio.spreadsheet.impl.output.charts;

import com.obvivio.spreadsheet.impl.output.shapes.ShapeFormat;

public class BarSeries extends DataSeries
{

	private final ShapeFormat format = new ShapeFormat( );
	private BarShapeType shape;

	public BarSeries( Value name, Values values ) { super( name, values ); }

	public ShapeFormat getFormat( ) { return format; }
	public void setShape( BarShapeType shape ) { this.shape = shape; }
	public BarShapeType getShape( ) { return shape; }
}
