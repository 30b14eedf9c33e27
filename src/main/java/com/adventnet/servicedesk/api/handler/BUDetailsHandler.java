/*
 * Serves the business-unit API actions chosen by the "action" entry of the request map: listing
 * the caller's business units, switching the active one, and returning per-unit data such as
 * filters, field lists, recent items and request summaries. A single shared handler reads the
 * caller's id, permitted department ids and response format from the map. For most data actions it
 * resolves a business unit from a request parameter, checks that the caller belongs to it and
 * holds the needed permission, and then renders the result through APIResponse. Every failure is
 * written to the response through APIError and the method returns, so at most one response is
 * produced.
 */
package com.adventnet.servicedesk.api.handler;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.api.APIErrMsg;
import com.adventnet.servicedesk.api.APIError;
import com.adventnet.servicedesk.api.APIResponse;
import com.adventnet.servicedesk.api.APIUtil;
import com.adventnet.servicedesk.api.MethodHandler;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The Handlers methods for listing and managing businessunits
 *
 */
public class BUDetailsHandler implements MethodHandler {

    /**
     * Instance field, but the handler is a shared singleton, so any state kept here would be seen
     * by every request.
     */
    Logger logger = Logger.getLogger(BUDetailsHandler.class.getName());
    /**
     * Created eagerly and returned by getInstance; handleMethod keeps all per-call data in locals
     * so this one object can serve concurrent calls.
     */
    private static MethodHandler instance = new BUDetailsHandler();
    
    public static MethodHandler getInstance() {
        return instance;
    }

    @Override
    public void handleMethod(Map struct, HttpServletRequest request, HttpServletResponse response) {
        // The map supplies resp-format, action, userID and departmentIDs, a Vector of Long ids
        // that the membership checks below test with contains.
        String respFormat = (String) struct.get("resp-format");
        String action = (String) struct.get("action");
        Long userID = (Long) struct.get("userID");

        logger.log(Level.INFO, "userID " + userID);
        logger.log(Level.INFO, "action " + action);

        Vector departmentIDs = (Vector) struct.get("departmentIDs");
        logger.log(Level.INFO, "departmentIDs " + departmentIDs);
        // The scpnativeapp header only changes the getBUINFO path, where it narrows the list to
        // units with ViewRequests permission.
        String isFromApp = request.getHeader("scpnativeapp");
        if ("getBUINFO".equals(action)) {
            LinkedHashMap buHash = new LinkedHashMap();
            try {
                // Map of department id to name for the user, used both as the full answer and as
                // the name lookup for the filtered app answer.
                LinkedHashMap depIDs = ServiceDeskUtil.getInstance().getSrepActiveDepartmentFromUserID1(userID);
                //ViewRequests permission for BU validation in APP.
                if (isFromApp != null && "true".equals(isFromApp)) {
                    // The map's keys are copied into a Vector because
                    // APIUtil.getDepartmentsForRole takes and returns one.
                    Vector depts = new Vector();
                    Set keys = depIDs.keySet();
                    for(Iterator it = keys.iterator();it.hasNext();) {
                        depts.add((Long)it.next());
                    }
                    depts = APIUtil.getDepartmentsForRole(userID, "ViewRequests", depts);
                    if (depts.size() > 0) {
                        for (int i = 0; i < depts.size(); i++) {
                            Long id = (Long) depts.get(i);
                            String name = (String) depIDs.get(id);
                            // In the app path keys are id strings and names come from depIDs; an
                            // id that depIDs lacks would map to null.
                            buHash.put(id.toString(), name);
                        }
                    }
                } else {
                    // Outside the app, the service's map is sent as it is, with no role filtering.
                    buHash = depIDs;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while building the list yields a generic DB error instead of a
                // partial list.
                APIError.getInst(respFormat).DBErr(null, request, response, APIErrMsg.GenErr());
                return;
            }
            APIResponse.getInst().ShowBUListDetails(null, request, response, buHash, respFormat, "BusinessUnits");
        } else if ("changeBusinessUnit".equals(action)) { //No I18n
            try {
                String departmentName = request.getParameter("businessUnit");
                logger.log(Level.INFO, "departmentName " + departmentName);
                // A missing or blank businessUnit parameter is a malformed call, not an unknown
                // unit.
                if (departmentName == null || "".equals(departmentName.trim())) {
                    APIError.getInst(respFormat).BadURIErr(struct, request, response, APIErrMsg.BadURIErrMsg());
                    return;
                }
                // The name is tried as given first, then again as converted by
                // APIUtil.getUTFString; only when both fail is NoSuchDepartment returned.
                Long departmentID = APIUtil.getDepartmentID(departmentName);
                if (departmentID == null) {
                    departmentName = APIUtil.getUTFString(departmentName);
                    departmentID = APIUtil.getDepartmentID(departmentName);
                    if (departmentID == null) {
                        APIError.getInst(respFormat).NoSuchDepartmentError(struct, request, response, APIErrMsg.NoSuchDepartment());
                        return;
                    }
                }
                // Only a unit in the caller's departmentIDs may become active; otherwise the
                // permission error quotes the name as the caller sent it.
                if (departmentIDs.contains(departmentID)) {
                    ServiceDeskUtil.getInstance().changeBusinessUnit(userID, departmentID);
                    Hashtable buHash = new Hashtable();
                    Vector userRoleVec = ServiceDeskUtil.getInstance().getUserRolesAndSubRoles(userID, departmentID);
                    // The name is read back from the id so the response carries the stored name,
                    // not the caller's spelling.
                    departmentName = ServiceDeskUtil.getInstance().getDepartmentName(departmentID);
                    String cost_unit = ServiceDeskUtil.getInstance().getDefaultCurrency();
                    // With no configured default currency the response falls back to "$".
                    if (cost_unit == null) {
                        cost_unit = "$"; //No I18N
                    }
                    buHash.put("DepartmentID", departmentID.toString()); //No I18N
                    buHash.put("DepartmentName", departmentName); //No I18N
                    buHash.put("DepartmentCurrency", cost_unit); //No I18N
                    // Roles and sub-roles are read for the new unit after the switch, so the
                    // client gets the permissions that now apply.
                    buHash.put("permissions", userRoleVec); //No I18N
                    APIResponse.getInst().ShowChangeBUDetails(struct, request, response, buHash, respFormat);
                } else {
                    APIError.getInst(respFormat).UnSupportedOpErr(struct, request, response, APIErrMsg.DepartmentAddPermissionDenied(departmentName));
                }
                return;
            } catch (Exception e) {
                e.printStackTrace();
                APIError.getInst(respFormat).DBErr(struct, request, response, APIErrMsg.GenErr());
                return;
            }
        } else if ("getRecentItems".equals(action) || "getFieldList".equals(action) || "getRequestFilters".equals(action) || "getRequestSummary".equals(action) || "getMyRequestSummary".equals(action) || "getSCPBuildNumber".equals(action) || "getSolutionFilters".equals(action) || "getAccountFilters".equals(action) || "contact_filters".equals(action)) {
            try {
                // The build number does not depend on any business unit, so it is answered before
                // department resolution and membership checks.
                if ("getSCPBuildNumber".equals(action)) {
                    String bNum = SDDataManager.getInstance().getBuildNumber();
                    Hashtable fieldMap = new Hashtable();
                    fieldMap.put("buildNumber", bNum); //no I18N
                    APIResponse.getInst().ShowFieldListDetails(struct, request, response, fieldMap, respFormat);
                    return;
                }

                Long departmentID = null;
                String departmentName = request.getParameter("businessUnit");
                // contact_filters takes its unit from business_unit instead of businessUnit.
                if ("contact_filters".equals(action)) {
                    departmentName = request.getParameter("business_unit");
                }
                if (departmentName != null && !"".equals(departmentName.trim())) {
                    departmentID = APIUtil.getDepartmentID(departmentName);
                    if (departmentID == null) {
                        departmentName = APIUtil.getUTFString(departmentName);
                        departmentID = APIUtil.getDepartmentID(departmentName);
                    }
                }
                // With no resolved id, a caller with exactly one unit gets that unit:
                // departmentIDs [5] and no parameter gives departmentID 5. This also happens when
                // a given name matched nothing. With two or more units, an unmatched name gives
                // NoSuchDepartment and an absent name gives BadURI.
                if (departmentID == null) {
                    if (departmentIDs != null && departmentIDs.size() == 1) {
                        departmentID = (Long) departmentIDs.get(0);
                    } else {
                        if (departmentName != null && !departmentName.trim().equals("")) {//a business unit name was given but matches no business unit
                            APIError.getInst(respFormat).NoSuchDepartmentError(struct, request, response, APIErrMsg.NoSuchDepartment());
                        } else {
                            APIError.getInst(respFormat).BadURIErr(struct, request, response, "Business unit is not provided.");
                        }
                        return;
                    }
                }

                // The resolved id, even one taken from a valid name, must be in the caller's
                // departmentIDs; a null list denies every unit.
                if (departmentIDs == null || !departmentIDs.contains(departmentID)) {
                    if ("contact_filters".equals(action)) {
                        String err = "You do not have permission in the Business Unit [" + departmentName + "] "; //no I18N
                        APIError.getInst(respFormat).UnSupportedOpErr(struct, request, response, err);
                    } else {
                        APIError.getInst(respFormat).UnSupportedOpErr(struct, request, response, APIErrMsg.DepartmentAddPermissionDenied(departmentName));
                    }
                    return;
                }

                if ("getFieldList".equals(action)) {
                    String fieldName = request.getParameter("fieldName");
                    // The field name is converted before the blank check, so the check applies to
                    // the converted value.
                    fieldName = APIUtil.getUTFString(fieldName);
                    if (fieldName == null || "".equals(fieldName.trim())) {
                        APIError.getInst(respFormat).BadURIErr(struct, request, response, APIErrMsg.BadURIErrMsg());
                        return;
                    }
                    try {
                        Hashtable fieldMap = APIUtil.getFieldMap(userID, fieldName, departmentID, request);
                        APIResponse.getInst().ShowFieldListDetails(struct, request, response, fieldMap, respFormat);
                    } catch (ServiceDeskException sde) {
                        // ServiceDeskException from getFieldMap is reported as a bad URI with its
                        // own message; other exceptions reach the outer DB error handler.
                        APIError.getInst(respFormat).BadURIErr(struct, request, response, sde.getMessage());
                        return;
                    }
                } //No I18N
                else if ("getSolutionFilters".equals(action)) {

                    // The solution, account and contact filter branches each check their own
                    // permission and then call getModuleFilters, differing only in the permission
                    // name and module number passed.
                    if (!APIUtil.isUserPermitted(userID, departmentID, "ViewSolutions")) {
                        logger.log(Level.INFO, "User does not have permission to view solutions in businessunit " + departmentID);
                        APIError.getInst(respFormat).PermissionDeniedErr(struct, request, response, APIErrMsg.PermissionDenied());
                        return;
                    }
                    String language = request.getParameter("language");
                    language = APIUtil.getUTFString(language);
                    HashMap map = APIUtil.getModuleFilters(userID, new Long(11), departmentID, language);
                    APIResponse.getInst().ShowBUListDetails(struct, request, response, map, respFormat, "Filters");
                    return;
                } //No I18N
                else if ("getAccountFilters".equals(action)) {

                    if (!APIUtil.isUserPermitted(userID, departmentID, "ViewAccounts")) {
                        logger.log(Level.INFO, "User does not have permission to view accounts in businessunit {0} ", departmentID);
                        APIError.getInst(respFormat).PermissionDeniedErr(struct, request, response, APIErrMsg.PermissionDenied());
                        return;
                    }
                    String language = request.getParameter("language");
                    language = APIUtil.getUTFString(language);
                    HashMap map = APIUtil.getModuleFilters(userID, new Long(8), departmentID, language);
                    APIResponse.getInst().ShowBUListDetails(struct, request, response, map, respFormat, "Filters");
                    return;
                } //No I18N
                else if ("contact_filters".equals(action)) {

                    if (!APIUtil.isUserPermitted(userID, departmentID, "ViewAccounts")) {
                        logger.log(Level.INFO, "User does not have permission to view contacts in businessunit {0} ", departmentID);
                        APIError.getInst(respFormat).PermissionDeniedErr(struct, request, response, APIErrMsg.PermissionDenied());
                        return;
                    }
                    String language = request.getParameter("language");
                    language = APIUtil.getUTFString(language);
                    HashMap map = APIUtil.getModuleFilters(userID, new Long(9), departmentID, language);
                    APIResponse.getInst().ShowBUListDetails(struct, request, response, map, respFormat, "Filters");
                    return;
                }

                // The remaining request actions all need ViewRequests in the resolved unit;
                // without it a permission error is returned.
                if (APIUtil.isUserPermitted(userID, departmentID, "ViewRequests")) {
                    if ("getRecentItems".equals(action)) {
                        HashMap recHash = APIUtil.getRecentItems(userID, departmentID, "Request", request);
                        APIResponse.getInst().ShowRecentItemDetails(struct, request, response, recHash, respFormat);
                        return;
                    } //No I18N
                    else if ("getRequestFilters".equals(action)) {
                        String language = request.getParameter("language");
                        language = APIUtil.getUTFString(language);
                        HashMap map = APIUtil.getModuleFilters(userID, new Long(1), departmentID, language);
                        APIResponse.getInst().ShowBUListDetails(struct, request, response, map, respFormat, "Filters");
                        return;
                    } //No I18N
                    else if ("getRequestSummary".equals(action)) {
                        // A null user id asks for counts across the whole unit;
                        // getMyRequestSummary passes the caller's id instead.
                        Vector woVector = APIUtil.getRequestOverViewCount(departmentID, null);
                        APIResponse.getInst().ShowRequests(struct, request, response, woVector, respFormat);
                        return;
                    } //No I18N
                    else if ("getMyRequestSummary".equals(action)) {
                        Vector woVector = APIUtil.getRequestOverViewCount(departmentID, userID);
                        APIResponse.getInst().ShowRequests(struct, request, response, woVector, respFormat);
                        return;
                    }
                } else {
                    logger.log(Level.INFO, "User does not have permission to view request in businessunit " + departmentID);
                    APIError.getInst(respFormat).PermissionDeniedErr(struct, request, response, APIErrMsg.PermissionDenied());
                    return;
                }
            } catch (Exception e) {
                // Any unexpected exception in these actions ends as a generic DB error.
                e.printStackTrace();
                APIError.getInst(respFormat).DBErr(struct, request, response, APIErrMsg.GenErr());
            }
        }
    }
}
