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
 * Theme type ids: 1 is a chart model theme, 2 is a JS chart theme.
 */
public class ChartTheme implements ActuateChartReportItemConstants
{

	private int id = 0;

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
		// The type id comes from the theme data itself; anything other than 1 or 2 is rejected
		// below.
		this.id = ActuateChartItemUtil.getChartThemeTypeID( themeData );
		if ( id == 2 || id == 1 )
		{
			String themeContent = ChartThemeUtil.getThemeContent( themeData );
			if ( id == 1 )
			{
				chartModelTheme = ChartThemeUtil.deserializeChartModelTheme( themeContent );
			}
			else if ( id == 2 )
			{
				jsThemeMap = JSChartThemeUtil.deserializeJSChartTheme( themeContent );
			}
		}
		else
		{
			// Construction fails on an unknown type, so a theme built from string data always has
			// id 1 or 2.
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
	 * unknown id sets id 0 and stores nothing.
	 */
	public void setTheme( int themeID, Object themeObj)
	{
		if ( themeID == 1 )
		{
			this.chartModelTheme = (Chart)themeObj;
			id = 1;
		}
		else if ( themeID == 2 )
		{
			this.jsThemeMap = (Map<String, String>)themeObj;
			id = 2;
		}
		else
		{
			id = 0;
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
		return id == 1;
	}

	public boolean isChartJSTheme( )
	{
		return id == 2;
	}

	/**
	 * For id 0 the content stays empty and only the id is assembled.
	 */
	public String toThemeData( ) throws IOException
	{
		String themeContent = "";
		if ( id == 1 )
		{
			themeContent = ChartThemeUtil.serializeChartModelTheme( chartModelTheme );
		}
		else if ( id == 2 )
		{
			themeContent = JSChartThemeUtil.serializeJSChartThemes( jsThemeMap );
		}
		return ChartThemeUtil.assembleThemeID( id, themeContent );
	}

}
