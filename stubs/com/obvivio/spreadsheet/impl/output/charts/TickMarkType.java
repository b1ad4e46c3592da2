/*
 * Stand-in for an outside API (the XLSX output model): the kinds of tick mark.
 */
package com.obvivio.spreadsheet.impl.output.charts;

public enum TickMarkType
{
	none, cross, in, out
}
