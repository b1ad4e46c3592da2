/*
 * Stand-in for an outside API (the XLSX output model): a single value (a series name) as it was given.
 */
package com.obvivio.spreadsheet.impl.output.charts;

public class Value
{

	private final String text;
	private final boolean formula;

	public Value( String text, boolean formula )
	{
		this.text = text;
		this.formula = formula;
	}

	public String getText( ) { return text; }
	/** @return the flag given at creation (taken to mean: the text is a cell reference) */
	public boolean isFormula( ) { return formula; }

	@Override
	public String toString( ) { return text; }
}
