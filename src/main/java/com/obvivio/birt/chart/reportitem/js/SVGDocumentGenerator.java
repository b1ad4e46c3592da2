/*
 * Renders chart scripts into SVG markup by running them in a headless HtmlUnit page. getHtmlPage
 * builds a web client with the current timeout, loads a page and runs every imported script on it
 * in order. The string generate method then adds a sized div with the container id, runs the chart
 * scripts, takes the first svg element as XML, rescales it if asked, applies the regex replace
 * rules, and closes the client. The byte generate method encodes that text and strips line breaks
 * and indentation. The timeout, debug and scale settings take effect only on later calls to
 * generate or getHtmlPage.
 */
package com.obvivio.birt.chart.reportitem.js;

import com.gargoylesoftware.htmlunit.AlertHandler;
import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.gargoylesoftware.htmlunit.Page;
import com.gargoylesoftware.htmlunit.StringWebResponse;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.html.DomElement;
import com.gargoylesoftware.htmlunit.html.DomNodeList;
import com.gargoylesoftware.htmlunit.html.HTMLParser;
import com.gargoylesoftware.htmlunit.html.HtmlElement;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.gargoylesoftware.htmlunit.javascript.TimeoutError;

import com.obvivio.birt.chart.reportitem.util.ActuateChartItemUtil;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.chart.log.ILogger;
import org.eclipse.birt.chart.log.Logger;
import org.eclipse.birt.chart.util.ChartUtil;
import org.eclipse.core.runtime.FileLocator;

/**
 * SVG document generator for HTML5 report item
 * 
 */
public class SVGDocumentGenerator
{

	protected final static ILogger logger = Logger.getLogger( "com.obvivio.birt.chart.reportitem/trace" ); //$NON-NLS-1$
	protected List<String> scriptsList = new ArrayList<String>( );
	/**
	 * Regex-to-replacement pairs applied to the finished SVG text. init fills it with the defaults
	 * and addReplaceRule can add or override entries.
	 */
	protected Map<String, String> replaceRules = new HashMap<String, String>( );
	protected boolean isDebug = false;
	private long timeout = ActuateChartItemUtil.DEFAULT_CONVERT_TO_IMAGE_TIME_OUT;
	private double scaleRatio = 1.0;

	public SVGDocumentGenerator( )
	{
		init( );
	}

	public void setScaleRatio( double scaleRatio )
	{
		this.scaleRatio = scaleRatio;
	}

	public byte[] generate( String svgContainer, String scripts,
			float width, float height, String charset ) throws IOException
	{
		// An unknown charset name makes getBytes throw UnsupportedEncodingException.
		byte[] svg = generate( svgContainer, scripts, width, height ).getBytes( charset );
		svg = compressSVG( svg, charset );
		return svg;
	}

	protected String generate( String svgContainer, String scripts,
			float width, float height )
	{
		// Stays empty when no svg element is produced or when an error other than a timeout
		// occurs.
		String svgXML = ""; //$NON-NLS-1$
		HtmlPage page = null;

		try
		{
			page = getHtmlPage( null );
			
			HtmlElement div = (HtmlElement) page.createElement( "div" ); //$NON-NLS-1$
			div.setId( svgContainer );
			div.setAttribute( "style", "width: " + width + "px; height: " + height + "px;" ); //$NON-NLS-1$ //$NON-NLS-2$
			page.getBody( ).appendChild( div );
			
			page.executeJavaScript( scripts );
			DomNodeList<DomElement> list = page.getElementsByTagName( "svg" ); //$NON-NLS-1$
			if ( list.size( ) > 0 )
			{
				DomElement element = list.get( 0 );
				// Example: width 400, height 300 and ratio 2 give width "800.0" and height "600.0"
				// with viewBox "0 0 400.0 300.0", so the drawing is scaled without changing its
				// coordinates. A ratio of 1 or below 0 leaves the element as is.
				if ( scaleRatio > 0 && scaleRatio != 1 )
				{

					element.setAttribute( "width",
							String.valueOf( width * scaleRatio ) );
					element.setAttribute( "height",
							String.valueOf( height * scaleRatio ) );
					element.setAttribute( "viewBox", "0 0 " + width + " "
							+ height );
				}

				svgXML = element.asXml( );
			}

			// For other replacement:
			for ( Map.Entry<String, String> e : replaceRules.entrySet( ) )
			{
				// Keys are regular expressions applied with replaceAll in HashMap iteration order,
				// which is not the order they were added.
				svgXML = svgXML.replaceAll( e.getKey( ), e.getValue( ) );
			}
		}
		catch ( IOException e )
		{
			logger.log( e );
		}
		catch ( RuntimeException e )
		{
			logger.log(  e );
			// Processes timeout exception.
			if ( e.getCause( ) instanceof TimeoutError )
			{
				
				StringBuilder sb = new StringBuilder( );
				sb.append( "<svg version=\"1.1\" xmlns=\"http://www.w3.org/2000/svg\" width=\"" //$NON-NLS-1$
						+ Math.max( width, 320 )
						+ "\" height=\"" + height + "\">" ); //$NON-NLS-1$ //$NON-NLS-2$
				sb.append( "<text x=\"0\" y=\"15\" fill=\"red\">Timeout occured while generating the current Report Item.</text>" ); //$NON-NLS-1$
				sb.append( "<text x=\"0\" y=\"30\" fill=\"red\">Timeout value is currently set to " + timeout + " ms.</text>" ); //$NON-NLS-1$ //$NON-NLS-2$
				sb.append( "</svg>" ); //$NON-NLS-1$ //$NON-NLS-2$
				svgXML = sb.toString( );
				
				logger.log( ILogger.ERROR, 
						"You can change BIRT_CHART_CONVERT_TO_IMAGE_TIME_OUT to modify the timeout value." ); //$NON-NLS-1$
			}
		}
		catch ( NoClassDefFoundError e )
		{
			// Missing classes are only logged, so the empty result is returned.
			logger.log( ILogger.ERROR, e.getLocalizedMessage( ) );
		}
		finally
		{
			// The page's web client and its JavaScript threads are released on every path.
			if ( page != null )
			{
				page.getWebClient( ).closeAllWindows( );
			}
		}

		return svgXML;
	}

	public HtmlPage getHtmlPage( URL url ) throws IOException
	{
		return getHtmlPage( null, url );
	}

	public HtmlPage getHtmlPage( String html, URL url ) throws IOException
	{
		String userAgent = " HtmlUnit"; //$NON-NLS-1$
		BrowserVersion browser = BrowserVersion.FIREFOX_17;
		browser.setUserAgent( userAgent );
		WebClient webClient = new WebClient( browser );
		webClient.setJavaScriptTimeout( timeout );
		if ( isDebug )
		{
			webClient.setAlertHandler( new AlertHandler( ) {

				public void handleAlert( final Page page, final String message )
				{
					System.out.println( "Alert in page: " + page.getUrl( ) + " message: " + message ); //$NON-NLS-1$ //$NON-NLS-2$
				}
			} );
		}
		// Without a URL, the bundled dummy page is used, converted to a file URL. A fixed web
		// address is the fallback when the resource is absent.
		if ( url == null )
		{
			url = getClass( ).getResource( "htmlUnitDummyPage.html" ); //$NON-NLS-1$
			if ( url == null )
			{
				url = new URL( "http://www.example.com" ); //$NON-NLS-1$
			}
			else
			{
				// if in bundle path, convert to file path
				url = FileLocator.toFileURL( url );
			}
		}

		HtmlPage page;
		if ( html != null )
		{
			// Given HTML is parsed directly, with the URL as its address, instead of being
			// fetched.
			StringWebResponse response = new StringWebResponse( html, url );
			page = HTMLParser.parseHtml( response,
					webClient.getCurrentWindow( ) );
		}
		else
		{
			page = (HtmlPage) webClient.getPage( url );
		}

		// Imported scripts run on every new page, in the order they were added. When one fails, the
		// web client is released before the failure goes on.
		try
		{
			for ( String script : scriptsList )
			{
				page.executeJavaScript( script );
			}
		}
		catch ( RuntimeException e )
		{
			webClient.closeAllWindows( );
			throw e;
		}

		return page;
	}

	public void importJSContent( String scripts )
	{
		// Empty script content is ignored and not queued.
		if ( ChartUtil.isEmpty( scripts ) )
		{
			return;
		}
		scriptsList.add( scripts );
	}

	protected void init( )
	{
		// Cuts the document prefix from url(...) references. Example: url(page.html#g1) becomes
		// url(#g1).
		replaceRules.put( "url\\([^#]+#", "url(#" ); //$NON-NLS-1$ //$NON-NLS-2$
		// These rules declare the xlink namespace on the svg tag and turn plain and hc-svg-href
		// attributes into xlink:href.
		replaceRules.put( "<svg ",
				"<svg xmlns:xlink=\"http://www.w3.org/1999/xlink\" " ); //$NON-NLS-1$ //$NON-NLS-2$
		replaceRules.put( " href=", " xlink:href=" ); //$NON-NLS-1$ //$NON-NLS-2$
		replaceRules.put("hc-svg-href=\"", "xlink:href=\"");
	}

	/**
	 * Adds the regular expression replacement
	 * 
	 * @param regex
	 * @param replacement
	 */
	public void addReplaceRule( String regex, String replacement )
	{
		replaceRules.put( regex, replacement );
	}

	/**
	 * Enables or disables htmlunit debug
	 * 
	 * @param enabled
	 */
	public void enableDebug( boolean enabled )
	{
		this.isDebug = enabled;
	}

	protected byte[] compressSVG( byte[] bb, String charset )
			throws IOException,
			UnsupportedEncodingException
	{
		ByteArrayInputStream bais = new ByteArrayInputStream( bb );

		BufferedReader br = new BufferedReader( new InputStreamReader( bais,
				charset ) );
		// Each line is trimmed and written without its line break. Example: "  <g>\n  <path/>"
		// becomes "<g><path/>".
		String line = br.readLine( );

		ByteArrayOutputStream baos = new ByteArrayOutputStream( );

		while ( line != null )
		{
			byte[] tmpbytes = line.trim( ).getBytes( charset );
			baos.write( tmpbytes );
			line = br.readLine( );
		}

		br.close( );
		bb = baos.toByteArray( );
		baos.close( );
		return bb;
	}

	public void setJavaScriptTimeout( long timeout )
	{
		this.timeout = timeout;
	}
}
