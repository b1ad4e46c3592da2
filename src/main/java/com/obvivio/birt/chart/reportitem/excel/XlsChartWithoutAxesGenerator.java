/*
 * Produces Excel chart output for charts without axes, where only pie series (pie or doughnut) get
 * an Excel chart type and any other series type raises UnsupportedFeatureException. Base and value
 * series definitions are looked up lazily from the chart model and cached in inherited fields. The
 * support check rejects charts that use a minimum slice, and doughnuts whose inner radius is not a
 * percentage, before deferring to the parent. Formatting each pie series runs the parent's
 * formatting first, then sets explosion, start angle, hole size and outline.
 */
package com.obvivio.birt.chart.reportitem.excel;

import com.obvivio.birt.chart.reportitem.util.ActuateChartItemUtil;
import com.f1j.chart.ChartGroup;
import com.f1j.chart.Format;
import com.f1j.drawing.UnsupportedFeatureException;
import com.f1j.ss.ChartGraphic;
import com.f1j.util.F1Exception;

import java.util.List;

import org.eclipse.birt.chart.computation.DataPointHints;
import org.eclipse.birt.chart.exception.ChartException;
import org.eclipse.birt.chart.factory.RunTimeContext;
import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.ChartWithoutAxes;
import org.eclipse.birt.chart.model.attribute.Fill;
import org.eclipse.birt.chart.model.component.Series;
import org.eclipse.birt.chart.model.data.SeriesDefinition;
import org.eclipse.birt.chart.model.type.PieSeries;
import org.eclipse.birt.chart.script.ScriptHandler;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;

/**
 * Generate Excel chart object for PieChart.
 */
public class XlsChartWithoutAxesGenerator extends XlsChartGenerator
{

	protected XlsChartWithoutAxesGenerator( Chart cm, RunTimeContext context,
			ExcelChartGenerator.ExcelChartOptions options )
	{
		super( cm, context, options );
	}

	@Override
	protected ChartWithoutAxes getChart( )
	{
		return (ChartWithoutAxes) this.cm;
	}

	@Override
	protected SeriesDefinition getBaseSeriesDefinition( )
	{
		// The chart's first series definition is taken as the base and cached, so later calls skip
		// the lookup.
		if ( this.bsd == null )
		{
			this.bsd = getChart( ).getSeriesDefinitions( )
					.get( 0 );
		}

		return this.bsd;
	}

	@Override
	protected List<SeriesDefinition> getValueSeriesDefinition( )
	{
		if ( this.vsds == null )
		{
			// Value series definitions are nested under the base definition.
			this.vsds = getBaseSeriesDefinition( ).getSeriesDefinitions( );
		}

		return this.vsds;
	}

	@Override
	protected short convertSeriesType( Series valueSeries )
			throws UnsupportedFeatureException
	{
		if ( valueSeries instanceof PieSeries )
		{
			PieSeries pSeries = (PieSeries) valueSeries;

			// 7: doughnut, 6: pie
			if ( pSeries.getInnerRadius( ) > 0 )
			{
				return 7;
			}
			return 6;
		}

		// Any non-pie series ends here, so callers must handle this exception.
		throw new UnsupportedFeatureException(
				UnsupportedFeatureException.eNotSupportedByObject );

	}

	private void formatPieExplosion( ChartGraphic chartGraphic, PieSeries pie )
			throws F1Exception
	{

		String sExplosionExpression = pie.getExplosionExpression( );

		// Without a runtime context there is no script handler to evaluate the expression, so no
		// slice is exploded.
		if ( this.rtc == null )
		{
			return;
		}

		List<DataPointHints> ldph;
		try
		{
			// If hints cannot be generated, the failure is logged and every slice keeps its
			// default.
			ldph = generateSeriesDataPointHints( pie, true );
		}
		catch ( ChartException e )
		{
			logger.log( e );
			return;
		}

		// Index i doubles as the point index in Excel series 0, so hint order must match slice
		// order.
		for ( int i = 0; i < ldph.size( ); i++ )
		{
			DataPointHints dph = ldph.get( i );

			try
			{
				this.rtc.getScriptHandler( )
						.registerVariable( ScriptHandler.VARIABLE_CATEGORY,
								dph.getBaseValue( ) );
				this.rtc.getScriptHandler( )
						.registerVariable( ScriptHandler.VARIABLE_VALUE,
								dph.getOrthogonalValue( ) );
				this.rtc.getScriptHandler( )
						.registerVariable( ScriptHandler.VARIABLE_SERIES,
								dph.getSeriesValue( ) );

				boolean bExplosed = false;

				// A blank expression explodes every slice; otherwise only a Boolean true result
				// does, while a string "true" or a number leaves the slice unexploded.
				if ( sExplosionExpression == null
						|| sExplosionExpression.trim( ).length( ) == 0 )
				{
					bExplosed = true;
				}
				else
				{
					Object obj = this.rtc.getScriptHandler( )
							.evaluate( sExplosionExpression );

					bExplosed = ( obj instanceof Boolean && ( (Boolean) obj ).booleanValue( ) );
				}

				if ( bExplosed )
				{
					chartGraphic.getChartModel( )
							.setDataPointExplosion( 0,
									i,
									pie.getExplosion( ) );

				}

				// Clears the three bindings registered above before the next point binds its own
				// values.
				this.rtc.getScriptHandler( )
						.unregisterVariable( ScriptHandler.VARIABLE_CATEGORY );
				this.rtc.getScriptHandler( )
						.unregisterVariable( ScriptHandler.VARIABLE_VALUE );
				this.rtc.getScriptHandler( )
						.unregisterVariable( ScriptHandler.VARIABLE_SERIES );
			}
			catch ( ChartException e )
			{
				logger.log( e );

			}
		}
	}

	@Override
	public boolean isExcelChartSupported( ExtendedItemHandle modelHandle )
	{
		// Charts that merge small slices (min slice above zero) are reported unsupported.
		if ( getChart( ).getMinSlice( ) > 0 )
		{
			return false;
		}

		if ( ActuateChartItemUtil.isDoughnutChart( getChart( ) ) )
		{
			ChartWithoutAxes cwa = getChart( );

			PieSeries series = (PieSeries) cwa.getSeriesDefinitions( )
					.get( 0 ).getSeriesDefinitions( ).get( 0 ).getDesignTimeSeries( );

			// The Excel doughnut hole is set as a percentage below, so an absolute inner radius is
			// rejected.
			if ( !series.isInnerRadiusPercent( ) )
			{
				return false;
			}
		}

		return super.isExcelChartSupported( modelHandle );
	}

	@Override
	protected void formatSeries( ChartGraphic chartGraphic,
			ExcelChartResultSet resultSet, Format seriesFormat, Series series,
			Fill fill, int iSeriesIndex ) throws F1Exception, ChartException
	{

		super.formatSeries( chartGraphic,
				resultSet,
				seriesFormat,
				series,
				fill,
				iSeriesIndex );

		if ( series instanceof PieSeries )
		{
			PieSeries pie = (PieSeries) series;

			// Explosion is applied only when explicitly set on the series.
			if ( pie.isSetExplosion( ) )
			{
				formatPieExplosion( chartGraphic, pie );
			}

			// rotation
			ChartGroup group = chartGraphic.getChartModel( )
					.getChartGroup( 0 );

			// Converts the chart rotation to an Excel start angle: rotation 0 gives (450-0)%360 =
			// 90, rotation 90 gives 0, rotation 120 gives 330.
			group.setStartAngle( ( 450 - (int) pie.getRotation( ) ) % 360 );
			if ( pie.getInnerRadius( ) > 0 )
			{
				// The radius is truncated, so 45.7 becomes 45.
				group.setDoughnutPercent( (int) pie.getInnerRadius( ) );
			}

			// The slice outline is applied to the series line format.
			formatLineColor( seriesFormat.line( ), pie.getSliceOutline( ) );
		}
	}
}
