/*
 * Stand-in for an outside API (the XLSX output model): the labels of an axis (or, as DataLabels, of a series).
 */
package com.obvivio.spreadsheet.impl.output.charts;

import com.obvivio.spreadsheet.impl.output.shapes.ShapeFormat;
import com.obvivio.spreadsheet.impl.output.shapes.TextFormat;

public class Labels
{

	private final TextFormat textFormat = new TextFormat( );
	private final ShapeFormat frameFormat = new ShapeFormat( );
	private String numberFormat;

	public TextFormat getTextFormat( ) { return textFormat; }
	public ShapeFormat getFrameFormat( ) { return frameFormat; }
	public void setNumberFormat( String numberFormat ) { this.numberFormat = numberFormat; }
	public String getNumberFormat( ) { return numberFormat; }
}
