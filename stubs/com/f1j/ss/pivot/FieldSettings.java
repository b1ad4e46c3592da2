/*
 * Stand-in for an outside API (the settings of a pivot row or column field), written from its
 * callers in this project: it holds what is set.
 */
package com.f1j.ss.pivot;

/**
 * How the items of a row or column field are sorted. Fields hand out copies and copy what is set
 * back.
 */
public class FieldSettings extends BaseFieldSettings
{

	/**
	 * Sort directions.
	 */
	public enum EAutoSortOption
	{
		eAscending, eDescending
	}

	private String autoSortField;
	private EAutoSortOption autoSortOption;

	FieldSettings( )
	{
	}

	FieldSettings( FieldSettings source )
	{
		autoSortField = source.autoSortField;
		autoSortOption = source.autoSortOption;
	}

	/**
	 * @param fieldName
	 *            the field whose values order the items
	 */
	public void setAutoSortField( String fieldName )
	{
		autoSortField = fieldName;
	}

	public String getAutoSortField( )
	{
		return autoSortField;
	}

	public void setAutoSortOption( EAutoSortOption option )
	{
		autoSortOption = option;
	}

	/**
	 * @return the sort direction, or null when the items keep their order
	 */
	public EAutoSortOption getAutoSortOption( )
	{
		return autoSortOption;
	}
}
