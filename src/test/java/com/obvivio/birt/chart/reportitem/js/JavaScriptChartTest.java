/*
 * Renders each JS example to html through the shared engine and checks that the page builds a
 * client chart whose options carry the expected Highcharts type and a data fragment. Most tests go
 * through assertOptions. The gantt test first saves a variant design with a second value axis and
 * renders it by that name. pageDrawsTheChart loads the written page in HtmlUnit so the client
 * library really draws the svg.
 */
package com.obvivio.birt.chart.reportitem.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.eclipse.birt.chart.model.ChartWithAxes;
import org.eclipse.birt.chart.model.component.Axis;
import org.eclipse.birt.chart.model.type.GanttSeries;
import org.junit.Test;

import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.html.DomElement;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.obvivio.birt.chart.reportitem.Engine;

/**
 * JS charts in html: each generator writes the example's data into the Highcharts options,
 * and the client library draws the page.
 */
public class JavaScriptChartTest
{

	/**
	 * Plain substring checks on the page text, so a fragment must match key order and number
	 * formatting exactly as written, such as 95 rather than 95.0.
	 */
	private static void assertOptions( String example, String type,
			String data ) throws Exception
	{
		String html = Engine.html( example );
		assertTrue( html, html.contains( "new actuate.report.HTML5Chart.ClientChart(options,settings)" ) );
		assertTrue( html, html.contains( "\"type\":\"" + type + "\"" ) );
		assertTrue( html, html.contains( data ) );
	}

	@Test
	public void axesChart( ) throws Exception
	{
		assertOptions( "js-bar", "column", "\"data\":[{\"y\":95},{\"y\":130.75},{\"y\":60.5}]" );
	}

	@Test
	public void pieChart( ) throws Exception
	{
		assertOptions( "js-pie", "pie", "{\"name\":\"Pears\",\"y\":211," );
	}

	@Test
	public void meterChart( ) throws Exception
	{
		assertOptions( "js-meter", "gauge", "\"data\":[{\"name\":\"Apples\",\"y\":215.5," );
	}

	@Test
	public void radarChart( ) throws Exception
	{
		assertOptions( "js-radar", "line", "{\"name\":\"Plums\",\"y\":105.5," );
	}

	@Test
	public void stockChart( ) throws Exception
	{
		assertOptions( "js-stock", "candlestick", "{\"high\":14,\"low\":11,\"x\":1425427200000,\"close\":13.5,\"open\":11.5}" );
	}

	@Test
	public void ganttChart( ) throws Exception
	{
		assertOptions( "js-gantt", "gantt", "{\"high\":1424390400000,\"task\":\"Build\",\"low\":1421280000000}" );
		// A second value axis, whose gantt series shows its start markers
		Engine.variant( "js-gantt", "js-gantt-axes", cm -> {
			// The associated axis is copied, so its gantt series can be changed without touching
			// the first value axis, and marking the copy non-primary makes it the second value
			// axis.
			Axis xAxis = ( (ChartWithAxes) cm ).getAxes( ).get( 0 );
			Axis yAxis = xAxis.getAssociatedAxes( ).get( 0 ).copyInstance( );
			( (GanttSeries) yAxis.getSeriesDefinitions( ).get( 0 ).getDesignTimeSeries( ) ).getStartMarker( )
					.setVisible( true );
			yAxis.setPrimaryAxis( false );
			xAxis.getAssociatedAxes( ).add( yAxis );
		} );
		// Rendered by the variant's name; render reads it from target/test-out because no example
		// of that name exists.
		String html = Engine.html( "js-gantt-axes" );
		assertTrue( html, html.contains( "\"symbol\":\"triangle-left\"" ) );
	}

	@Test
	public void bubbleChart( ) throws Exception
	{
		// Here the size z equals y, so each point carries the same value twice.
		assertOptions( "js-bubble", "bubble", "{\"y\":130.75,\"z\":130.75}" );
		assertTrue( Engine.html( "js-bubble" ).contains( "\"customPointFormat\":\"(Y: {point.y}, Size: {point.z})\"" ) );
	}

	@Test
	public void differenceChart( ) throws Exception
	{
		assertOptions( "js-difference", "areasplinerange", "{\"high\":11.5,\"low\":13.5}" );
	}

	/**
	 * The rendered page loads the client library through the viewer's detectJSLib and draws
	 * the columns, categories and legend.
	 */
	@Test
	public void pageDrawsTheChart( ) throws Exception
	{
		// Renders first so that target/test-out/js-bar.html exists before HtmlUnit loads it.
		Engine.html( "js-bar" );
		WebClient client = new WebClient( BrowserVersion.FIREFOX_17 );
		HtmlPage page = client.getPage( new java.io.File( "target/test-out/js-bar.html" ).toURI( )
				.toURL( ) );
		// Waits up to 10000 ms for the page's scripts, which draw the svg after the page has
		// loaded.
		client.waitForBackgroundJavaScript( 10000 );
		DomElement svg = page.getElementsByTagName( "svg" ).get( 0 );
		String xml = svg.asXml( );
		String text = svg.asText( );
		// Counts rect elements inside g elements whose class holds "highcharts-series " with its
		// trailing space, which keeps out classes that only begin with that word.
		int columns = page.getByXPath( "//*[local-name()='g'][contains(@class,'highcharts-series ')]/*[local-name()='rect']" )
				.size( );
		// Everything the asserts need is already read into strings and a count, so the windows can
		// be closed before asserting.
		client.closeAllWindows( );
		// Two series over three categories give 2 × 3 = 6 columns.
		assertEquals( 6, columns );
		for ( String label : new String[]{
				"Apples", "Plums", "North", "South", "Sales by product", "130.75"
		} )
		{
			assertTrue( text, text.contains( label ) );
		}
		assertTrue( xml, !xml.contains( "NaN" ) );
	}
}
