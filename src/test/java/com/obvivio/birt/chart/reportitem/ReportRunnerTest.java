package com.obvivio.birt.chart.reportitem;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReportRunnerTest
{

	/**
	 * The image map starts with the project's area: the engine went through the project's
	 * factory, presentation and serializer.
	 */
	@Test
	public void imageChartGoesThroughTheProjectsPresentation( ) throws Exception
	{
		String html = Engine.html( "bar" );
		assertTrue( html,
				html.contains( "<area id=\"birt_chart\" categoryValues=\"Apples,Pears,Plums\" seriesValues=\"North,South\"/>" ) );
	}
}
