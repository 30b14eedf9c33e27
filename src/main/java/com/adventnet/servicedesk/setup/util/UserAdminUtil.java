/*
 * Creates, updates and retires help-desk users of the Contact, SupportRep and AccountManager
 * kinds, and builds the queries, criteria and JSON used to list and search contacts. The add and
 * update methods build rows in DataObjects and read key values from rows they have just created,
 * such as USER_ID, CONTACTINFO_ID or DEPARTMENTUSERID, to tie dependent rows to them, so related
 * rows are added to one DataObject and persisted together. Login creation follows a fixed chain:
 * an account builder makes the login, account, password and status rows, then a per-type role
 * builder adds DepartmentUser, User_DepartmentRoles and AaaAuthorizedRole rows against that
 * account, and the caller merges both before persisting. The delete methods remove login, contact
 * and link rows but keep the SDUser row, marking it RESIGNED and optionally replacing the name
 * with an anonymized one. The only shared state is a lazily created singleton and a static logger.
 */
package com.adventnet.servicedesk.setup.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.supportcenter.activity.util.ActivityUtil;
import com.calvodex.supportcenter.compliance.pii.PIIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import com.adventnet.authentication.util.AuthenticationUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.common.LocaleUtil;
import com.adventnet.servicedesk.customer.util.CustomersUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.lucene.util.SearchFiles;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.setup.form.RequesterDefForm;
import com.adventnet.servicedesk.setup.form.TechnicianDefForm;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import org.json.JSONObject;

public class UserAdminUtil
{
    private static Logger logger = Logger.getLogger(UserAdminUtil.class.getName());
    /**
     * Single shared instance handed out by getInstance; the class keeps no per-call data in
     * fields, so every caller works through this one object.
     */
    private static UserAdminUtil util = null;

    /**
     * Creates the instance on the first call and returns the same object on every later call.
     */
    public static UserAdminUtil getInstance() {
        if (util == null) {
            util = new UserAdminUtil();
        }
        return util;
    }

    /**
     * Retires a user by type: rows in TaskTable, contact info, login, Technician_Fields values,
     * GlobalSupportRep_Fields values, asset links and system-info owner links are removed, while
     * the SDUser row stays and is marked RESIGNED with job title, SMS id and second email cleared.
     * For userType "SDCrew" the HelpDeskCrew and Queue_Technician rows also go. When two or more
     * options are passed, options[1] is the anonymized name that replaces FIRST_NAME, unless it is
     * empty.
     */
    public void deleteUserDetails(Object userID,String userType, String ... options)throws Exception {
        // The PIIUtil pre-delete hook runs only when a second option is passed; options[0] is
        // never read in this method.
        if(options.length>1){

        // On this path userID must be a String, otherwise the cast throws ClassCastException
        // before anything is deleted.
        String userId = (String)userID;
        String[] userIds = new String[1];
        userIds[0] = userId;
        PIIUtil.getInstance().preDelete(userIds);
        }
       logger.entering("UserAdminUtil", "deleteUserDetails", new Object[] { userID, userType });
        // Task rows are removed first, keyed only on USERID, for every user type.
        Criteria taskCrit = new Criteria(Column.getColumn("TaskTable","USERID"),userID,QueryConstants.EQUAL);
        ResourcesUtil.getInstance().getPersistenceRemote().delete(taskCrit);
        Criteria delContactCrit = new Criteria(Column.getColumn("AaaUserContactInfo","USER_ID"),userID,QueryConstants.EQUAL);
        // getResultObject returns CONTACTINFO_ID from the link row that matches the user; that id
        // is then the primary key of the AaaContactInfo row to delete.
        Long contactInfoID = (Long) DBUtilities.getInstance().getResultObject("AaaUserContactInfo",delContactCrit,"CONTACTINFO_ID");
        Row delUserContactRow=new Row("AaaContactInfo");
	delUserContactRow.set("CONTACTINFO_ID",contactInfoID);
	// Deleting by a Row that holds only its primary key removes exactly that contact info row.
	ResourcesUtil.getInstance().getPersistenceRemote().delete(delUserContactRow);
	// All login rows of the user are removed by USER_ID.
	Criteria delLoginRow=new Criteria(Column.getColumn("AaaLogin","USER_ID"),userID,QueryConstants.EQUAL);
	ResourcesUtil.getInstance().getPersistenceRemote().delete(delLoginRow);
	//The SDUser and department rows stay since other modules reference them; the user is marked resigned instead
	//delete the custom fields values for the userid
	SelectQueryImpl sqi = new SelectQueryImpl(new Table("SDUser"));
	// One query fetches the SDUser row with its AaaUser, DepartmentUser and Technician_Fields
	// rows; every join is a LEFT JOIN so the SDUser row comes back even when the user has no
	// department or custom-field rows.
	Join join = new Join("SDUser","AaaUser",new String [] {"USERID"},new String[] {"USER_ID"},Join.LEFT_JOIN);
	sqi.addJoin(join);
	join= new Join("SDUser","DepartmentUser",new String [] {"USERID"},new String[] {"USERID"},Join.LEFT_JOIN);
	sqi.addJoin(join);
	join= new Join("DepartmentUser","Technician_Fields",new String [] {"DEPARTMENTUSERID"},new String[] {"DEPARTMENTUSERID"},Join.LEFT_JOIN);
	sqi.addJoin(join);

	// Restricts the query to the single user being retired.
	Criteria crit = new Criteria(Column.getColumn("SDUser","USERID"), userID, QueryConstants.EQUAL);
	sqi.setCriteria(crit);
	// Each table's key column is selected so that dobj holds complete rows for all four tables,
	// which the later getRow, getRows and deleteRows calls rely on.
	sqi.addSelectColumn(Column.getColumn("SDUser", "USERID"));
	sqi.addSelectColumn(Column.getColumn("SDUser", "STATUS"));
	sqi.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
	sqi.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
	sqi.addSelectColumn(Column.getColumn("DepartmentUser", "DEPARTMENTUSERID"));
	sqi.addSelectColumn(Column.getColumn("DepartmentUser", "USERID"));
	sqi.addSelectColumn(Column.getColumn("Technician_Fields", "DEPARTMENTUSERID"));

	// DataAccess.get loads the rows into dobj; all later edits to it are in memory until the
	// single update below.
	DataObject dobj = DataAccess.get(sqi);

	// The user must have an SDUser row; the row is used without a null check.
	Row sdUserRow = dobj.getRow("SDUser");
	//Resigning the SDUser
	sdUserRow.set("STATUS","RESIGNED");

	// Clearing job title, SMS id and second email strips contact details from the row that is
	// kept.
	sdUserRow.set("JOBTITLE","");
	sdUserRow.set("SMSMAILID","");
	sdUserRow.set("SECONDEMAILID","");
	// updateRow only marks the row as changed inside dobj; nothing reaches the database until the
	// update call further down.
	dobj.updateRow(sdUserRow);

	// The user's DepartmentUser rows give the DEPARTMENTUSERIDs that key the Technician_Fields
	// rows deleted below.
	crit = new Criteria(Column.getColumn("DepartmentUser", "USERID"),userID, QueryConstants.EQUAL);
	// Filters the in-memory DepartmentUser rows of dobj, so no second query is needed to find the
	// user's DEPARTMENTUSERIDs.
	Iterator deptUserRows = dobj.getRows("DepartmentUser", crit);
	ArrayList deptUserIds = new ArrayList();
	while(deptUserRows.hasNext()){
		deptUserIds.add(((Row)deptUserRows.next()).get("DEPARTMENTUSERID"));
	}

	// When the user has no DepartmentUser rows the delete is skipped, so no IN criterion is built
	// from an empty array.
	if(!deptUserIds.isEmpty()){
	crit = new Criteria(Column.getColumn("Technician_Fields", "DEPARTMENTUSERID"),deptUserIds.toArray(), QueryConstants.IN);
	// deleteRows marks the matching Technician_Fields rows as deleted in dobj; the actual delete
	// happens with the update below.
	dobj.deleteRows("Technician_Fields",crit);
	}

        //Deleting rows from GlobalSupportRep_Fields table.
        DataAccess.delete(new Criteria(Column.getColumn("GlobalSupportRep_Fields", "USERID"),userID, QueryConstants.EQUAL));

        // Same condition as the pre-delete hook: the anonymized name is options[1], and an empty
        // string keeps the stored FIRST_NAME.
        if(options.length>1){
        String anonymizedUserName = options[1];
        if(!(("").equals(anonymizedUserName)))
        {
        // The AaaUser row is present in dobj because of the LEFT JOIN on AaaUser in the query
        // above.
        Row aaaUserRow = dobj.getRow("AaaUser");
	aaaUserRow.set("FIRST_NAME",anonymizedUserName);
	dobj.updateRow(aaaUserRow);

        }
        }


        // Writes every change collected in dobj in one call: the resigned SDUser row, the deleted
        // Technician_Fields rows and, when given, the anonymized AaaUser name.
        ResourcesUtil.getInstance().getPersistenceRemote().update(dobj);
        // Only users of type "SDCrew" have a HelpDeskCrew row, keyed by TECHNICIANID equal to the
        // user id, deleted.
        if(userType.equals("SDCrew")) {
            Row delTechRow=new Row("HelpDeskCrew");
            delTechRow.set("TECHNICIANID",userID);
            ResourcesUtil.getInstance().getPersistenceRemote().delete(delTechRow);
        }
        // Queue memberships of a support rep are removed by TECHNICIANID under the same "SDCrew"
        // condition.
        if(userType.equals("SDCrew")) {
            Criteria delQueueTechRow=new Criteria(Column.getColumn("Queue_Technician","TECHNICIANID"),userID,QueryConstants.EQUAL);
            ResourcesUtil.getInstance().getPersistenceRemote().delete(delQueueTechRow);
        }
        // Asset and system-info links are removed for every user type, after the resigned state is
        // saved.
        Criteria delAssetRequester=new Criteria(Column.getColumn("AssetRequester","USERID"),userID,QueryConstants.EQUAL);
        ResourcesUtil.getInstance().getPersistenceRemote().delete(delAssetRequester);
        Criteria delSysInfoRequester=new Criteria(Column.getColumn("SystemInfoRequester","ASSOCIATEDOWNERID"),userID,QueryConstants.EQUAL);
        ResourcesUtil.getInstance().getPersistenceRemote().delete(delSysInfoRequester);



	logger.exiting("UserAdminUtil", "deleteUserDetails");
    }

    /**
     * Convenience form that passes a null department, so the department is taken from the request,
     * and no options, so neither PII handling nor the system log entry runs.
     */
    public void deleteContactDetails(Object userID, HttpServletRequest request,boolean delateFromall) throws Exception {
       deleteContactDetails(userID, null,request, delateFromall);
    }

    /**
     * 
     * @param userID
     * @param departmentID if it is null it will take the current department
     * @param request
     * @throws Exception
     */
    public void deleteContactDetails(Object userID,Long departmentID, HttpServletRequest request,boolean delateFromall,String ... options) throws Exception {        	
        // Removes a contact from the given department, or from all departments when delateFromall
        // is true; only when no link to another department remains are the login, contact info,
        // Twitter rows, presence, custom fields and account links removed and the SDUser row
        // marked RESIGNED. options[0] selects whether a system log entry is written and options[1]
        // carries the anonymized name. The map pairs user id with name and the list wraps it for
        // logContactDetails.
        HashMap delContactDetailsMap = new HashMap();
        ArrayList contactDetails = new ArrayList();       
    	//get user name for loging
        Row delUserRow=new Row("AaaUser");
        // The AaaUser key row is the lookup key for the SDUser personality fetch below.
        delUserRow.set("USER_ID",userID);
        // userID.toString() must parse as a long, otherwise NumberFormatException is thrown before
        // any change.
        Long contactId = new Long(userID.toString());
        // Associated activity ids are collected before the personality data is loaded and deleted
        // right after it, ahead of the existence check that follows.
        ArrayList actids = ActivityUtil.getInstance().getAssociatedActIdList("contact",new Long[]{contactId});
        
        // getForPersonality returns the SDUser personality rows of this user, such as AaaUser,
        // SDUser, AaaLogin, AaaUserContactInfo and TwitterUser when they exist.
        DataObject delDO = ResourcesUtil.getInstance().getPersistenceRemote().getForPersonality("SDUser", delUserRow);
        ActivityUtil.getInstance().delAssociatedAct(actids);
        logger.log(Level.FINEST,"The delete user DO is {0}",delDO);
        // An empty personality result means the user id is unknown; the thrown exception carries
        // the ER_NO_DATA_EXISTS error code.
        if(delDO.isEmpty()){
            ServiceDeskException sde = new ServiceDeskException("User does not exist.");
            sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
            throw sde;
        }
        // The current FIRST_NAME is captured for the log message before the name may be
        // anonymized.
        if(!delDO.isEmpty() && delDO.containsTable("AaaUser")){
        Row aauserRow = delDO.getRow("AaaUser");
        String contName = (String)aauserRow.get("FIRST_NAME");
        delContactDetailsMap.put(userID,contName);
        }
        // contactDetails always ends up with exactly one map here, so the size check before
        // logging always passes.
        contactDetails.add(delContactDetailsMap);        
		// With no explicit department the current department is read from the request; the request
		// must then be non-null for ServiceDeskUtil to resolve it.
		if(departmentID==null){
        departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
		}
        // Three views of the user's department links: any department, only this department, and
        // every department except this one.
        Criteria deptusetcrit1= new Criteria(Column.getColumn("DepartmentUser","USERID"),userID, QueryConstants.EQUAL);
        Criteria deptusetcrit2 = new Criteria(Column.getColumn("DepartmentUser","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
        Criteria deptusetcrit3 = new Criteria(Column.getColumn("DepartmentUser","DEPARTMENTID"),departmentID,QueryConstants.NOT_EQUAL);
        Criteria deptusetcrit4 = deptusetcrit1.and(deptusetcrit2);
        // This criterion finds links the user still has in other departments after the delete
        // below, which decides whether a full cleanup is done.
        Criteria deptusetcrit5 = deptusetcrit1.and(deptusetcrit3);
        // User_Department rows of the user are removed on both branches below.
        Criteria currentdepusercrit = new Criteria(Column.getColumn("User_Department","USERID"),userID,QueryConstants.EQUAL);        
        logger.log(Level.INFO,"The delete user DO is from all departmentts {0}",delateFromall);
        // delateFromall removes every department link and the HelpDeskCrew row; the other branch
        // removes only the link to this department.
        if(delateFromall){
            logger.log(Level.INFO,"deleting contact to all department relation");
            ResourcesUtil.getInstance().getPersistenceRemote().delete(deptusetcrit1);
            ResourcesUtil.getInstance().getPersistenceRemote().delete(currentdepusercrit);
            Criteria helpdesk=new Criteria(Column.getColumn("HelpDeskCrew", "TECHNICIANID"), userID,QueryConstants.EQUAL);           
            ResourcesUtil.getInstance().getPersistenceRemote().delete(helpdesk);
        }
        else{
            // Only the link to departmentID is removed, so links in other departments stay and the
            // full cleanup below is skipped when any exists.
            logger.log(Level.INFO,"deleting contact to present department relation");
            ResourcesUtil.getInstance().getPersistenceRemote().delete(deptusetcrit4);
            ResourcesUtil.getInstance().getPersistenceRemote().delete(currentdepusercrit);
        }
	// A null result means no department link is left; after a delete from all departments this is
	// always the case, so the full cleanup runs.
	Long deptIDchk = (Long)DBUtilities.getInstance().getResultObject("DepartmentUser",deptusetcrit5,"DEPARTMENTID");

       //To completely remove the data for a user no other department should be associated.
        if(deptIDchk==null){
            // PII pre-delete is gated on two options here as well, and only runs when the user is
            // being removed completely.
            if(options.length>1){

                       // On this path userID must be a String for the cast.
                       String userId = (String)userID;
                       String[] userIds = new String[1];
                       userIds[0] = userId;
                       PIIUtil.getInstance().preDelete(userIds);
        }
        // Task rows are deleted only on full removal, unlike deleteUserDetails, which always
        // removes them.
        Criteria delAssCrit=new Criteria(Column.getColumn("TaskTable","USERID"),userID,QueryConstants.EQUAL);
        ResourcesUtil.getInstance().getPersistenceRemote().delete(delAssCrit);
        // When the user has a Twitter identity, tweet messages and replies owned by the user are
        // removed before the TwitterUser row itself.
        if(delDO.containsTable("TwitterUser")){
            Criteria twtMsg = new Criteria(Column.getColumn("TweetMessage","TWTUSER"),userID,QueryConstants.EQUAL);
            ResourcesUtil.getInstance().getPersistenceRemote().delete(twtMsg);

            Criteria twtReply = new Criteria(Column.getColumn("TweetReply","OWNERID"),userID,QueryConstants.EQUAL);
            ResourcesUtil.getInstance().getPersistenceRemote().delete(twtReply);

            Criteria twtUser = new Criteria(Column.getColumn("TwitterUser","USERID"),userID,QueryConstants.EQUAL);
            ResourcesUtil.getInstance().getPersistenceRemote().delete(twtUser);
        }
        // The contact info id comes from the link row already loaded in delDO, so no extra lookup
        // is needed; the delete is by primary key.
        if(delDO.containsTable("AaaUserContactInfo"))
        {
        Long contactInfoID = (Long) delDO.getFirstValue("AaaUserContactInfo","CONTACTINFO_ID");
        Row delUserContactRow=new Row("AaaContactInfo");
        delUserContactRow.set("CONTACTINFO_ID",contactInfoID);
        ResourcesUtil.getInstance().getPersistenceRemote().delete(delUserContactRow);
        }
        // Login rows are deleted only when the personality data shows a login exists.
        if(delDO.containsTable("AaaLogin")){
        Criteria delLoginRow=new Criteria(Column.getColumn("AaaLogin","USER_ID"),userID,QueryConstants.EQUAL);
        ResourcesUtil.getInstance().getPersistenceRemote().delete(delLoginRow);
        }
        //delete presence and all association with CI
        Row presenceRow = new Row("Presence");
	Row contactRI=new Row("Requester");
        // Presence is deleted by a key row holding USER_ID; the contactRI row built above is never
        // used.
        presenceRow.set("USER_ID",userID);
        ResourcesUtil.getInstance().getPersistenceRemote().delete(presenceRow);
        // ContactRI rows where this user is the CONTACTID are removed.
        Criteria c=new Criteria(Column.getColumn("ContactRI","CONTACTID"),userID, QueryConstants.EQUAL);
        ResourcesUtil.getInstance().getPersistenceRemote().delete(c);
        // The SDUser row is kept, marked RESIGNED, with job title and second email cleared;
        // SMSMAILID is left unchanged here, unlike in deleteUserDetails.
        if(delDO.containsTable("SDUser")){
        Row sdUserRow = delDO.getRow("SDUser");
	sdUserRow.set("STATUS","RESIGNED");
	sdUserRow.set("JOBTITLE","");
	sdUserRow.set("SECONDEMAILID","");
	delDO.updateRow(sdUserRow);
        // options[1] replaces FIRST_NAME unless it is an empty string, matching the rule in
        // deleteUserDetails.
        if(options.length>1){

        String anonymizedUserName = options[1];
        if(!(("").equals(anonymizedUserName)))
        {
        Row aaaUserRow = delDO.getRow("AaaUser");
	aaaUserRow.set("FIRST_NAME",anonymizedUserName);
	delDO.updateRow(aaaUserRow);

        }
        }
        // Saves the resigned SDUser row and any anonymized name in one update of delDO.
        ResourcesUtil.getInstance().getPersistenceRemote().update(delDO);
        logger.log(Level.INFO,"The user {0} has been updated successfully with status as RESIGNED ",userID);

        // Looks up a Scrm_SCP_Contact row whose SCPCONTACTID equals the user id and removes it
        // when present; getRow returns the first matching row, so one row is deleted.
        SelectQueryImpl sq1 = new SelectQueryImpl(new Table("Scrm_SCP_Contact"));
        Criteria c1 = new Criteria(Column.getColumn("Scrm_SCP_Contact","SCPCONTACTID"),userID,QueryConstants.EQUAL);
        sq1.setCriteria(c1);
        sq1.addSelectColumn(Column.getColumn("Scrm_SCP_Contact","*"));
        DataObject obj1 = DataAccess.get(sq1);
        if(obj1.containsTable("Scrm_SCP_Contact"))
        {
            Row deleteRow = obj1.getRow("Scrm_SCP_Contact");
            obj1.deleteRow(deleteRow);
            DataAccess.update(obj1);
        }
       // Global contact custom-field values keyed by USERID are removed directly in the database.
       DataAccess.delete(new Criteria(Column.getColumn("GlobalContact_Fields", "USERID"),userID, QueryConstants.EQUAL));
        }
        // Asset and system-info owner links are removed only on full removal, since the whole
        // block is inside the no-other-department check.
        Criteria delAssetRequester=new Criteria(Column.getColumn("AssetRequester","USERID"),userID,QueryConstants.EQUAL);
        ResourcesUtil.getInstance().getPersistenceRemote().delete(delAssetRequester);
        Criteria delSysInfoRequester=new Criteria(Column.getColumn("SystemInfoRequester","ASSOCIATEDOWNERID"),userID,QueryConstants.EQUAL);
        ResourcesUtil.getInstance().getPersistenceRemote().delete(delSysInfoRequester);
        }
        // A delete index entry is recorded on every call, whether the user was removed from one
        // department or everywhere.
        ServiceDeskUtil.getInstance().enterIndexDetails("Requester", "Contact", "Delete", new Long(userID.toString()), departmentID);
        // A system log entry is written only when options[0] equals exactly "noramlACCDelete" or
        // "normalContDel"; any other first option, or none, skips it.
        if(contactDetails.size()>0 && options.length > 0){
            if("noramlACCDelete".equals(options[0]) || "normalContDel".equals(options[0])){                
                // Operation code 3 makes logContactDetails word the message as "deleted".
                logContactDetails(contactDetails,3);
            }
        }
        logger.exiting("UserAdminUtil", "deleteUserDetails");
    }
	

	/**
	 * Adds a new user from the given params. The "userType" param is one of
	 * "Contact", "SupportRep" or "AccountManager" and defaults to "Contact".
	 * @param userAddHash the user details
	 * @return the id of the new user
	 * @throws Exception 
	 */
	public Long addNewUser(HashMap userAddHash) throws Exception {
		
		//getting the key,value pairs from params
		String userType = (String) userAddHash.get("userType");
		// The method persists in three separate add calls: first the identity rows (AaaUser,
		// AaaUserStatus, SDUser, TwitterUser, AaaContactInfo and its link), then the login with
		// roles or a single DepartmentUser link, then the customer link, technician row and
		// custom-field values. Each later phase uses the USER_ID read back from the first.
		logger.log(Level.INFO, "userType "+userType);
		// Missing userType defaults to "Contact" and is written back into the map, because the
		// role builders and setAccountForUser read the same map again.
		if(userType == null){
			userType = "Contact";
			userAddHash.put("userType", userType);
		}
		// createdTime is written back so setAccountForUser uses the same value for account and
		// password timestamps and, as a decimal string, as the password salt; for example
		// 1234567890123 becomes the salt "1234567890123".
		Long createdTime = (Long) userAddHash.get("createdTime");
		if(createdTime == null){
			createdTime = new Long(System.currentTimeMillis());
			userAddHash.put("createdTime", createdTime);
		}	
		// departmentID is used only for the plain DepartmentUser link created when no login is
		// provided, for locating that link afterwards, and for department-level custom fields; it
		// may be null on the login path.
		Long departmentID = (Long) userAddHash.get("departmentID");
		String name = (String) userAddHash.get("name");
		logger.log(Level.INFO, "name "+name);
		String email = (String) userAddHash.get("email");
		logger.log(Level.INFO, "email "+email);
		String jobTitle = (String) userAddHash.get("jobTitle");
		logger.log(Level.INFO, "jobTitle "+jobTitle);
		String employeeID = (String) userAddHash.get("employeeID");
		logger.log(Level.INFO, "employeeID "+employeeID);
		String description = (String) userAddHash.get("description");
		logger.log(Level.INFO, "description "+description);
		String phone = (String) userAddHash.get("phone");
		logger.log(Level.INFO, "phone "+phone);
		String mobile = (String) userAddHash.get("mobile");
		logger.log(Level.INFO, "mobile "+mobile);
		Boolean provideLogin = (Boolean) userAddHash.get("provideLogin");
		logger.log(Level.INFO, "provideLogin "+provideLogin);
		// loginName is only acted upon when it is not blank and provideLogin is true.
		String loginName = (String) userAddHash.get("loginName");	
		logger.log(Level.INFO, "loginName "+loginName);
		// The plain password is read here but never logged; setAccountForUser reads it again from
		// the map and stores only its encrypted form.
		String password = (String) userAddHash.get("password");
		
		/*
		 * Add Userdefined values to Scp admin User defined fields 
		 */
		
		HashMap globalUdfMap =(HashMap)userAddHash.get("globalUdfMap");
		HashMap udfMap =(HashMap) userAddHash.get("udfMap");
		// Global custom-field definitions are registered under the SCP config department, so that
		// id is passed when they are looked up.
		Long scpConfigDeptID = ServiceDeskUtil.getInstance().getSCPConfigDeptID();
		logger.log(Level.INFO, "scpConfigDeptID : {0}", scpConfigDeptID);
		logger.log(Level.INFO, "udfFields :::::: : {0}", udfMap);
		
		// These stay null for types that do not read them; in particular fromAD stays null for
		// Contact and AccountManager, so all their contact details are written as given.
		String smsID = null;
		String cost = null;
		Boolean enableTelephony = null;
		String sipUser = null ;
		String extension =null;
		String accessLevel = null;
		String roleType = null;
		String assignedGlobalRole =null;
		Vector deptIDs = null;
		HashMap deptRolehash = null;
		Boolean fromAD = null;
		String userDomain = null;
		Boolean phfromAD =null;
		Boolean mobfromAD =null;
		Boolean emfromAD =null;
		Boolean jofromAD =null;
		
		// Only a SupportRep reads telephony settings, role selection, department lists and the
		// fromAD flags from the map.
		if("SupportRep".equals(userType)) {	
			smsID = (String) userAddHash.get("smsID");
			logger.log(Level.INFO, "smsID "+smsID);
			cost = (String) userAddHash.get("cost");
			logger.log(Level.INFO, "cost "+cost);
			enableTelephony = (Boolean) userAddHash.get("enableTelephony");
			logger.log(Level.INFO, "enableTelephony "+enableTelephony);
			sipUser = (String) userAddHash.get("sipUser");
			logger.log(Level.INFO, "sipUser "+sipUser);
			extension = (String) userAddHash.get("extension");
			logger.log(Level.INFO, "extension "+extension);
			accessLevel = (String) userAddHash.get("accessLevel");
			logger.log(Level.INFO, "accessLevel "+accessLevel);
			roleType = (String) userAddHash.get("roleType");
			logger.log(Level.INFO, "roleType "+roleType);
			assignedGlobalRole = (String) userAddHash.get("assignedGlobalRole");
			logger.log(Level.INFO, "assignedGlobalRole "+assignedGlobalRole);
			// assignedDepartments is a Vector of Long department ids; assignedDeptRole maps each
			// department id as a String to a role id String.
			deptIDs = (Vector)userAddHash.get("assignedDepartments");
			deptRolehash = (HashMap) userAddHash.get("assignedDeptRole");
			fromAD =(Boolean)userAddHash.get("fromAD");
			logger.log(Level.INFO, "fromAD "+fromAD);
			userDomain = (String) userAddHash.get("userDomain");
			logger.log(Level.INFO, "userDomain "+userDomain);
			phfromAD = (Boolean)userAddHash.get("phfromAD");
			logger.log(Level.INFO, "phfromAD "+phfromAD);
			mobfromAD = (Boolean)userAddHash.get("mobfromAD");
			logger.log(Level.INFO, "mobfromAD "+mobfromAD);
			emfromAD = (Boolean)userAddHash.get("emfromAD");
			logger.log(Level.INFO, "emfromAD "+emfromAD);
			jofromAD = (Boolean)userAddHash.get("jofromAD");
			logger.log(Level.INFO, "jofromAD "+jofromAD);
		}
		
		// Contact-only values; they stay null for the other types.
		String alternateEmail = null;
		String twitterHandle = null;
		Long accountID = null;
		String isAdminContact = null;
		// isAdminContact is stored as the Requester USERSTATUS and defaults to "User" when absent.
		if("Contact".equals(userType)) {
			alternateEmail = (String) userAddHash.get("alternateEmail");
			logger.log(Level.INFO, "alternateEmail "+alternateEmail);
			twitterHandle = (String) userAddHash.get("twitterHandle");
			logger.log(Level.INFO, "twitterHandle "+twitterHandle);
			accountID = (Long) userAddHash.get("accountID");
			logger.log(Level.INFO, "accountID "+accountID);
			isAdminContact = (String) userAddHash.get("isAdminContact");
			if(isAdminContact == null){
				isAdminContact = "User";
			}
			logger.log(Level.INFO, "isAdminContact "+isAdminContact);
		}
		//working on adding the details	  
		DataObject dobj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
		Row r_aaUser = new Row("AaaUser");		
		r_aaUser.set("FIRST_NAME", name);
		r_aaUser.set("CREATEDTIME", createdTime);
		if (description != null)
		{
		    r_aaUser.set("DESCRIPTION", description);
		}
		dobj.addRow(r_aaUser);
		
		// The status row takes USER_ID from the new AaaUser row so both are stored together by the
		// same add.
		Row r_user_status = new Row("AaaUserStatus");
		r_user_status.set("USER_ID", r_aaUser.get("USER_ID"));
		r_user_status.set("UPDATEDTIME", createdTime);
		dobj.addRow(r_user_status);

		// SDUser shares the user's key through USERID.
		Row r_sdUser = new Row("SDUser");		
		r_sdUser.set("USERID", r_aaUser.get("USER_ID"));
		r_sdUser.set("EMPLOYEEID", employeeID);
		// With fromAD true the domain is looked up by userDomain and the job title is stored only
		// when jofromAD is true; jofromAD is unboxed, so it must be non-null whenever fromAD is
		// true.
		if(fromAD != null && fromAD)
		{
			if(fromAD != null && fromAD)
			{
		// An unknown domain name yields null and DOMAIN_ID is then left unset.
		Long domainID=(Long)DBUtilities.getInstance().getResultObject("DomainInfo", new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"),userDomain,QueryConstants.EQUAL),"DOMAINID");
		if(domainID!=null)
		{
			r_sdUser.set("DOMAIN_ID", domainID);
		}
		if(jofromAD)
		{
			r_sdUser.set("JOBTITLE", jobTitle);
		}
	}
	}
	else
	{
		r_sdUser.set("JOBTITLE", jobTitle);
	}
		// New users always start ACTIVE.
		r_sdUser.set("STATUS", "ACTIVE");
		// smsID is null for every type except SupportRep.
		r_sdUser.set("SMSMAILID", smsID);
        // The alternate email is stored lower-cased, and a null value stays null.
        r_sdUser.set("SECONDEMAILID", alternateEmail == null ? alternateEmail : alternateEmail.toLowerCase());
		dobj.addRow(r_sdUser);

// add twitter details		
		if (twitterHandle != null) {
			// A Twitter row is created whenever the handle is non-null, even when it is an empty
			// string.
			Row r_twt = new Row("TwitterUser");
			r_twt.set("USERID", r_aaUser.get("USER_ID"));
			r_twt.set("SCREENNAME", twitterHandle);
			dobj.addRow(r_twt);
		}

// add contact info details		
		Row r_contact = new Row("AaaContactInfo");
        // One AaaContactInfo row is always added, even with no email, phone or mobile; email is
        // set only when non-blank and is lower-cased, and with fromAD true it also needs emfromAD
        // true.
        if(email!=null && (!email.trim().equals("")))
		{
	if(fromAD != null && fromAD)
	{
		if(fromAD != null && fromAD)
		{
			if(emfromAD)
			{
		    r_contact.set("EMAILID", email.toLowerCase());
		    }
		}
	}
	else
	{
		r_contact.set("EMAILID", email.toLowerCase());
    }
		}
		// With fromAD true the landline is copied only when phfromAD is true, which is unboxed and
		// must be non-null; otherwise it is copied as given, null included.
		if(fromAD != null && fromAD)
		{
			if(fromAD != null && fromAD)
			{
		if(phfromAD)
		{
			 r_contact.set("LANDLINE", phone);
		}
	}
	}
	else
	{
		 r_contact.set("LANDLINE", phone);
	}
	
		// Mobile follows the same rule as the landline, keyed on mobfromAD.
		if(fromAD != null && fromAD)
		{
			if(fromAD != null && fromAD)
			{
		if(mobfromAD)
		{		
		    r_contact.set("MOBILE", mobile);
		}
	}
	}
	else
	{
		 r_contact.set("MOBILE", mobile);
	}
		// The contact info row is added before its link so the link can reference its
		// CONTACTINFO_ID.
		dobj.addRow(r_contact);

		// The link row ties AaaUser to AaaContactInfo by the key values of the two new rows.
		Row r_user_contact = new Row("AaaUserContactInfo");
		r_user_contact.set("USER_ID", r_aaUser.get("USER_ID"));
		r_user_contact.set("CONTACTINFO_ID", r_contact.get("CONTACTINFO_ID"));
		dobj.addRow(r_user_contact);

		//adding data to database
		ResourcesUtil.getInstance().getPersistenceRemote().add(dobj);
		
		//storing the user id after addition into DB
		Long userID = (Long) dobj.getFirstValue("AaaUser", "USER_ID");
		logger.log(Level.INFO, "userID "+userID);

		// Second DataObject: either login plus per-department role rows, or a single department
		// link.
		DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
		
		// A login is built only for a non-blank loginName with provideLogin true; because &&
		// short-circuits, provideLogin is unboxed only after the name test passes, and must then
		// be non-null.
		if(loginName != null && (!loginName.trim().equals("")) && provideLogin) {				
			// The account builder takes the user's key from the AaaUser row and reuses createdTime
			// from the map.
			DataObject acctDO = setAccountForUser(userAddHash, r_aaUser.get("USER_ID"));
			// Each role builder adds the DepartmentUser rows for assignedDepartments itself, so
			// departmentID is not linked directly on this path; an unknown userType gets a login
			// key built but nothing merged.
			if("Contact".equals(userType)) {
				DataObject contactRoleDO = addContactRoles(dobj, acctDO, userAddHash, "Add");
				dobj1.merge(acctDO);
				dobj1.merge(contactRoleDO);
			} else if("SupportRep".equals(userType)) {						
				DataObject supportRepRoleDO = addSupportRepRoles(dobj, acctDO, userAddHash, "Add");
				dobj1.merge(acctDO);
				dobj1.merge(supportRepRoleDO);
			} else if("AccountManager".equals(userType)) {							
				DataObject accMgrRoleDO = addAccountManagerRoles(dobj, acctDO, userAddHash, "Add");
				dobj1.merge(acctDO);
				dobj1.merge(accMgrRoleDO);
			}
		}else{
// add department_user table information
			Row r_user_dept = new Row("DepartmentUser");
			// Without a login the user is linked only to departmentID, with userType as USERTYPE.
			r_user_dept.set("DEPARTMENTID", departmentID);
			r_user_dept.set("USERTYPE", userType);		
			r_user_dept.set("USERID",userID);
			dobj1.addRow(r_user_dept);
			// Contacts on this path get their index entry here; on the login path addContactRoles
			// records one per department.
			if(userType.equals("Contact")){
				ServiceDeskUtil.getInstance().enterIndexDetails("Requester", "Contact", "Add", userID, departmentID);
			}
		}		
		// Persists the login, role and department rows before the third phase looks up the
		// DepartmentUser row.
		ResourcesUtil.getInstance().getPersistenceRemote().add(dobj1);
		
		// Third DataObject: customer link, Requester row, technician row and custom-field values.
		DataObject dobj2 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
		
				
		// udfAdd turns false for a BURole support rep whose every assigned department has the
		// SDGuest or SCPSalesRep role; then no HelpDeskCrew row or technician fields are added.
		boolean udfAdd = true;
		
		// no technician details are added when every assigned department role is a contact or account manager role
		if(roleType != null && "BURole".equals(roleType) && deptIDs != null){
			// Example: departments 10 and 20 mapped to the SDGuest and SCPSalesRep role ids give
			// count 2 equal to size 2, so udfAdd becomes false; if 20 had any other role, count
			// would be 1 and udfAdd stays true. An empty Vector gives 0 equal to 0 and also turns
			// udfAdd false.
			int deptLength = deptIDs.size();
			int count = 0;
			for(int i=0;i<deptLength; i++){
				Long deptID =(Long)deptIDs.get(i);				
				// A department with no entry in assignedDeptRole gives a null String, and new
				// Long(null) throws NumberFormatException.
				String buRole =(String) deptRolehash.get(deptID.toString());
				Long buRoleID =new Long(buRole);
				// Both role ids are looked up by role name on every pass through the loop.
				Criteria contactRoleCrit =new Criteria(Column.getColumn("AaaRole", "NAME"),"SDGuest",QueryConstants.EQUAL);
				Long contactRoleID =(Long)DBUtilities.getInstance().getResultObject("AaaRole", contactRoleCrit, "ROLE_ID");				
				Criteria accManagerRoleCrit =new Criteria(Column.getColumn("AaaRole", "NAME"),"SCPSalesRep",QueryConstants.EQUAL);
				Long accManagaerRoleID =(Long)DBUtilities.getInstance().getResultObject("AaaRole", accManagerRoleCrit, "ROLE_ID");		
				// The two role checks are exclusive; any other role id leaves count unchanged.
				if(buRoleID.equals(contactRoleID)){
					count++;
				}else if(buRoleID.equals(accManagaerRoleID)){
					count++;
				}
			}
			if(deptLength == count){
				udfAdd = false;			
			}
		}
	
		logger.log(Level.INFO, "departmentID "+departmentID);		
		// Finds the link for departmentID among the rows of dobj1; it exists only if this call
		// created it, through the plain link or because departmentID is one of the assigned
		// departments.
		Criteria deptUserCrit1 =new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"),departmentID,QueryConstants.EQUAL);		 
		Criteria deptUserCrit2 =new Criteria(Column.getColumn("DepartmentUser", "USERID"),userID,QueryConstants.EQUAL);	
		Criteria deptUserCrit =deptUserCrit1.and(deptUserCrit2);			
		// getRow returns null when there is no match, so deptUserID stays null and
		// department-level custom fields and the Requester row are skipped.
		Row deptUserRow = dobj1.getRow("DepartmentUser", deptUserCrit);	
		Object deptUserID =null;
		if(deptUserRow != null){
			logger.log(Level.INFO, "deptUserRow "+deptUserRow);
			 deptUserID = deptUserRow.get("DEPARTMENTUSERID");
		}
		logger.log(Level.INFO, "deptUserID "+deptUserID);
		
		// For contacts, a non-zero accountID links the user to the customer and records the
		// admin-contact status on the department link.
		if ("Contact".equals(userType)) {
			
				// The customer link and Requester row are added only when a department link was
				// found in dobj1.
				if(deptUserID!=null){			
					// An accountID of 0 is treated like no account.
					if(accountID != null && !accountID.equals(0L)) {
						Row r_custUser = new Row("Customer_Requester");
						r_custUser.set("CUSTOMER_ID", new Long(accountID.longValue()));
						r_custUser.set("REQUESTER_ID", userID);
						dobj2.addRow(r_custUser);		
						Row r_Requester = new Row("Requester");
						r_Requester.set("DEPARTMENTUSERID", deptUserID);
						r_Requester.set("USERSTATUS",isAdminContact);
						dobj2.addRow(r_Requester);			
					}
					//Get user-defined-fields for RequesterTemplate for this Customer
					Vector udfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("Requester_Fields",departmentID);
					// Department custom fields are written only when definitions exist for
					// departmentID and values were supplied.
					if(udfVector.size()>0 && udfMap!=null){
							dobj2 = ServiceDeskUtil.getInstance().insertUDFFields(dobj2,"Requester_Fields",deptUserID,udfVector,udfMap,true);
					}	
				}	
				//Get user-defined-fields for Admin Contact for SCP department
				Vector globaludfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("GlobalContact_Fields",scpConfigDeptID);
				// Global contact fields are keyed by USERID, not by department link, so they are
				// added even when deptUserID is null.
				if(globaludfVector.size()>0 && globalUdfMap!=null){
					dobj2 = ServiceDeskUtil.getInstance().insertUDFFields(dobj2,"GlobalContact_Fields",userID,globaludfVector,globalUdfMap,true);
				}
				
			
			
		}	
		// The technician row is added only for a SupportRep that keeps udfAdd true; new
		// Double(cost) throws for a null or non-numeric cost.
		if (udfAdd && "SupportRep".equals(userType)) {
			//need to add the new technician to the tech table
			Row r_tech = new Row("HelpDeskCrew");
			r_tech.set("TECHNICIANID",r_aaUser.get("USER_ID"));
			r_tech.set("COSTPERHOUR",new Double(cost));						
			r_tech.set("EXTENSION",extension);
			r_tech.set("SIPUSER",sipUser);
			r_tech.set("ENABLETELEPHONY",enableTelephony);
			dobj2.addRow(r_tech);		
			// Technician custom fields need the department link found above.
			if(deptUserID!=null){
				//Get user-defined-fields for TechnicianTemplate for this Customer
				Vector udfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("Technician_Fields",departmentID);
				if(udfVector.size()>0 && udfMap!=null){
				dobj2 = ServiceDeskUtil.getInstance().insertUDFFields(dobj2,"Technician_Fields",deptUserID,udfVector,udfMap,true);
				}
			}
			//Get user-defined-fields for Admin SupportRep for SCP department
			Vector globaludfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("GlobalSupportRep_Fields",scpConfigDeptID);
			// Global support-rep fields are keyed by the user id and do not depend on a department
			// link.
			if(globaludfVector.size()>0 && globalUdfMap!=null){
				dobj2 = ServiceDeskUtil.getInstance().insertUDFFields(dobj2,"GlobalSupportRep_Fields",userID,globaludfVector,globalUdfMap,true);
			}
		}
		// Persists the third DataObject; it may be empty when none of the conditions above
		// applied.
		ResourcesUtil.getInstance().getPersistenceRemote().add(dobj2);		
		
		// importing relating accounts for this user		
		if ("Contact".equals(userType))
		{			
			// Related accounts are imported only for contacts, after all their rows are stored.
			CustomersUtil.getInstance().importRelatedAccounts(userID,departmentID);			
		}
		
		
		
		
		
		// The returned id is the USER_ID read back after the first add.
		return userID;
		
		
	}
	

	/**
	 * Builds, without persisting, the role rows for a new contact login: for each assigned
	 * department a DepartmentUser link of type Contact with an SDGuest role, plus an
	 * AaaAuthorizedRole row for the account. In "Update" mode an existing link of the user in that
	 * department is reused and only the role row is added. assignedDepartments must be non-null.
	 */
	private DataObject addContactRoles(DataObject dobj, DataObject acctDO,HashMap userAddHash,String operation) throws Exception{
	
		Vector deptIDs =(Vector)userAddHash.get("assignedDepartments");
		Criteria roleCrit =new Criteria(Column.getColumn("AaaRole", "NAME"),"SDGuest",QueryConstants.EQUAL);
		Long roleID =(Long)DBUtilities.getInstance().getResultObject("AaaRole", roleCrit, "ROLE_ID");		
		// ACCOUNT_ID comes from the new AaaAccount row in acctDO, which the caller merges into the
		// same DataObject so the role rows and the account are stored together.
		Object accountID = acctDO.getFirstValue("AaaAccount", "ACCOUNT_ID");
		
		// The user id comes from the AaaUser row in dobj, which must already hold it.
		Long userID = (Long) dobj.getFirstValue("AaaUser", "USER_ID");
		logger.log(Level.INFO, "userID  :" +userID);
		
		DataObject associateRole = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
		// An empty department list returns an empty DataObject with no authorized role at all.
		for(int i=0;i<deptIDs.size();i++){
		Long deptID =(Long)deptIDs.get(i);
		logger.log(Level.INFO, "DepartmentID added "+deptID);
		
		boolean updateDeptUser = false;
		// Only in "Update" mode is an existing link looked up in the database; "Add" always
		// creates a new link.
		if("Update".equals(operation)){		
				Criteria deptUserCrit1 =new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"),deptID,QueryConstants.EQUAL);		 
				Criteria deptUserCrit2 =new Criteria(Column.getColumn("DepartmentUser", "USERID"),userID,QueryConstants.EQUAL);	
				Criteria deptUserCrit =deptUserCrit1.and(deptUserCrit2);			
				Long deptUserID =(Long)DBUtilities.getInstance().getResultObject("DepartmentUser", deptUserCrit, "DEPARTMENTUSERID");
				// An existing link gets only a new role row; any role rows it already has are left
				// untouched here.
				if(deptUserID != null){
					Row user_deptroles =new Row("User_DepartmentRoles");
					user_deptroles.set("DEPARTMENTUSERID",deptUserID);
					user_deptroles.set("ROLEID",roleID);
					associateRole.addRow(user_deptroles);
				}else{
					updateDeptUser = true;
				}	
		}else{
			updateDeptUser = true; 
		}
		// A new link and its role row are added together, the role row taking DEPARTMENTUSERID
		// from the new link row.
		if(updateDeptUser){
			Row r_user_dept = new Row("DepartmentUser");	
			r_user_dept.set("DEPARTMENTID",deptID);
			r_user_dept.set("USERTYPE", "Contact");	
			r_user_dept.set("USERID",userID);
			associateRole.addRow(r_user_dept);
		
			Row user_deptroles =new Row("User_DepartmentRoles");
			user_deptroles.set("DEPARTMENTUSERID",r_user_dept.get("DEPARTMENTUSERID"));
			user_deptroles.set("ROLEID",roleID);
			associateRole.addRow(user_deptroles);	
		}

		// The authorized role row is added once per department, inside the loop.
		Row r_auth_role = new Row("AaaAuthorizedRole"); 
		r_auth_role.set("ACCOUNT_ID", accountID);
		r_auth_role.set("ROLE_ID", roleID);
		associateRole.addRow(r_auth_role);
		// Index entries are recorded only on "Add"; updateUser records its own index entry after
		// an update.
		if("Add".equals(operation)){
			ServiceDeskUtil.getInstance().enterIndexDetails("Requester", "Contact", "Add", userID, deptID);
		}
		}
		return associateRole;
	}

    /**
     * Used to build the roles for the Accountmanager
     *
     * @param dobj     - DataObject which contains the UserRow
     * @param acctDO   - DataObject which contains the AccountName
     * @param userAddHash - HashMap which contains the values submitted from User Add Form
     * @return DataObject
     * @throws Exception
     */
    private DataObject addAccountManagerRoles(DataObject dobj, DataObject acctDO, HashMap userAddHash, String operation) throws Exception {
        // Builds, without persisting, the role rows for an account manager login, following the
        // same per-department pattern as addContactRoles but with the SCPSalesRep role, USERTYPE
        // "AccountManager" and no index entry. assignedDepartments must be non-null.
        Vector deptIDs = (Vector) userAddHash.get("assignedDepartments");
        // The role id is resolved by role name.
        Criteria roleCrit = new Criteria(Column.getColumn("AaaRole", "NAME"), "SCPSalesRep", QueryConstants.EQUAL);
        Long roleID = (Long) DBUtilities.getInstance().getResultObject("AaaRole", roleCrit, "ROLE_ID");
        // The account id comes from the AaaAccount row of acctDO.
        Object accountID = acctDO.getFirstValue("AaaAccount", "ACCOUNT_ID");
        Long userID = (Long) dobj.getFirstValue("AaaUser", "USER_ID");
        DataObject associateRole = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
        // One DepartmentUser link or role row per assigned department.
        for (int i = 0; i < deptIDs.size(); i++) {
            Long deptID = (Long) deptIDs.get(i);
            logger.log(Level.INFO, "DepartmentID added " + deptID);
            boolean updateDeptUser = false;
            // In "Update" mode an existing link of the user in the department is reused.
            if ("Update".equals(operation)) {
                //check whether the already the user has this department
                Criteria deptUserCrit1 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), deptID, QueryConstants.EQUAL);
                Criteria deptUserCrit2 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), userID, QueryConstants.EQUAL);
                Criteria deptUserCrit = deptUserCrit1.and(deptUserCrit2);
                Long deptUserID = (Long) DBUtilities.getInstance().getResultObject("DepartmentUser", deptUserCrit, "DEPARTMENTUSERID");
                if (deptUserID != null) {
                    Row user_deptroles = new Row("User_DepartmentRoles");
                    user_deptroles.set("DEPARTMENTUSERID", deptUserID);
                    user_deptroles.set("ROLEID", roleID);
                    associateRole.addRow(user_deptroles);
                } else {
                    updateDeptUser = true;
                }
            } else {
                updateDeptUser = true;
            }
            // A missing link is created with the role row pointing at its new DEPARTMENTUSERID.
            if (updateDeptUser) {
                Row r_user_dept = new Row("DepartmentUser");
                r_user_dept.set("DEPARTMENTID", deptID);
                r_user_dept.set("USERTYPE", "AccountManager");
                r_user_dept.set("USERID", userID);
                associateRole.addRow(r_user_dept);

                Row user_deptroles = new Row("User_DepartmentRoles");
                user_deptroles.set("DEPARTMENTUSERID", r_user_dept.get("DEPARTMENTUSERID"));
                user_deptroles.set("ROLEID", roleID);
                associateRole.addRow(user_deptroles);
            }
            // An authorized role row for the account is added for each department.
            Row r_auth_role = new Row("AaaAuthorizedRole");
            r_auth_role.set("ACCOUNT_ID", accountID);
            r_auth_role.set("ROLE_ID", roleID);
            associateRole.addRow(r_auth_role);
        }
        return associateRole;
    }

    /**
     * Used to build the roles for the Suport REp
     *
     * @param dobj     - DataObject which contains the UserRow
     * @param acctDO   - DataObject which contains the AccountName
     * @param userAddHash - HashMap which contains the values submitted from User Add Form
     * @return DataObject
     * @throws Exception
     */
    private DataObject addSupportRepRoles(DataObject dobj, DataObject acctDO, HashMap userAddHash, String operation) throws Exception {
        // Builds, without persisting, role rows for a support rep login. With roleType
        // "GlobalRole" one role, assignedGlobalRole, applies to every department; with "BURole"
        // each department has its own role from assignedDeptRole. Any other or null roleType
        // returns an empty DataObject.
        String accessLevel = (String) userAddHash.get("accessLevel");
        String roleType = (String) userAddHash.get("roleType");
        String assignedGlobalRole = (String) userAddHash.get("assignedGlobalRole");
        Vector deptIDs = (Vector) userAddHash.get("assignedDepartments");
        HashMap deptRolehash = (HashMap) userAddHash.get("assignedDeptRole");
        // ACCOUNT_ID and USER_ID come from the rows that the caller merges together with this
        // result.
        Object accountID = acctDO.getFirstValue("AaaAccount", "ACCOUNT_ID");
        Long userID = (Long) dobj.getFirstValue("AaaUser", "USER_ID");
        DataObject associateRole = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
        // assignedGlobalRole must parse as a long on this branch.
        if(roleType != null && "GlobalRole".equals(roleType)){
            // A GlobalAdmin row is added only when accessLevel is exactly "GlobalAdminLevel".
            if(accessLevel != null && (!accessLevel.equals("None")) && (accessLevel.equals("GlobalAdminLevel"))){
                Row globaladmin = new Row("GlobalAdmin");
                globaladmin.set("SUPPORTREPID", userID);
                associateRole.addRow(globaladmin);
            }
            // A single authorized role row covers the global role for the account.
            Row r_auth_role = new Row("AaaAuthorizedRole");
            r_auth_role.set("ACCOUNT_ID", accountID);
            r_auth_role.set("ROLE_ID", new Long(assignedGlobalRole));
            associateRole.addRow(r_auth_role);
            // Every assigned department gets USERTYPE "SupportRep" and the global role.
            for (int i = 0; i < deptIDs.size(); i++) {
                Long deptID = (Long) deptIDs.get(i);
                logger.log(Level.INFO, "DepartmentID added " + deptID);
                boolean updateDeptUser = false;
                // In "Update" mode an existing link is reused and only gets the role row.
                if ("Update".equals(operation)) {
                    //check whether the already the user has this department
                    Criteria deptUserCrit1 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), deptID, QueryConstants.EQUAL);
                    Criteria deptUserCrit2 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), userID, QueryConstants.EQUAL);
                    Criteria deptUserCrit = deptUserCrit1.and(deptUserCrit2);
                    Long deptUserID = (Long) DBUtilities.getInstance().getResultObject("DepartmentUser", deptUserCrit, "DEPARTMENTUSERID");
                    if (deptUserID != null) {
                        Row user_deptroles = new Row("User_DepartmentRoles");
                        user_deptroles.set("DEPARTMENTUSERID", deptUserID);
                        user_deptroles.set("ROLEID", new Long(assignedGlobalRole));
                        associateRole.addRow(user_deptroles);
                    } else {
                        updateDeptUser = true;
                    }
                } else {
                    updateDeptUser = true;
                }
                // A new link and its role row are added together.
                if (updateDeptUser) {
                    Row r_user_dept = new Row("DepartmentUser");
                    r_user_dept.set("DEPARTMENTID", deptID);
                    r_user_dept.set("USERTYPE", "SupportRep");
                    r_user_dept.set("USERID", userID);
                    associateRole.addRow(r_user_dept);

                    Row user_deptroles = new Row("User_DepartmentRoles");
                    user_deptroles.set("DEPARTMENTUSERID", r_user_dept.get("DEPARTMENTUSERID"));
                    user_deptroles.set("ROLEID", new Long(assignedGlobalRole));
                    associateRole.addRow(user_deptroles);
                }
            }
        }else if(roleType != null && "BURole".equals(roleType)){
            // uniqueRoleIDs keeps each distinct role once, so the account gets one authorized role
            // row per distinct role; for example departments mapped to roles 5, 5 and 7 give
            // authorized roles 5 and 7.
            Vector uniqueRoleIDs = new Vector();
            for (int i = 0; i < deptIDs.size(); i++) {
                Long deptID = (Long) deptIDs.get(i);
                logger.log(Level.INFO, "DepartmentID added " + deptID);
                // The role for the department is looked up by the department id String; a missing
                // entry throws NumberFormatException in new Long.
                String buRole = (String) deptRolehash.get(deptID.toString());
                Long buRoleID = new Long(buRole);
                // Vector.contains uses Long.equals, so equal ids are matched by value.
                if(!uniqueRoleIDs.contains(buRoleID)){
                    uniqueRoleIDs.add(buRoleID);
                }
                //check whether the role selected for the deptment is 'Requester' role
                String userType = "SupportRep";
                // The SDGuest and SCPSalesRep role ids decide the link's USERTYPE: SDGuest gives
                // "Contact", SCPSalesRep gives "AccountManager", and any other role "SupportRep".
                Criteria contactRoleCrit = new Criteria(Column.getColumn("AaaRole", "NAME"), "SDGuest", QueryConstants.EQUAL);
                Long contactRoleID = (Long) DBUtilities.getInstance().getResultObject("AaaRole", contactRoleCrit, "ROLE_ID");
                logger.log(Level.INFO, "contactRoleID " + contactRoleID);
                Criteria accManagerRoleCrit = new Criteria(Column.getColumn("AaaRole", "NAME"), "SCPSalesRep", QueryConstants.EQUAL);
                Long accManagaerRoleID = (Long) DBUtilities.getInstance().getResultObject("AaaRole", accManagerRoleCrit, "ROLE_ID");
                logger.log(Level.INFO, "accManagaerRoleID " + accManagaerRoleID);
                if (buRoleID.equals(contactRoleID)) {
                    userType = "Contact";
                } else if (buRoleID.equals(accManagaerRoleID)) {
                    userType = "AccountManager";
                    // An Account_Manager row for the user is added for each department whose role
                    // is SCPSalesRep.
                    Row accManager = new Row("Account_Manager");
                    accManager.set("ACCMANAGERID", userID);
                    associateRole.addRow(accManager);
                }else{
                    userType = "SupportRep";
                }
                // In "Update" mode an existing link keeps its USERTYPE and only gets the role row;
                // new links take the derived type.
                boolean updateDeptUser = false;
                if ("Update".equals(operation)) {
                    //check whether the already the user has this department
                    Criteria deptUserCrit1 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), deptID, QueryConstants.EQUAL);
                    Criteria deptUserCrit2 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), userID, QueryConstants.EQUAL);
                    Criteria deptUserCrit = deptUserCrit1.and(deptUserCrit2);
                    Long deptUserID = (Long) DBUtilities.getInstance().getResultObject("DepartmentUser", deptUserCrit, "DEPARTMENTUSERID");
                    if (deptUserID != null) {
                        Row user_deptroles = new Row("User_DepartmentRoles");
                        user_deptroles.set("DEPARTMENTUSERID", deptUserID);
                        user_deptroles.set("ROLEID", buRoleID);
                        associateRole.addRow(user_deptroles);
                    } else {
                        updateDeptUser = true;
                    }
                } else {
                    updateDeptUser = true;
                }
                if (updateDeptUser) {
                    Row r_user_dept = new Row("DepartmentUser");
                    r_user_dept.set("DEPARTMENTID", deptID);
                    r_user_dept.set("USERTYPE", userType);
                    r_user_dept.set("USERID", userID);
                    associateRole.addRow(r_user_dept);
                    Row user_deptroles = new Row("User_DepartmentRoles");
                    user_deptroles.set("DEPARTMENTUSERID", r_user_dept.get("DEPARTMENTUSERID"));
                    user_deptroles.set("ROLEID", buRoleID);
                    associateRole.addRow(user_deptroles);
                    // A department where the user becomes a Contact gets a contact index entry,
                    // only when the link is new.
                    if("Contact".equals(userType)){
                        ServiceDeskUtil.getInstance().enterIndexDetails("Requester", "Contact", "Add", userID, deptID);
                    }
                }
            }
            // Authorized roles are added after the loop, one per distinct role id.
            for (int j = 0; j < uniqueRoleIDs.size(); j++) {
                Long uniqueRoleID = (Long) uniqueRoleIDs.get(j);
                Row r_auth_role = new Row("AaaAuthorizedRole");
                r_auth_role.set("ACCOUNT_ID", accountID);
                r_auth_role.set("ROLE_ID", uniqueRoleID);
                associateRole.addRow(r_auth_role);
            }
        }
        return associateRole;
    }

    /**
     * Used to Update the roles for an existing Support Rep
     * @param userID - Long value
     * @param userAddHash - HashMap which contains the values submitted from User Edit Form
     * @return associateRole - DataObject
     * @throws Exception
     */
    private DataObject updateSupportRepRoles(Long userID, HashMap userAddHash) throws Exception{
        // Rebuilds and persists the roles of an existing support rep that has a login: it first
        // deletes the GlobalAdmin row, every authorized role of the account and the links to
        // departments no longer assigned, then for each assigned department either replaces the
        // role of the existing link or creates a new link. Unlike the add builders it persists its
        // own result and returns it.
        logger.log(Level.INFO,"Inside updateSupportRepRoles");
        String accessLevel = (String) userAddHash.get("accessLevel");
        String roleType = (String) userAddHash.get("roleType");
        String assignedGlobalRole = (String) userAddHash.get("assignedGlobalRole");
        Vector deptIDs = (Vector) userAddHash.get("assignedDepartments");
        HashMap deptRolehash = (HashMap) userAddHash.get("assignedDeptRole");
        // The account is found through the user's login, since AaaAuthorizedRole rows are keyed by
        // ACCOUNT_ID.
        Criteria aaaLoginCrit = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userID, QueryConstants.EQUAL);
        // The LOGIN_ID of the user's login is the key for the AaaAccount lookup that follows.
        Long loginID = (Long) DBUtilities.getInstance().getResultObject("AaaLogin", aaaLoginCrit, "LOGIN_ID");
        Criteria aaaAccCrit = new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
        Long accountID = (Long) DBUtilities.getInstance().getResultObject("AaaAccount", aaaAccCrit, "ACCOUNT_ID");
        DataObject associateRole = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
        // The Vector is copied to a Long array for the NOT_IN criterion; assignedDepartments must
        // be non-null.
        Long[] deptidsarray = new Long[deptIDs.size()];
        deptIDs.toArray(deptidsarray);
        //Deleting From all tables before inserting.
        //Deleting from GlobalAdmin Table
        Criteria delglobalAdmincrit = new Criteria(Column.getColumn("GlobalAdmin", "SUPPORTREPID"), userID, QueryConstants.EQUAL);
        // The GlobalAdmin row is dropped before the new state is written and re-added below only
        // for "GlobalAdminLevel".
        ResourcesUtil.getInstance().getPersistenceRemote().delete(delglobalAdmincrit);
        //Deleting from AaaAuthorizedRole Table
        Criteria delaaaauthorizedcrit = new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), accountID, QueryConstants.EQUAL);
        // Every authorized role of the account is removed, so the account ends with only the roles
        // added below.
        ResourcesUtil.getInstance().getPersistenceRemote().delete(delaaaauthorizedcrit);
        //Deleting from DepartmentUser Table the departments no longer assigned
        Criteria deldeptUsercrit1 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), deptidsarray, QueryConstants.NOT_IN);
        Criteria deldeptUsercrit2 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), userID, QueryConstants.EQUAL);
        Criteria deldeptUsercrit = deldeptUsercrit1.and(deldeptUsercrit2);
        // This delete runs before the per-department loop, so the loop sees only links of assigned
        // departments.
        ResourcesUtil.getInstance().getPersistenceRemote().delete(deldeptUsercrit);
        // The global role branch mirrors addSupportRepRoles but deletes stale role rows of
        // existing links first.
        if(roleType != null && "GlobalRole".equals(roleType)){
            if(accessLevel != null && (!accessLevel.equals("None")) && (accessLevel.equals("GlobalAdminLevel"))){
                Row globaladmin = new Row("GlobalAdmin");
                globaladmin.set("SUPPORTREPID", userID);
                associateRole.addRow(globaladmin);
            }
            // A single authorized role row for the global role.
            Row r_auth_role = new Row("AaaAuthorizedRole");
            r_auth_role.set("ACCOUNT_ID", accountID);
            r_auth_role.set("ROLE_ID", new Long(assignedGlobalRole));
            associateRole.addRow(r_auth_role);
            for (int i = 0; i < deptIDs.size(); i++) {
                Long deptID = (Long) deptIDs.get(i);
                logger.log(Level.INFO, "DepartmentID added " + deptID);
                //check whether the already the user has this department
                Criteria deptUserCrit1 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), deptID, QueryConstants.EQUAL);
                // Looks up the existing link of the user in this department.
                Criteria deptUserCrit2 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), userID, QueryConstants.EQUAL);
                Criteria deptUserCrit = deptUserCrit1.and(deptUserCrit2);
                Long deptUserID = (Long) DBUtilities.getInstance().getResultObject("DepartmentUser", deptUserCrit, "DEPARTMENTUSERID");
                // An existing link keeps its DEPARTMENTUSERID; its role rows are replaced and its
                // USERTYPE is reset to "SupportRep".
                if (deptUserID != null) {
                    //Delete the Role from User Dept Table
                    Criteria delUserDeptCrit = new Criteria(Column.getColumn("User_DepartmentRoles", "DEPARTMENTUSERID"), deptUserID, QueryConstants.EQUAL);
                    // All role rows of the link are removed so it ends with exactly the new role.
                    ResourcesUtil.getInstance().getPersistenceRemote().delete(delUserDeptCrit);
                    // updateColumnStatus sets USERTYPE on the rows matched by the criterion, here
                    // the single link.
                    DBUtilities.getInstance().updateColumnStatus("DepartmentUser", "USERTYPE", "SupportRep", deptUserCrit);
                    Row user_deptroles = new Row("User_DepartmentRoles");
                    user_deptroles.set("DEPARTMENTUSERID", deptUserID);
                    user_deptroles.set("ROLEID", new Long(assignedGlobalRole));
                    associateRole.addRow(user_deptroles);
                }else{
                    // A department without a link gets a new link and role row, tied by the new
                    // DEPARTMENTUSERID.
                    Row r_user_dept = new Row("DepartmentUser");
                    r_user_dept.set("DEPARTMENTID", deptID);
                    r_user_dept.set("USERTYPE", "SupportRep");
                    r_user_dept.set("USERID", userID);
                    associateRole.addRow(r_user_dept);

                    Row user_deptroles = new Row("User_DepartmentRoles");
                    user_deptroles.set("DEPARTMENTUSERID", r_user_dept.get("DEPARTMENTUSERID"));
                    user_deptroles.set("ROLEID", new Long(assignedGlobalRole));
                    associateRole.addRow(user_deptroles);
                }
            }
        }else if(roleType != null && "BURole".equals(roleType)){
            // Distinct role ids for the authorized role rows added after the loop.
            Vector uniqueRoleIDs = new Vector();
            for (int i = 0; i < deptIDs.size(); i++) {
                Long deptID = (Long) deptIDs.get(i);
                logger.log(Level.INFO, "DepartmentID added " + deptID);
                // Same per-department role lookup as in addSupportRepRoles; a missing entry throws
                // NumberFormatException.
                String buRole = (String) deptRolehash.get(deptID.toString());
                Long buRoleID = new Long(buRole);
                if(!uniqueRoleIDs.contains(buRoleID)){
                    uniqueRoleIDs.add(buRoleID);
                }
                //check whether the role selected for the deptment is 'Requester' role
                String userType = "SupportRep";
                Criteria contactRoleCrit = new Criteria(Column.getColumn("AaaRole", "NAME"), "SDGuest", QueryConstants.EQUAL);
                Long contactRoleID = (Long) DBUtilities.getInstance().getResultObject("AaaRole", contactRoleCrit, "ROLE_ID");
                logger.log(Level.INFO, "contactRoleID " + contactRoleID);
                Criteria accManagerRoleCrit = new Criteria(Column.getColumn("AaaRole", "NAME"), "SCPSalesRep", QueryConstants.EQUAL);
                Long accManagaerRoleID = (Long) DBUtilities.getInstance().getResultObject("AaaRole", accManagerRoleCrit, "ROLE_ID");
                logger.log(Level.INFO, "accManagaerRoleID " + accManagaerRoleID);
                // USERTYPE follows the department's role: SDGuest gives "Contact", SCPSalesRep
                // gives "AccountManager", anything else "SupportRep".
                if (buRoleID.equals(contactRoleID)) {
                    userType = "Contact";
                } else if (buRoleID.equals(accManagaerRoleID)) {
                    userType = "AccountManager";
                    //Deleting before insertion in table
                    Criteria delAccMgrCrit = new Criteria(Column.getColumn("Account_Manager", "ACCMANAGERID"), userID, QueryConstants.EQUAL);
                    // Existing Account_Manager rows of the user are deleted before one is added
                    // again for this department.
                    ResourcesUtil.getInstance().getPersistenceRemote().delete(delAccMgrCrit);
                    Row accManager = new Row("Account_Manager");
                    accManager.set("ACCMANAGERID", userID);
                    associateRole.addRow(accManager);
                }else{
                    userType = "SupportRep";
                }
                //check whether the already the user has this department
                Criteria deptUserCrit1 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), deptID, QueryConstants.EQUAL);
                Criteria deptUserCrit2 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), userID, QueryConstants.EQUAL);
                Criteria deptUserCrit = deptUserCrit1.and(deptUserCrit2);
                Long deptUserID = (Long) DBUtilities.getInstance().getResultObject("DepartmentUser", deptUserCrit, "DEPARTMENTUSERID");
                // An existing link gets its role rows replaced and its USERTYPE set to the derived
                // type.
                if (deptUserID != null) {
                    //Delete the Role from User Dept Table
                    Criteria delUserDeptCrit = new Criteria(Column.getColumn("User_DepartmentRoles", "DEPARTMENTUSERID"), deptUserID, QueryConstants.EQUAL);
                    ResourcesUtil.getInstance().getPersistenceRemote().delete(delUserDeptCrit);
                    // The derived type is written to the existing link, so a department switched
                    // to the SDGuest role turns the link into a Contact link.
                    DBUtilities.getInstance().updateColumnStatus("DepartmentUser", "USERTYPE", userType, deptUserCrit);
                    Row user_deptroles = new Row("User_DepartmentRoles");
                    user_deptroles.set("DEPARTMENTUSERID", deptUserID);
                    user_deptroles.set("ROLEID", buRoleID);
                    associateRole.addRow(user_deptroles);
                } else {
                    Row r_user_dept = new Row("DepartmentUser");
                    r_user_dept.set("DEPARTMENTID", deptID);
                    r_user_dept.set("USERTYPE", userType);
                    r_user_dept.set("USERID", userID);
                    associateRole.addRow(r_user_dept);
                    Row user_deptroles = new Row("User_DepartmentRoles");
                    user_deptroles.set("DEPARTMENTUSERID", r_user_dept.get("DEPARTMENTUSERID"));
                    user_deptroles.set("ROLEID", buRoleID);
                    associateRole.addRow(user_deptroles);
                }
            }
            // One authorized role row per distinct role id.
            for (int j = 0; j < uniqueRoleIDs.size(); j++) {
                Long uniqueRoleID = (Long) uniqueRoleIDs.get(j);
                Row r_auth_role = new Row("AaaAuthorizedRole");
                r_auth_role.set("ACCOUNT_ID", accountID);
                r_auth_role.set("ROLE_ID", uniqueRoleID);
                associateRole.addRow(r_auth_role);
            }
        }
        // Persists the rows built above and returns the stored result; the deletes above have
        // already run by this point.
        associateRole = ResourcesUtil.getInstance().getPersistenceRemote().add(associateRole);
        return associateRole;
    }
	
   /**
    * Builds, without persisting, the login, account, account status, password, account-password
    * link and password status rows for a map-driven user. loginName, password and createdTime come
    * from the map; createdTime must be non-null because it becomes the password salt and the
    * timestamps. The login is tied to the user through USER_ID, and each later row to the one
    * before it through the keys of the new rows.
    */
   private DataObject setAccountForUser(HashMap userAddHash, Object userID) throws Exception{
      
        // userType is read but does not change the rows built here.
        Long createdTime = (Long)userAddHash.get("createdTime");
        String userType = (String)userAddHash.get("userType");
        String loginName = (String)userAddHash.get("loginName");
	 logger.log(Level.INFO,"loginName "+loginName);
        String password = (String)userAddHash.get("password");
        
        DataObject acctInfoDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
        
        // The login row links to the user; the account row below takes its LOGIN_ID.
        Row r_login = new Row("AaaLogin");
        r_login.set("USER_ID",userID);
        r_login.set("NAME",loginName);
        acctInfoDO.addRow(r_login);
        
        Row r_acc = new Row("AaaAccount");
        // The new login's key ties the account to it within the same DataObject.
        r_acc.set("LOGIN_ID",r_login.get("LOGIN_ID"));
        // Account and password profiles are looked up by the name "Profile 2", and the service by
        // the name "System".
        Long accProfID = AuthenticationUtil.getAccountProfileId("Profile 2");
        r_acc.set("ACCOUNTPROFILE_ID",accProfID);
        r_acc.set("CREATEDTIME",createdTime);
        r_acc.set("SERVICE_ID",AuthenticationUtil.getServiceId("System"));
        acctInfoDO.addRow(r_acc);
        
        // The account status row references the new account's ACCOUNT_ID.
        Row r_act_status = new Row("AaaAccountStatus");
        r_act_status.set("ACCOUNT_ID",r_acc.get("ACCOUNT_ID"));
        r_act_status.set("EXPIREAT",new Long(-1));
        r_act_status.set("UPDATEDTIME",createdTime);
        acctInfoDO.addRow(r_act_status);
        
        Row r_pwd = new Row("AaaPassword");
        // The salt is createdTime as a decimal string, so the same value appears as salt and as
        // CREATEDTIME; for example createdTime 1234567890123 gives salt "1234567890123".
        String salt = createdTime.toString();
        // Only the encrypted password and its salt are stored; the plain password from the map is
        // not kept in any row.
        String encryptedPassword = AuthenticationUtil.getEncryptedPassword(password, salt);
        r_pwd.set("PASSWORD", encryptedPassword);
        r_pwd.set("SALT", salt);
        // The password rule id is looked up by the rule name "Normal" on every call.
        Criteria pwdRuleCrit = new Criteria(Column.getColumn("AaaPasswordRule","NAME"),"Normal",QueryConstants.EQUAL);
        Long pwdRuleID = (Long) DBUtilities.getInstance().getResultObject("AaaPasswordRule", pwdRuleCrit, "PASSWDRULE_ID");
        r_pwd.set("PASSWDRULE_ID", pwdRuleID);
        Long pwdProfID = AuthenticationUtil.getPasswordProfileId("Profile 2");
        r_pwd.set("PASSWDPROFILE_ID", pwdProfID);
        
        r_pwd.set("CREATEDTIME",createdTime);
        acctInfoDO.addRow(r_pwd);
        
        // The link row ties the new account to the new password by their keys.
        Row r_acc_pwd = new Row("AaaAccPassword");
        r_acc_pwd.set("ACCOUNT_ID",r_acc.get("ACCOUNT_ID"));
        r_acc_pwd.set("PASSWORD_ID",r_pwd.get("PASSWORD_ID"));
        acctInfoDO.addRow(r_acc_pwd);
        
        Row r_pwd_status = new Row("AaaPasswordStatus");
        r_pwd_status.set("PASSWORD_ID",r_pwd.get("PASSWORD_ID"));
        r_pwd_status.set("UPDATEDTIME",createdTime);
        acctInfoDO.addRow(r_pwd_status);
        
        // The caller merges this DataObject with the role rows before persisting.
        return acctInfoDO;
        
        
   }
   
   /**
	* This method will add the user details
	*/
	public DataObject addUserDetails(RequesterDefForm form, String userType, Long departmentID)throws Exception{
		// Uses isAssetExplorer false, an empty domain and no request, so a typed customer name is
		// never turned into a new account and the form's customer id is used.
		return addUserDetails(form, userType, departmentID, false,"");
	}
	public DataObject addUserDetails(RequesterDefForm form, String userType, Long departmentID, boolean isAssetExplorer)throws Exception{
		// Same defaults apart from isAssetExplorer.
		return addUserDetails(form, userType, departmentID, isAssetExplorer,"");
	}
   	public DataObject addUserDetails(RequesterDefForm form, String userType, Long departmentID, boolean isAssetExplorer,String domainName)throws Exception{
   		// With no request, customer handling falls back to the customer id from the form.
   		return addUserDetails(form, userType, departmentID, isAssetExplorer,domainName,null);
   	}
   	
	/**
	 * Creates a user from a form in one DataObject and one persist call; userType "SDCrew" makes a
	 * support rep and "SDUser" a contact. With fromAD true, email, phone, mobile and job title are
	 * stored only when the ImportADFields settings of the department allow each one. A login is
	 * added for contacts with a user name and for support reps with provideLogin "on".
	 */
	public DataObject addUserDetails(RequesterDefForm form, String userType,Long departmentID, boolean isAssetExplorer, String domainName, HttpServletRequest request)throws Exception{

		logger.entering("UserAdminUtil", "addUserDetails", new Object[]{form,userType});
		
		// Form values are read once up front; all rows below are built from these locals.
		String employeeID = form.getEmployeeID();
		logger.log(Level.FINEST, "employeeID : {0}", employeeID);
                
		String title = form.getTitle();
		logger.log(Level.FINEST, "title : {0}", title);
		
		String fullName = form.getFullName();
		logger.log(Level.FINEST, "fullName : {0}", fullName);
                
                String description = form.getDescription();
		logger.log(Level.FINEST, "description : {0}", description);
	
	   	String email = form.getEmail();
	   	logger.log(Level.FINEST, "email : {0}", email);
	   	
	   	String secondEmail = form.getSecondEmail();
	   	logger.log(Level.FINEST, "email : {0}", secondEmail);
	   		   	
	   	String phone = form.getPhone();
	   	logger.log(Level.FINEST, "phone : {0}", phone);
	   	
	   	String mobile = form.getMobile();
	   	logger.log(Level.FINEST, "mobile : {0}", mobile);
	   	
	   	String screenName = form.getTwitterId();	
	   	logger.log(Level.FINEST, "screenName : {0}", screenName);	
	   	
		String jobTitle = form.getJobTitle();
		logger.log(Level.FINEST, "jobTitle : {0}", jobTitle);
			
		String customerName = form.getCustomerName();
		logger.log(Level.FINEST, "customerName : {0}", customerName);
		// A non-empty customer name is trimmed before it is used to create an account.
		if (customerName != null && !customerName.equals("")) {
			customerName = customerName.trim();
		}
			
		String smsID = form.getSmsID();
		logger.log(Level.FINEST, "smsID : {0}", smsID);
		String userName = form.getUserName();
		logger.log(Level.FINEST, "userName : {0}", userName);
		form.getUserPwd();
	   	// customerID stays null when no account is created and the form has none, which skips the
	   	// customer link.
	   	String customerID = null;
	   	// With a request and a customer name, a new account is created from the name and its
	   	// ORG_ID becomes the customer id; otherwise the form's customer id is used.
	   	if(request != null && customerName != null && !customerName.equals("")){
	   		Long custID = null;
	   		DataObject accDetailsObject = CustomersUtil.getInstance().addNewAccount(customerName, request);
			if(accDetailsObject!= null && accDetailsObject.containsTable("AaaOrganization")){
			      Row accRow = accDetailsObject.getFirstRow("AaaOrganization");
			      custID = (Long)accRow.get("ORG_ID");
			}
			if(custID != null){
				customerID = custID.toString();
			}
	   	}
	   	else{
			// The form value is a String and must parse as a long when non-null and not "0".
			customerID = form.getCustomerID();
	   	}
		logger.log(Level.FINEST, "Add customerID : {0}", customerID);
	   	
	   	// fromAD may be null; only Boolean.TRUE turns on the per-field import settings below.
	   	Boolean fromAD = form.getImportFromAD();
	   	logger.log(Level.INFO, "fromAD : "+fromAD);
	   	
	   	String userDomain = form.getUserDomain();
	   	logger.log(Level.INFO, "userDomain is "+userDomain);
	   	Long scpConfigDeptID = ServiceDeskUtil.getInstance().getSCPConfigDeptID();
	   	logger.log(Level.INFO, "scpConfigDeptID : {0}", scpConfigDeptID);
	 	   	
	 	   	// The per-field flags default to false so they can be unboxed below even when import
	 	   	// is off or the settings row is missing.
	 	   	Boolean phfromAD=false;
	 	   	Boolean mobfromAD=false;
	 	   	Boolean emfromAD=false;
	 	   	Boolean jofromAD=false;
	 	   	Boolean deptfromAD=false;
	 	   	// The settings are read for departmentID only when fromAD is true.
	 	   	if(fromAD != null && fromAD) {
	   	   	Criteria cfromAD = new Criteria(Column.getColumn("ImportADFields","DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
		   		DataObject dataObjectfromAD = ResourcesUtil.getInstance().getPersistenceRemote().get("ImportADFields", cfromAD);
		   		// With an empty settings result all flags stay false, so none of email, phone,
		   		// mobile or job title is stored for such a user.
		   		if(!dataObjectfromAD.isEmpty()) {
		           phfromAD = (Boolean)dataObjectfromAD.getFirstValue("ImportADFields","PHONE");
		           mobfromAD = (Boolean)dataObjectfromAD.getFirstValue("ImportADFields","MOBILE");
		           emfromAD = (Boolean)dataObjectfromAD.getFirstValue("ImportADFields","EMAIL");
		           jofromAD = (Boolean)dataObjectfromAD.getFirstValue("ImportADFields","JOB");
		           deptfromAD = (Boolean)dataObjectfromAD.getFirstValue("ImportADFields","DEPARTMENT");
		           
		   	} 
		}
		// addUserDO holds the result of the single persist call and is returned.
		DataObject addUserDO = null;
	   	// All rows of the new user go into dobj1 so that every key read from a new row resolves
	   	// within one add.
	   	DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
	
	   	Row r_aaUser = new Row("AaaUser");
		r_aaUser.set("FIRST_NAME", fullName);
                // CREATEDTIME and UPDATEDTIME come from separate clock reads and may differ by a
                // few milliseconds.
                r_aaUser.set("CREATEDTIME", new Long(System.currentTimeMillis()));
                if(description != null) {
                    r_aaUser.set("DESCRIPTION", description);
                }
	   	dobj1.addRow(r_aaUser);
                
                // The status row takes USER_ID from the new AaaUser row.
                Row r_user_status = new Row("AaaUserStatus");
                r_user_status.set("USER_ID", r_aaUser.get("USER_ID"));
                r_user_status.set("UPDATEDTIME", new Long(System.currentTimeMillis()));
                dobj1.addRow(r_user_status);
	   	
	   	// The SDUser row shares the new user key.
	   	Row r_sdUser = new Row("SDUser");
	   	r_sdUser.set("USERID", r_aaUser.get("USER_ID"));
	   	 	
	   	r_sdUser.set("EMPLOYEEID", employeeID);
	  
	   	logger.log(Level.INFO ,"import user from active directory  "+fromAD);
	   	// With fromAD true the domain id is stored when the domain name is known, and the job
	   	// title only with jofromAD; otherwise the job title is copied as given.
	   	if(fromAD!=null && fromAD) {
	   		
	   		if(fromAD!=null && fromAD) {
	   			// DOMAIN_ID is resolved from DomainInfo by the domain name in the form.
	   			Long domainID = (Long)DBUtilities.getInstance().getResultObject("DomainInfo",new Criteria(Column.getColumn("DomainInfo","DOMAINNAME"),userDomain,QueryConstants.EQUAL),"DOMAINID");
	   			logger.log(Level.INFO ,"DomainID:{0}  DomainName:{1} ",new Object[]{domainID,userDomain});
			   	if(domainID != null) {
					r_sdUser.set("DOMAIN_ID", domainID);
			   	}
			   	if(jofromAD) {
				r_sdUser.set("JOBTITLE", jobTitle);
				}
			   }
	   	} else {
	   		// Without import the job title from the form is stored as is, null included.
	   		r_sdUser.set("JOBTITLE", jobTitle);
	   	}
	   	// New users start ACTIVE, with the SMS id as given.
	   	r_sdUser.set("STATUS","ACTIVE");
	   	r_sdUser.set("SMSMAILID",smsID);
	   	// The second email is lower-cased when present; null stays null.
	   	r_sdUser.set("SECONDEMAILID",secondEmail==null ? secondEmail: secondEmail.toLowerCase());
	   	dobj1.addRow(r_sdUser);
	   	
		// A Twitter row is created whenever the form has a non-null twitter id.
		if(screenName != null) {			
			Row r_twt = new Row("TwitterUser");
			r_twt.set("USERID", r_aaUser.get("USER_ID"));
			r_twt.set("SCREENNAME", screenName);
			dobj1.addRow(r_twt);
		}   

	   	// A contact info row is always added, even when every field is empty.
	   	Row r_contact = new Row("AaaContactInfo");
	   	// Email needs a non-blank value and is lower-cased; under import it also needs emfromAD.
	   	if(email != null && !email.trim().equals("")) {
		   	if(fromAD!=null && fromAD) {
		   		if(fromAD!=null && fromAD && emfromAD) {
		   			r_contact.set("EMAILID",email.toLowerCase());
		   		}
		   	} else {
		   		r_contact.set("EMAILID",email.toLowerCase());
		   	}
	   	}
	   	// Under import the landline is copied only when phfromAD is true.
	   	if(fromAD!=null && fromAD) {
	   		if(fromAD!=null && fromAD && phfromAD) {
	   			r_contact.set("LANDLINE",phone);
	   		}
	   	} else {
	   		r_contact.set("LANDLINE",phone);
	   	}
	   	// Under import the mobile is copied only when mobfromAD is true.
	   	if(fromAD!=null && fromAD) {
	   		if(fromAD!=null && fromAD && mobfromAD) {
	   			r_contact.set("MOBILE",mobile);
	   		}
	   	} else {
	   		r_contact.set("MOBILE",mobile);
	   	}
	   	// The contact info row must be in dobj1 before the link row reads its CONTACTINFO_ID.
	   	dobj1.addRow(r_contact);
	   	
	   	

	   	// The link row ties the user to its new contact info.
	   	Row r_user_contact = new Row("AaaUserContactInfo");
	   	r_user_contact.set("USER_ID",r_aaUser.get("USER_ID"));
	   	r_user_contact.set("CONTACTINFO_ID", r_contact.get("CONTACTINFO_ID"));
	   	dobj1.addRow(r_user_contact);
	   		   	
	   	// The form's type maps to the link's USERTYPE: "SDCrew" gives "SupportRep" and "SDUser"
	   	// gives "Contact"; any other value leaves it null.
	   	String deptUserType = null;
	   	if(userType.equals("SDCrew"))
	   		deptUserType = "SupportRep";
	   	else if(userType.equals("SDUser"))
	   		deptUserType = "Contact";
	   		
	   	// The user is linked to departmentID only; other departments are not touched here.
	   	Row r_user_dept = new Row("DepartmentUser");
	   	r_user_dept.set("DEPARTMENTID",departmentID);
	   	r_user_dept.set("USERTYPE",deptUserType);
	   	r_user_dept.set("USERID",r_aaUser.get("USER_ID"));
	   	dobj1.addRow(r_user_dept);
	   	
	   	//Associating with customer
	   	if((customerID != null && !customerID.equals("0")))
			{
				// A customer id other than null or "0" links the user to that customer; the id
				// String must parse as a long.
				Row r_custUser = new Row("Customer_Requester");
				// new Long(customerID) throws NumberFormatException for a non-numeric id.
				r_custUser.set("CUSTOMER_ID",new Long(customerID));
				r_custUser.set("REQUESTER_ID",r_aaUser.get("USER_ID"));
				dobj1.addRow(r_custUser);
			
				// The Requester status defaults to "User" unless the form sets it.
				String isAdminContact = "User";
				if(form.getIsAdminContact()!=null)
				{
					isAdminContact=form.getIsAdminContact();
				}
			
				Row r_Requester = new Row("Requester");
				// The Requester row hangs off the new department link through its
				// DEPARTMENTUSERID.
				r_Requester.set("DEPARTMENTUSERID",r_user_dept.get("DEPARTMENTUSERID"));
				r_Requester.set("USERSTATUS",isAdminContact);
				dobj1.addRow(r_Requester);
			}
         	   
  		//UDF fields for requester
	   	if(userType.equals("SDUser")) {
		   	// Contacts get department-level custom fields through their link and global ones
		   	// through their user id.
		   	java.util.Vector udfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("Requester_Fields",departmentID);
		   	if(udfVector.size()>0){
			dobj1 = ServiceDeskUtil.getInstance().insertUDFProps(form,dobj1,r_user_dept.get("DEPARTMENTUSERID"),udfVector,"Requester_Fields",true);
		   	}
		  
		  	// Global contact field definitions are read for the SCP config department.
		  	Vector globaludfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("GlobalContact_Fields",scpConfigDeptID);
		   	
		   	if(globaludfVector.size()>0){
			dobj1 = ServiceDeskUtil.getInstance().insertUDFProps(form,dobj1,r_aaUser.get("USER_ID"),globaludfVector,"GlobalContact_Fields",true);
		   	 }
	   	}
	   			
		// Technician specific properties
		if(userType.equals("SDCrew")) {
		   	// Support reps get a HelpDeskCrew row built from cost, extension and telephony
		   	// settings.
		   	String stc = form.getCost();
		
		    // The cost from the form is converted by LocaleUtil before parsing; the converted
		    // String must parse as a double.
		    String cost = LocaleUtil.getInstance().getLocaleValue(stc);
		   	
		   	String extension = form.getExtension();
		   	   	
		   	//for the Enable telephony
		   	String sipUser = form.getSipUser();
		   	 
		   	String enableTelephony = form.getEnableTelephony();
		   	
		   	// Telephony is enabled whenever the form carries any non-null value for it, as a
		   	// checkbox would.
		   	Boolean telephony = new Boolean(false);
		   	if(enableTelephony != null){
		   		telephony = new Boolean(true);
		   	}
		   	
		   	// The technician row is keyed by the new user id.
		   	Row r_tech = new Row("HelpDeskCrew");
		   	r_tech.set("TECHNICIANID",r_aaUser.get("USER_ID"));
		   	// new Double(cost) throws for a null or non-numeric converted cost.
		   	r_tech.set("COSTPERHOUR",new Double(cost));
		   	r_tech.set("EXTENSION",extension);
		   	r_tech.set("SIPUSER",sipUser);
		   	r_tech.set("ENABLETELEPHONY",telephony);
		   	dobj1.addRow(r_tech);
		
		   	//Adding UDF fields to Technicians.    
		   	java.util.Vector udfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("Technician_Fields",departmentID);
		   	// Technician custom fields are added when definitions exist; isAssetExplorer only
		   	// changes the last flag passed to insertUDFProps.
		   	if(udfVector.size()>0){
				// The flag passed to insertUDFProps is true for this code path and false for
				// isAssetExplorer.
				if(!isAssetExplorer){
			    	dobj1 = ServiceDeskUtil.getInstance().insertUDFProps(form,dobj1,r_user_dept.get("DEPARTMENTUSERID"),udfVector,"Technician_Fields",true);
				}else{
			    	dobj1 = ServiceDeskUtil.getInstance().insertUDFProps(form,dobj1,r_user_dept.get("DEPARTMENTUSERID"),udfVector,"Technician_Fields",false);
				}
		   	}
		   	
			//Adding global UDF fields to Technicians.    
		   	Vector globaludfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("GlobalSupportRep_Fields",scpConfigDeptID);
		   	
		   	// Global support-rep fields are skipped entirely when isAssetExplorer is true.
		   	if(globaludfVector.size()>0 && !isAssetExplorer){
			   	dobj1 = ServiceDeskUtil.getInstance().insertUDFProps(form,dobj1,r_aaUser.get("USER_ID"),globaludfVector,"GlobalSupportRep_Fields",true);
		   	}

		}
		
		// provideLogin and isAdmin are read only for "SDCrew"; for other types they stay null.
		String provideLogin = null;
		String isAdmin = null;
		// For "SDCrew" the form must be a TechnicianDefForm, otherwise the cast throws
		// ClassCastException.
		if("SDCrew".equals(userType)){
			TechnicianDefForm tForm = (TechnicianDefForm)form;
			provideLogin = tForm.getProvideLogin();
			 logger.log(Level.FINEST, "provideLogin : {0}", provideLogin);
			 isAdmin = tForm.getRoleType();
			 logger.log(Level.INFO, "isAdmin in userAdminUtil: {0}", isAdmin);
		}
		
		// Since && binds tighter than ||, the test reads as (SDUser with a non-blank user name) or
		// (SDCrew with provideLogin "on", any letter case).
		if(userType.equals("SDUser") && (userName!=null && !userName.trim().equals(""))  || ( (userType.equals("SDCrew")) && (provideLogin!=null && provideLogin.equalsIgnoreCase("on")) )){
			logger.log(Level.INFO,"User DO available so far {0}", dobj1);
			//Updating account information.
			DataObject acctDO = setAccountInfo(userType, form, r_aaUser.get("USER_ID"),domainName);

	    		// Contacts get guest roles on their new department link in addition to the SDGuest
	    		// authorized role that setAccountInfo adds.
	    		if(userType.equals("SDUser"))
	    	    	{
		    		//make this user as guest
		    		DataObject depDO = ServiceDeskUtil.getInstance().associateGuestRoles(r_user_dept.get("DEPARTMENTUSERID"));
		    		// merge folds the guest-role rows into dobj1 so they are stored by the same
		    		// add.
		    		dobj1.merge(depDO);
			}
	    	    	logger.log(Level.FINEST, "User account DO available {0}", acctDO);
			
			  // The account rows join dobj1 last, after all user and role rows.
			  dobj1.merge(acctDO);

			logger.log(Level.FINEST, "Merged User DO {0}", dobj1);
		}

		// One add stores every row of the new user.
		addUserDO = ResourcesUtil.getInstance().add(dobj1);
		
		//Populate index properties for the added requester
		if("SDUser".equals(userType)){
		    // Contacts are indexed after the add, with the key read from the AaaUser row.
		    ServiceDeskUtil.getInstance().enterIndexDetails("Requester", "Contact", "Add",(Long) r_aaUser.get("USER_ID"),departmentID);
		}
		
		
		logger.exiting("UserAdminUtil", "addUserDetails", addUserDO);
		
		return addUserDO;
   } 
	
   /**
    * Builds, without persisting, login, account, password and status rows from a form; it follows
    * setAccountForUser but uses the current time for salt and timestamps, adds the domain name to
    * the login, and for "SDUser" adds the SDGuest authorized role.
    */
   private DataObject setAccountInfo(String userType, RequesterDefForm form, Object userID,String domainName) throws Exception{
	   
        logger.entering("UserAdminUtil", "setAccountInfo", new Object[]{userType, form, userID});
        
	// The user name and plain password come from the form.
	String userName = form.getUserName();
	 logger.log(Level.FINEST, "userName : {0}", userName);
	String userPwd = form.getUserPwd();
        
        DataObject acctInfoDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
        
        // The login row ties to the user through USER_ID.
        Row r_login = new Row("AaaLogin");
        	r_login.set("USER_ID",userID);
            	r_login.set("NAME",userName);	
		// A domain of null, "" or "None" leaves DOMAINNAME unset; any other value is stored
		// upper-cased, for example "corp" becomes "CORP".
		if(domainName!=null && !"None".equals(domainName) && !"".equals(domainName))//No I18N
		{	
		r_login.set("DOMAINNAME",domainName.toUpperCase());
		}
        acctInfoDO.addRow(r_login);
        
        // The account takes the new login's key within the same DataObject.
        Row r_acc = new Row("AaaAccount");
        	r_acc.set("LOGIN_ID",r_login.get("LOGIN_ID"));
        Long accProfID = AuthenticationUtil.getAccountProfileId("Profile 2");
        r_acc.set("ACCOUNTPROFILE_ID",accProfID);
        // Account, status and password timestamps come from separate clock reads.
        r_acc.set("CREATEDTIME",new Long(System.currentTimeMillis()));
        r_acc.set("SERVICE_ID",AuthenticationUtil.getServiceId("System"));        
        acctInfoDO.addRow(r_acc);
        
        Row r_act_status = new Row("AaaAccountStatus");
        	r_act_status.set("ACCOUNT_ID",r_acc.get("ACCOUNT_ID"));
                    r_act_status.set("EXPIREAT",new Long(-1));
        	r_act_status.set("UPDATEDTIME",new Long(System.currentTimeMillis()));
        acctInfoDO.addRow(r_act_status);
        
        Row r_pwd = new Row("AaaPassword");
        // The salt is the current time in milliseconds as a decimal string.
        String salt = String.valueOf(System.currentTimeMillis());
        // Only the encrypted password is stored; the form's plain value is not kept in a row.
        String password = AuthenticationUtil.getEncryptedPassword(userPwd, salt);
       
        r_pwd.set("PASSWORD",password);
        r_pwd.set("SALT",salt);
        // The password rule id is resolved by the name "Normal".
        Criteria pwdRuleCrit = new Criteria(Column.getColumn("AaaPasswordRule","NAME"),"Normal",QueryConstants.EQUAL);
        Long pwdRuleID = (Long) DBUtilities.getInstance().getResultObject("AaaPasswordRule", pwdRuleCrit, "PASSWDRULE_ID");
        r_pwd.set("PASSWDRULE_ID",pwdRuleID);
        Long pwdProfID = AuthenticationUtil.getPasswordProfileId("Profile 2");
        r_pwd.set("PASSWDPROFILE_ID",pwdProfID);
        // CREATEDTIME is parsed back from the salt, so both hold the same number.
        r_pwd.set("CREATEDTIME", new Long(salt));
        acctInfoDO.addRow(r_pwd);
        
        Row r_acc_pwd = new Row("AaaAccPassword");
        r_acc_pwd.set("ACCOUNT_ID",r_acc.get("ACCOUNT_ID"));
        r_acc_pwd.set("PASSWORD_ID",r_pwd.get("PASSWORD_ID"));
        acctInfoDO.addRow(r_acc_pwd);
        
        Row r_pwd_status = new Row("AaaPasswordStatus");
        r_pwd_status.set("PASSWORD_ID",r_pwd.get("PASSWORD_ID"));
        r_pwd_status.set("UPDATEDTIME",new Long(System.currentTimeMillis()));
        acctInfoDO.addRow(r_pwd_status);
        
        // Contacts get the SDGuest authorized role here; support-rep roles are added elsewhere.
        if(userType.equals("SDUser"))
            {
                Row r_auth_role = new Row("AaaAuthorizedRole");
                r_auth_role.set("ACCOUNT_ID",r_acc.get("ACCOUNT_ID"));
                Criteria roleCrit = new Criteria(Column.getColumn("AaaRole","NAME"),"SDGuest",QueryConstants.EQUAL);
                Long roleID = (Long) DBUtilities.getInstance().getResultObject("AaaRole", roleCrit, "ROLE_ID");
                r_auth_role.set("ROLE_ID",roleID);
                acctInfoDO.addRow(r_auth_role);
            }
	        
	 logger.exiting("UserAdminUtil", "setAccountInfo", acctInfoDO);
	 
        return acctInfoDO;
        
        
   }
    
    /**
     * Updates an existing user from a map and returns its id. For API calls (is_api true) null,
     * empty or "-" values of job title, email, phone and mobile keep the stored value; otherwise
     * they clear it. A user without a login gets one, with roles, when login name, password and
     * provideLogin are all given; otherwise the login name is updated, the department link
     * ensured, support-rep roles rebuilt and the contact's account link updated. An error-log
     * message and index updates follow the save.
     */
    public Long updateUser(HashMap userAddHash) throws Exception {
        boolean isAPICall = false;
        // is_api must be a Boolean when present; it is unboxed here.
        if(userAddHash.containsKey("is_api")){
            isAPICall = (Boolean)userAddHash.get("is_api");
        }
        String userType = (String) userAddHash.get("userType");
        logger.log(Level.INFO,"userType "+userType);
        // A missing userType defaults to "Contact" and is written back for the role builders that
        // read the map.
        if(userType ==null){
            userType = "Contact";
            userAddHash.put("userType",userType);
        }
        // createdTime is written back because setAccountForUser reads it from the map as salt and
        // timestamp.
        Long createdTime = (Long)userAddHash.get("createdTime");
        if(createdTime == null){
            createdTime = new Long( System.currentTimeMillis());
            userAddHash.put("createdTime",createdTime);
        }
        // departmentID drives the department link and the department-level custom fields below.
        Long departmentID = (Long) userAddHash.get("departmentID");
        String name = (String) userAddHash.get("name");
        logger.log(Level.INFO,"name "+ name);
        // userID is a String that must parse as a long; it is converted with new Long at each use.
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
        // The plain password is only tested for blankness here and encrypted in setAccountForUser.
        String password = (String)userAddHash.get("password");
        HashMap globalUdfMap = (HashMap)userAddHash.get("globalUdfMap");
        HashMap udfMap = (HashMap)userAddHash.get("udfMap");
        Long scpConfigDeptID = ServiceDeskUtil.getInstance().getSCPConfigDeptID();
        logger.log(Level.INFO,"scpConfigDeptID : {0}",scpConfigDeptID);
        // entityId, when present, makes the department list be read for every user type, not only
        // for SupportRep.
        String entityId = (String)userAddHash.get("entityId");
        // errMsgMap feeds createMsgNPopulateErrorLog after the save; its "name" is replaced with
        // the stored name at that point.
        HashMap<String,Object> errMsgMap = new HashMap<String,Object>();
        errMsgMap.put("name",name);
        errMsgMap.put("module",userType);
        errMsgMap.put("subModule",userType);
        errMsgMap.put("probCause","Not Defined");
        errMsgMap.put("operation",2);
        errMsgMap.put("typeOfInfo",2);

        // SupportRep-only values stay null for other types, so fromAD is null for them and contact
        // fields are written as given.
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
        // With entityId set the department Vector must be non-null, since its size is logged.
        if(entityId != null){
           deptIDs = (Vector)userAddHash.get("assignedDepartments");
           logger.log(Level.INFO, "vector size  "+deptIDs.size());
        }
        // Telephony, role and import settings are read only for a SupportRep.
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
            // The department list is read again for a SupportRep, whether or not entityId is
            // present.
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
        // Contact-only values stay null for other types.
        String alternateEmail = null;
        String twitterHandle = null;
        Long accountID = null;
        String isAdminContact=null;
        // isAdminContact defaults to "User" when the map has none.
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
        // updateIndexDetails turns true when the user already had a link in departmentID, which
        // selects "Update" rather than "Add" for indexing.
        boolean updateIndexDetails = false;
        String reqNameBefore = null;
        // The AaaUser key row selects the personality data loaded next.
        Row editUserRow = new Row("AaaUser");
        editUserRow.set("USER_ID", new Long(userID));
        // getForPersonality loads the user's SDUser personality rows; edits below are applied to
        // this object and saved in one update near the end.
        DataObject editUserDO = ResourcesUtil.getInstance().getPersistenceRemote().getForPersonality("SDUser", editUserRow);
        // Check whether the user to update exists
        if (editUserDO.isEmpty()) {
            // An unknown user id raises an exception with the ER_NO_DATA_EXISTS error code before
            // any change.
            ServiceDeskException sde = new ServiceDeskException("User does not exist.");
            sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
            throw sde;
        }
        // reqNameBefore keeps the stored name for comparison when choosing index updates.
        if (editUserDO.containsTable("AaaUser") ) {
            reqNameBefore = (String) editUserDO.getFirstValue("AaaUser", "FIRST_NAME");
            // A null or empty name keeps the stored name, so an update without a name never blanks
            // it.
            name = (name != null && !"".equals(name)) ? name : reqNameBefore;
            editUserDO.set("AaaUser", "FIRST_NAME", name);
            if(description != null){
                editUserDO.set("AaaUser", "DESCRIPTION", description);
            }
        }
        // SDUser fields are edited only when the personality data has that table.
        if (editUserDO.containsTable("SDUser")) {
            // EMPLOYEEID is cleared for null, "" or "-", for API calls too.
            if(employeeID != null && !employeeID.equals("") && !employeeID.equals("-"))
                editUserDO.set("SDUser", "EMPLOYEEID", employeeID);
            else if(employeeID == null || "".equals(employeeID) || "-".equals(employeeID)){
                editUserDO.set("SDUser", "EMPLOYEEID", null);
            }
            // A real job title is stored; under import only when jofromAD is true, which must then
            // be non-null.
            if(jobTitle != null && !jobTitle.equals("") &&!jobTitle.equals("-")){    
            if(fromAD!=null && fromAD){                       
                if(fromAD!=null && fromAD && jofromAD){
                editUserDO.set("SDUser", "JOBTITLE", jobTitle);
                }
            }else{         
            editUserDO.set("SDUser", "JOBTITLE", jobTitle);
            }
            }else if( !isAPICall && ( jobTitle == null || "".equals(jobTitle) || "-".equals(jobTitle))){
                // Only non-API calls clear the job title for null, "" or "-".
                editUserDO.set("SDUser", "JOBTITLE",null);
            }
            // Every update sets STATUS to ACTIVE, so a RESIGNED user becomes active again.
            editUserDO.set("SDUser", "STATUS", "ACTIVE");
            // SMSMAILID is cleared unless a real value is given; since smsID is read only for
            // SupportRep, other types always have it cleared.
            if(smsID != null && !smsID.equals("") && !smsID.equals("-"))
                editUserDO.set("SDUser", "SMSMAILID", smsID);
            else{
                editUserDO.set("SDUser","SMSMAILID",null);
            }
            // A null alternate email leaves the stored one; "" clears it; any other value is
            // stored as given, without lower-casing.
            if(alternateEmail != null && !"".equals(alternateEmail)){
                editUserDO.set("SDUser","SECONDEMAILID",alternateEmail);
            }
            else if("".equals(alternateEmail) || "-".equals(alternateEmail)){
                editUserDO.set("SDUser","SECONDEMAILID",null);
            }
        }
        // A real Twitter handle replaces the screen name and clears TWITTERID, or creates the row;
        // "" or "-" deletes an existing row; null leaves it.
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
            // The deletion is marked in editUserDO and happens with its update.
            editUserDO.deleteRow(editUserDO.getRow("TwitterUser"));
        }    
        // When a contact info link exists the AaaContactInfo row is updated and saved straight
        // away, separately from editUserDO; otherwise a new row and link are added to editUserDO.
        boolean contInfoExists = editUserDO.containsTable("AaaUserContactInfo");
        if (contInfoExists) {
            // The contact info id comes from the loaded link row.
            Long editContID = (Long) editUserDO.getFirstValue("AaaUserContactInfo", "CONTACTINFO_ID");
            if(editContID != null){
                Row editContRow = new Row("AaaContactInfo");
                editContRow.set("CONTACTINFO_ID", editContID);
                // The contact info row is fetched by primary key into its own DataObject.
                DataObject editContactDO = ResourcesUtil.getInstance().getPersistenceRemote().get("AaaContactInfo", editContRow);
                Row editContactInfoRow = editContactDO.getFirstRow("AaaContactInfo");
                // A real email is lower-cased and stored; under import only when emfromAD is true.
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
                    // Only non-API calls clear the email for null, "" or "-".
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
                // updateRow marks the row changed; the next line writes it.
                editContactDO.updateRow(editContactInfoRow);
                ResourcesUtil.getInstance().getPersistenceRemote().update(editContactDO);
            }
        }
        else {
            // New contact info for a user without one: the real values are stored, and for non-API
            // calls phone and mobile are set to null explicitly.
            Row r_ed_contact = new Row("AaaContactInfo");
	    // Email is tested on its trimmed value here, while phone and mobile are tested untrimmed.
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
            // Setting null on a new row only applies for non-API calls.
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
            // The new contact row is added before its link so the link can read its
            // CONTACTINFO_ID.
            editUserDO.addRow(r_ed_contact);
            Row r_ed_user_contact = new Row("AaaUserContactInfo");
            r_ed_user_contact.set("USER_ID", new Long(userID));
            r_ed_user_contact.set("CONTACTINFO_ID", r_ed_contact.get("CONTACTINFO_ID"));
            editUserDO.addRow(r_ed_user_contact);
        }
        // A SupportRep's HelpDeskCrew row is updated or created; cost is set only when given and
        // must then parse as a double.
        if("SupportRep".equals(userType)){
          // An existing technician row gets extension and SIP user as given, null included, while
          // telephony is changed only when provided.
          if(editUserDO.containsTable("HelpDeskCrew")){
              if(cost != null && !cost.equals("") && !cost.equals("-"))
                  editUserDO.set("HelpDeskCrew","COSTPERHOUR", new Double(cost));
              
              editUserDO.set("HelpDeskCrew","EXTENSION", extension);
              editUserDO.set("HelpDeskCrew","SIPUSER", sipUser);
              if(enableTelephony != null){
                  editUserDO.set("HelpDeskCrew","ENABLETELEPHONY", enableTelephony);
              }
          }
          else{
              // A missing technician row is created with the given values.
              Row r_tech = new Row("HelpDeskCrew");
              r_tech.set("TECHNICIANID", new Long(userID));
              if(cost != null && !cost.equals("") && !cost.equals("-"))
                  r_tech.set("COSTPERHOUR", new Double(cost));
              r_tech.set("EXTENSION", extension);
              r_tech.set("SIPUSER", sipUser);
              r_tech.set("ENABLETELEPHONY", enableTelephony);
              editUserDO.addRow(r_tech);
          }
        }
        // For BURole reps, counts how many assigned departments have the SDGuest or the
        // SCPSalesRep role; udfAdd turns false when every department has one of them, and the two
        // counts later decide whether the user becomes a Contact or an AccountManager.
        boolean udfAdd = true;
        // Both role ids are resolved by role name once per call.
        Criteria contactRoleCrit = new Criteria(Column.getColumn("AaaRole", "NAME"), "SDGuest", QueryConstants.EQUAL);
        Long contactRoleID = (Long)DBUtilities.getInstance().getResultObject("AaaRole", contactRoleCrit, "ROLE_ID");
        
        Criteria accManagerRoleCrit = new Criteria(Column.getColumn("AaaRole", "NAME"), "SCPSalesRep", QueryConstants.EQUAL);
        Long accManagaerRoleID = (Long)DBUtilities.getInstance().getResultObject("AaaRole", accManagerRoleCrit, "ROLE_ID");
        
        // count is the sum of contactCount and accMgrcount.
        int count=0;
        int contactCount = 0;
        int accMgrcount = 0;
        int deptLength = 0;
        // Counting applies only to BURole with a non-null department list; otherwise udfAdd stays
        // true and deptLength stays 0.
        if(roleType!=null && "BURole".equals(roleType)){
        if(deptIDs!=null){
        deptLength = deptIDs.size();
        for(int i=0;i<deptLength;i++)
        {
            Long deptID = (Long)deptIDs.get(i);
            logger.log(Level.INFO,"deptID value now "+deptID);
            logger.log(Level.INFO,"deptRolehash "+deptRolehash);
            String buRole = (String)deptRolehash.get(deptID.toString());
            Long buRoleID = new Long(buRole);
            // Example: three departments all mapped to the SDGuest role give contactCount 3, count
            // 3 and deptLength 3, so udfAdd is false.
            if(buRoleID.equals(contactRoleID)){
                contactCount++;
                count++;
            }else if(buRoleID.equals(accManagaerRoleID)){
                accMgrcount++;
                count++;
            }
        }
        // An empty department list also gives 0 equal to 0 and turns udfAdd false.
        if(deptLength == count){
            udfAdd = false;
        }
        }
        }
        logger.log(Level.INFO,"contactCount "+contactCount);
        logger.log(Level.INFO,"accMgrcount "+accMgrcount);
        // The login branch requires no existing login, a non-blank login name and password, and
        // provideLogin true; provideLogin is unboxed last, only after the other tests pass.
        if (!editUserDO.containsTable("AaaLogin")
                && (loginName != null && !loginName.trim().equals("")) 
                && (password != null && !password.trim().equals("")) 
                && provideLogin) {
            logger.log(Level.INFO,"loginName not null password not null provide login "+ deptIDs);
            // Links to departments no longer assigned are deleted first; any exception here,
            // including one from a null department list, is logged and the update goes on.
            try{
            // The Vector is copied to a Long array for the NOT_IN criterion.
            Long deptidsarray[] = new Long[deptIDs.size()];
            deptIDs.toArray(deptidsarray);
            //executing delete query to delete the user's DepartmentUser rows of departments not assigned any more
            Criteria deldeptUsercrit1 = new Criteria(Column.getColumn("DepartmentUser","DEPARTMENTID"), deptidsarray,QueryConstants.NOT_IN);
            // The criterion limits the delete to this user's links.
            Criteria deldeptUsercrit2 = new Criteria(Column.getColumn("DepartmentUser","USERID"), new Long(userID),QueryConstants.EQUAL);
            Criteria deldeptUsercrit = deldeptUsercrit1.and(deldeptUsercrit2);
            ResourcesUtil.getInstance().getPersistenceRemote().delete(deldeptUsercrit);
            }catch(Exception e){
                logger.log(Level.INFO,"Exception while deleting row from department user  "+ e);
            }
            // The account is built with createdTime from the map, then each type's role builder
            // runs in "Update" mode so existing links are reused.
            DataObject acctDO = setAccountForUser(userAddHash,new Long(userID) );
            // Account rows and role rows are merged into editUserDO and saved with its update.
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
            // A user who already has a login only gets its NAME updated when a non-blank login
            // name is given.
            if((loginName != null && !loginName.trim().equals("")) &&
                    editUserDO.containsTable("AaaLogin")){
                Row loginRow = editUserDO.getRow("AaaLogin");
                loginRow.set("NAME", loginName);
                editUserDO.updateRow(loginRow);
            }
            logger.log(Level.INFO,"loginName null password null provide login ");
            // Ensures a link between the user and departmentID.
            Criteria deptusercrit1 = new Criteria(Column.getColumn("DepartmentUser","USERID"), new Long(userID),QueryConstants.EQUAL);
            Criteria deptusercrit2 = new Criteria(Column.getColumn("DepartmentUser","DEPARTMENTID"), departmentID,QueryConstants.EQUAL);
            Criteria deptusercrit3 = deptusercrit1.and(deptusercrit2);
            // A missing link is created with userType as its USERTYPE.
            Long deptuserID = (Long)DBUtilities.getInstance().getResultObject("DepartmentUser", deptusercrit3, "DEPARTMENTUSERID");
            // For a new link, contacts that already have a login and a login name also get guest
            // roles on that link.
            if(deptuserID == null){
                 DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                 Row dep_row = new Row("DepartmentUser");
                 dep_row.set("DEPARTMENTID", departmentID);
                 dep_row.set("USERID",new Long(userID));
                 dep_row.set("USERTYPE",userType);
                 dobj1.addRow(dep_row);
                 // Guest roles are attached only for "Contact" users with an existing login.
                 if( editUserDO.containsTable("AaaLogin") && (loginName != null && !loginName.trim().equals("")) && 
                         (userType.equals("Contact"))){
                          DataObject depguestroleDO = ServiceDeskUtil.getInstance().associateGuestRoles(dep_row.get("DEPARTMENTUSERID"));
                         dobj1.merge(depguestroleDO);
                 }
                // The new link is saved at once so its id can be read back.
                ResourcesUtil.getInstance().add(dobj1);
                 // The link is read again by the same criterion to get its stored
                 // DEPARTMENTUSERID.
                 deptuserID = (Long)DBUtilities.getInstance().getResultObject("DepartmentUser", deptusercrit3, "DEPARTMENTUSERID");
            }else{
                // An existing link marks the user as already indexed in this department and gets
                // its USERTYPE updated.
                updateIndexDetails = true;
                DBUtilities.getInstance().updateColumnStatus("DepartmentUser", "USERTYPE",userType, deptusercrit3);              
            }
            // Support-rep roles are rebuilt only when the user has a login; the technician row and
            // custom fields are then adjusted according to the new roles.
            if("SupportRep".equals(userType))
            {
                // The login lookup decides whether updateSupportRepRoles runs, since it needs the
                // account of the login.
                Criteria logincrit = new Criteria(Column.getColumn("AaaLogin","USER_ID"), new Long(userID),QueryConstants.EQUAL);
                Long loginID = (Long) DBUtilities.getInstance().getResultObject("AaaLogin", logincrit, "LOGIN_ID");
                if(loginID != null){
                // updateSupportRepRoles persists its own rows, ahead of the update of editUserDO.
                updateSupportRepRoles(new Long(userID),userAddHash);   
                }
                // With udfAdd true, the effective type can still change: all departments as
                // contact give "Contact", all as account manager give "AccountManager", and a
                // global role equal to either role id does the same.
                if(udfAdd){
                    if(deptLength!=0){
                if(deptLength==contactCount){
                    userType="Contact";
                }else if(deptLength==accMgrcount){
                    userType="AccountManager";
                }
                    }
                logger.log(Level.INFO,"userType1 "+ userType);
                // For a global role, assignedGlobalRole must parse as a long.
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
                // A user who is no longer a SupportRep loses the HelpDeskCrew row directly in the
                // database.
                if(editUserDO.containsTable("HelpDeskCrew") && !"SupportRep".equals(userType)){
                   logger.log(Level.INFO,"Deleting  HELPDESKCREW");
                   Criteria delhelpDeskRow = new Criteria(Column.getColumn("HelpDeskCrew", "TECHNICIANID"),new Long(userID),QueryConstants.EQUAL);
                   ResourcesUtil.getInstance().getPersistenceRemote().delete(delhelpDeskRow);
                }
               // Technician custom fields are written only while the user is still a SupportRep.
               if("SupportRep".equals(userType)){
               // Department-level technician fields need the link and that departmentID is among
               // the assigned departments.
               if(deptuserID!=null && deptIDs!=null && deptIDs.contains(departmentID)){
                    Vector udfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("Technician_Fields",departmentID);			
                    if(udfVector.size()>0 && udfMap!=null){
                       editUserDO = ServiceDeskUtil.getInstance().insertUDFFields(editUserDO,"Technician_Fields",deptuserID,udfVector,udfMap,false);
                    }
               }
                    // Global support-rep fields are keyed by the user id String here.
                    Vector globaludfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("GlobalSupportRep_Fields",scpConfigDeptID);			
                    if(globaludfVector.size()>0 && globalUdfMap!=null){
                       editUserDO = ServiceDeskUtil.getInstance().insertUDFFields(editUserDO,"GlobalSupportRep_Fields",userID,globaludfVector,globalUdfMap,false);
                    }
               }
            }
            }
            // Contact account handling: the given accountID, or the stored one when none is given,
            // decides whether the customer link is updated, removed or created.
            if("Contact".equals(userType)) {
                // The stored customer of the contact comes from CustomersUtil; a missing customer
                // gives null CustomerID.
                Hashtable customerDetails = CustomersUtil.getInstance().getCustomerNameForRequester(new Long(userID));
                Long dbCustID = (Long)customerDetails.get("CustomerID");
                // Without an accountID in the map the stored account is kept, so the first case
                // below rewrites the same value.
                accountID = accountID != null ? accountID : dbCustID;
                // Case 1: a stored account and a non-zero target update CUSTOMER_ID and then the
                // Requester status, or add a Requester row if the link has none.
                if(dbCustID !=null && accountID!=null && !accountID.equals(0l)){
                    Criteria crit = new Criteria(Column.getColumn("Customer_Requester", "REQUESTER_ID"), new Long(userID), QueryConstants.EQUAL);
                    // updateColumnStatus rewrites CUSTOMER_ID on the user's Customer_Requester
                    // rows.
                    DBUtilities.getInstance().updateColumnStatus("Customer_Requester", "CUSTOMER_ID", new Long(accountID), crit);
                    Criteria crit23 = new Criteria(Column.getColumn("Requester", "DEPARTMENTUSERID"), deptuserID, QueryConstants.EQUAL);
                    DataObject ch_DO = ResourcesUtil.getInstance().getPersistenceRemote().get("Requester",crit23);
                    // An empty status leaves an existing Requester row unchanged; a missing row is
                    // created with "User" in place of an empty status.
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
                // Case 2: a stored account and target 0 delete the customer link and the Requester
                // row of this department link.
                Criteria delCustUserRow = new Criteria(Column.getColumn("Customer_Requester", "REQUESTER_ID"),new Long(userID),QueryConstants.EQUAL);
                ResourcesUtil.getInstance().getPersistenceRemote().delete(delCustUserRow);
                Criteria delFromRequester = new Criteria(Column.getColumn("Requester", "DEPARTMENTUSERID"),deptuserID,QueryConstants.EQUAL);
                ResourcesUtil.getInstance().getPersistenceRemote().delete(delFromRequester);
                }else if(accountID!=null && !accountID.equals(0l)){
                // Case 3: no stored account and a non-zero target create the customer link and
                // Requester row.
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
                // Related accounts are imported with the previous account id, which is null on
                // this path, and the new one.
                CustomersUtil.getInstance().importRelatedAccounts(dbCustID,new Long(accountID),new Long(userID),departmentID);
                }
                // Contact custom fields are written with the last flag false, unlike the true used
                // when adding a user.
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
        // Saves all edits collected in editUserDO; the returned DataObject is used to read the
        // stored name.
        DataObject dObj = ResourcesUtil.getInstance().getPersistenceRemote().update(editUserDO);
        Criteria crit = null;
        if(userID != null)
        	crit = new Criteria(Column.getColumn("AaaUser","USER_ID"),new Long(userID),QueryConstants.EQUAL);
        // The stored FIRST_NAME replaces the name in the error-log message.
        String userName = (String)dObj.getValue("AaaUser","FIRST_NAME",crit);
		errMsgMap.put("name",userName);
		// The message map built at the start is logged after the save.
		ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
        // Contacts are indexed: "Add" when the department link was created in this call, "Update"
        // otherwise, flagged when the name changed.
        if(userType.equals("Contact")){
               HashMap luceneIndexHash = new HashMap();
               luceneIndexHash.put("module", "Contact");
               luceneIndexHash.put("id",new Long(userID));
               luceneIndexHash.put("departmentID" ,departmentID);
               luceneIndexHash.put("tableName" ,"Requester");
               // updateIndexDetails is true only when the link existed before this call.
               if(!updateIndexDetails){
               luceneIndexHash.put("operation" ,"Add");
               }else{
                   luceneIndexHash.put("operation" ,"Update");
                   // contactNameModified is set only when the name differs from the one read
                   // before the update.
                   if(!name.equals(reqNameBefore))
                   luceneIndexHash.put("contactNameModified","true");
               }
               ServiceDeskUtil.getInstance().luceneIndex(luceneIndexHash);
        }
        // Support reps and account managers with an existing link get a name-change reindex only
        // when the name changed.
        if((userType.equals("SupportRep") || userType.equals("AccountManager")) && updateIndexDetails){
            if(!name.equals(reqNameBefore))
            ServiceDeskUtil.getInstance().contactNameModifiedIndex(new Long(userID));
        }
        return new Long(userID);
    }
       
	/**
	 * Passes a null request, so a typed customer name is only turned into an account when fromAD
	 * is true.
	 */
	public DataObject saveUserDetails(RequesterDefForm form, String userType, Long departmentID) throws Exception {
	    return saveUserDetails(form, userType,departmentID,null);
	}
    
    /**
     * Updates an existing user (technician or requester).
     * @param form the view form.
     * @param userType the type of user to be defined.(SDUser/SDCrew)
     * @param departmentID the department of the user
     * @param request the current request, used when a new customer account is added
     */
    public DataObject saveUserDetails(RequesterDefForm form, String userType, Long departmentID, HttpServletRequest request) throws Exception
    {
        // Updates an existing "SDCrew" or "SDUser" user from a form and returns the saved
        // DataObject. Values come straight from the form, with the fromAD per-field settings
        // deciding which contact fields may change. Contact info is saved separately, the
        // department link and customer link are settled next, then technician fields, login
        // creation and custom fields are applied before a single update. After the save, work
        // orders tied to the user are reindexed when the name changed. The map pairs user id with
        // the form's full name for the system log.
        HashMap updateContDetails = new HashMap();
        ArrayList updateDetails = new ArrayList();
        // updateIndexDetails turns true when the user already had a link in departmentID; it
        // selects "Update" rather than "Add" indexing.
        boolean updateIndexDetails = false;
        logger.entering("UserAdminUtil","saveUserDetails", new Object[]{form,userType});
        String employeeID = form.getEmployeeID();
        logger.log(Level.FINEST, "employeeID : {0}", employeeID);
        String title = form.getTitle();
        logger.log(Level.FINEST, "title : {0}", title);
        String fullName = form.getFullName();
        logger.log(Level.FINEST, "fullName : {0}", fullName);
        String description = form.getDescription();
        logger.log(Level.FINEST, "description : {0}", description);
        String email = form.getEmail();
        logger.log(Level.FINEST, "email : {0}", email);
        String secondEmail = form.getSecondEmail();
        logger.log(Level.FINEST, "secondEmail : {0}", secondEmail);
        String phone = form.getPhone();
        logger.log(Level.FINEST, "phone : {0}", phone);
        String mobile = form.getMobile();
        logger.log(Level.FINEST, "mobile : {0}", mobile);
        String screenName = form.getTwitterId();
        logger.log(Level.FINEST, "screenName : {0}",screenName);
        String jobTitle = form.getJobTitle();
        logger.log(Level.FINEST, "jobTitle : {0}", jobTitle);
        String smsID = form.getSmsID();
        logger.log(Level.FINEST, "smsID : {0}", smsID);
        String userName = form.getUserName();
        logger.log(Level.FINEST, "userName : {0}", userName);
        // The password getter result is unused; setAccountInfo reads the password from the form
        // itself.
        form.getUserPwd();
        String userID = form.getUserID();
        logger.log(Level.FINEST, "userID : {0}", userID);
        String stc = form.getCost();
        // The cost is converted by LocaleUtil before any parsing.
        String cost = LocaleUtil.getInstance().getLocaleValue(stc);
        logger.log(Level.FINEST, "cost : {0}", cost);
		// fromAD may be null; null and false are treated differently for the Twitter and login
		// domain handling below.
		Boolean fromAD=form.getImportFromAD();
    	// The entry uses the form's user id String as key, which logContactDetails casts to
    	// String.
    	updateContDetails.put(userID, fullName);
    	updateDetails.add(updateContDetails);
        String customerName = form.getCustomerName();
        if(customerName != null && !customerName.equals(""))
        {
            customerName = customerName.trim();
        }
        logger.log(Level.FINEST, "customerName : {0}", customerName);
        String customerID = null;
        // The form's customer id is used when there is no request and fromAD is not true, or when
        // no customer name is given; otherwise an account is created from the name for this
        // department.
        if (((request == null) && (fromAD == null || !fromAD)) || (customerName == null || customerName.equals(""))) {
            customerID=form.getCustomerID();
        }
        else{
        	Long custID = null;
        	// addNewAccount returns the new account's rows; ORG_ID of its AaaOrganization row
        	// becomes the customer id.
        	DataObject accDetailsObject=CustomersUtil.getInstance().addNewAccount(customerName, request,departmentID);
        	if(accDetailsObject != null && accDetailsObject.containsTable("AaaOrganization")){
            	Row accRow = accDetailsObject.getFirstRow("AaaOrganization");
            	custID = (Long)accRow.get("ORG_ID");
            }
            if(custID != null)
            {
            	customerID = custID.toString();
            }
        }
        logger.log(Level.FINEST, "save customerID : {0}", customerID);
        Long scpConfigDeptID = ServiceDeskUtil.getInstance().getSCPConfigDeptID(); 
        logger.log(Level.INFO, "scpConfigDeptID : {0}", scpConfigDeptID);
		String extension = form.getExtension();
		String sipUser = form.getSipUser();
		String enableTelephony = form.getEnableTelephony();
		// Telephony is true whenever the form has any non-null value for it.
		Boolean telephony = new Boolean(false);
		if (enableTelephony != null)
		{
			telephony = new Boolean(true);
		}
        logger.log(Level.INFO,"overwrite  fromAD : "+fromAD);
        String userDomain=form.getUserDomain();
        logger.log(Level.INFO,"userDomain is "+userDomain);
        // The import flags default to false and are replaced from ImportADFields only when fromAD
        // is true and a settings row exists.
        Boolean phfromAD = false;
        Boolean mobfromAD = false;
		Boolean emfromAD = false;
        Boolean jofromAD = false;
        Boolean deptfromAD = false;
        // The settings are read for departmentID.
        if(fromAD!=null && fromAD){
	        Criteria cfromAD = new Criteria(Column.getColumn("ImportADFields", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
	        DataObject dataObjectfromAD=ResourcesUtil.getInstance().getPersistenceRemote().get("ImportADFields", cfromAD);
	        if(!dataObjectfromAD.isEmpty())
	        {  
		        phfromAD = (Boolean)dataObjectfromAD.getFirstValue("ImportADFields","PHONE");
		        mobfromAD = (Boolean)dataObjectfromAD.getFirstValue("ImportADFields","MOBILE");
		        emfromAD = (Boolean)dataObjectfromAD.getFirstValue("ImportADFields","EMAIL");
		        jofromAD = (Boolean)dataObjectfromAD.getFirstValue("ImportADFields","JOB");
		        deptfromAD = (Boolean)dataObjectfromAD.getFirstValue("ImportADFields","DEPARTMENT");
		       }
        }
        // The AaaUser key row selects the personality data loaded next.
        Row editUserRow = new Row("AaaUser");
        editUserRow.set("USER_ID",new Long(userID));
        // All later edits go into editUserDO and are saved by one update near the end.
        DataObject editUserDO = ResourcesUtil.getInstance().getPersistenceRemote().getForPersonality("SDUser",editUserRow);
        logger.log(Level.FINEST, "The user DO before updation is {0}", editUserDO);
        // An unknown user id raises an exception with the ER_NO_DATA_EXISTS error code.
        if (editUserDO.isEmpty()) 
        {
            ServiceDeskException sde = new ServiceDeskException("User does not exist.");
            sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
            throw sde;
        }
        // The full name is always written from the form, and a null description is stored as "".
        if(editUserDO.containsTable("AaaUser"))
        {
            editUserDO.set("AaaUser","FIRST_NAME", fullName);
            if(description == null)
            {
                description = "";
            }
            editUserDO.set("AaaUser","DESCRIPTION", description);
        }
        if(editUserDO.containsTable("SDUser"))
        {
            // EMPLOYEEID changes only for a real value; null, "" or "-" keep the stored one.
            if(employeeID != null && !employeeID.equals("") && !employeeID.equals("-"))
            {
                editUserDO.set("SDUser","EMPLOYEEID",employeeID);
            }
            // The job title is written from the form, under import only when jofromAD is true.
            if(fromAD!=null && fromAD){
	            if(jofromAD){
	            editUserDO.set("SDUser","JOBTITLE",jobTitle);
	           }
	           }
	           else{
	            	editUserDO.set("SDUser","JOBTITLE",jobTitle);
	           }
             // Under import DOMAIN_ID is set to the looked-up domain id, which is null for an
             // unknown domain name.
             if(fromAD!=null && fromAD){           
		            Long domainID=(Long)DBUtilities.getInstance().getResultObject("DomainInfo",new Criteria(Column.getColumn("DomainInfo","DOMAINNAME"),userDomain,QueryConstants.EQUAL),"DOMAINID");
			        logger.log(Level.INFO,"DomainID:{0}  DomainName:{1} ", new Object[]{domainID, userDomain});
		            editUserDO.set("SDUser","DOMAIN_ID",domainID);
			    }
			    else if(fromAD==null && userDomain!=null){
			    	// With fromAD null and a domain given, the login's DOMAINNAME becomes "-",
			    	// then the upper-cased domain unless the domain is "None".
			    	editUserDO.set("AaaLogin","DOMAINNAME","-");
			    	if( userDomain!=null && !"None".equals(userDomain)){
			    		editUserDO.set("AaaLogin","DOMAINNAME",userDomain.toUpperCase());
			    	}
			    }
              // Saving always sets STATUS to ACTIVE.
              editUserDO.set("SDUser","STATUS","ACTIVE");
            // SMSMAILID takes a real value or is cleared.
            if(smsID != null && !smsID.equals("") && !smsID.equals("-"))
            {
                editUserDO.set("SDUser","SMSMAILID",smsID);
            }
            else
            {
                editUserDO.set("SDUser","SMSMAILID",null);
            }
            // A non-null second email is stored lower-cased; null leaves the stored value.
            if(secondEmail != null)
            {
                editUserDO.set("SDUser","SECONDEMAILID",secondEmail.toLowerCase());
            }
        }
        // The Twitter row is updated or created only when fromAD is null, even when the screen
        // name is null.
        if(fromAD == null){   
          if(editUserDO.containsTable("TwitterUser")){
            	editUserDO.set("TwitterUser","SCREENNAME",screenName);
            	editUserDO.set("TwitterUser","TWITTERID",null);
            }
			else{
        		Row edittwtRow = new Row("TwitterUser");
        		edittwtRow.set("USERID",new Long(userID));
        		edittwtRow.set("SCREENNAME",screenName);
        		edittwtRow.set("TWITTERID",null);
        		editUserDO.addRow(edittwtRow);												
        	}
          }
        	
        
        // With an existing link, the contact info row is updated and saved on its own; otherwise a
        // new row and link are added to editUserDO.
        boolean contInfoExists = editUserDO.containsTable("AaaUserContactInfo");
        if(contInfoExists)
        {
            Long editContID = (Long)editUserDO.getFirstValue("AaaUserContactInfo","CONTACTINFO_ID");
            if(editContID != null)
            {
                Row editContRow = new Row("AaaContactInfo");
                editContRow.set("CONTACTINFO_ID",editContID);
                // The contact info row is fetched by primary key.
                DataObject editContactDO = ResourcesUtil.getInstance().getPersistenceRemote().get("AaaContactInfo",editContRow);
                logger.log(Level.FINEST, "The contact DO before updation is {0}", editContactDO);
                Row editContactInfoRow = editContactDO.getRow("AaaContactInfo");
                // A real email is stored lower-cased; under import only when emfromAD is true.
                if(email != null && !email.equals("") && !email.equals("-"))
                {
                	if(fromAD!=null && fromAD){
    			    if(fromAD && emfromAD){
                    editContactInfoRow.set("EMAILID",email.toLowerCase());
                   }
                   }
            	   else{
                	editContactInfoRow.set("EMAILID",email.toLowerCase());
            	   }
                      
                }
                else
                {
                    // A missing email clears the stored one, except under import with emfromAD
                    // false, where it is kept.
                    if(fromAD!=null && fromAD){
    			    	if(emfromAD){
                    editContactInfoRow.set("EMAILID",null);
                   }
                   }
            	   else{
                	editContactInfoRow.set("EMAILID",null);
            	   }
                }
                // Landline follows the same rule as email, keyed on phfromAD.
                if(phone != null && !phone.equals("") && !phone.equals("-"))
                {
                    if(fromAD!=null && fromAD){
	        			    if(fromAD && phfromAD){
                    editContactInfoRow.set("LANDLINE",phone);
	                   }
	                   }
            		   else{
	                	editContactInfoRow.set("LANDLINE",phone);
            		   }
	                  
                }
                else
                {
                    if(fromAD!=null && fromAD){
    			    	if(phfromAD){
                    editContactInfoRow.set("LANDLINE",null);
                   }
                   }
            	   else{
                	editContactInfoRow.set("LANDLINE",null);
            	   }
                }
                // Mobile follows the same rule, keyed on mobfromAD.
                if(mobile != null && !mobile.equals("") && !mobile.equals("-"))
                {
                    if(fromAD!=null && fromAD){
				    	if(fromAD && mobfromAD){
			            editContactInfoRow.set("MOBILE",mobile);
		                   }
		                   }
		            	   else{
			                	editContactInfoRow.set("MOBILE",mobile);
		            	    }
	                 
                }
                else
                {
                   if(fromAD!=null && fromAD){
				    	if(mobfromAD){
		                    editContactInfoRow.set("MOBILE",null);
		                   }
		                   }
		            	   else{
			                	editContactInfoRow.set("MOBILE",null);
		            	   }
                }
                    // The contact info change is marked on its own DataObject.
                    editContactDO.updateRow(editContactInfoRow);
                // The contact info is saved before the rest of the user, through
                // ResourcesUtil.update.
                DataObject updatedContactInfo = ResourcesUtil.getInstance().update(editContactDO);
                logger.log(Level.FINEST, "The contact DO after updation is {0}", updatedContactInfo);
            }
        }
        else
        {
            // A new contact row gets only real values; empty fields are left unset.
            Row r_ed_contact = new Row("AaaContactInfo");
            if(email != null && !email.trim().equals("") && !email.trim().equals("-"))
            {
            if(fromAD!=null && fromAD){
			    	if(fromAD && emfromAD){
                	r_ed_contact.set("EMAILID",email.toLowerCase());
				   }
			    }
				else{
             		r_ed_contact.set("EMAILID",email.toLowerCase());
				}
			}
            if(phone != null && !phone.equals("") && !phone.equals("-"))
            {
             if(fromAD!=null && fromAD){
				    	if(fromAD && phfromAD){
                	r_ed_contact.set("LANDLINE",phone);
				   }
			    }
				else{
             		r_ed_contact.set("LANDLINE",phone);
				}
            }
            if(mobile != null && !mobile.equals("") && !mobile.equals("-"))
            {
             if(fromAD!=null && fromAD){
				    	if(fromAD && mobfromAD){
                	r_ed_contact.set("MOBILE",mobile);
				   }
			    }
				else{
             		r_ed_contact.set("MOBILE",mobile);
				}
            }
            editUserDO.addRow(r_ed_contact);
            Row r_ed_user_contact = new Row("AaaUserContactInfo");
            r_ed_user_contact.set("USER_ID", new Long(userID));
            r_ed_user_contact.set("CONTACTINFO_ID", r_ed_contact.get("CONTACTINFO_ID"));
            editUserDO.addRow(r_ed_user_contact);
        }
        // The form's type maps to the link's USERTYPE: "SDCrew" gives "SupportRep", "SDUser" gives
        // "Contact".
        String deptUserType = null;
        if (userType.equals("SDCrew")) 
        {
            deptUserType = "SupportRep";
        }
        else if (userType.equals("SDUser")) 
        {
            deptUserType = "Contact";
        }
        
        // Looks up the user's link to departmentID.
        Criteria deptusercrit1 = new Criteria(Column.getColumn("DepartmentUser","USERID"), new Long(userID), QueryConstants.EQUAL);
        Criteria deptusercrit2 = new Criteria(Column.getColumn("DepartmentUser","DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
        Criteria deptusercrit3 = deptusercrit1.and(deptusercrit2);
        // A null result means the user is new to this department.
        Long deptuserID = (Long)DBUtilities.getInstance().getResultObject("DepartmentUser", deptusercrit3, "DEPARTMENTUSERID");
        DataObject dobj = null;
        // A new link is created and saved at once so its id can be read back.
        if (deptuserID == null) 
        {
            dobj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
            Row dep_row  = new Row("DepartmentUser");
            dep_row.set("DEPARTMENTID",departmentID);
            dep_row.set("USERID",new Long(userID));
            dep_row.set("USERTYPE", deptUserType);
            dobj.addRow(dep_row);
            // Contacts with a login and a user name also get guest roles on the new link.
            if(editUserDO.containsTable("AaaLogin"))
            {
                if(userName != null && !userName.trim().equals("") && userType.equals("SDUser"))
                {
                    DataObject depguestroleDO = ServiceDeskUtil.getInstance().associateGuestRoles(dep_row.get("DEPARTMENTUSERID"));
                    dobj.merge(depguestroleDO);
                }
            }
            ResourcesUtil.getInstance().getPersistenceRemote().add(dobj);
            // The link is read again to get its stored DEPARTMENTUSERID.
            deptuserID = (Long)DBUtilities.getInstance().getResultObject("DepartmentUser", deptusercrit3, "DEPARTMENTUSERID");
        }
        else
        {
            // An existing link gets its USERTYPE updated and marks the user for an "Update" index
            // entry.
            updateIndexDetails = true;
            DBUtilities.getInstance().updateColumnStatus ("DepartmentUser", "USERTYPE", deptUserType, deptusercrit3);
            if(editUserDO.containsTable("AaaLogin"))
            {
                if(userName != null && !userName.trim().equals("") && userType.equals("SDUser"))
                {
                    // For contacts with a login and user name, the role rows of the existing link
                    // are set to the SDGuest role.
                    Criteria sdGuestroleCrit = new Criteria(Column.getColumn("AaaRole", "NAME"), "SDGuest", QueryConstants.EQUAL);        
                    Long sdGuestroleID = (Long)DBUtilities.getInstance().getResultObject("AaaRole",sdGuestroleCrit,"ROLE_ID");
                    Criteria userdeptrolecrit = new Criteria(Column.getColumn("User_DepartmentRoles", "DEPARTMENTUSERID"), deptuserID, QueryConstants.EQUAL);
                    // updateColumnStatus rewrites ROLEID on all role rows of this link.
                    DBUtilities.getInstance().updateColumnStatus("User_DepartmentRoles", "ROLEID", sdGuestroleID, userdeptrolecrit);
                }
            }
        }
        // The stored customer decides which of the three cases below applies.
        Hashtable customerDetails = CustomersUtil.getInstance().getCustomerNameForRequester(new Long(userID));
        Long dbCustID = (Long)customerDetails.get("CustomerID");
        // The Requester status defaults to "User" unless the form sets it.
        String isAdminContact = "User";
        if(form.getIsAdminContact() != null)
        {
            isAdminContact = form.getIsAdminContact();
        }
        logger.log(Level.INFO, "Contact Status : {0}", isAdminContact);
        
        /*
            After the form is submitted:
                the Customer_Requester and Requester rows are updated if the user already has a customer,
                they are deleted if the form's customer selection is None,
                they are added if the user had no customer before.
         */
        DataObject ch_DO;
        // A stored customer and a selected customer other than "0" update the customer link, then
        // the Requester status, or add a Requester row when the link has none.
        if (dbCustID != null && customerID != null && !customerID.equals("0")) 
        {
            Criteria crit = new Criteria(Column.getColumn("Customer_Requester","REQUESTER_ID"), new Long(userID), QueryConstants.EQUAL);
            DBUtilities.getInstance().updateColumnStatus ("Customer_Requester", "CUSTOMER_ID", new Long(customerID), crit);
            Criteria crit23 = new Criteria(Column.getColumn("Requester","DEPARTMENTUSERID"), deptuserID, QueryConstants.EQUAL);
            ch_DO = ResourcesUtil.getInstance().getPersistenceRemote().get("Requester",crit23);
            if (ch_DO.containsTable("Requester")) 
            {
            	// Under import the Requester status of an existing row is left unchanged.
            	if(fromAD==null || !fromAD)
            		DBUtilities.getInstance().updateColumnStatus("Requester","USERSTATUS",isAdminContact,crit23);
            }
            else 
            {
                Row Req_Row = new Row("Requester");
                Req_Row.set("DEPARTMENTUSERID",deptuserID);
                Req_Row.set("USERSTATUS",isAdminContact);
                ch_DO.addRow(Req_Row);
                ResourcesUtil.getInstance().getPersistenceRemote().add(ch_DO);
            }
        }
        else if (dbCustID != null && (customerID == null || customerID.equals("0"))) 
        {
            // A stored customer with no selection or "0" removes the customer link and the
            // Requester row of this link.
            Criteria delCustUserRow = new Criteria(Column.getColumn("Customer_Requester","REQUESTER_ID"), userID, QueryConstants.EQUAL);
            ResourcesUtil.getInstance().getPersistenceRemote().delete(delCustUserRow);
            Criteria delFromRequester = new Criteria(Column.getColumn("Requester","DEPARTMENTUSERID"), deptuserID, QueryConstants.EQUAL);
            ResourcesUtil.getInstance().getPersistenceRemote().delete(delFromRequester);
        }
        else if (customerID != null && !customerID.equals("0")) 
        {
            // No stored customer and a selected one create the customer link and Requester row.
            dobj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
            Row r_custUser = new Row("Customer_Requester");
            r_custUser.set("CUSTOMER_ID", new Long(customerID));
            r_custUser.set("REQUESTER_ID", new Long(userID));
            dobj.addRow(r_custUser);
            Row r_Requester = new Row("Requester");
            r_Requester.set("DEPARTMENTUSERID",deptuserID);
            r_Requester.set("USERSTATUS",isAdminContact);
            dobj.addRow(r_Requester);
            ResourcesUtil.getInstance().getPersistenceRemote().add(dobj);
        }
        
        // Technician fields are set only for "SDCrew" users that already have a HelpDeskCrew row.
        if(userType.equals("SDCrew") && editUserDO.containsTable("HelpDeskCrew"))
        {
            if(cost!=null && !cost.equals("") && !cost.equals("-"))
            {
                editUserDO.set("HelpDeskCrew","COSTPERHOUR", new Double(cost));
            }
            if(extension != null)
            {
                editUserDO.set("HelpDeskCrew","EXTENSION", extension);
            }
            if(sipUser != null)
            {
                editUserDO.set("HelpDeskCrew","SIPUSER", sipUser);
            }	
            // telephony is never null, so ENABLETELEPHONY is always written from the form here.
            if(telephony != null)
            {
                editUserDO.set("HelpDeskCrew","ENABLETELEPHONY", telephony);
            }	
        }
        // provideLogin and isAdmin are set only for "SDCrew".
        String provideLogin = null;
        String isAdmin = null;
        String reqNameBefore = null;
        // The name is read from the database before editUserDO is saved, so it is the name before
        // this update.
        Criteria critContact = new Criteria(Column.getColumn("AaaUser", "USER_ID"), new Long(userID), QueryConstants.EQUAL);
        DataObject beforeDO = ResourcesUtil.getInstance().getPersistenceRemote().get("AaaUser", critContact);
        // An empty result leaves reqNameBefore null, so any full name counts as changed.
        if(!beforeDO.isEmpty())
        {
               reqNameBefore = (String)beforeDO.getFirstValue("AaaUser","FIRST_NAME");
        }
        // Support-rep custom fields and login creation follow.
        if (userType.equals("SDCrew")) 
        {
            // For "SDCrew" the form must be a TechnicianDefForm.
            TechnicianDefForm tForm = (TechnicianDefForm)form;
            provideLogin = tForm.getProvideLogin();
            logger.log(Level.FINEST, "provideLogin : {0}", provideLogin);
            // Technician fields go on the department link and global fields on the user id.
            Vector udfVector = ServiceDeskUtil.getInstance().getUserDefinedFields( "Technician_Fields",departmentID);
            if(udfVector.size() > 0)
            {
                editUserDO = ServiceDeskUtil.getInstance().insertUDFProps(form, editUserDO, deptuserID, udfVector, "Technician_Fields", false);
            }
            Vector globaludfVector = ServiceDeskUtil.getInstance().getUserDefinedFields( "GlobalSupportRep_Fields",scpConfigDeptID);
            if(globaludfVector.size() > 0)
            {
                editUserDO = ServiceDeskUtil.getInstance().insertUDFProps(form, editUserDO, new Long(userID), globaludfVector, "GlobalSupportRep_Fields", false);
            }
            
            // The role type is read and logged only.
            isAdmin = tForm.getRoleType();
            logger.log(Level.FINEST, "isAdmin : {0}", isAdmin);
            // provideLogin "on", any letter case, merges new account rows built from the form with
            // the given domain.
            if(provideLogin != null && provideLogin.equalsIgnoreCase("on"))
            {
                logger.log(Level.FINEST, "User DO available so far {0}", editUserDO);
                DataObject acctDO = setAccountInfo(userType, form, new Long(userID), userDomain);
                logger.log(Level.FINEST, "User account DO available {0}", acctDO);
                editUserDO.merge(acctDO);
                logger.log(Level.FINEST, "Merged User DO {0}", editUserDO);
            }
        }
        // Contacts get a login rename, login creation when missing, custom fields and the
        // technician-row check.
        if (userType.equals("SDUser")) 
        {
            // A non-blank user name renames the existing login through resetLoginName, saved right
            // away.
            if(userName != null && !userName.trim().equals(""))
            {
                // resetLoginName changes the login name only when it differs from the stored one.
                resetLoginName(form);
            }
            // A contact without a login gets one, with no domain, plus guest roles on the
            // department link.
            if(!editUserDO.containsTable("AaaLogin"))
            {
                if(userName != null && !userName.trim().equals(""))
                {
                    logger.log(Level.FINEST, "User DO available so far {0}", editUserDO);
                    DataObject acctDO = setAccountInfo(userType, form, new Long(userID), "");
                    DataObject depDO = ServiceDeskUtil.getInstance().associateGuestRoles(deptuserID);
                    logger.log(Level.FINEST, "User account DO available {0}", acctDO);
                    editUserDO.merge(acctDO);
                    editUserDO.merge(depDO);
                    logger.log(Level.FINEST, "Merged User DO {0}", editUserDO);
                }
            }
            // Contact custom fields go on the department link and global ones on the user id.
            Vector udfVector = ServiceDeskUtil.getInstance().getUserDefinedFields( "Requester_Fields",departmentID);
            if(udfVector.size() > 0)
            {
                editUserDO = ServiceDeskUtil.getInstance().insertUDFProps(form, editUserDO, deptuserID, udfVector, "Requester_Fields", false);
            }
            Vector globaludfVector = ServiceDeskUtil.getInstance().getUserDefinedFields( "GlobalContact_Fields",scpConfigDeptID);
            if(globaludfVector.size() > 0)
            {
                editUserDO = ServiceDeskUtil.getInstance().insertUDFProps(form, editUserDO, new Long(userID), globaludfVector, "GlobalContact_Fields", false);
            }
            
            // drop the technician record when the user is no support rep in any other department
            if(editUserDO.containsTable("HelpDeskCrew"))
            {
                // Looks in editUserDO for a link in another department where the user is a
                // SupportRep.
                Criteria crit = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), departmentID, QueryConstants.NOT_EQUAL);
                crit = crit.and(new Criteria(Column.getColumn("DepartmentUser", "USERTYPE"), "SupportRep", QueryConstants.EQUAL));
                // getRow returns null when no such link is loaded.
                Row deptUserRow = editUserDO.getRow("DepartmentUser", crit);
                // With no such link the contact loses the HelpDeskCrew row, deleted directly in
                // the database.
                if(deptUserRow == null)
                {
                    // The delete is immediate and does not wait for the update of editUserDO.
                    DataAccess.delete("HelpDeskCrew", new Criteria(Column.getColumn("HelpDeskCrew", "TECHNICIANID"), new Long(userID), QueryConstants.EQUAL));
                }
            }
        }
        logger.log(Level.FINEST, "The user DO after setting page values is {0}", editUserDO);
        // Saves every edit collected in editUserDO.
        DataObject updtDO = ResourcesUtil.getInstance().update(editUserDO);
        // For a contact with a pre-existing link, an "Update" index entry is recorded and, when
        // the name changed, each work order the user requested is queued for reindexing under its
        // own department.
        if(userType.equals("SDUser") && updateIndexDetails == true)
        {
            ServiceDeskUtil.getInstance().enterIndexDetails("Requester", "Contact", "Update", new Long(userID), departmentID);
            // reqNameBefore is the stored name read before the save, so the comparison detects a
            // rename.
            if(!fullName.equals(reqNameBefore))
            {
                Criteria critWO = new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), new Long(userID), QueryConstants.EQUAL);
                DataObject woReqDO = ResourcesUtil.getInstance().getPersistenceRemote().get("WorkOrder", critWO);
                if(woReqDO != null && !woReqDO.isEmpty())
                {
                    Iterator woIT = woReqDO.getRows("WorkOrder");
                    while (woIT.hasNext()) {
                        Row row = (Row) woIT.next();
                        Long woID = (Long) row.get("WORKORDERID");
                        // departmentID is overwritten per work order; the "Add" index call below
                        // runs only when updateIndexDetails is false, so it never sees these
                        // values.
                        departmentID = (Long) row.get("DEPARTMENTID");
                        ServiceDeskUtil.getInstance().enterIndexDetailsQueue("Active", "WorkOrder", "Request", "Update", woID, departmentID);
                    }
                }
            }
        }
        else if(userType.equals("SDCrew") && updateIndexDetails == true)
        {
            // For a support rep with a pre-existing link, a rename reindexes the work orders the
            // user owns according to WorkOrderStates.
            if(!fullName.equals(reqNameBefore))
            {
                // Owned work orders come from WorkOrderStates by OWNERID.
                Criteria critWO = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), new Long(userID), QueryConstants.EQUAL);
                DataObject woReqDO = ResourcesUtil.getInstance().getPersistenceRemote().get("WorkOrderStates", critWO);
                if(woReqDO != null && !woReqDO.isEmpty())
                {
                    Iterator woIT = woReqDO.getRows("WorkOrderStates");
                    while (woIT.hasNext()) {
                        Row row = (Row) woIT.next();
                        Long woID = (Long) row.get("WORKORDERID");
                        Criteria critDeptWO = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, QueryConstants.EQUAL);
                        // Each work order's department is read from WorkOrder for its queue entry.
                        departmentID = (Long)DBUtilities.getInstance().getResultObject("WorkOrder", critDeptWO, "DEPARTMENTID");
                        ServiceDeskUtil.getInstance().enterIndexDetailsQueue("Active", "WorkOrder", "Request", "Update", woID, departmentID);
                    }
                }
            }
        }
        // A contact linked to this department for the first time gets an "Add" index entry.
        if(userType.equals("SDUser") && updateIndexDetails == false)
        {
            ServiceDeskUtil.getInstance().enterIndexDetails("Requester", "Contact", "Add", new Long(userID), departmentID);
        }
        // Contacts get a system log entry; operation 2 makes logContactDetails word it as
        // "updated".
        if("SDUser".equals(userType)){
            logContactDetails(updateDetails,2);	 
        } 
        logger.exiting("UserAdminUtil","saveUserDetails",updtDO);
        return updtDO;
    }
	
   
    /**
     * Lists departments that are not deleted as CommonListForm entries with id and "name,
     * location" labels, ordered by AlphabeticSortImpl.
     */
    public ArrayList populateDepartment() throws Exception {
        logger.entering("UserAction", "populateDepartment");
    	Criteria c1 = null;
    	SelectQueryImpl sql = new SelectQueryImpl(new Table("DepartmentDefinition"));
    	sql.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
    	SortColumn sc = new SortColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"), true);
        sql.addSortColumn(sc);
        // Only rows with ISDELETED false are fetched, sorted by name in the query.
        Criteria c = new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL);
        sql.setCriteria(c);
    	DataObject dO1 = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
        Iterator deptNames = dO1.getRows("DepartmentDefinition");
        logger.log(Level.INFO, "Departments are {0} ", deptNames);
        // Rows are keyed by department name, so a later row with the same name replaces an earlier
        // one and only one entry per name survives.
        Hashtable deptRows = new Hashtable();
        while(deptNames.hasNext()) {
            Row row = (Row)deptNames.next();
            String deptName = (String)row.get("DEPTNAME");
            deptRows.put(deptName, row);     
        }
        // The TreeMap re-sorts the names with AlphabeticSortImpl, since Hashtable keys come out in
        // no set order.
        TreeMap tm = new TreeMap(new AlphabeticSortImpl());
        Enumeration depEnum = deptRows.keys();
        while (depEnum.hasMoreElements()) {

            String key = (String) depEnum.nextElement();
            // Each name keeps its DepartmentDefinition row for building the entry.
            tm.put(key,deptRows.get(key));
        }
        Collection rowCol =tm.values();
        Iterator it=rowCol.iterator();
        ArrayList arrList=new ArrayList();
        while(it.hasNext()){
        	Row row=(Row)it.next();
        	// DEPTID and LOCATIONID are read as Integer here.
        	Integer deptID = (Integer)row.get("DEPTID");
        	String deptName = (String)row.get("DEPTNAME");
	        Integer deptLoc = (Integer)row.get("LOCATIONID");
	        
	        CommonListForm f = new CommonListForm();
	        f.setId(deptID.toString());
	        // A department with a location gets "name, location", for example "Sales, North";
	        // without one just the name.
	        if(deptLoc!=null){
	        	Criteria locCrit = new Criteria(Column.getColumn("LocationDefinition", "LOCATIONID"),deptLoc,QueryConstants.EQUAL);
	        	String locName = (String)DBUtilities.getInstance().getResultObject("LocationDefinition",locCrit,"LOCATIONNAME");
	        	// The location name is looked up per department; a missing location row gives the
	        	// text "null".
	        	f.setName(deptName+", "+locName);
	        }else{
	        	f.setName(deptName);
	        }
        	arrList.add(f);
        }     
        logger.exiting("UserAction", "populateDepartment", arrList);
    	return arrList;
    }
    
    /**
     * Counts users that are ACTIVE and have a HelpDeskCrew row with telephony enabled.
     */
    public int getCTITechnicianCount() throws Exception
    {
        logger.entering("UserAdminUtil", "getCTITechnicianCount");
        Table tb = new Table("AaaUser");
        SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
        Column col = null;
        String[] baseTableColumns1 = {"USER_ID"};
        String[] referencedTableColumns1 = {"USERID"};
        // Inner joins keep only users with both an SDUser and a HelpDeskCrew row.
        Join join1 = new Join("AaaUser", "SDUser", baseTableColumns1, referencedTableColumns1, Join.INNER_JOIN);
        sqImpl.addJoin(join1);
        String[] baseTableColumns2 = {"USERID"};
        String[] referencedTableColumns2 = {"TECHNICIANID"};
        Join join2 = new Join("SDUser", "HelpDeskCrew", baseTableColumns2, referencedTableColumns2, Join.INNER_JOIN);
        sqImpl.addJoin(join2);
        col = Column.getColumn("AaaUser","USER_ID","USER_ID");
        sqImpl.addSelectColumn(col);
        // Both conditions must hold: ACTIVE status and ENABLETELEPHONY true.
        Criteria crit2 = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
        crit2 = crit2.and(new Criteria(Column.getColumn("HelpDeskCrew", "ENABLETELEPHONY"), Boolean.TRUE, QueryConstants.EQUAL));
        sqImpl.setCriteria(crit2);
        
        DataObject techDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);
        // The count is the number of AaaUser rows in the result.
        int techCount = techDO.size("AaaUser");
		logger.log(Level.INFO, "UserAdminUtil : getCTITechnicianCount : {0}", new Integer(techCount));
		logger.exiting("UserAdminUtil", "getCTITechnicianCount", new Integer(techCount));
        return techCount;
    }
    
    
    /**
     * Counts ACTIVE users that have a login and a DepartmentUser link of type SupportRep.
     */
    public int getTechnicianCount() throws Exception
    {
        logger.entering("UserAdminUtil", "getTechnicianCount");
        
        // Starting from AaaLogin limits the count to users with a login.
        SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("AaaLogin"));
        sqImpl.addJoin(new Join("AaaLogin", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
        // The inner join to DepartmentUser lets the USERTYPE condition apply to any department of
        // the user.
        sqImpl.addJoin(new Join("SDUser", "DepartmentUser", new String[]{"USERID"}, new String[]{"USERID"}, Join.INNER_JOIN));
        sqImpl.addSelectColumn(Column.getColumn("SDUser", "USERID"));
        // Only ACTIVE users with a SupportRep link are kept.
        Criteria crit = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("DepartmentUser", "USERTYPE"), "SupportRep", QueryConstants.EQUAL));
        sqImpl.setCriteria(crit);
        
        DataObject techDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);
        // The count is the number of SDUser rows in the result.
        int techCount = techDO.size("SDUser");
		logger.log(Level.INFO, "UserAdminUtil : getTechnicianCount : {0}", new Integer(techCount));
		logger.exiting("UserAdminUtil", "getTechnicianCount", new Integer(techCount));
        return techCount;
    }
    
    /**
     * Sets every String property of the form to null and every Boolean property to false
     */
    public void resetFormToNull(Object f)
    {
        // Every public method of the form's class is checked, including inherited ones.
        Method[] m= f.getClass().getMethods();
        for(int i=0;i<m.length;i++){
            Method c=m[i];
            String methodName=c.getName();
            try{
                // Only setters are invoked; other methods are logged at FINE and skipped.
                if(methodName.startsWith("set"))
                { 
                    Class[] paramTypes=c.getParameterTypes();
                    // A setter taking one java.lang.String is called with null.
                    if(paramTypes.length==1 && paramTypes[0].getName().equals("java.lang.String"))
                    {
                        logger.log(Level.INFO,"setting "+methodName+" to null");
                        c.invoke(f, new Object[]{null});
                    }
                    else if(paramTypes.length==1 && paramTypes[0].getName().equals("java.lang.Boolean"))
                    {
                        // A setter taking one boxed java.lang.Boolean is called with false;
                        // primitive boolean setters report "boolean" as their type name and are
                        // left alone.
                        logger.log(Level.INFO,"setting "+methodName+" to false");
                        c.invoke(f, false);
                    }
                }
                else
                {
                    logger.log(Level.FINE,"MethodName : "+methodName);
                }
            }
            catch(Exception iae){
                // A failing setter is logged and the loop continues with the next method.
                logger.log(Level.SEVERE, "Exception occured while calling "+f.getClass().getName()+" method "+methodName ,iae);
            }
        }
    }//end resetFormToNull()
    
        /**
     * set the string attributes to null and the cost to "0";
     * @param f
     */
    public void setFormValuesNull(RequesterDefForm f)
    {
        // Clears the listed form fields one by one.
        f.setFullName(null); 
        f.setEmployeeID(null); 
        f.setDescription(null); 
        f.setTitle(null); 
        f.setEmail(null);
        f.setPhone(null);
        f.setMobile(null);
        f.setDeptName(null); 
        f.setJobTitle(null); 
        f.setSmsID(null);
        f.setTimeZone(null); 
        f.setLanguage(null); 
        f.setUserName(null); 
        f.setUserPwd(null);
        f.setConfirmUserPwd(null); 
        f.setUserID(null);
        f.setMailAccessDetails(null);
        // cost is set to "0", the only value here that is not null.
        f.setCost("0");
		// UDF fields 1 to 10 of the form are cleared.
		f.setUdfName1(null); 
        f.setUdfName2(null); 
        f.setUdfName3(null); 
        f.setUdfName4(null); 
        f.setUdfName5(null); 
        f.setUdfName6(null); 
        f.setUdfName7(null);
        f.setUdfName8(null);
        f.setUdfName9(null);
        f.setUdfName10(null);
    }
    /**
     * Uses the present department from ServiceDeskUtil.
     */
    public DataObject getUserDO(Long userID,String ...varArg) throws Exception {
    	// The current department scopes the lookup by contact detail and the Requester status
    	// read.
    	Long deptId = ServiceDeskUtil.getInstance().getPresentDepartmentID();
    	return getUserDO(userID,deptId,varArg);
    }
    /**
     * Loads the SDUser personality data of a user, appends its ADUser rows, and, when the user has
     * a customer, adds in-memory AaaOrganization, Customer_Requester and Requester rows. The
     * Requester status is read from the link in deptId, or from the user's first link.
     */
    public DataObject getUserDO(Long userID,Long deptId,String ...varArg) throws Exception {
         // With a null userID, varArg must hold at least two entries: a key "ph", "email" or
         // "mobile" and the value to match.
         if(userID==null && varArg!=null){
        	String contactInfo = "";
        	// The key picks the contact column: "ph" is LANDLINE, "email" is EMAILID, "mobile" is
        	// MOBILE; any other key leaves userID null.
        	if("ph".equals(varArg[0])){
        		contactInfo = "LANDLINE";
        	}else if("email".equals(varArg[0])){
        		contactInfo = "EMAILID";
        	}else if("mobile".equals(varArg[0])){
        		contactInfo = "MOBILE";
        	}
        	// The value is matched exactly in that column, and only among Contact links in deptId.
        	if(!"".equals(contactInfo)){
	        	Criteria crit = new Criteria(Column.getColumn("AaaContactInfo", contactInfo), varArg[1], QueryConstants.EQUAL);
	        	crit = crit.and(new Criteria(Column.getColumn("DepartmentUser", "USERTYPE"), "Contact", QueryConstants.EQUAL));
				crit = crit.and(new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), deptId, QueryConstants.EQUAL));
	        	
	        	// The query walks from contact info to its user link and then to the department
	        	// link.
	        	SelectQueryImpl sqi = new SelectQueryImpl(new Table("AaaContactInfo"));
	        	Join  join1 = new Join("AaaContactInfo", "AaaUserContactInfo", new String[] {"CONTACTINFO_ID"}, new String[] {"CONTACTINFO_ID"}, Join.INNER_JOIN);
	        	sqi.addJoin(join1);
	        	join1 = new Join("AaaUserContactInfo", "DepartmentUser", new String[] {"USER_ID"}, new String[] {"USERID"}, Join.INNER_JOIN);
	        	sqi.addJoin(join1);
	        	sqi.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
	        	sqi.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
	        	sqi.setCriteria(crit);
	        	DataObject phEmailDObj = DataAccess.get(sqi);
	        	// getValue with a null criterion returns USER_ID of the first matching row, or
	        	// null when nothing matched.
	        	userID = (Long)phEmailDObj.getValue("AaaUserContactInfo","USER_ID",(Criteria)null);
        	}
         }
         //Fetching the SDUser personality data for the selected user, plus its ADUser rows
    	  Row userRow = new Row("AaaUser");
          // The found or given user id keys the personality fetch.
          userRow.set("USER_ID", userID);
          DataObject userDO = ResourcesUtil.getInstance().getPersistenceRemote().getForPersonality("SDUser", userRow);
          
          // ADUser rows are fetched separately and appended, since they are not part of the
          // personality data.
          Criteria crit = new Criteria(Column.getColumn("ADUser", "USERID"), userID, QueryConstants.EQUAL);
	      SelectQueryImpl sqi = new SelectQueryImpl(new Table("ADUser"));
	      sqi.addSelectColumn(Column.getColumn("ADUser", "*"));
	      sqi.setCriteria(crit);
	      DataObject adUserDobj = ResourcesUtil.getInstance().getPersistenceRemote().get(sqi);
	      userDO.append(adUserDobj);
	      
          // The customer of the user is looked up; new Long(userID) requires userID to be
          // non-null.
          Hashtable customerDetails = CustomersUtil.getInstance().getCustomerNameForRequester(new Long(userID));
        	 Long customerID = (Long)customerDetails.get("CustomerID");
        	 String customerName = (String)customerDetails.get("CustomerName");
        	 // Account rows are added only for users with a customer; they are built in memory and
        	 // never persisted by this method.
        	 if(customerID!=null) {
        		 Row aaaRow = new Row("AaaOrganization");
            	 aaaRow.set("ORG_ID", new Long(customerID));
            	 aaaRow.set("NAME", customerName);
            	 // CREATEDTIME of the in-memory organization row is set to the current time, not
            	 // read from storage.
            	 aaaRow.set("CREATEDTIME", new Long(System.currentTimeMillis()));
            	 userDO.addRow(aaaRow);
            	 
            	 // The link row mirrors the stored customer link so callers find it in the same
            	 // DataObject.
            	 Row custReqRow = new Row("Customer_Requester");
            	 custReqRow.set("REQUESTER_ID", new Long(userID));//No I18N
            	 custReqRow.set("CUSTOMER_ID", new Long(customerID));//No I18N
            	 userDO.addRow(custReqRow);
		    
	    	/*
	    	 *  Fetching the user status from the Requester table for the selected user id
	    	 */
			  
			        Criteria crit1 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), userID, QueryConstants.EQUAL); 
				// Looks for the user's link in deptId among the loaded DepartmentUser rows.
				Criteria crit2 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), deptId, QueryConstants.EQUAL);  
			        Criteria crit3=crit1.and(crit2);							
				// getRow returns null when the user has no link in deptId.
				Row departmentUser=userDO.getRow("DepartmentUser", crit3);
				 String UserStatus = "";
				 Long dep_userid;
				//Get the user status by Department ID based
				if(departmentUser!=null){
				   // The link id keys the Requester row whose USERSTATUS is read.
				   dep_userid=(Long)departmentUser.get("DEPARTMENTUSERID");
				
				   Criteria c1 = new Criteria(Column.getColumn("Requester","DEPARTMENTUSERID"), dep_userid, QueryConstants.EQUAL);  
	               UserStatus = (String) DBUtilities.getInstance().getResultObject("Requester",c1,"USERSTATUS");
				}else{ //otherwise take the first department the user belongs to
				
				     // Without a link in deptId, the first link of the user is used; the user must
				     // then have at least one DepartmentUser row.
				     Criteria crit_1 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), userID, QueryConstants.EQUAL); 
				     // The first row returned by the iterator supplies the department link.
				     departmentUser=(Row)(userDO.getRows("DepartmentUser", crit_1)).next();					
				
				       dep_userid=(Long)departmentUser.get("DEPARTMENTUSERID");
					Criteria c1 = new Criteria(Column.getColumn("Requester","DEPARTMENTUSERID"), dep_userid, QueryConstants.EQUAL);  
	                UserStatus = (String) DBUtilities.getInstance().getResultObject("Requester",c1,"USERSTATUS");
				}
				
				 // The in-memory Requester row carries the status read from storage for whichever
				 // link was chosen.
				 Row req_Row = new Row("Requester");
				 req_Row.set("DEPARTMENTUSERID", dep_userid);
				 req_Row.set("USERSTATUS", UserStatus);
	    		 userDO.addRow(req_Row);
        	 }
	  			 
	  return userDO;
    }
    /**
     * Delegates to AdminSelectQueryUtil, with "UNAPPROVE" as extra parameter when any vararg is
     * given and an array holding null otherwise.
     */
    public SelectQuery getContactselectQuery(Criteria crit, String status,String mode,String...varArg) throws Exception{
    	String additionalParam = null;
		// Only the presence of varArgs matters, not their values.
		if(varArg!=null && varArg.length>0 ){
			additionalParam = "UNAPPROVE";
		}
    	// The extra parameter always goes in a one-element array.
    	SelectQuery sq = AdminSelectQueryUtil.getInstance().getUserSelectQuery(crit,status,mode,new String[]{additionalParam});
    	return sq;
    }
    
    /**
     * Turns a user's DataObject into JSON; key names are camelCase when varArgs[0] is "app" and
     * snake_case otherwise. The DataObject must use the table aliases "aaauser", "sduser",
     * "ucinfo", "org" and "dep_user", as from the contact select query. Missing values become "".
     */
    public JSONObject getContactJson(Long contactID, DataObject userDO,String mode,Long userID,Long departmentID,String...varArgs)throws Exception{
    	boolean isFromApp = false;
    	// Only the first vararg is checked, for the exact value "app".
    	if(varArgs!=null && varArgs.length>0){
    		String arg1 = varArgs[0];
    		if("app".equals(arg1)){
    			isFromApp = true; 
    		}
    	}
    	// An empty or null DataObject yields an empty JSON object.
    	JSONObject json = new JSONObject();  
    	// emptyStr is the value written for every missing text field.
    	String emptyStr = "";	
    	if(userDO!=null && !userDO.isEmpty()){
    		json.put("id", contactID.toString());
    		// Name and description come from the "aaauser" alias.
    		if (userDO.containsTable("aaauser")) {
    			if(isFromApp){
    				json.put("contactName",(String) userDO.getFirstValue("aaauser", "FIRST_NAME"));
    			}else{
    				json.put("contact_name", (String) userDO.getFirstValue("aaauser", "FIRST_NAME"));
    			}
    			String desc = (String) userDO.getFirstValue("aaauser", "DESCRIPTION");
    			json.put("description", (desc!=null)?desc:emptyStr);
    		}  
    		// Status, job title and alternate email come from the "sduser" alias; status is
    		// written even when null.
    		if (userDO.containsTable("sduser")) {
				Row sdRow = userDO.getRow("sduser");
				String empID = (String)sdRow.get("EMPLOYEEID");
				String job = (String)sdRow.get("JOBTITLE");
				String secondEmail = (String)sdRow.get("SECONDEMAILID");
				String contactStatus = (String) sdRow.get("STATUS");
				json.put("status",contactStatus);
				if(isFromApp){
					json.put("jobTitle",job!=null?job:emptyStr);
					json.put("alternateEmail",secondEmail!=null?secondEmail:emptyStr);
				}else{
					json.put("job_title",job!=null?job:emptyStr);
					json.put("alternate_email",secondEmail!=null?secondEmail:emptyStr);
				}
			}
    		// Email, phone and mobile come from the "ucinfo" alias.
    		if (userDO.containsTable("ucinfo")) {
    			Row contactInfoRow =  userDO.getRow("ucinfo");
				String emailID = (String) contactInfoRow.get("EMAILID");
				String ph = (String) contactInfoRow.get("LANDLINE");
				String mob = (String) contactInfoRow.get("MOBILE");
				
				json.put("email",(emailID!=null)?emailID:emptyStr);
				json.put("phone",(ph!=null)?ph:emptyStr);
				json.put("mobile",(mob!=null)?mob:emptyStr);
			}
    		Long custID=null;
    		String customer = null;
    		String loginName = null;
    		String scrName = null;
    		// Account id and name come from the "org" alias when present.
    		if (userDO.containsTable("org")) {
    			Row custRow =  userDO.getRow("org");
				custID = (Long) custRow.get("ORG_ID");
     			customer = (String) custRow.get("NAME");
     			
			}
    		// A missing account id is written as "".
    		if(isFromApp){
	    		json.put("accountID",(custID!=null)?custID:emptyStr);
			}else{
				json.put("account_id",(custID!=null)?custID:emptyStr);
			}
    		json.put("account",(customer!=null)?customer:emptyStr);	
    		// Login name and Twitter screen name are read when those tables are present.
    		if(userDO.containsTable("AaaLogin")) {
				Row loginRow = userDO.getRow("AaaLogin");
				loginName = (String) loginRow.get("NAME");
			}
    		// getFirstRow takes the first Twitter row if several are loaded.
    		if(userDO.containsTable("TwitterUser")) {
				Row twtRow = userDO.getFirstRow("TwitterUser");
				scrName = (String) twtRow.get("SCREENNAME");
			}
    		if(isFromApp){
	    		json.put("twitterHandle",(scrName!=null)?scrName:emptyStr);
				json.put("loginName",(loginName!=null)?loginName:emptyStr); 
			}else{
				json.put("twitter_handle",(scrName!=null)?scrName:emptyStr);
				json.put("login_name",(loginName!=null)?loginName:emptyStr);
			}
			Long dep_user_id = null;
			// With exactly one department link, that link's department replaces the departmentID
			// argument.
			if(userDO.size("dep_user")==1){
				departmentID = (Long) userDO.getRow("dep_user").get("DEPARTMENTID");
			}
			
			// The criterion finds the link in the chosen department.
			Criteria crit1 = new Criteria(Column.getColumn("dep_user", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
			// A non-null departmentID needs a link for that department in the DataObject, since
			// the row is used without a null check.
			if(departmentID!=null) {
				Row dep_user_row = userDO.getRow("dep_user",crit1);
				dep_user_id = (Long) dep_user_row.get("DEPARTMENTUSERID");
			}
			
			String businessUnits = null;
			String deptName = null;
			//Adding the requester fields, and without a department the business units, to the JSONObject.
			if(departmentID!=null){
				// With a department, only that link's custom fields are added to the JSON.
				Row rfRow = null;
				crit1 = new Criteria(Column.getColumn("Requester_Fields", "DEPARTMENTUSERID"), dep_user_id, QueryConstants.EQUAL);
				rfRow = userDO.containsTable("Requester_Fields") ? (Row)userDO.getRow("Requester_Fields",crit1):null;
				json = ServiceDeskUtil.getInstance().getUDFVaulesInJson(rfRow, json, "Requester_Fields"/*table*/, userID/*modRecord*/, departmentID, "aliasName");
			}else{
				// Without a department, every link adds its department name to a comma-separated
				// list, for example "HR,Sales", and its custom fields to the JSON.
				Iterator it = userDO.getRows("dep_user");
				while(it.hasNext()){
					Row r = (Row) it.next();
					dep_user_id = (Long)r.get("DEPARTMENTUSERID");
					departmentID = (Long)r.get("DEPARTMENTID");
					deptName=ServiceDeskUtil.getInstance().getDepartmentName(departmentID);
					// The first name starts the list and later names are appended after a comma.
					businessUnits = (businessUnits!=null)?(businessUnits+","+deptName):deptName;
					
					Row rfRow = null;
					crit1 = new Criteria(Column.getColumn("Requester_Fields", "DEPARTMENTUSERID"), dep_user_id, QueryConstants.EQUAL);
					rfRow = userDO.containsTable("Requester_Fields") ? (Row)userDO.getRow("Requester_Fields",crit1):null;
					json = ServiceDeskUtil.getInstance().getUDFVaulesInJson(rfRow, json,"Requester_Fields"/*table*/, userID/*modRecord*/, departmentID, "aliasName");
				}
				
				// The business-unit list is written only in the branch without a department.
				if(isFromApp){
					json.put("businessUnits",(businessUnits!=null)?businessUnits:emptyStr);
				}else{
					json.put("business_units",(businessUnits!=null)?businessUnits:emptyStr);
				}
			}
			
			// Global contact fields are taken from the first GlobalContact_Fields row and read
			// under the SCP config department.
			Row gfRow = userDO.containsTable("GlobalContact_Fields") ? userDO.getRow("GlobalContact_Fields"):null;
			json = ServiceDeskUtil.getInstance().getUDFVaulesInJson(gfRow, json,"GlobalContact_Fields"/*table*/, userID/*modRecord*/, ServiceDeskUtil.getInstance().getSCPConfigDeptID(), "aliasName");
		}
		
    	return  json;
    }
    
    /**
     * Renames the user's login to the form's user name when the stored name differs.
     */
    public void resetLoginName(RequesterDefForm form) throws Exception{
    	String userName = form.getUserName();
    	String userID = form.getUserID();
    	Row r_login = new Row("AaaLogin");
	    r_login.set("USER_ID", userID);
	    // userID is the form's String value, compared against USER_ID as given.
	    Criteria cc1 = new Criteria(Column.getColumn("AaaLogin","USER_ID"), userID , QueryConstants.EQUAL);
	    // The NAME criterion skips users whose login already has this name, so no update runs when
	    // nothing changes.
	    Criteria cc2 = new Criteria(Column.getColumn("AaaLogin","NAME"),userName , QueryConstants.NOT_EQUAL);
	    Criteria criteria= cc1.and(cc2);
	    // An empty result means either no login or an unchanged name.
	    DataObject loginState = ResourcesUtil.getInstance().getPersistenceRemote().get("AaaLogin",criteria);
	    // Only the first matching login row is renamed.
	    if(!loginState.isEmpty()){
	    	  Row reset = loginState.getRow("AaaLogin");
              reset.set("NAME",userName); 
              loginState.updateRow(reset);
              // The rename is saved straight away, outside any later update of the caller.
              DataObject dofind = ResourcesUtil.getInstance().getPersistenceRemote().update(loginState);
              Row testRow = dofind.getRow("AaaLogin");
		      String test = (String) testRow.getOriginalValue("NAME");
		      logger.log(Level.INFO, "The username {0} has been updated successfully updated in the login page",userName);
	     }
	    
    	
    }

	public void logContactDetails(ArrayList delContDetails, int operation) throws Exception {
		StringBuilder delBuf = new StringBuilder();
		// Every operation except 3 is worded as an update.
		String action = "updated" ;
		// operation 3 is a delete
		if(operation == 3) {
			// Only operation code 3 changes the wording.
			action = "deleted";
		}
		int len = delContDetails.size();
		// The header line is followed by one entry per map key.
		delBuf.append("Following Contact(s) " + action + ":<br/>");
		for(int i=0;i<len;i++) {
			HashMap map = (HashMap) delContDetails.get(i);
			Set keys =  map.keySet();
			Iterator j = keys.iterator();
			while(j.hasNext()) {
				// Keys must be Strings, otherwise the cast throws ClassCastException.
				String contID = (String) j.next();
				String contName =(String) map.get(contID);
				// Each entry starts with "#@" and ends with "<br/>".
				delBuf.append("#@Contact ID: <b>"+ contID + "</b>  Contact Name: <b>" + contName +"</b><br/>" );
			}
		}
		// The message goes to populateSystemLog under the Contact module.
		ServiceDeskUtil.getInstance().populateSystemLog("Contact","Contact",delBuf.toString(),"Not Defined",2,operation);
	}

	/**
	 * Returns the user id whose contact email equals the given value, or null when none matches.
	 */
	public Long getUserIdForEmail(String email) throws Exception{
		SelectQuery sq = new SelectQueryImpl(new Table("AaaContactInfo"));
		String[] joinCol1 = {"CONTACTINFO_ID"}; String[] joinCol2 = {"CONTACTINFO_ID"};
		Join join1 = new Join("AaaContactInfo", "AaaUserContactInfo",joinCol1, joinCol2, Join.INNER_JOIN);
		sq.addJoin(join1);
		String[] joinCol3 = {"USER_ID"}; String[] joinCol4 = {"USER_ID"};
		Join join2 = new Join("AaaUserContactInfo", "AaaUser",joinCol3, joinCol4, Join.INNER_JOIN);
		sq.addJoin(join2);
		sq.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
		sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
		// The match is exact; the add paths in this class store emails lower-cased, so a
		// mixed-case value only matches rows stored that way.
		Criteria crit = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), email, QueryConstants.EQUAL);
		sq.setCriteria(crit);
		DataObject dob = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
		// When several users share the email, the loop keeps going and the last one wins.
		Iterator it = dob.getRows("AaaContactInfo");
		Long userIdForEmail = null;
		// Each contact row leads to its link row and then to the AaaUser row within the same
		// result.
		while(it.hasNext()) {
			Row row = (Row)it.next();
			Long contactInfoID = (Long)row.get("CONTACTINFO_ID");
			Row aaaUserContactInfo = dob.getRow("AaaUserContactInfo", new Criteria(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"), contactInfoID, QueryConstants.EQUAL));
			// The link row supplies USER_ID for the AaaUser lookup.
			Long userId = (Long)aaaUserContactInfo.get("USER_ID");
			Row aaaUser = dob.getRow("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL));
			// The id is read from the AaaUser row rather than from the link row.
			userIdForEmail = (Long)aaaUser.get("USER_ID");
		}
		// null when the loop never ran.
		return userIdForEmail;
	}

	/**
	 * Swaps the argument order and uses mode "listview".
	 */
	public SelectQuery getSelectQuery(String viewName, Criteria crit,String fromModule,Long departmentID) throws Exception {
		return getSelectQuery(viewName, fromModule, crit, departmentID,"listview");
	}

	/**
	 * Builds the contact list query for a view: picks a base query, adds a view criterion chosen
	 * by the suffix of viewName, selects Requester and global contact custom fields, and limits
	 * the result to departmentID through the "dep_user" alias.
	 */
	public SelectQuery getSelectQuery(String viewName, String fromModule, Criteria crit, Long departmentID, String mode) throws Exception {
		SelectQuery sq = null;
		// The RequesterSearch global setting chooses between all users and contacts only.
		String userSearchFltr = ServiceDeskUtil.getInstance().getGlobalConfigValue("RequesterFeatures","RequesterSearch");
		// With a module given and the setting not "RequesterOnly", the base query covers all
		// users; otherwise it covers ACTIVE contacts in the given mode.
		if((fromModule!=null) && (userSearchFltr == null || !userSearchFltr.equals("RequesterOnly") )){
			if (userSearchFltr != null && userSearchFltr.equals("RequesterOnly")) {
			} else {
				sq = AdminSelectQueryUtil.getInstance().getAllUserSelectQuery(crit);
			}
		}else {
			sq = AdminSelectQueryUtil.getInstance().getUserSelectQuery(crit,"ACTIVE",mode);
		}
		Criteria viewCrit = null;

		// The recent view keeps users created in the last 60 days; the lenient Calendar rolls the
		// day back across month and year boundaries.
		if(viewName!=null && viewName.endsWith("Recent_Contacts")) {
			Calendar cal = Calendar.getInstance(Locale.US);
			// For example, 60 days subtracted from the 10th of a month lands in the second month
			// before it.
			cal.set(Calendar.DATE,cal.get(Calendar.DATE) - 60);
			long time1 = cal.getTimeInMillis();
			logger.log(Level.INFO,"Date : " +cal.getTime());
			// Only users with CREATEDTIME strictly after that moment are kept.
			viewCrit = new Criteria(Column.getColumn("aaauser", "CREATEDTIME"), new Long(time1), QueryConstants.GREATER_THAN);
	    }
		if(viewName!=null && viewName.endsWith("Contacts_Without_Account")) {
			// The no-account view keeps rows whose "custreq" CUSTOMER_ID is null.
			viewCrit = new Criteria(Column.getColumn("custreq","CUSTOMER_ID"),null,QueryConstants.EQUAL);
		}
		// The base query already joins each contact's Requester row.
		if(viewName != null && (viewName.endsWith("Primary_Contacts"))){
			// The primary contacts view keeps Requester rows with USERSTATUS "Manager".
			viewCrit = new Criteria( Column.getColumn("Requester", "USERSTATUS"), "Manager", QueryConstants.EQUAL);
		}
		if(viewName != null && (viewName.endsWith("UnRegistered_Contacts"))){
			// The unregistered view replaces the base query with the UNAPPROVE query and keeps
			// users that have a ValidateRegisterList row.
			sq = AdminSelectQueryUtil.getInstance().getUserSelectQuery(crit,"UNAPPROVE",mode);
			String[] baseTableColumns1 = {"USERID"};
			String[] referencedTableColumns1 = {"USERID"};
			// The LEFT JOIN keeps users without a ValidateRegisterList row, so the null test
			// decides which side is shown.
			Join j1 = new Join("SDUser", "ValidateRegisterList", baseTableColumns1, referencedTableColumns1,"sduser","ValidateRegisterList", Join.LEFT_JOIN);
			sq.addJoin(j1);
			// A non-null USERID from the list marks a listed user.
			viewCrit = new Criteria( Column.getColumn("ValidateRegisterList", "USERID"), null, QueryConstants.NOT_EQUAL);
		}
		if(viewName != null && (viewName.endsWith("UnApproved_Contacts"))){
			// The unapproved view uses the same join and keeps users without a list row.
			sq = AdminSelectQueryUtil.getInstance().getUserSelectQuery(crit,"UNAPPROVE",mode);
			String[] baseTableColumns1 = {"USERID"};
			String[] referencedTableColumns1 = {"USERID"};
			Join j1 = new Join("SDUser", "ValidateRegisterList", baseTableColumns1, referencedTableColumns1,"sduser","ValidateRegisterList", Join.LEFT_JOIN);
			sq.addJoin(j1);
			// A null USERID from the LEFT JOIN marks a user that is not in the list.
			viewCrit = new Criteria( Column.getColumn("ValidateRegisterList", "USERID"), null, QueryConstants.EQUAL);
		}

		// custom views are named "<queryID>_MyView"
		if(viewName != null && viewName.endsWith("_MyView")) {
			// The view name starts with a numeric query id, for example "1234_MyView" gives 1234;
			// a non-numeric prefix throws NumberFormatException.
			Long queryID = Long.parseLong(viewName.substring(0,viewName.indexOf("_MyView")));
			SelectQuery sql = QueryUtil.getSelectQuery(queryID);
			logger.log(Level.INFO,"sql >>>>>>> "+ sql);
			logger.log(Level.INFO,"sql criteria >>>>>>> "+ sql.getCriteria());
			logger.log(Level.INFO,"sql joins >>>>>>> "+ sql.getJoins());
			// The custom view's criterion becomes the view criterion.
			viewCrit = sql.getCriteria();
			List joins1 = sql.getJoins();
			if(!joins1.isEmpty()) {
				for(int i=0;i<joins1.size();i++) {
					Join j1 = (Join)joins1.get(i);
					// Joins of the custom view are copied in; a join that cannot be added is
					// skipped without a log entry.
					try { sq.addJoin(j1); } catch(Exception ex) {}
				}
			}
		}
		if(viewCrit!=null){
			Criteria con_crit = sq.getCriteria();
			con_crit = (con_crit!=null)?con_crit.and(viewCrit):con_crit;
			sq.setCriteria(con_crit);
		}
		// All Requester_Fields columns are selected for the list.
		sq.addSelectColumn(Column.getColumn("Requester_Fields", "*"));
		// Global contact fields are each selected under a GLOBAL_-prefixed alias, starting with
		// USERID as GLOBALCONTACTUDF_ID.
		sq.addSelectColumn(Column.getColumn("GlobalContact_Fields", "USERID","GLOBALCONTACTUDF_ID"));

		sq.addSelectColumn(Column.getColumn("GlobalContact_Fields","UDF_CHAR1","GLOBAL_UDF_CHAR1"));
		sq.addSelectColumn(Column.getColumn("GlobalContact_Fields","UDF_CHAR2","GLOBAL_UDF_CHAR2"));
		sq.addSelectColumn(Column.getColumn("GlobalContact_Fields","UDF_CHAR3","GLOBAL_UDF_CHAR3"));
		sq.addSelectColumn(Column.getColumn("GlobalContact_Fields","UDF_CHAR4","GLOBAL_UDF_CHAR4"));
		sq.addSelectColumn(Column.getColumn("GlobalContact_Fields","UDF_CHAR5","GLOBAL_UDF_CHAR5"));
		sq.addSelectColumn(Column.getColumn("GlobalContact_Fields","UDF_CHAR6","GLOBAL_UDF_CHAR6"));
		sq.addSelectColumn(Column.getColumn("GlobalContact_Fields","UDF_CHAR7","GLOBAL_UDF_CHAR7"));
		sq.addSelectColumn(Column.getColumn("GlobalContact_Fields","UDF_CHAR8","GLOBAL_UDF_CHAR8"));
		sq.addSelectColumn(Column.getColumn("GlobalContact_Fields","UDF_CHAR9","GLOBAL_UDF_CHAR9"));
		sq.addSelectColumn(Column.getColumn("GlobalContact_Fields","UDF_CHAR10","GLOBAL_UDF_CHAR10"));
		sq.addSelectColumn(Column.getColumn("GlobalContact_Fields","UDF_CHAR11","GLOBAL_UDF_CHAR11"));
		sq.addSelectColumn(Column.getColumn("GlobalContact_Fields","UDF_CHAR12","GLOBAL_UDF_CHAR12"));
		
		// Four numeric global fields are selected the same way.
		sq.addSelectColumn(Column.getColumn("GlobalContact_Fields","UDF_LONG1","GLOBAL_UDF_LONG1"));		
		sq.addSelectColumn(Column.getColumn("GlobalContact_Fields","UDF_LONG2","GLOBAL_UDF_LONG2"));	
		sq.addSelectColumn(Column.getColumn("GlobalContact_Fields","UDF_LONG3","GLOBAL_UDF_LONG3"));	
		sq.addSelectColumn(Column.getColumn("GlobalContact_Fields","UDF_LONG4","GLOBAL_UDF_LONG4"));
		
	
		// Four date global fields are selected the same way.
		sq.addSelectColumn(Column.getColumn("GlobalContact_Fields","UDF_DATE1","GLOBAL_UDF_DATE1"));
		sq.addSelectColumn(Column.getColumn("GlobalContact_Fields","UDF_DATE2","GLOBAL_UDF_DATE2"));
		sq.addSelectColumn(Column.getColumn("GlobalContact_Fields","UDF_DATE3","GLOBAL_UDF_DATE3"));
		sq.addSelectColumn(Column.getColumn("GlobalContact_Fields","UDF_DATE4","GLOBAL_UDF_DATE4"));
		
		// RelationalAPI returns the modified form of the query; the department criterion is then
		// set on that copy.
		SelectQuery qry = (SelectQuery)RelationalAPI.getInstance().getModifiedQuery(sq);
		// "dep_user" is the department link alias of the base query.
		Criteria dep_crit = new Criteria( Column.getColumn("dep_user", "DEPARTMENTID"),departmentID, QueryConstants.EQUAL);
		Criteria c1 = sq.getCriteria();
		// The criterion of sq, including any view criterion, is combined with the department
		// condition; without one, the department condition stands alone.
		c1 = (c1!=null)?c1.and(dep_crit):dep_crit;
		qry.setCriteria(c1);
		logger.log(Level.INFO,"SelectQuery framed for fetching contact view : {0}", qry);
		return qry;
	}

	/**
	 * Builds a criterion on user ids for a contact search: search hits within the given
	 * departments, narrowed by an account name when one is given. When no hit, or no matching
	 * account, is found, the criterion falls back to USER_ID equal to -1.
	 */
	public Criteria getContactSearchCriteria(String searchText,Long[] departments, String accountName) throws Exception {
		Criteria c = null;
    	String[] modules = {"Contact"};
    	// SearchFiles.search returns hit ids per module; only the "Contact" list is used.
    	Hashtable hash = SearchFiles.search(searchText, modules, departments);
    	// A missing list leaves parentIDsSize at 0.
    	ArrayList parentIDs = (ArrayList)hash.get("Contact");
    	int parentIDsSize=0;
    	if(parentIDs!=null){
    		parentIDsSize=parentIDs.size();
    	}
    	boolean hasAccountName = false;
    	Long accID = null;
    	// A non-blank account name is resolved to its ORG_ID; an unknown name gives null.
    	if(accountName != null && !accountName.trim().equals("")){
    		hasAccountName = true;
    		Criteria accCrit = new Criteria(Column.getColumn("AaaOrganization", "NAME"),accountName,QueryConstants.EQUAL);
    		// accID stays null when the name matches no organization.
    		accID = (Long)DBUtilities.getInstance().getResultObject("AaaOrganization", accCrit, "ORG_ID");
    	}
    	// With hits and a known account, the hits are narrowed to contacts of the account and its
    	// sub-accounts.
    	if(parentIDsSize>0){
    		Long conAccID = accID;
    		Long[] newConArr=null;
    		if(conAccID != null){
		    	// getLongAccSubAccountArray gives the contact ids of the account and its
		    	// sub-accounts.
		    	Long[] conIDArray = ServiceDeskUtil.getInstance().getLongAccSubAccountArray(conAccID);
		    	int conIDArraylen = (conIDArray != null) ? conIDArray.length : 0;
		    	if(conIDArray != null && conIDArraylen > 0){
		    		// newConArr has one slot per account contact; slots whose contact is not a hit
		    		// stay null. For example account contacts [5, 6, 7] and hits [6] give [null,
		    		// 6, null].
		    		newConArr = new Long[conIDArraylen];
		    		for(int i=0;i<conIDArraylen;i++){
		    			for(int j=0;j<parentIDsSize;j++){
		    	    		// Ids are compared as parsed longs, so Long and String values in the
		    	    		// hit list both work.
		    	    		if(Long.parseLong(conIDArray[i].toString())==Long.parseLong(parentIDs.get(j).toString())){
		    	    			newConArr[i]=conIDArray[i];
		    	    		}
		    	    	}
		    		}
		    	}
		    	// Once created the array has at least one slot, so the IN branch is taken whenever
		    	// the account has contacts.
		    	int newConArrlen = (newConArr != null) ? newConArr.length : 0;
		    	if(newConArr!=null && newConArrlen>0){
		    		// The IN list holds the matching ids in the slots where they were found.
		    		c = new Criteria(Column.getColumn("aaauser", "USER_ID"), newConArr,QueryConstants.IN);
		    	}
		    	else{
		    		// An account with no contacts gives the -1 criterion.
		    		c = new Criteria(Column.getColumn("aaauser", "USER_ID"), -1, QueryConstants.EQUAL);
		    	}
    		}
    		else {
				// An account name that matched no account gives the -1 criterion.
				if (hasAccountName && (accID == null)) {
					c = new Criteria(Column.getColumn("aaauser", "USER_ID"), -1,
							QueryConstants.EQUAL);
				} else {
					// Without an account name all hits are used.
					c = new Criteria(Column.getColumn("aaauser", "USER_ID"),
							parentIDs.toArray(), QueryConstants.IN);
				}
			}
    	}
    	else{
    		// No hits gives the -1 criterion.
    		c = new Criteria(Column.getColumn("aaauser", "USER_ID"), -1, QueryConstants.EQUAL);
    	}
        // With no search text and a known account, the criterion is replaced by the account's
        // contact ids on the "sduser" alias.
        if(accID != null && searchText == null){
        	// The account and sub-account contact ids replace the search-based criterion.
        	Long[] contactIDArray = ServiceDeskUtil.getInstance().getLongAccSubAccountArray(accID);
        	if(contactIDArray != null && contactIDArray.length>0){
        		c = new Criteria(Column.getColumn("sduser", "USERID"), contactIDArray, QueryConstants.IN);
        	}
        	else{
        		c = new Criteria(Column.getColumn("sduser", "USERID"), -1, QueryConstants.EQUAL);
        	}
        }else if(hasAccountName && (accID==null)){
        	// An account name that matched no account overrides any search result with the -1
        	// criterion.
        	c = new Criteria(Column.getColumn("sduser", "USERID"), -1, QueryConstants.EQUAL);
        }
    	// The returned criterion is never null.
    	return c;
	}
}
