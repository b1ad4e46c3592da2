/*
 * Base for result sets that feed charts exported to Excel: subclasses supply row counts, data
 * ranges and group breaks. The shared code maps a binding name to a group position in the table
 * the chart handle is bound to, counting that table's groups in order.
 */
package com.obvivio.birt.chart.reportitem.excel;

import java.util.Iterator;

import org.eclipse.birt.chart.reportitem.api.ChartItemUtil;
import org.eclipse.birt.chart.util.ChartExpressionUtil;
import org.eclipse.birt.report.model.api.ComputedColumnHandle;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.TableGroupHandle;
import org.eclipse.birt.report.model.api.TableHandle;

public abstract class ExcelChartResultSet 
{
	private final ExtendedItemHandle eih;
	
	public ExcelChartResultSet( ExtendedItemHandle chartHandle )
	{
		eih = chartHandle;
	}
	
	/** 
	 * @return the total number of rows in the underlying data set
	 */
	abstract public long getRowCount( );
	
	abstract public String getDataRange( String expr, long startRow, long endRow );
	
	/** 
	 * @param groupLevel the x-axis group level
	 * @return the group break rows
	 */			
	abstract public long[] getGroupBreaks( long baseBreak, int groupLevel );
	
	public String getDataRange( String expr )
	{
		// Delegates with start row 0 and end row -1, leaving each subclass to decide what that
		// span covers.
		return getDataRange( expr, 0, -1 );
	}
	
	public int getGroupLevelOfXValue( String exprBindingName, ChartExpressionUtil.ExpressionCodec exprCodec )
	{
		// Yields 0 when the chart is not bound to a table or no group key matches, the same value
		// as a match on the first group.
		if ( eih.getDataBindingReference() instanceof TableHandle ) {
			TableHandle table = (TableHandle)eih.getDataBindingReference();
			Iterator i = table.getGroups().iterator();
			int counter = 0;
			while(i.hasNext()) {
				TableGroupHandle tableGroup = (TableGroupHandle)i.next();
				// Each group key expression is turned into a full binding name before it is
				// compared with exprBindingName.
				String groupKey = exprCodec.getFullBindingName( tableGroup.getKeyExpr() );
				if( groupKey.equals( exprBindingName ) ) {
					return counter;
				}
				counter++;
			}
		}
		return 0;
	}	

	public int getGroupLevelOfYValue( String exprBindingName, ChartExpressionUtil.ExpressionCodec exprCodec )
	{
		if ( eih.getDataBindingReference() instanceof TableHandle )
		{
			String aggregateOnKey = null;
			Iterator<ComputedColumnHandle> iterator = ChartItemUtil.getAllColumnBindingsIterator( eih );
			while ( iterator.hasNext() )
			{
				ComputedColumnHandle cch = iterator.next();
				// Only the first binding with this name is used; its aggregate-on group name picks
				// the level, so aggregateOn year with groups region then year gives 1.
				if (cch.getName().equals( exprBindingName ))
				{
					aggregateOnKey = cch.getAggregateOn();
					break;
				}
			}
			
			if (aggregateOnKey!=null)
			{
				TableHandle table = (TableHandle)eih.getDataBindingReference();
				Iterator i = table.getGroups().iterator();
				int counter = 0;
				while(i.hasNext()) {
					TableGroupHandle tableGroup = (TableGroupHandle)i.next();
					if( tableGroup.getName().equals( aggregateOnKey ) ) {
						return counter;
					}
					counter++;
				}
			}
		}
		return 0;
	}	

}
