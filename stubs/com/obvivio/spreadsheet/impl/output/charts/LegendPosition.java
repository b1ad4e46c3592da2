/*
 * Stand-in for an outside API (the XLSX output model): the positions of a legend.
 */
package com.obvivio.spreadsheet.impl.output.charts;

public enum LegendPosition
{
	top, bottom, left, right
}
