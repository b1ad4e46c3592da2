/*
 * Extends the standard chart report item helper so that charts bound to linked data models, linked
 * data sets or linked cubes get their cube and data set handles, expression codec, dimension
 * bindings, measure indicator and crosstab level bindings from the linked-model utilities, and
 * falls back to the superclass otherwise. Most of the work is in getAllUsedBindings, which is used
 * when a chart reads a linked data set directly. It first picks candidate bindings, then gathers
 * the expressions of the series, sort keys, triggers and filters into one set, and then follows
 * binding references recursively through pickUsedBinding. One ExpressionCodec is reused
 * throughout, so each load or decode overwrites what the previous one left in it.
 */
package com.obvivio.birt.chart.reportitem;

import com.obvivio.birt.chart.reportitem.util.ActuateChartItemUtil;
import com.obvivio.birt.chart.reportitem.util.ChartDrillUtil.DrillInfo;
import com.obvivio.birt.chart.reportitem.util.ChartDrillUtil.LinkedDataSetDrillUtil;
import com.obvivio.birt.report.model.api.LinkedDataModelCubeHandle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.birt.chart.event.StructureSource;
import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.ChartWithAxes;
import org.eclipse.birt.chart.model.ChartWithoutAxes;
import org.eclipse.birt.chart.model.component.Axis;
import org.eclipse.birt.chart.model.component.Series;
import org.eclipse.birt.chart.model.data.Query;
import org.eclipse.birt.chart.model.data.SeriesDefinition;
import org.eclipse.birt.chart.model.data.Trigger;
import org.eclipse.birt.chart.model.impl.ChartModelHelper;
import org.eclipse.birt.chart.reportitem.BIRTActionEvaluator;
import org.eclipse.birt.chart.reportitem.api.ChartItemUtil;
import org.eclipse.birt.chart.reportitem.api.ChartReportItemConstants;
import org.eclipse.birt.chart.reportitem.api.ChartReportItemHelper;
import org.eclipse.birt.chart.util.ChartExpressionUtil.ExpressionCodec;
import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.core.data.IColumnBinding;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabCellHandle;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabViewHandle;
import org.eclipse.birt.report.item.crosstab.core.de.DimensionViewHandle;
import org.eclipse.birt.report.model.api.ComputedColumnHandle;
import org.eclipse.birt.report.model.api.DataItemHandle;
import org.eclipse.birt.report.model.api.DataSetHandle;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.FilterConditionHandle;
import org.eclipse.birt.report.model.api.GridHandle;
import org.eclipse.birt.report.model.api.ListingHandle;
import org.eclipse.birt.report.model.api.ReportItemHandle;
import org.eclipse.birt.report.model.api.TableHandle;
import org.eclipse.birt.report.model.api.olap.CubeHandle;
import org.eclipse.emf.common.util.EList;

public class ActuateChartReportItemHelper extends ChartReportItemHelper
{
	public ActuateChartReportItemHelper( )
	{
		super( );
	}

	/**
	 * @param itemHandle
	 * @return the binding CubeHandle, null if no CubeHandle is used.
	 */
	public CubeHandle getBindingCubeHandle( ReportItemHandle itemHandle )
	{
		return ActuateChartItemUtil.getBindingCubeHandle( itemHandle );
	}

	/**
	 * @param itemHandle
	 *            ReportItemHandle, whose binding DataSet is being computed
	 * @return DataSetHandle, the DataSetHandle could be ExtendedItemHandle,
	 *         ReportElementHandle or OdaCubeHandle
	 */
	@Override
	public DataSetHandle getBindingDataSetHandle(ReportItemHandle itemHandle)
	{
		return ActuateChartItemUtil.getBindingDataSetHandle( itemHandle );
	}

	/**
	 * Checks if there are binding errors
	 * 
	 * @param handle
	 * @param columnBindings
	 */
	public boolean checkCubeBindings( ExtendedItemHandle handle,
			Iterator<ComputedColumnHandle> columnBindings )
	{
		return ActuateChartItemUtil.checkCubeBindings( handle, columnBindings );
	}
	
	@Override
	public ExpressionCodec createExpressionCodec( ExtendedItemHandle handle)
	{
		// loadExpression casts to this codec type when the item uses a linked data model, so any
		// codec passed back to this helper for such items must come from here.
		return new ActuateChartExpressionCodec(handle);
	}
	
	@Override
	public boolean loadExpression( ExpressionCodec exprCodec, ComputedColumnHandle cch )
	{
		// For linked data models the codec is given the computed column before the common load, so
		// exprCodec must be the subtype created by createExpressionCodec, or the cast fails.
		if (ActuateChartItemUtil.isUsingLinkedDataModel( (ReportItemHandle)cch.getElementHandle() )){
			((ActuateChartExpressionCodec)exprCodec).setComputedColumnHandle(cch);
		}
		return ChartItemUtil.loadExpression(exprCodec, cch);
	}
	
	@Override
	public ComputedColumnHandle findDimensionBinding( ExpressionCodec exprCodec, String dimName, String levelName,
			Collection<ComputedColumnHandle> bindings, ReportItemHandle itemHandle )
	{
		if ( ActuateChartItemUtil.isUsingLinkedDataModel( itemHandle ))
		{
			// Each binding is loaded through the shared helper instance rather than through this
			// object, and the first matching binding in iteration order is returned.
			for ( ComputedColumnHandle cch : bindings )
			{
				ChartReportItemHelper.instance( )
						.loadExpression( exprCodec, cch );

				String[] levelNames = exprCodec.getLevelNames( );
				if ( levelNames != null )
				{
					// The dimension name itself may be passed as the level
					// name.
					if ( ( dimName.equals( levelName ) && levelNames[0].equals( dimName ) )
							|| ( levelNames[0].equals( dimName ) && levelNames[1].equals( levelName ) ) )
					{
						return cch;
					}
				}
			}
		}
		else
		{
			return super.findDimensionBinding( exprCodec, dimName, levelName, bindings, itemHandle );
		}

		// Reached only in the linked data model branch, when no binding matched.
		return null;
	}
	
	/**
	 * Returns the bindings used by the chart, its series, triggers and
	 * filters, including the bindings they refer to.
	 * 
	 * @param cm
	 * @param handle
	 * @param validExtensionNames
	 *            valid extension name to be processed.
	 */
	public Iterator<?> getAllUsedBindings( Chart cm, ReportItemHandle handle, List<String> validExtensionNames )
	{
		String extName = null;

		if ( handle instanceof ExtendedItemHandle )
			extName = ( (ExtendedItemHandle) handle ).getExtensionName( );

		// Only an extended item whose extension name is in validExtensionNames, and which reads a
		// linked data set directly, takes the custom path below; every other handle gets the
		// superclass result.
		boolean isNonChartHandle = !validExtensionNames.contains( extName ) // an extended element but not a chart
				|| handle instanceof ListingHandle
				|| handle instanceof GridHandle;
		
		if ( isNonChartHandle
				|| !ActuateChartItemUtil.isUsingLinkedDataSetDirectly( handle ) )
		{
			return super.getAllUsedBindings( cm, handle );
		}
		
		ExpressionCodec exprCodec = ChartModelHelper.instance( )
				.createExpressionCodec( );
		List<ComputedColumnHandle> bindings = new ArrayList<>( );

		// Preprocesses all available bindings
		Map<String, ComputedColumnHandle> bindMap = new HashMap<String, ComputedColumnHandle>( );
		Iterator<?> iter = handle.columnBindingsIterator( );
		while ( iter.hasNext( ) )
		{
			ComputedColumnHandle binding = (ComputedColumnHandle) iter.next( );
			bindMap.put( binding.getName( ), binding );
		}

		// A set, so an expression shared by several series, sort keys or filters is added once and
		// decoded once in the final loop.
		Set<String> exprs = new HashSet<>( );
		
		for ( ComputedColumnHandle cch : bindMap.values( ) )
		{
			String bindingName = cch.getName( );
			ChartItemUtil.loadExpression( exprCodec, cch );

			// The expression is converted to JavaScript and decoded again so that getBindingNames
			// reports the other bindings this expression refers to.
			String jsExpr = exprCodec.convertJSExpression( true );

			exprCodec.decode( jsExpr );

			// Pick up report bindings in JS expression
			if ( exprCodec.getBindingNames( ).size( ) > 0 )
			{
				bindings.add( cch );
				exprs.add( jsExpr );
			}
			else
			{
				// Keep bindings that refer to a single data set column of another name
				try
				{
					List<?> colBindings = ExpressionUtil.extractColumnExpressions( jsExpr, ExpressionUtil.DATASET_ROW_INDICATOR );
					// Example: binding "total" that reads only the data set column "amount" is
					// kept; binding "amount" that reads column "amount" is not, nor is one that
					// reads two columns, though either can still be added later when a collected
					// expression names it. A BirtException during extraction leaves the binding
					// out of this first pass.
					if ( colBindings != null && colBindings.size( ) != 0
							&& colBindings.size( ) <= 1
							&& !bindingName.equals( ( (IColumnBinding) colBindings.get( 0 ) ).getResultSetColumnName( ) ) )
					{
						bindings.add( cch );
						exprs.add( jsExpr );
					}
				}
				catch ( BirtException e )
				{
				}
			}
		}

		// Charts with axes take the base series from the first series definition of the first
		// primary base axis and scan every orthogonal axis. Any other chart is cast to
		// ChartWithoutAxes, whose base definition nests its orthogonal series definitions. Both
		// branches expect at least one base series definition.
		if ( cm instanceof ChartWithAxes )
		{
			ChartWithAxes cwa = (ChartWithAxes) cm;

			// Get first X-axis (base axis)
			Axis axPrimaryBase = cwa.getPrimaryBaseAxes( )[0];

			// Collection of SeriesDefinitions on the Base Axis
			EList<SeriesDefinition> elSD = axPrimaryBase.getSeriesDefinitions( );

			// These are the Base SeriesDefinitions
			SeriesDefinition baseSD = elSD.get( 0 );
			addLookupForBaseSeries( baseSD, exprs );

			// Check 'lookup' expression for all orthogonal series
			Axis[] axaOrthogonal = cwa.getOrthogonalAxes( axPrimaryBase, true );
			for ( int j = 0; j < axaOrthogonal.length; j++ )
			{
				addLookupForOrthogonalSeries( axaOrthogonal[j].getSeriesDefinitions( ),
						exprs );
			}
		}
		else
		{
			ChartWithoutAxes cwoa = (ChartWithoutAxes) cm;
			EList<SeriesDefinition> elSD = cwoa.getSeriesDefinitions( );

			// These are the Base SeriesDefinitions
			SeriesDefinition baseSD = elSD.get( 0 );
			addLookupForBaseSeries( baseSD, exprs );

			addLookupForOrthogonalSeries( baseSD.getSeriesDefinitions( ), exprs );
		}

		// Check for filters of the item
		Iterator<?> filters = null;
		// Filter expressions are collected as well, so bindings that only a filter refers to are
		// still returned.
		if ( handle instanceof ExtendedItemHandle )
		{
			filters = ( (ExtendedItemHandle) handle ).filtersIterator( );
		}
		else if ( handle instanceof TableHandle )
		{
			filters = ( (TableHandle) handle ).filtersIterator( );
		}
		
		while ( filters.hasNext( ) )
		{
			FilterConditionHandle filterHandle = (FilterConditionHandle) filters.next( );
			
			ChartItemUtil.loadExpression( exprCodec, filterHandle );
			
			exprs.add( exprCodec.convertJSExpression(true) );
		}

		// Each collected expression is decoded, and each binding name it mentions is resolved,
		// together with its own dependencies, by pickUsedBinding; only extended item handles are
		// resolved this way.
		for ( String expr : exprs )
		{
			exprCodec.decode( expr );
			Iterator bindingNames = exprCodec.getBindingNames( ).iterator( );

			// Only uses bindings used by lookup expression
			while ( bindingNames.hasNext( ) )
			{
				Object name = bindingNames.next( );
				if ( handle instanceof ExtendedItemHandle )
				{
					pickUsedBinding( name,
							bindings,
							bindMap,
							exprCodec,
							(ExtendedItemHandle) handle );
				}
			}
		}

		// The order is discovery order: first-pass bindings in hash map iteration order, then the
		// bindings pulled in by references.
		return bindings.iterator( );
	}

	@Override
	public Iterator<?> getAllUsedBindings( Chart cm, ReportItemHandle handle )
	{
		// Only the standard chart extension name is accepted through this overload.
		return getAllUsedBindings( cm, handle, Arrays.asList( ChartReportItemConstants.CHART_EXTENSION_NAME ) );
	}

	/**
	 * Adds the bindings matching the drill levels of the specified expression.
	 */
	private void addDrillBindings( String expr,
			List<ComputedColumnHandle> bindings,
			Map<String, ComputedColumnHandle> bindMap,
			ExpressionCodec exprCodec,
			ExtendedItemHandle handle )
	{
		// The drill utility fills drillLevels with level expressions for the given expression,
		// wrapped as a row expression; each level is then matched against the available bindings.
		DrillInfo drillInfo = new DrillInfo( true );
		List<String> drillLevels = new ArrayList<String>( );
		drillInfo.setExpression(ExpressionUtil.createJSRowExpression(expr));
		LinkedDataSetDrillUtil.getDrillLevels( handle,
				drillInfo,
				drillLevels );

		// For each level, the scan stops at the first binding whose loaded expression equals the
		// level expression, or whose codec binding name equals the level's result set column, and
		// adds that binding if it is not already in the list.
		for ( String levelExpr : drillLevels )
		{
			IColumnBinding cb = LinkedDataSetDrillUtil.extractColumn( levelExpr );

			String columnName = cb.getResultSetColumnName( );

			for ( ComputedColumnHandle columnBinding : bindMap.values( ) )
			{
				ChartItemUtil.loadExpression( exprCodec, columnBinding );

				if ( levelExpr.equals( exprCodec.getExpression( ) ) )
				{
					if ( !bindings.contains( columnBinding ) )
					{
						bindings.add( columnBinding );
					}

					break;
				}
				else if ( columnName.equals( exprCodec.getBindingName( ) ) )
				{
					if ( !bindings.contains( columnBinding ) )
					{
						bindings.add( columnBinding );
					}
					
					break;
				}
			}
		}
	}

	/**
	 * Picks up bindings in specified expression
	 */
	private void pickUsedBinding( Object expr,
			List<ComputedColumnHandle> bindings,
			Map<String, ComputedColumnHandle> bindMap,
			ExpressionCodec exprCodec,
			ExtendedItemHandle handle )
	{
		String expression = null;
		// The name arrives either as a String or as an IColumnBinding, whose result set column
		// name is used; any other type looks up a null name.
		if ( expr instanceof String )
		{
			expression = (String) expr;
		}
		else if ( expr instanceof IColumnBinding )
		{
			IColumnBinding cb = (IColumnBinding) expr;
			expression = cb.getResultSetColumnName( );
		}

		ComputedColumnHandle cch = bindMap.get( expression );
		// The binding is added before the recursion, and bindings already picked are skipped, so a
		// cycle ends the recursion. Example: if "b" uses "a" and "a" uses "b", picking "b" adds b,
		// recurses into a and adds it, then stops at b.
		if ( cch != null && !bindings.contains( cch ) )
		{
			bindings.add( cch );

			// Loading cch overwrites the shared codec, so the binding names iterated next are
			// those of cch's own expression.
			ChartItemUtil.loadExpression( exprCodec, cch );
			for ( String bindName : exprCodec.getBindingNames( ) )
			{
				pickUsedBinding( bindName, bindings, bindMap, exprCodec, handle );
			}
		}
	}

	/**
	 * Adds the non-null expressions of the base series and its sort key to
	 * the specified set.
	 * 
	 * @param baseSD
	 * @param exprs
	 */
	private void addLookupForBaseSeries( SeriesDefinition baseSD,
			Set<String> exprs )
	{
		// Only the first data definition of the base series is used; an empty list adds nothing,
		// not even the sort key.
		final Series seBase = baseSD.getDesignTimeSeries( );
		EList<Query> elBaseSeries = seBase.getDataDefinition( );
		if ( elBaseSeries.size( ) == 0 )
		{
			return;
		}

		String baseSeriesExpression = elBaseSeries.get( 0 ).getDefinition( );
		if ( baseSeriesExpression != null )
		{
			exprs.add( baseSeriesExpression );
		}

		// Get sort expression
		String sortKey = getSortKey( baseSD );
		if ( sortKey != null )
		{
			exprs.add( sortKey );
		}
	}

	/**
	 * Adds the non-null expressions of the orthogonal series, their sort keys
	 * and triggers to the specified set.
	 * 
	 * @param lstOrthogonalSDs
	 * @param exprs
	 */
	private void addLookupForOrthogonalSeries(
			EList<SeriesDefinition> lstOrthogonalSDs, Set<String> exprs )
	{
		int k, iSize;

		iSize = lstOrthogonalSDs.size( );
		SeriesDefinition orthoSD;
		Query qOrthogonalSeriesDefinition;
		for ( k = 0; k < iSize; k++ )
		{
			orthoSD = lstOrthogonalSDs.get( k );
			// Series grouping query
			qOrthogonalSeriesDefinition = orthoSD.getQuery( );
			if ( qOrthogonalSeriesDefinition == null )
			{
				// A series definition without a query ends the scan, so the series definitions
				// after it contribute no expressions.
				return;
			}
			if ( qOrthogonalSeriesDefinition.getDefinition( ) != null )
			{
				exprs.add( qOrthogonalSeriesDefinition.getDefinition( ) );
			}

			// Get sort expression
			String ySortKey = getSortKey( orthoSD );
			if ( ySortKey != null )
			{
				exprs.add( ySortKey );
			}

			final Series seOrthogonal = orthoSD.getDesignTimeSeries( );
			EList<Query> elOrthogonalSeries = seOrthogonal.getDataDefinition( );
			// Null queries are skipped; each non-null definition of the series is added.
			for ( int i = 0; i < elOrthogonalSeries.size( ); i++ )
			{
				Query qOrthogonalSeries = elOrthogonalSeries.get( i );
				if ( qOrthogonalSeries == null )
				{
					continue;
				}
				else if ( qOrthogonalSeries.getDefinition( ) != null )
				{
					exprs.add( qOrthogonalSeries.getDefinition( ) );
				}
			}

			// Add in the Series-level Triggers
			getSeriesTriggerExpressions( seOrthogonal, exprs );
		}
	}

	/**
	 * Adds each expression that the action evaluator reports for each trigger's action on this
	 * series; triggers that yield null add nothing, and so does a null series.
	 */
	private void getSeriesTriggerExpressions( Series se, Set<String> exprs )
	{
		if ( se != null )
		{
			for ( Trigger tg : se.getTriggers( ) )
			{
				String[] expra = ( new BIRTActionEvaluator( ) ).getActionExpressions( tg.getAction( ),
						StructureSource.createSeries( se ) );
				if ( expra == null )
				{
					continue;
				}
				for ( String s : expra )
				{
					exprs.add( s );
				}
			}
		}
	}

	/**
	 * Returns null when the definition or its sort key is missing, so callers can skip it.
	 */
	private String getSortKey( SeriesDefinition sd )
	{
		return ( sd != null && sd.getSortKey( ) != null ) ? sd.getSortKey( )
				.getDefinition( ) : null;
	}
	
	@Override
	public String getMeasureExprIndicator( CubeHandle handle )
	{
		// Measures of a linked data model cube are addressed with the data set row indicator
		// instead of whatever the superclass returns.
		if (handle instanceof LinkedDataModelCubeHandle)
		{
			return ExpressionUtil.DATASET_ROW_INDICATOR;
		}

		return super.getMeasureExprIndicator( handle );
	}
	
	@Override
	public List<String> getLevelBindingNamesOfCrosstab( CrosstabViewHandle viewHandle, ReportItemHandle chartHandle )
	{
		// For linked cubes, the names are the result set columns of the data items in each level's
		// cell, walking dimensions and then levels in index order; null cells are skipped and
		// duplicate names are kept.
		if (ActuateChartItemUtil.isUsingLinkedCube( chartHandle ))
		{
			ArrayList<String> names = new ArrayList<String>( );
			for ( int i = 0; i < viewHandle.getDimensionCount( ); ++i )
			{
				DimensionViewHandle dimensionHandle = viewHandle.getDimension( i );
				dimensionHandle.availableBindings( );

				for ( int k = 0; k < dimensionHandle .getLevelCount( ); k++ )
				{
					CrosstabCellHandle cell = dimensionHandle .getLevel( k ).getCell( );
					if ( cell != null )
					{
						List<?> contents = cell.getContents( );

						for ( Object obj : contents )
						{
							if ( obj != null && obj instanceof DataItemHandle )
							{
								names.add( ( (DataItemHandle) obj ).getResultSetColumn( ) );
							}
						}
					}
				}
				
			}
			
			return names;
		}
		
		return super.getLevelBindingNamesOfCrosstab( viewHandle, chartHandle );
	}
	
}
