/*
 * Stand-in for an outside API (the format of a spreadsheet chart element), written from its
 * callers in this project: a bundle of part formats. Chart models copy a format when it is set and
 * hand out copies, so one format object may be changed and set many times.
 */
package com.f1j.chart;

import com.f1j.paint.AlignFormat;
import com.f1j.paint.FontFormat;

/**
 * Format of a chart element: fill, line, font, alignment, number, data label and marker.
 */
public class Format
{

	private final FillFormat fill;
	private final LineFormat line;
	private final FontFormat font;
	private final AlignFormat align;
	private final NumberFormat number;
	private final DataLabelFormat dataLabel;
	private final MarkerFormat marker;

	Format( )
	{
		this( new FillFormat( ), new LineFormat( ), new FontFormat( ),
				new AlignFormat( ), new NumberFormat( ), new DataLabelFormat( ),
				new MarkerFormat( ) );
	}

	/**
	 * Copies the given format and all its parts.
	 */
	Format( Format source )
	{
		this( new FillFormat( source.fill ), new LineFormat( source.line ),
				new FontFormat( source.font ), new AlignFormat( source.align ),
				new NumberFormat( source.number ), new DataLabelFormat( source.dataLabel ),
				new MarkerFormat( source.marker ) );
	}

	private Format( FillFormat fill, LineFormat line, FontFormat font,
			AlignFormat align, NumberFormat number, DataLabelFormat dataLabel,
			MarkerFormat marker )
	{
		this.fill = fill;
		this.line = line;
		this.font = font;
		this.align = align;
		this.number = number;
		this.dataLabel = dataLabel;
		this.marker = marker;
	}

	public FillFormat fill( )
	{
		return fill;
	}

	public LineFormat line( )
	{
		return line;
	}

	public FontFormat font( )
	{
		return font;
	}

	public AlignFormat align( )
	{
		return align;
	}

	public NumberFormat number( )
	{
		return number;
	}

	public DataLabelFormat dataLabel( )
	{
		return dataLabel;
	}

	public MarkerFormat marker( )
	{
		return marker;
	}
}
