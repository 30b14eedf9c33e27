/*
 * Sets up a recurring CSV import for one department and records it in the database.
 * HandleCsvScheduling reads form values from a Hashtable and stores a Schedule row with an hourly
 * Periodic row. It then creates the department's ScheduleCsvInfo row, or points the existing one
 * at the new schedule, and registers a workflow under the schedule name. Last, it writes a
 * CsvHistory row marked Scheduled, with its timestamp taken from getScheduleStartTime. The steps
 * share no in-memory state, so the order of the writes is what links the rows.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.cis.service.SegmentationParameters;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.workengine.scheduler.Scheduler;

import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SchedulerUtil {
	
	/**
	 * Records are logged under the Scheduler class name rather than this class's name, so they
	 * appear with that logger's output.
	 */
	private static Logger logger = Logger.getLogger(Scheduler.class.getName());
	
	/**
	 * Creates the periodic schedule for a department's CSV import, stores its
	 * ScheduleCsvInfo entry, schedules the workflow and records a CsvHistory row.
	 *
	 * @param hash
	 * @throws Exception
	 */
	public static void HandleCsvScheduling(Hashtable hash) throws Exception {
		
		try {
			DataObject dObj = null;
			logger.log(Level.INFO, "schedule_name = "+ hash.get("schedule_name")
							.toString());
			// parseBoolean gives true only for "true" in any letter case, so a missing or null
			// status means disabled rather than an error.
			String scheduleStatus = ((String) hash.get("SCHEDULESTATUS"));
			String notifyStatus  = ((String) hash.get("NOTIFYSTATUS"));
			boolean scheduleValue = Boolean.parseBoolean(scheduleStatus);
			boolean notifyValue = Boolean.parseBoolean(notifyStatus);
			// DEPTID must already be a Long in the table; any other type fails this cast and is
			// rethrown by the catch below.
			Long deptID = ((Long) hash.get("DEPTID"));
			logger.log(Level.INFO, "deptID in SC:"+ deptID);
			String encoding = (String) hash.get("CSVENCODING");
			logger.log(Level.INFO, "encoding:"+ encoding);
			String csvFile = (String) hash.get("CSVFILE");
			DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
			Row sRow = new Row("Schedule");
			sRow.set("SCHEDULE_NAME", hash.get("schedule_name").toString());
			sRow.set("ADMIN_STATUS", "Enabled");
			dObject.addRow(sRow);
			Row periodicRow = new Row("Periodic");
			// The Periodic row takes its SCHEDULE_ID from the Schedule row in the same DataObject,
			// and both rows go into one add call.
			periodicRow.set("SCHEDULE_ID", sRow.get("SCHEDULE_ID"));
			periodicRow.set("START_DATE", hash.get("START_DATE").toString());
			// The interval is counted in hours, so a schedule_interval of "6" repeats the import
			// every six hours from START_DATE.
			periodicRow.set("TIME_PERIOD", hash.get("schedule_interval").toString());
			periodicRow.set("UNIT_OF_TIME", "Hours");
			dObject.addRow(periodicRow);
			ResourcesUtil.getInstance().getPersistenceRemote().add(dObject);
			SelectQueryImpl sq = new SelectQueryImpl(new Table("ScheduleCsvInfo"));
			sq.addSelectColumn(new Column("ScheduleCsvInfo", "*"));
			Criteria cri = new Criteria(new Column("ScheduleCsvInfo", "DEPARTMENTID"), deptID, QueryConstants.EQUAL);
			sq.setCriteria(cri);
			DataObject scheduledObj =  ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
			logger.log(Level.INFO, "scheduledObj:"+ scheduledObj);
			// Each department is meant to keep one ScheduleCsvInfo row: if one exists, its first
			// row is pointed at the new schedule and its flags and encoding are refreshed;
			// otherwise a new row is built in the else branch.
			if( scheduledObj!=null && scheduledObj.containsTable("ScheduleCsvInfo") )
				{
				Iterator it=scheduledObj.getRows("ScheduleCsvInfo");     
				if(it.hasNext())
				 {
					Row schedulecsvRow =(Row)it.next();
					schedulecsvRow.set("SCHEDULE_ID", sRow.get("SCHEDULE_ID"));
					schedulecsvRow.set("ISSCHEDULEENABLED", scheduleValue);
					schedulecsvRow.set("ISNOTIFICATIONENABLED",notifyValue);
					schedulecsvRow.set("FILEENCODING", encoding);
					logger.log(Level.INFO, "schedulecsvRow.set:"+ schedulecsvRow);
					scheduledObj.updateRow(schedulecsvRow);
					ResourcesUtil.getInstance().getPersistenceRemote().update(scheduledObj);
					 logger.log(Level.INFO, "scheduledObj Update:"+ scheduledObj);
				 }
			}
			else {
				
			Row scheduleInfoRow = new Row("ScheduleCsvInfo");
			scheduleInfoRow.set("SCHEDULE_ID", sRow.get("SCHEDULE_ID"));
			scheduleInfoRow.set("DEPARTMENTID", deptID);
			scheduleInfoRow.set("ISSCHEDULEENABLED", scheduleValue);
			scheduleInfoRow.set("ISNOTIFICATIONENABLED",notifyValue);
			scheduleInfoRow.set("FILEENCODING", encoding);
			scheduledObj.addRow(scheduleInfoRow);
			ResourcesUtil.getInstance().getPersistenceRemote().add(scheduledObj);
			logger.log(Level.INFO, "scheduledObj add:"+ scheduledObj);
			}
			
			DataObject scheduleTaskInput = ResourcesUtil.getInstance()
			.getPersistenceRemote().constructDataObject();
			Row taskInputRow = new Row("Task_Input");
			scheduleTaskInput.addRow(taskInputRow);
			SegmentationParameters segParams = new SegmentationParameters();
			segParams.setOwnerModuleName("HelpDesk");
			logger.log(Level.INFO, "scheduleTaskInput:"+ scheduleTaskInput);
			// Registers the workflow with the same name given to the Schedule row above; the
			// returned DataObject replaces the local one but is only logged afterward.
			scheduleTaskInput = CalendarScheduler.getScheduler().scheduleWorkFlow(
					hash.get("schedule_name").toString(), "ScheduleCsvTemplate",
							 null, scheduleTaskInput, 1, 500, segParams);
			logger.log(Level.INFO, "sscheduleTaskInput ater:"+ scheduleTaskInput);
			DataObject scheduleCsvHistory = ResourcesUtil.getInstance()
					.getPersistenceRemote().constructDataObject();
			// This lookup runs after the ScheduleCsvInfo row was added or updated above, so the
			// history row can reference that department's row id.
			Criteria crit_depID = new Criteria ( new Column("ScheduleCsvInfo", "DEPARTMENTID"),deptID, QueryConstants.EQUAL, false);
			Long scheduleCsvInfoID = null;
			if(crit_depID!=null){
					scheduleCsvInfoID = (Long)DBUtilities.getInstance().
						getResultObject("ScheduleCsvInfo", crit_depID, "SCHEDULECSVINFOID");
			}
			logger.log(Level.INFO, "scheduleCsvInfoID in schedule:"+ scheduleCsvInfoID);
			logger.log(Level.INFO, "csvFile.equals:"+ csvFile);
			// The history timestamp is the task's execution start time in epoch milliseconds. It
			// is null when no task is found for the CsvSchedule-plus-id name.
			Date scheduleStartTime = getScheduleStartTime(deptID);
			Long longStartDate = null;
			if(scheduleStartTime != null){
				longStartDate = scheduleStartTime.getTime();
			}
			// A CSVFILE value of "No CSV found" means there is nothing to import, so no history
			// row is written.
			if(!csvFile.equals("No CSV found")){
			Row historyRow = new Row("CsvHistory");
			historyRow.set("FILENAME", hash.get("CSVFILE"));
			historyRow.set("LASTUPDATEDON", longStartDate);
			historyRow.set("RESULTSSUMMARYON", "Scheduled");
			historyRow.set("SCHEDULECSVINFOID", scheduleCsvInfoID);
			scheduleCsvHistory.addRow(historyRow);
			logger.log(Level.INFO, "spCsvHis:"+ scheduleCsvHistory);
			ResourcesUtil.getInstance().getPersistenceRemote().add(scheduleCsvHistory);}
			
		} catch (Exception e) {
			// The failure is logged with its stack trace and then rethrown, so callers still
			// receive it.
			logger.log(Level.SEVERE, "CSV import scheduling failed", e);
			throw e;
		}
		
	}
	
	/**
	 * Returns EXECUTION_START_TIME of the first Task_Input row inner-joined to the schedule named
	 * CsvSchedule followed by depID; for example, depID 12 gives CsvSchedule12. No match or any
	 * exception gives null, because the catch only prints the trace.
	 */
	public static Date getScheduleStartTime(Long depID) throws Exception {

		Date scheduleStartTime = null;
		try{
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("Task_Input"));
				sqi.addSelectColumn(new Column("Task_Input", "*"));
				String[] base={"SCHEDULE_ID"};
				Join j = new Join("Task_Input","Schedule", base,base, Join.INNER_JOIN);
				sqi.addJoin(j);
				Criteria c = new Criteria(new Column("Schedule", "SCHEDULE_NAME"), "CsvSchedule" + depID, QueryConstants.EQUAL);
				sqi.setCriteria(c);
				 DataObject dObject  =  ResourcesUtil.getInstance().getPersistenceRemote().get(sqi);
				if( dObject.containsTable("Task_Input"))
				{
					Iterator it=dObject.getRows("Task_Input");     
					if(it.hasNext())
					{
						Row userRow =(Row)it.next();
						scheduleStartTime = (Date)userRow.get("EXECUTION_START_TIME");
					}
				}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return scheduleStartTime;
		
		}
	
}
