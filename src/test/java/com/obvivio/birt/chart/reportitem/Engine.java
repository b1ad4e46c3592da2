package com.obvivio.birt.chart.reportitem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.model.api.DesignConfig;
import org.eclipse.birt.report.model.api.DesignEngine;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;

import com.ibm.icu.util.ULocale;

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
	 * Saves examples/<example>.rptdesign, each chart changed, as
	 * target/test-out/<name>.rptdesign, which render takes by that name.
	 * 
	 * @return the path of the saved design
	 */
	public static String variant( String example, String name,
			Consumer<Chart> change ) throws Exception
	{
		get( );
		ReportDesignHandle design = new DesignEngine( new DesignConfig( ) ).newSessionHandle( ULocale.ENGLISH )
				.openDesign( "examples/" + example + ".rptdesign" );
		for ( Object item : design.getBody( ).getContents( ) )
		{
			if ( item instanceof ExtendedItemHandle )
			{
				change.accept( (Chart) ( (ExtendedItemHandle) item ).getReportItem( )
						.getProperty( "chart.instance" ) );
			}
		}
		String path = "target/test-out/" + name + ".rptdesign";
		design.saveAs( path );
		return path;
	}

	/**
	 * Renders examples/<name>.rptdesign, or a variant of that name, into
	 * target/test-out/<name>.<format>.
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
		String design = "examples/" + name + ".rptdesign";
		ReportRunner.render( get( ),
				new File( design ).exists( ) ? design : "target/test-out/" + name + ".rptdesign",
				out,
				context );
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
