/*
 * Serves a mobile technician interface for help-desk requests as a Struts action: execute reads
 * the "action" parameter and runs one branch that lists, views, edits, assigns, closes or deletes
 * requests, handles notes, replies, resolutions, time entries, recent items and a count overview.
 * Most branches fill request attributes and return a named forward, while updatewo, delNote and
 * getContacts write plain text straight into the response. The helper singletons are stored in
 * instance fields at the top of execute, and the private helpers read those fields, so the helpers
 * only work once execute has assigned them. Session credentials are rebuilt when missing, and
 * apart from switchbu and logout every action requires the "Technician" user type plus the
 * ViewRequests permission.
 */
package com.calvodex.supportcenter.mobile.action;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.ejb.PersistenceRemote;
import com.adventnet.servicedesk.ResultObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.api.APIUtil;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.contract.util.ServiceContractUtil;
import com.adventnet.servicedesk.helpdesk.WorkOrderAction;
import com.adventnet.servicedesk.helpdesk.WorkOrderForm;
import com.adventnet.servicedesk.helpdesk.action.LanguageAction;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.lucene.util.SearchFiles;
import com.adventnet.servicedesk.notification.form.NotifyForm;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.reports.utils.CustomReportUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.calvodex.supportcenter.apiv2.util.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.form.RequestChargeForm;
import com.calvodex.supportcenter.workorder.util.ConversationUtil;

import java.io.PrintWriter;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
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

public class MCHomeAction extends Action
{
    /**
     * Class-wide logger used by every branch and helper.
     */
    private static Logger logger =
	    Logger.getLogger(MCHomeAction.class.getName());
    /**
     * Assigned by the constructor and assigned again on every execute call.
     */
    private PersistenceRemote persistenceRemote = null;
    /**
     * These helper fields are set at the start of execute and then read by the private helpers.
     * Struts normally keeps one action instance for all requests, so the same fields are shared by
     * every call.
     */
    private WorkOrderUtil woUtil = null;
    private ServiceDeskUtil sdUtil = null;
    private NotificationFactory notifFactory = null;
    private NotificationStringParser notifParser = null;
    private ServiceContractUtil ctrUtil = null;
    private SDAuthorizationUtil sdAuthUtil = null;

    /**
     * Fails with the lookup's exception if the persistence handle cannot be obtained, so the
     * action cannot be created without it.
     */
    public MCHomeAction() throws Exception {
		persistenceRemote = ResourcesUtil.getInstance()
				.getPersistenceRemote();
    }
    /**
     * Dispatches on the trimmed "action" parameter through one long if/else chain. Several
     * branches also test a permission inside their condition, so a missing permission skips that
     * branch and the chain goes on. With no later name matching, it ends at the "home" forward,
     * and so do a null action, an unknown action and savepreferences.
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form,
	    HttpServletRequest request, HttpServletResponse response)
	    throws Exception {
	// Refreshed on every call before any helper runs, because getListViewData,
	// getWOPropertiesVector and the others read these fields rather than their singletons.
	woUtil = WorkOrderUtil.getInstance();
	sdUtil = ServiceDeskUtil.getInstance();
	notifFactory = NotificationFactory.getInstance();
	notifParser = NotificationStringParser.getInstance();
	persistenceRemote = ResourcesUtil.getInstance()
		.getPersistenceRemote();
	SDResourceBundle bnd = new SDResourceBundle(request);
	ctrUtil = ServiceContractUtil.getInstance();
	sdAuthUtil = SDAuthorizationUtil.getInstance();

	logger.log(Level.INFO, "Inside MCHomeAction .........");
	String action = request.getParameter("action");
	HttpSession session = request.getSession();
	logger.log(Level.INFO, "Action in MCHomeAction ........." + action);

	// A null user, a null department or department 0 means the session was never set up.
	// Credentials, department, roles and configuration are loaded into the session and both IDs
	// are read again.
	Long departmentID = sdUtil.getDepartmentID(request);
	Long userID = sdUtil.getLoggedInUserID(request);
	if ((userID == null) || (departmentID == null) || departmentID == 0) {
	    sdUtil.getUserCredentials(request);
	    sdUtil.setUserDepartmentInSession(request);
	    sdUtil.setRolesInSession(request);
	    sdUtil.setSCPConfigDeptInSession(request);
	    departmentID = sdUtil.getDepartmentID(request);
	    userID = sdUtil.getLoggedInUserID(request);
	}
	// Handled before the permission gate, so a department switch works for any session. Roles are
	// reloaded after the selected department changes, and a missing deptID just returns home.
	if (action != null && "switchbu".equals(action.trim())) {
	    String deptID = request.getParameter("deptID");
	    if (deptID != null) {
		sdUtil.setSelectedDepartmentInSession(request, deptID);
		sdUtil.setRolesInSession(request);
	    }
	    return mapping.findForward("home");
	}
	String uname = (String)request.getSession().getAttribute("userType");
	// Denies access unless the session user type is "Technician" and ViewRequests is granted, and
	// logout always passes. For example, a non-technician asking for "views" is sent to AuthError,
	// while the same user asking for "logout" gets through.
	if ((!"Technician".equals(uname) && !"logout".equals(action)) || (!sdAuthUtil.isUserPermitted(request,"ViewRequests") && !"logout".equals(action))){
		String message = "Only Support Rpes with Request module permission are allowed to login.";
		setUnAuthorisedMessage(request, message);
		return mapping.findForward("AuthError");
	}
	
	// Offers the departments the support rep is active in so the next request can switch to one of
	// them.
	if (action != null && "changebu".equals(action.trim())) {
	    LinkedHashMap departments = sdUtil.getSrepActiveDepartmentForUser(request);
	    request.setAttribute("departments", departments);
	    return mapping.findForward("changeBu");
	} else if (action != null && "wolistview".equals(action.trim())) {
	    // isSetValues false makes the list helper also run the query and store the table model.
	    setListViewData(request, departmentID, false);
	    String isSearch = request.getParameter("isSearch");
	    request.setAttribute("isSearch", isSearch);
	    return mapping.findForward("wolistview");
	} else if (action != null && "views".equals(action.trim())) {
	    // The default views map is what setListViewData also validates the chosen view name
	    // against.
	    TreeMap queues = woUtil.getDefaultViews(request);
	    request.setAttribute("views", queues);
	    return mapping.findForward("views");
	} else if (action != null && "assign".equals(action.trim())&& sdAuthUtil.isUserPermitted(request, "ModifyRequests")) {
	    sdUtil.setTechniciansInTheList(departmentID, request);
	    String idValues = request.getParameter("vals");
	    request.setAttribute("idValues", idValues);
	    String mode = request.getParameter("mode");
	    request.setAttribute("mode", mode);
	    // Outside view mode the list context (view name, header, paging) is kept, but isSetValues
	    // true skips loading the table rows.
	    if (!"view".equals(mode)) {
		setListViewData(request, departmentID, true);
	    }
	    return mapping.findForward("assignrequest");
	} else if (action != null && "assignto".equals(action.trim())&& sdAuthUtil.isUserPermitted(request, "ModifyRequests")) {
	    String idValues = request.getParameter("vals");
	    String techID = request.getParameter("techId");
	    // A technician value of null, the literal "null" or "0" assigns nothing and only redraws
	    // the page.
	    if (techID != null && !techID.equals("null") && !techID.equals("0")) {
		Long ownerID = new Long(techID);
		// "12,15" becomes {"12","15"}, and each element is handed to the owner update as a request
		// ID.
		String[] checkbox = idValues.split(",");
		woUtil.setOwnerForRequest(ownerID, checkbox, request,
			"assignTech");

		request.setAttribute("errorType", "Success");
		request.setAttribute("message", bnd
			.getString("sdp.requests.viewrequest.assignsuccessmsg"));
	    }
	    String mode = request.getParameter("mode");
	    if (!"view".equals(mode)) {
		setListViewData(request, departmentID, false);
		return mapping.findForward("wolistview");
	    } else {
		// In view mode vals must hold exactly one ID, because the whole string is parsed as a
		// single Long.
		Long woID = new Long(idValues);
		setWorkOrderViewData(woID, request);
		return mapping.findForward("viewwo");
	    }
	} else if (action != null && "close".equals(action.trim())&& sdAuthUtil.isUserPermitted(request, "ModifyRequests")) {
	    // Closes every listed request in the current department. The errorType returned by the
	    // close call is kept and shown, and the success message is set only when it is exactly
	    // "Success".
	    String idValues = request.getParameter("vals");
	    String[] checkbox = idValues.split(",");
	    String errorType = "Success";
	    if (checkbox != null && checkbox.length > 0) {
		try {
		    errorType = woUtil.closeWorkOrderList(checkbox, request,
			    departmentID);
		    if ("Success".equals(errorType)) {
			request.setAttribute("message", bnd
				.getString("sdp.requests.viewrequest.closesuccessmsg"));
		    }
		} catch (Exception e) {
		    request.setAttribute("message", bnd
			    .getString("sdp.requests.viewrequest.closefailuremsg"));
		    errorType = "Exception";
		}
	    }
	    request.setAttribute("errorType", errorType);
	    String mode = request.getParameter("mode");
	    if (!"view".equals(mode)) {
		setListViewData(request, departmentID, false);
		return mapping.findForward("wolistview");
	    } else {
		Long woID = new Long(idValues);
		setWorkOrderViewData(woID, request);
		return mapping.findForward("viewwo");
	    }
	} else if (action != null && "delete".equals(action.trim())&& sdAuthUtil.isUserPermitted(request, "DeleteRequests")) {
	    String idValues = request.getParameter("vals");
	    String[] checkbox = idValues.split(",");
	    String errorType = "Success";
	    if (checkbox != null && checkbox.length > 0) {
		try {
		    woUtil.trashRequest(checkbox, userID, request);
		    request.setAttribute("message", bnd
			    .getString("scp.request.trashmessage.succ"));
		} catch (Exception e) {
		    request.setAttribute("message", bnd
			    .getString("sdp.requests.viewrequest.deletefailuremsg"));
		    errorType = "Exception";
		}
	    }
	    request.setAttribute("errorType", errorType);
	    setListViewData(request, departmentID, false);
	    return mapping.findForward("wolistview");
	} else if (action != null && "viewwo".equals(action.trim())) {
	    // getLongWOID parses "id" and also stores it as the woID attribute for the page.
	    Long woID = getLongWOID(request);

	    String isConvMigra_Completed = ServiceDeskUtil.getInstance()
		    .getGlobalConfigValue("CONVERSATION_MIGRATION",
			    "IS_CONVERSATION_MIGRATION_COMPLETED");
	    // Conversation data is migrated for this request only while the global flag reads exactly
	    // "FALSE". A missing flag skips migration.
	    if (isConvMigra_Completed != null
		    && "FALSE".equals(isConvMigra_Completed)) {
		ConversationUtil.getInstance().executeConversationMigration(
			woID);
	    }

	    String editsuccessmessage = request
		    .getParameter("editsuccessmessage");
	    // Lets a redirect after an edit show its success text. The literal string "null" is
	    // treated as absent.
	    if (editsuccessmessage != null && !"null".equals(editsuccessmessage)) {
		request.setAttribute("message", editsuccessmessage);
		request.setAttribute("errorType", "Success");
	    }
	    setWorkOrderViewData(woID, request);
	    Vector woVector = (Vector)request.getAttribute("woVector");

	    // An empty vector means the request could not be loaded, because setWorkOrderViewData
	    // stores an empty vector on any failure. The stale recent-items entry is removed and the
	    // list is shown with a not-found message.
	    if (woVector.isEmpty()) {
		ServiceDeskUtil.getInstance().deleteFromRecentItems("Request",
			woID, userID); // delete from recent items
		request.setAttribute("message", ResourcesUtil.getInstance()
			.getResourceBundle(request)
			.getString("sdp.requests.search.requestid"));
		request.setAttribute("errorType", "Exception");
		setListViewData(request, departmentID, false);
		return mapping.findForward("wolistview");
	    } else {
		// A loaded request is recorded in the user's recent items for this department before the
		// page is shown.
		sdUtil.updateRecentItemsList(woID, "Request", request,
			departmentID);
		return mapping.findForward("viewwo");
	    }
	} else if (action != null && "editwo".equals(action.trim())&& sdAuthUtil.isUserPermitted(request, "ModifyRequests")) {
	    // Any failure while loading edit data is only printed, so the edit page can render without
	    // the woIDHash attribute.
	    String requestID = request.getParameter("id");
	    Long woID = new Long(requestID);
	    try {
		setWorkOrderEditData(woID, request);
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	    return mapping.findForward("editwo");
	} else if (action != null && "updatewo".equals(action.trim()) && sdAuthUtil.isUserPermitted(request, "ModifyRequests")) {
	    // Handles an asynchronous save from the edit page. The body is "Type&&MESSAGE&&text" with
	    // Type "Success", "Warning" or "Exception", and the client splits it on the marker.
	    String requestID = request.getParameter("WORKORDERID");
	    Long woID = new Long(requestID);
	    WorkOrderForm f = new WorkOrderForm();
	    // Spot-edit mode is set before the form is filled from the request with the "mobile"
	    // source.
	    f.setSpotEdit(true);
	    String value = "Success";

	    woUtil.setFormValues(f, requestID, request, "mobile");
	    boolean updateStatus = false;

	    try {
		updateStatus = woUtil.updateRequest(requestID, f, request,
			false);
		// The message part is whatever the update left in the operation_success attribute. For
		// example, "Updated" gives "Success&&MESSAGE&&Updated".
		value += "&&MESSAGE&&" + request.getAttribute("operation_success");
	    } catch (ServiceDeskException updateExp) {
		updateStatus = false;
		logger.log(Level.SEVERE, "update of workorder " + woID
			+ "failed. " + updateExp.getMessage());
		int errCode = updateExp.getErrorCode();
		// Error code 20210 carries the mandatory fields still empty for closing, which are listed
		// in the warning. "technician" is shown with the localized support-rep label, so
		// [technician, resolution] becomes "<failure text> <support rep>, resolution".
		if (20210 == errCode) {
		    ResultObject resultObj = updateExp.getResultObj();
		    ArrayList manCloseFields = (ArrayList)resultObj
			    .getAttribute("MANDATORY_CLOSE_FIELDS");

		    String message = ResourcesUtil
			    .getInstance()
			    .getResourceBundle(request)
			    .getString("sdp.request.close.failuremsg") + " ";
		    Object[] t = manCloseFields.toArray();
		    for (int j = 0; j < t.length; j++) {

			String closingRulesField = t[j].toString();
			if ("technician".equals(closingRulesField)) {
			    message += ResourcesUtil
				    .getInstance()
				    .getResourceBundle(request)
				    .getString("sdp.admin.reqTemplate.supportrep");
			} else {
			    message += closingRulesField;
			}

			// The separator is added only between entries, so the last field has no trailing
			// comma.
			if (j < t.length - 1) {
			    message += ", ";
			}
		    }
		    value = "Warning&&MESSAGE&&"
			    + ResourcesUtil.getInstance()
				    .getResourceBundle(request)
				    .getString("sdp.warning") + " " + message;
		}
	    } catch (Exception e) {
		// Any other failure marks the operation as failed and returns a fixed English exception
		// text.
		request.setAttribute("operationState", "failed");
		logger.log(
			Level.SEVERE,
			" Exception while trying to update WorkOrder " + woID, e);
		value  = "Exception&&MESSAGE&&Exception while trying to update WorkOrder";
	    }
	    // The reply is plain UTF-8 text written and closed here, so the forward looked up for a
	    // null name renders no page.
	    response.setCharacterEncoding("UTF-8");
	    response.setContentType("text/plain");
	    PrintWriter out = response.getWriter();
	    out.print(value);
	    out.close();
	    return mapping.findForward(null);
	} else if (action != null && "savepreferences".equals(action.trim())) {
		// Stores or clears the user's language preference in their profile row, and then falls
		// through to the "home" forward. A null language or "default" means the stored language is
		// removed.
		String language = request.getParameter("lang");
		LanguageAction lang = new LanguageAction();
		DataObject languageDO = LanguageAction.getSDUserProfileDO(userID.toString());
		// When the profile data has no profile table, an empty DataObject from persistence is used
		// so a new row can be added.
		if (!languageDO.containsTable("AaaUserProfile")) {
			languageDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
		}

		if (!languageDO.containsTable("AaaUserProfile")) {
			if (language != null && !language.equals("default")) {
				// A new profile row needs the user ID, the gender/honour ID from LanguageAction
				// and the country and language fields set from the code.
				Row row = new Row("AaaUserProfile");
				row.set("USER_ID", userID);
				row.set("GH_ID", lang.getGenderHonourID());
				lang.setCountryLanguage(language, row);
				languageDO.addRow(row);
			}
		} else {
			if (language != null && !language.equals("default")) {
				Row row = languageDO.getRow("AaaUserProfile");
				lang.setCountryLanguage(language, row);
				languageDO.updateRow(row);
				ResourcesUtil.getInstance().getPersistenceRemote().update(
						languageDO);
			} else {
				// Clearing the language deletes the whole profile row and drops the cached data of
				// that table so later reads do not return the old language.
				List tableNames = new ArrayList();
				tableNames.add("AaaUserProfile");
				ResourcesUtil.getInstance().getPersistenceRemote().delete(
						languageDO.getRow("AaaUserProfile"));
				CacheManager.getCacheRepository().removeCachedData(tableNames);
			}
		}
			// Persists the result: a DataObject still lacking the profile table goes through add,
			// otherwise through update.
			if (!languageDO.containsTable("AaaUserProfile")) {
				ResourcesUtil.getInstance().getPersistenceRemote().add(
						languageDO);
			} else {
				ResourcesUtil.getInstance().getPersistenceRemote().update(
						languageDO);
			}
		}
		else if (action != null && "recentitems".equals(action.trim())) {
				// Recent items for all departments are read for the user ID stored in the session,
				// then filtered here.
				Vector recentItemsVector = ServiceDeskUtil.getInstance().getAllDeptRecentItemsFromClass((Long)session.getAttribute("userID"),request);
				ArrayList riList = new ArrayList();
				if(recentItemsVector != null && !recentItemsVector.isEmpty())
				{
					Iterator itRecI = recentItemsVector.iterator();
					int count = 1;
					HashMap riMap;
					// count rises only on matches, so the loop scans until five Request items of
					// the current department are found or the list ends.
					while(itRecI.hasNext()&& count <= 5)
					{
						riMap = (HashMap)itRecI.next();
						String riDeptID = (String)riMap.get("RECENTITEMS_DEPARTMENTID");
						String riModule = (String)riMap.get("RECENTITEMS_MODULE");
						// Both sides are compared as strings because the map holds the department
						// ID as text.
						if(riDeptID.equals(departmentID.toString()) && riModule.equals("Request"))
						{		
							HashMap recentItemsMap = new HashMap();
							String requestID = (String)riMap.get("RECENTITEMS_DETAILID");
							// Builds the link that reopens the request. For ID 42 this gives
							// "MCHome.do?action=viewwo&id=42".
							String itemUrl = "MCHome.do?action=viewwo&id="+ requestID;
							String disPlayString = (String)riMap.get("RECENTITEMS_TITLE");
							recentItemsMap.put("requestID", requestID);
							recentItemsMap.put("itemUrl", itemUrl);
							recentItemsMap.put("disPlayString", disPlayString);
							riList.add(recentItemsMap);
							count++;
						}
					}
				}
				request.setAttribute("riList", riList);
				return mapping.findForward("recentitems");
		}
		else if (action != null && "overview".equals(action.trim())) {
			try {
				// The helper catches its own failures, so on error the page renders without
				// overViewMap.
				setRequestOuerViewCount(request,departmentID);
			}
			catch (Exception e) {
				logger
						.log(Level.SEVERE,
								" Exception while trying to get the overview details "
										+ e);
			}
			return mapping.findForward("overview");
		} else if (action != null && "preferences".equals(action.trim())) {
			return mapping.findForward("preferences");
		} else if (action != null && "logout".equals(action.trim())) {
			// The session is invalidated before forwarding, so every stored credential and
			// department is gone for the next request.
			session.invalidate();
			return mapping.findForward("logout");
		}
		else if (action != null && "viewconv".equals(action.trim())) {
		Long woID = getLongWOID(request);
		// Requester conversations are left out, while system conversations and notes are included.
		// getRecentConvDetails uses the same flags.
		HashMap config_vals = new HashMap();
		config_vals.put("req_convs", false);
		config_vals.put("sys_convs", true);
		config_vals.put("notes_convs", true);
		TreeMap converDetails = woUtil.getAllConversations(woID,
				config_vals, request);
		request.setAttribute("allconversations", converDetails);
		return mapping.findForward("viewconversations");
	    } else if (action != null && "viewconvdetails".equals(action.trim())) {
		String type = request.getParameter("type");
		String convId = request.getParameter("convId");

		// Reply loads a conversation by its ID and Request loads the original request's details.
		// Any other type leaves convdetails unset.
		if ("Reply".equals(type)) {
		    HashMap hash = woUtil.getRequestConversationDetails(convId);
		    request.setAttribute("convdetails", hash);
		} else if ("Request".equals(type)) {
		    HashMap hash = woUtil.getConverToRequestDetails(convId);
		    request.setAttribute("convdetails", hash);
		}
		return mapping.findForward("viewconvdetails");
	    } else if (action != null && "viewnotes".equals(action.trim())) {
		Long woID = getLongWOID(request);
		getNotesForWorkorder(woID, request);
		return mapping.findForward("viewallnotes");
	    } else if (action != null && "addNote".equals(action.trim())) {
	    	// Opening the note form needs AddRequestNotes. When notesId is given the form edits an
	    	// existing note, so the owner of that note decides the second permission.
	    	if (!sdAuthUtil.isUserPermitted(request, "AddRequestNotes"))
			{
				setUnAuthorisedMessage(request, "");

			    return mapping.findForward("AuthError");
		    }
	    	Long woID = getLongWOID(request);
	    	String notesId = request.getParameter("notesId");
	    	if ( notesId != null ) 
	    	{
	    		Long noteAddedUserId = APIUtil.getNoteAddUserID(new Long(notesId));
	    		// IDs are compared as strings. The author editing their own note needs
	    		// EditRequestNotes, and anyone else needs EditOtherUserNotes.
	    		if ( noteAddedUserId.toString().equals(userID.toString()))
	    		{
	        		Boolean isEditNotes = sdAuthUtil.isUserPermitted(request, "EditRequestNotes");
	        		if (!isEditNotes)
	    			{
	    				setUnAuthorisedMessage(request, "");

	    			    return mapping.findForward("AuthError");
	    		    }
	    		}
	    		else 
	    		{
	        		Boolean isEditOtherUserNotes = sdAuthUtil.isUserPermitted(request, "EditOtherUserNotes");
	        		if (!isEditOtherUserNotes)
	    			{
	    				setUnAuthorisedMessage(request, "");
	    			    return mapping.findForward("AuthError");
	    		    }
	    		}
	    	}
			request.setAttribute("notesId",notesId);
		    return mapping.findForward("addNote");
    	} else if (action != null && "newNote".equals(action.trim())) {

	    Long woID = getLongWOID(request);
	    String notesId = request.getParameter("notesId");
	    String errorType = "Success";
	    if (!sdAuthUtil.isUserPermitted(request, "AddRequestNotes")) {
		setUnAuthorisedMessage(request, "");
		return mapping.findForward("AuthError");
	    }
	    // The same permission rules as the form are checked again here before writing. A literal
	    // "null" notesId counts as a new note.
	    if (notesId != null && !"null".equals(notesId)) {
		Long noteAddedUserId = APIUtil.getNoteAddUserID(new Long(notesId));
		String editRole = noteAddedUserId.toString().equals(userID.toString()) ? "EditRequestNotes" : "EditOtherUserNotes";
		if (!sdAuthUtil.isUserPermitted(request, editRole)) {
		    setUnAuthorisedMessage(request, "");
		    return mapping.findForward("AuthError");
		}
	    }

		// Updates the note when an ID is present and adds one otherwise. A failure sets errorType
		// "Exception" without a message, and the notes list is reloaded in every case.
		try {
			if (notesId != null && !"null".equals(notesId)) {
				woUtil.updateNote(new Long(notesId), request, woID);
				request.setAttribute("message", bnd.getString("scp.mobile.note.update.successmsg"));
			} else {
				woUtil.addNotes(woID, request);
				request.setAttribute("message", bnd.getString("scp.mobile.note.add.successmsg"));
			}
		} catch (Exception e) {
			errorType = "Exception";
		}

	    request.setAttribute("errorType", errorType);
	    getNotesForWorkorder(woID, request);
	    return mapping.findForward("viewallnotes");
	} else if (action != null && "delNote".equals(action.trim())) {
	    // Needs DeleteRequestNotes. The reply is the plain text "success" or "Exception" written
	    // straight to the response.
	    if (!sdAuthUtil.isUserPermitted(request, "DeleteRequestNotes"))
	    {
	    	setUnAuthorisedMessage(request, "");

	        return mapping.findForward("AuthError");
	    }

	    Long woID = getLongWOID(request);
	    String notesId = request.getParameter("notesId");
	    String value="success";

		try {
			// Without a usable notesId nothing is deleted and the reply is still "success".
			if (notesId != null && !"null".equals(notesId)) {
				woUtil.deleteNote(new Long(notesId), woID, request);
			}
		} catch (Exception e) {
			logger.log(
					Level.SEVERE,
					" Exception while trying to update Note " + notesId, e);
			value = "Exception";
		}
		response.setCharacterEncoding("UTF-8");
		response.setContentType("text/plain");
		PrintWriter out = response.getWriter();
		out.print(value);
		out.close();
		return mapping.findForward(null);
	} else if (action != null && "resolution".equals(action.trim())) {
	    Long woID = getLongWOID(request);

	    String mode = request.getParameter("mode");
	    String resolution = request.getParameter("resolution");

	    // A resolution is saved only in addresolution mode with non-blank text, and only then is
	    // ModifyRequests checked. Plain viewing needs no extra permission.
	    if ("addresolution".equals(mode) && resolution != null
		    && !"".equals(resolution.trim())) {
		if (!sdAuthUtil.isUserPermitted(request, "ModifyRequests")) {
		    setUnAuthorisedMessage(request, "");
		    return mapping.findForward("AuthError");
		}
		// Line breaks become HTML breaks, with "\r\n" listed first so it yields one break.
		// "a\r\nb" becomes "a<br/>b".
		resolution = resolution.replaceAll("(\r\n|\r|\n|\n\r)", "<br/>");
		woUtil.addResolution(woID, resolution, request);

		String status = request.getParameter("status");
		// changeWOStatus reads the "status" parameter itself and reports problems through the
		// errorType and message attributes.
		changeWOStatus(woID, request);
	    }

	    // The current resolution and the request's status ID are loaded in every case so the page
	    // can show them.
	    woUtil.getResolution(woID, request);

		Criteria crit = new Criteria(Column.getColumn("WorkOrderStates",
				"WORKORDERID"), new Long(woID), QueryConstants.EQUAL);
		Integer statusID = (Integer) DBUtilities.getInstance().getResultObject("WorkOrderStates", crit, "STATUSID");
		request.setAttribute("statusID", statusID);

	    return mapping.findForward("resolution");
	} else if (action != null && ("REQREPLY".equals(action.trim()) || "REQFORWARD".equals(action.trim()) || "NOTIFYFORWARD".equals(action.trim()))) {
		try {
			if("REQREPLY".equals(action.trim()) || "NOTIFYREPLY".equals(action.trim())){
				Boolean isReplyRolePresent = SDAuthorizationUtil.getInstance().isUserPermitted(request, "ReplyToRequest");
				if (!isReplyRolePresent) {
					setUnAuthorisedMessage(request, "");
					return mapping.findForward("AuthError");
					}
			}
			if("REQFORWARD".equals(action.trim()) || "NOTIFYFORWARD".equals(action.trim())){
				Boolean isForwardRolePresent = SDAuthorizationUtil.getInstance().isUserPermitted(request, "ForwardingRequest");
				if (!isForwardRolePresent) {
					setUnAuthorisedMessage(request, "");
					return mapping.findForward("AuthError");
					}
			}

			setWorkOrderReplyDetails(request);
		} catch (Exception e) {
			e.printStackTrace();
			request.setAttribute("message", bnd
					.getString("sdp.common.mail.failNote"));
			request.setAttribute("errorType", "Exception");
		}
		return mapping.findForward("replypage");
	} else if (action != null && "sendReply".equals(action.trim())) {
	    String replyType = request.getParameter("notifyType");
	    // The notifyType posted with the form picks the permission: forward types need
	    // ForwardingRequest, and everything else is treated as a reply.
	    boolean isForward = "REQFORWARD".equals(replyType) || "NOTIFYFORWARD".equals(replyType);
	    if (!sdAuthUtil.isUserPermitted(request, isForward ? "ForwardingRequest" : "ReplyToRequest")) {
		setUnAuthorisedMessage(request, "");
		return mapping.findForward("AuthError");
	    }
	    Long woID = null;
		try {
			woID = sendReply(request);
		} catch (Exception e) {
			e.printStackTrace();
			request.setAttribute("message", bnd.getString("sdp.common.mail.failNote"));
		    request.setAttribute("errorType", "Exception");
		}
		// A "failed" status attribute left on the request after the send is also reported as a
		// mail failure.
		String status = (String)  request.getAttribute("status");
		if("failed".equals(status))
		{
			  request.setAttribute("message", bnd.getString("sdp.common.mail.failNote"));
		      request.setAttribute("errorType", "Exception");
		}
	    // When sendReply threw before returning, the request to show is taken from the orgReqIDStr
	    // parameter.
	    if (woID == null) {
	    	woID = new Long(request.getParameter("orgReqIDStr"));
	    }
	    sdUtil.updateRecentItemsList(woID, "Request", request, departmentID);
	    setWorkOrderViewData(woID, request);
	    return mapping.findForward("viewwo");
	} else if (action != null && "addTimeEntry".equals(action.trim())&&"Technician".equals(uname)) {
	    // If loading the time-entry defaults fails, the request view is shown instead of the form.
	    Long woID = getLongWOID(request);
	    try {
		setTimeEntryAddProperties(woID, request, departmentID);
	    } catch (Exception e) {
		setWorkOrderViewData(woID, request);
		return mapping.findForward("viewwo");
	    }
	    return mapping.findForward("addTimeEntry");
	} else if (action != null && "viewTimeEntry".equals(action.trim())) {
	    Long woID = getLongWOID(request);
	    // The cost table model lists the time entries already recorded for this request.
	    CVTableModelImpl cm = (CVTableModelImpl)SelectQueryUtil
		    .getInstance().getRequestCostCVModel(woID.toString());
	    request.setAttribute("costCVModel", cm);
	    return mapping.findForward("viewTimeEntry");
	} else if (action != null && "saveTimeEntry".equals(action.trim())&& sdAuthUtil.isUserPermitted(request, "ModifyRequests")) {
	    Long woID = getLongWOID(request);
	    try {
		RequestChargeForm f = new RequestChargeForm();
		setTimeEntryInForm(request, f);
		// A non-empty rcid edits that charge. Otherwise a new charge is added. Either way the list
		// is rebuilt afterwards.
		String rcid = request.getParameter("rcid");
		if (rcid != null && !"".equals(rcid)) {
		    f.setRequestCostID(rcid);
		    woUtil.updateRequestCharges(request, f);
		} else {
		    woUtil.addRequestCharges(request, f);
		}
	    } catch (Exception e) {
		request.setAttribute("message",
			"Exception occured while adding new time spent entry");
	    }
	    CVTableModelImpl cm = (CVTableModelImpl)SelectQueryUtil
		    .getInstance().getRequestCostCVModel(woID.toString());
	    request.setAttribute("costCVModel", cm);
	    return mapping.findForward("viewTimeEntry");
	} else if (action != null && "deleteTimeEntry".equals(action.trim())&& sdAuthUtil.isUserPermitted(request, "ModifyRequests")) {
	    Long woID = getLongWOID(request);
	    try {
		String rcid = request.getParameter("rcid");
		// Only an rcid that is present and non-empty deletes anything. Failures only set a message
		// and the list is still redrawn.
		if (rcid != null && !"".equals(rcid)) {
		    woUtil.deleteRequestCharge(new Long(rcid), request);
		}
	    } catch (Exception e) {
		request.setAttribute("message",
			"Exception occured while deleting new time spent entry");
	    }
	    CVTableModelImpl cm = (CVTableModelImpl)SelectQueryUtil
		    .getInstance().getRequestCostCVModel(woID.toString());
	    request.setAttribute("costCVModel", cm);
	    return mapping.findForward("viewTimeEntry");
	} else if (action != null && "newrequest".equals(action.trim())&& sdAuthUtil.isUserPermitted(request, "CreateRequests")) {
	    return mapping.findForward("newrequest");
	} else if (action != null && "addnew".equals(action.trim())&& sdAuthUtil.isUserPermitted(request, "CreateRequests")) {
	    Vector udfVector = sdUtil.getUserDefinedFields("WorkOrder_Fields",
		    departmentID);
	    // The new request uses the department's default template, found through the ISDEFAULT flag
	    // together with the department ID.
	    Criteria crit1 = new Criteria(Column.getColumn("RequestTemplate_List",
			"ISDEFAULT"), Boolean.TRUE, QueryConstants.EQUAL);
	    Criteria crit2 = new Criteria(Column.getColumn("RequestTemplate_List",
			"DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
	    crit1 = crit1.and(crit2);
	    Long reqtempalteID = (Long)DBUtilities.getInstance()
		    .getResultObject("RequestTemplate_List", crit1,
			    "TEMPLATEID");
	    WorkOrderAction woAction = new WorkOrderAction();
	    String userid = request.getParameter("userID");
	    String reqName = request.getParameter("reqName");
	    String email = request.getParameter("email");
	    String title = request.getParameter("subject");
	    String content = request.getParameter("content");
	    // A blank requester name or subject sends the user back to the empty form without creating
	    // anything.
	    if (reqName == null || title == null || "".equals(reqName.trim())
		    || "".equals(title.trim())) {
		return mapping.findForward("newrequest");
	    }
	    WorkOrderForm f = new WorkOrderForm();
	    f.setReqID(userid);
	    f.setReqName(reqName);
	    f.setEmail(email);
	    f.setTitle(title);
	    f.setDescription(content);
	    // The creator's user type from the session is stored on the form, and the account name is
	    // marked as not edited.
	    f.setUsertypename(uname);
	    f.setEditAccountName("false");
	    Long woID = woAction.addWorkOrder(null, reqtempalteID.toString(),
		    udfVector, f, departmentID, request);
	    sdUtil.updateRecentItemsList(woID, "Request", request, departmentID);
	    setWorkOrderViewData(woID, request);
	    return mapping.findForward("viewwo");
	} else if (action != null && "getContacts".equals(action.trim())) {
	    // The raw query string is searched by name. When "search" is missing or empty, the reqName
	    // value is used as the search text.
	    String param = request.getQueryString();
	    String search = sdUtil.getFromParam(param, "search");
	    String value = null;
	    if (search == null || search.equals("")) {
		String reqName = sdUtil.getFromParam(param, "reqName");
		search = reqName;
	    }
	    logger.log(Level.INFO, " Search for {0} ", new Object[] {search});
	    value = sdUtil.getMatchingContact(search, request,
		    "MobileRequest");
	    // When the matcher finds nothing it returns an empty list element. A single entry holding
	    // the typed text is then built so it can still be picked, escaped for the JavaScript call
	    // and for the HTML text.
	    if(value!=null && value.equals("<ul><li></li></ul>")){
	    	value = "<ul class=\"aclist\" ><li class=\"ui-btn-up-c\" onclick='javascript:setReqID(\"" + encodeForJsString(search) + "\",\"\",\"\",event)'>"+
	    			"<div class=\"pad5\"><span class=\"clr ml5\">" + encodeForHtml(search) + "</span><span class=\"fsize12 ml5 greytxt whitespnor clr\">&nbsp;</span><span class=\"fsize12 ml5 whitespnor clr\"></span></div></li>";
	    }
	    response.setCharacterEncoding("UTF-8");
	    response.setContentType("text/plain");
	    PrintWriter out = response.getWriter();
	    out.print(value);
	    out.close();
	    return mapping.findForward(null);
	}
	// Reached when no branch returned.
	return mapping.findForward("home");
    }

    /**
     * Replaces the five HTML-special characters with entities and keeps all others. "a<b & 'c'"
     * becomes "a&lt;b &amp; &#39;c&#39;". A null input returns null.
     */
    private String encodeForHtml(String s)
    {
	if (s == null) {
	    return null;
	}
	StringBuilder sb = new StringBuilder(s.length());
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    switch (c) {
	    case '&': sb.append("&amp;"); break;
	    case '<': sb.append("&lt;"); break;
	    case '>': sb.append("&gt;"); break;
	    case '"': sb.append("&quot;"); break;
	    case '\'': sb.append("&#39;"); break;
	    default: sb.append(c);
	    }
	}
	return sb.toString();
    }

    private String encodeForJsString(String s)
    {
	if (s == null) {
	    return null;
	}
	StringBuilder sb = new StringBuilder(s.length());
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    if (Character.isLetterOrDigit(c) || c == ' ') {
		sb.append(c);
	    } else {
		sb.append(String.format("\\u%04x", (int) c));
	    }
	}
	return sb.toString();
    }

    /**
     * Parses the "id" parameter and stores the raw string as the woID attribute. A missing or
     * non-numeric id throws NumberFormatException.
     */
    private Long getLongWOID(HttpServletRequest request) throws Exception
    {
	String requestID = request.getParameter("id");
	Long woID = new Long(requestID);
	request.setAttribute("woID", requestID);
	return woID;
    }

    private void getNotesForWorkorder(Long woID, HttpServletRequest request)
	    throws Exception
    {
	// false is passed through unchanged as the second argument, and the list is stored under the
	// name the notes page reads.
	List notesList = woUtil.getNotesForWorkorder(woID, false, request);
	request.setAttribute("notesList", notesList);
    }

    /**
     * Works out the view name, its header, paging and search text for the list page. The table
     * model is loaded only when isSetValues is false.
     */
    private void setListViewData(HttpServletRequest request, Long departmentID,
	    boolean isSetValues) throws Exception
    {
	HttpSession session = request.getSession();
	int startIndex = 1;

	String viewName = request.getParameter("viewName");
	String searchVal = request.getParameter("search");
	// The value is decoded once more after the container's own decoding, so "+" turns into a space
	// and "%2520" ends up as a space.
	if(searchVal !=null)
		searchVal = URLDecoder.decode(searchVal);
	String tempSI = request.getParameter("startIndex");

	Long accountID = (Long)request.getSession().getAttribute("accountID");

	// FOR PREFERENCE
	if (viewName != null && !"".equals(viewName.trim())) {
	    sdUtil.setUserPreference(accountID, "REQUEST_VIEWNAME", viewName);
	} else {
	    viewName = sdUtil.getUserPreference(accountID, "REQUEST_VIEWNAME");
	}

	if (viewName == null) {
	    viewName = "All_Pending_User";
	}

	TreeMap queues = woUtil.getDefaultViews(request);
	if (!queues.isEmpty()) {
	    SDResourceBundle bnd = new SDResourceBundle(request);
	    String trStr;
	    // The map returned by getDefaultViews is cloned, and the loop walks the clone.
	    TreeMap viewList = (TreeMap)queues.clone();
	    Set set = viewList.entrySet();
	    Iterator it = set.iterator();
	    trStr = null;
	    while (it.hasNext()) {
		Map.Entry entry = (Map.Entry)it.next();
		Object eVn = entry.getKey();
		if (eVn != null && eVn.toString().equals(viewName)) {
		    trStr = (String)entry.getValue();
		    // Account views get the localized "my account ... request" wording around the view
		    // title.
		    if (eVn.toString().endsWith("_ACCOUNT")) {
			trStr = bnd
				.getString("sdp.requests.viewrequest.myaccount")
				+ " "
				+ trStr
				+ " "
				+ bnd.getString("sdp.requests.viewrequest.request");
		    }
		    request.setAttribute("viewHeader", trStr);
		    break;
		}
	    }
	    // A view name not among the default views is replaced by "All_Pending_User" with its
	    // localized header, so a stale preference cannot select an unknown view.
	    if (trStr == null) {
		viewName = "All_Pending_User";
		request.setAttribute("viewHeader", bnd
			.getString("sdp.requests.viewrequest.allmypendingrequests"));
	    }
	}
	request.setAttribute("viewName", viewName);
	if (tempSI != null) {
	    startIndex = new Integer(tempSI).intValue();
	}
	// startIndex defaults to 1 and the next-page index is 10 further. A page starting at 11 links
	// to 21.
	int nextIndex = startIndex + 10;
	request.setAttribute("startIndex", nextIndex);

	request.setAttribute("searchVal", searchVal);

	if (!isSetValues) {
	    CVTableModel cvtblModel = getMCReqListViewDO(viewName, searchVal,
		    request, departmentID, startIndex);
	    request.setAttribute("WoMCListViewModel", cvtblModel);
	}
    }

    /**
     * Builds the query for the chosen view, user and department, narrows it by full-text search
     * when text is given, and fetches one page through the custom view manager.
     */
    private CVTableModel getMCReqListViewDO(String viewName, String searchVal,
	    HttpServletRequest request, Long departmentID, int startIndex)
	    throws Exception
    {
	Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
	HashMap hash = new HashMap();
	SelectQuery sq = null;
	sq = WorkOrderUtil.getInstance().getSelectQuery(viewName, userID, hash,
		departmentID);

	if (searchVal != null && !"".equals(searchVal.trim())) {
	    Long[] department = { departmentID };
	    String[] modules = { "Request" };

	    Criteria searchCrit = null;
	    // The search is restricted to the Request module in the current department. The matching
	    // request IDs come back under the "Request" key.
	    Hashtable searchHash = SearchFiles.search(searchVal, modules,
		    department, new String[] {});
	    ArrayList parentIDs = (ArrayList)searchHash.get("Request");

	    if (parentIDs != null && parentIDs.size() > 0) {
		searchCrit = new Criteria(
			Column.getColumn("wo", "WORKORDERID"),
			parentIDs.toArray(), QueryConstants.IN);
	    } else {
		// With no search hits, the criteria matches ID -1 so the list comes back empty instead of
		// unfiltered.
		searchCrit = new Criteria(
			Column.getColumn("wo", "WORKORDERID"), -1,
			QueryConstants.EQUAL);
	    }

	    Criteria presentCrit = sq.getCriteria();

	    // The search criteria is ANDed with the view's own criteria so the view's filtering still
	    // applies.
	    if (presentCrit != null) {
		presentCrit = presentCrit.and(searchCrit);
	    } else {
		presentCrit = searchCrit;
	    }
	    sq.setCriteria(presentCrit);
	}

	// The range starts at startIndex with the fixed value 11, and the same 11 is passed as TOTAL
	// to the view request.
	int endIndex = 11;
	Range r = new Range(startIndex, endIndex);
	sq.setRange(r);
	CustomViewRequest cvRequest = new CustomViewRequest(sq);
	cvRequest.set("TOTAL", new Long(endIndex));
	CustomViewManager cvMgr = ResourcesUtil.getInstance()
		.getCustomViewManager();
	ViewData viewData = cvMgr.getData(cvRequest);
	CVTableModel model = (CVTableModel)viewData.getModel();

	return model;
    }

    private Vector getWOPropertiesVector(Long woID, HttpServletRequest request)
	    throws Exception
    {
	return getWOPropertiesVector(woID, request, "view");
    }

    /**
     * Returns a vector holding view fields, localized properties and contact details, plus the
     * latest conversation in "view" mode. The vector stays empty when the request details come
     * back empty.
     */
    private Vector getWOPropertiesVector(Long woID,
	    HttpServletRequest request, String mode) throws Exception
    {
	SDResourceBundle bnd = new SDResourceBundle(request);
	Vector woVec = APIUtil.fetchRequestDetails(woID, request);
	Vector woVector = new Vector();

	if (!woVec.isEmpty()) {
	    LinkedHashMap woHash = (LinkedHashMap)woVec.get(0);

	    LinkedHashMap viewMap = new LinkedHashMap();
	    LinkedHashMap propMap = new LinkedHashMap();
	    LinkedHashMap contactMap = new LinkedHashMap();

	    Long templateID = (Long)DBUtilities.getInstance().getResultObject(
		    "WorkOrder",
		    new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"),
			    woID, QueryConstants.EQUAL), "TEMPLATEID");
	    Long departmentID = sdUtil.getDepartmentID(request);
	    if (templateID == null) {
		templateID = woUtil.getDefaultTemplateId(departmentID);
	    }
	    String woIDStr = woID.toString();

	    String val;

	    viewMap.put("woID", woIDStr);

	    // viewMap uses fixed English keys read by the page. propMap and contactMap use localized
	    // labels as keys, and because they are LinkedHashMaps the order here is the display order.
	    Set keys = woHash.keySet();
	    Iterator keyIter = keys.iterator();
	    while (keyIter.hasNext()) {
		Object key = keyIter.next();
		// Every value in the details map is cast to String, so any other value type fails with a
		// ClassCastException.
		val = (String)woHash.get(key);
		String keystr = (String)key;

		if ("subject".equals(keystr)) {
		    viewMap.put("Subject", val);
		} else if ("contact".equals(keystr)) {
		    viewMap.put("Contact Name", val);
		    contactMap.put(bnd.getString("sdp.leftpanel.quickcreate.requestername"),
			    val);
		} else if ("status".equals(keystr)) {
		    viewMap.put("Status", val);
		    propMap.put(bnd
			    .getString("sdp.requests.common.status"), val);
		} else if ("statusID".equals(keystr)) {
		    viewMap.put("StatusID", val);
		} else if ("priority".equals(keystr)) {
		    propMap.put(bnd
			    .getString("sdp.requests.common.priority"), val);
		} else if ("mode".equals(keystr)) {
		    propMap.put(bnd.getString("sdp.requests.common.mode"), val);
		} else if ("level".equals(keystr)) {
		    propMap.put(bnd
			    .getString("sdp.requests.common.level"), val);
		} else if ("category".equals(keystr)) {
		    propMap.put(bnd
			    .getString("sdp.requests.common.category"), val);
		} else if ("subCategory".equals(keystr)) {
		    propMap.put(bnd.getString("sdp.common.subcategory"), val);
		} else if ("item".equals(keystr)) {
		    propMap.put(bnd.getString("sdp.common.item"), val);
		} else if ("product".equals(keystr)) {
		    propMap.put(bnd
			    .getString("sdp.requests.common.product"), val);
		} else if ("group".equals(keystr)) {
		    propMap.put(bnd.getString("sdp.requests.common.queue"), val);
		} else if ("supportRep".equals(keystr)) {
		    
		    // An unassigned request shows the localized "none" text in the view and "not assigned"
		    // in the properties.
		    if (val == null) {
		    	viewMap.put("Support Rep", bnd
		    	    .getString("sdp.admin.requesterDef.none"));
		    	propMap.put(bnd
		    			.getString("sdp.requests.common.technician"), bnd
		    				    	    .getString("sdp.common.notassigned"));
			} else {
				viewMap.put("Support Rep", val);
		    	propMap.put(bnd.getString("sdp.requests.common.technician"), val);
			}
	    
		} else if ("createdTime".equals(keystr)) {
		    viewMap.put("Created Date", val);
		    propMap.put(bnd.getString("sdp.requests.common.createddate"),
			    val);
		} else if ("updatedTime".equals(keystr)) {
		    viewMap.put("Update Time", val);
		} else if ("hasAttachments".equals(keystr)) {
		    viewMap.put("hasAttachments", val);
		} else if ("createdBy".equals(keystr)) {
		    propMap.put(bnd
			    .getString("sdp.requests.viewrequest.createdby"), val);
		} else if ("dueByTime".equals(keystr)) {
		    viewMap.put("Due Date", val);
		    propMap.put(bnd.getString("sdp.requests.common.duedate"), val);
		} else if ("firstResponseDueByTime".equals(keystr)) {
		    propMap.put(bnd
			    .getString("sdp.request.details.responsetime"), val);
		} else if ("respondedTime".equals(keystr)) {
		    // Responded, completed and time-spent entries are added only when a value exists, so
		    // empty rows are not shown.
		    if (val != null) {
			propMap.put(
				bnd.getString("sdp.requests.viewrequest.respondeddate"),
				val);
		    }
		} else if ("completedTime".equals(keystr)) {
		    if (val != null) {
			propMap.put(bnd.getString("sdp.requests.viewrequest.completeddate"),
			     val);
		    }
		} else if ("timeSpentOnRequest".equals(keystr)) {
		    if (val != null) {
			propMap.put(bnd
				.getString("sdp.requests.viewrequest.timespent"), val);
		    }
		} else if ("contactEmail".equals(keystr)) {
		    contactMap.put(bnd
			    .getString("sdp.requests.viewrequest.emailaddress"), val);
		} else if ("phone".equals(keystr)) {
		    contactMap.put(bnd
			    .getString("sdp.requests.viewrequest.contactnumber"), val);
		} else if ("mobileNo".equals(keystr)) {
		    contactMap.put(bnd
			    .getString("sdp.requests.viewrequest.mobilenumber"), val);
		} else if ("account".equals(keystr)) {
		    contactMap.put(bnd
			    .getString("sdp.requests.common.account"), val);
		} else if ("subAccount".equals(keystr)) {
		    contactMap.put(bnd.getString("sdp.common.subaccount"), val);
		} else if ("contract".equals(keystr)) {
		    contactMap.put(bnd.getString("sdp.contract.addNew.CName"),val);
		} else if ("productID".equals(keystr)
			|| "subAccountID".equals(keystr)
			|| "isFirstResponseOverDue".equals(keystr)
			|| "accountID".equals(keystr)
			|| "productType".equals(keystr)
			|| "contractID".equals(keystr)
			|| "businessUnit".equals(keystr)
			|| "isOverDue".equals(keystr)
			|| "contractServices".equals(keystr)
			|| "supportPlan".equals(keystr)
			|| "contactID".equals(keystr)
			|| "contractNumber".equals(keystr)
			|| "secondEmail".equals(keystr)
			|| "jobTitle".equals(keystr)
			|| "supportPlanType".equals(keystr)
			|| "requestID".equals(keystr)
			|| "description".equals(keystr)
			|| "supportRepCostPerHour".equals(keystr)
			|| "userTimeFormat".equals(keystr)
			|| "loginName".equals(keystr)
			|| "supportRepLoginName".equals(keystr)) {
		    logger.log(Level.INFO, "fields not required ");
		} else {
		    // A key not named above goes to propMap under its raw name, with newlines turned into
		    // "<br/>".
		    if (val != null) {
			val = val.replaceAll("\n", "<br/>");
		    }
		    propMap.put(keystr, val);
		}
	    }

	    // Add UserDefined Fields
	    String contactID = (String)woHash.get("contactID");
	    // contactID from the details map is parsed as a Long to find the department user. A null
	    // value throws and setWorkOrderViewData then stores an empty vector.
	    Criteria depUser = new Criteria(new Column("DepartmentUser",
		    "USERID"), new Long(contactID), QueryConstants.EQUAL);
	    Long depUserID = (Long)DBUtilities.getInstance().getResultObject(
		    "DepartmentUser", depUser, "DEPARTMENTUSERID");
	    Vector udfVector = ServiceDeskUtil.getInstance()
		    .getUserDefinedFields("Requester_Fields",
			    departmentID);
	    // Requester custom fields are copied only when the field vector has more than one entry.
	    // Their values are read for this department user.
	    if (udfVector.size() > 1) {
		TreeMap udfTreeMap = new TreeMap(new CompareImpl());
		udfTreeMap = sdUtil.getUDFColumValues(
			"Requester_Fields", udfVector, depUserID);
		Set setudf = udfTreeMap.entrySet();
		Iterator it = setudf.iterator();
		String udfName = null;
		String udfValue = null;
		// The loop runs size times over the entry iterator, so every custom field name and value
		// goes into contactMap.
		for (int k = 0; k < udfTreeMap.size(); k++) {
		    Map.Entry entry = (Map.Entry)it.next();
		    udfName = (String)entry.getKey();
		    udfValue = (String)entry.getValue();
		    contactMap.put(udfName, udfValue);
		}
	    }

	    // for description
	    Criteria reqDes = new Criteria(new Column(
		    "WorkOrderToDescription", "WORKORDERID"), new Long(woID),
		    QueryConstants.EQUAL);
	    // The full HTML description is kept under HTMLdescription. The description key gets the
	    // HTML-stripped text trimmed to 245.
	    String htmldescription = (String)DBUtilities.getInstance()
		    .getResultObject("WorkOrderToDescription", reqDes,
			    "FULLDESCRIPTION");
		    
		    
		    viewMap.put("HTMLdescription", htmldescription);
		    
		    if (htmldescription != null) {
			htmldescription = StringUtil.getInstance()
				.getUnHTMLTrimmedString(htmldescription, 245);
			}
	    viewMap.put("description", htmldescription);
	    

	    Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("Request", woID);
	    viewMap.put("attDetails", attDetails);
	    
	    woVector.add(viewMap);
	    woVector.add(propMap);
	    woVector.add(contactMap);
	    if ("view".equals(mode)) {
			LinkedHashMap convMap = getRecentConvDetails(woID, request);
			woVector.add(convMap);
		}
	}
	return woVector;
    }
    
    /**
     * Builds the "recent activity" entry for the view page from the request's conversations. It
     * also records the most recent threaded conversation ID as lastThdID.
     */
    private LinkedHashMap getRecentConvDetails(Long woID, HttpServletRequest request) throws Exception
    {
    	LinkedHashMap convMap = new LinkedHashMap();
    	HashMap config_vals = new HashMap();

    	    config_vals.put("req_convs",false);
    	    config_vals.put("sys_convs",true);
    	    config_vals.put("notes_convs",true);

    	TreeMap converDetails = this.woUtil.getAllConversations(woID,config_vals,request);

    	if(converDetails != null && converDetails.size() > 0)
    	{
    	    // The TreeMap is keyed by Long time and iterates oldest first. Copying into parallel
    	    // lists lets the loop below walk from newest to oldest by index.
    	    ArrayList dateArr = new ArrayList();
    	    ArrayList hashArr = new ArrayList();
    	    Set set = converDetails.entrySet();
    	    Iterator it = set.iterator();
    	    while(it.hasNext())
    	    {
    		Map.Entry entry = (Map.Entry) it.next();
    		Long date = (Long)entry.getKey();
    		Hashtable hash = (Hashtable)entry.getValue();
    		dateArr.add(date);
    		hashArr.add(hash);
    	    }
    	    Long lastThdID = null;
    	    // The newest entry fills the recent-activity fields, and the walk stops at the first
    	    // entry carrying a thread ID. For entries t1<t2<t3 with t3 a note and t2 threaded, t3
    	    // fills the fields and t2 sets lastThdID.
    	    for(int i = hashArr.size(); i>0; i--)
    	    {
    		Long date = (Long)dateArr.get(i-1);
    		Hashtable hash = (Hashtable)hashArr.get(i-1);
    		
    		String userName = (String)hash.get("USERNAME");
    		String notifyType=(String)hash.get("NOTIFICATIONTYPE");
    		String thdReqID = (String)hash.get("THDWOID");
    		String notifyID = (String)hash.get("NOTIFYID");
    		Boolean hasAttachmentsVal = (Boolean)hash.get("HASATTACHMENTS");
    		String desc = "";
    		
    		Long userId = ServiceDeskUtil.getInstance().getUserId(); 
    		// The time is formatted for the user ID from the ServiceDeskUtil instance, with "N/A"
    		// as the fallback text.
    		String dateStr = ServiceDeskUtil.getTimeAsString(userId, date,"N/A"); 
    		boolean hasAttachments = false;
    		if(hasAttachmentsVal!=null && hasAttachmentsVal)
    		{
    		    hasAttachments = true;
    		}
    		// A thread request ID turns the entry into a CONVERSATION and uses the thread ID as
    		// its ID.
    		if(thdReqID != null && !thdReqID.equals(""))
    		{
    		    notifyType = "CONVERSATION";
    		    notifyID=thdReqID;
    		    lastThdID = new Long(thdReqID);
    		}
    		
    		if(convMap.size() == 0)
    		{
    		    // The description source depends on the type: note text and its public flag, the
    		    // request description, the conversation description, or otherwise the notification
    		    // description. Only the notification text is HTML-stripped and trimmed to 245.
    		    if("Notes".equals(notifyType))
    		    {
    			desc=(String)hash.get("NOTESTEXT");
    			// Unboxed directly, so a note entry needs ISPUBLIC to be present.
    			boolean isPublic = ((Boolean)hash.get("ISPUBLIC")).booleanValue();
    			convMap.put("isPublic", new Boolean(isPublic));
    		    }
    		    else if("WORKORDER".equals(notifyType))
    		    {
    			Criteria reqDes = new Criteria(new Column("WorkOrder","WORKORDERID"), new Long(notifyID),QueryConstants.EQUAL);
    			desc=(String)DBUtilities.getInstance().getResultObject("WorkOrder", reqDes, "DESCRIPTION");			
    		    }
    		    else if("CONVERSATION".equals(notifyType))
    		    {
    			Criteria reqDes = new Criteria(new Column("ConversationDescription","CONVERSATIONID"), new Long(notifyID),QueryConstants.EQUAL);
    			desc=(String)DBUtilities.getInstance().getResultObject("ConversationDescription", reqDes, "DESCRIPTION");	
    		    }
    		    else
    		    {
    			Criteria reqDes = new Criteria(new Column("NotificationToDescription","NOTIFICATIONID"), new Long(notifyID),QueryConstants.EQUAL);
    			desc=(String)DBUtilities.getInstance().getResultObject("NotificationToDescription", reqDes, "NOTIFICATIONDESCRIPTION");
    			desc = StringUtil.getInstance().getUnHTMLTrimmedString(desc,245);
    		    }
    		    convMap.put("recentAvailable", true);
    		    convMap.put("recentActType", notifyType);
    		    convMap.put("recentActUser", userName);
    		    convMap.put("recentActID", notifyID);
    		    convMap.put("recentActDate", dateStr);
    		    convMap.put("recentActDesc", desc);
    		    convMap.put("hasAttachments", hasAttachments);
    		}
    		
    		if(lastThdID != null)
    		{
    		    convMap.put("lastThdID", lastThdID);
    		    break;
    		}
    	    }
    	}
    	return convMap;
    }

    /**
     * Never throws. On any failure it stores an empty vector, and the viewwo branch reads that as
     * "request not found".
     */
    private void setWorkOrderViewData(Long woID, HttpServletRequest request)
    {
	try {
	    Vector woVector = getWOPropertiesVector(woID, request);
	    request.setAttribute("woVector", woVector);
	} catch (Exception e) {
	    logger.log(Level.INFO, "Exception while getting the workorderdetails");
	    e.printStackTrace();
	    request.setAttribute("woVector", new Vector());
	}
    }

    /**
     * Loads one request with its states, queue and product through left joins. It fills woIDHash
     * with the IDs the edit form preselects.
     */
    private void setWorkOrderEditData(Long woID, HttpServletRequest request)
	    throws Exception
    {

	HashMap woIDHash = new LinkedHashMap();

	SelectQueryImpl sqi = new SelectQueryImpl(new Table("WorkOrder"));
	Join j1 = new Join("WorkOrder", "WorkOrderStates",
		new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" },
		Join.LEFT_JOIN);
	sqi.addJoin(j1);
	Join j2 = new Join("WorkOrder", "WorkOrder_Queue",
		new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" },
		Join.LEFT_JOIN);
	sqi.addJoin(j2);
	Join j3 = new Join("WorkOrder", "WorkOrder_Product",
		new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" },
		Join.LEFT_JOIN);
	sqi.addJoin(j3);
	sqi.addSelectColumn(Column.getColumn("WorkOrder", "*"));
	sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
	sqi.addSelectColumn(Column.getColumn("WorkOrder_Queue", "*"));
	sqi.addSelectColumn(Column.getColumn("WorkOrder_Product", "*"));
	Criteria criteria = new Criteria(Column.getColumn("WorkOrder",
		"WORKORDERID"), woID, QueryConstants.EQUAL);
	sqi.setCriteria(criteria);
	DataObject dob = ResourcesUtil.getInstance().getPersistenceRemote()
		.get(sqi);
	// When the request does not exist no hash or subject is set, but the woID attribute below is
	// still stored.
	if (!dob.isEmpty() && dob.containsTable("WorkOrder")) {
	    Row woRow = dob.getFirstRow("WorkOrder");
	    Row wostatesRow = dob.getFirstRow("WorkOrderStates");
	    Criteria woqueueCrit = new Criteria(new Column("WorkOrder_Queue",
		    "WORKORDERID"), woID, QueryConstants.EQUAL);
	    // Queue and product are picked by request ID and may be absent after the left join, which
	    // is why both rows are null-checked.
	    Row woqueueRow = dob.getRow("WorkOrder_Queue", woqueueCrit);
	    Criteria woproductCrit = new Criteria(new Column(
		    "WorkOrder_Product", "WORKORDERID"), woID,
		    QueryConstants.EQUAL);
	    Row woproductRow = dob.getRow("WorkOrder_Product", woproductCrit);

	    Long templateID = (Long)woRow.get("TEMPLATEID");
	    Long departmentID = (Long)woRow.get("DEPARTMENTID");
	    if (templateID == null) {
		templateID = woUtil.getDefaultTemplateId(departmentID);
	    }

	    Long dueByTimeLong = (Long)woRow.get("DUEBYTIME");
	    Long frdueTimeLong = (Long)woRow.get("FR_DUETIME");
	    Integer modeID = (Integer)woRow.get("MODEID");
	    Long supportRepID = (Long) wostatesRow.get("OWNERID");
	    Integer categoryID = (Integer)wostatesRow.get("CATEGORYID");
	    Integer subCategoryID = (Integer)wostatesRow.get("SUBCATEGORYID");
	    Integer itemCategoryID = (Integer)wostatesRow.get("ITEMID");
	    Integer priorityID = (Integer)wostatesRow.get("PRIORITYID");
	    Integer levelID = (Integer)wostatesRow.get("LEVELID");
	    Integer statusID = (Integer)wostatesRow.get("STATUSID");
	    Integer productID = null;
	    if (woproductRow != null) {
		productID = (Integer)woproductRow.get("PRODUCT_ID");
	    }
		Long groupID = null;
		if (woqueueRow != null) {
			groupID = (Long)woqueueRow.get("QUEUEID");
		}
		// Missing mode, priority and level are stored as the string "NULL". Missing category,
		// subcategory, item, product, group and owner become "0", so the map mixes numbers and
		// strings.
		woIDHash.put("STATUSID", statusID);
		if (modeID != null) {
		    woIDHash.put("MODEID", modeID);
		} else {
		    woIDHash.put("MODEID", "NULL");
		}

		if (priorityID != null) {
		    woIDHash.put("PRIORITYID", priorityID);
		} else {
		    woIDHash.put("PRIORITYID", "NULL");
		}

		if (levelID != null) {
		    woIDHash.put("LEVELID", levelID);
		} else {
		    woIDHash.put("LEVELID", "NULL");
		}

		if (categoryID != null) {
		    woIDHash.put("CATEGORYID", categoryID);
		} else {
		    woIDHash.put("CATEGORYID", "0");
		}

		if (subCategoryID != null) {
		    woIDHash.put("SUBCATEGORYID", subCategoryID);
		} else {
		    woIDHash.put("SUBCATEGORYID", "0");
		}

		if (itemCategoryID != null) {
		    woIDHash.put("ITEMID", itemCategoryID);
		} else {
		    woIDHash.put("ITEMID", "0");
		}

		if (productID != null) {
		    woIDHash.put("PRODUCTID", productID);
		} else {
		    woIDHash.put("PRODUCTID", "0");
		}

		if (groupID != null) {
		    woIDHash.put("GROUPID", groupID);
		} else {
		    woIDHash.put("GROUPID", "0");
		}

		if (supportRepID != null) {
		    woIDHash.put("OWNERID", supportRepID);
		} else {
		    woIDHash.put("OWNERID", "0");
		}

		// Created time is unboxed without a check, so every request row needs it.
		woIDHash.put("CREATEDTIME", ((Long)woRow.get("CREATEDTIME")).toString());

		// Due and first-response times are passed as millisecond strings, and an empty string
		// means none.
		if (dueByTimeLong != null) {
			woIDHash.put("DUEBYTIME", dueByTimeLong.toString());
		} else {
			woIDHash.put("DUEBYTIME", "");
		}
		if (frdueTimeLong != null) {
			woIDHash.put("FR_DUETIME", frdueTimeLong.toString());
		} else {
			woIDHash.put("FR_DUETIME", "");
		}
	    request.setAttribute("woIDHash", woIDHash);
	    request.setAttribute("subject", (String)woRow.get("TITLE"));
	}
	request.setAttribute("woID", woID.toString());
    }

    /**
     * Prepares the reply or forward form: subject, recipients, CC and the In-Reply-To header.
     * Apart from the two configuration flags, nothing is filled unless outgoing mail and the
     * department's reply address are both configured.
     */
    private void setWorkOrderReplyDetails(HttpServletRequest request) throws Exception
    {
	boolean isOutGoingConfig = sdUtil.isOutgoingMailConfigured();
	boolean isDepReplyConfig = sdUtil.isDepartmentReplyAddrConfigured(request);
	HashMap notifMap = new HashMap();
	notifMap.put("isOutGoingConfig",isOutGoingConfig);
	notifMap.put("isDepReplyConfig",isDepReplyConfig);
	if(isOutGoingConfig && isDepReplyConfig)
	{
	    String id = request.getParameter("id");
	    String notifyTo = request.getParameter("action");
	    String orgReqIDStr = request.getParameter("orgReqIDStr");
	    boolean isF = false;
	    logger.log(Level.INFO, "Orig req id as parameter : {0}", new Object[] {orgReqIDStr});
	    Long userID = null;
	    Long origId = null;
	    Long longID = new Long(id);

	    String toAddress = "";
	    String ccAddress = "";
	    String title = "";
	    String content = "";
	    // orgReqIDStr names the parent request when replying from a conversation, and otherwise id
	    // is the request itself. The department and the parent data both come from that original
	    // request.
	    if(orgReqIDStr != null && !orgReqIDStr.equals(""))
	    {
		origId = new Long(orgReqIDStr);
	    }
	    else
	    {
		origId = longID;
	    }
	    Criteria notifydeptcrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), origId , QueryConstants.EQUAL);
	    Long notifydeptID = (Long) DBUtilities.getInstance().getResultObject("WorkOrder",notifydeptcrit,"DEPARTMENTID");

	    SelectQuery sql = notifFactory.getSelectQuery("Request" , longID);
	    DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
	    DataObject parentDO=dObject;
	    if(longID!=origId){
	    	sql = notifFactory.getSelectQuery("Request" , origId);
	    	parentDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
	    }

	    title = notifFactory.getTheRequestTitle(longID);
	    isF = notifFactory.isForumMail(title);

	    // REQFORWARD takes its subject from the forward template and attaches the request's files.
	    // NOTIFYFORWARD uses the same template with the notification's files. Forum mail keeps the
	    // title and sends to the forum address, and any other case is a reply built from the reply
	    // template.
	    if(notifyTo!=null && notifyTo.equals("REQFORWARD")){
	    	title=notifParser.getSubjectConfiguration("RequestForward_E-Mail",notifydeptID);
	        title = notifParser.getNotificationString(parentDO,title);
	    Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("Request", new Long(id));
		request.setAttribute("attDetails", attDetails);
	    
	    }else if(notifyTo!=null && notifyTo.equals("NOTIFYFORWARD")){
	    	title=NotificationStringParser.getInstance().getSubjectConfiguration("RequestForward_E-Mail",notifydeptID);
	        title = NotificationStringParser.getInstance().getNotificationString(parentDO,title);
	        Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("Notifications", new Long(id));
			request.setAttribute("attDetails", attDetails);
	    	
	    }else if(isF)
	    {
	    	if(title!=null && title.startsWith("[FORUM : ")){
	    	    logger.log(Level.INFO, "title contains [FORUM : ");
	    		// Strips a forum prefix up to "]" plus one following character. "[FORUM : Help]
	    		// Printer down" becomes "Printer down".
	    		int ind = title.indexOf("]");
	    		if(ind != -1){
	    			title=title.substring(ind+2);
	    		}
	    	    logger.log(Level.INFO, "so new title is : " +title);
	    	}

	    	toAddress= sdUtil.getGlobalConfigValue("ForumConfiguration", "Email");
	    }else
	    {
	    	title=notifParser.getSubjectConfiguration("RequestReply_E-Mail",notifydeptID);
	        title = notifParser.getNotificationString(parentDO,title);
	        // When the ID differs from the parent, the recipient and CC are looked up with the
	        // extra true flag, which the same-request path does not pass.
	        if(origId !=null && !longID.equals(origId)){
	    	userID = notifFactory.getUserIDFromWO(longID, notifyTo,true);
	    	ccAddress = notifFactory.getCCAddress(longID,notifydeptID,true);
	        }else{
	        	userID = notifFactory.getUserIDFromWO(longID, notifyTo);
	        	ccAddress = notifFactory.getCCAddress(longID,notifydeptID,false);
	        }
	    	toAddress = notifFactory.getNotifyToAddress(userID,"E-Mail");
	    }

	    String inReplyTo=null; 
	    try
	    {
	        // The stored mail header ID threads the reply. Any lookup failure is logged and leaves
	        // it null.
	        inReplyTo= (String)DBUtilities.getInstance().getResultObject("WorkOrder_EmailHeaders",new Criteria(Column.getColumn("WorkOrder_EmailHeaders","WORKORDERID"), longID,QueryConstants.EQUAL),"UNIQUEMAILID");
	    }
	    catch(Exception e)
	    {
	        logger.log(Level.SEVERE, "Exception while trying to get the title of the request, to be sent for the notification.");
	    }

	    notifMap.put("id", id);
	    notifMap.put("orgReqIDStr",origId);
	    notifMap.put("deptID",notifydeptID);
	    notifMap.put("notifyTo",notifyTo);
	    notifMap.put("toAddress", toAddress);
	    notifMap.put("ccAddress", ccAddress);
	    notifMap.put("userID", userID);
	    notifMap.put("title", title);
	    notifMap.put("inReplyTo", inReplyTo);
	}
	request.setAttribute("notifMap", notifMap);
    }

	/**
	 * Renders the original request's content through the department's forward or reply template
	 * and appends the user's signature. NOTIFYFORWARD also passes the notification ID to the
	 * parser.
	 */
	private String getOriginalContent(HttpServletRequest request) throws Exception
	{
		String content = "";
		String id = request.getParameter("id");
		String orgReqIDStr = request.getParameter("orgReqIDStr");
		String notifyTo = request.getParameter("notifyType");
		// deptID must be a numeric parameter, and a missing value throws NumberFormatException.
		Long notifydeptID = new Long(request.getParameter("deptID"));
		Long longID = new Long(id);

	    Long origId = null;
	    if(orgReqIDStr != null && !orgReqIDStr.equals(""))
	    {
		origId = new Long(orgReqIDStr);
	    }
	    else
	    {
		origId = longID;
	    }

	    SelectQuery sql = notifFactory.getSelectQuery("Request" , origId);
	    DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);

	    if(notifyTo!=null && notifyTo.equals("REQFORWARD")){
	    	content=notifParser.getContentConfiguration("RequestForward_E-Mail",notifydeptID);
	        content = notifParser.getNotificationString(dObject,content);
	    }else if(notifyTo!=null && notifyTo.equals("NOTIFYFORWARD")){
	    	content=notifParser.getContentConfiguration("RequestForward_E-Mail",notifydeptID);
	        content = notifParser.getNotificationString(dObject,content,null,null,null,new Long(id),"NOTIFYFORWARD");
	    }else
	    {
	    	content=notifParser.getContentConfiguration("RequestReply_E-Mail",notifydeptID);
	        content = notifParser.getNotificationString(dObject,content);
	        }

	    Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
	    content = APIUtil.includeSignatureAPI(content,userID);
	    return content;
	}

	/**
	 * Builds a notification form from the posted fields and sends it as HTML mail. It returns the
	 * original request ID that the caller redisplays.
	 */
	public Long sendReply(HttpServletRequest request) throws Exception
	{
		String longID = request.getParameter("id");
		String orgReqIDStr = request.getParameter("orgReqIDStr");
		String notifyTo = request.getParameter("notifyType");
		Long notifydeptID = new Long(request.getParameter("deptID"));
		String inReplyTo = request.getParameter("inReplyTo");
		String contentType = request.getParameter("contentType");

		String toAddress = request.getParameter("to");
		String ccAddress = request.getParameter("ccAddress");
		String title = request.getParameter("subject");
		String content = request.getParameter("content");
		// The content parameter must be present. Newlines become "<br />" because the mail is sent
		// as HTML.
		content = content.replaceAll("\n", "<br />");
		String charSet = sdUtil.getMailSettings("EncodingType", "CharSet");

		Long origId = null;
		if(orgReqIDStr != null && !orgReqIDStr.equals(""))
		{
		    origId = new Long(orgReqIDStr);
		}
		else
		{
		    origId = new Long(longID);
		}

    	// Any value of checkbox1 appends the rendered original content after two line breaks.
    	String includeOrgContent = request.getParameter("checkbox1");
    	if(includeOrgContent!=null){
    		String orgDesc = getOriginalContent(request);
    	    content = content + "<br /><br />" + orgDesc;
    	}

		String userID = request.getParameter("userID");
		// The literal "null" or an empty value becomes null for both the user ID and the
		// In-Reply-To header.
		userID = (userID != null && !"null".equals(userID) && !"".equals(userID))?userID:null;

		inReplyTo = (inReplyTo != null && !"null".equals(inReplyTo) && !"".equals(inReplyTo))?inReplyTo:null;
		NotifyForm f = new NotifyForm();
		f.setCharSet(null);
		f.setId(longID);
		f.setOrgReqIDStr(orgReqIDStr);
		f.setTo(toAddress);
		f.setCcAddress(ccAddress);
		f.setBccAddress(null);
		f.setUserID(userID);
		f.setSubject(title);
		f.setNotifyContent(content);
		f.setModule("Request");
		f.setNotifyTo(notifyTo);
		f.setContentType(contentType);
		f.setAttach(null);
		f.setAttSize(null);
		f.setQueueId(null);
		f.setInReplyTo(inReplyTo);
		// This later call overrides the posted contentType, so the form always carries
		// "text/html".
		f.setContentType("text/html");

		notifFactory.sendMail(f, request);
		return origId;
	}
	
	/**
	 * Counts the department's open, pending, due-today and overdue-pending parent requests in one
	 * aggregate SQL query. It stores them in overViewMap, and any failure is only logged.
	 */
	private void setRequestOuerViewCount(HttpServletRequest request,Long departmentID) {
		Connection conn = null;
		Statement stmt = null;
		ResultSet set = null;
		try {
			// The first two entries are today's start and end as epoch values. A due time strictly
			// between them counts as due today.
			ArrayList ht = CustomReportUtil.getInstance().getFromToDate("today");
			long fromdate = (Long) ht.get(0);
			long todate = (Long) ht.get(1);
			String query = "Select count(CASE when StatusDefinition.INTERNALNAME='Open' THEN 1 ELSE NULL END) \"OpenReq\" "
					+ ", count(CASE when StatusDefinition.ISPENDING = '1' THEN 1 ELSE NULL END) \"PendingReq\", "
					+ "count(CASE when WorkOrder.DUEBYTIME > "
					+ fromdate
					+ " AND WorkOrder.DUEBYTIME < "
					+ todate
					+ " THEN 1 ELSE NULL END) as \"DueToday\", count(CASE when WorkOrderStates.ISOVERDUE = '1' AND StatusDefinition.ISPENDING = '1' "
					+ "THEN 1 ELSE NULL END) as \"OVERDUE\" from WorkOrderStates INNER JOIN StatusDefinition on WorkOrderStates.STATUSID = StatusDefinition.STATUSID "
					+ "  LEFT JOIN WorkOrder ON WorkOrderStates.WORKORDERID = WorkOrder.WORKORDERID where Workorder.DEPARTMENTID = "
					+ departmentID
					+ " and WorkOrder.ISPARENT='1' and StatusDefinition.ISPENDING != '0'";
			
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			set = stmt.executeQuery(query.toString());
			int openCount = 0;
			int pendingCount = 0;
			int dueTodayCount = 0;
			int dueCount = 0;
			// The aggregate returns a single row. The counts stay 0 if nothing comes back.
			while (set.next()) {
				openCount = set.getInt(1);
				pendingCount = set.getInt(2);
				dueTodayCount = set.getInt(3);
				dueCount = set.getInt(4);
			}
			HashMap overViewMap = new HashMap();
			overViewMap.put("openCount", openCount);
			overViewMap.put("pendingCount", pendingCount);
			overViewMap.put("dueTodayCount", dueTodayCount);
			overViewMap.put("dueCount", dueCount);
			request.setAttribute("overViewMap", overViewMap);
		} catch (Exception e) {
			logger.log(Level.SEVERE,
					" Exception while trying to execute query for overview "
							+ e);
			e.printStackTrace();
		}
		finally {
			// Closes the result set, the statement and then the connection. Errors while closing
			// are ignored so they cannot replace an earlier result.
			try {
				if (set != null) {
					set.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
			}
		}
	}

    /**
     * Fills ctrMap for the time-entry form: defaults for a new entry, or the stored values when
     * rcid names an existing charge. In both cases it adds technician and contract rate data.
     */
    private void setTimeEntryAddProperties(Long woID,
	    HttpServletRequest request, Long departmentID) throws Exception
    {
	HashMap ctrMap = new HashMap();
	Long userId = sdUtil.getLoggedInUserID(request);
	Long rcid = null;
	String rcidStr = request.getParameter("rcid");

	if (rcidStr != null && !"".equals(rcidStr)) {
	    rcid = new Long(request.getParameter("rcid"));
	}

	if (rcid == null) {
	    // A new entry defaults to the current time formatted "dd/MM/yyyy hh:mm a", with "-" as the
	    // fallback text.
	    String executedTime = ServiceDeskUtil.getTimeAsString(userId,
		    new Long(System.currentTimeMillis()),
		    "dd/MM/yyyy hh:mm a", "-");
	    ctrMap.put("executedTime", executedTime);
	    ctrMap.put("cost", "");
	    ctrMap.put("description", "");
	    ctrMap.put("addCost", "");
	    ctrMap.put("workMinutes", "");
	    ctrMap.put("workHours", "");
	    ctrMap.put("editWorkTime", "0");

	    // if no rcid is found, the technician associated with the
	    // request is used as the default technician.
	    Criteria crit_wo = new Criteria(new Column("WorkOrderStates",
		    "WORKORDERID"), woID, QueryConstants.EQUAL);
	    // The request owner is preselected as technician, or "0" when the request has none.
	    Long tech_id = (Long) DBUtilities.getInstance().getResultObject(
		    "WorkOrderStates", crit_wo, "OWNERID");
	    if (tech_id != null) {
			ctrMap.put("technicianID", tech_id.toString());
	    } else {
			ctrMap.put("technicianID", "0");
	    }
	} else {

	    SelectQueryImpl sqi = new SelectQueryImpl(new Table("RequestCharges"));
	    Criteria criteria = new Criteria(Column.getColumn("RequestCharges",
		    "REQUESTCHARGEID"), rcid, QueryConstants.EQUAL);
	    Join j1 = new Join("RequestCharges","RCTechnicianIDs",new String[] {"REQUESTCHARGEID" },new String[] {"REQUESTCHARGEID" },Join.LEFT_JOIN);
	    sqi.addJoin(j1);
	    sqi.setCriteria(criteria);
	    sqi.addSelectColumn(Column.getColumn("RequestCharges", "*"));
	    sqi.addSelectColumn(Column.getColumn("RCTechnicianIDs", "*"));
	    DataObject dob = ResourcesUtil.getInstance().getPersistenceRemote()
		    .get(sqi);
	    if (dob != null && dob.containsTable("RequestCharges")) {
		Double addCharge = (Double)dob.getFirstValue("RequestCharges","ADDCOST");
		ctrMap.put("addCost", addCharge.toString());
		Double amount = (Double)dob.getFirstValue("RequestCharges","AMOUNT");
		// The amount is shown with two decimals, so 12.5 becomes "12.50".
		DecimalFormat df = new DecimalFormat("0.00");
		ctrMap.put("cost", df.format(amount).toString());
		String executedTime = "";
		Long exe_time = (Long)dob.getFirstValue("RequestCharges","EXECUTEDTIME");
		if (exe_time != null) {
		    executedTime = ServiceDeskUtil.getTimeAsString(userId,
			    exe_time, "dd/MM/yyyy hh:mm a", "");
		}
		ctrMap.put("executedTime", executedTime);

		Long rateTypeID = (Long)dob.getFirstValue("RequestCharges",
			"RATETYPEID");
		if (rateTypeID != null) {
		    ctrMap.put("rateTypeID", rateTypeID.toString());
		}

		String desc = (String)dob.getFirstValue("RequestCharges", "DESCRIPTION");
		if (desc != null) {
		    // Stored breaks, plain or entity-escaped, become newlines for the text area. A missing
		    // description becomes a single space.
		    desc = desc.replaceAll("<BR>", "\n");
		    desc = desc.replaceAll("&lt;BR&gt;", "\n");
		    ctrMap.put("description", desc);
		} else {
		    ctrMap.put("description", " ");
		}

		Long workTime = (Long)dob.getFirstValue("RequestCharges",
			"MM2COMPLETEREQUEST");
		// Stored work time is in milliseconds. 5,400,000 ms gives 5400 s and 90 min, so 1 hour and
		// 30 minutes, while editWorkTime keeps the raw milliseconds.
		long sec = workTime / 1000;
		long min = sec / 60;
		long hours = min / 60;
		min = min % 60;
		ctrMap.put("workMinutes", new Long(min).toString());
		ctrMap.put("workHours", new Long(hours).toString());
		ctrMap.put("editWorkTime", workTime.toString());

		Long tech_id = (Long)dob.getFirstValue("RCTechnicianIDs",
			"TECHNICIANID");
		// Unboxed without a check, so an existing charge needs a technician row from the left
		// join.
		ctrMap.put("technicianID", tech_id.toString());

		String billingStatus = (String)dob.getFirstValue("RequestCharges", "CHARGETYPE");
		ctrMap.put("billingStatus", billingStatus);
	    }
	}

	// The department's technician names are stored on the request as a list under
	// "techniciansName".
	Hashtable tech_name = sdUtil.getAllTechnician(departmentID);
	sdUtil.getAsArrayList(tech_name, request, "techniciansName");

	Hashtable tech_cost = woUtil.getAllTechniciansCost(departmentID);
	ctrMap.put("techniciansCost", tech_cost);
	Criteria contractcrit = new Criteria(new Column("WorkOrder_ServiceCTR",
		"WORKORDERID"), woID, QueryConstants.EQUAL);
	Long contractID = (Long)DBUtilities.getInstance().getResultObject(
		"WorkOrder_ServiceCTR", contractcrit, "CONTRACTID");
	
	// Contract data and rate types are added only when the request is linked to a contract. Rate
	// costs and the normal rate type need at least one rate type name.
	if (contractID != null) {
	    ctrMap.put("presentContract", true);
	    ArrayList id = new ArrayList();
	    id.add(contractID);
	    Vector ctrVec = ctrUtil.getContractSearchVector(id,
		    1,
		    1, request);
	    ctrMap.put("ctrVec", ctrVec);

	    Long contractInfoID = ctrUtil
		    .getContractInfoForRequest(contractID);
	    if (contractInfoID != null) {
		Hashtable rateType = ctrUtil.getRateTypes(contractInfoID,
			request);
		Hashtable rateTypeNames = (Hashtable)rateType
			.get("rateTypeNames");

		if (rateTypeNames != null && rateTypeNames.size() > 0) {
		    sdUtil.getAsArrayList(rateTypeNames, request, "rateTypeName");
		    Hashtable rateTypeCost = (Hashtable)rateType.get("rateTypeCost");
		    ctrMap.put("rateTypeCost", rateTypeCost);

		    ctrMap.put("normalRateTypeID", (Long)rateType.get("normalRateTypeID"));
		}
	    }
	}

	request.setAttribute("ctrMap", ctrMap);
    }

    private void setTimeEntryInForm(HttpServletRequest request,
	    RequestChargeForm af)
    {
	// Copies the posted time-entry fields into the charge form, and the request type is left null.
	af.setWorkOrderID(request.getParameter("workOrderID"));
	af.setCostperhour(request.getParameter("costperhour"));
	af.setRateTypeID(request.getParameter("rateTypeID"));
	af.setRequestType(null);
	af.setDescription(request.getParameter("description"));
	af.setWorkHours(request.getParameter("workHours"));
	af.setWorkMinutes(request.getParameter("workMinutes"));
	af.setCost(request.getParameter("cost"));
	af.setAddCost(request.getParameter("addCost"));
	String executedTime = request.getParameter("executedTime");
	// The time is converted from the form's 12-hour "dd/MM/yyyy hh:mm a" pattern to "dd MMM yyyy,
	// HH:mm:ss".
	executedTime = DateTime.changeDateFormat(executedTime,
		"dd/MM/yyyy hh:mm a", "dd MMM yyyy, HH:mm:ss");
	af.setExecutedTime(executedTime);
	af.setTechnicianID(request.getParameter("technicianID"));

	String contractID = request.getParameter("contractID");
	// The literal "null" sent by the page becomes a real null for the contract and support plan
	// IDs.
	contractID = ("null".equals(contractID)) ? null : contractID;
	af.setContractID(contractID);
	String supportPlanTypeID = request.getParameter("supportPlanTypeID");
	supportPlanTypeID = ("null".equals(supportPlanTypeID)) ? null
		: supportPlanTypeID;
	af.setSupportPlanTypeID(supportPlanTypeID);
	af.setBillingStatus(request.getParameter("billingStatus"));
	af.setEditWorkTime(request.getParameter("editWorkTime"));
    }

    // FOR RESOLUTION
    private void changeWOStatus(Long woID, HttpServletRequest request)
	    throws Exception
    {
	// Updates only the request's status for the resolution page. A missing status or "-1" leaves
	// it unset on the form, and on success no attributes are written.
	String errorType = "Success";
	WorkOrderForm f = new WorkOrderForm();
	f.setWorkOrderID(woID.toString());
	if (request.getParameter("status") != null
		&& !request.getParameter("status").equals("-1")) {
	    f.setStatus(request.getParameter("status"));
	}
	boolean updateStatus = false;
	try {
	    Long userID = sdUtil.getLoggedInUserID(request);
	    updateStatus = woUtil.updateRequestStatus(woID.toString(), f,
		    userID, request);
	} catch (ServiceDeskException updateExp) {
	    updateStatus = false;
	    logger.log(Level.SEVERE, "update of workorder " + woID
		    + "failed. " + updateExp.getMessage());
	    int errCode = updateExp.getErrorCode();
	    // Error 20210 lists the mandatory close fields by their raw names. Unlike updatewo,
	    // "technician" is not translated here.
	    if (20210 == errCode) {
		ResultObject resultObj = updateExp.getResultObj();
		ArrayList manCloseFields = (ArrayList)resultObj
			.getAttribute("MANDATORY_CLOSE_FIELDS");
		String message = ResourcesUtil.getInstance()
			.getResourceBundle(request)
			.getString("sdp.request.close.failuremsg")
			+ " ";
		Object[] t = manCloseFields.toArray();
		for (int j = 0; j < t.length; j++) {
		    message += t[j].toString();
		    if (j < t.length - 1) {
			message += ", ";
		    }
		}

		errorType = "Warning";
		message = ResourcesUtil.getInstance()
			.getResourceBundle(request)
			.getString("sdp.warning") + " " + message;
		request.setAttribute("errorType", errorType);
		request.setAttribute("message", message);
	    }
	} catch (Exception e) {
	    // Any other failure sets errorType "Exception" with a fixed English message for the
	    // resolution page.
	    errorType = "Exception";
	    logger.log(Level.SEVERE, " Exception while trying to update WorkOrder "
		    + woID, e);
	    String message = "Exception while trying to update WorkOrder";
	    request.setAttribute("errorType", errorType);
	    request.setAttribute("message", message);
	}
    }
    
	/**
	 * Prepares the AuthError page: it stores the user's active departments and the message. An
	 * empty message is replaced by the localized unauthorised text.
	 */
	private void setUnAuthorisedMessage(HttpServletRequest request,
			String message) throws Exception {
		LinkedHashMap departments = sdUtil.getSrepActiveDepartmentForUser(request);
		request.setAttribute("departments", departments);
		if("".equals(message)){
		SDResourceBundle bnd = new SDResourceBundle(request);
		message = bnd.getString("scp.common.unauthorised.error.msg");
		}
		request.setAttribute("message", message);
	}
}
