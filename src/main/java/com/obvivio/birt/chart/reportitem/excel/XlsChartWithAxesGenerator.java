/*
 * Maps a BIRT chart with axes onto the F1 chart model of a ChartGraphic, building on the base
 * Excel chart generator. formatExcelChart runs the base formatting first. It then styles the 3D
 * walls and floor, and calls formatAxis in a fixed order: the first axis as type 0, each
 * associated axis as type 1 with its list position as index, and in 3D the first ancillary axis as
 * type 2. formatAxis calls formatAxisGrid for the major grid and then the minor grid, and the
 * minor step depends on tick counts that formatAxis writes into the BIRT grids just before. The
 * base and value series definitions are built lazily and cached in the inherited bsd and vsds
 * fields; formatSeries and convertSeriesType override base-class hooks for per-series settings.
 */
package com.obvivio.birt.chart.reportitem.excel;

import com.f1j.chart.ChartGroup;
import com.f1j.chart.ChartModel;
import com.f1j.chart.ChartModel3D;
import com.f1j.chart.Format;
import com.f1j.chart.MarkerFormat;
import com.f1j.drawing.UnsupportedFeatureException;
import com.f1j.ss.ChartGraphic;
import com.f1j.util.F1Exception;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.chart.exception.ChartException;
import org.eclipse.birt.chart.factory.RunTimeContext;
import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.ChartWithAxes;
import org.eclipse.birt.chart.model.attribute.AttributeFactory;
import org.eclipse.birt.chart.model.attribute.AxisOrigin;
import org.eclipse.birt.chart.model.attribute.AxisType;
import org.eclipse.birt.chart.model.attribute.ChartDimension;
import org.eclipse.birt.chart.model.attribute.ColorDefinition;
import org.eclipse.birt.chart.model.attribute.DateFormatDetail;
import org.eclipse.birt.chart.model.attribute.DateFormatSpecifier;
import org.eclipse.birt.chart.model.attribute.DateFormatType;
import org.eclipse.birt.chart.model.attribute.Fill;
import org.eclipse.birt.chart.model.attribute.FormatSpecifier;
import org.eclipse.birt.chart.model.attribute.IntersectionType;
import org.eclipse.birt.chart.model.attribute.Marker;
import org.eclipse.birt.chart.model.attribute.MarkerType;
import org.eclipse.birt.chart.model.attribute.RiserType;
import org.eclipse.birt.chart.model.attribute.ScaleUnitType;
import org.eclipse.birt.chart.model.attribute.TickStyle;
import org.eclipse.birt.chart.model.component.Axis;
import org.eclipse.birt.chart.model.component.CurveFitting;
import org.eclipse.birt.chart.model.component.Grid;
import org.eclipse.birt.chart.model.component.Series;
import org.eclipse.birt.chart.model.data.SeriesDefinition;
import org.eclipse.birt.chart.model.data.SeriesGrouping;
import org.eclipse.birt.chart.model.type.AreaSeries;
import org.eclipse.birt.chart.model.type.BarSeries;
import org.eclipse.birt.chart.model.type.BubbleSeries;
import org.eclipse.birt.chart.model.type.LineSeries;
import org.eclipse.birt.chart.model.type.ScatterSeries;
import org.eclipse.birt.chart.util.ChartUtil;
import org.eclipse.birt.chart.util.FillUtil;
import org.eclipse.birt.core.exception.BirtException;

/**
 * Renders a BIRT chart with axes out to Excel using the F1 chart engine.
 *
 */

public class XlsChartWithAxesGenerator extends XlsChartGenerator
{

	XlsChartWithAxesGenerator( Chart cm, RunTimeContext context,
			ExcelChartGenerator.ExcelChartOptions options )
	{
		// Adds no fields of its own; the chart model and runtime context, read later as cm and
		// rtc, are inherited from the base class.
		super( cm, context, options );
	}

	/*
	 * 
	 * @see com.obvivio.birt.chart.reportitem.excel.XlsChartGenerator#formatExcelChart(com.f1j.ss.ChartGraphic,
	 * com.obvivio.birt.chart.reportitem.excel.ExcelChartResultSet)
	 */

	@Override
	public void formatExcelChart( ChartGraphic chartGraphic,
			ExcelChartResultSet resultSet ) throws F1Exception, BirtException
	{
		// The base formatting runs before the axis settings below, so anything set here is applied
		// on top of what it set.
		super.formatExcelChart( chartGraphic, resultSet );

		// Chart back wall color

		final ChartModel3D c3d = chartGraphic.getChartModel( )
				.getChartModel3D( );
		// Wall and floor styling is skipped entirely when the model has no 3D sub-model.
		if ( c3d != null )
		{
			Fill fillWall = getChart( ).getWallFill( );

			// In a true 3D chart the wall is always filled, with formatFill called even when the
			// wall fill is null, and its border is removed; otherwise the wall is filled only when
			// a wall fill exists and the plot client area has no background.
			if ( is3D( ) )
			{
				Format wallFormat = c3d.getWallsFormat( );
				formatFill( wallFormat.fill( ), fillWall );
				wallFormat.line( ).setNone( );
				c3d.setWallsFormat( wallFormat );
			}
			else if ( getChart( ).getPlot( ).getClientArea( ).getBackground( ) == null
					&& fillWall != null )
			{
				Format wallFormat = c3d.getWallsFormat( );
				formatFill( wallFormat.fill( ), fillWall );
				c3d.setWallsFormat( wallFormat );
			}

			Fill fillFloor = getChart( ).getFloorFill( );
			// The floor is formatted when a floor fill exists or the chart is 3D, so in 3D
			// formatFill can receive null here.
			if ( fillFloor != null || is3D( ) )
			{
				Format floorFormat = c3d.getFloorFormat( );
				formatFill( floorFormat.fill( ), fillFloor );
				c3d.setFloorFormat( floorFormat );
			}
		}

		// X Axis

		final Axis xAxis = getXAxis( );
		// The first chart axis is formatted as axis type 0 at index 0, and its reversed-category
		// flag is then pushed to that scale.
		formatAxis( chartGraphic,
				(short) 0,
				0,
				xAxis );
		chartGraphic.getChartModel( ).setAxisScaleReversed( (short) 0,
				0,
				getChart( ).isReverseCategory( ) );

		// Y Axis

		for ( int i = 0; i < xAxis.getAssociatedAxes( ).size( ); i++ )
		{
			// The list position becomes the F1 index, so the second associated axis is index 1,
			// matching the secondary axis binding in formatSeries.
			final Axis yAxis = xAxis.getAssociatedAxes( ).get( i );
			formatAxis( chartGraphic,
					(short) 1,
					i,
					yAxis );
		}

		// Z Axis

		if ( is3D( ) )
		{
			// Only the first ancillary axis is used; get(0) throws IndexOutOfBoundsException if
			// the list is empty.
			final Axis zAxis = xAxis.getAncillaryAxes( ).get( 0 );
			formatAxis( chartGraphic,
					(short) 2,
					0,
					zAxis );
		}
	}

	/*
	 * 
	 * @see com.obvivio.birt.chart.reportitem.excel.XlsChartGenerator#getChart()
	 */

	@Override
	protected ChartWithAxes getChart( )
	{
		// The cast throws ClassCastException if the chart given to the constructor is not a
		// ChartWithAxes.
		return (ChartWithAxes) cm;
	}

	/**
	 * Returns the X axis.
	 */

	protected final Axis getXAxis( )
	{
		// The first entry of the axis list serves as the base axis for every lookup in this class.
		return getChart( ).getAxes( ).get( 0 );
	}

	/*
	 * 
	 * @see com.obvivio.birt.chart.reportitem.excel.XlsChartGenerator#getBaseSeriesDefinition()
	 */

	@Override
	protected SeriesDefinition getBaseSeriesDefinition( )
	{
		// Once cached, later changes to the axis' series definitions are not seen.
		if ( bsd == null )
		{
			bsd = getXAxis( ).getSeriesDefinitions( )
					.get( 0 );
		}
		return bsd;
	}

	/*
	 * 
	 * @see com.obvivio.birt.chart.reportitem.excel.XlsChartGenerator#getValueSeriesDefinition()
	 */

	@SuppressWarnings("unchecked")
	@Override
	protected List<SeriesDefinition> getValueSeriesDefinition( )
	{
		// Built once, in axis order: with two associated axes holding 2 and 1 definitions, the
		// list has 3 entries, the first two from the first axis.
		if ( vsds == null )
		{
			vsds = new ArrayList<SeriesDefinition>( );

			for ( Axis yAxis : getXAxis( ).getAssociatedAxes( ) )
			{
				vsds.addAll( yAxis.getSeriesDefinitions( ) );
			}
		}
		return vsds;
	}

	/*
	 * 
	 * @see com.obvivio.birt.chart.reportitem.excel.XlsChartGenerator#convertSeriesType(org.eclipse.birt.chart.model.component.Series)
	 */

	@Override
	protected short convertSeriesType( Series valueSeries )
			throws UnsupportedFeatureException
	{
		// A chart with depth counts neither as 2D here nor as 3D in is3D.
		final boolean b2d = getChart( ).getDimension( ).getValue( ) == ChartDimension.TWO_DIMENSIONAL;
		final boolean bTransposed = getChart( ).isTransposed( );

		// check series capacity with current axis

		if ( isCategoryAxis( getXAxis( ) ) )
		{
			// On a category base axis, bar, area, scatter and line series can map to a code, while
			// a bubble series always falls through to the exception below.
			if ( ChartUtil.isSpecifiedSeriesType( valueSeries, BarSeries.class ) )
			{
				boolean bRec = ( (BarSeries) valueSeries ).getRiser( )
						.getValue( ) == RiserType.RECTANGLE;
				// On a category axis, a bar series is supported in 2D only with a rectangle riser. Any
				// riser is supported otherwise.
				if ( !b2d || bRec )
				{
					// A bar is the only series type accepted on a transposed chart, giving code 4
					// instead of 0.
					return bTransposed ? (short) 4
							: (short) 0;
				}
			}
			else if ( ChartUtil.isSpecifiedSeriesType( valueSeries,
					AreaSeries.class ) )
			{
				if ( !bTransposed )
				{
					return 2;
				}
			}
			else if ( ChartUtil.isSpecifiedSeriesType( valueSeries,
					BubbleSeries.class ) )
			{
				// Not supported
			}
			else if ( ChartUtil.isSpecifiedSeriesType( valueSeries,
					ScatterSeries.class ) )
			{
				// Scatter and line series share code 1 on a category axis, and both need an
				// unrotated chart.
				if ( !bTransposed )
				{
					return 1;
				}
			}
			else if ( ChartUtil.isSpecifiedSeriesType( valueSeries,
					LineSeries.class ) )
			{
				if ( !bTransposed )
				{
					return 1;
				}
			}
		}
		else if ( !isPivotChart( ) && !isEmbeddedDataUsed( )
				|| getXAxis( ).getType( ).getValue( ) != AxisType.DATE_TIME )
		{
			// By precedence this reads (!pivot && !embedded) || type != DATE_TIME, so a DATE_TIME
			// base axis in a pivot chart or with embedded data falls straight to the exception.
			// Bar series are not listed here, so on a non-category axis they always throw.
			if ( ChartUtil.isSpecifiedSeriesType( valueSeries, BubbleSeries.class ) )
			{
				// Bubble and scatter need an unrotated, flat 2D chart, while line and area below
				// only need to be unrotated.
				if ( !bTransposed && b2d )
				{
					return 9;
				}
			}
			else if ( ChartUtil.isSpecifiedSeriesType( valueSeries,
					ScatterSeries.class ) )
			{
				if ( !bTransposed && b2d )
				{
					return 8;
				}
			}
			else if ( ChartUtil.isSpecifiedSeriesType( valueSeries,
					LineSeries.class ) )
			{
				if ( !bTransposed )
				{
					return 1;
				}
			}
			else if ( ChartUtil.isSpecifiedSeriesType( valueSeries,
					AreaSeries.class ) )
			{
				if ( !bTransposed )
				{
					return 2;
				}
			}
		}

		// Any combination not matched above ends here, including every transposed series other
		// than a bar on a category axis.
		throw new UnsupportedFeatureException( UnsupportedFeatureException.eNotSupportedByObject );
	}

	/**
	 * Converts the axis type.
	 */

	protected final short convertAxisType( Axis axis )
	{
		final AxisType type = axis.getType( );

		// Category axes always map to 0, and so does any axis type outside LINEAR, LOGARITHMIC
		// and DATE_TIME.
		if ( !axis.isCategoryAxis( ) )
		{
			switch ( type.getValue( ) )
			{
				case AxisType.LINEAR :
				case AxisType.LOGARITHMIC :
					return 1;

				case AxisType.DATE_TIME :
					return 2;
			}
		}
		return 0;
	}

	/**
	 * Converts the tick style.
	 */

	protected final short convertTickStyle( Grid grid )
	{
		// A hidden tick gives 0 whatever its style.
		if ( !grid.getTickAttributes( ).isVisible( ) )
		{
			return 0;
		}

		switch ( grid.getTickStyle( ).getValue( ) )
		{
			// Styles are paired onto shared codes: LEFT with BELOW gives 2, and RIGHT with ABOVE
			// gives 1.
			case TickStyle.LEFT :
			case TickStyle.BELOW :
				return 2;
			case TickStyle.RIGHT :
			case TickStyle.ABOVE :
				return 1;
			case TickStyle.ACROSS :
				return 3;
		}
		// Unmapped tick styles fall back to the same result as ACROSS.
		return 3;
	}

	/**
	 * Converts marker type.
	 */

	protected final MarkerFormat.EStyle convertMarkerType( MarkerType marker )
	{
		switch ( marker.getValue( ) )
		{
			// CROSSHAIR maps to the plus style while CROSS maps to the X style.
			case MarkerType.CROSSHAIR :
				return MarkerFormat.ePlus;
			case MarkerType.TRIANGLE :
				return MarkerFormat.eTriangle;
			case MarkerType.BOX :
				return MarkerFormat.eSquare;
			case MarkerType.CIRCLE :
				return MarkerFormat.eCircle;
			case MarkerType.NABLA :
				return MarkerFormat.eDownTriangle;
			case MarkerType.DIAMOND :
				return MarkerFormat.eDiamond;
			case MarkerType.CROSS :
				return MarkerFormat.eX;
		}
		// Unmapped marker types fall back to the square, as BOX does.
		return MarkerFormat.eSquare;
	}

	/**
	 * Formats the axis.
	 * 
	 * @param chartGraphic
	 *            the chart graphic to format
	 * @param sAxisType
	 *            0 for Category, 1 for Y, 2 for Z
	 * @param iAxisIndex
	 *            the index of axis
	 * @param axis
	 *            the axis object
	 */

	protected final void formatAxis( ChartGraphic chartGraphic, short sAxisType,
			int iAxisIndex, Axis axis ) throws F1Exception
	{
		final ChartModel fc = chartGraphic.getChartModel( );
		// One Format collects line, text, fill and number settings and is committed once by
		// setAxisFormat; the title then gets a new Format.
		Format format = fc.createFormat( );

		// Axis color

		if ( axis.getLineAttributes( ).isVisible( ) )
		{
			formatLine( format.line( ), axis.getLineAttributes( ) );
		}
		else
		{
			// A hidden axis line is still formatted, with a null color passed to formatLineColor.
			formatLineColor( format.line( ), null );
		}

		// Axis label

		if ( axis.getLabel( ).isVisible( ) )
		{
			formatText( format, axis.getLabel( ).getCaption( ) );

			// Reposition the category tick labels when the axis crosses at
			// the minimum and the Y scale starts below zero

			if ( sAxisType == 0
					&& axis.getOrigin( ).getType( ).getValue( ) == IntersectionType.MIN
					&& fc.getAxisScaleMinimum( (short) 1, 0 ) < 0 )
			{
				// Example: a visible type 0 label whose origin is MIN, while the model reports a
				// minimum of -50 for Y axis 0, gets tick label position 1; other visible labels
				// keep the model's position.
				fc.setTickLabelPosition( sAxisType, iAxisIndex, (short) 1 );
			}
		}
		else
		{
			// Hidden labels set position 0 on any axis type.
			fc.setTickLabelPosition( sAxisType, iAxisIndex, (short) 0 );
		}

		// The label background fill is applied whether or not the label is visible.
		formatFill( format.fill( ), axis.getLabel( ).getBackground( ) );

		// Axis format

		FormatSpecifier fs = axis.getFormatSpecifier( );
		if ( fs == null )
		{
			// Without an explicit format, the category axis takes the base grouping's default
			// format, and a DATE_TIME axis still lacking one gets a medium date format.
			if ( sAxisType == 0 )
			{
				// The grouping supplies a default format only when it is enabled, so with grouping
				// disabled fs stays null at this point.
				SeriesGrouping sg = getBaseSeriesDefinition( ).getGrouping( );
				if ( sg.isEnabled( ) )
				{
					fs = ChartUtil.createDefaultFormat( sg );
				}
			}

			if ( fs == null
					&& axis.getType( ).getValue( ) == AxisType.DATE_TIME )
			{
				fs = AttributeFactory.eINSTANCE.createDateFormatSpecifier( );
				( (DateFormatSpecifier) fs ).setDetail( DateFormatDetail.DATE_LITERAL );
				( (DateFormatSpecifier) fs ).setType( DateFormatType.MEDIUM_LITERAL );
			}
		}

		// fs can still be null here, for a non-date axis with neither an explicit format nor a
		// grouping default.
		formatNumber( format.number( ), fs, axis.isPercent( ) );

		// Everything collected in format so far is committed by this call; later changes to the
		// same Format object would need another call.
		fc.setAxisFormat( sAxisType, iAxisIndex, format );

		// Axis title

		if ( axis.getTitle( ).isVisible( ) )
		{
			// The caption text is passed through the runtime context's externalizedMessage before
			// it becomes the title.
			chartGraphic.setAxisTitle( sAxisType, iAxisIndex, rtc
					.externalizedMessage( axis.getTitle( )
							.getCaption( )
							.getValue( ) ) );

			// Title format

			format = fc.createFormat( );
			formatLabel( format, axis.getTitle( ) );
			fc.setAxisTitleFormat( sAxisType, iAxisIndex, format );
		}

		final short axisType = convertAxisType( axis );

		// Linear and logarithmic axes both convert to 1, so the logarithmic flag distinguishes them here.
		if ( axisType == 1 )
		{
			fc.setAxisScaleLogarithmic( sAxisType,
					iAxisIndex,
					axis.getType( ).getValue( ) == AxisType.LOGARITHMIC );
		}
		else if ( axisType == 0 && axis.isCategoryAxis( ) )
		{
			// Only a true category axis gets the cross-between setting; a non-category axis of an
			// unmapped type also converts to 0 but gets neither scale call.
			fc.setAxisScaleCrossBetween( sAxisType,
					iAxisIndex,
					axis.getScale( ).isTickBetweenCategories( ) );
		}

		// Number only
		if ( axisType != 0 && sAxisType != 2 )
		{
			// Min and max value

			if ( axis.getScale( ).getMin( ) != null )
			{
				// Auto scaling is turned off per bound, so with only a max of 100 set, the minimum
				// stays automatic.
				fc.setAxisScaleAutoMinimum( sAxisType, iAxisIndex, false );
			}
			if ( axis.getScale( ).getMax( ) != null )
			{
				fc.setAxisScaleAutoMaximum( sAxisType, iAxisIndex, false );
			}

			if ( axis.getScale( ).getMin( ) != null
					|| axis.getScale( ).getMax( ) != null )
			{
				// Both bounds are passed even when only one is set, so the unset side is whatever
				// convertDataElement returns for null.
				fc.setAxisScaleValueRange( sAxisType,
						iAxisIndex,
						convertDataElement( axis.getScale( ).getMin( ),
								axis.isPercent( ) ),
						convertDataElement( axis.getScale( ).getMax( ),
								axis.isPercent( ) ) );
			}

			// Step

			double majorUnit = axis.getScale( ).getStep( );
			// The scale type is read back from the F1 model at this point, not taken from
			// convertAxisType.
			if ( majorUnit > 0
					&& ( fc.getAxisScaleType( sAxisType, iAxisIndex ) == 2 || fc
							.getAxisScaleType( sAxisType, iAxisIndex ) == 1 ) )
			{
				// Only logarithmic and linear do have step

				fc.setAxisScaleAutoMajorUnit( sAxisType, iAxisIndex, false );

				if ( axis.getType( ).getValue( ) == AxisType.DATE_TIME )
				{
					// Convert the date step into days

					switch ( axis.getScale( ).getUnit( ).getValue( ) )
					{
						case ScaleUnitType.DAYS :
							majorUnit = axis.getScale( ).getStep( );
							break;

						// Worked values: a step of 3 MONTHS becomes 3 × 30.5 = 91.5 days, and a
						// step of 2 YEARS becomes 2 × 365 = 730 days.
						case ScaleUnitType.MONTHS :
							majorUnit = axis.getScale( )
									.getStep( )
									* 30.5;
							break;
						case ScaleUnitType.YEARS :
							majorUnit = axis.getScale( )
									.getStep( )
									* 365.0;
							break;
					}
				}

				// For any unit other than DAYS, MONTHS and YEARS, the raw step is used unchanged.
				fc.setAxisScaleMajorUnit( sAxisType, iAxisIndex, majorUnit );
			}
		}

		fc.setMajorTickStyle( sAxisType,
				iAxisIndex,
				convertTickStyle( axis.getMajorGrid( ) ) );

		// The tick counts are used by formatAxisGrid to derive the minor unit.

		axis.getMajorGrid( ).setTickCount( axis.getScale( )
				.getMajorGridsStepNumber( ) );
		// These calls write into the BIRT grids, so the input chart model is changed as a side
		// effect.
		axis.getMinorGrid( ).setTickCount( axis.getScale( )
				.getMinorGridsPerUnit( ) );

		// Major and minor grid

		formatAxisGrid( chartGraphic, sAxisType, iAxisIndex, axis, true );
		// The major grid is formatted first; the minor-unit step in formatAxisGrid reads whatever
		// major unit the model holds at that moment.
		formatAxisGrid( chartGraphic, sAxisType, iAxisIndex, axis, false );

		// Position where the axis crosses the opposite axis

		final AxisOrigin origin = getOppositeAxis( sAxisType ).getOrigin( );
		// Crossing is set only outside 3D, and it uses the origin of the opposite axis (see
		// getOppositeAxis), not this axis' own origin.
		if ( !is3D( ) )
		{
			if ( origin.getType( ).getValue( ) == IntersectionType.MIN )
			{
				fc.setAxisScaleCrossMax( sAxisType, iAxisIndex, false );
			}
			else if ( origin.getType( ).getValue( ) == IntersectionType.MAX )
			{
				fc.setAxisScaleCrossMax( sAxisType, iAxisIndex, true );
			}
			else if ( origin.getType( ).getValue( ) == IntersectionType.VALUE
					&& ( fc.getAxisScaleType( sAxisType, iAxisIndex ) != 0
							|| convertDataElement( origin.getValue( ), axis.isPercent( ) ) >= 1 ) )
			{
				// A category scale is crossed at a category number, so there only origin values of
				// at least 1 are applied

				fc.setAxisScaleIntersection( sAxisType,
						iAxisIndex,
						convertDataElement( origin.getValue( ),
								axis.isPercent( ) ),
						false );
			}
		}

		// Special process for reversed category

		if ( getChart( ).isReverseCategory( ) && sAxisType == 0 )
		{
			// This applies in 3D as well and overrides the crossing set above, swapping the choice
			// for MIN and MAX origins.
			if ( origin.getType( ).getValue( ) == IntersectionType.MIN )
			{
				fc.setAxisScaleCrossMax( sAxisType, iAxisIndex, true );
			}
			else if ( origin.getType( ).getValue( ) == IntersectionType.MAX )
			{
				fc.setAxisScaleCrossMax( sAxisType, iAxisIndex, false );
			}
		}

	}

	/**
	 * Formats axis grid lines.
	 */

	protected final void formatAxisGrid( ChartGraphic chartGraphic,
			short sAxisType, int iAxisIndex, Axis axis, boolean bMajor )
			throws F1Exception
	{
		final ChartModel fc = chartGraphic.getChartModel( );
		// bMajor selects which BIRT grid is read and which F1 grid setters are called.
		final Grid grid = bMajor ? axis.getMajorGrid( ) : axis.getMinorGrid( );

		// A visible minor grid also sets the minor tick style here, since formatAxis sets only the
		// major tick style.
		if ( grid.getLineAttributes( ).isVisible( ) )
		{
			if ( bMajor )
			{
				fc.setMajorGridVisible( sAxisType, iAxisIndex, true );
			}
			else
			{
				fc.setMinorGridVisible( sAxisType, iAxisIndex, true );
				fc.setMinorTickStyle( sAxisType,
						iAxisIndex,
						convertTickStyle( grid ) );
			}

			Format format = fc.createFormat( );
			formatLine( format.line( ), grid.getLineAttributes( ) );

			if ( bMajor )
			{
				fc.setMajorGridFormat( sAxisType, iAxisIndex, format );
			}
			else
			{
				fc.setMinorGridFormat( sAxisType, iAxisIndex, format );
			}

			// Adjust minor grid unit

			if ( grid.getTickCount( ) > 1
					&& convertAxisType( axis ) == 1
					&& !bMajor )
			{
				// Example: with a major unit of 10 in the model and a minor tick count of 5, the
				// minor unit becomes 10 / 5 = 2. Only visible minor grids on type 1 axes with more
				// than one tick are adjusted.
				double newUnit = fc.getAxisScaleMajorUnit( sAxisType,
						iAxisIndex ) / grid.getTickCount( );
				fc.setAxisScaleAutoMinorUnit( sAxisType, iAxisIndex, false );
				fc.setAxisScaleMinorUnit( sAxisType, iAxisIndex, newUnit );
			}
		}
		else
		{
			// A hidden grid only switches visibility off; its line format and minor tick style are
			// not touched.
			if ( bMajor )
			{
				fc.setMajorGridVisible( sAxisType, iAxisIndex, false );
			}
			else
			{
				fc.setMinorGridVisible( sAxisType, iAxisIndex, false );
			}
		}
	}

	/**
	 * Gets its opposite axis of given axis type.
	 */

	private Axis getOppositeAxis( short sAxisType )
	{
		// Type 0 pairs with the first associated axis; every other type, including a secondary Y
		// axis and the Z axis, pairs with the base axis.
		if ( sAxisType == 0 )
		{
			// Category axis

			return getXAxis( ).getAssociatedAxes( ).get( 0 );
		}

		return getXAxis( );
	}

	/*
	 * 
	 * @see com.obvivio.birt.chart.reportitem.excel.XlsChartGenerator#formatSeries(com.f1j.ss.ChartGraphic,
	 * com.obvivio.birt.chart.reportitem.excel.ExcelChartResultSet,
	 * com.f1j.chart.Format, org.eclipse.birt.chart.model.component.Series,
	 * org.eclipse.birt.chart.model.attribute.Fill, int)
	 */

	@Override
	protected void formatSeries( ChartGraphic chartGraphic,
			ExcelChartResultSet resultSet, Format seriesFormat, Series series,
			Fill fill, int iSeriesIndex ) throws F1Exception, ChartException
	{
		super.formatSeries( chartGraphic,
				resultSet,
				seriesFormat,
				series,
				fill,
				iSeriesIndex );

		final ChartModel fc = chartGraphic.getChartModel( );
		// The series' container is its series definition, and that definition's container is taken
		// as the owning Y axis, whose own container must be the base axis holding the
		// associated-axes list.
		final Axis yAxis = (Axis) series.eContainer( ).eContainer( );
		final List<Axis> yAxes = ( (Axis) yAxis.eContainer( ) ).getAssociatedAxes( );

		// Secondary Y axis

		if ( yAxes.size( ) > 1 && yAxis == yAxes.get( 1 ) )
		{
			// Only series on the second associated axis are rebound; series on a third or later
			// axis keep the model's index.
			fc.setSeriesYAxisIndex( iSeriesIndex, 1 );
		}

		final ChartGroup cg = fc.getChartGroup( iSeriesIndex );

		// Repeats the owning-axis lookup with an instanceof guard; percent is only switched on
		// here, never off.
		if ( series.eContainer( ).eContainer( ) instanceof Axis )
		{
			Axis axis = (Axis) series.eContainer( ).eContainer( );
			if ( axis.isPercent( ) )
			{
				cg.setPercent( true );
			}
		}

		// Stacked

		if ( getChart( ).getDimension( ).getValue( ) == ChartDimension.TWO_DIMENSIONAL_WITH_DEPTH )
		{
			// For a 2D chart with depth, a non-stacked series turns on clustering for the whole 3D
			// model, not just this group.
			if ( series.isStacked( ) )
			{
				cg.setStacked( true );
			}
			else
			{
				// Non-stacked series are clustered

				fc.getChartModel3D( ).setClustered( true );
			}
		}
		else
		{
			if ( series.isStacked( ) )
			{
				// Stacked series use a -100% gap ratio

				cg.setStacked( true );
				cg.setBarGapRatio( -100 );
			}
		}

		// Curve fitting for chart

		final CurveFitting cf = series.getCurveFitting( );

		if ( cf != null )
		{
			// A negative index from addTrendLine skips every trend line setting.
			final int iCvIndex = fc.addTrendLine( iSeriesIndex );

			if ( iCvIndex >= 0 )
			{
				// Each curve fitting gets trend type 0 with order 3; only the fitting's line
				// attributes and label are read from BIRT.
				fc.setTrendLineType( iSeriesIndex,
						iCvIndex,
						(short) 0 );
				fc.setTrendLineOrder( iSeriesIndex, iCvIndex, 3 );
				Format format = fc.createFormat( );
				formatLine( format.line( ), cf.getLineAttributes( ) );
				// The caption style goes into the trend format even when the label is hidden; only
				// the text depends on visibility.
				formatText( format, cf.getLabel( ).getCaption( ) );

				fc.setTrendLineFormat( iSeriesIndex, iCvIndex, format );

				if ( cf.getLabel( ).isVisible( ) )
				{
					fc
							.setTrendLineText( iSeriesIndex,
									iCvIndex,
									cf.getLabel( ).getCaption( ).getValue( ),
									false );
				}
			}
		}

		// Riser types

		if ( series instanceof BarSeries )
		{
			BarSeries bar = (BarSeries) series;

			// A rectangle riser leaves the 3D shape unchanged.
			switch ( bar.getRiser( ).getValue( ) )
			{
				case RiserType.TRIANGLE :
					fc.set3DSeriesTopRatio( iSeriesIndex, 1 );
					break;
				case RiserType.TUBE :
					fc.set3DSeriesNumSides( iSeriesIndex, 48 );
					break;
				case RiserType.CONE :
					fc.set3DSeriesNumSides( iSeriesIndex, 48 );
					fc.set3DSeriesTopRatio( iSeriesIndex, 1 );
					break;
			}

			if ( getChart( ).isSetUnitSpacing( ) )
			{
				// The cast applies before doubling, so a unit spacing of 50.7 gives 50 × 2 = 100.
				cg.setXGapRatio( (int) getChart( ).getUnitSpacing( ) * 2 );
			}

			// The riser outline color is applied to the series line.
			formatLineColor( seriesFormat.line( ), bar.getRiserOutline( ) );
		}
		else if ( series instanceof BubbleSeries )
		{
			// Bubble radius for each data point

			final SeriesDefinition bsd = getBaseSeriesDefinition( );
			final SeriesDefinition vsd = (SeriesDefinition) series.eContainer( );
			final boolean bCategoryGroup = bsd.getGrouping( ) != null && bsd.getGrouping( )
					.isEnabled( );
			final boolean bOptionalGroup = hasOptionalGroup( );

			// The second data definition (index 1) supplies the bubble sizes, turned into a size
			// formula for this series index.
			final String expression = getQueryExpr( series.getDataDefinition( )
					.get( 1 ), bsd, vsd );
			String formula = generateYValueFormula( resultSet,
					series,
					expression,
					1,
					bOptionalGroup,
					bCategoryGroup );

			chartGraphic.setSeriesSizeValueFormula( iSeriesIndex, formula );

		}
		else if ( series instanceof LineSeries )
		{
			LineSeries ls = (LineSeries) series;

			// Captured before the palette override below, so the marker outline keeps the series'
			// original line color, or none when that color is null.
			ColorDefinition markerOutlineColor = ls.getLineAttributes( )
					.getColor( );

			if ( ls.isPaletteLineColor( ) )
			{
				// This writes the palette color into the BIRT line attributes, changing the input
				// model.
				ls.getLineAttributes( ).setColor( FillUtil.getColor( fill ) );
			}

			formatLine( seriesFormat.line( ), ls.getLineAttributes( ) );

			// Markers are chosen cyclically by series index: with 3 markers, index 4 uses marker
			// 1. An empty marker list makes the modulo throw ArithmeticException.
			Marker marker = ls.getMarkers( ).get( iSeriesIndex
					% ls.getMarkers( ).size( ) );

			if ( marker.isVisible( ) )
			{
				seriesFormat.marker( ).setType( MarkerFormat.eCustom );
				seriesFormat.marker( ).setStyle( convertMarkerType( marker.getType( ) ) );
				seriesFormat.marker( ).setSizePoints( convertMarkerSize( marker ) );
				// A hidden outline clears the marker foreground; a visible outline with no
				// captured color leaves it unchanged.
				if ( !marker.getOutline( ).isVisible( ) )
				{
					seriesFormat.marker( ).setForeColorNone( );
				}
				else if ( markerOutlineColor != null )
				{
					seriesFormat.marker( ).setForeColor( getColorRGB( markerOutlineColor ) );
				}
			}
			else
			{
				seriesFormat.marker( ).setType( MarkerFormat.eNone );
			}

			if ( ls.isConnectMissingValue( ) )
			{
				final ChartModel xlsCM = chartGraphic.getChartModel( );
				// This is a chart-wide setting, and no later series in the shown code sets it
				// back.
				xlsCM.setPlotEmptyValuesType( (short) 2 );
			}
		}
	}

	/**
	 * Returns whether the chart is 3D.
	 */

	private boolean is3D( )
	{
		// Used for the walls, the floor and the Z axis, and to skip axis crossing, so a 2D chart
		// with depth gets crossing settings but no Z axis.
		return getChart( ).getDimension( ).getValue( ) == ChartDimension.THREE_DIMENSIONAL;
	}
}
