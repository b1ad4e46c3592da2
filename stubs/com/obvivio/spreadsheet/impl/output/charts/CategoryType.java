/*
 * Stand-in for an outside API (the XLSX output model): the kinds of category axis scale.
 */
package com.obvivio.spreadsheet.impl.output.charts;

public enum CategoryType
{
	automaticScale, categoryScale, timeScale
}
