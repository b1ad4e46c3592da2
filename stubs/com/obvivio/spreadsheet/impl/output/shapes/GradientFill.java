/*
 * Stand-in for an outside API (the XLSX output model): a two-colour gradient and its angle.
 */
package com.obvivio.spreadsheet.impl.output.shapes;

import com.obvivio.spreadsheet.impl.output.drawing.Color;

public class GradientFill
{

	private final Color start, end;
	private final int angle;

	public GradientFill( Color start, Color end, int angle )
	{
		this.start = start;
		this.end = end;
		this.angle = angle;
	}

	public Color getStart( ) { return start; }
	public Color getEnd( ) { return end; }
	public int getAngle( ) { return angle; }

	@Override
	public String toString( ) { return "gradient " + start + "-" + end + " " + angle; }
}
