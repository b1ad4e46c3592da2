/*
 * Stand-in for an outside API (the XLSX output model): the shadow styles.
 */
package com.obvivio.spreadsheet.impl.output.shapes;

public enum ShadowType
{
	outerOffsetDiagonalBottomRight
}
