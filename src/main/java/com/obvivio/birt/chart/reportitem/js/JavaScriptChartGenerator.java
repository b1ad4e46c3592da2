/*
 * Turns a chart model into the HTML, script or JSON that a browser-side Highcharts wrapper needs
 * to draw the chart. The instance factory picks a subclass by chart kind. The subclass supplies
 * the series definitions and the series type mapping. generateHTML, or generateJSON for
 * client-side data, then fills an options object through formatChart and its helpers, trims it
 * with cleanChart, and adds a settings object with client scripts, callbacks and the data model.
 * Instance state gathers output along the way: script collects generated functions,
 * jsFunctionNameSet keeps them unique, and urlsMap holds per-point URLs. setReportContext,
 * generateScriptHead and generateScriptJSCheck only take effect when called before generation,
 * because the flags they set are read while output is built.
 */
package com.obvivio.birt.chart.reportitem.js;

import com.obvivio.birt.chart.reportitem.i18n.ActuateChartMessages;
import com.obvivio.birt.chart.reportitem.util.ActuateChartItemUtil;
import com.obvivio.birt.chart.reportitem.util.ActuateChartReportItemConstants;
import com.obvivio.birt.chart.reportitem.util.ChartDrillUtil;
import com.obvivio.birt.chart.reportitem.util.ChartEmbeddedDataManager;
import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.DateFormatSymbols;
import com.ibm.icu.text.DecimalFormat;
import com.ibm.icu.text.DecimalFormatSymbols;
import com.ibm.icu.text.NumberFormat;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.Currency;
import com.ibm.icu.util.ULocale;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.eclipse.birt.chart.computation.DataPointHints;
import org.eclipse.birt.chart.computation.DataSetIterator;
import org.eclipse.birt.chart.computation.GObjectFactory;
import org.eclipse.birt.chart.computation.IConstants;
import org.eclipse.birt.chart.computation.IGObjectFactory;
import org.eclipse.birt.chart.computation.LegendItemHints;
import org.eclipse.birt.chart.computation.SeriesNameFormat;
import org.eclipse.birt.chart.computation.ValueFormatter;
import org.eclipse.birt.chart.device.util.CSSHelper;
import org.eclipse.birt.chart.device.util.ScriptUtil;
import org.eclipse.birt.chart.event.StructureSource;
import org.eclipse.birt.chart.event.StructureType;
import org.eclipse.birt.chart.event.WrappedStructureSource;
import org.eclipse.birt.chart.exception.ChartException;
import org.eclipse.birt.chart.factory.RunTimeContext;
import org.eclipse.birt.chart.internal.factory.DateFormatWrapperFactory;
import org.eclipse.birt.chart.internal.factory.IDateFormatWrapper;
import org.eclipse.birt.chart.log.ILogger;
import org.eclipse.birt.chart.log.Logger;
import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.ChartWithAxes;
import org.eclipse.birt.chart.model.ChartWithoutAxes;
import org.eclipse.birt.chart.model.attribute.ActionType;
import org.eclipse.birt.chart.model.attribute.ActionValue;
import org.eclipse.birt.chart.model.attribute.Anchor;
import org.eclipse.birt.chart.model.attribute.Bounds;
import org.eclipse.birt.chart.model.attribute.ColorDefinition;
import org.eclipse.birt.chart.model.attribute.Cursor;
import org.eclipse.birt.chart.model.attribute.CursorType;
import org.eclipse.birt.chart.model.attribute.DataPoint;
import org.eclipse.birt.chart.model.attribute.DataPointComponent;
import org.eclipse.birt.chart.model.attribute.DataPointComponentType;
import org.eclipse.birt.chart.model.attribute.DataType;
import org.eclipse.birt.chart.model.attribute.DateFormatDetail;
import org.eclipse.birt.chart.model.attribute.DateFormatSpecifier;
import org.eclipse.birt.chart.model.attribute.DateFormatType;
import org.eclipse.birt.chart.model.attribute.EmbeddedImage;
import org.eclipse.birt.chart.model.attribute.ExtendedProperty;
import org.eclipse.birt.chart.model.attribute.Fill;
import org.eclipse.birt.chart.model.attribute.FontDefinition;
import org.eclipse.birt.chart.model.attribute.FormatSpecifier;
import org.eclipse.birt.chart.model.attribute.FractionNumberFormatSpecifier;
import org.eclipse.birt.chart.model.attribute.Gradient;
import org.eclipse.birt.chart.model.attribute.HorizontalAlignment;
import org.eclipse.birt.chart.model.attribute.Image;
import org.eclipse.birt.chart.model.attribute.Insets;
import org.eclipse.birt.chart.model.attribute.JavaDateFormatSpecifier;
import org.eclipse.birt.chart.model.attribute.JavaNumberFormatSpecifier;
import org.eclipse.birt.chart.model.attribute.LegendBehaviorType;
import org.eclipse.birt.chart.model.attribute.LineAttributes;
import org.eclipse.birt.chart.model.attribute.LineStyle;
import org.eclipse.birt.chart.model.attribute.Location;
import org.eclipse.birt.chart.model.attribute.Marker;
import org.eclipse.birt.chart.model.attribute.MarkerType;
import org.eclipse.birt.chart.model.attribute.MenuStylesKeyType;
import org.eclipse.birt.chart.model.attribute.MultiURLValues;
import org.eclipse.birt.chart.model.attribute.MultipleFill;
import org.eclipse.birt.chart.model.attribute.NumberFormatSpecifier;
import org.eclipse.birt.chart.model.attribute.Orientation;
import org.eclipse.birt.chart.model.attribute.PatternImage;
import org.eclipse.birt.chart.model.attribute.Position;
import org.eclipse.birt.chart.model.attribute.ScriptValue;
import org.eclipse.birt.chart.model.attribute.StringFormatSpecifier;
import org.eclipse.birt.chart.model.attribute.Text;
import org.eclipse.birt.chart.model.attribute.TickStyle;
import org.eclipse.birt.chart.model.attribute.TooltipValue;
import org.eclipse.birt.chart.model.attribute.TriggerCondition;
import org.eclipse.birt.chart.model.attribute.URLValue;
import org.eclipse.birt.chart.model.attribute.VerticalAlignment;
import org.eclipse.birt.chart.model.attribute.impl.ColorDefinitionImpl;
import org.eclipse.birt.chart.model.attribute.impl.JavaDateFormatSpecifierImpl;
import org.eclipse.birt.chart.model.attribute.impl.MultiURLValuesImpl;
import org.eclipse.birt.chart.model.attribute.impl.URLValueImpl;
import org.eclipse.birt.chart.model.component.Label;
import org.eclipse.birt.chart.model.component.Series;
import org.eclipse.birt.chart.model.data.Action;
import org.eclipse.birt.chart.model.data.DataElement;
import org.eclipse.birt.chart.model.data.DateTimeDataElement;
import org.eclipse.birt.chart.model.data.MultipleActions;
import org.eclipse.birt.chart.model.data.NumberDataElement;
import org.eclipse.birt.chart.model.data.Query;
import org.eclipse.birt.chart.model.data.SeriesDefinition;
import org.eclipse.birt.chart.model.data.Trigger;
import org.eclipse.birt.chart.model.data.impl.MultipleActionsImpl;
import org.eclipse.birt.chart.model.impl.ChartModelHelper;
import org.eclipse.birt.chart.model.layout.Block;
import org.eclipse.birt.chart.model.layout.Legend;
import org.eclipse.birt.chart.model.layout.TitleBlock;
import org.eclipse.birt.chart.model.type.LineSeries;
import org.eclipse.birt.chart.model.util.DefaultValueProvider;
import org.eclipse.birt.chart.plugin.ChartEnginePlugin;
import org.eclipse.birt.chart.render.IActionRenderer;
import org.eclipse.birt.chart.reportitem.BIRTActionEvaluator;
import org.eclipse.birt.chart.reportitem.BIRTActionRenderer;
import org.eclipse.birt.chart.reportitem.ChartReportItemUtil;
import org.eclipse.birt.chart.reportitem.api.ChartItemUtil;
import org.eclipse.birt.chart.util.CDateTime;
import org.eclipse.birt.chart.util.ChartExpressionUtil;
import org.eclipse.birt.chart.util.ChartUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.api.script.IReportContext;
import org.eclipse.birt.report.model.api.ActionHandle;
import org.eclipse.birt.report.model.api.ComputedColumnHandle;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.ModuleUtil;
import org.eclipse.birt.report.model.api.ParameterHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.VariableElementHandle;
import org.eclipse.birt.report.model.api.elements.DesignChoiceConstants;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing the two constant interfaces brings the extended-property keys and shared constants
 * into scope unqualified. The nls suppression covers the many literal option keys written
 * throughout the class.
 */
@SuppressWarnings( "nls" )
public abstract class JavaScriptChartGenerator implements
		ActuateChartReportItemConstants, JavaScriptChartsConstants
{

	protected static final int TURBO_THRESHOLD = 1000;

	/**
	 * When this per-mille character appears in a Java number pattern, convertFormat multiplies the
	 * value by 1000. It also appends the character as text unless the prefix already starts with
	 * it.
	 */
	private static final char SIGN_PER_MILLI = (char)0x2030;
	
	protected static String EMPTY_STRING = "";

	/**
	 * Holds the concatenated text of the bundled JavaScript files. The first constructor call
	 * loads it, and every instance then shares it; generateScriptHead embeds it inline in the page
	 * head.
	 */
	static String JS_HIGHCHART = null;
	
	/**
	 * Accumulates the JavaScript function definitions generated for invoke-script actions and the
	 * tooltip formatter. generateScript appends it after the client chart is constructed, so
	 * handlers can call these functions by name.
	 */
	protected String script = EMPTY_STRING;

	/**
	 * Names of functions already appended to script. A function shared by several triggers or
	 * series is therefore emitted only once.
	 */
	protected Set<String> jsFunctionNameSet = new HashSet<String>();

	protected List<String> urls = null;
	/**
	 * Maps an escaped URL name to one base URL per data point. processHyperlinkURL fills it, and
	 * wrapJSonDataProperties reads it by point index to give each point its url object. A
	 * LinkedHashMap keeps the insertion order of the names.
	 */
	protected Map<String, List<String>> urlsMap = new LinkedHashMap<String, List<String>>();

	/**
	 * Tooltip taken from a data-point hyperlink action. It serves as the custom tooltip when a
	 * series has no tooltip action, and it also keeps processTooltips from disabling tooltips for
	 * that series.
	 */
	protected String seriesHyperlinkTooltip = EMPTY_STRING;

	/**
	 * Built lazily by findDefSeries from defCm. It stays null until a default series is first
	 * looked up.
	 */
	protected Map<String, Series> defSeriesMap = null;

	/**
	 * cm is the chart being rendered. defCm is the default-value chart from the runtime context;
	 * nearly every formatting helper falls back to it when a property of cm is not explicitly set.
	 */
	protected final Chart cm, defCm;

	protected final RunTimeContext rtc;

	/**
	 * Set through setReportContext. Until then it is null: outputServerExpression then emits empty
	 * variable and parameter maps, and absolute URLs and image paths are built without a context.
	 */
	private IReportContext reportContext = null;
	
	/**
	 * Message shown in a client message box after the chart is built. An invalid theme, BigDecimal
	 * data and an empty chart each assign it, in that order, so the last condition that applies
	 * wins.
	 */
	private String errorMessage = null;

	/**
	 * Comes straight from the caller and decides whether chart events are processed at all. In
	 * pure HTML it also decides whether the client chart is registered on the report Chart object.
	 */
	protected final boolean hasInteractivity;

	/**
	 * Also requires the model's interactivity to be present and enabled. It gates triggers,
	 * cursors, the load script and legend toggle behavior.
	 */
	protected final boolean enableInteractivity;
	
	/**
	 * When true, the script is not wrapped in a jQuery document-ready function. Animation is also
	 * switched off, and GIF icon markers are not used.
	 */
	protected boolean bServerSide = false;
	
	/**
	 * Set by generateScriptHead. When false, getClientScript returns null, so the chart's client
	 * script is left out of the settings.
	 */
	private boolean bClientScriptEnabled = true;
	
	/**
	 * Set by generateJSON. It switches putFunctionProperty from writing inline function text to
	 * writing scripts as JSON data, and it makes generateSettings emit the data model.
	 */
	private boolean bClientData = false;
	
	/**
	 * Holds the loader call built by generateScriptJSCheck. When it is non-null, the chart code is
	 * wrapped in a named callback that the loader runs, and the viewer lookup in the load event is
	 * skipped.
	 */
	private String strJSLibrary = null;
	
	/**
	 * URL of a background image found by formatChart. generateHTML puts it as a CSS background on
	 * the container div, and the chart background itself is then made transparent.
	 */
	private String backgroundImagePath = null;
	
	/**
	 * Random identifier with dashes replaced by underscores, so it can form part of JavaScript
	 * identifiers and of the div id. It also seeds the hashes that name generated functions.
	 */
	private final String chartUUID;

	protected SeriesDefinition defSD, bsd;

	protected List<SeriesDefinition> vsds;
	
	protected double width, height;
	
	/**
	 * Starts true. generateScript reads it after formatChart and, when it is still true and the
	 * empty message is visible, shows that message.
	 */
	protected boolean bEmpty = true;
	
	/**
	 * Set by generateCategories when the first non-null category is a CDateTime. It changes how
	 * getCategories emits values, and how label formatters and invoke scripts treat categories.
	 */
	protected boolean bCategoryDatetime = false;

	/**
	 * Set together with bCategoryDatetime. formatGlobally then emits calendar rules, the zone name
	 * and localized date names.
	 */
	boolean bDatetime = false;
	
	/**
	 * Number of category values counted by the last generateCategories run.
	 */
	protected long iCategoryNumber = 0;
	
	/**
	 * Cache for getCategoryValues. The categories are read, and the datetime flags set, only once
	 * per generator.
	 */
	private List<Object> categoryValues;
	
	/**
	 * Chart callback that binds the chart-level click script to the chart container with jQuery.
	 * processChartEvents sets it, and generateSettings writes it as the callback setting.
	 */
	private String hcCallBack = null;

	protected static final IGObjectFactory goFactory = GObjectFactory.instance( );

	protected static final ILogger logger = Logger.getLogger( "com.obvivio.birt.chart.reportitem/trace" );

	protected static final String CLASS_HIGHCHARTS = "actuate.report.HTML5Chart.Highcharts";
	
	protected static final String CLASS_CLIENTCHART = "actuate.report.HTML5Chart.ClientChart";

	protected static final String CLASS_JSAPI = "actuate.report.Chart";
	
	private static final String JSLIB_PATH = "iv/html5charts/detectJSLib.js";
	
	protected long iTotalColumnNumber = 0;
	
	protected static final int BIG_DATA_THRESHOLD = 100;
	
	/**
	 * Written for every color whose transparency is zero, that is fully transparent.
	 */
	protected static final String RGBA_WHITE_TRANSPARENT = "rgba(255,255,255,0)";
	
	/**
	 * generateScript replaces the error message with a BigDecimal warning when this flag is set.
	 */
	boolean isBigDecimal = false;
	
	/**
	 * Preferred date format for the date-time unit of the categories, computed by
	 * initDefaultCategoryDateFormatter. It stays null unless categories are date-times. Category
	 * labels, data-point labels and point display values use it when no explicit format is set.
	 */
	protected IDateFormatWrapper defaultCategoryDateFormat = null;
	
	/**
	 * Output resolution; getDeviceScale divides it by 72, the points per inch of the model bounds.
	 */
	protected int dpi = 0;
	
	protected ExtendedItemHandle handle;	// Chart extended item handle

	protected ChartExpressionUtil.ExpressionCodec exprCodec = ChartModelHelper.instance( )
			.createExpressionCodec( );

	protected HashMap<String, ComputedColumnHandle> bindingsMap;
	
	/**
	 * The options object currently being filled. It is set before formatChart runs, so helpers and
	 * subclasses can read theme values such as its colors array through it.
	 */
	protected JSONObject chartOptions;

	// Pattern characters recognized by the date format, used to group repeated characters
	protected static String patternCharts = new SimpleDateFormat( "", ULocale.ENGLISH ).getDateFormatSymbols( )
			.getLocalPatternChars( );
	
	/**
	 * Creates the generator with the specified chart model and runtime context
	 * information.
	 * 
	 * @param cm
	 *            the chart model instance.
	 * @param rtc
	 *            the runtime context.
	 */
	protected JavaScriptChartGenerator( Chart cm, RunTimeContext rtc, int dpi, boolean hasInteractivity, ExtendedItemHandle handle )
	{
		// The bundled scripts are loaded on first use and reused afterwards. They are kept in
		// dependency order, with jQuery and Highcharts ahead of the files that extend them.
		if ( JS_HIGHCHART == null )
		{
			StringBuffer html = new StringBuffer( );
			loadJSFile( "/js/jquery.js", html );
			loadJSFile( "/js/highcharts.js", html );
			loadJSFile( "/js/highcharts-more.js", html );
			loadJSFile( "/js/markerext.js", html );
			loadJSFile( "/js/clientchart.js", html );
			JS_HIGHCHART = html.toString( );
		}
		this.cm = cm;
		this.rtc = rtc;
		this.dpi = dpi;
		// The default-value chart supplies every fallback below, so it is read once here.
		this.defCm = rtc.getDefaultValueChart( );
		this.hasInteractivity = hasInteractivity;
		// Interactivity counts as enabled only when the caller allows it and the model's
		// interactivity object exists and is enabled.
		this.enableInteractivity = hasInteractivity && cm.getInteractivity( ) != null
				&& cm.getInteractivity( ).isEnable( );
		this.chartUUID = UUID.randomUUID( ).toString( ).replace( "-", "_" );
		// Much of the later formatting calls rtc.getULocale without a null check, so the JVM
		// default locale is filled in here when none is set.
		if ( rtc.getULocale( ) == null )
		{
			rtc.setULocale( ULocale.getDefault( ) );
		}
		this.handle = handle;
	}

	/**
	 * Picks the subclass from the chart's class and the start of its type name. Axis charts split
	 * into Stock, Gantt, Bubble and Difference, with a generic axis generator for any other type.
	 * Other charts split into Pie or doughnut, Meter and Radar, with a generic generator for the
	 * rest. For example, an axis chart whose type starts with neither prefix gets
	 * JavaScriptChartWithAxesGenerator.
	 */
	public static JavaScriptChartGenerator instance( Chart cm,
			RunTimeContext rtc, int dpi, boolean hasInteractivity, ExtendedItemHandle handle )
	{
		JavaScriptChartGenerator jsChartGen;
		if ( cm instanceof ChartWithAxes )
		{
			if ( cm.getType( ).startsWith( "Stock" ) )
			{
				jsChartGen = new StockJSGenerator( cm, rtc, dpi, hasInteractivity, handle );
			}
			else if ( cm.getType( ).startsWith( "Gantt" ) )
			{
				jsChartGen = new GanttJSGenerator( cm, rtc, dpi, hasInteractivity, handle );
			}
			else if ( cm.getType( ).startsWith( "Bubble" ) )
			{
				jsChartGen = new BubbleJSGenerator( cm, rtc, dpi, hasInteractivity, handle );
			}
			else if ( cm.getType( ).startsWith( "Difference" ) )
			{
				jsChartGen = new DiffJSGenerator( cm, rtc, dpi, hasInteractivity, handle );
			}
			else
			{
				jsChartGen = new JavaScriptChartWithAxesGenerator( cm,
						rtc, dpi, hasInteractivity, handle );
			}
		}
		else if ( cm.getType( ).startsWith( "Pie" )
				|| ActuateChartItemUtil.isDoughnutChart( cm ) )
		{
			jsChartGen = new PieJSGenerator( cm, rtc, dpi, hasInteractivity, handle );
		}
		else if ( cm.getType( ).startsWith( "Meter" ) )
		{
			jsChartGen = new DialJSGenerator( cm, rtc, dpi, hasInteractivity, handle );
		}
		else if ( cm.getType( ).startsWith( "Radar" ) )
		{
			jsChartGen = new RadarJSGenerator( cm, rtc, dpi, hasInteractivity, handle );
		}
		else
		{
			jsChartGen = new JavaScriptChartWithoutAxesGenerator( cm,
					rtc, dpi, hasInteractivity, handle );
		}
		return jsChartGen;
	}

	/**
	 * Subclasses supply the category definition, the value definitions, the default chart's
	 * counterpart and a series type mapping. getCategoryJSVariable gives the JavaScript expression
	 * for a point's category, which label, tooltip and invoke scripts embed.
	 */
	protected abstract SeriesDefinition getBaseSeriesDefinition( );
	
	protected abstract List<SeriesDefinition> getValueSeriesDefinition( );
	
	protected abstract SeriesDefinition getDefaultSeriesDefinition( );

	protected abstract String convertSeriesType( Series se ) throws JSONException;
	
	protected abstract String getCategoryJSVariable( );
	
	protected Chart getChart( )
	{
		return cm;
	}
	
	/**
	 * Returns a head that asks IE for its version 9 mode and embeds the whole cached library
	 * inline. It also records whether client scripts are allowed, so it must run before generation
	 * for that choice to count.
	 */
	public String generateScriptHead( boolean bClientScriptEnabled )
	{		
		this.bClientScriptEnabled = bClientScriptEnabled;
		StringBuffer html = new StringBuffer( );
		
		// IE compatibility mode
		html.append( "<head>"
				+ "<meta http-equiv=\"X-UA-Compatible\" content=\"IE=9\">" 
				+ "</head>" );		
		
		html.append( "<script type=\"text/javascript\">\n" );
		html.append( JS_HIGHCHART );
		html.append( "</script>\n" );
		
		return html.toString( );
	}
	
	/**
	 * Builds the loader call that fetches the library script by absolute URL and then runs this
	 * chart's callback. generateHTML and processChartEvents change their output only once this is
	 * set, and the URL depends on reportContext, so setReportContext should come first.
	 */
	public void generateScriptJSCheck( )
	{
		strJSLibrary = 
			"detectJSLib(\""
			+ ActuateChartItemUtil.getAbsoluteURL( "iv/html5charts/html5charts.js",
					reportContext )
			+ "\", "
			+ "function(){"
			+ getJSLibCallbackFunction( )
			+ "();});";
	}
		
	/**
	 * Appends each line of a classpath resource, read as UTF-8, followed by a newline. A read
	 * error is logged and leaves whatever was appended before it.
	 */
	private static void loadJSFile(String filePath, StringBuffer sb)
	{
		String s = null;
		try
		{
			InputStream is = JavaScriptChartGenerator.class.getResourceAsStream(filePath);
			InputStreamReader isr = new InputStreamReader(is, Charset.forName("UTF-8"));
			BufferedReader br = new BufferedReader(isr);
			while (true)
			{
				s = br.readLine( );
				if (s != null)
				{
					sb.append( s );
					sb.append( "\n" );
				}
				else
				{
					break;
				}
			}
			br.close( );
		}
		catch(IOException e)
		{
			logger.log(e);
		}		
	}

	/**
	 * Splits a hyperlink action that carries several URLs into one copied action per URL, so each
	 * URL becomes its own menu item. A value that isn't a multi-URL value gives an empty
	 * MultipleActions.
	 */
	private MultipleActions convertActionHasMultiURLsToMultiActions( Action action )
	{
		MultipleActions actions = MultipleActionsImpl.create();
		if ( action.getValue() instanceof MultiURLValues )
		{
			List<URLValue> urls = ((MultiURLValues)action.getValue()).getURLValues();
			for ( int i = 0; i < urls.size(); i++ )
			{
				Action act = action.copyInstance();
				act.setValue( urls.get(i).copyInstance() );
				actions.getActions().add( act );
			}
		}
		return actions;
	}
	
	/**
	 * Reads the chart block's triggers. An on-load script becomes the load event. An on-click
	 * script or single hyperlink becomes the click handler, bound through the chart callback. A
	 * multi-URL hyperlink becomes a popup menu on the click event. It then sets the chart cursor
	 * according to whether any click behavior was found.
	 */
	private void processChartEvents( JSONObject jsonChart ) throws JSONException
	{
		JSONObject jsonEvents = JSONHelper.createJSON( jsonChart, "events" );

		List<Trigger> triggers = cm.getBlock( ).getTriggers( );
		String scriptLoad = null, scriptClick = null;
		boolean hasClick = false;
		for ( Trigger trigger : triggers )
		{
			TriggerCondition tc = trigger.getCondition( );
			Action ac = trigger.getAction( );
			
			// Invoke-script actions go through the action renderer first, so the script text read
			// below is the processed one.
			if ( ac.getType( ) == ActionType.INVOKE_SCRIPT_LITERAL ) 
			{				
				preprocessScriptsAction( ac, StructureSource.createChartBlock( cm.getBlock( ) ) ); 
			}
			
			// The load script is honored only with interactivity enabled; other triggers fall
			// through to the click handling.
			if ( enableInteractivity && tc == TriggerCondition.ONLOAD_LITERAL
					&& ac.getType( ) == ActionType.INVOKE_SCRIPT_LITERAL )
			{
				scriptLoad = ( (ScriptValue) ac.getValue( ) ).getScript( );
			}
			else if ( tc == TriggerCondition.ONCLICK_LITERAL )
			{
				if ( ac.getType( ) == ActionType.INVOKE_SCRIPT_LITERAL )
				{
					// Click scripts are taken when interactivity is enabled, or when the chart is
					// rendered without the library loader.
					if ( enableInteractivity || strJSLibrary == null )
					{
						scriptClick = ( (ScriptValue) ac.getValue( ) ).getScript( );
					}
					// A chart extended property marks click scripts that exist only for the
					// viewer. Such a script is still wired, but it doesn't count as a click for
					// the pointer cursor. The property is then reset to null, so it affects this
					// trigger only.
					ExtendedProperty hasOnlyIVClickProp = ChartUtil.getExtendedProperty( cm, EXTENDED_HAS_ONLY_IV_ONCLICK_INVOKE_SCRIPT );
					if ( scriptClick != null &&
							scriptClick.trim().length() > 0 &&
							( hasOnlyIVClickProp == null || !Boolean.TRUE.toString().equalsIgnoreCase( hasOnlyIVClickProp.getValue() ) ) )
					{
						hasClick = true;
					}
					ChartUtil.setExtendedProperty( cm, EXTENDED_HAS_ONLY_IV_ONCLICK_INVOKE_SCRIPT, null );
				}
				if ( enableInteractivity )
				{
					if ( ac.getType() == ActionType.URL_REDIRECT_LITERAL )
					{
						// A single URL value needs no menu and becomes a direct click script. Any
						// other value, such as several URLs, is shown as a popup menu.
						boolean needShowMenu = true;
						if ( ac.getValue() instanceof URLValue )
						{
							needShowMenu = false;
						}
						if ( !needShowMenu )
						{
							List<URLValue> uvs = processHyperlinkURL(ac, StructureSource.createChartBlock( cm.getBlock( ) ), null);
							// The list is empty when no action renderer is configured, in which
							// case no click script is produced.
							if (uvs.isEmpty( ) == false)
							{
								scriptClick = generateHyperlinkScript( uvs.get( 0 ), false, ac );
								hasClick = true;
							}
						}
						else
						{
							// The pointer cursor is earned only when the multi-URL value actually
							// holds URLs, but the menu handler is generated either way.
							if ( ac.getValue() instanceof MultiURLValues )
							{
								List<URLValue> urls = ((MultiURLValues)ac.getValue()).getURLValues();
								if ( urls != null && !urls.isEmpty() )
								{
									hasClick = true;
								}
							}
							processMultipleActions( jsonEvents,
									StructureSource.createChartBlock( cm.getBlock( ) ),
									null,
									convertActionHasMultiURLsToMultiActions(ac),
									"click" );
						}
					}
				}
			}
		}
		
		// The cursor is decided here, after all triggers are seen, because it depends on hasClick.
		formatChartCursorStyle( jsonChart, hasClick );
		
		StringBuffer js = new StringBuffer( );		
		if (strJSLibrary == null)	// Only in pure HTML will get the viewer instance
		{
			// The bookmark is the id of the element two levels above the chart container. The
			// viewer lookup falls back to the DA viewer when the first lookup throws.
			js.append("this._bookmark=e.target.container.parentNode.parentNode.id;");
			// Report viewer
			js.append("try{this._viewer=actuate.getViewer(this._bookmark);}catch(e){this._viewer=actuate.getDAViewer(this._bookmark);}");
		}
		if ( scriptLoad != null && scriptLoad.trim( ).length( ) > 0 )
		{
			js.append( scriptLoad );
		}
		// The load event is added only when it has something to run.
		if ( js.length( ) > 0 )
		{
			putFunctionProperty( jsonEvents, "load", wrapEventScript( js.toString( ) ) );
		}

		js = new StringBuffer();
		if ( scriptClick != null && scriptClick.trim( ).length( ) > 0 )
		{
			js.append( scriptClick );
		}
		if ( js.length( ) > 0 )
		{
			// The click script is attached to the container with jQuery inside the chart callback,
			// so it runs for clicks anywhere on the chart, not only on series.
			hcCallBack = "function(chart){$(chart.container).click(" + wrapEventScript( js.toString( ) )
					+ ")}";
		}
	}

	/**
	 * Produces one JSON text holding options and settings for client-side rendering, instead of
	 * the HTML page. bClientData is set first, so every function property is written as data. A
	 * theme that fails to parse is logged, its error kept, and the empty options object used. A
	 * JSON or chart error returns null.
	 */
	public String generateJSON( JSONArray jsonDataArray )
	{
		bClientData = true;
		
		String str = null;
		try
		{
			JSONObject json = new JSONObject( );
			JSONObject jsonOptions = JSONHelper.createJSON(json, "options");
			
			// Theme string
			String theme = getJSTheme( );
			// A parsed theme replaces the options object entirely, so formatChart writes the
			// model's settings on top of the theme's values.
			if ( theme != null )
			{
				theme = sanitizeThemeOption(theme);				
				try
				{
					jsonOptions = new JSONObject( theme );
					json.put( "options", jsonOptions );
				}
				catch(JSONException e)
				{
					logger.log( e );
					errorMessage = "Invalid Theme:" + e.getLocalizedMessage( );
				}
			}
			
			chartOptions = jsonOptions;
			initDefaultCategoryDateFormatter( );
			formatChart( jsonOptions );
			cleanChart( jsonOptions );
				
			json.put( "settings", generateSettings( jsonDataArray ) );
			str = json.toString( );
		}
		catch ( JSONException e )
		{
			logger.log( e );
		}
		catch ( ChartException e )
		{
			logger.log( e );
		}
		return str;
	}
	
	/**
	 * Prepends two lookup functions to the client script. They return page variables and report
	 * parameters by name from objects evaluated on the server now. Each value is evaluated through
	 * the report context, and one that fails is logged and left out. Without a report context, or
	 * when the root isn't a report design, both objects are empty. For example, a variable total
	 * evaluating to 5 gives getReportVariable returning {"total":5}[name].
	 */
	private String outputServerExpression(String clientScript) throws JSONException
	{
		//get server expression results and involved to client script
		JSONObject jsonVariables = new JSONObject( );
		JSONObject jsonParas = new JSONObject( );
		if ( reportContext != null && handle.getRoot() instanceof ReportDesignHandle )
		{
			ReportDesignHandle rdh = (ReportDesignHandle)handle.getRoot();
			List<VariableElementHandle> variables = rdh.getPageVariables();
			for ( VariableElementHandle v : variables )
			{
				try {
					jsonVariables.put( v.getName(), 
							reportContext.evaluate("vars[\"" + v.getName() + "\"]") );
				} catch (BirtException e) {
					logger.log( e );
				}
			}
			@SuppressWarnings("rawtypes")
			List<?> parameters = rdh.getAllParameters();
			for ( Object obj : parameters )
			{
				if (obj instanceof ParameterHandle)
				{
					ParameterHandle para  = (ParameterHandle)obj;
					try {
						jsonParas.put( 
								para.getName(), 
								reportContext.evaluate("params[\"" + para.getName() + "\"].value") );
					} catch (BirtException e) {
						logger.log(e);
					}
				}
			}
		}
		clientScript = "getReportVariable: function(name){return " +
					jsonVariables.toString() +
					"[name];}, getReportParameter: function(name) {return "+
					jsonParas.toString() +
					"[name];},\n" +
					clientScript;
		return clientScript;
	}
	
	/**
	 * Builds the settings object that accompanies the options: animation unless server-side, glass
	 * style, client and theme scripts, and the click callback. When JSON data is in play, it adds
	 * the query expressions of the category and value series, plus the data array itself when one
	 * is given.
	 */
	private JSONObject generateSettings( JSONArray jsonDataArray ) throws JSONException
	{
		JSONObject jsonSettings = new JSONObject();
		if ( !bServerSide )
		{
			jsonSettings.put("animation", true);
		}
		if ( isGlassStyle() )
		{
			jsonSettings.put("glassStyle", true);
		}
		
		 // Client script which helps the user to modify the chart specific universal entities
		if ( getClientScript( ) != null )
		{
			// The client script first gets the server-side variable and parameter lookups, then is
			// trimmed of a trailing comma and wrapped in braces.
			putFunctionProperty( jsonSettings, "clientScript", normalizeClientScript( outputServerExpression(getClientScript( )) ) );
		}
		// Theme script which could overwrite some universal entities
		if ( getThemeScript( ) != null )
		{
			putFunctionProperty( jsonSettings, "themeScript", normalizeClientScript( getThemeScript( ) ) );
		}
		
		if ( hcCallBack != null )
		{
			putFunctionProperty( jsonSettings, "callback", hcCallBack );
		}

		// dataModel records the category expression, the first data expression of each value
		// series, and the query of the first value series definition. It is written only when the
		// category query is defined.
		if ( bClientData || jsonDataArray != null )
		{
			// specify the category and value series query
			Query categoryQuery = getBaseSeriesDefinition( ).getDesignTimeSeries( )
					.getDataDefinition( )
					.get( 0 );
			if ( categoryQuery.isDefined( ) )
			{
				JSONObject jsonData = JSONHelper.createJSON( jsonSettings,
						"dataModel" );
				jsonData.put( "category", categoryQuery.getDefinition( ) );
				JSONArray valueArray = JSONHelper.createJSONArray( jsonData,
						"value" );
				for (SeriesDefinition vsd : getValueSeriesDefinition( ) )
				{
					valueArray.put( vsd.getDesignTimeSeries()
							.getDataDefinition( )
							.get( 0 ).getDefinition( ) );
				}
					
				// specify the value series query
				jsonData.put( "series",
						getValueSeriesDefinition( ).get( 0 )
								.getQuery( )
								.getDefinition( ) );
			}
		}

		if ( jsonDataArray != null )
		{
			jsonSettings.put("dataArray", jsonDataArray);
		}
				
		return jsonSettings;
	}
	

	/**
	 * The chart bounds are in points and are scaled by dpi/72 to pixels. At 96 dpi, for example, a
	 * 400-point-wide block becomes about 533.3 pixels wide.
	 */
	public String generateHTML( )
	{
		final Bounds bounds = cm.getBlock( )
				.getBounds( );
		return generateHTML( bounds.getWidth( ) * getDeviceScale( ),
				bounds.getHeight( ) * getDeviceScale( ) );
	}
	
	/**
	 * Generates the Highcharts compatible HTML content for the given chart
	 * instance.
	 */
	public String generateHTML( double width, double height )
	{
		// Emits, in order: the loader script tag when a loader is set, then one script block with
		// the chart code and the loader call, then the container div whose id the options'
		// renderTo names. Width and height are kept in fields and written as pixel sizes on the
		// div.
		this.width = width; // Set global 'width'
		this.height = height; // Set global 'height'

		StringBuffer html = new StringBuffer( );
		
		if (strJSLibrary != null)
		{
			html.append( "<script type=\"text/javascript\" src=\""
					+ ActuateChartItemUtil.getAbsoluteURL( JSLIB_PATH,
							reportContext ) + "\"></script>" );
		}

		html.append( "<script type=\"text/javascript\">" );
		html.append( generateScript() );	
		if (strJSLibrary != null)
		{
			html.append( strJSLibrary );
		}
		html.append( "</script>" );
		
		// Warn: Don't add extra class
		html.append( "<div id=\""
				+ getDivName( )
				+ "\" style=\"width: " + width + "px; height: " + height
				+ "px; " );
		
		// Direction is fixed left-to-right on the container; right-to-left text is set on the
		// legend by formatLegend.
		html.append( "direction: ltr;" );
		if ( backgroundImagePath != null )
		{
			// The chart background is made transparent in formatChart whenever this path is set,
			// so the image shows through.
			html.append( "background-image:url(" + backgroundImagePath + ");" );
		}
		html.append( "margin: 0 auto\">" );
		// Here you can put the content that exists before the initialization of
		// chart
		html.append( "</div>" );
		
		return html.toString( );
	}

	/**
	 * Builds the chart script in a fixed order. It parses the theme, formats the model into
	 * options, settles the error message and removes defaults. Then it emits the global options,
	 * the options and the settings with embedded data, constructs the client chart, and adds the
	 * accumulated functions and any message box. The accumulated functions are complete only after
	 * formatChart has run, which is why script is appended after formatting.
	 */
	protected String generateScript( )
	{
		StringBuffer html = new StringBuffer( );
		
		try
		{
			JSONObject jsonTheme = null;			
			String theme = getJSTheme( );
			if ( theme != null )
			{
				theme = sanitizeThemeOption(theme);
				try
				{
					jsonTheme = new JSONObject( theme );
				}
				catch(JSONException e)
				{
					logger.log( e );
					errorMessage = "Invalid Theme:" + e.getLocalizedMessage( );
				}				
			}
			
			JSONObject json = jsonTheme == null ? new JSONObject( ) : jsonTheme;
			chartOptions = json;
			
			initDefaultCategoryDateFormatter( );
			formatChart( json );
			
			// A BigDecimal warning replaces an earlier theme error.
			if (isBigDecimal)
			{
				errorMessage = ActuateChartMessages
						.getString( "JavaScriptChartGenerator_Error.HTML5ChartBigDecimal" );	// $NON-NLS-1$
			}
			
			// Set empty label
			if ( bEmpty )
			{
				if ( cm.getEmptyMessage( ).isVisible( ) )
				{
					errorMessage = rtc.externalizedMessage( cm.getEmptyMessage( )
							.getCaption( )
							.getValue( ) );
				}
			}
			
			// Cleaning happens after the error checks, because those checks read nothing from the
			// JSON.
			cleanChart( json );

			// With the library loader, all code goes inside the named callback that the loader
			// invokes once the library is ready.
			if (strJSLibrary != null)
			{
				html.append("var " + getJSLibCallbackFunction() + "=function(){");
			}
			
			// Outside server-side rendering, the code waits for jQuery's document-ready event, so
			// the container div emitted after this script exists.
			if (bServerSide == false)
			{
				html.append("$(function(){");
			}

			String globalSetting = formatGlobally(); 
			if ( globalSetting != null )
			{
				html.append(CLASS_HIGHCHARTS + ".setOptions(" + globalSetting + ");");
			}						
			html.append("var options=" + json + ";");
			// The settings carry the chart's embedded data as their data array.
			JSONObject jsonSettings = generateSettings( new ChartEmbeddedDataManager( cm ).createJsonData( ) );
			html.append("var settings=" + jsonSettings.toString( ));
			html.append(";var clientChart=new " + CLASS_CLIENTCHART + "(options,settings);");
			// In pure HTML with interactivity, the client chart is registered on the report Chart
			// object under 'ClientChart' plus the bookmark. The load handler built in
			// processChartEvents sets that bookmark.
			if (hasInteractivity && strJSLibrary == null)
			{
				html.append(CLASS_JSAPI + "['ClientChart'+clientChart.getCore()._bookmark]=clientChart;");
			}
			html.append( script );
			if (errorMessage != null)
			{
				errorMessage = errorMessage.replace( "\"", "'" );	// Avoid text mess up when the message contains double quotes.
				// Avoid XSS
				String message = ScriptUtil.transformToHTMLText( errorMessage );
				html.append( "actuate.report.HTML5Chart.UIHelper.showMessageBox(\"" + message
						+ "\", clientChart._chart.renderer);" );
			}
			
			// Closes the document-ready wrapper, and with the loader also the callback function.
			if (bServerSide == false)
			{
				if ( strJSLibrary != null )
				{
					html.append("})};");
				}
				else
				{
					html.append("});");
				}
			}
		}
		catch ( JSONException e )
		{
			logger.log( e );
		}
		catch ( ChartException e )
		{
			logger.log( e );
		}
		return html.toString( );
	}
	
	/**
	 * Parses a six-digit hex color, with or without a leading '#'. For example, '#1A2B3C' gives
	 * red 26, green 43 and blue 60. Strings shorter than six characters, or text that doesn't
	 * parse as hex, give null. Characters after the sixth digit are ignored.
	 */
	protected ColorDefinition getColorDefinition(String hexColor)
	{
		if (hexColor == null || hexColor.length() < 6)
		{
			return null;
		}
		
		String strColor = hexColor;
		try
		{
			if ( strColor.startsWith("#") )
			{
				strColor = strColor.substring( 1 );
			}
			int r = Integer.parseInt(strColor.substring( 0, 2 ), 16);
			int g = Integer.parseInt(strColor.substring( 2, 4 ), 16);
			int b = Integer.parseInt(strColor.substring( 4, 6 ), 16);
			return ColorDefinitionImpl.create( r, g, b );
		}
		catch(Exception e)
		{
			return null;
		}
	}

	/**
	 * Returns the theme's colors array converted in order. Entries that aren't valid hex colors
	 * become null entries, so positions still match the theme's list. Without a colors key the
	 * list is empty.
	 */
	protected List<ColorDefinition> getThemeColors(JSONObject chartOptions) throws JSONException
	{
		List<ColorDefinition> colors = new ArrayList<ColorDefinition>();

		if (chartOptions.has("colors"))
		{
			JSONArray colorArr = chartOptions.getJSONArray("colors");
			if (colorArr.length() > 0)
			{
				for (int i = 0; i < colorArr.length(); i++)
				{
					colors.add(getColorDefinition(colorArr.getString( i )));
				}
			}
		}
		
		return colors;
	}
	
	/**
	 * Computes the date-time unit of the first runtime category series. When the unit is non-zero,
	 * it picks a preferred date format for it in the report locale. The flag passed depends on
	 * whether the chart keeps the cube hierarchy on categories, or cannot keep it at all. Without
	 * runtime categories the formatter stays null.
	 */
	private void initDefaultCategoryDateFormatter( ) throws ChartException
	{
		if ( getBaseSeriesDefinition( ).getRunTimeSeries( ).size( ) <= 0 )
		{
			return;
		}
		Series categories = getBaseSeriesDefinition( ).getRunTimeSeries( )
				.get( 0 );
		DataSetIterator categoryIterator = new DataSetIterator( categories.getDataSet( ) );
		int iDateTimeUnit = ChartUtil.computeDateTimeCategoryUnit( cm,
				categoryIterator );
		if ( iDateTimeUnit != 0 )
		{
			defaultCategoryDateFormat = DateFormatWrapperFactory.getPreferredDateFormat( iDateTimeUnit,
					rtc.getULocale( ),
					ChartItemUtil.isKeepCubeHierarchyOnCategory( cm )
							|| !canKeepCubeHierarchy( handle ) );
		}
	}
	
	/**
	 * Format the chart globally.
	 * 
	 * @return the global options, or null if there are none
	 */
	private String formatGlobally( ) throws JSONException
	{
		// Collects language options in lang. For date-time categories these are the calendar's
		// week rules and the zone name, plus localized month, weekday, quarter and era names for
		// non-English locales. For zoomable charts they are the reset-zoom texts. When lang stays
		// empty it returns null, so no global setOptions call is emitted.
		JSONObject json = new JSONObject( );		
		JSONObject jsonLang = new JSONObject( );
		json.put("lang", jsonLang);
		
		// Datetime related
		if ( bDatetime )
		{
			// The pattern zzzz gives the long time zone name. It is formatted for the current
			// moment in the report's time zone when one is set.
			SimpleDateFormat sdf = new SimpleDateFormat( "zzzz", rtc.getULocale( ) );
			if ( rtc.getTimeZone( ) != null )
			{
				sdf.setTimeZone( rtc.getTimeZone( ) );
			}
			jsonLang.put("minDaysInFirstWeek", sdf.getCalendar( ).getMinimalDaysInFirstWeek( ));
			jsonLang.put("firstDayOfWeek", sdf.getCalendar( ).getFirstDayOfWeek( ));
			jsonLang.put("zone", sdf.format( new Date( ) ));

			// Localized names are sent only for locales whose language isn't English.
			if ( !rtc.getULocale( ).getLanguage( ).equals( "en" ) )
			{
				DateFormatSymbols dfs = DateFormatSymbols.getInstance( rtc.getULocale( ) );			
				jsonLang.put("months", dfs.getMonths( ));
				jsonLang.put("shortMonths", dfs.getShortMonths( ));
				jsonLang.put("weekdays", dfs.getWeekdays( ));
	            JSONArray  jsonQuarters = new JSONArray( );
	            for (String s : dfs.getQuarters( DateFormatSymbols.STANDALONE, DateFormatSymbols.ABBREVIATED ))
	            {
	                jsonQuarters.put( s );
	            }
				jsonLang.put("quarters", jsonQuarters);
				JSONArray  jsonEras = new JSONArray( );
	            for (String s : dfs.getEras())
	            {
	            	jsonEras.put( s );
	            }
	            jsonLang.put("eras", jsonEras);
			}
		}
		
		// Zoom text
		if ( !getZoomType( ).isEmpty( ) )
		{
			jsonLang.put("resetZoom", ActuateChartMessages
					.getString( "JavaScriptChartGenerator_lang.ResetZoom" ));
			jsonLang.put("resetZoomTitle", ActuateChartMessages
					.getString( "JavaScriptChartGenerator_lang.ResetZoomTitle" ));		
		}
		
		return jsonLang.length( ) == 0 ? null : json.toString( );
	}
	
	/**
	 * Returns null when generateScriptHead disabled client scripts. Otherwise it returns the
	 * chart's client script property, or null when that is unset.
	 */
	private String getClientScript( )
	{
		if ( !bClientScriptEnabled )
		{
			return null;
		}
		return ActuateChartItemUtil.getStringProperty( getChart( ),
				EXTENDED_PROPERTY_CLIENT_SCRIPT, null );
	}
	

	/**
	 * The theme client script is not affected by the client script switch; it is always read from
	 * the chart.
	 */
	private String getThemeScript( )
	{
		return ActuateChartItemUtil.getStringProperty( getChart( ),
				EXTENDED_PROPERTY_THEME_CLIENT_SCRIPT, null );
	}
	
	/**
	 * The theme is a JSON options text stored as an extended property. It may omit its outer
	 * braces, because sanitizeThemeOption adds them.
	 */
	private String getJSTheme()
	{
		return ActuateChartItemUtil.getStringProperty(getChart(),
				EXTENDED_PROPERTY_JSCHART_THEME, null);
	}
	
	/**
	 * Return the zoom type string.
	 * 
	 * @return the zoom type, empty if zoom is not set
	 */
	protected String getZoomType()
	{
		// Falls back from the chart's zoom property to the default chart's, and then to an empty
		// string, which means no zoom. formatGlobally adds reset texts only for a non-empty value.
		return ActuateChartItemUtil.getStringProperty( getChart( ),
				EXTENDED_PROPERTY_JSCHART_ZOOM,
				ActuateChartItemUtil.getStringProperty( defCm, EXTENDED_PROPERTY_JSCHART_ZOOM, EMPTY_STRING ) );
	}
	
	private boolean isGlassStyle()
	{
		// The chart's glass-style setting, falling back to the default chart's and then to false.
		return ActuateChartItemUtil.getBooleanProperty( getChart( ),
				EXTENDED_PROPERTY_JSCHART_GLASS,
				ActuateChartItemUtil.getBooleanProperty( defCm, EXTENDED_PROPERTY_JSCHART_GLASS, false ) );
	}
	
	private boolean isAnimationEnabled( )
	{
		// Animation falls back to the default chart's setting and then to true.
		return ActuateChartItemUtil.getBooleanProperty( getChart( ),
				EXTENDED_PROPERTY_JSCHART_ANIMATION,
				ActuateChartItemUtil.getBooleanProperty( defCm, EXTENDED_PROPERTY_JSCHART_ANIMATION, true ) );
	}

	/**
	 * Fills the chart, title, legend, credits and navigation sections of the options from the
	 * model. Each property takes the model's explicit value, or keeps a theme value, or falls back
	 * to defCm. Chart events are processed first, so the click callback and cursor exist before
	 * the background and borders are written.
	 */
	protected void formatChart( JSONObject json ) throws JSONException,
			ChartException
	{
		final JSONObject jsonChart = JSONHelper.createJSON( json, "chart" );
		// The div id from getDivName ties these options to the container that generateHTML emits.
		jsonChart.put( "renderTo", getDivName( ) );

		// Set zoom property of chart
		String zoomType = getZoomType( );
		jsonChart.put( "zoomType", zoomType);
		
		/*
		 * whether need to process the chart events (such as 'click', etc.) or
		 * not
		 */
		if ( hasInteractivity )
		{
			processChartEvents( jsonChart );
		}
		
		// A background image given by URL is painted on the container div instead. The chart
		// background is then transparent, so the image shows through.
		backgroundImagePath = getImagePath( cm.getBlock( ).getBackground( ) );
		if ( backgroundImagePath == null )
		{
			formatFill( jsonChart, cm.getBlock( ).getBackground( ), "backgroundColor", null );
		}
		else
		{
			formatFill( jsonChart, ColorDefinitionImpl.TRANSPARENT( ),
					"backgroundColor",
					null );
		}

		formatLine( jsonChart,
				cm.getBlock( ).getOutline( ),
				defCm.getBlock( ).getOutline( ),
				"borderColor",
				"borderWidth",
				null );

		// The plot background image is written for URL images; for any other fill it is set to
		// null, which removes the key.
		formatFill( jsonChart,
				cm.getPlot( ).getClientArea( ).getBackground( ),
				"plotBackgroundColor",
				"plotBackgroundImage" );

		formatLine( jsonChart,
				cm.getPlot( ).getClientArea( ).getOutline( ),
				defCm.getPlot( ).getClientArea( ).getOutline( ),
				"plotBorderColor",
				"plotBorderWidth",
				null );

		// Credits and the navigation buttons are disabled only when the theme hasn't set them.
		JSONHelper.putIfNull( json, "credits", new JSONObject( ).put( "enabled",
				false ) );
		
		// Each spacing is the model inset plus a fixed padding of 10 on every side. The right side
		// gets 15 more on horizontal axis charts whose legend is hidden or not on the right. For
		// example, such a chart with its right inset set to 5 gets spacingRight 30.
		int bottomOffset = 10, rightOffset = 10;
		JSONObject jsonTitle = JSONHelper.createJSON( json, "title" );
		// An explicit visibility wins. Otherwise a non-empty theme title text counts as visible,
		// and failing that the default chart's title decides.
		if ( JavaScriptChartGenerator.isVisible( cm.getTitle( ),
				defCm.getTitle( ),
				jsonTitle,
				"text",
				null ) )
		{
			Label label = cm.getTitle( ).getLabel( );

			formatChartTitle( jsonTitle, cm.getTitle( ), defCm.getTitle( ) );
			JSONObject jsonStyle = JSONHelper.createJSON( jsonTitle, "style" );
			formatTextStyle( jsonStyle,
					label.getCaption( ),
					defCm.getTitle( ).getLabel( ).getCaption( ) );

			// The title is aligned by its anchor only, with no position, and an unset anchor
			// leaves theme alignment in place.
			formatAnchor( jsonTitle,
					cm.getTitle( ).getAnchor( ),
					cm.getTitle( ).isSetAnchor( ),
					null, false );
		}
		else
		{
			// Title is invisible
			jsonTitle.put( "text", EMPTY_STRING );
		}
		
		// Padding compensation when chart orientation is horizontal
		if (needPaddingRight( )) 
		{
			rightOffset += 15;
		}

		formatInsets( jsonChart,
				cm.getBlock( ).getInsets( ),
				defCm.getBlock( ).getInsets( ),
				"spacingTop",
				"spacingBottom",
				"spacingLeft",
				"spacingRight",
				10, bottomOffset, 10, rightOffset); // padding compensation
		
		Legend legend = cm.getLegend( );
		Legend defLegend = defCm.getLegend( );

		JSONObject jsonLegend = JSONHelper.createJSON( json, "legend" );
		// Legend visibility follows the model, then the theme's enabled flag, then the default
		// legend.
		if ( isVisible( legend, defLegend, jsonLegend, null, "enabled" ) )
		{
			jsonLegend.put( "enabled", true );
			formatLegend( jsonLegend, legend, defLegend );
			adjustLegendPosition( jsonTitle, jsonLegend );
			
			// This may add a toggle-visibility click trigger to the model's legend.
			processLegendBehavior( legend );
		}
		else
		{
			jsonLegend.put( "enabled", false );
		}
		
		JSONHelper.putIfNull( json,
				"navigation",
				new JSONObject( ).put( "buttonOptions",
						new JSONObject( ).put( "enabled", false ) ) );
	}	

	/**
	 * With interactivity enabled, sets chart.style.cursor from the block's cursor. Auto and custom
	 * cursors convert to null, and then become pointer when a click exists and default otherwise.
	 * Without interactivity the style is left untouched.
	 */
	private void formatChartCursorStyle( JSONObject jsonChart, boolean hasClick ) throws JSONException
	{
		if ( jsonChart == null )
		{
			return;
		}
		// auto cursor style
		if ( enableInteractivity )
		{
			JSONObject chartStyle = null;
			if ( jsonChart.has( "style" ) )
			{
				chartStyle = jsonChart.getJSONObject( "style" );
			}
			else
			{
				chartStyle = JSONHelper.createJSON( jsonChart, "style" );
			}
			String strCursor = convertCursor( cm.getBlock()
					.getCursor( ) );
			
			if ( strCursor == null )
			{
				strCursor = hasClick ? "pointer" : "default";
			}
			
			chartStyle.put("cursor", strCursor);
		}

	}

	private static void adjustLegendPosition( JSONObject jsonTitle, JSONObject jsonLegend )
		throws JSONException
	{
		// Title may not exist
		if ( jsonTitle == null )
		{
			return;
		}

		if (jsonTitle.has( "text" ) && "".equals( jsonTitle.getString( "text" ) ))
		{
			return;
		}
		
		// Legend may not exist
		if ( jsonLegend == null )
		{
			return;
		}

		// Set default alignment
		String titleAlign = "center", titleVerticalAlign = "top"; 
		String legendAlign = "center", legendVerticalAlign = "bottom"; 
		
		if ( jsonTitle.has( "align" ) )
		{
			titleAlign = jsonTitle.getString( "align" );
		}
		if ( jsonTitle.has( "verticalAlign" ) )
		{
			titleVerticalAlign = jsonTitle.getString( "verticalAlign" );
		}	
		if ( jsonLegend.has( "align" ) )
		{
			legendAlign = jsonLegend.getString( "align" );
		}
		if ( jsonLegend.has( "verticalAlign" ) )
		{
			legendVerticalAlign = jsonLegend.getString( "verticalAlign" );
		}

		if ( titleAlign.equals( legendAlign ) && titleVerticalAlign.equals( legendVerticalAlign ) )
		{
			return;
		}		
	}
	
	/**
	 * Runs after formatting. It passes the chart's zoomType and the title's alignment to
	 * JSONHelper.cleanProperty together with the plain values empty, top and center. It reads the
	 * chart and title objects with getJSONObject, which throws JSONException if either is missing,
	 * so formatChart must have run first.
	 */
	protected void cleanChart( JSONObject json )
	throws JSONException, ChartException
	{
		JSONHelper.cleanEmptyProperty( json );
		
		JSONObject jsonChart = json.getJSONObject( "chart" );	
		JSONHelper.cleanProperty( jsonChart, "zoomType", EMPTY_STRING );
		
		JSONObject jsonTitle = json.getJSONObject( "title" );	
		JSONHelper.cleanProperty( jsonTitle, "verticalAlign", "top" );
		JSONHelper.cleanProperty( jsonTitle, "align", "center" );
		
	}
	
	/**
	 * Writes the legend title, placement, layout, colors, border, sizes and item styles. An unset
	 * anchor becomes east unless the legend sits above or below. Inside legends float and are
	 * aligned by anchor alone; the others are also aligned by their position.
	 */
	protected void formatLegend( JSONObject jsonLegend, Legend legend,
			Legend defLegend ) throws JSONException
	{
		if ( legend.getTitle( ).isVisible( )
				&& legend.getTitle( ).getCaption( ) != null
				&& legend.getTitle( ).getCaption( ).getValue( ) != null
				&& legend.getTitle( ).getCaption( ).getValue( ).length( ) > 0 ) 
		{
			JSONObject jsonTitle = JSONHelper.createJSON( jsonLegend, "title" );
			jsonTitle.put( "text", rtc.externalizedMessage(legend.getTitle( )
					.getCaption( )
					.getValue( ) ) );
			JSONObject jsonStyle = JSONHelper.createJSON( jsonTitle, "style" );
			formatTextStyle( jsonStyle,
					legend.getTitle( ).getCaption( ),
					defCm.getLegend( ).getTitle( ).getCaption( ) );
		}
		
		// Unless the anchor is set or the legend is above or below, anchor it east
		Anchor anchor = ( legend.isSetAnchor( ) || legend.getPosition( ).getValue( ) == Position.BELOW || legend.getPosition( ).getValue( ) == Position.ABOVE ) ? legend.getAnchor( ) : Anchor.EAST_LITERAL;

		// An inside legend floats over the plot; being an explicit position, it overrides the
		// theme.
		if ( legend.getPosition( ).getValue( ) == Position.INSIDE )
		{
			putBooleanProperty( jsonLegend,
					"floating", true, legend.getPosition( ).getValue( ) == Position.INSIDE, legend.isSetPosition( ) );
			
			formatAnchor( jsonLegend,
					anchor, legend.isSetAnchor( ), null,
					legend.isSetPosition( ) );
		}
		else
		{
			formatAnchor( jsonLegend,
					anchor,
					legend.isSetAnchor( ),
					legend.getPosition( ),
					legend.isSetPosition( ) );
		}
		
		// Right-to-left is set only when the theme hasn't already chosen it.
		if ( rtc.isRightToLeftText( ) )		// Set the default RTL
		{
			if ( jsonLegend.has( "rtl" ) == false )
			{
				jsonLegend.put( "rtl", true );
			}
		}
		
		// Vertical layout is written only for vertical orientation. An explicit horizontal
		// orientation removes a theme layout, and an unset one keeps it.
		putBooleanProperty( jsonLegend,
				"layout",
				"vertical",
				legend.getOrientation( ) == Orientation.VERTICAL_LITERAL,
				legend.isSetOrientation( ) );

		putColorProperty( jsonLegend,
				"backgroundColor",
				legend.getBackground( ),
				defLegend.getBackground( ) );

		formatLine( jsonLegend,
				legend.getOutline( ),
				defLegend.getOutline( ),
				"borderColor",
				"borderWidth",
				"borderLineStyle" ); 

		// putNumberProperty treats a set but non-positive size as unset. A wrapping size of 0, for
		// example, falls back to the default legend's.
		putNumberProperty( jsonLegend, "itemWidth",
				legend.isSetWrappingSize( ),
				legend.getWrappingSize( ),
				defLegend.getWrappingSize( ) );
		
		putNumberProperty( jsonLegend, "width",
				legend.isSetWidthHint( ),
				legend.getWidthHint( ),
				0 );
		
		JSONObject jsonStyle = JSONHelper.createJSON( jsonLegend, "itemStyle" );
		formatTextStyle( jsonStyle,
				legend.getText( ),
				defLegend.getText( ) );

		jsonStyle = JSONHelper.createJSON( jsonLegend, "itemHoverStyle" );
		// The hover cursor comes from the legend's cursor only when the legend has triggers.
		// Otherwise it is null, and putting null removes the key.
		jsonStyle.put("cursor", convertCursor(legend.getTriggers( ).size( ) == 0 ? null : legend.getCursor( ) ));
		
		// Remove unnecessary settings
		JSONHelper.cleanProperty( jsonLegend, "itemWidth", 0 );
		JSONHelper.cleanProperty( jsonLegend, "width", 0 );
		JSONHelper.cleanProperty( jsonLegend, "layout", "horizontal" );
		JSONHelper.cleanProperty( jsonLegend, "align", "center" );
		JSONHelper.cleanProperty( jsonLegend, "verticalAlign", "bottom" );		
	}
	
	/**
	 * True when the first value series definition has a defined query. This requires at least one
	 * value series definition.
	 */
	protected boolean hasYOptionalGroup( )
	{
		Query optionalQuery = getValueSeriesDefinition( ).get( 0 )
				.getQuery( );
		return optionalQuery != null && optionalQuery.isDefined( );
	}

	/**
	 * Animation is turned off for server-side output, or when disabled by the chart or the default
	 * chart. Shadow comes from the chart's extended property, defaulting to false.
	 */
	protected void formatGeneralSeriesOptions(
			JSONObject jsonSeriesOption )
			throws JSONException
	{
		if ( bServerSide || !isAnimationEnabled( ) )
		{
			jsonSeriesOption.put( "animation", false );
		}
		jsonSeriesOption.put( "shadow", isSeriesShadowEnabled( ) );
	}
	
	/**
	 * Numbers pass through unchanged, and date-times become epoch milliseconds through
	 * convertCDateToMilliseconds. Any other element, including null, gives NaN.
	 */
	protected static double convertDataElement( DataElement de )
	{
		if ( de instanceof NumberDataElement )
		{
			return ( (NumberDataElement) de ).getValue( );
		}
		else if ( de instanceof DateTimeDataElement )
		{	
			CDateTime cd = ( (DateTimeDataElement) de ).getValueAsCDateTime( );
			return convertCDateToMilliseconds(cd);
		}				
		return Double.NaN;
	}
	
	protected static double convertCDateToMilliseconds( CDateTime cd )
	{
		// Computes the millisecond difference between the value and a fixed 1970 reference date.
		double doubleDate = CDateTime.computeDifference( cd, new CDateTime( 1970, 1, 1 ),
				Calendar.MILLISECOND,
				true );
		// Add two milliseconds to compensate for calculation error
		doubleDate += 2;	
		return doubleDate;
	}
	
	/**
	 * Convert the FS to a formatter.
	 * 
	 * @param fs
	 * @param baseExpr
	 * 			such as "this.y" 
	 * @return
	 */
	protected String convertFormat( FormatSpecifier fs, String baseExpr )
	{
		// Builds a JavaScript expression that formats baseExpr according to the kind of specifier.
		// A null or unknown specifier returns baseExpr unchanged. Each step wraps the previous
		// expression, so multipliers, formatter calls, prefixes and suffixes nest around it.
		String formatter = baseExpr;
		if ( fs instanceof JavaNumberFormatSpecifier )
		{
			JavaNumberFormatSpecifier nfs = (JavaNumberFormatSpecifier) fs;
			String pattern = nfs.getPattern( );

			// process multiplier
			double multiplier = nfs.getMultiplier();
			// A zero multiplier means unset and counts as 1. Per-mille and percent patterns scale
			// by 1000 and by 100 on top of it. For example, pattern 0.0% with multiplier 0 gives
			// 100.0*this.y.
			if ( multiplier == 0 )
			{
				multiplier = 1;
			}
			if ( pattern.indexOf( SIGN_PER_MILLI ) >= 0 )
			{
				multiplier *= 1000;
			}
			else if ( pattern.indexOf( '%' ) >= 0 )
			{
				multiplier *= 100;
			}
			if ( multiplier != 1 )
			{
				formatter = multiplier + "*" + formatter;
			}

			// Passing -1 means the fraction digits are read from the pattern itself.
			JSONObject formatJson = convertNumberFormatPatternToJSon( pattern,
					-1 );
			formatter = CLASS_CLIENTCHART + ".numberFormat(" + formatter + ","
					+ formatJson.toString( ) + ")";

			// extract prefix/suffix info
			String prefix = EMPTY_STRING;
			try
			{
				prefix = formatJson.getString( "prefix" );
			}
			catch ( JSONException e )
			{
				logger.log( e );
			}

			// special chars should be added manually when not in prefix
			for ( char c : new char[]{
					SIGN_PER_MILLI, '%', 'K'
			} )
			{
				if ( pattern.indexOf( c ) >= 0
						&& ( prefix.isEmpty( ) || prefix.charAt( 0 ) != c ) )
				{
					formatter += "+'" + c + "'";
				}
			}

			// special chars = currency character
			if ( pattern.indexOf( '\u00a4' ) >= 0 )
			{
				// The currency symbol of the report locale is appended after the number, unless
				// the prefix already starts with it.
				String currencySymbol = Currency.getInstance( rtc.getULocale( ) )
						.getSymbol( );
				if ( prefix.isEmpty( ) || !prefix.startsWith( currencySymbol ) )
				{
					formatter += "+'" + currencySymbol + "'";
				}
			}
		}
		else if ( fs instanceof NumberFormatSpecifier )
		{
			NumberFormatSpecifier nfs = (NumberFormatSpecifier) fs;

			// Multipliers of 0 and 1 both mean no scaling.
			if ( nfs.getMultiplier( ) != 0 && nfs.getMultiplier( ) != 1 )
			{
				formatter = nfs.getMultiplier( ) + "*" + formatter;
			}

			// The locale's default decimal pattern supplies the separators, with the specifier's
			// fraction digits forced. A format that isn't decimal falls back to JavaScript's
			// toFixed.
			NumberFormat numberFormat = NumberFormat.getInstance( rtc.getULocale( ) );
			if ( numberFormat instanceof DecimalFormat )
			{
				String pattern = ( (DecimalFormat) numberFormat ).toLocalizedPattern( );
				formatter = convertNumberFormatPattern( pattern,
						formatter,
						nfs.getFractionDigits( ) );
			}
			else
			{
				formatter = "(" + formatter + ").toFixed("
						+ nfs.getFractionDigits( ) + ")";
			}

			if ( nfs.getPrefix( ) != null
					&& nfs.getPrefix( ).length( ) > 0 )
			{
				formatter = "'" + nfs.getPrefix( ) + "'+" + formatter;
			}
			if ( nfs.getSuffix( ) != null
					&& nfs.getSuffix( ).length( ) > 0 )
			{
				formatter = formatter + "+'" + nfs.getSuffix( ) + "'";
			}
		}
		else if ( fs instanceof FractionNumberFormatSpecifier )
		{
			FractionNumberFormatSpecifier nfs = (FractionNumberFormatSpecifier) fs;

			// Three variants are used: precise fractions, fractions over a fixed numerator when
			// the numerator is positive, and otherwise fractions limited to a number of digits.
			if ( nfs.isPrecise( ) )
			{
				formatter = CLASS_CLIENTCHART + ".preciseFractionFormat("
						+ formatter + ",'" + nfs.getDelimiter( ) + "')";
			}
			else if ( nfs.getNumerator( ) > 0 )
			{
				formatter = CLASS_CLIENTCHART + ".fractionWithNumeratorFormat("
						+ formatter + ",'" + nfs.getDelimiter( ) + "',"
						+ nfs.getNumerator( ) + ")";
			}
			else
			{
				formatter = CLASS_CLIENTCHART
						+ ".fractionWithMaxDigitsFormat(" + formatter + ",'"
						+ nfs.getDelimiter( ) + "'," + nfs.getFractionDigits( )
						+ ")";
			}

			if ( nfs.getPrefix( ) != null
					&& nfs.getPrefix( ).length( ) > 0 )
			{
				formatter = "'" + nfs.getPrefix( ) + "'+" + formatter;
			}
			if ( nfs.getSuffix( ) != null
					&& nfs.getSuffix( ).length( ) > 0 )
			{
				formatter = formatter + "+'" + nfs.getSuffix( ) + "'";
			}

		}
		else if ( fs instanceof JavaDateFormatSpecifier )
		{
			String pattern = ( (JavaDateFormatSpecifier) fs ).getPattern( );
			// Don't use locale, this would cause text conflict
			formatter = CLASS_HIGHCHARTS + ".dateFormat(\"" + convertDateTimeFormatPattern( pattern )
					+ "\", " + formatter + ", false)";
		}
		else if ( fs instanceof DateFormatSpecifier )
		{
			// Maps the specifier to the locale's date or date-time pattern of the same length.
			// When the locale doesn't give a SimpleDateFormat, fixed English patterns by type are
			// used instead. The pattern is then translated into % directives.
			DateFormatSpecifier dfs = (DateFormatSpecifier) fs;
			boolean isDateTime = dfs.getDetail( ) == DateFormatDetail.DATE_TIME_LITERAL;
			String pattern = null;
			// Converter java date format.
			int javaType = convertDateTimeJavaType( dfs );
			DateFormat df = isDateTime ? SimpleDateFormat.getDateTimeInstance( javaType,
					javaType,
					rtc.getULocale( ) )
					: SimpleDateFormat.getDateInstance( javaType,
							rtc.getULocale( ) );
			if ( df instanceof SimpleDateFormat )
			{
				SimpleDateFormat sdf = (SimpleDateFormat) df;
				pattern = sdf.toLocalizedPattern( );
			}
			else
			{
				switch ( dfs.getType( ).getValue( ) )
				{
					case DateFormatType.SHORT :
						pattern = isDateTime ? "M/d/yy h:mm a" : "M/d/yy";
						break;
					case DateFormatType.MEDIUM :
						pattern = isDateTime ? "MMM d, yyyy h:mm:ss a"
								: "MMM d, yyyy";
						break;
					case DateFormatType.LONG :
						pattern = isDateTime ? "MMMM d, yyyy h:mm:ss a"
								: "MMMM d, yyyy";
						break;
					case DateFormatType.FULL :
						pattern = isDateTime ? "EEEE, MMMM d, yyyy h:mm:ss a"
								: "EEEE, MMMM d, yyyy";
						break;
				}
			}
			formatter = CLASS_HIGHCHARTS + ".dateFormat(\"" + convertDateTimeFormatPattern( pattern )
					+ "\", " + formatter + ", false)";
		}
		else if ( fs instanceof StringFormatSpecifier )
		{
			String pattern = ( (StringFormatSpecifier) fs ).getPattern( );
			formatter = CLASS_CLIENTCHART + ".stringFormat(" + formatter
					+ ", \"" + pattern + "\");";
		}
		return formatter;
	}
	
	/**
	 * Default number formatting for values without a specifier. The pattern allows grouping and up
	 * to nine optional fraction digits; in an English locale this becomes decPointForce 0,
	 * decPointOption 9 and the comma as thousands separator.
	 */
	protected String convertDefaultValueFormat(String numberArgument, boolean isDataPoint, DataType dataType)
	{
		DecimalFormat df = new DecimalFormat( "#,##0.#########",
				new DecimalFormatSymbols( rtc.getULocale( ) ) );
		String pattern = df.toLocalizedPattern();
		return convertNumberFormatPattern( pattern, numberArgument, -1 );
	}
	
	/**
	 * Describes a number pattern for the client's numberFormat: integer zeros to pad (only when
	 * the integer part is all zeros), forced and optional fraction digits, the locale's decimal
	 * and grouping separators, and the literal prefix. For example, 00.0# in an English locale
	 * gives decZeroPrefix 2, decPointForce 1, decPointOption 1 and an empty thousandsSep.
	 */
	private JSONObject convertNumberFormatPatternToJSon( String pattern,
			int fixedPoint )
	{
		String prefix = EMPTY_STRING;
		try
		{
			// Use Java Number Format to extract prefix text, like "GB" in "GB###"
			DecimalFormat df = new DecimalFormat( pattern );
			prefix = df.getPositivePrefix( );
		}
		catch ( Exception e )
		{
			logger.log( e );
		}

		DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance( rtc.getULocale( ) );
		char dec = dfs.getDecimalSeparator( );
		int decPointIndex = pattern.indexOf( dec );
		int count = pattern.length( );
		
		boolean needThousandSeparator = ( pattern.indexOf( ',' ) >= 0 );
		int decZeroPrefix = 0; // 0 which indicates don't show the zero prefix style
		int decPointForce = 0, decPointOption = 0;
		
		// count the leading zeros before the decimal sign
		for ( int i = 0; i < decPointIndex; i++ )
		{
			// A pattern such as #0.0 starts with '#', so the count stops at once and no padding is
			// requested.
			if ( pattern.charAt( i ) == '0' )
			{
				decZeroPrefix++;
			}
			else
			{
				// cancel decimal-zero-prefix mode
				decZeroPrefix = 0;
				break;
			}
		}
		
		/**
		 * If fixed digit is specified, then use it as 'decimalPoint'
		 */
		if (fixedPoint >= 0)
		{
			decPointForce = fixedPoint;
		}
		else
		{			
			// with decimal sign, can count the fraction digit
			if ( decPointIndex >= 0 && decPointIndex + 1 < count )
			{
				char c;
				// Counts consecutive '0' (forced) and '#' (optional) after the decimal sign. It
				// stops at the first other character or at the end of the pattern.
				while (( decPointIndex + decPointForce + decPointOption + 1 ) < count &&
						(( c = pattern.charAt( decPointIndex + decPointForce + decPointOption + 1 ) ) == '0' ||
						 c == '#' ))
				{
					if (c == '0')
					{
						decPointForce++;
					}
					else if (c == '#')
					{
						decPointOption++;
					}
				}
			}
		}

		JSONObject json = new JSONObject( );
		try
		{
			json.put( "decZeroPrefix", decZeroPrefix );
			json.put( "decPointForce", decPointForce );
			json.put( "decPointOption", decPointOption );
			json.put( "decimalPoint", String.valueOf( dec ) );
			// The grouping separator is sent only if the pattern contains a comma. It is escaped
			// so that a quote or backslash separator survives inside the generated script.
			json.put( "thousandsSep", needThousandSeparator ? escapeJSONChar( dfs.getGroupingSeparator( ) )
									: EMPTY_STRING );
			json.put( "prefix", prefix );
		}
		catch ( JSONException e )
		{
			logger.log( e );
		}

		return json;
	}
	
	private String convertNumberFormatPattern( String pattern,
			String formatter, int fixedPoint )
	{
		JSONObject formatJson = convertNumberFormatPatternToJSon( pattern,
				fixedPoint );
		return CLASS_CLIENTCHART + ".numberFormat(" + formatter + ","
				+ formatJson.toString( ) + ")";
	}
	
	/**
	 * Escape the necessary char for JSON string.
	 * 
	 * @param ch
	 * @return
	 */
	private static String escapeJSONChar( char ch )
	{
		String escaped = null;
		// A single quote becomes backslash-quote and a backslash is doubled; every other character
		// passes through unchanged.
		switch ( ch )
		{
			case '\'' :	// e.g.: For thousands separator, don't need single quote
				escaped = "\\'";
				break;
			// Used for escaping Java string character: '\'
			case '\\' :
				escaped = "\\\\";
				break;
			default :
				escaped = Character.toString( ch );
				break;
		}
		return escaped;
	}

	protected static String convertDateTimeFormatPattern( String pattern )
	{
		// Converts a Java date pattern into the client's %-style date format;
		// quoted text is copied as is
		if ( pattern == null || pattern.trim( ).length( ) == 0 )
		{
			return EMPTY_STRING;
		}
		// Runs of the same pattern letter are counted, and only the last letter of a run emits a
		// directive chosen by the run's length. For example, dd/MM/yyyy gives %d/%m/%Y, and MMM d
		// gives %b %e. Letters outside the symbols' pattern characters are never grouped, and
		// unmapped characters are copied as they are.
		int count = pattern.length( );
		int sameCharNum = 1;
		boolean bQuoted = false;
		StringBuffer sb = new StringBuffer( );
		for ( int i = 1; i <= count; i++ )
		{
			
			char c = pattern.charAt( i - 1 );
			if ( c == '\'' )
			{
				bQuoted = !bQuoted;
				sameCharNum = 1;
				continue;
			}
			if ( bQuoted )
			{
				sb.append( c );
				continue;
			}
			// i is one past the current index, so charAt(i) is the next character.
			if ( i != count && c == pattern.charAt( i )
					&& patternCharts.contains( String.valueOf( c ) ) )
			{
				sameCharNum++;
				continue;
			}
			switch ( c )
			{
				case 'G' :
					sb.append( "%G" );
					break;
				case 'W' :
					sb.append( "%W" );
					break;
				case 'w' :
					sb.append( "%w" );
					break;
				case 'L' :
				case 'M' :
					if ( sameCharNum == 4 )
						sb.append( "%B" );
					else if ( sameCharNum == 3 )
						sb.append( "%b" );
					else
						sb.append( "%m" );
					break;
				case 'Q' :
					sb.append( "%Q" );
					break;
				case 'Y' :
				case 'y' :
					if ( sameCharNum == 2 )
						sb.append( "%y" );
					else
						sb.append( "%Y" );
					break;
				case 'h' :
					if ( sameCharNum == 2 )
						sb.append( "%I" );
					else
						sb.append( "%l" );
					break;
				case 'H' :
					sb.append( "%H" );
					break;
				case 'm' :
					sb.append( "%M" );
					break;
				case 's' :
					sb.append( "%S" );
					break;
				case 'd' :
					if ( sameCharNum == 2 )
						sb.append( "%d" );
					else
						sb.append( "%e" );
					break;
				case 'D' :
					sb.append( "%D" );
					break;
				case 'a' :
					sb.append( "%p" );
					break;
				case 'E' :
					if ( sameCharNum == 4 )
						sb.append( "%A" );
					else
						sb.append( "%a" );
					break;
				case 'z' :
					sb.append( "%z" );
					break;
				default :
					sb.append( c );
			}
			sameCharNum = 1;
		
		}
		return sb.toString( );
	}

	/**
	 * Right and above ticks point inside; every other style points outside.
	 */
	protected static String convertTickStyle( TickStyle style )
	{
		switch ( style.getValue( ) )
		{
			case TickStyle.RIGHT :
			case TickStyle.ABOVE :
				return "inside";
			default :
				return "outside";
		}
	}

	/**
	 * Any style not listed is drawn solid.
	 */
	protected static String convertLineStyle( LineStyle style )
	{
		String hcStyle = "Solid";
		switch ( style.getValue( ) )
		{
			case LineStyle.SOLID :
				hcStyle = "Solid";
				break;
			case LineStyle.DASHED :
				hcStyle = "Dash";
				break;
			case LineStyle.DOTTED :
				hcStyle = "Dot";
				break;
			case LineStyle.DASH_DOTTED :
				hcStyle = "DashDot";
				break;
		}
		return hcStyle;
	}

	/**
	 * Writes the color, width and style of a visible line, each falling back to the default line.
	 * A thickness explicitly set to 0 still draws with width 1. An unset thickness keeps any theme
	 * width, and otherwise writes 1.
	 */
	protected final void formatLine( JSONObject json, LineAttributes la,
			LineAttributes defla, String colorAttName, String widthAttName,
			String styleAttName ) throws JSONException
	{
		if ( JavaScriptChartGenerator.isVisible( la, defla, json, widthAttName ) )
		{
			if ( colorAttName != null )
			{
				putColorProperty( json, colorAttName, la.getColor( ), defla.getColor( ) );
			}
			if ( widthAttName != null )
			{
				if ( la.isSetThickness( ) && la.getThickness( ) == 0 )
				{
					// Thickness setted to 0 manually, we need to set a minimum
					// width of 1
					putNumberProperty( json,
							widthAttName,
							true,
							1, 1 );
				}
				else
				{
					putNumberProperty( json,
							widthAttName,
							la.isSetThickness( ),
							la.getThickness( ), 1 );
				}
			}
			
			if ( styleAttName != null )
			{
				putObjectProperty( json, styleAttName, la.getStyle( ),
						defla.getStyle( ), new JSONHelper.IStringFormatter( ) {

							public String toString( Object obj )
							{
								return convertLineStyle( (LineStyle) obj );
							}
						} );
			}
		}
		else
		{
			// An invisible line writes width 0, which replaces any theme width so no border is
			// drawn.
			json.put( widthAttName, 0 );
		}
	}

	/**
	 * Adds a fixed offset to each model inset and to its default. The sum is written when the
	 * inset is set and positive; otherwise the default sum is written, but only where the key is
	 * absent.
	 */
	protected final void formatInsets( JSONObject json, Insets insets,
			Insets defInsets, String top, String bottom, String left,
			String right, int topOffset, int bottomOffset, int leftOffset,
			int rightOffset ) throws JSONException
	{
		putNumberProperty( json,
				top,
				insets.isSetTop( ), ( insets.getTop( ) + topOffset ), ( defInsets.getTop( ) + topOffset ) );
		putNumberProperty( json,
				bottom,
				insets.isSetBottom( ), ( insets.getBottom( ) + bottomOffset ), ( defInsets.getBottom( ) + bottomOffset ) );
		putNumberProperty( json,
				left,
				insets.isSetLeft( ), ( insets.getLeft( ) + leftOffset ), ( defInsets.getLeft( ) + leftOffset ) );
		putNumberProperty( json,
				right,
				insets.isSetRight( ), ( insets.getRight( ) + rightOffset ), ( defInsets.getRight( ) + rightOffset ) );
	}

	/**
	 * Installs the formatter even for a hidden label. For a visible label it then writes rotation
	 * and text style. Rotation is written negated, so a model rotation of 45 becomes -45, and a
	 * zero or unset rotation writes nothing. Returns whether the label is visible.
	 */
	protected final boolean formatLabel( JSONObject jsonLabels, Label label,
			Label defLabel, String formatter ) throws JSONException
	{
		if ( formatter != null )
		{
			putFunctionProperty( jsonLabels,
					"formatter", wrapScript( formatter ) );
		}

		if ( JavaScriptChartGenerator.isVisible( label,
				defLabel,
				jsonLabels,
				null,
				"enabled" ) )
		{
			FontDefinition fd = label.getCaption( ).getFont( );
			if ( fd.isSetRotation( ) && fd.getRotation( ) != 0 )
			{
				jsonLabels.put( "rotation",
						( -fd.getRotation( ) ) );
			}

			JSONObject jsonStyle = JSONHelper.createJSON( jsonLabels, "style" );
			formatTextStyle( jsonStyle,
					label.getCaption( ),
					defLabel.getCaption( ) );

			jsonLabels.put( "enabled", true );
			return true;
		}
		jsonLabels.put( "enabled", false );
		return false;
	}

	/**
	 * Uses the externalized caption when it is non-empty, or when auto title is explicitly off
	 * even if the caption is empty. Otherwise it keeps a non-empty theme text, or else takes the
	 * default chart's caption, or an empty string.
	 */
	protected final void formatChartTitle( JSONObject jsonTitle,
			TitleBlock titleBlock, TitleBlock defBlock )
			throws JSONException
	{
		String titleString = rtc.externalizedMessage(titleBlock.getLabel( )
				.getCaption( )
				.getValue( ));
		String defaultTitle = defBlock.getLabel( ).getCaption( ).getValue( );
		if ( titleString.length( ) > 0
				|| ( cm.getTitle( ).isSetAuto( ) && !cm.getTitle( ).isAuto( ) ) )
		{
			jsonTitle.put( "text", titleString );
		}
		else
		{
			if ( !jsonTitle.has( "text" )
					|| jsonTitle.getString( "text" ).length( ) == 0 )
			{
				if ( defaultTitle != null )
				{
					jsonTitle.put( "text", defaultTitle );
				}
				else
				{
					jsonTitle.put( "text", EMPTY_STRING );
				}
			}
		}
	}

	/**
	 * Writes color, font size in points, family, weight, italic, decoration and alignment, each
	 * from the model or its default. A theme font shorthand is first split into separate
	 * properties, so the model can override its parts. Weight is written only when bold is
	 * explicitly set. A set size of 10, for example, is written as the string 10.0pt.
	 */
	protected final void formatTextStyle( JSONObject jsonStyle, Text text,
			Text defText ) throws JSONException
	{
		putColorProperty( jsonStyle, "color", text.getColor( ), defText.getColor( ) );

		adaptFontStyles( jsonStyle ); 
		
		FontDefinition fd = text.getFont( );
		FontDefinition defFd = defText.getFont( );
		
		// font size in pt
		putNumberProperty( jsonStyle, "fontSize", fd.isSetSize( ), fd.getSize( ), defFd.getSize( ), false, "pt");

		putStringProperty( jsonStyle, "fontFamily",
				fd.getName( ),
				defFd.getName( ) );

		if ( fd.isSetBold( ) )
		{
			putStringProperty( jsonStyle,
					"fontWeight",
					fd.isBold( ) ? "bold" : "normal",
					defFd.isBold( ) ? "bold" : "normal" );
		}

		putBooleanProperty( jsonStyle, "fontStyle", "italic", fd.isItalic( ), fd.isSetItalic( ) );

		final String DECORATION_KEY = "textDecoration";
		// Underline and strike-through together are always written; a single decoration follows
		// putBooleanProperty's explicit and unset rules.
		if ( fd.isUnderline( ) && fd.isStrikethrough( ) )
		{
			putBooleanProperty( jsonStyle,
					DECORATION_KEY, "underline line-through", true, true );
		}
		else if ( fd.isUnderline( ) )
		{
			putBooleanProperty( jsonStyle,
					DECORATION_KEY, "underline", fd.isUnderline( ), fd.isSetUnderline( ) );
		}
		else if ( fd.isStrikethrough( ) )
		{
			putBooleanProperty( jsonStyle,
					DECORATION_KEY, "line-through", fd.isStrikethrough( ), fd.isSetStrikethrough( ) );
		}

		putObjectProperty( jsonStyle, "textAlign",
				fd.getAlignment( ).getHorizontalAlignment( ),
				defFd.getAlignment( ).getHorizontalAlignment( ),
				new JSONHelper.IStringFormatter( ) {

					public String toString( Object obj )
					{
						return ( (HorizontalAlignment) obj ).getName( )
								.toLowerCase( );
					}
				} );
	}
	
	protected static Object convertColor( Fill fill )
	{
		return convertColor( fill, false );
	}
	
	/**
	 * Transparency is the 0 to 255 alpha value, turned into a fraction rounded to two places. For
	 * example, 128 gives 0.5 and 255 gives 1. Translucent always gives 0.5.
	 */
	protected static double convertAlpha(int transparency, boolean translucent)
	{
		return translucent ? 0.5 : Math.round( transparency * 100d / 255 ) / 100d;
	}
	
	/**
	 * Opaque colors become #rrggbb, so red 255, 0, 0 gives #ff0000. Partly transparent colors
	 * become rgba text, and fully transparent ones become transparent white. Multiple fills use
	 * their first fill. Gradients become a linear gradient object, or the start color if that
	 * fails. Any other fill gives null.
	 */
	protected static Object convertColor( Fill fill, boolean translucent )
	{
		if ( fill instanceof ColorDefinition )
		{
			// Check if transparent
			ColorDefinition cd = (ColorDefinition) fill;
			if ( cd.getTransparency( ) == 0 )
			{
				// Fully transparent colors are emitted as transparent white
				return RGBA_WHITE_TRANSPARENT;
			}			
			double alpha = convertAlpha( cd.getTransparency( ), translucent );
			if ( alpha == 1 )
			{
				return "#" + toHexString( cd.getRed( ) )
						+ toHexString( cd.getGreen( ) )
						+ toHexString( cd.getBlue( ) );								
			}
			return "rgba(" + cd.getRed( ) + "," + cd.getGreen( ) + ","
					+ cd.getBlue( ) + "," + alpha + ")";
		}
		if ( fill instanceof MultipleFill )
		{
			// Use the 1st one by default
			MultipleFill mf = (MultipleFill) fill;
			return convertColor( mf.getFills( ).get( 0 ), translucent );
		}
		else if ( fill instanceof Gradient )
		{
			Gradient g = (Gradient) fill;
			try
			{
				return formatGradientColor( g, translucent );
			}
			catch ( JSONException e )
			{
				return convertColor( g.getStartColor( ), translucent );
			}
		}

		return null;
	}

	/**
	 * Colors and multiple fills go through putColorProperty; gradients become gradient objects
	 * without translucency. An image attribute, when given, is always written, and it is removed
	 * when the fill isn't a URL image, because putting null removes the key.
	 */
	protected final void formatFill( JSONObject json, Fill fill,
			String colorAttribute, String imageAttribute )
			throws JSONException
	{
		if ( colorAttribute != null )
		{
			if ( fill instanceof ColorDefinition || fill instanceof MultipleFill )
			{
				putColorProperty( json, colorAttribute, fill, null );
			}
			else if ( fill instanceof Gradient )
			{	
				/*
				 * Transparency is not supported in gradient transparency
				 * definitions.
				 */
				JSONObject jsonG = formatGradientColor( (Gradient) fill, false );
				json.put( colorAttribute, jsonG );
			}
		}

		if ( imageAttribute != null )
		{
			json.put( imageAttribute, getImagePath( fill ) );
		}
	}
	
	/**
	 * Maps the gradient direction in degrees to start and end points in the unit box: 0 runs left
	 * to right, 90 from bottom to top, and -90 from top to bottom. Between those fixed angles one
	 * end coordinate follows the tangent or cotangent; 30 degrees, for example, gives x2 1 and y2
	 * about 0.577. Angles outside -90 to 90 get the 45-degree layout. The stops put the start
	 * color at 0 and the end color at 1.
	 */
	protected static JSONObject formatGradientColor(Gradient g, boolean translucent) throws JSONException
	{
		JSONObject jsonG = new JSONObject( );
		JSONObject jsonLinearGradient = new JSONObject( );
		double dAngleInDegrees = g.getDirection( );		/* Get degree value */
		double dAngleInRadians = dAngleInDegrees * Math.PI / 180.0;		/* Change degree to radian */

		if ( dAngleInDegrees == 90 )		/* Clockwise decrease */
		{
			jsonLinearGradient.put( "x1", 0 );
			jsonLinearGradient.put( "y1", 1 );
			jsonLinearGradient.put( "x2", 0 );
			jsonLinearGradient.put( "y2", 0 );
		}
		else if ( 45 < dAngleInDegrees && dAngleInDegrees < 90 )
		{
			jsonLinearGradient.put( "x1", 0 );
			jsonLinearGradient.put( "y1", 1 );
			jsonLinearGradient.put( "x2",
					Math.cos( dAngleInRadians ) / Math.sin( dAngleInRadians ) );
			jsonLinearGradient.put( "y2", 0 );
		}
		else if ( dAngleInDegrees == 45 )
		{
			jsonLinearGradient.put( "x1", 0 );
			jsonLinearGradient.put( "y1", 1 );
			jsonLinearGradient.put( "x2", 1 );
			jsonLinearGradient.put( "y2", 0 );
		}
		else if ( 0 < dAngleInDegrees && dAngleInDegrees < 45 )
		{
			jsonLinearGradient.put( "x1", 0 );
			jsonLinearGradient.put( "y1", 1 );
			jsonLinearGradient.put( "x2", 1 );
			jsonLinearGradient.put( "y2", Math.tan( dAngleInRadians ) );
		}
		else if ( dAngleInDegrees == 0 )
		{
			jsonLinearGradient.put( "x1", 0 );
			jsonLinearGradient.put( "y1", 0 );
			jsonLinearGradient.put( "x2", 1 );
			jsonLinearGradient.put( "y2", 0 );
		}
		else if ( -45 < dAngleInDegrees && dAngleInDegrees < 0 )
		{
			jsonLinearGradient.put( "x1", 0 );
			jsonLinearGradient.put( "y1", 0 );
			jsonLinearGradient.put( "x2", 1 );
			jsonLinearGradient.put( "y2", Math.tan( Math.abs( dAngleInRadians ) ) );
		}
		else if ( dAngleInDegrees == -45 )
		{
			jsonLinearGradient.put( "x1", 0 );
			jsonLinearGradient.put( "y1", 0 );
			jsonLinearGradient.put( "x2", 1 );
			jsonLinearGradient.put( "y2", 1 );
		}
		else if ( -90 < dAngleInDegrees && dAngleInDegrees < -45 )
		{
			jsonLinearGradient.put( "x1", 0 );
			jsonLinearGradient.put( "y1", 0 );
			jsonLinearGradient.put( "x2", Math.cos( Math.abs( dAngleInRadians ) )
					/ Math.sin( Math.abs( dAngleInRadians ) ) );
			jsonLinearGradient.put( "y2", 1 );
		}
		else if ( dAngleInDegrees == -90 )
		{
			jsonLinearGradient.put( "x1", 0 );
			jsonLinearGradient.put( "y1", 0 );
			jsonLinearGradient.put( "x2", 0 );
			jsonLinearGradient.put( "y2", 1 );
		}
		else	// Default
		{
			jsonLinearGradient.put( "x1", 0 );
			jsonLinearGradient.put( "y1", 1 );
			jsonLinearGradient.put( "x2", 1 );
			jsonLinearGradient.put( "y2", 0 );
		}

		jsonG.put( "linearGradient", jsonLinearGradient );

		JSONArray arrayColors = new JSONArray( );
		String strColor = convertColor( g.getStartColor( ), translucent ).toString( );
		if ( strColor == null )
		{
			strColor = "#fff";
		}
		arrayColors.put( new JSONArray( ).put( 0 ).put( strColor ) );
		strColor = convertColor( g.getEndColor( ), translucent ).toString( );
		if ( strColor == null )
		{
			strColor = "#fff";
		}
		arrayColors.put( new JSONArray( ).put( 1 ).put( strColor ) );
		jsonG.put("stops", arrayColors);

		return jsonG;
	}
	
	/**
	 * Only images referenced by URL give a path. Embedded images, pattern images and fills that
	 * aren't images give null.
	 */
	private String getImagePath( Fill fill )
	{
		if ( fill instanceof Image
				&& !( fill instanceof EmbeddedImage || fill instanceof PatternImage ) )
		{
			return ChartReportItemUtil.getImageAbsoluteURL( (Image) fill,
					handle, reportContext );
		}
		return null;
	}		

	/**
	 * Pads to two lowercase hex digits, so 10 becomes 0a.
	 */
	private static String toHexString( int i )
	{
		String str = Integer.toHexString( i );

		if ( str.length( ) == 1 )
		{
			str = '0' + str;
		}
		return str;
	}

	/**
	 * Converts the trigger condition to the client event name, which depends
	 * on the structure source (marker line/range or legend entry).
	 */
	protected static String convertTriggerCondition( TriggerCondition condition,
			StructureSource source )
	{
		// Marker lines and ranges take lowercase event names, while points and series take
		// mixed-case ones. Mouse move is supported only on markers, and a click on a legend entry
		// becomes legendItemClick. Unsupported conditions give null, and processTriggers skips
		// those triggers.
		boolean bMarkerLineRange = false;
		boolean bLegend = false;
		if ( source != null )
		{
			if ( source.getType( ).equals( StructureType.MARKER_LINE )
					|| source.getType( ).equals( StructureType.MARKER_RANGE ) )
			{
				bMarkerLineRange = true;
			}
			else if ( source.getType( ).equals( StructureType.LEGEND_ENTRY ) )
			{
				bLegend = true;
			}
		}

		switch ( condition.getValue( ) )
		{
			case TriggerCondition.MOUSE_HOVER :
			case TriggerCondition.ONMOUSEOVER :
			{
				return bMarkerLineRange ? "mouseover" : "mouseOver";
			}
			case TriggerCondition.MOUSE_CLICK :
			case TriggerCondition.ONCLICK :
			{
				return bLegend ? "legendItemClick" : "click";
			}
			case TriggerCondition.ONMOUSEMOVE :
			{
				return bMarkerLineRange ? "mousemove" : null;
			}
			case TriggerCondition.ONMOUSEOUT :
			{
				return bMarkerLineRange ? "mouseout" : "mouseOut";
			}
			default :
			{
				return null;
			}
		}
	}

	/**
	 * Auto and custom cursors give null, leaving the choice to the caller's fallback. Any other
	 * type gives its literal in lower case.
	 */
	protected static String convertCursor( Cursor cursor )
	{
		if ( cursor != null )
		{
			switch ( cursor.getType( ).getValue( ) )
			{
				case CursorType.AUTO_VALUE :
				case CursorType.CUSTOM_VALUE :
					return null;
				default :
					return cursor.getType( ).getLiteral( ).toLowerCase( );
			}
		}
		return null;
	}
	
	protected final void formatAnchor( JSONObject jsonObject, Anchor anchor,
			boolean isAnchorSet, Position position, boolean isPositionSet )
			throws JSONException
	{
		// Translates the anchor into two alignments, then lets the position override one axis.
		// Above and below fix the vertical alignment and keep the anchor's horizontal one. Left
		// and right fix the horizontal and keep the anchor's vertical one. For example, north-east
		// with position below gives align right and verticalAlign bottom. Other positions write
		// nothing.
		HorizontalAlignment align = null;
		VerticalAlignment vAlign = null;

		switch ( anchor.getValue( ) )
		{
			case Anchor.NORTH :
				align = HorizontalAlignment.CENTER_LITERAL;
				vAlign = VerticalAlignment.TOP_LITERAL;
				break;
			case Anchor.NORTH_EAST :
				align = HorizontalAlignment.RIGHT_LITERAL;
				vAlign = VerticalAlignment.TOP_LITERAL;
				break;
			case Anchor.EAST :
				align = HorizontalAlignment.RIGHT_LITERAL;
				vAlign = VerticalAlignment.CENTER_LITERAL;
				break;
			case Anchor.SOUTH_EAST :
				align = HorizontalAlignment.RIGHT_LITERAL;
				vAlign = VerticalAlignment.BOTTOM_LITERAL;
				break;
			case Anchor.SOUTH :
				align = HorizontalAlignment.CENTER_LITERAL;
				vAlign = VerticalAlignment.BOTTOM_LITERAL;
				break;
			case Anchor.SOUTH_WEST :
				align = HorizontalAlignment.LEFT_LITERAL;
				vAlign = VerticalAlignment.BOTTOM_LITERAL;
				break;
			case Anchor.WEST :
				align = HorizontalAlignment.LEFT_LITERAL;
				vAlign = VerticalAlignment.CENTER_LITERAL;
				break;
			case Anchor.NORTH_WEST :
				align = HorizontalAlignment.LEFT_LITERAL;
				vAlign = VerticalAlignment.TOP_LITERAL;
				break;
		}

		if ( position != null )
		{
			switch ( position.getValue( ) )
			{
				case Position.ABOVE :
					formatVerticalAlignment( jsonObject,
							VerticalAlignment.TOP_LITERAL,
							isPositionSet );
					formatHorizontalAlignment( jsonObject, align, isAnchorSet );
					break;
				case Position.BELOW :
					formatVerticalAlignment( jsonObject,
							VerticalAlignment.BOTTOM_LITERAL,
							isPositionSet );
					formatHorizontalAlignment( jsonObject, align, isAnchorSet );
					break;
				case Position.LEFT :
					formatHorizontalAlignment( jsonObject,
							HorizontalAlignment.LEFT_LITERAL,
							isPositionSet );
					formatVerticalAlignment( jsonObject, vAlign, isAnchorSet );
					break;
				case Position.RIGHT :
					formatHorizontalAlignment( jsonObject,
							HorizontalAlignment.RIGHT_LITERAL,
							isPositionSet );
					formatVerticalAlignment( jsonObject, vAlign, isAnchorSet );
					break;
			}
		}
		else
		{
			formatHorizontalAlignment( jsonObject, align, isAnchorSet );
			formatVerticalAlignment( jsonObject, vAlign, isAnchorSet );
		}
	}

	/**
	 * When isSet is true the alignment is written; otherwise it is written only if the key is
	 * absent, so theme values survive unset model properties.
	 */
	private void formatHorizontalAlignment( JSONObject jsonObject,
			HorizontalAlignment alignment, boolean isSet )
			throws JSONException
	{
		final String KEY = "align";
		if ( isSet )
		{
			switch ( alignment.getValue( ) )
			{
				case HorizontalAlignment.LEFT :
				{
					jsonObject.put( KEY, "left" );
					break;
				}
				case HorizontalAlignment.CENTER :
				{
					jsonObject.put( KEY, "center" );
					break;
				}
				case HorizontalAlignment.RIGHT :
				{
					jsonObject.put( KEY, "right" );
					break;
				}
			}
		}
		else
		{
			if ( !jsonObject.has( KEY ) )
			{
				formatHorizontalAlignment( jsonObject, alignment, true );
			}
		}
	}

	/**
	 * Same rule as the horizontal case, with the model's center written as middle.
	 */
	private void formatVerticalAlignment( JSONObject jsonObject,
			VerticalAlignment alignment, boolean isSet )
			throws JSONException
	{
		final String KEY = "verticalAlign";
		if ( isSet )
		{
			switch ( alignment.getValue( ) )
			{
				case VerticalAlignment.TOP :
				{
					jsonObject.put( KEY, "top" );
					break;
				}
				case VerticalAlignment.CENTER :
				{
					jsonObject.put( KEY, "middle" );
					break;
				}
				case VerticalAlignment.BOTTOM :
				{
					jsonObject.put( KEY, "bottom" );
					break;
				}
			}
		}
		else
		{
			if ( !jsonObject.has( KEY ) )
			{
				formatVerticalAlignment( jsonObject, alignment, true );
			}
		}
	}
	
	/**
	 * Date-time categories are added through JSONData; all other values are put as they are.
	 */
	protected JSONArray getCategories( ) throws ChartException
	{
		JSONArray jsonArray = new JSONArray( );

		// bCategoryDatetime is for Category (X axis) as datetime, only support
		// CDateTime
		for ( Object obj : getCategoryValues( ) )
		{
			if ( bCategoryDatetime )
			{
				JSONData num = JSONData.instance( obj, this );
				num.add( jsonArray );
			}
			else
			{
				jsonArray.put( obj );
			}
		}

		return jsonArray;
	}
	
	/**
	 * The first call reads the categories and sets the datetime flags. Later calls return the same
	 * list.
	 */
	protected final List<Object> getCategoryValues( ) throws ChartException
	{
		if ( categoryValues == null )
		{
			categoryValues = generateCategories( );
		}
		return categoryValues;
	}

	/**
	 * Reads every value of the first runtime category series and counts them. With no runtime
	 * series it returns an immutable empty list and leaves the flags alone.
	 */
	private List<Object> generateCategories( ) throws ChartException
	{
		if ( getBaseSeriesDefinition( ).getRunTimeSeries( ).size( ) == 0 )
		{
			return Collections.emptyList( );
		}
		// Get categories series
		Series categories = getBaseSeriesDefinition( ).getRunTimeSeries( )
				.get( 0 );

		// Create categories series iterator
		DataSetIterator categoryIterator = new DataSetIterator( categories.getDataSet( ) );

		List<Object> categoryValues = new ArrayList<Object>( categoryIterator.size( ) );

		iCategoryNumber = 0;
		while ( categoryIterator.hasNext( ) )
		{
			// Set categories
			Object catValue = categoryIterator.next( );
			categoryValues.add( catValue );
			iCategoryNumber++;
		}

		// The first non-null category decides whether categories are date-time values
		for ( Object obj : categoryValues )
		{
			if ( obj == null )
			{
				continue;
			}
			if ( obj instanceof CDateTime )
			{
				bCategoryDatetime = true;
				bDatetime = true;
			}
			// Only the first non-null value is inspected; the loop stops there whatever its type.
			break;
		}

		return categoryValues;
	}

	protected final List<DataPointHints> generateDataPointHints( Series valueSeries )
			throws ChartException
	{
		// Builds one hint per value of the series, pairing it with the category at the same index
		// and with the format specifier of each data point component. An empty string value is
		// treated as null. The category list must be at least as long as the series, because it is
		// indexed directly by j.
		DataSetIterator seriesIterator = new DataSetIterator( valueSeries.getDataSet( ) );

		// Data sets of the trigger expressions, stored as user values of each data point
		String[] triggerExprs = getTriggerExprs( valueSeries );
		DataSetIterator[] datasetIterators = new DataSetIterator[triggerExprs.length];
		for ( int c = 0; c < triggerExprs.length; c++ )
		{
			if ( triggerExprs[c] != null
					&& valueSeries.getDataSet( triggerExprs[c] ) != null )
			{
				datasetIterators[c] = new DataSetIterator( valueSeries.getDataSet( triggerExprs[c] ) );
			}
		}

		List<DataPointHints> dphs = new ArrayList<DataPointHints>( );
		DataPoint dp = valueSeries.getDataPoint( );
		List<?> el = dp.getComponents( );
		FormatSpecifier fsBase = null;
		FormatSpecifier fsOrthogonal = null;
		FormatSpecifier fsSeries = null;
		FormatSpecifier fsPercentile = null;
		for ( int k = 0; k < el.size( ); k++ )
		{
			DataPointComponent dpc = (DataPointComponent) el.get( k );
			DataPointComponentType dpct = dpc.getType( );
			// A missing base format falls back to the base series definition's format. A missing
			// value format falls back to the format of the definition that owns the series.
			if ( DataPointComponentType.BASE_VALUE_LITERAL.equals( dpct ) )
			{
				fsBase = dpc.getFormatSpecifier( );
				if ( fsBase == null )
				{
					fsBase = getBaseSeriesDefinition( ).getFormatSpecifier( );
				}
			}
			if ( DataPointComponentType.ORTHOGONAL_VALUE_LITERAL.equals( dpct ) )
			{
				fsOrthogonal = dpc.getFormatSpecifier( );
				if ( fsOrthogonal == null
						&& valueSeries.eContainer( ) instanceof SeriesDefinition )
				{
					fsOrthogonal = ( (SeriesDefinition) valueSeries.eContainer( ) ).getFormatSpecifier( );
				}
			}
			if ( DataPointComponentType.SERIES_VALUE_LITERAL.equals( dpct ) )
			{
				fsSeries = dpc.getFormatSpecifier( );
			}
			if ( DataPointComponentType.PERCENTILE_ORTHOGONAL_VALUE_LITERAL.equals( dpct ) )
			{
				fsPercentile = dpc.getFormatSpecifier( );
			}
		}
		// For charts without axes, the base definition's format applies even when there is no base
		// value component.
		if ( fsBase == null
				&& cm instanceof ChartWithoutAxes
				&& getBaseSeriesDefinition( ).getFormatSpecifier( ) != null )
		{
			fsBase = getBaseSeriesDefinition( ).getFormatSpecifier( );
		}

		seriesIterator.reset( );
		for ( int j = 0; j < seriesIterator.size( ) && seriesIterator.hasNext( ); j++ )
		{
			HTML5ChartDataPointHints dph = null;
			Object[] triggerValues = new Object[datasetIterators.length];
			// Trigger data sets advance once per value, before it, so every iterator stays on the
			// same row.
			for ( int c = 0; c < datasetIterators.length; c++ )
			{
				if ( datasetIterators[c] != null )
				{
					triggerValues[c] = datasetIterators[c].next( );
				}
			}
			Object dataValue = seriesIterator.next( );
			if ( dataValue != null && dataValue.toString( ).length( ) == 0 )
			{
				dataValue = null;
			}
			Object categoryValue = getCategoryValues( ).get( j );
			dph = new HTML5ChartDataPointHints( categoryValue,
					dataValue,
					valueSeries.getSeriesIdentifier( ),
					null,
					valueSeries.getDataPoint( ),
					fsBase,
					fsOrthogonal,
					fsSeries,
					fsPercentile,
					j,
					null,
					0,
					rtc );
			dph.setDefaultBaseFormatter( defaultCategoryDateFormat );
			for ( int c = 0; c < datasetIterators.length; c++ )
			{
				if ( datasetIterators[c] != null )
				{
					dph.setUserValue( triggerExprs[c], triggerValues[c] );
				}
			}
			dphs.add( dph );
		}
		return dphs;
	}

	/**
	 * Returns the tooltip expression followed by the hyperlink expressions of
	 * the series triggers.
	 */
	private String[] getTriggerExprs( Series series )
	{
		// A blank tooltip becomes null, and when several triggers of one kind exist the last one
		// wins. Index 0 is always the tooltip slot, even when it is null.
		String tooltipExpr = null;
		String[] tmpUrls = null;
		List<Trigger> triggers = series.getTriggers( );
		for ( Trigger tg : triggers )
		{
			if ( tg.getAction( ).getType( ) == ActionType.SHOW_TOOLTIP_LITERAL )
			{
				tooltipExpr = ( (TooltipValue) tg.getAction( ).getValue( ) ).getText( );
				if ( tooltipExpr != null && tooltipExpr.trim( ).length( ) == 0 )
				{
					tooltipExpr = null;
				}
			}
			else if ( tg.getAction( ).getType( ) == ActionType.URL_REDIRECT_LITERAL )
			{
				tmpUrls = new BIRTActionEvaluator( ).getActionExpressions( tg.getAction( ),
						new StructureSource( null, StructureType.SERIES_DATA_POINT ) );
			}
		}
		if ( tmpUrls == null )
		{
			return new String[]{
				tooltipExpr
			};
		}
		String[] exprs = new String[1 + tmpUrls.length];
		exprs[0] = tooltipExpr;
		System.arraycopy( tmpUrls, 0, exprs, 1, tmpUrls.length );
		return exprs;
	}

	/**
	 * Returns the series' first tooltip action, but only when the options already hold a tooltip
	 * formatter. The action must also have non-empty text that isn't a bare variable name without
	 * format; otherwise the result is null.
	 */
	protected Action getCustomTooltipAction( JSONObject json, Series series )
			throws JSONException
	{
		if ( json == null || series == null )
		{
			return null;
		}
		Action tooltipAction = null;
		boolean hasCustomTooltip = json.has( "tooltip" )
				&& json.getJSONObject( "tooltip" ).has( "formatter" );
		if ( hasCustomTooltip )
		{
			for ( Trigger tg : series.getTriggers( ) )
			{
				Action action = tg.getAction( );
				if ( action.getType( ) == ActionType.SHOW_TOOLTIP_LITERAL )
				{
					tooltipAction = action;
					break;
				}
			}
		}
		if ( tooltipAction != null
				&& ( tooltipAction.getValue( ) == null
						|| ChartUtil.isEmpty( ( (TooltipValue) tooltipAction.getValue( ) ).getText( ) )
						|| isTooltipExprChartVariablesWithoutFormat( (TooltipValue) tooltipAction.getValue( ) ) ) )
		{
			tooltipAction = null;
		}
		return tooltipAction;
	}

	/**
	 * True for the bare expressions categoryData, valueData or valueSeriesName with no format;
	 * processTooltips maps these to simple point-format templates.
	 */
	static boolean isTooltipExprChartVariablesWithoutFormat( TooltipValue tv )
	{
		boolean returnValue = false;
		if ( tv != null )
		{
			String tooltipExpr = tv.getText( );
			returnValue = ( "categoryData".equals( tooltipExpr )
					|| "valueData".equals( tooltipExpr )
					|| "valueSeriesName".equals( tooltipExpr ) )
					&& tv.getFormatSpecifier( ) == null;
		}
		return returnValue;
	}

	/**
	 * Adds the per-point color, with the second fill of a multiple fill as the negative color. It
	 * adds the point's URLs, picked by index from urlsMap, and a custom tooltip evaluated for this
	 * point, falling back to the series hyperlink tooltip.
	 */
	protected void wrapJSonDataProperties( JSONObject jsonData, Series series,
			DataPointHints dph, Fill fill, boolean bTranslucent,
			int iPointIndex, Action tooltipAction ) throws JSONException
	{
		if ( fill != null )
		{
			jsonData.put( "color", convertColor( fill, bTranslucent ) );
			if ( fill instanceof MultipleFill )
			{
				jsonData.put( "negativeColor",
						convertColor( ( (MultipleFill) fill ).getFills( ).get( 1 ) ) );
			}
		}

		// Urls of this data point
		Map<String, String> urls = new HashMap<String, String>( );
		for ( Map.Entry<String, List<String>> entry : urlsMap.entrySet( ) )
		{
			if ( !entry.getValue( ).isEmpty( ) )
			{
				// Each non-empty list holds one entry per data point, so iPointIndex must be a
				// valid position in every list.
				urls.put( entry.getKey( ), entry.getValue( ).get( iPointIndex ) );
			}
		}
		if ( urls != null && urls.size( ) > 0 )
		{
			JSONObject jsonUrls = new JSONObject( );
			jsonData.put( "url", jsonUrls );
			for ( Map.Entry<String, String> entry : urls.entrySet( ) )
			{
				jsonUrls.put( entry.getKey( ), entry.getValue( ) );
			}
		}

		if ( tooltipAction != null )
		{
			// Each point evaluates its own copy of the action, so the series action stays
			// unevaluated for the next point.
			Action ta = tooltipAction.copyInstance( );
			StructureSource source = new WrappedStructureSource( StructureSource.createSeries( series ),
					dph,
					StructureType.SERIES_DATA_POINT );
			if ( rtc.getActionRenderer( ) != null )
			{
				rtc.getActionRenderer( ).processAction( ta, source, rtc );
			}
			else if ( ta.getType( ) == ActionType.SHOW_TOOLTIP_LITERAL )
			{
				BIRTActionRenderer.processTooltipAction( ta, source, rtc );
			}
			jsonData.put( "customTooltip", ( (TooltipValue) ta.getValue( ) ).getText( ) );
		}
		else if ( !ChartUtil.isEmpty( seriesHyperlinkTooltip ) )
		{
			jsonData.put( "customTooltip", seriesHyperlinkTooltip );
		}
	}

	/**
	 * The e parameter lets event scripts read the client event, as the generated hyperlink and
	 * menu scripts do.
	 */
	protected static String wrapEventScript( String script )
	{
		return "function(e){" + script + "}";
	}

	protected static String wrapScript( String script )
	{
		return "function(){" + script + "}";
	}

	/**
	 * In client-data mode, text starting with 'function' is stored as a plain string. Anything
	 * else is treated as an object of named functions: it is wrapped, stripped of comments and
	 * line breaks, and split into name-to-body entries. Outside client-data mode the script goes
	 * through JSONHelper.jsonString for inline output.
	 */
	protected void putFunctionProperty( JSONObject json, String propertyName,
			String script ) throws JSONException
	{
		if ( bClientData )
		{
			if ( !script.startsWith( "function" ) )
			{
				JSONObject jsonScript = new JSONObject( );
				script = sanitizeThemeOption( script );
				script = script.replaceAll( "\\r|\\n", "" );
				jsonScript = sanitizeClientScript( jsonScript, script );
				json.put( propertyName, jsonScript );
			}
			else
			{
				json.put( propertyName, script );
			}
		}
		else
		{
			json.put( propertyName, JSONHelper.jsonString( script ) );
		}
	}

	/**
	 * Splits the script of the form "{name: function(...){...}, ...}" into
	 * function bodies keyed by their names.
	 */
	private JSONObject sanitizeClientScript( JSONObject jsonScript, String script )
			throws JSONException
	{
		// For example, {a: function(x){return x;}, b: function(){}} gives a mapped to
		// function(x){return x;} and b mapped to function(){}. The name is the text before the
		// first colon ahead of 'function', and the body ends at the brace that balances its first
		// one. Parsing stops when no further function, colon or balanced body is found.
		if ( script.length( ) > 1 && script.charAt( 0 ) == '{' )
		{
			script = script.substring( 1 );
		}
		while ( true )
		{
			int beginIndex = script.indexOf( "function" );
			if ( beginIndex < 0 )
			{
				return jsonScript;
			}

			// Function name before the colon
			String functionName = null;
			StringBuffer nameBuf = new StringBuffer( );
			for ( int i = 0; i < beginIndex; i++ )
			{
				char c = script.charAt( i );
				if ( c == ':' )
				{
					functionName = nameBuf.toString( );
					break;
				}
				nameBuf.append( c );
			}
			if ( functionName == null )
			{
				return jsonScript;
			}
			functionName = functionName.trim( );

			// Function body up to the matching closing bracket
			StringBuffer buf = new StringBuffer( );
			int bracketCount = 0;
			String functionBody = null;
			int endIndex = beginIndex;
			for ( int i = beginIndex; i < script.length( ); i++ )
			{
				char c = script.charAt( i );
				buf.append( c );
				if ( c == '{' )
				{
					bracketCount++;
				}
				else if ( c == '}' )
				{
					bracketCount--;
					if ( bracketCount == 0 )
					{
						functionBody = buf.toString( );
						endIndex = i + 1;
						break;
					}
				}
			}
			if ( functionBody == null )
			{
				return jsonScript;
			}
			jsonScript.put( functionName, functionBody );
			script = script.substring( endIndex ).trim( );
			if ( script.charAt( 0 ) == ',' )
			{
				script = script.substring( 1 );
			}
		}
	}
	
	/**
	 * Internal Class use to hold the trigger property data map and get the
	 * format of the DataPoint.
	 */
	static class HTML5ChartDataPointHints extends DataPointHints
	{
		/**
		 * Date formatter used for Calendar base values that have no base format specifier, so
		 * point texts match the default category date format.
		 */
		private IDateFormatWrapper defaultBaseFormatter = null;
		
		public HTML5ChartDataPointHints( Object _oBaseValue,
				Object _oOrthogonalValue, Object _oSeriesValue,
				Object _oPercentileValue, DataPoint _dp,
				FormatSpecifier _fsBase, FormatSpecifier _fsOrthogonal,
				FormatSpecifier _fsSeries, FormatSpecifier _fsPercentile,
				int _idx, Location _lo, double _dSize, RunTimeContext _rtc )
				throws ChartException
		{
			super( _oBaseValue, _oOrthogonalValue, _oSeriesValue, _oPercentileValue, _dp, _fsBase, _fsOrthogonal,
					_fsSeries, _fsPercentile, _idx, _lo, _dSize, _rtc );
		}

		public void setDefaultBaseFormatter( IDateFormatWrapper defaultBaseFormatter )
		{
			this.defaultBaseFormatter = defaultBaseFormatter;
		}

		@Override
		public String getBaseDisplayValue( )
		{
			// Only a Calendar base value with no specifier uses the default formatter. A
			// formatting error falls back to the standard display value.
			if ( defaultBaseFormatter != null
					&& fsBase == null
					&& getBaseValue( ) instanceof Calendar )
			{
				try
				{
					return ValueFormatter.format( getBaseValue( ),
							fsBase,
							rtc.getULocale( ),
							defaultBaseFormatter );
				}
				catch ( ChartException e )
				{
					return super.getBaseDisplayValue( );
				}
			}

			return super.getBaseDisplayValue( );
		}
	}

	/**
	 * Any failure to iterate the data set is rethrown as a chart generation exception.
	 */
	private static DataSetIterator createDataSetIterator( Series se ) throws ChartException
	{
		DataSetIterator dsi = null;
		try
		{
			dsi = new DataSetIterator( se.getDataSet( ) );
		}
		catch ( Exception ex )
		{
			throw new ChartException( ChartEnginePlugin.ID,
					ChartException.GENERATION,
					ex );
		}

		return dsi;
	}

	/**
	 * Returns null when there is no runtime category series.
	 */
	protected DataType getCategorySeriesDataType( )
	{
		if ( getBaseSeriesDefinition( ).getRunTimeSeries( ).size( ) <= 0 )
		{
			return null;
		}
		// Get categories series
		Series categories = getBaseSeriesDefinition( ).getRunTimeSeries( )
				.get( 0 );

		return getSeriesDataType( categories );
	}

	/**
	 * Other iterator types, and iteration errors, give null.
	 */
	protected DataType getSeriesDataType( Series se )
	{
		try
		{
			DataSetIterator dsi = createDataSetIterator( se );
			switch ( dsi.getDataType( ) )
			{
				case IConstants.NUMERICAL :
					return DataType.NUMERIC_LITERAL;
				case IConstants.DATE_TIME :
					return DataType.DATE_TIME_LITERAL;
				case IConstants.TEXT :
					return DataType.TEXT_LITERAL;
			}
		}
		catch ( ChartException e )
		{
			logger.log( e );
		}
		
		return null;
	}
	
	/**
	 * Classifies a single value: null stays null, CDateTime is date-time, any Number is numeric,
	 * and everything else is text.
	 */
	protected DataType getDataTypeLabel( Object value )
	{
		if ( value == null )
		{
			return null;
		}
		else if ( value instanceof CDateTime )
		{
			return DataType.DATE_TIME_LITERAL;
		}
		else if ( value instanceof Number )
		{
			return DataType.NUMERIC_LITERAL;
		}
		else
		{
			return DataType.TEXT_LITERAL;
		}
	}
	
	/**
	 * For example, 96 dpi gives about 1.333, while the initial dpi of 0 gives 0.
	 */
	final double getDeviceScale( )
	{
		return (double) dpi / 72;
	}
	
	/**
	 * Formats a series identifier with the legend's format specifier when one is set, and
	 * otherwise with the series definition's default name format. The result is externalized and
	 * its angle brackets escaped. A formatting error is logged and leaves the name null at that
	 * point.
	 */
	protected String formatSeriesName( SeriesDefinition sd,
			Object seriesIdentifier )
	{
		String seriesName = null;

		if ( cm.getLegend( ).getFormatSpecifier( ) != null )
		{
			// Check if the FormatSpecifier is set
			FormatSpecifier fs = cm.getLegend( ).getFormatSpecifier( );
			try
			{
				seriesName = ValueFormatter.format( seriesIdentifier,
						fs,
						rtc.getULocale( ),
						null );
			}
			catch ( ChartException e )
			{
				logger.log( e );
			}
		}
		else
		{
			// Use the default series name format
			SeriesNameFormat snFormat = SeriesNameFormat.getSeriesNameFormat( sd,
					rtc.getULocale( ),
					ChartItemUtil.isKeepCubeHierarchyOnSeries( cm )
							|| !canKeepCubeHierarchy( handle ) );
			seriesName = snFormat.format( seriesIdentifier );
		}

		// This line added for i18n
		seriesName = rtc.externalizedMessage( seriesName );

		return escapeXMLChars( seriesName );
	}

	public void setReportContext(IReportContext reportContext)
	{
		this.reportContext = reportContext;		
	}
	
	protected String convertMarker( Marker marker, boolean isInverted )
	{
		if (!marker.isSetType( ))
		{
			return null;
		}
		
		switch ( marker.getType( ).getValue( ) )
		{
			case MarkerType.ELLIPSE :
				return MarkerType.ELLIPSE_LITERAL.getName( );
			case MarkerType.FOUR_DIAMONDS :
				return MarkerType.FOUR_DIAMONDS_LITERAL.getName( );
			case MarkerType.COLUMN :
				return MarkerType.COLUMN_LITERAL.getName( );
			case MarkerType.CROSSHAIR :
				return MarkerType.CROSSHAIR_LITERAL.getName( );
			case MarkerType.CROSS :
				return MarkerType.CROSS_LITERAL.getName( );
			case MarkerType.SEMI_CIRCLE :
				return MarkerType.SEMI_CIRCLE_LITERAL.getName( );
			case MarkerType.HEXAGON :
				return MarkerType.HEXAGON_LITERAL.getName( );
			case MarkerType.STAR :
				return MarkerType.STAR_LITERAL.getName( );
			case MarkerType.RECTANGLE :
				return MarkerType.RECTANGLE_LITERAL.getName( );
			case MarkerType.CIRCLE :
				return "circle";
			case MarkerType.BOX :
				return "square";
			case MarkerType.NABLA :
				return isInverted ? "triangle-left" : "triangle-down";
			case MarkerType.TRIANGLE :
				return isInverted ? "triangle-right" : "triangle";
			case MarkerType.DIAMOND :
				return "diamond";
			case MarkerType.ICON :
				{
					// Image marker
					Fill fill = marker.getFill( );
					if (fill instanceof Image)
					{
						String url = ((Image)fill).getURL( );
						if ( ( !( fill instanceof EmbeddedImage || fill instanceof PatternImage )
							&& ( !bServerSide || !url.toLowerCase().endsWith( "gif" ) ) ) )
						{
							String path = getImagePath( fill );
							// Ignore the file:/// protocol
							if ( path != null && path.indexOf( "file:///" ) != 0)
							{
								return "url(" + path + ")";
							}
						}
					}
				}
				break;
		}
		
		return "square";
	}
	
	/**
	 * An explicit palette line color setting wins; otherwise the default series decides.
	 */
	protected boolean isPaletteColor( LineSeries ls, LineSeries defls )
	{
		return ( ( ls.isSetPaletteLineColor( ) && ls.isPaletteLineColor( ) ) ||
				( !ls.isSetPaletteLineColor( ) && defls.isPaletteLineColor( ) ) );
	}
	
	/**
	 * Writes the symbol, the radius, a fill color unless palette colors are used, and the border
	 * when the marker outline is visible. A hidden marker is disabled instead. The radius is the
	 * size plus one, so size 4 gives 5, and a set size of 0 still passes as radius 1.
	 */
	protected void formatMarker( JSONObject jsonSeries, 
			Marker m,
			Marker defm,
			LineAttributes la, LineAttributes defla,
			Fill seriesFill, boolean isPaletteColor, boolean isInverted)
		throws JSONException
	{
		if ( 
			  jsonSeries == null ||
			  m == null |
			  defm == null | la == null | defla == null )
		{
			return;
		}
		JSONObject jsonMarker = JSONHelper.createJSON( jsonSeries, "marker" );
		if ( JavaScriptChartGenerator.isVisible( m, defm, jsonMarker ) )
		{
			putStringProperty( jsonMarker,
					"symbol",
					convertMarker( m, isInverted ),
					convertMarker( defm, isInverted ) );

			putNumberProperty( jsonMarker,
					"radius", m.isSetSize( ),
					m.getSize( ) + 1,
					defm.getSize( ) + 1 );

			if ( isPaletteColor == false )
			{
				putColorProperty( jsonMarker,
						"fillColor",
						seriesFill,
						null );
			}

			if ( m.getOutline( ).isVisible( ) )
			{
				// The marker border takes the line attributes passed in, not the marker outline's
				// own attributes.
				formatLine( jsonMarker, la, defla, "lineColor", "lineWidth", null );
			}
		}
		else
		{
			jsonMarker.put( "enabled", false );
		}
	}

	protected String escapeXMLChars( String title )
	{
		// Null or empty titles are returned unchanged.
		if ( ChartUtil.isEmpty( title ) )
		{
			return title;
		}
		// 'a<b>' becomes 'a&lt;b&gt;'; only angle brackets are replaced.
		return title.replaceAll( "<", "&lt;" ).replaceAll( ">", "&gt;" );
	}

	/**
	 * Replaces a CSS 'font' shorthand property with the separate font style
	 * properties.
	 */
	private static void adaptFontStyles( JSONObject fontContainer ) throws JSONException
	{
		if ( fontContainer == null )
		{
			return;
		}
		// For example, font bold 12px Arial becomes fontWeight bold, fontSize 12px and fontFamily
		// Arial, and the font key is removed.
		if ( fontContainer.has( "font" ) )
		{
			Map<String, String> fontStyles = parseFontProperty( fontContainer.get( "font" )
					.toString( ) );
			fontContainer.remove( "font" );
			Iterator<Map.Entry<String, String>> iter = fontStyles.entrySet( ).iterator( );
			while ( iter.hasNext( ) )
			{
				Map.Entry<String, String> unit = iter.next( );
				fontContainer.put( unit.getKey( ), unit.getValue( ) );
			}
		}
	}

	private static Map<String, String> parseFontProperty( String fontProperty )
	{
		// A size is recognized anywhere by a pt, px or cm ending and a leading digit from 1 to 9.
		// The second-last value counts as the size only when no such value has been found yet. The
		// keywords normal and inherit are counted first and assigned afterwards.
		Map<String, String> fontStyles = new HashMap<String, String>( );
		if ( fontProperty == null )
		{
			return fontStyles;
		}
		int normalCount = 0;
		int inheritCount = 0;
		List<String> vList = splitFontStyles( fontProperty );
		// Walk backwards: the last value is the family, the one before it the size
		for ( int i = vList.size( ) - 1; i >= 0; i-- )
		{
			String v = vList.get( i );
			String vLow = v.toLowerCase( );
			if ( ( vLow.endsWith( "pt" ) || vLow.endsWith( "px" ) || vLow.endsWith( "cm" ) )
					&& vLow.matches( "[1-9]{1}.*" ) )
			{
				fontStyles.put( "fontSize", v );
			}
			else if ( i == vList.size( ) - 1 )
			{
				fontStyles.put( "fontFamily", v );
			}
			else if ( i == vList.size( ) - 2 )
			{
				if ( !fontStyles.containsKey( "fontSize" ) )
				{
					fontStyles.put( "fontSize", v );
				}
			}
			else if ( "normal".equalsIgnoreCase( v ) )
			{
				normalCount++;
			}
			else if ( "inherit".equalsIgnoreCase( v ) )
			{
				inheritCount++;
			}
			else if ( "bold".equalsIgnoreCase( v )
					|| "bolder".equalsIgnoreCase( v )
					|| "lighter".equalsIgnoreCase( v )
					|| isNumber( v ) )
			{
				fontStyles.put( "fontWeight", v );
			}
			else if ( "small-caps".equalsIgnoreCase( v ) )
			{
				fontStyles.put( "fontVariant", v );
			}
			else if ( "italic".equalsIgnoreCase( v ) || "oblique".equalsIgnoreCase( v ) )
			{
				fontStyles.put( "fontStyle", v );
			}
		}

		// 'normal' and 'inherit' fill the style, variant and weight in order
		for ( ; normalCount > 0; normalCount-- )
		{
			// With normal normal 12pt Arial, the two normals fill fontStyle and then fontVariant.
			// A third would fill fontWeight, and any beyond that are dropped.
			if ( fontStyles.get( "fontStyle" ) == null )
			{
				fontStyles.put( "fontStyle", "normal" );
			}
			else if ( fontStyles.get( "fontVariant" ) == null )
			{
				fontStyles.put( "fontVariant", "normal" );
			}
			else if ( fontStyles.get( "fontWeight" ) == null )
			{
				fontStyles.put( "fontWeight", "normal" );
			}
		}
		for ( ; inheritCount > 0; inheritCount-- )
		{
			if ( fontStyles.get( "fontStyle" ) == null )
			{
				fontStyles.put( "fontStyle", "inherit" );
			}
			else if ( fontStyles.get( "fontVariant" ) == null )
			{
				fontStyles.put( "fontVariant", "inherit" );
			}
			else if ( fontStyles.get( "fontWeight" ) == null )
			{
				fontStyles.put( "fontWeight", "inherit" );
			}
		}
		return fontStyles;
	}

	/**
	 * Only integers count, so 700 is a weight and 7.5 is not.
	 */
	private static boolean isNumber( String value )
	{
		try
		{
			Integer.valueOf( value );
			return true;
		}
		catch ( Exception e )
		{
			return false;
		}
	}

	/**
	 * Splits the font property by spaces, keeping quoted names and
	 * comma-separated lists together.
	 */
	private static List<String> splitFontStyles( String fontProperty )
	{
		// A space ends a token only outside double quotes and when it doesn't follow a comma. For
		// example, bold "Times New Roman", serif splits into bold and "Times New Roman", serif. A
		// run of spaces doesn't start extra tokens.
		List<String> fontStyles = new ArrayList<String>( );
		boolean isBroken = false;
		boolean needCombine = false;
		boolean isSpace = false;
		int quotaCount = 0;
		StringBuilder sb = new StringBuilder( );
		for ( int i = 0; i < fontProperty.length( ); i++ )
		{
			char c = fontProperty.charAt( i );
			if ( c != ' ' && needCombine )
			{
				needCombine = false;
			}
			if ( c == ' ' )
			{
				if ( !isSpace && !needCombine && quotaCount == 0 )
				{
					isBroken = true;
				}
			}
			else if ( c == '"' )
			{
				if ( ++quotaCount == 2 )
				{
					quotaCount = 0;
				}
			}
			else if ( c == ',' )
			{
				needCombine = true;
			}
			if ( isBroken )
			{
				if ( c != ' ' )
				{
					sb.append( c );
				}
				fontStyles.add( sb.toString( ).trim( ) );
				sb = new StringBuilder( );
				isBroken = false;
			}
			else
			{
				sb.append( c );
			}
			isSpace = c == ' ';
		}
		if ( sb.length( ) > 0 )
		{
			fontStyles.add( sb.toString( ) );
		}
		return fontStyles;
	}

	/**
	 * Builds the label formatter from the data point definition, formats the label, and sets its
	 * color from the caption when visible. It adds a separate value-only formatter when the value
	 * component has an explicit format.
	 */
	protected void formatSeriesDataLabels( JSONObject jsonSeries, Series series,
			Series defSeries, DataType dataType ) throws JSONException
	{
		if ( jsonSeries == null || series == null || defSeries == null )
		{
			return;
		}
		JSONObject jsonDataLabels = JSONHelper.createJSON( jsonSeries, "dataLabels" );
		String[] formatters = createDataPointLabelFormat( series.getDataPoint( ), dataType );
		String dataPointFormatter = formatters == null ? null : formatters[0];
		String valueLabelFormatter = formatters == null ? null : formatters[1];
		if ( formatLabel( jsonDataLabels,
				series.getLabel( ),
				defSeries.getLabel( ),
				dataPointFormatter ) )
		{
			jsonDataLabels.put( "color",
					convertColor( series.getLabel( ).getCaption( ).getColor( ) ) );
		}
		if ( !ChartUtil.isEmpty( valueLabelFormatter ) )
		{
			putFunctionProperty( jsonDataLabels,
					"valueLabelFormatter",
					wrapScript( valueLabelFormatter ) );
		}
	}
	
	/**
	 * An explicit visibility wins. Otherwise a non-empty theme text counts as visible, then a
	 * theme enable flag decides, and finally the default.
	 */
	protected static boolean isVisible( Block obj, Block def, JSONObject json,
			String textName, String enableName ) throws JSONException
	{
		if ( obj.isSetVisible( ) )
		{
			return obj.isVisible( );
		}
		if ( textName != null && json.has( textName )
				&& json.getString( textName ).length( ) > 0 )
		{
			return true;
		}
		if ( enableName != null && json.has( enableName ) )
		{
			return json.getBoolean( enableName );
		}
		return def.isVisible( );
	}
	
	/**
	 * Unlike the block version, an existing text key decides on its own: an empty text means
	 * hidden.
	 */
	protected static boolean isVisible( Label obj, Label def, JSONObject json,
			String textName, String enableName ) throws JSONException
	{
		if ( obj.isSetVisible( ) )
		{
			return obj.isVisible( );
		}
		if ( textName != null && json.has( textName ) )
		{
			return json.getString( textName ).length( ) > 0;
		}
		if ( enableName != null && json.has( enableName ) )
		{
			return json.getBoolean( enableName );
		}
		return def.isVisible( );
	}
	
	/**
	 * An explicit setting wins, then the theme's visible flag, then the default series.
	 */
	protected static boolean isVisible( Series obj, Series def, JSONObject json )
	throws JSONException
	{
		if ( obj.isSetVisible( ) )
		{
			return obj.isVisible( );
		}
		if ( json.has( "visible" ))
		{
			return json.getBoolean( "visible" );
		}
		return def.isVisible( );
	}
	
	/**
	 * An explicit setting wins, then the theme's enabled flag, then the default marker.
	 */
	protected static boolean isVisible( Marker obj, Marker def, JSONObject json )
	throws JSONException
	{
		if ( obj.isSetVisible( ) )
		{
			return obj.isVisible( );
		}
		if ( json.has("enabled") )
		{
			return json.getBoolean( "enabled" );
		}
		return def.isVisible( );
	}
	
	/**
	 * An existing width decides: any positive width means visible.
	 */
	protected static boolean isVisible( LineAttributes obj, LineAttributes def, JSONObject json,
			String widthName ) 
	throws JSONException
	{
		if ( obj.isSetVisible( ) )
		{
			return obj.isVisible( );
		}
		if ( json.has( widthName ) )
		{
			return json.getInt( widthName ) > 0;
		}
		return def.isVisible( );
	}
	
	/**
	 * When the condition was set explicitly, the value is written if the condition is true and the
	 * key removed if false. When unset, the value is written only if the condition is true and the
	 * key is absent. For example, italic explicitly false removes a theme fontStyle, while an
	 * unset italic keeps it.
	 */
	protected static void putBooleanProperty( JSONObject json,
			String propertyName, Object propertyValue, boolean setCondition,
			boolean isSetCondition ) throws JSONException
	{
		if ( isSetCondition )
		{
			if ( setCondition )
			{
				json.put( propertyName, propertyValue );
			}
			else if ( json.has( propertyName ) )
			{
				json.remove( propertyName );
			}
		}
		else if ( !json.has( propertyName ) && setCondition )
		{
			json.put( propertyName, propertyValue );
		}
	}

	/**
	 * Help method to put String Property When given Value and DefaultValue
	 * @param json : JSONObject
	 * @param propertyName : JSON property Name
	 * @param propertyValue : JSON property given value
	 * @param defaultValue : property default value
	 * @throws JSONException
	 */
	protected static void putStringProperty( JSONObject json,
			String propertyName, String propertyValue, String defaultValue )
			throws JSONException
	{
		// A null value keeps an existing entry; otherwise the default is written, which may itself
		// be null.
		if ( propertyValue != null )
		{
			json.put( propertyName, propertyValue );
		}
		else if ( !json.has( propertyName ) )
		{
			json.put( propertyName, defaultValue );
		}
	}
	
	protected static void putColorProperty( JSONObject json,
			String propertyName, Fill propertyValue,
			Fill defaultValue ) throws JSONException
	{
		// The model color wins. The default is converted only when the key is absent, so a theme
		// color survives an unset model color.
		if ( propertyValue != null )
		{
			json.put( propertyName, convertColor( propertyValue ) );
		}
		else if ( !json.has( propertyName ) && defaultValue != null )
		{
			json.put( propertyName, convertColor( defaultValue ) );
		}
	}

	/**
	 * The formatter turns model objects such as line styles or alignments into the client's text.
	 */
	protected static void putObjectProperty( JSONObject json,
			String propertyName, Object propertyValue, Object defaultValue,
			JSONHelper.IStringFormatter sf ) throws JSONException
	{
		if ( propertyValue != null )
		{
			json.put( propertyName, sf.toString( propertyValue ) );
		}
		else if ( !json.has( propertyName ) && defaultValue != null )
		{
			json.put( propertyName, sf.toString( defaultValue ) );
		}
	}
	
	protected static void putNumberProperty( JSONObject json,
			String propertyName, boolean isSetCondition,
			Number propertyValue, Number defaultValue ) throws JSONException
	{
		putNumberProperty( json, propertyName, isSetCondition, propertyValue, defaultValue, false, null );
	}
	
	/**
	 * Puts a number property. Unless negative values are allowed, a set value
	 * that is not positive is treated as unset and the default is used when
	 * the property is absent.
	 * 
	 * @param json
	 * @param propertyName
	 * @param isSetCondition
	 * @param propertyValue
	 * @param defaultValue
	 * @param allowNegative if set TRUE, it allows Number values be negative number and with unit 
	 * @param unit the unit appended to the value, or null
	 * @throws JSONException
	 */
	protected static void putNumberProperty( JSONObject json,
			String propertyName, boolean isSetCondition,
			Number propertyValue, Number defaultValue, boolean allowNegative, String unit ) throws JSONException
	{
		// Without allowNegative, a set value whose integer part is zero or less counts as unset.
		// For example, a set value of -2 falls back to the default. With unit pt, a value of 9.0
		// is written as the string 9.0pt.
		if ( allowNegative  == false && isSetCondition && propertyValue.intValue( ) <= 0 )
		{
			isSetCondition = false;
		}
		if ( isSetCondition )
		{
			if ( unit == null )
			{
				json.put( propertyName, propertyValue );				
			}
			else
			{
				json.put( propertyName, String.valueOf( propertyValue ) + unit );				
			}
		}
		else if ( !json.has( propertyName ) )
		{
			if ( unit == null )
			{
				json.put( propertyName, defaultValue );
			}
			else
			{
				json.put( propertyName, String.valueOf( defaultValue ) + unit );				
			}
		}
	}
	
	private static String sanitizeThemeOption(String theme)
	{
		if (theme != null)
		{
			// Wraps a bare property list in braces, so colors: [] becomes {colors: []}. Each
			// comment is then replaced by a single space.
			theme = theme.trim();
			if (theme.startsWith("{") == false)		// Wrap in braces
			{
				theme = "{" + theme + "}";
			}
			
			// Remove comments in possible js string
			theme = theme.replaceAll ("(/\\*([^*]|[\\r\\n]|(\\*+([^*/]|[\\r\\n])))*\\*+/)|(//.*)"," ");
		}
		
		return theme;
	}
	
	/**
	 * Generates SVG content to represent current chart model.
	 * 
	 * @param charset
	 *            the character encoding of SVG data resource.
	 * @throws UnsupportedEncodingException
	 * @throws IOException
	 */
	public final byte[] generateSVG( String charset )
			throws UnsupportedEncodingException, IOException
	{
		return generateSVG( charset, 1.0d );
	}
	
	/**
	 * Generates SVG content to represent current chart model.
	 * 
	 * @param charset
	 *            the character encoding of SVG data resource.
	 * @param scaleRatio
	 *            The ratio of sub-element's size to whole preferred size.
	 * @throws UnsupportedEncodingException
	 * @throws IOException
	 */
	public final byte[] generateSVG( String charset, double scaleRatio )
			throws UnsupportedEncodingException, IOException
	{
		// The SVG generator works on this generator, with the ratio applied to sub-element sizes.
		JavaScriptChartSVGGenerator g = new JavaScriptChartSVGGenerator( this );
		g.setScaleRatio( scaleRatio );
		return g.generateSVG( charset );
	}
	
	protected final Series findDefSeries( Series refSeries )
	{
		// Without a default chart the map stays null, and the lookup is done against null.
		if ( defCm != null && defSeriesMap == null )
		{
			defSeriesMap = ActuateChartItemUtil.getDefValueSeriesInstanceMap( defCm );
		}
		return ActuateChartItemUtil.findDefValueSeriesInstance( refSeries,
				defSeriesMap );
	}

	private static final int convertDateTimeJavaType(
			DateFormatSpecifier fs )
	{
		// Unknown types map to the full style.
		switch ( fs.getType( ).getValue( ) )
		{
			case DateFormatType.FULL :
				return DateFormat.FULL;
			case DateFormatType.LONG :
				return DateFormat.LONG;
			case DateFormatType.MEDIUM :
				return DateFormat.MEDIUM;
			case DateFormatType.SHORT :
				return DateFormat.SHORT;
			default :
				return DateFormat.FULL;
		}
	}
	
	private static final String normalizeClientScript(String script)
	{
		// Drops one trailing comma and wraps the text in braces on lines of their own, so a:
		// function(){}, becomes the same entry inside braces.
		script = script.trim();
		if (script.length() > 0 && script.endsWith(","))
		{
			script = script.substring(0, script.length() - 1);
		}
		return "{\n" + script + "\n}";
	}	
	
	protected String escapeURLName( URLValue uv )
	{
		// Turns a URL label into a key for the point's url object. Spaces, hyphens and dots become
		// underscores, so Sales Report gives Sales_Report. A numeric label gets a leading
		// underscore, so 12 gives _12. Other characters outside letters, digits and underscore
		// become a lowercase letter derived from their code; '$', code 36, becomes k. Without a
		// label the name is key.
		String name = "key";

		if ( uv != null && uv.getLabel() != null )
		{
			name = uv.getLabel().getCaption().getValue();
			if ( name != null )
			{
				name = name.replaceAll( " ", "_" ).replaceAll( "-", "_" ).replaceAll( "\\.", "_" );
			}
			
			// Numeric names get a leading underscore, other characters are mapped to letters
			try
			{
				Double.parseDouble( name );
				name = "_" + name;
			}
			catch( RuntimeException e  )
			{
				StringBuffer buffer = new StringBuffer( );
				for ( int i = 0; i < name.length( ); i++ )
				{
					char ch = name.charAt( i );
					if ( (i == 0) && (ch >= 0 && ch <= 9) )
					{
						buffer.append( "_" ).append( ch );
					}
					else if ( ch == '_' || (ch >= '0' && ch <= '9')
							|| (ch >= 'A' && ch <= 'Z')
							|| (ch >= 'a' && ch <= 'z') )
					{
						buffer.append( ch );
					}
					else
					{
						buffer.append( (char) (ch % 26 + 97) );
					}
				}
				name = buffer.toString( );
			}
		}

		return name;
	}
	
	private boolean needPaddingRight()
	{
		// True for horizontal axis charts whose legend is hidden or not on the right; formatChart
		// then adds extra right padding.
		if ( cm instanceof ChartWithAxes
				&& ( ( ( (ChartWithAxes) cm ).getOrientation( ) == Orientation.HORIZONTAL_LITERAL ) )
				&& ( !cm.getLegend( ).isVisible( ) || cm.getLegend( )
						.getPosition( ) != Position.RIGHT_LITERAL ) )
		{
			return true;
		}
		return false;
	}

	private boolean isSeriesShadowEnabled( )
	{
		// Unlike the other switches, shadow has no default-chart fallback.
		return ActuateChartItemUtil.getBooleanProperty( cm,
				EXTENDED_PROPERTY_JSCHART_SERIES_SHADOW,
				false );
	}
	
	protected boolean canKeepCubeHierarchy( ExtendedItemHandle eih )
	{
		// True when the item binds a cube, or uses a linked data set directly, and doesn't share a
		// cube query.
		return ( ActuateChartItemUtil.getBindingCubeHandle( eih ) != null ||
				ActuateChartItemUtil.isUsingLinkedDataSetDirectly( eih ) ) && !ActuateChartItemUtil.isSharingCubeQuery( eih );
	}
	
	/**
	 * Check if format is valid for this data type. Sometimes for computed column flow, chart designer need
	 * to set format manually.
	 * 
	 * @param dataType
	 * @param fs
	 * @return
	 */
	protected boolean checkDateTypeConsistentWithFormat( DataType dataType, FormatSpecifier fs )
	{
		// A null data type accepts any specifier. For the three known types, a null specifier
		// fails, so callers drop it and use their defaults.
		if ( dataType != null )
			switch ( dataType.getValue( ) )
			{
				case DataType.NUMERIC :
					return fs instanceof NumberFormatSpecifier
					|| fs instanceof JavaNumberFormatSpecifier
					|| fs instanceof FractionNumberFormatSpecifier;
				case DataType.DATE_TIME :
					return fs instanceof DateFormatSpecifier
					|| fs instanceof JavaDateFormatSpecifier;
				case DataType.TEXT :
					return fs instanceof StringFormatSpecifier;
			}

		return true;
	}
	
	protected String generateLabelFormatterScripts( FormatSpecifier axisLableFs )
	{
		// Returns null without a specifier; otherwise a return statement formatting this.value.
		String formatterScripts = null;
		if ( axisLableFs != null )
		{
			formatterScripts = "return "
					+ convertFormat( axisLableFs, "this.value" ) + ";";
		}
		
		return formatterScripts;
	}
	
	protected String generateCategoryLabelFormatterScripts( FormatSpecifier axisLableFs )
			throws ChartException
	{
		// Without an explicit format, date-time categories still get the preferred default date
		// pattern.
		String formatterScripts = generateLabelFormatterScripts( axisLableFs );
		if ( formatterScripts == null && defaultCategoryDateFormat != null )
		{
			FormatSpecifier fs = JavaDateFormatSpecifierImpl.create( defaultCategoryDateFormat.toLocalizedPattern( ) );
			formatterScripts = "return "
					+ convertFormat( fs, "this.value" ) + ";";
		}
		if ( bCategoryDatetime )
		{
			// Zero date-time category values are shown as 'null'
			formatterScripts = "if(this.value==0) return 'null';" + formatterScripts;	
		}
		return formatterScripts;
	}
	
	protected String[] createDataPointLabelFormat(DataPoint dp, DataType valueDataType)
	{
		// Builds a return script joining the prefix, each component formatted in order with the
		// separator between them, and the suffix. For example, base and value components with
		// separator ': ' give return ''+<category>+': '+<value>;. It returns null without
		// components. The second element is the value-only formatter, set only when the value
		// component has an explicit format.
		String valueLabelFormatter = null;
		if ( dp.getComponents()
				.isEmpty() )
		{
			return null;
		}
		StringBuffer sb = new StringBuffer( "return " );

		// Prefix
		if ( dp.getPrefix() != null && dp.getPrefix()
				.length() > 0 )
		{
			sb.append( "'" + dp.getPrefix() + "'"  );
		}
		else
		{
			sb.append( "''"  );
		}

		int i = 0;
		for ( DataPointComponent dpc : dp.getComponents() )
		{
			if ( i > 0 )
			{
				sb.append( "+'" + dp.getSeparator() + "'" );	// separator
			}

			sb.append( '+' );
			FormatSpecifier fs = dpc.getFormatSpecifier();
			switch ( dpc.getType()
					.getValue() )
			{
				case DataPointComponentType.BASE_VALUE :
				{
					// A format that doesn't fit the category type is dropped. Date-time categories
					// then use the default category date pattern, or the locale's medium date-time
					// pattern.
					if ( !checkDateTypeConsistentWithFormat( getCategorySeriesDataType( ), fs ) )
					{
						fs = null;
					}
					
					if ( bCategoryDatetime && fs == null )
					{
						if ( defaultCategoryDateFormat != null )
						{
							fs = JavaDateFormatSpecifierImpl.create( defaultCategoryDateFormat.toLocalizedPattern( ) );
						}
						else
						{
							DateFormat df = DateFormat.getDateTimeInstance( DateFormat.MEDIUM,
									DateFormat.MEDIUM,
									rtc.getULocale( ) );
							if ( df instanceof SimpleDateFormat )
							{
								fs = JavaDateFormatSpecifierImpl.create( ( (SimpleDateFormat) df ).toLocalizedPattern( ) );
							}
						}
					}
					sb.append( convertFormat( fs, getCategoryJSVariable( ) ) );
					break;
				}
				case DataPointComponentType.ORTHOGONAL_VALUE :
					if (!checkDateTypeConsistentWithFormat( valueDataType, fs ) )
					{
						fs = null;
					}
					valueLabelFormatter = createOrthogonalValueLabelFormat(sb, dpc.getOrthogonalType( ), valueDataType, fs);
					break;
				case DataPointComponentType.SERIES_VALUE :
					sb.append( convertFormat( fs, "this.series.name" ) );
					break;
				// The client's percentage is divided by 100 so the specifier formats a fraction;
				// without a fitting specifier the default percentile format is used.
				case DataPointComponentType.PERCENTILE_ORTHOGONAL_VALUE :
				{
					if ( !checkDateTypeConsistentWithFormat( valueDataType, fs ) )
					{
						fs = null;
					}
					
					if ( fs == null )
					{
						fs = DefaultValueProvider.defPercentileValueFormatSpecifier( );
					}

					sb.append( convertFormat( fs, "this.percentage/100" ) );
					break;
				}
			}
			i++;
		}

		// Suffix
		if ( dp.getSuffix() != null && dp.getSuffix()
				.length() > 0 )
		{
			sb.append( "+'" + dp.getSuffix() + "'" );
		}
		sb.append( ';' );
		return new String[]{
				sb.toString(), valueLabelFormatter
		};
	}
	
	protected String createOrthogonalValueLabelFormat(
			StringBuffer sb, String orthogonalType, DataType dataType, FormatSpecifier fs)
	{
		// Appends the value expression to sb. Without a specifier it uses the default number
		// format and returns null; otherwise it also returns the expression as a value-only
		// formatter.
		String orValue = null;
		String valueLabelFormatter = null;
		if (fs == null)
		{
			orValue = convertDefaultValueFormat( "this.y", true, dataType );
		}
		else
		{
			orValue = convertFormat( fs, "this.y" );
			valueLabelFormatter = "return " + orValue;
		}
		sb.append( orValue );
		return valueLabelFormatter;
	}
	
	private String generateInvokeScript( Action action, boolean bDataPoint )
	{
		// Defines a named wrapper for an action script once per distinct script, named by hashing
		// the chart id plus the script, and returns the call to it. The call first computes the
		// unformatted category or legend name on the client. Data points pass it as categoryData
		// with the point value and series name. Other sources pass it as legendItemData with the
		// target name and end with return false. An empty script gives null.
		String invokeScript = null;
		ScriptValue scriptValue = (ScriptValue) action.getValue( );
		if ( scriptValue.getScript( ) == null
				|| scriptValue.getScript( ).equals( EMPTY_STRING ) )
		{
			return null;
		}
		String funcName = getJSFunctionName( chartUUID + scriptValue.getScript( ) );
		String JSFunctionName = "ActuateInvokeScriptFunc_"
				+ funcName;
		boolean isAxisChart = cm instanceof ChartWithAxes;		/* Pie or others */
		invokeScript = "var actualValue = actuate.report.HTML5Chart.ClientChart.getUnformattedName.call( this, "
				+ "this, " + ( bDataPoint ? "true" : "false" ) + ", "
				+ ( isAxisChart ? "true" : "false" ) + ", "
				+ ( bCategoryDatetime ? "true" : "false" ) + ");";		
		if ( bDataPoint )	// Data point has one more param
		{
			invokeScript += JSFunctionName + "(e, actualValue"
					+ ",e.point.y,e.point.series.name,null,null,null,null)";
		}
		else
		{
			invokeScript += JSFunctionName
					+ "(e,null,null,null, actualValue, e.target.name, null, null )"		/* Actual value | e.target.name ->legend name  */
					+ ";return false;";
		}
		if ( !jsFunctionNameSet.contains( JSFunctionName ) )
		{
			jsFunctionNameSet.add( JSFunctionName );
			String strScript = scriptValue.getScript( );			
			script += ( "function " + JSFunctionName + "(evt, categoryData, valueData, valueSeriesName, " 
					+ "legendItemData" + ", legendItemText, legendItemValue, axisLabel){" + strScript +"} ");
		}
		return invokeScript;		
	}
	
	protected String getDivName( )
	{
		// Prefixing with container gives an id that starts with a letter.
		return "container" + chartUUID;
	}
	
	private String getJSLibCallbackFunction( )
	{
		return "jsCallback" + chartUUID;
	}

	private void processLegendBehavior( Legend lg )
	{
		// With toggle legend behavior, makes sure the legend's click trigger includes a toggle
		// action. It adds a new click trigger, appends to existing multiple actions, or turns a
		// single action into multiple actions with the toggle first and relabels them. The model's
		// legend is changed, so a repeated run relies on the existing-toggle check to avoid
		// duplicates.
		if ( enableInteractivity )
		{
			/** Visibility Toggle, a special action. */
			if ( cm.getInteractivity( ).getLegendBehavior( ).getValue( ) == LegendBehaviorType.TOGGLE_SERIE_VISIBILITY )
			{
				ActionType actionType = ActionType.TOGGLE_VISIBILITY_LITERAL;
				Trigger tgOnClick = null;
				boolean customed = false;	// Check action with type TOGGLE_VISIBILITY_LITERAL already exists
				// Only the first click trigger is considered.
				for ( Trigger trigger : lg.getTriggers( ) )
				{
					if ( trigger.getCondition( ) == TriggerCondition.ONCLICK_LITERAL )
					{
						tgOnClick = trigger;
						customed = checkActionType( trigger.getAction( ),
								actionType );
						break;
					}
				}
				if ( !customed )
				{
					Action action = goFactory.createAction( actionType,
							goFactory.createSeriesValue( EMPTY_STRING ) );
					if ( tgOnClick == null )
					{
						tgOnClick = goFactory.createTrigger( TriggerCondition.ONCLICK_LITERAL,
								action );
						lg.getTriggers( ).add( tgOnClick );
					}
					else
					{
						Action oldAction = tgOnClick.getAction( );
						if ( oldAction instanceof MultipleActions )
						{
							( (MultipleActions) oldAction ).getActions( ).add( action );
						}
						else
						{
							MultipleActions ma = MultipleActionsImpl.create( );
							ma.getActions( ).add( action );
							ma.getActions( ).add( oldAction );
							for ( Action act : ma.getActions( ) )
							{
								ChartUtil.setLabelTo( act, rtc.getULocale( ) );
							}
							tgOnClick.setAction( ma );
						}
					}
				}
			}
		}
	}

	/**
	 * True when the action, or any member of a multiple action, has the given type; null gives
	 * false.
	 */
	private boolean checkActionType( Action action, ActionType actionType )
	{
		if ( action instanceof MultipleActions )
		{
			for ( Action ac : ( (MultipleActions) action ).getActions( ) )
			{
				if ( ac.getType( ) == actionType )
				{
					return true;
				}
			}
		}
		else if ( action != null )
		{
			if ( action.getType( ) == actionType )
			{
				return true;
			}
		}
		return false;
	}
	
	protected final void formatInteractivity( JSONObject jsonSeriesOption, JSONObject json,
			SeriesDefinition sd,
			Series series, List<DataPointHints> dphs, int seriesIndex ) throws JSONException
	{
		// Wires point events, the cursor, legend clicks and tooltips for one series; urls is reset
		// for it. Legend events go on the series events for axis and radar charts, and on point
		// events otherwise. Without legend triggers, legend clicks return false and the hover
		// cursor becomes default.
		JSONObject jsonPoint = JSONHelper.createJSON( jsonSeriesOption, "point" );
		JSONObject jsonTrigger = JSONHelper.createJSON( jsonPoint, "events" );
		
		// Process series trigger events
		urls = null;
		// Passing the hints selects data-point mode, which also collects per-point URLs and
		// hyperlink tooltips.
		processTriggers( jsonTrigger, series.getTriggers( ), null, dphs );

		// Set cursor
		String strCursor = convertCursor( series.getTriggers( ).size( ) == 0 ? null : series.getCursor( ) );
		// Use the pointer cursor for clickable points without a custom cursor
		if ( strCursor == null && jsonTrigger.has( "click" ) )
		{
			strCursor = "pointer";
		}
		jsonSeriesOption.put( "cursor", strCursor );
						
		// Process legend trigger events
		JSONObject jsonLegendClickContainer = jsonTrigger;
		if ( cm instanceof ChartWithAxes || cm.getType()
				.startsWith( "Radar" ))
		{
			jsonLegendClickContainer = JSONHelper.createJSON( jsonSeriesOption, "events" );
		}
		// Legend handling runs only once per container, so a handler already set there is kept.
		if ( !jsonLegendClickContainer.has( "legendItemClick" ) )
		{
			LegendItemHints legendItemHint = LegendItemHints.newEntry( formatSeriesName( sd,
					series.getSeriesIdentifier( ) ),
					"",
					null,
					series,
					0 );
			StructureSource source = new WrappedStructureSource( StructureSource.createSeries( series ),
					legendItemHint,
					StructureType.LEGEND_ENTRY );
			processTriggers( jsonLegendClickContainer, cm.getLegend( ).getTriggers( ), source, null );
			if ( !hasLegendTriggers( cm.getLegend( ) ) )
			{
				putFunctionProperty( jsonLegendClickContainer, "legendItemClick", wrapScript( "return false;" ) );
				JSONObject jsonLegend = json.getJSONObject("legend");
				if ( jsonLegend.has( "itemHoverStyle" ) )
				{
					JSONObject jsonLegendStyle = jsonLegend.getJSONObject( "itemHoverStyle" );
					jsonLegendStyle.put( "cursor", "default" );
				}
			}
		}
		
		// Process custom tooltips
		JSONObject jsonTooltip = JSONHelper.createJSON( json, "tooltip" );
		processTooltips( jsonTooltip, series, jsonSeriesOption );
		
	}

	/**
	 * check if current chart has legend related triggers.
	 * 
	 * @param legend
	 * @return
	 */
	private boolean hasLegendTriggers( Legend legend )
	{
		if ( cm.getInteractivity( ).getLegendBehavior( ) == LegendBehaviorType.TOGGLE_SERIE_VISIBILITY_LITERAL )
		{
			return true;
		}

		for ( Trigger trigger : legend.getTriggers( ) )
		{
			if ( trigger.getAction( ).getType( ) == ActionType.TOGGLE_VISIBILITY_LITERAL )
			{
				return true;
			}
			else if ( enableInteractivity )
			{
				if ( trigger.getAction( ) instanceof MultipleActions )
				{
					List<Action> actions = ( (MultipleActions) trigger.getAction( ) ).getActions( );
					// when action is null, wont generate script.
					// so when actions.size()>0, will have some script
					if ( actions.size( ) > 0 )
					{
						return true;
					}
				}
				else if ( trigger.getAction( ).getValue( ) != null )
				{
					if ( trigger.getAction( ).getType( ) == ActionType.URL_REDIRECT_LITERAL
							&& trigger.getAction( ).getValue( ) instanceof MultiURLValues
							&& ( (MultiURLValues) trigger.getAction( ).getValue( ) ).getURLValues( )
									.size( ) > 0 )
					{
						return true;
					}
					else if ( trigger.getAction( ).getType( ) == ActionType.INVOKE_SCRIPT_LITERAL
							&& !( (ScriptValue) trigger.getAction( ).getValue( ) ).getScript( )
									.isEmpty( ) )
					{
						return true;
					}
				}
			}
		}
		return false;
	}
	
	private void processTooltips( JSONObject jsonTooltip, Series series, JSONObject jsonSeriesOption ) throws JSONException
	{
		// Make each data-point tooltip
		String tooltipScript = null;
		String tooltipExpr = null;
		boolean hasShowTooltip = false;
		TooltipValue tv = null;
		
		List<Trigger> triggers = series.getTriggers( );
		// Process Action
		for ( Trigger tg : triggers )
		{
			Action action = tg.getAction( );
			if ( action.getType( ) == ActionType.SHOW_TOOLTIP_LITERAL )
			{
				hasShowTooltip = true;
				tv = (TooltipValue) action.getValue( );
				tooltipExpr = tv.getText( );

				if ( tooltipExpr == null || tooltipExpr.trim( ).length( ) == 0 )
				{
					tooltipScript = EMPTY_STRING;
				}
				break;
			}
		}

		if ( !hasShowTooltip )
		{
			if ( !ChartUtil.isEmpty( seriesHyperlinkTooltip ) )
			{
				tooltipExpr = seriesHyperlinkTooltip;
			}

		}
		
		if ( !hasShowTooltip && ChartUtil.isEmpty( seriesHyperlinkTooltip ) )
		{
			jsonSeriesOption.put( "enableTooltip", false );
		}
		else
		{
			// With only a hyperlink tooltip, tv stays null and no template is set.
			if ( isTooltipExprChartVariablesWithoutFormat( tv ) )
			{
				if ( "categoryData".equals( tooltipExpr ) )
				{
					jsonTooltip.put( "customPointFormat", "{point.x}" );
				}
				else if ( "valueData".equals( tooltipExpr ) )
				{
					processCustomPointFormatOfYValue( jsonTooltip, tooltipExpr );
				}
				else if ( "valueSeriesName".equals( tooltipExpr ) )
				{
					jsonTooltip.put( "customPointFormat", "{series.name}" );
				}

				jsonTooltip.put( "headerFormat", "" );
			}
		}
		
		String funcName = getJSFunctionName( chartUUID + "tooltipFormatter" );
		String JSFunctionName = "ActuateTooltipFunc_" + funcName;
		
		tooltipScript =  "return " + JSFunctionName
				+ ".call(this,this," + getCategoryJSVariable( ) + ","
				+ "this.y" + ",tooltip);";
		
		if ( !jsFunctionNameSet.contains( JSFunctionName ) )
		{
			jsFunctionNameSet.add( JSFunctionName );
			script += ( "function " + JSFunctionName + "(evt, categoryData, valueData, tooltip){ " + "return " +
					CLASS_CLIENTCHART + ".getCustomTooltip(evt, categoryData, valueData, tooltip);}" );
		}
		
		if ( tooltipScript.length( ) > 0 )
		{
			tooltipScript = "function(tooltip){" + tooltipScript + "}";
			putFunctionProperty( jsonTooltip,
					"formatter", tooltipScript );
		}

	}

	/**
	 * Subclasses can override this to present the value differently in the point template.
	 */
	protected void processCustomPointFormatOfYValue( JSONObject jsonTooltip,
			String tooltipExpr ) throws JSONException
	{
		jsonTooltip.put( "customPointFormat", "{point.y}" );
	}

	protected final void processTriggers(
			JSONObject jsonTrigger, List<Trigger> triggers, StructureSource source, List<DataPointHints> dphs )
			throws JSONException
	{
		// Turns each trigger into a client event handler on jsonTrigger, and does nothing without
		// enabled interactivity. Two or more actions, or a lone drill-up, become a popup menu; a
		// single other action is handled directly. A later trigger for the same event replaces the
		// earlier handler, since each is put under the event name.
		if ( !enableInteractivity )
		{
			return;
		}

		boolean bDataPoint = dphs != null;
		
		for ( Trigger tg : triggers )
		{
			Action action = tg.getAction( );
			String conditionType = convertTriggerCondition( tg.getCondition() , source );
			if ( conditionType == null ) continue;
			// Process action			
			if ( action instanceof MultipleActions )
			{
				List<Action> actions = ( (MultipleActions) action ).getActions( );
				if ( actions.isEmpty( ) )
				{
					continue;
				}

				if ( actions.size( ) == 1 )
				{
					// Multiple Actions with only one option Drill Up, we need
					// render as popup menu
					if ( ChartDrillUtil.isDrillUpAction( actions.get( 0 ),
							rtc.getULocale( ) ) )
					{
						processMultipleActions( jsonTrigger,
								source,
								dphs,
								action,
								conditionType );
						continue;
					}
					else
						action = actions.get( 0 );
				}
				else if ( actions.size( ) >= 2 )
				{
					// If have 2 and more action, render as popup menu.
					processMultipleActions( jsonTrigger,
							source,
							dphs,
							action,
							conditionType );
					continue;
				}
				else
					action = actions.get( 0 );
			}
			if ( action.getType( ) == ActionType.URL_REDIRECT_LITERAL )
			{
				boolean needShowMenu = true;
				if ( action.getValue( ) instanceof URLValue )
				{
					needShowMenu = false;
				}
				else if ( action.getValue( ) instanceof MultiURLValues )
				{
					// A tooltip of a multi-URL value becomes the series hyperlink tooltip only in
					// data-point mode.
					if ( dphs != null && !ChartUtil.isEmpty( ( (MultiURLValues) action.getValue( ) ).getTooltip( ) ) )
					{
						seriesHyperlinkTooltip = ( (MultiURLValues) action.getValue( ) ).getTooltip( );
					}
					// One URL or none needs no menu.
					if ( ( (MultiURLValues) action.getValue( ) ).getURLValues( ).size( ) <= 1 )
					{
						needShowMenu = false;						
					}
				}

				if ( !needShowMenu )
				{
					List<URLValue> uvs = processHyperlinkURL( action, source, dphs );

					if ( uvs.isEmpty( ) == false )
					{
						if ( dphs != null && !ChartUtil.isEmpty( uvs.get( 0 ).getTooltip( ) ) )
						{
							seriesHyperlinkTooltip = uvs.get( 0 ).getTooltip( );
						}
						String hyperlinkScript = generateHyperlinkScript( uvs.get( 0 ), bDataPoint, action );
						if ( hyperlinkScript != null )
						{
							putFunctionProperty( jsonTrigger, conditionType,
									wrapEventScript( hyperlinkScript ) );							
						}
					}
				}
				else
				{
					if ( action.getValue( ) instanceof MultiURLValues )
					{
						// convert the MultiUrls instance to Multi actions
						processMultipleActions( jsonTrigger, source, dphs, convertActionHasMultiURLsToMultiActions( action ), conditionType );
					}
				}
			}
			else if ( action.getType( ) == ActionType.INVOKE_SCRIPT_LITERAL )
			{
				// Process Action
				preprocessScriptsAction( action, source ); 

				String invokeScript = generateInvokeScript( action, bDataPoint );
				if ( invokeScript != null )
				{
					putFunctionProperty( jsonTrigger, 
							conditionType, wrapEventScript( invokeScript ) );		
				}
			}
		}
	}

	private void processMultipleActions( JSONObject jsonTrigger,
			StructureSource source, List<DataPointHints> dphs, Action action,
			String conditionType ) throws JSONException
	{
		// Generates a handler that builds a popup menu at the event position. Each action becomes
		// a function fN and a menu item styled from the action's properties map. An item is added
		// only when the viewer is interactive or the item runs a script. The menu shows when it
		// has several items, needs showing for drill-up, or is a chart menu in an interactive
		// viewer. A single item runs directly, and a layout failure runs the first item.
		boolean isLegendItemClick = "legendItemClick".equals( conditionType );
		boolean bDataPoint = dphs != null;
		// When have multiple menu items, need to show popup menu
		// ----------------------------------------
		// style
		// ----------------------------------------
		List<Action> actions = new ArrayList<Action>( );
		actions.addAll( ( (MultipleActions) action ).getActions( ) );
		// After Sort, commands like toggle visible will be moved to the end
		// of the list
		Collections.sort( actions, new Comparator<Action>( ) {

			public int compare( Action o1, Action o2 )
			{
				if ( o1.getType( ) == ActionType.TOGGLE_VISIBILITY_LITERAL )
				{
					return 1;
				}
				if ( o2.getType( ) == ActionType.TOGGLE_VISIBILITY_LITERAL )
				{
					return -1;
				}
				return 0;
			}

		} );
		StringBuilder menusSripts = new StringBuilder();
		// Menu style variables come from the properties map, one per recognized key.
		for ( Map.Entry<String, String> entry : ( (MultipleActions) action ).getPropertiesMap( )
				.entrySet( ) )
		{
			String key = entry.getKey( );
			String properties = entry.getValue( );

			if ( MenuStylesKeyType.MENU.getName( ).equals( key ) )
			{
				menusSripts.append( "var menuStyles = '" 
						+ CSSHelper.getStylingHyphenFormat( properties )
						+ "';\n" );
			}
			else if ( MenuStylesKeyType.MENU_ITEM.getName( ).equals( key ) )
			{
				menusSripts.append( "var menuItemStyles = '"
						+ CSSHelper.getStylingHyphenFormat( properties )
						+ "';\n" );
			}
			else if ( MenuStylesKeyType.ON_MOUSE_OVER.getName( ).equals( key ))
			{
				menusSripts.append( "var mouseOverStyles = '"
						+ CSSHelper.getStylingHyphenFormat( properties )
						+ "';\n" );
			}
			else if ( MenuStylesKeyType.ON_MOUSE_OUT.getName( ).equals( key ))
			{
				menusSripts.append( "var mouseOutStyles = '"
						+ CSSHelper.getStylingHyphenFormat( properties )
						+ "';\n" );
			}
		}

		menusSripts.append( "var x = e.chartX;\n" );
		menusSripts.append( "var y = e.chartY;\n" );
		menusSripts.append( "var renderer = clientChart.getCore().renderer;\n" );
		menusSripts.append( "var menu = new actuate.report.HTML5Chart.PopupMenu( renderer.box, x, y );\n" );
		menusSripts.append( "menu.setStyles( menuStyles );\n" );
		StringBuilder functionScripts = new StringBuilder();
		int count = 0;
		boolean containDrillUpAction = false;
		for ( Action thisAction : actions )
		{
			// Once a drill-up action is seen, the flag stays set for the rest of the loop.
			if ( !containDrillUpAction )
			{
				containDrillUpAction = ChartDrillUtil.isDrillUpAction( thisAction,
						rtc.getULocale( ) );
			}
			String drillScript = null;
			String invokeScript = null;			
			String itemName = "";	/* Name string of action */
			String itemTooltip = null;
			
			// If it is show hide action
			if ( isLegendItemClick
					&& thisAction.getType( ) == ActionType.TOGGLE_VISIBILITY_LITERAL )
			{
				itemName = ActuateChartMessages.getString( rtc.getULocale( ),
						"JavaScriptChartGenerator_Text.ToggleVisibility" );
				invokeScript = "this.setVisible();";
			}
			else
			{
				if ( thisAction.getType( ) == ActionType.URL_REDIRECT_LITERAL )
				{
					List<URLValue> uvs = processHyperlinkURL( thisAction,
							source,
							dphs );

					if ( uvs.isEmpty( ) == false )
					{
						itemName = uvs.get( 0 ).getLabel( ).getCaption( ).getValue( );
						itemTooltip = uvs.get( 0 ).getTooltip();
						invokeScript = generateHyperlinkScript( uvs.get( 0 ), bDataPoint, thisAction );
					}
				}
				else if ( thisAction.getType( ) == ActionType.INVOKE_SCRIPT_LITERAL )
				{
					// Process Action
					preprocessScriptsAction( thisAction, source ); 

					ScriptValue scriptValue = (ScriptValue) thisAction.getValue( );
					if ( scriptValue.getLabel( ) != null )
					{
						itemName = scriptValue.getLabel( ).getCaption( ).getValue( );
					}

					// Use local message for label to support i18n
					if ( scriptValue.getLabel( ) != null
							&& ( ActuateChartMessages.getString( rtc.getULocale( ),
									ActuateChartMessages.DrillDown )
									.equals( itemName ) || ActuateChartMessages.getString( rtc.getULocale( ),
									ActuateChartMessages.DrillUp )
									.equals( itemName ) ) )
					{
						drillScript = generateInvokeScript( thisAction, bDataPoint );
					}
					else
					{
						invokeScript = generateInvokeScript( thisAction, bDataPoint );
					}
				}
			}
			
			boolean isScript = invokeScript != null;
								
			functionScripts.append( "\nvar f" + count + " = function() { " );
			functionScripts.append( drillScript == null ? invokeScript : drillScript );
			functionScripts.append( "};\n" );
			menusSripts.append( "var isScript = " + ( isScript	?	"true" : "false" ) + ";\n" );
			menusSripts.append( "var isInteractive = clientChart.getCore()._viewer && clientChart.getCore()._viewer.isInteractive();\n" );
			menusSripts.append( "if ( isInteractive || ( !isInteractive && isScript) ) {\n" );
			// Labels are quoted as JSON strings, so quotes inside them don't end the string in the
			// script.
			menusSripts.append( "var item" + count + " = menu.addItem(" + JSONObject.quote( itemName ) + ", f" + count + ");\n" );				
			menusSripts.append( "item" + count + ".setStyles(menuItemStyles, mouseOverStyles, mouseOutStyles);\n");
			if ( !ChartUtil.isEmpty( itemTooltip ) )
			{
				menusSripts.append( "item" + count + ".setTooltip(" + JSONObject.quote( itemTooltip ) + ");\n" );	
			}
			menusSripts.append( "item" + count + ".setContextObj( e.point || e.target );\n" );
			menusSripts.append( "}\n" );
			count++;
		}

		if ( containDrillUpAction )
		{
			menusSripts.append( "menu.needShowingMenu = true;\n" );
		}
		// add marker
		if ( source != null
				&& StructureType.CHART_BLOCK.equals( source.getType( ) ) )
		{
			menusSripts.append( "menu.isChartMenu = true;\n" );
		}
		// try to show menu when user have more than one action OR when have
		// drill action while the drill action could not be performed.
		menusSripts.append( "if ( menu.getItems().length === 0 ) return;\n" );
		menusSripts.append( "if ( menu.getItems().length > 1 || menu.needShowingMenu || (isInteractive && menu.isChartMenu) ) {\n" );
		// try execute scripts
		menusSripts.append( "try{\nmenu.layout(renderer);\n" );
		menusSripts.append( "menu.show();\n" );	
		menusSripts.append( "} catch(_e) {menu.getItems()[0].execute();menu.destory();}\n" );

		menusSripts.append( "} else if ( menu.getItems().length == 1 ) {\n" );
		menusSripts.append( "menu.getItems()[0].execute();menu.destory();\n" );

		menusSripts.append( "};\n" );

		StringBuilder newScript = new StringBuilder();
		newScript.append( functionScripts.toString() );
		newScript.append( menusSripts.toString() );

		// Returning false from a legend item click stops the client's default legend toggle.
		if ( "legendItemClick".equals( conditionType ) )
		{
			newScript.append( "return false;" );
		}
		
		putFunctionProperty( jsonTrigger, 
				conditionType, wrapEventScript( newScript.toString() ) );		
	}

	private void preprocessScriptsAction( Action thisAction,
			StructureSource source )
	{
		// The action itself, not a copy, is handed to the renderer.
		if ( rtc.getActionRenderer( ) != null )
		{
			rtc.getActionRenderer( ).processAction( thisAction, source, rtc );
		}
		
	}
	
	/**
	 * Processes the hyperlink action. With data point hints, the base urls of
	 * every data point are collected into urlsMap.
	 * 
	 * @param a
	 * @param source
	 * @param dphs
	 * @return
	 */
	private List<URLValue> processHyperlinkURL( Action a, StructureSource source, List<DataPointHints> dphs )
	{
		// Without an action renderer there are no URLs. For data points, the action is rendered
		// for every point twice: first to learn the set of URL names, then to append each point's
		// base URL to its name's list in urlsMap. Null hints add empty strings to every list. The
		// list returned is the one from the last rendered point.
		IActionRenderer iar = rtc.getActionRenderer( );
		if ( iar == null )
		{
			return Collections.emptyList( );
		}

		List<URLValue> uv = MultiURLValuesImpl.create( ).getURLValues( );

		if ( dphs == null )		// Legend, Title, etc.
		{
			uv = processHyperlinkAction( source, a );
		}
		else
		{			
			// make sure url order is the same between dphs
			Set<String> urlNames = new HashSet<String>();
			String sBaseURL = EMPTY_STRING;	// Base Url
			// first loop to get all data point urls
			for ( DataPointHints dph : dphs )
			{
				if ( dph != null )
				{
					source = new StructureSource( dph, StructureType.SERIES_DATA_POINT );
					uv = processHyperlinkAction( source, a );
					for ( URLValue uvItem : uv )
					{
						String urlName = escapeURLName( uvItem );
						urlNames.add( urlName );
					}
				}
			}			
			// second loop to make url order consistent
			for ( String urlEntry : urlNames )
			{
				urlsMap.put( urlEntry , new ArrayList<String>(dphs.size( )) );
			}
			for ( DataPointHints dph : dphs )
			{
				if ( dph == null )
				{
					for ( String urlEntry : urlNames )
					{
						urlsMap.get( urlEntry ).add( EMPTY_STRING );
					}
					continue;
				}
				
				source = new StructureSource( dph, StructureType.SERIES_DATA_POINT );
				uv = processHyperlinkAction( source, a );

				for ( URLValue uvItem : uv )
				{
					if ( uvItem == null )
					{
						sBaseURL = EMPTY_STRING;
					}
					else
					{
						sBaseURL	= uvItem.getBaseUrl( );
					}
					if ( sBaseURL == null )
					{
						sBaseURL = EMPTY_STRING;
					}

					String urlName = escapeURLName( uvItem );
					urlsMap.get( urlName ).add( sBaseURL );
				}
			}
		}
		return uv;
	}

	private List<URLValue> processHyperlinkAction( StructureSource source,
			Action a )
	{
		// Renders a copy of the action for the source and returns its URL values: the list of a
		// multi-URL value, or a one-element list for a single URL. An empty or other value gives a
		// new empty list.
		Action action = a.copyInstance( );
		rtc.getActionRenderer( ).processAction( action,
				source,
				rtc );

		List<URLValue> uv = MultiURLValuesImpl.create( ).getURLValues( );
		ActionValue actionValue = action.getValue( );
		if ( actionValue instanceof MultiURLValues )
		{
			List<URLValue> values = ( (MultiURLValues) actionValue ).getURLValues( );
			if ( values.isEmpty( ) )
			{
				return uv;
			}
			uv = values;
		}
		else if ( actionValue instanceof URLValue )
		{
			uv.add( (URLValue) actionValue );
		}
		return uv;
	}
	
	private String generateHyperlinkScript( URLValue uv, boolean bDataPoint, Action action )
	{
		// Builds the script that opens the URL. Data points read the evaluated URL from the
		// point's options.url under the escaped name, while other sources embed the base URL as a
		// literal. Parameters are joined with '?' first and '&' after, or '&' from the start when
		// the base URL already contains '?'. For example, a point with category parameter c gives
		// this.options.url['key']+"?c="+this.category.
		if ( uv == null )
		{
			return null;
		}

		String urlName = escapeURLName( uv );
		String sBaseURL = uv.getBaseUrl( );

		if (sBaseURL == null)
		{
			sBaseURL = EMPTY_STRING;
		}
		else if (sBaseURL.startsWith( "\"" )
				&& sBaseURL.endsWith( "\"" ))
		{
			sBaseURL = sBaseURL.substring( 1, sBaseURL.length( ) - 1 );
		}
		
		StringBuffer sb;
		if (bDataPoint)
		{
			sb = new StringBuffer( "this.options.url['"+urlName+"']" );  // the actual url stored in options.url
		}
		else
		{
			sb = new StringBuffer( JSONObject.quote( sBaseURL ) );
		}
		
		char c = '?';
		if ( sBaseURL.indexOf( c ) != -1 )
		{
			c = '&';		// No need to concat 'c' with sb, because sb already contains url
		}

		if ( uv.getBaseParameterName() != null && uv.getBaseParameterName().length() > 0 )
		{
			sb.append( '+' );
			sb.append( '"' );
			sb.append( c );
			c = '&';
			sb.append( URLValueImpl.encode( uv.getBaseParameterName( ) ) );
			sb.append( '=' );
			sb.append( '"' );
			sb.append( bDataPoint ? "+this.category" : "+e.target.name" );
		}

		if ( uv.getValueParameterName() != null && uv.getValueParameterName().length() > 0 )
		{
			sb.append( '+' );
			sb.append( '"' );
			sb.append( c );
			c = '&';
			sb.append( URLValueImpl.encode( uv.getValueParameterName() ) );
			sb.append( '=' );
			sb.append( '"' );
			sb.append( "+this.y" );
		}

		if ( uv.getSeriesParameterName() != null && uv.getSeriesParameterName().length() > 0 )
		{
			sb.append( '+' );
			sb.append( '"' );
			sb.append( c );
			c = '&';
			sb.append( URLValueImpl.encode( uv.getSeriesParameterName() ) );
			sb.append( '=' );
			sb.append( '"' );
			// Check context to judge if serie or point is wrapped before get the property name
			sb.append( "+( ( this instanceof actuate.report.HTML5Chart.ClientSeries ) ? this.name : this.series.name )" );
		}
				
		String target = uv.getTarget( );
		// A base URL asking for no new window opens in the same frame.
		if (target == null && sBaseURL.indexOf( "__newWindow=false" ) >= 0)
		{
			target = "_self";
		}
					
		ActionHandle actionHandle = getActionHandleInstance( action );
		// Drill-through and bookmark links on data points open only when the point has a URL. When
		// the series' viewer is interactive, they add __launchiv=true to the URL.
		if ( bDataPoint
				&& actionHandle != null
				&& ( DesignChoiceConstants.ACTION_LINK_TYPE_DRILL_THROUGH.equals( actionHandle.getLinkType( ) ) || DesignChoiceConstants.ACTION_LINK_TYPE_BOOKMARK_LINK.equals( actionHandle.getLinkType( ) ) ) )
		{
			return "if(this.options.url['" + urlName + "']) {var url="
					+ sb.toString( )
					+ ";if(this.series&&this.series.chart._viewer&&this.series.chart._viewer.isInteractive()){url+=((url.indexOf('?')==-1?'?':'&')+'__launchiv=true');}"
					+ " open(url,\"" + target + "\")}";
		}
		
		return "open(" + sb.toString( ) + ",\"" + target + "\");return false;";
	}
	
	protected ActionHandle getActionHandleInstance( Action action )
	{
		// Deserializes the design action from a single URL value's base URL. Other values, or
		// failures, give null, and failures are logged.
		ActionHandle handle = null;
		try
		{
			ActionValue ac = action.getValue( );
			if ( ac instanceof URLValue )
			{
				URLValue uv = (URLValue) action.getValue( );
				handle = ModuleUtil.deserializeAction( uv.getBaseUrl( ) );
			}
		}
		catch ( Exception e )
		{
			logger.log( e );
		}
		return handle;
	}
	
	private String getJSFunctionName( String scriptContent )
	{
		// Uses the hash code as a name suffix, replacing a leading minus with an underscore so it
		// fits in an identifier. For example, hash -123 gives _123.
		int hashCode = scriptContent.hashCode( );
		String funcName = String.valueOf( hashCode );
		if( hashCode < 0 )
		{
			funcName = "_" + funcName.substring( 1 );
		}
		return funcName;
	}
}
