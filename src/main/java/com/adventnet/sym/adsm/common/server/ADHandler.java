/*
 * Imports Active Directory accounts into the help desk's user tables as technicians or contacts
 * and returns counts of the outcome. processInformation builds the list of AD attributes to fetch
 * and checks that the server answers a ping. It then resolves the names to import, either from an
 * OU lookup or from a comma-separated LoginName, and takes one snapshot each of the active support
 * reps and contacts. It calls addAdUser once per name, which matches the user against ADUser,
 * AaaLogin and the snapshots and then creates, updates, re-links or skips that user. The shared
 * HashMap carries settings and snapshots into each addAdUser call, and the static counters carry
 * the outcomes back.
 */
package com.adventnet.sym.adsm.common.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.OUHandler;
import com.adventnet.servicedesk.asset.discovery.IpUtil;
import com.adventnet.servicedesk.asset.util.WorkStationDiscoverUtil;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.setup.form.TechnicianDefForm;
import com.adventnet.servicedesk.setup.util.RequestersCountUpdater;
import com.adventnet.servicedesk.setup.util.ServicesUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ADHandler
 *
 * This class is responsible for handling the Import AD request,
 * It internally calls the WorkStationDiscoverUtil to fetch the information of the user
 * from the Active directory.
 * The UserAdminUtil is called internally to add the details of the user to the database.
 *
 */
public class ADHandler extends Thread
{
    private static ADHandler adHandler = null;
    /**
     * Passed unchanged as the last argument of UserAdminUtil.addUserDetails whenever a new user is
     * created.
     */
    private static boolean isAssetExplorer = true;
    /**
     * Outcome counters shared between processInformation and addAdUser. Because they are static,
     * processInformation zeroes them first and copies them into its result at the end. addSuccess
     * counts created users, addFailure counts failed and skipped users, and updateSuccess counts
     * existing users that were saved.
     */
    private static int addSuccess = 0;
    private static int addFailure = 0;
    private static int updateSuccess = 0;
    /**
     * Counts users that reached the create or save step, whether or not that step succeeded.
     * Skipped users and users with no AD data are not included.
     */
    private static int totalEntries = 0;

    private static Logger logger = Logger.getLogger(ADHandler.class.getName());

    /**
 * This method will be called while import the users from Active Directory.
 *
 * @param userNDomainInfo The Domain Information of the AD User's to be imported. Mainly
 * contains the DomainName, UserName, Password,fieldList
 * @param rcUpdater The requestersCountUpdater object.
 */
    public static Hashtable processInformation(HashMap<String, Object> userNDomainInfo, RequestersCountUpdater rcUpdater) throws Exception
    {
        // Zeroing these first makes the returned figures cover only this run. Besides reading its
        // inputs, the method writes FieldList, LastImportedTime, UserType, DbUserType,
        // LocalAuthPasswordType and both snapshots into the same map. The OU lookup and addAdUser
        // read them from there.
        addSuccess = 0;
        addFailure = 0;
        updateSuccess = 0;
        totalEntries=0;

        String serverName = (String) userNDomainInfo.get("ServerName");
        Long deptId = (Long) userNDomainInfo.get("DepartmentId");
        String techOrContact = (String) userNDomainInfo.get("TechOrContact");
        String loginName = (String) userNDomainInfo.get("LoginName");
        String userType = "SupportRep";
        String dbUserType = "SDCrew";
        // Only the exact lower-case value contact selects contact import (Contact, SDUser). Any
        // other value, including null, imports the users as support reps (SupportRep, SDCrew).
        if("contact".equals(techOrContact)){
            userType = "Contact";
            dbUserType = "SDUser";
        }

        // The four has_* entries must be present. A missing one is unboxed from null and throws a
        // NullPointerException before any directory work starts.
        boolean hasEmail = (Boolean) userNDomainInfo.get("has_email");
        boolean hasMobile = (Boolean) userNDomainInfo.get("has_mobile");
        boolean hasPhone  = (Boolean) userNDomainInfo.get("has_phone");
        boolean hasJobTitle  = (Boolean) userNDomainInfo.get("has_job_title");
        // Builds the AD attribute names requested for each user. displayName comes first, then the
        // optional fields in the order mail, telephoneNumber, mobile, title, then the fixed
        // trailing attributes. For example, with only has_email set the list is displayName, mail,
        // department, sAMAccountName, physicalDeliveryOfficeName, objectGUID.
        ArrayList<String> list = new ArrayList<String>();
        list.add("displayName");
        if(hasEmail){
            list.add("mail");
        }
        if(hasPhone){
            list.add("telephoneNumber");
        }
        if(hasMobile){
            list.add("mobile");
        }
        if(hasJobTitle){
        	list.add("title");
        }
        list.add("department");
        list.add("sAMAccountName");
        list.add("physicalDeliveryOfficeName");
        list.add("objectGUID");
        // Stored so that every addAdUser call passes the same list to
        // WorkStationDiscoverUtil.getADUserInfo.
        userNDomainInfo.put("FieldList", list);
        Hashtable<String, String> addition_details = new Hashtable<String, String>();
        logger.log(Level.INFO, "Values passed to WorkStationDiscoverUtil");
        boolean isPingable = false;
        // The server must answer a ping before any lookup. An error during the ping is rethrown as
        // a ServiceDeskException with code 12001. A plain false reply becomes one with code 12501
        // whose message names the server.
        try {
            IpUtil ipu = new IpUtil();
            isPingable = ipu.ping(serverName);

        } catch (Exception ecp) {
            logger.log(Level.INFO, "Exception while checking machine pingablity     {0}", ecp);
            ServiceDeskException sdException = new ServiceDeskException(ecp.getMessage());
            sdException.setErrorCode(12001);
            throw sdException;
        }
        if(!isPingable){
            ServiceDeskException sdException = new ServiceDeskException(serverName + " Not Pingable.");
            sdException.setErrorCode(12501);
            throw sdException;
        }
        //the users to be imported from Active Directory
        String []userList = null;
        // Stays empty when the names come from LoginName, so every user then keeps the
        // DepartmentId from the map.
        ArrayList deptList = new ArrayList();

        try{
            String lastImportTime = "19700101000000";
            // A fixed LastImportedTime value is put in the map before the OU lookup, which
            // receives the whole map.
            userNDomainInfo.put("LastImportedTime", lastImportTime);
            OUHandler ouHandler = new OUHandler();
            // An empty LoginName means importing everything the OU lookup returns: element 0 is
            // the array of names and element 1 a list of department ids that match those names by
            // position. Otherwise LoginName is split on commas, so alice,bob gives two names, and
            // spaces around names are kept. A null LoginName fails in split and surfaces as code
            // 12001.
            if("".equals(loginName)){
                ArrayList userDeptList = ouHandler.getADUsers(userNDomainInfo);
                userList = (String[]) userDeptList.get(0);
                deptList = (ArrayList) userDeptList.get(1);
            }
            else{
                userList = loginName.split(",");
            }
            
        } catch(ServiceDeskException sdexcep){
            // ServiceDeskExceptions from the lookup are rethrown with their own error code. Any
            // other exception is wrapped below with code 12001.
            logger.log(Level.INFO, "Service Desk Exception while getting Active Directory users     {0}", sdexcep);
            throw sdexcep;
        }catch(Exception exception){
            logger.log(Level.INFO, "Exception while getting Active Directory users     {0}", exception);
            ServiceDeskException sdException = new ServiceDeskException(exception.getMessage());
            sdException.setErrorCode(12001);
            throw sdException;
        }

        logger.log(Level.INFO, "Back in ADHandler");
        int userListLen = userList.length;
        logger.log(Level.INFO, "no of users are   {0}", userListLen);
        // rcUpdater is optional throughout. When present, it is told the total up front and then
        // each per-user result.
        if(rcUpdater != null){
            rcUpdater.setTotalRequestersCount(userListLen);
        }

        userNDomainInfo.put("UserType", userType);
        userNDomainInfo.put("DbUserType", dbUserType);
        // only the keys are logged, the map holds the AD password
        logger.log(Level.INFO, "user hashmap is   {0}", userNDomainInfo.keySet());
        // Stored for addAdUser, which either generates a random password or decrypts this
        // configured value for each new or overwritten login.
        String localAuthPsd =  ServiceDeskUtil.getInstance().getGlobalConfigValue("ADImport", "LocalAuthPassword");
        userNDomainInfo.put("LocalAuthPasswordType", localAuthPsd);

        // Active support reps and contacts are read once, before any user is imported, and all
        // addAdUser calls share these snapshots. Rows written during this run therefore do not
        // appear in them.
        DataObject existingSupportRepDObj = getUsersInSupportCenter("SupportRep");
        userNDomainInfo.put("ExistingSupportRepsObj",existingSupportRepDObj);

        DataObject existingContactDObj = getUsersInSupportCenter("Contact");
        userNDomainInfo.put("ExistingContactsObj",existingContactDObj);
        //Iterating through the list of users to get their contact details
        for(int i=0;i<userListLen;i++) {
            String userName = userList[i];
            // Names are lower-cased before any lookup, so AaaLogin names and ADUser values written
            // for them are lower case.
            userName = userName.toLowerCase();
            // deptList is indexed in step with userList, so the OU lookup must return one
            // department id per name. Otherwise get(i) throws.
            if(!deptList.isEmpty()){
              deptId= (Long) deptList.get(i);
            }
            // An exception that escapes addAdUser, for example from the AD attribute lookup, ends
            // the loop and leaves this method, so later names are not processed.
            addAdUser(userNDomainInfo,userName,deptId,rcUpdater);
        }
        // Counts are returned as strings. Example: three names, where one is created, one updated
        // and one skipped for existing in the other role, give ADDED 1, UPDATED 1, FAILED 1 and
        // TOTAL 2.
        addition_details.put("ADDED", addSuccess+"");
        addition_details.put("FAILED", addFailure+"");
        addition_details.put("UPDATED", updateSuccess+"");
        addition_details.put("TOTAL", totalEntries+"");
        return addition_details;
    }

    /**
     * Imports one user. It reads settings and snapshots back from the shared map and fetches the
     * user's AD attributes. From existing rows it decides whether the user is new, already linked,
     * in another department or to be skipped. It then writes the needed ADUser, DepartmentUser and
     * HelpDeskCrew rows and creates or saves the user through UserAdminUtil. Each outcome is
     * recorded in the static counters and reported to rcUpdater when one is given.
     */
    private static void addAdUser(HashMap<String, Object> userNDomainInfo, String userName, Long deptId,RequestersCountUpdater rcUpdater) throws Exception
    {
        String serverName = (String) userNDomainInfo.get("ServerName");
        String domainName = (String) userNDomainInfo.get("DomainName");
        String adUserName = (String) userNDomainInfo.get("UserName");
        String adUserPassword = (String) userNDomainInfo.get("Password");
        ArrayList fieldList = (ArrayList) userNDomainInfo.get("FieldList");
        String localAuthPsd =  (String) userNDomainInfo.get("LocalAuthPasswordType");
        String userType = (String) userNDomainInfo.get("UserType");
        String dbUserType = (String) userNDomainInfo.get("DbUserType");
        DataObject existingSupportRepObj = (DataObject) userNDomainInfo.get("ExistingSupportRepsObj");
        DataObject existingContactObj =  (DataObject) userNDomainInfo.get("ExistingContactsObj");
        String overwrite =  (String)userNDomainInfo.get("Overwrite");
        WorkStationDiscoverUtil wdUtil = WorkStationDiscoverUtil.getInstance();
        boolean isUserAlreadyAvailable = false;
        boolean userAvailableInAnotherDept = false;
        // A null or empty result is not processed further and is counted as a failure in the final
        // else branch.
        Properties userProp = wdUtil.getADUserInfo(domainName,serverName, userName, adUserName, adUserPassword, fieldList);
        logger.log(Level.INFO, "user properties from active directory is   {0}", userProp);
        logger.log(Level.INFO, "**** Back in Java  {0}", deptId);
        if(userProp != null && !userProp.isEmpty()){
            logger.log(Level.INFO, "OUTPUT ::  {0}", userProp);

            // When the setting equals Random Password, each login gets a fresh random UUID string.
            // Otherwise every new or overwritten login gets the same decrypted configured value.
            String userPwd = "Random Password".equals(localAuthPsd) ? UUID.randomUUID().toString():ServicesUtil.getInstance().getDecriptedValue(localAuthPsd);
            String fullName = (String) userProp.get("displayName");
            // Falls back to sAMAccountName when displayName is missing. If both are missing,
            // fullName.trim() throws and the exception ends the whole import run.
            if(fullName == null){
                fullName = (String) userProp.get("sAMAccountName");
            }
            String emailAddress = (String) userProp.get("mail");
            String telephoneNumber = (String) userProp.get("telephoneNumber");
            String mobile = (String) userProp.get("mobile");
            String title = (String) userProp.get("title");
            String samAccName = (String) userProp.get("sAMAccountName");

            TechnicianDefForm tdf = new TechnicianDefForm();
            tdf.setFullName(fullName.trim());
            Long emailUserId = null;
            // An email already held by an existing SDUser is kept off the form, so a new user does
            // not take over that address. It is put back at the update step only when the holder
            // is the user being updated.
            if(emailAddress != null){
                emailAddress = emailAddress.trim();
                emailUserId = checkForEmail(emailAddress);
                if(emailUserId == null){
                    tdf.setEmail(emailAddress);
                }
            }
            if(telephoneNumber != null){
                tdf.setPhone(telephoneNumber.trim());
            }
            if(mobile != null){
                tdf.setMobile(mobile.trim());
            }
            tdf.setImportFromAD(true);
            if(title != null){
            	tdf.setJobTitle(title);
            }
            Long userId = null ;
            Long userIDADUser = null ;
            // The value matched against and stored in ADUser.OBJECTGUID is the lower-cased user
            // name, not the objectGUID attribute read from AD.
            String objectGUID = userName;
            boolean isSkipUserImportNeeded = false;
            boolean isOverwrite = false;
            if(objectGUID != null ){
                Long userIdDept = null; 
                try{
                    // A failure in the department lookup is logged and treated as no match.
                    userIdDept = getADUserId(objectGUID,deptId);
                }catch(Exception e){
                		logger.log(Level.INFO,"Exception while getting ad user     {0}",e);
                }
                // userIdDept is the ADUser match limited to the target department, and
                // userIDADUser is the ADUser match in any department. Together they choose the
                // path below.
                userIDADUser = (Long)DBUtilities.getInstance().getResultObject("ADUser", new Criteria(
                        Column.getColumn("ADUser", "OBJECTGUID"), objectGUID, QueryConstants.EQUAL),"USERID");
                // When no ADUser row exists, userId stays null and both flags stay false, unless
                // the contact overwrite check or the login-name check below sets them.
                if(userIdDept != null && userIDADUser != null){
                    userId = userIDADUser;          //Only department change is needed
                    isUserAlreadyAvailable = true;  // No need to re-import as SD user/support rep
                }
                else if(userIDADUser != null && userIdDept == null){
                	userId = userIDADUser; // department change + add as another support rep
                    isUserAlreadyAvailable = true; 
                    userAvailableInAnotherDept = true;
                    //Need to create a relation in department user
                }    
                // For a contact not matched in this department, active support reps are searched
                // by a FIRST_NAME equal to the name, either lower-cased or as given. A match makes
                // the import skip this user further down.
                if("Contact".equals(userType)){
                    if(userIdDept == null){
                        Criteria crit = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), objectGUID.toLowerCase(), QueryConstants.EQUAL);
                        crit = crit.or(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), objectGUID, QueryConstants.EQUAL));                        
                        userIdDept = (Long) existingSupportRepObj.getValue("AaaUser", "USER_ID", crit);
                        // With Overwrite set to true, a present email replaces userId with the
                        // USER_ID of the contact holding that email, found through AaaContactInfo
                        // and AaaUserContactInfo in the snapshot, or with null if there is none. A
                        // non-null userId turns on overwrite mode. Otherwise userId falls back to
                        // the support-rep match, then to the ADUser match. Without an email,
                        // userId keeps its earlier value.
                        if("true".equals(overwrite)){
                            if(emailAddress != null){
                                Criteria overwriteCrit = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), emailAddress, QueryConstants.EQUAL);
                                Long contactinfoId = (Long) existingContactObj.getValue("AaaContactInfo", "CONTACTINFO_ID", overwriteCrit);
                                overwriteCrit = new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), contactinfoId, QueryConstants.EQUAL);
                                userId = (Long) existingContactObj.getValue("AaaUserContactInfo", "USER_ID", overwriteCrit);
                            }
                            if(userId != null){
                                isOverwrite = true;
                                isUserAlreadyAvailable = true;
                            }
                            else if(userIdDept != null){
                                userId = userIdDept;
                            }
                            else{
                                userId = userIDADUser;
                            }
                        }
                    }
                    // A contact whose matched id belongs to an active support rep is skipped, so
                    // the import does not convert that account into a contact.
                    Criteria crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userIdDept, QueryConstants.EQUAL);
                    Long availableAsSupportRep = (Long) existingSupportRepObj.getValue("AaaUser", "USER_ID", crit);
                    if(availableAsSupportRep != null){
                        isSkipUserImportNeeded = true;
                    }
                    // Copies the existing account link and the admin-contact status for userId
                    // from the contact snapshot onto the form, so the save receives them together
                    // with the AD data.
                    Criteria accountCrit = new Criteria(Column.getColumn("Customer_Requester", "REQUESTER_ID"), userId, QueryConstants.EQUAL);
                    Long customerId = (Long) existingContactObj.getValue("Customer_Requester", "CUSTOMER_ID", accountCrit);
                    if(customerId != null){
                        tdf.setCustomerID(customerId.toString());
                        accountCrit = new Criteria(Column.getColumn("AaaOrganization", "ORG_ID"), customerId, QueryConstants.EQUAL);
                        String accountName = (String) existingContactObj.getValue("AaaOrganization", "NAME", accountCrit);
                        tdf.setCustomerID(customerId.toString());
                        tdf.setCustomerName(accountName);
                    }
                    Criteria userStatusCrit = new Criteria(Column.getColumn("DepartmentUser", "USERID"), userId, QueryConstants.EQUAL);
                    Long deptUserId = (Long) existingContactObj.getValue("DepartmentUser", "DEPARTMENTUSERID", userStatusCrit);
                    if(deptUserId != null){
                        userStatusCrit = new Criteria(Column.getColumn("Requester", "DEPARTMENTUSERID"), deptUserId, QueryConstants.EQUAL);
                        String userStatus = (String) existingContactObj.getValue("Requester", "USERSTATUS", userStatusCrit);
                        tdf.setIsAdminContact(userStatus);
                    }
                }
                else{
                    // For support reps, a match in this department that is an active contact is
                    // skipped.
                    Criteria crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userIdDept, QueryConstants.EQUAL);
                    Long availableAsContact = (Long) existingContactObj.getValue("AaaUser", "USER_ID", crit);
                    if(availableAsContact != null){
                        isSkipUserImportNeeded = true;
                    }
                }
            }
            logger.log(Level.INFO, "isSkipUserImportNeeded      {0}", isSkipUserImportNeeded);
            logger.log(Level.INFO, "isUserAlreadyAvailable      {0}", isUserAlreadyAvailable);
            logger.log(Level.INFO, "userAvailableInAnotherDept  {0}", userAvailableInAnotherDept); 
            logger.log(Level.INFO, "userId  {0}", userId);
            // A skipped user goes to the final else branch and counts as a failure.
            if(isSkipUserImportNeeded == false){
                if(isUserAlreadyAvailable){
                    // For a known user, the login name is reset to the AD name only when an
                    // AaaLogin row exists for that user.
                    String aaaName = (String)DBUtilities.getInstance().getResultObject("AaaLogin",
                            new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL), "NAME");
                    tdf.setUserID( userId.toString() );
                    if (userId.equals(emailUserId)) {
                        tdf.setEmail(emailAddress);
                    }
                    if (aaaName != null) {
                        tdf.setUserName(userName);
                        UserAdminUtil.getInstance().resetLoginName(tdf);
                    }
                    // Overwriting a contact that has no ADUser row links it to AD here and sets
                    // the login name and password for the save.
                    if(isOverwrite){
                        if(userIDADUser == null){
        					DataObject adDO  = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
    						Row aduser_r = new Row("ADUser");
                            aduser_r.set("USERID", userId);
                            aduser_r.set("SAMACCNAME", samAccName);
                            aduser_r.set("OBJECTGUID",objectGUID);
                            adDO.addRow(aduser_r);
    						ResourcesUtil.getInstance().getPersistenceRemote().add(adDO);
    
                        }
                        tdf.setUserName(userName);
                        tdf.setUserPwd(userPwd);
                    }
                }
                else{
                    // For a user not yet linked, an existing login with the same name is adopted
                    // when it has no ADUser row or when the name is administrator. The login is
                    // linked to AD, its DepartmentUser row for the target department takes the
                    // import type, and it gets a HelpDeskCrew row if it lacks one.
                    Long aaaLoginId = (Long)DBUtilities.getInstance().getResultObject("AaaLogin",
                            new Criteria(Column.getColumn("AaaLogin", "NAME"), userName, QueryConstants.EQUAL), "USER_ID");
                    if (aaaLoginId != null && (userIDADUser == null || "administrator".equals(userName))){
                    	isUserAlreadyAvailable = true;
                        if (emailAddress != null) {
    				        tdf.setEmail(emailAddress);
                        }
                        DataObject adDO  = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
						Row aduser_r = new Row("ADUser");
                        aduser_r.set("USERID", aaaLoginId);
                        aduser_r.set("SAMACCNAME", samAccName);
                        aduser_r.set("OBJECTGUID",objectGUID);
                        adDO.addRow(aduser_r);
						ResourcesUtil.getInstance().getPersistenceRemote().add(adDO);
                        tdf.setUserID( aaaLoginId.toString() );
                        Criteria deptusercrit1 = new Criteria(Column.getColumn("DepartmentUser", "USERID") , aaaLoginId ,QueryConstants.EQUAL);
                        Criteria deptusercrit2 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID") , deptId ,QueryConstants.EQUAL);
                        Criteria deptusercrit3 = deptusercrit1.and(deptusercrit2);
                        // deptuserID shows whether the login already belongs to the target
                        // department. If it does, only USERTYPE changes there. Otherwise a new
                        // DepartmentUser row is written together with its guest roles.
                        Long deptuserID = (Long) DBUtilities.getInstance().getResultObject("DepartmentUser", deptusercrit3, "USERID");
                        Long helpdeskId = (Long)DBUtilities.getInstance().getResultObject("HelpDeskCrew",
                                new Criteria(Column.getColumn("HelpDeskCrew", "TECHNICIANID"), aaaLoginId, QueryConstants.EQUAL), "TECHNICIANID");
                        if(deptuserID != null){
                        	DBUtilities.getInstance().updateColumnStatus("DepartmentUser", "USERTYPE", userType, deptusercrit3);
                        	if(helpdeskId == null){
                        		DataObject dobjudf = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                        		Row helpdesk = new Row("HelpDeskCrew");
                        		helpdesk.set("TECHNICIANID", aaaLoginId);
                        		dobjudf.addRow(helpdesk);
                        		ResourcesUtil.getInstance().getPersistenceRemote().add(dobjudf);
                        	}
                        }
                        else{
                            DataObject dobjDeptUser  = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                            Row r_user_dept = new Row("DepartmentUser");
                            r_user_dept.set("DEPARTMENTID", deptId);
                            r_user_dept.set("USERTYPE", userType);
                            r_user_dept.set("USERID", aaaLoginId);
                            dobjDeptUser.addRow(r_user_dept);
                            if( helpdeskId == null ){
                                Row helpdesk = new Row("HelpDeskCrew");
                                helpdesk.set("TECHNICIANID", aaaLoginId);
                                dobjDeptUser.addRow(helpdesk);
                            }
                            // The guest-role rows are merged into the same DataObject, so the
                            // department row, the HelpDeskCrew row and the roles are written in
                            // one add call.
                            DataObject depDO = ServiceDeskUtil.getInstance().associateGuestRoles(r_user_dept.get("DEPARTMENTUSERID"));
                            dobjDeptUser.merge(depDO);
                            ResourcesUtil.getInstance().getPersistenceRemote().add(dobjDeptUser);
                        }
                    }
                    logger.log(Level.INFO, "isUserAlreadyAvailable   @ end    {0}", isUserAlreadyAvailable);
                    logger.log(Level.INFO, "userAvailableInAnotherDept   @ end  {0}", userAvailableInAnotherDept); 
                    logger.log(Level.INFO, "userId @ end  {0}", userId);
                }
                // For a user found in another department, a DepartmentUser row for the target
                // department is added. Technicians also get a HelpDeskCrew row if they lack one,
                // and guest roles are attached only when the user has an AaaLogin row.
                if(userAvailableInAnotherDept){
                    //User is already available in TechnicianCenter but in another department. So only department change is needed
                	Long helpdeskId = (Long)DBUtilities.getInstance().getResultObject("HelpDeskCrew",
                            new Criteria(Column.getColumn("HelpDeskCrew", "TECHNICIANID"), userId, QueryConstants.EQUAL), "TECHNICIANID");
                	DataObject dobjDeptUser  = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                	Row r_user_dept = new Row("DepartmentUser");
                	r_user_dept.set("DEPARTMENTID", deptId);
                	r_user_dept.set("USERTYPE", userType);
                	r_user_dept.set("USERID", userId);
                	dobjDeptUser.addRow(r_user_dept);
                    if( helpdeskId == null && !"Contact".equals(userType)){
                    	Row helpdesk = new Row("HelpDeskCrew");
                    	helpdesk.set("TECHNICIANID", userId);
                    	dobjDeptUser.addRow(helpdesk);
                    }
                    Long aaaLoginId = (Long)DBUtilities.getInstance().getResultObject("AaaLogin",
                            new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL), "USER_ID");
                    if (aaaLoginId != null) {                    	
                    	DataObject depDO = ServiceDeskUtil.getInstance().associateGuestRoles(r_user_dept.get("DEPARTMENTUSERID"));
                    	dobjDeptUser.merge(depDO);
                    }
                	ResourcesUtil.getInstance().getPersistenceRemote().add(dobjDeptUser);

                }    
                
                tdf.setImportFromAD(true);
                tdf.setUserDomain(domainName);
                // New users are created with the lower-cased name and the chosen password, then
                // linked to AD through the USER_ID of the returned AaaUser row. If the department
                // sends login-info mail, that mail receives the plain password taken from the
                // form.
                if(isUserAlreadyAvailable == false){
                    boolean userAdded = false;
                    try{
                        tdf.setUserName(userName);
                        tdf.setUserPwd(userPwd);
                        DataObject dObject = UserAdminUtil.getInstance().addUserDetails(tdf, dbUserType, deptId, isAssetExplorer);
                        addSuccess++;
                        userAdded = true;
                        if(rcUpdater != null){
                            rcUpdater.upDateAddedRequestersCount(userName);
                        }
                        DataObject aduserDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                        Long aaaUserId = (Long)dObject.getRow("AaaUser").get("USER_ID");
                        Row aduserRow = new Row("ADUser");
                        aduserRow.set("USERID", aaaUserId);
                        aduserRow.set("SAMACCNAME", samAccName);
                        aduserRow.set("OBJECTGUID",objectGUID);
                        aduserDO.addRow(aduserRow);
                        ResourcesUtil.getInstance().getPersistenceRemote().add(aduserDO);
                        if (NotificationStringParser.getInstance().isNotificationEnabled("EMail_Requester_On_Login_Info", deptId)) {
                        	Long userID = (Long)dObject.getRow("AaaUser").get("USER_ID");
                        	String email1 = tdf.getEmail();
                        	String userName1 = tdf.getUserName();
                        	String userPwd1 = tdf.getUserPwd();
                        	String fullName1 = tdf.getFullName();
							HashMap<String, Object> ht = new HashMap<String, Object>();
                        	ht.put("userID", userID);
                        	ht.put("email", email1);
                        	ht.put("userName", userName1);
                        	ht.put("userPwd", userPwd1);
                        	ht.put("fullName", fullName1);
                        	NotificationStringParser.getInstance().mailRequesterOnLoginInfo(ht);
                        }
                    }
                    catch(Exception ettn){
                        System.out.println("Error in Importing User (ADD) - " + userName + ".  Continuing");
                        logger.log(Level.INFO, "Exception while adding Active Directory user info   {0}", ettn);
                        // userAdded separates two kinds of failure. A failure inside
                        // addUserDetails is rolled back and counted as a failure. A failure after
                        // the user was created, such as in the ADUser insert or the mail, leaves
                        // the user counted as added.
                        if(!userAdded){
                            addFailure++;
                            ServiceDeskUtil.rollback("Exception in rollback while adding AD users");
                            if(rcUpdater != null){
                                rcUpdater.upDateFailedRequestersCount(userName);
                            }
                        }
                    }
                }else{
                    try{
                        tdf.setUserName(userName);
                        tdf.setUserPwd(userPwd);
                        // Existing users are saved through saveUserDetails. A contact newly linked
                        // to this department whose result lacks User_DepartmentRoles gets an
                        // SDGuest role row for its DepartmentUser row in this department.
                        DataObject updatedDobj = UserAdminUtil.getInstance().saveUserDetails(tdf,dbUserType,deptId);
                        if(userAvailableInAnotherDept && "Contact".equals(userType) && !updatedDobj.containsTable("User_DepartmentRoles")){
                            Criteria crit = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), deptId, QueryConstants.EQUAL);
                            Long deptUserId = (Long) updatedDobj.getValue("DepartmentUser", "DEPARTMENTUSERID", crit);
                            Criteria roleCrit = new Criteria(Column.getColumn("AaaRole", "NAME"), "SDGuest", QueryConstants.EQUAL);
                            Long roleID = (Long)DBUtilities.getInstance().getResultObject("AaaRole", roleCrit, "ROLE_ID");
                            DataObject depDO = DataAccess.constructDataObject();
                            Row dep_role = new Row("User_DepartmentRoles");
                            dep_role.set("DEPARTMENTUSERID", deptUserId);
                            dep_role.set("ROLEID", roleID);
                            depDO.addRow(dep_role);
                            DataAccess.add(depDO);
                        }
                        updateSuccess++;
                        if(rcUpdater != null){
                            rcUpdater.upDateOverWrittenRequestersCount(userName);
                        }
                        // Keeps ADUser.SAMACCNAME in step with AD when the account name has
                        // changed since it was stored.
                        String samAcc = (String) DBUtilities.getInstance().getResultObject("ADUser",
                                new Criteria(Column.getColumn("ADUser", "OBJECTGUID"), objectGUID, QueryConstants.EQUAL), "SAMACCNAME");
                        if (!samAccName.equals(samAcc)) {
                            Criteria crit = new Criteria(Column.getColumn("ADUser", "OBJECTGUID"), objectGUID, QueryConstants.EQUAL);
                            DBUtilities.getInstance().updateColumnStatus("ADUser", "SAMACCNAME", samAccName, crit);
                        }
                    }
                    catch(Exception epn){
                        // An update failure is counted and reported, but unlike the add path
                        // nothing is rolled back.
                        logger.log(Level.INFO, "Exception while overwritting Active Directory user details     {0}", epn);
                        logger.log(Level.INFO, "Error in Importing User (UPDATE) - " + userName + ". Continuing");
                        addFailure++;
                        if(rcUpdater != null){
                            rcUpdater.upDateFailedRequestersCount(userName);
                        }
                    }
                }
                // Incremented for every user that reached the create or save step, whatever the
                // result.
                totalEntries++;
            }else{
                 addFailure++;
                 if(rcUpdater != null){
                    rcUpdater.upDateFailedRequestersCount(userName);
                 }
            }
        }
        else{
            logger.log(Level.INFO, "Error in Importing User (NULL Object) - {0}", userName);
            addFailure++;
            if(rcUpdater != null){
                rcUpdater.upDateFailedRequestersCount(userName);
            }
        }
    }
    
    /**
     * Returns the USER_ID of a user whose contact info has exactly this email, or null when there
     * is none. The inner joins drop users without an SDUser row or contact rows, and no status
     * filter is applied. When several users share the email, the value comes from the first
     * AaaUser row that getRow returns.
     */
    private static Long checkForEmail(String emailId) throws Exception{
        Long userID = null;
        SelectQuery sq = new SelectQueryImpl(new Table("AaaUser"));
        Join j = new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN);
        sq.addJoin(j);
        Join j2 = new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN);
        sq.addJoin(j2);
        Join j3 = new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN);
        sq.addJoin(j3);
        Criteria crit = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), emailId,QueryConstants.EQUAL);
        sq.setCriteria(crit);
        sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
        sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
        sq.addSelectColumn(Column.getColumn("SDUser", "STATUS"));
        DataObject dobject = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
        if((dobject != null) && dobject.containsTable("AaaUser")){
            Row aaauserRow = dobject.getRow("AaaUser");
            userID = (Long) aaauserRow.get("USER_ID");
        }
        return userID;
    }
    
    /**
     * Returns the USERID of the ADUser row with this value that also has a DepartmentUser row in
     * departmentID, or null. The department condition narrows the left join, so ADUser rows
     * without membership in that department do not match.
     */
    private static Long getADUserId(String objectGUID,Long departmentID) throws Exception{
    	Long userID= null;
    	String tableName1 = "ADUser";
        String tableName2 = "DepartmentUser";

        SelectQuery sq = new SelectQueryImpl(new Table(tableName1));
        sq.addSelectColumn(Column.getColumn(tableName1, "USERID"));
        sq.addSelectColumn(Column.getColumn(tableName1, "OBJECTGUID"));
        sq.addSelectColumn(Column.getColumn(tableName1, "SAMACCNAME"));
        sq.addSelectColumn(Column.getColumn(tableName2, "DEPARTMENTID"));
        Join join = new Join(tableName1,tableName2,new String[]{"USERID"},new String[]{"USERID"},Join.LEFT_JOIN);
        sq.addJoin(join);
        Criteria c = new Criteria(Column.getColumn("ADUser", "OBJECTGUID"), objectGUID, QueryConstants.EQUAL,false);
        Criteria c1 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
        c = c.and(c1);
        sq.setCriteria(c);
        DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
    	if(!dObject.isEmpty()){
    		userID = (Long)dObject.getFirstValue("ADUser", "USERID");
    	}
    	return userID;
    }
    
    /**
     * Loads active users of the given DepartmentUser type with their AaaUser, ADUser and contact
     * info, so that addAdUser can read them through DataObject.getValue instead of querying once
     * per user. The inner joins leave out users without a contact-info row. The SDUser status
     * condition leaves out users without an active SDUser row.
     */
    private static DataObject getUsersInSupportCenter(String userType) throws Exception{
        Criteria crit = new Criteria(Column.getColumn("DepartmentUser", "USERTYPE"), userType, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
        SelectQuery sq = new SelectQueryImpl(new Table("DepartmentUser"));
        Join join = new Join("DepartmentUser","AaaUser",new String[]{"USERID"},new String[]{"USER_ID"},Join.LEFT_JOIN);
        sq.addJoin(join);
        join = new Join("DepartmentUser","ADUser",new String[]{"USERID"},new String[]{"USERID"},Join.LEFT_JOIN);
        sq.addJoin(join);
        join = new Join("DepartmentUser","SDUser",new String[]{"USERID"},new String[]{"USERID"},Join.LEFT_JOIN);
        sq.addJoin(join);
        join = new Join("SDUser","AaaUserContactInfo",new String[]{"USERID"},new String[]{"USER_ID"},Join.INNER_JOIN);
        sq.addJoin(join);
        join = new Join("AaaUserContactInfo","AaaContactInfo",new String[]{"CONTACTINFO_ID"},new String[]{"CONTACTINFO_ID"},Join.INNER_JOIN);
        sq.addJoin(join);
        // Customer, organization and requester data are joined only for Contact, and addAdUser
        // reads them only from the contact snapshot.
        if("Contact".equals(userType)){
            join = new Join("SDUser","Customer_Requester",new String[]{"USERID"},new String[]{"REQUESTER_ID"},Join.LEFT_JOIN);
            sq.addJoin(join);
            join = new Join("Customer_Requester","AaaOrganization",new String[]{"CUSTOMER_ID"},new String[]{"ORG_ID"},Join.LEFT_JOIN);
            sq.addJoin(join);
            join = new Join("DepartmentUser","Requester",new String[]{"DEPARTMENTUSERID"},new String[]{"DEPARTMENTUSERID"},Join.LEFT_JOIN);
            sq.addJoin(join);
        }
        sq.addSelectColumn(Column.getColumn("DepartmentUser", "DEPARTMENTUSERID"));
        sq.addSelectColumn(Column.getColumn("DepartmentUser", "DEPARTMENTID"));
        sq.addSelectColumn(Column.getColumn("DepartmentUser", "USERID"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        sq.addSelectColumn(Column.getColumn("ADUser", "USERID"));
        sq.addSelectColumn(Column.getColumn("ADUser", "OBJECTGUID"));
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
        sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
        sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
        if("Contact".equals(userType)){
            sq.addSelectColumn(Column.getColumn("Customer_Requester","CUST_REQ_ID"));
            sq.addSelectColumn(Column.getColumn("Customer_Requester","CUSTOMER_ID"));
            sq.addSelectColumn(Column.getColumn("Customer_Requester","REQUESTER_ID"));
            sq.addSelectColumn(Column.getColumn("AaaOrganization","ORG_ID"));
            sq.addSelectColumn(Column.getColumn("AaaOrganization","NAME"));
            sq.addSelectColumn(Column.getColumn("Requester","DEPARTMENTUSERID"));
            sq.addSelectColumn(Column.getColumn("Requester","USERSTATUS"));
        }
        sq.setCriteria(crit);
        DataObject dobj = DataAccess.get(sq);
        return dobj;
    }
}
