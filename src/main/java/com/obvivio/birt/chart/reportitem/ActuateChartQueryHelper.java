/*
 * Builds the data-engine query groups for a chart report item by extending the base chart query
 * helper. The constructor records whether the chart can drill and indexes the item's column
 * bindings by name. Category and optional Y groupings on date-time data can replace the base
 * single group with date-attribute groups: an optional Year group, then the unit's own attribute.
 * This happens when drilling is possible, or when the item uses a linked data set directly and
 * cube hierarchy is not kept. Those groups are kept in per-axis lists, and the sort overrides bind
 * sorting on every listed group. The summary-query check also honours an extended summarize-data
 * property.
 */
package com.obvivio.birt.chart.reportitem;

import com.obvivio.birt.chart.reportitem.util.ActuateChartItemUtil;
import com.obvivio.birt.chart.reportitem.util.ActuateChartReportItemConstants;
import com.obvivio.birt.chart.reportitem.util.ChartDrillUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.chart.exception.ChartException;
import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.attribute.DataType;
import org.eclipse.birt.chart.model.attribute.GroupingUnitType;
import org.eclipse.birt.chart.model.component.Axis;
import org.eclipse.birt.chart.model.data.SeriesDefinition;
import org.eclipse.birt.chart.model.data.SeriesGrouping;
import org.eclipse.birt.chart.reportitem.ChartBaseQueryHelper;
import org.eclipse.birt.chart.reportitem.ChartReportItemUtil;
import org.eclipse.birt.chart.reportitem.api.ChartItemUtil;
import org.eclipse.birt.chart.reportitem.api.ChartReportItemHelper;
import org.eclipse.birt.chart.util.ChartExpressionUtil;
import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.api.querydefn.BaseQueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.GroupDefinition;
import org.eclipse.birt.report.data.adapter.api.IModelAdapter;
import org.eclipse.birt.report.model.api.ComputedColumnHandle;
import org.eclipse.birt.report.model.api.Expression;
import org.eclipse.birt.report.model.api.ExpressionType;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.ReportItemHandle;

public class ActuateChartQueryHelper extends ChartBaseQueryHelper {

	/**
	 * Computed once in each constructor and read by both grouping overrides to choose the
	 * date-drill path.
	 */
	private boolean canDrill = false;
	/**
	 * Column bindings of the report item keyed by name, filled by mapBindings; addGroupDef
	 * resolves a grouping expression to its binding through this map.
	 */
	private Map<String, ComputedColumnHandle> bindingMap = new HashMap<String, ComputedColumnHandle>( );
	/**
	 * Category groups appended by addGroupDef in the order they were added to the query; nothing
	 * in this class removes entries, so a non-empty list makes bindSortOnCategorySeries ignore the
	 * group it is given.
	 */
	private List<GroupDefinition> categoryGDList = new ArrayList<GroupDefinition>( );
	/**
	 * Optional Y groups appended by addGroupDef, read by bindSortOnOptionalY the same way the
	 * category list is read.
	 */
	private List<GroupDefinition> optionalYGDList = new ArrayList<GroupDefinition>( );

	public ActuateChartQueryHelper( ReportItemHandle handle,
			Chart cm,
			IModelAdapter modelAdapter ) {
		super( handle, cm, modelAdapter );
		// Runs after super because it reads the inherited handle and chart model fields; the cast
		// throws ClassCastException unless the handle is an ExtendedItemHandle.
		canDrill = ChartDrillUtil.canDrill( (ExtendedItemHandle) fReportItemHandle,
				fChartModel );
		mapBindings( handle );
	}

	public ActuateChartQueryHelper( ReportItemHandle handle,
			Chart cm,
			IModelAdapter modelAdapter,
			boolean bCreateBindingForExpression ) {
		super( handle, cm, modelAdapter, bCreateBindingForExpression );
		canDrill = ChartDrillUtil.canDrill( (ExtendedItemHandle) fReportItemHandle,
				fChartModel );
		mapBindings( handle );
	}

	/**
	 * A later binding with a name already in the map replaces the earlier one.
	 */
	private void mapBindings( ReportItemHandle handle ) {
		Iterator<ComputedColumnHandle> iter = handle.columnBindingsIterator( );
		while ( iter.hasNext( ) ) {
			ComputedColumnHandle cch = iter.next( );
			bindingMap.put( cch.getName( ), cch );
		}
	}

	/**
	 * Returns null without a base grouping. The drill path needs canDrill plus a date-time type
	 * with a non-string unit. The linked-data-set path needs date-time data with cube hierarchy
	 * not kept. Everything else goes to the base method; for example, linked data, DATE_TIME and
	 * MONTHS with hierarchy kept returns the base group.
	 */
	@Override
	protected GroupDefinition createCategoryGrouping( BaseQueryDefinition query,
			SeriesDefinition baseSD ) {
		if ( ChartReportItemUtil.isBaseGroupingDefined( baseSD ) ) {
			DataType dataType = baseSD.getGrouping( ).getGroupType( );
			GroupingUnitType groupUnit = baseSD.getGrouping( )
					.getGroupingUnit( );
			// Assumes the base design-time series has at least one data definition; the first one
			// supplies the expression whose binding is grouped.
			String baseExpr = baseSD.getDesignTimeSeries( )
					.getDataDefinition( )
					.get( 0 ).getDefinition( );
			if ( canDrill && isDateDrill( dataType,
					groupUnit ) ) {
				return addGroupDef( true,
						query,
						baseExpr,
						baseSD.getGrouping( ),
						ChartItemUtil.isKeepCubeHierarchyOnCategory( fChartModel ),
						categoryGDList );
			}
			else if ( ActuateChartItemUtil.isUsingLinkedDataSetDirectly( fReportItemHandle ) ) {
				if ( dataType == DataType.DATE_TIME_LITERAL ) {
					if ( ChartItemUtil.isKeepCubeHierarchyOnCategory( fChartModel ) )
						return super.createCategoryGrouping( query, baseSD );
					else
						return addGroupDef( true,
								query,
								baseExpr,
								baseSD.getGrouping( ),
								ChartItemUtil.isKeepCubeHierarchyOnCategory( fChartModel ),
								categoryGDList );
				}
			}
			return super.createCategoryGrouping( query, baseSD );
		}
		return null;
	}

	@Override
	protected GroupDefinition createYGrouping(BaseQueryDefinition query,
			SeriesDefinition orthSD) {
		// Stay null when the series query has no grouping, which makes both isDateDrill and the
		// DATE_TIME test false and sends the call to the base method.
		DataType dataType = null;
		GroupingUnitType groupUnit = null;

		if ( ChartReportItemUtil.isYGroupingDefined( orthSD ) ) {
			String yGroupExpr = orthSD.getQuery( ).getDefinition( );

			SeriesGrouping ySeriesGrouping = orthSD.getQuery( ).getGrouping( );
			if ( ySeriesGrouping != null ) {
				dataType = ySeriesGrouping.getGroupType( );
				groupUnit = ySeriesGrouping.getGroupingUnit( );
			}

			if ( canDrill && isDateDrill( dataType,
					groupUnit ) ) {
				return addGroupDef( true,
						query,
						yGroupExpr,
						ySeriesGrouping,
						ChartItemUtil.isKeepCubeHierarchyOnSeries( fChartModel ),
						optionalYGDList );
			} else if ( ActuateChartItemUtil.isUsingLinkedDataSetDirectly( fReportItemHandle ) ) {
				if ( dataType == DataType.DATE_TIME_LITERAL ) {
					if ( ChartItemUtil.isKeepCubeHierarchyOnSeries( fChartModel ) )
						return super.createYGrouping( query, orthSD );
					else
						return addGroupDef( true,
								query,
								yGroupExpr,
								ySeriesGrouping,
								ChartItemUtil.isKeepCubeHierarchyOnSeries( fChartModel ),
								optionalYGDList );
				}
			}
			return super.createYGrouping( query, orthSD );
		}
		return null;
	}


	/**
	 * Maps the grouping unit to one date attribute and adds its group to both the query and
	 * groupList. A Year group goes first when keepHierarchy is set and the unit is one of the
	 * year-based units between quarters and day of week. Example: MONTHS with keepHierarchy adds
	 * Year then Month and returns the Month group. A unit matching no branch, such as
	 * STRING_LITERAL, adds nothing and returns null.
	 */
	private GroupDefinition addGroupDef( boolean canDrill,
			BaseQueryDefinition query, String expression, SeriesGrouping sg,
			boolean keepHierarchy, List<GroupDefinition> groupList )
	{
		// Read once and passed unchanged to every addDateAttrGroup call, including the Year group.
		GroupingUnitType groupUnit = sg.getGroupingUnit( );
		DataType groupType = sg.getGroupType( );
		double groupInterval = sg.getGroupingInterval( );

		GroupDefinition groupDef = null;
		// This local codec only decodes the binding name; addDateAttrGroup works with the
		// inherited exprCodec instead.
		ChartExpressionUtil.ExpressionCodec exprCodec = ChartReportItemHelper.instance( )
				.createExpressionCodec( (ExtendedItemHandle) fReportItemHandle );

		String bindingName = exprCodec.getBindingName( expression );
		// Null when the expression does not name one of the item's column bindings.
		ComputedColumnHandle cch = bindingMap.get( bindingName );
		// Year is already the top level, so no hierarchy prefix is added.
		if ( groupUnit == GroupingUnitType.YEARS_LITERAL )
		{
			groupDef = addDateAttrGroup( canDrill,
					cch,
					"Year",
					query,
					groupType,
					groupUnit,
					groupInterval );
			groupList.add( groupDef );
		}
		else if ( groupUnit == GroupingUnitType.QUARTERS_LITERAL )
		{
			if ( keepHierarchy )
			{
				groupDef = addDateAttrGroup( canDrill,
						cch,
						"Year",
						query,
						groupType,
						groupUnit,
						groupInterval );
				groupList.add( groupDef );
			}
			groupDef = addDateAttrGroup( canDrill,
					cch, 
					"Quarter",
					query,
					groupType,
					groupUnit,
					groupInterval );
			groupList.add( groupDef );
		}
		else if ( groupUnit == GroupingUnitType.MONTHS_LITERAL )
		{
			if ( keepHierarchy )
			{
				groupDef = addDateAttrGroup( canDrill,
						cch,
						"Year",
						query,
						groupType,
						groupUnit,
						groupInterval );
				groupList.add( groupDef );
			}
			groupDef = addDateAttrGroup( canDrill,
					cch,
					"Month",
					query,
					groupType,
					groupUnit,
					groupInterval );
			groupList.add( groupDef );
		}
		else if ( groupUnit == GroupingUnitType.WEEKS_LITERAL ||
				groupUnit == GroupingUnitType.WEEK_OF_YEAR_LITERAL )
		{
			if ( keepHierarchy )
			{
				groupDef = addDateAttrGroup( canDrill,
						cch,
						"Year",
						query,
						groupType,
						groupUnit,
						groupInterval );
				groupList.add( groupDef );
			}
			groupDef = addDateAttrGroup( canDrill,
					cch,
					"WeekOfYear",
					query,
					groupType,
					groupUnit,
					groupInterval );
			groupList.add( groupDef );
		}
		else if ( groupUnit == GroupingUnitType.WEEK_OF_MONTH_LITERAL )
		{
			if ( keepHierarchy )
			{
				groupDef = addDateAttrGroup( canDrill,
						cch,
						"Year",
						query,
						groupType,
						groupUnit,
						groupInterval );
				groupList.add( groupDef );
			}
			groupDef = addDateAttrGroup( canDrill,
					cch,
					"WeekOfMonth",
					query,
					groupType,
					groupUnit,
					groupInterval );
			groupList.add( groupDef );
		}
		else if ( groupUnit == GroupingUnitType.DAYS_LITERAL ||
				groupUnit == GroupingUnitType.DAY_OF_YEAR_LITERAL )
		{
			if ( keepHierarchy )
			{
				groupDef = addDateAttrGroup( canDrill,
						cch,
						"Year",
						query,
						groupType,
						groupUnit,
						groupInterval );
				groupList.add( groupDef );
			}
			groupDef = addDateAttrGroup( canDrill,
					cch,
					"DayOfYear",
					query,
					groupType,
					groupUnit,
					groupInterval );
			groupList.add( groupDef );
		}
		else if ( groupUnit == GroupingUnitType.DAY_OF_MONTH_LITERAL )
		{
			if ( keepHierarchy )
			{
				groupDef = addDateAttrGroup( canDrill,
						cch,
						"Year",
						query,
						groupType,
						groupUnit,
						groupInterval );
				groupList.add( groupDef );
			}
			groupDef = addDateAttrGroup( canDrill,
					cch,
					"DayOfMonth",
					query,
					groupType,
					groupUnit,
					groupInterval );
			groupList.add( groupDef );
		}
		else if ( groupUnit == GroupingUnitType.DAY_OF_WEEK_LITERAL )
		{
			if ( keepHierarchy )
			{
				groupDef = addDateAttrGroup( canDrill,
						cch,
						"Year",
						query,
						groupType,
						groupUnit,
						groupInterval );
				groupList.add( groupDef );
			}
			groupDef = addDateAttrGroup( canDrill,
					cch,
					"DayOfWeek",
					query,
					groupType,
					groupUnit,
					groupInterval );
			groupList.add( groupDef );
		}
		else if ( groupUnit == GroupingUnitType.HOURS_LITERAL )
		{
			groupDef = addDateAttrGroup( canDrill,
					cch,
					"Hour",
					query,
					groupType,
					groupUnit,
					groupInterval );
			groupList.add( groupDef );
		}
		else if ( groupUnit == GroupingUnitType.MINUTES_LITERAL )
		{
			groupDef = addDateAttrGroup( canDrill,
					cch,
					"Minute",
					query,
					groupType,
					groupUnit,
					groupInterval );
			groupList.add( groupDef );
		}
		else if ( groupUnit == GroupingUnitType.SECONDS_LITERAL )
		{
			groupDef = addDateAttrGroup( canDrill,
					cch,
					"Second",
					query,
					groupType,
					groupUnit,
					groupInterval );
			groupList.add( groupDef );
		}
		return groupDef;
	}

	/**
	 * Builds one group and appends it to the query. In drill mode the binding's expression is
	 * loaded into the inherited codec and adapted. Its text gets ["attrName"] appended unless it
	 * is already a date-attribute expression; for example, text expr with Quarter becomes
	 * expr["Quarter"]. Otherwise the key is a plain row reference to the binding.
	 */
	private GroupDefinition addDateAttrGroup( boolean dateDrill,
			ComputedColumnHandle cch, String attrName, BaseQueryDefinition query,
			DataType dataType, GroupingUnitType groupUnit, double groupInterval ) {
		String attrExpr;
		String name;
		GroupDefinition groupDef;
		if ( dateDrill )
		{
			// handle group expression
			ChartItemUtil.loadExpression( exprCodec, cch );
			IScriptExpression scriptExpr = ChartReportItemUtil.adaptExpression( exprCodec, modelAdapter, false );
			attrExpr = scriptExpr.getText( );
			if ( !ChartDrillUtil.LinkedDataSetDrillUtil.isDateAttributeExpresion( scriptExpr.getText( ) ) )
				attrExpr = scriptExpr.getText( ) + "[\"" + attrName + "\"]";

			name = generateUniqueBindingName( attrExpr );
		}
		else
		{
			attrExpr = ExpressionUtil.createRowExpression( cch.getName( ) );
			name = generateUniqueBindingName( attrExpr );
		}
		// Only record innerGroupName, no need to cache this group defs
		innerGroupName = name;
		groupDef = new GroupDefinition( name );
		groupDef.setKeyExpression( modelAdapter.adaptExpression( new Expression( attrExpr,
				ExpressionType.JAVASCRIPT ),
				IModelAdapter.ExpressionLocation.TABLE ) );

		// Only the row-reference path sets interval and range; the drill path groups on the
		// attribute value itself.
		if ( !dateDrill )
		{
			groupDef.setInterval( ChartReportItemUtil.convertToDtEGroupUnit( dataType,
					groupUnit,
					groupInterval ) );
			groupDef.setIntervalRange( ChartReportItemUtil.convertToDtEIntervalRange( dataType,
					groupUnit,
					groupInterval ) );
		}

		// Groups are added in call order, so a Year group precedes the finer attribute group in
		// the query.
		query.addGroup( groupDef );

		return groupDef;

	}

	/**
	 * DATE_TIME with MONTHS gives true; DATE_TIME with STRING_PREFIX, or a null type, gives false;
	 * a null unit with DATE_TIME gives true.
	 */
	private boolean isDateDrill( DataType dataType, GroupingUnitType groupUnit )
	{
		return dataType == DataType.DATE_TIME_LITERAL
				&& groupUnit != GroupingUnitType.STRING_LITERAL
				&& groupUnit != GroupingUnitType.STRING_PREFIX_LITERAL;
	}

	/**
	 * An empty list means the base grouping was used, so the given group is sorted once; otherwise
	 * the base sort is bound to each recorded group, e.g. both Year and Month.
	 */
	@Override
	protected void bindSortOnCategorySeries(BaseQueryDefinition query,
			SeriesDefinition categorySD, GroupDefinition categoryGroupDefinition,
			Map<String, String[]> valueExprMap, Axis[] orthAxisArray)
			throws ChartException {
		if (categoryGDList.size() == 0) {
			super.bindSortOnCategorySeries(query, categorySD,
					categoryGroupDefinition, valueExprMap, orthAxisArray);
		} else {
			for (GroupDefinition gd : categoryGDList) {
				super.bindSortOnCategorySeries(query, categorySD, gd,
						valueExprMap, orthAxisArray);
			}
		}
	}

	/**
	 * Mirrors bindSortOnCategorySeries for the optional Y groups collected in optionalYGDList.
	 */
	@Override
	protected void bindSortOnOptionalY(GroupDefinition yGroupingDefinition,
			SeriesDefinition orthSD, Axis[] orthAxisArray,
			SeriesDefinition categorySD, BaseQueryDefinition query)
			throws ChartException {
		if( optionalYGDList.size( ) == 0 )
		{
			super.bindSortOnOptionalY( yGroupingDefinition, 
					orthSD,
					orthAxisArray,
					categorySD,
					query );
		}
		else
		{
			for ( GroupDefinition gd : optionalYGDList )
			{
				super.bindSortOnOptionalY( gd,
						orthSD,
						orthAxisArray,
						categorySD,
						query );
			}
		}
	}

	/**
	 * && binds tighter than ||, so the result is true when the base requires it, or when a
	 * grouping is defined and the summarize-data property is true, which defaults to false.
	 */
	@Override
	protected boolean needSummaryQuery( )
	{
		return super.needSummaryQuery( )
				|| ChartItemUtil.isGroupingDefined( fChartModel )
				&& ChartItemUtil.getBooleanProperty( fChartModel,
						ActuateChartReportItemConstants.EXTENDED_PROPERTY_SUMMARIZE_DATA,
						false );
	}
}
