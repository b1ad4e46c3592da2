package com.obvivio.birt.chart.reportitem.i18n;

import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import com.ibm.icu.util.ULocale;
import com.ibm.icu.util.UResourceBundle;

/**
 * Messages of the chart report item, read from the bundle
 * com/obvivio/birt/chart/reportitem/i18n/nls.properties and its locale variants.
 */
public class ActuateChartMessages
{

	/**
	 * Message key of the caption of drill-up actions.
	 */
	public static final String DrillUp = "ActuateChartMessages_Text.DrillUp"; //$NON-NLS-1$

	/**
	 * Message key of the caption of drill-down actions.
	 */
	public static final String DrillDown = "ActuateChartMessages_Text.DrillDown"; //$NON-NLS-1$

	private static final String BUNDLE_NAME = "com.obvivio.birt.chart.reportitem.i18n.nls"; //$NON-NLS-1$

	// One bundle per locale, so a caption is the same text each time it is asked for.
	private static final Map<ULocale, ResourceBundle> hmLocaleToBundle = new HashMap<ULocale, ResourceBundle>( );

	private ActuateChartMessages( )
	{
	}

	/**
	 * Returns the message of the given key in the default locale.
	 * 
	 * @param key
	 * @return the message, or the key between '!' if it is missing
	 */
	public static String getString( String key )
	{
		return getString( ULocale.getDefault( ), key );
	}

	/**
	 * Returns the message of the given key in the given locale.
	 * 
	 * @param locale
	 *            the locale; null means the default locale
	 * @param key
	 * @return the message, or the key between '!' if it is missing
	 */
	public static String getString( ULocale locale, String key )
	{
		try
		{
			return getResourceBundle( locale == null ? ULocale.getDefault( ) : locale ).getString( key );
		}
		catch ( MissingResourceException e )
		{
			return '!' + key + '!';
		}
	}

	private static synchronized ResourceBundle getResourceBundle( ULocale locale )
	{
		ResourceBundle bundle = hmLocaleToBundle.get( locale );
		if ( bundle == null )
		{
			bundle = UResourceBundle.getBundleInstance( BUNDLE_NAME,
					locale,
					ActuateChartMessages.class.getClassLoader( ) );
			hmLocaleToBundle.put( locale, bundle );
		}
		return bundle;
	}
}
