/*
 * Resolves referenced entities in both directions: from request JSON to a numeric id, and from ids
 * to display JSON. It looks up per-type entries in maps from the declarations utility reached
 * through APIV2Util, then either calls a declared handler method by reflection or queries the
 * declared table directly. Handler entries are Object arrays: element 0 supplies the class
 * (through its runtime class), element 1 the method name and, in the id map, element 2 the JSON
 * attribute to pass. Table entries are String arrays of table, id column, display column and
 * output JSON key.
 */
package com.calvodex.supportcenter.apiv2.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.supportcenter.apiv2.form.BaseForm;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class APIV2ReferEntityUtil {
	private static Logger logger = Logger.getLogger(APIV2ReferEntityUtil.class.getName());
	
	private static APIV2ReferEntityUtil referEntityUtil = null;
	
	/**
	 * Synchronized so that concurrent first calls still create a single shared instance.
	 */
	public static synchronized APIV2ReferEntityUtil getInstance(){
		if(referEntityUtil == null){
			referEntityUtil = new APIV2ReferEntityUtil();
		}
		
		return referEntityUtil;
	}
	
	/**
	 * An empty attribute name sends the whole JSON to a handler taking JSONObject; otherwise only
	 * that attribute's value goes to a handler taking String. A type missing from the map yields
	 * null rather than an exception.
	 */
	public Long getReferEntityID(JSONObject referEntityJson,String type) throws Exception{
		Map tableMap = APIV2Util.getInstance().getDeclarationsUtil().getReferEntityNameToIDMap();
		
		if(tableMap.containsKey(type)){
			Object[] objects = (Object[])tableMap.get(type);
			String jsonArrributeName = (String)objects[2];
			if("".equals(jsonArrributeName)){
				return (Long)executeMethod(objects, referEntityJson, JSONObject.class);
			} else {
				// The String cast means a numeric or nested attribute value throws
				// ClassCastException here.
				Object value = (String)referEntityJson.get(jsonArrributeName);
				return (Long)executeMethod(objects, value, String.class);
			}
		}
		
		return null;
	}
	
	/**
	 * An undeclared type still returns display JSON, built by getAsIDValueJson with "-" as the
	 * name, giving {"id": idValue, "name": "-"}.
	 */
	public JSONObject getReferEntityDisplayJson(Long idValue,String referEntityType) throws Exception{
		Map tableMap = APIV2Util.getInstance().getDeclarationsUtil().getReferEntityDisplayJsonMap();
		
		if(tableMap.containsKey(referEntityType)){
			Object[] objects = (Object[])tableMap.get(referEntityType);
			return (JSONObject)executeMethod(objects, idValue, Long.class);
		}
		
		return getAsIDValueJson(idValue, "-");
	}

	/**
	 * getMethod needs a public method whose single parameter type is exactly methodArgumentClass.
	 * It is invoked on a new instance made with the no-argument constructor of objects[0]'s class,
	 * not on objects[0] itself.
	 */
	private Object executeMethod(Object[] objects, Object parameter, Class methodArgumentClass) throws Exception{
		Class methodClass = objects[0].getClass();
		String methodName = objects[1].toString();
		
		Method method = methodClass.getMethod(methodName, methodArgumentClass);
		return method.invoke(methodClass.newInstance(), parameter);
	}
	
	/**
	 * Callers read index 0 as table name, 1 as id column, 2 as display column and 3 as output JSON
	 * key; null means the entity has no table declaration.
	 */
	private String[] getEntityTableDetails(String entity) throws Exception{
		Map entityToTableDetailsMap = APIV2Util.getInstance().getDeclarationsUtil().getEntityValidationTableDetailsMap();
		if(entityToTableDetailsMap.containsKey(entity)){
			return (String[])entityToTableDetailsMap.get(entity);
		}
		
		return null;
	}
	
	private Object[] getEntityDisplayJsonGetter(String entity) throws Exception{
		Map entityDisplayJsonMap = APIV2Util.getInstance().getDeclarationsUtil().getEntityDisplayJsonGetterMap();
		if(entityDisplayJsonMap.containsKey(entity)){
			return (Object[])entityDisplayJsonMap.get(entity);
		}
		
		return null;
	}
	
	/**
	 * Returns the subset of entityIDs not present in the declared table, for example input [1, 2,
	 * 3] with rows 1 and 3 gives [2]. An undeclared entity yields an empty array.
	 */
	public JSONArray checkIfEntityExists(String entity,JSONArray entityIDs) throws Exception{
		String[] tableDetails = getEntityTableDetails(entity);
		List entityIDsList = new ArrayList();
		if(tableDetails != null){
			for(int i=0; i<entityIDs.length(); i++){
				// Integer elements are widened to Long so they compare equal to the Long ids read
				// from rows below; List.remove(Object) matches by equals, and Integer 1 never
				// equals Long 1.
				entityIDsList.add(entityIDs.get(i) instanceof Integer ? Long.valueOf(entityIDs.getLong(i)) : entityIDs.get(i));
			}
			
			Criteria crit = new Criteria(Column.getColumn(tableDetails[0], tableDetails[1]), entityIDsList.toArray(), QueryConstants.IN);
			DataObject dob = DataAccessUtil.getInstance().get(tableDetails[0], crit);
			
			// whatever is left in the list was not found in the table
			Iterator iter = dob.getRows(tableDetails[0]);
			while(iter.hasNext()){
				Row row = (Row)iter.next();
				entityIDsList.remove((Long)row.get(tableDetails[1]));
			}
		}
		
		return new JSONArray(entityIDsList);
	}
	
	/**
	 * For a table-declared entity, the result is keyed by id string. For example details [T, ID,
	 * NAME, name] and a row ID 7, NAME "x" give {"7": {"id": 7, "name": "x"}}. Otherwise the whole
	 * id array goes to a declared getter taking JSONArray; with neither declaration, an empty
	 * object is returned.
	 */
	public JSONObject getEntityDisplayJson(String entity,JSONArray entityIDs) throws Exception{
		JSONObject returnObj = new JSONObject();
		
		String[] tableDetails = getEntityTableDetails(entity);
		
		if(tableDetails != null){
			List entityIDsList = new ArrayList();
			for(int i=0; i<entityIDs.length(); i++){
				// Unlike checkIfEntityExists, elements are passed to the IN criteria unconverted.
				entityIDsList.add(entityIDs.get(i));
			}
			
			Criteria crit = new Criteria(Column.getColumn(tableDetails[0], tableDetails[1]), entityIDsList.toArray(), QueryConstants.IN);
			DataObject dob = DataAccessUtil.getInstance().get(tableDetails[0], crit);
			
			Iterator iter = dob.getRows(tableDetails[0]);
			while(iter.hasNext()){
				Row row = (Row)iter.next();
				JSONObject entityJson = new JSONObject();
				entityJson.put("id", row.get(tableDetails[1]));
				entityJson.put(tableDetails[3], row.get(tableDetails[2]));
				returnObj.put(row.get(tableDetails[1]).toString(), entityJson);
			}
		} else {
			Object[] displayJsonGetter = getEntityDisplayJsonGetter(entity);
			if(displayJsonGetter != null){
				return (JSONObject)executeMethod(displayJsonGetter, entityIDs, JSONArray.class);
			}
		}
		
		return returnObj;
	}
	
	/**
	 * A null display value or the literal string "null" produces an empty object instead of an
	 * id/name pair.
	 */
	public JSONObject getAsIDValueJson(Object idValue,String displayValue) throws Exception{
		JSONObject returnJson = new JSONObject();
		
		if(displayValue != null && !"null".equals(displayValue)){
			returnJson.put("id", idValue);
			returnJson.put("name", displayValue);
		}
		
		return returnJson;
	}
	
	public JSONArray getReferEntityAllowedValues(String referEntityType,BaseForm apiForm) throws Exception{
		return null;
	}
}
