/*
 * Stand-in for an outside API (the XLSX output model): the format of a text: font, alignment, rotation.
 */
package com.obvivio.spreadsheet.impl.output.shapes;

import com.obvivio.spreadsheet.impl.output.Font;

public class TextFormat
{

	private final Font font = new Font( );
	private ParagraphAlignment alignment;
	private TextAnchorType anchor;
	private int rotation;
	private boolean wrap;

	public Font getFont( ) { return font; }
	public void setAlignment( ParagraphAlignment alignment ) { this.alignment = alignment; }
	public ParagraphAlignment getAlignment( ) { return alignment; }
	public void setAnchor( TextAnchorType anchor ) { this.anchor = anchor; }
	public TextAnchorType getAnchor( ) { return anchor; }
	public void setRotation( int rotation ) { this.rotation = rotation; }
	public int getRotation( ) { return rotation; }
	public void setWrap( boolean wrap ) { this.wrap = wrap; }
	public boolean isWrap( ) { return wrap; }
}
