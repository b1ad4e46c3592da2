/*
 * Extends the BIRT chart report item so that a chart theme stored as a chart model can report and
 * rename the report styles it refers to by name. getReferencedStyle and updateStyleReference each
 * rebuild the theme's chart model from the theme handle's custom values. Both walk the same format
 * specifiers: the first axis with its marker lines and ranges, its associated and ancillary axes,
 * the dial and data point components of the first series definition's series, and the legend. In
 * both walks a string format specifier's pattern is read as a style name. handleCompatibilityIssue
 * upgrades charts saved with older model versions, and getMethods narrows the script events
 * offered for JS-type charts.
 */
package com.obvivio.birt.chart.reportitem;

import com.obvivio.birt.chart.reportitem.i18n.ActuateChartMessages;
import com.obvivio.birt.chart.reportitem.theme.ChartTheme;
import com.obvivio.birt.chart.reportitem.theme.ChartThemeUtil;
import com.obvivio.birt.chart.reportitem.util.ActuateChartItemUtil;
import com.obvivio.birt.chart.reportitem.util.ActuateChartReportItemConstants;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.birt.chart.exception.ChartException;
import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.ChartWithAxes;
import org.eclipse.birt.chart.model.attribute.DataPointComponent;
import org.eclipse.birt.chart.model.attribute.ExtendedProperty;
import org.eclipse.birt.chart.model.attribute.FormatSpecifier;
import org.eclipse.birt.chart.model.attribute.StringFormatSpecifier;
import org.eclipse.birt.chart.model.component.Axis;
import org.eclipse.birt.chart.model.component.MarkerLine;
import org.eclipse.birt.chart.model.component.MarkerRange;
import org.eclipse.birt.chart.model.component.Series;
import org.eclipse.birt.chart.model.type.DialSeries;
import org.eclipse.birt.chart.reportitem.ChartReportItemImpl;
import org.eclipse.birt.chart.util.ChartUtil;
import org.eclipse.birt.report.model.api.CommandStack;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.ReportItemThemeHandle;
import org.eclipse.birt.report.model.api.SharedStyleHandle;
import org.eclipse.birt.report.model.api.StyleHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.metadata.IMethodInfo;
import org.xml.sax.SAXException;

public class ActuateChartReportItem extends ChartReportItemImpl
{

    public ActuateChartReportItem( ExtendedItemHandle handle )
    {
        super( handle );
    }

    /**
     * Adds the style whose name equals a string format specifier's pattern to the collected set.
     * Other specifier kinds, or a pattern naming no style in the map, add nothing. Because the
     * target is a set, a style named by several specifiers appears once in the result.
     */
    private void addReferenceStyleHandle( Set<StyleHandle> stylesSet,
            FormatSpecifier formatSpecifier, Map<String, StyleHandle> stylesMap )
    {
        if ( formatSpecifier != null
                && formatSpecifier instanceof StringFormatSpecifier )
        {
            StyleHandle sh = stylesMap.get( ( (StringFormatSpecifier) formatSpecifier ).getPattern( ) );
            if ( sh != null )
            {
                stylesSet.add( sh );
            }
        }
    }

    /**
     * Rewrites a string format specifier's pattern in place when the pattern is a key of the
     * rename map; for example, with the map {"old" → "new"} a pattern "old" becomes "new".
     * Patterns missing from the map and other specifier kinds stay as they are. The change only
     * reaches the report once the caller writes the theme data back.
     */
    private void updateReferenceStyleName( FormatSpecifier formatSpecifier,
            Map<String, String> stylesMap )
    {
        if ( formatSpecifier != null
                && formatSpecifier instanceof StringFormatSpecifier )
        {
            String name = ( (StringFormatSpecifier) formatSpecifier ).getPattern( );
            if ( name != null && stylesMap.containsKey( name ) )
            {
                ( (StringFormatSpecifier) formatSpecifier ).setPattern( stylesMap.get( name ) );
            }
        }
    }

    /**
     * Returns the styles referenced by a chart-model theme. It returns null when the item's theme
     * is not such a theme or when the model cannot be built from its custom values. A model
     * without axes yields an empty array rather than null.
     */
    public StyleHandle[] getReferencedStyle( )
    {
        ReportItemThemeHandle themeHandle = getHandle( ).getTheme( );
        if ( ActuateChartItemUtil.isChartModelTheme( themeHandle ) )
        {
            try
            {
                Set<StyleHandle> refStylesSet = new HashSet<StyleHandle>( );
                // The chart model is rebuilt from the theme's stored custom values on every call,
                // so no state is kept between calls.
                ChartTheme ct = new ChartTheme( themeHandle.getQualifiedName( ),
                        themeHandle.getCustomValues( ) );
                Chart cm = ct.getChartModelTheme( );
                // Maps each style name in the theme's module to its handle; patterns are resolved
                // against it.
                Map<String, StyleHandle> allStylesMap = ChartThemeUtil.getStylesMap( themeHandle.getModuleHandle( ) );
                if ( cm instanceof ChartWithAxes )
                {
                    ChartWithAxes cwa = (ChartWithAxes) cm;

                    // The first axis serves as the base axis, and every other axis and series
                    // visited below is reached through it.
                    Axis xAxis = cwa.getAxes( ).get( 0 );
                    addReferenceStyleHandle( refStylesSet,
                            xAxis.getFormatSpecifier( ),
                            allStylesMap );

                    for ( MarkerLine ml : xAxis.getMarkerLines( ) )
                    {
                        addReferenceStyleHandle( refStylesSet,
                                ml.getFormatSpecifier( ),
                                allStylesMap );
                    }
                    for ( MarkerRange mr : xAxis.getMarkerRanges( ) )
                    {
                        addReferenceStyleHandle( refStylesSet,
                                mr.getFormatSpecifier( ),
                                allStylesMap );
                    }

                    // Associated axes are scanned together with their own marker lines and ranges,
                    // while ancillary axes below contribute only their own specifier.
                    for ( Axis axis : xAxis.getAssociatedAxes( ) )
                    {
                        addReferenceStyleHandle( refStylesSet,
                                axis.getFormatSpecifier( ),
                                allStylesMap );

                        for ( MarkerLine ml : axis.getMarkerLines( ) )
                        {
                            addReferenceStyleHandle( refStylesSet,
                                    ml.getFormatSpecifier( ),
                                    allStylesMap );
                        }
                        for ( MarkerRange mr : axis.getMarkerRanges( ) )
                        {
                            addReferenceStyleHandle( refStylesSet,
                                    mr.getFormatSpecifier( ),
                                    allStylesMap );
                        }
                    }

                    for ( Axis axis : xAxis.getAncillaryAxes( ) )
                    {
                        addReferenceStyleHandle( refStylesSet,
                                axis.getFormatSpecifier( ),
                                allStylesMap );
                    }

                    // Series are read only from the first series definition of the first
                    // associated axis, so series under other definitions or axes are not scanned.
                    Axis yAxis = xAxis.getAssociatedAxes( ).get( 0 );
                    for ( Series s : yAxis.getSeriesDefinitions( )
                            .get( 0 ).getSeries( ) )
                    {
                        // A dial series carries its own dial format specifier, which is checked
                        // before the data point components.
                        if ( s instanceof DialSeries
                                && ( (DialSeries) s ).getDial( ) != null )
                        {
                            addReferenceStyleHandle( refStylesSet,
                                    ( (DialSeries) s ).getDial( )
                                            .getFormatSpecifier( ),
                                    allStylesMap );
                        }

                        // A series without a data point has no components to scan; the skip comes
                        // after the dial check so dial styles are still collected.
                        if ( s.getDataPoint( ) == null )
                        {
                            continue;
                        }

                        for ( DataPointComponent dpc : s.getDataPoint( )
                                .getComponents( ) )
                        {
                            addReferenceStyleHandle( refStylesSet,
                                    dpc.getFormatSpecifier( ),
                                    allStylesMap );
                        }
                    }

                    addReferenceStyleHandle( refStylesSet,
                            cwa.getLegend( ).getFormatSpecifier( ),
                            allStylesMap );
                }

                return refStylesSet.toArray( new StyleHandle[0] );
            }
            catch ( ChartException e )
            {
                // Each failure to build the theme model is logged and reported as null, the same
                // result as a theme that is not a chart-model theme.
                logger.log( e );
                return null;
            }
            catch ( IOException e )
            {
                logger.log( e );
                return null;
            }
            catch ( ParserConfigurationException e )
            {
                logger.log( e );
                return null;
            }
            catch ( SAXException e )
            {
                logger.log( e );
                return null;
            }
        }

        return null;
    }

    /**
     * Renames style references inside a chart-model theme using old-name to new-name pairs and
     * saves the result back to the theme handle. It visits the same specifiers in the same order
     * as getReferencedStyle. The reported styles and the renamed ones match only while both walks
     * cover the same specifiers.
     */
    public void updateStyleReference( Map<String, String> styleMap )
    {
        // A null or empty map would change nothing, so the model is not rebuilt at all.
        if ( styleMap == null || styleMap.size( ) == 0 )
        {
            return;
        }

        ReportItemThemeHandle themeHandle = getHandle( ).getTheme( );
        if ( ActuateChartItemUtil.isChartModelTheme( themeHandle ) )
        {
            try
            {
                ChartTheme ct = new ChartTheme( themeHandle.getQualifiedName( ),
                        themeHandle.getCustomValues( ) );
                Chart cm = ct.getChartModelTheme( );
                if ( cm instanceof ChartWithAxes )
                {
                    ChartWithAxes cwa = (ChartWithAxes) cm;

                    Axis xAxis = cwa.getAxes( ).get( 0 );
                    updateReferenceStyleName( xAxis.getFormatSpecifier( ),
                            styleMap );

                    for ( MarkerLine ml : xAxis.getMarkerLines( ) )
                    {
                        updateReferenceStyleName( ml.getFormatSpecifier( ),
                                styleMap );
                    }
                    for ( MarkerRange mr : xAxis.getMarkerRanges( ) )
                    {
                        updateReferenceStyleName( mr.getFormatSpecifier( ),
                                styleMap );
                    }

                    for ( Axis axis : xAxis.getAssociatedAxes( ) )
                    {
                        updateReferenceStyleName( axis.getFormatSpecifier( ),
                                styleMap );

                        for ( MarkerLine ml : axis.getMarkerLines( ) )
                        {
                            updateReferenceStyleName( ml.getFormatSpecifier( ),
                                    styleMap );
                        }
                        for ( MarkerRange mr : axis.getMarkerRanges( ) )
                        {
                            updateReferenceStyleName( mr.getFormatSpecifier( ),
                                    styleMap );
                        }
                    }

                    for ( Axis axis : xAxis.getAncillaryAxes( ) )
                    {
                        updateReferenceStyleName( axis.getFormatSpecifier( ),
                                styleMap );
                    }

                    Axis yAxis = xAxis.getAssociatedAxes( ).get( 0 );
                    for ( Series s : yAxis.getSeriesDefinitions( )
                            .get( 0 ).getSeries( ) )
                    {
                        if ( s instanceof DialSeries
                                && ( (DialSeries) s ).getDial( ) != null )
                        {
                            updateReferenceStyleName( ( (DialSeries) s ).getDial( )
                                    .getFormatSpecifier( ),
                                    styleMap );
                        }

                        if ( s.getDataPoint( ) == null )
                        {
                            continue;
                        }

                        for ( DataPointComponent dpc : s.getDataPoint( )
                                .getComponents( ) )
                        {
                            updateReferenceStyleName( dpc.getFormatSpecifier( ),
                                    styleMap );
                        }
                    }

                    updateReferenceStyleName( cwa.getLegend( )
                            .getFormatSpecifier( ),
                            styleMap );

                    // Serializes the edited model back into the theme's custom values; without
                    // this, the renames would be lost with the local ChartTheme. It only runs for
                    // charts with axes, so other models are never written back.
                    themeHandle.setCustomValues( ct.toThemeData( ) );
                }
            }
            catch ( ChartException e )
            {
                // A failure before setCustomValues leaves the theme's stored values untouched;
                // every error here is logged and not rethrown.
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
            catch ( SemanticException e )
            {
                logger.log( e );
            }
        }

    }

    /**
     * Upgrades a chart loaded from an older model version. It does nothing until both the chart
     * model and the item handle are available.
     */
    public void handleCompatibilityIssue( )
    {
        if ( cm == null || handle == null )
        {
            return;
        }

        // Only models older than 2.5.3 that still use the default chart theme are reset; for
        // example, version 2.5.2 qualifies and 2.5.3 does not.
        if ( ChartUtil.compareVersion( cm.getVersion( ), "2.5.3" ) < 0 //$NON-NLS-1$
                && handle.getTheme( ) != null
                && "ThemesReportItems.default-chart".equals( handle.getTheme( ) //$NON-NLS-1$
                        .getQualifiedName( ) ) )
        {
            // All theme and font edits run in one command-stack transaction, so they undo as a
            // unit, and a failure rolls back every edit made so far.
            CommandStack commandStack = handle.getRoot( ).getCommandStack( );
            commandStack.startTrans( ActuateChartMessages.getString( "ActuateChartReportItem_Message.ResetDefaultTheme" ) ); //$NON-NLS-1$
            try
            {
                // Each flag starts true and ends true only if neither the shared style nor the
                // element itself sets that font property.
                boolean updateFontName = true;
                boolean updateFontSize = true;

                // Clearing the theme name detaches the item from the default theme, whose fonts
                // are replaced below by explicit values.
                handle.setThemeName( null );
                if ( handle.getStyle( ) != null )
                {
                    SharedStyleHandle ssh = handle.getStyle( );
                    updateFontName = ssh.getFontFamilyHandle( ) == null
                            || !ssh.getFontFamilyHandle( ).isSet( );
                    updateFontSize = ssh.getFontSize( ) == null
                            || !ssh.getFontSize( ).isSet( );
                }

                if ( updateFontName )
                {
                    // A font family set directly on the element also takes precedence, so it is
                    // not overwritten.
                    updateFontName = handle.getElement( )
                            .getLocalProperty( handle.getModule( ),
                                    StyleHandle.FONT_FAMILY_PROP ) == null;
                }
                if ( updateFontSize )
                {
                    // The same rule applies to the font size: a locally set size is kept.
                    updateFontSize = handle.getElement( )
                            .getLocalProperty( handle.getModule( ),
                                    StyleHandle.FONT_SIZE_PROP ) == null;
                }

                if ( updateFontName )
                {
                    handle.setProperty( StyleHandle.FONT_FAMILY_PROP, "Verdana" ); //$NON-NLS-1$
                }
                if ( updateFontSize )
                {
                    handle.setProperty( StyleHandle.FONT_SIZE_PROP, "10pt" ); //$NON-NLS-1$
                }
                // The commit is reached only after both optional font writes, so the theme removal
                // and the fonts land together.
                commandStack.commit( );
            }
            catch ( SemanticException e )
            {
                logger.log( e );
                commandStack.rollback( );
            }
        }

        // For compatibility of the logical model: when the chart model version
        // is up to 2.5.3, the default value of jschart.series.shadow is true;
        // for later versions the default value is false.
        ExtendedProperty seriesShadowValue = ChartUtil.getExtendedProperty( cm,
                ActuateChartReportItemConstants.EXTENDED_PROPERTY_JSCHART_SERIES_SHADOW );
        // The property is added only when missing, so a value already stored in the model is kept.
        // Versions up to and including 2.5.3 get true and later ones get false. This comparison
        // uses <= while the theme reset above uses <, so a 2.5.3 model gets shadows but keeps its
        // theme.
        if ( seriesShadowValue == null )
        {
            ChartUtil.setExtendedProperty( cm,
                    ActuateChartReportItemConstants.EXTENDED_PROPERTY_JSCHART_SERIES_SHADOW,
                    ChartUtil.compareVersion( cm.getVersion( ), "2.5.3" ) <= 0 ? Boolean.TRUE.toString( ) //$NON-NLS-1$
                            : Boolean.FALSE.toString( ) );
        }
    }

    /**
     * For JS-type charts, only the beforeDataSetFilled, afterDataSetFilled and beforeGeneration
     * events from the parent's list are offered. Other chart types get the parent's list
     * unchanged.
     */
    @Override
    public IMethodInfo[] getMethods( String scriptName )
    {
        if ( ActuateChartItemUtil.isJSType( this.getHandle( ) ) )
        {
            // The result has three slots, filled from index 0 in the order the matching events
            // appear in the parent's list; slots left unfilled stay null.
            IMethodInfo[] methods = new IMethodInfo[3];
            IMethodInfo[] allMethods = super.getMethods( scriptName );

            // A null list from the parent is passed through as null.
            if ( allMethods == null )
            {
                return null;
            }

            int i = 0;
            for ( IMethodInfo info : allMethods )
            {
                if ( info.getName( ).equals( "beforeDataSetFilled" ) //$NON-NLS-1$
                        || info.getName( ).equals( "afterDataSetFilled" ) //$NON-NLS-1$
                        || info.getName( ).equals( "beforeGeneration" ) ) //$NON-NLS-1$
                {
                    methods[i++] = info;
                }
            }

            return methods;
        }
        else
        {
            return super.getMethods( scriptName );
        }
    }
}
