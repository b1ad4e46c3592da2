package com.obvivio.birt.chart.reportitem;

import com.obvivio.birt.chart.reportitem.excel.ExcelChartGenerator;
import com.obvivio.birt.chart.reportitem.theme.ChartThemeValueUpdater;
import com.obvivio.birt.chart.reportitem.util.ActuateChartItemUtil;

import org.eclipse.birt.chart.exception.ChartException;
import org.eclipse.birt.chart.factory.Generator;
import org.eclipse.birt.chart.factory.IDataRowExpressionEvaluator;
import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.util.ChartValueUpdater;
import org.eclipse.birt.chart.reportitem.BIRTExternalContext;
import org.eclipse.birt.chart.reportitem.BIRTMessageLookup;
import org.eclipse.birt.chart.reportitem.ChartReportItemImpl;
import org.eclipse.birt.chart.reportitem.ChartReportItemUtil;
import org.eclipse.birt.chart.style.IStyleProcessor;

/**
 * This class extends ChartReportItemPresentation for Excel,
 * to generate chart supported in Excel from the chart model
 */
public class ExcelChartReportItemPresentation extends ActuateChartReportItemPresentation
{

	/**
	 * The flag to indicate whether the current chart is supported
	 */
	private boolean bExcelChartSupported = false;
	
	/**
	 * validate the support of chart
	 */
	private final boolean isExcelChartSupported( ExcelChartGenerator ecg ) throws ChartException
	{
		// Both the service's supported image formats and the generator must accept the chart.
		return isLiveChartSupported( ) && ecg.isExcelChartSupported( modelHandle );
	}

	/**
	 * Try to generate the Excel chart object firstly, if it fails, roll-back
	 * to image generation
	 */
	protected Object generateRenderObject( IDataRowExpressionEvaluator rowAdapter,
			BIRTExternalContext externalContext,
			boolean bEmpty,
			IStyleProcessor externalProcessor )
			throws ChartException
	{
		final ExcelChartGenerator.ExcelChartOptions options = new ExcelChartGenerator.ExcelChartOptions( );

		// Pivot support is enabled only for the xls and xlsx output formats.
		options.bPivotSupported = outputFormat.equals( "xls" )
				|| outputFormat.equals( "xlsx" );
		options.bCubeUsed = ActuateChartItemUtil.getBindingCubeHandle( modelHandle ) != null;
		options.bOld = ChartReportItemUtil.isOldChartUsingInternalGroup( modelHandle,
				cm );

		// Styles and theme values are applied to a copy so cm keeps its design-time state.
		Chart runtimeCm = cm.copyInstance( );
		Generator.instance( ).prepareStyles( runtimeCm, externalProcessor );

		final ExcelChartGenerator ecg = ExcelChartGenerator.instance( outputFormat,
				runtimeCm, rtc, options );
		ecg.setReportContext( context );

		// Roll-back to image generation directly if the chart data is empty.
		bExcelChartSupported = !bEmpty && isExcelChartSupported( ecg );

		// This flag also drives getOutputType and getImageMIMEType, so those reflect the latest
		// call. Before any call, they return the inherited values.
		if ( bExcelChartSupported )
		{
			// Apply theme values
			if ( ActuateChartItemUtil.isChartJSTheme( modelHandle.getTheme( ) ) )
			{
				final ChartValueUpdater cvu = new ChartThemeValueUpdater( );
				cvu.update( runtimeCm, null );
			}
			
			// The runtime context is prepared only on the Excel path; the image fallback leaves
			// rtc to the base class.
			rtc.setActionRenderer( ChartReportItemUtil.instanceActionRenderer( modelHandle,
					ah,
					rowAdapter,
					context ) );

			// Values for XLS rendering
			rtc.setMessageLookup( new BIRTMessageLookup( context ) );
			rtc.setRightToLeftText( modelHandle.isDirectionRTL( ) );
			final ChartReportItemImpl crii = (ChartReportItemImpl) getReportItem( modelHandle );
			rtc.setRightToLeft( crii.isLayoutDirectionRTL( ) );
			rtc.setResourceFinder( crii );
			rtc.setExternalizer( crii );

			// The generator itself is returned as the render object.
			return ecg;
		}
		else
		{
			return super.generateRenderObject( rowAdapter,
					externalContext,
					bEmpty,
					externalProcessor );
		}
	}

	/**
	 * Return updated type
	 */
	public int getOutputType( )
	{
		return bExcelChartSupported ? OUTPUT_AS_UNKNOWN :
			super.getOutputType( );
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.birt.report.engine.extension.IImage#getImageMIMEType()
	 */
	public String getImageMIMEType( )
	{
		return bExcelChartSupported ? "application/vnd.ms-excel" : //$NON-NLS-1$
			super.getImageMIMEType( );
	}
	
	/**
	 * Helper method to decide whether current service supports live chart.
	 */
	private boolean isLiveChartSupported( )
	{
		// Case-sensitive lookup of "XLS" in the service's supported formats.
		return supportedImageFormats.contains( "XLS" );
	}
}
