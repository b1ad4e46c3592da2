/*
 * Stand-in for an outside API (the XLSX output model): a three-dimensional chart with walls, floor and rotation.
 */
package com.obvivio.spreadsheet.impl.output.charts;

import com.obvivio.spreadsheet.impl.output.shapes.ShapeFormat;

public class Chart3D extends Chart
{

	private final ShapeFormat backWall = new ShapeFormat( ), sideWall = new ShapeFormat( ), floor = new ShapeFormat( );
	private int rotationX, rotationY;

	public Chart3D( int startRow, int startColumn, int endRow, int endColumn ) { super( startRow, startColumn, endRow, endColumn ); }

	public ShapeFormat getBackWall( ) { return backWall; }
	public ShapeFormat getSideWall( ) { return sideWall; }
	public ShapeFormat getFloor( ) { return floor; }
	public void setRotationX( int rotationX ) { this.rotationX = rotationX; }
	public int getRotationX( ) { return rotationX; }
	public void setRotationY( int rotationY ) { this.rotationY = rotationY; }
	public int getRotationY( ) { return rotationY; }

	@Override
	public String toString( ) { return super.toString( ) + "\n  rotation " + rotationX + ", " + rotationY; }
}
