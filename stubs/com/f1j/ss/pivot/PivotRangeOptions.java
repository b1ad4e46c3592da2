/*
 * Stand-in for an outside API (the options of a spreadsheet pivot range), written from its callers
 * in this project: it holds what is set.
 */
package com.f1j.ss.pivot;

/**
 * Display options of a pivot range. A definition hands out a copy and copies what is set back.
 */
public class PivotRangeOptions
{

	private boolean alwaysDisplayItems;
	private boolean drillDownEnabled;

	PivotRangeOptions( )
	{
	}

	PivotRangeOptions( PivotRangeOptions source )
	{
		alwaysDisplayItems = source.alwaysDisplayItems;
		drillDownEnabled = source.drillDownEnabled;
	}

	public void setAlwaysDisplayItems( boolean display )
	{
		alwaysDisplayItems = display;
	}

	public boolean isAlwaysDisplayItems( )
	{
		return alwaysDisplayItems;
	}

	public void setDrillDownEnabled( boolean enabled )
	{
		drillDownEnabled = enabled;
	}

	public boolean isDrillDownEnabled( )
	{
		return drillDownEnabled;
	}
}
