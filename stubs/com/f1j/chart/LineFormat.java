/*
 * Stand-in for an outside API (the line part of a spreadsheet chart format), written from its
 * callers in this project: it holds what is set.
 */
package com.f1j.chart;

/**
 * Line of a chart element: automatic, a custom colour, or none.
 */
public class LineFormat
{

	public static final short eNone = 0;
	public static final short eLineSolid = 0;
	public static final short eLineDash = 1;
	public static final short eLineDot = 2;
	public static final short eLineDashDot = 3;
	public static final short eHairline = 0;
	public static final short eNarrow = 1;
	public static final short eMedium = 2;
	public static final short eWide = 3;

	private static final short AUTOMATIC = 1;
	private static final short CUSTOM = 2;

	private short type = AUTOMATIC;
	private int color;
	private short style;
	private short weight;

	LineFormat( )
	{
	}

	LineFormat( LineFormat source )
	{
		type = source.type;
		color = source.color;
		style = source.style;
		weight = source.weight;
	}

	/**
	 * Draws the line in the given colour (0xRRGGBB).
	 */
	public void setColor( int rgb )
	{
		type = CUSTOM;
		color = rgb;
	}

	public int getColor( )
	{
		return color;
	}

	/**
	 * Hides the line.
	 */
	public void setNone( )
	{
		type = eNone;
	}

	public void setType( short type )
	{
		this.type = type;
	}

	/**
	 * @return whether the line is hidden
	 */
	public boolean isNone( )
	{
		return type == eNone;
	}

	public void setStyle( short style )
	{
		this.style = style;
	}

	public short getStyle( )
	{
		return style;
	}

	public void setWeight( short weight )
	{
		this.weight = weight;
	}

	public short getWeight( )
	{
		return weight;
	}
}
