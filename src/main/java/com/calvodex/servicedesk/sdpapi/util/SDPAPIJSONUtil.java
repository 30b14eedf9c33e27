/*
 * Turns service-desk data held in maps, tables and property sets into org.json response strings,
 * and reads fields back out of incoming JSON. Most response builders start from getResultElement,
 * which nests a status and message under "result". They may then add rows under "Details" through
 * one of the convertToElements overloads, and wrap the whole under "operation" with
 * wrapOperationObject before calling toString. populateUserAuthRoles assembles its own operation
 * object instead. Incoming JSON is read by getElementAsProperties, which uses getObject to walk
 * operation.details down to the requested element.
 */
package com.calvodex.servicedesk.sdpapi.util;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDPAPIJSONUtil
{
	/**
	 * Lazily created single instance; it is the class's only field, so callers share no per-call
	 * state through it.
	 */
	private static SDPAPIJSONUtil jsonUtil		= null;
	public static SDPAPIJSONUtil getInstance()
	{
		if(jsonUtil == null)
		{
			jsonUtil = new SDPAPIJSONUtil();
		}
		return jsonUtil;
	}
	
	/**
	 * Scalar entries go into one shared object stored under "Details". When HashMap values are present,
	 * "Details" becomes an array holding that object and each HashMap value as a separate object.
	 */
	public void convertToElements(LinkedHashMap data, JSONObject resultElement) throws JSONException
	{
		// One object collects every scalar entry, and its reference is what sits under Details, so
		// later puts show up in the output without being re-added.
		JSONObject resultObj = new JSONObject();
		Iterator i = data.keySet().iterator();
		while (i.hasNext()) { 
			Object key = i.next();
			Object value = data.get(key); 
			try
			{
				// True only when the value's runtime class is HashMap or a superclass of it. A
				// LinkedHashMap value fails, since a plain HashMap is not an instance of
				// LinkedHashMap, and is written as its string form instead. A null value throws
				// here and lands in the catch.
				if(value.getClass().isInstance(new HashMap()))
				{
					// The nested map gets its own object; scalar keys stay in resultObj.
					JSONObject nestedObj = new JSONObject();
					dumpValuesInObject((HashMap)value,nestedObj);
					// If scalars are already stored as a single object, it becomes the first array
					// element before the nested object follows. SUBJECT then a HashMap gives
					// Details = [{SUBJECT}, {nested}]; a HashMap first gives [{nested}], and
					// putDetails appends the scalar object later.
					if(resultElement.opt("Details") instanceof JSONObject)
					{
						resultElement.remove("Details");
						resultElement.append("Details",resultObj);
					}
					resultElement.append("Details",nestedObj);
				}
				else 
				{
					if(String.valueOf(key).equals("DESCRIPTION"))
					{
						//request description is left out
						continue;
					}
					else if(String.valueOf(key).equals("SHORTDESCRIPTION") || String.valueOf(key).equals("SUBJECT"))
					{
						// Subject-like fields have HTML entities decoded, e.g. "a &amp; b" is
						// stored as "a & b".
						resultObj.put(String.valueOf(key),replaceChar(String.valueOf(value)));
					}
					else if(String.valueOf(key).equals("STATUS") && String.valueOf(value) != null && String.valueOf(value).equals("Onhold"))
					{
						// The stored status spelling "Onhold" is shown as "On Hold"; other
						// statuses pass through unchanged.
						resultObj.put(String.valueOf(key),"On Hold");
					}
					else
					{
						resultObj.put(String.valueOf(key),String.valueOf(value));
					}
					// Runs after each scalar so the shared object is under Details whatever the
					// entry order.
					putDetails(resultElement,resultObj);
				}
				
			}catch(Exception ee)
			{
				// Any exception while handling an entry, including a null value, records the key
				// with an empty string rather than aborting the rest of the conversion.
				resultObj.put(String.valueOf(key),"");
				putDetails(resultElement,resultObj);
			}
		} 
	}

	/**
	 * Stores resultObj under Details as the sole value when Details is absent or a single object.
	 * Otherwise it appends resultObj to the existing array, unless that same instance is already
	 * in it.
	 */
	private void putDetails(JSONObject resultElement, JSONObject resultObj) throws JSONException
	{
		Object details = resultElement.opt("Details");
		if(details instanceof JSONArray)
		{
			JSONArray detailsArr = (JSONArray)details;
			for(int j=0;j<detailsArr.length();j++)
			{
				// Identity comparison: only this exact object counts as present, so a different
				// object with equal content would still be appended.
				if(detailsArr.opt(j) == resultObj)
				{
					return;
				}
			}
			detailsArr.put(resultObj);
		}
		else
		{
			resultElement.put("Details",resultObj);
		}
	}

	/**
	 * Null and empty input are returned as given. "&amp;" is decoded first, so "&amp;lt;" ends up
	 * as "<".
	 */
	public String replaceChar(String replaceStr)throws Exception
	{
		if(replaceStr != null && !"".equals(replaceStr))
		{
			// replaceAll takes a regex, but none of these patterns contain characters special to
			// it, so each matches literally and every occurrence is replaced.
			replaceStr = replaceStr.replaceAll("&amp;","&");
			replaceStr = replaceStr.replaceAll("&lt;","<");
			replaceStr = replaceStr.replaceAll("&gt;",">");
			replaceStr = replaceStr.replaceAll("&quot;","\"");
			replaceStr = replaceStr.replaceAll("&#39;","'");
		}
		return replaceStr;
	}
	
	/**
	 * Any exception is printed and null is returned instead of a response string.
	 */
	public String getJSONResponseString(LinkedHashMap data, String requestURL)
	{
		String response   = null;
		try
		{
			JSONObject resultElement = getResultElement("Success","Request details fetched successfully.");
			convertToElements(data,resultElement);
			return wrapOperationObject(resultElement).toString();
		}
		catch(Exception ee){ee.printStackTrace();}
		return response;
	}
	public String getJSONResponseString(TreeMap data, String requestURL)
	{
		String response   = null;
		try
		{
			JSONObject resultElement = getResultElement("Success","Request details fetched successfully.");
			convertToElements(data,resultElement);
			return wrapOperationObject(resultElement).toString();
		}
		catch(Exception ee){ee.printStackTrace();}
		return response;
	}
	
	/**
	 * Expects Long keys and Properties values; any other type throws ClassCastException to the
	 * caller. Each entry becomes one object with notesid plus every property, appended in the
	 * TreeMap's ascending key order. Because append is used, Details is an array even for a single
	 * note.
	 */
	public  void convertToElements(TreeMap data, JSONObject resultElement) throws JSONException 
	{
		Iterator itr = data.entrySet().iterator();
		while (itr.hasNext()) 
		{
			Map.Entry entry = (Map.Entry) itr.next();
			Long noteID     = (Long)entry.getKey();
			Properties noteProp = (Properties) entry.getValue();
			JSONObject resultObj = new JSONObject();
			resultObj.put("notesid",noteID);
			// Resolves to the Properties overload, since Properties extends Hashtable rather than
			// HashMap.
			dumpValuesInObject(noteProp,resultObj);
			resultElement.append("Details",resultObj);
		}
	}
	
	/**
	 * Returns {"result":{"status":status,"message":message}}; callers add Details or details
	 * beside "result".
	 */
	public JSONObject getResultElement(String status,String message) throws JSONException
	{
		JSONObject resultObj = new JSONObject();
		resultObj.put("status",status);
		resultObj.put("message",message);
		JSONObject result    = new JSONObject();
		result.put("result",resultObj);
		return result;
	}
	
	/**
	 * Writes every value as its string form, with null becoming "". Keys must be Strings. The
	 * first failure stops the loop, prints the trace and keeps the entries added so far.
	 */
	private void dumpValuesInObject(HashMap hashMap,JSONObject resultObj)
	{
		try
		{
			Iterator i = hashMap.keySet().iterator();
			while (i.hasNext()) 
			{ 
				String key = (String)i.next();
				Object value = hashMap.get(key); 
				String valueStr = "";
				if(value != null)
				{
					valueStr = String.valueOf(value);
				}
				resultObj.put(key,valueStr);
			}
		}catch(Exception ee){ee.printStackTrace();}
	}
	
	
	/**
	 * Parses the trimmed input, walks to the element through getObject and copies each key with
	 * its string value. Malformed JSON or a missing level in the path throws JSONException to the
	 * caller.
	 */
	public Properties getElementAsProperties(String input, String element) throws JSONException
	{
		Properties elementProps = new Properties();
		JSONObject obj = new JSONObject(input.trim());
		JSONObject detailsObj = getObject(obj,element);
		Iterator itr 		  = detailsObj.keys();
		while(itr.hasNext())
		{
			String key = (String)itr.next();
			String value = detailsObj.getString(key);
			elementProps.put(key,value);
		}
		return elementProps;
	}
	
	public String getJSONResponseString(Properties data, String message)
	{
		String response   = null;
		try
		{
			JSONObject resultElement = getResultElement("Success",message);
			// With null or empty data, the response has no Details key; otherwise Details is a
			// one-element array.
			if(data != null && data.size() > 0)
			{
				convertToElements(data,resultElement);
			}
			return wrapOperationObject(resultElement).toString();
		}
		catch(Exception ee){ee.printStackTrace();}
		return response;
	}
	public void convertToElements(Properties data, JSONObject resultElement) throws JSONException
	{
		JSONObject resultObj = new JSONObject();
		dumpValuesInObject(data,resultObj);
		resultElement.append("Details",resultObj);
	}
	/**
	 * Status is "Success" in both branches; only the message tells them apart. For ID 42 it reads
	 * "Request 42 successfully edited" or "Failed to edit request 42". A null flag throws
	 * NullPointerException when unboxed.
	 */
	public String getJSONResponseForUpdate(Boolean isUpdated,String requestID) throws JSONException
	{
		JSONObject resultElement = null;
		if(isUpdated)
		{
			resultElement = getResultElement("Success","Request "+requestID+" successfully edited");
		}
		else
		{
			resultElement = getResultElement("Success","Failed to edit request "+requestID);
		}
		return wrapOperationObject(resultElement).toString();
	}
	public JSONObject wrapOperationObject(JSONObject resultElement) throws JSONException
	{
		JSONObject operationObj = new JSONObject();
		operationObj.put("operation",resultElement);
		return operationObj;
	}
	public String getJSONResponseForDelete(String requestID) throws JSONException
	{
		JSONObject resultElement = null;
		resultElement = getResultElement("Success","Request "+requestID+" successfully deleted");
		return wrapOperationObject(resultElement).toString();
	}
	
	/**
	 * Builds the AUTH operation. Its result carries status, message and rolecode; its details hold
	 * the technician key plus permissions. The permissions split into requests, with one "true"
	 * flag per role name so duplicate roles collapse to one key, and technician fields.
	 */
	public String populateUserAuthRoles(List userRoles,HashMap technicianDetails,int roleCode) throws JSONException
	{
		JSONObject operObject = new JSONObject();
		JSONObject resultObject = new JSONObject();
		resultObject.put("status","Success");
		resultObject.put("message","Authenticated succesfully.");
		resultObject.put("rolecode",String.valueOf(roleCode));

		JSONObject techRolesObject = new JSONObject();
		
		// technicianId must be a Long and the other values Strings, or the cast throws. A missing
		// entry gives null, which org.json's put treats as removing the key, so that field is left
		// out.
		techRolesObject.put("technicianemail",(String)technicianDetails.get("technicianEmail"));
		techRolesObject.put("techniciandept",(String)technicianDetails.get("technicianDept"));
		techRolesObject.put("technicianname",(String)technicianDetails.get("technicianName"));
		techRolesObject.put("technicianid",(Long)technicianDetails.get("technicianId"));

		JSONObject reqRolesObject = new JSONObject();
		for(int i=0;i<userRoles.size();i++)
		{
			String roleName = (String)userRoles.get(i);
			reqRolesObject.put(roleName,"true");
		}
		
		JSONObject rolesObject = new JSONObject();
		
		rolesObject.put("requests",reqRolesObject);
		rolesObject.put("technician",techRolesObject);
		

		JSONObject detailsObject = new JSONObject();
		detailsObject.put("techniciankey",(String) technicianDetails.get("technicianKey"));
		detailsObject.put("permissions",rolesObject);

		
		operObject.put("name","AUTH");
		operObject.put("result",resultObject);
		operObject.put("details",detailsObject);

		return new JSONObject().put("operation",operObject).toString();
	}
	/**
	 * Message is joined from the parts: element "Note", action "add" and ID 42 give "Note added
	 * successfully for request 42".
	 */
	public String getJSONResponse(String requestID,String action,String element) throws JSONException
	{
		JSONObject resultElement = getResultElement("Success",element+" "+action+"ed successfully for request "+requestID);
		return wrapOperationObject(resultElement).toString();
	}
	/**
	 * Walks operation.details, then descends by element, compared case-insensitively: note goes to
	 * notes.note, worklog to worklogs.worklog and resolution to resolution. Null or any other name
	 * returns details itself. A missing key makes getJSONObject throw JSONException.
	 */
	public JSONObject getObject(JSONObject obj, String element) throws JSONException
	{
		JSONObject operationObj = obj.getJSONObject("operation");
		JSONObject detailsObj = operationObj.getJSONObject("details");
		if(element != null && element.equalsIgnoreCase("note"))
		{
			JSONObject finalObj = detailsObj.getJSONObject("notes").getJSONObject("note");
			return finalObj;
		}
		else if(element != null && element.equalsIgnoreCase("worklog"))
		{
			JSONObject finalObj = detailsObj.getJSONObject("worklogs").getJSONObject("worklog");
			return finalObj;
		}
		else if(element != null && element.equalsIgnoreCase("resolution"))
		{
			JSONObject finalObj = detailsObj.getJSONObject("resolution");
			return finalObj;
		}
		return  detailsObj;
	}
	
	private void dumpValuesInObject(Properties hashMap,JSONObject resultObj)
	{
		try
		{
			Iterator i = hashMap.keySet().iterator();
			while (i.hasNext()) 
			{
				String key = (String)i.next();
				Object value = hashMap.get(key); 
				String valueStr = "";
				if(value != null)
				{
					valueStr = String.valueOf(value);
				}
				resultObj.put(key,valueStr);
			}
		}catch(Exception ee){ee.printStackTrace();}
	}

	/**
	 * Stores filterList as one string under details.filters, beside result; the key is lowercase
	 * "details", unlike the "Details" used elsewhere.
	 */
	public String getFilterResponse(String filterList) throws JSONException
        {
		JSONObject resultElement = getResultElement("Success","Request filters listed successfuly");
		JSONObject resultObj = new JSONObject();
		resultObj.put("filters",filterList);
		resultElement.put("details",resultObj);
		return wrapOperationObject(resultElement).toString();
	}

	/**
	 * Needs an Integer under "totalRows", which is copied to the top level of the result. A
	 * missing or non-Integer count is caught and printed, and null is returned.
	 */
	public String getJSONResponseForTechnicians(Hashtable techList, String message, String action)
	{
		String response = null;
		try
      {
		  JSONObject resultElement = getResultElement("Success",message);
		  resultElement.put("totalRows", ((Integer)techList.get("totalRows")).intValue());
      // Removes the count from the caller's own table so the conversion below does not emit it as
      // a row.
      techList.remove("totalRows");
		  convertToElements(techList, resultElement, action);
		  return wrapOperationObject(resultElement).toString();
      }
      catch(Exception ee){ee.printStackTrace();}
      return response;
	}
	
	/**
	 * Writes one object per entry, with fields chosen by action, compared case-insensitively.
	 * Hashtable iteration order is unspecified, and so is row order. A null or unknown action
	 * still appends an empty object per entry.
	 */
	public void convertToElements(Hashtable data, JSONObject resultElement, String action) throws JSONException 
	{
		Iterator i = data.keySet().iterator();
		while (i.hasNext()) { 
			Object key = i.next(); 
			Object value = data.get(key); 
			JSONObject resultObj = new JSONObject();
			if(action != null && action.equalsIgnoreCase("Technician"))
			{
				resultObj.put("technicianid",String.valueOf(key));
				resultObj.put("technicianname",String.valueOf(value));
			}
			else if(action != null && action.equalsIgnoreCase("Requester"))
			{
				resultObj.put("requesterid",String.valueOf(key));
				// Requester values must be Hashtables with username, dept and site entries;
				// another type throws ClassCastException.
				Hashtable userD = (Hashtable)value;
				resultObj.put("requestername",(String)userD.get("username"));
				resultObj.put("requesterdept",(String)userD.get("dept"));
				resultObj.put("requestersite",(String)userD.get("site"));
			}
			else if(action != null && action.equalsIgnoreCase("Groups"))
			{
				resultObj.put("groupid",String.valueOf(key));
				resultObj.put("groupname",String.valueOf(value));
			}
			else if(action != null && action.equalsIgnoreCase("Site"))
			{
				resultObj.put("siteid",String.valueOf(key));
				resultObj.put("sitename",String.valueOf(value));
			}
			resultElement.append("Details",resultObj);
		}
	}	

}
