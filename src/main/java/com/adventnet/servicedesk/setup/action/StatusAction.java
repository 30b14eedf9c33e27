/*
 * Handles the admin screen for request statuses in one Struts action: it lists statuses and lets
 * the user add, edit, update and delete them. Each call reads the "action" request parameter and
 * runs the matching branch. Writes go through ResourcesUtil's persistence handle, and then
 * setForStatus rebuilds the list model in request attributes. Add, update and delete each send an
 * outcome map (operation 1, 2 or 3, typeOfInfo 1 for failure or 2 for success) to
 * createMsgNPopulateErrorLog before forwarding to statusListPage. Changing the stop-clock flag of
 * a status also holds or unholds every work order in that status and writes a history row for each
 * one.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.io.PrintWriter;
import java.net.URLDecoder;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Struts 1 shares one action instance across requests, so all per-request data lives in locals and
 * request attributes, never in fields.
 */
public class StatusAction extends Action {

    private static Logger logger = Logger.getLogger(StatusAction.class.getName());

    private ServiceDeskUtil sdUtil = null;

    public StatusAction() throws Exception {
        sdUtil = ServiceDeskUtil.getInstance();
    }

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        logger.log(Level.INFO, "Inside StatusAction ......... ");
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));

        String action = request.getParameter("action");
        String scpConfigDept = request.getParameter("SCPConfigDept");

        Long departmentID = null;
        String errSubModule = "Status";
        String moduleOfMsg = "";
        // When SCPConfigDept is "true", the global configuration department is used and the task
        // attribute changes. "Global " is added to the log message label. Any other value,
        // including a missing parameter, uses the user's own department.
        if ("true".equals(scpConfigDept)) {
            departmentID = ServiceDeskUtil.getInstance().getSCPConfigDeptID(request);
            request.setAttribute("task", "status_defaultconfig");
            errSubModule = "Global Status";
            moduleOfMsg = "Global ";
        } else {
            departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
            request.setAttribute("task", "status");
        }

        logger.log(Level.INFO, "Action is " + action);

        // showStatus only loads the list. A loading failure is logged, and the page is still shown
        // without a statusModel attribute.
        if ("showStatus".equals(action)) {
            try {

                setForStatus(request, scpConfigDept);
            } catch (Exception dae) {
                logger.log(Level.SEVERE, " Exception while setting values for the Status list page in the method setForStatus." + dae);
            }
            return mapping.findForward("statusPage");
        } else if ("saveStatus".equals(action)) {

            // typeInfo stays 1 (failure) unless the persistence add completes, and then it becomes
            // 2. It is logged as typeOfInfo and also decides whether the success message is shown.
            int typeInfo = 1;
            String cause = "Not Defined";
            Integer statusId = null;
            String statusName = null;
            String errorType = "Success";
            String statusDescription = null;
            // statusName and statusDescription are taken from the raw query string and URL-decoded
            // as UTF-8, not read with getParameter. A pair counts when its text starts with the
            // key. If a key appears more than once, the last match wins.
            String[] str = request.getQueryString().split("&");
            for (int i = 0; i < str.length; i++) {

                if (str[i].startsWith("statusName")) {
                    statusName = URLDecoder.decode(str[i].split("=", 2)[1], "UTF-8");
                } else if (str[i].startsWith("statusDescription")) {
                    statusDescription = URLDecoder.decode(str[i].split("=", 2)[1], "UTF-8");
                }
            }
            String pending = request.getParameter("isPending");
            // new Boolean(String) is true only for "true" in any letter case. A missing parameter
            // (null) gives false.
            Boolean isPending = new Boolean(pending);
            String checkStopClock = request.getParameter("stopClock");
            Boolean stopClock = new Boolean(checkStopClock);
            // Without a department nothing is saved. A failure message is queued, errorType
            // becomes Exception, and typeInfo stays 1.
            if (departmentID != null) {
                try {
                    DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                    Row r_status = new Row("StatusDefinition");
                    r_status.set("STATUSNAME", statusName);
                    // INTERNALNAME gets the same value as the display name. isDefaultStatus later
                    // matches on this internal name, so a status saved under one of the four
                    // reserved names counts as a default.
                    r_status.set("INTERNALNAME", statusName);
                    r_status.set("STATUSDESCRIPTION", statusDescription);
                    r_status.set("ISPENDING", isPending);
                    r_status.set("STATUSSTOPCLOCK", stopClock);
                    //Set the department id of the added status 
                    r_status.set("DEPARTMENTID", departmentID);
                    dobj1.addRow(r_status);

                    ResourcesUtil.getInstance().getPersistenceRemote().add(dobj1);
                    typeInfo = 2;
                } catch (DataAccessException dae) {
                    // Each message is a localized template whose argument is the localized word
                    // for "status". AdminUtil.handleException receives the table together with the
                    // error code of the exception.
                    Hashtable<String, String> ht = new Hashtable<String, String>();
                    ht.put("ER_DUP_ENTRY", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.duplicate"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.status")));
                    ht.put("ER_NO_REFERENCED_ROW", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.noreference"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.status")));
                    ht.put("ER_BAD_NULL_ERROR", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.nullvalue"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.status")));
                    ht.put("Default_Message", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.status")));
                    AdminUtil.handleException(dae.getErrorCode(), request, ht);
                    errorType = "Exception";
                    cause = dae.toString();
                    logger.log(Level.INFO, "Exception while adding the status details " + dae);
                } catch (Exception e) {
                    cause = e.toString();
                    logger.log(Level.SEVERE, " Exception while Saving the Status Details." + e);
                    ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.status")), true);
                    errorType = "Exception";
                    cause = e.toString();
                }
            } else {
                cause = "Department was not set for the user hence the status was not saved";
                logger.log(Level.SEVERE, "Department was not set for the user hence the status was not saved");
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.status.failure.department.empty"), false);
                errorType = "Exception";
                cause = "Department was not set for the user hence the status was not saved";
            }
            // The list is reloaded after both success and failure, so the list page always has a
            // fresh model. A failed reload also sets errorType to Exception, even after a
            // successful add.
            try {

                setForStatus(request, scpConfigDept);
            } catch (Exception dae) {
                logger.log(Level.SEVERE, " Exception while setting values for the Status list page in the method setForStatus." + dae);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.status.failure.fetch.statuslist"), false);
                errorType = "Exception";
            }
            // The success message is added only after the reload, and only if the add itself
            // completed.
            if (typeInfo == 2) {
                ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.success"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.status")));
            }
            request.setAttribute("errorType", errorType);
            // createMsgNPopulateErrorLog reads these keys. "operation" is 1 here for add, and
            // "global" holds either "Global " or an empty string.
            HashMap<String, Object> errMsgMap = new HashMap<String, Object>();
            errMsgMap.put("name", statusName);
            errMsgMap.put("module", "Admin");
            errMsgMap.put("subModule", "Status");
            errMsgMap.put("global", moduleOfMsg);
            errMsgMap.put("probCause", cause);
            errMsgMap.put("operation", 1);
            errMsgMap.put("typeOfInfo", typeInfo);
            ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);

            return mapping.findForward("statusListPage");
        } else if ("editStatus".equals(action)) {

            // editStatus returns plain text for the client instead of forwarding to a page. Any
            // failure in updateFormData, such as a missing status or a non-numeric statusID, makes
            // the body the literal "false".
            String value = null;
            String statusID = request.getParameter("statusID");
            try {
                value = updateFormData(statusID);
            } catch (Exception e) {
                value = "false";
                logger.log(Level.SEVERE, " Exception while fetching the status details." + e);
            }
            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/plain");
            PrintWriter out = response.getWriter();
            out.print(value);
            out.close();
            return mapping.findForward(null);

        } else if ("updateStatus".equals(action)) {

            // Same typeInfo and cause scheme as the add branch. The success message here also
            // requires cause to still be "Not Defined".
            int typeInfo = 1;
            String cause = "Not Defined";
            String errorType = "Success";
            String statusName = null;
            String statusDescription = null;
            String[] str = request.getQueryString().split("&");
            for (int i = 0; i < str.length; i++) {

                if (str[i].startsWith("statusName")) {
                    statusName = URLDecoder.decode(str[i].split("=", 2)[1], "UTF-8");
                } else if (str[i].startsWith("statusDescription")) {
                    statusDescription = URLDecoder.decode(str[i].split("=", 2)[1], "UTF-8");
                }
            }

            // statusID must parse as an integer, because new Integer and new Long below throw
            // NumberFormatException otherwise. That exception is caught by the generic Exception
            // handler.
            String statusID = request.getParameter("statusID");
            String isdeleted = request.getParameter("isDeleted");
            Boolean isDeleted = new Boolean(isdeleted);
            String pending = request.getParameter("isPending");
            Boolean isPending = new Boolean(pending);
            String checkStopClock = request.getParameter("stopClock");
            Boolean stopClock = new Boolean(checkStopClock);

            try {
                // getStatusDetails throws a ServiceDeskException carrying ER_NO_DATA_EXISTS when
                // the ID matches no row. The first catch below maps that code to the localized "no
                // data" message.
                DataObject staDO_before = getStatusDetails(new Integer(statusID));

                DataObject staDO_after = null;
                if (staDO_before.containsTable("StatusDefinition")) {
                    // The old stop-clock value is read before the row is changed, so it can be
                    // compared with the new value after the update.
                    Boolean stopclock_Before = (Boolean) staDO_before.getFirstValue("StatusDefinition", "STATUSSTOPCLOCK");
                    staDO_before.set("StatusDefinition", "STATUSNAME", statusName);
                    // For the four default statuses only the name, description and deleted flag
                    // change. INTERNALNAME and STATUSSTOPCLOCK keep their stored values, which
                    // also keeps isDefaultStatus true for them.
                    if (!isDefaultStatus(new Long(statusID))) {
                        staDO_before.set("StatusDefinition", "INTERNALNAME", statusName);
                        staDO_before.set("StatusDefinition", "STATUSSTOPCLOCK", stopClock);
                    }
                    staDO_before.set("StatusDefinition", "STATUSDESCRIPTION", statusDescription);
                    staDO_before.set("StatusDefinition", "ISDELETED", isDeleted);
                    // typeInfo becomes 2 once the status row is saved. If the work order hold step
                    // below then fails, cause changes, and the check at the end suppresses the
                    // success message.
                    staDO_after = ResourcesUtil.getInstance().getPersistenceRemote().update(staDO_before);
                    typeInfo = 2;
                    // Example: a custom status changes stopClock from false to true. Every work
                    // order in that status is put on hold and gets a REQHOLD history row. A change
                    // from true to false unholds them and writes REQUNHOLD rows. An unchanged flag
                    // skips all of this.
                    if (!isDefaultStatus(new Long(statusID)) && !stopClock.equals(stopclock_Before)) {

                        // The WorkOrder personality is fetched for every work order whose
                        // WorkOrderStates.STATUSID equals this status.
                        Criteria c = new Criteria(new Column("WorkOrderStates", "STATUSID"), new Integer(statusID), QueryConstants.EQUAL);
                        DataObject woDO = ResourcesUtil.getInstance().getPersistenceRemote().getForPersonality("WorkOrder", c);
                        if (!woDO.isEmpty() && woDO.containsTable("WorkOrder")) {
                            logger.log(Level.INFO, "The edited status had some requests");
                            Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
                            // Each hold or unhold call receives the shared woDO. That object is
                            // updated once after the loop, and the history rows are saved just
                            // before it.
                            Iterator<?> iter = woDO.get("WorkOrder", "WORKORDERID");
                            DataObject historyDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();

                            if (stopClock) {
                                logger.log(Level.INFO, "It perform Onhold operation");
                                while (iter.hasNext()) {
                                    Long idwo = (Long) iter.next();
                                    WorkOrderUtil.getInstance().requestHoldOperation(idwo, woDO, "hold", request, statusID);
                                    SetHistory(historyDO, idwo, userID, "REQHOLD", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.StatusAction.edit.stopTimer"));
                                }
                            } else {
                                logger.log(Level.INFO, "It perform the Unhold operation");
                                while (iter.hasNext()) {
                                    Long idwo = (Long) iter.next();
                                    WorkOrderUtil.getInstance().requestHoldOperation(idwo, woDO, "unhold", request, statusID);
                                    SetHistory(historyDO, idwo, userID, "REQUNHOLD", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.StatusAction.edit.startTimer"));
                                }
                            }
                            ResourcesUtil.getInstance().getPersistenceRemote().add(historyDO);
                            ResourcesUtil.getInstance().getPersistenceRemote().update(woDO);
                        }
                    }
                } else {
                    // When the fetched object has no StatusDefinition table, nothing is set. The
                    // object is passed to update unchanged, and typeInfo stays 1.
                    staDO_after = ResourcesUtil.getInstance().getPersistenceRemote().update(staDO_before);
                }
            } catch (ServiceDeskException sde) {
                Hashtable<String, String> ht = new Hashtable<String, String>();
                ht.put("ER_NO_DATA_EXISTS", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.nodata"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.status")));
                ht.put("Default_Message", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.status")));
                AdminUtil.handleException(sde.getErrorCode(), request, ht);
                logger.log(Level.INFO, "ServiceDeskException while updating the status.", sde);
                errorType = "Exception";
                cause = "ServiceDeskException";
            } catch (DataAccessException dae) {
                Hashtable<String, String> ht = new Hashtable<String, String>();
                ht.put("ER_DUP_ENTRY", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.duplicate"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.status")));
                ht.put("ER_NO_REFERENCED_ROW", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.noreference"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.status")));
                ht.put("ER_BAD_NULL_ERROR", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.nullvalue"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.status")));
                ht.put("Default_Message", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.status")));
                AdminUtil.handleException(dae.getErrorCode(), request, ht);
                logger.log(Level.INFO, "DataAccessException while updating the status details ", dae);
                errorType = "Exception";
                cause = "DataAccessException";
            } catch (Exception e) {
                ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.status")), true);
                logger.log(Level.SEVERE, " Exception while updating the Status details." + e);
                errorType = "Exception";
                cause = e.toString();
            }
            try {
                // The list is reloaded whatever the update outcome was. A reload failure turns
                // errorType into Exception but leaves cause unchanged.
                setForStatus(request, scpConfigDept);
            } catch (Exception e) {
                logger.log(Level.SEVERE, " Exception while setting values for the Status list page in the method setForStatus." + e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.status.failure.fetch.statuslist"), false);
                errorType = "Exception";
            }
            // Example: the row update succeeds (typeInfo 2) but holding one work order throws.
            // cause becomes that exception's text, so only the failure message is shown.
            if (typeInfo == 2 && "Not Defined".equals(cause)) {
                ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.success"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.status")));
            }
            request.setAttribute("errorType", errorType);

            HashMap<String, Object> errMsgMap = new HashMap<String, Object>();
            // The update and delete logs also carry the raw statusID string, which the add log
            // cannot have.
            errMsgMap.put("id", statusID);
            errMsgMap.put("name", statusName);
            errMsgMap.put("module", "Admin");
            errMsgMap.put("subModule", "Status");
            errMsgMap.put("global", moduleOfMsg);
            errMsgMap.put("probCause", cause);
            errMsgMap.put("operation", 2);
            errMsgMap.put("typeOfInfo", typeInfo);
            ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);

            return mapping.findForward("statusListPage");
        } else if ("deleteStatus".equals(action)) {
            // In delete, typeInfo becomes 2 only after the hard delete succeeds. The soft-delete
            // fallback below keeps it at 1 and reports errorType as Warning.
            int typeInfo = 1;
            String cause = "Not Defined";
            String statusName = null;
            String errorType = "Success";
            String statusID = request.getParameter("statusID");
            try {
                // Request templates are updated for this status in the department before deletion
                // is tried. This happens even if the delete later falls back to marking the status
                // as deleted.
                WorkOrderUtil.getInstance().updateRequestTemplates(departmentID, "status", statusID);

                // The same criteria drive both the name lookup and the delete, so the logged name
                // belongs to the removed row.
                Criteria crit = new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), new Integer(statusID), QueryConstants.EQUAL);

                // Look up the status name for the log entry before deleting it
                SelectQueryImpl sqi = new SelectQueryImpl(new Table("StatusDefinition"));
                sqi.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID"));
                sqi.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSNAME"));
                sqi.setCriteria(crit);
                RelationalAPI relapi = RelationalAPI.getInstance();
                // The name lookup uses its own connection, which is closed in finally. A lookup
                // failure is only logged, so the delete still goes ahead and the log entry gets a
                // null name.
                Connection conn = relapi.getConnection();
                DataSet ds = null;
                try {
                    ds = relapi.executeQuery(sqi, conn);
                    while (ds.next()) {
                        // Column 2 is STATUSNAME, the second select column. If several rows
                        // matched, the last row's name would be kept.
                        statusName = (String) ds.getValue(2);
                    }
                    ds.close();
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception while getting staus name   {0}", e);
                } finally {
                    try {
                        if (conn != null) {
                            conn.close();
                        }
                    } catch (Exception e) {
                        logger.log(Level.INFO, "Exception while closing connection after getting dept id   {0}", e);
                    }
                }
                ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);
                typeInfo = 2;
                ArrayList<String> tableNames = new ArrayList<String>();
                tableNames.add("StatusDefinition");
                // The cached StatusDefinition data is cleared only after a successful delete, so
                // later cached reads no longer return the removed status.
                CacheManager.getCacheRepository().removeCachedData(tableNames);
                ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.success"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.status")));
            } catch (DataAccessException dae) {
                // The numeric error code is turned into its symbolic name to tell a status that is
                // still referenced apart from other failures.
                String errorStr = ServiceDeskUtil.getInstance().getAdventNetErrorString(dae.getErrorCode());
                if ("ER_ROW_IS_REFERENCED".equals(errorStr)) {
                    // A status that other rows still reference is not removed. Its ISDELETED flag
                    // is set to true instead, and a warning replaces the success message.
                    try {
                        DataObject staDO = getStatusDetails(new Integer(statusID));
                        if (staDO.containsTable("StatusDefinition")) {
                            Row row = staDO.getFirstRow("StatusDefinition");
                            row.set("ISDELETED", new Boolean(true));
                            staDO.updateRow(row);
                            ResourcesUtil.getInstance().getPersistenceRemote().update(staDO);
                        }

                        ServiceDeskUtil.addWarningMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.warning"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.status")));
                        errorType = "Warning";
                        cause = "Status is referenced";
                    } catch (Exception ee) {
                        logger.log(Level.SEVERE, "Exception occurred while marking as deleted status." + ee);
                        ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.status")), true);
                        errorType = "Exception";
                        cause = ee.toString();
                    }
                } else {
                    logger.log(Level.SEVERE, "Data Access Exception occurred while deleting status." + dae);
                    Hashtable<String, String> ht = new Hashtable<String, String>();
                    ht.put("ER_NO_DATA_EXISTS", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.nodata"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.status")));
                    ht.put("Default_Message", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.status")));
                    AdminUtil.handleException(dae.getErrorCode(), request, ht);
                    errorType = "Exception";
                    cause = "Data Access Exception";
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception occurred while deleting status." + e);
                ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.status")), true);
                errorType = "Exception";
                cause = e.toString();
            }
            try {
                setForStatus(request, scpConfigDept);
            } catch (Exception e) {
                logger.log(Level.SEVERE, " Exception while setting values for the Status list page in the method setForStatus." + e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.status.failure.fetch.statuslist"), false);
                errorType = "Exception";
            }
            request.setAttribute("errorType", errorType);
            HashMap<String, Object> errMsgMap = new HashMap<String, Object>();
            errMsgMap.put("id", statusID);
            errMsgMap.put("name", statusName);
            errMsgMap.put("module", "Admin");
            errMsgMap.put("subModule", "Status");
            errMsgMap.put("global", moduleOfMsg);
            errMsgMap.put("probCause", cause);
            // operation 3 marks a delete in the log. typeOfInfo is 2 only after a hard delete.
            errMsgMap.put("operation", 3);
            errMsgMap.put("typeOfInfo", typeInfo);
            ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);

            return mapping.findForward("statusListPage");
        }
        // Any other action value, including a missing one, behaves like showStatus.
        try {
            setForStatus(request, scpConfigDept);
        } catch (Exception dae) {
            logger.log(Level.SEVERE, " Exception while setting values for the Status list page in the method setForStatus." + dae);
        }
        return mapping.findForward("statusPage");
    }

    /**
     * Rebuilds the status list for the same department choice that execute made and stores it as
     * the statusModel attribute. The SCPConfigDept attribute is set only in global configuration
     * mode. Exceptions from the model lookup reach the caller, and every caller catches and logs
     * them.
     */
    private void setForStatus(HttpServletRequest request, String scpConfigDept) throws Exception {

        Long departmentID = null;
        if ("true".equals(scpConfigDept)) {
            departmentID = ServiceDeskUtil.getInstance().getSCPConfigDeptID(request);
            request.setAttribute("SCPConfigDept", "SCPConfigDept");
        } else {
            departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
        }
        logger.log(Level.INFO, "departmentID in setForStatus " + departmentID);

        CVTableModelImpl model = (CVTableModelImpl) AdminSelectQueryUtil.getInstance().setCVTableModelToAdmin("status", departmentID);
        // The list range is set only when a model exists. View options are always set, so the page
        // can show its view controls even when the list failed to load.
        if (model != null) {

            request.setAttribute("statusModel", model);
            AdminUtil.getInstance();
            AdminUtil.setListViewRange(request, model);
        }
        AdminUtil.getInstance();
        AdminUtil.setViewOptionsList(request);
    }

    /**
     * Builds the text that editStatus returns: the name, description, deleted, pending and
     * stop-clock values joined by fixed marker tokens. Null values become the text "null" through
     * string concatenation. Example: status Pending, no description, active, pending, stop clock
     * on gives
     * "Pending&&STATUSDESC&&null&&STATUSISDEL&&false&&STATUSISPENDING&&true&&STATUSSTOPCLOCK&&true".
     * A null in one of the three Boolean columns makes toString throw, and execute then writes
     * "false".
     */
    private String updateFormData(String statusID) throws Exception {
        String value = null;
        String statusName = null;
        String statusDescription = null;
        String isDeleted = null;
        String isPending = null;
        String stopClock = null;
        // getStatusDetails throws on an empty result, so the null defaults are reached only if the
        // object lacks the StatusDefinition table.
        DataObject staDO = getStatusDetails(new Integer(statusID));
        if (staDO.containsTable("StatusDefinition")) {
            statusName = (String) staDO.getFirstValue("StatusDefinition", "STATUSNAME");
            statusDescription = (String) staDO.getFirstValue("StatusDefinition", "STATUSDESCRIPTION");
            isPending = ((Boolean) staDO.getFirstValue("StatusDefinition", "ISPENDING")).toString();
            stopClock = ((Boolean) staDO.getFirstValue("StatusDefinition", "STATUSSTOPCLOCK")).toString();
            isDeleted = ((Boolean) staDO.getFirstValue("StatusDefinition", "ISDELETED")).toString();
        }
        value = statusName + "&&STATUSDESC&&" + statusDescription + "&&STATUSISDEL&&" + isDeleted + "&&STATUSISPENDING&&" + isPending + "&&STATUSSTOPCLOCK&&" + stopClock;
        logger.log(Level.INFO, " value = " + value);
        return value;
    }

    /**
     * Loads the StatusDefinition rows for one ID. An empty result becomes a ServiceDeskException
     * tagged with the ER_NO_DATA_EXISTS code, which the update branch maps to a localized message.
     * Callers can therefore rely on a non-empty object.
     */
    private DataObject getStatusDetails(Integer statusID) throws Exception {
        logger.entering("StatusAdd", "getStatusDetails", statusID);
        Criteria criteria = new Criteria(new Column("StatusDefinition", "STATUSID"), statusID, QueryConstants.EQUAL);
        DataObject staDO = ResourcesUtil.getInstance().getPersistenceRemote().get("StatusDefinition", criteria);
        if (staDO.isEmpty()) {
            ServiceDeskException sde = new ServiceDeskException("Status does not exist.");
            sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
            throw sde;
        }
        logger.exiting("StatusAdd", "getStatusDetails", staDO);
        return staDO;
    }

    /**
     * Adds one WorkOrderHistory row to the caller's historyDO. The row is not saved here; the
     * update branch adds the whole object after its loop. The work order's last-updated time is
     * changed right away through WorkOrderUtil.
     */
    private void SetHistory(DataObject historyDO, Long woID, Long userID, String operation, String desc) throws Exception {
        logger.log(Level.INFO, "Inside SetHistory");
        Row historyRow = new Row("WorkOrderHistory");
        historyRow.set("WORKORDERID", woID);
        historyRow.set("OPERATIONOWNERID", userID);
        historyRow.set("DESCRIPTION", desc);
        // The history time and the last-updated time come from two separate clock reads, so they
        // can differ by a few milliseconds.
        historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
        historyRow.set("OPERATION", operation);
        historyDO.addRow(historyRow);
        WorkOrderUtil.getInstance().updateLastUpdatedTime(woID, new Long(System.currentTimeMillis()));
    }

    /**
     * Returns true when a StatusDefinition row exists with this ID and an INTERNALNAME that
     * matches Open, Resolved, Onhold or Closed. It runs one query per call, and the update branch
     * calls it twice.
     */
    private Boolean isDefaultStatus(Long statusID) throws Exception {
        Criteria c = new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), statusID, QueryConstants.EQUAL);
        Criteria c1 = new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"), "Open", QueryConstants.LIKE);
        Criteria c2 = new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"), "Resolved", QueryConstants.LIKE);
        Criteria c3 = new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"), "Onhold", QueryConstants.LIKE);
        Criteria c4 = new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"), "Closed", QueryConstants.LIKE);
        // The four name criteria are chained into one OR group: (Open or Resolved) or Onhold, then
        // or Closed. The group is ANDed with the ID test at 485, so both conditions must hold.
        c2 = c1.or(c2);
        c3 = c2.or(c3);
        c4 = c3.or(c4);
        c = c.and(c4);
        DataObject staDO = ResourcesUtil.getInstance().getPersistenceRemote().get("StatusDefinition", c);
        if (staDO.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }
}
