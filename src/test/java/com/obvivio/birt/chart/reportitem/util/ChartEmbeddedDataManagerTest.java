/*
 * Builds a chart model by hand and checks how ChartEmbeddedDataManager flattens it into JSON rows.
 * Each axis gets a series definition whose first series carries the design-time query, and runtime
 * series with data sets are appended after it to mimic a generated chart. The first test expects
 * one row per category and value group, keyed by the query definitions, and the second expects
 * null when no runtime series exist.
 */
package com.obvivio.birt.chart.reportitem.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.eclipse.birt.chart.model.ChartWithAxes;
import org.eclipse.birt.chart.model.component.Axis;
import org.eclipse.birt.chart.model.component.Series;
import org.eclipse.birt.chart.model.component.impl.SeriesImpl;
import org.eclipse.birt.chart.model.data.DataSet;
import org.eclipse.birt.chart.model.data.SeriesDefinition;
import org.eclipse.birt.chart.model.data.impl.NumberDataSetImpl;
import org.eclipse.birt.chart.model.data.impl.QueryImpl;
import org.eclipse.birt.chart.model.data.impl.SeriesDefinitionImpl;
import org.eclipse.birt.chart.model.data.impl.TextDataSetImpl;
import org.eclipse.birt.chart.model.impl.ChartWithAxesImpl;
import org.eclipse.birt.chart.util.CDateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class ChartEmbeddedDataManagerTest
{

	@Test
	public void rowsOfGroupedRuntimeChart( ) throws Exception
	{
		ChartWithAxes cwa = ChartWithAxesImpl.create( );
		Axis xAxis = cwa.getPrimaryBaseAxes( )[0];
		SeriesDefinition bsd = addSeriesDefinition( xAxis, "row[\"cat\"]" );
		SeriesDefinition vsd = addSeriesDefinition( cwa.getPrimaryOrthogonalAxis( xAxis ),
				"row[\"val\"]" );
		// The value series definition's own query acts as the grouping query, and its definition
		// becomes the third key of each row.
		vsd.getQuery( ).setDefinition( "row[\"grp\"]" );

		// The runtime series, as the generator adds them: one per group of the value series
		addRuntimeSeries( bsd, null, TextDataSetImpl.create( new String[]{
				"A", null
		} ) );
		// Group identifiers of two kinds, a string and a date, check how each kind reaches the
		// row.
		addRuntimeSeries( vsd, "X", NumberDataSetImpl.create( new double[]{
				1.5, 2
		} ) );
		addRuntimeSeries( vsd, new CDateTime( 2016, 1, 31 ), NumberDataSetImpl.create( new double[]{
				3, 4
		} ) );

		// Category by category, one row per group, keyed by the query definitions
		JSONArray rows = new ChartEmbeddedDataManager( cwa ).createJsonData( );
		// Two categories times two groups give 4 rows, with the groups of one category kept
		// together before the next category starts.
		assertEquals( 4, rows.length( ) );
		assertRow( rows.getJSONObject( 0 ), "A", 1.5, "X" );
		// The date identifier is expected back as a long number, not as the date object.
		assertRow( rows.getJSONObject( 1 ), "A", 3, 1454198400000L );
		// A null category still fills its key, as JSONObject.NULL, so the row keeps all 3 keys.
		assertRow( rows.getJSONObject( 2 ), JSONObject.NULL, 2, "X" );
		assertRow( rows.getJSONObject( 3 ), JSONObject.NULL, 4, 1454198400000L );
	}

	private static void assertRow( JSONObject row, Object category, double value, Object series )
			throws JSONException
	{
		// Exactly 3 keys means no extra fields are written beside the category, value and group.
		assertEquals( 3, row.length( ) );
		assertEquals( category, row.get( "row[\"cat\"]" ) );
		assertEquals( value, row.getDouble( "row[\"val\"]" ), 0 );
		assertEquals( series, row.get( "row[\"grp\"]" ) );
	}

	@Test
	public void noDataWithoutRuntimeSeries( ) throws Exception
	{
		ChartWithAxes cwa = ChartWithAxesImpl.create( );
		Axis xAxis = cwa.getPrimaryBaseAxes( )[0];
		addSeriesDefinition( xAxis, "row[\"cat\"]" );
		addSeriesDefinition( cwa.getPrimaryOrthogonalAxis( xAxis ), "row[\"val\"]" );
		// Only the design series exist here, and none has a data set.
		assertNull( new ChartEmbeddedDataManager( cwa ).createJsonData( ) );
	}

	private static SeriesDefinition addSeriesDefinition( Axis axis, String definition )
	{
		SeriesDefinition sd = SeriesDefinitionImpl.create( );
		Series series = SeriesImpl.create( );
		series.getDataDefinition( ).add( QueryImpl.create( definition ) );
		sd.getSeries( ).add( series );
		axis.getSeriesDefinitions( ).add( sd );
		return sd;
	}

	/**
	 * The series is appended after the design series that addSeriesDefinition put first.
	 */
	private static void addRuntimeSeries( SeriesDefinition sd, Object identifier, DataSet ds )
	{
		Series series = SeriesImpl.create( );
		series.setSeriesIdentifier( identifier );
		series.setDataSet( ds );
		sd.getSeries( ).add( series );
	}
}
