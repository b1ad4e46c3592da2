/*
 * Stand-in for an outside API (the XLSX output model): a radar plot.
 */
package com.obvivio.spreadsheet.impl.output.charts;

import com.obvivio.spreadsheet.impl.output.shapes.ShapeFormat;

public class RadarPlot extends Plot
{

	private final ShapeFormat format = new ShapeFormat( );

	public RadarPlot( Values categories ) { super( categories ); }

	public RadarSeries addSeries( Value name, Values values ) { return add( new RadarSeries( name, values ) ); }
	public Axis getCategoryAxis( ) { return axis( "category" ); }
	public Axis getValueAxis( ) { return axis( "value" ); }
	public ShapeFormat getFormat( ) { return format; }
}
