/*
 * Handles the admin page that views and saves a department's operating hours: one common start and
 * end time in the HoursOfOperation table and one row per weekday in DaysOfOperation. Viewing reads
 * both tables for the department and publishes them as a mainJson request attribute. Saving parses
 * the posted items JSON into nested maps, inserts or updates both tables, then reloads the same
 * JSON so the page shows what is stored. The department is the SCP default-config department when
 * the SCPConfigDept flag is exactly "true", and otherwise the request's own department. Each save
 * attempt that gets past parsing and department lookup also writes an HTML summary to the system
 * log.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.supportcenter.apiv2.util.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

public class OperHoursDefAction extends Action{

	private static Logger logger = Logger.getLogger(OperHoursDefAction.class.getName());
	/**
	 * Singleton helper fetched once per action instance and used for department lookup and the
	 * system log.
	 */
	private ServiceDeskUtil sdUtil = null;

	public OperHoursDefAction() throws Exception {
		this.sdUtil = ServiceDeskUtil.getInstance();
	}

	/**
	 * Routes on the action parameter: save_oper saves and forwards to operHours. showOphours and
	 * any other value, including a missing one, only load the stored data and forward to
	 * operHoursPage. A load failure is logged and shown as a failure message rather than thrown,
	 * so the page still renders without mainJson.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		logger.log(Level.INFO,"Inside OperHoursDefAction ......... ");
		request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		String action = request.getParameter("action");
		String scpConfigDept = request.getParameter("SCPConfigDept");
		// Only the exact string "true" selects the default-config task name; any other value or a
		// missing parameter selects the plain one.
		if("true".equals(scpConfigDept)) {
			request.setAttribute("task", "ophours_defaultconfig");
		} else {
			request.setAttribute("task", "ophours");
		}
		logger.log(Level.INFO,"Action is "+action);

		if(("showOphours").equals(action)) {
			try {
				Long departmentID = null;
				if("true".equals(scpConfigDept)) { //default config
					departmentID = sdUtil.getSCPConfigDeptID(request);
					// Marks the request as default-config mode for the view.
					request.setAttribute("SCPConfigDept","SCPConfigDept");
				} else {
					departmentID = sdUtil.getDepartmentID(request);
				} 
				setOperHours(request,departmentID);
			} catch(Exception e) {
				ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.operatinghours.fetch.failure.defaulterror"),true);
				logger.log(Level.SEVERE,"Exception while fetching the Working Days and Operating Hours :",e);
			}
			return mapping.findForward("operHoursPage");
		} else if(("save_oper").equals(action)) {
			addOperHours(request);
			return mapping.findForward("operHours");
		} else {
			try {
				Long departmentID = null;
				if("true".equals(scpConfigDept)) { //default config
					departmentID = ServiceDeskUtil.getInstance().getSCPConfigDeptID(request);
					request.setAttribute("SCPConfigDept","SCPConfigDept");
				} else {
					departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
				}
				setOperHours(request,departmentID);
			} catch(Exception e) {
				ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.operatinghours.fetch.failure.defaulterror"),true);
				logger.log(Level.SEVERE,"Exception while fetching the Working Days and Operating Hours :",e);
			}
			return mapping.findForward("operHoursPage");
		}
	}

	/**
	 * Parses the posted items parameter, shaped as {"details":[{...}],"days":[{...},...]}, into a
	 * map holding detailsMap and daysMap. Other keys are ignored, and a missing key leaves its map
	 * empty, so callers always find both entries. Only the first element of the details array is
	 * read.
	 */
	private HashMap getJsonMap(HttpServletRequest request) throws Exception{
		HashMap jsonMap = new HashMap();
		String jsonString = request.getParameter("items");
		JSONObject jsonObject = new JSONObject(jsonString);
		Iterator i1 = jsonObject.keys();
		HashMap detailsMap = new HashMap();
		HashMap daysMap = new HashMap();
		while (i1.hasNext()){
			String catId = (String)i1.next();
			JSONArray jsonArr = jsonObject.getJSONArray(catId);
			if("details".equals(catId)){
				JSONObject json = (JSONObject) jsonArr.get(0);
				detailsMap = getDetailsMap(json);
			}else if("days".equals(catId)){
				daysMap = getDaysMap(jsonArr);
			}
		}
		jsonMap.put("detailsMap", detailsMap);
		jsonMap.put("daysMap", daysMap);
		return jsonMap;
	}

	/**
	 * Copies the common-time fields as strings. is24Hrs and scpConfigDept are optional, but the
	 * four common hour and minute fields are required, since JSONObject.getString throws a
	 * JSONException when a key is absent.
	 */
	private HashMap<String,String> getDetailsMap(JSONObject json) throws Exception{
		HashMap<String,String> detailsMap = new HashMap<String, String>();
		if(json.has("is24Hrs")){
			detailsMap.put("is24Hrs", json.getString("is24Hrs"));
		}
		if(json.has("scpConfigDept")){
			detailsMap.put("scpConfigDept", json.getString("scpConfigDept"));
		}
		detailsMap.put("commonstartHours",json.getString("commonstartHours"));
		detailsMap.put("commonstartMinutes",json.getString("commonstartMinutes"));
		detailsMap.put("commonendHours",json.getString("commonendHours"));
		detailsMap.put("commonendMinutes",json.getString("commonendMinutes"));
		return detailsMap;
	}

	/**
	 * Maps each entry's day value, such as "MONDAY", to its six settings. All seven fields are
	 * required in every entry, and if two entries share a day the later one wins.
	 */
	private HashMap getDaysMap(JSONArray jsonArr) throws Exception{
		HashMap daysMap = new HashMap();
		HashMap dayMap = null;
		JSONObject json = null;
		for(int i =0; i<jsonArr.length();i++){
			dayMap = new HashMap();
			json = (JSONObject) jsonArr.get(i);
			dayMap.put("isWorking",json.getString("isWorking"));
			dayMap.put("customTime",json.getString("customTime"));
			dayMap.put("startHours",json.getString("startHours"));
			dayMap.put("startMinutes",json.getString("startMinutes"));
			dayMap.put("endHours",json.getString("endHours"));
			dayMap.put("endMinutes",json.getString("endMinutes"));
			daysMap.put(json.getString("day"), dayMap);
		}
		return daysMap;
	}

	/**
	 * Sets WEEKDAY, ISWORKING, STARTTIME and ENDTIME on the given row from that day's submitted
	 * settings and returns the same row. Non-working days store 00:00:00 for both times. A working
	 * day uses its own times, so startHours "09" and startMinutes "30" give "09:30:00". The
	 * exception is a day whose customTime is not "true" while the 24-hour flag is "on": it spans
	 * 00:00:00 to 23:59:59. The day must be present in daysMap, otherwise reading its settings
	 * throws.
	 */
	private Row insertDaysRow(String day, Row r, HashMap daysMap, String is24Hrs){
		String starTime = "00:00:00";
		String endTime = "00:00:00";
		HashMap dayMap = (HashMap) daysMap.get(day);
		// Boolean.parseBoolean treats anything other than a case-insensitive "true", including
		// null, as false.
		boolean isWorking = Boolean.parseBoolean((String) dayMap.get("isWorking"));
		if(isWorking){
			starTime = (String) dayMap.get("startHours")+":"+(String)dayMap.get("startMinutes")+":"+"00";
			endTime = (String) dayMap.get("endHours")+":"+(String)dayMap.get("endMinutes")+":"+"00";
			boolean customTime = Boolean.parseBoolean((String)dayMap.get("customTime"));
			if(!customTime){
				if("on".equals(is24Hrs)){
					starTime = "00:00:00";
					endTime = "23:59:59";
				}
			}
		}
		r.set("WEEKDAY", day);
		r.set("ISWORKING", isWorking);
		r.set("STARTTIME", starTime);
		r.set("ENDTIME", endTime);
		return r;
	}

	/**
	 * Saves in order: resolve the department, write the single HoursOfOperation row, write the
	 * seven DaysOfOperation rows, then reload the stored values for the page and write the system
	 * log. errMsg collects an HTML summary with #@ markers, and errorType and cause record the
	 * outcome. Errors in the persistence steps are caught here and become a rollback plus a
	 * failure message. Errors from parsing items or looking up the department propagate out of
	 * execute.
	 */
	private void addOperHours(HttpServletRequest request) throws Exception
	{
		String errSubModule = "Operational Hours";
		String moduleOfMsg = "";
		String errorType = "Success";
		HashMap jsonMap = getJsonMap(request);
		HashMap detailsMap = (HashMap) jsonMap.get("detailsMap");
		logger.log(Level.INFO,"detailsMap ::: "+detailsMap);
		String is24Hrs = (String) detailsMap.get("is24Hrs");
		String scpConfigDept = (String) detailsMap.get("scpConfigDept");
		StringBuffer errMsg = new StringBuffer();
		// event type and operation codes for the system log
		int typeInfo = 1;
		int operation = 1;
		String cause = "Not Defined";
		Long departmentID = null;
		if("true".equals(scpConfigDept)) { //default config
			departmentID = sdUtil.getSCPConfigDeptID(request);
			request.setAttribute("SCPConfigDept","SCPConfigDept");
			errSubModule = "Global Operational Hours";
			moduleOfMsg = "Global ";
		} else {
			departmentID = sdUtil.getDepartmentID(request);
		}
		errMsg.append(errSubModule+" update information:<br/><br/>#@");
		// With no department nothing is written; the failure is still recorded, and the reload
		// below runs with a null department.
		if(departmentID != null) {		
			try  {
				// Times are joined as HH:MM:00 from the submitted strings, so "08" and "45" give
				// "08:45:00". The 24-hour flag overrides both with the full-day range.
				String commonStartTime = (String) detailsMap.get("commonstartHours")+":"+(String)detailsMap.get("commonstartMinutes")+":"+"00";
				String commonendTime = (String) detailsMap.get("commonendHours")+":"+(String)detailsMap.get("commonendMinutes")+":"+"00";
				if("on".equals(is24Hrs)){
					commonStartTime = "00:00:00";
					commonendTime = "23:59:59";
					errMsg.append("Round the clock (24 hours)");
				}else{
					errMsg.append("Specific working hours - <b>"+StringUtil.escapeHtml(commonStartTime)+" - "+StringUtil.escapeHtml(commonendTime)+"</b>");
				}
				Criteria hrsCriteria = new Criteria (new Column("HoursOfOperation","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
				DataObject hrsDO = ResourcesUtil.getInstance().getPersistenceRemote().get("HoursOfOperation",hrsCriteria);
				// Updates the first existing hours row for the department, or adds a new one when
				// there is none.
				if(!hrsDO.isEmpty()) {
					Row r = hrsDO.getFirstRow("HoursOfOperation");
					r.set("STARTTIME", commonStartTime);
					r.set("ENDTIME", commonendTime);
					hrsDO.updateRow(r);
					ResourcesUtil.getInstance().getPersistenceRemote().update(hrsDO);
				} else {
					Row r = new Row("HoursOfOperation");
					r.set("DEPARTMENTID",departmentID);
					r.set("STARTTIME", commonStartTime);
					r.set("ENDTIME", commonendTime);
					hrsDO.addRow(r);
					ResourcesUtil.getInstance().getPersistenceRemote().add(hrsDO);
				}
				// typeInfo reaches 2 only if the hours row was written without an exception.
				typeInfo = 2;
				HashMap daysMap = (HashMap) jsonMap.get("daysMap");
				logger.log(Level.INFO,"daysMap ::: "+daysMap);
				String[] days = {"SUNDAY","MONDAY","TUESDAY","WEDNESDAY","THURSDAY","FRIDAY","SATURDAY"};
				Criteria daysCriteria = new Criteria(new Column("DaysOfOperation","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
				DataObject workingDaysDO = ResourcesUtil.getInstance().getPersistenceRemote().get("DaysOfOperation",daysCriteria);
				// When the department already has day rows, each weekday's row is updated, or
				// added if absent, and the whole DataObject is saved with update. Otherwise all
				// seven rows are created and saved with add.
				if( !workingDaysDO.isEmpty() ) {
					errMsg.append("<br/><br/> Working days information:");
					for(int i =0;i<7;i++){
						String day = days[i];
						// The summary walks the days shifted by one, so it lists MONDAY through
						// SATURDAY and then SUNDAY; for example, i = 6 gives day SATURDAY and
						// nextDay SUNDAY. The row being written is always days[i], and nextDay's
						// settings feed only the summary text.
						String nextDay = days[(i+1)%7];
						HashMap dayMap = (HashMap) daysMap.get(nextDay);
						boolean isWorking = Boolean.parseBoolean((String)dayMap.get("isWorking"));
						String isWorkingStr = "No";
						if(isWorking){
							isWorkingStr = "Yes";
						}
						errMsg.append("<br/>#@"+nextDay+" - "+isWorkingStr);
						Row r;
						Criteria dayCrit = new Criteria (new Column("DaysOfOperation","WEEKDAY"),day,QueryConstants.EQUAL);
						// Looks up this weekday's row among the rows already fetched for the
						// department, without another query.
						r = workingDaysDO.getRow("DaysOfOperation",dayCrit);
						if( r != null ) {
							r.set("DEPARTMENTID",departmentID);
							r = insertDaysRow(day, r, daysMap, is24Hrs);
							workingDaysDO.updateRow(r);
						} else {
							r = new Row("DaysOfOperation");
							r.set("DEPARTMENTID",departmentID);
							r = insertDaysRow(day,r,daysMap,is24Hrs);
							workingDaysDO.addRow(r);
						}
					}
					ResourcesUtil.getInstance().getPersistenceRemote().update(workingDaysDO);
					// operation becomes 2 only on this update path.
					operation = 2;
				} else {
					for(int i=0; i<7; i++){
						String day = days[i];
						Row r = new Row("DaysOfOperation");
						r.set("DEPARTMENTID",departmentID);
						r = insertDaysRow(day,r,daysMap,is24Hrs);
						workingDaysDO.addRow(r);
					}
					ResourcesUtil.getInstance().getPersistenceRemote().add(workingDaysDO);
				}
				ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.operatinghours.save.success"));

			} catch (ServiceDeskException sde) {
				ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Operational Hours");
				Hashtable<String, String>ht = new Hashtable<String,String>();
				ht.put("Default_Message",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.operatinghours.save.failure.defaulterror"));
				AdminUtil.handleException(sde.getErrorCode(),request,ht);
				logger.log(Level.SEVERE,"Exception while saving the Operational Hours.",sde);
				errorType = "Exception";
				cause = sde.toString();
			} catch (DataAccessException dae) {
				ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Operational Hours");
				Hashtable<String, String>ht = new Hashtable<String,String>();
				ht.put("Default_Message",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.operatinghours.save.failure.defaulterror"));
				AdminUtil.handleException(dae.getErrorCode(),request,ht);
				logger.log(Level.SEVERE,"Exception while saving the operational hours ",dae);
				errorType = "Exception";
				cause = dae.toString();
			} catch (Exception e) {
				ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Operational Hours");
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.operatinghours.save.failure.defaulterror"), true);
				logger.log(Level.SEVERE," Exception while saving the operational hours : ", e);
				errorType = "Exception";
				cause = e.toString();
			}
		} else {
			ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.operationalhours.failure.department.empty"), true);
			logger.log(Level.SEVERE, " Department was not set for the user hence the operational hours was not saved. ");
			errorType = "Exception";
			cause = "Department was not set for the user hence the operational hours was not saved";
		}
		// The stored values are reloaded after both success and failure, so the form shows what is
		// actually persisted. editOperatingHours is set only if that reload does not throw.
		request.setAttribute("errorType",errorType);
		try {
			setOperHours(request,departmentID);
			request.setAttribute("editOperatingHours","true");
		} catch(Exception e) {
			ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.operatinghours.fetch.failure.defaulterror"),true);
			logger.log(Level.SEVERE,"Exception while fetching the Working Days and Operating Hours :",e);
		}
		// Written on every path that reaches this point, including the no-department one.
		sdUtil.populateSystemLog("Admin",errSubModule, errMsg.toString(), cause, typeInfo,operation);
	}

	/**
	 * Reads both tables for the department and builds mainJson only when each has at least one
	 * row. If either is empty, no mainJson attribute is set.
	 */
	private void setOperHours(HttpServletRequest request,Long departmentID) throws Exception {
		Criteria hrsCriteria = new Criteria (new Column("HoursOfOperation","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
		DataObject hrsDO = ResourcesUtil.getInstance().getPersistenceRemote().get("HoursOfOperation",hrsCriteria);

		Criteria daysCriteria = new Criteria (new Column("DaysOfOperation","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
		DataObject workingDaysDO = ResourcesUtil.getInstance().getPersistenceRemote().get("DaysOfOperation",daysCriteria);

		if( (!workingDaysDO.isEmpty()) && (!hrsDO.isEmpty()) )
		{
			logger.log(Level.FINEST, "Either workingDays or workingHours is not empty. The workingDays DO  is {1}", new Object[]{workingDaysDO});
			setWorkingDays(hrsDO,workingDaysDO,request);
		}
	}

	/**
	 * Rebuilds the JSON shape that getJsonMap parses: a details array with one object holding the
	 * common hours, minutes and is24Hrs, and a days array with one object per stored weekday row.
	 * Stored times are HH:MM:SS strings split on colons, keeping hours and minutes and dropping
	 * seconds.
	 */
	private void setWorkingDays(DataObject hrsDO,DataObject workingDaysDO,HttpServletRequest request) throws Exception {
		JSONObject mainJson = new JSONObject();
		JSONArray daysArrray = new JSONArray();
		new SDResourceBundle(request);
		int fullHrsDayCount = 0;
		String is24Hrs = "off";
		String commonStarTime = null;
		String commonEndTime = null;
		if( hrsDO.containsTable("HoursOfOperation") ) {
			JSONArray detailsArray = new JSONArray();
			JSONObject detailsJson = new JSONObject();
			Row r = hrsDO.getFirstRow("HoursOfOperation");
			commonStarTime = (String) r.get("STARTTIME");
			commonEndTime = (String)r.get("ENDTIME");
			if( (commonStarTime != null) && (commonEndTime != null) ) {
				// Only the exact range 00:00:00 to 23:59:59 counts as 24 hours, which matches what
				// the save path stores when is24Hrs is on.
				if( ("00:00:00").equals(commonStarTime) && ("23:59:59").equals(commonEndTime) ) {
					is24Hrs = "on";
				}
				String[] operStartTime = commonStarTime.split(":");
				detailsJson.put("commonstartHours",operStartTime[0]);
				detailsJson.put("commonstartMinutes",operStartTime[1]);
				String[] operEndTime = commonEndTime.split(":");
				detailsJson.put("commonendHours",operEndTime[0]);
				detailsJson.put("commonendMinutes",operEndTime[1]);
			}

			detailsJson.put("is24Hrs",is24Hrs);
			detailsArray.put(detailsJson);
			mainJson.put("details",detailsArray);
		}
		if( workingDaysDO.containsTable("DaysOfOperation") ) {
			String[] days = {"SUNDAY","MONDAY","TUESDAY","WEDNESDAY","THURSDAY","FRIDAY","SATURDAY"};//Days of the week
			String endTimeMins = "00";
			String endTimeHrs = "00";
			String startTimeMins = "00";
			String startTimeHrs = "00";
			// Days come out in the DataObject's row order, not Sunday first. A row whose WEEKDAY
			// matches none of the seven names produces no entry.
			Iterator it = workingDaysDO.getRows("DaysOfOperation");
			while( it.hasNext() ) {
				Row daysRow = (Row) it.next();
				logger.log(Level.FINEST, "workingDaysDO's Row is {0} ",daysRow);
				String weekday = (String)daysRow.get("WEEKDAY");
				for(int i=0; i < days.length ; i++) {
					logger.log(Level.FINEST, "days being enumerated is {0} ",days[i]);
					if( (days[i]).equals(weekday) ) {
						// Reset for each matching row so that a null time falls back to 00 instead
						// of carrying over the previous day's value.
						endTimeMins = "00";
						endTimeHrs = "00";
						startTimeMins = "00";
						startTimeHrs = "00";
						boolean customTime = true;
						// The unboxing cast requires ISWORKING to hold a non-null Boolean.
						boolean isWorking = (Boolean) daysRow.get("ISWORKING");
						String startTime = (String) daysRow.get("STARTTIME");
						String endTime = (String) daysRow.get("ENDTIME");

						if(startTime != null){
							String[] operStartTime = startTime.split(":");
							startTimeHrs = operStartTime[0];
							startTimeMins = operStartTime[1];
						}
						if(endTime != null) {
							String[] operEndTime = endTime.split(":");
							endTimeHrs = operEndTime[0];
							endTimeMins = operEndTime[1];
						}
						// A day counts as custom unless both of its times equal the common ones.
						// With common hours 09:00:00–18:00:00, a day of 09:00:00–18:00:00 gives
						// customTime false, while 09:00:00–17:00:00 keeps it true.
						if(endTime.equals(commonEndTime) && startTime.equals(commonStarTime)) {
							customTime = false;
						}
						JSONObject jsonObj = new JSONObject();
						jsonObj.put("day", weekday);
						jsonObj.put("isWorking",isWorking);
						jsonObj.put("customTime",customTime);
						jsonObj.put("startHours",startTimeHrs);
						jsonObj.put("startMinutes",startTimeMins);
						jsonObj.put("endHours",endTimeHrs);
						jsonObj.put("endMinutes",endTimeMins);
						daysArrray.put(jsonObj);
					}
				}
			}//End of enumerating through workingDaysDO's Rows
		}
		mainJson.put("days",daysArrray);
		request.setAttribute("mainJson", mainJson);
		logger.exiting("HDOperationalDetailsAction","setWorkingDays");				
	}

}
