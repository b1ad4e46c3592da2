package com.obvivio.birt.chart.reportitem.excel;

import com.obvivio.birt.chart.reportitem.util.ActuateChartItemUtil;
import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.Currency;
import com.ibm.icu.util.ULocale;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.birt.chart.computation.DataPointHints;
import org.eclipse.birt.chart.computation.DataSetIterator;
import org.eclipse.birt.chart.computation.SeriesNameFormat;
import org.eclipse.birt.chart.computation.ValueFormatter;
import org.eclipse.birt.chart.exception.ChartException;
import org.eclipse.birt.chart.extension.datafeed.BubbleEntry;
import org.eclipse.birt.chart.factory.RunTimeContext;
import org.eclipse.birt.chart.log.ILogger;
import org.eclipse.birt.chart.log.Logger;
import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.ChartWithAxes;
import org.eclipse.birt.chart.model.attribute.AxisType;
import org.eclipse.birt.chart.model.attribute.DataPoint;
import org.eclipse.birt.chart.model.attribute.DataPointComponent;
import org.eclipse.birt.chart.model.attribute.DataPointComponentType;
import org.eclipse.birt.chart.model.attribute.DataType;
import org.eclipse.birt.chart.model.attribute.DateFormatDetail;
import org.eclipse.birt.chart.model.attribute.DateFormatSpecifier;
import org.eclipse.birt.chart.model.attribute.DateFormatType;
import org.eclipse.birt.chart.model.attribute.FormatSpecifier;
import org.eclipse.birt.chart.model.attribute.FractionNumberFormatSpecifier;
import org.eclipse.birt.chart.model.attribute.GroupingUnitType;
import org.eclipse.birt.chart.model.attribute.JavaDateFormatSpecifier;
import org.eclipse.birt.chart.model.attribute.JavaNumberFormatSpecifier;
import org.eclipse.birt.chart.model.attribute.Marker;
import org.eclipse.birt.chart.model.attribute.NumberFormatSpecifier;
import org.eclipse.birt.chart.model.attribute.SortOption;
import org.eclipse.birt.chart.model.component.Axis;
import org.eclipse.birt.chart.model.component.Series;
import org.eclipse.birt.chart.model.data.BubbleDataSet;
import org.eclipse.birt.chart.model.data.DataElement;
import org.eclipse.birt.chart.model.data.DataSet;
import org.eclipse.birt.chart.model.data.DateTimeDataElement;
import org.eclipse.birt.chart.model.data.DateTimeDataSet;
import org.eclipse.birt.chart.model.data.NumberDataElement;
import org.eclipse.birt.chart.model.data.NumberDataSet;
import org.eclipse.birt.chart.model.data.Query;
import org.eclipse.birt.chart.model.data.SeriesDefinition;
import org.eclipse.birt.chart.model.data.SeriesGrouping;
import org.eclipse.birt.chart.model.data.TextDataSet;
import org.eclipse.birt.chart.model.impl.ChartModelHelper;
import org.eclipse.birt.chart.model.type.BubbleSeries;
import org.eclipse.birt.chart.model.type.PieSeries;
import org.eclipse.birt.chart.reportitem.api.ChartCubeUtil;
import org.eclipse.birt.chart.reportitem.api.ChartItemUtil;
import org.eclipse.birt.chart.util.CDateTime;
import org.eclipse.birt.chart.util.ChartExpressionUtil;
import org.eclipse.birt.chart.util.ChartUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.api.script.IReportContext;
import org.eclipse.birt.report.item.crosstab.core.ICrosstabConstants;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabReportItemHandle;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabViewHandle;
import org.eclipse.birt.report.item.crosstab.core.de.DimensionViewHandle;
import org.eclipse.birt.report.item.crosstab.core.de.LevelViewHandle;
import org.eclipse.birt.report.model.api.ComputedColumnHandle;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.SortElementHandle;
import org.eclipse.birt.report.model.api.SortKeyHandle;
import org.eclipse.birt.report.model.api.TableGroupHandle;
import org.eclipse.birt.report.model.api.TableHandle;
import org.eclipse.birt.report.model.api.elements.DesignChoiceConstants;
import org.eclipse.birt.report.model.api.olap.CubeHandle;
import org.eclipse.birt.report.model.api.olap.MeasureHandle;

/**
 * A base class for Excel Chart export.
 */
public abstract class ExcelChartGenerator
{

	/**
	 * The options to indicate the chart's role in the report
	 */
	public static class ExcelChartOptions
	{

		/**
		 * Support for pivot
		 */
		public boolean bPivotSupported = true;

		/**
		 * If a cube query is used
		 */
		public boolean bCubeUsed = false;

		/**
		 * If this is old-style chart
		 */
		public boolean bOld = false;
	}

	/**
	 * Trace logger for this plugin.
	 */
	protected static final ILogger logger = Logger.getLogger( "com.obvivio.birt.chart.reportitem/trace" ); //$NON-NLS-1$

	protected static final int MAX_FORMULA_LENGTH = 1024;

	protected final Chart cm;

	protected SeriesDefinition bsd;
	protected List<SeriesDefinition> vsds;
	protected final RunTimeContext rtc;
	protected final ExcelChartOptions ecOptions;

	protected boolean bYOptional = false;
	protected boolean bEmbedded = false;
	protected boolean bPivotUsed = false;

	protected ExcelChartHelper helper;
	
	protected IReportContext reportContext = null;
	protected final ChartExpressionUtil.ExpressionCodec exprCodec = ChartModelHelper.instance( )
			.createExpressionCodec( );
	
	private static final CDateTime FIRST_DAY = new CDateTime( 1900, 1, 1 );

	protected ExcelChartGenerator( Chart cm, RunTimeContext rtc,
			ExcelChartOptions ecOptions )
	{
		this.cm = cm;
		this.rtc = rtc;
		this.ecOptions = ecOptions;
		
		// init() runs from this constructor, before any subclass field initializers or constructor
		// body. The getBaseSeriesDefinition and getValueSeriesDefinition overrides must not depend
		// on subclass state assigned there.
		init( );
	}

	/**
	 * Used to create a specific exporter
	 * 
	 * @param outputFormat The file format, "xls" means .xls file, otherwise, use
	 * .xlsx file
	 * @param cm The chart model
	 * @param rtc The RunTimeContext for this chart
	 * @param ecOptions The chart options for a detail chart
	 * @return The chart exporter for excel
	 */
	public static ExcelChartGenerator instance( String outputFormat, Chart cm,
			RunTimeContext rtc, ExcelChartOptions ecOptions )
	{
		ExcelChartGenerator ecg;
		// The comparison is exact and case-sensitive: "XLS" or any other value selects the .xlsx
		// exporter. A null format throws.
		if ( outputFormat.equals( "xls" ) ) //$NON-NLS-1$
		{
			// Create .xls exporter
			ecg = XlsChartGenerator.instance( cm, rtc, ecOptions );
		}
		else
		{
			// Create .xlsx exporter
			ecg = XlsxChartGenerator.instance( cm, rtc, ecOptions );
		}

		return ecg;
	}

	/**
	 * When this class is initialized, check if Data sets (embedded) is needed
	 */
	protected void init( )
	{
		boolean hasUnsupportedTypes = false;
		boolean hasGroup = false;
		boolean hasNonBinding = false;
		boolean hasComputedYExpr = false;
		SeriesGrouping seriesGrouping = getBaseSeriesDefinition( ).getGrouping( );
		if ( seriesGrouping != null )
		{
			hasGroup = seriesGrouping.isEnabled( )
					&& hasUnsupportedGroup( seriesGrouping );
		}

		if ( rtc.isSharingQuery( ) )
		{
			Query query = getBaseSeriesDefinition( )
					.getDesignTimeSeries( )
					.getDataDefinition( )
					.get( 0 );
			if ( query.isDefined( )
					&& !exprCodec.isBinding( query.getDefinition( ), true ) )
			{
				hasNonBinding = true;
			}
		}

		for ( SeriesDefinition vsd : getValueSeriesDefinition( ) )
		{
			Query yGroupingQuery = vsd.getQuery( );
			// A Y grouping query counts only if its definition is non-blank. Its grouping is
			// checked only while no blocking group has been found yet.
			if ( yGroupingQuery != null
					&& yGroupingQuery.getDefinition( ).trim( ).length( ) > 0 )
			{
				// At least one group of Y value is found
				bYOptional = true;

				// If no unsupported group is found yet, check the group of Y
				// value.
				if ( !hasGroup )
				{
					// Check if the grouping of this Y value is unsupported.
					hasGroup = hasUnsupportedGroup( yGroupingQuery.getGrouping( ) );

					// Check if this Y value is grouped by a category expression.
					hasGroup |= isYGroupAndCategorySame( yGroupingQuery );
				}
			}
			for ( Query query : vsd.getDesignTimeSeries( )
					.getDataDefinition( ) )
			{
				if ( !hasNonBinding
						&& rtc.isSharingQuery( )
						&& query.isDefined( )
						&& !exprCodec.isBinding( query.getDefinition( ), true ) )
				{
					hasNonBinding = true;
				}
				if ( !hasComputedYExpr
						&& !exprCodec.isBinding( query.getDefinition( ), false ) )
				{
					hasComputedYExpr = true;
				}
			}

			if ( !hasUnsupportedTypes
					&& ( vsd.getDesignTimeSeries( ) instanceof BubbleSeries || vsd.getDesignTimeSeries( ) instanceof PieSeries ) )
			{
				hasUnsupportedTypes = true;
			}
		}

		// Decision table. When pivot is supported and this is not an old-style chart, a cube or Y
		// grouping leads to a pivot table if no blocking case was found, and to embedded data
		// otherwise. With neither a cube nor Y grouping, both flags stay false and the formulas
		// point at result-set ranges. A shared query with non-binding or computed Y expressions
		// always forces embedded data.
		if ( ecOptions.bPivotSupported && !ecOptions.bOld )
		{
			boolean bECase = hasUnsupportedTypes||hasGroup
					|| hasNonBinding
					|| hasComputedYExpr;

			bPivotUsed = ( ecOptions.bCubeUsed || bYOptional ) && !bECase;
			bEmbedded = ( ecOptions.bCubeUsed || bYOptional ) && bECase;
			if ( rtc.isSharingQuery( )
					&& ( hasNonBinding || hasComputedYExpr ) )
			{
				bPivotUsed = false;
				bEmbedded = true;
			}
		}
		else
		{			
			bPivotUsed = false;
			bEmbedded = true;
		}
	}

	private boolean isYGroupAndCategorySame( Query yGroupingQuery )
	{
		for ( Series categorySerie : getBaseSeriesDefinition( ).getRunTimeSeries( ) )
		{
			for ( Query query : categorySerie.getDataDefinition( ) )
			{
				// The Y grouping definition must match a category query definition exactly.
				if ( yGroupingQuery.getDefinition( )
						.equals( query.getDefinition( ) ) )
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Gets whether the grouping is unsupported on exporting.
	 */
	private boolean hasUnsupportedGroup( SeriesGrouping group )
	{
		// A null grouping is never unsupported.
		if ( group != null )
		{
			// If group interval > 1
			if ( group.getGroupingInterval( ) > 1 )
			{
				return true;
			}

			// Unsupported group type
			if ( group.getGroupType( ).getValue( ) == DataType.DATE_TIME )
			{
				return true;
			}

			// Unsupported combination of group type and group unit
			if ( group.getGroupType( ).getValue( ) == DataType.TEXT
					&& group.getGroupingUnit( ).getValue( ) == GroupingUnitType.STRING_PREFIX )
			{
				return true;
			}
		}

		return false;
	}

	protected abstract SeriesDefinition getBaseSeriesDefinition( );

	protected abstract List<SeriesDefinition> getValueSeriesDefinition( );

	/**
	 * Sets the helper
	 * 
	 * @param helper
	 */
	public void setUp( ExcelChartHelper helper )
	{
		this.helper = helper;
	}

	/**
	 * Finds out all of real used bindings for export.
	 * 
	 * @return real used bindings for export
	 * @throws BirtException
	 */
	public final Set<String> getUsedBindings( ) throws BirtException
	{
		Set<String> usedBindings = new HashSet<String>( );

		SeriesDefinition bsd = getBaseSeriesDefinition( );
		// Only the first runtime base series and its first query contribute the X binding. Every
		// query of every value series is added.
		Series xSeries = bsd.getRunTimeSeries( ).get( 0 );
		usedBindings.add( exprCodec.getFullBindingName( xSeries.getDataDefinition( )
				.get( 0 ).getDefinition( ) ) );
		for ( SeriesDefinition vsd : getValueSeriesDefinition( ) )
		{
			for ( Series vs : vsd.getRunTimeSeries( ) )
			{
				for ( Query query : vs.getDataDefinition( ) )
				{
					usedBindings.add( getQueryExpr( query, bsd, vsd ) );
				}
			}
		}

		return usedBindings;
	}

	/**
	 * If embedded data range is needed
	 * 
	 * @return
	 */
	public final boolean isEmbeddedDataUsed( )
	{
		return bEmbedded;
	}

	/**
	 * Indicates if worksheet pivot table is being used
	 * 
	 * @return
	 */
	public final boolean isPivotChart( )
	{
		return ecOptions.bPivotSupported && bPivotUsed;
	}

	/**
	 * Indicates if pivot table is supported in Excel
	 * 
	 * @return
	 */
	public final boolean isPivotSupported( )
	{
		return ecOptions.bPivotSupported;
	}

	/**
	 * 
	 * @param modelHandle
	 * @return
	 */
	public boolean isExcelChartSupported( ExtendedItemHandle modelHandle )
	{
		String javaHandlerClass = modelHandle.getEventHandlerClass( );
		// A chart with a Java event handler is reported as unsupported.
		if ( javaHandlerClass != null && javaHandlerClass.length( ) > 0 )
		{
			return false;
		}

		// At most have two axes, one for primary axis, one for auxiliary axis
		if ( cm instanceof ChartWithAxes )
		{
			// More than two value axes on the first base axis cannot be exported.
			int yAxisCount = ( (ChartWithAxes) cm ).getAxes( ).get( 0 ).getAssociatedAxes( )
					.size( );
			if ( yAxisCount > 2 )
			{
				return false;
			}
		}

		// Check if there is a calculated member and reference to it directly.
		if ( ecOptions.bCubeUsed )
		{
			for ( SeriesDefinition vsd : getValueSeriesDefinition( ) )
			{
				Query measureQuery = vsd.getDesignTimeSeries( )
						.getDataDefinition( )
						.get( 0 );
				if ( !measureQuery.isDefined( ) )
				{
					// An undefined measure query is skipped; the value series after it are still
					// checked for calculated measures.
					continue;
				}
				String measureExpr = exprCodec.getFullBindingName( measureQuery.getDefinition( ) );
				ComputedColumnHandle binding = findBindingByName( modelHandle,
						measureExpr );
				if ( binding != null )
				{
					ChartItemUtil.loadExpression( exprCodec, binding );
					if ( exprCodec.isMeasureExpresion( ) )
					{
						CubeHandle cubeHandle = ActuateChartItemUtil.getBindingCubeHandle( modelHandle );
						for ( MeasureHandle measure : ChartCubeUtil.getAllMeasures( cubeHandle ) )
						{
							if ( measure.getName( )
									.equals( exprCodec.getMeasureName( ) ) )
							{
								if ( measure.isCalculated( ) )
								{
									// This can switch the generator to embedded data after init().
									// It therefore changes what the formula methods return if they
									// are called afterwards.
									bEmbedded = true;
									bPivotUsed = false;
								}

								break;
							}
						}
					}
				}
			}
		}

		return true;
	}

	/**
	 * Indicate if the current chart is support Multiple groups
	 */
	protected final boolean hasOptionalGroup( )
	{
		return bYOptional;
	}

	/**
	 * Gets chart model
	 * 
	 * @return
	 */
	protected Chart getChart( )
	{
		return cm;
	}

	/**
	 * Gets the size of array
	 */
	protected int getArraySize( Object obj )
	{
		// Null or any other array type gives 0.
		if ( obj instanceof Object[] )
		{
			return ( (Object[]) obj ).length;
		}
		if ( obj instanceof double[] )
		{
			return ( (double[]) obj ).length;
		}
		if ( obj instanceof int[] )
		{
			return ( (int[]) obj ).length;
		}
		if ( obj instanceof float[] )
		{
			return ( (float[]) obj ).length;
		}

		return 0;
	}

	/**
	 * Gets the measure name in chart DOM sheet according to query definition.
	 * 
	 * @param handle
	 * @param measureQuery
	 * @return
	 */
	protected String getPivotMeasureName( ExtendedItemHandle handle,
			Query measureQuery )
	{
		String measureExpr = exprCodec.getFullBindingName( measureQuery.getDefinition( ) );
		if ( ecOptions.bCubeUsed )
		{
			// With a cube, a measure binding maps to the measure name plus "@Cube", and a missing
			// binding uses the escaped query definition. Without a cube, the full binding name is
			// returned unchanged.
			ComputedColumnHandle binding = findBindingByName( handle,
					measureExpr );
			if ( binding != null )
			{
				ChartItemUtil.loadExpression( exprCodec, binding );
				if ( exprCodec.isMeasureExpresion( ) )
				{
					// Get the designated measure name
					measureExpr = exprCodec.getMeasureName( ) + "@Cube";
				}
			}
			// Without a binding, the escaped query definition is used
			else
			{
				measureExpr = ChartUtil.escapeSpecialCharacters( measureQuery.getDefinition( ) );
			}
		}

		return measureExpr;
	}

	/**
	 * Converts SDK data element to double data
	 * 
	 * @param de
	 * @param isPercent
	 * @return
	 */
	protected final double convertDataElement( DataElement de, boolean isPercent )
	{
		if ( de instanceof NumberDataElement )
		{
			double value = ( (NumberDataElement) de ).getValue( );
			// Converts to percent format
			if ( isPercent && this instanceof XlsxChartGenerator )
			{
				value /= 100.;
			}

			return value;
		}
		else if ( de instanceof DateTimeDataElement )
		{
			CDateTime cd = (( DateTimeDataElement) de).getValueAsCDateTime( );

			// The value is the day difference from FIRST_DAY plus 2. For example, a date ten days
			// after FIRST_DAY yields 12.
			return CDateTime.computeDifference( cd,
					FIRST_DAY,
					Calendar.DATE,
					true ) + 2; // compute days offset then plus 2 days offset
		}

		return Double.NaN;
	}
	
	/**
	 * Generates data point hints for one series
	 * 
	 * @param valueSeries The series to export
	 * @param bDataOnly If true, no format specifiers are used
	 * @return the data point hints of the series
	 * @throws ChartException
	 */
	protected final List<DataPointHints> generateSeriesDataPointHints( Series valueSeries, boolean bDataOnly )
			throws ChartException
	{
		List<DataPointHints> ldp = new ArrayList<DataPointHints>( );

		List<Series> bss = getBaseSeriesDefinition( ).getRunTimeSeries( );
		if ( bss == null || bss.isEmpty( ) || valueSeries.getDataSet( ) == null )
		{
			return ldp;
		}

		DataPoint dp = valueSeries.getDataPoint( );
		FormatSpecifier fsBase = null, fsOrthognal = null, fsSeries = null;
		if ( !bDataOnly )
		{
			// A missing base or orthogonal format falls back to the base or owning series
			// definition's format. A missing series-value format stays null.
			for ( DataPointComponent dpc : dp.getComponents( ) )
			{
				switch ( dpc.getType( ).getValue( ) )
				{
					case DataPointComponentType.BASE_VALUE:
						fsBase = dpc.getFormatSpecifier( );
						if ( fsBase == null )
						{
							fsBase = getBaseSeriesDefinition( ).getFormatSpecifier( );
						}
						break;
					case DataPointComponentType.ORTHOGONAL_VALUE:
						fsOrthognal = dpc.getFormatSpecifier( );
						if ( fsOrthognal == null
								&& valueSeries.eContainer( ) instanceof SeriesDefinition )
						{
							fsOrthognal = ( (SeriesDefinition) valueSeries.eContainer( ) ).getFormatSpecifier( );
						}
						break;
					case DataPointComponentType.SERIES_VALUE:
						fsSeries = dpc.getFormatSpecifier( );
						break;
				}
			}
		}

		DataSetIterator categoryIterator = new DataSetIterator( bss.get( 0 )
				.getDataSet( ) );
		DataSetIterator valueIterator = new DataSetIterator( valueSeries.getDataSet( ) );
		int i = 0;
		// Iteration stops at the shorter of the category and value data sets, so extra values have
		// no hint.
		while ( categoryIterator.hasNext( ) && valueIterator.hasNext( ) )
		{
			ldp.add( new DataPointHints( categoryIterator.next( ),
					valueIterator.next( ),
					valueSeries.getSeriesIdentifier( ),
					null,
					dp,
					fsBase,
					fsOrthognal,
					fsSeries,
					null,
					i,
					null,
					0,
					rtc ) );
			i++;
		}

		return ldp;
	}

	/**
	 * Generates data list or ranges of category axis
	 * 
	 * @param resultSet result set
	 * @param xSeries
	 * @param bOptionalGroup Is group of X value provided by another group of Y
	 *            value
	 * @param bCategoryGroup Is group of X value provided by chart category
	 *            series
	 * @return expression string
	 * @throws ChartException
	 */
	protected String generateXValueFormula( ExcelChartResultSet resultSet,
			Series xSeries, boolean bOptionalGroup, boolean bCategoryGroup )
			throws ChartException
	{
		// Use data ranges of the result set if neither embedded data nor
		// pivot table is used.
		if ( !isEmbeddedDataUsed( ) && !isPivotChart( ) )
		{
			long count = resultSet.getRowCount( );
			if ( count == 0 )
			{
				return "";
			}

			String expression = xSeries.getDataDefinition( )
					.get( 0 ).getDefinition( );
			expression = exprCodec.getFullBindingName( expression );

			// A single row always uses one direct range, even with an optional group. With more
			// rows and an optional group, the code falls through to inline data.
			if ( count == 1 )
			{
				return resultSet.getDataRange( expression );
			}
			else if ( !bOptionalGroup )
			{
				if ( bCategoryGroup )
				{
					return generateDataRangesForGroup( resultSet,
							expression,
							resultSet.getGroupLevelOfXValue( expression,
									exprCodec ) );
				}
				else
				{
					return resultSet.getDataRange( expression );
				}
			}
		}

		// Format fallback: the X axis format comes first. Next comes a default built from the
		// category grouping, and then a date format chosen from the computed date-time unit. If
		// none of these applies, the data is written unformatted.
		FormatSpecifier fs = null;
		if ( getChart( ) instanceof ChartWithAxes )
		{
			Axis xAxis = ( (ChartWithAxes) getChart( ) ).getAxes( )
					.get( 0 );
			fs = xAxis.getFormatSpecifier( );
			if ( fs == null )
			{
				if ( xAxis.isCategoryAxis( ) && bCategoryGroup )
				{
					fs = ChartUtil.createDefaultFormat( xAxis.getSeriesDefinitions( )
							.get( 0 ).getGrouping( ) );
				}
			}
		}
		else if ( bCategoryGroup )
		{
			SeriesGrouping baseSg = getBaseSeriesDefinition( ).getGrouping( );
			fs = ChartUtil.createDefaultFormat( baseSg );
		}

		Object defaultDateFormat = null;

		if ( fs == null )
		{
			int iDateTimeUnit = ChartUtil.computeDateTimeCategoryUnit( cm,
					new DataSetIterator( xSeries.getDataSet( ) ) );
			if ( iDateTimeUnit != 0 )
			{
				defaultDateFormat = ( new ChartUtil.CacheDateFormat( rtc.getULocale( ) ) ).get( iDateTimeUnit );
			}
		}

		return generateDataRangesByData( xSeries.getDataSet( ),
				0,
				fs,
				defaultDateFormat );
	}

	/**
	 * Generates Y value formula
	 * 
	 * @param resultSet Executed result set metadata
	 * @param ySeries The value series
	 * @param valueSeriesExpr Expression of the value series
	 * @param iQueryIndex Query index of value series or optional series
	 * @param bOptionalGroup Is group of X value provided by another group of Y
	 *            value
	 * @param bCategoryGroup Is group of X value provided by chart category
	 *            series
	 * @throws ChartException
	 */
	protected String generateYValueFormula(
			ExcelChartResultSet resultSet, Series ySeries, String valueSeriesExpr,
			int iQueryIndex, boolean bOptionalGroup, boolean bCategoryGroup )
			throws ChartException
	{
		// Use data ranges of the result set if neither embedded data nor
		// pivot table is used.
		if ( !isEmbeddedDataUsed( ) && !isPivotChart( ) )
		{
			// The binding name is only resolved for result-set ranges. The inline path reads the
			// series data set directly.
			valueSeriesExpr = exprCodec.getFullBindingName( valueSeriesExpr );
			long count = resultSet.getRowCount( );
			if ( count == 0 )
			{
				return "";
			}
			else if ( count == 1 )
			{
				return resultSet.getDataRange( valueSeriesExpr );
			}
			else if ( !bOptionalGroup )
			{
				if ( bCategoryGroup )
				{
					return generateDataRangesForGroup( resultSet,
							valueSeriesExpr,
							resultSet.getGroupLevelOfYValue( valueSeriesExpr,
									exprCodec ) );
				}
				else
				{
					return resultSet.getDataRange( valueSeriesExpr );
				}
			}
		}

		// Otherwise the data is written inline.
		return generateDataRangesByData( ySeries.getDataSet( ),
				iQueryIndex,
				null,
				null );
	}

	/**
	 * Generates a series of data for one axis.
	 * 
	 * @param dataset data series
	 * @param iQueryIndex The query index; for bubble data, 0 selects the value,
	 *            otherwise the size is used
	 * @param fs Format specifier used for date-time values
	 * @param oCachedJavaFormatter Cached date formatter used for date-time
	 *            values
	 * @return Some thing like {"2006-11-11","2006-11-11",...,"2007-01-02"}
	 * @throws ChartException
	 */
	private String generateDataRangesByData( DataSet dataset,
			int iQueryIndex, FormatSpecifier fs, Object oCachedJavaFormatter )
			throws ChartException
	{
		StringBuffer buffer = new StringBuffer( );
		buffer.append( '{' );

		DataSetIterator iterator = new DataSetIterator( dataset );
		int i = 0;
		while ( iterator.hasNext( ) )
		{
			if ( i > 0 )
			{
				buffer.append( ',' );
			}

			if ( dataset instanceof TextDataSet )
			{
				buffer.append( '\"' );
				buffer.append( iterator.nextText( ) );
				buffer.append( '\"' );
			}
			// Number
			else if ( dataset instanceof NumberDataSet )
			{
				// A null number is written as 0, so the list keeps one entry per data point.
				Number obj = (Number) iterator.next( );
				buffer.append( obj == null ? 0 : obj.doubleValue( ) );
			}
			// DateTime
			else if ( dataset instanceof DateTimeDataSet )
			{
				buffer.append( '"' );
				Calendar calendar = iterator.nextDateTime( );
				if ( calendar != null )
				{
					buffer.append( ValueFormatter.format( calendar,
							fs,
							rtc.getULocale( ),
							oCachedJavaFormatter ) );
				}
				else
				{
					buffer.append( "" );
				}
				buffer.append( '"' );
			}
			else if ( dataset instanceof BubbleDataSet )
			{
				BubbleEntry entry = (BubbleEntry) iterator.nextObject( );

				if ( entry == null )
				{
					buffer.append( 0 );
				}
				else
				{
					// For bubble data, query index 0 writes the value (0 if it is null). Any other
					// index writes the size.
					buffer.append( ( iQueryIndex == 0 ) ? ( entry.getValue( ) == null ? "0"
							: entry.getValue( ).toString( ) )
							: Double.valueOf( entry.getSize( ) ) );
				}
			}
			// OtherDataSet
			else
			{
				// A null value becomes 0 only for the .xls generator. Elsewhere StringBuffer
				// appends the text null.
				Object value = iterator.next( );
				buffer.append( value == null
						&& this instanceof XlsChartGenerator ? Integer.valueOf( 0 )
						: value );
			}

			i++;
		}

		buffer.append( '}' );

		return buffer.toString( );
	}

	/**
	 * Generates a list of the first value of each group. As a formula, it
	 * should not exceed 1024 characters.
	 */
	private String generateDataRangesForGroup( ExcelChartResultSet resultSet,
			String expression, int groupLevel )
	{
		StringBuffer buffer = new StringBuffer( );

		long count = resultSet.getRowCount( );
		// Only the first row of each group is written. The loop then jumps to the row after the
		// group's last row (breaks[1] + 1), so each group adds one range. For example, groups at
		// rows 0-2 and 3-5 give the ranges for rows 0 and 3.
		for ( long i = 0; i < count; ) 
		{
			long[] breaks = resultSet.getGroupBreaks( i, groupLevel );
			String newData = resultSet.getDataRange( expression,
					breaks[0],
					breaks[0] );

			// The check counts the separating comma even for the first entry, and it runs before
			// that comma is appended. For example, with a buffer of 1000 characters and a new
			// entry of 23 characters, 1000 + 23 + 1 = 1024 is not below MAX_FORMULA_LENGTH, so the
			// loop stops. All later groups are dropped and only a warning is logged.
			if ( buffer.length( ) + newData.length( ) + 1 >= MAX_FORMULA_LENGTH )
			{
				logger.log( ILogger.WARNING,
						"Too long formula is not supported in Excel. Some data will be filtered to display chart correctly." ); //$NON-NLS-1$

				break;
			}
			
			if ( i > 0 )
			{
				buffer.append( ',' );
			}
			buffer.append( newData );
			
			i = breaks[1];
			i++;
		}

		return buffer.toString( );
	}

	protected String getQueryExpr( Query query, SeriesDefinition bsd,
			SeriesDefinition vsd ) throws ChartException
	{
		// With a non-shared query and an aggregate on the value series, the generated binding name
		// is used in place of the query's own binding.
		if ( !rtc.isSharingQuery( )
				&& ChartUtil.getAggregateFuncExpr( vsd, bsd, query ) != null )
		{
			return ChartUtil.generateBindingNameOfValueSeries( query,
					vsd,
					bsd );
		}
		else
		{
			return exprCodec.getFullBindingName( query.getDefinition( ) );
		}
	}

	/**
	 * Finds a ComputedColumnHandle with the name from ExtendedItemHandle.
	 * 
	 * @param handle
	 * @param name
	 * @return
	 */
	protected ComputedColumnHandle findBindingByName(
			ExtendedItemHandle handle, String name )
	{
		// The first binding whose name matches exactly is returned. If none matches, null is
		// returned.
		Iterator<ComputedColumnHandle> iterator = ChartItemUtil.getAllColumnBindingsIterator( handle );
		while ( iterator.hasNext( ) )
		{
			ComputedColumnHandle cch = iterator.next( );
			if ( cch.getName( ).equals( name ) )
			{
				return cch;
			}
		}

		return null;
	}

	/**
	 * Returns the empty message if it is shown.
	 * 
	 * @return
	 */
	protected String getEmptyMessage( )
	{
		// When a chart is present, its empty message object must not be null.
		if ( cm != null && cm.getEmptyMessage( ).isVisible( ) )
		{
			return cm.getEmptyMessage( ).getCaption( ).getValue( );
		}
		return null;
	}

	/**
	 * Gets Series name from series definition.
	 * 
	 * @param series
	 * @return
	 */
	protected String getSeriesName( Series series )
	{
		Object oValue = series.getSeriesIdentifier( );
		String seriesName = null;

		if ( oValue != null )
		{
			// Name format fallback: the legend format comes first, then a default from the first
			// value series' grouping. Next comes the series name format of the owning definition,
			// and finally a plain string value. A null result becomes an empty string.
			FormatSpecifier fs = cm.getLegend( ).getFormatSpecifier( );
			if ( fs == null )
			{
				SeriesGrouping yopSg = getValueSeriesDefinition( ).get( 0 ).getQuery( )
						.getGrouping( );
				if ( yopSg != null )
				{
					fs = ChartUtil.createDefaultFormat( yopSg );
				}
			}

			if ( fs == null )
			{
				if ( series.eContainer( ) instanceof SeriesDefinition )
				{
					SeriesNameFormat snFormat = SeriesNameFormat.getSeriesNameFormat( (SeriesDefinition) series.eContainer( ),
							rtc.getULocale( ),
							!ecOptions.bCubeUsed
									|| ChartItemUtil.isKeepCubeHierarchyOnSeries( cm ) );
					seriesName = snFormat.format( oValue );
				}
				else
				{
					seriesName = ChartUtil.stringValue( oValue );
				}
			}
			else
			{
				try
				{
					seriesName = ValueFormatter.format( oValue,
							fs,
							rtc.getULocale( ),
							null );
				}
				catch ( ChartException e )
				{
					// If formatting fails, the error is only logged and the name ends up empty.
					logger.log( e );
				}
			}

			if ( seriesName != null && seriesName.length( ) >= 0 )
			{
				seriesName = rtc.externalizedMessage( seriesName );
			}
		}

		if ( seriesName == null )
		{
			seriesName = ""; //$NON-NLS-1$
		}

		return seriesName;
	}

	/**
	 * Finds percentage format from the first percent setting in the series
	 */
	protected FormatSpecifier findPercentageFormatFromDP( Series series )
	{
		for ( DataPointComponent dpc : series.getDataPoint( )
				.getComponents( ) )
		{
			if ( dpc.getType( ) == DataPointComponentType.PERCENTILE_ORTHOGONAL_VALUE_LITERAL )
			{
				return dpc.getFormatSpecifier( );
			}
		}

		return null;
	}

	/**
	 * Returns if it is percentage sub type.
	 */
	protected boolean isPercentSubtype( )
	{
		if ( cm instanceof ChartWithAxes )
		{
			// Only the first value axis of the first base axis decides whether the chart is a
			// percent subtype.
			return ( (ChartWithAxes) cm ).getAxes( )
					.get( 0 ).getAssociatedAxes( ).get( 0 ).isPercent( );
		}

		return false;
	}

	/**
	 * Converts a BIRT number pattern to an Excel number pattern
	 * 
	 * @param fs
	 * @return
	 */
	protected final String convertNumberFormat( FormatSpecifier fs )
	{
		return convertNumberFormat( fs, false );
	}

	/**
	 * Converts a BIRT number pattern to an Excel number pattern
	 * 
	 * @param fs
	 * @param isPercent Indicates if it formats as percent.
	 * @return
	 */
	protected final String convertNumberFormat( FormatSpecifier fs,
			boolean isPercent )
	{
		if ( fs instanceof NumberFormatSpecifier )
		{
			NumberFormatSpecifier nfs = (NumberFormatSpecifier) fs;
			// A multiplier cannot be expressed in the Excel pattern
			if ( nfs.getMultiplier( ) != 0 && nfs.getMultiplier( ) != 1 )
			{
				return null;
			}

			// For example, 2 fraction digits, isPercent and prefix "$" give "$"0.00% with the
			// prefix quoted.
			int digits = nfs.getFractionDigits( );
			final StringBuilder pattern = new StringBuilder( "0" ); //$NON-NLS-1$
			if ( digits > 0 )
			{
				pattern.append( '.' );
			}
			for ( int i = 0; i < digits; i++ )
			{
				pattern.append( '0' );
			}
			if ( isPercent )
			{
				pattern.append( '%' );
			}
			// Add prefix
			if ( nfs.getPrefix( ) != null
					&& nfs.getPrefix( ).trim( ).length( ) > 0 )
			{
				pattern.insert( 0, "\"" + nfs.getPrefix( ) + "\"" ); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// Add suffix
			if ( nfs.getSuffix( ) != null
					&& nfs.getSuffix( ).trim( ).length( ) > 0 )
			{
				pattern.append( "\"" + nfs.getSuffix( ) + "\"" ); //$NON-NLS-1$ //$NON-NLS-2$
			}

			return pattern.toString( );
		}
		else if ( fs instanceof JavaNumberFormatSpecifier )
		{
			JavaNumberFormatSpecifier nfs = (JavaNumberFormatSpecifier) fs;
			return escapeFormatPattern( nfs.getPattern( ) );
		}
		else if ( fs instanceof FractionNumberFormatSpecifier )
		{
			FractionNumberFormatSpecifier nfs = (FractionNumberFormatSpecifier) fs;
			// Use '100' as a denominator.
			StringBuilder pattern = new StringBuilder( "?/100" ); //$NON-NLS-1$
			// Set default format if numerator value is positive.
			if ( nfs.getNumerator( ) > 0 )
			{
				pattern = new StringBuilder( "0.##" ); //$NON-NLS-1$
			}
			else if ( nfs.isSetFractionDigits( ) )
			{
				pattern = new StringBuilder( "/" ); //$NON-NLS-1$
				int digits = nfs.getFractionDigits( );
				for ( int i = 0; i < digits; i++ )
				{
					pattern.insert( 0, '?' );
					pattern.append( '?' );
				}
			}
			// Add prefix
			if ( nfs.getPrefix( ) != null
					&& nfs.getPrefix( ).trim( ).length( ) > 0 )
			{
				pattern.insert( 0, "\"" + nfs.getPrefix( ) + "\"" ); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// Add suffix
			if ( nfs.getSuffix( ) != null
					&& nfs.getSuffix( ).trim( ).length( ) > 0 )
			{
				pattern.append( "\"" + nfs.getSuffix( ) + "\"" ); //$NON-NLS-1$ //$NON-NLS-2$
			}

			return pattern.toString( );
		}
		else if ( fs instanceof DateFormatSpecifier )
		{
			DateFormatSpecifier dfs = (DateFormatSpecifier) fs;
			String pattern = null;
			boolean isDateTime = dfs.getDetail( ) == DateFormatDetail.DATE_TIME_LITERAL;
			int javaType = convertDateTimeJavaType( dfs );
			DateFormat df = isDateTime ? SimpleDateFormat.getDateTimeInstance( javaType,
					javaType,
					rtc.getULocale( ) ) : SimpleDateFormat.getDateInstance( javaType,
					rtc.getULocale( ) );
			if ( df instanceof SimpleDateFormat )
			{
				SimpleDateFormat sdf = (SimpleDateFormat) df;
				pattern = sdf.toLocalizedPattern( );
			}
			if ( pattern != null )
			{
				return convertDateTimeFormatPattern( pattern, rtc.getULocale( ) );
			}
		}
		else if ( fs instanceof JavaDateFormatSpecifier )
		{
			JavaDateFormatSpecifier dfs = (JavaDateFormatSpecifier) fs;

			String pattern = dfs.getPattern( );
			// This tag is not supported in Date Format class, change it to tag
			// 'M'.
			if ( pattern != null )
			{
				// The replaced pattern is written back into the specifier, so the chart model
				// keeps the pattern with M in place of Q.
				dfs.setPattern( pattern.replace( "Q", "M" ) ); //$NON-NLS-1$ //$NON-NLS-2$
			}

			return convertDateTimeFormatPattern( escapeFormatPattern( dfs.getPattern( ) ),
					rtc.getULocale( ) );
		}

		return null;
	}

	/**
	 * Converts Java pattern to Excel pattern.
	 * 
	 * @param pattern
	 * @return
	 */
	private String convertDateTimeFormatPattern( String pattern,
			ULocale locale )
	{
		// Each replacement runs on the result of the one before, so the longer runs of E must be
		// replaced first. If the single E were replaced first, EEEE would become twelve d
		// characters. After EEEE becomes dddd, the later steps find no E left in that run.
		String newPattern = helper.localizeDateTimeFormat( pattern, locale );

		/*
		 * Logic format 'E' cannot covert to Excel format directly.
		 */
		newPattern = newPattern.replaceAll( "EEEE", "dddd" ); //$NON-NLS-1$//$NON-NLS-2$
		newPattern = newPattern.replaceAll( "EEE", "ddd" ); //$NON-NLS-1$//$NON-NLS-2$

		// Excel doesn't support 'EE'.
		newPattern = newPattern.replaceAll( "EE", "ddd" ); //$NON-NLS-1$//$NON-NLS-2$
		// If specifies only one letter, also maps to 'ddd'.
		newPattern = newPattern.replaceAll( "E", "ddd" ); //$NON-NLS-1$//$NON-NLS-2$

		return newPattern;
	}

	/**
	 * Converts the chart date format type to a Java date format style.
	 * 
	 * @param fs
	 * @return
	 */
	private static final int convertDateTimeJavaType( DateFormatSpecifier fs )
	{
		// Any value not listed falls back to FULL through the default label.
		switch ( fs.getType( ).getValue( ) )
		{
			default:
			case DateFormatType.FULL :
				return DateFormat.FULL;
			case DateFormatType.LONG :
				return DateFormat.LONG;
			case DateFormatType.MEDIUM :
				return DateFormat.MEDIUM;
			case DateFormatType.SHORT :
				return DateFormat.SHORT;
		}
	}

	/**
	 * Escapes Excel format pattern
	 * 
	 * @param pattern
	 * @return
	 */
	private String escapeFormatPattern( String pattern )
	{
		/* Escape some special characters */
		pattern = pattern.replaceAll( "\\[", "\\\\[" ); //$NON-NLS-1$ //$NON-NLS-2$
		pattern = pattern.replaceAll( "\\]", "\\\\]" ); //$NON-NLS-1$ //$NON-NLS-2$
		pattern = pattern.replaceAll( "\\\"", "\\\\\"" ); //$NON-NLS-1$ //$NON-NLS-2$
		// The currency sign U+00A4 is replaced with the symbol of the context locale's currency.
		if ( pattern.indexOf( '\u00A4' ) >= 0 )
		{
			String currencySymbol = Currency.getInstance( rtc.getULocale( ) )
					.getSymbol( );
			pattern = pattern.replace( "\u00A4", currencySymbol ); //$NON-NLS-1$
		}

		return pattern;
	}

	/**
	 * Converts symbol size to Excel unit
	 * 
	 * @return
	 */
	protected final int convertMarkerSize( Marker marker )
	{
		// For example, a marker size of 4 becomes 8.
		return marker.getSize( ) * 2;
	}

	/**
	 * Checks whether expression is same and defined.
	 * 
	 * @param expr
	 * @param query
	 * @return true if expression is same and defined otherwise false
	 */
	protected boolean isSameExpression( String expr, Query query )
	{
		if ( query != null && query.isDefined( ) )
		{
			// decode() replaces the shared codec state. Callers must read values from exprCodec
			// right after their own decode or loadExpression call.
			exprCodec.decode( query.getDefinition( ) );

			return exprCodec.getExpression( ).equals( expr );
		}

		return false;
	}

	/**
	 * Gets sort key from handle.
	 * 
	 * @param sort
	 * @return sort key if found otherwise null
	 */
	@SuppressWarnings( "rawtypes" )
	protected String getSortKey( Object sort )
	{
		if ( sort instanceof SortKeyHandle )
		{
			return ( (SortKeyHandle) sort ).getKey( );
		}
		else if ( sort instanceof SortElementHandle )
		{
			return ( (SortElementHandle) sort ).getKey( );
		}
		else if ( sort instanceof TableGroupHandle )
		{
			return ( (TableGroupHandle) sort ).getKeyExpr( );
		}

		return null;
	}

	/**
	 * Gets sort direction from handle.
	 * 
	 * @param sort
	 * @return descending if the direction is "desc", otherwise ascending
	 */
	@SuppressWarnings( "rawtypes" )
	protected SortOption getSortDirection( Object sort )
	{
		String strSort = null;
		if ( sort instanceof SortKeyHandle )
		{
			strSort = ( (SortKeyHandle) sort ).getDirection( );
		}
		else if ( sort instanceof SortElementHandle )
		{
			strSort = ( (SortElementHandle) sort ).getDirection( );
		}
		else if ( sort instanceof TableGroupHandle )
		{
			strSort = ( (TableGroupHandle) sort ).getSortDirection( );
		}

		// Only the exact text "desc" gives descending. Null or any other value gives ascending.
		if ( DesignChoiceConstants.SORT_DIRECTION_DESC.equals( strSort ) )
		{
			return SortOption.DESCENDING_LITERAL;
		}
		else
		{
			return SortOption.ASCENDING_LITERAL;
		}
	}

	/**
	 * Gets sort of multiple view.
	 * 
	 * @param handle
	 * @return the sort list of multiple view
	 * @throws BirtException
	 */
	@SuppressWarnings( "rawtypes" )
	protected List<Object> getSortsInMultiView( DesignElementHandle handle )
			throws BirtException
	{
		List<Object> sorts = new ArrayList<Object>( );

		// The handle's container and that container's own container must exist.
		DesignElementHandle multiContainer = handle.getContainer( )
				.getContainer( );
		if ( multiContainer instanceof TableHandle )
		{
			// Get column sort.
			for ( Iterator iterator = ( (TableHandle) multiContainer ).sortsIterator( ); iterator.hasNext( ); )
			{
				Object sort = iterator.next( );
				sorts.add( sort );
			}

			// Get group sort.
			List<TableGroupHandle> groups = ( (TableHandle) multiContainer ).getGroups( )
					.getContents( );
			for ( TableGroupHandle tableGroup : groups )
			{
				sorts.add( tableGroup );
				for ( Iterator iterator = tableGroup.sortsIterator( ); iterator.hasNext( ); )
				{
					Object sort = iterator.next( );
					sorts.add( sort );
				}
			}
		}
		else if ( multiContainer instanceof ExtendedItemHandle )
		{
			// An extended item here is treated as a crosstab. Any other report item causes a class
			// cast failure.
			CrosstabReportItemHandle xtab = (CrosstabReportItemHandle) ( (ExtendedItemHandle) multiContainer ).getReportItem( );

			// Row axis sorts are added before column axis sorts.
			addXtabSorts( sorts, xtab, ICrosstabConstants.ROW_AXIS_TYPE );
			addXtabSorts( sorts, xtab, ICrosstabConstants.COLUMN_AXIS_TYPE );
		}

		return sorts;
	}

	/**
	 * Gets dimension sort of crosstab.
	 * 
	 * @param sorts
	 * @param xtab
	 * @param axisType
	 */
	@SuppressWarnings( "rawtypes" )
	private void addXtabSorts( List<Object> sorts,
			CrosstabReportItemHandle xtab, int axisType )
	{
		CrosstabViewHandle xtabView = xtab.getCrosstabView( axisType );
		if ( xtabView != null )
		{
			for ( int dimIndex = 0; dimIndex < xtabView.getDimensionCount( ); dimIndex++ )
			{
				DimensionViewHandle dim = xtabView.getDimension( dimIndex );
				if ( dim != null )
				{
					for ( int levelIndex = 0; levelIndex < dim.getLevelCount( ); levelIndex++ )
					{
						LevelViewHandle level = dim.getLevel( levelIndex );
						for ( Iterator iterator = level.sortsIterator( ); iterator.hasNext( ); )
						{
							sorts.add( iterator.next( ) );
						}
					}
				}
			}
		}
	}
	
	/**
	 * Determine if the axis type is category
	 * @param axis
	 * @return true is category axis 
	 */
	protected final boolean isCategoryAxis( Axis axis )
	{
		return axis.isCategoryAxis( ) || ( axis.getType( ).getValue( ) == AxisType.TEXT );
	}
	
    public void setReportContext(IReportContext reportContext)
    {
        this.reportContext = reportContext;
    }
}
