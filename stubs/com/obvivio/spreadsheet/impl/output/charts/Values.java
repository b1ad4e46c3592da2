/*
 * Stand-in for an outside API (the XLSX output model): a range of values, held as the reference formula
 * or the list of items it was created from.
 */
package com.obvivio.spreadsheet.impl.output.charts;

import java.util.Arrays;

public class Values
{

	private final String formula;
	private final String[] items;

	public Values( String formula ) { this.formula = formula; this.items = null; }
	public Values( String[] items ) { this.formula = null; this.items = items; }

	public String getFormula( ) { return formula; }
	public String[] getItems( ) { return items; }

	@Override
	public String toString( ) { return items == null ? formula : Arrays.toString( items ); }
}
