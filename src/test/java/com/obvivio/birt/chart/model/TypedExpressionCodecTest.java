/*
 * The tests check a codec that tags an expression with a type, written as ))type(( ahead of the
 * expression text. Decoding splits that prefix off again, and text without the prefix decodes as
 * JavaScript. They then trace how a bre-typed expression becomes JavaScript for a table row or for
 * a cube. They also check which binding, level and measure names that expression yields.
 */
package com.obvivio.birt.chart.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.eclipse.birt.chart.util.ChartExpressionUtil.ExpressionCodec;
import org.junit.Test;

public class TypedExpressionCodecTest
{

	@Test
	public void encodeAndDecodeKeepTheType( )
	{
		TypedExpressionCodec codec = new TypedExpressionCodec( );
		codec.setType( "bre" );
		codec.setExpression( "[?rate]" );
		assertEquals( "))bre(([?rate]", codec.encode( ) );

		// As the action renderer hands a parameter to the evaluator, which decodes it
		ExpressionCodec decoded = new TypedExpressionCodec( );
		// Decoding goes through the ExpressionCodec type, as callers holding only that type would.
		decoded.decode( "))bre(([?rate]" );
		assertEquals( "bre", decoded.getType( ) );
		assertEquals( "[?rate]", decoded.getExpression( ) );
		assertEquals( "bre", decoded.copy( ).getType( ) );

		// A plain expression is JavaScript again and encodes as its text
		decoded.decode( "row[\"a\"]" );
		// Decoding again replaces the earlier bre type, so one codec object can be reused for
		// unrelated expressions.
		assertEquals( ExpressionCodec.JAVASCRIPT, decoded.getType( ) );
		assertEquals( "row[\"a\"]", decoded.encode( ) );
		assertEquals( new HashSet<String>( Arrays.asList( "a" ) ),
				decoded.getBindingNames( ) );
	}

	@Test
	public void breConvertsToJavaScript( )
	{
		TypedExpressionCodec codec = new TypedExpressionCodec( );
		// [name] maps to a data set row column, [?name] to a parameter value and [$name] to a
		// variable. Brackets inside a quoted string stay as they are.
		codec.decode( "))bre(([Sales] * [?rate] + [$bonus] & \"[x]\"" );
		assertEquals( "dataSetRow[\"Sales\"] * params[\"rate\"].value + vars[\"bonus\"] & \"[x]\"",
				codec.convertJSExpression( true ) );
		codec.decode( "))bre(([Product].[Line]" );
		assertEquals( "dataSetRow[\"Product\"][\"Line\"]", codec.convertJSExpression( true ) );
		// With false, a dotted pair becomes a dimension level and a single name becomes a measure.
		assertEquals( "dimension[\"Product\"][\"Line\"]", codec.convertJSExpression( false ) );
		codec.decode( "))bre(([Sales]" );
		assertEquals( "measure[\"Sales\"]", codec.convertJSExpression( false ) );
	}

	@Test
	public void breNamesLevelsAndMeasures( )
	{
		TypedExpressionCodec codec = new TypedExpressionCodec( );
		// Only plain bracketed names count as bindings, in order of appearance, so [?p] is left
		// out. The call also decodes the text into the codec, which the following asserts read.
		assertEquals( Arrays.asList( "b", "a" ),
				codec.getCubeBindingNameList( "))bre(([b] + [a] * [?p]" ) );
		assertEquals( new HashSet<String>( Arrays.asList( "a", "b" ) ), codec.getBindingNames( ) );
		// Two bindings give no single binding name, so this is null.
		assertNull( codec.getBindingName( ) );
		assertTrue( codec.isCubeBinding( true ) );
		assertFalse( codec.isCubeBinding( false ) );
		assertEquals( "a", codec.getBindingName( "))bre(([a]" ) );
		assertTrue( codec.isMeasureExpresion( ) );
		assertFalse( codec.isDimensionExpresion( ) );

		// Decoding the dotted pair flips the measure and dimension results seen just before.
		codec.decode( "))bre(([Product].[Line]" );
		assertArrayEquals( new String[]{
				"Product", "Line"
		}, codec.getLevelNames( ) );
		assertTrue( codec.isDimensionExpresion( ) );
		assertFalse( codec.isMeasureExpresion( ) );
		assertEquals( Arrays.asList( "Product", "Line" ),
				BreExpressionUtil.extractBindingNameList( codec.getExpression( ) ) );
		// A dimension expression with anything beyond the bare [dimension].[level] pair, here a
		// trailing + 1, gives no level name.
		assertNull( BreExpressionUtil.getLevelNameFromDimensionExpression( "[Product].[Line] + 1" ) );
	}
}
