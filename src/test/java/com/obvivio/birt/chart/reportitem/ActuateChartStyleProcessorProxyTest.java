package com.obvivio.birt.chart.reportitem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.IRenderTask;
import org.eclipse.birt.report.engine.api.IReportDocument;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IRunTask;
import org.junit.Test;

/**
 * Themes and data-set formats as the engine applies them through the project's style processor
 * proxy.
 */
public class ActuateChartStyleProcessorProxyTest
{

	private static boolean hasColor( BufferedImage image, int rgb )
	{
		for ( int x = 0; x < image.getWidth( ); x++ )
		{
			for ( int y = 0; y < image.getHeight( ); y++ )
			{
				if ( ( image.getRGB( x, y ) & 0xFFFFFF ) == rgb )
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A chart-model theme gives its palette, title colour and a format from a named style where
	 * the chart has none; the chart keeps its own background.
	 */
	@Test
	public void chartModelThemeFillsWhatTheChartLeavesUnset( ) throws Exception
	{
		String html = Engine.html( "theme-model" );
		assertTrue( html, html.contains( "title=\"1,250.5 EUR\"" ) );
		Matcher m = Pattern.compile( "src=\"(images/[^\"]+\\.png)\"" ).matcher( html );
		assertTrue( html, m.find( ) );
		BufferedImage png = ImageIO.read( new File( "target/test-out", m.group( 1 ) ) );
		assertTrue( hasColor( png, 0x2E8B57 ) );
		assertTrue( hasColor( png, 0x8B0000 ) );
		assertEquals( 0xFFFFFF, png.getRGB( 2, 2 ) & 0xFFFFFF );
	}

	/**
	 * A JS theme's options are the base of the chart's options, and its script goes to the
	 * client as the theme script; the chart's own title wins.
	 */
	@Test
	public void jsThemeGivesOptionsAndScript( ) throws Exception
	{
		String html = Engine.html( "theme-js" );
		assertTrue( html, html.contains( "\"backgroundColor\":\"#FFFACD\"" ) );
		assertTrue( html, html.contains( "\"color\":\"#8B0000\"" ) );
		assertTrue( html, html.contains( "\"text\":\"Sales by product\"" ) );
		assertFalse( html, html.contains( "Theme title" ) );
		assertTrue( html, html.contains( "\"themeScript\":{\nbeforeRendering: function(options) {\n  options.subtitle" ) );
	}

	/**
	 * The bound data set's column format reaches the data points.
	 */
	@Test
	public void dataSetColumnFormat( ) throws Exception
	{
		String html = Engine.html( "data-set-format" );
		assertTrue( html, html.contains( "title=\"1,250.50\"" ) );
		assertTrue( html, html.contains( "title=\"2,045.00\"" ) );
	}

	/**
	 * Written into a report document, the library style that a library theme names is kept and,
	 * as the design has a style of that name, the theme follows its new name.
	 */
	@Test
	public void libraryThemeStylesSurviveTheReportDocument( ) throws Exception
	{
		IReportEngine engine = Engine.get( );
		IRunTask run = engine.createRunTask( engine.openReportDesign( "examples/theme-library.rptdesign" ) );
		run.run( "target/test-out/theme-library.rptdocument" );
		run.close( );
		IReportDocument document = engine.openReportDocument( "target/test-out/theme-library.rptdocument" );
		IRenderTask render = engine.createRenderTask( document );
		HTMLRenderOption option = new HTMLRenderOption( );
		ByteArrayOutputStream out = new ByteArrayOutputStream( );
		option.setOutputFormat( "html" );
		option.setOutputStream( out );
		render.setRenderOption( option );
		render.render( );
		render.close( );
		document.close( );
		assertTrue( out.toString( "UTF-8" ), out.toString( "UTF-8" ).contains( "title=\"1,250.5 EUR\"" ) );
	}
}
