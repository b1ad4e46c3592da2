/*
 * Stand-in for an outside API (the data-mart handle of the report model), written from its
 * callers in this project: it holds the data sets of the mart.
 */
package com.obvivio.birt.report.model.api;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.report.model.api.DataSetHandle;

/**
 * A data mart: a named group of data sets.
 */
public class DataMartHandle
{

	private final List<DataSetHandle> dataSets = new ArrayList<DataSetHandle>( );

	public DataMartHandle( List<DataSetHandle> dataSets )
	{
		this.dataSets.addAll( dataSets );
	}

	/**
	 * @return every data set of the mart
	 */
	public List<DataSetHandle> getAllDataSets( )
	{
		return dataSets;
	}
}
