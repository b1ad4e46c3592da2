package com.obvivio.birt.chart.reportitem.example;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.obvivio.birt.chart.reportitem.ActuateChartConverter;
import com.obvivio.birt.chart.reportitem.ReportRunner;

/**
 * Converts a design (every chart is read and upgraded by the project's report item and
 * serializer) and prints the extended properties of the converted charts.
 * <p>
 * Usage: <code>ConvertExample old.rptdesign new.rptdesign</code>
 */
public class ConvertExample
{

	public static void main( String[] args ) throws Exception
	{
		ReportRunner.startEngine( ).destroy( );
		new ActuateChartConverter( ).convert( args[0], args[1] );
		String design = new String( Files.readAllBytes( Paths.get( args[1] ) ),
				StandardCharsets.UTF_8 );
		Matcher m = Pattern.compile( "<Version>.*?</Version>|<ExtendedProperties>.*?</ExtendedProperties>",
				Pattern.DOTALL )
				.matcher( design.replaceAll( "&lt;", "<" ).replaceAll( "&gt;", ">" ) );
		while ( m.find( ) )
		{
			System.out.println( m.group( ).replaceAll( "\\s+", " " ) );
		}
	}
}
