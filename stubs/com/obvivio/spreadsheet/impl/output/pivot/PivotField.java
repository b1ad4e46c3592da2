/*
 * Stand-in for an outside API (the XLSX output model): a field of a pivot table; it holds what is set.
 */
package com.obvivio.spreadsheet.impl.output.pivot;

public class PivotField
{

	private String name;
	private ConsolidationFunction function;
	private PivotFieldCalculation calculation;
	private String numberFormat;
	private SortOrder sortOrder;
	private String sortField;

	public PivotField( String name ) { this.name = name; }

	public void setName( String name ) { this.name = name; }
	public String getName( ) { return name; }
	public void setFunction( ConsolidationFunction function ) { this.function = function; }
	public ConsolidationFunction getFunction( ) { return function; }
	public void setCalculation( PivotFieldCalculation calculation ) { this.calculation = calculation; }
	public PivotFieldCalculation getCalculation( ) { return calculation; }
	public void setNumberFormat( String numberFormat ) { this.numberFormat = numberFormat; }
	public String getNumberFormat( ) { return numberFormat; }

	/**
	 * Sorts the items of this field by the values of the named field.
	 */
	public void autoSort( SortOrder sortOrder, String sortField )
	{
		this.sortOrder = sortOrder;
		this.sortField = sortField;
	}

	public SortOrder getSortOrder( ) { return sortOrder; }
	public String getSortField( ) { return sortField; }

	@Override
	public String toString( ) { return name; }
}
