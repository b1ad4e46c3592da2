/*
 * Flattens the runtime series of every given series definition, in definition order, into one list
 * and walks it forward once. next returns null after the last series, and getRuntimeSeries hands
 * out the internal list itself.
 */
package com.obvivio.birt.chart.reportitem.js;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.chart.model.component.Series;
import org.eclipse.birt.chart.model.data.SeriesDefinition;

/**
 * used to iterate the runtime series
 * 
 */
public class RuntimeSeriesIterator
{

	private List<Series> runtimeSeries;
	/**
	 * Index of the last returned series; -1 means nothing has been returned yet.
	 */
	private int runtimeIndex = -1;

	public RuntimeSeriesIterator( List<SeriesDefinition> seriesDefinitions )
	{
		runtimeSeries = new ArrayList<Series>( );
		for ( SeriesDefinition vsd : seriesDefinitions )
		{
			for ( Series series : vsd.getRunTimeSeries( ) )
			{
				runtimeSeries.add( series );
			}
		}
	}

	public Series next( )
	{
		return hasNext( ) ? runtimeSeries.get( ++runtimeIndex ) : null;
	}

	public boolean hasNext( )
	{
		return 0 <= runtimeIndex + 1 && runtimeIndex + 1 < runtimeSeries.size( );
	}

	public List<Series> getRuntimeSeries( )
	{
		return runtimeSeries;
	}
}
