package com.obvivio.birt.chart.reportitem.example;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IRunAndRenderTask;
import org.eclipse.birt.report.engine.api.RenderOption;

import com.obvivio.birt.chart.reportitem.ReportRunner;

/**
 * Renders a design to xlsx or xls through the start's engine and the example's emitter
 * (ExcelChartEmitter), and prints what the emitter wrote: the chart the Excel chart generator
 * drew on the stand-ins, or the image chart it fell back to.
 * <p>
 * Usage: <code>ExcelChartExample design.rptdesign xlsx|xls [key=value …]</code>; each key=value
 * goes into the report's app context. The supported image formats are PNG;XLS.
 */
public class ExcelChartExample
{

	private static IReportEngine engine;

	/**
	 * Runs the design and renders it with the example's emitter for the format.
	 * 
	 * @param imageFormats
	 *            the supported image formats of the render option; the Excel chart needs XLS
	 *            among them
	 * @return what the emitter wrote
	 */
	public static synchronized String render( String design, String format,
			String imageFormats, Map<String, Object> appContext ) throws Exception
	{
		if ( engine == null )
		{
			engine = ReportRunner.startEngine( );
		}
		RenderOption option = new RenderOption( );
		option.setOutputFormat( format );
		option.setEmitterID( "com.obvivio.birt.chart.reportitem.example." + format );
		option.setSupportedImageFormats( imageFormats );
		ByteArrayOutputStream out = new ByteArrayOutputStream( );
		option.setOutputStream( out );
		IRunAndRenderTask task = engine.createRunAndRenderTask( engine.openReportDesign( design ) );
		task.setAppContext( appContext );
		task.setRenderOption( option );
		task.run( );
		task.close( );
		return out.toString( "UTF-8" );
	}

	public static void main( String[] args ) throws Exception
	{
		Map<String, Object> appContext = new HashMap<String, Object>( );
		for ( int i = 2; i < args.length; i++ )
		{
			appContext.put( args[i].substring( 0, args[i].indexOf( '=' ) ),
					args[i].substring( args[i].indexOf( '=' ) + 1 ) );
		}
		System.out.print( render( args[0], args[1], "PNG;XLS", appContext ) );
		engine.destroy( );
		Platform.shutdown( );
	}
}
