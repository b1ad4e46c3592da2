/*
 * Adds stock-chart options on top of the axis-chart generator. For server-side rendering it
 * disables the navigator, range selector and scrollbar. It also makes the tooltip unshared unless
 * that is already set, and fixes the tooltip to list open, high, low and close. Value label
 * formatting picks the point field that matches the orthogonal type and applies either the default
 * format or the given format specifier.
 */
package com.obvivio.birt.chart.reportitem.js;

import org.eclipse.birt.chart.exception.ChartException;
import org.eclipse.birt.chart.extension.datafeed.StockDataPointDefinition;
import org.eclipse.birt.chart.factory.RunTimeContext;
import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.attribute.DataType;
import org.eclipse.birt.chart.model.attribute.FormatSpecifier;
import org.eclipse.birt.chart.util.ChartUtil;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.json.JSONException;
import org.json.JSONObject;

public class StockJSGenerator extends JavaScriptChartWithAxesGenerator
{

	public StockJSGenerator( Chart cm, RunTimeContext rtc, int dpi,
			boolean hasInteractivity, ExtendedItemHandle handle )
	{
		super( cm, rtc, dpi, hasInteractivity, handle );
	}

	protected void formatChart( JSONObject json ) throws JSONException,
			ChartException
	{
		super.formatChart( json );

		// Server side doesn't render this enabled
		if ( bServerSide )
		{
			JSONObject navigatorOptions = JSONHelper.createJSON( json,
					"navigator" );
			navigatorOptions.put( "enabled", false );

			JSONObject rangeSelectorOptions = JSONHelper.createJSON( json,
					"rangeSelector" );
			rangeSelectorOptions.put( "enabled", false );

			// Turn off the scrollbar
			JSONObject scrollbarOptions = JSONHelper.createJSON( json,
					"scrollbar" );
			scrollbarOptions.put( "enabled", false );
		}

		JSONObject jsonTooltip = JSONHelper.createJSON( json, "tooltip" );
		try
		{
			// putOnce throws when "shared" already exists, so an existing setting is kept and the
			// exception is ignored.
			jsonTooltip.putOnce( "shared", false );
		}
		catch ( JSONException e )
		{

		}
	}

	/**
	 * Negative/positive fill is supported for stock charts.
	 */
	protected boolean isSupportNegativePositiveFill()
	{
		return true;
	}

	protected String createOrthogonalValueLabelFormat( StringBuffer sb,
			String orthogonalType, DataType dataType, FormatSpecifier fs )
	{
		String orValue = null;
		String valueLabelFormatter = null;
		// Without a format specifier the default value format is appended and null is returned.
		// With one, a "return ..." formatter is returned only when the orthogonal type is empty.
		if ( fs == null )
		{
			orValue = getDataLabel( orthogonalType, true, dataType, fs );
		}
		else
		{
			orValue = getDataLabel( orthogonalType, false, dataType, fs );
			if ( ChartUtil.isEmpty( orthogonalType ) )
			{
				valueLabelFormatter = "return " + orValue;
			}
		}
		sb.append( orValue );
		return valueLabelFormatter;
	}

	private String getDataLabel( String orthogonalType, boolean useDefault,
			DataType dataType, FormatSpecifier fs )
	{

		if ( StockDataPointDefinition.TYPE_HIGH.equals( orthogonalType ) )
		{
			return convertValueFormat( useDefault,
					"this.point.high",
					dataType,
					fs );
		}

		if ( StockDataPointDefinition.TYPE_LOW.equals( orthogonalType ) )
		{
			return convertValueFormat( useDefault,
					"this.point.low",
					dataType,
					fs );
		}

		if ( StockDataPointDefinition.TYPE_OPEN.equals( orthogonalType ) )
		{
			return convertValueFormat( useDefault,
					"this.point.open",
					dataType,
					fs );
		}

		if ( StockDataPointDefinition.TYPE_CLOSE.equals( orthogonalType ) )
		{
			return convertValueFormat( useDefault,
					"this.point.close",
					dataType,
					fs );
		}

		// Any other or empty orthogonal type formats the plain y value.
		return convertValueFormat( useDefault, "this.y", dataType, fs );
	}

	private String convertValueFormat( boolean useDefault,
			String formatObject, DataType dataType, FormatSpecifier fs )
	{
		if ( useDefault )
		{
			return convertDefaultValueFormat( formatObject, true, dataType );
		}

		return convertFormat( fs, formatObject );
	}

	@Override
	protected void processCustomPointFormatOfYValue( JSONObject jsonTooltip,
			String tooltipExpr ) throws JSONException
	{
		// The tooltip expression is ignored, and every point shows its four stock values.
		jsonTooltip.put( "customPointFormat",
				"Open: {point.open}<br/>High: {point.high}<br/>Low: {point.low}<br/>Close: {point.close}<br/>" );
	}

}
