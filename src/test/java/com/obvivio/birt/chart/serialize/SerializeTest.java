/*
 * Checks two XML paths: a chart model written by ActuateChartSerializer and read back, and a
 * single element written by SimpleXmlWriter and parsed with the standard SAX parser. Both tests
 * feed in text with characters that XML must escape and compare what comes back with what went in.
 */
package com.obvivio.birt.chart.serialize;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.impl.ChartWithAxesImpl;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import com.obvivio.birt.chart.reportitem.Engine;

public class SerializeTest
{

	/**
	 * The serializer runs in the platform the start brings up (loaded first outside it, BIRT's
	 * serializer leaves the platform half started for every later test).
	 */
	@BeforeClass
	public static void start( ) throws Exception
	{
		Engine.get( );
	}

	@Test
	public void chartModelRoundTrip( ) throws Exception
	{
		Chart cm = ChartWithAxesImpl.create( );
		cm.setType( "Bar Chart" );
		// The ampersand and angle brackets in the caption only survive the round trip if the
		// serializer escapes them.
		cm.getTitle( ).getLabel( ).getCaption( ).setValue( "Sales & <costs>" );

		String xml = ActuateChartSerializer.instance( ).asXml( cm, true ).toString( );
		Chart read = ActuateChartSerializer.instance( )
				.fromXml( new ByteArrayInputStream( xml.getBytes( ) ), true );

		assertEquals( "Bar Chart", read.getType( ) );
		assertEquals( "Sales & <costs>", read.getTitle( ).getLabel( ).getCaption( ).getValue( ) );
	}

	@Test
	public void xmlElementReadsBack( ) throws Exception
	{
		// Written and read as the theme code stores the private properties of a pie chart
		SimpleXmlWriter.ValueConverter vc = SimpleXmlWriter.defaultValueConverter( );
		StringWriter out = new StringWriter( );
		SimpleXmlWriter xmlWriter = new SimpleXmlWriter( out );
		xmlWriter.startEntity( "ChartWithoutAxes", true );
		xmlWriter.writeAttribute( "minSlice", vc.valueToString( 2.5 ) );
		xmlWriter.writeAttribute( "minSlicePercent", vc.valueToString( true ) );
		// Quotes, ampersand, angle brackets, a newline and a tab test escaping inside an
		// attribute. A parser normalizes a raw newline or tab in an attribute value to a space, so
		// the equality check at the end only passes if the writer escapes them.
		xmlWriter.writeAttribute( "minSliceLabel", vc.valueToString( "<\"Other\" & rest>\n\tend" ) );
		xmlWriter.endEntity( true );

		final Map<String, String> read = new HashMap<String, String>( );
		// An independent SAX parser reads the output, so the check does not rely on this project's
		// own reader.
		SAXParserFactory.newInstance( )
				.newSAXParser( )
				.parse( new ByteArrayInputStream( out.toString( ).getBytes( ) ),
						new DefaultHandler( ) {

							@Override
							public void startElement( String uri, String localName,
									String qName, Attributes attributes )
							{
								// Only one element is written, so its name and attributes share
								// one map without overwriting each other.
								read.put( "element", qName );
								for ( int i = 0; i < attributes.getLength( ); i++ )
								{
									read.put( attributes.getQName( i ), attributes.getValue( i ) );
								}
							}
						} );

		assertEquals( "ChartWithoutAxes", read.get( "element" ) );
		// A delta of 0 requires the number to come back exactly as written.
		assertEquals( 2.5, Double.valueOf( read.get( "minSlice" ) ), 0 );
		assertEquals( true, Boolean.valueOf( read.get( "minSlicePercent" ) ) );
		assertEquals( "<\"Other\" & rest>\n\tend", read.get( "minSliceLabel" ) );
	}
}
