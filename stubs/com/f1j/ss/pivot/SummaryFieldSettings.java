/*
 * Stand-in for an outside API (the settings of a pivot data field), written from its callers in
 * this project: it holds what is set.
 */
package com.f1j.ss.pivot;

import com.f1j.util.NumberFormat;

/**
 * How a data field summarises its source field: name, function, calculation and number format.
 * Fields hand out copies and copy what is set back.
 */
public class SummaryFieldSettings extends BaseFieldSettings
{

	/**
	 * Calculations shown instead of the plain summary.
	 */
	public enum ECalculationType
	{
		ePercentOfRow, ePercentOfColumn
	}

	private String name;
	private EFunctionType function = EFunctionType.eSum;
	private ECalculationType calculation;
	private NumberFormat numberFormat = new NumberFormat( );

	SummaryFieldSettings( String name )
	{
		this.name = name;
	}

	SummaryFieldSettings( SummaryFieldSettings source )
	{
		name = source.name;
		function = source.function;
		calculation = source.calculation;
		numberFormat = new NumberFormat( source.numberFormat );
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public String getName( )
	{
		return name;
	}

	public void setFunction( EFunctionType function )
	{
		this.function = function;
	}

	public EFunctionType getFunction( )
	{
		return function;
	}

	public void setCalculation( ECalculationType calculation )
	{
		this.calculation = calculation;
	}

	/**
	 * @return the calculation, or null for the plain summary
	 */
	public ECalculationType getCalculation( )
	{
		return calculation;
	}

	/**
	 * @return a copy of the number format
	 */
	public NumberFormat getNumberFormat( )
	{
		return new NumberFormat( numberFormat );
	}

	public void setNumberFormat( NumberFormat format )
	{
		numberFormat = new NumberFormat( format );
	}
}
