/*
 * Converts a BIRT chart-with-axes model into an XLSX chart. The first axis is the category axis,
 * and its first series definition supplies the category values. The value series come from every
 * axis associated with it. formatChart builds category and value formulas from the result set, or
 * empty values for pivot charts. It then hands each visible series to a series generator, which
 * creates or reuses a plot and formats the axes the first time a plot is made. The category axis
 * from the first value axis is kept in a field so that later value-axis formatting can move its
 * tick labels. formatAxis copies the title, labels, number format, scale, crossing point, tick
 * marks and gridlines from a BIRT axis onto an XLSX axis.
 */
package com.obvivio.birt.chart.reportitem.excel;

import com.obvivio.spreadsheet.impl.output.charts.Axis;
import com.obvivio.spreadsheet.impl.output.charts.AxisCrosses;
import com.obvivio.spreadsheet.impl.output.charts.CategoryType;
import com.obvivio.spreadsheet.impl.output.charts.Chart3D;
import com.obvivio.spreadsheet.impl.output.charts.Factory;
import com.obvivio.spreadsheet.impl.output.charts.Labels;
import com.obvivio.spreadsheet.impl.output.charts.Plot;
import com.obvivio.spreadsheet.impl.output.charts.TickLabelPosition;
import com.obvivio.spreadsheet.impl.output.charts.TickMarkType;
import com.obvivio.spreadsheet.impl.output.charts.TimeUnit;
import com.obvivio.spreadsheet.impl.output.charts.Title;
import com.obvivio.spreadsheet.impl.output.charts.Values;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.eclipse.birt.chart.factory.RunTimeContext;
import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.ChartWithAxes;
import org.eclipse.birt.chart.model.attribute.Angle3D;
import org.eclipse.birt.chart.model.attribute.AttributeFactory;
import org.eclipse.birt.chart.model.attribute.AxisOrigin;
import org.eclipse.birt.chart.model.attribute.AxisType;
import org.eclipse.birt.chart.model.attribute.ChartDimension;
import org.eclipse.birt.chart.model.attribute.DateFormatDetail;
import org.eclipse.birt.chart.model.attribute.DateFormatSpecifier;
import org.eclipse.birt.chart.model.attribute.DateFormatType;
import org.eclipse.birt.chart.model.attribute.Fill;
import org.eclipse.birt.chart.model.attribute.FormatSpecifier;
import org.eclipse.birt.chart.model.attribute.IntersectionType;
import org.eclipse.birt.chart.model.attribute.LegendItemType;
import org.eclipse.birt.chart.model.attribute.RiserType;
import org.eclipse.birt.chart.model.attribute.Rotation3D;
import org.eclipse.birt.chart.model.attribute.ScaleUnitType;
import org.eclipse.birt.chart.model.attribute.TickStyle;
import org.eclipse.birt.chart.model.attribute.impl.ColorDefinitionImpl;
import org.eclipse.birt.chart.model.component.Grid;
import org.eclipse.birt.chart.model.component.Series;
import org.eclipse.birt.chart.model.data.SeriesDefinition;
import org.eclipse.birt.chart.model.data.SeriesGrouping;
import org.eclipse.birt.chart.model.type.AreaSeries;
import org.eclipse.birt.chart.model.type.BarSeries;
import org.eclipse.birt.chart.model.type.BubbleSeries;
import org.eclipse.birt.chart.model.type.LineSeries;
import org.eclipse.birt.chart.model.type.ScatterSeries;
import org.eclipse.birt.chart.model.type.StockSeries;
import org.eclipse.birt.chart.util.ChartUtil;
import org.eclipse.birt.chart.util.FillUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.emf.common.util.EList;

/**
 * Driver class of conversion between BIRT chart with axes model and XLSX chart model
 * 
 */
public class XlsxChartWithAxesGenerator extends XlsxChartGenerator
{

	/**
	 * XLSX category axis, stored while the plots of the first associated value axis are built.
	 * formatAxis reads it to set its tick labels to low when a value axis crossing is adjusted,
	 * and skips that step while it is null.
	 */
	private Axis xlsxXAxis;

	XlsxChartWithAxesGenerator( Chart cm, RunTimeContext context,
			ExcelChartGenerator.ExcelChartOptions options )
	{
		super( cm, context, options );
	}

	@Override
	protected ChartWithAxes getChart( )
	{
		// The cast requires the model passed to the constructor to be a ChartWithAxes; any other
		// model fails here with a ClassCastException.
		return (ChartWithAxes) cm;
	}

	protected final org.eclipse.birt.chart.model.component.Axis getXAxis( )
	{
		// The axis at index 0 of the model is treated as the category axis; the value axes are its
		// associated axes.
		return getChart( ).getAxes( ).get( 0 );
	}

	@Override
	protected SeriesDefinition getBaseSeriesDefinition( )
	{
		// Cached in the inherited bsd field on first use, so every caller gets the same base
		// series definition.
		if ( bsd == null )
		{
			bsd = getXAxis( ).getSeriesDefinitions( ).get( 0 );
		}
		return bsd;
	}

	@Override
	protected List<SeriesDefinition> getValueSeriesDefinition( )
	{
		// Built once into the inherited vsds field, concatenating the series definitions of each
		// associated value axis in axis order.
		if ( vsds == null )
		{
			vsds = new ArrayList<>( );
			for ( org.eclipse.birt.chart.model.component.Axis yAxis : getXAxis( ).getAssociatedAxes( ) )
			{
				vsds.addAll( yAxis.getSeriesDefinitions( ) );
			}
		}
		return vsds;
	}

	/**
	 * Runs the inherited formatting first, then applies 3D walls and rotation, and then walks
	 * value axes, series definitions and runtime series in that order. Each supported series adds
	 * itself to a plot, and the axes are formatted when a plot is first created.
	 */
	@Override
	public void formatChart( com.obvivio.spreadsheet.impl.output.charts.Chart chartGraphic,
			ExcelChartResultSet resultSet ) throws BirtException
	{
		super.formatChart( chartGraphic, resultSet );
		if ( chartGraphic instanceof Chart3D )
		{
			Chart3D c3 = (Chart3D) chartGraphic;
			// Default rotation of 20 and 15 degrees, replaced below only for a 3D model whose
			// first angle has the matching component set.
			c3.setRotationX( 20 );
			c3.setRotationY( 15 );

			// The back wall is filled only for a true 3D model. The side wall and floor use the
			// wall and floor fills whenever the graphic is a Chart3D.
			Fill fillBackWall = null;
			Fill fillSideWall = getChart( ).getWallFill( );
			Fill fillFloor = getChart( ).getFloorFill( );
			if ( is3D( ) )
			{
				fillBackWall = getChart( ).getWallFill( );
			}

			// for 3D chart, format back wall, side wall, bottom of the chart.
			if ( fillBackWall != null )
			{
				formatShape( c3.getBackWall( ),
						null,
						fillBackWall,
						false,
						null );
			}
			if ( fillSideWall != null )
			{
				formatShape( c3.getSideWall( ), null, fillSideWall, false, null );
			}
			if ( fillFloor != null )
			{
				formatShape( c3.getFloor( ), null, fillFloor, false, null );
			}

			if ( is3D( ) )
			{
				Rotation3D rotation = getChart( ).getRotation( );
				if ( rotation != null )
				{
					// Only the first angle of the rotation is read. X is made positive with
					// Math.abs and Y keeps its sign; the int casts drop fractions, so -20.7
					// becomes 20.
					Angle3D angle = rotation.getAngles( ).get( 0 );
					if ( angle.isSetXAngle( ) )
					{
						c3.setRotationX( Math.abs( (int) angle.getXAngle( ) ) );
					}
					if ( angle.isSetYAngle( ) )
					{
						c3.setRotationY( (int) angle.getYAngle( ) );
					}
				}
			}
		}

		// Check if each point has it's own color or they are based on series
		// index
		boolean bColorBySeries = cm.getLegend( )
				.getItemType( )
				.getValue( ) == LegendItemType.SERIES;

		final org.eclipse.birt.chart.model.component.Axis xAxis = getXAxis( );
		final SeriesDefinition bsd = getBaseSeriesDefinition( );
		// The first runtime series of the base definition supplies the category formula. Its
		// palette is used for coloring unless the legend lists series, in which case each value
		// definition's palette replaces it below.
		Series bs = bsd.getRunTimeSeries( ).get( 0 );
		EList<Fill> palette = bsd.getSeriesPalette( ).getEntries( );
		final boolean bCategoryGroup = ( bsd.getGrouping( ) != null && bsd.getGrouping( )
				.isEnabled( ) );
		final boolean bOptionalGroup = this.hasOptionalGroup( );
		Values categories = null;
		
		// A pivot chart gets categories built from an empty array instead of a formula over the
		// result set; the same choice is made for each value set below.
		if ( isPivotChart( ) )
		{
			categories = Factory.createValues( new String[0] );
		}
		else
		{
			categories = Factory.createValues( generateXValueFormula( resultSet,
					bs,
					bOptionalGroup,
					bCategoryGroup ) );
		}
		List<org.eclipse.birt.chart.model.component.Axis> lstYAxes = xAxis.getAssociatedAxes( );
		// The plots set is recreated for each value axis, so findPlot only matches plots made for
		// the same axis and series on different axes never share a plot.
		for ( int yAxisIndex = 0; yAxisIndex < lstYAxes.size( ); yAxisIndex++ )
		{
			// Reset plots in each iteration.
			plots = new LinkedHashSet<>( 4 );

			org.eclipse.birt.chart.model.component.Axis yAxis = lstYAxes.get( yAxisIndex );
			for ( SeriesDefinition vsd : yAxis.getSeriesDefinitions( ) )
			{
				List<Series> seriesList = vsd.getRunTimeSeries( );
				if ( bColorBySeries )
				{
					palette = vsd.getSeriesPalette( ).getEntries( );
				}
				for ( int i = 0; i < seriesList.size( ); i++ )
				{
					Series vs = seriesList.get( i );
					if ( vs.isVisible( ) )
					{
						// Values could have multiple y values
						List<Values> lstValues = new ArrayList<>( vs.getDataDefinition( )
								.size( ) );
						// Each data definition produces one Values entry in order; the first entry
						// is the one passed when a new plot is created.
						for ( int dataIndex = 0; dataIndex < vs.getDataDefinition( )
								.size( ); dataIndex++ )
						{
							String expression = getQueryExpr( vs.getDataDefinition( )
									.get( dataIndex ), bsd, vsd );
							Values values = null;
							if ( isPivotChart( ) )
							{
								values = Factory.createValues( new String[0] );
							}
							else
							{
								values = Factory.createValues( generateYValueFormula( resultSet,
										vs,
										expression,
										dataIndex,
										bOptionalGroup,
										bCategoryGroup ) );
							}
							lstValues.add( values );
						}

						// A null generator means the series kind is not supported for this axis
						// type, dimension or orientation, and the series is left out of the
						// output.
						XlsxSeriesGenerator sg = convertSeriesType( vs );
						if ( sg != null )
						{
							// The first series of a given kind on this axis creates the plot,
							// formats chart-wide properties and sets up the axes; later series of
							// that kind are only added to it.
							Plot chartPlot = sg.findPlot( plots );
							if ( chartPlot == null )
							{
								// format chart-wide properties.
								sg.formatChart( chartGraphic );
								// add one more chart plot
								chartPlot = sg.addPlot( chartGraphic,
										categories,
										lstValues.get( 0 ) );
								plots.add( chartPlot );
								sg.formatPlot( chartPlot );

								// The category axis, and for 3D the depth axis from the first
								// ancillary axis, are formatted only for plots of the first value
								// axis. The depth axis gets a null opposite axis, so no crossing
								// is set for it.
								if ( yAxisIndex == 0 )
								{
									this.xlsxXAxis = sg.getCategoryAxis( chartPlot );
									formatAxis( xAxis, yAxis, this.xlsxXAxis );
									if ( is3D( ) )
									{
										formatAxis( xAxis.getAncillaryAxes( )
												.get( 0 ),
												null,
												sg.getSeriesAxis( chartPlot ) );
									}
								}

								// format secondary axis
								if ( yAxisIndex == 1 )
								{
									// Plots of the value axis at index 1 move to the secondary
									// axis and hide their own category axis. Axes at index 2 or
									// later get no secondary treatment.
									sg.useSecondaryAxis( chartPlot );
									sg.getCategoryAxis( chartPlot ).hide( );
								}
								// The value axis is formatted with the category axis as its
								// opposite, so its crossing point comes from the category axis
								// origin.
								formatAxis( yAxis,
										xAxis,
										sg.getValueAxis( chartPlot ) );
							}
							com.obvivio.spreadsheet.impl.output.charts.Series xlsxSeries = sg.addSeries( chartPlot,
									categories,
									lstValues );
							if ( xlsxSeries != null )
							{
								// The series fill is the palette entry at series index i. When the
								// legend lists categories, each data point is instead given the
								// palette entry at its point index, so point 3 gets entry 3.
								Fill fill = FillUtil.getPaletteFill( palette,
										i );
								if ( !bColorBySeries )
								{
									int dsize = getArraySize( vs.getDataSet( )
											.getValues( ) );
									for ( int iPointIndex = 0; iPointIndex < dsize; iPointIndex++ )
									{
										formatShape( xlsxSeries.getDataPointFormat( iPointIndex ),
												null,
												FillUtil.getPaletteFill( palette,
														iPointIndex ),
												vs.isTranslucent( ),
												null );
									}
								}
								sg.formatSeries( xlsxSeries, fill, i );
							}
						}
					}
				}
			}
		}

	}

	private boolean is3D( )
	{
		// True only for THREE_DIMENSIONAL; other dimension values, including 2D with depth, count
		// as not 3D.
		return getChart( ).getDimension( ).getValue( ) == ChartDimension.THREE_DIMENSIONAL;
	}

	/**
	 * Maps one BIRT axis onto an XLSX axis, returning at once when the XLSX axis is null. opAxis
	 * is the perpendicular axis whose origin decides where this axis crosses; passing null skips
	 * all crossing settings.
	 */
	protected void formatAxis( org.eclipse.birt.chart.model.component.Axis axis,
			org.eclipse.birt.chart.model.component.Axis opAxis,
			Axis xlsxAxis )
	{
		if ( xlsxAxis == null )
		{
			return;
		}
		if ( getChart( ).isReverseCategory( ) && axis == getXAxis( ) )
		{
			xlsxAxis.setReversePlotOrder( true);
		}
		if ( axis.getTitle( ).isVisible( ) )
		{
			Title title = xlsxAxis.addTitle( rtc.externalizedMessage( axis.getTitle( )
					.getCaption( )
					.getValue( ) ) );
			formatText( title.getTextFormat( ), axis.getTitle( ).getCaption( ) );
			formatShape( title.getFrameFormat( ),
					axis.getTitle( ).getOutline( ),
					axis.getTitle( ).getBackground( ),
					false,
					axis.getTitle( ).getShadowColor( ) );
		}

		xlsxAxis.setAxisBetweenCategories(axis.getScale( ).isTickBetweenCategories( )  );
		if ( axis.isSetInterval( ) )
		{
			xlsxAxis.setTickLabelInterval( axis.getInterval( ) );
		}

		FormatSpecifier fs = axis.getFormatSpecifier( );
		// With no explicit format, an enabled grouping on the category axis supplies a default
		// format. Failing that, a date-time axis falls back to a medium date format.
		if ( fs == null )
		{
			if ( axis == getXAxis( ) )
			{
				final SeriesGrouping sg = getBaseSeriesDefinition( ).getGrouping( );
				if ( sg != null && sg.isEnabled( ) )
				{
					fs = ChartUtil.createDefaultFormat( sg );
				}
			}
			if ( ( fs == null ) && ( axis.getType( ).getValue( ) == AxisType.DATE_TIME ) )
			{
				fs = AttributeFactory.eINSTANCE.createDateFormatSpecifier( );
				( (DateFormatSpecifier) fs ).setDetail( DateFormatDetail.DATE_LITERAL );
				( (DateFormatSpecifier) fs ).setType( DateFormatType.MEDIUM_LITERAL );
			}
		}
		Labels labels = xlsxAxis.getTickLabels( );

		if ( axis.getLabel( ) != null )
		{
			if ( axis.getLabel( ).isVisible( ) )
			{
				formatText( labels.getTextFormat( ), axis.getLabel( )
						.getCaption( ) );
				formatFill( labels.getFrameFormat( )
						.getFill( ), axis.getLabel( ).getBackground( ), false );
				formatShadow( labels.getFrameFormat( ).getShadow( ), axis
						.getLabel( )
						.getShadowColor( ) );
			}
			else
			{
				// A label that exists but is hidden removes the tick labels entirely; a null label
				// leaves their default formatting.
				xlsxAxis.setTickLabelPosition( TickLabelPosition.none );
			}
		}

		final String strNumberFormat = convertNumberFormat( fs,
				axis.isPercent( ) );
		if ( strNumberFormat != null )
		{
			labels.setNumberFormat( strNumberFormat );
		}

		// When the axis line is hidden, the label frame border is given a transparent fill rather
		// than being left with its default.
		if ( axis.getLineAttributes( ).isVisible( ) )
		{
			formatLine( labels.getFrameFormat( ).getBorderStyle( ),
					axis.getLineAttributes( ),
					false );
		}
		else
		{
			formatFill( labels.getFrameFormat( ).getBorderStyle( ).getFill( ),
					ColorDefinitionImpl.TRANSPARENT( ) );
		}

		// A category axis uses a category scale with tick marks every major grid step. Otherwise a
		// date-time axis uses a time scale, a logarithmic axis uses base 10, and any other axis
		// uses an automatic scale.
		if ( isCategoryAxis( axis ) )
		{
			xlsxAxis.setCategoryType( CategoryType.categoryScale );
			

			if ( axis.isSetInterval( ) )
			{
				xlsxAxis.setTickLabelInterval( axis.getInterval( ) );
			}
			xlsxAxis.setTickMarkInterval( axis.getScale( )
					.getMajorGridsStepNumber( ) );
		}
		else if ( axis.getType( ).getValue( ) == AxisType.DATE_TIME )
		{
			// time scale
			xlsxAxis.setCategoryType( CategoryType.timeScale );
		}
		else if ( axis.getType( ).getValue( ) == AxisType.LOGARITHMIC )
		{
			xlsxAxis.setLogarithmicScale( 10 );
		}
		else
		{
			xlsxAxis.setCategoryType( CategoryType.automaticScale );
		}
		

		// NaN marks a minimum or maximum that the model leaves unset; the crossing logic below
		// tests for it. majorUnit starts as the scale step and is reused for the minor unit.
		double minScale = Double.NaN, maxScale = Double.NaN, majorUnit = axis.getScale( )
				.getStep( );
		if ( axis.getScale( ) != null && !isCategoryAxis( axis ) )
		{
			if ( axis.getScale( ).getMax( ) != null )
			{
				maxScale = convertDataElement( axis.getScale( ).getMax( ),
						axis.isPercent( ) );
				xlsxAxis.setMaximumScale( maxScale );
			}

			if ( axis.getScale( ).getMin( ) != null )
			{
				minScale = convertDataElement( axis.getScale( ).getMin( ),
						axis.isPercent( ) );
				xlsxAxis.setMinimumScale( minScale );
			}			

			// A step of zero or below leaves the XLSX major unit unset.
			if ( majorUnit > 0 )
			{
				if ( axis.getType( ).getValue( ) == AxisType.DATE_TIME )
				{
					// scale units: DAYS, MONTHS, YEARS
					if ( axis == getXAxis( ) )
					{
						// On the category axis the step stays a count of units and only the time
						// unit is set. Units other than days, months and years set no time unit.
						switch ( axis.getScale( ).getUnit( ).getValue( ) )
						{
							case ScaleUnitType.DAYS :
								xlsxAxis.setMajorTimeUnitScale( TimeUnit.days );
								break;

							case ScaleUnitType.MONTHS :
								xlsxAxis.setMajorTimeUnitScale( TimeUnit.months );
								break;

							case ScaleUnitType.YEARS :
								xlsxAxis.setMajorTimeUnitScale( TimeUnit.years );
								break;
						}
					}
					else
					{
						// calculate days by unit
						switch ( axis.getScale( ).getUnit( ).getValue( ) )
						{
							// Other date-time axes convert the step to days. A step of 2 months
							// gives 61 and 3 years gives 1095; any other unit keeps the raw step.
							case ScaleUnitType.DAYS :
								majorUnit = axis.getScale( ).getStep( );
								break;

							case ScaleUnitType.MONTHS :
								majorUnit = axis.getScale( ).getStep( )
										* 30.5;
								break;

							case ScaleUnitType.YEARS :
								majorUnit = axis.getScale( ).getStep( )
										* 365;
								break;
						}
					}
				}
				xlsxAxis.setMajorUnit( majorUnit );
			}
		}

		if ( opAxis != null )
		{
			AxisOrigin origin = opAxis.getOrigin( );
			// crosses at should not set for 3D
			// origin types: MIN, MAX
			if ( !is3D( ) )
			{
				// An origin at MIN or MAX maps to the matching crossing; any other origin crosses
				// at its converted value.
				if ( origin.getType( ).getValue( ) == IntersectionType.MIN )
				{
					xlsxAxis.setCrosses( AxisCrosses.min );
				}
				else if ( origin.getType( ).getValue( ) == IntersectionType.MAX )
				{
					xlsxAxis.setCrosses( AxisCrosses.max );
				}
				else
				{
					xlsxAxis.setCrossesAt( convertDataElement( origin.getValue( ),
							axis.isPercent( ) ) );
				}

				// For side-by-side bars and overlay or stacked areas, a value axis crossing at MIN
				// or MAX instead crosses at the in-range value nearest zero. A minimum of 5 gives
				// 5, a maximum of -3 gives -3, and a range spanning zero or left unset gives 0.
				// The category tick labels are then moved to low.
				if ( canAdjustScale( )
						&& ( origin.getType( ).getValue( ) == IntersectionType.MIN || origin.getType( )
								.getValue( ) == IntersectionType.MAX )
						&& axis != getXAxis( ) )
				{
					// Cross at the in-range value nearest to zero
					if ( !Double.isNaN( minScale ) && minScale > 0 )
					{
						xlsxAxis.setCrossesAt( minScale );
					}
					else if ( !Double.isNaN( maxScale ) && maxScale < 0 )
					{
						xlsxAxis.setCrossesAt( maxScale );
					}
					else
					{
						xlsxAxis.setCrossesAt( 0 );
					}					
					if ( this.xlsxXAxis != null )
					{
						this.xlsxXAxis.setTickLabelPosition( TickLabelPosition.low );
					}
				}
			}
			

			// This block sits outside the 3D check, so it also runs for 3D charts. On a reversed
			// category axis it swaps MIN and MAX, overriding the crossing set above, because the
			// reversed plot order flips which end is the minimum.
			if ( getChart( ).isReverseCategory( ) && axis == getXAxis( ) )
			{
				if ( origin.getType( ).getValue( ) == IntersectionType.MIN )
				{
					xlsxAxis.setCrosses( AxisCrosses.max );
				}
				else if ( origin.getType( ).getValue( ) == IntersectionType.MAX )
				{
					xlsxAxis.setCrosses( AxisCrosses.min );
				}
			}

		}

		// Major tick marks are set even for 3D; only the gridlines below depend on dimension.
		xlsxAxis.setMajorTickMark( convertTickStyle( axis.getMajorGrid( ) ) );

		// no gridlines for 3D
		if ( !is3D( ) )
		{
			// Gridlines are shown only in 2D and only when the grid line attributes are visible;
			// in 3D they are always hidden.
			if ( axis.getMajorGrid( ).getLineAttributes( ).isVisible( ) )
			{
				xlsxAxis.getMajorGridlines( ).setVisible( true );
				formatLine( xlsxAxis.getMajorGridlines( ).getFormat( ),
						axis.getMajorGrid( ).getLineAttributes( ),
						false );
			}
			else
			{
				xlsxAxis.getMajorGridlines( ).setVisible( false );
			}
		}
		else
		{
			xlsxAxis.getMajorGridlines( ).setVisible( false );
		}

		xlsxAxis.setMinorTickMark( convertTickStyle( axis.getMinorGrid( ) ) );

		// no gridlines for 3D
		if ( !is3D( ) )
		{
			if ( axis.getMinorGrid( ).getLineAttributes( ).isVisible( ) )
			{
				xlsxAxis.getMinorGridlines( ).setVisible( true );
				formatLine( xlsxAxis.getMinorGridlines( ).getFormat( ),
						axis.getMinorGrid( ).getLineAttributes( ),
						false );
				// The minor unit is the major unit split by minor grids per unit, so 10 with 5 per
				// unit gives 2. It is set only when minor gridlines are visible and the step is
				// positive.
				if ( majorUnit > 0 )
				{
					xlsxAxis.setMinorUnit( majorUnit
							/ axis.getScale( ).getMinorGridsPerUnit( ) );
				}
			}
			else
			{
				xlsxAxis.getMinorGridlines( ).setVisible( false );
			}
		}
		else
		{
			xlsxAxis.getMinorGridlines( ).setVisible( false );
		}
	}

	/**
	 * The bar type must match exactly, while the area type and both subtypes are compared ignoring
	 * case. Every other chart type returns false.
	 */
	private boolean canAdjustScale( )
	{
		String chartType = cm.getType( );
		String subType = cm.getSubType( );
		if ( "Bar Chart".equals( chartType ) )
		{
			if ( "Side-by-side".equalsIgnoreCase( subType ) )
			{
				return true;
			}
		}
		else if ( "Area Chart".equalsIgnoreCase( chartType ) )
		{
			if ( "Overlay".equalsIgnoreCase( subType )
					|| "Stacked".equalsIgnoreCase( subType ) )
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Chooses a series generator from the series kind, whether the category axis is a category or
	 * value axis, the dimension, and transposition. Null means the series is not converted.
	 */
	@Override
	protected XlsxSeriesGenerator convertSeriesType( Series series )
	{
		// Some series types are only supported in 2D
		final boolean b2d = getChart( ).getDimension( ).getValue( ) == ChartDimension.TWO_DIMENSIONAL;		
		boolean bTransposed = getChart( ).isTransposed( );
		// category base.
		if ( isCategoryAxis( getXAxis( ) ) )
		{
			// bar model
			if ( ChartUtil.isSpecifiedSeriesType( series, BarSeries.class ) )
			{
				// In 2D only rectangle risers are accepted, while in 3D any riser is. Transposed
				// charts get horizontal bars and the rest get columns.
				boolean bRec = ( (BarSeries) series ).getRiser( ).getValue( ) == RiserType.RECTANGLE;
				if ( !b2d || bRec )
				{
					// Only support rectangle riser in 2D.
					if ( bTransposed )
					{
						return new XlsxSeriesGenerator.XlsxBarSeriesGenerator( this, series );
					}
					else
					{
						return new XlsxSeriesGenerator.XlsxColumnSeriesGenerator( this, series );
					}
				}
			}
			else if ( ChartUtil.isSpecifiedSeriesType( series,
					ScatterSeries.class ) )
			{
				// On a category axis a scatter series is drawn as a line series, and only in
				// non-transposed 2D.
				if ( !bTransposed )
				{
					if ( b2d )
					{						
						return new XlsxSeriesGenerator.XlsxLineSeriesGenerator( this, series );
					}
				}
			}
			else if ( ChartUtil.isSpecifiedSeriesType( series,
					AreaSeries.class ) )
			{
				if ( !bTransposed )
				{
					return new XlsxSeriesGenerator.XlsxAreaSeriesGenerator( this, series );
				}
			}
			else if ( ChartUtil.isSpecifiedSeriesType( series, LineSeries.class ) )
			{
				if ( !bTransposed )
				{
					return new XlsxSeriesGenerator.XlsxLineSeriesGenerator( this, series );
				}
			}
			else if ( ChartUtil.isSpecifiedSeriesType( series,
					StockSeries.class ) )
			{
				// Stock series drawn as bar sticks get no generator.
				if ( !bTransposed
						&& !( (StockSeries) series ).isShowAsBarStick( ) )
				{
					return new XlsxSeriesGenerator.XlsxStockSeriesGenerator( this, series );
				}
			}
		}
		// datetime/ numerical
		else
		{
			// Pivot charts and embedded data with a date-time category axis get no generator for
			// any series kind.
			if ( ( isPivotChart( ) || isEmbeddedDataUsed( ) )
					&& getXAxis( ).getType( ).getValue( ) == AxisType.DATE_TIME )
			{
				return null;
			}
			else
			{
				if ( ChartUtil.isSpecifiedSeriesType( series,
						BubbleSeries.class ) )
				{
					if ( !bTransposed )
					{
						if ( b2d )
						{
							return new XlsxSeriesGenerator.XlsxBubbleSeriesGenerator( this, series );
						}
					}
				}
				else if ( ChartUtil.isSpecifiedSeriesType( series,
						ScatterSeries.class ) )
				{
					if ( !bTransposed )
					{
						if ( b2d )
						{
							return new XlsxSeriesGenerator.XlsxScatterSeriesGenerator( this, series );
						}
					}
				}
				else if ( ChartUtil.isSpecifiedSeriesType( series,
						AreaSeries.class ) )
				{
					if ( !bTransposed )
					{
						return new XlsxSeriesGenerator.XlsxAreaSeriesGenerator( this, series );
					}
				}
				else if ( ChartUtil.isSpecifiedSeriesType( series,
						LineSeries.class ) )
				{
					if ( !bTransposed )
					{
						return new XlsxSeriesGenerator.XlsxLineSeriesGenerator( this, series );
					}
				}
			}
		}

		return null;
	}
	
	/**
	 * Hidden tick attributes give no tick marks. ACROSS maps to cross, RIGHT and ABOVE map to in,
	 * LEFT and BELOW map to out, and any other style maps to cross.
	 */
	protected final TickMarkType convertTickStyle( Grid grid )
	{
		if ( !grid.getTickAttributes( ).isVisible( ) )
		{
			return TickMarkType.none;
		}

		switch ( grid.getTickStyle( ).getValue( ) )
		{
			case TickStyle.ACROSS :
				return TickMarkType.cross;

			case TickStyle.RIGHT :
				return TickMarkType.in;

			case TickStyle.LEFT :
				return TickMarkType.out;

			case TickStyle.BELOW :
				return TickMarkType.out;

			case TickStyle.ABOVE :
				return TickMarkType.in;

			default :
				return TickMarkType.cross;
		}
	}	

}
