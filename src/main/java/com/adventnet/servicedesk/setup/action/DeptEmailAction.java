/*
 * Manages one department's email setup: its incoming addresses (Department_Email rows), its
 * outgoing sender name and reply address (Department_ReplyAddress), and how those addresses link
 * to the department's groups (Group_InComingEmail, Group_ReplyAddress). execute first checks the
 * "mode" parameter for single edits and availability checks, then the "action" parameter for
 * showing or saving the whole form; any other request just loads the form and forwards to
 * "DeptEmail". Most write branches record their result through createMsgNPopulateErrorLog and then
 * call groupMailFubctionality, which puts the group and address data the view needs into request
 * attributes. getDecodedValue reads values from the raw query string and URL-decodes them as
 * UTF-8.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.setup.form.DeptEmailForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.PrintWriter;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

/**
 * Struts action for the department mail configuration screen. Its two helper fields are set once
 * in the constructor and are only read afterwards, so one instance can serve many requests without
 * per-request state in fields.
 */
public class DeptEmailAction extends Action {

    private static Logger logger = Logger.getLogger(DeptEmailAction.class.getName());
    ServiceDeskUtil sDeskUtil = null;
    ResourcesUtil rUtil = null;

    /**
     * Gets both helper singletons up front. If either getInstance call throws, the action cannot
     * be built.
     */
    public DeptEmailAction() throws Exception {
        rUtil = ResourcesUtil.getInstance();
        sDeskUtil = ServiceDeskUtil.getInstance();
    }

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        logger.log(Level.INFO, " Inside DeptEmailAction .......... ");
        // Set before any branch runs, so every forward below, including the plain-text
        // availability replies, carries the admin tab name and task marker.
        request.setAttribute("tabName", rUtil.getResourceBundle(request).getString("sdp.header.admin"));
        request.setAttribute("task", "deptEmail");
        // The mapping must bind a DeptEmailForm here, or this cast throws before any branch runs.
        DeptEmailForm f = (DeptEmailForm) form;
        String action = request.getParameter("action");
        logger.log(Level.INFO, "Action is " + action);
        // The save flag is only logged. The "save" branch below reads its data from the JSON
        // "items" parameter instead.
        String saveDeptEmail = f.getSaveDeptEmail();
        logger.log(Level.INFO, "save DeptEmail Value : {0}", saveDeptEmail);
        // Every query below is scoped with this ID. The branches that call
        // departmentID.longValue() need it to be non-null.
        Long departmentID = sDeskUtil.getDepartmentID(request);
        // Modes are tested before actions. Each mode branch returns, so a request with a known
        // mode never reaches the showDeptEmailValues, save or default branches.
        String mode = request.getParameter("mode");
        logger.log(Level.INFO, "mode Value : {0}", mode);
        // Availability check: instead of forwarding to a view, it writes the literal text true or
        // false to the response body. depINCMail must be present, because it is trimmed straight
        // away.
        if ("emailCheck".equals(mode)) {
            String emailID = request.getParameter("depINCMail");
            emailID = emailID.trim();
            String checktype = request.getParameter("checkType");
            try {
                // Department check: the address is available only when no Department_Email row, in
                // any department, stores exactly this text.
                if ("deptEmail".equals(checktype)) {
                    Criteria depCrit = new Criteria(Column.getColumn("Department_Email", "EMAIL"), emailID, QueryConstants.EQUAL);
                    // A null result is treated as "no row has this address", which is the only
                    // case that counts as available.
                    Long deptID = (Long) DBUtilities.getInstance().getResultObject("Department_Email", depCrit, "DEPARTMENTEMAILID");
                    boolean isAvailable = false;
                    if (deptID == null) {
                        isAvailable = true;
                    }
                    PrintWriter out = response.getWriter();
                    out.print(isAvailable);
                    out.close();
                } else if ("groupEmail".equals(checktype)) {
                    String groupEmails[] = emailID.split(",");
                    String grpName = request.getParameter("grpName");
                    // The plain getParameter value is replaced at once by the value decoded from
                    // the raw query string.
                    grpName = getDecodedValue(request, "grpName");
                    boolean isAvailable = false;
                    for (int i = 0; i < groupEmails.length; i++) {
                        if (!"".equals(groupEmails[i])) {
                            Criteria deptEmail = new Criteria(Column.getColumn("Department_Email", "EMAIL"), groupEmails[i], QueryConstants.EQUAL);
                            DataObject deptEMailDO = rUtil.getPersistenceRemote().get("Department_Email", deptEmail);
                            // An address stored nowhere is available (the else at the bottom). An
                            // address stored under another department is not. An address of this
                            // department is available when it has no group link, or when its
                            // linked group's name equals grpName.
                            if (deptEMailDO != null && deptEMailDO.containsTable("Department_Email")) {
                                // getFirstValue only looks at the first matching row, so if the
                                // same address text is stored more than once, only that first row
                                // decides the result.
                                Long depID = (Long) deptEMailDO.getFirstValue("Department_Email", "DEPARTMENTID");
                                if (depID.equals(departmentID)) {
                                    Long deptEmailId = (Long) deptEMailDO.getFirstValue("Department_Email", "DEPARTMENTEMAILID");
                                    Criteria grpEmailCrit = new Criteria(Column.getColumn("Group_InComingEmail", "DEPARTMENTEMAILID"), deptEmailId, QueryConstants.EQUAL);
                                    DataObject grpEMailDO = rUtil.getPersistenceRemote().get("Group_InComingEmail", grpEmailCrit);
                                    // Example: a@x belongs to this department and is linked to
                                    // group "Support". Asking with grpName "Support" gives true,
                                    // while grpName "Sales" gives false and ends the loop.
                                    if (grpEMailDO != null && grpEMailDO.containsTable("Group_InComingEmail")) {
                                        Long queID = (Long) grpEMailDO.getFirstValue("Group_InComingEmail", "QUEUEID");
                                        Criteria queueCrit = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), queID, QueryConstants.EQUAL);
                                        String queueName = (String) DBUtilities.getInstance().getResultObject("QueueDefinition", queueCrit, "QUEUENAME");
                                        if (queueName.equals(grpName)) {
                                            isAvailable = true;
                                        } else {
                                            isAvailable = false;
                                        }
                                    } else {
                                        isAvailable = true;
                                    }
                                } else {
                                    isAvailable = false;
                                }
                            } else {
                                isAvailable = true;
                            }
                            // Stops at the first address that is not available. The answer is
                            // false if any address fails, and otherwise reflects the last address
                            // checked.
                            if (!isAvailable) {
                                break;
                            }
                        }
                    }
                    PrintWriter out = response.getWriter();
                    out.print(isAvailable);
                    out.close();
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, " Exception while checking email values for the Department Incoming and Outgoing Email Address." + e);
            }
            // The reply has already been written to the body, so no named view is forwarded.
            return mapping.findForward(null);
        }
        // Adds one address to the current department. typeInfo and cause record whether the insert
        // returned normally or threw, and both outcomes are logged below.
        if ("addEmailID".equals(mode)) {
            String emailID = request.getParameter("id");
            // The value comes from the decoded query string. It must be present, because the next
            // line trims it.
            emailID = getDecodedValue(request, "id");
            emailID = emailID.trim();
            int typeInfo = 1;
            String cause = "";
            try {
                DataObject deptMailIdDO = rUtil.getPersistenceRemote().constructDataObject();
                // Only DEPARTMENTID and EMAIL are set. DEPARTMENTEMAILID is left for the
                // persistence layer to supply when the row is added.
                Row deptRow = new Row("Department_Email");
                deptRow.set("DEPARTMENTID", departmentID);
                deptRow.set("EMAIL", emailID);
                deptMailIdDO.addRow(deptRow);
                deptMailIdDO = rUtil.getPersistenceRemote().add(deptMailIdDO);
                // Reached only when add returns without throwing, so typeInfo 2 marks a completed
                // insert and 1 marks a failed one.
                typeInfo = 2;
            } catch (Exception e) {
                logger.log(Level.SEVERE, " Exception while saving values for the Department Incoming and Outgoing Email Address." + e);
                cause = e.toString();
            }
            // The log entry is built whether or not the insert worked. probCause is empty on
            // success and holds the exception text on failure.
            HashMap<String, Object> errMsgMap = new HashMap<>();
            errMsgMap.put("name", emailID);
            errMsgMap.put("module", "Admin");
            errMsgMap.put("subModule", "Mail Configuration");
            errMsgMap.put("probCause", cause);
            errMsgMap.put("operation", 1);
            errMsgMap.put("typeOfInfo", typeInfo);
            sDeskUtil.createMsgNPopulateErrorLog(errMsgMap);
            // Rebuilds the group and address attributes after the write, so the DeptEmailValues
            // view shows the table as it is now.
            groupMailFubctionality(departmentID, request);
            return mapping.findForward("DeptEmailValues");
        }
        // Removes one address from the current department, logs the result, and then chooses the
        // next page based on whether any addresses are left.
        if ("deleteEmailID".equals(mode)) {
            int typeInfo = 1;
            String emailID = request.getParameter("id");
            emailID = getDecodedValue(request, "id");
            // Unlike the other branches, cause starts as "Not Defined", so that text goes into
            // probCause when the delete succeeds.
            String cause = "Not Defined";
            String deptEmailId = "";
            try {
                Criteria delCrit = new Criteria(Column.getColumn("Department_Email", "EMAIL"), emailID, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("Department_Email", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL));
                // The stored address is read before the delete, because the row no longer exists
                // afterwards. It becomes the "name" of the log entry.
                DataObject dObj = DataAccess.get("Department_Email", delCrit);
                deptEmailId = (String) dObj.getValue("Department_Email", "EMAIL", delCrit);
                // Deletes every Department_Email row whose address and department both match, not
                // just the first one.
                rUtil.getPersistenceRemote().delete(delCrit);
                typeInfo = 2;
            } catch (Exception e) {
                logger.log(Level.SEVERE, " Exception while saving values for the Department Incoming and Outgoing Email Address." + e);
                cause = e.toString();
            }
            HashMap<String, Object> errMsgMap = new HashMap<>();
            errMsgMap.put("id", emailID);
            errMsgMap.put("name", deptEmailId);
            errMsgMap.put("module", "Admin");
            errMsgMap.put("subModule", "Mail Configuration");
            errMsgMap.put("probCause", cause);
            errMsgMap.put("operation", 3);
            errMsgMap.put("typeOfInfo", typeInfo);
            sDeskUtil.createMsgNPopulateErrorLog(errMsgMap);
            groupMailFubctionality(departmentID, request);
            // After the delete, if the department still has addresses, the values view is shown.
            // For example, deleting a department's only address leaves no rows, so the branch
            // falls through and forwards to the DeptEmail setup page.
            Criteria deptemailcrit = new Criteria(Column.getColumn("Department_Email", "DEPARTMENTID"), (new Long(departmentID.longValue())), QueryConstants.EQUAL);
            DataObject changeDO = rUtil.getPersistenceRemote().get("Department_Email", deptemailcrit);
            if (changeDO != null && changeDO.containsTable("Department_Email")) {
                return mapping.findForward("DeptEmailValues");
            }

            Criteria deptreplyaddrcrit = new Criteria(new Column("Department_ReplyAddress", "DEPARTMENTID"),
                    new Long(departmentID.longValue()), QueryConstants.EQUAL);

            // The setup page needs the sender name and reply address in the form, so both are
            // loaded with the same criteria before forwarding.
            String departmentSenderName = (String) com.adventnet.servicedesk.utils.DBUtilities.getInstance().getResultObject("Department_ReplyAddress", deptreplyaddrcrit, "SENDER_NAME");
            String departmentReplyAddress = (String) com.adventnet.servicedesk.utils.DBUtilities.getInstance().getResultObject("Department_ReplyAddress", deptreplyaddrcrit, "REPLY_ADDRESS");

            f.setSenderName(departmentSenderName);
            f.setReplyAddr(departmentReplyAddress);
            return mapping.findForward("DeptEmail");

        }
        // Renames an address of the current department. The old address, the new one and the edit
        // type are all taken from the decoded query string, and only the new address is trimmed.
        if ("editEmailIDs".equals(mode)) {
            int typeInfo = 1;
            String cause = "";
            String oldEmailID = request.getParameter("oldMailId");
            String emailID = request.getParameter("id");
            String editType = request.getParameter("editType");
            oldEmailID = getDecodedValue(request, "oldMailId");
            emailID = getDecodedValue(request, "id");
            editType = getDecodedValue(request, "editType");
            emailID = emailID.trim();
            try {
                // Matching on both the old address and the department ID limits the rename to this
                // department's rows.
                Criteria editCrit = new Criteria(Column.getColumn("Department_Email", "EMAIL"), oldEmailID, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("Department_Email", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL));
                // Writes the new EMAIL value into every row that matches editCrit.
                DBUtilities.getInstance().updateColumnStatus("Department_Email", "EMAIL", emailID, editCrit);
                typeInfo = 2;
            } catch (Exception e) {
                logger.log(Level.SEVERE, " Exception while saving values for the Department Incoming and Outgoing Email Address." + e);
                cause = e.toString();
            }
            HashMap<String, Object> errMsgMap = new HashMap<>();
            errMsgMap.put("name", emailID);
            errMsgMap.put("module", "Admin");
            errMsgMap.put("subModule", "Mail Configuration - Incoming email");
            errMsgMap.put("probCause", cause);
            errMsgMap.put("operation", 2);
            errMsgMap.put("typeOfInfo", typeInfo);
            sDeskUtil.createMsgNPopulateErrorLog(errMsgMap);
            groupMailFubctionality(departmentID, request);
            // When the edit came from the group section, this flag tells the view to keep that
            // section open.
            if ("groupEmailEdit".equals(editType)) {
                request.setAttribute("ShowGroupController", "visible");
            }
            return mapping.findForward("DeptEmailValues");
        }
        // Unlinks one address from its groups. The Department_Email row itself is kept.
        if ("deleteEmailIDFromGrp".equals(mode)) {
            int typeInfo = 1;
            String cause = "";
            String grpEmailID = request.getParameter("id");
            grpEmailID = getDecodedValue(request, "id");
            Criteria delFromGrpCrit1 = new Criteria(Column.getColumn("Department_Email", "EMAIL"), grpEmailID, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("Department_Email", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL));
            // This lookup runs outside the try block, so an exception here leaves execute instead
            // of being logged as a failed operation.
            Long deptEMailID = (Long) DBUtilities.getInstance().getResultObject("Department_Email", delFromGrpCrit1, "DEPARTMENTEMAILID");
            Criteria delFromGrpCrit = new Criteria(Column.getColumn("Group_InComingEmail", "DEPARTMENTEMAILID"), deptEMailID, QueryConstants.EQUAL);
            try {
                // Deletes every Group_InComingEmail row that holds this address ID, so the address
                // is unlinked from all of its groups at once.
                rUtil.getPersistenceRemote().delete(delFromGrpCrit);
                typeInfo = 2;
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception while deleting email id from group " + e);
                cause = e.toString();
            }
            HashMap<String, Object> errMsgMap = new HashMap<>();
            errMsgMap.put("name", grpEmailID);
            errMsgMap.put("module", "Admin");
            errMsgMap.put("subModule", "Mail Configuration - Group email");
            errMsgMap.put("probCause", cause);
            errMsgMap.put("operation", 3);
            errMsgMap.put("typeOfInfo", typeInfo);
            sDeskUtil.createMsgNPopulateErrorLog(errMsgMap);
            groupMailFubctionality(departmentID, request);
            request.setAttribute("ShowGroupController", "visible");
            return mapping.findForward("DeptEmailValues");
        }
        // Replaces the department's sender name and reply address. It reads the old address for
        // the log, deletes the existing rows, and then adds a new row.
        if ("editOutGoEmailID".equals(mode)) {
            String senderName = request.getParameter("sname");
            String replyAdd = request.getParameter("replyadd");
            senderName = getDecodedValue(request, "sname");
            replyAdd = getDecodedValue(request, "replyadd");
            replyAdd = replyAdd.trim();
            int typeInfo = 1;
            String oldReplyAddr = "";
            String cause = "";
            try {
                Criteria delFromDeptRepCrit = new Criteria(Column.getColumn("Department_ReplyAddress", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
                DataObject updatedDObj = DataAccess.get("Department_ReplyAddress", delFromDeptRepCrit);
                // getRow returns null when the department has no reply row yet. In that case
                // oldReplyAddr stays empty and the delete simply finds nothing to remove.
                Row replyAddessRow = updatedDObj.getRow("Department_ReplyAddress");
                if (replyAddessRow != null) {
                    oldReplyAddr = (String) replyAddessRow.get("REPLY_ADDRESS");
                }
                // Deleting every reply row for the department before adding one keeps a single
                // reply row per department after a successful edit.
                rUtil.getPersistenceRemote().delete(delFromDeptRepCrit);
                DataObject deptOutGoingMailIdDO = rUtil.getPersistenceRemote().constructDataObject();
                Row deptReplyRow = new Row("Department_ReplyAddress");
                deptReplyRow.set("DEPARTMENTID", departmentID);
                deptReplyRow.set("SENDER_NAME", senderName);
                deptReplyRow.set("REPLY_ADDRESS", replyAdd);
                deptOutGoingMailIdDO.addRow(deptReplyRow);
                rUtil.getPersistenceRemote().add(deptOutGoingMailIdDO);
                typeInfo = 2;
            } catch (Exception e) {
                logger.log(Level.SEVERE, " Exception while saving values for the Department Incoming and Outgoing Email Address." + e);
                e.printStackTrace();
                cause = e.toString();
            }
            HashMap<String, Object> errMsgMap = new HashMap<>();
            // The log entry names the old reply address, not the new one.
            errMsgMap.put("name", oldReplyAddr);
            errMsgMap.put("module", "Admin");
            errMsgMap.put("subModule", "Mail Configuration - Outgoing email");
            errMsgMap.put("probCause", cause);
            errMsgMap.put("operation", 2);
            errMsgMap.put("typeOfInfo", typeInfo);
            sDeskUtil.createMsgNPopulateErrorLog(errMsgMap);
            groupMailFubctionality(departmentID, request);
            return mapping.findForward("DeptEmailValues");
        }
        // Sets a group's sender name and reply address. The group is found by name within this
        // department, and unlike the other values, grpNameForEdit is read with getParameter rather
        // than decoded from the query string.
        if ("editGrpOutGoEmailID".equals(mode)) {
            int typeInfo = 1;
            String grpSenderName = request.getParameter("sname");
            String grpReplyAdd = request.getParameter("replyadd");
            grpSenderName = getDecodedValue(request, "sname");
            grpReplyAdd = getDecodedValue(request, "replyadd");
            grpReplyAdd = grpReplyAdd.trim();
            String grpNameForEdit = request.getParameter("grpNameForEdit");
            String oldReplyAdrs = "";
            Long queID = null;
            String cause = "";
            try {
                Criteria grpCrit1 = new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), grpNameForEdit, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("QueueDefinition", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL));
                // Group names are looked up together with the department ID, so groups with the
                // same name in other departments are not affected.
                queID = (Long) DBUtilities.getInstance().getResultObject("QueueDefinition", grpCrit1, "QUEUEID");
                Criteria delFromGrpRepCrit = new Criteria(Column.getColumn("Group_ReplyAddress", "QUEUEID"), queID, QueryConstants.EQUAL);
                DataObject grpReplyAdrObj = DataAccess.get("Group_ReplyAddress", delFromGrpRepCrit);
                // The existing reply row is deleted only if its REPLY_ADDRESS is not null. A row
                // whose reply address is null is kept, and the new row below is added next to it.
                if (!grpReplyAdrObj.isEmpty() && grpReplyAdrObj.containsTable("Group_ReplyAddress")) {
                    Row grpReplyObj = grpReplyAdrObj.getRow("Group_ReplyAddress");
                    oldReplyAdrs = (String) grpReplyObj.get("REPLY_ADDRESS");
                    if (oldReplyAdrs != null) {
                        rUtil.getPersistenceRemote().delete(delFromGrpRepCrit);
                    }
                }
                DataObject grpOutGoingMailIdDO = rUtil.getPersistenceRemote().constructDataObject();
                Row grpReplyRow = new Row("Group_ReplyAddress");
                grpReplyRow.set("QUEUEID", queID);
                grpReplyRow.set("SENDER_NAME", grpSenderName);
                grpReplyRow.set("REPLY_ADDRESS", grpReplyAdd);
                grpOutGoingMailIdDO.addRow(grpReplyRow);
                rUtil.getPersistenceRemote().add(grpOutGoingMailIdDO);
                typeInfo = 2;
            } catch (Exception e) {
                logger.log(Level.INFO, " Exception while saving values for the Department Incoming and Outgoing Email Address." + e);
                cause = e.toString();
            }
            HashMap<String, Object> errMsgMap = new HashMap<>();
            // queID is still null if the group lookup threw before assigning it. In that case an
            // empty string is logged instead.
            errMsgMap.put("id", queID != null ? queID.toString() : "");
            errMsgMap.put("name", grpReplyAdd);
            errMsgMap.put("module", "Admin");
            errMsgMap.put("subModule", "Mail Configuration - Group email");
            errMsgMap.put("probCause", cause);
            errMsgMap.put("operation", 2);
            errMsgMap.put("typeOfInfo", typeInfo);
            sDeskUtil.createMsgNPopulateErrorLog(errMsgMap);
            groupMailFubctionality(departmentID, request);
            request.setAttribute("ShowGroupController", "visible");
            return mapping.findForward("DeptEmailValues");
        }
        // Links a comma-separated list of addresses to a group. Addresses that are not stored yet
        // are created in the same batch.
        if ("associateGroup".equals(mode)) {
            int typeInfo = 1;
            String cause = "";
            String groupName = getDecodedValue(request, "groupName");
            String emailIDs = request.getParameter("inCoMailIDs");
            emailIDs = getDecodedValue(request, "inCoMailIDs");
            emailIDs = emailIDs.trim();
            // For example, "a@x, b@x" splits into "a@x" and " b@x". Each part is trimmed when it
            // is looked up and when it is stored.
            String[] emailID = emailIDs.split(",");
            try {
                DataObject groupAndDeptDO = rUtil.getPersistenceRemote().constructDataObject();
                Criteria queueCrit1 = new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), groupName, QueryConstants.EQUAL);
                Criteria queueCrit2 = new Criteria(Column.getColumn("QueueDefinition", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
                Criteria queueCrit = queueCrit1.and(queueCrit2);
                Long queueID = (Long) DBUtilities.getInstance().getResultObject("QueueDefinition", queueCrit, "QUEUEID");
                for (int i = 0; i < emailID.length; i++) {
                    // The address is matched on EMAIL alone, so an existing row from any
                    // department supplies the ID that the link row uses.
                    Criteria deptCrit = new Criteria(Column.getColumn("Department_Email", "EMAIL"), emailID[i].trim(), QueryConstants.EQUAL);
                    DataObject deptDO = rUtil.getPersistenceRemote().get("Department_Email", deptCrit);
                    Row group_inComingRow = new Row("Group_InComingEmail");
                    group_inComingRow.set("QUEUEID", queueID);
                    // New address path: the new Department_Email row and the link row both go into
                    // groupAndDeptDO, and the link takes whatever DEPARTMENTEMAILID value the new
                    // row holds, so both are inserted by the single add below.
                    if (deptDO.isEmpty() && !deptDO.containsTable("Department_Email")) {
                        Row deptEmailRow = new Row("Department_Email");
                        deptEmailRow.set("DEPARTMENTID", departmentID);
                        deptEmailRow.set("EMAIL", emailID[i].trim());
                        groupAndDeptDO.addRow(deptEmailRow);
                        group_inComingRow.set("DEPARTMENTEMAILID", deptEmailRow.get("DEPARTMENTEMAILID"));
                    } else {
                        Long deptEmailID = (Long) deptDO.getFirstValue("Department_Email", "DEPARTMENTEMAILID");
                        group_inComingRow.set("DEPARTMENTEMAILID", deptEmailID);
                    }
                    groupAndDeptDO.addRow(group_inComingRow);
                }
                // A single add call writes every address and link row collected in the loop.
                rUtil.getPersistenceRemote().add(groupAndDeptDO);
                typeInfo = 2;
            } catch (Exception e) {
                logger.log(Level.SEVERE, " Exception while saving values for the Department Incoming and Outgoing Email Address." + e);
                cause = e.toString();
            }
            HashMap<String, Object> errMsgMap = new HashMap<>();
            // The whole comma-separated input is logged as both id and name, not one entry per
            // address.
            errMsgMap.put("id", emailIDs);
            errMsgMap.put("name", emailIDs);
            errMsgMap.put("module", "Admin");
            errMsgMap.put("subModule", "Mail Configuration - Group association");
            errMsgMap.put("probCause", cause);
            errMsgMap.put("operation", 4);
            errMsgMap.put("typeOfInfo", typeInfo);
            errMsgMap.put("otherAction", "associated");
            sDeskUtil.createMsgNPopulateErrorLog(errMsgMap);
            groupMailFubctionality(departmentID, request);
            request.setAttribute("ShowGroupController", "visible");
            return mapping.findForward("DeptEmailValues");
        }
        // Links addresses that already belong to this department to a group. Unlike
        // associateGroup, it neither trims the entries nor creates missing addresses.
        if ("associateGrpEmail".equals(mode)) {
            int typeInfo = 1;
            String cause = "";
            String grpName = getDecodedValue(request, "groupName");
            String emailValue = request.getParameter("emailValue");
            emailValue = getDecodedValue(request, "emailValue");
            String[] emailValues = emailValue.split(",");
            try {
                DataObject groupAndDeptDO1 = rUtil.getPersistenceRemote().constructDataObject();
                Criteria queueCrit11 = new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), grpName, QueryConstants.EQUAL);
                Criteria queueCrit21 = new Criteria(Column.getColumn("QueueDefinition", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
                Criteria queueCrit3 = queueCrit11.and(queueCrit21);
                Long queue_ID = (Long) DBUtilities.getInstance().getResultObject("QueueDefinition", queueCrit3, "QUEUEID");
                for (int i = 0; i < emailValues.length; i++) {
                    Criteria deptEmailCrit1 = new Criteria(Column.getColumn("Department_Email", "EMAIL"), emailValues[i], QueryConstants.EQUAL);
                    Criteria deptEmailCrit2 = new Criteria(Column.getColumn("Department_Email", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
                    Criteria deptEmailCrit3 = deptEmailCrit1.and(deptEmailCrit2);
                    // If no row matches, the lookup result is placed into the link row exactly as
                    // returned.
                    Long deptEmail_ID = (Long) DBUtilities.getInstance().getResultObject("Department_Email", deptEmailCrit3, "DEPARTMENTEMAILID");
                    Row group_inComingRow1 = new Row("Group_InComingEmail");
                    group_inComingRow1.set("QUEUEID", queue_ID);
                    group_inComingRow1.set("DEPARTMENTEMAILID", deptEmail_ID);
                    groupAndDeptDO1.addRow(group_inComingRow1);
                }
                rUtil.getPersistenceRemote().add(groupAndDeptDO1);
                typeInfo = 2;
            } catch (Exception e) {
                logger.log(Level.SEVERE, " Exception while saving values for the Department Incoming and Outgoing Email Address." + e);
                cause = e.toString();
            }

            HashMap<String, Object> errMsgMap = new HashMap<>();
            errMsgMap.put("name", emailValue);
            errMsgMap.put("module", "Admin");
            errMsgMap.put("subModule", "Mail Configuration - Group email association");
            errMsgMap.put("probCause", cause);
            errMsgMap.put("operation", 4);
            errMsgMap.put("typeOfInfo", typeInfo);
            errMsgMap.put("otherAction", "associated");
            sDeskUtil.createMsgNPopulateErrorLog(errMsgMap);

            groupMailFubctionality(departmentID, request);
            request.setAttribute("ShowGroupController", "visible");
            return mapping.findForward("DeptEmailValues");
        }
        // Fills the form from the stored configuration. The department's addresses are joined with
        // " , ", so rows a@x and b@x become "a@x , b@x", and no rows leave the field null.
        if ("showDeptEmailValues".equals(action)) {
            try {
                String email = null;
                String mail = null;

                // Department Smtp Id's....
                Criteria deptemailcrit = new Criteria(new Column("Department_Email", "DEPARTMENTID"),
                        new Long(departmentID.longValue()), QueryConstants.EQUAL);
                DataObject changeDO = rUtil.getPersistenceRemote().get("Department_Email", deptemailcrit);

                if (deptemailcrit != null) {
                    Iterator it_change = changeDO.getRows("Department_Email");

                    while (it_change.hasNext()) {
                        Row r_change = (Row) it_change.next();
                        mail = (String) r_change.get("EMAIL");

                        if (email == null) {
                            email = mail;
                        } else {
                            email += " , " + mail;
                        }
                    }
                }
                // The joined list goes into the form, and the reply settings from
                // Department_ReplyAddress are loaded next.
                f.setDeptEmailID(email);
                Criteria deptreplyaddrcrit = new Criteria(new Column("Department_ReplyAddress", "DEPARTMENTID"),
                        new Long(departmentID.longValue()), QueryConstants.EQUAL);

                String departmentSenderName = (String) com.adventnet.servicedesk.utils.DBUtilities.getInstance().getResultObject("Department_ReplyAddress", deptreplyaddrcrit, "SENDER_NAME");
                String departmentReplyAddress = (String) com.adventnet.servicedesk.utils.DBUtilities.getInstance().getResultObject("Department_ReplyAddress", deptreplyaddrcrit, "REPLY_ADDRESS");

                f.setSenderName(departmentSenderName);
                f.setReplyAddr(departmentReplyAddress);
                groupMailFubctionality(departmentID, request);
                // The values view is shown only when the department has at least one address.
                // Otherwise the setup page is shown.
                if (changeDO != null && changeDO.containsTable("Department_Email")) {
                    return mapping.findForward("DeptEmailValues");
                } else {
                    return mapping.findForward("DeptEmail");
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, " Exception while setting values for the Department Incoming and Outgoing Email Address." + e);
                return mapping.findForward("DeptEmail");
            }
        }
        // Saves the whole form from the JSON in the "items" parameter. getString throws when a key
        // is missing, and these reads happen outside the try block.
        if ("save".equals(action)) {
            String jsonString = request.getParameter("items");
            JSONObject json = new JSONObject(jsonString);
            String errorType = "Success";
            String departmentEmail = json.getString("deptEmailID");
            logger.log(Level.INFO, "departmentEmail : {0}", departmentEmail);

            String departmentSenderName = json.getString("senderName");
            logger.log(Level.INFO, "departmentSenderName : {0}", departmentSenderName);

            String departmentReplyAddress = json.getString("replyAddr");
            logger.log(Level.INFO, "departmentReplyAddress : {0}", departmentReplyAddress);

            String errLogMsg = "";

            // typeCode and operation are later passed to populateSystemLog. They change only when
            // the reply-address logic below runs or when no message was built.
            int typeCode = 2;
            int operation = 1;
            String cause = "";

            try {
                Criteria deptemailCrit = new Criteria(Column.getColumn("Department_Email", "DEPARTMENTID"), 
                        new Long(departmentID.longValue()), QueryConstants.EQUAL);
                // Every address of the department is deleted first and then recreated from the
                // submitted list, so saving replaces the whole set. A blank list leaves the
                // department with no addresses.
                rUtil.getPersistenceRemote().delete(deptemailCrit);
                if (departmentEmail != null && !departmentEmail.trim().equals("")) {

                    DataObject adddobj = rUtil.getPersistenceRemote().constructDataObject();
                    String[] mail = new String[0];
                    // The list is split on commas and each part is trimmed. For example, "a@x, b@x
                    // " becomes the two rows a@x and b@x.
                    mail = departmentEmail.split(",");
                    for (int i = 0; i < mail.length; i++) {
                        mail[i] = mail[i].trim();
                        logger.log(Level.INFO, "mail : {0}", mail[i]);
                        Row deptEmail = new Row("Department_Email");
                        deptEmail.set("DEPARTMENTID", new Long(departmentID.longValue()));
                        deptEmail.set("EMAIL", mail[i]);
                        adddobj.addRow(deptEmail);
                    }
                    rUtil.getPersistenceRemote().add(adddobj);
                    errLogMsg = "Department email: " + departmentEmail;
                }
                Criteria deptreplyaddrCrit = new Criteria(Column.getColumn("Department_ReplyAddress", "DEPARTMENTID"), 
                        new Long(departmentID.longValue()), QueryConstants.EQUAL);

                // The reply address follows three cases. If there is no row and an address was
                // given, a row is added. If a row exists and an address was given, it is updated.
                // If a row exists and the address is blank, the row is deleted.
                DataObject updatedobj1 = rUtil.getPersistenceRemote().get("Department_ReplyAddress", deptreplyaddrCrit);

                if (updatedobj1.isEmpty() || (!updatedobj1.containsTable("Department_ReplyAddress"))) {
                    if (departmentReplyAddress != null && !departmentReplyAddress.trim().equals("")) {
                        DataObject adddobj1 = rUtil.getPersistenceRemote().constructDataObject();
                        departmentReplyAddress = departmentReplyAddress.trim();
                        Row deptReplyAddr = new Row("Department_ReplyAddress");
                        deptReplyAddr.set("DEPARTMENTID", new Long(departmentID.longValue()));
                        deptReplyAddr.set("SENDER_NAME", departmentSenderName);
                        deptReplyAddr.set("REPLY_ADDRESS", departmentReplyAddress.trim());
                        adddobj1.addRow(deptReplyAddr);
                        rUtil.getPersistenceRemote().add(adddobj1);
                        errLogMsg += ", department reply address " + departmentReplyAddress;
                        operation = 1;
                    }
                } else {
                    if (departmentReplyAddress != null && !departmentReplyAddress.trim().equals("")) {
                        updatedobj1.set("Department_ReplyAddress", "SENDER_NAME", departmentSenderName);
                        updatedobj1.set("Department_ReplyAddress", "REPLY_ADDRESS", departmentReplyAddress.trim());
                        rUtil.getPersistenceRemote().update(updatedobj1);
                        // For example, with a blank address list and an existing reply row,
                        // sending replyAddr "r@x" gives the message " Department reply address r@x
                        // updated" and operation 2.
                        if ("".equals(errLogMsg)) {
                            errLogMsg = " Department reply address " + departmentReplyAddress + " updated";
                            operation = 2;
                        } else {
                            errLogMsg += " and department reply address " + departmentReplyAddress + " updated";
                            operation = 2;
                        }
                    } else {
                        // delete replay address
                        rUtil.getPersistenceRemote().delete(deptreplyaddrCrit);
                        if ("".equals(errLogMsg)) {
                            errLogMsg = " Department reply " + departmentReplyAddress + " address";
                        } else {
                            errLogMsg += " added and department reply address " + departmentReplyAddress;
                        }
                        operation = 2;
                    }
                }
                // Only runs when all the writes above finished without throwing, so the group
                // attributes are rebuilt from the saved data.
                groupMailFubctionality(departmentID, request);
            } catch (com.adventnet.servicedesk.ServiceDeskException sde) {
                Hashtable<String, String> ht = new Hashtable<>();
                ht.put("ER_NO_DATA_EXISTS", MessageFormat.format(rUtil.getResourceBundle(request).getString("sdp.admin.common.save.failure.nodata"), new Object[]{rUtil.getResourceBundle(request).getString("sdp.admin.mailconfig.header")}));
                ht.put("Default_Message", MessageFormat.format(rUtil.getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"), new Object[]{rUtil.getResourceBundle(request).getString("sdp.admin.mailconfig.header")}));
                AdminUtil.handleException(sde.getErrorCode(), request, ht);
                logger.log(Level.INFO, "ServiceDeskException while updating the department.", sde);
                errorType = "Exception";
                cause = sde.toString();
            } catch (com.adventnet.persistence.DataAccessException dae) {
                Hashtable<String, String> ht = new Hashtable<>();
                ht.put("ER_DUP_ENTRY", (rUtil.getResourceBundle(request).getString("sdp.admin.deptemail.failure.duplicate")));
                ht.put("ER_NO_REFERENCED_ROW", MessageFormat.format(rUtil.getResourceBundle(request).getString("sdp.admin.common.save.failure.noreference"), new Object[]{rUtil.getResourceBundle(request).getString("sdp.admin.mailconfig.header")}));
                ht.put("ER_BAD_NULL_ERROR", MessageFormat.format(rUtil.getResourceBundle(request).getString("sdp.admin.common.save.failure.nullvalue"), new Object[]{rUtil.getResourceBundle(request).getString("sdp.admin.mailconfig.header")}));
                ht.put("Default_Message", MessageFormat.format(rUtil.getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"), new Object[]{rUtil.getResourceBundle(request).getString("sdp.admin.mailconfig.header")}));
                AdminUtil.handleException(dae.getErrorCode(), request, ht);
                logger.log(Level.INFO, "DataAccessException while updating the department details ", dae);
                errorType = "Exception";
                cause = dae.toString();
            } catch (Exception e) {
                ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(rUtil.getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"), new Object[]{rUtil.getResourceBundle(request).getString("sdp.admin.mailconfig.header")}), true);
                logger.log(Level.SEVERE, " Exception while updating the department details." + e);
                errorType = "Exception";
                cause = e.toString();
            }
            // When no message was built, the system log gets a generic error entry with typeCode 1
            // and operation 4. This happens when an exception occurs before any part is saved, and
            // also when a save with no addresses, no reply address and no existing reply row
            // finishes normally.
            if ("".equals(errLogMsg)) {
                errLogMsg = "Mail configuration error";
                typeCode = 1;
                operation = 4;
            }
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Mail Configuration", errLogMsg, cause, typeCode, operation);

            // The success message is added only when none of the three catch blocks ran.
            if ("Success".equals(errorType)) {
                ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(rUtil.getResourceBundle(request).getString("sdp.admin.common.save.success"), new Object[]{rUtil.getResourceBundle(request).getString("sdp.admin.mailconfig.header")}));
            }
            request.setAttribute("errorType", errorType);
            // The next page is chosen from the addresses stored after the save: the values view if
            // any exist, otherwise the setup page.
            Criteria deptemailcrit = new Criteria(new Column("Department_Email", "DEPARTMENTID"),
                    new Long(departmentID.longValue()), QueryConstants.EQUAL);
            DataObject changeDO = rUtil.getPersistenceRemote().get("Department_Email", deptemailcrit);

            if (changeDO != null && changeDO.containsTable("Department_Email")) {
                return mapping.findForward("DeptEmailValues");
            } else {
                return mapping.findForward("DeptEmail");
            }
        } else {
            try {
                String email = null;
                String mail = null;

                // Department Smtp Id's....
                Criteria deptemailcrit = new Criteria(new Column("Department_Email", "DEPARTMENTID"),
                        new Long(departmentID.longValue()), QueryConstants.EQUAL);
                if (deptemailcrit != null) {
                    DataObject changeDO = rUtil.getPersistenceRemote().get("Department_Email", deptemailcrit);
                    Iterator it_change = changeDO.getRows("Department_Email");

                    while (it_change.hasNext()) {
                        Row r_change = (Row) it_change.next();
                        mail = (String) r_change.get("EMAIL");

                        // Same " , " joining as in showDeptEmailValues, so the form field looks
                        // the same on both paths.
                        if (email == null) {
                            email = mail;
                        } else {
                            email += " , " + mail;
                        }
                    }
                }
                f.setDeptEmailID(email);
                Criteria deptreplyaddrcrit = new Criteria(new Column("Department_ReplyAddress", "DEPARTMENTID"),
                        new Long(departmentID.longValue()), QueryConstants.EQUAL);

                String departmentSenderName = (String) com.adventnet.servicedesk.utils.DBUtilities.getInstance().getResultObject("Department_ReplyAddress", deptreplyaddrcrit, "SENDER_NAME");
                String departmentReplyAddress = (String) com.adventnet.servicedesk.utils.DBUtilities.getInstance().getResultObject("Department_ReplyAddress", deptreplyaddrcrit, "REPLY_ADDRESS");

                f.setSenderName(departmentSenderName);
                f.setReplyAddr(departmentReplyAddress);
            } catch (Exception e) {
                logger.log(Level.SEVERE, " Exception while setting values for the Department Incoming and Outgoing Email Address." + e);
            }
            return mapping.findForward("DeptEmail");
        }
    }

    /**
     * Puts the group and address data for the view into request attributes. It does nothing when
     * the department has no addresses. It catches and logs its own exceptions, so a failure leaves
     * some attributes unset instead of reaching the caller.
     */
    public void groupMailFubctionality(Long departmentID, HttpServletRequest request) throws Exception {
        try {
            ResourceBundle bnd = rUtil.getResourceBundle(request);
            Criteria deptemailcrit = new Criteria(new Column("Department_Email", "DEPARTMENTID"),
                    new Long(departmentID.longValue()), QueryConstants.EQUAL);
            DataObject changeDO = rUtil.getPersistenceRemote().get("Department_Email", deptemailcrit);
            if (changeDO != null && changeDO.containsTable("Department_Email")) {
                Criteria queueCrit = new Criteria(Column.getColumn("QueueDefinition", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
                DataObject queueDataO = rUtil.getPersistenceRemote().get("QueueDefinition", queueCrit);
                Hashtable<String, String> groupht = new Hashtable<>();
                Hashtable<String, String> senderNameHt = new Hashtable<>();
                Hashtable<String, String> replyAddHt = new Hashtable<>();
                // Builds three maps keyed by group name: the group's linked addresses, its sender
                // name, and its reply address. Only groups that have at least one link are added.
                if (queueDataO != null && queueDataO.containsTable("QueueDefinition")) {
                    Iterator it_queue = queueDataO.getRows("QueueDefinition");
                    while (it_queue.hasNext()) {
                        Row r_queue = (Row) it_queue.next();
                        Long queueID = (Long) r_queue.get("QUEUEID");
                        Criteria queueIDCheckCrit = new Criteria(Column.getColumn("Group_InComingEmail", "QUEUEID"), queueID, QueryConstants.EQUAL);
                        DataObject sampleData = rUtil.getPersistenceRemote().get("Group_InComingEmail", queueIDCheckCrit);
                        if (sampleData != null && sampleData.containsTable("Group_InComingEmail")) {
                            Criteria queueNameCrit = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), queueID, QueryConstants.EQUAL);
                            // The group name is looked up again by queue ID so it can be used as
                            // the map key. The row being iterated already holds the same QUEUEID.
                            String groupName = (String) com.adventnet.servicedesk.utils.DBUtilities.getInstance().getResultObject("QueueDefinition", queueNameCrit, "QUEUENAME");
                            Iterator it2 = sampleData.getRows("Group_InComingEmail");
                            String groupEmails = null;
                            String groupEmail = null;
                            while (it2.hasNext()) {
                                Row groupEmailRow = (Row) it2.next();
                                Long deptEmailID = (Long) groupEmailRow.get("DEPARTMENTEMAILID");
                                Criteria groupAssEmailCrit = new Criteria(new Column("Department_Email", "DEPARTMENTEMAILID"), deptEmailID, QueryConstants.EQUAL);
                                groupEmail = (String) com.adventnet.servicedesk.utils.DBUtilities.getInstance().getResultObject("Department_Email", groupAssEmailCrit, "EMAIL");
                                // Linked addresses are joined with a bare comma. Two links to a@x
                                // and b@x give "a@x,b@x", which is not the " , " format the form
                                // field uses.
                                if (groupEmails == null) {
                                    groupEmails = groupEmail;
                                } else {
                                    groupEmails = groupEmails + "," + groupEmail;
                                }
                            }
                            groupht.put(groupName, groupEmails);

                            //for showing the sender name and reply_address in the view
                            Criteria groupReplyCrit = new Criteria(Column.getColumn("Group_ReplyAddress", "QUEUEID"), queueID, QueryConstants.EQUAL);
                            String senderName = (String) com.adventnet.servicedesk.utils.DBUtilities.getInstance().getResultObject("Group_ReplyAddress", groupReplyCrit, "SENDER_NAME");
                            String replyAdd = (String) com.adventnet.servicedesk.utils.DBUtilities.getInstance().getResultObject("Group_ReplyAddress", groupReplyCrit, "REPLY_ADDRESS");

                            // A blank or missing sender name or reply address is replaced by the
                            // localized settings text, so the view always has something to show.
                            if (senderName == null || "".equals(senderName)) {
                                senderName = bnd.getString("scp.admin.groupmail.settings.email.info");
                            }
                            if (replyAdd == null || "".equals(replyAdd)) {
                                replyAdd = bnd.getString("scp.admin.groupmail.settings.email.info");
                            }
                            senderNameHt.put(groupName, senderName);
                            replyAddHt.put(groupName, replyAdd);
                            // The same map objects are set again on each pass, so the attributes
                            // end up holding every group. If no group has links, these three
                            // attributes are never set.
                            request.setAttribute("GROUPHT", groupht);
                            request.setAttribute("SENDERHT", senderNameHt);
                            request.setAttribute("REPLYADDHT", replyAddHt);
                        }
                    }
                }
                // The subquery has no criteria, so it selects every linked address ID across all
                // groups. The outer query keeps this department's addresses that are not in that
                // set. For example, if addresses 1, 2 and 3 exist and only 2 is linked,
                // DeptEmailDO holds 1 and 3.
                Table tb1 = new Table("Group_InComingEmail");
                SelectQueryImpl subquery = new SelectQueryImpl(tb1);
                subquery.addSelectColumn(new Column("Group_InComingEmail", "DEPARTMENTEMAILID"));
                Criteria groupCrit = null;
                subquery.setCriteria(groupCrit);
                DerivedColumn column = new DerivedColumn("DEPARTMENTEMAILID", subquery);
                Table tb2 = new Table("Department_Email");
                SelectQueryImpl sqImpl = new SelectQueryImpl(tb2);
                sqImpl.addSelectColumn(new Column("Department_Email", "*"));
                Criteria deptEmailCrit1 = new Criteria(Column.getColumn("Department_Email", "DEPARTMENTEMAILID"), column, QueryConstants.NOT_IN);
                Criteria deptEmailCrit2 = new Criteria(Column.getColumn("Department_Email", "DEPARTMENTID"), new Long(departmentID.longValue()), QueryConstants.EQUAL);
                Criteria deptEmailCrit = deptEmailCrit1.and(deptEmailCrit2);
                sqImpl.setCriteria(deptEmailCrit);
                DataObject groupNotAssEmailsDO = rUtil.getPersistenceRemote().get(sqImpl);
                request.setAttribute("DeptEmailDO", groupNotAssEmailsDO);

                // The department's own sender name and reply address get the same fallback text as
                // the groups before they are exposed to the view.
                Criteria deptreplyaddrcrit = new Criteria(new Column("Department_ReplyAddress", "DEPARTMENTID"),
                        new Long(departmentID.longValue()), QueryConstants.EQUAL);

                String departmentSenderName = (String) com.adventnet.servicedesk.utils.DBUtilities.getInstance().getResultObject("Department_ReplyAddress", deptreplyaddrcrit, "SENDER_NAME");
                String departmentReplyAddress = (String) com.adventnet.servicedesk.utils.DBUtilities.getInstance().getResultObject("Department_ReplyAddress", deptreplyaddrcrit, "REPLY_ADDRESS");

                if (departmentSenderName == null || "".equals(departmentSenderName)) {
                    departmentSenderName = bnd.getString("scp.admin.groupmail.settings.email.info");
                }
                if (departmentReplyAddress == null || "".equals(departmentReplyAddress)) {
                    departmentReplyAddress = bnd.getString("scp.admin.groupmail.settings.email.info");
                }

                request.setAttribute("ReplyToAdd", departmentReplyAddress);
                request.setAttribute("SenderName", departmentSenderName);

                // Lists every group of the department, including groups with no linked addresses,
                // so the view can offer all of them for linking.
                Criteria queueWithOutEmailCrit1 = new Criteria(Column.getColumn("QueueDefinition", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
                DataObject deptGroupDO = rUtil.getPersistenceRemote().get("QueueDefinition", queueWithOutEmailCrit1);
                request.setAttribute("DEPTGROUPS", deptGroupDO);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception while saving values for the Group Incoming and Outgoing Email Address." + e);
        }

    }
    
    /**
     * Returns a parameter decoded from the raw query string as UTF-8, so "id=a%40x" gives "a@x"
     * and a "+" becomes a space. When there is no query string, it falls back to getParameter.
     */
    public String getDecodedValue(HttpServletRequest request,String parameterStr) throws Exception {
        String decodedValue = null;
        if (request.getQueryString() == null) {
            return request.getParameter(parameterStr);
        }
        // Each name=value pair is tested. A pair matches when its text starts with the parameter
        // name, and a later match overwrites an earlier one.
        String str[] = request.getQueryString().split("&");
        for(int i=0; i < str.length; i++)
        {
            if(str[i].startsWith(parameterStr)) {
                String[] pair = str[i].split("=", 2);
                // Splitting at the first "=" keeps any further "=" signs inside the value. A pair
                // with no "=" gives an empty string.
                decodedValue = pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "";
            }
        }
        // If a query string exists but no pair matches, the result is null, even when the
        // parameter was sent in the request body.
        return decodedValue;
    }
}
