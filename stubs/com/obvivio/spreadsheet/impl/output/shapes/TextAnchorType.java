/*
 * Stand-in for an outside API (the XLSX output model): the vertical anchors of text (top, centre, bottom).
 */
package com.obvivio.spreadsheet.impl.output.shapes;

public enum TextAnchorType
{
	t, ctr, b
}
