/*
 * Stand-in for an outside API (the XLSX output model): creates images for image fills.
 */
package com.obvivio.spreadsheet.impl.output.shapes;

public class Factory
{

	public static Image createImage( byte[] data ) { return new Image( data ); }
}
