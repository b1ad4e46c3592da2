/*
 * Renders chart hyperlink, bookmark and drill-through actions, and caches the parsed action handle
 * for each serialized action string so that data points sharing one base URL deserialize and read
 * the design model only once. getActionHandleInstance turns a base URL string into an
 * ActionHandleCacheWrapper, whose getters read action members from the wrapped handle on first use
 * and keep the result. The protected overrides cast handles back to that wrapper to reach its
 * cached type, bookmark flag, parameter bindings and search expressions, then evaluate them
 * through the ChartHyperlinkActionBase passed in. Expressions encoded with the "bre" type have
 * their [?...] and [$...] placeholders replaced by evaluated values, and charts with JS output
 * build their URLs here instead of in the superclass.
 */
package com.obvivio.birt.chart.reportitem;

import com.obvivio.birt.chart.reportitem.util.ActuateChartReportItemConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.birt.chart.computation.DataPointHints;
import org.eclipse.birt.chart.event.StructureSource;
import org.eclipse.birt.chart.event.StructureType;
import org.eclipse.birt.chart.factory.IDataRowExpressionEvaluator;
import org.eclipse.birt.chart.log.ILogger;
import org.eclipse.birt.chart.log.Logger;
import org.eclipse.birt.chart.model.attribute.URLValue;
import org.eclipse.birt.chart.model.impl.ChartModelHelper;
import org.eclipse.birt.chart.render.IActionRenderer;
import org.eclipse.birt.chart.reportitem.BIRTActionRenderer;
import org.eclipse.birt.chart.reportitem.api.ChartReportItemConstants;
import org.eclipse.birt.chart.util.ChartExpressionUtil;
import org.eclipse.birt.chart.util.ChartUtil;
import org.eclipse.birt.report.engine.api.IAction;
import org.eclipse.birt.report.engine.api.IHTMLActionHandler;
import org.eclipse.birt.report.engine.api.script.IReportContext;
import org.eclipse.birt.report.model.api.ActionHandle;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.DesignFileException;
import org.eclipse.birt.report.model.api.Expression;
import org.eclipse.birt.report.model.api.ExpressionHandle;
import org.eclipse.birt.report.model.api.ExpressionListHandle;
import org.eclipse.birt.report.model.api.ExpressionType;
import org.eclipse.birt.report.model.api.MemberHandle;
import org.eclipse.birt.report.model.api.ModuleUtil;
import org.eclipse.birt.report.model.api.ParamBindingHandle;
import org.eclipse.birt.report.model.api.SearchKeyHandle;
import org.eclipse.birt.report.model.api.elements.DesignChoiceConstants;
import org.eclipse.birt.report.model.api.elements.structures.Action;
import org.eclipse.birt.report.model.core.DesignElement;
import org.eclipse.birt.report.model.core.Module;
import org.eclipse.birt.report.model.core.Structure;
import org.eclipse.birt.report.model.core.StructureContext;
import org.eclipse.birt.report.model.metadata.ElementPropertyDefn;
import org.eclipse.birt.report.model.metadata.PropertyDefn;
import org.eclipse.birt.report.model.util.StructureContextUtil;

/**
 * Action renderer, which uses caches for actionHandles
 * related to baseurl
 */
public class BIRTActionRendererWithCache extends BIRTActionRenderer
{
	/**
	 * Maps each serialized action string to its wrapper; entries are never removed, so the cache
	 * lives as long as this renderer, and a string that failed to deserialize is never stored.
	 */
	private final Map<String, ActionHandleCacheWrapper> hmBaseURLHandleWrapper = new HashMap<String, ActionHandleCacheWrapper>( );
	
	private static ILogger logger = Logger.getLogger( "com.obvivio.birt.chart.reportitem/trace" );
	
	/**
	 * Shared codec that evaluateExpression mutates on each call: decode loads a type and
	 * expression into it, and both are read right afterwards, before any other use of the codec.
	 */
	private ChartExpressionUtil.ExpressionCodec exprCodec = ChartModelHelper.instance( )
			.createExpressionCodec( );
	
	/**
	 * Parameter binding for dynamic hyperlink
	 */
	public static class ParamBinding
	{
		/**
		 * Parameter name; several ParamBinding entries can share one name when a binding holds
		 * several expressions.
		 */
		private final String name;
		/**
		 * Expression text packed together with its type by the codec.
		 */
		private final String expression;
		public ParamBinding( String name, String expression )
		{
			this.name = name;
			this.expression = expression;
		}
		public String getName( )
        {
        	return name;
        }
        public String getExpression( )
        {
        	return expression;
        }
	}

	 /**
	  * Holds the URI member's expression text and whether its type is constant, which decides in
	  * getActionString whether the text is returned as is or evaluated.
	  */
	 private static class UrlExp
	 {
		 private final String sUrlExp;
		 private final boolean bConstant;
		 
		 UrlExp( String sUrlExp, boolean bConstant )
		 {
			 this.sUrlExp = sUrlExp;
			 this.bConstant = bConstant;
		 }
		 
		 public boolean isConstant( )
		 {
			 return bConstant;
		 }
		 
		 public String getStringExpr( )
		 {
			 return sUrlExp;
		 }
	 }
	 
	 
	 /**
     * ActionHandleCacheWrapper
     */
	public static class ActionHandleCacheWrapper extends ActionHandle
	{
		
		/**
		 * Per-wrapper codec that packs an expression's text and type into one string for the
		 * target bookmark and the parameter binding lists.
		 */
		private final ChartExpressionUtil.ExpressionCodec exprCodec = ChartModelHelper.instance( )
				.createExpressionCodec( );
		
		/**
         * Reference of action handle.
         */
		private final ActionHandle handle;
		
		/**
         * Target book mark
         */
		private String targetBookmark;
		/**
		 * Each value field is paired with a flag that is set once the value is loaded, so a null
		 * result is remembered too and the wrapped handle is not asked again.
		 */
		private boolean isSetTagetBookmark = false;
		private Boolean isBookmark;
		private boolean isSetIsBookmark = false;
		private int type;
		private boolean isSetType = false;
		private String targetBookmarkType;
		private boolean isSetTargetBookmarkType = false;
		private String linkType;
		private boolean isSetLinkType = false;
		private final List<ParamBinding> paramBindingsIntern = new ArrayList<ParamBinding>( );
		private boolean isSetParamBindingsIntern = false;
		private MemberHandle search;
		private boolean isSetSearch = false;
		private MemberHandle paramBindings;
		private boolean isSetParamBindings = false;
		private final List<String> searchExpressions = new ArrayList<String>( );
		private boolean isSetSearchExpressions = false;
		private String URI;
		private boolean isSetURI = false;
		private String reportName = null;
		private boolean isSetReportName = false;
		private String targetWindow;
		private boolean isSetTagetWindow = false;
		private String formatType;
		private boolean isSetFormatType = false;
		private String targetFileType;
		private boolean isSetTagetFileType = false;
		private String tooltip;
		private boolean isSetTooltip = false;
		private UrlExp urlExp;
		private boolean isSetUrlExp = false;
		

		/**
		 * Construction method
		 * 
		 * @param handle
		 *            the action handle to wrap
		 */
		public ActionHandleCacheWrapper( ActionHandle handle )
		{
			// Shares the wrapped handle's element and structure context, which
			// getTargetBookmarkExpr reads through getModule, getElement and structContext.
			super( handle.getElementHandle( ), handle.getContext( ) );
			this.handle = handle;
		}
		
		public UrlExp getURlExp( )
		{
			if ( !isSetUrlExp )
			{
				// Builds the UrlExp from the URI member's expression handle: its text plus whether
				// its type is CONSTANT.
				ExpressionHandle urlExprModel = handle
						.getExpressionProperty( Action.URI_MEMBER );
				boolean bConstant = ExpressionType.CONSTANT.equals( urlExprModel
						.getType( ) );
				String sUrlExp = urlExprModel.getStringExpression( );
				urlExp = new UrlExp( sUrlExp, bConstant );
			}
			return urlExp;
		}

		
		/**
		 * get Target book mark..
		 * 
		 * @return Target book mark expression
		 */
		private Object getTargetBookmarkExpr( String memberName )
		{
			// Throws instead of returning null when the handle is not backed by a persistent
			// structure.
			if ( !StructureContextUtil.isValidStructureHandle( handle ) )
			{
				// The structure context is floating, the structure is not
				// persistent one.
				throw new RuntimeException(
						"The structure is floating, and its handle is invalid!" ); //$NON-NLS-1$
			}

			Structure struct = null;
			Module module = getModule( );
			DesignElement target = structContext.getElement( );
			DesignElement element = getElement( );
			ElementPropertyDefn propDefn = structContext.getElementProp( );
			// When the structure context's element differs from this element and there is either
			// no property definition to check or a local value on this element, the local copy of
			// the structure is looked up; otherwise the handle's own structure is used.
			if ( target != element
					&& ( propDefn == null || element.getLocalProperty( module,
							propDefn ) != null ) )
			{
				StructureContext targetContext = StructureContextUtil
						.getLocalStructureContext( module, element,
								structContext );
				if ( targetContext != null )
					struct = targetContext.getStructure( );
			}
			else
				struct = (Structure) getStructure( );

			// Null when no structure or no such member definition exists, which makes
			// getTargetBookmark fall back to the plain string property.
			if ( struct == null )
				return null;

			PropertyDefn defn = (PropertyDefn) struct.getMemberDefn( memberName );
			if ( defn == null )
				return null;

			return struct.getProperty( module, defn );
		}

		public String getTargetBookmark( )
		{
			if ( !isSetTagetBookmark )
			{
				// The match ignores case; for any other link type the empty string is returned
				// without setting the flag, so this check runs again on the next call.
				if ( !DesignChoiceConstants.ACTION_LINK_TYPE_BOOKMARK_LINK
						.equalsIgnoreCase( getLinkType( ) )
						&& !DesignChoiceConstants.ACTION_LINK_TYPE_DRILL_THROUGH
								.equalsIgnoreCase( getLinkType( ) ) )
				{
					/*
					 * if the link type is neither "bookmark-link" nor
					 * "drill-through", always returns an empty string
					 */
					return ""; //$NON-NLS-1$
				}
				Object value = getTargetBookmarkExpr( Action.TARGET_BOOKMARK_MEMBER );
				// An Expression value is packed with its type into one encoded string; any other
				// value falls back to the string property of the member.
				if ( value instanceof Expression )
				{
					Expression expr = (Expression) value;

					exprCodec.setExpression( expr.getStringExpression( ) );
					exprCodec.setType( expr.getType( ) );

					targetBookmark = exprCodec.encode( );
				}
				else
				{
					targetBookmark = getStringProperty( Action.TARGET_BOOKMARK_MEMBER );
				}
				isSetTagetBookmark = true;
				return targetBookmark;
			}
			else
			{
				return targetBookmark;
			}
				
		}
			
		public String getURI( )
		{
			if(!isSetURI)
			{
				URI = handle.getURI( );
				isSetURI = true;
			}
			return URI;
		}
		
		public String getReportName(  )
		{
			if(!isSetReportName)
			{
				reportName = handle.getReportName( );
				isSetReportName = true;
			}
			return reportName;
		}

		public String getTargetWindow(  )
		{				
			if(!isSetTagetWindow)
			{
				targetWindow = handle.getTargetWindow( );
				isSetTagetWindow = true;
			}
			return targetWindow;
		}

		

		public String getFormatType(  )
		{
			if(!isSetFormatType)
			{
				formatType = handle.getFormatType( );	
				isSetFormatType = true;
			}
			return formatType;
		}

		
		public String getTargetFileType(  )
		{
			if(!isSetTagetFileType)
			{
				targetFileType = handle.getTargetFileType( );	
				isSetTagetFileType = true;
			}
			return targetFileType;
		}


		
		public String getToolTip(  )
		{
			if(!isSetTooltip)
			{
				tooltip = handle.getToolTip( );	
				isSetTooltip = true;
			}
			return tooltip;
		}

		public MemberHandle getSearch( )
		{
			if( !isSetSearch )
			{
				search = handle.getSearch( );	
				isSetSearch = true;
			}
			return search;
		}

		public String getLinkType(  )
		{
			if(!isSetLinkType)
			{
				linkType = handle.getLinkType( );	
				isSetLinkType = true;
			}
			return linkType;
		}

		public MemberHandle getParamBindings(  )
		{
			if(!isSetParamBindings)
			{
				paramBindings = handle.getParamBindings( );	
				isSetParamBindings = true;
			}
			return paramBindings;
		}

		
		public String getTargetBookmarkType(  )
		{
			if(!isSetTargetBookmarkType)
			{
				targetBookmarkType = handle.getTargetBookmarkType( );	
				isSetTargetBookmarkType = true;
			}
			return targetBookmarkType;
		}

		public boolean isBookmark(  )
		{
			if(!isSetIsBookmark)
			{
				// Cached as a Boolean and unboxed on return; true only when the target bookmark
				// type equals the bookmark constant exactly.
				this.isBookmark = DesignChoiceConstants.ACTION_BOOKMARK_TYPE_BOOKMARK
						.equals( handle.getTargetBookmarkType( ) );
				isSetIsBookmark = true;
			}
			return this.isBookmark;
		}

		
		/**
		 * @return IAction.ACTION_HYPERLINK, ACTION_BOOKMARK or ACTION_DRILLTHROUGH by link
		 *         type, 0 otherwise
		 */
		public int getType(  )
		{
			if(!isSetType)
			{
				// Reads the link type straight from the wrapped handle rather than through
				// getLinkType and compares case-sensitively; for example a null link type matches
				// none of the constants and yields 0.
				String linkType = handle.getLinkType( );
				
				if ( DesignChoiceConstants.ACTION_LINK_TYPE_HYPERLINK.equals( linkType ) )
				{
					type = IAction.ACTION_HYPERLINK;
				}
				else if ( DesignChoiceConstants.ACTION_LINK_TYPE_BOOKMARK_LINK
						.equals( linkType ) )
				{
					type = IAction.ACTION_BOOKMARK;
				}
				else if ( DesignChoiceConstants.ACTION_LINK_TYPE_DRILL_THROUGH
						.equals( linkType ) )
				{
					type = IAction.ACTION_DRILLTHROUGH;
				}
				else
				{
					type = 0;
				}
				isSetType = true;
			}
			return type;
		}

		public List<String> getSearchExpressions(  )
		{
			if(!isSetSearchExpressions)
			{
				// A null search member leaves the list empty; otherwise each search key adds its
				// expression in iteration order.
				MemberHandle searches = handle.getSearch( );
				if ( searches != null )
				{
					Iterator<?> itr = searches.iterator( );
					while ( itr.hasNext( ) )
					{
						SearchKeyHandle skh = (SearchKeyHandle) itr.next( );
						searchExpressions.add( skh.getExpression( ) );
					}
				}
				isSetSearchExpressions = true;
			}
			return searchExpressions;
		}

		
		public List<ParamBinding> getParamBindingsIntern(  )
		{
			if(!isSetParamBindingsIntern)
			{
				// Flattens the bindings: a parameter with two expressions adds two entries under
				// the same name, and one with a null list adds none.
				MemberHandle params = handle.getParamBindings( );
				if ( params != null )
				{
					Iterator<?> itr = params.iterator( );
					while ( itr.hasNext( ) )
					{
						ParamBindingHandle pbh = (ParamBindingHandle) itr.next( );
		
						ExpressionListHandle exprListHandle = pbh
								.getExpressionListHandle( );
						List<Expression> listValue = exprListHandle.getListValue( );
						if ( listValue != null )
						{
							for ( Expression expr : listValue )
							{
		
								// The one codec is reused for every expression; encode runs before
								// the next set, so each entry gets its own string.
								exprCodec.setExpression( expr.getStringExpression( ) );
								exprCodec.setType( expr.getType( ) );
		
								paramBindingsIntern.add( new ParamBinding( pbh.getParamName( ),
										exprCodec.encode( ) ) );
						}
						}
					}
				}
				isSetParamBindingsIntern = true;
			}
			return paramBindingsIntern;
		}		
		
	}

	
	 public BIRTActionRendererWithCache(DesignElementHandle eih,
	      IHTMLActionHandler handler, IDataRowExpressionEvaluator evaluator,
	      IReportContext context) {
	    super(eih, handler, evaluator, context);
	  }
	  
	 protected ActionHandle getActionHandleInstance( String sa)
	 {
		 // The same string returns the same wrapper, so its cached members are shared by every
		 // data point carrying this base URL. On DesignFileException the error is logged, nothing
		 // is cached and null is returned, so the next call with that string tries again.
		 ActionHandleCacheWrapper handle = hmBaseURLHandleWrapper.get( sa );
		 if( handle == null )
		 {
			 try
			 {
				 ActionHandle handle_origin = ModuleUtil.deserializeAction( sa );
				 handle = new ActionHandleCacheWrapper(handle_origin );
				 hmBaseURLHandleWrapper.put( sa, handle ); 
			 }
			 catch(DesignFileException ex)
			 {
				logger.log( ex );
			 }
		 }
		 
		 return handle;
	 }
	 
	  protected String getActionString( ChartHyperlinkActionBase chAction, ActionHandle handle )
	  {
		  // The cast requires a wrapper such as getActionHandleInstance returns. A constant URL is
		  // returned untouched, a dynamic one is evaluated, a bookmark evaluates its encoded
		  // target, and any other type, drill-through included, gives null.
		  ActionHandleCacheWrapper handleWrapper = (ActionHandleCacheWrapper)handle;
		  int type = handleWrapper.getType( );
		  // hyperlink
		  if ( IAction.ACTION_HYPERLINK == type )
		  {
			  UrlExp urlExp = handleWrapper.getURlExp( );
			  if ( urlExp.isConstant( ) )
			  {
				  return urlExp.getStringExpr( );
			  }
			  else
			  {
				  return ChartUtil.stringValue(chAction.evaluate(urlExp.getStringExpr( )));
			  }
		  }
		  // bookmark link
		  else if ( IAction.ACTION_BOOKMARK == type )
		  {
			  return ChartUtil.stringValue(chAction.evaluate(handleWrapper.getTargetBookmark( ) ));
		  }
		  return null;

	  }
	  
	  protected Map<String, Object> getParameterBindings( ChartHyperlinkActionBase chAction,
	      ActionHandle handle )
	  {
		   
		  // Keyed by parameter name; when the flattened bindings repeat a name, the later
		  // evaluated value replaces the earlier one.
		  Map<String, Object> map = new HashMap<String, Object>( );
		  
		  List<ParamBinding> paramBindings = ((ActionHandleCacheWrapper)handle).getParamBindingsIntern( );	
		  for ( ParamBinding para : paramBindings )
		  {
			  map.put( para.getName( ),
					  chAction.evaluate( para.getExpression( ) ) );
		  }
		  return map;

	  }

	  protected Map<String, Object> getSearchCriteria( ChartHyperlinkActionBase chAction,
	      ActionHandle handle )
	  {
		  Map<String, Object> map = new HashMap<String, Object>( );
		  // Repeated expressions collapse into one key.
		  List<String> searchExpressions = ((ActionHandleCacheWrapper)handle).getSearchExpressions( );
		  for ( String  expr : searchExpressions )
		  {
			  // key is the expression, value is its evaluated result
			  map.put( expr,chAction.evaluate( expr ) );
		  }
		  return map;
	  }
	  
	  /**
	   * Both overrides read the wrapper's cached values, so they too need an
	   * ActionHandleCacheWrapper.
	   */
	  protected int getType( ActionHandle handle )
	  {
		  return ( (ActionHandleCacheWrapper) handle ).getType( );
	  }
	  
	  protected boolean isBookmark( ActionHandle handle )
	  {
		  return( (ActionHandleCacheWrapper) handle ).isBookmark( );
	  }
	  
	  /**
	   * Markers that open a report parameter and a report variable placeholder; a placeholder runs
	   * from its marker to the next ']'.
	   */
	  private static final String BRE_REPORT_PARAMETER_INDICATOR = "[?";
	  private static final String BRE_REPORT_VARIABLE_INDICATOR = "[$";

	  @Override
	  protected String evaluateExpression(String script) {
	    // Null or blank scripts give the empty string without touching the codec.
	    if (script == null || script.trim().length() == 0)
	      return "";
	    // Only a decoded type of "bre" is handled here; anything else goes to the superclass with
	    // the still-encoded script.
	    exprCodec.decode(script);
	    if (!"bre".equals(exprCodec.getType()))
	      return super.evaluateExpression(script);
	    return evaluateBREExpression(exprCodec.getExpression());
	  }

	private String evaluateBREExpression(String script) {

		// Each pass searches from index 0 again, since replaceAll removes every copy of the
		// placeholder just found; the loop ends when no closed [?...] remains. Example: "v > [?p]
		// and w = [?q]" with p evaluating to 5 and q to a becomes "v > 5 and w = "a"".
		for (String expression = findBREParameterExp(script,
				0); expression != null; expression = findBREParameterExp(script,
				0)) {
			// The placeholder goes to the evaluator prefixed with "))bre((", and String results
			// are wrapped in double quotes so they stay literals in the rewritten script.
			Object evaluateResult = evaluator.evaluate("))bre((" + expression);
			if (evaluateResult instanceof String) {
				evaluateResult = "\"" + evaluateResult + "\"";
			}
			// LITERAL keeps '[', '?' and '$' in the placeholder from being read as regex syntax,
			// and quoteReplacement keeps '$' and '\' in the value literal; every occurrence is
			// replaced at once. A missing value is written as null.
			script = Pattern.compile(expression, Pattern.LITERAL)
					.matcher(script)
					.replaceAll(Matcher.quoteReplacement(String.valueOf(evaluateResult)));
		}

		// Variables are replaced only after all parameters, with the same steps.
		for (String expression = findBREVariableExp(script,
				0); expression != null; expression = findBREVariableExp(script,
				0)) {
			Object evaluateResult = evaluator.evaluate("))bre((" + expression);
			if (evaluateResult instanceof String) {
				evaluateResult = "\"" + evaluateResult + "\"";
			}
			script = Pattern.compile(expression, Pattern.LITERAL)
					.matcher(script)
					.replaceAll(Matcher.quoteReplacement(String.valueOf(evaluateResult)));
		}

		return script;
	}
	
	private String findBREVariableExp(String script, int fromIndex) {
      // indexOf gives -1 when the marker is absent, which is below fromIndex and ends the search.
      int iStart = script.indexOf(BRE_REPORT_VARIABLE_INDICATOR, fromIndex);
      if (iStart < fromIndex)
        return null;
      // A missing ']' also gives -1 and returns null; for example "[$v]" at index 0 has iEnd 3 and
      // yields the whole "[$v]".
      int iEnd = script.indexOf(']', iStart);
      if (iEnd < iStart + BRE_REPORT_VARIABLE_INDICATOR.length())
        return null;
      return script.substring(iStart, iEnd + 1);
    }

    private String findBREParameterExp(String script, int fromIndex) {
      // Same scan as findBREVariableExp with the parameter marker; an unclosed "[?p" returns null
      // and that text stays in the script.
      int iStart = script.indexOf(BRE_REPORT_PARAMETER_INDICATOR, fromIndex);
      if (iStart < fromIndex)
        return null;
      int iEnd = script.indexOf(']', iStart);
      if (iEnd < iStart + BRE_REPORT_PARAMETER_INDICATOR.length())
        return null;
      return script.substring(iStart, iEnd + 1);
    }

    private boolean isJSChart( )
	{
    	// True when the element's output property equals the JS output format constant; only then
    	// does generateURLValue build the URL itself.
    	return ActuateChartReportItemConstants.JS_OUTPUT_FORMAT.equals( eih.getProperty( ChartReportItemConstants.PROPERTY_OUTPUT ) );
	}
	@Override
	protected void generateURLValue( StructureSource source, URLValue uv )
	{
		if ( !isJSChart( ) )
		{
			super.generateURLValue( source, uv );
		}
		else
		{
			// The base URL carries the serialized action, which is also the cache key.
			String sa = uv.getBaseUrl( );
			String target = null;
			ActionHandle handle = getActionHandleInstance( sa );
			// A null handle leaves an empty base URL and a null target.
			if ( handle != null )
			{
				setTooltip( uv, handle );
				target = handle.getTargetWindow( );

				// Resolve dynamic action
				if ( StructureType.SERIES_DATA_POINT.equals( source.getType( ) ) )
				{
					// For a data point, expressions are answered from the point's user values
					// instead of the row evaluator.
					final DataPointHints dph = (DataPointHints) source.getSource( );
					sa = handler
							.getURL(
									new ChartHyperlinkActionBase( handle )
									{
										public Object evaluate( String expr )
										{
											return dph.getUserValue( expr );
										}
									},
									context );
				}
				else if ( StructureType.LEGEND_ENTRY.equals( source.getType( ) ) )
				{
					// For a legend entry, a binding whose expression is the legend item text or
					// value marker is not evaluated; its name becomes the URL's base parameter
					// name, and only the other bindings go into the map.
					sa = handler
							.getURL(
									new ChartHyperlinkActionBase( handle )
									{
										public Object evaluate( String expr )
										{
											return BIRTActionRendererWithCache.this.evaluator.evaluate( expr );
										}

										public Map getParameterBindings( )
										{
											Map<String, Object> map = new HashMap<String, Object>( );

											List<ParamBinding> paramBindings = ( (ActionHandleCacheWrapper) handle ).getParamBindingsIntern( );
											for ( ParamBinding para : paramBindings )
											{
												if ( para.getExpression( )
														.equals( IActionRenderer.LEGEND_ITEM_TEXT ) || para.getExpression( )
														.equals( IActionRenderer.LEGEND_ITEM_VALUE ) )
												{
													uv.setBaseParameterName( para
															.getName( ) );
												}
												else
												{
													map.put( para.getName( ),
															evaluate( para.getExpression( ) ) );
												}
											}
											return map;
										}
									},
									context );
				}
				else
				{
					// Any other structure evaluates expressions with the row evaluator and keeps
					// the default parameter bindings.
					sa = handler.getURL( new ChartHyperlinkActionBase( handle ) {

						public Object evaluate( String expr )
						{
							return BIRTActionRendererWithCache.this.evaluator.evaluate( expr );
						}

					}, context );
				}
			}
			else
			{
				sa = "";
			}

			uv.setBaseUrl( sa );
			uv.setTarget( target );
		}
	}
}
