package com.adventnet.servicedesk.setup.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.customer.util.CustomersUtil;
import com.adventnet.servicedesk.setup.form.RequesterDefForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserAdminUtil {    
    private static Logger logger = Logger.getLogger(UserAdminUtil.class.getName());
    
    /**
     * Updates an existing user from a map of values keyed by field name and returns the user ID.
     * "userID" must be a numeric string. The map is written to: a missing "userType" becomes
     * "Contact" and a missing "createdTime" becomes the current time.
     */
    public Long updateUser(HashMap userAddHash) throws Exception {
        boolean isAPICall = false;
        // For API calls, a null, empty or "-" job title, email, phone or mobile keeps the stored
        // value instead of clearing it.
        if(userAddHash.containsKey("is_api")){
            isAPICall = (Boolean)userAddHash.get("is_api");
        }
        String userType = (String) userAddHash.get("userType");
        logger.log(Level.INFO,"userType "+userType);
        if(userType ==null){
            userType = "Contact";
            userAddHash.put("userType",userType);
        }
        Long createdTime = (Long)userAddHash.get("createdTime");
        if(createdTime == null){
            createdTime = new Long( System.currentTimeMillis());
            userAddHash.put("createdTime",createdTime);
        }
        Long departmentID = (Long) userAddHash.get("departmentID");
        String name = (String) userAddHash.get("name");
        logger.log(Level.INFO,"name "+ name);
        String userID = (String)userAddHash.get("userID");
        logger.log(Level.INFO,"userID "+ userID);
        String email = (String)userAddHash.get("email");
        logger.log(Level.INFO,"email "+ email);
        String jobTitle = (String)userAddHash.get("jobTitle");
        logger.log(Level.INFO,"jobTitle "+ jobTitle);
        String employeeID = (String)userAddHash.get("employeeID");
        logger.log(Level.INFO,"employeeID "+ employeeID);
        String description = (String)userAddHash.get("description");
        logger.log(Level.INFO,"description "+ description);
        String phone = (String)userAddHash.get("phone");
        logger.log(Level.INFO,"phone "+ phone);
        String mobile = (String)userAddHash.get("mobile");
        logger.log(Level.INFO,"mobile "+ mobile);
        Boolean provideLogin = (Boolean) userAddHash.get("provideLogin");
        logger.log(Level.INFO,"provideLogin "+ provideLogin);
        String loginName = (String)userAddHash.get("loginName");
        logger.log(Level.INFO,"loginName "+ loginName);
        String password = (String)userAddHash.get("password");
        HashMap globalUdfMap = (HashMap)userAddHash.get("globalUdfMap");
        HashMap udfMap = (HashMap)userAddHash.get("udfMap");
        Long scpConfigDeptID = ServiceDeskUtil.getInstance().getSCPConfigDeptID();
        logger.log(Level.INFO,"scpConfigDeptID : {0}",scpConfigDeptID);
        String entityId = (String)userAddHash.get("entityId");
        // Details for the log entry written after the save, with operation and info type fixed at
        // 2.
        HashMap<String,Object> errMsgMap = new HashMap<String,Object>();
        errMsgMap.put("name",name);
        errMsgMap.put("module",userType);
        errMsgMap.put("subModule",userType);
        errMsgMap.put("probCause","Not Defined");
        errMsgMap.put("operation",2);
        errMsgMap.put("typeOfInfo",2);

        String smsID = null;
        String cost = null;
        Boolean enableTelephony = null;
        String sipUser = null;
        String extension = null;
        String accessLevel = null;
        String roleType = null;
        String assignedGlobalRole = null;
        Vector deptIDs = null;
        HashMap deptRolehash = null;
        Boolean fromAD = null;
        String userDomain =null;
        Boolean phfromAD = null;
        Boolean mobfromAD = null;
        Boolean emfromAD = null;
        Boolean jofromAD = null;
        if(entityId != null){
           deptIDs = (Vector)userAddHash.get("assignedDepartments");
           logger.log(Level.INFO, "vector size  "+deptIDs.size());
        }
        if("SupportRep".equals(userType)){
            smsID = (String)userAddHash.get("smsID");
            logger.log(Level.INFO,"smsID "+ smsID);

            cost = (String)userAddHash.get("cost");
            logger.log(Level.INFO,"cost "+ cost);

            enableTelephony = (Boolean) userAddHash.get("enableTelephony");
            logger.log(Level.INFO,"enableTelephony "+ enableTelephony);

            sipUser = (String)userAddHash.get("sipUser");
            logger.log(Level.INFO,"sipUser "+ sipUser);

            extension = (String)userAddHash.get("extension");
            logger.log(Level.INFO,"extension "+ extension);

            accessLevel = (String)userAddHash.get("accessLevel");
            logger.log(Level.INFO,"accessLevel "+ accessLevel);

            roleType = (String)userAddHash.get("roleType");
            logger.log(Level.INFO,"roleType "+ roleType);
           
            assignedGlobalRole = (String)userAddHash.get("assignedGlobalRole");
            logger.log(Level.INFO,"assignedGlobalRole "+ assignedGlobalRole);           
            deptIDs = (Vector)userAddHash.get("assignedDepartments");
            deptRolehash = (HashMap)userAddHash.get("assignedDeptRole");
            logger.log(Level.INFO,"phfromAD "+ phfromAD);
           fromAD = (Boolean)userAddHash.get("fromAD");
             logger.log(Level.INFO,"fromAD "+ fromAD);
          userDomain =(String)userAddHash.get("userDomain");
             logger.log(Level.INFO,"userDomain "+ userDomain);
          phfromAD = (Boolean)userAddHash.get("phfromAD");
             logger.log(Level.INFO,"phfromAD "+ phfromAD);
         mobfromAD = (Boolean)userAddHash.get("mobfromAD");
             logger.log(Level.INFO,"mobfromAD "+ mobfromAD);
         emfromAD = (Boolean)userAddHash.get("emfromAD");
            logger.log(Level.INFO,"emfromAD "+ emfromAD);
        jofromAD = (Boolean)userAddHash.get("jofromAD");
            logger.log(Level.INFO,"jofromAD "+ jofromAD);  
        }
        String alternateEmail = null;
        String twitterHandle = null;
        Long accountID = null;
        String isAdminContact=null;
        if("Contact".equals(userType)){
            alternateEmail = (String)userAddHash.get("alternateEmail");
            logger.log(Level.INFO,"alternateEmail "+ alternateEmail);
            twitterHandle = (String)userAddHash.get("twitterHandle");
            logger.log(Level.INFO,"twitterHandle "+ twitterHandle);
            accountID = (Long)userAddHash.get("accountID");
            logger.log(Level.INFO,"accountID "+ accountID);
            isAdminContact = (String) userAddHash.get("isAdminContact");
            if(isAdminContact == null){
                isAdminContact = "User";
            }
            logger.log(Level.INFO,"isAdminContact "+ isAdminContact);
        }
        boolean updateIndexDetails = false;
        String reqNameBefore = null;
        Row editUserRow = new Row("AaaUser");
        // The loaded DataObject is checked below for the AaaUser, SDUser, TwitterUser,
        // AaaUserContactInfo, HelpDeskCrew and AaaLogin tables, and any of them may be absent.
        editUserRow.set("USER_ID", new Long(userID));
        DataObject editUserDO = ResourcesUtil.getInstance().getPersistenceRemote().getForPersonality("SDUser", editUserRow);
        // Check whether the user to update exists
        if (editUserDO.isEmpty()) {
            ServiceDeskException sde = new ServiceDeskException("User does not exist.");
            sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
            throw sde;
        }
        if (editUserDO.containsTable("AaaUser") ) {
            reqNameBefore = (String) editUserDO.getFirstValue("AaaUser", "FIRST_NAME");
            // A null or empty name keeps the stored first name. reqNameBefore is kept so the index
            // step at the end can tell whether the name changed.
            name = (name != null && !"".equals(name)) ? name : reqNameBefore;
            editUserDO.set("AaaUser", "FIRST_NAME", name);
            if(description != null){
                editUserDO.set("AaaUser", "DESCRIPTION", description);
            }
        }
        if (editUserDO.containsTable("SDUser")) {
            if(employeeID != null && !employeeID.equals("") && !employeeID.equals("-"))
                editUserDO.set("SDUser", "EMPLOYEEID", employeeID);
            else if(employeeID == null || "".equals(employeeID) || "-".equals(employeeID)){
                editUserDO.set("SDUser", "EMPLOYEEID", null);
            }
            if(jobTitle != null && !jobTitle.equals("") &&!jobTitle.equals("-")){    
            // When fromAD is true, a field is written only if its own AD flag (jofromAD, emfromAD,
            // phfromAD, mobfromAD) is also true. Otherwise the incoming value is written directly.
            if(fromAD!=null && fromAD){                       
                if(fromAD!=null && fromAD && jofromAD){
                editUserDO.set("SDUser", "JOBTITLE", jobTitle);
                }
            }else{         
            editUserDO.set("SDUser", "JOBTITLE", jobTitle);
            }
            }else if( !isAPICall && ( jobTitle == null || "".equals(jobTitle) || "-".equals(jobTitle))){
                editUserDO.set("SDUser", "JOBTITLE",null);
            }
            // Every update marks the user ACTIVE.
            editUserDO.set("SDUser", "STATUS", "ACTIVE");
            // smsID is read only for SupportRep users, so for every other type SMSMAILID is
            // cleared.
            if(smsID != null && !smsID.equals("") && !smsID.equals("-"))
                editUserDO.set("SDUser", "SMSMAILID", smsID);
            else{
                editUserDO.set("SDUser","SMSMAILID",null);
            }
            // A null alternate email keeps the stored value, and an empty one clears it.
            if(alternateEmail != null && !"".equals(alternateEmail)){
                editUserDO.set("SDUser","SECONDEMAILID",alternateEmail);
            }
            else if("".equals(alternateEmail) || "-".equals(alternateEmail)){
                editUserDO.set("SDUser","SECONDEMAILID",null);
            }
        }
        // Writing a screen name always clears TWITTERID, whether the row is updated or newly
        // added. An empty or "-" handle deletes the row, and a null handle leaves it as is.
        if(twitterHandle != null && !twitterHandle.equals("") && !twitterHandle.equals("-")){
            if(editUserDO.containsTable("TwitterUser")){
            editUserDO.set("TwitterUser","SCREENNAME",twitterHandle);
            editUserDO.set("TwitterUser","TWITTERID",null);
            }else{
            Row edittwtRow = new Row("TwitterUser");
            edittwtRow.set("USERID",new Long(userID));
            edittwtRow.set("SCREENNAME",twitterHandle);
            edittwtRow.set("TWITTERID",null);
            editUserDO.addRow(edittwtRow);
            }
        }else if(("".equals(twitterHandle) ||"-".equals(twitterHandle)) && editUserDO.containsTable("TwitterUser")){   
            editUserDO.deleteRow(editUserDO.getRow("TwitterUser"));
        }    
        // Contact details live in AaaContactInfo, linked through AaaUserContactInfo. An existing
        // contact row is fetched and updated on its own, apart from editUserDO. Otherwise a new
        // contact row and link row are added to editUserDO.
        boolean contInfoExists = editUserDO.containsTable("AaaUserContactInfo");
        if (contInfoExists) {
            Long editContID = (Long) editUserDO.getFirstValue("AaaUserContactInfo", "CONTACTINFO_ID");
            if(editContID != null){
                Row editContRow = new Row("AaaContactInfo");
                editContRow.set("CONTACTINFO_ID", editContID);
                DataObject editContactDO = ResourcesUtil.getInstance().getPersistenceRemote().get("AaaContactInfo", editContRow);
                Row editContactInfoRow = editContactDO.getFirstRow("AaaContactInfo");
                // Email addresses are always stored lower-cased.
                if (email != null && !email.equals("") && !email.equals("-")){
                 if(fromAD!=null && fromAD){
                if(fromAD!=null && fromAD && emfromAD){                   
                    editContactInfoRow.set("EMAILID", email.toLowerCase());
                }
                }else{
                editContactInfoRow.set("EMAILID", email.toLowerCase());
                 }
                }
                else if( !isAPICall &&  ( email == null || "".equals(email) || "-".equals(email))){
                    editContactInfoRow.set("EMAILID", null);
                }            
                if (phone != null && !phone.equals("") && !phone.equals("-")){
                if(fromAD!=null && fromAD){
                if(fromAD!=null && fromAD && phfromAD){                    
                    editContactInfoRow.set("LANDLINE", phone);
                }
                }else{
                editContactInfoRow.set("LANDLINE", phone);
                }
                }
                else if( !isAPICall &&  ( phone == null || "".equals(phone) || "-".equals(phone))){
                    editContactInfoRow.set("LANDLINE", null);
                }
                if (mobile != null && !mobile.equals("") && !mobile.equals("-")){
                    if(fromAD!=null && fromAD){
                    if(fromAD!=null && fromAD && mobfromAD){                    
                        editContactInfoRow.set("MOBILE", mobile);
                    }
                 }else{
                editContactInfoRow.set("MOBILE", mobile);
                    }
                }
                else if( !isAPICall &&  ( mobile == null || "".equals(mobile) || "-".equals(mobile))){
                    editContactInfoRow.set("MOBILE", null);
                }
                editContactDO.updateRow(editContactInfoRow);
                ResourcesUtil.getInstance().getPersistenceRemote().update(editContactDO);
            }
        }
        else {
            Row r_ed_contact = new Row("AaaContactInfo");
	    if (email != null && !email.trim().equals("") && !email.trim().equals("-")){
         if(fromAD!=null && fromAD){
                if(fromAD!=null && fromAD && emfromAD){           
            r_ed_contact.set("EMAILID",email.toLowerCase());
            }
            }else{
        r_ed_contact.set("EMAILID",email.toLowerCase());
         }
            }                    
            if (phone != null && !phone.equals("") && !phone.equals("-")){
                if(fromAD!=null && fromAD){
                if(fromAD!=null && fromAD && phfromAD){                    
                r_ed_contact.set("LANDLINE", phone);
                }
                }else{
                r_ed_contact.set("LANDLINE", phone);
                }
            }
            else if(!isAPICall){
            r_ed_contact.set("LANDLINE", null);
            }
            if (mobile != null && !mobile.equals("") && !mobile.equals("-")){
                if(fromAD!=null && fromAD){
                if(fromAD!=null && fromAD && mobfromAD){                    
                r_ed_contact.set("MOBILE", mobile);
                }
                }else{
                    r_ed_contact.set("MOBILE", mobile);
                }
            }
            else if(!isAPICall){
                r_ed_contact.set("MOBILE", null);
            }
            editUserDO.addRow(r_ed_contact);
            Row r_ed_user_contact = new Row("AaaUserContactInfo");
            r_ed_user_contact.set("USER_ID", new Long(userID));
            // The link row takes CONTACTINFO_ID from the new contact row before it is saved. Both
            // rows go into editUserDO and are written by the final update.
            r_ed_user_contact.set("CONTACTINFO_ID", r_ed_contact.get("CONTACTINFO_ID"));
            editUserDO.addRow(r_ed_user_contact);
        }
        if("SupportRep".equals(userType)){
          if(editUserDO.containsTable("HelpDeskCrew")){
              // An empty or "-" cost keeps the stored cost per hour, while extension and SIP user
              // are always overwritten, even with null. The telephony flag changes only when it is
              // given.
              if(cost != null && !cost.equals("") && !cost.equals("-"))
                  editUserDO.set("HelpDeskCrew","COSTPERHOUR", new Double(cost));
              
              editUserDO.set("HelpDeskCrew","EXTENSION", extension);
              editUserDO.set("HelpDeskCrew","SIPUSER", sipUser);
              if(enableTelephony != null){
                  editUserDO.set("HelpDeskCrew","ENABLETELEPHONY", enableTelephony);
              }
          }
          else{
              Row r_tech = new Row("HelpDeskCrew");
              r_tech.set("TECHNICIANID", new Long(userID));
              r_tech.set("COSTPERHOUR", new Double(cost));
              r_tech.set("EXTENSION", extension);
              r_tech.set("SIPUSER", sipUser);
              r_tech.set("ENABLETELEPHONY", enableTelephony);
              editUserDO.addRow(r_tech);
          }
        }
        // udfAdd stays true unless the role type is BURole and every assigned department's role is
        // either the SDGuest or the SCPSalesRep role. In that case the support rep type change and
        // UDF block below is skipped. Example: 3 departments with roles SDGuest, SDGuest and
        // SCPSalesRep give count 3, which equals deptLength 3, so udfAdd becomes false.
        boolean udfAdd = true;
        Criteria contactRoleCrit = new Criteria(Column.getColumn("AaaRole", "NAME"), "SDGuest", 0);
        Long contactRoleID = (Long)DBUtilities.getInstance().getResultObject("AaaRole", contactRoleCrit, "ROLE_ID");
        
        Criteria accManagerRoleCrit = new Criteria(Column.getColumn("AaaRole", "NAME"), "SCPSalesRep", 0);
        Long accManagaerRoleID = (Long)DBUtilities.getInstance().getResultObject("AaaRole", accManagerRoleCrit, "ROLE_ID");
        
        int count=0;
        int contactCount = 0;
        int accMgrcount = 0;
        int deptLength = 0;
        if(roleType!=null && "BURole".equals(roleType)){
        if(deptIDs!=null){
        deptLength = deptIDs.size();
        for(int i=0;i<deptLength;i++)
        {
            Long deptID = (Long)deptIDs.get(i);
            logger.log(Level.INFO,"deptID value now "+deptID);
            logger.log(Level.INFO,"deptRolehash "+deptRolehash);
            // deptRolehash maps a department ID, as a string, to a role ID, as a numeric string.
            String buRole = (String)deptRolehash.get(deptID.toString());
            Long buRoleID = new Long(buRole);
            if(buRoleID.equals(contactRoleID)){
                contactCount++;
                count++;
            }else if(buRoleID.equals(accManagaerRoleID)){
                accMgrcount++;
                count++;
            }
        }
        if(deptLength == count){
            udfAdd = false;
        }
        }
        }
        logger.log(Level.INFO,"contactCount "+contactCount);
        logger.log(Level.INFO,"accMgrcount "+accMgrcount);
        // A login is set up only when the user has none yet, both the login name and the password
        // are non-blank, and provideLogin is true.
        if (!editUserDO.containsTable("AaaLogin")
                && (loginName != null && !loginName.trim().equals("")) 
                && (password != null && !password.trim().equals("")) 
                && provideLogin) {
            logger.log(Level.INFO,"loginName not null password not null provide login "+ deptIDs);
            try{
            Long deptidsarray[] = new Long[deptIDs.size()];
            deptIDs.toArray(deptidsarray);
            //executing delete query to delete the user's DepartmentUser rows of departments not assigned any more
            Criteria deldeptUsercrit1 = new Criteria(Column.getColumn("DepartmentUser","DEPARTMENTID"), deptidsarray,9);
            Criteria deldeptUsercrit2 = new Criteria(Column.getColumn("DepartmentUser","USERID"), new Long(userID),0);
            Criteria deldeptUsercrit = deldeptUsercrit1.and(deldeptUsercrit2);
            ResourcesUtil.getInstance().getPersistenceRemote().delete(deldeptUsercrit);
            }catch(Exception e){
                logger.log(Level.INFO,"Exception while deleting row from department user  "+ e);
            }
            // The account DataObject is built first because each role helper takes it. Both are
            // then merged into editUserDO and saved by the final update.
            DataObject acctDO = setAccountForUser(userAddHash,new Long(userID) );
            if("Contact".equals(userType)){
                DataObject contactRoleDO = addContactRoles(editUserDO, acctDO, userAddHash, "Update");
                editUserDO.merge(acctDO);
                editUserDO.merge(contactRoleDO);
            }else if("SupportRep".equals(userType)){
                DataObject supportRepRoleDO = addSupportRepRoles(editUserDO, acctDO, userAddHash, "Update");
                editUserDO.merge(acctDO);
                editUserDO.merge(supportRepRoleDO);
            }else if("AccountManager".equals(userType)){
                DataObject contactRoleDO = addAccountManagerRoles(editUserDO, acctDO, userAddHash, "Update");
                editUserDO.merge(acctDO);
                editUserDO.merge(contactRoleDO);
            }
        } else {
            // For a user who already has a login, only the login name can change here, and the
            // password is not touched.
            if((loginName != null && !loginName.trim().equals("")) &&
                    editUserDO.containsTable("AaaLogin")){
                Row loginRow = editUserDO.getRow("AaaLogin");
                loginRow.set("NAME", loginName);
                editUserDO.updateRow(loginRow);
            }
            logger.log(Level.INFO,"loginName null password null provide login ");
            // Looks up the DepartmentUser row for this user and departmentID. If there is none,
            // one is added at once through its own DataObject, and its generated ID is read back
            // with the same criteria. If one exists, only USERTYPE is updated, and
            // updateIndexDetails switches the search index call from Add to Update.
            Criteria deptusercrit1 = new Criteria(Column.getColumn("DepartmentUser","USERID"), new Long(userID),0);
            Criteria deptusercrit2 = new Criteria(Column.getColumn("DepartmentUser","DEPARTMENTID"), departmentID,0);
            Criteria deptusercrit3 = deptusercrit1.and(deptusercrit2);
            Long deptuserID = (Long)DBUtilities.getInstance().getResultObject("DepartmentUser", deptusercrit3, "DEPARTMENTUSERID");
            if(deptuserID == null){
                 DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                 Row dep_row = new Row("DepartmentUser");
                 dep_row.set("DEPARTMENTID", departmentID);
                 dep_row.set("USERID",new Long(userID));
                 dep_row.set("USERTYPE",userType);
                 dobj1.addRow(dep_row);
                 // Guest roles are attached to the new department-user row only for contacts who
                 // already have a login.
                 if( editUserDO.containsTable("AaaLogin") && (loginName != null && !loginName.trim().equals("")) && 
                         (userType.equals("Contact"))){
                          DataObject depguestroleDO = ServiceDeskUtil.getInstance().associateGuestRoles(dep_row.get("DEPARTMENTUSERID"));
                         dobj1.merge(depguestroleDO);
                 }
                ResourcesUtil.getInstance().add(dobj1);
                 deptuserID = (Long)DBUtilities.getInstance().getResultObject("DepartmentUser", deptusercrit3, "DEPARTMENTUSERID");
            }else{
                updateIndexDetails = true;
                DBUtilities.getInstance().updateColumnStatus("DepartmentUser", "USERTYPE",userType, deptusercrit3);              
            }
            if("SupportRep".equals(userType))
            {
                Criteria logincrit = new Criteria(Column.getColumn("AaaLogin","USER_ID"), new Long(userID),0);
                Long loginID = (Long) DBUtilities.getInstance().getResultObject("AaaLogin", logincrit, "LOGIN_ID");
                // Support rep roles are updated only when a login row exists for the user.
                if(loginID != null){
                updateSupportRepRoles(new Long(userID),userAddHash);   
                }
                if(udfAdd){
                    if(deptLength!=0){
                if(deptLength==contactCount){
                    userType="Contact";
                }else if(deptLength==accMgrcount){
                    userType="AccountManager";
                }
                    }
                logger.log(Level.INFO,"userType1 "+ userType);
                // A global role equal to the SDGuest or SCPSalesRep role turns the user into a
                // Contact or an AccountManager. Its HelpDeskCrew row is then deleted, and the
                // Contact steps below run for the new type.
                if(roleType!=null && "GlobalRole".equals(roleType)){
                    Long globalRoleID = new Long(assignedGlobalRole);
                    if(globalRoleID.equals(contactRoleID)){
                        userType="Contact";
                    }else if(globalRoleID.equals(accManagaerRoleID)){
                        userType="AccountManager";
                    }
                    logger.log(Level.INFO,"globalRoleID "+globalRoleID);
                    logger.log(Level.INFO,"accManagaerRoleID "+accManagaerRoleID);
                    logger.log(Level.INFO,"contactRoleID "+contactRoleID);
                }
                logger.log(Level.INFO,"userType2 "+ userType);
                // The HelpDeskCrew row is deleted in the database directly, by technician ID.
                if(editUserDO.containsTable("HelpDeskCrew") && !"SupportRep".equals(userType)){
                   logger.log(Level.INFO,"Deleting  HELPDESKCREW");
                   Criteria delhelpDeskRow = new Criteria(Column.getColumn("HelpDeskCrew", "TECHNICIANID"),new Long(userID),0);
                   ResourcesUtil.getInstance().getPersistenceRemote().delete(delhelpDeskRow);
                }
               if("SupportRep".equals(userType)){
               // Department technician UDFs are written only when the current department is among
               // the assigned departments. Global support rep UDFs are scoped to the SCP config
               // department and keyed by user ID.
               if(deptuserID!=null && deptIDs!=null && deptIDs.contains(departmentID)){
                    Vector udfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("Technician_Fields",departmentID);			
                    if(udfVector.size()>0 && udfMap!=null){
                       editUserDO = ServiceDeskUtil.getInstance().insertUDFFields(editUserDO,"Technician_Fields",deptuserID,udfVector,udfMap,false);
                    }
               }
                    Vector globaludfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("GlobalSupportRep_Fields",scpConfigDeptID);			
                    if(globaludfVector.size()>0 && globalUdfMap!=null){
                       editUserDO = ServiceDeskUtil.getInstance().insertUDFFields(editUserDO,"GlobalSupportRep_Fields",userID,globaludfVector,globalUdfMap,false);
                    }
               }
            }
            }
            // Account linking for contacts. A null accountID falls back to the customer already
            // stored. If a link exists and the account is non-zero, the link is moved and the
            // Requester status is set or created. If a link exists and the account is 0, the link
            // and the Requester row are deleted. With no link and a non-zero account, both rows
            // are added and related accounts are imported. Example: a stored customer with
            // accountID 0 unlinks the contact.
            if("Contact".equals(userType)) {
                Hashtable customerDetails = CustomersUtil.getInstance().getCustomerNameForRequester(new Long(userID));
                Long dbCustID = (Long)customerDetails.get("CustomerID");
                accountID = accountID != null ? accountID : dbCustID;
                if(dbCustID !=null && accountID!=null && !accountID.equals(0l)){
                    Criteria crit = new Criteria(Column.getColumn("Customer_Requester", "REQUESTER_ID"), new Long(userID), 0);
                    DBUtilities.getInstance().updateColumnStatus("Customer_Requester", "CUSTOMER_ID", new Long(accountID), crit);
                    Criteria crit23 = new Criteria(Column.getColumn("Requester", "DEPARTMENTUSERID"), deptuserID, 0);
                    DataObject ch_DO = ResourcesUtil.getInstance().getPersistenceRemote().get("Requester",crit23);
                    // An empty isAdminContact leaves USERSTATUS unchanged, and a new Requester row
                    // falls back to "User".
                    if(ch_DO.containsTable("Requester") && !"".equals(isAdminContact)){
                        DBUtilities.getInstance().updateColumnStatus("Requester","USERSTATUS",isAdminContact,crit23);
                    }else if(!ch_DO.containsTable("Requester")){
                        isAdminContact = ("".equals(isAdminContact))?"User":isAdminContact;
                        Row Req_Row = new Row("Requester");
                        Req_Row.set("DEPARTMENTUSERID",deptuserID);
                        Req_Row.set("USERSTATUS",isAdminContact);
                        ch_DO.addRow(Req_Row);
                        ResourcesUtil.getInstance().getPersistenceRemote().add(ch_DO);
                    }
                }else if(dbCustID !=null && accountID!=null && accountID.equals(0l)){
                Criteria delCustUserRow = new Criteria(Column.getColumn("Customer_Requester", "REQUESTER_ID"),new Long(userID),0);
                ResourcesUtil.getInstance().getPersistenceRemote().delete(delCustUserRow);
                Criteria delFromRequester = new Criteria(Column.getColumn("Requester", "DEPARTMENTUSERID"),deptuserID,0);
                ResourcesUtil.getInstance().getPersistenceRemote().delete(delFromRequester);
                }else if(accountID!=null && !accountID.equals(0l)){
                DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                Row r_custUser = new Row("Customer_Requester");
                r_custUser.set("CUSTOMER_ID", new Long(accountID));
                r_custUser.set("REQUESTER_ID",new Long(userID));
                dobj1.addRow(r_custUser);
                isAdminContact = ("".equals(isAdminContact))?"User":isAdminContact;
                Row r_Requester = new Row("Requester");
                r_Requester.set("DEPARTMENTUSERID",deptuserID);
                r_Requester.set("USERSTATUS",isAdminContact);
                dobj1.addRow(r_Requester);
                ResourcesUtil.getInstance().getPersistenceRemote().add(dobj1);
                // dbCustID is always null on this branch, because the two branches above take
                // every case where it is set and accountID is non-null.
                CustomersUtil.getInstance().importRelatedAccounts((Long)dbCustID,new Long(accountID),new Long(userID),(Long)departmentID);
                }
                // Requester UDFs are keyed by the department-user ID, and global contact UDFs by
                // the user ID.
                Vector udfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("Requester_Fields",departmentID);			
                if(udfVector.size()>0 && udfMap!=null){
                    editUserDO = ServiceDeskUtil.getInstance().insertUDFFields(editUserDO,"Requester_Fields",deptuserID,udfVector,udfMap,false);
                }
                Vector globaludfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("GlobalContact_Fields",scpConfigDeptID);			
                if(globaludfVector.size()>0 && globalUdfMap!=null){
                        editUserDO = ServiceDeskUtil.getInstance().insertUDFFields(editUserDO,"GlobalContact_Fields",new Long(userID),globaludfVector,globalUdfMap,false);
                }
            }
            
        }
        // Everything gathered in editUserDO is written by this single update. The DepartmentUser
        // row, the existing contact info row, the HelpDeskCrew deletion and the customer links
        // were already written by separate calls above.
        DataObject dObj = ResourcesUtil.getInstance().getPersistenceRemote().update(editUserDO);
        Criteria crit = null;
        if(userID != null)
        	crit = new Criteria(Column.getColumn("AaaUser","USER_ID"),new Long(userID),0);
        // The saved first name replaces the name in the log entry.
        String userName = (String)dObj.getValue("AaaUser","FIRST_NAME",crit);
		errMsgMap.put("name",userName);
		ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
        if(userType.equals("Contact")){
               HashMap luceneIndexHash = new HashMap();
               luceneIndexHash.put("module", "Contact");
               luceneIndexHash.put("id",new Long(userID));
               luceneIndexHash.put("departmentID" ,departmentID);
               luceneIndexHash.put("tableName" ,"Requester");
               // A contact is added to the search index when its DepartmentUser row was newly
               // created, and updated otherwise. An update also flags a rename when the name
               // differs from the one stored before the edit.
               if(!updateIndexDetails){
               luceneIndexHash.put("operation" ,"Add");
               }else{
                   luceneIndexHash.put("operation" ,"Update");
                   if(!name.equals(reqNameBefore))
                   luceneIndexHash.put("contactNameModified","true");
               }
               ServiceDeskUtil.getInstance().luceneIndex(luceneIndexHash);
        }
        // Support reps and account managers are reindexed only for a rename on an existing
        // DepartmentUser row.
        if((userType.equals("SupportRep") || userType.equals("AccountManager")) && updateIndexDetails){
            if(!name.equals(reqNameBefore))
            ServiceDeskUtil.getInstance().contactNameModifiedIndex(new Long(userID));
        }
        return new Long(userID);
    }
       
	/**
	 * Same as the four-argument overload with null as the last argument.
	 */
	public DataObject saveUserDetails(RequesterDefForm form, String userType, Long departmentID) throws Exception {
	    return saveUserDetails(form, userType,departmentID,null);
	}
       
}
