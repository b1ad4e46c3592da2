/*
 * Stand-in for an outside API (a colour given by its components), written from its callers in
 * this project: it holds the colour it is made from.
 */
package com.f1j.paint.color;

import java.awt.Color;

/**
 * A colour given by red, green, blue and alpha.
 */
public class CustomColor extends OfficeColor
{

	private final Color color;

	public CustomColor( Color color )
	{
		this.color = color;
	}

	public Color getColor( )
	{
		return color;
	}
}
