/*
 * Stand-in for an outside API (the exception of a spreadsheet engine for a feature an object does
 * not support), written from its callers in this project, which also throw it themselves.
 */
package com.f1j.drawing;

import com.f1j.util.F1Exception;

/**
 * Thrown when an object does not support a feature.
 */
public class UnsupportedFeatureException extends F1Exception
{

	/**
	 * The reason code: the object does not support the feature.
	 */
	public static final int eNotSupportedByObject = 1;

	private final int reason;

	public UnsupportedFeatureException( int reason )
	{
		super( "Feature not supported (reason " + reason + ")" ); //$NON-NLS-1$ //$NON-NLS-2$
		this.reason = reason;
	}

	public int getReason( )
	{
		return reason;
	}
}
