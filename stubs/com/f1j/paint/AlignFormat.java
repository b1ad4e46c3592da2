/*
 * Stand-in for an outside API (the alignment part of a spreadsheet chart format), written from
 * its callers in this project: it holds what is set.
 */
package com.f1j.paint;

/**
 * Alignment and rotation of a chart text.
 */
public class AlignFormat
{

	public static final short eHorizontalLeft = 1;
	public static final short eHorizontalCenter = 2;
	public static final short eHorizontalRight = 3;
	public static final short eHorizontalJustify = 5;
	public static final short eVerticalTop = 0;
	public static final short eVerticalCenter = 1;
	public static final short eVerticalBottom = 2;
	public static final short eVerticalJustify = 3;

	private short horizontalAlignment;
	private short verticalAlignment;
	private short rotation;

	public AlignFormat( )
	{
	}

	/**
	 * Copies the given alignment.
	 */
	public AlignFormat( AlignFormat source )
	{
		horizontalAlignment = source.horizontalAlignment;
		verticalAlignment = source.verticalAlignment;
		rotation = source.rotation;
	}

	public void setHorizontalAlignment( short alignment )
	{
		horizontalAlignment = alignment;
	}

	public short getHorizontalAlignment( )
	{
		return horizontalAlignment;
	}

	public void setVerticalAlignment( short alignment )
	{
		verticalAlignment = alignment;
	}

	public short getVerticalAlignment( )
	{
		return verticalAlignment;
	}

	/**
	 * @param rotation
	 *            angle in degrees
	 */
	public void setRotation( short rotation )
	{
		this.rotation = rotation;
	}

	public short getRotation( )
	{
		return rotation;
	}
}
