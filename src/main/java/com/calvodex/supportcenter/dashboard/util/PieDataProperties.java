/*
 * Public holder for one pie slice: value, label, colour and link start as null, while issliced
 * starts as Boolean.FALSE rather than null.
 */
package com.calvodex.supportcenter.dashboard.util;

public class PieDataProperties 
{
	public String value;
	public String label;
	public String color;
	public String link;
	public Boolean issliced;
	
	public PieDataProperties()
	{
		value = null;
		label = null;
		color = null;
		link = null;
		issliced = Boolean.FALSE;
	}
}
