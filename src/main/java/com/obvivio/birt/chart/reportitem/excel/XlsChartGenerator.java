/*
 * Converts a BIRT chart model into a spreadsheet chart and, for pivot output, into a pivot range.
 * `instance` picks a subclass by whether the chart has axes, and `isExcelChartSupported` rejects
 * models the conversion cannot express. `formatExcelChart` copies chart-level formats, then walks
 * each visible runtime value series to set its type, formulas, data labels and fills.
 * `generatePivotRange` builds row, column and data fields from the base, optional Y and value
 * queries, with aggregation, number formats and sorting. Subclasses supply `convertSeriesType`,
 * which both the support check and the chart-type choice rely on; the protected helpers translate
 * fills, lines, text, numbers and colors.
 */
package com.obvivio.birt.chart.reportitem.excel;

import com.f1j.chart.ChartModel;
import com.f1j.chart.ChartModel3D;
import com.f1j.chart.Constants;
import com.f1j.chart.DataLabelFormat;
import com.f1j.chart.FillFormat;
import com.f1j.chart.Format;
import com.f1j.chart.LineFormat;
import com.f1j.drawing.UnsupportedFeatureException;
import com.f1j.paint.AlignFormat;
import com.f1j.paint.FontFormat;
import com.f1j.paint.color.CustomColor;
import com.f1j.paint.color.OfficeColor;
import com.f1j.ss.BookModel;
import com.f1j.ss.ChartGraphic;
import com.f1j.ss.Range;
import com.f1j.ss.Sheet;
import com.f1j.ss.pivot.Area;
import com.f1j.ss.pivot.BaseFieldSettings;
import com.f1j.ss.pivot.DataSourceInfo;
import com.f1j.ss.pivot.Field;
import com.f1j.ss.pivot.FieldSettings;
import com.f1j.ss.pivot.PivotRange;
import com.f1j.ss.pivot.PivotRangeDef;
import com.f1j.ss.pivot.PivotRangeModel;
import com.f1j.ss.pivot.PivotRangeOptions;
import com.f1j.ss.pivot.SummaryFieldSettings;
import com.f1j.util.F1Exception;
import com.f1j.util.InvalidArgumentException;
import com.f1j.util.NumberFormat;

import java.awt.Color;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.birt.chart.exception.ChartException;
import org.eclipse.birt.chart.factory.RunTimeContext;
import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.ChartWithAxes;
import org.eclipse.birt.chart.model.attribute.AttributeFactory;
import org.eclipse.birt.chart.model.attribute.ChartDimension;
import org.eclipse.birt.chart.model.attribute.ColorDefinition;
import org.eclipse.birt.chart.model.attribute.DataPoint;
import org.eclipse.birt.chart.model.attribute.DataPointComponent;
import org.eclipse.birt.chart.model.attribute.DataPointComponentType;
import org.eclipse.birt.chart.model.attribute.DateFormatDetail;
import org.eclipse.birt.chart.model.attribute.DateFormatSpecifier;
import org.eclipse.birt.chart.model.attribute.DateFormatType;
import org.eclipse.birt.chart.model.attribute.Fill;
import org.eclipse.birt.chart.model.attribute.FormatSpecifier;
import org.eclipse.birt.chart.model.attribute.Gradient;
import org.eclipse.birt.chart.model.attribute.HorizontalAlignment;
import org.eclipse.birt.chart.model.attribute.Image;
import org.eclipse.birt.chart.model.attribute.LegendItemType;
import org.eclipse.birt.chart.model.attribute.LineAttributes;
import org.eclipse.birt.chart.model.attribute.LineStyle;
import org.eclipse.birt.chart.model.attribute.MultipleFill;
import org.eclipse.birt.chart.model.attribute.PatternImage;
import org.eclipse.birt.chart.model.attribute.Position;
import org.eclipse.birt.chart.model.attribute.ScaleUnitType;
import org.eclipse.birt.chart.model.attribute.SortOption;
import org.eclipse.birt.chart.model.attribute.Text;
import org.eclipse.birt.chart.model.attribute.VerticalAlignment;
import org.eclipse.birt.chart.model.attribute.impl.ColorDefinitionImpl;
import org.eclipse.birt.chart.model.component.Label;
import org.eclipse.birt.chart.model.component.Series;
import org.eclipse.birt.chart.model.data.Query;
import org.eclipse.birt.chart.model.data.SeriesDefinition;
import org.eclipse.birt.chart.model.layout.ClientArea;
import org.eclipse.birt.chart.model.layout.Plot;
import org.eclipse.birt.chart.model.type.AreaSeries;
import org.eclipse.birt.chart.model.type.PieSeries;
import org.eclipse.birt.chart.reportitem.ChartReportItemUtil;
import org.eclipse.birt.chart.reportitem.api.ChartItemUtil;
import org.eclipse.birt.chart.util.ChartUtil;
import org.eclipse.birt.chart.util.FillUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.aggregation.api.IBuildInAggregation;
import org.eclipse.birt.report.data.adapter.api.DataAdapterUtil;
import org.eclipse.birt.report.model.api.ComputedColumnHandle;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.MultiViewsHandle;
import org.eclipse.birt.report.model.api.elements.DesignChoiceConstants;
import org.eclipse.emf.common.util.EList;

/**
 * Base converter that transform chart models of XLS format.
 */
public abstract class XlsChartGenerator extends ExcelChartGenerator implements
		Constants {

	protected XlsChartGenerator(Chart cm, RunTimeContext context,
			ExcelChartOptions options) {
		super(cm, context, options);
	}

	/**
	 * Factory: any `ChartWithAxes` model gets the axes generator; every other `Chart` gets the
	 * without-axes generator.
	 */
	public static XlsChartGenerator instance(Chart cm, RunTimeContext context,
			ExcelChartOptions options) {
		if (cm instanceof ChartWithAxes) {
			return new XlsChartWithAxesGenerator(cm, context, options);
		}
		return new XlsChartWithoutAxesGenerator(cm, context, options);
	}

	/**
	 * Maps one series to a spreadsheet chart type code; throwing `UnsupportedFeatureException` for
	 * an unmappable series makes `isExcelChartSupported` return false.
	 */
	protected abstract short convertSeriesType(Series series)
			throws UnsupportedFeatureException;

	/**
	 * Only the first series of each value definition is checked. If all agree, their common type
	 * is returned; the first mismatch returns 5 at once. Example: types [a, a, b] return 5 when i
	 * reaches 2. With no value definitions the loop never runs and 5 is returned.
	 */
	protected final short convertChartType() throws UnsupportedFeatureException {
		int i;
		// 5 is used when the value series have different types
		short firstType = 5;
		List<SeriesDefinition> vsds = getValueSeriesDefinition();
		for (i = 0; i < vsds.size(); i++) {
			SeriesDefinition vsd = vsds.get(i);
			short type = convertSeriesType(vsd.getSeries().get(0));
			if (i == 0) {
				firstType = type;
			} else if (firstType != type) {
				return 5;
			}
		}
		return firstType;
	}

	@Override
	public boolean isExcelChartSupported(ExtendedItemHandle modelHandle) {
		// Parent checks run first, so the series checks below only see models the parent already
		// accepts.
		if (!super.isExcelChartSupported(modelHandle))
			return false;
		try {
			SeriesDefinition vsd;
			Series vs;

			List<SeriesDefinition> vsds = getValueSeriesDefinition();
			for (int i = 0; i < vsds.size(); i++) {
				vsd = vsds.get(i);
				Query q = vsd.getQuery();
				// A non-blank query on a value definition means Y optional grouping. The
				// `bYOptional` flag is set before the count check, so it stays true even when the
				// method then returns false.
				if (q != null && q.getDefinition().trim().length() > 0) {
					bYOptional = true;
					// Y optional grouping is not supported with several value series
					if (vsds.size() > 1)
						return false;
				}
				vs = vsd.getSeries().get(0);
				// Called only for its exception; the returned type is discarded, so any series the
				// subclass cannot map makes the chart unsupported.
				convertSeriesType(vs);
				// A pie series is accepted only in the first value definition, and that definition
				// may hold at most two series.
				if (vs instanceof PieSeries) {
					if (i > 0)
						return false;
					if (vsd.getSeries().size() > 2)
						return false;
				}
			}
		} catch (UnsupportedFeatureException ufe) {
			return false;
		}
		return true;
	}

	public void formatExcelChart(ChartGraphic chartGraphic,
			ExcelChartResultSet resultSet) throws F1Exception, BirtException {
		// When true, palette fills are applied one per series; when false, one per data point with
		// vary-colors turned on.
		boolean bColorBySeries = cm.getLegend().getItemType().getValue() == LegendItemType.SERIES;

		ChartModel fc = chartGraphic.getChartModel();
		// The chart type is set first because the coloring choice below reads it back from the
		// chart model.
		fc.setChartType(convertChartType());
		if (!bColorBySeries) {
			// Chart type 2 forces per-series coloring, and so does any area series in a mixed
			// chart of type 5.
			if (fc.getChartType() == 2) {
				bColorBySeries = true;
			} else if (fc.getChartType() == 5) {
				// Area series always use series color
				Iterator<SeriesDefinition> valueIterator = getValueSeriesDefinition()
						.iterator();
				while (valueIterator.hasNext()) {
					SeriesDefinition sd = valueIterator.next();
					if (sd.getDesignTimeSeries() instanceof AreaSeries) {
						bColorBySeries = true;
						break;

					}
				}
			}
		}

		// Both depth and full three-dimensional charts are marked 3D; only the plot formatting
		// below tells them apart.
		if (cm.getDimension().getValue() != ChartDimension.TWO_DIMENSIONAL) {
			fc.set3Dimensional(true);
		}

		chartGraphic.setLinkRange("A1", true);

		if (cm.getTitle().isVisible()) {
			chartGraphic.setTitle(rtc.externalizedMessage(cm.getTitle()
					.getLabel().getCaption().getValue()));

			Format format = fc.createFormat();
			formatLabel(format, cm.getTitle().getLabel());
			fc.setChartTitleFormat(format);
		}

		Format format = fc.createFormat();
		formatFill(format.fill(), cm.getBlock().getBackground());
		formatLine(format.line(), cm.getBlock().getOutline());
		fc.setChartFormat(format);

		Plot chartIncludingAxes = getChart().getPlot();
		ClientArea chartWithinAxes = chartIncludingAxes.getClientArea();
		// Two-dimensional charts format the plot from the client area. Depth charts format walls
		// and floor from the client area, and the plot from the whole plot. Three-dimensional
		// charts use only the whole plot's background and outline.
		switch (getChart().getDimension().getValue()) {
		case ChartDimension.TWO_DIMENSIONAL:
			format = fc.createFormat();
			formatFill(format.fill(),
					chartWithinAxes.getBackground());
			formatLine(format.line(), chartWithinAxes.getOutline());
			fc.setPlotFormat(format);
			break;
		case ChartDimension.TWO_DIMENSIONAL_WITH_DEPTH:
			ChartModel3D c3d = chartGraphic.getChartModel().getChartModel3D();

			Fill wallFill = chartWithinAxes.getBackground();
			Fill floorFill = chartWithinAxes.getBackground();
			// With no client-area background, walls become transparent and the floor gets a grey
			// with alpha 127, which `formatFill` turns into opacity 127/255, about 0.5.
			if (wallFill == null) {
				wallFill = ColorDefinitionImpl.TRANSPARENT();
				floorFill = ColorDefinitionImpl.create(196, 196, 196, 127);
			}

			Format wallFormat = c3d.getWallsFormat();
			formatFill(wallFormat.fill(), wallFill);
			formatLine(wallFormat.line(), chartWithinAxes.getOutline());
			c3d.setWallsFormat(wallFormat);

			Format floorFormat = c3d.getFloorFormat();
			formatFill(floorFormat.fill(), floorFill);
			formatLine(floorFormat.line(), chartWithinAxes.getOutline());
			c3d.setFloorFormat(floorFormat);

			format = fc.createFormat();
			formatFill(format.fill(),
					chartIncludingAxes.getBackground());
			formatLine(format.line(), chartIncludingAxes.getOutline());
			fc.setPlotFormat(format);
			break;
		case ChartDimension.THREE_DIMENSIONAL:
			format = fc.createFormat();
			formatFill(format.fill(),
					chartIncludingAxes.getBackground());
			formatLine(format.line(), chartIncludingAxes.getOutline());
			fc.setPlotFormat(format);
			break;
		}

		// A hidden legend gets no format at all; only its visibility is switched off.
		if (cm.getLegend().isVisible()) {
			format = fc.createFormat();
			formatText(format, cm.getLegend().getText());
			formatFill(format.fill(), cm.getLegend().getBackground());
			formatLine(format.line(), cm.getLegend().getOutline());
			fc.setLegendFormat(format);

			fc.setLegendPlacement(convertLegendPosition(cm.getLegend()
					.getPosition()));
		} else {
			fc.setLegendVisible(false);
		}

		SeriesDefinition bsd = getBaseSeriesDefinition();
		// True only when the base definition has a grouping and that grouping is enabled.
		boolean bCategoryGroup = bsd.getGrouping() != null
				&& bsd.getGrouping().isEnabled();
		boolean bOptionalGroup = hasOptionalGroup();
		Series xSeries = bsd.getRunTimeSeries().get(0);

		String xValueFormula = null;
		// Pivot charts colored by series get no category or value formulas from this method; in
		// every other case one X formula is built here and shared by all series.
		if (!isPivotChart() || !bColorBySeries)
			xValueFormula = generateXValueFormula(resultSet, xSeries,
					bOptionalGroup, bCategoryGroup);

		// The base palette is used per data point unless coloring by series, in which case each
		// value definition's own palette replaces it.
		EList<Fill> palette = bsd.getSeriesPalette().getEntries();

		// Counts only visible series across all definitions, so it is the chart's own series
		// index. `addSeries` is called for every visible series after the first.
		int iSeriesIndex = 0;

		for (SeriesDefinition vsd : getValueSeriesDefinition()) {
			if (bColorBySeries) {
				palette = vsd.getSeriesPalette().getEntries();
			}
			List<Series> seriesList = vsd.getRunTimeSeries();
			for (int i = 0; i < seriesList.size(); i++) {
				Series vs = seriesList.get(i);
				if (!vs.isVisible())
					continue;

				if (iSeriesIndex > 0) {
					chartGraphic.addSeries();
				}

				// In a mixed chart each series gets its own type; otherwise the single chart type
				// set above applies to all.
				if (fc.getChartType() == 5) {
					fc.setSeriesType(iSeriesIndex, convertSeriesType(vs));
				}

				if (!isPivotChart() || !bColorBySeries) {
					// Types 9 and 8 take the X formula per series; every other type sets one
					// category formula, re-set to the same value on each pass.
					if (fc.getChartType() == 9
							|| fc.getChartType() == 8) {
						chartGraphic.setSeriesXValueFormula(iSeriesIndex,
								xValueFormula);
					} else {
						chartGraphic.setCategoryFormula(xValueFormula);
					}

					// The Y formula is built from the query expression of the series' first data
					// definition, resolved against the base and value definitions.
					String expression = getQueryExpr(
							vs.getDataDefinition().get(0), bsd, vsd);
					chartGraphic.setSeriesYValueFormula(iSeriesIndex,
							generateYValueFormula(resultSet, vs, expression, 0,
									bOptionalGroup, bCategoryGroup));
				}

				format = fc.getChart().createFormat();
				formatSeriesLabel(format, vs);
				fc.setDataLabelFormat(iSeriesIndex, format);

				format = fc.getChart().createFormat();

				// The palette index is the series' position inside its definition, not
				// `iSeriesIndex`. For example, two definitions with one series each both take
				// entry 0 of their own palettes.
				Fill seriesFill = FillUtil.getPaletteFill(palette, i);
				formatSeries(chartGraphic, resultSet, format, vs, seriesFill,
						iSeriesIndex);

				// With per-point coloring the same `Format` object is reused for every point; only
				// its fill changes before each `setDataPointFormat` call.
				if (bColorBySeries) {
					formatFill(format.fill(), seriesFill, vs.isTranslucent());
					fc.setSeriesFormat(iSeriesIndex, format);
				} else {
					fc.getChartGroup(iSeriesIndex).setVaryColors(true);
					int dsize = getArraySize(vs.getDataSet().getValues());
					for (int iPointIndex = 0; iPointIndex < dsize; iPointIndex++) {
						formatFill(format.fill(), FillUtil.getPaletteFill(
								palette, iPointIndex), vs.isTranslucent());
						fc.setDataPointFormat(iSeriesIndex, iPointIndex, format);
					}
				}

				iSeriesIndex++;
			}

		}
	}

	/**
	 * Builds a pivot range on `pivotTableSheet` at cell 0,0 from the list `dataRange`. The base
	 * query becomes the row field, the first value definition's optional query becomes the column
	 * field, and each value series measure becomes a data field. `allFields` maps trimmed query
	 * definitions to fields for the sort lookup at the end. At least one value definition is
	 * required, since index 0 is read directly.
	 */
	public PivotRange generatePivotRange(ExtendedItemHandle handle,
			BookModel book, Sheet pivotTableSheet, Range dataRange)
			throws F1Exception, BirtException {

		final PivotRangeModel rangeModel = book.getPivotRangeModel();
		final PivotRangeDef def = rangeModel.getPivotRangeDef();

		def.setLocation(pivotTableSheet, 0, 0);
		def.setLocationType(PivotRangeDef.ELocationType.eExistingSheet);

		final DataSourceInfo dsi = def.getDataSourceInfo();
		dsi.setType(DataSourceInfo.EType.eList);
		dsi.setList(dataRange);

		final PivotRangeOptions options = def.getOptions();
		options.setAlwaysDisplayItems(true);
		options.setDrillDownEnabled(true);
		def.setOptions(options);

		// Create the pivot range
		final PivotRange pivotRange = rangeModel.applyPivotRangeDef(def);

		SeriesDefinition bsd = getBaseSeriesDefinition();
		List<SeriesDefinition> vsds = getValueSeriesDefinition();

		Map<String, Field> allFields = new HashMap<String, Field>(4);

		// Only the first data definition of the design-time base series is used as the row query.
		Query lobjQuery = bsd.getDesignTimeSeries().getDataDefinition()
				.get(0);
		final Query lobjOpt = vsds.get(0).getQuery();
		final Query rsort = bsd.getSortKey();
		final Query ysort = vsds.get(0).getSortKey();
		Field rowField = null;
		Field columnField = null;

		// Setup rows
		if (lobjQuery.isDefined()) {
			Area lobjAreaRow = pivotRange.getArea(PivotRange.EArea.row);
			// Fields are looked up by full binding name; an unmatched name yields null and the row
			// is simply not added.
			rowField = pivotRange.getField(exprCodec.getFullBindingName(lobjQuery
					.getDefinition()));

			if (rowField != null) {
				lobjAreaRow.addField(rowField);
				allFields.put(lobjQuery.getDefinition().trim(), rowField);
			}
		}

		// Setup columns
		if (lobjOpt.isDefined()) {
			Area lobjAreaColumn = pivotRange.getArea(PivotRange.EArea.column);
			columnField = pivotRange.getField(exprCodec.getFullBindingName(lobjOpt
					.getDefinition()));

			if (columnField != null) {
				lobjAreaColumn.addField(columnField);
				allFields.put(lobjOpt.getDefinition().trim(), columnField);
			}
		}

		// Setup data field
		Area lobjAreaData = pivotRange.getArea(PivotRange.EArea.data);

		Set<String> dataFieldNames = new HashSet<String>();
		boolean isPercentSubtype = isPercentSubtype();
		for (SeriesDefinition vsd : vsds) {
			Series vs = vsd.getDesignTimeSeries();
			Query measureQuery = vs.getDataDefinition().get(0);
			// Stops at the first value series without a defined measure, so any later series are
			// not added either.
			if (!measureQuery.isDefined()) {
				break;
			}
			String measureExpr = getPivotMeasureName(handle, measureQuery);
			Field measureField = pivotRange.getField(measureExpr);
			FormatSpecifier pfs = findPercentageFormatFromDP(vs);

			if (measureField != null) {
				lobjAreaData.addField(measureField);
				// Settings are applied to the data area's last field, the one just added, rather
				// than to the field looked up from the range.
				measureField = lobjAreaData
						.getField(lobjAreaData.getFieldCount() - 1);
				allFields.put(measureQuery.getDefinition().trim(), measureField);

				// Setup aggregate function
				BaseFieldSettings.EFunctionType targetFunc = convertMeasureFunction(handle, measureQuery, bsd, vsd);
				SummaryFieldSettings sfs = measureField
						.getSummaryFieldSettings();
				sfs.setFunction(targetFunc);

				// Setup date and date-time pivot field's format.
				ComputedColumnHandle binding = findBindingByName(handle,
						exprCodec.getFullBindingName(measureQuery.getDefinition()));

				if (binding != null) {
					String dataType = binding.getDataType();

					// Date and date-time measures get a medium-length date or date-time pattern,
					// converted to a custom number format on the summary settings.
					if (dataType.equals(DesignChoiceConstants.COLUMN_DATA_TYPE_DATE)) {
						FormatSpecifier fs = AttributeFactory.eINSTANCE
								.createDateFormatSpecifier();
						((DateFormatSpecifier) fs)
								.setDetail(DateFormatDetail.DATE_LITERAL);
						((DateFormatSpecifier) fs)
								.setType(DateFormatType.MEDIUM_LITERAL);
						NumberFormat format = sfs
								.getNumberFormat();
						format
								.setCustomFormat(convertNumberFormat(fs));
						sfs.setNumberFormat(format);
					} else if (dataType.equals(DesignChoiceConstants.COLUMN_DATA_TYPE_DATETIME)) {
						FormatSpecifier fs = AttributeFactory.eINSTANCE
								.createDateFormatSpecifier();
						((DateFormatSpecifier) fs)
								.setDetail(DateFormatDetail.DATE_TIME_LITERAL);
						((DateFormatSpecifier) fs)
								.setType(DateFormatType.MEDIUM_LITERAL);
						NumberFormat format = sfs
								.getNumberFormat();
						format
								.setCustomFormat(convertNumberFormat(fs));
						sfs.setNumberFormat(format);
					}
				}

				// Without optional grouping, each data field is named after its series identifier.
				// Spaces are appended until the name is non-empty and unused among names chosen so
				// far; for example, two series named "Sales" become "Sales" and "Sales ".
				if (!lobjOpt.isDefined()) {
					String seriesName = vsd.getDesignTimeSeries()
							.getSeriesIdentifier().toString();
					while (seriesName.length() == 0
							|| dataFieldNames.contains(seriesName)) {
						seriesName = seriesName + ' ';
					}

					dataFieldNames.add(seriesName);
					measureExpr = seriesName;
				}

				// Setup unique name and percentage calculation
				StringBuffer tmp = new StringBuffer(measureExpr);
				// Spaces are appended until no pivot field already has the name. For example, a
				// measure named like its source field "Amount" becomes "Amount ".
				while (pivotRange.getField(tmp.toString()) != null) {
					tmp.append(" ");
				}
				sfs.setName(tmp.toString());
				// A percentage format found on the data point turns on a percent calculation:
				// percent of row for the percent subtype, otherwise percent of column. The same
				// format is converted into the number format.
				if (pfs != null) {
					sfs
							.setCalculation(isPercentSubtype ? SummaryFieldSettings.ECalculationType.ePercentOfRow
									: SummaryFieldSettings.ECalculationType.ePercentOfColumn);
					NumberFormat format = sfs
							.getNumberFormat();
					format.setCustomFormat(convertNumberFormat(pfs));
					sfs.setNumberFormat(format);
				}

				measureField.setSummaryFieldSettings(sfs);
			}
		}

		// Setup header
		if (vsds.size() > 1) {
			Field headField = findHeaderField(PivotRange.EArea.column, pivotRange);

			if (headField == null) {
				headField = findHeaderField(PivotRange.EArea.row, pivotRange);
			}

			if (headField != null) {
				PivotRange.EArea targetArea = PivotRange.EArea.column;

				if (headField.getOrientation() != targetArea) {
					Area ar = pivotRange.getArea(targetArea);
					ar.addField(headField);
				}
			}
		}

		// Inside a multi-view container, each view sort is matched against the row query, then the
		// column query. Otherwise the chart's own base sort and first value sort keys apply.
		if (handle.getContainer() instanceof MultiViewsHandle) {
			List<Object> sorts = getSortsInMultiView(handle);
			for (Object sort : sorts) {
				String strSort = getSortKey(sort);
				if (isSameExpression(strSort, lobjQuery))
				{
					if (rowField != null) {
						setPivotSorting(allFields, rowField,
								getSortDirection(sort), lobjQuery);
					}
				} else if (isSameExpression(strSort, lobjOpt))
				{
					if (columnField != null) {
						setPivotSorting(allFields, columnField,
								getSortDirection(sort), lobjOpt);
					}
				}
			}
		} else {
			// Setup sorting
			if (rowField != null) {
				setPivotSorting(allFields, rowField, bsd.getSorting(), rsort);
			}

			if (columnField != null) {
				setPivotSorting(allFields,
						columnField,
						vsds.get(0).getSorting(),
						ysort);
			}
		}

		return pivotRange;
	}

	/**
	 * Returns the first data field in the given area, or null when the area is absent or holds no
	 * data field.
	 */
	private Field findHeaderField(PivotRange.EArea area, PivotRange range)
			throws F1Exception {
		Area ar = range.getArea(area);

		if (ar != null) {
			for (int i = 0; i < ar.getFieldCount(); i++) {
				Field fd = ar.getField(i);

				if (fd.isDataField()) {
					return fd;
				}
			}
		}

		return null;
	}

	/**
	 * Does nothing when the sort query is null or undefined. Otherwise the field is sorted by the
	 * field registered for that query, falling back to itself when the query maps to none.
	 * DESCENDING gives a descending sort; any other option gives ascending.
	 */
	private void setPivotSorting(Map<String, Field> allFields, Field field,
			SortOption sortOrder, Query sortQuery) throws F1Exception {
		if (sortQuery != null && sortQuery.isDefined()) {
			Field fieldSort = allFields.get(sortQuery.getDefinition().trim());
			if (fieldSort == null)
				fieldSort = field;

			String fieldName = fieldSort.getName();
			FieldSettings settings = field.getFieldSettings();

			settings.setAutoSortField(fieldName);
			settings
					.setAutoSortOption(sortOrder.getValue() == SortOption.DESCENDING ? FieldSettings.EAutoSortOption.eDescending
							: FieldSettings.EAutoSortOption.eAscending);

			field.setFieldSettings(settings);
		}
	}

	/**
	 * Subclasses override this to add type-specific formatting. An empty series name is replaced
	 * by a single space before it is set.
	 */
	protected void formatSeries(ChartGraphic chartGraphic,
			ExcelChartResultSet resultSet, Format seriesFormat, Series series,
			Fill fill, int iSeriesIndex) throws F1Exception, ChartException {
		String seriesName = getSeriesName(series);
		if (seriesName.length() == 0)
			seriesName = " ";
		chartGraphic.setSeriesName(iSeriesIndex, seriesName);
	}

	protected final Format formatLabel(Format format, Label label)
			throws F1Exception {
		// A null label leaves the format unchanged and still returns it.
		if (label != null) {
			formatText(format, label.getCaption());

			formatFill(format.fill(), label.getBackground());

			formatLine(format.line(), label.getOutline());
		}
		return format;
	}

	protected final LineFormat formatLineColor(LineFormat format,
			ColorDefinition color) {
		// Transparency is the alpha value, so a null color or one with alpha 0 draws no line.
		if (color != null && color.getTransparency() > 0) {
			format.setColor(getColorRGB(color));
		} else {
			format.setNone();
		}
		return format;
	}

	protected final FillFormat formatFill(FillFormat format, Fill fill) {
		return formatFill(format, fill, false);
	}

	protected final FillFormat formatFill(FillFormat format, Fill fill,
			boolean bTranslucent) {
		// A solid color uses opacity 0.5 when translucent, otherwise alpha/255; alpha 255 gives
		// 1.0 and alpha 64 gives about 0.25. Gradients use their start color, multiple fills their
		// first fill, pattern images their back color, and other images grey. Null or any other
		// fill hides the fill.
		if (fill instanceof ColorDefinition) {
			ColorDefinition cd = (ColorDefinition) fill;
			format.maintainRGBValues(true);
			format.setSolid();
			if (bTranslucent) {
				format.setOpacity(0.5);
			} else {
				format.setOpacity(cd.getTransparency() / 255.0);
			}
			format.setForeColor(getColorRGB(cd));

		} else if (fill instanceof Gradient) {
			Gradient g = (Gradient) fill;
			formatFill(format, g.getStartColor(), bTranslucent);

		} else if (fill instanceof MultipleFill) {
			MultipleFill m = (MultipleFill) fill;
			formatFill(format, m.getFills().get(0), bTranslucent);

		} else if (fill instanceof Image) {
			if (fill instanceof PatternImage) {
				formatFill(format, ((PatternImage) fill).getBackColor(),
						bTranslucent);
			} else {
				formatFill(format, ColorDefinitionImpl.GREY(), bTranslucent);
			}

		} else {
			format.setVisible(false);
		}
		return format;
	}

	protected final Format formatText(Format format, Text text)
			throws F1Exception {
		if (text != null) {

			// Size is applied only when positive and name only when non-null; bold, italic,
			// strikethrough and underline are always copied from the font.
			if (text.getColor() != null)
				format.font().setTextColor(convertColor(text.getColor()));
			if (text.getFont() != null) {
				if (text.getFont().getSize() > 0) {
					format.font().setSizePoints(text.getFont().getSize());
				}
				if (text.getFont().getName() != null) {
					format.font().setName(text.getFont().getName());
				}
				format.font().setBold(text.getFont().isBold());
				format.font().setItalic(text.getFont().isItalic());
				format.font().setStrikethrough(text.getFont().isStrikethrough());
				format.font().setUnderline(text.getFont().isUnderline()
						 ? FontFormat.EUnderline.SINGLE
						 : FontFormat.EUnderline.NONE);
				// The cast drops any fraction, so a rotation of 45.7 becomes 45.
				short rotation = (short) text.getFont().getRotation();
				format.align().setRotation(rotation);
				if (text.getFont().getAlignment() != null) {
					HorizontalAlignment ha = text.getFont().getAlignment()
							.getHorizontalAlignment();
					// Any horizontal alignment other than center, left or right becomes justify;
					// vertical alignment likewise falls back to justify.
					if (ha == HorizontalAlignment.CENTER_LITERAL) {
						format.align().setHorizontalAlignment(
								AlignFormat.eHorizontalCenter);
					} else if (ha == HorizontalAlignment.LEFT_LITERAL) {
						format.align().setHorizontalAlignment(
								AlignFormat.eHorizontalLeft);
					} else if (ha == HorizontalAlignment.RIGHT_LITERAL) {
						format.align().setHorizontalAlignment(
								AlignFormat.eHorizontalRight);
					} else {
						format.align().setHorizontalAlignment(
								AlignFormat.eHorizontalJustify);
					}
					VerticalAlignment va = text.getFont().getAlignment()
							.getVerticalAlignment();
					if (va == VerticalAlignment.CENTER_LITERAL) {
						format.align().setVerticalAlignment(
								AlignFormat.eVerticalCenter);
					} else if (va == VerticalAlignment.TOP_LITERAL) {
						format.align().setVerticalAlignment(
								AlignFormat.eVerticalTop);
					} else if (va == VerticalAlignment.BOTTOM_LITERAL) {
						format.align().setVerticalAlignment(
								AlignFormat.eVerticalBottom);
					} else {
						format.align().setVerticalAlignment(
								AlignFormat.eVerticalJustify);
					}
				}
			}
		}
		return format;
	}

	protected final LineFormat formatLine(LineFormat format, LineAttributes line) {
		if (line != null && line.isVisible()) {
			formatLineColor(format, line.getColor());
			// Styles other than the four listed leave the line style unchanged, and thicknesses
			// outside 1 to 4 leave the weight unchanged.
			switch (line.getStyle().getValue()) {
			case LineStyle.SOLID:
				format.setStyle(LineFormat.eLineSolid);
				break;
			case LineStyle.DASHED:
				format.setStyle(LineFormat.eLineDash);
				break;
			case LineStyle.DOTTED:
				format.setStyle(LineFormat.eLineDot);
				break;
			case LineStyle.DASH_DOTTED:
				format.setStyle(LineFormat.eLineDashDot);
				break;
			}
			switch (line.getThickness()) {
			case 1:
				format.setWeight(LineFormat.eHairline);
				break;
			case 2:
				format.setWeight(LineFormat.eNarrow);
				break;
			case 3:
				format.setWeight(LineFormat.eMedium);
				break;
			case 4:
				format.setWeight(LineFormat.eWide);
				break;
			}
		} else {
			// A null or invisible line gets no line at all.
			format.setType(LineFormat.eNone);
		}
		return format;
	}

	protected final com.f1j.chart.NumberFormat formatNumber(
			com.f1j.chart.NumberFormat format, FormatSpecifier fs)
			throws F1Exception {
		return formatNumber(format, fs, false);

	}

	protected final com.f1j.chart.NumberFormat formatNumber(
			com.f1j.chart.NumberFormat format, FormatSpecifier fs,
			boolean isPercent) throws F1Exception {
		// When the specifier converts to null, the format is returned untouched.
		String strNumberFormat = convertNumberFormat(fs, isPercent);
		if (strNumberFormat != null) {
			format.setCustomFormatLocal(strNumberFormat);
		}
		return format;
	}

	private Format formatSeriesLabel(Format format, Series series)
			throws F1Exception {

		// A hidden series label leaves the format blank, so no data label settings are applied.
		if (series.getLabel().isVisible()) {
			formatLabel(format, series.getLabel());

			DataLabelFormat labelFormat = format.dataLabel();
			switch (series.getLabelPosition().getValue()) {
			case Position.ABOVE:
				labelFormat.setPosition(DataLabelFormat.ePositionAbove);
				break;
			case Position.BELOW:
				labelFormat.setPosition(DataLabelFormat.ePositionBelow);
				break;
			case Position.LEFT:
				labelFormat.setPosition(DataLabelFormat.ePositionLeft);
				break;
			case Position.RIGHT:
				labelFormat.setPosition(DataLabelFormat.ePositionRight);
				break;
			case Position.INSIDE:
				labelFormat.setPosition(DataLabelFormat.ePositionInside);
				break;
			case Position.OUTSIDE:
				labelFormat.setPosition(DataLabelFormat.ePositionOutside);
				break;
			}

			DataPoint dp = series.getDataPoint();
			labelFormat.setSeparator(dp.getSeparator());
			// Bit mask of the label parts to show
			int dataLabelMask = 0;
			for (DataPointComponent dpc : dp.getComponents()) {
				switch (dpc.getType().getValue()) {
				case DataPointComponentType.BASE_VALUE:
					dataLabelMask |= 2;
					break;
				case DataPointComponentType.ORTHOGONAL_VALUE:
					dataLabelMask |= 4;
					// Each number-bearing component writes the same number format, so the last one
					// in the list wins.
					formatNumber(format.number(), dpc.getFormatSpecifier());
					break;
				case DataPointComponentType.SERIES_VALUE:
					dataLabelMask |= 1;
					break;
				case DataPointComponentType.PERCENTILE_ORTHOGONAL_VALUE:
					if (series instanceof PieSeries) {
						dataLabelMask |= 8;
						formatNumber(format.number(), dpc
								.getFormatSpecifier());
					} else {
						dataLabelMask |= 4;
					}
					break;
				}
			}
			// A mask of 0 sets no type. A mask the label format rejects is logged and the label
			// keeps its previous type.
			if (dataLabelMask > 0) {
				try {
					labelFormat.setType(dataLabelMask);
				} catch (InvalidArgumentException e) {
					logger.log(e);
				}
			}
		}
		return format;
	}

	protected final OfficeColor convertColor(ColorDefinition cd) {
		// Keeps alpha in the color, unlike `getColorRGB`.
		Color color = new Color(cd.getRed(), cd.getGreen(), cd.getBlue(), cd
				.getTransparency());
		return new CustomColor(color);
	}

	protected final int getColorRGB(ColorDefinition cd) {
		// Packs red, green and blue into one int and drops alpha; (255, 128, 0) gives 16711680 +
		// 32768 + 0 = 16744448.
		return (cd.getRed() << 16) + (cd.getGreen() << 8) + cd.getBlue();
	}

	protected final short convertLegendPosition(Position position) {
		// Any position not listed keeps the default 3, the same code as RIGHT and INSIDE.
		short lp = 3;
		switch (position.getValue()) {
		case Position.ABOVE:
			lp = 2;
			break;
		case Position.BELOW:
			lp = 0;
			break;
		case Position.LEFT:
			lp = 4;
			break;
		case Position.RIGHT:
			lp = 3;
			break;
		case Position.INSIDE:
			lp = 3;
			break;
		}
		return lp;
	}

	protected final short convertTimeUnit(ScaleUnitType unit) {
		// Code 6 is never returned; any unit not listed falls back to 7, the same as YEARS.
		switch (unit.getValue()) {
		case ScaleUnitType.SECONDS:
			return 0;
		case ScaleUnitType.MINUTES:
			return 1;
		case ScaleUnitType.HOURS:
			return 2;
		case ScaleUnitType.DAYS:
			return 3;
		case ScaleUnitType.WEEKS:
			return 4;
		case ScaleUnitType.MONTHS:
			return 5;
		case ScaleUnitType.YEARS:
			return 7;
		}
		return 7;
	}

	/**
	 * A blank or null measure returns null. When the query is not shared and the chart defines an
	 * aggregate for the measure, that aggregate wins. Otherwise the binding's own aggregate
	 * function is used. With no binding, or a binding without a function, the result is sum.
	 */
	private BaseFieldSettings.EFunctionType convertMeasureFunction(
			ExtendedItemHandle handle, Query measureQuery, SeriesDefinition bsd, SeriesDefinition vsd) throws BirtException {
		if ( measureQuery != null && measureQuery.getDefinition( ).trim( ).length( ) != 0 )
		{
			String measureExpr;

			String aggName = ChartUtil.getAggregateFuncExpr( vsd, bsd, measureQuery );
			if ( !rtc.isSharingQuery( ) && aggName != null )
			{
				return convertAggregateFunction( ChartReportItemUtil.convertToDtEAggFunction( aggName ) );
			}
			measureExpr = exprCodec.getFullBindingName( measureQuery
					.getDefinition( ) );
			ComputedColumnHandle binding = this.findBindingByName( handle,
					measureExpr );
			BaseFieldSettings.EFunctionType targetFunc = BaseFieldSettings.EFunctionType.eSum;
			if ( binding == null )
			{
				return targetFunc;
			}
			String func = binding.getAggregateFunction( );
			if ( func != null )
			{
				targetFunc = convertAggregateFunction( DataAdapterUtil.adaptModelAggregationType( func ) );

			}
			return targetFunc;

		}
		return null;
	}

	/**
	 * Null or any unrecognized function name maps to sum.
	 */
	private BaseFieldSettings.EFunctionType convertAggregateFunction(String func) {
		BaseFieldSettings.EFunctionType targetFunc = BaseFieldSettings.EFunctionType.eSum;
		if ( IBuildInAggregation.TOTAL_SUM_FUNC.equals( func ) )
		{
			targetFunc = BaseFieldSettings.EFunctionType.eSum;
		}
		else if ( IBuildInAggregation.TOTAL_COUNT_FUNC.equals( func ) )
		{
			targetFunc = BaseFieldSettings.EFunctionType.eCount;
		}
		else if ( IBuildInAggregation.TOTAL_AVE_FUNC.equals( func ) )
		{
			targetFunc = BaseFieldSettings.EFunctionType.eAverage;
		}
		else if ( IBuildInAggregation.TOTAL_MAX_FUNC.equals( func ) )
		{
			targetFunc = BaseFieldSettings.EFunctionType.eMax;
		}
		else if ( IBuildInAggregation.TOTAL_MIN_FUNC.equals( func ) )
		{
			targetFunc = BaseFieldSettings.EFunctionType.eMin;
		}
		else if ( IBuildInAggregation.TOTAL_STDDEV_FUNC.equals( func ) )
		{
			targetFunc = BaseFieldSettings.EFunctionType.eStdDev;
		}
		else if ( IBuildInAggregation.TOTAL_VARIANCE_FUNC.equals( func ) )
		{
			targetFunc = BaseFieldSettings.EFunctionType.eVar;
		}
		return targetFunc;
	}

	@Override
	protected ComputedColumnHandle findBindingByName(
			ExtendedItemHandle handle, String name) {
		// Linear scan over all column bindings of the item; the first exact, case-sensitive name
		// match wins, and no match returns null.
		Iterator<ComputedColumnHandle> iterator = ChartItemUtil.getAllColumnBindingsIterator( handle );
		while ( iterator.hasNext( ) )
		{
			ComputedColumnHandle cch = iterator.next( );
			if (cch.getName().equals(name)) {
				return cch;
			}
		}
		return null;
	}

	/**
	 * A null message leaves the title unchanged; the legend, plot fill and axes are hidden and the
	 * chart text is made bold either way.
	 */
	public void formatEmptyChart(ChartGraphic chartGraphic) throws F1Exception {
		String message = getEmptyMessage();

		// Display the specified message in the title
		if (message != null) {
			chartGraphic.setTitle(message);
		}

		ChartModel fc = chartGraphic.getChartModel();

		fc.setLegendVisible(false);

		// Hide the plot area fill
		Format format = fc.getPlotFormat();
		format.fill().setVisible(false);
		fc.setPlotFormat(format);

		// Make the text bold
		format = fc.getChartFormat();
		format.font().setBold(true);
		fc.setChartFormat(format);

		// Turn off the axes
		fc.setAxisVisible((short) 0, 0, false);
		fc.setAxisVisible((short) 1, 0, false);
	}

}
