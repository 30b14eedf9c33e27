package com.calvodex.supportcenter.activity.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.supportcenter.security.SecurityUtil;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

public class ActivityUtil {

    private static ActivityUtil activityUtil = null;
    private static ResourcesUtil resourceUtil = null;
    private static ServiceDeskUtil sdUtil = null;
    private static DBUtilities dbUtil = null;
    private static Logger logger = Logger.getLogger(ActivityUtil.class.getName());


    private ActivityUtil() throws Exception {
        sdUtil = ServiceDeskUtil.getInstance();
        resourceUtil = ResourcesUtil.getInstance();
        dbUtil = DBUtilities.getInstance();
    }


    public static synchronized ActivityUtil getInstance() throws Exception {
        if (activityUtil == null) {
            activityUtil = new ActivityUtil();
            sdUtil = ServiceDeskUtil.getInstance();
            resourceUtil = ResourcesUtil.getInstance();
            dbUtil = DBUtilities.getInstance();
        }
        return activityUtil;
    }


    public TreeMap<String, String> getAllActivityStatus(HttpServletRequest request) throws Exception {
        String utype = (String)request.getSession().getAttribute("userType");
        TreeMap<String, String> viewList = new TreeMap<>(new CompareImpl());
        SDResourceBundle bnd = new SDResourceBundle(request);

        // Only technicians get options, so any other user type receives an empty map. The GROUPOPT
        // keys hold the group labels; the final order is whatever CompareImpl gives.
        if("Technician".equals(utype)) {
            viewList.put("GROUPOPT1",bnd.getString("sdp.inventory.wsRtPanel.tasks"));
            viewList.put("All_Tasks",bnd.getString("sdp.tasks.globle.AllTasks"));
            viewList.put("Tasks_Today",bnd.getString("scp.activity.task.tasksToday"));
            viewList.put("Pending_Tasks",bnd.getString("scp.activity.task.pendingTasks"));
            viewList.put("Over_Due_Tasks",bnd.getString("scp.activity.task.overDueTasks"));
            viewList.put("All_Completed_Tasks",bnd.getString("scp.activity.task.completedTasks"));
            viewList.put("My_Tasks",bnd.getString("sdp.home.mytasks.label"));

            viewList.put("GROUPOPT2", bnd.getString("sdp.events.events"));
            viewList.put("All_Events",bnd.getString("sdp.events.allevents"));
            viewList.put("Events_Today", bnd.getString("scp.activity.event.eventsToday"));
            viewList.put("Upcomming_Events", bnd.getString("scp.activity.event.upcomingEvents"));
            viewList.put("My_Events",bnd.getString("sdp.events.myevents"));

        }
        logger.log(Level.FINE," getAllActivityStatus {0}",viewList );
        return viewList;
    }

    public String checkForSize(String str){
        // Pads to two characters: "" gives "00" and "7" gives "07". Longer strings are returned
        // unchanged.
        if(str.length() == 0){
            str = "00";
        }
        else if(str.length() == 1){
        	str = "0"+str;
        }
        return str;
    }
    
     public Long addReminderThread(Long scheduleTime,Long userId,Long actId) throws Exception
     {
         String timeZoneCode=ServiceDeskUtil.getUserTimeZone(userId);
         TimeZone userTZ = TimeZone.getTimeZone(timeZoneCode);
            long userOffsetVal = userTZ.getOffset(scheduleTime); 
         
            Calendar now = Calendar.getInstance();
            TimeZone serverTZ = now.getTimeZone();
            long serverOffsetVal = serverTZ.getOffset(scheduleTime);
            // Shift the instant from the user's zone to the server's zone: subtract the user's
            // offset, then add the server's. A user at UTC+5:30 (19800000 ms) with a UTC server
            // gets a value 5.5 hours earlier.
            scheduleTime = scheduleTime - userOffsetVal;
            scheduleTime = scheduleTime + serverOffsetVal;
         
        Properties prop = new Properties();

        String amPm = ServiceDeskUtil.getTimeAsString(userId, scheduleTime, "a","");
        prop.put("AMPM", amPm);

       String year = ServiceDeskUtil.getTimeAsString(userId, scheduleTime, "yyyy","");
        prop.put("YEAR", year);
        String mon = ServiceDeskUtil.getTimeAsString(userId, scheduleTime, "MM","");
        // The scheduler properties take a zero-based month, as Calendar does, so "03" becomes 2.
        long month= new Long(mon)-1;

        prop.put("MONTH", Long.toString(month));

        String day = ServiceDeskUtil.getTimeAsString(userId, scheduleTime, "dd","");
        prop.put("DATE", day);
        String scheduleHours = ServiceDeskUtil.getTimeAsString(userId, scheduleTime, "hh","");

	// Rebuild a 24-hour value from the "hh" text and the AM/PM marker; "PM" with "12" stays 12,
	// and "05" PM becomes 17.
	long hours;
        if("PM".equals(amPm))
        {
            if("12".equals(scheduleHours))
            {
                hours=12;
            }
            else{

                long hoursValue=new Long(scheduleHours);
                hoursValue+=12;
                hours=hoursValue;

            }
        }
        else
            {
                hours=new Long(scheduleHours);
            }
        prop.put("HOURS", Long.toString(hours));

        String minutes = ServiceDeskUtil.getTimeAsString(userId, scheduleTime, "mm","");

        prop.put("MINUTES", minutes);
        // One schedule name per activity and user, so each participant's reminder is scheduled
        // separately.
        String scheduleName = "Act_Reminder_" + actId + "_" + userId;

        DataObject schRem = scheduleEventOnce(scheduleName, "ActivityNotificationTemplate", prop);
        Row schRow = schRem.getRow("Task_Input");
        // The returned INSTANCE_ID is the key that deleteExistingReminder later reads back from
        // ActivityReminderTask.
        Long instanceId = (Long) schRow.get("INSTANCE_ID");

        return instanceId;

     }

     /* This Method deletes the existing schedule together with its composite sub-schedules */
    public static void deleteExistingCalendarSchedules(Long scheduleId) throws Exception {        
        Long l[];
        ArrayList<Long> list = new ArrayList<>();
        list.add(scheduleId);
        // Follow the Composit chain through SUB_SCHEDULE_ID1 until getScheduleIDs finds no row.
        // Both sub-IDs of each link are collected, but only the first one is followed.
        while ((l = getScheduleIDs(scheduleId)) != null) {
            list.add(l[0]);
            list.add(l[1]);
            scheduleId = l[0];
        }
        // All collected IDs go into one criteria, so a single delete removes the parent schedule
        // and its whole chain.
        Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), list.toArray(), 8);
        DataAccess.delete(c);
    }
    public static Long getScheduleID(String instanceId) throws Exception{
       Long scheduleId = null;
       Criteria cri = new Criteria(Column.getColumn("Task_Input", "INSTANCE_ID"), instanceId, 0);
       DataObject dObject = DataAccess.get("Task_Input", cri);
       // With several matching rows, the last one read wins. With none, null is returned.
       if(dObject.containsTable("Task_Input")) {
           Iterator it = dObject.getRows("Task_Input");
           while(it.hasNext()) {
               Row userRow = (Row)it.next();
               scheduleId = (Long) userRow.get("SCHEDULE_ID");
           }
       }
       return scheduleId;
    } 

   public static Long  deleteExistingReminder( Long activityId) throws Exception {
       Long scheduleId = null;
       Criteria cri = new Criteria(Column.getColumn("ActivityReminderTask", "ACTIVITYID"), activityId, 0);
       DataObject dObject = DataAccess.get("ActivityReminderTask", cri);
       // The first delete already removes every row for this activity. The loop keeps working on
       // the rows it fetched earlier, and the last INSTANCE_ID read is returned, or null if there
       // was none.
       if(dObject.containsTable("ActivityReminderTask")) {
           Iterator it = dObject.getRows("ActivityReminderTask");
           while(it.hasNext()) {
            Row userRow = (Row)it.next();
            scheduleId = (Long) userRow.get("INSTANCE_ID");
           deleteExistingCalendarSchedules(getScheduleID(scheduleId.toString()));
           DataAccess.delete(cri);
           }
       }
       return scheduleId;
   }

    public static Long[]  getScheduleIDs(Long scheduleId) throws Exception{
       Long l[] = new Long[2];
       SelectQueryImpl sql = new SelectQueryImpl(new Table("Composit"));
       Column column = Column.getColumn("Composit", "SCHEDULE_ID");
       Criteria cri = new Criteria(column, scheduleId, 0);
       sql.setCriteria(cri);
       sql.addSelectColumn(Column.getColumn("Composit", "*"));
       DataObject dObject = DataAccess.get(sql);
      // Returns null when there is no Composit row, which ends the caller's loop. Only the first
      // matching row is read.
      if(dObject.containsTable("Composit")) {
           Iterator it = dObject.getRows("Composit");
           if(it.hasNext()) {
               Row userRow = (Row)it.next();
               l[0] = (Long) userRow.get("SUB_SCHEDULE_ID1");
               l[1] = (Long) userRow.get("SUB_SCHEDULE_ID2");
          }
           else {
               return null;
           }
      }
      else {
          return null;
      }
       return l;
   }
  /* This Method converts the reminder time in minutes to milliseconds */
  public Long getReminderInLong(String remindMe,HttpServletRequest request) throws Exception
     {
         // Only the leading number before the first space counts, as minutes: "15 minutes" gives
         // 900000 ms. Text that is not numeric throws NumberFormatException.
         String[] remindMeType = remindMe.split(" ");
         String reminderTime = remindMeType[0];

         long remindMeLong = new Long(reminderTime) * 60 * 1000;
		
        return remindMeLong;

    }
    
   /* This Method converts the reminder time in milliseconds to a String */ 
  public String getReminderInString(Long remindMeBefore,HttpServletRequest request) throws Exception
     {
         String reminderValue;
         long remVal = remindMeBefore;
         if(remVal > 0)
         {
                // Whole minutes, truncated: 900000 ms gives 15. Zero or negative values fall
                // through to "Nothing".
                Long calVal = (remVal) / (1000 * 60);
				
                reminderValue= getAbsoluteReminderTime(calVal, request);
         }
         else
            {
		 reminderValue = "Nothing";
            }
         
        
        return reminderValue;

    } 
    /* This is used to covert 24 hours format into 12 hours format*/
    public String getTimeInTwelveFormat(String time) throws Exception {
        // Expects "H:mm" or "HH:mm", and anything after a space following the minutes is dropped.
        // For example "13:45" gives "1:45 pm" and "12:10" gives "12:10 pm".
        String[] hourAndMin = time.split(":");
		String timeHour = hourAndMin[0];
		String timeMinutesWithAmPm = hourAndMin[1];
		String[] timeMin = timeMinutesWithAmPm.split(" ");
		String amPm = "am";
		long timeHourInLong = Long.parseLong(timeHour);

		if (timeHourInLong < 12) 
		{ 
				amPm = "am";
		} 
		else if (timeHourInLong > 12) 
		{
			timeHourInLong -= 12;
			amPm = "pm";
		}
		else if (timeHourInLong == 12) {
			timeHourInLong = 12;
			amPm = "pm";
		}
		String startTime = timeHourInLong + ":" + timeMin[0] + " " + amPm;
		// Hour 0 stays "0" except at :00 and :30, which are shown as 12 am.
		if("0:00 am".equals(startTime)){
			startTime = "12:00 am";
		}
		else if("0:30 am".equals(startTime)){
			startTime = "12:30 am";
		}
		return startTime;
		
	}
    /* This Method is used to get SelectQueryImpl for fetching the associations of an activity*/
    
 public SelectQueryImpl getSCSelectQueryForAssociation(Criteria criteria) throws Exception {
        
        SelectQueryImpl sqi = new SelectQueryImpl(new Table("ActivityDefinition"));
    
        // join type 1: left join
        Join join = new Join("ActivityDefinition","WorkOrder_Activity",
                new String[]{"ACTIVITYID"},
                new String[]{"ACTIVITYID"},1);
        sqi.addJoin(join);
        
        join = new Join("WorkOrder_Activity","WorkOrder",
                new String[]{"WORKORDERID"},
                new String[]{"WORKORDERID"},1);
        sqi.addJoin(join);
        
        join = new Join("ActivityDefinition","Customer_Activity",
                new String[]{"ACTIVITYID"},
                new String[]{"ACTIVITYID"},1);
        sqi.addJoin(join);
        
        join = new Join("Customer_Activity","Customer",
                new String[]{"CUSTOMER_ID"},
                new String[]{"CUSTOMER_ID"},1);
        sqi.addJoin(join);
        
        // The customer ID on Customer_Activity is matched against ORG_ID, so the organization name
        // comes from AaaOrganization.
        join = new Join("Customer_Activity","AaaOrganization",
                new String[]{"CUSTOMER_ID"},
                new String[]{"ORG_ID"},1);
        sqi.addJoin(join);
        
        join = new Join("ActivityDefinition","ServiceCTR_Activity",
                new String[]{"ACTIVITYID"},
                new String[]{"ACTIVITYID"},1);
        sqi.addJoin(join);
        
        join = new Join("ServiceCTR_Activity","ServiceCTR",
                new String[]{"CONTRACTID"},
                new String[]{"CONTRACTID"},1);
        sqi.addJoin(join);
        
        join = new Join("ActivityDefinition","User_Activity",
                new String[]{"ACTIVITYID"},
                new String[]{"ACTIVITYID"},1);
        sqi.addJoin(join);
        
        join = new Join("User_Activity","AaaUser",
                new String[]{"USERID"},
                new String[]{"USER_ID"},1);
        sqi.addJoin(join);
        
        sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "ACTIVITYID"));
        sqi.addSelectColumn(Column.getColumn("WorkOrder_Activity", "*"));
        sqi.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        sqi.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
        sqi.addSelectColumn(Column.getColumn("WorkOrder", "ISPARENT"));
        
        sqi.addSelectColumn(Column.getColumn("Customer_Activity", "*"));
        sqi.addSelectColumn(Column.getColumn("Customer", "CUSTOMER_ID"));
        sqi.addSelectColumn(Column.getColumn("AaaOrganization", "ORG_ID"));
        sqi.addSelectColumn(Column.getColumn("AaaOrganization", "NAME"));
        
        sqi.addSelectColumn(Column.getColumn("ServiceCTR_Activity", "*"));
        sqi.addSelectColumn(Column.getColumn("ServiceCTR", "CONTRACTID"));
        sqi.addSelectColumn(Column.getColumn("ServiceCTR", "CONTRACTNAME"));
        
        sqi.addSelectColumn(Column.getColumn("User_Activity", "*"));
        sqi.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
        sqi.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));
        sqi.setCriteria(criteria);
        return sqi;
        
    }

    /**
     * function to replace $...Link placeholders for tasks and events
     * @param text
     * @param itemId
     * @param mailFrom
     * @param userIdForResponse
     * @return recreated text
     * @throws Exception
     */
    public static String replaceLink(String text, Integer itemId,String mailFrom,Long userIdForResponse) throws Exception {
        // sdUtil is set only by getInstance, so this static method needs getInstance to have run
        // first.
        String baseUrl = sdUtil.getScheme()+"://"+sdUtil.getSDWebUrl();
        if("Task".equals(mailFrom)) {
            String url =baseUrl+"/Activity.do?action=viewTask&activityId=";
            String toReplace = "TaskLink";
            url += itemId;
            // The "$" is escaped because replaceAll treats its pattern as a regular expression.
            text = text.replaceAll("\\$" + toReplace, url);

        } else if("notifyAll".equals(mailFrom)) {
            Map eventData = new HashMap();
            eventData.put("activityId", itemId.toString());
            eventData.put("userId",userIdForResponse);
            // The event response link carries the activity and user encrypted together, so the
            // response page can tell who answered which event.
            String encryptedEventKey =  SecurityUtil.getInstance().encryptParamValues(eventData,-1, userIdForResponse);
            String url =baseUrl+"/approval/EventResponse.jsp?action=responseForEvent&eventData=" + encryptedEventKey;
            String toReplace = "EventLink";
            
            text = text.replaceAll("\\$" + toReplace, url);
        } else if("notifyOrganizer".equals(mailFrom)) {
            Map eventData = new HashMap();
            eventData.put("activityId", itemId.toString());
            eventData.put("userId",userIdForResponse);
            String encryptedEventKey =  SecurityUtil.getInstance().encryptParamValues(eventData,-1, userIdForResponse);
            String url =baseUrl+"/approval/EventResponse.jsp?action=responseForEvent&eventData=" + encryptedEventKey;
            // The placeholder name is matched exactly as spelled here, so templates must use
            // $EventRsponseLink.
            String toReplace = "EventRsponseLink";
            text = text.replaceAll("\\$" + toReplace, url);
            }
        else if(mailFrom.indexOf("NowTask")>0) {
            String url =baseUrl+"/Activity.do?action=viewTask&activityId=";
            String toReplace = "TaskLink";
            url += itemId;
            text = text.replaceAll("\\$" + toReplace, url);
        }
        else if(mailFrom.indexOf("NowEvent")>0) {
            String url =baseUrl+"/Activity.do?action=viewEvent&activityId=";
            String toReplace = "EventLink";
            url += itemId;
            text = text.replaceAll("\\$" + toReplace, url);
            }
        return text;
        }
    public String getReplacedString(String title,DataObject dataObject,ArrayList<String []> colNames, Long userId) throws Exception {

        SDResourceBundle bnd=getResourceBundleWithoutRequestObject(userId);
        NotificationUtil nUtil=NotificationUtil.getInstance();
        int size=colNames.size();
        for(int i=0;i<size;i++)
        {
            // Each entry is {column, table, placeholder}. A placeholder absent from the title is
            // skipped without a lookup.
            String[] curCol = colNames.get(i);
            String colName = curCol[0];
            String tableName = curCol[1];
            String toBeReplaced = curCol[2];

            if (title.contains(toBeReplaced)) {
                Object value = dataObject.getFirstValue(tableName, colName);

                if(nUtil.isDateColumn(colName)){
                    if(value!=null){
                        value=NotificationFactory.formateDate((Long)value, "dd-MMM-yyyy HH:mm");
                    }else {
                        // A missing DUEBYTIME or ENDTIME shows "-". A missing value in any other
                        // date column stays null, so its placeholder is left in the title.
                        if("DUEBYTIME".equals(colName)){
                            value="-";
                        }else if("ENDTIME".equals(colName)){
                            value="-";
                        }

                    }
                }else if ("OWNERID".equals(colName) ||"CREATEDBY".equals(colName) || "USERID".equals(colName))
                {
                    if(value!=null)
                    {
                        value=sdUtil.getUserName((Long)value);
                    }else
                    {
                        value="N/A";
                    }

                }else if("STATUSID".equals(colName))
                {
                    // The status name is read by looking up ActivityStatus by the STATUSID value.
                    Criteria crit = new Criteria(Column.getColumn("ActivityStatus", "STATUSID"), (Long)value, 0);
                    DataObject actStatusDObj = getActivityStatusDataObject(crit);
                    value = (String)actStatusDObj.getValue("ActivityStatus","STATUSNAME", crit);
                }else if ("ASSOCIATED_KEY".equals(colName))
                {
                        // Codes 1 to 4 map to request, contract, account and requester labels. Any
                        // other code gets the "none" label, and a null value throws on the cast.
                        if(((Integer)value).intValue()==1){
                            value = bnd.getString("sdp.nonlogin.request");
                        } else if (((Integer)value).intValue() == 2){
                            value = bnd.getString("sdp.admin.roles.addrole.contract");
                        } else if (((Integer)value).intValue() == 3){
                            value = bnd.getString("sdp.admin.common.account");
                        } else  if(((Integer)value).intValue()==4){
                            value = bnd.getString("sdp.requests.MergeReq.requester");
                        } else {
                            value = bnd.getString("sdp.admin.requesterDef.none");
                        }
                }

                // A null value leaves the placeholder as it is, and an empty value is shown as
                // "-".
                if(value != null) {
                    if ("".equals(value)) {
                        value = "-";
                    }
                    // quoteReplacement keeps "$" and "\" in the value literal instead of reading
                    // them as group references.
                    title = title.replaceAll("\\$"+toBeReplaced, Matcher.quoteReplacement(value.toString()));
                }
            }
        }

        return title;
    }
}
