/*
 * Turns a BIRT chart without axes (pie, doughnut or radar) into a native spreadsheet chart. init
 * first forces doughnut charts to two dimensions and then runs the base initialization.
 * formatChart builds one category Values from the base series, then walks each visible runtime
 * value series and builds one Values per data definition. It picks a series generator by series
 * type, reuses or creates a plot in the shared plots list, adds the series, and colours it per
 * series or per data point depending on the legend item type. bsd and vsds are cached lazily from
 * the first series definition.
 */
package com.obvivio.birt.chart.reportitem.excel;

import com.obvivio.birt.chart.reportitem.util.ActuateChartItemUtil;
import com.obvivio.spreadsheet.impl.output.Worksheet;
import com.obvivio.spreadsheet.impl.output.charts.Factory;
import com.obvivio.spreadsheet.impl.output.charts.Plot;
import com.obvivio.spreadsheet.impl.output.charts.Values;
import com.obvivio.spreadsheet.impl.output.shapes.ShapeFormat;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.chart.examples.radar.model.type.RadarSeries;
import org.eclipse.birt.chart.factory.RunTimeContext;
import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.ChartWithoutAxes;
import org.eclipse.birt.chart.model.attribute.ChartDimension;
import org.eclipse.birt.chart.model.attribute.Fill;
import org.eclipse.birt.chart.model.attribute.LegendItemType;
import org.eclipse.birt.chart.model.component.Series;
import org.eclipse.birt.chart.model.data.SeriesDefinition;
import org.eclipse.birt.chart.model.type.PieSeries;
import org.eclipse.birt.chart.util.FillUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.emf.common.util.EList;

@SuppressWarnings( { "unchecked"})
public class XlsxChartWithoutAxesGenerator extends XlsxChartGenerator
{

	// Package-private; the chart model, runtime context and export options are handed unchanged to
	// the base generator.
	XlsxChartWithoutAxesGenerator(Chart cm, RunTimeContext rtc,
			ExcelChartGenerator.ExcelChartOptions options) {
		super(cm, rtc, options);
	}

	@Override
	protected ChartWithoutAxes getChart() {
		// The cast depends on cm being a ChartWithoutAxes; any other chart model throws
		// ClassCastException here.
		return (ChartWithoutAxes) cm;
	}
	
	@Override
	protected void init()
	{
		// The adaptation must run before super.init so that the base initialization already sees
		// the two-dimensional doughnut.
		adapteChart( );	
		super.init( );	
	}

	private void adapteChart( )
	{
		// Only doughnut charts whose dimension is not already 2D are changed, and the model in cm
		// is modified in place.
		if (ActuateChartItemUtil.isDoughnutChart(cm) && cm.getDimension() != ChartDimension.TWO_DIMENSIONAL_LITERAL) // Doughnut chart like line/bar
		{
			cm.setDimension(ChartDimension.TWO_DIMENSIONAL_LITERAL);
		}
	}
	
	@Override
	protected SeriesDefinition getBaseSeriesDefinition( )
	{
		// The first series definition of the chart is taken as the base (category) definition and
		// cached in the inherited bsd field; an empty definition list makes get(0) throw.
		if ( bsd == null )
		{
			bsd = getChart( ).getSeriesDefinitions( )
					.get( 0 );
		}
		return bsd;
	}

	@Override
	protected List<SeriesDefinition> getValueSeriesDefinition( )
	{
		if ( vsds == null )
		{
			// The value definitions are the ones nested under the base definition, not the chart's
			// top-level list.
			vsds = getBaseSeriesDefinition( ).getSeriesDefinitions( );
		}
		return vsds;
	}

	@Override
	public void formatChart( com.obvivio.spreadsheet.impl.output.charts.Chart chartGraphic,
			ExcelChartResultSet resultSet )
			throws BirtException
	{
		super.formatChart( chartGraphic, resultSet );

		// With a series legend, each series gets one colour from its own definition's palette;
		// otherwise every data point is coloured from the palette, indexed by point.
		boolean bColorBySeries = cm.getLegend( )
				.getItemType( ) == LegendItemType.SERIES_LITERAL;

		// BASE SERIES
		SeriesDefinition bsd = getBaseSeriesDefinition( );
		// Only the first runtime base series is used to build the category formula.
		Series bs = bsd.getRunTimeSeries( ).get( 0 );
		EList<Fill> palette = bsd.getSeriesPalette( ).getEntries( );
		boolean bCategoryGroup = bsd.getGrouping( ) != null
				&& bsd.getGrouping( ).isEnabled( );
		boolean bOptionalGroup = hasOptionalGroup( );

		Values categories = null;

		// Pivot charts get empty categories, and below empty values, instead of formulas referring
		// to the result set.
		if ( isPivotChart( ) )
		{
			categories = Factory.createValues( new String[0] );
		}
		else
		{
			categories = Factory.createValues( generateXValueFormula( resultSet,
					bs,
					bOptionalGroup,
					bCategoryGroup ) );
		}
		
		List<SeriesDefinition> vsds = getValueSeriesDefinition( );

		// VALUE SERIES
		for ( SeriesDefinition vsd : vsds )
		{
			List<Series> seriesList = vsd.getRunTimeSeries( );

			if ( bColorBySeries )
			{
				// The palette is swapped per value definition, so index i below selects an entry
				// of this definition's palette.
				palette = vsd.getSeriesPalette( ).getEntries( );
			}
			for ( int i = 0; i < seriesList.size( ); i++ )
			{
				Series vs = seriesList.get( i );
				if ( vs.isVisible( ) )
				{
					List<Values> lstValues = new ArrayList<Values>(
							vs.getDataDefinition( ).size( ) );

					// One Values is built per data definition, in order; the first one seeds a
					// newly created plot.
					for ( int dataIndex = 0; dataIndex < vs.getDataDefinition( )
							.size( ); dataIndex++ )
					{
						String expression = getQueryExpr(
								vs.getDataDefinition( ).get( dataIndex ),
								bsd,
								vsd );
						Values values = Factory.createValues( generateYValueFormula( resultSet,
								vs,
								expression,
								dataIndex,
								bOptionalGroup,
								bCategoryGroup ) );

						if ( isPivotChart( ) )
						{
							values = Factory.createValues( new String[0] );
						}
						else
						{
							values = Factory.createValues( generateYValueFormula( resultSet,
									vs,
									expression,
									dataIndex,
									bOptionalGroup,
									bCategoryGroup ) );
						}

						lstValues.add( values );
					}

					XlsxSeriesGenerator seriesGenerator = convertSeriesType( vs );

					if ( seriesGenerator == null )
					{
						// Series types without a generator (anything but pie or radar) are skipped
						// without output.
						continue;
					}

					// Plots are shared across all series, so a second series of a type that
					// already has a plot is added to that plot rather than a new one.
					Plot chartPlot = seriesGenerator.findPlot( plots );

					if ( chartPlot == null )
					{
						chartPlot = seriesGenerator.addPlot( chartGraphic,
								categories,
								lstValues.get( 0 ) );
						plots.add( chartPlot );
						seriesGenerator.formatPlot( chartPlot );
					}

					com.obvivio.spreadsheet.impl.output.charts.Series xlsxSeries;

					xlsxSeries = seriesGenerator.addSeries( chartPlot,
							categories,
							lstValues );
					if ( xlsxSeries != null )
					{
						Fill fill = null;
						if ( bColorBySeries )
						{
							// i counts positions in the runtime series list, hidden series
							// included, so a hidden first series still consumes palette entry 0.
							fill = FillUtil.getPaletteFill( palette, i );
						}
						else
						{
							// In category-colouring mode, point k gets palette entry k: for three
							// points the entries 0, 1 and 2.
							int dsize = getArraySize( vs.getDataSet( )
									.getValues( ) );
							for ( int iPointIndex = 0; iPointIndex < dsize; iPointIndex++ )
							{
								ShapeFormat dpFormat = xlsxSeries.getDataPointFormat( iPointIndex );
								if ( dpFormat != null )
								{
									formatShape( dpFormat,
											null,
											FillUtil.getPaletteFill( palette,
													iPointIndex ),
											vs.isTranslucent( ),
											null );
								}
							}
						}
						// In category-colouring mode fill stays null, so no series-wide fill is
						// passed on.
						seriesGenerator.formatSeries( xlsxSeries, fill, i );
					}
				}
			}
		}
	}
	
	@Override
	protected XlsxSeriesGenerator convertSeriesType(Series series)
	{
		// An inner radius above zero maps to a doughnut, zero or less to a pie, a radar series to
		// radar, and anything else to null.
		if ( series instanceof PieSeries )
		{
			if ( ((PieSeries)series).getInnerRadius( ) > 0 )
			{
				return new XlsxSeriesGenerator.XlsxDoughnutSeriesGenerator(this, series);
			}
			else
			{

				return new XlsxSeriesGenerator.XlsxPieSeriesGenerator(this, series);
			}
		}
		else if ( series instanceof RadarSeries )
		{
			return new XlsxSeriesGenerator.XlsxRadarSeriesGenerator(this, series);
		}
		return null;
	}
	
	@Override
	public boolean isExcelChartSupported(ExtendedItemHandle modelHandle)
	{
		// A minimum slice value above zero makes the chart unsupported as a native spreadsheet
		// chart.
		if(getChart( ).getMinSlice( ) > 0){
			return false;
		}
		
		if(ActuateChartItemUtil.isDoughnutChart(getChart( ))){
			ChartWithoutAxes cwa = getChart( );
			// Reads the design-time series of the first value definition under the first base
			// definition and casts it to PieSeries.
			PieSeries series = (PieSeries)cwa.getSeriesDefinitions( ).get( 0 )
			.getSeriesDefinitions( ).get( 0 ).getDesignTimeSeries( );
			if(!series.isInnerRadiusPercent( )){
				return false;
			}
		}
		
		// Otherwise the base generator's checks decide.
		return super.isExcelChartSupported( modelHandle );
	}
	
	@Override
	public com.obvivio.spreadsheet.impl.output.charts.Chart createExcelChart( Worksheet sheet, int startRow,
			int startColumn, int endRow, int endColumn )
			throws BirtException
	{
		// Doughnut charts are created as a 2D chart shape; other charts are created as the base
		// generator decides.
		if(ActuateChartItemUtil.isDoughnutChart(cm)){
			return sheet.getShapes( )
					.addChart2D( startRow, startColumn, endRow, endColumn );
		}
		return super.createExcelChart( sheet, startRow, startColumn, endRow, endColumn );
	}
}
