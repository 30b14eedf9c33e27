/*
 * Turns the module's raw output json into the API response. invokeResponseConstruction first runs
 * constructResponse, which walks each entity array and rewrites every record's values by field
 * type, using the field type map from the form's module executor and recursing into sub-entities
 * and sub-sections with their own maps. It then adds allowed values when the form asks for them,
 * renames a lone record to the module's singular key, and attaches the status messages as
 * "response_status". All state lives in static fields, so one shared instance serves every form.
 */
package com.calvodex.supportcenter.apiv2.framework;

import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.supportcenter.apiv2.form.APIV2Form;
import com.calvodex.supportcenter.apiv2.util.APIV2BridgeInterface;
import com.calvodex.supportcenter.apiv2.util.APIV2Util;
import com.calvodex.supportcenter.apiv2.util.MessageUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIV2ResponseConstructor {

	/**
	 * Created lazily by getInstance and never replaced afterwards.
	 */
	private static APIV2ResponseConstructor responseConstructor = null;
	private static Logger logger = Logger.getLogger(APIV2ResponseConstructor.class.getName());

	/**
	 * Synchronized so two threads racing on the first call cannot create two instances.
	 */
	public static synchronized APIV2ResponseConstructor getInstance() {
		if (responseConstructor == null) {
			responseConstructor = new APIV2ResponseConstructor();
		}
		return responseConstructor;
	}

	/**
	 * Each early return leaves the output json untouched. Because "response_status" marks a
	 * finished response, a second call never rebuilds it. A failure is added to the form's
	 * status, and the response still gets its "response_status".
	 */
	public void invokeResponseConstruction(APIV2Form apiForm) throws Exception { 
		try {
			if (apiForm.getIsMultipartResponse()) {
				return;
			}
		
			// response already constructed
			if(apiForm.getOutputJson().has("response_status")){
				return;
			}
			// if method authentication failed, keys will be added in response
			// json
			if (apiForm.getAuthenticationResponseKeys().size() > 0) {
				return;
			}
			// construct proper response json
			constructResponse(apiForm);
			constructAllowedValues(apiForm);

			// handle singular json key replacement
			handleModuleJsonKeyReplacement(apiForm);

			// The status is read only after the rewriting steps. Of its values, only "Failed"
			// stops list_info from being added.
			JSONObject statusJson = (JSONObject) MessageUtil.getInstance().getStatusMessagesAsJson(apiForm);
			String status = null;
			if(statusJson.has("status")){
				String resStatus = (String) statusJson.get("status");
				if("Failed".equals(resStatus)){
					status = resStatus;
				}
			}
			// A Success-style status with list info present copies the form's required fields into
			// that list info as "fields_required" before it is published under "list_info".
			if (apiForm.getListInfoJson() != null && status == null) {
				List requiredFields = apiForm.getFieldsRequired();
				JSONObject json = apiForm.getListInfoJson();
				json.put("fields_required", requiredFields);
				apiForm.getOutputJson().put("list_info", json);
			}
			apiForm.getOutputJson().put("response_status", statusJson);
			
		} catch (Exception e) {
			MessageUtil.getInstance().handleAPIV2Exception(apiForm, e);
			// The status is read again after handleAPIV2Exception, so it includes the failure just
			// recorded. An exception thrown here leaves the method.
			apiForm.getOutputJson().put("response_status", MessageUtil.getInstance().getStatusMessagesAsJson(apiForm));
		}
	}

	/**
	 * Builds a lookup keyed by entity name. Each entry maps an id string to that entity's display
	 * json. Ids are gathered across all records of one array, so the bridge is called once per
	 * entity type rather than once per record.
	 */
	private JSONObject getEntitiesReplaceJson(JSONArray outputArray, Map fieldTypeMap) throws Exception {
		JSONObject returnJson = new JSONObject();

		JSONObject entitiesObj = APIV2Util.getInstance().getEntitiesJsonFromInput(outputArray, fieldTypeMap);

		Iterator iter = entitiesObj.keys();
		while (iter.hasNext()) {
			String entity = (String) iter.next();
			JSONArray entityIDs = entitiesObj.getJSONArray(entity);
			JSONObject displayJson = APIV2Util.getInstance().getSDPBridge().getEntityDisplayJson(entity, entityIDs);
			returnJson.put(entity, displayJson);
		}
		return returnJson;
	}

	// Add proper name & type for each key, replace Datetime number to expected
	// json & date string values
	private void constructResponse(APIV2Form apiForm) throws Exception {
		// Without an executor there is no field type map, so the output is left as produced.
		if(apiForm.getModuleExecutor()==null){
			return;
		}
		JSONObject outputJson = apiForm.getOutputJson();
		Map fieldTypeMap = apiForm.getModuleExecutor().getFieldTypeMap();
		Iterator iter = outputJson.keys();
		// Every top-level key other than the allowed includes and "list_info" must hold a
		// JSONArray. Otherwise getJSONArray throws, and the catch in invokeResponseConstruction
		// handles it.
		List includes = APIV2Util.getInstance().getSDPBridge().getAllowedIncludesList();
		while (iter.hasNext()) {
			String entityKey = (String) iter.next();
			if (!includes.contains(entityKey) && !"list_info".equals(entityKey)) {
				JSONArray entityValue = outputJson.getJSONArray(entityKey);
				// The display lookup is built once per array and shared by all of its records.
				JSONObject entitiesDisplayJson = getEntitiesReplaceJson(entityValue, fieldTypeMap);
				for(int j=0;j<entityValue.length();j++){			
					JSONObject detailsJson = entityValue.getJSONObject(j);				
					replaceJsonValues( detailsJson, fieldTypeMap, apiForm, entitiesDisplayJson);
				}
			}
		}
	}

	@SuppressWarnings({ "unchecked" })
	private void replaceJsonValues(JSONObject detailsJson, Map fieldTypeMap, APIV2Form apiForm, JSONObject entitiesJson) throws Exception {
		// Blank, "null" and "-" values are nulled first, so the null check below skips them.
		handleDefaultValuesReplacement(detailsJson);
		// Iterates the keys of a copy, so the puts made during the loop never touch the collection
		// being iterated.
		Iterator iter = new JSONObject(detailsJson, JSONObject.getNames(detailsJson)).keys();
		while (iter.hasNext()) {
			String attrName = (String) iter.next();
			Object attrValue = detailsJson.get(attrName);
			if (JSONObject.NULL.equals(attrValue)) {
				continue;
			}
			Object attrType = fieldTypeMap.get(attrName);
			Map subSecMap = null;
			if (attrValue instanceof JSONObject || attrValue instanceof JSONArray) {
				// The executor found for the attribute's name supplies the nested types. If none
				// is found, subSecMap stays null and the value falls through to
				// replaceAttributeJSONValue. There, the "Sub_Entity" type matches no branch.
				if ("Sub_Entity".equals(attrType)) {
					APIV2ModuleExecutor subEntityExec = APIV2Util.getInstance().getV2APIModuleExecutor(attrName, apiForm);
					if (subEntityExec != null) {
						subSecMap = subEntityExec.getFieldTypeMap();
					}
				} else if ("UDF_Fields".equals(attrType) &&  attrValue instanceof JSONObject ) {
					// The UDF object is rewritten in place and is not recursed into with a sub
					// map.
					handleUDFFields( (JSONObject) attrValue, apiForm);
				}else if(attrType == null){
					// An untyped object or array is treated as a sub-section. Its field types are
					// derived from the current map.
					subSecMap = APIV2Util.getInstance().getSubSectionAttributeMap(fieldTypeMap, attrName);
				}
			}
			if (subSecMap != null) {
				// A single object is wrapped in a new array so that one loop handles both shapes.
				// The object is the same reference, so changes made to it land in detailsJson.
				JSONArray attrValues =  attrValue instanceof JSONArray ?  ((JSONArray) attrValue) : new JSONArray();
				if(attrValue instanceof JSONObject){
					attrValues.put(attrValue);
				}
				for(int index = 0; index<attrValues.length();index++){
					try{
						replaceJsonValues((JSONObject) attrValues.get(index), subSecMap, apiForm, entitiesJson);
					}catch(Exception e){
						// A failing nested record is only logged, and the remaining records are
						// still processed.
						logger.log(Level.INFO, "Exception while replacing json value    {0}",attrValues.get(index));
					}
				}
			} else {
				replaceAttributeJSONValue((String) attrType, attrName,
						detailsJson, entitiesJson);
			}
		}
	}

	private void replaceAttributeJSONValue(String attrType, String attrName, JSONObject detailsJson, JSONObject entitiesJson) throws Exception {
		//replace the date value to the json object
		if ("DateTime".equals(attrType) && !JSONObject.NULL.equals(detailsJson.get(attrName))) {
			// Date Plus Time, need to convert into JSON object
				if(!(detailsJson.get(attrName) instanceof JSONObject)){
					// Accepts a Long or a numeric string. A non-numeric string throws
					// NumberFormatException. A value that is already an object is left as is.
					Long dateLongValue = detailsJson.get(attrName) instanceof Long ? (Long) detailsJson.get(attrName) : new Long(detailsJson.get(attrName).toString());
					// Values below 1, such as 0 or -1, become null instead of a date object.
					if(dateLongValue<1L){
						detailsJson.put(attrName, JSONObject.NULL);	
						return;
					}
					detailsJson.put(attrName, getDateJson(dateLongValue));
				}		
		}//replace the entity id value to the entity json object
			else if (attrType != null && attrType.startsWith("ReferEntity_")) {
				// The value may be a single id, an id array or an object. getReferEntityJson
				// resolves each case.
				Object referEntityJson = getReferEntityJson(detailsJson.get(attrName), attrName, attrType);
				detailsJson.put(attrName, referEntityJson);
			} else if (attrType != null && attrType.startsWith("Entity_")) {
				// Only types present in the prebuilt lookup are replaced. Ids without a display
				// entry are dropped. If nothing matches, the raw value stays. One match gives an
				// object, and several give an array, e.g. ids [5,7] both found → array of two.
				if (entitiesJson.has(attrType)) {
					JSONObject fieldDisplayJson = entitiesJson.getJSONObject(attrType);
					JSONArray entityIDs = APIV2Util.getInstance().getEntityIDs(detailsJson.get(attrName), true);
					JSONArray entityDisplay = new JSONArray();
					for (int i = 0; i < entityIDs.length(); i++) {
						if (fieldDisplayJson.has(entityIDs.get(i) + "")) {
							entityDisplay.put(fieldDisplayJson.getJSONObject(entityIDs.get(i) + ""));
						}
					}
					if(entityDisplay.length()==0){
						detailsJson.put(attrName, detailsJson.get(attrName));
					}else{
					detailsJson.put(attrName, entityDisplay.length()>1 ? (Object) entityDisplay : (Object)entityDisplay.getJSONObject(0));
					}
				}
			}
			// A "-" still present after replacement becomes null.
			if (detailsJson.has(attrName) && "-".equals(detailsJson.get(attrName))) {
				detailsJson.put(attrName, JSONObject.NULL);
			}
		}

	private void handleUDFFields(JSONObject detailsJson, APIV2Form apiForm) throws Exception {
		Iterator iter = new JSONObject(detailsJson, JSONObject.getNames(detailsJson))
				.keys();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			if( key.startsWith("udf_date") ){
				try{
					// The cast accepts only a Long, either bare or under "value". Any other type
					// throws, the exception is logged, and the key keeps its original value.
					Long dateLongValue = detailsJson.get(key) instanceof JSONObject ? (Long) detailsJson.getJSONObject(key).get("value") : (Long) detailsJson.get(key);
					// An existing value object is rebuilt, so its display_value is recomputed from
					// the "value".
					if(dateLongValue>=1L){
						JSONObject replacedJson = new JSONObject();
						replacedJson.put("value", dateLongValue);
						String displayDate = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), dateLongValue,"-");
						replacedJson.put("display_value", displayDate);
						detailsJson.put(key, replacedJson);
					}else{
						// Values below 1 become null, and the remaining udf_date keys are still
						// converted.
						detailsJson.put(key, JSONObject.NULL);
						continue;
					}
				}catch(Exception e){
					logger.log(Level.INFO, "Exception while getting display value for udf date field. Message ---> "+ e.getMessage());
				}
			}
		}
		
	}

	/**
	 * Adds the allowed values of the module fields to the output json
	 * @param apiForm
	 * @throws Exception 
	 */
	private void constructAllowedValues(APIV2Form apiForm) throws Exception {
		// Allowed values are added only when the form requests them and an executor supplies field
		// types.
		if (! apiForm.getAllowedValuesRequired() || apiForm.getModuleExecutor() == null) {
			return;
		}
		JSONObject outputJson = apiForm.getOutputJson();
		// An existing "allowed_values" object is reused. appendAllowedValues skips names already
		// in it, so earlier entries survive.
		JSONObject allowedValuesJson = outputJson.has("allowed_values") ? outputJson.getJSONObject("allowed_values") : new JSONObject();
		outputJson.put("allowed_values", allowedValuesJson);
		appendAllowedValues(apiForm, allowedValuesJson, apiForm.getModuleExecutor().getFieldTypeMap());
	}

	private void appendAllowedValues(APIV2Form apiForm, JSONObject allowedValuesJson, Map fieldTypeMap) throws Exception {
		// Records which dotted prefixes have already been expanded at this level. For "a.b" then
		// "a.c", the first builds section "a". The second is then handled as a plain attribute
		// under its full dotted name.
		List<String> addedSections = new ArrayList<>();
		Iterator iter = fieldTypeMap.keySet().iterator();
		while (iter.hasNext()) {
			String attrName = (String) iter.next();
			if(allowedValuesJson.has(attrName)){
				continue;
			}
			Object attrType = fieldTypeMap.get(attrName);
			String[] attributeTokens = attrName.split("\\.");
			Map subSecMap = null;
			if ("Sub_Entity".equals(attrType) ) {
				APIV2ModuleExecutor subEntityExec = APIV2Util.getInstance().getV2APIModuleExecutor(attrName, apiForm);
				if (subEntityExec != null) {
					subSecMap = subEntityExec.getFieldTypeMap();
				}
			} else if( attributeTokens.length > 1 && !addedSections.contains(attributeTokens[0])  ) {
				subSecMap = APIV2Util.getInstance().getSubSectionAttributeMap(fieldTypeMap, attributeTokens[0]);
				addedSections.add(attributeTokens[0]);
				attrName = attributeTokens[0];
			} 
			
			if (subSecMap != null) {
				JSONObject sectionJson = new JSONObject();
				allowedValuesJson.put(attrName, sectionJson);
				appendAllowedValues(apiForm, sectionJson, subSecMap);
			} else {
				// for all module entities get allowed values
				if(apiForm.getModuleExecutor().getNonEditableFields().contains(attrName)){
					continue;
				}
				// The map value must be non-null here, or toString throws. Types that start with
				// neither prefix get no entry.
				if (attrType.toString().startsWith("ReferEntity")) {
					allowedValuesJson.put(attrName,APIV2Util.getInstance().getSDPBridge().getReferEntityAllowedValues(attrType + "", apiForm));
				} else if (attrType.toString().startsWith("AllowedValues")) {
					allowedValuesJson.put(attrName,apiForm.getModuleExecutor().getAllowedValues(attrName));
				}
			} 
		}
	}

	/**
	 * The display string is formatted for the current user's id. The raw Long is kept alongside it
	 * as "value".
	 */
	private JSONObject getDateJson(Long value) throws Exception{
		String displayDate = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil
				.getInstance().getUserId(), value,"-");
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("value", value);
		jsonObject.put("display_value", displayDate);
		return jsonObject;
	}

	/**
	 * Returns the display json of a refer entity id, or a JSONArray for multiple ids
	 * @param idValue
	 * @param fieldName
	 * @param fieldType
	 * @return Object (JSONArray/JSONObject)
	 * @throws Exception
	 */
	private Object getReferEntityJson(Object idValue, String fieldName, String fieldType) throws Exception {
		APIV2BridgeInterface sdpBridge = APIV2Util.getInstance().getSDPBridge();
		// In an array, numeric entries are trimmed and looked up, and null results are dropped.
		// Objects are kept as they are, and other entries are dropped. For example, ["12", {…},
		// "x"] → [display of 12, {…}].
		if (idValue instanceof JSONArray || idValue instanceof String[]) {
			JSONArray resultArray = new JSONArray();
			JSONArray ids = idValue instanceof JSONArray ? (JSONArray) idValue : new JSONArray(idValue);
			for (int i = 0; i < ids.length(); i++) {
				Object detailsObj = ids.get(i);
				if ( detailsObj instanceof Long || StringUtil.isNumeric(detailsObj + "")) {
					JSONObject result = sdpBridge.getReferEntityDisplayJson(new Long(detailsObj.toString().trim()), fieldType);
					if(result != null){
						resultArray.put(result);
					}
				}else if(detailsObj instanceof JSONObject){
					resultArray.put(detailsObj);
				}
			}
			return resultArray;
		}else if(idValue instanceof JSONObject){
			return idValue;
		}else{
			// A scalar must parse as a Long, or this throws.
			return sdpBridge.getReferEntityDisplayJson(new Long(idValue.toString()), fieldType);
		}
	}

	private void handleDefaultValuesReplacement(JSONObject detailsJson) throws Exception {
		Iterator iter = detailsJson.keys();
		while (iter.hasNext()) {
			String fieldName = (String) iter.next();
			try {
				// Concatenation turns JSONObject.NULL into "null", so values that are already null
				// stay null. A read failure also nulls the key.
				String fieldValue = detailsJson.get(fieldName) + "";
				if (fieldValue == null || "".equals(fieldValue) || "null".equals(fieldValue) || "-".equals(fieldValue)) {
						detailsJson.put(fieldName, JSONObject.NULL);
				}
			} catch (JSONException jex) {
				detailsJson.put(fieldName, JSONObject.NULL);
			}
		}
	}

	private void handleModuleJsonKeyReplacement(APIV2Form apiForm) throws Exception {
		if (apiForm.getModuleExecutor()== null) {
			return;
		}
        JSONObject responseJson = apiForm.getOutputJson();
		// GET_ALL responses keep the plural key. Otherwise, one object or a one-element array
		// under the entity key is moved to the singular name. For example, entity key E holding
		// [{…}] with singular name S becomes S: {…}.
		if(responseJson.has(apiForm.getEntity()) && !("GET_ALL".equals(apiForm.getOperationName()))){
			Object entityDetails = responseJson.get(apiForm.getEntity());
			if(entityDetails instanceof JSONObject || ( entityDetails instanceof JSONArray && ((JSONArray)entityDetails).length() == 1)){
				String singularName = apiForm.getModuleExecutor().getSingularModuleName();
				// An empty singular name, which is the executor's default, leaves the response
				// unchanged.
				if(!"".equals(singularName)){
					responseJson.remove(apiForm.getEntity());
					responseJson.put(singularName, entityDetails instanceof JSONArray ? ((JSONArray)entityDetails).get(0) : entityDetails);
				}
			}
		}
	}
}
