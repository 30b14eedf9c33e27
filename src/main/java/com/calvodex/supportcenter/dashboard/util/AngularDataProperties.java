/*
 * Mutable holder of chart attributes for an angular gauge: a colour-band trend point, a circle
 * annotation and a text style. Every field is a public String. Callers such as FusionChartUtil
 * overwrite only the values that differ from the defaults set in the constructor.
 */
package com.calvodex.supportcenter.dashboard.util;

public class AngularDataProperties {
	public String point_startValue;
	public String point_endValue;
	public String point_color;
	public String point_alpha;
	public String point_radius;
	public String point_innerRadius;
	public String point_displayValue;
	public String point_valueInside;
	
	public String annotation_type;
	public String annotation_xPos;
	public String annotation_yPos;
	public String annotation_radius;
	public String annotation_startAngle;
	public String annotation_endAngle;
	public String annotation_fillPattern;
	public String annotation_fillAsGradient;
	public String annotation_fillColor;
	public String annotation_fillAlpha;
	public String annotation_fillRatio;
	public String annotation_fillDegree;
	public String annotation_showBorder;
	public String annotation_borderColor;
	public String annotation_borderThickness;
	
	public String style_name;
	public String style_type;
	public String style_face;
	public String style_size;
	public String style_color;
	public String style_bold;
	public String style_applyTo;
	
	public AngularDataProperties()
	{
		// Start and end are both 0, so the band is empty until a caller sets the end value.
		// Colours are hex digits with no leading '#'.
		point_startValue = "0";
		point_endValue = "0";
		point_color = "E10000";
		point_alpha = "70";
		point_radius = "103";
		point_innerRadius = "106";
		point_displayValue = "";
		point_valueInside = "1";
		
		annotation_type = "circle";
		annotation_xPos = "0";
		annotation_yPos = "0";
		annotation_radius = "150";
		annotation_startAngle = "0";
		annotation_endAngle = "180";
		annotation_fillPattern = "";
		annotation_fillAsGradient = "0";
		// These gradient lists are comma-separated and positional: fillColor, fillAlpha and
		// fillRatio each hold two entries here, so changing the number of colours means changing
		// all three.
		annotation_fillColor = "dddddd,666666";
		annotation_fillAlpha = "100,100";
		annotation_fillRatio = "50,50";
		annotation_fillDegree = "0";
		annotation_showBorder = "0";
		annotation_borderColor = "";
		annotation_borderThickness = "";
		
		// Style fields default to empty strings rather than null, so readers get empty text when
		// no style is set.
		style_name = "";
		style_type = "";
		style_face = "";
		style_size = "";
		style_color = "";
		style_bold = "";
		style_applyTo = "";
	}
}
