/*
 * Adapter factory that answers every request, whatever its arguments, with a new
 * ActuateChartScriptMenuHelper, the only type it lists.
 */
package com.obvivio.birt.chart.reportitem;

import org.eclipse.core.runtime.IAdapterFactory;

public class ActuateChartScriptMenuAdapter implements IAdapterFactory {

	@SuppressWarnings("rawtypes")
	public Object getAdapter(Object adaptableObject, Class adapterType) 
	{
		return new ActuateChartScriptMenuHelper( );
	}

	public Class[] getAdapterList() 
	{
		return new Class[]
		{ ActuateChartScriptMenuHelper.class 
		};
	}

}
