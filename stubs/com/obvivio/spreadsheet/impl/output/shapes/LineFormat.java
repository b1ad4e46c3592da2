/*
 * Stand-in for an outside API (the XLSX output model): the format of a line (border, gridline, series line).
 */
package com.obvivio.spreadsheet.impl.output.shapes;

public class LineFormat
{

	private final Fill fill = new Fill( );
	private int width;
	private LineDashStyle dashType;

	public Fill getFill( ) { return fill; }
	public void setWidth( int width ) { this.width = width; }
	public int getWidth( ) { return width; }
	public void setDashType( LineDashStyle dashType ) { this.dashType = dashType; }
	public LineDashStyle getDashType( ) { return dashType; }

	@Override
	public String toString( ) { return "line " + fill + " " + width + " " + dashType; }
}
