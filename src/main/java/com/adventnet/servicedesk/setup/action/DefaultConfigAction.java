/*
 * Serves the admin default configuration screens by dispatching on the action request parameter.
 * Show actions load stored settings into the DefaultConfigForm or into request attributes and
 * forward to a page. Save actions write through the persistence layer, write system log entries,
 * and then either forward or write a plain-text reply. Notification and system error recipient
 * lists are stored as one EscalateToMediator row whose ESCALATETOID groups EscalateToN rows of
 * user ids; when an existing list is rebuilt, the old EscalateToN rows are deleted at once and the
 * new ones are queued for a later update. saveNotifRules, en_dis_survey and saveSurveySettings
 * call their loader again afterwards, so the page reflects what is stored. The only state shared
 * across requests is the set of utility objects fetched in the constructor.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.setup.form.DefaultConfigForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.supportcenter.apiv2.util.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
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

/**
 * Struts action for the admin default configuration pages: excluded notification addresses,
 * notification rules, system error notification and survey settings. The "action" request
 * parameter selects which one runs.
 */
public class DefaultConfigAction extends Action{

    private static Logger logger = Logger.getLogger(DefaultConfigAction.class.getName());
    /**
     * Used by saveNotifRules to split its comma-separated user id lists; the other methods reach
     * StringUtil through StringUtil.getInstance() instead of this field.
     */
    private StringUtil strUtil = new StringUtil();
    /**
     * Assigned in the constructor. The handlers use it for the department id of the request, the
     * outgoing mail and exclude caches, notify-user lookups and the survey query helpers.
     */
    private ServiceDeskUtil sdUtil = null;
    /**
     * Gives access to the resource bundle of the request, the persistence interface used for every
     * read and write here, and the user transaction used by the survey handlers.
     */
    private ResourcesUtil rUtil = null;
    /**
     * Struts shares one Action instance across requests, so these fields are set once here and
     * only read afterwards.
     */
    public DefaultConfigAction() throws Exception {
        // If either getInstance call throws, the exception leaves the constructor and the action
        // instance is not created.
        sdUtil = ServiceDeskUtil.getInstance();  
        rUtil = ResourcesUtil.getInstance();
    }
    
    /**
     * Show actions return a page forward. The general notification save, survey toggle and survey
     * save write plain text to the response themselves.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, 
                                 HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        logger.log(Level.INFO," Inside DefaultConfigAction .......... ");
        // Set for every action so the admin header tab is shown.
        request.setAttribute( "tabName" , rUtil.getResourceBundle(request).getString("sdp.header.admin") );
        // The cast is done before dispatch, so every action, including those that never touch dcf,
        // needs the mapping to bind a DefaultConfigForm; any other form type throws
        // ClassCastException here.
        DefaultConfigForm dcf=(DefaultConfigForm)form;
        // A missing parameter yields null. It matches none of the tests below, because each equals
        // is called on the literal, so control reaches the defConfigPage forward at the end.
        String action = request.getParameter("action");
        logger.log(Level.INFO, "Action is "+action);
        if("showExcludedEMail".equals(action)){
            // The JSON comes from the exclude cache rather than a fresh table query;
            // getExcludeJSONObj describes its shape and the empty case.
            request.setAttribute("EXCLUDEMAILJSON",getExcludeJSONObj());
            return mapping.findForward("excludeNotificationPage");
        }else if("addExcludeEmail".equals(action)){
            // Passed as the type argument of both system log entries in this branch. The final
            // argument differs: 3 for the deletion entry and 1 for the addition entry.
            int typeInfo = 2;
            // The list arrives URL-encoded and comma-separated.
            String emailIDs = request.getParameter("selectedEmails");
            if(emailIDs != null){
                // URLDecoder turns each plus sign into a space and each percent escape into its
                // UTF-8 character. A malformed percent sequence throws IllegalArgumentException,
                // which nothing here catches, so execute ends before anything is deleted.
                emailIDs = URLDecoder.decode(emailIDs, "UTF-8");
            }
            Criteria excludeCrit1  = null;
        	// A null criteria fetches every Exclude_EmailID row, so the log entry lists all
        	// addresses about to be removed.
        	DataObject oldExcludeEmailDO =  rUtil.getPersistenceRemote().get("Exclude_EmailID", excludeCrit1);
        	String deletedString = "";
        	// isEmpty covers a DataObject with no rows at all, and containsTable guards the
        	// getRows call. With an empty table deletedString stays empty, and the deletion entry
        	// below is skipped.
        	if(!oldExcludeEmailDO.isEmpty() && oldExcludeEmailDO.containsTable("Exclude_EmailID")){
        		Iterator it =oldExcludeEmailDO.getRows("Exclude_EmailID");
        		// isFirst keeps a leading comma out of the joined text. Stored rows a and b give
        		// a,b with no spaces, in the order the DataObject yields them.
        		Boolean isFirst = true;
        		while(it.hasNext()){
        			Row r = (Row)it.next();
        			String temp = (String)r.get("EMAILID");
        			if(isFirst){
        				deletedString = temp;
        				isFirst = false;
        			}else{
	        			deletedString = deletedString +","+temp;
        			}
        		}
        	}
        	// The deletion entry is logged only when at least one address was stored.
        	if( !"".equals(deletedString)){
	        	// The joined addresses are escaped because the message is an HTML fragment with a
	        	// bold label; a stored x<y appears in the log as x&lt;y.
	        	ServiceDeskUtil.getInstance().populateSystemLog("Admin", "System Notification - Excluded Email addresses", "<b>Deleted EMailIDs :</b> "+escapeHtml(deletedString), "", typeInfo, 3);
        	}
            // Runs after the old list was logged and before the submitted addresses are inserted.
            // It runs even when nothing was submitted.
            Criteria deleteCrit = new Criteria(Column.getColumn("Exclude_EmailID","EMAILID"), null, QueryConstants.NOT_EQUAL);
            rUtil.getPersistenceRemote().delete(deleteCrit);
            // The delete above has already run, so a missing or empty selectedEmails leaves the
            // table with no addresses at all; submitting an empty list is how the page clears the
            // whole list.
            if(emailIDs!= null && !"".equals(emailIDs)){
            	// Duplicates and blanks are dropped. tempArray keeps each accepted address at its
            	// own index, and Arrays.asList views that array, so contains sees everything
            	// accepted so far. Example: "x, y,x, " is trimmed to x and y, and the third and
            	// fourth slots stay null.
            	String emailValues[] = emailIDs.split(",");
            	int emailValuesLen = emailValues.length;
            	String tempArray[] = new String[emailValuesLen];
            	try{
            		// All accepted addresses are collected into one DataObject and inserted by a
            		// single add, so the rows are written together after the loop rather than one
            		// at a time.
            		DataObject excludeDO =  rUtil.getPersistenceRemote().constructDataObject();
            		for(int i=0; i< emailValuesLen;i++){
            			String emailStr = emailValues[i].trim();
            			List tempList = Arrays.asList(tempArray);
            			if(!"".equals(emailStr) && !tempList.contains(emailStr)){
            				tempArray[i] = emailStr;
                			Row excludeRow = new Row("Exclude_EmailID");
                			excludeRow.set("EMAILID",emailStr);
                			excludeDO.addRow(excludeRow);
            			}
            		}
	                // If this add throws, the catch below only logs it, and this branch does not
	                // undo the delete that was already sent.
	                rUtil.getPersistenceRemote().add(excludeDO);
		        	// The log records the submitted string as received, including any duplicates
		        	// or blanks dropped above.
		        	ServiceDeskUtil.getInstance().populateSystemLog("Admin", "System Notification - Excluded Email addresses", "<b>Added EMailIDs :</b>"+escapeHtml(emailIDs), "", typeInfo, 1);
            	}catch(Exception e){
            		// The failure is not reported to the user. The request still forwards to the
            		// exclude page, which is built from the cache.
            		logger.log(Level.SEVERE," Exception while saving values for the Exclude Email Address." + "{0}",e);
            	}
            }
            request.setAttribute("EXCLUDEMAILJSON",getExcludeJSONObj());
            return mapping.findForward("excludeNotificationPage");
        }else if ("showNotifications".equals(action)){
            request.setAttribute("task", "notDefconfig");
            try{
                // Fills dcf from the database. If it throws part way, the fields it has not
                // reached keep the values Struts populated from the request, and the notification
                // page is still shown.
                setForNotification(request, form);
            }
            catch(Exception e){
                logger.log(Level.SEVERE," Exception while setting values for showing Notifications in the method showNotifications."+e);
            }
            return mapping.findForward("notificationPage");
        }
        else if ("saveNotifRules".equals(action)){
            // typeInfo and cause keep these failure values unless the whole save block finishes.
            int typeInfo = 1;
            String cause = "Not Defined";
            request.setAttribute("task", "notDefconfig");
            // Set to Exception on either failure path below and exposed to the page as the
            // errorType attribute after the form has been reloaded.
            String errorType = "Success";
            // module is only printed to the console further down and has no other use in this
            // branch.
            String module = request.getParameter("module");
            // Only whether each checkbox getter returns null matters here. The loop below treats
            // any non-null value as enabled, whatever its text, and null as disabled.
            String emailReqOnLoginInfo = dcf.getEmailReqOnLoginInfo();
            String property20 = dcf.getProperty20();
            String emailReqOnThread = dcf.getEmailReqOnThread();
            String emailReqOnUpdate = dcf.getEmailReqOnUpdate();
            String property15 = dcf.getProperty15();
            String emailOnThread = dcf.getEmailOnThread();
            String emailTechNewReq = dcf.getEmailTechNewReq();
            String smsTechNewReq = dcf.getSmsTechNewReq();
            String property16 = dcf.getProperty16();
            String property19 = dcf.getProperty19();
            String emailTechOnThread = dcf.getEmailTechOnThread();
            String emailTechOnQAdd = dcf.getEmailTechOnQAdd();
            String delGroupNotification = dcf.getDelGroupNotification();
            String autocc = dcf.getAutoCC();
            String emailTechOnUnpickedQReq = dcf.getEmailTechOnUnpickedQReq();
            String taskAssign = dcf.getTaskAssign();
            String emailToParticipantsForEvent = dcf.getEmailToEventParticipants();
            String emailToCreatorForEvent = dcf.getEmailToEventCreator();
            String property23=dcf.getProperty23();
            String property24=dcf.getProperty24();
            String property25=dcf.getProperty25();
            String property26=dcf.getProperty26();
            String primaryContactEmailReqOnUpdate=dcf.getPrimaryContactEmailReqOnUpdate();
            String accountManagerEmailReqOnUpdate=dcf.getAccountManagerEmailReqOnUpdate();
            String primaryContactEmailReqOnThread=dcf.getPrimaryContactEmailReqOnThread();
            String accountManagerEmailReqOnThread=dcf.getAccountManagerEmailReqOnThread();
            // Sender name and reply address are stored per department in Department_ReplyAddress,
            // separately from the NotificationContent flags handled in the loop.
            String departmentSenderName = dcf.getSenderName();
            logger.log(Level.INFO,"departmentSenderName : {0}",departmentSenderName);
            String departmentReplyAddress = dcf.getReplyAddr();
            logger.log(Level.INFO,"departmentReplyAddress : {0}",departmentReplyAddress);
            String acknowledgeUserSolution =dcf.getAcknowledgeUserSolution();
            String notify_NewApprovedSolution =dcf.getNotifyNewApprovedSolution();
            String notifyAdd_UpdateSolution = dcf.getNotifyAddUpdateSolution();
            // Comma-separated user ids for NotifyAdd_UpdateSolution. They are used only when that
            // type is enabled and the string is non-empty; otherwise the stored recipients stay.
            String notifyAdd_UpdateSolution_USERS =dcf.getNotifyAddUpdateSolutionUSERS();
            String notifRequestResolved = dcf.getNotifRequestResolved();
            String notifRequestOnHold = dcf.getNotifRequestOnHold();
            String notifRequestOnAssign = dcf.getNotifRequestOnAssign();
            String notifRequestMoved = dcf.getNotifRequestMoved();
            // selected, selectedSR, selectedSR1 and selectedSR2 are comma-separated user id lists.
            // selected serves both TechIntimation_E-Mail and TechIntimation_SMS, selectedSR serves
            // NewRegis, selectedSR1 serves SurveyRes and selectedSR2 serves OfflineRep.
            String selected=dcf.getSelected();
            String ccNewRequest = dcf.getAutoCCCreation();
            String ccContactReply = dcf.getAutoCCContactReply();
            String ccSupportrepReply = dcf.getAutoCCSupportrepReply();
            String ccUpdatedRequest = dcf.getAutoCCUpdated();
            String ccClosedRequest = dcf.getAutoCCClosed();
            String techIntimateNewRegis = dcf.getEmailTechNewReg();
            String emailTechNewReplyInOffline = dcf.getEmailTechNewReplyInOffline();
            String selectedSR = dcf.getSelectedSR();
            String selectedSR2 = dcf.getSelectedSR2();
            String reOpenRequest = dcf.getReOpenReq();
            String emailTechSurveyRes=dcf.getEmailTechSurveyRes();
            String selectedSR1=dcf.getSelectedSR1();
            // Keys must equal the NOTIFICATIONTYPE values stored in NotificationContent; a key
            // with no matching row has no effect.
            HashMap<String,Object> notif = new HashMap<String,Object>();
            notif.put("Email_To_Event_Creator",emailToCreatorForEvent);
            notif.put("Email_To_Event_Participants",emailToParticipantsForEvent);
            notif.put("NotifyAdd_UpdateSolution",notifyAdd_UpdateSolution);
            notif.put("Notify_NewApprovedSolution",notify_NewApprovedSolution);
            notif.put("AcknowledgeUserSolution",acknowledgeUserSolution);
            notif.put("Task_Assign",taskAssign);
            notif.put("CCClosedReq_E-Mail",ccClosedRequest);
            notif.put("CCUpdateReq_E-Mail",ccUpdatedRequest);
            notif.put("CCSupportRepReply_E-Mail",ccSupportrepReply);
            notif.put("CCContactReply_E-Mail",ccContactReply);
            notif.put("CCNewReq_E-Mail",ccNewRequest);
            
            // These four TechIntimation keys, with TechIntimation_SurveyRes_E-Mail further down,
            // are the only types whose recipient lists the loop below can rebuild.
            notif.put("TechIntimation_E-Mail", emailTechNewReq);
            notif.put("TechIntimation_SMS", smsTechNewReq);
            notif.put("TechIntimation_NewRegis_E-Mail", techIntimateNewRegis);
            notif.put("TechIntimation_OfflineRep_E-Mail", emailTechNewReplyInOffline);
            
            notif.put("Technician_E-Mail",property16);
            notif.put("Technician_SMS",property19);
            notif.put("Technician_Thread_E-Mail",emailTechOnThread);
            notif.put("QueueReqTechNotify_E-Mail",emailTechOnQAdd);
            notif.put("UnpickedQueueReqTechNotify_E-Mail",emailTechOnUnpickedQReq);
            notif.put("IntimateSUReOpenReq_E-Mail",reOpenRequest);
            //Contact Notifications
            notif.put("PrimaryContactAck_E-Mail",property23);
            notif.put("PrimaryContactAck_Thread_E-Mail",primaryContactEmailReqOnThread);
            notif.put("PrimaryContactInfo_E-Mail",property24);
            notif.put("PrimaryContactUpdate_E-Mail",primaryContactEmailReqOnUpdate);
            //Requester notifications
            notif.put("MoveRequest_E-Mail",notifRequestMoved);
            notif.put("RequestOnHold_E-Mail",notifRequestOnHold);
            notif.put("RequestOnAssign_E-Mail",notifRequestOnAssign);
            notif.put("RequestResolved_E-Mail",notifRequestResolved);
            notif.put("User_Thread_E-Mail",emailOnThread);
            notif.put("RequesterInfo_E-Mail",property15);
            notif.put("RequesterUpdate_E-Mail",emailReqOnUpdate);
            notif.put("RequesterAck_Thread_E-Mail",emailReqOnThread);
            notif.put("RequesterAck_E-Mail",property20);
            notif.put("RequesterLogin_E-Mail",emailReqOnLoginInfo);
            //AM Notifications
            notif.put("AccManagerInfo_E-Mail",property26);
            notif.put("AccManagerUpdate_E-Mail",accountManagerEmailReqOnUpdate);
            notif.put("AccManagerAck_Thread_E-Mail",accountManagerEmailReqOnThread);
            notif.put("AccManagerAck_E-Mail",property25);
            // Placed among the account manager keys, but the summary groups by name prefix, so
            // this Tech-prefixed type lands in the technician map.
            notif.put("TechIntimation_SurveyRes_E-Mail",emailTechSurveyRes);
            // Declared outside the loop so its value carries from one notification row to the
            // next; it starts null for each request.
            Long ecsID = null;
            // Stays empty unless the save block is entered. It then holds the summary heading and,
            // after the loop, the grouped flag lines appended by getErrorMsgTitleArrayList.
            StringBuffer errMsg = new StringBuffer();
            // One map per summary section, each keyed by NOTIFICATIONTYPE and holding the flag
            // just saved. A type goes into at most one of them, decided by the prefix tests in the
            // loop.
            HashMap<String,Boolean> acMgrMap =  new HashMap<String,Boolean>();
            HashMap<String,Boolean> ccMap =  new HashMap<String,Boolean>();
            HashMap<String,Boolean> solMap =  new HashMap<String,Boolean>();
            HashMap<String,Boolean> priContactMap =  new HashMap<String,Boolean>();
            HashMap<String,Boolean> contactMap =  new HashMap<String,Boolean>();
            HashMap<String,Boolean> techMap =  new HashMap<String,Boolean>();
            HashMap<String,Boolean> taskMap =  new HashMap<String,Boolean>();
            
            // Without a department nothing is saved, the summary maps stay empty and the request
            // is reported as failed.
            Long departmentID = sdUtil.getDepartmentID(request);
            if(departmentID!=null)
            {
                try{
                	// The same criteria is reused by the delete for a blank address, so only this
                	// department's reply address row is touched.
                	Criteria deptreplyaddrCrit = new Criteria(Column.getColumn("Department_ReplyAddress","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
                	DataObject updatedobj1 = rUtil.getPersistenceRemote().get("Department_ReplyAddress", deptreplyaddrCrit);
                	// No stored row plus a non-blank address creates a row. A stored row plus a
                	// non-blank address is updated. A stored row plus a blank address is deleted.
                	// A sender name is never kept without an address.
                	if(updatedobj1.isEmpty() || !updatedobj1.containsTable("Department_ReplyAddress"))
                	{
                		if(departmentReplyAddress != null && !departmentReplyAddress.trim().equals(""))
                		{
                			DataObject adddobj1 = rUtil.getPersistenceRemote().constructDataObject();
	                    	// Only the address is trimmed. The sender name is stored exactly as
	                    	// submitted, so a null or blank name is written as is next to a valid
	                    	// address.
	                    	departmentReplyAddress = departmentReplyAddress.trim();
	                    	Row deptReplyAddr = new Row("Department_ReplyAddress");
	                    	deptReplyAddr.set("DEPARTMENTID", new Long(departmentID));
	                    	deptReplyAddr.set("SENDER_NAME",departmentSenderName);
	                    	deptReplyAddr.set("REPLY_ADDRESS",departmentReplyAddress.trim());
	                    	adddobj1.addRow(deptReplyAddr);
	                        rUtil.getPersistenceRemote().add(adddobj1);
                		}
                	}
                	else
                	{
                		if(departmentReplyAddress != null && !departmentReplyAddress.trim().equals(""))
                		{
	                    	updatedobj1.set("Department_ReplyAddress","SENDER_NAME",departmentSenderName);
                    		updatedobj1.set("Department_ReplyAddress","REPLY_ADDRESS",departmentReplyAddress.trim());
                    		rUtil.getPersistenceRemote().update(updatedobj1);
                		}
                		else
                		{
                			rUtil.getPersistenceRemote().delete(deptreplyaddrCrit);
                		}
                	}
                	System.out.println("the module is "+module);
	                SelectQueryImpl sql = new SelectQueryImpl(new Table("NotificationContent")); 
	                sql.addSelectColumn(Column.getColumn("NotificationContent","*"));
	                Criteria c1 = new Criteria(Column.getColumn("NotificationContent", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
	                sql.setCriteria(c1);
	                // Every notification type of the department is loaded here and each one is
	                // rewritten below.
	                DataObject daob = rUtil.getPersistenceRemote().get(sql);
	                // This heading opens the success summary. On any failure the whole buffer is
	                // replaced with one generic line before it is logged.
	                errMsg.append("Notification rules details information: <br/><br/>");
	                Iterator<?> nots = daob.getRows("NotificationContent");
	                while(nots.hasNext())
	                {
	                    Row currRow = (Row)nots.next();
	                    // This value drives both the notif lookup and the prefix tests below, so a
	                    // stored type name must equal its form key exactly, including case and the
	                    // _E-Mail suffix.
	                    String notName = (String) currRow.get("NOTIFICATIONTYPE");
	                    Boolean isEnabled = Boolean.FALSE;
	                    // A type counts as enabled when its form value is non-null, whatever that
	                    // value is. A stored type with no key in notif is saved as disabled.
	                    if(notif.get(notName)!=null)
	                    	isEnabled = Boolean.TRUE;
	                    
	                    currRow.set("ISENABLED",isEnabled);
	                    // Each type goes into at most one summary map, and the first matching test
	                    // wins, so the order of these tests decides the grouping. Types that match
	                    // none, such as the two event notifications, are still saved but are left
	                    // out of the log summary.
	                    if(notName.indexOf("AccManager") == 0){
	                    	acMgrMap.put(notName, isEnabled);
	                    }else if( notName.indexOf("CC") == 0){
	                    	// Matches the five auto-CC types, whose names all begin with CC;
	                    	// AccManager names were already taken by the test above.
	                    	ccMap.put(notName, isEnabled);
	                    }else if( notName.indexOf("Solution") > 14){
	                    	// indexOf("Solution") > 14 matches the three solution types. Solution
	                    	// starts at 15 in AcknowledgeUserSolution, at 16 in
	                    	// NotifyAdd_UpdateSolution and at 18 in Notify_NewApprovedSolution. A
	                    	// name without Solution gives -1 and fails the test.
	                    	solMap.put(notName, isEnabled);
	                    }else if( notName.indexOf("PrimaryContact") == 0){
	                    	priContactMap.put(notName, isEnabled);
	                    }else if( notName.indexOf("Request") == 0 || "User_Thread_E-Mail".equals(notName) || notName.indexOf("MoveRequest") == 0){
	                    	// MoveRequest needs its own test because indexOf("Request") is 4
	                    	// there, not 0. Names beginning with Requester also start with Request
	                    	// and fall into this map.
	                    	contactMap.put(notName, isEnabled);
	                    }else if( notName.indexOf("Tech") == 0 || notName.indexOf("Intimate") == 0 || notName.indexOf("Unpicked") == 0 || notName.indexOf("Queue") == 0){
	                    	// Tech covers both the TechIntimation and the Technician names.
	                    	// IntimateSUReOpenReq_E-Mail, UnpickedQueueReqTechNotify_E-Mail and
	                    	// QueueReqTechNotify_E-Mail need the other three prefixes.
	                    	techMap.put(notName, isEnabled);
	                    }else if( notName.indexOf("Task_Assign") == 0){
	                    	// Task_Assign reaches this test because it starts with none of the
	                    	// earlier prefixes and contains no Solution.
	                    	taskMap.put(notName, isEnabled);
	                    }
	                    
	                    // TechIntimation_E-Mail always has its recipient list rebuilt. The other
	                    // TechIntimation types are rebuilt only when their selection string is
	                    // non-empty; otherwise their current EscalateToN rows stay as they are.
	                    // TechIntimation_SMS reads the same selected list as the e-mail type.
	                    if("TechIntimation_E-Mail".equals(notName) || ("TechIntimation_SMS".equals(notName) && (selected!=null && !selected.equals("")))
	                    		|| ("TechIntimation_NewRegis_E-Mail".equals(notName) && (selectedSR!=null && !selectedSR.equals("")))
	                    		|| ("TechIntimation_SurveyRes_E-Mail".equals(notName) && (selectedSR1!=null && !selectedSR1.equals("")))
	                    		|| ("TechIntimation_OfflineRep_E-Mail".equals(notName) && (selectedSR2!=null && !selectedSR2.equals("")))){
	                        // An existing mediator is reused: its recipients are cleared and
	                        // rebuilt from the submitted list, and an empty list leaves it with
	                        // none.
	                        if(currRow.get("ESCALATETOID") != null)
	                        {
	                            // This delete is sent at once. The replacement EscalateToN rows
	                            // are only queued in daob and written by the update after the
	                            // loop, so an exception in between leaves this notification with
	                            // no recipients.
	                            rUtil.getPersistenceRemote().delete(new Criteria(Column.getColumn("EscalateToN","ESCALATETOID"),currRow.get("ESCALATETOID"),QueryConstants.EQUAL));
	                            // The empty Vector is only a default that every branch replaces.
	                            // Each type reads its own selection string: the e-mail and SMS
	                            // types read selected, OfflineRep reads selectedSR2, NewRegis
	                            // reads selectedSR, and the last branch, reachable here only by
	                            // SurveyRes, reads selectedSR1.
	                            Vector<String> notifyList = new Vector<String>();
	                            if("TechIntimation_E-Mail".equals(notName) || "TechIntimation_SMS".equals(notName)){
	                            	notifyList = strUtil.makeVector(selected, ",");
	                            }else if("TechIntimation_OfflineRep_E-Mail".equals(notName)){
	                            	notifyList = strUtil.makeVector(selectedSR2, ",");
	                            }else if("TechIntimation_NewRegis_E-Mail".equals(notName)){
	                             	notifyList = strUtil.makeVector(selectedSR, ",");
	                            }else{
	                                notifyList = strUtil.makeVector(selectedSR1, ",");
	                            }
	                            // Remembers the last mediator handled, for the SMS step below.
	                            ecsID = (Long) currRow.get("ESCALATETOID");
	                            if(notifyList.size() > 0 ){
			                        for(int j=0;j<notifyList.size();j++ ){
			                            logger.log(Level.FINE," USER_ID " + notifyList.get(j));
			                            Row escalateToNRow = new Row("EscalateToN");
			                            escalateToNRow.set("ESCALATETOID",currRow.get("ESCALATETOID"));
			                            // Every list entry must be a numeric user id. A
			                            // non-numeric one throws NumberFormatException into the
			                            // catch below, after the earlier deletes and inserts of
			                            // this request have already been sent.
			                            escalateToNRow.set("USERID",new Long(notifyList.get(j)));
			                            daob.addRow(escalateToNRow);
			                        }
		                        }
	                        }
	                        else{
		                        // The mediator row is added on its own first, so the ESCALATETOID
		                        // read from it afterwards can be copied into the notification row
		                        // and into each new EscalateToN row.
		                        DataObject dobj1 = rUtil.getPersistenceRemote().constructDataObject();
		                        Row escmedrow = new Row("EscalateToMediator");
		                        dobj1.addRow(escmedrow);
	                            rUtil.getPersistenceRemote().add(dobj1);
	                            // ecsID is also set on this path, so a TechIntimation_SMS row
	                            // handled later in the loop can pick up this newly created id.
	                            ecsID = (Long) escmedrow.get("ESCALATETOID");
	                            // The link from the notification row to the new mediator is stored
	                            // only by the update after the loop, although the mediator row
	                            // itself was already inserted by the add above.
	                            currRow.set("ESCALATETOID",escmedrow.get("ESCALATETOID"));
	                            Vector<String> notifyList = new Vector<String>();
	                            // Same mapping from type to selection string as in the reuse
	                            // branch above, checked in a different order with the same result
	                            // for each type.
	                            if("TechIntimation_E-Mail".equals(notName) || "TechIntimation_SMS".equals(notName)){
	                            	notifyList = strUtil.makeVector(selected, ",");
	                            }else if("TechIntimation_NewRegis_E-Mail".equals(notName)){
	                            	notifyList = strUtil.makeVector(selectedSR, ",");
	                            }else if("TechIntimation_OfflineRep_E-Mail".equals(notName)){
	                            	notifyList = strUtil.makeVector(selectedSR2, ",");
	                            }else{
	                                notifyList = strUtil.makeVector(selectedSR1, ",");
	                            }
			                    if(notifyList.size() > 0 ){
			                        for(int j=0;j<notifyList.size();j++ ){
			                            logger.log(Level.FINE," USER_ID " + notifyList.get(j));
			                            Row escalateToNRow = new Row("EscalateToN");
			                            escalateToNRow.set("ESCALATETOID",escmedrow.get("ESCALATETOID"));
			                            escalateToNRow.set("USERID",new Long(notifyList.get(j)));
			                            daob.addRow(escalateToNRow);
			                        }
			                    }
	                        }
	                    }
	                    
				        // Points the SMS row at whatever escalation id ecsID last recorded in this
				        // loop. That is the SMS row's own id when the block above just handled it.
				        // Otherwise it is the id of an earlier TechIntimation row, or null if none
				        // has been recorded yet. The result therefore depends on the order in
				        // which daob yields the rows.
				        if("TechIntimation_SMS".equals(notName)){
				            currRow.set("ESCALATETOID",ecsID);
				        }
				        // The NotifyAdd_UpdateSolution recipients are replaced only when that type
				        // is enabled and a user list was submitted; otherwise its stored
				        // recipients are kept.
				        if("NotifyAdd_UpdateSolution".equals(notName) && notif.get(notName)!=null && notifyAdd_UpdateSolution_USERS!=null && !notifyAdd_UpdateSolution_USERS.equals("") )
				        {
				        	
				            // Unlike the TechIntimation blocks, this block never assigns ecsID, so
				            // it has no effect on the value the SMS step reads.
				            if(currRow.get("ESCALATETOID") != null)
				            {
				                // As in the TechIntimation block, this delete is sent immediately,
				                // while the replacement recipients wait on daob for the update
				                // after the loop.
				                rUtil.getPersistenceRemote().delete(new Criteria(Column.getColumn("EscalateToN","ESCALATETOID"),currRow.get("ESCALATETOID"),QueryConstants.EQUAL));
				                Vector<String> notifyList = new Vector<String>();
		                        notifyList = strUtil.makeVector(notifyAdd_UpdateSolution_USERS, ",");
		                        if(notifyList.size() > 0 ){
				                    for(int j=0;j<notifyList.size();j++){
				                        logger.log(Level.FINE," USER_ID " + notifyList.get(j));
				                        Row escalateToNRow = new Row("EscalateToN");
				                        escalateToNRow.set("ESCALATETOID",currRow.get("ESCALATETOID"));
				                        escalateToNRow.set("USERID",new Long(notifyList.get(j)));
				                        daob.addRow(escalateToNRow);
				                    }
				                }
				            }
				            else{
				                // No mediator yet: one is inserted at once so that its
				                // ESCALATETOID can be copied onto the notification row and onto
				                // each new recipient row.
				                DataObject dobj1 = rUtil.getPersistenceRemote().constructDataObject();
				                Row escmedrow = new Row("EscalateToMediator");
				                dobj1.addRow(escmedrow);
				                rUtil.getPersistenceRemote().add(dobj1);
		                        // Until the update after the loop runs, the new mediator exists
		                        // without any notification row pointing at it.
		                        currRow.set("ESCALATETOID",escmedrow.get("ESCALATETOID"));
		                        Vector<String> notifyList = new Vector<String>();
		                        notifyList = strUtil.makeVector(notifyAdd_UpdateSolution_USERS, ",");
				                if(notifyList.size() > 0 ){
				                     for(int j=0;j<notifyList.size();j++ ){
				                         logger.log(Level.FINE," USER_ID " + notifyList.get(j));
				                         Row escalateToNRow = new Row("EscalateToN");
				                         escalateToNRow.set("ESCALATETOID",escmedrow.get("ESCALATETOID"));
				                         escalateToNRow.set("USERID",new Long(notifyList.get(j)));
				                         daob.addRow(escalateToNRow);
				                     }
				                }
				            }
				        }
	                    // Marks the row as changed, so the update after the loop writes ISENABLED
	                    // and any new ESCALATETOID.
	                    daob.updateRow(currRow);
	                }
	                // A single update writes the ISENABLED changes, the ESCALATETOID assignments
	                // and the queued EscalateToN rows for every notification row of the
	                // department.
	                rUtil.getPersistenceRemote().update(daob);
	                // cri1 limits both updateColumnStatus calls below to this department's
	                // DefaultConfigValue rows.
	                Criteria cri1 = new Criteria(Column.getColumn("DefaultConfigValue","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
	                // The checkbox sends "on" when ticked; anything else, including null, stores
	                // false.
	                if(delGroupNotification != null && delGroupNotification.equals("on")){
		                // Rewriting the flag to the text true makes Boolean.valueOf yield TRUE.
		                // The else branch yields FALSE the same way, so both branches call
		                // updateColumnStatus and differ only in the value.
		                delGroupNotification = "true";
	                    DBUtilities.getInstance().updateColumnStatus("DefaultConfigValue", "ISENABLED", Boolean.valueOf(delGroupNotification), cri1);
	                }else{
	                    delGroupNotification= "false";
	                    DBUtilities.getInstance().updateColumnStatus("DefaultConfigValue", "ISENABLED", Boolean.valueOf(delGroupNotification), cri1);
	                }
	                Criteria autoCCcrit = new Criteria(Column.getColumn("Department","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
	                // Same rule as above for the department-level auto-CC flag.
	                if(autocc != null && autocc.equals("on")){
	                    autocc = "true";
	                    DBUtilities.getInstance().updateColumnStatus("Department", "ISAUTOCC", Boolean.valueOf(autocc), autoCCcrit);
	                }else{
	                    autocc= "false";
	                    DBUtilities.getInstance().updateColumnStatus("Department", "ISAUTOCC", Boolean.valueOf(autocc), autoCCcrit);
	                }
	                // The success message is added only after every write above has returned
	                // without throwing.
	                ServiceDeskUtil.addSuccessMessage(request, rUtil.getResourceBundle(request).getString("sdp.admin.defaultconfiguration.save.success"));
	                // typeInfo becomes 2 only when every step above succeeded; the value is passed
	                // to the system log.
	                typeInfo = 2;
                }catch(Exception e){
                	// errorType and cause record the failure, and typeInfo keeps its initial value
                	// of 1. Writes already sent before the exception stay in place.
                	errorType = "Exception";
                    logger.log(Level.SEVERE," Exception while adding the Notification Details."+e);
                    ServiceDeskUtil.addFailureMessage(request, rUtil.getResourceBundle(request).getString("sdp.admin.defaultconfiguration.save.failure"), false);
                    cause = e.toString();
                }
            }
            else{
            	// Reached when getDepartmentID returns null. cause is set to the same localized
            	// failure text shown to the user, whereas the exception path stores e.toString().
            	logger.log(Level.SEVERE," Exception while adding the Notification Details.");
                ServiceDeskUtil.addFailureMessage(request, rUtil.getResourceBundle(request).getString("sdp.admin.defaultconfiguration.save.failure"), false);
                errorType = "Exception";
                cause = rUtil.getResourceBundle(request).getString("sdp.admin.defaultconfiguration.save.failure");
            }
            // The form is reloaded from the database in every case, so the page shows what was
            // stored rather than what was submitted.
            try{
       	 		setForNotification(request, form);
       	 	}catch(Exception e){
       	 		// The failure is logged at INFO and ignored; the page then shows whatever the form
       	 		// held, partly reloaded or as submitted.
       	 		logger.log(Level.INFO, "Exception while set value for notification   {0}", e);
       	 	}
            request.setAttribute("errorType", errorType);
            // This order is fixed. getErrorMsgTitleArrayList reads index 0 as account manager, 1
            // as requester, 2 as primary contact, 3 as technician, 4 as auto-CC, 5 as solution and
            // 6 as task entries.
            Vector<HashMap<String,Boolean>> notifyVector =  new Vector<HashMap<String,Boolean>>();
            notifyVector.add(acMgrMap);
            notifyVector.add(contactMap);
            notifyVector.add(priContactMap);
            notifyVector.add(techMap);
            notifyVector.add(ccMap);
            notifyVector.add(solMap);
            notifyVector.add(taskMap);
            // The summary is built even after a failure, from maps that may be partly filled or
            // empty; it is replaced below in that case.
            errMsg = getErrorMsgTitleArrayList(request, errMsg,notifyVector);
            // The closing text is appended whatever the outcome and is thrown away with the rest
            // of the buffer on failure.
            errMsg.append("<br/><br/> updated successfully");
            // On any failure the built summary is discarded and only a generic line goes to the
            // system log.
            if("Exception".equals(errorType)){
            	errMsg = new StringBuffer();
            	errMsg.append("Error while updating notification rules");
            }
            // typeInfo is 2 only after a complete save and 1 otherwise. The final argument 2
            // matches the one passed by the general notification and survey handlers.
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Notification Rules", errMsg.toString(), cause, typeInfo,2);
            // Forwards to notificationListPage, not to the notificationPage used by
            // showNotifications.
            return mapping.findForward("notificationListPage");
        }
        else if ("showGeneralNotifRules".equals(action)){
            request.setAttribute("task", "junknotification");
            try{
            	// Loads the stored system error notification settings and the outgoing mail alias
            	// into dcf before the list page renders.
            	checkSystemErrorNotification(dcf);
            }
            catch(Exception e){
                e.printStackTrace();
            }
            return mapping.findForward("generalnotifList");
        }
        else if ("saveGeneralNotifRules".equals(action)){
        	// errLogMsg and typeInfo are overwritten step by step, so if an exception interrupts
        	// the save they still describe the last step reached. operation is set on the update
        	// path.
        	String errLogMsg="";
        	int typeInfo = 1;
        	int operation = 1;
            // Stays "Not Defined" in this handler; only errLogMsg and typeInfo change.
            String cause = "Not Defined";
            request.setAttribute("task", "junknotification");
            String value = "";
            try{
                String toNotify = null;
                String notificationList = null;
                String selectedError = null;
            	String senderName = null;
            	String replyAddress = null;
                // Parameters are taken from the raw query string, so values sent only in a request
                // body are not seen. Names match by prefix. A parameter with an empty value, such
                // as "senderName=", has no element 1 after split, so the exception lands in the
                // catch below and the response is "false".
                String []params = request.getQueryString().split("&");
                // Example: action=x&toNotify=on&selectedError=3%2C7 gives toNotify on and
                // selectedError 3,7, and action is skipped. With no query string, getQueryString
                // returns null and the split throws, which also ends in false. Because only
                // element 1 of the split is kept, a raw equals sign inside a value cuts the value
                // off there.
                for(int i=0; i< params.length;i++){
                    if( params[i].startsWith("toNotify")){
                        toNotify = URLDecoder.decode(params[i].split("=")[1],"UTF-8");
                    }else if(params[i].startsWith("notificationList")){
                        notificationList = URLDecoder.decode(params[i].split("=")[1],"UTF-8");
                    }else if(params[i].startsWith("selectedError")){
                        selectedError = URLDecoder.decode(params[i].split("=")[1],"UTF-8");
                    }
                    else if(params[i].startsWith("senderName")){
                        senderName = URLDecoder.decode(params[i].split("=")[1],"UTF-8");
                    }else if(params[i].startsWith("replyAddress")){
                        replyAddress = URLDecoder.decode(params[i].split("=")[1],"UTF-8");
                    }
                }
            	Integer serverID = null;
                // The server id comes from the outgoing mail server cache, and only its first
                // SERVERID value is used.
                DataObject outgoingMailDO = sdUtil.getOutGoingMailServerCache();
                if(outgoingMailDO!=null && outgoingMailDO.containsTable("OutgoingMailServer")){
                	serverID = (Integer) outgoingMailDO.getFirstValue("OutgoingMailServer", "SERVERID");
                }
                // Without a configured outgoing mail server nothing is saved and the client
                // receives "outgoing".
                if(serverID!=null){
	                // The aliases are read from the table here, while checkSystemErrorNotification
	                // reads them from the alias cache.
	                Criteria replyaddrcrit = new Criteria(Column.getColumn("OutgoingMailAliases","SERVERID"),serverID,QueryConstants.EQUAL);
	                DataObject outgoing = rUtil.getPersistenceRemote().get("OutgoingMailAliases", replyaddrcrit);
	                if(outgoing==null || outgoing.isEmpty()){
	                	// errLogMsg and typeInfo hold the failure values before the write, so an
	                	// exception during the write leaves the failure entry for the system log.
	                	errLogMsg = "Error while adding system notification settings";
	            		typeInfo = 1;
	                    // The new alias row takes the decoded address and name as they are, which
	                    // may be null when a parameter was absent from the query string.
	                    DataObject dobj1 = rUtil.getPersistenceRemote().constructDataObject();
	                    Row r_contact = new Row("OutgoingMailAliases");		            
			            r_contact.set("SERVERID", serverID);			            
			            r_contact.set("FROMEMAILID", replyAddress);			            
			            r_contact.set("SENDERNAME", senderName);
			            dobj1.addRow(r_contact);
		                rUtil.getPersistenceRemote().add(dobj1);
		                // Both values are escaped for the HTML log text. escapeHtml returns null
		                // for null, and the concatenation then prints the text null.
		                errLogMsg = "System notification settings added:<br/><br/>"+"Reply address - "+escapeHtml(replyAddress)+
		                				"  <br/>"+"Sender name - "+escapeHtml(senderName)+"<br/><br/>";
                		typeInfo = 2;
	                }
	                else{
	                	errLogMsg = "Error while updating system notification settings";
	            		typeInfo = 1;
	                	// Only FROMEMAILID and SENDERNAME change; SERVERID and any other stored
	                	// columns keep their values.
	                	outgoing.set("OutgoingMailAliases", "FROMEMAILID", replyAddress);
	                	outgoing.set("OutgoingMailAliases", "SENDERNAME", senderName);
	                	rUtil.getPersistenceRemote().update(outgoing);
	                	errLogMsg = "System notification settings updated:<br/><br/>"+ " Reply address - "+escapeHtml(replyAddress)+"<br/>"+ " Sender name - "+escapeHtml(senderName)+"<br/><br/>";
	                	typeInfo = 2;
	                	operation = 2;
	                }
	                // Recipients are saved only after the alias row was written. If this step
	                // fails on its own, value becomes "false" while errLogMsg still reports the
	                // settings as saved.
	                value = populateErrorNotifyList(toNotify,notificationList,selectedError);
	                errLogMsg = errLogMsg + rUtil.getResourceBundle(request).getString("sdp.admin.settings.notifyTechnician");
	                // Example: toNotify on with notificationList A, B ends the log text with ":
	                // <b>Enable</b><br/>", then two bundle texts and "<b>A, B". Any other
	                // toNotify, including null, gives ": <b>Disable</b>".
	                String isEnable = "<b>"+"Disable"+"</b>";
	                if("on".equals(toNotify)){
	                	isEnable = "<b>"+"Enable"+"</b>"+"<br/>";
	                	if(notificationList!= null && !"".equals(notificationList)){
	                		isEnable = isEnable + rUtil.getResourceBundle(request).getString("sdp.admin.settings.notifyTechnician") + " " +rUtil.getResourceBundle(request).getString("sdp.puchase.POStatusChange.alert3")+" <b>"+escapeHtml(notificationList);
	                	}
	                }
	               errLogMsg =  errLogMsg + ": "+ isEnable;
                }
                else{
                	// This replaces any earlier text, so the entry logged for this case is this
                	// line with typeInfo 1, and the reply is outgoing.
                	errLogMsg = "Outgoing mail server is not configured";
                	value = "outgoing";
                }
                
                
            }catch(Exception e){
                // If the failure happens before errLogMsg is first assigned, as in the parameter
                // parsing, the system log receives an empty message with typeInfo 1.
                value="false";
                e.printStackTrace();
            }
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "System Notification Settings", errLogMsg, cause, typeInfo, 2);
            // The client gets plain text: "outgoing", "false", or the joined string returned by
            // populateErrorNotifyList.
            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/plain");
            PrintWriter out = response.getWriter(); 
            out.print(value);
            out.close();
            return mapping.findForward(null);
        }
        else if ("showSurveySettings".equals(action)){
            request.setAttribute("task", "surveyconfig");
            try{
                // A failure is logged and the survey page is still shown with whatever request
                // attributes were set before it.
                setForSurvey(request);
            }       
            catch(Exception e){
                logger.log(Level.SEVERE," Exception while setting values for the Survey in the method setForSurvey."+e);
            }
            return mapping.findForward("surveySettings");
        }
        else if ("en_dis_survey".equals(action)){
        	String errLogMsg= "Error while enabling/disabling survey";
        	int typeInfo = 1;
            String cause = "Not Defined";
        	// The text null is written as four characters; the client never receives an empty body
        	// from this branch.
        	String respValue = "null";
            try 
            {             	
                // The new state goes back as the text "true" or "false". After an error the
                // response is the text "null".
                Boolean updatedVal = enableOrDisableSurvey(request);  
                setForSurvey(request);
                respValue = updatedVal.toString();
                errLogMsg= "Survey settings disabled successfully";
            	typeInfo = 2;	
                // Example: a stored false flips to true, so the log reads enabled, typeInfo is 2
                // and the client receives the text true.
                if(updatedVal)
                	errLogMsg = "Survey settings enabled successfully";
            } catch(Exception dae)
            {                
                // The toggle runs inside a user transaction, so a failure rolls it back here.
                ServiceDeskUtil.rollback("Excpetion while trying to disable/Enabling Survey.");
                logger.log(Level.INFO, " Excpetion while trying to disable/Enabling Survey.",dae);
                cause = dae.toString();
            }
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Survey Settings", errLogMsg, cause, typeInfo, 2);
            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/plain");
            PrintWriter out = response.getWriter(); 
            out.print(respValue);
            out.close();
            return mapping.findForward(null);
        }
        else if ("saveSurveySettings".equals(action)){
        	// Failure defaults for the log entry and the reply. They are replaced only after the
        	// transaction commits.
        	String errLogMsg= "Error while saving survey settings";
        	int typeInfo = 1;
            String cause = "Not Defined";
            request.setAttribute("task", "surveyconfig");
            String respValue = "false";
            // Parsed outside the try, so malformed "items" JSON leaves execute with its exception
            // instead of reaching the handlers below.
            HashMap jsonMap = getJsonMap(request);
            String errorType="Success";
            Long departmentID = sdUtil.getDepartmentID(request);
            if(departmentID!=null)
            {
                try{
                	// Unchecked casts: getJsonMap puts a HashMap of strings under detailsMap and a
                	// SelectQueryImpl, or null, under critSql.
                	HashMap<String,String> detailsMap = (HashMap<String,String>) jsonMap.get("detailsMap");
                	SelectQueryImpl critSql = (SelectQueryImpl) jsonMap.get("critSql");                	
                	// A key missing from the details object gives null here, and that null is
                	// written into the config row below.
                	String surveyMode = detailsMap.get("surveyMode");
                	String frequencyVal = detailsMap.get("frequencyVal");
                	String message = detailsMap.get("msg");
                	String sender = detailsMap.get("sender");
   					String succMessage = detailsMap.get("suc_msg");
   					String failMessage = detailsMap.get("fail_msg");
   					String thankMessage = detailsMap.get("thk_msg");
   					String welcomeMsg = detailsMap.get("s_wel"); 
   					// The link delete, row update, query insert and link insert below run in one
   					// user transaction, which the generic catch rolls back.
   					rUtil.getUserTransaction().begin();                 	
                    SelectQueryImpl sql = new SelectQueryImpl(new Table("SurveyConfigValue")); 
                    sql.addSelectColumn(Column.getColumn("SurveyConfigValue","*"));
                    sql.setCriteria(new Criteria(Column.getColumn("SurveyConfigValue", "DEPARTMENTID"),departmentID,QueryConstants.EQUAL));
                    DataObject scDO = rUtil.getPersistenceRemote().get(sql);
                    // With no SurveyConfigValue row for the department nothing is written, yet the
                    // transaction is committed and success is reported.
                    if(scDO!=null && scDO.containsTable("SurveyConfigValue")){
                    	Row scRow = scDO.getRow("SurveyConfigValue"); 
                    	Integer configID = (Integer) scDO.getFirstValue("SurveyConfigValue", "CONFIGID");
                    	// Drops the existing query links of this config before the new one is
                    	// added.
                    	rUtil.getPersistenceRemote().delete(new Criteria(Column.getColumn("Survey_SelectQuery","CONFIGID"),configID, QueryConstants.EQUAL));
                    	// The values cross over: s_wel is stored as MESSAGE and msg as
                    	// DESCRIPTION. getSurveyJson reads them back under message and surveyDesc.
                    	scRow.set("MESSAGE", welcomeMsg);
                    	scRow.set("SENDER", sender);
                    	scRow.set("SUCCESSMESSAGE", succMessage);
                    	scRow.set("FAILUREMESSAGE", failMessage);
                    	scRow.set("THANKYOUMESSAGE", thankMessage);
                    	scRow.set("DESCRIPTION", message);
                    	// Example: mode EVERYNOREQ with frequency 5 stores 5, EVERYNOREQ with an
                    	// empty frequency stores 0, and any other mode stores 0 even when 5 was
                    	// sent.
                    	scRow.set("SURVEYMODE", surveyMode);
                    	// FREQUENCY is kept only for the two EVERY modes, and there it must parse
                    	// as an integer. Any other mode stores 0. A non-numeric value throws into
                    	// the generic catch and the transaction is rolled back.
                    	if(("EVERYNOREQ".equals(surveyMode) || "EVERYUSERNOREQ".equals(surveyMode)) && frequencyVal != null && !"".equals(frequencyVal))
                    		scRow.set("FREQUENCY", new Integer(frequencyVal));
                    	else
                    		scRow.set("FREQUENCY", new Integer(0));
                    	// Marks the config row as changed, so the update at the end writes these
                    	// values together with the new link row.
                    	scDO.updateRow(scRow);
                    	// The select query gets its own DataObject and is added separately, so its
                    	// QUERYID exists before the link row is built.
                    	DataObject crit_DO = rUtil.getPersistenceRemote().constructDataObject();
                    	// The QUERYID of the new query is read from the returned row after the
                    	// add, then linked to the config.
                    	Row row = QueryUtil.addSelectQueryIntoDO(critSql, crit_DO);
                    	rUtil.getPersistenceRemote().add(crit_DO);
                        Long queryID = (Long) row.get("QUERYID");
                        Row rule_Sq_Row = new Row("Survey_SelectQuery");
	                	rule_Sq_Row.set("CONFIGID", configID);
	                	rule_Sq_Row.set("QUERYID", queryID);	                	
	                	scDO.addRow(rule_Sq_Row);
	                	// A single update writes the changed config row and inserts the new
	                	// Survey_SelectQuery link, still inside the transaction begun above.
	                	rUtil.getPersistenceRemote().update(scDO);	                	
                    }
                    rUtil.getUserTransaction().commit();
                    errLogMsg ="Survey settings saved successfully";
                	typeInfo = 2;
                    ServiceDeskUtil.addSuccessMessage(request, rUtil.getResourceBundle(request).getString("sdp.admin.defaultconfiguration.save.success"));
                    respValue = "true";
                }catch(DataAccessException dae){
                    // DataAccessException is caught before the generic catch, so its error code
                    // can choose a specific message through handleException.
                    ServiceDeskUtil.rollback("Exception while rolling back transaction, Saving survey Configurations.");
                    errorType = "Exception";
                    logger.log(Level.INFO, "Exception occurred.{0}", dae);
                    java.util.Hashtable<String,Object> ht = new java.util.Hashtable<String,Object>();
                    // Two entries, ER_NO_REFERENCED_ROW and Default_Message, each paired with a
                    // localized text. Which one applies to the error code is decided inside
                    // sdUtil.handleException.
                    ht.put("ER_NO_REFERENCED_ROW",rUtil.getResourceBundle(request).getString("sdp.admin.defaultconfiguration.failure.noreference"));
                    ht.put("Default_Message",rUtil.getResourceBundle(request).getString("sdp.admin.defaultconfiguration.failure.defaulterror"));
                    handleException(dae.getErrorCode(), request, ht);
                    // cause is a fixed label here, whereas the generic catch below records
                    // e.toString().
                    cause = "Data access exception";
                }catch(Exception e){
                    ServiceDeskUtil.rollback("Exception while rolling back transaction, Saving survey Configurations.");
                    errorType = "Exception";
                    logger.log(Level.INFO," Exception while adding the Survey Details."+"{0}", e);
                    ServiceDeskUtil.addFailureMessage(request, rUtil.getResourceBundle(request).getString("sdp.admin.defaultconfiguration.save.failure"), false);
                    cause = e.toString();
                }
            }
            else{
            	// No department: no transaction is begun, the reply stays false and the log entry
            	// keeps its failure defaults.
            	errorType = "Exception";
            	logger.log(Level.INFO," Exception while adding the Survey Detailssssssss.");
                ServiceDeskUtil.addFailureMessage(request, rUtil.getResourceBundle(request).getString("sdp.admin.defaultconfiguration.save.failure"), false);              
            }
            // The survey page data is rebuilt after every save attempt, whatever its outcome.
            try{
                // A failure here sets errorType to Exception even when the save itself committed;
                // respValue and the log entry keep the values reached before.
                setForSurvey(request); 
            }
            catch(Exception e){
            	errorType = "Exception";
                logger.log(Level.SEVERE," Exception while setting values for the Survey in the method setForSurvey."+e);
            }
            request.setAttribute("errorType",errorType);
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Survey Settings", errLogMsg, cause, typeInfo, 2);
            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/plain");
            PrintWriter out = response.getWriter(); 
            out.print(respValue);
            out.close();
            return mapping.findForward(null);
        }        
        // Any other action, or none, ends here and forwards to defConfigPage with task set to the
        // defModule parameter.
        String defModule = request.getParameter("defModule");
        logger.log(Level.INFO,"defModule : {0}",defModule);
        // A non-empty parameter overwrites whatever defModule the form already held.
        if(defModule!=null && !defModule.equals("")){
            dcf.setDefModule(defModule);
            request.setAttribute("defModule",defModule);
        }
        // The attribute is also set from the form when the parameter was absent, as long as the
        // form carries a non-empty value.
        if(dcf.getDefModule()!=null && !dcf.getDefModule().equals("")){
            logger.log(Level.INFO,"dcf.getDefModule : {0}",dcf.getDefModule());
            request.setAttribute("defModule",dcf.getDefModule());
        }
        ActionForward af = mapping.findForward("defConfigPage");
        String forwardPath=af.getPath();
        // When defModule is absent, string concatenation appends the text "null".
        forwardPath=forwardPath+"?task="+defModule;
        logger.log(Level.FINE," str : {0}",forwardPath);
        // The task query uses the request parameter, not the form's defModule, so a value held
        // only by the form does not reach the path.
        return new ActionForward(forwardPath);
    }
    /**
     * Escapes the five HTML-special characters in values placed into system-log HTML; null stays
     * null. Example: a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;.
     */
    private static String escapeHtml(String text){
        if(text == null){
            return null;
        }
        // Each special character is replaced by its entity, and every other character is copied
        // unchanged. The capacity hint is the input length, which the entities can exceed.
        StringBuilder sb = new StringBuilder(text.length());
        for(int i = 0; i < text.length(); i++){
            char ch = text.charAt(i);
            switch(ch){
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }
    /**
     * Lets ServiceDeskUtil map the error code through ht. If that fails, this falls back to the
     * bundle's default error text. If even the bundle lookup fails, it uses a fixed English
     * message.
     */
    private void handleException(int errorCode,HttpServletRequest request,java.util.Hashtable ht){
        try{
            sdUtil.handleException(errorCode,request,ht);
        } catch(Exception innerE){
            logger.log(Level.SEVERE, "Exception while handling exception.", innerE);
            try{
                ServiceDeskUtil.addFailureMessage(request, rUtil.getResourceBundle(request).getString("sdp.admin.defaultconfiguration.failure.defaulterror"), true);
            } catch(Exception e){
                // Last resort: a fixed English text, so a failure message is still added when the
                // bundle lookup itself throws.
                ServiceDeskUtil.addFailureMessage(request, "Database exception setting default configuration.", true);
                e.printStackTrace();
            }
        }
    }
    /**
     * Stores the system error notification settings in GlobalConfig under category
     * SystemErrorNotification as two parameters. ESCALATETOID is the mediator id that groups the
     * recipients, and EmailSystemError is "on" or "off". Returns toNotify, notificationList and
     * selectedError joined with the markers &&TONOTIFY&& and &&LIST&&, for example
     * "on&&TONOTIFY&&names&&LIST&&3,7", or "false" on any exception.
     */
    private String populateErrorNotifyList(String toNotify,String notificationList,String selectedError){
    	String value=null;
        logger.log(Level.INFO,"tontify : {0} :: notificationList : {1} :: selected : {2}",new Object[]{toNotify,notificationList,selectedError});
        try{
            Criteria criteria = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"SystemErrorNotification",QueryConstants.EQUAL);
            // Every row of this category is fetched. Any row at all sends the method down the
            // update path; only a category with no rows takes the first-save path.
            DataObject globalconfDO =  rUtil.getPersistenceRemote().get("GlobalConfig", criteria);
            logger.log(Level.INFO,"globalconfDO {0}",globalconfDO);
            // Anything other than "on", including null, is stored as "off".
            if(toNotify == null || !toNotify.equals("on")){
               toNotify = "off";
            }
            // First save: the mediator row, both config rows and the recipient rows go into one
            // add, all sharing the mediator's ESCALATETOID.
            if(globalconfDO.isEmpty()){
                logger.log(Level.INFO,"Inside empty globalconfDO");
               
                Row escmedrow = new Row("EscalateToMediator");
                globalconfDO.addRow(escmedrow);
                Row nameRow=new Row("GlobalConfig");
                nameRow.set("CATEGORY","SystemErrorNotification");
                nameRow.set("PARAMETER","ESCALATETOID");
                // The mediator's id object is stored directly as PARAMVALUE here, while the update
                // path reads PARAMVALUE back as a String and parses it.
                nameRow.set("PARAMVALUE",(escmedrow.get("ESCALATETOID")));
                globalconfDO.addRow(nameRow);
                Row eserow=new Row("GlobalConfig");
                eserow.set("CATEGORY","SystemErrorNotification");
                eserow.set("PARAMETER","EmailSystemError");
                eserow.set("PARAMVALUE",toNotify);
                globalconfDO.addRow(eserow);
                Vector notifyList = new Vector();
                System.out.println("selectedError   value is "+selectedError);
                // A single space counts as no selection, the same as an empty string.
                if(selectedError!= null && !selectedError.equals("")&& !selectedError.equals(" ")){
                    notifyList = StringUtil.getInstance().makeVector(selectedError, ",");
                    logger.log(Level.INFO,"Notify list size {0}",notifyList.size());
                    if(notifyList.size() > 0 ){
                        for(int j=0;j<notifyList.size();j++ ){
                            logger.log(Level.INFO," USER_ID " + notifyList.get(j));
                            Row escalateToNRow = new Row("EscalateToN");
                            escalateToNRow.set("ESCALATETOID",(escmedrow.get("ESCALATETOID")));
                            // A non-numeric id throws NumberFormatException before the add below
                            // is reached, so none of this first save is stored and the result is
                            // false.
                            escalateToNRow.set("USERID",new Long((String)notifyList.get(j)));
                            globalconfDO.addRow(escalateToNRow);
                        }
                    }
                }
                DataObject addDO = rUtil.getPersistenceRemote().add(globalconfDO);
                logger.log(Level.INFO , "addDO {0}",addDO);
            }
            else{
                logger.log(Level.INFO , "globalconfDO not empty");
                // A row with only CATEGORY and PARAMETER set serves as the template to look up the
                // stored EmailSystemError row.
                Row nameRow=new Row("GlobalConfig");
                nameRow.set("CATEGORY","SystemErrorNotification");
                nameRow.set("PARAMETER","EmailSystemError");
                // The template row finds the EmailSystemError row written by the first save; only
                // its PARAMVALUE is changed.
                Row resultRow=globalconfDO.getRow("GlobalConfig",nameRow);
                logger.log(Level.INFO,"resultRow is {0}",resultRow);
                resultRow.set("PARAMVALUE",toNotify);
                globalconfDO.updateRow(resultRow);
                // Narrows the criteria to the ESCALATETOID parameter. Its PARAMVALUE holds the
                // mediator id as text and is parsed as a Long.
                criteria = criteria.and(Column.getColumn("GlobalConfig","PARAMETER"),"ESCALATETOID",QueryConstants.EQUAL);
                // criteria now also requires PARAMETER ESCALATETOID, so gcrow is the row that
                // holds the mediator id as text.
                Row gcrow=globalconfDO.getRow("GlobalConfig",criteria);
                logger.log(Level.INFO,"GCrow is {0}",gcrow);
                // Existing recipients are deleted at once; the new ones are written by the update
                // below.
                rUtil.getPersistenceRemote().delete(new Criteria(Column.getColumn("EscalateToN","ESCALATETOID"),new Long((String)gcrow.get("PARAMVALUE")),QueryConstants.EQUAL));
                Vector notifyList = new Vector();
                if(selectedError!= null && !selectedError.equals("")&& !selectedError.equals(" ")){
                    notifyList = StringUtil.getInstance().makeVector(selectedError, ",");
                    logger.log(Level.INFO,"Notify list size {0}",notifyList.size());
                    if(notifyList.size() > 0 ){
                        for(int j=0;j<notifyList.size();j++ ){
                            logger.log(Level.INFO," USER_ID " + notifyList.get(j));
                            Row escalateToNRow = new Row("EscalateToN");
                            escalateToNRow.set("ESCALATETOID",new Long((String)gcrow.get("PARAMVALUE")));
                            escalateToNRow.set("USERID",new Long((String)notifyList.get(j)));
                            globalconfDO.addRow(escalateToNRow);
                        }
                    }
                }
                // One update writes the new EmailSystemError value and inserts the queued
                // recipients. The old recipients were already removed by the delete above.
                DataObject updateDO = rUtil.getPersistenceRemote().update(globalconfDO);
                logger.log(Level.INFO , "updateDO {0}",updateDO);
            }
            // notificationList and selectedError are joined as given, so a null becomes the text
            // "null".
            value = toNotify+"&&TONOTIFY&&"+notificationList+"&&LIST&&"+selectedError;
        }
        catch(Exception ssen){
            logger.log(Level.INFO,"Exception while setting system error notification {0}",ssen);
            value="false";
        } return value;
    }
    
    /**
     * Fills the form from the stored system error notification settings and the outgoing mail
     * alias. Every exception is logged and swallowed, so the form can be left partly filled.
     */
    public  void checkSystemErrorNotification(DefaultConfigForm setting)
    {try{
        logger.log(Level.INFO,"checkSystemErrorNotification called");
        Criteria cr = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"SystemErrorNotification",QueryConstants.EQUAL);
        DataObject globalconfDO =  rUtil.getPersistenceRemote().get("GlobalConfig", cr);
        logger.log(Level.INFO,"globalconfDO is {0}",globalconfDO);
        // With no stored settings, the flag and both recipient fields are cleared.
        if(globalconfDO.isEmpty())
        {
            setting.setEmailSystemError(null);
            setting.setSelectedError(null);
            setting.setErrorNotifyList(null);
            }
        else{
            cr = cr.and(Column.getColumn("GlobalConfig","PARAMETER"),"EmailSystemError",QueryConstants.EQUAL);
            Row result = globalconfDO.getRow("GlobalConfig",cr);
            logger.log(Level.INFO,"result row is {0} ",result);
            if(result != null){
                // PARAMVALUE holds the on or off text written by populateErrorNotifyList, and the
                // form receives it unchanged.
                String notify=(String)result.get("PARAMVALUE");
                setting.setEmailSystemError(notify);
            }
            else{
                setting.setEmailSystemError(null);
            }
            // A fresh criteria is built because cr was already narrowed to EmailSystemError above.
            Criteria cr2 = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"SystemErrorNotification",QueryConstants.EQUAL);
            cr2 = cr2.and(Column.getColumn("GlobalConfig","PARAMETER"),"ESCALATETOID",QueryConstants.EQUAL);
            result = globalconfDO.getRow("GlobalConfig",cr2);
            // If this parsing throws, the catch at the end also skips the sender name and reply
            // address lookup below, so those form fields keep their earlier values.
            Long escToID = new Long((String)result.get("PARAMVALUE"));
            Vector hash = sdUtil.getNotifyUsers(escToID);
            logger.log(Level.INFO," getNotifyUsers " + hash);
            String escUser = null;
            String userNameStr = null;
            // The selected ids and display names are filled only when the mediator has recipients;
            // otherwise both are set to null.
            if(hash.size() > 0){
                escUser = StringUtil.getInstance().makeString(hash);
                logger.log(Level.INFO," escUser " + escUser);
                // FIRST_NAME values are fetched from AaaUser for the recipient ids and joined with
                // a comma and a space for display, while escUser carries the ids themselves.
                Vector userName = (Vector)DBUtilities.getInstance().getResultVector("AaaUser", null, "USER_ID", "FIRST_NAME", hash);
                userNameStr = StringUtil.getInstance().makeSeparatedString(userName, ", ");
            }
            setting.setSelectedError(escUser);
            setting.setErrorNotifyList(userNameStr);
        }
            Integer serverID = null;
            // Same server lookup as saveGeneralNotifRules, so the form shows the alias of the
            // server that a save writes to.
            DataObject outgoingMailDO = sdUtil.getOutGoingMailServerCache();
            if(outgoingMailDO!=null && outgoingMailDO.containsTable("OutgoingMailServer")){
            	serverID = (Integer) outgoingMailDO.getFirstValue("OutgoingMailServer", "SERVERID");
            }
            // Sender name and reply address come from the alias cache and are set only when an
            // outgoing mail server is configured.
            if(serverID!=null){
            	DataObject outgoingMailAliasesDO = sdUtil.getOutGoingMailAliasesCache();
                String senderName = null;
            	String replyAddress = null;
                Criteria replyaddrcrit = new Criteria(Column.getColumn("OutgoingMailAliases","SERVERID"),serverID,QueryConstants.EQUAL);
                if(outgoingMailAliasesDO!=null && outgoingMailAliasesDO.containsTable("OutgoingMailAliases")){
                	// Both values come from the alias cache filtered by SERVERID. They stay null
                	// when the cache has no OutgoingMailAliases table, and null is then written
                	// into the form.
                	replyAddress = (String) outgoingMailAliasesDO.getValue("OutgoingMailAliases", "FROMEMAILID", replyaddrcrit);
                	senderName = (String) outgoingMailAliasesDO.getValue("OutgoingMailAliases", "SENDERNAME", replyaddrcrit);
                }
                setting.setSenderName(senderName);
            	setting.setReplyAddr(replyAddress);
            }
        }catch(Exception csen){
        logger.log(Level.INFO,"Exception while checking System Error Notification {0}",csen);
        }
    }
    
    /**
     * Loads every notification flag of the department into the form as "on" for enabled and null
     * for disabled, matching the non-null test used when saving. Each NOTIFICATIONTYPE read below
     * must be present in the table, because a missing key unboxes null and throws to the caller.
     */
    private void setForNotification(HttpServletRequest request,ActionForm form) throws Exception{
        DefaultConfigForm dcf=(DefaultConfigForm)form;        
        Long departmentID = sdUtil.getDepartmentID(request);
        Criteria depcri = new Criteria(Column.getColumn("NotificationContent","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
        // Maps each NOTIFICATIONTYPE of the department to its stored ISENABLED value. The blocks
        // below read one key each.
        Hashtable notif = DBUtilities.getInstance().getKeyValueListAsHashtable("NotificationContent", depcri, "NOTIFICATIONTYPE", "ISENABLED");
        
        // Unboxing to boolean throws NullPointerException when a type is absent. That stops the
        // method, but the setters already called keep their values.
        boolean isIntimateSUReOpenReq_EMail = (Boolean) notif.get("IntimateSUReOpenReq_E-Mail");     
        if(isIntimateSUReOpenReq_EMail){
        	dcf.setReOpenReq("on");
        }
        else{
        	dcf.setReOpenReq(null);
        }
        
        boolean isTechIntimation_NewRegis_Email = (Boolean) notif.get("TechIntimation_NewRegis_E-Mail");     
        if(isTechIntimation_NewRegis_Email){
            dcf.setEmailTechNewReg("on");
        }
        else{
            dcf.setEmailTechNewReg(null);
        }
        boolean isTechIntimation_OfflineRep_E_Mail = (Boolean) notif.get("TechIntimation_OfflineRep_E-Mail");     
        if(isTechIntimation_OfflineRep_E_Mail){
            dcf.setEmailTechNewReplyInOffline("on");
        }
        else{
            dcf.setEmailTechNewReplyInOffline(null);
        }
        // The five auto-CC flags below mirror the CC-prefixed keys that saveNotifRules builds from
        // the same form fields.
        boolean isAutoCCNewReq = (Boolean) notif.get("CCNewReq_E-Mail");
        if(isAutoCCNewReq){
            dcf.setAutoCCCreation("on");
        }
        else{
            dcf.setAutoCCCreation(null);
        }
        boolean isAutoCCContactReply = (Boolean) notif.get("CCContactReply_E-Mail");
        if(isAutoCCContactReply){
            dcf.setAutoCCContactReply("on");
        }
        else{
            dcf.setAutoCCContactReply(null);
        }
        boolean isAutoCCSupportRepReply = (Boolean) notif.get("CCSupportRepReply_E-Mail");
        if(isAutoCCSupportRepReply){
            dcf.setAutoCCSupportrepReply("on");
        }
        else{
            dcf.setAutoCCSupportrepReply(null);
        }
        boolean isAutoCCUpdateReq = (Boolean) notif.get("CCUpdateReq_E-Mail");
        if(isAutoCCUpdateReq){
            dcf.setAutoCCUpdated("on");
        }
        else{
            dcf.setAutoCCUpdated(null);
        }
        boolean isAutoCCClosed = (Boolean) notif.get("CCClosedReq_E-Mail");
        if(isAutoCCClosed){
            dcf.setAutoCCClosed("on");
        }
        else{
            dcf.setAutoCCClosed(null);
        }
        // Requester flags. property20 carries RequesterAck_E-Mail and property15 carries
        // RequesterInfo_E-Mail, matching the keys used when saving.
        boolean isenabled1 = (Boolean) notif.get("RequesterLogin_E-Mail");
        if(isenabled1){
            dcf.setEmailReqOnLoginInfo("on");
        }
        else{
            dcf.setEmailReqOnLoginInfo(null);
        }
        boolean isenabled2 = (Boolean) notif.get("RequesterAck_E-Mail");
        if(isenabled2){
            dcf.setProperty20("on");
        }
        else{
            dcf.setProperty20(null);
        }
        boolean isenabled3 = (Boolean) notif.get("RequesterAck_Thread_E-Mail");
        if(isenabled3){
            dcf.setEmailReqOnThread("on");
        }
        else{
            dcf.setEmailReqOnThread(null);
        }
        boolean isenabled4 = (Boolean) notif.get("RequesterUpdate_E-Mail");
        if(isenabled4){
            dcf.setEmailReqOnUpdate("on");
        }
        else{
            dcf.setEmailReqOnUpdate(null);
        }
        boolean isenabled5 = (Boolean) notif.get("RequesterInfo_E-Mail");
        if(isenabled5){
            dcf.setProperty15("on");
        }
        else{
            dcf.setProperty15(null);
        }
        boolean isenabled6 = (Boolean) notif.get("User_Thread_E-Mail");
        if(isenabled6){
            dcf.setEmailOnThread("on");
        }
        else{
            dcf.setEmailOnThread(null);
        }
        boolean isenabled7 = (Boolean) notif.get("TechIntimation_E-Mail");
        if(isenabled7){
            dcf.setEmailTechNewReq("on");
        }
        else{
            dcf.setEmailTechNewReq(null);
        }
        boolean isenabled8 = (Boolean) notif.get("TechIntimation_SMS");
        if(isenabled8){
            dcf.setSmsTechNewReq("on");
        }
        else{
            dcf.setSmsTechNewReq(null);
        }
        // property16 and property19 carry Technician_E-Mail and Technician_SMS, the same pairing
        // saveNotifRules uses.
        boolean isenabled9 = (Boolean) notif.get("Technician_E-Mail");
        if(isenabled9){
            dcf.setProperty16("on");
        }
        else{
            dcf.setProperty16(null);
        }
        boolean isenabled10 = (Boolean) notif.get("Technician_SMS");
        if(isenabled10){
            dcf.setProperty19("on");
        }
        else{
            dcf.setProperty19(null);
        }
        boolean isenabled11 = (Boolean) notif.get("Technician_Thread_E-Mail");
        if(isenabled11){
            dcf.setEmailTechOnThread("on");
        }
        else{
            dcf.setEmailTechOnThread(null);
        }
        boolean isenabled12 = (Boolean) notif.get("QueueReqTechNotify_E-Mail");
        if(isenabled12){
            dcf.setEmailTechOnQAdd("on");
        }
        else{
            dcf.setEmailTechOnQAdd(null);
        }
        boolean isenabled13 = (Boolean) notif.get("UnpickedQueueReqTechNotify_E-Mail");
        if(isenabled13){
            dcf.setEmailTechOnUnpickedQReq("on");
        }
        else{
            dcf.setEmailTechOnUnpickedQReq(null);
        }
        boolean isenabled14 = (Boolean) notif.get("Task_Assign");
        if(isenabled14){
            dcf.setTaskAssign("on");
        }
        else{
            dcf.setTaskAssign(null);
        }
        boolean isenabled27 = (Boolean) notif.get("Email_To_Event_Participants");
        if(isenabled27){
            dcf.setEmailToEventParticipants("on");
        }
        else{
            dcf.setEmailToEventParticipants(null);
        }
        boolean isenabled28 = (Boolean) notif.get("Email_To_Event_Creator");
        if(isenabled28){
            dcf.setEmailToEventCreator("on");
        }
        else{
            dcf.setEmailToEventCreator(null);
        }
        // property23 and property24 carry the PrimaryContactAck and PrimaryContactInfo flags;
        // property25 and property26 further down carry the AccManagerAck and AccManagerInfo flags.
        boolean isenabled15 = (Boolean) notif.get("PrimaryContactAck_E-Mail");
        if(isenabled15){
            dcf.setProperty23("on");
        }
        else{
            dcf.setProperty23(null);
        }
        boolean isenabled16 = (Boolean) notif.get("PrimaryContactAck_Thread_E-Mail");
        if(isenabled16){
            dcf.setPrimaryContactEmailReqOnThread("on");
        }
        else{
            dcf.setPrimaryContactEmailReqOnThread(null);
        }
        boolean isenabled17 = (Boolean) notif.get("PrimaryContactUpdate_E-Mail");
        if(isenabled17){
            dcf.setPrimaryContactEmailReqOnUpdate("on");
        }
        else{
            dcf.setPrimaryContactEmailReqOnUpdate(null);
        }
        boolean isenabled18 = (Boolean) notif.get("PrimaryContactInfo_E-Mail");
        if(isenabled18){
            dcf.setProperty24("on");
        }
        else{
            dcf.setProperty24(null);
        }
        boolean isenabled19 = (Boolean) notif.get("AccManagerAck_E-Mail");
        if(isenabled19){
            dcf.setProperty25("on");
        }
        else{
            dcf.setProperty25(null);
        }
        boolean isenabled20 = (Boolean) notif.get("AccManagerAck_Thread_E-Mail");
        if(isenabled20){
            dcf.setAccountManagerEmailReqOnThread("on");
        }
        else{
            dcf.setAccountManagerEmailReqOnThread(null);
        }
        boolean isenabled21 = (Boolean) notif.get("AccManagerUpdate_E-Mail");
        if(isenabled21){
            dcf.setAccountManagerEmailReqOnUpdate("on");
        }
        else{
            dcf.setAccountManagerEmailReqOnUpdate(null);
        }
        boolean isenabled22 = (Boolean) notif.get("AccManagerInfo_E-Mail");
        if(isenabled22){
            dcf.setProperty26("on");
        }
        else{
            dcf.setProperty26(null);
        }
        // Solution flags. The NotifyAdd_UpdateSolution recipients are loaded separately near the
        // end of this method.
        boolean isenabled23 = (Boolean) notif.get("AcknowledgeUserSolution");
        if(isenabled23){
        	dcf.setAcknowledgeUserSolution("on");
        }
        else{
        	dcf.setAcknowledgeUserSolution(null);
        }
        boolean isenabled24 = (Boolean) notif.get("Notify_NewApprovedSolution");
        if(isenabled24){
        	dcf.setNotifyNewApprovedSolution("on");
        }
        else{
        	dcf.setNotifyNewApprovedSolution(null);
        }
        boolean isenabled25 = (Boolean) notif.get("NotifyAdd_UpdateSolution");
        if(isenabled25){
        	dcf.setNotifyAddUpdateSolution("on");       	
        }
        else{
        	dcf.setNotifyAddUpdateSolution(null);
        }
        // Request status flags for resolved, on hold, assigned and moved, the four that
        // saveNotifRules groups with the requester types.
        boolean isenabled26 = (Boolean) notif.get("RequestResolved_E-Mail");     
        if(isenabled26){
            dcf.setNotifRequestResolved("on");
        }
        else{
            dcf.setNotifRequestResolved(null);
        }
        boolean isOnHold = (Boolean) notif.get("RequestOnHold_E-Mail");     
        if(isOnHold){
            dcf.setNotifRequestOnHold("on");
        }
        else{
            dcf.setNotifRequestOnHold(null);
        }
        boolean isOnAssign = (Boolean) notif.get("RequestOnAssign_E-Mail");     
        if(isOnAssign){
            dcf.setNotifRequestOnAssign("on");
        }
        else{
            dcf.setNotifRequestOnAssign(null);
        }
        boolean isMoveRequest = (Boolean) notif.get("MoveRequest_E-Mail");
        if(isMoveRequest){
        	dcf.setNotifRequestMoved("on");
        }else{
        	dcf.setNotifRequestMoved(null);
        }
        boolean isenabledSurveyRes = (Boolean) notif.get("TechIntimation_SurveyRes_E-Mail");
        if(isenabledSurveyRes){
            dcf.setEmailTechSurveyRes("on");
        }
        else{
            dcf.setEmailTechSurveyRes(null);
        }
        // DefaultConfigValue.ISENABLED backs delGroupNotification and Department.ISAUTOCC backs
        // autoCC; saveNotifRules updates these same columns.
        Criteria cri1 = new Criteria(Column.getColumn("DefaultConfigValue","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
        // These two reads use DataAccess.get directly, while the save path writes the same columns
        // through rUtil.getPersistenceRemote().
        DataObject dobj9=DataAccess.get("DefaultConfigValue",cri1);
        Row currow9 = dobj9.getFirstRow("DefaultConfigValue");
        // Unboxing needs a non-null ISENABLED on the first DefaultConfigValue row of the
        // department.
        boolean delGroupNotification= (Boolean)currow9.get("ISENABLED");
        if(delGroupNotification){
            dcf.setDelGroupNotification("on");
        }
        else{
            dcf.setDelGroupNotification(null);
        }
        Criteria autoCCcrit = new Criteria(Column.getColumn("Department","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
        DataObject dobj10=DataAccess.get("Department",autoCCcrit);
        Row currow10 = dobj10.getFirstRow("Department");
        boolean isAutoCC= (Boolean)currow10.get("ISAUTOCC");
        if(isAutoCC){
            dcf.setAutoCC("on");
        }
        else {
            dcf.setAutoCC(null);
        }
        // The TechIntimation_E-Mail recipients fill selected. saveNotifRules also uses selected
        // for TechIntimation_SMS, so no separate SMS list is loaded.
        Criteria c2 = new Criteria(Column.getColumn("NotificationContent","NOTIFICATIONTYPE"),"TechIntimation_E-Mail",QueryConstants.EQUAL);
        c2 = c2.and(depcri);
        // Reads the ESCALATETOID of the department's TechIntimation_E-Mail row. getNotifyUsers
        // turns that id into the recipient user ids.
        Long escToID = (Long) DBUtilities.getInstance().getResultObject("NotificationContent", c2,"ESCALATETOID");
        Vector hash = sdUtil.getNotifyUsers(escToID);
        logger.log(Level.INFO," getNotifyUsers " + hash);
        String escUser = null;
        String userNameStr = null;
        // Both form fields are set even with no recipients; they then become null, replacing any
        // selection that came in with the request.
        if(hash.size() > 0){
            escUser = StringUtil.getInstance().makeString(hash);
            logger.log(Level.INFO," escUser " + escUser);
            Vector userName = (Vector)DBUtilities.getInstance().getResultVector("AaaUser", null, "USER_ID", "FIRST_NAME", hash);
            userNameStr = StringUtil.getInstance().makeSeparatedString(userName, ", ");
        }
        dcf.setSelected(escUser);
        dcf.setNotifyList(userNameStr);
        
        // The same pattern repeats for NewRegis into selectedSR, OfflineRep into selectedSR2 and
        // SurveyRes into selectedSR1, the lists saveNotifRules reads for those types.
        Criteria c2a = new Criteria(Column.getColumn("NotificationContent","NOTIFICATIONTYPE"),"TechIntimation_NewRegis_E-Mail",QueryConstants.EQUAL);
        c2a = c2a.and(depcri);
        Long escToID_Regis = (Long) DBUtilities.getInstance().getResultObject("NotificationContent", c2a,"ESCALATETOID");
        Vector hashRegis = sdUtil.getNotifyUsers(escToID_Regis);
        logger.log(Level.INFO," getNotifyUsers " + hashRegis);
        String escUser_Regis = null;
        String userNameStr_Regis = null;
        if(hashRegis.size() > 0){
            escUser_Regis = StringUtil.getInstance().makeString(hashRegis);
            logger.log(Level.INFO," escUser " + escUser_Regis);
            Vector userName_Regis = (Vector)DBUtilities.getInstance().getResultVector("AaaUser", null, "USER_ID", "FIRST_NAME", hashRegis);
            userNameStr_Regis = StringUtil.getInstance().makeSeparatedString(userName_Regis, ", ");
        }
        dcf.setSelectedSR(escUser_Regis);
        dcf.setNotifyListNewReg(userNameStr_Regis);
        
        Criteria c2c = new Criteria(Column.getColumn("NotificationContent","NOTIFICATIONTYPE"),"TechIntimation_OfflineRep_E-Mail",QueryConstants.EQUAL);
        c2c = c2c.and(depcri);
        Long escToID_OffLine = (Long) DBUtilities.getInstance().getResultObject("NotificationContent", c2c,"ESCALATETOID");
        Vector hashOff = sdUtil.getNotifyUsers(escToID_OffLine);
        logger.log(Level.INFO," getNotifyUsers " + hashOff);
        String escUser_Off = null;
        String userNameStr_Off = null;
        if(hashOff.size() > 0){
            escUser_Off = StringUtil.getInstance().makeString(hashOff);
            logger.log(Level.INFO," escUser " + escUser_Off);
            Vector userName_Off = (Vector)DBUtilities.getInstance().getResultVector("AaaUser", null, "USER_ID", "FIRST_NAME", hashOff);
            userNameStr_Off = StringUtil.getInstance().makeSeparatedString(userName_Off, ", ");
        }
        dcf.setSelectedSR2(escUser_Off);
        dcf.setNotifyNewReplyOffLine(userNameStr_Off);
        
        Criteria c2b = new Criteria(Column.getColumn("NotificationContent","NOTIFICATIONTYPE"),"TechIntimation_SurveyRes_E-Mail",QueryConstants.EQUAL);
        c2b = c2b.and(depcri);
        Long escToIDSur = (Long) DBUtilities.getInstance().getResultObject("NotificationContent", c2b,"ESCALATETOID");
        Vector hashSur = sdUtil.getNotifyUsers(escToIDSur);
        logger.log(Level.INFO," getNotifyUsers " + hashSur);
        String escUserSur = null;
        String userNameStrSur = null;
        if(hashSur.size() > 0){
            escUserSur = StringUtil.getInstance().makeString(hashSur);
            logger.log(Level.INFO," escUser " + escUserSur);
            Vector userNameSur = (Vector)DBUtilities.getInstance().getResultVector("AaaUser", null, "USER_ID", "FIRST_NAME", hashSur);
            userNameStrSur=StringUtil.getInstance().makeSeparatedString(userNameSur,", ");
        }
        dcf.setSelectedSR1(escUserSur);
        dcf.setNotifyListSurveyRes(userNameStrSur);
        
        // Recipients of NotifyAdd_UpdateSolution, which saveNotifRules rebuilds from
        // notifyAdd_UpdateSolution_USERS.
        Criteria c3 = new Criteria(Column.getColumn("NotificationContent","NOTIFICATIONTYPE"),"NotifyAdd_UpdateSolution",QueryConstants.EQUAL);
        c3 = c3.and(depcri);
        Long escToID1 = (Long) DBUtilities.getInstance().getResultObject("NotificationContent", c3,"ESCALATETOID");
        Vector hash1 = sdUtil.getNotifyUsers(escToID1);
        logger.log(Level.INFO," getNotifyUsers " + hash1);
        String escUser1 = null;
        String userNameStr1 = null;
        if(hash1.size() > 0){
            escUser1 = StringUtil.getInstance().makeString(hash1);
            logger.log(Level.INFO," escUser1 " + escUser1);
            Vector userName1 = (Vector)DBUtilities.getInstance().getResultVector("AaaUser", null, "USER_ID", "FIRST_NAME", hash1);
            userNameStr1 = StringUtil.getInstance().makeSeparatedString(userName1, ", ");
        }
        dcf.setNotifyAddUpdateSolutionUSERS(escUser1);
        dcf.setNotifyAddUpdateSolutionUserDisplay(userNameStr1);
        
        // The department's own sender name and reply address, as saved by saveNotifRules.
        Criteria deptreplyaddrcrit = new Criteria(Column.getColumn("Department_ReplyAddress","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
        // saveNotifRules writes and removes these two columns together, so both fields normally
        // come back set or both empty.
        String departmentSenderName = (String) DBUtilities.getInstance().getResultObject("Department_ReplyAddress", deptreplyaddrcrit, "SENDER_NAME");
        String departmentReplyAddress = (String) DBUtilities.getInstance().getResultObject("Department_ReplyAddress", deptreplyaddrcrit, "REPLY_ADDRESS");
        dcf.setSenderName(departmentSenderName);
        dcf.setReplyAddr(departmentReplyAddress);
    }
    
    /**
     * Puts two ordered maps into the request: criteriaSelMap maps selection values to labels for
     * survey criteria fields, and condSelMap maps condition codes to labels. Insertion order is
     * display order.
     */
    public void setDefaultFields(Long departmentID,HttpServletRequest request)throws Exception{

        Vector aliasAccVec = null;
        Vector selValueAccVec = null;
        Vector contactFields = null;
        // Three field sets are fetched for the department: WorkOrder_Fields, JobSheetAccountFields
        // and JobSheetContactFields. Each is a Vector whose inner vectors are read by index below.
        Vector udfVec = sdUtil.getUserDefinedFields4BR("WorkOrder_Fields",departmentID);
        Vector accountFields =  sdUtil.getUserDefinedFieldsforAccounts("JobSheetAccountFields",departmentID);
        Vector aliasVec = null;
        Vector selValueVec = null;
        Vector aliasConVec = null;
        Vector selValueConVec = null;
        contactFields = sdUtil.getUserDefinedFieldsforContacts("JobSheetContactFields",departmentID);
        // The empty defaults let the loops below run zero times when a set has no entries.
        aliasVec = new Vector();
        selValueVec = new Vector();
        aliasAccVec = new Vector();
        selValueAccVec = new Vector();
        aliasConVec = new Vector();
        selValueConVec = new Vector();
        // Element 1 of each vector supplies the labels and element 8 the matching selection
        // values; the two are read as parallel lists.
        if(udfVec.size()>0){
            aliasVec = (Vector)udfVec.get(1);
            selValueVec = (Vector)udfVec.get(8);
        }
        if(accountFields.size()>0){
            aliasAccVec = (Vector)accountFields.get(1);
            selValueAccVec = (Vector)accountFields.get(8);
        }
        
        if(contactFields.size()>0){
            aliasConVec = (Vector)contactFields.get(1);
            selValueConVec = (Vector)contactFields.get(8);
        }

        LinkedHashMap criteriaSelMap=new LinkedHashMap();
        // Built-in fields use fixed string keys, and their labels come from the request's resource
        // bundle.
        criteriaSelMap.put( "9", rUtil.getResourceBundle(request).getString("sdp.requests.common.priority"));
        criteriaSelMap.put( "11",rUtil.getResourceBundle(request).getString("sdp.requests.common.level"));
        criteriaSelMap.put( "12",rUtil.getResourceBundle(request).getString("sdp.requests.common.mode"));
        criteriaSelMap.put( "14",rUtil.getResourceBundle(request).getString("sdp.common.queue"));
        criteriaSelMap.put( "15",rUtil.getResourceBundle(request).getString("sdp.requests.common.technician"));
        boolean isProductEnabled =sdUtil.isModuleEnabled("Product");
        // The product field is offered only when the Product module is enabled.
        if(isProductEnabled){
            criteriaSelMap.put( "37",rUtil.getResourceBundle(request).getString("sdp.requests.common.product"));
        }
        criteriaSelMap.put( "10",rUtil.getResourceBundle(request).getString("sdp.requests.common.category"));
        criteriaSelMap.put( "33",rUtil.getResourceBundle(request).getString("sdp.common.subcategory"));
        criteriaSelMap.put( "34",rUtil.getResourceBundle(request).getString("sdp.common.item"));
        String aliasName = null;
        String selConValue = null;

        // User-defined fields follow the built-in ones. If one reuses an existing key,
        // LinkedHashMap replaces the label but keeps the original position.
        if(aliasVec.size()>0){
            // selValueVec must be at least as long as aliasVec, or get throws
            // ArrayIndexOutOfBoundsException; the contact and account loops below have the same
            // requirement.
            for(int l=0;l<aliasVec.size();l++){
                aliasName=(String)aliasVec.get(l);
                selConValue=(String)selValueVec.get(l);
                criteriaSelMap.put(selConValue,aliasName);
            }
        }
        // Fixed entries separate the groups: this one follows the request fields and precedes the
        // contact fields, and key 36 precedes the account fields.
        criteriaSelMap.put( "6", rUtil.getResourceBundle(request).getString("sdp.requests.common.reqname"));
        if(aliasConVec.size()>0){
            for(int j=0;j<aliasConVec.size();j++){
                aliasName=(String)aliasConVec.get(j);
                selConValue=(String)selValueConVec.get(j);
                criteriaSelMap.put(selConValue,aliasName);
            }
        }
        criteriaSelMap.put( "36", rUtil.getResourceBundle(request).getString("sdp.requests.common.account"));
        if(aliasAccVec.size()>0){
            for(int i=0;i<aliasAccVec.size();i++){
                aliasName=(String)aliasAccVec.get(i);
                selConValue=(String)selValueAccVec.get(i);
                criteriaSelMap.put(selConValue,aliasName);
            }
        }
        // Exposed as criteriaSelMap; the condition codes go into condSelMap below.
        request.setAttribute("criteriaSelMap",criteriaSelMap);
        LinkedHashMap conditionMap=new LinkedHashMap();
        conditionMap.put("1",rUtil.getResourceBundle(request).getString("sdp.admin.rule.addrule.condition.contains"));
        conditionMap.put("2",rUtil.getResourceBundle(request).getString("sdp.admin.rule.addrule.condition.dncontain"));
        conditionMap.put("3",rUtil.getResourceBundle(request).getString("sdp.admin.rule.addrule.condition.is"));
        conditionMap.put("4",rUtil.getResourceBundle(request).getString("sdp.admin.rule.addrule.condition.isnot"));
        conditionMap.put("5",rUtil.getResourceBundle(request).getString("sdp.admin.rule.addrule.condition.begins"));
        conditionMap.put("6",rUtil.getResourceBundle(request).getString("sdp.admin.rule.addrule.condition.ends"));
        request.setAttribute("condSelMap",conditionMap);
    }

    /**
     * Returns {"details":[...],"criteria":[...]} for the department's survey config, or an empty
     * object when there is none.
     */
    public JSONObject getSurveyJson(Long departmentID,HttpServletRequest request)throws Exception {
    	JSONObject mainJson = new JSONObject();
    	// The query comes from sdUtil.createSurveySelectQuery, and the result is checked below for
    	// both the SurveyConfigValue and the Survey_SelectQuery tables.
    	SelectQueryImpl sqiRule = sdUtil.createSurveySelectQuery(departmentID);
        DataObject survey_DO = rUtil.getPersistenceRemote().get(sqiRule);
        if(survey_DO != null && survey_DO.containsTable("SurveyConfigValue")){
        	JSONArray detailsArray = new JSONArray();
        	JSONArray criteriaArray = new JSONArray();        	
        	Row scRow = survey_DO.getFirstRow("SurveyConfigValue");
        	// Unboxing needs ISSURVEYENABLED to be non-null on the first config row.
        	boolean isEnabled = (Boolean)scRow.get("ISSURVEYENABLED");
        	String sender = (String)scRow.get("SENDER");
        	String surveyMode = (String)scRow.get("SURVEYMODE");
        	// FREQUENCY must be non-null for the two EVERY modes, where toString is called on it;
        	// saveSurveySettings stores 0 for the other modes.
        	Integer surFrequency = (Integer)scRow.get("FREQUENCY");
        	String succMessage = (String)scRow.get("SUCCESSMESSAGE");
        	String failMessage = (String)scRow.get("FAILUREMESSAGE");
        	String message = (String)scRow.get("MESSAGE");
        	String thankMessage = (String)scRow.get("THANKYOUMESSAGE");
        	String surveyDescription = (String)scRow.get("DESCRIPTION");
        	JSONObject detailsJson = new JSONObject();
        	detailsJson.put("isenabled", isEnabled);
 			detailsJson.put("sender", sender);
 			detailsJson.put("surveyMode", surveyMode);
 			detailsJson.put("surveyFrequency", surFrequency);
 			detailsJson.put("sucMsg", succMessage);
 			detailsJson.put("failMsg", failMessage);
 			detailsJson.put("thankMsg", thankMessage);
 			detailsJson.put("surveyDesc", surveyDescription);
 			detailsJson.put("message", message);
 			// The frequency is reported under surveyFreq1 for EVERYNOREQ and under surveyFreq2 for
 			// EVERYUSERNOREQ, with the other set to "0". For example, EVERYNOREQ with frequency 5
 			// gives "5" and "0".
 			if("EVERYNOREQ".equals(surveyMode)){
 				detailsJson.put("surveyFreq1", surFrequency.toString() );
 				detailsJson.put("surveyFreq2", "0");
 			}else if("EVERYUSERNOREQ".equals(surveyMode)){
 				detailsJson.put("surveyFreq1", "0");
 				detailsJson.put("surveyFreq2", surFrequency.toString());
 			}else{
 				detailsJson.put("surveyFreq1", "0");
 				detailsJson.put("surveyFreq2", "0");
 			}
 			detailsArray.put(detailsJson);
 			mainJson.put("details",detailsArray);
 			// criteria stays an empty array when no query is linked or the linked query has no
 			// criteria.
 			if(survey_DO.containsTable("Survey_SelectQuery")){
                // Only the first linked query is used. saveSurveySettings deletes the older links
                // before adding a new one.
                Long queryID = (Long)survey_DO.getFirstValue("Survey_SelectQuery","QUERYID"); 
                // The stored query is loaded again by id to recover its criteria tree.
                SelectQuery sq = QueryUtil.getSelectQuery(queryID);
                Criteria queryCriteria =  sq.getCriteria();
                if(queryCriteria !=null){
                    criteriaArray = setCriteriaContents(queryCriteria,request,null,criteriaArray);
                }
            }
 			mainJson.put("criteria",criteriaArray);
 			logger.log(Level.INFO, "mainJson   : {0}",mainJson);
        }
        return mainJson;
    }    
    /**
     * Rebuilds the survey page data: setDefaultFields supplies the field and condition maps, and
     * getSurveyJson supplies mainJson. Any exception propagates to the caller, which logs it.
     */
    public void setForSurvey(HttpServletRequest request)throws Exception {
        Long departmentID = sdUtil.getDepartmentID(request);
        setDefaultFields(departmentID,request);
        JSONObject mainJson = getSurveyJson(departmentID,request);
        request.setAttribute("mainJson",mainJson);
    }    
    /**
     * Flattens the criteria tree into criteriaArray in left-to-right order. Each leaf gets the
     * operator that joins it to what precedes it: a left child is passed null and so gets "and",
     * and a right child gets its parent's operator. Example: (A and B) or C yields A:and, B:and,
     * C:or. The recursive results can be ignored because every call appends to the same array.
     */
    private JSONArray setCriteriaContents(Criteria queryCriteria,HttpServletRequest request,String comp,JSONArray criteriaArray)throws Exception{
        Criteria right_criteria = queryCriteria.getRightCriteria();
        Criteria left_criteria = queryCriteria.getLeftCriteria();
        if(queryCriteria.getOperator() != null)
        {
            // An operator on this node replaces the comp passed in, so a nested node with its own
            // operator passes that operator on to its right side.
            comp = queryCriteria.getOperator().toLowerCase().trim();
        }
        if(comp == null )
        {
            comp = "and";
        } 
        if(left_criteria == null && right_criteria == null)
        {
            // A leaf becomes one JSON object tagged with the operator in comp.
            criteriaArray = setJsonValues(queryCriteria,comp,request,criteriaArray); 
        }
        else{
            if(left_criteria!= null){
                setCriteriaContents(left_criteria,request,null,criteriaArray);
            }
        }
        if(right_criteria != null)
        {
            setCriteriaContents(right_criteria,request,comp,criteriaArray);
        }
        return criteriaArray;
    }

    /**
     * Converts one leaf criteria into a JSON object through sdUtil, tags it with comp, appends it
     * to criteriaArray and returns that same array.
     */
    private JSONArray setJsonValues(Criteria crit,String comp,HttpServletRequest request,JSONArray criteriaArray)throws Exception{       
        JSONObject jsonObj = (JSONObject)sdUtil.getCriteriaJsonObject(crit,comp,request);
        criteriaArray.put(jsonObj);
        return criteriaArray;
    }
    
    /**
     * Reads the "items" parameter. It is a JSON object whose "details" array holds one object of
     * string settings and whose "criteria" array is turned into a select query. Other keys are
     * ignored, and with no "criteria" key critSql is null.
     */
    private HashMap getJsonMap(HttpServletRequest request) throws Exception
    {
        HashMap jsonMap = new HashMap();
        String jsonString = request.getParameter("items");
        // A missing items parameter passes null to JSONObject, which throws, as malformed JSON
        // also does; execute does not catch either.
        JSONObject jsonObject = new JSONObject(jsonString);
        Iterator i1 = jsonObject.keys();
        HashMap<String,String> detailsMap = new HashMap<String,String>();
        SelectQueryImpl critSql = null;
        JSONArray actionJsonArray = null;
        while (i1.hasNext()) 
        {
            String catId = (String) i1.next();
            // Every top-level value must be an array, or getJSONArray throws, including for keys
            // that are otherwise ignored.
            JSONArray catArr = jsonObject.getJSONArray(catId);
            if("details".equals(catId))
            {
                // Only the first element of the details array is read; any further elements are
                // ignored.
                JSONObject json =(JSONObject) catArr.get(0);
                Iterator<String> it = json.keys();
                while (it.hasNext()) 
                {
                    String key = it.next().toString();
                    // Every details value passes through checkJSONStr before it is stored.
                    String value = sdUtil.checkJSONStr(json.getString(key));
                    detailsMap.put(key, value);
                }
            }
            else if("criteria".equals(catId))
            {
                critSql = sdUtil.getRuleSelectQuery(catArr);
            }            
        }
        jsonMap.put("detailsMap",detailsMap);
        jsonMap.put("critSql",critSql);
        return jsonMap;
    }
    /**
     * Flips ISSURVEYENABLED for the department inside a user transaction and returns the new
     * value: true when it was off, false when it was on.
     */
    public Boolean enableOrDisableSurvey(HttpServletRequest request) throws Exception
    {
        Long departmentID = sdUtil.getDepartmentID(request);
        Boolean updateVal =true;
        Criteria en_crit = new Criteria(Column.getColumn("SurveyConfigValue","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
        // The flag is read before the transaction begins, so only the write is inside it.
        Boolean isEnabled =  (Boolean)DBUtilities.getInstance().getResultObject("SurveyConfigValue",en_crit,"ISSURVEYENABLED");
        if(isEnabled)
        {
            updateVal =false;
        }
        rUtil.getUserTransaction().begin();
        // updateColumnStatus writes the new value to every SurveyConfigValue row of the
        // department.
        DBUtilities.getInstance().updateColumnStatus("SurveyConfigValue", "ISSURVEYENABLED",updateVal,en_crit);
        rUtil.getUserTransaction().commit();
        logger.log(Level.INFO, "Sucessfuly Enabled/Disable Survey  : {0}",departmentID);
        return updateVal;
    }
    /**
     * Appends an HTML summary of the saved flags to notifyOption and returns the same buffer. vec
     * must follow the order built in execute; a missing Task_Assign in vec.get(6) is reported as
     * disabled. Headings are written even for empty maps. Entries within a section follow
     * HashMap iteration order, which is unspecified.
     */
    private StringBuffer getErrorMsgTitleArrayList(HttpServletRequest request, StringBuffer notifyOption, Vector<HashMap<String, Boolean>> vec) throws Exception{
    	SDResourceBundle rBundle = new SDResourceBundle(request);
    	// #@ is an indent marker repeated one to four times to show nesting depth. It is written
    	// into the log text as is.
    	String tab = "#@";
    	String _2Tabs = tab+tab;
    	String _3Tabs = _2Tabs+tab;
    	String _4Tabs = _3Tabs+tab;
    	// isEnabled holds a bundle key first and is then replaced by its localized text for each
    	// entry.
    	String isEnabled = "sdp.admin.setup.ad.disable";
    	notifyOption.append("<br/><b>"+tab+rBundle.getString("sdp.requests.viewrequest.tab1"));
		notifyOption.append("<br/>"+_2Tabs+rBundle.getString("sdp.admin.notificationrules.accmanagerNotifications"));
		notifyOption.append("<br/>"+_3Tabs+rBundle.getString("sdp.admin.notificationrules.accountmanager.requesterNotifications")+"</b>");
		Map<String, Boolean> map = vec.get(0);
		for (Map.Entry<String, Boolean> entry : map.entrySet()) {
            String key = entry.getKey();
            // Unboxing expects non-null values; the save loop only stores TRUE or FALSE in these
            // maps.
            boolean currentNotifVal = entry.getValue();
            isEnabled = "sdp.admin.setup.ad.disable";
    		if(currentNotifVal){
    			isEnabled = "sdp.admin.setup.ad.enable";
    		}
    		isEnabled = rBundle.getString(isEnabled);
			if("AccManagerAck_E-Mail".equals(key)){
				notifyOption.append("<br/>"+_3Tabs+rBundle.getString("sdp.admin.notificationrules.common.sendacknowledgement"));
				notifyOption.append(": <b>"+isEnabled+"</b>");
			}else if("AccManagerAck_Thread_E-Mail".equals(key)){
				notifyOption.append("<br/>"+_3Tabs+rBundle.getString("sdp.admin.notificationrules.common.sendthreadack"));
				notifyOption.append(": <b>"+isEnabled+"</b>");
			}else if("AccManagerUpdate_E-Mail".equals(key)){
				notifyOption.append("<br/>"+_3Tabs+rBundle.getString("sdp.admin.notificationrules.common.notifyupdatetorequester"));
				notifyOption.append(": <b>"+isEnabled+"</b>");
			}else if("AccManagerInfo_E-Mail".equals(key)){
				notifyOption.append("<br/>"+_3Tabs+rBundle.getString("sdp.admin.notificationrules.common.notifyclosetorequester"));
				notifyOption.append(": <b>"+isEnabled+"</b>");
			}
		}
		
		notifyOption.append("<br/><b>"+_2Tabs+rBundle.getString("sdp.admin.notificationrules.requesterNotifications")+"</b>");
		map = vec.get(1);
		for (Map.Entry<String, Boolean> entry : map.entrySet()) {
            String key = entry.getKey();
            boolean currentNotifVal = entry.getValue();
            isEnabled = "sdp.admin.setup.ad.disable";
    		if(currentNotifVal){
    			isEnabled = "sdp.admin.setup.ad.enable";
    		}
    		isEnabled = rBundle.getString(isEnabled);
			if("RequesterLogin_E-Mail".equals(key)){
				notifyOption.append("<br/>"+_4Tabs+rBundle.getString("sdp.admin.notificationrules.notifyselfservice"));
				notifyOption.append(": <b>"+isEnabled+"</b>");
			}else if("RequesterAck_E-Mail".equals(key)){
				// The contact subheading is written just before the RequesterAck_E-Mail line, so
				// its position follows that entry's place in the iteration.
				notifyOption.append("<br/><b>"+_3Tabs+rBundle.getString("sdp.admin.notificationrules.contact.requesterNotifications")+"</b>");
				notifyOption.append("<br/>"+_4Tabs+rBundle.getString("sdp.admin.notificationrules.common.sendacknowledgement"));
				notifyOption.append(": <b>"+isEnabled+"</b>");
			}else if("RequesterAck_Thread_E-Mail".equals(key)){
				notifyOption.append("<br/>"+_4Tabs+rBundle.getString("sdp.admin.notificationrules.common.sendthreadack"));
				notifyOption.append(": <b>"+isEnabled+"</b>");
			}else if("RequesterUpdate_E-Mail".equals(key)){
				notifyOption.append("<br/>"+_4Tabs+rBundle.getString("sdp.admin.notificationrules.common.notifyupdatetorequester"));
				notifyOption.append(": <b>"+isEnabled+"</b>");
			}else if("RequesterInfo_E-Mail".equals(key)){
				notifyOption.append("<br/>"+_4Tabs+rBundle.getString("sdp.admin.notificationrules.common.notifyclosetorequester"));
				notifyOption.append(": <b>"+isEnabled+"</b>");
			}else if("User_Thread_E-Mail".equals(key)){
				notifyOption.append("<br/>"+_4Tabs+rBundle.getString("sdp.admin.notificationrules.notifyto.webformupdate"));
				notifyOption.append(": <b>"+isEnabled+"</b>");
			}else if("RequestResolved_E-Mail".equals(key)){
				notifyOption.append("<br/>"+_4Tabs+rBundle.getString("sdp.admin.notificationrules.customize.notify.requestresolved"));
				notifyOption.append(": <b>"+isEnabled+"</b>");
			}else if("RequestOnHold_E-Mail".equals(key)){
				notifyOption.append("<br/>"+_4Tabs+rBundle.getString("scp.request.notification.onHold"));
				notifyOption.append(": <b>"+isEnabled+"</b>");
			}else if("RequestOnAssign_E-Mail".equals(key)){
				notifyOption.append("<br/>"+_4Tabs+rBundle.getString("scp.request.notification.onAssign"));
				notifyOption.append(": <b>"+isEnabled+"</b>");
			}else if("MoveRequest_E-Mail".equals(key)){
				notifyOption.append("<br/>"+_4Tabs+rBundle.getString("sdp.admin.notificationrules.common.notifymovetorequester"));
				notifyOption.append(": <b>"+isEnabled+"</b>");
			}
		}
		
		notifyOption.append("<br/><b>"+_2Tabs+rBundle.getString("sdp.admin.notification.acknowledge.contact")+"</b>");
		map = vec.get(2);
		for (Map.Entry<String, Boolean> entry : map.entrySet()) {
            String key = entry.getKey();
            boolean currentNotifVal = entry.getValue();
            isEnabled = "sdp.admin.setup.ad.disable";
    		if(currentNotifVal){
    			isEnabled = "sdp.admin.setup.ad.enable";
    		}
    		isEnabled = rBundle.getString(isEnabled);
			if("PrimaryContactAck_E-Mail".equals(key)){
				notifyOption.append("<br/>"+_4Tabs+rBundle.getString("sdp.admin.notificationrules.common.sendacknowledgement"));
				notifyOption.append(": <b>"+isEnabled+"</b>");
			}else if("PrimaryContactAck_Thread_E-Mail".equals(key)){
				notifyOption.append("<br/>"+_4Tabs+rBundle.getString("sdp.admin.notificationrules.common.sendthreadack"));
				notifyOption.append(": <b>"+isEnabled+"</b>");
			}else if("PrimaryContactUpdate_E-Mail".equals(key)){
				notifyOption.append("<br/>"+_4Tabs+rBundle.getString("sdp.admin.notificationrules.common.notifyupdatetorequester"));
				notifyOption.append(": <b>"+isEnabled+"</b>");
			}else if("PrimaryContactInfo_E-Mail".equals(key)){
				notifyOption.append("<br/>"+_4Tabs+rBundle.getString("sdp.admin.notificationrules.common.notifyclosetorequester"));
				notifyOption.append(": <b>"+isEnabled+"</b>");
			}
		}
		
		notifyOption.append("<br/><b>"+_2Tabs+rBundle.getString("sdp.admin.notificationrules.techNotifications")+"</b>");
		map = vec.get(3);
		for (Map.Entry<String, Boolean> entry : map.entrySet()) {
            String key = entry.getKey();
            boolean currentNotifVal = entry.getValue();
            isEnabled = "sdp.admin.setup.ad.disable";
    		if(currentNotifVal){
    			isEnabled = "sdp.admin.setup.ad.enable";
    		}
    		isEnabled = rBundle.getString(isEnabled);
    		// A key with no branch prints nothing. TechIntimation_SurveyRes_E-Mail is grouped with
    		// the technician types but has no branch here, so it never appears in the summary.
    		if("TechIntimation_E-Mail".equals(key)){
				notifyOption.append("<br/>"+_4Tabs+rBundle.getString("sdp.admin.notificationrules.notifytechnicianbyemail"));
				notifyOption.append(": <b>"+isEnabled+"</b>");
			}else if("TechIntimation_SMS".equals(key)){
				notifyOption.append("<br/>"+_4Tabs+rBundle.getString("sdp.admin.notificationrules.notifytechnicianbysms"));
				notifyOption.append(": <b>"+isEnabled+"</b>");
			}else if("TechIntimation_NewRegis_E-Mail".equals(key)){
				notifyOption.append("<br/>"+_4Tabs+rBundle.getString("scp.admin.notificationrules.regitertemplate.title"));
				notifyOption.append(": <b>"+isEnabled+"</b>");
			}else if("TechIntimation_OfflineRep_E-Mail".equals(key)){
				notifyOption.append("<br/>"+_4Tabs+rBundle.getString("scp.admin.notificationrules.regitertemplate.supportrepoffline.notifybyemil"));
				notifyOption.append(": <b>"+isEnabled+"</b>");
			}else if("Technician_E-Mail".equals(key)){
				notifyOption.append("<br/>"+_4Tabs+rBundle.getString("sdp.admin.notificationrules.notifyownerbyemail"));
				notifyOption.append(": <b>"+isEnabled+"</b>");
			}else if("Technician_SMS".equals(key)){
				notifyOption.append("<br/>"+_4Tabs+rBundle.getString("sdp.admin.notificationrules.notifyownerbysms"));
				notifyOption.append(": <b>"+isEnabled+"</b>");
			}else if("Technician_Thread_E-Mail".equals(key)){
				notifyOption.append("<br/>"+_4Tabs+rBundle.getString("sdp.admin.notificationrules.notifyownerbyemailforthread"));
				notifyOption.append(": <b>"+isEnabled+"</b>");
			}else if("QueueReqTechNotify_E-Mail".equals(key)){
				notifyOption.append("<br/>"+_4Tabs+rBundle.getString("sdp.admin.notificationrules.notifyaddtoqtech"));
				notifyOption.append(": <b>"+isEnabled+"</b>");
			}else if("UnpickedQueueReqTechNotify_E-Mail".equals(key)){
				notifyOption.append("<br/>"+_4Tabs+rBundle.getString("sdp.admin.notificationrules.notifyunpickedqrequests"));
				notifyOption.append(": <b>"+isEnabled+"</b>");
			}else if("IntimateSUReOpenReq_E-Mail".equals(key)){
				notifyOption.append("<br/>"+_4Tabs+rBundle.getString("scp.admin.notificationrules.reopen.Heading"));
				notifyOption.append(": <b>"+isEnabled+"</b>");
			}
		}
		
		notifyOption.append("<br/><b>"+_2Tabs+rBundle.getString("sdp.admin.notificationrules.autocc.optionhead")+"</b>");
		map = vec.get(4);
		for (Map.Entry<String, Boolean> entry : map.entrySet()) {
            String key = entry.getKey();
            boolean currentNotifVal = entry.getValue();
            isEnabled = "sdp.admin.setup.ad.disable";
    		if(currentNotifVal){
    			isEnabled = "sdp.admin.setup.ad.enable";
    		}
    		isEnabled = rBundle.getString(isEnabled);
    		if("CCNewReq_E-Mail".equals(key)){
				notifyOption.append("<br/>"+_4Tabs+rBundle.getString("sdp.admin.notificationrules.autocc.reqcreation"));
				notifyOption.append(": <b>"+isEnabled+"</b>");
			}else if("CCContactReply_E-Mail".equals(key)){
				notifyOption.append("<br/>"+_4Tabs+rBundle.getString("sdp.admin.notificationrules.autocc.contactreply"));
				notifyOption.append(": <b>"+isEnabled+"</b>");
			}else if("CCSupportRepReply_E-Mail".equals(key)){
				notifyOption.append("<br/>"+_4Tabs+rBundle.getString("sdp.admin.notificationrules.autocc.supprotrepreply"));
				notifyOption.append(": <b>"+isEnabled+"</b>");
			}else if("CCUpdateReq_E-Mail".equals(key)){
				notifyOption.append("<br/>"+_4Tabs+rBundle.getString("sdp.admin.notificationrules.autocc.update"));
				notifyOption.append(": <b>"+isEnabled+"</b>");
			}else if("CCClosedReq_E-Mail".equals(key)){
				notifyOption.append("<br/>"+_4Tabs+rBundle.getString("sdp.admin.notificationrules.autocc.closed"));
				notifyOption.append(": <b>"+isEnabled+"</b>");
			}
		}
		
		// The solution and task sections open at one-tab depth, as top-level headings like the
		// first section.
		notifyOption.append("<br/><b>"+tab+rBundle.getString("sdp.header.addnew.newsolution"));
		notifyOption.append("<br/>"+_2Tabs+rBundle.getString("sdp.admin.notificationrules.techNotifications")+"</b>");
		map = vec.get(5);
		for (Map.Entry<String, Boolean> entry : map.entrySet()) {
            String key = entry.getKey();
            boolean currentNotifVal = entry.getValue();
            isEnabled = "sdp.admin.setup.ad.disable";
    		if(currentNotifVal){
    			isEnabled = "sdp.admin.setup.ad.enable";
    		}
    		isEnabled = rBundle.getString(isEnabled);
    		if("AcknowledgeUserSolution".equals(key)){
				notifyOption.append("<br/>"+_4Tabs+rBundle.getString("sdp.solution.notificationfeilds.acknowledgeuserdisplay"));
				notifyOption.append(": <b>"+isEnabled+"</b>");
			}else if("Notify_NewApprovedSolution".equals(key)){
				notifyOption.append("<br/>"+_4Tabs+rBundle.getString("sdp.solution.notificationfeilds.newapprovedsolutiondisplay"));
				notifyOption.append(": <b>"+isEnabled+"</b>");
			}else if("NotifyAdd_UpdateSolution".equals(key)){
				notifyOption.append("<br/>"+_4Tabs+rBundle.getString("sdp.solution.notificationfeilds.modifiernotificationdisplay"));
				notifyOption.append(": <b>"+isEnabled+"</b>");
			}
		}
		
		notifyOption.append("<br/><b>"+tab+rBundle.getString("scp.activity.task.header"));
		notifyOption.append("<br/>"+_2Tabs+rBundle.getString("scp.activity.taskNotification")+"</b>");
		// A missing Task_Assign entry is read through Boolean.TRUE.equals, so the lookup cannot
		// throw on unboxing null.
		HashMap<String, Boolean> hMap = vec.get(6);
		boolean currentNotifVal = Boolean.TRUE.equals(hMap.get("Task_Assign"));
		isEnabled = "sdp.admin.setup.ad.disable";
		if(currentNotifVal){
			isEnabled = "sdp.admin.setup.ad.enable";
		}
		isEnabled = rBundle.getString(isEnabled);
		notifyOption.append("<br/>"+_4Tabs+rBundle.getString("sdp.admin.notificationrules.taskassign") + ": <b>"+isEnabled+"</b>");
		
		return notifyOption;
    }
    
    /**
     * Returns the excluded addresses from the exclude cache as {"EmailJsonArray":[...]}, or an
     * empty object when there are none.
     */
    public JSONObject getExcludeJSONObj() throws Exception
    {
        JSONObject emailJson = new JSONObject();
        JSONArray emailJsonArray = new JSONArray();
        // The rows come from the exclude cache, in the order its DataObject yields them.
        DataObject excludeEmailDO = sdUtil.getExcludeDOCache();
        if(!excludeEmailDO.isEmpty() && excludeEmailDO.containsTable("Exclude_EmailID"))
        {       	
        	Iterator it1 =excludeEmailDO.getRows("Exclude_EmailID");
        	while(it1.hasNext())
			{
				Row excludeRow  = (Row)it1.next(); 
				String excludeEmail = (String)excludeRow.get("EMAILID");
				emailJsonArray.put(excludeEmail);			
			}   
		}
        // With no addresses the key is left out entirely instead of holding an empty array.
        if(emailJsonArray.length()>0) {
			emailJson.put("EmailJsonArray",emailJsonArray);
		}
        return emailJson;
    }
    
}
