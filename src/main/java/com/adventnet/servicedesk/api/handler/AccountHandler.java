/*
 * Serves the account calls of the API, choosing the operation by the struct's "action" entry. It
 * first reads the request parameters into Properties and requires "id" to be one or more decimal
 * numbers joined by commas. The work then goes to CustomersUtil, AttachmentUtil or the private
 * assignSolutionTopics, and a success message follows. A bad id, a bad status or an unknown action
 * gets an error response, and any exception from the work is logged and answered with a generic
 * error. The single shared instance keeps no per-request state: everything lives in locals of
 * handleMethod.
 */
package com.adventnet.servicedesk.api.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.api.APIError;
import com.adventnet.servicedesk.api.APIErrMsg;
import com.adventnet.servicedesk.api.APIResponse;
import com.adventnet.servicedesk.api.APIUtil;
import com.adventnet.servicedesk.api.MethodHandler;
import com.adventnet.servicedesk.customer.util.CustomersUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Account operations of the API: deleteAccount (the accounts of the comma-separated "id"),
 * addAccountAttachment (the uploaded files "fileNames" with their "fileSizes" to account "id"),
 * assignSolutionTopics (the comma-separated "topicGroupIds" in business unit "businessUnit") and
 * changeAccountStatus (the accounts of "id" become "status" Active or Inactive).
 */
public class AccountHandler implements MethodHandler {

    private static final Logger logger = Logger.getLogger(AccountHandler.class.getName());

    /**
     * The one instance that getInstance hands out; handleMethod keeps its state in locals, so
     * every request can share this object.
     */
    private static MethodHandler instance = new AccountHandler();

    public static MethodHandler getInstance() {
        return instance;
    }

    public void handleMethod(Map struct, HttpServletRequest request, HttpServletResponse response) {
        String respFormat = (String) struct.get("resp-format");
        Long userID = (Long) struct.get("userID");
        String operation = (String) struct.get("action");
        Properties prop = APIUtil.setRequestDetailsinProperty(request);
        String id = (String) prop.get("id");
        try {
            // Accepts "12" or "12,34" but rejects empty parts, spaces, signs and a trailing comma,
            // so "12," fails here; the pattern puts no limit on digit count, so a number too large
            // for a Long gets past it and throws in Long.valueOf, ending in the generic error
            // below.
            if (id == null || !id.matches("\\d+(,\\d+)*")) {
                APIError.getInst(respFormat).WrongTypeErr(struct, request, response, APIErrMsg.WrongType("id", "Long"));
                return;
            }
            if ("deleteAccount".equals(operation)) {
                // The whole list goes over as strings, and the "deleted_ac" entry of the returned
                // map is put into the message as it comes back.
                HashMap result = CustomersUtil.getInstance().deleteCustomer(id.split(","), request);
                APIResponse.getInst().ShowSuccessMessage(struct, request, response, respFormat, "Accounts deleted: " + result.get("deleted_ac"));
            } else if ("addAccountAttachment".equals(operation)) {
                // The files are filed under the type "Customer" for this account and stamped with
                // the current time in epoch milliseconds.
                AttachmentUtil.getInstance().addAttachments((String) prop.get("fileNames"), (String) prop.get("fileSizes"), "Customer", userID, Long.valueOf(id), System.currentTimeMillis());
                APIResponse.getInst().ShowSuccessMessage(struct, request, response, respFormat, "Attachment added to account " + id);
            } else if ("assignSolutionTopics".equals(operation)) {
                assignSolutionTopics(Long.valueOf(id), (String) prop.get("businessUnit"), (String) prop.get("topicGroupIds"));
                APIResponse.getInst().ShowSuccessMessage(struct, request, response, respFormat, "Solution topics assigned to account " + id);
            } else if ("changeAccountStatus".equals(operation)) {
                String status = (String) prop.get("status");
                // The comparison ignores case, so "active" passes, and the success message echoes
                // the status as the caller wrote it.
                if (!"Active".equalsIgnoreCase(status) && !"Inactive".equalsIgnoreCase(status)) {
                    APIError.getInst(respFormat).WrongTypeErr(struct, request, response, APIErrMsg.WrongType("status", "Active or Inactive"));
                    return;
                }
                // The pattern checked above guarantees each part is digits, so "5,7" becomes {5L,
                // 7L}.
                String[] ids = id.split(",");
                Long[] accountIDs = new Long[ids.length];
                for (int i = 0; i < ids.length; i++) {
                    accountIDs[i] = Long.valueOf(ids[i]);
                }
                // The flag is true for Inactive and false for Active.
                CustomersUtil.getInstance().updateCustomersStatus("Inactive".equalsIgnoreCase(status), accountIDs, request);
                APIResponse.getInst().ShowSuccessMessage(struct, request, response, respFormat, "Accounts " + id + " are now " + status);
            } else {
                APIError.getInst(respFormat).UnSupportedOpErr(struct, request, response, "Operation " + operation + " is not supported.");
            }
        } catch (Exception e) {
            // Parse failures and a missing account link from assignSolutionTopics also land here
            // and get the same generic answer.
            logger.log(Level.SEVERE, "Account operation " + operation + " failed", e);
            APIError.getInst(respFormat).DBErr(struct, request, response, APIErrMsg.GenErr());
        }
    }

    /** The account's solution topic groups in the business unit become the comma-separated ones. */
    private void assignSolutionTopics(Long accountID, String businessUnit, String topicGroupIDs) throws Exception {
        // Finds the account's link row to a department; with no business unit every link of the
        // account matches, and only the first one found is used.
        Criteria crit = new Criteria(Column.getColumn("Department_Account", "ACCOUNTID"), accountID, QueryConstants.EQUAL);
        if (businessUnit != null && businessUnit.trim().length() > 0) {
            crit = crit.and(new Criteria(Column.getColumn("Department_Account", "DEPARTMENTID"), APIUtil.getDepartmentID(businessUnit.trim()), QueryConstants.EQUAL));
        }
        DataObject accounts = DataAccess.get("Department_Account", crit);
        // With no link row, the thrown exception reaches the catch in handleMethod and the caller
        // gets the generic error.
        if (!accounts.containsTable("Department_Account")) {
            throw new IllegalArgumentException("No account " + accountID);
        }
        Object deptAccountID = accounts.getFirstValue("Department_Account", "DEPARTMENT_ACCOUNTID");
        // All of the account's topic groups in this department are deleted before the new ones are
        // added, so the call replaces them rather than merging; a missing or empty "topicGroupIds"
        // leaves the account with none.
        DataAccess.delete("Account_TopicGroup", new Criteria(Column.getColumn("Account_TopicGroup", "DEPARTMENT_ACCOUNTID"), deptAccountID, QueryConstants.EQUAL));
        DataObject topics = new WritableDataObject();
        for (String topic : topicGroupIDs == null ? new String[0] : topicGroupIDs.split(",")) {
            // Blank entries, as in "3,,4", are skipped; a non-numeric entry throws here, after the
            // delete above has already run.
            if (topic.trim().length() > 0) {
                Row row = new Row("Account_TopicGroup");
                row.set("DEPARTMENT_ACCOUNTID", deptAccountID);
                row.set("TOPICGROUPID", Long.valueOf(topic.trim()));
                topics.addRow(row);
            }
        }
        // The add runs only when at least one row was built.
        if (!topics.isEmpty()) {
            DataAccess.add(topics);
        }
    }
}
