/*
 * Serves the admin screens that manage departments (shown to users as business units) through one
 * Struts entry point that switches on the "action" request parameter. Each branch either writes a
 * JSON or plain-text body straight to the response, or fills the request and form and forwards to
 * a named view; an unmatched action forwards to the admin home. The branches share the Department
 * and role tables through the persistence layer, and the session's role table, selected-department
 * vector and current department id and name. Adding and restoring first pass licenseCheck4Dept,
 * and branches that change the list rebuild its model with getDepartmentList.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.setup.form.AdminHomeForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.tools.prevalent.Wield;

import java.io.PrintWriter;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

/**
 * Struts 1 keeps one instance of an action per mapping and calls it from many request threads, so
 * request data here lives only in locals, the request and the session, and no method writes to a
 * field.
 */
public class AdminHomeAction extends Action {

	Logger logger = Logger.getLogger(AdminHomeAction.class.getName());

	private StringUtil strUtil = new StringUtil();

	/**
	 * Sets up the time-zone attributes for every request, then runs exactly one branch chosen by
	 * the action value; a null or unknown value lands in the final else. Branches that stream a
	 * body close the writer and return findForward(null), which gives Struts no forward to follow;
	 * update_dept and add_dept write their body and then drop through to the return at the end.
	 * Exceptions thrown outside a branch's own try blocks, such as a non-numeric departmentID,
	 * leave execute and reach Struts' exception handling.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		logger.log(Level.INFO, "AdminHome page invoked.");
		String action = request.getParameter("action");
		logger.log(Level.INFO, "Action is " + action);
		// The cast assumes the mapping binds this action to AdminHomeForm; any other form type
		// throws ClassCastException before any branch runs.
		AdminHomeForm f = (AdminHomeForm) form;

		String saveDepartment = f.getSaveDepartment();
		logger.log(Level.INFO, "save Department Value : {0}", saveDepartment);

		String updateDepartment = f.getUpdateDepartment();
		logger.log(Level.INFO, "update Department Value : {0}",
				updateDepartment);
		// Department time zone
		try {

			// The time-zone table and the JVM default zone go on the request for the department
			// forms; any failure here is only logged, so the chosen action still runs.
			Hashtable tm = ServiceDeskUtil.getInstance().getAllTimeZones();
			request.setAttribute("timeZoneArrayList", tm);

			// The JVM default zone's ID is matched against TIMEZONECODE; when no row matches,
			// getTimeZoneId returns null and defaultTimeZone is simply not set.
			TimeZone defaultTime = TimeZone.getDefault();
			String defaultID = defaultTime.getID();
			Long zoneId = getTimeZoneId(defaultID);
			if (zoneId != null) {
				request.setAttribute("defaultTimeZone", zoneId.toString());
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while getting all TimeZones : "
					+ e);
		}

		// Soft delete: the department row is kept but flagged deleted, with who archived it and
		// when, and a JSON reply carrying msg_type and msg is written.
		if ("movetotrash".equals(action)) {
			// The roles checked are the logged-in user's roles in the department the request
			// currently works in, not in the department being archived.
			Long loggedInuserID = ServiceDeskUtil.getInstance()
					.getLoggedInUserID(request);
			Long deptID = ServiceDeskUtil.getInstance()
					.getDepartmentID(request);
			Vector roleVector = ServiceDeskUtil.getInstance()
					.getUserRolesAndSubRoles(loggedInuserID, deptID);

			ResourceBundle rBundle = ResourcesUtil.getInstance()
					.getResourceBundle(request);
			JSONObject outputJson = new JSONObject();
			// Only a user whose role vector contains "GlobalAdmin" may archive; anyone else
			// receives a failure JSON carrying the permission-denied text.
			if (roleVector.contains("GlobalAdmin")) {
				// typeInfo starts at 1 and becomes 2 only after the update and name read succeed;
				// cause keeps "Not Defined" unless an exception replaces it, and both go into the
				// audit entry below.
				int typeInfo = 1;
				String cause = "Not Defined";
				String value = null;
				Boolean isdeleted = Boolean.valueOf(true);
								
				String deptName = "";										
				String deptId = request.getParameter("departmentID");
				Long defaultDeptId = ServiceDeskUtil.getInstance()
						.getDefaultDepartmentID();

				// Parsed outside any try, so a missing or non-numeric departmentID throws
				// NumberFormatException out of execute and no JSON is written.
				Long departmentID = new Long(deptId);
				Criteria deptcrit = new Criteria(Column.getColumn("Department",
						"DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
				// Archive time in epoch milliseconds, taken once and stored in ARCHIVEDDATE.
				Long archivedTime = System.currentTimeMillis();
				String msg_type = "success";
				String msg = rBundle
						.getString("sdp.admin.managedepartments.sucess.delete");
				// The default department is never archived: it gets the failure message, and
				// neither the update, the session change nor the audit entry below runs for it.
				if (defaultDeptId.equals(departmentID)) {
					msg_type = "failure";
					msg = rBundle
							.getString("sdp.admin.department.archieve.failure.msg");
				} else {
					try {
						// The row is fetched, the three archive columns are set on the same
						// DataObject, and one update writes them together; the name is read only
						// after the update, so the audit entry carries it only when the update
						// went through.
						DataObject deptdataObj = ResourcesUtil.getInstance()
								.getPersistenceRemote().get("Department", deptcrit);
						deptdataObj.set("Department", "ARCHIVEDDATE", archivedTime);
						deptdataObj.set("Department", "ARCHIVEDBY", loggedInuserID);
						deptdataObj.set("Department", "ISDELETED", isdeleted);
						ResourcesUtil.getInstance().getPersistenceRemote()
								.update(deptdataObj);				
						Row deptRow = deptdataObj.getRow("Department");
						deptName = (String) deptRow.get("DEPARTMENTNAME");
						typeInfo = 2;
												
						// The portal association cleanup takes an array, here holding just this
						// department's id.
						Long[] deptIDs = {departmentID};
						
						ServiceDeskUtil.getInstance().deletePortalDepartmentsAssocIDs(deptIDs);
						
						value = departmentID+"FROMmovetotrash";
					} catch (Exception e) {
						// Any failure in fetch, update or portal cleanup leaves typeInfo at 1, so
						// the session below is left as it is and the audit entry records the
						// exception text as its cause.
						logger.log(Level.SEVERE,
								"Exception while moving the department to trash : "
										+ e);
						value = "movetotrash";
						cause = e.toString();
						msg_type = "error";
						msg = "Error while Business Unit archieve ";
					}
					
					// Only after a successful archive: the selected-department vector is cleared,
					// the department's key is removed from the session role table, and the table
					// is stored back under ALLBUROLES.
					if (typeInfo == 2) {
						HttpSession session = request.getSession();
						Hashtable allBURoles = ServiceDeskUtil.getInstance()
								.getALLBURolesFromSession(request);
						session.setAttribute("SelectedDeptVector", null);
						allBURoles.remove(Long.valueOf(departmentID));
						session.setAttribute("ALLBUROLES", allBURoles);
					}
					// Audit entry for the archive attempt, written on both success and failure,
					// with operation 4 and otherAction "archived"; id is the raw request string.
					HashMap<String, Object> errMsgMap = new HashMap<String, Object>();
					errMsgMap.put("id", deptId);
					errMsgMap.put("name", deptName);
					errMsgMap.put("module", "Admin");
					errMsgMap.put("subModule", "Manage Business Units");
					errMsgMap.put("probCause", cause);
					errMsgMap.put("operation", 4);
					errMsgMap.put("typeOfInfo", typeInfo);
					errMsgMap.put("otherAction","archived");
					ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
				}
				// Both archive outcomes share this reply shape; the permission-denied path fills
				// the same two keys.
				outputJson.put("msg_type", msg_type);
				outputJson.put("msg", msg);
			} else {
				outputJson.put("msg_type", "failure");
				outputJson.put("msg",
						rBundle.getString("sdp.permission.denied.fullmessage"));
			}
			response.setCharacterEncoding("UTF-8");
			response.setContentType("text/json");
			PrintWriter out = response.getWriter();
			out.print(outputJson);
			out.close();
			return mapping.findForward(null);
		} else if ("removeDepartment".equals(action)) {
			String value = null;
			Boolean isdeleted = Boolean.valueOf(true);
			String departmentID = request.getParameter("departmentID");
			Long loggedInuserID = ServiceDeskUtil.getInstance()
					.getLoggedInUserID(request);
			Vector roleVector = ServiceDeskUtil.getInstance()
					.getUserRolesAndSubRoles(loggedInuserID, ServiceDeskUtil
							.getInstance().getDepartmentID(request));
			if (roleVector.contains("GlobalAdmin")) {
			try {
				Criteria roleCrit = null;
				String roleName = null;
				// Role names in this vector are protected: their AaaRole rows are not deleted here
				// even when linked to the department.
				Vector mandatoryRoleName = ServiceDeskUtil
						.getMandatoryRoles();
				value = departmentID+"FROMremoveDepartment";
				try {
					Criteria roledeptcrit = new Criteria(
							new Column("Role_Department", "DEPARTMENTID"),
							new Long(departmentID), QueryConstants.EQUAL);
					DataObject roledeptDO = ResourcesUtil.getInstance()
							.getPersistenceRemote()
							.get("Role_Department", roledeptcrit);
					// Each role linked to the department through Role_Department is looked up by
					// id in AaaRole, and the AaaRole row is deleted by that same criteria only
					// when its NAME is not in the mandatory list.
					if (roledeptDO.containsTable("Role_Department")) {
						Iterator it = roledeptDO.getRows("Role_Department");
						while (it.hasNext()) {
							Row roledeptRow = (Row) it.next();
							Long roleID = (Long) roledeptRow.get("ROLEID");
							roleCrit = new Criteria(new Column("AaaRole",
									"ROLE_ID"), roleID, QueryConstants.EQUAL);
							roleName = (String) DBUtilities.getInstance()
									.getResultObject("AaaRole", roleCrit,
											"NAME");
							if (!mandatoryRoleName.contains(roleName)) {
								ResourcesUtil.getInstance()
										.getPersistenceRemote()
										.delete(roleCrit);
							}
						}
					}
					// The Department row is deleted only after its roles and inside the same try,
					// so a failure while removing roles skips it.
					Criteria deptcrit = new Criteria(new Column("Department",
							"DEPARTMENTID"), new Long(departmentID), QueryConstants.EQUAL);
					ResourcesUtil.getInstance().getPersistenceRemote()
							.delete(deptcrit);
				} catch (Exception e1) {
					logger.log(Level.SEVERE,
							"Exception while deleting DEPARTMENT table : {0}",
							e1);
					e1.printStackTrace();
					value = "removeDepartment";
				}
				// Runs in its own try after the delete block, whatever that block's outcome was.
				try {
					ServiceDeskUtil.getInstance().deleteDefaultRole(
							departmentID);
				} catch (Exception ee) {
					logger.log(Level.SEVERE,
							"Exception while deleting default role : {0}", ee);
					ee.printStackTrace();
					value = departmentID+"FROMremoveDefaultRole";
				}
			} catch (Exception e) {
				// Catches what escapes the inner blocks, such as a failure in getMandatoryRoles,
				// and reports "removeDepartment".
				logger.log(Level.SEVERE,
						"Exception while deleting the department : " + e);
				e.printStackTrace();
				value = "removeDepartment";
			}
			} else {
				value = "removeDepartment";
			}
			response.setCharacterEncoding("UTF-8");
			response.setContentType("text/plain");
			PrintWriter out = response.getWriter();
			out.print(value);
			out.close();
			return mapping.findForward(null);
		} else if ("restoreDepartment".equals(action)) {
			
			Long loggedInuserID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
			Long deptID = ServiceDeskUtil.getInstance().getDepartmentID(request);
			Vector roleVector = ServiceDeskUtil.getInstance().getUserRolesAndSubRoles(loggedInuserID, deptID);
			ResourceBundle rBundle = ResourcesUtil.getInstance().getResourceBundle(request);
			// The license check runs for every caller before the role test and returns null when
			// one more active department fits the license, otherwise an error JSON. For a
			// GlobalAdmin a non-null result is sent as the reply and nothing is restored; for
			// anyone else its msg_type and msg are overwritten with the permission-denied text.
			JSONObject json = licenseCheck4Dept(request);// license is checked before restoring
			if (roleVector.contains("GlobalAdmin")) {
				if (json == null) {
				json = new JSONObject();
				int typeInfo = 1;
				String cause = "Not Defined";
				String value = null;
				Boolean isdeleted = Boolean.valueOf(false);
				// Parsed outside the try, so a non-numeric id throws out of execute before any
				// reply is written.
				String departmentID = request.getParameter("departmentID");
				String deptName = "";
				Criteria deptcrit = new Criteria(Column.getColumn("Department",
						"DEPARTMENTID"), new Long(departmentID), QueryConstants.EQUAL);
				try {
					DataObject deptdataObj = ResourcesUtil.getInstance()
							.getPersistenceRemote().get("Department",
									deptcrit);
					deptdataObj.set("Department", "ISDELETED", isdeleted);
					ResourcesUtil.getInstance().getPersistenceRemote()
							.update(deptdataObj);
					Row deptRow = deptdataObj.getRow("Department");
					deptName = (String) deptRow.get("DEPARTMENTNAME");
					// typeInfo and the success message are set only when the update goes through;
					// the catch fills an error reply instead.
					typeInfo = 2;
					
					json.put("msg_type", "success");
					json.put("msg",
							rBundle.getString("sdp.admin.managedepartments.sucess.restore"));
				}

				catch (Exception e) {
					logger.log(Level.SEVERE,
							"Exception while restoring the department from trash : "
									+ e);
					value = "error";
					cause = e.toString();
					json.put("msg_type", "error");
					json.put("msg",
							"Exception while restoring the Business Unit");
				}

				// The session is refreshed even when the update failed: the selected-department
				// vector is cleared and the user's roles in this department are placed in the
				// session role table through setUserRoleVecInSession.
				HttpSession session = request.getSession();
				Hashtable allBURoles = ServiceDeskUtil.getInstance()
						.getALLBURolesFromSession(request);
				session.setAttribute("SelectedDeptVector", null);
				Vector role_Vector = ServiceDeskUtil.getInstance()
						.getUserRolesAndSubRoles(loggedInuserID,
								Long.valueOf(departmentID));
				ServiceDeskUtil.getInstance().setUserRoleVecInSession(request,
						allBURoles, Long.valueOf(departmentID), role_Vector);

				// Audit entry for the restore attempt, operation 4 with otherAction "restored",
				// written whether or not the update succeeded.
				HashMap<String, Object> errMsgMap = new HashMap<String, Object>();
				errMsgMap.put("id", departmentID);
				errMsgMap.put("name", deptName);
				errMsgMap.put("module", "Admin");
				errMsgMap.put("subModule", "Manage Business Units");
				errMsgMap.put("probCause", cause);
				errMsgMap.put("operation", 4);
				errMsgMap.put("typeOfInfo", typeInfo);
				errMsgMap.put("otherAction","restored");
				ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
			}
			} else {
				if (json == null) {
					json = new JSONObject();
				}
				json.put("msg_type", "failure");
				json.put("msg",
						rBundle.getString("sdp.permission.denied.fullmessage"));
			}
			response.setCharacterEncoding("UTF-8");
			response.setContentType("text/json");
			PrintWriter out = response.getWriter();
			out.print(json);
			out.close();
			return mapping.findForward(null);
		} else if ("checkDepartmentName".equals(action)) {
			String value = null;
			String departmentName = null;
			// The name is read from the raw query string and URL-decoded as UTF-8 rather than
			// through getParameter. Every pair whose text starts with "departmentName" is decoded
			// and the last one wins, so a pair such as departmentNameX=a also matches. A pair
			// "departmentName=" splits into a single element, so indexing [1] throws
			// ArrayIndexOutOfBoundsException, and a request with no query string makes
			// getQueryString return null before split.
			String[] str = request.getQueryString().split("&");
			for (int i = 0; i < str.length; i++) {
				if (str[i].startsWith("departmentName")) {
					departmentName = URLDecoder.decode(str[i].split("=")[1],
							"UTF-8");
				}
			}
			String departmentID = request.getParameter("departmentID");
			Criteria deptNameCrit = new Criteria(new Column("Department",
					"DEPARTMENTNAME"), departmentName, QueryConstants.EQUAL, false);
			// When editing, the department's own id is excluded so its unchanged name is not
			// reported as taken; for a new department departmentID is absent or empty and every
			// row is checked.
			if (departmentID != null && !departmentID.equals("")) {
				Criteria deptidCrit = new Criteria(new Column("Department",
						"DEPARTMENTID"), new Long(departmentID), QueryConstants.NOT_EQUAL);
				deptNameCrit = deptNameCrit.and(deptidCrit);
			}
			Long deptID = (Long) DBUtilities.getInstance().getResultObject(
					"Department", deptNameCrit, "DEPARTMENTID");
			// Only whether a matching DEPARTMENTID exists matters; its value is discarded.
			if (deptID != null) {
				value = "true";
			} else {
				value = "false";
			}
			response.setContentType("text/plain");
			PrintWriter out = response.getWriter();
			out.print(value);
			out.close();
			return mapping.findForward(null);
		} else if ("archivedDepartmentAjax".equals(action)) {
			try {
				getArchivedDepartmentList("archivedDepartmentSCP", request);
			} catch (Exception dae) {
				logger.log(
						Level.SEVERE,
						" Exception while trying to get the SCPDepartment List. {0}",
						dae);
			}
			return mapping.findForward("viewDepartmentList");
		}
		 else if ("departmentListAjax".equals(action)) {
			// Same as the archived branch, for active departments.
			try {
				getDepartmentList("departmentSCP", request);
			} catch (Exception dae) {
				logger.log(
						Level.SEVERE,
						" Exception while trying to get the SCPDepartment List. {0}",
						dae);
			}
			return mapping.findForward("viewDepartmentList");
		} else if ("editDepartmentAjax".equals(action)) {
			String departmentID = request.getParameter("departmentID");
			Criteria deptcriteria = new Criteria(new Column("Department",
					"DEPARTMENTID"), new Long(departmentID), QueryConstants.EQUAL);
			String departmentName = (String) DBUtilities.getInstance()
					.getResultObject("Department", deptcriteria,
							"DEPARTMENTNAME");
			String description = (String) DBUtilities.getInstance()
					.getResultObject("Department", deptcriteria, "DESCRIPTION");
			Long departmentTimeZone = (Long) DBUtilities.getInstance()
					.getResultObject("Department", deptcriteria, "TIMEZONEID");
			String departmentTimeZoneStr = null;
			if (departmentTimeZone != null) {
				departmentTimeZoneStr = departmentTimeZone.toString();
			} else {
				departmentTimeZoneStr = "";
			}

			f.setDepartmentName(departmentName);
			f.setDescription(description);
			f.setDepartmentID(departmentID);

			logger.log(Level.INFO, " Department TimeZone Str. {0}",
					departmentTimeZoneStr);
			f.setDepartmentTimeZone(departmentTimeZoneStr);

			request.setAttribute("editDepartment", "editDepartment");
			return mapping.findForward("viewDepartmentList");
		}
		// Setting the departmentID as a part of user_department
		else if ("setDepartmentID".equals(action)) {
			// Makes the chosen department the logged-in user's current one, both in
			// User_Department and in the session, and replies with the department name, or "false"
			// when the table or session update fails.
			String value = null;
			String departmentID = request.getParameter("departmentID");
			Long deptid = new Long(departmentID);
			Criteria deptcrit = new Criteria(new Column("Department",
					"DEPARTMENTID"), deptid, QueryConstants.EQUAL);
			// The name lookup is outside the try; when no department has this id it yields null,
			// which is then stored in the session and printed.
			String departmentName = (String) DBUtilities.getInstance()
					.getResultObject("Department", deptcrit, "DEPARTMENTNAME");
			Long loggedInuserID = ServiceDeskUtil.getInstance()
					.getLoggedInUserID(request);
			try {
				Criteria deptidcriteria = new Criteria(new Column(
						"User_Department", "USERID"), loggedInuserID, QueryConstants.EQUAL);
				Long departmentIDindb = (Long) DBUtilities.getInstance()
						.getResultObject("User_Department", deptidcriteria,
								"DEPARTMENTID");
				// Three cases: a row holding another department is updated to the new id; no row
				// at all gets a new User_Department row inserted; a row already holding this id is
				// left alone. The session attributes are set in all three.
				if (departmentIDindb != null && !departmentIDindb.equals(deptid)) {
					DataObject updobj = ResourcesUtil.getInstance()
							.getPersistenceRemote()
							.get("User_Department", deptidcriteria);
					updobj.set("User_Department", "DEPARTMENTID", deptid);
					ResourcesUtil.getInstance().getPersistenceRemote()
							.update(updobj);
				} else if (departmentIDindb == null) {
					DataObject addobj = ResourcesUtil.getInstance()
							.getPersistenceRemote().constructDataObject();
					Row userdept = new Row("User_Department");
					userdept.set("USERID", loggedInuserID);
					userdept.set("DEPARTMENTID", deptid);
					addobj.addRow(userdept);
					ResourcesUtil.getInstance().getPersistenceRemote()
							.add(addobj);
				}
				HttpSession session = request.getSession();
				session.setAttribute("departmentIDSCP", deptid);
				session.setAttribute("departmentNameSCP", departmentName);
				value = departmentName;
			} catch (Exception e) {
				logger.log(
						Level.SEVERE,
						"Exception while setting the department to User_department and session : "
								+ e);
				value = "false";
			}
			response.setCharacterEncoding("UTF-8");
			response.setContentType("text/plain");
			PrintWriter out = response.getWriter();
			out.print(value);
			out.close();
			return mapping.findForward(null);
		} else if ("checkDepartmentCount".equals(action)) {
			String value = null;
			Properties licenseProps = null;
			String allowedDept = null;
			
			Wield w = Wield.getInstance();
			ServiceDeskUtil.getInstance().initLicenseProps();
			String scpVersion = w.getLicenseTypeString();
			try {
				licenseProps = ServiceDeskUtil.getInstance()
						.getLicenseProperties();
				allowedDept = (String) licenseProps.get("NoOfBusinessUnits");
				// With no NoOfBusinessUnits property, a "Standard" license type allows 1
				// department and any other type allows 3.
				if(allowedDept == null){
					  if(scpVersion != null && scpVersion.equals("Standard")){
	           		  allowedDept = "1";
	           		  }else{
	           			allowedDept = "3";  }
				}
			} catch (Exception e) {
				// If reading the license fails, allowedDept stays null and the null branch below
				// replaces this message with the limit-reached text formatted with 1.
				value = ResourcesUtil
						.getInstance()
						.getResourceBundle(request)
						.getString(
								"sdp.admin.technician.addtechnician.failure.checklicense");
				logger.log(Level.SEVERE,
						"Exception while getting the license details :  " + e);
			}
			// "unlimited" in any letter case skips counting. Any other value must parse as an int,
			// or Integer.parseInt throws NumberFormatException out of execute.
			if (allowedDept != null
					&& !"unlimited".equalsIgnoreCase(allowedDept)) {
				int allowedDeptCount = Integer.parseInt(allowedDept);
				int departmentCount = 0;
				try {
					// Counts departments with ISDELETED false by loading them all and taking the
					// row count, so archived ones do not use up the limit.
					Criteria ownercrit = new Criteria(new Column("Department",
							"ISDELETED"), new Boolean(false), QueryConstants.EQUAL);
					DataObject dob = ResourcesUtil.getInstance()
							.getPersistenceRemote()
							.get("Department", ownercrit);
					departmentCount = dob.size("Department");
					logger.log(Level.INFO, "Department Count : {0}",
							departmentCount);
				} catch (Exception e) {
					// If counting fails, departmentCount stays 0, so with a limit of 1 or more the
					// comparison below overwrites this message with "false".
					value = ResourcesUtil
							.getInstance()
							.getResourceBundle(request)
							.getString(
									"sdp.admin.technician.addtechnician.failure.checklicense");
					logger.log(Level.SEVERE,
							"Exception while getting Department Count : " + e);
				}
				// Worked example: a limit of 3 with 3 active departments gives 3 <= 3, so the
				// reply is the limit-reached message formatted with 3; with 2 active the reply is
				// "false".
				if (allowedDeptCount <= departmentCount) {
					value = MessageFormat
							.format(ResourcesUtil
									.getInstance()
									.getResourceBundle(request)
									.getString(
											"sdp.admin.technician.adddepartment.license.failure"),
									new Integer(allowedDeptCount));
				} else {
					value = "false";
				}
			} else if (allowedDept == null) {
				value = MessageFormat.format(ResourcesUtil.getInstance()
						.getResourceBundle(request)
						.getString("sdp.admin.technician.adddepartment.license.failure"), 1);
			} else {
				value = "false";
			}
			response.setCharacterEncoding("UTF-8");
			response.setContentType("text/plain");
			PrintWriter out = response.getWriter();
			out.print(value);
			out.close();
			return mapping.findForward(null);
		}
		// make a department as default
		else if ("makeAsDefaultDepartment".equals(action)) {
			// Makes the department the default through the DefaultDepartment table and replies
			// with JSON; only a GlobalAdmin may do it.
			Long loggedInuserID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
			Long deptId = ServiceDeskUtil.getInstance().getDepartmentID(request);
			Vector roleVector = ServiceDeskUtil.getInstance().getUserRolesAndSubRoles(loggedInuserID, deptId);
			JSONObject json = new JSONObject();
			ResourceBundle rBundle = ResourcesUtil.getInstance().getResourceBundle(request);
			if (roleVector.contains("GlobalAdmin")) {
				String errLogMsg = "Error while making a business unit default";
				int typeInfo = 1;
				String cause = "Not Defined";
				String errorType = "Success";
				String value = null;
				logger.log(Level.INFO, "makeAsDefaultDepartment inside:");
				String depID = request.getParameter("departmentID");
				String deptName = "";
				try {
					// The select fetches the department's id and name up front; the name is read
					// from it only when the default update reports true.
					Criteria crit = new Criteria(Column.getColumn("Department", "DEPARTMENTID"), new Long(depID), QueryConstants.EQUAL);
					SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("Department"));
					sqi.addSelectColumn(Column.getColumn("Department", "DEPARTMENTID"));
					sqi.addSelectColumn(Column.getColumn("Department", "DEPARTMENTNAME"));
					sqi.setCriteria(crit);
					DataObject deptDObj = DataAccess.get(sqi);
					// updateColumnStatus writes the new DEPARTMENTID into DefaultDepartment; a
					// false result and a thrown exception both give the same failure message, with
					// cause set to a fixed text or to the exception text.
					boolean result = Boolean.valueOf(DBUtilities.getInstance().updateColumnStatus("DefaultDepartment", "DEPARTMENTID",new Long(depID), null));
					if (result) {
						typeInfo = 2;
						Row deptRow = deptDObj.getRow("Department");
						deptName = (String) deptRow.get("DEPARTMENTNAME");
						json.put("msg_type", "success");
						json.put("msg", rBundle.getString("sdp.admin.department.makeasdefaultdepartment.success"));
					} else {
						json.put("msg_type", "error");
						json.put("msg", rBundle.getString("sdp.admin.department.makeasdefaultdepartment.failure.defaulterror"));
						errorType = "Exception";
						cause = "Exception while performing (make BU as default) action.";

					}
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Exception occurred while making the Department as default department." + e);
					json.put("msg_type", "error");
					json.put("msg", rBundle.getString("sdp.admin.department.makeasdefaultdepartment.failure.defaulterror"));
					errorType = "Exception";
					cause = e.toString();

				}

				// The list model is rebuilt whatever the outcome, and errorType goes on the
				// request although the reply itself is JSON.
				try {
					getDepartmentList("departmentSCP", request);
				} catch (Exception dae) {
					logger.log(Level.SEVERE,
							" Exception while trying to get the SCPDepartment List. {0}",
							dae);
				}
				request.setAttribute("errorType", errorType);
				// Audit entry with operation 4 and otherAction "marked as default", written on
				// both success and failure.
				HashMap<String, Object> errMsgMap = new HashMap<String, Object>();
				errMsgMap.put("id", depID);
				errMsgMap.put("name", deptName);
				errMsgMap.put("module", "Admin");
				errMsgMap.put("subModule", "Manage Business Units");
				errMsgMap.put("probCause", cause);
				errMsgMap.put("operation", 4);
				errMsgMap.put("typeOfInfo", typeInfo);
				errMsgMap.put("otherAction", "marked as default");
				ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
			} else {
				json.put("msg_type", "failure");
				json.put("msg",	rBundle.getString("sdp.permission.denied.fullmessage"));
			}
			response.setCharacterEncoding("UTF-8");
			response.setContentType("text/json");
			PrintWriter out = response.getWriter();
			out.print(json);
			out.close();
			return mapping.findForward(null);
		} else if ("update_dept".equals(action)) {
			Long loggedInuserID = ServiceDeskUtil.getInstance()
			.getLoggedInUserID(request);
			Long deptId = ServiceDeskUtil.getInstance()
			.getDepartmentID(request);
			Vector roleVector = ServiceDeskUtil.getInstance()
					.getUserRolesAndSubRoles(loggedInuserID, deptId);
			JSONObject outputJson = new JSONObject();
			ResourceBundle rBundle = ResourcesUtil.getInstance()
				.getResourceBundle(request);
			if (roleVector.contains("SDAdmin")) {
				String jsonString = request.getParameter("items");
				// items must hold id, name, time_zone and description; JSONObject.getString throws
				// JSONException for a missing key, and these reads sit outside the try, so a
				// missing key leaves execute with no reply.
				JSONObject json = new JSONObject(jsonString);
				String msg_type = "success";
				String msg = rBundle.getString("sdp.admin.department.savedepartment.success");
				int typeInfo = 1;
				String cause = "Not Defined";
				String errorType = "Success";
				String departmentIDstr = json.getString("id");
				Long departmentID = new Long(departmentIDstr);
				String departmentName = json.getString("name");
				// An empty time_zone is turned into null so TIMEZONEID is cleared rather than
				// parsed.
				String departmentTimeZone = json.getString("time_zone");
				// The department the request currently works in, compared below with the edited
				// one.
				Long deptID = ServiceDeskUtil.getInstance().getDepartmentID(
						request);
				if("".equals(departmentTimeZone)){
				  departmentTimeZone=null;
				}
		        String  description = json.getString("description");
				try {
					Criteria deptidCrit = new Criteria(new Column("Department",
							"DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
					DataObject updatedobj = ResourcesUtil.getInstance()
							.getPersistenceRemote().get("Department", deptidCrit);
					updatedobj
							.set("Department", "DEPARTMENTNAME", departmentName);
					// ISPORTALENABLED is set to true on every save, whatever it held before.
					updatedobj.set("Department", "ISPORTALENABLED", true);
					updatedobj.set("Department", "DESCRIPTION", description);
					if (departmentTimeZone != null) {
						updatedobj.set("Department", "TIMEZONEID", new Long(
								departmentTimeZone));
					} else {
						updatedobj.set("Department", "TIMEZONEID", null);
					}
					ResourcesUtil.getInstance().getPersistenceRemote()
							.update(updatedobj);
					typeInfo = 2;
				} catch (ServiceDeskException sde) {
					// Each table maps an error-code key to a localized message formatted with the
					// localized department label, and is passed with the exception's error code to
					// AdminUtil.getException to build the reply text.
					Hashtable<String, String> ht = new Hashtable<String, String>();
					ht.put("ER_NO_DATA_EXISTS", MessageFormat
							.format(ResourcesUtil
											.getInstance()
											.getResourceBundle(request)
											.getString(
													"sdp.admin.common.save.failure.nodata"),
									ResourcesUtil
											.getInstance()
											.getResourceBundle(request)
											.getString(
													"sdp.admin.technician.listview.department")));
					ht.put(
							"Default_Message",
							MessageFormat
									.format(ResourcesUtil
											.getInstance()
											.getResourceBundle(request)
											.getString(
													"sdp.admin.common.save.failure.defaulterror"),
											ResourcesUtil
													.getInstance()
													.getResourceBundle(request)
													.getString(
															"sdp.admin.technician.listview.department")));
					msg_type = "error";
					msg = AdminUtil.getException(sde
							.getErrorCode(), request, ht);
					logger.log(
							Level.INFO,
							"ServiceDeskException while updating the department.",
							sde);
					errorType = "Exception";
					cause = sde.toString();
				} catch (DataAccessException dae) {
					// Data-access failures get separate texts keyed by duplicate entry, missing
					// referenced row and null in a required column, plus the default text.
					Hashtable<String, String> ht = new Hashtable<String, String>();
					ht.put(
							"ER_DUP_ENTRY",
							MessageFormat
									.format(ResourcesUtil
											.getInstance()
											.getResourceBundle(request)
											.getString(
													"sdp.admin.common.failure.duplicate"),
											ResourcesUtil
													.getInstance()
													.getResourceBundle(request)
													.getString(
															"sdp.admin.technician.listview.department")));
					ht
							.put(
									"ER_NO_REFERENCED_ROW",
									MessageFormat
											.format(ResourcesUtil
													.getInstance()
													.getResourceBundle(request)
													.getString(
															"sdp.admin.common.save.failure.noreference"),
													ResourcesUtil
															.getInstance()
															.getResourceBundle(
																	request)
															.getString(
																	"sdp.admin.technician.listview.department")));
					ht
							.put(
									"ER_BAD_NULL_ERROR",
									MessageFormat
											.format(ResourcesUtil
													.getInstance()
													.getResourceBundle(request)
													.getString(
															"sdp.admin.common.save.failure.nullvalue"),
													ResourcesUtil
															.getInstance()
															.getResourceBundle(
																	request)
															.getString(
																	"sdp.admin.technician.listview.department")));
					ht
							.put(
									"Default_Message",
									MessageFormat
											.format(ResourcesUtil
													.getInstance()
													.getResourceBundle(request)
													.getString(
															"sdp.admin.common.save.failure.defaulterror"),
													ResourcesUtil
															.getInstance()
															.getResourceBundle(
																	request)
															.getString(
																	"sdp.admin.technician.listview.department")));
					msg_type = "error";
					msg = AdminUtil.getException(dae
							.getErrorCode(), request, ht);
					logger
							.log(
									Level.INFO,
									"DataAccessException while updating the department details ",
									dae);
					errorType = "Exception";
					cause = dae.toString();
				} catch (Exception e) {
					msg_type = "error";
					msg = MessageFormat
							.format(rBundle
									.getString("sdp.admin.common.save.failure.defaulterror"),
									rBundle
											.getString("sdp.admin.technician.listview.department"));
					logger.log(Level.SEVERE,
							" Exception while updating the department details."
									+ e);
					errorType = "Exception";
					cause = e.toString();
				}
				// Only when the save succeeded and the edited department is the current one, its
				// new name goes to the request and to the session's current-department attributes.
				try {
					if ("Success".equals(errorType) && deptID != null
							&& deptID.equals(departmentID)) {
						logger.log(Level.INFO, " Inside if loop");
						request
								.setAttribute("updateDepartmentName",
										departmentName);
						HttpSession session = request
								.getSession();
						session.setAttribute("departmentIDSCP",
								deptID);
						session.setAttribute("departmentNameSCP",
								departmentName);
					}
					// The list is rebuilt even after a failed save; a failure here turns the reply
					// into an error even when the save itself worked.
					getDepartmentList("departmentSCP",
							request);
				} catch (Exception dae) {
					logger
							.log(
									Level.SEVERE,
									" Exception while trying to get the SCPDepartment List. {0}",
									dae);
					msg_type = "error";
					msg = rBundle
							.getString("sdp.admin.department.failure.fetch.departmentlist");
					errorType = "Exception";
				}
				request.setAttribute("errorType", errorType);
				// refreshAdmin is set only when both the save and the list rebuild succeeded.
				if ("Success".equals(errorType)) {
					request.setAttribute("refreshAdmin",
							"refreshAdmin");
				}
				// Audit entry with operation 2 and no otherAction, written on both success and
				// failure.
				HashMap<String, Object> errMsgMap = new HashMap<String, Object>();
				errMsgMap.put("id", departmentIDstr);
				errMsgMap.put("name", departmentName);
				errMsgMap.put("module", "Admin");
				errMsgMap.put("subModule", "Manage Business Units");
				errMsgMap.put("probCause", cause);
				errMsgMap.put("operation", 2);
				errMsgMap.put("typeOfInfo", typeInfo);
				ServiceDeskUtil.getInstance()
						.createMsgNPopulateErrorLog(errMsgMap);
				outputJson.put("msg_type", msg_type);
				outputJson.put("msg", msg);
			} else {
				outputJson.put("msg_type", "failure");
				outputJson.put("msg",
						rBundle
								.getString("sdp.permission.denied.fullmessage"));
			}
			// No return here: control drops to the findForward(null) at the end of execute.
			response.setContentType("text/json");
			response.setCharacterEncoding("UTF-8");
			PrintWriter out = response.getWriter();
			out.print(outputJson);
			out.close();
		} else if ("add_dept".equals(action)) {
			Long loggedInuserID = ServiceDeskUtil.getInstance()
			.getLoggedInUserID(request);
			Long deptId = ServiceDeskUtil.getInstance()
			.getDepartmentID(request);
			Vector roleVector = ServiceDeskUtil.getInstance()
			.getUserRolesAndSubRoles(loggedInuserID, deptId);
			JSONObject outputJson = new JSONObject();
			ResourceBundle rBundle = ResourcesUtil.getInstance()
				.getResourceBundle(request);
			if (roleVector.contains("GlobalAdmin")) {
				outputJson = licenseCheck4Dept(request);// license is checked before storing
				if(outputJson==null){
				outputJson = new JSONObject();
			// Parsed outside the try: items must hold name, description and time_zone, or
			// getString throws out of execute.
			String jsonString = request.getParameter("items");
			JSONObject json = new JSONObject(jsonString);
			String msg_type = "success";
			String msg = rBundle.getString("sdp.admin.department.adddepartment.success");
			
			int typeInfo = 1;
			String cause = "Not Defined";
			String errorType = "Success";
			String departmentName = json.getString("name");
			// The name is trimmed once and the same value is used for the insert, the id lookup
			// and the audit entry, so "  HR " is stored and found as "HR".
			departmentName = departmentName.trim();
			String description = json.getString("description");
			String departmentTimeZone = json.getString("time_zone");
			if("".equals(departmentTimeZone)){
			  departmentTimeZone=null;
			}
			// Creation time in epoch milliseconds.
			Long createdTime = System.currentTimeMillis();
			try {
				DataObject dobj = ResourcesUtil.getInstance()
						.getPersistenceRemote().constructDataObject();
				Row department = new Row("Department");

				department.set("DEPARTMENTNAME", departmentName);
				department.set("ISPORTALENABLED", true);
				department.set("CREATEDBY", loggedInuserID);
				department.set("CREATEDDATE", createdTime);
				department.set("DESCRIPTION", description);
				if (departmentTimeZone != null)
				{
					department.set("TIMEZONEID",new Long(departmentTimeZone));
				} 
				else
				{
					department.set("TIMEZONEID",null);
				}
				dobj.addRow(department);

				ResourcesUtil.getInstance().getPersistenceRemote().add(
						dobj);
				typeInfo = 2;
			} catch (DataAccessException dae) {
				// Same error-code table pattern as update_dept, but with the add-specific message
				// keys, and the reply type is "failure".
				Hashtable<String, String> ht = new Hashtable<String, String>();
				ht
						.put(
								"ER_DUP_ENTRY",
								MessageFormat
										.format(ResourcesUtil
												.getInstance()
												.getResourceBundle(request)
												.getString(
														"sdp.admin.common.failure.duplicate"),
												ResourcesUtil
														.getInstance()
														.getResourceBundle(request)
														.getString(
																"sdp.admin.technician.listview.department")));
				ht
						.put(
								"ER_NO_REFERENCED_ROW",
								MessageFormat
										.format(ResourcesUtil
												.getInstance()
												.getResourceBundle(request)
												.getString(
														"sdp.admin.common.add.failure.noreference"),
												ResourcesUtil
														.getInstance()
														.getResourceBundle(request)
														.getString(
																"sdp.admin.technician.listview.department")));
				ht
						.put(
								"ER_BAD_NULL_ERROR",
								MessageFormat
										.format(ResourcesUtil
												.getInstance()
												.getResourceBundle(request)
												.getString(
														"sdp.admin.common.add.failure.nullvalue"),
												ResourcesUtil
														.getInstance()
														.getResourceBundle(request)
														.getString(
																"sdp.admin.technician.listview.department")));
				ht
						.put(
								"Default_Message",
								MessageFormat
										.format(ResourcesUtil
												.getInstance()
												.getResourceBundle(request)
												.getString(
														"sdp.admin.common.add.failure.defaulterror"),
												ResourcesUtil
														.getInstance()
														.getResourceBundle(request)
														.getString(
																"sdp.admin.technician.listview.department")));

				msg_type = "failure";
				msg = AdminUtil.getException(dae
						.getErrorCode(), request, ht);
				errorType = "Exception";
				logger
						.log(
								Level.INFO,
								"Data Access Exception while adding the Department details {0}",
								dae);

				cause = dae.toString();
			} catch (Exception e) {
				logger
						.log(
								Level.SEVERE,
								" Exception while Saving the Department Details. {0}",
								e);
				msg_type = "failure";
				msg = rBundle
						.getString("sdp.admin.common.add.failure.defaulterror");
				errorType = "Exception";
				cause = e.toString();
			}
			// The new id is found by exact name lookup after the insert. The lookup runs even when
			// the insert failed, but the setup steps below and the session update run only on
			// success, so the id is used only when the insert worked.
			Criteria deptcrit = new Criteria(new Column("Department",
					"DEPARTMENTNAME"), departmentName, QueryConstants.EQUAL);
			Long deptID = (Long) DBUtilities.getInstance()
					.getResultObject("Department", deptcrit, "DEPARTMENTID");
			// scpConfigDeptID is the source department passed to the copy steps, and deptID is the
			// new target department.
			Long scpConfigDeptID = ServiceDeskUtil.getInstance()
					.getSCPConfigDeptID(request);
			// Each setup step has its own try, so a failure in one is written to the error log and
			// the logger and marks the reply as a copy-configuration failure, yet every later step
			// still runs and the department row stays in place.
			if ("Success".equals(errorType)) {
				try {
					// assignGlobalAdmin runs first, before the list views and the copied
					// configuration.
					ServiceDeskUtil.getInstance().assignGlobalAdmin(deptID);
				} catch (Exception e) {
					ServiceDeskUtil.getInstance().populateErrorLog("Admin",
							"Exception while assigning the Global Admin for the department "
									+ deptID, "assignGlobalAdmin");
					logger
							.log(Level.SEVERE,
									"Exception while assigning the Global Admin for the department : {0}",
									e);
					msg_type = "failure";
					msg = rBundle
							.getString("sdp.admin.department.failure.copyconfiguration");
					errorType = "Exception";
				}
				try {
					ServiceDeskUtil.getInstance()
							.departmentDefaultListViews(deptID);
				} catch (Exception e) {
					ServiceDeskUtil
							.getInstance()
							.populateErrorLog("Admin",
									"Exception while populating the default List Views for the department "
											+ deptID,
									"departmentDefaultListViews");
					logger
							.log(
									Level.SEVERE,
									"Exception while populating the default List Views for the department : {0}",
									e);
					msg_type = "failure";
					msg = rBundle
							.getString("sdp.admin.department.failure.copyconfiguration");
					errorType = "Exception";
				}
				try {
					ServiceDeskUtil.getInstance().setCopyConfigSurvey(
							scpConfigDeptID, deptID);
				} catch (Exception e) {
					ServiceDeskUtil.getInstance().populateErrorLog("Admin",
							"Exception while populating the copy config survey for the department "
									+ deptID, "setCopyConfigSurvey");
					logger
							.log(Level.SEVERE,
									"Exception while populating the copy config survey for the department : {0}",
									e);
					msg_type = "failure";
					msg = rBundle
							.getString("sdp.admin.department.failure.copyconfiguration");
					errorType = "Exception";
				}
				try {
					ServiceDeskUtil.getInstance().setCopyConfigCategory(
							scpConfigDeptID, deptID);
				} catch (Exception e) {
					ServiceDeskUtil.getInstance().populateErrorLog("Admin",
							"Exception while populating the copy config Category for the department "
									+ deptID,
							"setCopyConfigCategory");
					logger
							.log(Level.SEVERE,
									"Exception while populating the copy config Category for the department : {0}",
									e);
					msg_type = "failure";
					msg = rBundle
							.getString("sdp.admin.department.failure.copyconfiguration");
					errorType = "Exception";
				}
				try {
					ServiceDeskUtil.getInstance().setCopyConfigStatus(
							scpConfigDeptID, deptID);
				} catch (Exception e) {
					ServiceDeskUtil
							.getInstance()
							.populateErrorLog("Admin",
									"Exception while populating the copy config status for the department "
											+ deptID,
									"setCopyConfigStatus");
					logger
							.log(
									Level.SEVERE,
									"Exception while populating the copy config status for the department : {0}",
									e);
					msg_type = "failure";
					msg = rBundle
							.getString("sdp.admin.department.failure.copyconfiguration");
					errorType = "Exception";
				}
				try {
					ServiceDeskUtil.getInstance().setCopyConfigLevel(
							scpConfigDeptID, deptID);
				} catch (Exception e) {
					ServiceDeskUtil.getInstance().populateErrorLog("Admin",
							"Exception while populating the copy config Level for the department "
									+ deptID, "setCopyConfigLevel");
					logger
							.log(Level.SEVERE,
									"Exception while populating the copy config Level for the department : {0}",
									e);
					msg_type = "failure";
					msg = rBundle
							.getString("sdp.admin.department.failure.copyconfiguration");
					errorType = "Exception";
				}
				try {
					ServiceDeskUtil.getInstance().setCopyConfigMode(
							scpConfigDeptID, deptID);
				} catch (Exception e) {
					ServiceDeskUtil.getInstance().populateErrorLog("Admin",
							"Exception while populating the copy config Mode for the department "
									+ deptID, "setCopyConfigMode");
					logger
							.log(Level.SEVERE,
									"Exception while populating the copy config Mode for the department : {0}",
									e);
					msg_type = "failure";
					msg = rBundle
							.getString("sdp.admin.department.failure.copyconfiguration");
					errorType = "Exception";
				}

				try {
					ServiceDeskUtil.getInstance().setCopyConfigPriority(
							scpConfigDeptID, deptID);
				} catch (Exception e) {
					ServiceDeskUtil
							.getInstance()
							.populateErrorLog("Admin",
									"Exception while populating the copy config Priority for the department "
											+ deptID,
									"setCopyConfigPriority");
					logger
							.log(
									Level.SEVERE,
									"Exception while populating the copy config Priority for the department : {0}",
									e);
					msg_type = "failure";
					msg = rBundle
							.getString("sdp.admin.department.failure.copyconfiguration");
					errorType = "Exception";
				}
				try {
					ServiceDeskUtil.getInstance().setCopyConfigRateType(
							scpConfigDeptID, deptID);
				} catch (Exception e) {
					ServiceDeskUtil
							.getInstance()
							.populateErrorLog(
									"Admin",
									"Exception while populating the copy config RateType for the department "
											+ deptID, "setCopyConfigPriority");
					logger
							.log(
									Level.SEVERE,
									"Exception while populating the copy config RateType for the department : {0}",
									e);
					msg_type = "failure";
					msg = rBundle
							.getString("sdp.admin.department.failure.copyconfiguration");
					errorType = "Exception";
				}
				try {
					ServiceDeskUtil.getInstance().setCopyConfigTimeEntryType(
							scpConfigDeptID, deptID);
				} catch (Exception e) {
					ServiceDeskUtil
							.getInstance()
							.populateErrorLog(
									"Admin",
									"Exception while populating the copy config Time Entry Type for the department "
											+ deptID, "setCopyConfigTimeEntryType");
					logger
							.log(
									Level.SEVERE,
									"Exception while populating the copy config Time Entry Type for the department : {0}",
									e);
					msg_type = "failure";
					msg = rBundle
							.getString("sdp.admin.department.failure.copyconfiguration");
					errorType = "Exception";
				}
				try {
					ServiceDeskUtil.getInstance().setCopyConfigProductType(
							scpConfigDeptID, deptID);
				} catch (Exception e) {
					ServiceDeskUtil
							.getInstance()
							.populateErrorLog(
									"Admin",
									"Exception while populating the copy config Product Type for the department "
											+ deptID, "setCopyConfigProductType");
					logger
							.log(
									Level.SEVERE,
									"Exception while populating the copy config Product Type for the department : {0}",
									e);
					msg_type = "failure";
					msg = rBundle
							.getString("sdp.admin.department.failure.copyconfiguration");
					errorType = "Exception";
				}
				try {
					ServiceDeskUtil.getInstance().setCopyConfigOperHours(
							scpConfigDeptID, deptID);
				} catch (Exception e) {
					ServiceDeskUtil
							.getInstance()
							.populateErrorLog(
									"Admin",
									"Exception while populating the copy config Operational Hours for the department "
											+ deptID, "setCopyConfigOperHours");
					logger
							.log(
									Level.SEVERE,
									"Exception while populating the copy config Operational Hours for the department : {0}",
									e);
					msg_type = "failure";
					msg = rBundle
							.getString("sdp.admin.department.failure.copyconfiguration");
					errorType = "Exception";
				}
				try {
					ServiceDeskUtil.getInstance().setCopyConfigHoliday(
							scpConfigDeptID, deptID);
				} catch (Exception e) {
					ServiceDeskUtil.getInstance().populateErrorLog("Admin",
							"Exception while populating the copy config Holiday for the department "
									+ deptID,
							"setCopyConfigHoliday");
					logger
							.log(Level.SEVERE,
									"Exception while populating the copy config Holiday for the department : {0}",
									e);
					msg_type = "failure";
					msg = rBundle
							.getString("sdp.admin.department.failure.copyconfiguration");
					errorType = "Exception";
				}
				try {
					ServiceDeskUtil.getInstance()
							.setCopyConfigNotificationContent(scpConfigDeptID,
									deptID);
				} catch (Exception e) {
					ServiceDeskUtil
							.getInstance()
							.populateErrorLog(
									"Admin",
									"Exception while populating the copy config Notification Content for the department "
											+ deptID,
									"setCopyConfigNotificationContent");
					logger
							.log(
									Level.SEVERE,
									"Exception while populating the copy config Notification Content for the department : {0}",
									e);
					msg_type = "failure";
					msg = rBundle
							.getString("sdp.admin.department.failure.copyconfiguration");
					errorType = "Exception";
				}
				try {
					ServiceDeskUtil.getInstance().setCopyConfigSupportPlan(
							scpConfigDeptID, deptID);
				} catch (Exception e) {
					ServiceDeskUtil
							.getInstance()
							.populateErrorLog("Admin",
									"Exception while populating the copy config SupportPlan for the department "
											+ deptID,
									"setCopyConfigSupportPlan");
					logger
							.log(
									Level.SEVERE,
									"Exception while populating the copy config SupportPlan for the department : {0}",
									e);
					msg_type = "failure";
					msg = rBundle
							.getString("sdp.admin.department.failure.copyconfiguration");
					errorType = "Exception";
				}
				// These three steps take only the new department id and no source department.
				try {
					ServiceDeskUtil.getInstance().setDefaultConfigValue(deptID);
				} catch (Exception e) {
					ServiceDeskUtil
							.getInstance()
							.populateErrorLog("Admin",
									"Exception while populating the copy config  Default Config Value for the department "
											+ deptID,
									"setDefaultConfigValue");
					logger
							.log(
									Level.SEVERE,
									"Exception while populating the copy config Default Config Value for the department : {0}",
									e);
					msg_type = "failure";
					msg = rBundle
							.getString("sdp.admin.department.failure.copyconfiguration");
					errorType = "Exception";
				}
				try {
					ServiceDeskUtil.getInstance().setDefaultFieldPermissions(
							deptID);
				} catch (Exception e) {
					ServiceDeskUtil
							.getInstance()
							.populateErrorLog(
									"Admin",
									"Exception while populating the copy config  Field permissions for the department "
											+ deptID, "setDefaultConfigValue");
					logger
							.log(
									Level.SEVERE,
									"Exception while populating the copy config Field permissions for the department : {0}",
									e);
					msg_type = "failure";
					msg = rBundle
							.getString("sdp.admin.department.failure.copyconfiguration");
					errorType = "Exception";
				}
				try {
					ServiceDeskUtil.getInstance().setDefaultSLA(deptID);
				} catch (Exception e) {
					ServiceDeskUtil
							.getInstance()
							.populateErrorLog("Admin",
									"Exception while populating the copy config  Default SLA for the department "
											+ deptID,
									"setDefaultSLA");
					logger
							.log(
									Level.SEVERE,
									"Exception while populating the copy config Default SLA for the department : {0}",
									e);
					msg_type = "failure";
					msg = rBundle
							.getString("sdp.admin.department.failure.copyconfiguration");
					errorType = "Exception";
				}

				// The default request template is described by this map: a fixed name and comment,
				// the system user as creator, the current time, and all four flags set to true; it
				// is passed with both the source and the new department id.
				try {
					Long sysUserID = ServiceDeskUtil.getInstance()
							.getSystemUser();
					HashMap templateMap = new HashMap();
					templateMap.put("name", "System Defined Template");
					templateMap.put("comments",
							"This is system defined template");
					templateMap.put("time", System
							.currentTimeMillis());
					templateMap.put("createdby", sysUserID);
					templateMap.put("requester", true);
					templateMap.put("technician", true);
					templateMap.put("accmanager", true);
					templateMap.put("isdefault", true);
					ServiceDeskUtil.getInstance()
							.setCopryConfigDefaultReqTemplate(
									templateMap, scpConfigDeptID, deptID);
				} catch (Exception e) {
					ServiceDeskUtil
							.getInstance()
							.populateErrorLog("Admin",
									"Exception while populating the copy config Default Request Template for the department "
											+ deptID,
									"setCopryConfigDefaultReqTemplate");
					logger
							.log(
									Level.SEVERE,
									"Exception while populating the copy config" +
									"Default Request Template for the department : {0}",
									e);
					msg_type = "failure";
					msg = rBundle
							.getString("sdp.admin.department.failure.copyconfiguration");
					errorType = "Exception";
				}
			}
			// Runs whether or not the insert succeeded, and a failure here also marks the reply as
			// failed.
			try {
				getDepartmentList("departmentSCP", request);
			} catch (Exception dae) {
				logger
						.log(
								Level.SEVERE,
								" Exception while trying to get the SCPDepartment List. {0}",
								dae);
				msg_type = "failure";
				msg = rBundle
						.getString("sdp.admin.department.failure.fetch.departmentlist");
				errorType = "Exception";
			}
			request.setAttribute("errorType", errorType);
			// Only on full success: the user's roles in the new department are placed in the
			// session role table through setUserRoleVecInSession.
			if ("Success".equals(errorType)) {
				request.setAttribute("refreshAdmin", "refreshAdmin");
				   Hashtable allBURoles = ServiceDeskUtil
					.getInstance()
					.getALLBURolesFromSession(
							request);
			   Vector role_Vector = ServiceDeskUtil
					.getInstance()
					.getUserRolesAndSubRoles(
							loggedInuserID,
							deptID);
			   ServiceDeskUtil.getInstance().setUserRoleVecInSession(
					request,
					allBURoles,
					deptID,
					role_Vector);
			}
			// Audit entry with operation 1; it carries no id key, since the new id is known only
			// after a successful insert.
			HashMap<String, Object> errMsgMap = new HashMap<String, Object>();
			errMsgMap.put("name", departmentName);
			errMsgMap.put("module", "Admin");
			errMsgMap.put("subModule", "Manage Business Units");
			errMsgMap.put("probCause", cause);
			errMsgMap.put("operation", 1);
			errMsgMap.put("typeOfInfo", typeInfo);
			ServiceDeskUtil.getInstance()
					.createMsgNPopulateErrorLog(errMsgMap);
			outputJson.put("msg_type", msg_type);
			outputJson.put("msg", msg);
		}
			} else {
				// Callers without GlobalAdmin get the permission-denied failure JSON.
				outputJson.put("msg_type", "failure");
				outputJson.put("msg",
						rBundle
								.getString("sdp.permission.denied.fullmessage"));
			}
			response.setContentType("text/json");
			response.setCharacterEncoding("UTF-8");
			PrintWriter out = response.getWriter();
			out.print(outputJson);
			out.close();
		} else {
			// Default branch for the admin home. forwardTo and isFirstLogin are copied to the
			// request only when present and non-empty, and the wizard flags in the session are
			// reset on each visit.
			String forwardTo = request.getParameter("forwardTo");
			if (forwardTo != null && !forwardTo.equals("")) {
				request.setAttribute("forwardTo", forwardTo);
			}
			String isFirstLogin = request.getParameter("isFirstLogin");
			if (isFirstLogin != null && !isFirstLogin.equals("")) {
				request.setAttribute("isFirstLogin", isFirstLogin);
			}
			HttpSession session = request.getSession();	
			session.setAttribute("showWizard", "false");
			session.setAttribute("wizardName", null);
			request.setAttribute("tabName",
					ResourcesUtil.getInstance().getResourceBundle(request)
							.getString("sdp.header.admin"));
			return mapping.findForward("viewhome");
		}
		// Reached only by update_dept and add_dept, whose replies are already written.
		return mapping.findForward(null);
	}

	/**
	 * Builds the active-department table model for the list view: ISDELETED false and DEPARTMENTID
	 * among the departments the user may see. The model is stored under modelName plus "Model",
	 * e.g. "departmentSCPModel", and the view range is set only when a model was built; view
	 * options are set whenever the method reaches its end.
	 */
	private void getDepartmentList(String modelName, HttpServletRequest request)
			throws Exception {
		Criteria crit = new Criteria(new Column("Department", "ISDELETED"),
				new Boolean(false), QueryConstants.EQUAL);
		CVTableModelImpl model = null;
		// enhancemnet to set list of departments which user can view.
		Vector vect = ServiceDeskUtil.getInstance().getAllDepartmentForUser(
				request);
		// toArray into a Long[] requires every element of the vector to be a Long; any other
		// element type throws ArrayStoreException.
		Long[] deptids = new Long[vect.size()];
		vect.toArray(deptids);

		Criteria crit1 = new Criteria(new Column("Department",
				"DEPARTMENTID"), deptids, QueryConstants.IN);
		crit = crit.and(crit1);

		SelectQuery sqImpl = AdminSelectQueryUtil.getInstance()
				.getSCPDepartmentQuery(crit, "DepartmentList");
		model = (CVTableModelImpl) AdminSelectQueryUtil.getInstance().getCVModel(
				sqImpl);
		modelName = modelName + "Model";
		if (model != null) {
			request.setAttribute(modelName, model);
			AdminUtil.getInstance().setListViewRange(request, model);
		}
		AdminUtil.getInstance().setViewOptionsList(request);
	}

	/**
	 * Same steps as getDepartmentList but for ISDELETED true with the "ArchivedDepartment" query,
	 * stored as "archivedDepartmentSCPModel" for the archivedDepartmentAjax branch.
	 */
	private void getArchivedDepartmentList(String modelName,
			HttpServletRequest request) throws Exception {
		Criteria crit = new Criteria(new Column("Department", "ISDELETED"),
				new Boolean(true), QueryConstants.EQUAL);
		CVTableModelImpl model = null;
		// enhancemnet to set list of departments which user can view.
		// Criteria condition for the department
		Vector vect = ServiceDeskUtil.getInstance().getAllDepartmentForUser(
				request);
		Long[] deptids = new Long[vect.size()];
		vect.toArray(deptids);

		Criteria crit1 = new Criteria(new Column("Department",
				"DEPARTMENTID"), deptids, QueryConstants.IN);
		crit = crit.and(crit1);

		SelectQuery sqImpl = AdminSelectQueryUtil.getInstance()
				.getSCPDepartmentQuery(crit, "ArchivedDepartment");
		model = (CVTableModelImpl) AdminSelectQueryUtil.getInstance().getCVModel(
				sqImpl);
		modelName = modelName + "Model";
		if (model != null) {
			request.setAttribute(modelName, model);
			AdminUtil.getInstance().setListViewRange(request, model);
		}
		AdminUtil.getInstance().setViewOptionsList(request);
	}

	// department time zone
	public Long getTimeZoneId(String code) throws Exception {
		// Looks up the TIMEZONEID whose TIMEZONECODE equals code, such as the JVM's default zone
		// ID; it returns the first matching row's id, or null when none matches, and query errors
		// propagate to the caller.
		Long timeZoneId = null;
		SelectQueryImpl sql = new SelectQueryImpl(new Table("TimeZoneDefinition"));
		sql.addSelectColumn(new Column("TimeZoneDefinition", "*"));
		Criteria crit = new Criteria(new Column("TimeZoneDefinition",
				"TIMEZONECODE"), code, QueryConstants.EQUAL);
		sql.setCriteria(crit);
		DataObject dataObject = ResourcesUtil.getInstance()
				.getPersistenceRemote().get(sql);
		Iterator itr = dataObject.getRows("TimeZoneDefinition");
		if (itr.hasNext()) {
			Row idRow = (Row) itr.next();
			timeZoneId = (Long) idRow.get("TIMEZONEID");
		}
		return timeZoneId;
	}

	// department license check
	private JSONObject licenseCheck4Dept(HttpServletRequest request)
			throws Exception {
		// Returns null when one more active department fits the license, else a JSON object with
		// msg_type "error" and the message; add_dept and restoreDepartment send that object as
		// their reply. The flag starts true and is cleared only by an "unlimited" license or a
		// count under the limit. With a limit of 1 and one active department, 1 <= 1 keeps the
		// flag and the message is formatted with 1; with no active departments the method returns
		// null.
		boolean isBUAddNotAllowed = true;
		String msg = "";

		Properties licenseProps = null;
		String allowedDept = null;
		Wield w = Wield.getInstance();
		ServiceDeskUtil.getInstance().initLicenseProps();
		String scpVersion = w.getLicenseTypeString();
		ResourceBundle rBundle = ResourcesUtil.getInstance()
				.getResourceBundle(request);
		try {
			licenseProps = ServiceDeskUtil.getInstance()
					.getLicenseProperties();
			allowedDept = (String) licenseProps.get("NoOfBusinessUnits");
			// A missing NoOfBusinessUnits falls back to 1 for a "Standard" license type and 3
			// otherwise; calling equals on the literal also covers a null type.
			if (allowedDept == null) {
				   if("Standard".equals(scpVersion)){
                  		  allowedDept = "1";
                  		  }else{
                  			allowedDept = "3";
                  		 }
              }
		} catch (Exception e) {
			// If the license properties cannot be read, allowedDept stays null, so this message is
			// later replaced by the limit text formatted with 1 and the check refuses.
			msg = rBundle
					.getString("sdp.admin.technician.addtechnician.failure.checklicense");
			logger.log(Level.SEVERE,
					"Exception while getting the license details :  {0}", e);
		}
		if (allowedDept != null
				&& !"unlimited".equalsIgnoreCase(allowedDept)) {
			// Any value other than "unlimited" must parse as an int, or NumberFormatException
			// leaves this method and the calling branch.
			int allowedDeptCount = Integer.parseInt(allowedDept);
			int departmentCount = 0;
			try {
				Criteria ownercrit = new Criteria(Column.getColumn(
						"Department", "ISDELETED"), Boolean.FALSE,
						QueryConstants.EQUAL);
				DataObject dob = ResourcesUtil.getInstance()
						.getPersistenceRemote().get("Department", ownercrit);
				departmentCount = dob.size("Department");
				logger.log(Level.INFO, "Department Count : {0} ",
						departmentCount);
			} catch (Exception e) {
				// A failed count leaves departmentCount at 0; for any limit of at least 1 the
				// comparison then allows the add and this message is not returned.
				msg = rBundle
						.getString("sdp.admin.technician.addtechnician.failure.checklicense");
				logger.log(Level.SEVERE,
						"Exception while getting Department Count : {0}", e);
			}
			// Only active departments are counted, so restoring an archived one is refused once
			// the active ones already reach the limit.
			if (allowedDeptCount <= departmentCount) {
				msg = MessageFormat
						.format(rBundle
								.getString("sdp.admin.technician.adddepartment.license.failure"),
								new Integer(allowedDeptCount));
			} else {
				isBUAddNotAllowed = false;
			}
		} else if (allowedDept == null) {
			msg = MessageFormat.format(rBundle
					.getString("sdp.admin.technician.adddepartment.license.failure"), Integer.valueOf(1));
		} else {
			isBUAddNotAllowed = false;
		}

		if (isBUAddNotAllowed) {
			JSONObject json = new JSONObject();
			json.put("msg_type", "error");
			json.put("msg", msg);
			return json;
		}else{
			return null;
		}
	}
	
}
