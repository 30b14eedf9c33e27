package com.adventnet.servicedesk.api;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.lucene.util.SearchFiles;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers that build API responses for contact and request lists, descriptions and
 * resolutions.
 */
public class APIUtil {

	//Global values
	public static java.util.logging.Logger logger = Logger.getLogger(APIUtil.class.getName());

	public static JSONObject fetchContactDetailsForView(String viewName, Long user_ID, Long departmentID, Range range, Vector columns, String searchText, String accountName, String startsWith) throws Exception{
		JSONObject contactVector = new JSONObject();
		Criteria crit = new Criteria(Column.getColumn("dep_user", "DEPARTMENTID"),departmentID,0);
		SelectQuery sq = UserAdminUtil.getInstance().getSelectQuery(viewName, null, crit, departmentID, "API");

		// A search text or account name takes priority; startsWith is only used when both are
		// empty.
		if( (searchText != null && !"".equals(searchText)) || (accountName != null && !"".equals(accountName))){
			Long[] departments = {departmentID};
			Criteria searchCrit = UserAdminUtil.getInstance().getContactSearchCriteria(searchText, departments, accountName);
			if(searchCrit == null){
				// No matching contacts gives an empty object without a "contact" key, unlike the
				// result of fetchContactDetails.
				return contactVector;
			}
			Criteria sqlCrit  = sq.getCriteria();
			if(sqlCrit != null){
				sqlCrit = sqlCrit.and(searchCrit);
			}
			sq.setCriteria(sqlCrit);
		}
		else if(startsWith != null && !"".equals(startsWith)){
			// The trailing "*" makes the first-name match a prefix match, so "Jo" becomes "Jo*".
			String keyword = startsWith.trim()+"*";
			Criteria searchCrit = new Criteria(Column.getColumn("aaauser", "FIRST_NAME"),keyword,2,false);
			Criteria sqlCrit  = sq.getCriteria();
			if(sqlCrit != null){
				sqlCrit = sqlCrit.and(searchCrit);
			}
			sq.setCriteria(sqlCrit);
		}
		sq.setRange(range);

		// Only the exact value "true" selects the first-name sort; anything else, including null,
		// falls back to USER_ID.
		String isSortTrue = ServiceDeskUtil.getInstance().getGlobalConfigValue("ContactListView","SortByName");
		SortColumn sc = null;
		if(isSortTrue != null && "true".equals(isSortTrue)){
			sc = new SortColumn(Column.getColumn("aaauser", "FIRST_NAME"), true);

		}else{
			sc = new SortColumn(Column.getColumn("aaauser", "USER_ID"), false);
		}

		// The chosen SortColumn is handed over as the default for the RequesterView module.
		sq = setModuleSortOrderForUser(sq, user_ID, departmentID, "RequesterView", sc);

		DataObject contactDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
		logger.log(Level.FINE, "accDO size :::::::::    "+contactDO.size("aaauser"));
		contactVector = fetchContactDetails(contactDO, columns, "listview", departmentID);
		return contactVector;
	}

	/**
	 * Only the first vararg is read and is passed on to getContactJson; without one, an empty
	 * string is passed. The result always has a "contact" array, which is empty when contactDO is
	 * null or empty.
	 */
	public static JSONObject fetchContactDetails(DataObject contactDO, Vector columns, String mode, Long departmentID, String ...varArgs) throws Exception{

		JSONObject contactVector = new JSONObject();
		JSONArray conArr = new JSONArray();

		String arg1 = "";
		if(varArgs != null && varArgs.length>0){
			arg1 = varArgs[0];
		}
		// Only rows from these tables are copied into each contact's own DataObject, so
		// getContactJson cannot see any other table.
		List tableNames = new ArrayList();
		tableNames.add("aaauser");
		tableNames.add("user_contact");
		tableNames.add("ucinfo");
		tableNames.add("sduser");
		tableNames.add("AaaLogin");
		tableNames.add("custreq");
		tableNames.add("cust");
		tableNames.add("org");

		tableNames.add("dep_user");
		tableNames.add("Requester");
		tableNames.add("Requester_Fields");
		tableNames.add("TwitterUser");
		tableNames.add("GlobalContact_Fields");

		// No records found: an empty contact list is returned
		if(contactDO != null && !contactDO.isEmpty()){
			Iterator itr = contactDO.getRows("aaauser");
			while(itr.hasNext()){
				Row conRow = (Row)itr.next();
				Long contactID = (Long)conRow.get("USER_ID");
				DataObject indConDO = contactDO.getDataObject(tableNames, conRow);
				JSONObject json = UserAdminUtil.getInstance().getContactJson(contactID, indConDO, "API", null, departmentID, arg1);
				// The caller's columns Vector is changed: "contactID" is appended once and stays
				// there for later rows and later calls.
				if(columns != null && columns.size() >0){
					if(!columns.contains("contactID")){
						columns.add("contactID");
					}
					JSONObject new_json = new JSONObject();
					for(int i = 0;i<columns.size();i++){
						String col = (String)columns.get(i);
						// Requested columns missing from the contact JSON are left out, and values
						// are copied as strings. A value that fails getString is logged and
						// skipped.
						if(json.has(col)){
							try{
								new_json.put(col, json.getString(col));
							}
							catch(Exception e){
								logger.log(Level.INFO, "Problme in json "+e);
							}
						}
					}
					conArr.put(new_json);
				}
				else{
					conArr.put(json);
				}
			}
		}

		contactVector.put("contact", conArr);
		return contactVector;
	}

	public static SelectQuery getContactViewSelectQuery(Criteria crit) throws Exception{

		SelectQuery sq = UserAdminUtil.getInstance().getContactselectQuery(crit, "ACTIVE", "API", "UNAPPROVE");
		// Every query built here is limited to Range(0, 50).
		Range range = new Range(0, 50);
		sq.setRange(range);
		return sq;
	}

	public static Vector fetchRequestDescDetails(Long woID, Boolean htmlFormat) throws Exception{

		Criteria reqDes = new Criteria(Column.getColumn("WorkOrderToDescription","WORKORDERID"),woID, 0);
    	String htmldescription  = (String) DBUtilities.getInstance().getResultObject("WorkOrderToDescription",reqDes, "FULLDESCRIPTION");
    	String description = null;
    	// htmlFormat is unboxed here, so it must not be null.
    	if(htmlFormat){
    		description = htmldescription;
    	}
    	else{
    		description = ServiceDeskUtil.getInstance().getText(htmldescription);
    	}
		Vector woVector = new Vector();

		HashMap woHash = new HashMap();

		woHash.put("requestID",woID.toString());
		woHash.put("description", description);
		woVector.add(woHash);
		return woVector;

	}

	public static Vector fetchRequestResolutionDetails(Long woID, Boolean htmlFormat) throws Exception{
		Vector woVector = new Vector();
		SelectQuery sq = getRequestResolutionSelectQuery(woID);
		DataObject resDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
		// With no resolution row, an empty Vector is returned.
		if(!resDO.isEmpty() && resDO.containsTable("RequestResolution")){
			String htmldescription = (String)resDO.getFirstValue("RequestResolution", "RESOLUTION");
			String description = null;
	    	if(htmlFormat){
	    		description = htmldescription;
	    	}
	    	else{
	    		description = ServiceDeskUtil.getInstance().getText(htmldescription);
	    	}
			Long updatedTime = (Long)resDO.getFirstValue("RequestResolution", "LASTUPDATEDTIME");
			HashMap woHash = new HashMap();
			woHash.put("requestID",woID.toString());
			woHash.put("resolution", description);
			// SubmittedOn is only added for a non-null, non-zero update time.
			if(updatedTime != null &&  !updatedTime.equals(0l)){
				String updatedTimeStr = ServiceDeskUtil.getInstance().getTimeAsString(null,updatedTime,null);
				woHash.put("SubmittedOn", updatedTimeStr);
			}
			if(resDO.containsTable("AaaUser")){
				String resolver = (String) resDO.getFirstValue("AaaUser", "FIRST_NAME");
				woHash.put("ResolutionSubmittedBy", resolver);
			}
			woVector.add(woHash);
		}
		return woVector;


	}

	public static Vector fetchRequestDetails(Long woID, HttpServletRequest request) throws Exception{
		Vector woVector = new Vector();
		Range range = getRangeFromCount(null,null);
		ArrayList woIDs = new ArrayList();
		woIDs.add(woID);
		// The department must be stored on the request before delegating, because the list
		// overload reads it for the permission check.
		Long deptID = getDepartmentIDForRequest(woID); 
		request.setAttribute("Dept_Id_4_Search", deptID);  
		woVector = fetchRequestDetails(woIDs, range, request);
		return woVector;
	}

	public static Vector fetchRequestDetails(ArrayList woIDs, Range range, HttpServletRequest request) throws Exception{
		Vector woVector = new Vector();
		Object[] reqids = woIDs.toArray();
		
		Criteria crit = new Criteria(Column.getColumn("wo","WORKORDERID"), reqids, 8);
		
		// Both request attributes must already be set by the caller.
		Long userId = (Long)request.getAttribute("User_Id_4_Search");
		Long deptId = (Long)request.getAttribute("Dept_Id_4_Search");
		// ViewQueueReq is checked before ViewScopedReq. When neither applies, no owner or
		// requester restriction is added.
		if(isUserPermitted(userId, deptId, "ViewQueueReq")){
			Vector v = SelectQueryUtil.getInstance().getQueueForTech(userId);
			Criteria ownerCrit = new Criteria(Column.getColumn("wos", "OWNERID"),userId,0);
			// The queue criteria is only added when the technician has at least one queue.
			if(v.size()>0){
				Criteria qTechCrit = new Criteria(Column.getColumn("wo_queue", "QUEUEID"),v.toArray(),8);
				ownerCrit = qTechCrit.or(ownerCrit);
			}
			crit = crit.and(ownerCrit);
		}
		else if(isUserPermitted(userId, deptId, "ViewScopedReq")){
			Criteria ownerCrit = new Criteria(Column.getColumn("wos", "OWNERID"),userId,0);
			Criteria requesterCrit = new Criteria(Column.getColumn("wo", "REQUESTERID"),userId,0);
			ownerCrit = ownerCrit.or(requesterCrit);
			crit = crit.and(ownerCrit);
		}
		woVector = fetchRequestDetails(crit, range, request);
		return woVector;
	}

	public static Vector fetchRequestDetails(Criteria crit, Range range, HttpServletRequest request) throws Exception{
		Vector woVector = new Vector();
		Boolean fullDesc = false;
		SelectQuery sq = getRequestViewSelectQuery(crit, range,fullDesc);
		DataObject woDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
		woVector = fetchRequestDetails(woDO, request);
		return woVector;
	}

	/**
	 * Returns null for a blank search or when the search index finds no request in this
	 * department. Callers treat null as "no match".
	 */
	public static Criteria getRequestSerchCriteria(String searchText, Long departmentID) throws Exception{
		Criteria searchCrit = null;
		if(searchText != null && !"".equals(searchText.trim())){
			String modules[] = {"Request"};
			Long[] deptids = {departmentID};
			@SuppressWarnings("rawtypes")
			Hashtable hash = SearchFiles.search(searchText, modules, deptids);
			ArrayList woIDs = (ArrayList)hash.get("Request");
			if(woIDs != null && woIDs.size()>0){
				searchCrit = new Criteria(Column.getColumn("wo", "WORKORDERID"), woIDs.toArray(), 8);
			}
		}
		return searchCrit;
	}

	public static Vector fetchRequestDetailsForView(String viewName, Long userID, Long departmentID, Range range, Vector columns, String searchText, HttpServletRequest request) throws Exception{
		Vector woVector = new Vector();
		// Only parent requests of the given department are listed.
		Criteria parentCrit = new Criteria(Column.getColumn("wo", "ISPARENT"),true,0);
		Criteria depCrit = new Criteria(Column.getColumn("wo", "DEPARTMENTID"),departmentID,0);
		Criteria crit = parentCrit.and(depCrit);
		
		SelectQuery sq = getRequestViewSelectQuery(crit, range, false);

		sq = setRequestCriteriaForView(viewName, userID, departmentID, sq);

		if(searchText != null && !"".equals(searchText.trim())){
			Criteria searchCrit = getRequestSerchCriteria(searchText, departmentID);
			// A non-blank search with no hits returns an empty Vector without running the main
			// query.
			if(searchCrit == null){
				return woVector;
			}
			Criteria sqlCrit  = sq.getCriteria();
			if(sqlCrit != null){
				sqlCrit = sqlCrit.and(searchCrit);
			}
			sq.setCriteria(sqlCrit);
		}
		Column lastUpdColumn = new Column("wo","LASTUPDATED","LastUpdatedTime");
		SortColumn sc = new SortColumn(lastUpdColumn, false); 
		// Last-updated time is handed over as the default sort for the RequestsView module.
		sq = setModuleSortOrderForUser(sq, userID, departmentID, "RequestsView", sc);
		DataObject woDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
		logger.log(Level.INFO, "woDO size :::::::::: "+woDO.size("wo"));
		if(columns !=null && columns.size()>0){
			woVector = fetchRequestDetails(woDO, columns, request);
		}
		else{
			woVector = fetchRequestDetails(woDO, request);
		}
		return woVector;
	}

}
