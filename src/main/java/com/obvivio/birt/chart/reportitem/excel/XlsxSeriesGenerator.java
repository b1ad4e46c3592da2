/*
 * Converts one BIRT chart series into a series on an XLSX chart plot, with one nested subclass for
 * each supported chart type. Each subclass finds or creates the matching plot class, binds the
 * category and value lists to a new XLSX series, and then copies labels, trend lines, markers,
 * fills, lines and plot-level settings from the BIRT model. All formatting goes through the shared
 * XlsxChartGenerator helpers, which take the generator's chart model as context. Several
 * formatSeries overrides write the palette color back into the BIRT series' line attributes, so
 * that model object changes during formatting. The stock generator keeps its plot and four child
 * series in fields, so its addSeries or formatPlot must run before its formatSeries.
 */
package com.obvivio.birt.chart.reportitem.excel;

import com.obvivio.spreadsheet.impl.output.charts.AreaPlot;
import com.obvivio.spreadsheet.impl.output.charts.BarPlot;
import com.obvivio.spreadsheet.impl.output.charts.BarShapeType;
import com.obvivio.spreadsheet.impl.output.charts.BubblePlot;
import com.obvivio.spreadsheet.impl.output.charts.Chart;
import com.obvivio.spreadsheet.impl.output.charts.Chart2D;
import com.obvivio.spreadsheet.impl.output.charts.ColumnPlot;
import com.obvivio.spreadsheet.impl.output.charts.DataLabels;
import com.obvivio.spreadsheet.impl.output.charts.DisplayBlanksAs;
import com.obvivio.spreadsheet.impl.output.charts.DoughnutPlot;
import com.obvivio.spreadsheet.impl.output.charts.DoughnutSeries;
import com.obvivio.spreadsheet.impl.output.charts.Factory;
import com.obvivio.spreadsheet.impl.output.charts.GroupingType;
import com.obvivio.spreadsheet.impl.output.charts.Labels;
import com.obvivio.spreadsheet.impl.output.charts.LinePlot;
import com.obvivio.spreadsheet.impl.output.charts.LineSeries;
import com.obvivio.spreadsheet.impl.output.charts.PiePlot;
import com.obvivio.spreadsheet.impl.output.charts.Plot;
import com.obvivio.spreadsheet.impl.output.charts.RadarPlot;
import com.obvivio.spreadsheet.impl.output.charts.ScatterPlot;
import com.obvivio.spreadsheet.impl.output.charts.StockPlot;
import com.obvivio.spreadsheet.impl.output.charts.TickLabelPosition;
import com.obvivio.spreadsheet.impl.output.charts.TrendLine;
import com.obvivio.spreadsheet.impl.output.charts.TrendType;
import com.obvivio.spreadsheet.impl.output.charts.Value;
import com.obvivio.spreadsheet.impl.output.charts.Values;
import com.obvivio.spreadsheet.impl.output.shapes.LineFormat;
import com.obvivio.spreadsheet.impl.output.shapes.ShapeFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.birt.chart.computation.DataPointHints;
import org.eclipse.birt.chart.engine.extension.i18n.Messages;
import org.eclipse.birt.chart.examples.radar.model.type.RadarSeries;
import org.eclipse.birt.chart.exception.ChartException;
import org.eclipse.birt.chart.extension.datafeed.BubbleDataPointDefinition;
import org.eclipse.birt.chart.extension.datafeed.StockDataPointDefinition;
import org.eclipse.birt.chart.factory.RunTimeContext;
import org.eclipse.birt.chart.model.ChartWithAxes;
import org.eclipse.birt.chart.model.attribute.ChartDimension;
import org.eclipse.birt.chart.model.attribute.ColorDefinition;
import org.eclipse.birt.chart.model.attribute.DataPoint;
import org.eclipse.birt.chart.model.attribute.DataPointComponent;
import org.eclipse.birt.chart.model.attribute.DataPointComponentType;
import org.eclipse.birt.chart.model.attribute.Fill;
import org.eclipse.birt.chart.model.attribute.LegendItemType;
import org.eclipse.birt.chart.model.attribute.LineAttributes;
import org.eclipse.birt.chart.model.attribute.Marker;
import org.eclipse.birt.chart.model.attribute.MarkerType;
import org.eclipse.birt.chart.model.attribute.MultipleFill;
import org.eclipse.birt.chart.model.attribute.RiserType;
import org.eclipse.birt.chart.model.attribute.impl.ColorDefinitionImpl;
import org.eclipse.birt.chart.model.component.Axis;
import org.eclipse.birt.chart.model.component.CurveFitting;
import org.eclipse.birt.chart.model.component.Series;
import org.eclipse.birt.chart.model.type.AreaSeries;
import org.eclipse.birt.chart.model.type.BarSeries;
import org.eclipse.birt.chart.model.type.BubbleSeries;
import org.eclipse.birt.chart.model.type.PieSeries;
import org.eclipse.birt.chart.model.type.ScatterSeries;
import org.eclipse.birt.chart.model.type.StockSeries;
import org.eclipse.birt.chart.script.ScriptHandler;
import org.eclipse.birt.chart.util.FillUtil;
import org.eclipse.emf.common.util.EList;

/**
 * Base for the per-type generators. The defaults for formatChart and useSecondaryAxis do nothing,
 * and the three axis getters return null. Only subclasses whose plot has that axis or setting
 * override them.
 */
public abstract class XlsxSeriesGenerator {

	/**
	 * Supplies the conversion helpers (formatLine, formatShape, formatFill, formatLabel,
	 * convertPosition, marker conversion) and the BIRT chart model, through getChart and the cm
	 * field.
	 */
	protected final XlsxChartGenerator	generator;

	/**
	 * The BIRT model series being converted. Subclasses cast it to their own BIRT series type, so
	 * each generator must be built with a series of the matching kind.
	 */
	protected final Series				series;

	protected XlsxSeriesGenerator(XlsxChartGenerator generator, Series series) {
		this.generator = generator;
		this.series = series;
	}

	/**
	 * Return the first instance of a Plot of appropriate type from the given
	 * set.
	 */
	public abstract Plot findPlot(Set<Plot> plots);

	/**
	 * Add a new Plot to the given XLSX chart.
	 */
	public abstract Plot addPlot(Chart chartGraphic, Values categories, Values values);

	/**
	 * Add a representation of the given BIRT series to the respective XLSX
	 * chart plot.
	 */
	public abstract com.obvivio.spreadsheet.impl.output.charts.Series addSeries(Plot chartPlot,
			Values categories, List<Values> values );

	/**
	 * Format a created xlsx series.
	 */
	public void formatSeries(com.obvivio.spreadsheet.impl.output.charts.Series xlsxSeries, Fill fill, int iSeriesIndex) {
		// Labels are added only when the BIRT series label is visible. Every subclass that calls
		// super gets them through its own formatSeriesLabels override.
		if (series.getLabel().isVisible( )) {
			DataLabels labels = xlsxSeries.addDataLabels( );
			this.formatSeriesLabels(labels);
		}
		// Every curve fitting becomes a third-order polynomial trend line. No other property of
		// the CurveFitting affects the type or order.
		CurveFitting cv = series.getCurveFitting( );
		if (cv != null) {
			TrendLine tl = xlsxSeries.addTrendLine( );
			tl.setTrendType(TrendType.poly);
			tl.setPolynomialOrder(3);
			// The trend line stroke comes from the curve fitting's own line attributes, and the
			// series' translucency is passed along with them.
			generator.formatLine(tl.getFormat( ), cv.getLineAttributes( ), series.isTranslucent( ));
			if (cv.getLabel( ).isVisible( )) {
				// The curve fitting caption names the trend line only when its label is visible.
				// Otherwise the trend line keeps the name the spreadsheet gives it.
				tl.setCustomName(cv.getLabel( ).getCaption( ).getValue( ));
			}
		}
	}

	protected void formatSeriesLabels(DataLabels labels) {
		DataPoint dp = series.getDataPoint( );
		if (dp.getSeparator( ) != null) {
			labels.setSeparator(dp.getSeparator( ));
		}
		// All four flags are cleared first, so only the component types listed on the data point
		// turn them back on. With an empty component list no content flag is set, but the
		// separator and the position are still applied.
		labels.setShowCategoryName(false);
		labels.setShowValue(false);
		labels.setShowSeriesName(false);
		labels.setShowPercent(false);
		for (DataPointComponent dpc : dp.getComponents( )) {
			switch (dpc.getType( ).getValue( )) {
				case DataPointComponentType.BASE_VALUE :
					labels.setShowCategoryName(true);
					break;
				case DataPointComponentType.ORTHOGONAL_VALUE :
					labels.setShowValue(true);
					break;
				case DataPointComponentType.SERIES_VALUE :
					labels.setShowSeriesName(true);
					break;
				case DataPointComponentType.PERCENTILE_ORTHOGONAL_VALUE :
					// For a percentile component, charts with axes show the value beside the
					// percent. Charts without axes, such as pies, show the percent alone.
					if (generator.cm instanceof ChartWithAxes) {
						labels.setShowValue(true);
					}
					labels.setShowPercent(true);
					break;
				default :
					break;
			}
			// formatLabel runs once for each component, each time with that component's own format
			// specifier and the series label style.
			generator.formatLabel(labels, series.getLabel( ), dpc.getFormatSpecifier( ));
		}
		// The XLSX label position depends on both the BIRT label position and whether the series
		// is stacked.
		labels.setPosition(generator.convertPosition(series.isStacked( ), series.getLabelPosition( )));
	}

	/**
	 * Returns the first plot in the set's iteration order that is an instance of clazz, or null
	 * when none matches. If several plots match, the set's order decides which one is returned.
	 */
	protected Plot findPlot(Set<Plot> plots, Class<?> clazz) {
		for (Plot p : plots) {
			if (clazz.isInstance(p)) {
				return p;
			}
		}
		return null;
	}

	public void formatPlot(Plot chartPlot) {
		// Colors vary by data point only when the legend lists categories. A legend that lists
		// series leaves one color per series.
		chartPlot.setVaryColors(generator.getChart( ).getLegend( ).getItemType( ).getValue( ) == LegendItemType.CATEGORIES);
		Axis yAxis = null;
		// The y axis is found two containment levels above the series in the BIRT model. If that
		// ancestor is not an Axis, yAxis stays null and the percent check is skipped.
		if (series.eContainer( ) != null && series.eContainer( ).eContainer( ) instanceof Axis) {
			yAxis = (Axis) series.eContainer( ).eContainer( );
		}
		// A percent axis wins over the series' stacked flag. When neither applies, the grouping
		// keeps whatever value the plot already had.
		if (yAxis != null && yAxis.isPercent( )) {
			chartPlot.setGrouping(GroupingType.percentStacked);
		} else if (series.isStacked( )) {
			chartPlot.setGrouping(GroupingType.stacked);
		}
		// This runs last, so for a non-stacked series it replaces percentStacked with clustered
		// when the dimension is TWO_DIMENSIONAL_WITH_DEPTH.
		if (generator.getChart( ).getDimension( ).getValue( ) == ChartDimension.TWO_DIMENSIONAL_WITH_DEPTH
				&& !series.isStacked( )) {
			chartPlot.setGrouping(GroupingType.clustered);
		}
	}

	/**
	 * Hook for chart-wide settings. The base does nothing; the line and area generators set how
	 * blank cells are drawn.
	 */
	public void formatChart(Chart chartGraphic) {
	}

	/**
	 * Only the bar (and so column), line and area generators override this. For other plot types
	 * it has no effect.
	 */
	public void useSecondaryAxis(Plot chartPlot) {
	}

	/**
	 * A null return lets callers tell that this plot type exposes no category axis through this
	 * generator.
	 */
	public com.obvivio.spreadsheet.impl.output.charts.Axis getCategoryAxis(Plot chartPlot) {
		return null;
	}

	public com.obvivio.spreadsheet.impl.output.charts.Axis getValueAxis(Plot chartPlot) {
		return null;
	}

	public com.obvivio.spreadsheet.impl.output.charts.Axis getSeriesAxis(Plot chartPlot) {
		return null;
	}

	/**
	 * Maps a BIRT bar series onto an XLSX bar plot. It adds riser shapes, fills, gap width and
	 * overlap on top of the base formatting.
	 */
	static class XlsxBarSeriesGenerator extends XlsxSeriesGenerator {

		protected XlsxBarSeriesGenerator(XlsxChartGenerator generator, Series series) {
			super(generator, series);
		}

		@Override
		public Plot findPlot(Set<Plot> plots) {
			return this.findPlot(plots, BarPlot.class);
		}

		@Override
		public Plot addPlot(Chart chartGraphic, Values categories, Values values) {
			// Only the categories are given to the new plot. The values parameter is ignored here
			// and bound per series in addSeries.
			return chartGraphic.addBarPlot(categories);
		}

		@Override
		public com.obvivio.spreadsheet.impl.output.charts.Series addSeries(Plot chartPlot,
				Values categories, List<Values> values ) {
			// The series name is wrapped as a Value with false as the second argument. Only the
			// first value list is bound, so values must contain at least one entry.
			return ((BarPlot) chartPlot).addSeries(Factory.createValue(generator.getSeriesName(series),
					false),
					values.get(0));
		}

		@Override
		public void formatSeries(com.obvivio.spreadsheet.impl.output.charts.Series xlsxSeries, Fill fill,
				int iSeriesIndex) {
			// Base formatting (labels and trend line) runs before the bar shape and fills.
			super.formatSeries(xlsxSeries, fill, iSeriesIndex);
			BarSeries barSeries = (BarSeries) series;
			com.obvivio.spreadsheet.impl.output.charts.BarSeries bar = (com.obvivio.spreadsheet.impl.output.charts.BarSeries) xlsxSeries;
			// Rectangle, triangle, tube and cone risers map to box, pyramid, cylinder and cone.
			// Any other riser type leaves the XLSX shape unchanged.
			switch (barSeries.getRiser( ).getValue( )) {
				case RiserType.RECTANGLE :
					bar.setShape(BarShapeType.box);
					break;
				case RiserType.TRIANGLE :
					bar.setShape(BarShapeType.pyramid);
					break;
				case RiserType.TUBE :
					bar.setShape(BarShapeType.cylinder);
					break;
				case RiserType.CONE :
					bar.setShape(BarShapeType.cone);
					break;
				default :
					break;
			}
			ShapeFormat format = bar.getFormat( );
			// The palette fill colors the bar body, and the riser outline color fills its border.
			generator.formatShape(format, null, fill, series.isTranslucent( ), null);
			generator.formatFill(format.getBorderStyle( ).getFill( ),
					barSeries.getRiserOutline( ));
		}

		@Override
		public void formatPlot(Plot chartPlot) {
			super.formatPlot(chartPlot);
			BarPlot barPlot = (BarPlot) chartPlot;
			if (((ChartWithAxes) generator.getChart( )).isSetUnitSpacing( )) {
				// The cast binds to getUnitSpacing before the multiplication, so a spacing of 50.7
				// becomes 50 and then a gap width of 100. The chart must be a ChartWithAxes, and
				// the gap width is written only when unit spacing was explicitly set.
				barPlot.setGapWidth((int) ((ChartWithAxes) generator.getChart( )).getUnitSpacing( ) * 2);
			}
			if (series.isStacked( )) {
				// An overlap of 100 puts each stacked segment directly over the others instead of
				// side by side.
				barPlot.setOverlap(100);
			}
		}

		@Override
		public com.obvivio.spreadsheet.impl.output.charts.Axis getCategoryAxis(Plot chartPlot) {
			return ((BarPlot) chartPlot).getCategoryAxis( );
		}

		@Override
		public com.obvivio.spreadsheet.impl.output.charts.Axis getValueAxis(Plot chartPlot) {
			return ((BarPlot) chartPlot).getValueAxis( );
		}

		@Override
		public com.obvivio.spreadsheet.impl.output.charts.Axis getSeriesAxis(Plot chartPlot) {
			return ((BarPlot) chartPlot).getSeriesAxis( );
		}

		/**
		 * Moves the bar plot onto the secondary axes.
		 */
		public void useSecondaryAxis(Plot chartPlot) {
			((BarPlot) chartPlot).useSecondaryAxis( );
		}
	}

	/**
	 * Changes only which plot class is looked for and created. Series formatting, plot formatting,
	 * axis access and secondary-axis handling all come from the bar generator.
	 */
	static class XlsxColumnSeriesGenerator extends XlsxBarSeriesGenerator {

		protected XlsxColumnSeriesGenerator(XlsxChartGenerator generator, Series series) {
			super(generator, series);
		}

		@Override
		public Plot findPlot(Set<Plot> plots) {
			return this.findPlot(plots, ColumnPlot.class);
		}

		@Override
		public Plot addPlot(Chart chartGraphic, Values categories, Values values) {
			// Column plots are built from the categories alone, like bar plots.
			return chartGraphic.addColumnPlot(categories);
		}

		@Override
		public com.obvivio.spreadsheet.impl.output.charts.Series addSeries(Plot chartPlot,
				Values categories, List<Values> values ) {
			// Binds the first value list to the column plot under the series name.
			return ((ColumnPlot) chartPlot).addSeries(Factory.createValue(generator.getSeriesName(series),
					false),
					values.get(0));
		}
	}

	/**
	 * Maps a BIRT line series onto an XLSX line plot. It covers line stroke, markers and blank
	 * handling.
	 */
	static class XlsxLineSeriesGenerator extends XlsxSeriesGenerator {

		protected XlsxLineSeriesGenerator(XlsxChartGenerator generator, Series series) {
			super(generator, series);
		}

		@Override
		public Plot findPlot(Set<Plot> plots) {
			return this.findPlot(plots, LinePlot.class);
		}

		@Override
		public Plot addPlot(Chart chartGraphic, Values categories, Values values) {
			// Only the categories are given to the new plot; values are bound per series in
			// addSeries.
			return chartGraphic.addLinePlot(categories);
		}

		@Override
		public com.obvivio.spreadsheet.impl.output.charts.Series addSeries(Plot chartPlot,
				Values categories, List<Values> values ) {
			// Only the first value list is bound, under the series name.
			return ((LinePlot) chartPlot).addSeries(Factory.createValue(generator.getSeriesName(series),
					false),
					values.get(0));
		}

		@Override
		public com.obvivio.spreadsheet.impl.output.charts.Axis getCategoryAxis(Plot chartPlot) {
			return ((LinePlot) chartPlot).getCategoryAxis( );
		}

		@Override
		public com.obvivio.spreadsheet.impl.output.charts.Axis getValueAxis(Plot chartPlot) {
			return ((LinePlot) chartPlot).getValueAxis( );
		}

		@Override
		public com.obvivio.spreadsheet.impl.output.charts.Axis getSeriesAxis(Plot chartPlot) {
			return ((LinePlot) chartPlot).getSeriesAxis( );
		}

		@Override
		public void formatSeries(com.obvivio.spreadsheet.impl.output.charts.Series xlsxSeries, Fill fill,
				int iSeriesIndex) {
			// Base labels and trend line are added before the line and the markers are formatted.
			super.formatSeries(xlsxSeries, fill, iSeriesIndex);
			org.eclipse.birt.chart.model.type.LineSeries lineSeries = (org.eclipse.birt.chart.model.type.LineSeries) series;
			// The model's line color is read before the palette branch below can overwrite it, so
			// marker outlines keep the color originally set on the series.
			ColorDefinition markerOutlineColor = lineSeries.getLineAttributes( ).getColor( );
			LineSeries line = (LineSeries) xlsxSeries;
			if (lineSeries.getLineAttributes( ).isVisible( )) {
				if (lineSeries.isPaletteLineColor( )) {
					// Writes the palette color into the BIRT model's line attributes. The later
					// formatLine call, and anything else reading the same series object, sees the
					// changed color.
					lineSeries.getLineAttributes( ).setColor(FillUtil.getColor(fill));
				}
				generator.formatLine(line.getFormat( ),
						lineSeries.getLineAttributes( ),
						series.isTranslucent( ));
			} else {
				// A hidden BIRT line becomes a line format with no fill, so only the markers and
				// labels are drawn.
				line.getFormat( ).getFill( ).setNoFill( );
			}
			// Markers cycle by series index: with three markers, series index 4 uses marker 1 (4 %
			// 3). The marker list must not be empty, since the modulo divides by its size.
			Marker marker = lineSeries.getMarkers( )
					.get(iSeriesIndex % lineSeries.getMarkers( ).size( ));
			if (marker.isVisible( )) {
				com.obvivio.spreadsheet.impl.output.charts.Marker m = line.addMarkers( );
				m.setSize(generator.convertMarkerSize(marker));
				m.setStyle(generator.convertMark(marker.getType( )));
				generator.formatShape(m.getFormat( ),
						null,
						(marker.getType( ) != MarkerType.ICON_LITERAL ? fill
								: marker.getFill( )),
						series.isTranslucent( ),
						null);
				if (marker.getOutline( ).isVisible( ) && markerOutlineColor != null) {
					// The outline is drawn from a copy of the line attributes recolored to the
					// saved color, so the model's own line attributes stay unchanged.
					LineAttributes la = lineSeries.getLineAttributes( ).copyInstance( );
					la.setColor(markerOutlineColor);
					generator.formatLine(m.getFormat( ).getBorderStyle( ), la, false);
				}
			}
		}

		/**
		 * Connecting missing values spans blank cells, and otherwise they leave gaps. The setting
		 * is chart-wide, so a later call from another series replaces it.
		 */
		public void formatChart(Chart chartGraphic) {
			org.eclipse.birt.chart.model.type.LineSeries lineSeries = (org.eclipse.birt.chart.model.type.LineSeries) series;
			if (lineSeries.isConnectMissingValue( ))
				chartGraphic.setDisplayBlanksAs(DisplayBlanksAs.span);
			else
				chartGraphic.setDisplayBlanksAs(DisplayBlanksAs.gap);
		}

		/**
		 * Moves the line plot onto the secondary axes.
		 */
		public void useSecondaryAxis(Plot chartPlot) {
			((LinePlot) chartPlot).useSecondaryAxis( );
		}
	}

	/**
	 * Maps a BIRT bubble series onto an XLSX bubble plot. Categories act as x values, and two
	 * value lists are bound per series.
	 */
	static class XlsxBubbleSeriesGenerator extends XlsxSeriesGenerator {

		protected XlsxBubbleSeriesGenerator(XlsxChartGenerator generator, Series series) {
			super(generator, series);
		}

		@Override
		public Plot findPlot(Set<Plot> plots) {
			return this.findPlot(plots, BubblePlot.class);
		}

		@Override
		public Plot addPlot(Chart chartGraphic, Values categories, Values values) {
			// Bubble plots exist only on a Chart2D and are created without data; categories and
			// values are bound in addSeries.
			return ((Chart2D) chartGraphic).addBubblePlot( );
		}

		@Override
		public com.obvivio.spreadsheet.impl.output.charts.Series addSeries(Plot chartPlot,
				Values categories, List<Values> values ) {
			// Needs at least two value lists. The categories and then the first and second value
			// lists are passed in that order.
			return ((BubblePlot) chartPlot).addSeries(Factory.createValue(generator.getSeriesName(series),
					false),
					categories,
					values.get(0),
					values.get(1));
		}

		@Override
		public com.obvivio.spreadsheet.impl.output.charts.Axis getCategoryAxis(Plot chartPlot) {
			// The x value axis stands in for the category axis, so callers formatting "the
			// category axis" style the x axis.
			return ((BubblePlot) chartPlot).getXValueAxis( );
		}

		@Override
		public com.obvivio.spreadsheet.impl.output.charts.Axis getValueAxis(Plot chartPlot) {
			return ((BubblePlot) chartPlot).getYValueAxis( );
		}

		@Override
		public void formatSeries(com.obvivio.spreadsheet.impl.output.charts.Series xlsxSeries, Fill fill,
				int iSeriesIndex) {
			super.formatSeries(xlsxSeries, fill, iSeriesIndex);
			BubbleSeries bubbleSeries = (BubbleSeries) series;
			if (bubbleSeries.isPaletteLineColor( )) {
				// Writes the palette color into the BIRT line attributes, which formatShape then
				// uses for the bubble outline.
				bubbleSeries.getLineAttributes( ).setColor(FillUtil.getColor(fill));
			}
			generator.formatShape(((com.obvivio.spreadsheet.impl.output.charts.BubbleSeries) xlsxSeries).getFormat( ),
					bubbleSeries.getLineAttributes( ),
					fill,
					series.isTranslucent( ),
					null);
		}

		/**
		 * Unlike the base version, the flags are not cleared first, so only components listed here
		 * switch content on. An orthogonal component shows the value, the bubble size, or both
		 * when its orthogonal type is neither of the two known types.
		 */
		protected void formatSeriesLabels(DataLabels labels) {
			DataPoint dp = series.getDataPoint( );
			if (dp.getSeparator( ) != null) {
				labels.setSeparator(dp.getSeparator( ));
			}
			for (DataPointComponent dpc : dp.getComponents( )) {
				switch (dpc.getType( ).getValue( )) {
					case DataPointComponentType.BASE_VALUE :
						labels.setShowCategoryName(true);
						break;
					case DataPointComponentType.ORTHOGONAL_VALUE :
						if (BubbleDataPointDefinition.TYPE_VALUE.equals(dpc.getOrthogonalType( ))) {
							labels.setShowValue(true);
						} else
							if (BubbleDataPointDefinition.TYPE_SIZE.equals(dpc.getOrthogonalType( ))) {
								labels.setShowBubbleSize(true);
							} else {
								labels.setShowValue(true);
								labels.setShowBubbleSize(true);
							}
						break;
					case DataPointComponentType.SERIES_VALUE :
						labels.setShowSeriesName(true);
						break;
					case DataPointComponentType.PERCENTILE_ORTHOGONAL_VALUE :
						// Percentile components always show both value and percent here, whatever
						// the chart model type.
						labels.setShowValue(true);
						labels.setShowPercent(true);
						break;
					default :
						break;
				}
				// Each component's format specifier is passed to formatLabel in turn.
				generator.formatLabel(labels, series.getLabel( ), dpc.getFormatSpecifier( ));
			}
			labels.setPosition(generator.convertPosition(series.isStacked( ), series.getLabelPosition( )));
		}
	}

	/**
	 * Maps a BIRT pie series configured as a doughnut onto an XLSX doughnut plot. It covers hole
	 * size, start angle, slice colors and explosion.
	 */
	static class XlsxDoughnutSeriesGenerator extends XlsxSeriesGenerator {

		protected XlsxDoughnutSeriesGenerator(XlsxChartGenerator generator, Series series) {
			super(generator, series);
		}

		@Override
		public Plot findPlot(Set<Plot> plots) {
			return this.findPlot(plots, DoughnutPlot.class);
		}

		@Override
		public Plot addPlot(Chart chartGraphic, Values categories, Values values) {
			// Doughnut plots exist only on a Chart2D and are created from the categories alone.
			return ((Chart2D) chartGraphic).addDoughnutPlot(categories);
		}

		@Override
		public com.obvivio.spreadsheet.impl.output.charts.Series addSeries(Plot chartPlot,
				Values categories, List<Values> values ) {
			Value seriesName = Factory.createValue(generator.getSeriesName(series),
					false);
			// Binds the first value list to the doughnut plot under the series name.
			return ((DoughnutPlot) chartPlot).addSeries(seriesName, values.get(0));
		}

		@Override
		public void formatSeries(com.obvivio.spreadsheet.impl.output.charts.Series xlsxSeries, Fill fill,
				int iSeriesIndex) {
			super.formatSeries(xlsxSeries, fill, iSeriesIndex);
			DoughnutSeries dountSeries = (DoughnutSeries) xlsxSeries;
			// One explosion value from the BIRT pie series applies to the whole doughnut series.
			dountSeries.setExplosion(((PieSeries) series).getExplosion( ));
			if (series.getLabel( ).isVisible( )) {
				DataLabels labels = dountSeries.addDataLabels( );
				this.formatSeriesLabels(labels);
			}
		}

		@Override
		public void formatPlot(Plot chartPlot) {
			super.formatPlot(chartPlot);
			DoughnutPlot plot = (DoughnutPlot) chartPlot;
			PieSeries doughnut = (PieSeries) series;
			// The inner radius is truncated to an int to give the hole size; for example, 45.8
			// becomes 45.
			plot.setHoleSize((int) doughnut.getInnerRadius( ));
			// Converts the BIRT rotation to an XLSX first-slice angle: rotation 0 gives 90, 90
			// gives 0, and 30.9 becomes 30, giving 420 % 360 = 60. Java's % keeps the sign, so a
			// rotation above 450 gives a negative angle.
			plot.setFirstSliceAngle((450 - (int) doughnut.getRotation( ))
					% 360);
			boolean bColorBySeries = generator.getChart( ).getLegend( ).getItemType( ).getValue( ) == LegendItemType.SERIES;
			if (bColorBySeries) {
				// When the legend item type is LegendItemType.SERIES, the whole plot uses entry 0 of
				// the first value series definition's palette.
				EList<Fill> palette = generator.getValueSeriesDefinition( )
						.get(0).getSeriesPalette( ).getEntries( );
				generator.formatShape(plot.getFormat( ), null, FillUtil.getPaletteFill(palette, 0),
						series.isTranslucent( ), null);
			} else {
				// With the legend showing categories, each data point gets the base series palette
				// entry at its own index.
				EList<Fill> palette = generator.getBaseSeriesDefinition( )
						.getSeriesPalette( )
						.getEntries( );
				// The point count comes from the generator's measurement of the series data set
				// values. Points at index dsize and above get no per-point format.
				int dsize = generator.getArraySize(series.getDataSet( ).getValues( ));
				for (int iPointIndex = 0; iPointIndex < dsize; iPointIndex++) {
					generator.formatShape(plot.getDataPointFormat(iPointIndex),
							null,
							FillUtil.getPaletteFill(palette, iPointIndex),
							series.isTranslucent( ),
							null);
				}
			}
			// The plot border takes its fill from the slice outline color, with the series
			// translucency applied.
			generator.formatFill(plot.getFormat( ).getBorderStyle( ).getFill( ),
					doughnut.getSliceOutline( ),
					series.isTranslucent( ));
		}
	}

	/**
	 * Maps a BIRT pie series onto an XLSX pie plot. The plot itself carries the data, and
	 * explosion can be chosen per point by a script expression.
	 */
	static class XlsxPieSeriesGenerator extends XlsxSeriesGenerator {

		protected XlsxPieSeriesGenerator(XlsxChartGenerator generator, Series series) {
			super(generator, series);
		}

		@Override
		public Plot findPlot(Set<Plot> plots) {
			return this.findPlot(plots, PiePlot.class);
		}

		@Override
		public Plot addPlot(Chart chartGraphic, Values categories, Values values) {
			// Unlike the other types, a pie plot takes both categories and values when it is
			// created, so no series is added to it later.
			return chartGraphic.addPiePlot(categories, values);
		}

		@Override
		public com.obvivio.spreadsheet.impl.output.charts.Series addSeries(Plot chartPlot,
				Values categories, List<Values> values ) {
			// Returns an adapter rather than a new plot series: data labels go to the plot,
			// addTrendLine and getDataPointFormat return null, and the secondary-axis request is
			// ignored.
			final PiePlot pie = (PiePlot) chartPlot;
			return new com.obvivio.spreadsheet.impl.output.charts.Series( ) {

				@Override
				public DataLabels addDataLabels() {
					return pie.addDataLabels( );
				}

				@Override
				public TrendLine addTrendLine() {
					return null;
				}

				@Override
				public ShapeFormat getDataPointFormat(int index) {
					return null;
				}

				@Override
				public void setUseSecondaryAxis(boolean use) {
				}
			};
		}

		@Override
		public void formatPlot(Plot chartPlot) {
			super.formatPlot(chartPlot);
			PiePlot plot = (PiePlot) chartPlot;
			PieSeries pie = (PieSeries) series;
			// Same rotation-to-angle mapping as the doughnut: (450 - rotation) % 360.
			plot.setFirstSliceAngle((450 - (int) pie.getRotation( ))
					% 360);
			boolean bColorBySeries = generator.getChart( ).getLegend( ).getItemType( ).getValue( ) == LegendItemType.SERIES;
			if (bColorBySeries) {
				// With a series legend, the whole plot takes entry 0 of the first value series
				// definition's palette.
				EList<Fill> palette = generator.getValueSeriesDefinition( )
						.get(0).getSeriesPalette( ).getEntries( );
				generator.formatShape(plot.getFormat( ), null, FillUtil.getPaletteFill(palette, 0),
						series.isTranslucent( ), null);
			} else {
				// With a category legend, each slice takes the base series palette entry at its
				// index.
				EList<Fill> palette = generator.getBaseSeriesDefinition( )
						.getSeriesPalette( )
						.getEntries( );
				int dsize = generator.getArraySize(series.getDataSet( ).getValues( ));
				for (int iPointIndex = 0; iPointIndex < dsize; iPointIndex++) {
					generator.formatShape(plot.getDataPointFormat(iPointIndex),
							null,
							FillUtil.getPaletteFill(palette, iPointIndex),
							series.isTranslucent( ),
							null);
				}
			}
			// The slice outline color becomes the plot border fill.
			generator.formatFill(plot.getFormat( ).getBorderStyle( ).getFill( ),
					pie.getSliceOutline( ),
					series.isTranslucent( ));
			// Explosion runs after fills and borders, and is skipped when no runtime context is
			// available.
			formatPieExplosion(plot, pie);
		}

		@Override
		public void formatSeries(com.obvivio.spreadsheet.impl.output.charts.Series xlsxSeries, Fill fill,
				int iSeriesIndex) {
			// Does not call super: the adapter's addTrendLine returns null, and the base
			// trend-line code would call methods on that result.
			if (series.getLabel( ).isVisible( )) {
				DataLabels labels = xlsxSeries.addDataLabels( );
				this.formatSeriesLabels(labels);
				PieSeries pie = (PieSeries) series;
				// Leader lines are added only inside visible labels, and only when the leader line
				// attributes are visible.
				if (pie.getLeaderLineAttributes( ).isVisible( )) {
					LineFormat lineFormat = labels.addLeaderLines( );
					generator.formatLine(lineFormat, pie.getLeaderLineAttributes( ), false);
				}
			}
		}

		/**
		 * Explodes slices point by point. When the explosion expression is blank or null, every
		 * point is exploded by the series explosion value. Otherwise the expression is evaluated
		 * once per point with the category, value and series bound as script variables. A missing
		 * runtime context or a failure to build the data point hints leaves every slice
		 * unexploded.
		 */
		private void formatPieExplosion(PiePlot plot, PieSeries pie) {
			RunTimeContext rtc = generator.rtc;
			String sExplosionExpression = pie.getExplosionExpression( );
			if (rtc == null)
				return;
			List<DataPointHints> ldph;
			try {
				// Builds the data point hints, which supply the base, orthogonal and series values
				// for each point in index order.
				ldph = generator.generateSeriesDataPointHints(pie, true);
			} catch (ChartException e) {
				// A failure to compute the hints is logged, and the whole explosion step is
				// skipped.
				ExcelChartGenerator.logger.log(e);
				return;
			}
			for (int i = 0; i < ldph.size( ); i++) {
				DataPointHints dph = ldph.get(i);
				boolean bExplosed;
				try {
					bExplosed = false;
					if (sExplosionExpression != null
							&& sExplosionExpression.trim( ).length( ) != 0) {
						rtc.getScriptHandler( )
								.registerVariable(ScriptHandler.VARIABLE_CATEGORY,
										dph.getBaseValue( ));
						rtc.getScriptHandler( )
								.registerVariable(ScriptHandler.VARIABLE_VALUE,
										dph.getOrthogonalValue( ));
						rtc.getScriptHandler( )
								.registerVariable(ScriptHandler.VARIABLE_SERIES,
										dph.getSeriesValue( ));
						Object obj = rtc.getScriptHandler( )
								.evaluate(sExplosionExpression);
						// Only a Boolean true result explodes the point; null, false or a result
						// of any other type leaves it flush.
						bExplosed = (obj instanceof Boolean &&
								((Boolean) obj).booleanValue( ));
						// The three script variables are unregistered after each evaluation so
						// they do not stay bound once the point is done.
						rtc.getScriptHandler( )
								.unregisterVariable(ScriptHandler.VARIABLE_CATEGORY);
						rtc.getScriptHandler( )
								.unregisterVariable(ScriptHandler.VARIABLE_VALUE);
						rtc.getScriptHandler( )
								.unregisterVariable(ScriptHandler.VARIABLE_SERIES);
					} else {
						bExplosed = true;
					}
					if (bExplosed) {
						// The point index i matches the hint's position, so hint 3 sets the
						// explosion of slice 3.
						plot.setDataPointExplosion(i, pie.getExplosion( ));
					}
				} catch (ChartException e) {
					// A scripting failure for one point is logged, and the loop carries on with
					// the next point.
					ExcelChartGenerator.logger.log(e);
				}
			}
		}
	}

	/**
	 * Maps a BIRT area series onto an XLSX area plot, with outline and fill taken from the series.
	 */
	static class XlsxAreaSeriesGenerator extends XlsxSeriesGenerator {

		protected XlsxAreaSeriesGenerator(XlsxChartGenerator generator, Series series) {
			super(generator, series);
		}

		@Override
		public Plot findPlot(Set<Plot> plots) {
			return this.findPlot(plots, AreaPlot.class);
		}

		@Override
		public Plot addPlot(Chart chartGraphic, Values categories, Values values) {
			// Area plots are created from the categories alone; values are bound per series.
			return chartGraphic.addAreaPlot(categories);
		}

		@Override
		public com.obvivio.spreadsheet.impl.output.charts.Series addSeries(Plot chartPlot,
				Values categories, List<Values> values ) {
			// Only the first value list is bound, under the series name.
			return ((AreaPlot) chartPlot).addSeries(Factory.createValue(generator.getSeriesName(series),
					false),
					values.get(0));
		}

		@Override
		public com.obvivio.spreadsheet.impl.output.charts.Axis getCategoryAxis(Plot chartPlot) {
			return ((AreaPlot) chartPlot).getCategoryAxis( );
		}

		@Override
		public com.obvivio.spreadsheet.impl.output.charts.Axis getValueAxis(Plot chartPlot) {
			return ((AreaPlot) chartPlot).getValueAxis( );
		}

		@Override
		public com.obvivio.spreadsheet.impl.output.charts.Axis getSeriesAxis(Plot chartPlot) {
			return ((AreaPlot) chartPlot).getSeriesAxis( );
		}

		@Override
		public void formatSeries(com.obvivio.spreadsheet.impl.output.charts.Series xlsxSeries, Fill fill,
				int iSeriesIndex) {
			super.formatSeries(xlsxSeries, fill, iSeriesIndex);
			AreaSeries areaSeries = (AreaSeries) series;
			if (areaSeries.isPaletteLineColor( )) {
				// Writes the palette color into the BIRT line attributes before they are used as
				// the area outline.
				areaSeries.getLineAttributes( ).setColor(FillUtil.getColor(fill));
			}
			// The area shape takes its border from the line attributes and its body from the
			// palette fill.
			generator.formatShape(((com.obvivio.spreadsheet.impl.output.charts.AreaSeries) xlsxSeries).getFormat( ),
					areaSeries.getLineAttributes( ),
					fill,
					series.isTranslucent( ),
					null);
		}

		/**
		 * Area charts always span blank cells, whatever the series settings say. This replaces any
		 * value set earlier on the chart.
		 */
		public void formatChart(Chart chartGraphic) {
			chartGraphic.setDisplayBlanksAs(DisplayBlanksAs.span);
		}

		/**
		 * Moves the area plot onto the secondary axes.
		 */
		public void useSecondaryAxis(Plot chartPlot) {
			((AreaPlot) chartPlot).useSecondaryAxis( );
		}
	}

	/**
	 * Maps a BIRT scatter series onto an XLSX scatter plot. Categories act as x values, and the
	 * series gets an optional connecting line and markers.
	 */
	static class XlsxScatterSeriesGenerator extends XlsxSeriesGenerator {

		protected XlsxScatterSeriesGenerator(XlsxChartGenerator generator, Series series) {
			super(generator, series);
		}

		@Override
		public Plot findPlot(Set<Plot> plots) {
			return this.findPlot(plots, ScatterPlot.class);
		}

		@Override
		public Plot addPlot(Chart chartGraphic, Values categories, Values values) {
			// Scatter plots exist only on a Chart2D and are created empty.
			return ((Chart2D) chartGraphic).addScatterPlot( );
		}

		@Override
		public com.obvivio.spreadsheet.impl.output.charts.Series addSeries(Plot chartPlot,
				Values categories, List<Values> values ) {
			// Categories become the x values and the first value list the y values.
			return ((ScatterPlot) chartPlot).addSeries(Factory.createValue(generator.getSeriesName(series),
					false),
					categories,
					values.get(0));
		}

		@Override
		public com.obvivio.spreadsheet.impl.output.charts.Axis getCategoryAxis(Plot chartPlot) {
			// The x value axis stands in for the category axis, as for bubbles.
			return ((ScatterPlot) chartPlot).getXValueAxis( );
		}

		@Override
		public com.obvivio.spreadsheet.impl.output.charts.Axis getValueAxis(Plot chartPlot) {
			return ((ScatterPlot) chartPlot).getYValueAxis( );
		}

		@Override
		public void formatSeries(com.obvivio.spreadsheet.impl.output.charts.Series xlsxSeries, Fill fill,
				int iSeriesIndex) {
			super.formatSeries(xlsxSeries, fill, iSeriesIndex);
			ScatterSeries scatterSeries = (ScatterSeries) series;
			// The model line color is captured before any palette overwrite, so marker outlines
			// keep the original color.
			ColorDefinition markerOutlineColor = scatterSeries.getLineAttributes( ).getColor( );
			com.obvivio.spreadsheet.impl.output.charts.ScatterSeries scatter = (com.obvivio.spreadsheet.impl.output.charts.ScatterSeries) xlsxSeries;
			if (scatterSeries.getLineAttributes( ).isVisible( )) {
				// A connecting line is added only when the BIRT line is visible. Otherwise the
				// XLSX series gets no line element and shows only markers.
				LineFormat lineFormat = scatter.addLine( );
				if (scatterSeries.isPaletteLineColor( )) {
					scatterSeries.getLineAttributes( ).setColor(FillUtil.getColor(fill));
				}
				generator.formatLine(lineFormat,
						scatterSeries.getLineAttributes( ),
						series.isTranslucent( ));
			}
			// Markers cycle by series index, as in the line generator, so the marker list must not
			// be empty.
			Marker marker = scatterSeries.getMarkers( )
					.get(iSeriesIndex % scatterSeries.getMarkers( ).size( ));
			if (marker.isVisible( )) {
				com.obvivio.spreadsheet.impl.output.charts.Marker m = scatter.addMarkers( );
				m.setSize(generator.convertMarkerSize(marker));
				m.setStyle(generator.convertMark(marker.getType( )));
				generator.formatShape(m.getFormat( ),
						null,
						(marker.getType( ) != MarkerType.ICON_LITERAL ? fill
								: marker.getFill( )),
						series.isTranslucent( ),
						null);
				if (marker.getOutline( ).isVisible( ) && markerOutlineColor != null) {
					// The marker outline uses a recolored copy, leaving the model's line
					// attributes unchanged.
					LineAttributes la = scatterSeries.getLineAttributes( ).copyInstance( );
					la.setColor(markerOutlineColor);
					generator.formatLine(m.getFormat( ).getBorderStyle( ), la, false);
				}
			}
		}
	}

	/**
	 * Maps a BIRT stock series onto an XLSX stock plot that holds four child series, for high,
	 * low, open and close. Up bars and down bars are filled from the palette.
	 */
	static class XlsxStockSeriesGenerator extends XlsxSeriesGenerator {

		/**
		 * The four XLSX series in the order high, low, open, close. The list is only appended to,
		 * so indexes 1 to 3 always refer to the series from the first addSeries call on this
		 * generator.
		 */
		List<LineSeries> list = new ArrayList<LineSeries>(4);

		/**
		 * Set by addSeries and again by formatPlot. formatSeries reads it for the up and down bar
		 * formats, so one of those calls must come first.
		 */
		StockPlot stockPlot = null;

		protected XlsxStockSeriesGenerator(XlsxChartGenerator generator, Series series) {
			super(generator, series);
		}

		@Override
		public Plot findPlot(Set<Plot> plots) {
			return this.findPlot(plots, StockPlot.class);
		}

		@Override
		public Plot addPlot(Chart chartGraphic, Values categories, Values values) {
			return ((Chart2D) chartGraphic).addStockPlot(categories);
		}

		@Override
		public com.obvivio.spreadsheet.impl.output.charts.Series addSeries(Plot chartPlot,
				Values categories, List<Values> values ) {
			this.stockPlot = (StockPlot) chartPlot;
			// Needs four value lists, in the order high, low, open, close. Each child series is
			// named with a localized label rather than the BIRT series name.
			list.add(stockPlot.addHighSeries(Factory.createValue(Messages.getString("info.datapoint.High"),
					false),
					values.get(0)));
			list.add(stockPlot.addLowSeries(Factory.createValue(Messages.getString("info.datapoint.Low"),
					false),
					values.get(1)));
			list.add(stockPlot.addOpenSeries(Factory.createValue(Messages.getString("info.datapoint.Open"),
					false),
					values.get(2)));
			list.add(stockPlot.addCloseSeries(Factory.createValue(Messages.getString("info.datapoint.Close"),
					false),
					values.get(3)));
			// The high series is returned, so the caller's formatSeries call receives it as
			// xlsxSeries.
			return list.get(0);
		}

		@Override
		public com.obvivio.spreadsheet.impl.output.charts.Axis getCategoryAxis(Plot chartPlot) {
			return ((StockPlot) chartPlot).getCategoryAxis( );
		}

		@Override
		public com.obvivio.spreadsheet.impl.output.charts.Axis getValueAxis(Plot chartPlot) {
			return ((StockPlot) chartPlot).getValueAxis( );
		}

		public void formatPlot(Plot chartPlot) {
			super.formatPlot(chartPlot);
			stockPlot = (StockPlot) chartPlot;
			// The stock series line attributes style the high-low lines of the plot.
			generator.formatLine(stockPlot.getHighLowLineFormat( ),
					((StockSeries) series).getLineAttributes( ),
					series.isTranslucent( ));
		}

		public void formatSeries(com.obvivio.spreadsheet.impl.output.charts.Series xlsxSeries, Fill fill,
				int iSeriesIndex) {
			// The trend line logic is repeated here instead of calling super, so labels are built
			// only by the per-component loop below.
			CurveFitting cv = series.getCurveFitting( );
			if (cv != null) {
				TrendLine tl = xlsxSeries.addTrendLine( );
				tl.setTrendType(TrendType.poly);
				tl.setPolynomialOrder(3);
				generator.formatLine(tl.getFormat( ), cv.getLineAttributes( ), series.isTranslucent( ));
				if (cv.getLabel( ).isVisible( )) {
					tl.setCustomName(cv.getLabel( ).getCaption( ).getValue( ));
				}
			}
			// A multiple fill supplies the up-bar color at index 0 and the down-bar color at index
			// 1, so it must hold at least two fills. A single fill leaves up bars white and colors
			// the down bars.
			if (fill instanceof MultipleFill) {
				generator.formatShape(stockPlot.getUpBarFormat( ),
						((StockSeries) series).getLineAttributes( ),
						((MultipleFill) fill).getFills( ).get(0),
						series.isTranslucent( ),
						null);
				generator.formatShape(stockPlot.getDownBarFormat( ),
						((StockSeries) series).getLineAttributes( ),
						((MultipleFill) fill).getFills( ).get(1),
						series.isTranslucent( ),
						null);
			} else {
				generator.formatShape(stockPlot.getUpBarFormat( ),
						((StockSeries) series).getLineAttributes( ),
						ColorDefinitionImpl.WHITE( ),
						series.isTranslucent( ),
						null);
				generator.formatShape(stockPlot.getDownBarFormat( ),
						((StockSeries) series).getLineAttributes( ),
						fill,
						series.isTranslucent( ),
						null);
			}
			DataPoint dp = series.getDataPoint( );
			if (series.getLabel( ).isVisible( )) {
				// labels points at whichever child series the current component targets. The high
				// series and components of unknown type share one label set, created once.
				DataLabels labels = null;
				boolean bFirstAdded = false;
				for (DataPointComponent dpc : series.getDataPoint( ).getComponents( )) {
					if (StockDataPointDefinition.TYPE_HIGH.equals(dpc.getOrthogonalType( ))) {
						if (!bFirstAdded) {
							labels = xlsxSeries.addDataLabels( );
							bFirstAdded = true;
						}
					} else
						if (StockDataPointDefinition.TYPE_LOW.equals(dpc.getOrthogonalType( ))) {
							// Low, open and close components each add labels to their own child
							// series, looked up by position in list.
							labels = list.get(1).addDataLabels( );
						} else
							if (StockDataPointDefinition.TYPE_OPEN.equals(dpc.getOrthogonalType( ))) {
								labels = list.get(2).addDataLabels( );
							} else
								if (StockDataPointDefinition.TYPE_CLOSE.equals(dpc.getOrthogonalType( ))) {
									labels = list.get(3).addDataLabels( );
								} else {
									if (!bFirstAdded) {
										labels = xlsxSeries.addDataLabels( );
										bFirstAdded = true;
									}
								}
					// The flags are set on the label set chosen for this component only. Nothing
					// is cleared first.
					switch (dpc.getType( ).getValue( )) {
						case DataPointComponentType.BASE_VALUE :
							labels.setShowCategoryName(true);
							break;
						case DataPointComponentType.ORTHOGONAL_VALUE :
							labels.setShowValue(true);
							break;
						case DataPointComponentType.SERIES_VALUE :
							labels.setShowSeriesName(true);
							break;
						case DataPointComponentType.PERCENTILE_ORTHOGONAL_VALUE :
							labels.setShowValue(true);
							labels.setShowPercent(true);
							break;
						default :
							break;
					}
					// The format specifier, separator and position are applied once for each
					// component, to that component's label set.
					generator.formatLabel(labels, series.getLabel( ), dpc.getFormatSpecifier( ));
					if (dp.getSeparator( ) != null) {
						labels.setSeparator(dp.getSeparator( ));
					}
					labels.setPosition(generator.convertPosition(series.isStacked( ),
							series.getLabelPosition( )));
				}
			}
		}
	}

	/**
	 * Maps a BIRT radar series onto an XLSX radar plot. Category and web labels, web gridlines,
	 * fixed scaling and polygon fill are carried over.
	 */
	static class XlsxRadarSeriesGenerator extends XlsxSeriesGenerator {

		protected XlsxRadarSeriesGenerator(XlsxChartGenerator generator, Series series) {
			super(generator, series);
		}

		@Override
		public Plot findPlot(Set<Plot> plots) {
			return this.findPlot(plots, RadarPlot.class);
		}

		@Override
		public Plot addPlot(Chart chartGraphic, Values categories, Values values) {
			// Radar plots exist only on a Chart2D and are created from the categories alone.
			return ((Chart2D) chartGraphic).addRadarPlot(categories);
		}

		@Override
		public com.obvivio.spreadsheet.impl.output.charts.Series addSeries(Plot chartPlot,
				Values categories, List<Values> values ) {
			// Binds the first value list to the radar plot under the series name.
			return ((RadarPlot) chartPlot).addSeries(Factory.createValue(generator.getSeriesName(series),
					false),
					values.get(0));
		}

		public void formatPlot(Plot chartPlot) {
			super.formatPlot(chartPlot);
			RadarSeries radarSeries = (RadarSeries) series;
			RadarPlot plot = (RadarPlot) chartPlot;
			// With no category label defined, the category tick labels are left as they are. A
			// defined but hidden label turns them off.
			if (radarSeries.getCatLabel( ) != null) {
				if (radarSeries.isShowCatLabels( )) {
					Labels labels = plot.getCategoryAxis( ).getTickLabels( );
					generator.formatLabel(labels,
							radarSeries.getCatLabel( ),
							radarSeries.getCatLabelFormatSpecifier( ));
				} else {
					plot.getCategoryAxis( ).setTickLabelPosition(TickLabelPosition.none);
				}
			}
			// The value-axis tick labels are turned off unless a web label is defined and shown.
			if (radarSeries.getWebLabel( ) != null && radarSeries.isShowWebLabels( )) {
				Labels labels = plot.getValueAxis( ).getTickLabels( );
				generator.formatLabel(labels,
						radarSeries.getWebLabel( ),
						radarSeries.getWebLabelFormatSpecifier( ));
			} else {
				plot.getValueAxis( ).setTickLabelPosition(TickLabelPosition.none);
			}
			// One visibility flag drives the major gridlines on both axes, and when visible both
			// take the web line attributes.
			boolean bRadarLineVisible = radarSeries.getWebLineAttributes( ).isVisible( );
			plot.getCategoryAxis( ).getMajorGridlines( ).setVisible(bRadarLineVisible);
			plot.getValueAxis( ).getMajorGridlines( ).setVisible(bRadarLineVisible);
			if (bRadarLineVisible) {
				generator.formatLine(plot.getCategoryAxis( ).getMajorGridlines( ).getFormat( ),
						radarSeries.getWebLineAttributes( ),
						series.isTranslucent( ));
				generator.formatLine(plot.getValueAxis( ).getMajorGridlines( ).getFormat( ),
						radarSeries.getWebLineAttributes( ),
						series.isTranslucent( ));
			}
			// Without auto scale, the value axis is fixed to the web label maximum and minimum.
			if (!radarSeries.isRadarAutoScale( )) {
				plot.getValueAxis( ).setMaximumScale(radarSeries.getWebLabelMax( ));
				plot.getValueAxis( ).setMinimumScale(radarSeries.getWebLabelMin( ));
			}
			if (radarSeries.isFillPolys( )) {
				// Filled polygons switch the plot fill to automatic.
				plot.getFormat( ).getFill( ).setAutoFill( );
			}
		}

		@Override
		public void formatSeries(com.obvivio.spreadsheet.impl.output.charts.Series xlsxSeries, Fill fill,
				int iSeriesIndex) {
			super.formatSeries(xlsxSeries, fill, iSeriesIndex);
			RadarSeries radarSeries = (RadarSeries) series;
			com.obvivio.spreadsheet.impl.output.charts.RadarSeries radar = (com.obvivio.spreadsheet.impl.output.charts.RadarSeries) xlsxSeries;
			// Radar series use their single marker; unlike line and scatter there is no cycling by
			// series index.
			Marker marker = radarSeries.getMarker( );
			if (marker.isVisible( )) {
				com.obvivio.spreadsheet.impl.output.charts.Marker m = radar.addMarkers( );
				m.setSize(generator.convertMarkerSize(marker));
				m.setStyle(generator.convertMark(marker.getType( )));
				generator.formatShape(m.getFormat( ),
						null,
						(marker.getType( ) != MarkerType.ICON_LITERAL ? fill
								: marker.getFill( )),
						series.isTranslucent( ),
						null);
			}
			// With palette line color or filled polygons, the series fill color is written into
			// the model line color.
			if (radarSeries.isPaletteLineColor( ) || radarSeries.isFillPolys( )) {
				radarSeries.getLineAttributes( ).setColor(FillUtil.getColor(fill));
			}
			// The same line color serves as both the outline and the fill of the radar series
			// shape.
			generator.formatShape(radar.getFormat( ),
					radarSeries.getLineAttributes( ),
					radarSeries.getLineAttributes( ).getColor( ),
					series.isTranslucent( ),
					null);
		}
	}
}
