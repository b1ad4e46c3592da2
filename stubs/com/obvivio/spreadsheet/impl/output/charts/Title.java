/*
 * Stand-in for an outside API (the XLSX output model): the title of a chart or axis.
 */
package com.obvivio.spreadsheet.impl.output.charts;

import com.obvivio.spreadsheet.impl.output.shapes.ShapeFormat;
import com.obvivio.spreadsheet.impl.output.shapes.TextFormat;

public class Title
{

	String text;
	private final TextFormat textFormat = new TextFormat( );
	private final ShapeFormat frameFormat = new ShapeFormat( );

	public String getText( ) { return text; }
	public TextFormat getTextFormat( ) { return textFormat; }
	public ShapeFormat getFrameFormat( ) { return frameFormat; }

	@Override
	public String toString( ) { return text; }
}
