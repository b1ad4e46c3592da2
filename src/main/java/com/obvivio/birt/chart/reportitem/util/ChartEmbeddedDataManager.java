package com.obvivio.birt.chart.reportitem.util;

import com.obvivio.birt.chart.reportitem.js.JSONData;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.chart.computation.DataSetIterator;
import org.eclipse.birt.chart.computation.ValueFormatter;
import org.eclipse.birt.chart.exception.ChartException;
import org.eclipse.birt.chart.extension.datafeed.BubbleEntry;
import org.eclipse.birt.chart.extension.datafeed.DifferenceEntry;
import org.eclipse.birt.chart.extension.datafeed.GanttEntry;
import org.eclipse.birt.chart.extension.datafeed.StockEntry;
import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.component.Series;
import org.eclipse.birt.chart.model.data.Query;
import org.eclipse.birt.chart.model.data.SeriesDefinition;
import org.eclipse.birt.chart.util.BigNumber;
import org.eclipse.birt.chart.util.CDateTime;
import org.eclipse.birt.chart.util.ChartUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gives the runtime data of a chart as the rows that the client chart reads as
 * settings.dataArray. Each row is keyed by the query definitions that settings.dataModel names:
 * the category query, the first query of each value series definition and, if the value series
 * are grouped, the grouping query of the first value series definition.
 */
public class ChartEmbeddedDataManager
{

	private final Chart cm;

	/**
	 * @param cm
	 *            the runtime chart, with its runtime series
	 */
	public ChartEmbeddedDataManager( Chart cm )
	{
		this.cm = cm;
	}

	/**
	 * Returns one row per category value and runtime series of the first value series
	 * definition, category by category. A row holds the category value, the value of each value
	 * series definition at that category and, if grouped, the series identifier. Numbers are
	 * written as numbers, date-times as UTC milliseconds, stock, difference, bubble and Gantt
	 * entries as arrays of their parts, and missing values as null.
	 * 
	 * @return the rows, or null if the chart has no runtime data or no defined category query
	 */
	public JSONArray createJsonData( ) throws ChartException, JSONException
	{
		List<SeriesDefinition> baseSDs = ChartUtil.getBaseSeriesDefinitions( cm );
		List<SeriesDefinition> valueSDs = ChartUtil.getAllOrthogonalSeriesDefinitions( cm );
		if ( baseSDs.isEmpty( )
				|| valueSDs.isEmpty( )
				|| baseSDs.get( 0 ).getRunTimeSeries( ).isEmpty( ) )
		{
			return null;
		}
		Query categoryQuery = baseSDs.get( 0 )
				.getDesignTimeSeries( )
				.getDataDefinition( )
				.get( 0 );
		if ( !categoryQuery.isDefined( ) )
		{
			return null;
		}

		List<Object> categories = getValues( baseSDs.get( 0 ).getRunTimeSeries( ).get( 0 ) );
		int groupCount = valueSDs.get( 0 ).getRunTimeSeries( ).size( );
		JSONObject[][] rows = new JSONObject[categories.size( )][groupCount];
		for ( int i = 0; i < categories.size( ); i++ )
		{
			for ( int g = 0; g < groupCount; g++ )
			{
				rows[i][g] = new JSONObject( ).put( categoryQuery.getDefinition( ),
						convert( categories.get( i ) ) );
			}
		}

		String seriesKey = valueSDs.get( 0 ).getQuery( ).getDefinition( );
		for ( int k = 0; k < valueSDs.size( ); k++ )
		{
			SeriesDefinition vsd = valueSDs.get( k );
			String valueKey = vsd.getDesignTimeSeries( )
					.getDataDefinition( )
					.get( 0 ).getDefinition( );
			for ( int g = 0; g < Math.min( groupCount, vsd.getRunTimeSeries( ).size( ) ); g++ )
			{
				Series series = vsd.getRunTimeSeries( ).get( g );
				List<Object> values = getValues( series );
				for ( int i = 0; i < Math.min( categories.size( ), values.size( ) ); i++ )
				{
					rows[i][g].put( valueKey, convert( values.get( i ) ) );
				}
				if ( k == 0 && !ChartUtil.isEmpty( seriesKey ) )
				{
					for ( int i = 0; i < categories.size( ); i++ )
					{
						rows[i][g].put( seriesKey, convert( series.getSeriesIdentifier( ) ) );
					}
				}
			}
		}

		JSONArray jsonData = new JSONArray( );
		for ( JSONObject[] categoryRows : rows )
		{
			for ( JSONObject row : categoryRows )
			{
				jsonData.put( row );
			}
		}
		return jsonData;
	}

	private static List<Object> getValues( Series series ) throws ChartException
	{
		// A runtime series always has a data set.
		List<Object> values = new ArrayList<Object>( );
		DataSetIterator it = new DataSetIterator( series.getDataSet( ) );
		while ( it.hasNext( ) )
		{
			values.add( it.next( ) );
		}
		return values;
	}

	private static Object convert( Object value )
	{
		if ( value == null )
		{
			return JSONObject.NULL;
		}
		if ( value instanceof Double )
		{
			return ValueFormatter.normalizeDouble( (Double) value );
		}
		if ( value instanceof BigNumber )
		{
			return ( (BigNumber) value ).getValue( );
		}
		if ( value instanceof CDateTime )
		{
			// The wall-clock fields read as UTC, as the chart options write date-time values
			return JSONData.JSONDateTimeData.convertCDateTimeToLong( (CDateTime) value );
		}
		if ( value instanceof StockEntry )
		{
			StockEntry entry = (StockEntry) value;
			return array( entry.getOpen( ), entry.getHigh( ), entry.getLow( ), entry.getClose( ) );
		}
		if ( value instanceof DifferenceEntry )
		{
			DifferenceEntry entry = (DifferenceEntry) value;
			return array( entry.getPositiveValue( ), entry.getNegativeValue( ) );
		}
		if ( value instanceof BubbleEntry )
		{
			BubbleEntry entry = (BubbleEntry) value;
			return array( entry.getValue( ), entry.getSize( ) );
		}
		if ( value instanceof GanttEntry )
		{
			GanttEntry entry = (GanttEntry) value;
			return array( entry.getStart( ), entry.getEnd( ), entry.getLabel( ) );
		}
		return value;
	}

	private static JSONArray array( Object... values )
	{
		JSONArray array = new JSONArray( );
		for ( Object value : values )
		{
			array.put( convert( value ) );
		}
		return array;
	}
}
