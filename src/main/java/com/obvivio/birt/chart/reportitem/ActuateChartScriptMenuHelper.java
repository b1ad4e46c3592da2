/*
 * Builds the JavaScript snippet that registers one scripted chart action as a context menu item,
 * setting text, action type and action value on a menu item variable mii that the snippet does not
 * declare itself. Captions that match the localized drill up or drill down messages get extra
 * script, which finds the chart's bookmark from the clicked element and adds the item only for an
 * interactive viewer; any other caption is added at once.
 */
package com.obvivio.birt.chart.reportitem;

import com.obvivio.birt.chart.reportitem.i18n.ActuateChartMessages;
import com.ibm.icu.util.ULocale;

import org.eclipse.birt.chart.device.IScriptMenuHelper;
import org.eclipse.birt.chart.device.ScriptMenuHelper;
import org.eclipse.birt.chart.model.attribute.ActionValue;
import org.eclipse.birt.chart.model.attribute.ScriptValue;

public class ActuateChartScriptMenuHelper implements IScriptMenuHelper {

	/**
	 * Returns the JS code for registering the specified script to be used as a
	 * context menu item.
	 */
	public String getScriptValueJS(int index, ScriptValue sv, ULocale locale) {
		final StringBuilder buffer = new StringBuilder( );
		// The caption goes inside single quotes, so it is escaped first. A missing label or
		// caption gives an empty text.
		String caption = sv.getLabel( ) == null || sv.getLabel( ).getCaption( ) == null ? ""
				: sv.getLabel( ).getCaption( ).getValue( );
		buffer.append( "\t mii.text = '"+escapeJSString( caption ) + "';\n" );
		buffer.append( "\t mii.actionType = BirtChartInteractivityActions.INVOKE_SCRIPTS;\n" );
		String script = sv.getScript( );
		// The shared menu helper wraps the script into a function before it is assigned as the
		// action value.
		buffer.append( "\t mii.actionValue = \""
				+ ScriptMenuHelper.wrapScriptsAsFunction( script ) + "\"\n" );
		// Drill items are only added when the viewer is interactive
		boolean isDrillAction = isDrillAction(sv,locale);
		if(isDrillAction){
			// The generated guard goes on only when at least one chart context variable (category,
			// value, series name, legend text or value, axis label) is defined and non-null.
			buffer.append( "if ( ( typeof categoryData != 'undefined' && categoryData != null ) || ( typeof valueData != 'undefined' && valueData != null ) || ( typeof valueSeriesName != 'undefined' && valueSeriesName != null ) || ( typeof legendItemText != 'undefined' && legendItemText != null ) || ( typeof legendItemValue != 'undefined' && legendItemValue != null ) || ( typeof axisLabel != 'undefined' && axisLabel != null )) { \n");
			buffer.append( "var bookmark;\n" );
			// The generated code climbs from the event target to the nearest EMBED, svg or MAP
			// ancestor. For an image map it then walks forward through the siblings to the IMG and
			// takes its id as the bookmark; for svg it reads the bookmark property of the first
			// child.
			buffer.append( "var node = ( menuInfo && menuInfo.evt && menuInfo.evt.target ) || evt.target || evt.srcElement;\n" );
			buffer.append( "do{\tnode = node.parentNode;\t}\n" );
			buffer.append( "while ( node && node.tagName != 'EMBED' && node.tagName != 'svg' && node.tagName != 'MAP' );\n" );
			buffer.append( "if ( node.tagName != 'EMBED' && node.tagName != 'svg' )\n" );
			buffer.append( "{\t\n" );
			buffer.append( " \tdo{ node = node.nextSibling; }\n" );
			buffer.append( " \twhile ( node && node.tagName != 'IMG');\n" );
			buffer.append( " \tbookmark = node.getAttribute('id');\n" );
			buffer.append( "}\t\n" );
			buffer.append( "else if ( node.tagName == 'svg' ) \n" );
			buffer.append( "{\t\n" );
			buffer.append( "  \tactuate = parent.actuate;\n" );
			buffer.append( " \tbookmark = node.firstChild.bookmark;\n" );
			buffer.append( "}\t\n" );
			// With no bookmark found, the drill item is not added at all.
			buffer.append( "if (bookmark){ \n" );
			buffer.append( "var run=function(){\n" );
			buffer.append( "var viewer = actuate.getViewer(bookmark);\n" );
			buffer.append( "\t if ( viewer.isInteractive() ) { \n" );
			buffer.append( "\t\t menuInfo.addItemInfo(mii);\n" );
			buffer.append( "\t }\n" );
			buffer.append( "\t }\n" );
			buffer.append( "run( );\n" );
			buffer.append( "\t }\n" );
			buffer.append( "\t }\n" );	
		}else{
			buffer.append( "\t menuInfo.addItemInfo(mii);\n" );	
		}
		return buffer.toString( );
	}

	/**
	 * Escapes text to be placed inside a single-quoted JS string literal.
	 */
	private static String escapeJSString(String text){
		if(text == null){
			return null;
		}
		// Backslashes are escaped first so that the backslashes added for quotes and line breaks
		// are not doubled; example: it's becomes it\'s and a\b becomes a\\b.
		return text.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
	}
	
	/**
	 * check whether it is drill action
	 */
	private boolean isDrillAction(ActionValue av, ULocale locale){
		// A missing label or caption never counts as a drill action.
		if(av.getLabel() == null || av.getLabel().getCaption() == null){
			return false;
		}
		String label = av.getLabel().getCaption().getValue();
		// The match is exact against the drill up and drill down messages of the given locale, so
		// a caption in another language or with other text is treated as an ordinary script item.
		return ActuateChartMessages.getString(locale, ActuateChartMessages.DrillUp).equals(label) || ActuateChartMessages.getString(locale, ActuateChartMessages.DrillDown).equals(label);
	}

}
