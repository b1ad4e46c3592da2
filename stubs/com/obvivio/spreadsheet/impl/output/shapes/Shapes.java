/*
 * Stand-in for an outside API (the XLSX output model): the shapes of a worksheet; it creates charts and
 * keeps them listed.
 */
package com.obvivio.spreadsheet.impl.output.shapes;

import java.util.ArrayList;
import java.util.List;

import com.obvivio.spreadsheet.impl.output.charts.Chart;
import com.obvivio.spreadsheet.impl.output.charts.Chart2D;
import com.obvivio.spreadsheet.impl.output.charts.Chart3D;

public class Shapes
{

	private final List<Chart> charts = new ArrayList<Chart>( );

	public Chart2D addChart2D( int startRow, int startColumn, int endRow, int endColumn )
	{
		Chart2D chart = new Chart2D( startRow, startColumn, endRow, endColumn );
		charts.add( chart );
		return chart;
	}

	public Chart3D addChart3D( int startRow, int startColumn, int endRow, int endColumn )
	{
		Chart3D chart = new Chart3D( startRow, startColumn, endRow, endColumn );
		charts.add( chart );
		return chart;
	}

	/** @return the charts created, in order */
	public List<Chart> getCharts( ) { return charts; }
}
