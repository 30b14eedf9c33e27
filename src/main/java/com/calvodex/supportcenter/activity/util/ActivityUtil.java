/*
 * Manages calendar activities (tasks and events): it reads and writes ActivityDefinition with its
 * TaskDefinition or EventDefinition rows, the four association link tables, Rec_Info recurrence
 * rows, ActivityReminderTask reminder rows and Event_Participants, and it renders the HTML and
 * JSON the activity forms need. Callers pass a HashMap keyed by names such as "StartDate",
 * "RecPattern", "RecRange" and "ReminderInfo". The add and update methods turn that map into rows.
 * getFutureTime4Schedule expands the recurrence through getMap4RecStartTime and the daily, weekly,
 * monthly and yearly date generators. addRecActToSchedule and addReminderThread then register
 * one-shot calendar schedules named "Act_<id>" and "Act_Reminder_<id>_<user>", and every delete
 * and update path finds those schedules again by rebuilding the same names. The static helper
 * fields are filled by getInstance, and the static replaceLink reads sdUtil, so getInstance must
 * have run before replaceLink is used.
 */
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
import com.calvodex.supportcenter.apiv2.util.SDResourceBundle;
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
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.calvodex.supportcenter.apiv2.form.APIV2Form;
import com.calvodex.supportcenter.apiv2.util.APIV2Exception;
import com.calvodex.supportcenter.apiv2.util.APIV2Util;
import com.calvodex.supportcenter.apiv2.util.MessageUtil;
import com.calvodex.supportcenter.util.ActivityListViewForModules;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton with no per-request fields of its own: every method takes its inputs from arguments,
 * the database or the shared static helpers, so one instance serves all callers.
 */
public class ActivityUtil {

    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static ActivityUtil activityUtil = null;
    /**
     * Set by both the constructor and getInstance. Used for user transactions, persistence add,
     * update and delete, resource bundles and user locales.
     */
    private static ResourcesUtil resourceUtil = null;
    /**
     * Static, and read by the static replaceLink as well as by instance methods, so getInstance
     * must have been called once before replaceLink.
     */
    private static ServiceDeskUtil sdUtil = null;
    /**
     * Used to write the schedule instance id into Rec_Info.TASK_ID after a recurring activity's
     * "Act_<id>" schedule is created.
     */
    private static DBUtilities dbUtil = null;
    private static Logger logger = Logger.getLogger(ActivityUtil.class.getName());


    private ActivityUtil() throws Exception {
        sdUtil = ServiceDeskUtil.getInstance();
        resourceUtil = ResourcesUtil.getInstance();
        dbUtil = DBUtilities.getInstance();
    }


    /**
     * Synchronized so that concurrent first callers create only one instance; after construction
     * the three helper fields are assigned a second time.
     */
    public static synchronized ActivityUtil getInstance() throws Exception {
        if (activityUtil == null) {
            activityUtil = new ActivityUtil();
            sdUtil = ServiceDeskUtil.getInstance();
            resourceUtil = ResourcesUtil.getInstance();
            dbUtil = DBUtilities.getInstance();
        }
        return activityUtil;
    }


    /**
     * Returns an empty map for every user type other than "Technician". Keys are view identifiers
     * and values are localized labels; "GROUPOPT1" and "GROUPOPT2" head the task and event groups.
     * The iteration order comes from the CompareImpl comparator, not from the order of the puts,
     * so where a new key appears depends on that comparator.
     */
    public TreeMap<String, String> getAllActivityStatus(HttpServletRequest request) throws Exception {
        String utype = (String)request.getSession().getAttribute("userType");
        TreeMap<String, String> viewList = new TreeMap<>(new CompareImpl());
        SDResourceBundle bnd = new SDResourceBundle(request);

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

    /**
     * Left-pads a time field to two characters: "" becomes "00", "7" becomes "07", and a string of
     * two or more characters is returned unchanged. A null argument throws NullPointerException.
     */
    public String checkForSize(String str){
        if(str.length() == 0){
            str = "00";
        }
        else if(str.length() == 1){
        	str = "0"+str;
        }
        return str;
    }
    
     /**
      * Creates the one-shot schedule that fires an activity reminder and returns its Task_Input
      * INSTANCE_ID, which addTaskReminder and updateReminder store in
      * ActivityReminderTask.INSTANCE_ID. The time is first shifted by the difference between the
      * user's and the server's zone offsets, then split into the date and hour fields that
      * scheduleEventOnce expects.
      */
     public Long addReminderThread(Long scheduleTime,Long userId,Long actId) throws Exception
     {
         String timeZoneCode=ServiceDeskUtil.getUserTimeZone(userId);
         TimeZone userTZ = TimeZone.getTimeZone(timeZoneCode);
            long userOffsetVal = userTZ.getOffset(scheduleTime); 
         
            Calendar now = Calendar.getInstance();
            TimeZone serverTZ = now.getTimeZone();
            long serverOffsetVal = serverTZ.getOffset(scheduleTime);
            // Moves the instant by the difference between the two offsets at that moment. For a
            // user at +05:30 (19800000 ms) and a server at UTC (0), scheduleTime drops by 19800000
            // ms; with equal offsets it is unchanged.
            scheduleTime = scheduleTime - userOffsetVal;
            scheduleTime = scheduleTime + serverOffsetVal;
         
        Properties prop = new Properties();

        // Every field below is formatted by getTimeAsString with the same user id and the same
        // shifted instant, so year, month, day, hour and minute stay consistent with each other.
        String amPm = ServiceDeskUtil.getTimeAsString(userId, scheduleTime, "a","");
        prop.put("AMPM", amPm);

       String year = ServiceDeskUtil.getTimeAsString(userId, scheduleTime, "yyyy","");
        prop.put("YEAR", year);
        String mon = ServiceDeskUtil.getTimeAsString(userId, scheduleTime, "MM","");
        // Converts to a Calendar-style zero-based month: "01" becomes 0 and "12" becomes 11.
        // scheduleEventOnce passes it on as "monthOfYear".
        long month= new Long(mon)-1;

        prop.put("MONTH", Long.toString(month));

        String day = ServiceDeskUtil.getTimeAsString(userId, scheduleTime, "dd","");
        prop.put("DATE", day);
        String scheduleHours = ServiceDeskUtil.getTimeAsString(userId, scheduleTime, "hh","");

	// Converts the 12-hour "hh" value with its "a" marker to a 24-hour value: PM with "12" stays
	// 12, PM with "03" becomes 15, AM with "12" becomes 0, and AM with "09" becomes 9. Only an
	// exact "PM" marker counts as afternoon here.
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
                hours="12".equals(scheduleHours) ? 0 : new Long(scheduleHours);
            }
        // HOURS is already 24-hour at this point; see scheduleEventOnce for how it treats the AMPM
        // marker.
        prop.put("HOURS", Long.toString(hours));

        String minutes = ServiceDeskUtil.getTimeAsString(userId, scheduleTime, "mm","");

        prop.put("MINUTES", minutes);
        // The name ties the schedule to one activity and one user. updateReminder,
        // deleteActReminder, deleteActReminderThread, updateTask and updateEvent delete reminder
        // schedules by rebuilding exactly this string, and delAssociatedScheduleAct matches it
        // with a LIKE pattern.
        String scheduleName = "Act_Reminder_" + actId + "_" + userId;

        DataObject schRem = scheduleEventOnce(scheduleName, "ActivityNotificationTemplate", prop);
        Row schRow = schRem.getRow("Task_Input");
        Long instanceId = (Long) schRow.get("INSTANCE_ID");

        return instanceId;

     }

     /* This Method deletes the existing schedule together with its composite sub-schedules */
    public static void deleteExistingCalendarSchedules(Long scheduleId) throws Exception {        
        // Builds the list of schedule ids by following the Composit chain from the given id. Each
        // hop adds both sub-schedule ids and continues with the first one. For 10 → (11, 12) and
        // 11 → (13, 14), with no Composit row for 13, the list is [10, 11, 12, 13, 14], and all of
        // them are deleted from Schedule in one IN delete. Sub-schedules reachable only through a
        // second sub-schedule id are not followed.
        Long l[];
        ArrayList<Long> list = new ArrayList<>();
        list.add(scheduleId);
        while ((l = getScheduleIDs(scheduleId)) != null) {
            list.add(l[0]);
            list.add(l[1]);
            scheduleId = l[0];
        }
        Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), list.toArray(), QueryConstants.IN);
        DataAccess.delete(c);
    }
    /**
     * Maps a schedule instance id to its SCHEDULE_ID through Task_Input. The id arrives as a
     * string and is compared as given. If several rows match, the last one read wins; null is
     * returned when none match.
     */
    public static Long getScheduleID(String instanceId) throws Exception{
       Long scheduleId = null;
       Criteria cri = new Criteria(Column.getColumn("Task_Input", "INSTANCE_ID"), instanceId, QueryConstants.EQUAL);
       DataObject dObject = DataAccess.get("Task_Input", cri);
       if(dObject.containsTable("Task_Input")) {
           Iterator it = dObject.getRows("Task_Input");
           while(it.hasNext()) {
               Row userRow = (Row)it.next();
               scheduleId = (Long) userRow.get("SCHEDULE_ID");
           }
       }
       return scheduleId;
    } 

   /**
    * Removes the reminders of an activity together with their calendar schedules. For each
    * ActivityReminderTask row it resolves INSTANCE_ID to a schedule id, deletes that schedule
    * chain, and deletes the activity's reminder rows. Returns the INSTANCE_ID of the last row
    * processed, or null when the activity had no reminder rows.
    */
   public static Long  deleteExistingReminder( Long activityId) throws Exception {
       Long scheduleId = null;
       Criteria cri = new Criteria(Column.getColumn("ActivityReminderTask", "ACTIVITYID"), activityId, QueryConstants.EQUAL);
       DataObject dObject = DataAccess.get("ActivityReminderTask", cri);
       if(dObject.containsTable("ActivityReminderTask")) {
           Iterator it = dObject.getRows("ActivityReminderTask");
           while(it.hasNext()) {
            Row userRow = (Row)it.next();
            scheduleId = (Long) userRow.get("INSTANCE_ID");
           deleteExistingCalendarSchedules(getScheduleID(scheduleId.toString()));
           // The criteria covers every reminder row of the activity, so the first pass already
           // removes them all from the table. Later passes keep working from the rows fetched
           // before the delete.
           DataAccess.delete(cri);
           }
       }
       return scheduleId;
   }

    /**
     * Returns {SUB_SCHEDULE_ID1, SUB_SCHEDULE_ID2} from the first Composit row of the schedule, or
     * null when the schedule has no Composit row. deleteExistingCalendarSchedules uses that null
     * as the end of its chain walk.
     */
    public static Long[]  getScheduleIDs(Long scheduleId) throws Exception{
       Long l[] = new Long[2];
       SelectQueryImpl sql = new SelectQueryImpl(new Table("Composit"));
       Column column = Column.getColumn("Composit", "SCHEDULE_ID");
       Criteria cri = new Criteria(column, scheduleId, QueryConstants.EQUAL);
       sql.setCriteria(cri);
       sql.addSelectColumn(Column.getColumn("Composit", "*"));
       DataObject dObject = DataAccess.get(sql);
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
         // Only the first space-separated token is read, and it is taken as minutes: "15 mins"
         // gives 15 × 60 × 1000 = 900000 ms. A token that is not a number throws
         // NumberFormatException.
         String[] remindMeType = remindMe.split(" ");
         String reminderTime = remindMeType[0];

         long remindMeLong = new Long(reminderTime) * 60 * 1000;
		
        return remindMeLong;

    }
    
   /* This Method converts the reminder time in milliseconds to a String */ 
  public String getReminderInString(Long remindMeBefore,HttpServletRequest request) throws Exception
     {
         // Works in the opposite direction to getReminderInLong: 1800000 ms is 30 minutes and is
         // handed to getAbsoluteReminderTime for a label such as "30 mins". Zero or a negative
         // value returns the literal "Nothing". The division truncates, so 90000 ms becomes 1
         // minute.
         String reminderValue;
         long remVal = remindMeBefore;
         if(remVal > 0)
         {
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
        // Turns an "HH:mm ..." string, such as the keys produced by getTimeIntervalList, into a
        // 12-hour label. "13:30 PM" gives "1:30 pm", "12:00 PM" gives "12:00 pm", and "09:00 AM"
        // gives "9:00 am"; the leading zero is dropped because the hour is printed as a number.
        String[] hourAndMin = time.split(":");
		String timeHour = hourAndMin[0];
		String timeMinutesWithAmPm = hourAndMin[1];
		// Only the text before the first space after the colon is kept as minutes. The incoming
		// AM/PM marker is ignored and recomputed from the hour.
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
		// Hour 0 prints as "0:00 am" or "0:30 am", and only these two forms are rewritten to
		// "12:..". That covers every value getTimeIntervalList produces with its 30-minute step;
		// other midnight minutes keep the "0:" prefix.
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
        
        // Builds the query getRelatedModule uses to read an activity's association. Every join is
        // LEFT, so the activity row is returned whichever of the four link tables holds its
        // association, and the other link tables come back without rows. The caller's criteria is
        // applied unchanged and decides which activities are read.
        SelectQueryImpl sqi = new SelectQueryImpl(new Table("ActivityDefinition"));
    
        // join type 1: left join
        Join join = new Join("ActivityDefinition","WorkOrder_Activity",
                new String[]{"ACTIVITYID"},
                new String[]{"ACTIVITYID"},Join.LEFT_JOIN);
        sqi.addJoin(join);
        
        join = new Join("WorkOrder_Activity","WorkOrder",
                new String[]{"WORKORDERID"},
                new String[]{"WORKORDERID"},Join.LEFT_JOIN);
        sqi.addJoin(join);
        
        join = new Join("ActivityDefinition","Customer_Activity",
                new String[]{"ACTIVITYID"},
                new String[]{"ACTIVITYID"},Join.LEFT_JOIN);
        sqi.addJoin(join);
        
        join = new Join("Customer_Activity","Customer",
                new String[]{"CUSTOMER_ID"},
                new String[]{"CUSTOMER_ID"},Join.LEFT_JOIN);
        sqi.addJoin(join);
        
        // Account associations store the organization id in Customer_Activity.CUSTOMER_ID, so the
        // account name comes from AaaOrganization joined on ORG_ID.
        join = new Join("Customer_Activity","AaaOrganization",
                new String[]{"CUSTOMER_ID"},
                new String[]{"ORG_ID"},Join.LEFT_JOIN);
        sqi.addJoin(join);
        
        join = new Join("ActivityDefinition","ServiceCTR_Activity",
                new String[]{"ACTIVITYID"},
                new String[]{"ACTIVITYID"},Join.LEFT_JOIN);
        sqi.addJoin(join);
        
        join = new Join("ServiceCTR_Activity","ServiceCTR",
                new String[]{"CONTRACTID"},
                new String[]{"CONTRACTID"},Join.LEFT_JOIN);
        sqi.addJoin(join);
        
        join = new Join("ActivityDefinition","User_Activity",
                new String[]{"ACTIVITYID"},
                new String[]{"ACTIVITYID"},Join.LEFT_JOIN);
        sqi.addJoin(join);
        
        join = new Join("User_Activity","AaaUser",
                new String[]{"USERID"},
                new String[]{"USER_ID"},Join.LEFT_JOIN);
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
        // Expands the link placeholder that belongs to the notification kind in mailFrom. "Task"
        // and names containing "NowTask" put a view-task URL in "$TaskLink". Names containing
        // "NowEvent" put a view-event URL in "$EventLink". "notifyAll" and "notifyOrganizer" put
        // an event-response URL in "$EventLink" and "$EventRsponseLink" respectively; its
        // eventData parameter is the activity id and user id encrypted by SecurityUtil. Any other
        // mailFrom returns the text unchanged. Because the base URL comes from the static sdUtil,
        // getInstance must have been called first.
        String baseUrl = sdUtil.getScheme()+"://"+sdUtil.getSDWebUrl();
        if("Task".equals(mailFrom)) {
            String url =baseUrl+"/Activity.do?action=viewTask&activityId=";
            String toReplace = "TaskLink";
            url += itemId;
            // The placeholder is matched as a regular expression, so "\\$" escapes the dollar
            // sign; the URL is used as the replacement string.
            text = text.replaceAll("\\$" + toReplace, url);

        } else if("notifyAll".equals(mailFrom)) {
            Map eventData = new HashMap();
            eventData.put("activityId", itemId.toString());
            eventData.put("userId",userIdForResponse);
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
    /**
     * Fills "$Name" placeholders in a notification subject or body from dataObject. colNames holds
     * {column, table, placeholder} triples from getReplaceListForAct. Values are formatted per
     * column: dates as "dd-MMM-yyyy HH:mm", user ids as user names, STATUSID as the status name,
     * and ASSOCIATED_KEY as a localized module label. Labels use userId's locale through
     * getResourceBundleWithoutRequestObject, so no HTTP request is needed.
     */
    public String getReplacedString(String title,DataObject dataObject,ArrayList<String []> colNames, Long userId) throws Exception {

        SDResourceBundle bnd=getResourceBundleWithoutRequestObject(userId);
        NotificationUtil nUtil=NotificationUtil.getInstance();
        int size=colNames.size();
        for(int i=0;i<size;i++)
        {
            String[] curCol = colNames.get(i);
            String colName = curCol[0];
            String tableName = curCol[1];
            String toBeReplaced = curCol[2];

            // The check looks for the bare name, without the leading "$" that replaceAll requires.
            // A name that only occurs as plain text costs a lookup but changes nothing.
            if (title.contains(toBeReplaced)) {
                // getFirstValue reads the first row of the table, so with several rows, such as
                // several participants, only the first one contributes. notifyAllEventParticipants
                // and notifyEventOrganizer strip the other participant rows before calling in for
                // that reason.
                Object value = dataObject.getFirstValue(tableName, colName);

                // A null date stays null unless the column is DUEBYTIME or ENDTIME, which become
                // "-". A value that is still null skips the replacement below and leaves the
                // placeholder in the text.
                if(nUtil.isDateColumn(colName)){
                    if(value!=null){
                        value=NotificationFactory.formateDate((Long)value, "dd-MMM-yyyy HH:mm");
                    }else {
                        if("DUEBYTIME".equals(colName)){
                            value="-";
                        }else if("ENDTIME".equals(colName)){
                            value="-";
                        }

                    }
                }else if ("OWNERID".equals(colName) ||"CREATEDBY".equals(colName) || "USERID".equals(colName))
                {
                    // OWNERID, CREATEDBY and USERID hold user ids; a missing one prints "N/A"
                    // instead of a name.
                    if(value!=null)
                    {
                        value=sdUtil.getUserName((Long)value);
                    }else
                    {
                        value="N/A";
                    }

                }else if("STATUSID".equals(colName))
                {
                    // Resolves the id against the whole ActivityStatus table returned by
                    // getActivityStatusDataObject; getValue with the same criteria picks the
                    // matching name.
                    Criteria crit = new Criteria(Column.getColumn("ActivityStatus", "STATUSID"), (Long)value, QueryConstants.EQUAL);
                    DataObject actStatusDObj = getActivityStatusDataObject(crit);
                    value = (String)actStatusDObj.getValue("ActivityStatus","STATUSNAME", crit);
                }else if ("ASSOCIATED_KEY".equals(colName))
                {
                        // ASSOCIATED_KEY codes: 1 request, 2 contract, 3 account, 4 contact, and
                        // anything else gets the "none" label. The same numbering is used by
                        // getAssociated2SelBox and by the link tables chosen in addTaskValues.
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

                if(value != null) {
                    if ("".equals(value)) {
                        value = "-";
                    }
                    // quoteReplacement makes "$" and "\" in the value literal, so a title such as
                    // "Cost $5" does not break the regex replacement. Empty strings are shown as
                    // "-".
                    title = title.replaceAll("\\$"+toBeReplaced, Matcher.quoteReplacement(value.toString()));
                }
            }
        }

        return title;
    }


	/**
	 * Gathers the event details and the response input into the map that addResponse reads. Keys
	 * such as "TitleForAddComment", "StartTimeForAddComment" and "CreatedBByIdForAddComment" must
	 * keep these exact spellings, because addResponse looks them up by the same strings. The event
	 * is read through an inner join, so eventID must belong to an event. A missing description
	 * becomes "-" and a missing end time becomes 0.
	 */
	public HashMap<String, Object> getValueAsHash(String commentText,
			Long eventID, Long responseID, HttpServletRequest request,
			Long createdById, Long userID) throws Exception {
		HashMap<String, Object> commentHash = new HashMap<String, Object>();
		// CommentDate is the time of this call, not the time of the later database update.
		Long createdTime = System.currentTimeMillis();
		// When no user is given, the responder is the logged-in user of the request.
		if (userID == null) {
			userID = sdUtil.getLoggedInUserID(request);
		}
		Criteria crit = new Criteria(Column.getColumn("ActivityDefinition",
				"ACTIVITYID"), eventID, QueryConstants.EQUAL);
		SelectQueryImpl sqi = new SelectQueryImpl(new Table("ActivityDefinition"));
		Join join = new Join("ActivityDefinition", "EventDefinition",
				new String[] { "ACTIVITYID" }, new String[] { "EVENT_ID" },
				Join.INNER_JOIN);
		sqi.addJoin(join);
		sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "ACTIVITYID"));
		sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "TITLE"));
		sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "DEPARTMENTID"));
		sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "ASSOCIATED_KEY"));
		sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "DESCRIPTION"));
		sqi.addSelectColumn(Column.getColumn("EventDefinition", "EVENT_ID"));
		sqi.addSelectColumn(Column.getColumn("EventDefinition", "UPDATEINVITEERES"));
		sqi.addSelectColumn(Column.getColumn("EventDefinition", "STARTTIME"));
		sqi.addSelectColumn(Column.getColumn("EventDefinition", "ENDTIME"));
		sqi.addSelectColumn(Column.getColumn("EventDefinition", "LOCATION"));
		sqi.setCriteria(crit);
		DataObject eventResponseDO = DataAccess.get(sqi);
		Row activityDefinition = eventResponseDO.getRow("ActivityDefinition");
		Row eventDefinition = eventResponseDO.getRow("EventDefinition");
		String titleForResponseMail = (String) activityDefinition.get("TITLE");
		String descForResponseMail = (String) activityDefinition.get("DESCRIPTION");
		Integer relatedTo = (Integer) activityDefinition.get("ASSOCIATED_KEY");
		Long deptId = (Long) activityDefinition.get("DEPARTMENTID");
		Long startTimeForResponseMail = (Long) eventDefinition.get("STARTTIME");
		Long endTimeForResponseMail = (Long) eventDefinition.get("ENDTIME");
		String location = (String) eventDefinition.get("LOCATION");
		Boolean notifyMe = (Boolean) eventDefinition.get("UPDATEINVITEERES");
		commentHash.put("EVENTID", eventID);
		commentHash.put("USERID", userID);
		commentHash.put("ResponseId", responseID);
		commentHash.put("CommentText", commentText);
		commentHash.put("CommentDate", createdTime);
		commentHash.put("CreatedBByIdForAddComment", createdById);
		commentHash.put("TitleForAddComment", titleForResponseMail);
		commentHash.put("LocationForAddComment", location);
		commentHash.put("DepartmentId", deptId);
		if (descForResponseMail != null) {
			commentHash.put("DescriptionForAddComment", descForResponseMail);
		} else {
			commentHash.put("DescriptionForAddComment", "-");
		}
		commentHash.put("RelatedToModule", relatedTo);
		commentHash.put("NotifyMeForAddComment", notifyMe);
		commentHash.put("StartTimeForAddComment", startTimeForResponseMail);
		if (endTimeForResponseMail != null) {
			commentHash.put("EndTimeForAddComment", endTimeForResponseMail);
		} else {
			long toAvoidNull = 0;
			commentHash.put("EndTimeForAddComment", toAvoidNull);
		}
		return commentHash;
	}

	//This method will add response(or respond)
	public void addResponse(HashMap<String, Object> dummyHash, Long eventID,
			Long departmentID, HttpServletRequest request, Long userID)
			throws Exception {
		// Records an event participant's response and, when the check below passes, mails the
		// organizer. Two DataObjects are involved. eventDobj is built only in memory from the
		// hash, so the notification templates can read the title, times and the participant's
		// comment. The stored Event_Participants row is loaded and updated separately.
		DataObject eventDobj = DataAccess.constructDataObject();
		Long createdTime = System.currentTimeMillis();
		Row activityDefinition = new Row("ActivityDefinition");
		Row eventDefinition = new Row("EventDefinition");
		Row event_Part = new Row("Event_Participants");
		String commentTextFromForm = (String) dummyHash.get("CommentText");
		// The stored comment is passed through getUnHTMLTrimmedString with a limit of 245. The
		// in-memory participant row used for the mail keeps the text as submitted.
		String commentText = StringUtil
				.getInstance()
				.getUnHTMLTrimmedString(commentTextFromForm, 245);
		String title = (String) dummyHash.get("TitleForAddComment");
		String description = (String) dummyHash.get("DescriptionForAddComment");
		Integer relatedTo = (Integer) dummyHash.get("RelatedToModule");
		String location = (String) dummyHash.get("LocationForAddComment");
		Long deptId = (Long) dummyHash.get("DepartmentId");
		Long userId = (Long) dummyHash.get("USERID");
		Long response_Id = (Long) dummyHash.get("ResponseId");
		Long createdById = (Long) dummyHash.get("CreatedBByIdForAddComment");
		Long startTime = (Long) dummyHash.get("StartTimeForAddComment");
		Long endTime = (Long) dummyHash.get("EndTimeForAddComment");
		boolean notifyCreator = (Boolean) dummyHash.get("NotifyMeForAddComment");
		if (eventID != null) {
			activityDefinition.set("ACTIVITYID", eventID);
			activityDefinition.set("TITLE", title);
			activityDefinition.set("DESCRIPTION", description);
			activityDefinition.set("CREATEDBY", createdById);
			activityDefinition.set("ASSOCIATED_KEY", relatedTo);
			activityDefinition.set("DEPARTMENTID", deptId);
			eventDefinition.set("EVENT_ID", eventID);
			eventDefinition.set("STARTTIME", startTime);
			eventDefinition.set("ENDTIME", endTime);
			eventDefinition.set("LOCATION", location);
			eventDefinition.set("UPDATEINVITEERES", notifyCreator);
			event_Part.set("EVENT_ID", eventID);
			event_Part.set("USERID", userId);
			event_Part.set("RESPONSE_ID", response_Id);
			event_Part.set("RES_COMMENTS", commentTextFromForm);
			event_Part.set("RES_DATE", createdTime);

			eventDobj.addRow(activityDefinition);
			eventDobj.addRow(eventDefinition);
			eventDobj.addRow(event_Part);
		}
		// Only userID falls back to the logged-in user; the participant row itself is matched by
		// the hash's "USERID" entry.
		if (userID == null) {
			userID = sdUtil.getLoggedInUserID(request);
		}
		//For updating existing value in DB
		try {
			// Loads the participant row through getEventSelectQuery, restricted to this event and
			// user, and overwrites the response id, comment and date. Any failure here, including
			// a missing row, is logged at INFO and swallowed. The organizer mail below can
			// therefore still go out when nothing was stored.
			Criteria criteria1 = new Criteria(
					Column.getColumn("Event_Participants", "EVENT_ID"), eventID,
					QueryConstants.EQUAL);
			Criteria criteria2 = new Criteria(
					Column.getColumn("Event_Participants", "USERID"), userId,
					QueryConstants.EQUAL);
			Criteria criteria3 = criteria1.and(criteria2);
			SelectQueryImpl sqi = getEventSelectQuery(criteria3);
			DataObject eventDO = DataAccess.get(sqi);
			Row event_participants = eventDO.getRow("Event_Participants");
			event_participants.set("RES_DATE", createdTime);
			event_participants.set("RES_COMMENTS", commentText);
			event_participants.set("RESPONSE_ID", response_Id);
			eventDO.updateRow(event_participants);
			DataAccess.update(eventDO);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while getting response value   {0}",
					e);
		}
		// Notifies when either the acting user or the responding participant differs from the
		// event's creator. A failure to send is logged and not rethrown.
		if (!(userID.equals(createdById)) || !(userId.equals(createdById))) {
			try {
				notifyEventOrganizer(userId, eventID, eventDobj);
			} catch (Exception e) {
				logger.log(Level.INFO, "Exception occured while sending mail   {0}",
						e);
			}
		}
	}

	/**
	 * Returns the CREATEDBY of the event's ActivityDefinition row, found through an inner join on
	 * EVENT_ID = ACTIVITYID, or null when the id is not an event. The loop runs once per
	 * EventDefinition row and keeps the last creator read.
	 */
	public Long getCreatedById(Long eventId) throws Exception {
		SelectQuery sq = new SelectQueryImpl(new Table("EventDefinition"));
		Join join = new Join("EventDefinition", "ActivityDefinition",
				new String[] { "EVENT_ID" }, new String[] { "ACTIVITYID" },
				Join.INNER_JOIN);
		sq.addJoin(join);
		sq.addSelectColumn(Column.getColumn("EventDefinition", "EVENT_ID"));
		sq.addSelectColumn(Column.getColumn("ActivityDefinition", "ACTIVITYID"));
		sq.addSelectColumn(Column.getColumn("ActivityDefinition", "CREATEDBY"));
		Criteria crit = new Criteria(Column.getColumn("EventDefinition",
				"EVENT_ID"), eventId, QueryConstants.EQUAL);
		sq.setCriteria(crit);
		DataObject dob = DataAccess.get(sq);
		Iterator it = dob.getRows("EventDefinition");
		Long createdById = null;
		while (it.hasNext()) {
			Row row = (Row) it.next();
			Long activityId = (Long) row.get("EVENT_ID");
			Row activityDefinitionRow = dob.getRow("ActivityDefinition",
					new Criteria(Column.getColumn("ActivityDefinition",
							"ACTIVITYID"), activityId, QueryConstants.EQUAL));
			createdById = (Long) activityDefinitionRow.get("CREATEDBY");
		}
		return createdById;
	}

	/**
	 * Entry point for responses submitted without a login session. It looks up the creator, builds
	 * the hash with getValueAsHash and stores it with addResponse. It returns true whenever those
	 * calls return; failures inside addResponse's update are logged there rather than reported
	 * here.
	 */
	public boolean updateEventResponseFromNonLogin(String comment, Long eventID,
			Long res_Id, HttpServletRequest request, Long userId)
			throws Exception {
		Long createdById = getCreatedById(eventID);
		Long departmentID = sdUtil.getDepartmentID(request);
		HashMap<String, Object> map = getValueAsHash(comment, eventID, res_Id,
				request, createdById, userId);
		addResponse(map, eventID, departmentID, request, userId);
		return true;
	}

	/**
	 * Dispatches to the task or event list builder for a module page's activity tab. Any
	 * activityType other than "Tasks" or "Events" returns null.
	 */
	public LinkedHashMap<Long, ActivityListViewForModules> getActivityViewModel(HttpServletRequest request, 
			Long custID, Long departmentID, String activityType, String fromModule) throws Exception {
		LinkedHashMap<Long, ActivityListViewForModules> linkedHashMap = null;
		if("Tasks".equals(activityType))
		{
			linkedHashMap = getSelectQueryForIndependentTaskView(request, custID, fromModule, departmentID);
		}
		else if("Events".equals(activityType))
		{
			linkedHashMap = getSelectQueryForIndependentEventView(request, custID, fromModule, departmentID);
		}
		return linkedHashMap;
	}


	/**
	 * Lists the tasks shown on a module's detail page, keyed by activity id in query order. custID
	 * is the id of the request, account, contract or contact named by fromModule. That module's
	 * link table is inner-joined so only tasks linked to it remain; with any other fromModule only
	 * the department filter applies. Each result row then costs further reads: the task row, the
	 * cached status and priority names, and the owner's first name.
	 */
	public LinkedHashMap<Long, ActivityListViewForModules> getSelectQueryForIndependentTaskView(HttpServletRequest request, Long custID, String fromModule, Long departmentID) throws Exception {
		LinkedHashMap<Long, ActivityListViewForModules> linkedHashMap = new LinkedHashMap<Long, ActivityListViewForModules>();
		SelectQueryImpl sqi = new SelectQueryImpl(new Table("ActivityDefinition"));
		Range range = new Range(1, 0);
		sqi.setRange(range);
		Join join = new Join("ActivityDefinition", "TaskDefinition",
				new String[] { "ACTIVITYID" }, new String[] { "TASKID" },
				Join.LEFT_JOIN);
		sqi.addJoin(join);
		Criteria crit = new Criteria(Column.getColumn("ActivityDefinition", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
		// The link table is joined from TaskDefinition, so when a module is given only activities
		// that have a task row reach the result.
		if("Request".equals(fromModule))
		{
			Criteria crit1 = new Criteria(Column.getColumn("WorkOrder_Activity", "WORKORDERID"), custID, QueryConstants.EQUAL);
			crit = crit.and(crit1);
			join = new Join("TaskDefinition", "WorkOrder_Activity",
					new String[] { "TASKID" }, new String[] { "ACTIVITYID" },
					Join.INNER_JOIN);
			sqi.addJoin(join);
		}
		else if("Account".equals(fromModule))
		{
			Criteria crit1 = new Criteria(Column.getColumn("Customer_Activity", "CUSTOMER_ID"), custID, QueryConstants.EQUAL);
			crit = crit.and(crit1);
			join = new Join("TaskDefinition", "Customer_Activity",
					new String[] { "TASKID" }, new String[] { "ACTIVITYID" },
					Join.INNER_JOIN);
			sqi.addJoin(join);
		}
		else if("Contract".equals(fromModule))
		{
			Criteria crit1 = new Criteria(Column.getColumn("ServiceCTR_Activity", "CONTRACTID"), custID, QueryConstants.EQUAL);
			crit = crit.and(crit1);
			join = new Join("TaskDefinition", "ServiceCTR_Activity",
					new String[] { "TASKID" }, new String[] { "ACTIVITYID" },
					Join.INNER_JOIN);
			sqi.addJoin(join);
		}
		else if("Contact".equals(fromModule))
		{
			Criteria crit1 = new Criteria(Column.getColumn("User_Activity", "USERID"), custID, QueryConstants.EQUAL);
			crit = crit.and(crit1);
			join = new Join("TaskDefinition", "User_Activity",
					new String[] { "TASKID" }, new String[] { "ACTIVITYID" },
					Join.INNER_JOIN);
			sqi.addJoin(join);
		}
		sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "ACTIVITYID"));
		sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "TITLE"));
		sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "ASSOCIATED_KEY"));
		if("Request".equals(fromModule))
		{
			sqi.addSelectColumn(Column.getColumn("WorkOrder_Activity", "*"));
		}
		else if("Account".equals(fromModule))
		{
			sqi.addSelectColumn(Column.getColumn("Customer_Activity", "*"));
		}
		else if("Contract".equals(fromModule))
		{
			sqi.addSelectColumn(Column.getColumn("ServiceCTR_Activity", "*"));
		}
		else if("Contact".equals(fromModule))
		{
			sqi.addSelectColumn(Column.getColumn("User_Activity", "*"));
		}
		// Users limited to "ViewAssignedTasksOnly" see only the tasks they own.
		if(SDAuthorizationUtil.getInstance().isUserPermitted(request, "ViewAssignedTasksOnly"))
        {
			Long userID = sdUtil.getLoggedInUserID(request);
			Criteria critAssignedTasks = new Criteria(Column.getColumn("TaskDefinition", "OWNERID"), userID, QueryConstants.EQUAL);
            crit = crit.and(critAssignedTasks);
        }
		sqi.setCriteria(crit);
		DataObject activityDO = DataAccess.get(sqi);
		Iterator it = activityDO.getRows("ActivityDefinition");
		while (it.hasNext()) {
			Row activityDefinitionRow = (Row) it.next();
			Long actIdFromDb = (Long) activityDefinitionRow.get("ACTIVITYID");
			String title = (String) activityDefinitionRow.get("TITLE");
			Integer moduleId = (Integer) activityDefinitionRow.get("ASSOCIATED_KEY");
			// module holds a resource-bundle key rather than translated text; "-" stays when the
			// code matches none of the four.
			String module = "-";
			// ASSOCIATED_KEY: 1 request, 2 contract, 3 account, 4 contact
			if(moduleId.equals(1))
			{
				module = "sdp.admin.requesttemplate.request";
			}
			else if(moduleId.equals(2))
			{
				module = "sdp.admin.roles.addrole.contract";
			}
			else if(moduleId.equals(3))
			{
				module = "sdp.admin.common.account";
			}
			else if(moduleId.equals(4))
			{
				module = "sdp.requests.viewrequest.requester";
			}
			ActivityListViewForModules taskListViewForModules = new ActivityListViewForModules();
			Criteria critForTaskDetails = new Criteria(Column.getColumn("TaskDefinition", "TASKID"), actIdFromDb, QueryConstants.EQUAL);
			DataObject taskDO = DataAccess.get("TaskDefinition", critForTaskDetails);
			Row taskDefinitionRow = taskDO.getRow("TaskDefinition");
			Long dueByTime = (Long) taskDefinitionRow.get("DUEBYTIME");
			Long statusId = (Long) taskDefinitionRow.get("STATUSID");
			Long priorityId = (Long) taskDefinitionRow.get("PRIORITYID");
			Long ownerId = (Long) taskDefinitionRow.get("OWNERID");
			String dueDate = "-";
			// A null due time shows as "-"; otherwise the time is formatted with the logged-in
			// user's id.
			if (dueByTime != null) {
				Long userId = sdUtil.getLoggedInUserID(request);
				dueDate = ServiceDeskUtil.getTimeAsString(userId, dueByTime, "-");
			}
			Criteria critForStatus = new Criteria(Column.getColumn("ActivityStatus", "STATUSID"), statusId, QueryConstants.EQUAL);
			DataObject actStatusDO = getActivityStatusDataObject(critForStatus);
			// getValue filters the cached full status table with critForStatus, so only the
			// matching row's name comes back; the same applies to the priority lookup below.
			String statusName = (String) actStatusDO.getValue("ActivityStatus", "STATUSNAME", critForStatus);
			Criteria critForPriority = new Criteria(Column.getColumn("ActivityPriority", "PRIORITYID"), priorityId, QueryConstants.EQUAL);
			DataObject actPriorityDO = getActivityPriorityDataObject(critForPriority);
			String priorityName = (String) actPriorityDO.getValue("ActivityPriority", "PRIORITYNAME", critForPriority);
			Criteria critForOwnerName = new Criteria(Column.getColumn("AaaUser", "USER_ID"), ownerId, QueryConstants.EQUAL);
			DataObject actOwnerNameDO = DataAccess.get("AaaUser", critForOwnerName);
			Row aaaUser = actOwnerNameDO.getRow("AaaUser");
			String assignedTo = (String) aaaUser.get("FIRST_NAME");
			taskListViewForModules.title = title;
			taskListViewForModules.associatedTo = module;
			taskListViewForModules.dueDate = dueDate;
			taskListViewForModules.status = statusName;
			taskListViewForModules.priority = priorityName;
			taskListViewForModules.assignedTo = assignedTo;
			linkedHashMap.put(actIdFromDb, taskListViewForModules);
		}
		return linkedHashMap;
	}

    /**
     * Lists the events shown on a module's detail page, keyed by activity id. Besides the
     * department and module filters, an event is included when its PRIVACY is "Public" or when the
     * logged-in user is one of its participants. For each row it reads the times, the location and
     * the creator's first name. The creator's name is stored in assignedTo and the end time in
     * dueDate.
     */
    public LinkedHashMap<Long, ActivityListViewForModules> getSelectQueryForIndependentEventView(HttpServletRequest request, Long custID, String fromModule,Long departmentID) throws Exception {
        Long userId = sdUtil.getLoggedInUserID(request);
        LinkedHashMap<Long,ActivityListViewForModules>linkedHashMap = new LinkedHashMap<Long,ActivityListViewForModules>();
        SelectQueryImpl sqi = new SelectQueryImpl(new Table("ActivityDefinition"));
        Range range = new Range(1, 0);
        sqi.setRange(range);
        Join join = new Join("ActivityDefinition", "EventDefinition", new String[]{"ACTIVITYID"}, new String[]{"EVENT_ID"}, Join.LEFT_JOIN);
        sqi.addJoin(join);
        // Participants are left-joined so that public events still match without the user among
        // them. Because the map is keyed by activity id, an event matched through several
        // participant rows still appears once.
        join = new Join("EventDefinition", "Event_Participants", new String[]{"EVENT_ID"}, new String[]{"EVENT_ID"}, Join.LEFT_JOIN);
        sqi.addJoin(join);
        Criteria crit = new Criteria(Column.getColumn("ActivityDefinition", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
        Criteria critForPublic = new Criteria(Column.getColumn("EventDefinition", "PRIVACY"), "Public", QueryConstants.EQUAL);
        Criteria critForPartIcipantTest = new Criteria(Column.getColumn("Event_Participants", "USERID"), userId, QueryConstants.EQUAL);
        Criteria critForSelection = critForPublic.or(critForPartIcipantTest);
        crit = crit.and(critForSelection);

        if ("Request".equals(fromModule)) {
            Criteria crit1 = new Criteria(Column.getColumn("WorkOrder_Activity", "WORKORDERID"), custID, QueryConstants.EQUAL);
            crit = crit.and(crit1);
            join = new Join("EventDefinition", "WorkOrder_Activity", new String[]{"EVENT_ID"}, new String[]{"ACTIVITYID"}, Join.INNER_JOIN);
            sqi.addJoin(join);
        } else if ("Account".equals(fromModule)) {
            Criteria crit1 = new Criteria(Column.getColumn("Customer_Activity", "CUSTOMER_ID"), custID, QueryConstants.EQUAL);
            crit = crit.and(crit1);
            join = new Join("EventDefinition", "Customer_Activity", new String[]{"EVENT_ID"}, new String[]{"ACTIVITYID"}, Join.INNER_JOIN);
            sqi.addJoin(join);
        } else if ("Contract".equals(fromModule)) {
            Criteria crit1 = new Criteria(Column.getColumn("ServiceCTR_Activity", "CONTRACTID"), custID, QueryConstants.EQUAL);
            crit = crit.and(crit1);
            join = new Join("EventDefinition", "ServiceCTR_Activity", new String[]{"EVENT_ID"}, new String[]{"ACTIVITYID"}, Join.INNER_JOIN);
            sqi.addJoin(join);
        } else if ("Contact".equals(fromModule)) {
            Criteria crit1 = new Criteria(Column.getColumn("User_Activity", "USERID"), custID, QueryConstants.EQUAL);
            crit = crit.and(crit1);
            join = new Join("EventDefinition", "User_Activity", new String[]{"EVENT_ID"}, new String[]{"ACTIVITYID"}, Join.INNER_JOIN);
            sqi.addJoin(join);
        }
        sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "ACTIVITYID"));
        sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "TITLE"));
        sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "ASSOCIATED_KEY"));
        sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "CREATEDBY"));
        if ("Request".equals(fromModule)) {
            sqi.addSelectColumn(Column.getColumn("WorkOrder_Activity", "*"));
        } else if ("Account".equals(fromModule)) {
            sqi.addSelectColumn(Column.getColumn("Customer_Activity", "*"));
        } else if ("Contract".equals(fromModule)) {
            sqi.addSelectColumn(Column.getColumn("ServiceCTR_Activity", "*"));
        } else if ("Contact".equals(fromModule)) {
            sqi.addSelectColumn(Column.getColumn("User_Activity", "*"));
        }
        sqi.setCriteria(crit);
        DataObject activityDO = DataAccess.get(sqi);
        Iterator it = activityDO.getRows("ActivityDefinition");
        while(it.hasNext()){
            Row activityDefinitionRow = (Row)it.next();
            Long actIdFromDb = (Long)activityDefinitionRow.get("ACTIVITYID");
            String title = (String)activityDefinitionRow.get("TITLE");
            Long createdBy = (Long)activityDefinitionRow.get("CREATEDBY");
            Integer moduleId = (Integer)activityDefinitionRow.get("ASSOCIATED_KEY");
            String module = "-";
            if (moduleId.equals(1)) {
                module = "sdp.admin.requesttemplate.request";
            } else if (moduleId.equals(2)) {
                module = "sdp.admin.roles.addrole.contract";
            } else if (moduleId.equals(3)) {
                module = "sdp.admin.common.account";
            } else if (moduleId.equals(4)) {
                module = "sdp.requests.viewrequest.requester";
            }
            ActivityListViewForModules actListViewForModules = new ActivityListViewForModules();
            Criteria critForEventDetails = new Criteria(Column.getColumn("EventDefinition","EVENT_ID"),actIdFromDb,QueryConstants.EQUAL);
            DataObject eventDO = DataAccess.get("EventDefinition",critForEventDetails);
            Row eventDefinitionRow = eventDO.getRow("EventDefinition");
            Long startTime = (Long) eventDefinitionRow.get("STARTTIME");
            String startDate = "-";
            if (startTime != null) {
                startDate = ServiceDeskUtil.getTimeAsString(userId, startTime, "-");
            }
            Long endTime = (Long) eventDefinitionRow.get("ENDTIME");
            String endDate = "-";
            if (endTime != null) {
                endDate = ServiceDeskUtil.getTimeAsString(userId, endTime, "-");
            }
            String location = (String) eventDefinitionRow.get("LOCATION");
            // An empty location shows as "-"; a null location stays null.
            if ("".equals(location)) {
                location = "-";
            }
            Criteria critForCreatorName = new Criteria(Column.getColumn("AaaUser","USER_ID"),createdBy,QueryConstants.EQUAL);
            DataObject actCreatorNameDO = DataAccess.get("AaaUser",critForCreatorName);
            Row aaaUser = actCreatorNameDO.getRow("AaaUser");
            String creator = (String) aaaUser.get("FIRST_NAME");
            actListViewForModules.title = title;
            actListViewForModules.associatedTo = module;
            actListViewForModules.startDate = startDate;
            actListViewForModules.dueDate = endDate;
            actListViewForModules.assignedTo = creator;
            actListViewForModules.location = location;
            linkedHashMap.put(actIdFromDb, actListViewForModules);
        }

        return linkedHashMap;
    }


    /**
     * Returns noOfInstance time slots, starting at today's midnight in the server's default zone
     * and stepping intervalInLong ms. Keys are "HH:mm a" strings such as "13:30 PM" and values are
     * their 12-hour labels such as "1:30 pm". With 48 and 1800000, as the form builders pass, the
     * keys run from "00:00 AM" to "23:30 PM". A repeated key would replace the earlier entry.
     */
    public LinkedHashMap<String,String> getTimeIntervalList(Long userID,long noOfInstance,long intervalInLong) throws Exception{
        LinkedHashMap<String,String>lhp = new LinkedHashMap<String,String>();
        Calendar now = Calendar.getInstance();
        // Setting HOUR to 0 together with AM_PM AM selects midnight through the 12-hour fields.
        // Milliseconds keep their current value, which the "HH:mm" format does not show.
        now.set(Calendar.HOUR, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.AM_PM, Calendar.AM);
        long midNightLongValue = now.getTimeInMillis();

        for(int i = 0 ; i < noOfInstance ; i++){
            Date date = new Date(midNightLongValue);
            // The key keeps the 24-hour hour with an AM/PM marker appended.
            // getRemindOnTimeInterval later keeps only its first five characters, "HH:mm", as the
            // option value.
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm a");
            String halfHourInterval = formatter.format(date);
            String timeIn12Format = getTimeInTwelveFormat(halfHourInterval);
            midNightLongValue = midNightLongValue + intervalInLong;
            lhp.put(halfHourInterval,timeIn12Format);            
        }
        return lhp;
    }
    
    /**
     * Lower-cases str and, when its first character is "0", removes the character at pos: ("09:30
     * AM", 0) gives "9:30 am", while "10:30 AM" only becomes "10:30 am". The test always looks at
     * index 0, whatever pos is. An empty string throws StringIndexOutOfBoundsException.
     */
    public static String trimZeroNMakeInLowerCase(String str , int pos) throws Exception{
		String strInLower = str.toLowerCase();
		char aChar = strInLower.charAt(0);
		String firstStr = Character.toString(aChar);
		String zeroAsStr = "0";
		String finalStr;
		if(firstStr.compareTo(zeroAsStr)==0 ){
			finalStr = strInLower.substring(0,pos) + strInLower.substring(pos+1);		
		}
		else{
			finalStr = strInLower;
		}
		return finalStr;
	}
    /**
     * Builds the "associate to" select for the activity forms and stores its HTML under
     * "assSelBox". Option values are ASSOCIATED_KEY codes: 0 none, 1 request, 2 contract, 3
     * account, 4 contact. "None" is always offered. Requests need "ViewRequests"; contracts need
     * "ViewServiceContract" and the Contracts module enabled; accounts and contacts are both gated
     * by "ViewAccounts".
     */
    public JSONObject getAssociated2SelBox(HttpServletRequest request , JSONObject json) throws Exception{    	
    	SDAuthorizationUtil sdAuthUtil = SDAuthorizationUtil.getInstance();
    	// get the resource bundle for the language
    	SDResourceBundle bnd = new SDResourceBundle(request);
    	StringBuilder selBox = new StringBuilder("<select id='mSearch' class='formStyle height19 reletedto' style='width: 110px'>");
		//None opt element
		selBox.append("<option value='0'>");
    	selBox.append(bnd.getString("sdp.admin.technician.addtechnician.departmentname.none"));
    	selBox.append("</option>");
        //requests module 
    	if(sdAuthUtil.isUserPermitted(request,"ViewRequests"))
    	{
    		selBox.append("<option value='1'>");
    		selBox.append(bnd.getString("sdp.requests.common.requests"));
    		selBox.append("</option>");
    	}
    	//contract
    	if(sdAuthUtil.isUserPermitted(request,"ViewServiceContract") && sdUtil.isModuleEnabled("Contracts")){
    		selBox.append("<option value='2'>");
    		selBox.append(bnd.getString("sdp.admin.roles.addrole.contract"));
    		selBox.append("</option>");
    	}

    	if(sdAuthUtil.isUserPermitted(request,"ViewAccounts"))
    	{
            //account module
    		selBox.append("<option value='3'>");
    		selBox.append(bnd.getString("sdp.admin.common.account"));
    		selBox.append("</option>");

            //User module
    		selBox.append("<option value='4'>");
    		selBox.append(bnd.getString("sdp.requests.viewrequest.requester"));
    		selBox.append("</option>");
    	}

         selBox.append("</select>");
         json.put("assSelBox", selBox.toString());
         return(json);
    }
	
	/**
	 * Builds the recurrence-type select under "recSelBox". Values match the first character of a
	 * RecPattern as getMap4RecStartTime reads it: 1 daily, 2 weekly, 3 monthly, 4 yearly, and 0
	 * for no recurrence.
	 */
	public JSONObject getRecurringSelBox(HttpServletRequest request , JSONObject json) throws Exception{
    	
    	// get the resource bundle for the language
    	SDResourceBundle bnd = new SDResourceBundle(request);
    	
		StringBuilder selBox = new StringBuilder("<select id='recSelB' name='rec_info' class='formStyle height19' style='width:110px;'>");
		//None opt element
		selBox.append("<option value='0'>");
    	selBox.append(bnd.getString("sdp.requests.viewrequest.noRefresh"));
    	selBox.append("</option>");
    	//Daily
		selBox.append("<option value='1'>");
    	selBox.append(bnd.getString("scp.activity.task.daily"));
    	selBox.append("</option>");
            //Weekly
                selBox.append("<option value='2'>");
                selBox.append(bnd.getString("scp.activity.task.weekly"));
                selBox.append("</option>");
            //Monthly
                selBox.append("<option value='3'>");
                selBox.append(bnd.getString("scp.activity.task.monthly"));
                selBox.append("</option>");
            //Yearly
                selBox.append("<option value='4'>");
                selBox.append(bnd.getString("scp.activity.task.yearly"));
                selBox.append("</option>");

        json.put("recSelBox", selBox.toString());
        return(json);
    }


        /**
         * getting no of weeks options for a year.
         */
        public String getSecondOptFirstSelectBox4Year(HttpServletRequest request) throws Exception {
                // Wraps the week-number options in the select "dayInsForYr", which
                // getActValues4Edit fills when editing a yearly nth-weekday pattern.
                StringBuilder selDayNoForYr = new StringBuilder("<select id='dayInsForYr' style='width: 80px;' class='formStyle'>");
                String options = getSelBoxOptions4WeekNos(request);
                selDayNoForYr.append(options);
                selDayNoForYr.append("</select>");
                return selDayNoForYr.toString();
         }
	
        /**
         * getting no of weeks options for a month.
         */
	public String getSecondOptFirstSelectBox4Month(HttpServletRequest request) throws Exception {
            // The same week-number options in the select "dayInsForMon", which getActValues4Edit
            // fills for a monthly nth-weekday pattern.
            StringBuilder selDayNoForMon = new StringBuilder("<select id='dayInsForMon' style='width: 80px;' class='formStyle'>");
            String options = getSelBoxOptions4WeekNos(request);
            selDayNoForMon.append(options);
            selDayNoForMon.append("</select>");
            return selDayNoForMon.toString();
         }

        /**
         * getting names of days for second select box in second option for a month.
         */
	public String getSecondOptSecondSelectBox4Month(HttpServletRequest request) throws Exception {
            // Weekday options in the select "selDayForMon", used by the monthly nth-weekday
            // pattern.
            StringBuilder selectDayForMon = new StringBuilder("<select style='width: 94px;' id='selDayForMon' class='formStyle'>");
            String options = getSelBoxOptions4WeekDaysNames(request);
            selectDayForMon.append(options);
            selectDayForMon.append("</select>");
            return selectDayForMon.toString();
         }

        /**
         * getting names of days for second select box in second option for a year.
         */
	public String getSecondOptSecondSelectBox4Year(HttpServletRequest request) throws Exception {
            // Weekday options in the select "selDayForYr", used by the yearly nth-weekday pattern.
            StringBuilder selectDayForYr = new StringBuilder("<select style='width: 94px;' id='selDayForYr' class='formStyle'>");
            String options = getSelBoxOptions4WeekDaysNames(request);
            selectDayForYr.append(options);
            selectDayForYr.append("</select>");
            return selectDayForYr.toString();
         }

        /**
         * getting names of days with their id as its value
         */
	public String getSelBoxOptions4WeekDaysNames(HttpServletRequest request ) throws Exception {
            // Option values run from 0 for Sunday to 6 for Saturday, the day codes
            // getEncodedDay4Task produces and RecPattern stores. The monthly and yearly generators
            // add 1 to reach Calendar.DAY_OF_WEEK, where Sunday is 1.
            SDResourceBundle bnd = new SDResourceBundle(request);
            StringBuilder dayOption = new StringBuilder("<option value='0'>"+bnd.getString("sdp.days.sun")+"</option>");
            StringBuilder options = new  StringBuilder("<option value='1'>");
            options.append(bnd.getString("sdp.days.mon"));
            options.append("</option>");
            options.append("<option value='2'>");
            options.append(bnd.getString("sdp.days.tue"));
            options.append("</option>");
            options.append("<option value='3'>");
            options.append(bnd.getString("sdp.days.wed"));
            options.append("</option>");
            options.append("<option value='4'>");
            options.append(bnd.getString("sdp.days.thu"));
            options.append("</option>");
            options.append("<option value='5'>");
            options.append(bnd.getString("sdp.days.fri"));
            options.append("</option>");
            options.append("<option value='6'>");
            options.append(bnd.getString("sdp.days.sat"));
            options.append("</option>");
            dayOption.append(options.toString());
            return dayOption.toString();
        }
        /**
         * getting no of weeks from first to last with id's.
         */
	public String getSelBoxOptions4WeekNos(HttpServletRequest request) throws Exception{
            // Values 1 to 4 mean the first to fourth occurrence and 5 means "last".
            // getMonthlyRepDates and getYearlyRepDates subtract 1, so 5 becomes week index 4,
            // which selects their last-week calculation.
            SDResourceBundle bnd = new SDResourceBundle(request);
            StringBuilder noDayOpt = new StringBuilder("<option value='1'>"+bnd.getString("scp.activity.first")+"</option>");
            StringBuilder options = new  StringBuilder("<option value='2'>");
            options.append(bnd.getString("scp.activity.second"));
            options.append("</option>");
            options.append("<option value='3'>");
            options.append(bnd.getString("scp.activity.third"));
            options.append("</option>");
            options.append("<option value='4'>");
            options.append(bnd.getString("scp.activity.fourth"));
            options.append("</option>");
            options.append("<option value='5'>");
            options.append(bnd.getString("scp.activity.last"));
            options.append("</option>");
            noDayOpt.append(options.toString());
            return noDayOpt.toString();
        }
        /**
         * getting a select box of month names with their id as its value
         */
	public String getFirstOptFirstSelectBox4Year(HttpServletRequest request) throws Exception{
            // Month select "selMonOpt1", used by the yearly day-of-month option.
            StringBuilder selectMonth = new StringBuilder("<select style='width: 94px;' id='selMonOpt1' class='formStyle'>");
            String options = getSelBoxOptions4MonthNames(request);
            selectMonth.append(options);
            selectMonth.append("</select>");
            return selectMonth.toString();
         }

	/**
	 * Month select "selMonOpt2", used by the yearly nth-weekday option.
	 */
	public String getSecondOptThirdSelectBox4Year(HttpServletRequest request) throws Exception{
            StringBuilder selectMonth = new StringBuilder("<select style='width: 94px;' id='selMonOpt2' class='formStyle'>");
            String options = getSelBoxOptions4MonthNames(request);
            selectMonth.append(options);
            selectMonth.append("</select>");
            return selectMonth.toString();
         }
	
	/**
	 * Month values are zero-based, from 0 for January to 11 for December, matching Calendar.MONTH
	 * and encodeMonthCode.
	 */
	public String getSelBoxOptions4MonthNames(HttpServletRequest request) throws Exception{
            SDResourceBundle bnd = new SDResourceBundle(request);
            StringBuilder noDayOpt = new StringBuilder("<option value='0'>"+bnd.getString("sdp.month.jan")+"</option>");
            StringBuilder options = new  StringBuilder("<option value='1'>");
            options.append(bnd.getString("sdp.month.feb"));
            options.append("</option>");
            options.append("<option value='2'>");
            options.append(bnd.getString("sdp.month.mar"));
            options.append("</option>");
            options.append("<option value='3'>");
            options.append(bnd.getString("sdp.month.apr"));
            options.append("</option>");
            options.append("<option value='4'>");
            options.append(bnd.getString("sdp.month.may"));
            options.append("</option>");
            options.append("<option value='5'>");
            options.append(bnd.getString("sdp.month.jun"));
            options.append("</option>");
            options.append("<option value='6'>");
            options.append(bnd.getString("sdp.month.jul"));
            options.append("</option>");
            options.append("<option value='7'>");
            options.append(bnd.getString("sdp.month.aug"));
            options.append("</option>");
            options.append("<option value='8'>");
            options.append(bnd.getString("sdp.month.sep"));
            options.append("</option>");
            options.append("<option value='9'>");
            options.append(bnd.getString("sdp.month.oct"));
            options.append("</option>");
            options.append("<option value='10'>");
            options.append(bnd.getString("sdp.month.nov"));
            options.append("</option>");
            options.append("<option value='11'>");
            options.append(bnd.getString("sdp.month.dec"));
            options.append("</option>");
            noDayOpt.append(options.toString());
            return noDayOpt.toString();
        }
		/**
		 * Transforms the reminder value into a readable format.
		 * @param remInMin value to be transformed.
		 * @return a transformed value of remInMin.
		 */
		public String getAbsoluteReminderTime(long remInMin,HttpServletRequest request)  throws Exception {
			// Picks a unit by range of minutes. 1–59 prints the minutes; 60 prints "1" hour;
			// 61–1079 prints whole hours with truncation (90 → 1, 1000 → 16); 1080–1089 prints 18
			// hours; 1431–10079 prints whole days (2880 → 2); 10080–20159 prints 1 week; every
			// other value prints 2 weeks. The request only supplies the locale for the unit
			// labels.
			SDResourceBundle bnd = new SDResourceBundle(request);
		    Long remInMinInLong = (Long)remInMin;
		    String reminderValue;

		    if(remInMin>0 && remInMin<60){				
		    	reminderValue=remInMinInLong.toString()+" "+bnd.getString("sdp.events.mins");
		    } else if(remInMin>59 && remInMin <61){			    	
		    	reminderValue="1"+" "+bnd.getString("scp.activity.hour");
		    } else if(remInMin>60 && remInMin<1080){
		    	remInMin = remInMin/60;
		    	remInMinInLong = (Long)remInMin;	    	
		    	reminderValue=remInMinInLong.toString()+" "+bnd.getString("sdp.admin.leftpanel.helpdesk.operatinghours.home2");
		    } else if(remInMin>1070 && remInMin < 1080){		    	
		    	reminderValue="1"+" "+bnd.getString("scp.activity.day");
		    } else if(remInMin>1070 && remInMin < 1090){			    	
		    	reminderValue= "18"+" "+bnd.getString("sdp.admin.leftpanel.helpdesk.operatinghours.home2");
		    } else if(remInMin>1430 && remInMin < 10080){
		    	remInMin = remInMin/1440;
		    	remInMinInLong = (Long)remInMin;
		    	reminderValue=remInMinInLong.toString()+" "+bnd.getString("sdp.contract.addNew.day");
		    } else if(remInMin>10070 && remInMin < 20160){		    	
		    	reminderValue="1"+" "+bnd.getString("sdp.home.week");
		    } else { 				    	
		    	reminderValue="2"+" "+bnd.getString("sdp.home.weeks");
		    }

		    return reminderValue;
		}


    /**
 * method to get Daily Repeat Dates
 */
public String getDailyRepDates(HashMap<String, Object> dailyInfo) throws Exception {
  // Expands a daily recurrence into occurrence times, returned in order as comma-separated epoch
  // milliseconds. It reads "RecEveryDay" (interval), "EndTimes" (count, or 0 for end-by-date),
  // "StartDate", "RecurringTillDate", "DailyRecOption" (0 for every N days, 1 for weekdays only)
  // and "TimeZone", the keys getMap4RecStartTime fills. Each occurrence keeps the start's hour and
  // minute in the activity's zone, with seconds cleared. A malformed number is logged and whatever
  // was built so far is returned.
  String dailyRepDatesStr = "";
  try {
    String repeatEvery = (String) dailyInfo.get("RecEveryDay");
    String occurence = (String) dailyInfo.get("EndTimes");
    Long startTime = (Long) dailyInfo.get("StartDate");
    Long repeatUntil = (Long) dailyInfo.get("RecurringTillDate");
    String dailyRecOpt = (String) dailyInfo.get("DailyRecOption");
    int repeatInterval = Integer.parseInt(repeatEvery);
    // Without an end date the limit becomes 0, which turns off the end-date checks below.
    if (repeatUntil == null) {
      repeatUntil = new Long(0);
    }
    int count = 0;
    int loopBrkCnt = 10;
    int repInvl = repeatInterval;

    int repOpt = Integer.parseInt(dailyRecOpt);
    int repCnt = Integer.parseInt(occurence);
    long repUntil = repeatUntil;

    // End-by-date ranges carry EndTimes "0", so the count is derived from the span, rounded up and
    // at least 1. A start at 09:00 and an end three days and three hours later give 3 whole days
    // plus a remainder, so 4 occurrences.
    if (repCnt == 0) {
      repCnt = Integer.parseInt(Long.toString((repUntil - startTime) / (1000 * 60 * 60 * 24)));
      int reminderVal = Integer.parseInt(Long.toString((repUntil - startTime) % (1000 * 60 * 60 * 24)));
      if (repCnt == 0) {
        repCnt = 1;
      }
      if (reminderVal > 0) {
        repCnt++;
      }
    }
    String eventTZ = (String) dailyInfo.get("TimeZone");
    // Occurrences are computed in the activity's own zone, and hour and minute are set again on
    // every pass, so the wall-clock time stays the same across daylight-saving changes in that
    // zone.
    Calendar repCalObj = Calendar.getInstance(TimeZone.getTimeZone(
      eventTZ));
    repCalObj.setTimeInMillis(startTime);
    int hod = repCalObj.get(Calendar.HOUR_OF_DAY);
    int mod = repCalObj.get(Calendar.MINUTE);

    if (repOpt == 0) {
      for (; count < repCnt; count++) {
        // Guard shared by all four generators: after ten passes with no counted occurrence, the
        // eleventh returns the marker "invalid recurrence" instead of dates.
        // getFutureTime4Schedule then fails to parse the marker as a number and throws
        // NumberFormatException.
        if ((loopBrkCnt == 0) && (count == 0)) {
          return "invalid recurrence";
        }
        loopBrkCnt--;
        repCalObj.set(Calendar.HOUR_OF_DAY, hod);
        repCalObj.set(Calendar.MINUTE, mod);
        repCalObj.set(Calendar.SECOND, 0);
        repCalObj.set(Calendar.MILLISECOND, 0);
        long repDateinLong = repCalObj.getTimeInMillis();
        Calendar tmpCalObj = (Calendar) repCalObj.clone();
        setCalTime(tmpCalObj, 0, 0, 0);
        if (repUntil > 0) {
          // In the every-N-days option the loop stops once an occurrence lies more than one day
          // past the end date. When the end date is a midnight, an occurrence at any time on that
          // day is kept.
          if (repDateinLong > (repUntil + 1000 * 60 * 60 * 24)) {
            break;
          }
        }
        // The separator is left out for the first entry, which gives "t1,t2,t3" without a leading
        // comma.
        dailyRepDatesStr += (((count == 0) || dailyRepDatesStr.equals("")) ? "" + repDateinLong : "," + repDateinLong);
        // Adding to DAY_OF_MONTH past the month's end rolls into the next month because Calendar
        // is lenient by default, so the 30th plus 3 in a 31-day month lands on the 2nd.
        repCalObj.set(Calendar.DAY_OF_MONTH, repCalObj.get(Calendar.DAY_OF_MONTH) + repInvl);
      }
    } else if (repOpt == 1) {
      // Weekday option: steps one calendar day at a time and counts only Monday to Friday, so
      // starting on a Friday with a count of 3 gives Friday, Monday and Tuesday. The end-date test
      // compares each occurrence's midnight with RecurringTillDate.
      while (count < repCnt) {
        if ((loopBrkCnt == 0) && (count == 0)) {
          return "invalid recurrence";
        }
        loopBrkCnt--;
        repCalObj.set(Calendar.HOUR_OF_DAY, hod);
        repCalObj.set(Calendar.MINUTE, mod);
        repCalObj.set(Calendar.SECOND, 0);
        repCalObj.set(Calendar.MILLISECOND, 0);
        long repDateinLong = repCalObj.getTimeInMillis();
        Calendar tmpCalObj = (Calendar) repCalObj.clone();
        setCalTime(tmpCalObj, 0, 0, 0);
        if (repUntil > 0) {
          if (tmpCalObj.getTimeInMillis() > repUntil) {
            break;
          }
        }

        // Weekend days are stepped over without counting, so repCnt counts weekdays only.
        if ((repCalObj.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) && (repCalObj.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY)) {
          dailyRepDatesStr += (((count == 0) || dailyRepDatesStr.equals("")) ? "" + repDateinLong : "," + repDateinLong);
          count++;
        }
        repCalObj.set(Calendar.DAY_OF_MONTH, repCalObj.get(Calendar.DAY_OF_MONTH) + 1);
      }
    }
    dailyRepDatesStr = dailyRepDatesStr.trim();
  }
  catch (NumberFormatException e) {
    logger.log(Level.SEVERE, "Problem in calculating daily repeat dates", e);
  }
  return dailyRepDatesStr;
}


    /**
 * method to get Weekly Repeat Dates
 */
public String getWeeklyRepDates(HashMap<String, Object> weekInfo) throws
  Exception {
  // Expands a weekly recurrence. Weeks are anchored on the Sunday of the start's week and advanced
  // by repInvl × 7 days; in each visited week, every day in "SelectedDaysOfWeek" becomes an
  // occurrence at the start's hour and minute. Occurrences earlier than StartDate are skipped and
  // not counted. The result is comma-separated epoch milliseconds; a malformed number is logged
  // and the partial list returned.
  String weeklyRepDatesStr = "";
  Long startTime = (Long) weekInfo.get("StartDate");
  try {
    String repeatEvery = (String) weekInfo.get("RecEveryDay");
    String occurence = (String) weekInfo.get("EndTimes");
    Long repeatUntil = (Long) weekInfo.get("RecurringTillDate");
    boolean allDay = false;
    // "AllDayEvent" is only set for events. Tasks leave it absent, which counts as false.
    if (weekInfo.get("AllDayEvent") != null) {
      if ( (Boolean) ((Boolean) weekInfo.get("AllDayEvent")).booleanValue()) {
        allDay = true;
      }
    }
    if (repeatUntil == null) {
      repeatUntil = new Long(0);
    }

    int count = 0;
    int loopBrkCnt = 10;
    int repInvl = Integer.parseInt(repeatEvery);

    int repCnt = Integer.parseInt(occurence);
    long repUntil = repeatUntil;

    // End-by-date ranges derive the count from whole days between start and end, at least 1,
    // without the rounding up the daily generator applies.
    if (repCnt == 0) {
      repCnt = Integer.parseInt(Long.toString((repUntil - startTime) /
        (1000 * 60 * 60 * 24)));
      if (repCnt == 0) {
        repCnt = 1;
      }
    }
    String eventTZ = (String) weekInfo.get("TimeZone");
    String repByWkDays[] = (String[]) weekInfo.get("SelectedDaysOfWeek");

    Calendar repCalObj = Calendar.getInstance(TimeZone.getTimeZone(
      eventTZ));
    repCalObj.setTimeInMillis(startTime);
    int hod = repCalObj.get(Calendar.HOUR_OF_DAY);
    int mod = repCalObj.get(Calendar.MINUTE);
    if (repByWkDays.length == 0) {
      repByWkDays = new String[1];
      repByWkDays[0] = repCalObj.get(Calendar.DAY_OF_WEEK) + "";
    }
    // Moves back to the Sunday of the week: a Wednesday (DAY_OF_WEEK 4) goes back 3 days.
    Calendar wkstCalObj = (Calendar) repCalObj.clone();
    wkstCalObj.set(Calendar.DAY_OF_MONTH,
      wkstCalObj.get(Calendar.DAY_OF_MONTH) -
      (wkstCalObj.get(Calendar.DAY_OF_WEEK) - 1));
    boolean isreached = false;

    Calendar tmpWkstCalObj = (Calendar) wkstCalObj.clone();
    while (count < repCnt) {
      if ((loopBrkCnt == 0) && (count == 0)) {
        return "invalid recurrence";
      }
      loopBrkCnt--;
      tmpWkstCalObj.set(Calendar.DAY_OF_MONTH,
        tmpWkstCalObj.get(Calendar.DAY_OF_MONTH) -
        (tmpWkstCalObj.get(Calendar.DAY_OF_WEEK) - 1));
      // A week qualifies when its distance in days from the anchor week divides evenly by repInvl.
      int noOfDays = daysBetween(wkstCalObj, tmpWkstCalObj);
      if ( (noOfDays % repInvl) == 0) {
        for (String repByWkDay : repByWkDays) {
          Calendar tmpCalObj = (Calendar) tmpWkstCalObj.clone();
          int repDay = Integer.parseInt(repByWkDay, 10);
          // Day codes run from 0 for Sunday to 6 for Saturday, while the week here starts at
          // DAY_OF_WEEK 1. Code 1 therefore lands on Sunday and code 0 on the Saturday before. The
          // one-day shift below then moves each to its own day, Monday and Sunday, for anything
          // that is not an all-day event.
          tmpCalObj.set(Calendar.DAY_OF_MONTH, tmpCalObj.get(Calendar.DAY_OF_MONTH) +
            (repDay - tmpCalObj.get(Calendar.DAY_OF_WEEK)));
          tmpCalObj.set(Calendar.HOUR_OF_DAY, hod);
          tmpCalObj.set(Calendar.MINUTE, mod);
          tmpCalObj.set(Calendar.SECOND, 0);
          tmpCalObj.set(Calendar.MILLISECOND, 0);
          long repDateinLong = tmpCalObj.getTimeInMillis();
          Calendar tmpCalObj1 = (Calendar) tmpCalObj.clone();
          setCalTime(tmpCalObj1, 0, 0, 0);
          // Stops the whole expansion once an occurrence's midnight passes the end date or the
          // count has been reached.
          if ( (repUntil > 0 && tmpCalObj1.getTimeInMillis() > repUntil) ||
            count == repCnt) {
            isreached = true;
            break;
          }
          // Adds 24 hours when the event is not all-day; this is the step that turns the 0-based
          // day code into the matching weekday, as traced above.
          if(!allDay){
              repDateinLong = repDateinLong + (24*3600*1000);
          }
          // Example: start Wednesday 10:00, every week on codes 1 and 3, count 3. The first week's
          // Monday is before the start and skipped; then Wednesday, the next Monday and the next
          // Wednesday are kept.
          if (repDateinLong >= startTime) {
            weeklyRepDatesStr += (((count == 0) ||
              weeklyRepDatesStr.equals("")) ? "" + repDateinLong :
              "," + repDateinLong);
            count++;
          }
        }
      }
      if (isreached) {
        break;
      }
      tmpWkstCalObj.set(Calendar.DAY_OF_MONTH, tmpWkstCalObj.get(Calendar.
        DAY_OF_MONTH) + (repInvl * 7));
    }
    weeklyRepDatesStr = weeklyRepDatesStr.trim();
  }
  catch (NumberFormatException e) {
    logger.log(Level.SEVERE, "Problem in calculating weekly repeat dates  {0}",
      e);
  }
  return weeklyRepDatesStr;
}


    /**
 * method to get Monthly Repeat Dates
 */
public String getMonthlyRepDates(HashMap<String, Object> monthInfo) throws
  Exception {
  // Expands a monthly recurrence in one of two forms chosen by "MonRecOption". 0 repeats on day
  // "DateOfMonth", or on the start's day, every repInvl months; any other value repeats on the
  // "CountOfWeek"-th "DayOfWeek" every repInvl months. Candidates before the start are skipped and
  // not counted. Output and error handling match the daily generator.
  String monthlyRepDatesStr = "";
  Long startTime = (Long) monthInfo.get("StartDate");
  try {
    String repeatEvery = (String) monthInfo.get("RecEveryDay");
    String occurence = (String) monthInfo.get("EndTimes");
    String monRecOpt = (String) monthInfo.get("MonRecOption");
    Long tillDateRec = (Long) monthInfo.get("RecurringTillDate");
    if (tillDateRec == null) {
      tillDateRec = new Long(0);
    }
    int count = 0;
    int loopBrkCnt = 10;
    int repInvl = Integer.parseInt(repeatEvery);
    int repCnt = Integer.parseInt(occurence);
    long repUntil = tillDateRec;

    if (repCnt == 0) {
      repCnt = Integer.parseInt(Long.toString((repUntil - startTime) /
        (1000 * 60 * 60 * 24)));
      if (repCnt == 0) {
        repCnt = 1;
      }
    }
    int repOpt = Integer.parseInt(monRecOpt);
    String eventTZ = (String) monthInfo.get("TimeZone");

    Calendar repCalObj = Calendar.getInstance(TimeZone.getTimeZone(
      eventTZ));
    repCalObj.setTimeInMillis(startTime);
    int hod = repCalObj.get(Calendar.HOUR_OF_DAY);
    int mod = repCalObj.get(Calendar.MINUTE);
    Calendar tmpCalObj = (Calendar) repCalObj.clone();
    tmpCalObj.set(Calendar.DAY_OF_MONTH, 1);
    if (repOpt != 0) {
        String repeatDay = (String) monthInfo.get("DayOfWeek");
        String repeatDayArr[] = new String[1];
        if (!"".equals(repeatDay)) {
            // The stored day code 0–6 is raised by one to Calendar's DAY_OF_WEEK numbering, so
            // Sunday 0 becomes 1. An empty DayOfWeek leaves the slot null, so parsing the day
            // below throws NumberFormatException and the method returns what it had collected, an
            // empty string.
            repeatDayArr[0] = Long.toString(Long.parseLong(repeatDay) + 1);
        }
        String repeatTOWK = (String) monthInfo.get("CountOfWeek");
        String repByWkDays[] = repeatDayArr;
      if (repByWkDays.length == 0) {
        repByWkDays = new String[1];
        repByWkDays[0] = repCalObj.get(Calendar.DAY_OF_WEEK) + "";
      }
      int cdat = repCalObj.get(Calendar.DAY_OF_MONTH);
      // Without CountOfWeek, the week is derived from the start's day of month as (day − day mod
      // 7) / 7. Day 15 gives 2, which becomes the second week after the −1 below; day 6 gives 0,
      // which becomes −1 and is rejected.
      int tmpwk = ( (cdat - (cdat % 7)) / 7);
      int towk = (!repeatTOWK.equals("")) ? Integer.parseInt(repeatTOWK, 10) :
        tmpwk;
      towk -= 1;

      int day = Integer.parseInt(repByWkDays[repByWkDays.length -1], 10);
      // Only week indexes 0 to 4 are accepted, that is CountOfWeek 1 to 5; anything else returns
      // "invalid recurrence".
      if (towk < 0 || towk > 4) {
        return "invalid recurrence";
      }
      while (count < repCnt) {
        if ((loopBrkCnt == 0) && (count == 0)) {
          return "invalid recurrence";
        }
        loopBrkCnt--;
        // Last-weekday case: starts seven days before the month's last day and moves forward 1 to
        // 7 days to the wanted weekday. In a 31-day month whose 24th is a Wednesday (4), asking
        // for Friday (6) gives d = 2 and so the 26th.
        if (towk == 4) {
          tmpCalObj.set(Calendar.DAY_OF_MONTH,
                        tmpCalObj.getActualMaximum(Calendar.DAY_OF_MONTH) - 7);
          int tday = tmpCalObj.get(Calendar.DAY_OF_WEEK);
          int d = tday < day ? day - tday : 7 - (tday - day);
          tmpCalObj.set(Calendar.DAY_OF_MONTH,
                        tmpCalObj.get(Calendar.DAY_OF_MONTH) + d);
        }
        else {
          // Nth-weekday case: finds the first wanted weekday of the month, then adds whole weeks.
          // If the 1st is a Thursday (5) and Monday (2) is wanted, d = 7 − 3 = 4 gives the 5th,
          // and the second week (index 1) gives the 12th.
          tmpCalObj.set(Calendar.DAY_OF_MONTH, 1);
          int tday = tmpCalObj.get(Calendar.DAY_OF_WEEK);
          int d = tday <= day ? day - tday : 7 - (tday - day);
          tmpCalObj.set(Calendar.DAY_OF_MONTH,
                        tmpCalObj.get(Calendar.DAY_OF_MONTH) + d + (towk * 7));
        }
        tmpCalObj.set(Calendar.HOUR_OF_DAY, hod);
        tmpCalObj.set(Calendar.MINUTE, mod);
        tmpCalObj.set(Calendar.SECOND, 0);
        tmpCalObj.set(Calendar.MILLISECOND, 0);
        // Candidates earlier than the start instant are skipped and not counted, so the first
        // occurrence is never before StartDate.
        if (tmpCalObj.getTime().compareTo(repCalObj.getTime()) >= 0) {
          long repDateinLong = tmpCalObj.getTimeInMillis();
          Calendar tmpCalObj1 = (Calendar) tmpCalObj.clone();
          setCalTime(tmpCalObj1, 0, 0, 0);
          if (repUntil > 0) {
            if (tmpCalObj1.getTimeInMillis() > repUntil) {
              break;
            }
          }
          if (repDateinLong >= startTime) {
            monthlyRepDatesStr += (((count == 0) ||
              monthlyRepDatesStr.equals("")) ? "" + repDateinLong :
              "," + repDateinLong);
          }
          count++;
        }
        // Resetting to the 1st before adding months keeps a late day such as the 31st from rolling
        // the month over.
        tmpCalObj.set(Calendar.DAY_OF_MONTH, 1);
        tmpCalObj.set(Calendar.MONTH, tmpCalObj.get(Calendar.MONTH) + repInvl);
      }
    }
    else {
      String monRecDate = (String) monthInfo.get("DateOfMonth");
      int repDate = (!monRecDate.equals("")) ? Integer.parseInt(monRecDate,
        10) : repCalObj.get(Calendar.DAY_OF_MONTH);
      while (count < repCnt) {
        if ((loopBrkCnt == 0) && (count == 0)) {
          return "invalid recurrence";
        }
        loopBrkCnt--;
        int month = tmpCalObj.get(Calendar.MONTH);
        boolean isvalid = true;
        // Day 29 is skipped in February of years not divisible by 4; day 30 in February; day 31 in
        // February, April, June, September and November (months 1, 3, 5, 8, 10). Skipped months
        // are not counted, so day 31 monthly from January yields January, March, May and so on.
        if (repDate == 29) {
          if (month == 1 && (tmpCalObj.get(Calendar.YEAR) % 4 != 0)) {
            isvalid = false;
          }
        }
        else {
          if ( (repDate == 30)) {
            if (month == 1) {
              isvalid = false;
            }
          }
          else {
            if ( (repDate == 31)) {
              if ( (month == 1) || (month == 3) || (month == 5) ||
                  (month == 8) || (month == 10)) {
                isvalid = false;
              }
            }
          }
        }
        if (isvalid) {
          tmpCalObj.set(Calendar.DAY_OF_MONTH, repDate);
          tmpCalObj.set(Calendar.HOUR_OF_DAY, hod);
          tmpCalObj.set(Calendar.MINUTE, mod);
          tmpCalObj.set(Calendar.SECOND, 0);
          tmpCalObj.set(Calendar.MILLISECOND, 0);
          if (tmpCalObj.getTime().compareTo(repCalObj.getTime()) >= 0) {
            long repDateinLong = tmpCalObj.getTimeInMillis();

            Calendar tmpCalObj1 = (Calendar) tmpCalObj.clone();
            setCalTime(tmpCalObj1, 0, 0, 0);
            if (repUntil > 0) {
              if (tmpCalObj1.getTimeInMillis() > repUntil) {
                break;
              }
            }
            if (repDateinLong >= startTime) {
              monthlyRepDatesStr += (((count == 0) ||
                                      monthlyRepDatesStr.equals("")) ?
                                     "" + repDateinLong : "," + repDateinLong);
            }
            count++;
          }
        }
        tmpCalObj.set(Calendar.DAY_OF_MONTH, 1);
        tmpCalObj.set(Calendar.MONTH, tmpCalObj.get(Calendar.MONTH) + repInvl);
      }
    }
    monthlyRepDatesStr = monthlyRepDatesStr.trim();
  }
  catch (NumberFormatException e) {
    logger.log(Level.SEVERE, "Problem in calculating monthly repeat dates ", e);
  }
  return monthlyRepDatesStr;
}

    /**
 * method to get Yearly Repeat Dates
 */
public String getYearlyRepDates(HashMap<String, Object> yearInfo) throws
  Exception {
  // Expands a yearly recurrence on a fixed month, "MonthOfYear" (0–11) or the start's month. It
  // repeats either on a day of that month ("YearRecOpt" 0) or on the nth weekday of it. Each pass
  // advances one year. Unlike the monthly generator, a day impossible for the month, such as 31 in
  // April, returns "invalid recurrence" at once instead of skipping the year.
  String yearlyRepDatesStr = "";
  try {
    Long startTime = (Long) yearInfo.get("StartDate");
    String occurence = (String) yearInfo.get("EndTimes");
    String yearRecOpt = (String) yearInfo.get("YearRecOpt");
    String monRecYear = (String) yearInfo.get("MonthOfYear");
    Long repeatUntil = (Long) yearInfo.get("RecurringTillDate");
    if (repeatUntil == null) {
      repeatUntil = new Long(0);
    }

    int count = 0;
    int loopBrkCnt = 10;

    int repCnt = Integer.parseInt(occurence);
    int repOpt = Integer.parseInt(yearRecOpt);
    long repUntil = repeatUntil;
    if (repCnt == 0) {
      repCnt = Integer.parseInt(Long.toString((repUntil - startTime) /
        (1000 * 60 * 60 * 24)));
      if (repCnt == 0) {
        repCnt = 1;
      }
    }
    String eventTZ = (String) yearInfo.get("TimeZone");
   
    Calendar repCalObj = Calendar.getInstance(TimeZone.getTimeZone(
      eventTZ));
    repCalObj.setTimeInMillis(startTime);
    Calendar tmpCalObj = (Calendar) repCalObj.clone();
    tmpCalObj.set(Calendar.DAY_OF_MONTH, 1);

    // An empty MonthOfYear falls back to the month of the start.
    int repMonth = (!monRecYear.equals("")) ?
      Integer.parseInt(monRecYear, 10) :
      repCalObj.get(Calendar.MONTH);
    int hod = repCalObj.get(Calendar.HOUR_OF_DAY);
    int mod = repCalObj.get(Calendar.MINUTE);

    if (repOpt != 0) {
        String repeatDay = (String) yearInfo.get("DayOfWeek");
        String repeatDayArr[] = new String[1];
        if (!"".equals(repeatDay)) {
            repeatDayArr[0] = Long.toString(Long.parseLong(repeatDay) + 1);
        }
        String repeatTOWK = (String) yearInfo.get("CountOfWeek");
        String repByDays[] = repeatDayArr;
      if (repByDays.length == 0) {
        repByDays = new String[1];
        repByDays[0] = repCalObj.get(Calendar.DAY_OF_WEEK) + "";
      }
      int day = Integer.parseInt(repByDays[repByDays.length - 1], 10);
      // The month is set once before the loop. Later passes only reset the day and add a year, so
      // the month stays the same.
      tmpCalObj.set(Calendar.MONTH, repMonth);
      int cdat = repCalObj.get(Calendar.DAY_OF_MONTH);
      int tmpwk = ( (cdat - (cdat % 7)) / 7);
      int towk = (!repeatTOWK.equals("")) ? Integer.parseInt(repeatTOWK, 10) :
        tmpwk;
      towk -= 1;
      if (towk < 0 || towk > 4) {
        return "invalid recurrence";
      }
      while (count < repCnt) {
        if ((loopBrkCnt == 0) && (count == 0)) {
          return "invalid recurrence";
        }
        loopBrkCnt--;
        if (towk == 4) {
          tmpCalObj.set(Calendar.DAY_OF_MONTH,
                        tmpCalObj.getActualMaximum(Calendar.DAY_OF_MONTH) - 7);
          int tday = tmpCalObj.get(Calendar.DAY_OF_WEEK);
          int d = tday < day ? day - tday : 7 - (tday - day);
          tmpCalObj.set(Calendar.DAY_OF_MONTH,
                        tmpCalObj.get(Calendar.DAY_OF_MONTH) + d);
        }
        else {
          tmpCalObj.set(Calendar.DAY_OF_MONTH, 1);
          int tday = tmpCalObj.get(Calendar.DAY_OF_WEEK);
          int d = tday <= day ? day - tday : 7 - (tday - day);
          tmpCalObj.set(Calendar.DAY_OF_MONTH,
                        tmpCalObj.get(Calendar.DAY_OF_MONTH) + d + (towk * 7));
        }
        tmpCalObj.set(Calendar.HOUR_OF_DAY, hod);
        tmpCalObj.set(Calendar.MINUTE, mod);
        tmpCalObj.set(Calendar.SECOND, 0);
        tmpCalObj.set(Calendar.MILLISECOND, 0);
        if (tmpCalObj.getTime().compareTo(repCalObj.getTime()) >= 0) {
          long repDateinLong = tmpCalObj.getTimeInMillis();
          Calendar tmpCalObj1 = (Calendar) tmpCalObj.clone();
          setCalTime(tmpCalObj1, 0, 0, 0);
          if (repUntil > 0) {
            if (tmpCalObj1.getTimeInMillis() > repUntil) {
              break;
            }
          }
          if (repDateinLong >= startTime) {
            yearlyRepDatesStr += (((count == 0) ||
              yearlyRepDatesStr.equals("")) ? "" + repDateinLong :
              "," + repDateinLong);
          }
          count++;
        }
        tmpCalObj.set(Calendar.DAY_OF_MONTH, 1);
        tmpCalObj.add(Calendar.YEAR, 1);
      }
    }
    else {
      String monRecDate = (String) yearInfo.get("DateOfMonth");
      int repDate = (!monRecDate.equals("")) ? Integer.parseInt(monRecDate, 10) :
        repCalObj.get(Calendar.DAY_OF_MONTH);
      while (count < repCnt) {
        if ((loopBrkCnt == 0) && (count == 0)) {
          return "invalid recurrence";
        }
        loopBrkCnt--;
        boolean isvalid = true;
        // A 29th of February is accepted only in years divisible by 4, checked against each pass's
        // year. A yearly February 29 recurrence therefore returns "invalid recurrence" for the
        // whole expansion once the loop reaches a year not divisible by 4.
        if (repDate == 29) {
          if (repMonth == 1 && (tmpCalObj.get(Calendar.YEAR) % 4 != 0)) {
            isvalid = false;
          }
        }
        else if ( (repDate == 30) && (repMonth == 1)) {
          isvalid = false;
        }
        else if ( (repDate == 31) &&
                 ( (repMonth == 1) || (repMonth == 3) || (repMonth == 5) ||
                  (repMonth == 8) || (repMonth == 10))) {
          isvalid = false;
        }
        if (!isvalid) {
          return "invalid recurrence";
        }
        tmpCalObj.set(Calendar.DAY_OF_MONTH, repDate);
        tmpCalObj.set(Calendar.MONTH, repMonth);
        tmpCalObj.set(Calendar.HOUR_OF_DAY, hod);
        tmpCalObj.set(Calendar.MINUTE, mod);
        tmpCalObj.set(Calendar.SECOND, 0);
        tmpCalObj.set(Calendar.MILLISECOND, 0);
        if (tmpCalObj.getTime().compareTo(repCalObj.getTime()) >= 0) {
          long repDateinLong = tmpCalObj.getTimeInMillis();
          Calendar tmpCalObj1 = (Calendar) tmpCalObj.clone();
          setCalTime(tmpCalObj1, 0, 0, 0);
          if (repUntil > 0) {
            if (tmpCalObj1.getTimeInMillis() > repUntil) {
              break;
            }
          }
          if (repDateinLong >= startTime) {
            yearlyRepDatesStr += (((count == 0) ||
              yearlyRepDatesStr.equals("")) ? "" + repDateinLong :
              "," + repDateinLong);
          }
          count++;
        }
        tmpCalObj.set(Calendar.DAY_OF_MONTH, 1);
        tmpCalObj.add(Calendar.YEAR, 1);
      }
    }

    yearlyRepDatesStr = yearlyRepDatesStr.trim();
  }
  catch (NumberFormatException e) {
    logger.log(Level.SEVERE, "Problem in calculating yearly repeat dates", e);
  }
  return yearlyRepDatesStr;
}

    /**
     * Sets the time of day to hr:min:sec with milliseconds zeroed. The generators call it with 0,
     * 0, 0 to get an occurrence's midnight for their end-date comparisons.
     */
    public static void setCalTime(Calendar cal, int hr, int min, int sec) {
    cal.set(Calendar.HOUR_OF_DAY, hr);
    cal.set(Calendar.MINUTE, min);
    cal.set(Calendar.SECOND, sec);
    cal.set(Calendar.MILLISECOND, 0);
    return;
  }

	/**
	 * Counts calendar days between two dates, in either order. Within one year it subtracts the
	 * DAY_OF_YEAR values. For dates in consecutive years it adds the days left in the earlier year
	 * to the later date's day of year: from the fourth-to-last day of a 365-day year to the fourth
	 * day of the next year gives 3 + 4 = 7.
	 */
	public static int daysBetween(Calendar c1, Calendar c2)
	{
		int diff= 0;
		Calendar e = Calendar.getInstance();
		Calendar l = Calendar.getInstance();
		if(c1.before(c2))	
		{
			e = (Calendar)c1.clone();
			l = (Calendar)c2.clone();
		}
		else 
		{
			e = (Calendar)c2.clone();
			l = (Calendar)c1.clone();	
		}
		int eY = e.get(Calendar.YEAR);
		int lY = l.get(Calendar.YEAR);
		if (eY == lY) 
		{
			diff = l.get(Calendar.DAY_OF_YEAR) - e.get(Calendar.DAY_OF_YEAR);
		}
		else
		{
			while (eY != lY)
			{
				int tdiff = e.getActualMaximum(Calendar.DAY_OF_YEAR) - e.get(Calendar.DAY_OF_YEAR);
				e.set(Calendar.DATE,l.get(Calendar.DATE));
				e.set(Calendar.MONTH,l.get(Calendar.MONTH));
				e.set(Calendar.YEAR,eY++);
				tdiff += e.get(Calendar.DAY_OF_YEAR);
				diff += tdiff;
			}
		}
		return diff;
	}
	

    
	/**
	 * Parses the map's "RecPattern" and "RecRange" through getMap4RecStartTime, which adds its
	 * derived keys to the caller's own map, then dispatches on the recurrence type to the matching
	 * generator. Types other than 1 to 4 return null. The result lists epoch milliseconds
	 * separated by commas, starting with the first occurrence, or is "invalid recurrence".
	 */
	public String getStartTimeListForRecAct(HashMap<String, Object> map) throws Exception
	{
		map=getMap4RecStartTime(map);
		String recType = (String) map.get("RecurringType");
		String startDateList = null;
		if("1".equals(recType))
		{
			startDateList = getDailyRepDates(map);
		}
		else if("2".equals(recType))
		{
			startDateList = getWeeklyRepDates(map);
		}
		else if("3".equals(recType))
		{
			startDateList = getMonthlyRepDates(map);
		}
		else if("4".equals(recType))
		{
			startDateList = getYearlyRepDates(map);
		}
		return startDateList;
	}
	
	
	/**
	 * Decodes the stored pattern strings into the keys the generators read. RecPattern forms are:
	 * daily "1-<option>-<interval>" ("1-0-3" every 3 days, "1-1-1" weekdays); weekly
	 * "2-0-<interval>-<days>" ("2-0-1-1,3"); monthly "3-0-<interval>-<day>" or
	 * "3-1-<interval>-<week>-<weekday>"; yearly "4-0-<day>-<month>" or
	 * "4-1-<month>-<week>-<weekday>". RecRange forms are "0-…" for no end, "1-<count>" and "2-<end
	 * millis>".
	 */
	public HashMap<String, Object> getMap4RecStartTime(HashMap<String, Object> map) throws Exception
	{
		String recPattern = (String)map.get("RecPattern");
		String[] recPatternValues = recPattern.split("-");
		// Only the first character is read as the type, so the type must be a single digit.
		char recType = recPattern.charAt(0);
		map.put("RecurringType", Character.toString(recType));
		if(recType=='1')
		{
			String recOption=recPatternValues[1];
			map.put("DailyRecOption", recOption);
			try
			{
				String recEveryDay=recPatternValues[2];
				map.put("RecEveryDay", recEveryDay);
			}
			catch(ArrayIndexOutOfBoundsException  aIEx)
			{
				logger.log(Level.INFO,"Repeat every day option edited");
				// A daily pattern without an interval field defaults to every day.
				map.put("RecEveryDay", "1");
			}			
		}
		else if(recType=='2')
		{
			String recEveryDay=recPatternValues[2];
			map.put("RecEveryDay", recEveryDay);
			String[] weekDays=recPatternValues[3].split(",");
			map.put("SelectedDaysOfWeek", weekDays);
		}
		else if(recType=='3')
		{
			String recOption=recPatternValues[1];
			String recEveryDay=recPatternValues[2];
			map.put("MonRecOption", recOption);
			map.put("RecEveryDay", recEveryDay);
			if("0".equals(recOption))
			{
				String opt1DateOfMonth=recPatternValues[3];
				map.put("DateOfMonth", opt1DateOfMonth);
			}
			else
			{
				String opt2CountOfWeek=recPatternValues[3];
				map.put("CountOfWeek", opt2CountOfWeek);
				String opt2DayOfWeek=recPatternValues[4];
				map.put("DayOfWeek", opt2DayOfWeek);
			}
		}
		
		else if(recType=='4')
		{
			String recOption=recPatternValues[1];
			map.put("YearRecOpt", recOption);
			// For yearly patterns, field 3 is first stored as the month. The nth-weekday branch
			// overwrites it with field 2, because that form puts the month second and the week
			// count third.
			String opt1DateOfMonth=recPatternValues[3];
			map.put("MonthOfYear", opt1DateOfMonth);
			if("0".equals(recOption))
			{
				String recEveryDay=recPatternValues[2];
				map.put("DateOfMonth", recEveryDay);
			}
			else
			{
				String opt2CountOfWeek=recPatternValues[3];
				map.put("CountOfWeek", opt2CountOfWeek);
				map.put("MonthOfYear", recPatternValues[2]);

				String opt2DayOfWeek=recPatternValues[4];
				map.put("DayOfWeek", opt2DayOfWeek);
			}
		}
		String rangeInfo = (String)map.get("RecRange");
		char rangeType = rangeInfo.charAt(0);
		// RangeType is stored as a Character, not a String.
		map.put("RangeType", rangeType);
		// A no-end range asks for two occurrences, enough for callers that read only the first
		// entries. An occurrence count is copied as given. An end date sets "RecurringTillDate"
		// and "EndTimes" "0", so the generators derive the count themselves.
		if(rangeType=='0')
		{
			map.put("EndTimes", "2");
		}
		else if(rangeType=='1')
		{
			String recOccurenceCount = rangeInfo.split("-")[1];
			map.put("EndTimes", recOccurenceCount);
		}
		else
		{
			String recTillDate=rangeInfo.split("-")[1];
			map.put("RecurringTillDate", new Long(recTillDate));
			map.put("EndTimes", "0");
		}         
		
		return map;
	}
	
	/**
	 * Creates a task from the form map and returns its new activity id. It builds
	 * ActivityDefinition, TaskDefinition and, when needed, Rec_Info and one association link row
	 * in a single DataObject. These are added inside a user transaction, which also schedules the
	 * next recurrence and the reminder. Missing priority and status default to the rows named
	 * "Low" and "Not Started". Any failure before the commit is rolled back and rethrown; the
	 * assignment mail is sent after the commit, and its failure is only logged.
	 */
	public Long addTaskValues(HashMap<String,Object> map) throws Exception
	{	
		Long createdBy = (Long)map.get("CreatedBy");
		String title = (String)map.get("Title");
		String description = (String)map.get("Description");
		Boolean isRec = (Boolean)map.get("IsRecurring");
		String module = (String)map.get("ModuleRelation");
		Long startTime = (Long) map.get("StartDate");
		Long dueTime = (Long)map.get("DueDate");
		Long status = (Long)map.get("Status");
		Long priority = (Long)map.get("Priority");
		Long assignedTo = (Long) map.get("Owner");
		Long deptId = (Long) map.get("DepartmentId");
		Long createdTime = (Long)map.get("CreatedTime");
		if(priority==null)
		{
			Criteria crit = new Criteria(Column.getColumn("ActivityPriority","PRIORITYNAME"), "Low",QueryConstants.EQUAL);
			DataObject priorityDobj = DataAccess.get("ActivityPriority",crit);
			priority = (Long)priorityDobj.getValue("ActivityPriority", "PRIORITYID", crit);
		}
		if(status==null)
		{
			Criteria crit = new Criteria(Column.getColumn("ActivityStatus","STATUSNAME"), "Not Started",QueryConstants.EQUAL);
			DataObject statusDobj = DataAccess.get("ActivityStatus",crit);
			status = (Long)statusDobj.getValue("ActivityStatus", "STATUSID", crit);
		}
		DataObject taskDO = DataAccess.constructDataObject();
		Row activityDefinition = new Row("ActivityDefinition");
		Row taskDefinition = new Row("TaskDefinition");
		Row workorder_activity = new Row("WorkOrder_Activity");
		Row customer_activity = new Row("Customer_Activity");
		Row user_activity = new Row("User_Activity");
		Row contract_activity = new Row("ServiceCTR_Activity");
		activityDefinition.set("TITLE", title);
		activityDefinition.set("CREATEDTIME", createdTime);
		activityDefinition.set("DESCRIPTION", description);
		activityDefinition.set("CREATEDBY", createdBy);
		activityDefinition.set("ISTASK", true);
		// A module of null or "0" leaves ASSOCIATED_KEY unset and adds no link row.
		if(module!=null && !"0".equals(module))
		{
			activityDefinition.set("ASSOCIATED_KEY", new Integer(module));
		}
		activityDefinition.set("DEPARTMENTID", deptId);	
		// Every child row copies the ACTIVITYID value of the new ActivityDefinition row, so they
		// all refer to the same activity once the DataObject is added.
		taskDefinition.set("TASKID",activityDefinition.get("ACTIVITYID"));
		taskDefinition.set("PRIORITYID",priority);
		taskDefinition.set("STATUSID", status);
		taskDefinition.set("OWNERID", assignedTo);
		taskDefinition.set("DUEBYTIME", dueTime);
		taskDefinition.set("STARTTIME", startTime);
		Long scheduleTime=null;
		if((isRec!=null) && isRec)
		{
			String pattern = (String)map.get("RecPattern");
			String rangeInfo = (String)map.get("RecRange");
			String[] rangeArr = rangeInfo.split("-");
			// Only an occurrence-count range ("1-n") limits the repetitions here; any other range
			// type counts as at least two occurrences. A count of 1 or less leaves the task
			// non-recurring.
			int rangeType = new Integer(rangeArr[0]);
			int endTimes=2;
			if(rangeType==1)
			{
				endTimes = new Integer(rangeArr[1]);
			}
			if(endTimes>1)
			{
				String timeZoneCode = ServiceDeskUtil.getUserTimeZone(createdBy);
				map.put("TimeZone", timeZoneCode);
				// getFutureTime4Schedule returns the next occurrence at or after now and stores
				// "RecLength". When the pattern yields nothing, the task is saved as
				// non-recurring.
				scheduleTime = getFutureTime4Schedule(map);
				if(scheduleTime==null)
				{
					isRec = false;
				}
				if(isRec)
				{
					map.put("ScheduleTime", scheduleTime);
					Row recInfo = new Row("Rec_Info");
					recInfo.set("ACTIVITYID", activityDefinition.get("ACTIVITYID"));
					recInfo.set("PATTERN",pattern );
					// RANGE_INFO keeps the range with the creator's time zone appended, so "1-5"
					// is stored as "1-5-<zone>". getDecodedRecInfoHash and
					// getDummyHashForRecFinalDate split it back on "-".
					recInfo.set("RANGE_INFO",rangeInfo+"-"+timeZoneCode );
					char firstChar=rangeInfo.charAt(0);
					Integer noOfRecInstances = null;
					// REMAINING_ACTIVITIES leaves out the task being created: "1-5" stores 4, an
					// end-date range stores RecLength − 1, and a no-end range stores nothing. Any
					// other range type keeps the "RemainingCount" passed in.
					if(firstChar!='0')
					{
						noOfRecInstances = (Integer) map.get("RemainingCount");
						if(firstChar=='1')
						{
							noOfRecInstances=endTimes;
							noOfRecInstances = noOfRecInstances - 1;
						}
						else if(firstChar=='2')
						{
							int recLength = (Integer) map.get("RecLength");
							noOfRecInstances=recLength;
							noOfRecInstances = noOfRecInstances - 1;
						}
						recInfo.set("REMAINING_ACTIVITIES", noOfRecInstances);
					}
					// When exactly zero further occurrences remain, no Rec_Info row is written and
					// PARENT_ID stays unset; otherwise the task becomes its own parent.
					if(!(noOfRecInstances!=null && noOfRecInstances.equals(0)))
					{
						activityDefinition.set("PARENT_ID",activityDefinition.get("ACTIVITYID"));
						taskDO.addRow(recInfo);
					}
				}
			}
			else
			{
				isRec = false;
			}
		}
		if(module!=null && !"0".equals(module))
		{
			String moduleId = (String) map.get("RelatedModuleId");
			Long relatedModuleId = new Long(moduleId);
			if("1".equals(module))
			{
				workorder_activity.set("WORKORDERID", relatedModuleId);
				workorder_activity.set("ACTIVITYID", activityDefinition.get("ACTIVITYID"));
				taskDO.addRow(workorder_activity);
			}
			else if("2".equals(module))
			{
				contract_activity.set("CONTRACTID", relatedModuleId);
				contract_activity.set("ACTIVITYID", activityDefinition.get("ACTIVITYID"));
				taskDO.addRow(contract_activity);
			}
			else if("3".equals(module))
			{
				customer_activity.set("CUSTOMER_ID", relatedModuleId);
				customer_activity.set("ACTIVITYID", activityDefinition.get("ACTIVITYID"));
				taskDO.addRow(customer_activity);
			}	
			else if("4".equals(module))
			{
				user_activity.set("USERID", relatedModuleId);
				user_activity.set("ACTIVITYID", activityDefinition.get("ACTIVITYID"));
				taskDO.addRow(user_activity);
			}
		}
		taskDO.addRow(activityDefinition);
		taskDO.addRow(taskDefinition);
		Long activityId = null;
		try 
		{
			// Everything from here to the commit shares one user transaction; a failure rolls it
			// back and is rethrown to the caller.
			resourceUtil.getUserTransaction().begin();
			DataObject addedTaskDO = resourceUtil.add(taskDO);
			activityId =(Long)addedTaskDO.getValue("ActivityDefinition", "ACTIVITYID", (Criteria) null);
			if((isRec!=null) && isRec)
			{
				// addRecActToSchedule reads "StartTime", so the next occurrence is placed there
				// only for that call and the caller's value is restored afterwards.
				Long startTimeTmp = (Long) map.get("StartTime");
				map.put("StartTime", scheduleTime);
				Long instanceId=addRecActToSchedule(map,activityId.toString());
				map.put("StartTime", startTimeTmp);
				Criteria crit = new Criteria(Column.getColumn("Rec_Info", "ACTIVITYID"),activityId,QueryConstants.EQUAL);
				// Rec_Info.TASK_ID records the instance id of the "Act_<id>" schedule.
				dbUtil.updateColumnStatus("Rec_Info","TASK_ID",instanceId, crit);
			}
			String isReminderEnabled = (String) map.get("ReminderInfo");
			// A null "ReminderInfo" also passes this check, letting addTaskReminder take reminders
			// from the "RemindersInfo" list instead; only an empty string skips reminders.
			if(!"".equals(isReminderEnabled))
			{
				map.put("ActivityId", activityId);				
				map.put("UserId4Reminder", createdBy);
				addTaskReminder(map, addedTaskDO);
			}
			resourceUtil.getUserTransaction().commit();
		} 
		catch (Exception e) 
		{   
			logger.log(Level.INFO,"Exception while deleting threads for activity event schedule  {0}", e);
			ServiceDeskUtil.rollback("Exception while rolling back transaction, Delete activity event schedule thread. ");
			throw e;
		}
		try
		{
			map.put("UserId", assignedTo);
			map.put("NotifyAll", true);
			// taskDO is the in-memory object built before the add, and "UserId" is the owner, who
			// receives the "Task" notification.
			sendMailNotification(taskDO,map,"Task");
		}
		catch (Exception e) 
		{
		       logger.log(Level.INFO,"Exception occured while sending task assigned mail  {0}", e);
		}
		return activityId;
	}
	
	
	/**
	 * Registers the one-shot "Act_<actId>" schedule with the "RecActivityTemplate" workflow at the
	 * map's "StartTime", split into fields with the creator's id, and returns its Task_Input
	 * instance id. Unlike addReminderThread, there is no shift between user and server offsets.
	 * The hour conversion is the same 12-to-24-hour mapping.
	 */
	public Long addRecActToSchedule(HashMap<String, Object> map,String actId)throws Exception
	{
		Long scheduleTime = (Long) map.get("StartTime");
		Long userID = (Long) map.get("CreatedBy");
		Properties properties = new Properties();
		String amPm = ServiceDeskUtil.getTimeAsString(userID, scheduleTime,"a","");
		properties.put("AMPM", amPm);
		String year = ServiceDeskUtil.getTimeAsString(userID, scheduleTime,"yyyy","");
		properties.put("YEAR", year);
		String month = ServiceDeskUtil.getTimeAsString(userID, scheduleTime,"MM","");
		long monthInLong = Long.parseLong(month);
	    long month1 = monthInLong - 1L;
		properties.put("MONTH", Long.toString(month1));
		String day = ServiceDeskUtil.getTimeAsString(userID, scheduleTime,"dd","");
		properties.put("DATE", day);
		String scheduleHours = ServiceDeskUtil.getTimeAsString(userID, scheduleTime,"hh","");
		Long hoursInLong;
		if("PM".equals(amPm))
		{
			 if ("12".equals(scheduleHours))
			 {
			        long hoursValue = 12L;
			        hoursInLong = Long.valueOf(hoursValue);
			 } 
			 else
			 {
			        long hoursValue = new Long(scheduleHours).longValue() + 12L;
			        hoursInLong = Long.valueOf(hoursValue);
			 }
		}
		else
		{
			if ("12".equals(scheduleHours)) 
			{
			       hoursInLong = Long.valueOf(0L);
			} 
			else
			{
			       hoursInLong = new Long(scheduleHours);
			}
		}
		properties.put("HOURS", Long.toString(hoursInLong));
		String minutes = ServiceDeskUtil.getTimeAsString(userID, scheduleTime,"mm","");
		properties.put("MINUTES", minutes);
		DataObject task_InputDObj = scheduleEventOnce("Act_"+actId, "RecActivityTemplate", properties);
		Long instanceId = (Long) task_InputDObj.getValue("Task_Input","INSTANCE_ID",(Criteria) null);

		return instanceId;
	}
	
	
	/**
	 * Fills the scheduler properties for a single run and adds the schedule. prop must carry DATE,
	 * MONTH (zero-based), YEAR, HOURS, MINUTES and AMPM; a missing number throws
	 * NumberFormatException. prop is changed in place and gains the workflow and schedule names,
	 * the type "Once" and the converted fields.
	 */
	public static DataObject scheduleEventOnce(String scheduleName,String scheduleTemplate, Properties prop)
	{	
		prop.put("workflowName",scheduleTemplate);
		prop.put("scheduleName",scheduleName);
		prop.put("scheduleType", "Once");
		Integer date = new Integer(prop.getProperty("DATE"));
		Integer mon = new Integer(prop.getProperty("MONTH"));
		Integer year = new Integer(prop.getProperty("YEAR"));
		Integer hours = new Integer(prop.getProperty("HOURS"));
		Integer minutes = new Integer(prop.getProperty("MINUTES"));
		String amPm = (String) prop.get("AMPM");
		// Adds 12 only for an exactly lowercase "pm" marker with an hour other than 12. Both
		// callers in this class already convert HOURS to 24-hour themselves when the marker is
		// exactly "PM", so each marker case is shifted only once.
		if (amPm.equals("pm") && (hours.longValue() != 12L))
		{
			hours=hours+12;
		}
		prop.put("timeOfDay", CalendarScheduler.getConvertedTime(hours,minutes));
		prop.put("dateOfMonth", date.toString());
		prop.put("monthOfYear", mon.toString());
		prop.put("yearOfDecade", year.toString());
		CalendarScheduler scheduler = new CalendarScheduler();
		return scheduler.addSchedule(prop);
	}
	
	
	/**
	 * Describes an activity's association for display as "ModuleId", "ModuleTitle", the localized
	 * "ModuleName" and a relative "ModuleLink" page URL. Codes 1 to 4 are request, contract,
	 * account and contact; any other code returns an empty map. The expected link row must be
	 * present, otherwise reading its id throws NullPointerException.
	 */
	public HashMap<String, Object> getRelatedModule(Integer module,HttpServletRequest request,Long actId) throws Exception
	{
		Criteria crit = new Criteria(Column.getColumn("ActivityDefinition","ACTIVITYID"), actId,QueryConstants.EQUAL);
		SelectQueryImpl sqi=getSCSelectQueryForAssociation(crit);
		DataObject associatedModuleDObj=DataAccess.get(sqi);
		HashMap<String,Object> map=new HashMap<String, Object>();
		if(module.equals(1))
		{
			Row woActRow=associatedModuleDObj.getRow("WorkOrder_Activity");
			Row woRow=associatedModuleDObj.getRow("WorkOrder");
			Long woId=(Long)woActRow.get("WORKORDERID");
			String title=(String)woRow.get("TITLE");
			String moduleName=resourceUtil.getResourceBundle(request).getString("sdp.admin.requesttemplate.request");
			String moduleLink="WorkOrder.do?woMode=viewWO&woID="+woId;
			map.put("ModuleId", woId);
			map.put("ModuleTitle", title);
			map.put("ModuleName",moduleName);
			map.put("ModuleLink", moduleLink);
			return map;
		}
		else if(module.equals(2))
		{
			Row cntrActRow=associatedModuleDObj.getRow("ServiceCTR_Activity");
			Row cntrRow=associatedModuleDObj.getRow("ServiceCTR");
			Long cntrId=(Long)cntrActRow.get("CONTRACTID");
			String cntrName=(String)cntrRow.get("CONTRACTNAME");
			String moduleName=resourceUtil.getResourceBundle(request).getString("sdp.admin.roles.addrole.contract");
			String moduleLink="ServiceContractDef.do?mode=view&contractID="+cntrId;
			map.put("ModuleId", cntrId);
			map.put("ModuleTitle", cntrName);
			map.put("ModuleName",moduleName);
			map.put("ModuleLink", moduleLink);
			return map;
		}
		else if(module.equals(3))
		{
			Row accActRow=associatedModuleDObj.getRow("Customer_Activity");
			Row accRow=associatedModuleDObj.getRow("AaaOrganization");
			Long accountId=(Long)accActRow.get("CUSTOMER_ID");
			String accountName=(String)accRow.get("NAME");
			String moduleName=resourceUtil.getResourceBundle(request).getString("sdp.admin.common.account");
			String moduleLink="CustomerDef.do?mode=view&id="+accountId;
			map.put("ModuleId", accountId);
			map.put("ModuleTitle", accountName);
			map.put("ModuleName",moduleName);
			map.put("ModuleLink", moduleLink);
			return map;
		}
		else if(module.equals(4))
		{
			Row contactActRow=associatedModuleDObj.getRow("User_Activity");
			Row contactRow=associatedModuleDObj.getRow("AaaUser");
			Long contactId=(Long)contactActRow.get("USERID");
			String contactName=(String)contactRow.get("FIRST_NAME");
			String moduleName=resourceUtil.getResourceBundle(request).getString("sdp.requests.viewrequest.requester");
			String moduleLink="RequesterDef.do?mode=view&showBackLink=true&id="+contactId;
			map.put("ModuleId", contactId);
			map.put("ModuleTitle", contactName);
			map.put("ModuleName",moduleName);
			map.put("ModuleLink", moduleLink);
			return map;
		}
		return map;
	}
	
	
	

    
    /**
     * Stores reminders for an activity and fires the ones already due. The input is either
     * "ReminderInfo", a single "<remindOn>-<email>-<sms>" string to which "-<UserId4Reminder>" is
     * appended, or, when that is null or empty, the "RemindersInfo" list of strings that already
     * carry the user id, as getDecodedReminderInfo builds them. Future reminders get a schedule
     * through addReminderThread; past ones are stored without an instance id and sent at once. All
     * rows are added together at the end.
     */
    public void addTaskReminder(HashMap map,DataObject dobj) throws Exception
    {
    	DataObject reminderDO = resourceUtil.getPersistenceRemote().constructDataObject();
    	Long activityId = (Long)map.get("ActivityId");
    	String reminderInfo = (String)map.get("ReminderInfo");
    	ArrayList remList = (ArrayList) map.get("RemindersInfo");
    	boolean isReminderNow=false;
    	boolean isEmail=false;
    	boolean isSms=false;
    	if((reminderInfo!=null) && !"".equals(reminderInfo))
    	{
    		remList = new ArrayList();
    		Long userID = (Long) map.get("UserId4Reminder");
    		// "T-1-0" for user 42 becomes "T-1-0-42", so fields 0 to 3 are the time, the e-mail
    		// flag, the SMS flag and the user.
    		reminderInfo = reminderInfo + "-" + userID.toString();
    		remList.add(reminderInfo);
    	}
    	else if(remList == null)
    	{
    		remList = new ArrayList();
    	}
    	for(Object remDetails : remList)
    	{
    		Row actReminderRow = new Row("ActivityReminderTask");
    		reminderInfo = (String)remDetails;
    		String[] remInfo = reminderInfo.split("-");
    		Long userID = new Long(remInfo[3]);
    		Long instanceId=null;
    		Long currentTime = System.currentTimeMillis();
    		Long remindOn = new Long(remInfo[0]);
    		isReminderNow=false;
    		// A reminder time already in the past is sent now instead of scheduled, and its
    		// INSTANCE_ID stays null.
    		if(remindOn < currentTime) 
    		{
    			isReminderNow=true;
    		}
    		actReminderRow.set("REMINDON", remindOn);
    		if(!isReminderNow)
    		{
    			instanceId=addReminderThread(remindOn, userID, activityId);
    		}
    		actReminderRow.set("ACTIVITYID", activityId);
    		actReminderRow.set("INSTANCE_ID", instanceId);
    		actReminderRow.set("USERID", userID);
    		boolean isRemindViaAvailable=false;
    		if(!"0".equals(remInfo[1]))
    		{
    			actReminderRow.set("EMAIL", true);
    			isRemindViaAvailable=true;
    			isEmail=true;
    		}
    		if(!"0".equals(remInfo[2]))
    		{
    			actReminderRow.set("SMS", true);
    			isRemindViaAvailable=true;
    			isSms=true;
    		}
    		// With neither channel requested, e-mail is used.
    		if(!isRemindViaAvailable)
    		{
    			actReminderRow.set("EMAIL", true);
    			isEmail=true;
    		}
    		reminderDO.addRow(actReminderRow);    
    		if(isReminderNow)
    		{
    			// The row is also added to the caller's DataObject so the notification text can
    			// read its USERID for "$UserId". That DataObject must contain the
    			// ActivityDefinition row, whose ISTASK chooses between the task and event
    			// notification names.
    			dobj.addRow(actReminderRow);
    			map.put("NotifyAll", true);
    			Criteria crit = new Criteria(Column.getColumn("ActivityDefinition","ACTIVITYID"), activityId,QueryConstants.EQUAL);
    			boolean isTask=(Boolean)dobj.getValue("ActivityDefinition", "ISTASK",crit);
    			String notifyEmailType="notifyByEmailNowEvent";
    			String notifySmsType="notifyBySmsNowEvent";
    			if(isTask)
    			{
    				notifyEmailType="notifyByEmailNowTask";
    				notifySmsType="notifyBySmsNowTask";
    			}
    			if(isEmail)
    			{
    				sendMailNotification(dobj,map,notifyEmailType);
    			}
    			if(isSms)
    			{
    				sendMailNotification(dobj,map,notifySmsType);
    			}
    		}
    	}
    	resourceUtil.getPersistenceRemote().add(reminderDO);
    }


	/**
	 * Builds the reminder editor for the given user and stores its HTML under "remDetail" and a
	 * formatted reminder time under "remInfo". Without a reminder row for this user, both flags
	 * are false, the date is empty and the time is "00:00 AM"; that time matches no option, so the
	 * time select is left unselected.
	 */
	public JSONObject getRemViewNEditInfo(DataObject viewTaskDO,JSONObject json,HttpServletRequest request,Long userId) throws Exception{
		String reminderInfo="";
		boolean email=false;
		boolean sms=false;
        //here we are assigning the string in the format which will appear in the text box
		String reminderDate="";
		String reminderTime="00:00 AM"; //no I18N
		
		Long parentId=(Long)viewTaskDO.getValue("ActivityDefinition","PARENT_ID",(Criteria)null);
		Criteria crit=new Criteria(Column.getColumn("ActivityReminderTask","USERID"), userId,QueryConstants.EQUAL); //no I18N
		Row reminderRow=viewTaskDO.getRow("ActivityReminderTask", crit); //no I18N
		if(reminderRow != null){
			email=(Boolean)reminderRow.get("EMAIL"); //no I18N
			sms=(Boolean)reminderRow.get("SMS");     //no I18N
			Long remindOn=(Long)reminderRow.get("REMINDON"); //no I18N
			reminderDate=ServiceDeskUtil.getTimeAsString(userId, remindOn, "dd-MM-yyyy", "-"); //no I18N
			reminderTime=ServiceDeskUtil.getTimeAsString(userId, remindOn, "HH:mm", "-"); //no I18N
			reminderInfo=ServiceDeskUtil.getTimeAsString(userId, remindOn, "");
		}

		HashMap<String, Object> map=new HashMap<String, Object>();
		map.put("Email", email);
		map.put("Sms", sms);
		map.put("ReminderDate", reminderDate);
		map.put("ReminderTime", reminderTime);
		map.put("ParentId", parentId);
		map.put("UserId", userId);

		String reminderDiv=getReminderDetails4Edit(request,map);

		json.put("remDetail", reminderDiv);
		json.put("remInfo", reminderInfo);
        return json;
    }

	/**
	 * Renders the reminder editor: a read-only date input with a calendar popup, a 48-slot
	 * half-hour time select, e-mail and SMS checkboxes and save/close icons, with localized
	 * sentences assembled through MessageFormat. The time select first gets the current half hour
	 * marked by getRemindOnTimeInterval; that mark is removed and the stored time is marked
	 * instead.
	 */
	public String getReminderDetails4Edit(HttpServletRequest request,HashMap<String, Object> map) throws Exception{
		
		String reminderDate=(String)map.get("ReminderDate");
		String reminderTime=(String)map.get("ReminderTime");
		boolean email=(Boolean) map.get("Email");
		boolean sms=(Boolean) map.get("Sms");
		Long userId=(Long) map.get("UserId");
		
	    LinkedHashMap linkedHashMap= getTimeIntervalList(userId,48,1800000);
    	
	    String options=getRemindOnTimeInterval(linkedHashMap,userId,true);
        StringBuilder remindMeOnTime=new StringBuilder("<select class='formStyle' style='width:88px;' id='remindOnTimeStr'>");
        remindMeOnTime.append(options);
        remindMeOnTime.append("</select>");
        
        //drop the default selection made for the current time
        String remTimeSelBox=remindMeOnTime.toString();
        remTimeSelBox= remTimeSelBox.replaceFirst(" selected", "");
        //select the option that matches the stored reminder time
        reminderTime=reminderTime+"'";
        // Option values are "HH:mm" followed by a closing quote, so "13:30" is searched as
        // "13:30'" and becomes "13:30' selected". replaceFirst treats the text as a regex, but
        // "HH:mm'" has no special characters. A time not on a half hour matches nothing, and no
        // option is selected.
        remTimeSelBox=remTimeSelBox.replaceFirst(reminderTime, reminderTime+" selected");
		
        String remOnAr0="<span id='remindDate' style='margin:0px;'><input type='text' readonly='true' id='reMeOnDate' value='"+reminderDate+"'style='width:100px;' Class='formStyle'/><img src='images/spacer.gif' class='scpicon42 cursourPointer' border='0' vspace='5' hspace='5' align='top'></span></label>";
        String remind2MeOnHtml =MessageFormat.format(resourceUtil.getResourceBundle(request).getString("scp.activity.task.remindMeOn"),remOnAr0,remTimeSelBox);

        StringBuilder reminderCal = new StringBuilder();
        reminderCal.append("<script>");
        reminderCal.append("Calendar.setup({inputField: 'reMeOnDate',");
        reminderCal.append("ifFormat: '%d-%m-%Y',button: 'remindDate',");
        reminderCal.append("align: 'BR',singleClick: true});</script>");

        StringBuilder reminderDiv = new StringBuilder();
        reminderDiv.append("<div class='marginTopTen'>");
        reminderDiv.append(remind2MeOnHtml);
        reminderDiv.append(reminderCal.toString());
        reminderDiv.append("&nbsp;</div><br/>");

        reminderDiv.append("<div class='floatleft'>");
        String emailFace="<input type='checkbox' id='email' class='radiovalign'>";
        if(email){
        	emailFace="<input type='checkbox' id='email' checked class='radiovalign'>";
        }
        String smsFace="<input type='checkbox' id='sms' class='radiovalign'>";
        if(sms){
        	smsFace="<input type='checkbox' id='sms' checked class='radiovalign'>";
        }
        
		String remindMeThrough=MessageFormat.format(resourceUtil.getResourceBundle(request).getString("scp.activity.task.remindMeThrough"),emailFace,smsFace);

		reminderDiv.append(remindMeThrough);

		reminderDiv.append("</div>");
		reminderDiv.append("<div style='margin-left:20px; float:left;'>");

		reminderDiv.append("<img id='remSave' hspace='5' border='0' style='float:left; padding: 0px; cursor: pointer;' class='scpicon13' src='images/spacer.gif'>");
		reminderDiv.append("<img id='remClose' border='0' style='padding: 0px; cursor: pointer;' class='scpicon14' src='images/spacer.gif'>");

		reminderDiv.append("</div>");
        
		return reminderDiv.toString();
	}

	/**
	 * Rebuilds the stored reminder as "<remindOn>-<email>-<sms>", with flags 1 or 0, and reports
	 * whether reminderInfo differs from it. reminderInfo must use exactly that form, without a
	 * user suffix: "T-1-0" counts as unchanged for a row with time T, e-mail on and SMS off. An
	 * empty string always counts as changed, which is how clearing a reminder removes the row in
	 * updateTask and updateEvent.
	 */
	public boolean isReminderChanged(Row actReminder,String reminderInfo) throws Exception
	{
		Long remOn=(Long) actReminder.get("REMINDON"); //no i18n
	    boolean email=(Boolean) actReminder.get("EMAIL"); //no i18n
		boolean sms=(Boolean) actReminder.get("SMS"); //no i18n
		String oldRemInfo=remOn.toString();
		if(email){
			oldRemInfo+="-1-";
		}else{
			oldRemInfo+="-0-";
		}
		if(sms){
			oldRemInfo+="1";
		}else{
			oldRemInfo+="0";
		}
		
		return !reminderInfo.equals(oldRemInfo);	
	}
	
		
	/**
	 * Prepares a recurrence map for a different start time. The pattern is unchanged, the range is
	 * rebuilt from the first two fields of RANGE_INFO and the zone taken from the third, so
	 * "1-5-<zone>" gives RecRange "1-5".
	 */
	public HashMap getDummyHashForRecFinalDate(DataObject dObj,Long startTime) throws Exception
	{
		HashMap map=new HashMap();
		Row recInfoRow = dObj.getRow("Rec_Info");
		String pattern=(String) recInfoRow.get("PATTERN");
		String rangeInfo=(String) recInfoRow.get("RANGE_INFO");
		String[] recInfo=rangeInfo.split("-");
		String recRange=recInfo[0]+"-"+recInfo[1];
		//rangeType will be same and startTime will differ from the orignal activity
		
		map.put("RecPattern",pattern);
		map.put("RecRange",recRange);
		map.put("TimeZone", recInfo[2]);
		map.put("StartDate", startTime);
		return map;
		
	}
	
	
	
	/**
	 * Copies Rec_Info into the map in the form getMap4RecStartTime reads, splitting RANGE_INFO
	 * "type-value-zone" into "RecRange" and "TimeZone". With one remaining activity, the next
	 * occurrence is the last one, so "IsRecurring" is forced to false and that copy is created
	 * without recurrence.
	 */
	public HashMap getDecodedRecInfoHash(DataObject dObj,HashMap map) throws Exception{
		
		Row recInfoRow = dObj.getRow("Rec_Info");
		String pattern=(String) recInfoRow.get("PATTERN"); //No I18N
		String rangeInfo=(String) recInfoRow.get("RANGE_INFO");
		String[] rangeInfoArr=rangeInfo.split("-"); //No I18N
		map.put("TimeZone", rangeInfoArr[2]);
		rangeInfo=rangeInfoArr[0]+"-"+rangeInfoArr[1]; //No I18N
		
		Integer remainingAct=(Integer) recInfoRow.get("REMAINING_ACTIVITIES"); //No I18N
		
		map.put("RecPattern",pattern);
		map.put("RecRange",rangeInfo);
		if(remainingAct != null){
			map.put("RemainingCount",remainingAct);
			if(remainingAct.intValue()==1){
				map.put("IsRecurring", Boolean.FALSE);
			}
		}
		
		return map;
		
	}
	
	/**
	 * Encodes a stored reminder as "<remindOn>-<email>-<sms>-<userId>", the four-field form
	 * addTaskReminder splits for "RemindersInfo" entries: e-mail on, SMS off and user 42 give
	 * "T-1-0-42".
	 */
	public String getDecodedReminderInfo(Row actReminderTask) throws Exception{
		Long userId =(Long) actReminderTask.get("USERID"); 
		Long remindOn=(Long) actReminderTask.get("REMINDON"); //no i18n
		boolean email=(Boolean) actReminderTask.get("EMAIL"); //no i18n
		boolean sms=(Boolean) actReminderTask.get("SMS"); //no i18n

    	String reminderInfo= remindOn.toString();

		if(email){
			reminderInfo+="-1";
		}else{
			reminderInfo+="-0";
		}
		if(sms){
			reminderInfo+="-1-";//NO INT
		}else{
			reminderInfo+="-0-";//NO INT
		}
		
		reminderInfo+=userId.toString();
		return reminderInfo;
		
	}
	
	
	/**
	 * Fills keysObj with localized labels and HTML fragments for the add-activity form shared by
	 * tasks and events: association select, search hints, start-time select, recurrence selects
	 * and inputs for each pattern, end options, reminder inputs and weekday names. The end-date
	 * and reminder-date element ids get a "task_" or "event_" prefix depending on isTask. Some
	 * fragments go into the request attribute "otherVar" instead of keysObj, so whatever reads
	 * them must run in the same request.
	 */
	public JSONObject getKeysNElements4Act(HttpServletRequest request,Long userId,JSONObject keysObj,LinkedHashMap<String,String> timeList,boolean isTask)throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(request);

		keysObj.put("titleTxt", "<b>"+bnd.getString("sdp.itil.common.title")+"</b>");//No I18N
		keysObj.put("titleMsg",bnd.getString("scp.activity.defaultTitleMsg"));//No I18N
		keysObj.put("assTo",bnd.getString("scp.activity.task.associateTo"));//No I18N
		keysObj=getAssociated2SelBox(request,keysObj);
		
		
        String searchTxt=bnd.getString("scp.activity.defaultSeachText1");
        keysObj.put("woDefTxt",MessageFormat.format(searchTxt,bnd.getString("sdp.admin.requesttemplate.request")));
        keysObj.put("ctrDefTxt",MessageFormat.format(searchTxt,bnd.getString("sdp.admin.roles.addrole.contract")));
        
        keysObj.put("acDefTxt",MessageFormat.format(bnd.getString("scp.activity.defaultSeachText2"),bnd.getString("sdp.admin.common.account")));
        keysObj.put("conDefTxt",MessageFormat.format(searchTxt,bnd.getString("sdp.requests.viewrequest.requester")));
        
        keysObj.put("sDt","<b>"+bnd.getString("sdp.contract.listView.FDate")+"</b>");//No I18N
        
        StringBuilder startTimeSelBox = new StringBuilder("<select id='strtTm' style='width:87px; margin-right:16px;' class='formStyle height19'>");
        // The same options string, with the current half hour preselected, is reused for the
        // start-time select and both reminder-time selects.
        String options=getRemindOnTimeInterval(timeList,userId,true);
        startTimeSelBox.append(options);
        startTimeSelBox.append("</select>");
        keysObj.put("sTime",startTimeSelBox);

        keysObj.put("recAct",bnd.getString("scp.activity.task.repeatTask"));//No I18N
                		
		keysObj=getRecurringSelBox(request,keysObj);
		
		//Daily
		String dayRec="<input type='text' id='recDayVar' name='daily_interval' class='formStyle' style='width:30px;' />";
		keysObj.put("dailyOpt1",MessageFormat.format(bnd.getString("scp.activity.task.repeatEveryDay"),dayRec));

		keysObj.put("dailyOpt2", bnd.getString("scp.activity.dailyRecOpt2"));//No I18N		

		
		//Weekly
		String weekRec="<input type='text' id='recWeekVar' name='weekly_interval' class='formStyle' style='width:30px;' />";
		
		
		keysObj.put("weeklyOpt1",MessageFormat.format(bnd.getString("scp.activity.task.repeatEveryWeek"),weekRec));



		//Monthly
		//first option
		String monthDayInput="<input type=text class='formStyle height19' name='monthly_day' id='dateOn' maxlength='2' style='width: 30px;' >";
		String monthIntervalInput="<input type=text class='formStyle height19' name='monthly_interval' id='monInterval1' maxlength='2' style='width:30px;' >";
		
		keysObj.put("monOpt1",MessageFormat.format(bnd.getString("scp.activity.monthlyRecOpt1"),monthDayInput,monthIntervalInput));
		
		
		
		//second Option
		String weekNosSelBox=getSecondOptFirstSelectBox4Month(request);
		
		
		String weekNameSelBox=getSecondOptSecondSelectBox4Month(request);
		
		//second option input box
		String selBoxOpt3= "<input class='formStyle height19' type='text' name='monthly_2_interval' id='monInterval2' maxlength='2' style='width:30px;' >";
		
		keysObj.put("monOpt2",MessageFormat.format(bnd.getString("scp.activity.monthlyRecOpt2"),weekNosSelBox,weekNameSelBox,selBoxOpt3));
		
		//yearly
		//first option
		String yearDayInput="<input class='formStyle height19' type='text' name='yearly_day' id='yrDate' maxlength='2' style='width:30px;' >";
		String monthNamesSelBox=getFirstOptFirstSelectBox4Year(request);
		
		
		//getting months
		String secondOptMonthNamesSelBox=getSecondOptThirdSelectBox4Year(request);
	
		keysObj.put("yrOpt1",MessageFormat.format(bnd.getString("scp.activity.yearlyRecOpt1"),monthNamesSelBox,yearDayInput));
		
		//second option
		//getting weeks
		weekNosSelBox=getSecondOptFirstSelectBox4Year(request);
		
		//getting days in week
		weekNameSelBox=getSecondOptSecondSelectBox4Year(request);
		
		keysObj.put("yrOpt2",MessageFormat.format(bnd.getString("scp.activity.yearlyRecOpt2"),weekNosSelBox,weekNameSelBox,secondOptMonthNamesSelBox));


		//End date
		keysObj.put("noEDt",bnd.getString("scp.activity.task.noEndDate"));//No I18N
		//End After
		String endAfterArg="<input type='text' id='repeatEndTimeFace' style='width:30px;' name='occurences' class='formStyle' onclick='checkradio()' />";
		keysObj.put("enAftr",MessageFormat.format(bnd.getString("scp.activity.task.endsAfter"),endAfterArg));//No I18N
		
        String id="event_";
        if(isTask) 
        	id="task_";
        // Built here and delivered only through "otherVar" as "recEndDtArg0".
        String recurringEndDateArg="<span id='"+id+"fromDate2' class='pos-rel'><input type='text' id='"+id+"repeatEndDate' name='recEndTime' readonly='true' style='width:120px;' class='formStyle' />";
		recurringEndDateArg+="&nbsp;<img src='images/spacer.gif' class='scpicon42 cursourPointer' border='0'></span><br/>";
		

		
		//Description
      	keysObj.put("descTxt", bnd.getString("sdp.inventory.newDomain.desc"));
      	
      	keysObj.put("remTxt", bnd.getString("sdp.home.reminder.reminder"));
      	
      	keysObj.put("addTxt", bnd.getString("sdp.inventory.newSW.addButtonValue"));
      	keysObj.put("closeTxt", bnd.getString("sdp.requests.hide"));
      	
      	
      	String remArg0="<span id='"+id+"remindDate' style='margin:0px;'><input type='text' readonly='true' id='"+id+"rmDt' style='width:100px;' class='formStyle'/><img src='images/spacer.gif' class='scpicon42 cursourPointer' border='0' vspace='5' hspace='5' align='top'></span>";
        StringBuilder remindMeOn=new StringBuilder("<select class='formStyle' style='width:100px;' id='rmTm'>");
        remindMeOn.append(options);
        remindMeOn.append("</select>");
        
        StringBuilder recRemindMeOn=new StringBuilder();
        recRemindMeOn.append("<select class='formStyle' style='width:100px;' id='recRmTm'>");
        recRemindMeOn.append(options);
        recRemindMeOn.append("</select>");
        
        String emailBox="<input type='checkbox' id='email' name='remBy' checked styleClass='radiovalign'/>";
        String smsBox="<input type='checkbox' id='sms' name='remBy' styleClass='radiovalign'/>";
        keysObj.put("smsEmail",MessageFormat.format(bnd.getString("scp.activity.task.remindMeThrough"),emailBox,smsBox));//No I18N

		keysObj.put("week_0",bnd.getString("sdp.days.sun"));//No I18N
		keysObj.put("week_1",bnd.getString("sdp.days.mon"));//No I18N
		keysObj.put("week_2",bnd.getString("sdp.days.tue"));//No I18N
		keysObj.put("week_3",bnd.getString("sdp.days.wed"));//No I18N
		keysObj.put("week_4",bnd.getString("sdp.days.thu"));//No I18N
		keysObj.put("week_5",bnd.getString("sdp.days.fri"));//No I18N
		keysObj.put("week_6",bnd.getString("sdp.days.sat"));//No I18N

		HashMap<String,String> map = new HashMap<String,String> ();
		map.put("remArg0",remArg0);//No I18N		
		map.put("remArg1",remindMeOn.toString());//No I18N
		map.put("recRemArg1",recRemindMeOn.toString());//No I18N
		map.put("recEndDtArg0",recurringEndDateArg);//No I18N
	
		request.setAttribute("otherVar",map);//No I18N
				
		keysObj.put("_update", bnd.getString("sdp.admin.productvendor.update"));//No I18N
		keysObj.put("_add",bnd.getString("sdp.inventory.newSW.addButtonValue"));//No I18N
		keysObj.put("_cancel", bnd.getString("sdp.requests.viewrequest.canceltitle"));//No I18N
		Long currentDate=System.currentTimeMillis();
		String startDate=ServiceDeskUtil.getTimeAsString(userId, currentDate, "dd-MM-yyyy", "-");
		
		String currentDay=ServiceDeskUtil.getTimeAsString(userId, currentDate, "EEE", "-");
		currentDay=currentDay.toLowerCase();
		
		// Sets a key such as "#mon" to true from today's abbreviated weekday, formatted with the
		// user's id and lower-cased. These are the same "#day" keys getActValues4Edit sets for
		// weekly days.
		keysObj.put("#"+currentDay,true);
		keysObj.put("_taskStartDate",startDate);
		return keysObj;
	}
	
	/**
	 * Renders <option> elements from timeList: each value is the first five characters of the key
	 * ("13:30"), and each label is the 12-hour form. When isSelected is true, the label equal to
	 * the next half hour after now, in the user's time, is marked selected.
	 */
	public String getRemindOnTimeInterval(LinkedHashMap<String,String> timeList,Long userId,boolean isSelected)throws Exception{
		
		long currentTime=System.currentTimeMillis();
		String curMin=ServiceDeskUtil.getTimeAsString(userId, currentTime, "mm", "-"); //No I18N
		String amPm=ServiceDeskUtil.getTimeAsString(userId, currentTime, "a", "-"); //No I18N
		String curHr=ServiceDeskUtil.getTimeAsString(userId, currentTime, "H", "-"); //No I18N
		
		// Rounds now up to the next half hour: 14:10 gives 14:30, and 14:45 gives 15:00 with the
		// hour incremented.
		if(new Long(curMin)<30){
			curMin="30"; //No I18N
		}else{
			curMin="00"; //No I18N
			Long hr=new Long(curHr);
			hr++;
			curHr=hr.toString();
		}
		// Afternoon hours become 12-hour values: 15 gives 3, for "3:00 pm".
		if(amPm.equals("PM")){
			Long hr=new Long(curHr);
			if(hr>12){
				hr=hr-12;
			}
			curHr=hr.toString();
		}
		// Rounding across noon or midnight flips the marker: 11:40 AM rounds to 12:00 and becomes
		// "12:00 pm"; 23:50 PM rounds to 24, then 12, and becomes "12:00 am".
		if(curHr.equals("12") && curMin.equals("00")){
			if(amPm.equals("AM")){
				amPm="pm";
			}else{
				amPm="am";
			}
		}
		// Hour 0 just after midnight prints as 12: 00:10 gives "12:30 am".
		if(curHr.equals("0")){
			curHr="12";
		}
		
		String currTime=curHr+":"+curMin+" "+amPm.toLowerCase();
		
		Set setTime=timeList.keySet();
		Collection colTime=timeList.values();
		Iterator itTimeVal=setTime.iterator();
		Iterator it2TimeFace=colTime.iterator();
		StringBuilder options=new StringBuilder();
		while(itTimeVal.hasNext()){
			String val=(String) itTimeVal.next();
			String face=(String) it2TimeFace.next();
			options.append("<option value='");//No i18N
			options.append(val.substring(0,5));
		//for selecting the current time
			if(isSelected && face.equals(currTime)){
				options.append("' selected>");//No i18N
			}else{
				options.append("'>");//No i18N
			}
			
			options.append(face);
			options.append("</option>");//No i18N
		}
		return options.toString();
	}

    /**
     * Creates an event from the form map and returns its new activity id. It mirrors
     * addTaskValues, adding EventDefinition instead of TaskDefinition, plus one Event_Participants
     * row with RESPONSE_ID 1 for each invitee and for the creator. Inside the transaction it also
     * mails the invitees. A failure is logged and rolled back but not rethrown, so the returned id
     * is whatever had been read before the failure, possibly null.
     */
    public Long addEventValues(HashMap<String,Object> map) throws Exception {
        Long createdBy = (Long) map.get("CreatedBy");
        String title = (String) map.get("Title");
        String description = (String) map.get("Description");
        Boolean isRec = (Boolean) map.get("IsRecurring");
        String module = (String) map.get("ModuleRelation");
        Long startTime = (Long) map.get("StartDate");
        Long dueTime = (Long) map.get("DueDate");
        String privacy = (String) map.get("Privacy");
        Boolean notifyMe = (Boolean) map.get("NotifyMe");
        Boolean notifyAll = (Boolean) map.get("NotifyAll");
        String location = (String) map.get("Location");
        Boolean allDay = (Boolean) map.get("AllDayEvent");

        Long deptId = (Long) map.get("DepartmentId");


        Long createdTime = (Long) map.get("CreatedTime");


        DataObject eventDO = DataAccess.constructDataObject();
        Row activityDefinition = new Row("ActivityDefinition");
        Row eventDefinition = new Row("EventDefinition");
       
        Row workorder_activity = new Row("WorkOrder_Activity");
        Row customer_activity = new Row("Customer_Activity");
        Row user_activity = new Row("User_Activity");
        Row contract_activity = new Row("ServiceCTR_Activity");

        activityDefinition.set("TITLE", title);
        activityDefinition.set("CREATEDTIME", createdTime);
        activityDefinition.set("DESCRIPTION", description);
        activityDefinition.set("CREATEDBY", createdBy);
        
        if (module != null && !"0".equals(module)) {
            activityDefinition.set("ASSOCIATED_KEY", new Integer(module));
        }
        activityDefinition.set("DEPARTMENTID", deptId);

        eventDefinition.set("EVENT_ID", activityDefinition.get("ACTIVITYID"));
        eventDefinition.set("ALLDAYEVENT", allDay);
        eventDefinition.set("STARTTIME", startTime);
        eventDefinition.set("ENDTIME", dueTime);
        eventDefinition.set("LOCATION", location);
        eventDefinition.set("NOTIFYINVITEES", notifyAll);
        eventDefinition.set("UPDATEINVITEERES", notifyMe);
        eventDefinition.set("PRIVACY", privacy);

        Long scheduleTime = null;

        if (isRec != null && isRec) {
            String rangeInfo = (String) map.get("RecRange");
            String[] rangeArr = rangeInfo.split("-");
            int rangeType = new Integer(rangeArr[0]);
            int endTimes = 2; // Atleast 2 times if infinite
            if (rangeType == 1) {
                endTimes = new Integer(rangeArr[1]);
            }
            if (endTimes > 1) {
                String pattern = (String) map.get("RecPattern");
                String timeZoneCode = ServiceDeskUtil.getUserTimeZone(createdBy);
                map.put("TimeZone", timeZoneCode);

                scheduleTime = getFutureTime4Schedule(map);

                if (scheduleTime == null) {
                    isRec = false;
                }

                if (isRec) {
                    map.put("ScheduleTime", scheduleTime);

                    Row recInfo = new Row("Rec_Info");
                    recInfo.set("ACTIVITYID", activityDefinition.get("ACTIVITYID"));
                    recInfo.set("PATTERN", pattern);
                    recInfo.set("RANGE_INFO", rangeInfo + "-" + timeZoneCode);
                    char firstChar = rangeInfo.charAt(0); // rangeType can be
                    // directly taken
                    // instead of char

                    Integer noOfRecInstances = null;

                    if( firstChar != '0') {
                        noOfRecInstances = (Integer) map.get("RemainingCount");
                        if(firstChar == '1') {
                            noOfRecInstances = endTimes;
                            noOfRecInstances = noOfRecInstances - 1; //1st time should be independent
                        }
                        else if(firstChar == '2') {
                            int recLength = (Integer) map.get("RecLength");
                            noOfRecInstances = recLength;
                            noOfRecInstances = noOfRecInstances-1; //1st time should be independent
                        }
                        recInfo.set("REMAINING_ACTIVITIES", noOfRecInstances);
                    }
                    // As for tasks, Rec_Info is written and the event made its own parent unless
                    // exactly zero occurrences remain.
                    if(noOfRecInstances == null || !noOfRecInstances.equals(0)) {
                        activityDefinition.set("PARENT_ID", activityDefinition.get("ACTIVITYID"));
                        eventDO.addRow(recInfo);
                    }
                }
            } else {
                isRec = false;
            }
        }

        if (module != null && !"0".equals(module)) {
            String moduleId = (String) map.get("RelatedModuleId");
            Long relatedModuleId = new Long(moduleId);
            if ("1".equals(module)) {
                workorder_activity.set("WORKORDERID", relatedModuleId);
                workorder_activity.set("ACTIVITYID", activityDefinition.get("ACTIVITYID"));
                eventDO.addRow(workorder_activity);
            } else if ("2".equals(module)) {
            	contract_activity.set("CONTRACTID", relatedModuleId);
            	contract_activity.set("ACTIVITYID", activityDefinition.get("ACTIVITYID"));
                eventDO.addRow(contract_activity);
            } else if ("3".equals(module)) {
                customer_activity.set("CUSTOMER_ID", relatedModuleId);
                customer_activity.set("ACTIVITYID", activityDefinition.get("ACTIVITYID"));
                eventDO.addRow(customer_activity);
            } else if("4".equals(module)){
                user_activity.set("USERID", relatedModuleId);
                user_activity.set("ACTIVITYID", activityDefinition.get("ACTIVITYID"));
                eventDO.addRow(user_activity);
            }

        }

        
        eventDO.addRow(activityDefinition);
        eventDO.addRow(eventDefinition);


        // Participants are added before the transaction, so the added DataObject already carries
        // them for the invitation mails.
        eventDO = addUpdateEventParticipants(map, eventDO);
        
        Long activityId = null;

        try {
        	resourceUtil.getUserTransaction().begin();
            DataObject addedEventDO = resourceUtil.add(eventDO);
            String invitees = (String)map.get("Invitees");
            // A null "Invitees" also passes this check; notifyAllEventParticipants then does
            // nothing with it.
            if(!"".equals(invitees)) {
        		notifyAllEventParticipants(map, addedEventDO);
        	}

            activityId = (Long) addedEventDO
                    .getValue("ActivityDefinition", "ACTIVITYID", (Criteria) null);

            if (isRec != null && isRec) {
                Long startTimeTmp = (Long) map.get("StartTime");
                map.put("StartTime", scheduleTime);
                Long instanceId = addRecActToSchedule(map, activityId.toString());

                map.put("StartTime", startTimeTmp);
                Criteria crit = new Criteria(Column.getColumn("Rec_Info", "ACTIVITYID"), activityId, QueryConstants.EQUAL);
                dbUtil.updateColumnStatus("Rec_Info", "TASK_ID", instanceId, crit);
            }

            String isReminderEnabled = (String) map.get("ReminderInfo");

            if (!"".equals(isReminderEnabled)) {
                map.put("ActivityId", activityId);
                map.put("UserId4Reminder", createdBy);
                addTaskReminder(map, addedEventDO);
            }
            resourceUtil.getUserTransaction().commit();
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while deleting threads for task  {0}", e);
            ServiceDeskUtil.rollback("Exception while rolling back transaction, Delete activity task thread. ");
        }
        return activityId;
    }

    /**
     * Fills valObj with the values the edit form needs for an existing activity, keyed by form
     * element ids. Keys starting with "#" mark checkboxes or radio buttons, and "$" keys show
     * panels. dObj is expected to come from getTaskSelectQuery or getEventSelectQuery, whose joins
     * supply the association, Rec_Info and reminder rows. "moduleInfo" is "<code>-<id>", such as
     * "1-17", or "0-null" when there is no association.
     */
    public JSONObject getActValues4Edit(DataObject dObj, Long userID, JSONObject valObj, boolean isTask) throws Exception {

    	Row actRow = dObj.getRow("ActivityDefinition");
        String title = (String) actRow.get("TITLE");
        String desc = (String) actRow.get("DESCRIPTION");
        Integer module = (Integer) actRow.get("ASSOCIATED_KEY");

        valObj.put("title", title);
        valObj.put("mSearch", module.toString());

        String moduleText = "";
        Long moduleId = null;

        // Any code other than 0 to 3 is read as a contact association.
        if (!module.equals(0)) {
            if (module.equals(1)) { //When its WorkOrder Activity
                moduleText = (String) dObj.getValue("WorkOrder", "TITLE", (Criteria) null);
                moduleId = (Long) dObj.getValue("WorkOrder", "WORKORDERID", (Criteria) null);
            }

            else if (module.equals(2)) { //When its Contract Activity
            	moduleText = (String) dObj.getValue("ServiceCTR", "CONTRACTNAME", (Criteria) null);
                moduleId = (Long) dObj.getValue("ServiceCTR", "CONTRACTID", (Criteria) null);
            }
            else if (module.equals(3)) { //Customer Activity
                moduleText = (String) dObj.getValue("AaaOrganization", "NAME", (Criteria) null);
                moduleId = (Long) dObj.getValue("AaaOrganization", "ORG_ID", (Criteria) null);
            }
            else { //User Activity
            	moduleText = (String) dObj.getValue("AaaUser", "FIRST_NAME", (Criteria) null);
                moduleId = (Long) dObj.getValue("AaaUser", "USER_ID", (Criteria) null);
            }
        }


        valObj.put("_moduleTxt", moduleText);
        valObj.put("_moduleTxt", moduleText);
        valObj.put("moduleInfo", module + "-" + moduleId);
        valObj.put("descVal", desc);

        if (dObj.containsTable("Rec_Info")) {
            Row recRow = dObj.getRow("Rec_Info");
            String recPattern = (String) recRow.get("PATTERN");
            // PATTERN is '-'-separated. Character 0 is the type (1 daily, 2 weekly, 3 monthly,
            // other yearly) and character 2 is the subtype, each read as a single character; the
            // third field is the repeat interval.
            char rec = recPattern.charAt(0);
            String recType = Character.toString(rec);
            valObj.put("recSelB", recType);
            char patternType = recPattern.charAt(2);

            if (recType.equals("1")) {
                valObj.put("$dailyView", "show");
                if (patternType == '0') {
                    valObj.put("#dailyRec", true);
                    String repeatEvery = recPattern.split("-")[2];
                    valObj.put("recDayVar", repeatEvery);
                } else {
                    // Daily subtype 1 is the weekday-only option, which has no interval input to
                    // fill.
                    valObj.put("#weekDys", true);
                }
            } else if (recType.equals("2")) {
                valObj.put("$weeklyView", "show");
                String repeatEvery = recPattern.split("-")[2];
                valObj.put("recWeekVar", repeatEvery);
                String days = recPattern.split("-")[3];
                String[] weekDays = days.split(",");

                int len = weekDays.length;

                // Weekly day codes 0 to 6 map to "#sun" through "#sat"; any other code also marks
                // "#sat".
                for( int i = 0; i < len; i++)
                {
                    days = weekDays[i];
                    if ("0".equals(days)) {
                        valObj.put("#sun", true);
                    } else if ("1".equals(days)) {
                        valObj.put("#mon", true);
                    } else if ("2".equals(days)) {
                        valObj.put("#tue", true);
                    } else if ("3".equals(days)) {
                        valObj.put("#wed", true);
                    } else if ("4".equals(days)) {
                        valObj.put("#thu", true);
                    } else if ("5".equals(days)) {
                        valObj.put("#fri", true);
                    } else {
                        valObj.put("#sat", true);
                    }
                }
            } else if (recType.equals("3")) {
                valObj.put("$monthlyView", "show");
                if (patternType == '0') {
                    valObj.put("#monNo", true);
                    String[] patternInfo = recPattern.split("-");
                    valObj.put("dateOn", patternInfo[3]);
                    valObj.put("monInterval1", patternInfo[2]);
                    valObj.put("monInterval2", "1");
                } else {
                    valObj.put("#monName", true);
                    String[] patternInfo = recPattern.split("-");
                    // The nth-weekday form has no day of month, so today's day and interval 1 only
                    // prefill the other option's inputs. The day is taken in the server's default
                    // zone.
                    DateFormat dateFormat = new SimpleDateFormat("dd");

                    Date date = new Date();
                    String ddVal = dateFormat.format(date);
                    valObj.put("dateOn", ddVal);
                    valObj.put("dayInsForMon", patternInfo[3]);
                    valObj.put("selDayForMon", patternInfo[4]);
                    valObj.put("monInterval1", "1");
                    valObj.put("monInterval2", patternInfo[2]);
                }

            } else {
                valObj.put("$yearlyView", "show");

                if (patternType == '0') {
                    valObj.put("#yrNo", true);
                    String[] patternInfo = recPattern.split("-");
                    valObj.put("yrDate", patternInfo[2]);
                    valObj.put("selMonOpt1", patternInfo[3]);
                } else {
                    valObj.put("#yrName", true);
                    String[] patternInfo = recPattern.split("-");
                    // The yearly nth-weekday form likewise prefills the day-of-month option with
                    // today's day and the zero-based current month, so "07" becomes "6".
                    DateFormat dateFormat = new SimpleDateFormat("dd");
                    Date date = new Date();
                    String ddVal = dateFormat.format(date);

                    dateFormat = new SimpleDateFormat("MM");
                    String mmVal = dateFormat.format(date);

                    Long monthVal = new Long(mmVal) - 1;
                    mmVal = monthVal.toString();

                    valObj.put("selMonOpt1", mmVal);
                    valObj.put("yrDate", ddVal);
                    valObj.put("selMonOpt2", patternInfo[2]);
                    valObj.put("dayInsForYr", patternInfo[3]);
                    valObj.put("selDayForYr", patternInfo[4]);
                }
            }

            String recRange = (String) recRow.get("RANGE_INFO");
            String[] rangeInfo = recRange.split("-");

            // Count ranges show the remaining count plus the current occurrence, so 4 remaining
            // shows 5. End-date ranges show the end date formatted for the user under a task_ or
            // event_ id. Anything else selects no end date.
            if ("1".equals(rangeInfo[0])) {
                Integer remaining_Activities = (Integer) recRow.get("REMAINING_ACTIVITIES");
                valObj.put("repeatEndTimeFace", remaining_Activities + 1);
                valObj.put("#endAfter", true);
            } else if ("2".equals(rangeInfo[0])) {
                Long recTillDate = new Long(rangeInfo[1]);
                String recTillTime = ServiceDeskUtil.getTimeAsString(userID, recTillDate, "dd-MM-yyyy", "-");
                if(isTask) {
                	valObj.put("task_repeatEndDate", recTillTime);
                }
                else {
                	valObj.put("event_repeatEndDate", recTillTime);
                }
                valObj.put("#endAfterDt", true);
            } else {
                valObj.put("#noEndDate", true);
            }
        } else {
            valObj.put("recSelB", "0");
        }

        boolean isReminderAvailable = false;

        if (dObj.containsTable("ActivityReminderTask")) {

            // Only the reminder belonging to userID is shown; "isRem" reports whether one was
            // found.
            Criteria crit = new Criteria(Column.getColumn("ActivityReminderTask", "USERID"), userID, QueryConstants.EQUAL);

            Row actRemRow = dObj.getRow("ActivityReminderTask", crit);

            if (actRemRow != null) {
                isReminderAvailable = true;
                Long remindOn = (Long) actRemRow.get("REMINDON");

                String emailId = "email";
                String smsId = "sms";
                String remOn = ServiceDeskUtil.getTimeAsString(userID, remindOn, "dd-MM-yyyy", "-");
                String remTime = ServiceDeskUtil.getTimeAsString(userID, remindOn, "HH:mm", "-");

                if(isTask) {
                	valObj.put("task_rmDt", remOn);
                }
                else {
                	valObj.put("event_rmDt", remOn);
                }

                valObj.put("rmTm", remTime);

                boolean email = (Boolean) actRemRow.get("EMAIL");
                boolean sms = (Boolean) actRemRow.get("SMS");

                if (email) {
                    valObj.put("#" + emailId, true);
                }

                if (sms) {
                    valObj.put("#" + smsId, true);
                }

            }
        }
        valObj.put("isRem", isReminderAvailable);
        return valObj;
    }
    
    
    /*This method iterates over the list of Invitees and assigns them to the
     * event in Event_Participants Table
     */
    public DataObject addUpdateEventParticipants(HashMap<String,Object> map, DataObject dobj) 
    {
    	// Adds one Event_Participants row per distinct invitee to dobj, always including the
    	// creator, with RESPONSE_ID 1 and RES_DATE set to now. "Invitees" is a comma-separated
    	// list of user ids: "5,7,5" with creator 9 yields rows for 5, 7 and 9. A non-numeric id
    	// throws NumberFormatException. A DataAccessException while adding rows is logged, and
    	// dobj is returned as it stands.
    	String invitees = (String)map.get("Invitees");
		Long createdBy = (Long)map.get("CreatedBy");
		ArrayList<Long> inviteeList = new ArrayList<Long>();
		if(invitees != null && !"".equals(invitees))
		{
			invitees = invitees+","+createdBy.toString();
		}
		else
		{
			invitees = createdBy.toString();
		}
		String[] inviteeArr = invitees.split(",");
		for(String notifyToArr : inviteeArr)
		{
			inviteeList.add(new Long(notifyToArr));
		}
		// The creator ends up in the list twice; the duplicate check below keeps a single row for
		// each id.
		inviteeList.add(createdBy);
		try 
		{
			Row actRow = dobj.getRow("ActivityDefinition"); 
			int len = inviteeList.size();
			ArrayList dummyInviteeList = new ArrayList();
			for(int i=0;i<len;i++)   //Iterate over invitees to be added 
			{			
				Long participantsId = inviteeList.get(i);
				if(!dummyInviteeList.contains(participantsId))  
				{
					Row eventParticipants = new Row("Event_Participants");      // Inviting participants to Event
					eventParticipants.set("EVENT_ID", actRow.get("ACTIVITYID"));
					eventParticipants.set("USERID", participantsId);
					eventParticipants.set("RESPONSE_ID", 1L);   //1- Not Responded
					eventParticipants.set("RES_DATE", System.currentTimeMillis());
					dobj.addRow(eventParticipants);
				}
				dummyInviteeList.add(participantsId);
			}
			dummyInviteeList = null;
			
		}
		catch(DataAccessException daE) {
			logger.log(Level.INFO, "Exception while adding participants in Event_Participants table   {0}",daE);
		}		
		return dobj;
    }

    /**
     * Replaces the logged-in user's reminder on an activity from request parameters: "actId";
     * "val" as "<email>-<sms>-<time millis>", with "1" meaning on; and "off_set" as the client's
     * offset in minutes. Inside one transaction it deletes the old reminder's schedule, adds the
     * new row, schedules it or sends it at once when already due, and deletes the old row by its
     * own id. Returns the editor JSON for the new reminder, or an empty object when the
     * transaction failed.
     */
    public JSONObject updateReminder(HttpServletRequest request) throws Exception {
        String actId = request.getParameter("actId");
        String param = request.getParameter("val");
        String offSetVal = request.getParameter("off_set");
        Long userId = sdUtil.getLoggedInUserID(request);
        String[] paramValues = param.split("-");
        Criteria crit = new Criteria(Column.getColumn("ActivityDefinition", "ACTIVITYID"), new Long(actId), QueryConstants.EQUAL);
        SelectQueryImpl sqi = new SelectQueryImpl(new Table("ActivityDefinition"));
        Join join = new Join("ActivityDefinition", "TaskDefinition", new String[]{"ACTIVITYID"}, new String[]{"TASKID"}, Join.LEFT_JOIN);
        sqi.addJoin(join);
        join = new Join("ActivityDefinition", "EventDefinition", new String[]{"ACTIVITYID"}, new String[]{"EVENT_ID"}, Join.LEFT_JOIN);
        sqi.addJoin(join);
        join = new Join("ActivityDefinition", "ActivityReminderTask", new String[]{"ACTIVITYID"}, new String[]{"ACTIVITYID"}, Join.LEFT_JOIN);
        sqi.addJoin(join);
        sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "ACTIVITYID"));
        sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "ISTASK"));
        sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "DEPARTMENTID"));
        sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "CREATEDBY"));
        sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "TITLE"));
        sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "ASSOCIATED_KEY"));
        sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "DESCRIPTION"));
        sqi.addSelectColumn(Column.getColumn("TaskDefinition", "TASKID"));
        sqi.addSelectColumn(Column.getColumn("TaskDefinition", "STARTTIME"));
        sqi.addSelectColumn(Column.getColumn("TaskDefinition", "DUEBYTIME"));
        sqi.addSelectColumn(Column.getColumn("TaskDefinition", "STATUSID"));
        sqi.addSelectColumn(Column.getColumn("EventDefinition", "EVENT_ID"));
        sqi.addSelectColumn(Column.getColumn("EventDefinition", "STARTTIME"));
        sqi.addSelectColumn(Column.getColumn("EventDefinition", "ENDTIME"));
        sqi.addSelectColumn(Column.getColumn("EventDefinition", "LOCATION"));
        sqi.addSelectColumn(Column.getColumn("ActivityReminderTask", "ACTREMIND_TASKID"));
        sqi.addSelectColumn(Column.getColumn("ActivityReminderTask", "INSTANCE_ID"));
        sqi.addSelectColumn(Column.getColumn("ActivityReminderTask", "USERID"));
        sqi.setCriteria(crit);
        DataObject dObj = DataAccess.get(sqi);
        DataObject obj = null;
        crit = new Criteria(Column.getColumn("ActivityReminderTask", "USERID"), userId, QueryConstants.EQUAL);
        Row actRemTaskRow = dObj.getRow("ActivityReminderTask", crit);        
        try {
            resourceUtil.getUserTransaction().begin();            
            if(actRemTaskRow != null) {
                if(userId == null) {
                    userId = (Long) actRemTaskRow.get("USERID");
                }
                crit = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "Act_Reminder_"+actId+"_"+userId, QueryConstants.EQUAL);
                resourceUtil.getPersistenceRemote().delete(crit);
            }
            DataObject newReminderDObj = DataAccess.constructDataObject();
            Row newReminderRow = new Row("ActivityReminderTask");
            newReminderRow.set("ACTIVITYID", new Long(actId));
            newReminderRow.set("USERID", userId);
            String email = paramValues[0];
            String sms = paramValues[1];
            String reminderTime = paramValues[2];
            Long scheduleTime = new Long(reminderTime); 
            Long clientOffSet = new Long(offSetVal);
            String timeZoneCode = ServiceDeskUtil.getUserTimeZone(userId);
            TimeZone userTZ = TimeZone.getTimeZone(timeZoneCode);
            long userOffsetVal = userTZ.getOffset(scheduleTime);
            // Client offset is given in minutes; shift the reminder time by both offsets
            clientOffSet= clientOffSet * 60000;
            // Combined shift: with "off_set" −330 and a user offset of 19800000 ms, the two terms
            // cancel and the time is kept; with "off_set" 0, the time moves back by the full user
            // offset.
            scheduleTime = scheduleTime - clientOffSet;
            scheduleTime = scheduleTime - userOffsetVal;
            newReminderRow.set("REMINDON", scheduleTime);
            if("1".equals(email)) {
                newReminderRow.set("EMAIL", Boolean.TRUE);
            } else {
                newReminderRow.set("EMAIL", Boolean.FALSE);
            }
            if("1".equals(sms)) {
                newReminderRow.set("SMS", Boolean.TRUE);
            } else {
                newReminderRow.set("SMS", Boolean.FALSE);
            }
            Long instanceId = null;
            // Only a future time gets a schedule. A past one is sent now from the loaded activity,
            // whose reminder rows are replaced by the new row so the templates read it.
            if(scheduleTime > System.currentTimeMillis()) {
                instanceId = addReminderThread(scheduleTime, userId, new Long(actId));
            } else {
                crit = new Criteria(Column.getColumn("ActivityDefinition", "ACTIVITYID"), new Long(actId), QueryConstants.EQUAL);
                boolean isTask = (Boolean) dObj.getValue("ActivityDefinition", "ISTASK", crit);
                Long deptId = (Long) dObj.getValue("ActivityDefinition", "DEPARTMENTID", crit);
                Long createdBy = (Long) dObj.getValue("ActivityDefinition", "CREATEDBY", crit);
                HashMap map = new HashMap();
                map.put("NotifyAll", Boolean.TRUE);
                map.put("NotifyId", userId.toString());
                map.put("DepartmentId", deptId);
                // "UserId" is the creator, used for formatting the templates, while "CreatedBy" is
                // the reminded user, who is the recipient of "Now" notifications in
                // sendMailNotification.
                map.put("UserId", createdBy);
                map.put("CreatedById", userId.toString());
                map.put("CreatedBy", userId);
                dObj.deleteRows("ActivityReminderTask", (Criteria) null);
                dObj.addRow(newReminderRow);
                map.put("NotifyAll", Boolean.TRUE);                
                String notifyEmailType = "notifyByEmailNowEvent";
                String notifySmsType = "notifyBySmsNowEvent";
                if(isTask) {
                    notifyEmailType = "notifyByEmailNowTask";
                    notifySmsType = "notifyBySmsNowTask";
                }
                if("1".equals(email)) {
                    sendMailNotification(dObj, map, notifyEmailType);
                }
                if("1".equals(sms)) {
                    sendMailNotification(dObj, map, notifySmsType);
                }
            }            
            newReminderRow.set("INSTANCE_ID", instanceId);
            newReminderDObj.addRow(newReminderRow);
            // The new row is added before the old one is deleted by ACTREMIND_TASKID, so the
            // delete cannot match the row just added.
            obj = resourceUtil.getPersistenceRemote().add(newReminderDObj);
            if(actRemTaskRow != null) {
                Long actRemId = (Long) actRemTaskRow.get("ACTREMIND_TASKID");
                crit = new Criteria(Column.getColumn("ActivityReminderTask", "ACTREMIND_TASKID"), actRemId, QueryConstants.EQUAL);
                resourceUtil.getPersistenceRemote().delete(crit);
            }
            resourceUtil.getUserTransaction().commit();
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while deleting threads for task  {0}", e);
            ServiceDeskUtil.rollback("Exception while rolling back transaction, Delete activity task thread. ");            
        }
        JSONObject json = new JSONObject();
        if(obj != null) {
            json = getRemViewNEditInfo(obj, json, request, userId);
            return json;
        }
        return json;
    }
    
    /**
     * Removes this user's reminder rows for the activity and, only when there were any, the
     * schedule named "Act_Reminder_<actId>_<userId>". Returns false after logging any failure, and
     * true otherwise, including when nothing existed.
     */
    public boolean deleteActReminder(String actId, Long userId) {
        try {
            Criteria crit = new Criteria(Column.getColumn("ActivityReminderTask", "ACTIVITYID"), new Long(actId), QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("ActivityReminderTask", "USERID"), userId, QueryConstants.EQUAL));
            DataObject reminderDObj = DataAccess.get("ActivityReminderTask", crit);
            resourceUtil.getPersistenceRemote().delete(crit);
            if(reminderDObj.containsTable("ActivityReminderTask")) {
                crit = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "Act_Reminder_"+actId+"_"+userId, QueryConstants.EQUAL);
                resourceUtil.getPersistenceRemote().delete(crit);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while deleting reminder   {0}", e);
            return false;
        }
        return true;
    }
    
    /**
     * Mails each invitee other than the creator. For each one, dobj is cut down to that invitee's
     * Event_Participants row so "$ParticipantsId" and "$ResponseText" refer to them, the
     * "notifyAll" mail is sent, and dobj is restored from a clone. The map is changed for each
     * invitee and afterwards keeps the last one's "NotifyId", "CreatedById" and "UserId".
     */
    public void notifyAllEventParticipants(HashMap<String, Object> map, DataObject dobj) throws Exception {
        String invitees = (String) map.get("Invitees");
        if(invitees != null) {
            String[] inviteeArr = invitees.split(",");
            Long createdBy = (Long) map.get("CreatedBy");
            for(String notifyToArr : inviteeArr) {
                if(!createdBy.equals(new Long(notifyToArr))) {
                    map.put("NotifyId", notifyToArr);
                    map.put("CreatedById", notifyToArr);
                    map.put("UserId", new Long(notifyToArr));
                    DataObject tmpDobj = (DataObject) dobj.clone();
                    Criteria crit = new Criteria(Column.getColumn("Event_Participants", "USERID"), new Long(notifyToArr), QueryConstants.NOT_EQUAL);
                    dobj.deleteRows("Event_Participants", crit);
                    sendMailNotification(dobj, map, "notifyAll");
                    dobj = (DataObject) tmpDobj.clone();
                }
            }
        }
    }
        
    /**
     * Sends one notification for an activity, and only when an outgoing mail server host is
     * configured. mailFrom selects the template. "Task" is the assignment mail to "UserId", sent
     * only if enabled for the department. Names containing "Now" are reminders to "CreatedBy",
     * sent by SMS when the name contains "Sms". "notifyAll" and "notifyOrganizer" are event mails
     * to "NotifyId" or "CreatedById", sent only when "NotifyAll" is true. titleM receives the
     * configured subject and subject the configured content, both filled through getReplacedString
     * and replaceLink.
     */
    public void sendMailNotification(DataObject dobj, HashMap<String, Object> map, String mailFrom) throws Exception {
        // "NotifyAll" must be present in the map; a missing entry fails when it is unboxed.
        boolean isNotify = (Boolean) map.get("NotifyAll");
        String ownerId = (String) map.get("NotifyId");
        String createdId = (String) map.get("CreatedById");
        Long deptId = (Long) map.get("DepartmentId");
        Long userId = (Long) map.get("UserId");
		NotificationFactory notifyFact = NotificationFactory.getInstance();
		NotificationStringParser notifParser = NotificationStringParser.getInstance();
		DataObject outgoingMailDO = ServiceDeskUtil.getInstance().getOutGoingMailServerCache();
		String hostName = null;
        String reminderBy = "E-Mail";
        String module = null;
		if (outgoingMailDO != null && outgoingMailDO.containsTable("OutgoingMailServer")) {
			hostName = (String) outgoingMailDO.getFirstValue("OutgoingMailServer", "HOSTNAME");
		}
		if (hostName != null) {
            ArrayList<String> notTypes = new ArrayList<String>();
            if ("Task".equals(mailFrom)) {
                notTypes.add("Task_Assign");
            } else if ("notifyAll".equals(mailFrom)) {
				notTypes.add("Email_To_Event_Participants");
			} else if("notifyOrganizer".equals(mailFrom)) {
                notTypes.add("Email_To_Event_Creator");
            } else if(mailFrom.indexOf("NowTask") > 0) {
                notTypes.add("Task_Reminder_Notify");
            } else if(mailFrom.indexOf("NowEvent") > 0) {
                notTypes.add("Event_Reminder_Notify");
            }
            for (String notType : notTypes) {
                String mailId = null;
                String titleM = null;
                String subject = null;
                // dobj must hold an ActivityDefinition row with ISTASK, which chooses between the
                // task and event placeholder lists.
                boolean isTask = (Boolean) dobj.getValue("ActivityDefinition", "ISTASK", (Criteria) null);
                if("Task".equals(mailFrom)) {
                    if (notifParser.isNotificationEnabled(notType, deptId)) {
                        Row taskRow = dobj.getRow("TaskDefinition");
                        Long taskId  = (Long) taskRow.get("TASKID");
                        mailId = notifyFact.getNotifyToAddress(userId, reminderBy);
                        if (mailId != null) {
                            try {
                                titleM = notifParser.getSubjectConfiguration(notType, deptId);
                                subject = notifParser.getContentConfiguration(notType, deptId);
                                titleM = getReplacedString(titleM, dobj, getReplaceListForAct(isTask), userId);
                                titleM = replaceLink(titleM, taskId.intValue(), mailFrom, null);
                                subject = getReplacedString(subject, dobj, getReplaceListForAct(isTask), userId);
                                subject = replaceLink(subject, taskId.intValue(), mailFrom, null);
                            } catch (Exception e) {
                                logger.log(Level.INFO, "Exception while sending email for tasks   {0}", e);
                            }
                        }
                    }
                } else if(mailFrom.indexOf("Now") > 0) {
                    Integer actId = null;
                    SDResourceBundle bnd = getResourceBundleWithoutRequestObject(userId);
                    if(mailFrom.indexOf("Task") > 0) {
                        module = bnd.getString("sdp.inventory.wsRtPanel.tasks");
                        Row taskRow = dobj.getRow("TaskDefinition");
                        Long taskId  = (Long) taskRow.get("TASKID");
                        actId = taskId.intValue();
                    } else if(mailFrom.indexOf("Event") > 0) {
                        module = bnd.getString("sdp.events.events");
                        Row eventRow = dobj.getRow("EventDefinition");
                        Long eventId  = (Long) eventRow.get("EVENT_ID");
                        actId = eventId.intValue();
                    }
                    Long rem2Id = (Long) map.get("CreatedBy");
                    // reminderBy drives both the address lookup and the delivery call below, so an
                    // "Sms" name switches both.
                    if(mailFrom.indexOf("Sms") > 0) {
                         reminderBy = "SMS";
                    }
                    // Reminder notifications go to the map's "CreatedBy"; updateReminder sets it
                    // to the reminded user.
                    mailId = notifyFact.getNotifyToAddress(rem2Id, reminderBy);
                    if (mailId != null) {
                        try {
                            titleM = notifParser.getSubjectConfiguration(notType, deptId);
                            subject = notifParser.getContentConfiguration(notType, deptId);
                            titleM = getReplacedString(titleM, dobj, getReplaceListForAct(isTask), userId);
                            titleM = replaceLink(titleM, actId, mailFrom, null);
                            subject = getReplacedString(subject, dobj, getReplaceListForAct(isTask), userId);
                            subject = replaceLink(subject, actId, mailFrom, null);
                        } catch (Exception e) {
                            logger.log(Level.INFO, "Exception while sending email for tasks   {0}", e);
                        }
                    }
                } else if (isNotify) {
                    Row eventRow = dobj.getRow("EventDefinition");
                    Long eventId  = (Long) eventRow.get("EVENT_ID");
                    if("notifyAll".equals(mailFrom)) {
                        mailId = notifyFact.getNotifyToAddress(new Long(ownerId), reminderBy);
                    } else if("notifyOrganizer".equals(mailFrom)) {
                        mailId = notifyFact.getNotifyToAddress(new Long(createdId), reminderBy);
                    }
                    if (mailId != null) {
                        try {
                            titleM = notifParser.getSubjectConfiguration(notType, deptId);
                            titleM = getReplacedString(titleM, dobj, getReplaceListForAct(isTask), userId);
                            titleM = replaceLink(titleM, eventId.intValue(), mailFrom, userId);
                            subject = notifParser.getContentConfiguration(notType, deptId);
                            subject = getReplacedString(subject, dobj, getReplaceListForAct(isTask), userId);
                            subject = replaceLink(subject, eventId.intValue(), mailFrom, userId);
                        } catch (Exception e) {
                            logger.log(Level.INFO, "Exception while {0}  {1}  ", new Object[]{mailFrom, e});
                        }
                    }
                }
                // Without a resolved address nothing is sent. A failed mail send is logged, while
                // an SMS send failure propagates to the caller.
                if(mailId != null) {
                    boolean isHTMLEnabled = sdUtil.isHtmlEnabledForNotification();
                    if(reminderBy.equals("SMS")) {
                        notifyFact.sendSMSNotification(module, null, mailId, titleM, subject, deptId, userId);
                    } else {
                        try {
                            if (isHTMLEnabled) {
                                notifyFact.sendMailNotification(mailId, titleM, subject, null, "text/html", null, null, deptId, null, null);
                            } else {
                                notifyFact.sendMailNotification(mailId, titleM, subject, null, null, null, null, deptId, null, null);
                            }
                        } catch (Exception e) {
                            logger.log(Level.INFO, "Exception while sending notification  {0}", e);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Lists the {column, table, placeholder} triples getReplacedString substitutes, written in
     * templates as "$AssociatedTo", "$TaskTitle" and so on. Four triples are shared; seven more
     * apply to tasks and eight to events. The event list reads the participant id and response
     * text from Event_Participants.
     */
    public ArrayList getReplaceListForAct(boolean isTask) throws Exception {
        ArrayList list = new ArrayList();
        list.add(new String[]{"ASSOCIATED_KEY", "ActivityDefinition", "AssociatedTo"});
        list.add(new String[]{"CREATEDBY", "ActivityDefinition", "CreatedBy"});
        list.add(new String[]{"CREATEDTIME", "ActivityDefinition", "CreatedDate"});
        list.add(new String[]{"USERID", "ActivityReminderTask", "UserId"});
        if(isTask) {
            list.add(new String[]{"TITLE", "ActivityDefinition", "TaskTitle"});
            list.add(new String[]{"DESCRIPTION", "ActivityDefinition", "TaskDescription"});
            list.add(new String[]{"TASKID", "TaskDefinition", "TaskId"});
            list.add(new String[]{"OWNERID", "TaskDefinition", "OwnerId"});
            list.add(new String[]{"STARTTIME", "TaskDefinition", "StartDate"});
            list.add(new String[]{"DUEBYTIME", "TaskDefinition", "DueByDate"});
            list.add(new String[]{"STATUSID", "TaskDefinition", "TaskStatus"});
        } else {
            list.add(new String[]{"TITLE", "ActivityDefinition", "EventTitle"});
            list.add(new String[]{"DESCRIPTION", "ActivityDefinition", "EventDescription"});
            list.add(new String[]{"EVENT_ID", "EventDefinition", "EventId"});
            list.add(new String[]{"STARTTIME", "EventDefinition", "EventStartDate"});
            list.add(new String[]{"ENDTIME", "EventDefinition", "EventEndDate"});
            list.add(new String[]{"LOCATION", "EventDefinition", "Location"});
            list.add(new String[]{"USERID", "Event_Participants", "ParticipantsId"});
            list.add(new String[]{"RES_COMMENTS", "Event_Participants", "ResponseText"});
        }
        return list;
    }

    /**
     * Mails the event's creator about a participant's response, but only when the event's
     * UPDATEINVITEERES is true, because that value becomes "NotifyAll". All Event_Participants
     * rows except the responder's are removed from dobj first, so the template shows the
     * responder's comment; the caller's dobj is changed by this.
     */
    public void notifyEventOrganizer(Long loggedUserId, Long actId, DataObject dobj) throws Exception {
        HashMap<String, Object> map = new HashMap<String, Object>();
        Criteria crit = new Criteria(Column.getColumn("ActivityDefinition", "ACTIVITYID"), actId, QueryConstants.EQUAL);
        Long createdBy = (Long) dobj.getValue("ActivityDefinition", "CREATEDBY", crit);
        Long deptId = (Long) dobj.getValue("ActivityDefinition", "DEPARTMENTID", crit);
        boolean isResponseEnabled = (Boolean) dobj.getValue("EventDefinition", "UPDATEINVITEERES", crit);
        String createdById = createdBy.toString();
        map.put("NotifyAll", isResponseEnabled);
        map.put("NotifyId", createdById);
        map.put("CreatedById", createdById);
        map.put("DepartmentId", deptId);
        map.put("UserId", loggedUserId);
        crit = new Criteria(Column.getColumn("Event_Participants", "USERID"), loggedUserId, QueryConstants.NOT_EQUAL);
        dobj.deleteRows("Event_Participants", crit);
        sendMailNotification(dobj, map, "notifyOrganizer");
    }
    
    /**
     * Collects "Act_<id>" for every Rec_Info row in dObj and deletes those schedules.
     */
    public void deleteActRecThread(DataObject dObj) throws Exception {
        ArrayList <String> recScheduleNames = new ArrayList<String>();
        Iterator itr = dObj.getRows("Rec_Info");
        while(itr.hasNext()) {
           Row rec_InfoRow  = (Row)itr.next();
           Long actId = (Long) rec_InfoRow.get("ACTIVITYID");
           recScheduleNames.add("Act_"+actId);
        }
        delActSchedule(recScheduleNames);
    }
    
    /**
     * Collects "Act_Reminder_<actId>_<userId>" for every reminder row in dObj and deletes those
     * schedules.
     */
    public void deleteActReminderThread(DataObject dObj) throws Exception {
        ArrayList <String> reminderThreadNames = new ArrayList<String>();
        Iterator itr = dObj.getRows("ActivityReminderTask");
        while(itr.hasNext()) {
           Row actRemTask  = (Row)itr.next();
           Long actId = (Long) actRemTask.get("ACTIVITYID");
           Long userId = (Long) actRemTask.get("USERID");
           reminderThreadNames.add("Act_Reminder_"+actId+"_"+userId);
        }
        delActSchedule(reminderThreadNames);
    }
    
    /**
     * Deletes the Schedule rows whose name is in the list.
     */
    public void delActSchedule(ArrayList recScheduleNames) throws Exception{
        Criteria crit = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), recScheduleNames.toArray(), QueryConstants.IN);
        resourceUtil.getPersistenceRemote().delete(crit);
    }
    
    /**
     * Builds a resource bundle from the user's stored locale, falling back to en_US, for text
     * produced without an HTTP request.
     */
    public SDResourceBundle getResourceBundleWithoutRequestObject(Long userId) throws Exception {
        Locale locale = resourceUtil.getLocale(userId);        
        if(locale == null) {
            locale = new Locale("en", "US");
        }
        SDResourceBundle bnd = new SDResourceBundle(locale);
        return bnd;
    }
    // Returns the next occurrence at or after now and stores the remaining occurrence count as "RecLength".
    public Long getFutureTime4Schedule(HashMap map) throws Exception
    {
        Long startTime =(Long) map.get("StartDate");
        Long sysDate = System.currentTimeMillis();
        // An empty expansion returns null. The marker "invalid recurrence" is not a number and
        // makes new Long below throw NumberFormatException.
        String scheduleDates = getStartTimeListForRecAct(map);
        if("".equals(scheduleDates))
            return null;
        // The first entry is the current occurrence and is dropped, and RecLength starts at the
        // total count. For "A,B,C,D" with B in the past and C in the future, count reaches 1, so
        // RecLength becomes 3 and C is returned.
        scheduleDates = scheduleDates.substring(scheduleDates.indexOf(",")+1);
        String scheduleDateArr[] = scheduleDates.split(",");
        map.put("RecLength", scheduleDateArr.length+1);
        int count =0;
        for(String scheduleDateArr1 : scheduleDateArr)
        {
            Long date =new Long(scheduleDateArr1);
            if (date>=sysDate)
            {
                map.put("RecLength", scheduleDateArr.length+1-count);
                return date;
            }
            count++;
        }
        // When every listed date is already past, the start is walked forward one occurrence at a
        // time, regenerating the list from each new start until it reaches now. Null is returned
        // if a regeneration yields a single date. "StartDate" in the map is left at the final
        // start.
        while(startTime<sysDate)
        {
            map.put("StartDate",startTime);
            String scheduluStartDates = getStartTimeListForRecAct(map);
            String scheduleStartDateArr[] = scheduluStartDates.split(",");
            if(scheduleStartDateArr.length>1)
                startTime =new Long(scheduleStartDateArr[1]);
            else
                return null;
        }
        map.put("StartDate", startTime);
        String scheduluStartDates = getStartTimeListForRecAct(map);
        String scheduleStartDateArr[] = scheduluStartDates.split(",");
        startTime = new Long(scheduleStartDateArr[0]);
        return startTime;
    }

    /**
     * Returns the whole ActivityStatus table from the cache entry "ACTIVITY_STATUS_DO", loading
     * and caching it when it is absent or empty. crit does not narrow the result; callers pick
     * their row with getValue and the same criteria.
     */
    public DataObject getActivityStatusDataObject(Criteria crit) throws Exception
    {
        List tableNames =new ArrayList();
        tableNames.add("ActivityStatus");
        DataObject dobj = (DataObject)CacheManager.getCacheRepository().getFromCache("ACTIVITY_STATUS_DO", tableNames, true);
        if (dobj == null || dobj.isEmpty()) 
        {
            dobj = DataAccess.get("ActivityStatus", (Criteria) null);
            CacheManager.getCacheRepository().addToCache("ACTIVITY_STATUS_DO", dobj, tableNames);
        }
        return dobj;
    }

    /**
     * Same cache pattern for ActivityPriority, under "ACTIVITY_PRIORITY_DO".
     */
    public DataObject getActivityPriorityDataObject(Criteria crit) throws Exception
    {
        List tableNames =new ArrayList();
        tableNames.add("ActivityPriority");
        DataObject dobj = (DataObject)CacheManager.getCacheRepository().getFromCache("ACTIVITY_PRIORITY_DO", tableNames, true);
        if (dobj == null || dobj.isEmpty()) 
        {
            dobj = DataAccess.get("ActivityPriority", (Criteria) null);
            CacheManager.getCacheRepository().addToCache("ACTIVITY_PRIORITY_DO", dobj, tableNames);
        }
        return dobj;
    }

    /**
     * Finds the activity ids linked to any of the given module ids. Module names are lower-case
     * "request", "account", "contract" and "contact"; any other name returns an empty list without
     * a query.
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
     * Deletes the activities themselves, then their schedules, Rec_Info rows and PARENT_ID links
     * through delAssociatedScheduleAct.
     */
    public void delAssociatedAct(ArrayList<Long> actIds) throws Exception{
        Criteria crit = new Criteria(Column.getColumn("ActivityDefinition", "ACTIVITYID"), actIds.toArray(), QueryConstants.IN);
        DataAccess.delete(crit);
        delAssociatedScheduleAct(actIds);
    }

    /**
     * Removes the schedules, recurrence rows and parent links of the given activities. Recurrence
     * schedules are matched by exact name "Act_<id>", and reminder schedules, one per user, by a
     * LIKE pattern "Act_Reminder_<id>_*"; all of them go into one OR'ed delete.
     */
    public void delAssociatedScheduleAct(ArrayList<Long> actIds) throws Exception{

        ArrayList<String> scheduleNameList = new ArrayList<String>();
        ArrayList<String> reminderScheduleNameList = new ArrayList<String>();
        for(Long actId : actIds)
        {
            scheduleNameList.add("Act_"+actId);
            reminderScheduleNameList.add("Act_Reminder_"+actId+"_*");
        }

        Criteria crit = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleNameList.toArray(), QueryConstants.IN);
        for(String reminderScheduleName : reminderScheduleNameList)
        {
            Criteria remCrit = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), reminderScheduleName, QueryConstants.LIKE);
            crit = crit.or(remCrit);
        }

        DataAccess.delete(crit);

        crit = new Criteria(Column.getColumn("Rec_Info", "ACTIVITYID"),actIds.toArray(), QueryConstants.IN);
        DataAccess.delete(crit);

        // Any ActivityDefinition rows still present get PARENT_ID cleared.
        crit = new Criteria(Column.getColumn("ActivityDefinition", "ACTIVITYID"),actIds.toArray(), QueryConstants.IN);
        DataObject dobj = DataAccess.get("ActivityDefinition",crit);
        Iterator itr=dobj.getRows("ActivityDefinition");
        while(itr.hasNext())
        {
            Row row = (Row)itr.next();
            row.set("PARENT_ID", null);
            dobj.updateRow(row);
        }
        DataAccess.update(dobj);
    }

    /**
     * Query used for task view, edit, completion and delete. AaaUser appears under several
     * aliases: "actCR" for the creator, "taskOwner" for the owner, "CommentBy" for comment
     * authors, and unaliased for a contact association. The status and owner joins are INNER, so a
     * task whose status or owner row is missing is not returned.
     */
    public SelectQueryImpl getTaskSelectQuery(Criteria criteria)
    {
        SelectQueryImpl sqi = new SelectQueryImpl(new Table("ActivityDefinition"));
        Join join = new Join("ActivityDefinition","TaskDefinition",new String[]{"ACTIVITYID"},new String[]{"TASKID"},Join.INNER_JOIN);
        sqi.addJoin(join);
        join = new Join("TaskDefinition","ActivityStatus",new String[]{"STATUSID"},new String[]{"STATUSID"},Join.INNER_JOIN);
        sqi.addJoin(join);
        join = new Join("TaskDefinition","ActivityPriority",new String[]{"PRIORITYID"},new String[]{"PRIORITYID"},Join.LEFT_JOIN);
        sqi.addJoin(join);
        join = new Join("ActivityDefinition","AaaUser",new String[]{"CREATEDBY"},new String[]{"USER_ID"},"ActivityDefinition","actCR",Join.LEFT_JOIN);
        sqi.addJoin(join);
        join = new Join("TaskDefinition","AaaUser",new String[]{"OWNERID"},new String[]{"USER_ID"},"TaskDefinition","taskOwner",Join.INNER_JOIN);
        sqi.addJoin(join);
        join = new Join("ActivityDefinition","Rec_Info",new String[]{"ACTIVITYID"},new String[]{"ACTIVITYID"},Join.LEFT_JOIN);
        sqi.addJoin(join);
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
     * Query used for event view, edit and delete. Event_Participants and its user alias
     * "ResponseBy" are INNER joins, so an event is only returned while it has at least one
     * participant; addUpdateEventParticipants always adds the creator as one.
     */
    public SelectQueryImpl getEventSelectQuery(Criteria criteria)
    {
        SelectQueryImpl sqi = new SelectQueryImpl(new Table("ActivityDefinition"));
        Join join;
        join = new Join("ActivityDefinition","EventDefinition",new String[]{"ACTIVITYID"},new String[]{"EVENT_ID"},Join.INNER_JOIN);
        sqi.addJoin(join);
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
	
	/**
	 * True when the task exists and the user created it or owns it.
	 */
	public boolean isTaskVisible(Long actId,Long userId) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("ActivityDefinition", "ACTIVITYID"), actId, QueryConstants.EQUAL);
		Criteria visCrit = new Criteria(Column.getColumn("ActivityDefinition", "CREATEDBY"), userId, QueryConstants.EQUAL);
		visCrit = visCrit.or(new Criteria(Column.getColumn("TaskDefinition", "OWNERID"), userId, QueryConstants.EQUAL));
		crit = crit.and(visCrit);
		SelectQueryImpl sqi = new SelectQueryImpl(new Table("ActivityDefinition"));
		Join join = new Join("ActivityDefinition", "TaskDefinition", new String[] { "ACTIVITYID" }, new String[] { "TASKID" }, Join.INNER_JOIN);
		sqi.addJoin(join);
		sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "ACTIVITYID"));
		sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "CREATEDBY"));
		sqi.addSelectColumn(Column.getColumn("TaskDefinition", "TASKID"));
		sqi.addSelectColumn(Column.getColumn("TaskDefinition", "OWNERID"));
		sqi.setCriteria(crit);
		DataObject dObj = DataAccess.get(sqi);
		return dObj.containsTable("TaskDefinition");
	}
	
	/**
	 * True when the user is listed among the event's participants.
	 */
	public boolean isEventVisible(Long actId,Long userId,boolean... isViewable) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("Event_Participants", "EVENT_ID"), actId, QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("Event_Participants", "USERID"), userId, QueryConstants.EQUAL));
		SelectQueryImpl sqi = new SelectQueryImpl(new Table("Event_Participants"));
		sqi.addSelectColumn(Column.getColumn("Event_Participants", "EVENT_INV_ID"));
		sqi.addSelectColumn(Column.getColumn("Event_Participants", "USERID"));
		sqi.setCriteria(crit);
		DataObject dObj = DataAccess.get(sqi);
		return dObj.containsTable("Event_Participants");
	}
	
	/**
	 * Deletes a task the user created or owns and returns whether that was allowed. With delType
	 * "current", the task's next occurrence is first created as a new task. Setting "ReminderInfo"
	 * to "" there makes addTaskValues skip reminders, so they are not carried over. The schedules,
	 * the activity and the recent-items entry are then removed in one transaction, whose failure
	 * is logged and not rethrown.
	 */
	public boolean deleteTask(Long actId,Long userId,String delType) throws Exception {
		boolean isTaskVisible = isTaskVisible(actId, userId);
		if(isTaskVisible) {
			
			Criteria crit = new Criteria(Column.getColumn("ActivityDefinition", "ACTIVITYID"), actId, QueryConstants.EQUAL);
			SelectQueryImpl sqi = getTaskSelectQuery(crit);
			DataObject dObj = ResourcesUtil.getInstance().getPersistenceRemote().get(sqi);
			
			if("current".equals(delType)) {
				
				HashMap map = createHashForNextRecTaskFromOldRecAct(dObj);
				map.put("ReminderInfo", "");
				addTaskValues(map);
			}
			
			try{
				ResourcesUtil.getInstance().getUserTransaction().begin();
				
				deleteActRecThread(dObj);
				deleteActReminderThread(dObj);
				resourceUtil.getPersistenceRemote().delete(crit);
				
				sdUtil.deleteFromRecentItems("Tasks", actId, userId);
				
				resourceUtil.getUserTransaction().commit();
				
			}catch(Exception e){
				logger.log(Level.INFO,"Exception while deleting threads for task  {0}", e);
				ServiceDeskUtil.rollback("Exception while rolling back transaction, Delete activity task thread. ");
			}
		}
		return isTaskVisible;
	}

	/**
	 * Builds the addTaskValues map for the occurrence after the one in dObj. The next start N is
	 * the second entry generated from the current start S. The due time keeps its distance from
	 * the start, so a due of S + 2h becomes N + 2h; a null or 0 due becomes 0. A "1-n" range loses
	 * one, "1-5" becoming "1-4". Reminders are copied as "RemindersInfo", with "ReminderInfo"
	 * null.
	 */
	public HashMap createHashForNextRecTaskFromOldRecAct(DataObject dObj) throws Exception {
		
		HashMap map = new HashMap();
		Row actRow = dObj.getRow("ActivityDefinition");
		Long createdBy = (Long)actRow.get("CREATEDBY");
		String title = (String)actRow.get("TITLE");
		String desc = (String)actRow.get("DESCRIPTION");
		Integer module = (Integer)actRow.get("ASSOCIATED_KEY");
		Long deptId = (Long)actRow.get("DEPARTMENTID");
		
		map.put("CreatedBy", createdBy);
		map.put("CreatedTime", System.currentTimeMillis());
		map.put("Title", title);
		map.put("Description", desc);
		map.put("ModuleRelation", module.toString());
		if(!module.equals(0)) {
			Long relatedModuleId = null;
			if(module.equals(1)) {
				Row woAct = dObj.getRow("WorkOrder_Activity");
				relatedModuleId = (Long)woAct.get("WORKORDERID");
			} else if(module.equals(2)) {
				Row contractAct = dObj.getRow("ServiceCTR_Activity");
				relatedModuleId = (Long)contractAct.get("CONTRACTID");
			} else if(module.equals(3)) {
				Row customerAct = dObj.getRow("Customer_Activity");
				relatedModuleId = (Long)customerAct.get("CUSTOMER_ID");
			} else {
				Row userAct = dObj.getRow("User_Activity");
				relatedModuleId = (Long)userAct.get("USERID");
			}
			map.put("RelatedModuleId", relatedModuleId.toString());
		}
		map.put("DepartmentId", deptId);
		// Set before getDecodedRecInfoHash, which may override it with false when only one
		// occurrence remains.
		map.put("IsRecurring", Boolean.TRUE);
		
		Row taskRow = dObj.getRow("TaskDefinition");
		Long ownerId = (Long)taskRow.get("OWNERID");
		Long startTime = (Long)taskRow.get("STARTTIME");
		Long dueTime = (Long)taskRow.get("DUEBYTIME");
		Long statusId = (Long)taskRow.get("STATUSID");
		Long priorityId = (Long)taskRow.get("PRIORITYID");
		
		Long oldStartTime = startTime;
		
		map.put("StartDate", startTime);
		
		map = getDecodedRecInfoHash(dObj,map);
		
		String startDateList = getStartTimeListForRecAct(map);
		
		String[] startDateListArr = startDateList.split(",");
		startTime = new Long(startDateListArr[1]);	
		
		String recRange = (String)map.get("RecRange");
		
		String[] rangeInfoArr = recRange.split("-");
		
		if("1".equals(rangeInfoArr[0])){
			String range = rangeInfoArr[1];
			int rangeVal = new Integer(range).intValue() - 1;
			
			range =  rangeInfoArr[0] + "-" + rangeVal;
			
			map.put("RecRange", range);		
		}
		
		map.put("Owner", ownerId);
		map.put("StartDate", startTime);
		if(dueTime == null || dueTime.longValue() == 0) {
			map.put("DueDate", 0L);
		} else {
			dueTime = startTime+(dueTime-oldStartTime);
			map.put("DueDate", dueTime);
		}
		map.put("Status", statusId);
		map.put("Priority", priorityId);
		
		if(dObj.containsTable("ActivityReminderTask")) {
			ArrayList rmList = new ArrayList();
			Iterator itr = dObj.getRows("ActivityReminderTask");
			while(itr.hasNext()) {
				Row actRmRow = (Row)itr.next();
				String reminderInfo = getDecodedReminderInfo(actRmRow);
				rmList.add(reminderInfo);
			}
			map.put("RemindersInfo", rmList);
		}
		
		map.put("ReminderInfo", null);
		
		return map;
	}

	/**
	 * Loads the task and applies map through updateTask. A missing "IsRecurring" counts as true
	 * when the task has a Rec_Info row. For a recurring task whose "Status" is 4, the value of the
	 * completed option in getKeysNElements4Task, the next occurrence is created as a new task and
	 * this one stops recurring. A range ending after one occurrence also stops recurrence.
	 */
	public Long getTaskUpdateInfo(HashMap<String, Object> map) throws Exception {	
		Long createdById = (Long) map.get("CreatedBy");
		String timeZoneCode = ServiceDeskUtil.getUserTimeZone(createdById);
		map.put("TimeZone", timeZoneCode);
		
		Long actId = (Long)map.get("ActivityId");
		Criteria crit = new Criteria(Column.getColumn("ActivityDefinition", "ACTIVITYID"), actId, QueryConstants.EQUAL);		
		SelectQueryImpl sqi = getTaskSelectQuery(crit);		
		DataObject dObj = DataAccess.get(sqi);
		
		Boolean isRecurring = (Boolean)map.get("IsRecurring");
		if(isRecurring == null){
			if(dObj.containsTable("Rec_Info")){
				isRecurring = true;
			}
		}
		if(isRecurring != null && isRecurring) {
			Long status = (Long)map.get("Status");
			if(status != null && status.equals(4L)) {
				HashMap recMap = createHashForNextRecTaskFromOldRecAct(dObj);
				addTaskValues(recMap);
				
				map.put("IsRecurring", Boolean.FALSE);
			} else { 
				//Edit in recurring task changes IsRecurring flag to false if the recurrence range ends after count 1.
				String recRange = (String)map.get("RecRange");
				if(recRange != null) {
					String[] rangeInfo = recRange.split("-");
					if(rangeInfo.length > 1) {
						String rangeLimit = rangeInfo[1];
						if("1".equals(rangeLimit)) {
							map.put("IsRecurring", Boolean.FALSE);
						}							
					}
				}
			}
		}
		
		actId = updateTask(dObj, map);
		return actId;
	}

	/**
	 * Applies map to the task in dObj, which must come from getTaskSelectQuery. For the web form
	 * every field is overwritten, nulls included; with "is_api" true, only keys present in map
	 * change a field. The association, recurrence and the current user's reminder are reconciled
	 * in memory. They are then written in one transaction that also replaces the "Act_<id>" and
	 * reminder schedules and mails a new owner. Failures roll back and are rethrown.
	 */
	public Long updateTask(DataObject dObj, HashMap<String, Object> map) throws Exception {
		
		Boolean isApi = (Boolean)map.get("is_api");
		/*
		 * If the key is not present in the map, it is assumed that previous values are intact in the db. only required to be changed.
		 * values in the incoming map override the existing values by default.
		 * */
		if(isApi == null) {
			isApi = false;
		}
		
		Long actId = (Long) map.get("ActivityId");
		String title = (String) map.get("Title");
		String desc = (String) map.get("Description");
		String module = (String) map.get("ModuleRelation");
		Row actDefRow = dObj.getRow("ActivityDefinition");
		
		Integer oldModule = (Integer) actDefRow.get("ASSOCIATED_KEY");
		
		if(isApi) {
			if(title != null) {
				actDefRow.set("TITLE", title);
			}
		} else {
			actDefRow.set("TITLE", title);
		}
		if(isApi) {
			if(desc != null) {
				actDefRow.set("DESCRIPTION", desc);
			}
		} else {
			actDefRow.set("DESCRIPTION", desc);
		}
		if(isApi) {
			if(module != null) {
				actDefRow.set("ASSOCIATED_KEY", new Integer(module));
			}
		} else {
			actDefRow.set("ASSOCIATED_KEY", new Integer(module));
		}		
		dObj.updateRow(actDefRow);
		
		Long ownerId = (Long) map.get("Owner");
		Long start = (Long) map.get("StartDate");
		Long due = (Long) map.get("DueDate");
		Long status = (Long) map.get("Status");
		Long priority = (Long) map.get("Priority");
		Row taskDefRow = dObj.getRow("TaskDefinition");
		// The original value is read so that a change of owner can be detected after the row has
		// been modified.
		Long oldOwnerId = (Long) taskDefRow.getOriginalValue("OWNERID");
		
		if(isApi) {
			if(ownerId != null) {
				taskDefRow.set("OWNERID", ownerId);
			}
		} else {
			taskDefRow.set("OWNERID", ownerId);
		}
		if(isApi) {
			if(start != null) {
				taskDefRow.set("STARTTIME", start);
			} else {
				// An API update without a start keeps the stored one and puts it back into map,
				// where the recurrence code reads "StartDate".
				start = (Long)taskDefRow.get("STARTTIME");
				map.put("StartDate", start);
			}
		} else {
			taskDefRow.set("STARTTIME", start);
		}
		if(isApi) {
			if(due != null) {
				taskDefRow.set("DUEBYTIME", due);
			}
		} else {
			taskDefRow.set("DUEBYTIME", due);
		}
		if(isApi) {
			if(status != null) {
				taskDefRow.set("STATUSID", status);
			}
		} else {
			taskDefRow.set("STATUSID", status);
		}
		if(isApi) {
			if(priority != null) {
				taskDefRow.set("PRIORITYID", priority);
			}
		} else {
			taskDefRow.set("PRIORITYID", priority);
		}
		dObj.updateRow(taskDefRow);
		
		
		boolean isModuleChangeRequired = false;
		String relatedModuleId = (String) map.get("RelatedModuleId");
		if(isApi) {
			// The API skips association changes when "RelatedModuleId" is omitted or sent as
			// "none".
			if(relatedModuleId != null && !"none".equalsIgnoreCase(relatedModuleId)) {
				isModuleChangeRequired = true;
			}
		} else {
			isModuleChangeRequired = true;
		}
		
		if(isModuleChangeRequired) {
			
			//oldModule is Integer and module is String, hence we need to create Integer object from string 
			boolean isModuleChanged = false;
			Long oldRelatedToId = null;
			if(oldModule.equals(1)) {				
				Row wo_Act = dObj.getRow("WorkOrder_Activity");
				oldRelatedToId = (Long)wo_Act.get("WORKORDERID");
			} else if(oldModule.equals(2)) {
				Row ctr_Act = dObj.getRow("ServiceCTR_Activity");
				oldRelatedToId = (Long)ctr_Act.get("CONTRACTID");
			} else if(oldModule.equals(3)) {
				Row ac_Act = dObj.getRow("Customer_Activity");
				oldRelatedToId = (Long)ac_Act.get("CUSTOMER_ID");
			} else if(oldModule.equals(4)) {
				Row user_Act = dObj.getRow("User_Activity");
				oldRelatedToId = (Long)user_Act.get("USERID");
			}			
			// A change of module code or of linked id replaces the link row: the old module's row
			// is deleted and a new one added for the new module, so a new module code needs
			// "RelatedModuleId" set.
			if(!oldModule.equals(new Integer(module))) {
				isModuleChanged = true;
			} else if(relatedModuleId != null){
				if(!new Long(relatedModuleId).equals(oldRelatedToId)) {
					isModuleChanged = true;
				}
			}			
			if(isModuleChanged) {
				if(oldModule.equals(1)) {				
					Row wo_Act = dObj.getRow("WorkOrder_Activity");
					dObj.deleteRow(wo_Act);
				} else if(oldModule.equals(2)) {
					Row ctr_Act = dObj.getRow("ServiceCTR_Activity");
					dObj.deleteRow(ctr_Act);
				} else if(oldModule.equals(3)) {
					Row ac_Act = dObj.getRow("Customer_Activity");
					dObj.deleteRow(ac_Act);
				} else if(oldModule.equals(4)) {
					Row user_Act = dObj.getRow("User_Activity");
					dObj.deleteRow(user_Act);
				}	
				if("1".equals(module)) {
					Row wo_Act = new Row("WorkOrder_Activity");
					wo_Act.set("WORKORDERID", new Long(relatedModuleId));
					wo_Act.set("ACTIVITYID", actId);
					dObj.addRow(wo_Act);
				} else if("2".equals(module)) {
					Row ctr_Act = new Row("ServiceCTR_Activity");
					ctr_Act.set("CONTRACTID", new Long(relatedModuleId));
					ctr_Act.set("ACTIVITYID", actId);
					dObj.addRow(ctr_Act);
				} else if("3".equals(module)) {
					Row ac_Act = new Row("Customer_Activity");
					ac_Act.set("CUSTOMER_ID", new Long(relatedModuleId));
					ac_Act.set("ACTIVITYID", actId);
					dObj.addRow(ac_Act);
				} else if("4".equals(module)) {
					Row user_Act = new Row("User_Activity");
					user_Act.set("USERID", new Long(relatedModuleId));
					user_Act.set("ACTIVITYID", actId);
					dObj.addRow(user_Act);
				}
			}
		} else {
			//If the module relation is changed from module to 'none' (0) then delete the old module relation.
			if("0".equalsIgnoreCase(module)) {
				if(oldModule.equals(1)) {				
					Row wo_Act = dObj.getRow("WorkOrder_Activity");
					dObj.deleteRow(wo_Act);
				} else if(oldModule.equals(2)) {
					Row ctr_Act = dObj.getRow("ServiceCTR_Activity");
					dObj.deleteRow(ctr_Act);
				} else if(oldModule.equals(3)) {
					Row ac_Act = dObj.getRow("Customer_Activity");
					dObj.deleteRow(ac_Act);
				} else if(oldModule.equals(4)) {
					Row user_Act = dObj.getRow("User_Activity");
					dObj.deleteRow(user_Act);
				}	
			}
		}
		
		boolean isRecChangeRequired = false;
		Boolean isRecurring = (Boolean) map.get("IsRecurring");
		Long scheduleTime = null;	
		if(isApi) {
			if(isRecurring != null) {
				isRecChangeRequired = true;
			}
		} else {
			isRecChangeRequired = true;
		}
		
		if(isRecChangeRequired) {
			if(isRecurring) {
				String rangeTest = (String) map.get("RecRange");
				String[] rangeArrTest = rangeTest.split("-");
				int rangeTypeTest = new Integer(rangeArrTest[0]);
				
				// A count range ending after zero occurrences, or an end date earlier than the
				// start, clears isRecurring. That flag decides, after the update, whether a new
				// "Act_" schedule is created.
				if(rangeTypeTest == 1) 	{
					String endRange = rangeArrTest[1];
					if("0".equals(endRange)) {
						/*
						 * If a recurring task activity's recurrence pattern end after count value
						 * is set as '0', then make the activity as non-recurring
						 */
						isRecurring = false;
					}
				} else if(rangeTypeTest == 2) {
					String tillDate = rangeArrTest[1];
					Long till = new Long(tillDate);
					if(till < start) {
						/*
						 * Here we will make recurrence as false when the "till date" for
						 * recurrence is less than start date.
						 */
						isRecurring = false;
					}
				}
				
				String pattern = (String) map.get("RecPattern");
				String range = (String) map.get("RecRange");
				String[] rangeArr = range.split("-");
				int rangeType = new Integer(rangeArr[0]);
				int endTimes = 2;
				if(rangeType == 1) 	{
					endTimes = new Integer(rangeArr[1]);
				} else if(rangeType == 2) {
					String tillDate = rangeArr[1];
					Long till = new Long(tillDate);
					if(till < start) {
						/*
						 * Here we will make recurrence as false when the "till date" for
						 * recurrence is less than start date.
						 */
						isRecurring = false;
					}
				}
				
				String timeZone = (String) map.get("TimeZone");
				
				// Regenerates the occurrence list from the map's StartDate and TimeZone. When none
				// of them is in the future, the stored Rec_Info is left as it was.
				scheduleTime = getFutureTime4Schedule(map);
				
				if(scheduleTime != null) {
					map.put("ScheduleTime", scheduleTime);
				
					Row rec_InfoRow = new Row("Rec_Info");
					if(dObj.containsTable("Rec_Info")) {
						rec_InfoRow = dObj.getRow("Rec_Info");
					} else {
						rec_InfoRow.set("ACTIVITYID", actId);
					}
					rec_InfoRow.set("PATTERN", pattern);
					rec_InfoRow.set("RANGE_INFO", range + "-" + timeZone);
					
					char firstChar = range.charAt(0);
					Integer noOfRecInstances =(Integer)map.get("RemainingCount");
					// REMAINING_ACTIVITIES counts the occurrences after this one: "1-5" stores 4,
					// an end-date range stores RecLength − 1, and a no-end range keeps the
					// "RemainingCount" from map.
					switch (firstChar) {
					case '0':
						// no_end_date
						break;
					case '1':
						// end_after_count
						noOfRecInstances = endTimes;
						noOfRecInstances--;// since one activity is already created,then one less instances will be there to
										// create.
						break;
					case '2':
						// end_by_date
						int recLength = (Integer) map.get("RecLength");
						noOfRecInstances = recLength;
						noOfRecInstances--;
						break;
					default:
						break;
					}
					rec_InfoRow.set("REMAINING_ACTIVITIES", noOfRecInstances);
					
					if(dObj.containsTable("Rec_Info")) {
						dObj.updateRow(rec_InfoRow);
					} else {
						actDefRow.set("PARENT_ID", actId);
						dObj.addRow(rec_InfoRow);
					}
				}
			} else {
				if(dObj.containsTable("Rec_Info")) {
					Row rec_InfoRow = dObj.getRow("Rec_Info");
					dObj.deleteRow(rec_InfoRow);
					actDefRow.set("PARENT_ID", null);
				}
			}
		}

		dObj.updateRow(actDefRow);
		
		boolean isRemChangeRequired = false;
		boolean isReminderChanged = false;
		String remInfo = (String) map.get("ReminderInfo");
		Long loggedUserId = (Long) map.get("CreatedBy");
		Criteria crit = new Criteria(Column.getColumn("ActivityReminderTask", "USERID"), loggedUserId, QueryConstants.EQUAL);
		if(isApi) {
			if(remInfo != null) {
				isRemChangeRequired = true;
			}
		} else {
			isRemChangeRequired = true;
		}
		if(isRemChangeRequired) {
			// Only the reminder of the map's "CreatedBy" user is compared. A changed one is
			// removed here and recreated after the update, so an empty ReminderInfo removes it
			// without adding another.
			Row actRemRow = dObj.getRow("ActivityReminderTask",crit);
			if(actRemRow != null) {
				isReminderChanged = isReminderChanged(actRemRow,remInfo);
				if(isReminderChanged) {
					dObj.deleteRow(actRemRow);
				}
			} else if(!"".equals(remInfo)){
				// With no existing reminder, a non-empty ReminderInfo is added immediately, before
				// the update transaction starts.
				Long userId = (Long)map.get("CreatedBy");
				map.put("UserId4Reminder", userId);
				addTaskReminder(map, dObj);
			}
		}
		
		try {
			resourceUtil.getUserTransaction().begin();
			
			DataObject updatedDObj= resourceUtil.update(dObj);
			
			if(isRemChangeRequired) {
				if(isReminderChanged) {
					Long userId = (Long) map.get("CreatedBy");
					map.put("UserId4Reminder", userId);
					String scheduleName = "Act_Reminder_"+actId+"_"+userId;		
					crit = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL);
					resourceUtil.getPersistenceRemote().delete(crit);
					
					addTaskReminder(map, dObj);
				}
			}
			
			boolean isNotifyRequired = false;
			if(isApi) {
				if(ownerId != null) {
					isNotifyRequired = true;
				}
			} else {
				isNotifyRequired = true;
			}
			if(isNotifyRequired){
				// Mails the new owner only when the owner differs from the value originally read.
				if(!oldOwnerId.equals(ownerId)) {
					try{
						map.put("UserId", ownerId);
						map.put("NotifyAll", Boolean.TRUE);
						sendMailNotification(updatedDObj,map,"Task");
					}catch(Exception e){
						logger.log(Level.INFO,"Exception occured while sending task assigned mail  {0}", e);
					}
				}
			}
			
			if(isRecChangeRequired) {
				// The old recurrence schedule is always removed; a new one is created only if the
				// task is still recurring.
				Criteria threadCrit = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "Act_"+actId, QueryConstants.EQUAL);
				resourceUtil.getPersistenceRemote().delete(threadCrit);
				
				if(isRecurring) {
					map.put("StartTime", scheduleTime);
					Long instanceId = addRecActToSchedule(map, actId.toString());
					crit = new Criteria(Column.getColumn("Rec_Info", "ACTIVITYID"), actId, QueryConstants.EQUAL);
					dbUtil.updateColumnStatus("Rec_Info", "TASK_ID", instanceId, crit);
				}
			}
			
			resourceUtil.getUserTransaction().commit();
			
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception while deleting threads for task  {0}", e);
			ServiceDeskUtil.rollback("Exception while rolling back transaction, Delete activity task thread. ");
			throw e;
		}
		return actId;
	}

    /**
     * Loads the event and applies map through updateEvent; a range ending after one occurrence
     * turns recurrence off. Unlike tasks, there is no completion step, and a missing "IsRecurring"
     * is not inferred from Rec_Info.
     */
    public Long getEventUpdateInfo(HashMap<String, Object> map) throws Exception {
        Long createdById = (Long) map.get("CreatedBy");
        String timeZoneCode = ServiceDeskUtil.getUserTimeZone(createdById);
        map.put("TimeZone", timeZoneCode);
        Long actId = (Long) map.get("ActivityId");

        Criteria crit = new Criteria(Column.getColumn("ActivityDefinition", "ACTIVITYID"), actId, QueryConstants.EQUAL);
        SelectQueryImpl sqi = getEventSelectQuery(crit);
        DataObject dObj = DataAccess.get(sqi);
        Boolean isRecurring = (Boolean) map.get("IsRecurring");
        if (isRecurring != null && isRecurring) {
            String recRange = (String) map.get("RecRange");
            String[] rangeInfo = recRange.split("-");
            if (rangeInfo.length > 1) {
                String rangeLimit = rangeInfo[1];
                if ("1".equals(rangeLimit)) {
                    map.put("IsRecurring", Boolean.FALSE);
                }
            }
        }
        actId = updateEvent(dObj, map);
        return actId;
    }

    /**
     * Applies map to the event in dObj, which must come from getEventSelectQuery, with the same
     * web-form versus "is_api" rules as updateTask. Whenever participants are updated they are
     * rebuilt from "Invitees", so every participant's earlier response is replaced by RESPONSE_ID
     * 1. Association, recurrence, reminder and schedules are handled as in updateTask, all within
     * one transaction that is rolled back and rethrown on failure.
     */
    private Long updateEvent(DataObject dObj, HashMap<String, Object> map) throws Exception {
        Boolean isApi = (Boolean) map.get("is_api");
        if (isApi == null) {
            isApi = false;
        }
        Long actId = (Long) map.get("ActivityId");
        String title = (String) map.get("Title");
        String desc = (String) map.get("Description");
        String module = (String) map.get("ModuleRelation");

        Row actDefRow = dObj.getRow("ActivityDefinition");
        Integer oldModule = (Integer) actDefRow.get("ASSOCIATED_KEY");

        if (isApi) {
            if (title != null) {
                actDefRow.set("TITLE", title);
            }
        } else {
            actDefRow.set("TITLE", title);
        }
        if (isApi) {
            if (desc != null) {
                actDefRow.set("DESCRIPTION", desc);
            }
        } else {
            actDefRow.set("DESCRIPTION", desc);
        }

        if (isApi) {
            if (module != null) {
                actDefRow.set("ASSOCIATED_KEY", new Integer(module));
            }
        } else {
            actDefRow.set("ASSOCIATED_KEY", new Integer(module));
        }

        dObj.updateRow(actDefRow);

        Long start = (Long) map.get("StartDate");
        Long due = (Long) map.get("DueDate");
        String privacy = (String) map.get("Privacy");
        Boolean notifyMe = (Boolean) map.get("NotifyMe");
        Boolean notifyAll = (Boolean) map.get("NotifyAll");
        String location = (String) map.get("Location");
        Boolean allDay = (Boolean) map.get("AllDayEvent");

        Row eventDefRow = dObj.getRow("EventDefinition");
        if (isApi) {
            if (allDay != null) {
                eventDefRow.set("ALLDAYEVENT", allDay);
            }
        } else {
            eventDefRow.set("ALLDAYEVENT", allDay);
        }
        if (isApi) {
            if (start != null) {
                eventDefRow.set("STARTTIME", start);
            } else {
                Long oldStartTime = (Long) eventDefRow.get("STARTTIME");
                map.put("StartDate", oldStartTime);
            }
        } else {
            eventDefRow.set("STARTTIME", start);
        }
        if (isApi) {
            if (due != null) {
                eventDefRow.set("ENDTIME", due);
            }
        } else {
            eventDefRow.set("ENDTIME", due);
        }
        if (isApi) {
            if (location != null) {
                eventDefRow.set("LOCATION", location);
            }
        } else {
            eventDefRow.set("LOCATION", location);
        }
        if (isApi) {
            if (notifyAll != null) {
                eventDefRow.set("NOTIFYINVITEES", notifyAll);
            }
        } else {
            eventDefRow.set("NOTIFYINVITEES", notifyAll);
        }
        if (isApi) {
            if (notifyMe != null) {
                eventDefRow.set("UPDATEINVITEERES", notifyMe);
            }
        } else {
            eventDefRow.set("UPDATEINVITEERES", notifyMe);
        }
        if (isApi) {
            if (privacy != null) {
                eventDefRow.set("PRIVACY", privacy);
            }
        } else {
            eventDefRow.set("PRIVACY", privacy);
        }

        dObj.updateRow(eventDefRow);
        try {
            resourceUtil.getUserTransaction().begin();

            if (isApi) {
                String invitees = (String) map.get("Invitees");
                if (invitees != null) {
                    // All participant rows are removed and recreated from Invitees plus the
                    // creator.
                    dObj.deleteRows("Event_Participants", (Criteria) null);
                    dObj = addUpdateEventParticipants(map, dObj);
                }
            } else {
                dObj.deleteRows("Event_Participants", (Criteria) null);
                dObj = addUpdateEventParticipants(map, dObj);
            }

            boolean isModuleChangeRequired = false;
            if (isApi) {
                String relatedModuleId = (String) map.get("RelatedModuleId");
                if (relatedModuleId != null) {
                    isModuleChangeRequired = true;
                }
            } else {
                isModuleChangeRequired = true;
            }
            if (isModuleChangeRequired) {
                boolean isModuleChanged = false;
                String relatedModuleId = (String) map.get("RelatedModuleId");
                Long oldRelatedToId = null;
                if (oldModule.equals(1)) {
                    Row wo_Act = dObj.getRow("WorkOrder_Activity");
                    oldRelatedToId = (Long) wo_Act.get("WORKORDERID");
                } else if (oldModule.equals(2)) {
                    Row ctr_Act = dObj.getRow("ServiceCTR_Activity");
                    oldRelatedToId = (Long) ctr_Act.get("CONTRACTID");
                } else if (oldModule.equals(3)) {
                    Row ac_Act = dObj.getRow("Customer_Activity");
                    oldRelatedToId = (Long) ac_Act.get("CUSTOMER_ID");
                } else if (oldModule.equals(4)) {
                    Row user_Act = dObj.getRow("User_Activity");
                    oldRelatedToId = (Long) user_Act.get("USERID");
                }

                if (!oldModule.equals(new Integer(module))) {
                    isModuleChanged = true;
                } else {
                    if (relatedModuleId != null && !(new Long(relatedModuleId)).equals(oldRelatedToId)) {
                        isModuleChanged = true;
                    }
                }
                if (isModuleChanged) {
                    if (oldModule.equals(1)) {
                        Row wo_Act = dObj.getRow("WorkOrder_Activity");
                        dObj.deleteRow(wo_Act);
                    } else if (oldModule.equals(2)) {
                        Row ctr_Act = dObj.getRow("ServiceCTR_Activity");
                        dObj.deleteRow(ctr_Act);
                    } else if (oldModule.equals(3)) {
                        Row ac_Act = dObj.getRow("Customer_Activity");
                        dObj.deleteRow(ac_Act);
                    } else if (oldModule.equals(4)) {
                        Row user_Act = dObj.getRow("User_Activity");
                        dObj.deleteRow(user_Act);
                    }
                    if ("1".equals(module)) {
                        Row wo_Act = new Row("WorkOrder_Activity");
                        wo_Act.set("WORKORDERID", new Long(relatedModuleId));
                        wo_Act.set("ACTIVITYID", actId);
                        dObj.addRow(wo_Act);
                    } else if ("2".equals(module)) {
                        Row ctr_Act = new Row("ServiceCTR_Activity");
                        ctr_Act.set("CONTRACTID", new Long(relatedModuleId));
                        ctr_Act.set("ACTIVITYID", actId);
                        dObj.addRow(ctr_Act);
                    } else if ("3".equals(module)) {
                        Row ac_Act = new Row("Customer_Activity");
                        ac_Act.set("CUSTOMER_ID", new Long(relatedModuleId));
                        ac_Act.set("ACTIVITYID", actId);
                        dObj.addRow(ac_Act);
                    } else if ("4".equals(module)) {
                        Row user_Act = new Row("User_Activity");
                        user_Act.set("USERID", new Long(relatedModuleId));
                        user_Act.set("ACTIVITYID", actId);
                        dObj.addRow(user_Act);
                    }
                }
            } else {
                if ("0".equalsIgnoreCase(module)) {
                    if (oldModule.equals(1)) {
                        Row wo_Act = dObj.getRow("WorkOrder_Activity");
                        dObj.deleteRow(wo_Act);
                    } else if (oldModule.equals(2)) {
                        Row ctr_Act = dObj.getRow("ServiceCTR_Activity");
                        dObj.deleteRow(ctr_Act);
                    } else if (oldModule.equals(3)) {
                        Row ac_Act = dObj.getRow("Customer_Activity");
                        dObj.deleteRow(ac_Act);
                    } else if (oldModule.equals(4)) {
                        Row user_Act = dObj.getRow("User_Activity");
                        dObj.deleteRow(user_Act);
                    }
                }
            }

            boolean isRecChangeRequired = false;
            Boolean isRecurring = (Boolean) map.get("IsRecurring");
            Long scheduleTime = null;
            if (isApi) {
                if (isRecurring != null) {
                    isRecChangeRequired = true;
                }
            } else {
                isRecChangeRequired = true;
            }
            if (isRecChangeRequired) {
                if (isRecurring) {
                    String rangeTest = (String) map.get("RecRange");
                    String rangeArrTest[] = rangeTest.split("-");
                    int rangeTypeTest = new Integer(rangeArrTest[0]);
                    if (rangeTypeTest == 1) {
                        String endRange = rangeArrTest[1];
                        if ("0".equals(endRange)) {
                            isRecurring = false;
                        }
                    } else if (rangeTypeTest == 2) {
                        String tillDate = rangeArrTest[1];
                        Long till = new Long(tillDate);
                        if (till < start) {
                            isRecurring = false;
                        }
                    }

                    String pattern = (String) map.get("RecPattern");
                    String range = (String) map.get("RecRange");
                    String rangeArr[] = range.split("-");
                    int rangeType = new Integer(rangeArr[0]);
                    int endTimes = 2;
                    if (rangeType == 1) {
                        endTimes = new Integer(rangeArr[1]);
                    } else if (rangeType == 2) {
                        String tillDate = rangeArr[1];
                        Long till = new Long(tillDate);
                        if (till < start) {
                            isRecurring = false;
                        }
                    }

                    String timeZone = (String) map.get("TimeZone");
                    scheduleTime = getFutureTime4Schedule(map);
                    if (scheduleTime != null) {
                        map.put("ScheduleTime", scheduleTime);
                        Row rec_InfoRow = new Row("Rec_Info");
                        if (dObj.containsTable("Rec_Info")) {
                            rec_InfoRow = dObj.getRow("Rec_Info");
                        } else {
                            rec_InfoRow.set("ACTIVITYID", actId);
                        }
                        rec_InfoRow.set("PATTERN", pattern);
                        rec_InfoRow.set("RANGE_INFO", range + "-" + timeZone);
                        char firstChar = range.charAt(0);
                        Integer noOfRecInstances = (Integer) map.get("RemainingCount");
                        switch (firstChar) {
                            case '0':
                                break;
                            case '1':
                                noOfRecInstances = endTimes;
                                noOfRecInstances--;
                                break;
                            case '2':
                                int recLength = (Integer) map.get("RecLength");
                                noOfRecInstances = recLength;
                                noOfRecInstances--;
                                break;
                        }
                        rec_InfoRow.set("REMAINING_ACTIVITIES", noOfRecInstances);

                        if (dObj.containsTable("Rec_Info")) {
                            dObj.updateRow(rec_InfoRow);
                        } else {
                            actDefRow.set("PARENT_ID", actId);
                            dObj.addRow(rec_InfoRow);
                        }
                    }

                } else {
                    if (dObj.containsTable("Rec_Info")) {
                        Row rec_InfoRow = dObj.getRow("Rec_Info");
                        dObj.deleteRow(rec_InfoRow);
                        actDefRow.set("PARENT_ID", null);
                    }
                }
            }
            dObj.updateRow(actDefRow);

            boolean isRemChangeRequired = false;
            boolean isReminderChanged = false;
            if (isApi) {
                String remInfo = (String) map.get("ReminderInfo");
                if (remInfo != null) {
                    isRemChangeRequired = true;
                }
            } else {
                isRemChangeRequired = true;
            }
            if (isRemChangeRequired) {
                String remInfo = (String) map.get("ReminderInfo");
                Criteria remCrit = new Criteria(Column.getColumn("ActivityReminderTask", "USERID"), (Long) map.get("CreatedBy"), QueryConstants.EQUAL);
                Row actRemRow = dObj.getRow("ActivityReminderTask", remCrit);
                if (actRemRow != null) {
                    isReminderChanged = isReminderChanged(actRemRow, remInfo);
                    if (isReminderChanged) {
                        dObj.deleteRow(actRemRow);
                    }
                } else if (!"".equals(remInfo)) {
                    Long userId = (Long) map.get("CreatedBy");
                    map.put("UserId4Reminder", userId);
                    addTaskReminder(map, dObj);
                }
            }
            // The update runs before the reminder schedule is replaced, so addTaskReminder below
            // writes the new reminder row with its own add.
            resourceUtil.update(dObj);

            if (isRemChangeRequired && isReminderChanged) {
                Long userId = (Long) map.get("CreatedBy");
                map.put("UserId4Reminder", userId);
                String scheduleName = "Act_Reminder_" + actId + "_" + userId;
                Criteria crit = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL);
                resourceUtil.getPersistenceRemote().delete(crit);
                addTaskReminder(map, dObj);
            }

            if (isRecChangeRequired) {
                Criteria threadCrit = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "Act_" + actId, QueryConstants.EQUAL);
                resourceUtil.getPersistenceRemote().delete(threadCrit);
                if (isRecurring) {
                    map.put("StartTime", scheduleTime);
                    Long instanceId = addRecActToSchedule(map, actId.toString());
                    Criteria crit = new Criteria(Column.getColumn("Rec_Info", "ACTIVITYID"), actId, QueryConstants.EQUAL);
                    dbUtil.updateColumnStatus("Rec_Info", "TASK_ID", instanceId, crit);
                }
            }

            resourceUtil.getUserTransaction().commit();
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while deleting threads for task  {0}", e);
            ServiceDeskUtil.rollback("Exception while rolling back transaction, Delete activity task thread. ");
            throw e;
        }

        return actId;
    }

    /**
     * Adds a comment by the request's logged-in user, or by the map's "UserId" when request is
     * null. The text is passed through getUnHTMLTrimmedString with a limit of 245. Returns the
     * added DataObject, or null after logging a failure.
     */
    public DataObject addComments(HashMap<String, Object> map, HttpServletRequest request) {
        try {
            Long actId = (Long) map.get("ActId");
            String commentTxt = (String) map.get("CommentText");
            commentTxt = StringUtil.getInstance().getUnHTMLTrimmedString(commentTxt, 245);
            DataObject commentDObj = resourceUtil.getPersistenceRemote().constructDataObject();
            Long createdTime = System.currentTimeMillis();
            Long userId;
            if (request != null) {
                userId = sdUtil.getLoggedInUserID(request);
            } else {
                userId = (Long) map.get("UserId");
            }
            Row activityComments = new Row("ActivityComments");
            activityComments.set("ACTIVITYID", actId);
            activityComments.set("USERID", userId);
            activityComments.set("COMMENTDATE", createdTime);
            activityComments.set("COMMENTTEXT", commentTxt);
            commentDObj.addRow(activityComments);
            logger.log(Level.INFO, "before comment addition   ");
            commentDObj = resourceUtil.add(commentDObj);

            return commentDObj;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while adding comment   {0}", e);
        }
        return null;
    }

    /**
     * Records a participant's response from the JSON keys "event_id", "user_id", "response" and
     * "response_id". It first sets UPDATEINVITEERES true on the event, the flag
     * notifyEventOrganizer reads, so the creator is mailed unless the responder is the creator.
     * Returns "response_dataobject", "added_dataobject" and "participants_json", or an empty
     * object when anything fails.
     */
    public JSONObject addEventResponse(JSONObject inputJson) {
        try {
            JSONObject outputJson = new JSONObject();
            Long actId = (Long) inputJson.get("event_id"); //No I18N
            Long userId = (Long) inputJson.get("user_id"); //No I18N
            Criteria crit = new Criteria(Column.getColumn("EventDefinition", "EVENT_ID"), actId, QueryConstants.EQUAL);
            dbUtil.updateColumnStatus("EventDefinition", "UPDATEINVITEERES", Boolean.TRUE, crit);
            DataObject dObj = addParticipantResponse(inputJson);
            JSONObject json = new JSONObject();
            json = getParticipantReponseObject(dObj, json);
            SelectQueryImpl sqi = getEventSelectQuery(crit);
            DataObject resDobj = DataAccess.get(sqi);

            crit = new Criteria(Column.getColumn("ActivityDefinition", "ACTIVITYID"), actId, QueryConstants.EQUAL);
            Long createdBy = (Long) resDobj.getValue("ActivityDefinition", "CREATEDBY", crit);//No I18N
            if (!createdBy.equals(userId)) {
                notifyEventOrganizer(userId, actId, resDobj);
            }
            outputJson.put("response_dataobject", resDobj); //No I18N
            outputJson.put("added_dataobject", dObj); //No I18N
            outputJson.put("participants_json", json); //No I18N
            return outputJson;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while adding comment   {0}", e);
        }
        return new JSONObject();
    }

    /**
     * Copies the first participant row's comment and response id into json as "cmntView",
     * "dbComment" and "#resId". Without a participant row, json is returned unchanged.
     */
    public JSONObject getParticipantReponseObject(DataObject dObj, JSONObject json) {
        try {
            if (dObj.containsTable("Event_Participants")) {
                Row eventPartRow = dObj.getRow("Event_Participants"); //No I18N
                Long responseId = (Long) eventPartRow.get("RESPONSE_ID");
                String comment = (String) eventPartRow.get("RES_COMMENTS");
                json.put("cmntView", comment); //No I18N
                json.put("dbComment", comment); //No I18N
                json.put("#resId", responseId); //No I18N
            }
        } catch (DataAccessException daEx) {
            logger.log(Level.INFO, "Exception while creating event participants response json object   {0}", daEx);
        } catch (JSONException ex) {
            logger.log(Level.INFO, "Exception while getting multilanguage value of a key    {0}", ex);
        }
        return json;
    }

    /**
     * Updates this user's participant row with the response id, the comment and the current time.
     * Returns the updated DataObject; after a logged DataAccessException it returns the fetched
     * one, or null.
     */
    private DataObject addParticipantResponse(JSONObject json) throws Exception {
        DataObject dObj = null;
        try {
            String comment = (String) json.get("response"); //No I18N
            Long responseId = (Long) json.get("response_id"); //No I18N
            Long eventId = (Long) json.get("event_id"); //No I18N
            Long userId = (Long) json.get("user_id"); //No I18N
            Criteria eventIdCrit = new Criteria(Column.getColumn("Event_Participants", "EVENT_ID"), eventId, QueryConstants.EQUAL);
            Criteria userIdCrit = new Criteria(Column.getColumn("Event_Participants", "USERID"), userId, QueryConstants.EQUAL);
            Criteria crit = eventIdCrit.and(userIdCrit);
            dObj = DataAccess.get("Event_Participants", crit);
            Row eventPartRow = dObj.getRow("Event_Participants"); //No I18N
            eventPartRow.set("RESPONSE_ID", responseId);
            eventPartRow.set("RES_COMMENTS", comment);
            eventPartRow.set("RES_DATE", System.currentTimeMillis());
            dObj.updateRow(eventPartRow);
            logger.log(Level.INFO, "adding/updating event response for user    {0}", userId);
            dObj = resourceUtil.update(dObj);
        } catch (DataAccessException daEx) {
            logger.log(Level.INFO, "Exception while updating Event_Participants data object   {0}", daEx);
        }
        return dObj;
    }

    /**
     * Deletes an event the user created and returns whether that was allowed. With delType
     * "current", the next occurrence is first created by addEventValues, which also mails its
     * invitees; its reminders are skipped because "ReminderInfo" is "". The deletes that follow
     * run in one transaction, whose failure is logged and not rethrown.
     */
    public boolean deleteEvent(Long actId, Long userId, String delType) throws Exception {
        boolean isEventDeletable = isEventDeletable(actId, userId);
        if (isEventDeletable) {
            Criteria crit = new Criteria(Column.getColumn("ActivityDefinition", "ACTIVITYID"), actId, QueryConstants.EQUAL);
            SelectQueryImpl sqi = getEventSelectQuery(crit);
            DataObject dObj = resourceUtil.getPersistenceRemote().get(sqi);
            if ("current".equals(delType)) {
                HashMap map = createHashForNextRecEventFromOldRecAct(dObj);
                map.put("ReminderInfo", "");
                addEventValues(map);
            }
            try {
                resourceUtil.getUserTransaction().begin();
                deleteActRecThread(dObj);
                deleteActReminderThread(dObj);
                resourceUtil.getPersistenceRemote().delete(crit);
                sdUtil.deleteFromRecentItems("Events", actId, userId); //No I18N
                resourceUtil.getUserTransaction().commit();
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception while deleting threads for event  {0}", e);
                ServiceDeskUtil.rollback("Exception while rolling back transaction, Delete activity event thread. ");
            }
        }
        return isEventDeletable;
    }

	/**
	 * Event counterpart of createHashForNextRecTaskFromOldRecAct. Start, end and range are handled
	 * the same way, and it also copies the privacy, the notification flags, the all-day flag, the
	 * location and the current participants as "Invitees".
	 */
	private HashMap createHashForNextRecEventFromOldRecAct(DataObject dObj) throws Exception
	{
		HashMap map = new HashMap();
		Row actRow = dObj.getRow("ActivityDefinition");
		Long createdBy = ((Long) actRow.get("CREATEDBY"));
		String title = ((String) actRow.get("TITLE"));
		String desc = ((String) actRow.get("DESCRIPTION"));
		Integer module = ((Integer) actRow.get("ASSOCIATED_KEY"));
		Long deptId = ((Long) actRow.get("DEPARTMENTID"));
		map.put("CreatedBy", createdBy);
		map.put("CreatedTime", System.currentTimeMillis());
		map.put("Title", title);
		map.put("Description", desc);
		map.put("ModuleRelation", module.toString());
		if (!module.equals(0))
		{
			Long relatedModuleId;
			if (module.equals(1))
			{
				Row woAct = dObj.getRow("WorkOrder_Activity");
				relatedModuleId = ((Long) woAct.get("WORKORDERID"));
			}
			else if (module.equals(2))
			{
				Row contractAct = dObj.getRow("ServiceCTR_Activity");
				relatedModuleId = ((Long) contractAct.get("CONTRACTID"));
			}
			else if (module.equals(3))
			{
				Row customerAct = dObj.getRow("Customer_Activity");
				relatedModuleId = ((Long) customerAct.get("CUSTOMER_ID"));
			}
			else
			{
				Row userAct = dObj.getRow("User_Activity");
				relatedModuleId = ((Long) userAct.get("USERID"));
			}
			map.put("RelatedModuleId", relatedModuleId.toString());
		}
		map.put("DepartmentId", deptId);
		map.put("IsRecurring", Boolean.TRUE);
		Row eventRow = dObj.getRow("EventDefinition");
		boolean allDay = ((Boolean) eventRow.get("ALLDAYEVENT"));
		Long startTime = (Long) eventRow.get("STARTTIME");
		Long dueTime = ((Long) eventRow.get("ENDTIME"));
		String location = ((String) eventRow.get("LOCATION"));
		boolean notifyInvitees = ((Boolean) eventRow.get("NOTIFYINVITEES")).booleanValue();
		boolean updateInfiteeres = ((Boolean) eventRow.get("UPDATEINVITEERES")).booleanValue();
		String privacy = ((String) eventRow.get("PRIVACY"));
		Long oldStartTime = startTime;
		map.put("StartDate", startTime);
		map = this.getDecodedRecInfoHash(dObj, map);
		String startDateList = this.getStartTimeListForRecAct(map);
		String[] startDateListArr = startDateList.split(",");
		// the second entry is the start of the next occurrence
		startTime = new Long(startDateListArr[1]);
		String recRange = (String) map.get("RecRange");
		String[] rangeInfoArr = recRange.split("-");
		// a range of the form "1-n" counts occurrences; one of them is used up
		if ("1".equals(rangeInfoArr[0]))
		{
			String range = rangeInfoArr[1];
			int rangeVal = new Integer(range).intValue() - 1;
			range = rangeInfoArr[0] + "-" + rangeVal;
			map.put("RecRange", range);
		}
		map.put("StartDate", startTime);
		// A null end time leaves "DueDate" absent.
		if (dueTime != null)
		{
			dueTime = startTime + (dueTime - oldStartTime);
			map.put("DueDate", dueTime);
		}
		map.put("Privacy", privacy);
		map.put("NotifyMe", updateInfiteeres);
		map.put("NotifyAll", notifyInvitees);
		map.put("AllDayEvent", allDay);
		map.put("Location", location);
		String inviteesId = "";
		Iterator<?> it = dObj.getRows("Event_Participants");
		while (it.hasNext())
		{
			Row row = (Row) it.next();
			Long userId = (Long) row.get("USERID");
			inviteesId += userId.toString() + ",";
		}
		// Drops the trailing comma. When dObj comes from getEventSelectQuery, its inner join means
		// at least one participant row exists, so the string is not empty here.
		inviteesId = inviteesId.substring(0, inviteesId.length() - 1);
		map.put("Invitees", inviteesId);
		if (dObj.containsTable("ActivityReminderTask"))
		{
			ArrayList rmList = new ArrayList();
			Iterator itr = dObj.getRows("ActivityReminderTask");
			while (itr.hasNext())
			{
				Row actRmRow = (Row) itr.next();
				String reminderInfo = this.getDecodedReminderInfo(actRmRow);
				rmList.add(reminderInfo);
			}
			map.put("RemindersInfo", rmList);
		}
		map.put("ReminderInfo", null);
		return map;
	}

	/**
	 * Only the creator may delete an event.
	 */
	private boolean isEventDeletable(Long actId, Long userId) throws Exception
	{
		Criteria crit = new Criteria(Column.getColumn("ActivityDefinition", "ACTIVITYID"), actId, QueryConstants.EQUAL);
		Criteria visCrit = new Criteria(Column.getColumn("ActivityDefinition", "CREATEDBY"), userId, QueryConstants.EQUAL);
		crit = crit.and(visCrit);
		SelectQueryImpl sqi = new SelectQueryImpl(new Table("ActivityDefinition"));
		sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "ACTIVITYID"));
		sqi.setCriteria(crit);
		DataObject dObj = DataAccess.get(sqi);
		if (dObj.containsTable("ActivityDefinition"))
		{
			return true;
		}
		return false;
	}

    // Builds the input map for activity API requests: dates, associated entity, recurrence and reminder.
    public HashMap updateActivityAPIInputObject(JSONArray inputArray, boolean isTask) throws Exception {
        // Turns the first element of an API JSON array into the same map addTaskValues, updateTask
        // and updateEvent read, with "is_api" true so that updates are partial. The department
        // must be one of the creator's departments. Times come from "display_value" in "dd-MM-yyyy
        // HH:mm", read in the creator's zone, or from "value" in epoch ms, and are rounded up to
        // the next half hour.
        HashMap<String, Object> map = new HashMap<>();

        JSONObject inputJson = (JSONObject) inputArray.get(0);
        map.put("is_api", true);
        //constructing common params map

        Long actId = null;
        // Whether an id is present decides, below, between create and update handling when
        // "start_time" is missing.
        if (inputJson.has("event_id")) {
            actId = (Long) inputJson.get("event_id");
        } else if (inputJson.has("task_id")) {
            actId = (Long) inputJson.get("task_id");
        }

        Long deptId = (Long) inputJson.get("dept_id");
        map.put("DepartmentId", deptId);

        Long createdBy = (Long) inputJson.get("created_by");
        map.put("CreatedBy", createdBy);
        Long createdTime = System.currentTimeMillis();
        map.put("CreatedTime", createdTime);
        Hashtable associatedDepsForUser = ServiceDeskUtil.getInstance().getAssociatedDepartmentForUser(createdBy);
        // The creator must belong to the department, otherwise an authorization error is thrown
        // before anything else is read.
        if (associatedDepsForUser.containsKey(deptId) == false) {
            //authentication error.
            throw MessageUtil.getInstance().constructSDException("sdp.common.operation.autherror");
        }

        if (inputJson.has("title")) {
            String title = (String) inputJson.get("title");
            map.put("Title", title);
        }
        Long startTime = createdTime;
        Long dueTime = 0l;
        String timeZoneCode = ServiceDeskUtil.getUserTimeZone(createdBy);//User's timezone code.

        TimeZone stm = TimeZone.getTimeZone(timeZoneCode);


        if (inputJson.has("start_time")) {
            //json {"name":"start_time","value":1418033400000,"display_value":"08-12-2014 02:00"},
            JSONObject startJson = (JSONObject) inputJson.get("start_time");
            if (startJson.has("display_value")) {
                //convert time to long.
                String time = (String) startJson.get("display_value");
                // The display text is parsed in the creator's time zone; without it, "value" must
                // hold epoch milliseconds as a Long.
                startTime = DateTime.dateInLong(time, "dd-MM-yyyy HH:mm", stm);
            } else {
                startTime = (Long) startJson.get("value");
            }
            // Rounding off the event time with granualrity of half an hour
            startTime = arrangeActDates(startTime);

            if (isTask) {
                if (inputJson.has("due_by_time")) {
                    JSONObject dueJson = (JSONObject) inputJson.get("due_by_time");
                    Long end;
                    if (dueJson.has("display_value")) {
                        String time = (String) dueJson.get("display_value");
                        end = DateTime.dateInLong(time, "dd-MM-yyyy HH:mm", stm);
                    } else {
                        String end_time = dueJson.get("value") + "";
                        end = new Long(end_time);
                    }
                    // A due value of 0 means no due date. Otherwise the rounded due time must fall
                    // after the rounded start, or "scp.activity.dueDateCompErrMsg" is thrown.
                    if (end != 0) {
                        //Rounding off the event time with granualrity of half an hour
                        end = arrangeActDates(end);

                        if (end <= startTime) {
                            throw MessageUtil.getInstance().constructSDException("scp.activity.dueDateCompErrMsg");
                        }
                        dueTime = end;
                    }
                }
                map.put("DueDate", dueTime);
            } else {
                if (inputJson.has("end_time")) {
                    Long end = 0l;
                    JSONObject dueJson = (JSONObject) inputJson.get("end_time");
                    if (dueJson.has("display_value")) {
                        String time = (String) dueJson.get("display_value");
                        if (!"".equals(time)) {
                            end = DateTime.dateInLong(time, "dd-MM-yyyy HH:mm", stm);
                        }
                    } else {
                        String end_time = dueJson.get("value") + "";
                        end = new Long(end_time);
                    }
                    if (end != 0) {
                        //Rounding off the event time with granualrity of half an hour
                        end = arrangeActDates(end);
                        if (end <= startTime) {
                            throw MessageUtil.getInstance().constructSDException("scp.activity.endDateCompErrMsg");
                        }
                        dueTime = end;
                    }

                }
                map.put("DueDate", dueTime);
            }
            map.put("StartDate", startTime);
        } else {
            //means its create API.Validations.
            if (actId == null) {
                // On create without "start_time", the start is now rounded up, and any given due
                // or end time must still be later. On update without "start_time", no "StartDate"
                // is set, and updateTask or updateEvent keep the stored start.
                startTime = arrangeActDates(startTime);
                map.put("StartDate", startTime);

                if (isTask) {
                    if (inputJson.has("due_by_time")) {
                        JSONObject dueJson = (JSONObject) inputJson.get("due_by_time");
                        Long end;
                        if (dueJson.has("display_value")) {
                            String time = (String) dueJson.get("display_value");
                            end = DateTime.dateInLong(time, "dd-MM-yyyy HH:mm", stm);
                        } else {
                            String end_time = dueJson.get("value") + "";
                            end = new Long(end_time);
                        }
                        //Rounding off the event time with granualrity of half an hour
                        end = arrangeActDates(end);
                        if (startTime >= end) {
                            throw MessageUtil.getInstance().constructSDException("scp.activity.dueDateCompErrMsg");
                        }
                        dueTime = end;

                    }

                } else {
                    if (inputJson.has("end_time")) {
                        JSONObject dueJson = (JSONObject) inputJson.get("end_time");
                        Long end;
                        if (dueJson.has("display_value")) {
                            String time = (String) dueJson.get("display_value");
                            end = DateTime.dateInLong(time, "dd-MM-yyyy HH:mm", stm);
                        } else {
                            String end_time = dueJson.get("value") + "";
                            end = new Long(end_time);
                        }
                        //Rounding off the event time with granualrity of half an hour
                        end = arrangeActDates(end);

                        if (startTime >= end) {
                            throw MessageUtil.getInstance().constructSDException("scp.activity.endDateCompErrMsg");
                        }
                        dueTime = end;
                    }

                }
                map.put("DueDate", dueTime);
            }
        }

        if (inputJson.has("description")) {
            String description = (String) inputJson.get("description");
            map.put("Description", description);
        }
        char relatedModule = '0';
        Long moduleId = null;
        if (inputJson.has("associated_entity")) {
            String associated_entity = (String) inputJson.get("associated_entity");
            JSONArray userRoles = (JSONArray) inputJson.get("user_roles");
            ArrayList userRolesList = new ArrayList();
            for (int i = 0; i < userRoles.length(); i++) {
                userRolesList.add(userRoles.get(i));
            }
            if (inputJson.has(associated_entity)) {
                JSONObject json = (JSONObject) inputJson.get(associated_entity);
                if ("Request".equalsIgnoreCase(associated_entity)) {
                    //check permission
                    if (userRolesList.contains("ViewRequests") == false) {
                        throw MessageUtil.getInstance().constructSDException("sdp.permission.denied.fullmessage");
                    }
                    relatedModule = '1';
                } else if ("Contract".equalsIgnoreCase(associated_entity)) {
                    //check permission
                    if (userRolesList.contains("ViewServiceContract") == false) {
                        throw MessageUtil.getInstance().constructSDException("sdp.permission.denied.fullmessage");
                    }
                    relatedModule = '2';
                } else if ("Account".equalsIgnoreCase(associated_entity)) {
                    //check permission
                    if (userRolesList.contains("ViewAccounts") == false) {
                        throw MessageUtil.getInstance().constructSDException("sdp.permission.denied.fullmessage");
                    }
                    relatedModule = '3';
                } else if ("Contact".equalsIgnoreCase(associated_entity)) {
                    //check permission
                    if (userRolesList.contains("ViewAccounts") == false) {
                        throw MessageUtil.getInstance().constructSDException("sdp.permission.denied.fullmessage");
                    }
                    relatedModule = '4';
                }
                //if id is null in AssociatedEntity,default relation none will be taken.
                if (json.has("id")) {
                    String associatedId = json.get("id") + "";
                    if ("null".equals(associatedId)) {
                        relatedModule = '0';
                    } else {
                        moduleId = new Long(associatedId);
                        boolean isValidEntitiy = isAssociatedEntityValid(associated_entity, moduleId, deptId);
                        if (!isValidEntitiy) {
                            throw MessageUtil.getInstance().constructSDException("scp.apiv2.event.associated.id.not.found");
                        }
                    }
                } else {
                    relatedModule = '0';
                }
            } else {
                if ("none".equalsIgnoreCase(associated_entity)) {
                    //if user wants to reset
                    relatedModule = '0';
                } else {
                    List paramsList = new LinkedList();
                    paramsList.add(associated_entity);
                    APIV2Exception apiv2 = new APIV2Exception();
                    apiv2.setStatusMessageForm(MessageUtil.getInstance().constructMSGForm("error", "scp.apiv2.validation.invalid", paramsList));
                    throw apiv2;
                }
            }
            map.put("ModuleRelation", String.valueOf(relatedModule));
            if (relatedModule != '0' && moduleId != null) {
                map.put("RelatedModuleId", moduleId.toString());
            }
        }
        //Recurrence field
        if (inputJson.has("recurrence")) {
            String recPatternInfo = "";
            String recRangeInfo = "";
            JSONObject recJson = (JSONObject) inputJson.get("recurrence");
            if (recJson.has("pattern") == false) {
                //error
                List paramsList = new LinkedList();
                paramsList.add("pattern");
                APIV2Exception apiv2 = new APIV2Exception();
                apiv2.setStatusMessageForm(MessageUtil.getInstance().constructMSGForm("error", "scp.apiv2.validation.invalid", paramsList));
                throw apiv2;
            }
            JSONObject json = (JSONObject) recJson.get("pattern");
            if (json.has("type") == false) {
                //error
                List paramsList = new LinkedList();
                paramsList.add("pattern_type");
                APIV2Exception apiv2 = new APIV2Exception();
                apiv2.setStatusMessageForm(MessageUtil.getInstance().constructMSGForm("error", "scp.apiv2.validation.invalid", paramsList));
                throw apiv2;
            }
            String type = (String) json.get("type");
            if ("daily".equalsIgnoreCase(type)) {
                boolean everyWeekDay = (boolean) json.get("every_week_day");
                if (everyWeekDay) {
                    recPatternInfo = "1-1-1";
                } else {
                    int interval = 1;
                    if (json.has("interval")) {
                        interval = (int) json.get("interval");
                    }
                    recPatternInfo = "1-0-" + interval;
                }

            } else if ("weekly".equalsIgnoreCase(type)) {
                int interval = 1;
                if (json.has("interval")) {
                    interval = (int) json.get("interval");
                }
                recPatternInfo = "2-0-" + interval + "-";
                if (!json.has("day_of_week")) {
                    List paramsList = new LinkedList();
                    paramsList.add("day_of_week");
                    APIV2Exception apiv2 = new APIV2Exception();
                    apiv2.setStatusMessageForm(MessageUtil.getInstance().constructMSGForm("error", "scp.apiv2.validation.invalid", paramsList));
                    throw apiv2;
                }

                String dayOfWeek = (String) json.get("day_of_week");
                String[] days = dayOfWeek.split(",");
                String daysArr = "";

                for (String day : days) {
                    daysArr += "," + getEncodedDay4Task(day);
                }


                if (!"".equals(daysArr)) {
                    daysArr = daysArr.substring(1);
                }

                recPatternInfo += daysArr;
                if ("".equals(daysArr)) {
                    //then day_of_week is not given.error
                    List paramsList = new LinkedList();
                    paramsList.add("day_of_week");
                    APIV2Exception apiv2 = new APIV2Exception();
                    apiv2.setStatusMessageForm(MessageUtil.getInstance().constructMSGForm("error", "scp.apiv2.validation.invalid", paramsList));
                    throw apiv2;
                }

            } else if ("monthly".equalsIgnoreCase(type)) {
                int interval = 0;
                if (!json.has("interval")) {
                    //error
                    List paramsList = new LinkedList();
                    paramsList.add("interval");
                    APIV2Exception apiv2 = new APIV2Exception();
                    apiv2.setStatusMessageForm(MessageUtil.getInstance().constructMSGForm("error", "scp.apiv2.validation.invalid", paramsList));
                    throw apiv2;
                }
                interval = (int) json.get("interval");

                int dayOfMonth = 0;
                if (json.has("day_of_month")) {
                    dayOfMonth = (int) json.get("day_of_month");
                }
                if (dayOfMonth != 0) {
                    recPatternInfo = "3-0-" + interval + "-" + dayOfMonth;
                } else {
                    int countOfWeek = 0;
                    if (!json.has("count_of_week")) {
                        List paramsList = new LinkedList();
                        paramsList.add("count_of_week");
                        APIV2Exception apiv2 = new APIV2Exception();
                        apiv2.setStatusMessageForm(MessageUtil.getInstance().constructMSGForm("error", "scp.apiv2.validation.invalid", paramsList));
                        throw apiv2;
                    }
                    String weekCount = (String) json.get("count_of_week");
                    //week of the month: first->1 ... last->5
                    if ("first".equals(weekCount)) {
                        countOfWeek = 1;
                    } else if ("second".equals(weekCount)) {
                        countOfWeek = 2;
                    } else if ("third".equals(weekCount)) {
                        countOfWeek = 3;
                    } else if ("fourth".equals(weekCount)) {
                        countOfWeek = 4;
                    } else if ("last".equals(weekCount)) {
                        countOfWeek = 5;
                    }
                    String dayOfWeek = "0";
                    if (!json.has("day_of_week")) {
                        List paramsList = new LinkedList();
                        paramsList.add("day_of_week");
                        APIV2Exception apiv2 = new APIV2Exception();
                        apiv2.setStatusMessageForm(MessageUtil.getInstance().constructMSGForm("error", "scp.apiv2.validation.invalid", paramsList));
                        throw apiv2;
                    }
                    dayOfWeek = (String) json.get("day_of_week");
                    dayOfWeek = getEncodedDay4Task(dayOfWeek);
                    recPatternInfo = "3-1-" + interval + "-" + countOfWeek + "-" + dayOfWeek;
                }
            } else if ("yearly".equalsIgnoreCase(type)) {
                int dayOfMonth = 0;
                String month = null;
                if (json.has("day_of_month")) {
                    dayOfMonth = (int) json.get("day_of_month");
                }
                if (!json.has("month")) {
                    List paramsList = new LinkedList();
                    paramsList.add("month");
                    APIV2Exception apiv2 = new APIV2Exception();
                    apiv2.setStatusMessageForm(MessageUtil.getInstance().constructMSGForm("error", "scp.apiv2.validation.invalid", paramsList));
                    throw apiv2;
                }
                month = (String) json.get("month");
                month = encodeMonthCode(month);

                if (month == null) {
                    List paramsList = new LinkedList();
                    paramsList.add("month");
                    APIV2Exception apiv2 = new APIV2Exception();
                    apiv2.setStatusMessageForm(MessageUtil.getInstance().constructMSGForm("error", "scp.apiv2.validation.invalid", paramsList));
                    throw apiv2;
                }
                String dayOfWeek = "0";
                if (json.has("day_of_week")) {
                    dayOfWeek = (String) json.get("day_of_week");
                }
                if (dayOfMonth != 0) {
                    recPatternInfo = "4-0-" + dayOfMonth + "-" + month;
                } else {
                    if (!"0".equals(dayOfWeek)) {
                        String day = getEncodedDay4Task(dayOfWeek);
                        if ("".equals(day)) {
                            //uncorrect day code
                            List paramsList = new LinkedList();
                            paramsList.add("day_of_week");
                            APIV2Exception apiv2 = new APIV2Exception();
                            apiv2.setStatusMessageForm(MessageUtil.getInstance().constructMSGForm("error", "scp.apiv2.validation.invalid", paramsList));
                            throw apiv2;
                        }
                        int countOfWeek = 0;
                        if (!json.has("count_of_week")) {
                            List paramsList = new LinkedList();
                            paramsList.add("count_of_week");
                            APIV2Exception apiv2 = new APIV2Exception();
                            apiv2.setStatusMessageForm(MessageUtil.getInstance().constructMSGForm("error", "scp.apiv2.validation.invalid", paramsList));
                            throw apiv2;
                        }
                        String weekCount = (String) json.get("count_of_week");
                        //week of the month: first->1 ... last->5
                        if ("first".equals(weekCount)) {
                            countOfWeek = 1;
                        } else if ("second".equals(weekCount)) {
                            countOfWeek = 2;
                        } else if ("third".equals(weekCount)) {
                            countOfWeek = 3;
                        } else if ("fourth".equals(weekCount)) {
                            countOfWeek = 4;
                        } else if ("last".equals(weekCount)) {
                            countOfWeek = 5;
                        }
                        recPatternInfo = "4-1-" + month + "-" + countOfWeek + "-" + day;
                    }
                }
            } else if ("never".equalsIgnoreCase(type)) {
                recPatternInfo = "";
            }
            if (!"".equals(recPatternInfo)) {
                if (recJson.has("range") == false) {
                    //error
                    List paramsList = new LinkedList();
                    paramsList.add("range");
                    APIV2Exception apiv2 = new APIV2Exception();
                    apiv2.setStatusMessageForm(MessageUtil.getInstance().constructMSGForm("error", "scp.apiv2.validation.invalid", paramsList));
                    throw apiv2;
                }

                JSONObject json1 = (JSONObject) recJson.get("range");
                if (json1.has("type") == false) {
                    //error
                    List paramsList = new LinkedList();
                    paramsList.add("range_type");
                    APIV2Exception apiv2 = new APIV2Exception();
                    apiv2.setStatusMessageForm(MessageUtil.getInstance().constructMSGForm("error", "scp.apiv2.validation.invalid", paramsList));
                    throw apiv2;
                }
                String type1 = (String) json1.get("type");
                if ("end_date".equalsIgnoreCase(type1)) {
                    //type as key name
                    if (!json1.has(type1)) {
                        List paramsList = new LinkedList();
                        paramsList.add(type1);
                        APIV2Exception apiv2 = new APIV2Exception();
                        apiv2.setStatusMessageForm(MessageUtil.getInstance().constructMSGForm("error", "scp.apiv2.validation.invalid", paramsList));
                        throw apiv2;
                    }

                    JSONObject endDateJson = (JSONObject) json1.get(type1);
                    Long endDate = (Long) endDateJson.get("value");
                    recRangeInfo = "2-" + endDate;
                } else if ("occurence".equalsIgnoreCase(type1)) {
                    if (!json1.has(type1)) {
                        List paramsList = new LinkedList();
                        paramsList.add(type1);
                        APIV2Exception apiv2 = new APIV2Exception();
                        apiv2.setStatusMessageForm(MessageUtil.getInstance().constructMSGForm("error", "scp.apiv2.validation.invalid", paramsList));
                        throw apiv2;
                    }
                    int occurence = (int) json1.get(type1);
                    recRangeInfo = "1-" + occurence;
                } else {
                    //no end date
                    recRangeInfo = "0-10";
                }
                map.put("IsRecurring", Boolean.TRUE);
                map.put("RecPattern", recPatternInfo);
                map.put("RecRange", recRangeInfo);
            } else {
                //no recurrence pattern, e.g. 'never'
                map.put("IsRecurring", Boolean.FALSE);
            }

        }
        if (inputJson.has("reminder")) {

            Object remJSONObj = inputJson.get("reminder");
            boolean isReminder = true;
            if (remJSONObj instanceof String) {
                String rem = (String) inputJson.get("reminder");
                if ("none".equalsIgnoreCase(rem)) {
                    isReminder = false;
                }
            }

            if (isReminder) {
                JSONObject reminderJson = (JSONObject) inputJson.get("reminder");
                JSONObject timeJson = new JSONObject();
                if (!reminderJson.has("time")) {
                    //error
                    List paramsList = new LinkedList();
                    paramsList.add("time");
                    APIV2Exception apiv2 = new APIV2Exception();
                    apiv2.setStatusMessageForm(MessageUtil.getInstance().constructMSGForm("error", "scp.apiv2.validation.invalid", paramsList));
                    throw apiv2;
                }
                timeJson = (JSONObject) reminderJson.get("time");
                Long reminderTime = null;
                if (timeJson.has("display_value")) {
                    //convert time to long.
                    String time = (String) timeJson.get("display_value");
                    reminderTime = DateTime.dateInLong(time, "dd-MM-yyyy HH:mm", stm);
                } else {
                    if (timeJson.has("value")) {
                        reminderTime = (Long) timeJson.get("value");
                    } else {
                        List paramsList = new LinkedList();
                        paramsList.add("time");
                        APIV2Exception apiv2 = new APIV2Exception();
                        apiv2.setStatusMessageForm(MessageUtil.getInstance().constructMSGForm("error", "scp.apiv2.validation.invalid", paramsList));
                        throw apiv2;
                    }
                }
                // Rounding off the event time with granualrity of half an hour
                reminderTime = arrangeActDates(reminderTime);
                String reminderInfo = reminderTime + "-";
                if (reminderJson.has("type")) {
                    JSONObject typeObj = (JSONObject) reminderJson.get("type");

                    boolean isEmail = false;
                    boolean isSMS = false;
                    if (typeObj.has("email")) {
                        String email = typeObj.get("email") + "";
                        isEmail = Boolean.valueOf(email);
                    }
                    if (typeObj.has("sms")) {
                        String sms = typeObj.get("sms") + "";
                        isSMS = Boolean.valueOf(sms);
                    }

                    if (!isEmail && !isSMS) {
                        //if both false,then server side assumes default as mail.
                        isEmail = true;
                    }
                    if (isEmail) {
                        reminderInfo += "1";
                    } else {
                        reminderInfo += "0";
                    }
                    if (isSMS) {
                        reminderInfo += "-1";
                    } else {
                        reminderInfo += "-0";
                    }
                } else {
                    reminderInfo += "1-0";
                }
                map.put("UserId4Reminder", createdBy);
                map.put("ReminderInfo", reminderInfo);
            } else {
                //if reminderInfo given as none
                map.put("ReminderInfo", "");
            }
        }

        return map;

    }
    // Rounds the minutes up to the next half hour.
    private Long arrangeActDates(Long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        int minute = cal.get(Calendar.MINUTE);
        if ((minute % 30) > 0) {
            minute = minute - (minute % 30) + 30;
        }
        
        cal.set(Calendar.MINUTE, minute);
        return cal.getTimeInMillis();
    }

    private String getEncodedDay4Task(String day) {
        // Encode Day Codes
        if ("sunday".equalsIgnoreCase(day)) {
            return "0";
        } else if ("monday".equalsIgnoreCase(day)) {
            return "1";
        } else if ("tuesday".equalsIgnoreCase(day)) {
            return "2";
        } else if ("wednesday".equalsIgnoreCase(day)) {
            return "3";
        } else if ("thursday".equalsIgnoreCase(day)) {
            return "4";
        } else if ("friday".equalsIgnoreCase(day)) {
            return "5";
        } else if ("saturday".equalsIgnoreCase(day)) {
            return "6";
        }
        return "";
    }

    private String getDecodedDay4Act(String day) {
        // Decode Day Codes
        if ("0".equalsIgnoreCase(day)) {
            return "sunday";
        } else if ("1".equalsIgnoreCase(day)) {
            return "monday";
        } else if ("2".equalsIgnoreCase(day)) {
            return "tuesday";
        } else if ("3".equalsIgnoreCase(day)) {
            return "wednesday";
        } else if ("4".equalsIgnoreCase(day)) {
            return "thursday";
        } else if ("5".equalsIgnoreCase(day)) {
            return "friday";
        } else if ("6".equalsIgnoreCase(day)) {
            return "saturday";
        }
        return "";
    }

    private boolean isAssociatedEntityValid(String module, Long id, Long deptId) throws Exception {
        if ("Request".equalsIgnoreCase(module)) {
            Criteria crit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), id, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("WorkOrder", "DEPARTMENTID"), deptId, QueryConstants.EQUAL));
            DataObject dobj = DataAccess.get("WorkOrder", crit);
            return dobj.containsTable("WorkOrder");
        } else if ("Account".equalsIgnoreCase(module)) {
            Criteria crit = new Criteria(Column.getColumn("Customer", "CUSTOMER_ID"), id, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("Department_Account", "DEPARTMENTID"), deptId,
                    QueryConstants.EQUAL));
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("Customer"));
            Join join = new Join("Customer", "Department_Account", new String[]{"CUSTOMER_ID"},
                    new String[]{"ACCOUNTID"}, Join.LEFT_JOIN);
            sqi.addJoin(join);
            sqi.setCriteria(crit);
            sqi.addSelectColumn(Column.getColumn("Customer", "CUSTOMER_ID"));
            DataObject dobj = DataAccess.get(sqi);
            return dobj.containsTable("Customer");
        } else if ("Contract".equalsIgnoreCase(module)) {
            Criteria crit = new Criteria(Column.getColumn("ServiceCTR", "CONTRACTID"), id, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("ServiceCTR", "DEPARTMENTID"), deptId, QueryConstants.EQUAL));
            DataObject dobj = DataAccess.get("ServiceCTR", crit);
            return dobj.containsTable("ServiceCTR");

        } else if ("Contact".equalsIgnoreCase(module)) {
            Criteria crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), id, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), deptId, QueryConstants.EQUAL));
            crit = crit.and(new Criteria(Column.getColumn("DepartmentUser", "USERTYPE"), "Contact", QueryConstants.EQUAL));
            SelectQuery sq = new SelectQueryImpl(new Table("AaaUser"));
            Join join = new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"},
                    Join.INNER_JOIN);
            sq.addJoin(join);
            join = new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"},
                    Join.LEFT_JOIN);
            sq.addJoin(join);
            join = new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"},
                    new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN);
            sq.addJoin(join);
            join = new Join("SDUser", "DepartmentUser", new String[]{"USERID"}, new String[]{"USERID"},
                    Join.LEFT_JOIN);
            sq.addJoin(join);
            sq.setCriteria(crit);
            sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            DataObject dobj = DataAccess.get(sq);
            return dobj.containsTable("AaaUser");
        }
        return false;
    }

    public boolean isActivityExist(Long actId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("ActivityDefinition", "ACTIVITYID"), actId, QueryConstants.EQUAL);
        SelectQueryImpl sqi = new SelectQueryImpl(new Table("ActivityDefinition"));
        sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "ACTIVITYID"));
        sqi.setCriteria(crit);
        DataObject dObj = DataAccess.get(sqi);
        return dObj.containsTable("ActivityDefinition");
    }

    public boolean isTaskExist(Long taskId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("TaskDefinition", "TASKID"), taskId, QueryConstants.EQUAL);
        SelectQueryImpl sqi = new SelectQueryImpl(new Table("TaskDefinition"));
        sqi.addSelectColumn(Column.getColumn("TaskDefinition", "TASKID"));
        sqi.setCriteria(crit);
        DataObject dObj = DataAccess.get(sqi);
        return dObj.containsTable("TaskDefinition");
    }

    public boolean isEventExist(Long eventId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("EventDefinition", "EVENT_ID"), eventId, QueryConstants.EQUAL);
        SelectQueryImpl sqi = new SelectQueryImpl(new Table("EventDefinition"));
        sqi.addSelectColumn(Column.getColumn("EventDefinition", "EVENT_ID"));
        sqi.setCriteria(crit);
        DataObject dObj = DataAccess.get(sqi);
        return dObj.containsTable("EventDefinition");
    }

    public Long getDeptIdFromAct(Long actId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("ActivityDefinition", "ACTIVITYID"), actId, QueryConstants.EQUAL);
        DataObject dObj = DataAccess.get("ActivityDefinition", crit);
        Long deptId = (Long) dObj.getValue("ActivityDefinition", "DEPARTMENTID", crit);
        return deptId;
    }

    public JSONObject getRecurringObj(DataObject dob, Long userId, Long actId) throws Exception {
        JSONObject rectObj = new JSONObject();
        if (dob.containsTable("Rec_Info")) {
            rectObj = new JSONObject();
        }
        Criteria crit = new Criteria(Column.getColumn("Rec_Info", "ACTIVITYID"), actId, QueryConstants.EQUAL);
        Iterator itr = dob.getRows("Rec_Info", crit);
        while (itr.hasNext()) {
            Row recurringRow = (Row) itr.next();
            String recPattern = (String) recurringRow.get("PATTERN");
            String recRange = (String) recurringRow.get("RANGE_INFO");
            String[] pattern = recPattern.split("-");
            String[] range = recRange.split("-");
            JSONObject patternObj = new JSONObject();
            if ("1".equals(pattern[0])) {
                patternObj.put("type", "daily");
                if ("0".equals(pattern[1])) {
                    patternObj.put("every_week_day", false);
                    patternObj.put("interval", new Integer(pattern[2]));
                } else {
                    patternObj.put("every_week_day", true);
                }
            } else if ("2".equals(pattern[0])) {
                patternObj.put("type", "weekly");
                patternObj.put("interval", new Integer(pattern[2]));
                String dayOfWeek = pattern[3];
                String[] days = dayOfWeek.split(",");
                String weekDays = "";
                for (String day : days) {
                    weekDays = weekDays + "," + getDecodedDay4Act(day);
                }
                patternObj.put("day_of_week", weekDays.substring(1));
            } else if ("3".equals(pattern[0])) {
                patternObj.put("type", "monthly");
                patternObj.put("interval", new Integer(pattern[2]));
                if ("0".equals(pattern[1])) {
                    patternObj.put("day_of_month", new Integer(pattern[3]));
                } else {
                    String countOfWeek = pattern[3];
                    String weekDays = "last";
                    if ("1".equals(countOfWeek)) {
                        weekDays = "first";
                    } else if ("2".equals(countOfWeek)) {
                        weekDays = "second";
                    } else if ("3".equals(countOfWeek)) {
                        weekDays = "third";
                    } else if ("4".equals(countOfWeek)) {
                        weekDays = "fourth";
                    }
                    patternObj.put("count_of_week", weekDays);
                    patternObj.put("day_of_week", getDecodedDay4Act(pattern[4]));
                }
            } else if ("4".equals(pattern[0])) {
                patternObj.put("type", "yearly");
                if ("0".equals(pattern[1])) {
                    patternObj.put("day_of_month", pattern[2]);
                    patternObj.put("month", decodeMonthCode(pattern[3]));
                } else {
                    patternObj.put("month", decodeMonthCode(pattern[2]));
                    patternObj.put("day_of_week", getDecodedDay4Act(pattern[4]));
                    String countOfWeek = pattern[3];
                    String weekDays = "last";
                    if ("1".equals(countOfWeek)) {
                        weekDays = "first";
                    } else if ("2".equals(countOfWeek)) {
                        weekDays = "second";
                    } else if ("3".equals(countOfWeek)) {
                        weekDays = "third";
                    } else if ("4".equals(countOfWeek)) {
                        weekDays = "fourth";
                    }
                    patternObj.put("count_of_week", weekDays);
                }
            }
            JSONObject rangeObj = new JSONObject();
            if ("0".equals(range[0])) {
                rangeObj.put("type", "no_end_date");
            } else if ("1".equals(range[0])) {
                int remainAct = (Integer) recurringRow.get("REMAINING_ACTIVITIES");
                rangeObj.put("type", "occurence");
                rangeObj.put("occurence", remainAct + 1);
            } else if ("2".equals(range[0])) {
                rangeObj.put("type", "end_date");
                Long endTime = new Long(range[1]);
                JSONObject endTimeJson = new JSONObject();
                endTimeJson.put("value", endTime);
                endTimeJson.put("display_value", ServiceDeskUtil.getTimeAsString(userId, endTime, "-"));
                rangeObj.put("end_date", endTimeJson);
            }
            rectObj.put("pattern", patternObj);
            rectObj.put("range", rangeObj);
        }
        return rectObj;
    }

    public JSONObject getReminderObj(DataObject dob, Long userId) throws Exception {
        JSONObject rectObj = null;
        Row reminderRow = dob.getRow("ActivityReminderTask");
        if (reminderRow != null) {
            rectObj = new JSONObject();
            Long remOn = (Long) reminderRow.get("REMINDON");
            boolean isEmail = (Boolean) reminderRow.get("EMAIL");
            boolean isSms = (Boolean) reminderRow.get("SMS");
            JSONObject timeObj = new JSONObject();
            timeObj.put("value", remOn);
            timeObj.put("display_value", ServiceDeskUtil.getTimeAsString(userId, remOn, "-"));
            rectObj.put("time", timeObj);
            JSONObject typeObj = new JSONObject();
            typeObj.put("email", isEmail);
            typeObj.put("sms", isSms);
            rectObj.put("type", typeObj);
        }
        return rectObj;
    }

    /**
     * Only one association is reported. The tables are tried in a fixed order, WorkOrder,
     * ServiceCTR, AaaOrganization, then AaaUser, and the first present wins. Returns null if none
     * is present. Only the rows that the activity row joins are read, so each activity of a list
     * reports its own association.
     */
    public JSONObject getAssociatedObj(DataObject listDob, Row activityRow) throws Exception {
        DataObject dob = listDob.getDataObject(Arrays.asList("WorkOrder", "ServiceCTR", "AaaOrganization", "AaaUser"), activityRow);
        JSONObject json = null;
        if (dob.containsTable("WorkOrder")) {
            json = new JSONObject();
            Row row = dob.getRow("WorkOrder");
            Long id = (Long) row.get("WORKORDERID");
            String title = (String) row.get("TITLE");
            json.put("id", id + "");
            json.put("title", title);
        } else if (dob.containsTable("ServiceCTR")) {
            json = new JSONObject();
            Row row = dob.getRow("ServiceCTR");
            Long id = (Long) row.get("CONTRACTID");
            String title = (String) row.get("CONTRACTNAME");
            json.put("id", id + "");
            json.put("title", title);
        } else if (dob.containsTable("AaaOrganization")) {
            json = new JSONObject();
            Row row = dob.getRow("AaaOrganization");
            Long id = (Long) row.get("ORG_ID");
            String title = (String) row.get("NAME");
            json.put("id", id + "");
            json.put("title", title);
        } else if (dob.containsTable("AaaUser")) {
            json = new JSONObject();
            Row row = dob.getRow("AaaUser");
            Long id = (Long) row.get("USER_ID");
            String title = (String) row.get("FIRST_NAME");
            json.put("id", id + "");
            json.put("title", title);
        }
        return json;
    }

    private String decodeMonthCode(String month) {
        if ("11".equals(month)) {
            return "december";
        } else if ("10".equals(month)) {
            return "november";
        } else if ("9".equals(month)) {
            return "october";
        } else if ("8".equals(month)) {
            return "september";
        } else if ("7".equals(month)) {
            return "august";
        } else if ("6".equals(month)) {
            return "july";
        } else if ("5".equals(month)) {
            return "june";
        } else if ("4".equals(month)) {
            return "may";
        } else if ("3".equals(month)) {
            return "april";
        } else if ("2".equals(month)) {
            return "march";
        } else if ("1".equals(month)) {
            return "february";
        } else if ("0".equals(month)) {
            return "january";
        }
        return null;
    }

    private String encodeMonthCode(String month) {
        if ("december".equals(month)) {
            return "11";
        } else if ("november".equals(month)) {
            return "10";
        } else if ("october".equals(month)) {
            return "9";
        } else if ("september".equals(month)) {
            return "8";
        } else if ("august".equals(month)) {
            return "7";
        } else if ("july".equals(month)) {
            return "6";
        } else if ("june".equals(month)) {
            return "5";
        } else if ("may".equals(month)) {
            return "4";
        } else if ("april".equals(month)) {
            return "3";
        } else if ("march".equals(month)) {
            return "2";
        } else if ("february".equals(month)) {
            return "1";
        } else if ("january".equals(month)) {
            return "0";
        }
        return null;
    }

    public boolean isBU4ActivityArcieved(Long actId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("ActivityDefinition", "ACTIVITYID"), actId, QueryConstants.EQUAL);
        Row row = APIV2Util.getInstance().isBusinessUnitArchived("ActivityDefinition", "DEPARTMENTID", crit);
        boolean isBUArchived = true;
        if (row != null) {
            isBUArchived = (Boolean) row.get("ISDELETED");
        }
        return isBUArchived;
    }

    public void checkModuleActionPermission(String action, APIV2Form apiForm) throws Exception {
        Vector userRole = apiForm.getUserRoles();
        if (!userRole.contains("GlobalAdmin")) {
            if (action.equalsIgnoreCase("add")) {
                if (!userRole.contains("CreateActivities")) {
                    throw MessageUtil.getInstance().constructSDException("sdp.common.operation.autherror");
                }
            } else if (action.equalsIgnoreCase("update")) {
                if (!userRole.contains("ModifyActivites")) {
                    throw MessageUtil.getInstance().constructSDException("sdp.common.operation.autherror");
                }
            } else if (action.equalsIgnoreCase("delete")) {
                if (!userRole.contains("DeleteActivities")) {
                    throw MessageUtil.getInstance().constructSDException("sdp.common.operation.autherror");
                }
            } else if (action.equalsIgnoreCase("list")) {
                if (!userRole.contains("ViewActivities")) {
                    throw MessageUtil.getInstance().constructSDException("sdp.common.operation.autherror");
                }
            }
        }
    }

    public List eleminateField(String field, APIV2Form apiForm) {
        List requiredFields = apiForm.getFieldsRequired();
        int len = requiredFields.size();
        if (requiredFields.contains(field)) {
            len--;
        }
        String[] arr = new String[len];
        int j = 0;
        for (Object requiredField : requiredFields) {
            String val = (String) requiredField;
            if (!field.equals(val)) {
                arr[j] = val;
                j++;
            }
        }
        apiForm.setFieldsRequired(Arrays.asList(arr));
        return Arrays.asList(arr);
    }

    public JSONObject getKeysNElements4Task(JSONObject keysObj, HttpServletRequest request, Long userId, Long deptId)
            throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(request);
        LinkedHashMap<String, String> timeList = getTimeIntervalList(userId, 48L, 1800000L);
        keysObj = getKeysNElements4Act(request, userId, keysObj, timeList, true);
        // due date
        keysObj.put("sTm", bnd.getString("sdp.admin.operatinghours.workingtime.starttime"));
        keysObj.put("dDt", "<b>" + bnd.getString("sdp.requests.common.duedate") + "</b>");
        keysObj.put("dTm", bnd.getString("scp.activity.task.dueTime"));

        String options = getRemindOnTimeInterval(timeList, userId, false);
        StringBuilder dueTimeSelBox = new StringBuilder(
                "<select id='duTm' style='width:87px; margin-right:16px;' class='formStyle height19'>");
        dueTimeSelBox.append(options);
        dueTimeSelBox.append("</select>");
        keysObj.put("dTime", dueTimeSelBox);
        keysObj.put("dDtMsg", bnd.getString("scp.activity.dueDateCompErrMsg"));

        keysObj.put("asignToTxt", "<b>" + bnd.getString("sdp.requests.viewrequest.assignto") + "</b>");

        // priority
        keysObj.put("priotyTxt", bnd.getString("sdp.requests.common.priority"));
        StringBuilder prioritySelBox = new StringBuilder(
                "<select id='priority' style='width:170px;' class='formStyle height19'>");
        prioritySelBox.append("<option value='1'>");
        prioritySelBox.append(bnd.getString("scp.activity.task.low"));
        prioritySelBox.append("</option>");
        prioritySelBox.append("<option value='2'>");
        prioritySelBox.append(bnd.getString("scp.activity.task.high"));
        prioritySelBox.append("</option>");
        prioritySelBox.append("<option value='3'>");
        prioritySelBox.append(bnd.getString("scp.activity.task.medium"));
        prioritySelBox.append("</option>");
        prioritySelBox.append("</select>");

        keysObj.put("prioList", prioritySelBox.toString());

        // status
        keysObj.put("statusTxt", bnd.getString("sdp.inventory.wsDetailView.hw.portStatus"));
        StringBuilder statusSelBox = new StringBuilder(
                "<select id='status' style='width:100px;' class='formStyle height19'>");
        statusSelBox.append("<option value='1'>");
        statusSelBox.append(bnd.getString("scp.activity.task.notStarted"));
        statusSelBox.append("</option>");
        statusSelBox.append("<option value='2'>");
        statusSelBox.append(bnd.getString("sdp.admin.statusDef.inprocess"));
        statusSelBox.append("</option>");
        statusSelBox.append("<option value='3'>");
        statusSelBox.append(bnd.getString("scp.activity.task.onHold"));
        statusSelBox.append("</option>");
        statusSelBox.append("<option value='4'>");
        statusSelBox.append(bnd.getString("sdp.requests.history.completed"));
        statusSelBox.append("</option>");
        statusSelBox.append("</select>");

        keysObj.put("statusList", statusSelBox.toString());
        return keysObj;
    }
	public JSONObject getKeysNElements4Event(JSONObject keysObj, HttpServletRequest request, Long userId, Long deptId) throws Exception
	{
		SDResourceBundle bnd = new SDResourceBundle(request);
		
		/** Time List **/
		LinkedHashMap<String, String> timeList =  getTimeIntervalList(userId, 48L, 1800000L);
		
		/** Keys & Elements for Activity **/
		keysObj = getKeysNElements4Act(request, userId, keysObj, timeList, false);
		
		/** Keys & Elements for Events Only**/
		keysObj.put("dDt", "<b>"+bnd.getString("sdp.servicecontract.newcon.to")+"</b>");
		keysObj.put("allDayEve", bnd.getString("scp.activity.event.allDayEvent"));
		
		Long currentDate = System.currentTimeMillis();
		String startDate = ServiceDeskUtil.getTimeAsString(userId , currentDate, "dd-MM-yyyy", "-");
		
		keysObj.put("_eventStartDate", startDate);	
		String options = getRemindOnTimeInterval(timeList,userId,false);

		StringBuilder dueTimeSelBox = new StringBuilder("<select id='duTm' style='width:87px; margin-right:16px;' class='formStyle height19'>");
		dueTimeSelBox.append(options);
		dueTimeSelBox.append("</select>");
	
		keysObj.put("endTime", dueTimeSelBox);
		keysObj.put("endDtMsg", bnd.getString("scp.activity.endDateCompErrMsg"));
		keysObj.put("people", bnd.getString("scp.activity.event.participants"));

		//user selection box
		StringBuilder findParticipantsSelBox = new StringBuilder();
	
		findParticipantsSelBox.append("<select id='listChanged' style='width:283px; height:19px;' class='formStyle height19'>");
		findParticipantsSelBox.append("<option value='0'>");
		findParticipantsSelBox.append(bnd.getString("sdp.admin.leftpanel.users.technician"));
		findParticipantsSelBox.append("</option>");
		findParticipantsSelBox.append("<option value='1'>");
		findParticipantsSelBox.append(bnd.getString("sdp.admin.leftpanel.users.requester"));
		findParticipantsSelBox.append("</option>");
		findParticipantsSelBox.append("<option value='2'>");                            
		findParticipantsSelBox.append(bnd.getString("sdp.admin.leftpanel.users.accountManager"));
		findParticipantsSelBox.append("</option>");
		findParticipantsSelBox.append("</select>");

		keysObj.put("findFrom", findParticipantsSelBox.toString());
		keysObj.put("noSearch", bnd.getString("scp.activity.alertForEmptyParticipantsSearchText"));
		keysObj.put("finalMsg", bnd.getString("scp.activity.event.noParticipants"));
		keysObj.put("mailAddErr", bnd.getString("sdp.reports.report.emailid"));
		keysObj.put("selUsr", bnd.getString("scp.activity.event.selectUser"));
		keysObj.put("emailTxt", bnd.getString("scp.activity.enterEmailManually"));
		keysObj.put("emailInfo", bnd.getString("scp.activity.emailSeperatedByComma"));
		keysObj.put("selList", bnd.getString("scp.activity.event.selectedList"));
		keysObj.put("_clsPart", bnd.getString("sdp.requests.viewrequest.canceltitle"));//cancel

		String permission = "";
		String confCheck = "";
		
		if( sdUtil.isOutgoingMailConfigured() )
		{
			if( sdUtil.isDepartmentReplyAddrConfigured( deptId ) )
			{
				confCheck = "01";
				
				if(SDAuthorizationUtil.getInstance().isUserPermitted( request, "GlobalAdmin")){
					permission = "test1If1";
				}else{
					permission = "test1Else1";
				}
			}
			else
			{
				confCheck = "10";
				
				if(SDAuthorizationUtil.getInstance().isUserPermitted( request, "SDAdmin")){
					permission = "true";
				}else{
					permission = "false";
				}
			}
		}
		else
		{
			if( !sdUtil.isDepartmentReplyAddrConfigured( deptId ) )
			{
				confCheck = "00";
				
				if(SDAuthorizationUtil.getInstance().isUserPermitted( request, "GlobalAdmin")){
					permission = "true";
				}else{
					permission = "false";
				}
			}
		}
		
		keysObj.put("_permission", permission);
		keysObj.put("_confCheck", confCheck);
		keysObj.put("_mailMsg", bnd.getString("scp.mailConfigSuggession"));
		keysObj.put("_mailErrMsg", bnd.getString("sdp.common.mail.serverErr"));
		keysObj.put("_cntAdminMsg", bnd.getString("sdp.common.mail.contactAdmin"));
		keysObj.put("_mailConfErrMsg", bnd.getString("scp.mailConfigErrMsg"));
		keysObj.put("@asign", bnd.getString("sdp.admin.technician.addtechnician.assign"));
		keysObj.put("@dasign", bnd.getString("sdp.admin.technician.addtechnician.deassign"));
		
		/**
		 * Returning the response
		 */
		
		return keysObj;

	}
}
