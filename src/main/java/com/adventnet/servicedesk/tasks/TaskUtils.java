/*
 * Creates, updates, closes and deletes help-desk tasks in the TaskDetails table, and builds the
 * filters and counts behind the overdue, today and pending task lists. Each create or update
 * writes a TaskDetailsHistory row, and updates add TaskDetailsHistoryDiff rows for changed
 * columns. addTask and updateTask read form fields from the servlet request, parse dates, and
 * gather the rows into one data object that is saved with a single persistence call. When a
 * scheduled start, a reminder offset and an owner are all given, taskReminder schedules a one-time
 * calendar workflow and stores its instance ID in TaskDetailsReminder. updateTask and
 * bulkDeleteTasks first look that ID up and remove the old schedule chain through getScheduleID,
 * getScheduleIDs and deleteExistingCalendarSchedules. Assigning an owner triggers
 * sendMailNotification, which fills the Task_Assign templates and inserts an edit link through
 * replaceLink.
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ejb.PersistenceRemote;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds only static methods and no fields, so each call works from its own request, IDs and
 * freshly built data objects.
 */
public class TaskUtils{

	/**
	 * Builds one task from the request's form fields for the given module, adds link rows for any
	 * work order, problem or change ID sent, adds a CREATE history row, and saves them all
	 * together; the owner is mailed only after the save.
	 */
	public static void addTask(HttpServletRequest request,String module) throws Exception{
			// The creator is the session's userID attribute, which must be present and numeric or
			// the Long constructor throws.
			Long departmentID =ServiceDeskUtil.getInstance().getDepartmentID(request);
			Long createrId = new Long(request.getSession().getAttribute("userID").toString());
			String title = request.getParameter("TITLE");
			String description = request.getParameter("DESCRIPTION");
			String comments = request.getParameter("COMMENTS");
			String status = request.getParameter("STATUSID");
			// REMDATE must be present: "0" means no reminder, and any other value must parse as a
			// long, which is later subtracted in milliseconds from the scheduled start.
			String remDate = request.getParameter("REMDATE");
			System.out.println("88888888"+remDate);
			Long rDate = null;
			if(! "0".equals(remDate)){
				rDate = new Long(remDate);
			}
			// Status is 1 for every value except the exact string CLOSED, which maps to 3;
			// getTaskDetails reads 3 back as CLOSED.
			int statusId=1;
			if("CLOSED".equals(status)){
				statusId = 3;
			}
			// Times left blank or missing stay 0 and are stored as 0; sent times are parsed with
			// the pattern dd MMM yyyy, HH:mm:ss.
			long schStartTime=0;
			long schEndTime=0;
			String date1=request.getParameter("SCHEDULEDSTARTTIME");
			String date2=request.getParameter("SCHEDULEDENDTIME");
			if (((date1)!=null) && (!(date1.trim()).equals(""))){
				schStartTime=ServiceDeskUtil.dateInLong(date1,"dd MMM yyyy, HH:mm:ss");
			}
			if (((date2)!=null) && (!(date2.trim()).equals(""))){
				schEndTime=ServiceDeskUtil.dateInLong(date2,"dd MMM yyyy, HH:mm:ss");
			}
			long actStartTime=0;
			long actEndTime=0;
			String date3=request.getParameter("ACTUALSTARTTIME");
			String date4=request.getParameter("ACTUALENDTIME");
			if (((date3)!=null) && (!(date3.trim()).equals(""))){
				actStartTime=ServiceDeskUtil.dateInLong(date3,"dd MMM yyyy, HH:mm:ss");
			}
			if (((date4)!=null) && (!(date4.trim()).equals(""))){
				actEndTime=ServiceDeskUtil.dateInLong(date4,"dd MMM yyyy, HH:mm:ss");
			}
			long createdTime = System.currentTimeMillis();
			String ownerId = request.getParameter("OWNERID");

			/***Adding Task Details to TaskDetails table*/
			DataObject taskDetailsObj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
			Row taskDetailsRow = new Row("TaskDetails");
			taskDetailsRow.set("SCHEDULEDSTARTTIME",schStartTime);
			taskDetailsRow.set("SCHEDULEDENDTIME",schEndTime);
			taskDetailsRow.set("ACTUALSTARTTIME",actStartTime);
			taskDetailsRow.set("ACTUALENDTIME",actEndTime);
			taskDetailsRow.set("MODULE",module);
			taskDetailsRow.set("CREATEDBY",createrId);
			taskDetailsRow.set("STATUSID",statusId);
			taskDetailsRow.set("CREATEDDATE",createdTime);
			taskDetailsRow.set("TITLE",title);
			taskDetailsRow.set("DESCRIPTION",description);
			taskDetailsRow.set("COMMENTS",comments);
			taskDetailsRow.set("REMINDBEFORE",rDate);
			taskDetailsRow.set("DEPARTMENTID",departmentID);
			// A missing OWNERID or one of -1 leaves the task unassigned, which also skips the
			// reminder and the mail below.
			if(ownerId!=null && !ownerId.equals("-1")){
				taskDetailsRow.set("OWNERID",new Long(ownerId));
			}
			taskDetailsObj.addRow(taskDetailsRow);

			// Each of these IDs adds one link row when present, so one task can be linked to a
			// work order, a problem and a change at once; a present value must be numeric.
			String woId = request.getParameter("WORKORDERID");
			String proId = request.getParameter("PROBLEMID");
			String changeId = request.getParameter("CHANGEID");

			System.out.println("++++++OwnerId++++"+ownerId);
			Long schSDate=new Long(schStartTime);
			Long dateDiff = null;
			int hrs=0;
			int mins=0;
			// The reminder fires at scheduled start minus REMDATE. For a start of 10:00 and a
			// REMDATE of 3600000, the difference falls at 09:00 the same day, and its date, hour
			// and minute, read in the default time zone, feed taskReminder. This runs before the
			// add, so the TaskDetailsReminder row it appends is saved together with the task.
			if (date1!=null && !(date1.trim()).equals("")){
				if(rDate!=null){
					dateDiff = schSDate-rDate;
					if(!remDate.equals("0")){
						if (ownerId!=null && !ownerId.equals("-1")){
							Date dateObj = new Date(dateDiff.longValue());
							Calendar cal = Calendar.getInstance();
							cal.setTime(dateObj);
							hrs=cal.get(cal.HOUR_OF_DAY);
							mins=cal.get(cal.MINUTE);
							taskReminder(taskDetailsObj,ownerId,cal,new Integer(hrs),new Integer(mins));
						}
					}
				}
			}
			if(woId != null){
				Long workorderId = new Long(woId);
				Row rowMainQuery1 = new Row("WorkOrderToTaskDetails");
				// Link, history and reminder rows take the TASKID value of the task row before it
				// is added, so all of them refer to the same task within the single add call.
				rowMainQuery1.set("TASKID", taskDetailsRow.get("TASKID"));
				rowMainQuery1.set("WORKORDERID", workorderId);
				taskDetailsObj.addRow(rowMainQuery1);
			}
			if(proId != null){
				Long problemId = new Long(proId);
				Row rowMainQueryValue2 = new Row("ProblemToTaskDetails");
				rowMainQueryValue2.set("TASKID", taskDetailsRow.get("TASKID"));
				rowMainQueryValue2.set("PROBLEMID", problemId);
				taskDetailsObj.addRow(rowMainQueryValue2);
			}
			if(changeId != null){
				System.out.println("*******changeId="+changeId);
				Long chId = new Long(changeId);
				Row rowMainQueryValue3 = new Row("ChangeDetailsToTaskDetails");
				rowMainQueryValue3.set("TASKID", taskDetailsRow.get("TASKID"));
				System.out.println("********taskid*******"+taskDetailsRow.get("TASKID"));
				rowMainQueryValue3.set("CHANGEID", chId);
				taskDetailsObj.addRow(rowMainQueryValue3);
			}

				/***Adding Task History to TaskDetailsHistory table*/
			Row taskDetailsHistoryRow = new Row("TaskDetailsHistory");
			taskDetailsHistoryRow.set("OPERATIONOWNERID",createrId);
			taskDetailsHistoryRow.set("OPERATIONTIME",System.currentTimeMillis());
			taskDetailsHistoryRow.set("OPERATION","CREATE");
			taskDetailsHistoryRow.set("TASKID",(taskDetailsRow.get("TASKID")));
			taskDetailsObj.addRow(taskDetailsHistoryRow);
			System.out.println("-----data object before adding to DB"+taskDetailsObj);
			// The task row, its link rows, any reminder row and the history row are all saved by
			// this one call.
			ResourcesUtil.getInstance().getPersistenceRemote().add(taskDetailsObj);
			// Mail failures are printed and swallowed, so a notification problem does not undo the
			// task that was just added.
			try{
				System.out.println("========ownerId"+ownerId);
				if (ownerId !=null && !ownerId.equals("-1")){
					System.out.println("****88 iam inside loop");
					sendMailNotification(taskDetailsObj,taskDetailsRow,ownerId,departmentID);
				}
			}
			catch(Exception exp){
				exp.printStackTrace();
			}
	}

	/**
	 * Removes the task's reminder schedules when a TaskDetailsReminder row exists, then deletes
	 * the TaskDetails row with that ID; returns true whenever no exception is thrown.
	 */
	public static boolean bulkDeleteTasks(Integer taskId) throws Exception{
		Criteria cr = new Criteria(new Column("TaskDetailsReminder","TASKID"),taskId,QueryConstants.EQUAL);
		DataObject remObj = (DataObject)ResourcesUtil.getInstance().getPersistenceRemote().get("TaskDetailsReminder",cr);
		// Only the first TaskDetailsReminder row for the task is examined.
		Row remRow = (Row)remObj.getRow("TaskDetailsReminder");
		if(remRow != null){
			String insId;
			insId = remRow.get("INSTANCE_ID").toString();
			if(insId!= null){
				insId = remRow.get("INSTANCE_ID").toString();
				System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@instanceid --"+insId);
				if(insId != null){
					// The instance ID leads to the schedule ID, and the schedule is deleted
					// together with its whole chain of composite sub-schedules.
					deleteExistingCalendarSchedules(getScheduleID(insId));
				}
			}
		}
		ResourcesUtil.getInstance().getPersistenceRemote().delete(new Criteria(new Column("TaskDetails" , "TASKID"),taskId , QueryConstants.EQUAL));
		return true;
	}
	/**
	 * Sets the task's STATUSID to 3, the closed value, and writes no history; updateHistory builds
	 * the matching history rows.
	 */
	public static void bulkCloseTasks(Long taskId,HttpServletRequest request) throws Exception{
		Criteria ctr = new Criteria(new Column("TaskDetails","TASKID"),new Long(taskId),QueryConstants.EQUAL);
		DataObject dataObject=(DataObject)ResourcesUtil.getInstance().getPersistenceRemote().get("TaskDetails",ctr);
		dataObject.set("TaskDetails","STATUSID",new Long(3));
		ResourcesUtil.getInstance().getPersistenceRemote().update(dataObject);
	}
	/**
	 * Writes an UPDATE history row for the task with a single diff recording STATUSID going from
	 * "1" to "3", the open-to-closed change that bulkCloseTasks makes. Add failures are printed,
	 * not thrown.
	 */
	public static void updateHistory(Long taskId,Long createrId) throws Exception{
		DataObject taskDetailsObj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
		Row taskDetailsHistoryRow = new Row("TaskDetailsHistory");
		taskDetailsHistoryRow.set("OPERATIONOWNERID",createrId);
		taskDetailsHistoryRow.set("OPERATIONTIME",System.currentTimeMillis());
		taskDetailsHistoryRow.set("OPERATION","UPDATE");
		taskDetailsHistoryRow.set("TASKID",taskId);
		taskDetailsObj.addRow(taskDetailsHistoryRow);
		Row updatedRow = new Row("TaskDetailsHistoryDiff");
		// The diff points at the HISTORYID of the history row built just above, before either row
		// is added, so both go in with the same add.
		updatedRow.set("HISTORYID",taskDetailsHistoryRow.get("HISTORYID"));
		updatedRow.set("COLUMNNAME","STATUSID");
		updatedRow.set("PREV_VALUE","1");
		updatedRow.set("CURRENT_VALUE","3");
		taskDetailsObj.addRow(updatedRow);
		try{
			ResourcesUtil.getInstance().getPersistenceRemote().add(taskDetailsObj);
		}
		catch(Exception exp){
			exp.printStackTrace();
		}
	}
	/**
	 * Applies the request's edits to an existing task. It drops the old reminder schedule, saves
	 * the changed TaskDetails row with any new reminder, then writes an UPDATE history row with
	 * one diff per changed field, and mails the owner when ownership changes.
	 */
	public static void updateTask(HttpServletRequest request) throws Exception{
		// TASKID must be present and numeric. The old reminder schedule is removed first because a
		// new one may be created below.
		Criteria cr = new Criteria(new Column("TaskDetailsReminder","TASKID"),new Integer(request.getParameter("TASKID")),QueryConstants.EQUAL);
		DataObject remObj = (DataObject)ResourcesUtil.getInstance().getPersistenceRemote().get("TaskDetailsReminder",cr);
		Row remRow = (Row)remObj.getRow("TaskDetailsReminder");
		if(remRow != null){
			String insId;
			insId = remRow.get("INSTANCE_ID").toString();
			if(insId!= null){
				insId = remRow.get("INSTANCE_ID").toString();
				System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@instanceid --"+insId);
				if(insId != null){
					deleteExistingCalendarSchedules(getScheduleID(insId));
				}
			}
		}
		Long taskId = new Long(request.getParameter("TASKID"));
		// This first read is a snapshot of the stored values, taken before any change, so the
		// history diffs below can compare old values against new ones.
		SelectQueryImpl taskDetailsQuery1 = new SelectQueryImpl(new Table("TaskDetails"));
		taskDetailsQuery1.addSelectColumn(new Column("TaskDetails", "*"));
		Criteria cr2 = new Criteria(new Column("TaskDetails","TASKID"),taskId,QueryConstants.EQUAL);
		taskDetailsQuery1.setCriteria(cr2);
		DataObject daob1 = DataAccess.get(taskDetailsQuery1);
		Row taskRow1 = daob1.getRow("TaskDetails");
		Long schStartTime1 = (Long)taskRow1.get("SCHEDULEDSTARTTIME");
		Long schEndTime1 = (Long)taskRow1.get("SCHEDULEDENDTIME");
		Long actStartTime1 = (Long)taskRow1.get("ACTUALSTARTTIME");
		Long actEndTime1 = (Long)taskRow1.get("ACTUALENDTIME");
		String title1 = (String)taskRow1.get("TITLE");
		String description1 = (String)taskRow1.get("DESCRIPTION");
		String comments1 = (String)taskRow1.get("COMMENTS");
		Integer statusId1 = (Integer)taskRow1.get("STATUSID");
		// A task with no stored owner counts as owner 0 in the ownership comparison further down.
		long ownerId1 = 0;
		Long ownerid = (Long)taskRow1.get("OWNERID");
		String remDate = request.getParameter("REMDATE");
		Long rDate = null;
		if(! "0".equals(remDate)){
			rDate = new Long(remDate);
		}
		if (ownerid!=null){
			ownerId1 = ownerid.longValue();
		}
		String taskState = request.getParameter("STATUSID");
		int statusId = 1;
		if("CLOSED".equals(taskState)){
			statusId = 3;
		}
		String title = request.getParameter("TITLE");
		String description = request.getParameter("DESCRIPTION");
		String comments = request.getParameter("COMMENTS");
		long schStartTime=0;
		long schEndTime=0;
		String date1=request.getParameter("SCHEDULEDSTARTTIME");
		String date2=request.getParameter("SCHEDULEDENDTIME");
		if (((date1)!=null) && (!(date1.trim()).equals(""))){
			schStartTime=ServiceDeskUtil.dateInLong(date1,"dd MMM yyyy, HH:mm:ss");
		}
		if (((date2)!=null) && (!(date2.trim()).equals(""))){
			schEndTime=ServiceDeskUtil.dateInLong(date2,"dd MMM yyyy, HH:mm:ss");
		}
		long actStartTime=0;
		long actEndTime=0;
		String date3=request.getParameter("ACTUALSTARTTIME");
		String date4=request.getParameter("ACTUALENDTIME");
		if (((date3)!=null) && (!(date3.trim()).equals(""))){
			actStartTime=ServiceDeskUtil.dateInLong(date3,"dd MMM yyyy, HH:mm:ss");
		}
		if (((date4)!=null) && (!(date4.trim()).equals(""))){
			actEndTime=ServiceDeskUtil.dateInLong(date4,"dd MMM yyyy, HH:mm:ss");
		}
		String ownerId = request.getParameter("OWNERID");

		Long ownId = (ownerId != null) ? new Long(ownerId) : null;
		long ownerId2 = 0;
		// ownerId2 stays 0 for a missing or -1 owner. In that case OWNERID is left unchanged, and
		// no owner diff or mail follows.
		if (ownerId!=null && !ownerId.equals("-1")){
			ownerId2 = ownId.longValue();
		}
		// The row that is changed and saved comes from a second read of the same task, which
		// leaves the snapshot above untouched.
		SelectQueryImpl taskDetailsQuery = new SelectQueryImpl(new Table("TaskDetails"));
		taskDetailsQuery.addSelectColumn(new Column("TaskDetails", "*"));
		Criteria cr1 = new Criteria(new Column("TaskDetails","TASKID"),taskId,QueryConstants.EQUAL);
		taskDetailsQuery.setCriteria(cr1);
		DataObject taskDetailsObj = DataAccess.get(taskDetailsQuery);
		Row taskRow = taskDetailsObj.getRow("TaskDetails");
		// A zero time, or the literal string "null" for description or comments, means the field
		// was not sent, so the stored value is kept. Title, status and REMINDBEFORE are always
		// overwritten, and REMINDBEFORE becomes null when REMDATE is "0".
		if(schStartTime != 0){
			taskRow.set("SCHEDULEDSTARTTIME",schStartTime);
		}
		if(schEndTime != 0){
			taskRow.set("SCHEDULEDENDTIME",schEndTime);
		}
		if(actEndTime !=0){
			taskRow.set("ACTUALENDTIME",actEndTime);
		}
		if(actStartTime != 0){
			taskRow.set("ACTUALSTARTTIME",actStartTime);
		}
		if(!"null".equals(description)){
			taskRow.set("DESCRIPTION",description);
		}
		if(!"null".equals(comments)){
			taskRow.set("COMMENTS",comments);
		}
		taskRow.set("STATUSID",statusId);
		taskRow.set("TITLE",title);
		if(ownerId!=null && !ownerId.equals("-1")){
			taskRow.set("OWNERID",new Long(ownerId));
		}
		taskRow.set("REMINDBEFORE",rDate);
		taskDetailsObj.updateRow(taskRow);

		Long schSDate=new Long(schStartTime);
		Long dateDiff = null;
		int hrs=0;
		int mins=0;
		// Same reminder rule as addTask: scheduled start minus REMDATE gives the date, hour and
		// minute, and the new TaskDetailsReminder row is saved by the update below. A reminder is
		// made only when this request sends a scheduled start.
		if (date1!=null && !(date1.trim()).equals("")){
			if(rDate!=null){
				dateDiff = schSDate-rDate;
				if(!remDate.equals("0")){
					if (ownerId!=null && !ownerId.equals("-1")){
						Date dateObj = new Date(dateDiff.longValue());
						Calendar cal = Calendar.getInstance();
						cal.setTime(dateObj);
						hrs=cal.get(cal.HOUR_OF_DAY);
						mins=cal.get(cal.MINUTE);
						taskReminder(taskDetailsObj,ownerId,cal,new Integer(hrs),new Integer(mins));
					}
				}
			}
		}
		// A failed update is rethrown, so no history is written for edits that did not persist.
		try{
			ResourcesUtil.getInstance().getPersistenceRemote().update(taskDetailsObj);
		}
		catch(Exception exp){
			exp.printStackTrace();
			throw exp;
		}
		/***Adding Task History to TaskDetailsHistory table*/
		DataObject doab = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
		// History goes into a separate data object that is added after the update; failures in
		// that add are only printed.
		Row taskDetailsHistoryRow = new Row("TaskDetailsHistory");
		taskDetailsHistoryRow.set("OPERATIONOWNERID",new Long(request.getSession().getAttribute("userID").toString()));
		taskDetailsHistoryRow.set("OPERATIONTIME",System.currentTimeMillis());
		taskDetailsHistoryRow.set("OPERATION","UPDATE");
		taskDetailsHistoryRow.set("TASKID",taskId);
		doab.addRow(taskDetailsHistoryRow);
		// Each time field gets a diff only when the new value is non-zero and either differs from
		// the stored one or nothing was stored. For example, a stored start of 1000 and a new
		// start of 2000 give a SCHEDULEDSTARTTIME diff from "1000" to "2000". Errors in this block
		// are printed, and the title, description, status and owner checks still run.
		try{
			Long ssTime = new Long(schStartTime);
			if(schStartTime1 == null || schStartTime1.toString().trim().equals("") || !(schStartTime1.longValue() == ssTime.longValue())){
				if(schStartTime != 0){
					String startTime = new Long(schStartTime).toString();
					String schStartTime_tmp = (schStartTime1==null)?null:schStartTime1.toString();
					Row updatedRow = createHistoryDiff(taskDetailsHistoryRow.get("HISTORYID"),"SCHEDULEDSTARTTIME",schStartTime_tmp,startTime);
					doab.addRow(updatedRow);
				}
			}
		
			Long seTime = new Long(schEndTime);
			if(schEndTime1 == null || schEndTime1.toString().trim().equals("") ||  !(schEndTime1.longValue() == seTime.longValue())){
				if(schEndTime != 0){
					String endTime = new Long(schEndTime).toString();
					String schEndTime1_tmp = (schEndTime1 == null)?null:schEndTime1.toString();
					Row updatedRow = createHistoryDiff(taskDetailsHistoryRow.get("HISTORYID"),"SCHEDULEDENDTIME",schEndTime1_tmp,endTime);
					doab.addRow(updatedRow);
				}
			}
	
			Long asTime = new Long(actStartTime);
			if(actStartTime1 == null || actStartTime1.toString().trim().equals("") ||  !(actStartTime1.longValue() == asTime.longValue()) ){
				if(actStartTime != 0){
					String startTime = new Long(actStartTime).toString();
					String actStartTime_tmp = (actStartTime1 == null)?null:actStartTime1.toString();
					Row updatedRow = createHistoryDiff(taskDetailsHistoryRow.get("HISTORYID"),"ACTUALSTARTTIME",actStartTime_tmp,startTime);
					doab.addRow(updatedRow);
				}
			}
	
			Long aeTime = new Long(actEndTime);
			if(actEndTime1 == null || actEndTime1.toString().trim().equals("") ||  !(actEndTime1.longValue() == aeTime.longValue()) ){
				if(actEndTime != 0){
					String endTime = new Long(actEndTime).toString();
					String actEndTime1_tmp = (actEndTime1 == null)?null:actEndTime1.toString();
					Row updatedRow = createHistoryDiff(taskDetailsHistoryRow.get("HISTORYID"),"ACTUALENDTIME",actEndTime1_tmp,endTime);
					doab.addRow(updatedRow);
				}
			}
			// Comments are compared as strings, and no diff is made when the request sent the
			// literal "null".
			if(comments == null || !comments.equals(comments1)){
				if(!"null".equals(comments)){
					Row updatedRow = createHistoryDiff(taskDetailsHistoryRow.get("HISTORYID"),"COMMENTS",comments1,comments);
					doab.addRow(updatedRow);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		// Title and status diffs are recorded whenever old and new differ. Status is recorded as
		// its number, e.g. "1" to "3" when a task is closed.
		if(!title1.equals(title)){
			Row updatedRow = createHistoryDiff(taskDetailsHistoryRow.get("HISTORYID"),"TITLE",title1,title);
			doab.addRow(updatedRow);
		}
		// The description comparison handles a stored null, so a description added to a task that
		// had none is still recorded.
		if(description1 == null ? description != null : !description1.equals(description)){
			Row updatedRow = createHistoryDiff(taskDetailsHistoryRow.get("HISTORYID"),"DESCRIPTION",description1,description);
			doab.addRow(updatedRow);
		}
		if(statusId1.intValue() != statusId){
			String statusID = new Integer(statusId).toString();
			Row updatedRow = createHistoryDiff(taskDetailsHistoryRow.get("HISTORYID"),"STATUSID",statusId1.toString(),statusID);
			doab.addRow(updatedRow);
		}
		
		System.out.println("-----OID------"+ownerId1);
		// Ownership counts as changed only when the new owner is non-zero and differs from the
		// stored one, which is 0 when there was none. For example, stored 0 and new 7 record
		// OWNERID "0" to "7" and mail owner 7 before the history is added.
		if (ownerId1 !=  ownerId2){
			if (ownerId2!=0){
				Long departmentID =ServiceDeskUtil.getInstance().getDepartmentID(request);
				String owId = new Long(ownerId1).toString();
				Row updatedRow = createHistoryDiff(taskDetailsHistoryRow.get("HISTORYID"),"OWNERID",owId,ownerId);
				doab.addRow(updatedRow);
				sendMailNotification(taskDetailsObj,taskRow,ownerId,departmentID);
			}
		}
		try{
			ResourcesUtil.getInstance().getPersistenceRemote().add(doab);
		}
		catch(Exception exp){
			exp.printStackTrace();
		}
	}
	/**
	 * Builds an unsaved TaskDetailsHistoryDiff row that ties one column's previous and current
	 * values to a history row; the caller adds it to a data object.
	 */
	public static Row createHistoryDiff(Object historyId,String columnName,String prevValue,String currentValue) throws Exception{
		Row updatedRow = new Row("TaskDetailsHistoryDiff");
		updatedRow.set("HISTORYID",historyId);
		updatedRow.set("COLUMNNAME",columnName);
		updatedRow.set("PREV_VALUE",prevValue);
		updatedRow.set("CURRENT_VALUE",currentValue);
		return updatedRow;
	}
	/**
	 * Returns display values for a task form: blank strings in New mode, the stored task's
	 * formatted values in Edit or View mode, and an empty map for any other mode.
	 */
	public static HashMap getTaskDetails(Long taskId,String mode)throws Exception{
		HashMap taskDetails = new HashMap();
		if("New".equals(mode)){
			taskDetails.put("TITLE","");
			taskDetails.put("SCHEDULEDENDTIME","");
			taskDetails.put("SCHEDULEDSTARTTIME","");
			taskDetails.put("ACTUALSTARTTIME","");
			taskDetails.put("ACTUALENDTIME","");
			taskDetails.put("DESCRIPTION","");
			taskDetails.put("COMMENTS","");
		}
		else if("Edit".equals(mode) || "View".equals(mode)){
			SelectQueryImpl taskDetailsQuery1 = new SelectQueryImpl(new Table("TaskDetails"));
			taskDetailsQuery1.addSelectColumn(new Column("TaskDetails", "*"));
			Criteria cr2 = new Criteria(new Column("TaskDetails","TASKID"),taskId,QueryConstants.EQUAL);
			taskDetailsQuery1.setCriteria(cr2);
			DataObject daob1 = DataAccess.get(taskDetailsQuery1);
			Row taskRow1 = daob1.getRow("TaskDetails");
			Long ownerid = (Long)taskRow1.get("OWNERID");
			Long creator = (Long)taskRow1.get("CREATEDBY");
			String taskTitle = (String)taskRow1.get("TITLE");
			String taskDescription = (String)taskRow1.get("DESCRIPTION");
			String comment = (String)taskRow1.get("COMMENTS");
			Integer status = (Integer)taskRow1.get("STATUSID");
			// Only STATUSID 3 displays as CLOSED; every other status shows as OPEN.
			String state = new String("OPEN");
			if(status.intValue() == 3){
				state = "CLOSED";
			}
			String schStartTime1 = getTimeAsString((Long)taskRow1.get("SCHEDULEDSTARTTIME"),"");
			String schEndTime1 = getTimeAsString((Long)taskRow1.get("SCHEDULEDENDTIME"),"");
			String actStartTime1= getTimeAsString((Long)taskRow1.get("ACTUALSTARTTIME"),"");
			String actEndTime1 = getTimeAsString((Long)taskRow1.get("ACTUALENDTIME"),"");
			String createdTime = getTimeAsString((Long)taskRow1.get("CREATEDDATE"),"");
			Long remDate = (Long)taskRow1.get("REMINDBEFORE");
			// For an unassigned task, OWNER stays an empty string and OWNERID is null.
			String owner="";
			if(ownerid!=null){
				owner = ServiceDeskUtil.getInstance().getUserName(ownerid);
			}

			taskDetails.put("OWNERID",ownerid);
			taskDetails.put("OWNER",owner);
			taskDetails.put("CREATOR",ServiceDeskUtil.getInstance().getUserName(creator));
			taskDetails.put("SCHEDULEDSTARTTIME",schStartTime1);
			taskDetails.put("SCHEDULEDENDTIME",schEndTime1);
			taskDetails.put("ACTUALSTARTTIME",actStartTime1);
			taskDetails.put("ACTUALENDTIME",actEndTime1);
			taskDetails.put("DESCRIPTION",taskDescription);
			taskDetails.put("COMMENTS",comment);
			taskDetails.put("TITLE",taskTitle);
			taskDetails.put("STATUSID",state);
			taskDetails.put("REMDATE",remDate);
			taskDetails.put("CREATEDDATE",createdTime);
		}
		return taskDetails;
	}
	/**
	 * Formats a timestamp for the logged-in user through ServiceDeskUtil, using the pattern d MMM
	 * yyyy, HH:mm:ss.
	 */
	public static String getTimeAsString(Long time,String defaultValue) throws Exception{
		String timeStr = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getLoggedInUserId(), time,"d MMM yyyy, HH:mm:ss","");
		return timeStr;
	}
	/**
	 * Counts tasks for a module and optional owner and returns the counts in the order OverDue,
	 * Today, Pending. One query is reused, and only its criteria is replaced for each type.
	 */
	public static Long[] getCountForModule(String module,Long userId) throws Exception{
		String tableName = "TaskDetails";
		String columnName = "TASKID";
		SelectQueryImpl sql = new SelectQueryImpl(new Table(tableName));
		sql.addSelectColumn(new Column(tableName,columnName));
		String[] types = {"OverDue", "Today", "Pending"};
		Long[] count = new Long[3];
		for (int i = 0; i < types.length; i++) {
			sql.setCriteria(TaskUtils.getCriteriaForType(module, types[i],userId));
			CVTableModelImpl impl = (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(sql);
			count[i] = impl.getTotalRecordsCount(); 
		}
		return count;
	}
	/**
	 * Builds the filter shared by the task lists: STATUSID in any pending status, ANDed with the
	 * module unless it is All, with the owner when userId is given, and with an end-time window
	 * for Today or OverDue. Any other type, such as Pending, adds no time limit.
	 */
	public static Criteria getCriteriaForType(String module,String type,Long userId) throws Exception{
		String tableName = "TaskDetails";
		String columnName = "TASKID";
		Criteria reqCrit = null;
		SelectQueryImpl sql = new SelectQueryImpl(new Table(tableName));
		sql.addSelectColumn(new Column(tableName,columnName));
		// Today's date parts come from a calendar built with the US locale, in the default time
		// zone.
		Calendar cal = new GregorianCalendar(Locale.US);
		int day  = cal.get(Calendar.DAY_OF_MONTH);
		int month  = cal.get(Calendar.MONTH);
		int year  = cal.get(Calendar.YEAR);
		Vector statusVec = new Vector();
		HashMap pendingStates = SelectQueryUtil.getStatusByType("Pending");
		Set statusSet = pendingStates.keySet();
		Iterator statusIt = statusSet.iterator();
		while(statusIt.hasNext()){
			statusVec.add((((statusIt.next()))));
		}
		// The pending status IDs are joined with OR into one criteria, so a task matches if it has
		// any of them.
		for(int k=0;k<statusVec.size();k++){
			Criteria cc = new Criteria(new Column(tableName,"STATUSID"),(Integer)statusVec.get(k),QueryConstants.EQUAL);
			if(reqCrit != null){
				reqCrit = reqCrit.or(cc);
			}
			else{
				reqCrit = cc;
			}
		}
		// A null module still adds a MODULE equality criterion; only the exact string All skips
		// the module filter.
		if(module == null || !"All".equals(module)){
			Criteria cr = new Criteria(new Column(tableName,"MODULE"),module,QueryConstants.EQUAL);
			reqCrit = cr.and(reqCrit);
		}
		if(userId !=null){
			Criteria userCrit = new Criteria(new Column(tableName,"OWNERID"),userId,QueryConstants.EQUAL);
			reqCrit = reqCrit.and(userCrit);
		}
		// Today keeps tasks whose SCHEDULEDENDTIME lies strictly between today's 00:00:00 and
		// 23:59:59, with both bounds excluded.
		if (type.equals("Today")){
			Calendar cal1 = new GregorianCalendar(Locale.US);
			cal1.set(year, month, day, 23, 59, 59);
			Date dt1 = cal1.getTime();
			Calendar cal2 = new GregorianCalendar(Locale.US);
			cal2.set(year, month, day, 0, 0, 0);
			Date dt2 = cal2.getTime();
			Criteria endTime = new Criteria(new Column(tableName,"SCHEDULEDENDTIME"),new Long(dt1.getTime()),QueryConstants.LESS_THAN);
			Criteria startTime = new Criteria(new Column(tableName,"SCHEDULEDENDTIME"),new Long(dt2.getTime()),QueryConstants.GREATER_THAN);
			reqCrit = reqCrit.and(endTime.and(startTime));
		}
		else if (type.equals("OverDue")){
			// OverDue keeps tasks whose end time is in the past but greater than 0, so tasks
			// stored with no end time (0) never count as overdue.
			Criteria endTime = new Criteria(new Column(tableName,"SCHEDULEDENDTIME"),new Long(System.currentTimeMillis()),QueryConstants.LESS_THAN);
			Criteria startTime = new Criteria(new Column(tableName,"SCHEDULEDENDTIME"),new Long(0),QueryConstants.GREATER_THAN);
			reqCrit = reqCrit.and(endTime.and(startTime));
		}
		System.out.println("RETURNING ............. "+reqCrit);
		return reqCrit;
	}
	/**
	 * Replaces every $TaskLink placeholder with a link to the task's edit page on the configured
	 * web address; for item 42 the link ends in
	 * CUDTask.jsp?MODULE=Notification&TASKID=42&MODE=Edit. The dollar sign is escaped because
	 * replaceAll takes a regular expression.
	 */
	public static String replaceLink(String text,Integer itemId) throws Exception {
		String url = "http://"+ServiceDeskUtil.getInstance().getSDWebUrl() + "/tasks/CUDTask.jsp?MODULE=Notification&TASKID=";
		String toReplace = "TaskLink";
		url = url + itemId +"&MODE=Edit";
		text = text.replaceAll("\\$"+toReplace,url);
		return text;
	}
	/**
	 * Sends the Task_Assign notification to the task owner when that notification is enabled for
	 * the department, filling the configured templates with the task's values and link.
	 */
	public static void sendMailNotification(DataObject taskDetailsObj,Row taskDetailsRow,String ownerId,Long departmentID) throws Exception{
		NotificationUtil nUtil = NotificationUtil.getInstance();
		ArrayList notTypes = new ArrayList();
		notTypes.add("Task_Assign");
		for(int count=0;count<notTypes.size();count++){
			String notType = (String)notTypes.get(count);
			if(NotificationStringParser.getInstance().isNotificationEnabled(notType,departmentID)){
				String mailId= null;
				String type = "E-Mail";
				System.out.println("**********ownerId*****"+ownerId);
				// A type containing _SMS after its first character would use the owner's SMS
				// address; Task_Assign, the only type listed, uses E-Mail.
				if(notType.indexOf("_SMS")>0){
					mailId= NotificationFactory.getInstance().getNotifyToAddress(new Long(ownerId), "SMS");
					type = "SMS";
				}
				else{
					mailId= NotificationFactory.getInstance().getNotifyToAddress(new Long(ownerId), "E-Mail");
				}
				System.out.println("**********mailId is**************"+mailId);
				// Nothing is sent if the owner has no address or no subject template is
				// configured. The subject template is held in titleM and the content template in
				// subject, and both get the task values and the link substituted.
				if(mailId != null){
					String titleM = NotificationStringParser.getInstance().getSubjectConfiguration(notType,departmentID);
					String subject = NotificationStringParser.getInstance().getContentConfiguration(notType,departmentID);
					if(titleM!=null){
						titleM = nUtil.getReplacedString(titleM,taskDetailsObj,NotificationUtil.getReplaceListForTask());
						titleM = replaceLink(titleM,new Integer(taskDetailsRow.get("TASKID").toString()));
						subject = nUtil.getReplacedString(subject,taskDetailsObj,NotificationUtil.getReplaceListForTask());
						subject = replaceLink(subject,new Integer(taskDetailsRow.get("TASKID").toString()));
						NotificationFactory.getInstance().sendMailNotification( mailId , titleM, subject, null, null,null,null,departmentID,null,null);
					}
				}
			}
		}
	}
	/**
	 * Schedules a one-time reminder named taskId_ownerId for the calendar's date at the given hour
	 * and minute, then appends a TaskDetailsReminder row with the schedule's instance ID to the
	 * caller's data object. The caller must still save that data object.
	 */
	public static void taskReminder(DataObject taskDetailsObj,String ownerId,Calendar cal,Integer remHours2,Integer remMinutes2)throws Exception{
		Row taskRow = taskDetailsObj.getRow("TaskDetails");
		String taskId = taskRow.get("TASKID").toString();
		String scheduleName = taskId+"_"+ownerId;
		Integer remHours = new Integer(remHours2.intValue());
		Integer remMinutes = new Integer(remMinutes2.intValue());
		// The returned schedule data object must hold a Task_Input row. Its INSTANCE_ID is what
		// bulkDeleteTasks and updateTask later use to find and delete the schedule.
		DataObject schRem = scheduleEventOnce(scheduleName,remHours,remMinutes,cal);
		Row schRow = schRem.getRow("Task_Input");
		String instanceId = schRow.get("INSTANCE_ID").toString();
		Row taskSchRemRow = new Row("TaskDetailsReminder");
		taskSchRemRow.set("TASKID", taskRow.get("TASKID"));
		taskSchRemRow.set("INSTANCE_ID", instanceId);
		taskDetailsObj.addRow(taskSchRemRow);
		System.out.println("-----data object inside taskReminder method."+taskDetailsObj);
	}
	/**
	 * Schedules the task reminder workflow to run once at the given time.
	 * @param scheduleName name of the schedule
	 * @param hours hour of day
	 * @param minutes minute of hour
	 * @param cal supplies the day, month and year
	 * @return the data object of the added schedule
	 */
	public static DataObject scheduleEventOnce(String scheduleName,Integer hours,Integer minutes,Calendar cal) {
		System.out.println("iam here-----inside.");
		Properties prop = new Properties();
		prop.put("workflowName", "ScheduledTaskReminderTemplate");
		prop.put("scheduleName", scheduleName);
		prop.put("scheduleType", "Once");
		// monthOfYear is the Calendar.MONTH value as is, so it is zero-based: January is sent as
		// 0.
		Integer date = new Integer(cal.get(cal.DAY_OF_MONTH));
		Integer mon = new Integer(cal.get(cal.MONTH));
		Integer year = new Integer(cal.get(cal.YEAR));

		// The time of day comes from hours and minutes while the date comes from cal, so both must
		// describe the same moment, as in the shown callers that take the hour and minute from the
		// same calendar.
		prop.put("timeOfDay", CalendarScheduler.getConvertedTime(hours, minutes));
		prop.put("dateOfMonth", date.toString());
		prop.put("monthOfYear", mon.toString());
		prop.put("yearOfDecade", year.toString());
		CalendarScheduler scheduler = new CalendarScheduler();
		return scheduler.addSchedule(prop);
	}

	/**
	 * Deletes a schedule and the composite sub-schedules under it. Each Composite row gives two
	 * sub-schedule IDs; both are collected and the walk continues from the first. For example, 5
	 * with subs 6 and 7, and 6 with subs 8 and 9, deletes 5, 6, 7, 8 and 9 in one IN delete on
	 * Schedule.
	 */
	public static void deleteExistingCalendarSchedules(Long scheduleId) throws Exception {       
		Vector v = new Vector();
		v.add(scheduleId);
		Long[] tmp = null;
		while((tmp=getScheduleIDs(scheduleId)) != null){
			v.add(tmp[0]);
			v.add(tmp[1]);
			scheduleId = tmp[0];
		}
		PersistenceRemote persistenceAPI = ResourcesUtil.getInstance().getPersistenceRemote();
		Criteria c = new Criteria(new Column("Schedule","SCHEDULE_ID"),v.toArray(),QueryConstants.IN); 
		persistenceAPI.delete(c);
	}
	/**
	 * Returns the SCHEDULE_ID of the first Task_Input row with this instance ID, or null when
	 * there is none.
	 */
	public static Long getScheduleID(String instanceId) throws Exception{
		Long scheduleId=null;
		Column column = new Column("Task_Input","INSTANCE_ID");
		Criteria cri = new Criteria(column,instanceId,QueryConstants.EQUAL);
		DataObject dObject = (DataObject)ResourcesUtil.getInstance().getPersistenceRemote().get("Task_Input",cri);
		if(dObject.containsTable("Task_Input")){
			Iterator it = dObject.getRows("Task_Input");
			if(it.hasNext()){
				Row userRow = (Row)it.next();
				scheduleId = (Long)userRow.get("SCHEDULE_ID");
			}
		}
		return scheduleId;
	}
	/**
	 * Returns the two sub-schedule IDs of the first Composite row for the schedule, or null when
	 * there is none; the null ends the walk in deleteExistingCalendarSchedules.
	 */
	public static Long[] getScheduleIDs(Long scheduleId) throws Exception{
		Long[] l = new Long[2];
		SelectQueryImpl sql = new SelectQueryImpl(new Table("Composite"));
		Column column = new Column("Composite","SCHEDULE_ID");
		Criteria cri = new Criteria(column,scheduleId,QueryConstants.EQUAL);
		sql.setCriteria(cri);
		sql.addSelectColumn(new Column("Composite","*"));
		DataObject dObject = (DataObject)ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
		if(dObject.containsTable("Composite")){
			Iterator it = dObject.getRows("Composite");
			if(it.hasNext()){
				Row userRow = (Row)it.next();
				l[0] = (Long)userRow.get("SUB_SCHEDULE_ID1");
				l[1] = (Long)userRow.get("SUB_SCHEDULE_ID2");
				return l;
			}
		}
		return null;
	}
}
