/*
 * Converts a BIRT chart model into a native XLSX chart and a pivot table that feeds it. The static
 * factory picks a subclass by whether the model has axes. Callers check support, create a 2D or 3D
 * chart shape over a cell range, build the pivot fields from the series queries, and then format
 * the title, chart block, plot area and legend. Subclasses supply the per-series conversion
 * through convertSeriesType, which the support check also uses to reject series with no mapping.
 * The protected helpers translate BIRT fills, lines, text, shadows, markers and label positions
 * onto the spreadsheet formatting objects.
 */
package com.obvivio.birt.chart.reportitem.excel;

import com.obvivio.spreadsheet.impl.output.Font;
import com.obvivio.spreadsheet.impl.output.UnderlineStyle;
import com.obvivio.spreadsheet.impl.output.Worksheet;
import com.obvivio.spreadsheet.impl.output.charts.Chart3D;
import com.obvivio.spreadsheet.impl.output.charts.ColumnPlot;
import com.obvivio.spreadsheet.impl.output.charts.DataLabelPosition;
import com.obvivio.spreadsheet.impl.output.charts.Labels;
import com.obvivio.spreadsheet.impl.output.charts.Legend;
import com.obvivio.spreadsheet.impl.output.charts.LegendPosition;
import com.obvivio.spreadsheet.impl.output.charts.MarkerStyle;
import com.obvivio.spreadsheet.impl.output.charts.Plot;
import com.obvivio.spreadsheet.impl.output.charts.PlotArea;
import com.obvivio.spreadsheet.impl.output.charts.TickLabelPosition;
import com.obvivio.spreadsheet.impl.output.charts.TickMarkType;
import com.obvivio.spreadsheet.impl.output.charts.Title;
import com.obvivio.spreadsheet.impl.output.drawing.Color;
import com.obvivio.spreadsheet.impl.output.emitter.shapes.PackageFactory;
import com.obvivio.spreadsheet.impl.output.pivot.ConsolidationFunction;
import com.obvivio.spreadsheet.impl.output.pivot.PivotField;
import com.obvivio.spreadsheet.impl.output.pivot.PivotFieldCalculation;
import com.obvivio.spreadsheet.impl.output.pivot.PivotTable;
import com.obvivio.spreadsheet.impl.output.pivot.SortOrder;
import com.obvivio.spreadsheet.impl.output.shapes.Factory;
import com.obvivio.spreadsheet.impl.output.shapes.GradientFill;
import com.obvivio.spreadsheet.impl.output.shapes.LineDashStyle;
import com.obvivio.spreadsheet.impl.output.shapes.LineFormat;
import com.obvivio.spreadsheet.impl.output.shapes.ParagraphAlignment;
import com.obvivio.spreadsheet.impl.output.shapes.Shadow;
import com.obvivio.spreadsheet.impl.output.shapes.ShadowType;
import com.obvivio.spreadsheet.impl.output.shapes.ShapeFormat;
import com.obvivio.spreadsheet.impl.output.shapes.TextAnchorType;
import com.obvivio.spreadsheet.impl.output.shapes.TextFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.xerces.impl.dv.util.Base64;
import org.eclipse.birt.chart.factory.RunTimeContext;
import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.ChartWithAxes;
import org.eclipse.birt.chart.model.attribute.ChartDimension;
import org.eclipse.birt.chart.model.attribute.ColorDefinition;
import org.eclipse.birt.chart.model.attribute.EmbeddedImage;
import org.eclipse.birt.chart.model.attribute.Fill;
import org.eclipse.birt.chart.model.attribute.FontDefinition;
import org.eclipse.birt.chart.model.attribute.FormatSpecifier;
import org.eclipse.birt.chart.model.attribute.Gradient;
import org.eclipse.birt.chart.model.attribute.HorizontalAlignment;
import org.eclipse.birt.chart.model.attribute.Image;
import org.eclipse.birt.chart.model.attribute.LineAttributes;
import org.eclipse.birt.chart.model.attribute.LineStyle;
import org.eclipse.birt.chart.model.attribute.MarkerType;
import org.eclipse.birt.chart.model.attribute.MultipleFill;
import org.eclipse.birt.chart.model.attribute.PatternImage;
import org.eclipse.birt.chart.model.attribute.Position;
import org.eclipse.birt.chart.model.attribute.SortOption;
import org.eclipse.birt.chart.model.attribute.Text;
import org.eclipse.birt.chart.model.attribute.VerticalAlignment;
import org.eclipse.birt.chart.model.attribute.impl.ColorDefinitionImpl;
import org.eclipse.birt.chart.model.component.Label;
import org.eclipse.birt.chart.model.component.Series;
import org.eclipse.birt.chart.model.data.Query;
import org.eclipse.birt.chart.model.data.SeriesDefinition;
import org.eclipse.birt.chart.model.layout.ClientArea;
import org.eclipse.birt.chart.model.layout.TitleBlock;
import org.eclipse.birt.chart.model.type.PieSeries;
import org.eclipse.birt.chart.model.type.StockSeries;
import org.eclipse.birt.chart.reportitem.ChartReportItemUtil;
import org.eclipse.birt.chart.util.ChartUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.aggregation.api.IBuildInAggregation;
import org.eclipse.birt.report.data.adapter.api.DataAdapterUtil;
import org.eclipse.birt.report.model.api.ComputedColumnHandle;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.MultiViewsHandle;
import org.eclipse.emf.common.util.EList;

/**
 * Do conversion for XLSX charts.
 * 
 */
public abstract class XlsxChartGenerator extends ExcelChartGenerator
{

	/**
	 * Plots registered for this chart. The LinkedHashSet keeps them in insertion order and holds
	 * no duplicates.
	 */
	protected Set<Plot> plots = new LinkedHashSet<Plot>( 4 );

	protected XlsxChartGenerator( Chart cm, RunTimeContext context,
			ExcelChartOptions options )
	{
		super( cm, context, options );
	}

	/**
	 * Any ChartWithAxes goes to the with-axes generator, whatever its series types. Every other
	 * model goes to the without-axes generator.
	 */
	public static XlsxChartGenerator instance( Chart cm,
			RunTimeContext context, ExcelChartOptions options )
	{
		if ( cm instanceof ChartWithAxes )
		{
			return new XlsxChartWithAxesGenerator( cm, context, options );
		}
		else
		{
			return new XlsxChartWithoutAxesGenerator( cm, context, options );
		}
	}

	/**
	 * Runs after the superclass check and walks the value series definitions in order. A non-blank
	 * Y grouping query is accepted only when it is the sole value definition. The first series of
	 * each definition must have a converter. Pie and stock series may appear only in the first
	 * definition, and that definition may hold at most two series.
	 */
	@Override
	public boolean isExcelChartSupported( ExtendedItemHandle modelHandle )
	{
		if ( !super.isExcelChartSupported( modelHandle ) )
		{
			return false;
		}

		try
		{
			List<SeriesDefinition> vsds = getValueSeriesDefinition( );

			for ( int i = 0; i < vsds.size( ); i++ )
			{
				SeriesDefinition vsd = vsds.get( i );

				Query yGroupingQuery = vsd.getQuery( );
				if ( yGroupingQuery != null
						&& yGroupingQuery.getDefinition( ).trim( ).length( ) > 0 )
				{
					// The flag is set before the size check, so it stays true even when the method
					// goes on to return false.
					bYOptional = true;

					if ( vsds.size( ) > 1 )
					// Only support one optional Y query.
					{
						return false;
					}
				}

				// Only the first series of each definition is checked for conversion and for its
				// type; any later series in the same definition are not examined here.
				Series vs = vsd.getSeries( ).get( 0 );
				if ( convertSeriesType( vs ) == null )
				{
					return false;
				}

				if ( vs instanceof PieSeries || vs instanceof StockSeries )
				{
					if ( i > 0 ) // Not 1st value series definition
					{
						return false;
					}
					// A definition with two series passes; one with three returns false.
					if ( vsd.getSeries( ).size( ) > 2 )
					// Pie and Stock series does not support multiple measures.
					{
						return false;
					}
				}
			}
			return true;
		}
		catch ( Exception e )
		{
			// Any exception, for example from reading the series definitions, is logged and the
			// chart is treated as unsupported.
			logger.log( e );
		}

		return false;
	}

	/**
	 * Combination charts are switched to 2D before the dimension is read. Any dimension other
	 * than TWO_DIMENSIONAL then gets a 3D chart shape.
	 */
	public com.obvivio.spreadsheet.impl.output.charts.Chart createExcelChart(
			Worksheet sheet, int startRow, int startColumn, int endRow,
			int endColumn ) throws BirtException
	{
		// Combination charts are forced to 2D
		if ( getChart( ).getDimension( ) != ChartDimension.TWO_DIMENSIONAL_LITERAL
				&& isCombinationChart( ) )
		{
			getChart( ).setDimension( ChartDimension.TWO_DIMENSIONAL_LITERAL );
		}
		com.obvivio.spreadsheet.impl.output.charts.Chart chart;

		// TWO_DIMENSIONAL gets a 2D chart anchored to the given cell range.
		// TWO_DIMENSIONAL_WITH_DEPTH and THREE_DIMENSIONAL both get a 3D chart, and formatChart
		// later casts to Chart3D on that basis.
		if ( cm.getDimension( ).getValue( ) == ChartDimension.TWO_DIMENSIONAL )
		{
			chart = sheet.getShapes( )
					.addChart2D( startRow, startColumn, endRow, endColumn );
		}
		else
		{
			chart = sheet.getShapes( )
					.addChart3D( startRow, startColumn, endRow, endColumn );
		}

		return chart;
	}

	/**
	 * The category query becomes the row field and the Y grouping query becomes the column field.
	 * Each defined measure query becomes a data field with a consolidation function, a name and an
	 * optional percentage calculation. allFields maps each trimmed expression to its pivot field,
	 * so that sort keys can be resolved to fields at the end.
	 */
	public void formatPivotTable( ExtendedItemHandle handle,
			PivotTable pivotTable ) throws BirtException
	{
		SeriesDefinition bsd = getBaseSeriesDefinition( );
		List<SeriesDefinition> vsds = getValueSeriesDefinition( );

		Map<String, PivotField> allFields = new HashMap<String, PivotField>( 4 );

		// The category comes from the first data definition of the base design-time series. The Y
		// grouping query and its sort key are read from the first value definition only.
		Query categoryQuery = bsd.getDesignTimeSeries( )
				.getDataDefinition( )
				.get( 0 );
		Query yOptionalQuery = vsds.get( 0 ).getQuery( );
		Query categorySort = bsd.getSortKey( );
		Query yoptSort = vsds.get( 0 ).getSortKey( );

		PivotField rowField = null;
		PivotField columnField = null;

		if ( categoryQuery.isDefined( ) )
		{
			rowField = pivotTable.addRowField( exprCodec.getFullBindingName( categoryQuery.getDefinition( ) ) );
			allFields.put( categoryQuery.getDefinition( ).trim( ), rowField );
		}
		if ( yOptionalQuery.isDefined( ) )
		{
			columnField = pivotTable.addColumnField( exprCodec.getFullBindingName( yOptionalQuery.getDefinition( ) ) );
			allFields.put( yOptionalQuery.getDefinition( ).trim( ),
					columnField );
		}

		boolean isPercentSubtype = isPercentSubtype( );

		for ( SeriesDefinition vsd : vsds )
		{
			Series vs = vsd.getDesignTimeSeries( );
			EList<Query> queries = vs.getDataDefinition( );
			// EList.move takes the new position first and the old position second. [q0,q1,q2,q3]
			// becomes [q1,q2,q0,q3] and then [q2,q1,q0,q3], so the first three queries are
			// reversed. The list belongs to the design-time series, so the model itself is
			// reordered.
			if ( vs instanceof StockSeries )
			{
				queries.move( 2, 0 );
				queries.move( 1, 0 );
			}

			// When a percentage format is found on the data points, every measure of this series
			// gets a percentage calculation and that number format.
			FormatSpecifier pfs = findPercentageFormatFromDP( vs );

			for ( int queryIndex = 0; queryIndex < queries.size( ); queryIndex++ )
			{
				Query measureQuery = queries.get( queryIndex );
				// The loop stops at the first undefined query, so any defined queries after it are
				// not added.
				if ( !measureQuery.isDefined( ) )
				{
					break;
				}

				String measureExpr = getPivotMeasureName( handle, measureQuery );
				PivotField measureField = pivotTable.addDataField( measureExpr );
				// A null field from addDataField is skipped, so that measure gets no function or
				// name and cannot serve as a sort target.
				if ( measureField != null )
				{
					ConsolidationFunction targetFunc = convertMeasureFunction( handle,
							measureQuery,
							bsd,
							vsd );
					measureField.setFunction( targetFunc );

					if ( !yOptionalQuery.isDefined( ) )
					{
						// Use series name as pivot field name if the yOptional
						// is not defined

						String seriesName = vsd.getDesignTimeSeries( )
								.getSeriesIdentifier( )
								.toString( );

						// The suffix "@Cube" has five characters, so "total@Cube" becomes "total".
						if ( vs instanceof StockSeries
								&& measureExpr.endsWith( "@Cube" ) ) //$NON-NLS-1$
						{
							// Use the original expression as the series name if
							// Stock
							// series
							seriesName = measureExpr.substring( 0,
									measureExpr.length( ) - 5 );
						}

						// DataField doesn't support same name, so make the
						// series name unique.
						while ( pivotTable.getDataField( seriesName ) != null )
						{
							// Appends one space per clash. If "Sales" is taken, the name tries
							// "Sales " and then "Sales  " until no data field has that name.
							seriesName = seriesName + " ";
						}

						measureField.setName( seriesName );
					}

					if ( pfs != null )
					{
						// Percent subtypes show each value as a share of its row, and every other
						// subtype as a share of its column.
						measureField.setCalculation( isPercentSubtype
								? PivotFieldCalculation.percentOfRow
								: PivotFieldCalculation.percentOfColumn );
						measureField.setNumberFormat( convertNumberFormat( pfs ) );
					}

					// If a later measure has the same trimmed expression, it replaces the earlier
					// entry, so sorting resolves to the last such field.
					allFields.put( measureQuery.getDefinition( ).trim( ),
							measureField );
				}
			}
		}

		// Each multi-view sort key is compared first with the category query and then with the Y
		// grouping query. Keys that match neither are ignored.
		if ( handle.getContainer( ) instanceof MultiViewsHandle )
		// In multi-view, sorting comes from the sorts defined in multi-view.
		{
			List<Object> sorts = getSortsInMultiView( handle );
			for ( Object sort : sorts )
			{
				String strSort = getSortKey( sort );
				if ( isSameExpression( strSort, categoryQuery ) )
				{
					if ( rowField != null )
					{
						setPivotSorting( allFields, rowField, getSortDirection( sort ), categoryQuery );
					}
				}
				else if ( isSameExpression( strSort, yOptionalQuery ) )
				{
					if ( columnField != null )
					{
						setPivotSorting( allFields,
								columnField,
								getSortDirection( sort ),
								yOptionalQuery );
					}
				}

			}
		}
		else
		{
			// Outside multi-view, the direction comes from each series definition's sorting option
			// and the key from its sort key. setPivotSorting does nothing when the key is
			// undefined.
			if ( rowField != null )
			{
				setPivotSorting( allFields, rowField, bsd.getSorting( ), categorySort );
			}

			if ( columnField != null )
			{
				setPivotSorting( allFields,
						columnField,
						vsds.get( 0 ).getSorting( ),
						yoptSort );
			}
		}

	}

	/**
	 * Does nothing when the sort query is null or undefined. SortOption.DESCENDING maps to
	 * descending and every other value to ascending. The pivot sorts by the field whose
	 * expression matches the sort key, or by the field itself when none matches.
	 */
	private void setPivotSorting( Map<String, PivotField> allFields,
			PivotField field, SortOption sortOrder, Query sortQuery )
	{
		if ( sortQuery != null && sortQuery.isDefined( ) )
		{
			PivotField fieldSort = allFields.get( sortQuery.getDefinition( )
					.trim( ) );
			if ( fieldSort == null ) // Row and sort key can be the same.
			{
				fieldSort = field;
			}

			// The field sorts by the name of the resolved field. If the category's sort key is a
			// measure expression, rows are ordered by that data field, whose name may be the
			// series name assigned above.
			String fieldName = fieldSort.getName( );
			field.autoSort( sortOrder.getValue( ) == SortOption.DESCENDING
					? SortOrder.descending : SortOrder.ascending, fieldName );
		}
	}

	/**
	 * Returns null for a null or blank measure query. When the query is shared or the chart has no
	 * aggregate expression, the function comes from the report binding, defaulting to sum.
	 * Otherwise the chart's own aggregate is converted to its data-engine name and then mapped.
	 */
	private ConsolidationFunction convertMeasureFunction(
			ExtendedItemHandle handle, Query measureQuery,
			SeriesDefinition bsd, SeriesDefinition vsd ) throws BirtException
	{
		if ( measureQuery == null
				|| measureQuery.getDefinition( ).trim( ).length( ) == 0 )
		{
			return null;
		}

		String measureExpr = null;

		String aggName = ChartUtil.getAggregateFuncExpr( vsd,
				bsd,
				measureQuery );

		// With a shared query, or with no chart-level aggregation, the aggregation is defined on
		// the column binding, so the binding is looked up by its full name.
		if ( rtc.isSharingQuery( ) || aggName == null )
		{
			measureExpr = exprCodec.getFullBindingName( measureQuery.getDefinition( ) );

			ComputedColumnHandle binding = findBindingByName( handle,
					measureExpr );

			ConsolidationFunction targetFunc = ConsolidationFunction.sum;

			if ( binding == null )
			{
				// If no binding has that name, the measure is summed.
				return targetFunc;
			}

			String func = binding.getAggregateFunction( );

			if ( func != null )
			{
				targetFunc = convertAggregateFunction( DataAdapterUtil.adaptModelAggregationType( func ) );
			}
			return targetFunc;

		}
		else
		{
			return convertAggregateFunction( ChartReportItemUtil.convertToDtEAggFunction( aggName ) );
		}
	}

	/**
	 * Maps seven built-in total functions to pivot consolidation functions. Any other name,
	 * including null, falls back to sum.
	 */
	private ConsolidationFunction convertAggregateFunction( String func )
	{
		ConsolidationFunction targetFunc = ConsolidationFunction.sum;

		if ( IBuildInAggregation.TOTAL_SUM_FUNC.equals( func ) )
		{
			targetFunc = ConsolidationFunction.sum;
		}
		else if ( IBuildInAggregation.TOTAL_COUNT_FUNC.equals( func ) )
		{
			targetFunc = ConsolidationFunction.count;
		}
		else if ( IBuildInAggregation.TOTAL_AVE_FUNC.equals( func ) )
		{
			targetFunc = ConsolidationFunction.average;
		}
		else if ( IBuildInAggregation.TOTAL_MAX_FUNC.equals( func ) )
		{
			targetFunc = ConsolidationFunction.max;
		}
		else if ( IBuildInAggregation.TOTAL_MIN_FUNC.equals( func ) )
		{
			targetFunc = ConsolidationFunction.min;
		}
		else if ( IBuildInAggregation.TOTAL_STDDEV_FUNC.equals( func ) )
		{
			targetFunc = ConsolidationFunction.stdDev;
		}
		else if ( IBuildInAggregation.TOTAL_VARIANCE_FUNC.equals( func ) )
		{
			targetFunc = ConsolidationFunction.var;
		}
		return targetFunc;
	}

	public void formatChart(
			com.obvivio.spreadsheet.impl.output.charts.Chart chartGraphic,
			ExcelChartResultSet resultSet ) throws BirtException
	{
		TitleBlock tb = getChart( ).getTitle( );
		if ( tb.isVisible( ) )
		{
			// The caption is passed through the runtime context's externalization before it
			// becomes the title text.
			Title title = chartGraphic.addTitle( rtc.externalizedMessage( tb.getLabel( )
					.getCaption( )
					.getValue( ) ) );
			formatText( title.getTextFormat( ), tb.getLabel( ).getCaption( ) );

			formatShape( title.getFrameFormat( ),
					tb.getOutline( ),
					tb.getLabel( ).getBackground( ),
					false,
					tb.getLabel( ).getShadowColor( ) );
			// The frame border was already set from the title block outline above. A visible label
			// outline is then written over that same border, so the label outline wins.
			if ( tb.getLabel( ).getOutline( ).isVisible( ) )
			{
				formatLine( title.getFrameFormat( ).getBorderStyle( ),
						tb.getLabel( ).getOutline( ),
						false );
			}
		}

		// The chart block's outline and background style the whole chart area, with no shadow.
		formatShape( chartGraphic.getFormat( ),
				getChart( ).getBlock( ).getOutline( ),
				getChart( ).getBlock( ).getBackground( ),
				false,
				null );

		PlotArea plotArea = chartGraphic.getPlotArea( );
		org.eclipse.birt.chart.model.layout.Plot chartIncludingAxes = getChart( ).getPlot( );
		ClientArea chartWithinAxes = chartIncludingAxes.getClientArea( );
		// TWO_DIMENSIONAL_WITH_DEPTH formats the walls and floor of the 3D chart separately
		switch ( getChart( ).getDimension( ).getValue( ) )
		{
			case ChartDimension.TWO_DIMENSIONAL :
				formatShape( plotArea.getFormat( ),
						chartWithinAxes.getOutline( ),
						chartWithinAxes.getBackground( ),
						false,
						null );
				break;
			case ChartDimension.TWO_DIMENSIONAL_WITH_DEPTH :
			{
				// Walls and floor share the client-area background. When that background is null,
				// the walls get TRANSPARENT, whose zero alpha takes the no-fill branch of
				// formatFill. The floor gets gray with alpha 127, which formatFill turns into 100
				// - 127*100/255 = 51.
				Fill wallFill = chartWithinAxes.getBackground( );
				Fill floorFill = chartWithinAxes.getBackground( );

				if ( wallFill == null )
				{
					wallFill = ColorDefinitionImpl.TRANSPARENT( );
					floorFill = ColorDefinitionImpl.create( 196,
							196,
							196,
							127 );
				}

				// This relies on createExcelChart having created a Chart3D for every dimension
				// other than TWO_DIMENSIONAL.
				formatShape( ( (Chart3D) chartGraphic ).getBackWall( ),
						chartWithinAxes.getOutline( ),
						wallFill,
						false,
						null );

				formatShape( ( (Chart3D) chartGraphic ).getSideWall( ),
						chartWithinAxes.getOutline( ),
						wallFill,
						false,
						null );
				formatShape( ( (Chart3D) chartGraphic ).getFloor( ),
						chartWithinAxes.getOutline( ),
						floorFill,
						false,
						null );
				// In the depth and 3D cases, the plot area takes the outer plot's outline and
				// background, because the inner client area styles the walls and floor instead.
				formatShape( plotArea.getFormat( ),
						chartIncludingAxes.getOutline( ),
						chartIncludingAxes.getBackground( ),
						false,
						null );

				break;
			}
			case ChartDimension.THREE_DIMENSIONAL :

				formatShape( plotArea.getFormat( ),
						chartIncludingAxes.getOutline( ),
						chartIncludingAxes.getBackground( ),
						false,
						null );
				break;
		}

		// The hints are applied only when they are positive, and their values are passed through
		// unchanged. Otherwise the plot area keeps the size the library gives it.
		if ( getChart( ).getPlot( ).getHeightHint( ) > 0.0 )
		{
			plotArea.setHeight( chartIncludingAxes.getHeightHint( ) );
		}
		if ( getChart( ).getPlot( ).getWidthHint( ) > 0.0 )
		{
			plotArea.setWidth( chartIncludingAxes.getWidthHint( ) );
		}

		Legend leg = chartGraphic.getLegend( );
		org.eclipse.birt.chart.model.layout.Legend legend = getChart( ).getLegend( );
		if ( legend.isVisible( ) )
		{
			// A visible legend is kept from overlaying the plot area.
			leg.setAllowOverlay( false );
			formatText( leg.getTextFormat( ), legend.getText( ) );
			formatShape( leg.getFrameFormat( ),
					legend.getOutline( ),
					legend.getBackground( ),
					false,
					null );

			// Positions outside ABOVE, BELOW, LEFT and RIGHT leave the legend position unchanged.
			switch ( legend.getPosition( ).getValue( ) )
			{
				case Position.ABOVE :
					leg.setPosition( LegendPosition.top );
					break;
				case Position.BELOW :
					leg.setPosition( LegendPosition.bottom );
					break;
				case Position.LEFT :
					leg.setPosition( LegendPosition.left );
					break;
				case Position.RIGHT :
					leg.setPosition( LegendPosition.right );
					break;
			}
		}
		else
		{
			// A hidden BIRT legend is left on the chart but excluded from the layout.
			leg.setIncludeInLayout( false );
		}

	}

	protected abstract XlsxSeriesGenerator convertSeriesType( Series series );

	/**
	 * A null position, or a value not listed, gives best fit. OUTSIDE depends on stacking: inside
	 * end for stacked series, outside end otherwise.
	 */
	protected final DataLabelPosition convertPosition( boolean bStacked,
			Position position )
	{
		if ( position != null )
		{
			switch ( position.getValue( ) )
			{
				case Position.ABOVE :
					return DataLabelPosition.top;
				case Position.BELOW :
					return DataLabelPosition.bottom;
				case Position.LEFT :
					return DataLabelPosition.left;
				case Position.RIGHT :
					return DataLabelPosition.right;
				case Position.INSIDE :
					return DataLabelPosition.center;
				case Position.OUTSIDE :
					return bStacked ? DataLabelPosition.insideEnd
							: DataLabelPosition.outsideEnd;
			}
		}
		return DataLabelPosition.bestFit;
	}

	/**
	 * A null line leaves the format untouched. The width is set only when the line has a color,
	 * and styles other than SOLID, DASHED, DOTTED and DASH_DOTTED keep the existing dash type.
	 */
	protected final void formatLine( LineFormat format, LineAttributes line,
			boolean bTranslucent )
	{
		if ( line == null )
		{
			return;
		}

		// The line color goes through formatFill, so a color whose transparency value is zero
		// gives the line no fill.
		formatFill( format.getFill( ), line.getColor( ), bTranslucent );
		if ( line.getColor( ) != null )
		{
			// The thickness is copied as is, for example 2 stays 2.
			format.setWidth( line.getThickness( ) );
		}

		switch ( line.getStyle( ).getValue( ) )
		{
			case LineStyle.SOLID :
				format.setDashType( LineDashStyle.solid );
				break;
			case LineStyle.DASHED :
				format.setDashType( LineDashStyle.lgDash );
				break;
			case LineStyle.DOTTED :
				format.setDashType( LineDashStyle.dot );
				break;
			case LineStyle.DASH_DOTTED :
				format.setDashType( LineDashStyle.dashDot );
				break;
		}
	}

	/**
	 * A null label skips the text and frame formatting, but the number format from the specifier
	 * is still applied. A null format string leaves the existing format unchanged.
	 */
	protected final void formatLabel( Labels format, Label label,
			FormatSpecifier fs )
	{
		if ( label != null )
		{
			formatText( format.getTextFormat( ), label.getCaption( ) );

			formatShape( format.getFrameFormat( ),
					label.getOutline( ),
					label.getBackground( ),
					false,
					label.getShadowColor( ) );
		}

		String strNumberFormat = convertNumberFormat( fs );
		if ( strNumberFormat != null )
		{
			format.setNumberFormat( strNumberFormat );
		}
	}

	/**
	 * Only properties that are present are copied. Bold, italic and strikethrough are always
	 * overwritten, but underline is only ever set, never cleared. Alignment values that are not
	 * listed leave the existing alignment and anchor unchanged.
	 */
	protected final void formatText( TextFormat format, Text text )
	{
		if ( text == null )
		{
			return;
		}

		Font formatFont = format.getFont( );
		if ( text.getColor( ) != null )
		{
			formatFont.setColor( convertColor( text.getColor( ) ) );
		}

		FontDefinition fd = text.getFont( );
		if ( fd != null )
		{
			if ( fd.getName( ) != null )
			{
				formatFont.setName( fd.getName( ) );
			}
			formatFont.setBold( fd.isBold( ) );
			formatFont.setItalic( fd.isItalic( ) );
			formatFont.setStrikeThrough( fd.isStrikethrough( ) );
			if ( fd.isUnderline( ) )
			{
				formatFont.setUnderline( UnderlineStyle.single );
			}
			if ( fd.getSize( ) > 0 )
			{
				formatFont.setSize( fd.getSize( ) );
			}
			if ( fd.getAlignment( ) != null )
			{
				switch ( fd.getAlignment( )
						.getHorizontalAlignment( )
						.getValue( ) )
				{
					case HorizontalAlignment.LEFT :
						format.setAlignment( ParagraphAlignment.left );
						break;
					case HorizontalAlignment.CENTER :
						format.setAlignment( ParagraphAlignment.center );
						break;
					case HorizontalAlignment.RIGHT :
						format.setAlignment( ParagraphAlignment.right );
						break;
				}

				switch ( fd.getAlignment( )
						.getVerticalAlignment( )
						.getValue( ) )
				{
					case VerticalAlignment.TOP :
						format.setAnchor( TextAnchorType.t );
						break;
					case VerticalAlignment.CENTER :
						format.setAnchor( TextAnchorType.ctr );
						break;
					case VerticalAlignment.BOTTOM :
						format.setAnchor( TextAnchorType.b );
						break;
				}
			}

			// The rotation is negated after truncation, so 45.7 degrees becomes -45.
			format.setRotation( -(int) fd.getRotation( ) );
			format.setWrap( fd.isWordWrap( ) );
		}
	}

	protected final void formatFill(
			com.obvivio.spreadsheet.impl.output.shapes.Fill format, Fill fill )
	{
		formatFill( format, fill, false );
	}

	/**
	 * Dispatches on the BIRT fill type. Colors become solid or no fill, gradients become gradient
	 * fills, and multiple fills use their first entry. Embedded, pattern and URL images become
	 * image or color fills. Any other fill, including null, becomes no fill.
	 */
	protected final void formatFill(
			com.obvivio.spreadsheet.impl.output.shapes.Fill format, Fill fill,
			boolean bTranslucent )
	{
		if ( fill instanceof ColorDefinition )
		{
			ColorDefinition cd = (ColorDefinition) fill;

			// The second argument is 100 - transparency*100/255. A value of 255 gives 0 and 127
			// gives 51, and translucent requests always pass 50. A transparency value of zero
			// clears the fill.
			if ( cd.getTransparency( ) > 0 )
			{
				format.setSolid( convertColor( cd ),
						bTranslucent ? 50
								: 100 - ( cd.getTransparency( ) ) * 100 / 255 );
			}
			else
			{
				format.setNoFill( );
			}
		}
		else if ( fill instanceof Gradient )
		{
			Gradient g = (Gradient) fill;
			int direction = (int) g.getDirection( );
			// opposite direction
			direction = ( 360 - direction ) % 360;
			GradientFill gradientFill = PackageFactory.createGradientFill( convertColor( g.getStartColor( ) ),
					convertColor( g.getEndColor( ) ),
					direction );

			format.setGradientFill( gradientFill );
		}
		else if ( fill instanceof MultipleFill )
		{
			// Only the first fill is used
			MultipleFill m = (MultipleFill) fill;
			formatFill( format, m.getFills( ).get( 0 ), bTranslucent );
		}
		else if ( fill instanceof Image )
		{
			if ( fill instanceof EmbeddedImage )
			{
				// The embedded data is Base64 text, decoded to bytes before the image is created.
				// The image is tiled at 100 by 100.
				com.obvivio.spreadsheet.impl.output.shapes.Image image = Factory.createImage( Base64.decode( ( (EmbeddedImage) fill ).getData( ) ) );
				image.setImageTile( 100, 100 );
				format.setImageFill( image );
			}
			else if ( fill instanceof PatternImage )
			{
				// A pattern image is reduced to its background color, which goes through the color
				// branch again.
				formatFill( format,
						( (PatternImage) fill ).getBackColor( ),
						bTranslucent );
			}
			else
			{
				try
				{
					// Other images are resolved to an absolute URL against the report context and
					// downloaded. On an I/O failure the error is logged and the format keeps its
					// previous fill.
					String url = ChartReportItemUtil.getImageAbsoluteURL( (Image) fill,
							reportContext );
					byte[] data = readURLContent( new URL( url ) );
					com.obvivio.spreadsheet.impl.output.shapes.Image image = Factory.createImage( data );
					image.setImageTile( 100, 100 );
					format.setImageFill( image );
				}
				catch ( IOException e )
				{
					logger.log( e );
				}
			}
		}
		else
		{
			format.setNoFill( );
		}

	}

	/**
	 * Reads the whole stream in 1024-byte chunks until read returns -1. Both streams are closed in
	 * the finally block, and any IOException reaches the caller.
	 */
	private byte[] readURLContent( URL url ) throws IOException
	{

		InputStream is = null;
		ByteArrayOutputStream os = null;
		try
		{
			is = url.openStream( );
			os = new ByteArrayOutputStream( );

			byte[] buffer = new byte[1024];
			int readSize = 0;

			// read image data
			while ( ( readSize = is.read( buffer ) ) != -1 )
			{
				os.write( buffer, 0, readSize );
			}

			return os.toByteArray( );
		}
		finally
		{
			if ( is != null )
			{
				is.close( );
			}
			if ( os != null )
			{
				os.close( );
			}
		}
	}

	/**
	 * Copies only red, green and blue, so transparency is not carried over. A null input returns
	 * null.
	 */
	protected final Color convertColor( ColorDefinition cd )
	{
		if ( cd == null )
		{
			return null;
		}

		return com.obvivio.spreadsheet.impl.output.emitter.drawing.PackageFactory.createColor( cd.getRed( ),
				cd.getGreen( ),
				cd.getBlue( ) );
	}

	/**
	 * A null or invisible line clears the border fill. The fill and the shadow are applied after
	 * the border in every case.
	 */
	protected final void formatShape( ShapeFormat format, LineAttributes line,
			Fill fill, boolean bTranslucent, ColorDefinition shadowColor )
	{

		if ( line != null && line.isVisible( ) )
		{
			formatLine( format.getBorderStyle( ), line, bTranslucent );
		}
		else
		{
			format.getBorderStyle( ).getFill( ).setNoFill( );
		}

		formatFill( format.getFill( ), fill, bTranslucent );
		formatShadow( format.getShadow( ), shadowColor );
	}

	protected final void formatShadow( Shadow shadow, ColorDefinition shadowColor )
	{
		// A null shadow color leaves the shadow as it was. Any other color gets a diagonal outer
		// shadow offset to the bottom right.
		if ( shadowColor != null )
		{
			shadow.setColor( convertColor( shadowColor ) );
			shadow.setStyle( ShadowType.outerOffsetDiagonalBottomRight );
		}
	}

	protected final MarkerStyle convertMark( MarkerType type )
	{
		// BOX maps to square, and so does every marker type not listed.
		switch ( type.getValue( ) )
		{
			case MarkerType.CROSSHAIR :
				return MarkerStyle.plus;
			case MarkerType.TRIANGLE :
				return MarkerStyle.triangle;
			case MarkerType.BOX :
				return MarkerStyle.square;
			case MarkerType.CIRCLE :
				return MarkerStyle.circle;
			case MarkerType.ICON :
				return MarkerStyle.picture;
			case MarkerType.DIAMOND :
				return MarkerStyle.diamond;
			case MarkerType.STAR :
				return MarkerStyle.star;
			case MarkerType.CROSS :
				return MarkerStyle.x;
			default :
				return MarkerStyle.square;
		}
	}

	/**
	 * Compares the runtime class names of the design-time series. Any two that differ, such as a
	 * bar and a line series, make it a combination chart. Zero or one value definition gives
	 * false.
	 */
	protected boolean isCombinationChart( )
	{
		String firstSeriesName = null;
		for ( SeriesDefinition vsd : getValueSeriesDefinition( ) )
		{
			String currentSeriesName = vsd.getDesignTimeSeries( )
					.getClass( )
					.getName( );
			if ( firstSeriesName == null )
			{
				firstSeriesName = currentSeriesName;
			}
			else if ( !firstSeriesName.equals( currentSeriesName ) )
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Builds a placeholder chart: an optional title carrying the empty message, no border, and a
	 * single column plot with one category "a" and one series valued 0. The legend, tick labels
	 * and tick marks are hidden, so that in effect only the title shows.
	 */
	public void formatEmptyChart(
			com.obvivio.spreadsheet.impl.output.charts.Chart chartGraphic )
	{
		String message = getEmptyMessage( );
		if ( message != null )
		{
			chartGraphic.addTitle( message );
		}

		chartGraphic.getFormat( )
				.getBorderStyle( )
				.getFill( )
				.setNoFill( );
		ColumnPlot plot = chartGraphic.addColumnPlot( com.obvivio.spreadsheet.impl.output.charts.Factory.createValues( "a" ) ); //$NON-NLS-1$
		plot.addSeries( com.obvivio.spreadsheet.impl.output.charts.Factory.createValue( "", false ),
				com.obvivio.spreadsheet.impl.output.charts.Factory.createValues( "0" ) ); //$NON-NLS-1$
		chartGraphic.getLegend( ).setIncludeInLayout( false );
		plot.getCategoryAxis( ).setTickLabelPosition( TickLabelPosition.none );
		plot.getCategoryAxis( ).setMajorTickMark( TickMarkType.none );
		plot.getValueAxis( ).setTickLabelPosition( TickLabelPosition.none );
		plot.getValueAxis( ).setMajorTickMark( TickMarkType.none );
	}
}
