/*
 * Parses the JSON that ClientDataExample.toJSON builds from a design and a data set, and checks
 * values in its options and settings parts for a bar and a pie example. Engine.get runs first so
 * the shared report engine is started before either design is read.
 */
package com.obvivio.birt.chart.reportitem.js;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

import com.obvivio.birt.chart.reportitem.Engine;
import com.obvivio.birt.chart.reportitem.example.ClientDataExample;

/**
 * The chart's options and settings as one JSON document, for line/bar and pie charts.
 */
public class ClientDataJSONTest
{

	@Test
	public void barAndPie( ) throws Exception
	{
		Engine.get( );
		JSONObject bar = new JSONObject( ClientDataExample.toJSON( "examples/js-bar.rptdesign",
				ClientDataExample.SALES ) );
		// Index 1 is the second series, South, and its second point is the one that must hold
		// 130.75.
		JSONObject south = bar.getJSONObject( "options" ).getJSONArray( "series" ).getJSONObject( 1 );
		assertEquals( "South", south.getString( "name" ) );
		assertEquals( 130.75, south.getJSONArray( "data" ).getJSONObject( 1 ).getDouble( "y" ), 0 );
		assertEquals( "row[\"REGION\"]",
				bar.getJSONObject( "settings" ).getJSONObject( "dataModel" ).getString( "series" ) );

		JSONObject pie = new JSONObject( ClientDataExample.toJSON( "examples/js-pie.rptdesign",
				ClientDataExample.SALES_BY_PRODUCT ) );
		// The pie has one series; its data entries are the slices, and the second one is Pears.
		JSONObject pears = pie.getJSONObject( "options" )
				.getJSONArray( "series" )
				.getJSONObject( 0 )
				.getJSONArray( "data" )
				.getJSONObject( 1 );
		assertEquals( "Pears", pears.getString( "name" ) );
		assertEquals( 211, pears.getDouble( "y" ), 0 );
	}
}
