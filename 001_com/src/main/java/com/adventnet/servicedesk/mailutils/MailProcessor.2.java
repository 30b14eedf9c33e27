package com.adventnet.servicedesk.mailutils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Finds the request that an incoming mail belongs to, either from its reply Message-ID or from
 * request ids embedded in the subject between the configured delimiters.
 */
public class MailProcessor
{
    private static Logger logger = Logger.getLogger(MailProcessor.class.getName());

    private DataObject getDataObjectForForumThreads(Long parentReqId) throws Exception {
        SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("WorkOrder"));
        Join j1 = new Join("WorkOrder", "WorkOrderStates",
                new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 2);
        sqImpl.addJoin(j1);
        Join j2 = new Join("WorkOrder", "WorkOrder_Queue", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
        sqImpl.addJoin(j2);
        sqImpl.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), parentReqId, 0));
        sqImpl.addSelectColumn(Column.getColumn("WorkOrder", "*"));
        sqImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
        sqImpl.addSelectColumn(Column.getColumn("WorkOrder_Queue", "*"));
        DataObject dataO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);
        return dataO;
    }

    public DataObject getWODO4ThreadedRequest(String replyID) throws Exception {
        SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("Notification"));
        Join j1 = new Join("Notification", "Notify_WorkOrder", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, 1);
        sqImpl.addJoin(j1);
        Join j2 = new Join("Notify_WorkOrder", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
        sqImpl.addJoin(j2);
        Join j3 = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 2);
        sqImpl.addJoin(j3);
        Join j4 = new Join("WorkOrder", "WorkOrder_Queue", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
        sqImpl.addJoin(j4);
        Join j5 = new Join("WorkOrder", "WorkOrder_Fields", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
        sqImpl.addJoin(j5);

        Criteria crit1 = new Criteria(Column.getColumn("Notification", "MESSAGEID"), replyID, 0);
        // Only notifications within the window from getFromDateForNotif are matched, so replies to
        // older mails do not thread onto a request.
        Criteria crit2 = new Criteria(Column.getColumn("Notification", "NOTIFICATIONDATE"), new Long(getFromDateForNotif()), 5);
        Criteria crit = crit2.and(crit1);
        sqImpl.setCriteria(crit);
        sqImpl.addSelectColumn(Column.getColumn("WorkOrder", "*"));
        sqImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
        sqImpl.addSelectColumn(Column.getColumn("WorkOrder_Queue", "*"));
        sqImpl.addSelectColumn(Column.getColumn("Notification", "NOTIFICATIONID"));
        sqImpl.addSelectColumn(Column.getColumn("Notify_WorkOrder", "*"));
        sqImpl.addSelectColumn(Column.getColumn("WorkOrder_Fields", "*"));

        // The SQL text is built only for the FINE log below; the query itself runs through the
        // persistence call.
        String query = RelationalAPI.getInstance().getSelectSQL(sqImpl);
        logger.log(Level.FINE, "workorder query in getWODO4ThreadedRequest is : "+query);
        DataObject dataO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);
        logger.log(Level.FINE, " getWODO4ThreadedRequest dataO : "+dataO);
        return dataO;
    }

    public DataObject getWODO4ThreadedRequest(Long woId) throws Exception {
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("WorkOrder"));
        Join j3 = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 2);
        sqImpl.addJoin(j3);
        Join j4 = new Join("WorkOrder", "WorkOrder_Queue", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
        sqImpl.addJoin(j4);
        sqImpl.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, 0));
        sqImpl.addSelectColumn(Column.getColumn("WorkOrder", "*"));
        sqImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
        sqImpl.addSelectColumn(Column.getColumn("WorkOrder_Queue", "*"));
        DataObject dataO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);
        logger.log(Level.FINE, " getWODO4ThreadedRequest dataO for woId : "+dataO);
        return dataO;
    }

    private String formatDescription(String descForm,String toAddress){
        // The reply marker is cut first, so the search for the recipient address only sees the
        // text above it. For example, "Thanks\nWhen replying, type your text above this
        // line\nsupport@x" becomes "Thanks\n".
        int index = descForm.indexOf("When replying, type your text above this line");
        if(index != -1){
            descForm = descForm.substring(0,index);
        }
        index = descForm.indexOf(toAddress);
        if(index != -1){
            descForm = descForm.substring(0,index);
        }
        return descForm;
    }

    /**
     * Returns false for a null id, for no matching row, and also when the lookup throws, because
     * the exception is only printed and logged.
     */
    private boolean isNotificationMail(String messageID) {
        boolean value = false;
        if(messageID == null) {
            logger.log(Level.INFO, "MessageID of the received mail is null.  Hence going to return as false.");
            return false;
        }
        try{
            DataObject notDO = ResourcesUtil.getInstance().getPersistenceRemote().get("Notification_MessageId", new Criteria(Column.getColumn("Notification_MessageId", "MESSAGEID"), messageID, 0));
            if(!notDO.isEmpty() && notDO.containsTable("Notification_MessageId"))
            {
                value = true;
            }
        }catch(Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, " Exception while trying to check isNotificationMail.");
        }
        return value;
    }

    /**
     * Reads the id between the first two delimiters and returns the MESSAGEID of a matching
     * notification inside the date window. It returns null when the subject has no delimiter pair,
     * the id is not a number, or no notification matches.
     */
    private String getReferenceIdForTitle(String subject) throws Exception {
        String delimiter = ServiceDeskUtil.getInstance().getRequestTitleDelimiter();
        int i = subject.indexOf(delimiter);
        String referenceId = null;
        if(i != -1){
            int j = subject.indexOf(delimiter, i+delimiter.length());
            if(j != -1){
                String woIdStr = subject.substring(i+delimiter.length(), j);
                logger.log(Level.INFO, "Parent woId : {0}", woIdStr);
                try{
                    Long woId = new Long(woIdStr);
                    Long notificationId = (Long)DBUtilities.getInstance().getResultObject("Notify_WorkOrder", new Criteria(Column.getColumn("Notify_WorkOrder", "WORKORDERID"), woId, 0), "NOTIFICATIONID") ;
                    logger.log(Level.INFO,"Notificationid : {0}", notificationId);
                    if(notificationId != null) {
                        Criteria crit1 = new Criteria(Column.getColumn("Notification", "MESSAGEID"), notificationId, 0);
                        Criteria crit2 = new Criteria(Column.getColumn("Notification", "NOTIFICATIONDATE"), new Long(getFromDateForNotif()), 5);
                        Criteria crit = crit2.and(crit1);
                        referenceId = (String)DBUtilities.getInstance().getResultObject("Notification", crit, "MESSAGEID");
                    }
                }catch(NumberFormatException e){
                    logger.log(Level.SEVERE,"The subject : {0} is not properly formed for a thread.", subject);
                }
            }
        }
        logger.log(Level.INFO, "Reference Id : {0}",referenceId);
        return referenceId;
    }

    /**
     * Builds the result map read by callers. "wo_id" holds a single parent id (null if none was
     * found), "wo_list" holds one id per matched department, and "failed_dept" lists departments
     * that matched none of the subject's ids. "wo_list" is empty and "failed_dept" is null when
     * the single-id path is taken.
     */
    private HashMap getParentIdsFromTitle(String subject, Vector deptList) throws Exception {
        HashMap map = new HashMap();
        ArrayList failedDeptList = null;
        ArrayList woList = new ArrayList();
			String appendEmailFromOtherBU = ServiceDeskUtil.getInstance().getGlobalConfigValue("MailFetching","append_on_other_bu");
        String delimiter = ServiceDeskUtil.getInstance().getRequestTitleDelimiter();
        Long woId = null;
        // String.split treats the delimiter as a regular expression, so regex metacharacters in
        // the configured delimiter change how the subject is cut. With "##" and "Re: ##12##
        // ##15##" the pieces are "Re: ", "12", " ", "15", and only 12 and 15 parse as ids.
        String[] subjectArr = subject.split(delimiter);
        int len = subjectArr.length;
        // The per-department lookup runs only when the setting is "true" and the split produced
        // more than one piece. Otherwise only the id between the first pair of delimiters is used.
        if(len > 1 && "true".equals(appendEmailFromOtherBU)){
            ArrayList woIds = new ArrayList();
            for(int i1 = 0; i1 < len; i1++){
               String id = subjectArr[i1];
               try{
                   Long workorderId = new Long(id);
                   woIds.add(workorderId);
               }catch(NumberFormatException exp){
                   logger.log(Level.INFO,"Exception while converting string id to long");
               }
            }
			   
			  SelectQuery sq = new SelectQueryImpl(new Table("WorkOrder"));
            Join join = new Join("WorkOrder","WorkOrderStates",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},1);
            sq.addJoin(join);
            sq.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
            sq.addSelectColumn(Column.getColumn("WorkOrder", "DEPARTMENTID"));
            // Rows are sorted by descending id. When one department holds several of the subject's
            // requests, the row found first for that department has the highest id.
            sq.addSortColumn(new SortColumn(Column.getColumn("WorkOrder", "WORKORDERID"), false));
            sq.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
            sq.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
           Criteria crit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woIds.toArray(), 8);
           sq.setCriteria(crit);
            DataObject dobj = DataAccess.get(sq);
            int deptLen = deptList.size();
            String closedReqReOpenSetting = ServiceDeskUtil.getInstance().getClosedReqReOpenOption();

            String contactRepliesChangeStatus = ServiceDeskUtil.getInstance().getGlobalConfigValue("RequesterFeatures", "ApplySettings_ClosedToResolved");
            for(int i1 = 0; i1 < deptLen; i1++){
               Long deptId = (Long)deptList.get(i1);
                crit = new Criteria(Column.getColumn("WorkOrder", "DEPARTMENTID"), deptId, 0);
                Row woRow = dobj.getRow("WorkOrder", crit);
                if(woRow != null){
                    Long workorderId = (Long)woRow.get("WORKORDERID");
                    crit = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), workorderId, 0);
                    Row woStatesRow = dobj.getRow("WorkOrderStates", crit);
                    Integer statusId = (Integer)woStatesRow.get("STATUSID");
                    Integer closedID = ServiceDeskUtil.getInstance().getStatusID("Closed", deptId);
                    Integer resolvedID = ServiceDeskUtil.getInstance().getStatusID("Resolved", deptId);
                    // A closed request is reused as the parent unless closed replies are set to
                    // open a new request. In that case it is reused only if Resolved differs from
                    // Closed or the closed-to-resolved setting is not "true". A request in any
                    // other status is always reused.
                    if(closedID.equals(statusId) && "NewRequest".equals(closedReqReOpenSetting)){
                        if(!resolvedID.equals(statusId) || !("true".equals(contactRepliesChangeStatus))){
                            woId = workorderId;
                        }
                    }
                    else{
                        woId = workorderId;
                    }
                    // woId is declared outside the loop and is not cleared per department, so
                    // "wo_id" ends up as the most recent id chosen in the loop.
                    if(woId != null){
                        woList.add(woId);
                    }
                }
                else{
                    if(failedDeptList == null){
                        failedDeptList = new ArrayList();
                    }
                    failedDeptList.add(deptId);
                }
            }
        }
        else{
            woId = getParentIdForTitle(subject);
        }
        map.put("wo_id",woId);
        map.put("failed_dept",failedDeptList);
        map.put("wo_list",woList);
        logger.log(Level.INFO,"Parent Id : {0}", map);
        return map;
    }

    private Long getParentIdForTitle(String subject) throws Exception {
        String delimiter = ServiceDeskUtil.getInstance().getRequestTitleDelimiter();
        int i = subject.indexOf(delimiter);
        Long woId = null;
        if(i != -1){
            int j = subject.indexOf(delimiter, i+delimiter.length());
            if(j != -1){
                String woIdStr = subject.substring(i+delimiter.length(), j);
                logger.log(Level.INFO, "Parent woId in subject : {0}", woIdStr);
                try{
                    // Only the text between the first two delimiters is parsed. With "##",
                    // "[##42##] Printer down" yields 42, and a non-numeric value leads to a null
                    // return.
                    woId = new Long(woIdStr);
                    // A merged conversation points the old request id to the request it now belongs to
                    Criteria convCrit = new Criteria(Column.getColumn("ConversationMergeInfo", "OLDWOID"),woId,0);
                    // If the request was merged into a conversation, the id of the request that
                    // owns that conversation is returned instead. If there is no merge record, or
                    // the conversation row is absent, the id from the subject is kept.
                    Long newConvID = (Long)DBUtilities.getInstance().getResultObject("ConversationMergeInfo",convCrit,"CONVERSATIONID");
                    if(newConvID != null){
                        com.adventnet.ds.query.Criteria c = new com.adventnet.ds.query.Criteria(Column.getColumn("Conversation","CONVERSATIONID"),newConvID,0);
                        DataObject tempDo = ResourcesUtil.getInstance().getPersistenceRemote().get("Conversation",c);
                        if(!tempDo.isEmpty()){
                            Row tempRow = tempDo.getFirstRow("Conversation");
                            woId = (Long)tempRow.get("WORKORDERID");
                        }
                    }
                    logger.log(Level.INFO, "Parent woId in subject to be returned : {0}", woIdStr);
                    return woId;
                }catch(NumberFormatException e){
                    logger.log(Level.SEVERE,"The subject : {0} is not properly formed for a thread.", subject);
                }
            }
        }
        logger.log(Level.INFO,"Parent Id : {0}",woId);
        return woId;
    }
}
