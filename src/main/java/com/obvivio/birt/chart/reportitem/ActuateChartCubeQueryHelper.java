/*
 * Extends the base chart cube query builder so that a chart filtered on its category or series
 * level can show the next level down. The base query is built first. Then getDimensionFilterExpr
 * decides whether one cube filter qualifies. If it does, a binding for the next level is added,
 * along with a copy of each registered measure binding aggregated on that level. All of these are
 * recorded in the inherited registries. The pairs of original and new binding names, joined by
 * SPLITOR, are stored in the chart property "enable.drill.filter_". The property
 * "enable.drill.proc_" acts as a one-shot switch that skips this step for one build.
 */
package com.obvivio.birt.chart.reportitem;

import com.obvivio.birt.chart.reportitem.util.ActuateChartItemUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.data.Query;
import org.eclipse.birt.chart.model.data.SeriesDefinition;
import org.eclipse.birt.chart.reportitem.ChartCubeQueryHelper;
import org.eclipse.birt.chart.reportitem.api.ChartCubeUtil;
import org.eclipse.birt.chart.util.ChartExpressionUtil;
import org.eclipse.birt.chart.util.ChartUtil;
import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.api.IDataQueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.olap.api.query.IBaseCubeQueryDefinition;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;
import org.eclipse.birt.data.engine.olap.api.query.IHierarchyDefinition;
import org.eclipse.birt.data.engine.olap.api.query.ILevelDefinition;
import org.eclipse.birt.data.engine.olap.api.query.IMeasureDefinition;
import org.eclipse.birt.report.data.adapter.api.IModelAdapter;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.FilterConditionElementHandle;
import org.eclipse.birt.report.model.api.olap.CubeHandle;
import org.eclipse.birt.report.model.api.olap.HierarchyHandle;
import org.eclipse.birt.report.model.api.olap.LevelHandle;

public class ActuateChartCubeQueryHelper extends ChartCubeQueryHelper
{

	public ActuateChartCubeQueryHelper( ExtendedItemHandle handle, Chart cm,
			IModelAdapter ma )
	{
		super( handle, cm, ma );
	}

	@Override
	public IBaseCubeQueryDefinition createCubeQuery( IDataQueryDefinition parent )
			throws BirtException
	{
		IBaseCubeQueryDefinition qd = super.createCubeQuery( parent );
		CubeHandle cubeHandle = handle.getCube( );
		// Only a full cube query on a chart bound to a cube is extended; otherwise the base result
		// is returned unchanged.
		if ( qd instanceof ICubeQueryDefinition && cubeHandle != null )
		{
			ICubeQueryDefinition cubeQuery = (ICubeQueryDefinition) qd;
			String expr = getDimensionFilterExpr( );
			if ( expr != null )
			{
				// The filter expression is a cube binding reference, so its binding name keys the
				// level that the base query registered for it.
				String bindingName = exprCodec.getCubeBindingName( expr, false );
				ILevelDefinition levelDef = registeredLevels.get( bindingName );
				IHierarchyDefinition hieDef = levelDef.getHierarchy( );
				// The drill only applies when the query hierarchy holds just the filtered level,
				// so exactly one deeper level is added.
				if ( hieDef.getLevels( ).size( ) == 1 )
				{
					String dimensionName = hieDef.getDimension( ).getName( );
					HierarchyHandle hh = cubeHandle.getDimension( dimensionName )
							.getDefaultHierarchy( );
					// The level's index in the cube's default hierarchy locates its child: a
					// filtered level at index 0 yields the level at index 1.
					int levelIndex = hh.getLevel( levelDef.getName( ) )
							.getIndex( );
					LevelHandle newLevelHandle = hh.getLevel( levelIndex + 1 );
					ILevelDefinition newLevelDef = hieDef.createLevel( newLevelHandle.getName( ) );
					String newDimBinding = ChartCubeUtil.createLevelBindingName( newLevelHandle );
					String newDimExpr = ChartCubeUtil.createDimensionExpression( newLevelHandle );

					IBinding colBinding = new Binding( newDimBinding );
					// The new level's data type is not looked up, so the binding accepts any type.
					colBinding.setDataType( DataType.ANY_TYPE );
					colBinding.setExpression( new ScriptExpression( newDimExpr ) );
					cubeQuery.addBinding( colBinding );
					// The property value starts as "A_@,_B" for filtered binding A and new level
					// binding B; each measure below appends "_@,_M_@,_Mdrill".
					StringBuffer propValue = new StringBuffer( bindingName
							+ SPLITOR + newDimBinding );
					// The new binding, its expression codec and its level are recorded in the same
					// registries the base helper filled, keyed by the new binding name and by the
					// level handle.
					registeredBindings.put( newDimBinding, colBinding );
					ChartExpressionUtil.ExpressionCodec ec = new ChartExpressionUtil.ExpressionCodec( );
					ec.setExpression( newDimExpr );
					registeredQueries.put( newDimBinding, ec );
					registeredLevels.put( newDimBinding, newLevelDef );
					registeredLevelHandles.put( newLevelHandle, newLevelDef );

					for ( Map.Entry<String, IMeasureDefinition> entry : registeredMeasures.entrySet( ) )
					{
						// Measures are keyed by binding name, so the same key fetches the
						// measure's registered binding.
						IBinding measureBinding = registeredBindings.get( entry.getKey( ) );

						// The copy keeps the original measure binding and adds a second one, named
						// with a "drill" suffix, that is also aggregated on the new level.
						IBinding newMeasureBinding = ActuateChartItemUtil.copyBinding( measureBinding,
								measureBinding.getBindingName( ) + "drill" );
						newMeasureBinding.addAggregateOn( newDimExpr );
						cubeQuery.addBinding( newMeasureBinding );
						propValue.append( SPLITOR )
								.append( measureBinding.getBindingName( ) )
								.append( SPLITOR )
								.append( newMeasureBinding.getBindingName( ) );
						// The copied measure binding is registered alongside the originals so
						// later lookups by its name succeed.
						registeredBindings.put( newMeasureBinding.getBindingName( ),
								newMeasureBinding );
					}

					ChartUtil.setExtendedProperty( cm,
							"enable.drill.filter_",
							propValue.toString( ) );
				}
			}
		}
		// The query is returned whether or not it was extended in place.
		return qd;
	}

	/**
	 * Returns the trimmed filter expression to drill on, or null when any condition fails: there
	 * are no cube filters, the drill switch is set, there is not exactly one value series with one
	 * query, the value or category is not a cube binding, or a non-blank series is not a cube
	 * binding.
	 */
	private String getDimensionFilterExpr( )
	{
		List<FilterConditionElementHandle> filters = getCubeFiltersFromHandle( handle );
		if ( filters.isEmpty( ) )
		{
			return null;
		}
		if ( ChartUtil.getExtendedProperty( cm, "enable.drill.proc_" ) != null )
		{
			// The drill processing flag is consumed once and cleared.
			ChartUtil.setExtendedProperty( cm,
					"enable.drill.proc_",
					null );
			// Returning null after clearing the switch skips the drill for this build only.
			return null;
		}
		List<SeriesDefinition> vsds = ChartUtil.getAllOrthogonalSeriesDefinitions( cm );
		if ( vsds.size( ) != 1 )
		{
			return null;
		}
		List<Query> queries = vsds.get( 0 )
				.getDesignTimeSeries( )
				.getDataDefinition( );
		if ( queries.size( ) != 1 )
		{
			return null;
		}
		String valueQuery = queries.get( 0 ).getDefinition( );
		if ( !exprCodec.isCubeBinding( valueQuery, false ) )
		{
			return null;
		}
		String categoryExpr = ActuateChartItemUtil.getCategoryExpression( cm );
		if ( !exprCodec.isCubeBinding( categoryExpr, false ) )
		{
			return null;
		}
		String seriesExpr = ActuateChartItemUtil.getSeriesExpression( cm );
		// A missing or blank series expression passes; only a non-blank one must be a cube
		// binding.
		if ( seriesExpr != null && seriesExpr.trim( ).length( ) > 0
				&& !exprCodec.isCubeBinding( seriesExpr, false ) )
		{
			return null;
		}

		// The first filter that matches the category or series expression decides the result; when
		// its drill check fails the loop breaks instead of trying later filters.
		for ( Iterator<FilterConditionElementHandle> iter = filters.iterator( ); iter.hasNext( ); )
		{
			FilterConditionElementHandle filter = iter.next( );

			String expr = filter.getExpr( );
			if ( expr == null || expr.length( ) <= 0 )
			{
				continue;
			}
			// Only the filter expression is trimmed, so the category and series expressions must
			// already match it without surrounding spaces.
			expr = expr.trim( );
			// The category is tested before the series, so a filter equal to both is treated as a
			// category drill.
			if ( expr.equals( categoryExpr ) )
			{
				if ( ActuateChartItemUtil.checkDrillCategoryState( cm )
						&& ActuateChartItemUtil.checkDimensionLevels( handle,
								expr,
								false ) )
				{
					return expr;
				}
				break;
			}
			if ( expr.equals( seriesExpr ) )
			{
				if ( ActuateChartItemUtil.checkDrillSeriesState( cm )
						&& ActuateChartItemUtil.checkDimensionLevels( handle,
								expr,
								false ) )
				{
					return expr;
				}
				break;
			}
		}
		return null;
	}

	/**
	 * Separates binding names inside the "enable.drill.filter_" property value.
	 */
	final static String SPLITOR = "_@,_";
}
