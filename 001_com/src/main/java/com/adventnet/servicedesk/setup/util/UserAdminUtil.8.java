package com.adventnet.servicedesk.setup.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.lucene.util.SearchFiles;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helpers for the user and contact admin screens: audit logging, email-to-user lookup and building
 * list and search queries.
 */
public class UserAdminUtil
{
	private static Logger logger = Logger.getLogger(UserAdminUtil.class.getName());

	/**
	 * Writes one system log entry listing every contact in delContDetails. Each element is a map
	 * of contact ID to contact name, and the text is HTML.
	 */
	public void logContactDetails(ArrayList delContDetails, int operation) throws Exception {
		StringBuilder delBuf = new StringBuilder();
		String action = "updated" ;
		// operation 3 is a delete
		if(operation == 3) {
			action = "deleted";
		}
		int len = delContDetails.size();
		delBuf.append("Following Contact(s) " + action + ":<br/>");
		for(int i=0;i<len;i++) {
			HashMap map = (HashMap) delContDetails.get(i);
			Set keys =  map.keySet();
			Iterator j = keys.iterator();
			while(j.hasNext()) {
				String contID = (String) j.next();
				String contName =(String) map.get(contID);
				delBuf.append("#@Contact ID: <b>"+ contID + "</b>  Contact Name: <b>" + contName +"</b><br/>" );
			}
		}
		ServiceDeskUtil.getInstance().populateSystemLog("Contact","Contact",delBuf.toString(),"Not Defined",2,operation);
	}

	/**
	 * Looks up the user whose contact info has exactly this email. Returns null when nothing
	 * matches. When several contacts share the email, the user of the last row iterated wins.
	 */
	public Long getUserIdForEmail(String email) throws Exception{
		SelectQuery sq = new SelectQueryImpl(new Table("AaaContactInfo"));
		String[] joinCol1 = {"CONTACTINFO_ID"}; String[] joinCol2 = {"CONTACTINFO_ID"};
		Join join1 = new Join("AaaContactInfo", "AaaUserContactInfo",joinCol1, joinCol2, 2);
		sq.addJoin(join1);
		String[] joinCol3 = {"USER_ID"}; String[] joinCol4 = {"USER_ID"};
		Join join2 = new Join("AaaUserContactInfo", "AaaUser",joinCol3, joinCol4, 2);
		sq.addJoin(join2);
		sq.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
		sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
		Criteria crit = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), email, 0);
		sq.setCriteria(crit);
		DataObject dob = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
		Iterator it = dob.getRows("AaaContactInfo");
		Long userIdForEmail = null;
		while(it.hasNext()) {
			Row row = (Row)it.next();
			Long contactInfoID = (Long)row.get("CONTACTINFO_ID");
			Row aaaUserContactInfo = dob.getRow("AaaUserContactInfo", new Criteria(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"), contactInfoID, 0));
			Long userId = (Long)aaaUserContactInfo.get("USER_ID");
			Row aaaUser = dob.getRow("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0));
			userIdForEmail = (Long)aaaUser.get("USER_ID");
		}
		return userIdForEmail;
	}

	public SelectQuery getSelectQuery(String viewName, Criteria crit,String fromModule,Long departmentID) throws Exception {
		return getSelectQuery(viewName, fromModule, crit, departmentID,"listview");
	}

	/**
	 * Builds the contact list query for a view. The view is picked by the suffix of viewName.
	 */
	public SelectQuery getSelectQuery(String viewName, String fromModule, Criteria crit, Long departmentID, String mode) throws Exception {
		SelectQuery sq = null;
		String userSearchFltr = ServiceDeskUtil.getInstance().getGlobalConfigValue("RequesterFeatures","RequesterSearch");
		// A requester-search setting of "RequesterOnly", or a null fromModule, limits the list to
		// active requesters. Otherwise all users are listed.
		if((fromModule!=null) && (userSearchFltr == null || !userSearchFltr.equals("RequesterOnly") )){
			if (userSearchFltr != null && userSearchFltr.equals("RequesterOnly")) {
			} else {
				sq = AdminSelectQueryUtil.getInstance().getAllUserSelectQuery(crit);
			}
		}else {
			sq = AdminSelectQueryUtil.getInstance().getUserSelectQuery(crit,"ACTIVE",mode);
		}
		Criteria viewCrit = null;

		// The view checks below are independent, so a later matching suffix replaces the criteria
		// set by an earlier one.
		if(viewName!=null && viewName.endsWith("Recent_Contacts")) {
			Calendar cal = Calendar.getInstance(Locale.US);
			// Calendar is lenient, so going back 60 days rolls into earlier months and years as
			// needed.
			cal.set(Calendar.DATE,cal.get(Calendar.DATE) - 60);
			long time1 = cal.getTimeInMillis();
			logger.log(Level.INFO,"Date : " +cal.getTime());
			// CREATEDTIME is compared in epoch milliseconds against the cutoff 60 days before now.
			viewCrit = new Criteria(Column.getColumn("aaauser", "CREATEDTIME"), new Long(time1), 5);
	    }
		if(viewName!=null && viewName.endsWith("Contacts_Without_Account")) {
			viewCrit = new Criteria(Column.getColumn("custreq","CUSTOMER_ID"),null,0);
		}
		if(viewName != null && (viewName.endsWith("Primary_Contacts"))){
			if(!"API".equals(mode)){
				String[] baseTableColumns1 = {"DEPARTMENTUSERID"};
				String[] referencedTableColumns1 = {"DEPARTMENTUSERID"};
				// This adds the "dep_user" alias join to Requester. It is skipped in API mode.
				Join join_sla1_pri1 = new Join("SDUser", "Requester", baseTableColumns1, referencedTableColumns1,"dep_user","Requester", 1);
				sq.addJoin(join_sla1_pri1);
			}
			viewCrit = new Criteria( Column.getColumn("Requester", "USERSTATUS"), "Manager", 0);
		}
		// This replaces the query chosen above with the unapproved-user query. The UnApproved view
		// below builds the same query and differs only in the null comparison operator on
		// ValidateRegisterList.USERID.
		if(viewName != null && (viewName.endsWith("UnRegistered_Contacts"))){
			sq = AdminSelectQueryUtil.getInstance().getUserSelectQuery(crit,"UNAPPROVE",mode);
			String[] baseTableColumns1 = {"USERID"};
			String[] referencedTableColumns1 = {"USERID"};
			Join j1 = new Join("SDUser", "ValidateRegisterList", baseTableColumns1, referencedTableColumns1,"sduser","ValidateRegisterList", 1);
			sq.addJoin(j1);
			viewCrit = new Criteria( Column.getColumn("ValidateRegisterList", "USERID"), null, 1);
		}
		if(viewName != null && (viewName.endsWith("UnApproved_Contacts"))){
			sq = AdminSelectQueryUtil.getInstance().getUserSelectQuery(crit,"UNAPPROVE",mode);
			String[] baseTableColumns1 = {"USERID"};
			String[] referencedTableColumns1 = {"USERID"};
			Join j1 = new Join("SDUser", "ValidateRegisterList", baseTableColumns1, referencedTableColumns1,"sduser","ValidateRegisterList", 1);
			sq.addJoin(j1);
			viewCrit = new Criteria( Column.getColumn("ValidateRegisterList", "USERID"), null, 0);
		}

		// custom views are named "<queryID>_MyView"
		if(viewName != null && viewName.endsWith("_MyView")) {
			// The prefix must be numeric: "42_MyView" gives query 42, and a non-numeric prefix
			// throws NumberFormatException.
			Long queryID = Long.parseLong(viewName.substring(0,viewName.indexOf("_MyView")));
			SelectQuery sql = QueryUtil.getSelectQuery(queryID);
			logger.log(Level.INFO,"sql >>>>>>> "+ sql);
			logger.log(Level.INFO,"sql criteria >>>>>>> "+ sql.getCriteria());
			logger.log(Level.INFO,"sql joins >>>>>>> "+ sql.getJoins());
			viewCrit = sql.getCriteria();
			List joins1 = sql.getJoins();
			if(!joins1.isEmpty()) {
				for(int i=0;i<joins1.size();i++) {
					Join j1 = (Join)joins1.get(i);
					// A saved view's join that the base query rejects is dropped silently, so the
					// view still loads without it.
					try { sq.addJoin(j1); } catch(Exception ex) {}
				}
			}
		}
		if(viewCrit!=null){
			Criteria con_crit = sq.getCriteria();
			con_crit = (con_crit!=null)?con_crit.and(viewCrit):con_crit;
			sq.setCriteria(con_crit);
		}
		sq.addSelectColumn(Column.getColumn("Requester_Fields", "*"));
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
		
		sq.addSelectColumn(Column.getColumn("GlobalContact_Fields","UDF_LONG1","GLOBAL_UDF_LONG1"));		
		sq.addSelectColumn(Column.getColumn("GlobalContact_Fields","UDF_LONG2","GLOBAL_UDF_LONG2"));	
		sq.addSelectColumn(Column.getColumn("GlobalContact_Fields","UDF_LONG3","GLOBAL_UDF_LONG3"));	
		sq.addSelectColumn(Column.getColumn("GlobalContact_Fields","UDF_LONG4","GLOBAL_UDF_LONG4"));
		
	
		sq.addSelectColumn(Column.getColumn("GlobalContact_Fields","UDF_DATE1","GLOBAL_UDF_DATE1"));
		sq.addSelectColumn(Column.getColumn("GlobalContact_Fields","UDF_DATE2","GLOBAL_UDF_DATE2"));
		sq.addSelectColumn(Column.getColumn("GlobalContact_Fields","UDF_DATE3","GLOBAL_UDF_DATE3"));
		sq.addSelectColumn(Column.getColumn("GlobalContact_Fields","UDF_DATE4","GLOBAL_UDF_DATE4"));
		
		// The department filter goes on the modified query but is built from sq's criteria. It
		// uses the "dep_user" alias.
		SelectQuery qry = (SelectQuery)RelationalAPI.getInstance().getModifiedQuery(sq);
		Criteria dep_crit = new Criteria( Column.getColumn("dep_user", "DEPARTMENTID"),departmentID, 0);
		Criteria c1 = sq.getCriteria();
		c1 = (c1!=null)?c1.and(dep_crit):dep_crit;
		qry.setCriteria(c1);
		logger.log(Level.INFO,"SelectQuery framed for fetching contact view : {0}", qry);
		return qry;
	}

	/**
	 * Builds a user criteria from a full-text contact search, optionally narrowed to an account
	 * and its sub-accounts. USER_ID = -1 is the match-nothing result.
	 */
	public Criteria getContactSearchCriteria(String searchText,Long[] departments, String accountName) throws Exception {
		Criteria c = null;
    	String[] modules = {"Contact"};
    	Hashtable hash = SearchFiles.search(searchText, modules, departments);
    	ArrayList parentIDs = (ArrayList)hash.get("Contact");
    	int parentIDsSize=0;
    	if(parentIDs!=null){
    		parentIDsSize=parentIDs.size();
    	}
    	boolean hasAccountName = false;
    	Long accID = null;
    	if(accountName != null && !accountName.trim().equals("")){
    		hasAccountName = true;
    		Criteria accCrit = new Criteria(Column.getColumn("AaaOrganization", "NAME"),accountName,0);
    		accID = (Long)DBUtilities.getInstance().getResultObject("AaaOrganization", accCrit, "ORG_ID");
    	}
    	if(parentIDsSize>0){
    		Long conAccID = accID;
    		Long[] newConArr=null;
    		if(conAccID != null){
		    	Long[] conIDArray = ServiceDeskUtil.getInstance().getLongAccSubAccountArray(conAccID);
		    	int conIDArraylen = (conIDArray != null) ? conIDArray.length : 0;
		    	if(conIDArray != null && conIDArraylen > 0){
		    		// This array has the length of the account's contact list. Positions with no
		    		// matching search hit stay null.
		    		newConArr = new Long[conIDArraylen];
		    		for(int i=0;i<conIDArraylen;i++){
		    			for(int j=0;j<parentIDsSize;j++){
		    	    		// Both sides are compared through their string form, so IDs of
		    	    		// different numeric wrapper types match by value.
		    	    		if(Long.parseLong(conIDArray[i].toString())==Long.parseLong(parentIDs.get(j).toString())){
		    	    			newConArr[i]=conIDArray[i];
		    	    		}
		    	    	}
		    		}
		    	}
		    	int newConArrlen = (newConArr != null) ? newConArr.length : 0;
		    	if(newConArr!=null && newConArrlen>0){
		    		c = new Criteria(Column.getColumn("aaauser", "USER_ID"), newConArr,8);
		    	}
		    	else{
		    		c = new Criteria(Column.getColumn("aaauser", "USER_ID"), -1, 0);
		    	}
    		}
    		else {
				// An account name that names no account yields no results, rather than the
				// unfiltered search hits.
				if (hasAccountName && (accID == null)) {
					c = new Criteria(Column.getColumn("aaauser", "USER_ID"), -1,
							0);
				} else {
					c = new Criteria(Column.getColumn("aaauser", "USER_ID"),
							parentIDs.toArray(), 8);
				}
			}
    	}
    	else{
    		c = new Criteria(Column.getColumn("aaauser", "USER_ID"), -1, 0);
    	}
        // With an account and no search text, the account's contacts replace the search result
        // entirely, keyed on sduser.USERID.
        if(accID != null && searchText == null){
        	Long[] contactIDArray = ServiceDeskUtil.getInstance().getLongAccSubAccountArray(accID);
        	if(contactIDArray != null && contactIDArray.length>0){
        		c = new Criteria(Column.getColumn("sduser", "USERID"), contactIDArray, 8);
        	}
        	else{
        		c = new Criteria(Column.getColumn("sduser", "USERID"), -1, 0);
        	}
        }else if(hasAccountName && (accID==null)){
        	c = new Criteria(Column.getColumn("sduser", "USERID"), -1, 0);
        }
    	return c;
	}

} // End of class UserAdminUtil
