/*
 * Opens a report design in a fresh model session and saves it under a new name, so the design is
 * written out by the current model. The session is closed even when opening or saving fails.
 */
package com.obvivio.birt.chart.reportitem;

import java.io.IOException;

import org.eclipse.birt.report.model.api.DesignEngine;
import org.eclipse.birt.report.model.api.DesignFileException;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.SessionHandle;

public class ActuateChartConverter
{

	private DesignEngine designEngine = new DesignEngine( null );

	public void convert( String oldDesign, String newDesign )
			throws DesignFileException, IOException
	{
		SessionHandle session = designEngine.newSessionHandle( null );
		try
		{
			ReportDesignHandle design = session.openDesign( oldDesign );
			design.saveAs( newDesign );
		}
		finally
		{
			// Closes every design opened in this session, including when openDesign or saveAs
			// threw.
			session.closeAll( false );
		}
	}
}
