/*
 * Stand-in for an outside API (the XLSX output model): the underline styles of a font.
 */
package com.obvivio.spreadsheet.impl.output;

public enum UnderlineStyle
{
	single
}
