/*
 * Stand-in for an outside API (the XLSX output model): the positions of tick labels.
 */
package com.obvivio.spreadsheet.impl.output.charts;

public enum TickLabelPosition
{
	low, none
}
