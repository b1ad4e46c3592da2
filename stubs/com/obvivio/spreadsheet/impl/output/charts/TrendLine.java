/*
 * Stand-in for an outside API (the XLSX output model): the trend line of a series.
 */
package com.obvivio.spreadsheet.impl.output.charts;

import com.obvivio.spreadsheet.impl.output.shapes.LineFormat;

public class TrendLine
{

	private final LineFormat format = new LineFormat( );
	private TrendType trendType;
	private int polynomialOrder;
	private String customName;

	public LineFormat getFormat( ) { return format; }
	public void setTrendType( TrendType trendType ) { this.trendType = trendType; }
	public TrendType getTrendType( ) { return trendType; }
	public void setPolynomialOrder( int polynomialOrder ) { this.polynomialOrder = polynomialOrder; }
	public int getPolynomialOrder( ) { return polynomialOrder; }
	public void setCustomName( String customName ) { this.customName = customName; }
	public String getCustomName( ) { return customName; }

	@Override
	public String toString( ) { return "trend " + trendType + " " + polynomialOrder + ( customName == null ? "" : " " + customName ); }
}
