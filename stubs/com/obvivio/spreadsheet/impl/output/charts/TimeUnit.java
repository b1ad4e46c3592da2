/*
 * Stand-in for an outside API (the XLSX output model): the time units of a date axis.
 */
package com.obvivio.spreadsheet.impl.output.charts;

public enum TimeUnit
{
	days, months, years
}
