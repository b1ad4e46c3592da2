/*
 * The test runs the converter on an example design older than 2.5.3. It then checks the written
 * file for the series shadow property set to true.
 */
package com.obvivio.birt.chart.reportitem;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class ActuateChartConverterTest
{

	/**
	 * A chart model older than 2.5.3 gets series shadows, as charts of that version drew them.
	 */
	@Test
	public void oldChartGetsSeriesShadow( ) throws Exception
	{
		Engine.get( );
		File out = new File( "target/test-out/converted.rptdesign" );
		// The output folder may not exist yet.
		out.getParentFile( ).mkdirs( );
		new ActuateChartConverter( ).convert( "examples/old-chart.rptdesign", out.getPath( ) );
		// All whitespace is removed, so the match holds whatever indentation and line breaks the
		// writer uses.
		String design = new String( Files.readAllBytes( out.toPath( ) ), StandardCharsets.UTF_8 ).replaceAll( "\\s+",
				"" );
		assertTrue( design, design.contains( "<Name>jschart.series.shadow</Name><Value>true</Value>" ) );
	}
}
