/*
 * Stand-in for an outside API (the XLSX output model): where an axis crosses the other one.
 */
package com.obvivio.spreadsheet.impl.output.charts;

public enum AxisCrosses
{
	min, max
}
