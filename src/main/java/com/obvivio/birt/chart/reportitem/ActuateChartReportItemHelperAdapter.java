/*
 * Adapter factory that answers every request, whatever the object or requested type, with a new
 * ActuateChartReportItemHelper, the only type it lists.
 */
package com.obvivio.birt.chart.reportitem;

import org.eclipse.core.runtime.IAdapterFactory;

public class ActuateChartReportItemHelperAdapter implements IAdapterFactory
{

	@SuppressWarnings( "rawtypes" )
	public Object getAdapter( Object adaptableObject, Class adapterType )
	{
		return new ActuateChartReportItemHelper( );
	}

	public Class[] getAdapterList( )
	{
		return new Class[]{
			ActuateChartReportItemHelper.class
		};
	}

}
