/*
 * Stand-in for an outside API (the font part of a spreadsheet chart format), written from its
 * callers in this project: it holds what is set.
 */
package com.f1j.paint;

import com.f1j.paint.color.OfficeColor;

/**
 * Font of a chart text.
 */
public class FontFormat
{

	/**
	 * Underline styles.
	 */
	public enum EUnderline
	{
		NONE, SINGLE
	}

	private String name;
	private float sizePoints = 10;
	private boolean bold;
	private boolean italic;
	private boolean strikethrough;
	private EUnderline underline = EUnderline.NONE;
	private OfficeColor textColor;

	public FontFormat( )
	{
	}

	/**
	 * Copies the given font.
	 */
	public FontFormat( FontFormat source )
	{
		name = source.name;
		sizePoints = source.sizePoints;
		bold = source.bold;
		italic = source.italic;
		strikethrough = source.strikethrough;
		underline = source.underline;
		textColor = source.textColor;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public String getName( )
	{
		return name;
	}

	public void setSizePoints( float sizePoints )
	{
		this.sizePoints = sizePoints;
	}

	public float getSizePoints( )
	{
		return sizePoints;
	}

	public void setBold( boolean bold )
	{
		this.bold = bold;
	}

	public boolean isBold( )
	{
		return bold;
	}

	public void setItalic( boolean italic )
	{
		this.italic = italic;
	}

	public boolean isItalic( )
	{
		return italic;
	}

	public void setStrikethrough( boolean strikethrough )
	{
		this.strikethrough = strikethrough;
	}

	public boolean isStrikethrough( )
	{
		return strikethrough;
	}

	public void setUnderline( EUnderline underline )
	{
		this.underline = underline;
	}

	public EUnderline getUnderline( )
	{
		return underline;
	}

	public void setTextColor( OfficeColor color )
	{
		textColor = color;
	}

	public OfficeColor getTextColor( )
	{
		return textColor;
	}
}
