/*
 * Classifies chart expressions, and extracts their level names, according to how the chart handle
 * is bound. A linked cube, a linked data set, a "bre" expression type and the base codec are
 * checked in that order. For a linked cube, classification needs a computed column set through
 * setComputedColumnHandle first. With that column, the aggregate settings decide directly, or
 * isLinkedDerivedMeasure follows the binding references to find an aggregated binding. For a
 * linked data set, every expression counts as both a dimension and a measure.
 */
package com.obvivio.birt.chart.reportitem;

import com.obvivio.birt.chart.model.BreExpressionUtil;
import com.obvivio.birt.chart.model.TypedExpressionCodec;
import com.obvivio.birt.chart.reportitem.util.ActuateChartItemUtil;
import com.obvivio.birt.chart.reportitem.util.ChartDrillUtil;
import com.obvivio.birt.data.linkeddatamodel.service.util.LinkedDataSetExprUtil;
import com.obvivio.birt.data.linkeddatamodel.service.util.MultiLevelsExpression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.birt.chart.reportitem.api.ChartReportItemHelper;
import org.eclipse.birt.report.model.api.ComputedColumnHandle;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.elements.DesignChoiceConstants;
import org.eclipse.birt.report.model.api.elements.structures.ComputedColumn;

/**
 * Expression codec that resolves level names and dimension or measure kind
 * for charts bound to linked data models or typed expressions.
 */
public class ActuateChartExpressionCodec extends TypedExpressionCodec
{

	private ExtendedItemHandle chartHandle;
	/**
	 * Stays null until setComputedColumnHandle is called; while it is null the linked cube rules
	 * are skipped and classification falls through to the later checks.
	 */
	private ComputedColumnHandle columnHandle = null;

	ActuateChartExpressionCodec( ExtendedItemHandle chartHandle )
	{
		super( );
		this.chartHandle = chartHandle;
	}

	/**
	 * @return level names list added by expression
	 */
	public String[] getLevelNames( )
	{
		// For a linked cube, the levels of every column attribute in the expression are
		// concatenated in set iteration order, so a level repeated in several attributes appears
		// more than once.
		if ( ActuateChartItemUtil.isUsingLinkedCube( this.chartHandle ) )
		{
			List<String> levels = new ArrayList<String>( );
			Set<MultiLevelsExpression> exprs = LinkedDataSetExprUtil.extractColumnAttribute( sExpr );
			for ( Iterator<MultiLevelsExpression> iter = exprs.iterator( ); iter.hasNext( ); )
			{			
				levels.addAll( iter.next( ).levels );
			}
			return levels.toArray( new String[0] );
		}else if( ActuateChartItemUtil.isUsingLinkedDataSet( this.chartHandle ) )
		{
			// For a linked data set, levels are read from the converted JavaScript form of the
			// expression.
			List<String> levels = ChartDrillUtil.LinkedDataSetDrillUtil.getLevelAttributes( convertJSExpression( true ) );
			return levels.toArray( new String[0] );
		}
		else if ( "bre".equals( sType ) )
		{
			return BreExpressionUtil.getLevelNameFromDimensionExpression( sExpr );
		}
		return super.getLevelNames( );
	}

	/**
	 * True once a referenced binding has an aggregate function or a non-empty aggregate-on list.
	 * Only the first binding name found in the map is followed, recursively; unknown names are
	 * skipped. The map is built once, when bindMap is null, and reused down the recursion.
	 */
	private boolean isLinkedDerivedMeasure( String columnExpr, String type,
			ExtendedItemHandle handle, Map<String, ComputedColumnHandle> bindMap )
	{
		Map<String, ComputedColumnHandle> bindingMap = bindMap;
		if( bindingMap == null )
		{
			 bindingMap = new HashMap<String, ComputedColumnHandle>( );
			 Iterator<ComputedColumnHandle> iter = handle.columnBindingsIterator( );
			 while( iter.hasNext( ) )
			 {
				ComputedColumnHandle cch = iter.next( );
				bindingMap.put( cch.getName( ), cch );
			 }
		} 
		// A separate codec parses the column expression so this instance's expression and type
		// stay unchanged; the cast requires the helper to return this class for the handle.
		ActuateChartExpressionCodec ec = (ActuateChartExpressionCodec) ChartReportItemHelper.instance( )
	    		.createExpressionCodec( handle );
		ec.setExpression( columnExpr );
		ec.setType( type );
		// The loop returns at the first binding name found in the map, whether or not it
		// aggregates, so later names are never examined.
		for( String bindingName : ec.getBindingNames( ) )
		{
			ComputedColumnHandle cch = bindingMap.get( bindingName );
			if( cch == null )
			{
				continue;
			}
			if( cch.getAggregateFunction( ) != null
					|| cch.getAggregateOnList( ).size( ) > 0 )
			{
				return true;
			}
			return isLinkedDerivedMeasure( cch.getExpression( ),
					cch.getExpressionProperty( ComputedColumn.EXPRESSION_MEMBER ).getType( ),
					handle,
					bindingMap );
		}
		return false;
	}
	
	@Override
	public boolean isDimensionExpresion( )
	{
		if ( ActuateChartItemUtil.isUsingLinkedCube( this.chartHandle )
				&& this.columnHandle != null )
		{
			// A column with an aggregate function or aggregate-on entries is a measure, so it is
			// never a dimension.
			boolean hasAggregate = this.columnHandle.getAggregateFunction( ) != null
					|| this.columnHandle.getAggregateOnList( ).size( ) > 0;
			if ( !hasAggregate )
			{
				// A column without an aggregate is a dimension unless its expression reaches an
				// aggregated binding through other bindings.
				return !isLinkedDerivedMeasure( getExpression( ),
						this.sType,
						this.chartHandle,
						null );
			}
			return false;
		}else if( ActuateChartItemUtil.isUsingLinkedDataSet( this.chartHandle ) )
		{
			return true;
		}
		return super.isDimensionExpresion( );
	}

	@Override
	public boolean isMeasureExpresion( )
	{
		if ( ActuateChartItemUtil.isUsingLinkedCube( this.chartHandle )
				&& this.columnHandle != null )
		{
			boolean hasAggregate = this.columnHandle.getAggregateFunction( ) != null
					|| this.columnHandle.getAggregateOnList( ).size( ) > 0;
			if ( !hasAggregate )
			{
				String type = this.columnHandle.getDataType( );
				// Only decimal, float and integer columns can be derived measures. For example, an
				// integer column whose expression references a binding with an aggregate function
				// is a measure, while a string column without an aggregate is not.
				boolean isNumber = DesignChoiceConstants.COLUMN_DATA_TYPE_DECIMAL.equals(type) || DesignChoiceConstants.COLUMN_DATA_TYPE_FLOAT.equals( type )|| DesignChoiceConstants.COLUMN_DATA_TYPE_INTEGER.equals(type);
				if( isNumber )
				{
					return isLinkedDerivedMeasure( getExpression( ),
						this.sType,
						this.chartHandle,
						null );
				}
				return false;
			}else
				return true;
		}else if( ActuateChartItemUtil.isUsingLinkedDataSet( this.chartHandle ) )
		{
			// Linked data set expressions are measures as well as dimensions, so either role can
			// be chosen.
			return true;
		}
		return super.isMeasureExpresion( );
	}

	/**
	 * Must be called before isDimensionExpresion or isMeasureExpresion for the linked cube rules
	 * to apply.
	 */
	public void setComputedColumnHandle( ComputedColumnHandle cch )
	{
		this.columnHandle = cch;
	}
}
