/*
 * Stand-in for an outside API (the constant holder of a spreadsheet chart engine), written from its
 * callers in this project, which implement it but name none of its members.
 */
package com.f1j.chart;

/**
 * Chart constants.
 */
public interface Constants
{
}
