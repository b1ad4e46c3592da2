/*
 * Stand-in for an outside API (the XLSX output model): the positions of data labels.
 */
package com.obvivio.spreadsheet.impl.output.charts;

public enum DataLabelPosition
{
	top, bottom, left, right, center, insideEnd, outsideEnd, bestFit
}
