package com.calvodex.supportcenter.activity.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ActivityUtil
{
    // Returns the next occurrence at or after now and stores the remaining occurrence count as "RecLength".
    public Long getFutureTime4Schedule(HashMap map) throws Exception
    {
        // "StartDate" must hold a Long. It is unboxed only if no listed date qualifies, and the
        // search below overwrites this map entry as it advances.
        Long startTime =(Long) map.get("StartDate");
        Long sysDate = System.currentTimeMillis();
        String scheduleDates = getStartTimeListForRecAct(map);
        if("".equals(scheduleDates))
            return null;
        // The first entry is dropped before the scan but still counted in RecLength through the
        // +1. For "100,200,300" the array is [200,300] and RecLength starts at 3. With no comma,
        // indexOf gives -1 and the whole string is kept.
        scheduleDates = scheduleDates.substring(scheduleDates.indexOf(",")+1);
        String scheduleDateArr[] = scheduleDates.split(",");
        // This is the default count when no later entry qualifies. The loop lowers it by one for
        // each past entry it skips.
        map.put("RecLength", scheduleDateArr.length+1);
        int count =0;
        for(String scheduleDateArr1 : scheduleDateArr)
        {
            // Every entry must parse as a long, or this throws NumberFormatException.
            Long date =new Long(scheduleDateArr1);
            if (date>=sysDate)
            {
                // With [200,300] and now = 250, 200 is skipped (count 1), so 300 is returned and
                // RecLength becomes 3 - 1 = 2.
                map.put("RecLength", scheduleDateArr.length+1-count);
                return date;
            }
            count++;
        }
        // Every listed date is past, so the series is stepped forward one occurrence at a time.
        // The second entry of a list computed from the current start becomes the next start, until
        // the start reaches now. If StartDate is already at or after now, the loop is skipped.
        while(startTime<sysDate)
        {
            map.put("StartDate",startTime);
            String scheduluStartDates = getStartTimeListForRecAct(map);
            String scheduleStartDateArr[] = scheduluStartDates.split(",");
            // A single-entry list has no later occurrence to step to, so no future time exists.
            if(scheduleStartDateArr.length>1)
                startTime =new Long(scheduleStartDateArr[1]);
            else
                return null;
        }
        // Recomputes the list from the first start at or after now and returns its first entry.
        // RecLength keeps the value set before the scan.
        map.put("StartDate", startTime);
        String scheduluStartDates = getStartTimeListForRecAct(map);
        String scheduleStartDateArr[] = scheduluStartDates.split(",");
        startTime = new Long(scheduleStartDateArr[0]);
        return startTime;
    }

    public DataObject getActivityStatusDataObject(Criteria crit) throws Exception
    {
        List tableNames =new ArrayList();
        tableNames.add("ActivityStatus");
        // A missing or empty cached object counts as a miss, so the whole table is read and cached
        // again. An empty ActivityStatus table is therefore re-read on every call.
        DataObject dobj = (DataObject)CacheManager.getCacheRepository().getFromCache("ACTIVITY_STATUS_DO", tableNames, true);
        if (dobj == null || dobj.isEmpty()) 
        {
            dobj = DataAccess.get("ActivityStatus", (Criteria) null);
            CacheManager.getCacheRepository().addToCache("ACTIVITY_STATUS_DO", dobj, tableNames);
        }
        return dobj;
    }

    public DataObject getActivityPriorityDataObject(Criteria crit) throws Exception
    {
        List tableNames =new ArrayList();
        tableNames.add("ActivityPriority");
        // Same miss rule as for ActivityStatus: an empty cached object forces a fresh read of the
        // whole table.
        DataObject dobj = (DataObject)CacheManager.getCacheRepository().getFromCache("ACTIVITY_PRIORITY_DO", tableNames, true);
        if (dobj == null || dobj.isEmpty()) 
        {
            dobj = DataAccess.get("ActivityPriority", (Criteria) null);
            CacheManager.getCacheRepository().addToCache("ACTIVITY_PRIORITY_DO", dobj, tableNames);
        }
        return dobj;
    }

    /**
     * Maps the module name to its link table and key column. Any other module, including null,
     * returns an empty list without querying.
     */
    public ArrayList<Long> getAssociatedActIdList(String module, Long[] ids) throws Exception{
        String table =null;
        String colName = null;
        if("request".equals(module))
        {
            table ="WorkOrder_Activity";
            colName = "WORKORDERID";
        }
        else if("account".equals(module))
        {
            table ="Customer_Activity";
            colName = "CUSTOMER_ID";
        }
        else if("contract".equals(module))
        {
            table ="ServiceCTR_Activity";
            colName = "CONTRACTID";
        }
        else if("contact".equals(module))
        {
            table ="User_Activity";
            colName = "USERID";
        }
        ArrayList<Long> actIdList = new ArrayList<Long>();
        if(table != null)
        {
            // Rows are collected as found, so an activity linked to several of the ids appears
            // more than once.
            Criteria crit = new Criteria(Column.getColumn(table, colName), ids, QueryConstants.IN);
            DataObject associatedActDobj = DataAccess.get(table, crit);
            Iterator itr = associatedActDobj.getRows(table);
            while(itr.hasNext())
            {
                Row associatedActRow = (Row) itr.next();
                Long actId = (Long) associatedActRow.get("ACTIVITYID");
                actIdList.add(actId);
            }            
        }

        return actIdList;
    }

    /**
     * Activity definitions go first. delAssociatedScheduleAct then removes their schedules and
     * Rec_Info rows and clears PARENT_ID.
     */
    public void delAssociatedAct(ArrayList<Long> actIds) throws Exception{
        Criteria crit = new Criteria(Column.getColumn("ActivityDefinition", "ACTIVITYID"), actIds.toArray(), QueryConstants.IN);
        DataAccess.delete(crit);
        delAssociatedScheduleAct(actIds);
    }

    public void delAssociatedScheduleAct(ArrayList<Long> actIds) throws Exception{

        ArrayList<String> scheduleNameList = new ArrayList<String>();
        ArrayList<String> reminderScheduleNameList = new ArrayList<String>();
        for(Long actId : actIds)
        {
            // Each activity has one schedule named "Act_<id>", e.g. "Act_42", plus reminder
            // schedules whose names begin with "Act_Reminder_<id>_".
            scheduleNameList.add("Act_"+actId);
            reminderScheduleNameList.add("Act_Reminder_"+actId+"_*");
        }

        Criteria crit = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleNameList.toArray(), QueryConstants.IN);
        for(String reminderScheduleName : reminderScheduleNameList)
        {
            // Reminder names vary after the id, so each is matched by pattern and ORed onto the
            // exact-name criteria. One delete then removes main and reminder schedules together.
            Criteria remCrit = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), reminderScheduleName, QueryConstants.LIKE);
            crit = crit.or(remCrit);
        }

        DataAccess.delete(crit);

        crit = new Criteria(Column.getColumn("Rec_Info", "ACTIVITYID"),actIds.toArray(), QueryConstants.IN);
        DataAccess.delete(crit);

        crit = new Criteria(Column.getColumn("ActivityDefinition", "ACTIVITYID"),actIds.toArray(), QueryConstants.IN);
        DataObject dobj = DataAccess.get("ActivityDefinition",crit);
        Iterator itr=dobj.getRows("ActivityDefinition");
        while(itr.hasNext())
        {
            Row row = (Row)itr.next();
            // Detaches each listed activity from its parent. All changed rows are written back in
            // a single update.
            row.set("PARENT_ID", null);
            dobj.updateRow(row);
        }
        DataAccess.update(dobj);
    }

    /**
     * The caller's criteria may refer to any joined table or to the aliases actCR, taskOwner and
     * CommentBy.
     */
    public SelectQueryImpl getTaskSelectQuery(Criteria criteria)
    {
        SelectQueryImpl sqi = new SelectQueryImpl(new Table("ActivityDefinition"));
        // Inner join: an activity without a TaskDefinition row is not returned. The ActivityStatus
        // and owner joins below filter the same way.
        Join join = new Join("ActivityDefinition","TaskDefinition",new String[]{"ACTIVITYID"},new String[]{"TASKID"},Join.INNER_JOIN);
        sqi.addJoin(join);
        join = new Join("TaskDefinition","ActivityStatus",new String[]{"STATUSID"},new String[]{"STATUSID"},Join.INNER_JOIN);
        sqi.addJoin(join);
        // Left join, so tasks without a priority are still returned.
        join = new Join("TaskDefinition","ActivityPriority",new String[]{"PRIORITYID"},new String[]{"PRIORITYID"},Join.LEFT_JOIN);
        sqi.addJoin(join);
        // AaaUser is joined several times, so each role gets its own alias. The unaliased AaaUser
        // columns selected last belong to the User_Activity join.
        join = new Join("ActivityDefinition","AaaUser",new String[]{"CREATEDBY"},new String[]{"USER_ID"},"ActivityDefinition","actCR",Join.LEFT_JOIN);
        sqi.addJoin(join);
        join = new Join("TaskDefinition","AaaUser",new String[]{"OWNERID"},new String[]{"USER_ID"},"TaskDefinition","taskOwner",Join.INNER_JOIN);
        sqi.addJoin(join);
        join = new Join("ActivityDefinition","Rec_Info",new String[]{"ACTIVITYID"},new String[]{"ACTIVITYID"},Join.LEFT_JOIN);
        sqi.addJoin(join);
        // Comments, reminders and link tables are left joined one-to-many. One task can come back
        // as several rows, one per combination of comment, reminder and link.
        join = new Join("ActivityDefinition","ActivityComments",new String[]{"ACTIVITYID"},new String[]{"ACTIVITYID"},Join.LEFT_JOIN);
        sqi.addJoin(join);
        join = new Join("ActivityComments","AaaUser",new String[]{"USERID"},new String[]{"USER_ID"},"ActivityComments","CommentBy",Join.LEFT_JOIN);
        sqi.addJoin(join);
        join = new Join("ActivityDefinition","ActivityReminderTask",new String[]{"ACTIVITYID"},new String[]{"ACTIVITYID"},Join.LEFT_JOIN);
        sqi.addJoin(join);
        join = new Join("ActivityDefinition","WorkOrder_Activity",new String[]{"ACTIVITYID"},new String[]{"ACTIVITYID"},Join.LEFT_JOIN);
        sqi.addJoin(join);
        join = new Join("ActivityDefinition","Customer_Activity",new String[]{"ACTIVITYID"},new String[]{"ACTIVITYID"},Join.LEFT_JOIN);
        sqi.addJoin(join);
        join = new Join("ActivityDefinition","ServiceCTR_Activity",new String[]{"ACTIVITYID"},new String[]{"ACTIVITYID"},Join.LEFT_JOIN);
        sqi.addJoin(join);
        join = new Join("ActivityDefinition","User_Activity",new String[]{"ACTIVITYID"},new String[]{"ACTIVITYID"},Join.LEFT_JOIN);
        sqi.addJoin(join);
        join = new Join("WorkOrder_Activity","WorkOrder",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},Join.LEFT_JOIN);
        sqi.addJoin(join);
        join = new Join("ServiceCTR_Activity","ServiceCTR",new String[]{"CONTRACTID"},new String[]{"CONTRACTID"},Join.LEFT_JOIN);
        sqi.addJoin(join);
        join = new Join("Customer_Activity","AaaOrganization",new String[]{"CUSTOMER_ID"},new String[]{"ORG_ID"},Join.LEFT_JOIN);
        sqi.addJoin(join);
        join = new Join("User_Activity","AaaUser",new String[]{"USERID"},new String[]{"USER_ID"},Join.LEFT_JOIN);
        sqi.addJoin(join);
        sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "ACTIVITYID"));
        sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "TITLE"));
        sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "CREATEDBY"));
        sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "CREATEDTIME"));
        sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "DESCRIPTION"));
        sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "ISTASK"));
        sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "PARENT_ID"));
        sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "ASSOCIATED_KEY"));
        sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "DEPARTMENTID"));
        sqi.addSelectColumn(Column.getColumn("TaskDefinition", "TASKID"));
        sqi.addSelectColumn(Column.getColumn("TaskDefinition", "DUEBYTIME"));
        sqi.addSelectColumn(Column.getColumn("TaskDefinition", "OWNERID"));
        sqi.addSelectColumn(Column.getColumn("TaskDefinition", "PRIORITYID"));
        sqi.addSelectColumn(Column.getColumn("TaskDefinition", "STARTTIME"));
        sqi.addSelectColumn(Column.getColumn("TaskDefinition", "STATUSID"));
        sqi.addSelectColumn(Column.getColumn("ActivityStatus", "STATUSNAME"));
        sqi.addSelectColumn(Column.getColumn("ActivityStatus", "STATUSID"));
        sqi.addSelectColumn(Column.getColumn("ActivityPriority", "PRIORITYID"));
        sqi.addSelectColumn(Column.getColumn("ActivityPriority", "PRIORITYNAME"));
        sqi.addSelectColumn(Column.getColumn("Rec_Info", "*"));
        sqi.addSelectColumn(Column.getColumn("actCR", "USER_ID"));
        sqi.addSelectColumn(Column.getColumn("actCR", "FIRST_NAME"));
        sqi.addSelectColumn(Column.getColumn("taskOwner", "USER_ID"));
        sqi.addSelectColumn(Column.getColumn("taskOwner", "FIRST_NAME"));
        sqi.addSelectColumn(Column.getColumn("ActivityComments", "*"));
        sqi.addSelectColumn(Column.getColumn("CommentBy", "USER_ID"));
        sqi.addSelectColumn(Column.getColumn("CommentBy", "FIRST_NAME"));
        sqi.addSelectColumn(Column.getColumn("ActivityReminderTask", "ACTREMIND_TASKID"));
        sqi.addSelectColumn(Column.getColumn("ActivityReminderTask", "ACTIVITYID"));
        sqi.addSelectColumn(Column.getColumn("ActivityReminderTask", "REMINDON"));
        sqi.addSelectColumn(Column.getColumn("ActivityReminderTask", "EMAIL"));
        sqi.addSelectColumn(Column.getColumn("ActivityReminderTask", "SMS"));
        sqi.addSelectColumn(Column.getColumn("ActivityReminderTask", "USERID"));
        sqi.addSelectColumn(Column.getColumn("ActivityReminderTask", "INSTANCE_ID"));
        sqi.addSelectColumn(Column.getColumn("WorkOrder_Activity", "*"));
        sqi.addSelectColumn(Column.getColumn("Customer_Activity", "*"));
        sqi.addSelectColumn(Column.getColumn("ServiceCTR_Activity", "*"));
        sqi.addSelectColumn(Column.getColumn("User_Activity", "*"));
        sqi.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        sqi.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
        sqi.addSelectColumn(Column.getColumn("AaaOrganization", "ORG_ID"));
        sqi.addSelectColumn(Column.getColumn("AaaOrganization", "NAME"));
        sqi.addSelectColumn(Column.getColumn("ServiceCTR", "CONTRACTID"));
        sqi.addSelectColumn(Column.getColumn("ServiceCTR", "CONTRACTNAME"));
        sqi.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sqi.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        sqi.setCriteria(criteria);
        return sqi;
    }

    /**
     * The caller's criteria may refer to any joined table or to the aliases ResponseBy and actCR.
     */
    public SelectQueryImpl getEventSelectQuery(Criteria criteria)
    {
        SelectQueryImpl sqi = new SelectQueryImpl(new Table("ActivityDefinition"));
        Join join;
        join = new Join("ActivityDefinition","EventDefinition",new String[]{"ACTIVITYID"},new String[]{"EVENT_ID"},Join.INNER_JOIN);
        sqi.addJoin(join);
        // Inner joins: an event with no Event_Participants row, or whose participant has no
        // AaaUser row, is not returned. An event with several participants yields one row per
        // participant.
        join = new Join("EventDefinition","Event_Participants",new String[]{"EVENT_ID"},new String[]{"EVENT_ID"},Join.INNER_JOIN);
        sqi.addJoin(join);
        join = new Join("Event_Participants","AaaUser",new String[]{"USERID"},new String[]{"USER_ID"},"Event_Participants","ResponseBy",Join.INNER_JOIN);
        sqi.addJoin(join);
        join = new Join("ActivityDefinition","AaaUser",new String[]{"CREATEDBY"},new String[]{"USER_ID"},"ActivityDefinition","actCR",Join.LEFT_JOIN);
        sqi.addJoin(join);
        join = new Join("ActivityDefinition","Rec_Info",new String[]{"ACTIVITYID"},new String[]{"ACTIVITYID"},Join.LEFT_JOIN);
        sqi.addJoin(join);
        join = new Join("ActivityDefinition","ActivityReminderTask",new String[]{"ACTIVITYID"},new String[]{"ACTIVITYID"},Join.LEFT_JOIN);
        sqi.addJoin(join);
        join = new Join("ActivityDefinition","WorkOrder_Activity",new String[]{"ACTIVITYID"},new String[]{"ACTIVITYID"},Join.LEFT_JOIN);
        sqi.addJoin(join);
        join = new Join("ActivityDefinition","Customer_Activity",new String[]{"ACTIVITYID"},new String[]{"ACTIVITYID"},Join.LEFT_JOIN);
        sqi.addJoin(join);
        join = new Join("ActivityDefinition","ServiceCTR_Activity",new String[]{"ACTIVITYID"},new String[]{"ACTIVITYID"},Join.LEFT_JOIN);
        sqi.addJoin(join);
        join = new Join("ActivityDefinition","User_Activity",new String[]{"ACTIVITYID"},new String[]{"ACTIVITYID"},Join.LEFT_JOIN);
        sqi.addJoin(join);
        join = new Join("WorkOrder_Activity","WorkOrder",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},Join.LEFT_JOIN);
        sqi.addJoin(join);
        join = new Join("ServiceCTR_Activity","ServiceCTR",new String[]{"CONTRACTID"},new String[]{"CONTRACTID"},Join.LEFT_JOIN);
        sqi.addJoin(join);
        join = new Join("Customer_Activity","AaaOrganization",new String[]{"CUSTOMER_ID"},new String[]{"ORG_ID"},Join.LEFT_JOIN);
        sqi.addJoin(join);
        // This unaliased AaaUser is the contact linked through User_Activity. Its USER_ID and
        // FIRST_NAME are the AaaUser columns selected at the end.
        join = new Join("User_Activity","AaaUser",new String[]{"USERID"},new String[]{"USER_ID"},Join.LEFT_JOIN);
        sqi.addJoin(join);
        sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "ACTIVITYID"));
        sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "TITLE"));
        sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "CREATEDBY"));
        sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "CREATEDTIME"));
        sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "DESCRIPTION"));
        sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "ISTASK"));
        sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "PARENT_ID"));
        sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "ASSOCIATED_KEY"));
        sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "DEPARTMENTID"));
        sqi.addSelectColumn(Column.getColumn("EventDefinition", "EVENT_ID"));
        sqi.addSelectColumn(Column.getColumn("EventDefinition", "ALLDAYEVENT"));
        sqi.addSelectColumn(Column.getColumn("EventDefinition", "STARTTIME"));
        sqi.addSelectColumn(Column.getColumn("EventDefinition", "ENDTIME"));
        sqi.addSelectColumn(Column.getColumn("EventDefinition", "LOCATION"));
        sqi.addSelectColumn(Column.getColumn("EventDefinition", "NOTIFYINVITEES"));
        sqi.addSelectColumn(Column.getColumn("EventDefinition", "UPDATEINVITEERES"));
        sqi.addSelectColumn(Column.getColumn("EventDefinition", "UPDATEINVITEERES"));
        sqi.addSelectColumn(Column.getColumn("EventDefinition", "PRIVACY"));
        sqi.addSelectColumn(Column.getColumn("Event_Participants", "*"));
        sqi.addSelectColumn(Column.getColumn("ResponseBy", "USER_ID"));
        sqi.addSelectColumn(Column.getColumn("ResponseBy", "FIRST_NAME"));
        sqi.addSelectColumn(Column.getColumn("actCR", "USER_ID"));
        sqi.addSelectColumn(Column.getColumn("actCR", "FIRST_NAME"));
        sqi.addSelectColumn(Column.getColumn("Rec_Info", "*"));
        sqi.addSelectColumn(Column.getColumn("ActivityReminderTask", "ACTREMIND_TASKID"));
        sqi.addSelectColumn(Column.getColumn("ActivityReminderTask", "ACTIVITYID"));
        sqi.addSelectColumn(Column.getColumn("ActivityReminderTask", "REMINDON"));
        sqi.addSelectColumn(Column.getColumn("ActivityReminderTask", "USERID"));
        sqi.addSelectColumn(Column.getColumn("ActivityReminderTask", "EMAIL"));
        sqi.addSelectColumn(Column.getColumn("ActivityReminderTask", "SMS"));
        sqi.addSelectColumn(Column.getColumn("ActivityReminderTask", "INSTANCE_ID"));
        sqi.addSelectColumn(Column.getColumn("WorkOrder_Activity", "*"));
        sqi.addSelectColumn(Column.getColumn("Customer_Activity", "*"));
        sqi.addSelectColumn(Column.getColumn("ServiceCTR_Activity", "*"));
        sqi.addSelectColumn(Column.getColumn("User_Activity", "*"));
        sqi.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        sqi.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
        sqi.addSelectColumn(Column.getColumn("AaaOrganization", "ORG_ID"));
        sqi.addSelectColumn(Column.getColumn("AaaOrganization", "NAME"));
        sqi.addSelectColumn(Column.getColumn("ServiceCTR", "CONTRACTID"));
        sqi.addSelectColumn(Column.getColumn("ServiceCTR", "CONTRACTNAME"));
        sqi.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sqi.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        sqi.setCriteria(criteria);
        return sqi;
    }
}
