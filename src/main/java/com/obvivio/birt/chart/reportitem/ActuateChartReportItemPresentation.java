/*
 * Extends the base chart presentation so a chart can be emitted as client-side JavaScript in HTML,
 * as server-side SVG, or through a vector PDF renderer, and so interactive viewers get click and
 * drill scripts. updateChartModel runs first and rewrites the chart model. It adds series
 * groupings, injects an onclick selection script, and, under isiPortalEnabled, rebuilds drill
 * triggers through syncChartModel, updateDrillModel, updateTriggers and generateScript.
 * getOutputType, getImageMIMEType and generateRenderObject then pick the output path from
 * sExtension, outputFormat and the item's output property, read via isJSChart and isServerSideJS.
 * The evaluator factories choose linked data set evaluators when drilling or linked data is in
 * use.
 */
package com.obvivio.birt.chart.reportitem;

import com.obvivio.birt.chart.reportitem.i18n.ActuateChartMessages;
import com.obvivio.birt.chart.reportitem.js.JavaScriptChartGenerator;
import com.obvivio.birt.chart.reportitem.util.ActuateChartItemUtil;
import com.obvivio.birt.chart.reportitem.util.ActuateChartReportItemConstants;
import com.obvivio.birt.chart.reportitem.util.ChartDrillUtil;
import com.ibm.icu.util.ULocale;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.eclipse.birt.chart.api.ChartEngine;
import org.eclipse.birt.chart.device.IDeviceRenderer;
import org.eclipse.birt.chart.engine.i18n.Messages;
import org.eclipse.birt.chart.exception.ChartException;
import org.eclipse.birt.chart.factory.Generator;
import org.eclipse.birt.chart.factory.IDataRowExpressionEvaluator;
import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.ChartWithAxes;
import org.eclipse.birt.chart.model.ChartWithoutAxes;
import org.eclipse.birt.chart.model.attribute.ActionType;
import org.eclipse.birt.chart.model.attribute.ActionValue;
import org.eclipse.birt.chart.model.attribute.AttributeFactory;
import org.eclipse.birt.chart.model.attribute.DataType;
import org.eclipse.birt.chart.model.attribute.ExtendedProperty;
import org.eclipse.birt.chart.model.attribute.LegendItemType;
import org.eclipse.birt.chart.model.attribute.MultiURLValues;
import org.eclipse.birt.chart.model.attribute.ScriptValue;
import org.eclipse.birt.chart.model.attribute.Text;
import org.eclipse.birt.chart.model.attribute.TriggerCondition;
import org.eclipse.birt.chart.model.attribute.URLValue;
import org.eclipse.birt.chart.model.attribute.impl.MultiURLValuesImpl;
import org.eclipse.birt.chart.model.attribute.impl.ScriptValueImpl;
import org.eclipse.birt.chart.model.component.Axis;
import org.eclipse.birt.chart.model.component.Label;
import org.eclipse.birt.chart.model.component.Series;
import org.eclipse.birt.chart.model.component.impl.LabelImpl;
import org.eclipse.birt.chart.model.data.Action;
import org.eclipse.birt.chart.model.data.MultipleActions;
import org.eclipse.birt.chart.model.data.SeriesDefinition;
import org.eclipse.birt.chart.model.data.SeriesGrouping;
import org.eclipse.birt.chart.model.data.Trigger;
import org.eclipse.birt.chart.model.data.impl.ActionImpl;
import org.eclipse.birt.chart.model.data.impl.DataFactoryImpl;
import org.eclipse.birt.chart.model.data.impl.MultipleActionsImpl;
import org.eclipse.birt.chart.model.data.impl.TriggerImpl;
import org.eclipse.birt.chart.model.type.PieSeries;
import org.eclipse.birt.chart.render.IActionRenderer;
import org.eclipse.birt.chart.reportitem.BIRTExternalContext;
import org.eclipse.birt.chart.reportitem.BIRTGroupedQueryResultSetEvaluator;
import org.eclipse.birt.chart.reportitem.BIRTMessageLookup;
import org.eclipse.birt.chart.reportitem.ChartReportItemImpl;
import org.eclipse.birt.chart.reportitem.ChartReportItemPresentationBase;
import org.eclipse.birt.chart.reportitem.ChartReportItemUtil;
import org.eclipse.birt.chart.reportitem.api.ChartItemUtil;
import org.eclipse.birt.chart.script.ChartScriptContext;
import org.eclipse.birt.chart.script.IChartScriptContext;
import org.eclipse.birt.chart.script.ScriptHandler;
import org.eclipse.birt.chart.style.IStyleProcessor;
import org.eclipse.birt.chart.util.ChartUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.api.IRenderOption;
import org.eclipse.birt.report.engine.extension.IBaseResultSet;
import org.eclipse.birt.report.engine.extension.ICubeResultSet;
import org.eclipse.birt.report.engine.extension.IQueryResultSet;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;

public class ActuateChartReportItemPresentation extends ChartReportItemPresentationBase
		implements
			ActuateChartReportItemConstants
{

	/**
	 * Records which of the four drill directions apply to the current chart. syncChartModel fills
	 * it and updateTriggers reads it. Every flag starts false, so a direction stays off unless
	 * syncChartModel enables it.
	 */
	protected static class DrillOption
	{

		protected boolean drillDownCategory = false;
		protected boolean drillUpCategory = false;

		protected boolean drillDownSeries = false;
		protected boolean drillUpSeries = false;

		/**
		 * Picks the category or series pair first, then up or down within it; for example
		 * canDrill( false, true ) returns drillUpSeries.
		 */
		protected boolean canDrill( boolean isDrillCategory, boolean isDrillUp )
		{
			if ( isDrillCategory )
			{
				return isDrillUp ? drillUpCategory : drillDownCategory;
			}
			else
			{
				return isDrillUp ? drillUpSeries : drillDownSeries;
			}
		}
	}

	/**
	 * Only ever set to true, by updateChartModel when the extension is the JS format.
	 * generateRenderObject reads it on the client-side JS path to add the JS check script.
	 */
	private boolean bNeedJSCheck = false;

	@Override
	protected void updateChartModel( )
	{
		// The base update runs first so the adjustments below act on the fully prepared model.
		super.updateChartModel( );

		boolean nonHierarchyCategoryData = false;
		ExtendedProperty property = ChartUtil.getExtendedProperty( cm,
				EXTENDED_PROPERTY_HIERARCHY_CATEGORY );
		try
		{
			// True only when the property exists and its value is not "true" ignoring case,
			// because Boolean.valueOf returns false for null or any other text. If reading the
			// value throws, the flag stays false.
			nonHierarchyCategoryData = property != null
					&& !Boolean.valueOf( property.getValue( ) );
		}
		catch ( Exception e )
		{
		}
		// Non-hierarchy category data is enabled only when the item also uses its linked data set
		// directly.
		rtc.enableNonHierarchyCategoryData( nonHierarchyCategoryData
				&& ActuateChartItemUtil.isUsingLinkedDataSetDirectly( modelHandle ) );

		// add sorting information
		ActuateChartItemUtil.updateChartDataSorting( modelHandle, cm );

		// Disable js chart animation when the app context asks for it
		if ( isJSChart( ) )
		{
			// Only a Boolean TRUE under this app context key disables animation; a String "true"
			// is ignored by the instanceof test.
			Object disableAnimationFlag = context.getAppContext( )
					.get( "DisableAnimationFlag" );
			if ( disableAnimationFlag instanceof Boolean
					&& (Boolean) disableAnimationFlag )
			{
				ChartUtil.setExtendedProperty( cm,
						EXTENDED_PROPERTY_JSCHART_ANIMATION,
						"false" );
			}
		}

		// update model for aggregate expression
		for ( SeriesDefinition sd : ChartUtil.getAllOrthogonalSeriesDefinitions( cm ) )
		{
			// Series definitions without a query have nothing to group and are skipped.
			if ( sd.getQuery( ) == null )
			{
				continue;
			}

			String expr = sd.getQuery( ).getDefinition( );
			// Only non-blank expressions with no grouping get a new SeriesGrouping, so existing
			// groupings are kept. The group type is set only when the expression's data type
			// resolves; otherwise the grouping keeps its default type.
			if ( expr != null
					&& !expr.trim( ).equals( "" )
					&& sd.getQuery( ).getGrouping( ) == null )
			{
				SeriesGrouping sg = DataFactoryImpl.init( )
						.createSeriesGrouping( );
				sd.getQuery( ).setGrouping( sg );

				DataType dt = ChartItemUtil.getExpressionDataType( expr,
						modelHandle );
				if ( dt != null )
				{
					sg.setGroupType( dt );
				}
			}
		}

		// Synchronize Model
		if ( ActuateChartItemUtil.isiPortalEnabled( context ) )
		{
			// Drill triggers are rebuilt only when isiPortalEnabled reports true for the context.
			syncChartModel( modelHandle, cm, rtc.getULocale( ) );
		}

		// Inject mouse click script for the interactive viewers
		if ( IRenderOption.OUTPUT_FORMAT_HTML.equals( outputFormat )
				&& JS_OUTPUT_FORMAT.equals( sExtension ) )
		{
			// Outside the isiPortalEnabled and isBRSEnabled environments no click script is
			// injected; only the JS check flag is set.
			if ( !ActuateChartItemUtil.isiPortalEnabled( context )
					&& !ActuateChartItemUtil.isBRSEnabled( context ) )
			{
				if ( JS_OUTPUT_FORMAT.equals( sExtension ) )
				{
					bNeedJSCheck = true;
				}
			}
			else
			{
				// Finds the first block onclick trigger that invokes a script. While scanning,
				// each trigger holding a single URLValue is wrapped into a MultiURLValues, with a
				// default hyperlink label when it has none. Because of the break, URL triggers
				// after the script trigger stay unwrapped.
				Trigger oldScript = null;
				if ( cm.getInteractivity( ) != null
						&& cm.getInteractivity( ).isEnable( ) )
				{
					for ( Trigger t : cm.getBlock( ).getTriggers( ) )
					{
						if ( t.getCondition( ) == TriggerCondition.ONCLICK_LITERAL
								&& t.getAction( ).getType( ) == ActionType.INVOKE_SCRIPT_LITERAL )
						{
							oldScript = t;
							break;
						}
						else if ( t.getAction( ).getValue( ) instanceof URLValue )
						{
							MultiURLValues muv = MultiURLValuesImpl.create( );
							if ( t.getAction( ).getValue( ).getLabel( ) == null )
							{
								Label l = LabelImpl.create( );
								l.getCaption( )
										.setValue( ActuateChartMessages.getString( "ActuateChartReportItemPresentation_Hyperlink" ) );
								t.getAction( ).getValue( ).setLabel( l );
							}
							muv.getURLValues( )
									.add( (URLValue) t.getAction( ).getValue( ) );
							t.getAction( ).setValue( muv );
						}
					}
				}

				// The script first binds bookmark to this item's HTML bookmark, then appends the
				// selection call for whichever viewer check matches first.
				StringBuffer script = new StringBuffer( );
				script.append( "var bookmark = '"
						+ ActuateChartItemUtil.getHTMLBookmark( context, info )
						+ "';" );
				if ( ActuateChartItemUtil.isIVEnabled( context ) )
				{
					script.append( "var viewer=actuate.getViewer(bookmark);" );
					script.append( "if(viewer.isInteractive()) {var h=viewer._?viewer._._helper:viewer._helper;h.selectElement(bookmark);}" );
				}
				else if ( ActuateChartItemUtil.isDAEnabled( context ) )
				{
					script.append( "var viewer=actuate.getDAViewer(bookmark);" );
					script.append( "if(viewer.isInteractive()) {viewer.getHelper().selectElement(bookmark);}" );
				}
				else if ( ActuateChartItemUtil.isBRSEnabled( context ) )
				{
					script.append( "ComponentDirector.getEventRouterSelectById( )( bookmark );" );
					if ( JS_OUTPUT_FORMAT.equals( sExtension ) )
					{
						// The isBRSEnabled path also needs the client-side JS check when the
						// extension is the JS format.
						bNeedJSCheck = true;
					}
				}
				boolean isMark = false;
				// With no existing script trigger, a new onclick trigger carries only the injected
				// script, so the chart is marked.
				if ( oldScript == null )
				{
					Trigger trigger = TriggerImpl.create( TriggerCondition.ONCLICK_LITERAL,
							ActionImpl.create( ActionType.INVOKE_SCRIPT_LITERAL,
									ScriptValueImpl.create( script.toString( ) ) ) );
					cm.getBlock( ).getTriggers( ).add( trigger );
					isMark = true;
				}
				else
				{
					ScriptValue sv = (ScriptValue) oldScript.getAction( )
							.getValue( );
					if ( sv == null )
					{
						// A missing script value is replaced by an empty one, so the concatenation
						// below always has a value to write into.
						sv = ScriptValueImpl.create( "" );
						oldScript.getAction( ).setValue( sv );
					}
					String oldText = sv.getScript( ) == null ? "" : sv.getScript( );
					// Blank user text means the trigger holds only the injected script, which is
					// what the mark records.
					if ( oldText.trim( ).length( ) == 0 )
					{
						isMark = true;
					}
					// For the IV and DA viewers the script above ends in an if on
					// viewer.isInteractive(), so the user's own click script becomes its else
					// branch and runs only when the viewer is not interactive. Otherwise it
					// follows the script above.
					if ( ActuateChartItemUtil.isIVEnabled( context )
							|| ActuateChartItemUtil.isDAEnabled( context ) )
					{
						oldText = " else {" + oldText + "}";
					}
					script.append( oldText );
					sv.setScript( script.toString( ) );
				}

				// Records the mark as an extended property only when isMark is true.
				markHasOnlyIVClick( isMark );
			}
		}

		// Update data set empty message visibility
		if ( !cm.getEmptyMessage( ).isSetVisible( ) )
		{
			// The empty-data message is shown by default unless the model set its visibility
			// explicitly.
			cm.getEmptyMessage( ).setVisible( true );
		}

		// Update default title
		if ( cm.getTitle( ).isAuto( ) )
		{
			// An automatic title is replaced by a drill-aware default title built for the run
			// locale.
			cm.getTitle( )
					.getLabel( )
					.getCaption( )
					.setValue( ChartDrillUtil.getDefaultTitle( modelHandle,
							cm,
							rtc.getULocale( ) ) );
		}
	}

	/**
	 * Writes the extended property only for true; false leaves any earlier value in place.
	 */
	private void markHasOnlyIVClick( boolean isMark )
	{
		if ( isMark )
		{
			ChartUtil.setExtendedProperty( cm,
					EXTENDED_HAS_ONLY_IV_ONCLICK_INVOKE_SCRIPT,
					Boolean.TRUE.toString( ) );
		}
	}

	@Override
	protected void prepareDeviceRenderer( ) throws ChartException
	{
		// SVG extension with PDF output uses the vector PDF device renderer when one is
		// registered. If getRenderer returns null, or the formats differ, the base renderer setup
		// runs instead.
		if ( SVG_OUTPUT_FORMAT.equalsIgnoreCase( sExtension )
				&& IRenderOption.OUTPUT_FORMAT_PDF.equalsIgnoreCase( outputFormat ) )
		{
			IDeviceRenderer theIdr = ChartEngine.instance( )
					.getRenderer( "dv.VECTORPDF" );
			if ( theIdr != null )
			{
				idr = theIdr;
				idr.setProperty( IDeviceRenderer.DPI_RESOLUTION, dpi );
				idr.setProperty( "output.format", outputFormat );
				// The engine's configured temp directory is passed to the renderer as its working
				// directory.
				idr.setProperty( "device.temp.dir",
						context.getReportRunnable( )
								.getReportEngine( )
								.getConfig( )
								.getTempDir( ) );
				return;
			}
		}
		super.prepareDeviceRenderer( );
	}

	@Override
	public int getOutputType( )
	{
		// -1 means the type is not decided yet, so it is computed once and cached. JS output
		// renders as an image when server-side (non-HTML output) and as HTML text otherwise. Cases
		// not matched here are left to the base class.
		if ( outputType == -1 )
		{
			if ( JS_OUTPUT_FORMAT.equalsIgnoreCase( sExtension ) )
			{
				if ( isServerSideJS( ) )
				{
					outputType = OUTPUT_AS_IMAGE;
				}
				else
				{
					outputType = OUTPUT_AS_HTML_TEXT;
				}
			}
			else if ( SVG_OUTPUT_FORMAT.equalsIgnoreCase( sExtension )
					&& IRenderOption.OUTPUT_FORMAT_PDF.equalsIgnoreCase( outputFormat ) )
			{
				outputType = OUTPUT_AS_IMAGE_WITH_MAP;
			}
		}
		return super.getOutputType( );
	}

	@Override
	protected String getImageMap( ) throws ChartException
	{
		// A null base map is treated as empty, so the leading area element is still emitted.
		String content = super.getImageMap( );
		if ( content == null )
		{
			content = ""; //$NON-NLS-1$
		}

		// Prepends an area element with id birt_chart whose attributes carry the category and
		// series values joined by commas. For example, categories Q1 and Q2 give
		// categoryValues="Q1,Q2" when flattenSet joins them in that order.
		String[] categorySeriesValues = new String[2];
		try
		{
			categorySeriesValues[0] = ActuateChartItemUtil.flattenSet( ActuateChartItemUtil.getCategoryValues( cm,
					rtc.getULocale( ) ),
					"," );//$NON-NLS-1$
			categorySeriesValues[1] = ActuateChartItemUtil.flattenSet( ActuateChartItemUtil.getSeriesValues( cm,
					rtc.getULocale( ) ),
					"," );//$NON-NLS-1$

			StringBuffer sb = new StringBuffer( );
			sb.append( "<area id=\"" + "birt_chart" + "\" " ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			sb.append( "categoryValues=\"" ); //$NON-NLS-1$
			sb.append( categorySeriesValues[0] + "\" " ); //$NON-NLS-1$
			sb.append( "seriesValues=\"" ); //$NON-NLS-1$
			sb.append( categorySeriesValues[1] + "\"/>" ); //$NON-NLS-1$
			content = sb.append( content ).toString( );

		}
		catch ( BirtException e )
		{
			// A ChartException is rethrown unchanged; any other BirtException is wrapped in a
			// ChartException with this plugin id and code 30.
			if ( e instanceof ChartException )
			{
				throw (ChartException) e;
			}
			else
			{
				throw new ChartException( "com.obvivio.birt.chart.reportitem",
						30,
						e );
			}
		}

		return content;
	}

	/**
	 * Synchronizes model according to drill info
	 * 
	 * @param eih
	 * @param cm
	 * @param locale
	 */
	private boolean syncChartModel( ExtendedItemHandle eih, Chart cm,
			ULocale locale )
	{
		// Returns false for a null model, an unsupported chart type or an item that cannot drill;
		// otherwise returns whether category or series drilling applies.
		if ( cm != null
				&& ChartDrillUtil.checkChartType( cm )
				&& ChartDrillUtil.canDrill( eih ) )
		{
			boolean bCategoryState = ActuateChartItemUtil.checkDrillCategoryState( cm );
			boolean bSeriesState = ActuateChartItemUtil.checkDrillSeriesState( cm );

			// drill info
			ChartDrillUtil.DrillInfo categoryInfo = ActuateChartItemUtil.getCategoryExpression( cm,
					modelHandle );
			ChartDrillUtil.DrillInfo seriesInfo = ActuateChartItemUtil.getSeriesExpression( cm,
					modelHandle );

			DrillOption option = new DrillOption( );
			// Each direction needs both the drill state of its axis and a passing
			// checkDimensionLevels for that direction. For example, drillUpCategory is true only
			// when bCategoryState holds and the level check with up set to true passes.
			option.drillDownCategory = bCategoryState
					&& ActuateChartItemUtil.checkDimensionLevels( eih,
							categoryInfo,
							false );
			option.drillUpCategory = bCategoryState
					&& ActuateChartItemUtil.checkDimensionLevels( eih,
							categoryInfo,
							true );
			option.drillDownSeries = bSeriesState
					&& ActuateChartItemUtil.checkDimensionLevels( eih,
							seriesInfo,
							false );
			option.drillUpSeries = bSeriesState
					&& ActuateChartItemUtil.checkDimensionLevels( eih,
							seriesInfo,
							true );

			if ( bCategoryState )
			{
				// The up pass runs before the down pass for each axis. The down pass then sees the
				// trigger the up pass left and merges into it rather than adding a second onclick
				// trigger.
				updateDrillModel( eih, cm, true, true, option, locale );
				updateDrillModel( eih, cm, true, false, option, locale );
			}
			if ( bSeriesState )
			{
				updateDrillModel( eih, cm, false, true, option, locale );
				updateDrillModel( eih, cm, false, false, option, locale );
			}

			return bCategoryState || bSeriesState;
		}

		return false;
	}

	/*
	 * *
	 * 
	 * @param eih
	 * 
	 * @param cm
	 * 
	 * @param isDrillCategory
	 * 
	 * @param isDrillUp
	 * 
	 * @param option
	 * 
	 * @param locale
	 */
	private void updateDrillModel( ExtendedItemHandle eih, Chart cm,
			boolean isDrillCategory, boolean isDrillUp, DrillOption option,
			ULocale locale )
	{
		// check orientation
		boolean colorByCategory = cm.getLegend( )
				.getItemType( )
				.getValue( ) == LegendItemType.CATEGORIES;
		// For JS charts the legend setting is overridden: only a chart without axes whose first
		// series is a pie series colors by category.
		if ( isJSChart( ) )
		{
			// Pie chart
			colorByCategory = cm instanceof ChartWithoutAxes
					&& ( (ChartWithoutAxes) cm ).getSeriesDefinitions( )
							.get( 0 ).getSeriesDefinitions( ).get( 0 ).getDesignTimeSeries( ) instanceof PieSeries;
		}

		if ( isDrillCategory )
		{
			// Category drilling attaches to every value series, to the first axis of an axes
			// chart, and to the legend when the legend shows categories. Series drilling attaches
			// only to the legend, and only when the legend does not show categories.
			for ( SeriesDefinition vsd : ChartUtil.getAllOrthogonalSeriesDefinitions( cm ) )
			{
				Series vs = vsd.getDesignTimeSeries( );
				updateTriggers( eih,
						vs.getTriggers( ),
						isDrillUp,
						isDrillCategory,
						ScriptHandler.VARIABLE_CATEGORY,
						option,
						locale );
			}

			if ( cm instanceof ChartWithAxes )
			{
				// for axis label
				Axis xAxis = ( (ChartWithAxes) cm ).getAxes( ).get( 0 );
				updateTriggers( eih,
						xAxis.getTriggers( ),
						isDrillUp,
						isDrillCategory,
						IActionRenderer.AXIS_LABEL,
						option,
						locale );
			}

			if ( colorByCategory )
			{
				updateTriggers( eih,
						cm.getLegend( ).getTriggers( ),
						isDrillUp,
						isDrillCategory,
						LEGEND_ITEM_TEXT_VARIABLE,
						option,
						locale );
			}
		}
		else
		{
			if ( !colorByCategory )
			{
				updateTriggers( eih,
						cm.getLegend( ).getTriggers( ),
						isDrillUp,
						isDrillCategory,
						LEGEND_ITEM_TEXT_VARIABLE,
						option,
						locale );
			}
		}
	}

	/**
	 * JavaScript expression giving the legend drill value: legendItemData when it is truthy,
	 * otherwise legendItemText with a single space turned into an empty string. For example, no
	 * data and text ' ' yields ''.
	 */
	private static final String LEGEND_ITEM_TEXT_VARIABLE = "legendItemData ? legendItemData: ( legendItemText==' '?'':legendItemText)";

	/**
	 * Builds a script that defines _callScript over the click arguments and then calls it. The
	 * body finds the viewer and the chart by bookmark, does nothing if the viewer is not
	 * interactive, alerts if the chart is not on the page, and otherwise drills and submits.
	 */
	private String generateScript( ExtendedItemHandle eih,
			boolean isDrillCategory, boolean isDrillUp, boolean isSingle,
			String variable )
	{
		StringBuffer buffer = new StringBuffer( );
		buffer.append( "\n" );
		buffer.append( "var _callScript=function(evt, categoryData, valueData, valueSeriesName, legendItemData, legendItemText, legendItemValue, axisLabel ) {\n" );

		// Check null
		if ( isDrillCategory && IActionRenderer.AXIS_LABEL.equals( variable ) )
		{
			// A category drill from an axis label returns early when no axis label was passed to
			// the click.
			buffer.append( "if ( typeof axisLabel == 'undefined' || axisLabel == null ) return;\n" );
		}

		buffer.append( "var bookmark='"
				+ ActuateChartItemUtil.getHTMLBookmark( context, info ) + "';\n" );
		buffer.append( "var viewer = actuate.getViewer(bookmark);\n" );
		buffer.append( "if (bookmark) { \n" );
		buffer.append( "var run=function(){\n" );
		buffer.append( "if (!viewer.isInteractive()) { return; }\n" );
		buffer.append( "var pagecontents = viewer.getCurrentPageContent();\t\n" );
		buffer.append( "var chart = pagecontents.getChartByBookmark(bookmark);\n" );

		buffer.append( "if (chart == null)\t{\n" );
		buffer.append( "alert(\"Chart not found on this page.\");\n" );
		buffer.append( "} else {\n" );

		if ( isJSChart( ) )
		{
			// For JS charts the isDrilled flag makes a second click on the same client chart
			// return without drilling again.
			buffer.append( "if (clientChart) { if (clientChart.isDrilled) return; clientChart.isDrilled = true;}\n" );
		}

		if ( isDrillUp )
		{

			if ( isDrillCategory )
			{
				buffer.append( "chart.drillUpCategory( );\n" );
			}
			else
			{
				buffer.append( "chart.drillUpSeries( );\n" );
			}

		}
		else
		{
			if ( isDrillCategory )
			{
				// The variable is written into the script as a JavaScript expression, not a quoted
				// string. With LEGEND_ITEM_TEXT_VARIABLE, for example, the drill receives that
				// conditional expression's result.
				buffer.append( "chart.drillDownCategory( " + variable + " );\n" );
			}
			else
			{
				buffer.append( "chart.drillDownSeries( " + variable + " );\n" );
			}
		}
		buffer.append( "var test = function(){};\n" );
		// submit is given an empty callback, so nothing runs after the drill request completes.
		buffer.append( "chart.submit(test);\n" );
		buffer.append( "}\n" );
		buffer.append( "}\n" );
		buffer.append( "run( );\n" );
		buffer.append( "}\n" );
		buffer.append( "}\n" );
		buffer.append( "_callScript(evt, categoryData, valueData, valueSeriesName, legendItemData, legendItemText, legendItemValue, axisLabel );\n" );
		return buffer.toString( );
	}

	/*
	 * *
	 * 
	 * @param eih
	 * 
	 * @param triggers
	 * 
	 * @param isDrillUp
	 * 
	 * @param isDrillCategory
	 * 
	 * @param variable
	 * 
	 * @param option
	 * 
	 * @param locale
	 */
	private void updateTriggers( ExtendedItemHandle eih,
			List<Trigger> triggers, boolean isDrillUp, boolean isDrillCategory,
			String variable, DrillOption option, ULocale locale )
	{
		final boolean canDrill = option.canDrill( isDrillCategory, isDrillUp );

		// Old trigger will be used when new trigger is created.
		Trigger oldTrigger = null;

		// find the onclick trigger and remove its existing drill actions
		for ( Trigger trigger : triggers )
		{
			if ( trigger.getCondition( ) == TriggerCondition.ONCLICK_LITERAL )
			{
				oldTrigger = trigger;
				break;
			}
		}
		if ( oldTrigger != null )
		{
			if ( oldTrigger.getAction( ) instanceof MultipleActions )
			{
				List<Action> actions = ( (MultipleActions) oldTrigger.getAction( ) ).getActions( );

				int i = 0;
				// The index advances only when nothing is removed, so the element that shifts into
				// a removed slot is still checked.
				while ( i < actions.size( ) )
				{
					Action action = actions.get( i );
					if ( ChartDrillUtil.isDrillAction( action,
							isDrillUp,
							locale ) )
					{
						actions.remove( action );
						continue;
					}
					i++;
				}

				// When this direction cannot drill, a trigger left with no actions is removed. A
				// single remaining action that is not a drill-up action is unwrapped into a plain
				// action.
				if ( !canDrill )
				{
					if ( actions.isEmpty( ) )
					{
						triggers.remove( oldTrigger );
						oldTrigger = null;
					}
					else if ( actions.size( ) == 1 )
					{
						Action action = actions.get( 0 );
						if ( !ChartDrillUtil.isDrillUpAction( action, locale ) )
						{
							oldTrigger.setAction( action );
						}
					}
				}
			}
			else if ( ChartDrillUtil.isDrillAction( oldTrigger.getAction( ),
					isDrillUp,
					locale ) )
			{
				triggers.remove( oldTrigger );
				oldTrigger = null;
			}
			else if ( !isValidAction( oldTrigger.getAction( ) ) )
			{
				triggers.remove( oldTrigger );
				oldTrigger = null;
			}
		}

		// Cleanup above runs even when this direction is disabled, so stale drill actions are
		// removed before returning.
		if ( !canDrill )
		{
			return;
		}

		// The single flag is true only when no onclick trigger remains and the opposite direction
		// cannot drill.
		String script = generateScript( eih,
				isDrillCategory,
				isDrillUp,
				oldTrigger == null
						&& !option.canDrill( isDrillCategory, !isDrillUp ),
				variable );

		ActionValue drillActionValue = ScriptValueImpl.create( script );
		Label newLabel = LabelImpl.create( );
		// The localized drill up or down caption also identifies this drill action when merging
		// below.
		String capValue = isDrillUp ? ActuateChartMessages.getString( locale,
				ActuateChartMessages.DrillUp )
				: ActuateChartMessages.getString( locale,
						ActuateChartMessages.DrillDown );

		newLabel.getCaption( ).setValue( capValue );

		drillActionValue.setLabel( newLabel );

		Action drillAction = ActionImpl.create( ActionType.INVOKE_SCRIPT_LITERAL,
				drillActionValue );

		// The new MultipleActions holds the drill action first, then the old actions. Old actions
		// with the same caption are dropped as earlier drill actions; the rest are copied.
		if ( oldTrigger != null )
		{
			MultipleActions ma = MultipleActionsImpl.create( );
			ma.getActions( ).add( drillAction );
			if ( oldTrigger.getAction( ) instanceof MultipleActions )
			{
				MultipleActions oldMA = (MultipleActions) oldTrigger.getAction( );
				for ( Action action : oldMA.getActions( ) )
				{
					// remove old drill action
					if ( action.getValue( ).getLabel( ) != null
							&& capValue.equals( action.getValue( )
									.getLabel( )
									.getCaption( )
									.getValue( ) ) )
					{
						continue;
					}

					ma.getActions( ).add( action.copyInstance( ) );
				}
			}
			else
			{
				ActionValue oldActionValue = oldTrigger.getAction( ).getValue( );
				if ( oldActionValue instanceof MultiURLValues )
				{
					// Each URL in a multi-URL value becomes its own action, captioned with the
					// redirect display name, " - ", and its own label.
					for ( URLValue urlValue : ( (MultiURLValues) oldActionValue ).getURLValues( ) )
					{
						urlValue = urlValue.copyInstance( );
						Action urlAction = ActionImpl.create( oldTrigger.getAction( )
								.getType( ),
								urlValue );
						Text txt = urlValue.getLabel( ).getCaption( );
						txt.setValue( Messages.getString( "ActionType.URLRedirect.DisplayName" )
								+ " - " + txt.getValue( ) );
						ma.getActions( ).add( urlAction );
					}
				}
				else
				{
					// A single old action without a label gets one from its action type's display
					// name, so it can be told apart in the action list.
					if ( oldActionValue.getLabel( ) == null )
					{
						newLabel = LabelImpl.create( );
						capValue = Messages.getString( "ActionType."
								+ oldTrigger.getAction( )
										.getType( )
										.getName( )
								+ ".DisplayName" );
						newLabel.getCaption( ).setValue( capValue );
						oldActionValue.setLabel( newLabel );
					}

					ma.getActions( ).add( oldTrigger.getAction( ) );
				}
			}
			oldTrigger.setAction( ma );
		}
		else
		{
			// With no old trigger, a drill-down action stands alone. A drill-up action is wrapped
			// in a MultipleActions whose value carries a visible empty label.
			Action ac = drillAction;
			if ( isDrillUp )
			{
				MultipleActions ma = MultipleActionsImpl.create( );
				ma.getActions( ).add( drillAction );
				ac = ma;

				ActionValue av = AttributeFactory.eINSTANCE.createActionValue( );
				av.setLabel( LabelImpl.create( ) );
				av.getLabel( ).setVisible( true );
				ma.setValue( av );
			}

			Trigger trigger = TriggerImpl.create( TriggerCondition.ONCLICK_LITERAL,
					ac );
			triggers.add( trigger );
		}
	}

	private boolean isValidAction( Action action )
	{
		// Null actions and URL lists with no entries count as invalid, so updateTriggers removes
		// triggers holding them.
		if ( action == null )
		{
			return false;
		}
		if ( action.getValue( ) instanceof MultiURLValues
				&& ( (MultiURLValues) action.getValue( ) ).getURLValues( )
						.size( ) == 0 )
		{
			return false;
		}
		return true;
	}

	protected boolean isJSChart( )
	{
		// Reads the item's own output property, ignoring case, independent of sExtension.
		Object outputFormat = modelHandle.getProperty( PROPERTY_OUTPUT );
		return outputFormat instanceof String
				&& JS_OUTPUT_FORMAT.equalsIgnoreCase( (String) outputFormat );
	}

	private boolean isServerSideJS( )
	{
		// Any output format other than HTML, such as PDF, renders JS charts as server-side SVG.
		return !IRenderOption.OUTPUT_FORMAT_HTML.equals( outputFormat );
	}

	@Override
	public String getImageMIMEType( )
	{
		// Server-side JS charts are SVG images; client-side ones return null because they are
		// emitted as HTML text rather than an image.
		if ( isJSChart( ) )
		{
			if ( isServerSideJS( ) )
			{
				return "image/svg+xml";
			}
			return null;
		}
		return super.getImageMIMEType( );
	}

	@Override
	protected boolean isOutputRendererSupported( String format )
	{
		if ( JS_OUTPUT_FORMAT.equals( format ) )
		{
			return true;
		}
		return super.isOutputRendererSupported( format );
	}

	@Override
	protected Object outputNullResultSet( )
	{
		// A client-side JS chart with no result set outputs an empty string instead of the base
		// placeholder.
		if ( isJSChart( ) && !isServerSideJS( ) )
		{
			return "";
		}
		return super.outputNullResultSet( );
	}

	@Override
	protected Object generateRenderObject(
			IDataRowExpressionEvaluator rowAdapter,
			BIRTExternalContext externalContext, boolean bEmpty,
			IStyleProcessor externalProcessor ) throws ChartException
	{
		// Non-JS charts use the base generation path unchanged.
		if ( !isJSChart( ) )
		{
			return super.generateRenderObject( rowAdapter,
					externalContext,
					bEmpty,
					externalProcessor );
		}

		// The runtime context gets the action renderer, message lookup, text and layout direction,
		// and resource lookup from the item before generation.
		rtc.setActionRenderer( ChartReportItemUtil.instanceActionRenderer( modelHandle,
				ah,
				rowAdapter,
				context ) );
		rtc.setMessageLookup( new BIRTMessageLookup( context ) );
		rtc.setRightToLeftText( modelHandle.isDirectionRTL( ) );
		ChartReportItemImpl crii = (ChartReportItemImpl) ( getReportItem( modelHandle ) );
		rtc.setRightToLeft( crii.isLayoutDirectionRTL( ) );
		rtc.setResourceFinder( crii );
		rtc.setExternalizer( crii );
		IChartScriptContext scriptContext = (IChartScriptContext) rtc.getScriptContext( );
		// An existing script context is reused and given the current chart and logger; otherwise a
		// new one is created and stored in the runtime context.
		if ( scriptContext == null )
		{
			ChartScriptContext csc = new ChartScriptContext( );
			csc.setChartInstance( cm );
			csc.setExternalContext( externalContext );
			csc.setULocale( rtc.getULocale( ) );
			csc.setLogger( logger );
			rtc.setScriptContext( csc );
			scriptContext = csc;
		}
		else if ( scriptContext instanceof ChartScriptContext )
		{
			( (ChartScriptContext) scriptContext ).setLogger( logger );
			( (ChartScriptContext) scriptContext ).setChartInstance( cm );
		}
		if ( externalContext != null )
		{
			if ( scriptContext instanceof ChartScriptContext )
			{
				( (ChartScriptContext) scriptContext ).setExternalContext( externalContext );
			}
		}

		ScriptHandler sh = (ScriptHandler) rtc.getScriptHandler( );
		// The script handler is created and initialized only once per runtime context. The chart's
		// script is registered only when it is non-empty and scripting is enabled, but
		// beforeGeneration is called on every run.
		if ( sh == null )
		{
			sh = new ScriptHandler( );
			rtc.setScriptHandler( sh );
			sh.setScriptClassLoader( rtc.getScriptClassLoader( ) );
			sh.setScriptContext( scriptContext );
			String sScriptContent = cm.getScript( );
			if ( externalContext != null
					&& externalContext.getScriptable( ) != null )
			{
				sh.init( externalContext.getScriptable( ) );
			}
			else
			{
				sh.init( null );
			}
			if ( sScriptContent != null && sScriptContent.length( ) > 0
					&& rtc.isScriptingEnabled( ) )
			{
				sh.register( null, sScriptContent );
			}
		}
		ScriptHandler.callFunction( sh, "beforeGeneration", cm, rtc.getScriptContext( ) );

		// prepare styles before generating the chart
		Generator.instance( )
				.prepareStyles( cm, externalProcessor, rtc );

		if ( isServerSideJS( ) )
		{
			// Render SVG on the server side
			JavaScriptChartGenerator jscg = JavaScriptChartGenerator.instance( cm,
					rtc,
					renderDpi,
					false,
					modelHandle );
			jscg.setReportContext( context );
			try
			{
				return jscg.generateSVG( "UTF-8", dpi / renderDpi );
			}
			catch ( UnsupportedEncodingException e )
			{
				logger.log( e );
				return new byte[0];
			}
			catch ( IOException e )
			{
				logger.log( e );
				return new byte[0];
			}
		}

		// Render JS
		JavaScriptChartGenerator jscg = JavaScriptChartGenerator.instance( cm,
				rtc,
				dpi,
				true,
				modelHandle );
		jscg.setReportContext( context );
		if ( bNeedJSCheck )
		{
			jscg.generateScriptJSCheck( );
		}

		return jscg.generateHTML( );
	}

	protected IDataRowExpressionEvaluator createGroupedResultSetEvalator(
			IBaseResultSet set ) throws ChartException
	{
		// When drilling is off, the linked evaluator is used only for a directly linked data set
		// whose category or series drops the date hierarchy; otherwise the grouped evaluator is
		// used. When drilling is possible, the linked evaluator is always used.
		if ( !ChartDrillUtil.canDrill( modelHandle, cm ) )
		{
			if ( ActuateChartItemUtil.isUsingLinkedDataSetDirectly( modelHandle )
					&& ( ActuateChartItemUtil.notKeepHierarchyOnCategoryWithDateType( cm ) || ActuateChartItemUtil.notKeepHierarchyOnSeriesWithDateType( cm ) ) )
			{
				return new LinkedDataSetResultEvalutor( (IQueryResultSet) set,
						ChartItemUtil.isSetSummaryAggregation( cm ),
						isSubQuery( ),
						cm,
						modelHandle );
			}

			return new BIRTGroupedQueryResultSetEvaluator( (IQueryResultSet) set,
					ChartItemUtil.isSetSummaryAggregation( cm ),
					isSubQuery( ),
					cm,
					modelHandle );
		}
		return new LinkedDataSetResultEvalutor( (IQueryResultSet) set,
				ChartItemUtil.isSetSummaryAggregation( cm ),
				isSubQuery( ),
				cm,
				modelHandle );
	}

	@Override
	protected IDataRowExpressionEvaluator createSharedCubeRSEvaluator(
			IBaseResultSet set )
	{
		// A linked cube gets the shared linked evaluator; any other cube uses the base evaluator.
		if ( ActuateChartItemUtil.isUsingLinkedCube( modelHandle ) )
		{
			return new SharedLinkedDataSetResultEvaluator( (ICubeResultSet) set,
					cm );
		}
		else
		{
			return super.createSharedCubeRSEvaluator( set );
		}
	}

}
