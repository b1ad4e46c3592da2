/*
 * Stand-in for an outside API (the XLSX output model): how the series of a plot are grouped.
 */
package com.obvivio.spreadsheet.impl.output.charts;

public enum GroupingType
{
	clustered, stacked, percentStacked
}
