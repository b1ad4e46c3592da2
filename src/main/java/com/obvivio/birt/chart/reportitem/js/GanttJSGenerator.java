/*
 * Turns a Gantt series of the chart model into JSON options for the JavaScript chart, adding Gantt
 * settings on top of the axes-chart base generator. formatSeries lets the base class fill the
 * series JSON first, then adds task labels, maps the connection line to bar color and pointWidth,
 * and maps the outline to border width and color. Value labels and tooltips are written against
 * the point fields low, high and task, which JSONGanttData puts into each point.
 */
package com.obvivio.birt.chart.reportitem.js;

import org.eclipse.birt.chart.exception.ChartException;
import org.eclipse.birt.chart.extension.datafeed.GanttDataPointDefinition;
import org.eclipse.birt.chart.factory.RunTimeContext;
import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.attribute.DataType;
import org.eclipse.birt.chart.model.attribute.Fill;
import org.eclipse.birt.chart.model.attribute.FormatSpecifier;
import org.eclipse.birt.chart.model.attribute.LineAttributes;
import org.eclipse.birt.chart.model.component.Axis;
import org.eclipse.birt.chart.model.component.Label;
import org.eclipse.birt.chart.model.component.Series;
import org.eclipse.birt.chart.model.data.SeriesDefinition;
import org.eclipse.birt.chart.model.type.GanttSeries;
import org.eclipse.birt.chart.util.ChartUtil;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.json.JSONException;
import org.json.JSONObject;

public class GanttJSGenerator extends JavaScriptChartWithAxesGenerator
{

	public GanttJSGenerator( Chart cm, RunTimeContext rtc, int dpi,
			boolean hasInteractivity, ExtendedItemHandle handle )
	{
		super( cm, rtc, dpi, hasInteractivity, handle );
	}

	@Override
	protected void formatSeries( JSONObject jsonSeries, Axis axis,
			Series series, Series defSeries, SeriesDefinition sd,
			Fill seriesFill, int vsIndex ) throws JSONException, ChartException
	{
		// The base call runs first so the Gantt keys written below, such as color and
		// colorByPoint, replace whatever it set.
		super.formatSeries( jsonSeries, axis, series, defSeries, sd, seriesFill, vsIndex );

		// Both casts assume the runtime and design series are GanttSeries; any other series type
		// throws ClassCastException here.
		GanttSeries gs = (GanttSeries) series;
		GanttSeries gsDef = (GanttSeries) defSeries;

		// Format data point label for Gantt chart
		Label taskLabel = gs.getDecorationLabel( );
		if ( taskLabel != null && taskLabel.isVisible( ) )
		{
			JSONObject jsonDataLabels = JSONHelper.createJSON( jsonSeries, "taskLabels" ); //$NON-NLS-1$
			// The caption color is added only when formatLabel returns true; the default formatter
			// body reads the task field of each point.
			if ( formatLabel( jsonDataLabels,
					gs.getDecorationLabel( ),
					gsDef.getDecorationLabel( ),
					"return this.task" ) ) //$NON-NLS-1$
			{
				jsonDataLabels.put( "color",
						convertColor( taskLabel.getCaption( ).getColor( ) ) ); //$NON-NLS-1$
			}
		}

		// Adjust line connection,pointWidth
		LineAttributes cl = gs.getConnectionLine( );
		LineAttributes clDef = gsDef.getConnectionLine( );
		// When the connection line is not visible, the series color becomes transparent white and
		// colorByPoint is dropped, so no palette color shows for the bars.
		if ( isVisible( cl, clDef, jsonSeries, "pointWidth" ) ) //$NON-NLS-1$
		{
			// With palette line color off, the connection line color becomes the series color, and
			// colorByPoint is removed so per-point palette colors cannot replace it.
			if ( !gs.isPaletteLineColor( ) )
			{
				putColorProperty( jsonSeries,
						"color", cl.getColor( ), clDef.getColor( ) ); //$NON-NLS-1$
				jsonSeries.remove( "colorByPoint" ); //$NON-NLS-1$
			}
		}
		else
		{
			jsonSeries.put( "color", RGBA_WHITE_TRANSPARENT ); //$NON-NLS-1$
			jsonSeries.remove( "colorByPoint" ); //$NON-NLS-1$
		}
		// This runs in both branches, so pointWidth follows the connection-line thickness even
		// when the line itself is hidden.
		putNumberProperty( jsonSeries,
				"pointWidth", //$NON-NLS-1$
				cl.isSetThickness( ),
				Integer.valueOf( cl.getThickness( ) ),
				Integer.valueOf( clDef.getThickness( ) ) );

		// Set borderColor and borderWidth from the outline
		LineAttributes ol = gs.getOutline( );
		LineAttributes olDef = gsDef.getOutline( );
		// Border width and color are written only when the outline is visible.
		if ( isVisible( ol, olDef, jsonSeries, "borderWidth" ) ) //$NON-NLS-1$
		{
			putNumberProperty( jsonSeries,
					"borderWidth", ol.isSetThickness( ), Integer.valueOf( ol.getThickness( ) ), Integer.valueOf( olDef.getThickness( ) ) ); //$NON-NLS-1$
			putColorProperty( jsonSeries,
					"borderColor", ol.getColor( ), olDef.getColor( ) ); //$NON-NLS-1$
		}
	}

	@Override
	protected boolean isSupportNegativePositiveFill( )
	{
		// Gantt bars never take the separate fill for negative and positive values.
		return false;
	}

	@Override
	protected String createOrthogonalValueLabelFormat( StringBuffer sb,
			String orthogonalType, DataType dataType, FormatSpecifier fs )
	{
		// Appends a JavaScript value expression to sb and returns a full formatter body only when
		// fs is set and orthogonalType is empty, otherwise null; e.g. fs null with TYPE_START_DATE
		// appends the default format of this.low and returns null, while a decoration label
		// without fs appends the raw this.task.
		String orValue = null;
		String valueLabelFormatter = null;
		if ( fs == null )
		{
			if ( GanttDataPointDefinition.TYPE_START_DATE.equals( orthogonalType ) )
			{
				orValue = convertDefaultValueFormat( "this.low", true, dataType ); //$NON-NLS-1$
			}
			else if ( GanttDataPointDefinition.TYPE_END_DATE.equals( orthogonalType ) )
			{
				orValue = convertDefaultValueFormat( "this.high", //$NON-NLS-1$
						true,
						dataType );
			}
			else if ( GanttDataPointDefinition.TYPE_DECORATION_LABEL.equals( orthogonalType ) )
			{
				orValue = "this.task"; //$NON-NLS-1$
			}
			else
			{
				orValue = convertDefaultValueFormat( "this.y", true, dataType ); //$NON-NLS-1$
			}
		}
		else
		{
			if ( GanttDataPointDefinition.TYPE_START_DATE.equals( orthogonalType ) )
			{
				orValue = convertFormat( fs, "this.low" ); //$NON-NLS-1$
			}
			else if ( GanttDataPointDefinition.TYPE_END_DATE.equals( orthogonalType ) )
			{
				orValue = convertFormat( fs, "this.high" ); //$NON-NLS-1$
			}
			else if ( GanttDataPointDefinition.TYPE_DECORATION_LABEL.equals( orthogonalType ) )
			{
				orValue = convertFormat( fs, "this.task" ); //$NON-NLS-1$
			}
			else
			{
				orValue = convertFormat( fs, "this.y" ); //$NON-NLS-1$
			}
			// An empty orthogonalType has already fallen through to this.y above, so the result is
			// "return " plus the fs format of this.y.
			if ( ChartUtil.isEmpty( orthogonalType ) )
				valueLabelFormatter = "return " + orValue; //$NON-NLS-1$
		}
		sb.append( orValue );
		return valueLabelFormatter;
	}

	/**
	 * tooltipExpr is ignored; every tooltip shows the point's low and high values as Start and
	 * End.
	 */
	@Override
	protected void processCustomPointFormatOfYValue( JSONObject jsonTooltip,
			String tooltipExpr ) throws JSONException
	{
		// Tooltip: Start, End
		jsonTooltip.put( "customPointFormat", //$NON-NLS-1$
				"Start: {point.low}<br/>End: {point.high}<br/>" ); //$NON-NLS-1$
	}

}
