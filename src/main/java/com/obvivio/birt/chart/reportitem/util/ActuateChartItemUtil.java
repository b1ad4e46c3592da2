package com.obvivio.birt.chart.reportitem.util;

import com.obvivio.birt.chart.reportitem.util.ChartDrillUtil.DrillInfo;
import com.obvivio.birt.chart.reportitem.util.ChartDrillUtil.LinkedDataSetDrillUtil;
import com.obvivio.birt.report.model.api.DataMartDataSetHandle;
import com.obvivio.birt.report.model.api.LinkedDataModelCubeHandle;
import com.ibm.icu.util.ULocale;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.birt.chart.computation.DataSetIterator;
import org.eclipse.birt.chart.computation.ValueFormatter;
import org.eclipse.birt.chart.exception.ChartException;
import org.eclipse.birt.chart.factory.RunTimeContext;
import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.impl.ChartModelHelper;
import org.eclipse.birt.chart.model.attribute.DataType;
import org.eclipse.birt.chart.model.attribute.ExtendedProperty;
import org.eclipse.birt.chart.model.attribute.SortOption;
import org.eclipse.birt.chart.model.component.Series;
import org.eclipse.birt.chart.model.data.Query;
import org.eclipse.birt.chart.model.data.SeriesDefinition;
import org.eclipse.birt.chart.model.data.SeriesGrouping;
import org.eclipse.birt.chart.model.data.impl.QueryImpl;
import org.eclipse.birt.chart.model.util.ChartDefaultValueUtil;
import org.eclipse.birt.chart.model.util.DefaultValueProvider;
import org.eclipse.birt.chart.reportitem.api.ChartCubeUtil;
import org.eclipse.birt.chart.reportitem.api.ChartItemUtil;
import org.eclipse.birt.chart.reportitem.api.ChartReportItemHelper;
import org.eclipse.birt.chart.util.ChartExpressionUtil.ExpressionCodec;
import org.eclipse.birt.chart.util.ChartUtil;
import org.eclipse.birt.data.engine.api.IBaseExpression;
import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.report.engine.api.IRenderOption;
import org.eclipse.birt.report.engine.api.script.IReportContext;
import org.eclipse.birt.report.engine.content.IContent;
import org.eclipse.birt.report.engine.extension.IReportItemPresentationInfo;
import org.eclipse.birt.report.model.api.ComputedColumnHandle;
import org.eclipse.birt.report.model.api.DataSetHandle;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.ModuleHandle;
import org.eclipse.birt.report.model.api.MultiViewsHandle;
import org.eclipse.birt.report.model.api.PropertyHandle;
import org.eclipse.birt.report.model.api.ReportItemHandle;
import org.eclipse.birt.report.model.api.ReportItemThemeHandle;
import org.eclipse.birt.report.model.api.SortKeyHandle;
import org.eclipse.birt.report.model.api.core.IAccessControl;
import org.eclipse.birt.report.model.api.elements.DesignChoiceConstants;
import org.eclipse.birt.report.model.api.olap.CubeHandle;
import org.eclipse.birt.report.model.api.olap.DimensionHandle;
import org.eclipse.birt.report.model.api.olap.HierarchyHandle;
import org.eclipse.birt.report.model.api.olap.LevelHandle;

/**
 * Static helpers of the chart report item: binding and linked-data-model lookups, chart-model
 * properties, drill state and levels, image-map values, data sorting, default series, themes and
 * the viewer context.
 */
public class ActuateChartItemUtil implements ActuateChartReportItemConstants
{

	/**
	 * App-context (or render-option) keys that tell which viewer shows the report. Each is on when
	 * its value is Boolean.TRUE or the string "true".
	 */
	public static final String IPORTAL_ENABLED_FLAG = "EnableIPortalFlag"; //$NON-NLS-1$
	public static final String IV_ENABLED_FLAG = "EnableIVFlag"; //$NON-NLS-1$
	public static final String DA_ENABLED_FLAG = "EnableDAFlag"; //$NON-NLS-1$
	public static final String BRS_ENABLED_FLAG = "EnableBRSFlag"; //$NON-NLS-1$

	/**
	 * Chart extended properties; "true" enables drilling on the category or on the optional Y
	 * series grouping.
	 */
	public static final String EXTENDED_PROPERTY_DRILL_CATEGORY = "enable.drill.category"; //$NON-NLS-1$
	public static final String EXTENDED_PROPERTY_DRILL_SERIES = "enable.drill.series"; //$NON-NLS-1$

	/**
	 * Timeout of the server-side SVG conversion in milliseconds when none is set.
	 */
	public static final long DEFAULT_CONVERT_TO_IMAGE_TIME_OUT = 12000;

	private static final Pattern THEME_TYPE_HEAD = Pattern.compile( "^<type>(\\d+)</type>" ); //$NON-NLS-1$

	/**
	 * @param itemHandle
	 * @return the cube bound directly, through a reference or through the container, or null. It
	 *         never asks ChartReportItemHelper, whose project subclass delegates here.
	 */
	public static CubeHandle getBindingCubeHandle( ReportItemHandle itemHandle )
	{
		return ChartCubeUtil.getBindingCube( itemHandle );
	}

	/**
	 * @param itemHandle
	 * @return the data set bound directly, through a reference or through the container, or null.
	 *         It never asks ChartReportItemHelper, whose project subclass delegates here.
	 */
	public static DataSetHandle getBindingDataSetHandle( ReportItemHandle itemHandle )
	{
		return ChartItemUtil.getBindingDataSet( itemHandle );
	}

	/**
	 * Checks if there are binding errors: the bindings must hold at least one dimension and one
	 * measure. A linked data model reads them with the item's own expression codec.
	 * 
	 * @param handle
	 * @param columnBindings
	 * @return true when the bindings are complete
	 */
	public static boolean checkCubeBindings( ExtendedItemHandle handle,
			Iterator<ComputedColumnHandle> columnBindings )
	{
		if ( !isUsingLinkedDataModel( handle ) )
		{
			return ChartCubeUtil.checkColumnbindingForCube( columnBindings );
		}
		// Not through ChartReportItemHelper.instance( ): the project's helper delegates here.
		ExpressionCodec exprCodec = ChartModelHelper.instance( )
				.createExpressionCodec( );
		boolean hasDimension = false;
		boolean hasMeasure = false;
		while ( columnBindings.hasNext( ) )
		{
			ChartItemUtil.loadExpression( exprCodec, columnBindings.next( ) );
			hasDimension |= exprCodec.isDimensionExpresion( );
			hasMeasure |= exprCodec.isMeasureExpresion( );
		}
		return hasDimension && hasMeasure;
	}

	/**
	 * @param handle
	 * @return true if the bound cube is a linked-data-model cube
	 */
	public static boolean isUsingLinkedCube( ReportItemHandle handle )
	{
		return handle != null
				&& getBindingCubeHandle( handle ) instanceof LinkedDataModelCubeHandle;
	}

	/**
	 * @param handle
	 * @return true if the bound data set, possibly inherited, is a linked (data-mart) data set
	 */
	public static boolean isUsingLinkedDataSet( ReportItemHandle handle )
	{
		return handle != null
				&& getBindingDataSetHandle( handle ) instanceof DataMartDataSetHandle;
	}

	/**
	 * @param handle
	 * @return true if the item's own data set is a linked data set, not one reached through a
	 *         container or a reference
	 */
	public static boolean isUsingLinkedDataSetDirectly( ReportItemHandle handle )
	{
		return handle != null
				&& handle.getDataSet( ) instanceof DataMartDataSetHandle;
	}

	/**
	 * @param handle
	 * @return true if the item uses a linked cube or a linked data set
	 */
	public static boolean isUsingLinkedDataModel( ReportItemHandle handle )
	{
		return isUsingLinkedCube( handle ) || isUsingLinkedDataSet( handle );
	}

	/**
	 * Same rule as the base presentation's sharing-query flag: the chart refers to another item's
	 * data, sits in a multi-view or inherits its container's groups, and the referred item is no
	 * chart.
	 * 
	 * @param handle
	 * @return true if the chart shares the query of its container or of another item
	 */
	public static boolean isSharingCubeQuery( ExtendedItemHandle handle )
	{
		return ( handle.getDataBindingReference( ) != null
				|| handle.getContainer( ) instanceof MultiViewsHandle
				|| ChartItemUtil.isChartInheritGroups( handle ) )
				&& !ChartItemUtil.isChartHandle( ChartItemUtil.getReportItemReference( handle ) );
	}

	/**
	 * @param src
	 * @param newName
	 * @return a copy of the binding under the new name
	 * @throws DataException
	 */
	public static IBinding copyBinding( IBinding src, String newName )
			throws DataException
	{
		IBinding binding = new Binding( newName );
		binding.setExpression( src.getExpression( ) );
		binding.setDataType( src.getDataType( ) );
		binding.setAggrFunction( src.getAggrFunction( ) );
		for ( Object aggregateOn : src.getAggregatOns( ) )
		{
			binding.addAggregateOn( (String) aggregateOn );
		}
		for ( Object argument : src.getArguments( ) )
		{
			binding.addArgument( (IBaseExpression) argument );
		}
		binding.setFilter( src.getFilter( ) );
		binding.setExportable( src.exportable( ) );
		binding.setDisplayName( src.getDisplayName( ) );
		binding.setTimeFunction( src.getTimeFunction( ) );
		return binding;
	}

	/**
	 * @param cm
	 * @return true if drilling is enabled on the category
	 */
	public static boolean checkDrillCategoryState( Chart cm )
	{
		return ChartItemUtil.getBooleanProperty( cm,
				EXTENDED_PROPERTY_DRILL_CATEGORY,
				false );
	}

	/**
	 * @param cm
	 * @return true if drilling is enabled on the optional Y series grouping
	 */
	public static boolean checkDrillSeriesState( Chart cm )
	{
		return ChartItemUtil.getBooleanProperty( cm,
				EXTENDED_PROPERTY_DRILL_SERIES,
				false );
	}

	/**
	 * Checks the cube level behind a cube-binding expression such as data["LEVEL"].
	 * 
	 * @param handle
	 * @param expr
	 * @param isDrillUp
	 * @return true if the level has a previous level (drill up) or a next level (drill down) in the
	 *         default hierarchy of its dimension
	 */
	public static boolean checkDimensionLevels( ExtendedItemHandle handle,
			String expr, boolean isDrillUp )
	{
		CubeHandle cube = getBindingCubeHandle( handle );
		if ( cube == null || ChartUtil.isEmpty( expr ) )
		{
			return false;
		}
		ChartReportItemHelper helper = ChartReportItemHelper.instance( );
		ExpressionCodec exprCodec = helper.createExpressionCodec( handle );
		String bindingName = exprCodec.getCubeBindingName( expr, false );
		for ( Iterator<ComputedColumnHandle> iter = ChartItemUtil.getAllColumnBindingsIterator( handle ); iter.hasNext( ); )
		{
			ComputedColumnHandle cch = iter.next( );
			if ( !cch.getName( ).equals( bindingName ) )
			{
				continue;
			}
			helper.loadExpression( exprCodec, cch );
			String[] levelNames = exprCodec.getLevelNames( );
			if ( levelNames == null || levelNames.length < 2 )
			{
				return false;
			}
			DimensionHandle dimension = cube.getDimension( levelNames[0] );
			if ( dimension == null )
			{
				return false;
			}
			HierarchyHandle hierarchy = dimension.getDefaultHierarchy( );
			LevelHandle level = hierarchy.getLevel( levelNames[1] );
			if ( level == null )
			{
				return false;
			}
			return isDrillUp ? level.getIndex( ) > 0
					: level.getIndex( ) + 1 < hierarchy.getLevelCount( );
		}
		return false;
	}

	/**
	 * Checks a drill info: a cube level for a cube-bound chart, otherwise the date grouping of a
	 * linked data set.
	 * 
	 * @param handle
	 * @param info
	 * @param isDrillUp
	 * @return true if there is a level to drill to in that direction
	 */
	public static boolean checkDimensionLevels( ExtendedItemHandle handle,
			DrillInfo info, boolean isDrillUp )
	{
		if ( info == null || ChartUtil.isEmpty( info.getExpression( ) ) )
		{
			return false;
		}
		if ( getBindingCubeHandle( handle ) != null )
		{
			return checkDimensionLevels( handle, info.getExpression( ), isDrillUp );
		}
		if ( !isUsingLinkedDataSet( handle ) )
		{
			return false;
		}
		int level = LinkedDataSetDrillUtil.getDrillLevel( info.getGrouping( ) );
		return isDrillUp ? level > 0 : level >= 0
				&& level < LinkedDataSetDrillUtil.DRILL_ATTRIBUTES.length - 1;
	}

	/**
	 * @param cm
	 * @return the definition of the first query of the base series, or null
	 */
	public static String getCategoryExpression( Chart cm )
	{
		SeriesDefinition sd = getCategorySeriesDefinition( cm );
		if ( sd == null )
		{
			return null;
		}
		List<Query> queries = sd.getDesignTimeSeries( ).getDataDefinition( );
		return queries.isEmpty( ) ? null : queries.get( 0 ).getDefinition( );
	}

	/**
	 * @param cm
	 * @param handle
	 * @return the drill info of the category: its expression and grouping
	 */
	public static DrillInfo getCategoryExpression( Chart cm,
			ExtendedItemHandle handle )
	{
		DrillInfo info = new DrillInfo( true );
		info.setExpression( getCategoryExpression( cm ) );
		SeriesDefinition sd = getCategorySeriesDefinition( cm );
		info.setGrouping( sd == null ? null : sd.getGrouping( ) );
		return info;
	}

	/**
	 * @param cm
	 * @return the optional Y grouping expression of the first value series definition, or null
	 */
	public static String getSeriesExpression( Chart cm )
	{
		Query query = getSeriesQuery( cm );
		return query == null ? null : query.getDefinition( );
	}

	/**
	 * @param cm
	 * @param handle
	 * @return the drill info of the optional Y series grouping: its expression and grouping
	 */
	public static DrillInfo getSeriesExpression( Chart cm,
			ExtendedItemHandle handle )
	{
		DrillInfo info = new DrillInfo( false );
		Query query = getSeriesQuery( cm );
		info.setExpression( query == null ? null : query.getDefinition( ) );
		info.setGrouping( query == null ? null : query.getGrouping( ) );
		return info;
	}

	private static SeriesDefinition getCategorySeriesDefinition( Chart cm )
	{
		List<SeriesDefinition> sds = cm == null ? null
				: ChartUtil.getBaseSeriesDefinitions( cm );
		return sds == null || sds.isEmpty( ) ? null : sds.get( 0 );
	}

	private static Query getSeriesQuery( Chart cm )
	{
		List<SeriesDefinition> sds = cm == null ? null
				: ChartUtil.getAllOrthogonalSeriesDefinitions( cm );
		return sds == null || sds.isEmpty( ) ? null : sds.get( 0 ).getQuery( );
	}

	/**
	 * @param cm
	 *            chart holding its runtime series
	 * @param locale
	 * @return the distinct non-null category values, formatted with the category format, in order
	 * @throws ChartException
	 */
	public static Set<String> getCategoryValues( Chart cm, ULocale locale )
			throws ChartException
	{
		Set<String> values = new LinkedHashSet<String>( );
		for ( SeriesDefinition sd : ChartUtil.getBaseSeriesDefinitions( cm ) )
		{
			for ( Series series : sd.getRunTimeSeries( ) )
			{
				DataSetIterator iter = new DataSetIterator( series.getDataSet( ) );
				while ( iter.hasNext( ) )
				{
					addFormatted( values, iter.next( ), sd, locale );
				}
			}
		}
		return values;
	}

	/**
	 * @param cm
	 *            chart holding its runtime series
	 * @param locale
	 * @return the distinct values of the optional Y series grouping (the runtime series
	 *         identifiers), formatted with the series format, in order; empty without that grouping
	 * @throws ChartException
	 */
	public static Set<String> getSeriesValues( Chart cm, ULocale locale )
			throws ChartException
	{
		Set<String> values = new LinkedHashSet<String>( );
		for ( SeriesDefinition sd : ChartUtil.getAllOrthogonalSeriesDefinitions( cm ) )
		{
			if ( !ChartItemUtil.isYGroupingDefined( sd ) )
			{
				continue;
			}
			for ( Series series : sd.getRunTimeSeries( ) )
			{
				addFormatted( values, series.getSeriesIdentifier( ), sd, locale );
			}
		}
		return values;
	}

	/**
	 * Adds the value formatted with the series definition's format; a null value is left out.
	 */
	private static void addFormatted( Set<String> values, Object value,
			SeriesDefinition sd, ULocale locale ) throws ChartException
	{
		if ( value != null )
		{
			values.add( ValueFormatter.format( value,
					sd.getFormatSpecifier( ),
					locale,
					null ) );
		}
	}

	/**
	 * Joins the values for an HTML attribute: each value has &amp;, &lt;, &gt;, &quot; and ' escaped.
	 * 
	 * @param values
	 * @param separator
	 * @return the joined values, empty for no value
	 */
	public static String flattenSet( Set<String> values, String separator )
	{
		StringBuilder sb = new StringBuilder( );
		for ( String value : values )
		{
			if ( sb.length( ) > 0 )
			{
				sb.append( separator );
			}
			sb.append( value.replace( "&", "&amp;" ) //$NON-NLS-1$ //$NON-NLS-2$
					.replace( "<", "&lt;" ) //$NON-NLS-1$ //$NON-NLS-2$
					.replace( ">", "&gt;" ) //$NON-NLS-1$ //$NON-NLS-2$
					.replace( "\"", "&quot;" ) //$NON-NLS-1$ //$NON-NLS-2$
					.replace( "'", "&#39;" ) ); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return sb.toString( );
	}

	/**
	 * @param cm
	 * @return true if the category drops the cube hierarchy and groups date-time values, the case
	 *         in which the query helper groups a linked data set on date attributes
	 */
	public static boolean notKeepHierarchyOnCategoryWithDateType( Chart cm )
	{
		SeriesDefinition sd = getCategorySeriesDefinition( cm );
		return sd != null
				&& !ChartItemUtil.isKeepCubeHierarchyOnCategory( cm )
				&& ChartItemUtil.isBaseGroupingDefined( sd )
				&& sd.getGrouping( ).getGroupType( ) == DataType.DATE_TIME_LITERAL;
	}

	/**
	 * @param cm
	 * @return true if the optional Y series grouping drops the cube hierarchy and groups date-time
	 *         values
	 */
	public static boolean notKeepHierarchyOnSeriesWithDateType( Chart cm )
	{
		List<SeriesDefinition> sds = ChartUtil.getAllOrthogonalSeriesDefinitions( cm );
		if ( sds.isEmpty( ) || !ChartItemUtil.isYGroupingDefined( sds.get( 0 ) ) )
		{
			return false;
		}
		SeriesGrouping grouping = sds.get( 0 ).getQuery( ).getGrouping( );
		return !ChartItemUtil.isKeepCubeHierarchyOnSeries( cm )
				&& grouping != null
				&& grouping.getGroupType( ) == DataType.DATE_TIME_LITERAL;
	}

	/**
	 * Adds the sort keys of the item's "sort" property to the chart model: the first key on the
	 * optional Y grouping expression sorts the value series definitions, the first other key sorts
	 * the category.
	 * 
	 * @param handle
	 * @param cm
	 */
	public static void updateChartDataSorting( ExtendedItemHandle handle,
			Chart cm )
	{
		PropertyHandle sorts = handle.getPropertyHandle( "sort" ); //$NON-NLS-1$
		if ( sorts == null )
		{
			return;
		}
		String seriesExpr = getSeriesExpression( cm );
		boolean categorySorted = false;
		boolean seriesSorted = false;
		for ( Iterator<?> iter = sorts.iterator( ); iter.hasNext( ); )
		{
			SortKeyHandle key = (SortKeyHandle) iter.next( );
			String expr = key.getKey( );
			boolean onSeries = expr != null && expr.equals( seriesExpr );
			if ( ChartUtil.isEmpty( expr )
					|| ( onSeries ? seriesSorted : categorySorted ) )
			{
				continue;
			}
			SortOption sorting = DesignChoiceConstants.SORT_DIRECTION_DESC.equals( key.getDirection( ) ) ? SortOption.DESCENDING_LITERAL
					: SortOption.ASCENDING_LITERAL;
			List<SeriesDefinition> sds = onSeries ? ChartUtil.getAllOrthogonalSeriesDefinitions( cm )
					: ChartUtil.getBaseSeriesDefinitions( cm );
			for ( SeriesDefinition sd : sds )
			{
				sd.setSorting( sorting );
				sd.setSortKey( QueryImpl.create( expr ) );
			}
			if ( onSeries )
			{
				seriesSorted = true;
			}
			else
			{
				categorySorted = true;
			}
		}
	}

	/**
	 * @param cm
	 *            the chart, or null
	 * @param key
	 * @param defaultValue
	 * @return the extended property read as a boolean, or the default when the chart or the
	 *         property is missing
	 */
	public static boolean getBooleanProperty( Chart cm, String key,
			boolean defaultValue )
	{
		return ChartItemUtil.getBooleanProperty( cm, key, defaultValue );
	}

	/**
	 * @param cm
	 *            the chart, or null
	 * @param key
	 * @param defaultValue
	 * @return the extended property, or the default when the chart or the property is missing
	 */
	public static String getStringProperty( Chart cm, String key,
			String defaultValue )
	{
		ExtendedProperty property = cm == null ? null
				: ChartUtil.getExtendedProperty( cm, key );
		return property == null ? defaultValue : property.getValue( );
	}

	/**
	 * @param cm
	 * @return true for the doughnut chart type
	 */
	public static boolean isDoughnutChart( Chart cm )
	{
		return "Doughnut Chart".equals( cm.getType( ) ); //$NON-NLS-1$
	}

	/**
	 * @param series
	 * @return the key that matches series of the same kind: the class name without "Impl"
	 */
	public static String getSeriesID( Series series )
	{
		String name = series.getClass( ).getSimpleName( );
		return name.endsWith( "Impl" ) ? name.substring( 0, name.length( ) - 4 ) //$NON-NLS-1$
				: name;
	}

	/**
	 * @param defCm
	 *            the default-value chart
	 * @return its value series keyed by series ID, the first of each kind
	 */
	public static Map<String, Series> getDefValueSeriesInstanceMap( Chart defCm )
	{
		Map<String, Series> map = new LinkedHashMap<String, Series>( );
		for ( SeriesDefinition sd : ChartUtil.getAllOrthogonalSeriesDefinitions( defCm ) )
		{
			for ( Series series : sd.getSeries( ) )
			{
				String id = getSeriesID( series );
				if ( !map.containsKey( id ) )
				{
					map.put( id, series );
				}
			}
		}
		return map;
	}

	/**
	 * @param refSeries
	 * @param defSeriesMap
	 *            default series by series ID, or null
	 * @return the default series of the same kind, never null
	 */
	public static Series findDefValueSeriesInstance( Series refSeries,
			Map<String, Series> defSeriesMap )
	{
		Series series = defSeriesMap == null ? null
				: defSeriesMap.get( getSeriesID( refSeries ) );
		if ( series == null )
		{
			series = ChartDefaultValueUtil.getDefaultSeries( refSeries );
		}
		return series == null ? DefaultValueProvider.defSeries( ) : series;
	}

	/**
	 * @param themeData
	 *            theme custom values starting with "&lt;type&gt;N&lt;/type&gt;"
	 * @return N, or ID_INVALID_TYPE when the head is missing
	 */
	public static int getChartThemeTypeID( String themeData )
	{
		Matcher m = themeData == null ? null
				: THEME_TYPE_HEAD.matcher( themeData );
		if ( m == null || !m.find( ) )
		{
			return ID_INVALID_TYPE;
		}
		try
		{
			return Integer.parseInt( m.group( 1 ) );
		}
		catch ( NumberFormatException e )
		{
			return ID_INVALID_TYPE;
		}
	}

	/**
	 * @param handle
	 *            a theme, or null
	 * @return true for a chart model theme
	 */
	public static boolean isChartModelTheme( ReportItemThemeHandle handle )
	{
		return handle != null
				&& getChartThemeTypeID( handle.getCustomValues( ) ) == ID_CHART_THEME_TYPE;
	}

	/**
	 * @param handle
	 *            a theme, or null
	 * @return true for a JS chart theme
	 */
	public static boolean isChartJSTheme( ReportItemThemeHandle handle )
	{
		return handle != null && isChartJSTheme( handle.getCustomValues( ) );
	}

	/**
	 * @param customValues
	 * @return true if the theme custom values hold a JS chart theme
	 */
	public static boolean isChartJSTheme( String customValues )
	{
		return getChartThemeTypeID( customValues ) == ID_CHART_JS_THEME_TYPE;
	}

	/**
	 * @param handle
	 * @return true for a theme of the chart report item
	 */
	public static boolean isChartReportItemThemeHandle(
			ReportItemThemeHandle handle )
	{
		return CHART_THEME_TYPE.equals( handle.getType( ) );
	}

	/**
	 * @param module
	 * @return the chart report-item themes visible from the module, libraries included
	 */
	@SuppressWarnings("unchecked")
	public static List<ReportItemThemeHandle> getAllReportItemThemeHandleList(
			ModuleHandle module )
	{
		return module.getVisibleReportItemThemes( IAccessControl.ARBITARY_LEVEL,
				CHART_THEME_TYPE );
	}

	/**
	 * @param handle
	 * @return true if the item's "outputFormat" property is "JS", in any case
	 */
	public static boolean isJSType( ExtendedItemHandle handle )
	{
		Object outputFormat = handle.getProperty( "outputFormat" ); //$NON-NLS-1$
		return outputFormat instanceof String
				&& JS_OUTPUT_FORMAT.equalsIgnoreCase( (String) outputFormat );
	}

	/**
	 * @param context
	 *            report context, or null
	 * @return true if the report is shown in the portal viewer (key IPORTAL_ENABLED_FLAG)
	 */
	public static boolean isiPortalEnabled( IReportContext context )
	{
		return isFlagSet( context, IPORTAL_ENABLED_FLAG );
	}

	/**
	 * @param context
	 *            report context, or null
	 * @return true if the report is shown in the interactive viewer (key IV_ENABLED_FLAG)
	 */
	public static boolean isIVEnabled( IReportContext context )
	{
		return isFlagSet( context, IV_ENABLED_FLAG );
	}

	/**
	 * @param context
	 *            report context, or null
	 * @return true if the report is shown in the DA viewer (key DA_ENABLED_FLAG)
	 */
	public static boolean isDAEnabled( IReportContext context )
	{
		return isFlagSet( context, DA_ENABLED_FLAG );
	}

	/**
	 * @param context
	 *            report context, or null
	 * @return true if the report is shown in the BRS viewer (key BRS_ENABLED_FLAG)
	 */
	public static boolean isBRSEnabled( IReportContext context )
	{
		return isFlagSet( context, BRS_ENABLED_FLAG );
	}

	/**
	 * The app context is read first, then the render options.
	 */
	private static boolean isFlagSet( IReportContext context, String key )
	{
		if ( context == null )
		{
			return false;
		}
		Map<?, ?> appContext = context.getAppContext( );
		Object value = appContext == null ? null : appContext.get( key );
		IRenderOption renderOption = context.getRenderOption( );
		if ( value == null && renderOption != null )
		{
			value = renderOption.getOption( key );
		}
		return "true".equalsIgnoreCase( String.valueOf( value ) ); //$NON-NLS-1$
	}

	/**
	 * @param context
	 * @param info
	 * @return the bookmark of the chart's content, escaped for a single-quoted JS string; empty when
	 *         there is none
	 */
	public static String getHTMLBookmark( IReportContext context,
			IReportItemPresentationInfo info )
	{
		IContent content = info == null ? null : info.getExtendedItemContent( );
		String bookmark = content == null ? null : content.getBookmark( );
		if ( bookmark == null )
		{
			return ""; //$NON-NLS-1$
		}
		return bookmark.replace( "\\", "\\\\" ) //$NON-NLS-1$ //$NON-NLS-2$
				.replace( "'", "\\'" ) //$NON-NLS-1$ //$NON-NLS-2$
				.replace( "\r", "\\r" ) //$NON-NLS-1$ //$NON-NLS-2$
				.replace( "\n", "\\n" ); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param relPath
	 *            path of a viewer web resource
	 * @param context
	 *            report context, or null
	 * @return the path under the render option's app base URL, else under the context path of the
	 *         HTTP request, else the path itself
	 */
	public static String getAbsoluteURL( String relPath, IReportContext context )
	{
		String base = null;
		if ( context != null && context.getRenderOption( ) != null )
		{
			base = context.getRenderOption( ).getAppBaseURL( );
		}
		Object request = context == null ? null
				: context.getHttpServletRequest( );
		if ( ChartUtil.isEmpty( base ) && request != null )
		{
			try
			{
				// The servlet API is not on the class path, so the request is read reflectively.
				base = (String) request.getClass( )
						.getMethod( "getContextPath" ) //$NON-NLS-1$
						.invoke( request );
			}
			catch ( Exception e )
			{
				base = null;
			}
		}
		if ( ChartUtil.isEmpty( base ) )
		{
			return relPath;
		}
		return base.endsWith( "/" ) ? base + relPath : base + '/' + relPath; //$NON-NLS-1$
	}

	/**
	 * @param rtc
	 * @return the state BIRT_CHART_CONVERT_TO_IMAGE_TIME_OUT in milliseconds (a number or a numeric
	 *         string), or DEFAULT_CONVERT_TO_IMAGE_TIME_OUT
	 */
	public static long getChartConvertToImageTimeOut( RunTimeContext rtc )
	{
		Object value = rtc == null ? null
				: rtc.getState( ChartItemUtil.BIRT_CHART_CONVERT_TO_IMAGE_TIME_OUT );
		if ( value instanceof Number )
		{
			return ( (Number) value ).longValue( );
		}
		if ( value instanceof String )
		{
			try
			{
				return Long.parseLong( ( (String) value ).trim( ) );
			}
			catch ( NumberFormatException e )
			{
				// not a number: the default applies
			}
		}
		return DEFAULT_CONVERT_TO_IMAGE_TIME_OUT;
	}
}
