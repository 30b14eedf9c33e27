/*
 * Serves the admin screens for scheduled requests: listing them, loading one for editing, saving
 * one with its schedule, deleting one, and creating a request from one at once. execute fills the
 * shared pick lists and template data, dispatches on the action, mode and save values, and
 * rebuilds the list model through setForSRequest before it forwards. A save writes the SWorkOrder
 * and SWorkOrderStates rows with optional product, CC and field rows. It then replaces the
 * Schedule rows named ScheduledRequest plus the id with a Periodic or CalendarScheduler schedule,
 * and links that schedule's task input in SReqTask_Input. Editing reads those Calendar and
 * Periodic rows back into the form.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.customer.util.CustomersUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.setup.form.ScheduleRequestForm;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * A Struts Action. woUtil is assigned at the start of each execute call, and the private helpers
 * that use it depend on that assignment having happened first.
 */
public class ScheduleRequestAction extends Action {

    private static Logger logger = Logger.getLogger(ScheduleRequestAction.class.getName());
    /**
     * Stays null until execute assigns it. setRequestFormValues calls woUtil.setFields, so that
     * helper must run only after this assignment in execute.
     */
    private WorkOrderUtil woUtil = null;
    /**
     * Set once in the constructor. The delete branch and saveRequestDetails use it to write system
     * log entries.
     */
    private ServiceDeskUtil sdUtil = null;

    /**
     * Only sdUtil is set here. woUtil is left null until the first execute call.
     */
    public ScheduleRequestAction() throws Exception {
        sdUtil = ServiceDeskUtil.getInstance();
    }

    /**
     * Entry point for every scheduled-request admin call. It forwards to scheduleReqPage for the
     * showSRequest action and for the default case, and to scheduleReqListPage for add, save,
     * delete, execute and edit. errorType is set to Success or Exception only on the save, delete,
     * execute and edit paths.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        logger.log(Level.INFO, "Inside ScheduleRequestAction ......... ");
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        ScheduleRequestForm ssf = (ScheduleRequestForm) form;
        woUtil = WorkOrderUtil.getInstance();
        request.setAttribute("isScheduledRequest", "true");
        Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);

        // The requester defaults to the logged-in user, except on a save that submits a requester.
        // getRequestDetails replaces it with the stored requester when editing.
        if (ssf.getSave() == null || ssf.getSave().equals("") || ssf.getReqID() == null || ssf.getReqID().equals("")) {
            ssf.setReqID(userID.toString());
        }

        String save = ssf.getSave();
        String cancel = ssf.getCancel();
        // The id parameter names the scheduled request for delete, execute and edit. Those
        // branches parse it with new Long before their try blocks, so a missing or non-numeric id
        // throws NumberFormatException out of execute instead of adding a failure message.
        String sReqIDStr = request.getParameter("id");
        String mode = request.getParameter("mode");

        logger.log(Level.INFO, " save {0}", save);
        logger.log(Level.INFO, " cancel {0}", cancel);
        logger.log(Level.INFO, " sReqIDStr {0}", sReqIDStr);
        logger.log(Level.INFO, " mode {0}", mode);

        String contactOrder = ServiceDeskUtil.getInstance().getGlobalConfigValue("AddRequestForm", "RequestFormView");
        request.setAttribute("ContactOrder", contactOrder);
        String action = request.getParameter("action");
        logger.log(Level.INFO, "Action is ", action);
        request.setAttribute("task", "scheduleReq");
        // Both calls below fill pick lists before dispatch, so they run for every branch, deletes
        // included. Each one catches its own exceptions and only prints the stack trace, so a
        // failure leaves some lists unset without stopping the request.
        setRequestFormValues(ssf, request);
        setScheduleFormValues(request);
        // The department id scopes the template lookup, the category and field lists, and the list
        // view that every branch builds.
        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
        String reqtemplate = request.getParameter("templateID");
        // With no templateID parameter, the department's default template is used. When editing,
        // the scheduled request's own template replaces it, if it has one.
        if (reqtemplate == null) {
            Criteria crit1 = new Criteria(Column.getColumn("RequestTemplate_List", "ISDEFAULT"), Boolean.TRUE, QueryConstants.EQUAL);
            Criteria crit2 = new Criteria(Column.getColumn("RequestTemplate_List", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
            crit1 = crit1.and(crit2);
            Long isDefaultTempID = (Long) DBUtilities.getInstance().getResultObject("RequestTemplate_List", crit1, "TEMPLATEID");
            if (isDefaultTempID != null) {
                if (mode != null && mode.equals("edit")) {
                    Long isSreqTempID = (Long) DBUtilities.getInstance().getResultObject("SWorkOrder", new Criteria(Column.getColumn("SWorkOrder", "WORKORDERID"), sReqIDStr, QueryConstants.EQUAL), "TEMPLATEID");
                    if (isSreqTempID != null) {
                        isDefaultTempID = isSreqTempID;
                    }
                }
                // When the department has no default template, reqtemplate stays null and the
                // template order and name below are skipped. A template found for the scheduled
                // request replaces the default only in edit mode.
                reqtemplate = Long.toString(isDefaultTempID);
            }
        }
        // templateArrayList holds all of the department's templates, whichever one ends up
        // selected.
        ServiceDeskUtil.getAsArrayList(woUtil.templateDefinition(departmentID), request, "templateArrayList");
        if (reqtemplate != null) {
            // Loads the chosen template's field order into the request, and then its name is
            // looked up for display as reqtemplateName.
            woUtil.getRequestTemplateOrder(reqtemplate, "false", request);
            String templateName = (String) DBUtilities.getInstance().getResultObject("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), reqtemplate, QueryConstants.EQUAL), "TEMPLATENAME");
            request.setAttribute("reqtemplateName", templateName);
        }

        // Dispatch order: action=showSRequest is checked first, then mode=add, then a non-empty
        // save. So a save submit is handled as a save even when mode says delete, execute or edit.
        if ("showSRequest".equals(action)) {
            try {
                // Every branch rebuilds the list view. A failure there only adds a message and
                // does not abort the chosen operation.
                setForSRequest(request);
            } catch (Exception dae) {
                ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.listview.failure"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.rule")), true);
                logger.log(Level.SEVERE, " Exception while trying to get the schedule request's List.", dae);
            }
            // The showSRequest action leads to the same page as the default branch at the end, and
            // it sets no errorType.
            return mapping.findForward("scheduleReqPage");
        }

        // The add branch only prepares an empty form. Category and user-defined field lists are
        // filled only when a department id is known.
        if ("add".equals(mode)) {
            if (departmentID != null) {
                ServiceDeskUtil.getAsArrayListFromHashMap(SDUtil.getCategoryMap(departmentID), request, "CategoryList");
                Vector udfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("WorkOrder_Fields", departmentID);
                if (udfVector != null && udfVector.size() > 0) {
                    request.setAttribute("UDFProp", udfVector);
                }
                // New scheduled requests start with the schedule switched on. The only other
                // places that set enableSchedule to on are the periodic and calendar loaders, and
                // they do so only when the stored schedule is enabled.
                ssf.setEnableSchedule("on");
            }

            try {
                setForSRequest(request);
            } catch (Exception dae) {
                ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.listview.failure"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.rule")), true);
                logger.log(Level.SEVERE, " Exception while trying to get the schedule request's List.", dae);
            }
            return mapping.findForward("scheduleReqListPage");

        } else if (save != null && !save.equals("")) {
            String errorType = "Success";
            try {
                saveDetails(form, request);
            } catch (Exception e) {
                errorType = "Exception";
            }

            try {
                setForSRequest(request);
            } catch (Exception dae) {
                ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.listview.failure"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.rule")), true);
                logger.log(Level.SEVERE, " Exception while trying to get the schedule request's List.", dae);
            }
            request.setAttribute("errorType", errorType);
            return mapping.findForward("scheduleReqListPage");

        } else if ("delete".equals(mode)) {
            // The log text and cause keep these defaults if the delete fails. In that case cause
            // is replaced by the exception text, and typeInfo stays 1.
            String errLogMsg = "Error while adding request additional fields";
            int typeInfo = 1;
            String cause = "Not Defined";

            String errorType = "Success";
            Long sReqID = new Long(sReqIDStr);
            ssf.setSreqID(sReqIDStr);
            logger.log(Level.INFO, " Delete Scheduled Request");
            Criteria criteria = new Criteria(Column.getColumn("SWorkOrder", "WORKORDERID"), sReqID, QueryConstants.EQUAL);
            try {

                // The title is read before deletion so that the system log can name the request.
                // The schedules are removed before the SWorkOrder rows.
                DataObject sWODObj = DataAccess.get("SWorkOrder", criteria);
                Row sWORow = sWODObj.getRow("SWorkOrder");
                String title = (String) sWORow.get("TITLE");
                // This removes every Schedule row whose name belongs to this scheduled request,
                // periodic as well as calendar. If a later step in this try throws, the schedules
                // are already gone while the SWorkOrder rows remain.
                deleteExistingCalendarSchedules(sReqID);
                ResourcesUtil.getInstance().getPersistenceRemote().delete(criteria);
                ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.srequest.delete.success"), sReqID.toString()));
                errLogMsg = "Schedule Request with subject <b>" + StringUtil.escapeHtml(title) + "</b> deleted successfully";
                // typeInfo starts at 1 and becomes 2 only when the delete succeeds. The log entry
                // is written on both outcomes.
                typeInfo = 2;

            } catch (Exception ex) {
                ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.srequest.delete.failure"), sReqID.toString()), true);
                logger.log(Level.SEVERE, "Exception occured while trying to delete Scheduled Request ", ex);
                errorType = "Exception";
                cause = ex.toString();
            }
            try {
                setForSRequest(request);
            } catch (Exception dae) {
                ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.listview.failure"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.rule")), true);
                logger.log(Level.SEVERE, " Exception while trying to get the schedule request's List.", dae);
            }
            request.setAttribute("errorType", errorType);
            // Written after the list view is rebuilt, using operation code 3. saveRequestDetails
            // writes 1 for an add and 2 for an update.
            sdUtil.populateSystemLog("Admin", "Schedule Request", errLogMsg, cause, typeInfo, 3);
            return mapping.findForward("scheduleReqListPage");

        } else if ("execute".equals(mode)) {
            String errorType = "Success";
            Long sReqID = new Long(sReqIDStr);
            ssf.setSreqID(sReqIDStr);
            logger.log(Level.INFO, " Create Request from Scheduled Request");
            try {
                // Creates a request from the stored scheduled request and returns the new
                // request's id. The success message shows that id together with the scheduled
                // request's id.
                Long woID = woUtil.createReqFromSReq(sReqID, request);
                logger.log(Level.INFO, " Created Request ID :: {0}", woID);
                ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.srequest.execute.success"), woID.toString(), sReqID.toString()));
            } catch (Exception ex) {
                ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.srequest.execute.failure"), sReqID.toString()), true);
                logger.log(Level.SEVERE, "Unable to fetch schedule ", ex);
                errorType = "Exception";
            }

            try {
                setForSRequest(request);
            } catch (Exception dae) {
                ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.listview.failure"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.rule")), true);
                logger.log(Level.SEVERE, " Exception while trying to get the schedule request's List.", dae);
            }
            request.setAttribute("errorType", errorType);
            return mapping.findForward("scheduleReqListPage");

        } else if ("edit".equals(mode)) {
            String errorType = "Success";
            Long sReqID = new Long(sReqIDStr);
            ssf.setSreqID(sReqIDStr);
            logger.log(Level.INFO, " Edit Scheduled Request");
            try {

                ServiceDeskUtil.getAsArrayListFromHashMap(SDUtil.getCategoryMap(departmentID), request, "CategoryList");
                // getRequestDetails and getScheduleDetails read the id from the form's sreqID, so
                // setSreqID above must run before them. Only an exception from getRequestDetails
                // reaches the catch below, because the schedule loaders log their own errors.
                getRequestDetails(form, request);
                getScheduleDetails(form, request);

            } catch (Exception ex) {
                ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.srequest.edit.failure"), sReqID.toString()), true);
                logger.log(Level.SEVERE, "Unable to fetch schedule ", ex);
                errorType = "Exception";
            }
            try {
                setForSRequest(request);
            } catch (Exception dae) {
                ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.listview.failure"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.rule")), true);
                logger.log(Level.SEVERE, " Exception while trying to get the schedule request's List.", dae);
            }
            request.setAttribute("errorType", errorType);
            return mapping.findForward("scheduleReqListPage");

        } else {

            // Reached when no action, mode or save value matched, for example on a plain visit to
            // the page. It only shows the list.
            try {
                setForSRequest(request);
            } catch (Exception dae) {
                ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.listview.failure"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.rule")), true);
                logger.log(Level.SEVERE, " Exception while trying to get the schedule request's List.", dae);
            }
            return mapping.findForward("scheduleReqPage");
        }

    }

    /**
     * Builds the list view model under the view name sRequest for the current department. When no
     * model comes back, sRequestModel and the list range are left unset, but the view options list
     * is still set.
     */
    private void setForSRequest(HttpServletRequest request) throws Exception {
        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
        CVTableModelImpl model = (CVTableModelImpl) AdminSelectQueryUtil.getInstance().setCVTableModelToAdmin("sRequest", departmentID);
        if (model != null) {
            request.setAttribute("sRequestModel", model);
            AdminUtil.setListViewRange(request, model);
        }
        AdminUtil.setViewOptionsList(request);
    }

    /**
     * Fills the pick lists for levels, statuses, modes, categories, priorities, workstations,
     * technicians and queues, all scoped to the current department. The first exception stops the
     * lists that come after it and is only printed, so the page can render with some lists
     * missing.
     */
    private void setRequestFormValues(ScheduleRequestForm f, HttpServletRequest request) {
        try {
            Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
            woUtil.setFields(request);
            ServiceDeskUtil.getAsArrayList(woUtil.levelDefinition(departmentID, null), request, "levelArrayList");
            ServiceDeskUtil.getAsArrayList(woUtil.statusDefinition(departmentID, null, null), request, "statusArrayList");
            ServiceDeskUtil.getAsArrayList(woUtil.modeDefinition(departmentID, null), request, "modeArrayList");
            ArrayList categoryArrayList = woUtil.getCategoryAsList(departmentID, null);
            request.setAttribute("categoryArrayList", categoryArrayList);
            ServiceDeskUtil.getAsArrayList(woUtil.priorityDefinition(departmentID, null), request, "priorityArrayList");
            Hashtable wsHash = ServiceDeskUtil.getInstance().getAllWorkstation();
            // When there are no workstations, a placeholder under key 0 keeps the list non-empty.
            // saveRequestDetails treats "0" as no workstation.
            if (wsHash.size() <= 0) {
                request.setAttribute("noWS", "true");
                wsHash.put(new Integer(0), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.noworkstation"));
            }
            ServiceDeskUtil.getAsArrayList(wsHash, request, "wsArrayList");
            // The technician list is built for the logged-in user within the department.
            // getRequestDetails may replace it with the technicians of the stored queue.
            TreeMap techHash = ServiceDeskUtil.getInstance().getAllTechnicianAsTree(ServiceDeskUtil.getInstance().getLoggedInUserID(request), departmentID);
            ServiceDeskUtil.getAsArrayListTM(techHash, request, "technicianArrayList");
            TreeMap qHash = QueueUtil.getInstance().getAllQueuesAsTree(departmentID);
            // groupArrayList is set only when the department has at least one queue, so the page
            // must handle it being absent.
            if (!qHash.isEmpty()) {
                ServiceDeskUtil.getAsArrayListTM(qHash, request, "groupArrayList");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the localized month and day names into the request, together with the value arrays that
     * the schedule widgets pair them with. allMonths lines up with monthsVals by index, and
     * allDays lines up with daysVals. Any lookup failure is printed, and the attributes that come
     * after it are not set.
     */
    private void setScheduleFormValues(HttpServletRequest request) {
        try {

            String jan = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.month.jan");
            String feb = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.month.feb");
            String mar = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.month.mar");
            String apr = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.month.apr");
            String may = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.month.may");
            String jun = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.month.jun");
            String jul = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.month.jul");
            String aug = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.month.aug");
            String sep = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.month.sep");
            String oct = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.month.oct");
            String nov = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.month.nov");
            String dec = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.month.dec");

            String[] allMonths = new String[]{jan, feb, mar, apr, may, jun, jul, aug, sep, oct, nov, dec};

            request.setAttribute("allMonths", allMonths);
            // Month values are zero-based to match how MONTH_OF_YEAR is stored and read in
            // getDateInReqFormat.
            String[] monthsVals = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11"};
            request.setAttribute("monthsVals", monthsVals);

            String sun = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.days.sun");
            String mon = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.days.mon");
            String tue = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.days.tue");
            String wed = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.days.wed");
            String thu = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.days.thu");
            String fri = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.days.fri");
            String sat = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.days.sat");

            String[] allDays = new String[]{sun, mon, tue, wed, thu, fri, sat};
            request.setAttribute("allDays", allDays);

            // Day keys run from 1 for Sunday to 7 for Saturday, the same numbering as daysVals.
            Hashtable hash = new Hashtable();
            hash.put("1", sun);
            hash.put("2", mon);
            hash.put("3", tue);
            hash.put("4", wed);
            hash.put("5", thu);
            hash.put("6", fri);
            hash.put("7", sat);
            ServiceDeskUtil.getAsArrayList(hash, request, "daysArrayList");

            String[] daysVals = new String[]{"1", "2", "3", "4", "5", "6", "7"};
            request.setAttribute("daysVals", daysVals);

            // Hours run from 0 to 23, the same range that the loaders derive from TIME_OF_DAY
            // divided by 3600.
            String[] allHours = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23"};
            // The minute choices are quarter hours only.
            String[] allMinutes = new String[]{"00", "15", "30", "45"};
            request.setAttribute("allHours", allHours);
            request.setAttribute("allMinutes", allMinutes);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads a stored scheduled request into the form and request attributes for editing: the
     * requester and contact data, the classification fields from SWorkOrderStates, the product,
     * the user-defined fields and the attachments. Query errors propagate to execute, which
     * reports them as an edit failure.
     */
    private void getRequestDetails(ActionForm form, HttpServletRequest request) throws Exception {
        logger.log(Level.INFO, " Inside getRequestDetails");
        Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
        ScheduleRequestForm ssf = (ScheduleRequestForm) form;

        String sReqIDStr = ssf.getSreqID();
        Long sReqID = new Long(sReqIDStr);
        // woID carries the scheduled request's id for the page, not the id of a created request.
        request.setAttribute("woID", sReqID);
        SelectQuery sq1 = getSReqSelectQuery(sReqID);

        DataObject sReqDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq1);
        logger.log(Level.FINE, " Scheduled Request DataObject :: {0}", sReqDO);
        // Both rows are required because the query inner-joins SWorkOrderStates. Without them,
        // only the attachment details are set.
        if (sReqDO.containsTable("SWorkOrder") && sReqDO.containsTable("SWorkOrderStates")) {

            Row sWORow = sReqDO.getFirstRow("SWorkOrder");
            Long reqID = (Long) sWORow.get("REQUESTERID");
            Long workstationID = (Long) sWORow.get("WORKSTATIONID");
            Long templateID = (Long) sWORow.get("TEMPLATEID");
            Integer modeID = (Integer) sWORow.get("MODEID");
            String title = (String) sWORow.get("TITLE");
            String description = (String) sWORow.get("DESCRIPTION");
            Long createdTime = (Long) sWORow.get("CREATEDTIME");
            Long sWorkorderId = (Long) sWORow.get("WORKORDERID");
            String schReqFolList = ServiceDeskUtil.getInstance().getFollowersList(sWorkorderId, null, null, request, "SWorkOrder_CCList");
            logger.log(Level.FINE, " schReqFolList::::::" +  schReqFolList);
            
            ssf.setReqID(reqID.toString());
            String reqName = ServiceDeskUtil.getInstance().getUserName(reqID);
            
            request.setAttribute("WOREQUESTERID", reqID.toString());
                      
            ssf.setReqName(reqName);
            // The stored millisecond time is shown as day, short month, year and time to the
            // second.
            ssf.setCreatedTime(DateTime.longdateToString(createdTime, "dd MMM yyyy, HH:mm:ss"));
            ssf.setTitle(title);
            ssf.setDescription(description);
            if (modeID != null) {
                ssf.setModeID(modeID.toString());
            }
            if (templateID != null) {
                ssf.setReqTemplateID(templateID.toString());
            }
            if (workstationID != null) {
                ssf.setWorkstationID(workstationID.toString());
            }

            Row sWOSRow = sReqDO.getFirstRow("SWorkOrderStates");
            Long technicianID = (Long) sWOSRow.get("OWNERID");
            Long queueID = (Long) sWOSRow.get("QUEUEID");
            Integer categoryID = (Integer) sWOSRow.get("CATEGORYID");
            Integer subCategoryID = (Integer) sWOSRow.get("SUBCATEGORYID");
            Integer itemID = (Integer) sWOSRow.get("ITEMID");
            Integer priorityID = (Integer) sWOSRow.get("PRIORITYID");
            Integer levelID = (Integer) sWOSRow.get("LEVELID");
            Integer statusID = (Integer) sWOSRow.get("STATUSID");

            if (queueID != null) {
                ssf.setGroup(queueID.toString());
            }
            // The queue list is set again with the same department data that setRequestFormValues
            // used.
            TreeMap qHash = QueueUtil.getInstance().getAllQueuesAsTree(departmentID);
            if (!qHash.isEmpty()) {
                ServiceDeskUtil.getAsArrayListTM(qHash, request, "groupArrayList");
            }
            if (technicianID != null) {
                ssf.setTechnician(technicianID.toString());
            }

            TreeMap techHash = null;
            // With a queue set, only that queue's technicians are offered. Otherwise all
            // technicians in the department are offered.
            if (queueID == null) {
                techHash = ServiceDeskUtil.getInstance().getAllTechnicianAsTree(userID, departmentID);
            } else {
                techHash = ServiceDeskUtil.getInstance().getQueueTechniciansAsTree(queueID.toString(), userID);
            }
            // technicianArrayList is replaced only when the chosen source returns at least one
            // technician, so an empty queue keeps the department-wide list.
            if (!techHash.isEmpty()) {
                ServiceDeskUtil.getAsArrayListTM(techHash, request, "technicianArrayList");
            }

            // A subcategory is shown only under a category, and an item only under a subcategory.
            if (categoryID != null) {
                ssf.setCategory(categoryID.toString());
                if (subCategoryID != null) {
                    ssf.setSubCategory(subCategoryID.toString());
                    if (itemID != null) {
                        ssf.setItem(itemID.toString());
                    }
                }
            }
            if (priorityID != null) {
                ssf.setPriority(priorityID.toString());
            }
            if (levelID != null) {
                ssf.setLevel(levelID.toString());
            }
            if (statusID != null) {
                ssf.setStatus(statusID.toString());
            }
            // The contact number, mobile number and email address come from the requester's user
            // record, not from the scheduled request. A null value leaves that form field as it
            // was.
            String contact = ServiceDeskUtil.getInstance().getUserContactNumber(reqID);
            String mobileNo = ServiceDeskUtil.getInstance().getUserMobileNo(reqID);
            String eMailID = ServiceDeskUtil.getInstance().getUserEMailID(reqID);
            String acc = null;
            Criteria custreq = new Criteria(Column.getColumn("Customer_Requester", "REQUESTER_ID"), reqID, QueryConstants.EQUAL);
            // Looks up the requester's customer. The account name below is looked up only when a
            // customer id is found, either directly or as a parent account.
            Long customerID = (Long) DBUtilities.getInstance().getResultObject("Customer_Requester", custreq, "CUSTOMER_ID");
            Criteria suba = new Criteria(Column.getColumn("SubAccount", "SUBACCOUNTID"), customerID, QueryConstants.EQUAL);
            Long issubacc = (Long) DBUtilities.getInstance().getResultObject("SubAccount", suba, "SUBACCOUNTID");
            // If the requester's customer is a sub account, the parent account's name is shown as
            // the customer.
            if (issubacc != null) {
                customerID = (Long) DBUtilities.getInstance().getResultObject("SubAccount", suba, "PARENTACCOUNTID");
            }
            if (customerID != null) {
                acc = (String) DBUtilities.getInstance().getResultObject("AaaOrganization", new Criteria(Column.getColumn("AaaOrganization", "ORG_ID"), customerID, QueryConstants.EQUAL), "NAME");
            }

            if (contact != null) {
                ssf.setContactNumber(contact);
            }
            if (mobileNo != null) {
                ssf.setMobile(mobileNo);
            }
            if (eMailID != null) {
                ssf.setEmail(eMailID);
            }
            if (acc != null) {
                ssf.setCustomerName(acc);
            }
            // The product table is left-joined, so the product is filled only when a row exists
            // and has a PRODUCT_ID.
            if (sReqDO.containsTable("SWorkOrder_Product")) {

                Row sWOPRow = sReqDO.getFirstRow("SWorkOrder_Product");
                Integer prodId = (Integer) sWOPRow.get("PRODUCT_ID");
                if (prodId != null) {
                    ssf.setProdId(prodId.toString());

                }
            }
            // The field definitions come from WorkOrder_Fields, while the values for this id are
            // read from SWorkOrder_Fields into the form's udfMap, which is then exposed as
            // valueMap.
            Vector udfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("WorkOrder_Fields", departmentID);
            if (udfVector != null && udfVector.size() > 0) {
                ServiceDeskUtil.getInstance().setUDFColumValues("SWorkOrder_Fields", udfVector, sReqID, ssf);
                HashMap valueMap = ssf.getUdfMap();
                request.setAttribute("valueMap", valueMap);
                request.setAttribute("UDFProp", udfVector);
            }
        }
        // Attachments are loaded under the SRequest key even when the main rows were missing from
        // the query result.
        Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("SRequest", sReqID);
        request.setAttribute("attDetails", attDetails);

    }

    /**
     * SWorkOrderStates is inner-joined, so a scheduled request without a states row returns no
     * rows. The CC list, fields and product tables are left-joined because they are optional.
     */
    private SelectQueryImpl getSReqSelectQuery(Long sReqID) {
        SelectQueryImpl sq = new SelectQueryImpl(new Table("SWorkOrder"));
        sq.addSelectColumn(Column.getColumn("SWorkOrder", "*"));
        sq.addSelectColumn(Column.getColumn("SWorkOrderStates", "*"));
        sq.addSelectColumn(Column.getColumn("SWorkOrder_Fields", "*"));
        sq.addSelectColumn(Column.getColumn("SWorkOrder_Product", "*"));
        sq.addSelectColumn(Column.getColumn("SWorkOrder_CCList", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("SWorkOrder", "WORKORDERID"), sReqID, QueryConstants.EQUAL));
        String[] c01 = {"WORKORDERID"};
        String[] c02 = {"WORKORDERID"};
        Join j0 = new Join("SWorkOrder", "SWorkOrder_CCList", c01, c02, Join.LEFT_JOIN);
        sq.addJoin(j0);
        String[] c1 = {"WORKORDERID"};
        String[] c2 = {"WORKORDERID"};
        Join j1 = new Join("SWorkOrder", "SWorkOrderStates", c1, c2, Join.INNER_JOIN);
        sq.addJoin(j1);
        String[] c3 = {"WORKORDERID"};
        String[] c4 = {"WORKORDERID"};
        Join j2 = new Join("SWorkOrder", "SWorkOrder_Fields", c3, c4, Join.LEFT_JOIN);
        sq.addJoin(j2);
        String[] c5 = {"WORKORDERID"};
        String[] c6 = {"WORKORDERID"};
        Join j3 = new Join("SWorkOrder", "SWorkOrder_Product", c5, c6, Join.LEFT_JOIN);
        sq.addJoin(j3);
        logger.log(Level.FINE, " Scheduled Request SelectQueryImpl :: {0}", sq);
        return sq;
    }

    private void getScheduleDetails(ActionForm form, HttpServletRequest request) throws Exception {
        logger.log(Level.INFO, " Inside getScheduleDetails");
        ScheduleRequestForm ssf = (ScheduleRequestForm) form;
        String sReqIDStr = ssf.getSreqID();
        // The name is ScheduledRequest followed by the id, for example ScheduledRequest42.
        // saveDetails uses the same form when it creates the schedules, so both sides must agree
        // on it.
        String scheduleName = "ScheduledRequest" + sReqIDStr;
        ssf.setScheduleType("Once");
        getCalendarDetails(scheduleName, form, request);
        // The order matters here. The type defaults to Once, the calendar lookup may replace it
        // with the stored frequency, and the periodic lookup runs last, so an enabled periodic
        // schedule wins.
        getPeriodicDetails(scheduleName, form, request);
    }

    /**
     * Reads the Periodic row joined to the Schedule with this exact name. If the schedule is
     * enabled, the form is marked as an enabled periodic schedule. The interval is filled even
     * when the schedule is disabled, and errors are only logged.
     */
    private void getPeriodicDetails(String scheduleName, ActionForm form, HttpServletRequest request) {
        logger.log(Level.INFO, " Inside getPeriodicDetails");
        try {
            ScheduleRequestForm ssf = (ScheduleRequestForm) form;
            DataObject periodicDo = getPeriodicDO(scheduleName);
            logger.log(Level.FINE, " PeriodicDO :: {0}", periodicDo);
            if (!periodicDo.isEmpty()) {
                Row periodicRow = periodicDo.getFirstRow("Periodic");
                if (CalendarScheduler.isScheduleEnabled(scheduleName)) {
                    ssf.setEnableSchedule("on");
                    ssf.setScheduleType("Periodic");
                }
                Long interval = (Long) periodicRow.get("TIME_PERIOD");
                if (interval.toString() != null) {
                    long inter = interval;
                    // the period is stored in hours; the form shows days
                    long days = (inter / 24);
                    // Integer division drops any leftover hours. For example, 72 hours gives 3
                    // days, and 80 hours also gives 3.
                    Long dayslong = new Long(days);
                    ssf.setScheduleInterval(dayslong.toString());
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error occurred while trying to fetch schedule details", ex);
        }
    }

    /**
     * Matches only the exact name, unlike getCalendarDO, because handlePeriodicScheduling creates
     * a single Schedule row with the plain name. The inner join returns nothing for schedules that
     * have no Periodic row.
     */
    private DataObject getPeriodicDO(String scheduleName) throws Exception {
        String table0 = "Schedule";
        String table1 = "Periodic";

        SelectQuery sq = (SelectQuery) new SelectQueryImpl(new Table(table0));
        Column allCol0 = Column.getColumn(table0, "*");
        Column allCol1 = Column.getColumn(table1, "*");

        sq.addSelectColumn(allCol0);
        sq.addSelectColumn(allCol1);

        Criteria c;
        c = new Criteria(Column.getColumn(table0, "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL);

        sq.setCriteria(c);
        String[] base = {"SCHEDULE_ID"};
        Join j0 = new Join(table0, table1, base, base, Join.INNER_JOIN);
        sq.addJoin(j0);
        logger.log(Level.FINE, "Going to get schedule period : {0} ", sq);
        DataObject periodicDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
        logger.log(Level.FINE, "The Periodic Table DO  is {0}", periodicDO);
        return periodicDO;
    }

    /**
     * Reads the calendar rows for this schedule and maps them onto the form. The form keeps the
     * Once type that getScheduleDetails set when no rows are found, because
     * getConfiguredScheduleDetails changes the type only for a non-empty result. Errors are
     * logged, not thrown.
     */
    private void getCalendarDetails(String scheduleName, ActionForm form, HttpServletRequest request) {
        logger.log(Level.INFO, " Inside getCalendarDetails");
        try {
            logger.log(Level.INFO, "Schedule Request Action : Going to fetch configured scheduling details");
            ScheduleRequestForm ssf = (ScheduleRequestForm) form;
            DataObject calendarDo = getCalendarDO(scheduleName);
            logger.log(Level.FINE, " CalendarDO :: {0}", calendarDo);
            // getConfiguredScheduleDetails is still called for an empty result and returns "" in
            // that case, so nothing is logged.
            if (!calendarDo.isEmpty()) {
                Row calendarRow = calendarDo.getFirstRow("Calendar");
                if (CalendarScheduler.isScheduleEnabled(scheduleName)) {
                    ssf.setEnableSchedule("on");
                }
            }
            String errorMssg = getConfiguredScheduleDetails(ssf, calendarDo);
            if (!errorMssg.equalsIgnoreCase("")) {
                logger.log(Level.SEVERE, errorMssg);
            }

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error occurred while trying to fetch schedule details", ex);
        }
    }

    /**
     * Returns every Calendar row that is attached to a Schedule named exactly scheduleName, or to
     * one whose name LIKE-matches scheduleName followed by "_" and "*". This brings back all
     * calendar parts of a schedule together.
     */
    private DataObject getCalendarDO(String scheduleName) throws Exception {
        String table0 = "Schedule";
        String table1 = "Calendar";

        SelectQuery sq = (SelectQuery) new SelectQueryImpl(new Table(table0));
        Column allCol0 = Column.getColumn(table0, "*");
        Column allCol1 = Column.getColumn(table1, "*");

        sq.addSelectColumn(allCol0);
        sq.addSelectColumn(allCol1);

        Criteria c;
        String scName1 = scheduleName + "_" + "*";

        c = new Criteria(Column.getColumn(table0, "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL);
        c = c.or(new Criteria(Column.getColumn(table0, "SCHEDULE_NAME"), scName1, QueryConstants.LIKE));
        sq.setCriteria(c);
        String[] base = {"SCHEDULE_ID"};
        Join j0 = new Join(table0, table1, base, base, Join.INNER_JOIN);
        sq.addJoin(j0);
        logger.log(Level.FINE, "Going to get schedule period : {0} ", sq);
        DataObject calendarDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
        return calendarDO;
    }

    /**
     * Returns "" on success, or the error text from the setter it chose. A DataObject without a
     * Calendar row leaves the form as it was.
     */
    public static String getConfiguredScheduleDetails(ScheduleRequestForm form, DataObject calendarDO) throws Exception {
        // An empty DataObject leaves the form unchanged and returns "". Non-empty results are read
        // from the first Calendar row.
        if (!calendarDO.isEmpty()) {
            Row calendarRow = calendarDO.getRow("Calendar");
            String repeat_frequency = (String) calendarRow.get("REPEAT_FREQUENCY");
            // The form's schedule type is derived from the stored frequency. A "Weekly" row with
            // WEEK_OF_MONTH other than -1 is a monthly schedule by weekday. "Yearly" rows also
            // come from the Monthly form, because scheduleRequestMonthly saves under that type.
            // Any other frequency is shown as Once.
            if (repeat_frequency.equalsIgnoreCase("Daily")) {
                form.setScheduleType("Daily");
                return setDailyDetails(form, calendarDO);
            } else if (repeat_frequency.equalsIgnoreCase("Weekly")) {
                // WEEK_OF_MONTH is cast to Integer and converted to a string without a null check,
                // so Weekly rows need a value in that column.
                String testString = ((Integer) calendarRow.get("WEEK_OF_MONTH")).toString();
                if (testString.equals("-1")) {// NO i18N
                    form.setScheduleType("Weekly");
                    return setWeeklyDetails(form, calendarDO);
                } else {
                    form.setScheduleType("Monthly");
                    form.setWeekOrDay("WeekDay");
                    return setMonthlyDetails(form, calendarDO);
                }
            } else if (repeat_frequency.equalsIgnoreCase("Monthly") || repeat_frequency.equalsIgnoreCase("Yearly")) {// NO i18N
                form.setScheduleType("Monthly");
                return setMonthlyDetails(form, calendarDO);
            } else {
                form.setScheduleType("Once");
                return setOnceDetails(form, calendarDO);
            }
        }
        return "";
    }

    /**
     * Fills the one-time date, hour and minute from the first Calendar row. Any error, such as a
     * missing column, is logged and returned as a message rather than thrown.
     */
    public static String setOnceDetails(ScheduleRequestForm ssf, DataObject calendarDO) {
        try {
            Row calendarRow = calendarDO.getRow("Calendar");
            long time_Of_Day = Long.parseLong(calendarRow.get("TIME_OF_DAY").toString());
            // The date comes back in year-month-day order. changeFormate turns it into
            // day-month-year when the form is saved again.
            String date = getDateInReqFormat(calendarRow);
            // TIME_OF_DAY holds seconds since midnight. For example, 34200 gives hour 9 and minute
            // 30, and any leftover seconds are dropped.
            int h = (int) time_Of_Day / 3600;
            int m = (int) (time_Of_Day % 3600) / 60;
            Integer hour = new Integer(h);
            Integer min = new Integer(m);
            logger.log(Level.FINE, "Time in calendar scheduler {0} {1}", new Object[]{hour, min});
            ssf.setOnceDate(date);
            ssf.setOnceHours(hour);
            ssf.setOnceMinutes(min);
            return "";

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Unable to add schedule ", ex);
            return "Error occurred while trying to add schedule";
        }
    }

    /**
     * Performs the same conversion as setOnceDetails, but writes the result into the daily date
     * and time fields.
     */
    public static String setDailyDetails(ScheduleRequestForm ssf, DataObject calendarDO) {
        try {
            Row calendarRow = calendarDO.getRow("Calendar");
            long time_Of_Day = Long.parseLong(calendarRow.get("TIME_OF_DAY").toString());
            String date = getDateInReqFormat(calendarRow);
            int h = (int) time_Of_Day / 3600;
            int m = (int) (time_Of_Day % 3600) / 60;
            Integer hour = new Integer(h);
            Integer min = new Integer(m);
            logger.log(Level.FINE, "Time in calendar scheduler {0} {1}", new Object[]{hour, min});
            ssf.setDailyDate(date);
            ssf.setDailyHours(hour);
            ssf.setDailyMinutes(min);
            return "";
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Unable to add schedule ", ex);
            return "Error occurred while trying to add schedule";
        }
    }

    public static String setWeeklyDetails(ScheduleRequestForm ssf, DataObject calendarDO) {
        try {

            // There is one Calendar row per selected weekday, so at most 7 rows fit in this array.
            // Any extra row throws, and the catch reports it as an error string. Unused slots stay
            // null.
            String[] daysOfWeek = new String[7];
            Iterator iterator = calendarDO.getRows("Calendar");
            Row calendarRow = (Row) iterator.next();
            // The time of day is taken from the first row only. saveDetails gives all selected
            // days one shared time, so the rows agree on it.
            long time_Of_Day = Long.parseLong(calendarRow.get("TIME_OF_DAY").toString());
            int count = 0;
            daysOfWeek[count] = (((Integer) calendarRow.get("DAY_OF_WEEK")).toString());
            count++;
            while (iterator.hasNext()) {
                calendarRow = (Row) iterator.next();
                daysOfWeek[count] = (((Integer) calendarRow.get("DAY_OF_WEEK")).toString());
                count++;
            }
            int h = (int) time_Of_Day / 3600;
            int m = (int) (time_Of_Day % 3600) / 60;
            Integer hour = new Integer(h);
            Integer min = new Integer(m);
            ssf.setWeeklyHours(hour);
            ssf.setWeeklyMinutes(min);
            // Slots after the last row stay null in selectedDays. For example, two stored days
            // give two values followed by five nulls.
            ssf.setSelectedDays(daysOfWeek);
            return "";
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Unable to add schedule ", ex);
            return "Error occurred while trying to add schedule";
        }
    }

    /**
     * Maps a monthly-by-weekday Weekly row or a Monthly or Yearly row set onto the monthly form
     * fields. Errors are logged and returned as a message.
     */
    public static String setMonthlyDetails(ScheduleRequestForm ssf, DataObject calendarDO) {
        try {
            // There is one Calendar row per selected month, so there are at most 12 slots. The
            // time of day and the weekday or day-of-month values are taken from the first row
            // only.
            String[] selectedMonths = new String[12];
            Iterator iterator = calendarDO.getRows("Calendar");
            Row calendarRow = (Row) iterator.next();
            long time_Of_Day = Long.parseLong(calendarRow.get("TIME_OF_DAY").toString());
            logger.log(Level.FINE, " Calendar Row :: {0}", calendarRow);
            Integer dayOfWeek = (Integer) calendarRow.get("DAY_OF_WEEK");
            Integer dayOfMonth = (Integer) calendarRow.get("DATE_OF_MONTH");
            logger.log(Level.FINE, " DAY_OF_WEEK :: {0}", dayOfWeek.toString());
            logger.log(Level.FINE, " DAY_OF_WEEK :: {0}", dayOfMonth.toString());
            // A weekday other than -1 takes precedence over the day of the month. If both are -1,
            // neither the week-or-day choice nor the day is set here.
            if (dayOfWeek != null && dayOfWeek.intValue() != -1) {
                ssf.setWeekOrDay("WeekDay");
                ssf.setDayOfWeek(dayOfWeek.toString());
            } else if (dayOfMonth != null && dayOfMonth.intValue() != -1) {
                ssf.setWeekOrDay("Day");
                ssf.setDayOfMonth(dayOfMonth.toString());
            }
            int count = 0;
            selectedMonths[count] = (((Integer) calendarRow.get("MONTH_OF_YEAR")).toString());
            count++;

            while (iterator.hasNext()) {
                calendarRow = (Row) iterator.next();
                selectedMonths[count] = (((Integer) calendarRow.get("MONTH_OF_YEAR")).toString());
                count++;
            }

            int h = (int) time_Of_Day / 3600;
            int m = (int) (time_Of_Day % 3600) / 60;
            Integer hour = new Integer(h);
            Integer min = new Integer(m);
            ssf.setMonthlyHours(hour);
            ssf.setMonthlyMinutes(min);
            ssf.setSelectedMonths(selectedMonths);
            return "";
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Unable to add schedule ", ex);
            return "Error occurred while trying to add schedule";
        }
    }

    /**
     * Saves the request rows first and the schedule second, because the schedule name needs the
     * stored id. A null id from saveRequestDetails skips scheduling without a message.
     */
    private void saveDetails(ActionForm form, HttpServletRequest request) throws Exception {
        logger.log(Level.INFO, " Inside saveDetails {0}");
        try {
            ScheduleRequestForm ssf = (ScheduleRequestForm) form;
            Long sReqID = saveRequestDetails(ssf, request);
            if (sReqID != null) {
                String scheduleName = "ScheduledRequest" + sReqID.toString();
                logger.log(Level.INFO, " Saving scheduling details ::> Schedule Name : {0}", scheduleName);
                // Old schedules are removed before new ones are created, so saving again replaces
                // the schedule rather than adding a second one. An edit that switches between
                // periodic and calendar types also leaves nothing of the old type behind.
                deleteExistingCalendarSchedules(sReqID);
                String enableSchedule = ssf.getEnableSchedule();
                String schType = ssf.getScheduleType();
                // A Periodic save with a null interval creates no schedule at all. The old one has
                // already been deleted above.
                if (schType.equalsIgnoreCase("Periodic")) {
                    String scheduleInterval = ssf.getScheduleInterval();
                    if (scheduleInterval != null) {
                        // The form shows the interval in days but the Periodic row stores hours,
                        // so 3 days is saved as 72. getPeriodicDetails divides by 24 to turn it
                        // back into days.
                        long schedule = (new Long(scheduleInterval)) * 24;
                        // A zero or negative number of days is rejected before anything is
                        // scheduled. The exception is caught by the outer catch below, which adds
                        // the failure message.
                        if (schedule <= 0) {
                            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.srequest.schedule.save.failure"), true);
                            throw new ServiceDeskException("Schedule request value should be greater than 0.");
                        }
                        handlePeriodicScheduling(scheduleName, new Long(schedule));
                        ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.srequest.schedule.save.success"));
                    }
                } else {
                    handleCalendarScheduling(sReqID, scheduleName, schType, ssf, request);
                }
                // The schedule is always created first and then disabled when the enable box is
                // not "on". This keeps the schedule stored, so it can be shown and enabled again
                // later.
                if (enableSchedule == null || !enableSchedule.equalsIgnoreCase("on")) {
                    CalendarScheduler.disableTaskInputForSchedule(scheduleName);
                }
                ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.srequest.schedule.save.success"));
            }

        } catch (Exception ex) {
            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.srequest.schedule.save.failure"), true);
            logger.log(Level.SEVERE, "Unable to add schedule ", ex);
            // The exception is rethrown after the failure message is added, so execute can set
            // errorType to Exception.
            throw ex;
        }
    }

    /**
     * Builds new SWorkOrder and SWorkOrderStates rows or loads the existing ones, then copies the
     * form values into them. Product, CC and user-defined field rows go into the same DataObject,
     * which is added or updated in one call. It then writes a system log entry, adds the
     * attachments and returns the stored id. Exceptions propagate to saveDetails.
     */
    private Long saveRequestDetails(ActionForm form, HttpServletRequest request) throws Exception {
        logger.log(Level.INFO, " Inside saveRequestDetails ");
        ScheduleRequestForm f = (ScheduleRequestForm) form;
        Long sReqID = null;
        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
        // These two criteria select the department's default template. They are used only when the
        // form names no template.
        Criteria crit1 = new Criteria(Column.getColumn("RequestTemplate_List", "ISDEFAULT"), Boolean.TRUE, QueryConstants.EQUAL);
        Criteria crit2 = new Criteria(Column.getColumn("RequestTemplate_List", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
        boolean isSReqExists = false;
        String sReqIDStr = f.getSreqID();
        // A non-empty sreqID means an edit. If the query below returns no SWorkOrder or
        // SWorkOrderStates row, the save falls back to inserting a new record.
        if (sReqIDStr != null && !sReqIDStr.equals("")) {
            isSReqExists = true;
        }

        DataObject sReqDO = null;
        Row sWORow = null;
        Row sWOSRow = null;
        logger.log(Level.FINE, " isSReqExists {0}", isSReqExists);
        if (!isSReqExists) {
            sReqDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
            sWORow = new Row("SWorkOrder");// No ONI18N
            sWOSRow = new Row("SWorkOrderStates");// No ONI18N
        } else {
            SelectQuery sq1 = getSReqSelectQuery(new Long(sReqIDStr));
            sReqDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq1);
            logger.log(Level.FINE, " Scheduled Request DataObject :: {0}", sReqDO);
            if (sReqDO.containsTable("SWorkOrder") && sReqDO.containsTable("SWorkOrderStates")) {
                sWORow = sReqDO.getFirstRow("SWorkOrder");
                sWOSRow = sReqDO.getFirstRow("SWorkOrderStates");
            } else {
                sReqDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                sWORow = new Row("SWorkOrder");// No ONI18N
                sWOSRow = new Row("SWorkOrderStates");// No ONI18N
                isSReqExists = false;
            }
        }

        String reqID = f.getReqID();
        String reqName = f.getReqName();
        String title = f.getTitle();
        String description = f.getDescription();
        String attachments = f.getAttach();
        String attSize = f.getAttSize();
        String followersList = f.getAutoCCList();
        logger.log(Level.FINE, " reqID ----> " + reqID);
        logger.log(Level.FINE, " reqName " + reqName);
        // checkForUser may return a different id than the form sent when the name does not match,
        // including the id of a newly created contact.
        reqID = checkForUser(new Long(reqID), reqName, departmentID);
        logger.log(Level.FINE, " reqID ----> " + reqID);
        // One timestamp is used both for CREATEDTIME and for the attachments added after saving.
        long createdTime = System.currentTimeMillis();
        String status = f.getStatus();
        logger.log(Level.INFO, " Add Request ");
        String workstationID = f.getWorkstationID();
        String category = f.getCategory();
        String subCategory = f.getSubCategory();
        System.out.println(" subCategory = " + subCategory);
        String item = f.getItem();
        System.out.println(" item = " + item);
        String priority = f.getPriority();
        String level = f.getLevel();
        String mode = f.getModeID();
        String tech = f.getTechnician();
        String queue = f.getGroup();
        Long techID = null;
        Long queueID = null;
        Integer categoryID = null;
        Integer subCategoryID = null;
        Integer itemID = null;
        Integer priorityID = null;
        Integer levelID = null;
        Integer modeID = null;
        Long crtById = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
        
        if (!isSReqExists) {

            // Only new records build CC rows here; edits go through updateFollowersList below.
            // Each comma-separated entry that parses as a number is stored as FOLLOWER_ID, and
            // anything else is stored as CC_EMAIL.
            if (followersList != null && !"".equals(followersList)) {
                String[] emailAddToCC = followersList.split(",");
                for (int i = 0; i < emailAddToCC.length; i++) {
                    Row sWOCC = new Row("SWorkOrder_CCList");
                    // This takes the id from the new SWorkOrder row, so each CC row is tied to the
                    // scheduled request that is added in the same DataObject.
                    sWOCC.set("WORKORDERID", sWORow.get("WORKORDERID"));
                    sWOCC.set("CREATEDBYID", crtById);
                    String followerType = emailAddToCC[i].trim();
                    Long followerId = null;
                    try {
                     followerId = new Long(followerType);
                    } catch (Exception e) {
                     logger.log(Level.INFO, "unable to convert string to long");
                    }
                    if (followerId != null) {
                     sWOCC.set("FOLLOWER_ID", followerId);
                    } else {
                     sWOCC.set("CC_EMAIL", followerType);
                    }
                    sReqDO.addRow(sWOCC);
                }

            }
        } else {
            // On an edit, the stored CC list for this id in SWorkOrder_CCList is brought in line
            // with the form's list by updateFollowersList.
            WorkOrderUtil.getInstance().updateFollowersList(new Long(sReqIDStr), followersList, crtById, "SWorkOrder_CCList");
        }
        
        
        
        Long wsID = null;
        // "0" is the key of the "no workstation" placeholder added in setRequestFormValues, so it
        // is treated as no workstation.
        if (workstationID != null && !workstationID.equals("") && !workstationID.equals("0")) {
            wsID = new Long(workstationID);
        }
        
        // "", "0" and the literal text "null" all mean that no value was selected. Queue,
        // technician and mode do not treat "null" this way.
        if (priority != null && !priority.equals("") && !priority.equals("0") && !priority.equals("null")) {
            priorityID = new Integer(priority);
        }
        if (category != null && !category.equals("") && !category.equals("0") && !category.equals("null")) {
            categoryID = new Integer(category);
        }
        if (subCategory != null && !subCategory.equals("") && !subCategory.equals("0") && !subCategory.equals("null")) {
            subCategoryID = new Integer(subCategory);
        }
        if (item != null && !item.equals("") && !item.equals("0") && !item.equals("null")) {
            itemID = new Integer(item);
        }
        if (level != null && !level.equals("") && !level.equals("0") && !level.equals("null")) {
            levelID = new Integer(level);
        }
        if (queue != null && !queue.equals("") && !queue.equals("0")) {
            queueID = new Long(queue);
        }
        if (tech != null && !tech.equals("") && !tech.equals("0")) {
            techID = new Long(tech);
        }
        if (mode != null && !mode.equals("") && !mode.equals("0")) {
            modeID = new Integer(mode);
        }
        
        // WORKSTATIONID is written only when a workstation is chosen, so on an edit the stored
        // value remains when the form sends none.
        if (wsID != null){
            sWORow.set("WORKSTATIONID", wsID);
        }

        // These columns are set even when the value is null, so an edit that clears one of these
        // fields stores null.
        sWOSRow.set("CATEGORYID", categoryID);
        sWOSRow.set("SUBCATEGORYID", subCategoryID);
        sWOSRow.set("ITEMID", itemID);
        sWOSRow.set("PRIORITYID", priorityID);
        sWORow.set("DEPARTMENTID", departmentID);
        sWORow.set("MODEID", modeID);
        Long isDefaultTempID = null;
        String reqtemplate = f.getReqTemplateID();
        if(isSReqExists){
            isDefaultTempID = (Long) sWORow.get("TEMPLATEID");
        }
        // A template chosen on the form wins. Otherwise the department's default template is used,
        // which may be null if the department has none.
        if(reqtemplate != null && !"".equals(reqtemplate)){
            isDefaultTempID = new Long(reqtemplate);
        } else {
            isDefaultTempID = (Long) DBUtilities.getInstance().getResultObject("RequestTemplate_List", crit1.and(crit2), "TEMPLATEID");
        }
        sWORow.set("TEMPLATEID", isDefaultTempID);

        sWOSRow.set("OWNERID", techID);
        sWOSRow.set("QUEUEID", queueID);
        // An empty status leaves STATUSID unchanged on an edit and unset on a new row.
        if (status != null && !status.equals("")) {
            sWOSRow.set("STATUSID", new Integer(status));
        }
        sWOSRow.set("LEVELID", levelID);
        sWORow.set("REQUESTERID", new Long(reqID));
        sWORow.set("TITLE", title);
        // The created time is reset to the moment of saving, on edits as well as on adds.
        sWORow.set("CREATEDTIME", new Long(createdTime));
        // The description is passed through getCleanHTML before it is stored.
        description = StringUtil.getInstance().getCleanHTML(description);
        sWORow.set("DESCRIPTION", description);
        // Copies the SWorkOrder id into the states row, so both rows share WORKORDERID in the same
        // DataObject.
        sWOSRow.set("WORKORDERID", sWORow.get("WORKORDERID"));
        logger.log(Level.FINE, " isSReqExists {0}", isSReqExists);
        if (!isSReqExists) {
            sReqDO.addRow(sWORow);
            sReqDO.addRow(sWOSRow);
        } else {
            sReqDO.updateRow(sWORow);
            sReqDO.updateRow(sWOSRow);
        }
        String prod = f.getProdId();
        // The flag passed is true for a new record. insertProdDetails adds, updates or deletes the
        // product row inside sReqDO and returns it.
        sReqDO = insertProdDetails(prod, sReqDO, !isSReqExists, sWORow.get("WORKORDERID"));
        Vector udfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("WorkOrder_Fields", departmentID);//No I18N

        // User-defined field values are read from the request only when the department defines
        // such fields.
        if (udfVector.size() > 0) {
            HashMap returnMap = WorkOrderUtil.getInstance().getWOAttributeValuesAsHashMap(request);
            f.setUdfMap(returnMap);
            sReqDO = ServiceDeskUtil.getInstance().insertUDFProps(f, sReqDO, sWORow.get("WORKORDERID"), udfVector, "SWorkOrder_Fields", !isSReqExists);
        }
        
        String errLogMsg = "Error while scheduling request";
        // typeInfo is 2 for both add and update, while operation is 1 for an add and 2 for an
        // update.
        int typeInfo = 2;
        String cause = "Not Defined";
        boolean isDeleted = false;
        int operation = 1;
        if (!isSReqExists) {
            errLogMsg = "Schedule request with subject <b>" + StringUtil.escapeHtml(title) + "</b> added successfully";
            // add and update return a DataObject, which replaces sReqDO before the id is read from
            // sWORow below.
            sReqDO = ResourcesUtil.getInstance().add(sReqDO);
        } else {
            errLogMsg = "Schedule request with subject <b>" + StringUtil.escapeHtml(title) + "</b> updated successfully";
            operation = 2;
            sReqDO = ResourcesUtil.getInstance().update(sReqDO);
        }
        sdUtil.populateSystemLog("Admin", "Schedule Request", errLogMsg, cause, typeInfo, operation);
        
        logger.log(Level.FINE, " sReqDO {0}", sReqDO);
        // This is read after add or update, so the id is the one that was persisted. On an edit it
        // is the existing request's id.
        sReqID = (Long) sWORow.get("WORKORDERID");
        logger.log(Level.FINE, " sReqID {0}", sReqID);
        // Attachments are tied to the stored id under the SRequest key. The session's userID
        // attribute and the save timestamp are passed along with them.
        AttachmentUtil.getInstance().addAttachments(attachments, attSize, "SRequest", (Long) request.getSession().getAttribute("userID"), (Long) sWORow.get("WORKORDERID"), createdTime);
        // These fields are cleared so that the list page shown after saving does not carry the
        // saved requester, title or description.
        f.setReqID(null);
        f.setReqName(null);
        logger.log(Level.INFO, " Scheduled Request added successfully " + sWOSRow.get("WORKORDERID"));
        f.setTitle(null);
        f.setDescription(null);
        return sReqID;
    }

    /**
     * Stores an enabled Schedule with a Periodic row of timePeriod hours, then creates its task
     * input and links it to the scheduled request. Storage errors propagate to saveDetails, while
     * errors from linking are only logged by saveSReqSchedule.
     */
    private void handlePeriodicScheduling(String scheduleName, Long timePeriod) throws Exception {
        // "ScheduledRequest" is 16 characters, so this strips the prefix and leaves the scheduled
        // request id. For example, "ScheduledRequest42" yields "42". Any change to the prefix used
        // in saveDetails must change this offset too.
        String woId = scheduleName.substring(16);
        Long sReqID = new Long(woId);
        logger.log(Level.INFO, "Going to add preodic schedule task : ");
        DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
        Row sRow = new Row("Schedule");
        sRow.set("SCHEDULE_NAME", scheduleName);
        // The Schedule and Periodic rows go into one DataObject. This lets the Periodic row take
        // SCHEDULE_ID from the Schedule row before both are added together.
        sRow.set("ADMIN_STATUS", "Enabled");
        dObject.addRow(sRow);
        Row periodicRow = new Row("Periodic");
        periodicRow.set("SCHEDULE_ID", sRow.get("SCHEDULE_ID"));
        periodicRow.set("TIME_PERIOD", timePeriod);
        // "Hours" must agree with the conversion to hours in saveDetails and the division by 24 in
        // getPeriodicDetails.
        periodicRow.set("UNIT_OF_TIME", "Hours");
        dObject.addRow(periodicRow);
        logger.log(Level.FINE, "Going to add schedule period : {0} ", dObject);
        ResourcesUtil.getInstance().getPersistenceRemote().add(dObject);
        // The task input is created only after the schedule rows are stored, and its instance is
        // then linked to the scheduled request.
        DataObject tDO = CalendarScheduler.enableTaskInputForSchedule(scheduleName, "ScheduledRequestTemplate");
        saveSReqSchedule(tDO, sReqID);
    }

    /**
     * The input is expected in the year-month-day layout that getDateInReqFormat writes into the
     * form when a schedule is loaded.
     */
    private String changeFormate(String str) {
        // This turns "yyyy-MM-dd" into "dd-MM-yyyy" by fixed character positions. An input shorter
        // than 10 characters throws StringIndexOutOfBoundsException.
        return str.substring(8, 10) + "-" + str.substring(5, 7) + "-" + str.substring(0, 4);
    }

    /**
     * Reads the hour, minute and date or day fields for the chosen type and passes them to the
     * matching scheduleRequest method. Once and Daily dates are reordered to day-month-year before
     * they reach the CalendarScheduler date helpers.
     */
    private void handleCalendarScheduling(Long sReqID, String scheduleName, String schType, ScheduleRequestForm ssf, HttpServletRequest request) throws Exception {
        logger.log(Level.INFO, " Inside handleCalendarScheduling {0}", schType);
        // An unknown type matches no branch, and no calendar schedule is created.
        if (schType.equals("Once")) {
            Integer hours = ssf.getOnceHours();
            Integer minutes = ssf.getOnceMinutes();
            String date = ssf.getOnceDate();
            date = changeFormate(date);
            scheduleRequestOnce(sReqID, scheduleName, hours, minutes, date);
        } else if (schType.equals("Daily")) {
            Integer hours = ssf.getDailyHours();
            Integer minutes = ssf.getDailyMinutes();
            String date = ssf.getDailyDate();
            date = changeFormate(date);
            scheduleRequestDaily(sReqID, scheduleName, hours, minutes, date);
        } else if (schType.equals("Weekly")) {
            Integer hours = ssf.getWeeklyHours();
            Integer minutes = ssf.getWeeklyMinutes();
            String[] daysOfWeek = ssf.getSelectedDays();
            scheduleRequestWeekly(sReqID, scheduleName, hours, minutes, daysOfWeek);

        } else if (schType.equals("Monthly")) {
            Integer hours = ssf.getMonthlyHours();
            Integer minutes = ssf.getMonthlyMinutes();
            String[] months = ssf.getSelectedMonths();
            String monthlyPerform = ssf.getWeekOrDay();
            String dayOfWeek = null;
            String dayOfMonth = null;
            dayOfWeek = ssf.getDayOfWeek();
            dayOfMonth = ssf.getDayOfMonth();
            scheduleRequestMonthly(sReqID, scheduleName, hours, minutes, monthlyPerform, months, dayOfWeek, dayOfMonth);
        }

    }

    /**
     * Describes a one-time calendar schedule as Properties and adds it through CalendarScheduler.
     * The time of day comes from getConvertedTime, and the day, month and year are split from the
     * day-month-year date. The returned task input DataObject is then linked to the scheduled
     * request.
     */
    private void scheduleRequestOnce(Long sReqID, String scheduleName, Integer hours, Integer minutes, String date) {
        Properties prop = new Properties();
        prop.put("workflowName", "ScheduledRequestTemplate");
        prop.put("scheduleType", "Once");
        prop.put("scheduleName", scheduleName);
        prop.put("timeOfDay", CalendarScheduler.getConvertedTime(hours, minutes));
        prop.put("dateOfMonth", CalendarScheduler.getDayOfDate(date));
        prop.put("monthOfYear", CalendarScheduler.getMonthOfDate(date));
        prop.put("yearOfDecade", CalendarScheduler.getYearOfDate(date));
        logger.log(Level.FINE, "Schedule Once Properties : " + prop);
        CalendarScheduler scheduler = new CalendarScheduler();
        DataObject tDO = scheduler.addSchedule(prop);
        saveSReqSchedule(tDO, sReqID);
    }

    /**
     * Builds the same properties as scheduleRequestOnce, with the schedule type set to Daily.
     */
    private void scheduleRequestDaily(Long sReqID, String scheduleName, Integer hours, Integer minutes, String date) {
        Properties prop = new Properties();
        prop.put("workflowName", "ScheduledRequestTemplate");
        prop.put("scheduleType", "Daily");
        prop.put("scheduleName", scheduleName);
        prop.put("timeOfDay", CalendarScheduler.getConvertedTime(hours, minutes));
        prop.put("dateOfMonth", CalendarScheduler.getDayOfDate(date));
        prop.put("monthOfYear", CalendarScheduler.getMonthOfDate(date));
        prop.put("yearOfDecade", CalendarScheduler.getYearOfDate(date));
        logger.log(Level.FINE, "Schedule Once Properties : " + prop);
        CalendarScheduler scheduler = new CalendarScheduler();
        DataObject tDO = scheduler.addSchedule(prop);
        saveSReqSchedule(tDO, sReqID);
    }

    /**
     * Passes every selected day value as a list under daysOfWeek, with one time of day for all of
     * them. The form must supply the selected days array, because its length is read directly.
     */
    private void scheduleRequestWeekly(Long sReqID, String scheduleName, Integer hours, Integer minutes, String[] daysOfWeek) {
        Properties prop = new Properties();
        prop.put("workflowName", "ScheduledRequestTemplate");
        prop.put("scheduleType", "Weekly");
        prop.put("scheduleName", scheduleName);
        prop.put("timeOfDay", CalendarScheduler.getConvertedTime(hours, minutes));
        ArrayList daysOfWeekList = new ArrayList();
        for (int i = 0; i < daysOfWeek.length; i++) {
            daysOfWeekList.add(daysOfWeek[i]);
        }
        prop.put("daysOfWeek", daysOfWeekList);
        logger.log(Level.FINE, "Schedule Once Properties : " + prop);
        CalendarScheduler scheduler = new CalendarScheduler();
        DataObject tDO = scheduler.addSchedule(prop);
        saveSReqSchedule(tDO, sReqID);
    }

    /**
     * dayType is the form's week-or-day value, WeekDay or Day, and it decides which of dayOfWeek
     * and dayOfMonth is passed on.
     */
    private void scheduleRequestMonthly(Long sReqID, String scheduleName, Integer hours, Integer minutes, String dayType, String[] months, String dayOfWeek, String dayOfMonth) {
        Properties prop = new Properties();
        prop.put("scheduleName", scheduleName);
        prop.put("workflowName", "ScheduledRequestTemplate");
        // The form's "Monthly" option is stored as a Yearly calendar schedule with an explicit
        // list of months. getConfiguredScheduleDetails maps "Yearly" back to "Monthly" when the
        // form is loaded.
        prop.put("scheduleType", "Yearly");
        prop.put("timeOfDay", CalendarScheduler.getConvertedTime(hours, minutes));
        ArrayList monthsList = new ArrayList();
        for (int i = 0; i < months.length; i++) {
            monthsList.add(months[i]);
        }
        prop.put("monthsList", monthsList);
        // Only one of weekday or day of month is passed, chosen by the form's week-or-day value.
        if (dayType.equals("WeekDay")) {
            prop.put("dayOfWeek", dayOfWeek);
        } else if (dayType.equals("Day")) {
            prop.put("dateOfMonth", dayOfMonth);
        }

        CalendarScheduler scheduler = new CalendarScheduler();
        DataObject tDO = scheduler.addSchedule(prop);
        saveSReqSchedule(tDO, sReqID);
    }

    private static String getDateInReqFormat(Row calendarRow) throws Exception {
        String day = calendarRow.get("DATE_OF_MONTH").toString();
        if (day.length() == 1) {
            day = "0" + day;
        }
        Integer monthInt = (Integer) calendarRow.get("MONTH_OF_YEAR");
        // MONTH_OF_YEAR is stored zero-based, matching monthsVals 0 to 11, so one is added. For
        // example, stored month 2 becomes "03" and day 5 becomes "05". The result reads
        // year-month-day, with the fields joined by "-".
        String month = (monthInt.intValue() + 1) + "";
        if (month.length() == 1) {
            month = "0" + month;
        }
        // YEAR_OF_DECADE is used as stored, without padding, unlike the day and month.
        String year = calendarRow.get("YEAR_OF_DECADE").toString();
        String date = year + "-" + month + "-" + day;
        return date;
    }

    /**
     * Resolves the requester id to save. It keeps the form's id when that contact's name matches,
     * otherwise it uses an existing contact with the typed name, and otherwise it adds a new user
     * in the department. Lookup errors are logged and rethrown, while errors from importing
     * accounts are only printed.
     */
    private String checkForUser(Long userID, String userName, Long departmentID) throws Exception {
        String userIDStr = null;
        String newContact = "false";
        try {
            String name = ServiceDeskUtil.getInstance().getContactName(userID);
            // The id from the form is kept only if its contact name equals the typed name exactly.
            // Otherwise the contact is looked up by name, and a new one is created when no contact
            // has that name.
            if (name != null && name.equals(userName)) {
                userIDStr = userID.toString();
            } else {
                Long id = ServiceDeskUtil.getInstance().getContactID(userName);
                if (id == null) {
                    userIDStr = (ServiceDeskUtil.getInstance().addNewUser(userName, departmentID)).toString();
                    newContact = "true";
                } else {
                    userIDStr = id.toString();
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while checkForUser ", e);
            throw e;
        }
        // A contact that already existed but is not in this department gets its related accounts
        // imported into the department. A newly created contact skips this step.
        if("false".equals(newContact)){
            Criteria deptCrit1 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), new Long(userIDStr), QueryConstants.EQUAL);
            Criteria deptCrit2 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), departmentID,QueryConstants.EQUAL);
            Criteria deptCrit = deptCrit1.and(deptCrit2);
            // A null result means that no DepartmentUser row links this user to the current
            // department.
            Long deptUserCheck = (Long) DBUtilities.getInstance().getResultObject("DepartmentUser", deptCrit, "USERID");
            if(deptUserCheck == null){
                try{
                    CustomersUtil.getInstance().importRelatedAccounts(new Long(userIDStr), departmentID);
                }catch(Exception deptuser){
                    logger.log(Level.SEVERE,"Exception Occured while importing the existing contact and assosiated accounts to the department");
                    deptuser.printStackTrace();
                }
            }              
        }
        return userIDStr;
    }

    /**
     * Also removes the periodic schedule, because that schedule uses the plain name matched by the
     * EQUAL criterion. It runs one delete by criteria on Schedule and returns true whenever that
     * delete does not throw.
     */
    private boolean deleteExistingCalendarSchedules(Long sReqID) throws Exception {

        // This matches both name forms that getCalendarDO reads: the plain schedule name and the
        // name followed by "_" and a suffix. Together these cover every Schedule row created for
        // this scheduled request.
        String scheduleName = "ScheduledRequest" + sReqID + "_*";
        Criteria crit = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.LIKE);
        crit = crit.or(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "ScheduledRequest" + sReqID, QueryConstants.EQUAL));
        ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);
        return true;
    }

    /**
     * Links a schedule's task input instance to the scheduled request by adding an SReqTask_Input
     * row that holds INSTANCE_ID and WORKORDERID.
     */
    private void saveSReqSchedule(DataObject spTaskInput, Long sReqID) {
        try {
            // Only the first Task_Input row is linked to the scheduled request. Failures are
            // logged and not passed on, so the schedule is kept even when this link is not saved.
            if (spTaskInput.containsTable("Task_Input")) {
                Iterator it = spTaskInput.getRows("Task_Input");
                if (it.hasNext()) {
                    Row row = (Row) it.next();
                    Row rst = new Row("SReqTask_Input");
                    rst.set("INSTANCE_ID", (Long) row.get("INSTANCE_ID"));
                    rst.set("WORKORDERID", sReqID);
                    DataObject DO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                    DO.addRow(rst);
                    ResourcesUtil.getInstance().getPersistenceRemote().add(DO);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, " Exception while trying to populate table SReqTack_Input table.", e);
        }
    }
    /**
     * The third parameter is true for a new scheduled request, which is what saveRequestDetails
     * passes as !isSReqExists. When it is true, a product row is added only if a product was
     * chosen. When it is false, the loaded product row is updated, or deleted when no product is
     * chosen.
     */
    public DataObject insertProdDetails(String prod, DataObject sReqDO, boolean isSReqExists, Object swoID) throws Exception {
        Row sWOPRow = null;
        Integer prodID = null;
        if (isSReqExists) {
            sWOPRow = new Row("SWorkOrder_Product");
        } else if (sReqDO.containsTable("SWorkOrder_Product")) {
            sWOPRow = sReqDO.getFirstRow("SWorkOrder_Product");
        } else {
            sWOPRow = new Row("SWorkOrder_Product");
            isSReqExists = true;
        }
        System.out.println("product id isssssssssssss" + prod);
        // "", "0", "-1" and the literal text "null" all mean that no product was selected.
        if (prod != null && !prod.equals("") && !prod.equals("0") && !prod.equals("-1") && !prod.equals("null")) {
            prodID = new Integer(prod);
        }
        if (isSReqExists && prodID != null) {
            sWOPRow.set("WORKORDERID", swoID);
            sWOPRow.set("PRODUCT_ID", prodID);
            sReqDO.addRow(sWOPRow);
        } else if (!isSReqExists && prodID == null) {
            sReqDO.deleteRow(sWOPRow);
        } else if (!isSReqExists && prodID != null) {
            sWOPRow.set("WORKORDERID", swoID);
            sWOPRow.set("PRODUCT_ID", prodID);
            sReqDO.updateRow(sWOPRow);
        }
        return sReqDO;
    }
}
