/*
 * Stand-in for an outside API (the XLSX output model): the major or minor gridlines of an axis.
 */
package com.obvivio.spreadsheet.impl.output.charts;

import com.obvivio.spreadsheet.impl.output.shapes.LineFormat;

public class Gridlines
{

	private final LineFormat format = new LineFormat( );
	private boolean visible;

	public LineFormat getFormat( ) { return format; }
	public void setVisible( boolean visible ) { this.visible = visible; }
	public boolean isVisible( ) { return visible; }
}
