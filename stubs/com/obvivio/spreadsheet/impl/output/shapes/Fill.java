/*
 * Stand-in for an outside API (the XLSX output model): the fill of a shape or line; it keeps the last
 * fill set (type "none", "solid", "gradient", "image" or "auto", null until set) and its data.
 */
package com.obvivio.spreadsheet.impl.output.shapes;

import com.obvivio.spreadsheet.impl.output.drawing.Color;

public class Fill
{

	private String type;
	private Color color;
	private int opacity;
	private GradientFill gradient;
	private Image image;

	public void setNoFill( ) { set( "none", null, 0, null, null ); }
	public void setAutoFill( ) { set( "auto", null, 0, null, null ); }
	public void setSolid( Color color, int opacity ) { set( "solid", color, opacity, null, null ); }
	public void setGradientFill( GradientFill gradient ) { set( "gradient", null, 0, gradient, null ); }
	public void setImageFill( Image image ) { set( "image", null, 0, null, image ); }

	private void set( String type, Color color, int opacity, GradientFill gradient, Image image )
	{
		this.type = type;
		this.color = color;
		this.opacity = opacity;
		this.gradient = gradient;
		this.image = image;
	}

	public String getType( ) { return type; }
	public Color getColor( ) { return color; }
	/** @return the opacity in percent of a solid fill */
	public int getOpacity( ) { return opacity; }
	public GradientFill getGradient( ) { return gradient; }
	public Image getImage( ) { return image; }

	@Override
	public String toString( ) { return "solid".equals( type ) ? color + " " + opacity + "%" : "gradient".equals( type ) ? String.valueOf( gradient ) : String.valueOf( type ); }
}
