/*
 * Stand-in for an outside API (the XLSX output model): a pivot table; it keeps its row, column and data
 * fields and finds data fields by their current name.
 */
package com.obvivio.spreadsheet.impl.output.pivot;

import java.util.ArrayList;
import java.util.List;

public class PivotTable
{

	private final List<PivotField> rowFields = new ArrayList<PivotField>( );
	private final List<PivotField> columnFields = new ArrayList<PivotField>( );
	private final List<PivotField> dataFields = new ArrayList<PivotField>( );

	public PivotField addRowField( String name ) { return add( rowFields, name ); }
	public PivotField addColumnField( String name ) { return add( columnFields, name ); }
	public PivotField addDataField( String name ) { return add( dataFields, name ); }

	private static PivotField add( List<PivotField> fields, String name )
	{
		PivotField field = new PivotField( name );
		fields.add( field );
		return field;
	}

	/**
	 * @return the data field now called name, or null
	 */
	public PivotField getDataField( String name )
	{
		for ( PivotField field : dataFields )
		{
			if ( field.getName( ) != null && field.getName( ).equals( name ) )
			{
				return field;
			}
		}
		return null;
	}

	public List<PivotField> getRowFields( ) { return rowFields; }
	public List<PivotField> getColumnFields( ) { return columnFields; }
	public List<PivotField> getDataFields( ) { return dataFields; }
}
