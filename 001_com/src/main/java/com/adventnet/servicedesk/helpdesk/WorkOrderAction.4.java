package com.adventnet.servicedesk.helpdesk;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.customer.util.CustomersUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers for work order handling that look up users, drafts, tags and templates and pass results
 * to the view as request attributes.
 */
public final class WorkOrderAction extends CommonAction {

    private WorkOrderUtil woUtil=null;
    private static Logger logger = Logger.getLogger(WorkOrderAction.class.getName());

	/**
	 * Passes no customer name, so an existing user found by name is always kept without an account
	 * check.
	 */
	private String checkUserID(Long userID,String userName,Long departmentID) throws Exception {
		return checkUserID(userID,userName,departmentID,null);
	}
	/**
	 * Returns the User ID for the given userID, userName and the Department.
	 * A check is made to verify whether the name returned for the given userID
	 * is same as that of the userName. If so, then this is a valid user.
	 * If the userName is different, then the user is looked up by name.
	 * If no user is found, a new user is added.
	 * If a user is found and a customer name is given, the user is kept only when
	 * it belongs to that customer's accounts; otherwise a new user is added.
	 * An existing user that is not yet in the department gets its related
	 * accounts imported into the department.
	 * @param userID
	 * @param userName
	 * @param departmentID
	 * @param customerName
	 * @return the User ID for the given user data.
	 * @throws Exception if there is an error in database operation.
	 */
	private String checkUserID(Long userID,String userName,Long departmentID, String customerName) throws Exception{
		logger.log(Level.INFO," Inside checkUserID ");
		String userIDStr=null;
		String newContact="false";
		try {
			String name = ServiceDeskUtil.getInstance().getUserName(userID);
			// The given ID is kept only when its stored name equals userName exactly, by
			// case-sensitive String.equals. Any other name falls back to the lookup by name.
			if (name != null && name.equals(userName)) {
				userIDStr = userID.toString();
			} else {
				Long id = ServiceDeskUtil.getInstance().getUserID(userName);
				if(id==null){
					 userIDStr = ServiceDeskUtil.getInstance().addNewUser(userName,departmentID).toString();
					 newContact="true";  
				}else{
					Long accID=null;
					if(customerName!=null && !(customerName.trim().equals(""))){
						Criteria accCrit=new Criteria(Column.getColumn("AaaOrganization","NAME"),customerName,0);
						accID=(Long) DBUtilities.getInstance().getResultObject("AaaOrganization",accCrit,"ORG_ID");
					}
					Long[] conIDArray = null;
					if(accID!=null){
						conIDArray = ServiceDeskUtil.getInstance().getLongAccSubAccountArray(accID);
					}
	                // conIDArray is null when no customer name is given or no organization has
	                // that name, and then the existing user is kept. A new user with the same name
	                // is added only when the customer's account list does not contain the found
	                // ID.
	                if (conIDArray == null || Arrays.asList(conIDArray).contains(id)) {
	                    userIDStr=id.toString();
	                }
	                else{
	                     userIDStr = ServiceDeskUtil.getInstance().addNewUser(userName,departmentID).toString();
	                     newContact="true";
	                }
				}
			}
			logger.log(Level.INFO," Inside checkForUser User ID "+userIDStr);
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception while checkForUser ",e);
		}
		
        // Only users that already existed are checked for department membership. Users added above
        // are not.
        if("false".equals(newContact)){
            // import the existing user's related accounts when the user is not yet in the department
        Criteria deptCrit1 = new Criteria(Column.getColumn("DepartmentUser","USERID"),new Long(userIDStr),0);
        Criteria deptCrit2= new Criteria(Column.getColumn("DepartmentUser","DEPARTMENTID"),departmentID,0);
        Criteria deptCrit = deptCrit1.and(deptCrit2);
        // A null result means no DepartmentUser row links this user to the department.
        Long deptUserCheck=(Long) DBUtilities.getInstance().getResultObject("DepartmentUser",deptCrit,"USERID");
        if(deptUserCheck==null){                 
            // A failed import is only logged; the user ID is still returned.
            try{ 
            CustomersUtil.getInstance().importRelatedAccounts(new Long(userIDStr),departmentID);
            }catch(Exception deptuser){
                logger.log(Level.SEVERE,"Exception Occured while importing the existing contact and assosiated accounts to the department");
                deptuser.printStackTrace();
            }
          }
        }
		return userIDStr;
	}
	/**
	 * Checks whether the current request has a survey associated with it.
	 * If it has one and a response exists, the survey is shown in view mode
	 * to the requester and to SDAdmin.
	 * If it doesn't have a survey, the parameter is set to 'createSurvey' when
	 * survey is enabled for the department, else to 'surveyDisabled'.
	 *
	 * @param woID the Request ID that needs to be checked for survey.
	 * @param woDO the DataObject holding the WorkOrder row.
	 * @param request the HttpServletRequest to pass the parameter.
	*/
	private void checkSurvey(Long woID, DataObject woDO, HttpServletRequest request){
		try{
			Boolean hasSurvey = (Boolean) woDO.getFirstValue("WorkOrder", "HAS_SURVEY");
			Long surID = null;
            Long departmentID = (Long) woDO.getFirstValue("WorkOrder", "DEPARTMENTID");
		    Long reqID = (Long) woDO.getFirstValue("WorkOrder", "REQUESTERID");
            if(hasSurvey){
				surID = (Long) DBUtilities.getInstance().getResultObject("SurveyPerRequest", new Criteria(Column.getColumn("SurveyPerRequest", "WORKORDERID"), woID, 0), "SURVEYID");
			}
			// surID is null both when the work order is not flagged as having a survey and when no
			// SurveyPerRequest row exists. Both cases fall through to the department setting.
			if(surID!=null){
				request.setAttribute("surveyID",surID.toString());
				DataObject surDO = ResourcesUtil.getInstance().getPersistenceRemote().get("SurveyPerRequestExt", new Criteria(Column.getColumn("SurveyPerRequestExt", "SURVEYID"), surID, 0));
				// the survey response is viewable by the requester and SDAdmin
				if(surDO.containsTable("SurveyPerRequestExt")){
                    // When a survey exists but has no response row, or the viewer is neither the
                    // requester nor SDAdmin, only surveyID is set and woSurveyMode stays unset.
                    boolean isAdmin = ServiceDeskUtil.getInstance().isRolePresentForWoId(request,woID,"SDAdmin",new String[]{});
                    Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
                    if(reqID.equals(userID) || isAdmin){
                        request.setAttribute("woSurveyMode", "viewSurvey");
                    }
                }
			}
			else{
                boolean isSurveyEnabled = woUtil.isSurveyEnabled(departmentID);
                if(isSurveyEnabled){
                    request.setAttribute("woSurveyMode", "createSurvey");
                }
                else{                
                  request.setAttribute("woSurveyMode","surveyDisabled");
                }
			}
		}catch(Exception e){
			logger.log(Level.SEVERE," Exception while trying to check whether suervey exists for this request ",e);
		}
	}

	private void checkOperationalTime(HttpServletRequest request,Long departmentID) throws Exception
	{
		// Checked against the current server time. The view receives the string "true" or "false".
		if(woUtil.checkOperationalTime(System.currentTimeMillis(),departmentID)){
			request.setAttribute("isOper","true");
		}else{
			request.setAttribute("isOper","false");
		}
	}

	/**
	 * Returns one Hashtable per draft of the work order, newest first. DRAFTID is a String, USERID
	 * a Long, LASTUPDATEDTIME a formatted String, and USERNAME the author's first name. Returns an
	 * empty Vector when there are no drafts.
	 */
	private Vector getDrafts(Long woID, HttpServletRequest request) throws Exception{
		SelectQueryImpl sql = new SelectQueryImpl(new Table("Drafts_Notification"));
		sql.addSelectColumn(Column.getColumn(null, "*"));
		// false sorts descending, so the most recently updated draft comes first.
		sql.addSortColumn(new SortColumn(Column.getColumn("Drafts", "LASTUPDATEDTIME"), false));

		Join join = new Join("Drafts_Notification","AaaUser",new String[]{"USERID"},new String[]{"USER_ID"},2);
		Join join2 = new Join("Drafts_Notification","Drafts",new String[]{"DRAFTID"},new String[]{"DRAFTID"},2);

		sql.addJoin(join);
		sql.addJoin(join2);

		Criteria crit = new Criteria(Column.getColumn("Drafts_Notification", "WORKORDERID"), woID, 0);
   
		sql.setCriteria(crit);

		DataObject dataObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);

		Iterator iter = dataObject.getRows("Drafts_Notification");
		Vector v =  new Vector();
		Hashtable h=null;
		Row row = null;
		if(iter!=null){
			new SimpleDateFormat("d MMM yyyy,HH:mm", Locale.US);
			while(iter.hasNext()){
				h=new Hashtable();
				row = (Row)iter.next();
				String draftID = row.get("DRAFTID").toString();
				Long user_id = (Long)row.get("USERID");

				// The joined Drafts and AaaUser rows are found within the same DataObject by
				// matching a template row on its key, without another query.
				Row draftsRow  = new Row("Drafts");
				draftsRow.set("DRAFTID", new Long(draftID));
				Iterator draftItr = dataObject.getRows("Drafts", draftsRow);
				if(draftItr.hasNext()){
					draftsRow=(Row)draftItr.next();
				}

				Long.parseLong(draftsRow.get("LASTUPDATEDTIME").toString());
                Long loggedInUserId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
                // Formatted for the logged-in viewer, not for the draft's author.
                String lastUpdatedTime = ServiceDeskUtil.getTimeAsString(loggedInUserId,(Long)draftsRow.get("LASTUPDATEDTIME"),"-");
				Row aaaRow  = new Row("AaaUser");
				aaaRow.set("USER_ID", user_id);
				Iterator aaaItr = dataObject.getRows("AaaUser", aaaRow);
				if(aaaItr.hasNext()){
					aaaRow=(Row)aaaItr.next();
				}

				String userName = aaaRow.get("FIRST_NAME").toString();

				h.put("DRAFTID", draftID);
				h.put("USERNAME", userName);
				h.put("USERID", user_id);
				h.put("LASTUPDATEDTIME", lastUpdatedTime);

				v.add(h);

			}
		}
		return v;
	}
	/*
	 * adds a single tag for the workorder.
	 *
	 * @param woID the Request ID to which the tag is added.
	 * @param tagName,tag name to be added
	 * @param departmentID the department of the tag.
	 * @param request the HttpServletRequest to pass the parameter.
	 */
	private void addTagForWorkOrder(Long woID,String tagName,Long departmentID,HttpServletRequest request)throws Exception{
		DataObject dobj=ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
		Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
   
		boolean isCaseSensitive = false;
   
		// The name match is case-insensitive and limited to the department, so "VPN" and "vpn"
		// resolve to the same tag.
		Criteria tagCrit1 = new Criteria(Column.getColumn("Tags","TAGNAME"),tagName,0,isCaseSensitive);
		Criteria tagCrit2 = new Criteria(Column.getColumn("Tags","DEPARTMENTID"),departmentID,0);
		Criteria tagCrit = tagCrit1.and(tagCrit2);
		DataObject tagDO = ResourcesUtil.getInstance().getPersistenceRemote().get("Tags",tagCrit);

		if(!tagDO.isEmpty() && tagDO!=null){
			Row row = tagDO.getFirstRow("Tags");

			Long tagId= (Long)row.get("TAGID");
			Criteria checkTag1 = new Criteria(Column.getColumn("WorkOrder_Tags","TAGID"),tagId,0);
			Criteria checkTag2 = new Criteria(Column.getColumn("WorkOrder_Tags","WORKORDERID"),woID,0);
			checkTag1 = checkTag1.and(checkTag2);
			DataObject checkTagDO=ResourcesUtil.getInstance().getPersistenceRemote().get("WorkOrder_Tags",checkTag1);

			// When the work order already has the tag, only tagExists is set and no second
			// WorkOrder_Tags row is added.
			if(!checkTagDO.isEmpty() && checkTagDO!=null){
				request.setAttribute("tagExists", "tagExists");
			}else{
				Row r_woTags = new Row("WorkOrder_Tags");
				r_woTags.set("TAGID",tagId);
				r_woTags.set("WORKORDERID",woID);
				dobj.addRow(r_woTags);
				dobj=ResourcesUtil.getInstance().getPersistenceRemote().add(dobj);
			}
		}
		else{
			
			// A new tag and its link go into one DataObject and are added by a single call. The
			// link takes TAGID from the Tags row before that row is added.
			Row r_tags = new Row("Tags");
			r_tags.set("DEPARTMENTID",departmentID);
			r_tags.set("TAGNAME",tagName);
			r_tags.set("CREATEDBY",userID);
			dobj.addRow(r_tags);

			Row r_woTags = new Row("WorkOrder_Tags");
			r_woTags.set("TAGID",r_tags.get("TAGID"));
			r_woTags.set("WORKORDERID",woID);
			dobj.addRow(r_woTags);
			dobj=ResourcesUtil.getInstance().add(dobj);
		}

	}
	/*
	 * gets all tags associated to its workorder and sets it as hash table
	 *
	 * @param woID the Request ID for which we are getting the tags
	 * @param request the HttpServletRequest to pass the parameter.
	 */
	private void setWorkOrderTags(Long woID,HttpServletRequest request)throws Exception{
		Hashtable workorderTags=getAllTagsForWorkOrder(woID);
		request.setAttribute("workorderTags",workorderTags);
	}
	/*
	 * gets all tags associated to its workorder and returns it as hash table
	 *
	 * @param woID the Request ID for which we are getting the tags
	 */
	private Hashtable getAllTagsForWorkOrder(Long woID) throws Exception{
		Hashtable hash = new Hashtable();
		SelectQuery sql = new SelectQueryImpl(new Table("Tags"));
 		Join tagJoin = new Join("Tags","WorkOrder_Tags",new String[]{"TAGID"},new String[]{"TAGID"},1);
		Criteria cr = new Criteria(Column.getColumn("WorkOrder_Tags","WORKORDERID"),woID,0);

		sql.addSelectColumn(Column.getColumn("WorkOrder_Tags","*"));
		sql.addSelectColumn(Column.getColumn("Tags","*"));
		sql.addJoin(tagJoin);
		sql.setCriteria(cr);

		DataObject dobj= ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
		
		if(!dobj.isEmpty()){
			Iterator it = dobj.getRows("Tags");
			while(it.hasNext()){
				Row row = (Row)it.next();
				if(row!=null){
					Long tagId = (Long)row.get("TAGID");
					String tagName = (String)row.get("TAGNAME");
					hash.put(tagId,tagName);
				}
			}
		}
		return hash;
	}
	/**
	 * Returns the Request template ID for which the forms will be loaded<BR>
	 * @param reqtemplate The template id from the request.
	 * @param mode the mode of operation that is required to be performed.
	 * @param request the HttpServletRequest.
	 * @param usertype the User type whether the request is from a requester or support.
	 * @param departmentID the department whose default template is used.
	 * @param reqTempDO the DataObject holding the request templates.
	 * @return the Request template ID for which the forms will be loaded<BR>
	 * If a numeric template ID is present and the template is visible to the user type and not deleted, that ID is returned.<BR>
	 * Otherwise the department's default template is used; if the mode is 'editWO' the template ID from the WorkOrder table,
	 * found using the WorkOrder ID from the request parameter, is used instead when present.<BR>
	 * Can be null when no template is found.
	 */
	private String getRequestTemplateID(String reqtemplate,String mode,HttpServletRequest request,String usertype,Long departmentID,DataObject reqTempDO)throws Exception{
		if(reqtemplate!=null && !"".equals(reqtemplate.trim()) && isNumeric(reqtemplate)){
			Criteria reqTempIDCrit=new Criteria(Column.getColumn("RequestTemplate_List","TEMPLATEID"),reqtemplate,0);
			Boolean isDeleted=(Boolean)reqTempDO.getValue("RequestTemplate_List","ISDELETED",reqTempIDCrit);
			// A missing ISDELETED value counts as not deleted.
			if(isDeleted==null){
				isDeleted=false;
			}
			Boolean showTemplate=false;
			// Any user type other than "Requester" is checked against the support rep flag.
			if(usertype.equals("Requester")){
				showTemplate=((Boolean)reqTempDO.getValue("RequestTemplate_List","SHOWTOREQUESTER",reqTempIDCrit));
			}else{
				showTemplate=((Boolean)reqTempDO.getValue("RequestTemplate_List","SHOWTOSUPPORTREP",reqTempIDCrit));
			}
			// A missing visibility flag hides the template, so the default is used instead.
			if(showTemplate==null){
				showTemplate=false;
			}
			if(!showTemplate || isDeleted){
				Criteria crit1 = new Criteria(Column.getColumn("RequestTemplate_List","ISDEFAULT"),Boolean.TRUE,0);
				Criteria crit2 = new Criteria(Column.getColumn("RequestTemplate_List","DEPARTMENTID"),departmentID,0);
				crit1 = crit1.and(crit2);
				Long isDefaultTempID = (Long)reqTempDO.getValue("RequestTemplate_List","TEMPLATEID",crit1);
				// In editWO mode the template stored on the work order takes precedence over the
				// department default.
				if(mode!=null && mode.equals("editWO")){
					String woID = request.getParameter("woID");
					Long reqTemplateID=(Long)DBUtilities.getInstance().getResultObject("WorkOrder",new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),woID,0),"TEMPLATEID");
					if(reqTemplateID!=null) {
						isDefaultTempID= reqTemplateID;
					}
				}
				// Stays null when the department has no default template and no work order
				// template applies.
				if(isDefaultTempID!=null){
					reqtemplate = Long.toString(isDefaultTempID);
				}else{
					reqtemplate =null;
				}
			}
		}else{
			Criteria crit1 = new Criteria(Column.getColumn("RequestTemplate_List","ISDEFAULT"),Boolean.TRUE,0);
			Criteria crit2 = new Criteria(Column.getColumn("RequestTemplate_List","DEPARTMENTID"),departmentID,0);
			crit1 = crit1.and(crit2);
			Long isDefaultTempID = (Long)reqTempDO.getValue("RequestTemplate_List","TEMPLATEID",crit1);
			if(mode!=null && mode.equals("editWO")){
				String woID = request.getParameter("woID");
				Long reqTemplateID=(Long)DBUtilities.getInstance().getResultObject("WorkOrder",new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),woID,0),"TEMPLATEID");
				if(reqTemplateID!=null) {
					isDefaultTempID= reqTemplateID;
				}
			}
			if(isDefaultTempID!=null){
				reqtemplate = Long.toString(isDefaultTempID);
			}else{
				reqtemplate =null;
			}
		}	
		return reqtemplate;
	}
	/**
	 * Only strings that parse as an int count as numeric. For example, "12345678901" exceeds the
	 * int range, returns false, and so takes the default-template path.
	 */
	private boolean isNumeric(String str) throws Exception{
    	str = str.trim();
    	try {
        	Integer.parseInt(str);
        	return true;
    	} catch (NumberFormatException nfe) {
        	}
        return false;
    }
}
