/*
 * Adds drill-filter handling to cube result evaluation, driven by the chart's
 * "enable.drill.filter_" extended property. first() splits that property with the cube query
 * helper's separator. It also records whether the drill edge's first dimension cursor fails to
 * advance. When it does not advance, evaluate() answers two bound expressions from named cube
 * cursor columns; otherwise next() skips rows until the first two dimension cursors share an edge
 * start. close() clears the property, so it applies to one pass.
 */
package com.obvivio.birt.chart.reportitem;

import java.util.List;

import javax.olap.OLAPException;
import javax.olap.cursor.DimensionCursor;
import javax.olap.cursor.EdgeCursor;

import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.attribute.ExtendedProperty;
import org.eclipse.birt.chart.reportitem.BIRTCubeResultSetEvaluator;
import org.eclipse.birt.chart.util.ChartUtil;
import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.report.engine.extension.ICubeResultSet;

/**
 * Cube result set evaluator for ChartCube
 * 
 */

public class ActuateCubeResultSetEvaluator extends BIRTCubeResultSetEvaluator
{
	private final Chart cm;
	
	private String[] drillExprs = null;
	private boolean bDrillDown = false;
	public ActuateCubeResultSetEvaluator( ICubeResultSet rs, Chart cm )
	{
		super( rs );
		this.cm = cm;
	}
	
	/**
	 * The sub edge cursor is used only when it carries more than one dimension cursor; otherwise
	 * the main edge cursor.
	 */
	private EdgeCursor getDrillCusor() throws OLAPException
	{
		if ( subEdgeCursor != null &&
				subEdgeCursor.getDimensionCursor( ).size( ) > 1)
		{
			return subEdgeCursor;
		}
		return mainEdgeCursor;
	}

	@Override
	public boolean first( )
	{
		boolean bFirst = super.first( );
		
		ExtendedProperty extAutoDrill = ChartUtil.getExtendedProperty( cm,
				"enable.drill.filter_" );
		if ( extAutoDrill != null && extAutoDrill.getValue( ) != null )
		{
			try
			{
				DimensionCursor dimCursor = (DimensionCursor) getDrillCusor( ).getDimensionCursor( ).get( 0 );
				
				// Probing with next() moves the cursor, so first() restores its position before
				// evaluation continues.
				bDrillDown = !dimCursor.next( );
				dimCursor.first( );
				drillExprs = extAutoDrill.getValue( ).split( ActuateChartCubeQueryHelper.SPLITOR );
			}
			catch ( OLAPException e )
			{
				logger.log( e );
			}
		}
		return bFirst;
	}

	@Override
	public Object evaluate( String expression )
	{
		if ( bDrillDown && drillExprs != null )
		{
			try
			{
				// The split values form pairs: entries 0 and 2 are matched as JS data expressions,
				// and entries 1 and 3 name the cube cursor columns returned for them.
				if ( ExpressionUtil.createJSDataExpression( drillExprs[0] ).equals( expression ) )
				{
					return cubeCursor.getObject( drillExprs[1] );
				}
				if ( ExpressionUtil.createJSDataExpression( drillExprs[2] ).equals( expression ) )
				{
					return cubeCursor.getObject( drillExprs[3] );
				}
			}
			catch ( OLAPException e )
			{
				logger.log( e );
			}	
		}
		return super.evaluate( expression );
	}
	
	@Override
	public boolean next( )
	{
		boolean bNext = super.next( );
		
		if ( bNext && drillExprs != null && !bDrillDown )
		{
			try
			{
				List<?> cursors = getDrillCusor( ).getDimensionCursor( );
				DimensionCursor dimFirstCursor = (DimensionCursor) cursors.get( 0 );
				DimensionCursor dimSecondCursor = null;
				if ( cursors.size( ) > 1 )
				{
					dimSecondCursor = (DimensionCursor) cursors.get( 1 );
				}
				// Advances the edges until both dimension cursors start at the same edge position.
				// When the sub edge is exhausted, a break is recorded at iIndex, the sub edge
				// rewinds and the main edge's advance decides the result. A negative edge start
				// ends iteration with false.
				while ( dimSecondCursor != null &&
						dimFirstCursor.getEdgeStart( ) != dimSecondCursor.getEdgeStart( ) )
				{	
					if ( subEdgeCursor != null )
					{
						if ( !hasNext( subEdgeCursor ) )
						{
							lstBreaks.add( iIndex );
							subEdgeCursor.first( );
							return hasNext( mainEdgeCursor );
						}
					}
					else
					{
						hasNext( mainEdgeCursor );
					}
					
					if ( dimFirstCursor.getEdgeStart( ) < 0 )
					{
						return false;
					}
				}
			}
			catch ( OLAPException e )
			{
				logger.log( e );
			}
			
		}
		
		return bNext;
	}
	
	@Override
	public void close( )
	{
		super.close( );
		ChartUtil.setExtendedProperty( cm,
				"enable.drill.filter_",
				null );
	}
}
