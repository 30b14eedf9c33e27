/*
 * Builds status message forms (a status type, a message key and optional parameters) and attaches
 * them to a request attribute named "StatusMessage" or to an API form under an entity id. It then
 * renders the collected forms as JSON. The status type map is filled only by the first getInstance
 * call, so constructMSGForm and the exception builders, which use the static instance, depend on
 * getInstance having run. For JSON output, error codes are read from a properties file once per
 * call, and each entity's list of forms becomes one object whose overall status is picked by
 * priority.
 */
package com.calvodex.supportcenter.apiv2.util;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.supportcenter.apiv2.form.APIV2Form;
import com.calvodex.supportcenter.apiv2.form.BaseForm;
import com.calvodex.supportcenter.apiv2.form.StatusMessageForm;
import com.calvodex.supportcenter.apiv2.framework.RequestWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageUtil {
    private static Logger logger = Logger.getLogger(MessageUtil.class.getName());

    private static MessageUtil messageUtil = null;

    /**
     * Maps the short words "error", "warning", "info" and "success" to internal status names. Any
     * other word, including a different case, maps to null.
     */
    private static HashMap typeMap = null;

    /**
     * Creates the single instance and fills typeMap together, once. Being synchronized keeps two
     * first callers from each building them.
     */
    public static synchronized MessageUtil getInstance() {
        if (messageUtil == null) {
            messageUtil = new MessageUtil();

            typeMap = new HashMap();
            typeMap.put("error", "operation_failed");
            typeMap.put("warning", "operation_warning");
            typeMap.put("info", "operation_info");
            typeMap.put("success", "operation_success");
        }

        return messageUtil;
    }

    public StatusMessageForm constructMSGForm(String type, String messageKey)
            throws Exception {

        return constructMSGForm(type, messageKey, (Object[]) null, (List) null);
    }

    public StatusMessageForm constructMSGForm(String type, String messageKey,
            Object[] concatParams) throws Exception {

        return constructMSGForm(type, messageKey, concatParams, (List) null);
    }

    public StatusMessageForm constructMSGForm(String type, String messageKey,
            List paramsList) throws Exception {

        return constructMSGForm(type, messageKey, (Object[]) null, paramsList);
    }

    /**
     * Resolves the short type through typeMap. For example, "warning" gives "operation_warning"
     * and an unknown type gives a null status type. The shorter overloads pass null for whichever
     * parameter form they lack.
     */
    public StatusMessageForm constructMSGForm(String type, String messageKey,
            Object[] concatParams, List paramsList) throws Exception {
        StatusMessageForm statusMSGForm = new StatusMessageForm();
        statusMSGForm.setMessageKey(messageKey);
        statusMSGForm.setStatusType((String) typeMap.get(type));
        statusMSGForm.setConcatParams(concatParams);
        statusMSGForm.setParamsList(paramsList);

        return statusMSGForm;
    }

    public void constructUnExpectedEror(RequestWrapper request)
            throws Exception {

        request.setAttribute("StatusMessage", constructMSGForm("error",
                "sdp.robo.messages.errorunknown"));
    }

    /**
     * The first form is stored as-is. A second one replaces it with an ArrayList holding both, and
     * later forms are added to that list, so callers reading the attribute must accept either a
     * single form or a list.
     */
    public void appendMessageForm(RequestWrapper request,
            StatusMessageForm msgForm) {

        if (request.getAttribute("StatusMessage") == null) {

            request.setAttribute("StatusMessage", msgForm);
        } else if (request.getAttribute("StatusMessage") instanceof ArrayList) {

            ((ArrayList) request.getAttribute("StatusMessage")).add(msgForm);
        } else {

            ArrayList list = new ArrayList();
            list.add(request.getAttribute("StatusMessage"));
            list.add(msgForm);

            request.setAttribute("StatusMessage", list);
        }
    }

    /**
     * Overwrites any message already on the request, unlike appendMessageForm.
     */
    public void setErorrMessageForm(RequestWrapper request,
            StatusMessageForm msgForm) throws Exception {
        request.setAttribute("StatusMessage",msgForm);

    }

    public void loadMessageFromForm(RequestWrapper request, BaseForm form)
            throws Exception {

        // A form without a status message leaves any existing request attribute untouched.
        if (form.getStatusMSG() != null) {
            request.setAttribute("StatusMessage", form.getStatusMSG());
        }
    }

    /**
     * An APIV2Exception that carries a form is recorded under entity "0". Any other exception gets
     * a stack trace and a generic error under "0". An APIV2Exception without a form adds nothing.
     */
    public void handleAPIV2Exception(APIV2Form apiForm, Exception exp)
            throws Exception {
        if (exp instanceof APIV2Exception
                && ((APIV2Exception) exp).getStatusMessageForm() != null) {
            apiForm.addOperationStatus("0",
                    ((APIV2Exception) exp).getStatusMessageForm());
        } else if (!(exp instanceof APIV2Exception)) {
            exp.printStackTrace();

            apiForm.addOperationStatus("0", this.constructMSGForm("error",
                    "scp.common.errorprocessing"));
        }
    }

    public void handleAPIV2Exception(RequestWrapper request, Exception exp)
            throws Exception {
        // The exception's form replaces the attribute as-is, even when it is null. Non-API
        // exceptions get the generic unknown-error message.
        if (exp instanceof APIV2Exception) {
            this.setErorrMessageForm(request,
                    ((APIV2Exception) exp).getStatusMessageForm());
        } else {
            this.constructUnExpectedEror(request);
        }
    }

    public APIV2Exception constructSDException(String msgKey) throws Exception {
        APIV2Exception sde = new APIV2Exception();
        // Goes through the static instance, so getInstance must have been called first.
        sde.setStatusMessageForm(messageUtil.constructMSGForm("error", msgKey));
        return sde;

    }

    public APIV2Exception constructSDException(String msgKey, List paramsList)
            throws Exception {
        APIV2Exception sde = new APIV2Exception();
        sde.setStatusMessageForm(messageUtil.constructMSGForm("error", msgKey,
                (Object[]) null, paramsList));
        return sde;
    }

    public APIV2Exception constructNotAuthorizedSDException() throws Exception {
        APIV2Exception sde = new APIV2Exception();
        sde.setStatusMessageForm(messageUtil.constructMSGForm("error",
                "scp.common.unauthorised.error.msg"));
        return sde;
    }

    /**
     * Priority is failed, then warning, then info. For example, ["operation_info",
     * "operation_failed"] gives "operation_failed", and an empty list or one with only unknown
     * types gives "operation_success".
     */
    public String getStatusTypeBasedOnPriority(List statusTypes) {
        if (statusTypes.contains("operation_failed")) {
            return "operation_failed";
        }
        if (statusTypes.contains("operation_warning")) {
            return "operation_warning";
        }
        if (statusTypes.contains("operation_info")) {
            return "operation_info";
        }
        return "operation_success";
    }

    /*
     * This maps the message status defined in the server to status name that
     * should be displayed in the API ( json status should be Success, Failed etc.
     * but internally we use operation_failed, operation_success etc.)
     */
    private Map getOperationToAPIDisplayNames() throws Exception {
        // A fresh map on every call. getStatusJson calls this once per entity.
        Map operationResultToStatusType = new HashMap();
        operationResultToStatusType.put("operation_success", "Success");
        operationResultToStatusType.put("operation_failed", "Failed");
        operationResultToStatusType.put("operation_info", "Info");
        operationResultToStatusType.put("operation_warning", "Warning");

        return operationResultToStatusType;
    }

    /**
     * Reads root/server/default/conf/APIV2ErrorCodes.properties, with message keys mapped to
     * status codes. If opening or loading fails, it logs the error and returns an empty map, so
     * messages are sent without a "statuscode". A failure in close() inside the finally block
     * still propagates.
     */
    private Map getApiErrorCodesMap() throws Exception {
        FileInputStream fipStream = null;
        try {
            fipStream = new FileInputStream(SDDataManager.getInstance()
                    .getRootDir()
                    + File.separator
                    + "server"
                    + File.separator
                    + "default"
                    + File.separator
                    + "conf" + File.separator + "APIV2ErrorCodes.properties");
            Properties errorCodeProperties = new Properties();
            errorCodeProperties.load(fipStream);
            return new HashMap(errorCodeProperties);
        } catch (Exception ex) {
            logger
                    .log(
                            Level.SEVERE,
                            "Exception when trying to close file input stream when getting error codes map",
                            ex);
        } finally {
            if (fipStream != null) {
                fipStream.close();
            }
        }
        return new HashMap();
    }

    /**
     * Builds one JSON object per entity id, each with a new bundle for the user's locale. With
     * exactly one entity, the bare object is returned; otherwise a JSONArray is returned, which is
     * empty when there are no entities.
     */
    public Object getStatusMessagesAsJson(APIV2Form apiForm) throws Exception {
        Map statusMessages = apiForm.getOperationalStatus();
        Long userId = apiForm.getUserId();
        JSONArray returnArray = new JSONArray();
        Map errorCodes = this.getApiErrorCodesMap();
        for (Iterator iter = statusMessages.keySet().iterator(); iter.hasNext();) {
            String entityID = (String) iter.next();
            JSONObject json = this.getStatusJson(entityID, (List) statusMessages.get(entityID),
                    errorCodes, (new SDResourceBundle(userId)));
            returnArray.put(json);
        }
        if (returnArray.length() == 1) {
            return returnArray.get(0);
        } else {
            return returnArray;
        }
    }

    /**
     * Each form becomes an ordered map of display type, localized message and, when its key is in
     * errorCodes, a status code. The forms' types then decide the object's overall "status".
     */
    public JSONObject getStatusJson(String entityID, List statusList,
            Map errorCodes, SDResourceBundle bnd) throws Exception {

        List statusTypesList = new ArrayList();
        Map operationTypeToDisplayName = this.getOperationToAPIDisplayNames();
        List statusMessagesList = new LinkedList();
        for (Object statusObj : statusList) {
            StatusMessageForm statusForm = (StatusMessageForm) statusObj;
            statusTypesList.add(statusForm.getStatusType());
            Map statusMessageMap = new LinkedHashMap();
            statusMessageMap.put("type", operationTypeToDisplayName
                    .get(statusForm.getStatusType()));
            statusMessageMap.put("message", statusForm.getMSGi8nValue(bnd));
            if (errorCodes.containsKey(statusForm.getMessageKey())) {
                statusMessageMap.put("statuscode", errorCodes.get(statusForm
                        .getMessageKey()));
            }
            statusMessagesList.add(statusMessageMap);
        }

        String mainStatusType = this
                .getStatusTypeBasedOnPriority(statusTypesList);
        JSONObject resultObj = new JSONObject();
        // Only numeric ids other than "0" are emitted. For example, "42" adds "id", while "0" (the
        // entity used for general errors) or "abc" does not.
        if (!"0".equals(entityID) && entityID.matches("\\d+")) { //No I18N
            resultObj.put("id", entityID);
        }
        // A status type outside the display map yields a null display name here.
        resultObj.put("status", (String) operationTypeToDisplayName.get(mainStatusType));
        resultObj.put("messages", statusMessagesList);

        return resultObj;
    }

    /**
     * The checks follow the same priority as getStatusTypeBasedOnPriority, not numeric order. A
     * list with warning and info returns 3, and an empty list returns 0.
     */
    public int getStatusTypeCodeBasedOnPriority(List statusTypes) {
        if (statusTypes.contains("operation_failed")) {
            return 1;
        }
        if (statusTypes.contains("operation_warning")) {
            return 3;
        }
        if (statusTypes.contains("operation_info")) {
            return 2;
        }
        return 0;
    }

    public APIV2Exception getAPIV2Exception(String messageKey, String param1,
            String param2) throws Exception {
        // Null parameters are skipped, so with param1 null and param2 set, param2 becomes the
        // first parameter.
        List paramsList = new LinkedList();
        if (param1 != null) {
            paramsList.add(param1);
        }
        if (param2 != null) {
            paramsList.add(param2);
        }
        // The exception text is the same for every message key; only the attached form varies.
        APIV2Exception sde = new APIV2Exception("attachmentid not found");
        sde.setStatusMessageForm(MessageUtil.getInstance().constructMSGForm("error", messageKey,
                paramsList));
        return sde;
    }

    /**
     * Locale strings in "lang_COUNTRY" form, such as "en_US", become Locale("en", "US"). A null
     * value, "en" or a three-part string keeps the JVM default locale.
     */
    private ResourceBundle getSDResourcesBundleObject(Long userId) throws Exception {
        String localeString = ResourcesUtil.getInstance().getUserLocale(userId);
        Locale locale = Locale.getDefault();
        if (localeString != null) {
            String[] tmpLocale = localeString.split("_");
            if (tmpLocale.length == 2) {
                locale = new Locale(tmpLocale[0], tmpLocale[1]);
            }
        }
        return ResourcesUtil.getInstance().getResourceBundle(locale);
    }
}
