/*
 * Stand-in for an outside API (the data-mart data set handle of the report model), written from
 * its callers in this project: it holds the data object and the data-mart source it is given.
 */
package com.obvivio.birt.report.model.api;

import org.eclipse.birt.report.model.api.DataSetHandle;
import org.eclipse.birt.report.model.api.DataSourceHandle;
import org.eclipse.birt.report.model.core.DesignElement;
import org.eclipse.birt.report.model.core.Module;

/**
 * A data set of a data mart; its data object names another data set of the same mart.
 */
public class DataMartDataSetHandle extends DataSetHandle
{

	private String dataObject;
	private DataMartDataSourceHandle dataSource;

	public DataMartDataSetHandle( Module module, DesignElement element,
			String dataObject, DataMartDataSourceHandle dataSource )
	{
		super( module, element );
		this.dataObject = dataObject;
		this.dataSource = dataSource;
	}

	/**
	 * @return the name of the data set this one stands for
	 */
	public String getDataObject( )
	{
		return dataObject;
	}

	public DataSourceHandle getDataSource( )
	{
		return dataSource;
	}
}
