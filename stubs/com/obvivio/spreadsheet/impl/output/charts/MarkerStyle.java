/*
 * Stand-in for an outside API (the XLSX output model): the marker styles.
 */
package com.obvivio.spreadsheet.impl.output.charts;

public enum MarkerStyle
{
	plus, triangle, square, circle, picture, diamond, star, x
}
