/*
 * Produces JSON options for a dial chart, with every series emitted as a gauge.
 * generateDataValueList records each series' minimum and maximum into minScales and maxScales, and
 * formatChart reads those lists, so they must be filled before it builds pane and yAxis entries.
 * In superimposed mode one pane and one yAxis are built from the first series, with a range
 * spanning all series. Otherwise each runtime series gets its own pane, laid out in a grid by
 * MultipleChartLayout, and its own yAxis, which formatSeries links by index. Dial angles are
 * shifted by minus 90 degrees and needle thickness is doubled.
 */
package com.obvivio.birt.chart.reportitem.js;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.birt.chart.computation.DataPointHints;
import org.eclipse.birt.chart.computation.Point;
import org.eclipse.birt.chart.exception.ChartException;
import org.eclipse.birt.chart.extension.render.DialRenderer;
import org.eclipse.birt.chart.factory.RunTimeContext;
import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.ChartWithoutAxes;
import org.eclipse.birt.chart.model.DialChart;
import org.eclipse.birt.chart.model.attribute.FormatSpecifier;
import org.eclipse.birt.chart.model.component.Dial;
import org.eclipse.birt.chart.model.component.DialRegion;
import org.eclipse.birt.chart.model.component.Scale;
import org.eclipse.birt.chart.model.component.Series;
import org.eclipse.birt.chart.model.data.NumberDataElement;
import org.eclipse.birt.chart.model.data.SeriesDefinition;
import org.eclipse.birt.chart.model.type.DialSeries;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chart JavaScript Generator for Dial chart
 * 
 */
@SuppressWarnings( { "rawtypes", "unchecked" } )
public class DialJSGenerator extends JavaScriptChartWithoutAxesGenerator
{
	// Needle thickness is multiplied by this to give baseWidth, so a thickness of 3 becomes 6.
	private static final double NeedleWidthFactor = 2d;

	// The ArrayList used to store the minimal and maximal value of each series
	ArrayList<Double> minScales = new ArrayList<Double>( );
	// Parallel to minScales: one entry is appended per generateDataValueList call, in series
	// order.
	ArrayList<Double> maxScales = new ArrayList<Double>( );

	DialJSGenerator( Chart cm, RunTimeContext rtc, int dpi, boolean hasInteractivity, ExtendedItemHandle handle )
	{
		super( cm, rtc, dpi, hasInteractivity, handle );
	}
	
	@Override
	protected String convertSeriesType( Series series )
	{
		// Every series becomes a gauge whatever its model type.
		return "gauge";
	}

	@Override
	protected void formatChart( JSONObject json ) throws JSONException,
			ChartException
	{
		// Chart Elements
		super.formatChart( json );

		// The theme objects under pane and yAxis act as templates that are copied per pane; in
		// superimposed mode the yAxis theme object itself is filled in.
		JSONObject jsonPaneTheme = JSONHelper.createJSON( json, "pane" );
		JSONObject jsonYAxisTheme = JSONHelper.createJSON( json, "yAxis" );
		// Series
		RuntimeSeriesIterator seriesIterator = new RuntimeSeriesIterator( getValueSeriesDefinition( ) );
		List<Series> runtimeSeries = seriesIterator.getRuntimeSeries( );
		
		DialChart dialChart = (DialChart) getChart();
		if ( dialChart.isDialSuperimposition() )
		{
			//Only add the first series and its related options.
			DialSeries dialSeries = (DialSeries) seriesIterator.next();
			JSONArray jsonPaneArray = new JSONArray();
			JSONObject jsonPaneOptions = JSONHelper.copy(jsonPaneTheme);
			generatePaneOptions(jsonPaneOptions, dialSeries);
			jsonPaneArray.put(jsonPaneOptions);
			json.put("pane", jsonPaneArray);
			//This is not an array
			double minScale = Collections.min(minScales);
			double maxScale = Collections.max(maxScales);
			generateYAxisOptions(jsonYAxisTheme, dialSeries, minScale, maxScale);
		}
		else
		{
			// The layout gets the chart height and width, the grid column count and the series
			// count, and yields one centre per series plus a common size.
			MultipleChartLayout multiLayout = new MultipleChartLayout( height, width,
					getChart( ).getGridColumnCount( ), runtimeSeries.size( ) );
			// compute each dial chart bounds in highchart
			multiLayout.compute( );

			List<Point> percentCenters = multiLayout.getPercentageCenters( );
			double percentSize = multiLayout.getPercentSize( );

			JSONArray jsonPaneArray = new JSONArray();
			JSONArray jsonYAxisArray = new JSONArray();
			int seriesIndex = 0;
			while ( seriesIterator.hasNext( ) )
			{
				DialSeries dialSeries = (DialSeries) seriesIterator.next( );
				JSONObject jsonPaneOptions = JSONHelper.copy(jsonPaneTheme);
				generatePaneOptions(jsonPaneOptions, dialSeries);
				
				// The seriesIndex-th centre and scale pair are used, so the iterator order must
				// match the order in which the values were recorded.
				setSizeAndPosition( jsonPaneOptions, percentCenters.get(seriesIndex), percentSize );
				
				JSONObject jsonYAxis = JSONHelper.copy(jsonYAxisTheme);
				generateYAxisOptions(jsonYAxis, dialSeries, minScales.get(seriesIndex).doubleValue(), maxScales.get(seriesIndex).doubleValue());
				// The pane index ties this yAxis to the pane at the same array position.
				setPaneIndex(jsonYAxis, seriesIndex);
				jsonPaneArray.put(jsonPaneOptions);
				jsonYAxisArray.put(jsonYAxis);
				++seriesIndex;
			}
			//Don't configure the pane and yAxis properties for superimposition
			json.put("pane", jsonPaneArray);
			json.put("yAxis", jsonYAxisArray);
		}
	}
	
	@Override
	protected void formatSeries( JSONObject jsonSeries, Series series, Series defSeries, SeriesDefinition sd,
			int seriesIndex ) throws JSONException, ChartException
	{
		super.formatSeries( jsonSeries, series, defSeries, sd, seriesIndex );
		//dial
		JSONObject dialOptions = JSONHelper.createJSON( jsonSeries, "dial" );
		DialSeries ds = (DialSeries) series;
		
		// Base Width mapping to Thickness of the needle
		if ( ds.getNeedle( ).getLineAttributes( ).isSetThickness( ) )
		{
			// Needle attributes
			dialOptions.put( "baseWidth",
					convertThicknessToJS( ds.getNeedle( ).getLineAttributes( )
							.getThickness( ) ) );
		}
		if ( !( (DialChart) getChart( ) ).isDialSuperimposition( ) )
		{
			// Each series points at the yAxis with its own index, matching the array order built
			// in formatChart.
			jsonSeries.put( "yAxis", seriesIndex );
		}
	}
	
	private void setPaneIndex(JSONObject json, int paneIndex) throws JSONException{
		json.put("pane", paneIndex);
	}

	private void generateYAxisOptions( JSONObject jsonYAxis,
			DialSeries dialSeries, double minScale, double maxScale )
			throws JSONException
	{
		Dial dial = dialSeries.getDial( );
		Scale scale = dial.getScale();

		// The defaults come from the series data; the dial scale overrides them.
		if ( scale != null && scale.getMin( ) != null )
		{
			// An explicit scale min or max on the dial replaces the value derived from the series
			// data.
			minScale = convertDataElement(scale.getMin( ));
		}

		if ( scale != null && scale.getMax( ) != null )
		{
			maxScale = convertDataElement(scale.getMax( ));
		}
		jsonYAxis.put( "min", minScale );
		jsonYAxis.put( "max", maxScale );

		String defaultFormatter = null;
		FormatSpecifier fs = dial.getFormatSpecifier( );
		if ( fs != null )
		{
			// The formatter body has the form "return <formatted this.value>;".
			defaultFormatter = "return " + convertFormat( fs, "this.value" ) + ";";
		}
		DialSeries dialDefSeries = (DialSeries) findDefSeries( dialSeries );
		Dial dialDef = dialDefSeries.getDial( );
		
		JSONObject jsonLabels = JSONHelper.createJSON( jsonYAxis, "labels" );
		if ( formatLabel(jsonLabels, dial.getLabel(), dialDef.getLabel(), defaultFormatter) )
		{
			// The label step is written only when formatLabel returns true, using the scale's step
			// number.
			int stepNumber = scale.getStepNumber( );
			jsonLabels.put( "step", stepNumber );
		}
		
		// Dial regions represent plot bands
		JSONArray plotBands = new JSONArray();
		for (int i = 0; i < dial.getDialRegions( ).size( ); i++)
		{
			DialRegion dregion = dial.getDialRegions( ).get( i );
			// The casts require region start and end values to be NumberDataElement instances.
			NumberDataElement startValueElement = (NumberDataElement) dregion.getStartValue();
			NumberDataElement endValueElement = (NumberDataElement) dregion.getEndValue();
			// Bands are clipped to the axis range, e.g. scale 0..100 with region 50..150 gives
			// 50..100, while region 120..150 gives 120..100 and is dropped by the check below.
			double drStartValue = minScale; 
			if (startValueElement != null && startValueElement.getValue( ) > minScale)
			{
				drStartValue = startValueElement.getValue( );
			}
			
			double drEndValue = maxScale;
			if (endValueElement != null && endValueElement.getValue( ) < maxScale)
			{
				drEndValue = endValueElement.getValue( );
			}
			
			if (drStartValue >= drEndValue)
			{
				// Ignore invalid plot band
				continue;
			}
			
			JSONObject jsonBand = new JSONObject();
			jsonBand.put( "from", drStartValue);
			jsonBand.put( "to", drEndValue);
			// Color attributes
			putColorProperty( jsonBand, "color", dregion.getFill( ), null );
			plotBands.put(jsonBand);
		}
		jsonYAxis.put("plotBands", plotBands);
		
		// Tick colours come from the tick attributes of the dial's major and minor grids.
		putColorProperty(jsonYAxis, "tickColor", dial.getMajorGrid().getTickAttributes( ).getColor( ), null);
		putColorProperty(jsonYAxis, "minorTickColor", dial.getMinorGrid( ).getTickAttributes( ).getColor( ), null);
	}

	private void generatePaneOptions(JSONObject jsonPane, DialSeries dialSeries) throws JSONException{
		Dial dial = dialSeries.getDial( );
		
		DialSeries dialDefSeries = (DialSeries) findDefSeries( dialSeries );
		Dial dialDef = dialDefSeries.getDial( );
		
		// Angles go through convertAngleToJS, so a start angle of 0 becomes -90; the default
		// series dial supplies the fallback value.
		putNumberProperty(jsonPane, "startAngle", dial.isSetStartAngle( ),
				convertAngleToJS(dial.getStartAngle( )), convertAngleToJS(dialDef.getStartAngle( )), true, null);
		putNumberProperty(jsonPane, "endAngle", dial.isSetStopAngle( ),
				convertAngleToJS(dial.getStopAngle( )), convertAngleToJS(dialDef.getStopAngle( )), true, null);
		
		JSONObject bkColor = new JSONObject();
		putColorProperty( bkColor, "backgroundColor", dial.getFill( ),dialDef.getFill( ));
		// The background is a one-element array holding only backgroundColor.
		jsonPane.put("background", new JSONArray().put(bkColor));
		
		if (dial.isSetRadius( ) || getChart( ).isSetCoverage( ))
		{
			// The size is written only when this dial's radius or this chart's coverage is set,
			// though calculatePaneSize may still fall back on default values.
			jsonPane.put("size", calculatePaneSize(dial, dialDef));
		}
	}
	
	// Returns a number when a radius is known (radius times coverage if both exist, e.g. 50 and
	// 0.5 give 25.0), a percent string when only coverage exists (0.5 gives "50.0%"), and null
	// otherwise.
	private Object calculatePaneSize(Dial dial, Dial dialDef)
	{
		Object size = null;
		if (dial != null && dialDef != null)
		{
			double radius = 0;
			boolean hasRadiusValue = dial.isSetRadius( ) || dialDef.isSetRadius( );
			if (hasRadiusValue)
			{
				radius = dial.isSetRadius( ) ? dial.getRadius( ) : dialDef.getRadius( );
			}
			
			double coverage = 0;
			ChartWithoutAxes chart = (ChartWithoutAxes) cm;
			ChartWithoutAxes chartDef = (ChartWithoutAxes) defCm;
			boolean hasCoverageValue = chart.isSetCoverage( ) || chartDef.isSetCoverage( );
			if (hasCoverageValue)
			{
				coverage = chart.isSetCoverage( ) ? chart.getCoverage( ) : chartDef.getCoverage( );
			}
			
			if (hasRadiusValue && hasCoverageValue)
			{
				size = radius * coverage;
			}
			else if (hasRadiusValue)
			{
				size = radius;
			}
			else if (hasCoverageValue)
			{
				size = String.valueOf(coverage * 100) + '%';
			}
		}
		return size;
	}

	@Override
	protected void formatGeneralSeriesOptions( JSONObject jsonSeriesOption )
			throws JSONException
	{
		super.formatGeneralSeriesOptions( jsonSeriesOption );
		// When dials are superimposed, data labels are disabled for the series.
		if ( ( (DialChart) getChart( ) ).isDialSuperimposition( ) )
		{

			// dataLabels
			JSONObject dataLabelsOptions = JSONHelper.createJSON( jsonSeriesOption,
					"dataLabels" );
			dataLabelsOptions.put( "enabled", false );
		}

	}
	
	@Override
	protected List<Object> generateDataValueList( List<DataPointHints> dphs, SeriesDefinition vsd, Series series,
			boolean isVisible, JSONObject json ) throws JSONException, ChartException{
		// Orthogonal values that are not Numbers become NaN before the min/max is computed.
		double[] values = getPrimitiveDoubleValues( dphs );
		
		// Adjust the minimal and maximal value of scale.
		double[] minMax = DialRenderer.getMinMaxValue( values );	
		// One min/max pair is appended per call, which is how formatChart pairs series with scales
		// by index.
		this.minScales.add( minMax[0] );
		this.maxScales.add( minMax[1] );
		
		return super.generateDataValueList( dphs, vsd, series, isVisible, json );
	}
	
	private static final double[] getPrimitiveDoubleValues( List<DataPointHints> dphs )
	{
		int iCount = dphs.size( );

		double doa[] = new double[iCount];
		for ( int i = 0; i < iCount; i++ )
		{
			Object o = dphs.get( i ).getOrthogonalValue( );
			doa[i] = ( o instanceof Number ) ? ( (Number) o ).doubleValue( )
					: Double.NaN;
		}
		
		return doa;
	}
	
	private final double convertAngleToJS(double angle)
	{
		// Subtracts 90 degrees, e.g. 180 becomes 90.
		return angle - 90;
	}
	
	private final double convertThicknessToJS(double thickness)
	{
		return thickness * NeedleWidthFactor;
	}
}
