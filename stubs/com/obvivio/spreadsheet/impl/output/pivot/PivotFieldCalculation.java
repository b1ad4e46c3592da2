/*
 * Stand-in for an outside API (the XLSX output model): how a pivot data field shows its values.
 */
package com.obvivio.spreadsheet.impl.output.pivot;

public enum PivotFieldCalculation
{
	percentOfRow, percentOfColumn
}
