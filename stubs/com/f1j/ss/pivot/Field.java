/*
 * Stand-in for an outside API (a field of a spreadsheet pivot range), written from its callers in
 * this project: it holds its area and copies of its settings.
 */
package com.f1j.ss.pivot;

/**
 * A field of a pivot range: a column of the source list, a data field that summarises one, or the
 * header field that stands for the data fields. Settings are handed out as copies and copied when
 * set.
 */
public class Field
{

	private final String name;
	private final boolean dataField;
	private PivotRange.EArea orientation;
	private SummaryFieldSettings summaryFieldSettings;
	private FieldSettings fieldSettings = new FieldSettings( );

	/**
	 * @param name
	 *            the name of the field, or for a data field the name of the field it sums
	 * @param orientation
	 *            the area the field is in, null if none
	 * @param dataField
	 *            whether this is the header field of the data fields
	 */
	Field( String name, PivotRange.EArea orientation, boolean dataField )
	{
		this.name = name;
		this.orientation = orientation;
		this.dataField = dataField;
		summaryFieldSettings = new SummaryFieldSettings( "Sum of " + name ); //$NON-NLS-1$
	}

	/**
	 * @return the name; for a data field its summary name
	 */
	public String getName( )
	{
		return orientation == PivotRange.EArea.data ? summaryFieldSettings.getName( ) : name;
	}

	/**
	 * @return the area the field is in, null if none
	 */
	public PivotRange.EArea getOrientation( )
	{
		return orientation;
	}

	void setOrientation( PivotRange.EArea orientation )
	{
		this.orientation = orientation;
	}

	/**
	 * @return whether this is the header field that stands for the data fields
	 */
	public boolean isDataField( )
	{
		return dataField;
	}

	public SummaryFieldSettings getSummaryFieldSettings( )
	{
		return new SummaryFieldSettings( summaryFieldSettings );
	}

	public void setSummaryFieldSettings( SummaryFieldSettings settings )
	{
		summaryFieldSettings = new SummaryFieldSettings( settings );
	}

	public FieldSettings getFieldSettings( )
	{
		return new FieldSettings( fieldSettings );
	}

	public void setFieldSettings( FieldSettings settings )
	{
		fieldSettings = new FieldSettings( settings );
	}
}
