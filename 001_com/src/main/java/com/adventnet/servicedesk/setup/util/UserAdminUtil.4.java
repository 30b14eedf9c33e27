package com.adventnet.servicedesk.setup.util;

import com.adventnet.authentication.util.AuthenticationUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.LocaleUtil;
import com.adventnet.servicedesk.customer.util.CustomersUtil;
import com.adventnet.servicedesk.setup.form.RequesterDefForm;
import com.adventnet.servicedesk.setup.form.TechnicianDefForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class UserAdminUtil {

	private static Logger logger = Logger.getLogger(UserAdminUtil.class.getName());
	
   /**
    * Builds the same account rows as setAccountForUser's sibling setAccountInfo, but from a map of
    * createdTime, loginName and password, with createdTime used for every timestamp.
    */
   private DataObject setAccountForUser(HashMap userAddHash, Object userID) throws Exception{
      
        Long createdTime = (Long)userAddHash.get("createdTime");
        String userType = (String)userAddHash.get("userType");
        String loginName = (String)userAddHash.get("loginName");
	 logger.log(Level.INFO,"loginName "+loginName);
        String password = (String)userAddHash.get("password");
        
        DataObject acctInfoDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
        
        Row r_login = new Row("AaaLogin");
        r_login.set("USER_ID",userID);
        r_login.set("NAME",loginName);
        acctInfoDO.addRow(r_login);
        
        Row r_acc = new Row("AaaAccount");
        // Each linking column is read from a row built just above, so the rows must be created in
        // this order: login, account, password, then the link rows.
        r_acc.set("LOGIN_ID",r_login.get("LOGIN_ID"));
        Long accProfID = AuthenticationUtil.getAccountProfileId("Profile 2");
        r_acc.set("ACCOUNTPROFILE_ID",accProfID);
        r_acc.set("CREATEDTIME",createdTime);
        r_acc.set("SERVICE_ID",AuthenticationUtil.getServiceId("System"));
        acctInfoDO.addRow(r_acc);
        
        Row r_act_status = new Row("AaaAccountStatus");
        r_act_status.set("ACCOUNT_ID",r_acc.get("ACCOUNT_ID"));
        r_act_status.set("EXPIREAT",new Long(-1));
        r_act_status.set("UPDATEDTIME",createdTime);
        acctInfoDO.addRow(r_act_status);
        
        Row r_pwd = new Row("AaaPassword");
        // The salt is createdTime as text, so createdTime must be set in the map; a missing value
        // throws NullPointerException here.
        String salt = createdTime.toString();
        String encryptedPassword = AuthenticationUtil.getEncryptedPassword(password, salt);
        r_pwd.set("PASSWORD", encryptedPassword);
        r_pwd.set("SALT", salt);
        // The password rule is looked up by the name "Normal" and the profiles by the name
        // "Profile 2".
        Criteria pwdRuleCrit = new Criteria(Column.getColumn("AaaPasswordRule","NAME"),"Normal",0);
        Long pwdRuleID = (Long) DBUtilities.getInstance().getResultObject("AaaPasswordRule", pwdRuleCrit, "PASSWDRULE_ID");
        r_pwd.set("PASSWDRULE_ID", pwdRuleID);
        Long pwdProfID = AuthenticationUtil.getPasswordProfileId("Profile 2");
        r_pwd.set("PASSWDPROFILE_ID", pwdProfID);
        
        r_pwd.set("CREATEDTIME",createdTime);
        acctInfoDO.addRow(r_pwd);
        
        Row r_acc_pwd = new Row("AaaAccPassword");
        r_acc_pwd.set("ACCOUNT_ID",r_acc.get("ACCOUNT_ID"));
        r_acc_pwd.set("PASSWORD_ID",r_pwd.get("PASSWORD_ID"));
        acctInfoDO.addRow(r_acc_pwd);
        
        Row r_pwd_status = new Row("AaaPasswordStatus");
        r_pwd_status.set("PASSWORD_ID",r_pwd.get("PASSWORD_ID"));
        r_pwd_status.set("UPDATEDTIME",createdTime);
        acctInfoDO.addRow(r_pwd_status);
        
        return acctInfoDO;
        
        
   }
   
   /**
	* This method will add the user details
	*/
	public DataObject addUserDetails(RequesterDefForm form, String userType, Long departmentID)throws Exception{
		// Defaults: isAssetExplorer false, domain name "", no request.
		return addUserDetails(form, userType, departmentID, false,"");
	}
	public DataObject addUserDetails(RequesterDefForm form, String userType, Long departmentID, boolean isAssetExplorer)throws Exception{
		return addUserDetails(form, userType, departmentID, isAssetExplorer,"");
	}
   	public DataObject addUserDetails(RequesterDefForm form, String userType, Long departmentID, boolean isAssetExplorer,String domainName)throws Exception{
   		return addUserDetails(form, userType, departmentID, isAssetExplorer,domainName,null);
   	}
   	
	/**
	 * Builds and adds a requester (SDUser) or technician (SDCrew) with contact, department,
	 * customer, UDF and optional login rows, and returns the added DataObject.
	 */
	public DataObject addUserDetails(RequesterDefForm form, String userType,Long departmentID, boolean isAssetExplorer, String domainName, HttpServletRequest request)throws Exception{

		logger.entering("UserAdminUtil", "addUserDetails", new Object[]{form,userType});
		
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
		// Only a non-empty name is trimmed, so a name of spaces trims to "" after this check and
		// still reaches addNewAccount when a request is given.
		if (customerName != null && !customerName.equals("")) {
			customerName = customerName.trim();
		}
			
		String smsID = form.getSmsID();
		logger.log(Level.FINEST, "smsID : {0}", smsID);
		String userName = form.getUserName();
		logger.log(Level.FINEST, "userName : {0}", userName);
		form.getUserPwd();
	   	String customerID = null;
	   	// A new customer account is created from the name only when a request is supplied; the
	   	// shorter overloads pass null and always fall back to the form's customer ID.
	   	if(request != null && customerName != null && !customerName.equals("")){
	   		Long custID = null;
	   		DataObject accDetailsObject = CustomersUtil.getInstance().addNewAccount(customerName, request);
			if(accDetailsObject!= null && accDetailsObject.containsTable("AaaOrganization")){
			      Row accRow = accDetailsObject.getFirstRow("AaaOrganization");
			      custID = (Long)accRow.get("ORG_ID");
			}
			// If addNewAccount returns no AaaOrganization row, customerID stays null and no
			// Customer_Requester or Requester row is added.
			if(custID != null){
				customerID = custID.toString();
			}
	   	}
	   	else{
			customerID = form.getCustomerID();
	   	}
		logger.log(Level.FINEST, "Add customerID : {0}", customerID);
	   	
	   	Boolean fromAD = form.getImportFromAD();
	   	logger.log(Level.INFO, "fromAD : "+fromAD);
	   	
	   	String userDomain = form.getUserDomain();
	   	logger.log(Level.INFO, "userDomain is "+userDomain);
	   	Long scpConfigDeptID = ServiceDeskUtil.getInstance().getSCPConfigDeptID();
	   	logger.log(Level.INFO, "scpConfigDeptID : {0}", scpConfigDeptID);
	 	   	
	 	   	// These flags stay false when no ImportADFields row exists for the department, so an
	 	   	// AD-imported user then gets no email, phone, mobile or job title.
	 	   	Boolean phfromAD=false;
	 	   	Boolean mobfromAD=false;
	 	   	Boolean emfromAD=false;
	 	   	Boolean jofromAD=false;
	 	   	Boolean deptfromAD=false;
	 	   	if(fromAD != null && fromAD) {
	   	   	Criteria cfromAD = new Criteria(Column.getColumn("ImportADFields","DEPARTMENTID"), departmentID, 0);
		   		DataObject dataObjectfromAD = ResourcesUtil.getInstance().getPersistenceRemote().get("ImportADFields", cfromAD);
		   		if(!dataObjectfromAD.isEmpty()) {
		           phfromAD = (Boolean)dataObjectfromAD.getFirstValue("ImportADFields","PHONE");
		           mobfromAD = (Boolean)dataObjectfromAD.getFirstValue("ImportADFields","MOBILE");
		           emfromAD = (Boolean)dataObjectfromAD.getFirstValue("ImportADFields","EMAIL");
		           jofromAD = (Boolean)dataObjectfromAD.getFirstValue("ImportADFields","JOB");
		           deptfromAD = (Boolean)dataObjectfromAD.getFirstValue("ImportADFields","DEPARTMENT");
		           
		   	} 
		}
		DataObject addUserDO = null;
	   	DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
	
	   	Row r_aaUser = new Row("AaaUser");
		r_aaUser.set("FIRST_NAME", fullName);
                // The two timestamps come from separate clock reads and can differ by a few
                // milliseconds.
                r_aaUser.set("CREATEDTIME", new Long(System.currentTimeMillis()));
                if(description != null) {
                    r_aaUser.set("DESCRIPTION", description);
                }
	   	dobj1.addRow(r_aaUser);
                
                Row r_user_status = new Row("AaaUserStatus");
                r_user_status.set("USER_ID", r_aaUser.get("USER_ID"));
                r_user_status.set("UPDATEDTIME", new Long(System.currentTimeMillis()));
                dobj1.addRow(r_user_status);
	   	
	   	Row r_sdUser = new Row("SDUser");
	   	r_sdUser.set("USERID", r_aaUser.get("USER_ID"));
	   	 	
	   	r_sdUser.set("EMPLOYEEID", employeeID);
	  
	   	logger.log(Level.INFO ,"import user from active directory  "+fromAD);
	   	// For an AD import, the domain ID is set only when the domain name is found, and the job
	   	// title only when the department's JOB flag is on; other users always get the job title.
	   	if(fromAD!=null && fromAD) {
	   		
	   		if(fromAD!=null && fromAD) {
	   			Long domainID = (Long)DBUtilities.getInstance().getResultObject("DomainInfo",new Criteria(Column.getColumn("DomainInfo","DOMAINNAME"),userDomain,0),"DOMAINID");
	   			logger.log(Level.INFO ,"DomainID:{0}  DomainName:{1} ",new Object[]{domainID,userDomain});
			   	if(domainID != null) {
					r_sdUser.set("DOMAIN_ID", domainID);
			   	}
			   	if(jofromAD) {
				r_sdUser.set("JOBTITLE", jobTitle);
				}
			   }
	   	} else {
	   		r_sdUser.set("JOBTITLE", jobTitle);
	   	}
	   	r_sdUser.set("STATUS","ACTIVE");
	   	r_sdUser.set("SMSMAILID",smsID);
	   	// The second email is lower-cased; null is stored as is.
	   	r_sdUser.set("SECONDEMAILID",secondEmail==null ? secondEmail: secondEmail.toLowerCase());
	   	dobj1.addRow(r_sdUser);
	   	
		// Any non-null screen name, including an empty one, adds a TwitterUser row.
		if(screenName != null) {			
			Row r_twt = new Row("TwitterUser");
			r_twt.set("USERID", r_aaUser.get("USER_ID"));
			r_twt.set("SCREENNAME", screenName);
			dobj1.addRow(r_twt);
		}   

	   	// The contact row and its user link are added even when every field on it is left unset.
	   	Row r_contact = new Row("AaaContactInfo");
	   	// A blank or whitespace-only email leaves EMAILID unset; a stored email is always
	   	// lower-cased.
	   	if(email != null && !email.trim().equals("")) {
		   	if(fromAD!=null && fromAD) {
		   		if(fromAD!=null && fromAD && emfromAD) {
		   			r_contact.set("EMAILID",email.toLowerCase());
		   		}
		   	} else {
		   		r_contact.set("EMAILID",email.toLowerCase());
		   	}
	   	}
	   	if(fromAD!=null && fromAD) {
	   		if(fromAD!=null && fromAD && phfromAD) {
	   			r_contact.set("LANDLINE",phone);
	   		}
	   	} else {
	   		r_contact.set("LANDLINE",phone);
	   	}
	   	if(fromAD!=null && fromAD) {
	   		if(fromAD!=null && fromAD && mobfromAD) {
	   			r_contact.set("MOBILE",mobile);
	   		}
	   	} else {
	   		r_contact.set("MOBILE",mobile);
	   	}
	   	dobj1.addRow(r_contact);
	   	
	   	

	   	Row r_user_contact = new Row("AaaUserContactInfo");
	   	r_user_contact.set("USER_ID",r_aaUser.get("USER_ID"));
	   	r_user_contact.set("CONTACTINFO_ID", r_contact.get("CONTACTINFO_ID"));
	   	dobj1.addRow(r_user_contact);
	   		   	
	   	// Any user type other than SDCrew or SDUser leaves USERTYPE null.
	   	String deptUserType = null;
	   	if(userType.equals("SDCrew"))
	   		deptUserType = "SupportRep";
	   	else if(userType.equals("SDUser"))
	   		deptUserType = "Contact";
	   		
	   	Row r_user_dept = new Row("DepartmentUser");
	   	r_user_dept.set("DEPARTMENTID",departmentID);
	   	r_user_dept.set("USERTYPE",deptUserType);
	   	r_user_dept.set("USERID",r_aaUser.get("USER_ID"));
	   	dobj1.addRow(r_user_dept);
	   	
	   	//Associating with customer
	   	if((customerID != null && !customerID.equals("0")))
			{
				Row r_custUser = new Row("Customer_Requester");
				r_custUser.set("CUSTOMER_ID",new Long(customerID));
				r_custUser.set("REQUESTER_ID",r_aaUser.get("USER_ID"));
				dobj1.addRow(r_custUser);
			
				// Defaults to "User" when the form gives no admin-contact value.
				String isAdminContact = "User";
				if(form.getIsAdminContact()!=null)
				{
					isAdminContact=form.getIsAdminContact();
				}
			
				Row r_Requester = new Row("Requester");
				r_Requester.set("DEPARTMENTUSERID",r_user_dept.get("DEPARTMENTUSERID"));
				r_Requester.set("USERSTATUS",isAdminContact);
				dobj1.addRow(r_Requester);
			}
         	   
  		//UDF fields for requester
	   	if(userType.equals("SDUser")) {
		   	// Department UDFs are keyed by DEPARTMENTUSERID, while global contact UDFs are keyed
		   	// by USER_ID and looked up under the SCP config department.
		   	java.util.Vector udfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("Requester_Fields",departmentID);
		   	if(udfVector.size()>0){
			dobj1 = ServiceDeskUtil.getInstance().insertUDFProps(form,dobj1,r_user_dept.get("DEPARTMENTUSERID"),udfVector,"Requester_Fields",true);
		   	}
		  
		  	Vector globaludfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("GlobalContact_Fields",scpConfigDeptID);
		   	
		   	if(globaludfVector.size()>0){
			dobj1 = ServiceDeskUtil.getInstance().insertUDFProps(form,dobj1,r_aaUser.get("USER_ID"),globaludfVector,"GlobalContact_Fields",true);
		   	 }
	   	}
	   			
		// Technician specific properties
		if(userType.equals("SDCrew")) {
		   	String stc = form.getCost();
		
		    // The cost is converted with LocaleUtil before parsing; a null or non-numeric result
		    // makes new Double throw.
		    String cost = LocaleUtil.getInstance().getLocaleValue(stc);
		   	
		   	String extension = form.getExtension();
		   	   	
		   	//for the Enable telephony
		   	String sipUser = form.getSipUser();
		   	 
		   	String enableTelephony = form.getEnableTelephony();
		   	
		   	// Telephony is on for any non-null form value, whatever its text.
		   	Boolean telephony = new Boolean(false);
		   	if(enableTelephony != null){
		   		telephony = new Boolean(true);
		   	}
		   	
		   	Row r_tech = new Row("HelpDeskCrew");
		   	r_tech.set("TECHNICIANID",r_aaUser.get("USER_ID"));
		   	r_tech.set("COSTPERHOUR",new Double(cost));
		   	r_tech.set("EXTENSION",extension);
		   	r_tech.set("SIPUSER",sipUser);
		   	r_tech.set("ENABLETELEPHONY",telephony);
		   	dobj1.addRow(r_tech);
		
		   	//Adding UDF fields to Technicians.    
		   	java.util.Vector udfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("Technician_Fields",departmentID);
		   	if(udfVector.size()>0){
				// Asset Explorer passes false as the last argument here and skips global
				// technician UDFs altogether.
				if(!isAssetExplorer){
			    	dobj1 = ServiceDeskUtil.getInstance().insertUDFProps(form,dobj1,r_user_dept.get("DEPARTMENTUSERID"),udfVector,"Technician_Fields",true);
				}else{
			    	dobj1 = ServiceDeskUtil.getInstance().insertUDFProps(form,dobj1,r_user_dept.get("DEPARTMENTUSERID"),udfVector,"Technician_Fields",false);
				}
		   	}
		   	
			//Adding global UDF fields to Technicians.    
		   	Vector globaludfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("GlobalSupportRep_Fields",scpConfigDeptID);
		   	
		   	if(globaludfVector.size()>0 && !isAssetExplorer){
			   	dobj1 = ServiceDeskUtil.getInstance().insertUDFProps(form,dobj1,r_aaUser.get("USER_ID"),globaludfVector,"GlobalSupportRep_Fields",true);
		   	}

		}
		
		String provideLogin = null;
		String isAdmin = null;
		if("SDCrew".equals(userType)){
			// An SDCrew caller must pass a TechnicianDefForm, or this cast throws
			// ClassCastException.
			TechnicianDefForm tForm = (TechnicianDefForm)form;
			provideLogin = tForm.getProvideLogin();
			 logger.log(Level.FINEST, "provideLogin : {0}", provideLogin);
			 isAdmin = tForm.getRoleType();
			 logger.log(Level.INFO, "isAdmin in userAdminUtil: {0}", isAdmin);
		}
		
		// Because && binds tighter than ||, this reads as (SDUser with a non-blank user name) or
		// (SDCrew with provideLogin equal to "on", any case); only those users get login rows
		// merged in.
		if(userType.equals("SDUser") && (userName!=null && !userName.trim().equals(""))  || ( (userType.equals("SDCrew")) && (provideLogin!=null && provideLogin.equalsIgnoreCase("on")) )){
			logger.log(Level.INFO,"User DO available so far {0}", dobj1);
			//Updating account information.
			DataObject acctDO = setAccountInfo(userType, form, r_aaUser.get("USER_ID"),domainName);

	    		// Requesters get guest roles twice over: here through the department user, and
	    		// through the SDGuest AaaAuthorizedRole row added in setAccountInfo.
	    		if(userType.equals("SDUser"))
	    	    	{
		    		//make this user as guest
		    		DataObject depDO = ServiceDeskUtil.getInstance().associateGuestRoles(r_user_dept.get("DEPARTMENTUSERID"));
		    		dobj1.merge(depDO);
			}
	    	    	logger.log(Level.FINEST, "User account DO available {0}", acctDO);
			
			  dobj1.merge(acctDO);

			logger.log(Level.FINEST, "Merged User DO {0}", dobj1);
		}

		// All rows built above, including merged account and role rows, are handed to one add
		// call; nothing is persisted before this point.
		addUserDO = ResourcesUtil.getInstance().add(dobj1);
		
		//Populate index properties for the added requester
		if("SDUser".equals(userType)){
		    // Index details are written only for requesters and only after the add succeeds.
		    ServiceDeskUtil.getInstance().enterIndexDetails("Requester", "Contact", "Add",(Long) r_aaUser.get("USER_ID"),departmentID);
		}
		
		
		logger.exiting("UserAdminUtil", "addUserDetails", addUserDO);
		
		return addUserDO;
   } 
	
   /**
    * Builds the login, account, password and status rows for a new login from the form's user name
    * and password, linked to userID.
    */
   private DataObject setAccountInfo(String userType, RequesterDefForm form, Object userID,String domainName) throws Exception{
	   
        logger.entering("UserAdminUtil", "setAccountInfo", new Object[]{userType, form, userID});
        
	String userName = form.getUserName();
	 logger.log(Level.FINEST, "userName : {0}", userName);
	String userPwd = form.getUserPwd();
        
        DataObject acctInfoDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
        
        Row r_login = new Row("AaaLogin");
        	r_login.set("USER_ID",userID);
            	r_login.set("NAME",userName);	
		// The domain is stored upper-cased unless it is null, empty or "None": "corp" is stored as
		// "CORP".
		if(domainName!=null && !"None".equals(domainName) && !"".equals(domainName))//No I18N
		{	
		r_login.set("DOMAINNAME",domainName.toUpperCase());
		}
        acctInfoDO.addRow(r_login);
        
        Row r_acc = new Row("AaaAccount");
        	r_acc.set("LOGIN_ID",r_login.get("LOGIN_ID"));
        Long accProfID = AuthenticationUtil.getAccountProfileId("Profile 2");
        r_acc.set("ACCOUNTPROFILE_ID",accProfID);
        r_acc.set("CREATEDTIME",new Long(System.currentTimeMillis()));
        r_acc.set("SERVICE_ID",AuthenticationUtil.getServiceId("System"));        
        acctInfoDO.addRow(r_acc);
        
        Row r_act_status = new Row("AaaAccountStatus");
        	r_act_status.set("ACCOUNT_ID",r_acc.get("ACCOUNT_ID"));
                    r_act_status.set("EXPIREAT",new Long(-1));
        	r_act_status.set("UPDATEDTIME",new Long(System.currentTimeMillis()));
        acctInfoDO.addRow(r_act_status);
        
        Row r_pwd = new Row("AaaPassword");
        // Unlike setAccountForUser, the salt comes from the current time rather than from a
        // supplied value.
        String salt = String.valueOf(System.currentTimeMillis());
        String password = AuthenticationUtil.getEncryptedPassword(userPwd, salt);
       
        r_pwd.set("PASSWORD",password);
        r_pwd.set("SALT",salt);
        Criteria pwdRuleCrit = new Criteria(Column.getColumn("AaaPasswordRule","NAME"),"Normal",0);
        Long pwdRuleID = (Long) DBUtilities.getInstance().getResultObject("AaaPasswordRule", pwdRuleCrit, "PASSWDRULE_ID");
        r_pwd.set("PASSWDRULE_ID",pwdRuleID);
        Long pwdProfID = AuthenticationUtil.getPasswordProfileId("Profile 2");
        r_pwd.set("PASSWDPROFILE_ID",pwdProfID);
        // The password creation time is the salt read back as a number, so the two always match:
        // salt "12345" gives CREATEDTIME 12345L.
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
        
        // Only requesters get the SDGuest role row; technicians get no role here.
        if(userType.equals("SDUser"))
            {
                Row r_auth_role = new Row("AaaAuthorizedRole");
                r_auth_role.set("ACCOUNT_ID",r_acc.get("ACCOUNT_ID"));
                Criteria roleCrit = new Criteria(Column.getColumn("AaaRole","NAME"),"SDGuest",0);
                Long roleID = (Long) DBUtilities.getInstance().getResultObject("AaaRole", roleCrit, "ROLE_ID");
                r_auth_role.set("ROLE_ID",roleID);
                acctInfoDO.addRow(r_auth_role);
            }
	        
	 logger.exiting("UserAdminUtil", "setAccountInfo", acctInfoDO);
	 
        return acctInfoDO;
        
        
   }}
