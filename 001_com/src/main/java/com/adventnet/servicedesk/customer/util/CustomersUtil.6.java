package com.adventnet.servicedesk.customer.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class CustomersUtil {

    private static Logger logger = Logger.getLogger(CustomersUtil.class.getName());

    public Long getAccountFormDomain(String domainName) throws Exception {
        Long accID = null;
        logger.log(Level.INFO, "domainName for the domainName " + domainName);
        if (domainName != null && !"".equals(domainName)) {
            domainName = domainName.trim();
            Criteria cr = new Criteria(Column.getColumn("Account_DomainName", "DOMAINNAME"), domainName, 0);
            accID = (Long) DBUtilities.getInstance().getResultObject("Account_DomainName", cr, "ACCOUNTID");
        }
        logger.log(Level.INFO, "accID for the domainName " + accID);
        return accID;
    }

    public Vector getAccountsFormDomains(String[] domainNames) throws Exception {
        Vector accVec = new Vector();
        if (domainNames != null && domainNames.length > 0) {
            for (int i = 0; i < domainNames.length; i++) {
                String str = domainNames[i];
                domainNames[i] = str.trim().toLowerCase();
            }
            Criteria cr = new Criteria(Column.getColumn("Account_DomainName", "DOMAINNAME"), domainNames, 8);
            accVec = DBUtilities.getInstance().getResultVector("Account_DomainName", cr, "ACCOUNTID");
        }
        logger.log(Level.INFO, "accVec for the domainNames " + accVec);
        return accVec;
    }

    public void associateAccount(Long userID, String trimFromAddress, Long departmentID) throws Exception {
        int index = trimFromAddress.indexOf("@");
        String domainName = trimFromAddress.substring(index + 1, trimFromAddress.length());
        ServiceDeskUtil sUtil = ServiceDeskUtil.getInstance();
        if (domainName != null && !"".equals(domainName)) {
            Hashtable excludeDomains = sUtil.getExcludeDomainList();
            if (excludeDomains.containsValue(domainName)) {
                logger.log(Level.INFO, " domain name is in exluded list, hence not associating the contact to account. " + domainName);
                return;
            }
        } else {
            logger.log(Level.INFO, " Auto acccount association is not possible, DomainName is null");
            return;
        }
        boolean associateAcc = false;
        Long accID = null;
        boolean newAccount = false;
        associateAcc = sUtil.getAutoAccountAssign();
        logger.log(Level.INFO, "associateAcc in associateAccount " + associateAcc);
        try {
            if (associateAcc) {
                accID = getAccountFormDomain(domainName);
                if (accID == null) {
                    boolean autoAccAddition = sUtil.getAutoAccountAddition();
                    logger.log(Level.INFO, "autoAccAddition in associateAccount " + autoAccAddition);
                    if (autoAccAddition) {
                        accID = sUtil.addAccountForDomain(domainName, departmentID);
                        newAccount = true;
                    }
                }
                if (accID != null) {
                    logger.log(Level.INFO, "Inside associating account in associateAccount " + accID);
                    DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                    Row r_custUser = new Row("Customer_Requester");
                    r_custUser.set("CUSTOMER_ID", accID);
                    r_custUser.set("REQUESTER_ID", userID);
                    dobj1.addRow(r_custUser);
                    ResourcesUtil.getInstance().getPersistenceRemote().add(dobj1);
                    SelectQuery sql = NotificationFactory.getInstance().getSelectQuery("AutoAssociation", userID, departmentID);
                    DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
                    String title = NotificationStringParser.getInstance().getSubjectConfiguration("AutoAssociation_Notify", departmentID);
                    title = NotificationStringParser.getInstance().getNotificationString(dObject, title);
                    String content = null;
                    if (newAccount) {
                        content = NotificationStringParser.getInstance().getContentConfiguration("AutoAssociation_Notify", departmentID);
                        content = NotificationStringParser.getInstance().getNotificationString(dObject, content, null, null);
                    } else {
                        content = NotificationStringParser.getInstance().getContentConfiguration("AutoAssociation_Notify", departmentID);
                        content = NotificationStringParser.getInstance().getNotificationString(dObject, content, null, null);
                    }
                    notifyAutoAssign(title, content);
                }
                importRelatedAccounts(userID, departmentID);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception occured while auto associating contact to account.");
            e.printStackTrace();
        }
    }

    public void notifyAutoAssign(String titleStr, String contentStr) throws Exception {
        logger.log(Level.INFO, "notifyAutoAssign called");
        String toAddress = null;
        String messageID = null;
        String title = titleStr;
        String content = contentStr;
        try {
            String toNotify = ServiceDeskUtil.getInstance().getGlobalConfigValue("AutoAssignNotification", "EmailAutoAssign");
            if (toNotify != null && toNotify.equalsIgnoreCase("on")) {
                String escalatedTo = ServiceDeskUtil.getInstance().getGlobalConfigValue("AutoAssignNotification", "ESCALATETOID");
                Long escToID = null;
                if (escalatedTo != null) {
                    escToID = new Long(escalatedTo);
                }
                logger.log(Level.INFO, "calling escalation ID {0}", escToID);
                Hashtable hash = NotificationFactory.getInstance().getUsersToNofity(escToID, "E-Mail");
                Enumeration en = hash.keys();
                logger.log(Level.FINE, " hash " + hash);
                while (en.hasMoreElements()) {
                    Long temp = (Long) en.nextElement();
                    if (toAddress != null) {
                        toAddress = toAddress + "," + (String) hash.get(temp);
                    } else {
                        toAddress = (String) hash.get(temp);
                    }
                }
                messageID = NotificationFactory.getInstance().sendMailNotification(toAddress, title, content, null, "text/html", null, null, null, null, null);
                NotificationFactory.getInstance().populateNotificationTable(Long.valueOf(1), null, title, content, "", messageID, toAddress);
            } else {
                logger.log(Level.INFO, "toNotify is off. No Notification send");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while notifying auto assign {0}", e);
        }
    }

    public void updateCustomersStatus(boolean statusValue, Long[] id, HttpServletRequest request) throws Exception {
        Criteria statusCrit = new Criteria(Column.getColumn("Customer", "CUSTOMER_ID"), id, 8);
        DBUtilities.getInstance().updateColumnStatus("Customer", "ISDELETED", Boolean.valueOf(statusValue), statusCrit);
        if (request != null) {
            ArrayList accDetails = new ArrayList();
            for (int i = 0; i < id.length; i++) {
                Criteria accNameCrit = new Criteria(Column.getColumn("AaaOrganization", "ORG_ID"), id[i], 0);
                String accName = (String) DBUtilities.getInstance().getResultObject("AaaOrganization", accNameCrit, "NAME");
                HashMap accDetailsMap = new HashMap();
                accDetailsMap.put(id[i].toString(), accName);
                accDetails.add(accDetailsMap);
            }
            logAccDetails(accDetails, 3);
        }
    }

    public ArrayList activeCustomersIds(ArrayList parentIDs) throws Exception {
        ArrayList modifiedArr = new ArrayList();
        ArrayList newParentIDs = new ArrayList();
        if (parentIDs != null) {
            Criteria crit = new Criteria(Column.getColumn("Customer", "CUSTOMER_ID"), parentIDs.toArray(), 8);
            crit = crit.and(new Criteria(Column.getColumn("Customer", "ISDELETED"), false, 0));
            SelectQueryImpl sq = new SelectQueryImpl(new Table("Customer"));
            sq.setCriteria(crit);
            sq.addSelectColumn(Column.getColumn("Customer", "CUSTOMER_ID"));
            DataObject actDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
            if (actDO.isEmpty() == false) {
                Iterator it = actDO.getRows("Customer");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    Long custId = (Long) row.get("CUSTOMER_ID");
                    modifiedArr.add(custId);
                }
            }
            for (int i = 0; i < parentIDs.size(); i++) {
                Long id = new Long(parentIDs.get(i).toString());
                if (modifiedArr.contains(id)) {
                    newParentIDs.add(id);
                }
            }
        }
        return newParentIDs;
    }

    public LinkedHashMap getCustomerFieldDetails(HashMap hMap, HttpServletRequest request) throws Exception {
        LinkedHashMap map = new LinkedHashMap();
        String custId = (String) hMap.get("CUSTOMERID");
        Long deptId = ServiceDeskUtil.getInstance().getDepartmentID(request);
        Long scpConfigDeptID = ServiceDeskUtil.getInstance().getSCPConfigDeptID(request);
        Criteria c = new Criteria(Column.getColumn("Customer_Salesrep", "CUSTOMER_ID"), new Long(custId), 0);
        SDResourceBundle bnd = new SDResourceBundle(request);
        SelectQuery sqi = new SelectQueryImpl(new Table("Customer_Salesrep"));
        String[] joinCol1 = {"SALESREP_ID"};
        String[] joinCol2 = {"USER_ID"};
        Join join = new Join("Customer_Salesrep", "AaaUser", joinCol1, joinCol2, 1);
        sqi.addJoin(join);
        sqi.addSelectColumn(Column.getColumn("Customer_Salesrep", "CUSTOMER_SALESREP_ID"));
        sqi.addSelectColumn(Column.getColumn("Customer_Salesrep", "SALESREP_ID"));
        sqi.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sqi.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        sqi.setCriteria(c);
        DataObject custDO = DataAccess.get(sqi);
        if (custDO.containsTable("AaaUser")) {
            String acMngr = "".equals(custDO.getFirstValue("AaaUser", "FIRST_NAME")) ? "-" : (String) custDO.getFirstValue("AaaUser", "FIRST_NAME");
            map.put(bnd.getString("sdp.accounts.viewaccount.accountmanager"), acMngr);
        }
        Long deptaccID = null;
        if (custId != null && !"".equals(custId)) {
            Criteria c1 = new Criteria(Column.getColumn("Department_Account", "ACCOUNTID"), new Long(custId), 0);
            Criteria c2 = new Criteria(Column.getColumn("Department_Account", "DEPARTMENTID"), deptId, 0);
            Criteria crit = c1.and(c2);
            deptaccID = (Long) DBUtilities.getInstance().getResultObject("Department_Account", crit, "DEPARTMENT_ACCOUNTID");
        }
        TreeMap UDFtreemap = new TreeMap(new CompareImpl());
        TreeMap globalUDFtreemap = new TreeMap(new CompareImpl());
        Vector udfFields = null;
        Vector globaludfFields = null;
        if (("-1").equals(custId)) {
            udfFields = ServiceDeskUtil.getInstance().getUserDefinedFields("Customer_Fields", deptId);//for account
        } else if (deptaccID != null) {
            udfFields = ServiceDeskUtil.getInstance().getUDFWithValues("Customer_Fields", deptaccID.toString(), deptId);
        }
        if (udfFields != null && udfFields.size() > 0) {
            UDFtreemap = ServiceDeskUtil.getInstance().getUDFColumValues("Customer_Fields", udfFields, deptaccID);//Passing Department_accountid for an account
            Set set = UDFtreemap.entrySet();
            Iterator it = set.iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                String cust_FieldLabel = (String) entry.getKey();
                String cust_FieldValue = (String) entry.getValue();
                map.put(cust_FieldLabel, cust_FieldValue);
            }

        }
        if (custId != null) {
            globaludfFields = ServiceDeskUtil.getInstance().getUDFWithValues("GlobalAccount_Fields", custId, scpConfigDeptID);
        } else {
            globaludfFields = ServiceDeskUtil.getInstance().getUserDefinedFields("GlobalAccount_Fields", scpConfigDeptID);
        }
        if (globaludfFields != null && globaludfFields.size() > 0) {
            globalUDFtreemap = ServiceDeskUtil.getInstance().getUDFColumValues("GlobalAccount_Fields", globaludfFields, new Long(custId));
            Set set = globalUDFtreemap.entrySet();
            Iterator it = set.iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                String global_FieldLabel = (String) entry.getKey();
                String global_FieldValue = (String) entry.getValue();
                map.put(global_FieldLabel, global_FieldValue);
            }

        }
        return map;
    }

    public String getAllIdsString(String query) throws Exception {
        query = query.replaceAll("like n", "like N");
        Statement st = null;
        ResultSet rs = null;
        Connection con = RelationalAPI.getInstance().getConnection();
        String accList = null;
        try {
            st = con.createStatement();
            rs = st.executeQuery(query);
            while (rs.next()) {
                if (accList == null) {
                    accList = rs.getString("org_id");
                } else {
                    accList = accList + "," + rs.getString("org_id");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (st != null) {
                st.close();
            }
            if(con != null){
                con.close();
            }
            if (rs != null) {
                rs.close();
            }
        }
        return accList;
    }

    public SelectQueryImpl getProductQueryForContact(Long contactId, Long departmentID, String... varArg) throws Exception {

        SelectQueryImpl sql = SelectQueryUtil.getInstance().getBasicProductQuery();
        if (contactId != null) {
            Criteria ct1 = null;
            Criteria crit = null;
            Long accountID = null;
            if (varArg.length > 0) {
                crit = new Criteria(Column.getColumn("WorkOrder_Account", "WORKORDERID"), Long.parseLong(varArg[0]), 0);
                accountID = (Long) DBUtilities.getInstance().getResultObject("WorkOrder_Account", crit, "ACCOUNTID");
            } else {
                crit = new Criteria(Column.getColumn("Customer_Requester", "REQUESTER_ID"), contactId, 0);
                accountID = (Long) DBUtilities.getInstance().getResultObject("Customer_Requester", crit, "CUSTOMER_ID");
            }
            logger.log(Level.INFO, " accountID {0} ", accountID);
            if (accountID != null) {
                Criteria suba = new Criteria(Column.getColumn("SubAccount", "SUBACCOUNTID"), accountID, 0);
                Long issubacc = (Long) DBUtilities.getInstance().getResultObject("SubAccount", suba, "SUBACCOUNTID");
                if (issubacc != null) {
                    Long parentacc = (Long) DBUtilities.getInstance().getResultObject("SubAccount", suba, "PARENTACCOUNTID");
                    ct1 = new Criteria(Column.getColumn("Customer_Product", "CUSTOMER_ID"), parentacc, 0);
                } else {
                    ct1 = new Criteria(Column.getColumn("Customer_Product", "CUSTOMER_ID"), accountID, 0);
                }
            } else {
                ct1 = new Criteria(Column.getColumn("Customer_Product", "CUSTOMER_ID"), new Long(-1), 0);
            }
            Criteria crit12 = new Criteria(Column.getColumn("ComponentDefinition", "DEPARTMENTID"), departmentID, 0);
            if (ct1 != null) {
                crit12 = (crit12).and(ct1);
            }
            logger.log(Level.INFO, " criteria {0} ", ct1);
            sql.setCriteria(crit12);
        }
        return sql;
    }

    public TreeMap getComponentList(SelectQueryImpl sql, String... varArg) throws Exception {
        sql.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPEID"));
        sql.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME"));
        sql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
        sql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"));
        sql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"));
        Criteria crit = sql.getCriteria();
        crit = crit.and(new Criteria(Column.getColumn("ComponentDefinition", "ISDELETED"), false, 0));
        if (varArg.length > 0 && varArg[0] != null) {
            crit = crit.or(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), varArg[0], 0));
        }
        TreeMap<String, TreeMap<String, String>> pTypeProList = DBUtilities.getInstance().getProductListSelectQuery(sql, crit);
        return pTypeProList;
    }
    
    public TreeMap getProListForContact(Long contactId,Long departmentID, String ...varArg) throws Exception{
        if(varArg.length == 1){
            return getComponentList(getProductQueryForContact(contactId,departmentID), varArg[0]);
        }
        else if(varArg.length == 2){
            return getComponentList(getProductQueryForContact(contactId,departmentID, varArg[1]), varArg[0]);
        }
        return getComponentList(getProductQueryForContact(contactId,departmentID));
    }
    
    //Returns the DataObject of the account with the given name: an existing account is imported
    //into the department, otherwise a new account is added to it
    public DataObject addNewAccount(String accName, HttpServletRequest request, Long... deptId) throws Exception{
        Long departmentID = null;
        if(request == null){
            departmentID = deptId[0];
        }
        else{
            departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
        }
        DataObject addOrgDO = null;
        Long custID = ServiceDeskUtil.getInstance().getOrganizationID(accName);
        if (custID != null) {
            Criteria crit = new Criteria(new Column("AaaOrganization", "ORG_ID"), custID, 0);
            addOrgDO = ResourcesUtil.getInstance().getPersistenceRemote().get("AaaOrganization", crit);
            try {
                importAccountAndSubAccount(custID, departmentID);
            } catch (Exception deptacc) {
                logger.log(Level.SEVERE, "Exception Occured while importing the existing Account and assosiated subaccounts to the department");
                deptacc.printStackTrace();
            }
        } else {
            DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
            Row r_org = new Row("AaaOrganization");
            r_org.set("NAME", accName);
            r_org.set("CREATEDTIME", new Long(System.currentTimeMillis()));
            dobj1.addRow(r_org);
            Row r_address = new Row("AaaPostalAddress");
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
            Row r_dep = new Row("Department_Account");
            r_dep.set("ACCOUNTID", r_org.get("ORG_ID"));
            r_dep.set("DEPARTMENTID", departmentID);
            dobj1.addRow(r_dep);
            Row tg_row = new Row("Account_TopicGroup");
            tg_row.set("DEPARTMENT_ACCOUNTID", r_dep.get("DEPARTMENT_ACCOUNTID"));
            tg_row.set("TOPICGROUPID", new Long(-1));
            dobj1.addRow(tg_row);
            addOrgDO = ResourcesUtil.getInstance().add(dobj1);
            ServiceDeskUtil.getInstance().enterIndexDetails("Customer", "Account", "Add", (Long) r_org.get("ORG_ID"), departmentID);
        }
        return addOrgDO;
    }

    
}
