/*
 * Stand-in for an outside API (the model of a spreadsheet chart), written from its callers in this
 * project: it holds chart, axis and series settings and copies of the formats it is given, finds
 * the group that holds a series, and computes automatic axis scales from the series values of its
 * chart graphic.
 */
package com.f1j.chart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.f1j.ss.ChartGraphic;

/**
 * The model behind a chart graphic. Axes are addressed by type (0 category or X, 1 value or Y, 2
 * series or Z) and index (0 primary, 1 secondary); series and data points by index. Formats are
 * copied when they are set, and getters hand out copies.
 */
public class ChartModel
{

	private final ChartGraphic graphic;
	private final ChartModel3D model3D = new ChartModel3D( );
	private final Map<String, AxisSettings> axes = new HashMap<String, AxisSettings>( );
	private final Map<Integer, SeriesSettings> series = new HashMap<Integer, SeriesSettings>( );
	private final Map<String, ChartGroup> groups = new HashMap<String, ChartGroup>( );
	private short chartType;
	private boolean threeDimensional;
	private Format chartFormat = new Format( );
	private Format plotFormat = new Format( );
	private Format chartTitleFormat = new Format( );
	private Format legendFormat = new Format( );
	private boolean legendVisible = true;
	private short legendPlacement;
	private short plotEmptyValuesType;

	/**
	 * @param graphic
	 *            the graphic whose series values give the automatic axis scales
	 */
	public ChartModel( ChartGraphic graphic )
	{
		this.graphic = graphic;
	}

	/**
	 * @return the chart itself, which creates formats
	 */
	public ChartModel getChart( )
	{
		return this;
	}

	/**
	 * @return a new format with default parts
	 */
	public Format createFormat( )
	{
		return new Format( );
	}

	public void setChartType( short type )
	{
		chartType = type;
	}

	public short getChartType( )
	{
		return chartType;
	}

	public void set3Dimensional( boolean threeDimensional )
	{
		this.threeDimensional = threeDimensional;
	}

	public boolean is3Dimensional( )
	{
		return threeDimensional;
	}

	/**
	 * @return the three-dimensional settings, or null while the chart is not three-dimensional
	 */
	public ChartModel3D getChartModel3D( )
	{
		return threeDimensional ? model3D : null;
	}

	public void setChartFormat( Format format )
	{
		chartFormat = new Format( format );
	}

	public Format getChartFormat( )
	{
		return new Format( chartFormat );
	}

	public void setPlotFormat( Format format )
	{
		plotFormat = new Format( format );
	}

	public Format getPlotFormat( )
	{
		return new Format( plotFormat );
	}

	public void setChartTitleFormat( Format format )
	{
		chartTitleFormat = new Format( format );
	}

	public Format getChartTitleFormat( )
	{
		return new Format( chartTitleFormat );
	}

	public void setLegendFormat( Format format )
	{
		legendFormat = new Format( format );
	}

	public Format getLegendFormat( )
	{
		return new Format( legendFormat );
	}

	public void setLegendVisible( boolean visible )
	{
		legendVisible = visible;
	}

	public boolean isLegendVisible( )
	{
		return legendVisible;
	}

	public void setLegendPlacement( short placement )
	{
		legendPlacement = placement;
	}

	public short getLegendPlacement( )
	{
		return legendPlacement;
	}

	public void setPlotEmptyValuesType( short type )
	{
		plotEmptyValuesType = type;
	}

	// Series

	public void setSeriesType( int seriesIndex, short type )
	{
		series( seriesIndex ).type = Short.valueOf( type );
	}

	/**
	 * @return the type set for the series, else the chart type
	 */
	public short getSeriesType( int seriesIndex )
	{
		Short type = series( seriesIndex ).type;
		return type == null ? chartType : type.shortValue( );
	}

	public void setSeriesYAxisIndex( int seriesIndex, int axisIndex )
	{
		series( seriesIndex ).yAxisIndex = axisIndex;
	}

	public int getSeriesYAxisIndex( int seriesIndex )
	{
		return series( seriesIndex ).yAxisIndex;
	}

	public void setSeriesFormat( int seriesIndex, Format format )
	{
		series( seriesIndex ).format = new Format( format );
	}

	public Format getSeriesFormat( int seriesIndex )
	{
		return new Format( series( seriesIndex ).format );
	}

	public void setDataLabelFormat( int seriesIndex, Format format )
	{
		series( seriesIndex ).dataLabelFormat = new Format( format );
	}

	public Format getDataLabelFormat( int seriesIndex )
	{
		return new Format( series( seriesIndex ).dataLabelFormat );
	}

	public void setDataPointFormat( int seriesIndex, int pointIndex, Format format )
	{
		series( seriesIndex ).pointFormats.put( Integer.valueOf( pointIndex ),
				new Format( format ) );
	}

	/**
	 * @return the format of the data point, or the series format when the point has none of its
	 *         own
	 */
	public Format getDataPointFormat( int seriesIndex, int pointIndex )
	{
		Format format = series( seriesIndex ).pointFormats.get( Integer.valueOf( pointIndex ) );
		return new Format( format == null ? series( seriesIndex ).format : format );
	}

	/**
	 * @param percent
	 *            how far the point is pulled out of the pie, in percent of the radius
	 */
	public void setDataPointExplosion( int seriesIndex, int pointIndex, int percent )
	{
		series( seriesIndex ).explosions.put( Integer.valueOf( pointIndex ),
				Integer.valueOf( percent ) );
	}

	public void set3DSeriesTopRatio( int seriesIndex, int ratio )
	{
		series( seriesIndex ).topRatio = ratio;
	}

	public void set3DSeriesNumSides( int seriesIndex, int sides )
	{
		series( seriesIndex ).numSides = sides;
	}

	/**
	 * @return the group that holds the series: one group for each series type and value axis
	 */
	public ChartGroup getChartGroup( int seriesIndex )
	{
		String key = getSeriesType( seriesIndex ) + ":" //$NON-NLS-1$
				+ series( seriesIndex ).yAxisIndex;
		ChartGroup group = groups.get( key );
		if ( group == null )
		{
			group = new ChartGroup( );
			groups.put( key, group );
		}
		return group;
	}

	/**
	 * Adds a trend line to the series.
	 * 
	 * @return the index of the new trend line within the series
	 */
	public int addTrendLine( int seriesIndex )
	{
		List<TrendLine> trendLines = series( seriesIndex ).trendLines;
		trendLines.add( new TrendLine( ) );
		return trendLines.size( ) - 1;
	}

	public int getTrendLineCount( int seriesIndex )
	{
		return series( seriesIndex ).trendLines.size( );
	}

	public void setTrendLineType( int seriesIndex, int trendLineIndex, short type )
	{
		trendLine( seriesIndex, trendLineIndex ).type = type;
	}

	public void setTrendLineOrder( int seriesIndex, int trendLineIndex, int order )
	{
		trendLine( seriesIndex, trendLineIndex ).order = order;
	}

	public void setTrendLineFormat( int seriesIndex, int trendLineIndex, Format format )
	{
		trendLine( seriesIndex, trendLineIndex ).format = new Format( format );
	}

	/**
	 * @param flag
	 *            stored with the text; its meaning is not visible from the callers
	 */
	public void setTrendLineText( int seriesIndex, int trendLineIndex, String text,
			boolean flag )
	{
		TrendLine trendLine = trendLine( seriesIndex, trendLineIndex );
		trendLine.text = text;
		trendLine.textFlag = flag;
	}

	// Axes

	public void setAxisVisible( short axisType, int axisIndex, boolean visible )
	{
		axis( axisType, axisIndex ).visible = visible;
	}

	public boolean isAxisVisible( short axisType, int axisIndex )
	{
		return axis( axisType, axisIndex ).visible;
	}

	public void setAxisFormat( short axisType, int axisIndex, Format format )
	{
		axis( axisType, axisIndex ).format = new Format( format );
	}

	public Format getAxisFormat( short axisType, int axisIndex )
	{
		return new Format( axis( axisType, axisIndex ).format );
	}

	public void setAxisTitleFormat( short axisType, int axisIndex, Format format )
	{
		axis( axisType, axisIndex ).titleFormat = new Format( format );
	}

	public Format getAxisTitleFormat( short axisType, int axisIndex )
	{
		return new Format( axis( axisType, axisIndex ).titleFormat );
	}

	public void setTickLabelPosition( short axisType, int axisIndex, short position )
	{
		axis( axisType, axisIndex ).tickLabelPosition = position;
	}

	public void setMajorTickStyle( short axisType, int axisIndex, short style )
	{
		axis( axisType, axisIndex ).majorTickStyle = style;
	}

	public void setMinorTickStyle( short axisType, int axisIndex, short style )
	{
		axis( axisType, axisIndex ).minorTickStyle = style;
	}

	public void setMajorGridVisible( short axisType, int axisIndex, boolean visible )
	{
		axis( axisType, axisIndex ).majorGridVisible = visible;
	}

	public void setMinorGridVisible( short axisType, int axisIndex, boolean visible )
	{
		axis( axisType, axisIndex ).minorGridVisible = visible;
	}

	public void setMajorGridFormat( short axisType, int axisIndex, Format format )
	{
		axis( axisType, axisIndex ).majorGridFormat = new Format( format );
	}

	public void setMinorGridFormat( short axisType, int axisIndex, Format format )
	{
		axis( axisType, axisIndex ).minorGridFormat = new Format( format );
	}

	public void setAxisScaleReversed( short axisType, int axisIndex, boolean reversed )
	{
		axis( axisType, axisIndex ).reversed = reversed;
	}

	/**
	 * @param between
	 *            whether the value axis crosses between categories
	 */
	public void setAxisScaleCrossBetween( short axisType, int axisIndex, boolean between )
	{
		axis( axisType, axisIndex ).crossBetween = between;
	}

	/**
	 * @param crossMax
	 *            whether the opposite axis crosses at the maximum of this one
	 */
	public void setAxisScaleCrossMax( short axisType, int axisIndex, boolean crossMax )
	{
		axis( axisType, axisIndex ).crossMax = crossMax;
	}

	/**
	 * @param flag
	 *            stored with the value; its meaning is not visible from the callers
	 */
	public void setAxisScaleIntersection( short axisType, int axisIndex, double value,
			boolean flag )
	{
		AxisSettings axis = axis( axisType, axisIndex );
		axis.intersection = value;
		axis.intersectionFlag = flag;
	}

	public void setAxisScaleLogarithmic( short axisType, int axisIndex, boolean logarithmic )
	{
		axis( axisType, axisIndex ).logarithmic = logarithmic;
	}

	/**
	 * @return 0 for a category scale, 1 for a linear and 2 for a logarithmic value scale; the X
	 *         axis of a scatter (8) or bubble (9) chart is a value scale
	 */
	public short getAxisScaleType( short axisType, int axisIndex )
	{
		if ( axisType == 2 || axisType == 0 && chartType != 8 && chartType != 9 )
		{
			return 0;
		}
		return axis( axisType, axisIndex ).logarithmic ? (short) 2 : (short) 1;
	}

	public void setAxisScaleAutoMinimum( short axisType, int axisIndex, boolean auto )
	{
		axis( axisType, axisIndex ).autoMinimum = auto;
	}

	public void setAxisScaleAutoMaximum( short axisType, int axisIndex, boolean auto )
	{
		axis( axisType, axisIndex ).autoMaximum = auto;
	}

	/**
	 * Sets both bounds; each is used only while its automatic flag is off.
	 */
	public void setAxisScaleValueRange( short axisType, int axisIndex, double minimum,
			double maximum )
	{
		AxisSettings axis = axis( axisType, axisIndex );
		axis.minimum = minimum;
		axis.maximum = maximum;
	}

	/**
	 * @return the minimum set for the axis or, while it is automatic, the minimum computed from
	 *         the values of the series on the axis
	 */
	public double getAxisScaleMinimum( short axisType, int axisIndex )
	{
		AxisSettings axis = axis( axisType, axisIndex );
		return axis.autoMinimum ? automaticScale( axisType, axisIndex )[0] : axis.minimum;
	}

	public void setAxisScaleAutoMajorUnit( short axisType, int axisIndex, boolean auto )
	{
		axis( axisType, axisIndex ).autoMajorUnit = auto;
	}

	public void setAxisScaleMajorUnit( short axisType, int axisIndex, double unit )
	{
		axis( axisType, axisIndex ).majorUnit = unit;
	}

	/**
	 * @return the major unit set for the axis or, while it is automatic, 1 on a category scale,
	 *         10 on a logarithmic scale, and on a linear scale the unit computed from the values
	 *         of the series on the axis
	 */
	public double getAxisScaleMajorUnit( short axisType, int axisIndex )
	{
		AxisSettings axis = axis( axisType, axisIndex );
		if ( !axis.autoMajorUnit )
		{
			return axis.majorUnit;
		}
		switch ( getAxisScaleType( axisType, axisIndex ) )
		{
			case 0 :
				return 1;
			case 2 :
				return 10;
		}
		return automaticScale( axisType, axisIndex )[1];
	}

	public void setAxisScaleAutoMinorUnit( short axisType, int axisIndex, boolean auto )
	{
		axis( axisType, axisIndex ).autoMinorUnit = auto;
	}

	public void setAxisScaleMinorUnit( short axisType, int axisIndex, double unit )
	{
		axis( axisType, axisIndex ).minorUnit = unit;
	}

	/**
	 * Computes the automatic linear scale of an axis from the values of its series (Y values of
	 * the series on a value axis, X values on the X axis): the range of the values, widened to
	 * take in zero (0 to 1 when it is empty), is split into about five steps of 1, 2 or 5 times a
	 * power of ten, and the minimum is rounded down to a whole step.
	 * 
	 * @return the minimum and the major unit
	 */
	private double[] automaticScale( short axisType, int axisIndex )
	{
		double min = 0;
		double max = 0;
		for ( int i = 0; i < graphic.getSeriesCount( ); i++ )
		{
			double[] values = new double[0];
			if ( axisType == 0 )
			{
				values = graphic.getSeriesXValues( i );
			}
			else if ( axisType == 1 && series( i ).yAxisIndex == axisIndex )
			{
				values = graphic.getSeriesYValues( i );
			}
			for ( double value : values )
			{
				min = Math.min( min, value );
				max = Math.max( max, value );
			}
		}
		if ( max == min )
		{
			max = min + 1;
		}
		double step = ( max - min ) / 5;
		double unit = Math.pow( 10, Math.floor( Math.log10( step ) ) );
		if ( unit < step )
		{
			unit *= step <= 2 * unit ? 2 : step <= 5 * unit ? 5 : 10;
		}
		return new double[]{
				Math.floor( min / unit ) * unit, unit
		};
	}

	private SeriesSettings series( int seriesIndex )
	{
		SeriesSettings settings = series.get( Integer.valueOf( seriesIndex ) );
		if ( settings == null )
		{
			settings = new SeriesSettings( );
			series.put( Integer.valueOf( seriesIndex ), settings );
		}
		return settings;
	}

	private TrendLine trendLine( int seriesIndex, int trendLineIndex )
	{
		return series( seriesIndex ).trendLines.get( trendLineIndex );
	}

	private AxisSettings axis( short axisType, int axisIndex )
	{
		String key = axisType + ":" + axisIndex; //$NON-NLS-1$
		AxisSettings settings = axes.get( key );
		if ( settings == null )
		{
			settings = new AxisSettings( );
			axes.put( key, settings );
		}
		return settings;
	}

	/**
	 * What is set for one series.
	 */
	private static class SeriesSettings
	{

		Short type;
		int yAxisIndex;
		Format format = new Format( );
		Format dataLabelFormat = new Format( );
		final Map<Integer, Format> pointFormats = new HashMap<Integer, Format>( );
		final Map<Integer, Integer> explosions = new HashMap<Integer, Integer>( );
		int topRatio;
		int numSides;
		final List<TrendLine> trendLines = new ArrayList<TrendLine>( );
	}

	/**
	 * What is set for one trend line.
	 */
	private static class TrendLine
	{

		short type;
		int order;
		Format format = new Format( );
		String text;
		boolean textFlag;
	}

	/**
	 * What is set for one axis.
	 */
	private static class AxisSettings
	{

		boolean visible = true;
		Format format = new Format( );
		Format titleFormat = new Format( );
		Format majorGridFormat = new Format( );
		Format minorGridFormat = new Format( );
		boolean majorGridVisible;
		boolean minorGridVisible;
		short majorTickStyle;
		short minorTickStyle;
		short tickLabelPosition;
		boolean reversed;
		boolean crossBetween;
		boolean crossMax;
		double intersection;
		boolean intersectionFlag;
		boolean logarithmic;
		boolean autoMinimum = true;
		boolean autoMaximum = true;
		double minimum;
		double maximum;
		boolean autoMajorUnit = true;
		double majorUnit;
		boolean autoMinorUnit = true;
		double minorUnit;
	}
}
