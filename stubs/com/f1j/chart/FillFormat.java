/*
 * Stand-in for an outside API (the fill part of a spreadsheet chart format), written from its
 * callers in this project: it holds what is set.
 */
package com.f1j.chart;

/**
 * Fill of a chart element.
 */
public class FillFormat
{

	private boolean visible = true;
	private boolean solid;
	private boolean maintainRGBValues;
	private int foreColor;
	private double opacity = 1;

	FillFormat( )
	{
	}

	FillFormat( FillFormat source )
	{
		visible = source.visible;
		solid = source.solid;
		maintainRGBValues = source.maintainRGBValues;
		foreColor = source.foreColor;
		opacity = source.opacity;
	}

	public void maintainRGBValues( boolean maintain )
	{
		maintainRGBValues = maintain;
	}

	/**
	 * Makes the fill a visible solid fill.
	 */
	public void setSolid( )
	{
		solid = true;
		visible = true;
	}

	public boolean isSolid( )
	{
		return solid;
	}

	/**
	 * @param rgb
	 *            the colour as 0xRRGGBB
	 */
	public void setForeColor( int rgb )
	{
		foreColor = rgb;
	}

	public int getForeColor( )
	{
		return foreColor;
	}

	/**
	 * @param opacity
	 *            0 (transparent) to 1 (opaque)
	 */
	public void setOpacity( double opacity )
	{
		this.opacity = opacity;
	}

	public double getOpacity( )
	{
		return opacity;
	}

	public void setVisible( boolean visible )
	{
		this.visible = visible;
	}

	public boolean isVisible( )
	{
		return visible;
	}
}
