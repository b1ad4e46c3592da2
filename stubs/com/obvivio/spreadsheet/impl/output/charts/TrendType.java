/*
 * Stand-in for an outside API (the XLSX output model): the kinds of trend line.
 */
package com.obvivio.spreadsheet.impl.output.charts;

public enum TrendType
{
	poly
}
