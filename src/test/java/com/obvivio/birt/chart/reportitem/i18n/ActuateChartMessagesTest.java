package com.obvivio.birt.chart.reportitem.i18n;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.ibm.icu.util.ULocale;

public class ActuateChartMessagesTest
{

	@Test
	public void drillCaptionsFromBundle( )
	{
		// Drill actions are recognised by these captions, so a locale without its own texts
		// must give the same ones.
		assertEquals( "Drill Up", ActuateChartMessages.getString( ActuateChartMessages.DrillUp ) );
		assertEquals( "Drill Down",
				ActuateChartMessages.getString( ULocale.JAPAN, ActuateChartMessages.DrillDown ) );
		assertEquals( "!none!", ActuateChartMessages.getString( ULocale.JAPAN, "none" ) );
	}
}
