/*
 * Validates and normalises API v2 request input held on an APIV2Form: the requested output fields,
 * the list_info paging, sort and search settings, per-attribute types of each input record,
 * mandatory and not-nullable attributes, and start/end date order. Most checks rewrite accepted
 * values in place into canonical forms (Long, Boolean, String, single ID or ID array). Each check
 * gathers every failure, records it as an error status on the form via addOperationStatus("0",
 * ...) and then throws a bare ServiceDeskException, so callers read messages from the form, not
 * the exception. The static messageUtil is set only by getInstance, so the singleton must be
 * obtained there before any failure path runs. invokeTypeValidation checks all entity IDs in bulk
 * first, then validates each record against that shared map of failed IDs.
 */
package com.calvodex.supportcenter.apiv2.framework;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.supportcenter.apiv2.form.APIV2Form;
import com.calvodex.supportcenter.apiv2.form.StatusMessageForm;
import com.calvodex.supportcenter.apiv2.util.APIV2BridgeInterface;
import com.calvodex.supportcenter.apiv2.util.APIV2ListUtil;
import com.calvodex.supportcenter.apiv2.util.APIV2Util;
import com.calvodex.supportcenter.apiv2.util.MessageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless apart from the static singleton and message helper; results flow back through the form
 * and thrown exceptions.
 */
public class APIV2InputValidations {

    private static Logger logger = Logger.getLogger(APIV2InputValidations.class.getName());

    /**
     * Lazily created singleton; null until the first getInstance call.
     */
    private static APIV2InputValidations sdInputValidation = null;

    /**
     * Assigned only together with the singleton; every failure path dereferences it, so it must be
     * set before any check fails.
     */
    private static MessageUtil messageUtil = null;

    /**
     * Synchronized so concurrent first calls create one instance and set messageUtil once.
     */
    public static synchronized APIV2InputValidations getInstance() throws Exception {
        if (sdInputValidation == null) {
            sdInputValidation = new APIV2InputValidations();
            messageUtil = MessageUtil.getInstance();
        }
        return sdInputValidation;
    }

    /**
     * Every requested field must be a key of the executor's field type map; unknown names are
     * joined with trailing commas, e.g. requesting subject and foo with foo unknown gives the
     * message parameter "foo,". With no requested fields, the executor's default fields are stored
     * on the form instead.
     */
    protected void checkFieldsRequired(APIV2Form apiForm) throws Exception {
        List apiFormFieldsRequired = apiForm.getFieldsRequired();
        boolean hasFailed = false;
        // The name check is skipped when the caller requested no fields.
        if (apiFormFieldsRequired.size() > 0) {
            Map fieldTypeMap = apiForm.getModuleExecutor().getFieldTypeMap();
            String failedKeys = "";
            for (Object field : apiFormFieldsRequired) {
                if (!fieldTypeMap.containsKey((String) field)) {
                    hasFailed = true;
                    failedKeys = failedKeys + (String) field + ",";
                }
            }
            if (hasFailed) {
                logger.log(Level.INFO, "fields_required[" + failedKeys + "]");
                List paramsList = new LinkedList();
                paramsList.add(failedKeys);
                // The error detail lives on the form; the thrown exception carries no message.
                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "scp.apiv2.validation.invalid", paramsList));
                throw new ServiceDeskException();
            }
        }
        List moduleExecutorFieldsRequired = apiForm.getModuleExecutor().getDefaultFields() == null ? null : Arrays.asList(apiForm.getModuleExecutor().getDefaultFields());
        // Thrown even when the caller supplied fields, because it runs before the empty-list
        // fallback.
        if (moduleExecutorFieldsRequired == null) {
            throw messageUtil.constructSDException("scp.apiv2.fieldsrequired.notfound");
        }
        if (apiFormFieldsRequired.isEmpty()) {
            apiFormFieldsRequired = moduleExecutorFieldsRequired;
        }
        apiForm.setFieldsRequired(apiFormFieldsRequired);
    }

    protected void checkListInfo(APIV2Form apiForm) throws Exception {
        // Starts from the default list info, and only validated keys are copied over, so omitted
        // keys keep their defaults.
        JSONObject finalListInfo = APIV2ListUtil.getInstance().getDefaultListInfo();
        List failedAttributes = new LinkedList();
        if (apiForm.getListInfoJson() != null) {
            JSONObject apiListInfo = apiForm.getListInfoJson();
            // Numeric checks run first and copy sort_field unchecked; the search/sort checks then
            // overwrite it or flag it.
            checkNumericListInfoField(apiListInfo, finalListInfo, failedAttributes);
            checkSearchSortListInfoFields(apiListInfo, finalListInfo, failedAttributes, apiForm);
            if (apiListInfo.has("get_total_count")) {
                if (validateBoolean("get_total_count", apiListInfo)) {
                    finalListInfo.put("get_total_count", apiListInfo.getString("get_total_count"));
                } else {
                    failedAttributes.add("get_total_count");
                }
            }
            if (apiListInfo.has("get_total_rows")) {
                if (validateBoolean("get_total_rows", apiListInfo)) {
                    finalListInfo.put("get_total_rows", apiListInfo.getString("get_total_rows"));
                } else {
                    failedAttributes.add("get_total_rows");
                }
            }
            // include is passed through with no validation.
            if (apiListInfo.has("include")) {
                finalListInfo.put("include", apiListInfo.get("include"));
            }
        }
        // Every failing attribute is reported in one message, e.g. "[row_count, sort_order]",
        // after all keys are checked.
        if (failedAttributes.size() > 0) {
            List paramsList = new LinkedList();
            paramsList.add(failedAttributes.toString());
            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "scp.apiv2.validation.invalid", paramsList));
            throw new ServiceDeskException();
        } else {
            // The form's list info is replaced only on success; on failure it keeps the caller's
            // original object.
            apiForm.setListInfoJson(finalListInfo);
        }
    }

    /**
     * A non-numeric row_count or start_index makes checkNumeric throw NumberFormatException, which
     * escapes this method instead of being added to failedAttributes.
     */
    private void checkNumericListInfoField(JSONObject apiListInfo, JSONObject finalListInfo, List failedAttributes) throws Exception {
        if (apiListInfo.has("row_count")) {
            // checkNumeric rejects negatives and rewrites the value as a Long before it is read
            // back below.
            if (checkNumeric("row_count", apiListInfo)) {
                String perPage = apiListInfo.getString("row_count");
                // Caps the page size at 100: "250" gives 100, "20" gives 20.
                finalListInfo.put("row_count", (Long.parseLong(perPage) < 100) ? new Integer(perPage).intValue() : 100);
            } else {
                failedAttributes.add("row_count");
            }
        }
        if (apiListInfo.has("start_index")) {
            if (checkNumeric("start_index", apiListInfo)) {
                // The Long cast relies on checkNumeric having stored a Long under this key.
                Long pageNo = (Long) apiListInfo.get("start_index");
                // Narrowed to int, so values beyond the int range do not keep their value.
                finalListInfo.put("start_index", Integer.valueOf(pageNo.intValue()));
            } else {
                failedAttributes.add("start_index");
            }
        }
        // Stored unchecked here; checkSearchSortListInfoFields runs next and either overwrites it
        // or adds a failure.
        if (apiListInfo.has("sort_field")) {
            finalListInfo.put("sort_field", apiListInfo.get("sort_field"));
        }
    }

    private void checkSearchSortListInfoFields(JSONObject apiListInfo, JSONObject finalListInfo, List failedAttributes, APIV2Form apiForm) throws Exception {
        APIV2ModuleExecutor moduleExecutor = apiForm.getModuleExecutor();
        Map attributeTypeMap = moduleExecutor.getFieldTypeMap();
        if (apiListInfo.has("sort_field")) {
            // On failure the unchecked sort_field copied earlier stays in finalListInfo, but the
            // failure makes checkListInfo throw before that object is used.
            if (attributeTypeMap.containsKey(apiListInfo.get("sort_field"))) {
                finalListInfo.put("sort_field", apiListInfo.getString("sort_field"));
            } else {
                failedAttributes.add("sort_field");
            }
        }
        if (apiListInfo.has("sort_order")) {
            /**
             * Sort Order Validation Done Here
             */
            if ("asc".equalsIgnoreCase(apiListInfo.getString("sort_order")) || "desc".equalsIgnoreCase(apiListInfo.getString("sort_order"))) {
                finalListInfo.put("sort_order", apiListInfo.get("sort_order"));
            } else {
                failedAttributes.add("sort_order");
            }
            /**
             * Sort Order Validation Ends
             */
        }
        if (apiListInfo.has("search_fields")) {
            try {
                JSONObject searchFields = apiListInfo.getJSONObject("search_fields");
                // On failure checkSearchFields adds its own detailed entry, so nothing is stored
                // and no generic entry is added.
                if (checkSearchFields(searchFields, apiForm, failedAttributes)) {
                    finalListInfo.put("search_fields", searchFields);
                }
            } catch (Exception ex) {
                failedAttributes.add("search_fields");
            }

        }
    }

    /**
     * Joins failures with a ", " prefix and strips the first two characters: failures a and b give
     * ", a, b", then "a, b", recorded as "search_fields[a, b]".
     */
    private boolean checkSearchFields(JSONObject searchFields, APIV2Form apiForm, List failedAtributes) throws Exception {
        List failedSearchFieldInputAttributes = validateSearchFields(searchFields, apiForm);
        String failedKeys = "";
        boolean hasFailed = false;
        for (Object failedSearchFieldInputAttribute : failedSearchFieldInputAttributes) {
            hasFailed = true;
            failedKeys = failedKeys + ", " + failedSearchFieldInputAttribute;
        }
        if (hasFailed) {
            // substring(2) is reached only when at least one failure exists, so the prefix is
            // always present.
            logger.log(Level.INFO, "search_fields[" + failedKeys.substring(2) + "]");
            failedAtributes.add("search_fields[" + failedKeys.substring(2) + "]");
            return false;
        }
        return true;
    }

    /**
     * Coerces each allowed search key in place by its declared type; keys missing from the allowed
     * map are left unchanged and never reported. Returns the failing keys, and a key can appear
     * more than once.
     */
    private List validateSearchFields(JSONObject searchData, APIV2Form apiForm) throws Exception {
        List failedFields = new LinkedList();
        Map allowedFieldsSearchMap = apiForm.getModuleExecutor().getAllowedSearchFields();
        Iterator<?> keys = searchData.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            if (allowedFieldsSearchMap.containsKey(key)) {
                String type = (String) allowedFieldsSearchMap.get(key);
                // A LONG_Array accepts an array or a single scalar; each element is parsed as a
                // Long and stored back as a string, so 5 becomes ["5"] and [3,"7"] becomes
                // ["3","7"].
                if (type.equals("LONG_Array")) {
                    boolean isValid = validateArray(searchData.get(key), null);
                    JSONArray processedArr = new JSONArray();
                    if (isValid) {
                        JSONArray arr = (JSONArray) searchData.get(key);
                        int len = arr.length();
                        for (int i = 0; i < len; i++) {
                            try {
                                // An unparsable element such as "x" is dropped from the result and
                                // its key is added to the failures.
                                Long value = new Long(arr.get(i) + "");
                                processedArr.put(value + "");
                            } catch (JSONException cce) {
                                failedFields.add(key);
                            } catch (NumberFormatException cce) {
                                failedFields.add(key);
                            }
                        }
                    } else {
                        try {
                            Long value = new Long(searchData.get(key) + "");
                            processedArr.put(value + "");
                        } catch (JSONException cce) {
                            failedFields.add(key);
                        } catch (NumberFormatException cce) {
                            failedFields.add(key);
                        }
                    }
                    // The key is replaced even after failures; the failure list makes the caller
                    // reject the request.
                    searchData.put(key, processedArr);
                } else if (type.equals("String_Array")) {
                    boolean isValid = validateArray(searchData.get(key), null);
                    JSONArray processedArr = new JSONArray();
                    if (isValid) {
                        JSONArray arr = (JSONArray) searchData.get(key);
                        int len = arr.length();
                        for (int i = 0; i < len; i++) {
                            String strValue = arr.get(i) + "";
                            processedArr.put(strValue);
                        }
                    } else {
                        String value = searchData.get(key) + "";
                        processedArr.put(value);
                    }
                    searchData.put(key, processedArr);
                } else if (type.equals("Integer") || type.equals("Long")) {
                    try {
                        // Integer and Long search values both become Long; "12" gives 12, and
                        // "1.5" fails.
                        Long value = new Long(searchData.get(key) + "");

                        searchData.put(key, (Object) value);
                    } catch (JSONException cce) {
                        failedFields.add(key);
                    } catch (NumberFormatException cce) {
                        failedFields.add(key);
                    }
                } else if (type.equals("String")) {
                    searchData.put(key, searchData.get(key) + "");
                } else if (type.equals("Boolean")) {
                    String value = searchData.get(key) + "";
                    if ("true".equalsIgnoreCase(value)) {
                        searchData.put(key, Boolean.TRUE);
                    } else if ("false".equalsIgnoreCase(value)) {
                        searchData.put(key, Boolean.FALSE);
                    } else {
                        failedFields.add(key);
                    }
                }
            }
        }
        return failedFields;
    }

    /**
     * Groups the input's entity IDs by entity name, asks the bridge which IDs do not exist, and
     * returns a map from entity name to failing IDs only. An entity whose IDs all exist is
     * removed, so an empty result means every referenced entity was found.
     */
    private JSONObject invokeEntityValidation(APIV2Form apiForm) throws Exception {
        Map fieldTypeMap = apiForm.getModuleExecutor().getFieldTypeMap();
        JSONObject entitiesObj = APIV2Util.getInstance().getEntitiesJsonFromInput(apiForm.getEntityInputArray(), fieldTypeMap);
        if (entitiesObj.length() == 0) {
            return entitiesObj;
        }
        // Iterates a copy of the names so entries can be removed from or replaced in entitiesObj
        // inside the loop.
        JSONObject clonedEntitiesObj = new JSONObject(entitiesObj, JSONObject.getNames(entitiesObj));
        Iterator iter = clonedEntitiesObj.keys();
        while (iter.hasNext()) {
            String entity = (String) iter.next();
            JSONArray failedIDs = APIV2Util.getInstance().getSDPBridge().checkIfEntityExists(entity, entitiesObj.getJSONArray(entity));
            if (failedIDs.length() == 0) {
                entitiesObj.remove(entity);
            } else {
                entitiesObj.put(entity, failedIDs);
            }
        }
        return entitiesObj;
    }

    protected void invokeTypeValidation(APIV2Form apiForm) throws Exception {
        // Entity existence is resolved once for all records before per-record checks, which then
        // look up this shared failed-ID map.
        JSONObject failedEntitiesObj = invokeEntityValidation(apiForm);
        List failureAttributesArray = new LinkedList();
        JSONArray inputDataArray = apiForm.getEntityInputArray();
        Map fieldTypeMap = apiForm.getModuleExecutor().getFieldTypeMap();
        for (int i = 0; i < inputDataArray.length(); i++) {
            JSONObject inputData = inputDataArray.getJSONObject(i);
            // Empty records are skipped and add no entry, so they produce no error message.
            if (inputData.length() == 0) {
                continue;
            }
            List failedInputAttributes = validateInputDataJson(inputData, fieldTypeMap, apiForm, failedEntitiesObj);
            failureAttributesArray.add(failedInputAttributes);
        }
        // Each record's failures form one list, giving one error message per failing record.
        handleFailedAttributes(failureAttributesArray, apiForm, "scp.apiv2.validation.invalid");
    }

    /**
     * Checks each attribute of a record against its declared type, recursing into nested objects,
     * and returns the failing names. Nested failures are prefixed with the parent name, e.g.
     * "udf_fields.udf_x". An exception while checking one attribute marks only that attribute as
     * failed.
     */
    private List validateInputDataJson(JSONObject inputData, Map fieldTypeMap, APIV2Form apiForm, JSONObject entitiesObj) throws Exception {
        List failedAttr = new LinkedList();
        // The keys are iterated from a copy because the type checks put coerced values back into
        // inputData.
        JSONObject clonedInputData = new JSONObject(inputData, JSONObject.getNames(inputData));
        Iterator iter = clonedInputData.keys();
        while (iter.hasNext()) {
            String attrName = (String) iter.next();
            Object attributeType = fieldTypeMap.get(attrName);
            Object attributeValue = inputData.get(attrName);
            // Only the string forms "null" and "" are skipped untyped; any other value, including
            // a JSON null, goes through type verification.
            if ("null".equals(attributeValue) || "".equals(attributeValue)) {
                continue;
            }
            try {
                Map subSecMap = null;
                if (attributeValue instanceof JSONObject) {
                    // A Sub_Entity is validated with its own module's type map; if no executor is
                    // found, the object falls through to type verification, which accepts the
                    // Sub_Entity type.
                    if ("Sub_Entity".equals(attributeType)) {
                        APIV2ModuleExecutor subEntityExec = APIV2Util.getInstance().getV2APIModuleExecutor(attrName, apiForm);
                        if (subEntityExec != null) {
                            subSecMap = subEntityExec.getFieldTypeMap();
                        }
                    } else if (attributeType == null) {
                        subSecMap = APIV2Util.getInstance().getSubSectionAttributeMap(fieldTypeMap, attrName);
                        if (subSecMap.isEmpty()) {
                            failedAttr.add(attrName);
                            continue;
                        }
                    }
                }
                if (subSecMap != null) {
                    List subFailedAttr = validateInputDataJson((JSONObject) attributeValue, subSecMap, apiForm, entitiesObj);
                    for (Object subFailedAttribute : subFailedAttr) {
                        failedAttr.add(attrName + "." + subFailedAttribute);
                    }
                    // A nested object is never also passed to the attribute type check.
                    continue;
                }
                Boolean result = invokeAttributeTypeVerification(attrName, inputData, (String) attributeType, apiForm.getModuleExecutor(), entitiesObj);
                if (!result) {
                    failedAttr.add(attrName);
                }
            } catch (Exception e) {
                logger.log(Level.FINE, "API Attribute Validation failed for attribute ---> {0}", attrName);
                e.printStackTrace();
                failedAttr.add(attrName);
            }
        }
        return failedAttr;
    }

    /**
     * Dispatches on the declared type string, first match wins, and returns whether the value is
     * acceptable; many branches also rewrite the value in attributeJson. A null type (an
     * undeclared scalar) and any unrecognised type name are accepted unchanged.
     */
    private Boolean invokeAttributeTypeVerification(String attrName, JSONObject attributeJson, String type, APIV2ModuleExecutor moduleExec, JSONObject entitiesObj) throws Exception {
        Object attrValue = attributeJson.get(attrName);
        if (type == null) {
            return true;
        }
        if ("Percentage".equals(type)) {
            return checkPercentage(attrName, attributeJson);
        }
        if ("DateTime".equals(type)) {
            return checkDateTime(attrName, attributeJson);
        }
        if ("email".equals(type)) {
            return checkEmail(attrName, attributeJson);
        }
        if ("Double".equals(type)) {
            return checkDouble(attrName, attributeJson);
        }
        if ("String".equals(type)) {
            return convert2String(attrName, attributeJson);
        }
        if ("RichTextArea".equals(type)) {
            return true;
        }
        if ("Integer".equals(type)) {
            return checkNumeric(attrName, attributeJson);
        }
        if ("Boolean".equals(type)) {
            return validateBoolean(attrName, attributeJson);
        }
        if ("String_Array".equals(type)) {
            return validateArray(attrValue, type);
        }
        if ("Unique".equals(type)) {
            return checkUnique(attrName, attributeJson);
        }
        if (type.startsWith("ReferEntity")) {
            return validateReferEntityValue(attrName, attributeJson, type, APIV2Util.getInstance().getSDPBridge());
        }
        // "AllowedValues_priority" splits into "" and "priority", so the allowed list is looked up
        // by "priority"; a type without the underscore throws here and is caught as a failed
        // attribute.
        if (type.startsWith("AllowedValues")) {
            String[] split = type.split("AllowedValues_");
            String attributeType = split[1];
            return checkAllowedValues(moduleExec, attrValue, attributeType);
        }
        // Entity_ attributes fail if any referenced ID appears in the failed list that
        // invokeEntityValidation gathered under this exact type key.
        if (type.startsWith("Entity_")) {
            JSONArray entityIDs = APIV2Util.getInstance().getEntityIDs(attrValue, false);
            if (entityIDs.length() == 0) {
                return true;
            }
            JSONArray failedIDs = entitiesObj.has(type) ? entitiesObj.getJSONArray(type) : new JSONArray();
            for (int i = 0; i < entityIDs.length(); i++) {
                for (int j = 0; j < failedIDs.length(); j++) {
                    if (entityIDs.get(i).equals(failedIDs.get(j))) {
                        return false;
                    }
                }
            }
            // The value is normalised to the bare ID for one entity, e.g. [7] becomes 7, and kept
            // as an array for several.
            attributeJson.put(attrName, (entityIDs.length() > 1) ? (Object) entityIDs : entityIDs.get(0));
        }
        return true;
    }

    /**
     * Accepts one JSON object or an array of objects. An object with "id" must resolve to a
     * display entry; any other object is resolved to an ID through the bridge from its remaining
     * properties. Resolved IDs replace the value even when some fail, and the result is false if
     * any element failed. A scalar value is rejected.
     */
    private Boolean validateReferEntityValue(String attrName, JSONObject attributeJson, String type, APIV2BridgeInterface sdpBridge) throws Exception {
        Object attrVal = attributeJson.get(attrName);
        JSONArray referEntityArr = new JSONArray();
        if (attrVal instanceof JSONObject) {
            referEntityArr.put((JSONObject) attrVal);
        } else if (attrVal instanceof JSONArray) {
            referEntityArr = (JSONArray) attrVal;
        } else {
            return false;
        }
        JSONArray convertedArray = new JSONArray();
        boolean success = true;
        for (int i = 0; i < referEntityArr.length(); i++) {
            JSONObject inputJson = referEntityArr.getJSONObject(i);
            if (inputJson.has("id")) {
                // A non-numeric id throws NumberFormatException, which the caller turns into a
                // failed attribute.
                Long idValue = new Long(inputJson.get("id") + "");
                JSONObject displayJson = sdpBridge.getReferEntityDisplayJson(idValue, type);
                if (displayJson == null || !displayJson.has("id")) {
                    success = false;
                    continue;
                }
                convertedArray.put(idValue);
                continue;
            }
            Long idValue = sdpBridge.getReferEntityID(inputJson, type);
            // A null ID concatenates to "null", so an unresolved lookup counts as a failure.
            if ("null".equals(idValue + "") || "".equals(idValue + "")) {
                success = false;
                continue;
            }
            convertedArray.put(idValue);
        }
        // When nothing resolved, the original value is left in place.
        if (convertedArray.length() > 0) {
            attributeJson.put(attrName, (convertedArray.length() > 1) ? (Object) convertedArray : convertedArray.get(0));
        }
        return success;
    }

    /**
     * Matches with equals, so type matters: the string "3" does not match a numeric 3 in the
     * allowed list.
     */
    private Boolean checkAllowedValues(APIV2ModuleExecutor moduleExec, Object checkValue, String attributeType) throws Exception {
        JSONArray allowedValues = moduleExec.getAllowedValues(attributeType);
        for (int i = 0; i < allowedValues.length(); i++) {
            if (allowedValues.get(i).equals(checkValue)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parses the value's string form as a Long, so "42" and 42 pass, while "4.2" or "abc" throw
     * NumberFormatException to the caller. Negative values return false and leave the value
     * unchanged; accepted values are stored back as Long.
     */
    private Boolean checkNumeric(String attrName, JSONObject attrJson) throws Exception {
        Object valueObj = attrJson.get(attrName);
        Long numericValue = new Long(valueObj + "");
        if (numericValue.longValue() < 0L) {
            return false;
        }
        attrJson.put(attrName, (Object) numericValue);
        return true;
    }

    /**
     * Always succeeds; scalars are stringified (12 becomes "12"), while objects and arrays stay as
     * they are.
     */
    private boolean convert2String(String attrName, JSONObject attrJson) throws Exception {
        Object valueObj = attrJson.get(attrName);
        if (!(valueObj instanceof JSONObject) && !(valueObj instanceof JSONArray)) {
            attrJson.put(attrName, valueObj + "");
        }
        return true;
    }

    /**
     * Accepts a number or an object carrying the number as a string under "value"; either way the
     * attribute is replaced by a bare Long, so {"value":"1000"} becomes 1000. Negative values
     * fail.
     */
    private Boolean checkDateTime(String attrName, JSONObject attrJson) throws Exception {
        Object valueObj = attrJson.get(attrName);
        Long numericValue;
        if (valueObj instanceof JSONObject) {
            numericValue = new Long(((JSONObject) valueObj).getString("value"));
        } else {
            numericValue = new Long(valueObj + "");
        }
        if (numericValue.longValue() < 0L) {
            return false;
        }
        attrJson.put(attrName, (Object) numericValue);
        return true;
    }

    /**
     * Parses the string form as a Double, rejects negatives and stores the parsed Double back;
     * unparsable input throws to the caller.
     */
    private Boolean checkDouble(String attrName, JSONObject attrJson) throws Exception {
        Double doubleValue = new Double(attrJson.get(attrName) + "");
        if (doubleValue.doubleValue() < 0.0D) {
            return false;
        }
        attrJson.put(attrName, (Object) doubleValue);
        return true;
    }

    /**
     * Accepts a comma-separated list in which every entry must pass InternetAddress validation;
     * one bad entry makes the whole value fail. A non-string value makes the cast throw, which the
     * caller treats as a failure.
     */
    private boolean checkEmail(String attrName, JSONObject attrJson) throws Exception {
        String email = (String) attrJson.get(attrName) + "";
        boolean result = true;
        try {
            String[] emails = email.split(",");
            for (String mailId : emails) {
                InternetAddress emailAddr = new InternetAddress(mailId);
                emailAddr.validate();
            }
        } catch (AddressException ex) {
            result = false;
        }
        return result;
    }

    /**
     * Negatives are rejected by checkNumeric; values above 100 are clamped, so 150 is stored as
     * 100.
     */
    private Boolean checkPercentage(String attrName, JSONObject attributeJson) throws Exception {
        if (!checkNumeric(attrName, attributeJson)) {
            return false;
        }
        Object valueObj = attributeJson.get(attrName);
        if (((Long) valueObj).longValue() < 0L) {
            attributeJson.put(attrName, new Long(0L));
        } else if (((Long) valueObj).longValue() > 100L) {
            attributeJson.put(attrName, new Long(100L));
        }
        return true;
    }

    /**
     * Only the exact lowercase strings "true" and "false", or existing Booleans, become Boolean;
     * "TRUE", 1 or "yes" stay as they are, so the instanceof test fails.
     */
    private Boolean validateBoolean(String attrName, JSONObject attrJson) throws Exception {
        if ("true".equals(attrJson.get(attrName) + "")) {
            attrJson.put(attrName, Boolean.TRUE);
        } else if ("false".equals(attrJson.get(attrName) + "")) {
            attrJson.put(attrName, Boolean.FALSE);
        }
        return (attrJson.get(attrName) instanceof Boolean);
    }

    /**
     * Accepts any JSONArray regardless of its element types.
     */
    private Boolean validateArray(Object attrValue, String arrayType) throws Exception {
        return attrValue instanceof JSONArray;
    }

    /**
     * When the record carries an id, as on update, that entity's own row is excluded so unchanged
     * values do not clash with themselves.
     */
    private Boolean checkUnique(String attrName, JSONObject attrJson) throws Exception {
        if (attrJson.has("id")) {
            return !checkUniqueValueExists(attrName, attrJson.getString(attrName), Long.parseLong(attrJson.getString("id")));
        }
        return !checkUniqueValueExists(attrName, attrJson.getString(attrName), null);
    }

    /**
     * Looks up a table, column and ID column for the attribute, then queries for rows whose column
     * equals the value, excluding entityId when given. Returns true if any row exists; attributes
     * with no table entry always count as not existing, so they pass uniqueness.
     */
    public Boolean checkUniqueValueExists(String attrName, String attrValue, Long entityId) throws Exception {
        Map tableMap = APIV2Util.getInstance().getDeclarationsUtil().getUniqueValidationTableDetailsMap();
        if (tableMap.get(attrName) != null) {
            String[] tableDetails = (String[]) tableMap.get(attrName);
            SelectQuery sql = new SelectQueryImpl(new Table(tableDetails[0]));
            sql.addSelectColumn(Column.getColumn(tableDetails[0], "*"));
            Criteria selectColumnCrit = new Criteria(Column.getColumn(tableDetails[0], tableDetails[1]), attrValue, QueryConstants.EQUAL, false);
            if (entityId != null) {
                Criteria excludeEntityCrit = new Criteria(Column.getColumn(tableDetails[0], tableDetails[2]), entityId, QueryConstants.NOT_EQUAL, false);
                sql.setCriteria(selectColumnCrit.and(excludeEntityCrit));
            } else {
                sql.setCriteria(selectColumnCrit);
            }
            DataObject dob = DataAccessUtil.getInstance().get(sql);
            if (dob.containsTable(tableDetails[0])) {
                return true;
            }
        }
        return false;
    }

    /**
     * API Inputs Validations
     *
     * @throws Exception
     */
    protected void checkMandatoryAttributes(APIV2Form apiForm) throws Exception {
        JSONArray inputDataArray = apiForm.getEntityInputArray();
        List failedAttriburesArray = new LinkedList();
        List mandatoryFields = apiForm.getModuleExecutor().getMandatoryInputFields();
        // With no mandatory fields, nothing is checked, even for empty records.
        if (mandatoryFields.isEmpty()) {
            return;
        }
        // Unlike type validation, empty records are not skipped, so an empty record reports every
        // mandatory field as missing.
        for (int i = 0; i < inputDataArray.length(); i++) {
            JSONObject inputData = inputDataArray.getJSONObject(i);
            List failedAttributes = new ArrayList();
            for (Object mandatoryField : mandatoryFields) {
                String attributeName = (String) mandatoryField;
                Object attrValue = inputData.has(attributeName) ? inputData.get(attributeName) : null;
                // A missing key, a JSON null, the string "null", or an empty string all count as absent.
                if (attrValue == null || JSONObject.NULL.equals(attrValue) || "null".equals(attrValue) || "".equals(attrValue)) {
                    failedAttributes.add(attributeName);
                }
            }
            failedAttriburesArray.add(failedAttributes);
        }
        handleFailedAttributes(failedAttriburesArray, apiForm, "scp.apiv2.validation.mandatory.notfound");
    }

    protected void checkNotNullableAttributes(APIV2Form apiForm) throws Exception {
        JSONArray inputDataArray = apiForm.getEntityInputArray();
        List failedAttriburesArray = new LinkedList();
        // Only attributes present in a record are checked: an absent key passes, but a present
        // "null" or "" string fails.
        List notNullableFields = apiForm.getModuleExecutor().getNotNullableInputFields();
        if (notNullableFields.isEmpty()) {
            return;
        }
        for (int i = 0; i < inputDataArray.length(); i++) {
            JSONObject inputData = inputDataArray.getJSONObject(i);
            List failedAttributes = new ArrayList();
            for (Object notNullableField : notNullableFields) {
                String attributeName = (String) notNullableField;
                if (!inputData.has(attributeName)) {
                    continue;
                }
                Object attrValue = inputData.get(attributeName);
                if ((attrValue != null && "null".equals(attrValue)) || (attrValue != null && "".equals(attrValue))) {
                    failedAttributes.add(attributeName);
                }
            }
            failedAttriburesArray.add(failedAttributes);
        }
        handleFailedAttributes(failedAttriburesArray, apiForm, "scp.apiv2.validation.mandatory.update.empty");
    }

    /**
     * Compares each configured start/end attribute pair in every record and fails when the start
     * is after the end, e.g. start 2000 and end 1000; equal values pass. Every record is checked
     * and its failures recorded before the single throw.
     */
    protected void crossCheckDates(APIV2Form apiForm) throws Exception {
        Boolean isFailed = false;
        JSONArray inputDataArray = apiForm.getEntityInputArray();
        Map datesMap = apiForm.getModuleExecutor().getDateComparisonMap();
        for (int i = 0; i < inputDataArray.length(); i++) {
            JSONObject inputData = inputDataArray.getJSONObject(i);
            ArrayList<StatusMessageForm> failureForms = new ArrayList<StatusMessageForm>();
            Iterator iter = datesMap.keySet().iterator();
            while (iter.hasNext()) {
                String startDateAttr = (String) iter.next();
                String endDateAttr = (String) datesMap.get(startDateAttr);
                boolean hasAttributes = inputData.has(startDateAttr) && inputData.has(endDateAttr);
                boolean attributesNotNull = hasAttributes && !"null".equals(inputData.get(startDateAttr) + "") && !"null".equals(inputData.get(endDateAttr) + "");
                boolean attributesNotEmpty = hasAttributes && !"".equals(inputData.get(startDateAttr) + "") && !"".equals(inputData.get(endDateAttr) + "");
                // A pair is compared only when both keys are present and neither stringifies to
                // "null" or "".
                if (hasAttributes && attributesNotNull && attributesNotEmpty) {
                    Object startDate = inputData.get(startDateAttr);
                    Object endDate = inputData.get(endDateAttr);
                    // The Long casts need both values already converted to Long, as checkDateTime
                    // does during type validation; other types throw ClassCastException.
                    if ((Long) startDate > (Long) endDate) {
                        List paramsList = new ArrayList();
                        paramsList.add(startDateAttr);
                        paramsList.add(endDateAttr);
                        failureForms.add(messageUtil.constructMSGForm("error", "scp.apiv2.validation.datecomparison.failed", paramsList));
                    }
                }
            }
            if (failureForms.size() > 0) {
                apiForm.addOperationStatus("0", failureForms);
                isFailed = true;
            }
        }
        if (isFailed) {
            throw new ServiceDeskException();
        }
    }

    /**
     * Records one error per non-empty list, using its toString form such as "[subject, priority]"
     * as the parameter, then throws once after all are recorded so the caller sees every message.
     */
    public void handleFailedAttributes(List failedAttriburesArray, APIV2Form apiForm, String failureResourceKey) throws Exception {
        Boolean isFailed = false;
        for (Object failedAttributeList : failedAttriburesArray) {
            List attributes = (List) failedAttributeList;
            if (attributes.isEmpty()) {
                continue;
            }
            isFailed = true;
            List paramsList = new LinkedList();
            paramsList.add(attributes.toString());
            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", failureResourceKey, paramsList));
        }
        if (isFailed) {
            throw new ServiceDeskException();
        }
    }
}
