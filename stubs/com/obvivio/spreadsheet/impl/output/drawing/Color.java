/*
 * Stand-in for an outside API (the XLSX output model): an RGB colour value.
 */
package com.obvivio.spreadsheet.impl.output.drawing;

public class Color
{

	private final int red, green, blue;

	public Color( int red, int green, int blue )
	{
		this.red = red;
		this.green = green;
		this.blue = blue;
	}

	public int getRed( ) { return red; }
	public int getGreen( ) { return green; }
	public int getBlue( ) { return blue; }

	@Override
	public boolean equals( Object o )
	{
		return o instanceof Color && ( (Color) o ).red == red && ( (Color) o ).green == green && ( (Color) o ).blue == blue;
	}

	@Override
	public int hashCode( ) { return ( red << 16 ) | ( green << 8 ) | blue; }

	@Override
	public String toString( ) { return String.format( "#%02X%02X%02X", red, green, blue ); }
}
