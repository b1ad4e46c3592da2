/*
 * Stand-in for an outside API (the XLSX output model): creates the values handed to plots and series.
 */
package com.obvivio.spreadsheet.impl.output.charts;

public class Factory
{

	public static Value createValue( String text, boolean formula ) { return new Value( text, formula ); }
	public static Values createValues( String formula ) { return new Values( formula ); }
	public static Values createValues( String[] items ) { return new Values( items ); }
}
