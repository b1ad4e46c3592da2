/*
 * Tests ChartDrillUtil and its LinkedDataSetDrillUtil on small models built in memory: drill
 * actions told apart by type and caption, drill counts and levels from a series grouping, date
 * attribute expressions, and the default title and drill support by chart type. createAction
 * builds an invoke-script or URL action with an optional caption, and createGrouping a grouping of
 * a given data type and unit. The captions come from ActuateChartMessages, since drill actions are
 * recognised by them.
 */
package com.obvivio.birt.chart.reportitem.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.attribute.ActionType;
import org.eclipse.birt.chart.model.attribute.DataType;
import org.eclipse.birt.chart.model.attribute.GroupingUnitType;
import org.eclipse.birt.chart.model.attribute.impl.ScriptValueImpl;
import org.eclipse.birt.chart.model.attribute.impl.URLValueImpl;
import org.eclipse.birt.chart.model.component.impl.LabelImpl;
import org.eclipse.birt.chart.model.data.Action;
import org.eclipse.birt.chart.model.data.SeriesGrouping;
import org.eclipse.birt.chart.model.data.impl.ActionImpl;
import org.eclipse.birt.chart.model.data.impl.SeriesGroupingImpl;
import org.eclipse.birt.chart.model.impl.ChartWithAxesImpl;
import org.junit.Test;

import com.ibm.icu.util.ULocale;
import com.obvivio.birt.chart.reportitem.i18n.ActuateChartMessages;
import com.obvivio.birt.chart.reportitem.util.ChartDrillUtil.LinkedDataSetDrillUtil;

public class ChartDrillUtilTest
{

	private static Action createAction( ActionType type, String caption )
	{
		// Only invoke-script actions get a script value; every other type gets a URL value, so a
		// caption can be set on either.
		Action action = ActionImpl.create( type,
				type == ActionType.INVOKE_SCRIPT_LITERAL ? ScriptValueImpl.create( "f()" )
						: URLValueImpl.create( "http://x", null, null, null, null ) );
		// With a null caption no label is set, which gives an action without a drill caption.
		if ( caption != null )
		{
			action.getValue( ).setLabel( LabelImpl.create( ) );
			action.getValue( ).getLabel( ).getCaption( ).setValue( caption );
		}
		return action;
	}

	private static SeriesGrouping createGrouping( DataType type,
			GroupingUnitType unit )
	{
		SeriesGrouping sg = SeriesGroupingImpl.create( );
		sg.setGroupType( type );
		sg.setGroupingUnit( unit );
		return sg;
	}

	@Test
	public void drillActionsAreInvokeScriptsWithTheDrillCaption( )
	{
		ULocale locale = ULocale.ENGLISH;
		String up = ActuateChartMessages.getString( locale, ActuateChartMessages.DrillUp );
		String down = ActuateChartMessages.getString( locale, ActuateChartMessages.DrillDown );

		Action drillUp = createAction( ActionType.INVOKE_SCRIPT_LITERAL, up );
		// A Drill Up caption makes a drill-up action, and isDrillAction with false does not count
		// it.
		assertTrue( ChartDrillUtil.isDrillUpAction( drillUp, locale ) );
		assertFalse( ChartDrillUtil.isDrillAction( drillUp, false, locale ) );

		Action drillDown = createAction( ActionType.INVOKE_SCRIPT_LITERAL, down );
		assertTrue( ChartDrillUtil.isDrillAction( drillDown, false, locale ) );
		assertFalse( ChartDrillUtil.isDrillUpAction( drillDown, locale ) );

		// A URL action with the drill-up caption, or a script action with no caption, is not a
		// drill-up.
		assertFalse( ChartDrillUtil.isDrillUpAction( createAction( ActionType.URL_REDIRECT_LITERAL, up ), locale ) );
		assertFalse( ChartDrillUtil.isDrillUpAction( createAction( ActionType.INVOKE_SCRIPT_LITERAL, null ), locale ) );
	}

	@Test
	public void drillCountMatchesTheGroupsOfTheQueryHelper( )
	{
		SeriesGrouping month = createGrouping( DataType.DATE_TIME_LITERAL, GroupingUnitType.MONTHS_LITERAL );
		// A monthly date grouping gives 2 with true and 1 with false; day of week also gives 2,
		// while years, hours, a string prefix unit, a text grouping or null give 1.
		assertEquals( 2, LinkedDataSetDrillUtil.getDrillCount( month, true ) );
		assertEquals( 1, LinkedDataSetDrillUtil.getDrillCount( month, false ) );
		assertEquals( 2, LinkedDataSetDrillUtil.getDrillCount( createGrouping( DataType.DATE_TIME_LITERAL,
				GroupingUnitType.DAY_OF_WEEK_LITERAL ), true ) );
		assertEquals( 1, LinkedDataSetDrillUtil.getDrillCount( createGrouping( DataType.DATE_TIME_LITERAL,
				GroupingUnitType.YEARS_LITERAL ), true ) );
		assertEquals( 1, LinkedDataSetDrillUtil.getDrillCount( createGrouping( DataType.DATE_TIME_LITERAL,
				GroupingUnitType.HOURS_LITERAL ), true ) );
		assertEquals( 1, LinkedDataSetDrillUtil.getDrillCount( createGrouping( DataType.DATE_TIME_LITERAL,
				GroupingUnitType.STRING_PREFIX_LITERAL ), true ) );
		assertEquals( 1, LinkedDataSetDrillUtil.getDrillCount( createGrouping( DataType.TEXT_LITERAL,
				GroupingUnitType.MONTHS_LITERAL ), true ) );
		assertEquals( 1, LinkedDataSetDrillUtil.getDrillCount( null, true ) );
	}

	@Test
	public void dateAttributeExpressions( )
	{
		// A match needs a column and a quoted attribute in a second bracket, with spaces allowed;
		// a single bracket, the attribute Region, or null fail.
		assertTrue( LinkedDataSetDrillUtil.isDateAttributeExpresion( "dataSetRow[\"D\"][\"Month\"]" ) );
		assertTrue( LinkedDataSetDrillUtil.isDateAttributeExpresion( "row[\"D\"][ \"DayOfWeek\" ] " ) );
		assertFalse( LinkedDataSetDrillUtil.isDateAttributeExpresion( "dataSetRow[\"Month\"]" ) );
		assertFalse( LinkedDataSetDrillUtil.isDateAttributeExpresion( "row[\"D\"][\"Region\"]" ) );
		assertFalse( LinkedDataSetDrillUtil.isDateAttributeExpresion( null ) );

		// The level attributes are the column then the attribute, and an expression not of that
		// form gives an empty list.
		assertEquals( Arrays.asList( "D", "Year" ),
				LinkedDataSetDrillUtil.getLevelAttributes( "dataSetRow[\"D\"][\"Year\"]" ) );
		assertTrue( LinkedDataSetDrillUtil.getLevelAttributes( "1 + 2" ).isEmpty( ) );
		// The column name D is taken from the first bracket.
		assertEquals( "D", LinkedDataSetDrillUtil.extractColumn( "row[\"D\"][\"Year\"]" )
				.getResultSetColumnName( ) );

		// Drill positions: weeks and days of any kind share a level; text does not drill.
		assertEquals( 0, LinkedDataSetDrillUtil.getDrillLevel( createGrouping( DataType.DATE_TIME_LITERAL,
				GroupingUnitType.YEARS_LITERAL ) ) );
		// Years is level 0, day of month 4 and seconds 7; a text grouping gives -1.
		assertEquals( 4, LinkedDataSetDrillUtil.getDrillLevel( createGrouping( DataType.DATE_TIME_LITERAL,
				GroupingUnitType.DAY_OF_MONTH_LITERAL ) ) );
		assertEquals( 7, LinkedDataSetDrillUtil.getDrillLevel( createGrouping( DataType.DATE_TIME_LITERAL,
				GroupingUnitType.SECONDS_LITERAL ) ) );
		assertEquals( -1, LinkedDataSetDrillUtil.getDrillLevel( createGrouping( DataType.TEXT_LITERAL,
				GroupingUnitType.YEARS_LITERAL ) ) );
	}

	@Test
	public void chartTypeGivesDefaultTitleAndDrillSupport( )
	{
		Chart cm = ChartWithAxesImpl.create( );
		cm.setType( "Bar Chart" );
		// With no title given, a known type gets its name plus Title, and the unknown type Custom
		// gets the plain Chart Title.
		assertEquals( "Bar Chart Title", ChartDrillUtil.getDefaultTitle( null, cm, ULocale.ENGLISH ) );
		assertTrue( ChartDrillUtil.checkChartType( cm ) );
		cm.setType( "Meter Chart" );
		// A meter chart reports no drill support, where the bar chart does.
		assertFalse( ChartDrillUtil.checkChartType( cm ) );
		cm.setType( "Custom" );
		assertEquals( "Chart Title", ChartDrillUtil.getDefaultTitle( null, cm, ULocale.ENGLISH ) );
	}
}
