/*
 * Applies a chart theme to a chart model on top of BIRT's ChartValueUpdater, filling values the
 * chart leaves unset from a reference theme chart. update records the chart, copies the first
 * theme series onto the other theme series and adjusts tube, cone and pie dimensions. When the
 * chart has no axes, it turns the axis-based theme into a without-axes reference, runs the base
 * update, then copies missing JS extended properties. Format specifiers come back through the
 * companion extension updater and the styles map, and revise then clears dimension and stacking
 * settings the result cannot support. Call setItemHandle and updateStylesMap before update, or
 * format lookups see a null handle and an empty map.
 */
package com.obvivio.birt.chart.reportitem.theme;

import com.obvivio.birt.chart.reportitem.util.ActuateChartItemUtil;
import com.obvivio.birt.chart.reportitem.util.ActuateChartReportItemConstants;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.chart.exception.ChartException;
import org.eclipse.birt.chart.log.ILogger;
import org.eclipse.birt.chart.log.Logger;
import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.ChartWithAxes;
import org.eclipse.birt.chart.model.ChartWithoutAxes;
import org.eclipse.birt.chart.model.DialChart;
import org.eclipse.birt.chart.model.attribute.AxisType;
import org.eclipse.birt.chart.model.attribute.ChartDimension;
import org.eclipse.birt.chart.model.attribute.ExtendedProperty;
import org.eclipse.birt.chart.model.attribute.FormatSpecifier;
import org.eclipse.birt.chart.model.component.Axis;
import org.eclipse.birt.chart.model.component.Series;
import org.eclipse.birt.chart.model.data.SeriesDefinition;
import org.eclipse.birt.chart.model.layout.TitleBlock;
import org.eclipse.birt.chart.model.type.StockSeries;
import org.eclipse.birt.chart.model.util.ChartValueUpdater;
import org.eclipse.birt.chart.model.util.DefaultValueProvider;
import org.eclipse.birt.chart.model.util.InitialValueProvider;
import org.eclipse.birt.chart.util.ChartUtil;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.ReportItemThemeHandle;
import org.eclipse.birt.report.model.api.StyleHandle;
import org.eclipse.emf.ecore.EObject;

public class ChartThemeValueUpdater extends ChartValueUpdater
{
	/**
	 * Report item handle given to ChartThemeUtil.updateFormatSpecifier; it stays null until
	 * setItemHandle is called.
	 */
	private DesignElementHandle handle;

	/**
	 * Module styles keyed by string; the map stays empty until updateStylesMap replaces it with a
	 * new one.
	 */
	private Map<String, StyleHandle> stylesMap = new HashMap<String, StyleHandle>();

	/**
	 * Saved in updateChart so revise can reuse the same default-override flag when it themes a
	 * newly added ancillary axis.
	 */
	private boolean bDefOverride = false;

	/**
	 * Set only by the three-argument update; the two-argument update keeps the previous value,
	 * which updateAxis reads.
	 */
	private boolean bIsJSOutput = false;

	protected static final ILogger logger = Logger.getLogger( "com.obvivio.birt.chart.reportitem/trace" ); //$NON-NLS-1$

	public ChartThemeValueUpdater( )
	{
		// extUpdater is an inherited field; this subclass sends format-specifier extension values
		// back to this updater.
		this.extUpdater = new ActuateChartExtensionValueUpdater(this);
	}

	public void updateChart( String name, EObject eParentObj, Chart eObj, Chart eRefObj, boolean eDefOverride, boolean checkVisible )
	{
		bDefOverride = eDefOverride;
		super.updateChart(name, eParentObj, eObj, eRefObj, eDefOverride, checkVisible);
	}

	private void preprocess( ChartWithAxes refChartTheme )
	{
		if ( refChartTheme == null )
		{
			return;
		}
		// retrieve the first series definition of the first orthogonal axis
		SeriesDefinition sdSeries = refChartTheme.getAxes( )
				.get( 0 ).getAssociatedAxes( ).get( 0 ).getSeriesDefinitions( )
				.get( 0 );
		// Assumes the theme's primary base axis has an associated axis with at least one series
		// definition and series. With three series, series 1 and 2 each receive series 0's
		// properties; a failed copy is only logged, so the series after it are still copied.
		final List<Series> seriesList = sdSeries.getSeries( );
		final Series refSeries = seriesList.get( 0 );
		for ( int i = 1; i < seriesList.size( ); i++ )
		{
			try
			{
				ChartThemeUtil.copySeriesProperties(refSeries, seriesList.get(i));
			}
			catch ( ChartException e )
			{
				logger.log(e);
			}
		}
	}
	
	@Override
	protected void revise( Chart eObj, Chart eRefObj, boolean checkVisible )
	{
		super.revise( eObj, eRefObj, checkVisible );

		// A dimension the chart sets that ChartThemeUtil reports unsupported for its type is
		// cleared, but only when a reference theme was applied.
		if ( eRefObj != null
				&& eObj.isSetDimension( )
				&& !ChartThemeUtil.isSupportedDimension( eObj.getType( ), eObj.getDimension( ) ) )
		{
			eObj.unsetDimension( );
		}

		if ( eObj instanceof ChartWithAxes
				&& eObj.getDimension( ) == ChartDimension.THREE_DIMENSIONAL_LITERAL )
		{
			ChartWithAxes cwa = (ChartWithAxes) eObj;
			List<Axis> ancillaryAxes = cwa.getAxes( ).get( 0 ).getAncillaryAxes( );
			// A 3D axis chart needs an ancillary axis. If the primary base axis has none, a fresh
			// one is added and themed from the reference's first ancillary axis when it exists, or
			// else from defaults.
			if ( ancillaryAxes.size( ) == 0)
			{
				Axis axis = InitialValueProvider.defAncillaryAxis( )
						.copyInstance( );
				ancillaryAxes.add( axis );
				Axis refAxis = ( eRefObj != null && ( (ChartWithAxes) eRefObj ).getAxes( ).get( 0 ).getAncillaryAxes( ).size( ) > 0 ) ? ( (ChartWithAxes) eRefObj ).getAxes( )
						.get( 0 ).getAncillaryAxes( ).get( 0 )
						: null;
				updateAxis( "ancillaryAxes", //$NON-NLS-1$
						axis,
						cwa.getAxes( ).get( 0 ),
						refAxis,
						DefaultValueProvider.defAncillaryAxis( ),
						bDefOverride,
						checkVisible,
						0 );
			} 

		}

		if ( eObj instanceof ChartWithAxes && eRefObj != null )
		{
			// In 3D, stacking is cleared on every orthogonal series. In 2D each associated axis is
			// checked on its own: its series stay stacked only if every design-time series can be
			// stacked and has the first one's display name.
			boolean is3D = eObj.getDimension( ) == ChartDimension.THREE_DIMENSIONAL_LITERAL;
			if ( is3D )
			{
				for ( SeriesDefinition sd : ChartUtil.getAllOrthogonalSeriesDefinitions( eObj ) )
				{
					for ( Series s : sd.getSeries( ) )
					{
						s.setStacked( false );
					}
				}
			}
			else
			{
				ChartWithAxes cwa = (ChartWithAxes) eObj;
				int size = cwa.getAxes( ).get( 0 ).getAssociatedAxes( )
						.size( );
				for ( int i = 0; i < size; i++ )
				{
					final List<SeriesDefinition> seriesDefns = ChartUtil.getOrthogonalSeriesDefinitions(cwa, i);
					// Axes without series definitions are skipped so get(0) below never runs on an
					// empty list.
					if (seriesDefns.size() < 1)
						continue;
					Series series = seriesDefns.get( 0 ).getDesignTimeSeries( );
					final String displayName = series.getDisplayName( );
					boolean canBeStacked = true;
					for(int j = 0; j < seriesDefns.size(); j++)
					{
						series = seriesDefns.get(j).getDesignTimeSeries( );
						/*
						 * canBeStacked && displayName.equals(series.getDisplayName())
						 * means the series is stackable
						 */
						if(!series.canBeStacked() || !displayName.equals(series.getDisplayName()))
						{
							canBeStacked = false;
							break;
						}
					}
					if(!canBeStacked)
					{
						for ( SeriesDefinition sd : seriesDefns )
						{
							for ( Series s : sd.getSeries( ) )
							{
								s.setStacked( false );
							}
						}
					}
				}
			}
		}
	}
	
	private boolean isTubeCone(Chart eObj)
	{
		if("Tube Chart".equalsIgnoreCase(eObj.getType()) || "Cone Chart".equalsIgnoreCase(eObj.getType()) )
		{
			return true;
		}
		return false;
	}

	public void setItemHandle( DesignElementHandle handle )
	{
		this.handle = handle;
	}

	public void updateStylesMap( ReportItemThemeHandle handle )
	{
		this.stylesMap = ChartThemeUtil.getStylesMap( handle.getModuleHandle( ) );
	}

	@SuppressWarnings("deprecation")
	public void update(Chart eObj, Chart eRefObj, String outputFormat)
	{
		bIsJSOutput = ActuateChartReportItemConstants.JS_OUTPUT_FORMAT.equals(outputFormat);
		update(eObj, eRefObj);
	}

	public void update( Chart eObj, Chart eRefObj )
	{
		chart = eObj;
		// The cast requires a non-null theme to be a ChartWithAxes, and preprocess changes the
		// theme's own series in place before use.
		preprocess( (ChartWithAxes) eRefObj );
		// Tube and cone charts with no dimension default to 2D with depth, unless the theme leaves
		// its dimension unset.
		if (!eObj.isSetDimension() 
			&& (eRefObj == null || eRefObj.isSetDimension())
			&& isTubeCone(eObj))
		{
			eObj.setDimension(ChartDimension.TWO_DIMENSIONAL_WITH_DEPTH_LITERAL);
		}
		boolean isSetRefDimension = false;
		if ( eRefObj != null
				&& !eObj.isSetDimension( )
				&& "Pie Chart".equals( eObj.getType( ) )
				&& eRefObj.isSetDimension( )
				&& eRefObj.getDimension( ) == ChartDimension.THREE_DIMENSIONAL_LITERAL )
		{
			// for pie chart, set the dimension of theme chart as 2d if base
			// chart's dimension is not set
			eRefObj.setDimension( ChartDimension.TWO_DIMENSIONAL_LITERAL );
			// The theme object itself is changed here, so this flag makes sure its 3D dimension is
			// restored after the update.
			isSetRefDimension = true;
		}
		Chart refObj = eRefObj;
		// A chart without axes cannot read an axis theme directly, so a without-axes reference is
		// generated from the theme over a copy of the initial dial or plain default.
		if ( chart instanceof ChartWithoutAxes && eRefObj != null)
		{
			ChartWithoutAxes tmpRefObj = null;
			ChartWithoutAxes defaultCwoa;
			if ( chart instanceof DialChart)
			{
				defaultCwoa = InitialValueProvider.defDialChart().copyInstance( );
			}else
			{
				defaultCwoa = InitialValueProvider.defChartWithoutAxes().copyInstance( );
			}
			try
			{
				tmpRefObj = ChartThemeUtil.generateChartWithoutAxesTheme((ChartWithAxes) eRefObj, defaultCwoa, true);
			}
			catch ( ChartException e )
			{
				// If generation fails, the reference is dropped and the base update receives null.
				tmpRefObj = null;
			}
			refObj = tmpRefObj;
		}
		super.update(eObj, refObj);
		
		// Uses the same reference as the base update; each of the three JS chart extended
		// properties is copied only when the chart lacks it.
		updateExtendedProperties(eObj, refObj);
		
		if ( isSetRefDimension )
		{
			// recover ref chart object
			eRefObj.setDimension( ChartDimension.THREE_DIMENSIONAL_LITERAL );
		}
	}
	
	private void updateExtendedProperties(Chart target, Chart refChart)
	{
		if(target == null || refChart == null)
		{
			return;
		}
		updateExtendedProperty(target, refChart, ActuateChartReportItemConstants.EXTENDED_PROPERTY_JSCHART_GLASS);
		updateExtendedProperty(target, refChart, ActuateChartReportItemConstants.EXTENDED_PROPERTY_JSCHART_ANIMATION);		
		updateExtendedProperty(target, refChart, ActuateChartReportItemConstants.EXTENDED_PROPERTY_JSCHART_ZOOM);		
	}
	
	private void updateExtendedProperty(Chart target, Chart refChart, String propertyName)
	{
		// A property the chart already has wins; otherwise a copy of the theme's property is
		// appended, leaving the theme's list unchanged.
		if(ChartUtil.getExtendedProperty(target, propertyName) != null)
		{
			return;
		}
		final ExtendedProperty ep = ChartUtil.getExtendedProperty(refChart, propertyName);
		if(ep != null)
		{
			target.getExtendedProperties().add(ep.copyInstance());
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void updateFormatSpecifierImpl(String name, EObject eParentObj,
			FormatSpecifier eObj, FormatSpecifier eRefObj,
			FormatSpecifier eDefObj, boolean eDefOverride, boolean checkVisible)
	{
		// Only a missing specifier with some source is filled, and an existing specifier is left
		// as it is. Styles get the first chance through ChartThemeUtil; if that returns true,
		// nothing else runs. Otherwise the base fills the specifier from the default alone,
		// because the reference is passed as null.
		if ( eObj == null && ( eRefObj != null || eDefObj != null ) )
		{
			if ( ChartThemeUtil.updateFormatSpecifier( eParentObj,
					name,
					eObj,
					eRefObj,
					stylesMap,
					chart, handle ) )
				return;

			super.updateFormatSpecifierImpl( name,
					eParentObj,
					eObj,
					null,
					eDefObj,
					eDefOverride,
					checkVisible );
		}
	}	
	
	protected String getSeriesID(Series series)
	{
		return ActuateChartItemUtil.getSeriesID(series);
	}
	
	/**
	 * For JS output, a date-time base axis held directly by the chart, whose first design-time
	 * series is a stock series, takes an unset category-axis flag from the theme. If only the
	 * default sets the flag, it becomes false rather than the default's value. The check assumes
	 * such an axis has an associated axis with a series definition; the base update then runs for
	 * every axis.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void updateAxis(String name, EObject eParentObj, Axis eObj,
			Axis eRefObj, Axis eDefObj, boolean eDefOverride,
			boolean checkVisible, int axisIndex)
	{
		// stock series base axis in JS output: take the category axis flag from the theme
		if ( bIsJSOutput
				&& eObj.eContainer( ) == chart
				&& eObj.getType( ).getValue( ) == AxisType.DATE_TIME
				&& eObj.getAssociatedAxes( )
						.get( 0 ).getSeriesDefinitions( ).get( 0 ).getDesignTimeSeries( ) instanceof StockSeries )
		{
			if ( !eObj.isSetCategoryAxis( ) )
			{
				if ( eRefObj != null && eRefObj.isSetCategoryAxis( ) )
				{
					eObj.setCategoryAxis( eRefObj.isCategoryAxis( ) );
				}
				else if ( eDefObj != null && eDefObj.isSetCategoryAxis( ) )
				{
					eObj.setCategoryAxis( false );
				}
			}
		}
		
		super.updateAxis( name, eParentObj, eObj, eRefObj, eDefObj, eDefOverride, checkVisible, axisIndex );
	}
	
	/**
	 * Only a title block whose grandparent is a Chart is affected, and the caption is copied
	 * before the base update, which then sees it as non-empty.
	 */
	@Override
	protected void updateTitleBlock(String name, EObject eParentObj, 
			TitleBlock eObj, TitleBlock eRefObj, TitleBlock eDefObj, 
			boolean eDefOverride, boolean checkVisible)
	{
		
		// Use the reference chart's title caption when the chart title is empty.
		if(eObj != null && eObj.eContainer() != null 
				&& eObj.eContainer().eContainer() instanceof Chart
				&& ChartUtil.isEmpty(eObj.getLabel().getCaption().getValue())
				&& eRefObj != null &&
				!ChartUtil.isEmpty(eRefObj.getLabel().getCaption().getValue()))
		{
			eObj.getLabel().getCaption().setValue(eRefObj.getLabel().getCaption().getValue());
		}
		
		super.updateTitleBlock(name, eParentObj, eObj, eRefObj, eDefObj, eDefOverride, checkVisible);
	}
	
}
