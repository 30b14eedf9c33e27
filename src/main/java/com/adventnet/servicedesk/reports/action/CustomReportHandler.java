/*
 * Serves the custom-report screens. handleRequest reads the caller's report permissions and
 * global-admin status, then sends the op string either to a handler here or to the inherited
 * ReportRequestHandler. Handlers that write a short text reply straight to the response return
 * null. Handlers that fill request attributes return the op name as the view to render. Editing
 * state is per user: a CoreReportDesigner from DesignerObject, plus ReportUtil user properties
 * keyed by userId and a suffix such as "_reportId", "_folderId", "_moduleID" or "_freshReport".
 * Account sharing is kept in Account_Report rows, and a report's department link in
 * CustomReport_Department.
 */
package com.adventnet.servicedesk.reports.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.CustomReportUtil;
import com.adventnet.servicedesk.reports.utils.DesignerObject;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Only the ops matched in handleRequest's chain are served here; every other op, and any matched
 * op whose permission test fails, goes to the superclass with the flags computed below.
 */
public class CustomReportHandler extends ReportRequestHandler {
    private static Logger logger = Logger.getLogger(CustomReportHandler.class.getName());

    /**
     * Returns the name of the view to render, or null when the response body has already been
     * written and closed by the handler.
     */
    public String handleRequest(String op, Locale loc, Long userId, HttpServletRequest req, HttpServletResponse res,
                                CustomReportHandlerForm crf, ResourceBundle bnd) throws Exception {
        System.out.println("FROm CustomReportHandler");
        // The passed-in locale is replaced with the one ResourcesUtil derives from the request, so
        // every handler below uses the request's locale.
        loc = ResourcesUtil.getInstance().getLocale(req);
        Boolean canView = SDAuthorizationUtil.getInstance().isUserPermitted(req, "ViewReports");
        Boolean canCreate = SDAuthorizationUtil.getInstance().isUserPermitted(req, "CreateReports");
        Boolean canModify = SDAuthorizationUtil.getInstance().isUserPermitted(req, "ModifyReports");
        Boolean canDelete = SDAuthorizationUtil.getInstance().isUserPermitted(req, "DeleteReports");
        Boolean isGlobalAdmin = ServiceDeskUtil.getInstance().chechForGlobalAdmin(req);
        boolean showManageFolder = true;
        boolean showCustomSettings = false;
        boolean showQueryReport = false;
        // Only global admins get the custom-settings and query-report flags that are passed to the
        // superclass; showManageFolder is passed as true for everyone.
        if (isGlobalAdmin) {
            showCustomSettings = true;
            showQueryReport = true;
        }
        // For these two ops all four permission flags are forced to true, so the superclass serves
        // them whatever rights the user holds.
        if ("get_input_type".equals(op) || "get_criteria".equals(op)) {
            canView = true;
            canCreate = true;
            canModify = true;
            canDelete = true;
        }
        if ("generate_report".equals(op)) {
            Long reportId = new Long(req.getParameter("report_id"));
        }
        // If the user has neither create nor modify rights, "sharethisreport" does not match here
        // and falls through the chain to the final else.
        if ("sharethisreport".equals(op) && (canCreate == true || canModify == true)) {
            System.out.println("Inside sahring a report");
            shareReport(req, res);
            return null;
        } else if ("showSharedDetails".equals(op)) {
            System.out.println("Inside showSharedDetails");
            showSharedDetails(req);
        } else if ("checkReportAvailability".equals(op)) {
            System.out.println("Inside checkReportAvailability");
            checkReportsInDept(req, res);
            return null;
        } else if ("save_report".equals(op) && (canCreate == true || canModify == true)) {
            showReportSavePage(req, userId);
            return op;
        } else if ("duplicate_report".equals(op) && (canCreate == true || canModify == true)) {
            showDuplicateReportPage(req, userId);
            op = "save_report";
            return op;
        } else if ("geti18nStringWithObject".equals(op)) {
            geti18nStringWithObject(bnd, req, res);
            return null;
        } else if ("geti18nStringWith3Objects".equals(op)) {
            geti18nStringWith3Objects(bnd, req, res);
            return null;
        } else if ("datapickerFilter".equals(op)) {
            setDataPickerFilter(req);
        } else if ("show_filter_page".equals(op) && canView) {
            showCustomFilterPage(userId, loc, req);
            return op;
        } else if ("show_graph_page".equals(op) && canView) {
            showTabularGraphPage(userId, req, loc);
            return op;
        } else {
            op = super.handleRequest(op, loc, userId, req, res, crf, bnd, canView, canCreate, canModify, canDelete,
                                     showCustomSettings, showQueryReport, showManageFolder);
        }
        // A null from the superclass means it wrote the response itself, so no view is rendered.
        if (op == null) {
            return null;
        }
        return op;
    }

    /**
     * Looks up the bundle pattern named by "key" and fills {0} with the escaped "object1". For
     * example, the pattern "Copy of {0}" with object1 "Sales" gives "Copy of Sales". If the lookup
     * or formatting throws (a missing key, a null key or a malformed pattern), the escaped key
     * text is written instead.
     */
    public void geti18nStringWithObject(ResourceBundle bnd, HttpServletRequest req, HttpServletResponse res)
        throws Exception {
        String key = req.getParameter("key");
        // The request value is escaped before substitution because the result is sent back as
        // text/html; the bundle pattern itself is not escaped.
        String obj = StringUtil.escapeHtml(req.getParameter("object1"));
        try {
            key = MessageFormat.format(bnd.getString(key), obj);
        } catch (Exception e) {
            key = StringUtil.escapeHtml(key);
        }
        res.setContentType("text/html");
        res.setCharacterEncoding("UTF-8");
        PrintWriter pout = res.getWriter();
        pout.print(key);
        // Closing the writer ends the response, which is why handleRequest returns null after this
        // call.
        pout.close();
    }

    /**
     * Same as geti18nStringWithObject, but fills {0}, {1} and {2} from object1 to object3;
     * arguments the pattern does not reference are ignored by MessageFormat.
     */
    public void geti18nStringWith3Objects(ResourceBundle bnd, HttpServletRequest req, HttpServletResponse res)
        throws Exception {
        String key = req.getParameter("key");
        String obj1 = StringUtil.escapeHtml(req.getParameter("object1"));
        String obj2 = StringUtil.escapeHtml(req.getParameter("object2"));
        String obj3 = StringUtil.escapeHtml(req.getParameter("object3"));
        Object[] arguments = { obj1, obj2, obj3 };
        try {
            key = MessageFormat.format(bnd.getString(key), arguments);
        } catch (Exception e) {
            key = StringUtil.escapeHtml(key);
        }
        res.setContentType("text/html");
        res.setCharacterEncoding("UTF-8");
        PrintWriter pout = res.getWriter();
        pout.print(key);
        pout.close();
    }


    /**
     * When a report id is stored for this user, its folder is looked up and stored under
     * userId_folderId before the page's folder list is built; for a new report that property is
     * left as it was.
     */
    private void showReportSavePage(HttpServletRequest req, Long userId) throws Exception {
        if (ReportUtil.getInstance().getUserReportProperties(userId + "_reportId") != null) {
            ReportUtil.getInstance()
                .setUserReportProperties(userId + "_folderId",
                                         new Long(ReportUtil.getInstance().getFolderID(ReportUtil.getInstance().getUserReportProperties(userId + "_reportId").toString())));
        }
        CustomReportUtil cru = new CustomReportUtil();
        req.setAttribute("all_folder_names", cru.getFolderNamesToAdd(userId));
    }

    /**
     * Proposes a name of the form "Copy of <name>_<n>", where n is Math.round(Math.random() * 100)
     * and so lies from 0 to 100. For a report "Open Requests" and a random value of 0.374, n is 37
     * and the name is "Copy of Open Requests_37".
     */
    private void showDuplicateReportPage(HttpServletRequest req, Long userId) throws Exception {
        CoreReportDesigner crd = DesignerObject.getDesignerObject(userId);
        CustomReportUtil cru = new CustomReportUtil();
        req.setAttribute("all_folder_names", cru.getFolderNamesToAdd(userId));
        req.setAttribute("duplicateReportName",
                         "Copy of " + crd.getReportName() + "_" + Math.round(Math.random() * 100));
        req.setAttribute("createduplicate", Boolean.TRUE);
    }

    /**
     * Writes "true" when the folder holds any report whose CustomReport_Department row names a
     * department other than the caller's, and "false" otherwise. For folder "5" and caller
     * department 2, a report in folder 5 linked to department 3 gives a count of 1 and "true". A
     * missing folder_id skips the query and answers "false".
     */
    public void checkReportsInDept(HttpServletRequest req, HttpServletResponse res) throws Exception {
        String folder_id = req.getParameter("folder_id");
        System.out.println("folder_id is " + folder_id);
        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(req);
        String value = "false";
        if (folder_id != null) {
            try {
                Table tbl = new Table("CustomReport_Details");
                SelectQueryImpl sqi = new SelectQueryImpl(tbl);
                sqi.addSelectColumn(new Column("CustomReport_Details", "REPORTID", "Report ID"));

                String[] baseTblCol2 = { "REPORTID" };
                String[] refTblCol2 = { "REPORTID" };
                Join join2 =
                    new Join("CustomReport_Details", "CustomReport_Department", baseTblCol2, refTblCol2, Join.LEFT_JOIN);

                sqi.addJoin(join2);

                // For folder "-1" no criteria are set, so every report is counted and any existing
                // report yields "true".
                if (folder_id != null && !("-1".equals(folder_id.trim()))) {
                    Column col2 = new Column("CustomReport_Details", "FOLDER_ID");
                    Criteria criteria1 = new Criteria(col2, (folder_id), QueryConstants.EQUAL);
                    criteria1 =
                        criteria1.and(new Criteria(new Column("CustomReport_Department", "DEPARTMENTID"), departmentID,
                                                   QueryConstants.NOT_EQUAL));
                    sqi.setCriteria(criteria1);
                }
                DataObject dObject = DataAccess.get(sqi);
                // When no row matches, the result may lack the table entirely, and value stays
                // "false".
                if (dObject.containsTable("CustomReport_Details")) {
                    int count = dObject.size("CustomReport_Details");
                    System.out.println("Count " + count);
                    if (count > 0) {
                        value = "true";
                    }
                }
            } catch (Exception e) {
                // A query failure is answered with "true", the same reply as when reports were
                // found.
                value = "true";
                e.printStackTrace();
            }
        }
        PrintWriter pout = res.getWriter();
        pout.print(value);
        pout.close();
    }

    /**
     * Sets reportName, then reads Account_Report for the report. If both DEPARTMENT_ACCOUNTID and
     * ACCREPORTID are found, the per-account list is loaded for the caller's department. If only
     * ACCREPORTID is found, the report is marked as shared with all accounts; that is the
     * REPORTID-only row that shareReport writes for "yes". If neither is found, no sharing
     * attribute is set. A non-numeric report_id makes new Long throw.
     */
    public void showSharedDetails(HttpServletRequest req) throws Exception {
        System.out.println("Inside showshareddetails");
        String reportName = "";
        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(req);
        String report_id = req.getParameter("report_id");
        System.out.println("report_id is " + report_id);
        if (report_id != null) {
            Criteria namecrit =
                new Criteria(new Column("CustomReport_Details", "REPORTID"), new Long(report_id), QueryConstants.EQUAL);
            reportName =
                (String) DBUtilities.getInstance().getResultObject("CustomReport_Details", namecrit, "REPORT_NAME");
            req.setAttribute("reportName", reportName);
            Criteria crit =
                new Criteria(new Column("Account_Report", "REPORTID"), new Long(report_id), QueryConstants.EQUAL);
            Long dep_accID = (Long) DBUtilities.getInstance().getResultObject("Account_Report", crit, "DEPARTMENT_ACCOUNTID");
            Long acc_repID = (Long) DBUtilities.getInstance().getResultObject("Account_Report", crit, "ACCREPORTID");
            Hashtable assignedList = new Hashtable();
            if (dep_accID != null && acc_repID != null) {
                assignedList = ServiceDeskUtil.getInstance().getAccountsForReport(new Long(report_id), departmentID);
                System.out.println("assignedList " + assignedList);
                req.setAttribute("assignedList", assignedList);
            } else if (acc_repID != null) {
                req.setAttribute("AllAccounts", "AllAccounts");
            }
        }
    }

    /**
     * Replies with "success", an error text, or the escaped exception message. If neither
     * toallAcoounts nor removeshare is sent, nothing is changed and the reply is still "success".
     */
    public void shareReport(HttpServletRequest req, HttpServletResponse res) throws Exception {
        System.out.println("Inside sharing a report");

        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(req);
        String status = "success";
        try {
            String report_id = req.getParameter("report_id");
            if (report_id != null && !("".equals(report_id))) {
                System.out.println("report_id is " + report_id);
                String toallAcoounts = req.getParameter("toallAcoounts");
                String removeshare = req.getParameter("removeshare");
                System.out.println("toallAcoounts is " + toallAcoounts);
                Criteria crit;
                // Existing shares are deleted first, so "removeshare" alone just unshares, and
                // "yes" or "no" replace the old rows. The delete is issued separately from the
                // add, so a failure while adding leaves the report with no share rows and the
                // reply carries the error text.
                if (toallAcoounts != null || removeshare != null) {
                    crit = new Criteria(new Column("Account_Report", "REPORTID"), new Long(report_id), QueryConstants.EQUAL);
                    ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);
                    System.out.println("After deletion  ");
                    // A single row holding only REPORTID is the "all accounts" marker read back by
                    // showSharedDetails.
                    if (toallAcoounts != null && toallAcoounts.equals("yes")) {
                        DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                        Row row = new Row("Account_Report");
                        row.set("REPORTID", new Long(report_id));
                        dobj1.addRow(row);
                        ResourcesUtil.getInstance().getPersistenceRemote().add(dobj1);
                    } else if (toallAcoounts != null && toallAcoounts.equals("no")) {
                        String toaccount = req.getParameter("toaccount");
                        // For example, "4,7" gives ["4","7"]. A non-numeric entry makes new Long
                        // throw inside the loop before anything is added, so only the earlier
                        // delete has taken effect.
                        String[] acc = toaccount != null ? toaccount.split(",") : new String[0];
                        System.out.println("toaccount is " + toaccount);
                        System.out.println("acc lengeth is " + acc.length);
                        if (toaccount != null && !("".equals(toaccount))) {
                            DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                            for (int i = 0; i < acc.length; i++) {
                                System.out.println("Inside saving new row acccount is " + acc[i]);
                                Criteria cri =
                                    new Criteria(new Column("Department_Account", "ACCOUNTID"), new Long(acc[i]),
                                                 QueryConstants.EQUAL);
                                cri =
                                        cri.and(new Criteria(new Column("Department_Account", "DEPARTMENTID"), departmentID,
                                                             QueryConstants.EQUAL));
                                // Each account id is resolved to its Department_Account id within
                                // the caller's department; accounts not found there are skipped.
                                Long dep_accID =
                                    (Long) DBUtilities.getInstance().getResultObject("Department_Account", cri,
                                                                                     "DEPARTMENT_ACCOUNTID");
                                if (dep_accID == null) {
                                    continue;
                                }
                                Row row = new Row("Account_Report");
                                row.set("DEPARTMENT_ACCOUNTID", dep_accID);
                                row.set("REPORTID", new Long(report_id));
                                dobj1.addRow(row);
                            }
                            // All collected rows are added in one call after the loop; if every
                            // account was skipped, an empty DataObject is added.
                            ResourcesUtil.getInstance().getPersistenceRemote().add(dobj1);
                        }
                    }
                }
            } else {
                status = "ReportID is noe set";
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = StringUtil.escapeHtml(e.getMessage());
        }
        PrintWriter pout = res.getWriter();
        pout.print(status);
        pout.close();
    }

    /**
     * Copies the form fields into the user's designer, saves it, and re-creates the previous
     * report's shares and schedule department link against the saved report id. A missing or
     * non-numeric folderId throws at new Long before the try block, so that error leaves the
     * method instead of being written as a status.
     */
    public void saveReport(Long userId, HttpServletRequest req, HttpServletResponse res) throws Exception {
        System.out.println("Inside saving report");
        CoreReportDesigner crd = DesignerObject.getDesignerObject(userId);
        crd.setReportName(req.getParameter("reportName"));
        crd.setReportTitle(req.getParameter("reportTitle"));
        crd.setReportDesc(req.getParameter("desc"));
        crd.setFolderId(new Long(req.getParameter("folderId")));
        crd.setReportVisibility(req.getParameter("ispublic"));
        // When no module is set, the first key of the module-name HashMap is used; HashMap
        // iteration order is unspecified, so which module that is depends on the map's hashing.
        if (crd.getModuleID() == null) {
            HashMap moduleNames = ReportUtil.getInstance().getModuleNames();
            if (moduleNames.size() > 0) {
                crd.setModuleID(new Long(moduleNames.keySet().iterator().next().toString()));
            }
        }
        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(req);
        // The old report's share rows and schedule row are read before crd.saveReport runs, so
        // they can be re-created against the id the save returns. share_rep is keyed by
        // ACCREPORTID, so each share row is kept even when two rows carry the same account.
        Long old_reportId = (Long) ReportUtil.getInstance().getUserReportProperties(userId + "_reportId");
        HashMap share_rep = new HashMap();
        Row schedule = null;
        Long m = null;
        if (old_reportId != null) {
            Criteria c1 = new Criteria(new Column("Account_Report", "REPORTID"), (old_reportId), QueryConstants.EQUAL);
            Iterator it = DBUtilities.getInstance().getRows("Account_Report", c1).getRows("Account_Report");
            while (it.hasNext()) {
                Row row = ((Row) it.next());
                share_rep.put(row.get("ACCREPORTID"), row.get("DEPARTMENT_ACCOUNTID"));
            }

            schedule = ReportUtil.getInstance().getScheduleRow(old_reportId, userId);
        }
        String status = "success";
        Long reportId = null;
        try {
            DataObject dObj = crd.saveReport(req);
            if (dObj.containsTable("CustomReport_Details")) {
                reportId = (Long) dObj.getFirstRow("CustomReport_Details").get("REPORTID");
                Long ownerID = (Long) dObj.getFirstRow("CustomReport_Details").get("OWNERID");
                // Department linking is skipped for an owner id of -1; the share and schedule
                // steps below still run.
                if (ownerID != -1L) {
                    System.out.println("Inside saving report and reportid is : " + reportId +
                                       "and departmentid is : " + departmentID);
                    // The department link is added only when the report has none, so saving the
                    // same report id again does not add a second CustomReport_Department row.
                    boolean isPresent = CheckForR2DRelation(reportId);
                    System.out.println("checking for rep-dep is " + isPresent);

                    if (!isPresent) {
                        DataObject DO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                        Row dep_row = new Row("CustomReport_Department");
                        dep_row.set("REPORTID", reportId);
                        dep_row.set("DEPARTMENTID", departmentID);
                        DO.addRow(dep_row);
                        ResourcesUtil.getInstance().getPersistenceRemote().add(DO);
                    }
                }
                // carry the previous report's account shares over to the saved report
                if (share_rep != null && share_rep.size() > 0) {
                    DataObject DO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                    Iterator it = share_rep.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry e = (Map.Entry) it.next();
                        m = (Long) e.getKey();
                        // A null value here, which comes from an "all accounts" row, is copied as
                        // a null DEPARTMENT_ACCOUNTID, so the all-accounts marker carries over
                        // too.
                        Long dep_accId = (Long) e.getValue();

                        Row dep_row = new Row("Account_Report");
                        dep_row.set("DEPARTMENT_ACCOUNTID", dep_accId);
                        dep_row.set("REPORTID", reportId);
                        DO.addRow(dep_row);
                    }
                    ResourcesUtil.getInstance().getPersistenceRemote().add(DO);
                }
                // The schedule link is added only when the old report had a schedule row and the
                // save result includes a ReportScheduleTask row; the task is tied to the caller's
                // department.
                if (schedule != null) {
                    System.out.println("Inside updatind schdule_dep row");
                    if (dObj.containsTable("ReportScheduleTask")) {
                        Long taskID = ((Long) dObj.getFirstRow("ReportScheduleTask").get("TASKID"));
                        System.out.println("taskID for department row " + taskID);
                        DataObject DO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                        Row sc_row = new Row("ReportSchedule_Department");
                        sc_row.set("TASKID", taskID);
                        sc_row.set("DEPARTMENTID", departmentID);
                        DO.addRow(sc_row);
                        ResourcesUtil.getInstance().getPersistenceRemote().add(DO);
                    }
                }
                // Storing the new id makes the next save in this session treat the report as
                // existing, and it picks up the shares just written.
                ReportUtil.getInstance().setUserReportProperties(userId + "_reportId", reportId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            status = ex.getMessage();
        }
        PrintWriter pout = res.getWriter();
        // The reply joins status and id with an underscore, such as "success_1203". If an
        // exception was thrown before an id was read, the reply is the message followed by
        // "_null".
        pout.print(status + "_" + reportId);
        pout.close();
        // The fresh-report flag is removed after the reply is written, whether or not the save
        // succeeded.
        ReportUtil.getInstance().removeUserProperty(userId + "_freshReport");
    }

    /**
     * Saves the designer as a new report under the submitted name, description, folder and
     * visibility, and links it to the caller's department. Unlike saveReport, it does not copy the
     * source report's shares or schedule link.
     */
    public void createDuplicateReport(HttpServletRequest req, HttpServletResponse res, Long userId) throws Exception {
        System.out.println("Inside createDuplicate report");
        ReportUtil rutil = ReportUtil.getInstance();
        CoreReportDesigner crd;
        crd = DesignerObject.getDesignerObject(userId);
        Long reportId = null;
        if (rutil.getUserReportProperties(userId + "_reportId") != null) {
            // reportId starts as the id of the report being copied. If the save returns no
            // CustomReport_Details row, the reply is "success_" followed by that old id.
            reportId = new Long(rutil.getUserReportProperties(userId + "_reportId").toString());
        }
        // Both user properties are cleared before the save, so the stored id of the source report
        // is gone when crd.saveReport runs. On success the new id is stored at the end of the try
        // block.
        rutil.removeUserProperty(userId + "_reportId");
        rutil.removeUserProperty(userId + "_freshReport");
        crd.setReportName(req.getParameter("reportName"));
        crd.setReportDesc(req.getParameter("desc"));
        // As in saveReport, a bad folderId throws here, outside the try block.
        crd.setFolderId(new Long(req.getParameter("folderId")));
        crd.setReportVisibility(req.getParameter("ispublic"));
        String status = "success";
        try {
            rutil.showUserReportProperties();
            DataObject dObj = crd.saveReport(req);
            if (dObj.containsTable("CustomReport_Details")) {
                reportId = (Long) dObj.getFirstRow("CustomReport_Details").get("REPORTID");
                Long ownerID = (Long) dObj.getFirstRow("CustomReport_Details").get("OWNERID");
                System.out.println("reportId in Customreport handler is : " + reportId);
                System.out.println("ownerID in Customreport handler is : " + ownerID);
                if (ownerID != -1L) {
                    Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(req);
                    System.out.println("Inside saving report and reportid is : " + reportId +
                                       "and departmentid is : " + departmentID);
                    boolean isPresent = CheckForR2DRelation(reportId);
                    System.out.println("checking for rep-dep is " + isPresent);

                    if (!isPresent) {
                        DataObject DO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                        Row dep_row = new Row("CustomReport_Department");
                        dep_row.set("REPORTID", reportId);
                        dep_row.set("DEPARTMENTID", departmentID);
                        DO.addRow(dep_row);
                        ResourcesUtil.getInstance().getPersistenceRemote().add(DO);
                    }
                }
                rutil.setUserReportProperties(userId + "_reportId", reportId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            status = ex.getMessage();
        }
        PrintWriter pout = res.getWriter();
        pout.print(status + "_" + reportId);
        pout.close();
        rutil.showUserReportProperties();
    }

    /**
     * Returns true when the CustomReport_Department lookup yields a non-null DEPARTMENTID for the
     * report, whichever department that is.
     */
    public boolean CheckForR2DRelation(Long reportID) throws Exception {
        boolean check = false;
        Criteria crit =
            new Criteria(new Column("CustomReport_Department", "REPORTID"), reportID, QueryConstants.EQUAL);
        Long departmentID =
            (Long) DBUtilities.getInstance().getResultObject("CustomReport_Department", crit, "DEPARTMENTID");
        if (departmentID != null) {
            check = true;
        }
        return check;
    }

    /**
     * Mails the exported file and writes "success" or the exception message. A blank or missing
     * "to" is rejected with "Invalid mail id", and a null subject or message is sent as an empty
     * string.
     */
    public void sendMail(String exportedFile, HttpServletRequest req, HttpServletResponse res) throws Exception {
        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(req);
        String status = "success";
        try {
            NotificationFactory nf = NotificationFactory.getInstance();
            String to = req.getParameter("to");
            String sub = req.getParameter("emailsubject");
            String message = req.getParameter("Message");
            String file_type = req.getParameter("file_type");;
            if (to == null || to.trim().equals("")) {
                throw new Exception("Invalid mail id");
            }
            sub = sub == null ? "" : sub;
            message = message == null ? "" : message;
            // For INLINEHTML the file's contents become the mail body after the message and a
            // "<br>"; for any other type the file is attached and the body is just the message.
            if ("INLINEHTML".equals(file_type))
            {
                java.io.StringWriter sw = new java.io.StringWriter();
                java.io.BufferedReader br = new java.io.BufferedReader(new java.io.FileReader(exportedFile));
                try {
                    // readLine drops line terminators, so lines are joined directly: "<p>a</p>"
                    // and "<p>b</p>" become "<p>a</p><p>b</p>". FileReader decodes with the
                    // platform default charset.
                    for (String line = br.readLine(); line != null; line = br.readLine())
                    {
                        sw.write(line);
                    }
                } finally {
                    br.close();
                }
                nf.sendMailNotification(to, sub, message+"<br>"+sw.toString(), null, "text/html", null, null, departmentID, null,
                                         true);
                sw.flush();
            }
            else {
                    nf.sendMailNotification(to, sub, message, null, "text/html", new String[]{exportedFile}, null, departmentID, null,
                                             true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = e.getMessage();
        }
        PrintWriter pout = res.getWriter();
        pout.print(status);
        pout.close();
    }

    /**
     * Column data is loaded only when the column's pick status is "true", starting from
     * startIndex. A missing startIndex then throws at parseInt, and a non-numeric column_id throws
     * at Long.parseLong. The type, display name and text-field index are set in every case.
     */
    public void setDataPickerFilter(HttpServletRequest req) throws Exception {
        CustomReportUtil cru = new CustomReportUtil();
        String column_id = req.getParameter("column_id");
        String mid = req.getParameter("mid");
        if ("true".equals(ReportUtil.getInstance().getPickStatus(column_id))) {
            req.setAttribute("col_data",
                             cru.getColumnData(column_id, mid, Integer.valueOf(Integer.parseInt(req.getParameter("startIndex")))));
        }
        Hashtable hash = ReportUtil.getInstance().getColumnDetails(new Long(Long.parseLong(column_id)));
        req.setAttribute("column_type", hash.get("DATA_TYPE"));
        req.setAttribute("display_name", hash.get("DISPLAY_NAME"));
        req.setAttribute("text_field_index", req.getParameter("text_field_index"));
    }

    public void showCustomFilterPage(Long userId, Locale loc, HttpServletRequest req) throws Exception {
        Long moduleId = (Long) ReportUtil.getInstance().getUserReportProperties(userId + "_moduleID");
        CoreReportDesigner crd = DesignerObject.getDesignerObject(userId);
        req.setAttribute("criteria_details", crd.getCriteriaDetails());
        // The column list comes from the designer's module, not from the userId_moduleID property
        // that showTabularGraphPage uses.
        DataObject dObj = ReportUtil.getInstance().getAvailableModuleDisplayColumns(crd.getModuleID(), loc);
        req.setAttribute("display_columns", dObj.getRows("ReportColumnDetails"));
        CustomReportUtil crutil = new CustomReportUtil();
        req.setAttribute("date_columns", crutil.getDateColumns(dObj));
        Long dateFilterColumn = crd.getDateFilterColumn();
        String filterType = crd.getPreDateFilterType();
        if (dateFilterColumn != null) {
            req.setAttribute("dateFilterColumn", (new Long(crd.getDateFilterColumn().longValue())));
            // Any filter type other than "predefined", including null, takes the custom from/to
            // branch.
            if ("predefined".equals(filterType)) {
                req.setAttribute("dateFilterType", crd.getDateFilterType());

            } else {
                req.setAttribute("preFromDate", crd.getPreFromDate());
                req.setAttribute("preToDate", crd.getPreToDate());
            }
        }
        // The null default is applied after the branch above, so a saved date column with no
        // filter type sets from/to dates while the page is told "predefined".
        if (filterType == null) {
            filterType = "predefined";
        }
        req.setAttribute("preDateFilterType", filterType);
    }

    /**
     * Builds the chart-option page from the module stored under userId_moduleID and the columns
     * submitted in displayColumnList. The saved chart properties are added only when a
     * "loadGraphDetails" parameter is present.
     */
    public void showTabularGraphPage(Long userId, HttpServletRequest req, Locale loc) throws Exception {
        ReportUtil rutil = ReportUtil.getInstance();
        CustomReportUtil crutil = new CustomReportUtil();
        Long moduleId = (Long) rutil.getUserReportProperties(userId + "_moduleID");
        String[] displayCols = req.getParameterValues("displayColumnList");
        Long[] removeCharts = null;
        DataObject dObj = ReportUtil.getInstance().getAvailableModuleDisplayColumns(moduleId, loc);

        // date-based chart types need a date column among the displayed columns
        if (!crutil.isDateColumnPresent(displayCols, dObj)) {
            removeCharts = new Long[] { new Long(10), new Long(11), new Long(12) };
        }
        // When a date column is present, removeCharts stays null and getChartTypes receives no
        // exclusions.
        req.setAttribute("chartTypes", ReportUtil.getChartTypes(removeCharts).getRows("ReportChartTypes"));
        req.setAttribute("columns", crutil.getGroupingColumns(dObj));
        req.setAttribute("date_columns", crutil.getDateColumns(dObj));
        req.setAttribute("long_columns", crutil.getLongColumns(dObj));
        req.setAttribute("time_columns", crutil.getTimeColumns(dObj));
        if (req.getParameter("loadGraphDetails") != null) {
            CoreReportDesigner crd = DesignerObject.getDesignerObject(userId);
            req.setAttribute("chartProperties", crd.getChartProperties());
        }
    }

}
