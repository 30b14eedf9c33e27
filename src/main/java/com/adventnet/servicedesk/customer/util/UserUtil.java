/*
 * Deletes, approves and reassigns service-desk contacts, creates login accounts for them, and
 * builds contact lists and views for the UI. Callers reach it through the shared instance from
 * getInstance, and its only instance state is a logger. The delete methods walk arrays of string
 * user IDs and hand each one to UserAdminUtil.deleteContactDetails or a direct row delete. They
 * report per-user outcomes as request messages instead of throwing. setAccountInfo reads a
 * contact's e-mail, builds a linked set of authentication rows in one DataObject, persists it, and
 * then mails the generated password through sendMail. The remaining methods copy requesters into a
 * department, collect sub-account requesters, page contact details into hashtables, and anonymize
 * users listed in a JSON payload.
 */
package com.adventnet.servicedesk.customer.util;

import com.adventnet.authentication.util.AuthenticationUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.supportcenter.apiv2.util.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserUtil
{
	/**
	 * Every method logs through this logger, since callers share the single instance from
	 * getInstance.
	 */
	private Logger logger =Logger.getLogger(UserUtil.class.getName());
	/**
	 * Created on the first call to getInstance and reused by every later call.
	 */
	private static UserUtil instance = null;
        
	
	/**
	 * The first call creates the instance, and each later call returns that same object.
	 */
	public static UserUtil getInstance()
	{
            if(instance == null)
            {
                instance = new UserUtil();
            }
            return instance;
	}

	/**
	 * Deletes with no department and the "normalContDel" delete type. Because departmentID is
	 * null, the main overload adds a success message for each user it deletes.
	 */
	public boolean deleteUsers(String[] delUserList, HttpServletRequest request)
	{
		String deleteType ="normalContDel";
		return deleteUsers(delUserList, null, request,deleteType);
    }

	/**
	 * For each ID, deletes the contact through UserAdminUtil and passes an anonymized name when
	 * the global Privacy_Conf/Anon_User value is "true". deleteType comes from the first varargs
	 * element only when one is present and non-null; otherwise null is passed on. A failure for
	 * one user becomes a request failure message and the loop moves on to the next ID.
	 */
	public boolean deleteUsers(String[] delUserList, Long departmentID, HttpServletRequest request,String...deleteTypeArgs)
	{
		boolean result =false;
		String deleteType = null;
		// Checking the length first lets callers omit the varargs entirely without an out-of-range
		// read.
		if(deleteTypeArgs.length > 0 && deleteTypeArgs[0] != null)
		{
	 		 deleteType = deleteTypeArgs[0];
		}
		try	{
			if(delUserList != null)	{
				int contactIdLen = delUserList.length;
				for(int i=0;i<contactIdLen;i++)	{
					logger.log(Level.INFO,"The selected user id for deletion is {0}",delUserList[i]);
					String userId = delUserList[i];
					try {
						
						//Privacy Check Starts
						String isAnonUserEnabled = ServiceDeskUtil.getInstance().getGlobalConfigValue("Privacy_Conf", "Anon_User");
						if("true".equals(isAnonUserEnabled)) {
							// For user ID "42" the replacement name is "Anonymize_42".
							String anonymizeUserName = "Anonymize_"+userId;
							UserAdminUtil.getInstance().deleteContactDetails(userId, departmentID, request, false,deleteType,anonymizeUserName);
						} else {
							UserAdminUtil.getInstance().deleteContactDetails(userId, departmentID, request, false,deleteType);
						}
						//Privacy Check Ends

						if(departmentID == null) {
							ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil
									.getInstance().getResourceBundle(request)
									.getString(
											"sdp.requests.viewrequest.requesterdeletemsg"));
						}
					}
					catch(ServiceDeskException sde)
					{
						// Tags the exception with the no-data error code, then reports the generic
						// delete-failure text.
						sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
						logger.log(Level.SEVERE,"User does not exist. : ");
						ServiceDeskUtil.addFailureMessage(request, ResourcesUtil
								.getInstance().getResourceBundle(request)
								.getString(
										"sdp.requests.viewrequest.requesterdeleteerrormsg"), true);
						}
					 catch(DataAccessException dae) {
						logger.log(Level.SEVERE,"Exception occurred while deleting Requester : ",dae);
						// Maps the two known error-code names and a Default_Message to localized
						// text, then hands them with the exception's own code to
						// AdminUtil.handleException.
						Hashtable ht = new Hashtable();
						String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString(
								"sdp.requests.viewrequest.norequesterdata");
						ht.put("ER_NO_DATA_EXISTS",errMsg);
						errMsg = ResourcesUtil.getInstance().getResourceBundle(request)
								.getString(
										"sdp.requests.viewrequest.requesterfk_delete");
						ht.put("ER_ROW_IS_REFERENCED",errMsg);
						errMsg = ResourcesUtil.getInstance().getResourceBundle(
								request).getString(
								"sdp.requests.viewrequest.defaultreq_deletemsg");
						ht.put("Default_Message",errMsg);
						AdminUtil.handleException(dae.getErrorCode(),request,ht);
					}
					 catch(Exception e){
						logger.log(Level.SEVERE,"Exception occurred while deleting Requester : ",e);
						ServiceDeskUtil.addFailureMessage(request, ResourcesUtil
								.getInstance().getResourceBundle(request)
								.getString(
										"sdp.requests.viewrequest.requesterdeleteerrormsg"), true);
					}
				}
			}
			// Also reached when every user failed, because the handlers above catch per-user
			// exceptions. Callers see those failures only as request messages, and the result is
			// false only when something outside those handlers throws.
			result = true;

		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception while searching user action {0}",e);
		}
		return result;
	}

	/**
	 * Deletes each unapproved user by removing the AaaUser row keyed by USER_ID through
	 * DBUtilities, rather than going through deleteContactDetails. Messages come from the
	 * resources/ApplicationResources bundle in the request locale instead of ResourcesUtil.
	 */
	public boolean  deleteUnApprovedUsers(String[] delUserList, HttpServletRequest request)
    {
        boolean result =false;
        try {
            if(delUserList != null) {
                for(int i=0;i<delUserList.length;i++) {
                    logger.log(Level.FINEST,"The selected user id for deletion is {0}",delUserList[i]);
                    try {
                        Row row = new Row("AaaUser");
                        // A non-numeric ID makes new Long throw NumberFormatException. The generic
                        // handler below catches it and reports a failure, and the loop continues.
                        row.set("USER_ID", new Long(delUserList[i]));

                        DBUtilities.getInstance().delete(row);

                        // A success message is added for each user whose row delete returned
                        // normally.
                        ServiceDeskUtil.addSuccessMessage(request, ResourceBundle
                                .getBundle("resources/ApplicationResources",
                                        request.getLocale()).getString(
                                                "sdp.requests.viewrequest.requesterdeletemsg"));
                    }
                    catch(DataAccessException dae) {
                        logger.log(Level.SEVERE,"Exception occurred while deleting Requester : ",dae);
                        // The same error-code-to-message table as in deleteUsers, built from the
                        // locale bundle and handed to AdminUtil.handleException.
                        Hashtable ht = new Hashtable();
                        String errMsg = ResourceBundle.getBundle(
                                "resources/ApplicationResources",
                                request.getLocale()).getString(
                                        "sdp.requests.viewrequest.norequesterdata");
                        ht.put("ER_NO_DATA_EXISTS",errMsg);
                        errMsg = ResourceBundle.getBundle(
                                "resources/ApplicationResources",
                                request.getLocale()).getString(
                                        "sdp.requests.viewrequest.requesterfk_delete");
                        ht.put("ER_ROW_IS_REFERENCED",errMsg);
                        errMsg = ResourceBundle.getBundle(
                                "resources/ApplicationResources",
                                request.getLocale()).getString(
                                        "sdp.requests.viewrequest.defaultreq_deletemsg");
                        ht.put("Default_Message",errMsg);
                        AdminUtil.handleException(dae.getErrorCode(),request,ht);
                    }
                    catch(Exception e) {
                        logger.log(Level.SEVERE,"Exception occurred while deleting Requester : ",e);
                        ServiceDeskUtil
                        .addFailureMessage(request, ResourceBundle
                                .getBundle(
                                        "resources/ApplicationResources",
                                        request.getLocale())
                                        .getString(
                                                "sdp.requests.viewrequest.requesterdeleteerrormsg"),
                            true);
                    }
                }
            }
            result = true;

        }catch(Exception e){
            logger.log(Level.SEVERE,"Exception while searching user action {0}",e);
        }
        return result;
        }

	/**
	 * Deletes only contacts linked as "Contact" to the department of the current request. Users
	 * outside that department are skipped with no message, and errors are reported per user as in
	 * deleteUsers.
	 */
	public boolean deleteUsersFromAllDepartments(String[] delUserList, HttpServletRequest request)
	{
		boolean result =false;
        try {
            if(delUserList != null) {
                for(int i=0;i<delUserList.length;i++) {
                    logger.log(Level.FINEST,"The selected user id for deletion is {0}",delUserList[i]);
                    try {
                        // The department comes from the request, so it is the same in every
                        // iteration.
                        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
                        // getUserDepartments matches only USERTYPE "Contact", so a user linked to
                        // the department under another type is not deleted here.
                        Vector userDep = getUserDepartments(new Long(delUserList[i]));
                        if(userDep.contains(departmentID))
                        {
                            // Uses the three-argument overload with the flag true, whereas
                            // deleteUsers passes false.
                            UserAdminUtil.getInstance().deleteContactDetails(delUserList[i], request,true);

                            ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil
                                    .getInstance().getResourceBundle(request)
                                    .getString(
                                            "sdp.requests.viewrequest.requesterdeletemsg"));
                        }
                    }
                    catch(DataAccessException dae) {
                        logger.log(Level.SEVERE,"Exception occurred while deleting Requester : ",dae);
                        Hashtable ht = new Hashtable();
                        String errMsg = ResourcesUtil.getInstance().getResourceBundle(
                                request).getString(
                                "sdp.requests.viewrequest.norequesterdata");
                        ht.put("ER_NO_DATA_EXISTS",errMsg);
                        errMsg = ResourcesUtil.getInstance().getResourceBundle(request)
                                .getString(
                                        "sdp.requests.viewrequest.requesterfk_delete");
                        ht.put("ER_ROW_IS_REFERENCED",errMsg);
                        errMsg = ResourcesUtil.getInstance().getResourceBundle(
                                request).getString(
                                "sdp.requests.viewrequest.defaultreq_deletemsg");
                        ht.put("Default_Message",errMsg);
                        AdminUtil.handleException(dae.getErrorCode(),request,ht);
                    }
                    catch(Exception e) {
                        logger.log(Level.SEVERE,"Exception occurred while deleting Requester : ",e);
                        ServiceDeskUtil
                        .addFailureMessage(request, ResourcesUtil
                                .getInstance().getResourceBundle(request)
                                .getString(
                                        "sdp.requests.viewrequest.requesterdeleteerrormsg"),
                            true);

                    }
                }
            }
            result = true;

        }catch(Exception e){
            logger.log(Level.SEVERE,"Exception while searching user action {0}",e);
        }
        return result;
       }

	/**
	 * Creates a login account for an existing user. The query joins AaaUser to AaaUserContactInfo
	 * to AaaContactInfo for the e-mail, first name and contact ID. If no contact info comes back,
	 * the method returns without creating anything. Otherwise it builds the login, account,
	 * password, status and role rows in one DataObject, adds them in a single call, and then mails
	 * the credentials.
	 */
	public void setAccountInfo(Long userID, Long departmentID) throws Exception
	{
		    String name = null;
		    
		    logger.log(Level.INFO,"Inside creating account for contact is >>>???????:::::::{0}",userID);
			// name is still null at this point, so the entering record logs null in its place.
			logger.entering("UserAdminUtil","setAccountInfo",new Object[]{name,userID});
			
			SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("AaaUser"));
			
			String[] baseTableColumns1 = new String[1];
			baseTableColumns1[0] = "USER_ID";
			
			String[] referencedTableColumns1 = new String[1];
			referencedTableColumns1[0] = "USER_ID";
			
			// Both joins are inner joins, so a user with no contact-info link returns no
			// AaaContactInfo table and takes the early return below.
			Join join1 = new Join("AaaUser","AaaUserContactInfo",baseTableColumns1,referencedTableColumns1,Join.INNER_JOIN);
			
			sqImpl.addJoin(join1);
			String[] baseTableColumns2 = new String[1];
			
			baseTableColumns2[0]="CONTACTINFO_ID";
			String[] referencedTableColumns2 = new String[1];
			
			referencedTableColumns2[0]="CONTACTINFO_ID";;
			Join join2=new Join("AaaUserContactInfo","AaaContactInfo",baseTableColumns2,referencedTableColumns2,Join.INNER_JOIN);
			sqImpl.addJoin(join2);
			
			Criteria crit2;
			crit2 = new Criteria(new Column("AaaUser","USER_ID"),userID,QueryConstants.EQUAL);
			sqImpl.setCriteria(crit2);
			
			Column col;
			col = new Column("AaaContactInfo","EMAILID");
			sqImpl.addSelectColumn(col);			

			sqImpl.addSelectColumn(new Column("AaaUser","USER_ID"));
			sqImpl.addSelectColumn(new Column("AaaUser","FIRST_NAME"));
			sqImpl.addSelectColumn(new Column("AaaContactInfo","CONTACTINFO_ID"));
			
			DataObject emailDO = (DataObject)ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);
			
			logger.log(Level.INFO,"Inside creating account  data objectfor contact is >>>???????:::::::{0}",emailDO);
			if(emailDO.containsTable("AaaContactInfo"))
			{
				// The login name is the contact's e-mail address; the initial password is generated at random
				name = (String) emailDO.getFirstValue("AaaContactInfo","EMAILID");
				String userName = name; 				
				logger.log(Level.FINEST,"userName : {0}",userName);
			
				// The plain 12-character password is kept only to pass to sendMail. The stored
				// PASSWORD holds the salted, encrypted form.
				String userPwd = generateInitialPassword();			

				DataObject acctInfoDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();

				Row r_login = new Row("AaaLogin");
				r_login.set("USER_ID",userID);
				r_login.set("NAME",userName);
				acctInfoDO.addRow(r_login);
				
			 
				Row r_presence = new Row("Presence");
				r_presence.set("USER_ID",userID);
				acctInfoDO.addRow(r_presence);
	
				Row r_acc = new Row("AaaAccount");
				// LOGIN_ID is copied from the login row before anything is persisted, which ties
				// the account to that login inside the same DataObject. ACCOUNT_ID and PASSWORD_ID
				// link the later rows the same way.
				r_acc.set("LOGIN_ID",r_login.get("LOGIN_ID"));
				// The account always gets the "Profile 2" account profile and the "System" service
				// ID.
				Long accProfID = AuthenticationUtil.getAccountProfileId("Profile 2");
				r_acc.set("ACCOUNTPROFILE_ID",accProfID);
				r_acc.set("CREATEDTIME", new Long(System.currentTimeMillis()));
				r_acc.set("SERVICE_ID",AuthenticationUtil.getServiceId("System"));
				
				acctInfoDO.addRow(r_acc);
	
				Row r_act_status = new Row("AaaAccountStatus");
				r_act_status.set("ACCOUNT_ID",r_acc.get("ACCOUNT_ID"));
				r_act_status.set("EXPIREAT",new Long(-1));
				r_act_status.set("UPDATEDTIME",new Long(System.currentTimeMillis()));
				acctInfoDO.addRow(r_act_status);
	
				Row r_pwd = new Row("AaaPassword");
				// The salt is the current time in milliseconds as a string. The same value is
				// parsed back into CREATEDTIME below, so both record one instant.
				String salt = String.valueOf(System.currentTimeMillis());
				String password =  AuthenticationUtil.getEncryptedPassword(userPwd,salt);
				
				r_pwd.set("PASSWORD",password);
				r_pwd.set("SALT",salt);
				Criteria pwdRuleCrit = new Criteria(new Column("AaaPasswordRule","NAME"),"Normal",QueryConstants.EQUAL);
				// The password rule is looked up by the fixed name "Normal", and the password
				// profile by "Profile 2".
				Long pwdRuleID = (Long) DBUtilities.getInstance().getResultObject("AaaPasswordRule",pwdRuleCrit,"PASSWDRULE_ID");
				r_pwd.set("PASSWDRULE_ID",pwdRuleID);
				Long pwdProfID = AuthenticationUtil.getPasswordProfileId("Profile 2");
				r_pwd.set("PASSWDPROFILE_ID",pwdProfID);
				r_pwd.set("CREATEDTIME",new Long(salt));
				acctInfoDO.addRow(r_pwd);
	
				Row r_acc_pwd = new Row("AaaAccPassword");
				r_acc_pwd.set("ACCOUNT_ID",r_acc.get("ACCOUNT_ID"));
				r_acc_pwd.set("PASSWORD_ID",r_pwd.get("PASSWORD_ID"));
				acctInfoDO.addRow(r_acc_pwd);
	
				Row r_pwd_status = new Row("AaaPasswordStatus");
				r_pwd_status.set("PASSWORD_ID",r_pwd.get("PASSWORD_ID"));
				r_pwd_status.set("UPDATEDTIME",new Long(System.currentTimeMillis()));
				acctInfoDO.addRow(r_pwd_status);
	
				Row r_auth_role = new Row("AaaAuthorizedRole");
				r_auth_role.set("ACCOUNT_ID",r_acc.get("ACCOUNT_ID"));
				// The SDGuest role ID is used both for the global authorized role and for the
				// department role row below, so the new account has that role in both places.
				Criteria roleCrit = new Criteria(new Column("AaaRole","NAME"),"SDGuest",QueryConstants.EQUAL);
				Long roleID = (Long) DBUtilities.getInstance().getResultObject("AaaRole",roleCrit,"ROLE_ID");
				r_auth_role.set("ROLE_ID",roleID);
				acctInfoDO.addRow(r_auth_role);
				
				Criteria crit1 = new Criteria(new Column("DepartmentUser","USERID"),userID,QueryConstants.EQUAL);
				Criteria crit4 = new Criteria(new Column("DepartmentUser","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
				Criteria crit3 = crit1.and(crit4);
				// Finds the existing DepartmentUser link for this user and department by matching
				// both columns, and attaches the department role to it.
				Long depuserID = (Long) DBUtilities.getInstance().getResultObject("DepartmentUser",crit3,"DEPARTMENTUSERID");	
	
	
							Row dep_role = new Row("User_DepartmentRoles");
							dep_role.set("DEPARTMENTUSERID",depuserID);
							dep_role.set("ROLEID",roleID);
							acctInfoDO.addRow(dep_role);
										
	
				logger.exiting("UserAdminUtil","setAccountInfo",acctInfoDO);
	
				// One add call persists every row built above together, and the returned object
				// replaces the local one.
				acctInfoDO = ResourcesUtil.getInstance().getPersistenceRemote().add(acctInfoDO);
	
				logger.log(Level.FINE,"Try to out creating account for contact is >>>???????:::::::{0}",acctInfoDO);	
				
				String fullName = (String) emailDO.getFirstValue("AaaUser","FIRST_NAME");
				// When the user has no first name, the mail greets them by the login name, which
				// is their e-mail.
				if(fullName == null) {
					fullName = userName;
				}
				
				// The e-mail is passed both as the user name and as the recipient address.
				sendMail(userID, userName, userPwd, fullName, userName, departmentID);
			}
			else
			{   
				logger.log(Level.INFO,"Going to return asdasdfasdfasdfasd >>>???????:::::::");
				return;
			}
	}
	
	/**
	 * Builds 12 characters with SecureRandom from a 56-character alphabet. The alphabet has 24
	 * uppercase, 24 lowercase and the digits 2 to 9, and leaves out I, O, l, o, 0 and 1. Each
	 * nextInt(56) picks an index from 0 to 55.
	 */
	private String generateInitialPassword() {
		String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
		SecureRandom random = new SecureRandom();
		StringBuilder sb = new StringBuilder(12);
		for(int i = 0; i < 12; i++) {
			sb.append(chars.charAt(random.nextInt(chars.length())));
		}
		return sb.toString();
	}

	/**
	 * Sends mail only when the EMail_Requester_On_Login_Info notification is enabled for the
	 * department, and returns false otherwise. When it is enabled, the user's details are passed
	 * as map entries and the result of mailRequesterOnLoginInfo is returned.
	 */
	private boolean sendMail(Long userID, String userName, String userPwd, String fullName, String email,Long departmentID) throws Exception {
		if(NotificationStringParser.getInstance().isNotificationEnabled("EMail_Requester_On_Login_Info", departmentID)) {
				logger.log(Level.INFO,"fullName : {0}",fullName);
				logger.log(Level.INFO,"email : {0}",email);
				logger.log(Level.INFO,"userName : {0}",userName);
				HashMap ht = new HashMap();
				ht.put("userID",userID);
				ht.put("email",email);
				ht.put("userName",userName);
				ht.put("userPwd",userPwd);
				ht.put("fullName",fullName);
				ht.put("departmentID",departmentID);
				return NotificationStringParser.getInstance().mailRequesterOnLoginInfo(ht);
		}
		return false;
	}
		
		/**
		 * Adds a DepartmentUser link to departmentID for each requester of custID, and then for
		 * each requester of its sub-accounts, when that user is not already in the department. The
		 * new rows are gathered in one DataObject and persisted with a single add at the end.
		 */
		public void ImportUsersToDepartment(Long departmentID,Long custID) throws Exception {
				
				Criteria crit1 = new Criteria(new Column("Customer_Requester","CUSTOMER_ID"),custID,QueryConstants.EQUAL);
				Vector userID = DBUtilities.getInstance().getResultVector("Customer_Requester",crit1,"REQUESTER_ID");
				// Collects sub-account requesters through getSubaccountUsers before the loops, so
				// both loops add to the same DataObject.
				Vector subbAccUserID=getSubaccountUsers(custID);
				System.out.println("subbAccUserID issss "+subbAccUserID);
				DataObject dobj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
				for(int i=0;i<userID.size();i++){
					String uID = userID.get(i).toString();
					Criteria crit2 = new Criteria(new Column("DepartmentUser","USERID"),new Long(uID),QueryConstants.EQUAL);
					Vector deptID = DBUtilities.getInstance().getResultVector("DepartmentUser",crit2,"DEPARTMENTID");
					// Nothing is queued for a user when the department vector is null or
					// departmentID is null.
					if(deptID != null && departmentID != null){
					if(!deptID.contains(departmentID)){
					Row r_user_dept = new Row("DepartmentUser");
					r_user_dept.set("DEPARTMENTID",departmentID);
					r_user_dept.set("USERID",new Long(uID));
					dobj.addRow(r_user_dept);
																								} 
															}
				}
				for(int j=0;j<subbAccUserID.size();j++){
					String subUID = subbAccUserID.get(j).toString();
// Repeats the membership check and row creation for each sub-account requester.
Criteria crit2 = new Criteria(new Column("DepartmentUser","USERID"),new Long(subUID),QueryConstants.EQUAL);
Vector deptID = DBUtilities.getInstance().getResultVector("DepartmentUser",crit2,"DEPARTMENTID");
if(deptID != null && departmentID != null){
if(!deptID.contains(departmentID)){
Row r_user_dept = new Row("DepartmentUser");
r_user_dept.set("DEPARTMENTID",departmentID);
r_user_dept.set("USERID",new Long(subUID));
dobj.addRow(r_user_dept);
																			} 
										}
		
					}
				
				// Persists every queued DepartmentUser row in one call.
				ResourcesUtil.getInstance().getPersistenceRemote().add(dobj);		
				
		}
		
		/**
		 * Returns the requester IDs of accounts whose parent account is custID. The query joins
		 * Customer_Requester.CUSTOMER_ID to SubAccount.SUBACCOUNTID and filters on
		 * PARENTACCOUNTID.
		 */
		public Vector getSubaccountUsers(Long custID) throws Exception {
			System.out.println("parent account id is "+custID);
			
			Vector subbAccUserID = new Vector();

			SelectQuery sq = new SelectQueryImpl(new Table("Customer_Requester"));
			// The loop body runs once with i = 0, which fills the only slot of each single-element
			// join-column array.
			for(int i=0;i<1;i++){
			String[] joinCol3;
			joinCol3 = new String[1];
			joinCol3[i]="CUSTOMER_ID";
		
			String[] joinCol4;
			joinCol4 = new String[1];
			joinCol4[i]="SUBACCOUNTID";
			
		
			Join join2;
			join2 = new Join("Customer_Requester","SubAccount",joinCol3,joinCol4,Join.INNER_JOIN);
			sq.addJoin(join2);
			}
			Criteria crit1 = new Criteria(new Column("SubAccount","PARENTACCOUNTID"),custID,QueryConstants.EQUAL);
			sq.setCriteria(crit1);
			
			
			sq.addSelectColumn(new Column("SubAccount","PARENTACCOUNTID"));
			sq.addSelectColumn(new Column("SubAccount","SUBACCOUNTID"));
			sq.addSelectColumn(new Column("Customer_Requester","REQUESTER_ID"));
			sq.addSelectColumn(new Column("Customer_Requester","CUSTOMER_ID"));
			sq.addSelectColumn(new Column("Customer_Requester","CUST_REQ_ID"));

		DataObject reqDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
	        // Only Customer_Requester rows are read. Null rows are skipped, so the vector holds
	        // just REQUESTER_ID values.
	        Iterator it = reqDO.getRows("Customer_Requester");
	        while(it.hasNext()){
	               Row row = (Row)it.next();
	               if(row !=null)
	               { 		
	            	   Long usrID = (Long)row.get("REQUESTER_ID");
	            	   subbAccUserID.add(usrID);
	            	 }
	        }
			return subbAccUserID;
	
		}
		
	/**
	 * Returns the department IDs in which the user is linked with USERTYPE "Contact".
	 * deleteUsersFromAllDepartments relies on this for its membership check.
	 */
	public Vector getUserDepartments(Long userID) throws Exception
	{
	                Criteria crit = new Criteria(new Column("DepartmentUser","USERID"),userID,QueryConstants.EQUAL);
	                crit=crit.and(new Criteria(new Column("DepartmentUser","USERTYPE"),"Contact",QueryConstants.EQUAL));

		            Vector deptID = DBUtilities.getInstance().getResultVector("DepartmentUser",crit,"DEPARTMENTID");

		return deptID;	                

	}
	/**
	 * Same as the two-argument form with manageViews null, which uses stored views when there are
	 * any.
	 */
	public TreeMap getDefaultViews(HttpServletRequest request) throws Exception {
		TreeMap viewList = getDefaultViews(request, null);
		return viewList;
	}

	/**
	 * Returns an empty map, ordered by CompareImpl, unless the session userType is "Technician".
	 * For technicians with manageViews null, the stored views for view type 9 in the department
	 * are loaded first. The defaults plus filters are added when manageViews is "true" or nothing
	 * was loaded.
	 */
	public TreeMap getDefaultViews(HttpServletRequest request, String manageViews) throws Exception {

		SDResourceBundle bnd = new SDResourceBundle(request);
		Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
		TreeMap viewList = new TreeMap(new CompareImpl());
		String userType = (String)request.getSession().getAttribute("userType");
		if((userType != null) && (userType.equals("Technician"))) {
		    if(manageViews == null)
		    {
		    viewList = ServiceDeskUtil.getInstance().getReOrderedViewsAsTree(request, new Long(9), departmentID);
		    }
		    // A non-null manageViews other than "true" skips the stored lookup, so the map is
		    // still empty here and the defaults are added anyway.
		    if(("true").equals(manageViews) || (viewList.size() < 1))
		    {
            	viewList.put("All_Contacts", bnd.getString("sdp.contacts.allcontacts"));
            	viewList.put("Recent_Contacts",bnd.getString("sdp.contacts.customview.recentcontacts"));
            	viewList.put("Contacts_Without_Account",bnd.getString("sdp.contacts.customview.contactswithoutacc"));
            	viewList.put("Primary_Contacts", bnd.getString("sdp.contacts.customview.primarycontacts"));
            	viewList.put("UnApproved_Contacts",bnd.getString("sdp.contacts.defaultview.unapproved"));
            	// The UnRegistered_Contacts view appears only when the SelfServicePortal module is
            	// enabled.
            	if(ServiceDeskUtil.getInstance().isModuleEnabled("SelfServicePortal"))
            	{
            		viewList.put("UnRegistered_Contacts",bnd.getString("sdp.contacts.customview.unregistered"));
            	}
					viewList = ServiceDeskUtil.getInstance().getFiltersAsTree( new Integer(9), request, viewList);
            }
            System.out.println("return from getFiltersAsTree " + viewList);
		}
		return viewList;
	}

	/**
	 * Builds one Hashtable per user for a 1-based, inclusive page from startIndex to lastIndex
	 * over parentIDs, clamped to the list size. For example, startIndex 11, lastIndex 20 and 15
	 * IDs give i from 10 to 14, which is five users. The full list size is stored in the request
	 * as conTotalCount.
	 */
	public Vector getContactSearchVector(ArrayList parentIDs,int startIndex,int lastIndex,HttpServletRequest request) throws Exception{
		
		Vector vec = new Vector();
		 int totalCount = 0;
		 if(parentIDs != null)
			{
				totalCount = parentIDs.size();
				int lastCount = lastIndex;
				if(totalCount < lastIndex)
				{
					lastCount = totalCount;
				}
				System.out.println("startIndex " + startIndex);
				System.out.println("lastIndex " + lastIndex);
				System.out.println("lastCount " + lastCount);
				for(int i=startIndex-1;i<lastCount;i++)
				{
					Hashtable reqHT1 = new Hashtable();
					Long userID = new Long(parentIDs.get(i).toString());
					
					System.out.println("userID " + userID);
					DataObject userDO = UserAdminUtil.getInstance().getUserDO(userID);
					String userName = "";
					String mail = "";
					String phone = "";
					String mobile = "";
					String job = "";
					String acc = "";
					String parentAcc = "";
					Long accID = null;
					boolean isDeleted = false;
					String contactStatus = "";
					// Fields whose table is missing from the user's DataObject keep their
					// empty-string defaults.
					if(userDO.containsTable("AaaUser"))
					{
						userName = (String)userDO.getFirstValue("AaaUser","FIRST_NAME");
					}
					if(userDO.containsTable("SDUser"))
					{
						Row sdRow = userDO.getFirstRow("SDUser");
						job = (String)sdRow.get("JOBTITLE");
						contactStatus = (String)sdRow.get("STATUS");
					}
					if(userDO.containsTable("AaaUserContactInfo"))
					{
						// The e-mail and phone numbers come from a separate AaaContactInfo fetch
						// keyed by the linked CONTACTINFO_ID.
						Long contID = (Long)userDO.getFirstValue("AaaUserContactInfo","CONTACTINFO_ID");	
						
						if(contID != null)
						{
							Row contRow = new Row("AaaContactInfo");
							contRow.set("CONTACTINFO_ID",contID);
							DataObject contactDO = ResourcesUtil.getInstance().getPersistenceRemote().get("AaaContactInfo",contRow);
							logger.log(Level.FINEST,"The user contact DO is {0}",contactDO);
							
							Row contactInfoRow = contactDO.getFirstRow("AaaContactInfo");
							mail = (String)contactInfoRow.get("EMAILID");
							phone = (String)contactInfoRow.get("LANDLINE");
							mobile = (String)contactInfoRow.get("MOBILE");
						}
					}
						
					// If the organization is a sub-account, accID becomes the parent's ID,
					// parentAcc the parent's name, and acc the sub-account's own name. Otherwise
					// parentAcc is the organization's name and acc stays "".
					if(userDO.containsTable("AaaOrganization"))
					{
						Row custRow = userDO.getFirstRow("AaaOrganization");
						accID = (Long)custRow.get("ORG_ID");
						Criteria suba = new Criteria(new Column("SubAccount","SUBACCOUNTID"),accID,QueryConstants.EQUAL);
						Long issubacc = (Long) DBUtilities.getInstance().getResultObject("SubAccount",suba,"PARENTACCOUNTID");
						if(issubacc != null)
						{
							Criteria accCrit = new Criteria(new Column("AaaOrganization","ORG_ID"),issubacc,QueryConstants.EQUAL);
							parentAcc = (String) DBUtilities.getInstance().getResultObject("AaaOrganization",accCrit,"NAME");
							accID = issubacc;
							acc=(String)custRow.get("NAME");
						}
						else
						{
							parentAcc = (String)custRow.get("NAME");
							accID = (Long)custRow.get("ORG_ID");
							
						}
				
					}
					reqHT1.put("userID", userID);
					// Columns read from rows can be null, and Hashtable rejects null values, so
					// each value is put only when it is non-null.
					if(userName != null)
					{
						reqHT1.put("userName",userName);
					}
					if(mail != null)
					{
						reqHT1.put("mail",mail);
					}
					if(phone != null)
					{
						reqHT1.put("phone",phone);
					}
					if(mobile != null)
					{
						reqHT1.put("mobile",mobile);
					}
					if(parentAcc != null)
					{
						reqHT1.put("parentAcc",parentAcc);
					}
					if(acc != null)
					{
						reqHT1.put("acc",acc);
					}
					if(accID != null)
					{
						reqHT1.put("accID",accID);
						Criteria custCrit=new Criteria(Column.getColumn("Customer","CUSTOMER_ID"),accID,QueryConstants.EQUAL);
									
						// IsDeleted is read from the Customer row for the resolved accID, which is
						// the parent account when the user belongs to a sub-account.
						isDeleted = (Boolean)DBUtilities.getInstance().getResultObject("Customer",custCrit,"ISDELETED");
						reqHT1.put("IsDeleted",isDeleted);
						
					}
					
					if(job != null)
					{
						reqHT1.put("job",job);
					}
					if(contactStatus != null)
					{
						reqHT1.put("conStatus",contactStatus);
					}
					vec.add(reqHT1);
				}
			}
			// Set even when parentIDs is null, in which case the count is 0.
			request.setAttribute("conTotalCount",totalCount);
		return vec;	
	}
	/**
	 * Reuses the "All_Requester" query for the user and department. It swaps the LastUpdatedTime
	 * sort for a CREATEDTIME sort with the same false flag, limits rows with Range(1, 5), and adds
	 * the description column before building the table model.
	 */
	public CVTableModelImpl getReqRecentRequestModel(Long userID,Long departmentID) throws Exception
	{
	        HashMap ht = new HashMap();
	        ht.put("USER_ID",userID);
			String select = "All_Requester";
			SelectQuery sq = SelectQueryUtil.getInstance().getSelectQuery(select, ht,departmentID);
			Column lastUpdColumn = new Column("wo","LASTUPDATED", "LastUpdatedTime");
			SortColumn sc = new SortColumn(lastUpdColumn,false);
			sq.removeSortColumn(sc);
			lastUpdColumn = new Column("wo","CREATEDTIME");
			sc = new SortColumn(lastUpdColumn,false);
			sq.addSortColumn(sc);
			Range range = new Range(1,5);
			sq.setRange(range);
			
			
			sq.addSelectColumn(Column.getColumn("wo","DESCRIPTION"));
			
			CVTableModelImpl model = (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(sq);

			return model;
	}
	
	/**
	 * Runs the given SQL and joins the USER_ID column of every row into a comma-separated string.
	 * Rows 5, 7 and 9 give "5,7,9", and a query with no rows gives null. The query must select a
	 * USER_ID column. Errors are logged and rethrown, and the statement, connection and result set
	 * are closed in finally.
	 */
	public String getAllIdsString(String query)throws Exception
	{
		Statement stmt = null;
		ResultSet rs = null;
		Connection con = RelationalAPI.getInstance().getConnection();
		String accList = null;
		try
		{
			stmt= con.createStatement();
			rs = stmt.executeQuery(query);
			while(rs.next())
			{
				if(accList == null)
				{
					accList = (rs.getString("USER_ID"));
				}
				else
				{
					accList = accList+","+(rs.getString("USER_ID"));
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception while fetching id list : ",e);
			throw e;
		}
		finally
		{
			if(stmt != null)
			{
				stmt.close();
			}
			if(con != null)
			{
				con.close();
			}
			if(rs != null)
			{
				rs.close();
			}
            	}
		return accList;
	}

	/**
	 * Sets SDUser.STATUS to ACTIVE and then records a Requester/Contact "Add" index entry for the
	 * department. The index entry is written whatever the update returns. Any exception is logged
	 * and turned into false.
	 */
	public boolean UpdateToApprove(Long userId,Long departmentID)
	{
		try
		{
			Criteria crit = new Criteria(new Column("SDUser","USERID"),userId,QueryConstants.EQUAL);
			boolean result= DBUtilities.getInstance().updateColumnStatus("SDUser","STATUS","ACTIVE",crit);
			ServiceDeskUtil.getInstance().enterIndexDetails("Requester", "Contact", "Add", userId, departmentID);
			return result;
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception occured while upgrade to approved:::{0}",e);
			return false;
		}
	}
	/**
	 * For each contact, updates its Customer_Requester link to accID, or inserts one if none
	 * exists, and then calls importRelatedAccounts with the old and new account IDs. contactArr
	 * must not be empty: with no IDs, the trimming substring gets a negative end and throws.
	 */
	public boolean AssignContactsToAccount(Long accID,String[] contactArr,Long departmentID)throws Exception
	{	
		logger.log(Level.INFO,"Account ID inside operation  {0}",accID);
		
		String contactIds = "";
		
		for(int i=0;i<contactArr.length;i++)
		{
		
		  	Long userID = new Long(contactArr[i]);
		  	contactIds = contactIds + userID.toString()+", ";
		  	
			logger.log(Level.INFO,"The userid which is to be changed {0}",userID);
			Criteria criteria = new Criteria(new Column("Customer_Requester", "REQUESTER_ID"),new Long(userID), QueryConstants.EQUAL);
			DataObject ch_DO = ResourcesUtil.getInstance().getPersistenceRemote().get("Customer_Requester",criteria);
			// The old account is read before the link is changed, so importRelatedAccounts
			// receives the previous account.
			Long oldAccID = CustomersUtil.getInstance().getCustomerID(new Long(userID));
			Long newAccID = accID;
	
			if(ch_DO.containsTable("Customer_Requester"))
			{
				DBUtilities.getInstance().updateColumnStatus("Customer_Requester","CUSTOMER_ID",new Long(accID),criteria);
		
			}
			else
			{
					DataObject dobj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
		
					Row r_custUser = new Row("Customer_Requester");
					r_custUser.set("CUSTOMER_ID",accID);
					r_custUser.set("REQUESTER_ID",new Long(userID));
					dobj.addRow(r_custUser);									
					ResourcesUtil.getInstance().getPersistenceRemote().add(dobj);				
		
			}
			CustomersUtil.getInstance().importRelatedAccounts(oldAccID,newAccID,new Long(userID),departmentID);
		}
		// Removes the trailing ", ". For IDs 12 and 15, "12, 15, " becomes "id 12, 15", which is
		// logged through createMsgNPopulateErrorLog.
		contactIds=contactIds.substring(0,contactIds.length()-2);
		contactIds="id "+contactIds;
		HashMap<String, Object> errMsgMap = new HashMap<String, Object>();
		errMsgMap.put("name", contactIds);
		errMsgMap.put("module", "Contact");
		errMsgMap.put("subModule", "Contact");
		errMsgMap.put("probCause", "Not Defined");
		errMsgMap.put("operation", 2);
		errMsgMap.put("typeOfInfo", 2);
		ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
		return true;
	}	
	/**
	 * Parses the JSON in the input_data parameter and sets is_privacy_enabled from the global
	 * Privacy_Conf/Anon_User value, replacing any value sent by the client.
	 */
	public JSONObject anonymizeUser(HttpServletRequest request) throws Exception
	{
		String input = request.getParameter("input_data");
		JSONObject json = new JSONObject(input);
		String isAnonUserEnabled = ServiceDeskUtil.getInstance().getGlobalConfigValue("Privacy_Conf", "Anon_User");
		boolean isAnon = "true".equals(isAnonUserEnabled);
		json.put("is_privacy_enabled", isAnon);
		return anonymizeUser(request, json);
	}

	/**
	 * Expects the keys is_privacy_enabled, user, len and dept_id. len drives the loop, and entries
	 * are read outside the per-user try. The user array must therefore hold at least len entries,
	 * or the JSON error leaves the method.
	 */
	public JSONObject anonymizeUser(HttpServletRequest request,JSONObject json) throws Exception
	{
			boolean isPrivacyEnabled = json.getBoolean("is_privacy_enabled");
			JSONArray userArray = json.getJSONArray("user");
			int len = json.getInt("len");
			String departmentId = json.getString("dept_id");
			Long deptId = new Long(departmentId);
			
			
			ArrayList failedUserDelList = new ArrayList();			
			
			boolean hasAnyUserAnonymized = false;

			String msg = "Contact details deleted.";
			String status = "success";
			String deleteType ="normalContDel";
			// With a null request, the English default message is used instead of the localized
			// one.
			if(request != null)
			{
				SDResourceBundle bnd = new SDResourceBundle(request);
				msg = bnd.getString("sdp.requests.viewrequest.requesterdeletemsg");
			}


			for(int i=0; i<len; i++) {
				JSONObject userJson = userArray.getJSONObject(i);
				String id =  userJson.getString("id");
				try{					
					if(isPrivacyEnabled) {
						String anonymizeUsername = userJson.getString("anonymize_name");
						// Escape markup in the replacement name
						if(anonymizeUsername.contains("<") || anonymizeUsername.contains(">")){
							// For example, "<b>" becomes "&ltb&gt".
							anonymizeUsername = anonymizeUsername.replaceAll("<", "&lt");
							anonymizeUsername = anonymizeUsername.replaceAll(">", "&gt");
						}
						UserAdminUtil.getInstance().deleteContactDetails(id, deptId, request, false,deleteType,anonymizeUsername);
					} else {
						UserAdminUtil.getInstance().deleteContactDetails(id, deptId, request, false,deleteType);
					}
					// Set after any one successful deletion and never reset, so one success is
					// enough to avoid the failure status.
					hasAnyUserAnonymized = true;
				} catch(Exception e){
					failedUserDelList.add(id);
					logger.log(Level.INFO,"Exception while anonymizing user  {0}",e);
				}
			}

			// If every user succeeds, the status is success with the delete message. Partial
			// failure gives a warning with the failed IDs appended. No success at all, which
			// includes len 0 with an empty list, gives failure.
			if(hasAnyUserAnonymized)
			{
				if(failedUserDelList.size() > 0)
				{
					// ArrayList formatting puts brackets around the IDs, so one failed ID 7
					// appears as "Users with id [7] are failed to anonymize."
					msg = msg + " Users with id "+failedUserDelList+ " are failed to anonymize.";
					status = "warning";
				}
			}
			else
			{
				msg = "Users with id "+failedUserDelList+ " are failed to anonymize.";
				status = "failure";
			}

			JSONObject resultJson = new JSONObject();
			resultJson.put("msg", msg);
			resultJson.put("status", status);
		return resultJson;
	}
}
