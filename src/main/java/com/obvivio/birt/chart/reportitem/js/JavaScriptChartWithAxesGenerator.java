/*
 * Turns a BIRT chart-with-axes model into the JSON option tree of a JavaScript chart, building on
 * the output of the base generator. formatChart drives the work. After the inherited formatting it
 * adds navigator, range selector and scrollbar options and formats the x axis and every y axis
 * through formatAxis. It then walks each value series definition and its runtime series to emit
 * per-series options and point data. Lazily cached fields of the base class, such as bsd, vsds,
 * defSD and bindingsMap, are shared by these methods. Date-time axes turn grouping and scale units
 * into millisecond intervals using the constants below.
 */
package com.obvivio.birt.chart.reportitem.js;

import com.obvivio.birt.chart.reportitem.util.ActuateChartItemUtil;
import com.ibm.icu.text.SimpleDateFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.birt.chart.aggregate.IAggregateFunction;
import org.eclipse.birt.chart.computation.DataPointHints;
import org.eclipse.birt.chart.computation.ValueFormatter;
import org.eclipse.birt.chart.engine.i18n.Messages;
import org.eclipse.birt.chart.event.StructureSource;
import org.eclipse.birt.chart.exception.ChartException;
import org.eclipse.birt.chart.extension.aggregate.RunningSum;
import org.eclipse.birt.chart.extension.aggregate.Sum;
import org.eclipse.birt.chart.extension.datafeed.GanttEntry;
import org.eclipse.birt.chart.factory.RunTimeContext;
import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.ChartWithAxes;
import org.eclipse.birt.chart.model.attribute.AxisType;
import org.eclipse.birt.chart.model.attribute.ColorDefinition;
import org.eclipse.birt.chart.model.attribute.DataType;
import org.eclipse.birt.chart.model.attribute.DateFormatDetail;
import org.eclipse.birt.chart.model.attribute.DateFormatSpecifier;
import org.eclipse.birt.chart.model.attribute.DateFormatType;
import org.eclipse.birt.chart.model.attribute.Fill;
import org.eclipse.birt.chart.model.attribute.FormatSpecifier;
import org.eclipse.birt.chart.model.attribute.GroupingUnitType;
import org.eclipse.birt.chart.model.attribute.IntersectionType;
import org.eclipse.birt.chart.model.attribute.LegendItemType;
import org.eclipse.birt.chart.model.attribute.Marker;
import org.eclipse.birt.chart.model.attribute.MultipleFill;
import org.eclipse.birt.chart.model.attribute.Orientation;
import org.eclipse.birt.chart.model.attribute.Palette;
import org.eclipse.birt.chart.model.attribute.Position;
import org.eclipse.birt.chart.model.attribute.ScaleUnitType;
import org.eclipse.birt.chart.model.attribute.TickStyle;
import org.eclipse.birt.chart.model.attribute.impl.AttributeFactoryImpl;
import org.eclipse.birt.chart.model.component.Axis;
import org.eclipse.birt.chart.model.component.Grid;
import org.eclipse.birt.chart.model.component.MarkerLine;
import org.eclipse.birt.chart.model.component.MarkerRange;
import org.eclipse.birt.chart.model.component.Scale;
import org.eclipse.birt.chart.model.component.Series;
import org.eclipse.birt.chart.model.data.Action;
import org.eclipse.birt.chart.model.data.Query;
import org.eclipse.birt.chart.model.data.SeriesDefinition;
import org.eclipse.birt.chart.model.data.SeriesGrouping;
import org.eclipse.birt.chart.model.layout.Legend;
import org.eclipse.birt.chart.model.type.AreaSeries;
import org.eclipse.birt.chart.model.type.BarSeries;
import org.eclipse.birt.chart.model.type.BubbleSeries;
import org.eclipse.birt.chart.model.type.DifferenceSeries;
import org.eclipse.birt.chart.model.type.GanttSeries;
import org.eclipse.birt.chart.model.type.LineSeries;
import org.eclipse.birt.chart.model.type.ScatterSeries;
import org.eclipse.birt.chart.model.type.StockSeries;
import org.eclipse.birt.chart.model.util.ChartDefaultValueUtil;
import org.eclipse.birt.chart.model.util.DefaultValueProvider;
import org.eclipse.birt.chart.reportitem.api.ChartItemUtil;
import org.eclipse.birt.chart.util.CDateTime;
import org.eclipse.birt.chart.util.ChartExpressionUtil;
import org.eclipse.birt.chart.util.ChartUtil;
import org.eclipse.birt.chart.util.FillUtil;
import org.eclipse.birt.chart.util.PluginSettings;
import org.eclipse.birt.report.model.api.ComputedColumnHandle;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.elements.DesignChoiceConstants;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generator for charts whose first axis is an x axis with associated y axes. It overrides the base
 * generator's hooks for series lookup, axis formatting, legend labels and default value formats,
 * and reads the model as ChartWithAxes through getChart.
 */
public class JavaScriptChartWithAxesGenerator extends JavaScriptChartGenerator {

	/**
	 * The constant to define the millisecond value of one second.
	 */
	private static final long ONE_SECOND_IN_MILLISECONDS = 1000L;
	/**
	 * The constant to define the millisecond value of one minute.
	 */
	private static final long ONE_MINUTE_IN_MILLISECONDS = 60000L;
	/**
	 * The constant to define the millisecond value of one hour.
	 */
	private static final long ONE_HOUR_IN_MILLISECONDS = 3600000L;
	/**
	 * The constant to define the millisecond value of one day.
	 */
	private static final long ONE_DAY_IN_MILLISECONDS = 86400000L;
	/**
	 * The constant to define the millisecond value of one week.
	 */
	private static final long ONE_WEEK_IN_MILLISECONDS = 604800000L;
	/**
	 * The constant to define the millisecond value of one year.
	 */
	private static final long ONE_YEAR_IN_MILLISECONDS = 31556952000L;
	/**
	 * The constant to define the millisecond value of one quarter.
	 */
	private static final long ONE_QUARTER_IN_MILLISECONDS = ONE_YEAR_IN_MILLISECONDS / 4;
	/**
	 * The constant to define the millisecond value of one month.
	 */
	private static final long ONE_MONTH_IN_MILLISECONDS = 2678400000L;

	/**
	 * Buttons options for quarter data grouping unit
	 */
	private static final String RANGE_SELECTOR_BUTTONS_OPTION_FOR_QUARTER_UNIT = "[{type: 'month',count: 3, text: '1q'},{type: 'month', count: 6, text: '2q'},{type: 'month', count: 9, text: '3q'},{type: 'year',\tcount: 1,\ttext: '1y'},{type: 'ytd', text: 'YTD'},{type: 'all', text: 'All'}]";

	/**
	 * Buttons options for year data grouping unit
	 */
	private static final String RANGE_SELECTOR_BUTTONS_OPTION_FOR_YEAR_UNIT = "[{type: 'year', count: 1, text: '1y'},{type: 'year', count: 3, text: '3y'},{type: 'year', count: 5, text: '5y'},{type: 'year',\tcount: 10,\ttext: '10y'},{type: 'ytd', text: 'YTD'},{type: 'all', text: 'All'}]";

	/**
	 * Hands the model, runtime context, resolution, interactivity flag and report item handle to
	 * the base generator; nothing axis-specific is set up here, because the cached fields are
	 * filled on first use.
	 */
	public JavaScriptChartWithAxesGenerator(Chart cm, RunTimeContext rtc, int dpi, boolean hasInteractivity,
			ExtendedItemHandle handle) {
		super(cm, rtc, dpi, hasInteractivity, handle);
	}

	/**
	 * Returns the first series definition of the x axis and caches it in bsd, so later calls skip
	 * the lookup. The x axis must hold at least one series definition, otherwise get(0) throws.
	 */
	protected SeriesDefinition getBaseSeriesDefinition() {
		if (bsd == null) {
			bsd = getXAxis().getSeriesDefinitions().get(0);
		}
		return bsd;
	}

	/**
	 * Collects the series definitions of every y axis attached to the x axis, in axis order, and
	 * caches the combined list in vsds. With two y axes holding two and one definitions, the list
	 * has three entries, the first axis's two first.
	 */
	protected List<SeriesDefinition> getValueSeriesDefinition() {
		if (vsds == null) {
			vsds = new ArrayList<SeriesDefinition>();
			for (Axis yAxis : getXAxis().getAssociatedAxes()) {
				vsds.addAll(yAxis.getSeriesDefinitions());
			}
		}
		return vsds;
	}

	/**
	 * Reads the first value series definition of the default model defCm, whose first axis and
	 * that axis's first associated axis must exist; the result is cached in defSD.
	 */
	protected SeriesDefinition getDefaultSeriesDefinition() {
		if (defSD == null) {
			defSD = ((ChartWithAxes) defCm).getAxes().get(0).getAssociatedAxes().get(0).getSeriesDefinitions().get(0);
		}
		return defSD;
	}

	protected ChartWithAxes getChart() {
		return (ChartWithAxes) cm;
	}

	/**
	 * Maps a design series to the type keyword written into each JSON series and used to look up
	 * the theme's plotOptions entry. Curved area, line and difference series pick the spline
	 * variants. Stock series give ohlc when drawn as bar sticks and candlestick otherwise, and a
	 * series type not listed yields null.
	 */
	protected String convertSeriesType(Series series) {
		if (ChartUtil.isSpecifiedSeriesType(series, BarSeries.class)) {
			return "column";
		} else if (ChartUtil.isSpecifiedSeriesType(series, AreaSeries.class)) {
			if (((AreaSeries) series).isCurve()) {
				return "areaspline";
			}
			return "area";
		} else if (ChartUtil.isSpecifiedSeriesType(series, ScatterSeries.class)) {
			return "scatter";
		} else if (ChartUtil.isSpecifiedSeriesType(series, LineSeries.class)) {
			if (((LineSeries) series).isCurve()) {
				return "spline";
			}
			return "line";
		} else if (ChartUtil.isSpecifiedSeriesType(series, StockSeries.class)) {
			if (((StockSeries) series).isShowAsBarStick()) {
				return "ohlc";
			} else {
				return "candlestick";
			}
		} else if (ChartUtil.isSpecifiedSeriesType(series, GanttSeries.class)) {
			return "gantt";
		} else if (ChartUtil.isSpecifiedSeriesType(series, DifferenceSeries.class)) {
			if (((DifferenceSeries) series).isCurve()) {
				return "areasplinerange";
			}
			return "arearange";
		} else if (ChartUtil.isSpecifiedSeriesType(series, BubbleSeries.class)) {
			return "bubble";
		}

		return null;
	}

	/**
	 * The chart's first axis is taken as the x axis; formatAxis compares an axis with this one
	 * using == to tell the x axis from the y axes.
	 */
	protected final Axis getXAxis() {
		return getChart().getAxes().get(0);
	}

	/**
	 * Two-colour positive and negative fills are used only when the chart type name begins with
	 * Bar, Line, Area or Scatter, so other chart types keep one colour per series.
	 */
	protected boolean isSupportNegativePositiveFill() {
		String type = getChart().getType();
		return type.startsWith("Bar") || type.startsWith("Line") || type.startsWith("Area")
				|| type.startsWith("Scatter");
	}

	/**
	 * Writes color and negativeColor from the first two fills of a multiple fill, keeping the
	 * series translucency. With fewer than two fills nothing is written, and the series keeps any
	 * color it already has.
	 */
	private void setPositiveNegativeFill(JSONObject jsonSeries, MultipleFill fill, Series series) throws JSONException {
		// first fill is used for positive values, second for negative values
		if (fill.getFills().size() >= 2) {
			jsonSeries.put("color", convertColor(fill.getFills().get(0), series.isTranslucent()));
			jsonSeries.put("negativeColor", convertColor(fill.getFills().get(1), series.isTranslucent()));
		}
	}

	/**
	 * Builds the whole axis chart: base options first, then navigator, range selector and
	 * scrollbar, the x axis, each y axis, and finally one JSON series per runtime series plus
	 * gantt marker series. The series list, and the colours list unless theme colours apply, are
	 * written at the end with put, replacing any earlier value under those keys.
	 */
	protected void formatChart(JSONObject json) throws JSONException, ChartException {
		super.formatChart(json);
		createNavigator(json);
		createRangeSelector(json);
		// Set scroll-bar option
		JSONObject scrollbarOptions = JSONHelper.createJSON(json, "scrollbar");
		// Scrollbar visibility comes from a boolean extended property of the model and is off when
		// the property is absent.
		scrollbarOptions.put("enabled", ActuateChartItemUtil.getBooleanProperty(cm, EXTENDED_PROPERTY_JSCHART_SCROLL, false));
		// Colours go per series when the legend item type is SERIES; if the model leaves the item
		// type unset, the default model's legend decides. Otherwise colours vary per category and
		// come from the base series palette.
		boolean bColorBySeries = cm.getLegend().isSetItemType() && cm.getLegend().getItemType().getValue() == LegendItemType.SERIES
				|| (!cm.getLegend().isSetItemType() && defCm.getLegend().getItemType().getValue() == LegendItemType.SERIES);
		boolean bYOptional = hasYOptionalGroup();

		// In per-category mode one palette is resolved up front: the base series palette, or, if
		// it has no entries, a copy refilled with the theme colours, or, failing those, the
		// default model's base palette.
		Palette palette = null;
		if (!bColorBySeries) {
			palette = getBaseSeriesDefinition().getSeriesPalette();
			if (palette.getEntries().size() == 0) {
				List<ColorDefinition> themeColors = this.getThemeColors(json);
				if (themeColors.size() > 0) {
					palette = palette.copyInstance();
					palette.getEntries().clear();
					palette.getEntries().addAll(themeColors);
				} else {
					palette = ChartUtil.getBaseSeriesDefinitions(defCm).get(0).getSeriesPalette();
				}
			}
		}

		// getJSONObject throws when the key is missing, so a chart object must already be present
		// in json at this point.
		JSONObject jsonChart = json.getJSONObject("chart");
		// The model's transposed flag becomes the inverted option; cleanChart later passes this
		// key to cleanProperty with false.
		jsonChart.put("inverted", getChart().isTransposed());

		JSONArray colorsTheme = JSONHelper.createJSONArray(json, "colors");

		List<Object> colors = new ArrayList<Object>();
		// bColorTheme is true when the theme already holds a colours array and the series palette
		// is automatic. In that case per-series colours and the final colours list are both left
		// to the theme.
		boolean bColorTheme = colorsTheme.length() > 0 && ChartDefaultValueUtil.isAutoSeriesPalette(getChart());
		JSONObject jsonOptionTheme = JSONHelper.findJSON(json, "plotOptions");
		List<JSONObject> jsonSeriesArray = new ArrayList<JSONObject>();
		// Called before bCategoryDatetime is read below; its return value is not used here.
		getCategoryValues();
		Axis xAxis = getXAxis();
		boolean bXAxisCategory = isCategoryAxis(xAxis);
		// use a datetime x axis when the category values are datetime
		if (bCategoryDatetime && xAxis.getType() != AxisType.DATE_TIME_LITERAL) {
			// The x axis type is changed on the model itself, so formatAxis, isNavigatorEnabled
			// and isRangeSelectorEnabled see a date-time axis from here on. bXAxisCategory was
			// computed before this change.
			xAxis.setType(AxisType.DATE_TIME_LITERAL);
		}
		JSONObject jsonXAxis = JSONHelper.createJSON(json, "xAxis");
		// The x axis is paired with the default model's first axis, the y axes below with that
		// axis's first associated axis.
		formatAxis(jsonXAxis, xAxis, ((ChartWithAxes) defCm).getAxes().get(0));

		if (bXAxisCategory) {
			// Only category axes get an explicit categories list. tickmarkPlacement is passed as
			// "on" when ticks do not sit between categories, and reversed follows the chart's
			// reverse-category flag.
			jsonXAxis.put("categories", getCategories());
			putBooleanProperty(jsonXAxis, "tickmarkPlacement", "on", !xAxis.getScale().isTickBetweenCategories(),
					xAxis.getScale().isSetTickBetweenCategories());
			jsonXAxis.put("reversed", getChart().isReverseCategory());
		}
		cleanAxis(jsonXAxis, xAxis);

		List<Axis> yAxes = xAxis.getAssociatedAxes();
		JSONArray jsonYAxes = JSONHelper.createJSONArray(json, "yAxis");

		// When the theme defines some y axes but fewer than the model has, the last JSON axis is
		// copied for each missing one with minPadding set to 0. One themed axis and three model
		// axes give two more entries, each copied from the entry just before it.
		if (jsonYAxes.length() > 0 && yAxes.size() > jsonYAxes.length()) {
			for (int yAxisIndex = jsonYAxes.length(); yAxisIndex < yAxes.size(); yAxisIndex++) {
				JSONObject jsonYAxis = jsonYAxes.getJSONObject(yAxisIndex - 1);
				jsonYAxis = JSONHelper.copy(jsonYAxis);
				jsonYAxis.put("minPadding", 0);
				jsonYAxes.put(jsonYAxis);
			}
		}

		// stackIndex counts the emitted series across all y axes and is used both as a stack id
		// and as a list position; categoryCount holds the point count of the series being
		// processed.
		int stackIndex = 0;
		int categoryCount = 0;
		boolean hasStackedSeries = false;
		// Stacking is decided for the whole chart: one stacked design series anywhere makes every
		// series below receive an explicit stack id.
		for (SeriesDefinition vsd : getValueSeriesDefinition()) {
			if (vsd.getDesignTimeSeries().isStacked()) {
				hasStackedSeries = true;
				break;
			}
		}
		// Each y axis reuses the JSON axis at its index or appends a new one with minPadding 0,
		// then is formatted against the default model's first y axis.
		for (int yAxisIndex = 0; yAxisIndex < yAxes.size(); yAxisIndex++) {
			Axis yAxis = yAxes.get(yAxisIndex);
			JSONObject jsonYAxis = null;

			if (yAxisIndex < jsonYAxes.length()) {
				jsonYAxis = jsonYAxes.getJSONObject(yAxisIndex);
			} else {
				jsonYAxis = new JSONObject();
				jsonYAxis.put("minPadding", 0);
				jsonYAxes.put(jsonYAxis);
			}

			formatAxis(jsonYAxis, yAxis, ((ChartWithAxes) defCm).getAxes().get(0).getAssociatedAxes().get(0));
			cleanAxis(jsonYAxis, yAxis);
			List<SeriesDefinition> vsds = yAxis.getSeriesDefinitions();
			// stackThisSeries is the list position where this axis's stacked series are gathered;
			// -1 means no stacked series found yet.
			int stackThisSeries = -1;
			// find out if yAxis has stack series
			if (!bYOptional) {
				// Without optional Y grouping the position is stackIndex plus the index of the
				// axis's first stacked definition; for example, stackIndex 2 and a stacked
				// definition at index 1 give 3.
				for (int ySDIndex = 0; ySDIndex < vsds.size(); ySDIndex++) {
					SeriesDefinition vsd = vsds.get(ySDIndex);
					Series ds = vsd.getDesignTimeSeries();
					if (ds.isStacked()) {
						stackThisSeries = stackIndex + ySDIndex;
						break;
					}
				}
			}

			for (int ySDIndex = 0; ySDIndex < vsds.size(); ySDIndex++) {
				SeriesDefinition vsd = vsds.get(ySDIndex);
				Series ds = vsd.getDesignTimeSeries();

				// In per-series mode each value definition brings its own palette, falling back to
				// the theme colours and then to the default definition palette for its index
				// within this axis.
				if (bColorBySeries) {
					palette = vsd.getSeriesPalette();

					if (palette.getEntries().size() == 0) {
						List<ColorDefinition> themeColors = this.getThemeColors(json);
						if (themeColors.size() > 0) {
							palette = palette.copyInstance();
							palette.getEntries().clear();
							palette.getEntries().addAll(themeColors);
						} else {
							palette = DefaultValueProvider.defSeriesDefinition(ySDIndex).getSeriesPalette();
						}
					}
				}

				List<Series> vses = vsd.getRunTimeSeries();
				// iTotalColumnNumber adds up the bar columns of bar definitions: one per category
				// when anything is stacked, otherwise one per category for each runtime series.
				// Two runtime series over five categories add 10 unstacked, or 5 when stacked.
				if (ds instanceof BarSeries) {
					// Calculate bar width
					if (hasStackedSeries) {
						// If stacked exists then need to present stacked bar
						iTotalColumnNumber += iCategoryNumber;
					} else {
						iTotalColumnNumber += iCategoryNumber * vses.size();
					}
				}

				// The type keyword also selects the theme's plotOptions entry for that type; each
				// runtime series starts from JSONHelper.copy of that entry before its own options
				// are added.
				String seriesType = convertSeriesType(ds);
				JSONObject jsonOptionSeriesTheme = JSONHelper.findJSON(jsonOptionTheme, seriesType);

				for (int vsIndex = 0; vsIndex < vses.size(); vsIndex++) {
					Series series = vses.get(vsIndex);
					Series defSeries = findDefSeries(series);
					JSONObject jsonSeries = JSONHelper.copy(jsonOptionSeriesTheme);
					formatGeneralSeriesOptions(jsonSeries, series.isStacked(), yAxis);

					jsonSeries.put("type", seriesType);

					// The series fill is chosen from the palette by runtime series index; a stock
					// series with a multiple fill uses that fill's second entry.
					Fill fill = FillUtil.getPaletteFill(palette.getEntries(), vsIndex);

					if (series instanceof StockSeries && fill instanceof MultipleFill) {
						fill = ((MultipleFill) fill).getFills().get(1);
					}

					// An explicit series color is written only in per-category mode without theme
					// colours; per-series mode puts its colours into the colors list instead.
					if (!bColorBySeries && !bColorTheme) {
						jsonSeries.put("color", this.convertColor(fill));
					}

					List<DataPointHints> dphs = generateDataPointHints(series);

					formatSeries(jsonSeries, yAxis, series, defSeries, vsd, fill, vsIndex);

					// With optional Y grouping, the first runtime series of each definition fixes
					// the stack position shared by that definition's later series.
					if (bYOptional && vsIndex == 0) {
						stackThisSeries = stackIndex;
					}

					// Stacked series are inserted at stackThisSeries rather than appended, so the
					// series of one stack sit together in the output. Non-stacked series get their
					// own stack id equal to stackIndex. stackIndex advances once per series in
					// either case.
					if (hasStackedSeries) {
						if (series.isStacked()) {
							jsonSeries.put("stack", stackThisSeries);
							jsonSeriesArray.add(stackThisSeries, jsonSeries);
						} else {
							jsonSeries.put("stack", stackIndex);
							jsonSeriesArray.add(jsonSeries);
						}
						stackIndex++;
					} else {
						jsonSeriesArray.add(jsonSeries);
					}

					// Colours are collected only in per-series mode without theme colours,
					// inserted at the same position as their series so the colours and series
					// lists stay aligned.
					if (bColorBySeries && !bColorTheme) {
						if (stackThisSeries >= 0 && series.isStacked()) {
							colors.add(stackThisSeries, convertColor(fill, series.isTranslucent()));
						} else {
							colors.add(convertColor(fill, series.isTranslucent()));
						}
					}

					// Positive and negative colours replace the series colour only in per-series
					// mode, for a multiple fill on a chart type that supports it.
					if (fill instanceof MultipleFill && isSupportNegativePositiveFill() && bColorBySeries) {
						setPositiveNegativeFill(jsonSeries, (MultipleFill) fill, series);
					}
					// Set fill mode for AreaSeries
					if (series instanceof AreaSeries
							&& (series.isTranslucent() || (fill instanceof ColorDefinition && ((ColorDefinition) fill)
									.getTransparency() < 255))) {
						// Area series that are translucent, or whose colour has alpha below 255,
						// get an explicit fillColor carrying that translucency.
						jsonSeries.put("fillColor", this.convertColor(fill, series.isTranslucent()));
					}

					// Series on the first y axis leave yAxis unset; series on later axes refer to
					// their index in the yAxis array.
					if (yAxisIndex > 0) {
						jsonSeries.put("yAxis", yAxisIndex);
					}

					// Interactivity is attached before the data array is built; the custom tooltip
					// action is looked up once per series and reused for every point.
					formatInteractivity(jsonSeries, json, vsd, series, dphs, vsIndex);

					Action tooltipAction = getCustomTooltipAction(json, series);
					JSONArray jsonArrayData = new JSONArray();
					categoryCount = dphs.size();

					// When the point count exceeds TURBO_THRESHOLD, turboThreshold is raised to
					// exactly that count for this series.
					if (categoryCount > TURBO_THRESHOLD) {
						jsonSeries.put("turboThreshold", categoryCount);
					}
					// bEmpty is cleared as soon as any point is reached. On value and date-time
					// axes points with a null base value are dropped; category axes keep every
					// point.
					for (int iPointIndex = 0; iPointIndex < categoryCount; iPointIndex++) {
						this.bEmpty = false;
						DataPointHints dph = dphs.get(iPointIndex);
						if (bXAxisCategory || dph.getBaseValue() != null) {
							JSONData jd = JSONData.instance(dph, this, series);

							// Series with more than BIG_DATA_THRESHOLD points and complex data
							// take the compact jd.add path, which skips wrapJSonDataProperties, so
							// those points get no per-point fill or tooltip action. Other points
							// become full JSON objects.
							if (categoryCount > BIG_DATA_THRESHOLD && jd.isComplexData()) {
								jd.add(jsonArrayData);
							} else {
								JSONObject jsonData = new JSONObject();
								jd.put(jsonData);

								// In per-category mode each point takes the palette fill at its
								// own index, so colours cycle through the palette by category;
								// per-series mode passes null. Gantt series also pass null unless
								// their palette line colour flag is set.
								Fill dataFill = bColorBySeries ? null : FillUtil.getPaletteFill(palette.getEntries(),
										iPointIndex);

								if (ChartUtil.isSpecifiedSeriesType(series, GanttSeries.class)) {
									GanttSeries gs = (GanttSeries) series;
									if (!gs.isPaletteLineColor()) {
										dataFill = null;
									}
								}
								wrapJSonDataProperties(jsonData, series, dph, dataFill, series.isTranslucent(),
										iPointIndex, tooltipAction);
								jsonArrayData.put(jsonData);
							}
						}
					}

					// On non-category axes the finished points are reordered by category value
					// before being stored.
					if (!bXAxisCategory) {
						jsonArrayData = sortJSONArrayByCategoryValues(jsonArrayData);
					}
					jsonSeries.put("data", jsonArrayData);
				}

				// Add start and end markers of gantt series as a scatter series
				if (ChartUtil.isSpecifiedSeriesType(ds, GanttSeries.class)) {
					// Gantt definitions get one more scatter series holding their start and end
					// markers, added after that definition's own series.
					JSONObject ganttMarkers = generateScatterSeriesForGanttMarkers(vsd, bColorBySeries, palette);
					jsonSeriesArray.add(ganttMarkers);
				}
			}
		}

		// colors is written only when no theme colour array applies; in per-category mode it stays
		// empty because colours sit on each series or point.
		if (!bColorTheme) {
			json.put("colors", colors);
		}
		json.put("series", jsonSeriesArray);
	}

	/**
	 * Sort the output jsonArrayData by category X value
	 * 
	 * @throws ChartException
	 * @throws JSONException
	 * 
	 */
	private final JSONArray sortJSONArrayByCategoryValues(JSONArray jsonArrayData) throws ChartException, JSONException {
		// Null category values are removed from the working list and the rest sorted in natural
		// order; each sorted value is then matched by reference (==) against the list to pick the
		// JSON point at the matching index. The values must be mutually Comparable, or
		// Collections.sort throws.
		List<Object> categoryValues = new ArrayList<Object>(getCategoryValues());
		List<Comparable> comparelist = new ArrayList<Comparable>();
		for (Iterator<Object> iterObj = categoryValues.iterator(); iterObj.hasNext();) {
			Comparable<?> categoryValue = (Comparable<?>) iterObj.next();
			if (categoryValue != null) {
				comparelist.add(categoryValue);
			} else {
				iterObj.remove();
			}
		}
		Collections.sort(comparelist);
		JSONArray sortedJSONArray = new JSONArray();
		for (Comparable<?> item : comparelist) {
			for (int i = 0; i < categoryValues.size(); i++) {
				if (item == categoryValues.get(i)) {
					sortedJSONArray.put(jsonArrayData.get(i));
				}
			}
		}
		return sortedJSONArray;
	}

	/**
	 * Create navigator options.
	 */
	private void createNavigator(JSONObject json) throws JSONException {
		// The navigator is on only for vertical charts with a date-time x axis and the navigator
		// property set. Its month label format is the locale's year-month pattern, converted to
		// the chart's format syntax.
		JSONObject navigatorOptions = JSONHelper.createJSON(json, "navigator");
		navigatorOptions.put("enabled", isNavigatorEnabled());

		JSONObject navXAxisOptions = JSONHelper.createJSON(navigatorOptions, "xAxis");
		JSONObject navDateTimeFormats = JSONHelper.createJSON(navXAxisOptions, "dateTimeLabelFormats");

		SimpleDateFormat df = (SimpleDateFormat) SimpleDateFormat.getPatternInstance("yMMM", rtc.getULocale());
		navDateTimeFormats.put("month", convertDateTimeFormatPattern(df.toLocalizedPattern()));
	}

	/**
	 * Create range selector options.
	 */
	private void createRangeSelector(JSONObject json) throws JSONException {
		// The range selector's date input format comes from the locale's year-month-day pattern.
		// Button presets are written only for quarter and year grouping; any other unit leaves the
		// buttons as they are.
		JSONObject rangeSelectorOptions = JSONHelper.createJSON(json, "rangeSelector");
		rangeSelectorOptions.put("enabled", isRangeSelectorEnabled());

		SimpleDateFormat df = (SimpleDateFormat) SimpleDateFormat.getPatternInstance("yMMMd", rtc.getULocale());
		rangeSelectorOptions.put("inputDateFormat", convertDateTimeFormatPattern(df.toLocalizedPattern()));

		// add button presets according to current grouping unit
		SeriesGrouping sg = getXAxis().getSeriesDefinitions().get(0).getGrouping();
		if (sg != null) {
			GroupingUnitType groupingUnitType = sg.getGroupingUnit();
			switch (groupingUnitType.getValue()) {
			case GroupingUnitType.QUARTERS:
				rangeSelectorOptions.put("buttons", new JSONArray(RANGE_SELECTOR_BUTTONS_OPTION_FOR_QUARTER_UNIT));
				break;
			case GroupingUnitType.YEARS:
				rangeSelectorOptions.put("buttons", new JSONArray(RANGE_SELECTOR_BUTTONS_OPTION_FOR_YEAR_UNIT));
				break;
			}
		}
	}

	/**
	 * Adds stacking and data grouping on top of the base series options. Stacked series use
	 * percent stacking on a percent y axis and normal stacking otherwise. Data grouping follows
	 * the chart's extended property and is off by default.
	 */
	protected void formatGeneralSeriesOptions(JSONObject jsonSeriesOption, boolean isStacked, Axis yAxis)
			throws JSONException {
		super.formatGeneralSeriesOptions(jsonSeriesOption);

		// Set Stacking options
		if (isStacked) {
			jsonSeriesOption.put("stacking", yAxis.isPercent() ? "percent" : "normal");
		}

		JSONObject dataGroupingOption = new JSONObject();
		dataGroupingOption.put("enabled", isDataGroupingEnabled());
		jsonSeriesOption.put("dataGrouping", dataGroupingOption);
	}

	/**
	 * Builds one legend-hidden scatter series with a start and an end marker per gantt entry,
	 * styled from the series start and end markers, the outline and the palette fill. Entries
	 * lacking either a start or an end date produce no markers, and an empty series gives an empty
	 * data list.
	 */
	private JSONObject generateScatterSeriesForGanttMarkers(SeriesDefinition vsd, boolean bColorBySeries, Palette palette)
			throws ChartException, JSONException {
		JSONObject ganttMarkers = new JSONObject();
		ganttMarkers.put("type", "scatter");
		ganttMarkers.put("showInLegend", false);

		Series ds = vsd.getDesignTimeSeries();
		List<Series> vses = vsd.getRunTimeSeries();
		List<Object> markerPoints = new ArrayList<Object>();
		for (int vsIndex = 0; vsIndex < vses.size(); vsIndex++) {
			Series series = vses.get(vsIndex);
			Series defSeries = findDefSeries(series);
			List<DataPointHints> dphs = generateDataPointHints(series);
			int categoryCount = dphs.size();
			for (int iPointIndex = 0; iPointIndex < categoryCount; iPointIndex++) {
				DataPointHints dph = dphs.get(iPointIndex);
				Object value = dph.getOrthogonalValue();
				if ((value instanceof GanttEntry) && ChartUtil.isSpecifiedSeriesType(ds, GanttSeries.class)) {
					GanttEntry ge = (GanttEntry) value;
					CDateTime geStart = ge.getStart();
					CDateTime geEnd = ge.getEnd();

					if (geStart != null && geEnd != null) {
						// Set marker data for GanttSeries.
						JSONObject startMarkerData = new JSONObject();
						// x is the point index, so both markers of one entry share the same x;
						// only the start marker also gets an explicit y in milliseconds.
						startMarkerData.put("x", iPointIndex);
						new JSONData.JSONDateTimeData(geStart, this).put(startMarkerData);
						startMarkerData.put("y", convertCDateToMilliseconds(geStart));

						JSONObject endMarkerData = new JSONObject();
						endMarkerData.put("x", iPointIndex);
						new JSONData.JSONDateTimeData(geEnd, this).put(endMarkerData);

						GanttSeries ganttSeries = (GanttSeries) series;
						GanttSeries ganttSeriesDef = (GanttSeries) defSeries;
						Fill markerFill = null;
						// With a palette, per-series mode uses its first entry for every marker
						// and per-category mode the entry at the point index; without a palette
						// markerFill stays null.
						if (palette != null) {
							markerFill = FillUtil.getPaletteFill(palette.getEntries(), bColorBySeries ? 0 : iPointIndex);
						}
						formatMarker(startMarkerData, ganttSeries.getStartMarker(), ganttSeriesDef.getStartMarker(),
								ganttSeries.getOutline(), ganttSeriesDef.getOutline(), markerFill, false, true);
						markerPoints.add(startMarkerData);

						formatMarker(endMarkerData, ganttSeries.getEndMarker(), ganttSeriesDef.getEndMarker(),
								ganttSeries.getOutline(), ganttSeriesDef.getOutline(), markerFill, false, true);
						markerPoints.add(endMarkerData);
					}
				}
			}
		}

		ganttMarkers.put("data", markerPoints);
		return ganttMarkers;
	}

	/**
	 * After the base cleanup, the inverted key is passed to cleanProperty with false as the value
	 * to clean.
	 */
	protected void cleanChart(JSONObject json) throws JSONException, ChartException {
		super.cleanChart(json);
		JSONObject jsonChart = json.getJSONObject("chart");
		JSONHelper.cleanProperty(jsonChart, "inverted", false);
	}

	/**
	 * Y axis labels use the script from the axis format specifier when there is one. Otherwise the
	 * script returns this.value through the default format for the axis type; a date-time axis,
	 * for example, gets a medium date-only format, since isDataPoint is false.
	 */
	private String generateYAxisLabelFormatterScripts(Axis axis) throws ChartException {
		FormatSpecifier axisLableFs = axis.getFormatSpecifier();
		String formatterScripts = this.generateLabelFormatterScripts(axisLableFs);
		if (formatterScripts == null) {
			formatterScripts = "return "
					+ convertDefaultValueFormat("this.value", false, convertAxisType(axis.getType())) + ";";
		}
		return formatterScripts;
	}

	/**
	 * Fills one JSON axis from a BIRT axis and its default counterpart: type and minimum tick
	 * interval, origin placement, title, labels and alignment, axis line, scale, major and minor
	 * grids, then marker lines as plotLines and marker ranges as plotBands. It serves the x axis
	 * and every y axis; the x axis is recognised by identity with getXAxis.
	 */
	protected void formatAxis(JSONObject jsonAxis, Axis axis, Axis defAxis) throws JSONException, ChartException {
		boolean bXAxis = (axis == getXAxis());
		boolean bCategory = this.isCategoryAxis(axis);
		if (bXAxis) {
			// minRange 0.8 is set on the x axis only.
			jsonAxis.put("minRange", 0.8);
		}
		if (!bCategory) {
			if (axis.getType().getValue() == AxisType.DATE_TIME) {
				jsonAxis.put("type", "datetime");
				SeriesGrouping sg = axis.getSeriesDefinitions().get(0).getGrouping();
				// With grouping enabled on a date-time axis, the grouping unit becomes the minimum
				// tick interval in milliseconds; WEEKS, for example, gives 604800000. A unit not
				// listed below leaves the interval at 0.
				if (sg != null && sg.isEnabled()) {
					GroupingUnitType groupingUnitType = axis.getSeriesDefinitions().get(0).getGrouping()
							.getGroupingUnit();
					long minTickInterval = 0L;
					switch (groupingUnitType.getValue()) {
					case GroupingUnitType.SECONDS:
						minTickInterval = ONE_SECOND_IN_MILLISECONDS;
						break;
					case GroupingUnitType.MINUTES:
						minTickInterval = ONE_MINUTE_IN_MILLISECONDS;
						break;
					case GroupingUnitType.HOURS:
						minTickInterval = ONE_HOUR_IN_MILLISECONDS;
						break;
					case GroupingUnitType.DAYS:
						minTickInterval = ONE_DAY_IN_MILLISECONDS;
						break;
					case GroupingUnitType.WEEKS:
						minTickInterval = ONE_WEEK_IN_MILLISECONDS;
						break;
					// A month counts as 31 days here, and a quarter as a quarter of the
					// 365.2425-day year constant.
					case GroupingUnitType.MONTHS:
						minTickInterval = ONE_MONTH_IN_MILLISECONDS;
						break;
					case GroupingUnitType.QUARTERS:
						minTickInterval = ONE_QUARTER_IN_MILLISECONDS;
						break;
					case GroupingUnitType.YEARS:
						minTickInterval = ONE_YEAR_IN_MILLISECONDS;
						break;
					}
					jsonAxis.put("minTickInterval", minTickInterval);
				}
			} else if (axis.getType().getValue() == AxisType.LOGARITHMIC) {
				jsonAxis.put("type", "logarithmic");
			}

			// prevent decimal label value
			this.preventDecimalYAxisLabel(jsonAxis, axis);
		}

		// A MAX origin puts the axis on the opposite side, and a VALUE origin shifts it by the
		// negated converted origin value; other origins keep the default placement.
		switch (axis.getOrigin().getType().getValue()) {
		case IntersectionType.MAX:
			jsonAxis.put("opposite", true);
			break;
		case IntersectionType.VALUE:
			jsonAxis.put("offset", -this.convertDataElement(axis.getOrigin().getValue()));
			break;
		}

		JSONObject jsonTitle = JSONHelper.createJSON(jsonAxis, "title");
		// A visible title uses its own caption, externalized and XML-escaped. An empty caption
		// falls back to the default axis caption only if formatLabel has not already written text.
		// A hidden title gets an empty text.
		if (isVisible(axis.getTitle(), defAxis.getTitle(), jsonTitle, "text", null)) {
			formatLabel(jsonTitle, axis.getTitle(), defAxis.getTitle(), null);
			String titleText = axis.getTitle().getCaption().getValue();

			if (!ChartUtil.isEmpty(titleText)) {
				jsonTitle.put("text", escapeXMLChars(rtc.externalizedMessage(titleText)));
			} else if (!jsonTitle.has("text")) {
				jsonTitle.put("text", escapeXMLChars(rtc.externalizedMessage(defAxis.getTitle().getCaption().getValue())));
			}

		} else {
			jsonTitle.put("text", EMPTY_STRING);
		}

		String defaultFormatter = null;

		// The x axis formats its labels as categories, while y axes use
		// generateYAxisLabelFormatterScripts.
		if (bXAxis) {
			defaultFormatter = generateCategoryLabelFormatterScripts(axis.getFormatSpecifier());
		} else {

			defaultFormatter = generateYAxisLabelFormatterScripts(axis);
		}

		JSONObject jsonLabels = JSONHelper.createJSON(jsonAxis, "labels");
		// The remaining label settings apply only when formatLabel returns true. step is written
		// only for intervals above 1, and staggered labels use two lines instead of one.
		if (formatLabel(jsonLabels, axis.getLabel(), defAxis.getLabel(), defaultFormatter)) {
			if (axis.getInterval() > 1) {
				jsonLabels.put("step", axis.getInterval());
			}
			jsonLabels.put("staggerLines", axis.isStaggered() ? 2 : 1);

			double rotation = 0.0d;
			if (jsonLabels.has("rotation")) {
				rotation = jsonLabels.getDouble("rotation");
			}
			Position labelPos = this.getAxisLabelPosition(axis.getLabelPosition());
			// This branch covers the x axis of an untransposed chart and the y axes of a
			// transposed one. ABOVE with a MIN origin becomes BELOW and BELOW with a MAX origin
			// becomes ABOVE; alignment then uses the negated rotation. BELOW with rotation 45
			// passes -45 and yields left.
			if ((!bXAxis && getChart().isTransposed()) || (bXAxis && !getChart().isTransposed())) {
				// if label position is above at axis originates at min
				if (labelPos == Position.ABOVE_LITERAL && axis.getOrigin().getType() == IntersectionType.MIN_LITERAL) {
					labelPos = Position.BELOW_LITERAL;
				}
				// if label position is below at axis originates at max
				else if (labelPos == Position.BELOW_LITERAL && axis.getOrigin().getType() == IntersectionType.MAX_LITERAL) {
					labelPos = Position.ABOVE_LITERAL;
				}
				String alignment = this.getAxisLabelAlignment(labelPos, -rotation);
				if (alignment != null) {
					jsonLabels.put("align", alignment);
				}
			} else {
				// For other axes only two cases change: RIGHT labels at a MIN origin are
				// left-aligned with x 5 and y -2, and LEFT labels at a MAX origin are
				// right-aligned with x -8 and y -2.
				if (labelPos == Position.RIGHT_LITERAL && axis.getOrigin().getType() == IntersectionType.MIN_LITERAL) {
					jsonLabels.put("align", "left");
					jsonLabels.put("x", 5);
					jsonLabels.put("y", -2);
				} else if (labelPos == Position.LEFT_LITERAL && axis.getOrigin().getType() == IntersectionType.MAX_LITERAL) {
					jsonLabels.put("align", "right");
					jsonLabels.put("x", -8);
					jsonLabels.put("y", -2);
				}
			}
		}
		formatLine(jsonAxis, axis.getLineAttributes(), defAxis.getLineAttributes(), "lineColor", "lineWidth", null);

		// Scale limits and step apply only to non-category axes. On a date-time axis the step is
		// multiplied by its unit length, so step 2 in DAYS gives 172800000. A step of 0 or less
		// writes no tickInterval.
		if (!bCategory) {
			Scale scale = axis.getScale();
			if (scale.getMax() != null) {
				jsonAxis.put("max", this.convertDataElement(scale.getMax()));
			}

			if (scale.getMin() != null) {
				jsonAxis.put("min", this.convertDataElement(scale.getMin()));
			}

			if (scale.getStep() > 0) {
				double step = scale.getStep();
				if (axis.getType() == AxisType.DATE_TIME_LITERAL) {
					switch (scale.getUnit().getValue()) {
					case ScaleUnitType.SECONDS:
						step = step * ONE_SECOND_IN_MILLISECONDS;
						break;
					case ScaleUnitType.MINUTES:
						step = step * ONE_MINUTE_IN_MILLISECONDS;
						break;
					case ScaleUnitType.HOURS:
						step = step * ONE_HOUR_IN_MILLISECONDS;
						break;
					case ScaleUnitType.DAYS:
						step = step * ONE_DAY_IN_MILLISECONDS;
						break;
					case ScaleUnitType.WEEKS:
						step = step * ONE_WEEK_IN_MILLISECONDS;
						break;
					case ScaleUnitType.MONTHS:
						step = step * ONE_MONTH_IN_MILLISECONDS;
						break;
					case ScaleUnitType.YEARS:
						// scale unit years
						step = step * ONE_YEAR_IN_MILLISECONDS;
						break;
					case ScaleUnitType.QUARTERS:
						// scale unit quarters
						step = step * ONE_QUARTER_IN_MILLISECONDS;
						break;
					}
				}
				jsonAxis.put("tickInterval", step);
			}
		}

		// Major grid lines always take colour, width and dash style from the grid. Tick options
		// are written only when isVisible accepts the tick attributes, with tickWidth read from
		// the grid's line thickness; otherwise tickWidth 0 removes the ticks.
		Grid majorGrid = axis.getMajorGrid();
		Grid defMajorGrid = defAxis.getMajorGrid();
		formatLine(jsonAxis, majorGrid.getLineAttributes(), defMajorGrid.getLineAttributes(), "gridLineColor",
				"gridLineWidth", "gridLineDashStyle");
		if (isVisible(majorGrid.getTickAttributes(), defMajorGrid.getTickAttributes(), jsonAxis, "tickWidth")) {
			putColorProperty(jsonAxis, "tickColor", majorGrid.getTickAttributes().getColor(), defMajorGrid
					.getTickAttributes().getColor());
			putNumberProperty(jsonAxis, "tickWidth", majorGrid.getLineAttributes().isSetThickness(),
					majorGrid.getLineAttributes().getThickness(), defMajorGrid.getLineAttributes().getThickness());
			putBooleanProperty(jsonAxis, "tickPosition", "inside", this.checkTickInside(axis, majorGrid),
					majorGrid.isSetTickStyle());
		} else {
			jsonAxis.put("tickWidth", 0);
		}

		// Minor grid lines and ticks are skipped on date-time axes. Elsewhere minorTickInterval
		// becomes auto when either minor lines or minor ticks are visible, and hidden minor ticks
		// get width 0.
		if (axis.getType() != AxisType.DATE_TIME_LITERAL) {
			Grid minorGrid = axis.getMinorGrid();
			Grid defMinorGrid = defAxis.getMinorGrid();
			formatLine(jsonAxis, minorGrid.getLineAttributes(), defMinorGrid.getLineAttributes(), "minorGridLineColor",
					"minorGridLineWidth", "minorGridLineDashStyle");

			boolean bLineVisible = this.isVisible(minorGrid.getLineAttributes(), defMinorGrid.getLineAttributes(),
					jsonAxis, "minorGridLineWidth");
			boolean bTickVisible = this.isVisible(minorGrid.getTickAttributes(), defMinorGrid.getTickAttributes(),
					jsonAxis, "minorTickWidth");
			if (bLineVisible || bTickVisible) {
				jsonAxis.put("minorTickInterval", "auto");
			}

			if (bTickVisible) {
				putColorProperty(jsonAxis, "minorTickColor", minorGrid.getTickAttributes().getColor(), defMinorGrid
						.getTickAttributes().getColor());
				putNumberProperty(jsonAxis, "minorTickWidth", minorGrid.getLineAttributes().isSetThickness(),
						minorGrid.getLineAttributes().getThickness(), defMinorGrid.getLineAttributes().getThickness());
				putBooleanProperty(jsonAxis, "minorTickPosition", "inside", this.checkTickInside(axis, minorGrid),
						minorGrid.isSetTickStyle());
			} else {
				jsonAxis.put("minorTickWidth", 0);
			}
		}

		// Each marker line fills the plotLines entry at its index or a new one. An empty caption
		// is replaced by the line value formatted with the marker's format specifier. Its zIndex
		// of 4 is higher than the 2 given to marker ranges.
		if (!axis.getMarkerLines().isEmpty()) {
			JSONArray jsonMarkerLines = JSONHelper.createJSONArray(jsonAxis, "plotLines");
			List<MarkerLine> markerLines = axis.getMarkerLines();
			for (int i = 0; i < markerLines.size(); i++) {
				MarkerLine markerLine = markerLines.get(i);
				JSONObject jsonMarkerLine = null;
				if (i < jsonMarkerLines.length()) {
					jsonMarkerLine = jsonMarkerLines.getJSONObject(i);
				} else {
					jsonMarkerLine = new JSONObject();
					jsonMarkerLines.put(jsonMarkerLine);
				}

				formatLine(jsonMarkerLine, markerLine.getLineAttributes(), defAxis.getLineAttributes(), "color",
						"width", "dashStyle");
				if (markerLine.getLabel() != null) {
					JSONObject jsonLabel = JSONHelper.createJSON(jsonMarkerLine, "label");
					if (formatLabel(jsonLabel, markerLine.getLabel(), defAxis.getLabel(), null)) {
						formatAnchor(jsonLabel, markerLine.getLabelAnchor(), markerLine.isSetLabelAnchor(), null, false);
						String text = markerLine.getLabel().getCaption().getValue();
						if (text == null || text.length() == 0) {
							text = ValueFormatter.format(markerLine.getValue(), markerLine.getFormatSpecifier(),
									rtc.getULocale(), null);
						} else {
							text = rtc.externalizedMessage(text);
						}
						jsonLabel.put("text", text);
					}
				}
				if (markerLine.getValue() != null) {
					jsonMarkerLine.put("value", this.convertDataElement(markerLine.getValue()));
				}
				jsonMarkerLine.put("zIndex", 4);

				// Marker line triggers are turned into events only when the chart is interactive.
				if (hasInteractivity) {
					JSONObject jsonTrigger = JSONHelper.createJSON(jsonMarkerLine, "events");
					this.processTriggers(jsonTrigger, markerLine.getTriggers(),
							StructureSource.createMarkerLine(markerLine), null);
				}
			}

		}

		// Marker ranges become plotBands. An empty caption builds the label from a localized
		// prefix, the formatted start, a separator, the formatted end and a suffix; from and to
		// are written only for bounds that are not null.
		if (!axis.getMarkerRanges().isEmpty()) {
			JSONArray jsonMarkerRanges = JSONHelper.createJSONArray(jsonAxis, "plotBands");
			List<MarkerRange> ranges = axis.getMarkerRanges();
			for (int i = 0; i < ranges.size(); i++) {
				MarkerRange markerRange = ranges.get(i);
				JSONObject jsonMarkerRange = null;
				if (i < jsonMarkerRanges.length()) {
					jsonMarkerRange = jsonMarkerRanges.getJSONObject(i);
				} else {
					jsonMarkerRange = new JSONObject();
					jsonMarkerRanges.put(jsonMarkerRange);
				}

				putColorProperty(jsonMarkerRange, "color", markerRange.getFill(), null);
				if (markerRange.getLabel() != null) {
					JSONObject jsonLabel = JSONHelper.createJSON(jsonMarkerRange, "label");
					if (formatLabel(jsonLabel, markerRange.getLabel(), defAxis.getLabel(), null)) {
						formatAnchor(jsonLabel, markerRange.getLabelAnchor(), markerRange.isSetLabelAnchor(), null,
								false);
						String text = markerRange.getLabel().getCaption().getValue();
						if (text == null || text.length() == 0) {
							StringBuffer sb = new StringBuffer();
							sb.append(Messages.getString("prefix.marker.range.caption", rtc.getULocale()));
							sb.append(ValueFormatter.format(markerRange.getStartValue(),
									markerRange.getFormatSpecifier(), rtc.getULocale(), null));
							sb.append(Messages.getString("separator.marker.range.caption", rtc.getULocale()));
							sb.append(ValueFormatter.format(markerRange.getEndValue(), markerRange.getFormatSpecifier(),
									rtc.getULocale(), null));
							sb.append(Messages.getString("suffix.marker.range.caption", rtc.getULocale()));
							text = sb.toString();
						} else {
							text = rtc.externalizedMessage(text);
						}
						jsonLabel.put("text", text);
					}
				}
				if (markerRange.getStartValue() != null) {
					jsonMarkerRange.put("from", this.convertDataElement(markerRange.getStartValue()));
				}
				if (markerRange.getEndValue() != null) {
					jsonMarkerRange.put("to", this.convertDataElement(markerRange.getEndValue()));
				}
				jsonMarkerRange.put("zIndex", 2);

				if (hasInteractivity) {
					JSONObject jsonTrigger = JSONHelper.createJSON(jsonMarkerRange, "events");
					this.processTriggers(jsonTrigger, markerRange.getTriggers(),
							StructureSource.createMarkerRange(markerRange), null);
				}
			}
		}
	}

	/**
	 * Sets allowDecimals to false on a linear or logarithmic axis when every query of every series
	 * on it yields integers. Without a report item handle, or when no bindings are found, nothing
	 * is written.
	 */
	private void preventDecimalYAxisLabel(JSONObject jsonAxis, Axis axis) throws ChartException, JSONException {
		if (handle == null) {
			return;
		}

		// prevent decimal label value if all yAxis Q are integers
		if (axis.getType().getValue() == AxisType.LINEAR || axis.getType().getValue() == AxisType.LOGARITHMIC) {
			// bindingsMap is built once from the item's column bindings, keyed by name, and reused
			// for later axes; a duplicate name keeps the last binding.
			if (bindingsMap == null) {
				Iterator<ComputedColumnHandle> bindings = ChartItemUtil.getColumnDataBindings(handle);
				if (bindings != null) {
					bindingsMap = new HashMap<String, ComputedColumnHandle>();
					while (bindings.hasNext()) {
						ComputedColumnHandle cch = bindings.next();
						bindingsMap.put(cch.getName(), cch);
					}
				}

				if (bindingsMap == null || bindingsMap.size() == 0) {
					return;
				}
			}

			// check yAxis q
			boolean isInteger = true;
			// The first query that is not integer ends both loops through the outLoop label and
			// leaves allowDecimals unset.
			outLoop: for (SeriesDefinition ySD : axis.getSeriesDefinitions()) {
				Series dtSeries = ySD.getDesignTimeSeries();
				for (Iterator<?> dataDefinitionIterator = dtSeries.getDataDefinition().iterator(); dataDefinitionIterator
						.hasNext();) {
					Query query = (Query) dataDefinitionIterator.next();
					boolean isIntValue = isIntegerValue(query);
					// An aggregate, when present, decides alone. Its declared type must be integer
					// or boolean, or it must be a Sum or RunningSum over an integer query. An
					// aggregate name that resolves to no function (aFunc null) counts as not
					// integer.
					String aggrExpr = ChartUtil.getAggregateFuncExpr(ySD, ChartUtil.getCategorySeriesDefinition(cm),
							query);
					if (aggrExpr != null) {
						IAggregateFunction aFunc = PluginSettings.instance().getAggregateFunction(aggrExpr);
						boolean isAggregateIntValue = false;
						if (aFunc != null) {
							isAggregateIntValue = (aFunc.getBIRTDataType() == org.eclipse.birt.core.data.DataType.INTEGER_TYPE)
									|| (aFunc.getBIRTDataType() == org.eclipse.birt.core.data.DataType.BOOLEAN_TYPE)
									|| (isIntValue && (aFunc instanceof Sum || aFunc instanceof RunningSum));
						}

						if (!isAggregateIntValue) {
							isInteger = false;
							break outLoop;
						}
					} else {
						if (isIntValue == false) {
							isInteger = false;
							break outLoop;
						}
					}
				}
			}

			if (isInteger) {
				jsonAxis.put("allowDecimals", false);
			}
		}
	}

	/**
	 * Counts a query as integer only when it is a plain binding reference to a column typed
	 * integer or boolean. A single-line expression flagged by checkStringInExpression, a
	 * non-binding expression or an unknown binding name all give false. bindingsMap must already
	 * be built by preventDecimalYAxisLabel.
	 */
	private boolean isIntegerValue(Query query) {
		String expression = query.getDefinition();
		// a single line expression containing a string is not an integer value
		if (!ChartItemUtil.isMultiLineExpression(expression)
				&& ChartExpressionUtil.checkStringInExpression(expression)) {
			return false;
		}

		// exprCodec is shared state: decode must run before isBinding and getBindingName read its
		// result.
		exprCodec.decode(expression);
		if (!exprCodec.isBinding(false)) {
			return false;
		}

		String bindingName = exprCodec.getBindingName();
		ComputedColumnHandle cch = bindingsMap.get(bindingName);
		return cch != null && (DesignChoiceConstants.COLUMN_DATA_TYPE_INTEGER.equals(cch.getDataType()) || DesignChoiceConstants.COLUMN_DATA_TYPE_BOOLEAN.equals(cch.getDataType()));
	}

	private void cleanAxis(JSONObject jsonAxis, Axis axis) throws JSONException, ChartException {

	}

	/**
	 * Writes series-level options: data type, visibility, name and unformatted name, group name, z
	 * order and data labels, then settings for line or area, bar and stock series. A hidden series
	 * is also removed from the legend.
	 */
	protected void formatSeries(JSONObject jsonSeries, Axis axis, Series series, Series defSeries,
			SeriesDefinition sd, Fill seriesFill, int vsIndex) throws JSONException, ChartException {
		DataType datatype = getDataTypeLabel(series.getSeriesIdentifier());
		if (datatype != null) {
			jsonSeries.put("dataNameType", datatype);
		}
		if (!isVisible(series, defSeries, jsonSeries)) {
			jsonSeries.put("visible", false);
			jsonSeries.put("showInLegend", false);
		}

		String seriesName = formatSeriesName(sd, series.getSeriesIdentifier());
		jsonSeries.put("name", seriesName);
		if (series.getSeriesIdentifier() != null) {
			JSONData.instance(series.getSeriesIdentifier(), this).put(jsonSeries, "unFormattedName");
		}
		// groupName comes from the design series identifier, so all runtime series of one
		// definition share it; the legend formatter prefixes it under optional Y grouping.
		jsonSeries.put("groupName", formatSeriesName(sd, sd.getDesignTimeSeries().getSeriesIdentifier()));

		// zIndex is written only for a positive z order.
		if (sd.getZOrder() > 0) {
			jsonSeries.put("zIndex", sd.getZOrder());
		}

		formatSeriesDataLabels(jsonSeries, series, defSeries, convertAxisType(axis.getType()));

		if (series instanceof LineSeries) {
			boolean isArea = series instanceof AreaSeries;
			LineSeries ls = (LineSeries) series;
			LineSeries defls = (LineSeries) defSeries;

			// Set the line series connectNulls property.
			putBooleanProperty(jsonSeries, "connectNulls", true, ls.isConnectMissingValue(),
					ls.isSetConnectMissingValue());

			// When the theme's plotOptions set lineWidth for all series or for line series,
			// lineWidth is not written here. With a palette line colour no line colour is written;
			// otherwise area series set lineColor and plain lines set color.
			boolean definedLineWidthStyle = false;
			if (chartOptions.has("plotOptions")) {
				JSONObject plotOptions = chartOptions.getJSONObject("plotOptions");
				definedLineWidthStyle = (plotOptions.has("series") && plotOptions.getJSONObject("series").has(
						"lineWidth"))
						|| (plotOptions.has("line") && plotOptions.getJSONObject("line").has("lineWidth"));
			}

			boolean isPaletteColor = this.isPaletteColor(ls, defls);
			if (isPaletteColor) {
				formatLine(jsonSeries, ls.getLineAttributes(), defls.getLineAttributes(), null,
						definedLineWidthStyle ? null : "lineWidth", "dashStyle");
			} else {
				formatLine(jsonSeries, ls.getLineAttributes(), defls.getLineAttributes(), isArea ? "lineColor" : "color",
						definedLineWidthStyle ? null : "lineWidth", "dashStyle");
			}

			if (!ls.getMarkers().isEmpty()) {
				// The change to the first marker is made on the series model itself, so it remains
				// for any later use of that series.
				if (isArea && this.iCategoryNumber == 1) {
					// Make the marker visible for area series with a single
					// category point.
					ls.getMarkers().get(0).setVisible(true);
				}

				// Markers cycle by runtime series index: with three markers, vsIndex 4 selects
				// marker 1; the default series markers cycle the same way.
				formatMarker(jsonSeries, ls.getMarkers().get(vsIndex % ls.getMarkers().size()),
						defls.getMarkers().get(vsIndex % defls.getMarkers().size()), ls.getLineAttributes(),
						defls.getLineAttributes(), seriesFill, isPaletteColor, false);
			}
		} else if (series instanceof BarSeries) {
			BarSeries bar = (BarSeries) series;
			BarSeries defbar = (BarSeries) defSeries;
			// The riser outline becomes borderColor, columns within one group touch (pointPadding
			// 0), and groupPadding comes from the chart's unit spacing.
			putColorProperty(jsonSeries, "borderColor", bar.getRiserOutline(), defbar.getRiserOutline());
			jsonSeries.put("pointPadding", 0); // close the gap within the group
			putNumberProperty(jsonSeries, "groupPadding", getChart().isSetUnitSpacing(), convertUnitSpacing(getChart()
					.getUnitSpacing()), convertUnitSpacing(((ChartWithAxes) defCm).getUnitSpacing()), true, null);
		}

		else if (series instanceof StockSeries) {
			// Stock colours come from the first entry of the definition's palette. A candlestick
			// with a multiple fill takes that fill's first part as upColor. The line option is
			// color for bar sticks and lineColor for candlesticks.
			Fill fill = FillUtil.getPaletteFill(sd.getSeriesPalette().getEntries(), 0);
			StockSeries ss = (StockSeries) series;
			StockSeries defss = (StockSeries) defSeries;

			if (fill instanceof MultipleFill) {
				if (!ss.isShowAsBarStick()) {
					fill = ((MultipleFill) fill).getFills().get(0);
					jsonSeries.put("upColor", this.convertColor(fill));
				}
			}
			formatLine(jsonSeries, ss.getLineAttributes(), defss.getLineAttributes(), ss.isShowAsBarStick() ? "color"
					: "lineColor", "lineWidth", null);
		}
	}

	/**
	 * With optional Y grouping and more than one value definition, legend labels read as group
	 * name, dash, series name, for example East - Sales; a series with no name shows null.
	 */
	protected void formatLegend(JSONObject jsonLegend, Legend legend, Legend defLegend) throws JSONException {
		super.formatLegend(jsonLegend, legend, defLegend);
		if (hasYOptionalGroup() && getValueSeriesDefinition().size() > 1) {
			this.putFunctionProperty(jsonLegend, "labelFormatter",
					wrapScript("return (this.options.groupName?(this.options.groupName+' - '):'')+(this.options.name||'null');"));
		}
	}

	/**
	 * For example, a spacing of 50 gives 0.25 and 200 gives 1.0.
	 */
	private double convertUnitSpacing(double spacing) {
		// convert unit spacing (0 ~ 200) to a ratio
		return spacing / 200;
	}

	/**
	 * An axis is a category axis only if it is a category or text axis and neither the navigator
	 * nor the range selector is on. Turning either on makes a date-time category axis a value
	 * axis, so categories are left out and points are sorted instead.
	 */
	protected boolean isCategoryAxis(Axis axis) {
		return (axis.isCategoryAxis() || axis.getType() == AxisType.TEXT_LITERAL) && !this.isNavigatorEnabled() && !this.isRangeSelectorEnabled();
	}

	/**
	 * Ticks go inside for ABOVE or RIGHT tick styles at a MIN origin and for BELOW or LEFT styles
	 * at a MAX origin; every other combination returns false.
	 */
	private boolean checkTickInside(Axis axis, Grid grid) {
		return (axis.getOrigin().getType() == IntersectionType.MIN_LITERAL && (grid.getTickStyle() == TickStyle.ABOVE_LITERAL || grid
				.getTickStyle() == TickStyle.RIGHT_LITERAL))
				|| (axis.getOrigin().getType() == IntersectionType.MAX_LITERAL && (grid.getTickStyle() == TickStyle.BELOW_LITERAL || grid
						.getTickStyle() == TickStyle.LEFT_LITERAL));
	}

	/**
	 * On a transposed chart positions rotate: above becomes right, below left, left below and
	 * right above. Other values, and all positions on an untransposed chart, pass through
	 * unchanged, and null stays null.
	 */
	private Position getAxisLabelPosition(Position position) {
		if (position == null) {
			return null;
		}

		Position pos = position;
		if (getChart().isTransposed()) {
			switch (position.getValue()) {
			case Position.ABOVE:
				pos = Position.RIGHT_LITERAL;
				break;
			case Position.BELOW:
				pos = Position.LEFT_LITERAL;
				break;
			case Position.LEFT:
				pos = Position.BELOW_LITERAL;
				break;
			case Position.RIGHT:
				pos = Position.ABOVE_LITERAL;
				break;
			}
		}

		return pos;
	}

	/**
	 * LEFT aligns right and RIGHT aligns left. ABOVE and BELOW depend on the sign of the rotation
	 * and return null at zero rotation, which leaves align unset.
	 */
	private String getAxisLabelAlignment(Position pos, double rotation) {
		if (pos == Position.LEFT_LITERAL) {
			return "right";
		} else if (pos == Position.RIGHT_LITERAL) {
			return "left";
		} else if (pos == Position.ABOVE_LITERAL) {
			if (ChartUtil.mathGT(rotation, 0.0)) {
				return "left";
			} else if (ChartUtil.mathLT(rotation, 0.0)) {
				return "right";
			}
		} else if (pos == Position.BELOW_LITERAL) {
			if (ChartUtil.mathGT(rotation, 0.0)) {
				return "right";
			} else if (ChartUtil.mathLT(rotation, 0.0)) {
				return "left";
			}
		}
		return null;
	}

	/**
	 * Formatter scripts on this chart reach the category value of a point as this.x.
	 */
	protected String getCategoryJSVariable() {
		return "this.x";
	}

	/**
	 * Date-time values get a medium format, including the time only for data points; all other
	 * data types are handled by the base class.
	 */
	protected String convertDefaultValueFormat(String numberArgument, boolean isDataPoint, DataType dataType) {
		if (dataType == DataType.DATE_TIME_LITERAL) {
			DateFormatSpecifier dfs = AttributeFactoryImpl.eINSTANCE.createDateFormatSpecifier();
			dfs.setType(DateFormatType.MEDIUM_LITERAL);
			dfs.setDetail(isDataPoint ? DateFormatDetail.DATE_TIME_LITERAL : DateFormatDetail.DATE_LITERAL);
			return convertFormat(dfs, numberArgument);
		}
		return super.convertDefaultValueFormat(numberArgument, isDataPoint, dataType);
	}

	/**
	 * The navigator needs all three: a vertical orientation, a date-time x axis and the navigator
	 * extended property set to true.
	 */
	private boolean isNavigatorEnabled() {
		return getChart().getOrientation() == Orientation.VERTICAL_LITERAL
				&& getXAxis().getType() == AxisType.DATE_TIME_LITERAL
				&& ActuateChartItemUtil.getBooleanProperty(cm, EXTENDED_PROPERTY_JSCHART_NAVIGATOR, false);
	}

	/**
	 * The range selector needs a date-time x axis and its extended property; unlike the navigator
	 * it does not depend on orientation.
	 */
	private boolean isRangeSelectorEnabled() {
		return getXAxis().getType() == AxisType.DATE_TIME_LITERAL
				&& ActuateChartItemUtil.getBooleanProperty(cm, EXTENDED_PROPERTY_JSCHART_RANGE_SELECTOR, false);
	}
	
	/**
	 * LINEAR and LOGARITHMIC axes map to numeric, TEXT to text and DATE_TIME to date-time; any
	 * other axis type also falls back to text.
	 */
	protected DataType convertAxisType(AxisType axisType) {
		switch (axisType.getValue()) {
		case AxisType.LINEAR:
		case AxisType.LOGARITHMIC:
			return DataType.NUMERIC_LITERAL;
		case AxisType.TEXT:
			return DataType.TEXT_LITERAL;
		case AxisType.DATE_TIME:
			return DataType.DATE_TIME_LITERAL;
		}

		return DataType.TEXT_LITERAL;
	}
	
	/**
	 * Data grouping is read from a boolean extended property and is off when the property is
	 * absent.
	 */
	private boolean isDataGroupingEnabled() {
		return ActuateChartItemUtil.getBooleanProperty(cm, EXTENDED_PROPERTY_JSCHART_DATAGROUPING, false);
	}
}
