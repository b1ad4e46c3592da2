/*
 * Stand-in for an outside API (the XLSX output model): the format of a shape: border, fill and shadow.
 */
package com.obvivio.spreadsheet.impl.output.shapes;

public class ShapeFormat
{

	private final LineFormat borderStyle = new LineFormat( );
	private final Fill fill = new Fill( );
	private final Shadow shadow = new Shadow( );

	public LineFormat getBorderStyle( ) { return borderStyle; }
	public Fill getFill( ) { return fill; }
	public Shadow getShadow( ) { return shadow; }

	@Override
	public String toString( ) { return "fill " + fill + ", border " + borderStyle; }
}
