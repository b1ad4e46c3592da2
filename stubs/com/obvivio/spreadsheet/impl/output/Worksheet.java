/*
 * Stand-in for an outside API (the XLSX output model): a worksheet; it only holds its shapes (the charts
 * placed on it). It writes no file.
 */
package com.obvivio.spreadsheet.impl.output;

import com.obvivio.spreadsheet.impl.output.shapes.Shapes;

public class Worksheet
{

	private final Shapes shapes = new Shapes( );

	public Shapes getShapes( ) { return shapes; }
}
