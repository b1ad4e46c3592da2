/*
 * Stand-in for an outside API (the base exception of a spreadsheet engine), written from its
 * callers in this project.
 */
package com.f1j.util;

/**
 * An error of the spreadsheet engine.
 */
public class F1Exception extends Exception
{

	public F1Exception( String message )
	{
		super( message );
	}
}
