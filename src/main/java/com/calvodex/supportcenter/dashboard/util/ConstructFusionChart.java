/*
 * Builds chart description XML strings for an angular gauge, a 2D pie, a 3D bar, a stacked 3D bar,
 * a multi-series line and a multi-series 3D column chart from maps supplied by the caller. Apart
 * from the pie chart, each construct method starts from a fresh LinkedHashMap of defaults built by
 * a private getter, overlays the caller's entries, and writes them as single-quoted attributes of
 * the chart element in map iteration order. Data entries are first removed from the caller's map,
 * so that map is modified and the removed entries never appear as attributes. Child elements such
 * as categories, sets, datasets and styles are appended by string concatenation, and only some
 * values pass through escapeApos. A shared instance is handed out by getInstance.
 */
package com.calvodex.supportcenter.dashboard.util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ConstructFusionChart {
	/**
	 * Lazily created shared instance; the class keeps no per-call fields, so every result depends
	 * only on the arguments passed in.
	 */
	public static ConstructFusionChart consFChart =  null;
	/**
	 * Creates the instance on the first call and returns the same object on every later call.
	 */
	public static ConstructFusionChart getInstance() throws Exception {
		if(consFChart == null) {
			consFChart = new ConstructFusionChart();
		}
		return consFChart;
	}
	
	
	/**
	 * method to construct the angular chart options
	 * @param chartDataProperties
	 * @return String 
	 * @throws Exception
	 * */
	public String constructAngularChart(Map chartDataProperties) throws Exception {
		// The map keys become the chart element's attributes, so the element is left open until
		// all of them have been written.
		String xmlData = "<chart ";
		// Every default map is built fresh on each call, so the putAll overlays below change only
		// this call's copy. Overridden keys keep their default position, and new keys are appended
		// after them.
		Map chartProperties = getDefaultAngularChartProperties(),
			dialProperties = getDefaultAngularDials(),
			trendPoints = new LinkedHashMap(),
			styles = getDefaultAngularStyles(), applyStylesTo = getDefaultAngularStylesObjects();
		// This default block is replaced as a whole, not merged, when the caller supplies
		// "annotations".
		String annotations = getDefaultAngularAnnotations();
		
		Map tempMap = null;
		
		// When the caller's map is null or empty, trendPoints stays the empty map from above, so
		// no trendpoints element is written, while default dials, styles and annotations still
		// are.
		if(chartDataProperties != null && !chartDataProperties.isEmpty()) {			
			tempMap = (Map)chartDataProperties.get("chartProperties");
			if(tempMap != null && !tempMap.isEmpty()) chartProperties.putAll(tempMap);
			
			tempMap = (Map)chartDataProperties.get("dialProperties");
			if(tempMap != null && !tempMap.isEmpty()) dialProperties.putAll(tempMap);
			
			tempMap = (Map)chartDataProperties.get("trendPoints");
			// The default trend point is restored only on this path. A caller map replaces it
			// wholesale rather than merging, because points are addressed by index keys.
			trendPoints = getDefaultAngularTrendPoints(); 
			if(tempMap != null && !tempMap.isEmpty()) trendPoints = tempMap; 
			
			tempMap = (Map)chartDataProperties.get("styles");
			if(tempMap != null && !tempMap.isEmpty()) styles.putAll(tempMap);
			
			Object annotationObj = chartDataProperties.get("annotations");
			// Any object is accepted here, and its toString() output is inserted verbatim into the
			// XML.
			if(annotationObj != null) annotations = annotationObj.toString();
			
			tempMap = (Map)chartDataProperties.get("applyStylesTo");
			if(tempMap != null && !tempMap.isEmpty()) applyStylesTo.putAll(tempMap);
		
		}
		
		Object prop = null, propVal = null;
		Iterator it = chartProperties.keySet().iterator();
		while(it.hasNext()) {
			prop = it.next();
			propVal = chartProperties.get(prop);
			xmlData += prop + "='" + propVal + "' ";
		}
		
		xmlData += ">";
		
		if(trendPoints != null && !trendPoints.isEmpty()) {
			xmlData += "<trendpoints>";
			System.out.println("trendPoints ==>>> "+trendPoints);
			// Keys must be the strings "1" through "n" holding AngularDataProperties values. The
			// loop looks up Integer.toString(i), so a map of size n is read at exactly those keys.
			for(int i=1 ; i <= trendPoints.size() ; i++)
			{
				AngularDataProperties adp = (AngularDataProperties)trendPoints.get(Integer.toString(i));
				System.out.println("adp ==>>> "+adp);
				xmlData += "<point startValue='"+adp.point_startValue+"' ";
				String endValue = adp.point_endValue;
				// The endValue attribute is written only when it is non-null and not "0". A point
				// with endValue "0" therefore renders as a single value rather than a range.
				if(endValue != null && !"0".equals(endValue)) xmlData += "endValue='"+endValue+"' ";
				xmlData += "color='"+adp.point_color+"' alpha='"+adp.point_alpha+"' radius='"+adp.point_radius+"' valueInside='"+adp.point_valueInside+"' ";
				xmlData += "innerRadius='"+adp.point_innerRadius+"' displayValue='"+adp.point_displayValue+"'";
				xmlData += "/>";
			}
			xmlData += "</trendpoints>";
		}
		
		
		// dialProperties always holds the defaults, so this block is always written. Extra dials
		// are written only inside it.
		if(dialProperties != null && !dialProperties.isEmpty()) {
			xmlData += "<dials><dial ";
			Iterator it1 = dialProperties.keySet().iterator();
			while(it1.hasNext()) {
				prop = it1.next();
				xmlData += prop + "='" + dialProperties.get(prop) + "' ";
			}
			xmlData += "/>";
			
			//optional extra dials: dialProperties2 .. dialProperties4
			for(int i=2; i<5 ; i++) {
				// Each of the keys "dialProperties2" to "dialProperties4" adds one dial built from
				// fresh defaults. Overrides given in "dialProperties" are not inherited by these
				// dials.
				tempMap = (chartDataProperties == null) ? null : (Map)chartDataProperties.get("dialProperties"+i);
				if(tempMap != null && !tempMap.isEmpty()) {
					Map additionalDialProperties = getDefaultAngularDials();
					additionalDialProperties.putAll(tempMap);
					xmlData += "<dial ";
					Iterator it2 = additionalDialProperties.keySet().iterator();
					while(it2.hasNext()) {
						prop = it2.next();
						xmlData += prop + "='" + additionalDialProperties.get(prop) + "' ";
					}
					xmlData += "/>";
				}
			}
			
			xmlData += "</dials>";
		}		
		
		
		if(annotations != null) {
			xmlData += annotations;
		}
		
		if(styles != null && !styles.isEmpty()) {
			xmlData += "<styles><definition>";
			// Index lookups run from 1 to the map size. For keys {"1","2","5"} the loop runs to 3,
			// writes styles 1 and 2, skips the missing "3" through the null check, and never
			// reaches "5".
			for(int i=1 ; i <= styles.size() ; i++)
			{
				AngularDataProperties adp = (AngularDataProperties)styles.get(Integer.toString(i));
				if(adp != null) {
					xmlData += "<style ";
					// Each attribute is written only when it is non-null and non-empty, so
					// partially filled style objects produce shorter tags.
					String str = adp.style_name;
					if(str != null && !"".equals(str)) xmlData += "name='"+str+"' ";
					str = adp.style_type;
					if(str != null && !"".equals(str)) xmlData += "type='"+str+"' ";
					str = adp.style_face;
					if(str != null && !"".equals(str)) xmlData += "face='"+str+"' ";
					str = adp.style_size;
					if(str != null && !"".equals(str)) xmlData += "size='"+str+"' ";
					str = adp.style_color;
					if(str != null && !"".equals(str)) xmlData += "color='"+str+"' ";
					str = adp.style_bold;
					if(str != null && !"".equals(str)) xmlData += "bold='"+str+"' ";
					xmlData += "/>";
				}
			}
			xmlData += "</definition>";
			
			// The application list is written only inside the styles block. With an empty styles
			// map, applyStylesTo is ignored.
			if(applyStylesTo != null && !applyStylesTo.isEmpty()) {
				xmlData += "<application>";
				for(int i=1 ; i <= applyStylesTo.size() ; i++)
				{
					AngularDataProperties adp = (AngularDataProperties)applyStylesTo.get(Integer.toString(i));
					if(adp != null) {
						xmlData += "<apply ";
						String str = adp.style_name;
						// In an apply tag, style_name is written as the styles attribute and
						// style_applyTo as toObject. This links back to the style definitions
						// written above.
						if(str != null && !"".equals(str)) xmlData += "styles='"+str+"' ";
						str = adp.style_applyTo;
						if(str != null && !"".equals(str)) xmlData += "toObject='"+str+"' ";
						xmlData += "/>";
					}
				}				
				xmlData	+= "</application>";
			}
			
			xmlData += "</styles>";
		}
		xmlData += "</chart>";
		System.out.println("xmlData ===>>> "+xmlData);
		return xmlData;
	}

	
	/**
	 * method to construct the pie chart options
	 * @param chartProperties
	 * @return String
	 * */
	public String constructPie2DChart(Map chartProperties) throws Exception
	{
		String xmlData="<chart ";
		// The pie slices are removed from the caller's map before that map is used for attributes,
		// so the list never becomes an attribute.
		ArrayList<PieDataProperties> data = (chartProperties == null) ? null : (ArrayList<PieDataProperties>)chartProperties.remove("pieDataProperties");
		System.out.println("data ===>> "+data);
		
		// The defaults are used only when nothing but the slice list was passed. Otherwise the
		// caller's remaining entries are the only chart attributes and no defaults are merged. For
		// example, a map holding just "pieDataProperties" becomes empty after the removal and gets
		// the defaults.
		if(chartProperties == null || chartProperties.size()==0)
			chartProperties = getDefaultPieChartProperties();
		
		  //add chart properties to xmlData
		Object prop = null;
		Iterator it = chartProperties.keySet().iterator();
		while(it.hasNext())
		{
			prop = it.next();
			xmlData += prop+"='"+chartProperties.get(prop)+"' ";
		}
		xmlData   += ">";
		
		
		/*add the graph options data to xml*/
		if(data!=null)
		{
			//pre construct a string for the option for eachpoint
			 String start = "<set ", end = "/>";
			 String value = "value", label = "label",color = "color", isSliced = "isSliced";
		    for(PieDataProperties obj : data)
		    {
		    	// value and label pass through escapeApos because they are data text. color is
		    	// written raw and only when it is non-blank.
		    	xmlData += start+value+"='"+escapeApos(obj.value)+"' ";
		    	xmlData += label+"='"+escapeApos(obj.label)+"' ";
		    	if(obj.color != null && !obj.color.trim().equals("") )
		    		xmlData += color+"='"+obj.color+"' ";
		    	// isSliced='1' is written only for Boolean true. A null or false value omits the
		    	// attribute.
		    	if(obj.issliced !=null && obj.issliced == true)
		    		xmlData += isSliced+"='1' ";
		    	if(obj.link!=null)
		    	{
		    		// Link values are written with the "N-" prefix placed directly before the
		    		// caller's link text.
		    		String url = "link='N-"+obj.link+"' ";
		    		xmlData += url;
		    	}
		    	xmlData += end;
		    }
		}
	
		//apply the myGlow font style to all
		xmlData += "<styles><definition><style name='myGlow'  type='font'  size='11' /></definition>"
				+ "<application><apply toObject='DataLabels' styles='myGlow' /><apply toObject='DataValues' styles='myGlow' /><apply toObject='ToolTip' styles='myGlow' /></application></styles>";
		
		
		xmlData += "</chart>";
		return xmlData;
	}
	
	/**
	 * 
	 * param - Map of chart attributes, with "dataMap" holding label - value pairs
	 * 
	 * */
	public String construct3DBarChart(Map chartDataProperties) throws Exception
	{
		String xmlData="<chart ";
		// formatNumberScale is removed from the defaults because a fixed formatNumberScale
		// attribute is appended after the loop together with the seconds, minutes and hours number
		// scale.
		Map chartProperties = getDefaultBarChartProperties();
		chartProperties.remove("formatNumberScale");
		
		// chartDataProperties must be non-null. "dataMap" is removed from it and maps each label
		// to its value, and whatever remains is copied as chart attributes.
		Map dataMap = (Map)chartDataProperties.remove("dataMap");
		chartDataProperties.get("url");
		chartProperties.putAll(chartDataProperties);
		
		  //add chart properties to xmlData
		Object prop = null;
		Iterator it = chartProperties.keySet().iterator();
		while(it.hasNext())
		{
			prop = it.next();
			xmlData += prop+"='"+chartProperties.get(prop)+"' ";
		}
		
		xmlData += "formatNumberScale='1' defaultNumberScale='s' numberScaleValue='60,60' numberScaleUnit='min,hr' ";
		xmlData   += ">";
		
		/**
		 * one set per entry of the data map
		 * */
		if(dataMap!=null)
		{
	    	//pre construct a string for the option for eachpoint
			 String set = "<set ",end = " />";
	    	 String label = "label", value = "value";
		    
	    	 Object obj = null;
	    	 // One set is written per entry in dataMap's iteration order. Labels are escaped, but
	    	 // values are written as toString() text.
	    	 for(Iterator i = dataMap.keySet().iterator(); i.hasNext(); ) {
	    		 obj = i.next();
	    		 xmlData += (set+" "+label+"='"+escapeApos(obj)+"' "+value+"='"+dataMap.get(obj)+"'"+end);
	    	 }
		}
		
		//apply the myGlow font style to all
		xmlData += "<styles><definition><style name='myGlow'  type='font'  size='11' /></definition>"
				+ "<application><apply toObject='DataLabels' styles='myGlow' /><apply toObject='DataValues' styles='myGlow' /><apply toObject='ToolTip' styles='myGlow' /></application></styles>";
		xmlData += "</chart>";
		return xmlData;
	}
	
	
	/**
	 * 
	 * param - Map of chart attributes, with "labelMap", "dataSeriesNames", "colorMap" and "notassigned"
	 * 
	 * */
	public String constructStacked3DBarChart(Map chartDataProperties) throws Exception
	{
		String xmlData="<chart ";
		Map chartProperties = getDefaultBarChartProperties();
		
		// These three entries are removed so that they do not become attributes. labelMap's keys
		// define the categories, dataSeriesNames maps each series name to its label-to-value map,
		// and colorMap maps series names to colors.
		Map labelMap = (Map)chartDataProperties.remove("labelMap");
		Map dataSeriesNames = (Map)chartDataProperties.remove("dataSeriesNames");
		Map colorMap = (Map)chartDataProperties.remove("colorMap");
		
		String notassigned = (String)chartDataProperties.remove("notassigned");
		// Labels equal to this text (default "Not Assigned") still get their value but never a
		// link.
		notassigned = (notassigned == null) ? "Not Assigned" : notassigned;
		
		int labelSize = 0;
		if(labelMap != null) labelSize = labelMap.size();
		// With fewer than 10 labels, every label is shown and the plot spacing is narrowed. For
		// example, 3 labels give labelStep='1' and plotSpacePercent='5'. Because the keys are
		// removed and re-put, they move to the end of the attribute order, and caller entries
		// copied afterwards can still override them.
		if(labelSize < 10) {
			//set adjust and plotmargin in chart
			chartProperties.remove("labelStep");
			chartProperties.remove("plotSpacePercent");
			chartProperties.put("labelStep","1");
			chartProperties.put("plotSpacePercent","5");
		}
		chartProperties.putAll(chartDataProperties);
		
		  //add chart properties to xmlData
		Object prop = null;
		Iterator it = chartProperties.keySet().iterator();
		while(it.hasNext())
		{
			prop = it.next();
			xmlData += prop+"='"+chartProperties.get(prop)+"' ";
		}
		
		xmlData   += ">";
		
		
		System.out.println("labelMap ===>>> "+labelMap);
		/**
		 * process label map only for dataSeriesNames mapping
		 * */
		if(labelMap!=null)
		{
			xmlData += "<categories>";
			//pre construct a string for the option for eachpoint
			 String start = "<category ", set = "<set ",end = " />";
	    	 String label = "label", value = "value";
		    
	    	 int dayCnt =0,overDueDayCnt=0;
	    	 Object obj = null;
	    	 // Categories follow labelMap's iteration order. Each dataset below walks the same
	    	 // keys, so its sets line up with these categories one to one.
	    	 for(Iterator i = labelMap.keySet().iterator(); i.hasNext(); ) 
	    	 {
	    		 obj = i.next();
	    		 xmlData += start+label+"='"+escapeApos(obj)+"' ";
	    		 xmlData += end;
	    		 dayCnt++;
	    		 overDueDayCnt ++;
	    	 }
			
			xmlData += "</categories>";

			
			if(dataSeriesNames !=null)
			{
				for(Iterator i = dataSeriesNames.keySet().iterator(); i.hasNext(); )
				{
					 obj = i.next();
					 // colorMap must be non-null whenever dataSeriesNames is given. A series
					 // without a color is written with the text "null".
					 xmlData += "<dataset seriesName = '"+obj+"' color='"+colorMap.get(obj)+"'>";
					 Map dataMap = (Map)dataSeriesNames.get(obj);
				    	 for(Iterator j = labelMap.keySet().iterator(); j.hasNext(); ) {
				    		 
				    		 dayCnt--;
				    		 Object label_obj = j.next();
				    		 Object ob = dataMap.get(label_obj);
				    		 //the link of a label is stored under "<label>_url"
				    		 Object ob_url =dataMap.get(label_obj+"_url");
				    		 String val = "";
				    		 // A label missing from the series map yields value='' rather than 0,
				    		 // which keeps one set per category.
				    		 if(ob != null) val = ob.toString();
				    		 xmlData += set+value+"='"+val+"' ";
				    		 
				    		 // Empty or "0" values are shown without a value or tooltip and never
				    		 // get a link. Only non-zero values for labels other than the
				    		 // not-assigned label can carry a link.
				    		 if(val == null || "".equals(val) || "0".equals(val)) {
				    			 xmlData += "showValue='0' toolText='' ";
				    		 } else {
				    			 if(!notassigned.equals(label_obj.toString())) {
				    				 String url = "";
				    				 if(ob_url != null) url = ob_url.toString();
				    				 if(url != null && !"".equals(url)) {
				    					 xmlData += "link='n-"+url+"' ";
				    				 }
				    			 }
				    		 }
				    		 
				    		 xmlData += end;
				    	 
				    }
				     xmlData += "</dataset>";
				}
			}
		}
		
		//apply the myGlow font style to all
		xmlData += "<styles><definition><style name='myGlow'  type='font'  size='11' /></definition>"
				+ "<application><apply toObject='DataLabels' styles='myGlow' /><apply toObject='DataValues' styles='myGlow' /><apply toObject='ToolTip' styles='myGlow' /></application></styles>";
		xmlData += "</chart>";
		return xmlData;
	}
	
	
	/** MSLINE chart
	 * method to construct the Multiseries Line Chart xml datas 
	 * param chartDataProperties - chart attributes, with "labelMap", "dataSeriesNames" and "colorMap"
	 * @return String
	 * */
	public String constructMS2DLineChart(Map chartDataProperties) throws Exception
	{
		
		String xmlData="<chart ";
		Map chartProperties = getDefaultMSLineChartProperties();
		
		// Same input layout as the stacked bar chart, but no not-assigned label exists here and
		// labels are written unescaped.
		Map labelMap = (Map)chartDataProperties.remove("labelMap");
		Map dataSeriesNames = (Map)chartDataProperties.remove("dataSeriesNames");
		Map colorMap = (Map)chartDataProperties.remove("colorMap");
		
		chartProperties.putAll(chartDataProperties);
		
		  //add chart properties to xmlData
		Object prop = null;
		Iterator it = chartProperties.keySet().iterator();
		while(it.hasNext())
		{
			prop = it.next();
			xmlData += prop+"='"+chartProperties.get(prop)+"' ";
		}
		// One vertical division line is requested per label. No labelMap gives 0.
		int numVDivLines = (labelMap == null) ? 0 : labelMap.size();
		xmlData += " numVDivLines='"+numVDivLines+"' >";
		
		/**
		 * process label map only for dataSeriesNames mapping
		 * */
		if(labelMap!=null)
		{
			// Empty categories are added at the start and the end, matched by the empty sets
			// written first and last in each dataset. With 3 labels, every dataset therefore has 5
			// sets for 5 categories.
			xmlData += "<categories>";
				//add empty category in start and end
				xmlData += "<category label=''  />";
			//pre construct a string for the option for eachpoint
			 String start = "<category ", set = "<set ",end = " />";
	    	 String label = "label", value = "value";
		    
	    	 Object obj = null;
	    	 for(Iterator i = labelMap.keySet().iterator(); i.hasNext(); ) 
	    	 {
	    		 obj = i.next();
	    		 xmlData += start+label+"='"+obj+"' ";
	    		 xmlData += end;
	    	 }
	    	  //add empty category in start and end
				xmlData += "<category label=''  />";	
			xmlData += "</categories>";

			
			if(dataSeriesNames !=null)
			{
				for(Iterator i = dataSeriesNames.keySet().iterator(); i.hasNext(); )
				{
					 obj = i.next();
					 xmlData += "<dataset anchorSides='4' seriesName = '"+obj+"' color='"+colorMap.get(obj)+"'>";
					 xmlData += "<set value=''  />";
					 Map dataMap = (Map)dataSeriesNames.get(obj);
				    	 for(Iterator j = labelMap.keySet().iterator(); j.hasNext(); ) {
				    		 
				    		 Object label_obj = j.next();
				    		 Object ob = dataMap.get(label_obj);
				    		 Object ob_url =dataMap.get(label_obj+"_url");
				    		 // A label missing from a series is plotted as 0 here, unlike the
				    		 // empty value used by the stacked bar chart.
				    		 String val = "0";
				    		 if(ob != null) val = ob.toString();
				    		 xmlData += set+value+"='"+val+"' ";
				    		 
				    		 
				    		 // Links are written only for non-empty, non-zero values, using the
				    		 // "<label>_url" entry.
				    		 if(val!=null && !"".equals(val) && !"0".equals(val))
				    		 {
				    				 String url = "";
				    				 if(ob_url != null) url = ob_url.toString();
				    				 if(url != null && !"".equals(url)) {
				    					 xmlData += "link='n-"+url+"' ";
				    				 }
				    		 }
				    		 
				    		 xmlData += end;
				    	 
				    }
				     
				     xmlData += "<set value=''  />";
				     xmlData += "</dataset>";
				}
			}
		}
		
		//apply the myGlow font style to all
		xmlData += "<styles><definition><style name='myGlow'  type='font'  size='11' /></definition>"
				+ "<application><apply toObject='DataLabels' styles='myGlow' /><apply toObject='DataValues' styles='myGlow' /><apply toObject='ToolTip' styles='myGlow' /></application></styles>";
		xmlData += "</chart>";
		return xmlData;
	}
	
	/**
	 * 
	 * param - Map 
	 * 			key -> category/label
	 * 			values - > arraylist , index - > categoryindex, arraylist -> dataset values
	 * 
	 * */
	public String constructMSColumn3DChart(Map chartDataProperties) throws Exception
	{
		String xmlData="<chart ";
		Map chartProperties = getDefaultMSColumnChartProperties();
		
		// "MSColumn3DDataProperties" maps each category label to an ArrayList whose index k holds
		// the value for series k. The optional colors and series names are index-aligned lists.
		Map data = (Map)chartDataProperties.remove("MSColumn3DDataProperties");
		ArrayList dataSeriesColor =(ArrayList) chartDataProperties.remove("dataSeriesColor");
		ArrayList seriesNames = (ArrayList) chartDataProperties.remove("dataSeriesNames");
		
		chartProperties.putAll(chartDataProperties);
		
		  //add chart properties to xmlData
		Object prop = null;
		Iterator it = chartProperties.keySet().iterator();
		while(it.hasNext())
		{
			prop = it.next();
			xmlData += prop+"='"+chartProperties.get(prop)+"' ";
		}
		
		xmlData += ">";
		System.out.println("data ===>>> "+data);
		if(data!=null)
		{
			
			//add categories
			Map urlMap = (Map)data.remove("urlMap");
			xmlData += "<categories fontColor='000fff'>";
			//pre construct a string for the option for eachpoint
			 String start = "<category ", set = "<set ",end = "/>";
	    	 String label = "label", value = "value";
		    
			// keyMap records the position of each category label. The value loop below uses the
			// same position counter to find that category's link list.
			int keyIndex = 0; Hashtable keyMap = new Hashtable();
			 for(Iterator i = data.keySet().iterator(); i.hasNext(); ) 
	    	 {
				 String keyStr = i.next().toString();
				 xmlData += start+label+"='"+escapeApos(keyStr)+"' ";
				 xmlData += end;
				 keyMap.put(keyIndex, keyStr);
				 keyIndex++;
	    	 }	
			xmlData += "</categories>";
			
			int dataSetCnt = 1;
			ArrayList dataSeriesNames = seriesNames;
			// Without series names, a single unnamed dataset is written using index 0 of every
			// category list.
			if(dataSeriesNames !=null) dataSetCnt = dataSeriesNames.size();
			for(int cnt = 0; cnt < dataSetCnt; cnt++) {
				
				xmlData += "<dataset";
				if(dataSeriesNames !=null) {
					xmlData += " seriesName='"+escapeApos(dataSeriesNames.get(cnt))+"'";
				}
				if(dataSeriesColor !=null) {
					// dataSeriesColor must hold at least as many entries as there are series,
					// because this lookup is outside the try blocks.
					xmlData += " color='"+dataSeriesColor.get(cnt)+"'";
				}
				xmlData += ">";
				
				int keyCnt = 0;
				// Iterates the same map as the category loop, so the k-th value list is paired
				// with the k-th label stored in keyMap.
				for(Iterator i = data.values().iterator() ; i.hasNext();) {
					ArrayList dataSetArr = (ArrayList)i.next();
					try {
						
					// If the list is null or shorter than the series index, the exception occurs
					// before the concatenation is assigned. The outer catch then writes value='0'
					// instead, so no partial tag is left behind.
					xmlData +=  set+value+"='" +dataSetArr.get(cnt) + "' ";
					
					try {
						//add url to var
						ArrayList urlArr = (ArrayList)urlMap.get((String)keyMap.get(keyCnt));
						xmlData += " link='n-"+urlArr.get(cnt)+"'";
					} catch(Exception ex) {
						ex.printStackTrace();
					}
					
					}catch(Exception e) {
					//treat as , zero 
						xmlData +=  set+value+"='0' ";
					}
					xmlData += end;
					keyCnt++;
				}
				xmlData += "</dataset>";										
			}		
		}
		//apply the myGlow font style to all
		xmlData += "<styles><definition><style name='myGlow'  type='font'  size='11' /></definition>"
				+ "<application><apply toObject='DataLabels' styles='myGlow' /><apply toObject='DataValues' styles='myGlow' /><apply toObject='ToolTip' styles='myGlow' /></application></styles>";
		xmlData += "</chart>";
		return xmlData;
	}
	
	private String escapeApos(Object o)
	{
		// Replaces apostrophes so the text cannot end a single-quoted attribute. For example,
		// "O'Brien" becomes "O&apos;Brien", and a null argument becomes the text "null".
		return String.valueOf(o).replace("'", "&apos;");
	}
	
	private Map getDefaultAngularChartProperties() throws Exception
	{
		// A LinkedHashMap keeps insertion order, so the chart attributes are written in the order
		// they are put here.
		Map map = new LinkedHashMap();
		map.put("animation", "1");
		map.put("bgColor", "AEC0CA,FFFFFF");
		map.put("fillAngle", "45");
		map.put("bgAlpha", "0,0");
		
		map.put("lowerLimit", "0");
		map.put("upperLimit", "20");
		map.put("gaugeStartAngle", "180");
		map.put("gaugeEndAngle", "0");
		map.put("gaugeOuterRadius", "100");
		map.put("gaugeInnerRadius", "2");
		map.put("gaugeOriginX", "125");
		// These origin coordinates match the annotation group position, so the background circles
		// are centered on the gauge.
		map.put("gaugeOriginY", "134");		
		map.put("showTickValues", "1");
		map.put("showTickMarks", "1");
		map.put("showMajorTickMarks", "1");
		
		map.put("minorTMAlpha", "0");
		map.put("majorTMNumber", "10");
		map.put("majorTMColor", "66AFD2");
		map.put("majorTMHeight", "8");
		map.put("majorTMThickness", "3");
		
		map.put("baseFontColor", "000000");
		map.put("placeValuesInside", "0");
		map.put("pivotFillMix", "FBFBFB,FBCA4A");
		map.put("pivotFillRatio", "60,40");
		map.put("pivotBorderThickness", "0");
		map.put("pivotBorderColor", "000000");
		map.put("pivotRadius", "11");
		
		map.put("showShadow", "0");
		map.put("toolTipBgColor", "AEC0CA");
		map.put("showGaugeBorder", "0");
		map.put("displayValueDistance", "18");
		map.put("decimalPrecision", "2");
		map.put("tickMarkDecimalPrecision", "0");
		
		
		map.put("showPivotBorder", "0");
		map.put("showBorder", "0");
		return map;
	}
	
	
	private Map getDefaultAngularDials() throws Exception
	{
		// Used both for the main dial and as the base of each extra dial, so every dial begins
		// with these values.
		Map map = new LinkedHashMap();
		map.put("radius", "95");
		map.put("baseWidth", "8");
		map.put("topWidth", "1");
		map.put("color", "FF8F02,FFFFFF");
		map.put("fillRatio", "90, 10");
		map.put("borderColor", "FFFFFF");
		map.put("value", "7");
		map.put("borderAlpha", "0");
		map.put("bgColor", "F8B706");
		
		return map;
	}
		
	private Map getDefaultAngularTrendPoints() throws Exception
	{
		Map map = new LinkedHashMap();
		// A single trend point with AngularDataProperties' own field values, stored under "1" for
		// the index lookup loop.
		AngularDataProperties adp = new AngularDataProperties();
		map.put("1",adp);
		return map;
	}
	
	private String getDefaultAngularAnnotations() throws Exception
	{
		// These two half circles are drawn around the gauge origin with radii 103 and 102, just
		// outside the default gauge outer radius of 100.
		String annotations = "<annotations>"
				+  "<annotationGroup xPos='125' yPos='134'>"
					//Draw the outer background circle
						+ "<annotation type='circle' xPos='0' yPos='0.5' radius='103' startAngle='0' endAngle='180' fillPattern='' fillAsGradient='0' fillColor='dddddd,666666' fillAlpha='100,100'  fillRatio='50,50' fillDegree='0' showBorder='1' borderColor='C5E1ED' borderThickness='2'/>"
					//Draw the inner background circle
						+ "<annotation type='circle' xPos='0' yPos='0' radius='102' startAngle='0' endAngle='180' fillPattern='' fillAsGradient='1' fillColor='E0EBFF,FFFFFF' fillAlpha='100,100'  fillRatio='70,50' fillDegree='0' />"
				+ "</annotationGroup>";
				
		 annotations += "</annotations>";
		return annotations;
	}
	
	private Map getDefaultAngularStyles() throws Exception {
		Map map = new LinkedHashMap();
		AngularDataProperties adp = new AngularDataProperties();
		// style_applyTo is not read by the definition loop. The application pairs come from
		// getDefaultAngularStylesObjects.
		adp.style_name = "LimitFont";
		adp.style_type = "font";
		adp.style_face = "Verdana";
		adp.style_size = "20";
		adp.style_color = "FFFFFF";
		adp.style_bold  ="1";
		adp.style_applyTo = "TRENDVALUES";
		map.put("1",adp);
		
		
		 adp = new AngularDataProperties();
		adp.style_name = "pivotGlow";
		adp.style_type = "glow";
		// For this glow style, style_face holds a color value, which is written as the face
		// attribute.
		adp.style_face = "FFFFFF";
		adp.style_applyTo = "PIVOT";
		map.put("2",adp);
		
		return map;
	}
	
	private Map getDefaultAngularStylesObjects() throws Exception {
		// The style names and targets here must match the style names defined in
		// getDefaultAngularStyles for each apply tag to refer to an existing style.
		Map map = new LinkedHashMap();
		AngularDataProperties adp = new AngularDataProperties();
		adp.style_name = "LimitFont";
		adp.style_applyTo = "TRENDVALUES";
		map.put("1",adp);
		
		 adp = new AngularDataProperties();
		adp.style_name = "pivotGlow";
		adp.style_applyTo = "PIVOT";
		map.put("2",adp);
		
		return map;
	}
	
	
	private Map getDefaultPieChartProperties() throws Exception
	{
		// Used only when the caller passes no chart attributes, so these defaults are never partly
		// overridden.
		Map map = new LinkedHashMap();
		 map.put("caption", "");
		 //color palette
		 map.put("palette", "1");
		 map.put("decimals", "0");
		 map.put("enableSmartLabels", "1");
		 map.put("bgColor", "FFFFFF");
		 map.put("bgAlpha", "40,100");
		 map.put("bgRatio", "0,100");
		 map.put("bgAngle", "360");
		 map.put("showBorder", "0");
		 map.put("borderColor", "000000");
		 map.put("borderThickness", "3");
		 map.put("startingAngle", "230");
		 map.put("animation", "1");
		 map.put("showZeroPies", "0");
		 map.put("use3DLighting", "1");
		 map.put("showShadow", "1");
		 map.put("pieYScale", "62");
		 map.put("pieSliceDepth", "20");
		 map.put("showPlotBorder", "1");
		 map.put("plotBorderColor", "FFFFFF");
		 map.put("plotBorderThickness", "2");
		 map.put("plotBorderAlpha", "10");
		 map.put("enableRotation", "1");
		 map.put("slicingDistance", "20");
		 map.put("showFCMenuItem", "0");
		 map.put("pieRadius", "59");
		 map.put("pie3DRadius", "100");
		 map.put("showValues", "1");
		 map.put("labelDisplay", "WRAP");
		 
		return map;
	}
	
	/**
	 * Bar chart properties
	 * */
	private Map getDefaultBarChartProperties() throws Exception
	{
		// Shared by both bar chart methods, each of which adjusts or overrides some keys after
		// taking its copy.
		Map map = new LinkedHashMap();
		 //set the chart attributes
		 map.put("caption", "");		
		 map.put("formatNumberScale", "0");
		 map.put("showValues", "1");
		 map.put("PYAxisName", "Installed");
		 map.put("showBorder", "0");
		 map.put("showFCMenuItem", "0");
		 map.put("pieRadius", "100");
		 map.put("plotSpacePercent", "10");
		 map.put("showShadow", "1");
		 map.put("maxColWidth", "35");
		 
		 map.put("bgAlpha","0,0");
		 
		 map.put("chartBottomMargin", "6");		 
		 map.put("canvasBorderColor", "afa7a5");
		 map.put("canvasBorderThickness", "0");
		 map.put("canvasBgDepth","0");
		 map.put("canvasBaseDepth","0");
		 map.put("canvasbgAlpha", "40");		
		 map.put("divLineIsDashed", "1");
		 
		 //y axis name
		 map.put("yAxisName", "Request Count");
		 map.put("divLineIsDashed", "1");
		 map.put("divLineIsDashed", "1");
		 
		 //Label Options:
		 map.put("labelDisplay", "Rotate");
		 map.put("slantLabels", "1");
		 
		 map.put("showSum", "1");
		 
		 return map;
	}
	
	private Map getDefaultMSLineChartProperties() throws Exception
	{
		// Defaults for the multi-series line chart. numVDivLines is added separately because it
		// depends on the label count.
		Map map = new LinkedHashMap();
		
		map.put("caption", "");
		map.put("lineThickness", "1");		
		map.put("showValues", "1");
		map.put("formatNumberScale", "0");
		map.put("anchorRadius", "2");
		map.put("divLineAlpha", "10");		
		map.put("divLineIsDashed", "1");
		map.put("shadowAlpha", "0");		
		map.put("showBorder", "0");
		map.put("bgColor", "FFFFFF,FFFFFF");
		map.put("bgAngle", "270");
		map.put("canvasBorderThickness", "1");
		
		map.put("canvasBorderColor", "afa7a5");
		map.put("anchorBorderThickness", "3");
		
		map.put("yAxisName", "Requests Count");
		
		 return map;
	}
	
	private Map getDefaultMSColumnChartProperties() throws Exception
	{
		// Defaults for the multi-series column chart. Caller attributes copied after these replace
		// them key by key.
		Map map = new LinkedHashMap();
		 //set the chart attributes
		 map.put("caption", "");		
		 map.put("formatNumberScale", "0");
		 map.put("showValues", "1");
		 map.put("PYAxisName", "Installed");
		 map.put("numVisiblePlot", "5");
		 map.put("showBorder", "0");
		 map.put("showFCMenuItem", "0");
		 map.put("pieRadius", "100");
		 map.put("plotSpacePercent", "30");
		 map.put("showCanvasBase", "0");
		 map.put("showShadow", "1");
		 map.put("maxColWidth", "15");
		 map.put("showCanvasBg", "0"); 
		 map.put("numDivLines", "0");
		 map.put("showYAxisValues", "0");
		 map.put("bgAlpha","0,0");
		 map.put("labelDisplay", "NONE");

		 map.put("labelPadding", "");
		 map.put("xAxisNamePadding", "0");
		 map.put("chartBottomMargin", "4");
		 map.put("canvasBottomMargin", "3");
		 
		 map.put("legendPadding", "");
		 
		 return map;
	}
}
