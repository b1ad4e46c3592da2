/*
 * Stand-in for an outside API (the number part of a spreadsheet chart format), written from its
 * callers in this project: it holds a custom format string.
 */
package com.f1j.chart;

/**
 * Number format of chart values.
 */
public class NumberFormat
{

	private String customFormatLocal;

	NumberFormat( )
	{
	}

	NumberFormat( NumberFormat source )
	{
		customFormatLocal = source.customFormatLocal;
	}

	/**
	 * @param format
	 *            a custom format string in the local notation
	 */
	public void setCustomFormatLocal( String format )
	{
		customFormatLocal = format;
	}

	public String getCustomFormatLocal( )
	{
		return customFormatLocal;
	}
}
