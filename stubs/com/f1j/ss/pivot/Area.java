/*
 * Stand-in for an outside API (an area of a spreadsheet pivot range), written from its callers in
 * this project: it places fields in order and creates the data fields of the data area.
 */
package com.f1j.ss.pivot;

import java.util.ArrayList;
import java.util.List;

/**
 * The row, column or data area of a pivot range, holding its fields in order.
 */
public class Area
{

	private final PivotRange range;
	private final PivotRange.EArea orientation;
	private final List<Field> fields = new ArrayList<Field>( );

	Area( PivotRange range, PivotRange.EArea orientation )
	{
		this.range = range;
		this.orientation = orientation;
	}

	/**
	 * Places a field after the fields of this area. In the row or column area the field leaves the
	 * area it was in. The data area instead gets a new data field that sums the given field, named
	 * "Sum of" and its name; once it holds two data fields, a "Data" header field, which stands
	 * for the data fields, appears in the row area.
	 */
	public void addField( Field field )
	{
		if ( orientation == PivotRange.EArea.data )
		{
			fields.add( new Field( field.getName( ), orientation, false ) );
			if ( fields.size( ) == 2 )
			{
				range.getArea( PivotRange.EArea.row ).addField( new Field( "Data", null, true ) ); //$NON-NLS-1$
			}
			return;
		}
		if ( field.getOrientation( ) != null )
		{
			range.getArea( field.getOrientation( ) ).fields.remove( field );
		}
		fields.add( field );
		field.setOrientation( orientation );
	}

	public int getFieldCount( )
	{
		return fields.size( );
	}

	public Field getField( int index )
	{
		return fields.get( index );
	}
}
