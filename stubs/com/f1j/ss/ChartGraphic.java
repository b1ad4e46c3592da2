/*
 * Stand-in for an outside API (a chart drawn on a worksheet of a spreadsheet engine), written from
 * its callers in this project: it holds the title, axis titles and the series with their names and
 * value formulas, reads the numbers those formulas give, and owns the chart model.
 */
package com.f1j.ss;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.f1j.chart.ChartModel;

/**
 * A chart on a sheet. A new chart holds one series; more are appended and addressed by index. A
 * value formula is a list of constants such as <code>{1,2.5}</code> or cell references such as
 * <code>Data!$B$2:$B$9</code>, several joined by commas; a reference without a sheet name is to
 * the chart's sheet.
 */
public class ChartGraphic
{

	private static final Pattern REFERENCE = Pattern.compile( "(?:'?([^'!]+)'?!)?\\$?([A-Z]+)\\$?([0-9]+)(?::\\$?([A-Z]+)\\$?([0-9]+))?" ); //$NON-NLS-1$

	private final Sheet sheet;
	private final ChartModel chartModel = new ChartModel( this );
	private final List<SeriesData> series = new ArrayList<SeriesData>( );
	private final Map<String, String> axisTitles = new HashMap<String, String>( );
	private String title;
	private String categoryFormula = ""; //$NON-NLS-1$
	private String linkRange;
	private boolean linkRangeFlag;

	/**
	 * Creates a chart with one series on the given sheet.
	 */
	public ChartGraphic( Sheet sheet )
	{
		this.sheet = sheet;
		addSeries( );
	}

	/**
	 * @return the model of this chart, the same object on every call
	 */
	public ChartModel getChartModel( )
	{
		return chartModel;
	}

	/**
	 * @param flag
	 *            stored with the range; its meaning is not visible from the callers
	 */
	public void setLinkRange( String range, boolean flag )
	{
		linkRange = range;
		linkRangeFlag = flag;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	public String getTitle( )
	{
		return title;
	}

	public void setAxisTitle( short axisType, int axisIndex, String title )
	{
		axisTitles.put( axisType + ":" + axisIndex, title ); //$NON-NLS-1$
	}

	/**
	 * @return the title of the axis (type 0 category or X, 1 value or Y, 2 series or Z), or null
	 */
	public String getAxisTitle( short axisType, int axisIndex )
	{
		return axisTitles.get( axisType + ":" + axisIndex ); //$NON-NLS-1$
	}

	/**
	 * Appends a series named "SeriesN", N being its number.
	 */
	public void addSeries( )
	{
		SeriesData data = new SeriesData( );
		data.name = "Series" + ( series.size( ) + 1 ); //$NON-NLS-1$
		series.add( data );
	}

	public int getSeriesCount( )
	{
		return series.size( );
	}

	public void setSeriesName( int seriesIndex, String name )
	{
		series.get( seriesIndex ).name = name;
	}

	public String getSeriesName( int seriesIndex )
	{
		return series.get( seriesIndex ).name;
	}

	/**
	 * Sets the categories that every series shares.
	 */
	public void setCategoryFormula( String formula )
	{
		categoryFormula = formula;
	}

	public String getCategoryFormula( )
	{
		return categoryFormula;
	}

	public void setSeriesXValueFormula( int seriesIndex, String formula )
	{
		series.get( seriesIndex ).xValueFormula = formula;
	}

	public String getSeriesXValueFormula( int seriesIndex )
	{
		return series.get( seriesIndex ).xValueFormula;
	}

	public void setSeriesYValueFormula( int seriesIndex, String formula )
	{
		series.get( seriesIndex ).yValueFormula = formula;
	}

	public String getSeriesYValueFormula( int seriesIndex )
	{
		return series.get( seriesIndex ).yValueFormula;
	}

	public void setSeriesSizeValueFormula( int seriesIndex, String formula )
	{
		series.get( seriesIndex ).sizeValueFormula = formula;
	}

	public String getSeriesSizeValueFormula( int seriesIndex )
	{
		return series.get( seriesIndex ).sizeValueFormula;
	}

	/**
	 * @return the numbers of the series' X value formula
	 */
	public double[] getSeriesXValues( int seriesIndex )
	{
		return numbers( getSeriesXValueFormula( seriesIndex ) );
	}

	/**
	 * @return the numbers of the series' Y value formula
	 */
	public double[] getSeriesYValues( int seriesIndex )
	{
		return numbers( getSeriesYValueFormula( seriesIndex ) );
	}

	/**
	 * Reads the numbers of a value formula in order. Text, blank cells and references to unknown
	 * sheets give none.
	 */
	private double[] numbers( String formula )
	{
		List<Double> numbers = new ArrayList<Double>( );
		// A leading "=" and the braces of a constant list are dropped
		String list = formula.trim( ).replaceFirst( "^=?\\{?", "" ).replaceFirst( "\\}$", "" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		for ( String item : list.split( "," ) ) //$NON-NLS-1$
		{
			Matcher m = REFERENCE.matcher( item.trim( ) );
			if ( m.matches( ) )
			{
				Sheet source = m.group( 1 ) == null ? sheet : sheet.getBook( )
						.getSheet( m.group( 1 ) );
				int col1 = column( m.group( 2 ) );
				int row1 = Integer.parseInt( m.group( 3 ) ) - 1;
				int col2 = m.group( 4 ) == null ? col1 : column( m.group( 4 ) );
				int row2 = m.group( 5 ) == null ? row1 : Integer.parseInt( m.group( 5 ) ) - 1;
				for ( int row = row1; source != null && row <= row2; row++ )
				{
					for ( int col = col1; col <= col2; col++ )
					{
						if ( source.getValue( row, col ) instanceof Double )
						{
							numbers.add( (Double) source.getValue( row, col ) );
						}
					}
				}
			}
			else
			{
				try
				{
					numbers.add( Double.valueOf( item.trim( ) ) );
				}
				catch ( NumberFormatException e )
				{
					// text is not a number
				}
			}
		}
		double[] result = new double[numbers.size( )];
		for ( int i = 0; i < result.length; i++ )
		{
			result[i] = numbers.get( i ).doubleValue( );
		}
		return result;
	}

	/**
	 * @return the index (from 0) of a column given by its letters, such as 0 for A and 26 for AA
	 */
	private static int column( String letters )
	{
		int col = 0;
		for ( int i = 0; i < letters.length( ); i++ )
		{
			col = col * 26 + letters.charAt( i ) - 'A' + 1;
		}
		return col - 1;
	}

	/**
	 * Name and value formulas of one series.
	 */
	private static class SeriesData
	{

		String name;
		String xValueFormula = ""; //$NON-NLS-1$
		String yValueFormula = ""; //$NON-NLS-1$
		String sizeValueFormula = ""; //$NON-NLS-1$
	}
}
