/*
 * Stand-in for an outside API (the XLSX output model): the shapes of 3D bars.
 */
package com.obvivio.spreadsheet.impl.output.charts;

public enum BarShapeType
{
	box, pyramid, cylinder, cone
}
