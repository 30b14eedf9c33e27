/*
 * A Struts action that lists, adds, edits, updates and deletes HolidayDefinition rows, either for
 * the user's department or, when SCPConfigDept is "true", for the SCP config department. execute
 * branches on the "action" request parameter. The save, update and delete branches write through
 * the persistence layer, record an errorType, rebuild the list with setForHoliday, and pass an
 * audit map to createMsgNPopulateErrorLog before forwarding to holidayListPage. editHoliday
 * instead writes the plain text built by updateFormData straight to the response. Dates travel as
 * "dd MMM yyyy" text and are stored twice: as the HDDATE string and as HDTIME milliseconds.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.PrintWriter;
import java.net.URLDecoder;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class HolidayDefAction extends CommonAction{
	/**
	 * One static logger serves every request; branch tracing goes to INFO and dumps of data
	 * objects go to FINEST.
	 */
	private static Logger logger = Logger.getLogger(HolidayDefAction.class.getName());	

	@Override
	public ActionForward execute(ActionMapping mapping , ActionForm form , HttpServletRequest request , HttpServletResponse response) throws Exception{
		try{
			// A failure in the parent action is printed and swallowed, so holiday handling always
			// goes on after it.
			super.execute(mapping, form, request, response);
		}catch(Exception e){
			e.printStackTrace();
		}
		logger.log(Level.INFO,"Inside HolidayDefAction ......... ");
		
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));		
		String action = request.getParameter("action");
		String scpConfigDept = request.getParameter("SCPConfigDept");
		logger.log(Level.INFO,"Action is " + action);
		logger.log(Level.INFO,"SCPConfigDept is " + scpConfigDept);
		
		//gettin required log info......
		String errSubModule = "Holiday";				//No I18N
		String moduleOfMsg = "";				//No I18N 
		// Only the exact string "true" selects global mode; null or any other value falls to the
		// department branch. moduleOfMsg becomes the "global" entry of each audit map.
		if("true".equals(scpConfigDept)) {
			request.setAttribute("task", "holidays_defaultconfig");
			errSubModule = "Global Holiday";				//No I18N
			moduleOfMsg = "Global ";				//No I18N
		}else {
			request.setAttribute("task", "holidays");
		}
		// This branch only loads the list and forwards to holidaysPage, while the write branches
		// forward to holidayListPage. A list failure adds a message and still forwards.
		if("showHoliday".equals(action)){				//No I18N
			//Displays all the holidays .......... 
			try{
				setForHoliday(request,scpConfigDept);
			}catch (Exception dae) {
				ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.holiday.listview.failure") , true);
				logger.log(Level.SEVERE," Exception while trying to get the holidays List.", dae);		//No I18N
			}
			return mapping.findForward("holidaysPage");				//No I18N
		}else if("saveHoliday".equals(action)){				//No I18N
			//Saving a newly added holiday to its table
			int typeInfo = 1;
			String cause = "Not Defined";				//No I18N
			String date = null;
			String errorType="Success";				//No I18N
			String description = null;
			// Values come from the raw query string rather than getParameter, and names match by
			// prefix; when several pairs match, the last one wins. date takes the text between the
			// first and second "=", while description splits with limit 2 so an "=" inside it
			// survives: "description=a%3Db=c" yields "a=b=c".
			String[] queryParams = request.getQueryString().split("&");				//No I18N
			for(int i=0;i<queryParams.length;i++){
				if(queryParams[i].startsWith("date")){				//No I18N
					date = URLDecoder.decode(queryParams[i].split("=")[1] , "UTF-8");				//No I18N
				}else if(queryParams[i].startsWith("description")){				//No I18N
					description = URLDecoder.decode(queryParams[i].split("=", 2)[1] , "UTF-8");				//No I18N
				}
			}
			Long departmentID = null;
			// The department is resolved the same way setForHoliday resolves it, so the new row
			// belongs to the list that is shown afterwards.
			if("true".equals(scpConfigDept)){
				departmentID = ServiceDeskUtil.getInstance().getSCPConfigDeptID(request);
			}
			else{
				departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
			}
			// With no department nothing is persisted; the failure message and audit cause are set
			// instead.
			if(departmentID!=null){				
				try{
					// HDTIME is derived from the same date string that is stored in HDDATE, so the
					// text and millisecond columns describe one day.
					Long holidayInMillisecond = DateTime.dateInLong(date, "dd MMM yyyy");				//No I18N
					DataObject hdDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();				
					Row hdRow = new Row("HolidayDefinition");				//No I18N
					hdRow.set("HDDATE",date);				//No I18N
					hdRow.set("HDTIME",holidayInMillisecond);				//No I18N
					hdRow.set("DESCRIPTION",description);				//No I18N
					hdRow.set("DEPARTMENTID",departmentID);				//No I18N
					hdDO.addRow(hdRow);
					//calling  for begin transaction
					ResourcesUtil.getInstance().getUserTransaction().begin();
					DataObject holidayAdded = ResourcesUtil.getInstance().getPersistenceRemote().add(hdDO);
					ResourcesUtil.getInstance().getUserTransaction().commit();
					logger.log(Level.FINEST,"Holiday DO added successfully : {0}", holidayAdded);
					typeInfo = 2;
					ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.holiday.addholiday.success"));
				}catch (Exception e) {
					ServiceDeskUtil.rollback("Exception while rolling back transaction, addition of Holiday ");				//No I18N
					logger.log(Level.SEVERE,"Exception while adding the Holiday :",e);			//No I18N
					ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.holiday.addholiday.failure"),false);
					errorType = "Exception";				//No I18N
					// The exception text becomes the audit log's probCause.
					cause  = e.toString();
				}
			}
			else{
				logger.log(Level.SEVERE,"Department was not set for the user hence the holiday was not saved");
				ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.holiday.failure.department.empty"),false);
				errorType = "Exception";				//No I18N
				cause  ="Department was not set for the user hence the holiday was not saved";				//No I18N
			}
			// The list is rebuilt whatever the save outcome, so the returned page reflects the
			// table. A list failure sets errorType to Exception but leaves typeInfo as it was.
			try{
				setForHoliday(request,scpConfigDept);
			}catch (Exception dae) {
				ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.holiday.listview.failure") , true);
				logger.log(Level.SEVERE," Exception while trying to get the holidays List.", dae);		//No I18N
				errorType = "Exception";				//No I18N
			}
			// errorType is read by the forwarded page; in the audit map, name carries the raw date
			// string.
			request.setAttribute("errorType", errorType);				//No I18N
			HashMap<String, Object> errMsgMap = new HashMap<String, Object>();
			errMsgMap.put("name",date);			//No I18N
			errMsgMap.put("module","Admin");			//No I18N
			errMsgMap.put("subModule","Holiday");			//No I18N
			errMsgMap.put("global",moduleOfMsg);			//No I18N
			errMsgMap.put("probCause",cause);			//No I18N
			// operation is 1 here, 2 in the update branch and 3 in the delete branch. typeOfInfo
			// is 1 unless the write succeeded.
			errMsgMap.put("operation",1);			//No I18N
			errMsgMap.put("typeOfInfo",typeInfo);			//No I18N
			ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
			return mapping.findForward("holidayListPage");				//No I18N
		}else if("editHoliday".equals(action)){				//No I18N
			//Fetching a holiday's date and description for editing
			String value = null;
			// holidayID must parse as a Long inside updateFormData; a missing or non-numeric value
			// throws there and is turned into the "false" response below.
			String holidayID = request.getParameter("holidayID");				//No I18N
			try{
				value = updateFormData(holidayID);
			}catch(Exception e)
			{
				value = "false";				//No I18N
				ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.holiday.editholiday.failure") ,false);
				logger.log(Level.SEVERE, " Exception while fetching the industry details." + e );				//No I18N
			}
			// The body is either "date&&HOLIDAYDESC&&description" or "false". Forwarding to null
			// leaves the already written plain-text response as the whole reply.
			response.setCharacterEncoding("UTF-8");				//No I18N
			response.setContentType("text/plain");				//No I18N
			PrintWriter out = response.getWriter();
			out.print(value);
			out.close();
			return mapping.findForward(null);
		}else if("updateHoliday".equals(action)){				//No I18N
			//Updating a holiday 
			String errLogMsg = "Error while updating holiday"; 				//No I18N
			int typeInfo = 1;
			String cause = "Not Defined";				//No I18N
			String holidayDate = null;
			String errorType="Success";				//No I18N
			String description = null;
			String holidayID = null;
			// Same prefix parsing as the save branch, with holidayID also read from the query
			// string. Its check is a separate if, but a holidayID pair never starts with
			// "holidayDate", so it cannot also set the date.
			String[] queryParams = request.getQueryString().split("&");				//No I18N
			for(int i=0;i<queryParams.length;i++){
				if(queryParams[i].startsWith("holidayID")){				//No I18N
					holidayID = URLDecoder.decode(queryParams[i].split("=")[1] , "UTF-8");				//No I18N
				}
				if(queryParams[i].startsWith("holidayDate")){				//No I18N
					holidayDate = URLDecoder.decode(queryParams[i].split("=")[1] , "UTF-8");				//No I18N
				}else if(queryParams[i].startsWith("description")){				//No I18N
					description = URLDecoder.decode(queryParams[i].split("=", 2)[1] , "UTF-8");				//No I18N
				}
			}
			Row editRow = new Row("HolidayDefinition");				//No I18N
			// This conversion sits outside the try, so a missing or non-numeric holidayID throws
			// out of execute instead of reaching the failure message.
			editRow.set("HOLIDAYID",new Long(holidayID));				//No I18N
			try{
				DataObject hdDO = ResourcesUtil.getInstance().getPersistenceRemote().get("HolidayDefinition",editRow);				//No I18N
				logger.log(Level.FINEST,"Holiday DO before modification : {0}",hdDO);
				// If the lookup returns no HolidayDefinition table, no field is changed, yet the
				// update below still runs on the unchanged object.
				if(hdDO.containsTable("HolidayDefinition") ){				//No I18N
					hdDO.set("HolidayDefinition","HDDATE",holidayDate);				//No I18N
					// HDTIME is recomputed from the new date text so both stored forms change
					// together.
					hdDO.set("HolidayDefinition","HDTIME",DateTime.dateInLong(holidayDate, "dd MMM yyyy"));				//No I18N
					hdDO.set("HolidayDefinition","DESCRIPTION",description);				//No I18N
				}
				ResourcesUtil.getInstance().getUserTransaction().begin();
				DataObject updt = ResourcesUtil.getInstance().getPersistenceRemote().update(hdDO);
				ResourcesUtil.getInstance().getUserTransaction().commit();
				logger.log(Level.FINEST,"Holiday DO after modification : {0}",updt);
				typeInfo = 2;
				ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.holiday.saveholiday.success"));
			}catch (Exception e) {
				// The rollback message includes the submitted date to identify the failed row.
				ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Holiday : " + holidayDate);				//No I18N
				logger.log(Level.SEVERE,"Exception while updating Holiday details :",e);				//No I18N
				ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.holiday.saveholiday.failure") ,false);
				errorType ="Exception";				//No I18N
				cause  = e.toString();
			}
			try{
				setForHoliday(request,scpConfigDept);
			}catch (Exception dae) {
				ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.holiday.listview.failure"), true);
				logger.log(Level.SEVERE," Exception while trying to get the holidays List.", dae);		//No I18N
				errorType = "Exception";				//No I18N
			}
			request.setAttribute("errorType", errorType);				//No I18N
			HashMap<String, Object> errMsgMap = new HashMap<String, Object>();
			errMsgMap.put("id",holidayID);				//No I18N
			errMsgMap.put("name",holidayDate);				//No I18N
			errMsgMap.put("module","Admin");			//No I18N
			errMsgMap.put("subModule","Holiday");				//No I18N
			errMsgMap.put("global",moduleOfMsg);			//No I18N
			errMsgMap.put("probCause",cause);				//No I18N
			errMsgMap.put("operation",2);				//No I18N
			errMsgMap.put("typeOfInfo",typeInfo);				//No I18N
			ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
			return mapping.findForward("holidayListPage");				//No I18N
		}else if("deleteHoliday".equals(action)){				//No I18N
			//Deleting a holiday
			int typeInfo = 1;
			String cause = "Not Defined";				//No I18N
			String errorType="Success";				//No I18N
			// Unlike update, delete reads holidayID through getParameter.
			String holidayID = request.getParameter("holidayID");				//No I18N
			String holidayDate = null;
			Row holidayRow = new Row("HolidayDefinition");				//No I18N
			// The Long conversion here is outside the try, so a bad id throws out of execute;
			// inside the try, the same id builds the lookup criteria.
			holidayRow.set("HOLIDAYID",new Long(holidayID));				//No I18N
			try{
				// This query fetches HDDATE only to name the row in the audit log; the loop keeps
				// the value of the last row returned.
				Criteria crit = new Criteria(Column.getColumn("HolidayDefinition","HOLIDAYID"), new Long(holidayID), QueryConstants.EQUAL);        //No I18N		

				SelectQueryImpl sqi = new SelectQueryImpl(new Table("HolidayDefinition"));        //No I18N
				sqi.addSelectColumn(Column.getColumn("HolidayDefinition","HOLIDAYID")); 
				sqi.addSelectColumn(Column.getColumn("HolidayDefinition","HDDATE")); 
				sqi.setCriteria(crit);
				RelationalAPI relapi = RelationalAPI.getInstance();
				Connection conn = relapi.getConnection();
				// A failure while reading the date is logged at INFO and does not stop the delete;
				// holidayDate then stays null in the audit map. The finally block closes the
				// connection either way.
				try {
					DataSet ds = relapi.executeQuery(sqi, conn);
					while(ds.next()){
						holidayDate = (String)ds.getValue(2);
					}
					ds.close();
				} catch (Exception e) {
					logger.log(Level.INFO,"Exception while getting category name   {0}", e);				//No I18N
				}finally{
					try{
						if(conn!=null){
							conn.close();
						}
					}catch(Exception e){
						logger.log(Level.INFO,"Exception while closing connection after getting dept id   {0}", e);				//No I18N
					}
				}
				// The delete is keyed on the primary key row and runs without the begin/commit
				// wrapper used by save and update.
				ResourcesUtil.getInstance().getPersistenceRemote().delete(holidayRow);			
				typeInfo = 2;
				ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.holiday.deleteholiday.success"));
			}catch(DataAccessException dae){
				logger.log(Level.SEVERE,"Exception occurred while deleting Holiday : ",dae);            //No I18N
				Hashtable<String,String> ht = new Hashtable<String, String>();
				ht.put("ER_NO_DATA_EXISTS",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.holiday.editholiday.failure.nodata"));
				ht.put("ER_ROW_IS_REFERENCED",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.holiday.editholiday.failure.referenced"));
				ht.put("Default_Message",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.holiday.editholiday.failure.defaulterror"));
				AdminUtil.handleException(dae.getErrorCode(),request,ht);
				errorType = "Exception";				//No I18N
				cause = dae.toString();
			}catch (Exception e) {
				logger.log(Level.SEVERE,"Exception occurred while deleting Holiday : ",e);             //No I18N
				ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.holiday.editholiday.failure.defaulterror"),true);
				errorType = "Exception";				//No I18N
				cause = e.toString();
			}           
			try{
				// The list is reloaded after the delete attempt, as in the other write branches.
				setForHoliday(request,scpConfigDept);
			}catch (Exception dae) {
				ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.holiday.listview.failure"),true);
				logger.log(Level.SEVERE," Exception while trying to get the holidays List.", dae);		//No I18N
				errorType = "Exception";				//No I18N
			}
			request.setAttribute("errorType", errorType);				//No I18N
			HashMap<String, Object> errMsgMap = new HashMap<String, Object>();
			errMsgMap.put("id",holidayID);				//No I18N
			errMsgMap.put("name",holidayDate);				//No I18N
			errMsgMap.put("module","Admin");			//No I18N
			errMsgMap.put("subModule","Holiday");				//No I18N
			errMsgMap.put("global",moduleOfMsg);			//No I18N
			errMsgMap.put("probCause",cause);				//No I18N
			errMsgMap.put("operation",3);				//No I18N
			errMsgMap.put("typeOfInfo",typeInfo);				//No I18N
			ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
			return mapping.findForward("holidayListPage");				//No I18N
		}
		// A missing or unknown action ends here: the list is rebuilt, and a failure is only
		// logged, with no message added to the request.
		try{
			setForHoliday(request,scpConfigDept);
		}catch(Exception dae){
			logger.log(Level.SEVERE," Exception while trying to get the holidays List.", dae);		//No I18N
		}
		return mapping.findForward("holidayListPage");				//No I18N
	}

	/**
	 * Resolves the department for the current mode, builds the "holidays" CV table model for it
	 * and puts it on the request with its list range. View options are set even when no model
	 * comes back. In global mode it also sets the SCPConfigDept attribute so the page stays in
	 * that mode.
	 */
	private void setForHoliday(HttpServletRequest request,String scpConfigDept) throws Exception{
		Long departmentID = null;
		if("true".equals(scpConfigDept)){
			departmentID = ServiceDeskUtil.getInstance().getSCPConfigDeptID(request);
			request.setAttribute("SCPConfigDept","SCPConfigDept");
		} else {
			departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
		}
		// The result is cast to CVTableModelImpl; a null model skips both the model attribute and
		// the range setup.
		CVTableModelImpl model =  (CVTableModelImpl)AdminSelectQueryUtil.getInstance().setCVTableModelToAdmin("holidays",departmentID);		//No I18N
		if(model != null){
			request.setAttribute("holidaysModel",model);				//No I18N
			AdminUtil.setListViewRange(request,model);
		}
		AdminUtil.setViewOptionsList(request);
	}

	/**
	 * Looks up the row by primary key and returns its date and description joined by
	 * "&&HOLIDAYDESC&&" for the edit form. A null description becomes empty, but string
	 * concatenation turns a null date into the text "null". Date "x" with no description gives
	 * "x&&HOLIDAYDESC&&". If the table is absent, the result is "null&&HOLIDAYDESC&&".
	 */
	private String updateFormData(String holidayID) throws Exception{
		String value = null;
		String date = null;
		String description = null;
		Row holidayRow = new Row("HolidayDefinition");				//No I18N
		holidayRow.set("HOLIDAYID",new Long(holidayID));				//No I18N
		DataObject holidayDO = ResourcesUtil.getInstance().getPersistenceRemote().get("HolidayDefinition",holidayRow);				//No I18N
		logger.log(Level.FINEST,"The holidayDO is {0}", holidayDO);
		
		if(holidayDO.containsTable("HolidayDefinition") ){				//No I18N
			// Only the first row is read; a primary key lookup is expected to return one row at
			// most.
			Row hRow = holidayDO.getFirstRow("HolidayDefinition");				//No I18N
			date = (String)hRow.get("HDDATE");				//No I18N
			description = (String)hRow.get("DESCRIPTION");				//No I18N
		}
		value = date + "&&HOLIDAYDESC&&" + (description == null ? "" : description);				//No I18N
		logger.log(Level.INFO," value = " + value);
		return value;
	}
}
