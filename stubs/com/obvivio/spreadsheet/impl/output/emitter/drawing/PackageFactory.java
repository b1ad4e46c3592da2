/*
 * Stand-in for an outside API (the XLSX output model): creates colours.
 */
package com.obvivio.spreadsheet.impl.output.emitter.drawing;

import com.obvivio.spreadsheet.impl.output.drawing.Color;

public class PackageFactory
{

	public static Color createColor( int red, int green, int blue ) { return new Color( red, green, blue ); }
}
