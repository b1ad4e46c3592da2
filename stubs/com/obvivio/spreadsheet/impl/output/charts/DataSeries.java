/*
 * Part of the stand-in for an outside API (the XLSX output model): what the series types of the plots
 * share. Labels and the trend line are added once; later calls return them.
 */
package com.obvivio.spreadsheet.impl.output.charts;

import com.obvivio.spreadsheet.impl.output.shapes.ShapeFormat;

abstract class DataSeries extends Series
{

	DataSeries( Value name, Values... values ) { super( name, values ); }

	@Override
	public DataLabels addDataLabels( ) { return dataLabels == null ? dataLabels = new DataLabels( ) : dataLabels; }

	@Override
	public TrendLine addTrendLine( ) { return trendLine == null ? trendLine = new TrendLine( ) : trendLine; }

	@Override
	public ShapeFormat getDataPointFormat( int index ) { return dataPointFormats.computeIfAbsent( index, i -> new ShapeFormat( ) ); }

	@Override
	public void setUseSecondaryAxis( boolean use ) { secondaryAxis = use; }
}
