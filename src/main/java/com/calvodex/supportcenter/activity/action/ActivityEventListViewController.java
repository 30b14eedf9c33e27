/*
 * Builds the database query behind a list of calendar events. The framework calls
 * fetchAndCacheSelectQuery, which works out which named view is wanted from the request or the
 * view's saved state. getSelectQuery turns that view name into a filter and adds two conditions to
 * it: the event must be public or include the user as a participant, and it must belong to the
 * user's department. getActivitySelectQuery joins the activity, event, participant, creator and
 * link tables and selects the columns under the aliases the list's cell transformer reads. The
 * rows are grouped and sorted newest first.
 */
package com.calvodex.supportcenter.activity.action;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ActivityEventListViewController extends TableRetrieverAction{
    private static Logger logger = Logger.getLogger(ActivityEventListViewController.class.getName());
    /**
     * Resolves the view name and returns the query for it. A forwarded search value takes priority
     * over any view name, and each source found is written back into the view's state so that
     * later requests for the same view keep it.
     */
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx)throws Exception{
    	HashMap values=new HashMap();
    	String forwardedFrom = (String) viewCtx.getRequest().getAttribute("forwardedFrom");
        if (forwardedFrom == null) 
        {   
        	// If the forward is not on this request, the value saved in state by an earlier
        	// request is used.
        	forwardedFrom = (String) viewCtx.getStateParameter("forwardedFrom");
        }
       else
       {
            viewCtx.setStateParameter("forwardedFrom", forwardedFrom);
       } 
       String dataFor;
       // The view name is looked up in order: request attribute, request parameter, then saved
       // state. If none is set it falls back to All_Events, so the status passed on from this
       // branch is never null.
       if(forwardedFrom==null) {
       	dataFor = (String) viewCtx.getRequest().getAttribute("viewName");
           if (dataFor == null) {
               dataFor = viewCtx.getRequest().getParameter("viewName"); 
               if (dataFor == null) {
                   dataFor = (String) viewCtx.getStateParameter("viewName");
               }
           }
           
           if (dataFor == null) {
           	dataFor = "All_Events";
               
           }
           viewCtx.setStateParameter("viewName", dataFor);
       }  
       
       else{
       	// The forwarded value is used directly as the status. A value that matches none of the
       	// named views in getSelectQuery adds no view filter, leaving only the visibility and
       	// department conditions.
       	dataFor=forwardedFrom;
       	values.put("SearchStr",forwardedFrom);
       }
    	HttpServletRequest request=viewCtx.getRequest();
    	Long deptID = ServiceDeskUtil.getInstance().getDepartmentID(request);
    	return getSelectQuery(dataFor,deptID,request);
    }

        public String getTitle(ViewContext vc) 
        {
            return SDDataManager.getInstance().getProductName(); 
        }
        
     /**
      * Maps a view name to a Criteria and wraps it in the joined query. A null status returns null
      * before any criteria are built. Unknown names leave critForView null rather than failing.
      */
     public SelectQuery getSelectQuery(String status,Long deptID,HttpServletRequest request)throws Exception
    	 {
        Criteria critForView=null;
        Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
    
     // Formatting with a fixed 00:00:00 time and parsing the text back truncates the current time
     // to local midnight. For example, 14:30 today becomes today at 00:00.
     DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd 00:00:00");
         Date date = new Date();
     String dateStr = dateFormat.format(date);
         date = dateFormat.parse(dateStr);
         Date date1 = new Date (new Long(date.getTime()).longValue());
         Long todaysDate=date1.getTime();
         Date current_date = new Date();
         // Adds 86,400,000 ms (24 × 60 × 60 × 1000), one day, to midnight to get the upper bound
         // of the Events_Today window.
         Long tomorrowDate=todaysDate+86400000L;
        
         if(status==null)
        {
    		return null;
           }
        
       else if("All_Events".equals(status))
        {
        // All_Events keeps only activities whose ISTASK flag is false.
        critForView= new Criteria(Column.getColumn("ActivityDefinition","ISTASK"),Boolean.FALSE,QueryConstants.EQUAL);
    	}
       
       else if("Upcomming_Events".equals(status))
        {
    	   // Upcomming_Events compares start times against the moment of this call, not against
    	   // midnight.
    	   Long currentTimeForUp_Event=(current_date.getTime()); 
    	   critForView= new Criteria(Column.getColumn("EventDefinition","STARTTIME"),currentTimeForUp_Event,QueryConstants.GREATER_THAN); 
     }
       else if("My_Events".equals(status))
        {
    	   Criteria critForViewCreatedBy = new Criteria(Column.getColumn("ActivityDefinition","CREATEDBY"),userID,QueryConstants.EQUAL);
           Criteria publicCrit=new Criteria(Column.getColumn("EventDefinition","PRIVACY"), "Public", QueryConstants.EQUAL);
           // My_Events matches events the user created or any public event. The later visibility
           // condition still applies on top of this.
           critForView=critForViewCreatedBy.or(publicCrit); 
    	  
           
       }
       
       else if("Events_Today".equals(status))
       {
    		
    	   // Events_Today matches three cases, all with inclusive bounds. An event may end inside
    	   // the day window, start inside it, or start at or before midnight and end at or after
    	   // the next midnight. A multi-day event covering the whole day is therefore included.
    	   Criteria crit1 = new Criteria(Column.getColumn("EventDefinition","ENDTIME"),todaysDate,QueryConstants.GREATER_EQUAL);
           Criteria crit2 = new Criteria(Column.getColumn("EventDefinition","ENDTIME"),tomorrowDate,QueryConstants.LESS_EQUAL);
           Criteria criteria1= crit1.and(crit2);
           Criteria crit3 = new Criteria(Column.getColumn("EventDefinition","STARTTIME"),todaysDate,QueryConstants.GREATER_EQUAL);
           Criteria crit4 = new Criteria(Column.getColumn("EventDefinition","STARTTIME"),tomorrowDate,QueryConstants.LESS_EQUAL);
           Criteria criteria2= crit3.and(crit4);
           Criteria crit5 = new Criteria(Column.getColumn("EventDefinition","STARTTIME"),todaysDate,QueryConstants.LESS_EQUAL);
           Criteria crit6 = new Criteria(Column.getColumn("EventDefinition","ENDTIME"),tomorrowDate,QueryConstants.GREATER_EQUAL);
           Criteria criteria3= crit5.and(crit6);
           Criteria criteria4= criteria1.or(criteria2);
           critForView = criteria4.or(criteria3);
       }
       
       
       // Visibility rule applied to every view: the event is public, or the logged-in user appears
       // in Event_Participants. This relies on the participant left join in
       // getActivitySelectQuery.
       Criteria critForPublic=new Criteria(Column.getColumn("EventDefinition","PRIVACY"), "Public", QueryConstants.EQUAL);
       Criteria critForPartIcipantTest=new Criteria(Column.getColumn("Event_Participants","USERID"),userID,QueryConstants.EQUAL);
       Criteria critForSelection=critForPublic.or(critForPartIcipantTest);
       Criteria c;
       // When no view filter was chosen, only the visibility rule is used, so the and() call is
       // never made on null.
       if(critForView!=null){
         c=critForView.and(critForSelection);
       }else{
         c=critForSelection;
       }
        Criteria critForDept = new Criteria(Column.getColumn("ActivityDefinition","DEPARTMENTID"),deptID,QueryConstants.EQUAL);
        // Department restriction is added last and applies to every view.
        c=c.and(critForDept);
       SelectQuery query=getActivitySelectQuery(c);
        return query;
    	}
    
    /**
     * Builds the joined, grouped and sorted query for a ready-made Criteria.
     */
    public SelectQuery getActivitySelectQuery(Criteria c) throws Exception{
    	SelectQueryImpl sqi=new SelectQueryImpl(new Table("ActivityDefinition"));
    	// Inner join: only activities that have an EventDefinition row with a matching EVENT_ID
    	// are listed.
    	Join join = new Join("ActivityDefinition","EventDefinition",new String[]{"ACTIVITYID"},new String[]{"EVENT_ID"},Join.INNER_JOIN); 
    	sqi.addJoin(join);
    	// Left join keeps events that have no participants. An event with several participants
    	// yields one row per participant before grouping.
    	join = new Join( "EventDefinition","Event_Participants",new String[]{"EVENT_ID"},new String[]{"EVENT_ID"},Join.LEFT_JOIN);
    	sqi.addJoin(join);
    	join = new Join("ActivityDefinition","SDUser",new String[]{"CREATEDBY"},new String[]{"USERID"},Join.LEFT_JOIN);
    	sqi.addJoin(join);
    	join = new Join("SDUser","AaaUser",new String[]{"USERID"},new String[]{"USER_ID"}, Join.LEFT_JOIN);
    	sqi.addJoin(join);
    	// The link tables are left-joined so that events with no link rows are kept, but none of
    	// their columns are selected.
    	join = new Join( "EventDefinition","WorkOrder_Activity",new String[]{"EVENT_ID"},new String[]{"ACTIVITYID"},Join.LEFT_JOIN);
    	sqi.addJoin(join);
    	join = new Join( "EventDefinition","Customer_Activity",new String[]{"EVENT_ID"},new String[]{"ACTIVITYID"},Join.LEFT_JOIN);
    	sqi.addJoin(join);
    	join = new Join( "EventDefinition","Contract_Activity",new String[]{"EVENT_ID"},new String[]{"ACTIVITYID"},Join.LEFT_JOIN);
    	sqi.addJoin(join);
    	join = new Join( "EventDefinition","User_Activity",new String[]{"EVENT_ID"},new String[]{"ACTIVITYID"},Join.LEFT_JOIN);
    	sqi.addJoin(join);
    	join = new Join( "EventDefinition","Rec_Info",new String[]{"EVENT_ID"},new String[]{"ACTIVITYID"},Join.LEFT_JOIN);
    	sqi.addJoin(join);
    	
    	List eventList= new ArrayList(15);
    	eventList.add(Column.getColumn("ActivityDefinition","ACTIVITYID"));
    	eventList.add(Column.getColumn("ActivityDefinition","TITLE"));
    	eventList.add(Column.getColumn("ActivityDefinition","ASSOCIATED_KEY"));
        eventList.add(Column.getColumn("ActivityDefinition","PARENT_ID"));
    	eventList.add(Column.getColumn("ActivityDefinition","CREATEDTIME"));
    	eventList.add(Column.getColumn("EventDefinition","EVENT_ID"));
    	eventList.add(Column.getColumn("EventDefinition","STARTTIME"));
    	eventList.add(Column.getColumn("EventDefinition","ENDTIME"));
    	eventList.add(Column.getColumn("EventDefinition","LOCATION"));
    	eventList.add(Column.getColumn("EventDefinition","PRIVACY"));
    	eventList.add(Column.getColumn("Event_Participants","EVENT_ID"));
    	eventList.add(Column.getColumn("Rec_Info","ACTIVITYID"));
    	eventList.add(Column.getColumn("SDUser","USERID"));
    	eventList.add(Column.getColumn("AaaUser","USER_ID"));
    	eventList.add(Column.getColumn("AaaUser","FIRST_NAME"));
    	
    	// Grouping on exactly the selected columns collapses the duplicate rows produced by the
    	// one-to-many joins into one row per distinct combination. The list must stay in step with
    	// the select columns added below.
    	GroupByClause indexDetailsGBC = new GroupByClause(eventList);
    	sqi.setGroupByClause(indexDetailsGBC);
    	// The aliases (ActivityId, Title, RelatedTo, IsRecurring, CreatedOn, StartDate, EndDate)
    	// are the property names ActivityEventListViewTransformer reads. Renaming one breaks the
    	// matching cell rendering.
    	Column colActId=Column.getColumn("ActivityDefinition","ACTIVITYID","ActivityId");
		Column colActTitle=Column.getColumn("ActivityDefinition","TITLE","Title");
		Column colActModule=Column.getColumn("ActivityDefinition","ASSOCIATED_KEY","RelatedTo");
		Column colActParent=Column.getColumn("ActivityDefinition","PARENT_ID","IsRecurring");
		Column colActCreatedTime=Column.getColumn("ActivityDefinition","CREATEDTIME","CreatedOn");
		Column colEventId=Column.getColumn("EventDefinition","EVENT_ID");
		Column colStartTime=Column.getColumn("EventDefinition","STARTTIME","StartDate");
		Column colEndDate=Column.getColumn("EventDefinition","ENDTIME","EndDate");
		Column colLocation=Column.getColumn("EventDefinition","LOCATION","Location");
		Column colPrivacy=Column.getColumn("EventDefinition","PRIVACY","Privacy");
		Column colEventPartId=Column.getColumn("Event_Participants","EVENT_ID");
		Column colRec_Id=Column.getColumn("Rec_Info","ACTIVITYID");
                Column colSdUserId=Column.getColumn("SDUser","USERID");
		Column colAaaUserName=Column.getColumn("AaaUser","FIRST_NAME");
                Column colAaaUserId=Column.getColumn("AaaUser","USER_ID");
                
              
		sqi.addSelectColumn(colActId);
		sqi.addSelectColumn(colActTitle);
		sqi.addSelectColumn(colActModule);
		sqi.addSelectColumn(colActParent);
		sqi.addSelectColumn(colActCreatedTime);
		// The second argument is false, so the sort is descending on the creation time: newest
		// activities first.
		sqi.addSortColumn(new SortColumn(colActCreatedTime,false));
		sqi.addSelectColumn(colEventId);
		sqi.addSelectColumn(colStartTime);
		sqi.addSelectColumn(colEndDate);
		sqi.addSelectColumn(colLocation);
		sqi.addSelectColumn(colPrivacy);
		sqi.addSelectColumn(colEventPartId);
		sqi.addSelectColumn(colRec_Id);
                sqi.addSelectColumn(colSdUserId);
                sqi.addSelectColumn(colAaaUserId);
                sqi.addSelectColumn(colAaaUserName);

    	sqi.setCriteria(c);
    	// The query returned by RelationalAPI.getModifiedQuery is what the view runs, cast back to
    	// SelectQueryImpl.
    	sqi = (SelectQueryImpl) RelationalAPI.getInstance().getModifiedQuery(sqi);
    	return sqi;
    	
    }
}
