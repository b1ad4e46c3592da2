/*
 * A difference chart with axes whose only change is the tooltip point format, which shows each
 * point's low and high values in bold, separated by a dash.
 */
package com.obvivio.birt.chart.reportitem.js;

import org.eclipse.birt.chart.factory.RunTimeContext;
import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.json.JSONException;
import org.json.JSONObject;

public class DiffJSGenerator extends JavaScriptChartWithAxesGenerator
{
	
	public DiffJSGenerator( Chart cm, RunTimeContext rtc, int dpi,
			boolean hasInteractivity, ExtendedItemHandle handle )
	{
		super( cm, rtc, dpi, hasInteractivity, handle );
	}

	@Override
	protected void processCustomPointFormatOfYValue( JSONObject jsonTooltip,
			String tooltipExpr ) throws JSONException
	{
		jsonTooltip.put("customPointFormat", "<b>{point.low}</b> - <b>{point.high}</b>");
	}
}
