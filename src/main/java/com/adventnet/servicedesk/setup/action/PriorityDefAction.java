/*
 * Struts action for the admin screens that manage a department's priority definitions: listing,
 * adding, fetching one for editing, updating, reactivating and deleting, plus a check for whether
 * any work order uses a priority. execute picks a branch from the "action" request parameter. Each
 * branch that changes data writes through ResourcesUtil's persistence remote and turns failures
 * into localized messages on the request. It then rebuilds the list model with setForPriority,
 * records the outcome through createMsgNPopulateErrorLog and forwards to the list page. The
 * editPriority and checkPriorityForDelete branches instead write plain text straight to the
 * response and return a null forward. getPriorityDetails is the shared single-row lookup and
 * throws a ServiceDeskException tagged ER_NO_DATA_EXISTS when the ID matches no row.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccess;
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
 * Keeps no per-request data in fields; everything a request needs lives in local variables of
 * execute and the helpers it calls.
 */
public class PriorityDefAction extends Action {
    private static Logger logger = Logger.getLogger(PriorityDefAction.class.getName());
    private ServiceDeskUtil sdUtil = null;

    public PriorityDefAction() throws Exception {
        this.sdUtil = ServiceDeskUtil.getInstance();
    }

    /**
     * Branches on the "action" parameter. Each recognised value returns from its own block, so a
     * missing or unknown action falls through to the final block, which only reloads the list and
     * shows the priority page.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        logger.log(Level.INFO, "Inside PriorityDefAction ......... ");
        // Labels the header tab with the localized admin title, so every forward from this action
        // renders under the admin tab.
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        String action = request.getParameter("action");

        String scpConfigDept = request.getParameter("SCPConfigDept");
        Long departmentID = null;
        String errSubModule = "Priority";
        String moduleOfMsg = "";
        // Only the exact string "true" selects the global configuration department. In that mode
        // the JSP task, the error sub-module and the "Global " prefix passed later as the log
        // map's "global" entry all change, while any other value, including null, uses the user's
        // own department.
        if ("true".equals(scpConfigDept)) {
            departmentID = ServiceDeskUtil.getInstance().getSCPConfigDeptID(request);
            request.setAttribute("task", "priority_defaultconfig");
            errSubModule = "Global Priority";
            moduleOfMsg = "Global ";
        } else {
            departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
            request.setAttribute("task", "priority");
        }
        logger.log(Level.INFO, "Action is " + action);

        // Read-only view: a failure while building the list is only logged, and the page is still
        // forwarded without a priority model.
        if ("showPriority".equals(action)) {
            try {
                setForPriority(request, scpConfigDept);
            } catch (Exception e) {
                logger.log(Level.SEVERE, " Exception while setting values for the Priority list page in the method setForPriority." + e);
            } 
            return mapping.findForward("priorityPage");
        } 

        // Adds a new priority for the resolved department. typeInfo goes from 1 to 2 only after
        // the add succeeds, and that value drives both the success message and the typeOfInfo
        // entry in the log map.
        if ("savePriority".equals(action)) {
            int typeInfo = 1;
            String cause = "Not Defined";
            String priorityName = null;
            String errorType = "Success";
            // The colour is read with getParameter, while the name and description are taken from
            // the raw query string below.
            String priorityColor = request.getParameter("priorityColor");
            String priorityDescription = null;
            // Splits the raw query string and decodes the name and description with URLDecoder as
            // UTF-8 itself. For example "priorityName=High%20Risk+A" yields "High Risk A", since
            // "+" decodes to a space. If a key repeats, the later pair wins because the loop
            // overwrites the variable.
            String[] str = request.getQueryString().split("&");
            for (int i = 0; i < str.length; i++) {
                if (str[i].startsWith("priorityName")) {
                    // split with a limit of 2 keeps any further "=" inside the value, so
                    // "priorityName=a=b" gives "a=b".
                    priorityName = URLDecoder.decode(str[i].split("=", 2)[1], "UTF-8");
                } 
                else if (str[i].startsWith("priorityDescription")) {
                    priorityDescription = URLDecoder.decode(str[i].split("=", 2)[1], "UTF-8");
                } 
            } 
            // Without a department nothing is written; the branch records the failure cause and
            // still reloads the list and logs the attempt below.
            if (departmentID != null) {

                try {
                    // A fresh DataObject holding one new PriorityDefinition row; add persists it
                    // in a single call.
                    DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                    Row r_priority = new Row("PriorityDefinition");
                    r_priority.set("PRIORITYNAME", priorityName);
                    // PRIORITYORDER takes whatever value the new row holds for PRIORITYID at this
                    // point, before the row has been added.
                    r_priority.set("PRIORITYORDER", r_priority.get("PRIORITYID"));
                    r_priority.set("PRIORITYDESCRIPTION", priorityDescription);
                    r_priority.set("DEPARTMENTID", departmentID);
                    r_priority.set("PRIORITYCOLOR", priorityColor);
                    
                    dobj1.addRow(r_priority);

                    ResourcesUtil.getInstance().getPersistenceRemote().add(dobj1);
                    // Reached only if add returned without throwing, which marks the operation as
                    // successful for the message and the log entry.
                    typeInfo = 2;

                } catch (DataAccessException dae) {
                    // Supplies localized messages keyed by database error name, plus a
                    // Default_Message entry, for AdminUtil.handleException to choose from using
                    // the exception's error code. For example, a duplicate name arrives as
                    // ER_DUP_ENTRY and gets the duplicate-priority text.
                    Hashtable<String, String> ht = new Hashtable<String, String>();
                    ht.put("ER_DUP_ENTRY", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.duplicate"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.helpdesk.priority")));
                    ht.put("ER_NO_REFERENCED_ROW", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.noreference"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.helpdesk.priority")));
                    ht.put("ER_BAD_NULL_ERROR", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.nullvalue"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.helpdesk.priority")));
                    ht.put("Default_Message", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.helpdesk.priority")));
                    AdminUtil.handleException(dae.getErrorCode(), request, ht);
                    errorType = "Exception";
                    cause = dae.toString();
                    logger.log(Level.INFO, "Exception while adding the priority details " + dae);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, " Exception while Saving the priority Details." + e);
                    ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.helpdesk.priority")), true);
                    errorType = "Exception";
                    cause = e.toString();
                } 
            } else {
                logger.log(Level.SEVERE, "Department was not set for the user hence the priority was not saved");
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.priority.failure.department.empty"), false);
                errorType = "Exception";
                cause = "Department was not set for the user hence the priority was not saved";
            } 
            // The list is rebuilt whatever the outcome, because the list page forwarded to below
            // expects priorityModel on the request. A failure here flips errorType to Exception
            // even when the save itself worked.
            try {
                setForPriority(request, scpConfigDept);
            } catch (Exception e) {
                logger.log(Level.SEVERE, " Exception while setting values for the Priority list page in the method setForPriority." + e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.priority.failure.fetch.statuslist"), false);
                errorType = "Exception";
            } 
            // The success message is added after the list reload so that it appears with any
            // reload failure message already on the request.
            if (typeInfo == 2) {
                ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.success"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.helpdesk.priority")));
            }
            request.setAttribute("errorType", errorType);
            // Describes the attempt for createMsgNPopulateErrorLog: operation 1 marks an add, and
            // typeOfInfo is 1 for failure or 2 for success. No "id" entry is set because the new
            // row's ID is not read back.
            HashMap<String, Object> errMsgMap = new HashMap<String, Object>();
            
            errMsgMap.put("name", priorityName);
            errMsgMap.put("module", "Admin");
            errMsgMap.put("subModule", "Priority");
            errMsgMap.put("global", moduleOfMsg);
            errMsgMap.put("probCause", cause);
            errMsgMap.put("operation", Integer.valueOf(1));
            errMsgMap.put("typeOfInfo", Integer.valueOf(typeInfo));
            ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
            return mapping.findForward("priorityListPage");
        } 

        // Returns the stored values of one priority as a plain-text string for the edit form, or
        // the literal "false" if the lookup fails for any reason, including a non-numeric or
        // missing priorityID.
        if ("editPriority".equals(action)) {
            String value = null;
            String priorityID = request.getParameter("priorityID");
            try {
                value = updateFormData(priorityID);
            } catch (Exception e) {
                value = "false";
                logger.log(Level.SEVERE, " Exception while fetching the priority details." + e);
            } 
            // The body is written and closed here, so the null forward below leaves the response
            // as it is.
            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/plain");
            PrintWriter out = response.getWriter();
            out.print(value);
            out.close();

            return mapping.findForward(null);
        } 


        // Reactivates a priority by clearing its ISDELETED flag. Operation 4 and otherAction
        // "activated" in the log map mark this case.
        if ("activatePriority".equals(action)) {
            int typeInfo = 1;
            String cause = "Not Defined";
            String priorityName = null;
            String errorType = "Success";
            String priorityID = request.getParameter("priorityID");
            try {
                // getPriorityDetails throws ServiceDeskException when no row matches, which the
                // first catch turns into the ER_NO_DATA_EXISTS message.
                DataObject priorDO_before = getPriorityDetails(new Integer(priorityID));
                Criteria crit = new Criteria(Column.getColumn("PriorityDefinition", "PRIORITYID"), new Integer(priorityID), QueryConstants.EQUAL);
                // Reads the name first so the log map can carry it, even if the update later
                // fails.
                priorityName = (String) priorDO_before.getValue("PriorityDefinition", "PRIORITYNAME", crit);
                if (priorDO_before.containsTable("PriorityDefinition")) {
                    priorDO_before.set("PriorityDefinition", "ISDELETED", false);
                } 
                // Persists the modified DataObject; only changes made through set on its rows are
                // written back.
                ResourcesUtil.getInstance().getPersistenceRemote().update(priorDO_before);
                typeInfo = 2;
            } catch (ServiceDeskException sde) {
                // Handles the missing-row case raised by getPriorityDetails; the ER_NO_DATA_EXISTS
                // key matches the error code that method sets.
                Hashtable<String, String> ht = new Hashtable<String, String>();
                ht.put("ER_NO_DATA_EXISTS", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.nodata"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.helpdesk.priority")));
                ht.put("Default_Message", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.helpdesk.priority")));
                AdminUtil.handleException(sde.getErrorCode(), request, ht);
                logger.log(Level.INFO, "ServiceDeskException while updating the priority.", sde);
                errorType = "Exception";
                cause = sde.toString();
            } catch (DataAccessException dae) {
                // Database-level failures during the update map to the save-variant messages, not
                // the add-variant ones used when saving a new priority.
                Hashtable<String, String> ht = new Hashtable<String, String>();
                ht.put("ER_DUP_ENTRY", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.duplicate"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.helpdesk.priority")));
                ht.put("ER_NO_REFERENCED_ROW", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.noreference"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.helpdesk.priority")));
                ht.put("ER_BAD_NULL_ERROR", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.nullvalue"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.helpdesk.priority")));
                ht.put("Default_Message", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.helpdesk.priority")));
                AdminUtil.handleException(dae.getErrorCode(), request, ht);
                logger.log(Level.INFO, "DataAccessException while updating the priority details ", dae);
                errorType = "Exception";
                cause = dae.toString();
            } catch (Exception e) {
                // Catch-all for anything else, for example a NumberFormatException from a
                // non-numeric priorityID.
                ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.helpdesk.priority")), true);
                logger.log(Level.SEVERE, " Exception while updating the priority details." + e);
                errorType = "Exception";
                cause = e.toString();
            } 
            try {
                setForPriority(request, scpConfigDept);
            } catch (Exception e) {
                logger.log(Level.SEVERE, " Exception while setting values for the Priority list page in the method setForPriority." + e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.priority.failure.fetch.statuslist"), false);
                errorType = "Exception";
            } 
            // Uses the "activated" success text, unlike the plain save text used by
            // updatePriority.
            if (typeInfo == 2) {
                ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.active"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.helpdesk.priority")));
            }
            request.setAttribute("errorType", errorType);
            HashMap<String, Object> errMsgMap = new HashMap<String, Object>();
            // The log map carries the ID as the raw request string, not the parsed Integer.
            errMsgMap.put("id", priorityID);
            errMsgMap.put("name", priorityName);
            errMsgMap.put("module", "Admin");
            errMsgMap.put("subModule", "Priority");
            errMsgMap.put("global", moduleOfMsg);
            errMsgMap.put("probCause", cause);
            errMsgMap.put("operation", Integer.valueOf(4));
            errMsgMap.put("typeOfInfo", Integer.valueOf(typeInfo));
            errMsgMap.put("otherAction", "activated");
            ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
            return mapping.findForward("priorityListPage");
        } 

        // Overwrites name, description and colour of an existing priority, reading the name and
        // description from the raw query string in the same way as savePriority.
        if ("updatePriority".equals(action)) {
            int typeInfo = 1;
            String cause = "Not Defined";
            String errorType = "Success";
            String priorityName = null;
            String priorityColor = request.getParameter("priorityColor");
            String priorityDescription = null;
            String[] str = request.getQueryString().split("&");
            for (int i = 0; i < str.length; i++) {
                if (str[i].startsWith("priorityName")) {
                    priorityName = URLDecoder.decode(str[i].split("=", 2)[1], "UTF-8");
                } 
                else if (str[i].startsWith("priorityDescription")) {
                    priorityDescription = URLDecoder.decode(str[i].split("=", 2)[1], "UTF-8");
                } 
            } 
            // The ID comes from getParameter, so it is decoded by the container, unlike the name
            // and description.
            String priorityID = request.getParameter("priorityID");
            try {
                DataObject priorDO_before = getPriorityDetails(new Integer(priorityID));
                // getPriorityDetails has already thrown if the row was missing, so this check is
                // always true when reached.
                if (priorDO_before.containsTable("PriorityDefinition")) {
                    priorDO_before.set("PriorityDefinition", "PRIORITYNAME", priorityName);
                    priorDO_before.set("PriorityDefinition", "PRIORITYDESCRIPTION", priorityDescription);
                    priorDO_before.set("PriorityDefinition", "PRIORITYCOLOR", priorityColor);
                } 
                // typeInfo becomes 2 only if this update returns normally.
                ResourcesUtil.getInstance().getPersistenceRemote().update(priorDO_before);
                typeInfo = 2;
            } catch (ServiceDeskException sde) {
                // Same error-to-message mapping as the activate branch, with the same meaning for
                // each key.
                Hashtable<String, String> ht = new Hashtable<String, String>();
                ht.put("ER_NO_DATA_EXISTS", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.nodata"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.helpdesk.priority")));
                ht.put("Default_Message", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.helpdesk.priority")));
                AdminUtil.handleException(sde.getErrorCode(), request, ht);
                logger.log(Level.INFO, "ServiceDeskException while updating the priority.", sde);
                errorType = "Exception";
                cause = sde.toString();
            } catch (DataAccessException dae) {
                Hashtable<String, String> ht = new Hashtable<String, String>();
                ht.put("ER_DUP_ENTRY", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.duplicate"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.helpdesk.priority")));
                ht.put("ER_NO_REFERENCED_ROW", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.noreference"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.helpdesk.priority")));
                ht.put("ER_BAD_NULL_ERROR", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.nullvalue"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.helpdesk.priority")));
                ht.put("Default_Message", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.helpdesk.priority")));
                AdminUtil.handleException(dae.getErrorCode(), request, ht);
                logger.log(Level.INFO, "DataAccessException while updating the priority details ", dae);
                errorType = "Exception";
                cause = dae.toString();
            } catch (Exception e) {
                ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.helpdesk.priority")), true);
                logger.log(Level.SEVERE, " Exception while updating the priority details." + e);
                errorType = "Exception";
                cause = e.toString();
            } 
            try {
                setForPriority(request, scpConfigDept);
            } catch (Exception e) {
                logger.log(Level.SEVERE, " Exception while setting values for the Priority list page in the method setForPriority." + e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.priority.failure.fetch.statuslist"), false);
                errorType = "Exception";
            } 
            if (typeInfo == 2) {
                ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.success"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.helpdesk.priority")));
            }
            request.setAttribute("errorType", errorType);
            HashMap<String, Object> errMsgMap = new HashMap<String, Object>();
            errMsgMap.put("id", priorityID);
            errMsgMap.put("name", priorityName);
            errMsgMap.put("module", "Admin");
            errMsgMap.put("subModule", "Priority");
            errMsgMap.put("global", moduleOfMsg);
            errMsgMap.put("probCause", cause);
            // Operation 2 marks an update in the log map; there is no otherAction entry for this
            // case.
            errMsgMap.put("operation", Integer.valueOf(2));
            errMsgMap.put("typeOfInfo", Integer.valueOf(typeInfo));
            ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
            return mapping.findForward("priorityListPage");
        } 
        // Tries a hard delete first. If the database refuses because other rows still reference
        // the priority, the branch falls back to marking it ISDELETED. Operation 3 is logged in
        // both cases.
        if ("deletePriority".equals(action)) {
            int typeInfo = 1;
            String cause = "Not Defined";
            String priorityName = null;
            String errorType = "Success";
            String priorityID = request.getParameter("priorityID");
            try {
                // Request templates are updated before the delete, so this step has already run
                // even if the delete is then refused.
                WorkOrderUtil.getInstance().updateRequestTemplates(departmentID, "priority", priorityID);
                // Looks up the name with a direct JDBC-style query only to fill the "name" entry
                // of the log map. A failure here is logged and does not stop the delete.
                Criteria crit = new Criteria(Column.getColumn("PriorityDefinition", "PRIORITYID"), new Integer(priorityID), QueryConstants.EQUAL);
                SelectQueryImpl sqi = new SelectQueryImpl(new Table("PriorityDefinition"));
                sqi.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYID"));
                sqi.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYNAME"));
                sqi.setCriteria(crit);
                RelationalAPI relapi = RelationalAPI.getInstance();
                // A connection is taken from RelationalAPI for this lookup alone and is closed in
                // the finally block whether or not the query throws.
                Connection conn = relapi.getConnection();
                try {
                    DataSet ds = relapi.executeQuery(sqi, conn);
                    // Column 2 is PRIORITYNAME, the second column added to the query. Since the
                    // criteria match one ID, at most one row is expected, and the last row read
                    // wins.
                    while (ds.next()) {
                        priorityName = (String) ds.getValue(2);
                    }
                    ds.close();
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception while getting priority name   {0}", e);
                } finally {
                    try {
                        if (conn != null) {
                            conn.close();
                        }
                    }
                    catch (Exception e) {
                        logger.log(Level.INFO, "Exception while closing connection after getting dept id   {0}", e);
                    }
                }
                // Deletes by criteria rather than through a DataObject. A foreign-key refusal
                // surfaces as the DataAccessException handled below.
                ResourcesUtil.getInstance().getPersistenceRemote().delete(new Criteria(new Column("PriorityDefinition", "PRIORITYID"), new Integer(priorityID), QueryConstants.EQUAL));
                typeInfo = 2;
                ArrayList<String> tableNames = new ArrayList<String>();
                tableNames.add("PriorityDefinition");
                // Clears cached PriorityDefinition data so that later reads see the deleted row
                // gone.
                CacheManager.getCacheRepository().removeCachedData(tableNames);
                ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.success"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.helpdesk.priority")));
            } catch (DataAccessException dae) {
                // Converts the numeric error code to its name so that the referenced-row case can
                // be told apart from other database errors.
                String errorStr = ServiceDeskUtil.getInstance().getAdventNetErrorString(dae.getErrorCode());
                if ("ER_ROW_IS_REFERENCED".equals(errorStr)) {
                    try {
                        // Soft delete: the row is fetched again and ISDELETED is set to true. The
                        // user sees the "inactive" success text, but typeInfo stays 1 because the
                        // delete did not happen.
                        DataObject priDO = getPriorityDetails(new Integer(priorityID));
                        if (priDO.containsTable("PriorityDefinition")) {
                            Row row = priDO.getFirstRow("PriorityDefinition");
                            row.set("ISDELETED", new Boolean(true));
                            // updateRow registers the changed row with the DataObject before
                            // update writes it back.
                            priDO.updateRow(row);
                            ResourcesUtil.getInstance().getPersistenceRemote().update(priDO);
                            cause = "Priority is referenced";
                        } 
                        ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.priority.inactive.success"));
                        // errorType is reset to Success explicitly because this path started in an
                        // exception handler.
                        errorType = "Success";
                    } catch (Exception ee) {
                        logger.log(Level.INFO, "Exception occurred while deleting priority.", ee);
                        ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.priority")), true);
                        errorType = "Exception";
                        cause = ee.toString();
                    } 
                } else {
                    logger.log(Level.SEVERE, "Data Access Exception occurred while deleting priority." + dae);
                    // For other database errors, cause becomes the localized no-data text, which
                    // is also used as the ER_NO_DATA_EXISTS message handed to handleException.
                    cause = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.nodata"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.priority"));
                    Hashtable<String, String> ht = new Hashtable<String, String>();
                    ht.put("ER_NO_DATA_EXISTS", cause);
                    ht.put("Default_Message", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.priority")));
                    AdminUtil.handleException(dae.getErrorCode(), request, ht);
                    errorType = "Exception";
                } 
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception occurred while deleting priority." + e);
                ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.priority")), true);
                errorType = "Exception";
                cause = e.toString();
            } 
            // As in the other branches, the list is rebuilt so that the list page has its model.
            // Here the fetch-failure message uses a different resource key.
            try {
                setForPriority(request, scpConfigDept);
            } catch (Exception e) {
                logger.log(Level.SEVERE, " Exception while setting values for the Priority list page in the method setForPriority." + e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.priority.show.fetch.modelist"), false);
                errorType = "Exception";
            } 
            request.setAttribute("errorType", errorType);
            HashMap<String, Object> errMsgMap = new HashMap<String, Object>();
            errMsgMap.put("id", priorityID);
            errMsgMap.put("name", priorityName);
            errMsgMap.put("module", "Admin");
            errMsgMap.put("subModule", "Priority");
            errMsgMap.put("global", moduleOfMsg);
            errMsgMap.put("probCause", cause);
            // Operation 3 marks a delete. A successful soft delete is logged with typeInfo 1 and
            // the cause "Priority is referenced".
            errMsgMap.put("operation", Integer.valueOf(3));
            errMsgMap.put("typeOfInfo", Integer.valueOf(typeInfo));
            ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
            return mapping.findForward("priorityListPage");
        } 
        // Answers "found" if at least one WorkOrderStates row uses the priority and "notFound"
        // otherwise, as plain text.
        if ("checkPriorityForDelete".equals(action)) {
            String priorityID = request.getParameter("priorityID");
            String value = "";
            try {
                Table tb = new Table("WorkOrderStates");
                SelectQueryImpl s = new SelectQueryImpl(tb);
                s.addSelectColumn(new Column("WorkOrderStates", "PRIORITYID"));
                s.addSelectColumn(new Column("WorkOrderStates", "WORKORDERID"));

                Criteria c1 = new Criteria(new Column("WorkOrderStates", "PRIORITYID"), new Integer(priorityID), QueryConstants.EQUAL);              
                s.setCriteria(c1);
                // Range(1,1) fetches at most one matching row, which is enough to decide whether
                // any reference exists.
                Range range = new Range(1, 1);
                s.setRange(range);

                // DataAccess.get runs the select and returns the matching rows as a DataObject.
                DataObject obj = DataAccess.get(s);

                Iterator it = obj.getRows("WorkOrderStates");
                if (it.hasNext()) {
                    value = "found";
                } else {
                    value = "notFound";
                } 

                // The response is written only after the query succeeds. On an exception the stack
                // trace is printed and nothing is written before the null forward.
                response.setCharacterEncoding("UTF-8");
                response.setContentType("text/plain");
                PrintWriter out = response.getWriter();
                out.print(value);
                out.close();

            } catch (Exception e) {
                e.printStackTrace();
            } 
            return mapping.findForward(null);
        } 

        // Default path for a missing or unrecognised action: the same list reload as showPriority,
        // then the priority page.
        try {
            setForPriority(request, scpConfigDept);
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception while setting values for the Priority list page in the method setForPriority." + e);
        } 
        return mapping.findForward("priorityPage");
    } 

    /**
     * Builds the list view model for the same department that execute chose. It repeats the
     * SCPConfigDept test because only the raw flag is passed in, not the ID.
     */
    private void setForPriority(HttpServletRequest request, String scpConfigDept) throws Exception {
        Long departmentID = null;
        if ("true".equals(scpConfigDept)) {
            departmentID = ServiceDeskUtil.getInstance().getSCPConfigDeptID(request);
            // Marks global mode on the request so the list page can carry the flag on its links.
            request.setAttribute("SCPConfigDept", "SCPConfigDept");
        } else {
            departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
        }
        logger.log(Level.INFO, "departmentID in setForPriority " + departmentID);
        // Asks AdminSelectQueryUtil for the "priority" table model scoped to the department; the
        // department ID may be null if none was resolved.
        CVTableModelImpl model = (CVTableModelImpl) AdminSelectQueryUtil.getInstance().setCVTableModelToAdmin("priority", departmentID);
        // The list range is set only when a model was built, but the view options list is set in
        // every case.
        if (model != null) {
            request.setAttribute("priorityModel", model);
            AdminUtil.getInstance();
            AdminUtil.setListViewRange(request, model);
        } 
        AdminUtil.getInstance();
        AdminUtil.setViewOptionsList(request);
    } 

    /**
     * Packs the priority's fields into one string split by marker tokens. For example, name
     * "High", description "Urgent", not deleted and colour "#ff0000" give
     * "High&&PRIORITYDESC&&Urgent&&PRIORITYISDEL&&false&&PRIORITYCOLOR&&#ff0000".
     */
    private String updateFormData(String priorityID) throws Exception {
        String value = null;
        String priorityName = null;
        String priorityDescription = null;
        String priorityColor = null;
        String isDeleted = null;
        // Throws when the ID matches nothing, which the editPriority branch turns into the "false"
        // response.
        DataObject priorDO = getPriorityDetails(new Integer(priorityID));
        if (priorDO.containsTable("PriorityDefinition")) {
            priorityName = (String) priorDO.getFirstValue("PriorityDefinition", "PRIORITYNAME");
            priorityDescription = (String) priorDO.getFirstValue("PriorityDefinition", "PRIORITYDESCRIPTION");
            priorityColor = (String) priorDO.getFirstValue("PriorityDefinition", "PRIORITYCOLOR");
            // ISDELETED is read as a Boolean and sent as "true" or "false" text.
            isDeleted = ((Boolean) priorDO.getFirstValue("PriorityDefinition", "ISDELETED")).toString();
        } 
        // A field that is null becomes the text "null" through string concatenation.
        value = priorityName + "&&PRIORITYDESC&&" + priorityDescription + "&&PRIORITYISDEL&&" + isDeleted + "&&PRIORITYCOLOR&&" + priorityColor;
        logger.log(Level.INFO, " value = " + value);
        return value;
    } 

    /**
     * Fetches the PriorityDefinition row for one ID. The entering and exiting log calls bracket
     * the lookup at FINER level.
     */
    private DataObject getPriorityDetails(Integer priorityID) throws Exception {
        logger.entering("PriorityDefAction", "getPriorityDetails", priorityID);
        DataObject priorDO;
        ServiceDeskException sde;
        Criteria criteria = new Criteria(new Column("PriorityDefinition", "PRIORITYID"), priorityID, QueryConstants.EQUAL);
        priorDO = ResourcesUtil.getInstance().getPersistenceRemote().get("PriorityDefinition", criteria);
        // An empty result becomes a ServiceDeskException instead of an empty DataObject, so
        // callers can rely on the row being present.
        if (priorDO.isEmpty()) {
            sde = new ServiceDeskException("Priority does not exist.");
            // The error code is set from the ER_NO_DATA_EXISTS name so that callers' message maps
            // keyed by that name can match it.
            sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
            throw sde;
        } 
        logger.exiting("PriorityDefAction", "getPriorityDetails", priorDO);
        return priorDO;
    } 
}
