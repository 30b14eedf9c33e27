/*
 * Serves the contact-lookup API call: it reads caller details from the struct map and filters from
 * the request properties, then resolves and checks the business unit. It narrows the caller's
 * department list to those the caller may view. In the "contacts_by_view" operation it fetches
 * contacts through a named view. Otherwise it looks up one contact by id or email, or many by
 * account or first-name prefix. Each failure writes an error through APIError and returns at once,
 * so exactly one response is written per call.
 */
package com.adventnet.servicedesk.api.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.servicedesk.api.APIErrMsg;
import com.adventnet.servicedesk.api.APIError;
import com.adventnet.servicedesk.api.APIResponse;
import com.adventnet.servicedesk.api.APIUtil;
import com.adventnet.servicedesk.api.MethodHandler;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.DBUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetContactHandler implements MethodHandler{

	/**
	 * Per-instance logger; every handled parameter is logged at INFO on each call.
	 */
	Logger logger = Logger.getLogger(GetContactHandler.class.getName());

	/**
	 * Single shared instance returned by getInstance, so handleMethod must keep all per-request
	 * state in locals.
	 */
	private static MethodHandler instance = new GetContactHandler();

	public static MethodHandler getInstance() {
		return instance;
	}

	@Override
	public void handleMethod(Map struct, HttpServletRequest request,
			HttpServletResponse response) {

		logger.log(Level.INFO, "inside get contact handler class");
		String respFormat = (String) struct.get("resp-format");
		logger.log(Level.INFO, "respFormat " + respFormat);

		// ID of the calling user, used for permission checks; distinct from userId and userID
		// below, which hold the contact being looked up.
		Long user_ID = (Long) struct.get("userID");
		logger.log(Level.INFO, "user_ID " + user_ID);
		String operation = (String) struct.get("action");
		logger.log(Level.INFO, "operation " + operation);

		// Request parameters are read from this Properties object, not from request.getParameter
		// directly.
		Properties prop = APIUtil.setRequestDetailsinProperty(request);

		String contactID = (String) prop.get("id");
		logger.log(Level.INFO, "contactID " + contactID);

		String account = (String) prop.get("account");
		logger.log(Level.INFO, "account " + account);

		String contact = (String) prop.get("email");
		logger.log(Level.INFO, "contact " + contact);

		String startsWith = (String) prop.get("starts_with");
		logger.log(Level.INFO, "startsWith " + startsWith);

		String departmentName = (String) prop.get("business_unit");
		logger.log(Level.INFO, "departmentName  " + departmentName);

		String count = (String)prop.get("count");
    	logger.log(Level.INFO, "count " + count);
    	String countFrom = (String)prop.get("count_from");
    	logger.log(Level.INFO, "countFrom " + countFrom);

    	// To handle old style businessUnit param name
    	if(("getContact".equals(operation) || "contact".equals(operation)) && departmentName == null)
    	{
        	departmentName = (String) prop.get("businessUnit");
    	}
    	// To handle lower case operation starts with param
    	if("getcontact".equals(operation.toLowerCase())) {
    		if(startsWith == null) {
    			startsWith = (String) prop.get("startsWith");
    		}
    		if(departmentName == null) {
            	departmentName = (String) prop.get("businessUnit");
        	}
    	}

		Long userId = null;
		if(contactID != null){
			try{
    			// A non-numeric id such as "abc" fails here and ends the call with a wrong-type
    			// error before any database work.
    			userId = new Long(contactID);
			}catch (Exception e) {
				e.printStackTrace();
				APIError.getInst(respFormat).WrongTypeErr(struct, request, response,APIErrMsg.WrongType("id", "Long"));
				return;
			}
    	}

		try {
			// Finds every department the requested contact belongs to, so an ambiguous contact can
			// be rejected.
			Criteria conCrit = new Criteria(Column.getColumn("DepartmentUser","USERID"), userId, QueryConstants.EQUAL);
			Vector contactDeptIDs = DBUtilities.getInstance().getResultVector("DepartmentUser", conCrit, "DEPARTMENTID");

			// A contact in two or more business units needs an explicit business unit; with one or
			// zero memberships the request may omit it.
			if(contactDeptIDs.size() > 1 && departmentName == null) {
				APIError.getInst(respFormat).BadURIErr(struct, request, response, "Business Unit is not provided.");
				return;
			}

    	Boolean isParamPresent = false;
    	Long departmentID = null;

    	// Departments the caller already has access to; this same Vector object is changed in
    	// place further down, so the change is visible through struct.
    	Vector departmentIDs = (Vector)struct.get("departmentIDs");

    	if(departmentName != null && !"".equals(departmentName.trim()))
    	{
	    	try{
	    		// A lookup failure is reported as a generic DB error, while a name that resolves
	    		// to null is handled by the branch below.
	    		departmentID = APIUtil.getDepartmentID(departmentName.trim());
	    	}catch (Exception e) {
				e.printStackTrace();
				APIError.getInst(respFormat).DBErr(struct, request, response,APIErrMsg.GenErr());
				return;
			}
    	}

    	logger.log(Level.INFO, "departmentID " + departmentID);

    	// Three outcomes: a resolved unit outside the caller's list is refused; a non-blank name
    	// that did not resolve is "no such department"; a valid unit narrows the list to that one
    	// ID.
    	if((departmentID != null) && (!departmentIDs.contains(departmentID))){

    		logger.log(Level.INFO, "No permission to access this BU" );
	    	String err = "You do not have permission in the Business Unit [" + departmentName + "] ";
        	APIError.getInst(respFormat).UnSupportedOpErr(struct, request, response,err);
        	return;
    	}else
    	if(departmentName != null && !"".equals(departmentName.trim()) && departmentID == null){

		logger.log(Level.INFO, "No such BU " );

    	APIError.getInst(respFormat).NoSuchDepartmentError(struct, request, response, APIErrMsg.NoSuchDepartment());
    	return;
    	}else
	    if(departmentID != null){

			departmentIDs.removeAllElements();
	    	departmentIDs.addElement(departmentID);
		}

	   	String isFromApp = request.getHeader("scpnativeapp");
	    logger.log(Level.INFO,"isFromApp  "+isFromApp);

	    try{
		    // Native-app requests with starts_with and a business unit where the caller may create
		    // requests are limited to that unit without the ViewAccounts check. All others keep
		    // only the departments returned by getDepartmentsForRole for "ViewAccounts".
		    if(isFromApp != null && !"".equals(isFromApp) && "true".equals(isFromApp) && startsWith != null && departmentID != null
		    		&& APIUtil.isUserPermitted(user_ID, departmentID, "CreateRequests")){
			    logger.log(Level.INFO,"in scpnative app check::::::: ");
			    departmentIDs.removeAllElements();
			    departmentIDs.addElement(departmentID);
			}else{
			    departmentIDs = APIUtil.getDepartmentsForRole(user_ID, "ViewAccounts", departmentIDs);
			}
	    }
	    catch(Exception e){
	    	e.printStackTrace();
	    	APIError.getInst(respFormat).DBErr(struct, request, response,APIErrMsg.GenErr());
	    	return;
	    }
	    // After narrowing, an empty or null list means the caller may view contacts nowhere, so
	    // the call is refused.
	    if(departmentIDs == null || departmentIDs.size() <= 0){
	    	logger.log(Level.INFO, "User does not have permission to view contacts  in any businessunits " );
	    	APIError.getInst(respFormat).PermissionDeniedErr(struct, request, response,APIErrMsg.PermissionDenied());
	    	return;
	    }


	    // Array snapshot of the allowed departments, passed later to checkContactDeptID.
	    Long[] deptids = new Long[departmentIDs.size()];
	    departmentIDs.toArray(deptids);

	    // View related implementation
	    if("contacts_by_view".equals(operation)) {
	    	// Views are scoped to one department: the requested one, else the first allowed one.
	    	departmentID = (departmentID != null) ? departmentID : (Long) departmentIDs.get(0);
	    	String viewName = (String) prop.get("view_name");
	    	boolean isViewNameIncorrect = true;
			if(viewName != null) {
				HashMap views = APIUtil.getModuleFilters(user_ID, new Long(9L), departmentID, null);

				ArrayList<String> viewsKeyList = new ArrayList<String>();
				ArrayList<String> viewsValueList = new ArrayList<String>();
				// Keys and display values are copied into parallel lists so a match on a value can
				// be mapped back to the key at the same index.
				for(Iterator it = views.entrySet().iterator(); it.hasNext(); ) {
					Map.Entry<Object,Object> entry = (Map.Entry<Object,Object>) it.next();
					String key = (String) entry.getKey();
					String value = (String) entry.getValue();
					viewsKeyList.add(key);
					viewsValueList.add(value);
				}

				// view_name is matched case-insensitively, first against keys and then against
				// trimmed values. A value match swaps in its key, e.g. a value "My Contacts" under
				// key "my_view" turns "my contacts" into "my_view"; with several value matches the
				// last one wins.
				for(String key: viewsKeyList) {
					if(key.toLowerCase().equals(viewName.toLowerCase())) {
						isViewNameIncorrect = false;
					}
				}

				if(isViewNameIncorrect) {
					int index = 0;
					for(String value: viewsValueList) {
						value = value.trim();
						if(value.toLowerCase().equals(viewName.toLowerCase())) {
							viewName = viewsKeyList.get(index);
							isViewNameIncorrect = false;
						}
						index++;
					}
				}
			}

			// Also reached when view_name is absent, since the flag only becomes false inside the
			// lookup above.
			if(isViewNameIncorrect) {
		   		APIError.getInst(respFormat).inCorrectViewNameErr(struct, request, response,APIErrMsg.inCorrectViewName());
	   			return;
			}

		   	String searchText = (String) prop.get("search");
			logger.log(Level.INFO, "searchText " + searchText);

			String selectColumns = (String) prop.get("select_columns");
			logger.log(Level.INFO, "selectColumns " + selectColumns);

			// Default column set, in the same "Contact(...)" form that the parsing below expects.
			if(selectColumns == null || "".equals(selectColumns.trim())) {
				selectColumns = "Contact(contact_name,status,login_name,phone,email,account,mobile,twitter_handle)";
			}

			Vector columns = new Vector(); 
			if(!"".equals(selectColumns.trim())) {
				// Strips the 8-character "Contact(" prefix and the closing ")", e.g.
				// "Contact(email, phone)" becomes "email, phone", which is then split on commas
				// and each name trimmed.
				selectColumns = selectColumns.substring(8, selectColumns.length()-1);
				columns = StringUtil.getInstance().makeVectorUsingSplit(selectColumns,",");

				ArrayList<String> arraylist = new ArrayList<String>(columns);
				columns = new Vector<String>();
				for(String column: arraylist) { columns.add(column.trim()); }
			}

			viewName = (viewName != null && !"".equals(viewName.trim())) ? viewName : "All_Contacts";
		    		
		   	// Paging window built from count and count_from.
		   	Range range = APIUtil.getRangeFromCount(count, countFrom);

	    	JSONObject contactJson = APIUtil.fetchContactDetailsForView(viewName, user_ID, departmentID, range, columns, searchText, account, startsWith);

			// An empty "contact" array is answered with a success message, not an error.
			if(contactJson != null && contactJson.getJSONArray("contact").length() > 0) {
				APIResponse.getInst().showMouduleOutput(struct, request, response,contactJson, respFormat, "contact");
	    		return;	
			}
	    	else {
	    		APIResponse.getInst().ShowSuccessMessage(struct, request, response,respFormat,APIErrMsg.NoSuchContacForParam());
	    		return;
	    	}
	    }    
	    // End of View related implementation

    	if(contactID != null && !"".equals(contactID.trim()))
		{
			isParamPresent = true;
		}
		if(account != null && !"".equals(account.trim()))
		{
			isParamPresent = true;
		}
		if(contact != null && !"".equals(contact.trim()))
		{
			isParamPresent = true;
		}
		if(startsWith != null && !"".equals(startsWith.trim()))
		{
			isParamPresent = true;
		}

		if(!isParamPresent)
    	{
    		logger.log(Level.INFO, "No Contact parameter are present" );

    		APIError.getInst(respFormat).BadURIErr(struct, request, response,APIErrMsg.BadURIErrMsg());
    		return;
    	}

		Long userID = null;
		JSONObject contactJson = new JSONObject();
		// Single-contact lookup takes precedence: id is used before email, and either one wins
		// over account or starts_with.
		if((contactID != null && !"".equals(contactID.trim())) || (contact != null && !"".equals(contact.trim())) )
		{
			if(contactID != null && !"".equals(contactID.trim()))
    		{
				try{
    				userID = new Long(contactID);
    			}catch (Exception e) {
    				e.printStackTrace();
    				APIError.getInst(respFormat).WrongTypeErr(struct, request, response,APIErrMsg.WrongType("id", "Long"));
    		    	return;
				}
    		}else
			if(contact != null && !"".equals(contact.trim()))
            {
				try{
	                // Email is first validated for form, then resolved to a user ID; either
	                // failure gets its own error type.
	                if(!APIUtil.validateEmail(contact))
	                {
	                	APIError.getInst(respFormat).NoSuchEmailError(struct, request, response, APIErrMsg.NoSuchEmail());
	                	return;
	                }
	                userID = APIUtil.checkContact(contact) ;
	                if(userID == null)
	                {
	                	APIError.getInst(respFormat).NoSuchContactError(struct, request, response, APIErrMsg.NoSuchContact());
	                	return;
	                }
	    		}catch (Exception e) {
    				e.printStackTrace();
    				APIError.getInst(respFormat).DBErr(struct, request, response,APIErrMsg.GenErr());
    		    	return;
				}
            }

			try{
				logger.log(Level.INFO, "userID ::::: "+userID );

	    	// Existence is checked first, then membership in an allowed department, so the two
	    	// cases yield different errors.
	    	if(!APIUtil.checkContactID(userID))
			{
				logger.log(Level.INFO, "No such contact " );

		    	APIError.getInst(respFormat).NoSuchContactIDError(struct, request, response, APIErrMsg.NoSuchContactID(contactID));
		    	return;
			}

	    	if(!APIUtil.checkContactDeptID(userID, deptids))
	    	{
			logger.log(Level.INFO, "No such contact in the given BU " );

	    	APIError.getInst(respFormat).UnSupportedOpErr(struct, request, response, APIErrMsg.NoSuchContactID(contactID));
	    	return;
	    	}
	    	 // The fetch is also restricted to the allowed departments and the single user.
	    	 Criteria crit = new Criteria(new Column("dep_user","DEPARTMENTID"),departmentIDs.toArray(),QueryConstants.IN);
	    	 crit = crit.and(new Criteria(new Column("aaauser","USER_ID"),userID,QueryConstants.EQUAL));
		     contactJson = APIUtil.fetchContactDetails(crit);

			 logger.log(Level.FINE, "contactJson ::::   "+contactJson );

		     if(contactJson == null || contactJson.getJSONArray("contact").length() <= 0)
		     {
		    	APIResponse.getInst().ShowSuccessMessage(struct, request, response,respFormat,APIErrMsg.NoSuchContacForParam());
		     	return;
		     }
			}catch (Exception e) {
				e.printStackTrace();
		    	APIError.getInst(respFormat).DBErr(struct, request, response,APIErrMsg.GenErr());
		    	return;
			}
		}else
		if ((account != null && !"".equals(account.trim())) || (startsWith != null && !"".equals(startsWith.trim()))){
			try{
	    		Long accID = null;
	    		if(account != null && !"".equals(account.trim()))
	    		{
		    		try{
		    			// account is tried as a numeric organisation ID. A non-numeric value such
		    			// as "Sales" throws here, and an unknown number returns null; both fall
		    			// back to checkAccount, which resolves it by the account value given.
		    			accID = new Long(account);
		    			Criteria crit = new Criteria(new Column("AaaOrganization","ORG_ID"),accID,QueryConstants.EQUAL);
		    			accID =(Long) DBUtilities.getInstance().getResultObject("AaaOrganization",crit,"ORG_ID");
		    			if(accID == null){
		    				accID = APIUtil.checkAccount(account);
		    			}
		    		}catch (Exception e) {
		    			accID = APIUtil.checkAccount(account);
		    		}

		    		if(accID == null)
		    		{
		    			APIError.getInst(respFormat).NoSuchAccountError(struct, request, response, APIErrMsg.NoSuchAccount(account));
		   		    	return;
		    		}
	    		}

	    		// Paging applies only to this multi-contact branch.
	    		Range range = null;
	    		range = APIUtil.getRangeFromCount(count,countFrom);

	    		Criteria crit = new Criteria(new Column("dep_user","DEPARTMENTID"),departmentIDs.toArray(),QueryConstants.IN);
	    		// An account filter wins over starts_with; the prefix becomes a LIKE pattern on
	    		// first name, e.g. "jo" becomes "jo*".
	    		if(accID != null){
	    			crit = crit.and(new Criteria(Column.getColumn("custreq","CUSTOMER_ID"), accID, QueryConstants.EQUAL));
	    		}else{
			    	String keyword = startsWith+"*";
			    	crit = crit.and(new Criteria(Column.getColumn("aaauser","FIRST_NAME"), keyword, QueryConstants.LIKE,false));
	    		}

	        	contactJson = APIUtil.fetchContactDetails(crit,"app");

	        	logger.log(Level.FINE, "contactJson :::: from API  "+contactJson );
	        	if(contactJson == null || contactJson.getJSONArray("contact").length() <= 0)
		     	{
		    		APIResponse.getInst().ShowSuccessMessage(struct, request, response,respFormat,APIErrMsg.NoSuchContacForParam());
		    	    return;
		     	}
	        	// For every operation except "contact", each entry's "id" key is renamed, e.g.
	        	// {"id":"5"} becomes {"contactID":"5"}.
	        	if(!"contact".equals(operation)) {
		        	JSONArray jsonArray = contactJson.getJSONArray("contact");
		        	JSONArray alteredJsonArray = new JSONArray();
		        	int len = jsonArray.length();
		        	for(int i=0; i<len; i++) {
		        		JSONObject json = (JSONObject)jsonArray.get(i);
		        		if(json.has("id")) {
			        		String contactId = (String) json.get("id");
			        		json.remove("id");
			        		json.put("contactID", contactId);
		        		}
		        		alteredJsonArray.put(json);
		        	}
		        	contactJson.put("contact", alteredJsonArray);
	        	}
			}catch (Exception e) {
				e.printStackTrace();
		    	APIError.getInst(respFormat).DBErr(struct, request, response,APIErrMsg.GenErr());
		    	return;
			}
		}

		try{
			// Shared output step for both the single-contact and account/prefix branches.
			APIResponse.getInst().showMouduleOutput(struct, request, response,contactJson, respFormat, "contact");
		}catch (Exception e) {
			e.printStackTrace();
	    	APIError.getInst(respFormat).DBErr(struct, request, response,APIErrMsg.GenErr());
	    	return;
		}
		}catch (Exception e) {
				e.printStackTrace();
				APIError.getInst(respFormat).DBErr(struct, request, response,APIErrMsg.GenErr());
				return;
				}

}

}
