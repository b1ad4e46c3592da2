/*
 * Stand-in for an outside API (the XLSX output model): the data labels of a series or pie; it holds what
 * they show and where.
 */
package com.obvivio.spreadsheet.impl.output.charts;

import com.obvivio.spreadsheet.impl.output.shapes.LineFormat;

public class DataLabels extends Labels
{

	private DataLabelPosition position;
	private String separator;
	private boolean showValue, showCategoryName, showSeriesName, showPercent, showBubbleSize;
	private LineFormat leaderLines;

	public void setPosition( DataLabelPosition position ) { this.position = position; }
	public DataLabelPosition getPosition( ) { return position; }
	public void setSeparator( String separator ) { this.separator = separator; }
	public String getSeparator( ) { return separator; }
	public void setShowValue( boolean show ) { this.showValue = show; }
	public boolean isShowValue( ) { return showValue; }
	public void setShowCategoryName( boolean show ) { this.showCategoryName = show; }
	public boolean isShowCategoryName( ) { return showCategoryName; }
	public void setShowSeriesName( boolean show ) { this.showSeriesName = show; }
	public boolean isShowSeriesName( ) { return showSeriesName; }
	public void setShowPercent( boolean show ) { this.showPercent = show; }
	public boolean isShowPercent( ) { return showPercent; }
	public void setShowBubbleSize( boolean show ) { this.showBubbleSize = show; }
	public boolean isShowBubbleSize( ) { return showBubbleSize; }

	/** Adds leader lines once; later calls return the same format. */
	public LineFormat addLeaderLines( ) { return leaderLines == null ? leaderLines = new LineFormat( ) : leaderLines; }
	/** @return the leader lines, or null when none were added */
	public LineFormat getLeaderLines( ) { return leaderLines; }

	@Override
	public String toString( )
	{
		return "labels " + position + ( showValue ? " value" : "" ) + ( showCategoryName ? " category" : "" )
				+ ( showSeriesName ? " series" : "" ) + ( showPercent ? " percent" : "" ) + ( showBubbleSize ? " size" : "" );
	}
}
