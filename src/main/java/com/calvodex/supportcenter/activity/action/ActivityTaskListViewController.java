/*
 * Builds the select query behind a task list view. fetchAndCacheSelectQuery picks a view key and
 * saves it as view state so later requests reuse it. A "forwardedFrom" search term becomes
 * "SearchTask&&<term>"; otherwise the key is a view name taken from the request attribute, the
 * parameter, the saved state, or the default "Tasks_Today". getSelectQuery turns the key into
 * criteria and adds an owner filter for restricted users and always a department filter.
 * getActivitySelectQuery wraps the result in the joined, aliased query.
 */
package com.calvodex.supportcenter.activity.action;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ActivityTaskListViewController extends TableRetrieverAction {


	private static Logger logger = Logger.getLogger(ActivityTaskListViewController.class.getName());
	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx)throws Exception {
		HashMap<String, String> values = new HashMap<String, String>();
		SelectQuery selectQuery = null;
		String dataFor = null;
		// The request attribute takes precedence over the saved state parameter. Writing it back
		// means a later request on the same view context without the attribute still sees the
		// search term.
		String forwardedFrom = (String)(viewCtx.getRequest().getAttribute("forwardedFrom"));
		if(forwardedFrom == null) {
			forwardedFrom = (String) viewCtx.getStateParameter("forwardedFrom");
		}
		if(forwardedFrom != null ) {
			viewCtx.setStateParameter("forwardedFrom", forwardedFrom);
		}
		if(forwardedFrom == null) {
			// Lookup order for the view name is request attribute, request parameter, saved state,
			// then Tasks_Today; whichever value is found is saved back as state.
			dataFor = (String) viewCtx.getRequest().getAttribute("viewName");
			if(dataFor == null) {
				dataFor =   viewCtx.getRequest().getParameter("viewName");
				if(dataFor == null){
					dataFor = (String) viewCtx.getStateParameter("viewName");
				}
				if(dataFor == null){
					dataFor = "Tasks_Today";
				}
			}
			viewCtx.setStateParameter("viewName", dataFor);
		}
		else {
			// getSelectQuery matches the task titles against the term after "SearchTask&&".
			dataFor= "SearchTask&&" + forwardedFrom;
			values.put("SearchStr", forwardedFrom);
		}
		HttpServletRequest request=viewCtx.getRequest();
		Long deptID=ServiceDeskUtil.getInstance().getDepartmentID(viewCtx.getRequest());
		selectQuery = getSelectQuery(dataFor,deptID,request);
		return selectQuery;
	}
	public String getTitle(ViewContext vc)
    {
        return SDDataManager.getInstance().getProductName();
    }
	/**
	 * A null status returns null. A status that matches no branch leaves critForView null, so the
	 * list is then filtered only by the owner restriction (when it applies) and the department.
	 */
	public SelectQuery getSelectQuery(String status,Long deptID,HttpServletRequest request) throws Exception{
		Criteria critForView = null;
		Criteria critForDept = new Criteria(Column.getColumn("ActivityDefinition","DEPARTMENTID"),deptID,QueryConstants.EQUAL);
		Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
		// Formatting now with a fixed 00:00:00 time and parsing it back gives local midnight.
		// Adding 86399999 ms (one day minus one millisecond) gives 23:59:59.999 of the same day,
		// so the two values bound the current day.
		DateFormat dateFormat1 = new SimpleDateFormat("yyyy/MM/dd 00:00:00");
		Date date = new Date();
		Date date1 = new Date(dateFormat1.format(date));
		Long todaysDate = (date1.getTime());	
		Long tomorrowDate = todaysDate + 86399999;
		if(status == null ){
			return null;
		}else if("Tasks_Today".equals(status)){
			// Tasks_Today matches a task due within today, starting within today, or spanning the
			// whole day (started by midnight and due no earlier than 23:59:59.999).
			Criteria crit1 = new Criteria(Column.getColumn("TaskDefinition","DUEBYTIME"),todaysDate,QueryConstants.GREATER_EQUAL);
			Criteria criteria1 = crit1.and(new Criteria(Column.getColumn("TaskDefinition","DUEBYTIME"),tomorrowDate,QueryConstants.LESS_EQUAL));
			Criteria crit2 = new Criteria(Column.getColumn("TaskDefinition","STARTTIME"),todaysDate,QueryConstants.GREATER_EQUAL);
			Criteria criteria2 = crit2.and(new Criteria(Column.getColumn("TaskDefinition","STARTTIME"),tomorrowDate,QueryConstants.LESS_EQUAL));
			Criteria crit3 = new Criteria(Column.getColumn("TaskDefinition","STARTTIME"),todaysDate,QueryConstants.LESS_EQUAL);
			Criteria criteria3 = crit3.and(new Criteria(Column.getColumn("TaskDefinition","DUEBYTIME"),tomorrowDate,QueryConstants.GREATER_EQUAL));
			critForView = (criteria1).or(criteria2).or(criteria3);
		}else if("Pending_Tasks".equals(status)){
			// Pending means status name In Progress or On Hold; the names are compared as exact
			// strings.
			Criteria crit1 = new Criteria(Column.getColumn("ActivityStatus","STATUSNAME"),"In Progress",QueryConstants.EQUAL);
			critForView = crit1.or(new Criteria(Column.getColumn("ActivityStatus", "STATUSNAME"), "On Hold",QueryConstants.EQUAL));
		}else if("Over_Due_Tasks".equals(status)){
			// Overdue compares DUEBYTIME with the current instant rather than midnight and leaves
			// out tasks whose status is Completed.
			Criteria crit1 = new Criteria(Column.getColumn("TaskDefinition","DUEBYTIME"),System.currentTimeMillis(),QueryConstants.LESS_THAN);
			critForView = crit1.and(new Criteria(Column.getColumn("ActivityStatus", "STATUSNAME"), "Completed",QueryConstants.NOT_EQUAL));
		}else if("All_Tasks".equals(status)) {
			critForView = new Criteria (Column.getColumn("ActivityDefinition", "ISTASK"),Boolean.TRUE,QueryConstants.EQUAL);
		}else if("All_Completed_Tasks".equals(status)){
			critForView = new Criteria (Column.getColumn("ActivityStatus", "STATUSNAME"), "Completed",QueryConstants.EQUAL);															
		}else if("My Tasks".equals(status)){
			critForView = new Criteria (Column.getColumn("TaskDefinition", "OWNERID"), userID,QueryConstants.EQUAL);															
		}else if(status.startsWith("SearchTask&&")){
			// Strips the prefix and wraps the term in * wildcards for LIKE, with the flag set to
			// false, so e.g. SearchTask&&disk matches titles containing disk.
			critForView = new Criteria (Column.getColumn("ActivityDefinition", "TITLE"), "*" + status.substring("SearchTask&&".length()) + "*",QueryConstants.LIKE,false);
		}
   		
		// A user holding the ViewAssignedTasksOnly permission sees only tasks they own. The owner
		// filter is ANDed onto the view criteria, or stands alone when there is none.
		if(SDAuthorizationUtil.getInstance().isUserPermitted(request,"ViewAssignedTasksOnly")){
			Criteria critForOwner = new Criteria(Column.getColumn("TaskDefinition", "OWNERID"), userID, QueryConstants.EQUAL);
			critForView  = critForView != null ? critForView.and(critForOwner) : critForOwner;
   		 }
		// The department filter is always added last, so every list is scoped to the department
		// taken from the request.
		if(critForView != null ) {
			critForView = critForView.and(critForDept);
		}else{
			critForView = critForDept;
		}
		return getActivitySelectQuery(critForView);
	}
	
	  /**
	   * INNER joins to TaskDefinition and ActivityStatus drop activities that are not tasks or
	   * have no status. The owner's AaaUser join is LEFT, so a task with no owner only leaves
	   * AssigedTo empty. A missing creator only leaves CreatedBy empty.
	   */
	  public SelectQuery getActivitySelectQuery(Criteria c) throws Exception
	    {
		  
	    	SelectQueryImpl sqi = new SelectQueryImpl(new Table("ActivityDefinition"));

	       	Join join1 = new Join("ActivityDefinition", "TaskDefinition", new String[]{"ACTIVITYID"}, new String[]{"TASKID"}, Join.INNER_JOIN );
	      	sqi.addJoin(join1);
	      	
	      	Join join2 = new Join("TaskDefinition","ActivityStatus", new String[]{"STATUSID"}, new String[]{"STATUSID"}, Join.INNER_JOIN);
	      	sqi.addJoin(join2);
	      	
	      	Join join3 = new Join("TaskDefinition","ActivityPriority",new String[]{"PRIORITYID"}, new String[]{"PRIORITYID"},Join.LEFT_JOIN);
		  	sqi.addJoin(join3);
		  	
		  	// SDUser and AaaUser are each joined twice under separate aliases, one pair for the
		  	// creator and one for the owner, so the two first names land in CreatedBy and
		  	// AssigedTo without clashing.
		  	Join join = new Join("ActivityDefinition", "SDUser", new String[]{"CREATEDBY"},new String[]{"USERID"},"ActivityDefinition", "sdAlias1",Join.LEFT_JOIN);
	      	sqi.addJoin(join);
	      	join = new Join("SDUser","AaaUser",new String[]{"USERID"},new String[]{"USER_ID"},"sdAlias1","aaaAlias1",Join.LEFT_JOIN);
	  		sqi.addJoin(join);
	  		join = new Join("TaskDefinition","SDUser",new String[]{"OWNERID"},new String[]{"USERID"},"TaskDefinition", "sdAlias2",Join.LEFT_JOIN);
	  		sqi.addJoin(join);
	  		join = new Join("SDUser","AaaUser",new String[]{"USERID"},new String[]{"USER_ID"},"sdAlias2","aaaAlias2",Join.LEFT_JOIN);
	  		sqi.addJoin(join);
	  		join = new Join("TaskDefinition","WorkOrder_Activity",new String[]{"TASKID"},new String[]{"ACTIVITYID"},Join.LEFT_JOIN);
	  		sqi.addJoin(join);
	  		join = new Join("TaskDefinition","Customer_Activity",new String[]{"TASKID"},new String[]{"ACTIVITYID"},Join.LEFT_JOIN);
	  		sqi.addJoin(join);
	  		join = new Join("TaskDefinition","Contract_Activity",new String[]{"TASKID"},new String[]{"ACTIVITYID"},Join.LEFT_JOIN);
	  		sqi.addJoin(join);
	  		join = new Join("TaskDefinition","User_Activity",new String[]{"TASKID"},new String[]{"ACTIVITYID"},Join.LEFT_JOIN);
	  		sqi.addJoin(join);

	      	// One column object serves as both a select column and the sort key, so rows come back
	      	// newest first by creation time.
	      	Column colActCreatedTime = Column.getColumn("ActivityDefinition", "CREATEDTIME", "CreatedOn");

	  		// Aliases such as ActivityId, Title, DueDate, Status and Priority are the names the
	  		// table view sees for these columns.
	  		sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "ACTIVITYID", "ActivityId"));
	  		sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "TITLE", "Title"));
	  		sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "ASSOCIATED_KEY", "RelatedTo"));
	  		sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "PARENT_ID", "IsRecurring"));
	  		sqi.addSelectColumn(colActCreatedTime);
	  		sqi.addSortColumn(new SortColumn(colActCreatedTime, false));
	  		sqi.addSelectColumn(Column.getColumn("TaskDefinition", "TASKID"));
	  		sqi.addSelectColumn(Column.getColumn("TaskDefinition", "DUEBYTIME", "DueDate"));
	  		sqi.addSelectColumn(Column.getColumn("TaskDefinition", "STARTTIME", "StartDate"));
	  		sqi.addSelectColumn(Column.getColumn("ActivityStatus","STATUSID","StatusId"));
	  		sqi.addSelectColumn(Column.getColumn("ActivityStatus","STATUSNAME","Status"));
	  		sqi.addSelectColumn(Column.getColumn("ActivityPriority","PRIORITYID","PrioirtyId"));
	  		sqi.addSelectColumn(Column.getColumn("ActivityPriority","PRIORITYNAME","Priority"));
	  		sqi.addSelectColumn(Column.getColumn("sdAlias1","USERID"));										
	  		sqi.addSelectColumn(Column.getColumn("aaaAlias1","FIRST_NAME","CreatedBy"));
	  		sqi.addSelectColumn(Column.getColumn("sdAlias2","USERID"));
	  		sqi.addSelectColumn(Column.getColumn("aaaAlias2","FIRST_NAME","AssigedTo"));
	  		sqi.addSelectColumn(Column.getColumn("aaaAlias1","USER_ID"));
	  		sqi.addSelectColumn(Column.getColumn("aaaAlias2","USER_ID"));
	  		sqi.setCriteria(c);
	  		return sqi;
	    }

}
