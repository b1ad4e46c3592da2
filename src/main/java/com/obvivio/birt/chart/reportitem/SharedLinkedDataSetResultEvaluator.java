/*
 * Finds the highest flat level position on a cube edge that an expression refers to, for linked
 * data set charts built on the shared cube evaluator. The expression is split into binding names,
 * and each name is resolved through the cube binding map to its own expression. The first name in
 * that expression selects a dimension, and positions count across the edge's dimensions in map
 * order.
 */
package com.obvivio.birt.chart.reportitem;

import com.obvivio.birt.chart.model.BreExpressionUtil;
import com.obvivio.birt.chart.reportitem.util.ChartDrillUtil;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.impl.ChartModelHelper;
import org.eclipse.birt.chart.reportitem.SharedCubeResultSetEvaluator;
import org.eclipse.birt.chart.util.ChartExpressionUtil;
import org.eclipse.birt.chart.util.ChartUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.olap.api.ICubeQueryResults;
import org.eclipse.birt.data.engine.olap.api.query.IBaseCubeQueryDefinition;
import org.eclipse.birt.data.engine.olap.api.query.IEdgeDefinition;
import org.eclipse.birt.report.engine.extension.ICubeResultSet;

public class SharedLinkedDataSetResultEvaluator extends
		SharedCubeResultSetEvaluator
{

	public SharedLinkedDataSetResultEvaluator( ICubeQueryResults qr,
			IBaseCubeQueryDefinition queryDefinition, Chart cm ) throws BirtException
	{
		super( qr, queryDefinition, cm );
	}
	
	public SharedLinkedDataSetResultEvaluator( ICubeResultSet rs, Chart cm )
	{
		super( rs, cm );
	}

	protected int findInnerLevelIndex( String expr, IEdgeDefinition edge,
			Map<String, String> cubeBindingMap )
	{
		// Stays -1 for an empty expression or when no binding name is found among the levels.
		int index = -1;
		if ( ChartUtil.isEmpty( expr ) )
			return index;
		
		// The cast requires getDimLevelsNames to return a LinkedHashMap, whose insertion order
		// gives the dimension order used for offsets.
		LinkedHashMap<String, List<String>> dimLevelMaps = (LinkedHashMap<String, List<String>>)getDimLevelsNames( edge );
		ChartExpressionUtil.ExpressionCodec exprCodec = ChartModelHelper.instance( )
				.createExpressionCodec( );
		Collection<String> bindingNames = exprCodec.getBindingNames( expr );

		for ( String bindName : bindingNames )
		{
			String cubeBindingExpr = cubeBindingMap.get( bindName );
			if ( cubeBindingExpr == null )
				continue;

			Object[] lNames = null;
			exprCodec.decode( cubeBindingExpr );
			// Expressions of type bre are read with BreExpressionUtil, and every other type goes
			// through the drill helper's level attributes.
			if ( "bre".equals( exprCodec.getType( ) ) ) //$NON-NLS-1$
			{
				lNames = BreExpressionUtil.extractBindingNameList(exprCodec.getExpression( ) ).toArray();
			}
			else
			{
				List<String> names = ChartDrillUtil.LinkedDataSetDrillUtil.getLevelAttributes( exprCodec.getExpression( ) );
				lNames = names
						.toArray( new String[0] );
			}

			// Example: dimension A has 2 levels and B has 3; if the first name is B and bindName
			// is at position 1 in B's list, the result is 2 + 1 = 3, and the largest such value
			// over all binding names is kept.
			int offset = 0;
			for ( Map.Entry<String, List<String>> dimLevels : dimLevelMaps.entrySet( ) )
			{
				List<String> levelNames = dimLevels.getValue( );
				if ( !lNames[0].equals( dimLevels.getKey( ) ) )
				{
					offset += levelNames.size( );
					continue;
				}
				int levelIndex = levelNames.indexOf( bindName );
				if ( levelIndex >= 0 && levelIndex + offset > index )
				{
					index = levelIndex + offset;
				}
			}
		}

		return index;
	}

}
