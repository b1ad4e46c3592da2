/*
 * Stand-in for an outside API (a group of series of one type on one axis of a spreadsheet chart),
 * written from its callers in this project: it holds what is set.
 */
package com.f1j.chart;

/**
 * Settings shared by the series of one type on one value axis.
 */
public class ChartGroup
{

	private boolean varyColors;
	private boolean stacked;
	private boolean percent;
	private int barGapRatio;
	private int xGapRatio;
	private int startAngle;
	private int doughnutPercent;

	ChartGroup( )
	{
	}

	/**
	 * @param vary
	 *            whether each data point gets its own colour
	 */
	public void setVaryColors( boolean vary )
	{
		varyColors = vary;
	}

	public boolean isVaryColors( )
	{
		return varyColors;
	}

	public void setStacked( boolean stacked )
	{
		this.stacked = stacked;
	}

	public boolean isStacked( )
	{
		return stacked;
	}

	public void setPercent( boolean percent )
	{
		this.percent = percent;
	}

	public boolean isPercent( )
	{
		return percent;
	}

	public void setBarGapRatio( int ratio )
	{
		barGapRatio = ratio;
	}

	public int getBarGapRatio( )
	{
		return barGapRatio;
	}

	public void setXGapRatio( int ratio )
	{
		xGapRatio = ratio;
	}

	public int getXGapRatio( )
	{
		return xGapRatio;
	}

	public void setStartAngle( int angle )
	{
		startAngle = angle;
	}

	public int getStartAngle( )
	{
		return startAngle;
	}

	public void setDoughnutPercent( int percent )
	{
		doughnutPercent = percent;
	}

	public int getDoughnutPercent( )
	{
		return doughnutPercent;
	}
}
