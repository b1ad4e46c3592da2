/*
 * Stand-in for an outside API (the common part of a spreadsheet engine's pivot field settings),
 * written from its callers in this project, which use only its summary functions.
 */
package com.f1j.ss.pivot;

/**
 * Settings common to pivot fields.
 */
public class BaseFieldSettings
{

	/**
	 * Functions that summarise the values of a field.
	 */
	public enum EFunctionType
	{
		eSum, eCount, eAverage, eMax, eMin, eStdDev, eVar
	}
}
