package com.obvivio.birt.chart.reportitem.js;

/**
 * Both values are strings and go into the series JSON as they stand.
 */
public interface JavaScriptChartsConstants
{

	// inner radius of the doughnut chart
	public static final String DOUGHNUT_CHART_INNER_SIZE = "60%"; //$NON-NLS-1$
	// border width of slice in doughnut chart.
	public static final String DOUGHNUT_CHART_SLICE_BORDER_WIDTH = "2"; //$NON-NLS-1$

}
