package com.adventnet.servicedesk.customer.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ejb.PersistenceRemote;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.supportcenter.activity.util.ActivityUtil;
import com.calvodex.supportcenter.compliance.pii.PIIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomersUtil {

    private static Logger logger = Logger.getLogger(CustomersUtil.class.getName());

    /**
     * Returns the PARENTACCOUNTID stored for this id in SubAccount, not a boolean.
     */
    public Long isSubAccount(Long custID) throws Exception {
        Criteria suba = new Criteria(Column.getColumn("SubAccount", "SUBACCOUNTID"), custID, 0);
        Long issubacc = (Long) DBUtilities.getInstance().getResultObject("SubAccount", suba, "PARENTACCOUNTID");
        return (issubacc);
    }

    /**
     * Collects the ids marked "ChildAccount" in the map built for this account and department.
     */
    private Long[] getAccountNSubACIds(Long accountId, Long deptId) throws Exception {
        HashMap accParentChildMap = getAccNSubAccInHashMap(accountId, deptId);
        Set keys = accParentChildMap.keySet();
        Iterator keyIter = keys.iterator();
        int i = 0;
        // Sized one less than the map, so the map is expected to hold exactly one entry whose
        // value is not "ChildAccount". Each ChildAccount key fills the next slot in key iteration
        // order. An empty map gives size -1 and throws NegativeArraySizeException. Fewer child
        // entries than slots leave trailing nulls.
        Long[] acIdArr = new Long[accParentChildMap.size() - 1];
        while (keyIter.hasNext()) {
            Object idAsKey = keyIter.next();
            String accType = (String) accParentChildMap.get(idAsKey);
            if ("ChildAccount".equals(accType)) {
                Long accID = (Long) idAsKey;
                acIdArr[i] = accID;
                i++;
            }
        }
        return acIdArr;
    }

    /**
     * Deletes the account in account_id from the department in department_id, anonymizes its
     * active contacts and removes its activities. Returns false when a work order still refers to
     * the account.
     */
    private boolean deleteAccount(JSONObject json) throws Exception {
        Long accId = json.getLong("account_id");
        Long deptId = json.getLong("department_id");
        HttpServletRequest request = null;
        if (json.has("request_obj")) {
            // This entry is optional; without it anonymizeUser receives a null request.
            request = (HttpServletRequest) json.get("request_obj");
        }
        PersistenceRemote persistenceRemote = ResourcesUtil.getInstance().getPersistenceRemote();
        // Contact ids are read before anything is deleted, so the anonymizing step below works
        // from the contacts the account had at the start.
        SelectQuery contactIds = getActiveContactsForAcc(accId);
        DataObject delIdDO = DataAccess.get(contactIds);
        Iterator iterateID = delIdDO.get("Customer_Requester", "REQUESTER_ID");
        ArrayList ar = getInArrayList(iterateID);
        Object[] longID = ar.toArray();
        String[] DelUserId = getStringArray(longID);                 
        try {
            Criteria crit = new Criteria(Column.getColumn("AaaOrganization", "ORG_ID"), accId, 0);
            // This delete runs first. If a foreign key refuses it, the exception skips every later
            // step, so no Department_Account, ServiceCTR, anonymizing or activity changes are
            // made.
            persistenceRemote.delete(crit);

            crit = new Criteria(Column.getColumn("Department_Account", "ACCOUNTID"), accId, 0);
            crit = crit.and(new Criteria(Column.getColumn("Department_Account", "DEPARTMENTID"), deptId, 0));
            persistenceRemote.delete(crit);

            ServiceDeskUtil.getInstance().enterIndexDetails("Customer", "Account", "Delete", accId, deptId);

            Criteria ctr_crit = new Criteria(Column.getColumn("ServiceCTR", "CUSTOMER_ID"), accId, 0);
            ctr_crit = ctr_crit.and(new Criteria(Column.getColumn("ServiceCTR", "DEPARTMENTID"), deptId, 0));
            persistenceRemote.delete(ctr_crit);
            
            //To anonymize the users associated with that account
            JSONObject inputJson = new JSONObject();
            JSONArray userJsonArray = new JSONArray();
            JSONObject obj;
            int idLen = DelUserId.length;
            for(int i=0;i<idLen;i++){
                obj = new JSONObject();
                String userId = DelUserId[i];
                obj.put("id",userId);
                // Each contact gets a placeholder name built from its id, so id "305" becomes
                // "Anonymize_305". With no contacts, an empty array and len 0 are still passed on.
                obj.put("anonymize_name","Anonymize_"+userId);
                userJsonArray.put(obj);
            }
            inputJson.put("user", userJsonArray);
            inputJson.put("len", idLen);
            String isAnonUserEnabled = ServiceDeskUtil.getInstance().getGlobalConfigValue("Privacy_Conf","Anon_User");
            // This is true only when the stored value is exactly "true". A missing value or any
            // other text gives false.
            inputJson.put("is_privacy_enabled","true".equals(isAnonUserEnabled));
            inputJson.put("dept_id",deptId.toString());
            UserUtil.getInstance().anonymizeUser(request,inputJson);

            ArrayList<Long> actIds = ActivityUtil.getInstance().getAssociatedActIdList("account", new Long[]{accId});
            ActivityUtil.getInstance().delAssociatedAct(actIds);
            
            // These keys exist only when the ids were found, and the rows are deleted after the
            // organization row.
            if (json.has("contact_info_id")) {                

                Long contactInfoId = json.getLong("contact_info_id");

                crit = new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), contactInfoId, 0);

                persistenceRemote.delete(crit);
            }

            if (json.has("postal_add_id")) {

                Long postalAddId = json.getLong("postal_add_id");

                crit = new Criteria(Column.getColumn("AaaPostalAddress", "POSTALADDR_ID"), postalAddId, 0);

                persistenceRemote.delete(crit);
            }            
        } catch (DataAccessException dae) {
            String cause = dae.getCause().toString();
            String pSqlVioletKey = "update or delete on table \"customer\" violates foreign key constraint \"workorder_account_";
            String msSqlVioletKey = "The DELETE statement conflicted with the REFERENCE constraint \"WorkOrder_";
            String mySqlVioletKey = "Cannot delete or update a parent row: a foreign key constraint fails";
            // Returning false tells the caller that a work order still references the account.
            // That case is recognised only by matching the foreign key error text of PostgreSQL,
            // SQL Server or MySQL in the cause.
            if (cause.contains(pSqlVioletKey) || cause.contains(msSqlVioletKey) || cause.contains(mySqlVioletKey)) {
                return false;
            } else {
                // This second pair covers archived work orders. The MySQL message above names no
                // table, so it already matches this case.
                pSqlVioletKey = "update or delete on table \"customer\" violates foreign key constraint \"arc_workorder_";
                msSqlVioletKey = "DELETE statement conflicted with the REFERENCE constraint \"Arc_WorkOrder";
                if (cause.contains(pSqlVioletKey) || cause.contains(msSqlVioletKey)) {
                    return false;
                }
            }

        }

        return true;
    }

    /**
     * Adds contact_info_id, postal_add_id and account_name for the account in account_id to the
     * given object and returns that same object.
     */
    private JSONObject getContactInfoIDNPostalAddID(JSONObject json) throws Exception{
        
        Long accId = json.getLong("account_id");

        SelectQueryImpl sqi = new SelectQueryImpl(new Table("AaaOrganization"));

        Join join = new Join("AaaOrganization", "AaaOrgPostalAddr", new String[]{"ORG_ID"}, new String[]{"ORG_ID"}, 1);

        sqi.addJoin(join);

        join = new Join("AaaOrganization", "AaaOrgContactInfo", new String[]{"ORG_ID"}, new String[]{"ORG_ID"}, 1);

        sqi.addJoin(join);

        Criteria crit = new Criteria(Column.getColumn("AaaOrganization", "ORG_ID"), accId, 0);

        sqi.setCriteria(crit);

        sqi.addSelectColumn(Column.getColumn("AaaOrganization", "ORG_ID"));

        sqi.addSelectColumn(Column.getColumn("AaaOrganization", "NAME"));

        sqi.addSelectColumn(Column.getColumn("AaaOrgContactInfo", "ORG_ID"));

        sqi.addSelectColumn(Column.getColumn("AaaOrgContactInfo", "CONTACTINFO_ID"));

        sqi.addSelectColumn(Column.getColumn("AaaOrgPostalAddr", "ORG_ID"));

        sqi.addSelectColumn(Column.getColumn("AaaOrgPostalAddr", "POSTALADDR_ID"));

        DataObject dobj = DataAccess.get(sqi);

        Row row = dobj.getRow("AaaOrgContactInfo");

        Long contactInfoId = null;

        if (row != null) {

            contactInfoId = (Long) row.get("CONTACTINFO_ID");

        }

        row = dobj.getRow("AaaOrgPostalAddr");

        Long postalAddressId = null;

        if (row != null) {

            postalAddressId = (Long) row.get("POSTALADDR_ID");

        }

        row = dobj.getRow("AaaOrganization");

        String accountName = null;

        if (row != null) {

            accountName = (String) row.get("NAME");

        }
        
        // In org.json, putting a null value removes the key. A missing contact or address
        // therefore leaves no key, and deleteAccount skips that delete; a missing name likewise
        // leaves no account_name.
        json.put("contact_info_id", contactInfoId);
        json.put("postal_add_id", postalAddressId);
        json.put("account_name", accountName);
        
        return json;
    }
    
    //To set the account status as inactive
    
    private void setAccountInactive(ArrayList failedList, Long deptId) throws Exception {
            
            // Marks every customer in failedList as deleted. When PII settings exist, it also
            // blanks address and contact fields within deptId, removes domain names and clears the
            // configured PII columns. Without PII settings, only ISDELETED is set.
            JSONObject piiJSON = PIIUtil.getInstance().getPIIFieldsInfoAsJSON();

            logger.log(Level.INFO, "pii json fields are   {0}", piiJSON);

            if (piiJSON != null) {

                SelectQueryImpl sqi = new SelectQueryImpl(new Table("AaaOrganization"));

                Join join = new Join("AaaOrganization", "Customer", new String[]{"ORG_ID"}, new String[]{"CUSTOMER_ID"}, 1);

                sqi.addJoin(join);

                join = new Join("AaaOrganization", "AaaOrgPostalAddr", new String[]{"ORG_ID"}, new String[]{"ORG_ID"}, 1);

                sqi.addJoin(join);

                join = new Join("AaaOrganization", "GlobalAccount_Fields", new String[]{"ORG_ID"}, new String[]{"ACCOUNTID"}, 1);

                sqi.addJoin(join);

                join = new Join("AaaOrganization", "Account_DomainName", new String[]{"ORG_ID"}, new String[]{"ACCOUNTID"}, 1);

                sqi.addJoin(join);

                join = new Join("AaaOrganization", "Department_Account", new String[]{"ORG_ID"}, new String[]{"ACCOUNTID"}, 1);

                sqi.addJoin(join);

                join = new Join("Department_Account", "Customer_Fields", new String[]{"DEPARTMENT_ACCOUNTID"}, new String[]{"DEPARTMENT_ACCOUNTID"}, 1);

                sqi.addJoin(join);

                join = new Join("AaaOrgPostalAddr", "AaaPostalAddress", new String[]{"POSTALADDR_ID"}, new String[]{"POSTALADDR_ID"}, 1);

                sqi.addJoin(join);

                join = new Join("AaaOrganization", "AaaOrgContactInfo", new String[]{"ORG_ID"}, new String[]{"ORG_ID"}, 1);

                sqi.addJoin(join);

                join = new Join("AaaOrgContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 1);

                sqi.addJoin(join);

                join = new Join("Customer", "Customer_Product", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, 1);

                sqi.addJoin(join);

                join = new Join("Customer_Product", "Sales_Fields", new String[]{"CUSTOMER_PRODUCT_ID"}, new String[]{"SALESID"}, 1);

                sqi.addJoin(join);

                sqi.addSelectColumn(Column.getColumn("AaaOrganization", "ORG_ID"));

                sqi.addSelectColumn(Column.getColumn("Customer", "CUSTOMER_ID"));

                sqi.addSelectColumn(Column.getColumn("Customer", "ISDELETED"));

                sqi.addSelectColumn(Column.getColumn("Department_Account", "DEPARTMENT_ACCOUNTID"));

                sqi.addSelectColumn(Column.getColumn("Department_Account", "DEPARTMENTID"));

                sqi.addSelectColumn(Column.getColumn("Department_Account", "ACCOUNTID"));

                sqi.addSelectColumn(Column.getColumn("Customer_Fields", "*"));

                sqi.addSelectColumn(Column.getColumn("GlobalAccount_Fields", "*"));

                sqi.addSelectColumn(Column.getColumn("Account_DomainName", "ACCOUNT_DOMAINNAMEID"));

                sqi.addSelectColumn(Column.getColumn("Account_DomainName", "ACCOUNTID"));

                sqi.addSelectColumn(Column.getColumn("Department_Account", "ACCOUNTID"));

                sqi.addSelectColumn(Column.getColumn("AaaOrgPostalAddr", "*"));

                sqi.addSelectColumn(Column.getColumn("AaaPostalAddress", "POSTALADDR_ID"));

                sqi.addSelectColumn(Column.getColumn("AaaPostalAddress", "CITY"));

                sqi.addSelectColumn(Column.getColumn("AaaPostalAddress", "COUNTRY"));

                sqi.addSelectColumn(Column.getColumn("AaaPostalAddress", "DOOR_NO"));

                sqi.addSelectColumn(Column.getColumn("AaaPostalAddress", "LANDMARK"));

                sqi.addSelectColumn(Column.getColumn("AaaPostalAddress", "LOCATION"));

                sqi.addSelectColumn(Column.getColumn("AaaPostalAddress", "POSTALCODE"));

                sqi.addSelectColumn(Column.getColumn("AaaPostalAddress", "STATE"));

                sqi.addSelectColumn(Column.getColumn("AaaPostalAddress", "STREET"));

                sqi.addSelectColumn(Column.getColumn("AaaOrgContactInfo", "ORG_ID"));

                sqi.addSelectColumn(Column.getColumn("AaaOrgContactInfo", "CONTACTINFO_ID"));

                sqi.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));

                sqi.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));

                sqi.addSelectColumn(Column.getColumn("AaaContactInfo", "FAX"));

                sqi.addSelectColumn(Column.getColumn("AaaContactInfo", "LANDLINE"));

                sqi.addSelectColumn(Column.getColumn("AaaContactInfo", "WEB_URL"));

                sqi.addSelectColumn(Column.getColumn("Customer_Product", "CUSTOMER_PRODUCT_ID"));

                sqi.addSelectColumn(Column.getColumn("Customer_Product", "CUSTOMER_ID"));

                sqi.addSelectColumn(Column.getColumn("Sales_Fields", "*"));

                // Selects every customer in failedList at once, so each lookup in the loop below
                // has to be narrowed by customer id.
                Criteria crit = new Criteria(Column.getColumn("Customer", "CUSTOMER_ID"), failedList.toArray(), 8);
                crit = crit.and(new Criteria(Column.getColumn("Department_Account", "DEPARTMENTID"), deptId, 0));
            
                sqi.setCriteria(crit);
                
                DataObject dobj = DataAccess.get(sqi);

                // PII_FIELDS must be present whenever piiJSON is not null, since getJSONObject
                // throws when the key is missing.
                JSONObject moduleJson = piiJSON.getJSONObject("PII_FIELDS");

                JSONArray accPiiJson;

                JSONObject acJson = new JSONObject();

                JSONObject salesJson = new JSONObject();

                if (moduleJson.has("ACCOUNT")) {

                    accPiiJson = moduleJson.getJSONArray("ACCOUNT");

                    logger.log(Level.INFO, "Account PII fields to be emptied are  {0}", accPiiJson);

                    int piiLen = accPiiJson.length();

                    JSONObject piiJson;

                    String tableName;

                    String colName;

                    String key;

                    for (int i = 0; i < piiLen; i++) {

                        piiJson = accPiiJson.getJSONObject(i);

                        tableName = piiJson.getString("TABLE_NAME");

                        colName = piiJson.getString("COLUMN_NAME");

                        // The key joins TABLE_NAME, "_" and COLUMN_NAME, so table "T" and column
                        // "C" give "T_C". A repeated pair keeps only its last entry.
                        key = tableName + "_" + colName;

                        acJson.put(key, piiJson);

                    }

                }

                if (moduleJson.has("SALES")) {

                    JSONArray salesPiiJson = moduleJson.getJSONArray("SALES");

                    JSONObject piiJson;

                    String tableName;

                    String colName;

                    String key;

                    int salesPiiLen = salesPiiJson.length();

                    for (int i = 0; i < salesPiiLen; i++) {

                        piiJson = salesPiiJson.getJSONObject(i);

                        tableName = piiJson.getString("TABLE_NAME");

                        colName = piiJson.getString("COLUMN_NAME");

                        key = tableName + "_" + colName;

                        salesJson.put(key, piiJson);

                    }

                }

                JSONObject json;

                String key;

                Iterator itr = dobj.getRows("Customer");

                while (itr.hasNext()) {

                    Row customerRow = (Row) itr.next();

                    Long customerId = (Long) customerRow.get("CUSTOMER_ID");

                    // Changes are only staged on dobj here and by the updateRow and deleteRow
                    // calls below. DataAccess.update at the end writes them all together.
                    customerRow.set("ISDELETED", true);

                    dobj.updateRow(customerRow);

                    crit = new Criteria(Column.getColumn("AaaOrgPostalAddr", "ORG_ID"), customerId, 0);

                    Row postatAddLinkRow = dobj.getRow("AaaOrgPostalAddr", crit);

                    Long postalAddressId = (Long) postatAddLinkRow.get("POSTALADDR_ID");

                    crit = new Criteria(Column.getColumn("AaaPostalAddress", "POSTALADDR_ID"), postalAddressId, 0);

                    Row postatAddRow = dobj.getRow("AaaPostalAddress", crit);

                    postatAddRow.set("CITY", "");

                    postatAddRow.set("COUNTRY", "");

                    postatAddRow.set("DOOR_NO", "");

                    postatAddRow.set("LANDMARK", "");

                    postatAddRow.set("LOCATION", "");

                    postatAddRow.set("POSTALCODE", "");

                    postatAddRow.set("STATE", "");

                    postatAddRow.set("STREET", "");

                    dobj.updateRow(postatAddRow);

                    crit = new Criteria(Column.getColumn("AaaOrgContactInfo", "ORG_ID"), customerId, 0);

                    Row contactLinkRow = dobj.getRow("AaaOrgContactInfo", crit);

                    Long contactInfoId = (Long) contactLinkRow.get("CONTACTINFO_ID");

                    crit = new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), contactInfoId, 0);

                    Row contactInfoRow = dobj.getRow("AaaContactInfo", crit);

                    contactInfoRow.set("EMAILID", "");

                    contactInfoRow.set("FAX", "");

                    contactInfoRow.set("LANDLINE", "");

                    contactInfoRow.set("WEB_URL", "");

                    dobj.updateRow(contactInfoRow);

                    crit = new Criteria(Column.getColumn("Account_DomainName", "ACCOUNTID"), customerId, 0);                    
                    
                    // All domain names of the account are removed, not just blanked.
                    Iterator it = dobj.getRows("Account_DomainName", crit);
                   
                    
                    while(it.hasNext()) {
                        
                        Row accountDomainRow = (Row)it.next();
                        
                        dobj.deleteRow(accountDomainRow);
                        
                    }

                    crit = new Criteria(Column.getColumn("Department_Account", "ACCOUNTID"), customerId, 0);

                    Row deptACRow = dobj.getRow("Department_Account", crit);

                    Long deptACId = (Long) deptACRow.get("DEPARTMENT_ACCOUNTID");

                    crit = new Criteria(Column.getColumn("Customer_Fields", "DEPARTMENT_ACCOUNTID"), deptACId, 0);

                    Row acFieldsRow = dobj.getRow("Customer_Fields", crit);

                    crit = new Criteria(Column.getColumn("GlobalAccount_Fields", "ACCOUNTID"), customerId, 0);

                    Row globalACFieldsRow = dobj.getRow("GlobalAccount_Fields", crit);

                    Iterator<?> keys = acJson.keys();

                    while (keys.hasNext()) {

                        key = (String) keys.next();

                        json = acJson.getJSONObject(key);

                        String colName = json.getString("COLUMN_NAME");

                        // Keys that start with "GlobalAccount" are cleared on the
                        // GlobalAccount_Fields row. Every other key goes to the Customer_Fields
                        // row of this department link.
                        if (key.indexOf("GlobalAccount") == 0) {

                            if (globalACFieldsRow != null) {

                                // A "CHAR" found after the first character marks a text column,
                                // which gets an empty string. Any other column is set to null,
                                // including one whose name starts with "CHAR".
                                if (colName.indexOf("CHAR") > 0) {

                                    globalACFieldsRow.set(colName, "");

                                } else {
                                    Long val = null;
                                    globalACFieldsRow.set(colName, val);

                                }

                            }

                        } else {                            
                           
                            if (acFieldsRow != null) {

                                if (colName.indexOf("CHAR") > 0) {

                                    acFieldsRow.set(colName, "");

                                } else {
                                    Long val = null;
                                    acFieldsRow.set(colName, val);

                                }

                            }

                        }

                    }

                    crit = new Criteria(Column.getColumn("Customer_Product", "CUSTOMER_ID"), customerId, 0);

                    Iterator acProductItr = dobj.getRows("Customer_Product", crit);

                    while (acProductItr.hasNext()) {

                        Row acProductRow = (Row) acProductItr.next();

                        if (acProductRow != null) {

                            Long acProductId = (Long) acProductRow.get("CUSTOMER_PRODUCT_ID");

                            crit = new Criteria(Column.getColumn("Sales_Fields", "SALESID"), acProductId, 0);

                            Row salesFieldsRow = dobj.getRow("Sales_Fields", crit);

                            // Every configured SALES column is cleared on each product's
                            // Sales_Fields row. Products without such a row are skipped.
                            Iterator<?> salesFieldskeys = salesJson.keys();

                            while (salesFieldskeys.hasNext()) {

                                key = (String) salesFieldskeys.next();

                                json = salesJson.getJSONObject(key);

                                String colName = json.getString("COLUMN_NAME");

                                if (salesFieldsRow != null) {

                                    if (colName.indexOf("CHAR") > 0) {

                                        salesFieldsRow.set(colName, "");

                                    } else {
                                        Long val = null;
                                        salesFieldsRow.set(colName, val);

                                    }

                                }

                            }

                            if (salesFieldsRow != null) {

                                dobj.updateRow(salesFieldsRow);
                            }
                        }

                    }

                    if (acFieldsRow != null) {

                        dobj.updateRow(acFieldsRow);
                    }

                    if (globalACFieldsRow != null) {

                        dobj.updateRow(globalACFieldsRow);
                    }
                }

                // This single write stores every staged update and delete for all customers.
                DataAccess.update(dobj);

            } else {

                // Without PII settings only the deleted flag is set, for every id in failedList.
                Criteria statusCrit = new Criteria(Column.getColumn("Customer", "CUSTOMER_ID"), failedList.toArray(), 8);

                DBUtilities.getInstance().updateColumnStatus("Customer", "ISDELETED", true, statusCrit);

            }

            
        }    
}
