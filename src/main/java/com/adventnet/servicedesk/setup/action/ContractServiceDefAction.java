/*
 * Struts action that lists, adds, edits, updates and deletes rows of the ServiceDefinition table,
 * picking the branch from the "action" request parameter. The add and update branches read the
 * name and description by splitting and URL-decoding the raw query string, and then write through
 * the persistence layer. The list model is then rebuilt with setForService, an errorType attribute
 * is set, and a map is passed to the error-log helper. In that map, operation is 1 for add, 2 for
 * update and 3 for delete, and typeOfInfo starts at 1 and becomes 2 only after the write returns.
 * editService writes plain text straight to the response, and getContractServiceDetails is shared
 * by edit and update, failing with ER_NO_DATA_EXISTS when no row matches.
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
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.admin.util.AdminUtil;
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

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Holds no state except the static logger, so each request works only on its own request, response
 * and the persistence layer.
 */
public class ContractServiceDefAction extends Action {

	private static Logger logger = Logger.getLogger(ContractServiceDefAction.class.getName());

	/**
	 * A missing or unknown action falls through to the final else, which only rebuilds and shows
	 * the service list.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

		logger.log(Level.INFO, "Inside ContractServiceDefAction ......... ");
		// Set before dispatching, so every branch, including the plain-text editService reply,
		// carries the admin tab name.
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));

		String action = request.getParameter("action");
		logger.log(Level.INFO, "Action is " + action);
		request.setAttribute("task", "SupportService");

		// Forwards to contractServicePage rather than serviceListPage, and a failure while
		// building the list is only logged, so the page is shown anyway.
		if ("showService".equals(action)) {
			try {
				setForService(request);
			} catch (Exception e) {
				logger.log(Level.SEVERE, " Exception while setting values for the Service list page in the method setForIndustry." + e);
			}
			return mapping.findForward("contractServicePage");

		} else if ("saveService".equals(action)) {

			// typeInfo stays 1 and cause stays "Not Defined" unless the add or its error handling
			// below changes them.
			int typeInfo = 1;
			String cause = "Not Defined";
			String serviceName = null;
			String errorType = "Success";
			String serviceDescription = null;
			// Values come only from the URL query, and with no query string getQueryString returns
			// null and this split throws out of execute. Each pair is split at its first "=" only,
			// so "serviceName=Mail%20Relay" gives "Mail%20Relay", which decodes to "Mail Relay",
			// and "+" decodes to a space. Keys are matched by prefix, so a later pair whose key
			// starts with "serviceName" overwrites an earlier one.
			String str[] = request.getQueryString().split("&");
			for (int i = 0; i < str.length; i++) {
				if (str[i].startsWith("serviceName")) {
					serviceName = URLDecoder.decode(str[i].split("=", 2)[1], "UTF-8");
				} else if (str[i].startsWith("serviceDescription")) {
					serviceDescription = URLDecoder.decode(str[i].split("=", 2)[1], "UTF-8");
				}
			}  
			// The new row is tied to the requester's department, the same department setForService
			// filters the list by.
			Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
			try {

				// The row is added to an empty DataObject and persisted with a single add call,
				// and SERVICEID is not set here.
				DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();

				Row r_conService = new Row("ServiceDefinition");
				r_conService.set("SERVICENAME", serviceName);
				r_conService.set("DESCRIPTION", serviceDescription);
				r_conService.set("DEPARTMENTID", departmentID);
				dobj1.addRow(r_conService);
				ResourcesUtil.getInstance().getPersistenceRemote().add(dobj1);
				// Reached only when add returns without throwing, which marks the log entry as a
				// success.
				typeInfo = 2;
			}
			catch (DataAccessException dae) {
				// Lookup keys are the error-code names, plus a Default_Message entry.
				// AdminUtil.handleException receives the exception's error code and this table, so
				// a duplicate name, a missing reference or a null column each gets its own
				// localized failure text.
				ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Contract Service.");
				Hashtable<String, String> ht = new Hashtable<String, String>();
				ht.put("ER_DUP_ENTRY",	ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.contractservice.addcontractservice.failure.duplicate"));
				ht.put("ER_NO_REFERENCED_ROW", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.contractservice.addcontractservice.failure.noreference"));
				ht.put("ER_BAD_NULL_ERROR", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.contractservice.addcontractservice.failure.nullvalue"));
				ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.contractservice.addcontractservice.failure.defaulterror"));
				
				AdminUtil.handleException(dae.getErrorCode(), request, ht);
				logger.log(Level.SEVERE, "Exception while adding the Contract Service details " + dae);
				errorType = "Exception";
				cause = dae.toString();
			} catch (Exception e) {
				// Any other failure gets only the generic default message.
				ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Contract Service.");

				ServiceDeskUtil.addFailureMessage(request,
						ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.contractservice.addcontractservice.failure.defaulterror"), true);
				logger.log(Level.SEVERE, " Exception while adding the Contract Service details : " + e);
				errorType = "Exception";
				cause = e.toString();
			}
			// The list is rebuilt whether or not the add worked. A failure here sets errorType to
			// Exception even after a successful add, while typeInfo stays 2.
			try {
				setForService(request);
			} catch (Exception e) {
				logger.log(Level.SEVERE, " Exception while setting values for the Service list page in the method setForService." + e);
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.contractservice.listview.failure"), true);
				logger.log(Level.SEVERE, " Exception while trying to get the industry List." + e);
				errorType = "Exception";
			}

			// The success message is added only after the list rebuild and only when typeInfo is
			// 2. Update and delete add theirs inside the try instead.
			if (typeInfo == 2) {
				ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request)
						.getString("sdp.admin.contractservice.addcontractservice.success"));
			}
			request.setAttribute("errorType", errorType);

			// No id is logged for an add, because the new row's key is never read back.
			HashMap<String, Object> errMsgMap = new HashMap<>();
			errMsgMap.put("name", serviceName);
			errMsgMap.put("module", "Admin");
			errMsgMap.put("subModule", "Support Service");
			errMsgMap.put("probCause", cause);
			errMsgMap.put("operation", 1);
			errMsgMap.put("typeOfInfo", typeInfo);
			ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
			return mapping.findForward("serviceListPage");
		}

		else if ("editService".equals(action)) {
			// Ends as "name&&SERVICEDESC&&description" from updateFormData, or "false" if anything
			// in it throws.
			String value = null;
			String conServiceID = request.getParameter("conServiceID");

			try {
				value = updateFormData(conServiceID);
			} catch (Exception e) {
				value = "false";
				logger.log(Level.SEVERE, " Exception while fetching the industry details." + e);
			}

			// The reply is written as UTF-8 plain text straight to the response body rather than
			// rendered through a JSP.
			response.setCharacterEncoding("UTF-8");
			response.setContentType("text/plain");
			PrintWriter out = response.getWriter();
			out.print(value);
			out.close();

			return mapping.findForward(null);
		} else if ("updateService".equals(action)) {

			int typeInfo = 1;
			String cause = "Not Defined";
			String serviceName = null;
			String errorType = "Success";
			String serviceDescription = null;
			// Parsed the same way as in saveService, with the same null-query and prefix-match
			// behaviour.
			String str[] = request.getQueryString().split("&");
			for (int i = 0; i < str.length; i++) {
				if (str[i].startsWith("serviceName")) {
					serviceName = URLDecoder.decode(str[i].split("=", 2)[1], "UTF-8");
				} else if (str[i].startsWith("serviceDescription")) {
					serviceDescription = URLDecoder.decode(str[i].split("=", 2)[1], "UTF-8");
				}
			}

			// A missing or non-numeric id makes new Long throw NumberFormatException, which lands
			// in the generic catch below.
			String contractServiceID = request.getParameter("conServiceID");
			try {
				// The existing row is loaded first, so only SERVICENAME and DESCRIPTION change,
				// while DEPARTMENTID and any other columns keep their stored values. If no row
				// matches, getContractServiceDetails throws the ServiceDeskException handled
				// below.
				DataObject serviceDO_before = getContractServiceDetails(new Long(contractServiceID));
				if (serviceDO_before.containsTable("ServiceDefinition")) {
					serviceDO_before.set("ServiceDefinition", "SERVICENAME", serviceName);
					serviceDO_before.set("ServiceDefinition", "DESCRIPTION", serviceDescription);
				}
				ResourcesUtil.getInstance().getPersistenceRemote().update(serviceDO_before);
				typeInfo = 2;
				
				ServiceDeskUtil.addSuccessMessage(
						request,
						ResourcesUtil
								.getInstance()
								.getResourceBundle(request)
								.getString(
										"sdp.admin.contractservice.savecontractservice.success"));
			} catch (ServiceDeskException sde) {
				// This catch handles the not-found case raised by getContractServiceDetails,
				// mapping ER_NO_DATA_EXISTS to the localized "no data" message.
				ServiceDeskUtil.rollback("Exception while rolling back transaction, update of Contract Service: " + contractServiceID);
				Hashtable<String, String> ht = new Hashtable<String, String>();
				ht.put("ER_NO_DATA_EXISTS",
						ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.contractservice.savecontractservice.failure.nodata"));
				ht.put("Default_Message",
						ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.contractservice.savecontractservice.failure.defaulterror"));
				AdminUtil.handleException(sde.getErrorCode(), request, ht);
				logger.log(Level.SEVERE, "Exception while saving the contract service." + sde);
				errorType = "Exception";
				cause = sde.toString();
			} catch (DataAccessException dae) {
				ServiceDeskUtil.rollback("Exception while rolling back transaction, update of Contract Service : " + contractServiceID);
				Hashtable<String, String> ht = new Hashtable<String, String>();
				ht.put("ER_DUP_ENTRY", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.contractservice.savecontractservice.failure.duplicate"));
				ht.put("ER_NO_REFERENCED_ROW", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.contractservice.savecontractservice.failure.noreference"));
				ht.put("ER_BAD_NULL_ERROR", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.contractservice.savecontractservice.failure.nullvalue"));
				ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.contractservice.savecontractservice.failure.defaulterror"));
				AdminUtil.handleException(dae.getErrorCode(), request, ht);
				logger.log(Level.SEVERE, "Exception while saving the Contract Service details " + dae);
				// The id is put back on the request for data-access and generic failures, but not
				// for the not-found case above.
				request.setAttribute("contractServiceID", contractServiceID);
				errorType = "Exception";
				cause = dae.toString();
			} catch (Exception e) {
				ServiceDeskUtil.rollback("Exception while rolling back transaction, update of Contract Service: " + contractServiceID);
				ServiceDeskUtil.addFailureMessage(request,
						ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.contractservice.savecontractservice.failure.defaulterror"), true);
				logger.log(Level.SEVERE, " Exception while saving the contract service details : " + e);
				request.setAttribute("contractServiceID", contractServiceID);
				errorType = "Exception";
				cause = e.toString();
			}
			// As in saveService, a failed rebuild sets errorType to Exception even when the update
			// itself succeeded.
			try {
				setForService(request);
			} catch (Exception e) {
				logger.log(Level.SEVERE, " Exception while setting values for the Service list page in the method setForService." + e);
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.contractservice.listview.failure"), true);
				logger.log(Level.SEVERE, " Exception while trying to get the industry List." + e);
				errorType = "Exception";
			}
			request.setAttribute("errorType", errorType);

			HashMap<String, Object> errMsgMap = new HashMap<>();
			// Unlike the add log, the update log carries the id, together with operation 2.
			errMsgMap.put("id", contractServiceID);
			errMsgMap.put("name", serviceName);
			errMsgMap.put("module", "Admin");
			errMsgMap.put("subModule", "Support Service");
			errMsgMap.put("probCause", cause);
			errMsgMap.put("operation", 2);
			errMsgMap.put("typeOfInfo", typeInfo);
			ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
			return mapping.findForward("serviceListPage");
		}

		else if ("deleteService".equals(action)) {

			int typeInfo = 1;
			String cause = "Not Defined";
			String errorType = "Success";
			String serviceName = null;
			// Only the id comes from the request, so the name is read from the table before
			// deleting so the log entry can show it.
			String conServiceID = request.getParameter("conServiceID"); 
			try {
			
				// The same criteria drives both the name lookup and the delete, so both act on
				// exactly the rows with this SERVICEID.
				Criteria crit = new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), new Long(conServiceID), QueryConstants.EQUAL);
				SelectQueryImpl sqi = new SelectQueryImpl(new Table("ServiceDefinition"));
				sqi.addSelectColumn(Column.getColumn("ServiceDefinition", "SERVICEID"));
				sqi.addSelectColumn(Column.getColumn("ServiceDefinition", "SERVICENAME"));
				sqi.setCriteria(crit);
				RelationalAPI relapi = RelationalAPI.getInstance();
				// The connection is taken outside the inner try, so a failure to get it skips the
				// delete and goes to the generic catch.
				Connection conn = relapi.getConnection();
				// Lookup errors are only logged at INFO, so the delete still runs and the log
				// entry then has a null name.
				try {
					DataSet ds = relapi.executeQuery(sqi, conn);

					// Column 2 is SERVICENAME, the second select column. If several rows matched,
					// the last one's name is kept.
					while (ds.next()) {
						serviceName = (String) ds.getValue(2);

					}
					ds.close();

				} catch (Exception e) {
					logger.log(Level.INFO, "Exception while getting mode name  {0}", e);
				} finally {
					// The connection is closed in finally whether or not the lookup succeeded, and
					// a failure to close is only logged.
					try {
						if (conn != null) {
							conn.close();
						}
					} catch (Exception e) {
						logger.log(Level.INFO, "Exception while closing connection after getting dept id   {0}", e);
					}
				}
				
				// Deletes through the persistence layer by criteria. Unlike the add and update
				// branches, its failures below call no rollback.
				ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);
				typeInfo = 2;
				ServiceDeskUtil.addSuccessMessage(
						request,
						ResourcesUtil
								.getInstance()
								.getResourceBundle(request)
								.getString(
										"sdp.admin.contractservice.deletecontractservice.success"));
			} catch (DataAccessException dae) {
				logger.log(Level.SEVERE, "Exception occurred while deleting Contract Service." + dae);
				Hashtable<String, String> ht = new Hashtable<String, String>();
				ht.put("ER_NO_DATA_EXISTS", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.contractservice.deletecontractservice.failure.nodata"));
				// ER_ROW_IS_REFERENCED gets its own message, for a delete refused because other
				// rows still reference this service.
				ht.put("ER_ROW_IS_REFERENCED", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.contractservice.deletecontractservice.failure.referenced"));
				ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.contractservice.deletecontractservice.failure.defaulterror"));
				AdminUtil.handleException(dae.getErrorCode(), request, ht);
				errorType = "Exception";
				cause = dae.toString();
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception occurred while deleting Contract Service." + e);
				ServiceDeskUtil.addFailureMessage(request,
						ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.contractservice.deletecontractservice.failure.defaulterror"), true);
				errorType = "Exception";
				cause = e.toString();
			}
			// As in the other write branches, a failed rebuild sets errorType to Exception even
			// after a successful delete.
			try {
				setForService(request);
			} catch (Exception e) {
				logger.log(Level.SEVERE, " Exception while setting values for the Service list page in the method setForService." + e);
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.contractservice.listview.failure"), true);
				logger.log(Level.SEVERE, " Exception while trying to get the industry List.", e);
				errorType = "Exception";
			}
			request.setAttribute("errorType", errorType);

			HashMap<String, Object> errMsgMap = new HashMap<>();
			errMsgMap.put("id", conServiceID);
			errMsgMap.put("name", serviceName);
			errMsgMap.put("module", "Admin");
			errMsgMap.put("subModule", "Support Service");
			errMsgMap.put("probCause", cause);
			// Operation 3 marks a delete, and the id is logged as the raw request string.
			errMsgMap.put("operation", 3);
			errMsgMap.put("typeOfInfo", typeInfo);
			ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
			return mapping.findForward("serviceListPage");
		} else {
			// The fallback for any other action only rebuilds the list, and a failure is logged
			// without a user message.
			try {
				setForService(request);
			} catch (Exception e) {
				logger.log(Level.SEVERE, " Exception while setting values for the Service list page in the method setForService." + e);
			}
			return mapping.findForward("serviceListPage");
		}

	}

	/**
	 * Builds the "contractService" list model for the requester's department. When the model is
	 * null, neither the model attribute nor the list range is set, but the view options are still
	 * set. Exceptions pass to the caller, and every caller catches them.
	 */
	private void setForService(HttpServletRequest request) throws Exception {

		Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);

		CVTableModelImpl model = (CVTableModelImpl) AdminSelectQueryUtil.getInstance().setCVTableModelToAdmin("contractService", departmentID);

		if (model != null) {
			request.setAttribute("contractServiceModel", model);
			AdminUtil.setListViewRange(request, model);
		}
		AdminUtil.setViewOptionsList(request);
	}

	/**
	 * Joins the name and description with "&&SERVICEDESC&&" for the editService reply, and a null
	 * description becomes "". For example, name "Mail" with no description gives
	 * "Mail&&SERVICEDESC&&". If the table were absent, both values stay null and string
	 * concatenation yields "null&&SERVICEDESC&&null". A bad id or a missing row throws to the
	 * caller, which replies "false".
	 */
	private String updateFormData(String conServiceID) throws Exception {
		String value = null;
		String serviceName = null;
		String serviceDescription = null;

		DataObject conserDO = getContractServiceDetails(new Long(conServiceID)); 
		if (conserDO.containsTable("ServiceDefinition")) {
			serviceName = (String) conserDO.getFirstValue("ServiceDefinition", "SERVICENAME");
			serviceDescription = (String) conserDO.getFirstValue("ServiceDefinition", "DESCRIPTION");
			if (serviceDescription == null) {
				serviceDescription = "";
			}

		}

		value = serviceName + "&&" + "SERVICEDESC" + "&&" + serviceDescription; 

		logger.log(Level.INFO, " value = " + value);
		return value;
	}

	/**
	 * Fetches the ServiceDefinition rows whose SERVICEID equals the given id. An empty result
	 * becomes a ServiceDeskException carrying the error code looked up for ER_NO_DATA_EXISTS,
	 * which the update branch maps to its "no data" message. Entry and exit are traced through the
	 * logger's entering and exiting calls, which log at FINER.
	 */
	private DataObject getContractServiceDetails(Long serviceContractID) throws Exception {
		logger.entering("ContractServiceDefAction", "getContractServiceDetails", serviceContractID);
		Criteria criteria = new Criteria(new Column("ServiceDefinition", "SERVICEID"), serviceContractID, QueryConstants.EQUAL);
		DataObject serviceDO = ResourcesUtil.getInstance().getPersistenceRemote().get("ServiceDefinition", criteria);
		if (serviceDO.isEmpty()) {
			ServiceDeskException sde = new ServiceDeskException("Contract Service does not exist.");
			sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
			throw sde;
		}
		logger.exiting("ContractServiceDefAction", "getContractServiceDetails", serviceDO);
		return serviceDO;
	}

}
