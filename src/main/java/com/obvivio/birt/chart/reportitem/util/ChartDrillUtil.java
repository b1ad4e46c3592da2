package com.obvivio.birt.chart.reportitem.util;

import com.obvivio.birt.chart.reportitem.i18n.ActuateChartMessages;
import com.obvivio.birt.data.linkeddatamodel.service.util.LinkedDataSetExprUtil;
import com.obvivio.birt.data.linkeddatamodel.service.util.MultiLevelsExpression;
import com.ibm.icu.util.ULocale;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.regex.Pattern;

import org.eclipse.birt.chart.engine.i18n.Messages;
import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.attribute.ActionType;
import org.eclipse.birt.chart.model.attribute.ActionValue;
import org.eclipse.birt.chart.model.attribute.DataType;
import org.eclipse.birt.chart.model.attribute.GroupingUnitType;
import org.eclipse.birt.chart.model.data.Action;
import org.eclipse.birt.chart.model.data.SeriesGrouping;
import org.eclipse.birt.chart.reportitem.api.ChartItemUtil;
import org.eclipse.birt.chart.util.ChartUtil;
import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.core.data.IColumnBinding;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;

/**
 * Drill support of the chart: whether a chart can drill, the drill actions the viewer adds, and
 * the date drill levels of charts bound to a linked data set.
 */
public class ChartDrillUtil
{

	/**
	 * The expression drilled on, for the category or for the optional Y series grouping, with the
	 * grouping it is shown by.
	 */
	public static class DrillInfo
	{

		private final boolean category;
		private String expression;
		private SeriesGrouping grouping;

		/**
		 * @param category
		 *            true for the category, false for the optional Y series grouping
		 */
		public DrillInfo( boolean category )
		{
			this.category = category;
		}

		public boolean isCategory( )
		{
			return category;
		}

		public String getExpression( )
		{
			return expression;
		}

		public void setExpression( String expression )
		{
			this.expression = expression;
		}

		SeriesGrouping getGrouping( )
		{
			return grouping;
		}

		void setGrouping( SeriesGrouping grouping )
		{
			this.grouping = grouping;
		}
	}

	/**
	 * Date drilling on linked data sets. The query helper groups a date-time expression on one of
	 * its date attributes, e.g. row["ORDERDATE"]["Month"], with a "Year" group before it when the
	 * hierarchy is kept.
	 */
	public static class LinkedDataSetDrillUtil
	{

		/**
		 * Drill levels from coarse to fine: the interval units and the attribute the query helper
		 * groups each on.
		 */
		static final GroupingUnitType[] DRILL_UNITS = {
				GroupingUnitType.YEARS_LITERAL,
				GroupingUnitType.QUARTERS_LITERAL,
				GroupingUnitType.MONTHS_LITERAL,
				GroupingUnitType.WEEKS_LITERAL,
				GroupingUnitType.DAYS_LITERAL,
				GroupingUnitType.HOURS_LITERAL,
				GroupingUnitType.MINUTES_LITERAL,
				GroupingUnitType.SECONDS_LITERAL
		};
		static final String[] DRILL_ATTRIBUTES = {
				"Year", "Quarter", "Month", "WeekOfYear", "DayOfYear", "Hour", "Minute", "Second" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		};

		/**
		 * Units below the year for which the query helper adds a "Year" group when the hierarchy
		 * is kept.
		 */
		private static final List<GroupingUnitType> UNITS_UNDER_YEAR = Arrays.asList( GroupingUnitType.QUARTERS_LITERAL,
				GroupingUnitType.MONTHS_LITERAL,
				GroupingUnitType.WEEKS_LITERAL,
				GroupingUnitType.WEEK_OF_YEAR_LITERAL,
				GroupingUnitType.WEEK_OF_MONTH_LITERAL,
				GroupingUnitType.DAYS_LITERAL,
				GroupingUnitType.DAY_OF_YEAR_LITERAL,
				GroupingUnitType.DAY_OF_MONTH_LITERAL,
				GroupingUnitType.DAY_OF_WEEK_LITERAL );

		/**
		 * Ends in one of the date attributes the query helper appends to a column reference.
		 */
		private static final Pattern DATE_ATTRIBUTE_SUFFIX = Pattern.compile( "(?<=\\])\\s*\\[\\s*\"(Year|Quarter|Month|WeekOfYear|WeekOfMonth|DayOfYear|DayOfMonth|DayOfWeek|Hour|Minute|Second)\"\\s*\\]\\s*$" ); //$NON-NLS-1$

		/**
		 * @param expr
		 *            a linked-data-set expression such as dataSetRow["D"]["Year"]
		 * @return the column and the attributes of its first column reference, e.g. [D, Year];
		 *         empty when there is none
		 */
		public static List<String> getLevelAttributes( String expr )
		{
			Iterator<MultiLevelsExpression> iter = LinkedDataSetExprUtil.extractColumnAttribute( expr )
					.iterator( );
			return iter.hasNext( ) ? new ArrayList<String>( iter.next( ).levels )
					: new ArrayList<String>( );
		}

		/**
		 * @param grouping
		 *            a category or optional Y grouping, or null
		 * @param keepHierarchy
		 * @return the number of groups the query helper builds for the grouping: 2 for a date-time
		 *         unit below the year with the hierarchy kept, else 1
		 */
		public static int getDrillCount( SeriesGrouping grouping,
				boolean keepHierarchy )
		{
			if ( keepHierarchy
					&& grouping != null
					&& grouping.getGroupType( ) == DataType.DATE_TIME_LITERAL
					&& UNITS_UNDER_YEAR.contains( grouping.getGroupingUnit( ) ) )
			{
				return 2;
			}
			return 1;
		}

		/**
		 * @param expr
		 * @return true if the expression already ends in a date attribute of a column, such as
		 *         row["ORDERDATE"]["Month"]
		 */
		public static boolean isDateAttributeExpresion( String expr )
		{
			return expr != null && DATE_ATTRIBUTE_SUFFIX.matcher( expr ).find( );
		}

		/**
		 * Adds one row expression per drill level of a date-time expression, coarse to fine, e.g.
		 * row["ORDERDATE"]["Year"] to row["ORDERDATE"]["Second"]. Nothing is added for other
		 * expressions.
		 * 
		 * @param handle
		 *            the item whose bindings give the data type
		 * @param info
		 * @param levels
		 *            receives the level expressions
		 */
		public static void getDrillLevels( ExtendedItemHandle handle,
				DrillInfo info, List<String> levels )
		{
			if ( ChartUtil.isEmpty( info.getExpression( ) ) )
			{
				return;
			}
			String expr = DATE_ATTRIBUTE_SUFFIX.matcher( info.getExpression( ) )
					.replaceFirst( "" ); //$NON-NLS-1$
			if ( ChartItemUtil.getExpressionDataType( expr, handle ) != DataType.DATE_TIME_LITERAL )
			{
				return;
			}
			for ( String attribute : DRILL_ATTRIBUTES )
			{
				levels.add( expr + "[\"" + attribute + "\"]" ); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}

		/**
		 * @param levelExpr
		 * @return the first row column of the level expression; for an expression without one, a
		 *         column named by the whole expression
		 */
		public static IColumnBinding extractColumn( final String levelExpr )
		{
			try
			{
				List<IColumnBinding> columns = ExpressionUtil.extractColumnExpressions( levelExpr );
				if ( columns != null && !columns.isEmpty( ) )
				{
					return columns.get( 0 );
				}
			}
			catch ( BirtException e )
			{
				// not a row expression: named by the whole expression below
			}
			return new IColumnBinding( ) {

				public String getResultSetColumnName( )
				{
					return levelExpr;
				}

				public String getBoundExpression( )
				{
					return levelExpr;
				}

				public int getOuterLevel( )
				{
					return 0;
				}
			};
		}

		/**
		 * @param grouping
		 * @return the position of a date-time grouping in DRILL_UNITS (a week or day unit counts as
		 *         weeks or days), or -1 when it does not drill
		 */
		static int getDrillLevel( SeriesGrouping grouping )
		{
			if ( grouping == null
					|| grouping.getGroupType( ) != DataType.DATE_TIME_LITERAL )
			{
				return -1;
			}
			GroupingUnitType unit = grouping.getGroupingUnit( );
			if ( unit == GroupingUnitType.WEEK_OF_YEAR_LITERAL
					|| unit == GroupingUnitType.WEEK_OF_MONTH_LITERAL )
			{
				unit = GroupingUnitType.WEEKS_LITERAL;
			}
			else if ( unit == GroupingUnitType.DAY_OF_YEAR_LITERAL
					|| unit == GroupingUnitType.DAY_OF_MONTH_LITERAL
					|| unit == GroupingUnitType.DAY_OF_WEEK_LITERAL )
			{
				unit = GroupingUnitType.DAYS_LITERAL;
			}
			return Arrays.asList( DRILL_UNITS ).indexOf( unit );
		}
	}

	/**
	 * @param handle
	 * @param cm
	 * @return true if the item can drill (see canDrill(handle)), the chart type supports it and
	 *         drilling is enabled on the category or on the series
	 */
	public static boolean canDrill( ExtendedItemHandle handle, Chart cm )
	{
		return cm != null
				&& checkChartType( cm )
				&& ( ActuateChartItemUtil.checkDrillCategoryState( cm ) || ActuateChartItemUtil.checkDrillSeriesState( cm ) )
				&& canDrill( handle );
	}

	/**
	 * @param handle
	 * @return true if the item is bound to a cube or directly to a linked data set and runs its own
	 *         query
	 */
	public static boolean canDrill( ExtendedItemHandle handle )
	{
		return handle != null
				&& ( ActuateChartItemUtil.getBindingCubeHandle( handle ) != null || ActuateChartItemUtil.isUsingLinkedDataSetDirectly( handle ) )
				&& !ActuateChartItemUtil.isSharingCubeQuery( handle );
	}

	/**
	 * @param cm
	 * @return true for chart types with a category and series to drill on; meter charts have none
	 */
	public static boolean checkChartType( Chart cm )
	{
		return cm.getType( ) != null && !cm.getType( ).startsWith( "Meter" ); //$NON-NLS-1$
	}

	/**
	 * @param handle
	 * @param cm
	 * @param locale
	 * @return the automatic title: the localised default title of the chart type, e.g. "Bar Chart
	 *         Title", or "Chart Title"
	 */
	public static String getDefaultTitle( ExtendedItemHandle handle, Chart cm,
			ULocale locale )
	{
		ULocale lc = locale == null ? ULocale.getDefault( ) : locale;
		if ( cm.getType( ) != null )
		{
			try
			{
				return Messages.getResourceBundle( lc )
						.getString( cm.getType( ).replace( " ", "" ) + ".Title" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			catch ( MissingResourceException e )
			{
				// a type without its own title
			}
		}
		return Messages.getString( "ChartImpl.ChartTitle", lc ); //$NON-NLS-1$
	}

	/**
	 * @param action
	 * @param isDrillUp
	 * @param locale
	 * @return true for an invoke-script action captioned with the drill-up or drill-down message
	 */
	public static boolean isDrillAction( Action action, boolean isDrillUp,
			ULocale locale )
	{
		if ( action == null
				|| action.getType( ) != ActionType.INVOKE_SCRIPT_LITERAL )
		{
			return false;
		}
		ActionValue value = action.getValue( );
		if ( value == null
				|| value.getLabel( ) == null
				|| value.getLabel( ).getCaption( ) == null )
		{
			return false;
		}
		return ActuateChartMessages.getString( locale,
				isDrillUp ? ActuateChartMessages.DrillUp
						: ActuateChartMessages.DrillDown )
				.equals( value.getLabel( ).getCaption( ).getValue( ) );
	}

	/**
	 * @param action
	 * @param locale
	 * @return true for a drill-up action
	 */
	public static boolean isDrillUpAction( Action action, ULocale locale )
	{
		return isDrillAction( action, true, locale );
	}
}
