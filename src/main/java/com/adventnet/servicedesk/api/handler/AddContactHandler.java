/*
 * Handles the contact add and update API calls: it reads the request parameters, resolves the
 * business unit (department) and checks the caller's permission there, validates the email
 * addresses and looks for contacts that already use them, then fills one HashMap that goes to
 * UserAdminUtil as either a new user or an update. The action "addContact" also accepts camelCase
 * parameter names, "add_contact" behaves the same without those fallbacks, and "update_contact"
 * needs a numeric contact id. A rejection writes an error through APIError and returns at once.
 * The value "noValue" in an optional field means the stored value should be cleared.
 */
package com.adventnet.servicedesk.api.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.api.APIErrMsg;
import com.adventnet.servicedesk.api.APIError;
import com.adventnet.servicedesk.api.APIResponse;
import com.adventnet.servicedesk.api.APIUtil;
import com.adventnet.servicedesk.api.MethodHandler;
import com.adventnet.servicedesk.customer.util.CustomersUtil;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * All request data is kept in local variables, so the one shared instance holds no per-call state
 * apart from the logger.
 */
public class AddContactHandler implements MethodHandler{
	
	Logger logger = Logger.getLogger(AddContactHandler.class.getName());
	/**
	 * Created eagerly when the class loads and handed out by getInstance.
	 */
	private static MethodHandler instance = new AddContactHandler();

	public static MethodHandler getInstance(){
		return instance;
	}
	
	/**
	 * The struct supplies resp-format, action, departmentIDs and userID; prop holds the request
	 * parameters. The response is written through APIError or APIResponse, so nothing is returned.
	 */
	public void handleMethod(Map struct,HttpServletRequest request,HttpServletResponse response)
	{
		String respFormat = (String) struct.get("resp-format");
		logger.log(Level.INFO,"respFormat   {0}",respFormat);
		
		String operation = (String) struct.get("action");
		logger.log(Level.INFO,"operation   {0}",operation);
		
		Properties prop = APIUtil.setRequestDetailsinProperty(request);
		
		String name = (String) prop.get("name");
		logger.log(Level.INFO,"name    {0}",name);
		
		String email = (String) prop.get("email");
		logger.log(Level.INFO,"email    {0}",email);
		
		String alternateEmail = (String) prop.get("alternate_email");
		logger.log(Level.INFO,"alternateEmail   {0}",alternateEmail);
		
		String phone = (String) prop.get("phone");
		logger.log(Level.INFO,"phone    {0}",phone);
		
		String mobile = (String) prop.get("mobile");
		logger.log(Level.INFO,"mobile   {0}",mobile);
		
		String jobTitle = (String) prop.get("job_title");
		logger.log(Level.INFO,"jobTitle   {0}",jobTitle);
		
		String twitterHandle = (String) prop.get("twitter_handle");
		logger.log(Level.INFO,"twitterHandle   {0}",twitterHandle);
		
		String account = (String) prop.get("account");
		logger.log(Level.INFO,"account   {0}",account);
		
		String loginName = (String) prop.get("login_name");
		logger.log(Level.INFO,"loginName   {0}",loginName);
		
		String password = (String) prop.get("password");
		// Only whether a password was sent is logged, never its value.
		logger.log(Level.INFO,"password present   {0}",password != null);
		
		String description = (String) prop.get("description");
		logger.log(Level.INFO,"description   {0}",description);
		
		String contactIDStr = (String) prop.get("id");
		logger.log(Level.INFO,"contactIDStr   {0}",contactIDStr);
		
		String departmentName = (String) prop.get("business_unit");
		logger.log(Level.INFO,"departmentName   {0}",departmentName);
		
		// For addContact the snake_case parameter wins; the camelCase name is read only when the
		// snake_case one is absent.
		if("addContact".equals(operation))
		{
			if(departmentName == null) 
			{
				departmentName = (String) prop.get("businessUnit");
			}
			if(twitterHandle == null )
			{
				twitterHandle = (String) prop.get("twitterHandle");
			}
			if(jobTitle == null )
			{
				jobTitle = (String) prop.get("jobTitle");
			}
			if(alternateEmail == null )
			{
				alternateEmail = (String) prop.get("alternateEmail");
			}
			if(loginName == null )
			{
				loginName = (String) prop.get("loginName");
			}
		}	
		
		// departmentIDs is used only when adding a contact without a business unit; userID is the
		// caller whose permissions are checked.
		Vector departmentIDs = (Vector) struct.get("departmentIDs");
		Long userID = (Long) struct.get("userID");
		
		try{
			HashMap contactAddHash = new HashMap();
											
			Long departmentID = null;
			// A missing or empty business unit skips the lookup. An unknown name rejects the call
			// for every action, before any action-specific check.
			if(departmentName != null && !departmentName.equals(""))
			{
				departmentID = APIUtil.getDepartmentID(departmentName);
				if(departmentID == null)
				{
					APIError.getInst(respFormat).NoSuchDepartmentError(struct, request, response, APIErrMsg.NoSuchDepartment());
					return;
				}
			}
					
			if("update_contact".equals(operation))
			{
				if(contactIDStr != null && !contactIDStr.equals(""))
				{
					// The parse is only a format check; for example "12a" throws and is reported
					// as a wrong type for "id".
					try{ new Long(contactIDStr);}
					catch(Exception e)
					{
						logger.log(Level.INFO,"contact ID is not a number");
						APIError.getInst(respFormat).WrongTypeErr(struct,request,response,APIErrMsg.WrongType("id","Long"));
						return;
					}
				}
				else
				{   
					logger.log(Level.INFO,"contact ID is not present");
					APIError.getInst(respFormat).BadURIErr(struct, request, response, "contact ID cannot be empty."); //No I18N
					return;   
				}
				// Finds the contact's DepartmentUser rows of type Contact, narrowed to the given
				// business unit when there is one.
				Criteria conCrit = new Criteria(Column.getColumn("DepartmentUser","USERID"),new Long(contactIDStr),QueryConstants.EQUAL);	
				conCrit = conCrit.and(new Criteria(Column.getColumn("DepartmentUser","USERTYPE"),"Contact",QueryConstants.EQUAL));	
				if(departmentID !=null)
				{
					conCrit = conCrit.and(new Criteria(Column.getColumn("DepartmentUser","DEPARTMENTID"),departmentID,QueryConstants.EQUAL));	
				}
				Vector contactDeptIDs = DBUtilities.getInstance().getResultVector("DepartmentUser",conCrit,"DEPARTMENTID");
				// Exactly one row is required. A contact in two business units with no unit given
				// yields 2 rows and "Business Unit is not provided."; zero rows gives "Contact
				// does not exists.".
				if(contactDeptIDs.size() != 1)
				{
					if(contactDeptIDs.size() > 1 && departmentID == null)
					{
						APIError.getInst(respFormat).BadURIErr(struct, request, response, "Business Unit is not provided."); //No I18N
					}
					else
					{
						APIError.getInst(respFormat).BadURIErr(struct, request, response, "Contact does not exists."); //No I18N
					}
					return;
				}
				else
				{
					// The department comes from the matched row, so the later steps use the
					// contact's own unit even when the caller gave none.
					departmentID = (Long)contactDeptIDs.get(0);
					if(!APIUtil.isUserPermitted(userID,departmentID,"ModifyAccounts")) //No I18N
					{
						logger.log(Level.INFO,"User does not have permission to update contact in businessunit   {0}",departmentID);
						APIError.getInst(respFormat).PermissionDeniedErr(struct,request,response,APIErrMsg.PermissionDenied());
						return;
					}
					
				}
            }
			if("addContact".equals(operation) || "add_contact".equals(operation))
			{
				if(name == null || (name.equals("") && (email == null || email.equals("")))) //No I18N
				{
					logger.log(Level.INFO,"No request parameter are present");
					APIError.getInst(respFormat).BadURIErr(struct, request, response, "Contact name is mandatory to add contact. "); //No I18N
					
					return;
				}	
				if(departmentID == null)
				{
					// The caller's department is the default only when the caller has exactly one.
					if(departmentIDs != null && departmentIDs.size() == 1)
					{
						departmentID = (Long)departmentIDs.get(0);
					}	
					else if(departmentName == null || departmentName.equals(""))	
					{
						APIError.getInst(respFormat).BadURIErr(struct, request, response, "Business Unit is not provided."); //No I18N
						return;
					}
					else
					{
						APIError.getInst(respFormat).NoSuchDepartmentError(struct, request, response, APIErrMsg.NoSuchDepartment());
						return;
					}
				}	
				if(!APIUtil.isUserPermitted(userID,departmentID,"CreateAccounts")) //No I18N
				{
					logger.log(Level.INFO,"User does not have permission to add contact in businessunit  {0}",departmentID);
					APIError.getInst(respFormat).PermissionDeniedErr(struct,request,response,APIErrMsg.PermissionDenied());
					return;
				}			
			}
			logger.log(Level.INFO,"departmentID :::::: {0}",departmentID);
			Vector contactDeptVector = new Vector();
			contactDeptVector.add(departmentID);
			contactAddHash.put("departmentID",departmentID);
			contactAddHash.put("assignedDepartments",contactDeptVector);
			// "noValue" becomes "-" before validation. The later "noValue" check on email
			// therefore no longer matches, and "-" is what is looked up and stored.
			if("noValue".equals(email))
			{
				email = "-";
			}
			else if(email != null && !"".equals(email) && !APIUtil.validateEmail(email)) //No I18N
			{
				APIError.getInst(respFormat).NoSuchEmailError(struct, request, response, APIErrMsg.NoSuchEmail());
				return;
			}
			// An invalid alternate email is blanked rather than rejected, so it is neither looked
			// up nor put into the hash.
			if(alternateEmail != null && !"".equals(alternateEmail) && !"noValue".equals(alternateEmail) && !APIUtil.validateEmail(alternateEmail)) //No I18N
			{
				alternateEmail = "";
			}
			
			Long contactID = null;
			Boolean updateContact = false;
			
			// Empty addresses are not looked up; a non-null result is the id of an existing
			// contact with that address.
			Long emailContactID = (email != null && !"".equals(email))?APIUtil.checkContact(email):null;
			Long alternateContactID = (alternateEmail != null && !"".equals(alternateEmail))?APIUtil.checkContact(alternateEmail):null;
			
			if("addContact".equals(operation) || "add_contact".equals(operation)){

				// The two addresses belong to different existing contacts, so they cannot be
				// merged into one.
				if(emailContactID != null && alternateContactID != null && !emailContactID.equals(alternateContactID))
				{
					APIError.getInst(respFormat).ContactWithSameEmailError(struct, request, response, APIErrMsg.ContactWithSameEmail(alternateEmail));
					return;
				}
				else
				{
					// A match on the primary email takes precedence over one on the alternate
					// email.
					contactID = (emailContactID != null)?emailContactID:alternateContactID;
				}
				
				// An existing contact with the same address turns the add into an update of that
				// contact, unless it is already in this business unit.
				if(contactID != null)
				{
					Criteria contactCrit = new Criteria(Column.getColumn("DepartmentUser","USERID"),contactID,QueryConstants.EQUAL);	
					Vector contactDeptIDs = DBUtilities.getInstance().getResultVector("DepartmentUser",contactCrit,"DEPARTMENTID");
					if(contactDeptIDs != null && contactDeptIDs.contains(departmentID))
					{
						APIError.getInst(respFormat).ContactWithSameEmailError(struct, request, response, APIErrMsg.ContactWithSameEmail((emailContactID != null)?email:alternateEmail));
						return;
					}
					else if(contactDeptIDs != null && !contactDeptIDs.contains(departmentID))
					{
						Criteria crit =  new Criteria(Column.getColumn("AaaUser","USER_ID"),contactID,QueryConstants.EQUAL);	
						String contactName = (String) DBUtilities.getInstance().getResultObject("AaaUser",crit,"FIRST_NAME");
						if(!name.equals(contactName) && emailContactID != null && alternateContactID != null && !emailContactID.equals(alternateContactID))
						{
							APIError.getInst(respFormat).ContactWithSameEmailError(struct, request, response, APIErrMsg.ContactWithSameEmail(alternateEmail));
							return;
						}
					}
					// A non-null result from getContactIDFromEmail for either address rejects the
					// call. The same check runs below when no contact matched.
					Long supportRepId4Email=null;
					if(email!=null)
						supportRepId4Email = ServiceDeskUtil.getInstance().getContactIDFromEmail(email);
					
					Long supportRepId4AlternateEmail = null;
					if(alternateEmail!=null)
						supportRepId4AlternateEmail = ServiceDeskUtil.getInstance().getContactIDFromEmail(alternateEmail);
					
					if(supportRepId4Email!=null || supportRepId4AlternateEmail!= null)
					{
						APIError.getInst(respFormat).ContactWithSameEmailError(struct, request, response, APIErrMsg.ContactWithSameEmail((emailContactID != null)?email:alternateEmail));
						return;
					}
					// The contact's current account is kept, and it is overwritten later only when
					// an account parameter is sent.
					Criteria crit = new Criteria(Column.getColumn("Customer_Requester","REQUESTER_ID"),contactID,QueryConstants.EQUAL);		
					Long accountId = (Long) DBUtilities.getInstance().getResultObject("Customer_Requester",crit,"CUSTOMER_ID");
					contactAddHash.put("accountID",accountId);
					updateContact = true;
				}
				else
				{
					Long supportRepId4Email = null;
					if(email!=null)
						supportRepId4Email = ServiceDeskUtil.getInstance().getContactIDFromEmail(email);

					Long supportRepId4AlternateEmail = null;
					if(alternateEmail!=null){
					supportRepId4AlternateEmail = ServiceDeskUtil.getInstance().getContactIDFromEmail(alternateEmail);
					}	
					if(supportRepId4Email!=null || supportRepId4AlternateEmail!= null)
					{
						APIError.getInst(respFormat).ContactWithSameEmailError(struct, request, response, APIErrMsg.ContactWithSameEmail((emailContactID != null)?email:alternateEmail));
						return;
					}
					if(contactID != null){
						updateContact = true;
					}
				}	
			}	
			else if("update_contact".equals(operation))
			{
				// On update, each address may belong only to this contact. For example, with id 5
				// and an email owned by contact 7, the call is rejected.
				contactID = new Long(contactIDStr);
				if(emailContactID != null && !contactID.equals(emailContactID))
				{
					APIError.getInst(respFormat).ContactWithSameEmailError(struct, request, response, APIErrMsg.ContactWithSameEmail(email));
					return;
				}
				else if(alternateContactID != null && !contactID.equals(alternateContactID))
				{
					APIError.getInst(respFormat).ContactWithSameEmailError(struct, request, response, APIErrMsg.ContactWithSameEmail(alternateEmail));
					return;
				}
				else
				{
					updateContact = true;
				}	
			}	
			
			
							
			// Optional fields that are absent or empty are left out of the hash, which leaves them
			// unchanged on update; "noValue" is stored as an empty string to clear the field.
			if(email != null && !"".equals(email))
			{
				email = ("noValue".equals(email))?"":email;
				contactAddHash.put("email",email);
			}
			
			contactAddHash.put("name",name);
			contactAddHash.put("userType","Contact");
			
			if(alternateEmail != null &&  !"".equals(alternateEmail))
			{
				alternateEmail = (alternateEmail.equals("noValue"))?"":alternateEmail;
				contactAddHash.put("alternateEmail",alternateEmail);
			}
			
			if(phone != null && !"".equals(phone))
			{
				phone = phone.equals("noValue")?"":phone;
				contactAddHash.put("phone",phone);
			}
			if(mobile != null && !"".equals(mobile)){
				mobile = mobile.equals("noValue")?"":mobile;
				contactAddHash.put("mobile",mobile);
			}	
										
			if(jobTitle != null && !"".equals(jobTitle))
			{
				jobTitle = jobTitle.equals("noValue")?"":jobTitle;
				contactAddHash.put("jobTitle",jobTitle);
			}
			
			if(twitterHandle != null && !"".equals(twitterHandle)){
				twitterHandle = twitterHandle.equals("noValue")?"":twitterHandle;	
				contactAddHash.put("twitterHandle",twitterHandle);
			}	
			Boolean provideLogin = false;
			
			// A login is provisioned only when both login name and password are non-empty.
			// contactID is null for a brand-new contact when the name is checked against existing
			// logins.
			if(loginName != null && !"".equals(loginName) && password != null && !"".equals(password))
			{
				if(APIUtil.checkAllLoginNames(loginName,contactID))		
				{
					APIError.getInst(respFormat).LoginNameExistsError(struct, request, response, APIErrMsg.LoginNameExists(loginName));
					return;
				}					
				else 
				{
					provideLogin = true;
					contactAddHash.put("loginName", loginName);
					contactAddHash.put("password", password);
				}	
			}
			
			// On update, a login name without a password is passed on only when
			// checkIfLoginPresent returns true for the contact.
			if( "update_contact".equals(operation) && loginName != null && !"".equals(loginName)) { //No I18N
				boolean isLoginNameChanged=APIUtil.checkIfLoginPresent(contactID);
				if(isLoginNameChanged){
					contactAddHash.put("loginName", loginName);
				}	
			}
			contactAddHash.put("provideLogin",provideLogin);
										
			if(description != null &&  !"".equals(description))
			{
				description = description.equals("noValue")?"":description;
				contactAddHash.put("description",description);
			}
			Long accID = null;
										
			// With no account parameter the account is left alone. A known account maps "noValue"
			// or "0" to 0L, and otherwise to its id. An unknown non-empty name creates a new
			// account. An empty string sets accID to null and marks accountStatus "None_API",
			// which removes the account link after an update.
			if(account != null)
			{	
				accID = APIUtil.checkAccount(account);
				if(accID != null)
				{
					accID = (account.equals("noValue") || account.equals("0"))?0L:accID;//No I18N
					
				}
				else if(!"".equals(account))
				{
					DataObject dob = CustomersUtil.getInstance().addNewAccount(account,request);
				    // addNewAccount may give no organization row; accID then stays null.
				    if((dob != null) && dob.containsTable("AaaOrganization")){	//No I18N
				    	accID = (Long) dob.getFirstValue("AaaOrganization","ORG_ID");	//No I18N
					}	
				}
				else
				{
					contactAddHash.put("accountStatus", "None_API"); //NO I18N 
				}	
				contactAddHash.put("accountID",accID);
			}
			String requestViewRole = (String) prop.get("requestViewRole");
			// On update, an unrecognised role value becomes "", and the stored role is reset to
			// that.
			if(updateContact)
			{
				if("all".equals(requestViewRole))                          //No I18N
				{
					requestViewRole = "Admin";                    //No I18N
				}
				else if("accountRequest".equals(requestViewRole))        //No I18N
				{
					requestViewRole = "Manager";                             //No I18N
				}
				else if("ownRequests".equals(requestViewRole))             //No I18N
				{
					requestViewRole = "User";                  //No I18N
				}
				else
				{
					requestViewRole = "";  //NO I18N
				}
				contactAddHash.put("isAdminContact", requestViewRole);  //NO I18N
			}
			else
			{
				// A new contact gets Admin or Manager only when linked to a non-zero account. For
				// example, requestViewRole "all" with no account becomes "User".
				if(accID != null && accID.longValue() != 0L && "all".equals(requestViewRole))
				{
					requestViewRole = "Admin";                  //No I18N
				}
				else if(accID != null && accID.longValue() != 0L && "accountRequest".equals(requestViewRole))
				{
					requestViewRole = "Manager";                  //No I18N
				}
				else
				{
					requestViewRole = "User";                  //No I18N
				}
				contactAddHash.put("isAdminContact", requestViewRole);  //NO I18N
			}
			
			// departmentID is placed in the map for setModuleUDF and removed afterwards, so only
			// field values reach the hash.
			HashMap udfMap = new HashMap();
			udfMap.put("departmentID",departmentID);
			APIUtil.setModuleUDF(udfMap,prop,"Requester_Fields",null,null);
			logger.log(Level.INFO,"udfMap   {0}",udfMap);
			
			udfMap.remove("departmentID");
												
			contactAddHash.put("udfMap",udfMap);
			
			HashMap globalUdfMap = new HashMap();
			// Global contact fields are resolved against the configuration department from
			// getSCPConfigDeptID, not the contact's unit.
			globalUdfMap.put("departmentID",ServiceDeskUtil.getInstance().getSCPConfigDeptID());
			APIUtil.setModuleUDF(globalUdfMap,prop,"GlobalContact_Fields",null,null);
			globalUdfMap.remove("departmentID");
			contactAddHash.put("globalUdfMap",globalUdfMap);
			try{
				// A copy without the password is what gets logged; the original map still carries
				// it to UserAdminUtil.
				HashMap contactLogHash = new HashMap(contactAddHash);
				contactLogHash.remove("password");
				logger.log(Level.INFO,"update contact value isssss   {0}",(updateContact)+"     "+contactLogHash);
				Long user_ID ;
				if(!updateContact){
					user_ID = UserAdminUtil.getInstance().addNewUser(contactAddHash);
				}
				else
				{
					// updateUser receives the contact id as a string plus the is_api flag.
					contactAddHash.put("is_api" , true);
					contactAddHash.put("userID",contactID.toString());
					user_ID = UserAdminUtil.getInstance().updateUser(contactAddHash);
					// The account id is passed as both the old and new account; it may be null
					// when no account parameter was sent.
					CustomersUtil.getInstance().importRelatedAccounts(accID, accID , contactID , departmentID);
					String accountStatusFromAPI = (String)contactAddHash.get("accountStatus");
					if("None_API".equals(accountStatusFromAPI))	//Removes the contact from the account when the account param is empty
					{
						// The DepartmentUser id must be read before the deletes, since it is the
						// key for the Requester rows removed below.
						Criteria deptusercrit1 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), user_ID, QueryConstants.EQUAL);
						Criteria deptusercrit2 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
						Criteria deptusercrit3 = ( deptusercrit1 ).and( deptusercrit2 );
						Long deptuserID = (Long) DBUtilities.getInstance().getResultObject("DepartmentUser", deptusercrit3, "DEPARTMENTUSERID");
						Criteria delCustUserRow = new Criteria(Column.getColumn("Customer_Requester", "REQUESTER_ID"), user_ID, QueryConstants.EQUAL);    
						ResourcesUtil.getInstance().getPersistenceRemote().delete(delCustUserRow);
						Criteria delFromRequester = new Criteria(Column.getColumn("Requester", "DEPARTMENTUSERID"), deptuserID, QueryConstants.EQUAL);   
						ResourcesUtil.getInstance().getPersistenceRemote().delete(delFromRequester);
					}		
				}
				// The login details are mailed only for a new login, and only if that notification
				// is enabled for the business unit.
				if (provideLogin) 
				{
					Criteria loginCrit = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), user_ID, QueryConstants.EQUAL);    
					Long loginID = (Long) DBUtilities.getInstance().getResultObject("AaaLogin", loginCrit, "LOGIN_ID");
					if(NotificationStringParser.getInstance().isNotificationEnabled("EMail_Requester_On_Login_Info",departmentID)){
						ServiceDeskUtil.getInstance().sendPasswdResetMail(loginID, loginName, password, departmentID);
					}	
				}
				
				// An empty contact array gives a success message instead of contact output.
				JSONObject contactJson = APIUtil.fetchContactDetails(user_ID);

				if(contactJson!=null && contactJson.getJSONArray("contact").length()>0){
					APIResponse.getInst().showMouduleOutput(struct,request,response,contactJson,respFormat,"contact");	//No I18N
				}
				else{
					APIResponse.getInst().ShowSuccessMessage(struct, request, response, respFormat, APIErrMsg.NoSuchContacForParam());
				}
			}
			catch(Exception e) 
			{
				// Failures during the save or response step are reported as a generic database
				// error.
				e.printStackTrace();
				APIError.getInst(respFormat).DBErr(struct,request,response,APIErrMsg.GenErr());
				return;
			}
		}	
		catch(Exception e)
		{
			// Failures before the save, such as lookups or account creation, get the same generic
			// error.
			e.printStackTrace();
			APIError.getInst(respFormat).DBErr(struct,request,response,APIErrMsg.GenErr());
			return;
		}
	}
}
