/*
 * Stand-in for an outside API (the exception a spreadsheet engine throws for a value it rejects),
 * written from its callers in this project.
 */
package com.f1j.util;

/**
 * Thrown when an argument is not valid for the object it is given to.
 */
public class InvalidArgumentException extends F1Exception
{

	public InvalidArgumentException( String message )
	{
		super( message );
	}
}
