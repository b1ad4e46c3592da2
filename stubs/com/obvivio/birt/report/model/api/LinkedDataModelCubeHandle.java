/*
 * Stand-in for an outside API (the linked-data-model cube handle of the report model): this
 * project only tells it apart from other cubes.
 */
package com.obvivio.birt.report.model.api;

import org.eclipse.birt.report.model.api.olap.CubeHandle;
import org.eclipse.birt.report.model.core.DesignElement;
import org.eclipse.birt.report.model.core.Module;

/**
 * A cube built over a linked data model.
 */
public class LinkedDataModelCubeHandle extends CubeHandle
{

	public LinkedDataModelCubeHandle( Module module, DesignElement element )
	{
		super( module, element );
	}
}
