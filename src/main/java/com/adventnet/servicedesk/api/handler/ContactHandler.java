/*
 * Serves the contact calls of the API once "id" has been checked to be one decimal number. It then
 * settles the department the contact is acted on in and calls one helper for the action:
 * UserAdminUtil, UserUtil, CustomersUtil or WorkOrderUtil. A given "businessUnit" must resolve to
 * a department; without one, the contact must belong to exactly one department. Every supported
 * action ends in one shared success message. Unknown actions get an unsupported-operation error
 * and no success message, and exceptions are logged and answered with a generic error.
 */
package com.adventnet.servicedesk.api.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.api.APIError;
import com.adventnet.servicedesk.api.APIErrMsg;
import com.adventnet.servicedesk.api.APIResponse;
import com.adventnet.servicedesk.api.APIUtil;
import com.adventnet.servicedesk.api.MethodHandler;
import com.adventnet.servicedesk.customer.util.CustomersUtil;
import com.adventnet.servicedesk.customer.util.UserUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Contact operations of the API on contact "id", in business unit "businessUnit" (else the contact's
 * own one): delete_contact, associate_account (assigns it to account "accountId"), reconcile_contacts
 * (merges the contacts of the comma-separated "duplicates" into it), approve_contact and
 * approve_and_provide_login (the latter also gives the contact its login; the approved contact is
 * told) and updateRequestAccountMapping (moves the contact's pending requests to its account).
 * Other operations are refused as unsupported.
 */
public class ContactHandler implements MethodHandler {

    private static final Logger logger = Logger.getLogger(ContactHandler.class.getName());

    private static MethodHandler instance = new ContactHandler();

    public static MethodHandler getInstance() {
        return instance;
    }

    public void handleMethod(Map struct, HttpServletRequest request, HttpServletResponse response) {
        String respFormat = (String) struct.get("resp-format");
        String operation = (String) struct.get("action");
        Properties prop = APIUtil.setRequestDetailsinProperty(request);
        String id = (String) prop.get("id");
        try {
            // Only a single id is allowed here, so "3,4" is refused.
            if (id == null || !id.matches("\\d+")) {
                APIError.getInst(respFormat).WrongTypeErr(struct, request, response, APIErrMsg.WrongType("id", "Long"));
                return;
            }
            Long contactID = Long.valueOf(id);
            String businessUnit = (String) prop.get("businessUnit");
            // A business unit of only whitespace counts as not given.
            boolean named = businessUnit != null && businessUnit.trim().length() > 0;
            Long departmentID = named ? APIUtil.getDepartmentID(businessUnit.trim()) : null;
            if (named && departmentID == null) {
                APIError.getInst(respFormat).NoSuchDepartmentError(struct, request, response, APIErrMsg.NoSuchDepartment());
                return;
            } else if (!named) {
                Criteria crit = new Criteria(Column.getColumn("DepartmentUser", "USERID"), contactID, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("DepartmentUser", "USERTYPE"), "Contact", QueryConstants.EQUAL));
                Vector contactDeptIDs = DBUtilities.getInstance().getResultVector("DepartmentUser", crit, "DEPARTMENTID");
                // No rows means the contact is unknown; two or more mean the department is
                // ambiguous, so a contact in two departments, asked for without "businessUnit",
                // gets "Business Unit is not provided.".
                if (contactDeptIDs.size() != 1) {
                    APIError.getInst(respFormat).BadURIErr(struct, request, response, contactDeptIDs.isEmpty() ? "Contact does not exists." : "Business Unit is not provided.");
                    return;
                }
                departmentID = (Long) contactDeptIDs.get(0);
            }
            if ("delete_contact".equals(operation)) {
                UserAdminUtil.getInstance().deleteContactDetails(contactID, departmentID, request, true);
            } else if ("associate_account".equals(operation)) {
                // A missing or non-numeric "accountId" makes Long.valueOf throw, which ends in the
                // generic error.
                UserUtil.getInstance().AssignContactsToAccount(Long.valueOf((String) prop.get("accountId")), new String[]{id}, departmentID);
            } else if ("approve_contact".equals(operation) || "approve_and_provide_login".equals(operation)) {
                // Setting up the login and sending the acknowledgement both happen only when the
                // approval call returns true.
                boolean approved = UserUtil.getInstance().UpdateToApprove(contactID, departmentID);
                if (approved && "approve_and_provide_login".equals(operation)) {
                    UserUtil.getInstance().setAccountInfo(contactID, departmentID);
                }
                if (approved) {
                    WorkOrderUtil.getInstance().sendAcknowledgeForContactRequest(contactID);
                }
            } else if ("reconcile_contacts".equals(operation)) {
                Vector duplicates = new Vector();
                // Entries are trimmed, so "4, 5" works; a missing "duplicates" parameter throws on
                // split and ends in the generic error.
                for (String dup : ((String) prop.get("duplicates")).split(",")) {
                    duplicates.add(Long.valueOf(dup.trim()));
                }
                CustomersUtil.getInstance().reconcileDuplicateEmail(duplicates, contactID);
            } else if ("updateRequestAccountMapping".equals(operation)) {
                WorkOrderUtil.getInstance().updateWOAccountForUser(contactID, departmentID);
            } else {
                APIError.getInst(respFormat).UnSupportedOpErr(struct, request, response, "Operation " + operation + " is not supported.");
                // Returning here keeps the success message below from following the error.
                return;
            }
            APIResponse.getInst().ShowSuccessMessage(struct, request, response, respFormat, operation + " done for contact " + id);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Contact operation " + operation + " failed", e);
            APIError.getInst(respFormat).DBErr(struct, request, response, APIErrMsg.GenErr());
        }
    }
}
