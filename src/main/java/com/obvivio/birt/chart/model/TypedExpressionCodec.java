package com.obvivio.birt.chart.model;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.birt.chart.util.ChartExpressionUtil.ExpressionCodec;

/**
 * Expression codec that keeps the type of an expression with its text, and reads typed ("bre")
 * expressions besides JavaScript ones. A JavaScript expression is encoded as its text alone, any
 * other as "))type((text".
 */
public class TypedExpressionCodec extends ExpressionCodec
{

	// Type of the expressions read by BreExpressionUtil.
	private static final String BRE = "bre"; //$NON-NLS-1$

	private static final String TYPE_START = "))"; //$NON-NLS-1$
	private static final String TYPE_END = "(("; //$NON-NLS-1$

	public TypedExpressionCodec( )
	{
		super( );
	}

	@Override
	public String encode( )
	{
		if ( sType == null || JAVASCRIPT.equals( sType ) )
		{
			return sExpr;
		}
		return TYPE_START + sType + TYPE_END + sExpr;
	}

	@Override
	public void decode( String exprWithType )
	{
		int typeEnd = exprWithType == null || !exprWithType.startsWith( TYPE_START ) ? -1
				: exprWithType.indexOf( TYPE_END, TYPE_START.length( ) );
		if ( typeEnd < 0 )
		{
			sType = JAVASCRIPT;
			setExpression( exprWithType );
		}
		else
		{
			sType = exprWithType.substring( TYPE_START.length( ), typeEnd );
			setExpression( exprWithType.substring( typeEnd + TYPE_END.length( ) ) );
		}
	}

	/**
	 * Converts a typed expression to JavaScript; JavaScript is returned as it is.
	 * 
	 * @param bDataSet
	 *            true if the names refer to the columns of a data set, false for a cube
	 */
	@Override
	public String convertJSExpression( boolean bDataSet )
	{
		return isBre( ) ? BreExpressionUtil.toJavaScript( sExpr, bDataSet )
				: super.convertJSExpression( bDataSet );
	}

	@Override
	public ExpressionCodec copy( )
	{
		TypedExpressionCodec codec = new TypedExpressionCodec( );
		codec.setType( getType( ) );
		codec.setExpression( getExpression( ) );
		return codec;
	}

	// In a typed expression, a binding is named as [name] whether the item is bound to a data
	// set or a cube.

	@Override
	public boolean isCubeBinding( boolean hasOperation )
	{
		return isBre( ) ? getBreBindingName( hasOperation ) != null
				: super.isCubeBinding( hasOperation );
	}

	@Override
	public String getCubeBindingName( boolean hasOperation )
	{
		return isBre( ) ? getBreBindingName( hasOperation )
				: super.getCubeBindingName( hasOperation );
	}

	@Override
	public List<String> getCubeBindingNameList( )
	{
		return isBre( ) ? BreExpressionUtil.extractBindingNameList( sExpr )
				: super.getCubeBindingNameList( );
	}

	@Override
	public boolean isRowBinding( boolean hasOperation )
	{
		return isBre( ) ? getBreBindingName( hasOperation ) != null
				: super.isRowBinding( hasOperation );
	}

	@Override
	public String getRowBindingName( boolean hasOperation )
	{
		return isBre( ) ? getBreBindingName( hasOperation )
				: super.getRowBindingName( hasOperation );
	}

	@Override
	public Set<String> getRowBindingNameSet( )
	{
		return isBre( ) ? new LinkedHashSet<String>( BreExpressionUtil.extractBindingNameList( sExpr ) )
				: super.getRowBindingNameSet( );
	}

	@Override
	public boolean isDimensionExpresion( )
	{
		return isBre( ) ? BreExpressionUtil.getLevelNameFromDimensionExpression( sExpr ) != null
				: super.isDimensionExpresion( );
	}

	@Override
	public boolean isMeasureExpresion( )
	{
		return isBre( ) ? getBreBindingName( false ) != null
				: super.isMeasureExpresion( );
	}

	@Override
	public String[] getLevelNames( )
	{
		return isBre( ) ? BreExpressionUtil.getLevelNameFromDimensionExpression( sExpr )
				: super.getLevelNames( );
	}

	@Override
	public String getMeasureName( )
	{
		return isBre( ) ? getBreBindingName( false ) : super.getMeasureName( );
	}

	private boolean isBre( )
	{
		return BRE.equals( sType );
	}

	/**
	 * Returns the first name the expression uses; without hasOperation, only if the expression
	 * is just that name in square brackets.
	 */
	private String getBreBindingName( boolean hasOperation )
	{
		List<String> names = BreExpressionUtil.extractBindingNameList( sExpr );
		if ( names.isEmpty( )
				|| !hasOperation && !( "[" + names.get( 0 ) + "]" ).equals( sExpr ) ) //$NON-NLS-1$ //$NON-NLS-2$
		{
			return null;
		}
		return names.get( 0 );
	}
}
