/*
 * Struts action behind the backup scheduling admin page. After a GlobalAdmin permission check it
 * does one of two things: it answers a save or delete request with a plain "success#..." or
 * "error#..." text body, or it fills the BackupScheduleForm and request attributes and forwards to
 * the BackupSchedule view. Saving reads the form and either rebuilds the schedule named
 * BackupSchedule through CalendarScheduler or disables it through its Task_Input row, then writes
 * the BACKUPSCHEDULE rows of GlobalConfig. Deleting removes backup files from disk and their
 * BackupSchedule rows. Display sets defaults first (seven days, full backup) and then overwrites
 * them with stored Periodic and GlobalConfig values.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.form.BackupScheduleForm;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.File;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class BackupScheduleAction extends Action {
	private static Logger logger = Logger.getLogger(BackupScheduleAction.class.getName());
	private SelectQueryImpl sql = null;

	/**
	 * Dispatches on two request parameters. action=showBackup only adds the backup list. module
	 * selects save_schedule or delete_backup, each of which writes its reply to the response and
	 * returns null so no forward follows. Any other module falls through to loading the page.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		logger.log(Level.INFO, "Inside  BackupScheduleAction......... ");
		// The permission check comes first, so a caller without GlobalAdmin reaches neither the
		// list nor any save or delete.
		if(!SDAuthorizationUtil.getInstance().isUserPermitted(request,"GlobalAdmin")) {
			return mapping.findForward("AuthError");
		}
		request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		BackupScheduleForm ssf = (BackupScheduleForm) form;
		//backup_ids,action
		String action=request.getParameter("action");
		logger.log(Level.INFO, "action is:"+action );
		// Runs before the demo check, so a demo build still gets the backup list even though
		// saving and deleting are blocked below.
		if("showBackup".equals(action)){
			request.setAttribute("DETAILED_INFO",getBackupDetailInfo());
		}
		//Demo Build Setting 
		if (SDDataManager.getInstance().isDemoBuild()) {
			logger.log(Level.INFO, "Disabling the feature for Demo Build... ");
			String errorMessage = "Backup scheduling is disabled for Online Demo version of CalvoDex ServiceDesk Plus.";
			ServiceDeskUtil.addFailureMessage(request, errorMessage, false);
			request.setAttribute("operation_not_supported", errorMessage);
			return mapping.findForward("BackupSchedule");
		}
		String module = request.getParameter("module");
		//Dontremove the condition for demo build. The save and delete backup should be disabled for demo build .
		logger.log(Level.INFO, " MODULE = " + module );
		if("save_schedule".equals(module))
		{			
			String cause="Not Defined";
			request.setAttribute("task", "backup_schedule");
			PrintWriter pout=response.getWriter();
			ssf.getBackupStartDate();
			String backloc=ssf.getBackupLocation();
			String message = null;
			// A blank or whitespace-only location is rejected before any directory is made or
			// schedule saved, using the same error# prefix as the other replies.
			if(backloc==null || backloc.trim().equals(""))
			{
				pout.print("error#Backup location can't be empty...");
				pout.close();
				return null;
			}
			// mkdirs creates the whole directory chain up front. It returns false when the
			// directory already exists or cannot be made, and that result is not checked, so the
			// save goes on either way.
			File file = new File(backloc);
			file.mkdirs();
			
			// On success the next run time is read back from the stored schedule by
			// setScheduleGlobalInfo, which must run before NEXTBACKUPTIME is used in the reply.
			if (saveScheduleDetails("BackupSchedule", ssf, request))
			{

				setScheduleGlobalInfo(request);
				message = "success#"+request.getAttribute("NEXTBACKUPTIME");
			}
			else
			{
				message = "error#Unable to save the schedule settings...";
			}
			pout.print(message);
			pout.close();
			return null;
		}
		else if("delete_backup".equals(module)){

			request.setAttribute("task", "backup_schedule");
			logger.log(Level.INFO,"delete_backup inside");
			PrintWriter pout=response.getWriter();
			String backup_ids=request.getParameter("backup_ids");
			String message = null;
			logger.log(Level.INFO,"backup_ids:"+backup_ids);
			// backup_ids is a comma-separated list of BACKUPID values, e.g. "5,9". deleteBackup
			// reports false when the lookup or file removal throws.
			if(deleteBackup(backup_ids))
			{
				logger.log(Level.INFO,"deleteBackup inside");
				message = "success#Deleted successfully";
				logger.log(Level.INFO,"message"+message);
			}
			else
			{
				message = "error#Unable to delete the backup...";
			}
			pout.print(message);
			pout.close();
			return null;
		}
		// Default page load. The interval and type defaults are set first and then overwritten by
		// getConfiguredScheduleDetails when stored rows exist, so swapping these calls would let
		// the defaults win.
		module="BackupSchedule";
		setScheduleInterval(ssf);
		setBackupTypeInfo(ssf);
		request.setAttribute("task", "backup_schedule");
		request.setAttribute("DETAILED_INFO",getBackupDetailInfo());
		getConfiguredScheduleDetails(ssf, request);
		setScheduleGlobalInfo(request);
		return mapping.findForward(module);
	}
	/**
	 * Looks up the Composite row for a schedule and returns its two sub-schedule ids as a
	 * two-element array, or null when no row matches. Only the first matching row is read.
	 */
	public Long[] getScheduleIDs(Long sc_id)throws Exception{

		Long[] l=new Long[2];
		SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("Composite"));
		Column column=Column.getColumn("Composite","SCHEDULE_ID" );
		Criteria cri=new Criteria(column,sc_id,QueryConstants.EQUAL);
		sql.setCriteria(cri);
		sql.addSelectColumn(Column.getColumn("Composite","*" ));

		DataObject dObject = DataAccess.get(sql);	  

		if (dObject.containsTable("Composite"))
		{
			Iterator it = dObject.getRows("Composite");

			if (it.hasNext()) 
			{
				Row userRow = (Row) it.next();
				l[0] = (Long) userRow.get("SUB_SCHEDULE_ID1");
				l[1] = (Long) userRow.get("SUB_SCHEDULE_ID2");
				return l;
			}
		}
		return null;
	}


	/**
	 * Inner-joins Schedule to Periodic on SCHEDULE_ID, so the result is empty when the schedule
	 * has no Periodic row. The caller tests isEmpty before reading.
	 */
	private DataObject getPeriodicDO(Long schedule_id) throws Exception
	{

		String table0 = "Schedule";
		String table1 = "Periodic";

		SelectQuery sq = new SelectQueryImpl(Table.getTable(table0));	    
		sq.addSelectColumn(Column.getColumn(table0, "*"));	    
		sq.addSelectColumn(Column.getColumn(table1, "*"));	    

	    Criteria c = new Criteria(Column.getColumn(table0, "SCHEDULE_ID"), schedule_id, QueryConstants.EQUAL);
	    sq.setCriteria(c);
	    	    
	    String[] base =
	         {
	            "SCHEDULE_ID"
	         };
	    
	    Join j0 = new Join(table0,table1,base,base,Join.INNER_JOIN);
	    sq.addJoin(j0);
	    
		DataObject periodicDO = DataAccess.get(sq);
		return periodicDO;
	}	

	/**
	 * Loads the stored schedule timing into the form and request first, then the GlobalConfig
	 * settings and notification data.
	 */
	private void getConfiguredScheduleDetails(BackupScheduleForm form, HttpServletRequest request) throws Exception {

		Long sc_id = getScheduleID();
		getPeriodicDetails(form, sc_id, request);
		setGlobalInformation(form, request);
	}

	/**
	 * Copies the BACKUPSCHEDULE rows of GlobalConfig onto the form by PARAMETER name. Rows with
	 * other names are ignored, and when names repeat the last row read wins.
	 */
	private void setGlobalInformation(BackupScheduleForm form, HttpServletRequest request) throws Exception {

		SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("GlobalConfig"));
		Column cnt = Column.getColumn("GlobalConfig", "*");
		sqi.addSelectColumn(cnt);
		Criteria c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"BACKUPSCHEDULE", QueryConstants.EQUAL);
		sqi.setCriteria(c);
		DataObject dObject = DataAccess.get(sqi);
		if (dObject.containsTable("GlobalConfig"))
		{
			Iterator it = dObject.getRows("GlobalConfig");
			String backuptype="BACKUPTYPE";
			String backupdir="BACKUPDIR";
			String status="STATUS";

			while (it.hasNext()) 
			{

				Row userRow = (Row) it.next();
				String param=(String)userRow.get("PARAMETER");
				String value=(String)userRow.get("PARAMVALUE");
				if(backuptype.equals(param))
					form.setBackupType(value);
				else if(backupdir.equals(param))
					form.setBackupLocation(value);
				else if(status.equals(param))
					form.setBackupstatus(value);
			}
		}
		/*system error notification*/
		Criteria cr = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"SystemErrorNotification", QueryConstants.EQUAL);	
		// Fetches every SystemErrorNotification row once. The ESCALATETOID row is then picked out
		// of this in-memory result with a narrowed criteria rather than queried again.
		DataObject globalconfDO = ResourcesUtil.getInstance().getPersistenceRemote().get("GlobalConfig",cr);

		if(!globalconfDO.isEmpty()){

			cr = cr.and(Column.getColumn("GlobalConfig", "PARAMETER"),"ESCALATETOID", QueryConstants.EQUAL);	
			Row result = globalconfDO.getRow("GlobalConfig", cr);
			String escToIDStr = (String)result.get("PARAMVALUE");
			Long escToID = null;
			Vector hash=null;
			String userNameStr = null;
			String escUser = null;
			// An empty or blank ESCALATETOID, or an id with no notify users, leaves userNameStr as
			// an empty string so the page gets an empty name list.
			if(escToIDStr!=null && !"".equals(escToIDStr.trim())){
				escToID = new Long(escToIDStr);
				hash = ServiceDeskUtil.getInstance().getNotifyUsers(escToID);  
				logger.log(Level.FINE," getNotifyUsers "+hash);				
				if(hash.size()>0){					
					escUser = (StringUtil.getInstance()).makeString(hash);		
					logger.log(Level.FINE," escUser "+escUser);	
					// Maps the notify user ids to their FIRST_NAME values in AaaUser and joins
					// them with ", " for display.
					Vector userName=(Vector) DBUtilities.getInstance().getResultVector("AaaUser", null, "USER_ID", "FIRST_NAME", hash);
					userNameStr = (StringUtil.getInstance()).makeSeparatedString(userName,", ");
					logger.log(Level.FINE," userNameStr:"+userNameStr);
				}else{
					userNameStr = "";		
				}
			}else {
				userNameStr = "";
			}
			request.setAttribute("userNameStr", userNameStr);
		}
		/*mail outgoing settings*/
		DataObject daob = ServiceDeskUtil.getInstance().getOutGoingMailAliasesCache();
		// Counts the cached outgoing mail aliases. The page receives only the number, under
		// "size".
		int size = daob.size("OutgoingMailAliases");
		request.setAttribute("size",size);
	}

	/**
	 * Fills hours, minutes, days and start date from the stored Periodic row. It then sets
	 * CurrentDate to today in yyyy-MM-dd for the page whether or not a row was found.
	 */
	private void getPeriodicDetails(BackupScheduleForm ssf, Long sc_id, HttpServletRequest request) throws Exception 
	{

		DataObject periodicDo = getPeriodicDO(sc_id);

		if (!periodicDo.isEmpty()) 
		{

			Row periodicRow = (Row) (periodicDo.getFirstRow("Periodic"));
			Long interval = (Long) periodicRow.get("TIME_PERIOD");
			Date date = (Date) periodicRow.get("START_DATE");
			
			logger.log(Level.INFO, "SSL Date = " + date);
			// A schedule with no START_DATE falls back to the current time, so hours, minutes and
			// start date show now.
			if(date==null){
				date = new Date();
			}
			if (date != null) 
			{
				GregorianCalendar cal = new GregorianCalendar(Locale.US);
				cal.setTime(date);

				ssf.setHours(cal.get(Calendar.HOUR_OF_DAY)+"");
				ssf.setMinutes(cal.get(Calendar.MINUTE)+"");
			}
			if(interval.toString() != null){
				long inter = interval.longValue();
				// TIME_PERIOD is held in hours, and integer division gives whole days: 168 becomes
				// "7" and 36 becomes "1".
				ssf.setDays((inter/24)+"");
				GregorianCalendar cal = new GregorianCalendar(Locale.US);
				cal.setTime(date);
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				logger.log(Level.INFO, "SSL Interval = " + format.format(cal.getTime() ));
				ssf.setBackupStartDate(format.format(cal.getTime()));
				
			}	
		}
		Date date = new Date();
		System.out.println("dateeeeeeeeeee " +date);
					GregorianCalendar cal = new GregorianCalendar(Locale.US);
				cal.setTime(date);
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				request.setAttribute("CurrentDate",format.format(cal.getTime()));
				request.setAttribute("CurrentDate",format.format(cal.getTime()));
	}

	/**
	 * Returns the SCHEDULE_ID of the first Schedule row named BackupSchedule, or null when none
	 * exists.
	 */
	private Long getScheduleID()throws Exception{

		Long sc_id=null;
		Column column=Column.getColumn("Schedule","SCHEDULE_NAME" );
		Criteria cri=new Criteria(column,"BackupSchedule",QueryConstants.EQUAL);
		DataObject dObject=DataAccess.get("Schedule",cri);
		if(dObject.containsTable("Schedule")){

			Iterator it = dObject.getRows("Schedule");
			if(it.hasNext()){
				Row userRow = (Row) it.next();
				sc_id = (Long) userRow.get("SCHEDULE_ID");	
			}
		}

		return sc_id;
	}

	/**
	 * Returns true only when every step completes. Any exception, such as a non-numeric days value
	 * or a start date not in yyyy-MM-dd form, is printed and turned into false.
	 */
	private boolean saveScheduleDetails(String scheduleName, BackupScheduleForm ssf, HttpServletRequest request) throws Exception {

		try
		{
			String status=ssf.getBackupstatus();
			Hashtable hash = new Hashtable(5);
			// Disabling keeps the Schedule rows and only changes the Task_Input status. A later
			// enable deletes those rows before building a fresh schedule.
			if(status!=null&&status.trim().equals("disabled"))
			{
				disableBackupSchedule();
			}
			else
			{
				int days = Integer.parseInt(ssf.getDays());
				int hours = Integer.parseInt(ssf.getHours());
				int minutes = Integer.parseInt(ssf.getMinutes());

				// Only days count toward this check; hours and minutes set the time of day, not
				// the period. For days = 0 the value is 0 and the save fails. For days = 7 it is
				// 10080 minutes.
				long schedule = (days * 24 * 60);
				if(schedule <= 0)
				{
					logger.log(Level.INFO, "Invalid time : " + schedule);
					return false;
				}
				hash.put("schedule_name", scheduleName);
				// The interval is passed in hours, e.g. 7 days gives 168, the same unit
				// setScheduleInterval and getPeriodicDetails divide by 24.
				hash.put("schedule_interval", (new Long(days * 24)));

				GregorianCalendar cal = new GregorianCalendar(Locale.US);
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				// The date string parses to midnight and then takes the chosen hour and minute
				// with seconds cleared. For example, hours "2" and minutes "30" give 02:30:00 on
				// that day.
				cal.setTime(format.parse(ssf.getBackupStartDate()));
				cal.set(Calendar.HOUR_OF_DAY, hours);
				cal.set(Calendar.MINUTE, minutes);
				cal.set(Calendar.SECOND, 0);
				hash.put("START_DATE", new Timestamp(cal.getTime().getTime()));

				if(status!=null&&status.trim().equals("enabled"))
				{
					// Rows named BackupSchedule are removed once the form values are read, before
					// the new schedule is built, so only one schedule by that name is left.
					deleteExistingCalendarSchedules();
				}
				// When status is null or anything other than enabled, the schedule is built
				// without deleting older BackupSchedule rows first.
				CalendarScheduler.HandleBackupScheduling(hash);
			}
			// Runs in both branches, so STATUS is written even when disabling. hash is empty in
			// the disabled branch, and saveGlobalInformation reads START_DATE only when enabled.
			saveGlobalInformation(ssf, hash);
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Finds the Task_Input row joined to the BackupSchedule Schedule row and updates only the
	 * first one found with a new OPERATIONAL_STATUS. With no such row nothing changes.
	 */
	private void disableBackupSchedule() throws Exception
	{
		SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("Task_Input"));
		Column cnt = Column.getColumn("Task_Input", "*");
		sqi.addSelectColumn(cnt);
		String [] base = { "SCHEDULE_ID" };
		Join j0 = new Join("Task_Input", "Schedule", base, base, Join.INNER_JOIN);
		sqi.addJoin(j0);
		Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "BackupSchedule", QueryConstants.EQUAL);
		sqi.setCriteria(c);
		DataObject dObject = DataAccess.get(sqi);
		if (dObject.containsTable("Task_Input"))
		{
			Iterator it = dObject.getRows("Task_Input");
			if (it.hasNext()) 
			{
				Row userRow = (Row) it.next();
				userRow.set("OPERATIONAL_STATUS", new Integer(4));
				dObject.updateRow(userRow);
				ResourcesUtil.getInstance().getPersistenceRemote().update(dObject);
			}
		}
	}

	/**
	 * All changes go into the one DataObject read at the start, so a single update call persists
	 * every added and modified row. errMsg collects a line-broken summary for the system log.
	 */
	private void saveGlobalInformation(BackupScheduleForm bsf, Hashtable hash) throws Exception
	{
		StringBuffer errMsg = new StringBuffer();
		int operation = 2;
		SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("GlobalConfig"));
		Column cnt = Column.getColumn("GlobalConfig", "*");
		sqi.addSelectColumn(cnt);
		Criteria c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"BACKUPSCHEDULE", QueryConstants.EQUAL);
		sqi.setCriteria(c);
		DataObject dObject = DataAccess.get(sqi);
		boolean status=false;
		boolean backupType = false;
		errMsg.append("Backup Scheduling update details<br/>&nbsp;&nbsp;");
		String bkstatus=bsf.getBackupstatus();
		errMsg.append("Status: "+bkstatus);
		// BACKUPDIR and BACKUPTYPE are written only when enabling. A disable save leaves them as
		// they were.
		if(bkstatus!=null&&bkstatus.trim().equals("enabled"))
		{	
			c = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"BACKUPDIR", QueryConstants.EQUAL);
			Row backupdir = dObject.getRow("GlobalConfig", c);
			errMsg.append("<br/>&nbsp;&nbsp;");
			errMsg.append("Repeat Interval: "+bsf.getDays()+" day(S)");			
			errMsg.append("<br/>&nbsp;&nbsp;");
			errMsg.append("Starts On: "+hash.get("START_DATE"));
			if(backupdir!=null)
			{	
				errMsg.append("<br/>&nbsp;&nbsp;");
				errMsg.append("Backup type: "+bsf.getBackupType());				
				// When an existing row is updated and the form location is blank, the parent of
				// the working directory plus "backup" is used: a user.dir of /opt/app/bin gives
				// /opt/app/backup. A newly added row takes the form value as is.
				if(bsf.getBackupLocation()==null||bsf.getBackupLocation().trim().equals(""))
				{
					String location=new File(System.getProperty("user.dir")).getParent()+File.separator+"backup";
					errMsg.append("<br/>&nbsp;&nbsp;");
					errMsg.append("File Location: "+location);
					backupdir.set("PARAMVALUE",location);
				}
				else
				{
					String location=bsf.getBackupLocation();
					backupdir.set("PARAMVALUE",location);
					errMsg.append("<br/>&nbsp;&nbsp;");
					errMsg.append("File Location: "+location);
				}
				dObject.updateRow(backupdir);
			}
			else
			{
				backupdir = new Row("GlobalConfig");
				backupdir.set("CATEGORY", "BACKUPSCHEDULE");
				backupdir.set("PARAMETER", "BACKUPDIR");
				backupdir.set("PARAMVALUE", bsf.getBackupLocation());
				dObject.addRow(backupdir);
				errMsg.append("<br/>&nbsp;&nbsp;");
				errMsg.append("File Location: "+bsf.getBackupLocation());
			}			
			c = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"BACKUPTYPE", QueryConstants.EQUAL);
			Row btype = dObject.getRow("GlobalConfig", c);
			if(btype!=null)
			{
				backupType = true;
				btype.set("PARAMVALUE", bsf.getBackupType());
				dObject.updateRow(btype);
			}
			else
			{
				btype = new Row("GlobalConfig");
				btype.set("CATEGORY", "BACKUPSCHEDULE");
				btype.set("PARAMETER", "BACKUPTYPE");
				btype.set("PARAMVALUE", bsf.getBackupType());
				dObject.addRow(btype);
			}
		}
		// STATUS is updated or added in every case, holding whatever the form sent, including
		// null.
		c = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"STATUS", QueryConstants.EQUAL);
		Row bstatus = dObject.getRow("GlobalConfig", c);
		if(bstatus!=null)
		{
			status= true;
			bstatus.set("PARAMVALUE", bsf.getBackupstatus());
			dObject.updateRow(bstatus);
		}
		else
		{
			bstatus = new Row("GlobalConfig");
			bstatus.set("CATEGORY", "BACKUPSCHEDULE");
			bstatus.set("PARAMETER", "STATUS");
			bstatus.set("PARAMVALUE", bsf.getBackupstatus());
			dObject.addRow(bstatus);
		}
		// The system log entry is written after the update, so it is skipped if the update throws.
		ResourcesUtil.getInstance().getPersistenceRemote().update(dObject);
		ServiceDeskUtil.getInstance().populateSystemLog("Admin","Backup Scheduling",errMsg.toString(),"Not Defined",2,operation);
	}

	/**
	 * Deletes by criteria on Schedule.SCHEDULE_NAME, so every schedule named BackupSchedule is
	 * removed, not just the first.
	 */
	private void deleteExistingCalendarSchedules() throws Exception{
		Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "BackupSchedule", QueryConstants.EQUAL);
		ResourcesUtil.getInstance().getPersistenceRemote().delete(c);
	}

	/**
	 * Returns false only when the lookup, file removal or row deletion throws. The system log
	 * entry is attempted either way and carries the exception text as its cause.
	 */
	private boolean deleteBackup(String backup_ids) {
		boolean isSuccess = true;
		try
		{
			String cause="Not Defined";
			StringBuilder fileNames = new StringBuilder();
			try {
				SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("BackupSchedule"));
				sqi.addSelectColumn(Column.getColumn("BackupSchedule", "*"));
				// Splits the ids into an IN list, e.g. "5,9" becomes {"5","9"}. The same criteria
				// is reused below to delete the rows.
				Criteria c = new Criteria(Column.getColumn("BackupSchedule", "BACKUPID"), backup_ids.split(","),QueryConstants.IN);
				sqi.setCriteria(c);
				DataObject dObject = DataAccess.get(sqi);
				int cnt=0;
				if (dObject.containsTable("BackupSchedule"))
				{

					Iterator it = dObject.getRows("BackupSchedule");
					while (it.hasNext()) 
					{
						String tempFileName;
						Row userRow = (Row) it.next();
						String file_path=(String)userRow.get("BACKUPFILEPATH");
						// Only paths containing backup_ are touched on disk and named in the log.
						// The logged name is the path from that point on.
						int fileStartIndex=file_path.indexOf("backup_");
						if(fileStartIndex!=-1)
						{
							logger.log(Level.INFO, "fileStartIndex   issss  111 "+fileStartIndex +"      "+file_path.length()+"    "+file_path.substring(fileStartIndex, file_path.length()));
							// The first name is added bare and each later one with a leading ", ",
							// giving e.g. "backup_a, backup_b".
							if(cnt<1)
							{
								fileNames.append(file_path.substring(fileStartIndex, file_path.length()));
							}else{
								fileNames.append(", "+file_path.substring(fileStartIndex, file_path.length()));
							}
							logger.log(Level.INFO, "file_path   "+fileNames);						
							File folder = new File(file_path);

							// list() is null when the path is not a directory, and then only the
							// path itself is deleted below. Only plain files directly inside are
							// removed. File.delete removes only empty directories, so a folder
							// that still holds a subdirectory stays.
							if(folder.list()!=null){
								File[] listOfFiles = folder.listFiles(); 
								int len = listOfFiles.length;
								for (int i = 0; i < len; i++) 
								{

									if (listOfFiles[i].isFile()) 
									{
										tempFileName = listOfFiles[i].getName();
										logger.log(Level.INFO, "File " + tempFileName);
										new File(file_path+File.separator+tempFileName).delete();

									}  
								}	
							}

							new File(file_path).delete();
							cnt++;	
						}
					}
					// Removes every matched row, including rows whose path lacked backup_ and
					// whose files were left on disk.
					ResourcesUtil.getInstance().getPersistenceRemote().delete(c);
				}
			}
			catch(Exception e)
			{
				cause=e.toString();
				e.printStackTrace();
				isSuccess = false;
			}	
			
			//added to persists information in system log viewer
			
			String finalFileNameList = fileNames.toString();			
			finalFileNameList = finalFileNameList.substring(0, finalFileNameList.length());
			
			HashMap<String, Object> errMsgMap = new HashMap<String, Object>();
			errMsgMap.put("name",finalFileNameList);
			errMsgMap.put("module","Admin");
			errMsgMap.put("subModule","Backup Scheduling");
			errMsgMap.put("probCause",cause);
			errMsgMap.put("operation",3);
			errMsgMap.put("typeOfInfo",2);
			// A failure while logging is only recorded at INFO and does not change the returned
			// result.
			ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);

		}catch(Exception e) {
			logger.log(Level.INFO, "Exception while adding message for system log viewer "+e);
		}
		return isSuccess;
	}

	/**
	 * Sets NEXTBACKUPTIME and LASTBACKUPTIME, both "-" when nothing is known. Exceptions are
	 * printed, and one thrown before an attribute is set leaves that attribute unset.
	 */
	private void setScheduleGlobalInfo(HttpServletRequest request)
	{
		try
		{
			SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("Task_Input"));
			Column cnt = Column.getColumn("Task_Input", "*");
			sqi.addSelectColumn(cnt);
			String [] base = { "SCHEDULE_ID" };
			Join j0 = new Join("Task_Input", "Schedule", base, base, Join.INNER_JOIN);
			sqi.addJoin(j0);
			Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "BackupSchedule", QueryConstants.EQUAL);
			sqi.setCriteria(c);
			DataObject dObject = DataAccess.get(sqi);
			String nbt="-";
			if (dObject.containsTable("Task_Input"))
			{
				Iterator it = dObject.getRows("Task_Input");
				if (it.hasNext()) 
				{
					Criteria cri = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"BACKUPSCHEDULE", QueryConstants.EQUAL);
					cri=cri.and(Column.getColumn("GlobalConfig", "PARAMETER"),"STATUS", QueryConstants.EQUAL);
					String statusValue = (String)DBUtilities.getInstance().getResultObject("GlobalConfig",cri,"PARAMVALUE");
					Row userRow = (Row) it.next();
					// A disabled STATUS in GlobalConfig wins over any stored SCHEDULE_TIME, so the
					// page shows Disabled rather than a stored time.
					if("disabled".equals(statusValue))
					{
						nbt="Disabled";
					}
					else if(userRow.get("SCHEDULE_TIME")!=null){
						Date date = new Date(((Timestamp)userRow.get("SCHEDULE_TIME")).getTime());
                        // Formats the time for the current user id, passing "N/A" as the fallback
                        // argument.
                        nbt=ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(),Long.valueOf(date.getTime()),"N/A");
					}
					else{
						nbt = "-";
					}
				}

			}
			request.setAttribute("NEXTBACKUPTIME",nbt);
			String lbt="-";

			sqi = new SelectQueryImpl(Table.getTable("BackupSchedule"));
			cnt = Column.getColumn("BackupSchedule", "*");
			sqi.addSelectColumn(cnt);
			// Sorting BACKUPID in descending order puts the highest id first, and only that row is
			// read for the last backup time.
			SortColumn sc = new SortColumn(Column.getColumn("BackupSchedule", "BACKUPID"), false);
			sqi.addSortColumn(sc);

			logger.log(Level.INFO, "QUERY = " + RelationalAPI.getInstance().getSelectSQL(sqi));

			dObject = DataAccess.get(sqi);
			logger.log(Level.INFO, "DATAOBJECT = " + dObject);
			if (dObject.containsTable("BackupSchedule"))
			{

				Iterator it = dObject.getRows("BackupSchedule");
				if (it.hasNext()) 
				{
					Row userRow = (Row) it.next();
					if(userRow.get(3)!=null)
					{
						Long datel=(Long)userRow.get(3);
                        lbt=ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(),datel,"N/A");
					}
				}
			}
			request.setAttribute("LASTBACKUPTIME",lbt);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Builds one ordered map per BackupSchedule row, newest BACKUPDATE first, for the page's
	 * backup table. On an exception the rows gathered so far are returned.
	 */
	private Vector getBackupDetailInfo()
	{
		Vector v = new Vector();
		try
		{
			SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("BackupSchedule"));
			sqi.addSelectColumn(Column.getColumn("BackupSchedule", "*"));
			SortColumn sc = new SortColumn(Column.getColumn("BackupSchedule", "BACKUPDATE"), false);
			sqi.addSortColumn(sc);
			Range range = new Range(1,0);
			sqi.setRange(range);
			DataObject DO = DataAccess.get(sqi); 
			logger.log(Level.INFO, "DO:"+DO);
			if (DO.containsTable("BackupSchedule")) {
				Iterator it1 = DO.getRows("BackupSchedule");
				while (it1.hasNext()) 
				{
					HashMap hash = new LinkedHashMap();
					Row row = (Row) it1.next();
					File file= new File(row.get("BACKUPFILEPATH").toString());
					hash.put("FILE_PATH", file.getCanonicalPath());
					hash.put("FILE_NAME",file.getName());
                    hash.put("CREATED_TIME",ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(),(Long)row.get("BACKUPDATE"),"N/A"));
					// The stored STATUS is shown when the file exists. A missing file whose status
					// was OK shows File Not Found, and any other status is shown unchanged.
					if(file.exists())
						hash.put("STATUS", row.get("STATUS"));
					else if(row.get("STATUS").toString().equals("OK"))
						hash.put("STATUS", "File Not Found");
					else
						hash.put("STATUS", row.get("STATUS").toString());
					hash.put("VERSION", row.get("VERSION"));
					hash.put("BACKUPID", row.get("BACKUPID"));
					v.add(hash);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return v;
	}
	
	/**
	 * Reads BACKUPTYPE by PARAMETER alone, with no CATEGORY filter. When the result holds no
	 * GlobalConfig table, the type defaults to fullbackup.
	 */
	private void setBackupTypeInfo(BackupScheduleForm form) throws Exception 
	{
		SelectQueryImpl sqi = new SelectQueryImpl(new Table("GlobalConfig"));
		sqi.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
		Criteria c = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"BACKUPTYPE", QueryConstants.EQUAL);
		sqi.setCriteria(c);
		
		DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sqi);
		if (dObject.containsTable("GlobalConfig")) 
		{
			Iterator it = dObject.getRows("GlobalConfig");
			if (it.hasNext()) 
			{
				Row backupTypeRow = (Row) it.next();
				String backupTypeValue = (String) backupTypeRow.get("PARAMVALUE");
				form.setBackupType(backupTypeValue);
			}
		}
		else
		{
			String backuptypeValue = "fullbackup";
			form.setBackupType(backuptypeValue);
		}
	}
	
	/**
	 * Divides the stored TIME_PERIOD hours by 24 into whole days. With no Periodic row for
	 * BackupSchedule, the default of 168 hours gives "7".
	 */
	private void setScheduleInterval(BackupScheduleForm form) throws Exception 
	{
		SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("Periodic"));
		sqi.addSelectColumn(Column.getColumn("Periodic", "*"));
		String[] base = {"SCHEDULE_ID"};
		Join j0 = new Join("Periodic", "Schedule", base, base, Join.INNER_JOIN);
		sqi.addJoin(j0);
		Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "BackupSchedule", QueryConstants.EQUAL);
		sqi.setCriteria(c);
		DataObject dObject = DataAccess.get(sqi);
		if (dObject.containsTable("Periodic")) 
		{
			Iterator it = dObject.getRows("Periodic");
			if (it.hasNext()) 
			{
				Row userRow = (Row) it.next();
				Long scheduleInterval = (Long) userRow.get("TIME_PERIOD");
				form.setDays(scheduleInterval/24+"");
			}
		}
		else
		{
			// default interval of one week, in hours
			Long scheduleInterval = new Long (7*24);
			logger.log(Level.INFO, "scheduleInterval:" + scheduleInterval);
			form.setDays(scheduleInterval/24+"");
		}
	}
	
	
}
