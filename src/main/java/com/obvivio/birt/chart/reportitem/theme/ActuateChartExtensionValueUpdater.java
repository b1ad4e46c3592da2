/*
 * Sends the three format-specifier properties of chart extension values to the owning
 * ChartThemeValueUpdater, so theme and report styles can shape number formats. Every other
 * property goes to the BIRT base updater. The theme updater builds this object in its constructor
 * and passes itself in, so both work on one updater's state, such as its styles map and current
 * chart.
 */
package com.obvivio.birt.chart.reportitem.theme;

import org.eclipse.birt.chart.model.IChartObject;
import org.eclipse.birt.chart.model.attribute.FormatSpecifier;
import org.eclipse.birt.chart.model.util.ChartElementUtil;
import org.eclipse.birt.chart.model.util.ChartExtensionValueUpdater;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

public class ActuateChartExtensionValueUpdater extends ChartExtensionValueUpdater
{
    private ChartThemeValueUpdater themeValueUpdater;
    
    public ActuateChartExtensionValueUpdater(ChartThemeValueUpdater themeValueUpdater)
    {
        this.themeValueUpdater = themeValueUpdater;
    }
    
    @Override
    public void update(EClass expected,
            String name,
            EObject eParentObj,
            EObject eObj,
            EObject eRef,
            EObject eDef)
    {

        // The values are cast to FormatSpecifier without a type check, and the default-override
        // and visibility flags are both passed as true.
        if (isFormatSpecifierProperty(name)) {
            themeValueUpdater.updateFormatSpecifier(name,
                    eParentObj,
                    (FormatSpecifier) eObj,
                    (FormatSpecifier) eRef,
                    (FormatSpecifier) eDef,
                    true,
                    true);
        } else {
            super.update(expected, name, eParentObj, eObj, eRef, eDef);
        }
    }
    
    private boolean isFormatSpecifierProperty(String name)
    {
        return "formatSpecifier".equals(name)
                || "webLabelFormatSpecifier".equals(name)
                || "catLabelFormatSpecifier".equals(name);
    }
    
    protected Object updateFromReference(String childName, Object refChild, EObject eChildParntObj)
    {
        if (isFormatSpecifierProperty(childName)) {
            themeValueUpdater.updateFormatSpecifier(childName,
                    eChildParntObj,
                    null,
                    (FormatSpecifier) refChild,
                    null,
                    true,
                    true);
            // The current value is passed as null, so the theme updater may create and attach a
            // specifier on the parent; reading the attribute back returns whatever was set there.
            return ChartElementUtil.getEObjectAttributeValue(eChildParntObj, childName);
        } else {
            // Any other property receives a copy of the reference child, so the target never
            // shares model objects with the theme.
            Object child = ((IChartObject)refChild).copyInstance();
            ChartElementUtil.setEObjectAttribute(eChildParntObj, childName, child, false);
            return child;
        }
    }
}
