/*
 * Stand-in for an outside API (a spreadsheet pivot range), written from its callers in this
 * project: it holds the fields of its source list and its row, column and data areas.
 */
package com.f1j.ss.pivot;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import com.f1j.ss.Range;

/**
 * A pivot range: the fields of its source list, placed in row, column and data areas.
 */
public class PivotRange
{

	/**
	 * Areas of a pivot range.
	 */
	public enum EArea
	{
		row, column, data
	}

	private final PivotRangeDef def;
	private final List<Field> fields = new ArrayList<Field>( );
	private final Map<EArea, Area> areas = new EnumMap<EArea, Area>( EArea.class );

	PivotRange( PivotRangeDef def )
	{
		this.def = def;
		Range list = def.getDataSourceInfo( ).getList( );
		for ( int col = list.getCol1( ); col <= list.getCol2( ); col++ )
		{
			fields.add( new Field( list.getSheet( ).getText( list.getRow1( ), col ), null,
					false ) );
		}
		for ( EArea area : EArea.values( ) )
		{
			areas.put( area, new Area( this, area ) );
		}
	}

	public PivotRangeDef getPivotRangeDef( )
	{
		return def;
	}

	public Area getArea( EArea area )
	{
		return areas.get( area );
	}

	/**
	 * @return the source field, else the data field, with the given name; null if there is none
	 */
	public Field getField( String name )
	{
		for ( Field field : fields )
		{
			if ( field.getName( ).equals( name ) )
			{
				return field;
			}
		}
		Area data = getArea( EArea.data );
		for ( int i = 0; i < data.getFieldCount( ); i++ )
		{
			if ( data.getField( i ).getName( ).equals( name ) )
			{
				return data.getField( i );
			}
		}
		return null;
	}
}
