/*
 * Serves the admin page for custom schedules as a Struts action. It dispatches on the "action"
 * request parameter to list, save, update, delete, enable, disable, fetch or name-check a
 * schedule. Listing goes through getCustomSchedules, which runs the join built by
 * getCustomSelectQuery over Custom_Schedule, Schedule, Periodic and Task_Input and stores a JSON
 * array in the request attribute DETAILSARRAY. getScheduleDetails reads one schedule into a
 * two-element JSON array, which is both returned for editing and captured before a delete, disable
 * or enable so logErrorMsg can name the schedule in the system log. Enabling and disabling only
 * rewrite Task_Input.OPERATIONAL_STATUS.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.supportcenter.apiv2.util.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.workengine.workflow.ejb.WorkEngineConstants;

import java.io.PrintWriter;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

public class CustomScheduleAction extends Action {

	private static Logger logger = Logger.getLogger(CustomScheduleAction.class
			.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		
		// These two attributes are set before dispatch, so every forward carries them, including
		// the fallback at the end of the method.
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		request.setAttribute("task","customSchedule");
		String action = request.getParameter("action");
		// Each branch matches one exact action value; a missing or unknown value skips them all
		// and falls through to the plain "schedulePage" forward.
		if ("showCustomSchedules".equals(action)) {

			getCustomSchedules(request);

			return (mapping.findForward("schedulePage"));

		} else if ("deleteSchedule".equals(action)) {
			// new Long parses the raw parameter, so a missing or non-numeric scheduleId ends
			// execute with a NumberFormatException before anything is deleted.
			String scheduleId = request.getParameter("scheduleId");
			// Details are read before the delete because the log message needs the schedule name,
			// which cannot be read once the rows are gone.
			JSONArray scheduleDetails=getScheduleDetails(new Long(scheduleId));
			ServiceDeskUtil.getInstance().deleteCustomSchedule(
					new Long(scheduleId));
			
			// Codes 3, 4 and 5 tell logErrorMsg to write a deleted, disabled or enabled message;
			// the schedule name comes from index 1 of the captured details.
			logErrorMsg(scheduleDetails,3,request);
			// The list is rebuilt after the change so the forwarded page shows the remaining
			// schedules.
			getCustomSchedules(request);
			request.setAttribute("errorType", "Success");
			String msg = MessageFormat
			.format(
					ResourcesUtil.getInstance().getResourceBundle(request)
							.getString("scp.admin.rule.delete.success"),
					ResourcesUtil.getInstance().getResourceBundle(request)
							.getString("sdp.admin.custom.schedule"));
			request.setAttribute("operation_success", msg);
			
			return (mapping.findForward("schedulePageList"));
		}

		else if ("editSchedule".equals(action)) {
			String scheduleId = request.getParameter("scheduleId");
			// The edit branch renders no page: the two-element array (radio states, then text
			// fields) is written as the whole plain-text UTF-8 response body.
			JSONArray scheduleDetais = getScheduleDetails(new Long(scheduleId));
			response.setContentType("text/plain");
			response.setCharacterEncoding("UTF-8");
			String value = scheduleDetais.toString();
			PrintWriter out = response.getWriter();
			out.print(value);
			out.close();
			return (mapping.findForward(null));

		} else if ("disableSchedule".equals(action)) {
			String scheduleId = request.getParameter("scheduleId");
			// As with delete, the details are captured first, and the list is reloaded after the
			// status change so the page shows the new Enable or Disable status.
			JSONArray scheduleDetails=getScheduleDetails(new Long(scheduleId));
			disableSchedule(new Long(scheduleId));
			logErrorMsg(scheduleDetails,4,request);
			getCustomSchedules(request);
			return (mapping.findForward("schedulePageList"));
			
		} else if ("enableSchedule".equals(action)) {
			String scheduleId = request.getParameter("scheduleId");
			JSONArray scheduleDetails=getScheduleDetails(new Long(scheduleId));
			enableSchedule(new Long(scheduleId));
			logErrorMsg(scheduleDetails,5,request);
			getCustomSchedules(request);
			return (mapping.findForward("schedulePageList"));
			
		} else if ("checkSchedule".equals(action)) {
			// Parameters are read from the raw query string and decoded as UTF-8
			String[] str = request.getQueryString().split("&");
			// Each query-string pair is matched by prefix and its value decoded. For example,
			// "scheduleName=Nightly%20Sync&scheduleId=12" gives the name "Nightly Sync" and the id
			// "12"; split with limit 2 keeps any "=" inside the value.
			String scheduleName="";
			String value = "false";
			String scheduleId="";
			for(int i=0;i<str.length;i++)
			{
				if(str[i].startsWith("scheduleName"))
				{
					scheduleName=URLDecoder.decode(str[i].split("=", 2)[1] , "UTF-8");
				}
				if(str[i].startsWith("scheduleId"))
				{
					scheduleId=URLDecoder.decode(str[i].split("=", 2)[1] , "UTF-8");
				}
			}
			Criteria scheduleCrit = new Criteria(Column.getColumn("Schedule",
					"SCHEDULE_NAME"), scheduleName,QueryConstants.EQUAL);
			// When an id is sent (editing an existing schedule), that schedule is excluded so
			// keeping its own name is not reported as a clash; with no id every schedule is
			// compared.
			if(!"".equals(scheduleId)) scheduleCrit = scheduleCrit.and(new Criteria(Column.getColumn("Schedule",
																		"SCHEDULE_ID"), scheduleId,QueryConstants.NOT_EQUAL));
			DataObject scheduleDobj = DataAccess.get("Schedule", scheduleCrit);
			if (scheduleDobj != null && !scheduleDobj.isEmpty()) {
				// "true" means another schedule already has this name; the caller gets just that
				// word as the response body.
				value = "true";
			}
			PrintWriter out = response.getWriter();
			out.print(value);
			out.close();
			return (mapping.findForward(null));

		} else if ("saveCustomSchedule".equals(action)) {

			String items = request.getParameter("items");

			// The "items" string is handed over unparsed; its format is whatever addCustomSchedule
			// reads.
			ServiceDeskUtil.getInstance().addCustomSchedule(items);

			getCustomSchedules(request);
			request.setAttribute("errorType", "Success");
			String msg = MessageFormat
					.format(
							ResourcesUtil.getInstance().getResourceBundle(
									request).getString(
									"scp.admin.rule.save.success"),
							ResourcesUtil.getInstance().getResourceBundle(
									request).getString(
									"sdp.admin.custom.schedule"));
			request.setAttribute("operation_success", msg);

			return (mapping.findForward("schedulePageList"));

		} else if ("updateSchedule".equals(action)) {
			String scheduleId = request.getParameter("scheduleId");
			// There is no in-place update: the old schedule is removed by id before the submitted
			// items are added as a schedule.
			ServiceDeskUtil.getInstance()
					.deleteCustomSchedule(new Long(scheduleId));

			String items = request.getParameter("items");

			ServiceDeskUtil.getInstance().addCustomSchedule(items);

			getCustomSchedules(request);
			request.setAttribute("errorType", "Success");
			String msg = MessageFormat
					.format(
							ResourcesUtil.getInstance().getResourceBundle(
									request).getString(
									"scp.admin.rule.update.success"),
							ResourcesUtil.getInstance().getResourceBundle(
									request).getString(
									"sdp.admin.custom.schedule"));
			request.setAttribute("operation_success", msg);

			return (mapping.findForward("schedulePageList"));
		}

		return (mapping.findForward("schedulePage"));
	}

	/**
	 * Inner joins mean a result appears only when the id has rows in all four tables. The result
	 * is [radioButtons, textFields], and callers rely on that order: logErrorMsg reads the name
	 * from index 1.
	 */
	private JSONArray getScheduleDetails(Long scheduleID) throws Exception {

		
		JSONArray scheduleDetails = new JSONArray();
		JSONObject textFields = new JSONObject();
		JSONObject radioButtons = new JSONObject();

		Table tb = new Table("Custom_Schedule");
		SelectQueryImpl sql = new SelectQueryImpl(tb);

		sql.addSelectColumn(new Column("Custom_Schedule", "SCHEDULE_ID"));
		// The alias "exeClass" does not affect the later read, which fetches the row value by the
		// column name EXECUTORCLASS.
		sql.addSelectColumn(new Column("Custom_Schedule", "EXECUTORCLASS",
				"exeClass"));
		sql
				.addSelectColumn(new Column("Custom_Schedule","EXECUTION_TYPE"));

		sql.addSelectColumn(new Column("Schedule", "SCHEDULE_NAME"));
		sql.addSelectColumn(new Column("Schedule", "SCHEDULE_ID"));

		sql.addSelectColumn(new Column("Periodic", "*"));
		sql.addSelectColumn(new Column("Task_Input", "*"));

		com.adventnet.ds.query.Join scheduleJoin = new com.adventnet.ds.query.Join(
				"Custom_Schedule", "Schedule",
				new String[] { "SCHEDULE_ID" },
				new String[] { "SCHEDULE_ID" }, com.adventnet.ds.query.Join.INNER_JOIN);
		sql.addJoin(scheduleJoin);

		com.adventnet.ds.query.Join scheduleJoin2 = new com.adventnet.ds.query.Join(
				"Schedule", "Periodic", new String[] { "SCHEDULE_ID" },
				new String[] { "SCHEDULE_ID" }, com.adventnet.ds.query.Join.INNER_JOIN);
		sql.addJoin(scheduleJoin2);

		com.adventnet.ds.query.Join scheduleJoin3 = new com.adventnet.ds.query.Join(
				"Schedule", "Task_Input", new String[] { "SCHEDULE_ID" },
				new String[] { "SCHEDULE_ID" }, com.adventnet.ds.query.Join.INNER_JOIN);
		sql.addJoin(scheduleJoin3);
		sql.setCriteria(new Criteria(Column.getColumn("Custom_Schedule",
				"SCHEDULE_ID"), scheduleID ,QueryConstants.EQUAL));

		DataObject customObject = ResourcesUtil.getInstance()
				.getPersistenceRemote().get(sql);

		// Each block runs only if its table came back; with no match nothing is put, and both JSON
		// objects stay empty.
		if (customObject.containsTable("Schedule")) {

			Row scheduleRow = customObject.getRow("Schedule");
			String schduleName = (String) scheduleRow.get("SCHEDULE_NAME");
			Long schedule_ID = (Long) scheduleRow.get("SCHEDULE_ID");
			textFields.put("scheduleName", schduleName);
		}

		if (customObject.containsTable("Periodic")) {

			Row perodicRow = customObject.getRow("Periodic");
			
			// TIME_PERIOD is held in hours. 5 stays "5" hours, 48 becomes "2" days, and 36 is not
			// a whole number of days, so it stays "36" hours.
			Long timePeriod = (Long) perodicRow.get("TIME_PERIOD");
			
			// Periods that are whole multiples of a day are shown in days, others in hours
			if(timePeriod < 24){
				textFields.put("scheduleTime", timePeriod.toString());
				textFields.put("unitoftime", "hours");
			}
			else if(timePeriod >= 24 && timePeriod%24 == 0){
				timePeriod= timePeriod/24;
				textFields.put("scheduleTime", timePeriod.toString());
				textFields.put("unitoftime", "days");
			}else
			{   
				textFields.put("scheduleTime", timePeriod.toString());
				textFields.put("unitoftime", "hours");	
			}

			// START_DATE is split into hour of day, minute and a yyyy-MM-dd date so each can fill
			// its own form field. The calendar and the formatter both use the JVM default time
			// zone.
			Date date = (Date) perodicRow.get("START_DATE");
			if (date != null) {
				GregorianCalendar cal = new GregorianCalendar(Locale.US);
				cal.setTime(date);
				textFields.put("Hours", cal.get(Calendar.HOUR_OF_DAY));
				textFields.put("Minutes", cal.get(Calendar.MINUTE));
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				textFields.put("scheduleDate", format.format(cal.getTime()));
			}

		}

		if (customObject.containsTable("Custom_Schedule")) {

			Row customScheduleRow = customObject.getRow("Custom_Schedule");
			
			String executorClass = (String) customScheduleRow
					.get("EXECUTORCLASS");
			
			String executionType = (String) customScheduleRow
			.get("EXECUTION_TYPE");
			
			
			textFields.put("executorClass", executorClass);
			// Only the values "script" and "class" select a radio key; any other execution type
			// leaves both unset.
			if("script".equals(executionType))
			{
		      radioButtons.put("exeScript", "exeScript");
			}
			else if("class".equals(executionType))
			{
		      radioButtons.put("exeClass", "exeClass");
			}	
		}

		if (customObject.containsTable("Task_Input")) {
			Row taskRow = customObject.getRow("Task_Input");
			String isEnabled = "Disable";
			Integer enable = WorkEngineConstants.ENABLE;
			Integer adminStatus = (Integer) taskRow.get("OPERATIONAL_STATUS");
			// The row counts as enabled only when OPERATIONAL_STATUS equals the ENABLE constant;
			// any other value, including null, sets the disable radio.
			if (enable.equals(adminStatus)) {
				radioButtons.put("scheduleEnable", "scheduleEnable");
			}
			else
			{
				radioButtons.put("scheduleDisable", "scheduleDisable");
			}
		}

		scheduleDetails.put(radioButtons);
		scheduleDetails.put(textFields);
		
		return scheduleDetails;
	}

	private void disableSchedule(Long scheduleID) throws Exception {
		// Every Task_Input row with this SCHEDULE_ID gets the DISABLE status, which is the value
		// both readers in this class compare against ENABLE.
		Criteria criteria = new Criteria(Column.getColumn("Task_Input",
				"SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);
		Integer disable = WorkEngineConstants.DISABLE;
		DBUtilities.getInstance().updateColumnStatus("Task_Input",
				"OPERATIONAL_STATUS", disable, criteria);
	}

	private void enableSchedule(Long scheduleID) throws Exception {

		// This mirrors disableSchedule but writes the ENABLE constant, which is what makes the
		// listing show "Enable" and the edit form check scheduleEnable.
		Criteria criteria = new Criteria(Column.getColumn("Task_Input",
				"SCHEDULE_ID"), scheduleID,QueryConstants.EQUAL);
		Integer enable = WorkEngineConstants.ENABLE;
		DBUtilities.getInstance().updateColumnStatus("Task_Input",
				"OPERATIONAL_STATUS", enable, criteria);
	}

	/**
	 * One query fetches every listed schedule. For each Schedule row, the matching Periodic,
	 * Custom_Schedule and Task_Input rows are looked up by SCHEDULE_ID in the same DataObject, and
	 * times are formatted for the logged-in user.
	 */
	private void getCustomSchedules(HttpServletRequest request) throws Exception
	{
		Long loggedInuserID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
		
		SelectQueryImpl sql1 = getCustomSelectQuery();
		
		DataObject customObject = ResourcesUtil.getInstance()
				.getPersistenceRemote().get(sql1);

		JSONArray detailsArray = new JSONArray();

		Iterator iter = customObject.getRows("Schedule");

		while (iter.hasNext()) {

			JSONObject scheduleDetails = new JSONObject();

			Row scheduleRow = (Row) iter.next();

			String schduleName = (String) scheduleRow.get("SCHEDULE_NAME");
			Long schedule_ID = (Long) scheduleRow.get("SCHEDULE_ID");
			
			scheduleDetails.put("SCHEDULE_ID", schedule_ID.toString());

			scheduleDetails.put("SCHEDULE_NAME", schduleName);

			// Because the query uses inner joins, each Schedule row in the result arrived with
			// matching Periodic, Custom_Schedule and Task_Input rows, so these lookups have a row
			// to find.
			Row perodicRow = customObject.getRow("Periodic",
					new Criteria(Column.getColumn("Periodic","SCHEDULE_ID"),
							schedule_ID ,QueryConstants.EQUAL));

			String unitOfTime = (String) perodicRow.get("UNIT_OF_TIME");
			Long timePeriod = (Long) perodicRow.get("TIME_PERIOD");
		    // The label is derived from the period in hours. 1 gives the singular hour label, 24
		    // gives 1 with the singular day label, 48 gives 2 with the plural day label, and 30
		    // keeps 30 with the scanonce hour label. Values from 2 to 23 keep the stored
		    // UNIT_OF_TIME.
		    if(timePeriod == 1)
		    {
			    unitOfTime = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.reports.customReport.hour");	
		    }else if(timePeriod >= 24){
			  Long days = timePeriod%24;
			  if(days == 0){
				  timePeriod = timePeriod/24;
				  if(timePeriod == 1)
					  unitOfTime = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.reports.customReport.day");
				  else
					  unitOfTime = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contract.printView.day");
			  }
			  else{
				  unitOfTime = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.auditsettings.scanonce.hour");
			  }
		    }
            // A stored raw "Hours" is swapped for the localized hour label, which covers periods
            // from 2 to 23 that skipped the branches above.
            if("Hours".equals(unitOfTime)) unitOfTime = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.auditsettings.scanonce.hour");
			scheduleDetails.put("UNIT_OF_TIME", unitOfTime);

			scheduleDetails.put("TIME_PERIOD", timePeriod.toString());

			Row customScheduleRow = customObject.getRow("Custom_Schedule",
					new Criteria(Column.getColumn("Custom_Schedule","SCHEDULE_ID"),
							schedule_ID ,QueryConstants.EQUAL));

			String executionType = (String) customScheduleRow.get("EXECUTION_TYPE");
			
			String executionMesg = (String) customScheduleRow.get("DESCRIPTION");
			
			// A null or empty description is shown as "-" so the column is never blank.
			if(executionMesg == null || "".equals(executionMesg))
			{
				executionMesg = "-";
			}

			scheduleDetails.put("EXECUTION_TYPE", executionType);
			
			scheduleDetails.put("EXECUTION_MESG", executionMesg);

			

			Row taskRow = customObject.getRow("Task_Input",
					new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"),
							schedule_ID ,QueryConstants.EQUAL));

			// These three Task_Input timestamps become the next-run, last-start and last-finish
			// columns; each stays "-" when the timestamp is null.
			Timestamp nextScheduleTime = (Timestamp) taskRow.get("SCHEDULE_TIME");
			Timestamp preScheduleStartTime = (Timestamp) taskRow
					.get("EXECUTION_START_TIME");
			Timestamp preScheduleEndTime = (Timestamp) taskRow
					.get("EXECUTION_FINISH_TIME");
			
			String isEnabled = "Disable";
			Integer enable = WorkEngineConstants.ENABLE;
			Integer adminStatus = (Integer) taskRow.get("OPERATIONAL_STATUS");
			if (enable.equals(adminStatus)) {
				isEnabled = "Enable";
			}
			
			scheduleDetails.put("STATUS", isEnabled);

			String next_ScheduleTime = "-";
			String prev_StartTime = "-";
			String prev_EndTime = "-";
				
			 if (nextScheduleTime != null){
			        long timeInMilliSeconds = nextScheduleTime.getTime();
			        // The timestamp is passed as epoch milliseconds together with the user id so
			        // the formatting follows that user's settings.
			        next_ScheduleTime = ServiceDeskUtil.getTimeAsString(loggedInuserID, Long.valueOf(timeInMilliSeconds) , "-");
			  }
            scheduleDetails.put("NEXT_SCHEDULE_TIME", next_ScheduleTime);

            if (preScheduleStartTime != null){
		        long timeInMilliSeconds = preScheduleStartTime.getTime();
		        prev_StartTime = ServiceDeskUtil.getTimeAsString(loggedInuserID, Long.valueOf(timeInMilliSeconds) , "-");
		    }
            scheduleDetails.put("PREV_START_TIME", prev_StartTime);
            
            if (preScheduleEndTime != null){
		        long timeInMilliSeconds = preScheduleEndTime.getTime();
		        prev_EndTime = ServiceDeskUtil.getTimeAsString(loggedInuserID, Long.valueOf(timeInMilliSeconds) , "-");
		    }
            scheduleDetails.put("PREV_END_TIME", prev_EndTime);


			detailsArray.put(scheduleDetails);

		}
		// The whole list goes into one request attribute for the forwarded view to render; with no
		// schedules it is an empty array.
		request.setAttribute("DETAILSARRAY", detailsArray);
		
	}
	/**
	 * The joins have the same shape as in getScheduleDetails but with no id filter. The
	 * ISSCPDEFAULT = false criterion leaves the default schedules out of the admin list.
	 */
	private SelectQueryImpl getCustomSelectQuery() throws Exception
	{
		Table tb = new Table("Custom_Schedule");
		SelectQueryImpl sql = new SelectQueryImpl(tb);

		sql.addSelectColumn(new Column("Schedule", "SCHEDULE_NAME"));
		sql.addSelectColumn(new Column("Schedule", "SCHEDULE_ID"));
		sql.addSelectColumn(new Column("Custom_Schedule", "SCHEDULE_ID"));


		sql.addSelectColumn(new Column("Periodic", "*"));
		sql.addSelectColumn(new Column("Task_Input", "*"));
		sql.addSelectColumn(new Column("Custom_Schedule", "EXECUTION_TYPE"));
		sql.addSelectColumn(new Column("Custom_Schedule", "DESCRIPTION"));
				
		
		com.adventnet.ds.query.Join scheduleJoin = new com.adventnet.ds.query.Join(
				"Custom_Schedule", "Schedule",
				new String[] { "SCHEDULE_ID" },
				new String[] { "SCHEDULE_ID" }, com.adventnet.ds.query.Join.INNER_JOIN);
		sql.addJoin(scheduleJoin);

		com.adventnet.ds.query.Join scheduleJoin2 = new com.adventnet.ds.query.Join(
				"Schedule", "Periodic", new String[] { "SCHEDULE_ID" },
				new String[] { "SCHEDULE_ID" }, com.adventnet.ds.query.Join.INNER_JOIN);
		sql.addJoin(scheduleJoin2);

		com.adventnet.ds.query.Join scheduleJoin1 = new com.adventnet.ds.query.Join(
				"Schedule", "Task_Input", new String[] { "SCHEDULE_ID" },
				new String[] { "SCHEDULE_ID" }, com.adventnet.ds.query.Join.INNER_JOIN);
		sql.addJoin(scheduleJoin1);

		Criteria crit = new Criteria(Column.getColumn("Custom_Schedule","ISSCPDEFAULT"),false,QueryConstants.EQUAL);
		sql.setCriteria(crit);
		
		return sql;
	}
	
	/**
	 * Codes 3, 4 and 5 write a one-line message from the scheduleName field at index 1. Codes 1
	 * and 2 build a multi-line added or updated message from upper-case keys (SCHEDULE_NAME,
	 * SCHEDULE_STATUS, MINUTES and the like) expected at index 0.
	 */
	private void logErrorMsg(JSONArray scheduleDetails,int action,	HttpServletRequest request) throws Exception {
		  SDResourceBundle rBundle = new SDResourceBundle(request);
		if(action >= 3)
		{
			JSONObject schduleObj = (JSONObject) scheduleDetails.get(1);
			// The ternary maps 3 to "deleted", 4 to "disabled" and any other code of 3 or more to
			// "enabled". The name is HTML-escaped because the message embeds <b> markup.
			String errMsg = "Custom schedule with name: <b>" + StringUtil.escapeHtml(schduleObj.getString("scheduleName"))+"</b> "+(action == 3 ? "deleted" : action == 4 ? "disabled" : "enabled")+" successfully";
			
			// The action code is passed through to the system log along with the fixed category
			// strings.
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Custom Schedule", errMsg, "Not Defined", 2, action);
		}
		else{
			JSONObject schduleObj = (JSONObject) scheduleDetails.get(0);
			 StringBuilder errMsg=new StringBuilder();
			
			if(action == 1)
			{
				errMsg.append("Custom schdule added with below details:");
			}
			else if(action == 2)
			{
				
				errMsg.append("Custom schdule updated with below details:");
			}

			// Each detail line starts with a <br/> and two non-breaking spaces so it shows
			// indented in the HTML log.
			String space = "&nbsp;&nbsp;";
			errMsg.append("<br/>"+ space + rBundle.getString("sdp.reports.customReport.schedulename")
					+ ": " + StringUtil.escapeHtml(schduleObj.getString("SCHEDULE_NAME")));
			errMsg.append("<br/>" + space + rBundle.getString("sdp.admin.backup.file.status")
					+ ": " + schduleObj.getString("SCHEDULE_STATUS"));
			errMsg.append("<br/>" + space + rBundle.getString("sdp.admin.custom.executiontype")
							+ ": " + schduleObj.getString("EXECUTION_TYPE"));
			errMsg.append("<br/>" + space + rBundle.getString("sdp.admin.custom.executor") + ": "
							+ schduleObj.getString("EXECUTOR_CLASS"));
			// Minutes are padded to two digits, so MINUTES "5" with HOURS "9" reads "9 : 05" after
			// the date and the localized "at" label.
			String minutes = schduleObj.getString("MINUTES");
			if(minutes != null && minutes.length() < 2){
				minutes = "0".concat(minutes);
			}
			String scheduleDate = schduleObj.getString("SCHEDULE_DATE") + " "+ rBundle.getString("sdp.admin.csv.import.at") + " " + schduleObj.getString("HOURS") + " : " + minutes;
			errMsg.append("<br/>" + space + rBundle.getString("sdp.admin.custom.startdateandtime")
							+ ": " + scheduleDate);

			// The repeat line joins TIME_PERIOD and UNIT_OF_TIME as given, for example "2 days";
			// no unit conversion happens here.
			errMsg.append("<br/>" + space+ rBundle.getString("sdp.admin.backup.settings.repeat") + " "
							+ schduleObj.getString("TIME_PERIOD") + " "+ schduleObj.getString("UNIT_OF_TIME"));
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Custom Schedule", errMsg.toString(), "Not Defined", 2, action);
            
		}
		
	}
}
