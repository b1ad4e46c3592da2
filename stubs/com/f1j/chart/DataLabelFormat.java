/*
 * Stand-in for an outside API (the data-label part of a spreadsheet chart format), written from
 * its callers in this project: it holds what is set and rejects an unknown label type.
 */
package com.f1j.chart;

import com.f1j.util.InvalidArgumentException;

/**
 * Data labels of a series: which parts they show, where, and how the parts are separated.
 */
public class DataLabelFormat
{

	public static final short ePositionAbove = 0;
	public static final short ePositionBelow = 1;
	public static final short ePositionLeft = 2;
	public static final short ePositionRight = 3;
	public static final short ePositionInside = 4;
	public static final short ePositionOutside = 5;

	/**
	 * Every label part: 1 series name, 2 category, 4 value, 8 percent.
	 */
	private static final int ALL_PARTS = 15;

	private int type;
	private short position;
	private String separator;

	DataLabelFormat( )
	{
	}

	DataLabelFormat( DataLabelFormat source )
	{
		type = source.type;
		position = source.position;
		separator = source.separator;
	}

	/**
	 * @param type
	 *            the parts to show, a combination of 1 (series name), 2 (category), 4 (value)
	 *            and 8 (percent)
	 * @throws InvalidArgumentException
	 *             when the type shows no part or names an unknown one
	 */
	public void setType( int type ) throws InvalidArgumentException
	{
		if ( type <= 0 || ( type & ~ALL_PARTS ) != 0 )
		{
			throw new InvalidArgumentException( "Invalid data label type " + type ); //$NON-NLS-1$
		}
		this.type = type;
	}

	/**
	 * @return the parts shown, 0 for none
	 */
	public int getType( )
	{
		return type;
	}

	public void setPosition( short position )
	{
		this.position = position;
	}

	public short getPosition( )
	{
		return position;
	}

	public void setSeparator( String separator )
	{
		this.separator = separator;
	}

	public String getSeparator( )
	{
		return separator;
	}
}
