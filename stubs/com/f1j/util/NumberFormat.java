/*
 * Stand-in for an outside API (the number format of a spreadsheet engine's pivot fields), written
 * from its callers in this project: it holds a custom format string.
 */
package com.f1j.util;

/**
 * A number format given as a custom format string.
 */
public class NumberFormat
{

	private String customFormat;

	public NumberFormat( )
	{
	}

	/**
	 * Copies the given format.
	 */
	public NumberFormat( NumberFormat source )
	{
		customFormat = source.customFormat;
	}

	public void setCustomFormat( String format )
	{
		customFormat = format;
	}

	public String getCustomFormat( )
	{
		return customFormat;
	}
}
