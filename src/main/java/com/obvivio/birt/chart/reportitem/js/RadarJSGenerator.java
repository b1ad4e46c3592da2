/*
 * Turns a radar chart model into JSON options for a polar chart. The constructor reads the
 * design-time radar series of the first value series definition and its default counterpart from
 * findDefSeries, and keeps both in fields that every formatting method shares. formatChart lets
 * the superclass build the base options, sets chart.polar, then adds the xAxis (categories and web
 * lines), the yAxis (web lines, manual scale, labels) and the pane. formatSeries adds data labels,
 * the line style, the "area" or "line" type, the fill opacity and markers to each series object.
 */
package com.obvivio.birt.chart.reportitem.js;

import org.eclipse.birt.chart.examples.radar.model.type.RadarSeries;
import org.eclipse.birt.chart.examples.radar.render.Radar;
import org.eclipse.birt.chart.exception.ChartException;
import org.eclipse.birt.chart.factory.RunTimeContext;
import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.attribute.ColorDefinition;
import org.eclipse.birt.chart.model.attribute.Fill;
import org.eclipse.birt.chart.model.attribute.FormatSpecifier;
import org.eclipse.birt.chart.model.attribute.LineAttributes;
import org.eclipse.birt.chart.model.attribute.Palette;
import org.eclipse.birt.chart.model.component.Series;
import org.eclipse.birt.chart.model.data.SeriesDefinition;
import org.eclipse.birt.chart.util.FillUtil;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadarJSGenerator extends JavaScriptChartWithoutAxesGenerator
{
	
	/**
	 * Design-time radar series of the first value series definition. formatSeries and the axis
	 * methods read line, web, label and scale settings from it rather than from the series they
	 * are passed.
	 */
	RadarSeries radarSeries;
	/**
	 * Default series matching radarSeries, used for any property that radarSeries leaves unset.
	 */
	RadarSeries radarSeriesDef;

	public RadarJSGenerator( Chart cm, RunTimeContext rtc, int dpi,
			boolean hasInteractivity, ExtendedItemHandle handle )
	{
		super( cm, rtc, dpi, hasInteractivity, handle );
		// Needs at least one value series definition, and its design-time series must be a
		// RadarSeries, or the cast fails.
		radarSeries = (RadarSeries) getValueSeriesDefinition( ).get( 0 ).getDesignTimeSeries( );
		radarSeriesDef = (RadarSeries) findDefSeries( radarSeries );
	}

	protected String convertSeriesType( Series series ) throws JSONException
	{
		// Type name for one series: "area" when its polygons are filled, "line" otherwise, with
		// the default series supplying the fallback.
		RadarSeries rSeries = (RadarSeries) series;
		RadarSeries rSeriesDef = (RadarSeries) findDefSeries( rSeries );
		JSONObject jsonObj = new JSONObject( );

		putStringProperty( jsonObj,
				"type",
				convertFillPolygons( rSeries.isFillPolys( ) ),
				convertFillPolygons( rSeriesDef.isFillPolys( ) ) );

		return jsonObj.getString( "type" );
	}

	protected void formatChart( JSONObject json ) throws JSONException,
			ChartException
	{
		super.formatChart( json );
		// Enable polar chart
		JSONObject jsonChart = JSONHelper.findJSON( json, "chart" );
		jsonChart.put( "polar", true );

		generateXAxisOptions( json );

		generateYAxisOptions( json );

		// Added the PaneOptions.
		generatePaneOptions( json );
		
	}

	protected void formatSeries( JSONObject jsonSeries, Series series,
			Series defSeries, SeriesDefinition sd, int seriesIndex )
			throws JSONException, ChartException
	{
		super.formatSeries( jsonSeries, series, defSeries, sd, seriesIndex );
		// A null last argument is passed to the inherited data-label formatting.
		formatSeriesDataLabels( jsonSeries, series, defSeries, null );
		Palette palette = getPalette( );
		// The palette entry at seriesIndex gives this series its colour, or null when there is no
		// palette; the marker formatting below also uses it.
		Fill seriesColorFill = palette != null ? FillUtil.getPaletteFill( palette.getEntries( ),
				seriesIndex )
				: null;
		ColorDefinition colorDef = FillUtil.getColor( seriesColorFill );
		LineAttributes lineAttr = radarSeries.getLineAttributes( );
		LineAttributes lineAttrDef = radarSeriesDef.getLineAttributes( );
		if ( radarSeries.isPaletteLineColor( ) )
		{
			// This writes the palette colour into the model's line attributes before formatLine
			// reads them, so the colour set by the latest call stays on the shared series.
			lineAttr.setColor( colorDef );
		}
		formatLine( jsonSeries, lineAttr, lineAttrDef, "lineColor", "lineWidth", "dashStyle" );
		
		// Set fillPolys
		putStringProperty( jsonSeries,
				"type",
				convertFillPolygons( radarSeries.isFillPolys( ) ),
				convertFillPolygons( radarSeriesDef.isFillPolys( ) ) );
		// Only filled ("area") series with a palette colour get a fillOpacity, from the colour's
		// transparency and the series' translucent flag.
		if ( jsonSeries.getString( "type" ).equals( "area" )
				&& colorDef != null )
		{
			double alpha = convertAlpha( colorDef.getTransparency( ),
					radarSeries.isTranslucent( ) );
			jsonSeries.put( "fillOpacity", alpha );
		}
		
		// A series that leaves the palette line colour unset takes the default series' setting.
		boolean isPaletteColor = ( radarSeries.isSetPaletteLineColor( ) && radarSeries.isPaletteLineColor( ) )
				|| ( !radarSeries.isSetPaletteLineColor( ) && radarSeriesDef.isPaletteLineColor( ) );

		formatMarker( jsonSeries, radarSeries.getMarker( ), radarSeriesDef.getMarker( ), radarSeries.getLineAttributes( ), radarSeriesDef.getLineAttributes( ), seriesColorFill, isPaletteColor, false );
	}

	private void generateXAxisOptions( JSONObject json ) throws JSONException,
			ChartException
	{
		JSONObject jsonXAxis = JSONHelper.createJSON( json, "xAxis" );
		// Do category
		jsonXAxis.put( "categories", getCategories( ) );
		jsonXAxis.put( "tickmarkPlacement", "on" );
		// The axis line is hidden by default and takes its colour from the web (grid) lines below.
		jsonXAxis.put( "lineWidth", "0" );
		LineAttributes wlia = radarSeries.getWebLineAttributes( );
		LineAttributes wliaDef = radarSeriesDef.getWebLineAttributes( );
		// Web line attributes become the angular grid lines, with the default series as fallback.
		formatLine( jsonXAxis, wlia, wliaDef, "gridLineColor", "gridLineWidth", "gridLineDashStyle" );
		// to prevent from not showing axis line, try to reset the axis line
		// same as grid line if gridLineColor is set.
		if (jsonXAxis.has( "gridLineColor" ))
		{
			jsonXAxis.put( "lineColor", jsonXAxis.getString( "gridLineColor" ) );
		}
		JSONObject jsonCatLabels = JSONHelper.createJSON( jsonXAxis, "labels" );

		if ( radarSeries.isShowCatLabels( ) )
		{
			// Category labels use a formatter script built from the category label format
			// specifier, which formatLabel receives as the default.
			String defaultFormatter = generateCategoryLabelFormatterScripts( radarSeries.getCatLabelFormatSpecifier( ) );
			formatLabel(
					jsonCatLabels,
					radarSeries.getCatLabel( ),
					radarSeriesDef.getCatLabel( ),
					defaultFormatter );
			if ( Radar.SPIDER_SUBTYPE_LITERAL.equals( getChart( ).getSubType( ) ) )
			{
				// The edge will be displayed if the spider line width is greater than 0.
				// So the line width should be set to 0 for the spider radar.
				jsonXAxis.put( "lineWidth", 0 );
			}
			// One stagger line keeps category labels on a single row around the circle.
			jsonCatLabels.put( "staggerLines", 1 );
		}
		else
		{
			// With category labels hidden, the labels object is disabled instead of being left
			// out.
			jsonCatLabels.put( "enabled", false );
		}
	}

	private void generateYAxisOptions( JSONObject json ) throws JSONException
	{
		JSONObject jsonYAxis = JSONHelper.createJSON( json, "yAxis" );
		
		// Radial axis line is hidden. Its grid lines follow the same web line attributes as the
		// xAxis.
		jsonYAxis.put( "lineWidth", "0" );
		LineAttributes wlia = radarSeries.getWebLineAttributes( );
		LineAttributes wliaDef = radarSeriesDef.getWebLineAttributes( );
		formatLine( jsonYAxis,
				wlia,
				wliaDef,
				"gridLineColor",
				"gridLineWidth",
				"gridLineDashStyle" );

		// && binds tighter than ||, so a manual scale applies when the series turns auto-scale off
		// explicitly, or leaves it unset while the default series turns it off.
		if ( radarSeries.isSetRadarAutoScale( )
				&& !radarSeries.isRadarAutoScale( )
				|| ( !radarSeries.isSetRadarAutoScale( ) && !radarSeriesDef.isRadarAutoScale( ) ) )
		{
			double scaleMin = radarSeries.getWebLabelMin( );
			double scaleMax = radarSeries.getWebLabelMax( );
			// Limits are written only for a positive range. Example: min 0 and max 100 give min 0
			// and max 100; min 50 and max 50 give a range of 0, so the axis keeps its automatic
			// scale.
			if ( ( scaleMax - scaleMin ) > 0 )
			{
				jsonYAxis.put( "max", scaleMax );
				jsonYAxis.put( "min", scaleMin );
			}
		}

		JSONObject jsonWebLabels = JSONHelper.createJSON( jsonYAxis, "labels" );
		if ( radarSeries.isShowWebLabels( ) )
		{
			String defaultFormatter = null;
			FormatSpecifier wlfs = radarSeries.getWebLabelFormatSpecifier( );
			if ( wlfs != null )
			{
				// Builds a formatter body such as "return <expr>;" that formats this.value with
				// the web label format; with no specifier the formatter stays null.
				defaultFormatter = "return " + convertFormat( wlfs, "this.value" ) + ";";
			}
			formatLabel( jsonWebLabels, radarSeries.getWebLabel( ), radarSeriesDef.getWebLabel( ), defaultFormatter );
		}
		else
		{
			jsonWebLabels.put( "enabled", false );
		}
		
		if ( Radar.SPIDER_SUBTYPE_LITERAL.equals( getChart( ).getSubType( ) ) )
		{
			// Spider charts draw polygonal grid lines instead of circles.
			jsonYAxis.put( "gridLineInterpolation", "polygon" );
			jsonYAxis.put( "lineWidth", 0 );
		}
		
	}

	private void generatePaneOptions( JSONObject json ) throws JSONException
	{
		// Any existing "pane" object serves as a template: it is copied, given a full 0–360 degree
		// circle, and then replaced by a one-element array holding the copy.
		JSONObject paneOptionTheme = JSONHelper.createJSON( json, "pane" );
		JSONArray jsonPaneOptionArray = new JSONArray( );
		JSONObject jsonPaneOptions = JSONHelper.copy( paneOptionTheme );
		jsonPaneOptions.put( "startAngle", 0 );
		jsonPaneOptions.put( "endAngle", 360 );
		double coverage = getChart( ).getCoverage( );

		if ( getChart( ).isSetCoverage( ) && coverage > 0 )
		{
			// Coverage is a fraction of the plot. Example: 0.8 gives "80.0%". An unset or
			// non-positive coverage leaves size out.
			jsonPaneOptions.put( "size", String.valueOf( coverage * 100 ) + '%' );
		}
		jsonPaneOptionArray.put( jsonPaneOptions );
		json.put( "pane", jsonPaneOptionArray );
	}

	private String convertFillPolygons( boolean bFillPolygons )
	{
		return bFillPolygons ? "area" : "line";
	}
	
}
