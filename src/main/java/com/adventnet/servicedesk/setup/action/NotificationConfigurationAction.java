/*
 * Shows and saves notification templates, each stored per department as one NotificationContent
 * row with a subject and an HTML body. A request with a notifType parameter loads the stored
 * template into the form and puts its display name and two lists of placeholder options on the
 * request. It then forwards to "success", or to "include_success" for the three login lock/unlock
 * templates. A request with action=save and no notifType cleans the submitted body, inserts or
 * updates the row for notificationType and department, and writes a system-log entry. It answers
 * with the plain text "true" or "false". Both paths pick the department the same way and share one
 * lookup helper.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.setup.form.NotificationConfigurationForm;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.supportcenter.apiv2.util.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class NotificationConfigurationAction extends Action{
	private Logger logger = Logger.getLogger(NotificationConfigurationAction.class.getName());
	/**
	 * notifType is tested before action, so a request carrying both is treated as a load and never
	 * saves. A request with neither only forwards to "success" with tabName and task set.
	 */
	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception    
	{
		// Technician sessions get the localized admin header as the tab name.
		if(request.getSession().getAttribute("userType").equals("Technician"))
			request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		NotificationConfigurationForm f = (NotificationConfigurationForm)form;
		logger.log(Level.INFO, "Received Notification Configuration : {0}", f);
		String notifType = request.getParameter("notifType");
		logger.log(Level.INFO, "Notification type : {0}", notifType);
		String type = request.getParameter("type");
		// Only the value "solution" is passed back to the view; any other type parameter is
		// ignored.
		if("solution".equals(type))
		{
                    System.out.println("type is "+type);
			request.setAttribute("type", type);
		}
		request.setAttribute("task", "notDefconfig");
		String action = request.getParameter("action");
	
		if(notifType!=null )
		{
			Long departmentID =null;

			// These three login lock/unlock templates form a group that gets no display-name
			// lookup and no subject option list, and is rendered through the include forward.
			ArrayList securityNotifyToken = new ArrayList();
			securityNotifyToken.add("Unlock_Login_Notify");
			securityNotifyToken.add("Lock_Login_Admin_Notify");
			securityNotifyToken.add("Lock_Login_User_Notify");
			try{
				// System-level templates (forgot password, registration, backup technician and the
				// login group) are stored under the SCP configuration department; every other type
				// uses the department resolved from the request. The save branch repeats the same
				// six names, so the two lists must stay in step.
				if("ForgetPasswd_Notify".equals(notifType) || "Registration_E-Mail".equals(notifType) || "BackUp_Tech_Notify".equals(notifType) ||  securityNotifyToken.contains(notifType)  )
				{
					departmentID = ServiceDeskUtil.getInstance().getSCPConfigDeptID(request);
				}
				else
				{
					 departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
				}
				// Fills the same form object; when no row exists only the type is set, and subject
				// and content keep whatever the form already held.
				f = getNotificationConfiguration(notifType,departmentID,f);
				logger.log(Level.INFO, "Fetched Notification Configuration : {0}", f);
				if( ! securityNotifyToken.contains(notifType) ){
					String notificationFor = getDisplayDescription(request,notifType);
					request.setAttribute("NotificationFor",notificationFor);
				}
			}
			catch(Exception e){
				logger.log(Level.SEVERE,"Exception while fetching notification content.",e);
			}
			
			ArrayList list = null;
			// These four templates keep separate option sets for subject and body, read with the
			// "_subject" and "_description" suffixes. For example, APIKey_Notify reads
			// "APIKey_Notify_subject" here. Other non-login types use one option set for both
			// lists, and the login group leaves this list null. An exception here is not caught
			// and leaves execute.
			if(notifType.equals("ForgetPasswd_Notify") || notifType.equals("APIKey_Notify") || notifType.equals("AddingNote_E-Mail") || notifType.equals("Registration_E-Mail")){
				list = getOption(request,notifType+"_subject");
			}else if(!securityNotifyToken.contains(notifType)){
				list = getOption(request,notifType);
			}
			request.setAttribute("columnNames1",list);
			
			// If getOption throws here, list keeps the value computed for the subject (or null),
			// so columnNames2 then repeats the subject options.
			try{
				if(notifType.equals("ForgetPasswd_Notify") || notifType.equals("APIKey_Notify") || notifType.equals("AddingNote_E-Mail") || notifType.equals("Registration_E-Mail")){
					list = getOption(request,notifType+"_description");
				}else{
					list = getOption(request,notifType);
				}
			}catch(Exception ee){
				logger.log(Level.SEVERE,"Exception while fetching notification content of type  : {0}",notifType);
				logger.log(Level.SEVERE,"Exception while fetching notification content of type  : ",ee);
			}
			request.setAttribute("columnNames2",list);
			if(securityNotifyToken.contains(notifType)){
				return mapping.findForward("include_success");
			}
			return mapping.findForward("success");
		}else if("save".equals(action)){
			StringBuffer errMsg = new StringBuffer();             
			// typeInfo starts at 1 and is set to 2 only after a successful add or update.
			// operation and cause are passed unchanged to the system log.
			int typeInfo = 1;  
			int operation = 2;    
			String cause = "Not Defined";     
			logger.log(Level.INFO, "To be updated Notification Configuration : {0}", f);
			// Text written back as the whole response; set to "false" when the department is
			// missing or the save throws.
			String value="true"; 
			Long departmentID =null;
			String notificationType = request.getParameter("notificationType");

			if("ForgetPasswd_Notify".equals(notificationType) || "Registration_E-Mail".equals(notificationType) || "BackUp_Tech_Notify".equals(notificationType) || "Unlock_Login_Notify".equals(notificationType) || "Lock_Login_Admin_Notify".equals(notificationType) || "Lock_Login_User_Notify".equals(notificationType))
			{
				departmentID = ServiceDeskUtil.getInstance().getSCPConfigDeptID(request);
			}
			else
			{
				 departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
			}
			String subject = f.getSubject();
			String content = f.getContent();
                        // The body is stripped of junk and then HTML-cleaned, in that order,
                        // before storage; the subject is stored exactly as submitted.
                        content = StringUtil.removeJunkInNotification(content);
                        content = StringUtil.getInstance().getCleanHTML(content);
			DataObject dObject = null;
			if(departmentID != null){
                        try{
                               // The existing row, if any, decides between insert and update. The
                               // log message is built before the write, so a failed write still
                               // gets a log entry, with typeInfo left at 1.
                               dObject = getNotificationConfiguration(notificationType,departmentID);
                               errMsg  = getErrorMsgTitleArrayList(request, errMsg,false,notificationType);
                               // No row yet: a new DataObject with a single row carrying type,
                               // subject, body and department is added.
                               if(dObject.isEmpty()){
                                   dObject = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                                   Row r = new Row("NotificationContent");
                                   r.set("NOTIFICATIONTYPE",notificationType);
                                   r.set("SUBJECT",subject);
                                   r.set("CONTENT" ,content);
                                   r.set("DEPARTMENTID",departmentID);
                                   dObject.addRow(r);
                                   ResourcesUtil.getInstance().getPersistenceRemote().add(dObject);
                                   typeInfo = 2;
                               }else{
                                   // Only the first matching row has its subject and body
                                   // replaced; any other matching rows are left as they were.
                                   Row r = dObject.getFirstRow("NotificationContent");
                                   r.set("SUBJECT",subject);                               
                                   r.set("CONTENT" , content);    
                                   dObject.updateRow(r);
                                   ResourcesUtil.getInstance().getPersistenceRemote().update(dObject);
                                   typeInfo = 2;    
                               }
                               
                        }catch(Exception e){
                                   logger.log(Level.SEVERE,"Exception while saving notification content.",e);  
                                   value="false";
                        }
			}else{
                                // With no department nothing is read or written, errMsg stays
                                // empty, and so no system-log entry is made.
                                logger.log(Level.SEVERE,"DepartmentID is not set and hence the notification content is not saved.");  
                                value="false";
                        }
                        // Only types recognized by getErrorMsgTitleArrayList produce text, so
                        // saving any other type writes no system log.
                        if(!"".equals(errMsg.toString())){
                            ServiceDeskUtil.getInstance().populateSystemLog("Admin","Notification Content",errMsg.toString(),cause,typeInfo,operation);
                        }
                        // The result goes straight into the response body, which is closed before
                        // the forward lookup with a null name.
                        response.setCharacterEncoding("UTF-8");
                        response.setContentType("text/plain");
                        PrintWriter out = response.getWriter();  
                        out.print(value);
                        out.close();
                        return mapping.findForward(null);
		}
		// Neither a load nor a save was requested.
		return mapping.findForward("success");
	}	

	/**
	 * Copies the stored subject and body into the form and returns that same form instance; the
	 * type is always set, even when nothing is found.
	 */
	private NotificationConfigurationForm getNotificationConfiguration(String notifType,Long departmentID,NotificationConfigurationForm f) throws Exception{
		DataObject dObject = getNotificationConfiguration(notifType,departmentID);
		f.setNotificationType(notifType);
			if(dObject.isEmpty()){
				return f;
			}
			Row r = dObject.getFirstRow("NotificationContent");
			f.setSubject((String) r.get("SUBJECT"));
			f.setContent( (String) r.get("CONTENT"));
		return f;
	}

	/**
	 * Finds NotificationContent rows whose type matches notifType under LIKE and whose department
	 * equals departmentID. The returned DataObject is empty when none match, which both callers
	 * test with isEmpty.
	 */
	private DataObject getNotificationConfiguration(String notifType,Long departmentID) throws Exception{
		Criteria c = new Criteria(new Column("NotificationContent","NOTIFICATIONTYPE"), notifType, QueryConstants.LIKE );
		c = c.and ( new Criteria(new Column("NotificationContent","DEPARTMENTID"), departmentID, QueryConstants.EQUAL));
		DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().get("NotificationContent",c);
		return dObject;
	}
	

	
	/**
	 * Inserts a "choose" entry with id "0" at the front of the parser's list, in place. For
	 * example, a parser result [A, B] becomes [choose, A, B], so the chooser always opens on the
	 * prompt.
	 */
	private ArrayList getOption(HttpServletRequest request,String notifType)throws Exception{
		ArrayList list =  NotificationStringParser.getOptionsForType(request, notifType);
		CommonListForm clf = new CommonListForm();
		clf.setId("0");
		clf.setName(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.notificationrules.customize.notify.template.choose"));
		list.add(0,clf);
		return list;
	}
	/**
	 * Resolves the department on its own, using the SCP configuration department for only four
	 * names. It reads DISPLAYNAME from the first matching row and translates it as a resource key;
	 * when translation fails, the raw key is returned.
	 */
	private String getDisplayDescription(HttpServletRequest request,String notifType) throws Exception{
		
		Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
		if("ForgetPasswd_Notify".equals(notifType) || "Registration_E-Mail".equals(notifType) || "BackUp_Tech_Notify".equals(notifType) || "Unlock_Login_Notify".equals(notifType)){
			departmentID = ServiceDeskUtil.getInstance().getSCPConfigDeptID(request);
		}
		SDResourceBundle bnd = new SDResourceBundle(request);
		DataObject notDO = getNotificationConfiguration(notifType,departmentID);
		String i18nKey = (String)notDO.getFirstValue("NotificationContent","DISPLAYNAME");
		String value = i18nKey ;
		try{
			value = bnd.getString( i18nKey );
		}
		catch(Exception ex){
			System.out.println("ERROR!. Value for key "+i18nKey+" not found");
		}
		return value;
	}
        /**
         * Appends one line of the form "<localized label>: <template updated>" for a recognized
         * key and returns the same buffer it was given. Unrecognized keys leave the buffer
         * unchanged, which lets execute skip the system log.
         */
        private StringBuffer getErrorMsgTitleArrayList(HttpServletRequest request,StringBuffer notifyOption, boolean currentNotifVal,String key) throws Exception
	{
		SDResourceBundle rBundle = new SDResourceBundle(request);
		// Suffix shared by every branch, made of two bundle strings joined by a space.
		String isEnabled =   rBundle.getString("sdp.admin.notification.customize.template")+" "+rBundle.getString("sdp.requests.history.updated");

		// Account-manager templates: the label is the account-manager heading, a dash, then the
		// specific action text.
		if("AccManagerAck_E-Mail".equals(key))          
		{
			
			notifyOption.append(rBundle.getString("sdp.requests.common.accountmanager")+" - "+rBundle.getString("sdp.admin.notificationrules.common.sendacknowledgement"));
			notifyOption.append(": "+isEnabled);
		}
		else if("AccManagerAck_Thread_E-Mail".equals(key))
		{
			
			notifyOption.append(rBundle.getString("sdp.requests.common.accountmanager")+" - "+rBundle.getString("sdp.admin.notificationrules.common.sendthreadack"));
			notifyOption.append(": "+isEnabled);
		}
		else if("AccManagerUpdate_E-Mail".equals(key))
		{
			
			notifyOption.append(rBundle.getString("sdp.requests.common.accountmanager")+" - "+rBundle.getString("sdp.admin.notificationrules.common.notifyupdatetorequester"));
			notifyOption.append(": "+isEnabled);
		}
		else if("AccManagerInfo_E-Mail".equals(key))
		{
			
			notifyOption.append(rBundle.getString("sdp.requests.common.accountmanager")+" - "+rBundle.getString("sdp.admin.notificationrules.common.notifyclosetorequester"));
			notifyOption.append(": "+isEnabled);
		}
		else if("RequesterLogin_E-Mail".equals(key))
		{
		  
			notifyOption.append(rBundle.getString("sdp.admin.notificationrules.notifyselfservice"));
			notifyOption.append(": "+isEnabled);
		}
		else if("RequesterAck_E-Mail".equals(key))
		{
		
			// Requester templates use the requester heading as prefix, except the self-service
			// login and thread acknowledgement entries, which use a single label.
			notifyOption.append(rBundle.getString("sdp.requests.viewrequest.requester")+" - "+rBundle.getString("sdp.admin.notificationrules.common.sendacknowledgement"));
			notifyOption.append(": "+isEnabled);
		}
		else if("RequesterAck_Thread_E-Mail".equals(key))
		{
		  
			notifyOption.append(rBundle.getString("sdp.admin.notificationrules.common.sendthreadack"));
			notifyOption.append(": "+isEnabled);
		}
		else if("RequesterUpdate_E-Mail".equals(key))
		{
			notifyOption.append(rBundle.getString("sdp.requests.viewrequest.requester")+" - "+rBundle.getString("sdp.admin.notificationrules.common.notifyupdatetorequester"));
			notifyOption.append(": "+isEnabled);
		}
		else if("RequesterInfo_E-Mail".equals(key))
		{
			notifyOption.append(rBundle.getString("sdp.requests.viewrequest.requester")+" - "+rBundle.getString("sdp.admin.notificationrules.common.notifyclosetorequester"));
			notifyOption.append(": "+isEnabled);
		}
		else if("User_Thread_E-Mail".equals(key))
		{
		  
			notifyOption.append(rBundle.getString("sdp.admin.notificationrules.notifyto.webformupdate"));
			notifyOption.append(": "+isEnabled);
		}
		else if("RequestResolved_E-Mail".equals(key))
		{
	
			notifyOption.append(rBundle.getString("sdp.admin.notificationrules.customize.notify.requestresolved")); 
			notifyOption.append(": "+isEnabled);
		}
		else if("RequestOnHold_E-Mail".equals(key))
		{
	
			// This entry uses fixed English text instead of a resource bundle string.
			notifyOption.append("When a request is onhold"); 
			notifyOption.append(": "+isEnabled);
		}
		else if("MoveRequest_E-Mail".equals(key))
		{
                    notifyOption.append(rBundle.getString("sdp.admin.notificationrules.common.notifymovetorequester")); 
                    notifyOption.append(": "+isEnabled);
		}
		else if("PrimaryContactAck_E-Mail".equals(key))
		{
		  
			// Primary-contact templates mirror the requester set with the primary-contact heading
			// as prefix.
			notifyOption.append(rBundle.getString("sdp.admin.notificationrules.primarycontact")+" - "+rBundle.getString("sdp.admin.notificationrules.common.sendacknowledgement"));
			notifyOption.append(": "+isEnabled);
		}
		else if("PrimaryContactAck_Thread_E-Mail".equals(key))
		{
		  
			notifyOption.append(rBundle.getString("sdp.admin.notificationrules.primarycontact")+" - "+rBundle.getString("sdp.admin.notificationrules.common.sendthreadack"));
			notifyOption.append(": "+isEnabled);
		}
		else if("PrimaryContactUpdate_E-Mail".equals(key))
		{
		 
			notifyOption.append(rBundle.getString("sdp.admin.notificationrules.primarycontact")+" - "+rBundle.getString("sdp.admin.notificationrules.common.notifyupdatetorequester"));
			notifyOption.append(": "+isEnabled);
		}
		else if("PrimaryContactInfo_E-Mail".equals(key))
		{
			
			notifyOption.append(rBundle.getString("sdp.admin.notificationrules.primarycontact")+" - "+rBundle.getString("sdp.admin.notificationrules.common.notifyclosetorequester"));
			notifyOption.append(": "+isEnabled);
		}
		else if("TechIntimation_E-Mail".equals(key))
		{
		  
			// Technician notifications by e-mail and SMS, each with a single label and no prefix.
			notifyOption.append(rBundle.getString("sdp.admin.notificationrules.notifytechnicianbyemail"));
			notifyOption.append(": "+isEnabled);
		}
		else if("TechIntimation_SMS".equals(key))
		{
		 
			notifyOption.append(rBundle.getString("sdp.admin.notificationrules.notifytechnicianbysms"));
			notifyOption.append(": "+isEnabled);
		}
		
		else if("TechIntimation_NewRegis_E-Mail".equals(key))
		{
                    notifyOption.append(rBundle.getString("scp.admin.notificationrules.regitertemplate.title"));
                    notifyOption.append(": "+isEnabled);
                }
		else if("Technician_E-Mail".equals(key))
		{
		  
			notifyOption.append(rBundle.getString("sdp.admin.notificationrules.notifyownerbyemail"));
			notifyOption.append(": "+isEnabled);
		}
		else if("Technician_SMS".equals(key))
		{
		  
			notifyOption.append(rBundle.getString("sdp.admin.notificationrules.notifyownerbysms"));
			notifyOption.append(": "+isEnabled);
		}		
		else if("Technician_Thread_E-Mail".equals(key))
		{
		  
			notifyOption.append(rBundle.getString("sdp.admin.notificationrules.notifyownerbyemailforthread"));
			notifyOption.append(": "+isEnabled);
		}
		else if("QueueReqTechNotify_E-Mail".equals(key))
		{
			notifyOption.append(rBundle.getString("sdp.admin.notificationrules.notifyaddtoqtech"));
			notifyOption.append(": "+isEnabled);
		}
		else if("UnpickedQueueReqTechNotify_E-Mail".equals(key))
		{
			notifyOption.append(rBundle.getString("sdp.admin.notificationrules.notifyunpickedqrequests"));
			notifyOption.append(": "+isEnabled);
		}
		else if("IntimateSUReOpenReq_E-Mail".equals(key))
		{
                    notifyOption.append(rBundle.getString("scp.admin.notificationrules.reopen.Heading"));
                    notifyOption.append(": "+isEnabled);
                }
		else if("CCNewReq_E-Mail".equals(key))
		{
		  
			// Auto-CC templates each use one label for the event that triggers the copy.
			notifyOption.append(rBundle.getString("sdp.admin.notificationrules.autocc.reqcreation"));
			notifyOption.append(": "+isEnabled);
		}
		else if("CCContactReply_E-Mail".equals(key))
		{
		  
			notifyOption.append(rBundle.getString("sdp.admin.notificationrules.autocc.contactreply"));
			notifyOption.append(": "+isEnabled);
		}
		else if("CCSupportRepReply_E-Mail".equals(key))
		{
		 
			notifyOption.append(rBundle.getString("sdp.admin.notificationrules.autocc.supprotrepreply"));
			notifyOption.append(": "+isEnabled);
		}
		else if("CCUpdateReq_E-Mail".equals(key))
		{
		  
			notifyOption.append(rBundle.getString("sdp.admin.notificationrules.autocc.update"));
			notifyOption.append(": "+isEnabled);
		}
		else if("CCClosedReq_E-Mail".equals(key))
		{

			notifyOption.append(rBundle.getString("sdp.admin.notificationrules.autocc.closed"));
			notifyOption.append(": "+isEnabled);
		}
		else if("RequestReply_E-Mail".equals(key))
		{ 
			// From here, e-mail templates are prefixed with the generic "e-mail template" heading.
			notifyOption.append(rBundle.getString("sdp.admin.notificationrules.emailTemplate")+" - "+rBundle.getString("sdp.admin.notificationrules.replycontent"));
			notifyOption.append(": "+isEnabled);
		}
		else if("TechSLAEscalation_E-Mail".equals(key))
		{
		  
			notifyOption.append(rBundle.getString("sdp.admin.notificationrules.emailTemplate")+" - "+rBundle.getString("sdp.admin.notificationrules.slaoverdue"));
			notifyOption.append(": "+isEnabled);
		}
		else if("TechFRSLAEscalation_E-Mail".equals(key))
		{
			notifyOption.append(rBundle.getString("sdp.admin.notificationrules.emailTemplate")+" - "+rBundle.getString("sdp.admin.notificationrules.frslaoverdue"));
			notifyOption.append(": "+isEnabled);
		}
		else if("RequestForward_E-Mail".equals(key))
		{
			notifyOption.append(rBundle.getString("sdp.admin.notificationrules.emailTemplate")+" - "+rBundle.getString("sdp.admin.notificationrules.forwardcontent"));
			notifyOption.append(": "+isEnabled);
		}
		else if("ReqTechNotify_E-Mail".equals(key))
		{
		  
			notifyOption.append(rBundle.getString("sdp.admin.notificationrules.emailTemplate")+" - "+rBundle.getString("sdp.admin.notificationrules.notifytechcontent"));
			notifyOption.append(": "+isEnabled);
		}
		else if("Approval_Request".equals(key))
		{
		  
			notifyOption.append(rBundle.getString("sdp.admin.notificationrules.emailTemplate")+" - "+rBundle.getString("sdp.admin.notificationrules.notifyapproval"));
			notifyOption.append(": "+isEnabled);
		}
		else if("ApproveAction_Request".equals(key))
		{
		  
			notifyOption.append(rBundle.getString("sdp.admin.notificationrules.emailTemplate")+" - "+rBundle.getString("sdp.admin.notificationrules.notifyapprovalaction"));
			notifyOption.append(": "+isEnabled);
		}
		else if("Announcement_Notify".equals(key))
		{
		  
			notifyOption.append(rBundle.getString("sdp.admin.notificationrules.emailTemplate")+" - "+rBundle.getString("sdp.admin.notificationrules.announcement"));
			notifyOption.append(": "+isEnabled);
		}
		else if("AutoAssociation_Notify".equals(key))
		{
		  
			notifyOption.append(rBundle.getString("sdp.admin.notificationrules.emailTemplate")+" - "+rBundle.getString("sdp.admin.notificationrules.autoaccountassociation"));
			notifyOption.append(": "+isEnabled);
		}
		else if("APIKey_Notify".equals(key))
		{
		  
			notifyOption.append(rBundle.getString("sdp.admin.notificationrules.emailTemplate")+" - "+rBundle.getString("sdp.admin.notificationrules.apikeynotification"));
			notifyOption.append(": "+isEnabled);
		}
		else if("AddingNote_E-Mail".equals(key))
		{
		  
			notifyOption.append(rBundle.getString("sdp.admin.notificationrules.emailTemplate")+" - "+rBundle.getString("scp.admin.notificationrules.addnote"));
			notifyOption.append(": "+isEnabled);
		}
		else if("AcknowledgeUserSolution".equals(key))       // solution notification
		{
		  
			// Solution templates use labels from the solution bundle keys.
			notifyOption.append(rBundle.getString("sdp.solution.notificationfeilds.acknowledgeuserdisplay"));
			notifyOption.append(": "+isEnabled);
		}
		else if("Notify_NewApprovedSolution".equals(key))       // solution notification
		{
		  
			notifyOption.append(rBundle.getString("sdp.solution.notificationfeilds.newapprovedsolutiondisplay"));
			notifyOption.append(": "+isEnabled);
		}
		else if("NotifyAdd_UpdateSolution".equals(key))       // solution notification
		{
		  
			notifyOption.append(rBundle.getString("sdp.solution.notificationfeilds.modifiernotificationdisplay"));
			notifyOption.append(": "+isEnabled);
		}
		else if("Notify_ApproveSolution".equals(key))       // solution notification
		{
		  
			notifyOption.append(rBundle.getString("sdp.solution.notificationfeilds.solsubmitforapprovaldisplay"));
			notifyOption.append(": "+isEnabled);
		}
		else if("Task_Assign".equals(key))   
		{
                    // Task and event templates are prefixed with the task or event notification
                    // heading.
                    notifyOption.append(rBundle.getString("scp.activity.taskNotification")+" - "+rBundle.getString("sdp.admin.notificationrules.taskassign")); 
                    notifyOption.append(": "+isEnabled);
		}
                else if("Task_Reminder_Notify".equals(key))   
		{
                    notifyOption.append(rBundle.getString("scp.activity.taskNotification")+" - "+rBundle.getString("sdp.admin.activityTemplate.taskReminder")); 
                    notifyOption.append(": "+isEnabled);
		}
                else if("Email_To_Event_Participants".equals(key))   
		{
                    notifyOption.append(rBundle.getString("scp.activity.templateForEventNotification")+" - "+rBundle.getString("scp.activity.event.sendEmailToParticipantsInNotificationRules")); 
                    notifyOption.append(": "+isEnabled);
		}
                else if("Email_To_Event_Creator".equals(key))   
		{
                    notifyOption.append(rBundle.getString("scp.activity.templateForEventNotification")+" - "+rBundle.getString("scp.activity.event.sendEmailToCreatorForPartResponseInNotificationRules")); 
                    notifyOption.append(": "+isEnabled);
		}
                else if("Event_Reminder_Notify".equals(key))   
		{
                    notifyOption.append(rBundle.getString("scp.activity.templateForEventNotification")+" - "+rBundle.getString("sdp.admin.activityTemplate.eventReminder")); 
                    notifyOption.append(": "+isEnabled);
		}
		else if("ForgetPasswd_Notify".equals(key))   
		{
                    // System-level templates, the same ones execute stores under the SCP
                    // configuration department, share the system-notification prefix.
                    notifyOption.append(rBundle.getString("sdp.admin.backup.system.notification")+" - "+rBundle.getString("sdp.admin.notificationrules.forgotpassword")); 
                    notifyOption.append(": "+isEnabled);
		}
		else if("Registration_E-Mail".equals(key)) 
		{
                    notifyOption.append(rBundle.getString("sdp.admin.backup.system.notification")+" - "+rBundle.getString("scp.admin.notificationrules.registrationemail")); 
                    notifyOption.append(": "+isEnabled);
                }
		else if("ContractExpiry_E-Mail".equals(key))
		{
                    // The contract-expiry template is prefixed with the contract heading.
                    notifyOption.append(rBundle.getString("sdp.admin.notificationrules.contract")+" - "+ rBundle.getString("sdp.contract.expiry.notification.message.customize")); 
                    notifyOption.append(": "+isEnabled);
		}
		   else if("BackUp_Tech_Notify".equals(key)) 
		{
                    notifyOption.append(rBundle.getString("sdp.admin.backup.system.notification")+" - "+rBundle.getString("scp.notification.backup.technician.notify")); 
                    notifyOption.append(": "+isEnabled);
                }
		// Returns the same buffer it received, now holding at most one appended line per call.
		return notifyOption;
	}
	
}
