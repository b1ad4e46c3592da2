/*
 * Supplies the chart report item with its collaborators: the caching action renderer, a
 * presentation chosen by output format, the serializer, the report item, the two query helpers and
 * the cube evaluator. Each create method other than createSerializer returns a new object built
 * from its arguments; createSerializer ignores its argument and returns what
 * ActuateChartSerializer.instance supplies.
 */
package com.obvivio.birt.chart.reportitem;

import com.obvivio.birt.chart.serialize.ActuateChartSerializer;

import org.eclipse.birt.chart.factory.IDataRowExpressionEvaluator;
import org.eclipse.birt.chart.factory.IGroupedDataRowExpressionEvaluator;
import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.Serializer;
import org.eclipse.birt.chart.render.IActionRenderer;
import org.eclipse.birt.chart.reportitem.ChartBaseQueryHelper;
import org.eclipse.birt.chart.reportitem.ChartCubeQueryHelper;
import org.eclipse.birt.chart.reportitem.ChartReportItemFactoryBase;
import org.eclipse.birt.chart.reportitem.api.IChartReportItem;
import org.eclipse.birt.report.data.adapter.api.IModelAdapter;
import org.eclipse.birt.report.engine.api.IHTMLActionHandler;
import org.eclipse.birt.report.engine.api.script.IReportContext;
import org.eclipse.birt.report.engine.extension.ICubeResultSet;
import org.eclipse.birt.report.engine.extension.IReportItemPresentation;
import org.eclipse.birt.report.engine.extension.IReportItemPresentationInfo;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;

public class ChartReportItemFactory extends ChartReportItemFactoryBase
{

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.birt.chart.reportitem.ChartReportItemFactoryBase#createActionRenderer(org.eclipse.birt.report.model.api.DesignElementHandle,
	 *      org.eclipse.birt.report.engine.api.IHTMLActionHandler,
	 *      org.eclipse.birt.chart.factory.IDataRowExpressionEvaluator,
	 *      org.eclipse.birt.report.engine.api.script.IReportContext)
	 */
	public IActionRenderer createActionRenderer( DesignElementHandle eih,
			IHTMLActionHandler handler,
			IDataRowExpressionEvaluator evaluator,
			IReportContext context )
	{
		// Every action renderer is the caching subclass, so each one keeps its own handle cache
		// for as long as it lives.
		return new BIRTActionRendererWithCache( eih, handler, evaluator, context );
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.birt.chart.reportitem.ChartReportItemFactoryBase#createReportItemPresentation(org.eclipse.birt.report.engine.extension.IReportItemPresentationInfo)
	 */
	public IReportItemPresentation createReportItemPresentation( IReportItemPresentationInfo info )
	{
		// The comparison is exact and case-sensitive: "xls" and "xlsx" select the Excel
		// presentation, while any other string, "XLS" included, selects the default presentation;
		// a null output format throws a NullPointerException.
		if ( !info.getOutputFormat( ).equals( "xls" )
				&& !info.getOutputFormat( ).equals( "xlsx" ) )
		{
			return new ActuateChartReportItemPresentation( );
		}
		else
		{
			// Use the live chart generation when the output format is XLS/XLSX
		    return new ExcelChartReportItemPresentation( );
		}
	}
	
	/**
	 * @see org.eclipse.birt.chart.reportitem.ChartReportItemFactoryBase#createSerializer(org.eclipse.birt.report.model.api.ExtendedItemHandle)
	 */
	public Serializer createSerializer( ExtendedItemHandle eih )
	{
		// The handle is not used; the serializer comes from ActuateChartSerializer.instance.
		return ActuateChartSerializer.instance( );
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.birt.chart.reportitem.ChartReportItemFactoryBase#createChartReportItem(org.eclipse.birt.report.model.api.ExtendedItemHandle)
	 */
	public IChartReportItem createChartReportItem( ExtendedItemHandle eih )
	{
		// Wraps the extended item handle in a new report item on each call.
		return new ActuateChartReportItem( eih );
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.birt.chart.reportitem.ChartReportItemFactoryBase#createQueryHelper(org.eclipse.birt.report.model.api.ExtendedItemHandle,
	 *      org.eclipse.birt.chart.model.Chart,
	 *      org.eclipse.birt.report.data.adapter.api.IModelAdapter)
	 */
	public ChartBaseQueryHelper createQueryHelper( ExtendedItemHandle handle,
			Chart cm,
			IModelAdapter modelAdapter )
	{
		// Built from the same handle, chart model and adapter for data set queries.
		return new ActuateChartQueryHelper( handle, cm, modelAdapter );
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.birt.chart.reportitem.ChartReportItemFactoryBase#createCubeQueryHelper(org.eclipse.birt.report.model.api.ExtendedItemHandle,
	 *      org.eclipse.birt.chart.model.Chart,
	 *      org.eclipse.birt.report.data.adapter.api.IModelAdapter)
	 */
	public ChartCubeQueryHelper createCubeQueryHelper( ExtendedItemHandle handle,
			Chart cm,
			IModelAdapter modelAdapter )
	{
		// The cube counterpart of createQueryHelper, taking the same three arguments.
		return new ActuateChartCubeQueryHelper( handle, cm, modelAdapter );
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.birt.chart.reportitem.ChartReportItemFactoryBase#createCubeEvaluator(org.eclipse.birt.chart.model.Chart,
	 *      org.eclipse.birt.report.engine.extension.ICubeResultSet)
	 */
	public IGroupedDataRowExpressionEvaluator createCubeEvaluator( Chart cm,
			ICubeResultSet set )
	{
		// The result set is passed first and the chart model second.
		return new ActuateCubeResultSetEvaluator( set, cm );
	}
	
};
