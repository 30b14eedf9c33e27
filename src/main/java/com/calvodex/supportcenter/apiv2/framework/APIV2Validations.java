package com.calvodex.supportcenter.apiv2.framework;

import com.adventnet.servicedesk.ServiceDeskException;
import com.calvodex.supportcenter.apiv2.form.APIV2Form;
import com.calvodex.supportcenter.apiv2.util.APIV2Util;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared singleton that runs the input checks in a fixed order.
 */
public class APIV2Validations {

	private static final Logger LOGGER = Logger.getLogger(APIV2Validations.class.getName());
	private static APIV2Validations sdpApiValidation = null;

	public static synchronized APIV2Validations getInstance() throws Exception {
		if (sdpApiValidation == null) {
			sdpApiValidation = new APIV2Validations();
		}
		return sdpApiValidation;
	}

	public boolean invokeAPIInputValidation(APIV2Form apiForm) throws Exception {
		// An empty input array skips every check and counts as valid.
		if (apiForm.getEntityInputArray().length() < 1) {
			return true;
		}
		try {
			if ("GET_ALL".equals(apiForm.getOperationName())) {
				// List info is checked only for GET_ALL requests.
				APIV2InputValidations.getInstance().checkListInfo(apiForm);
			}
			// check for fields_required
			APIV2InputValidations.getInstance().checkFieldsRequired(apiForm);
			
			// type Validation in form bean object
			APIV2InputValidations.getInstance().invokeTypeValidation(apiForm);
			
			APIV2InputValidations.getInstance().checkMandatoryAttributes(apiForm);
			
			APIV2InputValidations.getInstance().checkNotNullableAttributes(apiForm);

			APIV2InputValidations.getInstance().crossCheckDates(apiForm);

			// converting client param name to server param names
			convertParameterNames(apiForm, apiForm.getEntityInputArray()); 
		} catch (ServiceDeskException sde) {
			// Any exception from a check makes validation fail, and it is only logged.
			LOGGER.log(Level.INFO,"API Input validation failed    {0}", sde);
			return false;
		} catch (Exception ex) {
			LOGGER.log(Level.INFO,"Exception while validating API Input : "+ ex.getMessage());
			ex.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * converts param names based on ModuleExecutor.getClientToServerParamMappings()
	 * @param inputDataArray
	 */
	private void convertParameterNames(APIV2Form apiForm, JSONArray inputDataArray) throws Exception {
		// A failure is passed on to the caller, so validation returns false.
		try {
			for (int j = 0; j < inputDataArray.length(); j++) {
				JSONObject inputJson = (JSONObject) inputDataArray.get(j);
				JSONObject convertInputData = convertParams(apiForm.getModuleExecutor(),
						apiForm.getModuleExecutor().getClientToServerParamMappings(), inputJson);
				// An empty result happens only for an empty input object, which is then kept as
				// is.
				if (convertInputData.length() > 0) {
					inputDataArray.put(j, convertInputData);
				}
			}
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * check for same json data type recursively and rename key
	 * @param moduleExec
	 * @param clientToServerMap
	 * @param inputJson
	 * @return the json with converted keys
	 * @throws Exception
	 */
	private JSONObject convertParams(APIV2ModuleExecutor moduleExec,
			Map clientToServerMap, JSONObject inputJson)
			throws Exception {
		JSONObject convertInputData = new JSONObject();
		List<String> descriptionColumns = moduleExec.getDescriptionColumnNames();
		Iterator iter = inputJson.keys();
		while (iter.hasNext()) {
			String attrName = (String) iter.next();
			Object value = inputJson.get(attrName);
			// Description columns match on client names before mapping. Their value is cast to
			// String, so a non-string value throws.
			if (descriptionColumns.contains(attrName)) {
				String stringValue = (String)value;
				stringValue = stringValue.replaceAll("<br>","\n");
			    stringValue = stringValue.replaceAll("<br />","\n");
				stringValue = stringValue.replaceAll("&lt;", "<");
				stringValue = stringValue.replaceAll("&gt;", ">");
				// &amp; is decoded last, so "&amp;lt;" becomes "&lt;" and not "<".
				stringValue = stringValue.replaceAll("&amp;","&");
				value = stringValue;
			}
			Map subSecMap = APIV2Util.getInstance().getSubSectionAttributeMap(clientToServerMap, attrName);
			// A direct mapping wins. A nested object under a dotted section is converted
			// recursively but keeps its client key. Unmapped keys pass through unchanged.
			if(clientToServerMap.containsKey(attrName)){//if inputJson key available in mapping file direct map can be done.
				convertInputData.put((String)clientToServerMap.get(attrName), value);
			}else if(subSecMap.size()>0 && value instanceof JSONObject){
				value = convertParams(moduleExec, subSecMap, (JSONObject)value);
				convertInputData.put(attrName, value);
			}else{
				convertInputData.put(attrName, value);
			}
		}
		return convertInputData;
	}

}
