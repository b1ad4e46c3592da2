/*
 * Helper routines that move chart styling between a stored chart theme and real chart models. A
 * theme string is a fixed "<type>N</type>" head followed by chart XML; assembleThemeID builds that
 * head, getThemeContent strips it, and the serialize and deserialize pair convert the XML with the
 * chart serializer. A theme's format specifier names a report style through a string pattern.
 * updateFormatSpecifier works out the owning element's data type and replaces that attribute with
 * a number, date or string format taken from the style. Chart-without-axes fields that a with-axes
 * theme cannot hold travel as a small XML element in an extended property, and a SAX handler reads
 * them back when generateChartWithoutAxesTheme rebuilds such a theme.
 */
package com.obvivio.birt.chart.reportitem.theme;

import com.obvivio.birt.chart.reportitem.util.ActuateChartItemUtil;
import com.obvivio.birt.chart.reportitem.util.ActuateChartReportItemConstants;
import com.obvivio.birt.chart.serialize.ActuateChartSerializer;
import com.obvivio.birt.chart.serialize.SimpleXmlWriter;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.birt.chart.datafeed.IDataPointDefinition;
import org.eclipse.birt.chart.examples.radar.model.type.RadarSeries;
import org.eclipse.birt.chart.exception.ChartException;
import org.eclipse.birt.chart.log.ILogger;
import org.eclipse.birt.chart.log.Logger;
import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.ChartWithAxes;
import org.eclipse.birt.chart.model.ChartWithoutAxes;
import org.eclipse.birt.chart.model.attribute.AxisType;
import org.eclipse.birt.chart.model.attribute.ChartDimension;
import org.eclipse.birt.chart.model.attribute.DataPointComponent;
import org.eclipse.birt.chart.model.attribute.DataPointComponentType;
import org.eclipse.birt.chart.model.attribute.DataType;
import org.eclipse.birt.chart.model.attribute.ExtendedProperty;
import org.eclipse.birt.chart.model.attribute.FormatSpecifier;
import org.eclipse.birt.chart.model.attribute.LegendItemType;
import org.eclipse.birt.chart.model.attribute.StringFormatSpecifier;
import org.eclipse.birt.chart.model.attribute.StyleMap;
import org.eclipse.birt.chart.model.attribute.impl.JavaDateFormatSpecifierImpl;
import org.eclipse.birt.chart.model.attribute.impl.JavaNumberFormatSpecifierImpl;
import org.eclipse.birt.chart.model.attribute.impl.StringFormatSpecifierImpl;
import org.eclipse.birt.chart.model.component.Axis;
import org.eclipse.birt.chart.model.component.Dial;
import org.eclipse.birt.chart.model.component.DialRegion;
import org.eclipse.birt.chart.model.component.MarkerLine;
import org.eclipse.birt.chart.model.component.MarkerRange;
import org.eclipse.birt.chart.model.component.Series;
import org.eclipse.birt.chart.model.data.DataSet;
import org.eclipse.birt.chart.model.data.Query;
import org.eclipse.birt.chart.model.data.SeriesDefinition;
import org.eclipse.birt.chart.model.data.Trigger;
import org.eclipse.birt.chart.model.layout.Legend;
import org.eclipse.birt.chart.model.util.ChartElementUtil;
import org.eclipse.birt.chart.model.util.InitialValueProvider;
import org.eclipse.birt.chart.reportitem.api.ChartItemUtil;
import org.eclipse.birt.chart.util.ChartUtil;
import org.eclipse.birt.chart.util.PluginSettings;
import org.eclipse.birt.core.format.DateFormatter;
import org.eclipse.birt.core.format.NumberFormatter;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.ModuleHandle;
import org.eclipse.birt.report.model.api.ReportItemHandle;
import org.eclipse.birt.report.model.api.ReportItemThemeHandle;
import org.eclipse.birt.report.model.api.StyleHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Chart item theme related helper functions
 */
public class ChartThemeUtil
{

	/**
	 * the shared logger instance
	 */
	protected final static ILogger logger = Logger.getLogger( "com.obvivio.birt.chart.reportitem/trace" ); //$NON-NLS-1$

	/**
	 * Theme type for Chart
	 */
	public static String CHART_THEME_TYPE = "Chart";//$NON-NLS-1$

	/**
	 * Key of the extended property on a with-axes theme whose value is the XML written by
	 * serializePrivateProperties and read back in generateChartWithoutAxesTheme.
	 */
	public static String PROPERTY_CHART_WITHOUT_AXES_THEME = "theme.withoutaxes";//$NON-NLS-1$

	/**
	 * Element and attribute names shared by serializePrivateProperties and CWOAThemeParserHandler,
	 * so both sides must change together.
	 */
	public static String TAG_CHART_WITHOUT_AXES = "ChartWithoutAxes"; //$NON-NLS-1$ 
	public static String TAG_MIN_SLICE = "minSlice";//$NON-NLS-1$
	public static String TAG_MIN_SLICE_PERCENT = "minSlicePercent";//$NON-NLS-1$
	public static String TAG_MIN_SLICE_LABEL = "minSliceLabel";//$NON-NLS-1$
	public static String TAG_COVERAGE = "coverage";//$NON-NLS-1$

	/**
	 * Length of the head that assembleThemeID writes for a one-digit ID: "<type>" is 6 characters,
	 * "0" is 1 and "</type>" is 7, giving 14. getThemeContent relies on that length.
	 */
	private static final int THEME_FLAG_HEAD_LENGTH = 14; // "<type>0</type>"

	/**
	 * Maps a chart type name to the dimensions it supports. Names match exactly and are
	 * case-sensitive, and several keys share one set instance.
	 */
	private static Map<String, Set<ChartDimension>> supportedDimensionMap = new HashMap<String, Set<ChartDimension>>( );
	
	static{
		// This set serves the bar, tube, cone, pyramid and area types, so changing it after it has
		// been put in the map would change all five entries.
		Set<ChartDimension> dimensionSet = new HashSet<ChartDimension>( );		
		dimensionSet.add( ChartDimension.TWO_DIMENSIONAL_LITERAL );
		dimensionSet.add( ChartDimension.TWO_DIMENSIONAL_WITH_DEPTH_LITERAL );
		dimensionSet.add( ChartDimension.THREE_DIMENSIONAL_LITERAL );
		supportedDimensionMap.put( "Bar Chart", dimensionSet );
		supportedDimensionMap.put( "Tube Chart", dimensionSet );
		supportedDimensionMap.put( "Cone Chart", dimensionSet );
		supportedDimensionMap.put( "Pyramid Chart", dimensionSet );
		supportedDimensionMap.put( "Area Chart", dimensionSet );
		
		// A new set is needed for each group so that the groups stay independent of each other.
		dimensionSet = new HashSet<ChartDimension>( );
		dimensionSet.add( ChartDimension.TWO_DIMENSIONAL_LITERAL );
		dimensionSet.add( ChartDimension.THREE_DIMENSIONAL_LITERAL );
		supportedDimensionMap.put( "Line Chart", dimensionSet );
		
		dimensionSet = new HashSet<ChartDimension>( );
		dimensionSet.add( ChartDimension.TWO_DIMENSIONAL_LITERAL );
		supportedDimensionMap.put( "Bubble Chart", dimensionSet );
		supportedDimensionMap.put( "Difference Chart", dimensionSet );
		supportedDimensionMap.put( "Gantt Chart", dimensionSet );
		supportedDimensionMap.put( "Meter Chart", dimensionSet );
		supportedDimensionMap.put( "Scatter Chart", dimensionSet );
		supportedDimensionMap.put( "Stock Chart", dimensionSet );
		supportedDimensionMap.put( "Radar Chart", dimensionSet );
		
		dimensionSet = new HashSet<ChartDimension>( );
		dimensionSet.add( ChartDimension.TWO_DIMENSIONAL_LITERAL );
		dimensionSet.add( ChartDimension.TWO_DIMENSIONAL_WITH_DEPTH_LITERAL );		
		supportedDimensionMap.put( "Pie Chart", dimensionSet );		
	}
	
	/**
	 * An unknown or null chart type finds no set in the HashMap and yields false. For example,
	 * "Line Chart" with TWO_DIMENSIONAL_WITH_DEPTH_LITERAL is false, while "Pie Chart" with the
	 * same dimension is true.
	 */
	static public boolean isSupportedDimension(String chartType, ChartDimension dimensionType){
		Set<ChartDimension> dimSet = supportedDimensionMap.get( chartType );
		if(dimSet != null){
			return dimSet.contains( dimensionType );
		}else{
			return false;
		}
	}
	

	/**
	 * get the theme XML content from chart theme string
	 * 
	 * @param themedata
	 * @return
	 */
	static public String getThemeContent( String themedata )
	{
		// Drops the first 14 characters. For example, "<type>3</type><x/>" gives "<x/>". A string
		// shorter than 14 characters makes substring throw StringIndexOutOfBoundsException.
		return themedata.substring( THEME_FLAG_HEAD_LENGTH );
	}

	/**
	 * Returns a map of Style handle name, and its StyleHandle found from the
	 * module handle
	 * 
	 * @param handle
	 * @return If no style is found, an empty map will be returned
	 */
	@SuppressWarnings( {
		"rawtypes", "unchecked"
	} )
	public static Map<String, StyleHandle> getStylesMap( ModuleHandle handle )
	{
		// A fresh map is returned on every call, so callers may change it without touching the
		// module.
		Map<String, StyleHandle> stylesMap = new HashMap<String, StyleHandle>( );

		if ( handle == null )
		{
			return stylesMap;
		}

		List shList = handle.getAllStyles( );
		for ( Object s : shList )
		{
			if ( s instanceof StyleHandle )
			{
				// Entries that are not StyleHandle instances are skipped. If two styles share a
				// name, the one listed later replaces the earlier one.
				stylesMap.put( ( (StyleHandle) s ).getName( ),
						(StyleHandle) s );
			}
		}

		return stylesMap;
	}

	/**
	 * update EObject FormatSpecifier attribute value from a style name in
	 * StringFormatSpecifier
	 * 
	 * 
	 * @param eParentObj
	 * @param propertyName
	 * @param eObj
	 * @param eRefObj
	 * @param styles
	 * @param chart
	 * @param handle
	 * @return
	 */
	
	static public boolean updateFormatSpecifier( EObject eParentObj,
			String propertyName, FormatSpecifier eObj,
			FormatSpecifier eRefObj, Map<String, StyleHandle> styles, Chart chart, DesignElementHandle handle )
	{
		// A null map is treated as having no styles, so no branch below can find a style and only
		// the DialRegion case returns true.
		if ( styles == null )
		{
			styles = new HashMap<String, StyleHandle>( );
		}

		// Each branch picks the data type that suits the owner. It then asks
		// updateFormatSpecifierDueToStyle to replace the attribute when the reference specifier
		// names a known style. A true result means the attribute was handled.
		if ( eParentObj instanceof Axis )
		{
			if ( updateFormatSpecifierDueToStyle( eParentObj,
					propertyName,
					adapterDataType( ( (Axis) eParentObj ).isSetType( ) ? ( (Axis) eParentObj ).getType( )
							: null ),
					eRefObj,
					styles ) )
			{
				return true;
			}
		}
		else if ( eParentObj instanceof SeriesDefinition )
		{
			// series definitions are left unchanged
		}
		else if ( eParentObj instanceof DataPointComponent )
		{
			// Data point labels take their type from the axis or base-series expression, which the
			// series' data point definition may refine.
			DataType dataType = getDataType(chart, (DataPointComponent)eParentObj, handle);
			if ( updateFormatSpecifierDueToStyle( eParentObj,
					propertyName,
					dataType,
					eRefObj,
					styles ) )
			{
				return true;
			}
		}
		else if ( eParentObj instanceof MarkerLine
				|| eParentObj instanceof MarkerRange )
		{
			// Marker lines and ranges use the type of the axis that contains them. Under a dial
			// region the method returns true without changing anything, so the caller treats the
			// attribute as handled.
			if ( eParentObj.eContainer( ) instanceof Axis )
			{
				Axis axis = (Axis) eParentObj.eContainer( );
				if ( updateFormatSpecifierDueToStyle( eParentObj,
						propertyName,
						adapterDataType( axis.isSetType( ) ? axis.getType( )
								: null ),
						eRefObj,
						styles ) )
				{
					return true;
				}
			}
			else if ( eParentObj.eContainer( ) instanceof DialRegion )
			{
				/**
				 * DO NOT handle DialRegion yet
				 */
				return true;
			}
		}
		else if ( eParentObj instanceof Legend )
		{
			// Legend entries show categories or optional Y grouping values, so the type comes from
			// the matching data expression.
			DataType dataType = getLegendItemEntryType((Legend)eParentObj, chart, handle);
			if ( updateFormatSpecifierDueToStyle( eParentObj,
					propertyName,
					dataType,
					eRefObj,
					styles ) )
			{
				return true;
			}
		}
		else if ( eParentObj instanceof Dial )
		{
			// Dial labels are always treated as numeric.
			if ( updateFormatSpecifierDueToStyle( eParentObj,
					propertyName,
					DataType.NUMERIC_LITERAL,
					eRefObj,
					styles ) )
			{
				return true;
			}
		}
		else if ( eParentObj instanceof Series )
		{
			// Only radar series are handled, and only their web and category label formats. Any
			// other series returns false.
			if ( eParentObj instanceof RadarSeries )
			{
				DataType dataType = DataType.NUMERIC_LITERAL;
				// Category labels show base values. They default to text and take the base-series
				// expression type when a report item handle is available and that type is
				// non-null.
				if ( "catLabelFormatSpecifier".equals( propertyName ) )//$NON-NLS-1$
				{
					dataType = DataType.TEXT_LITERAL;
					if ( handle != null && handle instanceof ReportItemHandle )
					{
						// Uses the first query of the first base series definition, so the chart
						// must have at least one base series definition with a query.
						String query = ChartUtil.getDataQuery( ChartUtil.getBaseSeriesDefinitions( chart )
								.get( 0 ),
								0 ).getDefinition( );
						DataType dt = ChartItemUtil.getExpressionDataType( query,
								(ReportItemHandle) handle );
						dataType =  dt != null ? dt: dataType;
					}
				}
				
				if ( "webLabelFormatSpecifier".equals( propertyName )//$NON-NLS-1$
						|| "catLabelFormatSpecifier".equals( propertyName ) )//$NON-NLS-1$
				{
					if ( updateFormatSpecifierDueToStyle( eParentObj,
							propertyName,
							dataType,
							eRefObj,
							styles ) )
					{
						return true;
					}
				}
			}

		}

		// Also reached when no style matched or the owner type is not covered, so the caller keeps
		// the theme's specifier as it is.
		return false;
	}

	@SuppressWarnings( "deprecation" )
	private static boolean updateFormatSpecifierDueToStyle( EObject parent,
			String propertyName, DataType dataType,
			FormatSpecifier eRefObj, Map<String, StyleHandle> styles )
	{
		// Only a StringFormatSpecifier can carry a style name. Any other specifier, or null,
		// leaves the attribute untouched.
		if ( eRefObj == null || !( eRefObj instanceof StringFormatSpecifier ) )
		{
			return false;
		}
		// The pattern is read as a style name, not as a format. For example, a pattern "Currency"
		// looks up the style named "Currency".
		String styleName = ( (StringFormatSpecifier) eRefObj ).getPattern( );
		StyleHandle sh = styles.get( styleName );
		if ( sh != null )
		{
			// The value set here may be null when the style has no format for the data type, and
			// the method still returns true in that case.
			ChartElementUtil.setEObjectAttribute( parent,
					propertyName,
					getFormatSpecifier( dataType, sh ),
					false );
			return true;
		}

		return false;
	}

	/**
	 * Builds a specifier from the style format that matches the data type. A known type with no
	 * matching format, or any other type, yields null. For example, NUMERIC with a style that has
	 * only a string format gives null.
	 */
	private static FormatSpecifier getFormatSpecifier( DataType dataType,
			StyleHandle style )
	{
		// With no known data type, the first format the style defines wins, checked in this order:
		// string, number, date, date-time.
		if ( dataType == null )
		{
			if ( style.getStringFormat( ) != null )
			{
				return StringFormatSpecifierImpl.create( style.getStringFormat( ) );
			}
			else if ( style.getNumberFormat( ) != null )
			{
				return JavaNumberFormatSpecifierImpl.create( new NumberFormatter( style.getNumberFormat( ) ).getFormatCode( ) );	
			}
			else if ( style.getDateFormat( ) != null )
			{
				return JavaDateFormatSpecifierImpl.create( new DateFormatter( style.getDateFormat( ) ).getFormatCode( ) );	
			}
			else if ( style.getDateTimeFormat( ) != null )
			{
				return JavaDateFormatSpecifierImpl.create( new DateFormatter( style.getDateTimeFormat( ) ).getFormatCode( ) );
			}
			else
			{
				return null;
			}
		}
		// Only numeric, date-time and text types are mapped. The break statements fall through to
		// the null return.
		switch ( dataType.getValue( ) )
		{
			case DataType.NUMERIC:
				if ( style.getNumberFormat( ) != null )
				{
					return JavaNumberFormatSpecifierImpl.create( new NumberFormatter( style.getNumberFormat( ) ).getFormatCode( ) );
				}
				break;
			case DataType.DATE_TIME:
				if ( style.getDateTimeFormat( ) != null )
				{
					return JavaDateFormatSpecifierImpl.create( new DateFormatter( style.getDateTimeFormat( ) ).getFormatCode( ) );
				}
				break;
			case DataType.TEXT:
				if ( style.getStringFormat( ) != null )
				{
					return StringFormatSpecifierImpl.create( style.getStringFormat( ) );
				}
				break;
			default:
				return null;
		}

		return null;
	}

	/**
	 * Returns the data type of a DataPointComponent
	 * @param cm
	 * @param dpc
	 * @param handle
	 * @return
	 */
	private static DataType getDataType( Chart cm, DataPointComponent dpc, DesignElementHandle handle )
	{
		// The result starts as text. Base values follow the first base axis or the base query
		// expression, orthogonal values follow the first primary orthogonal axis, and percentile
		// values are numeric. The series' data point definition can then override the result.
		DataPointComponentType dpct = dpc.getType( );
		DataType dataType = DataType.TEXT_LITERAL;
		if ( dpct == DataPointComponentType.BASE_VALUE_LITERAL )
		{
			if ( cm instanceof ChartWithAxes )
			{
				ChartWithAxes chart = (ChartWithAxes) cm;
				// A chart with no base axes keeps the text default. adapterDataType may return
				// null for an unmapped axis type, and that null skips the override step below.
				if(chart.getPrimaryBaseAxes( ).length > 0){
					dataType = adapterDataType( chart.getPrimaryBaseAxes( )[0].getType( ) );	
				} 
			} 
			else if ( handle != null && handle instanceof ReportItemHandle )
			{
				String query = ChartUtil.getDataQuery( ChartUtil.getBaseSeriesDefinitions( cm )
						.get( 0 ),
						0 ).getDefinition( );
				DataType dt = ChartItemUtil.getExpressionDataType( query,
						(ReportItemHandle) handle );
				dataType =  dt != null ? dt: dataType;
			}
		}
		else if ( dpct == DataPointComponentType.ORTHOGONAL_VALUE_LITERAL )
		{
			// Orthogonal values default to numeric for charts without axes and when no primary
			// orthogonal axis is found.
			dataType = DataType.NUMERIC_LITERAL;	
			if ( cm instanceof ChartWithAxes)
			{
				ChartWithAxes chart = (ChartWithAxes) cm;
				if (chart.getPrimaryBaseAxes( ).length > 0){
					Axis ax = chart.getPrimaryOrthogonalAxis( chart.getPrimaryBaseAxes( )[0] );
					if ( ax != null )
					{
						dataType = adapterDataType( ax.getType( ) );	
					}
				}
			}
		}
		else if ( dpct == DataPointComponentType.PERCENTILE_ORTHOGONAL_VALUE_LITERAL )
		{			
			dataType = DataType.NUMERIC_LITERAL;	
		}
				
		// Assumes the component sits two containment levels below a Series, its data point and
		// then the series. Otherwise the cast throws ClassCastException.
		if(dataType != null)
		{
			/**
			 * consider the orthogonal type
			 */
			Series s = (Series)(dpc.eContainer().eContainer());
			try
			{
				// Asks the data point definition of the series class which data type fits the
				// component's orthogonal type. Only a positive result replaces the type computed
				// above. A ChartException is logged, and the earlier type is kept.
				IDataPointDefinition foDataPointDefinition = PluginSettings.instance( )
						.getDataPointDefinition( s.getClass( ) );
				if( foDataPointDefinition != null )
				{
					int type = foDataPointDefinition.getCompatibleDataType( dpc.getOrthogonalType( ) );
					if( type > 0 )
					{
						dataType = DataType.get( type );
					}
				}
			}
			catch ( ChartException e )
			{
				logger.log( e );
			}
		}
		
		return dataType;
	}

	/**
	 * 		
	 * @param legend
	 * @param cm
	 * @param handle
	 * @return
	 */
	private static DataType getLegendItemEntryType( Legend legend, Chart cm, DesignElementHandle handle )
	{
		// Series-type legends default to text. Category legends use the base query type, and
		// series legends with optional Y grouping use the first grouping expression type.
		DataType type = DataType.TEXT_LITERAL;
		
		// Reads the item type from the chart's own legend, not from the legend argument.
		boolean isByCategory = cm.getLegend().getItemType() != LegendItemType.SERIES_LITERAL;
		boolean containsYOG = ChartUtil.containsYOptionalGrouping( cm );
		
		if(isByCategory){
			String query = ChartUtil.getDataQuery( ChartUtil.getBaseSeriesDefinitions( cm )
					.get( 0 ),
					0 ).getDefinition( );
			if ( handle != null && handle instanceof ReportItemHandle )
			{
				// Whatever the expression lookup returns is used as is, with no fallback to text,
				// and then reaches getFormatSpecifier.
				type =  ChartItemUtil.getExpressionDataType( query,
						(ReportItemHandle) handle ) ;
			}
		} else if ( containsYOG)
		{
			// Uses only the first optional Y grouping expression.
			if ( handle != null && handle instanceof ReportItemHandle )
			{
				type =  ChartItemUtil.getExpressionDataType( ChartUtil.getYOptoinalExpressions( cm )[0],
						(ReportItemHandle) handle ) ;
			}
		}
		
		return type;
	}

	/**
	 * Linear and logarithmic axes both map to numeric. Null and any other axis type map to null,
	 * which getFormatSpecifier treats as unknown.
	 */
	private static DataType adapterDataType( AxisType axisType )
	{
		if ( axisType == null )
		{
			return null;
		}
		switch ( axisType.getValue( ) )
		{
			case AxisType.LINEAR:
			case AxisType.LOGARITHMIC:
				return DataType.NUMERIC_LITERAL;
			case AxisType.TEXT:
				return DataType.TEXT_LITERAL;
			case AxisType.DATE_TIME:
				return DataType.DATE_TIME_LITERAL;
			default:
				return null;
		}
	}

	/**
	 * Serialize theme to string
	 * 
	 * @param chartTheme
	 * @throws IOException
	 */
	public static String serializeChartModelTheme( Chart chartTheme ) throws IOException
	{
		// A null chart returns null rather than an empty string.
		if ( chartTheme == null )
		{
			return null;
		}
		
		ByteArrayOutputStream baos = ActuateChartSerializer.instance( )
				.asXml( chartTheme, true );
		// Decoded with the platform default charset. deserializeChartModelTheme encodes with the
		// same default, so a round trip on one machine stays consistent.
		String s = baos.toString( );
		baos.close( );		
		return s;
	}

	/**
	 * 
	 * @param chartTheme
	 * @return
	 * @throws IOException
	 */
	public static Chart deserializeChartModelTheme( String chartTheme ) throws IOException
	{
		// An empty theme string yields a null chart instead of a parse attempt.
		if ( ChartUtil.isEmpty( chartTheme ) )
		{
			return null;
		}
		// Uses the platform default charset, which matches serializeChartModelTheme.
		ByteArrayInputStream bais = new ByteArrayInputStream( chartTheme.getBytes( ) );
		Chart cm = ActuateChartSerializer.instance( ).fromXml( bais, true );
		bais.close( );
		return cm;
	}
	

	/**
	 * Serialize the private properties of Chart without Axis into an XML format string
	 * @param cm
	 * @return
	 */
	static public String serializePrivateProperties(ChartWithoutAxes cm){

		// The empty string is also returned for a null chart and when writing fails, so callers
		// cannot tell these cases from a chart with nothing to store.
		String content = ""; //$NON-NLS-1$

		if ( cm == null )
		{
			return content;
		}

		SimpleXmlWriter.ValueConverter vc = SimpleXmlWriter.defaultValueConverter( );
		ByteArrayOutputStream baos;
		try
		{
			baos = new ByteArrayOutputStream( );
			// The buffered writer must be closed before reading the byte stream. Otherwise
			// buffered characters would be missing from the result.
			Writer writer = new BufferedWriter( new OutputStreamWriter( baos ) );
			SimpleXmlWriter xmlWriter = new SimpleXmlWriter( writer );

			xmlWriter.startEntity( TAG_CHART_WITHOUT_AXES, true );

			// Only attributes set on the chart are written. The label is written whenever it is
			// non-null, so unset fields keep their defaults when read back.
			if ( cm.isSetMinSlice( ) )
			{
				xmlWriter.writeAttribute( TAG_MIN_SLICE, vc.valueToString( cm.getMinSlice( ) ) );				
			}

			if ( cm.isSetMinSlicePercent( ) )
			{
				xmlWriter.writeAttribute( TAG_MIN_SLICE_PERCENT,  vc.valueToString( cm.isMinSlicePercent( ) ) );
			}

			if ( cm.getMinSliceLabel( ) != null )
			{
				xmlWriter.writeAttribute( TAG_MIN_SLICE_LABEL, vc.valueToString( cm.getMinSliceLabel( ) ) );
			}

			if ( cm.isSetCoverage( ) )
			{
				xmlWriter.writeAttribute( TAG_COVERAGE,
						vc.valueToString( cm.getCoverage( ) ) );
			}
									
			// Closes the single ChartWithoutAxes element. Its attributes carry the whole payload
			// that CWOAThemeParserHandler reads.
			xmlWriter.endEntity( true );
			writer.close( );
			
			// Decoded with the platform default charset, matching the getBytes call in
			// deserializePrivateProperties.
			content = baos.toString( );
			baos.close( );
		}
		catch ( IOException e )
		{
			// Ignore this exception
		}

		return content;
	}
	
	/**
	 * 
	 * @param themes
	 * @param cwoa
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public static void deserializePrivateProperties(String themes, ChartWithoutAxes cwoa) throws ParserConfigurationException, SAXException, IOException
	{
		// A null string throws NullPointerException here. Parsing writes directly into the given
		// chart and changes only the fields present in the XML.
		ByteArrayInputStream bais = new ByteArrayInputStream( themes.getBytes( ) );		
		SAXParserFactory factory = SAXParserFactory.newInstance( );
		// do not resolve external entities or DTDs
		factory.setFeature( "http://xml.org/sax/features/external-general-entities", false ); //$NON-NLS-1$
		factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false ); //$NON-NLS-1$
		factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false ); //$NON-NLS-1$
		SAXParser saxParser =  factory.newSAXParser( );
		
        // The handler writes each parsed attribute straight into cwoa during parsing, so a parse
        // that fails partway leaves earlier fields already set.
        CWOAThemeParserHandler handler = new CWOAThemeParserHandler( cwoa );
        saxParser.parse(bais, handler);     
	}

	/**
	 * 
	 * @param cmTheme
	 * @param cwoa
	 * @param decodeCWOATheme
	 * @return
	 * @throws ChartException
	 */
	static public ChartWithoutAxes generateChartWithoutAxesTheme( ChartWithAxes cmTheme, ChartWithoutAxes cwoa, boolean decodeCWOATheme ) throws ChartException
	{		
		// A non-null cwoa is changed in place and returned. Otherwise a copy of the default chart
		// without axes is filled.
		ChartWithoutAxes cwoaTmp = cwoa;
		if(cwoa == null){
			cwoaTmp = InitialValueProvider.defChartWithoutAxes().copyInstance( );
		}
		
		try{

			// Copies shared properties first, so the private properties decoded next can overwrite
			// fields of the same chart.
			copyChartCommonProperties( cmTheme, cwoaTmp );
			
			// Private properties are restored only when asked and when the extended property holds
			// non-blank text.
			if (decodeCWOATheme){
				ExtendedProperty ep = ChartUtil.getExtendedProperty( cmTheme, ChartThemeUtil.PROPERTY_CHART_WITHOUT_AXES_THEME );
				if ( ep != null && ep.getValue() != null && ep.getValue( ).trim( ).length( ) > 0 ){
					deserializePrivateProperties( ep.getValue() , cwoaTmp );
				}				
			}
				
			// The target's series definitions are replaced by copies of those on the first axis.
			// The first copy then gets copies of the orthogonal definitions from that axis's first
			// associated axis. An empty axis or definition list makes get(0) throw
			// IndexOutOfBoundsException, which is not wrapped.
			cwoaTmp.getSeriesDefinitions( ).clear( );
			for(SeriesDefinition sd : cmTheme.getAxes( ).get( 0 ).getSeriesDefinitions( )){
				cwoaTmp.getSeriesDefinitions( ).add( sd.copyInstance( ) );
			}
			SeriesDefinition sd = cwoaTmp.getSeriesDefinitions( ).get( 0 );
			sd.getSeriesDefinitions( ).clear( );
			for(SeriesDefinition sdd : cmTheme.getAxes( ).get( 0 ).getAssociatedAxes( ).get( 0 ).getSeriesDefinitions( )){
				sd.getSeriesDefinitions( ).add( sdd.copyInstance( ) );
			}

			return cwoaTmp;
		}catch (ParserConfigurationException e) {
			throw new ChartException("com.obvivio.birt.chart.reportitem", 4, e); //$NON-NLS-1$
		} catch (SAXException e) {
			throw new ChartException("com.obvivio.birt.chart.reportitem", 4, e); //$NON-NLS-1$
		} catch (IOException e) {
			throw new ChartException("com.obvivio.birt.chart.reportitem", 4, e); //$NON-NLS-1$
		} catch (IllegalArgumentException e) {
			throw new ChartException("com.obvivio.birt.chart.reportitem", 4, e); //$NON-NLS-1$
		} catch (SecurityException e) {
			throw new ChartException("com.obvivio.birt.chart.reportitem", 4, e); //$NON-NLS-1$
		}
	}
	
	/**
	 * Reads the private properties of a chart without axes from theme XML
	 */
	static class CWOAThemeParserHandler extends DefaultHandler {

		/**
		 * The chart being filled. It is changed as each element is parsed.
		 */
		private ChartWithoutAxes cm;
		
		/**
		 * 
		 * @param cm
		 */
		CWOAThemeParserHandler(ChartWithoutAxes cm){
			this.cm = cm;
		}
		
	    @Override
	    public void startElement(String uri, String localName,
	    		String qName, Attributes attributes)
	    		throws SAXException {

	    	// Only the ChartWithoutAxes element is read. Blank attributes are skipped, and so are
	    	// values that fail to parse, so the matching field keeps its previous value.
	    	if(TAG_CHART_WITHOUT_AXES.equals(qName)){

				// For example, "0.5" sets a minimum slice of 0.5, while "abc" throws
				// NumberFormatException, which is swallowed.
				String v = attributes.getValue( TAG_MIN_SLICE ); 
				if( v != null && v.trim( ).length( ) > 0 ){
					try{
						double d = Double.valueOf( v );
						cm.setMinSlice( d );						
					}catch(Exception e){
					}
				}

				v = attributes.getValue( TAG_MIN_SLICE_LABEL );
				if( v != null && v.trim( ).length( )>0 ){
					cm.setMinSliceLabel( v );					
				}
				
				v = attributes.getValue( TAG_MIN_SLICE_PERCENT );
				if( v != null && v.trim( ).length( ) > 0 ){
					try{
						// Boolean.valueOf never throws. Any text other than "true", ignoring case,
						// sets false, so "yes" clears the percent flag.
						boolean b = Boolean.valueOf( v );
						cm.setMinSlicePercent( b );						
					}catch(Exception e){
					}
				}
				
				v = attributes.getValue( TAG_COVERAGE );
				if( v != null && v.trim( ).length( ) > 0 ){
					try{
						double d = Double.valueOf( v );
						cm.setCoverage( d );
					}catch(Exception e){
					}
				}
			}
	    }
	}
	
	/**
	 * Stores a copy so that the caller's chart is not changed. Sample data is dropped from the
	 * stored theme before it becomes the handle's custom values.
	 */
	static public void saveChartThemeInto(ReportItemThemeHandle handle, Chart chartTheme) throws SemanticException, IOException{
		// copyInstance gives a separate model, so clearing sample data on it leaves chartTheme
		// intact.
		Chart newTheme = chartTheme.copyInstance();
		newTheme.setSampleData(null);
		ChartTheme theme = new ChartTheme(ActuateChartReportItemConstants.ID_CHART_THEME_TYPE, newTheme);
		handle.setCustomValues( theme.toThemeData( ) );
	}
	
	/**
	 * 
	 * @param handle
	 * @return
	 */
	static public List<ReportItemThemeHandle> gerReferenceableJSChartThemeHandleList(DesignElementHandle handle){
		// Unlike getReportItemThemeHandle, this does not check handle for null. It keeps only
		// chart themes whose custom values are recognized as JS chart themes, in module order.
		List<ReportItemThemeHandle> themes = ActuateChartItemUtil.getAllReportItemThemeHandleList( handle.getModuleHandle() );
		List<ReportItemThemeHandle> elements = new ArrayList<ReportItemThemeHandle>( );
		for(ReportItemThemeHandle item : themes){
			if(ActuateChartItemUtil.isChartReportItemThemeHandle( item ) 
					&& ActuateChartItemUtil.isChartJSTheme( item.getCustomValues( ) )){
				elements.add( item );
			}
		}
		return elements;
	}
	
	/**
	 * 
	 * @param handle
	 * @param themeName
	 * @return
	 */
	static public ReportItemThemeHandle getReportItemThemeHandle(DesignElementHandle handle, String themeName){
		// Returns the first theme in the module whose qualified name equals themeName. A null
		// handle, a null name or no match gives null.
		if(handle == null){
			return null;
		}
		// Qualified names are compared exactly, with no trimming and no change of case.
		for(ReportItemThemeHandle rith : ActuateChartItemUtil.getAllReportItemThemeHandleList( handle.getModuleHandle( ) )){
			if(rith.getQualifiedName( ).equals( themeName )){
				return rith;
			}
		}
		return null;
		
	}
	
	/**
	 * For example, themeID 3 and content "<x/>" give "<type>3</type><x/>". Only IDs 0 to 9 give
	 * the 14-character head that getThemeContent removes.
	 */
	static public String assembleThemeID(int themeID, String themeContent){
		StringBuilder sb = new StringBuilder( "<type>" ); //$NON-NLS-1$
		sb.append( themeID );
		sb.append( "</type>" ); //$NON-NLS-1$
		sb.append( themeContent );
		return sb.toString( );
	}
	
	/**
	 * Copy common properties
	 * 
	 * @param src
	 * @param target
	 */
	static public void copyChartCommonProperties(Chart src, Chart target){
		// Description, block, interactivity and empty message replace the target's values with
		// deep copies, and only when the source has them. Extended properties and styles are
		// appended to the target's lists, not replaced, so copying twice duplicates them.
		if ( src.getDescription( ) != null )
		{
			target.setDescription( src.getDescription( ).copyInstance( ) );
		}
		if ( src.getBlock( ) != null )
		{
			target.setBlock( src.getBlock( ).copyInstance( ) );
		}
		if ( src.getExtendedProperties( ) != null )
		{
			// Each element is copied so that the source and target never share model objects.
			EList<ExtendedProperty> list = target.getExtendedProperties( );
			for ( ExtendedProperty element : src.getExtendedProperties( ) )
			{
				list.add( element.copyInstance( ) );
			}
		}
		if ( src.getStyles( ) != null )
		{
			EList<StyleMap> list = target.getStyles( );
			for ( StyleMap element : src.getStyles( ) )
			{
				list.add( element.copyInstance( ) );
			}
		}
		if ( src.getInteractivity( ) != null )
		{
			target.setInteractivity( src.getInteractivity( )
					.copyInstance( ) );
		}
		if ( src.getEmptyMessage( ) != null )
		{
			target.setEmptyMessage( src.getEmptyMessage( )
					.copyInstance( ) );
		}
		
		// For version, dimension, series thickness and grid column count, the last argument is
		// true when the source has not set the attribute. Type, subtype, script and units are
		// assigned directly.
		ChartElementUtil.setEObjectAttribute( target, "version", src.getVersion( ), !src.isSetVersion( ) );//$NON-NLS-1$
		target.setType( src.getType( ) );
		target.setSubType( src.getSubType( ) );
		ChartElementUtil.setEObjectAttribute( target, "dimension", src.getDimension( ), !src.isSetDimension( ) );//$NON-NLS-1$
		target.setScript( src.getScript( ) );
		target.setUnits( src.getUnits( ) );
		ChartElementUtil.setEObjectAttribute( target,
				"seriesThickness", //$NON-NLS-1$
				src.getSeriesThickness( ),
				!src.isSetSeriesThickness( ) );
		ChartElementUtil.setEObjectAttribute( target, "gridColumnCount", src.getGridColumnCount( ), !src.isSetGridColumnCount( ) );//$NON-NLS-1$
	}
	
	/**
	 * Copy the value from the theme one to target one
	 * 
	 * @param themeSeries
	 * @param targetSeries
	 * @return
	 * @throws ChartException
	 */
	@SuppressWarnings( "deprecation" )
	static public Series copySeriesProperties( Series themeSeries,
			Series targetSeries ) throws ChartException
	{
		// Data definitions and triggers are appended as copies. Data sets are put by key, so an
		// existing key is overwritten.
		if ( themeSeries.getDataDefinition( ) != null )
		{
			EList<Query> list = targetSeries.getDataDefinition( );
			for ( Query element : themeSeries.getDataDefinition( ) )
			{
				list.add( element.copyInstance( ) );
			}
		}

		if ( themeSeries.getDataSets( ) != null )
		{
			EMap<String, DataSet> map = targetSeries.getDataSets( );
			for ( Map.Entry<String, DataSet> entry : themeSeries.getDataSets( )
					.entrySet( ) )
			{
				// A null data set value is kept as null under its key instead of being skipped.
				DataSet entryValue = entry.getValue( ) != null ? entry.getValue( )
						.copyInstance( ) : null;
				map.put( entry.getKey( ), entryValue );
			}
		}

		if ( themeSeries.getTriggers( ) != null )
		{
			EList<Trigger> list = targetSeries.getTriggers( );
			for ( Trigger element : themeSeries.getTriggers( ) )
			{
				list.add( element.copyInstance( ) );
			}
		}

		if ( themeSeries.getCursor( ) != null )
		{
			targetSeries.setCursor( themeSeries.getCursor( )
					.copyInstance( ) );
		}

		// Visibility and translucency, together with their set flags, are written by field name
		// through setDefaultValue. The series identifier is assigned directly.
		ChartElementUtil.setDefaultValue( targetSeries,
				"visible", themeSeries.isVisible( ) ); //$NON-NLS-1$
		ChartElementUtil.setDefaultValue( targetSeries,
				"visibleESet", themeSeries.isSetVisible( ) ); //$NON-NLS-1$
		targetSeries.setSeriesIdentifier( themeSeries.getSeriesIdentifier( ) );
		ChartElementUtil.setDefaultValue( targetSeries,
				"translucent", themeSeries.isTranslucent( ) ); //$NON-NLS-1$
		ChartElementUtil.setDefaultValue( targetSeries,
				"translucentESet", themeSeries.isSetTranslucent( ) ); //$NON-NLS-1$
		
		return targetSeries;
	}
}
