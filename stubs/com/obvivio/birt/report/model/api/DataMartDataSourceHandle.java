/*
 * Stand-in for an outside API (the data-mart data source handle of the report model), written
 * from its callers in this project: it holds the data mart it is given.
 */
package com.obvivio.birt.report.model.api;

import org.eclipse.birt.report.model.api.DataSourceHandle;
import org.eclipse.birt.report.model.core.DesignElement;
import org.eclipse.birt.report.model.core.Module;

/**
 * A data source that reads a data mart.
 */
public class DataMartDataSourceHandle extends DataSourceHandle
{

	private DataMartHandle dataMart;

	public DataMartDataSourceHandle( Module module, DesignElement element,
			DataMartHandle dataMart )
	{
		super( module, element );
		this.dataMart = dataMart;
	}

	/**
	 * @return the data mart, or null
	 */
	public DataMartHandle getDataMart( )
	{
		return dataMart;
	}
}
