/*
 * Stand-in for an outside API (the XLSX output model): how a chart shows blank cells.
 */
package com.obvivio.spreadsheet.impl.output.charts;

public enum DisplayBlanksAs
{
	gap, span
}
