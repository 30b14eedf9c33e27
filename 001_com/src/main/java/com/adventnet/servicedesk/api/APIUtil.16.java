package com.adventnet.servicedesk.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.customer.util.CustomersUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helpers that resolve requesters, accounts, category relations and roles for the service desk API.
 */
public class APIUtil
{
    
    public static Logger logger = Logger.getLogger(APIUtil.class.getName());

    /**
     * Resolves a contact ID by email first, then by name, creating a contact in the department
     * only when the name matches nothing. The ID is returned as a string.
     */
    public static String checkForUser(String userName,String email,String phone,String mobile,Long departmentID)
    throws Exception
    {
        
        String userIDStr=null;
        String newContact="false";
        try
        {
            Long id=null;
            
            // A null or empty email skips the email lookup, but a non-empty email that fails
            // validation aborts the whole call.
            if(email!=null && !email.equals(""))
            {
                if (!validateEmail(email))
                {
                    throw new Exception("Email is not valid");
                }
                
                Long emailuserid=ServiceDeskUtil.getInstance().getContactIDFromEmail(email);
                if(emailuserid!=null)
                {
                    id=emailuserid;
                }
            }
           
            // The name is consulted only when the email found no contact, so an email match wins
            // even if the name belongs to someone else.
            if(id==null && userName!=null && !"".equals(userName))
            {
                id=ServiceDeskUtil.getInstance().getContactID(userName);
                
                if(id==null)
                {
                    id=ServiceDeskUtil.getInstance().addNewUser(userName, departmentID);
                }
            }
           
            if(id!=null)
            {
                userIDStr=id.toString();
                
            }
            else if((userName==null || "".equals(userName)) &&(email==null || "".equals(email)))
            {
                // This is thrown only when both name and email are null or empty.
                throw new Exception("Neither Contact name nor email provided.");
            }
            logger.log(Level.INFO," Inside checkForUser User ID " +userIDStr);
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"Exception while checkForUser ",e);
            // Every failure above, validation included, is rethrown as a new Exception that
            // carries only this prefix and the original message.
            throw new Exception("Exception while adding/getting contact " + e.getMessage());
        }

        // Failures while updating the contact's details are logged and swallowed, so the ID is
        // still returned.
        try {
            logger.log(Level.INFO," Editing requester details"); 
                  Row editUserRow = new Row("AaaUser");
                  editUserRow.set("USER_ID",new Long(userIDStr));
                  DataObject editUserDO = ResourcesUtil.getInstance().getPersistenceRemote().getForPersonality("SDUser",editUserRow);


                  if(editUserDO.containsTable("AaaUser"))
                  {
                      editUserDO.set("AaaUser", "FIRST_NAME", userName);
                  }
                  if(editUserDO.containsTable("AaaUserContactInfo"))
                  {
                      Long editContID= (Long)editUserDO.getFirstValue("AaaUserContactInfo","CONTACTINFO_ID");
                      if(editContID!=null)
                      {
                          Row editContRow = new Row("AaaContactInfo");
                          editContRow.set("CONTACTINFO_ID",editContID);
                          DataObject editContactDO = ResourcesUtil.getInstance().getPersistenceRemote().get("AaaContactInfo", editContRow);
                          Row editContactInfoRow = editContactDO.getFirstRow("AaaContactInfo");

                          // Null, empty and "-" all mean "leave the stored value unchanged".
                          // Emails are stored in lower case.
                          if(email!=null && !email.equals("") && !email.equals("-"))
                          {
                              editContactInfoRow.set("EMAILID", email.toLowerCase());
                          }
                          if(phone!=null && !phone.equals("") && !phone.equals("-"))
                          {
                              editContactInfoRow.set("LANDLINE", phone);
                          }
                          if(mobile!=null && !mobile.equals("") && !mobile.equals("-"))
                          {
                              editContactInfoRow.set("MOBILE", mobile);
                          }
                          editContactDO.updateRow(editContactInfoRow);
                          ResourcesUtil.getInstance().update(editContactDO);
                      }
                  }
                  ResourcesUtil.getInstance().update(editUserDO);
                  ServiceDeskUtil.getInstance().enterIndexDetails("Requester", "Contact", "Update", new Long(userIDStr), departmentID);
            }
            catch(Exception e)
            {
                  logger.log(Level.SEVERE,"Exception while editing Contact Info details in checkForUser",e);
            }
            // Links the contact to the department only when it has no DepartmentUser row there
            // yet. It imports the contact's accounts and indexes it as added, and failures here
            // are only logged.
            if("false".equals(newContact)) {
                 Criteria deptCrit1 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), new Long(userIDStr), 0);
                Criteria deptCrit2 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), departmentID, 0);
                Criteria deptCrit = deptCrit1.and(deptCrit2);        
                Long deptUserCheck = (Long)DBUtilities.getInstance().getResultObject("DepartmentUser",deptCrit,"USERID");
                if(deptUserCheck==null) {
                    try {

                        CustomersUtil.getInstance().importRelatedAccounts(new Long(userIDStr), departmentID);
                        ServiceDeskUtil.getInstance().enterIndexDetails("Requester", "Contact", "Add",new Long(userIDStr), departmentID);	
                    }
                    catch(Exception deptuser){
                        logger.log(Level.SEVERE,"Exception Occured while importing the existing contact and assosiated accounts to the department");
                        deptuser.printStackTrace();
                    }
                }    
            }
            return userIDStr;
    }
   
   /**
    * Resolves the account for a request and writes accountID and subAccountID into woAddHash,
    * which is returned after being changed in place.
    */
   public static HashMap checkForAccount(HashMap woAddHash,String customerName,Long userID,Long departmentID)
   throws Exception
   {
       Long custID=null;
       Long subAccountID=null;
       try
       {
           logger.log(Level.INFO," Inside checkForUser check customer");
           
           custID = ServiceDeskUtil.getInstance().getOrganizationID(customerName);
           if(custID!=null) {
                try {
                CustomersUtil.getInstance().importAccountAndSubAccount(custID, departmentID) ;
                Long parentAccID=null;

                // If the named account is a sub-account, its parent becomes the account and the
                // named one becomes the sub-account. For example, naming sub-account 7 under
                // parent 3 gives custID 3 and subAccountID 7.
                Criteria suba = new Criteria(Column.getColumn("SubAccount", "SUBACCOUNTID"), custID,0);
                Long issubacc = (Long)DBUtilities.getInstance().getResultObject("SubAccount",suba,"PARENTACCOUNTID");
                if(issubacc!=null){
                    subAccountID = custID;
                    custID = issubacc;
                }
            }catch(Exception deptacc){
                logger.log(Level.SEVERE,"Exception Occured while importing the existing Account and assosiated subaccounts to the department");
                deptacc.printStackTrace();
            }
            }
           // A non-empty name that matches no organization creates one, together with its address,
           // contact-info, customer and department link rows, in a single add.
           if(custID==null && customerName!=null && !customerName.equals(""))
           {
               logger.log(Level.INFO," If ID null add customer");
               DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
               Row r_org = new Row("AaaOrganization");
               r_org.set("NAME", customerName);
               r_org.set("CREATEDTIME", new Long(System.currentTimeMillis()));
               dobj1.addRow(r_org);
               Row r_address = new Row("AaaPostalAddress");
               r_address.set("POSTALADDR_ID", r_org.get("ORG_ID"));
               dobj1.addRow(r_address);
               Row r_org_address = new Row("AaaOrgPostalAddr");
               r_org_address.set("ORG_ID", r_org.get("ORG_ID"));
               r_org_address.set("POSTALADDR_ID", r_address.get("POSTALADDR_ID"));
               dobj1.addRow(r_org_address);
               //contact Info
               Row r_contact = new Row("AaaContactInfo");
               dobj1.addRow(r_contact);
               Row r_org_contact = new Row("AaaOrgContactInfo");
               r_org_contact.set("ORG_ID", r_org.get("ORG_ID"));
               r_org_contact.set("CONTACTINFO_ID", r_contact.get("CONTACTINFO_ID"));
               dobj1.addRow(r_org_contact);
               //customer
               Row r_cust = new Row("Customer");
               r_cust.set("CUSTOMER_ID", r_org.get("ORG_ID"));
               dobj1.addRow(r_cust);
               //dept
               Row r_dept_acc = new Row("Department_Account");
               r_dept_acc.set("DEPARTMENTID", departmentID);
               r_dept_acc.set("ACCOUNTID", r_cust.get("CUSTOMER_ID"));
               dobj1.addRow(r_dept_acc);
               ResourcesUtil.getInstance().add(dobj1);

               custID=(Long)r_org.get("ORG_ID");
               ServiceDeskUtil.getInstance().enterIndexDetails("Customer", "Account", "Add", custID, departmentID);
           }
           else if(customerName==null || customerName.equals(""))
           {
               custID=null;
           }
           logger.log(Level.INFO," custID "+custID);
           
           Long dbCustID = null;
           HashMap accHash = ServiceDeskUtil.getInstance().getAccNSubAccForContact(userID);
           // An existing association of the contact overrides subAccountID, even when a different
           // account was named.
           if(accHash.size()>0)
           {
               dbCustID = (Long)accHash.get("accountID");
               subAccountID = (Long)accHash.get("subAccountID");
           }
           
           // With no account named, the contact's stored account is used.
           if(custID==null && dbCustID!=null)
           {
               custID = dbCustID;
           }
           // The contact is linked to the resolved account only when it has no stored account, so
           // an existing link is never replaced.
           if(custID!=null && dbCustID==null)
           {
               logger.log(Level.INFO," If custID not null & dbCustID null");
               DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
               Row r_custUser = new Row("Customer_Requester");
               r_custUser.set("CUSTOMER_ID", custID);
               r_custUser.set("REQUESTER_ID", userID);
               dobj1.addRow(r_custUser);
               Criteria crit2 = new Criteria(Column.getColumn("DepartmentUser", "USERID"),userID, 0);
               Criteria crit3 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"),departmentID, 0);
               Criteria crit4 = crit2.and(crit3);
               Long user_deptID = (Long)DBUtilities.getInstance().getResultObject("DepartmentUser",crit4,"DEPARTMENTUSERID");
               Row r_Requester = new Row("Requester");
               r_Requester.set("DEPARTMENTUSERID", user_deptID);
               r_Requester.set("USERSTATUS", "User");
               dobj1.addRow(r_Requester);
               ResourcesUtil.getInstance().getPersistenceRemote().add(dobj1);
           }
       }
          catch(Exception e)
       {
           // Errors are logged and not rethrown, so woAddHash still receives whatever custID and
           // subAccountID held at the point of failure.
           logger.log(Level.SEVERE,"Exception while checkForCustomer in checkForUser",e);
       }
          woAddHash.put("accountID",custID);
          woAddHash.put("subAccountID",subAccountID);
       return woAddHash;
   }
   
   /**
    * Resolves category, then subcategory, then item, each scoped to its parent's ID. A level is
    * looked up only if the level above resolved, and keys that do not resolve are left out of
    * woAddHash.
    */
   public static HashMap checkCSIRelation(HashMap woAddHash, HashMap csiMap) {
       Long departmentID=(Long)woAddHash.get("departmentID");
       String category = (String)csiMap.get("category");
       Integer categoryID= (Integer)checkRequestProperty("category",category,departmentID);
       if(categoryID!=null){
           woAddHash.put("categoryID",categoryID);
           String subCategory = (String)csiMap.get("subCategory");
           Integer subCategoryID= (Integer)checkRequestProperty("SubCategoryDefinition", "NAME", subCategory, "CATEGORYID", categoryID, "ISDELETED", "SUBCATEGORYID");
           if(subCategoryID!=null){
               woAddHash.put("subCategoryID",subCategoryID);
               String item = (String)csiMap.get("item");
               Integer itemID= (Integer)checkRequestProperty("ItemDefinition", "NAME", item, "SUBCATEGORYID", subCategoryID, "ISDELETED", "ITEMID");
               if(itemID!=null){
                   woAddHash.put("itemID",itemID);
               }
           }
       }
       return woAddHash;
   }
   
   /**
    * Module names are matched case-sensitively, and an unknown module yields an empty role.
    * Contact and account share ViewAccounts.
    */
   public static String getSearchRoleBasedOnModule(String module)throws Exception{
       String role="";
       if("request".equals(module)){
           role="ViewRequests";
       }else if ("contact".equals(module)){
           role="ViewAccounts";
       }else if ("account".equals(module)){
           role="ViewAccounts";
       }else if ("product".equals(module)){
           role="DepartmentAdmin";
       }else if ("solution".equals(module)){
           role="ViewSolutions";
       }else if ("contract".equals(module)){
           role="ViewServiceContract";
       }
       return role;
   }
   public  static Long getNoteAddUserID(Long noteId) throws Exception{
    	  Criteria notescrit = new Criteria(Column.getColumn("Notes","NOTESID"),noteId,0);
        Long noteAddedUserId=(Long)DBUtilities.getInstance().getResultObject("Notes",notescrit,"USERID");
        
        return noteAddedUserId;
  }


}
