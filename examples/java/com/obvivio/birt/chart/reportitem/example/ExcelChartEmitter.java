package com.obvivio.birt.chart.reportitem.example;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.content.IDataContent;
import org.eclipse.birt.report.engine.content.IForeignContent;
import org.eclipse.birt.report.engine.content.IImageContent;
import org.eclipse.birt.report.engine.content.IReportContent;
import org.eclipse.birt.report.engine.content.IRowContent;
import org.eclipse.birt.report.engine.emitter.ContentEmitterAdapter;
import org.eclipse.birt.report.engine.emitter.EmitterUtil;
import org.eclipse.birt.report.engine.emitter.IEmitterServices;
import org.eclipse.birt.report.engine.ir.DataItemDesign;
import org.eclipse.birt.report.engine.ir.ReportItemDesign;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;

import com.f1j.chart.ChartModel;
import com.f1j.ss.BookModel;
import com.f1j.ss.ChartGraphic;
import com.f1j.ss.Range;
import com.f1j.ss.Sheet;
import com.f1j.ss.pivot.Area;
import com.f1j.ss.pivot.PivotRange;
import com.f1j.util.F1Exception;
import com.ibm.icu.util.ULocale;
import com.obvivio.birt.chart.reportitem.excel.ExcelChartGenerator;
import com.obvivio.birt.chart.reportitem.excel.ExcelChartHelper;
import com.obvivio.birt.chart.reportitem.excel.ExcelChartResultSet;
import com.obvivio.birt.chart.reportitem.excel.XlsChartGenerator;
import com.obvivio.birt.chart.reportitem.excel.XlsxChartGenerator;
import com.obvivio.spreadsheet.impl.output.Worksheet;
import com.obvivio.spreadsheet.impl.output.charts.Chart;
import com.obvivio.spreadsheet.impl.output.pivot.PivotField;
import com.obvivio.spreadsheet.impl.output.pivot.PivotTable;

/**
 * The part of a spreadsheet emitter (xlsx and xls) that a native Excel chart needs, and no more.
 * It writes the rows of the report's table into a data sheet (the binding names in its first row,
 * one row for each table row below), and for each chart whose render object is the
 * ExcelChartGenerator it makes the emitter's calls on the stand-ins of stubs/ with an
 * ExcelChartResultSet over those cells. What the chart then holds is written as text into the
 * render's output. A chart that falls back to an image is written as its MIME type and size.
 */
public class ExcelChartEmitter extends ContentEmitterAdapter
{

	/**
	 * The name of the data sheet that the ranges point at.
	 */
	private static final String DATA = "Data";

	/**
	 * The bytes of the last image chart received.
	 */
	private static byte[] image;

	private String format;
	private PrintWriter out;

	/**
	 * The binding names, in the order of the data sheet's columns.
	 */
	private final List<String> columns = new ArrayList<String>( );

	/**
	 * The table rows, as values by binding name.
	 */
	private final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>( );

	/**
	 * The values of the current row, null until its first data item.
	 */
	private Map<String, Object> row;

	/**
	 * The charts received, with their report items; drawn once every row is written.
	 */
	private final Map<ExcelChartGenerator, ExtendedItemHandle> charts = new LinkedHashMap<ExcelChartGenerator, ExtendedItemHandle>( );

	/**
	 * @return the bytes of the last image chart that an emitter of this class received, or null
	 */
	public static byte[] getImage( )
	{
		return image;
	}

	public void initialize( IEmitterServices services ) throws BirtException
	{
		format = services.getRenderOption( ).getOutputFormat( );
		out = new PrintWriter( new OutputStreamWriter( EmitterUtil.getOuputStream( services,
				"report." + format ), StandardCharsets.UTF_8 ) );
	}

	public String getOutputFormat( )
	{
		return format;
	}

	public void startRow( IRowContent content )
	{
		row = null;
	}

	public void startData( IDataContent data )
	{
		String binding = ( (DataItemDesign) data.getGenerateBy( ) ).getBindingColumn( );
		if ( !columns.contains( binding ) )
		{
			columns.add( binding );
		}
		if ( row == null )
		{
			row = new LinkedHashMap<String, Object>( );
			rows.add( row );
		}
		row.put( binding, data.getValue( ) );
	}

	public void startForeign( IForeignContent foreign )
	{
		if ( foreign.getRawValue( ) instanceof ExcelChartGenerator )
		{
			charts.put( (ExcelChartGenerator) foreign.getRawValue( ),
					(ExtendedItemHandle) ( (ReportItemDesign) foreign.getGenerateBy( ) ).getHandle( ) );
		}
	}

	public void startImage( IImageContent content )
	{
		image = content.getData( );
		out.println( "image " + content.getMIMEType( ) + ", " + image.length + " bytes" );
	}

	public void end( IReportContent report ) throws BirtException
	{
		for ( Map.Entry<ExcelChartGenerator, ExtendedItemHandle> chart : charts.entrySet( ) )
		{
			try
			{
				draw( chart.getKey( ), chart.getValue( ) );
			}
			catch ( F1Exception e )
			{
				throw new BirtException( "com.obvivio.birt.chart.reportitem.example", e.toString( ), (Object[]) null, e ); //$NON-NLS-1$
			}
		}
		out.close( );
	}

	/**
	 * Makes the emitter's calls on the generator of one chart and writes what the chart holds.
	 */
	private void draw( ExcelChartGenerator ecg, ExtendedItemHandle handle )
			throws BirtException, F1Exception
	{
		ecg.setUp( new ExcelChartHelper( ) {

			public String localizeDateTimeFormat( String pattern, ULocale locale )
			{
				// The sheet takes the pattern as it is.
				return pattern;
			}
		} );
		out.println( "chart " + handle.getName( ) + " (" + format + "), bindings "
				+ new TreeSet<String>( ecg.getUsedBindings( ) ) + ", embedded data "
				+ ecg.isEmbeddedDataUsed( ) + ", pivot chart " + ecg.isPivotChart( ) );
		out.println( "  sheet " + DATA + ": " + columns );
		for ( Map<String, Object> values : rows )
		{
			out.println( "    " + values.values( ) );
		}
		ExcelChartResultSet resultSet = new SheetResultSet( handle );
		if ( ecg instanceof XlsxChartGenerator )
		{
			XlsxChartGenerator xlsx = (XlsxChartGenerator) ecg;
			Chart chart = xlsx.createExcelChart( new Worksheet( ), 0, 0, 17, 7 );
			if ( rows.isEmpty( ) )
			{
				xlsx.formatEmptyChart( chart );
			}
			else
			{
				xlsx.formatChart( chart, resultSet );
			}
			out.println( "  " + chart );
			if ( ecg.isPivotChart( ) )
			{
				PivotTable pivot = new PivotTable( );
				xlsx.formatPivotTable( handle, pivot );
				out.println( "  pivot table: rows " + pivot.getRowFields( ) + ", columns "
						+ pivot.getColumnFields( ) );
				for ( PivotField field : pivot.getDataFields( ) )
				{
					out.println( "    data " + field + ": " + field.getFunction( ) );
				}
			}
		}
		else
		{
			XlsChartGenerator xls = (XlsChartGenerator) ecg;
			BookModel book = new BookModel( );
			Sheet data = new Sheet( book, DATA );
			for ( int col = 0; col < columns.size( ); col++ )
			{
				data.setText( 0, col, columns.get( col ) );
				for ( int row = 0; row < rows.size( ); row++ )
				{
					Object value = rows.get( row ).get( columns.get( col ) );
					if ( value instanceof Number )
					{
						data.setNumber( row + 1, col, ( (Number) value ).doubleValue( ) );
					}
					else if ( value != null )
					{
						data.setText( row + 1, col, value.toString( ) );
					}
				}
			}
			ChartGraphic chart = new ChartGraphic( new Sheet( book, "Chart" ) );
			if ( rows.isEmpty( ) )
			{
				xls.formatEmptyChart( chart );
			}
			else
			{
				xls.formatExcelChart( chart, resultSet );
			}
			print( chart );
			if ( ecg.isPivotChart( ) )
			{
				PivotRange pivot = xls.generatePivotRange( handle,
						book,
						new Sheet( book, "Pivot" ),
						new Range( data, 0, 0, rows.size( ), columns.size( ) - 1 ) );
				for ( PivotRange.EArea area : PivotRange.EArea.values( ) )
				{
					Area fields = pivot.getArea( area );
					for ( int i = 0; i < fields.getFieldCount( ); i++ )
					{
						out.println( "  pivot " + area + " field \"" + fields.getField( i ).getName( ) + "\""
								+ ( area == PivotRange.EArea.data ? ": "
										+ fields.getField( i ).getSummaryFieldSettings( ).getFunction( ) : "" ) );
					}
				}
			}
		}
	}

	/**
	 * Writes what an xls chart holds: type, titles, axes, legend, categories and series.
	 */
	private void print( ChartGraphic chart )
	{
		ChartModel model = chart.getChartModel( );
		out.println( "  ChartGraphic type " + model.getChartType( ) + ( model.is3Dimensional( ) ? " 3D" : "" )
				+ "\n  title: " + chart.getTitle( )
				+ "\n  legend " + ( model.isLegendVisible( ) ? "placement " + model.getLegendPlacement( ) : "(hidden)" )
				+ "\n  category axis \"" + chart.getAxisTitle( (short) 0, 0 ) + "\" format "
				+ model.getAxisFormat( (short) 0, 0 ).number( ).getCustomFormatLocal( )
				+ "\n  value axis \"" + chart.getAxisTitle( (short) 1, 0 ) + "\" format "
				+ model.getAxisFormat( (short) 1, 0 ).number( ).getCustomFormatLocal( )
				+ "\n  categories " + chart.getCategoryFormula( ) );
		for ( int i = 0; i < chart.getSeriesCount( ); i++ )
		{
			out.println( "    series \"" + chart.getSeriesName( i ) + "\" "
					+ chart.getSeriesYValueFormula( i ) + " = "
					+ Arrays.toString( chart.getSeriesYValues( i ) ) + ", fill #"
					+ Integer.toHexString( model.getSeriesFormat( i ).fill( ).getForeColor( ) ) );
		}
	}

	/**
	 * The rows of the data sheet: a binding's column from its second row on.
	 */
	private class SheetResultSet extends ExcelChartResultSet
	{

		SheetResultSet( ExtendedItemHandle chartHandle )
		{
			super( chartHandle );
		}

		public long getRowCount( )
		{
			return rows.size( );
		}

		/**
		 * @return a range such as Data!$B$2:$B$4; an end row of -1 is the last row
		 */
		public String getDataRange( String expr, long startRow, long endRow )
		{
			String column = String.valueOf( (char) ( 'A' + columns.indexOf( expr ) ) );
			long end = endRow < 0 ? rows.size( ) - 1 : endRow;
			return DATA + "!$" + column + "$" + ( startRow + 2 ) + ":$" + column + "$" + ( end + 2 );
		}

		/**
		 * The table is written without groups, so the rows from baseBreak to the last are one
		 * group.
		 */
		public long[] getGroupBreaks( long baseBreak, int groupLevel )
		{
			return new long[]{
					baseBreak, rows.size( ) - 1
			};
		}
	}
}
