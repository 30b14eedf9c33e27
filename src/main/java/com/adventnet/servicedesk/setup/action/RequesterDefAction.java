/*
 * Serves the contact (requester) administration screens as a single Struts action. It routes on
 * the "mode" and "action" parameters and on the form's button fields to view, edit, delete, add or
 * update a contact. It also answers small AJAX checks, which write text or JSON straight to the
 * response and return a null forward. Before routing it puts on the request what the pages need,
 * such as the tab label, default views, user defined field lists and activity lists, all scoped to
 * the department held in the session. Private helpers fill the RequesterDefForm and a display
 * Hashtable from the user's DataObject, build HTML suggestion lists for duplicate name or email
 * checks, remove a login and send the login-info mail. The add and update paths wrap persistence
 * in the user transaction and roll back before rethrowing to outer handlers, which turn error
 * codes into page messages.
 */
package com.adventnet.servicedesk.setup.action;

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
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.UDFForm;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.customer.util.CustomersUtil;
import com.adventnet.servicedesk.customer.util.UserUtil;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.setup.form.RequesterDefForm;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.supportcenter.activity.util.ActivityUtil;

import java.io.PrintWriter;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

/**
 * The Class RequesterDefAction.
 */
public class RequesterDefAction extends Action {

	/**
	 * The UserAdminUtil instance.
	 */
	UserAdminUtil userUtil = UserAdminUtil.getInstance();
	
	// The Logger
	private static Logger logger = Logger.getLogger(RequesterDefAction.class.getName());	

	/**
	 * {@inheritDoc}
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
		logger.log(Level.INFO,"Inside RequesterDefAction ......... ");
		String module = request.getParameter("module");
		String woID = request.getParameter("woID");
		// loggedUID is compared as a string with the form's userID and with the "id" parameter, to
		// allow self-updates and to refresh the session's display name.
		Long loggedUID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
		String userType = (String) request.getSession().getAttribute("userType");
		// popUserDetails stays a string and is compared with "false" in the edit-mode permission
		// check below, so any non-null parameter value other than "false" skips that check.
		String popUserDetails = "false";
		if(request.getParameter("popUserDetails") != null){
			  popUserDetails = request.getParameter("popUserDetails");
			}
		if(woID != null){
			request.setAttribute("workID",woID);
		}
		String type = request.getParameter("type");
		// A Requester session forces popUserDetails to "true", so the ModifyAccounts check for
		// edit mode never applies to it. For a requester, tabName gets the my-details label in
		// both branches.
		if("Requester".equals(userType)) {
			popUserDetails = "true";
			if(request.getParameter("id") != null && request.getParameter("id").equals(((Long)request.getSession().getAttribute("userID")).toString()) && request.getParameter("showUserDetails") != null){
	 			request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.mydetails"));
	 		}
			else {
				request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.mydetails"));
			}
		}
		else if ("Technician".equals(userType)) {
			request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.contacts"));
		}

		// Struts has already bound the submitted fields onto this form, and the button getters
		// read from it below decide which save branch runs.
		RequesterDefForm f=(RequesterDefForm)form;
		String mode = request.getParameter("mode");
		// Edit mode needs ModifyAccounts only outside the pop-up details flow; the later requester
		// branch limits which contact a requester may actually open.
		if("edit".equals(mode) && "false".equals(popUserDetails)) {
			if(!SDAuthorizationUtil.getInstance().isUserPermitted(request,"ModifyAccounts")){
				return mapping.findForward("AuthError");
			}
		}

		// Default contact views are loaded here for every mode except view. View mode loads them
		// after its department visibility check has run.
		if(mode == null || !"view".equals(mode)) {
		setContactViews(request);
		}
		// Only one save branch runs, chosen by the first non-null field in this order: update or
		// update-and-new, add or add-and-new, addReq, cancel, then updateMyDetails. That order
		// applies only when no id-plus-mode branch took the request first.
		String userID=f.getUserID();
		logger.log(Level.FINEST,"userID : {0}",userID);
		String updateMyDetails=f.getUpdateMyDetails();
		logger.log(Level.FINEST,"updateMyDetails : {0}",updateMyDetails);
		String updateButton=f.getUpdateButton();
		logger.log(Level.FINEST,"updateButton : {0}",updateButton);
		String updateAndAddNew=f.getUpdateAndAddNew();
		logger.log(Level.FINEST,"updateAndAddNew : {0}",updateAndAddNew);
		String cancel=f.getCancel();
		logger.log(Level.FINEST,"cancel : {0}",cancel);
		String addButton=f.getAddButton();
		logger.log(Level.FINEST,"addButton : {0}",addButton);
		String addAndAddNew=f.getAddAndAddNew();
		logger.log(Level.FINEST,"addAndAddNew : {0}",addAndAddNew);
                String addReqButton=f.getAddReqButton();
                logger.log(Level.FINEST,"addReqButton : {0}",addReqButton);
                // When the form carries an account id, the success redirects go to CustomerPage
                // with that account id instead of the contact's own view page.
                String FromAccountID = null;
		
		// departmentID scopes the department-level lookups and the Requester_Fields values, while
		// scpConfigDeptID scopes only the GlobalContact_Fields definitions.
		Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
		Long scpConfigDeptID = ServiceDeskUtil.getInstance().getSCPConfigDeptID(request);
		// When frm is "woReq" it is echoed to the request, and the edit, update and add-request
		// paths then forward to "userAdded" instead of their usual pages.
		String frm = request.getParameter("frm");
		if(frm!=null && frm.equals("woReq")){
			request.setAttribute("frm", frm);
		}
		/**
		 * Retrieving the RequesterDetail value of RequesterFeatures from the global configuration.
		 * When a value is present the paramvalue is set as ShowAndEdit, otherwise it stays null.
		 */
		try {
			String reqFeatureDetail = ServiceDeskUtil.getInstance().getGlobalConfigValue("RequesterFeatures", "RequesterDetail");
			String paramvalue = null;
			if(reqFeatureDetail != null){
				paramvalue = "ShowAndEdit";
			}else{
				paramvalue = reqFeatureDetail;
			}
			request.setAttribute("PARAMVALUE", paramvalue);
		} catch (Exception e) {
			logger.log(Level.SEVERE," Exception while trying to get the paramvalue.",e);
		}
		
		// divToShow chooses the panel requesterPage renders. It is "listView" by default and
		// "detView" for the add form, for edit, for the save-and-new buttons and after a failed
		// save. It is written to the form only at the common tail.
		String divToShow = "listView";
		
		String toShowView = request.getParameter("toShowView");
		
		// Opening the empty add form requires CreateAccounts, checked before any data is loaded.
		if(toShowView != null && toShowView.equals("addForm")){
			divToShow = "detView";
			if(!SDAuthorizationUtil.getInstance().isUserPermitted(request,"CreateAccounts")){
				return mapping.findForward("AuthError");
			}
		}
		String uID = request.getParameter("id");
		String from = request.getParameter("from");

		System.out.println("from is "+from);
		logger.log(Level.INFO,"mode issssssssssss  "+mode+"    "+uID);

		// contactDetailsTable is filled only in view mode and is handed to the view page as
		// ViewHashtable.
		Hashtable contactDetailsTable = new Hashtable();

		// getUserType is an AJAX call. It returns JSON with msg_type "Success" and the USERTYPE of
		// the user's DepartmentUser row in the current department. "id" must parse as a number, or
		// the Long constructor throws.
		if("getUserType".equals(mode)) {
			SelectQueryImpl sql = new SelectQueryImpl(new Table("DepartmentUser"));
			sql.addSelectColumn(Column.getColumn("DepartmentUser", "*"));
			Criteria crit = new Criteria(Column.getColumn("DepartmentUser", "USERID"), new Long(uID), QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL));
			sql.setCriteria(crit);
			DataObject deptUserDo = DataAccess.get(sql);
			String deptUserType = (String)deptUserDo.getRow("DepartmentUser").get("USERTYPE");
			JSONObject json = new JSONObject();
			json.put("msg_type", "Success");
			json.put("deptUserType", deptUserType);
			response.setContentType("text/json");
			PrintWriter out = response.getWriter();
			out.print(json);
			out.close();
			return null;
		}

		// View mode loads the contact either by "id" or, when no id is given, by a phone, email or
		// mobile value taken from the query string.
		if("view".equals(mode)){
			if(uID != null) { 
			contactDetailsTable = setUserDetailsInForm(request, new Long(uID), form);
			}			
			else {
				String phoneParam = null;
				String emailParam = null;
				String mobileParam = null;
				// The raw query string is split by hand, so these values are not URL-decoded, and
				// a later parameter with the same prefix overwrites an earlier one. Phone wins
				// over email, and email over mobile. For "email=a&phone=12" the lookup is ("ph",
				// "12").
				String[] url = request.getQueryString().split("&");
				int len = url.length;
				for(int count = 0; count<len; count++){
					if(url[count].startsWith("mobile")){
						mobileParam = url[count].split("=")[1];
					}
					else if(url[count].startsWith("email")) {
						emailParam = url[count].split("=")[1];
					}
					else if(url[count].startsWith("phone")) {
						phoneParam = url[count].split("=")[1];
					} 
				}
				if(phoneParam!=null) {
					contactDetailsTable = setUserDetailsInForm(request, null, form,  "ph", phoneParam);
				} 
				else if(emailParam!=null) {
					contactDetailsTable = setUserDetailsInForm(request, null, form,  "email", emailParam);
				} 
				else if(mobileParam!=null) {
					contactDetailsTable = setUserDetailsInForm(request, null, form,  "mobile", mobileParam);
				}
				// A found user's USERID replaces uID for the rest of the method, so the UDF,
				// activity and view steps below all work on that user.
				if(contactDetailsTable.get("USERID") != null) {
					uID = contactDetailsTable.get("USERID").toString();
				}
				else {
					contactDetailsTable.put("ISDEPTVIEEABLE", false);
				}
			}
			// ISDEPTVIEEABLE is present only when the lookup found nothing, the user DataObject
			// was empty, or the technician visibility check ran. False sends the "no record found"
			// info message back to the list view.
			if(contactDetailsTable.containsKey("ISDEPTVIEEABLE")) {
				boolean isDeptViewable = (Boolean) contactDetailsTable.get("ISDEPTVIEEABLE");
				if(!isDeptViewable) { 
					ServiceDeskUtil.addInfoMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.module.norecordfound"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.requester")));	
					return mapping.findForward("UserListViewPage");
				}
			}
			// The department is read again after setUserDetailsInForm, because its visibility
			// check can call requestDepartmentSession for another department.
			departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
			setContactViews(request);
		}
		String action = request.getParameter("action");
		// checkContactName writes either an HTML suggestion list or "false" as UTF-8 plain text,
		// then returns findForward(null) so no page is rendered.
		if("checkContactName".equals(action)) {
			String value = "false";
			String contactName = null;
			// The name is taken from the raw query string and UTF-8 decoded. split("=")[1] keeps
			// only the text between the first and second '=', so "contactName=a=b" yields "a".
			String[] str = request.getQueryString().split("&");
			for(int i = 0; i < str.length; i++){
				if(str[i].startsWith("contactName")){
					contactName =  URLDecoder.decode(str[i].split("=")[1],"UTF-8");
				}
			}

			String fromPage = request.getParameter("from");
			// fromPage defaults to "contactAdd", which gives edit-page links; only "accountVeiw"
			// makes checkContactName emit javascript links instead.
			fromPage = fromPage != null ? fromPage : "contactAdd";
			try{
				value = checkContactName(contactName, departmentID, fromPage);
				response.setCharacterEncoding("UTF-8");
				response.setContentType("text/plain");
				PrintWriter out = response.getWriter();
				out.print(value);
				out.close();
			}
			catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while fetching all contact's Names to suggest : " + e);
			}	
			return mapping.findForward(null);
		}else if("anonymizeUser".equals(action)){
			JSONObject json = UserUtil.getInstance().anonymizeUser(request);
			response.setContentType("text/json");
			response.setCharacterEncoding("UTF-8");
			PrintWriter out = response.getWriter();
			out.print(json);
			out.close();
			return null;
		}
		else if("checkContactEmail".equals(action)) {
			// If both emails are empty, "false" is written without any query. editContactID, when
			// present, keeps the contact being edited out of its own duplicate list.
			String value = "false";
			String contactID = request.getParameter("contactID");
			String primaryEmail = request.getParameter("primaryEmail");
			String secondaryEmail = request.getParameter("secondaryEmail");
			Long editContactID = null;
			if(contactID != null && !contactID.equals("")){
				editContactID = Long.parseLong(contactID);
			}
			logger.log(Level.INFO,"contactID : "+contactID);
			logger.log(Level.INFO,"primaryEmail : "+primaryEmail);
			logger.log(Level.INFO,"secondaryEmail : "+secondaryEmail);
			logger.log(Level.INFO,"editContactID : "+editContactID);
			
			try{
				if((primaryEmail != null && !primaryEmail.equals("")) || (secondaryEmail != null && !secondaryEmail.equals(""))){
					value = checkContactEmail(primaryEmail, secondaryEmail, editContactID);
				}
				response.setCharacterEncoding("UTF-8");
				response.setContentType("text/plain");
				PrintWriter out = response.getWriter();
				out.print(value);
				out.close();
			}
			catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while fetching all contact's Email suggest : " + e);
			}
			return mapping.findForward(null);
		}
		else if("checkAccDepartment".equals(action)) {
			String value = "false";
			String accName = request.getParameter("account_name");
			if(accName == null){
				accName=request.getParameter("accName");
			}
			accName = URLDecoder.decode(accName,"UTF-8");
			try{
				if(accName != null){
					Long custID = ServiceDeskUtil.getInstance().getOrganizationID(accName);
					if(custID == null){
						accName = StringUtil.getInstance().replaceTxtToHtml(accName);
						custID = ServiceDeskUtil.getInstance().getOrganizationID(accName);
					}
					// "anotherDepartment" is written when the account's department list exists and
					// lacks the current department; otherwise "false" is written. Nothing is
					// written when no account matches.
					if(custID != null){
						Vector accvec = CustomersUtil.getInstance().getCustomerDepartments(custID); 
                                                if(accvec != null && !accvec.contains(departmentID)){
                                                   value = "anotherDepartment";
                                                }
                                                response.setCharacterEncoding("UTF-8");
				                response.setContentType("text/plain");
				                PrintWriter out = response.getWriter();
				                out.print(value);
				                out.close();
					}
				}
			}
			catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while checking for the account departments : "+e);
			}
			return mapping.findForward(null);
		}
		else if("checkUserAccDepartment".equals(action)) {
			String value = "false";
			String user_ID = null;
                        String[] str = request.getQueryString().split("&");
			for(int i = 0; i < str.length; i++){
				if(str[i].startsWith("userID")){
					user_ID =  URLDecoder.decode(str[i].split("=")[1],"UTF-8");
				}
			}
			try{
				if(user_ID != null){
					Long accID = CustomersUtil.getInstance().getCustomerID(new Long(user_ID));
					if(accID != null){
						Vector accvec = CustomersUtil.getInstance().getCustomerDepartments(new Long(accID));
						if(accvec != null && !accvec.contains(departmentID)){
							value = "anotherDepartment";
						}
				                  response.setCharacterEncoding("UTF-8");
				                  response.setContentType("text/plain");
				                  PrintWriter out = response.getWriter();
				                  out.print(value);
				                  out.close();
					}
				}
			}
			catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while checking for the account departments : "+e);
			}
			return mapping.findForward(null);
		}
		// RemoveLogin carries the LOGIN_ID to delete for contact uID.
		String removeLogin=request.getParameter("RemoveLogin");
		try{
			Long deptuserID = null;
			// deptuserID is the DepartmentUser row that links this user to the current department.
			// Requester_Fields values are keyed by this id, not by the user id.
			if( (uID != null) ) {
				if(!"".equals(uID)){
					Criteria deptusetcrit1 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), new Long(uID), QueryConstants.EQUAL);
					Criteria deptusetcrit2 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
					Criteria deptusetcrit = deptusetcrit1.and(deptusetcrit2);
					deptuserID = (Long) DBUtilities.getInstance().getResultObject("DepartmentUser", deptusetcrit, "DEPARTMENTUSERID");
				}
			}
			// Removing a login needs ModifyAccounts. It runs before the UDF loading so that the
			// page rendered afterwards reflects the removal.
			if(uID!=null && removeLogin!=null){
				if(!SDAuthorizationUtil.getInstance().isUserPermitted(request,"ModifyAccounts")){
					return mapping.findForward("AuthError");
				}
				toRemoveLoginDetail(request,uID,removeLogin);
			}
			Vector udfFields = null;
			TreeMap UDFtreemap = new TreeMap(new CompareImpl());
			// Field definitions with values are loaded only when editing or viewing a user who
			// belongs to this department. Otherwise, as on the add form, only the empty
			// definitions are loaded.
			if(deptuserID != null && uID != null && mode != null && (mode.equals("edit") || mode.equals("view"))) {
				udfFields = ServiceDeskUtil.getInstance().getUDFWithValues("Requester_Fields", deptuserID.toString(), departmentID);
			}
			else {
				udfFields = ServiceDeskUtil.getInstance().getUserDefinedFields("Requester_Fields", departmentID);
			}
			
			// The view tree map is built only in view mode and only when at least one field is
			// defined; it keeps the ordering given by CompareImpl.
			if(deptuserID != null && uID != null && mode != null && mode.equals("view") && udfFields.size() > 0) {
				UDFtreemap = ServiceDeskUtil.getInstance().getUDFColumValues("Requester_Fields",udfFields, deptuserID);
			}
			if(mode != null && mode.equals("view") && UDFtreemap.size() > 0) {
				request.setAttribute("UDFViewProp",UDFtreemap);
			}
			logger.log(Level.INFO,"UDFtreemap : {0}",UDFtreemap);
			logger.log(Level.INFO,"udfFields : {0}",udfFields);
			if(udfFields.size() > 0){
				request.setAttribute("userUDFProps",udfFields);
			}

			// Global contact fields are keyed by the user id itself and scoped by scpConfigDeptID,
			// so they are shared across departments.
			Vector globaludfFields = null;
			TreeMap globalUDFtreemap = new TreeMap(new CompareImpl());
			if(uID != null && mode != null && (mode.equals("edit") || mode.equals("view"))) {
				globaludfFields = ServiceDeskUtil.getInstance().getUDFWithValues("GlobalContact_Fields", uID, scpConfigDeptID);
			}
			else {
				globaludfFields = ServiceDeskUtil.getInstance().getUserDefinedFields("GlobalContact_Fields", scpConfigDeptID);
			}
			
			if(uID != null && mode != null && mode.equals("view") && globaludfFields.size() > 0) {
				globalUDFtreemap = ServiceDeskUtil.getInstance().getUDFColumValues("GlobalContact_Fields",globaludfFields, new Long(uID));
			}
			if(mode != null && mode.equals("view") && globalUDFtreemap.size() > 0) {
				request.setAttribute("GlobalUDFViewProp",globalUDFtreemap);
			}
			logger.log(Level.INFO,"globalUDFtreemap : {0}",globalUDFtreemap);
			logger.log(Level.INFO,"globaludfFields : {0}",globaludfFields);
			logger.log(Level.INFO,"uID : {0}",uID);
			if(globaludfFields.size() > 0){
				request.setAttribute("globaluserUDFProps",globaludfFields);
			}
		}
		catch(Exception e)
		{
			// A UDF failure is reported on the page but does not stop the request; later steps run
			// with whatever attributes were already set.
			ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.RequesterDefAction.failure.fetchUDF"),true);
			logger.log(Level.SEVERE, "Error while fetching the Requester's User Defined fields : ",e);
		}

		// EditMyDetails gets the raw config value, unlike PARAMVALUE, which is normalised above.
		String editProfile = ServiceDeskUtil.getInstance().getGlobalConfigValue("RequesterFeatures", "RequesterDetail");
		logger.log(Level.FINEST,"editProfile : "+editProfile);
		request.setAttribute("EditMyDetails",editProfile);

		// Task and event lists are built only for a known contact, and each attribute is set only
		// when its map is non-empty. The Hashtable is keyed by the contact id.
		try {
			Hashtable hashForActTask =  new Hashtable();
			Hashtable hashForActEvent =  new Hashtable();
			if(uID != null){
				LinkedHashMap linkedHashMap	 = ActivityUtil.getInstance().getActivityViewModel(request, new Long(uID), departmentID, "Tasks", "Contact");
				if(!linkedHashMap.isEmpty()){
					hashForActTask.put(new Long(uID), linkedHashMap);
					request.setAttribute("TaskListView", hashForActTask);
				}
				linkedHashMap	 = ActivityUtil.getInstance().getActivityViewModel(request, new Long(uID), departmentID, "Events", "Contact");
				if(!linkedHashMap.isEmpty()){
					hashForActEvent.put(new Long(uID), linkedHashMap);
					request.setAttribute("EventListView", hashForActEvent);
				}
			}
		} catch(Exception e) {
			logger.log(Level.INFO," Exception while trying to get the Activity details  for contact view form.{0}",e);
		}

		// With both an id and a mode, edit, view and delete are handled here. Any other mode falls
		// to the quickEdit check and then to the common tail.
		if(uID != null && mode != null) {
			
			// Edit fills the form and the display table, loads both UDF value maps as view
			// attributes and shows the detail panel. deptuserID here is looked up again,
			// separately from the one found above.
			if(mode.equals("edit")) {
				Hashtable viewUserForm = new Hashtable();
				try
				{
					Criteria deptusetcrit1 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), new Long(uID), QueryConstants.EQUAL);
					Criteria deptusetcrit2 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
					Criteria deptusetcrit = deptusetcrit1.and(deptusetcrit2);
					Long deptuserID = (Long) DBUtilities.getInstance().getResultObject("DepartmentUser", deptusetcrit, "DEPARTMENTUSERID");
					viewUserForm = setUserDetailsInForm(request, new Long(uID), form);	
					Vector udfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("Requester_Fields", departmentID);					
					if(udfVector.size() > 0) {
						TreeMap map = ServiceDeskUtil.getInstance().getUDFColumValues("Requester_Fields",udfVector, deptuserID);
						logger.log(Level.FINEST,"Going to set the requester UDF in attribute : {0}",map);
						request.setAttribute("viewReqUDF",map);
					}
					Vector globaludfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("GlobalContact_Fields", scpConfigDeptID);					
					if(globaludfVector.size() > 0) {
						TreeMap globalmap = ServiceDeskUtil.getInstance().getUDFColumValues("GlobalContact_Fields",globaludfVector, new Long(uID));
						logger.log(Level.FINEST,"Going to set the requester UDF in attribute : {0}",globalmap);
						request.setAttribute("globalviewReqUDF",globalmap);
					}
					request.setAttribute("userID", uID);
					request.setAttribute("userDetails", viewUserForm);
					divToShow = "detView";
				}
				catch(ServiceDeskException sde)
				{
					Hashtable ht = new Hashtable();					
					ht.put("ER_NO_DATA_EXISTS","The User does not exists in the system.  Probably it could have been deleted.");
					ht.put("Default_Message","Error while fetching the Requester Details.");
					AdminUtil.handleException(sde.getErrorCode(),request,ht);
					logger.log(Level.SEVERE, "Exception while fetching the Requester details ", sde);
				}
				catch(DataAccessException dae)
				{
					Hashtable ht = new Hashtable();					
					ht.put("Default_Message","Error while fetching the Requester Details");
					AdminUtil.handleException(dae.getErrorCode(),request,ht);
					logger.log(Level.SEVERE, "Exception while fetching the Requester details ", dae);
				}
				catch (Exception e)
				{
					ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.RequesterDefAction.failure.fetchRequesterDetail"),true);
					logger.log(Level.SEVERE, " Exception while trying to get the Requester details : ",e);
				}
				if(frm!=null && frm.equals("woReq"))
				{
					return mapping.findForward("userAdded");
				}
				// A requester without SCPSalesRep who opens someone else's id is sent to
				// requesterPage. The string comparison with loggedUID decides "someone else".
				if(userType.equals("Requester") && !SDAuthorizationUtil.getInstance().isUserPermitted(request,"SCPSalesRep") && !uID.equals(loggedUID.toString())) {
					return mapping.findForward("requesterPage");
				}
				else if(request.getParameter("popUserDetails") != null){
					request.setAttribute("userDetails", viewUserForm);
					if(request.getParameter("fromSearch") != null){
						return mapping.findForward("viewContactDetailsPage");	
					}
					return mapping.findForward("viewUserDetailsPage");	
				}
			}
			else if(mode.equals("view")) {
				// View records the contact in the recent items list and builds the table model of
				// the contact's recent requests, paged by setListViewRange. Any failure sets
				// ViewHashtable to "NoData".
				try{
					ServiceDeskUtil.getInstance().updateRecentItemsList(new Long(uID),"Contact",request,departmentID);
					request.setAttribute("ViewHashtable",contactDetailsTable);
					CVTableModelImpl contact_model = UserUtil.getInstance().getReqRecentRequestModel(new Long(uID), departmentID);
					request.setAttribute("contactModel", contact_model);
					AdminUtil.setListViewRange(request, contact_model);
				}
				catch(Exception e)
				{
					logger.log(Level.INFO,"Exception occurred while fetching data for view User Details.{0}",e);
					ServiceDeskUtil.addFailureMessage(request,"Exception occured while fetching data for view Userdetails",true);
					request.setAttribute("ViewHashtable","NoData");
				}	
				return mapping.findForward("UserViewPage");
			}else if(mode.equals("delete")){
				try
				{
					// Delete with DeleteAccounts removes the one contact. Without it, a requester
					// gets AuthError and a technician gets an info message. Every outcome other
					// than AuthError returns to the list view.
					if(SDAuthorizationUtil.getInstance().isUserPermitted(request,"DeleteAccounts")){
						String[] selectCon = {uID};
						UserUtil.getInstance().deleteUsers(selectCon,request);
						ServiceDeskUtil.addSuccessMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.RequesterDefAction.success.delete"));
					}
					else {
						if("Requester".equals(userType)) {
							return mapping.findForward("AuthError");
						}
						ServiceDeskUtil.addInfoMessage(request,"You are not authorized to delete the Contacts");
					}
				}
				catch(Exception e)
				{
					logger.log(Level.INFO,"Exception occurred while deleting User Details.{0}",e);
					ServiceDeskUtil.addFailureMessage(request,"Exception occured while deleting the Userdetails",true);
				}	
				return mapping.findForward("UserListViewPage");
			}
			if(module!=null && module.equals("quickEdit")) {
				return mapping.findForward("quickEdit");
			}
		}
		else if (updateButton != null || updateAndAddNew != null) 
		{
			if(updateAndAddNew != null){
				divToShow = "detView";
			}
			// Updating needs ModifyAccounts unless the form's userID equals the logged-in user's
			// id, which lets a user save their own record.
			if(!SDAuthorizationUtil.getInstance().isUserPermitted(request,"ModifyAccounts") && !String.valueOf(loggedUID).equals(userID)){
				return mapping.findForward("AuthError");
			}
			DataObject updtDO = null;
			try
			{
				String userName = null;
				try
				{
					Long userId = new Long(userID);
					// The account id is captured before saving so that importRelatedAccounts can
					// move relations from the old account to the new one after the save.
					Long oldAccID = CustomersUtil.getInstance().getCustomerID(userId);
                    Long newAccID = null;
					// Everything from here to the commit runs in one user transaction; the inner
					// catch rolls it back and rethrows.
					ResourcesUtil.getInstance().getUserTransaction().begin();
					DataObject userDO = userUtil.getUserDO(userId);
					boolean isAdUser = false;
					if(!userDO.isEmpty()){
						if(userDO.containsTable("AaaUser")){
							request.setAttribute("requesterName",userDO.getFirstValue("AaaUser","FIRST_NAME"));
						}
						// isAdUser becomes true when the user has an ADUser row and no
						// DepartmentUser row in another department has type SupportRep. For
						// example, rows in department 2 as Requester and department 3 as
						// SupportRep, with current department 1, give i = 1, so it stays false.
						if(userDO.containsTable("DepartmentUser") && userDO.containsTable("ADUser")){
							Criteria crit = new Criteria (Column.getColumn("DepartmentUser", "DEPARTMENTID"), departmentID, QueryConstants.NOT_EQUAL);
							Iterator itr = userDO.getRows("DepartmentUser",crit);
							int i = 0;
							while(itr.hasNext()){
								Row row = (Row)itr.next();
								String adUserType = (String)row.get("USERTYPE");
								if("SupportRep".equals(adUserType)){
									i++;
								}
							}
							if(i==0){
								isAdUser = true;								
							}
						}
					}
				// quickUpdate edits only name, email, phone, mobile and department directly on the
				// SDUser personality, instead of going through saveUserDetails.
				if(type!=null && type.equals("quickUpdate"))
				{
					String requestID = request.getParameter("workID");
					if(requestID!=null){
						request.setAttribute("requestID ",requestID);
						request.setAttribute("updateRequester","true");
					}
					String fullName = f.getFullName();
					String email = f.getEmail();
					String phone = f.getPhone();
					String mobile = f.getMobile() ;
					String deptName = f.getDeptName();
					Row editUserRow = new Row("AaaUser");
					editUserRow.set("USER_ID",new Long(userID));
					DataObject editUserDO = ResourcesUtil.getInstance().getPersistenceRemote().getForPersonality("SDUser" ,editUserRow);
					if(editUserDO.containsTable("AaaUser")){
						editUserDO.set("AaaUser","FIRST_NAME",fullName);
					}
					boolean contInfoExists = editUserDO.containsTable("AaaUserContactInfo");
					if(contInfoExists){
						Long editContID = (Long)editUserDO.getFirstValue("AaaUserContactInfo","CONTACTINFO_ID");
						if(editContID!=null){
							Row editContRow = new Row("AaaContactInfo");
							editContRow.set("CONTACTINFO_ID",editContID);
							DataObject editContactDO = ResourcesUtil.getInstance().getPersistenceRemote().get("AaaContactInfo",editContRow);
							logger.log(Level.FINEST,"The contact DO before updation is {0}",editContactDO);
							Row editContactInfoRow = editContactDO.getFirstRow("AaaContactInfo");
							if(email!=null && !email.equals("")&& !email.equals("-")){
								editContactInfoRow.set("EMAILID",email.toLowerCase());
							}
							else {
								editContactInfoRow.set("EMAILID",null);
							}
							if(phone!=null && !phone.equals("") && !phone.equals("-")){
								editContactInfoRow.set("LANDLINE",phone);
							}
							else {
								editContactInfoRow.set("LANDLINE",null);
							}
							if(mobile!=null && !mobile.equals("") && !mobile.equals("-")){
								editContactInfoRow.set("MOBILE",mobile);
							}
							else {
								editContactInfoRow.set("MOBILE",null);
							}
							editContactDO.updateRow(editContactInfoRow);
							DataObject updatedContactInfo = ResourcesUtil.getInstance().update(editContactDO);
							logger.log(Level.FINEST,"The contact DO after updation is {0}",updatedContactInfo);
						}
					}
					boolean userDept = editUserDO.containsTable("UserDepartment");
					// deptName holds a numeric DEPTID that is parsed as an Integer. "None", "" and
					// "-" leave the department unchanged, as does a DataObject with no
					// UserDepartment table.
					if( deptName!=null && !(deptName.equals("None")) && !(deptName.equals("")) && !(deptName.equals("-")) && userDept){
						editUserDO.set("UserDepartment","DEPTID",new Integer(deptName));
					}
					logger.log(Level.FINEST,"The user DO after setting page values is {0}",editUserDO);
					updtDO = ResourcesUtil.getInstance().update(editUserDO);
				} else{
					// The full form save goes through UserAdminUtil, with the request passed
					// along.
					updtDO = userUtil.saveUserDetails(f,"SDUser", departmentID, request);
			}
					Long id = (Long) updtDO.getFirstValue("AaaUser","USER_ID");
					// For the woReq flow, the saved id, name, landline and department name are
					// exposed for the calling request page.
					if(frm!=null && frm.equals("woReq"))
						{
							request.setAttribute("userID",id);
						request.setAttribute("userAdded","userAdded");
						String name = (String) updtDO.getFirstValue("AaaUser","FIRST_NAME");
						request.setAttribute("userName",name);
						if(updtDO.containsTable("AaaUserContactInfo")){
							Long contactnoID = (Long) updtDO.getFirstValue("AaaUserContactInfo","CONTACTINFO_ID");
							Criteria c1 = new Criteria(Column.getColumn("AaaContactInfo","CONTACTINFO_ID"),contactnoID,QueryConstants.EQUAL);
							DataObject userDataObject1 = ResourcesUtil.getInstance().getPersistenceRemote().get("AaaContactInfo",c1);
							String contactno = (String) userDataObject1.getFirstValue("AaaContactInfo","LANDLINE");
							request.setAttribute("contactno",contactno);
						}
							if(!updtDO.isEmpty() && updtDO.containsTable("UserDepartment"))
							{
								Object deptid = updtDO.getFirstValue("UserDepartment","DEPTID");
								Column col = Column.getColumn("DepartmentDefinition","DEPTID");
								Criteria c = new Criteria(col,deptid,QueryConstants.EQUAL);
								DataObject userDataObject = ResourcesUtil.getInstance().getPersistenceRemote().get("DepartmentDefinition",c);
								String deptName = (String) userDataObject.getFirstValue("DepartmentDefinition","DEPTNAME");
								request.setAttribute("location",deptName);
							}
						}
					if(!updtDO.isEmpty() && updtDO.containsTable("AaaUser")) { 
						userName = (String) updtDO.getFirstValue("AaaUser","FIRST_NAME");
					}
                    // The account id is read again after the save so that a change of account
                    // moves the related records.
                    newAccID = CustomersUtil.getInstance().getCustomerID(new Long(userID));
		    CustomersUtil.getInstance().importRelatedAccounts(oldAccID,newAccID,id,departmentID);
					ResourcesUtil.getInstance().getUserTransaction().commit();
				}
				catch (Exception e)
				{
					// The rollback runs before the rethrow so that the outer catches only report;
					// they never see an open transaction.
					e.printStackTrace();
					ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Requester.");
					throw e;
				}
				ServiceDeskUtil.addSuccessMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.RequesterDefAction.success.update"));
				// sendMail checks again whether the notification is enabled for the current
				// department, so mail goes out only when both checks pass.
				if(NotificationStringParser.getInstance().isNotificationEnabled("EMail_Requester_On_Login_Info")){
					sendMail(new Long(userID), request, f);
				}
				// The form is cleared after a successful save so that the next render of this form
				// starts empty.
				userUtil.setFormValuesNull(f);
				// A user who edits their own record gets the session's userName refreshed to the
				// saved first name.
				if( userID.equals(loggedUID.toString()) && userName!=null){
					HttpSession session = request.getSession();
					session.setAttribute("userName", userName);
				}
				ActionForward forward = mapping.findForward("ToView") ;
				FromAccountID = f.getFromAccID(); 
				if(FromAccountID!=null){
					forward = mapping.findForward("CustomerPage");
					userID = FromAccountID; 
					logger.log(Level.INFO," Account id  is: {0}",FromAccountID);
				}
				String path = forward.getPath();
				logger.log(Level.INFO," Action forward path : {0}",path);
				// The redirect path is built by hand. A ToView path "/v.do" with userID "42"
				// becomes "/v.do?id=42&mode=view&from=Update"; with fromAccID "7" the CustomerPage
				// path receives id=7.
				path = path+"?id="+userID+"&mode=view&from=Update";
				forward = new ActionForward(path);
				path = forward.getPath();
				logger.log(Level.INFO," Action forward path : {0}",path);
				// The button fields are reset so that a reused form instance does not trigger the
				// update branch again.
				f.setUpdateButton(null);
				f.setUpdateAndAddNew(null);
				if (frm!=null && frm.equals("woReq")){
					return mapping.findForward("userAdded");
				}
				return forward;
			}
			catch(ServiceDeskException sde)
			{
				Hashtable ht = new Hashtable();
				ht.put("ER_NO_DATA_EXISTS","The Requester does not exists in the system.  Probably it could have been deleted. Click on Save, if you wish to add the requester again.");
				ht.put("Default_Message","Error while saving the Requester Details.");
				AdminUtil.handleException(sde.getErrorCode(),request,ht);
				logger.log(Level.SEVERE, "Exception while saving the requester details.",sde);
				request.setAttribute("userID",userID);
				divToShow = "detView";
			}
			catch(DataAccessException dae)
			{
				Hashtable ht = new Hashtable();
				ht.put("ER_DUP_ENTRY",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.technician.addtechnician.failure.duplicatelogin"));
				ht.put("ER_NO_REFERENCED_ROW","One of the value with which the Requester is modified depends on another Object which does not exist. Hence cannot modify this Requester Details.");
				ht.put("ER_BAD_NULL_ERROR","One of the value for the Requester which is mandatory is set as NULL.  Hence cannot update this Requester.");
				ht.put("Default_Message","Error while saving the Requester Details");
				AdminUtil.handleException(dae.getErrorCode(),request,ht);
				logger.log(Level.SEVERE, "Exception while saving the requester details ",dae);
				request.setAttribute("userID",userID);
				divToShow = "detView";
			}
			catch(Exception e)
			{
				ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.RequesterDefAction.failure.savingRequesterDetail"),true);
				logger.log(Level.SEVERE, " Exception while saving the requester details : ",e);
				request.setAttribute("userID",userID);
				divToShow = "detView";
			}
			// After a failure, a quick update returns to viewReq and a woReq call to userAdded;
			// everything else goes to the list view.
			if(type!=null && type.equals("quickUpdate")){
				return mapping.findForward("viewReq");
			}
			else if((frm!=null) && (frm.equals("woReq"))){
				return mapping.findForward("userAdded");
			}
			return mapping.findForward("UserListViewPage");
		}
		else if (addButton != null || addAndAddNew != null) {
			if(addAndAddNew != null){
				divToShow = "detView";
			}
			DataObject addUserDO = null;
			try
			{
				try
				{
					System.out.println("inside addButon");
					// Adding needs a current department. Without one, a failure message is added
					// and no add or transaction happens.
					if(departmentID!=null)
					{
						ResourcesUtil.getInstance().getUserTransaction().begin();
						addUserDO = userUtil.addUserDetails(f,"SDUser", departmentID,false,"", request);
					ResourcesUtil.getInstance().getUserTransaction().commit();
					}
					else {
						ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.RequesterDefAction.failure.addRequesterDetail"),true);
					}
				}
				catch (Exception e)
				{
					ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Requester.");
					throw e;
				}
				ServiceDeskUtil.addSuccessMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.RequesterDefAction.success.add"));
				// The new contact's USER_ID comes from the returned DataObject and becomes the id
				// in the view redirect, unless an account id takes its place.
				Long id = (Long) addUserDO.getFirstValue("AaaUser","USER_ID");
				if(NotificationStringParser.getInstance().isNotificationEnabled("EMail_Requester_On_Login_Info")){
					sendMail(id, request, f);
				}
				userUtil.setFormValuesNull(f);
				ActionForward forward = mapping.findForward("ToView") ;
				FromAccountID = f.getFromAccID();
				if(FromAccountID!=null){
					forward = mapping.findForward("CustomerPage");
					id = new Long(FromAccountID);
					logger.log(Level.INFO," Account id  is: {0}",FromAccountID);
				}
				String path = forward.getPath();
				logger.log(Level.FINEST," Action forward path : {0}",path);
				// For example, a new contact 55 with no account id gives
				// "?id=55&mode=view&from=Add" on the ToView path.
				path = path+"?id="+id+"&mode=view&from=Add";
				forward = new ActionForward(path);
				path = forward.getPath();
				logger.log(Level.INFO," Action forward path : {0}",path);
				f.setAddButton(null);
				f.setAddAndAddNew(null);
				return forward;
			}
			catch(DataAccessException dae)
			{
				Hashtable ht = new Hashtable();
				ht.put("ER_DUP_ENTRY",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.technician.addtechnician.failure.duplicatelogin"));
				ht.put("ER_NO_REFERENCED_ROW","One of the value with which the Requester is added depends on another Object which does not exist. Hence cannot add this Requester.");
				ht.put("ER_BAD_NULL_ERROR","One of the value for the Requester which is mandatory is set as NULL.  Hence cannot add this Requester.");
				ht.put("Default_Message","Error while adding the Requester Details"); 
				AdminUtil.handleException(dae.getErrorCode(),request,ht);
				logger.log(Level.SEVERE, "Exception while adding the requester details ",dae);
				divToShow = "detView";
			}
			catch(Exception e)
			{
				ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.RequesterDefAction.failure.addRequesterDetail"),true);
				logger.log(Level.SEVERE, " Exception while adding the requester details : ",e);
				divToShow = "detView";
			}
			return mapping.findForward("UserListViewPage");
		}
                else if(addReqButton != null){
                    Long id = null;                    
                    DataObject addUserDO = null;
                    try
			{
				try
				{
					System.out.println("Inside addReqButton 2");
					ResourcesUtil.getInstance().getUserTransaction().begin();
					addUserDO = userUtil.addUserDetails(f,"SDUser", departmentID);
					ResourcesUtil.getInstance().getUserTransaction().commit();
				}
				catch (Exception e)
				{
					ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Requester.");
					throw e;
				}                                
				id = (Long) addUserDO.getFirstValue("AaaUser","USER_ID");
				request.setAttribute("userID",id);
				request.setAttribute("userAdded","userAdded");                                 
				if(NotificationStringParser.getInstance().isNotificationEnabled("EMail_Requester_On_Login_Info")){
					sendMail(id, request, f);
				}
				String name = (String) addUserDO.getFirstValue("AaaUser","FIRST_NAME");                                  
                request.setAttribute("userName",name);  
                // The landline is read from the added DataObject's own AaaContactInfo rows,
                // whereas the woReq update path queries the table.
                if(addUserDO.containsTable("AaaContactInfo")){                	
				String contactno = (String) addUserDO.getFirstValue("AaaContactInfo","LANDLINE");                                  
				request.setAttribute("contactno",contactno);                                 
                }
				if(addUserDO.containsTable("UserDepartment")){        
					Object deptid = addUserDO.getFirstValue("UserDepartment","DEPTID");                                      
					Column col = Column.getColumn("DepartmentDefinition","DEPTID");                                 
					Criteria c = new Criteria(col,deptid,QueryConstants.EQUAL);                                 
					DataObject userDataObject = ResourcesUtil.getInstance().getPersistenceRemote().get("DepartmentDefinition",c);                                     
					String deptName = (String) userDataObject.getFirstValue("DepartmentDefinition","DEPTNAME");                                      
					request.setAttribute("location",deptName);                                 
				}                                 
            }
			catch(DataAccessException dae)
			{
				Hashtable ht = new Hashtable();
				ht.put("ER_DUP_ENTRY",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.technician.addtechnician.failure.duplicatelogin"));
				ht.put("ER_NO_REFERENCED_ROW","One of the value with which the Requester is added depends on another Object which does not exist. Hence cannot add this Requester.");
				ht.put("ER_BAD_NULL_ERROR","One of the value for the Requester which is mandatory is set as NULL.  Hence cannot add this Requester.");
				ht.put("Default_Message","Error while adding the Requester Details");
				AdminUtil.handleException(dae.getErrorCode(),request,ht);
				logger.log(Level.SEVERE, "Exception while adding the requester details ",dae);
			}
			catch(Exception e)
			{
				ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.RequesterDefAction.failure.addRequesterDetail"),true);
				logger.log(Level.SEVERE, " Exception while adding the requester details : ",e);
		}
			ActionForward af = mapping.findForward("userAdded");  
			return af;                 
		}
		else if(cancel != null)
		{
			f.setCancel(null);
			userUtil.setFormValuesNull(f);
		}
		else if(updateMyDetails != null) {
			DataObject updtDO = null;
			try
			{
				String userName = null;
				try
				{
					ResourcesUtil.getInstance().getUserTransaction().begin();
					updtDO = userUtil.saveUserDetails(f,"SDUser", departmentID);

					if(!updtDO.isEmpty() && updtDO.containsTable("AaaUser")) { 
						userName = (String) updtDO.getFirstValue("AaaUser","FIRST_NAME");
					}
					ResourcesUtil.getInstance().getUserTransaction().commit();
				}
				catch (Exception e)
				{
					ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Requester.");
					throw e;
				}
				ServiceDeskUtil.addSuccessMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.RequesterDefAction.success.update"));

				userUtil.setFormValuesNull(f);
				if( userID.equals(loggedUID.toString()) && userName!=null){
					HttpSession session = request.getSession();
					session.setAttribute("userName", userName);
				}
				
				ActionForward forward = mapping.findForward("ToView") ;
				FromAccountID = f.getFromAccID();
				if(FromAccountID!=null){
					forward = mapping.findForward("CustomerPage");
					userID = FromAccountID;
					logger.log(Level.INFO," Account id  is: {0}",FromAccountID);
				}
				String path = forward.getPath();
				logger.log(Level.FINEST," Action forward path : {0}",path);
				path = path+"?id="+userID+"&mode=view&from=Mydetails&showUserDetails=true";
				forward = new ActionForward(path);
				path = forward.getPath();
				logger.log(Level.INFO," Action forward path : {0}",path);

				request.setAttribute("userID",userID);
				f.setUpdateMyDetails(null);
				return forward;
			}
			catch(ServiceDeskException sde)
			{
				Hashtable ht = new Hashtable();
				ht.put("ER_NO_DATA_EXISTS","The Requester does not exists in the system.  Probably it could have been deleted.");
				ht.put("Default_Message","Error while saving the Requester Details.");
				AdminUtil.handleException(sde.getErrorCode(),request,ht);
				logger.log(Level.SEVERE, "Exception while saving the requester details.",sde);
				request.setAttribute("userID",userID);
				divToShow = "detView";
			}
			catch(DataAccessException dae)
			{
				Hashtable ht = new Hashtable();
				ht.put("ER_DUP_ENTRY",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.technician.addtechnician.failure.duplicatelogin"));
				ht.put("ER_NO_REFERENCED_ROW","One of the value with which the Requester is modified depends on another Object which does not exist. Hence cannot modify this Requester Details.");
				ht.put("ER_BAD_NULL_ERROR","One of the value for the Requester which is mandatory is set as NULL.  Hence cannot update this Requester.");
				ht.put("Default_Message","Error while saving the Requester Details");
				AdminUtil.handleException(dae.getErrorCode(),request,ht);
				logger.log(Level.SEVERE, "Exception while saving the requester details ",dae);
				request.setAttribute("userID",userID);
				divToShow = "detView";
			}
			catch(Exception e)
			{
				ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.RequesterDefAction.failure.savingRequesterDetail"),true);
				logger.log(Level.SEVERE, " Exception while saving the requester details : ",e);
				request.setAttribute("userID",userID);
				divToShow = "detView";
			}
			// On failure the view page is rendered with ViewHashtable "NoData" instead of contact
			// details.
			request.setAttribute("ViewHashtable","NoData");
			return mapping.findForward("UserViewPage");
		}
		// The common tail renders the list or add page; divToShow is stored on the form here for
		// the JSP.
		f.setDivToShow(divToShow);
		// forwardedFrom may arrive as a parameter or as an attribute set by an earlier forward. A
		// parameter is copied to the request so that the page sees it either way.
		String searchString = request.getParameter("forwardedFrom");
		if(searchString==null) {
			searchString = (String) request.getAttribute("forwardedFrom");
		}
		else {
			request.setAttribute("forwardedFrom",searchString);
		}
		String startsWith = null;
		// startsWith is read from the raw query string and UTF-8 decoded. When the prefix repeats,
		// the last occurrence wins.
		String param = request.getQueryString();
		if ( param != null ) {
			String[] params = param.split("&");
			if( params != null ) {
				for(int i=0; i<params.length; i++) {
					if(params[i].startsWith("startsWith")) {
						startsWith  = URLDecoder.decode(params[i].split("=")[1], "UTF-8");
					}
				}
			}
		}
		logger.log(Level.INFO,"Starts with as param : {0}",startsWith);
		if (startsWith != null) {
			request.setAttribute("startsWith",startsWith);
		}

		// With no search text, a pop request goes to the requester search page; otherwise the
		// common tail continues.
		if(searchString == null && startsWith == null) {
			if(request.getParameter("pop") != null) {
				return mapping.findForward("searchRequester");
			}
		}
		else if(searchString != null) {
			// Free-text search wraps the text in wildcards, so "ann" becomes "*ann*". It is
			// matched against name, both emails, phones, job title, employee id and six
			// Requester_Fields text columns, joined with OR.
			String keyword = "*"+searchString+"*";
			Criteria c1 = new Criteria(Column.getColumn("AaaUser","FIRST_NAME"),keyword, QueryConstants.LIKE, false);
			Criteria c2 = new Criteria(Column.getColumn("AaaContactInfo","EMAILID"), keyword, QueryConstants.LIKE, false);
			Criteria c3 = new Criteria(Column.getColumn("SDUser","SECONDEMAILID"),keyword,QueryConstants.LIKE,false); 
			Criteria c4 = new Criteria(Column.getColumn("AaaContactInfo","LANDLINE"),keyword,QueryConstants.LIKE,false);
			Criteria c5 = new Criteria(Column.getColumn("AaaContactInfo","MOBILE"),keyword,QueryConstants.LIKE,false);
			Criteria c6 = new Criteria(Column.getColumn("SDUser","JOBTITLE"),keyword,QueryConstants.LIKE,false);
			Criteria c7 = new Criteria(Column.getColumn("SDUser","EMPLOYEEID"),keyword,QueryConstants.LIKE,false);
			Criteria c8 = new Criteria(Column.getColumn("Requester_Fields","UDF_CHAR1"),keyword,QueryConstants.LIKE,false);
			Criteria c9 = new Criteria(Column.getColumn("Requester_Fields","UDF_CHAR2"),keyword,QueryConstants.LIKE,false);
			Criteria c10 = new Criteria(Column.getColumn("Requester_Fields","UDF_CHAR3"),keyword,QueryConstants.LIKE,false);
			Criteria c11 = new Criteria(Column.getColumn("Requester_Fields","UDF_CHAR4"),keyword,QueryConstants.LIKE,false);
			Criteria c12 = new Criteria(Column.getColumn("Requester_Fields","UDF_CHAR5"),keyword,QueryConstants.LIKE,false);
			Criteria c13 = new Criteria(Column.getColumn("Requester_Fields","UDF_CHAR6"),keyword,QueryConstants.LIKE,false);		
			Criteria criteria = c1;
			criteria = criteria.or(c2);
			criteria = criteria.or(c3);
			criteria = criteria.or(c4);
			criteria = criteria.or(c5);
			criteria = criteria.or(c6);
			criteria = criteria.or(c7);
			criteria = criteria.or(c8);
			criteria = criteria.or(c9);
			criteria = criteria.or(c10);
			criteria = criteria.or(c11);
			criteria = criteria.or(c12);
			criteria = criteria.or(c13);
			if(request.getParameter("pop") != null) {
			return mapping.findForward("searchRequester");
		}
		}
		else if(startsWith != null) {
			// A prefix search matches only the first name, so "a" becomes "a*".
			String keyword = startsWith+"*";
			Criteria c1 = new Criteria(Column.getColumn("AaaUser","FIRST_NAME"),keyword, QueryConstants.LIKE, false);
			Criteria criteria = c1;
			if(request.getParameter("pop") != null) {
				return mapping.findForward("searchRequester");
			}
		}
		
		// When reached from an account, the account id is preset on the form and flagged so that
		// the add page links the new contact to it.
		String From_Acc = request.getParameter("From_Account");
		if(From_Acc!=null)
		{
			String AID = request.getParameter("AccID");
			request.setAttribute("FromAccount","FromAccount");
			request.setAttribute("Account_ID",AID);
			f.setCustomerID(AID);
		} 
		
		String fromModule = request.getParameter("fromModule");
		// A telephony call pre-fills the phone field with the caller's number.
		if("telephony".equals(fromModule)){
			String contactNum = request.getParameter("callerNum");
			f.setPhone(contactNum);
		}

		return mapping.findForward("requesterPage");
	}
	
	/**
	 * <p>This method sets the user details in the form.
	 * @param  request HttpServletRequest object.
	 * @param form ActionForm object.
	 * @return Hashtable view user form.
	 * @throws  Exception.
	 **/
	 private Hashtable setUserDetailsInForm(HttpServletRequest request, Long userID, ActionForm form, String... varArg) throws Exception{

		// mode is read from the request again because the visibility check below applies only in
		// view mode.
		String mode=request.getParameter("mode");

		Long req_DeptID = ServiceDeskUtil.getInstance().getDepartmentID(request);
		Long scpConfigDeptID = ServiceDeskUtil.getInstance().getSCPConfigDeptID(request);
		RequesterDefForm logForm = (RequesterDefForm)form;
		Hashtable viewUserForm=new Hashtable();
		String userType = (String) request.getSession().getAttribute("userType");
		DataObject userDO = null;
		// The user is loaded by id, or by the lookup type ("ph", "email" or "mobile") and value in
		// varArg. A call with no extra arguments passes an empty array, not null.
		if(userID != null) {
			userDO = userUtil.getUserDO(userID, req_DeptID);
		}
		else if(varArg != null) {
			userDO = userUtil.getUserDO(null, req_DeptID, varArg[0], varArg[1]);
			// The user id found by contact value is written back so that the UDF and USERID steps
			// below use it.
			userID = (Long) userDO.getValue("AaaUser", "USER_ID", (Criteria)null);
		}
		// An empty DataObject marks the contact as not viewable, which makes execute show "no
		// record found".
		if(userDO.isEmpty()) { 
			viewUserForm.put("ISDEPTVIEEABLE", false);
		}
		// For a technician in view mode, visibility is decided either by the deptID parameter or
		// by the user's own departments. ViewAccounts must be present in all BU roles of the
		// department that is checked.
		if("Technician".equals(userType) && ("view".equals(mode))) {
			if(userDO.containsTable("DepartmentUser")) {
				boolean isDeptViewable = false;
				String deptID = request.getParameter("deptID");
				// When deptID equals the session department, the role check alone decides. For
				// another department, requestDepartmentSession must also succeed.
				if(deptID != null) {
					Long dept_ID = new Long(deptID);
					if(dept_ID.equals(req_DeptID)){
						if(ServiceDeskUtil.getInstance().isRolePresentInAllBURoles(request, dept_ID, "ViewAccounts")){
							isDeptViewable = true;
						}					
					}
					else if(!dept_ID.equals(req_DeptID)) {
						if(ServiceDeskUtil.getInstance().isRolePresentInAllBURoles(request, dept_ID, "ViewAccounts")){
							isDeptViewable = ServiceDeskUtil.getInstance().requestDepartmentSession(request, dept_ID);
						}
					}
				}
				else {
					// Without deptID, the session department is tried first. Then each of the
					// user's departments is tried in row order until requestDepartmentSession
					// succeeds; a user in departments 1 and 5, with session department 3, tries 1
					// and then 5.
					ArrayList deptIDs = new ArrayList();
					Iterator it = userDO.getRows("DepartmentUser");
					while(it.hasNext()){
						Row dep_userRow = (Row) it.next();
						Long dept_IDs = (Long) dep_userRow.get("DEPARTMENTID");
						deptIDs.add(dept_IDs);
					}
					if(deptIDs.contains(req_DeptID) && ServiceDeskUtil.getInstance().isRolePresentInAllBURoles(request, req_DeptID, "ViewAccounts")) {
						isDeptViewable = true;
					}
					else {
						Iterator itr = deptIDs.iterator();
						while(itr.hasNext()){
							Long depart_ID = (Long) itr.next();
							if(ServiceDeskUtil.getInstance().isRolePresentInAllBURoles(request, depart_ID, "ViewAccounts")) {
								isDeptViewable = ServiceDeskUtil.getInstance().requestDepartmentSession(request, depart_ID);
								if(isDeptViewable) {
									break;
								}
							}
						}
					}
				}
				logger.log(Level.INFO,"ISDEPTVIEEABLE::::"+isDeptViewable);
				viewUserForm.put("ISDEPTVIEEABLE", isDeptViewable);
			}
		}
		// If the session holds no department, the first DepartmentUser row of the user supplies it
		// for the UDF lookups below.
		Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
		if(departmentID == null) {
		departmentID = (Long) userDO.getValue("DepartmentUser", "DEPARTMENTID", (Criteria)null);
		}
		// Each value is copied to the form as it is, but it goes into viewUserForm only when
		// non-null, because a Hashtable rejects null values.
		if(userDO.containsTable("AaaUser"))
		{	
			viewUserForm.put("USERID",userID);
			String fName = (String) userDO.getFirstValue("AaaUser","FIRST_NAME");
			String description = (String) userDO.getFirstValue("AaaUser","DESCRIPTION");
			logForm.setFullName(fName);
			logForm.setDescription(description);
			if(fName != null)
			{
				viewUserForm.put("FIRST_NAME",fName);
			}
			if(description != null)
			{
				viewUserForm.put("DESCRIPTION",description);
			}
			
			logForm.setUserID(((Long) userDO.getFirstValue("AaaUser","USER_ID")).toString());
			request.setAttribute("requesterName",fName);
		}	

		if(userDO.containsTable("SDUser"))
		{
			Row sdRow = userDO.getFirstRow("SDUser");
			String empID = (String) sdRow.get("EMPLOYEEID");
			String job = (String) sdRow.get("JOBTITLE");
			String secondEmail = (String) sdRow.get("SECONDEMAILID");
			String contactStatus = (String) sdRow.get("STATUS");

			logForm.setEmployeeID(empID);
			logForm.setJobTitle(job);
			logForm.setSecondEmail(secondEmail);

			if(empID != null)
			{
				viewUserForm.put("EMPLOYEEID",empID);
			}
			if(job!=null)
			{
				viewUserForm.put("JOBTITLE",job);
			}
			if(secondEmail!=null)
			{
				viewUserForm.put("SECONDEMAIL",secondEmail);
			}
			if(contactStatus!=null){
				viewUserForm.put("CONSTATUS",contactStatus);
			}
		}

		if(userDO.containsTable("AaaContactInfo"))
		{
			Row contactInfoRow = userDO.getFirstRow("AaaContactInfo");
			String emailID = (String) contactInfoRow.get("EMAILID"); 
			String ph = (String) contactInfoRow.get("LANDLINE");
			String mob = (String) contactInfoRow.get("MOBILE");

			logForm.setEmail(emailID);
			logForm.setPhone(ph);
			logForm.setMobile(mob);

			if(emailID != null)
			{
				viewUserForm.put("EMAILID",emailID);
			}
			if(ph!=null)
			{
				viewUserForm.put("LANDLINE",ph);
			}
			if(mob!=null)
			{
				viewUserForm.put("MOBILE",mob);
			}
			
		}

		// Account details include the Customer row's ISDELETED flag, and the Requester row's
		// USERSTATUS defaults to "User" when null.
		if(userDO.containsTable("AaaOrganization"))
		{
			Row custRow = userDO.getFirstRow("AaaOrganization");
			Long custID = (Long) custRow.get("ORG_ID");
			String Customer = (String) custRow.get("NAME");
			logForm.setCustomerID(custID.toString());
			Customer = Customer.trim();
			logForm.setCustomerName(Customer);
			if(custID != null){
				Criteria statusCrit = new Criteria(Column.getColumn("Customer", "CUSTOMER_ID"), custID, QueryConstants.EQUAL);
				boolean isDeleted = (Boolean) DBUtilities.getInstance().getResultObject("Customer", statusCrit, "ISDELETED");
				System.out.println("Setting account id to form "+custID);
				viewUserForm.put("CUSTOMERID",custID);
				viewUserForm.put("IsDeleted",isDeleted);
			}

			if(Customer != null)
			{
				viewUserForm.put("CUSTOMERNAME",Customer);
			}
			Row Requester_Row = userDO.getFirstRow("Requester");	
			String userStatus= (String) Requester_Row.get("USERSTATUS");
			if(userStatus == null){
				userStatus = "User";
			}
			logForm.setIsAdminContact(userStatus);
			if(userStatus != null)
			{
				viewUserForm.put("USERADMINSTATUS",userStatus);
			}
		}

		// The login name fills the form, and the login id is exposed as loginID for the page.
		if(userDO.containsTable("AaaLogin"))
		{
			Long loginID = (Long) userDO.getFirstValue("AaaLogin","LOGIN_ID");
			logger.log(Level.FINEST,"User loginID is {0}",loginID);
			String loginName =  (String) userDO.getFirstValue("AaaLogin","NAME");
			logForm.setUserName(loginName);
			request.setAttribute("loginID",loginID);
		}
		if(userDO.containsTable("TwitterUser"))
		{
		Row twtRow = userDO.getFirstRow("TwitterUser");
		String scrName =  (String) twtRow.get("SCREENNAME");
		logForm.setTwitterId(scrName);
		if(scrName != null)
		{
			viewUserForm.put("SCREENNAME",scrName);
		}
		}
		// Requester_Fields values are set on the form through the DepartmentUser id for this
		// department, while GlobalContact_Fields values use the user id.
		Criteria crit1 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), userID, QueryConstants.EQUAL);
		Criteria crit2 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
		Criteria crit3 = crit1.and(crit2);
		Long depuserID = (Long) DBUtilities.getInstance().getResultObject("DepartmentUser", crit3, "DEPARTMENTUSERID");
		Vector udfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("Requester_Fields",departmentID);
		
		if(udfVector.size() > 0)
		{
			ServiceDeskUtil.getInstance().setUDFColumValues("Requester_Fields", udfVector, depuserID, (UDFForm) form);
		}
		Vector globaludfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("GlobalContact_Fields", scpConfigDeptID);
		if(globaludfVector.size() > 0)
		{
			ServiceDeskUtil.getInstance().setUDFColumValues("GlobalContact_Fields", globaludfVector, userID, (UDFForm) form);
		}
		return viewUserForm;
	}

	/**
	 * Checks if is notification enabled. If it is enabled, sends a notification to the Requester to notify the login info for the Requester Portal.
	 *
	 * @param userID the user id
	 * @param request the request
	 * @param f the f
	 * @return true, if successful
	 * @throws Exception the exception
	 */
	private boolean sendMail(Long userID, HttpServletRequest request, ActionForm f) throws Exception {
		Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
		// This check is per department, on top of the check without a department that execute
		// makes before calling.
		if(!NotificationStringParser.getInstance().isNotificationEnabled("EMail_Requester_On_Login_Info", departmentID)){
			return false;
		}
		RequesterDefForm form = (RequesterDefForm) f;
		String fullName = form.getFullName();
		logger.log(Level.FINEST,"fullName : {0}",fullName);
		String email = form.getEmail();
		logger.log(Level.FINEST,"email : {0}",email);
		String userName = form.getUserName();
		logger.log(Level.FINEST,"userName : {0}",userName);
		String userPwd = form.getUserPwd();
		// The map carries everything the notification template needs, including the password typed
		// into the form.
		HashMap ht = new HashMap();
		ht.put("userID", userID);
		ht.put("email", email);
		ht.put("userName", userName);
		ht.put("userPwd", userPwd);
		ht.put("fullName", fullName);
		ht.put("departmentID", departmentID);
		return NotificationStringParser.getInstance().mailRequesterOnLoginInfo(ht);
	}
	 /**
	  * <p>This method deletes the login details of the contact.
	  * @param  request HttpServletRequest object.
	  * @param conID String contact id.
	  * @param disableID String login id.
	  **/
	  private void toRemoveLoginDetail(HttpServletRequest request,String conID,String disableID) throws Exception{
		 
		  // The login row is deleted by primary key. The Presence row and the role rows are
		  // deleted only when a contact id is given.
		  Row loginRow = new Row("AaaLogin");
		  loginRow.set("LOGIN_ID", new Long(disableID));
		 Row presenceRow = new Row("Presence");
		 Criteria deptusetrolecrit1 = null;
		logger.log(Level.FINE,"ContactID ::::::::{0}",conID);
		if(conID != null) {
		 presenceRow.set("USER_ID", new Long(conID));
		 Criteria crit1 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), new Long(conID), QueryConstants.EQUAL);
		 	// Role rows are collected for the user's DepartmentUser ids in every department, not
		 	// only the current one. A user in two departments gives an IN criteria with two ids.
		 	Vector depuserID = DBUtilities.getInstance().getResultVector("DepartmentUser", crit1, "DEPARTMENTUSERID");
		 	Long[] deptuserids = new Long[depuserID.size()];
		 	depuserID.toArray(deptuserids);
			 deptusetrolecrit1 = new Criteria(Column.getColumn("User_DepartmentRoles", "DEPARTMENTUSERID"), deptuserids, QueryConstants.IN);
			
		}
		try{
		   ResourcesUtil.getInstance().getPersistenceRemote().delete(loginRow);
			if(conID != null) {
		   ResourcesUtil.getInstance().getPersistenceRemote().delete(presenceRow);
		   if(deptusetrolecrit1 != null) {
		   ResourcesUtil.getInstance().getPersistenceRemote().delete(deptusetrolecrit1);
		   }
		}
		   ServiceDeskUtil.addSuccessMessage(request,"Login permission for the Contact has been removed successfully.");
		}catch(DataAccessException dae){
		   Hashtable ht = new Hashtable();
		   ht.put("ER_ROW_IS_REFERENCED","The Contact's Login information is being referenced by a module. Hence it cannot be deleted.");
		   ht.put("Default_Message","Error while deleting the Contact's Login.");
		   AdminUtil.handleException(dae.getErrorCode(), request,ht);
		   logger.log(Level.SEVERE, "Exception while deleting the contact Login details ",dae);
		}catch(Exception e){
		   logger.log(Level.SEVERE, "Exception while deleting the Contact's Login details ",e);
		   ServiceDeskUtil.addFailureMessage(request,"Error while deleting the Contact's Login.",true);
		}
	  }
	 
	/**
	 * Checks the contact name for Available and fetch all other contacts matching the contact name and display it as a suggest tool tip
	 * @param String contactName, Long departmentID, String from
	 * @return String value
	 * @exception Exception e
	 **/
	private String checkContactName(String contactName, Long departmentID, String from) throws Exception
	{
		String value = "false";
		try{	
			String userDetails = null;
			// The base criteria match the whole name exactly, the name preceded by a word, or the
			// name followed by a word. "John Smith" gives "John Smith", "* John Smith" and "John
			// Smith *".
			String contactName1 = "* "+contactName.trim();
			String contactName2 = contactName.trim() + " *";
			Criteria criteria1 =new Criteria(Column.getColumn("AaaUser","FIRST_NAME"),contactName,QueryConstants.LIKE,false);
			Criteria criteria2 =new Criteria(Column.getColumn("AaaUser","FIRST_NAME"),contactName1,QueryConstants.LIKE,false);
			Criteria criteria3 =new Criteria(Column.getColumn("AaaUser","FIRST_NAME"),contactName2,QueryConstants.LIKE,false);
			criteria1 = criteria1.or(criteria2);
			Criteria crit = criteria1.or(criteria3);
			// The name is split on spaces, and each word longer than one character adds the same
			// three patterns. "Jo A Smith" gives "Jo" and "Smith", and "A" is skipped. A name with
			// no inner space adds nothing.
			if(contactName.length() > 1)
			{
				String sName = contactName ;
				int blankSpace = contactName.indexOf(" ");
				Vector sNamevtr = new Vector();
				while(blankSpace > 0)
					{
					int sNamelen = sName.length();
					sNamevtr.addElement(sName.substring(0, blankSpace));
					sName = sName.substring(blankSpace, sNamelen);
					sName = sName.trim();
					blankSpace = sName.indexOf(" ");
					if(blankSpace == -1)
					{
						sNamevtr.addElement(sName);
					}
					}
					for(int i = 0; i < sNamevtr.size(); i++)
					{
					String sNamestr = (String) sNamevtr.get(i);
					if(sNamestr.length() > 1)
					{
						String check1 = "* "+sNamestr;
						String check2 = sNamestr + " *";
					crit = crit.or(new Criteria(Column.getColumn("AaaUser","FIRST_NAME"),sNamestr,QueryConstants.LIKE,false));
					crit = crit.or(new Criteria(Column.getColumn("AaaUser","FIRST_NAME"),check1,QueryConstants.LIKE,false));
					crit = crit.or(new Criteria(Column.getColumn("AaaUser","FIRST_NAME"),check2,QueryConstants.LIKE,false));
					}   
					}
			}
			logger.log(Level.INFO,"Criteria crit : "+crit);
		
			String[] joinCol1 = {"USER_ID"};
            String[] joinCol2 = {"USERID"};
			SelectQuery sq = new SelectQueryImpl(new Table("AaaUser"));
			// The inner join keeps only users with an SDUser row. The left joins keep users that
			// have no contact info, whose email then shows as empty.
			Join join1 = new Join("AaaUser","SDUser",joinCol1,joinCol2,Join.INNER_JOIN);
			sq.addJoin(join1);
           
            String[] joinCol21 = {"USER_ID"};
		    String[] joinCol22 = {"USER_ID"};
		    Join join2 = new Join("AaaUser","AaaUserContactInfo",joinCol21,joinCol22,Join.LEFT_JOIN);
		    sq.addJoin(join2);
		   
		    String[] joinCol31 = {"CONTACTINFO_ID"};
		    String[] joinCol32 = {"CONTACTINFO_ID"};
		    Join join3 = new Join("AaaUserContactInfo","AaaContactInfo",joinCol31,joinCol32,Join.LEFT_JOIN);
		    sq.addJoin(join3);
		    
		    // Only ACTIVE users count, and ids in the global admin cache are excluded from the
		    // suggestions.
		    Vector globalAdmin = ServiceDeskUtil.getInstance().getGlobalAdminCache();
		    Long[] globalAdminids = new Long[globalAdmin.size()]; 
			globalAdmin.toArray(globalAdminids);
		    Criteria crit1 = new Criteria(Column.getColumn("SDUser","STATUS"),"ACTIVE",QueryConstants.EQUAL);
	        Criteria crit2 = new Criteria(Column.getColumn("SDUser","USERID"),globalAdminids,QueryConstants.NOT_IN);
	        Criteria crit3 = crit1.and(crit2);
	        crit = crit.and(crit3);
			
            sq.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
            sq.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));
            sq.addSelectColumn(Column.getColumn("AaaUserContactInfo","USER_ID"));
            sq.addSelectColumn(Column.getColumn("AaaUserContactInfo","CONTACTINFO_ID"));
            sq.addSelectColumn(Column.getColumn("AaaContactInfo","CONTACTINFO_ID"));
			sq.addSelectColumn(Column.getColumn("AaaContactInfo","EMAILID"));
			
            sq.setCriteria(crit);
			// At most 25 matches are returned, sorted by first name ascending.
			Range range = new Range(1, 25);
			sq.setRange(range);
			sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser","FIRST_NAME"),true));
			DataObject reqDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
			Iterator it = reqDO.getRows("AaaUser");
			while (it.hasNext()) 
			{
				Row row = (Row) it.next();
				if (row != null)
				{
					// The name and email are HTML-escaped because they are concatenated directly
					// into the suggestion markup.
					String usrName = StringUtil.escapeHtml((String) row.get("FIRST_NAME"));
					Long usrID = (Long) row.get("USER_ID");
					String mail = "";

					Row r1 = reqDO.getRow("AaaUserContactInfo", new Criteria(Column.getColumn("AaaUserContactInfo","USER_ID"), usrID, QueryConstants.EQUAL));
					if(r1 != null && r1.get("CONTACTINFO_ID") != null){
						Row r2 = reqDO.getRow("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo","CONTACTINFO_ID"),r1.get("CONTACTINFO_ID"), QueryConstants.EQUAL));
						if(r2 != null) {
							mail = (String) r2.get("EMAILID");
						}
					}
					if(mail == null) { mail = ""; } 
					else { mail = StringUtil.escapeHtml(mail.trim()); }
					if(!mail.equals("")) { mail = " ("+mail+") "; }
					// In the account view, each entry calls editContactdet and closes the
					// suggestion box; elsewhere it links to this action's edit mode with
					// from=suggestions.
					if("accountVeiw".equals(from)) {
                    if(userDetails != null){
					userDetails = userDetails+"<li><a href='javascript:void(0)' onclick=\"editContactdet('"+usrID+"');closeContactSuggest('checkContactSuggest');\">"+usrName+"</a>"+mail+"</li>";
					}
					else{
					userDetails = "<ul><li><a href='javascript:void(0)' onclick=\"editContactdet('"+usrID+"');closeContactSuggest('checkContactSuggest');\">"+usrName+"</a>"+mail+"</li>";
					}
					}
					else {
					if(userDetails != null){
						userDetails = userDetails+"<li><a href='RequesterDef.do?mode=edit&id="+usrID+"&from=suggestions'>"+usrName+"</a>"+mail+"</li>";
					}
					else{
                    userDetails = "<ul><li><a href='RequesterDef.do?mode=edit&id="+usrID+"&from=suggestions'>"+usrName+"</a>"+mail+"</li>";
					}
				}
				}

			}
			// The result is "false" when nothing matched or the query failed, and otherwise a
			// complete "<ul>...</ul>" list.
			if(userDetails != null){
			  userDetails = userDetails+"</ul>";
			  value = userDetails;
		     }
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while fetching all supportRep Names to suggest : " + e);
			value = "false";
		}
		return value;
	}
    
		/**
		 * Checks the contact email added is available or not and fetch contacts if already email id is available
		 * @param String primaryEmail, String secondaryEmail, Long editContactID
		 * @return String value
		 * @exception Exception e
		 **/
		private String checkContactEmail(String primaryEmail, String secondaryEmail, Long editContactID) throws Exception{
				
		String value = "false";
		String userDetails = null;
		
		// The matching itself is done by checkUserEmail on both addresses; a null DataObject
		// yields "false".
		DataObject reqDO = ServiceDeskUtil.getInstance().checkUserEmail(primaryEmail, secondaryEmail);
		if (reqDO != null) {
			Iterator it = reqDO.getRows("AaaUser");
			while (it.hasNext()) {
				Row row = (Row) it.next();
				if (row != null) {
					String usrName = StringUtil.escapeHtml((String) row.get("FIRST_NAME"));
					Long usrID = (Long) row.get("USER_ID");
					// The row of the contact being edited is skipped, so saving a contact with its
					// own unchanged email is not flagged as a duplicate.
					if(editContactID != null && (editContactID == null || usrID.equals(editContactID))){
						continue;
					}
					String mail = "";
					Row r1 = reqDO.getRow("AaaUserContactInfo", new Criteria(Column.getColumn("AaaUserContactInfo","USER_ID"), usrID, QueryConstants.EQUAL));
					if(r1 != null && r1.get("CONTACTINFO_ID") != null){
						Row r2 = reqDO.getRow("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo","CONTACTINFO_ID"),r1.get("CONTACTINFO_ID"), QueryConstants.EQUAL));
							if(r2 != null) {
								mail = (String) r2.get("EMAILID");
							}
					}
					if(mail == null) { mail = ""; } else { mail = StringUtil.escapeHtml(mail.trim()); }
					if(!mail.equals("")) { mail = " ("+mail+") "; }
					if(userDetails != null){
						userDetails = userDetails+"<li><a href='RequesterDef.do?mode=edit&id="+usrID+"&from=suggestions'>"+usrName+"</a>"+mail+"</li>";
					}
					else {
						userDetails = "<ul><li><a href='RequesterDef.do?mode=edit&id="+usrID+"&from=suggestions'>"+usrName+"</a>"+mail+"</li>";
					}
				}
			}
			// As in checkContactName, the result is either "false" or a closed "<ul>" list of edit
			// links, each with the contact's primary email in brackets.
			if(userDetails != null){
				userDetails = userDetails+"</ul>";
				value = userDetails;
			}
		}
		return value;
	}

	/**
	 * This method is used to get the default views of contact
	 * 
	 */
	private void setContactViews(HttpServletRequest request) throws Exception
	{
		// The default views are stored as the defaultViews attribute, which the list and detail
		// pages read.
		TreeMap views = UserUtil.getInstance().getDefaultViews(request);
		request.setAttribute("defaultViews",views);
	}
}
