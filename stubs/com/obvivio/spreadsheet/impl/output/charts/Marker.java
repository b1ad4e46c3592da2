/*
 * Stand-in for an outside API (the XLSX output model): the markers of a series.
 */
package com.obvivio.spreadsheet.impl.output.charts;

import com.obvivio.spreadsheet.impl.output.shapes.ShapeFormat;

public class Marker
{

	private final ShapeFormat format = new ShapeFormat( );
	private MarkerStyle style;
	private int size;

	public ShapeFormat getFormat( ) { return format; }
	public void setStyle( MarkerStyle style ) { this.style = style; }
	public MarkerStyle getStyle( ) { return style; }
	public void setSize( int size ) { this.size = size; }
	public int getSize( ) { return size; }

	@Override
	public String toString( ) { return "marker " + style + " " + size; }
}
