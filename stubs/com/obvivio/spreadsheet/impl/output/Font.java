/*
 * Stand-in for an outside API (the XLSX output model): the font of a text format; it holds what is set.
 */
package com.obvivio.spreadsheet.impl.output;

import com.obvivio.spreadsheet.impl.output.drawing.Color;

public class Font
{

	private String name;
	private float size;
	private boolean bold, italic, strikeThrough;
	private UnderlineStyle underline;
	private Color color;

	public void setName( String name ) { this.name = name; }
	public String getName( ) { return name; }
	public void setSize( float size ) { this.size = size; }
	public float getSize( ) { return size; }
	public void setBold( boolean bold ) { this.bold = bold; }
	public boolean isBold( ) { return bold; }
	public void setItalic( boolean italic ) { this.italic = italic; }
	public boolean isItalic( ) { return italic; }
	public void setStrikeThrough( boolean strikeThrough ) { this.strikeThrough = strikeThrough; }
	public boolean isStrikeThrough( ) { return strikeThrough; }
	public void setUnderline( UnderlineStyle underline ) { this.underline = underline; }
	public UnderlineStyle getUnderline( ) { return underline; }
	public void setColor( Color color ) { this.color = color; }
	public Color getColor( ) { return color; }
}
