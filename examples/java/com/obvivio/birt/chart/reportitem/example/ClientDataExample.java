package com.obvivio.birt.chart.reportitem.example;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.birt.chart.factory.DataRowExpressionEvaluatorAdapter;
import org.eclipse.birt.chart.factory.Generator;
import org.eclipse.birt.chart.factory.RunTimeContext;
import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.style.SimpleProcessor;
import org.eclipse.birt.chart.util.ChartUtil;
import org.eclipse.birt.chart.model.util.ChartDefaultValueUtil;
import org.eclipse.birt.report.model.api.DesignConfig;
import org.eclipse.birt.report.model.api.DesignEngine;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;

import com.ibm.icu.util.ULocale;
import com.obvivio.birt.chart.reportitem.ReportRunner;
import com.obvivio.birt.chart.reportitem.js.JavaScriptChartGenerator;

/**
 * Builds the JS chart generator for the chart of a design, binds it to a few rows and prints
 * the chart's options and settings as the JSON a client fetches.
 * <p>
 * Usage: <code>ClientDataExample</code> (prints the JSON of examples/js-bar and js-pie)
 */
public class ClientDataExample
{

	/** PRODUCT, REGION, AMOUNT of the examples' data set, by region */
	public static final Object[][] SALES = {
			{ "Apples", "North", 120.5 },
			{ "Pears", "North", 80.25 },
			{ "Plums", "North", 45.0 },
			{ "Apples", "South", 95.0 },
			{ "Pears", "South", 130.75 },
			{ "Plums", "South", 60.5 }
	};

	/** The same, summed by product */
	public static final Object[][] SALES_BY_PRODUCT = {
			{ "Apples", null, 215.5 },
			{ "Pears", null, 211.0 },
			{ "Plums", null, 105.5 }
	};

	/**
	 * @return the JSON of the design's first chart, bound to rows that are already grouped
	 */
	public static String toJSON( String design, final Object[][] rows )
			throws Exception
	{
		ExtendedItemHandle eih = (ExtendedItemHandle) new DesignEngine( new DesignConfig( ) ).newSessionHandle( ULocale.ENGLISH )
				.openDesign( design )
				.getBody( )
				.get( 0 );
		Chart cm = (Chart) eih.getReportItem( ).getProperty( "chart.instance" );
		ChartUtil.getBaseSeriesDefinitions( cm )
				.get( 0 )
				.getGrouping( )
				.setEnabled( false );
		RunTimeContext rtc = new RunTimeContext( );
		rtc.setULocale( ULocale.ENGLISH );
		rtc.setDefaultValueChart( ChartDefaultValueUtil.createDefaultValueChartInstance( cm ) );
		Generator.instance( ).bindData( new DataRowExpressionEvaluatorAdapter( ) {

			private int row = -1;
			private final Map<String, Integer> columns = new HashMap<String, Integer>( );
			{
				columns.put( "row[\"PRODUCT\"]", 0 );
				columns.put( "row[\"REGION\"]", 1 );
				columns.put( "row[\"AMOUNT\"]", 2 );
			}

			public Object evaluate( String expression )
			{
				return rows[row][columns.get( expression )];
			}

			public boolean first( )
			{
				row = 0;
				return true;
			}

			public boolean next( )
			{
				return ++row < rows.length;
			}

			public void close( )
			{
			}
		}, cm, rtc );
		Generator.instance( ).prepareStyles( cm, SimpleProcessor.instance( ), rtc );
		return JavaScriptChartGenerator.instance( cm, rtc, 96, false, eih )
				.generateJSON( null );
	}

	public static void main( String[] args ) throws Exception
	{
		ReportRunner.startEngine( ).destroy( );
		System.out.println( toJSON( "examples/js-bar.rptdesign", SALES ) );
		System.out.println( toJSON( "examples/js-pie.rptdesign", SALES_BY_PRODUCT ) );
	}
}
