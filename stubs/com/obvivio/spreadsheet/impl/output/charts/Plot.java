/*
 * Stand-in for an outside API (the XLSX output model): a plot of a chart. It holds its categories, its
 * series and its axes (created on first use, then the same object on every call).
 */
package com.obvivio.spreadsheet.impl.output.charts;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class Plot
{

	private final Values categories;
	private final List<Series> series = new ArrayList<Series>( );
	private final Map<String, Axis> axes = new LinkedHashMap<String, Axis>( );
	private GroupingType grouping;
	private boolean varyColors;
	boolean secondaryAxis;

	Plot( Values categories ) { this.categories = categories; }

	Axis axis( String kind ) { return axes.computeIfAbsent( kind, Axis::new ); }

	<S extends Series> S add( S added )
	{
		series.add( added );
		return added;
	}

	public void setGrouping( GroupingType grouping ) { this.grouping = grouping; }
	public GroupingType getGrouping( ) { return grouping; }
	public void setVaryColors( boolean varyColors ) { this.varyColors = varyColors; }
	public boolean isVaryColors( ) { return varyColors; }
	/** @return the categories, or null for plots without (bubble, scatter) */
	public Values getCategories( ) { return categories; }
	public List<Series> getSeries( ) { return series; }
	/** @return the axes asked for so far, by kind */
	public Map<String, Axis> getAxes( ) { return axes; }
	/** @return true when the plot was put on the secondary axes */
	public boolean isSecondaryAxis( ) { return secondaryAxis; }

	@Override
	public String toString( )
	{
		return getClass( ).getSimpleName( ) + ( categories == null ? "" : " categories " + categories )
				+ ( grouping == null ? "" : " " + grouping ) + ( secondaryAxis ? " (secondary axis)" : "" );
	}
}
