/*
 * Wraps chart data values and writes them as JSON for the JavaScript chart, either as named fields
 * of one point object (put) or as positional entries of an array (add). The static instance
 * factories pick a subclass by value type (Number, CDateTime, anything else) or, for data point
 * hints, by series type (stock, difference, Gantt, bubble), and attach the category value that
 * becomes "x" or "name". The number and date-time constructors also set flags on the shared
 * generator when a BigNumber or date-time value is seen. Date-times are written as UTC
 * milliseconds.
 */
package com.obvivio.birt.chart.reportitem.js;

import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.TimeZone;

import org.eclipse.birt.chart.computation.DataPointHints;
import org.eclipse.birt.chart.computation.ValueFormatter;
import org.eclipse.birt.chart.exception.ChartException;
import org.eclipse.birt.chart.extension.datafeed.BubbleEntry;
import org.eclipse.birt.chart.extension.datafeed.DifferenceEntry;
import org.eclipse.birt.chart.extension.datafeed.GanttEntry;
import org.eclipse.birt.chart.extension.datafeed.StockEntry;
import org.eclipse.birt.chart.model.component.Series;
import org.eclipse.birt.chart.model.type.BubbleSeries;
import org.eclipse.birt.chart.model.type.DifferenceSeries;
import org.eclipse.birt.chart.model.type.GanttSeries;
import org.eclipse.birt.chart.model.type.StockSeries;
import org.eclipse.birt.chart.util.BigNumber;
import org.eclipse.birt.chart.util.CDateTime;
import org.eclipse.birt.chart.util.ChartUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provide access to value extension of chart.
 */
public class JSONData
{

	/**
	 * Raw value, possibly null; the series subclasses cast it to their entry type.
	 */
	protected final Object value;
	protected final JavaScriptChartGenerator jsGen;
	/**
	 * Set after construction through setCategory; null means put writes neither "x" nor "name".
	 */
	protected Object categoryValue;

	public JSONData( Object value, JavaScriptChartGenerator jsGen )
	{
		this.value = value;
		this.jsGen = jsGen;
	}

	/**
	 * Return a suitable JSONData instance.
	 * 
	 * @param value
	 * @param jsGen
	 * @return
	 */
	public static JSONData instance( Object value, JavaScriptChartGenerator jsGen )
			throws ChartException
	{
		JSONData jd;
		// A null value fails every instanceof test and gets a plain JSONData.
		if ( value instanceof Number )
		{
			jd = new JSONNumberData( value, jsGen );
		}
		else if ( value instanceof CDateTime )
		{
			jd = new JSONDateTimeData( value, jsGen );
		}
		else
		{
			jd = new JSONData( value, jsGen );
		}

		return jd;
	}

	/**
	 * Return a suitable JSONData instance.
	 * 
	 * @param dph
	 * @param jsGen
	 * @param vs
	 * @return
	 */
	public static JSONData instance( DataPointHints dph,
			JavaScriptChartGenerator jsGen, Series vs ) throws ChartException
	{
		Object value = dph.getOrthogonalValue( );

		// Axes charts with a category X axis get no category, so points carry no x; other axes use
		// the base value as x; charts without axes get the formatted category name, which put
		// writes as "name".
		Object categoryValue = null;
		if ( jsGen instanceof JavaScriptChartWithAxesGenerator )
		{
			JavaScriptChartWithAxesGenerator jsAxisGen = (JavaScriptChartWithAxesGenerator) jsGen;
			// note: when generate data, we should treat the XAxis as CATEGORY
			// only if XAxis is CATEGORY
			if ( jsAxisGen.isCategoryAxis( jsAxisGen.getXAxis( ) ) )
			{
				categoryValue = null;
			}
			else
			{
				categoryValue = dph.getBaseValue( );
			}
		}
		else
		{
			categoryValue = ( (JavaScriptChartWithoutAxesGenerator) jsGen ).getFormattedCategoryName( dph );
		}

		JSONData jd;
		// The orthogonal value is cast to the entry type of the matched series; a series that fits
		// none of these types falls back to the value-type factory.
		if ( ChartUtil.isSpecifiedSeriesType( vs, StockSeries.class ) )
		{
			jd = new JSONStockData( (StockEntry) value, jsGen );
		}
		else if ( ChartUtil.isSpecifiedSeriesType( vs, DifferenceSeries.class ) )
		{
			jd = new JSONDifferenceData( (DifferenceEntry) value,
					jsGen );
		}
		else if ( ChartUtil.isSpecifiedSeriesType( vs, GanttSeries.class ) )
		{
			jd = new JSONGanttData( (GanttEntry) value, jsGen );
		}
		else if ( ChartUtil.isSpecifiedSeriesType( vs, BubbleSeries.class ) )
		{
			jd = new JSONBubbleData( (BubbleEntry) value, jsGen );
		}
		else
		{
			jd = instance( value, jsGen );
		}
		// The category is attached after the subclass is chosen, so every kind carries it.
		jd.setCategory( categoryValue );

		return jd;
	}

	public void setCategory( Object categoryValue )
	{
		this.categoryValue = categoryValue;
	}

	/**
	 * Puts this object to given json. It is <code>JSONObject.NULL</code> if no
	 * value is defined.
	 * 
	 * 'y' is the name of primary data.
	 * 
	 * @param json
	 * @throws JSONException
	 * @throws ChartException 
	 */
	public void put( JSONObject json ) throws JSONException, ChartException
	{
		put( json, "y" ); //$NON-NLS-1$
	}

	/**
	 * Puts this object to given json. It is <code>JSONObject.NULL</code> if no
	 * value is defined.
	 * 
	 * nothing is done if key is <code>null</code>
	 * 
	 * @param json
	 * @param key
	 *            json name of this object
	 * @throws JSONException
	 * @throws ChartException 
	 */
	protected void put( JSONObject json, String key ) throws JSONException, ChartException
	{
		// A null key writes nothing at all, not even the category.
		if ( key == null )
		{
			return;
		}

		if ( value == null )
		{
			json.put( key, JSONObject.NULL );
		}
		else
		{
			json.put( key, convert( value ) );
		}
		
		// A String category goes to "name"; any other category is wrapped by instance and written
		// as "x", e.g. a CDateTime category becomes milliseconds under x. The nested wrapper has
		// no category of its own, so this goes only one level deep.
		if ( categoryValue instanceof String )
		{
			json.put( "name", categoryValue );
		}
		else if ( categoryValue != null )
		{
			// note: we get 'x' value and its type from catetoryValue
			JSONData jdata = instance( categoryValue, jsGen );
			jdata.put( json, "x" );
		}
	}

	/**
	 * Appends this object to specified JSONArray.
	 * 
	 * @param jsonArray
	 * @throws ChartException
	 */
	public void add( JSONArray jsonArray ) throws ChartException
	{
		// Unlike put, the base add leaves out the category and appends only the value, with
		// JSONObject.NULL for null.
		if ( value == null )
			jsonArray.put( JSONObject.NULL );
		else
			jsonArray.put( convert( value ) );
	}

	/**
	 * Converts data value to JSON format.
	 * 
	 * @param value
	 *            original value, not null.
	 * @return
	 */
	protected Object convert( Object value )
	{
		// Callers handle null before calling, so the base version returns the value unchanged.
		return value;
	}
	
	/**
	 * Whether is a complex number data.
	 * 
	 * @return
	 */
	public boolean isComplexData()
	{
		return false;
	}

	public static class JSONNumberData extends JSONData
	{

		public JSONNumberData( Object value, JavaScriptChartGenerator jsGen )
		{
			super( value, jsGen );
			// Only BigNumber raises the generator's isBigDecimal flag; nothing here clears it
			// again.
			if ( value instanceof BigNumber )
			{
				jsGen.isBigDecimal = true;
			}
		}

		@Override
		protected Object convert( Object value )
		{
			// Subclasses call convert with null when their entry is missing, so null maps to
			// JSONObject.NULL.
			if ( value == null )
			{
				return JSONObject.NULL;
			}

			Number num = (Number) value;
			// Double values are normalized, BigNumber gives its inner value, and other Number
			// types pass through unchanged.
			if ( num instanceof Double )
			{
				// Should normalize Double instance since it is of primitive
				// type but its string format maybe long like "2.5000000001".
				// Another type float value does not need to do this thing.
				Double dValue = (Double) num;
				return ValueFormatter.normalizeDouble( dValue );
			}
			else if ( num instanceof BigNumber )
			{
				return ( (BigNumber) num ).getValue( );
			}

			return num;
		}
	}

	public static class JSONDateTimeData extends JSONData
	{

		public JSONDateTimeData( Object value, JavaScriptChartGenerator jsGen )
		{
			super( value, jsGen );
			// The flag is set for every date-time value, including Gantt data, since JSONGanttData
			// extends this class.
			jsGen.bDatetime = true;
		}

		@Override
		protected Object convert( Object value )
		{
			if ( value == null )
			{
				return JSONObject.NULL;
			}

			return convertCDateTimeToLong( (CDateTime) value );
		}

		/**
		 * Converts CDateTime to time in milliseconds. Return a number value in
		 * JSON object.
		 */
		public static Object convertCDateTimeToLong( CDateTime datetime )
		{
			// We need to keep the internal UTC calendar, here we
			// should setUTC the following dt until to return result.
			CDateTime newDate = new CDateTime( TimeZone.getTimeZone( "GMT" ) ); //$NON-NLS-1$

			if ( datetime.isFullDateTime( ) )
			{
				newDate.set( datetime.getYear( ),
						datetime.getMonth( ),
						datetime.getDay( ),
						datetime.getHour( ),
						datetime.getMinute( ),
						datetime.getSecond( ) );

				// Copying MILLISECONDS_IN_DAY carries the millisecond part of the time of day,
				// which the six-field set does not include.
				newDate.set( Calendar.MILLISECONDS_IN_DAY,
						datetime.get( Calendar.MILLISECONDS_IN_DAY ) );
			}
			else if ( datetime.isTimeOnly( ) )
			{
				// Time only
				newDate.set( 1970,
						Calendar.JANUARY,
						1,
						datetime.getHour( ),
						datetime.getMinute( ),
						datetime.getSecond( ) );

				newDate.set( Calendar.MILLISECONDS_IN_DAY,
						datetime.get( Calendar.MILLISECONDS_IN_DAY ) );
			}
			else
			{
				// Set date only to 00:00:00 point
				newDate.set( datetime.getYear( ),
						datetime.getMonth( ),
						datetime.getDay( ),
						0,
						0,
						0 );

				// Date-only values fall exactly at midnight UTC.
				newDate.set( Calendar.MILLISECONDS_IN_DAY, 0 );
			}

			return newDate.getTimeInMillis( );
		}
	}

	public static class JSONStockData extends JSONNumberData
	{

		public JSONStockData( StockEntry value, JavaScriptChartGenerator jsGen )
		{
			super( value, jsGen );
		}

		@Override
		public void put( JSONObject json ) throws JSONException, ChartException
		{
			StockEntry entry = (StockEntry) value;
			// Stock points carry x when a category exists, plus open, high, low and close, and no
			// y; a missing entry gives JSONObject.NULL in all four fields.
			if ( categoryValue != null )
			{
				JSONData jdata = instance( categoryValue, jsGen );
				jdata.put( json, "x" );
			}
			json.put( "open", convert( entry != null ? Double.valueOf( entry.getOpen( ) )
					: null ) ); //$NON-NLS-1$
			json.put( "high", convert( entry != null ? Double.valueOf( entry.getHigh( ) )
					: null ) ); //$NON-NLS-1$
			json.put( "low", convert( entry != null ? Double.valueOf( entry.getLow( ) )
					: null ) ); //$NON-NLS-1$
			json.put( "close", convert( entry != null ? Double.valueOf( entry.getClose( ) )
					: null ) ); //$NON-NLS-1$
		}

		@Override
		public void add( JSONArray jsonArray ) throws ChartException
		{
			StockEntry entry = (StockEntry) value;

			// Each point becomes its own array, [x, open, high, low, close], or four entries when
			// there is no category.
			JSONArray array = new JSONArray( );
			if (categoryValue != null)
			{
				instance( categoryValue, jsGen ).add( array );
			}
			array.put( convert( entry != null ? Double.valueOf( entry.getOpen( ) )
					: null ) );
			array.put( convert( entry != null ? Double.valueOf( entry.getHigh( ) )
					: null ) );
			array.put( convert( entry != null ? Double.valueOf( entry.getLow( ) )
					: null ) );
			array.put( convert( entry != null ? Double.valueOf( entry.getClose( ) )
					: null ) );

			jsonArray.put( array );
		}
		
		@Override
		public boolean isComplexData() {
			return true;
		}
	}

	public static class JSONDifferenceData extends JSONNumberData
	{

		public JSONDifferenceData( DifferenceEntry value,
				JavaScriptChartGenerator jsGen )
		{
			super( value, jsGen );
		}

		@Override
		public void put( JSONObject json ) throws JSONException, ChartException
		{
			DifferenceEntry entry = (DifferenceEntry) value;
			if ( categoryValue != null )
			{
				JSONData jdata = instance( categoryValue, jsGen );
				jdata.put( json, "x" );
			}
			// The positive value becomes high and the negative value becomes low.
			json.put( "high", convert( entry != null ? Double.valueOf( entry.getPositiveValue( ) )
					: null ) ); //$NON-NLS-1$
			json.put( "low", convert( entry != null ? Double.valueOf( entry.getNegativeValue( ) )
					: null ) ); //$NON-NLS-1$
		}

		@Override
		public void add( JSONArray jsonArray ) throws ChartException
		{
			DifferenceEntry entry = (DifferenceEntry) value;

			// Each point becomes [x, positive, negative], or two entries when there is no
			// category.
			JSONArray array = new JSONArray( );
			if ( categoryValue != null )
			{
				instance( categoryValue, jsGen ).add( array );
			}
			array.put( convert( entry != null ? Double.valueOf( entry.getPositiveValue( ) )
					: null ) );
			array.put( convert( entry != null ? Double.valueOf( entry.getNegativeValue( ) )
					: null ) );

			jsonArray.put( array );
		}
		
		@Override
		public boolean isComplexData() {
			return true;
		}
	}

	public static class JSONGanttData extends JSONDateTimeData
	{

		public JSONGanttData( GanttEntry value, JavaScriptChartGenerator jsGen )
		{
			super( value, jsGen );
		}

		@Override
		public void put( JSONObject json ) throws JSONException
		{
			// Gantt points write no x or name even if a category is set; low and high are start
			// and end in UTC milliseconds, and task is the entry label.
			GanttEntry entry = (GanttEntry) value;
			json.put( "low", convert( entry != null ? entry.getStart( ) : null ) ); //$NON-NLS-1$
			json.put( "high", convert( entry != null ? entry.getEnd( ) : null ) ); //$NON-NLS-1$
			json.put( "task", entry != null ? entry.getLabel( ) : JSONObject.NULL ); //$NON-NLS-1$
		}

		@Override
		public void add( JSONArray jsonArray )
		{
			GanttEntry entry = (GanttEntry) value;

			// The array form holds only start and end; the task label and category are left out.
			JSONArray array = new JSONArray( );
			array.put( convert( entry != null ? entry.getStart( ) : null ) );
			array.put( convert( entry != null ? entry.getEnd( ) : null ) );

			jsonArray.put( array );
		}
		
		@Override
		public boolean isComplexData() {
			return true;
		}
	}

	public static class JSONBubbleData extends JSONNumberData
	{

		public JSONBubbleData( BubbleEntry value, JavaScriptChartGenerator jsGen )
		{
			super( value, jsGen );
		}

		@Override
		public void put( JSONObject json ) throws JSONException, ChartException
		{
			if ( categoryValue != null )
			{
				JSONData jdata = instance( categoryValue, jsGen );
				jdata.put( json, "x" );
			}

			BubbleEntry entry = (BubbleEntry) value;
			// The bubble value becomes y and its size becomes z, both through number conversion.
			json.put( "y", convert( entry != null ? entry.getValue( ) : null ) ); //$NON-NLS-1$
			json.put( "z", convert( entry != null ? Double.valueOf( entry.getSize( ) )
					: null ) ); //$NON-NLS-1$
		}

		@Override
		public void add( JSONArray jsonArray ) throws ChartException
		{
			BubbleEntry entry = (BubbleEntry) value;

			// Each point becomes [x, value, size], or two entries when there is no category.
			JSONArray array = new JSONArray( );
			if (categoryValue != null)
			{
				instance( categoryValue, jsGen ).add( array );
			}
			
			array.put( convert( entry != null ? entry.getValue( ) : null ) );
			array.put( convert( entry != null ? Double.valueOf( entry.getSize( ) )
					: null ) );

			jsonArray.put( array );
		}

		@Override
		public boolean isComplexData() {
			return true;
		}

		
	}
}
