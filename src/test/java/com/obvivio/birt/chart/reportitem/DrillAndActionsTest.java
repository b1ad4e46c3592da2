package com.obvivio.birt.chart.reportitem;

import static org.junit.Assert.assertTrue;

import org.eclipse.birt.chart.model.attribute.ActionType;
import org.eclipse.birt.chart.model.attribute.TriggerCondition;
import org.eclipse.birt.chart.model.attribute.impl.ScriptValueImpl;
import org.eclipse.birt.chart.model.data.MultipleActions;
import org.eclipse.birt.chart.model.data.Trigger;
import org.eclipse.birt.chart.model.data.impl.ActionImpl;
import org.eclipse.birt.chart.model.data.impl.MultipleActionsImpl;
import org.eclipse.birt.chart.model.data.impl.TriggerImpl;
import org.eclipse.birt.chart.util.ChartUtil;
import org.junit.Test;

import com.ibm.icu.util.ULocale;

/**
 * Drill actions in the interactive viewers, script menus, hyperlinks and cube drill, through the
 * engine.
 */
public class DrillAndActionsTest
{

	/**
	 * With the viewer flags on, the quarter level gets a drill menu in the image map, and the JS
	 * chart on the month level a drill-up menu and the viewer's select script.
	 */
	@Test
	public void viewerAddsDrillActions( ) throws Exception
	{
		String html = Engine.html( "drill-dates",
				"EnableIPortalFlag",
				"true",
				"EnableIVFlag",
				"true" );
		assertTrue( html, html.contains( "mii.text = 'Drill Down'" ) );
		assertTrue( html, html.contains( "chart.drillDownCategory( axisLabel );" ) );
		assertTrue( html, html.contains( "menu.addItem(\"Drill Up\", f0);" ) );
		assertTrue( html, html.contains( "var bookmark = 'SalesByMonth';var viewer=actuate.getViewer(bookmark);" ) );
	}

	/**
	 * The chart's own click script follows the BRS viewer's select script, and is the else
	 * branch of the IV viewer's; a click action with no script gets the viewer's script alone.
	 */
	@Test
	public void viewerKeepsTheChartClickScript( ) throws Exception
	{
		Engine.variant( "js-bar", "js-bar-click", cm -> cm.getBlock( )
				.getTriggers( )
				.add( TriggerImpl.create( TriggerCondition.ONCLICK_LITERAL,
						ActionImpl.create( ActionType.INVOKE_SCRIPT_LITERAL,
								ScriptValueImpl.create( "alert(1);" ) ) ) ) );
		String html = Engine.html( "js-bar-click", "EnableBRSFlag", "true" );
		assertTrue( html, html.contains( "ComponentDirector.getEventRouterSelectById( )( bookmark );alert(1);" ) );
		Engine.variant( "js-bar", "js-bar-no-script", cm -> cm.getBlock( )
				.getTriggers( )
				.add( TriggerImpl.create( TriggerCondition.ONCLICK_LITERAL,
						ActionImpl.create( ActionType.INVOKE_SCRIPT_LITERAL, null ) ) ) );
		html = Engine.html( "js-bar-no-script", "EnableIPortalFlag", "true", "EnableIVFlag", "true" );
		assertTrue( html, html.contains( "h.selectElement(bookmark);} else {}" ) );
	}

	/**
	 * The project's menu helper writes each item (one tab before addItemInfo, where BIRT's has
	 * two).
	 */
	@Test
	public void invokeScriptsMakeAMenu( ) throws Exception
	{
		String html = Engine.html( "script-menu" );
		assertTrue( html, html.contains( "mii.text = 'Show product';\n\t mii.actionType = BirtChartInteractivityActions.INVOKE_SCRIPTS;" ) );
		assertTrue( html, html.contains( "alert(categoryData);}; _callScripts(evt, categoryData, valueData, valueSeriesName, legendItemData, legendItemText, legendItemValue, axisLabel, menuInfo);\"\n\t menuInfo.addItemInfo(mii);" ) );
		String item = new ActuateChartScriptMenuHelper( ).getScriptValueJS( 0,
				ScriptValueImpl.create( "f();" ),
				ULocale.ENGLISH );
		assertTrue( item, item.startsWith( "\t mii.text = '';" ) && item.endsWith( "\t menuInfo.addItemInfo(mii);\n" ) );
	}

	/**
	 * The URL takes each point's product, in the image map and in the JS chart.
	 */
	@Test
	public void hyperlinkUsesTheDataValue( ) throws Exception
	{
		String html = Engine.html( "hyperlink" );
		assertTrue( html, html.contains( "href=\"https://www.example.com/fruit?name=Pears\" target=\"_blank\"" ) );
		assertTrue( html, html.contains( "\"url\":{\"key\":\"https://www.example.com/fruit?name=Pears\"}" ) );
		// The hyperlink as the one action of multiple actions
		Engine.variant( "hyperlink", "hyperlink-actions", cm -> {
			Trigger trigger = ChartUtil.getAllOrthogonalSeriesDefinitions( cm )
					.get( 0 )
					.getDesignTimeSeries( )
					.getTriggers( )
					.get( 0 );
			MultipleActions actions = MultipleActionsImpl.create( );
			actions.getActions( ).add( trigger.getAction( ) );
			trigger.setAction( actions );
		} );
		html = Engine.html( "hyperlink-actions" );
		assertTrue( html, html.contains( "\"url\":{\"key\":\"https://www.example.com/fruit?name=Pears\"}" ) );
	}

	/**
	 * The chart filtered on one region shows the next level of the cube, its products.
	 */
	@Test
	public void cubeDrillsToTheNextLevel( ) throws Exception
	{
		String html = Engine.html( "cube" );
		assertTrue( html, html.contains( "categoryValues=\"North,South\"" ) );
		assertTrue( html, html.contains( "categoryValues=\"Apples,Pears,Plums\"" ) );
	}
}
