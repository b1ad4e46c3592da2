/*
 * Stand-in for an outside API (the XLSX output model): the sort orders of a pivot field.
 */
package com.obvivio.spreadsheet.impl.output.pivot;

public enum SortOrder
{
	ascending, descending
}
