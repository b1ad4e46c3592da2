/*
 * Stand-in for an outside API (the XLSX output model): an axis of a plot; it holds its title, labels,
 * gridlines and scale settings (scale values stay null until set).
 */
package com.obvivio.spreadsheet.impl.output.charts;

public class Axis
{

	private final String kind;
	private Title title;
	private final Labels tickLabels = new Labels( );
	private final Gridlines majorGridlines = new Gridlines( ), minorGridlines = new Gridlines( );
	private boolean hidden, reversePlotOrder, axisBetweenCategories;
	private CategoryType categoryType;
	private AxisCrosses crosses;
	private Double crossesAt, minimumScale, maximumScale, majorUnit, minorUnit;
	private int logarithmicScale, tickLabelInterval, tickMarkInterval;
	private TimeUnit majorTimeUnitScale;
	private TickMarkType majorTickMark, minorTickMark;
	private TickLabelPosition tickLabelPosition;

	public Axis( String kind ) { this.kind = kind; }

	/** @return which axis of its plot this is, such as "category" or "value" */
	public String getKind( ) { return kind; }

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
	public Labels getTickLabels( ) { return tickLabels; }
	public Gridlines getMajorGridlines( ) { return majorGridlines; }
	public Gridlines getMinorGridlines( ) { return minorGridlines; }
	public void hide( ) { hidden = true; }
	public boolean isHidden( ) { return hidden; }
	public void setReversePlotOrder( boolean reverse ) { this.reversePlotOrder = reverse; }
	public boolean isReversePlotOrder( ) { return reversePlotOrder; }
	public void setAxisBetweenCategories( boolean between ) { this.axisBetweenCategories = between; }
	public boolean isAxisBetweenCategories( ) { return axisBetweenCategories; }
	public void setCategoryType( CategoryType categoryType ) { this.categoryType = categoryType; }
	public CategoryType getCategoryType( ) { return categoryType; }
	public void setCrosses( AxisCrosses crosses ) { this.crosses = crosses; }
	public AxisCrosses getCrosses( ) { return crosses; }
	public void setCrossesAt( double crossesAt ) { this.crossesAt = crossesAt; }
	public Double getCrossesAt( ) { return crossesAt; }
	public void setMinimumScale( double minimumScale ) { this.minimumScale = minimumScale; }
	public Double getMinimumScale( ) { return minimumScale; }
	public void setMaximumScale( double maximumScale ) { this.maximumScale = maximumScale; }
	public Double getMaximumScale( ) { return maximumScale; }
	public void setMajorUnit( double majorUnit ) { this.majorUnit = majorUnit; }
	public Double getMajorUnit( ) { return majorUnit; }
	public void setMinorUnit( double minorUnit ) { this.minorUnit = minorUnit; }
	public Double getMinorUnit( ) { return minorUnit; }
	/** @param base the logarithm base */
	public void setLogarithmicScale( int base ) { this.logarithmicScale = base; }
	public int getLogarithmicScale( ) { return logarithmicScale; }
	public void setMajorTimeUnitScale( TimeUnit unit ) { this.majorTimeUnitScale = unit; }
	public TimeUnit getMajorTimeUnitScale( ) { return majorTimeUnitScale; }
	public void setTickLabelInterval( int interval ) { this.tickLabelInterval = interval; }
	public int getTickLabelInterval( ) { return tickLabelInterval; }
	public void setTickMarkInterval( int interval ) { this.tickMarkInterval = interval; }
	public int getTickMarkInterval( ) { return tickMarkInterval; }
	public void setMajorTickMark( TickMarkType type ) { this.majorTickMark = type; }
	public TickMarkType getMajorTickMark( ) { return majorTickMark; }
	public void setMinorTickMark( TickMarkType type ) { this.minorTickMark = type; }
	public TickMarkType getMinorTickMark( ) { return minorTickMark; }
	public void setTickLabelPosition( TickLabelPosition position ) { this.tickLabelPosition = position; }
	public TickLabelPosition getTickLabelPosition( ) { return tickLabelPosition; }

	@Override
	public String toString( )
	{
		return kind + " axis" + ( hidden ? " (hidden)" : "" ) + ( title == null ? "" : " \"" + title + "\"" )
				+ ( minimumScale == null ? "" : " min " + minimumScale ) + ( maximumScale == null ? "" : " max " + maximumScale )
				+ ( majorUnit == null ? "" : " step " + majorUnit ) + ( logarithmicScale == 0 ? "" : " log " + logarithmicScale )
				+ ( tickLabels.getNumberFormat( ) == null ? "" : " format " + tickLabels.getNumberFormat( ) );
	}
}
