package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.customer.util.CustomersUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates users from a key/value map; addNewUser writes the user in three separate persistence
 * calls, each using ids from the one before.
 */
public class UserAdminUtil {

	private	static	Logger	logger	= Logger.getLogger(UserAdminUtil.class.getName());	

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
		logger.log(Level.INFO, "userType "+userType);
		// The default is written back into the map because the role helpers receive the same map.
		if(userType == null){
			userType = "Contact";
			userAddHash.put("userType", userType);
		}
		Long createdTime = (Long) userAddHash.get("createdTime");
		// One timestamp serves as both the AaaUser creation time and the AaaUserStatus update
		// time.
		if(createdTime == null){
			createdTime = new Long(System.currentTimeMillis());
			userAddHash.put("createdTime", createdTime);
		}	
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
		String loginName = (String) userAddHash.get("loginName");	
		logger.log(Level.INFO, "loginName "+loginName);
		String password = (String) userAddHash.get("password");
		
		/*
		 * Add Userdefined values to Scp admin User defined fields 
		 */
		
		HashMap globalUdfMap =(HashMap)userAddHash.get("globalUdfMap");
		HashMap udfMap =(HashMap) userAddHash.get("udfMap");
		Long scpConfigDeptID = ServiceDeskUtil.getInstance().getSCPConfigDeptID();
		logger.log(Level.INFO, "scpConfigDeptID : {0}", scpConfigDeptID);
		logger.log(Level.INFO, "udfFields :::::: : {0}", udfMap);
		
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
		
		// Only SupportRep reads the fromAD flags, so for other user types fromAD stays null and
		// the plain (non-directory) branches below always run.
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
		
		String alternateEmail = null;
		String twitterHandle = null;
		Long accountID = null;
		String isAdminContact = null;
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
		
		Row r_user_status = new Row("AaaUserStatus");
		// Each child row links to the user through the USER_ID read from the AaaUser row before it
		// is saved; all these rows go to the database in one add call.
		r_user_status.set("USER_ID", r_aaUser.get("USER_ID"));
		r_user_status.set("UPDATEDTIME", createdTime);
		dobj.addRow(r_user_status);

		Row r_sdUser = new Row("SDUser");		
		r_sdUser.set("USERID", r_aaUser.get("USER_ID"));
		r_sdUser.set("EMPLOYEEID", employeeID);
		// When fromAD is true, jofromAD, emfromAD, phfromAD and mobfromAD must be non-null, since
		// each is unboxed in a plain if.
		if(fromAD != null && fromAD)
		{
			if(fromAD != null && fromAD)
			{
		// A domain name with no DomainInfo row leaves DOMAIN_ID unset instead of failing.
		Long domainID=(Long)DBUtilities.getInstance().getResultObject("DomainInfo", new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"),userDomain,0),"DOMAINID");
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
		r_sdUser.set("STATUS", "ACTIVE");
		r_sdUser.set("SMSMAILID", smsID);
        // Stored lower-cased; a null alternate email stays null.
        r_sdUser.set("SECONDEMAILID", alternateEmail == null ? alternateEmail : alternateEmail.toLowerCase());
		dobj.addRow(r_sdUser);

// add twitter details		
		if (twitterHandle != null) {
			Row r_twt = new Row("TwitterUser");
			r_twt.set("USERID", r_aaUser.get("USER_ID"));
			r_twt.set("SCREENNAME", twitterHandle);
			dobj.addRow(r_twt);
		}

// add contact info details		
		Row r_contact = new Row("AaaContactInfo");
        // A null or blank email leaves EMAILID unset in both branches.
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
		dobj.addRow(r_contact);

		Row r_user_contact = new Row("AaaUserContactInfo");
		r_user_contact.set("USER_ID", r_aaUser.get("USER_ID"));
		// The contact row's CONTACTINFO_ID is read before saving, the same way as USER_ID above.
		r_user_contact.set("CONTACTINFO_ID", r_contact.get("CONTACTINFO_ID"));
		dobj.addRow(r_user_contact);

		//adding data to database
		ResourcesUtil.getInstance().getPersistenceRemote().add(dobj);
		
		//storing the user id after addition into DB
		Long userID = (Long) dobj.getFirstValue("AaaUser", "USER_ID");
		// The user id is taken from the saved DataObject, so the first add must finish before any
		// later row can use userID.
		logger.log(Level.INFO, "userID "+userID);

		DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
		
		// provideLogin is unboxed only when loginName is non-blank, so it may be null otherwise
		// but must be set when a login name is given.
		if(loginName != null && (!loginName.trim().equals("")) && provideLogin) {				
			DataObject acctDO = setAccountForUser(userAddHash, r_aaUser.get("USER_ID"));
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
			// Without a login, only the single departmentID gets a DepartmentUser row; with a
			// login, the role helpers add one row per assigned department.
			r_user_dept.set("DEPARTMENTID", departmentID);
			r_user_dept.set("USERTYPE", userType);		
			r_user_dept.set("USERID",userID);
			dobj1.addRow(r_user_dept);
			if(userType.equals("Contact")){
				// Only contacts get a search index entry here.
				ServiceDeskUtil.getInstance().enterIndexDetails("Requester", "Contact", "Add", userID, departmentID);
			}
		}		
		ResourcesUtil.getInstance().getPersistenceRemote().add(dobj1);
		
		DataObject dobj2 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
		
				
		// Turned off below when every assigned department role is a contact or account manager
		// role; it then blocks the HelpDeskCrew row and technician UDFs.
		boolean udfAdd = true;
		
		// no technician details are added when every assigned department role is a contact or account manager role
		if(roleType != null && "BURole".equals(roleType) && deptIDs != null){
			// Example: three departments, two mapped to the SDGuest role and one to another role,
			// give count 2 against size 3, so udfAdd stays true.
			int deptLength = deptIDs.size();
			int count = 0;
			for(int i=0;i<deptLength; i++){
				Long deptID =(Long)deptIDs.get(i);				
				// deptRolehash is keyed by the department id as a string; a missing or non-numeric
				// entry makes new Long throw NumberFormatException.
				String buRole =(String) deptRolehash.get(deptID.toString());
				Long buRoleID =new Long(buRole);
				Criteria contactRoleCrit =new Criteria(Column.getColumn("AaaRole", "NAME"),"SDGuest",0);
				Long contactRoleID =(Long)DBUtilities.getInstance().getResultObject("AaaRole", contactRoleCrit, "ROLE_ID");				
				Criteria accManagerRoleCrit =new Criteria(Column.getColumn("AaaRole", "NAME"),"SCPSalesRep",0);
				Long accManagaerRoleID =(Long)DBUtilities.getInstance().getResultObject("AaaRole", accManagerRoleCrit, "ROLE_ID");		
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
		// Looks in dobj1, not the database; a row is found only if a DepartmentUser for
		// departmentID was added in the step above.
		Criteria deptUserCrit1 =new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"),departmentID,0);		 
		Criteria deptUserCrit2 =new Criteria(Column.getColumn("DepartmentUser", "USERID"),userID,0);	
		Criteria deptUserCrit =deptUserCrit1.and(deptUserCrit2);			
		Row deptUserRow = dobj1.getRow("DepartmentUser", deptUserCrit);	
		// If it stays null, the Requester row and the department-level UDFs are skipped, but the
		// global UDFs are still written.
		Object deptUserID =null;
		if(deptUserRow != null){
			logger.log(Level.INFO, "deptUserRow "+deptUserRow);
			 deptUserID = deptUserRow.get("DEPARTMENTUSERID");
		}
		logger.log(Level.INFO, "deptUserID "+deptUserID);
		
		if ("Contact".equals(userType)) {
			
				if(deptUserID!=null){			
					// An account id of 0 means no account, the same as null.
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
					// UDFs are written only when the department template defines fields and the
					// caller passed values.
					if(udfVector.size()>0 && udfMap!=null){
							dobj2 = ServiceDeskUtil.getInstance().insertUDFFields(dobj2,"Requester_Fields",deptUserID,udfVector,udfMap,true);
					}	
				}	
				//Get user-defined-fields for Admin Contact for SCP department
				Vector globaludfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("GlobalContact_Fields",scpConfigDeptID);
				if(globaludfVector.size()>0 && globalUdfMap!=null){
					dobj2 = ServiceDeskUtil.getInstance().insertUDFFields(dobj2,"GlobalContact_Fields",userID,globaludfVector,globalUdfMap,true);
				}
				
			
			
		}	
		if (udfAdd && "SupportRep".equals(userType)) {
			//need to add the new technician to the tech table
			Row r_tech = new Row("HelpDeskCrew");
			r_tech.set("TECHNICIANID",r_aaUser.get("USER_ID"));
			// For a SupportRep, cost must be a numeric string: null gives NullPointerException and
			// anything else non-numeric gives NumberFormatException.
			r_tech.set("COSTPERHOUR",new Double(cost));						
			r_tech.set("EXTENSION",extension);
			r_tech.set("SIPUSER",sipUser);
			r_tech.set("ENABLETELEPHONY",enableTelephony);
			dobj2.addRow(r_tech);		
			if(deptUserID!=null){
				//Get user-defined-fields for TechnicianTemplate for this Customer
				Vector udfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("Technician_Fields",departmentID);
				if(udfVector.size()>0 && udfMap!=null){
				dobj2 = ServiceDeskUtil.getInstance().insertUDFFields(dobj2,"Technician_Fields",deptUserID,udfVector,udfMap,true);
				}
			}
			//Get user-defined-fields for Admin SupportRep for SCP department
			Vector globaludfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("GlobalSupportRep_Fields",scpConfigDeptID);
			if(globaludfVector.size()>0 && globalUdfMap!=null){
				dobj2 = ServiceDeskUtil.getInstance().insertUDFFields(dobj2,"GlobalSupportRep_Fields",userID,globaludfVector,globalUdfMap,true);
			}
		}
		// This third add comes after dobj1 is saved because the Requester and UDF rows refer to
		// the DepartmentUser id created there.
		ResourcesUtil.getInstance().getPersistenceRemote().add(dobj2);		
		
		// importing relating accounts for this user		
		if ("Contact".equals(userType))
		{			
			// Runs only after all three adds, once the user and its department row exist.
			CustomersUtil.getInstance().importRelatedAccounts(userID,departmentID);			
		}
		
		
		
		
		
		return userID;
		
		
	}
	

	/**
	 * Builds one DataObject that gives the SDGuest role to the user's account in every assigned
	 * department; assignedDepartments must be non-null.
	 */
	private DataObject addContactRoles(DataObject dobj, DataObject acctDO,HashMap userAddHash,String operation) throws Exception{
	
		Vector deptIDs =(Vector)userAddHash.get("assignedDepartments");
		Criteria roleCrit =new Criteria(Column.getColumn("AaaRole", "NAME"),"SDGuest",0);
		Long roleID =(Long)DBUtilities.getInstance().getResultObject("AaaRole", roleCrit, "ROLE_ID");		
		// The account row comes from acctDO, so setAccountForUser must have run first.
		Object accountID = acctDO.getFirstValue("AaaAccount", "ACCOUNT_ID");
		
		// The user id is read from dobj, so dobj must already hold the AaaUser row.
		Long userID = (Long) dobj.getFirstValue("AaaUser", "USER_ID");
		logger.log(Level.INFO, "userID  :" +userID);
		
		DataObject associateRole = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
		for(int i=0;i<deptIDs.size();i++){
		Long deptID =(Long)deptIDs.get(i);
		logger.log(Level.INFO, "DepartmentID added "+deptID);
		
		boolean updateDeptUser = false;
		// On "Update", an existing DepartmentUser only gets a new role row; a department with no
		// DepartmentUser gets both rows, as on "Add".
		if("Update".equals(operation)){		
				Criteria deptUserCrit1 =new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"),deptID,0);		 
				Criteria deptUserCrit2 =new Criteria(Column.getColumn("DepartmentUser", "USERID"),userID,0);	
				Criteria deptUserCrit =deptUserCrit1.and(deptUserCrit2);			
				Long deptUserID =(Long)DBUtilities.getInstance().getResultObject("DepartmentUser", deptUserCrit, "DEPARTMENTUSERID");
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
		if(updateDeptUser){
			Row r_user_dept = new Row("DepartmentUser");	
			r_user_dept.set("DEPARTMENTID",deptID);
			r_user_dept.set("USERTYPE", "Contact");	
			r_user_dept.set("USERID",userID);
			associateRole.addRow(r_user_dept);
		
			Row user_deptroles =new Row("User_DepartmentRoles");
			// Links the role row to the unsaved DepartmentUser row's id, so both rows must be
			// saved in the same add.
			user_deptroles.set("DEPARTMENTUSERID",r_user_dept.get("DEPARTMENTUSERID"));
			user_deptroles.set("ROLEID",roleID);
			associateRole.addRow(user_deptroles);	
		}

		// Added once per department, so N departments give N AaaAuthorizedRole rows with the same
		// account and role.
		Row r_auth_role = new Row("AaaAuthorizedRole"); 
		r_auth_role.set("ACCOUNT_ID", accountID);
		r_auth_role.set("ROLE_ID", roleID);
		associateRole.addRow(r_auth_role);
		// Index entries are made only on "Add", one per assigned department.
		if("Add".equals(operation)){
			ServiceDeskUtil.getInstance().enterIndexDetails("Requester", "Contact", "Add", userID, deptID);
		}
		}
		return associateRole;
	}
   
}
