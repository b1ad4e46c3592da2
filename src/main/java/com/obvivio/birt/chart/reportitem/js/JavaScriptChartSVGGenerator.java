/*
 * Renders a chart to SVG bytes by running the generated JavaScript chart script through the SVG
 * document generator it extends. The constructor takes the script timeout from the chart's runtime
 * context. generateSVG puts the generator in server-side mode, sizes it from the chart block
 * bounds times the device scale, loads the Highcharts library and then generates. An IOException
 * is logged and yields an empty array.
 */
package com.obvivio.birt.chart.reportitem.js;

import com.obvivio.birt.chart.reportitem.util.ActuateChartItemUtil;

import java.io.IOException;

import org.eclipse.birt.chart.model.attribute.Bounds;

/**
 * Generates SVG document from a chart model.
 */
public class JavaScriptChartSVGGenerator extends SVGDocumentGenerator
{

	private final JavaScriptChartGenerator generator;

	JavaScriptChartSVGGenerator( JavaScriptChartGenerator generator )
	{
		this.generator = generator;
		
		// Apply the javascript execution timeout parameter
		this.setJavaScriptTimeout( ActuateChartItemUtil.getChartConvertToImageTimeOut( this.generator.rtc ) );
	}

	byte[] generateSVG( String encoding )
	{
		// Set before generateScript is called below, so the script is produced while the generator
		// is in server-side mode.
		generator.bServerSide = true;

		Bounds bounds = generator.cm.getBlock( )
				.getBounds( );
		// The bounds are scaled by the device scale; e.g. a width of 400 with scale 2 gives 800.
		double width = bounds.getWidth( ) * generator.getDeviceScale( );
		double height = bounds.getHeight( ) * generator.getDeviceScale( );
		generator.width = width;
		generator.height = height;

		try
		{
			importJSContent( JavaScriptChartGenerator.JS_HIGHCHART );
			return generate( generator.getDivName( ),
					generator.generateScript( ),
					(float) width,
					(float) height,
					encoding );
		}
		catch ( IOException e )
		{
			JavaScriptChartGenerator.logger.log( e );
		}
		// On failure the caller gets an empty array, never null.
		return new byte[0];
	}

}
