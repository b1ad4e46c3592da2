package com.obvivio.birt.chart.reportitem.js;

import org.eclipse.birt.chart.exception.ChartException;
import org.eclipse.birt.chart.factory.RunTimeContext;
import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.component.Axis;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.json.JSONException;
import org.json.JSONObject;

public class BubbleJSGenerator extends JavaScriptChartWithAxesGenerator
{
	public BubbleJSGenerator( Chart cm, RunTimeContext rtc, int dpi,
			boolean hasInteractivity, ExtendedItemHandle handle )
	{
		super( cm, rtc, dpi, hasInteractivity, handle );
	}
	
	@Override
	protected void formatAxis( JSONObject jsonAxis, Axis axis, Axis defAxis )
			throws JSONException, ChartException
	{
		super.formatAxis( jsonAxis, axis, defAxis );

		// Applies only to a category X axis with no explicit minimum. An explicit minimum is left
		// as the scale sets it.
		if ( axis == getXAxis( )
				&& isCategoryAxis( axis )
				&& axis.getScale( ).getMin( ) == null )
		{
			/*
			 * Although "Bubble Chart" support categories in series data, the
			 * value of x axis doesn't map to the category. So set min value to
			 * zero if it doesn't be specified.
			 */
			jsonAxis.put( "min", 0 );
		}
	}
	@Override
	protected void processCustomPointFormatOfYValue( JSONObject jsonTooltip,
			String tooltipExpr ) throws JSONException
	{
		// The tooltip format is fixed and ignores the tooltip expression. {point.y} and {point.z}
		// are filled per point with the Y value and the bubble size.
		jsonTooltip.put("customPointFormat", "(Y: {point.y}, Size: {point.z})");
	}
}
