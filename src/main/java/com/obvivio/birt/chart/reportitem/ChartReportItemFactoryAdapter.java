/*
 * Adapts any object to a new ChartReportItemFactory, whatever adapter type is requested.
 */
package com.obvivio.birt.chart.reportitem;

import org.eclipse.core.runtime.IAdapterFactory;

public class ChartReportItemFactoryAdapter implements IAdapterFactory
{

	public Object getAdapter( Object adaptableObject, Class adapterType )
	{
		// A fresh factory is returned on every call.
		return new ChartReportItemFactory( );
	}

	public Class[] getAdapterList( )
	{
		return new Class[]{
			ChartReportItemFactory.class
		};
	}
	
}
