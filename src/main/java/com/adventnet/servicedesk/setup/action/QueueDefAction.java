/*
 * Serves the admin pages that list, create, edit, delete and check incoming email addresses for
 * the department's groups, whose rows live in QueueDefinition and its child tables. execute reads
 * the "action" request parameter and runs one branch per value; an absent or unknown value falls
 * through to the list page. Create and update build one DataObject of new and changed rows inside
 * a user transaction, add or update it in one call, then commit, and roll back when anything
 * throws. Each branch ends the same way: setForGroup refreshes the list attributes, and the three
 * changing branches pass an errMsgMap to createMsgNPopulateErrorLog. The edit and update branches
 * share getQDetails, a single joined query, and setQInfoInForm copies its result into the
 * QueueDefForm.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.setup.form.QueueDefForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.io.PrintWriter;
import java.net.URLDecoder;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

/**
 * Struts action with no instance fields besides the static logger, so every request works only
 * with its own locals and request attributes.
 */
public class QueueDefAction extends CommonAction{
    
    /**
     * One static logger shared by all requests; the SEVERE entries in each catch are the only
     * record of failures swallowed here.
     */
    private static  Logger logger = Logger.getLogger(QueueDefAction.class.getName());    
     
    /**
     * Runs the branch named by the "action" parameter and returns the matching forward; most
     * failures are turned into request messages and an "errorType" attribute rather than thrown.
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    throws Exception 
  {
        // A failure in the parent's execute is only printed, so handling goes on even when the
        // common setup did not complete.
        try{
            super.execute(mapping, form, request, response);
        }catch(Exception e){
            e.printStackTrace();   
        }
         logger.log(Level.INFO,"Inside QueueDefAction ......... ");
         // The "tabName" attribute holds the localized admin header text from the resource bundle
         // key shown.
         request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
         // May be null when the user has no department; only the saveQueue branch checks for that,
         // and other branches pass the null on to the helpers.
         Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
         
         // A null action matches none of the equals checks below and reaches the default list page
         // at the end.
         String action = request.getParameter("action");
         logger.log(Level.INFO,"Action is "+action);
         // The "task" attribute is set before branching, so every page reached from here sees
         // "queues".
         request.setAttribute("task", "queues");
         // Only fills the list attributes; a failure there is logged and the page still opens,
         // without the list data.
         if("showQueue".equals(action)){
             try{
                setForGroup(request);
             }catch (Exception e){
                 logger.log(Level.SEVERE, " Exception while setting values for the Group list page in the method setForGroup."+e);   
             }
             return mapping.findForward("queuePage");
         }else if("grpEmailCheck".equals(action)){
             
             // Answers an AJAX check with the plain text "true" when any address in the list is
             // already taken, otherwise "false". For addresses "a@x,b@x" and grpID "5": a@x linked
             // to queue 5 keeps "false", then b@x owned by another department gives "true" and the
             // loop stops.
             try{

                 Long departID = ServiceDeskUtil.getInstance().getDepartmentID(request);
                 String items = request.getParameter("items");
                 // "items" must be JSON with string members "groupINCMails" and "grpID"; a missing
                 // key or a non-string value throws and is caught below, so nothing is written
                 // back.
                 JSONObject jsonObject = new JSONObject(items);
                 String groupIncMailIds = (String) jsonObject.get("groupINCMails");
                 String grpID = (String) jsonObject.get("grpID");
                 
                 String[] groupEmail = groupIncMailIds.split(",");
                 String value = "false";

                 // The loop ends at the first address found to be in use, so later addresses are
                 // never queried once the answer is "true".
                 for(int i=0 ; i<groupEmail.length && !"true".equals(value) ; i++){

                     // Skips empty pieces from leading or doubled commas; String.split already
                     // drops trailing empty pieces.
                     if(!"".equals(groupEmail[i])){
                         // Trimmed before lookup, so "a@x, b@x" matches the stored "b@x".
                         Criteria deptEmail = new Criteria(Column.getColumn("Department_Email","EMAIL"),groupEmail[i].trim(),QueryConstants.EQUAL);

                         DataObject deptEMailDO = ResourcesUtil.getInstance().getPersistenceRemote().get("Department_Email", deptEmail);

                         // An address absent from Department_Email leaves the value as it was, so
                         // unknown addresses count as free.
                         if(deptEMailDO != null && deptEMailDO.containsTable("Department_Email")){
                             Long deptID = (Long) deptEMailDO.getFirstValue("Department_Email","DEPARTMENTID");

                             // Only the first matching row's department is compared; an address
                             // registered to a different department counts as taken.
                             if(deptID.equals(departID)){
                                 Long deptEmailId = (Long) deptEMailDO.getFirstValue("Department_Email","DEPARTMENTEMAILID");

                                 Criteria grpEmailCrit = new Criteria(Column.getColumn("Group_InComingEmail","DEPARTMENTEMAILID"),deptEmailId,QueryConstants.EQUAL);

                                 DataObject grpEMailDO = ResourcesUtil.getInstance().getPersistenceRemote().get("Group_InComingEmail",grpEmailCrit);

                                 // An address of this department that no group links to leaves the
                                 // value unchanged, so it counts as free.
                                 if(grpEMailDO != null && grpEMailDO.containsTable("Group_InComingEmail")){

                                     // With an empty grpID there is no group of its own to match,
                                     // so any existing link counts as a conflict.
                                     if(!"".equals(grpID)){

                                         Long queueID = (Long) grpEMailDO.getFirstValue("Group_InComingEmail","QUEUEID");
                                         // A non-numeric grpID throws NumberFormatException here,
                                         // the catch below handles it and no answer is written.
                                         long groupID = Long.parseLong(grpID);

                                         // The address is free only when the group already linked
                                         // to it is the same group being checked.
                                         if(queueID.longValue() == groupID){
                                             value = "false";
                                         }else{
                                             value = "true";
                                         }

                                     }else{
                                         value = "true";

                                     }
                                 }
                                    
                             }else{
                                 value="true";
                             }

                         }
                     }
                 }

                 // The answer goes straight into the response body, so the caller reads the text
                 // rather than a rendered page.
                 PrintWriter out = response.getWriter();
                 out.print(value);
                 out.close();
             }catch(Exception e){
                 
                 // Any failure above leaves the response empty; the client sees neither "true" nor
                 // "false".
                 logger.log(Level.SEVERE, "Exception while fetching the Incoming email ids port ", e);
                 
             }
             
             // Looks up a forward named null, since the reply has already been written to the
             // response.
             return mapping.findForward(null);
         }else if("saveQueue".equals(action)){
             // typeInfo is 1 until the group is stored, then 2; it drives the success message and
             // goes to the error log as "typeOfInfo".
             int typeInfo = 1;
             String cause = "Not Defined";
             String errorType = "Success";
             String groupName = null;
             String groupDescription = null;
             String groupSenderName = null;
             // The group text fields are decoded by hand from the raw query string as UTF-8, so
             // they must arrive in the URL; a request with no query string makes getQueryString
             // return null and the split throw.
             String[] str = request.getQueryString().split("&");
             String groupIncomingMailIds = request.getParameter("groupINCEMails");
             String groupReplyAdd = request.getParameter("groupReplyAdd");
             
             for(int i = 0; i < str.length; i++){
                // Matching is by prefix, and the value is element 1 after splitting on every "=",
                // so a value with an "=" keeps only the text before it.
                if(str[i].startsWith("groupName")){
                    groupName = URLDecoder.decode(str[i].split("=")[1],"UTF-8");
                }else if(str[i].startsWith("groupDescription")){
                    // The description splits with a limit of 2, so an "=" inside the text stays
                    // part of the value, unlike the other fields.
                    groupDescription = URLDecoder.decode(str[i].split("=", 2)[1],"UTF-8");
                }else if(str[i].startsWith("groupSName")){
                    // The sender name is decoded only when the parameter is non-blank; otherwise
                    // groupSenderName stays null and no reply address row is created below.
                    String grpSName = request.getParameter("groupSName");
                    
                    if(!"".equals(grpSName.trim())){
                        groupSenderName = URLDecoder.decode(str[i].split("=")[1],"UTF-8");
                    }
                }
                else if(str[i].startsWith("groupINCEMails")){
                    // The list keeps the container-decoded parameter value when it is blank, and
                    // is replaced by the manually decoded query text only when it has content.
                    if(!"".equals(groupIncomingMailIds.trim())){
                        groupIncomingMailIds = URLDecoder.decode(str[i].split("=")[1],"UTF-8");
                    }
                }
                else if(str[i].startsWith("groupReplyAdd")){
                    if(!"".equals(groupReplyAdd.trim())){
                        groupReplyAdd = URLDecoder.decode(str[i].split("=")[1],"UTF-8");
                    }
                }
                
            }
             // These values come from getParameter, so they may arrive in the query string or the
             // request body.
             String selectedSupportReps = request.getParameter("selectedSupportReps");
             String notifyReqAdd = request.getParameter("notifyReqAdd");
             String notifyAddReqTechList  = request.getParameter("notifyAddReqTechList");
             String notifyUnpickedReq  = request.getParameter("notifyUnpickedReq");
             String notifyUnpickedReqTechList = request.getParameter("notifyUnpickedReqTechList");
             String notifyUnpickedReqAfter = request.getParameter("notifyUnpickedReqAfter");
             String notifyUnpickedReqHours = request.getParameter("notifyUnpickedReqHours");
             String notifyUnpickedReqMinutes = request.getParameter("notifyUnpickedReqMinutes");
             
             /**********************Creating the Vector ***************/
             
             Vector selectedSupportRepsVector = new Vector();
             // Without the parameter the Vector stays empty and the group is stored with no
             // technicians.
             if(selectedSupportReps != null){
                selectedSupportRepsVector = StringUtil.getInstance().makeVector(selectedSupportReps,","); 
             }
             // Nothing is written when the department is unknown; the else branch below reports
             // that instead.
             if(departmentID != null ){
             try{
                 // The transaction spans the lookups below and the single add at the end; both
                 // catches roll it back.
                 ResourcesUtil.getInstance().getUserTransaction().begin();
                 DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                 // The QUEUEID of this unsaved row is copied into every child row below, so all of
                 // those rows must go into this same dobj1.
                 Row queue = new Row("QueueDefinition");
                 queue.set("QUEUENAME",groupName );
                 queue.set("QUEUEDESCRIPTION", groupDescription);
                 queue.set("DEPARTMENTID", departmentID);
                 dobj1.addRow(queue);
                 
                 /******************************Adding the values to Queue Tech **************************/
                 
                 for(int i=0; i<selectedSupportRepsVector.size(); i++){
                    // Each id must parse as a Long; a non-numeric entry throws
                    // NumberFormatException and the generic catch rolls everything back.
                    Row queueTech = new Row("Queue_Technician");
                    queueTech.set("QUEUEID", queue.get("QUEUEID"));
                    queueTech.set("TECHNICIANID",new Long((String)selectedSupportRepsVector.get(i)));
                    dobj1.addRow(queueTech);
                 }        
                
                //***********************************  Group_InComingEmail  Starts Here*****************************
                
                String[] groupINCMailIDs = groupIncomingMailIds.split(",");
                
                // A missing "groupINCEMails" parameter leaves the list null, and the split above
                // throws into the generic catch; blank pieces are skipped here.
                for(int i=0; i<groupINCMailIDs.length; i++){
                    if(groupINCMailIDs[i] != null && !"".equals(groupINCMailIDs[i].trim())){
                        // The address lookup is limited to the current department, so an address
                        // owned by another department is treated as new for this one.
                        Criteria deptEmailIDCrit1 = new Criteria(Column.getColumn("Department_Email","EMAIL"), groupINCMailIDs[i].trim(),QueryConstants.EQUAL);
                        Criteria deptEmailIDCrit2 = new Criteria(Column.getColumn("Department_Email","DEPARTMENTID"), departmentID,QueryConstants.EQUAL);
                        Criteria deptEmailIDCrit = deptEmailIDCrit1.and(deptEmailIDCrit2);
                        DataObject deptEmailDO = ResourcesUtil.getInstance().getPersistenceRemote().get("Department_Email",deptEmailIDCrit);
                        // An existing address is linked only when no group links it yet; an
                        // address already taken by any group is skipped without a message.
                        if(deptEmailDO != null && deptEmailDO.containsTable("Department_Email")){
                            Long departmentEmailID = (Long)deptEmailDO.getFirstValue("Department_Email","DEPARTMENTEMAILID"); 
                            
                            Criteria group_DeptEmailCheck = new Criteria(Column.getColumn("Group_InComingEmail","DEPARTMENTEMAILID"), departmentEmailID,QueryConstants.EQUAL);
                            DataObject groupCheckDO = ResourcesUtil.getInstance().getPersistenceRemote().get("Group_InComingEmail", group_DeptEmailCheck);

                            // The check is on DEPARTMENTEMAILID alone, across all groups, so one
                            // address never ends up linked to two groups through this path.
                            if(groupCheckDO == null || !groupCheckDO.containsTable("Group_InComingEmail")){
                                Row group_Incoming_Row = new Row("Group_InComingEmail");
                                group_Incoming_Row.set("QUEUEID", queue.get("QUEUEID"));
                                group_Incoming_Row.set("DEPARTMENTEMAILID", departmentEmailID);
                                dobj1.addRow(group_Incoming_Row);

                            }
                        }else{

                            // An unknown address is first created for this department, then linked
                            // to the new group in the same DataObject.
                            Row deptEmailRow = new Row("Department_Email");
                            deptEmailRow.set("DEPARTMENTID",departmentID);
                            deptEmailRow.set("EMAIL", groupINCMailIDs[i].trim());
                            dobj1.addRow(deptEmailRow);

                            Row group_Incoming_Row = new Row("Group_InComingEmail");
                            group_Incoming_Row.set("QUEUEID", queue.get("QUEUEID"));
                            // The link takes DEPARTMENTEMAILID from the new, unsaved
                            // Department_Email row, the same way child rows take QUEUEID from the
                            // queue row.
                            group_Incoming_Row.set("DEPARTMENTEMAILID", deptEmailRow.get("DEPARTMENTEMAILID"));
                            dobj1.addRow(group_Incoming_Row);
                        }
                    }
                }
                
                // ********************************** Group_ReplyAddress Starts Here *******************************
                
                if(groupSenderName != null){
                    // groupReplyAdd is trimmed without a null check, so a sender name sent without
                    // a reply address throws and the whole save rolls back.
                    Row group_ReplyAddRow = new Row("Group_ReplyAddress");
                    group_ReplyAddRow.set("QUEUEID", queue.get("QUEUEID"));
                    group_ReplyAddRow.set("SENDER_NAME", groupSenderName.trim());
                    group_ReplyAddRow.set("REPLY_ADDRESS", groupReplyAdd.trim());
                    dobj1.addRow(group_ReplyAddRow);
                    
                    
                }
                // **********************************Group_ReplyAddress Ends Here *********************************
                 
                 /******************************Adding the values to NOTIFY_REQ_ADD_IN_QUEUE ***************************/
                
                Row qAddEscRow = new Row("QueueEscalation");
                // A NOTIFY_REQ_ADD_IN_QUEUE row is written even when the notification is off; the
                // update branch and setQInfoInForm read it by CATEGORY and rely on it.
                qAddEscRow.set("QUEUEID", queue.get("QUEUEID"));
                qAddEscRow.set("CATEGORY", "NOTIFY_REQ_ADD_IN_QUEUE");
                // When the notification is off, ESCALATETOID stays unset, and setQInfoInForm reads
                // that null as the checkbox being off.
                if("true".equals(notifyReqAdd)){
                    Row escMediatorRow = new Row("EscalateToMediator");
                    dobj1.addRow(escMediatorRow);
                    // One EscalateToMediator row links the escalation row to every EscalateToN row
                    // through the same ESCALATETOID.
                    qAddEscRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
                    Vector notifyList = new Vector();
                    notifyList = StringUtil.getInstance().makeVector(notifyAddReqTechList,",");
                    if(notifyList.size() > 0){
                        for(int j=0; j<notifyList.size(); j++){
                            Row escalateToNRow = new Row("EscalateToN");
                            escalateToNRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
                            escalateToNRow.set("USERID", new Long((String)notifyList.get(j)));
                            dobj1.addRow(escalateToNRow);
                        }
                    }
                }
                // The escalation row is added after its mediator and recipients, once its
                // ESCALATETOID has been filled.
                dobj1.addRow(qAddEscRow);
                
               /******************************Adding the values to NOTIFY_UNPICK_REQ_IN_QUEUE ***************************/
              
                 Row qEscRow = new Row("QueueEscalation");
                 // The second category row is also always written, holding the delay and
                 // recipients for requests left unpicked.
                 qEscRow.set("QUEUEID", queue.get("QUEUEID"));
                 qEscRow.set("CATEGORY", "NOTIFY_UNPICK_REQ_IN_QUEUE");
                 
                 // Only "true" turns the notification on; any other value, including null, leaves
                 // the delays and ESCALATETOID unset.
                 if("true".equals(notifyUnpickedReq)){
                     Row escMediatorRow = new Row("EscalateToMediator");
                     dobj1.addRow(escMediatorRow);
                     qEscRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
                     // Days, hours and minutes must all be numeric; a missing or blank value
                     // throws NumberFormatException and the save rolls back.
                     qEscRow.set("ESCAFTERDAYS", new Integer(notifyUnpickedReqAfter));
                     qEscRow.set("ESCAFTERHOURS", new Integer(notifyUnpickedReqHours));
                     qEscRow.set("ESCAFTERMINUTES", new Integer(notifyUnpickedReqMinutes));
                     Vector notifyList = new Vector();
                     notifyList = StringUtil.getInstance().makeVector(notifyUnpickedReqTechList,",");
                     if(notifyList.size() > 0){
                         for(int j=0; j<notifyList.size(); j++){
                             Row escalateToNRow = new Row("EscalateToN");
                             escalateToNRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
                             escalateToNRow.set("USERID", new Long((String)notifyList.get(j)));
                             dobj1.addRow(escalateToNRow);
                         }
                     }
                 }
                 // Every row of the new group, its links and both escalations, is now in dobj1.
                 dobj1.addRow(qEscRow);
                 
                 // One add call writes every collected row together.
                 ResourcesUtil.getInstance().getPersistenceRemote().add(dobj1); 
                  typeInfo = 2;
                  
                // Commit comes last, so any earlier throw leaves the whole group unsaved after the
                // rollback in the catches.
                ResourcesUtil.getInstance().getUserTransaction().commit();
             }
             catch(DataAccessException dae){
                 // Rollback comes first, then the error code picks one of the localized messages
                 // built below.
                 ServiceDeskUtil.rollback("Exception while rolling back transaction, add new queue .");
                 // Keys are error-code names; handleException shows the message whose key matches
                 // the exception's code, and "Default_Message" otherwise.
                 Hashtable<String,String> ht = new Hashtable<String,String>();
                    ht.put("ER_DUP_ENTRY",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.duplicate"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue")));
                    ht.put("ER_NO_REFERENCED_ROW",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.noreference"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue")));
                    ht.put("ER_BAD_NULL_ERROR",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.nullvalue"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue")));
                    ht.put("Default_Message",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue"))); 
                    AdminUtil.handleException(dae.getErrorCode(), request, ht);
                 logger.log(Level.SEVERE, "Data Access Exception while adding the Group details ", dae);
                 errorType = "Exception";
                 cause = dae.toString();
             }catch(Exception e){
                 // Any other failure, such as a bad number or a null list, rolls back and shows
                 // the generic add-failure text.
                 ServiceDeskUtil.rollback("Exception while rolling back transaction, add new queue .");
                 ServiceDeskUtil.addFailureMessage(request,MessageFormat.format(
                         ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue")),true);
                 logger.log(Level.SEVERE, " Exception while adding the Group details : ", e);
                 errorType = "Exception";
                 cause = e.toString();
             }
             }
             else
             { 
                 // Nothing was started, so there is nothing to roll back; only the message and the
                 // log cause are set.
                 logger.log(Level.SEVERE, "Department was not set for the user hence the Group was not saved");
                 ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.queue.failure.department.empty"), false);
                 errorType = "Exception";
                 cause = "Department was not set for the user hence the Group was not saved";
             }
             // The list is rebuilt whatever the outcome, so queueListPage shows the stored groups
             // after a success or a failure.
             try{
                setForGroup(request);
             } catch (Exception e){
                 logger.log(Level.SEVERE, " Exception while setting values for the Group list page in the method setForGroup."+e);  
                 ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.queue.failure.fetch.statuslist"),false);
                 errorType = "Exception";   
             }
              // The success message depends only on typeInfo reaching 2 after the add.
              if(typeInfo == 2){
                  ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.success"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue")));
              }
              // The page reads "errorType" as "Success" or "Exception".
              request.setAttribute("errorType", errorType);
             // Every outcome of the add, including the missing-department case, is logged through
             // createMsgNPopulateErrorLog.
             HashMap<String,Object> errMsgMap = new HashMap<String,Object>();
             errMsgMap.put("name", groupName);
             errMsgMap.put("module","Admin");
             errMsgMap.put("subModule","Group");
             errMsgMap.put("probCause", cause);
             // "operation" is 1 in this add branch, 2 in updateQueue and 3 in deleteQueue.
             errMsgMap.put("operation", 1);
             errMsgMap.put("typeOfInfo", typeInfo);
             ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
             return mapping.findForward("queueListPage");  
         }  else if("deleteQueue".equals(action)){
             // Same typeInfo, cause and errorType rules as in saveQueue.
             int typeInfo = 1;
             String cause = "Not Defined";
             String errorType = "Success";
             String queueID = request.getParameter("queueID");
             String groupName = null;
             try{
                 
                // Request templates are updated for this group before the delete, outside any
                // transaction begun here.
                WorkOrderUtil.getInstance().updateRequestTemplates(departmentID,"group",queueID);
                // A missing or non-numeric queueID throws NumberFormatException and ends in the
                // generic catch below.
                Criteria crit = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), new Long(queueID),QueryConstants.EQUAL);
                // This lookup only supplies the group name for the log entry; its failure is
                // logged and the delete still runs.
                SelectQueryImpl sqi = new SelectQueryImpl(new Table("QueueDefinition"));
                sqi.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
                sqi.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUENAME"));
                sqi.setCriteria(crit);
                // The connection is opened here and closed in the finally below, whether or not
                // the query succeeds.
                RelationalAPI relapi = RelationalAPI.getInstance();
                Connection conn = relapi.getConnection();
                try {
                    DataSet ds = relapi.executeQuery(sqi, conn);
                    while(ds.next()){
                        // Index 2 is QUEUENAME, the second select column; the criteria on QUEUEID
                        // yields at most one row.
                        groupName = (String)ds.getValue(2);
                    }
                    ds.close();
                }catch (Exception e) {
                    logger.log(Level.INFO, "Exception while getting group name   {0}", e);
                }
                finally {
                    // A failure while closing is only logged, so it cannot stop the delete that
                    // follows.
                    try {
                        if(conn != null) {
                            conn.close();
                        }
                    }catch(Exception e) {
                        logger.log(Level.INFO, "Exception while closing connection after getting dept id   {0}", e);
                    }
                }
                // Deletes the QueueDefinition row matching the id; the handling below covers the
                // case where other rows still refer to it.
                ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);
                typeInfo = 2;
                // typeInfo and the success message are set only once delete returns without
                // throwing.
                ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.success"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue")));                
             }catch(DataAccessException dae){
                 // The numeric error code is turned into its name so the referenced-row case can
                 // be told apart from the others.
                 String errorStr = ServiceDeskUtil.getInstance().getAdventNetErrorString(dae.getErrorCode());
                 // A group still in use is kept and marked ISDELETED instead, and reported as a
                 // warning rather than a failure.
                 if("ER_ROW_IS_REFERENCED".equals(errorStr)){
                     try{
                        // The row is read again because the failed delete left nothing to update.
                        Criteria crit = new Criteria(Column.getColumn("QueueDefinition","QUEUEID"),new Long(queueID),QueryConstants.EQUAL);
                        DataObject queueDO = ResourcesUtil.getInstance().getPersistenceRemote().get("QueueDefinition",crit);

                        // If the group no longer exists, nothing is updated, but the warning is
                        // still shown.
                        if(queueDO.containsTable("QueueDefinition")){
                            Row row = queueDO.getRow("QueueDefinition");
                            // ISDELETED is the flag that updateQueue can clear again through the
                            // "isDeleted" parameter.
                            row.set("ISDELETED", true);
                            queueDO.updateRow(row);
                            ResourcesUtil.getInstance().getPersistenceRemote().update(queueDO);
                        }
                        // errorType becomes "Warning", and typeInfo stays 1 because the row was
                        // not removed.
                        ServiceDeskUtil.addWarningMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.warning"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.helpdesksettings.group")));
                        errorType = "Warning";
                        cause = "Group is referenced";
                     }catch(Exception ee){
                         // A failure while marking the row becomes a delete failure with the
                         // exception text as the cause.
                         logger.log(Level.SEVERE, "Exception occurred while marking as deleted group."+ee);
                         ServiceDeskUtil.addFailureMessage(request,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.helpdesksettings.group")),true);
                         errorType = "Exception"; 
                         cause = ee.toString();
                     }
                 }
                 else{
                     // Any other data-access error, for example no such row, goes through the same
                     // code-to-message mapping as in saveQueue.
                     logger.log(Level.SEVERE, "Data Access Exception occurred while deleting group ."+dae);   
                     // Only ER_NO_DATA_EXISTS has its own message; every other code falls back to
                     // "Default_Message".
                     Hashtable<String,String> ht = new Hashtable<String,String>();
                    ht.put("ER_NO_DATA_EXISTS",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.nodata"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue")));          
                    ht.put("Default_Message",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue")));
                    AdminUtil.handleException(dae.getErrorCode(),request,ht);
                    errorType = "Exception"; 
                    cause = dae.toString();
                 }
             
             }catch(Exception e){
                // Errors that are not data-access errors, such as a bad queueID, show the generic
                // delete failure.
                logger.log(Level.SEVERE, "Exception occurred while deleting group."+e);   
                ServiceDeskUtil.addFailureMessage(request,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue")),true);
                errorType = "Exception";
                cause = e.toString();
             }
             // The list is refreshed after every outcome so the deleted or marked group shows its
             // new state.
             try{
                setForGroup(request);
             } catch (Exception e){
                 logger.log(Level.SEVERE, " Exception while setting values for the Group list page in the method setForGroup."+e);  
                 ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.queue.show.fetch.modelist"),false);
                 errorType = "Exception";   
             }
             request.setAttribute("errorType", errorType);
             HashMap<String,Object> errMsgMap = new HashMap<String,Object>();
             errMsgMap.put("id", queueID);
             errMsgMap.put("name", groupName);
             errMsgMap.put("module","Admin");
             errMsgMap.put("subModule","Group");
             errMsgMap.put("probCause", cause);
             // 3 marks a delete in the error log.
             errMsgMap.put("operation", 3);
             errMsgMap.put("typeOfInfo", typeInfo);
             ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
             return mapping.findForward("queueListPage");    
         }else if("editQueue".equals(action)){
             // "value" reaches the page as the request attribute of the same name and stays
             // "false" when loading fails.
             String value = "false";
             String errorType = "Success";
             String queueID = request.getParameter("queueID");
             
             try{
                // Fills the form and the technician lists for this group; a missing group throws
                // from getQDetails and lands in the catch.
                value = setQInfoInForm(new Long(queueID), form, request);
                // "editGroup" and "queueID" tell queueListPage to show the form in edit mode for
                // this group.
                request.setAttribute("editGroup", "editGroup");
                request.setAttribute("queueID", queueID);
                request.setAttribute("value", value);
             }
             catch(Exception e){
               // On failure the form is left as it was and only a failure message is added.
               logger.log(Level.SEVERE, " Exception while trying to get the group details : "+e); 
               e.printStackTrace();
               ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.queue.show.fetch.modelist"),false);
               errorType = "Exception";
             }
             // setForGroup is not called here, because it would replace "allTechArrayList", which
             // setQInfoInForm has just set to the technicians not yet in the group, with every
             // technician.
             try{
                 // A null model leaves "groupModel" unset, and the list view range is then not
                 // set.
                 CVTableModelImpl model = (CVTableModelImpl) AdminSelectQueryUtil.getInstance().setCVTableModelToAdmin("group", departmentID);
                 if(model != null) {
                     request.setAttribute("groupModel", model);
                     AdminUtil.setListViewRange(request, model);
                 }
                // View options are set even when the model is null.
                AdminUtil.setViewOptionsList(request);
            }
            catch (Exception e) {
                logger.log(Level.SEVERE, " Exception while trying to get the Group List."+e); 
                e.printStackTrace();
            }
            try{
                  // Passes 24 and 60 for the hour and minute lists used by the delay fields.
                  ServiceDeskUtil.getInstance().getAsArrayList(24, request, "hoursList");
                  ServiceDeskUtil.getInstance().getAsArrayList(60, request, "minutesList");
             }catch (Exception e) {
                logger.log(Level.SEVERE, " Exception while trying to get the Hour and Minutes List."+e); 
                e.printStackTrace();
            }
             // Edit never writes to the error log; it only sets errorType for the page.
             request.setAttribute("errorType", errorType);
             return mapping.findForward("queueListPage");
         }else if("updateQueue".equals(action)){
             // Same parsing and outcome rules as saveQueue, with the changes applied to the
             // existing group named by "groupID".
             int typeInfo = 1;
             String cause = "Not Defined";
             String errorType = "Success";
             String groupName = null;
             String groupDescription = null;
             String updateGrpSName = null;
             // The query string is decoded by hand exactly as in saveQueue, so the same limits on
             // "=" and on blank values apply.
             String[] str = request.getQueryString().split("&");
             String updateGrpIncMailIds = request.getParameter("groupINCEMails");
             String updateGrpRlyAdd = request.getParameter("groupReplyAdd");
             
             for(int i = 0; i < str.length; i++){
                if(str[i].startsWith("groupName")){
                    groupName = URLDecoder.decode(str[i].split("=")[1],"UTF-8");
                }else if(str[i].startsWith("groupDescription")){
                    groupDescription = URLDecoder.decode(str[i].split("=", 2)[1],"UTF-8");
                }else if(str[i].startsWith("groupSName")){
                    String grpSName = request.getParameter("groupSName");
                    if(!"".equals(grpSName.trim())){
                        updateGrpSName = URLDecoder.decode(str[i].split("=")[1],"UTF-8");
                    }
                }else if(str[i].startsWith("groupINCEMails")){
                    if(!"".equals(updateGrpIncMailIds.trim())){
                       updateGrpIncMailIds = URLDecoder.decode(str[i].split("=")[1],"UTF-8");
                    }
                }else if(str[i].startsWith("groupReplyAdd")){
                    if(!"".equals(updateGrpRlyAdd.trim())){
                    updateGrpRlyAdd = URLDecoder.decode(str[i].split("=")[1],"UTF-8");
                    }
                }   
            }
             // The group to update; a missing or non-numeric value throws at the first new Long
             // and rolls back.
             String groupID = request.getParameter("groupID");
             String selectedSupportReps = request.getParameter("selectedSupportReps");
             String notifyReqAdd = request.getParameter("notifyReqAdd");
             String notifyAddReqTechList  = request.getParameter("notifyAddReqTechList");
             String notifyUnpickedReq  = request.getParameter("notifyUnpickedReq");
             String notifyUnpickedReqTechList = request.getParameter("notifyUnpickedReqTechList");
             String notifyUnpickedReqAfter = request.getParameter("notifyUnpickedReqAfter");
             String notifyUnpickedReqHours = request.getParameter("notifyUnpickedReqHours");
             String notifyUnpickedReqMinutes = request.getParameter("notifyUnpickedReqMinutes");
             // Only "true" keeps or sets ISDELETED, so saving a group without this flag restores a
             // group that delete had marked.
             String isDeleted = request.getParameter("isDeleted");
             
             /**********************Creating the Vector ***************/
             
             Vector selectedSupportRepsVector = new Vector();
             // A missing parameter leaves the Vector empty, so the update removes every technician
             // from the group.
             if(selectedSupportReps != null){
                selectedSupportRepsVector = StringUtil.getInstance().makeVector(selectedSupportReps,","); 
             }
             
             try{
             
                 // Direct deletes run at once inside this transaction, while added and changed
                 // rows wait in dobj1 until the update at the end.
                 ResourcesUtil.getInstance().getUserTransaction().begin();
                 // Old technician links are removed before the group is loaded, and the current
                 // selection is re-added below, so the stored set ends up matching what was
                 // submitted.
                 ResourcesUtil.getInstance().getPersistenceRemote().delete(new Criteria(new Column("Queue_Technician","QUEUEID"), new Long(groupID),QueryConstants.EQUAL));
                 // Throws ServiceDeskException with the ER_NO_DATA_EXISTS code when the group is
                 // missing, which the first catch turns into the no-data message.
                 DataObject dobj1 = getQDetails(new Long(groupID));
                 // Name, description and the deleted flag are changed on the loaded row, and the
                 // update at the end writes them.
                 if(dobj1.containsTable("QueueDefinition")){
                    dobj1.set("QueueDefinition", "QUEUENAME",groupName);
                    dobj1.set("QueueDefinition", "QUEUEDESCRIPTION",groupDescription);
                    // Stores true only for the exact text "true".
                    dobj1.set("QueueDefinition", "ISDELETED", "true".equals(isDeleted));
                 }
             
                
                 /******************************Adding the values to Queue Tech **************************/
                 
                  for(int i=0; i<selectedSupportRepsVector.size(); i++){
                    Row queueTech = new Row("Queue_Technician");
                    queueTech.set("QUEUEID", new Long(groupID));
                    queueTech.set("TECHNICIANID",new Long((String)selectedSupportRepsVector.get(i)));
                    dobj1.addRow(queueTech);
                 } 
                 
                 // Assumes both category rows exist, as saveQueue always creates them; a group
                 // without escalation rows skips this block.
                 if(dobj1.containsTable("QueueEscalation")){
                 
                     // The joined DataObject holds both categories, so each row is selected by
                     // CATEGORY.
                     Row unpickNotifyRow = dobj1.getRow("QueueEscalation",new Criteria(new Column("QueueEscalation","CATEGORY"),"NOTIFY_UNPICK_REQ_IN_QUEUE",QueryConstants.EQUAL));
                     Long unpickNotifyEscToID = (Long) unpickNotifyRow.get("ESCALATETOID");
                     // The old mediator and recipient rows are always deleted and then rebuilt if
                     // enabled, so recipients are replaced rather than merged.
                     if(unpickNotifyEscToID != null){
                         ResourcesUtil.getInstance().getPersistenceRemote().delete(new Criteria(new Column("EscalateToMediator","ESCALATETOID"),unpickNotifyEscToID,QueryConstants.EQUAL));
                         ResourcesUtil.getInstance().getPersistenceRemote().delete(new Criteria(new Column("EscalateToN","ESCALATETOID"),unpickNotifyEscToID,QueryConstants.EQUAL));
                     }
                     // Same rebuild as in saveQueue: a new mediator, the delays and one
                     // EscalateToN row per user id.
                     if("true".equals(notifyUnpickedReq)){
                         Row escMediatorRow = new Row("EscalateToMediator");
                         // The new mediator's ESCALATETOID replaces the old one on the escalation
                         // row.
                         dobj1.addRow(escMediatorRow);
                         unpickNotifyRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
                         // Blank or non-numeric delays throw NumberFormatException and undo the
                         // whole update.
                         unpickNotifyRow.set("ESCAFTERDAYS", new Integer(notifyUnpickedReqAfter));
                         unpickNotifyRow.set("ESCAFTERHOURS", new Integer(notifyUnpickedReqHours));
                         unpickNotifyRow.set("ESCAFTERMINUTES", new Integer(notifyUnpickedReqMinutes));
                         Vector notifyList = new Vector();
                         notifyList = StringUtil.getInstance().makeVector(notifyUnpickedReqTechList,",");
                         if(notifyList.size() > 0){
                             for(int j=0; j<notifyList.size(); j++){
                                 Row escalateToNRow = new Row("EscalateToN");
                                 escalateToNRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
                                 escalateToNRow.set("USERID", new Long((String)notifyList.get(j)));
                                 dobj1.addRow(escalateToNRow);
                             }
                         }
                     
                     }else{
                         // Turning the notification off zeroes all three delays.
                         unpickNotifyRow.set("ESCAFTERDAYS",new Long(0l));
                         unpickNotifyRow.set("ESCAFTERHOURS",new Long(0l));
                         unpickNotifyRow.set("ESCAFTERMINUTES",new Long(0l));
                     }
                     // Marks the changed row so the update at the end writes it.
                     dobj1.updateRow(unpickNotifyRow); 
                     
                    
                     //********** NOTIFY_REQ_ADD_IN_QUEUE edit ******************************
                     
                     Row addReqNotifyRow = dobj1.getRow("QueueEscalation",new Criteria(new Column("QueueEscalation","CATEGORY"),"NOTIFY_REQ_ADD_IN_QUEUE",QueryConstants.EQUAL));
                     // A null ESCALATETOID means this notification was off, so there is nothing
                     // old to delete.
                     Long addReqNotifyEscToID = (Long)addReqNotifyRow.get("ESCALATETOID");
                     
                     // The recipients of the add notification are replaced the same way as those
                     // of the unpicked one above.
                     if(addReqNotifyEscToID != null){
                        ResourcesUtil.getInstance().getPersistenceRemote().delete(new Criteria(new Column("EscalateToMediator","ESCALATETOID"),addReqNotifyEscToID,QueryConstants.EQUAL));
                        ResourcesUtil.getInstance().getPersistenceRemote().delete(new Criteria(new Column("EscalateToN","ESCALATETOID"),addReqNotifyEscToID,QueryConstants.EQUAL));    
                     }
                     // Only "true" enables it; otherwise the old chain stays deleted and no new
                     // one is built.
                     if("true".equals(notifyReqAdd)){
                        Row escMediatorRow = new Row("EscalateToMediator");
                        dobj1.addRow(escMediatorRow);
                        addReqNotifyRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
                        Vector notifyList = new Vector();
                        notifyList = StringUtil.getInstance().makeVector(notifyAddReqTechList,",");
                        
                        if(notifyList.size() > 0){
                            for(int j=0; j<notifyList.size(); j++){
                                Row escalateToNRow = new Row("EscalateToN");
                                escalateToNRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
                                escalateToNRow.set("USERID", new Long((String)notifyList.get(j)));
                                dobj1.addRow(escalateToNRow);
                                
                            }
                        }
                     }
                     // Both escalation rows are now marked for the final update.
                     dobj1.updateRow(addReqNotifyRow);
                 }
                 
                 /*****************************Group_InComingEmail Editing Process Starts Here ************************************/
                 
                 if(!"".equals(updateGrpIncMailIds) && updateGrpIncMailIds != null){
                     // Entered only for a non-empty list; a null list fails the second test and,
                     // like an empty one, goes to the else branch that removes every link.
                     Criteria delFromGrpCrit1 = new Criteria(Column.getColumn("Group_InComingEmail","QUEUEID"), new Long(groupID),QueryConstants.EQUAL);
                     // All of this group's links are removed before rebuilding, so an address
                     // dropped from the list loses its link.
                     ResourcesUtil.getInstance().getPersistenceRemote().delete(delFromGrpCrit1);
                     String[] groupINCMailIDs = updateGrpIncMailIds.split(",");

                     for(int i=0; i<groupINCMailIDs.length; i++){
                         // Blank pieces from extra commas are skipped.
                         if("".equals(groupINCMailIDs[i].trim())){
                             continue;
                         }
                         // The lookup is limited to the current department, as in saveQueue.
                         Criteria deptEmailIDCrit1 = new Criteria(Column.getColumn("Department_Email","EMAIL"), groupINCMailIDs[i].trim(),QueryConstants.EQUAL);
                         Criteria deptEmailIDCrit2 = new Criteria(Column.getColumn("Department_Email","DEPARTMENTID"), departmentID,QueryConstants.EQUAL);
                         Criteria deptEmailIDCrit = deptEmailIDCrit1.and(deptEmailIDCrit2);
                         DataObject deptEmailDO = ResourcesUtil.getInstance().getPersistenceRemote().get("Department_Email",deptEmailIDCrit);

                         // Because this group's links were deleted above, an address it already
                         // had is linked again, while one still linked to another group is
                         // skipped.
                         if(deptEmailDO != null && deptEmailDO.containsTable("Department_Email")){
                             Long departmentEmailID = (Long)deptEmailDO.getFirstValue("Department_Email","DEPARTMENTEMAILID");

                             Criteria group_DeptEmailCheck = new Criteria(Column.getColumn("Group_InComingEmail","DEPARTMENTEMAILID"), departmentEmailID,QueryConstants.EQUAL);
                             DataObject groupCheckDO = ResourcesUtil.getInstance().getPersistenceRemote().get("Group_InComingEmail", group_DeptEmailCheck);

                             // The check covers every group, so an address is never linked to two
                             // groups by this path.
                             if(groupCheckDO == null || !groupCheckDO.containsTable("Group_InComingEmail")){
                                 Row group_Incoming_Row = new Row("Group_InComingEmail");
                                 group_Incoming_Row.set("QUEUEID", new Long(groupID));
                                 group_Incoming_Row.set("DEPARTMENTEMAILID", departmentEmailID);
                                 dobj1.addRow(group_Incoming_Row);

                             }   

                         }else{
                             // Unknown addresses are created for the department and linked in the
                             // same DataObject, as in saveQueue.
                             Row deptEmailRow = new Row("Department_Email");
                             deptEmailRow.set("DEPARTMENTID",departmentID);
                             deptEmailRow.set("EMAIL", groupINCMailIDs[i].trim());
                             dobj1.addRow(deptEmailRow);

                             Row group_Incoming_Row = new Row("Group_InComingEmail");
                             group_Incoming_Row.set("QUEUEID", new Long(groupID));
                             group_Incoming_Row.set("DEPARTMENTEMAILID", deptEmailRow.get("DEPARTMENTEMAILID"));
                             dobj1.addRow(group_Incoming_Row);
                         }



                     }

                 }
                 else{
                     // With no addresses submitted, every incoming-email link of the group is
                     // removed.
                     Criteria delFromGrpCrit = new Criteria(Column.getColumn("Group_InComingEmail","QUEUEID"), new Long(groupID),QueryConstants.EQUAL);
                     ResourcesUtil.getInstance().getPersistenceRemote().delete(delFromGrpCrit);
                 }
                 
                 //  ******************************Group_InComingEmail Editing Process Ends Here******************************
                 
                 /**********************Group_ReplyAddress Editing Process Starts Here******************************/
                 
                
                 Criteria delFromGrpReplyCrit = new Criteria(Column.getColumn("Group_ReplyAddress", "QUEUEID"), new Long(groupID),QueryConstants.EQUAL);

                 // The reply address row is always deleted first, so an empty sender name removes
                 // it and a given one replaces it.
                 ResourcesUtil.getInstance().getPersistenceRemote().delete(delFromGrpReplyCrit);

                 // As in saveQueue, a sender name without a reply address makes the trim throw and
                 // rolls the update back.
                 if(updateGrpSName != null){    
                     Row group_ReplyAddRow = new Row("Group_ReplyAddress");
                     group_ReplyAddRow.set("QUEUEID", new Long(groupID));
                     group_ReplyAddRow.set("SENDER_NAME", updateGrpSName.trim());
                     group_ReplyAddRow.set("REPLY_ADDRESS",updateGrpRlyAdd.trim());
                     dobj1.addRow(group_ReplyAddRow);

                     
                 }
                 
                // ********************************Group_ReplyAddress Editing Process Ends Here*************************************
                 
                 ResourcesUtil.getInstance().getPersistenceRemote().update(dobj1);
                 // The commit follows the single update of dobj1, so a failure in any step above
                 // undoes the deletes as well.
                 ResourcesUtil.getInstance().getUserTransaction().commit();
                 // typeInfo becomes 2 only after the commit succeeds.
                 typeInfo = 2;
                 ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.success"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue")));                
            }
            catch(ServiceDeskException sde){
                 // The no-data text is kept as the cause for the log as well as used as the
                 // ER_NO_DATA_EXISTS message.
                 cause = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.nodata"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue"));
                 ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of queue : "+groupID);
                 Hashtable<String,String> ht = new Hashtable<String,String>();
                 ht.put("ER_NO_DATA_EXISTS",cause );
                 ht.put("Default_Message", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue")) );
                 AdminUtil.handleException(sde.getErrorCode(),request,ht);
                 logger.log(Level.SEVERE, "Servicedesk Exception while saving the group."+sde);
                 errorType = "Exception";
            }
            catch(DataAccessException dae){
                 // The cause is set to the no-reference text whatever the actual error code is.
                 cause = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.noreference"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue"));
                 ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of queue : "+groupID);
                 Hashtable<String,String> ht = new Hashtable<String,String>();
                 ht.put("ER_DUP_ENTRY",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.duplicate"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue")) );
                 // The same text is shown when the code is ER_NO_REFERENCED_ROW.
                 ht.put("ER_NO_REFERENCED_ROW", cause);
                 ht.put("ER_BAD_NULL_ERROR",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.nullvalue"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue")) );
                 ht.put("Default_Message", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue")) );
                 AdminUtil.handleException(dae.getErrorCode(),request,ht);
                 logger.log(Level.SEVERE, "Data Access Exception while saving the group details "+dae);
                 errorType = "Exception";
                 
            }            
             catch(Exception e){
                     // Any other failure, such as a bad number, rolls back and shows the generic
                     // save failure.
                     ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of queue : "+groupID);                 
                     ServiceDeskUtil.addFailureMessage(request,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue")),true);       
                     logger.log(Level.SEVERE, " Exception while saving the group details : "+e);
                     e.printStackTrace();
                     errorType = "Exception";
                     cause = e.toString();
            }
               // The list is refreshed after every outcome of the update.
               try{
                setForGroup(request);
             } catch (Exception e){
                 logger.log(Level.SEVERE, " Exception while setting values for the Group list page in the method setForGroup."+e);  
                 ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.queue.show.fetch.modelist"),false);
                 errorType = "Exception";   
             }
             request.setAttribute("errorType", errorType);
             HashMap<String,Object> errMsgMap = new HashMap<String,Object>();
             errMsgMap.put("id", groupID);
             errMsgMap.put("name", groupName);
             errMsgMap.put("module","Admin");
             errMsgMap.put("subModule","Group");
             errMsgMap.put("probCause", cause);
             // 2 marks an update in the error log.
             errMsgMap.put("operation", 2);
             errMsgMap.put("typeOfInfo", typeInfo);
             ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
             return mapping.findForward("queueListPage");
         }
        // Default path for a missing or unknown action: fill the list and show queuePage.
        try{
            setForGroup(request);
        } catch (Exception e){
            logger.log(Level.SEVERE, " Exception while setting values for the Group list page in the method setForGroup."+e);
        }
        return mapping.findForward("queuePage");  
    }
    
    /**
     * Sets the request attributes the group list page reads: "groupModel", the view options and
     * range, "allTechArrayList", "hoursList" and "minutesList".
     */
    private void setForGroup(HttpServletRequest request) throws Exception {
        // Reads the department itself, so callers only pass the request.
        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
         // A failure building the model is thrown to the caller, which logs it and adds its own
         // message.
         CVTableModelImpl model = (CVTableModelImpl) AdminSelectQueryUtil.getInstance().setCVTableModelToAdmin("group", departmentID);
         if(model != null) {
             request.setAttribute("groupModel", model);
             AdminUtil.setListViewRange(request, model);
         }
        // View options are set even when no model was built.
        AdminUtil.setViewOptionsList(request);
        try{
          // Lists every technician of the department; a failure here is only logged and the page
          // opens without the list.
          ServiceDeskUtil.getAsArrayList(ServiceDeskUtil.getInstance().getAllTechnician(departmentID), request, "allTechArrayList");
        }catch (Exception e) {
            logger.log(Level.SEVERE, " Exception while trying to get the Technicians List."+e); 
        }
        try{
          // Same 24 and 60 as in the edit branch; failures are only logged.
          ServiceDeskUtil.getInstance().getAsArrayList(24, request, "hoursList");
          ServiceDeskUtil.getInstance().getAsArrayList(60, request, "minutesList");
        }catch (Exception e) {
            logger.log(Level.SEVERE, " Exception while trying to get the Hour and Minutes List."+e); 
            e.printStackTrace();
        }
    }
    
    /**
     * Copies one group's stored settings into the QueueDefForm and sets the technician lists on
     * the request. Throws when the group is missing, and returns "true" whenever it finishes.
     */
    private String setQInfoInForm(Long qID,ActionForm form, HttpServletRequest request) throws Exception{
        // The cast requires the mapping to supply a QueueDefForm; any other form type throws
        // ClassCastException.
        QueueDefForm f = (QueueDefForm) form;
        // Never changed below, so every normal return is "true".
        String value="true";
        String groupName=null;
        String groupDescription = " ";
        String notifyUnpickedReqAfter = null;
        String notifyUnpickedReqHours = null;
        String notifyUnpickedReqMinutes = null;
        String notifyUnpickedReqTechList = "";
        String notifyUnpickedReqToTechID = "";
        String notifyAddReqTechList = "";
        String notifyAddReqToTechID = "";
        Boolean isDeleted = false;
        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
        
        // getQDetails throws on an empty result, so a missing group ends the method here.
        DataObject catgDO = getQDetails(qID);
        // Name and description go to the form; the deleted flag goes to the request as
        // "isDeleted".
        if(catgDO.containsTable("QueueDefinition")){
            groupName = (String) catgDO.getFirstValue("QueueDefinition", "QUEUENAME");
            groupDescription = (String) catgDO.getFirstValue("QueueDefinition", "QUEUEDESCRIPTION");
            // ISDELETED is cast straight to Boolean, so the column has to hold a Boolean value.
            isDeleted = (Boolean) catgDO.getFirstValue("QueueDefinition", "ISDELETED");
            f.setName(groupName);
            f.setDescription(groupDescription);
            request.setAttribute("isDeleted", isDeleted);
          }
       Hashtable hash = new Hashtable();
       // Builds a comma list of assigned technician ids, e.g. rows 4 and 9 give "4,9", and then
       // resolves their names.
       if(catgDO.containsTable("Queue_Technician")){
           String str = null;
           Iterator it = catgDO.getRows("Queue_Technician");
           while(it.hasNext()){
               Row qTech = (Row)it.next();
               // str starts null so the first id has no leading comma.
               if(str == null){
                   str = ((Long)qTech.get("TECHNICIANID")).toString();
               }
               else{
                   str = str+","+((Long)qTech.get("TECHNICIANID")).toString();
               }
            }
          // The result is keyed by technician id; setQNotifyList removes those keys from the full
          // list, so they have to be the same kind of key as in getAllTechnician.
          hash = AdminUtil.getInstance().getTechnicians(str);
          ServiceDeskUtil.getAsArrayList(hash,request,"queueTechs");
        }
       // hash stays an empty Hashtable when the group has no technicians, so then every technician
       // is offered.
       Hashtable allTech =  ServiceDeskUtil.getInstance().getAllTechnician(departmentID);     
       // Sets "allTechArrayList" to the department's technicians not already in the group.
       setQNotifyList(allTech,hash,request); 
       
       Long notifyAddReqEscID = null;
       Long notifyUnpickedReqEscID = null;
       
       // Present for groups created by saveQueue, since it writes both category rows.
       if(catgDO.containsTable("QueueEscalation")){
           
            // A set ESCALATETOID means the notification is on, and the form gets the checkbox
            // value "on".
            Row notifyAddReqRow = catgDO.getRow("QueueEscalation", new Criteria(new Column("QueueEscalation","CATEGORY"), "NOTIFY_REQ_ADD_IN_QUEUE",QueryConstants.EQUAL));
            notifyAddReqEscID = (Long) notifyAddReqRow.get("ESCALATETOID");
            // setNotifyReqAdd(null) clears any value left on the form from an earlier request.
            if(notifyAddReqEscID != null){
                f.setNotifyReqAdd("on");
            }else{
                f.setNotifyReqAdd(null);
            }
            Row notifyUnpickedReqRow = catgDO.getRow("QueueEscalation", new Criteria(new Column("QueueEscalation","CATEGORY"), "NOTIFY_UNPICK_REQ_IN_QUEUE",QueryConstants.EQUAL));
            notifyUnpickedReqEscID = (Long) notifyUnpickedReqRow.get("ESCALATETOID");
            if(notifyUnpickedReqEscID != null){
                  f.setNotifyUnpickedReq("on");
           }else{
                 f.setNotifyUnpickedReq(null);  
            }
            
            // The delays are cast to Integer, so a stored value of any other type makes this throw
            // and the edit fails.
            notifyUnpickedReqAfter = ((Integer) notifyUnpickedReqRow.get("ESCAFTERDAYS")).toString();
            notifyUnpickedReqHours = ((Integer) notifyUnpickedReqRow.get("ESCAFTERHOURS")).toString();
            notifyUnpickedReqMinutes =  ((Integer) notifyUnpickedReqRow.get("ESCAFTERMINUTES")).toString();
            f.setEscalateAfterMinutes(notifyUnpickedReqMinutes);
            f.setEscalateAfterHours(notifyUnpickedReqHours);
            f.setEscalateAfterDays(notifyUnpickedReqAfter);
       }
       
       // Recipient names come from the AaaUser rows already joined in catgDO, with no extra query.
       if(notifyUnpickedReqEscID != null && catgDO.containsTable("EscalateToN")){
           // Selecting by ESCALATETOID keeps the two categories' recipients apart, although they
           // share the EscalateToN table.
           Hashtable techHash = getNotifyUserNames(catgDO,notifyUnpickedReqEscID);
           if(techHash != null && techHash.size() > 0){
            // Names and ids are read from the same unchanged Hashtable, so both strings list the
            // recipients in the same order.
            notifyUnpickedReqTechList = getTechNamesAsString(techHash);
            notifyUnpickedReqToTechID = getTechIdsAsString(techHash);
            f.setNotifyUnpickedReqToTechID(notifyUnpickedReqToTechID);
            f.setNotifyUnpickedReqTechList(notifyUnpickedReqTechList);
           }
       }
       
       // The add notification's recipients are filled the same way as the unpicked ones.
       if(notifyAddReqEscID != null && catgDO.containsTable("EscalateToN")){
           Hashtable techHash = getNotifyUserNames(catgDO,notifyAddReqEscID);
           if(techHash != null && techHash.size() > 0){
            notifyAddReqTechList = getTechNamesAsString(techHash);
            notifyAddReqToTechID = getTechIdsAsString(techHash);
            f.setNotifyAddReqToTechID(notifyAddReqToTechID);
            f.setNotifyAddReqTechList(notifyAddReqTechList);
           }
       }
        
       /*************************** InComingEmail ID's ************************/
       Criteria group_Crit = new Criteria(Column.getColumn("Group_InComingEmail","QUEUEID"),qID,QueryConstants.EQUAL);
       // getQDetails does not join the incoming-email links, so they are read here with a separate
       // query.
       DataObject group_INCDO = ResourcesUtil.getInstance().getPersistenceRemote().get("Group_InComingEmail",group_Crit);
       // Stays empty when the group has no linked addresses.
       String groupEmailIDs = "";
       boolean isFirst = true;
       // Each link's address is fetched on its own, e.g. links to "a@x" and "b@x" give "a@x,b@x".
       Iterator it = group_INCDO.getRows("Group_InComingEmail");
       while(it.hasNext()){
           Row group_INEMailList = (Row)it.next();
           Long group_DeptEMailID = (Long)group_INEMailList.get("DEPARTMENTEMAILID");
           Criteria deptCrit  = new Criteria(Column.getColumn("Department_Email", "DEPARTMENTEMAILID"),group_DeptEMailID , QueryConstants.EQUAL);
           // One lookup per link by DEPARTMENTEMAILID, reading only the EMAIL column.
           String deptEMail = (String)DBUtilities.getInstance().getResultObject("Department_Email", deptCrit, "EMAIL");
           // isFirst adds commas only between entries, so the result has no leading or trailing
           // comma.
           if(!isFirst){
             groupEmailIDs = groupEmailIDs + ",";
           }
           isFirst=false;
           groupEmailIDs = groupEmailIDs + deptEMail;  
       }
       logger.log(Level.INFO, "Checking the group email values from setting part ::::::::: "+groupEmailIDs);
       Criteria group_ReplyCrit = new Criteria(Column.getColumn("Group_ReplyAddress","QUEUEID"),qID,QueryConstants.EQUAL);
       
       // Sender name and reply address come from two lookups on the same criteria.
       String groupSName = (String)DBUtilities.getInstance().getResultObject("Group_ReplyAddress", group_ReplyCrit, "SENDER_NAME");
       String groupReplyAdd1 = (String)DBUtilities.getInstance().getResultObject("Group_ReplyAddress", group_ReplyCrit, "REPLY_ADDRESS");  
       logger.log(Level.INFO, "Checking the group email values from setting part :::::groupSName:::: "+groupSName+" :::::::groupReplyAdd1:::::: "+groupReplyAdd1);
       // These three form fields are what the edit page shows for the group's mail settings.
       f.setGroupIncomingMailId(groupEmailIDs);
       f.setGroupSenderName(groupSName);
       f.setGroupReplyAddress(groupReplyAdd1);
       
        // Always "true" here; failures leave by exception instead.
        return value;
    }
    /**
     * Removes the selected ids from allTech and puts the rest on the request as
     * "allTechArrayList"; allTech is changed in place. Returns false after logging if anything
     * throws.
     */
    public boolean setQNotifyList(Hashtable allTech, Hashtable select,HttpServletRequest request)throws Exception{
        try{
            // A null or empty selection leaves allTech whole, so every technician is listed.
            if(select != null && select.size() > 0){
                Enumeration e = select.keys();
                while(e.hasMoreElements()){
                  Long userId = (Long)e.nextElement();
                  // Removing by key works only if both tables use the same key type for a user.
                  if(allTech.containsKey(userId)){
                      allTech.remove(userId);
                  }
                }   
            } 
            // Sets the attribute even when nothing was removed.
            ServiceDeskUtil.getAsArrayList(allTech,request,"allTechArrayList");
            return true;    
        }
        catch(Exception e){
            // The failure is logged and printed, and false is returned; setQInfoInForm ignores
            // this result.
            logger.log(Level.SEVERE, "Exception while setting the Available SupportReps ");
            e.printStackTrace();
            return false;
        }
    }
    private DataObject getQDetails(Long queueID) throws Exception{
        // Logs entry and exit with the id and the loaded DataObject.
        logger.entering("QueueDefAction", "getQDetails",queueID);
            
            // One query fetches the group with its technicians, both escalation rows, their
            // mediators, the recipients and the recipients' AaaUser rows.
            SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("QueueDefinition"));
            
            // LEFT_JOIN keeps the group row even when it has no technicians.
            Join join1 = new Join("QueueDefinition", "Queue_Technician",new String[] { "QUEUEID" },
                                  new String[] { "QUEUEID" }, Join.LEFT_JOIN);
            sqImpl.addJoin(join1);
            
            // LEFT_JOIN again, so a group without escalation rows is still found.
            Join join2 = new Join("QueueDefinition", "QueueEscalation",new String[] { "QUEUEID" },
                                  new String[] { "QUEUEID" }, Join.LEFT_JOIN);
            sqImpl.addJoin(join2);
            // Escalation rows with a null ESCALATETOID, meaning the notification is off, simply
            // have no mediator.
            Join join3 =  new Join("QueueEscalation", "EscalateToMediator",new String[] { "ESCALATETOID" },
                                   new String[] { "ESCALATETOID" }, Join.LEFT_JOIN);
            sqImpl.addJoin(join3);
            
            // Recipients hang off the mediator by the same ESCALATETOID.
            Join join4 =  new Join("EscalateToMediator", "EscalateToN",new String[] { "ESCALATETOID" },
                                   new String[] { "ESCALATETOID" }, Join.LEFT_JOIN);
            sqImpl.addJoin(join4);
            
            // EscalateToN.USERID joins AaaUser.USER_ID, which is how getNotifyUserNames finds
            // FIRST_NAME.
            Join join5 =  new Join("EscalateToN", "AaaUser",new String[] { "USERID" },
                                   new String[] { "USER_ID" }, Join.LEFT_JOIN);
            sqImpl.addJoin(join5);
            
            // Limited to the one group, so QueueDefinition yields at most one row.
            Criteria criteria = new Criteria(new Column("QueueDefinition", "QUEUEID"), queueID, QueryConstants.EQUAL);
            sqImpl.setCriteria(criteria);
            // A column named "*" with no table selects every column of every joined table.
            sqImpl.addSelectColumn(new Column(null, "*"));
            // The result is a DataObject grouped by table, which callers read with containsTable,
            // getRow and getRows.
            DataObject catgDO = (DataObject) ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);
            // An empty result throws with the ER_NO_DATA_EXISTS code, which updateQueue catches as
            // ServiceDeskException and editQueue as a generic exception.
            if (catgDO.isEmpty()) {
              ServiceDeskException sde = new ServiceDeskException("Queue does not exist.");
              sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
              throw sde;
            }
            logger.exiting("QueueDefAction", "getQDetails", catgDO);
            return catgDO;
    }
    /**
     * Maps each recipient's user id to the FIRST_NAME stored in AaaUser, for one ESCALATETOID,
     * reading only the given DataObject. Returns an empty Hashtable when there are no recipients.
     */
    public Hashtable getNotifyUserNames(DataObject catgDO, Long escalateToID) throws Exception{
       Hashtable hash = new Hashtable();
       // Filters by ESCALATETOID because catgDO holds the recipients of both notification
       // categories.
       Iterator it = catgDO.getRows("EscalateToN", new Criteria(new Column("EscalateToN","ESCALATETOID"),escalateToID,QueryConstants.EQUAL) );
       while(it.hasNext()){
             Row techList = (Row)it.next();
             Long userID = (Long) techList.get("USERID");
             // Reads the name from the joined AaaUser row with the matching USER_ID.
             String username = (String)catgDO.getValue("AaaUser", "FIRST_NAME",new Criteria(new Column("AaaUser","USER_ID"),userID,QueryConstants.EQUAL));
             // Hashtable rejects null values, so a user with no matching AaaUser row or a null
             // FIRST_NAME makes this throw NullPointerException.
             hash.put(userID, username);
       }
       
       
       // Duplicate user ids collapse into one entry, since they share a key.
       return hash;
    }
    
    /**
     * Joins the Hashtable's values into a comma list with each name in double quotes, e.g.
     * "\"Ann\",\"Bo\"". Returns null for an empty table.
     */
    private String getTechNamesAsString(Hashtable techHash){
        // Stays null for an empty table; setQInfoInForm only calls this when the table has
        // entries.
        String technames = null;
        // Enumerates keys rather than values so the order matches getTechIdsAsString on the same
        // table.
        if(!techHash.isEmpty()){
            Enumeration enum1 = techHash.keys();
            while(enum1.hasMoreElements()){
             Object id = enum1.nextElement();
             String username = (String)techHash.get(id);
             if(technames == null){
                 // The first name has no leading comma; each later one is added after a comma.
                 technames = "\""+username+"\"";
             }
              else{
                 technames = technames +","+"\""+username+"\"";
              }
            }
        }
        return technames;
    }
    /**
     * Joins the Hashtable's Long keys into a comma list such as "4,9", in the same order as
     * getTechNamesAsString. Returns null for an empty table.
     */
    private String getTechIdsAsString(Hashtable techHash){
         // Stays null for an empty table, the same contract as getTechNamesAsString.
         String ids = null;
         if(!techHash.isEmpty()){
             Enumeration enum1 = techHash.keys();
             while(enum1.hasMoreElements()){
             // The cast requires Long keys, as getNotifyUserNames produces them.
             Long id = (Long)enum1.nextElement();
             String techID = id.toString();
             if(ids == null){
                 ids = techID;
             }
             else{
               ids = ids +","+techID;
             }
            }
         }  
         return ids;
     }
}
