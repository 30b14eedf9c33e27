/*
 * Declares the operations an API bridge must provide. They cover adding user details from a JSON
 * string for an employee ID, checking a permissions array against a field, converting between
 * reference entity IDs and display JSON, building entity display JSON from fields, and listing
 * allowed includes and allowed values for a form.
 */
package com.calvodex.supportcenter.apiv2.util;

import com.adventnet.persistence.DataObject;
import com.calvodex.supportcenter.apiv2.form.BaseForm;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public interface APIV2BridgeInterface {
	public DataObject addUserDetails(String jsonParams, String employeeID)throws Exception;
	
	public JSONArray checkIfEntityExists(String userDetailField, JSONArray permissionsArray) throws Exception;
	
	public JSONObject getReferEntityDisplayJson(Long id, String userName) throws Exception;
	
	public Long getReferEntityID(JSONObject json, String entityName) throws Exception;
	
	public JSONObject getEntityDisplayJson(String userName, JSONArray fields) throws Exception;
	
	public List getAllowedIncludesList() throws Exception;
	
	public JSONArray getReferEntityAllowedValues(String fieldType, BaseForm form) throws Exception;
}
