/*
 * Stand-in for an outside API (the three-dimensional settings of a spreadsheet chart), written
 * from its callers in this project: it holds copies of the formats it is given.
 */
package com.f1j.chart;

/**
 * Walls, floor and clustering of a three-dimensional chart.
 */
public class ChartModel3D
{

	private Format wallsFormat = new Format( );
	private Format floorFormat = new Format( );
	private boolean clustered;

	ChartModel3D( )
	{
	}

	/**
	 * @return a copy of the walls format
	 */
	public Format getWallsFormat( )
	{
		return new Format( wallsFormat );
	}

	public void setWallsFormat( Format format )
	{
		wallsFormat = new Format( format );
	}

	/**
	 * @return a copy of the floor format
	 */
	public Format getFloorFormat( )
	{
		return new Format( floorFormat );
	}

	public void setFloorFormat( Format format )
	{
		floorFormat = new Format( format );
	}

	public void setClustered( boolean clustered )
	{
		this.clustered = clustered;
	}

	public boolean isClustered( )
	{
		return clustered;
	}
}
