package com.obvivio.birt.chart.serialize;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedList;

/**
 * Writes plain XML elements with attributes to a writer. An element is started with
 * startEntity, given attributes while its start tag is open, and closed with endEntity: as
 * &lt;name .../&gt; if nothing was written inside it, else as &lt;/name&gt;.
 */
public class SimpleXmlWriter
{

	/**
	 * Turns an attribute value into its text.
	 */
	public interface ValueConverter
	{

		String valueToString( Object value );
	}

	private static final ValueConverter DEFAULT_VALUE_CONVERTER = new ValueConverter( ) {

		public String valueToString( Object value )
		{
			// Numbers and booleans give the text that Double.valueOf and Boolean.valueOf read
			// back; null gives an empty value.
			return value == null ? "" : String.valueOf( value ); //$NON-NLS-1$
		}
	};

	private final Writer writer;

	// Names of the elements not yet closed, the innermost first.
	private final LinkedList<String> openEntities = new LinkedList<String>( );

	private boolean bStartTagOpen = false;

	private boolean bWritten = false;

	public SimpleXmlWriter( Writer writer )
	{
		this.writer = writer;
	}

	/**
	 * Returns the converter that writes a value as String.valueOf does.
	 */
	public static ValueConverter defaultValueConverter( )
	{
		return DEFAULT_VALUE_CONVERTER;
	}

	/**
	 * Starts an element inside the current one; its start tag stays open for attributes.
	 * 
	 * @param name
	 *            element name
	 * @param bNewLine
	 *            true to put the tag on a new line, indented by its depth
	 * @throws IOException
	 */
	public void startEntity( String name, boolean bNewLine ) throws IOException
	{
		closeStartTag( );
		if ( bNewLine )
		{
			newLine( );
		}
		writer.write( '<' + name );
		openEntities.addFirst( name );
		bStartTagOpen = true;
		bWritten = true;
	}

	/**
	 * Writes an attribute into the open start tag, with the value escaped for XML.
	 * 
	 * @param name
	 * @param value
	 * @throws IOException
	 */
	public void writeAttribute( String name, String value ) throws IOException
	{
		writer.write( ' ' + name + "=\"" + escape( value ) + '"' ); //$NON-NLS-1$
	}

	/**
	 * Closes the current element.
	 * 
	 * @param bNewLine
	 *            true to put an end tag on a new line, indented by its depth
	 * @throws IOException
	 */
	public void endEntity( boolean bNewLine ) throws IOException
	{
		String name = openEntities.removeFirst( );
		if ( bStartTagOpen )
		{
			writer.write( "/>" ); //$NON-NLS-1$
			bStartTagOpen = false;
			return;
		}
		if ( bNewLine )
		{
			newLine( );
		}
		writer.write( "</" + name + '>' ); //$NON-NLS-1$
	}

	private void closeStartTag( ) throws IOException
	{
		if ( bStartTagOpen )
		{
			writer.write( '>' );
			bStartTagOpen = false;
		}
	}

	private void newLine( ) throws IOException
	{
		// No line break before the first element of the output.
		if ( bWritten )
		{
			writer.write( '\n' );
		}
		for ( int i = 0; i < openEntities.size( ); i++ )
		{
			writer.write( '\t' );
		}
	}

	private static String escape( String value )
	{
		StringBuilder sb = new StringBuilder( );
		for ( char c : value.toCharArray( ) )
		{
			switch ( c )
			{
				case '&' :
					sb.append( "&amp;" ); //$NON-NLS-1$
					break;
				case '<' :
					sb.append( "&lt;" ); //$NON-NLS-1$
					break;
				case '>' :
					sb.append( "&gt;" ); //$NON-NLS-1$
					break;
				case '"' :
					sb.append( "&quot;" ); //$NON-NLS-1$
					break;
				// A parser turns raw line breaks and tabs in a value into spaces.
				case '\n' :
				case '\r' :
				case '\t' :
					sb.append( "&#" + (int) c + ';' ); //$NON-NLS-1$
					break;
				default :
					sb.append( c );
			}
		}
		return sb.toString( );
	}
}
