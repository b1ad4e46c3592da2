package com.obvivio.birt.chart.reportitem.js;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import com.obvivio.birt.chart.reportitem.example.ExcelChartEmitter;
import com.obvivio.birt.chart.reportitem.example.ExcelChartExample;

public class JavaScriptChartSVGTest
{

	/**
	 * Outside html a JS chart is drawn on the server: the image the emitter receives is the SVG
	 * of the chart, with its columns and labels laid out.
	 */
	@Test
	public void serverSideSVG( ) throws Exception
	{
		String out = ExcelChartExample.render( "examples/js-bar.rptdesign",
				"xlsx",
				"PNG;GIF;JPG;BMP;SVG",
				Collections.<String, Object> emptyMap( ) );
		assertTrue( out, out.startsWith( "image image/svg+xml, " ) );
		String svg = new String( ExcelChartEmitter.getImage( ), "UTF-8" );
		assertTrue( svg, svg.startsWith( "<svg" ) );
		assertTrue( svg, svg.split( "<rect fill=\"#f2586a\"" ).length > 3 );
		for ( String label : new String[]{
				"Apples", "Plums", "South", "Sales by product", "130.75", "Amount"
		} )
		{
			assertTrue( label, svg.contains( label ) );
		}
		assertFalse( svg, svg.contains( "NaN" ) );
		// A timeout gives the notice, and the page's JavaScript threads end
		ExcelChartExample.render( "examples/js-bar.rptdesign",
				"xlsx",
				"PNG;GIF;JPG;BMP;SVG",
				Collections.<String, Object> singletonMap( "BIRT_CHART_CONVERT_TO_IMAGE_TIME_OUT", "1" ) );
		svg = new String( ExcelChartEmitter.getImage( ), "UTF-8" );
		assertTrue( svg, svg.contains( "Timeout value is currently set to 1 ms." ) );
		for ( Thread thread : Thread.getAllStackTraces( ).keySet( ) )
		{
			if ( thread.getName( ).startsWith( "JS executor" ) )
			{
				thread.join( 5000 );
				assertFalse( thread.getName( ), thread.isAlive( ) );
			}
		}
	}
}
