/*
 * Stand-in for an outside API (the XLSX output model): the plot area of a chart.
 */
package com.obvivio.spreadsheet.impl.output.charts;

import com.obvivio.spreadsheet.impl.output.shapes.ShapeFormat;

public class PlotArea
{

	private final ShapeFormat format = new ShapeFormat( );
	private double width, height;

	public ShapeFormat getFormat( ) { return format; }
	public void setWidth( double width ) { this.width = width; }
	public double getWidth( ) { return width; }
	public void setHeight( double height ) { this.height = height; }
	public double getHeight( ) { return height; }
}
