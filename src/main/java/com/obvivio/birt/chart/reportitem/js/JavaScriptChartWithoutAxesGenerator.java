/*
 * Turns a chart model that has no axes into a JSON options object for a JavaScript charting
 * library. formatChart is the driver: it calls the base formatter, then walks each value series
 * definition and each of its runtime series. For each one it copies the theme options for the
 * series type, applies visibility, builds data point hints (passing them through the
 * processMinSlice hook), and fills in the series options, interactivity and data points. It then
 * writes the colour list from the palette. The base, value and default series definitions and the
 * category data type are looked up lazily once and cached, and subclasses supply the series type
 * name and their own per-series options.
 */
package com.obvivio.birt.chart.reportitem.js;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.chart.computation.DataPointHints;
import org.eclipse.birt.chart.computation.Point;
import org.eclipse.birt.chart.computation.ValueFormatter;
import org.eclipse.birt.chart.exception.ChartException;
import org.eclipse.birt.chart.factory.RunTimeContext;
import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.ChartWithoutAxes;
import org.eclipse.birt.chart.model.attribute.DataType;
import org.eclipse.birt.chart.model.attribute.Fill;
import org.eclipse.birt.chart.model.attribute.FormatSpecifier;
import org.eclipse.birt.chart.model.attribute.LegendItemType;
import org.eclipse.birt.chart.model.attribute.Palette;
import org.eclipse.birt.chart.model.component.Series;
import org.eclipse.birt.chart.model.data.Action;
import org.eclipse.birt.chart.model.data.SeriesDefinition;
import org.eclipse.birt.chart.model.type.DialSeries;
import org.eclipse.birt.chart.model.util.ChartDefaultValueUtil;
import org.eclipse.birt.chart.util.ChartUtil;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Base class of charts types that don't have axis, i.e. Pie, Dial, meter,
// etc.
public class JavaScriptChartWithoutAxesGenerator extends JavaScriptChartGenerator
{

	/**
	 * Cache for getCategorySeriesDataType; null means not looked up yet, and a null result from
	 * the base class is looked up again on every call.
	 */
	private DataType categoryDataType = null;

	public JavaScriptChartWithoutAxesGenerator( Chart cm, RunTimeContext rtc, int dpi, boolean hasInteractivity,
			ExtendedItemHandle itemHandle )
	{
		super( cm, rtc, dpi, hasInteractivity, itemHandle );
	}

	@Override
	protected ChartWithoutAxes getChart( )
	{
		return (ChartWithoutAxes) cm;
	}

	@Override
	protected SeriesDefinition getBaseSeriesDefinition( )
	{
		// For charts without axes, the first series definition of the model is the base (category)
		// definition.
		if ( bsd == null )
		{
			bsd = getChart( ).getSeriesDefinitions( ).get( 0 );
		}
		return bsd;
	}

	@Override
	protected List<SeriesDefinition> getValueSeriesDefinition( )
	{
		if ( vsds == null )
		{
			// The value series definitions are nested under the base definition rather than held
			// by the chart itself.
			vsds = getBaseSeriesDefinition( ).getSeriesDefinitions( );
		}
		return vsds;
	}

	@Override
	protected SeriesDefinition getDefaultSeriesDefinition( )
	{
		if ( defSD == null )
		{
			// Assumes the default chart model is also a ChartWithoutAxes.
			defSD = ( (ChartWithoutAxes) defCm ).getSeriesDefinitions( )
					.get( 0 );
		}
		return defSD;
	}

	/**
	 * formatChart uses this result both as the theme key under plotOptions and as the series
	 * "type", so a subclass returns a real name, as PieJSGenerator does with "pie".
	 */
	@Override
	protected String convertSeriesType( Series series ) throws JSONException
	{
		// Not used by this kind of chart
		return null;
	}

	/**
	 * Returns null for a null or empty list, so the series "data" entry is null. Points with a
	 * null orthogonal value are skipped unless the chart type starts with "Radar". For a dial
	 * series, only the first point whose "y" is not JSON null is kept, and the method returns as
	 * soon as it finds it.
	 */
	protected List<Object> generateDataValueList( List<DataPointHints> dphs, SeriesDefinition vsd, Series series,
			boolean isVisible, JSONObject json ) throws JSONException, ChartException
	{
		if ( dphs == null || dphs.isEmpty( ) )
		{
			return null;
		}

		Action tooltipAction = getCustomTooltipAction( json, series );

		List<Object> dataValues = new ArrayList<Object>( );
		for ( int iPointIndex = 0; iPointIndex < dphs.size( ); iPointIndex++ )
		{
			// Clears the inherited empty-chart flag once any data point exists.
			bEmpty = false;
			DataPointHints dph = dphs.get( iPointIndex );

			if ( dph.getOrthogonalValue( ) != null || getChart( ).getType( ).startsWith( "Radar" ) ) { //$NON-NLS-1$
				JSONObject jsonData = new JSONObject( );
				JSONData.instance( dph, this, series ).put( jsonData );
				this.wrapJSonDataProperties( jsonData,
						null,
						iPointIndex,
						series,
						tooltipAction,
						false,
						dph,
						isVisible );

				// Non-dial series keep every point that passed the check above.
				if ( !ChartUtil.isSpecifiedSeriesType( series, DialSeries.class ) )
					dataValues.add( jsonData );
				else if ( !jsonData.get( "y" ).equals( JSONObject.NULL ) ) //$NON-NLS-1$
				{
					dataValues.add( jsonData );
					return dataValues;
				}
			}
		}
		return dataValues;
	}

	/**
	 * Take care of wrapper of the common data properties.
	 * 
	 * @param jsonData
	 * @param fill
	 * @param iPointIndex
	 * @param series
	 * @param tooltipAction
	 * @param isTranslucent
	 * @param dph
	 * @throws JSONException
	 * @throws ChartException
	 */
	protected void wrapJSonDataProperties( JSONObject jsonData, Fill fill, int iPointIndex, Series series,
			Action tooltipAction, boolean isTranslucent, DataPointHints dph, boolean isVisible ) throws JSONException,
			ChartException
	{
		// The base overload takes the same values in a different argument order.
		super.wrapJSonDataProperties( jsonData, series, dph, fill, isTranslucent, iPointIndex, tooltipAction );

		Object baseValue = dph.getBaseValue( );
		// A null category in a date-time category series is written as the string "null", so the
		// point still gets an unFormattedName entry.
		if ( baseValue == null && getCategorySeriesDataType( ) == DataType.DATE_TIME_LITERAL )
		{
			baseValue = "null"; //$NON-NLS-1$
		}
		if ( baseValue != null )
		{
			JSONData.instance( baseValue, this ).put( jsonData, "unFormattedName" ); //$NON-NLS-1$
		}
		// Visible points leave "visible" absent; only hidden ones get the flag.
		if ( !isVisible )
		{
			jsonData.put( "visible", false ); //$NON-NLS-1$
		}
	}

	/**
	 * Format a chart to a JSON object.
	 * 
	 * @param json
	 * @throws JSONException
	 * @throws ChartException
	 */
	@Override
	protected void formatChart( JSONObject json ) throws JSONException, ChartException
	{
		super.formatChart( json );

		// Becomes true if any runtime series is translucent, and then applies to every palette
		// colour written at the end.
		boolean bTranslucent = false;
		// Series Array
		JSONObject jsonOptionTheme = JSONHelper.findJSON( json, "plotOptions" ); //$NON-NLS-1$
		JSONArray jsonSeriesArray = new JSONArray( );
		// Counts runtime series across all definitions from 0; for example, definitions with 2 and
		// 3 runtime series give indices 0 to 4. PieJSGenerator uses this index to pick a grid
		// centre.
		int seriesIndex = -1;

		for ( SeriesDefinition vsd : getValueSeriesDefinition( ) )
		{
			Series ds = vsd.getDesignTimeSeries( );
			String seriesType = convertSeriesType( ds );

			JSONObject jsonOptionSeriesTheme = JSONHelper.findJSON( jsonOptionTheme, seriesType );
			for ( Series series : vsd.getRunTimeSeries( ) )
			{
				seriesIndex++;
				JSONObject jsonSeries = JSONHelper.copy( jsonOptionSeriesTheme );
				// Add series to series Array
				// series common options
				formatGeneralSeriesOptions( jsonSeries );

				// Series Options
				Series defSeries = findDefSeries( series );

				// A hidden series is still emitted, but it is kept out of the legend and its
				// points are marked invisible.
				boolean isVisible = isVisible( series, defSeries, jsonSeries );
				if ( !isVisible )
				{
					jsonSeries.put( "showInLegend", false ); //$NON-NLS-1$
				}
				List<DataPointHints> dphs = generateDataPointHints( series );
				// Runs before the size check, so turboThreshold reflects the point count after
				// small slices are merged; the hook must not return null.
				dphs = processMinSlice( dphs );
				// When the point count exceeds the inherited threshold, the option is raised to
				// exactly that count.
				if ( dphs.size( ) > TURBO_THRESHOLD )
				{
					jsonSeries.put( "turboThreshold", dphs.size( ) ); //$NON-NLS-1$
				}

				jsonSeries.put( "type", seriesType ); //$NON-NLS-1$
				formatSeries( jsonSeries, series, defSeries, vsd, seriesIndex );
				formatInteractivity( jsonSeries, json, vsd, series, dphs, seriesIndex );

				// Built after formatSeries, because the subclass may change the series model there
				// (PieJSGenerator sets the explosion) before points read it.
				List<Object> dataValues = generateDataValueList( dphs, vsd, series, isVisible, json );

				jsonSeries.put( "data", dataValues ); //$NON-NLS-1$

				jsonSeriesArray.put( jsonSeries );
				if ( series.isTranslucent( ) )
				{
					bTranslucent = true;
				}
			}
		}

		json.put( "series", jsonSeriesArray ); //$NON-NLS-1$

		// Colors. Note the pie chart can have color ramp palette.
		Palette palette = getPalette( );
		JSONArray colorsTheme = JSONHelper.createJSONArray( json, "colors" ); //$NON-NLS-1$
		// Theme colours are kept only when the theme has a non-empty list and the chart uses the
		// automatic series palette; otherwise the palette entries replace them.
		boolean bColorTheme = colorsTheme.length( ) > 0
				&& ChartDefaultValueUtil.isAutoSeriesPalette( getChart( ) );
		if ( !bColorTheme )
		{
			List<Object> colors = new ArrayList<Object>( );
			for ( Fill fill : palette.getEntries( ) )
			{
				colors.add( convertColor( fill, bTranslucent ) );
			}
			json.put( "colors", colors ); //$NON-NLS-1$
		}
	}

	protected Palette getPalette( )
	{
		Palette palette = getBaseSeriesDefinition( ).getSeriesPalette( );

		// Legend items by series take the palette of the first value series definition. Any other
		// item type keeps the base definition's palette.
		boolean bColorBySeries = ( cm.getLegend( ).getItemType( ).getValue( ) == LegendItemType.SERIES );
		// The legend item type decides which palette colours the chart.
		if ( bColorBySeries ) // use sub-category Series.
		{
			SeriesDefinition sdSeries = getValueSeriesDefinition( ).get( 0 );
			palette = sdSeries.getSeriesPalette( );
		}
		return palette;
	}
	
	/**
	 * Uses the legend's format specifier only when the legend visibility is explicitly set, the
	 * legend is visible, and a specifier exists. If formatting throws, the error is logged and the
	 * method falls back to the display value; a null category yields EMPTY_STRING.
	 */
	Object getFormattedCategoryName( DataPointHints dph )
	{
		if ( cm.getLegend( ).isSetVisible( )
				&& cm.getLegend( ).isVisible( )
				&& cm.getLegend( ).getFormatSpecifier( ) != null )
		{
			FormatSpecifier fs = cm.getLegend( ).getFormatSpecifier( );
			try
			{
				return ValueFormatter.format( dph.getBaseValue( ),
						fs,
						rtc.getULocale( ),
						null );
			}
			catch ( ChartException e )
			{
				logger.log( e );
			}
		}

		return dph.getBaseValue( ) == null
				? EMPTY_STRING
				: dph.getBaseDisplayValue( );
	}

	/**
	 * Format series part of a JSON object from the given Series.
	 * 
	 * @param jsonSeries
	 *            to hold series property
	 * @param series
	 *            to be formatted
	 * @param defSeries
	 *            default series
	 * @param sd
	 *            Series definition of the series
	 * @param seriesIndex
	 *            index of the series in a JSON array {@link JSONArray}
	 * @throws JSONException
	 * @throws ChartException
	 */
	protected void formatSeries( JSONObject jsonSeries, Series series, Series defSeries, SeriesDefinition sd,
			int seriesIndex ) throws JSONException, ChartException
	{
		DataType datatype = getCategorySeriesDataType( );
		if ( datatype != null )
		{
			jsonSeries.put( "dataNameType", datatype ); //$NON-NLS-1$
		}
		jsonSeries.put( "name", formatSeriesName( sd, series.getSeriesIdentifier( ) ) ); //$NON-NLS-1$
		// The raw series identifier is kept next to the formatted name for scripts that need the
		// unformatted value.
		if ( series.getSeriesIdentifier( ) != null )
		{
			JSONData.instance( series.getSeriesIdentifier( ), this )
					.put( jsonSeries, "unFormattedName" ); //$NON-NLS-1$
		}
	}

	@Override
	protected void formatGeneralSeriesOptions( JSONObject jsonSeriesOption ) throws JSONException
	{
		super.formatGeneralSeriesOptions( jsonSeriesOption );

		// putIfNull leaves any value already taken from the theme options.
		JSONHelper.putIfNull( jsonSeriesOption, "allowPointSelect", true ); //$NON-NLS-1$
		JSONHelper.putIfNull( jsonSeriesOption, "showInLegend", true ); //$NON-NLS-1$
	}

	@Override
	protected String getCategoryJSVariable( )
	{
		// A JavaScript expression evaluated in the point's context; it prefers the raw category
		// written by wrapJSonDataProperties and falls back to the formatted point name.
		return "(this.point.unFormattedName || this.point.name)"; //$NON-NLS-1$
	}

	protected List<DataPointHints> processMinSlice( List<DataPointHints> dphs )
	{
		// Hook that returns the list unchanged; PieJSGenerator overrides it to merge small slices.
		return dphs;
	}

	/**
	 * Sets positions and size.
	 * 
	 * @throws JSONException
	 */
	protected static void setSizeAndPosition( JSONObject jsonPane, Point center, double percentCellSize )
			throws JSONException
	{
		// Coordinates are percentages appended with "%"; for example, Point(25, 75) gives
		// ["25.0%", "75.0%"].
		if ( center != null )
		{
			JSONArray jsonCenter = new JSONArray( );
			jsonCenter.put( center.getX( ) + "%" ); //$NON-NLS-1$
			jsonCenter.put( center.getY( ) + "%" ); //$NON-NLS-1$
			jsonPane.put( "center", jsonCenter ); //$NON-NLS-1$
		}
		// A size already present is never overwritten, and a zero or negative size is skipped.
		if ( !jsonPane.has( "size" ) && percentCellSize > 0 ) //$NON-NLS-1$
		{
			jsonPane.put( "size", percentCellSize + "%" ); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	@Override
	protected DataType getCategorySeriesDataType( )
	{
		// Looked up from the base class only while the cached value is null.
		if ( categoryDataType == null )
			categoryDataType = super.getCategorySeriesDataType( );
		return categoryDataType;
	}
}
