/*
 * Stand-in for an outside API (the colour type of a spreadsheet engine's text formats), written
 * from its callers in this project.
 */
package com.f1j.paint.color;

/**
 * A colour that a text format can take.
 */
public abstract class OfficeColor
{
}
