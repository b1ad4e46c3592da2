/*
 * Stand-in for an outside API (the XLSX output model): an image of an image fill; it holds its bytes and tiling.
 */
package com.obvivio.spreadsheet.impl.output.shapes;

public class Image
{

	private final byte[] data;
	private int tileX, tileY;

	public Image( byte[] data ) { this.data = data; }

	public byte[] getData( ) { return data; }
	public void setImageTile( int tileX, int tileY ) { this.tileX = tileX; this.tileY = tileY; }
	public int getTileX( ) { return tileX; }
	public int getTileY( ) { return tileY; }
}
