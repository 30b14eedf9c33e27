/*
 * Builds the select query for the task list view, starting from the view's configured query and
 * adding filters. The list type comes from the user's saved TASKDETAILS_VIEW preference and can be
 * overridden by the TYPE request parameter. It defaults to OPEN and is forced to ALLTASKS when the
 * list is opened from a change, problem or request. Each type maps to a status and owner
 * criterion, which is ANDed with the current department and any existing criteria. A left join to
 * WorkOrderToTaskDetails is always added, and work order, problem or change IDs narrow the list to
 * tasks linked to that record.
 */
package com.adventnet.servicedesk.tasks.controller;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.client.view.UserPersonalizationAPI;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class TaskDetailsListController extends TableRetrieverAction {
	private static Logger logger = Logger.getLogger(TaskDetailsListController.class.getName());
	
	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		HttpServletRequest req= viewCtx.getRequest();
		DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
		Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", 2);
		SelectQuery query = getSelectQuery(customViewId, viewCtx);
		System.out.println("*****Query*******"+query);
		String type=UserPersonalizationAPI.getUserPreference("TASKDETAILS_VIEW",WebClientUtil.getAccountId());
		if(viewCtx.getRequest().getParameter("TYPE")!=null)
		{
			type=viewCtx.getRequest().getParameter("TYPE");            
		}
		if(req.getParameter("MODULE") !=null){
		  // A MODULE parameter is recorded as SEARCH_COLUMN and SEARCH_VALUE state parameters on
		  // the view context.
		  viewCtx.setStateParameter("SEARCH_COLUMN","MODULE");
                  viewCtx.setStateParameter("SEARCH_VALUE",req.getParameter("MODULE"));
		}
		String workorderId = req.getParameter("WORKORDERID");
		String problemId = req.getParameter("PROBLEMID");
		String changeId=req.getParameter("CHANGEID");
		String from = req.getParameter("from");
		Long userId = (Long) req.getSession().getAttribute("userID");
		System.out.println("*********************************"+problemId);
		System.out.println("**********************************"+changeId);
		System.out.println("********userID******"+userId);
		
		System.out.println("********type******"+type);
		System.out.println("*******************from**************"+from);
		String changed=req.getParameter("CHANGED");
		
		// The preference is saved before the defaults below are applied. A request with
		// CHANGED=true but no TYPE therefore stores the previous preference (or null) again, and
		// an ALLTASKS forced by the from parameter is never saved.
		if(changed!=null && "true".equals(changed))
		{			
			UserPersonalizationAPI.setUserPreference("TASKDETAILS_VIEW",WebClientUtil.getAccountId(),type);
		}      
		
		Criteria existingCrit=query.getCriteria();
		Criteria newCriteria=null; 
		if(type == null)
		{				
			type = "OPEN";				
		}
		// Embedded lists opened from a change, problem or request show every task, regardless of
		// the TYPE parameter or the saved preference.
		if("change".equals(from) || "problem".equals(from) || "request".equals(from) )
		{
			type = "ALLTASKS";
		}
		// For example, TYPE=MYOVERDUE calls getCriteriaForType with All, OverDue and the session
		// user ID, while the non-MY variants pass null for the user. ALLTASKS and any unrecognised
		// type leave newCriteria null, so only the department filter applies.
		if(type.equals("OPEN"))
		{
			newCriteria=TaskUtils.getCriteriaForType("All","Pending",null);				
		}
		else if(type.equals("OVERDUE"))
		{
			newCriteria=TaskUtils.getCriteriaForType("All","OverDue",null);	
		}
		else if(type.equals("DUETODAY"))
		{
			newCriteria=TaskUtils.getCriteriaForType("All","Today",null);	
		}
		else if(type.equals("MYOPEN"))
		{
			newCriteria=TaskUtils.getCriteriaForType("All","Pending",userId);				
		}
		else if(type.equals("MYOVERDUE"))
		{
			newCriteria=TaskUtils.getCriteriaForType("All","OverDue",userId);	
		}
		else if(type.equals("MYDUETODAY"))
		{
			newCriteria=TaskUtils.getCriteriaForType("All","Today",userId);	
		}
		else if(type.equals("MYALLTASKS"))
		{
			newCriteria = new Criteria(new Column("TaskDetails", "OWNERID"), userId, QueryConstants.EQUAL);		
		}
		
		else if(type.equals("MYCLOSED"))
		{
			newCriteria = new Criteria(new Column("TaskDetails", "OWNERID"), userId, QueryConstants.EQUAL);	
			Criteria cr = new Criteria(new Column("TaskDetails","STATUSID"),new Long(3),QueryConstants.EQUAL);//3==closed
			newCriteria = cr.and(newCriteria);
		}

		Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(req);
		Criteria dep_crit = new Criteria(new Column("TaskDetails", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
		// The department filter is always applied, either ANDed onto the type criterion or used
		// alone.
		if(newCriteria != null)
		{
			newCriteria = newCriteria.and(dep_crit);
		}
		else
		{
			newCriteria = dep_crit;
		}
		
		System.out.println("********type1******"+type);

		if(existingCrit == null)
		{
			existingCrit = newCriteria;
		}

		else
		{
			existingCrit=existingCrit.and(newCriteria);	
		}
		
		// The resolved type is exposed as the TASK_VIEW request attribute.
		viewCtx.getRequest().setAttribute("TASK_VIEW",type);
		System.out.println("********Criteria******"+existingCrit);	
		// The left join keeps tasks that have no work order link, and WORKORDERID plus the aliased
		// TASKID (woTId) are selected for every view.
		Join workOrderToTaskDetailsJoin = new Join("TaskDetails","WorkOrderToTaskDetails",new String[]{"TASKID"}, new String[]{"TASKID"},Join.LEFT_JOIN);
		Column woTd = new Column("WorkOrderToTaskDetails", "WORKORDERID", "WORKORDERID") ;
		Column wotaId = new Column("WorkOrderToTaskDetails", "TASKID", "woTId") ;
		query.addSelectColumn(woTd);
		query.addSelectColumn(wotaId);
		query.addJoin(workOrderToTaskDetailsJoin);
		if(workorderId!=null)
		{
			// new Long throws NumberFormatException for a non-numeric ID. Since the method
			// declares throws Exception, that exception reaches the caller.
			Long woId= new Long(workorderId);
			Criteria cr=new Criteria(new Column("WorkOrderToTaskDetails","WORKORDERID"),woId,QueryConstants.EQUAL);
			existingCrit=cr.and(existingCrit);
		}
		if (problemId != null) 
		{
			// The problem and change joins are added only when their ID is supplied. The equality
			// criterion on the joined column then drops tasks with no matching link, so the left
			// join acts as a filter.
			Join problemToTaskDetailsJoin = new Join("TaskDetails", "ProblemToTaskDetails", new String[] { "TASKID" },new String[] { "TASKID" }, Join.LEFT_JOIN);
			Column pboTd = new Column("ProblemToTaskDetails","PROBLEMID", "PROBLEMID");
			Column pbotaId = new Column("ProblemToTaskDetails", "TASKID","pboTId");
			query.addSelectColumn(pboTd);
			query.addSelectColumn(pbotaId);
			query.addJoin(problemToTaskDetailsJoin);
			Long probId = new Long(problemId);
			Criteria cr = new Criteria(new Column("ProblemToTaskDetails","PROBLEMID"), probId,QueryConstants.EQUAL);
			existingCrit = cr.and(existingCrit);
		}
		if (changeId != null) {
			Join changeDetailsToTaskDetailsJoin = new Join("TaskDetails","ChangeDetailsToTaskDetails",new String[] { "TASKID" },new String[] { "TASKID" }, Join.LEFT_JOIN);
			Column chnTd = new Column("ChangeDetailsToTaskDetails","CHANGEID", "CHANGEID");
			Column chntaId = new Column("ChangeDetailsToTaskDetails","TASKID", "chnTId");
			query.addSelectColumn(chnTd);
			query.addSelectColumn(chntaId);
			query.addJoin(changeDetailsToTaskDetailsJoin);
			Long chId = new Long(changeId);
			Criteria cr = new Criteria(new Column("ChangeDetailsToTaskDetails", "CHANGEID"),chId, QueryConstants.EQUAL);
			existingCrit = cr.and(existingCrit);
		}
	
		// All the criteria built above are set in one call here, after the work order, problem and
		// change conditions have been ANDed in.
		query.setCriteria(existingCrit);	
		return query;
	}
        public String getTitle(ViewContext vc) {
            // The view title is the product name, with nothing task-specific.
            return SDDataManager.getInstance().getProductName();
        }
}
