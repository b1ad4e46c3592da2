package com.obvivio.birt.chart.reportitem.js;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.chart.computation.Point;

/**
 * Compute layout information of multiple pie charts.
 * 
 */
public class MultipleChartLayout
{

	private static final int percentCellSize = 60;

	private double plotWidth;
	private double plotHeight;
	/*
	 * The number of columns of the grid; 0 means computed automatically.
	 */
	private int columnN;
	private int rowN;
	/*
	 * The number of series at the value series definition.
	 */
	private int seriesN;
	/**
	 * Information relevant to multiple charts layout. It is a invalid
	 * value if plotHeight, plotWidth, columnN and seriesN are zero.
	 */
	private double percentSize;
	private List<Point> percentCenters = null;

	public MultipleChartLayout( double height, double width, int columnNumber, int seriesNumber )
	{
		plotHeight = height;
		plotWidth = width;
		columnN = columnNumber;
		seriesN = seriesNumber;
		rowN = 0;
		percentSize = 0;

		percentCenters = new ArrayList<Point>( );
	}

	public void setColumnN( int columnN )
	{
		this.columnN = columnN;
	}

	public void setSeriesN( int seriesN )
	{
		this.seriesN = seriesN;
	}

	public void setPlotSize( int height, int width )
	{
		plotHeight = height;
		plotWidth = width;
	}

	public double getPercentSize( )
	{
		return percentSize;
	}

	public List<Point> getPercentageCenters( )
	{
		return percentCenters;
	}

	/**
	 * Only depends on the chart UI. If set, width and height are the plot real
	 * size.
	 */
	public void compute( )
	{
		// With zero series nothing is computed; percentSize stays 0 and the centers are untouched.
		if ( seriesN == 0 )
			return;

		if ( columnN == 0 )
		{
			// The auto count is stored, so later calls reuse it.
			columnN = getAutoColumCount( );
		}
		// E.g. 5 series in 2 columns give 3 rows. percentSize then uses int division: 60 / rows
		// when the plot is shorter than wide, else 60 / columns, e.g. 60 / 7 = 8.
		rowN = (int) Math.ceil( (double) seriesN / columnN );

		percentCenters.clear( );
		for ( int iSeries = 0; iSeries < seriesN; iSeries++ )
		{
			// Series fill rows left to right. E.g. 2 columns, 3 rows, series 3: x = 1.5 * 50 = 75,
			// y = 1.5 * 33.3 = 50.
			double percentX = ( 0.5 + iSeries % columnN ) * ( 1.0 / columnN ) * 100;
			double percentY = ( 0.5 + iSeries / columnN ) * ( 1.0 / rowN ) * 100;
			percentCenters.add( new Point( percentX, percentY ) );
		}

		// Compute percentage size of single chart
		percentSize = percentCellSize
				/ ( plotHeight < plotWidth ? rowN : columnN );
	}

	private int getAutoColumCount( )
	{
		// square: w*h and w/h = cw/ch = r, so w * (w/r) = w * w / r.
		double rat = plotHeight / plotWidth;
		// Columns are about sqrt(series * width / height). E.g. 6 series at 400 x 200 give
		// sqrt(12) = 3.46, rounded to 3. The result is capped at the series count and is at least
		// 1.
		int colums = (int) Math.round( Math.sqrt( seriesN / rat ) );
		colums = Math.min( colums, seriesN );
		if ( colums == 0 )
			colums++;
		return colums;
	}
}
