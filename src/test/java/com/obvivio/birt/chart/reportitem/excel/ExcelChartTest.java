package com.obvivio.birt.chart.reportitem.excel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.eclipse.birt.chart.model.type.PieSeries;
import org.eclipse.birt.chart.util.ChartUtil;
import org.junit.Test;

import com.obvivio.birt.chart.reportitem.Engine;
import com.obvivio.birt.chart.reportitem.example.ExcelChartExample;

/**
 * Native Excel charts through the engine and the example's emitter: the generator's chart points
 * at the cells where the emitter wrote the example's rows.
 */
public class ExcelChartTest
{

	private static String render( String example, String format,
			String... appContext ) throws Exception
	{
		return ExcelChartExample.render( example.contains( "/" ) ? example : "examples/" + example + ".rptdesign",
				format,
				"PNG;XLS",
				appContext.length == 0 ? Collections.<String, Object> emptyMap( )
						: Collections.<String, Object> singletonMap( appContext[0], appContext[1] ) );
	}

	private static void assertHas( String text, String... parts )
	{
		for ( String part : parts )
		{
			assertTrue( text, text.contains( part ) );
		}
	}

	@Test
	public void xlsx( ) throws Exception
	{
		assertHas( render( "excel-bar", "xlsx" ),
				"title: Sales by product",
				"ColumnPlot categories Data!$A$2:$A$4",
				"value axis \"Amount\" format #,##0.00",
				"BarSeries \"North\" [Data!$B$2:$B$4]",
				"BarSeries \"South\" [Data!$C$2:$C$4]" );
		// A category series with no grouping, and no format on its axis
		assertHas( render( Engine.variant( "excel-bar", "excel-bar-ungrouped", cm -> ChartUtil.getBaseSeriesDefinitions( cm )
				.get( 0 )
				.setGrouping( null ) ), "xlsx" ), "ColumnPlot categories Data!$A$2:$A$4" );
	}

	/**
	 * A doughnut coloured by categories gives each slice its palette entry, not the whole plot.
	 */
	@Test
	public void doughnut( ) throws Exception
	{
		String doughnut = render( Engine.variant( "excel-pie", "excel-doughnut", cm -> ( (PieSeries) ChartUtil.getAllOrthogonalSeriesDefinitions( cm )
				.get( 0 )
				.getDesignTimeSeries( ) ).setInnerRadius( 50 ) ), "xlsx" );
		assertHas( doughnut, "DoughnutPlot categories Data!$A$2:$A$4 format fill null" );
	}

	@Test
	public void xls( ) throws Exception
	{
		assertHas( render( "excel-bar", "xls" ),
				"title: Sales by product",
				"categories Data!$A$2:$A$4",
				"series \"North\" Data!$B$2:$B$4 = [120.5, 80.25, 45.0]",
				"series \"South\" Data!$C$2:$C$4 = [95.0, 130.75, 60.5]" );
	}

	/**
	 * No rows, or a chart type Excel cannot draw (a meter), give the image chart.
	 */
	@Test
	public void fallback( ) throws Exception
	{
		String empty = render( "excel-bar", "xlsx", "empty", "true" );
		assertTrue( empty, empty.startsWith( "image image/png, " ) );
		assertFalse( empty, empty.contains( "chart" ) );
		String meter = render( "js-meter", "xls" );
		assertTrue( meter, meter.startsWith( "image image/svg+xml, " ) );
		assertFalse( meter, meter.contains( "chart" ) );
	}
}
