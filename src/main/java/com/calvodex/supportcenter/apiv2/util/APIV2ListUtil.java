/*
 * Lazily created singleton that builds default list settings. Each call to getDefaultListInfo
 * returns a new JSONObject set for 10 rows from index 1 with sort order "A", an empty sort field,
 * empty required fields and empty search fields, so callers may change it freely.
 */
package com.calvodex.supportcenter.apiv2.util;

import org.json.JSONObject;

public class APIV2ListUtil {
	
	private static APIV2ListUtil apiListUtil = null;
	
	public static synchronized APIV2ListUtil getInstance() throws Exception{
		if(apiListUtil == null){
			apiListUtil = new APIV2ListUtil();
		}
        return apiListUtil; 
	}
	
	public JSONObject getDefaultListInfo() throws Exception{
		JSONObject listInfoJson = new JSONObject();
		listInfoJson.put("row_count", 10);
		listInfoJson.put("start_index", 1);
		listInfoJson.put("fields_required", "");
		listInfoJson.put("sort_order", "A");
		listInfoJson.put("sort_field", "");
		listInfoJson.put("search_fields", new JSONObject());
		return listInfoJson;
	}

}
