/*
 * Tests static helpers of ActuateChartItemUtil on chart models built in memory and on a report
 * context faked with a dynamic proxy. createChart builds a chart without axes whose base
 * definition holds a design-time series with the category query and a runtime series of
 * categories, plus one orthogonal definition with an optional grouping query, a design-time pie
 * series and one runtime pie series per identifier. The tests cover image map values, date
 * hierarchy checks and the two expressions, theme type parsing, viewer flags, base URL and timeout
 * from the contexts, and default series lookup.
 */
package com.obvivio.birt.chart.reportitem.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.birt.chart.factory.RunTimeContext;
import org.eclipse.birt.chart.model.ChartWithoutAxes;
import org.eclipse.birt.chart.model.attribute.DataType;
import org.eclipse.birt.chart.model.attribute.GroupingUnitType;
import org.eclipse.birt.chart.model.component.Series;
import org.eclipse.birt.chart.model.component.impl.SeriesImpl;
import org.eclipse.birt.chart.model.data.SeriesDefinition;
import org.eclipse.birt.chart.model.data.SeriesGrouping;
import org.eclipse.birt.chart.model.data.impl.QueryImpl;
import org.eclipse.birt.chart.model.data.impl.SeriesDefinitionImpl;
import org.eclipse.birt.chart.model.data.impl.SeriesGroupingImpl;
import org.eclipse.birt.chart.model.data.impl.TextDataSetImpl;
import org.eclipse.birt.chart.model.impl.ChartWithoutAxesImpl;
import org.eclipse.birt.chart.model.type.impl.BarSeriesImpl;
import org.eclipse.birt.chart.model.type.impl.PieSeriesImpl;
import org.eclipse.birt.chart.util.ChartUtil;
import org.eclipse.birt.report.engine.api.RenderOption;
import org.eclipse.birt.report.engine.api.script.IReportContext;
import org.junit.Test;

import com.ibm.icu.util.ULocale;

public class ActuateChartItemUtilTest
{

	/**
	 * A chart with one category and one optional Y grouping, holding runtime series.
	 */
	private static ChartWithoutAxes createChart( String[] categories,
			String[] seriesIds )
	{
		// The first base series is the design-time one with the category query; the second carries
		// the categories as its data set.
		ChartWithoutAxes cm = ChartWithoutAxesImpl.create( );
		SeriesDefinition base = SeriesDefinitionImpl.create( );
		Series baseSeries = SeriesImpl.create( );
		baseSeries.getDataDefinition( ).add( QueryImpl.create( "row[\"d\"]" ) );
		base.getSeries( ).add( baseSeries );
		Series runtimeBase = SeriesImpl.create( );
		runtimeBase.setDataSet( TextDataSetImpl.create( categories ) );
		base.getSeries( ).add( runtimeBase );
		cm.getSeriesDefinitions( ).add( base );

		SeriesDefinition ortho = SeriesDefinitionImpl.create( );
		// This query is the optional Y grouping; setting it to null removes the series values.
		ortho.setQuery( QueryImpl.create( "row[\"s\"]" ) );
		// A design-time pie series without identifier comes first, then one runtime series per id,
		// each with the single data point "1".
		ortho.getSeries( ).add( PieSeriesImpl.create( ) );
		for ( String id : seriesIds )
		{
			Series s = PieSeriesImpl.create( );
			s.setSeriesIdentifier( id );
			s.setDataSet( TextDataSetImpl.create( new String[]{ "1" } ) );
			ortho.getSeries( ).add( s );
		}
		base.getSeriesDefinitions( ).add( ortho );
		return cm;
	}

	private static IReportContext createContext( final Map<String, Object> appContext,
			final RenderOption renderOption )
	{
		// Only getAppContext and getRenderOption are answered; every other method of the context
		// returns null.
		return (IReportContext) Proxy.newProxyInstance( IReportContext.class.getClassLoader( ),
				new Class<?>[]{ IReportContext.class },
				new InvocationHandler( ) {

					public Object invoke( Object proxy, Method method,
							Object[] args )
					{
						if ( method.getName( ).equals( "getAppContext" ) )
						{
							return appContext;
						}
						if ( method.getName( ).equals( "getRenderOption" ) )
						{
							return renderOption;
						}
						return null;
					}
				} );
	}

	@Test
	public void imageMapValuesAreDistinctAndEscaped( ) throws Exception
	{
		// Categories A, B, A again, null and a string with a double quote, angle brackets,
		// ampersand and apostrophe; series ids S1, S2 and S1 again.
		ChartWithoutAxes cm = createChart( new String[]{ "A", "B", "A", null, "x\"<&>'y" },
				new String[]{ "S1", "S2", "S1" } );

		// Duplicates and the null are dropped, first-seen order is kept, and the five special
		// characters come back as HTML entities.
		assertEquals( "A,B,x&quot;&lt;&amp;&gt;&#39;y",
				ActuateChartItemUtil.flattenSet( ActuateChartItemUtil.getCategoryValues( cm,
						ULocale.ENGLISH ),
						"," ) );
		assertEquals( "S1,S2",
				ActuateChartItemUtil.flattenSet( ActuateChartItemUtil.getSeriesValues( cm,
						ULocale.ENGLISH ),
						"," ) );

		// Without an optional Y grouping there are no series values.
		cm.getSeriesDefinitions( ).get( 0 ).getSeriesDefinitions( ).get( 0 ).setQuery( null );
		assertTrue( ActuateChartItemUtil.getSeriesValues( cm, ULocale.ENGLISH ).isEmpty( ) );
	}

	@Test
	public void dateHierarchyChecksFollowGroupingAndKeepHierarchy( )
	{
		ChartWithoutAxes cm = createChart( new String[0], new String[0] );
		SeriesDefinition base = cm.getSeriesDefinitions( ).get( 0 );
		SeriesGrouping sg = SeriesGroupingImpl.create( );
		sg.setEnabled( true );
		sg.setGroupType( DataType.DATE_TIME_LITERAL );
		sg.setGroupingUnit( GroupingUnitType.MONTHS_LITERAL );
		base.setGrouping( sg );
		// With a monthly date-time grouping on the category, the check is true while
		// keep.hierarchy.category is false, false once it is true, and false again for a text
		// grouping.
		ChartUtil.setExtendedProperty( cm, "keep.hierarchy.category", "false" );
		assertTrue( ActuateChartItemUtil.notKeepHierarchyOnCategoryWithDateType( cm ) );

		ChartUtil.setExtendedProperty( cm, "keep.hierarchy.category", "true" );
		assertFalse( ActuateChartItemUtil.notKeepHierarchyOnCategoryWithDateType( cm ) );

		ChartUtil.setExtendedProperty( cm, "keep.hierarchy.category", "false" );
		sg.setGroupType( DataType.TEXT_LITERAL );
		assertFalse( ActuateChartItemUtil.notKeepHierarchyOnCategoryWithDateType( cm ) );

		// The category expression comes from the base series' query and the series expression from
		// the orthogonal definition's query, both set in createChart.
		assertEquals( "row[\"d\"]", ActuateChartItemUtil.getCategoryExpression( cm ) );
		assertEquals( "row[\"s\"]", ActuateChartItemUtil.getSeriesExpression( cm ) );
	}

	@Test
	public void themeTypeIsReadFromTheHead( )
	{
		// The type must lead the string: a type element after other content, or null, gives 0;
		// type 2 marks a JS theme and type 1 does not.
		assertEquals( 1, ActuateChartItemUtil.getChartThemeTypeID( "<type>1</type><ChartWithAxes/>" ) );
		assertEquals( 2, ActuateChartItemUtil.getChartThemeTypeID( "<type>2</type><jstheme/>" ) );
		assertEquals( 0, ActuateChartItemUtil.getChartThemeTypeID( "<jstheme/><type>2</type>" ) );
		assertEquals( 0, ActuateChartItemUtil.getChartThemeTypeID( null ) );
		assertTrue( ActuateChartItemUtil.isChartJSTheme( "<type>2</type>" ) );
		assertFalse( ActuateChartItemUtil.isChartJSTheme( "<type>1</type>" ) );
	}

	@Test
	public void viewerContextComesFromAppContextThenRenderOptions( )
	{
		Map<String, Object> appContext = new HashMap<String, Object>( );
		// The flags come in different forms: Boolean.TRUE, the string true, the string yes, and
		// TRUE set on the render options instead of the app context.
		appContext.put( ActuateChartItemUtil.IPORTAL_ENABLED_FLAG, Boolean.TRUE );
		appContext.put( ActuateChartItemUtil.IV_ENABLED_FLAG, "true" );
		appContext.put( ActuateChartItemUtil.DA_ENABLED_FLAG, "yes" );
		RenderOption renderOption = new RenderOption( );
		renderOption.setOption( ActuateChartItemUtil.BRS_ENABLED_FLAG, "TRUE" );
		renderOption.setAppBaseURL( "http://host/app/" );
		IReportContext context = createContext( appContext, renderOption );

		assertTrue( ActuateChartItemUtil.isiPortalEnabled( context ) );
		assertTrue( ActuateChartItemUtil.isIVEnabled( context ) );
		// The string yes is not taken as enabled, unlike true and TRUE.
		assertFalse( ActuateChartItemUtil.isDAEnabled( context ) );
		assertTrue( ActuateChartItemUtil.isBRSEnabled( context ) );
		// A null context gives false.
		assertFalse( ActuateChartItemUtil.isiPortalEnabled( null ) );

		// A relative path is joined to the render options' app base URL; with no context it comes
		// back unchanged.
		assertEquals( "http://host/app/iv/a.js",
				ActuateChartItemUtil.getAbsoluteURL( "iv/a.js", context ) );
		assertEquals( "iv/a.js", ActuateChartItemUtil.getAbsoluteURL( "iv/a.js", null ) );

		RunTimeContext rtc = new RunTimeContext( );
		// The timeout is 12000 when unset or not a number; a string is trimmed before parsing, so
		// " 5000 " gives 5000, and an Integer is taken as it is.
		assertEquals( 12000, ActuateChartItemUtil.getChartConvertToImageTimeOut( rtc ) );
		rtc.putState( "BIRT_CHART_CONVERT_TO_IMAGE_TIME_OUT", " 5000 " );
		assertEquals( 5000, ActuateChartItemUtil.getChartConvertToImageTimeOut( rtc ) );
		rtc.putState( "BIRT_CHART_CONVERT_TO_IMAGE_TIME_OUT", Integer.valueOf( 3000 ) );
		assertEquals( 3000, ActuateChartItemUtil.getChartConvertToImageTimeOut( rtc ) );
		rtc.putState( "BIRT_CHART_CONVERT_TO_IMAGE_TIME_OUT", "soon" );
		assertEquals( 12000, ActuateChartItemUtil.getChartConvertToImageTimeOut( rtc ) );
	}

	@Test
	public void defaultSeriesIsFoundByKindAndNeverNull( )
	{
		// defBar is added next to the design-time pie, so the map built from defCm holds a bar
		// series.
		ChartWithoutAxes defCm = createChart( new String[0], new String[0] );
		Series defBar = BarSeriesImpl.create( );
		defCm.getSeriesDefinitions( ).get( 0 ).getSeriesDefinitions( ).get( 0 ).getSeries( ).add( defBar );
		Map<String, Series> map = ActuateChartItemUtil.getDefValueSeriesInstanceMap( defCm );

		// A new bar series finds that same instance in the map; with a null map a new instance of
		// the same class still comes back, not null.
		assertSame( defBar, ActuateChartItemUtil.findDefValueSeriesInstance( BarSeriesImpl.create( ), map ) );
		assertTrue( ActuateChartItemUtil.findDefValueSeriesInstance( BarSeriesImpl.create( ), null ) instanceof BarSeriesImpl );
	}
}
