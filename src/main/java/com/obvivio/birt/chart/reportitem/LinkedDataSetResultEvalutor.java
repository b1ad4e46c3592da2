/*
 * Evaluates grouped query results for a chart whose data comes from a linked data set, extending
 * the grouped BIRT evaluator with its own marking of enabled group levels. Each constructor hands
 * its source to the parent and then indexes the item's column bindings by name.
 * updateEnabledGroupIndexes reads the value-series grouping first and the category groupings after
 * it. Their drill counts add up into one running index over the inherited faEnabledGroups array.
 */
package com.obvivio.birt.chart.reportitem;

import com.obvivio.birt.chart.reportitem.util.ChartDrillUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.chart.exception.ChartException;
import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.data.Query;
import org.eclipse.birt.chart.model.data.SeriesDefinition;
import org.eclipse.birt.chart.reportitem.BIRTGroupedQueryResultSetEvaluator;
import org.eclipse.birt.chart.reportitem.api.ChartItemUtil;
import org.eclipse.birt.chart.util.ChartUtil;
import org.eclipse.birt.data.engine.api.IGroupDefinition;
import org.eclipse.birt.data.engine.api.IResultIterator;
import org.eclipse.birt.report.engine.extension.IQueryResultSet;
import org.eclipse.birt.report.model.api.ComputedColumnHandle;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.emf.common.util.EList;

public class LinkedDataSetResultEvalutor extends BIRTGroupedQueryResultSetEvaluator
{
	/**
	 * The map is binding name to ComputedColumnHandle.
	 */
	private Map<String, ComputedColumnHandle> bindingMap;

	public LinkedDataSetResultEvalutor( IQueryResultSet resultSet,
			boolean hasAggregation, Chart cm, ExtendedItemHandle handle )
			throws ChartException
	{
		super( resultSet, hasAggregation, cm, handle );
		this.bindingMap = new HashMap<String, ComputedColumnHandle>( );
		// The map is assigned only after the parent constructor returns, so it is null for as long
		// as that constructor runs.
		initBindingMap( handle );
	}

	public LinkedDataSetResultEvalutor( IQueryResultSet resultSet,
			boolean hasAggregation, boolean isSubQuery, Chart cm,
			ExtendedItemHandle handle ) throws ChartException
	{
		super( resultSet, hasAggregation, isSubQuery, cm, handle );
		this.bindingMap = new HashMap<String, ComputedColumnHandle>( );
		initBindingMap( handle );
	}

	public LinkedDataSetResultEvalutor( IResultIterator resultIterator,
			boolean hasAggregation, boolean isSubQuery, Chart cm,
			ExtendedItemHandle handle ) throws ChartException
	{
		super( resultIterator, hasAggregation, isSubQuery, cm, handle );
		this.bindingMap = new HashMap<String, ComputedColumnHandle>( );
		initBindingMap( handle );
	}

	protected void initBindingMap( ExtendedItemHandle handle )
	{
		Iterator<ComputedColumnHandle> iter = handle.columnBindingsIterator( );
		while ( iter.hasNext( ) )
		{
			ComputedColumnHandle cch = iter.next( );
			// Bindings are keyed by name, and if two share a name the later one from the iterator
			// replaces the earlier.
			this.bindingMap.put( cch.getName( ), cch );
		}
	}

	protected void updateEnabledGroupIndexes( Chart cm,
			List<IGroupDefinition> groupDefinitions ) throws ChartException
	{
		// A fresh all-false array sized by the inherited group count; currentIndex starts at -1 so
		// that adding the first drill count lands on that grouping's last level.
		this.faEnabledGroups = new boolean[fGroupCount];
		int currentIndex = -1;

		// Mark YOptional
		List<SeriesDefinition> orthoSDs = ChartUtil.getAllOrthogonalSeriesDefinitions( cm );
		if ( orthoSDs.size( ) > 0 )
		{
			SeriesDefinition sd = orthoSDs.get( 0 );
			Query q = sd.getQuery( );
			if ( q != null
					&& q.getDefinition( ) != null
					&& !"".equals( q.getDefinition( ).trim( ) ) ) //$NON-NLS-1$
			{
				// Only the first orthogonal series definition is consulted, and only when its
				// query definition is not blank.
				int count = ChartDrillUtil.LinkedDataSetDrillUtil.getDrillCount( q.getGrouping( ),
						ChartItemUtil.isKeepCubeHierarchyOnSeries( cm ) );
				currentIndex += count;
				faEnabledGroups[currentIndex] = true;
			}
		}

		// Mark Xoptional (category groupings)
		EList<SeriesDefinition> baseSDs = ChartUtil.getBaseSeriesDefinitions( cm );
		for ( SeriesDefinition sd : baseSDs )
		{
			// Category series without a data definition add nothing to the running index.
			if ( sd.getDesignTimeSeries( ).getDataDefinition( ).isEmpty( ) )
			{
				continue;
			}
			if ( sd.getGrouping( ) != null && sd.getGrouping( ).isEnabled( ) )
			{
				int count = ChartDrillUtil.LinkedDataSetDrillUtil.getDrillCount( sd.getGrouping( ),
						ChartItemUtil.isKeepCubeHierarchyOnCategory( cm ) );
				// Indexes accumulate: a value-series drill count of 1 marks index 0, then a
				// category count of 2 moves currentIndex to 2 and marks it, so each grouping flags
				// its innermost counted level.
				currentIndex += count;
				if ( count >= 0 )
				{
					faEnabledGroups[currentIndex] = true;
				}
			}
		}
	}
}
