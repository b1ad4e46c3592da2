package com.obvivio.birt.chart.reportitem.excel;

import com.ibm.icu.util.ULocale;

/**
 * Supplies locale-specific formatting for charts written as Excel output.
 */
public interface ExcelChartHelper 
{
	/**
	 * Localizes a date-time format pattern for the given locale.
	 * @param pattern
	 * @param locale
	 * @return the localized pattern
	 */
	public String localizeDateTimeFormat( String pattern, ULocale locale );
	
}
