package com.adventnet.servicedesk.mailutils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MailProcessor {
	private static Logger logger = Logger.getLogger(MailProcessor.class.getName());
	WorkOrderUtil woUtil = null;
	/**
	 * Handles a mail reply threaded onto an existing request. isNew is an out-parameter: it is
	 * cleared first and set to true only when the reply should become a new request instead
	 * (reopen window passed, or the "NewRequest" option). Returns the parent's fetched
	 * WorkOrderStates DataObject when parentReqId is given, otherwise dataONew.
	 */
	public DataObject setThreadedRequestEntries(DataObject dataONew, DataObject dataObj, Long parentReqId, AtomicBoolean isNew) throws Exception {
		logger.log(Level.INFO, "Inside the setThreadedRequestEntries .... ");
		DataObject dataO=dataONew;
		String contactRepliesChangeStatus = ServiceDeskUtil.getInstance().getGlobalConfigValue("RequesterFeatures", "ApplySettings_ClosedToResolved");
		isNew.set(Boolean.FALSE);
		Row wosRow = null;
		boolean isReOpened = false;
		Long orgReqID = null;
		// Nothing is changed unless a parent id is given or the mail's DataObject carries a
		// Notify_WorkOrder row naming the original request.
		if ((parentReqId != null) || (!dataO.isEmpty() && dataO.containsTable("Notify_WorkOrder"))) {
			Row woRow = dataONew.getRow("WorkOrder");
			Row woStatesRow = dataONew.getRow("WorkOrderStates");

			if (parentReqId != null) {
				logger.log(Level.INFO, "Inside parentReq not null...");
				Column clp = Column.getColumn("WorkOrderStates", "WORKORDERID");
				Criteria ctp = new Criteria(clp, parentReqId, 0);
				dataO = ResourcesUtil.getInstance().getPersistenceRemote().get("WorkOrderStates", ctp);
				wosRow = dataO.getFirstRow("WorkOrderStates");
				orgReqID = parentReqId;
			}
			else {
				Row row = dataO.getFirstRow("Notify_WorkOrder");
				orgReqID = (Long) row.get("WORKORDERID");
				wosRow = (Row) dataO.getRow("WorkOrderStates");
			}
			Long departmentID = (Long) dataONew.getFirstValue("WorkOrder", "DEPARTMENTID");
			Row woParentRow = dataONew.getFirstRow("WorkOrder");

			Integer statusID = (Integer) wosRow.get("STATUSID");
			Integer openID = ServiceDeskUtil.getInstance().getStatusID("Open", departmentID);
			ServiceDeskUtil.getInstance().getStatusID("Closed", departmentID);
			Integer resolvedID = ServiceDeskUtil.getInstance().getStatusID("Resolved", departmentID);
			boolean isPending = ServiceDeskUtil.getInstance().getIsPending(statusID);
			boolean isStopClock = ServiceDeskUtil.getInstance().getStatusStopClock(statusID);
			// An on-hold request (pending and clock stopped) moves to Open only when the
			// hold-to-open setting is on. isReOpened stays false, so its completion fields are
			// kept.
			if ((statusID != null) && isPending && isStopClock) {
				boolean onHoldToOpenSetting = ServiceDeskUtil.getInstance().getOnHoldToOpenSetting();
				logger.log(Level.INFO, "onHoldToOpenSetting returns :::::::::::" + onHoldToOpenSetting);
				if (onHoldToOpenSetting) {
					isReOpened = false;

					wosRow.set("STATUSID", openID);
					WorkOrderUtil.getInstance().requestHoldOperation(dataONew, "unhold", null, openID.toString());
				}

			}
			else if ((statusID != null) && !isPending && statusID.equals(resolvedID) && "false".equals(contactRepliesChangeStatus)) {
				isReOpened = true;
				wosRow.set("STATUSID", openID);

				WorkOrderUtil.getInstance().requestHoldOperation(dataONew, "unhold", null, openID.toString());
			}

			else if ((statusID != null) && !isPending) {
				String closedReqReOpenSetting = ServiceDeskUtil.getInstance().getClosedReqReOpenOption();
				if("AlwaysOpen".equals(closedReqReOpenSetting) || closedReqReOpenSetting.equals("TimePeriod")) {
					isReOpened = true;

					long completedTime = ((Long) woParentRow.get("COMPLETEDTIME")).longValue();
					// For a resolved request, the reopen age and the new due-by time are based on
					// RESOLVEDTIME instead of COMPLETEDTIME.
					if (statusID.equals(resolvedID)) {
						completedTime = ((Long) woParentRow.get("RESOLVEDTIME")).longValue();
					}

					if(closedReqReOpenSetting.equals("TimePeriod")) {
						logger.log(Level.INFO, "Inside TimePriod setting");
						long varsysTime = new Long(System.currentTimeMillis()).longValue();
						// Age in days, with both times truncated to whole seconds first. Example:
						// completed 2 days 12 hours ago gives 2.5. With reOpenDays "3" that
						// reopens; at 3.5 days it becomes a new request.
						double diffTime = ((varsysTime / 1000L) - (completedTime / 1000L)) / 60.0 / 60.0 / 24.0;
						logger.log(Level.INFO, "Completed Time" + completedTime + ":::::::::" + "Sys Time" + varsysTime + "::::::::::" + "Time Diff" + diffTime);
						String reOpenDays = ServiceDeskUtil.getInstance().getReOpenAgingConf();
						logger.log(Level.INFO, "reOpenDays" + reOpenDays);
						// The configured days must parse as a whole number, or this throws
						// NumberFormatException.
						if(diffTime <= new Long(reOpenDays).longValue()) { 
							isReOpened = true;
						} else { 
							isReOpened = false;
							isNew.set(Boolean.TRUE);
						}
					}
					if(isReOpened){

						wosRow.set("STATUSID", openID);
						
						//Unmark FCR
						if((Boolean)wosRow.get("ISFCR")){
							wosRow.set("ISFCR", false);
							Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();
							DataObject histDO = woUtil.createHistory(dataO, systemUser, "UNMARKFCR", null);
							ResourcesUtil.getInstance().add(histDO);
						}
						
						logger.log(Level.INFO,"Inside setThreadedRequestEntries MailProcessor.java - WorkOrderStates - ReOpen" );		
						long oldDueByTime = ((Long) woParentRow.get("DUEBYTIME")).longValue();
						logger.log(Level.INFO, "oldDueByTime n4 cal newDueByTime ::: "+oldDueByTime);
						boolean isOverDue = ((Boolean) wosRow.get("ISOVERDUE")).booleanValue();
						Integer slaID = (Integer) woParentRow.get("SLAID");
						long newDueByTime = WorkOrderUtil.getInstance().getDueByTimeForReopenedRequests(departmentID,completedTime,oldDueByTime,slaID, orgReqID, isOverDue);
						logger.log(Level.INFO,"The newly calculated due by time is - "+newDueByTime);
						// DUEBYTIME is replaced only when the calculated value is positive;
						// otherwise the old due-by time is kept.
						if(newDueByTime > 0L) {
							woParentRow.set("DUEBYTIME", newDueByTime);
							dataONew.updateRow(woParentRow);
						}
					}
				}
				else if(closedReqReOpenSetting.equals("NeverOpen")) { 
					logger.log(Level.INFO,"sending mail to tech");			    
					WorkOrderUtil.getInstance().notifyOnRequest((Long) wosRow.get("WORKORDERID"), (Long) wosRow.get("OWNERID"),"emailTechOnThread");
					
				} else if(closedReqReOpenSetting.equals("NewRequest")) { 
					logger.log(Level.INFO,"Creating a new request");
					isNew.set(Boolean.TRUE);
				}
			}

			// Reply notification state and the unreplied count change only when the reply stays on
			// the existing request.
			if (!isNew.get()) {
				wosRow.set("NOTIFICATIONSTATUS", "REQ_REPLY");
				wosRow.set("ISREAD", new Boolean(false));
				Long unrepliedCount = (Long) wosRow.get("UNREPLIEDCOUNT");
				wosRow.set("UNREPLIEDCOUNT",ServiceDeskUtil.getInstance().getUnRepliedCountForWorkOrder(unrepliedCount));				
			}			

			// Runs on every path, so status changes made above are written even when isNew ends up
			// true.
			dataO.updateRow(wosRow);

			if (!isNew.get()) {
				boolean lastUpdated = WorkOrderUtil.getInstance().updateLastUpdatedTime(orgReqID, new Long(System.currentTimeMillis()));
				if(lastUpdated)
					logger.log(Level.INFO,"The Updation of LASTUPDATED success");

				// Works on a clone so the changes below do not touch the parent's row still held
				// in dataO. The copy keeps the parent's other state columns, is re-keyed to the
				// new WorkOrder's id, and has its escalation, overdue, link and approval fields
				// reset before going into dataObj.
				Row orgWOSRow  = ((DataObject) dataO.clone()).getRow("WorkOrderStates");
				woStatesRow = orgWOSRow;
				woStatesRow.set("WORKORDERID", woRow.get("WORKORDERID"));
				woStatesRow.set("ASSIGNEDTIME", new Long(System.currentTimeMillis()));
				woStatesRow.set("ISOVERDUE", new Boolean(false));
				woStatesRow.set("ISESCALATED", new Boolean(false));
				woStatesRow.set("ISREAD", new Boolean(false));
				woStatesRow.set("LINKEDWORKORDERID", null);
				woStatesRow.set("LINKCOMMENT", null);
				woStatesRow.set("APPR_STATUSID", null);
				woStatesRow.set("NOTIFICATIONSTATUS", "NO_REPLY");
				dataObj.updateRow(woStatesRow);
			}

			// Clears the completion and resolution data so the reopened request no longer counts
			// as completed or due for auto-close.
			if(isReOpened) { 
				woParentRow.set("COMPLETEDTIME", new Long(0L));
				woParentRow.set("TIMESPENTONREQ", new Long(0L));
				woParentRow.set("COMPLETEDBY", null);
				woParentRow.set("RESOLVEDBY", null);
				woParentRow.set("RESOLVEDTIME", new Long(0L));
				woParentRow.set("AUTOCLOSETIME", null);
				dataONew.updateRow(woParentRow);
				Criteria woCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), (Long)parentReqId, 0);
				Long requesterID = (Long)DBUtilities.getInstance().getResultObject("WorkOrder", woCrit, "REQUESTERID");	
				woUtil.notifyOnRequest(parentReqId, requesterID,"IntimateSUReOpenReq");
			}

			// History is recorded before dataONew is persisted.
			updateHistoryForParent(dataONew);            
			ResourcesUtil.getInstance().update(dataONew);
		}
		return dataO;
	}
	
	/**
	 * Plain substring match; a null subject is never a forum mail.
	 */
	public boolean checkForForumMail(String subject, String forumPattern) throws Exception {

		boolean isForumMail = false;
		if(subject != null) {
			if(subject.indexOf(forumPattern) != -1) {
				logger.log(Level.INFO, "Mail from Forum with subject : " + subject);
				isForumMail = true;
			}
		}
		return isForumMail;
	}

	/**
	 * Reads the numeric topic id between startPattern and endPattern. Example: subject "Re: [Topic
	 * 42] hi", start "[Topic ", end "]" gives 42. An empty endPattern means up to the next space,
	 * and a null one means to the end of the subject. Returns null when the subject or start
	 * pattern is null, when the start pattern is absent, when the end is not found after it, or
	 * when the text is not a number.
	 */
	public Long checkForForumThread(String subject, String startPattern, String endPattern) throws Exception {

		if(subject != null && startPattern != null) {
			int startPatternLen = -1, startIdx = -1, endIdx = -1;

			startPatternLen = startPattern.length();
			int startIdx1 = subject.indexOf(startPattern);
			if(startIdx1 != -1 ) {
				startIdx = startIdx1 + startPatternLen;
			}
			if(endPattern != null) {
				if(endPattern.equals("")) {
					endPattern = " ";
				}
				endIdx = subject.indexOf(endPattern, startIdx);
			} else {
				endIdx = subject.length();
			}
			logger.log(Level.INFO, "SUBJECT : --" + subject + "--");
			logger.log(Level.INFO, "START PATTERN : --" + startPattern + "--");
			logger.log(Level.INFO, "START PATTERN LEN : --" + startPatternLen + "--");
			logger.log(Level.INFO, "END PATTERN : --" + endPattern + "--");
			logger.log(Level.INFO, "START IDX : --" + startIdx + "--");
			logger.log(Level.INFO, "END IDX : --" + endIdx + "--");

			String topicIdStr = null;
			Long topicId = null;
			// If startPattern is not found, startIdx stays -1 and this check rejects the subject
			// even if endPattern occurs.
			if(startIdx >= 0 && endIdx >= 0 && startIdx < endIdx) {
				topicIdStr = subject.substring(startIdx, endIdx);
				logger.log(Level.INFO, "topicIdStr : " + topicIdStr);
				if(topicIdStr != null) {
					topicIdStr = topicIdStr.trim();
				}
				try {
					topicId = Long.parseLong(topicIdStr);
				} catch(Exception etn) {
					logger.log(Level.INFO, "CHECKFORUM : Unable to parse forum string");
					logger.log(Level.INFO, "topicId : " + topicId);
					etn.printStackTrace();
					return null;
				}
			}
			logger.log(Level.INFO, "topicId : " + topicId);
			return topicId;
		} else {
			logger.log(Level.INFO, "CHECKFORUM : subject or startPattern null.");
		}
		return null;
	}

	/**
	 * Returns null when no thread row matches; lookup exceptions are logged and swallowed, also
	 * giving null.
	 */
	public Long getForumParentID(Long forumTopicId) throws Exception {
		Long parentReqId = null;
		try {
			Column cl = Column.getColumn("WorkOrderThread_Forums", "FORUM_TOPIC_ID");
			Criteria ct = new Criteria(cl, forumTopicId, 0);
			parentReqId = (Long) DBUtilities.getInstance().getResultObject("WorkOrderThread_Forums", ct, "PARENT_WOID");
			logger.log(Level.INFO, "parentReqId : " + parentReqId);
		} catch(Exception ett) {
			logger.log(Level.INFO, "Exception while trying to parse the forum title");
			ett.printStackTrace();
		}
		return parentReqId;
	}
	
	/**
	 * Departments whose mail addresses appear in To, Cc or Bcc (comma-separated, untrimmed), minus
	 * deleted departments. Falls back to the default department, so the result is never empty.
	 */
	private Vector getDepartmentIdsForEmail(String toAddress, String ccAddress, String bccAddress) throws Exception{
        Vector vect = new Vector();
        String string_to[] = toAddress.split(",");
        String string_cc[] = ccAddress.split(",");
        String string_bcc[] = bccAddress.split(",");
        
        Criteria crit1 = new Criteria( Column.getColumn("Department_Email","EMAIL"), string_to, 8 ,false);
        Criteria crit2 = new Criteria( Column.getColumn("Department_Email","EMAIL"), string_cc, 8 ,false);
        Criteria crit3 = new Criteria( Column.getColumn("Department_Email","EMAIL"), string_bcc, 8 ,false);
        
        // The three address lists are OR'ed, so a match in any one header is enough.
        Criteria criteria = crit3.or(crit2.or(crit1));

        SelectQueryImpl sql = new SelectQueryImpl(new Table("Department_Email"));
        Column col1=Column.getColumn("Department_Email", "DEPARTMENTEMAILID");
        // Grouping by DEPARTMENTID with max() aggregates yields one row per department. The names
        // and aliases are reset so the rows can still be read by their plain column names.
        col1=col1.maximum();
        col1.setColumnName("DEPARTMENTEMAILID");
        col1.setColumnAlias("DEPARTMENTEMAILID");
        col1.setTableAlias("Department_Email");
        
        Column col2=Column.getColumn("Department_Email", "DEPARTMENTID");
        col2=col2.maximum();
        col2.setColumnName("DEPARTMENTID");
        col2.setColumnAlias("DEPARTMENTID");
        col2.setTableAlias("Department_Email");
        
        Column col3=Column.getColumn("Department_Email", "EMAIL");
        col3=col3.maximum();
        col3.setColumnName("EMAIL");
        col3.setColumnAlias("EMAIL");
        col3.setTableAlias("Department_Email");
        
        sql.addSelectColumn(col1);
        sql.addSelectColumn(col2);
        sql.addSelectColumn(col3);
        sql.setCriteria(criteria);
        sql.addGroupByColumn(Column.getColumn("Department_Email", "DEPARTMENTID"));
        
        DataObject allDeparmentDO = ServiceDeskUtil.getInstance().getDepartmentsCache();
        Vector deletedDeptIDs = new Vector();
        Iterator dept_iter = allDeparmentDO.getRows("Department" , new Criteria(Column.getColumn("Department", "ISDELETED"), Boolean.valueOf(true), 0));
        if(dept_iter != null)
        {
        	while(dept_iter.hasNext())
            {
            	Row dept_row = (Row)dept_iter.next();
            	Long deptID = (Long)dept_row.get("DEPARTMENTID");
            	deletedDeptIDs.addElement(deptID);
            }
        }
        
        DataObject dept_do = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
        if(dept_do!=null && dept_do.containsTable("Department_Email"))
        {
	        	Iterator iter = dept_do.getRows("Department_Email");
	        	while(iter.hasNext())
	        	{
	        		Row row = (Row)iter.next();
	        		Long dept_id = (Long)row.get("DEPARTMENTID");
	        		
	        		if(deletedDeptIDs!=null && !deletedDeptIDs.contains(dept_id))
	        		{
	        			vect.addElement(dept_id);
	        		}
	        	}
        	
        }
        
        if(vect==null || vect.size()<1)
        {
            Long defaultdeptid = ServiceDeskUtil.getInstance().getDefaultDepartmentID();
            vect.addElement(defaultdeptid);
        }      
         logger.log(Level.INFO,"Department vector to be returned is "+vect);
        return vect;
    }
	
	
	/**
	 * Departments of requests already created from this message id, limited by MAILDATE against
	 * getMailDateForWorkorder(). A department repeats once per matching request, and the result is
	 * empty when none match.
	 */
	private Vector getRemoveDepartmentId_IfAlreadyFechedMail(String messageID) throws Exception{
        Vector dept_id = new Vector();
        
         SelectQueryImpl sql = new SelectQueryImpl(new Table("WorkOrder_EmailHeaders"));
         Join j1 = new Join("WorkOrder_EmailHeaders", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"},2);
        sql.addJoin(j1);
        Criteria criteria1 = new Criteria(Column.getColumn("WorkOrder_EmailHeaders", "MAILDATE"), (Object)new Long(getMailDateForWorkorder()), 5);
        Criteria criteria2 = new Criteria(Column.getColumn("WorkOrder_EmailHeaders", "UNIQUEMAILID"), (Object)messageID, 0);
        Criteria criteria = criteria1.and(criteria2);
        sql.setCriteria(criteria);
        sql.addSelectColumn(Column.getColumn("WorkOrder_EmailHeaders", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder_EmailHeaders", "UNIQUEMAILID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "DEPARTMENTID"));
 
        DataObject dob=ResourcesUtil.getInstance().getPersistenceRemote().get(sql);

        if(dob!=null && dob.containsTable("WorkOrder"))
        {
        	Iterator it = dob.getRows("WorkOrder");
        	while(it.hasNext())
        	{
        		Row row = (Row)it.next();
        		dept_id.addElement(row.get("DEPARTMENTID"));
        	}
        }
        return dept_id;
    }
		
	/**
	 * Same lookup against RecentWO_EmailHeaders, with no date limit.
	 */
	private Vector getRemoveDepartmentId_IfAlreadyFechedMails(String messageID) throws Exception{
        Vector dept_id = new Vector();
		SelectQueryImpl sql = new SelectQueryImpl(new Table("RecentWO_EmailHeaders"));
         Join j1 = new Join("RecentWO_EmailHeaders", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"},2);
        sql.addJoin(j1);
        Criteria criteria = new Criteria(Column.getColumn("RecentWO_EmailHeaders", "UNIQUEMAILID"), (Object)messageID, 0);
        sql.setCriteria(criteria);
        sql.addSelectColumn(Column.getColumn("RecentWO_EmailHeaders", "*"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "DEPARTMENTID"));
 
        DataObject dob=ResourcesUtil.getInstance().getPersistenceRemote().get(sql);

        if(dob!=null && dob.containsTable("WorkOrder"))
        {
        	Iterator it = dob.getRows("WorkOrder");
        	while(it.hasNext())
        	{
        		Row row = (Row)it.next();
        		dept_id.addElement(row.get("DEPARTMENTID"));
        	}
        }
        return dept_id;
    }
	
	/**
	 * Department of the request a sent notification with this message id belongs to, limited by
	 * NOTIFICATIONDATE against getFromDateForNotif(). Returns only the first match, or null when
	 * none match.
	 */
	private Long getRemoveDepartmentId_IfNotificationMail(String messageID) throws Exception{
        Long dept_id = null;
        SelectQueryImpl sql = new SelectQueryImpl(new Table("Notification"));
        Join j1 = new Join("Notification", "Notify_WorkOrder", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"},2);
        sql.addJoin(j1);
        Join j2 = new Join("Notify_WorkOrder", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"},2);
        sql.addJoin(j2);
        Criteria crit1 = new Criteria(Column.getColumn("Notification", "MESSAGEID"), (Object)messageID, 0);
        Criteria crit2 = new Criteria(Column.getColumn("Notification", "NOTIFICATIONDATE"), (Object)new Long(getFromDateForNotif()), 5);
        Criteria criteria = crit2.and(crit1);
        sql.setCriteria(criteria);
        sql.addSelectColumn(Column.getColumn("Notification", "NOTIFICATIONID"));
        sql.addSelectColumn(Column.getColumn("Notify_WorkOrder", "*"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "DEPARTMENTID"));

        // The SQL text is built only for the FINE-level log.
        String query = RelationalAPI.getInstance().getSelectSQL(sql);
        logger.log(Level.FINE, "workorder query in getRemoveDepartmentId_IfNotificationMail is : " + query);

        DataObject dob = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
        if(dob!=null && dob.containsTable("WorkOrder"))
        {
        	dept_id = (Long)dob.getFirstValue("WorkOrder", "DEPARTMENTID");
        }
        return dept_id;
    }
}
