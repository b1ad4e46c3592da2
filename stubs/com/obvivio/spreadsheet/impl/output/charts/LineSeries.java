/*
 * Stand-in for an outside API (the XLSX output model): a series of a line or stock plot.
 */
package com.obvivio.spreadsheet.impl.output.charts;

import com.obvivio.spreadsheet.impl.output.shapes.LineFormat;

public class LineSeries extends DataSeries
{

	private final LineFormat format = new LineFormat( );
	private Marker markers;

	public LineSeries( Value name, Values values ) { super( name, values ); }

	public LineFormat getFormat( ) { return format; }
	/** Adds markers once; later calls return them. */
	public Marker addMarkers( ) { return markers == null ? markers = new Marker( ) : markers; }
	/** @return the markers, or null when none were added */
	public Marker getMarkers( ) { return markers; }
}
