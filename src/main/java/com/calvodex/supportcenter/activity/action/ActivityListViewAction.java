/*
 * Serves the task and event list screen as a Struts action: it works out which list view to show,
 * handles bulk deletion of activities, and forwards to the page that renders the result. The view
 * name comes from the form, else a viewName query parameter, else the stored user preference, else
 * "Tasks_Today"; a ViewChanged flag of "true" writes it back as the preference. A "delAct" request
 * narrows the posted ids to those the user may delete, clears linked recent items, reminder and
 * rec threads and the definitions, then forwards to a refresh page. View, edit and response
 * actions forward straight away; otherwise the view name picks the header text, a task or event
 * list forward, and a JSON of hide flags drawn from the user's permissions.
 */
package com.calvodex.supportcenter.activity.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.supportcenter.activity.form.ActivityListViewForm;
import com.calvodex.supportcenter.activity.util.ActivityUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class ActivityListViewAction extends CommonAction {

    private static Logger logger = Logger.getLogger(ActivityListViewAction.class.getName()); 
    DataObject editTaskDO = null;     
	private ActivityUtil actUtil = null;
    private ResourcesUtil resourceUtil = null;
   
	private ServiceDeskUtil sdUtil = null;
	private DBUtilities dbUtil = null;

    /**
     * Fetches the four utility singletons once; every request this instance handles reuses them,
     * and any exception from getInstance escapes the constructor.
     */
    public ActivityListViewAction() throws Exception {  
	    sdUtil = ServiceDeskUtil.getInstance();
		resourceUtil = ResourcesUtil.getInstance();		
		actUtil = ActivityUtil.getInstance();
		dbUtil = DBUtilities.getInstance();
    }

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        logger.log(Level.INFO, "Inside ActivityListViewAction  ..... ");  
		// Set first so tabName is present on every forward, including the delete, view and edit
		// ones that return early.
		request.setAttribute("tabName",resourceUtil.getResourceBundle(request).getString("scp.activity.task.header"));   
	
        try {
        	// The parent's result is discarded and its exceptions are only logged, so processing
        	// goes on whatever the common setup does.
        	super.execute(mapping, form, request, response);             
			} catch( Exception e ) {
				logger.log( Level.INFO, "Exception while calling super execute class   {0}", e );
			} 
        
        ActivityListViewForm listForm = (ActivityListViewForm) form;
        String action = request.getParameter("action");
        String mode = request.getParameter("mod");
        String forActivityMiddleHeader = request.getParameter("activityMiddleHeader");
		Long userId = sdUtil.getLoggedInUserID(request);
        logger.log(Level.INFO, "action is  .....  {0}", action);
        
		String viewType = listForm.getViewName();
		
        String isViewChanged = request.getParameter("ViewChanged");
		
		// fall back to a viewName parameter in the raw query string
		if( viewType == null ) {
			// Each '&'-separated pair that starts with viewName is split on '=' and its value
			// URL-decoded as UTF-8; if several match, the last one wins. For example
			// "a=1&viewName=My%20Tasks" yields "My Tasks".
			String param = request.getQueryString();                             
			if( param != null ) {  
				String[] params =  request.getQueryString().split("&");     
				for(String param1 : params)   { 
					if(param1.startsWith("viewName")) { 
						viewType = URLDecoder.decode( ( param1.split("=") )[1], "UTF-8"); 
					}
				}   
			}
		}
		
		if( viewType == null ) {
			viewType = sdUtil.getUserPreference(request,"ACTIVITY_VIEWNAME"); 
		}
		
		if( "true".equals( isViewChanged ) ) {
			sdUtil.setUserPreference(request, "ACTIVITY_VIEWNAME",viewType);     
		}
		
		TreeMap<String, String> views = actUtil.getAllActivityStatus(request);
        request.setAttribute("defaultViews", views); 
		
		 // The default applies only when activityMiddleHeader is absent, because that parameter
		 // can pick the view on its own in the branches further down.
		 if(viewType == null && forActivityMiddleHeader==null) {
			 viewType = "Tasks_Today";                     
		 }
		 
		 // Set here so the early delete, view and edit forwards see the provisional name; it is
		 // set again after the name is normalised below.
		 request.setAttribute("viewName", viewType);
		
        if(("delAct").equals(action)) {
            String isTask = request.getParameter("isTask");
            String ids = request.getParameter("ids");
            // ids is a comma-separated list and each piece is parsed as a Long, so a non-numeric
            // entry throws NumberFormatException before any query runs.
            String actIds[] = ids.split(",");   
			
			int len = actIds.length;
			ArrayList<Long> actIdList = new ArrayList<Long>();
			for( int i = 0; i < len; i++ ) {
				actIdList.add(new Long(actIds[i]));                          
			}
                    
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("ActivityDefinition")) ;
			// A left join keeps activities that have no ActivityRI row, so they still come back as
			// deletable.
			Join join = new Join("ActivityDefinition", "ActivityRI",new String[]{"ACTIVITYID"},new String[]{"ACTIVITYID"},Join.LEFT_JOIN);
			sqi.addJoin(join);   
			Criteria crit = new Criteria(Column.getColumn("ActivityDefinition", "ACTIVITYID"), actIdList.toArray(), QueryConstants.IN);
			
			// only activities created by (or, for tasks, owned by) the current user may be deleted
			if(("1").equals(isTask) ) {
				Criteria visCrit = new Criteria( Column.getColumn("ActivityDefinition", "CREATEDBY"), userId, QueryConstants.EQUAL );
				visCrit  = visCrit.or(new Criteria( Column.getColumn("TaskDefinition", "OWNERID"), userId, QueryConstants.EQUAL ));
				crit = crit.and(visCrit);
				
				join = new Join("ActivityDefinition", "TaskDefinition",new String[]{"ACTIVITYID"},new String[]{"TASKID"},Join.INNER_JOIN);
				sqi.addJoin(join);
				
				sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "ACTIVITYID"));
				sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "CREATEDBY"));
				sqi.addSelectColumn(Column.getColumn("TaskDefinition", "TASKID"));
				sqi.addSelectColumn(Column.getColumn("TaskDefinition", "OWNERID"));
			} else {                             
				Criteria visCrit = new Criteria( Column.getColumn("ActivityDefinition", "CREATEDBY"), userId, QueryConstants.EQUAL );
				crit = crit.and(visCrit);
				sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "ACTIVITYID"));
			}
			
			sqi.addSelectColumn(Column.getColumn("ActivityRI", "ACTIVITYID"));
			sqi.addSelectColumn(Column.getColumn("ActivityRI", "ITEMID"));
			sqi.setCriteria(crit);
			
			DataObject dobj = DataAccess.get(sqi); 
			
			ArrayList<Long> itemIdList =  new ArrayList<Long>();
			
            // Item ids from the linked ActivityRI rows are collected so their RecentItems entries
            // can be removed.
            Iterator<?> itr = dobj.getRows("ActivityRI");
            while( itr.hasNext() ) {
				Row actRIRow = (Row)itr.next();
				Long itemId = (Long)actRIRow.get("ITEMID");
				itemIdList.add(itemId);
			}
			
			ArrayList<Long> permittedActIdList =  new ArrayList<Long>();
			// permittedActIdList is the filtered subset, and every later delete uses it rather
			// than the raw posted ids.
			Iterator<?> it = dobj.getRows("ActivityDefinition");
			while( it.hasNext() ) {
				Row actRow = (Row)it.next();
				Long actId = (Long)actRow.get("ACTIVITYID");
				permittedActIdList.add(actId);
			}     

			// This delete runs before the transaction begins, so a later rollback does not restore
			// these RecentItems rows.
			if( !itemIdList.isEmpty() ) {
				Criteria recentItemCrit = new Criteria(Column.getColumn("RecentItems", "ITEMID"), itemIdList.toArray(),QueryConstants.IN);
				resourceUtil.getPersistenceRemote().delete(recentItemCrit);
			}
             
			// Reminder rows are read before the transaction and passed to deleteActReminderThread
			// once it is open.
			Criteria reminderCrit = new Criteria(Column.getColumn("ActivityReminderTask", "ACTIVITYID"), permittedActIdList.toArray(),QueryConstants.IN);  
			SelectQueryImpl sql = new SelectQueryImpl( new Table("ActivityReminderTask") );   
			sql.addSelectColumn(Column.getColumn("ActivityReminderTask", "ACTREMIND_TASKID"));
			sql.addSelectColumn(Column.getColumn("ActivityReminderTask", "ACTIVITYID"));
		    sql.addSelectColumn(Column.getColumn("ActivityReminderTask", "USERID"));  
			sql.setCriteria(reminderCrit);
			DataObject actReminderDObj = resourceUtil.getPersistenceRemote().get(sql)  ;

			
			try {                    
				// Reminder threads, rec threads and definitions are removed inside one user
				// transaction; on any exception it is rolled back and the exception rethrown, so
				// no forward is returned.
				resourceUtil.getUserTransaction().begin();     
				actUtil.deleteActReminderThread(actReminderDObj);  
				
				Criteria recCrit = new Criteria(Column.getColumn("Rec_Info", "ACTIVITYID"), permittedActIdList.toArray(),QueryConstants.IN) ;    
				sql = new SelectQueryImpl( new Table("Rec_Info") );    
				sql.addSelectColumn(Column.getColumn("Rec_Info", "ACTIVITYID"));    
				sql.setCriteria(recCrit);    
				DataObject actRecDObj = resourceUtil.getPersistenceRemote().get(sql);        
				actUtil.deleteActRecThread(actRecDObj);               

				// crit is rebuilt as a plain id filter because the permitted list already reflects
				// the visibility check.
				crit = new Criteria(Column.getColumn("ActivityDefinition", "ACTIVITYID"), permittedActIdList.toArray(),QueryConstants.IN);
				resourceUtil.getPersistenceRemote().delete(crit);                         
                                
				resourceUtil.getUserTransaction().commit();  
				} catch( Exception e ) {   
					logger.log( Level.SEVERE, "Exception while deleting threads for task  {0}", e );

					ServiceDeskUtil.rollback("Exception while rolling back transaction, Delete activity task thread. ");
					throw e;
				} 
			
			// Which refresh page is used depends on isTask, not on the view name.
			if( ("1").equals(isTask) ) {   
				return mapping.findForward("refreshTaskList");
			}
			
			return mapping.findForward("refreshEventList");             

		} else if( "viewTask".equals(action) || "viewTask".equals(mode) ) {
			return mapping.findForward("viewTask"); 
		} else if(("editTask").equals(action) ) {                                    
			return mapping.findForward("editTask"); 	 
		} else if(("viewEvent").equals(action) ) {
			return mapping.findForward("viewEvent"); 
		} else if(("editEvent").equals(action) ) {                              
			return mapping.findForward("editEvent"); 
		} else if( "responseForEvent".equals(action) ) {  
			return mapping.findForward("responseToInvitationForEvent");   
		}
		
        // The task list is the default forward; only the event branches switch to eventListView. A
        // view name that matches no branch keeps an empty header and the task list.
        String fwdStr = "taskListView"; 
		String listViewBigHeader = "";
		
        // Each branch matches either the resolved view or activityMiddleHeader and rewrites
        // viewType to the branch's name. Only this branch also sets viewHeader.
        if( ("Tasks_Today").equals(viewType) || ("Tasks_Today").equals(forActivityMiddleHeader) ) {
            viewType = "Tasks_Today";                        
			listViewBigHeader = resourceUtil.getResourceBundle(request).getString("scp.activity.task.tasksToday");
			request.setAttribute("viewHeader",resourceUtil.getResourceBundle(request).getString("scp.activity.task.tasksToday"));  
		} else if( ("Pending_Tasks").equals(viewType) || ("Pending_Tasks").equals(forActivityMiddleHeader) ) {
            viewType = "Pending_Tasks";     
			listViewBigHeader = resourceUtil.getResourceBundle(request).getString("scp.activity.task.pendingTasks");  
		}  else if( ("Over_Due_Tasks").equals(viewType) || ("Over_Due_Tasks").equals(forActivityMiddleHeader) ) {
			viewType = "Over_Due_Tasks";                        
			listViewBigHeader = resourceUtil.getResourceBundle(request).getString("scp.activity.task.overDueTasks"); 
		} else if( ("All_Completed_Tasks").equals(viewType) || ("All_Completed_Tasks").equals(forActivityMiddleHeader) ) {
			viewType = "All_Completed_Tasks";
			listViewBigHeader = resourceUtil.getResourceBundle(request).getString("scp.activity.task.completedTasks");    
		} else if( ("All_Tasks").equals(viewType) || ("All_Tasks").equals(forActivityMiddleHeader) ) {  
			viewType = "All_Tasks";
			listViewBigHeader = resourceUtil.getResourceBundle(request).getString("sdp.tasks.globle.AllTasks"); 
		} else if( ("My_Tasks").equals(viewType) || ("My_Tasks").equals(forActivityMiddleHeader) || ("GROUPOPT1").equals(viewType) ) {
			// The name stored here is "My Tasks" with a space, so pages reading viewName get that
			// spelling rather than My_Tasks.
			viewType = "My Tasks";
			listViewBigHeader = resourceUtil.getResourceBundle(request).getString("sdp.home.mytasks.label");                      
		} else if( ("All_Events").equals(viewType) || ("All_Events").equals(forActivityMiddleHeader) ) {
			viewType = "All_Events";  
			listViewBigHeader = resourceUtil.getResourceBundle(request).getString("sdp.events.allevents"); 
			fwdStr = "eventListView";   
		} else if( ("My_Events").equals(viewType) || ("My_Events").equals(forActivityMiddleHeader) || ("GROUPOPT2").equals(viewType) ) {
			viewType = "My_Events"; 
			listViewBigHeader = resourceUtil.getResourceBundle(request).getString("sdp.events.myevents"); 
			fwdStr = "eventListView"; 
		} else if( ("Events_Today").equals(viewType) || ("Events_Today").equals(forActivityMiddleHeader) ) {
			viewType = "Events_Today";  
			listViewBigHeader = resourceUtil.getResourceBundle(request).getString("scp.activity.event.eventsToday"); 
			fwdStr = "eventListView"; 
		} else if( ("Upcomming_Events").equals(viewType) || ("Upcomming_Events").equals(forActivityMiddleHeader) ) {
			viewType = "Upcomming_Events"; 
			listViewBigHeader = resourceUtil.getResourceBundle(request).getString("scp.activity.event.upcomingEvents");  
			fwdStr = "eventListView";  
		}
		
		// Overwrites the provisional value set earlier with the name chosen by the branches above.
		request.setAttribute("viewName", viewType);
	
		// The JSON carries the big header and, when the user lacks DeleteActivities or
		// CreateActivities, a "hide" value under "!topDel" or "!topAdd"; a key is absent when the
		// user has that permission.
		JSONObject json = new JSONObject();
		json.put("actBigHdr", listViewBigHeader);  
		
		if(!SDAuthorizationUtil.getInstance().isUserPermitted(request,"DeleteActivities")) {
			json.put("!topDel","hide");      
		}
		if(!SDAuthorizationUtil.getInstance().isUserPermitted(request,"CreateActivities")) {
			json.put("!topAdd","hide");   
		}
		
		request.setAttribute("ActJson", json);
		return mapping.findForward(fwdStr);      
    }
}
