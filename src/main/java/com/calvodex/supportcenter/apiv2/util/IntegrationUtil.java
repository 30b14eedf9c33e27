/*
 * Validates, stores, reads back and runs outbound HTTP integrations made of named services, each
 * holding actions. Incoming JSON first passes parseInputJson, which checks mandatory keys and
 * value types and throws localized validation exceptions. saveServiceDetails and
 * saveServiceActionDetails then insert or update rows in the Services, ServiceAction,
 * ServiceActionConfig, ServiceActionFields, ServiceRequestData and ServiceResponseScript tables,
 * flattening each action's request_configs into one key/value row per parameter and encrypting the
 * keys named in encrypt_me. The getters rebuild that JSON shape with decrypted values.
 * executeAction fills ${{key}} placeholders from field values, sends the request through
 * CommonUtil and writes an audit row; the configArray field is shared scratch state filled under a
 * lock.
 */
package com.calvodex.supportcenter.apiv2.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.ServicesUtil;
import com.adventnet.servicedesk.util.CommonUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IntegrationUtil {

    /**
     * Created only when the field is still null in getInstance and handed out afterwards, so every
     * caller shares one instance and therefore one configArray.
     */
    private static IntegrationUtil integUtil = null;
    private static Logger logger = Logger.getLogger(IntegrationUtil.class.getName());
    /**
     * Replaced with a new bundle for the JVM default locale on every getInstance call, not only
     * the first one.
     */
    public static SDResourceBundle bnd = null;
    /**
     * Builds the localized exceptions thrown by the validation helpers, each from a message key
     * plus an optional parameter list.
     */
    protected MessageUtil messageUtil = MessageUtil.getInstance();
    /**
     * Accumulates flattened config entries, each an object with param_key, param_value,
     * is_encrypted and param_type. jsonObjectExpander and getRequestConfigArray only append to it;
     * saveServiceActionReqConfigDetails is the only place that resets it to an empty array before
     * filling it.
     */
    private JSONArray configArray;

    public static IntegrationUtil getInstance() throws Exception {

        if (integUtil == null) {
            integUtil = new IntegrationUtil();
        }
        // The bundle follows whatever Locale.getDefault() returns at the moment of each call, so a
        // changed default locale is picked up on the next getInstance.
        Locale locale = Locale.getDefault();
        bnd = new SDResourceBundle(locale);

        return integUtil;
    }

    /**
     * Type-checks only those optional keys that are present; presence of mandatory keys is left to
     * parseActionJsonForAdd. When request_configs or response_configs is absent, reqConfig or
     * resConfig stays an empty object, so every nested has() test is false and nothing is thrown
     * for that section.
     */
    private void checkActionKeyTypes(JSONObject perAction) throws Exception {

        JSONObject reqConfig = new JSONObject();
        JSONObject resConfig = new JSONObject();
        if (perAction.has("request_configs")) {
            checkType(perAction, "request_configs", JSONObject.class);
            reqConfig = perAction.getJSONObject("request_configs");
        }
        if (reqConfig.has("request_params")) {
            checkType(reqConfig, "request_params", JSONObject.class);
        }
        if (reqConfig.has("auth_details")) {
            checkType(reqConfig, "auth_details", JSONObject.class);
        }
        if (reqConfig.has("url_params")) {
            checkType(reqConfig, "url_params", JSONObject.class);
        }
        if (reqConfig.has("request_headers")) {
            checkType(reqConfig, "request_headers", JSONObject.class);
        }
        // A string payload is accepted as it stands; any other value must be a JSONObject, so for
        // example a number 42 fails with scp.apiv2.validation.invalid.
        if (reqConfig.has("request_payload") && !(reqConfig.get("request_payload") instanceof String)) {
            checkType(reqConfig, "request_payload", JSONObject.class);
        }
        if (reqConfig.has("request_fields")) {
            checkType(reqConfig, "request_fields", JSONArray.class);
        }
        if (perAction.has("response_configs")) {
            checkType(perAction, "response_configs", JSONObject.class);
            resConfig = perAction.getJSONObject("response_configs");
        }
        if (resConfig.has("response_fields")) {
            checkType(resConfig, "response_fields", JSONArray.class);
        }
        // A response_script that is JSON null skips the check entirely; any other value must be a
        // String.
        if (resConfig.has("response_script") && !resConfig.isNull("response_script")) {
            checkType(resConfig, "response_script", String.class);
        }
    }

    /**
     * Throws scp.apiv2.validation.mandatory.notfound with the key as its only message parameter. A
     * key that is present but holds JSON null counts as present and passes.
     */
    private void checkExistence(JSONObject input, String key) throws Exception {

        List paramsList = new LinkedList();
        paramsList.add(key);
        if (!input.has(key)) {
            throw messageUtil.constructSDException("scp.apiv2.validation.mandatory.notfound", paramsList);
        }
    }

    /**
     * Passes only when the value still has characters after trimming, so "" and "   " both fail;
     * the thrown exception carries an empty parameter list. getString throws a JSONException for a
     * missing key, which is why callers check existence first.
     */
    private void checkEmpty(JSONObject input, String key) throws Exception {

        List paramsList = new LinkedList();
        if (!input.getString(key).isEmpty() && input.getString(key).trim().length() != 0) {
            return;
        }
        throw messageUtil.constructSDException("scp.apiv2.validation.mandatory.update.empty", paramsList);
    }

    /**
     * Uses Class.isInstance on the raw stored value, so JSON null (JSONObject.NULL) fails for
     * every expected type and a number fails a String check. The key must already exist, otherwise
     * get throws a JSONException instead of the validation error.
     */
    private void checkType(JSONObject input, String key, Class type) throws Exception {

        List paramsList = new LinkedList();
        paramsList.add(key);
        if (!type.isInstance(input.get(key))) {
            throw messageUtil.constructSDException("scp.apiv2.validation.invalid", paramsList);
        }
    }

    /**
     * Presence is checked before type, so a missing key reports the mandatory-notfound error
     * rather than surfacing a JSONException from get.
     */
    private void validateDataType(JSONObject input, String key, Class type) throws Exception {

        checkExistence(input, key);
        checkType(input, key, type);
    }

    /**
     * Presence and then a non-blank string value; used for names, ids, http_method, url and
     * auth_mechanism.
     */
    private void validateData(JSONObject input, String key) throws Exception {

        checkExistence(input, key);
        checkEmpty(input, key);
    }

    /**
     * A new action needs a non-blank name, and request_configs holding request_params with
     * non-blank http_method and url plus auth_details with a non-blank auth_mechanism. The first
     * failing check throws, so later problems in the same action are not reported in the same
     * call.
     */
    public void parseActionJsonForAdd(JSONObject perAction) throws Exception {

        validateData(perAction, "name");
        validateDataType(perAction, "request_configs", JSONObject.class);

        JSONObject reqConfig = perAction.getJSONObject("request_configs");

        validateDataType(reqConfig, "request_params", JSONObject.class);
        JSONObject reqParams = reqConfig.getJSONObject("request_params");
        validateData(reqParams, "http_method");
        validateData(reqParams, "url");

        validateDataType(reqConfig, "auth_details", JSONObject.class);
        JSONObject authDetails = reqConfig.getJSONObject("auth_details");
        validateData(authDetails, "auth_mechanism");


        // Runs after the mandatory checks, so request_configs, request_params and auth_details are
        // already known to be objects and their second check always passes; only the optional keys
        // can fail here.
        checkActionKeyTypes(perAction);
    }

    /**
     * An update needs only an id; a name, if sent, must not be blank, and every other key is
     * optional but still type-checked.
     */
    public void parseActionJsonForUpdate(JSONObject perAction) throws Exception {

        validateData(perAction, "id");
        if (perAction.has("name")) {
            checkEmpty(perAction, "name");
        }

        checkActionKeyTypes(perAction);
    }

    /**
     * Dispatches on the operation name ignoring case; an unrecognised operation runs no checks and
     * returns normally. addservice, updateservice and updateaction look only at the first array
     * element, while addaction checks every element.
     */
    public void parseInputJson(JSONArray inputArray, String operation) throws Exception {

        // Compares the serialized text, so only an array holding exactly one empty object gives
        // entitykeynotfound. An empty array [] passes here; addaction then loops zero times, while
        // the other operations throw a JSONException at getJSONObject(0).
        if (inputArray.toString().equals("[{}]")) {
            throw messageUtil.constructSDException("scp.apiv2.errormessage.inputdata.entitykeynotfound");
        }

        if (operation.equalsIgnoreCase("addservice")) {
            JSONObject inputJson = inputArray.getJSONObject(0);
            validateData(inputJson, "name");
            // Adding a service requires an actions array, possibly empty, and each element goes
            // through the full add checks below.
            validateDataType(inputJson, "actions", JSONArray.class);
            JSONArray allActions = inputJson.getJSONArray("actions");

            for (int j = 0, allActionsLength = allActions.length(); j < allActionsLength; j++) {
                JSONObject perAction = allActions.getJSONObject(j);

                parseActionJsonForAdd(perAction);

            }
        }

        if (operation.equalsIgnoreCase("addaction")) {
            for (int j = 0, inputArrayLength = inputArray.length(); j < inputArrayLength; j++) {
                JSONObject perAction = inputArray.getJSONObject(j);

                parseActionJsonForAdd(perAction);

            }
        }

        // Updating a service requires its id and a non-blank name if one is sent; actions are
        // optional, but each one listed must pass parseActionJsonForUpdate and therefore carry its
        // own id.
        if (operation.equalsIgnoreCase("updateservice")) {
            JSONObject inputJson = inputArray.getJSONObject(0);
            validateData(inputJson, "id");

            if (inputJson.has("name")) {
                checkEmpty(inputJson, "name");
            }
            if (inputJson.has("actions")) {

                checkType(inputJson, "actions", JSONArray.class);

                JSONArray allActions = inputJson.getJSONArray("actions");

                for (int j = 0, allActionsLength = allActions.length(); j < allActionsLength; j++) {
                    JSONObject perAction = allActions.getJSONObject(j);
                    parseActionJsonForUpdate(perAction);
                }
            }
        }


        if (operation.equalsIgnoreCase("updateaction")) {
            JSONObject perAction = inputArray.getJSONObject(0);
            parseActionJsonForUpdate(perAction);
        }
    }

    /**
     * Always ends by throwing: it looks up the ID of the service that already owns the name, logs
     * it, and passes the name followed by that ID as the error parameters.
     */
    private void handleDuplicateServiceNameException(String serviceName) throws Exception {
        List paramsList = new LinkedList();
        Long serviceID = getInstance().getServiceID(serviceName);
        logger.log(Level.INFO, "DuplicateServiceNameException: Service name [{0}] already exists with ID {1}", new Object[]{serviceName, serviceID});
        paramsList.add(serviceName);
        paramsList.add(serviceID);
        throw MessageUtil.getInstance().constructSDException("scp.apiv2.integrations.servicesave.duplicatename", paramsList);
    }

    /**
     * Same pattern for actions: the clashing action is looked up within the given service only,
     * and the error parameters are the action name followed by its existing ID.
     */
    private void handleDuplicateActionNameException(String actionName, Long serviceID) throws Exception {
        List paramsList = new LinkedList();
        Long actionID = getInstance().getActionID(actionName, serviceID);
        logger.log(Level.INFO, "DuplicateServiceNameException: Service name [{0}] already exists with ID {1}", new Object[]{actionName, actionID});
        paramsList.add(actionName);
        paramsList.add(actionID);
        throw MessageUtil.getInstance().constructSDException("scp.apiv2.integrations.actionsave.duplicatename", paramsList);
    }

    /**
     * Reads SERVICEID from the ServiceAction row with this action ID. Unlike the name-based
     * overload, failures are logged and rethrown to the caller.
     */
    public Long getServiceID(Long actionID) throws Exception {

        Long serviceID = null;
        try {
            Criteria crit = new Criteria(Column.getColumn("ServiceAction", "SERVICEACTIONID"), actionID, QueryConstants.EQUAL);
            serviceID = (Long) DBUtilities.getInstance().getResultObject("ServiceAction", crit, "SERVICEID");
            return serviceID;
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception while fetching ID of service for action with ID [{0}] : {1}", new Object[]{actionID, e.getMessage()});
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Used for the duplicate-name checks. Any exception is logged and turned into a null result,
     * which the save methods treat the same as a name that is not yet taken.
     */
    public Long getServiceID(String serviceName) {

        Long serviceID = null;
        try {
            Criteria crit = new Criteria(Column.getColumn("Services", "SERVICENAME"), serviceName, QueryConstants.EQUAL);
            serviceID = (Long) DBUtilities.getInstance().getResultObject("Services", crit, "SERVICEID");
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception while fetching ID of service with name [{0}] : {1}", new Object[]{serviceName, e.getMessage()});
            e.printStackTrace();
        }
        return serviceID;
    }

    /**
     * Action names are matched within one service only, so the lookup ANDs ACTIONNAME with
     * SERVICEID. Exceptions yield null, as in the name-based service lookup.
     */
    public Long getActionID(String actionName, Long serviceID) {

        Long actionID = null;
        try {
            Criteria crit1 = new Criteria(Column.getColumn("ServiceAction", "ACTIONNAME"), actionName, QueryConstants.EQUAL);
            Criteria crit2 = new Criteria(Column.getColumn("ServiceAction", "SERVICEID"), serviceID, QueryConstants.EQUAL);
            actionID = (Long) DBUtilities.getInstance().getResultObject("ServiceAction", crit1.and(crit2), "SERVICEACTIONID");
            return actionID;
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception at fetching ID of action with name {0}, belonging to service with ID {1} : {2}", new Object[]{actionName, serviceID, e.getMessage()});
            e.printStackTrace();
        }
        return actionID;
    }

    /**
     * Turns each key of a flat object into one entry appended to configArray, with param_type
     * naming the section it came from. Example: {"token":"abc"} with section request_headers and
     * encryptMe ["token"] appends {param_key:token, param_value:<encrypted abc>,
     * is_encrypted:true, param_type:request_headers}. Values are read with getString. configArray
     * must already be initialised, because nothing here creates it.
     */
    public void jsonObjectExpander(JSONObject jsonObject, String paramType, List encryptMe) throws Exception {

        Iterator itr = jsonObject.keys();
        while (itr.hasNext()) {

            String key = (String) itr.next();
            String paramValue = jsonObject.getString(key);
            JSONObject template = new JSONObject();

            template.put("param_key", key);
            if (encryptMe.contains(key)) {
                template.put("param_value", ServicesUtil.getInstance().getEncriptedValue(paramValue));
                template.put("is_encrypted", Boolean.TRUE);
                // Removing the matched key mutates the caller's list, so each listed name is
                // consumed by at most one key of this object.
                encryptMe.remove(key);
            } else {
                template.put("param_value", paramValue);
                template.put("is_encrypted", Boolean.FALSE);
            }
            template.put("param_type", paramType);

            configArray.put(template);
        }
    }

    /**
     * Removes every stored payload row for the action; failures are logged and swallowed, so the
     * caller always carries on.
     */
    public void deleteServiceRequestDataDetails(Long actionID) {

        try {
            Criteria crit = new Criteria(Column.getColumn("ServiceRequestData", "SERVICEACTIONID"), actionID, QueryConstants.EQUAL);
            ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception while deleting request data for action with ID {0} : {1}", new Object[]{actionID, e.getMessage()});
            e.printStackTrace();
        }
    }

    /**
     * Stores the raw payload data string in its own table, separate from the config rows. On
     * failure only the action ID is logged, and nothing is rethrown.
     */
    public void addServiceRequestDataDetails(Long actionID, String data) {

        try {
            DataObject dObj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
            Row row = new Row("ServiceRequestData");
            row.set("SERVICEACTIONID", actionID);
            row.set("DATA", data);
            dObj.addRow(row);
            ResourcesUtil.getInstance().getPersistenceRemote().add(dObj);
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception while adding request data for action with ID {0}.", new Object[]{actionID});
            e.printStackTrace();
        }
    }

    /**
     * Flattens a request_configs object into configArray entries in a fixed section order:
     * request_params, url_params, request_headers, auth_details, the payload entry, then
     * response_format. encrypt_me lists dotted paths; for example "auth_details.password" adds
     * password to the auth_details list, so only that key in that section is encrypted. The
     * payload takes a separate route: its data string goes to ServiceRequestData, and only its
     * type becomes a payload_params entry.
     */
    public JSONArray getRequestConfigArray(Long actionID, JSONObject request_configs) throws Exception {

        JSONArray encryptMe = new JSONArray();
        if (request_configs.has("encrypt_me")) {
            encryptMe = request_configs.getJSONArray("encrypt_me");
        }
        List reqParmsEncryptMe = new ArrayList();
        List urlParmsEncryptMe = new ArrayList();
        List reqHeadersEncryptMe = new ArrayList();
        List authDetailsEncryptMe = new ArrayList();
        List responceFormatEncryptMe = new ArrayList();
        int encryptMeLength = encryptMe.length();
        try {
            for (int i = 0; i < encryptMeLength; i++) {
                String keyMap = encryptMe.getString(i);
                // split takes a regex, hence the escaped dot. A path without a dot makes split[1]
                // throw ArrayIndexOutOfBoundsException, which the inner catch logs so the
                // remaining paths are still read. Unknown prefixes are ignored, and in "a.b.c"
                // only "b" is used as the key.
                String[] split = keyMap.split("\\.");
                try {
                    if (split[0].equals("request_params")) {
                        reqParmsEncryptMe.add(split[1]);
                    } else if (split[0].equals("url_params")) {
                        urlParmsEncryptMe.add(split[1]);
                    } else if (split[0].equals("request_headers")) {
                        reqHeadersEncryptMe.add(split[1]);
                    } else if (split[0].equals("response_format")) {
                        responceFormatEncryptMe.add(split[1]);
                    } else if (split[0].equals("auth_details")) {
                        authDetailsEncryptMe.add(split[1]);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (request_configs.has("request_params")) {
            JSONObject request_params = request_configs.getJSONObject("request_params");
            jsonObjectExpander(request_params, "request_params", reqParmsEncryptMe);
        }
        if (request_configs.has("url_params")) {
            JSONObject url_params = request_configs.getJSONObject("url_params");
            jsonObjectExpander(url_params, "url_params", urlParmsEncryptMe);
        }
        if (request_configs.has("request_headers")) {
            JSONObject request_headers = request_configs.getJSONObject("request_headers");
            jsonObjectExpander(request_headers, "request_headers", reqHeadersEncryptMe);
        }
        if (request_configs.has("auth_details")) {
            JSONObject auth_details = request_configs.getJSONObject("auth_details");
            jsonObjectExpander(auth_details, "auth_details", authDetailsEncryptMe);
        }
        // Any request_payload key, even "{}", first clears the stored payload data, and "{}" then
        // adds nothing back. Any other string is parsed as JSON with optional type and data keys,
        // each defaulting to an empty string.
        if (request_configs.has("request_payload")) {
            deleteServiceRequestDataDetails(actionID);
            String request_payload_string = request_configs.getString("request_payload");
            if (!request_payload_string.equals("{}")) {
                JSONObject request_payload = new JSONObject(request_payload_string);
                String payLoadType = request_payload.has("type") ? request_payload.getString("type") : "";
                String payLoadData = request_payload.has("data") ? request_payload.getString("data") : "";
                addServiceRequestDataDetails(actionID, payLoadData);
                JSONObject payloadDataObj = new JSONObject();
                payloadDataObj.put("param_key", "payload_data_type");
                // Any casing of form_url_encoded is stored in lower case, for example
                // "FORM_URL_ENCODED" becomes "form_url_encoded"; every other type is stored
                // exactly as sent.
                if (payLoadType.equalsIgnoreCase("form_url_encoded")) {
                    payloadDataObj.put("param_value", "form_url_encoded");
                } else {
                    payloadDataObj.put("param_value", payLoadType);
                }
                payloadDataObj.put("param_type", "payload_params");
                payloadDataObj.put("is_encrypted", Boolean.FALSE);
                configArray.put(payloadDataObj);
            }
        }
        // response_format is expanded like the other sections, consuming its own slice of
        // encrypt_me.
        if (request_configs.has("response_format")) {
            JSONObject auth_details = request_configs.getJSONObject("response_format");
            jsonObjectExpander(auth_details, "response_format", responceFormatEncryptMe);
        }
        // Returns a reference to the shared field itself, so later appends by another caller would
        // show through this reference.
        return configArray;
    }

    /**
     * Saves by replacement: every action/param_type/param_key combination about to be written is
     * deleted, then all entries are re-added in one user transaction. On failure that transaction
     * is rolled back and the error rethrown. Stored keys that are absent from the new
     * request_configs keep their old rows.
     */
    public void saveServiceActionReqConfigDetails(Long actionID, JSONObject requestConfigs) throws Exception {

        JSONArray configArray;
        // The lock covers resetting and filling the shared configArray. Copying the reference into
        // a local lets the rest of the method run outside the lock, because the next caller
        // assigns a new array rather than clearing this one.
        synchronized (this) {
            this.configArray = new JSONArray();
            configArray = getRequestConfigArray(actionID, requestConfigs);
        }

        DataObject dObj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
        try {
            Criteria deleteCrit = null;
            int len = configArray.length();
            for (int i = 0; i < len; i++) {
                JSONObject configObject = configArray.getJSONObject(i);
                String paramType = configObject.getString("param_type");
                String paramKey = configObject.getString("param_key");
                Criteria crit = new Criteria(Column.getColumn("ServiceActionConfig", "SERVICEACTIONID"), actionID, QueryConstants.EQUAL);
                crit = crit.and(new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_TYPE"), paramType, QueryConstants.EQUAL));
                crit = crit.and(new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_KEY"), paramKey, QueryConstants.EQUAL));
                // Criteria are ORed together. Two headers k1 and k2, for example, give (action AND
                // request_headers AND k1) OR (action AND request_headers AND k2), so one delete
                // removes exactly the rows about to be re-added.
                deleteCrit = (deleteCrit == null) ? crit : deleteCrit.or(crit);
                Row row = new Row("ServiceActionConfig");
                row.set("SERVICEACTIONID", actionID);
                row.set("PARAM_KEY", configObject.getString("param_key"));
                row.set("PARAM_TYPE", configObject.getString("param_type"));
                row.set("PARAM_VALUE", configObject.getString("param_value"));
                row.set("IS_ENCRYPTED", configObject.getBoolean("is_encrypted"));
                dObj.addRow(row);
            }
            try {
                ResourcesUtil.getInstance().getUserTransaction().begin();
                // With no entries deleteCrit stays null and the delete is skipped; the empty
                // DataObject is still added inside the transaction.
                if (deleteCrit != null) {
                    ResourcesUtil.getInstance().getPersistenceRemote().delete(deleteCrit);
                }
                DataAccess.add(dObj);
                ResourcesUtil.getInstance().getUserTransaction().commit();
            } catch (Exception e) {
                // Rolls back the delete together with the add, so on failure the old rows remain.
                // The outer catch then logs the error and rethrows it again.
                ResourcesUtil.getInstance().getUserTransaction().rollback();
                throw e;
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception at while saving request config details for action with ID {0}.", new Object[]{actionID});
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * A field object with an id updates that existing row, changing only the label, default_value
     * and type that are present. The update path does not touch actionID or isResponseField, so
     * the row keeps its owner and flag. A field without an id is inserted for this action. Each
     * field runs in its own transaction, so fields saved before a failure stay saved.
     */
    public void saveServiceActionFieldsDetails(Long actionID, JSONArray fieldDetails, Boolean isResponseField) throws Exception {


        for (int i = 0, fieldDetailsLength = fieldDetails.length(); i < fieldDetailsLength; i++) {
            JSONObject fieldObject = fieldDetails.getJSONObject(i);
            if (fieldObject.has("id")) {
                Long id = fieldObject.getLong("id");
                Criteria crit = new Criteria(Column.getColumn("ServiceActionFields", "SERVICEACTIONFIELDID"), id, QueryConstants.EQUAL);
                DataObject dObj = DBUtilities.getInstance().getRows("ServiceActionFields", crit);
                Row row = dObj.getRow("ServiceActionFields", crit);
                if (fieldObject.has("label")) {
                    row.set("FIELDLABEL", fieldObject.getString("label"));
                }
                if (fieldObject.has("default_value")) {
                    row.set("DEFAULTVALUE", fieldObject.getString("default_value"));
                }
                if (fieldObject.has("type")) {
                    row.set("FIELDTYPE", fieldObject.getString("type"));
                }
                dObj.updateRow(row);
                try {
                    ResourcesUtil.getInstance().getUserTransaction().begin();
                    ResourcesUtil.getInstance().getPersistenceRemote().update(dObj);
                    ResourcesUtil.getInstance().getUserTransaction().commit();
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception at saveServiceActionFieldsDetails() for actionID {0} ", new Object[]{actionID});
                    e.printStackTrace();
                    ResourcesUtil.getInstance().getUserTransaction().rollback();
                }
            } else {
                DataObject dObj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                Row integrationFieldRow = new Row("ServiceActionFields");
                // An insert needs label and default_value, since getString throws when either is
                // missing; type defaults to "String".
                integrationFieldRow.set("FIELDLABEL", fieldObject.getString("label"));
                integrationFieldRow.set("DEFAULTVALUE", fieldObject.getString("default_value"));
                integrationFieldRow.set("FIELDTYPE", fieldObject.has("type") ? fieldObject.getString("type") : "String");
                integrationFieldRow.set("SERVICEACTIONID", actionID);
                integrationFieldRow.set("ISRESPONSEFIELD", isResponseField);
                dObj.addRow(integrationFieldRow);
                try {
                    ResourcesUtil.getInstance().getUserTransaction().begin();
                    ResourcesUtil.getInstance().getPersistenceRemote().add(dObj);
                    ResourcesUtil.getInstance().getUserTransaction().commit();
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception while adding a field for action with ID {0}", new Object[]{actionID});
                    e.printStackTrace();
                    ResourcesUtil.getInstance().getUserTransaction().rollback();
                    throw e;
                }
            }
        }
    }

    /**
     * Removes every response script row for the action; errors are logged and swallowed.
     */
    public void deleteResponseScript(Long actionID) {

        try {
            Criteria crit = new Criteria(Column.getColumn("ServiceResponseScript", "SERVICEACTIONID"), actionID, QueryConstants.EQUAL);
            ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception while deleting response script for action with ID {0} ", new Object[]{actionID});
            e.printStackTrace();
        }
    }

    /**
     * Adds one script row outside any user transaction; errors are logged and swallowed.
     */
    public void addResponsScript(Long actionID, String script) {

        try {
            DataObject dObj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
            Row row = new Row("ServiceResponseScript");
            row.set("SERVICEACTIONID", actionID);
            row.set("SCRIPT", script);
            dObj.addRow(row);
            ResourcesUtil.getInstance().getPersistenceRemote().add(dObj);
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception while adding response script for action with ID {0} ", new Object[]{actionID});
            e.printStackTrace();
        }
    }

    /**
     * Replaces the script by deleting and then adding. Both steps swallow their own errors, so
     * this method never throws, and the two steps do not share a transaction.
     */
    public void saveResponseScript(Long actionID, String script) {

        deleteResponseScript(actionID);
        addResponsScript(actionID, script);
    }

    /**
     * A null actionID adds a new action under serviceID and returns its generated ID; a non-null
     * actionID updates that action and returns the same ID. Names must be unique within the
     * service. On add, any existing name throws; on update, only a different action holding the
     * name throws, so an action can keep or re-send its own name. Configs, request and response
     * fields and the script are saved after the action row in both paths.
     */
    public Long saveServiceActionDetails(JSONObject action, Long serviceID, Long actionID) throws Exception {
        logger.log(Level.FINE, "saveServiceActionDetails()");
        if (actionID == null) { // body has no 'id' --> action has to be added

            String actionName = action.getString("name");

            if (getActionID(actionName, serviceID) == null) {
                String actionDescription = action.has("description") ? action.getString("description") : "";
                DataObject dObj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();

                Row row = new Row("ServiceAction");
                row.set("SERVICEID", serviceID);
                row.set("ACTIONNAME", actionName);
                row.set("DESCRIPTION", actionDescription);
                dObj.addRow(row);

                try {
                    ResourcesUtil.getInstance().getUserTransaction().begin();
                    DataAccess.add(dObj);
                    ResourcesUtil.getInstance().getUserTransaction().commit();
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception while adding an action");
                    e.printStackTrace();
                    ResourcesUtil.getInstance().getUserTransaction().rollback();
                    throw e;
                }

                // SERVICEACTIONID is read back from the same Row object after the add has
                // committed, and every child row written below is keyed by it.
                actionID = (Long) row.get("SERVICEACTIONID");

                // Child data is written after the action's own transaction has committed, each
                // part in separate calls. A failure here therefore propagates while the action row
                // stays stored.
                if (action.has("request_configs")) {
                    JSONObject requestConfig = action.getJSONObject("request_configs");
                    saveServiceActionReqConfigDetails(actionID, requestConfig);
                    if (requestConfig.has("request_fields")) {
                        saveServiceActionFieldsDetails(actionID, requestConfig.getJSONArray("request_fields"), false);
                    }
                }

                if (action.has("response_configs")) {
                    JSONObject responseConfig = action.getJSONObject("response_configs");
                    if (responseConfig.has("response_fields")) {
                        saveServiceActionFieldsDetails(actionID, responseConfig.getJSONArray("response_fields"), true);
                    }
                    if (responseConfig.has("response_script")) {
                        saveResponseScript(actionID, responseConfig.getString("response_script"));
                    }
                }

            } else {
                handleDuplicateActionNameException(actionName, serviceID);
            }
        } else { // body has 'id' --> action has to be updated
            if (action.has("name")) {
                String actionName = action.getString("name");
                // Example: renaming action 7 to "Notify" while action 9 in the same service
                // already has that name makes the lookup return 9, compareTo(7) is not 0, and the
                // duplicate error is thrown. If the lookup returns 7, the rename goes ahead.
                if (getActionID(actionName, serviceID) != null && getActionID(actionName, serviceID).compareTo(actionID) != 0) {
                    handleDuplicateActionNameException(actionName, serviceID);
                }
            }

            // The action row is read and rewritten only when a name or description is sent. An
            // update failure is rolled back and logged but not rethrown, so the config, field and
            // script saves below still run.
            if (action.has("name") || action.has("description")) {

                Criteria crit = new Criteria(Column.getColumn("ServiceAction", "SERVICEACTIONID"), actionID, QueryConstants.EQUAL);
                DataObject dObj = DBUtilities.getInstance().getRows("ServiceAction", crit);
                Row row = dObj.getRow("ServiceAction", crit);

                if (action.has("name")) {
                    row.set("ACTIONNAME", action.getString("name"));
                }
                if (action.has("description")) {
                    row.set("DESCRIPTION", action.getString("description"));
                }

                dObj.updateRow(row);

                try {
                    ResourcesUtil.getInstance().getUserTransaction().begin();
                    ResourcesUtil.getInstance().getPersistenceRemote().update(dObj);
                    ResourcesUtil.getInstance().getUserTransaction().commit();
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception while updating an action");
                    e.printStackTrace();
                    ResourcesUtil.getInstance().getUserTransaction().rollback();
                }
            }

            if (action.has("request_configs")) {
                JSONObject requestConfig = action.getJSONObject("request_configs");
                saveServiceActionReqConfigDetails(actionID, requestConfig);
                if (requestConfig.has("request_fields")) {
                    saveServiceActionFieldsDetails(actionID, requestConfig.getJSONArray("request_fields"), false);
                }
            }

            if (action.has("response_configs")) {
                JSONObject responseConfig = action.getJSONObject("response_configs");
                if (responseConfig.has("response_fields")) {
                    saveServiceActionFieldsDetails(actionID, responseConfig.getJSONArray("response_fields"), true);
                }
                if (responseConfig.has("response_script")) {
                    saveResponseScript(actionID, responseConfig.getString("response_script"));
                }
            }
        }
        return actionID;
    }

    /**
     * A null serviceID adds the service with all its actions and returns the new ID; otherwise the
     * existing service is updated and the same ID is returned. Duplicate names follow the same
     * rule as for actions: on add any match throws, on update only a different service with that
     * name throws.
     */
    public Long saveServiceDetails(JSONObject inputJson, Long serviceID) throws Exception {
        logger.log(Level.FINE, "Saving service details.");
        if (serviceID == null) { // body has no 'id' --> service has to be added

            String serviceName = inputJson.getString("name");

            if (getServiceID(serviceName) == null) {
                String serviceDescription = inputJson.has("description") ? inputJson.getString("description") : "";
                DataObject dObj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();

                Row row = new Row("Services");
                row.set("SERVICENAME", serviceName);
                row.set("DESCRIPTION", serviceDescription);

                dObj.addRow(row);

                try {
                    ResourcesUtil.getInstance().getUserTransaction().begin();
                    ResourcesUtil.getInstance().getPersistenceRemote().add(dObj);
                    ResourcesUtil.getInstance().getUserTransaction().commit();
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception while adding a service.");
                    e.printStackTrace();
                    ResourcesUtil.getInstance().getUserTransaction().rollback();
                    throw e;
                }

                serviceID = (Long) row.get("SERVICEID");
                // parseInputJson's addservice check ensures this array exists. Every action is
                // added with a null actionID, so each goes through the add path and its
                // per-service duplicate check.
                JSONArray allActions = inputJson.getJSONArray("actions");

                for (int j = 0, allActionsLength = allActions.length(); j < allActionsLength; j++) {
                    JSONObject perAction = allActions.getJSONObject(j);
                    saveServiceActionDetails(perAction, serviceID, null);
                }
            } else {
                handleDuplicateServiceNameException(serviceName);
            }
        } else { // body has 'id' --> service has to be updated
            if (inputJson.has("name")) {
                String serviceName = inputJson.getString("name");
                if (getServiceID(serviceName) != null && getServiceID(serviceName).compareTo(serviceID) != 0) {
                    handleDuplicateServiceNameException(serviceName);
                }
            }

            // As for actions, a failed row update is rolled back and only logged, and the actions
            // below are still processed.
            if (inputJson.has("name") || inputJson.has("description")) {

                Criteria crit = new Criteria(Column.getColumn("Services", "SERVICEID"), serviceID, QueryConstants.EQUAL);
                DataObject dObj = DBUtilities.getInstance().getRows("Services", crit);
                Row row = dObj.getRow("Services", crit);

                if (inputJson.has("name")) {
                    row.set("SERVICENAME", inputJson.getString("name"));
                }
                if (inputJson.has("description")) {
                    row.set("DESCRIPTION", inputJson.getString("description"));
                }

                dObj.updateRow(row);
                try {
                    ResourcesUtil.getInstance().getUserTransaction().begin();
                    ResourcesUtil.getInstance().getPersistenceRemote().update(dObj);
                    ResourcesUtil.getInstance().getUserTransaction().commit();
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception while updating a service.");
                    e.printStackTrace();
                    ResourcesUtil.getInstance().getUserTransaction().rollback();
                }
            }

            if (inputJson.has("actions")) {

                JSONArray allActions = inputJson.getJSONArray("actions");

                for (int j = 0, allActionsLength = allActions.length(); j < allActionsLength; j++) {
                    JSONObject perAction = allActions.getJSONObject(j);
                    // An action without an id is added to this service, and one with an id is
                    // updated. The id is read with getLong, so it must be numeric or numeric text.
                    Long actionID = perAction.has("id") ? perAction.getLong("id") : null;
                    saveServiceActionDetails(perAction, serviceID, actionID);
                }
            }
        }
        return serviceID;
    }

    /**
     * module and moduleID are optional. serviceActionId, userId, timeStamp, requestData and
     * responseData must be present, or getLong or getString throws before anything is stored. The
     * row is added with a single persistence call and no user transaction.
     */
    public void addServiceIntegrationAuditDetails(JSONObject actionDetails) throws Exception {

        DataObject dObj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
        Row row = new Row("ServiceIntegAudit");
        if (actionDetails.has("module")) {
            row.set("MODULE", actionDetails.getString("module"));
        }
        if (actionDetails.has("moduleID")) {
            row.set("MODULEID", actionDetails.getLong("moduleID"));
        }
        row.set("SERVICEACTIONID", actionDetails.getLong("serviceActionId"));
        row.set("USERID", actionDetails.getLong("userId"));
        row.set("TIMESTAMP", actionDetails.getLong("timeStamp"));
        row.set("REQUESTDATA", actionDetails.getString("requestData"));
        row.set("RESPONSEDATA", actionDetails.getString("responseData"));
        dObj.addRow(row);
        ResourcesUtil.getInstance().getPersistenceRemote().add(dObj);
    }

    /**
     * Replaces each ${{key}} token with its value, for every key in placeHolderValues; tokens with
     * no matching key stay as written. Example: "id=${{ticketId}}" with {"ticketId":"42"} gives
     * "id=42". Replacement is literal, through String.replace, and runs in key iteration order. A
     * JSONException stops the remaining replacements and returns the string as replaced so far.
     */
    public String replacedString(String placeHolderString, JSONObject placeHolderValues) {
        try {
            Iterator itr = placeHolderValues.keys();
            for (; itr.hasNext();) {
                String key = (String) itr.next();
                if (placeHolderString.contains("${{"+key+"}}")) {
                    placeHolderString = placeHolderString.replace("${{"+key+"}}", placeHolderValues.getString(key));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return placeHolderString;
    }

    /**
     * Escapes each value as JSON string content: JSONObject.quote wraps and escapes it, and the
     * outer quotes are then stripped. For example, He said "hi" becomes He said \"hi\".
     * executeAction relies on this to insert values into serialized JSON text and still parse that
     * text back.
     */
    private JSONObject jsonEscapedValues(JSONObject values) throws JSONException {
        JSONObject escaped = new JSONObject();
        Iterator itr = values.keys();
        while (itr.hasNext()) {
            String key = (String) itr.next();
            String quoted = JSONObject.quote(values.getString(key));
            escaped.put(key, quoted.substring(1, quoted.length() - 1));
        }
        return escaped;
    }

    /**
     * Loads the action's stored config and fills placeholders with escaped field values. It then
     * builds the URL, headers, payload and Basic credentials, sends the request, and returns data,
     * message, code, type and encoding. A null actionID returns null without an audit row. Any
     * failure while building or sending returns an object holding only message
     * InternalServerErrorInSCP, instead of throwing. An audit row is attempted after both
     * outcomes, and its own failure is only logged.
     */
    public JSONObject executeAction(Long actionID, JSONObject fieldValues, String module, Long moduleID, Long userID) throws Exception {
        logger.log(Level.INFO, "Executing action with ID {0}", actionID);
        if (actionID == null) {
            return null;
        }
        JSONObject resultJson = new JSONObject();

        JSONObject apiConfig = getServiceActionReqConfigDetails(actionID);

        String requestDetails = null;

        JSONObject ticketProperties = new JSONObject();
        try {
            // Every field value is copied as a string; a null or empty fieldValues leaves the
            // placeholders untouched.
            if (fieldValues != null && fieldValues.length() != 0) {
                Iterator itr = fieldValues.keys();
                while (itr.hasNext()) {
                    String key = (String) itr.next();
                    ticketProperties.put(key, fieldValues.getString(key));
                }
            }
            // Escaping has to come first: substitution works on each section's serialized JSON
            // text, which is then parsed again, and an unescaped quote inside a value would break
            // that parse.
            ticketProperties = jsonEscapedValues(ticketProperties);

            JSONObject url_params = new JSONObject();
            JSONObject request_headers = new JSONObject();
            JSONObject auth_details = new JSONObject();

            // Sections with no stored rows come back as JSON null, fail the instanceof test and
            // keep their empty default object.
            if (apiConfig.get("url_params") instanceof JSONObject) {
                url_params = new JSONObject(this.replacedString(apiConfig.getJSONObject("url_params").toString(), ticketProperties));
            }
            // request_params is required; if the action has no such rows it is JSON null, and
            // getJSONObject throws, which ends in the error result.
            JSONObject request_params = new JSONObject(this.replacedString(apiConfig.getJSONObject("request_params").toString(), ticketProperties));
            if (apiConfig.get("request_headers") instanceof JSONObject) {
                request_headers = new JSONObject(this.replacedString(apiConfig.getJSONObject("request_headers").toString(), ticketProperties));
            }
            if (apiConfig.get("auth_details") instanceof JSONObject) {
                auth_details = new JSONObject(this.replacedString(apiConfig.getJSONObject("auth_details").toString(), ticketProperties));
            }

            String url = request_params.getString("url");

            // The method defaults to GET when none is stored.
            String requestType = request_params.has("http_method") ? request_params.getString("http_method") : "GET";

            Iterator<String> urlParamItr = url_params.keys();

            for(int i =0; urlParamItr.hasNext();i++){
                String key = urlParamItr.next();

                String value = url_params.getString(key);

                if(i==0){
                    url = url + "?" + key + "=" + URLEncoder.encode(value,"UTF-8");
                }else{
                    url = url + "&" + key + "=" + URLEncoder.encode(value,"UTF-8");
                }

            }

            // Collects everything the connection helper reads: url, requestType, headers, and
            // later Content-Type, content and authorization.
            HashMap connectionDetails = new HashMap();
            connectionDetails.put("url", url);
            connectionDetails.put("requestType", requestType);
            connectionDetails.put("headers", request_headers);
            boolean isHttps = false;
            // The scheme is detected case-insensitively and passed to the helper as a separate
            // flag.
            if (url.toLowerCase().startsWith("https:")) {
                isHttps = true;
            }

            // Only POST sends a body, and only when the stored payload is an object; its text is
            // substituted with field values like the other sections.
            if (requestType.equalsIgnoreCase("post")) {
                if (apiConfig.has("request_payload") && apiConfig.get("request_payload") instanceof JSONObject) {
                    JSONObject request_payload = new JSONObject(this.replacedString(apiConfig.getJSONObject("request_payload").toString(), ticketProperties));
                    String type = request_payload.getString("type");
                    String postData = request_payload.getString("data");

                    if (type.equals("raw_json")) {
                        connectionDetails.put("Content-Type", "application/json;charset=UTF-8");
                    }
                    connectionDetails.put("content", postData);
                    // For form types, the raw content is replaced by pairs each appended as
                    // &key=value with the value URL-encoded; for example {"a":"1","b":"x y"}
                    // yields "&a=1&b=x+y".
                    if (type.equals("form_encode") || type.equals("form_url_encoded")) {
                        String content = "";
                        JSONObject payloadData = new JSONObject(postData);
                        urlParamItr = payloadData.keys();
                        for (int i = 0; urlParamItr.hasNext(); i++) {
                            String key = urlParamItr.next();
                            String value = payloadData.getString(key);
                            content = content + "&" + key + "=" + URLEncoder.encode(value, "UTF-8");
                        }
                        connectionDetails.put("content", content);
                    }
                }
            }

            // Captured before the authorization entry is added, so the audited request text holds
            // url, method, headers and body but never the Basic credentials.
            requestDetails = connectionDetails.toString();

            // auth_mechanism must be present, or getString throws into the error result; only
            // Basic adds an authorization value, and other mechanisms send none.
            String authMechanism = auth_details.getString("auth_mechanism");
            if (authMechanism.equalsIgnoreCase("Basic")) {
                String userName = auth_details.getString("username");
                String passWord = auth_details.getString("password");
                String userpassword = userName + ":" + passWord;
                // Joins user and password with a colon and Base64-encodes the bytes in the
                // platform default charset; for example user "a" and password "b" give "Basic
                // YTpi".
                String encodedAuthorization = Base64.getEncoder().encodeToString(userpassword.getBytes());
                String authorizationData = "Basic " + encodedAuthorization;
                connectionDetails.put("authorization", authorizationData);
            } else {
                logger.log(Level.FINE, "Auth mechanism other than 'Basic' yet to be handled");
            }
            // A url starting with / sends nothing, so the result stays an empty object.
            if (url.startsWith("/")) {
                logger.log(Level.FINE, "url.startsWith('/') yet to be handled");
            } else {
                HttpURLConnection connection = CommonUtil.getInstance().getResponseAsConnection(connectionDetails, isHttps);
                String responseData = CommonUtil.getInstance().getResponseFromConnection(connection);
                String responseMessage = connection.getResponseMessage();
                int responseCode = connection.getResponseCode();
                String contentEncodingType = connection.getContentEncoding();
                String contentType = connection.getContentType();

                // The body is first parsed as a JSON object, then again with every backslash
                // removed, and finally stored as a plain string. A JSON array or plain text body
                // therefore ends up as a string under data.
                try {
                    resultJson.put("data", new JSONObject(responseData));
                } catch (Exception e) {
                    try {
                        responseData = responseData.replace("\\", "");
                        resultJson.put("data", new JSONObject(responseData));
                    } catch (Exception je) {
                        resultJson.put("data", responseData);
                    }
                }

                resultJson.put("message", responseMessage);
                resultJson.put("code", responseCode);
                resultJson.put("type", contentType);
                resultJson.put("encoding", contentEncodingType);
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception while executing action with ID [{0}] : {1}", new Object[]{actionID, e.getMessage()});
            resultJson.put("message", "InternalServerErrorInSCP");
            e.printStackTrace();
        }
        // The audit runs after both the success and the error path, recording the built request
        // text, which is null if building failed, and the serialized result.
        try {
            Date date = new Date();
            String responseData = resultJson.toString();
            JSONObject historyObject = new JSONObject();
            // org.json's put with a null value removes the key, so a null module or moduleID is
            // simply left out and the optional branches in addServiceIntegrationAuditDetails skip
            // it.
            historyObject.put("moduleID", moduleID);
            historyObject.put("module", module);
            historyObject.put("timeStamp", date.getTime());
            historyObject.put("userId", userID);
            historyObject.put("serviceActionId", actionID);
            historyObject.put("requestData", requestDetails);
            historyObject.put("responseData", responseData);
            this.addServiceIntegrationAuditDetails(historyObject);
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception while adding entries to the table SERVICEINTEGAUDIT for action with ID [{0}] : {1}", new Object[]{actionID, e.getMessage()});
            e.printStackTrace();
        }
        return resultJson;
    }

    /**
     * Selects only the SERVICEID column of every Services row and returns the IDs in the order the
     * query yields them.
     */
    public ArrayList getAllServiceIDs() throws Exception {

        ArrayList allServiceIDs = new ArrayList();
        SelectQueryImpl sq = new SelectQueryImpl(new Table("Services"));
        sq.addSelectColumn(Column.getColumn("Services", "SERVICEID"));
        DataObject dObj = DataAccess.get(sq);
        Iterator iter = dObj.getRows("Services");
        while (iter.hasNext()) {

            Row row = (Row) iter.next();
            allServiceIDs.add(row.get("SERVICEID"));
        }
        return allServiceIDs;
    }

    /**
     * Returns an empty object when no row matches, so getFullServiceData then yields an object
     * holding only the actions key. Errors are logged and rethrown.
     */
    public JSONObject getServiceDetails(Long serviceID) throws Exception {

        JSONObject serviceDetails = new JSONObject();
        try {
            Criteria crit = new Criteria(Column.getColumn("Services", "SERVICEID"), serviceID, QueryConstants.EQUAL);
            DataObject dObj = DBUtilities.getInstance().getRows("Services", crit);
            if (dObj.containsTable("Services")) {
                Row row = dObj.getRow("Services");
                serviceDetails.put("id", row.get("SERVICEID"));
                serviceDetails.put("name", row.get("SERVICENAME"));
                serviceDetails.put("description", row.get("DESCRIPTION"));
            }

            return serviceDetails;
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception while fetching details for service with ID [{0}] : {1}", new Object[]{serviceID, e.getMessage()});
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * An inner join from Services to ServiceAction limited to one service, so an unknown service
     * or one with no actions gives an empty list.
     */
    public ArrayList getAllActionIDsInAService(Long serviceID) throws Exception {

        ArrayList<Long> allActionIDs= new ArrayList<Long>();
        SelectQueryImpl sq = new SelectQueryImpl(new Table("Services"));
        String[] joinCol1 = {"SERVICEID"};
        String[] joinCol2 = {"SERVICEID"};
        Join join1 = new Join("Services", "ServiceAction", joinCol1, joinCol2, Join.INNER_JOIN);
        sq.addJoin(join1);
        Criteria crit = new Criteria(Column.getColumn("Services", "SERVICEID"), serviceID, QueryConstants.EQUAL);
        sq.setCriteria(crit);
        sq.addSelectColumn(Column.getColumn("ServiceAction", "SERVICEACTIONID"));
        DataObject dObj = DataAccess.get(sq);
        Iterator iter = dObj.getRows("ServiceAction");
        while (iter.hasNext()) {

            Row row = (Row) iter.next();
            allActionIDs.add((Long) row.get("SERVICEACTIONID"));
        }
        return allActionIDs;
    }

    /**
     * Rebuilds one section as key to value from config rows. Encrypted values are decrypted and
     * their "PARAM_TYPE.key" path is added to encryptMe, which is the dotted form
     * getRequestConfigArray parses, so a config read and saved back re-encrypts the same keys. A
     * section with no rows becomes JSONObject.NULL rather than an empty object. IS_ENCRYPTED is
     * unboxed, so a null in that column throws.
     */
    private Object getJSONForServiceActionReqConfig(Iterator itr, JSONArray encryptMe) throws Exception {

        JSONObject jsonObject = new JSONObject();
        while (itr.hasNext()) {
            Row row = (Row) itr.next();

            Boolean isEncrypted = (Boolean) row.get("IS_ENCRYPTED");
            String paramValue = (String) row.get("PARAM_VALUE");
            String paramKey = (String) row.get("PARAM_KEY");

            if (isEncrypted) {
                paramValue = ServicesUtil.getInstance().getDecriptedValue(paramValue);
                encryptMe.put((String) row.get("PARAM_TYPE") + "." + paramKey);
            }

            jsonObject.put(paramKey, paramValue);
        }
        if (jsonObject.length() == 0) {
            return JSONObject.NULL;
        }
        return jsonObject;
    }

    /**
     * Returns the stored payload data string; an exception is logged and yields null.
     */
    public String getServiceRequestData(Long actionID) {

        String data = null;
        try {
            Criteria crit = new Criteria(Column.getColumn("ServiceRequestData", "SERVICEACTIONID"), actionID, QueryConstants.EQUAL);
            data = (String) DBUtilities.getInstance().getResultObject("ServiceRequestData", crit, "DATA");
            return data;
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception while fetching request data for action with ID [{0}] : {1}", new Object[]{actionID, e.getMessage()});
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Request and response fields share one table and are told apart by ISRESPONSEFIELD. An error
     * partway through is logged, and the fields collected so far are returned.
     */
    public JSONArray getServiceActionFields(Long actionID, Boolean isResponseField) {

        JSONArray fieldDetails = new JSONArray();
        try {
            Criteria crit = new Criteria(Column.getColumn("ServiceActionFields", "SERVICEACTIONID"), actionID, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ServiceActionFields", "ISRESPONSEFIELD"), isResponseField, QueryConstants.EQUAL));
            DataObject dObj = DBUtilities.getInstance().getRows("ServiceActionFields", crit);

            if (dObj.containsTable("ServiceActionFields")) {
                Iterator itr = dObj.getRows("ServiceActionFields");
                while (itr.hasNext()) {
                    JSONObject fieldObject = new JSONObject();
                    Row integrationFieldRow = (Row) itr.next();
                    fieldObject.put("id", (Long) integrationFieldRow.get("SERVICEACTIONFIELDID"));
                    fieldObject.put("label", (String) integrationFieldRow.get("FIELDLABEL"));
                    fieldObject.put("default_value", (String) integrationFieldRow.get("DEFAULTVALUE"));
                    fieldObject.put("type", integrationFieldRow.get("FIELDTYPE"));
                    fieldDetails.put(fieldObject);
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception while fetching fields for action with ID [{0}], isResponseField - [{1}] : {2}", new Object[]{actionID, isResponseField, e.getMessage()});
            e.printStackTrace();
        }

        return fieldDetails;
    }

    /**
     * Reads the stored request url by PARAM_KEY, matched with LIKE instead of EQUAL, and takes
     * PARAM_VALUE of the first matching row. The value is returned as stored, without decryption.
     */
    public String getActionUrl(Long actionID) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("ServiceActionConfig", "SERVICEACTIONID"), actionID, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_TYPE"), "request_params", QueryConstants.EQUAL));
        crit = crit.and(new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_KEY"), "url", QueryConstants.LIKE));
        return (String) DBUtilities.getInstance().getRows("ServiceActionConfig", crit).getFirstValue("ServiceActionConfig", "PARAM_VALUE");
    }

    /**
     * Loads all config rows of the action once, then filters them in memory by PARAM_TYPE to
     * rebuild each section in the shape that saving accepts. It adds request_payload,
     * request_fields and encrypt_me. An error stops the rebuild, and the sections put so far are
     * returned.
     */
    public JSONObject getServiceActionReqConfigDetails(Long actionID) throws JSONException {

        JSONObject outputJson = new JSONObject();
        JSONArray encryptMe = new JSONArray();

        try {
            Criteria crit = new Criteria(Column.getColumn("ServiceActionConfig", "SERVICEACTIONID"), actionID, QueryConstants.EQUAL);
            DataObject dObj = DBUtilities.getInstance().getRows("ServiceActionConfig", crit);
            Criteria urlParams = new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_TYPE"), "url_params", QueryConstants.EQUAL);
            Iterator itr1 = dObj.getRows("ServiceActionConfig", urlParams);
            outputJson.put("url_params", getJSONForServiceActionReqConfig(itr1, encryptMe));

            Criteria requestHeaders = new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_TYPE"), "request_headers", QueryConstants.EQUAL);
            Iterator itr2 = dObj.getRows("ServiceActionConfig", requestHeaders);
            outputJson.put("request_headers", getJSONForServiceActionReqConfig(itr2, encryptMe));

            Criteria requestParams = new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_TYPE"), "request_params", QueryConstants.EQUAL);
            Iterator itr3 = dObj.getRows("ServiceActionConfig", requestParams);
            outputJson.put("request_params", getJSONForServiceActionReqConfig(itr3, encryptMe));

            Criteria authDetails = new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_TYPE"), "auth_details", QueryConstants.EQUAL);
            // Rows typed AuthDetails_Encrypt are merged into auth_details; when encrypted, their
            // encrypt_me path carries AuthDetails_Encrypt as its prefix.
            Criteria authDetails_Encrypt = new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_TYPE"), "AuthDetails_Encrypt", QueryConstants.EQUAL);
            Criteria bindAll = authDetails.or(authDetails_Encrypt);
            Iterator itr4 = dObj.getRows("ServiceActionConfig", bindAll);
            outputJson.put("auth_details", getJSONForServiceActionReqConfig(itr4, encryptMe));

            Criteria responceFormat = new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_TYPE"), "response_format", QueryConstants.EQUAL);
            Iterator itr5 = dObj.getRows("ServiceActionConfig", responceFormat);
            outputJson.put("response_format", getJSONForServiceActionReqConfig(itr5, encryptMe));

            Criteria payloadParams = new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_TYPE"), "payload_params", QueryConstants.EQUAL);
            // The payload_params row holds only the payload type; the data comes from
            // ServiceRequestData and is parsed as a JSON object. Data that is not a JSON object
            // makes the constructor throw, and request_fields is then skipped as well.
            Row row = dObj.getRow("ServiceActionConfig", payloadParams);
            JSONObject request_payload = new JSONObject();
            if (row != null) {
                String serviceRequestData = getServiceRequestData(actionID);
                JSONObject serviceRequestDataJson = new JSONObject(serviceRequestData);
                request_payload.put("type", (String) row.get("PARAM_VALUE"));
                request_payload.put("data", serviceRequestDataJson);
                outputJson.put("request_payload", request_payload);
            } else {
                outputJson.put("request_payload", JSONObject.NULL);
            }

            JSONArray reqFields = getServiceActionFields(actionID, false);
            if (reqFields.length() == 0) {
                outputJson.put("request_fields", JSONObject.NULL);
            } else {
                outputJson.put("request_fields", reqFields);
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception while fetching request_configs for action with ID [{0}] : {1}", new Object[]{actionID, e.getMessage()});
            e.printStackTrace();
        }
        // Added after the try block, so encrypt_me is present even when loading failed partway.
        outputJson.put("encrypt_me", encryptMe);
        return outputJson;
    }

    /**
     * Starts from "", so an exception returns an empty string, while a null lookup result is
     * passed through unchanged; getServiceActionDetails turns that null into JSON null.
     */
    public String getResponseScript(Long actionID) {

        String script = "";
        try {
            Criteria crit = new Criteria(Column.getColumn("ServiceResponseScript", "SERVICEACTIONID"), actionID, QueryConstants.EQUAL);
            script = (String) DBUtilities.getInstance().getResultObject("ServiceResponseScript", crit, "SCRIPT");
            return script;
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception while fetching response_script for action with ID [{0}] : {1}", new Object[]{actionID, e.getMessage()});
            e.printStackTrace();
        }
        return script;
    }

    /**
     * Builds the full action: id, name, and description, where an empty description becomes JSON
     * null. request_configs comes from getServiceActionReqConfigDetails, and response_configs
     * holds the response fields and script. A null DESCRIPTION makes toString throw. Every failure
     * is logged and rethrown.
     */
    public JSONObject getServiceActionDetails(Long actionID) throws Exception {
        logger.log(Level.FINE, "Fetch action with ID [{0}]", actionID);
        JSONObject actionDetails = new JSONObject();
        try {
            Criteria crit = new Criteria(Column.getColumn("ServiceAction", "SERVICEACTIONID"), actionID, QueryConstants.EQUAL);
            DataObject dObj = DBUtilities.getInstance().getRows("ServiceAction", crit);
            Row row = dObj.getRow("ServiceAction");
            actionDetails.put("id", row.get("SERVICEACTIONID"));
            actionDetails.put("name", row.get("ACTIONNAME"));
            Object desc = row.get("DESCRIPTION");
            desc = desc.toString().isEmpty() ? JSONObject.NULL : desc;
            actionDetails.put("description", desc);

            actionDetails.put("request_configs", getServiceActionReqConfigDetails(actionID));
            JSONObject response_configs = new JSONObject();

            JSONArray resFields = getServiceActionFields(actionID, true);
            if (resFields.length() == 0) {
                response_configs.put("response_fields", JSONObject.NULL);
            } else {
                response_configs.put("response_fields", resFields);
            }
            String script = getResponseScript(actionID);
            response_configs.put("response_script", script == null ? JSONObject.NULL : script);
            actionDetails.put("response_configs", response_configs);

            return actionDetails;
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception while fetching action with ID [{0}] : {1}", new Object[]{actionID, e.getMessage()});
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Every action is loaded in full through getServiceActionDetails, so a single action that
     * fails to load fails the whole call.
     */
    public JSONObject getFullServiceData(Long serviceID) throws Exception {
        logger.log(Level.FINE, "Fetch service with ID [{0}]", serviceID);
        JSONObject integrations = getServiceDetails(serviceID);
        ArrayList allActionIDs = getAllActionIDsInAService(serviceID);
        Iterator iter = allActionIDs.iterator();
        JSONArray allActions = new JSONArray();
        while (iter.hasNext()) {
            Long actionID = (Long) iter.next();
            JSONObject action_details = getServiceActionDetails(actionID);
            allActions.put(action_details);
        }
        integrations.put("actions", allActions);
        return integrations;
    }

    /**
     * Builds one entry per service ID, running queries for each service and for each of its
     * actions.
     */
    public JSONArray getAllServicesData() throws Exception {
        logger.log(Level.FINE, "Fetch all services");
        JSONArray integrations = new JSONArray();
        ArrayList allServiceIDs = getAllServiceIDs();
        Iterator iter = allServiceIDs.iterator();
        while (iter.hasNext()) {
            integrations.put(getFullServiceData((Long) iter.next()));
        }
        return integrations;
    }

    /**
     * A database error is logged and reported as false, the same as a missing service.
     */
    public Boolean hasService(Long serviceID) {

        try {
            Criteria crit = new Criteria(Column.getColumn("Services", "SERVICEID"), serviceID, QueryConstants.EQUAL);
            DataObject dObj = DBUtilities.getInstance().getRows("Services", crit);
            return !(dObj == null || dObj.isEmpty());
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception while checking existence of service with ID [{0}] : {1}", new Object[]{serviceID, e.getMessage()});
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Deletes by the Services criterion alone; errors are logged and swallowed, so nothing is
     * thrown to the caller.
     */
    public void deleteService(Long serviceID) throws JSONException {
        logger.log(Level.INFO, "Deleting service with ID [{0}]", serviceID);
        try {
            Criteria crit = new Criteria(Column.getColumn("Services", "SERVICEID"), serviceID, QueryConstants.EQUAL);
            ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception while deleting service with ID [{0}] : {1}", new Object[]{serviceID, e.getMessage()});
            e.printStackTrace();
        }
    }

    /**
     * A database error is logged and reported as false, the same as a missing action.
     */
    public Boolean hasServiceAction(Long actionID) {

        try {
            Criteria crit = new Criteria(Column.getColumn("ServiceAction", "SERVICEACTIONID"), actionID, QueryConstants.EQUAL);
            DataObject dObj = DBUtilities.getInstance().getRows("ServiceAction", crit);
            return !(dObj == null || dObj.isEmpty());
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception while checking existence of action with ID [{0}] : {1}", new Object[]{actionID, e.getMessage()});
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Deletes the ServiceAction row by ID; errors are logged and swallowed, so nothing is thrown
     * even though the method declares Exception.
     */
    public void deleteServiceAction(Long actionID) throws Exception {
        logger.log(Level.INFO, "Deleting action with ID [{0}]", actionID);
        try {
            Criteria crit = new Criteria(Column.getColumn("ServiceAction", "SERVICEACTIONID"), actionID, QueryConstants.EQUAL);
            ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception while deleting action with ID [{0}] : {1}", new Object[]{actionID, e.getMessage()});
            e.printStackTrace();
        }
    }
}
