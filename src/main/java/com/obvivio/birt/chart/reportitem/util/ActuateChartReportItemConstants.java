package com.obvivio.birt.chart.reportitem.util;

/**
 * Shared keys for chart extended properties, client script names, theme XML tags and theme type
 * IDs.
 */
public interface ActuateChartReportItemConstants
{
	
	// use for common theme and interactive client theme.
	String EXTENDED_PROPERTY_THEME_CLIENT_SCRIPT = "theme.client.script";
	
	// use for chart client script
	String EXTENDED_PROPERTY_CLIENT_SCRIPT = "jschart.client.script";
	
	// use for chart theme
	String EXTENDED_PROPERTY_JSCHART_THEME = "jschart.theme";

	// use for jsChart
	String EXTENDED_PROPERTY_JSCHART_GLASS = "jschart.glass.style";
	String EXTENDED_PROPERTY_JSCHART_ANIMATION = "jschart.animation";
	String EXTENDED_PROPERTY_JSCHART_ZOOM = "jschart.zoom";
	String EXTENDED_PROPERTY_JSCHART_RANGE_SELECTOR = "jschart.range.selector";
	String EXTENDED_PROPERTY_JSCHART_NAVIGATOR = "jschart.navigator";
	String EXTENDED_PROPERTY_JSCHART_SCROLL = "jschart.scroll";
	String EXTENDED_PROPERTY_JSCHART_SERIES_SHADOW = "jschart.series.shadow";
	String EXTENDED_PROPERTY_JSCHART_DATAGROUPING = "jschart.datagrouping";

    //use for jsChart data summarize support
    String EXTENDED_PROPERTY_SUMMARIZE_DATA = "enable.data.summarize";
	
	// client script types
	String SCRIPT_BEFORE_GENERATION = "beforeGeneration";
	String SCRIPT_BEFORE_RENDERING = "beforeRendering";
	String SCRIPT_BEFORE_DRAW_AXIS = "beforeDrawAxis";
	String SCRIPT_BEFORE_DRAW_SERIES = "beforeDrawSeries";
	String SCRIPT_BEFORE_DRAW_DATAPOINT = "beforeDrawDataPoint";
	String SCRIPT_AFTER_RENDERING = "afterRendering";
	
	/**
	 * Names used by serializeJSChartThemes to write <jstheme><property name="..."
	 * value="..."/></jstheme>.
	 */
	String TAG_ELE_JS_THEME = "jstheme";
	String TAG_ELE_PROPERTY = "property";
	String TAG_ATTR_NAME = "name";
	String TAG_ATTR_VALUE = "value";
    
    String JS_OUTPUT_FORMAT = "JS";
    String SVG_OUTPUT_FORMAT = "SVG";
    
    String CHART_THEME_TYPE = "Chart";
    /**
     * Theme type IDs; saveJSChartThemeTo stores ID_CHART_JS_THEME_TYPE.
     */
    int ID_INVALID_TYPE = 0;
    int ID_CHART_THEME_TYPE = 1;
    int ID_CHART_JS_THEME_TYPE = 2;
    
    // set to TRUE if the chart only has the IV onclick invoke script extended property.
    String EXTENDED_HAS_ONLY_IV_ONCLICK_INVOKE_SCRIPT = "has.only.iv.onlick.invoke.script";
}
