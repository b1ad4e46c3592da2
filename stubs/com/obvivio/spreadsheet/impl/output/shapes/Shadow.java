/*
 * Stand-in for an outside API (the XLSX output model): the shadow of a shape.
 */
package com.obvivio.spreadsheet.impl.output.shapes;

import com.obvivio.spreadsheet.impl.output.drawing.Color;

public class Shadow
{

	private Color color;
	private ShadowType style;

	public void setColor( Color color ) { this.color = color; }
	public Color getColor( ) { return color; }
	public void setStyle( ShadowType style ) { this.style = style; }
	public ShadowType getStyle( ) { return style; }
}
