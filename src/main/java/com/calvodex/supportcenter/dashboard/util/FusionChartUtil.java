package com.calvodex.supportcenter.dashboard.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

public class FusionChartUtil 
{	
	private static FusionChartUtil fcUtil=null;
	private static Logger logger = Logger.getLogger(FusionChartUtil.class.getName());
	public FusionChartUtil()
	{
	
	}
	
	public static FusionChartUtil getInstance() throws Exception
    {
        if(fcUtil==null)
        {
            fcUtil= new FusionChartUtil();
        }
        return fcUtil;
    }
	
	/*
	 * @desc	data for Fusion Chart which has only single dial
	 * @params	lowerLimit 
	 * 				lower limit for legend
	 * 			upperLimit 
	 * 				upper limit for legend
	 * 			pointerVal
	 * 				pointer value for dial
	 * @return	Map
	 * 				containing sub maps
	 * 				-> chartProperties : properties for overall chart
	 * 				-> dialProperties : properties for the dial
	 * 				-> trendPoints : AngularDataProperties for the trend points
	 */
	public Map getDataForFusionChart(int lowerLimit, int upperLimit, int pointerVal) throws Exception
	{
		Map chartDatamap = new LinkedHashMap();	// main map
		Map chartProperties = new LinkedHashMap();
		Map dialProperties = new LinkedHashMap();
		
		// set chartProperties
		chartProperties.put("lowerLimit", lowerLimit );
		chartProperties.put("upperLimit", upperLimit);
		int majorTMNumber = 10;
		if(upperLimit <= 10)
		{
			majorTMNumber = upperLimit;
		}
		chartProperties.put("majorTMNumber", majorTMNumber);
		
		// set sub map to main map
		chartDatamap.put("chartProperties", chartProperties);		
		
		// set dialParameters
		dialProperties.put("value", pointerVal);
		
		// set sub map to main map
		chartDatamap.put("dialProperties", dialProperties);
		
		AngularDataProperties adp = new AngularDataProperties();
		adp.point_endValue = Integer.toString( pointerVal ) ;
		adp.point_color = "FC0002" ;
		
		Map trendPoints = new LinkedHashMap();
		trendPoints.put("1", adp);
		
		 adp = new AngularDataProperties();
		adp.point_startValue = "" ; 
		adp.point_color = "FFFFFF" ;
		adp.point_valueInside = "0" ;
		trendPoints.put("2", adp);
		
		// set sub map to main map
		chartDatamap.put("trendPoints", trendPoints);
		
		return chartDatamap;
	}
	
	
	/* @desc	data for Fusion Chart which has multiple dials
	 * @params	lowerLimit 
	 * 				lower limit for legend
	 * 			upperLimit 
	 * 				upper limit for legend
	 * 			pointerVal
	 * 				dial property maps, followed by a TreeMap of range end values as last element
	 * @return	Map
	 * 				containing sub maps
	 * 				-> chartProperties : chartProperties for overall chart
	 * 				-> dialProperties	: dialProperties for respective dial
	 * 				-> trendPoints : AngularDataProperties for the ranges
	 */
	public Map getDataForFusionChart(int lowerLimit, int upperLimit, ArrayList pointerVal) throws Exception
	{
		Map chartDatamap = new LinkedHashMap();	// main map
		Map chartProperties = new LinkedHashMap();
		TreeMap rangeMap = (TreeMap) pointerVal.remove( pointerVal.size() - 1);
		
		// set chartProperties
		chartProperties.put("lowerLimit", lowerLimit );
		chartProperties.put("upperLimit", upperLimit);
		int majorTMNumber = 10;
		if(upperLimit <= 10)
		{
			majorTMNumber = upperLimit;
		}
		chartProperties.put("majorTMNumber", majorTMNumber);
		chartProperties.put("majorTMColor","97988A");
		chartProperties.put("pivotFillMix", "828375,828375");
		// set sub map to main map
		chartDatamap.put("chartProperties", chartProperties);
		
		Map trendPoints = new LinkedHashMap();		
		// set dialProperties
		for(int i = 0; i < pointerVal.size(); i++)
		{
			Map dialProperties = new LinkedHashMap();
			HashMap tempDialProp = (HashMap) pointerVal.get(i);
			
System.out.println("i ===>> " + i);
System.out.println("pointerVal.get(i) ===>> " + tempDialProp);
			
			if(tempDialProp != null && !tempDialProp.isEmpty())
			{
				Iterator it = tempDialProp.keySet().iterator();
				while(it.hasNext())
				{
					String dialPropKey = (String) it.next();
					dialProperties.put(dialPropKey,  tempDialProp.get(dialPropKey));
				}
				
				String key = "dialProperties"+(i+2); 		
				if(i == 0)
				{
					key = "dialProperties";
					dialProperties.put("color","CB4252,C54856");
				}
				else
				{
					dialProperties.put("color","F3B200,FBC942");
				}
				
				// set sub map to main map
				chartDatamap.put(key, dialProperties);
			}
		}		
		
		// set trend points
		// TreeMap containing range end values for a dial
		if(rangeMap != null && !rangeMap.isEmpty())
		{	
			int pointStartVal = 0;
			int keyInt = 1;
			Iterator it = rangeMap.keySet().iterator();
			while(it.hasNext())
			{
				Object keyObj =  it.next();
				int pointEndVal = (Integer) rangeMap.get(keyObj);
				AngularDataProperties adp = new AngularDataProperties();
				
				adp.point_startValue = Integer.toString( pointStartVal ) ; 
				adp.point_endValue = Integer.toString( pointEndVal ) ;
				if(keyInt == 1)
				{
					adp.point_color = "FFE404" ;
				}
				else
				{
					adp.point_color = "FC0002";
				}
				trendPoints.put(Integer.toString(keyInt), adp);
				
				pointStartVal = pointEndVal;
					
				keyInt++;
				
			}
			// set sub map to main map
			chartDatamap.put("trendPoints", trendPoints);
		}
		
		String annotations = "<annotations><annotationGroup xPos='125' yPos='134'>"+
								"<annotation type='circle' xPos='0' yPos='0.5' radius='103' startAngle='0' endAngle='180' fillPattern='' fillAsGradient='0' fillColor='dddddd,666666' fillAlpha='100,100'  fillRatio='50,50' fillDegree='0' showBorder='1' borderColor='DADADA' borderThickness='2'/>"+
								"<annotation type='circle' xPos='0' yPos='0' radius='102' startAngle='0' endAngle='180' fillPattern='' fillAsGradient='1' fillColor='FFFFFF,F1F1F1' fillAlpha='100,100'  fillRatio='70,50' fillDegree='0' />"+
								
								"</annotationGroup>"+
								
								"</annotations>"; 
		chartDatamap.put("annotations", annotations);		
		
		return chartDatamap;
	}
}
