/*
 * Runs the admin pages for one department's job sheets. The Struts action reads the "action"
 * request parameter and runs the matching step: list, add, edit, delete, enable, disable, set
 * default or restore description. It then forwards to a named view. Most steps that change the
 * JobSheet table reload the department's rows into the "DETAILSARRAY" request attribute through
 * getJobSheets, so the list page shows current data. When no known action is given but the form's
 * add button is set, saveJobSheet inserts or updates a row after a per-department duplicate-name
 * check. Each outcome is reported as a request message with an "errorType" attribute and as a
 * system log entry.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.setup.form.JobSheetForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no instance fields; every value passes through the request, the JobSheetForm and the
 * persistence layer.
 */
public class JobSheetAction extends Action {
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// The admin tab label and task marker are set before the dispatch, so whichever branch
		// runs, the forwarded page gets them.
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		request.setAttribute("task","jobsheet");
		String action = request.getParameter("action");
		// The department id scopes the list, the default switch and the duplicate-name check
		// below.
		Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
		// The cast assumes the mapping binds a JobSheetForm; any other form class fails here with
		// ClassCastException.
		JobSheetForm f = (JobSheetForm) form;

		if ("showJobSheetList".equals(action)) {
			getJobSheets(request, departmentID);
			return mapping.findForward("jobSheetListView");
		} else if ("addNewJobSheet".equals(action)) {
			// The add and edit pages both need the field option lists that setArrayListValues puts
			// on the request.
			setArrayListValues(request);
			f.setDesc(ServiceDeskUtil.getInstance().getDefaultDescription(request));
			// A null id makes the later save take the insert path in saveJobSheet, which treats
			// null, empty or "null" as a new sheet.
			f.setJobSheetId(null);
			request.setAttribute("jobSheetId", null);
			return mapping.findForward("jobSheetPage");
		} else if ("editJobSheet".equals(action)) {
			setArrayListValues(request);
			String jobSheetId = request.getParameter("id");
			request.setAttribute("jobSheetId", jobSheetId);
			// getJobSheetDetails returns an empty JSONObject when no row matches, and org.json get
			// throws JSONException for a missing key, so an unknown id fails here instead of
			// showing a blank form.
			JSONObject jobSheetDetails = getJobSheetDetails(jobSheetId);
			String jobSheetName = (String) jobSheetDetails.get("JOBSHEET_NAME");
			String jobSheetDesc = (String) jobSheetDetails.get("JOBSHEETDESCRIPTION");
			f.setJobSheetName(jobSheetName);
			f.setDesc(jobSheetDesc);
			// Keeping the id in the form sends the later save down the update path and excludes
			// this row from the duplicate-name check.
			f.setJobSheetId(jobSheetId);
			return mapping.findForward("jobSheetPage");
		} else if ("deleteJobSheet".equals(action)) {
			String jobSheetId = request.getParameter("id");
			// "Not Defined" marks that no failure happened; the catch swaps in the exception text,
			// and later checks compare against this literal.
			String cause = "Not Defined";
			// The name is read before the delete because the row is gone afterwards; parsing the
			// id here also throws NumberFormatException on a missing or non-numeric id before
			// anything is deleted.
			String jobSheetName = getJobSheetName(jobSheetId);
			try {
				Criteria criteria = new Criteria(Column.getColumn("JobSheet", "JOBSHEETID"), new Long(jobSheetId), QueryConstants.EQUAL);
				ResourcesUtil.getInstance().getPersistenceRemote().delete(criteria);
			} catch (Exception e) {
				e.printStackTrace();
				cause = e.toString();
			}
			// The list is reloaded whether or not the delete worked, so the list view never lacks
			// DETAILSARRAY.
			getJobSheets(request, departmentID);
			if (!"Not Defined".equals(cause)) {
				ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request)
						.getString("sdp.admin.common.delete.failure.defaulterror"), ResourcesUtil.getInstance()
						.getResourceBundle(request).getString("sdp.admin.leftpanel.general.jobsheet")), false);
				request.setAttribute("errorType", "Exception");
			} else {
				ServiceDeskUtil.addSuccessMessage(
						request,
						MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request)
								.getString("sdp.admin.common.delete.success"), ResourcesUtil.getInstance()
								.getResourceBundle(request).getString("sdp.admin.leftpanel.general.jobsheet")));
				request.setAttribute("errorType", "Success");
			}
			String errLogMsg = "Job sheet: <b>"+jobSheetName+"</b> enabled";
			//Error Log entry
			HashMap<String, Object> errMsgMap = new HashMap<String, Object>();
			// The error-log map has operation fixed at 3 for this branch; typeOfInfo is 2 when
			// cause kept its sentinel and 1 when the delete threw.
			errMsgMap.put("id", jobSheetId);
			errMsgMap.put("name", jobSheetName);
			errMsgMap.put("module", "Admin");
			errMsgMap.put("subModule", "Job sheet");
			errMsgMap.put("probCause", cause);
			errMsgMap.put("operation", 3);
			errMsgMap.put("typeOfInfo", "Not Defined".equals(cause) ? 2 : 1);
			ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
			return mapping.findForward("jobSheetListViewPage");
		} else if ("disableJobSheet".equals(action)) {
			String jobSheetId = request.getParameter("id");
			// Disabling only sets ISENABLED to false; the row stays and still appears in the list.
			Criteria criteria = new Criteria(Column.getColumn("JobSheet", "JOBSHEETID"), new Long(jobSheetId), QueryConstants.EQUAL);
			DBUtilities.getInstance().updateColumnStatus("JobSheet", "ISENABLED", Boolean.FALSE, criteria);
			String jobSheetName = getJobSheetName(jobSheetId);
			getJobSheets(request, departmentID);
			ServiceDeskUtil.addSuccessMessage(
					request,
					MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request)
							.getString("sdp.admin.common.disable.success"), ResourcesUtil.getInstance()
							.getResourceBundle(request).getString("sdp.admin.leftpanel.general.jobsheet")));
			request.setAttribute("errorType", "Success");
			String errLogMsg = "Job sheet: <b>"+jobSheetName+"</b> disabled";
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Job sheet", errLogMsg, "Not Defined", 2, 2);
			return mapping.findForward("jobSheetListViewPage");
		} else if ("enableJobSheet".equals(action)) {
			String jobSheetId = request.getParameter("id");
			Criteria criteria = new Criteria(Column.getColumn("JobSheet", "JOBSHEETID"), new Long(jobSheetId), QueryConstants.EQUAL);
			DBUtilities.getInstance().updateColumnStatus("JobSheet", "ISENABLED", Boolean.TRUE, criteria);
			getJobSheets(request, departmentID);
			String jobSheetName = getJobSheetName(jobSheetId);
			ServiceDeskUtil.addSuccessMessage(
					request,
					MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request)
							.getString("sdp.admin.common.enable.success"), ResourcesUtil.getInstance()
							.getResourceBundle(request).getString("sdp.admin.leftpanel.general.jobsheet")));
			request.setAttribute("errorType", "Success");
			String errLogMsg = "Job sheet: <b>"+jobSheetName+"</b> enabled";
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Job sheet", errLogMsg, "Not Defined", 2, 2);
			return mapping.findForward("jobSheetListViewPage");
		} else if ("setDefaultJobSheet".equals(action)) {
			String jobSheetId = request.getParameter("id");
			// Setting a default takes two steps. The first clears ISDEFAULT on every current
			// default in this department, and then the chosen row is set. If the order were
			// swapped, the clearing criteria would match the new default and undo it.
			Criteria criteria = new Criteria(Column.getColumn("JobSheet", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("JobSheet", "ISDEFAULT"), Boolean.TRUE, QueryConstants.EQUAL));
			DBUtilities.getInstance().updateColumnStatus("JobSheet", "ISDEFAULT", Boolean.FALSE, criteria);
			Criteria newCrit = new Criteria(Column.getColumn("JobSheet", "JOBSHEETID"), new Long(jobSheetId), QueryConstants.EQUAL);
			DBUtilities.getInstance().updateColumnStatus("JobSheet", "ISDEFAULT", Boolean.TRUE, newCrit);
			getJobSheets(request, departmentID);
			String jobSheetName = getJobSheetName(jobSheetId);
			String errLogMsg = "Job sheet: <b>"+jobSheetName+"</b> set as Default";
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Job sheet", errLogMsg, "Not Defined", 2, 2);
			ServiceDeskUtil.addSuccessMessage(request,
					MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request)
							.getString("scp.admin.jobsheet.setdefault.msg"), jobSheetName));
			request.setAttribute("errorType", "Success");
			return mapping.findForward("jobSheetListViewPage");
		} else if ("restoreDefault".equals(action)) {
			// The default description is written straight into the response body and the writer is
			// closed, so the caller gets plain text rather than a rendered page.
			String desc = ServiceDeskUtil.getInstance().getDefaultDescription(request);
			PrintWriter out = response.getWriter();
			out.print(desc);
			out.close();
			return mapping.findForward(null);
		}

		// This is reached only when the action parameter matched no branch above; a non-null add
		// button means the form was submitted for saving.
		String addButton = f.getAddButton();

		if (addButton != null) {
			try {
				Boolean isJobSheetSaved = saveJobSheet(request, departmentID, f);
				// False means the name is already used in this department. The options are rebuilt
				// and the form page is shown again with the entered values.
				if (!isJobSheetSaved) {
					setArrayListValues(request);
					f.setDesc(f.getDesc());
					f.setJobSheetName(f.getJobSheetName());
					f.setJobSheetId(f.getJobSheetId());
					ServiceDeskUtil.addFailureMessage(request,
							MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request)
									.getString("sdp.admin.groupemail.failure.duplicate"), ResourcesUtil
									.getInstance().getResourceBundle(request).getString("sdp.common.name")), false);
					request.setAttribute("errorType", "Exception");
					return mapping.findForward("jobSheetPage");
				}
			} catch (Exception e) {
				e.printStackTrace();
				ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request)
						.getString("sdp.admin.common.save.failure.defaulterror"), ResourcesUtil.getInstance()
						.getResourceBundle(request).getString("sdp.admin.leftpanel.general.jobsheet")), false);
				request.setAttribute("errorType", "Exception");
			}
			getJobSheets(request, departmentID);
			return mapping.findForward("jobSheetListViewPage");
		}

		// With neither a known action nor an add button, the list view is forwarded without
		// DETAILSARRAY being loaded here.
		return mapping.findForward("jobSheetListView");
	}

	/*
	 * Get the Job Sheets
	 */
	private void getJobSheets(HttpServletRequest request, Long departmentID) throws Exception {
		// Builds one JSON object per row, in ascending JOBSHEETID order, from
		// getJobSheetListDataObject. A department with no sheets yields an empty array. On error
		// the exception is rethrown, so the attribute is not set.
		JSONArray detailsArray = new JSONArray();
		try {
			DataObject dobj = getJobSheetListDataObject(departmentID);
			if (!dobj.isEmpty() && dobj.containsTable("JobSheet")) {
				Iterator iter = dobj.getRows("JobSheet");
				while (iter.hasNext()) {
					JSONObject jobSheetDetails = new JSONObject();
					Row jobSheetRow = (Row) iter.next();
					Long jobSheetId = (Long) jobSheetRow.get("JOBSHEETID");
					String jobSheetName = (String) jobSheetRow.get("JOBSHEET_NAME");
					Boolean isDefault = (Boolean) jobSheetRow.get("ISDEFAULT");
					Boolean isEnabled = (Boolean) jobSheetRow.get("ISENABLED");
					// The id is stored as a string while the two flags stay Boolean; the view
					// reads them with these keys.
					jobSheetDetails.put("JOBSHEETID", jobSheetId.toString());
					jobSheetDetails.put("JOBSHEET_NAME", jobSheetName);
					jobSheetDetails.put("ISDEFAULT", isDefault);
					jobSheetDetails.put("ISENABLED", isEnabled);
					detailsArray.put(jobSheetDetails);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		request.setAttribute("DETAILSARRAY", detailsArray);
	}

	/**
	 * Returns false only when the name is a duplicate and true after a successful insert or
	 * update; any other failure is logged and rethrown. The local action is 1 for add and 2 for
	 * update, and it is passed as the last argument to the system log.
	 */
	private Boolean saveJobSheet(HttpServletRequest request, Long departmentID, ActionForm form) throws Exception {
		Long job_SheetId = null;
		String cause="Not Defined";
		int action = 1;
		// This generic text is what gets logged if an exception happens before either branch sets
		// its own message.
		String errLogMsg = "Error while saving jobsheet";
		try {
			JobSheetForm f = (JobSheetForm) form;
			String jobSheetId = f.getJobSheetId();
			String jobSheetName = f.getJobSheetName();
			String desc = f.getDesc();
			Boolean isJobSheetNameExits = checkDuplitaceJobSheetName(jobSheetName, departmentID, jobSheetId);
			if(isJobSheetNameExits){
				return false;
			}
			// Null, empty and the literal "null" all count as a new sheet, matching the test in
			// checkDuplitaceJobSheetName.
			if ("".equals(jobSheetId) || jobSheetId == null || "null".equals(jobSheetId)) {
				DataObject dobj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
				// getNumberOfJobSheets fetches at most one row, so it returns 0 or 1; 0 means this
				// is the department's first sheet, which is made the default.
				int jobSheetSize = getNumberOfJobSheets(departmentID);
				Row r_jobsheet = new Row("JobSheet");
				r_jobsheet.set("DEPARTMENTID", departmentID);
				r_jobsheet.set("JOBSHEET_NAME", jobSheetName);
				r_jobsheet.set("JOBSHEETDESCRIPTION", desc);
				if (jobSheetSize == 0) {
					r_jobsheet.set("ISDEFAULT", Boolean.TRUE);
				}
				dobj.addRow(r_jobsheet);
				// The add assigns JOBSHEETID, which is read back on the next line; the image URL
				// rewrite needs that id, so the description is saved a second time after the
				// insert.
				ResourcesUtil.getInstance().getPersistenceRemote().add(dobj);
				job_SheetId = (Long) dobj.getFirstValue("JobSheet", "JOBSHEETID");
				desc = WorkOrderUtil.updateImageURLInData(request, desc, job_SheetId);
				Row jobSheetDescRow = dobj.getRow("JobSheet");
				jobSheetDescRow.set("JOBSHEETDESCRIPTION", desc);
				dobj.updateRow(jobSheetDescRow);
				ResourcesUtil.getInstance().getPersistenceRemote().update(dobj);
				errLogMsg = "Jobsheet <b>"+jobSheetName+"</b> added successfully";
			} else {
				// The update path loads the existing row by id and overwrites its name and
				// description.
				Criteria crit = new Criteria(new Column("JobSheet", "JOBSHEETID"), new Long(jobSheetId),QueryConstants.EQUAL);
				DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().get("JobSheet", crit);
				Row r = dobj1.getFirstRow("JobSheet");
				r.set("JOBSHEETDESCRIPTION", desc);
				r.set("JOBSHEET_NAME", jobSheetName);
				errLogMsg = "Jobsheet <b>"+jobSheetName+"</b> updated successfully";
				action = 2;
				dobj1.updateRow(r);
				ResourcesUtil.getInstance().getPersistenceRemote().update(dobj1);
				// The same rewrite-and-save step as the insert path runs here, so the description
				// is written once raw and once after updateImageURLInData.
				job_SheetId = new Long(jobSheetId);
				desc = WorkOrderUtil.updateImageURLInData(request, desc, job_SheetId);
				Row jobSheetDescRow = dobj1.getRow("JobSheet");
				jobSheetDescRow.set("JOBSHEETDESCRIPTION", desc);
				dobj1.updateRow(jobSheetDescRow);
				ResourcesUtil.getInstance().getPersistenceRemote().update(dobj1);
			}
		} catch (Exception e) {
			// The same log call as on success runs with the failure text, and then the exception
			// is rethrown so execute shows the failure message.
			cause = e.toString();
			e.printStackTrace();
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Job Sheet", errLogMsg, cause, 2, action);
			throw e;
		}
		ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Job Sheet", errLogMsg, cause, 2, action);
		// The success message uses the "add success" key for both inserts and updates.
		request.setAttribute("errorType", "Success");
		ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance()
				.getResourceBundle(request).getString("sdp.admin.common.add.success"), ResourcesUtil.getInstance()
				.getResourceBundle(request).getString("sdp.admin.leftpanel.general.jobsheet")));
		return true;
	}

	private void setArrayListValues(HttpServletRequest request) throws Exception {
		// The attribute names below do not follow the order of the types: request fields go to
		// columnNames2 and account fields to columnNames1. The page reads them by these names.
		ArrayList list = NotificationStringParser.getOptionsForType(request, "JobSheetRequestFields");
		ArrayList list1 = NotificationStringParser.getOptionsForType(request, "JobSheetAccountFields");
		ArrayList list2 = NotificationStringParser.getOptionsForType(request, "JobSheetProductFields");
		ArrayList list3 = NotificationStringParser.getOptionsForType(request, "JobSheetContactFields");
		ArrayList list4 = NotificationStringParser.getOptionsForType(request, "OrganizationFields");

		request.setAttribute("columnNames2", list);
		request.setAttribute("columnNames1", list1);
		request.setAttribute("columnNames3", list2);
		request.setAttribute("columnNames4", list3);
		request.setAttribute("columnNames5", list4);
	}

	private JSONObject getJobSheetDetails(String jobSheetId) throws Exception {
		// Returns the name, description and default flag of one row; if no row matches, the object
		// stays empty.
		JSONObject jobSheetDetailsObject = new JSONObject();
		Table tb = new Table("JobSheet");
		SelectQueryImpl sql = new SelectQueryImpl(tb);
		sql.addSelectColumn(new Column("JobSheet", "*"));
		Criteria crit = new Criteria(new Column("JobSheet", "JOBSHEETID"), new Long(jobSheetId),QueryConstants.EQUAL);
		sql.setCriteria(crit);
		DataObject dobj = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
		if (!dobj.isEmpty() && dobj.containsTable("JobSheet")) {
			Row jobSheetRow = dobj.getRow("JobSheet");
			String jobSheetName = (String) jobSheetRow.get("JOBSHEET_NAME");
			String jobSheetDesc = (String) jobSheetRow.get("JOBSHEETDESCRIPTION");
			Boolean isDefault = (Boolean) jobSheetRow.get("ISDEFAULT");
			jobSheetDetailsObject.put("JOBSHEET_NAME", jobSheetName);
			jobSheetDetailsObject.put("JOBSHEETDESCRIPTION", jobSheetDesc);
			jobSheetDetailsObject.put("ISDEFAULT", isDefault);
		}
		return jobSheetDetailsObject;
	}

	private String getJobSheetName(String jobSheetId) throws Exception {
		// Throws NumberFormatException for a non-numeric id before any query runs.
		Criteria crit = new Criteria(new Column("JobSheet", "JOBSHEETID"), new Long(jobSheetId),QueryConstants.EQUAL);
		String jobSheetName = (String) DBUtilities.getInstance().getResultObject("JobSheet", crit, "JOBSHEET_NAME");
		return jobSheetName;
	}

	private int getNumberOfJobSheets(Long departmentID) throws Exception {
		int size = 0;
		SelectQueryImpl sql = getSelectQueryImpl(departmentID);
		// Range(1, 1) limits the fetch to one row, so the result shows only whether any sheet
		// exists. For example, a department with 5 sheets returns 1.
		Range range = new Range(1, 1);
		sql.setRange(range);
		DataObject dobj = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
		if (!dobj.isEmpty() && dobj.containsTable("JobSheet")) {
			size = dobj.size("JobSheet");
		}
		return size;
	}

	private SelectQueryImpl getSelectQueryImpl(Long departmentID) throws Exception {
		// Base query shared by the presence check and the list: all JobSheet columns filtered to
		// one department.
		Table tb = new Table("JobSheet");
		SelectQueryImpl sql = new SelectQueryImpl(tb);
		sql.addSelectColumn(new Column("JobSheet", "*"));
		Criteria crit = new Criteria(new Column("JobSheet", "DEPARTMENTID"), departmentID,QueryConstants.EQUAL);
		sql.setCriteria(crit);
		return sql;
	}

	private DataObject getJobSheetListDataObject(Long departmentID) throws Exception {
		SelectQueryImpl sql = getSelectQueryImpl(departmentID);
		// Sorting by JOBSHEETID ascending sets the order the list page shows.
		SortColumn sc = new SortColumn(Column.getColumn("JobSheet", "JOBSHEETID"), true);
		sql.addSortColumn(sc);
		DataObject dobj = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
		return dobj;
	}
	
	private Boolean checkDuplitaceJobSheetName(String name, Long departmentID, String id) throws Exception {
		// The name is trimmed before comparison, so it must not be null, or trim throws
		// NullPointerException.
		Criteria nameCheckCrit = new Criteria(Column.getColumn("JobSheet", "JOBSHEET_NAME"), name.trim(), QueryConstants.EQUAL);
		// When an id is given, that row is excluded. For example, saving sheet 7 under its own
		// name "Onsite" only matches other rows named "Onsite", so an unchanged name is not
		// reported as a duplicate.
		if (id != null && !"".equals(id) && !"null".equals(id)) {
			Criteria idCheckCrit = new Criteria(Column.getColumn("JobSheet", "JOBSHEETID"), new Long(id), QueryConstants.NOT_EQUAL);
			nameCheckCrit = nameCheckCrit.and(idCheckCrit);
		}
		Criteria deptCrit = new Criteria(Column.getColumn("JobSheet", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
		// The department criterion is ANDed in, so the same name may exist in different
		// departments.
		DataObject nameCheckObj = DataAccessUtil.getInstance().get("JobSheet", deptCrit.and(nameCheckCrit));
		if (nameCheckObj != null && !nameCheckObj.isEmpty()) {
			return true;
		}
		return false;
	}
}
