/*
 * Supplies lookup tables and the list of allowed includes for the API layer. Each map getter
 * builds a new, empty HashMap on every call, so a caller may fill or change the result without
 * affecting later calls.
 */
package com.calvodex.supportcenter.apiv2.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class APIDeclarationsUtil {
	 
	public Map getReferEntityNameToIDMap()throws Exception{
		Map nameToIDMap=new HashMap();	
	    return nameToIDMap;
	}
	
	public Map getReferEntityDisplayJsonMap()throws Exception{
		Map displayJsonMap=new HashMap();
		return displayJsonMap;
	}
	
	public Map getEntityValidationTableDetailsMap()throws Exception{
		Map entityToTableDetailsMap=new HashMap();
		
		return entityToTableDetailsMap;
	}
	
	public Map getUniqueValidationTableDetailsMap()throws Exception{
		Map tableMap=new HashMap();
		
		return tableMap;
	}

	public Map getEntityDisplayJsonGetterMap() throws Exception {
		Map entityDisplayJsonMap=new HashMap();
		
		return entityDisplayJsonMap;
	}
	
	public List getAllowedIncludesList()throws Exception{
		// A new list on every call, holding three include names in this order.
		List includes=new ArrayList();
		includes.add("permissions");
		includes.add("sub_entities");
		includes.add("allowed_values");
		return includes;
	}
}
