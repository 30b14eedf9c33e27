package com.adventnet.servicedesk.helpdesk;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.customer.util.CustomersUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class WorkOrderAction extends CommonAction {
    private static Logger logger = Logger.getLogger(WorkOrderAction.class.getName());

    /**
     * Resolves the requester to a contact id and returns it as a string. The given userID is kept
     * only when its stored name equals userName. Otherwise the contact found by name is used; a
     * new contact is created when none exists, or when customerName names an account whose contact
     * array does not hold that contact. A contact found by email replaces the one found by name.
     */
    private String checkUserdetails(Long userID, String userName, String email, String contactNumber, String mobile, Long departmentID, boolean isFCR, String screenName, String customerName) throws Exception {
        logger.log(Level.INFO, " Inside checkUserdetails ");
        String userIDStr = null;
        String newContact = "false";

        try {
            String name = ServiceDeskUtil.getInstance().getContactName(userID);
            if (name != null && name.equals(userName)) {
                userIDStr = userID.toString();
            } else {
                Long id = ServiceDeskUtil.getInstance().getContactID(userName);
                Long emailuserid = null;
                if (id == null) {
                    userIDStr = ServiceDeskUtil.getInstance().addNewUser(userName, departmentID).toString();
                    newContact = "true";
                } else {
                    Long accID = null;
                    if (customerName != null && !customerName.trim().equals("")) {
                        Criteria accCrit = new Criteria(Column.getColumn("AaaOrganization", "NAME"), customerName, 0);
                        accID = (Long) DBUtilities.getInstance().getResultObject("AaaOrganization", accCrit, "ORG_ID");
                    }
                    Long[] conIDArray = null;
                    if (accID != null) {
                        conIDArray = ServiceDeskUtil.getInstance().getLongAccSubAccountArray(accID);
                    }
                    // A null conIDArray (no customerName, or no such account) skips the membership
                    // check and keeps the contact found by name.
                    if (conIDArray != null && !Arrays.asList(conIDArray).contains(id)) {
                        userIDStr = ServiceDeskUtil.getInstance().addNewUser(userName, departmentID).toString();
                        newContact = "true";
                    } else {
                        if (email != null && !email.equals("")) {
                            emailuserid = ServiceDeskUtil.getInstance().getContactIDFromEmail(email);
                            if (emailuserid != null) {
                                id = emailuserid;
                            }
                        }
                        // With isFCR, a name match alone is not enough: unless the email matched a
                        // contact, a new contact is added even though one with this name exists.
                        if (isFCR && emailuserid == null) {
                            logger.log(Level.INFO,"inside FCR section");
                            id = ServiceDeskUtil.getInstance().addNewUser(userName, departmentID);
                            newContact = "true";
                        }
                        userIDStr = id.toString();
                    }
                }
            }
            logger.log(Level.INFO, " Inside checkUserdetails User ID " + userIDStr);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while checkForUser ", e);
        }
                // Failures in the resolution above are only logged, so the requester details are
                // still written with whatever id was reached.
                try {
                    updateRequesterDetails(userIDStr, userName, screenName, email, contactNumber, mobile, departmentID);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while editing Contact Info details in checkUserdetails", e);
                }
                // Only contacts that already existed are imported here; every path that sets
                // newContact to "true" created the contact through addNewUser with this
                // departmentID.
                if ("false".equals(newContact)) {
                    // Import an existing contact into the department if not yet there
                    Criteria deptCrit1 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), new Long(userIDStr), 0);
                    Criteria deptCrit2 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), departmentID, 0);
                    Criteria deptCrit = deptCrit1.and(deptCrit2);
                    Long deptUserCheck = (Long) DBUtilities.getInstance().getResultObject("DepartmentUser", deptCrit, "USERID");
                    if (deptUserCheck == null) {
                        try {
                            CustomersUtil.getInstance().importRelatedAccounts(new Long(userIDStr), departmentID);
                            ServiceDeskUtil.getInstance().enterIndexDetails("Requester", "Contact", "Add", new Long(userIDStr), departmentID);
                        } catch (Exception deptuser) {
                            logger.log(Level.SEVERE, "Exception Occured while importing the existing contact and assosiated accounts to the department");
                            deptuser.printStackTrace();
                        }
                    }
                }
        return userIDStr;
    }


        /**
         * Same resolution as checkUserdetails, but it also links the requester to the account
         * named by customerName. Note that customerName comes sixth here and last in
         * checkUserdetails, so callers must match each order.
         */
        private String checkForUser(Long userID, String userName, String email, String contactNumber, String mobile, String customerName, Long departmentID, boolean isFCR, String screenName) throws Exception {
        logger.log(Level.INFO, " Inside checkForUser ");
        String userIDStr = null;
        String newContact = "false";

        try {
            String name = ServiceDeskUtil.getInstance().getContactName(userID);
            if (name != null && name.equals(userName)) {
                userIDStr = userID.toString();
            } else {
                Long id = ServiceDeskUtil.getInstance().getContactID(userName);
                Long emailuserid = null;
                if (id == null) {
                    userIDStr = ServiceDeskUtil.getInstance().addNewUser(userName, departmentID).toString();
                    newContact = "true";
                } else {
                    Long accID = null;
                    if (customerName != null && !customerName.trim().equals("")) {
                        Criteria accCrit = new Criteria(Column.getColumn("AaaOrganization", "NAME"), customerName, 0);
                        accID = (Long) DBUtilities.getInstance().getResultObject("AaaOrganization", accCrit, "ORG_ID");
                    }
                    Long[] conIDArray = null;
                    if (accID != null) {
                        conIDArray = ServiceDeskUtil.getInstance().getLongAccSubAccountArray(accID);
                    }
                    // A null conIDArray (no customerName, or no such account) skips the membership
                    // check and keeps the contact found by name.
                    if (conIDArray != null && !Arrays.asList(conIDArray).contains(id)) {
                        userIDStr = ServiceDeskUtil.getInstance().addNewUser(userName, departmentID).toString();
                        newContact = "true";
                    } else {
                        if (email != null && !email.equals("")) {
                            emailuserid = ServiceDeskUtil.getInstance().getContactIDFromEmail(email);
                            if (emailuserid != null) {
                                id = emailuserid;
                            }
                        }
                        // With isFCR, a name match alone is not enough: unless the email matched a
                        // contact, a new contact is added even though one with this name exists.
                        if (isFCR && emailuserid == null) {
                            id = ServiceDeskUtil.getInstance().addNewUser(userName, departmentID);
                            newContact = "true";
                        }
                        userIDStr = id.toString();
                    }
                }
            }
            logger.log(Level.INFO, " Inside checkForUser User ID " + userIDStr);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while checkForUser ", e);
        }
                try {
                    logger.log(Level.INFO, " Inside checkForUser check customer");
                    Long custID = ServiceDeskUtil.getInstance().getOrganizationID(customerName);
                    // An account that already exists is imported into the department with its sub
                    // accounts; a failure there is logged and the linking goes on.
                    if (custID != null) {
                        try {
                            CustomersUtil.getInstance().importAccountAndSubAccount(custID, departmentID);
                        } catch (Exception deptacc) {
                            logger.log(Level.SEVERE, "Exception Occured while importing the existing Account and assosiated subaccounts to the department");
                            deptacc.printStackTrace();
                        }

                    }
                    if (custID == null && customerName != null && !customerName.equals("")) {
                        logger.log(Level.INFO, " If ID null add customer");

                        DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                        Row r_org = new Row("AaaOrganization");
                        r_org.set("NAME", customerName);
                        r_org.set("CREATEDTIME", (new Long(System.currentTimeMillis())));
                        dobj1.addRow(r_org);

                        Row r_address = new Row("AaaPostalAddress");
                        // The new rows take their ids from r_org and r_dept_acc before anything is
                        // stored, so all of them are added together by the single add call below.
                        r_address.set("POSTALADDR_ID", r_org.get("ORG_ID"));
                        dobj1.addRow(r_address);

                        Row r_org_address = new Row("AaaOrgPostalAddr");
                        r_org_address.set("ORG_ID", r_org.get("ORG_ID"));
                        r_org_address.set("POSTALADDR_ID", r_address.get("POSTALADDR_ID"));
                        dobj1.addRow(r_org_address);

                        Row r_contact = new Row("AaaContactInfo");
                        dobj1.addRow(r_contact);

                        Row r_org_contact = new Row("AaaOrgContactInfo");
                        r_org_contact.set("ORG_ID", r_org.get("ORG_ID"));
                        r_org_contact.set("CONTACTINFO_ID", r_contact.get("CONTACTINFO_ID"));
                        dobj1.addRow(r_org_contact);

                        Row r_cust = new Row("Customer");
                        r_cust.set("CUSTOMER_ID", r_org.get("ORG_ID"));
                        dobj1.addRow(r_cust);
                        Row r_dept_acc = new Row("Department_Account");
                        r_dept_acc.set("DEPARTMENTID",departmentID);
                        r_dept_acc.set("ACCOUNTID",r_cust.get("CUSTOMER_ID"));
                        dobj1.addRow(r_dept_acc);

                        Row tg_row = new Row("Account_TopicGroup");
                        tg_row.set("DEPARTMENT_ACCOUNTID",r_dept_acc.get("DEPARTMENT_ACCOUNTID"));
                        tg_row.set("TOPICGROUPID",new Long(-1));
                        dobj1.addRow(tg_row);

                        ResourcesUtil.getInstance().add(dobj1);

                        // ORG_ID is read again after the add so that the index entry and the links
                        // below use the stored id.
                        custID = (Long) r_org.get("ORG_ID");
                        ServiceDeskUtil.getInstance().enterIndexDetails("Customer", "Account", "Add", custID, departmentID);
                    } else if (customerName == null || customerName.equals("")) {
                        custID = null;
                    }
                    logger.log(Level.INFO, " custID " + custID);

                    Hashtable customerDetails = CustomersUtil.getInstance().getCustomerNameForRequester(new Long(userIDStr));
                    Long dbCustID = (Long) customerDetails.get("CustomerID");
                    logger.log(Level.INFO, " dbCustID " + dbCustID);

                    boolean isDBAccActive = ServiceDeskUtil.getInstance().checkAccountActive(dbCustID);

                    // For a sub account, the parent account decides whether it is active
                    if(isDBAccActive)
                    {
                           Criteria suba = new Criteria(Column.getColumn("SubAccount", "SUBACCOUNTID"), dbCustID, 0);
                           Long issubacc = (Long)DBUtilities.getInstance().getResultObject("SubAccount", suba, "SUBACCOUNTID");
                           if (issubacc != null) {
                           Long parentacc = (Long)DBUtilities.getInstance().getResultObject("SubAccount", suba, "PARENTACCOUNTID");
                           isDBAccActive = ServiceDeskUtil.getInstance().checkAccountActive(parentacc);
                           dbCustID = parentacc;
                         }
                    }
                    // The requester is already linked to another account, so that link is moved to
                    // custID in place.
                    if (dbCustID != null && custID != null && !dbCustID.equals(custID)) {
                        logger.log(Level.INFO, " If dbCustID & custID not null");
                        Criteria crit = new Criteria(Column.getColumn("Customer_Requester", "REQUESTER_ID"), new Long(userIDStr), 0);
                        DBUtilities.getInstance().updateColumnStatus("Customer_Requester", "CUSTOMER_ID", custID, crit);
                    } else if (dbCustID != null && custID == null && isDBAccActive) {
                        logger.log(Level.INFO, " If dbCustID not null & custID null");
                        Criteria delCustUserRow = new Criteria(Column.getColumn("Customer_Requester", "REQUESTER_ID"), new Long(userIDStr), 0);
                        ResourcesUtil.getInstance().getPersistenceRemote().delete(delCustUserRow);
                    } else if (custID != null && dbCustID == null) {
                        logger.log(Level.INFO, " If custID not null & dbCustID null");

                        DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                        Row r_custUser = new Row("Customer_Requester");
                        r_custUser.set("CUSTOMER_ID", custID);
                        r_custUser.set("REQUESTER_ID", new Long(userIDStr));
                        dobj1.addRow(r_custUser);

                        Criteria crit2 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), new Long(userIDStr), 0);

                        Criteria crit3 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), departmentID, 0);
                        Criteria crit4 = crit2.and(crit3);
                        Long user_deptID = (Long) DBUtilities.getInstance().getResultObject("DepartmentUser", crit4, "DEPARTMENTUSERID");
                        
                        Row r_Requester = new Row("Requester");
                        r_Requester.set("DEPARTMENTUSERID", user_deptID);
                        r_Requester.set("USERSTATUS", "User");
                        dobj1.addRow(r_Requester);


                        ResourcesUtil.getInstance().getPersistenceRemote().add(dobj1);
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while checkForCustomer in checkForUser", e);
                }
                try {
                    updateRequesterDetails(userIDStr, userName, screenName, email, contactNumber, mobile, departmentID);
                } catch (Exception e) {
                   logger.log(Level.SEVERE, "Exception while editing Contact Info details in checkForUser", e);
                }
                if ("false".equals(newContact)) {
                    // Import an existing contact into the department if not yet there
                    Criteria deptCrit1 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), new Long(userIDStr), 0);
                    Criteria deptCrit2 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), departmentID, 0);
                    Criteria deptCrit = deptCrit1.and(deptCrit2);
                    Long deptUserCheck = (Long) DBUtilities.getInstance().getResultObject("DepartmentUser", deptCrit, "USERID");
                    if (deptUserCheck == null) {
                        try {
                            CustomersUtil.getInstance().importRelatedAccounts(new Long(userIDStr), departmentID);
                            ServiceDeskUtil.getInstance().enterIndexDetails("Requester", "Contact", "Add", new Long(userIDStr), departmentID);
                        } catch (Exception deptuser) {
                            logger.log(Level.SEVERE, "Exception Occured while importing the existing contact and assosiated accounts to the department");
                            deptuser.printStackTrace();
                        }
                    }
                }
        return userIDStr;
    }

    /**
     * Overwrites the stored name, screen name, email, landline and mobile with the given values.
     * The contact info is updated before the user data object, and the index entry is refreshed
     * last.
     */
    private void updateRequesterDetails(String userIDStr, String userName, String screenName, String email, String contactNumber, String mobile, Long departmentID) throws Exception {
        logger.log(Level.INFO, " Editing requester details");
        Row editUserRow = new Row("AaaUser");
        editUserRow.set("USER_ID", new Long(userIDStr));

        DataObject editUserDO = ResourcesUtil.getInstance().getPersistenceRemote().getForPersonality("SDUser", editUserRow);
        if (editUserDO.containsTable("AaaUser")) {
            // FIRST_NAME always takes the name given in the request, even when the contact was
            // found by email under another name.
            editUserDO.set("AaaUser", "FIRST_NAME", userName);
        }
        if (screenName != null && !"".equals(screenName)) {
            // Free the screen name from any other user before assigning it to this one
            Criteria twt_criter = new Criteria(Column.getColumn("TwitterUser", "USERID"), new Long(userIDStr), 1);
            // This runs before the screen name is set below, so one screen name never stays on two
            // users.
            Criteria twt_crit = twt_criter.and(new Criteria(Column.getColumn("TwitterUser", "SCREENNAME"), screenName, 0, true));
            ResourcesUtil.getInstance().getPersistenceRemote().delete(twt_crit);
            if (editUserDO.containsTable("TwitterUser")) {
                editUserDO.set("TwitterUser", "SCREENNAME", screenName);
            } else {
                Row edittwtRow = new Row("TwitterUser");
                edittwtRow.set("USERID", new Long(userIDStr));
                edittwtRow.set("SCREENNAME", screenName);
                // A row created here has no TWITTERID; only USERID and SCREENNAME are known.
                edittwtRow.set("TWITTERID", null);
                editUserDO.addRow(edittwtRow);
            }
        }

        if (editUserDO.containsTable("AaaUserContactInfo")) {
            // Contact details change only when the user already has a contact info row; no contact
            // info row is created here.
            Long editContID = (Long) editUserDO.getFirstValue("AaaUserContactInfo", "CONTACTINFO_ID");
            if (editContID != null) {
                Row editContRow = new Row("AaaContactInfo");
                editContRow.set("CONTACTINFO_ID", editContID);
                DataObject editContactDO = ResourcesUtil.getInstance().getPersistenceRemote().get("AaaContactInfo", editContRow);
                Row editContactInfoRow = editContactDO.getFirstRow("AaaContactInfo");
                if (email != null && !email.equals("") && !email.equals("-")) {
                    editContactInfoRow.set("EMAILID", email.toLowerCase());
                } else {
                    editContactInfoRow.set("EMAILID", null);
                }
                if (contactNumber != null && !contactNumber.equals("") && !contactNumber.equals("-")) {
                    editContactInfoRow.set("LANDLINE", contactNumber);
                } else {
                    editContactInfoRow.set("LANDLINE", null);
                }
                if (mobile != null && !mobile.equals("") && !mobile.equals("-")) {
                    editContactInfoRow.set("MOBILE", mobile);
                } else {
                    editContactInfoRow.set("MOBILE", null);
                }
                editContactDO.updateRow(editContactInfoRow);
                ResourcesUtil.getInstance().update(editContactDO);
            }
        }

        ResourcesUtil.getInstance().update(editUserDO);
        ServiceDeskUtil.getInstance().enterIndexDetails("Requester", "Contact", "Update", new Long(userIDStr), departmentID);
    }

}
