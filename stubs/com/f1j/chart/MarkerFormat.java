/*
 * Stand-in for an outside API (the marker part of a spreadsheet chart format), written from its
 * callers in this project: it holds what is set.
 */
package com.f1j.chart;

/**
 * Markers of a line series: automatic, custom or none.
 */
public class MarkerFormat
{

	/**
	 * Marker shapes.
	 */
	public enum EStyle
	{
		ePlus, eTriangle, eSquare, eCircle, eDownTriangle, eDiamond, eX
	}

	public static final EStyle ePlus = EStyle.ePlus;
	public static final EStyle eTriangle = EStyle.eTriangle;
	public static final EStyle eSquare = EStyle.eSquare;
	public static final EStyle eCircle = EStyle.eCircle;
	public static final EStyle eDownTriangle = EStyle.eDownTriangle;
	public static final EStyle eDiamond = EStyle.eDiamond;
	public static final EStyle eX = EStyle.eX;

	public static final short eNone = 0;
	public static final short eCustom = 2;

	private static final short AUTOMATIC = 1;

	private short type = AUTOMATIC;
	private EStyle style;
	private int sizePoints;
	private int foreColor;
	private boolean foreColorNone;

	MarkerFormat( )
	{
	}

	MarkerFormat( MarkerFormat source )
	{
		type = source.type;
		style = source.style;
		sizePoints = source.sizePoints;
		foreColor = source.foreColor;
		foreColorNone = source.foreColorNone;
	}

	public void setType( short type )
	{
		this.type = type;
	}

	public short getType( )
	{
		return type;
	}

	public void setStyle( EStyle style )
	{
		this.style = style;
	}

	public EStyle getStyle( )
	{
		return style;
	}

	public void setSizePoints( int sizePoints )
	{
		this.sizePoints = sizePoints;
	}

	public int getSizePoints( )
	{
		return sizePoints;
	}

	/**
	 * Draws the marker outline in the given colour (0xRRGGBB).
	 */
	public void setForeColor( int rgb )
	{
		foreColor = rgb;
		foreColorNone = false;
	}

	public int getForeColor( )
	{
		return foreColor;
	}

	/**
	 * Draws no marker outline.
	 */
	public void setForeColorNone( )
	{
		foreColorNone = true;
	}

	public boolean isForeColorNone( )
	{
		return foreColorNone;
	}
}
