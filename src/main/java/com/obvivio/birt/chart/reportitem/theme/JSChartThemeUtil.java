/*
 * Clears colors on chart model components and moves the JsChart theme and client script extended
 * properties between a chart, a string map, an XML string and a report item theme handle.
 * getJSThemeMapFrom reads the two properties into a map and addJSThemesInto writes such a map back
 * into a chart. serializeJSChartThemes and deserializeJSChartTheme convert that map to and from a
 * small jstheme XML document. saveJSChartThemeTo stores the map on a theme handle. resetChartColor
 * walks the chart's EMF containment tree depth-first, keeping a stack of styled-component roles,
 * and nulls colors on the components it visits.
 */
package com.obvivio.birt.chart.reportitem.theme;

import com.obvivio.birt.chart.reportitem.util.ActuateChartReportItemConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.attribute.AttributeFactory;
import org.eclipse.birt.chart.model.attribute.ExtendedProperty;
import org.eclipse.birt.chart.model.attribute.LineAttributes;
import org.eclipse.birt.chart.model.attribute.StyledComponent;
import org.eclipse.birt.chart.model.attribute.Text;
import org.eclipse.birt.chart.model.component.Axis;
import org.eclipse.birt.chart.model.component.ComponentPackage;
import org.eclipse.birt.chart.model.component.Label;
import org.eclipse.birt.chart.model.component.Series;
import org.eclipse.birt.chart.model.layout.Block;
import org.eclipse.birt.chart.model.layout.Legend;
import org.eclipse.birt.chart.model.layout.Plot;
import org.eclipse.birt.chart.model.layout.TitleBlock;
import org.eclipse.birt.chart.model.type.TypePackage;
import org.eclipse.birt.chart.util.ChartUtil;
import org.eclipse.birt.report.model.api.ReportItemThemeHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.emf.ecore.EObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Implementing the constants interface lets the property keys and XML tag names be used
 * unqualified throughout.
 */
public class JSChartThemeUtil implements
		ActuateChartReportItemConstants
{

	/**
	 * add JsChart Theme extended properties into ChartModel
	 * 
	 * @param cm
	 * @param themeMap
	 * @param forced
	 */
	public static void addJSThemesInto( Chart cm, Map<String,String> themeMap,
			boolean forced )
	{
		// A null map adds nothing; an empty map leaves the chart unchanged as well.
		if ( themeMap == null )
		{
			return;
		}
		String tmpTag = null;
		for ( Map.Entry<String, String> entry : themeMap.entrySet( ) )
		{
			tmpTag = null;
			// Only the theme and client script keys are copied; any other key in the map is
			// skipped.
			if ( EXTENDED_PROPERTY_JSCHART_THEME.equals( entry.getKey( ) ) )
				tmpTag = EXTENDED_PROPERTY_JSCHART_THEME;
			else if ( EXTENDED_PROPERTY_CLIENT_SCRIPT.equals( entry.getKey( ) ) )
				tmpTag = EXTENDED_PROPERTY_CLIENT_SCRIPT;

			if ( tmpTag != null )
			{
				// Looks for a property of that name already on the chart, so the same key is never
				// added twice.
				ExtendedProperty ep = ChartUtil.getExtendedProperty( cm,
						tmpTag );
				if ( ep == null )
				{
					ep = AttributeFactory.eINSTANCE.createExtendedProperty( );
					ep.setName( entry.getKey( ) );
					ep.setValue( entry.getValue( ) );
					cm.getExtendedProperties( ).add( ep );
				}
				else
				{
					// Without forced, an existing value wins: if the chart already holds
					// jschart.theme=A and the map says B, A is kept; with forced it becomes B.
					if ( forced )
					{
						ep.setValue( entry.getValue( ) );
					}
				}
			}
		}
	}
	
	/**
	 * Collects the JsChart theme and client script extended properties of the chart.
	 *
	 * @param cm
	 * @return
	 */
	public static Map<String,String> getJSThemeMapFrom( Chart cm )
	{
		Map<String,String> themeMap = new HashMap<String,String>( );
		for( ExtendedProperty ep : cm.getExtendedProperties( ) )
		{
			if ( EXTENDED_PROPERTY_JSCHART_THEME.equals( ep.getName( ) )
					|| EXTENDED_PROPERTY_CLIENT_SCRIPT.equals( ep.getName( ) ) )
			{
				// If the chart holds two properties with the same name, the later one overwrites
				// the earlier in the map. A chart with neither property yields an empty map, not
				// null.
				themeMap.put( ep.getName( ), ep.getValue( ) );
			}
		}
		return themeMap;
	}
	
	
	
	/**
	 * Serialize string from JsChart Theme Style Map.
	 * 
	 * @param themeMap JsChart Theme Style Map
	 * @return An XML String represented JsTheme
	 * @throws IOException problem occurs wihile converting
	 */
	public static String serializeJSChartThemes( Map<String, String> themeMap)
	        throws IOException
	{
	    // An empty map produces an empty string rather than an empty jstheme element;
	    // deserializeJSChartTheme maps that back to an empty map.
	    if ( themeMap == null || themeMap.size( ) == 0 )
	    {
	        return "";
	    }
	    ByteArrayOutputStream baos = new ByteArrayOutputStream( );
	    baos.write( "<".getBytes( ) );
	    baos.write( TAG_ELE_JS_THEME.getBytes( ) );
	    baos.write( ">\n".getBytes( ) );
	    for ( Map.Entry<String, String> element : themeMap.entrySet( ) )
	    {
	        baos.write( "<".getBytes( ) );
	        baos.write( TAG_ELE_PROPERTY.getBytes( ) );
	        baos.write( " ".getBytes( ) );
	        baos.write( TAG_ATTR_NAME.getBytes( ) );
	        baos.write( "=\"".getBytes( ) );
	        baos.write( element.getKey( ).getBytes( ) );
	        baos.write( "\"".getBytes( ) );
	        baos.write( " ".getBytes( ) );
	        baos.write( TAG_ATTR_VALUE.getBytes( ) );
	        baos.write( "=\"".getBytes( ) );
	        // The value is URL-encoded so quotes, spaces and angle brackets cannot break the
	        // attribute. For example, a b becomes a+b, giving <property name="jschart.theme"
	        // value="a+b"/>. Keys are written as they are.
	        String itemValue = URLEncoder.encode( element.getValue( ), "UTF-8" );
	        baos.write( itemValue.getBytes( ) );
	        baos.write( "\"".getBytes( ) );
	        baos.write( "/>\n".getBytes( ) );
	    }
	    baos.write( "</".getBytes( ) );
	    baos.write( TAG_ELE_JS_THEME.getBytes( ) );
	    baos.write( ">\n".getBytes( ) );
	    return baos.toString( );
	}
	
	/**
	 * Deserialize JS Theme String to JS Theme Style Map
	 * 
	 * @param themeContent JsTheme string
	 * @return JS Theme Map
	 * @throws ParserConfigurationException problem occurs while obtaining the SAXParser
	 * @throws SAXException problem occurs while parsing the XML string
	 * @throws IOException problem occurs while extracting the string
	 */
	public static Map<String, String> deserializeJSChartTheme(String themeContent )
	        throws ParserConfigurationException, SAXException, IOException
	{
	    if ( themeContent == null || themeContent.trim( ).length( ) == 0 )
	    {
	        return new HashMap<String, String>();
	    }
	    // The string is turned back into bytes with the platform default charset, the same one
	    // used for writing in serializeJSChartThemes.
	    ByteArrayInputStream bais = new ByteArrayInputStream( themeContent.getBytes( ) );
	    SAXParserFactory factory = SAXParserFactory.newInstance( );
	    // theme content never needs a DOCTYPE; reject it to avoid external entities
	    factory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
	    SAXParser saxParser = factory.newSAXParser( );
	    JSThemeParserHandle jstph = new JSThemeParserHandle( );
	    // The handler fills its map during parsing, so the map is complete once parse returns.
	    saxParser.parse( bais, jstph );
	    return jstph.getThemeMap( );
	}
	/**
	 * A SAX handler that rebuilds the map from property elements, reading each one's name and
	 * value attributes.
	 */
	static class JSThemeParserHandle extends DefaultHandler
	{
	    private Map<String, String> themeMap = new HashMap<String, String>( );
	    /**
	     * Becomes true at the first jstheme start tag; property elements seen before it are
	     * ignored.
	     */
	    private boolean bIsValid = false;
	    
	    public Map<String, String> getThemeMap( )
	    {
	        return this.themeMap;
	    }
	    
	    @Override
	    public void startElement( String uri, String localName, String qName, Attributes attributes )
	            throws SAXException
	    {
	        if ( TAG_ELE_JS_THEME.equals( qName ) )
	        {
	            bIsValid = true;
	        }
	        else if ( bIsValid && TAG_ELE_PROPERTY.equals( qName ) )
	        {
	            String value = "";
	            try
                {
                    // Reverses the URL encoding done in serializeJSChartThemes, so a+b comes back
                    // as a b.
                    value = URLDecoder.decode( attributes.getValue( TAG_ATTR_VALUE ), "UTF-8" );
                }
                catch ( UnsupportedEncodingException e )
                {
                }
	            // When a name repeats, the last property element wins.
	            themeMap.put( attributes.getValue( TAG_ATTR_NAME ), value );
	        }
	    }
	}
	
	
	/**
	 * apply jsTheme to report item theme handle
	 * 
	 * @param handle
	 * @param jsTheme
	 * @throws SemanticException
	 */
	public static void saveJSChartThemeTo( ReportItemThemeHandle handle, Chart jsTheme )
	        throws SemanticException, IOException
	{
	    // Builds a theme of the JS chart type from the chart's theme and client script properties
	    // and stores its theme data as the handle's custom values.
	    ChartTheme theme = new ChartTheme( ID_CHART_JS_THEME_TYPE, getJSThemeMapFrom( jsTheme ) );
        handle.setCustomValues( theme.toThemeData( ) );
	}
	
	/**
	 * init the color to null. make the chart uses color by series.
	 * 
	 * @param model
	 * @return
	 */
	public static Chart resetChartColor(Chart model)
	{
		Stack<StyledComponent> token = new Stack<StyledComponent>( );
		// Seeding the stack with CHART_ALL means peek in prepareComponent always has a role, even
		// for objects whose ancestors have none.
		token.push( StyledComponent.CHART_ALL_LITERAL );
		prepareComponent( model, token, model );
		token.clear( );
		return model;
	}
	
	private static void prepareComponent( Chart model,
			Stack<StyledComponent> token, EObject component )
	{
		// Get current token
		StyledComponent currentToken = getStyledComponent( component );
		// Records whether this call pushed a role, so that only that role is popped and the
		// parent's role is restored for the following siblings.
		boolean pushed = false;
		if ( currentToken != null )
		{
			token.push( currentToken );
			pushed = true;
		}

		// The component is reset before its children, using the nearest enclosing role on the
		// stack.
		resetColor( model, token.peek( ), component );

		// Do operation on all children
		Iterator<EObject> itr = component.eContents( ).iterator( );
		while ( itr.hasNext( ) )
		{
			// Recursion covers the whole containment subtree, depth-first.
			prepareComponent( model, token, itr.next( ) );
		}

		// Pop the token if needed
		if ( pushed && !token.empty( ) )
		{
			token.pop( );
		}
	}
	
	private static StyledComponent getStyledComponent( EObject obj )
	{
		// Only a Block whose direct container is the Chart maps to the chart background; other
		// blocks fall through to the checks below.
		if ( obj instanceof Block && obj.eContainer( ) instanceof Chart )
		{
			return StyledComponent.CHART_BACKGROUND_LITERAL;
		}
		else if ( obj instanceof Plot )
		{
			return StyledComponent.PLOT_BACKGROUND_LITERAL;
		}
		else if ( obj instanceof Legend )
		{
			return StyledComponent.LEGEND_BACKGROUND_LITERAL;
		}
		else if ( obj instanceof TitleBlock )
		{
			return StyledComponent.CHART_TITLE_LITERAL;
		}
		else if ( obj instanceof Label )
		{
			if ( obj.eContainer( ) instanceof Axis )
			{
				// Label roles are told apart by their containment feature IDs.
				if ( obj.eContainmentFeature( ).getFeatureID( ) == ComponentPackage.AXIS__TITLE )
				{
					return StyledComponent.AXIS_TITLE_LITERAL;
				}
				else if ( obj.eContainmentFeature( ).getFeatureID( ) == ComponentPackage.AXIS__LABEL )
				{
					return StyledComponent.AXIS_LABEL_LITERAL;
				}
			}
			// Series labels are matched by containment feature ID as well; the series title is
			// matched against the pie series title feature ID.
			if ( obj.eContainer( ) instanceof Series )
			{
				if ( obj.eContainmentFeature( ).getFeatureID( ) == ComponentPackage.SERIES__LABEL )
				{
					return StyledComponent.SERIES_LABEL_LITERAL;
				}
				else if ( obj.eContainmentFeature( ).getFeatureID( ) == TypePackage.PIE_SERIES__TITLE )
				{
					return StyledComponent.SERIES_TITLE_LITERAL;
				}
			}
		}
		else if ( obj instanceof Text )
		{
			// Only text held directly by a Legend maps to a role here; other Text objects get
			// none.
			if ( obj.eContainer( ) instanceof Legend )
			{
				return StyledComponent.LEGEND_LABEL_LITERAL;
			}
		}
		else if ( obj instanceof LineAttributes )
		{
			if ( obj.eContainer( ) instanceof Axis )
			{
				return StyledComponent.AXIS_LINE_LITERAL;
			}
		}
		return null;
	}
	
	private static void resetColor( Chart model, StyledComponent type,
			EObject component )
	{
		// A Block directly under the Chart loses its background; other blocks keep theirs.
		if ( component instanceof Block )
		{
			if ( component.eContainer( ) instanceof Chart )
			{
				( (Block) component ).setBackground( null );
			}
		}
		else if ( component instanceof Text )
		{
			Text text = (Text) component;
			// Any Text object has its color cleared, whatever its container.
			text.setColor( null );
		}
		else if ( component instanceof LineAttributes )
		{
			// Line colors are cleared only for lines held directly by an Axis or a Series; other
			// LineAttributes keep their color.
			if ( component.eContainer( ) instanceof Axis
					|| component.eContainer( ) instanceof Series )
			{
				LineAttributes lia = (LineAttributes) component;
				lia.setColor( null );
			}
		}
	}
	
	
}
