/*
 * Specializes the no-axes generator for pie and doughnut charts, with series type "pie".
 * formatSeries adds pie options: a grid position when there are several runtime series, start
 * angle, explosion offset, inner and outer size, data labels and a default border width. Each data
 * point is marked as sliced when the series' explosion script evaluates to true for it.
 * processMinSlice merges points below the minimum-slice threshold into one positive and one
 * negative "other" slice, and cleanChart removes the axis entries. The multiple-pie layout is
 * computed on the first formatted series and reused for the rest.
 */
package com.obvivio.birt.chart.reportitem.js;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.chart.computation.DataPointHints;
import org.eclipse.birt.chart.exception.ChartException;
import org.eclipse.birt.chart.factory.RunTimeContext;
import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.attribute.Fill;
import org.eclipse.birt.chart.model.attribute.Position;
import org.eclipse.birt.chart.model.component.Series;
import org.eclipse.birt.chart.model.data.Action;
import org.eclipse.birt.chart.model.data.SeriesDefinition;
import org.eclipse.birt.chart.model.type.PieSeries;
import org.eclipse.birt.chart.script.ScriptHandler;
import org.eclipse.birt.chart.util.ChartUtil;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.json.JSONException;
import org.json.JSONObject;

public class PieJSGenerator extends JavaScriptChartWithoutAxesGenerator
{

	/**
	 * Explosion given to a series when none is set; like the model value, it is multiplied by the
	 * device scale when written.
	 */
	private final static int DEFAULT_EXPLOSION_VALUE = 5;

	/**
	 * Layout of multiple pies, computed on first use.
	 */
	private MultipleChartLayout multiLayout;

	public PieJSGenerator( Chart cm, RunTimeContext rtc, int dpi, boolean hasInteractivity,
			ExtendedItemHandle itemHandle )
	{
		super( cm, rtc, dpi, hasInteractivity, itemHandle );
	}

	@Override
	protected String convertSeriesType( Series series )
	{
		return "pie"; //$NON-NLS-1$
	}

	/**
	 * Formats the pie specific options of a series.
	 * 
	 * @throws JSONException
	 * @throws ChartException
	 */
	@Override
	protected void formatSeries( JSONObject jsonSeries, Series series, Series defSeries, SeriesDefinition sd,
			int seriesIndex ) throws JSONException, ChartException
	{
		super.formatSeries( jsonSeries, series, defSeries, sd, seriesIndex );

		// Checks first if there are multiple charts condition is satisfied in
		// the current data set and chart.
		RuntimeSeriesIterator seriesIterator = new RuntimeSeriesIterator( getValueSeriesDefinition( ) );
		List<Series> runtimeSeries = seriesIterator.getRuntimeSeries( );
		// More than one runtime series means each is drawn as its own pie in a grid.
		boolean hasMultiplePie = runtimeSeries.size( ) > 1;
		if ( hasMultiplePie )
		{
			// Computed once, from the height and width fields at that moment and the chart's grid
			// column count; a count of 0 lets the layout choose the columns.
			if ( multiLayout == null )
			{
				multiLayout = new MultipleChartLayout( height,
						width,
						getChart( ).getGridColumnCount( ),
						runtimeSeries.size( ) );
				multiLayout.compute( );
			}
		}

		// Default size and center of the pane centered at plot's box.
		if ( hasMultiplePie )
			JavaScriptChartWithoutAxesGenerator.setSizeAndPosition( jsonSeries,
					multiLayout.getPercentageCenters( )
							.get( seriesIndex ),
					multiLayout.getPercentSize( ) );

		// These casts assume both the runtime series and the default series are PieSeries.
		PieSeries pie = (PieSeries) series;
		PieSeries defpie = (PieSeries) defSeries;

		// DEFAULT VALUE OF PIE EXPLOSION IS 5
		if ( !pie.isSetExplosion( )
				|| pie.getExplosion( ) == 0
						&& ChartUtil.stringBlankValue( pie.getExplosionExpression( ) )
								.trim( )
								.length( ) == 0 )
		{
			// && binds tighter than ||, so the default applies when no explosion is set, or when
			// it is 0 and the explosion expression is blank. This changes the model series itself.
			pie.setExplosion( DEFAULT_EXPLOSION_VALUE );
		}

		// Converts the model rotation with (450 - r) % 360; for example, 0 gives 90, 90 gives 0
		// and 120 gives 330.
		putNumberProperty( jsonSeries,
				"startAngle", pie.isSetRotation( ), //$NON-NLS-1$ 
				( 450 - (int) pie.getRotation( ) ) % 360,
				( 450 - (int) defpie.getRotation( ) ) % 360,
				true,
				null );
		putNumberProperty( jsonSeries,
				"slicedOffset", pie.isSetExplosion( ), //$NON-NLS-1$
				pie.getExplosion( ) * getDeviceScale( ),
				defpie.getExplosion( ) * getDeviceScale( ) );

		putColorProperty( jsonSeries,
				"borderColor", pie.getSliceOutline( ), //$NON-NLS-1$
				defpie.getSliceOutline( ) );

		// this value can be negative which should be consider as 0, donut chart
		// usually has value greater than 0.
		double innerRadius = pie.getInnerRadius( );
		// A zero or negative inner radius is ignored. A percent radius becomes a string, for
		// example 40 gives "40.0%"; otherwise the value is a number scaled by the device scale.
		if ( pie.isSetInnerRadius( ) && innerRadius > 0 )
		{
			if ( pie.isInnerRadiusPercent( ) )
			{
				jsonSeries.put( "innerSize", String.valueOf( innerRadius ) + '%' ); //$NON-NLS-1$ 
			}
			else
			{
				jsonSeries.put( "innerSize", innerRadius * getDeviceScale( ) ); //$NON-NLS-1$ 
			}
		}

		// Doughnut chart uses a default inner radius.
		if ( cm.getType( ).equals( "Doughnut Chart" ) && !pie.isSetInnerRadius( ) ) //$NON-NLS-1$ 
		{
			// Applies only when no inner radius is set, so it never competes with the block above.
			jsonSeries.put( "innerSize", JavaScriptChartsConstants.DOUGHNUT_CHART_INNER_SIZE ); //$NON-NLS-1$ 
		}

		// Outside radius
		double radius = getChart( ).getCoverage( );
		// Coverage is a fraction of the plot; for example, 0.5 becomes "50.0%".
		if ( getChart( ).isSetCoverage( ) && radius > 0 )
		{
			jsonSeries.put( "size", String.valueOf( radius * 100 ) + '%' ); //$NON-NLS-1$ 
		}

		// Data label
		JSONObject jsonDataLabels = JSONHelper.createJSON( jsonSeries,
				"dataLabels" ); //$NON-NLS-1$

		// Index 0 holds the data point label format and index 1 the value label function; both are
		// null when no formatters are returned.
		String[] formatters = createDataPointLabelFormat( series.getDataPoint( ),
				null );
		String dataPointFormatter = formatters == null
				? null
				: formatters[0];
		String valueLabelFormatter = formatters == null
				? null
				: formatters[1];

		if ( formatLabel( jsonDataLabels,
				series.getLabel( ),
				defSeries.getLabel( ),
				dataPointFormatter ) )
		{
			putColorProperty( jsonDataLabels,
					"color", series.getLabel( ).getCaption( ).getColor( ), //$NON-NLS-1$ //$NON-NLS-2$ 
					defSeries.getLabel( ).getCaption( ).getColor( ) );

			formatLine( jsonDataLabels,
					pie.getLeaderLineAttributes( ),
					defpie.getLeaderLineAttributes( ),
					"connectorColor", //$NON-NLS-1$ //$NON-NLS-2$ 
					"connectorWidth", //$NON-NLS-1$ //$NON-NLS-2$ 
					null );

			// labels placed inside the slices
			if ( pie.getLabelPosition( ).getValue( ) == Position.INSIDE )
			{
				// Inside labels get a negative distance of a tenth of the smaller plot side; for
				// example, width 400 and height 300 give -30.
				double apprPieDiameter = ( width < height ? width : height );
				jsonDataLabels.put( "distance", //$NON-NLS-1$ //$NON-NLS-2$
						-apprPieDiameter / 10d );
			}
			else
			{
				// The distance from pie.
				putNumberProperty( jsonDataLabels,
						"distance", //$NON-NLS-1$ //$NON-NLS-2$ 
						pie.isSetLeaderLineLength( ),
						( pie.getLeaderLineLength( ) + pie.getExplosion( ) )
								   * getDeviceScale( ),
						(defpie.getLeaderLineLength( ) + defpie.getExplosion( ))
								   * getDeviceScale( ) );
				JSONHelper.putIfNull( jsonDataLabels, "softConnector", false ); //$NON-NLS-1$
			}
		}
		else
		{
			jsonDataLabels.put( "enabled", false ); //$NON-NLS-1$ 
		}

		// if there is function labelFormatter, we add it here
		if ( !ChartUtil.isEmpty( valueLabelFormatter ) )
		{
			putFunctionProperty( jsonDataLabels,
					"valueLabelFormatter",
					wrapScript( valueLabelFormatter ) ); //$NON-NLS-1$
		}

		// The default border width is added only when neither this series nor plotOptions.pie in
		// chartOptions defines one.
		boolean definedBorderWidth = jsonSeries.has( "borderWidth" ); //$NON-NLS-1$
		if ( chartOptions.has( "plotOptions" ) ) //$NON-NLS-1$
		{
			JSONObject plotOptions = chartOptions.getJSONObject( "plotOptions" ); //$NON-NLS-1$
			definedBorderWidth = definedBorderWidth
					|| ( plotOptions.has( "pie" ) && ( plotOptions.getJSONObject( "pie" ) //$NON-NLS-1$ //$NON-NLS-2$
							.has( "borderWidth" ) ) ); //$NON-NLS-1$
		}
		if ( !definedBorderWidth )
		{
			// default slice border width
			jsonSeries.put( "borderWidth", //$NON-NLS-1$
					JavaScriptChartsConstants.DOUGHNUT_CHART_SLICE_BORDER_WIDTH );
		}
	}

	@Override
	protected void wrapJSonDataProperties( JSONObject jsonData, Fill fill, int iPointIndex, Series series,
			Action tooltipAction, boolean isTranslucent, DataPointHints dph, boolean isVisible ) throws JSONException,
			ChartException
	{
		super.wrapJSonDataProperties( jsonData,
				fill,
				iPointIndex,
				series,
				tooltipAction,
				isTranslucent,
				dph,
				isVisible );
		// "sliced" is written only when it is true; unexploded points leave it absent.
		if ( checkPieExplosion( series, dph ) )
		{
			jsonData.put( "sliced", true ); //$NON-NLS-1$
		}
	}

	/**
	 * check the specific pie slice in the pie series explosion expression and
	 * return the explosion state. return boolean true if the slice is exploded
	 * and false if the slice won't be exploded.
	 */
	private boolean checkPieExplosion( Series series, DataPointHints dph )
	{
		// The check needs a PieSeries, a runtime context and a hint. It binds the point's
		// category, value and series to the script variables, evaluates the expression, and counts
		// only a Boolean true. A ChartException is logged, and the slice is then not exploded.
		if ( series instanceof PieSeries && rtc != null && dph != null )
		{
			boolean bExplosed = false;

			String sExplosionExpression = ( (PieSeries) series ).getExplosionExpression( );
			if ( sExplosionExpression != null
					&& sExplosionExpression.trim( ).length( ) != 0 )
			{
				try
				{
					rtc.getScriptHandler( )
							.registerVariable( ScriptHandler.VARIABLE_CATEGORY, dph.getBaseValue( ) );
					rtc.getScriptHandler( )
							.registerVariable( ScriptHandler.VARIABLE_VALUE, dph.getOrthogonalValue( ) );
					rtc.getScriptHandler( )
							.registerVariable( ScriptHandler.VARIABLE_SERIES, dph.getSeriesValue( ) );

					Object obj = rtc.getScriptHandler( )
							.evaluate( sExplosionExpression );

					bExplosed = obj instanceof Boolean && (Boolean) obj;

					rtc.getScriptHandler( )
							.unregisterVariable( ScriptHandler.VARIABLE_CATEGORY );
					rtc.getScriptHandler( )
							.unregisterVariable( ScriptHandler.VARIABLE_VALUE );
					rtc.getScriptHandler( )
							.unregisterVariable( ScriptHandler.VARIABLE_SERIES );
				}
				catch ( ChartException e )
				{
					logger.log( e );
				}
			}
			else
			{
				bExplosed = false;
			}
			return bExplosed;
		}
		return false;
	}

	@Override
	protected List<DataPointHints> processMinSlice( List<DataPointHints> dphs )
	{
		// A minimum slice of zero or less turns merging off.
		double dMinSlice = getChart( ).getMinSlice( );
		if ( dMinSlice <= 0 )
			return dphs;

		// process minSlice
		final List<DataPointHints> finalDataPointHints = new ArrayList<DataPointHints>( );

		double dAbsoluteMinSlice;
		// In percent mode the threshold is that percent of the sum of absolute values; for
		// example, values 50, 30, 15 and 5 with 10% give a total of 100 and a threshold of 10, so
		// only 5 is merged.
		if ( getChart( ).isMinSlicePercent( ) )
		{
			// percent value
			double dTotal = 0;
			for ( DataPointHints dph : dphs )
			{
				// Assumes orthogonal values are Doubles; NaN values are left out of the total.
				double dValue = ( (Double) dph.getOrthogonalValue( ) ).doubleValue( );
				if ( !Double.isNaN( dValue ) )
				{
					dTotal += Math.abs( dValue );
				}
			}
			dAbsoluteMinSlice = ( dMinSlice * dTotal / 100.0 );
		}
		else
		{
			dAbsoluteMinSlice = dMinSlice;
		}
		DataPointHints dphPos = null, dphNeg = null;

		// NaN points are dropped. A small point whose value is exactly 0 joins neither aggregate,
		// so it is dropped too.
		for ( DataPointHints dph : dphs )
		{
			double dValue = ( (Double) dph.getOrthogonalValue( ) ).doubleValue( );
			if ( Double.isNaN( dValue ) )
				continue;

			if ( Math.abs( dValue ) >= dAbsoluteMinSlice )
			{
				finalDataPointHints.add( dph );
			}
			else
			{
				if ( dValue > 0 )
				{
					// The first small point of each sign becomes the aggregate, and later ones are
					// accumulated into it, so that hint object is changed in place.
					if ( dphPos == null )
					{
						dphPos = dph;
					}
					else
					{
						dphPos.accumulate( dph.getBaseValue( ),
								dph.getOrthogonalValue( ),
								dph.getSeriesValue( ),
								dph.getPercentileOrthogonalValue( ) );
					}
				}
				else if ( dValue < 0 )
				{
					if ( dphNeg == null )
					{
						dphNeg = dph;
					}
					else
					{
						dphNeg.accumulate( dph.getBaseValue( ),
								dph.getOrthogonalValue( ),
								dph.getSeriesValue( ),
								dph.getPercentileOrthogonalValue( ) );
					}
				}
			}
		}

		// add positive and negative value
		String otherSliceLabel = rtc.externalizedMessage( getChart( ).getMinSliceLabel( ) );
		// Each aggregate gets the externalized min-slice label and an index equal to the original
		// list size, which places it after the kept slices; when both aggregates exist they share
		// that index.
		if ( dphPos != null )
		{
			dphPos.setBaseValue( otherSliceLabel );
			dphPos.setIndex( dphs.size( ) ); // move to last slice
			finalDataPointHints.add( dphPos );
		}
		if ( dphNeg != null )
		{
			dphNeg.setBaseValue( otherSliceLabel );
			dphNeg.setIndex( dphs.size( ) );
			finalDataPointHints.add( dphNeg );
		}
		return finalDataPointHints;
	}

	@Override
	protected void cleanChart( JSONObject json ) throws JSONException, ChartException
	{
		// The axis entries are removed before the base cleanup runs.
		json.remove( "xAxis" ); //$NON-NLS-1$ 
		json.remove( "yAxis" ); //$NON-NLS-1$ 
		super.cleanChart( json );
	}
}
