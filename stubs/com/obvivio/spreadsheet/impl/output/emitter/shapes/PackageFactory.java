/*
 * Stand-in for an outside API (the XLSX output model): creates gradient fills.
 */
package com.obvivio.spreadsheet.impl.output.emitter.shapes;

import com.obvivio.spreadsheet.impl.output.drawing.Color;
import com.obvivio.spreadsheet.impl.output.shapes.GradientFill;

public class PackageFactory
{

	public static GradientFill createGradientFill( Color start, Color end, int angle ) { return new GradientFill( start, end, angle ); }
}
