/*
 * Stand-in for an outside API (the XLSX output model): the dash styles of a line.
 */
package com.obvivio.spreadsheet.impl.output.shapes;

public enum LineDashStyle
{
	solid, lgDash, dot, dashDot
}
