/*
 * Stand-in for an outside API (the XLSX output model): the summary functions of a pivot data field.
 */
package com.obvivio.spreadsheet.impl.output.pivot;

public enum ConsolidationFunction
{
	sum, count, average, max, min, stdDev, var
}
