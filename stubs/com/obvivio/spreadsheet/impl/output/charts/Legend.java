/*
 * Stand-in for an outside API (the XLSX output model): the legend of a chart.
 */
package com.obvivio.spreadsheet.impl.output.charts;

import com.obvivio.spreadsheet.impl.output.shapes.ShapeFormat;
import com.obvivio.spreadsheet.impl.output.shapes.TextFormat;

public class Legend
{

	private final TextFormat textFormat = new TextFormat( );
	private final ShapeFormat frameFormat = new ShapeFormat( );
	private LegendPosition position;
	private boolean allowOverlay, includeInLayout = true;

	public TextFormat getTextFormat( ) { return textFormat; }
	public ShapeFormat getFrameFormat( ) { return frameFormat; }
	public void setPosition( LegendPosition position ) { this.position = position; }
	public LegendPosition getPosition( ) { return position; }
	public void setAllowOverlay( boolean allowOverlay ) { this.allowOverlay = allowOverlay; }
	public boolean isAllowOverlay( ) { return allowOverlay; }
	public void setIncludeInLayout( boolean includeInLayout ) { this.includeInLayout = includeInLayout; }
	public boolean isIncludeInLayout( ) { return includeInLayout; }

	@Override
	public String toString( ) { return "legend " + position + ( includeInLayout ? "" : " (hidden)" ); }
}
