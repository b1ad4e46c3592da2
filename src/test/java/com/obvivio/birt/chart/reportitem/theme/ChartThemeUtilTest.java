/*
 * Writes chart themes into a design's report item theme with the authoring helpers and reads them
 * back through the style processor proxy, as the runtime would. open starts the shared engine and
 * loads an example design; update copies the item's chart and lets the proxy apply the theme to
 * that copy. The second test resolves a format from a shared style for an axis whose data type is
 * unset.
 */
package com.obvivio.birt.chart.reportitem.theme;

import static org.junit.Assert.assertEquals;

import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.ChartWithAxes;
import org.eclipse.birt.chart.model.attribute.ColorDefinition;
import org.eclipse.birt.chart.model.attribute.JavaDateFormatSpecifier;
import org.eclipse.birt.chart.model.attribute.impl.ColorDefinitionImpl;
import org.eclipse.birt.chart.model.attribute.impl.StringFormatSpecifierImpl;
import org.eclipse.birt.chart.model.component.Axis;
import org.eclipse.birt.chart.model.component.impl.AxisImpl;
import org.eclipse.birt.chart.model.data.SeriesDefinition;
import org.eclipse.birt.chart.model.data.impl.SeriesDefinitionImpl;
import org.eclipse.birt.chart.model.impl.ChartWithAxesImpl;
import org.eclipse.birt.chart.model.type.impl.BarSeriesImpl;
import org.eclipse.birt.chart.reportitem.api.ChartItemUtil;
import org.eclipse.birt.chart.util.ChartUtil;
import org.eclipse.birt.report.model.api.DesignConfig;
import org.eclipse.birt.report.model.api.DesignEngine;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.ReportItemThemeHandle;
import org.eclipse.birt.report.model.api.SharedStyleHandle;
import org.junit.Test;

import com.ibm.icu.util.ULocale;
import com.obvivio.birt.chart.reportitem.ActuateChartStyleProcessorProxy;
import com.obvivio.birt.chart.reportitem.Engine;

public class ChartThemeUtilTest
{

	/**
	 * Engine.get runs before the design session opens the file, so the engine is started first.
	 */
	private static ReportDesignHandle open( String name ) throws Exception
	{
		Engine.get( );
		return new DesignEngine( new DesignConfig( ) ).newSessionHandle( ULocale.ENGLISH )
				.openDesign( "examples/" + name + ".rptdesign" );
	}

	private static Chart update( ExtendedItemHandle item )
	{
		// The proxy works on a copy, so the item's stored chart stays as it was and each update
		// starts from it again.
		Chart cm = ChartItemUtil.getChartFromHandle( item ).copyInstance( );
		ActuateChartStyleProcessorProxy proxy = new ActuateChartStyleProcessorProxy( );
		proxy.setHandle( item );
		proxy.updateChart( cm, false );
		return cm;
	}

	/**
	 * What the authoring helpers write into a theme, the runtime reads back: JS options and script
	 * as they were, and a chart model whose palette fills the chart's empty one.
	 */
	@Test
	public void themesWrittenByTheHelpersAreReadByTheRuntime( ) throws Exception
	{
		ExtendedItemHandle item = (ExtendedItemHandle) open( "theme-js" ).getBody( ).get( 0 );
		ReportItemThemeHandle theme = item.getTheme( );
		Chart jsTheme = ChartWithAxesImpl.create( );
		// Markup, an ampersand, both quote kinds and a percent sign are in the options so that any
		// escaping in the stored theme would show as a difference on read-back.
		String options = "{\"title\":{\"text\":\"<b>Q1 & 'Q2'</b> 100%\"}}";
		String script = "beforeRendering: function(options) {\n\toptions.title.text += \"+\";\n}";
		ChartUtil.setExtendedProperty( jsTheme, "jschart.theme", options );
		ChartUtil.setExtendedProperty( jsTheme, "jschart.client.script", script );
		JSChartThemeUtil.saveJSChartThemeTo( theme, jsTheme );
		Chart cm = update( item );
		assertEquals( options, ChartUtil.getExtendedProperty( cm, "jschart.theme" ).getValue( ) );
		// The script is saved under jschart.client.script but read back from the updated chart
		// under theme.client.script.
		assertEquals( script, ChartUtil.getExtendedProperty( cm, "theme.client.script" ).getValue( ) );

		ChartWithAxes modelTheme = ChartWithAxesImpl.create( );
		SeriesDefinition sd = SeriesDefinitionImpl.create( );
		sd.getSeries( ).add( BarSeriesImpl.create( ) );
		// The default palette entries are removed so that the colour 46,139,87 is the only and
		// first entry.
		sd.getSeriesPalette( ).getEntries( ).clear( );
		sd.getSeriesPalette( ).getEntries( ).add( ColorDefinitionImpl.create( 46, 139, 87 ) );
		modelTheme.getPrimaryOrthogonalAxis( modelTheme.getPrimaryBaseAxes( )[0] )
				.getSeriesDefinitions( )
				.add( sd );
		ChartThemeUtil.saveChartThemeInto( theme, modelTheme );
		ChartWithAxes updated = (ChartWithAxes) update( item );
		ColorDefinition color = (ColorDefinition) updated.getPrimaryOrthogonalAxis( updated.getPrimaryBaseAxes( )[0] )
				.getSeriesDefinitions( )
				.get( 0 )
				.getSeriesPalette( )
				.getEntries( )
				.get( 0 );
		// Green 139 in the first palette slot shows the theme's entry filled the chart's empty
		// palette.
		assertEquals( 139, color.getGreen( ) );
	}

	/**
	 * Where the data type is unknown, a style with only a date format gives that format.
	 */
	@Test
	public void styleWithOnlyADateFormat( ) throws Exception
	{
		ReportDesignHandle design = open( "theme-model" );
		SharedStyleHandle style = design.getElementFactory( ).newStyle( "DateOnly" );
		style.setDateFormat( "dd.MM.yyyy" );
		design.getStyles( ).add( style );
		// unsetType leaves the axis with no data type, the case where the style's date format is
		// the one used.
		Axis axis = AxisImpl.create( Axis.ORTHOGONAL );
		axis.unsetType( );
		// Only the property name, a string specifier naming the style and the design's styles map
		// are given; the other arguments are null.
		ChartThemeUtil.updateFormatSpecifier( axis,
				"formatSpecifier",
				null,
				StringFormatSpecifierImpl.create( "DateOnly" ),
				ChartThemeUtil.getStylesMap( design ),
				null,
				null );
		assertEquals( "dd.MM.yyyy", ( (JavaDateFormatSpecifier) axis.getFormatSpecifier( ) ).getPattern( ) );
	}
}
