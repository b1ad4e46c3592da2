/*
 * Adapter factory that answers every request, whatever its arguments, with a new
 * ActuateChartStyleProcessorProxy, the only type it lists.
 */
package com.obvivio.birt.chart.reportitem;

import org.eclipse.core.runtime.IAdapterFactory;

public class ActuateChartStyleProcessorAdapter implements IAdapterFactory {

	@SuppressWarnings("rawtypes")
	public Object getAdapter(Object adaptableObject, Class adapterType) 
	{
		return new ActuateChartStyleProcessorProxy( );
	}

	public Class[] getAdapterList() 
	{
		return new Class[]
		{ ActuateChartStyleProcessorProxy.class
		};
	}

}
