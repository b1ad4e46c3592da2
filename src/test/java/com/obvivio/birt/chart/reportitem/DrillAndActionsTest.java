package com.obvivio.birt.chart.reportitem;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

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
	 * The project's menu helper writes each item (one tab before addItemInfo, where BIRT's has
	 * two).
	 */
	@Test
	public void invokeScriptsMakeAMenu( ) throws Exception
	{
		String html = Engine.html( "script-menu" );
		assertTrue( html, html.contains( "mii.text = 'Show product';\n\t mii.actionType = BirtChartInteractivityActions.INVOKE_SCRIPTS;" ) );
		assertTrue( html, html.contains( "alert(categoryData);}; _callScripts(evt, categoryData, valueData, valueSeriesName, legendItemData, legendItemText, legendItemValue, axisLabel, menuInfo);\"\n\t menuInfo.addItemInfo(mii);" ) );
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
