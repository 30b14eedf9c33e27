/*
 * Caches notification settings read from the NotificationContent table and fills placeholders in
 * notification text. One shared instance, built on the first getInstance call, loads every
 * NotificationContent row. It records each notification type's enabled flag and a DataObject
 * holding that row, plus the AaaUser rows tied to it through EscalateToN when an escalation id is
 * set. The replace lists hold {column, table, placeholder} triples, and getReplacedString walks
 * one of them over a DataObject, turning ids and timestamps into display text. replaceLink puts a
 * detail-page URL in place of a link placeholder.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javax.servlet.jsp.PageContext;

public class NotificationUtil 
{
	private static Logger logger = Logger.getLogger(NotificationUtil.class.getName());
	/**
	 * The shared instance, created lazily inside getInstance; nothing here resets it, so cached
	 * data changes only when updateNotificationCache is called again.
	 */
	private static NotificationUtil notifyUtil = null;
	/**
	 * Keyed by NOTIFICATIONTYPE; each value is a DataObject with that row's NotificationContent
	 * data, plus any merged escalation users.
	 */
	private HashMap notificationDetails = null;
	/**
	 * Keyed by NOTIFICATIONTYPE; each value is the row's ISENABLED Boolean.
	 */
	private HashMap notificationStatus = null;
	
	/**
	 * Both maps must exist before updateNotificationCache runs, because it puts into them. If
	 * loading throws, the exception leaves getInstance, notifyUtil stays null, and the next call
	 * tries again.
	 */
	private NotificationUtil() throws Exception
	{
		notificationDetails = new HashMap();
		notificationStatus = new HashMap();
		updateNotificationCache();
	}
	
	/**
	 * Synchronized, so two threads making the first call at the same time cannot each build and
	 * load their own instance.
	 */
	public static synchronized NotificationUtil getInstance() throws Exception
	{
		if(notifyUtil == null)
			notifyUtil = new NotificationUtil();
		return notifyUtil;
	}
	
	/**
	 * Each reload overwrites the entries for types still in the table, but it never removes keys,
	 * so a type deleted from the table keeps its old entry.
	 */
	public void updateNotificationCache() throws Exception
	{
		SelectQueryImpl sql = new SelectQueryImpl(new Table("NotificationContent"));
		sql.addSelectColumn(new Column("NotificationContent","*"));
		DataObject notificationDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
		Iterator iter = notificationDO.getRows("NotificationContent");
		Row curRow = null;
		String notName = null;
		Long escId = null;
		Boolean isEnabled = null;
		DataObject usersDO = null;
		// Names the only table passed to getDataObject, so each per-row DataObject holds just that
		// NotificationContent row.
		ArrayList list = new ArrayList();
		list.add("NotificationContent");
		DataObject daob = null;
		while(iter.hasNext())
		{
			curRow = (Row) iter.next();
			isEnabled = (Boolean) curRow.get("ISENABLED");
			escId = (Long) curRow.get("ESCALATETOID");
			notName = (String) curRow.get("NOTIFICATIONTYPE");
			// If two rows share a NOTIFICATIONTYPE, the row read later replaces the earlier one in
			// both maps.
			notificationStatus.put(notName , isEnabled );
			daob = notificationDO.getDataObject(list,curRow);
			// A second query runs only for rows that have an escalation id; other types cache the
			// content row alone.
			if(escId != null)
			{
				SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("AaaUser"));
				sqlImpl.addSelectColumn(new Column("AaaUser","*"));
				// The inner join on AaaUser.USER_ID = EscalateToN.USERID, filtered by the criteria
				// below, keeps only the users listed for this escalation id.
				Join escJoin = new Join("AaaUser","EscalateToN",new String[]{"USER_ID"},new String[]{"USERID"},Join.INNER_JOIN);
				sqlImpl.addJoin(escJoin);
				Criteria crit = new Criteria(new Column("EscalateToN","ESCALATETOID") , new Long(escId.longValue()) , QueryConstants.EQUAL);
				sqlImpl.setCriteria(crit);
				usersDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqlImpl);
				// Adds the user rows to this type's DataObject, so getNotificationDetails returns
				// the content and its escalation users together.
				daob.merge(usersDO);
			}
			notificationDetails.put(notName ,daob);
		}
		
	}
	
	/**
	 * A name with no cached entry gives a null result, and booleanValue then throws
	 * NullPointerException; callers need a type that exists in NotificationContent.
	 */
	public boolean isNotificationEnabled(String notificationName) throws Exception
	{
		Boolean result = (Boolean) notificationStatus.get(notificationName);
		return result.booleanValue();	
		
	}
	
	/**
	 * Returns the cached DataObject itself, or null for an unknown name, so changes a caller makes
	 * to it show up for every later caller.
	 */
	public DataObject getNotificationDetails(String notificationName) throws Exception
	{
		return (DataObject) notificationDetails.get(notificationName);
	}
    
    /**
     * Each triple is {column, table, placeholder}, and getReplacedString reads them by position 0,
     * 1, 2. For example, {"TITLE","Problem","Title"} fills "$Title" with the first Problem row's
     * TITLE.
     */
    public ArrayList getReplaceListForProblem(){
        ArrayList list = new ArrayList();
            list.add(new String[]{"PROBLEMID","Problem","ProblemID"});
            list.add(new String[]{"REPORTEDTIME","Problem","CreatedDate"});
            list.add(new String[]{"DUEBYTIME","Problem","DueByDate"});
            list.add(new String[]{"TITLE","Problem","Title"});
            list.add(new String[]{"DESCRIPTION","Problem","Description"});
            list.add(new String[]{"STATUSID","Problem","Status"});
            list.add(new String[]{"PRIORITYID","Problem","Priority"});
            list.add(new String[]{"LEVELID","Problem","Level"});
            list.add(new String[]{"CATEGORYID","Problem","Category"});
            list.add(new String[]{"SUBCATEGORYID","Problem","SubCategory"});
            list.add(new String[]{"ITEMID","Problem","Item"});
            list.add(new String[]{"ORIGINATORID","Problem","RequesterName"});
            list.add(new String[]{"OWNERID","Problem","Technician"});
            // These entries read from the ProblemResolution table, so the DataObject passed in
            // must include ProblemResolution rows or they come out empty.
            list.add(new String[]{"RESOLUTION","ProblemResolution","Resolution"});
            list.add(new String[]{"ROOTCAUSE","ProblemResolution","RootCause"});
            list.add(new String[]{"WORKAROUND","ProblemResolution","WorkAround"});
            list.add(new String[]{"KNOWNERROR","ProblemResolution","KnownError"});
            list.add(new String[]{"SYMPTOMS","ProblemResolution","Symptoms"});
            return list;
    }
    
    public ArrayList getReplaceListForChange(){
        ArrayList list = new ArrayList();
            list.add(new String[]{"CHANGEID","ChangeDetails","ChangeID"});
            list.add(new String[]{"REPORTEDTIME","ChangeDetails","CreatedDate"});
            list.add(new String[]{"SCHEDULEDENDTIME","ChangeDetails","DueByDate"});
            list.add(new String[]{"SCHEDULEDSTARTTIME","ChangeDetails","StartDate"});
            list.add(new String[]{"TITLE","ChangeDetails","Title"});
            // TITLE is listed twice, so both "$Title" and "$ChangeTitle" receive the change title.
            list.add(new String[]{"TITLE","ChangeDetails","ChangeTitle"});
            list.add(new String[]{"DESCRIPTION","ChangeDetails","Description"});
            list.add(new String[]{"STATUSID","ChangeDetails","Status"});
            list.add(new String[]{"PRIORITYID","ChangeDetails","Priority"});
            list.add(new String[]{"LEVELID","ChangeDetails","Level"});
            list.add(new String[]{"CATEGORYID","ChangeDetails","Category"});
            list.add(new String[]{"SUBCATEGORYID","ChangeDetails","SubCategory"});
            list.add(new String[]{"ITEMID","ChangeDetails","Item"});
            list.add(new String[]{"ORIGINATORID","ChangeDetails","RequesterName"});
            list.add(new String[]{"OWNERID","ChangeDetails","Technician"});
            list.add(new String[]{"RESOLUTION","ChangeResolution","Resolution"});
            return list;
    }
	
	public static ArrayList getReplaceListForAnnouncement() throws Exception
	{
	  ArrayList list = new ArrayList();
            list.add(new String[]{"DATE_FROM","Announcement","StartDate"});
            list.add(new String[]{"DATE_TO","Announcement","EndDate"});
            list.add(new String[]{"TITLE","Announcement","AnnouncementTitle"});
            list.add(new String[]{"MESSAGE","Announcement","AnnouncementDescription"});
            list.add(new String[]{"USERID","Announcement","CreatedBy"});
            return list;
	}
	
	public static ArrayList getReplaceListForTask() throws Exception
	{
	  ArrayList list = new ArrayList();
            list.add(new String[]{"TASKID","TaskDefinition","TaskId"});
            list.add(new String[]{"OWNERID","TaskDefinition","OwnerId"});
            list.add(new String[]{"STARTTIME","TaskDefinition","StartDate"});
            list.add(new String[]{"DUEBYTIME","TaskDefinition","DueByDate"});
            list.add(new String[]{"TITLE","ActivityDefinition","TaskTitle"});
            list.add(new String[]{"MODULE","ActivityDefinition","AssociatedTo"});
            list.add(new String[]{"DESCRIPTION","ActivityDefinition","TaskDescription"});
            list.add(new String[]{"CREATEDBY","ActivityDefinition","CreatedBy"});
            return list;
	}
	
	public static ArrayList getReplaceListForEvent() throws Exception
	{
	  ArrayList list = new ArrayList();
            list.add(new String[]{"EVENT_ID","EventDefinition","EventId"});
            // USERID goes through getReplacedString's user-name branch, so "$ParticipantsId"
            // becomes a user name, not the numeric id.
            list.add(new String[]{"USERID","Event_Participants","ParticipantsId"});
            list.add(new String[]{"RES_COMMENTS","Event_Participants","ResponseText"});
            list.add(new String[]{"STARTTIME","EventDefinition","StartDate"});
            list.add(new String[]{"ENDTIME","EventDefinition","EndDate"});
            list.add(new String[]{"LOCATION","EventDefinition","Location"});
            list.add(new String[]{"TITLE","ActivityDefinition","EventTitle"});
            list.add(new String[]{"MODULE","ActivityDefinition","AssociatedTo"});
            list.add(new String[]{"DESCRIPTION","ActivityDefinition","EventDescription"});
            list.add(new String[]{"CREATEDBY","ActivityDefinition","CreatedBy"});
            return list;
	}
	
	public static ArrayList getReplaceListForEventReminder() throws Exception
	{
	  ArrayList list = new ArrayList();
            list.add(new String[]{"TASKDATE","TaskTable","ReminderDate"});
            list.add(new String[]{"TASKTEXT","TaskTable","ReminderDescription"});
            return list;
	}
	/**
	 * Columns whose values getReplacedString casts to Long and formats as dates; a column left out
	 * here is printed raw.
	 */
	private String[] dat = new String[]{ "CREATEDTIME","STARTTIME","ENDTIME","SENT_DATE","ACTION_DATE",
            "REPORTEDTIME","DUEBYTIME","SCHEDULEDSTARTTIME","SCHEDULEDENDTIME","DATE_FROM","DATE_TO",
            "TASKDATE" };
    /**
     * Linear scan using exact, case-sensitive equals; null returns false because no entry equals
     * null.
     */
    public boolean isDateColumn(String columnName)
    {
    	for(int i = 0; i< dat.length; i++)
    		{
    		if(dat[i].equals(columnName))
            {
                return true;
            }
    		}
        return false;
    }
    
    // Replaces every "$<placeholder>" in the title with the display value of its mapped column
    public String getReplacedString(String title,DataObject dataObject , ArrayList colNames) throws Exception
    {
        // A placeholder that is a prefix of another, such as X and XY, would also match inside
        // "$XY", because the pattern has no end boundary; the list order then decides which value
        // wins.
        int size = colNames.size();
        String[] curCol = null;
        String colName = null;
        Object value = null;
        String tableName = null;
        String toBeReplaced = null;
        for (int i = 0; i < size; i++)
        {
            curCol = (String[]) colNames.get(i);
            colName = curCol[0];
            tableName = curCol[1];
            toBeReplaced = curCol[2];
            // The check looks for the placeholder without its "$", so plain text containing the
            // word still triggers the lookup; only "$"-prefixed occurrences are replaced below.
            if (title.indexOf(toBeReplaced)>=0)
             {
                // getFirstValue reads only the first row of the table, so with several rows the
                // later ones are ignored.
                value = dataObject.getFirstValue(tableName,colName);
                if(isDateColumn(colName))
                {
                    if(value != null)
                    {
                        // The Long is a millisecond timestamp rendered with the pattern
                        // "dd-MMM-yyyy HH:mm", for example "05-Mar-2020 14:30".
                        value = NotificationFactory.formateDate((Long) value,"dd-MMM-yyyy HH:mm");
                    }else{
                        // Null dates get a message only for DUEBYTIME and ENDTIME; any other null
                        // date stays null and is replaced with an empty string.
                        if("DUEBYTIME".equals(colName))
                        {
                            value = "Due date is not set";
                        }else if("ENDTIME".equals(colName)){
                            value = "End time is not set";
                        }
                    }
                }else if("STATUSID".equals(colName))
                {
                	// Approval status ids are resolved through the approval-status lookup; a
                	// STATUSID from any other table uses SDUtil's status names.
                	if(tableName.equals("ApprovalDetails"))
                    {
                        // The return value is unused; getApprStatusName on the next line is called
                        // statically.
                        ServiceDeskUtil.getInstance();
                        value=ServiceDeskUtil.getApprStatusName((Integer) value,""); 
                    }
                    else
                    {
                		value=SDUtil.getStatusName((Integer) value,"");
                	}
                }else if("PRIORITYID".equals(colName))
                {
                    value=SDUtil.getPriorityName((Integer) value,"");
                }else if("LEVELID".equals(colName))
                {
                    value=SDUtil.getLevelName((Integer) value,"");
                }else if("CATEGORYID".equals(colName))
                {
                    value=SDUtil.getCategoryName((Integer) value,"");
                }else if("SUBCATEGORYID".equals(colName))
                {
                    value=SDUtil.getSubCategoryName((Integer) value,"");
                }else if("ITEMID".equals(colName))
                {
                    value=SDUtil.getItemName((Integer) value,"");
                }else if("OWNERID".equals(colName) || "ORIGINATORID".equals(colName) || "CREATEDBY".equals(colName) || "USERID".equals(colName) ){
                    if(value != null)
                    {
                        value=ServiceDeskUtil.getInstance().getUserName((Long) value);
                    }else{
                        value = "N/A";
                    }
                }
                // quoteReplacement keeps any "$" or "\" in the value literal. For example,
                // "Status: $Status" with the value "Open" becomes "Status: Open", and a null value
                // removes the placeholder.
                title = title.replaceAll("\\$"+toBeReplaced,Matcher.quoteReplacement(value == null ? "" : value.toString()));
            }
         }
        return title;
    }
    
    /**
     * Uses the same columns as the other approval lists but different placeholder names
     * ("ActedOn", "ApproveComments"), so each list fits only templates written with its own names.
     */
    public ArrayList getReplaceListForApproval(){
        ArrayList list = new ArrayList();
            list.add(new String[]{"SENT_DATE","ApprovalStage","SentOn"});
            list.add(new String[]{"EMAIL","ApprovalDetails","SentTo"});
            list.add(new String[]{"ACTION_DATE","ApprovalDetails","ActedOn"});
            list.add(new String[]{"STATUSID","ApprovalDetails","ApproveStatus"});
            list.add(new String[]{"COMMENTS","ApprovalDetails","ApproveComments"});
            return list;
    }
    
    /**
     * Unlike the other approval lists, this one adds StageDefinition.NAME, so its DataObject needs
     * StageDefinition rows for "$ApprovalStage".
     */
    public ArrayList getReplaceListForChangeApproval(){
        ArrayList list = new ArrayList();
            list.add(new String[]{"SENT_DATE","ApprovalStage","SentOn"});
            list.add(new String[]{"EMAIL","ApprovalDetails","SentTo"});
            list.add(new String[]{"ACTION_DATE","ApprovalDetails","ActionedOn"});
            list.add(new String[]{"STATUSID","ApprovalDetails","ApproveStatus"});
            list.add(new String[]{"COMMENTS","ApprovalDetails","Comments"});
            list.add(new String[]{"NAME","StageDefinition","ApprovalStage"});

            return list;
    }
    
    public ArrayList getReplaceListForRequestApproval(){
        ArrayList list = new ArrayList();
            list.add(new String[]{"SENT_DATE","ApprovalStage","SentOn"});
            list.add(new String[]{"EMAIL","ApprovalDetails","ApprovalSentTo"});
            list.add(new String[]{"ACTION_DATE","ApprovalDetails","ActedOn"});
            list.add(new String[]{"STATUSID","ApprovalDetails","ApproveStatus"});
            list.add(new String[]{"COMMENTS","ApprovalDetails","ApproveComments"});
            return list;
    }
    
    public String getDetailsForModule(String module,PageContext pageContext) throws Exception{        
        String emptyString = "";
            return emptyString;
    }
	
	public String replaceLink(String text, Long itemId, String module) throws Exception
    {
		String url = "http://"+ServiceDeskUtil.getInstance().getSDWebUrl()+"/ProblemDetails.cc?PROBLEMID=";
		String toReplace = "ProblemLink";
		if("Change".equals(module)){
			url = "http://"+ServiceDeskUtil.getInstance().getSDWebUrl()+"/ChangeDetails.cc?CHANGEID=";
			toReplace = "ChangeLink";
        }
		// String concatenation turns a null itemId into the text "null" at the end of the URL.
		url = url + itemId;
		// Only the one placeholder chosen above is replaced; a "$ProblemLink" in text sent with
		// module "Change" is left as it is.
		text = text.replaceAll("\\$"+toReplace, url);        
		return text;
    }

}
