/*
 * Serves the Active Directory admin page by first applying whatever the user saved, then reloading
 * the form from stored settings and forwarding to the ActiveDirectory view. An authentication save
 * either switches back to default authentication or enables AD authentication when a public domain
 * with a directory server is configured. A sync save resumes or suspends the synchronization task.
 * The form is then refilled from the import state, the live schedule and its Periodic row. Single
 * sign-on is then set through updateSSO and getSSOStatus, which share the SSO STATUS row in
 * GlobalConfig, and the periodic-schedule query is cached in the sql field across requests.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.supportcenter.activedirectory.form.ActiveDirectoryForm;
import com.adventnet.servicedesk.utils.ADAuthenticationUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ActiveDirectoryAction extends Action {

	private static Logger logger = Logger
			.getLogger(ActiveDirectoryAction.class.getName());

	/**
	 * Built lazily by createSQLforPeriodicSchedule the first time a request needs it and reused by
	 * later requests on this action instance; volatile so other request threads see the
	 * assignment. It stays null if building the query fails.
	 */
	private volatile SelectQueryImpl sql = null;

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		request
				.setAttribute(
						"tabName",
						ResourcesUtil.getInstance().getResourceBundle(request)
								.getString("sdp.header.admin"));

		ADAuthenticationUtil authUtil = null;
		boolean isADAuthentication = false;
		String userName = (String) request.getSession().getAttribute(
				"loginName");
		StringBuffer delBuf = new StringBuffer();
		// Demo builds return before the form is read, so nothing is saved or reloaded.
		if (SDDataManager.getInstance().isDemoBuild()) {
			logger.log(Level.INFO, "Disabling the feature for Demo Build... ");
			String errorMessage = "Active Directory Authentication is disabled for Online Demo version of CalvoDex ServiceDesk Plus.";
			ServiceDeskUtil.addFailureMessage(request, errorMessage, false);
			request.setAttribute("operation_not_supported", errorMessage);
			return mapping.findForward("ActiveDirectory");
		}

		// A failure here is only logged; isADAuthentication then stays false unless a save below
		// sets it, and the SSO step near the end disables single sign-on.
		try {
			authUtil = ADAuthenticationUtil.getInstance();
			isADAuthentication = authUtil.isADAuthenticationEnabled();
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception in AD Util instance {0}", ex
					.getMessage());
			ex.printStackTrace();
		}
		ActiveDirectoryForm adForm = (ActiveDirectoryForm) form;
		String save = adForm.getSave();
		// A non-null save value marks a submitted authentication change; otherwise this whole
		// block is skipped.
		if (save != null) {
			try {
				String enableADAuth = request.getParameter("adauth");
				// An absent adauth parameter means the user switched AD authentication off.
				if (enableADAuth == null) {
					delBuf.append("User:" + userName
							+ " trying to disable Active Directory Authentication"
							+ "\n");
					ServiceDeskUtil.getInstance().populateErrorLog("Admin",
							delBuf.toString(), "");
					logger.log(Level.INFO,
							"Trying to disable Active Directory Authentication by "
									+ userName + ":::: " + delBuf.toString());
					ADAuthenticationUtil.getInstance().enableDefaultAuthentication();
					adForm.setStatus("Disabled");
					isADAuthentication = false;
					ServiceDeskUtil
							.addSuccessMessage(
									request,
									ResourcesUtil
											.getInstance()
											.getResourceBundle(request)
											.getString(
													"sdp.admin.activedirectory.disable.success"));
				} else {
					// check for domain controllers
					String tableName = "DomainInfo";
					String tableName1 = "SDActiveDirectoryInfo";
					// Enabling requires at least one DomainInfo row with ISPUBLIC true that has an
					// SDActiveDirectoryInfo row joined on DOMAINID = DOMAIN_ID; the inner join
					// drops domains without a server entry.
					SelectQuery sq = new SelectQueryImpl(new Table(tableName));
					sq.addSelectColumn(Column.getColumn(tableName, "DOMAINID"));
					sq.addSelectColumn(Column
							.getColumn(tableName, "ISPUBLIC"));
					sq.addSelectColumn(Column.getColumn(tableName1, "AD_ID"));
					sq.addSelectColumn(Column
							.getColumn(tableName1, "DOMAIN_ID"));
					sq.addSelectColumn(Column.getColumn(tableName1,
							"SERVER_NAME"));
					String baseColumns[] = { "DOMAINID" };
					String referenceColumns[] = { "DOMAIN_ID" };
					Join j1 = new Join(tableName, tableName1, baseColumns,
							referenceColumns, Join.INNER_JOIN);
					sq.addJoin(j1);
					Boolean isPublic=new Boolean("true");
					Criteria c=new Criteria(Column.getColumn("DomainInfo", "ISPUBLIC"),isPublic,QueryConstants.EQUAL);
					sq.setCriteria(c);
					System.out.println("The plain SQL Query before getting DataObjec"+RelationalAPI.getInstance().getSelectSQL(sq));
					DataObject dObject = ResourcesUtil.getInstance()
							.getPersistenceRemote().get(sq);
					System.out.println("The dataObjetc fetched is" + dObject);
					// With no such domain only a failure message is added; the stored
					// authentication mode and isADAuthentication are left as they were.
					if (dObject.isEmpty()) {
						ServiceDeskUtil
								.addFailureMessage(
										request,
										ResourcesUtil
												.getInstance()
												.getResourceBundle(request)
												.getString(
														"sdp.admin.activedirectory.enable.failure.incorrectdomaincontroller"),
										false);
					} else {
						delBuf
						.append("User:"
								+ userName
								+ " trying to enable Active Directory Authentication"
								+ "\n");
				ServiceDeskUtil.getInstance().populateErrorLog(
						"Admin", delBuf.toString(), "");
				logger.log(
						Level.INFO,
						"Trying to enable Active Directory Authentication by "
								+ userName + ":::: " + delBuf.toString());
						ADAuthenticationUtil.getInstance().enableADAuthentication();
						adForm.setStatus("Enabled");
						// Setting the local flag keeps the SSO handling below in step with the
						// mode just saved within this same request.
						isADAuthentication = true;
						ServiceDeskUtil
								.addSuccessMessage(
										request,ResourcesUtil.getInstance().getResourceBundle(
												request).getString(
												"sdp.admin.activedirectory.enable.success"));
						
					}
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE,
						"Exception orrured while setting the AD Authentication status ",
						e);
				ServiceDeskUtil
						.addFailureMessage(
								request,
								ResourcesUtil
										.getInstance()
										.getResourceBundle(request)
										.getString(
												"sdp.admin.activedirectory.enable.failure.defaulterror"),
								true);
			}
		}
		String saveADSync = adForm.getSaveADSync();
		if (saveADSync != null) {
			// saving the periodic synchronization schedule
			String isADSync = adForm.getIsADSync();
			String syncInterval = adForm.getSynchronizeInDays();
			String taskTemplateName = "ADSyncronizationTemplate";
			try {
				// A null isADSync throws NullPointerException here, which the catch below turns
				// into the schedule failure message.
				if (isADSync.equalsIgnoreCase("true")) {
					// Days are stored as hours, so 7 days gives 168 Hours. A non-numeric interval
					// throws NumberFormatException, reported through the same catch.
					Long time_period = new Long(syncInterval);
					time_period = time_period * 24; // to convert the time
					// period from days to
					// hours
					String timeUnit = "Hours";
					AdminUtil.getInstance().resumeTask(taskTemplateName,
							time_period, timeUnit);
					ServiceDeskUtil
							.addSuccessMessage(
									request,
									ResourcesUtil
											.getInstance()
											.getResourceBundle(request)
											.getString(
													"sdp.admin.activedirectory.schedulescan.success"));
				}
				else {
					// Turning sync off only suspends the task and adds no success message.
					AdminUtil.getInstance().suspendTask(taskTemplateName);
				}
			} catch (Exception adSyncExp) {
				logger
						.log(
								Level.SEVERE,
								"Exception occured while updating ADSyncronizationSchedule ",
								adSyncExp);
				ServiceDeskUtil
						.addFailureMessage(
								request,
								ResourcesUtil
										.getInstance()
										.getResourceBundle(request)
										.getString(
												"sdp.admin.activedirectory.schedulescan.failure"),
								true);
			}

		}
		try {
			// isADImported is set only when at least one organizational unit has ISUSERSIMPORTED
			// true; an empty result has no ADOrganizationalUnits table and leaves the attribute
			// unset.
			Criteria ouCriteria = new Criteria(Column.getColumn(
					"ADOrganizationalUnits", "ISUSERSIMPORTED"), Boolean
					.valueOf(true), QueryConstants.EQUAL);
			DataObject adouDO = ResourcesUtil.getInstance()
					.getPersistenceRemote().get("ADOrganizationalUnits",
							ouCriteria);
			if (adouDO.containsTable("ADOrganizationalUnits")) {
				request.setAttribute("isADImported", true);
			} else {
				logger
						.log(
								Level.INFO,
								"Users have not been imported yet. So automatic AD syncronization will be disabled");
			}
		} catch (Exception adImpExp) {
			logger
					.log(Level.SEVERE,
							"Exception occured while setting the isADImported parameter",
							adImpExp);
		}
		// The sync flag shown is always reset from the stored schedule state, replacing whatever
		// the form submitted.
		if (AdminUtil.getInstance().isScheduleEnabled(
				"ADSyncronizationTemplate")) {
			adForm.setIsADSync("true");
			logger.log(Level.INFO, "ADSyncronizationSchedule is Enabled");
		} else {
			adForm.setIsADSync("false");
			logger.log(Level.INFO, "ADSyncronizationSchedule is Disabled");
		}
		logger.log(Level.FINE, "isADSync : " + adForm.getIsADSync());
		// getIsADSync was just set to true or false, so this call cannot see null.
		if (adForm.getIsADSync().equalsIgnoreCase("true")) {
			if (sql == null) {
				// creating the SQL query which is to be
				// used every time to get data from
				// DataObject
				createSQLforPeriodicSchedule();
			}
			DataObject formDO = ResourcesUtil.getInstance()
					.getPersistenceRemote().get(sql);
			Row periodicRow = formDO.getRow("Periodic");
			if (periodicRow != null) {
				Long timePeriod = (Long) periodicRow.get("TIME_PERIOD");
				// Stored hours are turned back into days by long division, so 168 shows as 7 and
				// 36 shows as 1, dropping the remainder.
				timePeriod = timePeriod / 24;
				logger.log(Level.INFO, "Time period is " + timePeriod);
				adForm.setSynchronizeInDays(timePeriod.toString());
			} else {
				logger.log(Level.FINE, "no period specified. Setting to null");
				adForm.setSynchronizeInDays("");
			}

		} else {
			logger.log(Level.FINE,
					"IsADSync is false. Setting period to null");
			adForm.setSynchronizeInDays("");
		}
		// SSO is enabled when ssostatus is on and SSO is currently off. It is disabled only on an
		// explicit Save without ssostatus on while SSO is on; otherwise it is left alone. Without
		// AD authentication it is always written as disabled.
		if (isADAuthentication) {
			logger.log(Level.INFO, "ssostatus---->"
					+ request.getParameter("ssostatus"));
			if ("on".equals(request.getParameter("ssostatus")) && !getSSOStatus()) {
				updateSSO("enable", request.getSession());
			} else if (getSSOStatus() && "Save".equals(request.getParameter("save"))
					&& !"on".equals(request.getParameter("ssostatus"))) {
				updateSSO("disable", request.getSession());
			}
			request.setAttribute("isADAuthentication", "true");
		} else {
			updateSSO("disable", request.getSession());
		}
		// The status is read again after any update so the page shows the stored value.
		if (getSSOStatus()) {
			request.setAttribute("isSSOEnabled", "true");
		}
		return mapping.findForward("ActiveDirectory");
	}

	/**
	 * Only the exact string true counts as enabled; a missing or any other value gives false.
	 */
	private boolean getSSOStatus() throws Exception {
		String sso = ServiceDeskUtil.getInstance().getGlobalConfigValue("SSO",
				"STATUS");
		return "true".equals(sso);
	}

	/**
	 * Writes the SSO STATUS row in GlobalConfig and mirrors it in the session; disabling also
	 * removes LOGGED_USER and LOGGED_DOMAIN from the session. Existing SSO category rows are
	 * updated in place, otherwise a new row is added.
	 */
	private void updateSSO(String operation, HttpSession session)
			throws Exception {
		Criteria crit = new Criteria(Column.getColumn("GlobalConfig",
				"CATEGORY"), "SSO", QueryConstants.EQUAL);
		DataObject ssoDO = ResourcesUtil.getInstance().getPersistenceRemote()
				.get("GlobalConfig", crit);
		Row globalRow = new Row("GlobalConfig");
		globalRow.set("CATEGORY", "SSO");
		globalRow.set("PARAMETER", "STATUS");
		if (ssoDO.containsTable("GlobalConfig") && !ssoDO.isEmpty()) {
			if ("disable".equals(operation)) {
				globalRow.set("PARAMVALUE", "false");
				session.setAttribute("SSO_ENABLED", "false");
				session.removeAttribute("LOGGED_USER");
				session.removeAttribute("LOGGED_DOMAIN");
			}

			else {
				globalRow.set("PARAMVALUE", "true");
				session.setAttribute("SSO_ENABLED", "true");
			}
			ssoDO.updateRow(globalRow);
			ResourcesUtil.getInstance().getPersistenceRemote().update(ssoDO);
		} else {
			if ("disable".equals(operation)) {
				globalRow.set("PARAMVALUE", "false");
				session.setAttribute("SSO_ENABLED", "false");
				session.removeAttribute("LOGGED_USER");
				session.removeAttribute("LOGGED_DOMAIN");
			} else {
				globalRow.set("PARAMVALUE", "true");
				session.setAttribute("SSO_ENABLED", "true");
			}
			ssoDO.addRow(globalRow);
			// The insert runs in an explicit user transaction; on failure ServiceDeskUtil.rollback
			// is called and the exception is rethrown to execute.
			ResourcesUtil.getInstance().getUserTransaction().begin();
			try {
				ResourcesUtil.getInstance().getPersistenceRemote().add(ssoDO);
				ResourcesUtil.getInstance().getUserTransaction().commit();
			} catch (Exception e) {
				ServiceDeskUtil.rollback("Exception occurred while rolling back SSO update");
				throw e;
			}
		}
	}

	/**
	 * Selects all Schedule and Periodic columns, inner-joined on SCHEDULE_ID, for the schedule
	 * named ADSyncronizationSchedule, so a schedule without a Periodic row yields no Periodic row
	 * in execute.
	 */
	private void createSQLforPeriodicSchedule() {
		try {
			SelectQueryImpl query = new SelectQueryImpl(new Table("Schedule"));
			query.addSelectColumn(Column.getColumn("Schedule", "*"));
			query.addSelectColumn(Column.getColumn("Periodic", "*"));
			String baseTableColumns[] = { "SCHEDULE_ID" };
			String referencedTableColumns[] = { "SCHEDULE_ID" };
			Join join = new Join("Schedule", "Periodic", baseTableColumns,
					referencedTableColumns, Join.INNER_JOIN);
			query.addJoin(join);
			Criteria cr = new Criteria(Column.getColumn("Schedule",
					"SCHEDULE_NAME"), "ADSyncronizationSchedule",
					QueryConstants.EQUAL);
			query.setCriteria(cr);
			// sql is assigned before the SQL text is generated for logging, so a failure in
			// getSelectSQL still leaves the query cached; exceptions are only logged.
			sql = query;
			String sqlStr=RelationalAPI.getInstance().getSelectSQL(query);
			logger.logp(Level.INFO,"ActiveDirectoryAction","createSQLforPeriodicSchedule","\nSQL query is :"+sqlStr);
		} catch (Exception e) {
			logger.log(Level.INFO,
					"Exception occurred while preparing SQL statement", e);
		}

	}
}
