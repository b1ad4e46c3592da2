/*
 * Stand-in for an outside API (the XLSX output model): a chart placed on a worksheet. It holds its title,
 * formats, legend and plots; toString lists all of them.
 */
package com.obvivio.spreadsheet.impl.output.charts;

import java.util.ArrayList;
import java.util.List;

import com.obvivio.spreadsheet.impl.output.shapes.ShapeFormat;

public abstract class Chart
{

	private final int startRow, startColumn, endRow, endColumn;
	private Title title;
	private final ShapeFormat format = new ShapeFormat( );
	private final PlotArea plotArea = new PlotArea( );
	private final Legend legend = new Legend( );
	private final List<Plot> plots = new ArrayList<Plot>( );
	private DisplayBlanksAs displayBlanksAs;

	Chart( int startRow, int startColumn, int endRow, int endColumn )
	{
		this.startRow = startRow;
		this.startColumn = startColumn;
		this.endRow = endRow;
		this.endColumn = endColumn;
	}

	<P extends Plot> P add( P plot )
	{
		plots.add( plot );
		return plot;
	}

	public ColumnPlot addColumnPlot( Values categories ) { return add( new ColumnPlot( categories ) ); }
	public BarPlot addBarPlot( Values categories ) { return add( new BarPlot( categories ) ); }
	public LinePlot addLinePlot( Values categories ) { return add( new LinePlot( categories ) ); }
	public AreaPlot addAreaPlot( Values categories ) { return add( new AreaPlot( categories ) ); }
	public PiePlot addPiePlot( Values categories, Values values ) { return add( new PiePlot( categories, values ) ); }

	/** Adds the title once; later calls return it with the new text. */
	public Title addTitle( String text )
	{
		if ( title == null )
		{
			title = new Title( );
		}
		title.text = text;
		return title;
	}

	public Title getTitle( ) { return title; }
	public ShapeFormat getFormat( ) { return format; }
	public PlotArea getPlotArea( ) { return plotArea; }
	public Legend getLegend( ) { return legend; }
	public List<Plot> getPlots( ) { return plots; }
	public void setDisplayBlanksAs( DisplayBlanksAs displayBlanksAs ) { this.displayBlanksAs = displayBlanksAs; }
	public DisplayBlanksAs getDisplayBlanksAs( ) { return displayBlanksAs; }
	public int getStartRow( ) { return startRow; }
	public int getStartColumn( ) { return startColumn; }
	public int getEndRow( ) { return endRow; }
	public int getEndColumn( ) { return endColumn; }

	@Override
	public String toString( )
	{
		StringBuilder sb = new StringBuilder( getClass( ).getSimpleName( ) ).append( " at rows " ).append( startRow ).append( '-' )
				.append( endRow ).append( ", columns " ).append( startColumn ).append( '-' ).append( endColumn );
		sb.append( "\n  title: " ).append( title ).append( "\n  " ).append( legend ).append( "\n  format: " ).append( format );
		for ( Plot plot : plots )
		{
			sb.append( "\n  " ).append( plot );
			for ( Axis axis : plot.getAxes( ).values( ) )
			{
				sb.append( "\n    " ).append( axis );
			}
			for ( Series series : plot.getSeries( ) )
			{
				sb.append( "\n    " ).append( series );
			}
		}
		return sb.toString( );
	}
}
