/*
 * Stand-in for an outside API (the XLSX output model): a series of a radar plot.
 */
package com.obvivio.spreadsheet.impl.output.charts;

import com.obvivio.spreadsheet.impl.output.shapes.ShapeFormat;

public class RadarSeries extends DataSeries
{

	private final ShapeFormat format = new ShapeFormat( );
	private Marker markers;

	public RadarSeries( Value name, Values values ) { super( name, values ); }

	public ShapeFormat getFormat( ) { return format; }
	/** Adds markers once; later calls return them. */
	public Marker addMarkers( ) { return markers == null ? markers = new Marker( ) : markers; }
	/** @return the markers, or null when none were added */
	public Marker getMarkers( ) { return markers; }
}
