package com.obvivio.birt.chart.reportitem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.birt.chart.device.IScriptMenuHelper;
import org.eclipse.birt.chart.device.ScriptMenuHelper;
import org.eclipse.birt.chart.reportitem.ChartReportItemUtil;
import org.eclipse.birt.chart.reportitem.ChartReportStyleProcessor;
import org.eclipse.birt.chart.reportitem.ChartStyleProcessorProxy;
import org.eclipse.birt.chart.reportitem.IChartReportItemFactory;
import org.eclipse.birt.chart.reportitem.api.ChartReportItemHelper;
import org.eclipse.birt.chart.reportitem.plugin.ChartReportItemPlugin;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.HTMLServerImageHandler;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportEngineFactory;
import org.eclipse.birt.report.engine.api.IRunAndRenderTask;
import org.eclipse.birt.report.engine.api.RenderOption;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.core.runtime.IAdapterManager;

/**
 * The start in plain Java: does the part of the OSGi host that joins this plug-in to the BIRT
 * engine (the adapter factories of plugin.xml and the activator's two initInstance calls), then
 * runs a report design and renders it into a file whose extension names the format.
 * <p>
 * Usage: <code>ReportRunner design.rptdesign out.html|out.pdf|… [key=value …]</code>; each
 * key=value goes into the report's app context ("true"/"false" as Boolean).
 */
public class ReportRunner
{

	/**
	 * The five client files, joined in this order, are the viewer's html5charts.js.
	 */
	private static final String[] JS_LIBRARY = {
			"jquery", "highcharts", "highcharts-more", "markerext", "clientchart"
	};

	/**
	 * Starts the platform and the report engine, and joins the plug-in to them.
	 */
	public static IReportEngine startEngine( ) throws BirtException
	{
		EngineConfig config = new EngineConfig( );
		Platform.startup( config );
		IAdapterManager am = Platform.getAdapterManager( );
		register( am, new ChartReportItemFactoryAdapter( ),
				IChartReportItemFactory.class, ExtendedItemHandle.class );
		register( am, new ActuateChartStyleProcessorAdapter( ),
				ChartStyleProcessorProxy.class, ChartReportStyleProcessor.class );
		register( am, new ActuateChartScriptMenuAdapter( ),
				IScriptMenuHelper.class, ChartReportItemPlugin.class );
		register( am, new ActuateChartReportItemHelperAdapter( ),
				ChartReportItemHelper.class, ChartReportItemPlugin.class );
		// What the chart plug-in's activator does on start
		ChartReportItemPlugin plugin = new ChartReportItemPlugin( );
		ScriptMenuHelper.initInstance( ChartReportItemUtil.getAdapter( plugin,
				IScriptMenuHelper.class ) );
		ChartReportItemHelper.initInstance( ChartReportItemUtil.getAdapter( plugin,
				ChartReportItemHelper.class ) );
		IReportEngineFactory factory = (IReportEngineFactory) Platform.createFactoryObject( IReportEngineFactory.EXTENSION_REPORT_ENGINE_FACTORY );
		return factory.createReportEngine( config );
	}

	/**
	 * Registers a factory for the adapter type that plugin.xml declares: the adapter manager
	 * matches by type name, and the factories name their own classes.
	 */
	private static void register( IAdapterManager am,
			final IAdapterFactory factory, final Class<?> adapterType,
			Class<?> adaptableType )
	{
		am.registerAdapters( new IAdapterFactory( ) {

			@SuppressWarnings( "rawtypes" )
			public Object getAdapter( Object adaptableObject, Class type )
			{
				return factory.getAdapter( adaptableObject, type );
			}

			public Class<?>[] getAdapterList( )
			{
				return new Class<?>[]{
					adapterType
				};
			}
		}, adaptableType );
	}

	/**
	 * Runs the design and renders it into out, in the format its extension names.
	 */
	public static void render( IReportEngine engine, String design, File out,
			Map<String, Object> appContext ) throws BirtException, IOException
	{
		String format = out.getName( )
				.substring( out.getName( ).lastIndexOf( '.' ) + 1 )
				.toLowerCase( );
		File dir = out.getAbsoluteFile( ).getParentFile( );
		dir.mkdirs( );
		RenderOption option;
		if ( "html".equals( format ) )
		{
			HTMLRenderOption html = new HTMLRenderOption( );
			html.setImageHandler( new HTMLServerImageHandler( ) );
			html.setImageDirectory( new File( dir, "images" ).getPath( ) );
			html.setBaseImageURL( "images" );
			option = html;
			writeViewerFiles( new File( dir, "iv/html5charts" ) );
		}
		else
		{
			option = new RenderOption( );
		}
		option.setOutputFormat( format );
		option.setOutputFileName( out.getPath( ) );
		IRunAndRenderTask task = engine.createRunAndRenderTask( engine.openReportDesign( design ) );
		task.setAppContext( appContext );
		task.setRenderOption( option );
		task.run( );
		task.close( );
	}

	/**
	 * Puts the viewer's files where the html of a JS chart loads them from.
	 */
	private static void writeViewerFiles( File dir ) throws IOException
	{
		dir.mkdirs( );
		OutputStream os = new FileOutputStream( new File( dir, "html5charts.js" ) );
		for ( String name : JS_LIBRARY )
		{
			copy( ReportRunner.class.getResourceAsStream( "/js/" + name + ".js" ), os );
			os.write( '\n' );
		}
		os.close( );
		os = new FileOutputStream( new File( dir, "detectJSLib.js" ) );
		copy( ReportRunner.class.getResourceAsStream( "/iv/html5charts/detectJSLib.js" ),
				os );
		os.close( );
	}

	private static void copy( InputStream is, OutputStream os )
			throws IOException
	{
		byte[] buf = new byte[8192];
		for ( int n; ( n = is.read( buf ) ) > 0; )
		{
			os.write( buf, 0, n );
		}
		is.close( );
	}

	public static void main( String[] args ) throws Exception
	{
		Map<String, Object> appContext = new HashMap<String, Object>( );
		for ( int i = 2; i < args.length; i++ )
		{
			String key = args[i].substring( 0, args[i].indexOf( '=' ) );
			String value = args[i].substring( key.length( ) + 1 );
			appContext.put( key,
					"true".equals( value ) || "false".equals( value ) ? (Object) Boolean.valueOf( value )
							: value );
		}
		IReportEngine engine = startEngine( );
		File out = new File( args[1] );
		render( engine, args[0], out, appContext );
		engine.destroy( );
		Platform.shutdown( );
		System.out.println( "Wrote " + out.getAbsolutePath( ) );
	}
}
