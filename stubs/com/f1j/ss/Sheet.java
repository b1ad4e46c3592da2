/*
 * Stand-in for an outside API (a worksheet of a spreadsheet engine), written from its callers in
 * this project: it holds the text and numbers written into its cells.
 */
package com.f1j.ss;

import java.util.HashMap;
import java.util.Map;

/**
 * A named sheet of a workbook. Rows and columns count from 0.
 */
public class Sheet
{

	private final BookModel book;
	private final String name;
	private final Map<String, Object> cells = new HashMap<String, Object>( );

	/**
	 * Creates an empty sheet and adds it to the workbook.
	 */
	public Sheet( BookModel book, String name )
	{
		this.book = book;
		this.name = name;
		book.addSheet( this );
	}

	public BookModel getBook( )
	{
		return book;
	}

	public String getName( )
	{
		return name;
	}

	public void setText( int row, int col, String text )
	{
		cells.put( row + ":" + col, text ); //$NON-NLS-1$
	}

	public void setNumber( int row, int col, double number )
	{
		cells.put( row + ":" + col, Double.valueOf( number ) ); //$NON-NLS-1$
	}

	/**
	 * @return the text (a String) or number (a Double) of the cell, or null when it is blank
	 */
	public Object getValue( int row, int col )
	{
		return cells.get( row + ":" + col ); //$NON-NLS-1$
	}

	/**
	 * @return the cell as text, empty when it is blank
	 */
	public String getText( int row, int col )
	{
		Object value = getValue( row, col );
		return value == null ? "" : value.toString( ); //$NON-NLS-1$
	}
}
