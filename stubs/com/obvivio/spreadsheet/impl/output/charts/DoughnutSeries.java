/*
 * Stand-in for an outside API (the XLSX output model): a series (ring) of a doughnut plot.
 */
package com.obvivio.spreadsheet.impl.output.charts;

public class DoughnutSeries extends DataSeries
{

	private int explosion;

	public DoughnutSeries( Value name, Values values ) { super( name, values ); }

	public void setExplosion( int explosion ) { this.explosion = explosion; }
	public int getExplosion( ) { return explosion; }
}
