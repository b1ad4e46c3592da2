package com.obvivio.birt.chart.reportitem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.birt.report.engine.api.IReportEngine;

/**
 * One engine for every test, started and joined to the plug-in as the start does; renders the
 * examples into target/test-out.
 */
public final class Engine
{

	private static IReportEngine engine;

	/**
	 * @return the engine, started on first use
	 */
	public static synchronized IReportEngine get( ) throws Exception
	{
		if ( engine == null )
		{
			engine = ReportRunner.startEngine( );
		}
		return engine;
	}

	/**
	 * Renders examples/<name>.rptdesign into target/test-out/<name>.<format>.
	 */
	public static File render( String name, String format,
			String... appContext ) throws Exception
	{
		Map<String, Object> context = new HashMap<String, Object>( );
		for ( int i = 0; i < appContext.length; i += 2 )
		{
			context.put( appContext[i], Boolean.valueOf( appContext[i + 1] ) );
		}
		File out = new File( "target/test-out/" + name + "." + format );
		ReportRunner.render( get( ), "examples/" + name + ".rptdesign", out, context );
		return out;
	}

	/**
	 * Renders to html and gives the page's text.
	 */
	public static String html( String name, String... appContext )
			throws Exception
	{
		return new String( Files.readAllBytes( render( name, "html", appContext ).toPath( ) ),
				StandardCharsets.UTF_8 );
	}
}
