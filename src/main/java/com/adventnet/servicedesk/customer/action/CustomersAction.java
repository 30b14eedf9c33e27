/*
 * Handles the accounts screens of a Struts web application. `execute` reads the mode, action and
 * button values of the request and form, then does one of three things: writes a short AJAX reply,
 * redirects after a change, or fills request attributes and forwards to a page.
 * `setCustomerDetailsInForm`, `setCVToRequest` and `setCVToRequest1` copy database rows into the
 * `CustomersForm` and the request, while the contact helpers build user rows inside a user
 * transaction. `custUtil` and the logger are shared across requests; other state lives in the
 * form, request and session. Write paths begin a transaction, persist, then commit, rolling back
 * in their catch blocks, and most redirect to the `ToView` forward.
 */
package com.adventnet.servicedesk.customer.action;

import com.adventnet.authentication.util.AuthenticationUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.UDFForm;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.customer.form.CustomersForm;
import com.adventnet.servicedesk.customer.util.CustomersUtil;
import com.adventnet.servicedesk.customer.util.UserUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.supportcenter.activity.util.ActivityUtil;

import java.io.PrintWriter;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

/**
 * One action instance serves every request for its mapping, so its fields are shared by concurrent
 * requests. `execute` keeps request data only in locals, the form, the request and the session.
 */
public class CustomersAction extends Action {

    /**
     * Obtained once when the action is created and reused by every request. The account reads and
     * writes below that are not done directly through the persistence layer go through it.
     */
    CustomersUtil custUtil = CustomersUtil.getInstance();
    private static Logger logger = Logger.getLogger(CustomersAction.class.getName());

    /**
     * Branches are tried in a fixed order and most return at once. The order is: the early view
     * check, `bulkUpdate`, a `forwardedFrom` attribute, `deleteContact`, `associateContact`,
     * `removeLogin`, the action-based AJAX replies, the account-name and domain checks, then field
     * and lookup loading, then the mode branches when both id and mode are present, and finally
     * the add, cancel, update, advisory and contact buttons. Moving a branch changes which request
     * values win when several are sent together.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        logger.log(Level.INFO, "Inside CustomerDefAction ......... ");

        // Removed before any branch runs, so a list stored under this session key by an earlier
        // request is not carried into this one.
        request.getSession().removeAttribute("customerModel_userList");
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.accounts"));
        CustomersForm f;
        f = (CustomersForm) form;
        String acc_Mode = request.getParameter("mode");
        // Editing needs the `ModifyAccounts` permission. Without it the request ends at
        // `AuthError` before any account data is read or changed.
        if ("edit".equals(acc_Mode)) {
            if (!SDAuthorizationUtil.getInstance().isUserPermitted(request, "ModifyAccounts")) {
                return mapping.findForward("AuthError");
            }
        }
        // Default views are loaded for every mode except view. The view branch further down calls
        // `setAccountViews` itself, but only after the early check has found the account and
        // allowed it.
        if (acc_Mode == null || !("view".equals(acc_Mode))) {
            setAccountViews(request);
        }
        // The form's button fields act as flags: a non-null value means that button was submitted.
        // Later tests on `addButton`, `addAndAddNew`, `cancel`, `updateCustomerDetails`,
        // `updateButton`, `saveAdvisory` and `saveContact` pick the branch for a request that
        // lacks an id or a mode.
        String customerID = f.getId();
        logger.log(Level.INFO, "customerID : {0}", customerID);
        String updateCustomerDetails = f.getUpdateCustomerDetails();
        logger.log(Level.INFO, "updateCustomerDetails : {0}", updateCustomerDetails);
        String updateButton = f.getUpdateButton();
        logger.log(Level.INFO, "updateButton : {0}", updateButton);
        String updateAndAddNew = f.getUpdateAndAddNew();
        logger.log(Level.FINEST, "updateAndAddNew : {0}", updateAndAddNew);
        String cancel = f.getCancel();
        logger.log(Level.FINEST, "cancel : {0}", cancel);
        String addButton = f.getAddButton();
        logger.log(Level.INFO, "addButton : {0}", addButton);
        String attachments = f.getAttach();
        System.currentTimeMillis();
        String attSize = f.getAttSize();
        String addAndAddNew = f.getAddAndAddNew();
        logger.log(Level.INFO, "addAndAddNew : {0}", addAndAddNew);
        String salesRepID = f.getSalesRepID();
        logger.log(Level.INFO, "salesRepID : {0}", salesRepID);
        String masterAccountID = f.getMasterAccountID();
        logger.log(Level.INFO, "masterAccountID : {0}", masterAccountID);
        String saveAdvisory = f.getSaveAdvisory();
        logger.log(Level.INFO, "saveAdvisory : {0}", saveAdvisory);
        // `from` records what sent the request. Only the values `suggest`, `AddAdvisory` and
        // `AddContact` change behaviour in this action; the other values written into redirect
        // paths below are carried along for the page.
        String from = request.getParameter("from");
        logger.log(Level.INFO, "from : {0}", from);
        String saveContact = f.getSaveContact();
        logger.log(Level.INFO, "saveContact : {0}", saveContact);
        String associateContact = f.getAssociateContact();
        logger.log(Level.INFO, "associateContact : {0}", associateContact);
        // `asign` is consulted only by the `associateContact` branch, which also requires it to
        // equal `ContactToAccount` before doing anything.
        String asign = request.getParameter("asign");
        logger.log(Level.INFO, "asign .. {0}", asign);
        String mode = request.getParameter("mode");

        // The account id comes from the `id` request parameter, not from the form's id. Branches
        // that turn it into a Long throw `NumberFormatException` when it is missing or not
        // numeric.
        String custID = request.getParameter("id");

        // Starts empty and is replaced only by the view check just below. The view branch later
        // adds the industry and time zone names to it and publishes it as `ViewHash`.
        Hashtable hht = new Hashtable();
        // For `view` and `viewsubacc` the account is loaded before anything else. An account that
        // is missing, or that the technician may not see, is dropped from the user's recent items
        // under the matching Account or SubAccount type. The request then ends on the list page
        // with a not-found message.
        if ("view".equals(mode) || "viewsubacc".equals(mode)) {
            try {
                hht = setCustomerDetailsInForm(request, new Long(custID), form);
                // The `ISDEPTVIEEABLE` key is only present when a technician views an account in
                // `view` mode and the account query returned department rows. When the key is
                // absent, no restriction applies and the request goes on.
                if (hht.containsKey("ISDEPTVIEEABLE")) {
                    boolean isDeptViewable = (Boolean) hht.get("ISDEPTVIEEABLE");
                    if (!isDeptViewable) {
                        if ("view".equals(mode)) {
                            ServiceDeskUtil.getInstance().deleteFromRecentItems("Account", custID, (Long) request.getSession().getAttribute("userID"));
                        } else if ("viewsubacc".equals(mode)) {
                            ServiceDeskUtil.getInstance().deleteFromRecentItems("SubAccount", custID, (Long) request.getSession().getAttribute("userID"));
                        }
                        ServiceDeskUtil.addInfoMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.module.norecordfound"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.account")));
                        return mapping.findForward("customerListViewPage");
                    }
                }
            } catch (ServiceDeskException e) {
                // A missing account raises `ServiceDeskException` from `setCustomerDetailsInForm`,
                // and it gets exactly the same handling as an account that is not viewable.
                if ("view".equals(mode)) {
                    ServiceDeskUtil.getInstance().deleteFromRecentItems("Account", custID, (Long) request.getSession().getAttribute("userID"));
                } else if ("viewsubacc".equals(mode)) {
                    ServiceDeskUtil.getInstance().deleteFromRecentItems("SubAccount", custID, (Long) request.getSession().getAttribute("userID"));
                }
                ServiceDeskUtil.addInfoMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.module.norecordfound"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.account")));
                return mapping.findForward("customerListViewPage");
            }
        }

        // `departmentID` scopes most lookups and writes below. `scpConfigDeptID` is used only for
        // the `GlobalAccount_Fields` definitions.
        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
        Long scpConfigDeptID = ServiceDeskUtil.getInstance().getSCPConfigDeptID(request);

        // Stores the comma-separated account ids on the form, so that the following `bulkUpdate`
        // submission can read them back with `getBulkEditAccList`.
        if (request.getParameter("bulkEdit") != null) {
            String accIDstr = request.getParameter("accIDs");
            f.setBulkEditAccList(accIDstr);
        }
        // Each id is saved in its own transaction, so a failure rolls back only the current id.
        // With accIDs 4,7,9 and a failure on 9, accounts 4 and 7 stay committed. The audit log and
        // the success message are skipped, because both follow the loop inside the same try.
        if (request.getParameter("bulkUpdate") != null) {
            request.setAttribute("bulkUpdate", "true");
            String[] accIDs = null;
            String accIDstr = f.getBulkEditAccList();
            try {
                ArrayList accDetails = new ArrayList();
                if (accIDstr != null && !"".equals(accIDstr)) {
                    accIDs = accIDstr.split(",");
                    if (accIDs != null && accIDs.length > 0) {
                        for (int i = 0; i < accIDs.length; i++) {
                            String cid = accIDs[i];
                            logger.log(Level.INFO, "cID : " + cid);
                            ResourcesUtil.getInstance().getUserTransaction().begin();
                            // The four-argument save is used only here. The `org` NAME from the
                            // saved DataObject is paired with the id to build the audit log entry
                            // for that account.
                            DataObject custDO = custUtil.saveCustomerDetails(f, cid, departmentID, true);
                            HashMap updateCustDetailsMap = new HashMap();
                            updateCustDetailsMap.put(cid, (String) custDO.getFirstValue("org", "NAME"));
                            accDetails.add(updateCustDetailsMap);
                            ResourcesUtil.getInstance().getUserTransaction().commit();
                        }
                        // `logAccDetails` gets a list of one-entry id-to-name maps, one per saved
                        // account. The single-account update further down passes the same code
                        // with a one-element list.
                        CustomersUtil.getInstance().logAccDetails(accDetails, 2);
                        ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.updatesuccessmsg"));
                    }
                }
            } catch (DataAccessException dae) {
                ServiceDeskUtil.rollback("Exception while rolling back transaction, update Account.");
                Hashtable ht = new Hashtable();
                ht.put("ER_NO_REFERENCED_ROW", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.dependency.update.notexist.errmsg"));
                ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.update.errmsg"));
                AdminUtil.handleException(dae.getErrorCode(), request, ht);
                logger.log(Level.SEVERE, "Exception while updating the customer details ", dae);
            } catch (Exception e) {
                ServiceDeskUtil.rollback("Exception while rolling back transaction, update Account.");
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.update.errormsg"), true);
                logger.log(Level.SEVERE, " Exception while updating the customer details : ", e);
            }

            // The bulk edit page is returned whether the update succeeded, failed, or had no ids
            // to work on.
            return mapping.findForward("customerBulkEditPage");
        }

        // A redirect after an advisory or contact save carries `from=AddAdvisory` or
        // `from=AddContact`. Both sets of form fields are cleared then, so the values just saved
        // are not left in the form.
        if (from != null && from != "" && (from.equals("AddAdvisory") || from.equals("AddContact"))) {
            resetAdvisoryDetails(f);
            resetContactDetails(f);
        }

        String popAccountDetails = request.getParameter("popAccountDetails");
        String divToShow = "listview";
        String toShowView = request.getParameter("toShowView");
        if (toShowView != null && toShowView.equals("addForm")) {
            divToShow = "detView";
        }
        logger.log(Level.INFO, "custID : {0}", custID);
        logger.log(Level.INFO, "mode : {0}", mode);

        // The view branch stores `forwardedFrom` as `CustomerPreview&&` followed by the id. When a
        // request already carries this attribute, all other handling is skipped and the list page
        // is returned with the attribute kept.
        String ForwardString = (String) request.getAttribute("forwardedFrom");
        if (ForwardString != null) {
            request.setAttribute("forwardedFrom", ForwardString);
            return mapping.findForward("customerListViewPage");
        }
        // Loads the contacts list and the sub-account list of the account for the view page. A
        // failure in either only adds a message, and the request goes on.
        if (custID != null && mode != null && mode.equals("view") && !mode.equals("popAccountDetails")) {
            try {
                request.setAttribute("CustID", custID);
                setCVToRequest(new Long(custID), request);
                setCVToRequest1(new Long(custID), request);
            } catch (Exception dae) {
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.requester.listerror"), true);
                logger.log(Level.SEVERE, " Exception while trying to get the Requester's List.", dae);
            }
        }
        // For `addsubacc` the id is the parent account and is kept on the form as
        // `masterAccountID`. For `viewsubacc` only the contact list is loaded. The `subaccount`
        // attribute marks the page as a sub-account page in both cases.
        if (mode != null && (mode.equals("addsubacc") || mode.equals("viewsubacc"))) {
            try {
                if (mode.equals("addsubacc")) {
                    f.setMasterAccountID(custID);
                }
                request.setAttribute("subaccount", "subaccount");
                setCVToRequest(new Long(custID), request);
            } catch (Exception dae) {
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.requester.listerror"), true);
                logger.log(Level.SEVERE, " Exception while trying to get the subacc's List.", dae);
            }
        }
        // Deletes the one contact named by `delcontactid` through `UserUtil` and redirects back to
        // the account. A failed delete shows a failure message but still redirects.
        if (mode != null && mode != "" && mode.equals("deleteContact")) {
            String delcontactid = request.getParameter("delcontactid");
            try {
                String selectCon[] = {delcontactid};
                UserUtil.getInstance().deleteUsers(selectCon, request);
                ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.RequesterDefAction.success.delete"));
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occurred while deleting User Details.{0}", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.viewaccounts.contact.delete.failure"), true);
            }
            // An account counts as a sub-account when a SubAccount row has its id as SUBACCOUNTID.
            // For id 12 with such a row, the path becomes the `ToView` path plus
            // `?id=12&mode=viewsubacc&from=DeleteContact`; without such a row, `mode=view` is
            // used.
            Criteria suba = new Criteria(Column.getColumn("SubAccount", "SUBACCOUNTID"), new Long(custID), QueryConstants.EQUAL);
            Long issubacc = (Long) DBUtilities.getInstance().getResultObject("SubAccount", suba, "SUBACCOUNTID");
            ActionForward forward = mapping.findForward("ToView");
            String path = forward.getPath();
            logger.log(Level.INFO, " Action forward path : {0}", path);
            if (issubacc != null) {
                path = path + "?id=" + custID + "&mode=viewsubacc&from=DeleteContact";
            } else {
                path = path + "?id=" + custID + "&mode=view&from=DeleteContact";
            }
            // The query string goes onto a new ActionForward rather than onto the one from the
            // mapping, which is configuration shared by all requests.
            forward = new ActionForward(path);
            path = forward.getPath();
            logger.log(Level.INFO, " Action forward path : {0}", path);
            return forward;
        }

        // Links a contact to this account. The contact is the one named by `assocontactID` when
        // its stored name still equals the typed `selectedContact`; otherwise it is the contact
        // found by that name; otherwise it is a new user created in the current department.
        if (mode != null && mode != "" && mode.equals("associateContact") && asign != null && asign != "" && asign.equals("ContactToAccount")) {
            try {
                logger.log(Level.INFO, "Inside associateContact");
                String associateContactID = request.getParameter("assocontactID");
                Long assoContactID = null;
                if (associateContactID != null && !associateContactID.equals("") && !associateContactID.equals("null")) {
                    assoContactID = Long.parseLong(associateContactID);
                }
                logger.log(Level.INFO, "associateContactID : {0}", associateContactID);
                logger.log(Level.INFO, "assoContactID : {0}", assoContactID);
                // `selectedContact` is read from the raw query string through `getFromParam` and
                // URL-decoded as UTF-8, instead of through `getParameter`.
                String param = request.getQueryString();
                String selectedContact = getFromParam(param, "selectedContact");
                logger.log(Level.INFO, "selectedContact .. {0}", selectedContact);

                Long contactId = null;
                contactId = ServiceDeskUtil.getInstance().getContactID(selectedContact);
                logger.log(Level.INFO, " contactId " + contactId);
                // Example: `assocontactID` 55 with stored name Ann and `selectedContact` Ann keeps
                // 55. With `selectedContact` Bob, 55 is replaced by the id found for Bob, which is
                // null when no contact has that name.
                if (associateContactID != null && !associateContactID.equals("") && !associateContactID.equals("null")) {
                    String name = ServiceDeskUtil.getInstance().getContactName(assoContactID);
                    if (name == null || !name.equals(selectedContact)) {
                        assoContactID = contactId;
                    }
                } else {
                    assoContactID = contactId;
                }

                // No contact matched the typed name, so `addNewUser` creates one in the current
                // department, and the new id is linked below.
                if (assoContactID == null) {
                    assoContactID = ServiceDeskUtil.getInstance().addNewUser(selectedContact, departmentID);
                }
                Long custIdcheck = null;
                if (assoContactID != null) {
                    // When the contact already has a Customer_Requester row, every row matching
                    // its REQUESTER_ID is re-pointed to this account; otherwise a new row is
                    // inserted. `custIdcheck` keeps the previous account, or null, for
                    // `importRelatedAccounts`.
                    Criteria crit = new Criteria(Column.getColumn("Customer_Requester", "REQUESTER_ID"), assoContactID, QueryConstants.EQUAL);
                    custIdcheck = (Long) DBUtilities.getInstance().getResultObject("Customer_Requester", crit, "CUSTOMER_ID");
                    if (custIdcheck != null) {
                        DBUtilities.getInstance().updateColumnStatus("Customer_Requester", "CUSTOMER_ID", new Long(custID), crit);
                    } else {
                        DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                        Row r_custUser = new Row("Customer_Requester");
                        r_custUser.set("CUSTOMER_ID", new Integer(custID));
                        r_custUser.set("REQUESTER_ID", assoContactID);
                        dobj1.addRow(r_custUser);
                        ResourcesUtil.getInstance().getPersistenceRemote().add(dobj1);
                    }
                }
                Long oldAccID = custIdcheck;
                Long newAccID = new Long(custID);
                // Receives the previous account (null for a contact that had none), this account
                // and the contact, all scoped to the current department.
                CustomersUtil.getInstance().importRelatedAccounts(oldAccID, newAccID, assoContactID, departmentID);
                ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.viewaccounts.contact.assign.account"));
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occurred while Associating contact to the account.{0}", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.viewaccounts.contact.assign.failure"), true);
            }

            Criteria suba = new Criteria(Column.getColumn("SubAccount", "SUBACCOUNTID"), new Long(custID), QueryConstants.EQUAL);
            Long issubacc = (Long) DBUtilities.getInstance().getResultObject("SubAccount", suba, "SUBACCOUNTID");
            ActionForward forward = mapping.findForward("ToView");
            String path = forward.getPath();
            logger.log(Level.INFO, " Action forward path : {0}", path);
            if (issubacc != null) {
                path = path + "?id=" + custID + "&mode=viewsubacc&from=AssociateContact";
            } else {
                path = path + "?id=" + custID + "&mode=view&from=AssociateContact";
            }
            forward = new ActionForward(path);
            path = forward.getPath();
            logger.log(Level.INFO, " Action forward path : {0}", path);
            return forward;
        }
        // Marks the page as a top-level account view. `viewsubacc` requests get the `subaccount`
        // attribute instead, set in the branch above.
        if (mode != null && mode.equals("view")) {
            request.setAttribute("account", "account");
        }
        // Removes a contact's portal login: the AaaLogin row and, when `usercontID` is sent, the
        // user's Presence row and its department role rows. The ids are parsed and the department
        // user looked up before the try. A bad id or a failed lookup therefore leaves `execute`
        // with an exception instead of a message.
        if (mode != null && mode.equals("removeLogin")) {

            String usercontID = request.getParameter("usercontID");
            String userLoginID = request.getParameter("userLoginID");
            Row loginRow = new Row("AaaLogin");
            loginRow.set("LOGIN_ID", new Long(userLoginID));

            Row presenceRow = new Row("Presence");
            Criteria deptusetrolecrit1 = null;
            if (usercontID != null) {
                presenceRow.set("USER_ID", new Long(usercontID));

                Criteria deptusercrit1 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), new Long(usercontID), QueryConstants.EQUAL);
                Long deptuserID = (Long) DBUtilities.getInstance().getResultObject("DepartmentUser", deptusercrit1, "DEPARTMENTUSERID");
                // The lookup filters only on USERID. The DEPARTMENTUSERID it returns selects the
                // User_DepartmentRoles rows that are deleted below.
                deptusetrolecrit1 = new Criteria(Column.getColumn("User_DepartmentRoles", "DEPARTMENTUSERID"), deptuserID, QueryConstants.EQUAL);
            }
            try {
                ResourcesUtil.getInstance().getPersistenceRemote().delete(loginRow);
                if (usercontID != null) {
                    ResourcesUtil.getInstance().getPersistenceRemote().delete(presenceRow);
                    if (deptusetrolecrit1 != null) {
                        // Deleting by criteria removes every User_DepartmentRoles row that matches
                        // this department user, not a single row.
                        ResourcesUtil.getInstance().getPersistenceRemote().delete(deptusetrolecrit1);
                    }
                }
                ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.view.remove.login"));
            } catch (DataAccessException dae) {
                // `handleException` receives the error code and this table of code names to
                // messages. `ER_ROW_IS_REFERENCED` is the case of a login that other rows still
                // reference.
                Hashtable ht = new Hashtable();
                ht.put("ER_ROW_IS_REFERENCED", "The Contact's Login information is being referenced by a module. Hence it cannot be deleted.");
                ht.put("Default_Message", "Error while deleting the Contact's Login.");
                AdminUtil.handleException(dae.getErrorCode(), request, ht);
                logger.log(Level.SEVERE, "Exception while deleting the contact Login details ", dae);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while deleting the Contact's Login details ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.requesterdef.deletelogin.failure.defaulterror"), true);
            }
            Criteria suba = new Criteria(Column.getColumn("SubAccount", "SUBACCOUNTID"), new Long(custID), QueryConstants.EQUAL);
            Long issubacc = (Long) DBUtilities.getInstance().getResultObject("SubAccount", suba, "SUBACCOUNTID");
            ActionForward forward = mapping.findForward("ToView");
            String path = forward.getPath();
            logger.log(Level.INFO, " Action forward path : {0}", path);
            if (issubacc != null) {
                path = path + "?id=" + custID + "&mode=viewsubacc&from=RemoveLogin";
            } else {
                path = path + "?id=" + custID + "&mode=view&from=RemoveLogin";
            }
            forward = new ActionForward(path);
            path = forward.getPath();
            logger.log(Level.INFO, " Action forward path : {0}", path);
            return forward;
        }
        // The `action` parameter selects AJAX endpoints. Each one writes its own body, closes the
        // writer and only then returns `mapping.findForward(null)`, so the response is complete
        // before the forward is handed back.
        String checkaction = request.getParameter("action");
        if ("anonymizeUser".equals(checkaction)) {
            // `anonymizeUser` does its work from the request alone. Its JSON result is written as
            // text/json in UTF-8.
            JSONObject resultJson = UserUtil.getInstance().anonymizeUser(request);
            response.setContentType("text/json");
            response.setCharacterEncoding("UTF-8");
            PrintWriter out = response.getWriter();
            out.print(resultJson);
            out.close();
            return mapping.findForward(null);
        } else if ("checkCustomerName".equals(checkaction)) {
            String value = "false";
            String customerName = null;
            String str[] = request.getQueryString() != null ? request.getQueryString().split("&") : new String[0];
            for (int i = 0; i < str.length; i++) {
                if (str[i].startsWith("customerName")) {
                    customerName = URLDecoder.decode(str[i].split("=", 2)[1], "UTF-8");

                }
            }
            value = checkCustomerName(customerName, departmentID);
            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/plain");
            PrintWriter out = response.getWriter();
            out.print(value);
            out.close();
            return mapping.findForward(null);
        } else if ("checkSubCustomerName".equals(checkaction)) {
            String value = "false";
            String subCustomerName = null;
            String parentAccID = null;
            String str[] = request.getQueryString() != null ? request.getQueryString().split("&") : new String[0];
            for (int i = 0; i < str.length; i++) {
                if(str[i].startsWith("subCustomerName")){
                    subCustomerName = URLDecoder.decode(str[i].split("=", 2)[1], "UTF-8");
                }
                if(str[i].startsWith("parentAccID")){
                    parentAccID = URLDecoder.decode(str[i].split("=", 2)[1], "UTF-8");
                }
            }
            value =  checkSubCustomerName(subCustomerName, parentAccID, departmentID);
            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/plain");
            PrintWriter out = response.getWriter();
            out.print(value);
            out.close();
            return mapping.findForward(null);
        } else if("updateStatus".equals(checkaction)){
            String status = request.getParameter("statusType");
            boolean statusValue = Boolean.parseBoolean(status);
            HashMap updateStatusHash = custUtil.getAccNSubAccInHashMap(new Long(custID), departmentID);
            Set keys = updateStatusHash.keySet();
            Long[] parentChildIds = new Long[keys.size()];
            keys.toArray(parentChildIds);

            Criteria criteria = null;
             String accountType = (String)updateStatusHash.get(new Long(custID));
             ArrayList<Long> actIds = new ArrayList<Long>();
             // Activity ids are collected only when the flag is true. They are passed to
             // `delAssociatedScheduleAct` after a successful update, and the list stays empty when
             // the flag is false.
             if(statusValue){
                 if("ChildAccount".equals(accountType)){
                     actIds = ActivityUtil.getInstance().getAssociatedActIdList("account", new Long[]{new Long(custID)});
                    criteria =  new Criteria(Column.getColumn("Customer", "CUSTOMER_ID"), new Long(custID), QueryConstants.EQUAL);
                 }else{
                    actIds = ActivityUtil.getInstance().getAssociatedActIdList("account", parentChildIds);
                    criteria = new Criteria(Column.getColumn("Customer","CUSTOMER_ID"), parentChildIds, QueryConstants.IN);
                 }
             }else{
                 if("ChildAccount".equals(accountType)){
                     Collection c = updateStatusHash.values();
                     c.iterator();
                     // Slot 0 is this child and slot 1 the id tagged ParentAccount. If no entry
                     // has that tag, slot 1 stays null in the IN list.
                     Long[] parentChildId = new Long[2];
                     parentChildId[0]=new Long(custID);
                     Set key = updateStatusHash.keySet();
                     Iterator it = key.iterator();
                     Object parentOrChildAsKey = null;
                     while (it.hasNext()) {
                        parentOrChildAsKey = it.next();
                        Long keyVal = (Long)parentOrChildAsKey;
                        String parentOrChild = (String)updateStatusHash.get(parentOrChildAsKey);
                        if ("ParentAccount".equals(parentOrChild)) {
                            parentChildId[1] = keyVal;
                        }
                    }
                    criteria = new Criteria(Column.getColumn("Customer","CUSTOMER_ID"), parentChildId , QueryConstants.IN);
                 }else{
                    criteria = new Criteria(Column.getColumn("Customer","CUSTOMER_ID"), parentChildIds, QueryConstants.IN);
                 }
             }
             // The plain-text reply is `success` or `failure`, taken directly from the boolean
             // returned by `updateColumnStatus`.
             boolean result = DBUtilities.getInstance().updateColumnStatus("Customer", "ISDELETED", (Object) Boolean.valueOf(statusValue), criteria);
             String msg = "failure";
             if(result){
                 msg = "success";
                 ActivityUtil.getInstance().delAssociatedScheduleAct(actIds);
             }
             response.setContentType("text/plain");
             PrintWriter out =response.getWriter();
             out.print(msg);
             out.close();
             return mapping.findForward(null);
        }

        // Duplicate-name check for the account form. The name comes from the query string as
        // above, `accoutID` is read under that exact name to identify the account being edited,
        // and `checkForExistingAccount` supplies the true or false reply.
        String checkForAccountName = request.getParameter("checkForAccountName");
        if (checkForAccountName != null) {
            String value = "false";
            String customerName = null;
            String accountID = request.getParameter("accoutID");
            System.out.println("accoutID in main is " + accountID);
            String str[] = request.getQueryString() != null ? request.getQueryString().split("&") : new String[0];
            for (int i = 0; i < str.length; i++) {
                if (str[i].startsWith("checkForAccountName")) {
                    customerName = URLDecoder.decode(str[i].split("=", 2)[1], "UTF-8");

                }
            }
            value = checkForExistingAccount(customerName, accountID);
            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/plain");
            PrintWriter out = response.getWriter();

            out.print(value);
            out.close();
            return mapping.findForward(null);
        }
        // Same pattern for domain names. The true or false reply comes from
        // `CustomersUtil.checkForExistingDomain`, with the same `accoutID` parameter.
        String checkForDomainName = request.getParameter("checkForDomainName");
        if (checkForDomainName != null) {
            String value = "false";
            String domainName = null;
            String accountID = request.getParameter("accoutID");
            System.out.println("accoutID in main is " + accountID);
            String str[] = request.getQueryString() != null ? request.getQueryString().split("&") : new String[0];
            for (int i = 0; i < str.length; i++) {
                if (str[i].startsWith("checkForDomainName")) {
                    domainName = URLDecoder.decode(str[i].split("=", 2)[1], "UTF-8");

                }
            }
            value = CustomersUtil.getInstance().checkForExistingDomain(domainName, accountID);
            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/plain");
            PrintWriter out = response.getWriter();

            out.print(value);
            out.close();
            return mapping.findForward(null);
        }

        // Opening the add form needs the `CreateAccounts` permission. Without it, `AuthError` is
        // returned before any field or lookup loading.
        try {
            if ("addForm".equals(toShowView)) {
                if (!SDAuthorizationUtil.getInstance().isUserPermitted(request, "CreateAccounts")) {
                    return mapping.findForward("AuthError");
                }
            }
            Vector udfFields = null;
            Long deptaccID = null;
            // The Department_Account row links the account to the current department, and its id
            // keys the department's Customer_Fields values. Without an id or without such a link,
            // `deptaccID` stays null.
            if (custID != null && !"".equals(custID)) {
                Criteria deptacccrit1 = new Criteria(Column.getColumn("Department_Account", "ACCOUNTID"), new Long(custID), QueryConstants.EQUAL);
                Criteria deptacccrit2 = new Criteria(Column.getColumn("Department_Account", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
                Criteria deptacccrit = deptacccrit1.and(deptacccrit2);
                deptaccID = (Long) DBUtilities.getInstance().getResultObject("Department_Account", deptacccrit, "DEPARTMENT_ACCOUNTID");
            }
            TreeMap UDFtreemap = new TreeMap(new CompareImpl());
            // Edit and view modes of a linked account get field definitions together with stored
            // values. Every other case, such as adding an account, gets the bare definitions for
            // the department.
            if (deptaccID != null && custID != null && (mode != null && (mode.equals("edit") || mode.equals("view") || mode.equals("viewsubacc")))) {
                udfFields = ServiceDeskUtil.getInstance().getUDFWithValues("Customer_Fields", deptaccID.toString(), departmentID);
                System.out.println("udfFields.size() is " + udfFields.size());
            } else {
                udfFields = ServiceDeskUtil.getInstance().getUserDefinedFields("Customer_Fields", departmentID);
            }
            // View modes also get the values as a TreeMap ordered by CompareImpl for read-only
            // display. Each attribute is set only when it has entries.
            if (deptaccID != null && custID != null && (mode != null && (mode.equals("view") || mode.equals("viewsubacc")) && udfFields.size() > 0)) {
                UDFtreemap = ServiceDeskUtil.getInstance().getUDFColumValues("Customer_Fields", udfFields, deptaccID);
            }
            if (udfFields.size() > 0) {
                request.setAttribute("customerUDFProps", udfFields);
            }
            if (mode != null && (mode.equals("view") || mode.equals("viewsubacc")) && UDFtreemap.size() > 0) {
                request.setAttribute("UDFViewProp", UDFtreemap);
            }
            logger.log(Level.INFO, "UDFtreemap : {0}", UDFtreemap);
            logger.log(Level.INFO, "udfFields : {0}", udfFields);

            Vector globaludfFields = null;
            TreeMap globalUDFtreemap = new TreeMap(new CompareImpl());

            // GlobalAccount_Fields are defined for the `scpConfigDeptID` and keyed by the account
            // id itself. They therefore load even when the account has no link to the current
            // department.
            if (custID != null && (mode != null && (mode.equals("edit") || mode.equals("view") || mode.equals("viewsubacc")))) {
                globaludfFields = ServiceDeskUtil.getInstance().getUDFWithValues("GlobalAccount_Fields", custID, scpConfigDeptID);
                logger.log(Level.INFO, "globaludfFields.size() : {0}", globaludfFields.size());
            } else {
                globaludfFields = ServiceDeskUtil.getInstance().getUserDefinedFields("GlobalAccount_Fields", scpConfigDeptID);
            }
            if (custID != null && (mode != null && (mode.equals("view") || mode.equals("viewsubacc")) && globaludfFields.size() > 0)) {
                globalUDFtreemap = ServiceDeskUtil.getInstance().getUDFColumValues("GlobalAccount_Fields", globaludfFields, new Long(custID));
            }
            if (globaludfFields.size() > 0) {
                request.setAttribute("customerGlobalUDFProps", globaludfFields);
            }
            if (mode != null && (mode.equals("view") || mode.equals("viewsubacc")) && globalUDFtreemap.size() > 0) {
                request.setAttribute("globalUDFViewProp", globalUDFtreemap);
            }
            logger.log(Level.INFO, "globalUDFtreemap : {0}", globalUDFtreemap);
            logger.log(Level.INFO, "globaludfFields : {0}", globaludfFields);
        } catch (Exception e) {
            // Any failure while loading either field set ends the request on `customerPage` with
            // the field-list error message.
            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.additionalfield.userlisterror"), true);
            logger.log(Level.SEVERE, "Error while fetching the Account's User Defined fields : ", e);
            return mapping.findForward("customerPage");
        }

        // Industry, time zone, ownership, customer type and sales rep lists are each turned by
        // `getAsArrayList` into a request attribute for the form's choices. A failure in any one
        // of them ends the request on `customerPage` with that list's own message.
        try {
            Hashtable industry = custUtil.getIndustryValues();
            ServiceDeskUtil.getInstance().getAsArrayList(industry, request, "industryArrayList");
        } catch (DataAccessException dae) {
            Hashtable ht = new Hashtable();
            ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.industry.error"));
            AdminUtil.handleException(dae.getErrorCode(), request, ht);
            logger.log(Level.SEVERE, "Exception while fetching industry :" + dae);
            return mapping.findForward("customerPage");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching industry :" + e);
            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.industry.error"), true);
            return mapping.findForward("customerPage");
        }

        try {
            Hashtable timezone = custUtil.getTimeZoneValues();
            ServiceDeskUtil.getInstance().getAsArrayList(timezone, request, "timezoneArrayList");
        } catch (DataAccessException dae) {
            Hashtable ht = new Hashtable();
            ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.timezone.error"));
            AdminUtil.handleException(dae.getErrorCode(), request, ht);
            logger.log(Level.SEVERE, "Exception while fetching timezone :" + dae);
            return mapping.findForward("customerPage");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching timezone :" + e);
            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.timezone.error"), true);
            return mapping.findForward("customerPage");
        }

        try {
            Hashtable ownership = custUtil.getOwnershipValues();
            ServiceDeskUtil.getInstance().getAsArrayList(ownership, request, "ownershipArrayList");
        } catch (DataAccessException dae) {
            Hashtable ht = new Hashtable();
            ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.ownership.error"));
            AdminUtil.handleException(dae.getErrorCode(), request, ht);
            logger.log(Level.SEVERE, "Exception while fetching ownership :" + dae);
            return mapping.findForward("customerPage");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching ownership :" + e);
            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.ownership.error"), true);
            return mapping.findForward("customerPage");
        }
        // Customer types are read straight from CustomerType_Definition as id-to-name pairs, with
        // no criteria.
        try {
            Hashtable customerType = DBUtilities.getInstance().getKeyValueListAsHashtable("CustomerType_Definition", null, null, "CUSTOMERTYPE_ID", "CUSTOMERTYPE_NAME");
            logger.log(Level.INFO, "Printing customerType :: " + customerType);
            ServiceDeskUtil.getInstance().getAsArrayList(customerType, request, "customerTypeArrayList");
        } catch (DataAccessException dae) {
            Hashtable ht = new Hashtable();
            ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.accounttype.error"));
            AdminUtil.handleException(dae.getErrorCode(), request, ht);
            logger.log(Level.SEVERE, "Exception while fetching customer type :" + dae);
            return mapping.findForward("customerPage");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching customer type :" + e);
            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.accounttype.error"), true);
            return mapping.findForward("customerPage");
        }
        // With `from=suggest`, which the duplicate-name suggestion links carry, the account's
        // current manager is added to the sales rep list when the manager is not a DepartmentUser
        // of the current department. This lets the stored value still appear in the list. A null
        // department list leaves the manager out.
        try {
            Hashtable salesRep_hash = getAllAccountManager(departmentID);
            if ((from != null && "suggest".equals(from)) && (custID != null)) {
                Hashtable accManager = CustomersUtil.getInstance().getManagerNameForAccount(new Long(custID));
                Long managerid = (Long) accManager.get("ManagerId");
                String name = (String) accManager.get("ManagerName");
                if (managerid != null) {
                    Criteria man_crit = new Criteria(Column.getColumn("DepartmentUser", "USERID"), managerid, QueryConstants.EQUAL);
                    Vector man_deptID = DBUtilities.getInstance().getResultVector("DepartmentUser", man_crit, "DEPARTMENTID");
                    if (man_deptID != null && departmentID != null && !man_deptID.contains(departmentID)) {
                        salesRep_hash.put(managerid, name);
                    }
                }
            }

            logger.log(Level.INFO, "Printing salesRep :: " + salesRep_hash);
            ServiceDeskUtil.getInstance().getAsArrayList(salesRep_hash, request, "salesRepIDArrayList");
        } catch (DataAccessException dae) {
            Hashtable ht = new Hashtable();
            ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.salesrep.error"));
            AdminUtil.handleException(dae.getErrorCode(), request, ht);
            logger.log(Level.SEVERE, "Exception while fetching SalesRep :" + dae);
            return mapping.findForward("customerPage");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching SalesRep :" + e);
            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.salesrep.error"), true);
            return mapping.findForward("customerPage");
        }

        // The mode branches below need both an id and a mode. A request missing either one falls
        // to the button handling in the else branch.
        if (custID != null && mode != null) {
            // `makePrimary` deletes the account's SubAccount row so it stands alone, then
            // redirects to the former parent's view, or to the account's own view when it had no
            // parent. Delete failures are only logged. A null department gives a failure message
            // instead of the delete.
            if (mode.equals("makePrimary")) {
                logger.log(Level.INFO, "Setting Criteria for deleting in the SubAccount Table for particular subaccount");
                Criteria crit = new Criteria(Column.getColumn("SubAccount", "SUBACCOUNTID"), new Long(custID), QueryConstants.EQUAL);
                Long parentacc = (Long) DBUtilities.getInstance().getResultObject("SubAccount", crit, "PARENTACCOUNTID");
                logger.log(Level.INFO, "parentacc Test,{0}", parentacc);
                logger.log(Level.INFO, "Criteria is ,{0}", crit);
                if (crit != null) {
                    Long departmetID = ServiceDeskUtil.getInstance().getDepartmentID(request);
                    if (departmetID != null) {
                        try {
                            logger.log(Level.INFO, "Deleting Rows in SubAccount table in the Database");
                            // The rows are fetched into a DataObject, marked deleted there, and
                            // written back with `update`.
                            DataObject delDO1 = ResourcesUtil.getInstance().getPersistenceRemote().get("SubAccount", crit);
                            delDO1.deleteRows("SubAccount", crit);
                            ResourcesUtil.getInstance().getPersistenceRemote().update(delDO1);
                            if (parentacc != null) {
                                ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.view.make.account"));
                            }
                            logger.log(Level.INFO, "Associating Subaccount to the Department");
                        } catch (Exception e) {
                            logger.log(Level.INFO, "Error occured while Deleting in SubAccount table details {} .. ", e);
                        }
                    } else {
                        ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.add.failure.department.empty"), false);
                    }
                }
                ActionForward forward = mapping.findForward("ToView");
                String path = forward.getPath();
                logger.log(Level.INFO, " Action forward path : {0}", path);
                if (parentacc != null) {
                    path = path + "?id=" + parentacc + "&mode=view&from=makePrimary";
                } else {
                    path = path + "?id=" + custID + "&mode=view&from=makePrimary";
                }
                forward = new ActionForward(path);
                path = forward.getPath();
                logger.log(Level.INFO, " Action forward path : {0}", path);
                return forward;
            } else if (mode.equals("addsubacc")) {
                // `addsubacc` opens the add form for a sub-account: the form is cleared and the
                // account count checked. A false count result only adds the license message and
                // the page is still shown. An exception during the check leaves `canAdd` true.
                custUtil.setFormValuesNull(f);
                boolean canAdd = true;
                try {
                    canAdd = custUtil.checkAccountsCount();
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception occured while fetching the Account count {0}", e);
                }
                logger.log(Level.INFO, "Can I add more Accounts?", canAdd);
                if (!canAdd) {
                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.license.error"), false);
                }
                return mapping.findForward("customerPage");
            }

            // `edit` fills the form from the database and adds the department's field values, the
            // product list for the current department, the attachments and the detail hash. Each
            // failure type gets its own message, and the page is `customerPage` either way.
            if (mode.equals("edit")) {
                Hashtable viewCustomerForm = new Hashtable();

                try {
                    Criteria deptacccrit1 = new Criteria(Column.getColumn("Department_Account", "ACCOUNTID"), new Long(custID), QueryConstants.EQUAL);
                    Criteria deptacccrit2 = new Criteria(Column.getColumn("Department_Account", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
                    Criteria deptacccrit = deptacccrit1.and(deptacccrit2);
                    // `deptaccID` is null when the account is not linked to the current
                    // department, and it is passed on to the field lookup as is.
                    Long deptaccID = (Long) DBUtilities.getInstance().getResultObject("Department_Account", deptacccrit, "DEPARTMENT_ACCOUNTID");

                    viewCustomerForm = setCustomerDetailsInForm(request, new Long(custID), form);
                    Vector udfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("Customer_Fields", departmentID);
                    if (udfVector.size() > 0) {
                        TreeMap map = ServiceDeskUtil.getInstance().getUDFColumValues("Customer_Fields", udfVector, deptaccID);
                        logger.log(Level.FINE, "Going to set the customer UDF in attribute : {0}", map);
                        request.setAttribute("viewCustUDF", map);
                    }
                    request.setAttribute("id", custID);
                    CVTableModel prodModel = SelectQueryUtil.getInstance().getCustomerProductCVModel(new Long(custID), departmentID);
                    request.setAttribute("PRODUCT_MODEL", prodModel);
                    request.setAttribute("CUSTOMER_DET_HASH", viewCustomerForm);

                    // Attachments are looked up by the Customer module name and the account id,
                    // and are shown on the form page.
                    Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("Customer", new Long(custID));
                    request.setAttribute("attDetails", attDetails);

                } catch (ServiceDeskException sde) {
                    Hashtable ht = new Hashtable();
                    ht.put("ER_NO_DATA_EXISTS", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.notexist.errormsg"));
                    ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.fetching.details.errmsg"));
                    AdminUtil.handleException(sde.getErrorCode(), request, ht);
                    logger.log(Level.SEVERE, "Exception while fetching the Customer details ", sde);
                } catch (DataAccessException dae) {
                    Hashtable ht = new Hashtable();
                    ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.fetching.details.errmsg"));
                    AdminUtil.handleException(dae.getErrorCode(), request, ht);
                    logger.log(Level.SEVERE, "Exception while fetching the Customer details ", dae);
                } catch (Exception e) {
                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.accountdetailsfetch.error"), true);
                    logger.log(Level.SEVERE, " Exception while trying to get the Customer details : ", e);
                }
                return mapping.findForward("customerPage");
            } else if (mode.equals("delete")) {
                // `deleteCustomer` reports the deleted account's parent under `parent_id`. With
                // parent 10, the redirect is `?id=10&mode=view&from=delete` on the `ToView` path.
                // With no parent, the whole path is replaced by `/CustomerListView.do`.
                HashMap data = custUtil.deleteCustomer(new String[]{custID}, request);
                Long parentId = (Long) data.get("parent_id");
                ActionForward forward = mapping.findForward("ToView");
                String path = forward.getPath();
                logger.log(Level.INFO, " Action forward path : {0}", path);
                path = path + "?id=" + parentId + "&mode=view&from=delete";
                if (parentId == null) {

                    path = "/CustomerListView.do";
                }
                forward = new ActionForward(path);
                path = forward.getPath();
                logger.log(Level.INFO, " Action forward path : {0}", path);
                return forward;
            } else if (mode.equals("view") || mode.equals("viewsubacc")) {

                // Builds the read-only view. Each part sits in its own try, so a failing part is
                // logged while the other parts and the final forward still run.
                try {
                    setAccountViews(request);
                    if (mode.equals("view")) {
                        logger.log(Level.INFO, "inside mode view");
                        String custProdId = request.getParameter("custProdId");
                        System.out.println("custProdId : " + custProdId);
                        String action = request.getParameter("action");
                        System.out.println("action :: " + action);
                        // `action=delPage` removes one Customer_Product row and needs
                        // `DeleteProducts`. The owning account id is read from the row before the
                        // delete, so the search index entry for that account can be updated
                        // afterwards. An id with no row makes `elementAt(0)` throw, and the
                        // failure message is shown.
                        if (action != null && action.equals("delPage")) {
                            if (!SDAuthorizationUtil.getInstance().isUserPermitted(request, "DeleteProducts")) {
                                return mapping.findForward("AuthError");
                            }
                            try {
                                Column col = Column.getColumn("Customer_Product", "CUSTOMER_PRODUCT_ID");
                                Criteria ct = new Criteria(col, custProdId, QueryConstants.EQUAL);
                                System.out.println("ct of customer_product from del page :: " + ct);
                                Vector custProdVec = DBUtilities.getInstance().getResultAsVectorOfHashtable("Customer_Product", ct);
                                Hashtable cphash = (Hashtable) custProdVec.elementAt(0);
                                Long customer_id = (Long) cphash.get("CUSTOMER_ID");
                                ResourcesUtil.getInstance().getPersistenceRemote().delete(ct);
                                ServiceDeskUtil.getInstance().enterIndexDetails("Customer", "Account_Product", "Update", customer_id, departmentID);
                                ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.viewaccounts.product.deleted.sucess"));
                            } catch (Exception e) {
                                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.viewaccounts.product.deleted.failure"), true);
                                logger.log(Level.SEVERE, " Eception while deleting the product details : ", e);
                            }

                        }

                        // The account is recorded in the user's recent items under the same
                        // Account or SubAccount type that the early view check deletes.
                        ServiceDeskUtil.getInstance().updateRecentItemsList(new Long(custID), "Account", request, departmentID);
                    }
                    if (mode.equals("viewsubacc")) {
                        ServiceDeskUtil.getInstance().updateRecentItemsList(new Long(custID), "SubAccount", request, departmentID);
                    }
                    // `hht` holds the details loaded by the view check at the start. The stored
                    // industry and time zone ids are looked up in the id-to-name tables and stored
                    // under INDUSTRY and TIMEZONE, with `-` when the account has no id.
                    if (hht != null) {
                        Hashtable industry = custUtil.getIndustryValues();
                        String Indus = "-";
                        if ((hht != null && hht.get("CINDUSTRY") != null) && industry != null) {
                            Indus = ((String) industry.get(new Long((String) hht.get("CINDUSTRY"))));
                        }
                        hht.put("INDUSTRY", Indus);

                        Hashtable timezone = custUtil.getTimeZoneValues();
                        String TimeZ = "-";
                        if ((hht != null && hht.get("CTIMEZONE") != null) && timezone != null) {
                            TimeZ = ((String) timezone.get(new Long((String) hht.get("CTIMEZONE"))));
                        }
                        hht.put("TIMEZONE", TimeZ);
                        request.setAttribute("ViewHash", hht);
                    } else {
                        request.setAttribute("ViewHash", hht);
                    }
                    Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("Customer", new Long(custID));
                    request.setAttribute("attDetails", attDetails);
                } catch (Exception e) {
                    logger.log(Level.INFO, " Exception while trying to get the customers data for view form." + e);
                    e.printStackTrace();
                }
                try {
                    // `forwardedFrom` is set to `CustomerPreview&&` plus the id, the same key
                    // `setCVToRequest` uses for the contact list. A request that arrives carrying
                    // this attribute goes straight to the list page through the check near the top
                    // of `execute`.
                    String forward = "CustomerPreview&&" + custID;
                    request.setAttribute("forwardedFrom", forward);
                    logger.log(Level.INFO, " Attribute value for contact query >>>>{0}", forward);
                } catch (Exception e) {
                    logger.log(Level.INFO, " Exception while trying to get the Contact details  for Customer view form." + e);
                }
                try {
                    // Loads the recent requests of the account in the current department, with the
                    // list-view range applied to the model.
                    CVTableModelImpl accRequectModel = CustomersUtil.getInstance().getAccRecentRequestModel(new Long(custID), departmentID);
                    request.setAttribute("ACCOUNTREQUEST_MODEL", accRequectModel);
                    AdminUtil.setListViewRange(request, accRequectModel);
                } catch (Exception e) {
                    logger.log(Level.INFO, " Exception while trying to get the Request details  for Customer view form.{0}", e);
                }

                try {
                    // Tasks and events are each wrapped in a table keyed by the account id, and
                    // each is published only when its model has entries.
                    Hashtable hashForActTask = new Hashtable();
                    Hashtable hashForActEvent = new Hashtable();
                    LinkedHashMap linkedHashMap = ActivityUtil.getInstance().getActivityViewModel(request, new Long(custID), departmentID, "Tasks", "Account");
                    hashForActTask.put(new Long(custID), linkedHashMap);
                    if (!linkedHashMap.isEmpty()) {
                        request.setAttribute("TaskListView", hashForActTask);
                    }
                    linkedHashMap = ActivityUtil.getInstance().getActivityViewModel(request, new Long(custID), departmentID, "Events", "Account");
                    hashForActEvent.put(new Long(custID), linkedHashMap);
                    if (!linkedHashMap.isEmpty()) {
                        request.setAttribute("EventListView", hashForActEvent);
                    }
                } catch (Exception e) {
                    logger.log(Level.INFO, " Exception while trying to get the Activity details  for Customer view form.{0}", e);
                }

                if (mode.equals("view")) {
                    // `popAccountDetails` asks for the short account popup; with `fromSearch` the
                    // search result page is used instead. Both return before products, contracts
                    // and advisories are loaded.
                    if (popAccountDetails != null) {
                        logger.log(Level.INFO, "inside popaccdet not ");
                        logger.log(Level.INFO, "Inside popAccountDetails return");
                        if (request.getParameter("fromSearch") != null) {
                            logger.log(Level.INFO, "returning viewAccountDetailsPage");
                            return mapping.findForward("viewAccountDetailsPage");
                        }
                        return mapping.findForward("popAccountDetails");
                    }
                    try {
                        // `viewProducts=all` uses the product model overload without a department
                        // id. Otherwise the product list is built for the current department only.
                        String viewProducts = request.getParameter("viewProducts");
                        if (viewProducts != null && viewProducts.equals("all")) {
                            CVTableModelImpl prodModel = (CVTableModelImpl) SelectQueryUtil.getInstance().getCustomerProductCVModel(new Long(custID));
                            request.setAttribute("PRODUCT_MODEL", prodModel);
                            AdminUtil.getInstance().setListViewRange(request, prodModel);
                        } else {
                            CVTableModelImpl prodModel = (CVTableModelImpl) SelectQueryUtil.getInstance().getCustomerProductCVModel(new Long(custID), departmentID);
                            request.setAttribute("PRODUCT_MODEL", prodModel);
                            AdminUtil.getInstance().setListViewRange(request, prodModel);
                        }

                        // Only the exact value `true` shows all contracts. Any other value, or no
                        // parameter, gives FALSE.
                        Boolean isShowAllContract = "true".equals(request.getParameter("showAllContracts")) ? Boolean.TRUE : Boolean.FALSE;
                        CVTableModelImpl contractModel = (CVTableModelImpl) SelectQueryUtil.getInstance().getAccountContractModel(new Long(custID), departmentID, isShowAllContract);
                        request.setAttribute("CONTRACT_MODEL", contractModel);
                        AdminUtil.getInstance().setListViewRange(request, contractModel);

                        CVTableModelImpl advisoryModel = (CVTableModelImpl) SelectQueryUtil.getInstance().getAccountAdvisoryModel(new Long(custID));
                        request.setAttribute("ADVISORY_MODEL", advisoryModel);
                        AdminUtil.getInstance().setListViewRange(request, advisoryModel);
                    } catch (Exception e) {
                        logger.log(Level.INFO, " Exception while trying to get the Product details  for Customer view form.{0}", e);
                    }
                    return mapping.findForward("customerViewPage");
                } else {
                    return mapping.findForward("customerViewPage");
                }
            }
        } else {
            // Without an id or mode, the submitted buttons decide. Add runs in one transaction:
            // the account and its attachments are written together, so an attachment failure rolls
            // the new account back too.
            if (addButton != null || addAndAddNew != null) {
                logger.log(Level.INFO, "In add or addnew");
                if (addAndAddNew != null) {
                    divToShow = "detView";
                }
                try {
                    DataObject addDO = null;
                    logger.log(Level.INFO, " Inside addButton mode." + mode);
                    Long departmetID = ServiceDeskUtil.getInstance().getDepartmentID(request);
                    if (departmetID != null) {
                        ResourcesUtil.getInstance().getUserTransaction().begin();
                        addDO = custUtil.addCustomerDetails(f, departmetID);
                        // A null result from `addCustomerDetails` is reported with the license
                        // error message. The open transaction is committed to end it before the
                        // page is shown.
                        if (addDO == null) {
                            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.license.error"), false);
                            ResourcesUtil.getInstance().getUserTransaction().commit();
                            return mapping.findForward("customerPage");
                        }

                        // The new account's ORG_ID and CREATEDTIME come from the AaaOrganization
                        // row of the returned DataObject, and attachments are stored against them.
                        Long id = (Long) addDO.getFirstValue("AaaOrganization", "ORG_ID");
                        AttachmentUtil.getInstance().addAttachments(attachments, attSize, "Customer", (Long) request.getSession().getAttribute("userID"), id, ((Long) addDO.getFirstValue("AaaOrganization", "CREATEDTIME")).longValue());
                        ResourcesUtil.getInstance().getUserTransaction().commit();
                        ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.addsuccessmsg"));
                        custUtil.setFormValuesNull(f);
                        ActionForward forward = mapping.findForward("ToView");
                        String path = forward.getPath();
                        logger.log(Level.INFO, " Action forward path : {0}", path);

                        // A non-empty `masterAccountID` on the form makes the redirect open the
                        // new account in `viewsubacc` mode instead of `view`.
                        if (masterAccountID != null && !masterAccountID.equals("")) {
                            path = path + "?id=" + id + "&mode=viewsubacc&from=Add";
                        } else {
                            path = path + "?id=" + id + "&mode=view&from=Add";
                        }
                        forward = new ActionForward(path);
                        path = forward.getPath();
                        logger.log(Level.INFO, " Action forward path : {0}", path);
                        return forward;
                    } else {
                        ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.add.failure.department.empty"), false);
                        return mapping.findForward("customerPage");
                    }
                } catch (DataAccessException dae) {
                    // Known error codes map to specific messages for duplicate names, missing
                    // references and missing mandatory values. After any failure, the add button
                    // flags are cleared and the form page is shown again.
                    ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Account.");
                    Hashtable ht = new Hashtable();
                    ht.put("ER_DUP_ENTRY", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.sameaccount.name.errmsg"));
                    ht.put("ER_NO_REFERENCED_ROW", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.dependancy.notexist.errmsg"));
                    ht.put("ER_BAD_NULL_ERROR", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.mandatory.null.errmsg"));
                    ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.addnew.errmsg"));
                    AdminUtil.handleException(dae.getErrorCode(), request, ht);
                    logger.log(Level.SEVERE, "Exception while adding the customer details ", dae);
                    divToShow = "detView";
                } catch (Exception e) {
                    ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Account.");
                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.add.errormsg"), true);
                    logger.log(Level.SEVERE, " Exception while adding the customer details : ", e);
                    divToShow = "detView";
                }
                f.setAddButton(null);
                f.setAddAndAddNew(null);
                return mapping.findForward("customerPage");
            } else if (cancel != null) {
                // Cancel clears its flag and all form values, then returns the list page without
                // touching the database.
                f.setCancel(null);
                custUtil.setFormValuesNull(f);
                divToShow = "detView";
                return mapping.findForward("customerListViewPage");
            } else {
                // `updateCustomerDetails` saves the account. On success it continues past the try
                // to reload the account into the form and forward to `showCustomerDetailsPage`.
                // Each failure rolls back and returns `customerPage`, keeping the id as a request
                // attribute.
                if (updateCustomerDetails != null) {
                    logger.log(Level.INFO, "Inside updateCustomerDetails......" + custID);
                    DataObject updtDO = null;
                    try {
                        String customerName = null;
                        ResourcesUtil.getInstance().getUserTransaction().begin();
                        updtDO = custUtil.saveCustomerDetails(f, custID, departmentID);
                        // The `org` NAME is read only when the saved DataObject has that table,
                        // and it is used only for logging here.
                        if (updtDO.isEmpty() == false && updtDO.containsTable("org")) {
                            customerName = (String) updtDO.getFirstValue("org", "NAME");
                            logger.log(Level.INFO, " Inside if loop CustomerName : {0}", customerName);
                        }
                        AttachmentUtil.getInstance().addAttachments(attachments, attSize, "Customer", (Long) request.getSession().getAttribute("userID"), (Long) updtDO.getFirstValue("org", "ORG_ID"), ((Long) updtDO.getFirstValue("org", "CREATEDTIME")).longValue());
                        ResourcesUtil.getInstance().getUserTransaction().commit();
                        ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.updatesuccessmsg"));
                        custUtil.setFormValuesNull(f);
                        ActionForward forward = mapping.findForward("ToView");
                        String path = forward.getPath();
                        logger.log(Level.FINE, " Action forward path : {0}", path);

                        Criteria suba = new Criteria(Column.getColumn("SubAccount", "SUBACCOUNTID"), custID, QueryConstants.EQUAL);
                        Long issubacc = (Long) DBUtilities.getInstance().getResultObject("SubAccount", suba, "SUBACCOUNTID");
                        if (issubacc != null) {
                            path = path + "?id=" + custID + "&mode=viewsubacc&from=Update";
                        } else {
                            path = path + "?id=" + custID + "&mode=view&from=Update";
                        }
                        forward = new ActionForward(path);
                        path = forward.getPath();
                        logger.log(Level.INFO, " Action forward path : {0}", path);
                    } catch (ServiceDeskException sde) {
                        // A `ServiceDeskException` carries an error code just like a data access
                        // error. `ER_NO_DATA_EXISTS` gets the account-not-found message.
                        ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Account.");
                        Hashtable ht = new Hashtable();
                        ht.put("ER_NO_DATA_EXISTS", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.notexist.errormsg"));
                        ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.save.errormsg"));
                        AdminUtil.handleException(sde.getErrorCode(), request, ht);
                        logger.log(Level.SEVERE, "Exception while saving the customer details.", sde);
                        request.setAttribute("id", custID);
                        divToShow = "detView";
                        return mapping.findForward("customerPage");
                    } catch (DataAccessException dae) {
                        ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Account.");
                        Hashtable ht = new Hashtable();
                        ht.put("ER_DUP_ENTRY", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.sameaccount.name.errmsg"));
                        ht.put("ER_NO_REFERENCED_ROW", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.dependency.modify.errmsg"));
                        ht.put("ER_BAD_NULL_ERROR", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.mandatory.update.errmsg"));
                        ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.save.errormsg"));
                        AdminUtil.handleException(dae.getErrorCode(), request, ht);
                        logger.log(Level.SEVERE, "Exception while saving the customer details ", dae);
                        request.setAttribute("id", custID);
                        divToShow = "detView";
                        return mapping.findForward("customerPage");
                    } catch (Exception e) {
                        ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Account.");
                        ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.save.errormsg"), true);
                        logger.log(Level.SEVERE, " Exception while saving the customer details : ", e);
                        request.setAttribute("id", custID);
                        divToShow = "detView";
                        return mapping.findForward("customerPage");
                    }
                    // Re-reads the saved account so the detail page shows stored values, including
                    // the department's Customer_Fields values keyed by the department link.
                    Hashtable viewCustomerForm = new Hashtable();
                    try {
                        Criteria deptacccrit1 = new Criteria(Column.getColumn("Department_Account", "ACCOUNTID"), new Long(custID), QueryConstants.EQUAL);
                        Criteria deptacccrit2 = new Criteria(Column.getColumn("Department_Account", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
                        Criteria deptacccrit = deptacccrit1.and(deptacccrit2);
                        Long deptaccID = (Long) DBUtilities.getInstance().getResultObject("Department_Account", deptacccrit, "DEPARTMENT_ACCOUNTID");

                        viewCustomerForm = setCustomerDetailsInForm(request, new Long(custID), form);
                        Vector udfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("Customer_Fields", departmentID);
                        if (udfVector.size() > 0) {
                            TreeMap map = ServiceDeskUtil.getInstance().getUDFColumValues("Customer_Fields", udfVector, deptaccID);
                            logger.log(Level.FINE, "Going to set the customer UDF in attribute : {0}", map);
                            request.setAttribute("viewCustUDF", map);
                        }
                        request.setAttribute("id", custID);
                        divToShow = "detView";
                    } catch (ServiceDeskException sde) {
                        Hashtable ht = new Hashtable();
                        ht.put("ER_NO_DATA_EXISTS", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.user.notexist.errormsg"));
                        ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.fetching.details.errmsg"));
                        AdminUtil.handleException(sde.getErrorCode(), request, ht);
                        logger.log(Level.SEVERE, "Exception while fetching the Account details ", sde);
                        return mapping.findForward("customerPage");
                    } catch (DataAccessException dae) {
                        Hashtable ht = new Hashtable();
                        ht.put("ER_DUP_ENTRY", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.sameaccount.name.errmsg"));
                        ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.fetching.details.errmsg"));
                        AdminUtil.handleException(dae.getErrorCode(), request, ht);
                        logger.log(Level.SEVERE, "Exception while fetching the Customer details ", dae);
                        return mapping.findForward("customerPage");
                    } catch (Exception e) {
                        ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.fetching.detailerrormsg"), true);
                        logger.log(Level.SEVERE, " Exception while trying to get the Customer details : ", e);
                        return mapping.findForward("customerPage");
                    }
                    // `customerDetails` carries the reloaded hash to `showCustomerDetailsPage`,
                    // and the `updateCustomerDetails` flag is cleared on the form.
                    request.setAttribute("id", custID);
                    request.setAttribute("customerDetails", viewCustomerForm);
                    f.setUpdateCustomerDetails(null);
                    return mapping.findForward("showCustomerDetailsPage");
                } else if (updateButton != null || updateAndAddNew != null) {
                    // Update: the current name is exposed as `customerName`, and the sub-account
                    // check is done before the transaction. The save, attachments, sales rep
                    // import and audit log all run inside the transaction, so a failure in any of
                    // them rolls back the save.
                    HashMap updateAccDetails = new HashMap();
                    ArrayList updateDetails = new ArrayList();
                    logger.log(Level.INFO, "update button not null" + custID);
                    if (updateAndAddNew != null) {
                        divToShow = "detView";
                    }
                    DataObject updtDO = null;
                    try {
                        String custName = null;
                        // `getCustomerDO` reads the stored record before the save, so the name
                        // exposed to the page is the one from before this update.
                        DataObject custDO = custUtil.getCustomerDO(new Long(custID));
                        if (custDO.isEmpty() == false && custDO.containsTable("org")) {
                            request.setAttribute("customerName", custDO.getFirstValue("org", "NAME"));
                        }
                        Criteria suba = new Criteria(Column.getColumn("SubAccount", "SUBACCOUNTID"), custID, QueryConstants.EQUAL);
                        Long issubacc = (Long) DBUtilities.getInstance().getResultObject("SubAccount", suba, "SUBACCOUNTID");
                        // The transaction starts only after the read-only lookups, so they stay
                        // outside the rollback.
                        ResourcesUtil.getInstance().getUserTransaction().begin();
                        updtDO = custUtil.saveCustomerDetails(f, custID, departmentID);
                        // Attachments are added only when the save returned an `org` row, because
                        // their owner id and time come from it. Otherwise `custName` stays null
                        // and is logged as such.
                        if (updtDO.isEmpty() == false && updtDO.containsTable("org")) {
                            custName = (String) updtDO.getFirstValue("org", "NAME");
                            AttachmentUtil.getInstance().addAttachments(attachments, attSize, "Customer", (Long) request.getSession().getAttribute("userID"), (Long) updtDO.getFirstValue("org", "ORG_ID"), ((Long) updtDO.getFirstValue("org", "CREATEDTIME")).longValue());
                        }
                        updateAccDetails.put(custID, custName);
                        updateDetails.add(updateAccDetails);
                        // `importRelatedSalesRep` runs for the saved account in the current
                        // department, inside the same transaction as the save.
                        CustomersUtil.getInstance().importRelatedSalesRep(new Long(custID), departmentID);

                        CustomersUtil.getInstance().logAccDetails(updateDetails, 2);
                        ResourcesUtil.getInstance().getUserTransaction().commit();
                        ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.updatesuccessmsg"));
                        custUtil.setFormValuesNull(f);
                        ActionForward forward = mapping.findForward("ToView");
                        String path = forward.getPath();
                        logger.log(Level.INFO, " Action forward path : {0}", path);
                        if (issubacc != null) {
                            path = path + "?id=" + custID + "&mode=viewsubacc&from=Update";
                        } else {
                            path = path + "?id=" + custID + "&mode=view&from=Update";
                        }
                        forward = new ActionForward(path);
                        path = forward.getPath();
                        logger.log(Level.INFO, " Action forward path : {0}", path);
                        return forward;
                    } catch (DataAccessException dae) {
                        ServiceDeskUtil.rollback("Exception while rolling back transaction, update Account.");
                        Hashtable ht = new Hashtable();
                        ht.put("ER_DUP_ENTRY", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.sameaccount.name.errmsg"));
                        ht.put("ER_NO_REFERENCED_ROW", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.dependency.update.notexist.errmsg"));
                        ht.put("ER_BAD_NULL_ERROR", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.mandatory.null.errmsg"));
                        ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.update.errmsg"));
                        AdminUtil.handleException(dae.getErrorCode(), request, ht);
                        logger.log(Level.SEVERE, "Exception while updating the customer details ", dae);
                        divToShow = "detView";
                    } catch (Exception e) {
                        ServiceDeskUtil.rollback("Exception while rolling back transaction, update Account.");
                        ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.update.errormsg"), true);
                        logger.log(Level.SEVERE, " Exception while updating the customer details : ", e);
                        divToShow = "detView";
                    }
                    logger.exiting("UserAdminUtil", "saveUserDetails", updtDO);
                    f.setUpdateButton(null);
                    f.setUpdateAndAddNew(null);
                    return mapping.findForward("customerPage");
                } else if (saveAdvisory != null) {
                    // `saveAdvisory`: an `editAdvisory` value of `edit` updates the advisory named
                    // by `editAdvisoryID`; anything else adds a new one owned by the session user.
                    // The redirect always uses `mode=view` and `from=AddAdvisory`, which clears
                    // the advisory fields on arrival.
                    String editAdvisory = f.getEditAdvisory();
                    logger.log(Level.INFO, "SAVE parameters editAdvisory :::::::::" + editAdvisory);
                    if (editAdvisory != null && editAdvisory != "" && editAdvisory.equals("edit")) {
                        try {
                            updateAdvisoryDetails(f, custID);
                            ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.viewaccounts.advisory.update.sucess"));
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, "Exception occurred while deleting User Details.{0}", e);
                            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.viewaccounts.advisory.update.failure"), true);
                        }
                    } else {
                        try {
                            Long userID = (Long) request.getSession().getAttribute("userID");
                            addAdvisoryDetails(f, custID, userID);

                            ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.viewaccounts.advisory.add.sucess"));
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, "Exception occurred while deleting User Details.{0}", e);
                            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.viewaccounts.advisory.add.failure"), true);
                        }
                    }

                    ActionForward forward = mapping.findForward("ToView");
                    String path = forward.getPath();
                    logger.log(Level.INFO, " Action forward path : {0}", path);
                    path = path + "?id=" + custID + "&mode=view&from=AddAdvisory";
                    forward = new ActionForward(path);
                    path = forward.getPath();
                    logger.log(Level.INFO, " Action forward path : {0}", path);
                    return forward;
                } else if (saveContact != null) {
                    // Both contact helpers catch and report their own errors and clear the contact
                    // fields, so this branch goes on to the redirect. `from=AddContact` clears the
                    // fields again on arrival.
                    String editContact = f.getEditContact();
                    logger.log(Level.INFO, "SAVE parameters editContact :::::::::" + editContact);
                    if (editContact != null && editContact != "" && editContact.equals("edit")) {
                        updateContactDetails(f, custID, request);
                    } else {
                        addContactDetails(f, custID, request);
                    }
                    Criteria suba = new Criteria(Column.getColumn("SubAccount", "SUBACCOUNTID"), new Long(custID), QueryConstants.EQUAL);
                    Long issubacc = (Long) DBUtilities.getInstance().getResultObject("SubAccount", suba, "SUBACCOUNTID");

                    ActionForward forward = mapping.findForward("ToView");
                    String path = forward.getPath();
                    logger.log(Level.INFO, " Action forward path : {0}", path);
                    if (issubacc != null) {
                        path = path + "?id=" + custID + "&mode=viewsubacc&from=AddContact";
                    } else {
                        path = path + "?id=" + custID + "&mode=view&from=AddContact";
                    }
                    forward = new ActionForward(path);
                    path = forward.getPath();
                    logger.log(Level.INFO, " Action forward path : {0}", path);
                    return forward;
                } else {
                    // With no button pressed, a blank add form is opened after the account count
                    // check, or the bulk edit page when `bulkEdit` is sent.
                    custUtil.setFormValuesNull(f);
                    boolean canAdd = true;
                    try {
                        canAdd = custUtil.checkAccountsCount();
                    } catch (Exception e) {
                        logger.log(Level.INFO, "Exception occured while fetching the Account count {0}", e);
                    }
                    logger.log(Level.INFO, "Can I add more Accounts?", canAdd);
                    if (!canAdd) {
                        ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.license.error"), false);
                    }
                    if (request.getParameter("bulkEdit") != null) {
                        return mapping.findForward("customerBulkEditPage");
                    } else {
                        return mapping.findForward("customerPage");
                    }
                }
            }
        }
        // Reached only when an id and a mode are both given but the mode matches none of the
        // values handled above.
        return mapping.findForward("customerListViewPage");
    }

    /**
     * Clears every contact field, including the `saveContact` and `editContact` values that select
     * the contact branch in `execute`.
     */
    public void resetContactDetails(ActionForm f) throws Exception {
        CustomersForm form = (CustomersForm) f;
        form.setContactName(null);
        form.setContactEmail(null);
        form.setContactPhone(null);
        form.setContactJobTitle(null);
        form.setIsAdminContact(null);
        form.setContactUserName(null);
        form.setContactUserPwd(null);
        form.setContactConfirmUserPwd(null);
        form.setSaveContact(null);
        form.setEditContact(null);
        form.setEditContactID(null);
    }
    
    /**
     * Clears the advisory fields together with the `saveAdvisory` and `editAdvisory` values that
     * select the advisory branch in `execute`.
     */
    public void resetAdvisoryDetails(ActionForm f) throws Exception {
        CustomersForm form = (CustomersForm) f;
        form.setAdvisory(null);
        form.setIsEnabled(null);
        form.setEditAdvisoryID(null);
        form.setEditAdvisory(null);
        form.setSaveAdvisory(null);
    }

    /**
     * The inner try holds the transaction: rows are added and related accounts imported, then
     * committed. Any exception rolls back and is rethrown to the outer catches, which turn it into
     * a message. The success message and the login mail follow only a commit, and the contact
     * fields are cleared in every case.
     */
    public void addContactDetails(ActionForm f, String custID, HttpServletRequest request) throws Exception {
        CustomersForm form = (CustomersForm) f;
        DataObject addUserDO = null;
        try {
            try{
            Long departmetID = ServiceDeskUtil.getInstance().getDepartmentID(request);
            ResourcesUtil.getInstance().getUserTransaction().begin();
            addUserDO = addContactUserDetails(form, custID,departmetID);
            if (addUserDO != null) {
                Long id = (Long) addUserDO.getFirstValue("AaaUser", "USER_ID");
                // The account now stored for the new user is passed as the old account, with this
                // account as the new one.
                Long oldAccID = CustomersUtil.getInstance().getCustomerID(id);
                Long newAccID = new Long(custID);
                CustomersUtil.getInstance().importRelatedAccounts(oldAccID, newAccID, id, departmetID);
            }
            ResourcesUtil.getInstance().getUserTransaction().commit();
            }catch (Exception e) {
            ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Requester.");
            throw e;
               }
            ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.RequesterDefAction.success.add"));
            Long id = (Long) addUserDO.getFirstValue("AaaUser", "USER_ID");
            // The mail is sent only when the notification is enabled both by this check, which has
            // no department, and by `sendMail`'s check for the current department.
            if (NotificationStringParser.getInstance().isNotificationEnabled("EMail_Requester_On_Login_Info")) {
                sendMail(id, request, form);
            }
           
        } catch (DataAccessException dae) {
            Hashtable ht = new Hashtable();
            ht.put("ER_DUP_ENTRY", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.technician.addtechnician.failure.duplicatelogin"));
            ht.put("ER_NO_REFERENCED_ROW", "One of the value with which the Requester is added depends on another Object which does not exist. Hence cannot add this Contact.");
            ht.put("ER_BAD_NULL_ERROR", "One of the value for the Requester which is mandatory is set as NULL.  Hence cannot add this Requester.");
            ht.put("Default_Message", "Error while adding the Requester Details");
            AdminUtil.handleException(dae.getErrorCode(), request, ht);
            logger.log(Level.SEVERE, "Exception while adding the requester details ", dae);
        } catch (Exception e) {
            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.RequesterDefAction.failure.addRequesterDetail"), true);
            logger.log(Level.SEVERE, " Exception while adding the requester details : ", e);
        }
        resetContactDetails(form);
    }

    /**
     * The contact's previous account is read before `updateContactUserDetails` re-points its
     * Customer_Requester row, so `importRelatedAccounts` gets the old and new accounts. Errors
     * roll back, are rethrown to the outer catches and become messages. The fields are cleared in
     * every case.
     */
    public void updateContactDetails(ActionForm f, String custID, HttpServletRequest request) throws Exception {

        CustomersForm form = (CustomersForm) f;
        String contactuserID = form.getEditContactID();
        DataObject updtDO = null;
        try {
            try{
            Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
            Long oldAccID = CustomersUtil.getInstance().getCustomerID(new Long(form.getEditContactID()));
            Long newAccID = new Long(custID);
            ResourcesUtil.getInstance().getUserTransaction().begin();
            updtDO = updateContactUserDetails(form, custID ,departmentID, request);
            if (updtDO.isEmpty() == false && updtDO.containsTable("AaaUser")) {
                Long id = (Long) updtDO.getFirstValue("AaaUser", "USER_ID");
                CustomersUtil.getInstance().importRelatedAccounts(oldAccID, newAccID, id, departmentID);
            }
            ResourcesUtil.getInstance().getUserTransaction().commit();
            }catch (Exception e) {
            ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Requester.");
            throw e;
               }
            ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.RequesterDefAction.success.update"));
            // As in `addContactDetails`, the mail also depends on `sendMail`'s per-department
            // check. It is addressed by the contact id taken from the form.
            if (NotificationStringParser.getInstance().isNotificationEnabled("EMail_Requester_On_Login_Info")) {
                sendMail(new Long(contactuserID), request, form);
            }
        } catch (ServiceDeskException sde) {
            Hashtable ht = new Hashtable();
            ht.put("ER_NO_DATA_EXISTS", "The Requester does not exists in the system.  Probably it could have been deleted. Click on Save, if you wish to add the requester again.");
            ht.put("Default_Message", "Error while saving the Requester Details.");
            AdminUtil.handleException(sde.getErrorCode(), request, ht);
            logger.log(Level.SEVERE, "Exception while saving the requester details.", sde);
        } catch (DataAccessException dae) {
            Hashtable ht = new Hashtable();
            ht.put("ER_DUP_ENTRY", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.technician.addtechnician.failure.duplicatelogin"));
            ht.put("ER_NO_REFERENCED_ROW", "One of the value with which the Requester is modified depends on another Object which does not exist. Hence cannot modify this Requester Details.");
            ht.put("ER_BAD_NULL_ERROR", "One of the value for the Requester which is mandatory is set as NULL.  Hence cannot update this Requester.");
            ht.put("Default_Message", "Error while saving the Requester Details");
            AdminUtil.handleException(dae.getErrorCode(), request, ht);
            logger.log(Level.SEVERE, "Exception while saving the requester details ", dae);
        } catch (Exception e) {
            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.RequesterDefAction.failure.savingRequesterDetail"), true);
            logger.log(Level.SEVERE, " Exception while saving the requester details : ", e);
        }
        resetContactDetails(form);
    }

    /**
     * Adds one AccountAdvisory row for the account. `isEnabled` is true only for a
     * case-insensitive `true` string, and false for anything else or null. CREATEDDATE is the
     * current time in milliseconds. Exceptions reach the caller, and the fields are cleared only
     * after a successful add.
     */
    public void addAdvisoryDetails(ActionForm f, String custID, Long userID) throws Exception {
        CustomersForm form = (CustomersForm) f;
        DataObject dob = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
        Row row = new Row("AccountAdvisory");
        String advisory = form.getAdvisory();
        Boolean isEnabled = Boolean.valueOf(form.getIsEnabled());
        Long date = new Long(System.currentTimeMillis());
        logger.log(Level.INFO, "SAVE parameters advisory :::::::::" + advisory);
        logger.log(Level.INFO, "SAVE parameters custID ::::::::::::" + custID);
        logger.log(Level.INFO, "SAVE parameters isEnabled:::::::::" + isEnabled);

        row.set("ADVISORY", advisory);
        row.set("ISENABLED", isEnabled);
        row.set("CREATEDDATE", date);
        row.set("ACCOUNTID", new Long(custID));
        row.set("USERID", userID);
        dob.addRow(row);
        dob = ResourcesUtil.getInstance().getPersistenceRemote().add(dob);
        resetAdvisoryDetails(form);
                
    }

    /**
     * Updates the advisory's text and enabled flag by ACCADVISEID. When no row exists nothing is
     * written, but the fields are still cleared. A missing or non-numeric id throws
     * `NumberFormatException` to the caller.
     */
    public void updateAdvisoryDetails(ActionForm f, String custID) throws Exception {
        CustomersForm form = (CustomersForm) f;
        String advisoryID = form.getEditAdvisoryID();
        logger.log(Level.INFO, "SAVE parameters editAdvisoryID :::::::::" + advisoryID);
             
        Criteria crit = new Criteria(Column.getColumn("AccountAdvisory", "ACCADVISEID"), new Long(advisoryID), QueryConstants.EQUAL);
        DataObject dob = ResourcesUtil.getInstance().getPersistenceRemote().get("AccountAdvisory", crit);
        if (dob.isEmpty() == false && dob.containsTable("AccountAdvisory")) {
            Row row = dob.getRow("AccountAdvisory");
            String advisory = form.getAdvisory();
            Boolean isEnabled = Boolean.valueOf(form.getIsEnabled());
            row.set("ACCADVISEID", new Long(advisoryID));
            row.set("ADVISORY", advisory);
            row.set("ISENABLED", isEnabled);
            dob.updateRow(row);
            dob = ResourcesUtil.getInstance().getPersistenceRemote().update(dob);
        }
      resetAdvisoryDetails(form);
    }

    /**
     * Saves an edited contact in stages: first name and job title, the link to the current
     * department, the Customer_Requester and Requester rows, the contact info row, then the login.
     * Login and guest role rows are merged into the user's DataObject and written by one update.
     * Afterwards the search index is updated and, on a name change, the contact's work orders are
     * queued for re-indexing.
     */
    public DataObject updateContactUserDetails(ActionForm f, String customerID, Long departmentID, HttpServletRequest request) throws Exception {
        HashMap updateContDetails = new HashMap();
        ArrayList updateDetails = new ArrayList();
        boolean updateIndexDetails = false;
        CustomersForm form = (CustomersForm) f;
        logger.log(Level.INFO, " inside addcontactButon : ");
        String contactuserID = form.getEditContactID();
        String contactName = form.getContactName();
        logger.log(Level.FINEST, "contactName : {0}", contactName);
        String contactEmail = form.getContactEmail();
        logger.log(Level.FINEST, "contactEmail : {0}", contactEmail);
        String contactPhone = form.getContactPhone();
        logger.log(Level.FINEST, "contactPhone : {0}", contactPhone);
        String contactJobTitle = form.getContactJobTitle();
        logger.log(Level.INFO, "contactJobTilte : {0}", contactJobTitle);
        String contactUserName = form.getContactUserName();
        logger.log(Level.INFO, "contactUserName : {0}", contactUserName);
        form.getContactUserPwd();
        String isAdminContact = "User";
        if (form.getIsAdminContact() != null) {
            isAdminContact = form.getIsAdminContact();
        }
        // The audit entry maps the contact id to the new name and is written at the end of the
        // method.
        updateContDetails.put(contactuserID, contactName);
        updateDetails.add(updateContDetails);
        String reqNameBefore = null;
        Criteria critContact = new Criteria(Column.getColumn("AaaUser", "USER_ID"), new Long(contactuserID), QueryConstants.EQUAL);
        DataObject beforeDO = ResourcesUtil.getInstance().getPersistenceRemote().get("AaaUser", critContact);
        // The stored first name is read before any change, so the name comparison at the end sees
        // the old value.
        reqNameBefore = (String) beforeDO.getFirstValue("AaaUser", "FIRST_NAME");
        logger.log(Level.INFO, "Contact Status : {0}", isAdminContact);
        
        Row editUserRow = new Row("AaaUser");
        editUserRow.set("USER_ID", new Long(contactuserID));
        DataObject updtDO = null;
        // `getForPersonality` loads the SDUser personality for the user row. The `containsTable`
        // checks cover a result that lacks an SDUser or AaaUser row.
        DataObject editUserDO = ResourcesUtil.getInstance().getPersistenceRemote().getForPersonality("SDUser", editUserRow);
        logger.log(Level.INFO, "editUserDO : {0}", editUserDO);
        if (editUserDO.containsTable("SDUser")) {
            editUserDO.set("SDUser", "JOBTITLE", contactJobTitle);
        }

        if (editUserDO.containsTable("AaaUser")) {
        editUserDO.set("AaaUser", "FIRST_NAME", contactName);
        }

        Criteria deptusercrit1 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), new Long(contactuserID), QueryConstants.EQUAL);
        Criteria deptusercrit2 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
        Criteria deptusercrit = deptusercrit1.and(deptusercrit2);
        // Ensures the contact has a DepartmentUser row in the current department. A new row is
        // inserted and then read back for its generated id. An existing row is set to USERTYPE
        // Contact, and the later index entry then becomes Update instead of Add.
        Long deptuserID = (Long) DBUtilities.getInstance().getResultObject("DepartmentUser", deptusercrit, "DEPARTMENTUSERID");
        if (deptuserID == null) {
            DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
            Row dep_row = new Row("DepartmentUser");
            dep_row.set("DEPARTMENTID", departmentID);
            dep_row.set("USERID", new Long(contactuserID));
            dep_row.set("USERTYPE", "Contact");
            dobj1.addRow(dep_row);
            ResourcesUtil.getInstance().getPersistenceRemote().add(dobj1);
            deptuserID = (Long) DBUtilities.getInstance().getResultObject("DepartmentUser", deptusercrit, "DEPARTMENTUSERID");
        } else {
            updateIndexDetails = true;
            DBUtilities.getInstance().updateColumnStatus("DepartmentUser", "USERTYPE", "Contact", deptusercrit);
        }
        // A contact already linked to an account is re-pointed to this one, and its Requester
        // status is updated or inserted. An unlinked contact gets both a link row and a Requester
        // row in one add.
        Hashtable customerDetails = CustomersUtil.getInstance().getCustomerNameForRequester(new Long(contactuserID));
        Long dbCustID = (Long) customerDetails.get("CustomerID");
        if (dbCustID != null) {
            Criteria crit = new Criteria(Column.getColumn("Customer_Requester", "REQUESTER_ID"), new Long(contactuserID), QueryConstants.EQUAL);
            DBUtilities.getInstance().updateColumnStatus("Customer_Requester", "CUSTOMER_ID", new Long(customerID), crit);
            Criteria crit23 = new Criteria(Column.getColumn("Requester", "DEPARTMENTUSERID"), deptuserID, QueryConstants.EQUAL);
            DataObject ch_DO = ResourcesUtil.getInstance().getPersistenceRemote().get("Requester", crit23);
            // When no Requester row exists, the empty DataObject from the lookup is reused to add
            // the new row.
            if (ch_DO.containsTable("Requester")) {
                DBUtilities.getInstance().updateColumnStatus("Requester", "USERSTATUS", isAdminContact, crit23);
            } else {
                Row Req_Row = new Row("Requester");
                Req_Row.set("DEPARTMENTUSERID", deptuserID);
                Req_Row.set("USERSTATUS", isAdminContact);
                ch_DO.addRow(Req_Row);
                ResourcesUtil.getInstance().getPersistenceRemote().add(ch_DO);
            }
        } else {
            DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
            Row r_custUser = new Row("Customer_Requester");
            r_custUser.set("CUSTOMER_ID", new Long(customerID));
            r_custUser.set("REQUESTER_ID", new Long(contactuserID));
            dobj1.addRow(r_custUser);

            Row r_Requester = new Row("Requester");
            r_Requester.set("DEPARTMENTUSERID", deptuserID);
            r_Requester.set("USERSTATUS", isAdminContact);
            dobj1.addRow(r_Requester);
            ResourcesUtil.getInstance().getPersistenceRemote().add(dobj1);
        }

        // Email and phone are written only to an existing contact info row. A user without one is
        // left without email or phone here.
        boolean contInfoExists = editUserDO.containsTable("AaaUserContactInfo");
        if (contInfoExists) {
            // An empty value, or a value of `-`, clears the column; email is stored lower-cased.
            Long editContID = (Long) editUserDO.getFirstValue("AaaUserContactInfo", "CONTACTINFO_ID");
            if (editContID != null) {
                Row editContRow = new Row("AaaContactInfo");
                editContRow.set("CONTACTINFO_ID", editContID);
                DataObject editContactDO = ResourcesUtil.getInstance().getPersistenceRemote().get("AaaContactInfo", editContRow);
                Row editContactInfoRow = editContactDO.getFirstRow("AaaContactInfo");
                if (contactEmail == null || contactEmail.equals("") || contactEmail.equals("-")) {
                    editContactInfoRow.set("EMAILID", null);
                } else {
                    editContactInfoRow.set("EMAILID", contactEmail.toLowerCase());
                }
                if (contactPhone == null || contactPhone.equals("") || contactPhone.equals("-")) {
                    editContactInfoRow.set("LANDLINE", null);
                } else {
                    editContactInfoRow.set("LANDLINE", contactPhone);
                }
                editContactDO.updateRow(editContactInfoRow);
                ResourcesUtil.getInstance().getPersistenceRemote().update(editContactDO);
            }
        }

        // With a login name, an existing login is renamed and its department roles are replaced by
        // guest roles. A user without a login gets new login, account and password rows from
        // `setAccountInfo`, plus guest roles. With no login name, the login is left alone.
        if (editUserDO.containsTable("AaaLogin") && (contactUserName != null && !(contactUserName.trim().equals("")))) {
            Long loginID = (Long)editUserDO.getFirstValue("AaaLogin", "LOGIN_ID");
            if(loginID != null){
                Row loginrow = new Row("AaaLogin");
                loginrow.set("LOGIN_ID", loginID);
                DataObject editLoginDO = ResourcesUtil.getInstance().getPersistenceRemote().get("AaaLogin", loginrow);
                Row editLoginRow = editLoginDO.getFirstRow("AaaLogin");
                editLoginRow.set("NAME", contactUserName);
                editLoginDO.updateRow(editLoginRow);
                ResourcesUtil.getInstance().getPersistenceRemote().update(editLoginDO);
                Criteria crit4 = new Criteria(Column.getColumn(
                "User_DepartmentRoles", "DEPARTMENTUSERID"),
                deptuserID, QueryConstants.EQUAL);
                // Deletes every User_DepartmentRoles row of the department user before the guest
                // roles are merged in, so earlier roles do not remain beside them.
                ResourcesUtil.getInstance().getPersistenceRemote().delete(crit4);

                DataObject guestDO = ServiceDeskUtil.getInstance().associateGuestRoles(deptuserID);
                editUserDO.merge(guestDO);
            }
            else{
                DataObject acctDO = setAccountInfo(form, contactuserID);
                DataObject depDO = ServiceDeskUtil.getInstance().associateGuestRoles(deptuserID);
                editUserDO.merge(depDO);
                editUserDO.merge(acctDO);
            }
        }else if(!editUserDO.containsTable("AaaLogin") && (contactUserName != null && !(contactUserName.trim().equals("")))){
            DataObject acctDO = setAccountInfo(form, contactuserID);
            DataObject depDO = ServiceDeskUtil.getInstance().associateGuestRoles(deptuserID);
            editUserDO.merge(depDO);
            editUserDO.merge(acctDO);
        }

        // The single update writes the name, job title and any merged login, account and role rows
        // together.
        updtDO = ResourcesUtil.getInstance().getPersistenceRemote().update(editUserDO);
        if (updateIndexDetails) {
            ServiceDeskUtil.getInstance().enterIndexDetails("Requester", "Contact", "Update", new Long(contactuserID), departmentID);
        } else {
            ServiceDeskUtil.getInstance().enterIndexDetails("Requester", "Contact", "Add", new Long(contactuserID), departmentID);
        }
        // Each work order of this requester is queued for re-indexing under its own DEPARTMENTID,
        // which replaces `departmentID` for the rest of the method.
        if (!contactName.equals(reqNameBefore)) {
            Criteria critWO = new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), new Long(contactuserID), QueryConstants.EQUAL);
            DataObject woReqDO = ResourcesUtil.getInstance().getPersistenceRemote().get("WorkOrder", critWO);
            if (woReqDO != null && !woReqDO.isEmpty()) {
                Iterator woIT = woReqDO.getRows("WorkOrder");
                while (woIT.hasNext()) {
                    Row row = (Row) woIT.next();
                    Long woID = (Long) row.get("WORKORDERID");
                    departmentID = (Long) row.get("DEPARTMENTID");
                    ServiceDeskUtil.getInstance().enterIndexDetailsQueue("Active", "WorkOrder", "Request", "Update", woID, departmentID);
                }
            }
        }
        UserAdminUtil.getInstance().logContactDetails(updateDetails, 2);
        return updtDO;
    }

    /**
     * Builds the whole contact in one DataObject: user, status, SDUser, contact info, department
     * link, account link and Requester rows, plus login rows when a login name is given. Child
     * rows copy USER_ID, CONTACTINFO_ID and DEPARTMENTUSERID from their parent rows in the same
     * DataObject, so one add writes them all. The index entry is made after the add.
     */
    public DataObject addContactUserDetails(ActionForm f, String custID,Long departmentID) throws Exception {
        CustomersForm form = (CustomersForm) f;
        logger.log(Level.INFO, " inside addcontactButon : ");
        String contactName = form.getContactName();
        logger.log(Level.FINEST, "contactName : {0}", contactName);
        String contactEmail = form.getContactEmail();
        logger.log(Level.FINEST, "contactEmail : {0}", contactEmail);
        String contactPhone = form.getContactPhone();
        logger.log(Level.FINEST, "contactPhone : {0}", contactPhone);
        String contactJobTitle = form.getContactJobTitle();
        logger.log(Level.INFO, "contactJobTilte : {0}", contactJobTitle);
        String contactUserName = form.getContactUserName();
        logger.log(Level.FINEST, "contactUserName : {0}", contactUserName);
        form.getContactUserPwd();
        // `isAdminContact` defaults to `User` and becomes the Requester USERSTATUS.
        String isAdminContact = "User";
        if (form.getIsAdminContact() != null) {
            isAdminContact = form.getIsAdminContact();
        }
        logger.log(Level.INFO, "Contact Status : {0}", isAdminContact);
        DataObject addUserDO = null;
        DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
        Row r_aaUser = new Row("AaaUser");
        r_aaUser.set("FIRST_NAME", contactName);
        r_aaUser.set("CREATEDTIME", new Long(System.currentTimeMillis()));
        dobj1.addRow(r_aaUser);

        Row r_user_status = new Row("AaaUserStatus");
        r_user_status.set("USER_ID", r_aaUser.get("USER_ID"));
        r_user_status.set("UPDATEDTIME", new Long(System.currentTimeMillis()));
        dobj1.addRow(r_user_status);

        Row r_sdUser = new Row("SDUser");
        r_sdUser.set("USERID", r_aaUser.get("USER_ID"));
        r_sdUser.set("STATUS", "ACTIVE");
        // Job title, email and phone are set only when non-blank after trimming, and email is
        // stored lower-cased.
        if (contactJobTitle != null && !(contactJobTitle.trim().equals(""))) {
            r_sdUser.set("JOBTITLE", contactJobTitle);
        }
        dobj1.addRow(r_sdUser);
        Row r_contact = new Row("AaaContactInfo");
        if (contactEmail != null && !(contactEmail.trim().equals(""))) {
            r_contact.set("EMAILID", contactEmail.toLowerCase());
        }
        if (contactPhone != null && !(contactPhone.trim().equals(""))) {
            r_contact.set("LANDLINE", contactPhone);
        }
        dobj1.addRow(r_contact);
        Row r_user_contact = new Row("AaaUserContactInfo");
        r_user_contact.set("USER_ID", r_aaUser.get("USER_ID"));
        r_user_contact.set("CONTACTINFO_ID", r_contact.get("CONTACTINFO_ID"));
        dobj1.addRow(r_user_contact);
        Row r_user_dep = new Row("DepartmentUser");
        r_user_dep.set("USERID", r_aaUser.get("USER_ID"));
        r_user_dep.set("USERTYPE", "Contact");
        r_user_dep.set("DEPARTMENTID", departmentID);
        dobj1.addRow(r_user_dep);
        Row r_custUser = new Row("Customer_Requester");
        r_custUser.set("CUSTOMER_ID", new Integer(custID));
        r_custUser.set("REQUESTER_ID", r_aaUser.get("USER_ID"));
        dobj1.addRow(r_custUser);
        Row r_Requester = new Row("Requester");
        r_Requester.set("DEPARTMENTUSERID", r_user_dep.get("DEPARTMENTUSERID"));
        r_Requester.set("USERSTATUS", isAdminContact);
        dobj1.addRow(r_Requester);
        // Login, account and guest role rows are built and merged only for a non-blank login name.
        if (contactUserName != null && !(contactUserName.trim().equals(""))) {
            DataObject acctDO = setAccountInfo(form, r_aaUser.get("USER_ID"));
            DataObject depDO = ServiceDeskUtil.getInstance().associateGuestRoles(r_user_dep.get("DEPARTMENTUSERID"));
            dobj1.merge(depDO);
            dobj1.merge(acctDO);
        }
        addUserDO = ResourcesUtil.getInstance().getPersistenceRemote().add(dobj1);
        // The index entry is made after the add, and within whatever transaction the caller has
        // open.
        ServiceDeskUtil.getInstance().enterIndexDetails("Requester", "Contact", "Add", (Long) r_aaUser.get("USER_ID"), departmentID);
        return addUserDO;
    }

    /**
     * Returns unsaved rows for a login: AaaLogin with the form's name, a Presence row, an account
     * with the `Profile 2` account profile and the `System` service, its status, an encrypted
     * password, the rows linking them and the `SDGuest` role. The caller merges these rows and
     * writes them.
     */
    private DataObject setAccountInfo(ActionForm f, Object userID) throws Exception {
        CustomersForm form = (CustomersForm) f;
        String contactUserName = form.getContactUserName();
        String contactUserPwd = form.getContactUserPwd();
        DataObject acctInfoDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();

        Row r_login = new Row("AaaLogin");
        r_login.set("USER_ID", userID);
        r_login.set("NAME", contactUserName);
        acctInfoDO.addRow(r_login);

        //Associate Row for Presence
        Row r_presence = new Row("Presence");
        r_presence.set("USER_ID", userID);
        acctInfoDO.addRow(r_presence);

        Row r_acc = new Row("AaaAccount");
        r_acc.set("LOGIN_ID", r_login.get("LOGIN_ID"));
        // The account profile, and later the password profile, are fetched by the name `Profile 2`
        // through `AuthenticationUtil`.
        Long accProfID = AuthenticationUtil.getAccountProfileId("Profile 2");
        r_acc.set("ACCOUNTPROFILE_ID", accProfID);
        r_acc.set("CREATEDTIME", new Long(System.currentTimeMillis()));
        r_acc.set("SERVICE_ID", AuthenticationUtil.getServiceId("System"));
        acctInfoDO.addRow(r_acc);

        Row r_act_status = new Row("AaaAccountStatus");
        r_act_status.set("ACCOUNT_ID", r_acc.get("ACCOUNT_ID"));
        // EXPIREAT is set to -1 for every account built here.
        r_act_status.set("EXPIREAT", (new Long(-1)));
        r_act_status.set("UPDATEDTIME", new Long(System.currentTimeMillis()));
        acctInfoDO.addRow(r_act_status);

        Row r_pwd = new Row("AaaPassword");
        // The current time in milliseconds, as a string, is the salt for `getEncryptedPassword`.
        // Parsed back to a number, it is also the password's CREATEDTIME.
        String salt = String.valueOf(System.currentTimeMillis());
        String password = AuthenticationUtil.getEncryptedPassword(contactUserPwd, salt);
        r_pwd.set("PASSWORD", password);
        r_pwd.set("SALT", salt);
        // The `Normal` password rule and the `SDGuest` role ids are looked up by name each time
        // this method runs.
        Criteria pwdRuleCrit = new Criteria(Column.getColumn("AaaPasswordRule", "NAME"), "Normal", QueryConstants.EQUAL);
        Long pwdRuleID = (Long) DBUtilities.getInstance().getResultObject("AaaPasswordRule", pwdRuleCrit, "PASSWDRULE_ID");
        r_pwd.set("PASSWDRULE_ID", pwdRuleID);
        Long pwdProfID = AuthenticationUtil.getPasswordProfileId("Profile 2");
        r_pwd.set("PASSWDPROFILE_ID", pwdProfID);
        r_pwd.set("CREATEDTIME", new Long(salt));
        acctInfoDO.addRow(r_pwd);

        Row r_acc_pwd = new Row("AaaAccPassword");
        r_acc_pwd.set("ACCOUNT_ID", r_acc.get("ACCOUNT_ID"));
        // AaaAccPassword links the account to the password, and AaaPasswordStatus records when the
        // password was set. Both take their ids from rows built earlier in this DataObject.
        r_acc_pwd.set("PASSWORD_ID", r_pwd.get("PASSWORD_ID"));
        acctInfoDO.addRow(r_acc_pwd);

        Row r_pwd_status = new Row("AaaPasswordStatus");
        r_pwd_status.set("PASSWORD_ID", r_pwd.get("PASSWORD_ID"));
        r_pwd_status.set("UPDATEDTIME", new Long(System.currentTimeMillis()));
        acctInfoDO.addRow(r_pwd_status);

        Row r_auth_role = new Row("AaaAuthorizedRole");
        r_auth_role.set("ACCOUNT_ID", r_acc.get("ACCOUNT_ID"));
        Criteria roleCrit = new Criteria(Column.getColumn("AaaRole", "NAME"), "SDGuest", QueryConstants.EQUAL);
        Long roleID = (Long) DBUtilities.getInstance().getResultObject("AaaRole", roleCrit, "ROLE_ID");
        r_auth_role.set("ROLE_ID", roleID);
        acctInfoDO.addRow(r_auth_role);
        return acctInfoDO;
    }

    /**
     * Mails login details to the contact. It returns false when the notification is off for the
     * current department, and otherwise returns `mailRequesterOnLoginInfo`'s result. The values
     * come from the form, including the password as typed, so the callers run it before clearing
     * the contact fields.
     */
    private boolean sendMail(Long userID, HttpServletRequest request, ActionForm f) throws Exception {
        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
        if (!NotificationStringParser.getInstance().isNotificationEnabled("EMail_Requester_On_Login_Info", departmentID)) {
            return false;
        }
        CustomersForm formmail = (CustomersForm) f;

        String contactName = formmail.getContactName();
        logger.log(Level.FINEST, "contactName : {0}", contactName);
        String contactEmail = formmail.getContactEmail();
        logger.log(Level.FINEST, "contactEmail : {0}", contactEmail);
        String contactUserName = formmail.getContactUserName();
        logger.log(Level.FINEST, "contactUserName : {0}", contactUserName);
        String contactUserPwd = formmail.getContactUserPwd();

        HashMap ht = new HashMap();
        ht.put("userID", userID);
        ht.put("email", contactEmail);
        ht.put("userName", contactUserName);
        ht.put("userPwd", contactUserPwd);
        ht.put("fullName", contactName);
        ht.put("departmentID", departmentID);
        return NotificationStringParser.getInstance().mailRequesterOnLoginInfo(ht);
    }

    /**
     * Loads an account into the form and returns a hash of its display values. A SubAccount row
     * chooses the sub-account query, otherwise the account query is used. Both queries address
     * their tables by the aliases `org`, `post`, `cinfo`, `aaauser`, `cust`, `dep_acc`, `Acc_tg`
     * and `tgdef`. An empty result throws `ServiceDeskException` with the `ER_NO_DATA_EXISTS`
     * code.
     */
    private Hashtable setCustomerDetailsInForm(HttpServletRequest request, Long custID, ActionForm form) throws Exception {
        String mode = request.getParameter("mode");
        logger.log(Level.INFO, "In setCustomerDetailsInForm for custID " + custID);
        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
        Long scpConfigDeptID = ServiceDeskUtil.getInstance().getSCPConfigDeptID(request);
        CustomersForm logForm = (CustomersForm) form;
        Hashtable viewCustomerForm = new Hashtable();
        DataObject customerDO = null;
        Criteria suba = new Criteria(Column.getColumn("SubAccount", "SUBACCOUNTID"), custID, QueryConstants.EQUAL);
        Criteria crit = new Criteria(Column.getColumn("cust", "CUSTOMER_ID"), custID, QueryConstants.EQUAL);
        Long issubacc = (Long) DBUtilities.getInstance().getResultObject("SubAccount", suba, "SUBACCOUNTID");
        if (issubacc != null) {
            customerDO = ResourcesUtil.getInstance().getPersistenceRemote().get(AdminSelectQueryUtil.getInstance().getSubCustomerSelectQuery(crit));
        } else {
            customerDO = ResourcesUtil.getInstance().getPersistenceRemote().get(AdminSelectQueryUtil.getInstance().getCustomerSelectQuery(crit));
        }
        if (customerDO.isEmpty()) {
            ServiceDeskException sde = new ServiceDeskException("Customer does not exist.");
            sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
            throw sde;
        }
         HttpSession session = request.getSession();
        String userType= (String)session.getAttribute("userType");
        // Only technicians in view mode get the department check. With a `deptID` parameter, the
        // current department with the `ViewAccounts` role is viewable; another department with the
        // role is viewable only if `requestDepartmentSession` succeeds. Without the parameter, the
        // account's own departments are tried: the current one first, then each one with the role
        // until a session request succeeds.
        if ("Technician".equalsIgnoreCase(userType) && "view".equals(mode) && (customerDO.containsTable("dep_acc"))) {
            boolean isDeptViewable = false;
            String deptID = request.getParameter("deptID");
            if (deptID != null) {
                Long dept_ID = new Long(deptID);
                if (dept_ID.equals(departmentID) && ServiceDeskUtil.getInstance().isRolePresentInAllBURoles(request, dept_ID, "ViewAccounts")) {
                    isDeptViewable = true;
                } else if (!(dept_ID.equals(departmentID)) && ServiceDeskUtil.getInstance().isRolePresentInAllBURoles(request, dept_ID, "ViewAccounts")) {
                    isDeptViewable = ServiceDeskUtil.getInstance().requestDepartmentSession(request, dept_ID);
                }
            } else {
                ArrayList deptIDs = new ArrayList();
                Iterator it = customerDO.getRows("dep_acc");
                while (it.hasNext()) {
                    Row dep_accRow = (Row) it.next();
                    Long dept_IDs = (Long) dep_accRow.get("DEPARTMENTID");
                    deptIDs.add(dept_IDs);
                }

                if (deptIDs.contains(departmentID) && ServiceDeskUtil.getInstance().isRolePresentInAllBURoles(request, departmentID, "ViewAccounts")) {
                    isDeptViewable = true;
                } else {
                    // Example: an account in departments 3 and 5, current department 7, with the
                    // role only in 5, leads to `requestDepartmentSession` for 5. That call's
                    // result decides viewability.
                    Iterator itr = deptIDs.iterator();
                    while (itr.hasNext()) {
                        Long depart_ID = ((Long) itr.next());
                        if (ServiceDeskUtil.getInstance().isRolePresentInAllBURoles(request, depart_ID, "ViewAccounts")) {
                            isDeptViewable = ServiceDeskUtil.getInstance().requestDepartmentSession(request, depart_ID);
                            if (isDeptViewable) {
                                break;
                            }
                        }
                    }
                }
            }
            logger.log(Level.INFO, "ISDEPTVIEEABLE::::::::::" + isDeptViewable);
            viewCustomerForm.put("ISDEPTVIEEABLE", isDeptViewable);
        }
        // Read again after the check, which can call `requestDepartmentSession`. The
        // department-scoped lookups below use this value.
        departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
        // Each value is copied to the form as read, but put into the hash only when non-null,
        // because Hashtable rejects null values. A missing key means no value.
        if (customerDO.containsTable("org")) {
            viewCustomerForm.put("CUSTOMERID", custID);
            String cName = (String) customerDO.getFirstValue("org", "NAME");
            String Desc = (String) customerDO.getFirstValue("org", "DESCRIPTION");
            logForm.setCustomerName(cName);
            logForm.setDescription(Desc);
            if (cName != null) {
                viewCustomerForm.put("CUSTOMERNAME", cName);
            }
            if (Desc != null) {
                viewCustomerForm.put("DESCRIPTION", Desc);
            }
            logForm.setId(custID.toString());
            request.setAttribute("customerName", cName);
        }
        if (customerDO.containsTable("post")) {
            Row postalRow = customerDO.getFirstRow("post");
            String door = (String) postalRow.get("DOOR_NO");
            String street = (String) postalRow.get("STREET");
            String city = (String) postalRow.get("CITY");
            String landmark = (String) postalRow.get("LANDMARK");
            String postalcode = (String) postalRow.get("POSTALCODE");
            String state = (String) postalRow.get("STATE");
            String country = (String) postalRow.get("COUNTRY");
            logForm.setDoorNumber(door);
            logForm.setStreet(street);
            logForm.setLandmark(landmark);
            logForm.setCity(city);
            logForm.setPostalCode(postalcode);
            logForm.setState(state);
            logForm.setCountry(country);
            if (door != null) {
                viewCustomerForm.put("DOORNO", door);
            }
            if (street != null) {
                viewCustomerForm.put("STREET", street);
            }
            if (landmark != null) {
                viewCustomerForm.put("LANDMARK", landmark);
            }
            if (city != null) {
                viewCustomerForm.put("CITY", city);
            }
            if (postalcode != null) {
                viewCustomerForm.put("POSTALCODE", postalcode);
            }
            if (state != null) {
                viewCustomerForm.put("STATE", state);
            }
            if (country != null) {
                viewCustomerForm.put("COUNTRY", country);
            }
        }
        if (customerDO.containsTable("cinfo")) {
            Row contactInfoRow = customerDO.getFirstRow("cinfo");
            String emailID = (String) contactInfoRow.get("EMAILID");
            String ph = (String) contactInfoRow.get("LANDLINE");
            String fax = (String) contactInfoRow.get("FAX");
            String url = (String) contactInfoRow.get("WEB_URL");
            logForm.setCustomerEmail(emailID);
            logForm.setCustomerPhone(ph);
            logForm.setCustomerFax(fax);
            logForm.setCustomerUrl(url);
            if (emailID != null) {
                viewCustomerForm.put("EMAILID", emailID);
            }
            if (ph != null) {
                viewCustomerForm.put("LANDLINE", ph);
            }
            if (fax != null) {
                viewCustomerForm.put("FAX", fax);
            }
            if (url != null) {
                viewCustomerForm.put("WEBSITE", url);
            }
        }
        if (customerDO.containsTable("aaauser")) {
            Row salesRepRow = customerDO.getFirstRow("aaauser");
            String fname = null;
            String salesrepid = null;
            // FIRST_NAME and USER_ID are read only when the sales rep row has a USER_ID. Otherwise
            // both form values are set to null.
            if (salesRepRow.get("USER_ID") != null) {
                fname = salesRepRow.get("FIRST_NAME").toString();
                salesrepid = salesRepRow.get("USER_ID").toString();
            }
            logForm.setSalesRepFirstName(fname);
            logForm.setSalesRepID(salesrepid);
            if (fname != null) {
                viewCustomerForm.put("SALESREPFIRSTNAME", fname);
            }
        }
        // Revenue, time zone and industry ids become strings. The view later turns CINDUSTRY and
        // CTIMEZONE back into Longs to look up their names.
        if (customerDO.containsTable("cust")) {
            Row customerRow = customerDO.getFirstRow("cust");
            String annualRevenue = null;
            String timezone = null;
            String industry = null;
            Boolean isDeleted = null;
            if (customerRow.get("ANNUALREVENUE") != null) {
                annualRevenue = customerRow.get("ANNUALREVENUE").toString();
            }
            if (customerRow.get("TIMEZONE_ID") != null) {
                timezone = customerRow.get("TIMEZONE_ID").toString();
            }
            if (customerRow.get("INDUSTRY_ID") != null) {
                industry = customerRow.get("INDUSTRY_ID").toString();
            }
            isDeleted = (Boolean)customerRow.get("ISDELETED");

            logForm.setCustomerAnnualRevenue(annualRevenue);
            logForm.setCustomerTimeZone(timezone);
            logForm.setCustomerIndustry(industry);
            if (industry != null) {
                viewCustomerForm.put("CINDUSTRY", industry);
            }
            if (annualRevenue != null) {
                viewCustomerForm.put("CANNUALREVENUE", annualRevenue);
            }
            if (timezone != null) {
                viewCustomerForm.put("CTIMEZONE", timezone);
            }
           viewCustomerForm.put("IsDeleted",isDeleted);
        }

        // The topic group is found through the `dep_acc` row of the current department, then its
        // `Acc_tg` row, then the `tgdef` row. The name and id are stored only when a topic group
        // id is set.
        if (customerDO.containsTable("Acc_tg")) {
            Criteria crit1 = new Criteria(Column.getColumn("dep_acc", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
            Row dep_acc_row = customerDO.getRow("dep_acc", crit1);
            if (dep_acc_row != null) {
                Long dep_acc_id = (Long) dep_acc_row.get("DEPARTMENT_ACCOUNTID");
                crit1 = new Criteria(Column.getColumn("Acc_tg", "DEPARTMENT_ACCOUNTID"), dep_acc_id, QueryConstants.EQUAL);
                Row acc_tg_Row = customerDO.getRow("Acc_tg", crit1);
                if (acc_tg_Row != null) {
                    Long topicGrpId = (Long) acc_tg_Row.get("TOPICGROUPID");
                    String topicGrpName = null;
                    if (topicGrpId != null) {
                        crit1 = new Criteria(Column.getColumn("tgdef", "TOPICGROUPID"), topicGrpId, QueryConstants.EQUAL);
                        Row topicgroupdefRow = customerDO.getRow("tgdef", crit1);
                        topicGrpName = topicgroupdefRow.get("TOPICGROUPNAME").toString();
                        viewCustomerForm.put("TOPICGRPNAME", topicGrpName);
                        viewCustomerForm.put("TOPICGRPID", topicGrpId.toString());
                    }
                }
            }
        }


        // Domain names are joined with space, comma, space for display, while the form gets the
        // same text with every space removed. Rows a.com and b.com give `a.com , b.com` in the
        // hash and `a.com,b.com` in the form.
        DataObject domainDO = custUtil.getAccDomainNameDO(custID);
        if (domainDO.containsTable("Account_DomainName")) {
            String domainName = null;
            Iterator it = domainDO.getRows("Account_DomainName");
            while (it.hasNext()) {
                Row r_domain = (Row) it.next();
                String dname = (String) r_domain.get("DOMAINNAME");
                if (domainName != null) {
                    domainName = domainName + " , " + dname;
                } else {
                    domainName = dname;
                }
            }
            logForm.setDomainName(domainName.replace(" ", ""));
            viewCustomerForm.put("DOMAINNAME", domainName);
            logger.log(Level.INFO, "domainName in setting into form " + domainName);
        }

        // Department-specific field values are keyed by the department link id, while global field
        // values are keyed by the account id.
        Criteria crit2 = new Criteria(Column.getColumn("Department_Account", "ACCOUNTID"), custID, QueryConstants.EQUAL);
        Criteria crit3 = new Criteria(Column.getColumn("Department_Account", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
        Criteria crit4 = crit2.and(crit3);
        Long depaccID = (Long) DBUtilities.getInstance().getResultObject("Department_Account", crit4, "DEPARTMENT_ACCOUNTID");

        Vector udfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("Customer_Fields", departmentID);
        if (udfVector.size() > 0) {
            ServiceDeskUtil.getInstance().setUDFColumValues("Customer_Fields", udfVector, depaccID, (UDFForm) form);
        }

        Vector globaludfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("GlobalAccount_Fields", scpConfigDeptID);
        if (globaludfVector.size() > 0) {
            ServiceDeskUtil.getInstance().setUDFColumValues("GlobalAccount_Fields", globaludfVector, custID, (UDFForm) form);
        }
        return viewCustomerForm;
    }

    /**
     * Puts the account's contact list model under `customerrequesterModel`, after clearing
     * `customerrequester_userList` from the session. The model is built for the key
     * `CustomerPreview&&` plus the id. `setViewOptionsList` runs even when no model is returned.
     */
    public void setCVToRequest(Long custID, HttpServletRequest request) throws Exception {

        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
        String modelName = "customerrequester";
        request.getSession().removeAttribute(modelName + "_userList");
        logger.log(Level.FINEST, "Inside setCVToRequest ... modelName : {0}", modelName);
        CVTableModelImpl model = null;
        String forward = "CustomerPreview&&" + custID;
        String showAllContacts = request.getParameter("showAllContacts");
        if ((showAllContacts != null) && "true".equals(showAllContacts)) {
            // `showAllContacts=true` passes a Range built from 1 and 0 to the model query; any
            // other value uses the overload without a range.
            Range range = new Range(1, 0);
            model = (CVTableModelImpl) AdminSelectQueryUtil.getInstance().getCVModelCustomerRequester(forward, departmentID, range);
        } else {
            model = (CVTableModelImpl) AdminSelectQueryUtil.getInstance().getCVModelCustomerRequester(forward, departmentID);
        }

        modelName = modelName + "Model";
        logger.log(Level.FINEST, " modelName : {0}", modelName);
        logger.log(Level.FINEST, " model : {0}", model);
        if (model != null) {
            request.setAttribute(modelName, model);
            AdminUtil.getInstance().setListViewRange(request, model);
        }
        AdminUtil.getInstance().setViewOptionsList(request);
    }

    /**
     * Puts the account's sub-account list under `subaccountModel` in the current department. Only
     * `showAllSubAccount=true` asks for all sub-accounts; any other value gives FALSE.
     */
    public void setCVToRequest1(Long custID, HttpServletRequest request) throws Exception {
        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
        String modelName = "subaccount";
        logger.log(Level.FINEST, "Inside setCVToRequest1 ... modelName : {0}", modelName);
        CVTableModelImpl model = null;
        Boolean isShowAllSubAccount = "true".equals(request.getParameter("showAllSubAccount")) ? Boolean.TRUE : Boolean.FALSE;
        model = (CVTableModelImpl) AdminSelectQueryUtil.getInstance().getCVModelSubAccount(custID, departmentID, isShowAllSubAccount);
        modelName = modelName + "Model";
        logger.log(Level.FINEST, " modelName : {0}", modelName);
        logger.log(Level.FINEST, " model : {0}", model);
        if (model != null) {
            request.setAttribute(modelName, model);
            AdminUtil.getInstance().setListViewRange(request, model);
        }
        AdminUtil.getInstance().setViewOptionsList(request);
    }

    /**
     * Returns a user id to first name table for active users whose DepartmentUser row in this
     * department has USERTYPE AccountManager. The result is a Properties object used through the
     * Hashtable type. The inner join requires an SDUser row, and the criteria on DepartmentUser
     * columns keep only users with a matching row.
     */
    public Hashtable getAllAccountManager(Long departmentID) throws Exception {
        java.util.Hashtable allAccountManager = new java.util.Properties();
        com.adventnet.ds.query.Table tb = new com.adventnet.ds.query.Table("AaaUser");
        SelectQueryImpl sqImpl = new SelectQueryImpl(tb);

        String[] baseTableColumns1 = {"USER_ID"};
        String[] referencedTableColumns1 = {"USERID"};
        Join join1 = new Join("AaaUser", "SDUser",
                baseTableColumns1, referencedTableColumns1, Join.INNER_JOIN);
        sqImpl.addJoin(join1);

        String[] baseTableColumns2 = {"USERID"};
        String[] referencedTableColumns3 = {"USERID"};
        Join join3 = new Join("SDUser", "DepartmentUser",
                baseTableColumns2, referencedTableColumns3, Join.LEFT_JOIN);
        sqImpl.addJoin(join3);

        sqImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sqImpl.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));

        Criteria crit = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL));
        crit = crit.and(new Criteria(Column.getColumn("DepartmentUser", "USERTYPE"), "AccountManager", QueryConstants.EQUAL, false));
        sqImpl.setCriteria(crit);

        DataObject doWO = null;
        doWO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);

        // Each AaaUser row of the result adds one entry keyed by USER_ID, so a user returned with
        // several matching rows still appears once.
        if (doWO != null) {
            Iterator it = doWO.getRows("AaaUser");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                allAccountManager.put(row.get("USER_ID"), row.get("FIRST_NAME"));
            }
        }
        logger.log(Level.FINE, " allAccountManager " + allAccountManager);
        return allAccountManager;
    }

    /**
     * Returns the URL-decoded value of the last query parameter whose text starts with the given
     * name, or null. The value is the text between the first and second `=`, so
     * `selectedContact=Ann%20Lee&x=1` gives `Ann Lee`. A decoding error is logged and the value
     * found so far is returned.
     */
    private String getFromParam(String param, String value) {
        String retValue = null;
        try {
            if (param != null) {
                String params[] = param.split("&");
                if (params != null) {
                    for (int i = 0; i < params.length; i++) {
                        if (params[i].startsWith(value)) {
                            String split[] = params[i].split("=");
                            if (split.length >= 2) {
                                retValue = URLDecoder.decode(split[1], "UTF-8");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while trying to parse parameter values");
        }
        return retValue;
    }

    /**
     * Replies true when an organization name matches `customerName` and it is not the account
     * named by `accountID`. With a match on org 10, `accountID` 10 gives false, 12 gives true, and
     * an empty `accountID` gives true. No match, or any exception, gives false.
     */
    private String checkForExistingAccount(String customerName, String accountID) {
        System.out.println("checkForExistingAccount cust name is " + customerName);
        String value = "false";
        try {
            Criteria criteria1 = new Criteria(Column.getColumn("AaaOrganization", "NAME"), customerName, QueryConstants.LIKE, false);
            Long accID = (Long) DBUtilities.getInstance().getResultObject("AaaOrganization", criteria1, "ORG_ID");
            if (accID != null) {
                if ((accountID == null) || (accountID.equals(""))) {
                    value = "true";
                } else {
                    if (accID.equals(new Long(accountID))) {
                        value = "false";
                    } else {
                        value = "true";
                    }
                }

            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while checking for existing account Names " + e);
        value = "false";
        }
        return value;
    }
    /**
     * Builds a suggestion list of existing top-level accounts whose names resemble `customerName`.
     * The criteria OR together the name, the name after `* ` and the name before ` *`, then the
     * same three patterns for each space-separated word longer than one character. The reply is an
     * HTML list, or false when nothing matches or an error occurs.
     */
    private String checkCustomerName(String customerName, Long departmentID) {
        String value = "false";

        try {
            String accountDetails = null;
            String customerName1 = "* " + customerName.trim();
            String customerName2 = customerName.trim() + " *";
            Criteria criteria1 = new Criteria(Column.getColumn("AaaOrganization", "NAME"), customerName, QueryConstants.LIKE, false);
            Criteria criteria2 = new Criteria(Column.getColumn("AaaOrganization", "NAME"), customerName1, QueryConstants.LIKE, false);
            Criteria criteria3 = new Criteria(Column.getColumn("AaaOrganization", "NAME"), customerName2, QueryConstants.LIKE, false);
          
            criteria1 = criteria1.or(criteria2);

            Criteria crit = criteria1.or(criteria3);
            // Splits on spaces: `Blue Sky` yields Blue and Sky, adding patterns Blue, `* Blue`,
            // `Blue *`, Sky, `* Sky` and `Sky *`. A name starting with a space has `indexOf` 0, so
            // the loop is skipped and no word patterns are added.
            if (customerName.length() > 1) {
                String cName = customerName;
                int cNamelen;
                int blankSpace = customerName.indexOf(" ");
                Vector cNamevtr = new Vector();
                while (blankSpace > 0) {
                    cNamelen = cName.length();
                    cNamevtr.addElement(cName.substring(0, blankSpace));
                    cName = cName.substring(blankSpace, cNamelen);
                    cName = cName.trim();

                    blankSpace = cName.indexOf(" ");
                    if (blankSpace == -1) {
                        cNamevtr.addElement(cName);
                    }
                }
                // Words of one character are skipped, so `A Bank` adds word patterns only for
                // Bank.
                for (int i = 0; i < cNamevtr.size(); i++) {
                    String cNamestr = (String) cNamevtr.get(i);
                    if (cNamestr.length() > 1) {
                        String check1 = "* " + cNamestr;
                        String check2 = cNamestr + " *";
                        crit = crit.or(new Criteria(Column.getColumn("AaaOrganization", "NAME"), cNamestr, QueryConstants.LIKE, false));
                        crit = crit.or(new Criteria(Column.getColumn("AaaOrganization", "NAME"), check1, QueryConstants.LIKE, false));
                        crit = crit.or(new Criteria(Column.getColumn("AaaOrganization", "NAME"), check2, QueryConstants.LIKE, false));
                    }
                }
            }

            logger.log(Level.INFO, "Criteria crit : " + crit);
            String[] joinCol1 = {"ORG_ID"};
            String[] joinCol2 = {"ORG_ID"};
            SelectQuery sq = new SelectQueryImpl(new Table("AaaOrganization"));
            Join join1 = new Join("AaaOrganization", "AaaOrgContactInfo", joinCol1, joinCol2, Join.INNER_JOIN);
            sq.addJoin(join1);

            String[] joinCol21 = {"CONTACTINFO_ID"};
            String[] joinCol22 = {"CONTACTINFO_ID"};
            Join join2 = new Join("AaaOrgContactInfo", "AaaContactInfo", joinCol21, joinCol22, Join.LEFT_JOIN);
            sq.addJoin(join2);

            String[] joinCol21a = {"ORG_ID"};
            String[] joinCol22a = {"CUSTOMER_ID"};
            Join join2a = new Join("AaaOrganization", "Customer", joinCol21a, joinCol22a, Join.LEFT_JOIN);
            sq.addJoin(join2a);

            String[] joinCol31 = {"CUSTOMER_ID"};
            String[] joinCol32 = {"ACCOUNTID"};
            Join join3 = new Join("Customer", "Department_Account", joinCol31, joinCol32, Join.LEFT_JOIN);
            sq.addJoin(join3);
            
            String[] joinCol41 = {"CUSTOMER_ID"};
            String[] joinCol42 = {"SUBACCOUNTID"};
            Join join4 = new Join("Customer", "SubAccount", joinCol41, joinCol42, Join.LEFT_JOIN);
            sq.addJoin(join4);
            
            // The joined Department_Account row must have a DEPARTMENTID other than the current
            // one, and the joined SubAccount row must have a null SUBACCOUNTID, which excludes
            // organizations listed as sub-accounts.
            Criteria crit1 = new Criteria(Column.getColumn("Department_Account", "DEPARTMENTID"), departmentID, QueryConstants.NOT_EQUAL);
            Criteria crit2 = new Criteria(Column.getColumn("SubAccount", "SUBACCOUNTID"), null, QueryConstants.EQUAL);
            Criteria crit3 = crit1.and(crit2);
            crit = crit.and(crit3);
            
            sq.addSelectColumn(Column.getColumn("AaaOrganization", "ORG_ID"));
            sq.addSelectColumn(Column.getColumn("AaaOrganization", "NAME"));
            sq.addSelectColumn(Column.getColumn("AaaOrgContactInfo", "ORG_ID"));
            sq.addSelectColumn(Column.getColumn("AaaOrgContactInfo", "CONTACTINFO_ID"));
            sq.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
            sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));

            sq.setCriteria(crit);
            sq.addSortColumn(new SortColumn(Column.getColumn("AaaOrganization", "NAME"), true));
            DataObject reqDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
            // Contact info is found in the same result DataObject, by ORG_ID and then
            // CONTACTINFO_ID. A missing or empty email leaves no email text after the name.
            Iterator it = reqDO.getRows("AaaOrganization");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                if (row != null) {
                    String accName = (String) row.get("NAME");
                    Long accID = (Long) row.get("ORG_ID");
                    String mail = null;
                    Row r1 = reqDO.getRow("AaaOrgContactInfo", new Criteria(Column.getColumn("AaaOrgContactInfo", "ORG_ID"), accID, QueryConstants.EQUAL));
                    if (r1 != null && r1.get("CONTACTINFO_ID") != null) {
                        Row r2 = reqDO.getRow("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), r1.get("CONTACTINFO_ID"), QueryConstants.EQUAL));
                        if (r2 != null) {
                            mail = (String) r2.get("EMAILID");
                        }
                    }
                    if (mail == null || mail.equals("")) {
                        mail = "";
                    } else {
                        mail = mail.trim();
                        mail = " (" + escapeHtml(mail) + ") ";
                    }
                    // Each entry links to `CustomerDef.do` with mode edit, the org id and
                    // `from=suggest`, showing the escaped name followed by the escaped email in
                    // parentheses. Org 10 named A&B with email x@y shows as `A&amp;B` then
                    // `(x@y)`.
                    if (accountDetails != null) {
                        accountDetails = accountDetails + "<li><a href='CustomerDef.do?mode=edit&id=" + accID + "&from=suggest'>" + escapeHtml(accName) + "</a>" + mail + "</li>";
                    } else {
                        accountDetails = "<ul><li><a href='CustomerDef.do?mode=edit&id=" + accID + "&from=suggest'>" + escapeHtml(accName) + "</a>" + mail + "</li>";
                    }
                }
            }//end of while
            // The list is closed and returned only when at least one entry was built; otherwise
            // the reply stays false.
            if (accountDetails != null) {
                accountDetails = accountDetails + "</ul>";
                value = accountDetails;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching all account Names to suggest : " + e);
        value = "false";
        }
        return value;
    }
    /**
     * Lists the sub-accounts of `parentAccID` whose Department_Account DEPARTMENTID differs from
     * the current department. The output is the same HTML list as `checkCustomerName`, but the
     * links lack `from=suggest`. A missing or non-numeric `parentAccID`, any other error, or an
     * empty result all give false.
     */
    private String checkSubCustomerName(String subCustomerName, String parentAccID, Long departmentID) {
        String value = "false";
        String accountDetails = null;

        try {            
            String[] joinCol1 = {"ORG_ID"};
            String[] joinCol2 = {"ORG_ID"};
            SelectQuery sq = new SelectQueryImpl(new Table("AaaOrganization"));
            Join join1 = new Join("AaaOrganization", "AaaOrgContactInfo", joinCol1, joinCol2, Join.INNER_JOIN);
            sq.addJoin(join1);

            String[] joinCol21 = {"CONTACTINFO_ID"};
            String[] joinCol22 = {"CONTACTINFO_ID"};
            Join join2 = new Join("AaaOrgContactInfo", "AaaContactInfo", joinCol21, joinCol22, Join.LEFT_JOIN);
            sq.addJoin(join2);

            String[] joinCol21a = {"ORG_ID"};
            String[] joinCol22a = {"CUSTOMER_ID"};
            Join join2a = new Join("AaaOrganization", "Customer", joinCol21a, joinCol22a, Join.LEFT_JOIN);
            sq.addJoin(join2a);

            String[] joinCol31 = {"CUSTOMER_ID"};
            String[] joinCol32 = {"ACCOUNTID"};
            Join join3 = new Join("Customer", "Department_Account", joinCol31, joinCol32, Join.LEFT_JOIN);
            sq.addJoin(join3);
            
            String[] joinCol41 = {"CUSTOMER_ID"};
            String[] joinCol42 = {"SUBACCOUNTID"};
            Join join4 = new Join("Customer", "SubAccount", joinCol41, joinCol42, Join.LEFT_JOIN);
            sq.addJoin(join4);
            
            Criteria crit1 = new Criteria(Column.getColumn("Department_Account", "DEPARTMENTID"), departmentID, QueryConstants.NOT_EQUAL);
            Criteria crit2 = new Criteria(Column.getColumn("SubAccount", "PARENTACCOUNTID"), new Long(parentAccID), QueryConstants.EQUAL);
            Criteria crit3 = crit1.and(crit2);
            
            sq.addSelectColumn(Column.getColumn("AaaOrganization", "ORG_ID"));
            sq.addSelectColumn(Column.getColumn("AaaOrganization", "NAME"));
            sq.addSelectColumn(Column.getColumn("AaaOrgContactInfo", "ORG_ID"));
            sq.addSelectColumn(Column.getColumn("AaaOrgContactInfo", "CONTACTINFO_ID"));
            sq.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
            sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));

            sq.setCriteria(crit3);
            sq.addSortColumn(new SortColumn(Column.getColumn("AaaOrganization", "NAME"), true));
            DataObject reqDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
            Iterator it = reqDO.getRows("AaaOrganization");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                if (row != null) {
                    String accName = (String) row.get("NAME");
                    Long accID = (Long) row.get("ORG_ID");                    
                    String mail = "";
                    Row r1 = reqDO.getRow("AaaOrgContactInfo", new Criteria(Column.getColumn("AaaOrgContactInfo", "ORG_ID"), accID, QueryConstants.EQUAL));
                    if (r1 != null && r1.get("CONTACTINFO_ID") != null) {
                        Row r2 = reqDO.getRow("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), r1.get("CONTACTINFO_ID"), QueryConstants.EQUAL));
                        if (r2 != null) {
                            mail = (String) r2.get("EMAILID");
                        }
                    }
                    // A null email becomes empty; a non-empty one is trimmed, escaped and wrapped
                    // in parentheses with surrounding spaces. An email of only spaces trims to
                    // empty and shows nothing.
                    if (mail == null) {
                        mail = "";
                    } else {
                        mail = mail.trim();
                    }
                    
                    if (!mail.equals("")){
                        mail = " (" + escapeHtml(mail) + ") ";
                    }
                    
                    if (accountDetails != null) {
                        accountDetails = accountDetails + "<li><a href='CustomerDef.do?mode=edit&id=" + accID + "'>" + escapeHtml(accName) + "</a>" + mail + "</li>";
                    } else {
                        accountDetails = "<ul><li><a href='CustomerDef.do?mode=edit&id=" + accID + "'>" + escapeHtml(accName) + "</a>" + mail + "</li>";
                    }
                }
            }//end of while
            if (accountDetails != null) {
                accountDetails = accountDetails + "</ul>";
                value = accountDetails;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching all account Names to suggest : " + e);
            value = "false";
        }
        return value;
    }

    /**
     * Publishes the default views from `CustomersUtil` under the `defaultViews` request attribute.
     */
    private void setAccountViews(HttpServletRequest request) throws Exception {
        TreeMap views = CustomersUtil.getInstance().getDefaultViews(request);
        request.setAttribute("defaultViews", views);
    }

    /**
     * Replaces &, <, >, double quote and single quote with their HTML entities, and returns null
     * for null. `a<b & 'c'` becomes `a&lt;b &amp; &#39;c&#39;`.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
