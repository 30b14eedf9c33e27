/*
 * Backs the incoming-mail settings page: it either tests the mail folder connection, or starts or
 * stops periodic mail fetching and then writes the fetch status into the response. A "Try
 * Connection" form value short-circuits everything else: the connection result becomes a request
 * attribute and control forwards to ConfigureEmail. Otherwise the submit value decides whether
 * MailFetchingSchedule is rebuilt and enabled or its task input disabled, and the outcome goes to
 * the system log. Last, if a mail server row exists, the schedule's task-input status and the last
 * fetch time are printed as "status,time".
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.setup.form.FetchStatusForm;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.workengine.util.PersistenceUtil;

import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class FetchStatusAction extends Action{
	Logger logger = Logger.getLogger(FetchStatusAction.class.getName());
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
	HttpServletResponse response) throws Exception {
		logger.log(Level.INFO,"FSA Into the Fetchstatus action...");
		FetchStatusForm  fsf = (FetchStatusForm) form;
		logger.log(Level.INFO,"Inside submit value");
		String connect = fsf.getConnect();
		logger.log(Level.INFO,"connect value : "+connect);
		boolean isStop = true;
		String errMsg = "";
                String submitValue = request.getParameter("submit");
                // the submit button value is read from the raw query string, else from the posted form
                String[] queryParams = request.getQueryString() == null ? new String[0] : request.getQueryString().split("&");
                 // Any parameter whose name starts with "submit" replaces the value from
                 // getParameter, and the last such parameter in the query string wins.
                 for(int i=0; i<queryParams.length; i++){
                    if(queryParams[i].startsWith("submit")){
                    submitValue = URLDecoder.decode(queryParams[i].split("=")[1], "UTF-8");
                }
            }
            logger.log(Level.INFO,"submitValue value : "+submitValue);
            // Any non-null value other than the localized stop-fetch label means start. A missing
            // submit value leaves isStop true, so such a request stops fetching.
            if(submitValue!=null && !submitValue.equals(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.email.stopfetch"))){
                isStop = false;
            }

		// This branch returns before the schedule and status steps run.
		if(connect!= null && connect.equals("Try Connection")){
			int conRes = MailUtilities.getInstance().tryFolderConnection();
			// A result of 1 means success, and each listed negative code maps to its own message.
			// Any other code sets no tryConnection attribute.
			if(conRes!=1){
				if(conRes==-10)
					request.setAttribute("tryConnection", "Error getting configuration values from database");
				else if(conRes==-20)
					request.setAttribute("tryConnection", "Error getting store instance using protocol");
				else if(conRes==-30)
					request.setAttribute("tryConnection", "Error connecting to store using the given details");
				else if(conRes==-31)
					request.setAttribute("tryConnection", "Authentication Failed using the given username and password");
				else if(conRes==-32)
					request.setAttribute("tryConnection", "Host unknown or not reachable. Try IP if needed");
				else if(conRes==-40)
					request.setAttribute("tryConnection", "Error getting the mailbox on the store.  Check the following : \n \ta) The mailbox can be opened in READ/WRITE mode");
			}else{
				request.setAttribute("tryConnection", "Connection Successful.");
			}
			return mapping.findForward("ConfigureEmail");
		}

		try {
			if(!isStop) {
				errMsg = "Mail fetching started successfully";
				DataObject mailDO = ServiceDeskUtil.getInstance().getIncomingMailServerDetails();
				// The interval defaults to 1 when there are no mail server details; otherwise it
				// is MAILFETCHINTERVAL from the IncomingMailServer row.
				Long schedule = new Long(1);
				if(!mailDO.isEmpty()){
					Row serverRow = mailDO.getRow("IncomingMailServer");
					schedule = (Long) serverRow.get("MAILFETCHINTERVAL");
				}
				// The old schedule is deleted first, so the rows added below rebuild it with the
				// current interval.
				CalendarScheduler.deleteSchedule("MailFetchingSchedule");
				logger.log(Level.INFO,"Going to add preodic schedule task : ");
				DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
				Row sRow = new Row("Schedule");
				sRow.set("SCHEDULE_NAME","MailFetchingSchedule");
				sRow.set("ADMIN_STATUS","Enabled");
				dObject.addRow(sRow);

				Row periodicRow = new Row("Periodic");
				// The Periodic and Scheduled_WorkFlow rows both copy sRow's SCHEDULE_ID, so all
				// three rows refer to the same schedule when they are saved in one add call.
				periodicRow.set("SCHEDULE_ID",sRow.get("SCHEDULE_ID"));
				periodicRow.set("TIME_PERIOD", schedule);
				dObject.addRow(periodicRow);

				Long wfTemplateID = new Long(PersistenceUtil.getIDByNameForWFTemplate("MailFetchingTemplate"));
				Long weID = PersistenceUtil.getModuleID("Helpdesk");

				Row sch_wfRow = new Row("Scheduled_WorkFlow");

				sch_wfRow.set("SCHEDULE_ID",sRow.get("SCHEDULE_ID"));
				sch_wfRow.set("WORKFLOW_TEMPLATE_ID", wfTemplateID);
				sch_wfRow.set("WORKENGINE_ID", weID);
				sch_wfRow.set("TRANSACTION_TIME", 18000);
				dObject.addRow(sch_wfRow);
				logger.log(Level.FINE,"Going to add schedule period : {0} ", dObject);
				ResourcesUtil.getInstance().getPersistenceRemote().add(dObject);


				// Task input is enabled by schedule name only after the rows above have been
				// persisted.
				CalendarScheduler.enableTaskInputForSchedule("MailFetchingSchedule", "MailFetchingTemplate");
			}else{
				errMsg = "Mail fetching stopped successfully";
				// Stopping disables the task input but keeps the schedule rows, and a later start
				// deletes and rebuilds them.
				CalendarScheduler.disableTaskInputForSchedule("MailFetchingSchedule");
			}
			// This runs only when the chosen branch finished without an exception. On failure, a
			// localized failure message is added to the request instead.
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Mail Server Settings", errMsg, "Not Defined", 2, 2);
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception occurred while updating MailFetching ",e);
			ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.email.fetchstatus.failure"),true);
		}

		// ts stays -1 when the lookup throws or returns no Task_Input rows.
		int ts = -1;
		String fetchStat = null;

		DataObject mailDO = ServiceDeskUtil.getInstance().getIncomingMailServerDetails();
		// With no SERVERID, nothing is written to the response and only the forward is returned.
		Integer serverID = (Integer)mailDO.getFirstValue("IncomingMailServer", "SERVERID");
		if(serverID!=null){
			try
			{ 
				SelectQueryImpl selectQuery=new SelectQueryImpl(new Table("Schedule"));
				selectQuery.addSelectColumn(new Column("Schedule","*"));
				selectQuery.addSelectColumn(new Column("Task_Input","*"));
				String[] base={"SCHEDULE_ID"};
				// The inner join keeps only schedules that have Task_Input rows on the same
				// SCHEDULE_ID.
				Join join = new Join("Schedule", "Task_Input",base,base,Join.INNER_JOIN);
				selectQuery.addJoin(join);
				selectQuery.setCriteria(new Criteria(new Column("Schedule","SCHEDULE_NAME"),"MailFetchingSchedule",QueryConstants.EQUAL));

				DataObject dataO=ResourcesUtil.getInstance().getPersistenceRemote().get(selectQuery);
				if(dataO.containsTable("Task_Input")){
					// Only the first Task_Input row's OPERATIONAL_STATUS is used.
					ts = (Integer)dataO.getFirstValue("Task_Input", "OPERATIONAL_STATUS");
				}
			}
			catch(Exception ex){
				System.out.println("Error when getting thread state");
				ex.printStackTrace();
			}

			String value = Integer.toString(ts);

            String lastFetchedTime = "-";
            Date mailFetchedTime = ServiceDeskUtil.getInstance().getLastMailFetchedTime();
            if(mailFetchedTime!=null) {
                lastFetchedTime = mailFetchedTime.toString();
            }
            // For example, when the lookup failed and no fetch time is recorded, the body is
            // "-1,-".
            value = value + "," +lastFetchedTime;

			PrintWriter out = response.getWriter();
			out.print(value);
			out.close();
		}
		// The response may already have been written and closed above.
		return mapping.findForward("null");
	}
}
