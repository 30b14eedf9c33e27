/*
 * Serves the Salesforce CRM integration settings page and saves its settings, choosing the branch
 * from the "action" request parameter. "showSettings" merges the stored Salesforce service
 * configuration with the period, status and run times of its custom schedule, read from Periodic
 * joined to Task_Input, and forwards to "scrmPage". "save" is refused while a sync appears to be
 * running. It then either checks the credentials with an OAuth password-grant request before
 * storing them and recreating an enabled schedule, or recreates the schedule as disabled, and
 * writes a one-word result to the response. Every helper finds the schedule the same way, by
 * matching EXECUTORCLASS to the SalesforceIntegration class name.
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
import com.adventnet.servicedesk.setup.util.ServicesUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.supportcenter.service.SalesforceIntegration;

import java.io.PrintWriter;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;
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
import org.json.JSONTokener;

public class SalesforceCrmSettingsAction extends Action {

	private Logger logger = Logger
			.getLogger(SalesforceCrmSettingsAction.class.getName());
	/**
	 * Passed as the last argument of SalesforceIntegration.getResponseObjectFromURL in the token
	 * request.
	 */
	String emptyStr = "";

	/**
	 * Any action value other than "showSettings" or "save" writes nothing and returns the forward
	 * for null.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		logger.log(Level.INFO, "Inside SalesforceCrmSettingsAction ......... ");
		request.setAttribute("tabName", ResourcesUtil.getInstance()
				.getResourceBundle(request).getString("sdp.header.admin"));
		request.setAttribute("task", "salesforce");

		// Plain UTF-8 text is set before getWriter so the one-word results of the save branch
		// reach the page as plain text.
		response.setCharacterEncoding("UTF-8");
		response.setContentType("text/plain");

		PrintWriter out = response.getWriter();
		String action = request.getParameter("action");

		if (action.equals("showSettings")) {
			JSONObject sfc_jsonObject = new JSONObject();

			// Sent to the page with the settings so it knows whether a sync is in progress; save
			// checks the same condition and refuses.
			Boolean scheduleCheck=isScheduleRunning();
			sfc_jsonObject.put("SCHEDULE_RUNNING",scheduleCheck);
			logger.log(Level.INFO, "Came inide showSettings of SalesforceCrmSettingsAction ::::::");
			// Getting values from custom_schedule table
			Long scheduleId = getCustomScheduleIdForSalesforce();
			// Getting service id from services table
			Long serviceId = ServicesUtil.getInstance().getServiceID("Salesforce");

			// A null service id means Salesforce settings were never saved, so the else branch
			// fills in first-time defaults.
			if (serviceId != null) {
				HashMap<String, String> hash = ServicesUtil.getInstance().getServiceConfigDetails("Salesforce");
				for (Map.Entry<String, String> entry : hash.entrySet()) {
					sfc_jsonObject.put(entry.getKey(), entry.getValue());
				}
				// The stored config values are strings; re-putting them through getBoolean turns
				// "true"/"false" into JSON booleans, and getBoolean throws if any of these three
				// keys is absent.
				sfc_jsonObject.put("accounts",
						sfc_jsonObject.getBoolean("accounts"));
				sfc_jsonObject.put("contacts",
						sfc_jsonObject.getBoolean("contacts"));
				sfc_jsonObject.put("override",
						sfc_jsonObject.getBoolean("override"));

				// scheduleId may be null here when no Salesforce schedule exists, which leads to
				// the default branch below.
				DataObject sf_sch = changeInScheduleId(scheduleId);	
				// If the join lacks rows from Periodic or Task_Input, the page is shown with schedule defaults.
				if(!sf_sch.containsTable("Periodic") || !sf_sch.containsTable("Task_Input")){
					logger.log(Level.INFO, "No Salesforce schedule found");
					sfc_jsonObject.put("TIME_PERIOD", "1");
					sfc_jsonObject.put("UNIT_OF_TIME", "days");
					sfc_jsonObject.put("SCHEDULE_STATUS", false);
					request.setAttribute("sfc_jsonObject", sfc_jsonObject);
					request.setAttribute("nextScheduleTime", "-");
					request.setAttribute("lastScheduleTime", "-");
					return mapping.findForward("scrmPage");
				}
				Long hoursToDateValue = (Long) sf_sch.getFirstValue("Periodic",
						"TIME_PERIOD");
				String hoursToDateUnit = sf_sch.getFirstValue("Periodic",
						"UNIT_OF_TIME").toString().toLowerCase();

				// A period of 24 or more hours is shown in days by integer division, so 48 becomes 2
				// days and 36 becomes 1 day, dropping the remainder.
				if (hoursToDateValue >= 24 && hoursToDateUnit.startsWith("hour")) {
					hoursToDateValue = hoursToDateValue / 24;
					hoursToDateUnit = "days";
				}
				sfc_jsonObject.put("TIME_PERIOD", hoursToDateValue);
				sfc_jsonObject.put("UNIT_OF_TIME", hoursToDateUnit);
// Getting Values from Task_Input
				int status = (Integer) sf_sch.getFirstValue("Task_Input", "OPERATIONAL_STATUS");
				String lastScheduleTime = null;
				String nextScheduleTime = null;
				// SCHEDULE_TIME gives the next run and EXECUTION_START_TIME the last run, each
				// formatted for the current user with "N/A" as the third argument.
				if (sf_sch.getFirstValue("Task_Input", "SCHEDULE_TIME") != null) {
					Date date = new Date(((Timestamp) sf_sch.getFirstValue(
							"Task_Input", "SCHEDULE_TIME")).getTime());
					nextScheduleTime = ServiceDeskUtil.getTimeAsString(
							ServiceDeskUtil.getInstance().getUserId(), date.getTime(),
							"N/A");
				}
				if (sf_sch.getFirstValue("Task_Input", "EXECUTION_START_TIME") != null
						) {
					Date date = new Date(((Timestamp) sf_sch.getFirstValue("Task_Input",
							"EXECUTION_START_TIME")).getTime());
					lastScheduleTime = ServiceDeskUtil.getTimeAsString(
							ServiceDeskUtil.getInstance().getUserId(), date.getTime(),
							"N/A");
				}
				// A run time that was never recorded is shown as "-".
				if (lastScheduleTime == null) {
					lastScheduleTime = "-";
				}
				if (nextScheduleTime == null) {
					nextScheduleTime = "-";
				}  
				request.setAttribute("lastScheduleTime", lastScheduleTime);
				request.setAttribute("nextScheduleTime", nextScheduleTime);

				sf_sch.getFirstValue("Task_Input",
						"EXECUTION_FINISH_TIME");
				if (status == 3) {
					sfc_jsonObject.put("SCHEDULE_STATUS", true);
				} else if (status == 4) {
					sfc_jsonObject.put("SCHEDULE_STATUS", false);
				}
				request.setAttribute("sfc_jsonObject", sfc_jsonObject);

			} else {
				// First-time defaults: empty credentials, accounts sync on, contacts and override
				// off, and an enabled schedule every 1 day.
				sfc_jsonObject.put("username", "");
				sfc_jsonObject.put("password", "");
				sfc_jsonObject.put("clientId", "");
				sfc_jsonObject.put("consumerSecretKey", "");
				sfc_jsonObject.put("userSecretToken", "");
				sfc_jsonObject.put("override", false);
				sfc_jsonObject.put("accounts", true);
				sfc_jsonObject.put("contacts", false);
				sfc_jsonObject.put("TIME_PERIOD", "1");
				sfc_jsonObject.put("UNIT_OF_TIME", "days");
				sfc_jsonObject.put("SCHEDULE_STATUS", true);
				request.setAttribute("sfc_jsonObject", sfc_jsonObject);

				request.setAttribute("nextScheduleTime", "-");
				request.setAttribute("lastScheduleTime", "-");
			}
			return mapping.findForward("scrmPage");
		}

		// Save action
		else if (action.equals("save")) {
			// A save while a sync is running only prints "scheduleProblem", so the settings and
			// schedule stay untouched.
			Boolean scheduleCheck=isScheduleRunning();
			if(scheduleCheck){
				out.print("scheduleProblem");
				return mapping.findForward(null); 
			}
			logger.log(Level.INFO,"Came inside save action under SalesforceCrmSettingsAction::::::");
			// The "items" parameter must be JSON of the form {"params":[{...}]}. Only the first
			// element is used, and SCHEDULE_STATUS is compared as the string "true".
			String jsonString = request.getParameter("items");
			JSONObject outer = new JSONObject(jsonString);
			JSONArray params = outer.getJSONArray("params");
			JSONObject jsonObject = (JSONObject) params.get(0);
			boolean isUpdate = true;
			//Enabling schedule, only if Authentication Check succeeds
			if (jsonObject.getString("SCHEDULE_STATUS").equals("true")) {
				// A null response means the token request or its parsing threw, and it is reported
				// as "connectionError". A response with an error key means Salesforce rejected the
				// credentials, and its error_description is sent to the page.
				JSONObject authResponse = salesforceAuthenticationCheck(jsonObject);
				logger.log(Level.INFO,"Printing the authResponse" +withoutToken(authResponse));
				if (authResponse == null) {
					out.print("connectionError");
					ServiceDeskUtil.getInstance().populateSystemLog("Admin",
							"Salesforce", "Internet Connection Error",
							"Not Defined", 1, 4);
					return mapping.findForward(null);
				} else if (authResponse.has("error")
						|| authResponse.has("error_description")) {
					out.print("" + authResponse.getString("error_description"));
					ServiceDeskUtil.getInstance().populateSystemLog(
							"Admin",
							"Salesforce",
							"Error " + authResponse.getString("error")
									+ ",Error Description "
									+ authResponse.getString("error_description"),
							"Not Defined", 1, 4);
					return mapping.findForward(null);
				}

				// An empty config map marks a first save: values are collected and inserted in one
				// call. Otherwise each value is updated on the existing SERVICEID.
				Long serviceId = null;
				HashMap<String, String> hashServiceConfig = ServicesUtil
						.getInstance().getServiceConfigDetails("Salesforce");
				if (hashServiceConfig.isEmpty()) {
					isUpdate = false;
				} else {
					serviceId = Long
							.parseLong(hashServiceConfig.get("SERVICEID"));
				}

				HashMap<String, String> hashToSave = new HashMap<String, String>();
				Iterator it = jsonObject.keys();
				String key = null;
				while (it.hasNext()) {
					key = (String) it.next();
					// Schedule fields are skipped because they go to the custom schedule, not the
					// service config.
					if (key.equals("TIME_PERIOD") || key.equals("UNIT_OF_TIME")
							|| key.equals("SCHEDULE_STATUS")) {
						continue;
					}
					if (!isUpdate) {
						hashToSave.put(key, jsonObject.getString(key));
					} else {
						ServicesUtil.getInstance().updateServiceConfigValue(
								serviceId.toString(), key,
								jsonObject.getString(key));
					}
				}

				// The service id exists only after saveServiceDetails, so it is read again before
				// the firstTimeAccounts and firstTimeContacts flags are added, and these flags are
				// added only on this first save.
				if (!isUpdate) {
					ServicesUtil.getInstance().saveServiceDetails(hashToSave,
							"Salesforce");
					serviceId = ServicesUtil.getInstance().getServiceID(
							"Salesforce");
					ServicesUtil.getInstance().addServiceConfigValue(
							serviceId.toString(), "firstTimeAccounts", "true");
					ServicesUtil.getInstance().addServiceConfigValue(
							serviceId.toString(), "firstTimeContacts", "true");
				}

				// Deleting the schedule and creating a new one
				Long scheduleId = getCustomScheduleIdForSalesforce();
				if (scheduleId != null) {
					ServiceDeskUtil.getInstance().deleteCustomSchedule(
							scheduleId);
				}

				JSONObject scheduleParams = new JSONObject();
				scheduleParams.put("SCHEDULE_STATUS", "Enable");
				scheduleParams.put("UNIT_OF_TIME",jsonObject.getString("UNIT_OF_TIME"));
				scheduleParams.put("TIME_PERIOD",
						jsonObject.getString("TIME_PERIOD"));

				// Builds {"details":[{...}]}, whose string form is what addCustomSchedule
				// receives.
				JSONObject items = createAndUpdateCustomScehdule(scheduleParams);
				request.setAttribute("items", items.toString());
				String itemsString = items.toString();
				ServiceDeskUtil.getInstance().addCustomSchedule(itemsString);
			// For disabling schedule
			} else {
				// Disabling neither checks the credentials nor stores them. isUpdate is true only
				// if a schedule already existed, which decides between "updated" and "saved"
				// below.
				Long scheduleId = getCustomScheduleIdForSalesforce();
				isUpdate = false;
				if (scheduleId != null) {
					ServiceDeskUtil.getInstance().deleteCustomSchedule(
							scheduleId);
					isUpdate = true;
				}

				// Even a disabled schedule is stored with a 1-day period, so a later showSettings
				// shows 1 day.
				JSONObject scheduleParams = new JSONObject();
				scheduleParams.put("SCHEDULE_STATUS", "Disable");
				scheduleParams.put("UNIT_OF_TIME", "days");
				scheduleParams.put("TIME_PERIOD", "1");
				JSONObject items = createAndUpdateCustomScehdule(scheduleParams);
				request.setAttribute("items", items.toString());
				String itemsString = items.toString();
				ServiceDeskUtil.getInstance().addCustomSchedule(itemsString);
			}
			// The printed word tells the page which message to show, and a matching system log
			// entry is written.
			if (isUpdate) {
				out.print("updated");
				ServiceDeskUtil.getInstance().populateSystemLog(
						"Admin", "Salesforce", "Salesforce Configuration Updated Successfully", "Not Defined", 2, 2);
			} else {
				out.print("saved");
				ServiceDeskUtil.getInstance().populateSystemLog(
						"Admin", "Salesforce", "Salesforce Configuration Saved Successfully", "Not Defined", 2, 1);
			}
			out.close();
		}
		return mapping.findForward(null);
	}

	/**
	 * LIKE with the full class name and no wildcards matches that exact name. Callers treat a null
	 * result as no Salesforce schedule.
	 */
	private Long getCustomScheduleIdForSalesforce() throws Exception {
		Criteria scheduleCrit = new Criteria(Column.getColumn("Custom_Schedule","EXECUTORCLASS"),"com.calvodex.supportcenter.service.SalesforceIntegration",QueryConstants.LIKE);
		Long scheduleId = (Long) DBUtilities.getInstance().getResultObject("Custom_Schedule", scheduleCrit, "SCHEDULE_ID");
		return scheduleId;
	} 

	/**
	 * Builds the schedule request for addCustomSchedule. The start date is today and the start
	 * minute is the current minute. An enabled schedule starts this hour and a disabled one the
	 * next hour, e.g. at 14:25 enabling gives HOURS "14" and MINUTES "25", while disabling gives
	 * "15". At 23:40 disabling gives HOURS "0", but SCHEDULE_DATE stays today because it was
	 * formatted before the hour was added.
	 */
	private JSONObject createAndUpdateCustomScehdule(JSONObject scheduleParams) throws Exception {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date date = new Date();
		String currentDate = null;
		currentDate = dateFormat.format(date);
		Calendar now = Calendar.getInstance();
		
		JSONObject items = new JSONObject();
		JSONArray detailsArray = new JSONArray();
		JSONObject scheduleObj = new JSONObject();
		scheduleObj.put("SCHEDULE_NAME", "Salesforce Integration");
		scheduleObj.put("EXECUTION_TYPE", "class");
		scheduleObj.put("EXECUTOR_CLASS","com.calvodex.supportcenter.service.SalesforceIntegration");
		scheduleObj.put("SCHEDULE_DATE", currentDate);
		scheduleObj.put("ISSCPDEFAULT", "true");
		scheduleObj.put("MINUTES", String.valueOf(now.get(Calendar.MINUTE)));
		// The unit is lowercased, and showSettings likewise lowercases the stored unit before
		// testing startsWith("hour").
		scheduleObj.put("UNIT_OF_TIME", scheduleParams.getString("UNIT_OF_TIME").toLowerCase());
		scheduleObj.put("TIME_PERIOD",scheduleParams.getString("TIME_PERIOD"));
		scheduleObj.put("SCHEDULE_STATUS",scheduleParams.getString("SCHEDULE_STATUS"));
		if (scheduleParams.getString("SCHEDULE_STATUS").equals("Enable")) {
			scheduleObj.put("HOURS",String.valueOf(now.get(Calendar.HOUR_OF_DAY)));
		} else {
			now.add(Calendar.HOUR_OF_DAY, 1);
			scheduleObj.put("HOURS",String.valueOf(now.get(Calendar.HOUR_OF_DAY)));
		}
		detailsArray.put(scheduleObj);
		items.put("details", detailsArray);		
		return items;
	}	
	/**
	 * Sends an OAuth password-grant request. The password and security token are joined into one
	 * value, and every field is URL-encoded. The system property sd.salesforce.url replaces the
	 * default login host. Any exception is logged and yields null.
	 */
	private JSONObject salesforceAuthenticationCheck(JSONObject jsonObject) throws Exception{

		JSONObject authResponse = null;
		String environment = System.getProperty("sd.salesforce.url", "https://login.salesforce.com");
		String tokenUrl = environment + "/services/oauth2/token";
		String content = "grant_type=password&client_id="
				+ URLEncoder.encode(jsonObject.getString("clientId"), "UTF-8") + "&client_secret="
				+ URLEncoder.encode(jsonObject.getString("consumerSecretKey"), "UTF-8") + "&username="
				+ URLEncoder.encode(jsonObject.getString("username"), "UTF-8") + "&password="
				+ URLEncoder.encode(jsonObject.getString("password") + ""
				+ jsonObject.getString("userSecretToken"), "UTF-8");
		try {
			String response = SalesforceIntegration.getResponseObjectFromURL(tokenUrl, "POST", content, emptyStr);
			authResponse = new JSONObject(new JSONTokener(response));
			logger.log(Level.INFO, "Auth response: {0} ",
					new Object[] { withoutToken(authResponse).toString(45) });

		} catch (Exception e) {
			logger.log(Level.INFO,"Exception caught in the method salesforceAuthenticationCheck {0}",e.getMessage()); 
		}
		return authResponse;
	}

	// Copy of the auth response without the access token, for logging
	private JSONObject withoutToken(JSONObject authResponse) throws Exception {
		if (authResponse == null) {
			return null;
		}
		// The copy is made by serializing and parsing, so removing the token leaves the response
		// used by the caller unchanged.
		JSONObject copy = new JSONObject(authResponse.toString());
		copy.remove("access_token");
		return copy;
	}

	/**
	 * Counts the sync as running when its Task_Input row has status 3 and either no finish time or
	 * a finish time within a minute of now. Any exception while reading, such as a missing finish
	 * time, falls to the catch, where status 3 alone means running. No schedule at all means not
	 * running.
	 */
	private Boolean isScheduleRunning() throws Exception {
		Long scheduleIdSFC=getCustomScheduleIdForSalesforce();
		if(scheduleIdSFC!=null){
			int status=0;
			try{
				Criteria scheduleRunning=new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID","OPERATIONAL_STATUS"),scheduleIdSFC,QueryConstants.EQUAL);
				status=(Integer) DBUtilities.getInstance().getResultObject("Task_Input", scheduleRunning, "OPERATIONAL_STATUS" );
				String scheduleCheck=DBUtilities.getInstance().getResultObject("Task_Input", scheduleRunning, "EXECUTION_FINISH_TIME").toString();
				if(status==3 &&scheduleCheck.equals("null")||scheduleCheck.equals("")){
					return true;
				} else if (status == 3 & !(scheduleCheck.equals("null"))) {
					Date d1=new Date(((Timestamp)DBUtilities.getInstance().getResultObject("Task_Input", scheduleRunning, "EXECUTION_FINISH_TIME")).getTime());
					logger.log(Level.INFO,"Printing the execution finish time"+d1);
					// Formatting now and parsing it back drops the milliseconds. A difference
					// strictly between -60 and 60 seconds counts as running: a finish at 10:00:00
					// checked at 10:00:45 gives 45, which is true, while a check at 10:01:00 gives
					// 60, which is false.
					SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd,yyyy HH:mm:ss a");
					Calendar cal = Calendar.getInstance();
					cal.setTime(new Date());
					String currentTime=dateFormat.format(cal.getTime());
					Date d2=dateFormat.parse(currentTime);
					long diff = d2.getTime() - d1.getTime();
					if(TimeUnit.MILLISECONDS.toSeconds(diff) > -60 && TimeUnit.MILLISECONDS.toSeconds(diff) < 60){
						logger.log(Level.INFO,"Printing the time difference if any "+TimeUnit.MILLISECONDS.toSeconds(diff));
						return true;
					}
					else{
						return false;
					}
				} 
			} catch (Exception e) {
				logger.log(Level.INFO,"Printing the exception from scheduleRunning method "+e);
				if(status==3 ){
					return true;
				}
				else{
					return false;
				}

			}
		}
		return false;
	}
	
	/**
	 * The inner join returns rows only when both Periodic and Task_Input have the schedule id.
	 * With no match the DataObject lacks those tables, which showSettings checks before reading
	 * values.
	 */
	private DataObject changeInScheduleId(Long scheduleId) throws Exception {
		SelectQueryImpl sq1 = new SelectQueryImpl(new Table("Periodic"));
		String[] joinCol1 = { "SCHEDULE_ID" };
		String[] joinCol2 = { "SCHEDULE_ID" };
		Join join1 = new Join("Periodic", "Task_Input", joinCol1, joinCol2,Join.INNER_JOIN);
		sq1.addJoin(join1);
		sq1.setCriteria(new Criteria(Column.getColumn("Periodic","SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
		sq1.addSelectColumn(Column.getColumn("Periodic", "*"));
		sq1.addSelectColumn(Column.getColumn("Task_Input", "*"));
		DataObject sf_sch = DataAccess.get(sq1);
		return sf_sch;
	}

}
