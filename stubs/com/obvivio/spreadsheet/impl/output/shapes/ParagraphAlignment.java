/*
 * Stand-in for an outside API (the XLSX output model): the horizontal alignments of text.
 */
package com.obvivio.spreadsheet.impl.output.shapes;

public enum ParagraphAlignment
{
	left, center, right
}
