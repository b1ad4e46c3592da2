package com.obvivio.birt.chart.reportitem.theme;

import com.obvivio.birt.chart.reportitem.i18n.ActuateChartMessages;
import com.obvivio.birt.chart.reportitem.util.ActuateChartItemUtil;
import com.obvivio.birt.chart.reportitem.util.ActuateChartReportItemConstants;

import java.io.IOException;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.birt.chart.exception.ChartException;
import org.eclipse.birt.chart.model.Chart;
import org.xml.sax.SAXException;

/**
 * Theme type ids: ID_CHART_THEME_TYPE is a chart model theme, ID_CHART_JS_THEME_TYPE is a JS
 * chart theme.
 */
public class ChartTheme implements ActuateChartReportItemConstants
{

	private int id = ID_INVALID_TYPE;

	private Chart chartModelTheme;

	private Map<String, String> jsThemeMap;

	private String name = null;

	public ChartTheme( String themeData ) throws IOException,
			ParserConfigurationException, SAXException, ChartException {
		this( null, themeData );		
	}
	
	public ChartTheme( String name, String themeData ) throws IOException,
			ParserConfigurationException, SAXException, ChartException
	{
		this.name = name;
		// The type id comes from the theme data itself; anything other than ID_CHART_THEME_TYPE or
		// ID_CHART_JS_THEME_TYPE is rejected below.
		this.id = ActuateChartItemUtil.getChartThemeTypeID( themeData );
		if ( id == ID_CHART_JS_THEME_TYPE || id == ID_CHART_THEME_TYPE )
		{
			String themeContent = ChartThemeUtil.getThemeContent( themeData );
			if ( id == ID_CHART_THEME_TYPE )
			{
				chartModelTheme = ChartThemeUtil.deserializeChartModelTheme( themeContent );
			}
			else if ( id == ID_CHART_JS_THEME_TYPE )
			{
				jsThemeMap = JSChartThemeUtil.deserializeJSChartTheme( themeContent );
			}
		}
		else
		{
			// Construction fails on an unknown type, so a theme built from string data always has
			// id ID_CHART_THEME_TYPE or ID_CHART_JS_THEME_TYPE.
			throw new ChartException( "com.obvivio.birt.chart.reportitem.ui",
					21,
					ActuateChartMessages.getString( "ChartTheme_ErrorMsg.ChartThemeIllegal" ) );
		}
	}

	public ChartTheme( int themeID, Object themeObj )
	{
		setTheme(themeID, themeObj);
	}
	
	public ChartTheme( String name, int themeID, Object themeObj )
	{
		this.name = name;
		setTheme(themeID, themeObj);
	}
	
	public String getName( )
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public int getID( )
	{
		return id;
	}

	/**
	 * Only the field matching the new id is replaced; the other field keeps its old value. An
	 * unknown id sets id ID_INVALID_TYPE and stores nothing.
	 */
	public void setTheme( int themeID, Object themeObj)
	{
		if ( themeID == ID_CHART_THEME_TYPE )
		{
			this.chartModelTheme = (Chart)themeObj;
			id = ID_CHART_THEME_TYPE;
		}
		else if ( themeID == ID_CHART_JS_THEME_TYPE )
		{
			this.jsThemeMap = (Map<String, String>)themeObj;
			id = ID_CHART_JS_THEME_TYPE;
		}
		else
		{
			id = ID_INVALID_TYPE;
		}
	}

	public Chart getChartModelTheme( )
	{
		return chartModelTheme;
	}

	public Map<String, String> getChartJSTheme( )
	{
		return jsThemeMap;
	}

	public boolean isChartModelTheme( )
	{
		return id == ID_CHART_THEME_TYPE;
	}

	public boolean isChartJSTheme( )
	{
		return id == ID_CHART_JS_THEME_TYPE;
	}

	/**
	 * For ID_INVALID_TYPE the content stays empty and only the id is assembled.
	 */
	public String toThemeData( ) throws IOException
	{
		String themeContent = "";
		if ( id == ID_CHART_THEME_TYPE )
		{
			themeContent = ChartThemeUtil.serializeChartModelTheme( chartModelTheme );
		}
		else if ( id == ID_CHART_JS_THEME_TYPE )
		{
			themeContent = JSChartThemeUtil.serializeJSChartThemes( jsThemeMap );
		}
		return ChartThemeUtil.assembleThemeID( id, themeContent );
	}

}
