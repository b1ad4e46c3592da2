/*
 * Stand-in for an outside API (the XLSX output model): a series of a scatter plot (x values, y values).
 */
package com.obvivio.spreadsheet.impl.output.charts;

import com.obvivio.spreadsheet.impl.output.shapes.LineFormat;

public class ScatterSeries extends DataSeries
{

	private LineFormat line;
	private Marker markers;

	public ScatterSeries( Value name, Values xValues, Values yValues ) { super( name, xValues, yValues ); }

	/** Adds the connecting line once; later calls return it. */
	public LineFormat addLine( ) { return line == null ? line = new LineFormat( ) : line; }
	/** @return the connecting line, or null when none was added */
	public LineFormat getLine( ) { return line; }
	/** Adds markers once; later calls return them. */
	public Marker addMarkers( ) { return markers == null ? markers = new Marker( ) : markers; }
	/** @return the markers, or null when none were added */
	public Marker getMarkers( ) { return markers; }
}
