/*
 * Fills in value formats for a chart's data point labels, legend and axes from the column hints of
 * the data set bound to the report item. It also applies report item themes to the chart model.
 * processDataSetStyle resolves each chart binding through the item's computed columns down to a
 * data set column name. It looks that column up in the data set, or in the datamart data set named
 * by its data object. It then turns the hint's pattern into a chart format specifier, but only
 * where the chart has none yet. updateChart reads the theme's custom values, and the outputFormat
 * and themeName fields override the handle's output property and theme.
 */
package com.obvivio.birt.chart.reportitem;

import com.obvivio.birt.chart.reportitem.theme.ChartTheme;
import com.obvivio.birt.chart.reportitem.theme.ChartThemeUtil;
import com.obvivio.birt.chart.reportitem.theme.ChartThemeValueUpdater;
import com.obvivio.birt.chart.reportitem.util.ActuateChartItemUtil;
import com.obvivio.birt.chart.reportitem.util.ActuateChartReportItemConstants;
import com.obvivio.birt.report.model.api.DataMartDataSetHandle;
import com.obvivio.birt.report.model.api.DataMartDataSourceHandle;
import com.obvivio.birt.report.model.api.DataMartHandle;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.birt.chart.exception.ChartException;
import org.eclipse.birt.chart.log.ILogger;
import org.eclipse.birt.chart.log.Logger;
import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.ChartWithAxes;
import org.eclipse.birt.chart.model.attribute.DataPointComponent;
import org.eclipse.birt.chart.model.attribute.DataPointComponentType;
import org.eclipse.birt.chart.model.attribute.DataType;
import org.eclipse.birt.chart.model.attribute.ExtendedProperty;
import org.eclipse.birt.chart.model.attribute.FormatSpecifier;
import org.eclipse.birt.chart.model.attribute.impl.JavaDateFormatSpecifierImpl;
import org.eclipse.birt.chart.model.attribute.impl.JavaNumberFormatSpecifierImpl;
import org.eclipse.birt.chart.model.attribute.impl.StringFormatSpecifierImpl;
import org.eclipse.birt.chart.model.component.Axis;
import org.eclipse.birt.chart.model.component.Series;
import org.eclipse.birt.chart.model.data.Query;
import org.eclipse.birt.chart.model.data.SeriesDefinition;
import org.eclipse.birt.chart.model.data.SeriesGrouping;
import org.eclipse.birt.chart.model.impl.ChartModelHelper;
import org.eclipse.birt.chart.reportitem.ChartStyleProcessorProxy;
import org.eclipse.birt.chart.reportitem.api.ChartItemUtil;
import org.eclipse.birt.chart.reportitem.api.ChartReportItemConstants;
import org.eclipse.birt.chart.reportitem.api.ChartReportItemHelper;
import org.eclipse.birt.chart.util.ChartExpressionUtil;
import org.eclipse.birt.chart.util.ChartUtil;
import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.format.DateFormatter;
import org.eclipse.birt.core.format.NumberFormatter;
import org.eclipse.birt.report.model.api.ColumnHintHandle;
import org.eclipse.birt.report.model.api.ComputedColumnHandle;
import org.eclipse.birt.report.model.api.DataSetHandle;
import org.eclipse.birt.report.model.api.DataSourceHandle;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.ReportItemHandle;
import org.eclipse.birt.report.model.api.ReportItemThemeHandle;
import org.eclipse.birt.report.model.api.elements.DesignChoiceConstants;
import org.eclipse.birt.report.model.api.elements.structures.FormatValue;
import org.xml.sax.SAXException;

/**
 * Proxy class of ChartStyleProcessor, used to load chart theme within report
 * design
 * 
 */
public class ActuateChartStyleProcessorProxy extends ChartStyleProcessorProxy
{

	protected static final ILogger logger = Logger.getLogger( "com.obvivio.birt.chart.reportitem/trace" );
	/**
	 * Set through setOutputFormat; when non-null it replaces the handle's output property in
	 * isJSOutput and is compared case-sensitively.
	 */
	private String outputFormat = null;
	/**
	 * Set through setThemeName; when non-null the theme is looked up by this name instead of taken
	 * from the handle.
	 */
	private String themeName = null;
	
	/**
	 * setHandle and updateChart cast chartValueUpdater to ChartThemeValueUpdater, which holds
	 * because it is assigned here.
	 */
	public ActuateChartStyleProcessorProxy( )
	{
		//always use local private instance for Actuate
		chartValueUpdater = new ChartThemeValueUpdater( );
	}
	
	/**
	 * Does nothing when the item has no binding data set. Every assignment below is guarded by a
	 * null check on the existing specifier, so formats already set in the chart design always win
	 * over column hint formats.
	 */
	public void processDataSetStyle( Chart cm )
	{
		DataSetHandle dataSet = ChartReportItemHelper.instance( )
				.getBindingDataSetHandle( (ReportItemHandle) handle );
		if ( dataSet == null )
		{
			return;
		}
		
		FormatInfo category = null;
		Map<SeriesDefinition, FormatInfo> sdFormatMap = new HashMap<SeriesDefinition, FormatInfo>( ); 
		Map<Axis, FormatInfo> yaxesFormatMap = new HashMap<Axis, FormatInfo>( );
		FormatInfo yoption = null;
		
		ChartExpressionUtil.ExpressionCodec exprCodec = ChartModelHelper.instance( )
				.createExpressionCodec( );
		
		// BIRT ENGINE-Specific code for master/detail datasets, where in 'table binding' mode the user has defined the bound
		// columns as a second-level master/child dataset (of the same datamart); notice that in this case the binding column
		// names could differ from the column names in the first-level parent dataset, thus we need to refer to "Format-Info".
		DataSetHandle orgDataSet = getDataSetHandle( dataSet );
		
		// Indexes the item's bindings by name so that binding references found in chart
		// expressions can be resolved to their computed columns; a later binding with the same
		// name replaces an earlier one.
		Map<String, ComputedColumnHandle> cchMap = new HashMap<String, ComputedColumnHandle>( );
		Iterator<?> iter = ( (ExtendedItemHandle) handle ).getAvailableBindings( );
		while ( iter.hasNext( ) )
		{
			ComputedColumnHandle cch = (ComputedColumnHandle) iter.next( );
			cchMap.put( cch.getName( ), cch );
		}
		
		// Categories
		String[] exprs = ChartUtil.getCategoryExpressions( cm );
		// Only the first category expression is used; if it is not a binding reference, category
		// stays null and neither base-value labels nor the X axis get a column format.
		if ( exprs != null && exprs.length > 0 )
		{	
			String baseExpr = exprs[0];
			exprCodec.decode( baseExpr );
			// Process only bound-columns
			if ( exprCodec.isBinding( false ) )
			{
				category = getFormatInfo( getDataSetColumnInfo( exprCodec.getBindingName( ), cchMap, exprCodec ), orgDataSet );
			}
		}
				
		// Base series
		setCategoryFormat( category );
		
		// Orthogonal series
		if ( cm instanceof ChartWithAxes )
		{
			ChartWithAxes cwa = (ChartWithAxes) cm;
			Axis xAxis = cwa.getAxes( ).get( 0 );
			boolean isValidFormat = true;
			// isValidFormat is declared outside this loop, so once any series fails validation,
			// this axis and all later axes get no axis format.
			for (Axis yAxis : xAxis.getAssociatedAxes( ))
			{
				boolean hasAxisFormat = true;
				FormatInfo axisFormat = null;
				// Series on axes with hidden labels or an explicit axis format are not collected
				// here, so their orthogonal-value labels are later given no column format.
				if ( yAxis.getLabel( ).isVisible( ) && yAxis.getFormatSpecifier( ) == null )
				{
					String sameExpr = null;
					for (SeriesDefinition sd : yAxis.getSeriesDefinitions( ))
					{
						if ( !hasExpressionDefined(sd) )
						{
							continue;
						}
						
						String expr = sd.getDesignTimeSeries( )
								.getDataDefinition( )
								.get( 0 ).getDefinition( );
						exprCodec.decode( expr );
						if ( exprCodec.isBinding( false ) )
						{
							FormatInfo fi = getFormatInfo( getDataSetColumnInfo( exprCodec.getBindingName( ), cchMap, exprCodec ), orgDataSet );
							boolean isValid = validateColumnDataType(cm, sd, fi);
							if (isValid)
							{
								sdFormatMap.put(sd, fi);
							}
							if ( isValidFormat )
							{
								isValidFormat = isValid;
							}
							
							// Example: two series both bound to row["Sales"] keep the first
							// series' format for the axis; row["Sales"] followed by row["Cost"]
							// clears hasAxisFormat and the axis gets none.
							if ( sameExpr == null )
							{
								// record sd with first Y-axis expr
								sameExpr = expr;
								axisFormat = fi;
							}
							else if ( !expr.equals( sameExpr ) )
							{
								// if there are different Y-axis expr use default non-number format
								hasAxisFormat = false;
							}
						}
					}
				}
				
				// axisFormat is null when no series on the axis was a resolvable binding, in which
				// case the axis is left out of the map and later receives a null specifier.
				if ( hasAxisFormat && axisFormat != null && isValidFormat )
				{
					yaxesFormatMap.put( yAxis, axisFormat );
				}
			}
		}
		else
		{
			// Charts without axes have no axis formats to collect, so only per-series formats are
			// gathered, with the same type validation.
			for ( SeriesDefinition sd : ChartUtil.getAllOrthogonalSeriesDefinitions( cm ) )
			{
				if ( !hasExpressionDefined(sd) )
				{
					continue;
				}
				
				String expr = sd.getDesignTimeSeries( )
							.getDataDefinition( )
							.get( 0 ).getDefinition( );
				exprCodec.decode( expr );
				if ( exprCodec.isBinding( false ) )
				{
					FormatInfo fi = getFormatInfo( getDataSetColumnInfo( exprCodec.getBindingName( ), cchMap, exprCodec ), orgDataSet );
					boolean isValid = validateColumnDataType( cm, sd, fi);
					if ( isValid )
					{
						sdFormatMap.put( sd, fi );
					}
				}
			}
		}
		// Options
		exprs = ChartUtil.getYOptoinalExpressions( cm );
		// The optional Y grouping format feeds series-value labels and the legend. It is skipped
		// only when the expression is date-time and the first value series also has a grouping
		// with both type and unit set.
		if ( exprs != null && exprs.length > 0 )
		{
			exprCodec.decode( exprs[0] );
			if ( exprCodec.isBinding( false) )
			{
				boolean isDateOptionalY = false;
				boolean hasDefaultOptionalYGroup = false;
				if ( handle instanceof ReportItemHandle )
				{
					DataType dt = ChartItemUtil.getExpressionDataType( exprs[0],
							(ReportItemHandle) handle );
					isDateOptionalY = ( DataType.DATE_TIME_LITERAL == dt );
				}
				
				// get(0) requires the chart to have at least one orthogonal series definition.
				SeriesGrouping sg = ChartUtil.getAllOrthogonalSeriesDefinitions( cm )
						.get( 0 ).getQuery( ).getGrouping( );
				hasDefaultOptionalYGroup = sg != null && sg.isSetGroupType( )
						&& sg.isSetGroupingUnit( );

				if ( !isDateOptionalY || !hasDefaultOptionalYGroup )
				{
					yoption = getFormatInfo( getDataSetColumnInfo( exprCodec.getBindingName( ), cchMap, exprCodec ), orgDataSet );
				}
			}
		}
		
		// Non-null only for an enabled category grouping. In that case base-value labels and the X
		// axis are not given the column format.
		FormatSpecifier defaultCategoryFormatter = getDefaultCategoryGrouping( cm );
		for ( SeriesDefinition sd : ChartUtil.getAllOrthogonalSeriesDefinitions( cm ) )
		{
			for ( Series series : sd.getRunTimeSeries( ) )
			{
				if ( series.getLabel( ).isVisible( ) )
				{
					for ( DataPointComponent dpc : series.getDataPoint( )
							.getComponents( ) )
					{
						// Component types: BASE_VALUE takes the category format, ORTHOGONAL_VALUE
						// the series' own value format, SERIES_VALUE the optional Y format. A
						// missing entry sets null, which leaves the component unformatted.
						if ( dpc.getType( ).getValue( ) == DataPointComponentType.BASE_VALUE )
						{
							// set the category format only when the category has no default grouping format
							if ( dpc.getFormatSpecifier( ) == null 
									&& defaultCategoryFormatter == null 
									)
							{
								dpc.setFormatSpecifier( convertToFormatSpecifier( category ) );
							}
						}
						else if ( dpc.getType( ).getValue( ) == DataPointComponentType.ORTHOGONAL_VALUE )
						{
							if ( dpc.getFormatSpecifier( ) == null )
							{
								dpc.setFormatSpecifier( convertToFormatSpecifier( sdFormatMap.get(sd) ) );
							}
						}
						else if ( dpc.getType( ).getValue( ) == DataPointComponentType.SERIES_VALUE )
						{
							if ( dpc.getFormatSpecifier( ) == null )
							{
								dpc.setFormatSpecifier( convertToFormatSpecifier( yoption ) );
							}
						}
					}
				}
			}
		}
		
		// The legend takes the optional Y format, so it gets a null specifier when there is no
		// optional Y binding or it was skipped above.
		if (cm.getLegend( ).getFormatSpecifier() == null)
		{
			cm.getLegend( ).setFormatSpecifier( convertToFormatSpecifier( yoption ) );
		}
		
		if ( cm instanceof ChartWithAxes )
		{
			ChartWithAxes cwa = (ChartWithAxes) cm;
			Axis xAxis = cwa.getAxes( ).get( 0 );
			if ( xAxis.getLabel( ).isVisible( ) &&
					xAxis.getFormatSpecifier( ) == null &&
					defaultCategoryFormatter == null
					)
			{
				xAxis.setFormatSpecifier( convertToFormatSpecifier( category ) );
			}
			
			for (Axis yAxis : xAxis.getAssociatedAxes( ))
			{
				if ( yAxis.getLabel( ).isVisible( ) && yAxis.getFormatSpecifier( ) == null )
				{
					yAxis.setFormatSpecifier( convertToFormatSpecifier( yaxesFormatMap.get( yAxis ) ) );
				}
			}
		}
	}
	
	/**
	 * Rejects missing column info outright. It also rejects the column format when
	 * ChartUtil.isMagicAggregate accepts the series' aggregate and the column type is date, time,
	 * date-time or string. Any other aggregate keeps the format. If the aggregate lookup throws,
	 * the error is logged and a null aggName is passed on.
	 */
	private boolean validateColumnDataType(Chart cm, SeriesDefinition valueSD, FormatInfo fi)
	{
		if ( fi == null )
		{
			return false;
		}
		
		String aggName = null;
		try
		{
			aggName = ChartUtil.getAggregateFuncExpr( valueSD,
					ChartUtil.getCategorySeriesDefinition( cm ),
					valueSD.getDesignTimeSeries( )
							.getDataDefinition( )
							.get( 0 ) );
		}
		catch ( ChartException e )
		{
			logger.log( e );
		}
		
		boolean isMagicAggregate = ChartUtil.isMagicAggregate( aggName );
		if (isMagicAggregate)
				{
			return !(DesignChoiceConstants.COLUMN_DATA_TYPE_DATE.equals(fi.dataType)
					|| DesignChoiceConstants.COLUMN_DATA_TYPE_TIME.equals(fi.dataType) 
					|| DesignChoiceConstants.COLUMN_DATA_TYPE_DATETIME.equals(fi.dataType)
					|| DesignChoiceConstants.COLUMN_DATA_TYPE_STRING.equals(fi.dataType));
		}
		return true;
	}

	/**
	 * Guards the get(0).getDefinition() calls in processDataSetStyle: true only when the
	 * design-time series exists and its first data definition holds a non-null expression.
	 */
	private boolean hasExpressionDefined( SeriesDefinition sd )
	{
		return sd.getDesignTimeSeries( ) != null
				&& sd.getDesignTimeSeries( )
						.getDataDefinition( )
						.size( ) > 0
				&& sd.getDesignTimeSeries( )
						.getDataDefinition( )
						.get( 0 ).getDefinition( ) != null;
	}

	/**
	 * Picks the specifier kind from the binding's data type. Integer, decimal and float become a
	 * Java number format built from NumberFormatter's format code, but the general-number category
	 * returns null. Date, time and date-time become a Java date format from DateFormatter's code.
	 * Any other type uses the raw pattern as a string format. A null info, value format or pattern
	 * yields null.
	 */
	private FormatSpecifier convertToFormatSpecifier( FormatInfo fi )
	{
		if ( fi == null || fi.formatValue == null )
		{
			return null;
		}
		
		FormatValue format = fi.formatValue;
		String dataType = fi.dataType;
		
		if ( format.getPattern( ) != null )
		{
			if ( DesignChoiceConstants.COLUMN_DATA_TYPE_INTEGER.equals( dataType )
					|| DesignChoiceConstants.COLUMN_DATA_TYPE_DECIMAL.equals( dataType )
					|| DesignChoiceConstants.COLUMN_DATA_TYPE_FLOAT.equals( dataType ) )
			{	
				if ( DesignChoiceConstants.NUMBER_FORMAT_TYPE_GENERAL_NUMBER.equals( format.getCategory( ) ) )
				{
					return null;
				}
				return JavaNumberFormatSpecifierImpl.create( new NumberFormatter( format.getPattern( ) ).getFormatCode( ) );
			}
			else if ( DesignChoiceConstants.COLUMN_DATA_TYPE_DATETIME.equals( dataType )
					|| DesignChoiceConstants.COLUMN_DATA_TYPE_DATE.equals( dataType )
					|| DesignChoiceConstants.COLUMN_DATA_TYPE_TIME.equals( dataType ))
			{
				return JavaDateFormatSpecifierImpl.create( new DateFormatter( format.getPattern( ) ).getFormatCode( ) );				
			}
			else
			{
				return StringFormatSpecifierImpl.create( format.getPattern( ) );
			} 
		}
		return null;
	}
	
	/**
	 * Returns the first column hint whose column name equals columnInfo[0], else null. The value
	 * format comes from the hint, while the data type comes from columnInfo[1], the binding's
	 * type.
	 */
	private FormatInfo getFormatInfo( String[] columnInfo, DataSetHandle dataset )
	{
		if ( columnInfo == null || dataset == null )
		{
			return null;
		}
		Iterator<ColumnHintHandle> hintIterator = dataset.columnHintsIterator( );
		while ( hintIterator.hasNext( ) )
		{
			ColumnHintHandle columnHint = hintIterator.next( );
			if ( columnInfo[0].equals( columnHint.getColumnName( ) ) )
			{
				FormatInfo fi = new FormatInfo();
				fi.formatValue = columnHint.getValueFormat( );
				fi.dataType = columnInfo[1];
				return fi;
			}
		}
		return null;
	}
	
	/**
	 * Resolves a binding to {data set column name, binding data type}. It loads the binding's
	 * expression into the shared codec, converting a "bre" typed expression to JavaScript first,
	 * and extracts a row column name. When there is none, it recurses on the binding the
	 * expression refers to. The codec's previous contents are overwritten, so callers read what
	 * they need from it before this call.
	 */
	private String[] getDataSetColumnInfo( String bindingName, Map<String, ComputedColumnHandle> bindingMap, ChartExpressionUtil.ExpressionCodec exprCodec )
	{
		if (bindingName == null )
			return null;
		ComputedColumnHandle cch = bindingMap.get( bindingName );
		if (cch == null)
			return null;
		
		ChartItemUtil.loadExpression( exprCodec, cch );		
		String name = null;
		try
		{
			String expression = exprCodec.getExpression( );
			if (exprCodec.getType( ).equals( "bre" ) )
			{
				expression = exprCodec.convertJSExpression( true );
			}
			name = ExpressionUtil.getColumnName( expression );
		}
		catch ( BirtException e )
		{
			logger.log( e );
		}
		if ( name != null )
		{
			return new String[]{name, cch.getDataType( )};
		}
		// A binding whose expression refers to itself ends the recursion with null.
		if ( bindingName.equals( exprCodec.getBindingName( ) ) )
		{
			return null;
		}
		return getDataSetColumnInfo( exprCodec.getBindingName( ), bindingMap, exprCodec );
	}
	
	/**
	 * Returns the end DataSet design handle, since in a master/detail datamart
	 * we need to search in the child-sets for those DataValue columns having
	 * explicit formatting in a multi-layer datamart dataset.
	 * 
	 * 
	 * @param dataset
	 *            datasetHandle
	 * @return active dataset
	 */
	private DataSetHandle getDataSetHandle( DataSetHandle dataset )
	{
		// Keeps the given data set unless it is a datamart data set with both a data object and a
		// datamart. A data object that names no data set in the datamart yields null, which makes
		// every getFormatInfo call return null.
		DataSetHandle linkedDataSetHandle = dataset;
		
		if ( dataset instanceof DataMartDataSetHandle )
		{
			String dataObj = getDataObject( dataset ); // it's a parent-dataset defined within first-level datamart
			DataMartHandle dataMartHandle = getDataMart( dataset );
			if ( dataObj != null && dataMartHandle != null )
			{
				linkedDataSetHandle = getDataMartDataSet( dataObj,
						dataMartHandle );
			}
		}
		return linkedDataSetHandle;
	}
	
	// for master-detail datamart datasets
	private String getDataObject( DataSetHandle dataset )
	{
		if ( dataset instanceof DataMartDataSetHandle )
		{
			return ( (DataMartDataSetHandle) dataset ).getDataObject( );
		}
		return null;
	}
	
	// for master-detail datamart datasets
	private DataMartHandle getDataMart( DataSetHandle dataset )
	{
		if ( dataset instanceof DataMartDataSetHandle )
		{
			DataSourceHandle source = ( (DataMartDataSetHandle) dataset ).getDataSource( );
			// The unconditional cast throws ClassCastException if the data set's source is not a
			// datamart data source.
			return ( (DataMartDataSourceHandle) source ).getDataMart( );
		}
		return null;
	}
	
	// for master-detail datamart datasets
	private DataSetHandle getDataMartDataSet( String name,
			DataMartHandle dataMartHandle )
	{
		List<DataSetHandle> dataSets = getAllDataSet( dataMartHandle );
		for (DataSetHandle dataset : dataSets)
		{
			if ( name.equals( dataset.getName( ) ) )
			{
				return dataset;
			}
		}
		return null;
	}
	
	// for master-detail datamart datasets
	private List<DataSetHandle> getAllDataSet( DataMartHandle dataMartHandle )
	{
		if ( dataMartHandle == null )
		{
			return Collections.emptyList( );
		}
		return dataMartHandle.getAllDataSets( );
	}

	/**
	 * A chart-model theme supplies the base chart passed to the updater, and its client script is
	 * copied as the theme client script property. A JS theme is applied only for JS output and
	 * copies its JS chart theme and client script entries. It also sets updated, so the default
	 * updater then runs only when forceDefault is true. Parse and IO failures are logged and fall
	 * through to the default update.
	 */
	public void updateChart( Chart cm, boolean forceDefault )
	{
		boolean updated = false;

		Chart cmTheme = null;
		boolean isJSOutput = false;
		if ( handle != null )
		{
			Object outputFormat = handle.getProperty( ChartReportItemConstants.PROPERTY_OUTPUT );
			isJSOutput = isJSOutput( outputFormat );
		}

		ReportItemThemeHandle rith = getReferenceReportItemThemeHandle();
		if ( rith != null && !ChartUtil.isEmpty( rith.getCustomValues( ) ) )
		{
			try
			{
				ChartTheme theme = new ChartTheme( rith.getQualifiedName(), rith.getCustomValues( ) );
				
				if ( theme.isChartModelTheme( ) )
				{
					cmTheme = theme.getChartModelTheme( );
					
					// The client script defined in the theme is set to theme.client.script property which will be used during JavaScript conversion.
					ExtendedProperty ep = ChartUtil.getExtendedProperty( cmTheme, ActuateChartReportItemConstants.EXTENDED_PROPERTY_CLIENT_SCRIPT );
					if ( ep != null && ep.getValue( ) != null )
					{
						ChartUtil.setExtendedProperty( cm,
								ActuateChartReportItemConstants.EXTENDED_PROPERTY_THEME_CLIENT_SCRIPT,
								ep.getValue( ) );
					}

				}
				else if ( theme.isChartJSTheme( ) && isJSOutput )
				{
					Map<String, String> themeMap = theme.getChartJSTheme( );
					for ( Map.Entry<String, String> entry : themeMap.entrySet( ) )
					{
						if ( ActuateChartReportItemConstants.EXTENDED_PROPERTY_JSCHART_THEME.equals( entry.getKey( ) ) )
						{
							// jschart.theme property will be directly set to chart model. It will be used at runtime.
							ChartUtil.setExtendedProperty( cm,
									ActuateChartReportItemConstants.EXTENDED_PROPERTY_JSCHART_THEME,
									entry.getValue( ) );
						}

						else if ( ActuateChartReportItemConstants.EXTENDED_PROPERTY_CLIENT_SCRIPT.equals( entry.getKey( ) ) )
						{
							// theme.client.script property will be set to chart model. It will be used during JavaScript conversion.
							ChartUtil.setExtendedProperty( cm,
									ActuateChartReportItemConstants.EXTENDED_PROPERTY_THEME_CLIENT_SCRIPT,
									entry.getValue( ) );
						}
					}
					updated = true;
				}
			}
			catch ( ChartException e )
			{
				logger.log( e );
			} 
			catch ( IOException e )
			{
				logger.log( e );
			}
			catch ( ParserConfigurationException e )
			{
				logger.log( e );
			}
			catch ( SAXException e )
			{
				logger.log( e );
			}
		}

		// The styles map is refreshed only when a theme handle exists. The updater receives the JS
		// output format constant only for JS output, otherwise null.
		if ( !updated || forceDefault )
		{
			if ( chartValueUpdater instanceof ChartThemeValueUpdater
					&& rith != null )
			{
				( (ChartThemeValueUpdater) chartValueUpdater ).updateStylesMap( rith );
			}
			if ( chartValueUpdater instanceof ChartThemeValueUpdater )
			{
				( (ChartThemeValueUpdater) chartValueUpdater ).update( cm,
						cmTheme, isJSOutput ? ActuateChartReportItemConstants.JS_OUTPUT_FORMAT : null );
			}
			else
			{
				chartValueUpdater.update( cm, cmTheme );
			}
		}
	}

	/**
	 * Precedence: an explicit themeName, then the theme of a report item handle, then the handle
	 * itself when it is a theme handle; otherwise null.
	 */
	protected ReportItemThemeHandle getReferenceReportItemThemeHandle()
	{
		ReportItemThemeHandle rith = null;
		if ( themeName != null )
		{
			rith = ChartThemeUtil.getReportItemThemeHandle( handle, themeName );
		}
		else if ( handle instanceof ReportItemHandle )
		{
			rith = ( ( ReportItemHandle ) handle ).getTheme( );
		}
		else if ( handle instanceof ReportItemThemeHandle )
		{
			rith = ( ReportItemThemeHandle ) handle;
		}
		return rith;
	}

	/**
	 * The parameter shadows the field. When the field is set it decides alone, case-sensitively;
	 * otherwise the property value must be a String equal, ignoring case, to the JS output format.
	 */
	protected boolean isJSOutput( Object outputFormat )
	{
		boolean isJSOutput = false;
		if ( this.outputFormat != null )
		{
			isJSOutput = ActuateChartReportItemConstants.JS_OUTPUT_FORMAT.equals( this.outputFormat );
		}
		else
		{
			isJSOutput = outputFormat instanceof String
					&& ActuateChartReportItemConstants.JS_OUTPUT_FORMAT.equalsIgnoreCase(  ( String ) outputFormat );
		}
		return isJSOutput;
	}

	@Override
	public void setHandle( DesignElementHandle handle )
	{
		// The theme updater also needs the handle, so the two are kept in step here.
		super.setHandle( handle );
		( (ChartThemeValueUpdater) chartValueUpdater ).setItemHandle( handle );
	}
	
	public void setOutputFormat(String format)
	{
		this.outputFormat = format;
	}
	
	/**
	 * Sets up the name of the theme which will be applied to the BIRT Chart.
	 * @param themeName The name of the theme which will be applied to the BIRT Chart.
	 */
	public void setThemeName( String themeName )
	{
		this.themeName = themeName;
	}

	/**
	 * Turns style inheritance off only for JS output with a theme that has custom values and that
	 * the item utility classifies as a JS chart theme; every other case defers to the superclass.
	 */
	@Override
	public boolean needInheritingStyles( )
	{
		ReportItemThemeHandle rith = getReferenceReportItemThemeHandle();
		if ( rith != null && !ChartUtil.isEmpty( rith.getCustomValues( ) ) )
		{
			Object outputFormat = handle.getProperty( ChartReportItemConstants.PROPERTY_OUTPUT );
			if ( isJSOutput( outputFormat ) )
			{
				if ( ActuateChartItemUtil.isChartJSTheme( rith ) )
				{
					return false;
				}
			}
		} 
		return super.needInheritingStyles( );
	}
	
	/**
	 * Returns null when the category series definition has no grouping or the grouping is
	 * disabled, otherwise ChartUtil's default format for that grouping.
	 */
	private FormatSpecifier getDefaultCategoryGrouping( Chart cm )
	{
		SeriesGrouping sg = ( ChartUtil.getCategorySeriesDefinition( cm ) )
				.getGrouping( );
		if ( sg == null )
			return null;

		if ( sg.isEnabled( ) == false )
		{
			return null;
		}
		return ChartUtil.createDefaultFormat( sg );
	}
}
