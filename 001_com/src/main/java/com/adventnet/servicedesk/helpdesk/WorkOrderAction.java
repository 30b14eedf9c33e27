package com.adventnet.servicedesk.helpdesk;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ResultObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.api.APIUtil;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.customer.util.CustomersUtil;
import com.adventnet.servicedesk.customer.util.UserUtil;
import com.adventnet.servicedesk.helpdesk.sla.util.SLAEscalation;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.helpdesk.util.WorkOrderArchiveUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.supportcenter.activity.util.ActivityUtil;
import com.calvodex.supportcenter.tools.util.WOAssessmentUtil;
import com.calvodex.supportcenter.workorder.util.ConversationUtil;

import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

public final class WorkOrderAction extends CommonAction
{	
    private WorkOrderUtil woUtil=null;
    private static WorkOrderAction workOrderAction = null;
    private static Logger logger = Logger.getLogger(WorkOrderAction.class.getName());

    public static synchronized WorkOrderAction getInstance() throws Exception{
        if (workOrderAction == null) {
            workOrderAction = new WorkOrderAction();
        }
        return workOrderAction;
    }
    
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        try{
        super.execute(mapping, form, request, response);
        }catch(Exception e){
            e.printStackTrace();
        }
        woUtil= WorkOrderUtil.getInstance();
        logger.log(Level.INFO," Inside WorkOrderAction ........... ");
        WorkOrderForm f=(WorkOrderForm)form;
        request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.requests")); 
        request.setAttribute("searchModule","Request");
        final ServiceDeskUtil serviceDeskUtil = ServiceDeskUtil.getInstance();
        Long woIDFromHttpRequest = serviceDeskUtil.getWOIDFromHttpRequest(request);
        Long departmentID=serviceDeskUtil.getWODepartmentId(woIDFromHttpRequest, request);
        String mode = request.getParameter("woMode");
        final String fromActivity = request.getParameter("showTab");
        logger.log(Level.INFO,"mode is "+mode);
        request.setAttribute("WOMODE", mode);
        Long userID=serviceDeskUtil.getLoggedInUserID(request);
        HttpSession session = request.getSession(); 
        String usertype = (String)session.getAttribute("userType");
        
        final String contactOrder = serviceDeskUtil.getGlobalConfigValue("AddRequestForm", "RequestFormView");
        request.setAttribute("ContactOrder", contactOrder);

        if(mode!=null && "viewWO".equals(mode)){
                final String isConvMigra_Completed = serviceDeskUtil.getGlobalConfigValue("CONVERSATION_MIGRATION", "IS_CONVERSATION_MIGRATION_COMPLETED");
                final String workID=request.getParameter("woID");
                if(isConvMigra_Completed != null && "FALSE".equals(isConvMigra_Completed)){
                    ConversationUtil.getInstance().executeConversationMigration(new Long(workID));
                }
        }
        
        if(mode != null && "archiveRequest".equals(mode))
        { 
            
          Long[] selectedReqIDs= null; 
          final String isBulk = request.getParameter("isBulk");
          final String from = request.getParameter("from");
               String message = "";
               boolean isArchievedError=true;
          if("true".equals(isBulk)){
                  HttpSession httpSession = request.getSession();
                  SelectQuery sq=(SelectQuery) httpSession.getAttribute("WORKORDER_COUNT_QUERY");
                  if(sq != null){
                        
                      
                        Column rCount=new Column("wo","WORKORDERID");
                        int i;
                         List selectColumns = sq.getSelectColumns();
                         int selectColumnsSize = selectColumns.size();
                         for( i=selectColumnsSize-1;i>=0; i--){
                              sq.removeSelectColumn(i);
                         }
                         
                         List sortColumns = sq.getSortColumns();
                         int sortColumnsSize = sortColumns.size();
                         for(i=sortColumnsSize-1;i>=0;i--){
                              sq.removeSortColumn(i);
                         }
                         
                         List groupByColumns = sq.getGroupByColumns();
                         int groupByColumnsSize = groupByColumns.size();
                         for(i=groupByColumnsSize-1;i>=0;i--){
                              sq.removeGroupByColumn(i);
                         }
                         
                          sq.addSelectColumn(rCount);
                          sq.setRange(new Range(1,0));

                          String query=RelationalAPI.getInstance().getSelectSQL(sq);
                          serviceDeskUtil.clearFromLocalCache("WORKORDER_COUNT_QUERY",request);
                          selectedReqIDs=WorkOrderUtil.getInstance().getAllIdsStringArray(query);

                  } 
                 message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.arc.shedule.message");
                 new ReqArchiveThread(selectedReqIDs, departmentID, userID,request);
                 ServiceDeskUtil.addInfoMessage(request, message);
          } else {
                String woIDs = request.getParameter("woIDs");
                 final String[] stringSelReqIDs = woIDs.split(",");
                 final int stringSelReqIDsLen = stringSelReqIDs.length;
                 final Long[] selReqIds=new Long[stringSelReqIDsLen];
                 for(int i=0;i<stringSelReqIDsLen;i++){
                   selReqIds[i]=Long.valueOf(stringSelReqIDs[i]);
                 }
                 departmentID =serviceDeskUtil.getWODepartmentId(selReqIds[0], request);
                 serviceDeskUtil.requestDepartmentSession(request, departmentID);
                 final Long[] closedReqIDs= WorkOrderArchiveUtil.getInstance().checkForClosedReqs(selReqIds);
                 message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.arc.noclosedreq.message");
                 if(closedReqIDs != null && closedReqIDs.length > 0){
                      WorkOrderArchiveUtil.getInstance().archiveAndRemoveActualData(closedReqIDs, departmentID, userID, request);
                      message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.arc.success.message"); 
                      isArchievedError=false;
                 }
                 ServiceDeskUtil.addInfoMessage(request, message);
          }
          if("viewPage".equals(from))
            {
	         JSONObject json = new JSONObject();
               if(isArchievedError){
                  json.put("error",true);
                  json.put("message",message);
               }
               response.setContentType("application/json");
               final PrintWriter out = response.getWriter();
               out.print(json);
               out.close();
               return mapping.findForward(null);

            }
                response.setContentType("text/plain");
                final PrintWriter out  = response.getWriter();
                out.print(message);
                out.close();
                return mapping.findForward(null);
        }	

        if("getWorkOrderDescription".equals(mode)){
            String woID = request.getParameter("woID");
            String woDescription = WorkOrderUtil.getInstance().getWorkOrderDescription(new Long(woID));
            response.setContentType("text/html");
            final PrintWriter out=response.getWriter();
            out.print(woDescription);
            out.close();
            return mapping.findForward(null);
        }
        
        final String approvalAction =request.getParameter("approvalAction");
        final String action = request.getParameter("action");
        if(mode!=null && mode.equals("viewWOTasks")){
            final String tag_woID=request.getParameter("woID");
            try{
                if(tag_woID!=null){
                    Long woID=new Long(tag_woID);
                    Hashtable hashForActTask = new Hashtable();
                    Hashtable hashForActEvent =new Hashtable();                                                          
                    LinkedHashMap linkedHashMap=ActivityUtil.getInstance().getActivityViewModel(request, woID, departmentID, "Tasks", "Request");
                   hashForActTask.put(woID,linkedHashMap);
                   if(!linkedHashMap.isEmpty()){
                    request.setAttribute("TaskListView",hashForActTask);
                   } 
                    linkedHashMap=ActivityUtil.getInstance().getActivityViewModel(request, woID, departmentID, "Events", "Request");
                    hashForActEvent.put(woID,linkedHashMap);               
                    if(!linkedHashMap.isEmpty()){
                        request.setAttribute("EventListView",hashForActEvent);
                     }
                }  
                }                        
            catch(Exception e){
                logger.log(Level.INFO, " Exception while trying to get the Activity details  for Request view form.{0}", e);
            }
            return mapping.findForward("tasksNEvents");
        }
        	
        if("assessWO".equals(mode)){
            WOAssessmentUtil woAssessUtil = WOAssessmentUtil.getInstance();
            JSONObject assessObj = woAssessUtil.getAllValueAsJsonObject(request);
            request.setAttribute("assessDetails", assessObj);
            return mapping.findForward("assessmentView");
        }
        
        if(mode!=null && mode.equals("printTimeEntry")){
            final String woID=request.getParameter("woID");
            final CVTableModelImpl cm = (CVTableModelImpl) SelectQueryUtil.getInstance().getRequestCostCVModel(woID);
            final String descr = "$TimeEntry";
            String timeEntry = NotificationStringParser.getInstance().replaceTimeEntry(descr,cm,request);
            Criteria woSubCrit = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),woID,QueryConstants.EQUAL);
            String woTitle = (String)DBUtilities.getInstance().getResultObject("WorkOrder",woSubCrit,"TITLE");
            request.setAttribute("woTitle",woTitle);
            request.setAttribute("timeSheetPrintDetails",timeEntry);
            return mapping.findForward("timeEntryDetails");
        }
        
        if(mode!=null && mode.equals("viewTimeEntryDetails")){
            String woID = request.getParameter("woID");
            final Criteria techCrit =  new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"),woID,QueryConstants.EQUAL);
            Long technicianID = (Long) DBUtilities.getInstance().getResultObject("WorkOrderStates", techCrit, "OWNERID");
            if(technicianID != null){
                request.setAttribute("technicianID",technicianID);
            } else {
                request.setAttribute("technicianID","0");
            }
            CVTableModelImpl cm = (CVTableModelImpl) SelectQueryUtil.getInstance().getRequestCostCVModel(woID);
            request.removeAttribute("model");
            request.setAttribute("costCVModel",cm);
            return mapping.findForward("timeEntryDetails");
        }
        
        if(mode!=null && mode.equals("jobSheetPrintWO")){
            String descr ="";
            if(departmentID != null ) {
                Object obj = null;
                Long accID = null;
                String jobSheetId = request.getParameter("jId");
                descr = serviceDeskUtil.getJobSheetDescription(departmentID, request, jobSheetId);
                final SelectQuery orgsql = NotificationFactory.getInstance().getSelectQuery("Organization", null, null);
                final DataObject ogrdObject = ResourcesUtil.getInstance().getPersistenceRemote().get(orgsql);
                descr = NotificationStringParser.getInstance().replaceOrgDetails(ogrdObject, descr);
                List notesList=WorkOrderUtil.getInstance().getNotesForWorkorder(woIDFromHttpRequest, true, request);
                descr=NotificationStringParser.getInstance().replaceNotes(descr, notesList,request);
                CVTableModelImpl cm = (CVTableModelImpl) SelectQueryUtil.getInstance().getRequestCostCVModel(woIDFromHttpRequest.toString());
                descr = NotificationStringParser.getInstance().replaceTimeEntry(descr,cm,request);
                final SelectQuery sql= NotificationFactory.getInstance().getSelectQuery("JobSheet",woIDFromHttpRequest.toString(),departmentID);
                final DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
                if(!dObject.isEmpty() && dObject.containsTable("WorkOrder_Product") && dObject.containsTable("WorkOrder_Account")) {
					Row r = dObject.getFirstRow("WorkOrder_Account");
					if(r != null){
						accID = (Long)r.get("ACCOUNTID");
					}
					Row proRow = dObject.getFirstRow("WorkOrder_Product");
					if(proRow!=null){
                        obj = proRow.get("PRODUCT_ID");
					}
                    if(accID != null && obj != null){
                        final SelectQuery proSql = NotificationFactory.getInstance().getSelectQuery("Product",obj,accID);
                        final DataObject proDObject = ResourcesUtil.getInstance().getPersistenceRemote().get(proSql);
                        descr = NotificationStringParser.getInstance().replaceProFields(proDObject,descr,request);
                    }
                }
                if(!dObject.isEmpty() && dObject.containsTable("WorkOrder")) {
                    Object reqID=null;
                    Long depID=null;
                    final Row workorderRow = dObject.getFirstRow("WorkOrder");
                    if(workorderRow != null){
                        depID = (Long)workorderRow.get("DEPARTMENTID");
                        reqID = workorderRow.get("REQUESTERID");
                    }
                    if(depID != null && reqID != null){
                        final SelectQuery Contactsql= NotificationFactory.getInstance().getSelectQuery("ContactAddFields",reqID,depID);
                        final DataObject conAddFieldsDObject = ResourcesUtil.getInstance().getPersistenceRemote().get(Contactsql);
                        descr = NotificationStringParser.getInstance().replaceContactAddfields(conAddFieldsDObject,descr,request);
                    }
                }
            
                descr = NotificationStringParser.getInstance().getNotificationString(dObject, descr);	
            }
            request.setAttribute("PrintPreview",descr);
            
            return mapping.findForward("printPreviewPage");
        }
        if("loadConversations".equals(mode)){
            final String woId = request.getParameter("woId");
            final String sysreplies = request.getParameter("sysreplies");
            final String isWoPrint = request.getParameter("isWoPrint");
            final String loadconv = request.getParameter("loadconv");
            boolean reqReplies = false;
            boolean removeSystemReplies = true;
            boolean hasNotes = true;
            TreeMap converDetails = new TreeMap(new AlphabeticSortImpl());
            if("Requester".equals(request.getSession().getAttribute("userType"))){
                reqReplies = true;
            }
            
            if("true".equals(sysreplies)){
                removeSystemReplies = false;
            }
            if("allnotes".equals(loadconv)){
                converDetails = woUtil.getNotesForWorkorder(converDetails,new Long( woId),   request );
            }
            
            else{
                HashMap config_vals = new HashMap();
                config_vals.put("req_convs", reqReplies);
                config_vals.put("sys_convs", removeSystemReplies);
                config_vals.put("notes_convs", hasNotes);
                converDetails = woUtil.getAllConversations(new Long(woId),config_vals,request);
                              
            }
            if(converDetails.size()>0){
                request.setAttribute("CONDETAILS",converDetails);
            }
            request.setAttribute("isWoPrint", isWoPrint);
            request.setAttribute("sysreplies", sysreplies);
            request.setAttribute("displayAll", "true");
            request.setAttribute("woID", new Long(woId));
            return mapping.findForward("loadConversations");
        }
        if("deleteNotes".equals(mode) && "Technician".equals(request.getSession().getAttribute("userType"))){
            String msg = "false";
            final String woId = request.getParameter("woId");
            final String notesId = request.getParameter("notesId");
            WorkOrderUtil.getInstance().deleteNote(new Long(notesId),new Long(woId),request);
            msg = "true";
            response.setContentType("text/plain");
            final PrintWriter out  = response.getWriter();
            out.print(msg);
            out.close();
            return mapping.findForward(null);
            
        }
        if("updateNotes".equals(mode))
        {
            String msg = "false";
            final String jsonString = request.getParameter("items");
            JSONObject json = new JSONObject(jsonString);
            HashMap detailsMap = new HashMap();
            if(json.has("woId")){
                detailsMap.put("woID", new Long(json.getString("woId")));
            }
            if(json.has("notesId")){
                detailsMap.put("notesId", new Long(json.getString("notesId")));
            }
            if(json.has("isPublic")){
                detailsMap.put("isPublic", json.getString("isPublic"));
            }
            if(json.has("notifyTech") && "true".equals(json.getString("notifyTech"))){
                detailsMap.put("notifyTech", "on");
            }
            if(json.has("notesText")){
                detailsMap.put("notesText", serviceDeskUtil.checkJSONStr( json.getString("notesText")));
            }
            if(json.has("NotifyList")){
                detailsMap.put("NotifyList", json.getString("NotifyList"));
            }
             detailsMap.put("userID", (Long)request.getSession().getAttribute("userID"));
            WorkOrderUtil.getInstance().updateNote(detailsMap);
             msg = "true";
            response.setContentType("text/plain");
            final PrintWriter out  = response.getWriter();
             out.print(msg);
             out.close();
            return mapping.findForward(null);
        } 
        if(approvalAction!=null){
            String msg="failure";
            final String contactID = request.getParameter("contactId");
            if("approve".equals(approvalAction)){
                final boolean result = UserUtil.getInstance().UpdateToApprove(new Long(contactID), departmentID);
                if(result){
                    msg = "success"; 
                }
                woUtil.sendAcknowledgeForContactRequest(new Long(contactID));
            }
           if("approveAndLogin".equals(approvalAction)){
                final boolean result = UserUtil.getInstance().UpdateToApprove(new Long(contactID), departmentID);
                if(result){ 
                    UserUtil.getInstance().setAccountInfo(new Long(contactID),departmentID);
                    msg = "success";
                }
                woUtil.sendAcknowledgeForContactRequest(new Long(contactID));
           } 
            response.setContentType("text/plain");
            final PrintWriter out  = response.getWriter();
            out.print(msg);
            out.close();
            return mapping.findForward(null);
        }
      
        if(action != null && action.equals("Change_Account")){
        	String msg = "failure";
        	try{
	        	String accName = null;
                String subAccName = request.getParameter("subAccName");
				String str [] =request.getQueryString().split("&");
				for(int i=0;i<str.length;i++){
					if(str[i].startsWith("accountName")){
						accName = URLDecoder.decode(str[i].split("=")[1],"UTF-8");
					}
					 subAccName = request.getParameter("subAccName");
					 if ( subAccName != null &&  !subAccName.equals("") &&  str[i].startsWith("subAccName")){
							subAccName = URLDecoder.decode(str[i].split("=")[1],"UTF-8");
					}
				}
				if(accName!=null && !"".equals(accName.trim())){
					accName = accName.trim();
     			    Long custID = null;
					Long accID = serviceDeskUtil.getOrganizationID(accName);
					 Long subAccID=null;
					if ( subAccName !=  null && !"".equals( subAccName.trim())){
						 subAccName =  subAccName.trim();
						subAccID = serviceDeskUtil.getOrganizationID(subAccName);
					}

					if (subAccID != null){
						custID = subAccID; 
					}
					else {
						custID = accID;   
					}   

					
                    if (custID != null)
                    {
                        try{
                                CustomersUtil.getInstance().importAccountAndSubAccount(custID,departmentID);
                        }
                        catch (final Exception deptacc)
                        {
                            logger.log(Level.SEVERE,"Exception Occured while importing the existing Account and assosiated subaccounts to the department");
                            deptacc.printStackTrace();
                        }
                    }
                    
					if(accID == null){
						accID = serviceDeskUtil.addAccountForDomain(accName, departmentID);
					} 
                    

					WorkOrderUtil.getInstance().changeWorkOrderAccount(woIDFromHttpRequest, departmentID, accID,subAccID,request);
	                msg = "success";
	            }
        	}
        	catch(Exception e){
        		logger.log(Level.SEVERE, "Exception while changing the account for the request: "+e);
        	}
            response.setCharacterEncoding("UTF-8");
	        response.setContentType("text/plain");
	        final PrintWriter out  = response.getWriter();
	        out.print(msg);
	        out.close();
	        return mapping.findForward(null);
        }
        if(action != null && action.equals("updateRequestsForContact")){
            final String userId = request.getParameter("userID");

            String value = "false";
            try
            {
               WorkOrderUtil.getInstance().updateWOAccountForUser(new Long(userId),departmentID);

                value = "true";
            } 
            catch(Exception e){
                logger.log(Level.SEVERE, "Exception while fetching all contact's Names to suggest : "+e);
            }
            
            response.setCharacterEncoding("UTF-8");
	        response.setContentType("text/plain");
	        final PrintWriter out  = response.getWriter();
	        out.print(value);
	        out.close();
            return mapping.findForward(null);
        }
        if("addTag".equals(action)){
            Long woId = woIDFromHttpRequest;
            String tagName = null;
            final String[] tagEN = request.getQueryString().split("&");
            for(int count = 0 ; count < tagEN.length ; count++){
                if(tagEN[count].startsWith("tagName")){
                    tagName = URLDecoder.decode(tagEN[count].split("=")[1],"UTF-8");
                }
            }
            addTagForWorkOrder(woId,tagName,departmentID,request);
            setWorkOrderTags(woId,request);
            final Hashtable workorderTags = (Hashtable)request.getAttribute("workorderTags");
            final String isTagExits = (String)request.getAttribute("tagExists");
            if (isTagExits == null) {
                final int woTagSize = workorderTags.size();
                if(woTagSize>0 && woTagSize<=1) {
                    DBUtilities.getInstance().updateColumnStatus("WorkOrder", "HAS_TAGS", Boolean.TRUE, new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL));
                }
                addTagHistory(woId, userID, "CREATE", tagName);
            WorkOrderUtil.getInstance().updateLastUpdatedTime(woId, new Long(System.currentTimeMillis()));
            serviceDeskUtil.enterIndexDetails("WorkOrder", "Request", "Update", woId, departmentID);
            }
            return mapping.findForward("workorderTags");
        }
        if("deleteTagName".equals(action)){
            Long woId = woIDFromHttpRequest;
            String tagID=request.getParameter("tagID");
            final String woID=request.getParameter("woID");
            final String tagName = request.getParameter("tagName");
            if(tagID!=null){
                Criteria tagdeleteCrit1 =new Criteria(Column.getColumn("WorkOrder_Tags", "WORKORDERID"),new Long(woID),QueryConstants.EQUAL);
                Criteria tagdeleteCrit2 =new Criteria(Column.getColumn("WorkOrder_Tags", "TAGID"),new Long(tagID),QueryConstants.EQUAL);
                Criteria tagdeleteCrit=tagdeleteCrit1.and(tagdeleteCrit2);
                DBUtilities.getInstance().deleteRecord(tagdeleteCrit);
            }
            setWorkOrderTags(woId,request);
            final Hashtable workorderTags = (Hashtable)request.getAttribute("workorderTags");
            if(workorderTags.size() < 1) {
                DBUtilities.getInstance().updateColumnStatus("WorkOrder", "HAS_TAGS", Boolean.FALSE, new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL));
            }
            addTagHistory(woId, userID, "DELETE", tagName);
            WorkOrderUtil.getInstance().updateLastUpdatedTime(woId, new Long(System.currentTimeMillis()));
            serviceDeskUtil.enterIndexDetails("WorkOrder", "Request", "Update", woId, departmentID);
            return mapping.findForward("workorderTags");
        }
        if("addNote".equals(action)){
            final String woId = request.getParameter("woId");
            final String jsonString = request.getParameter("items");
            JSONObject noteObj = new JSONObject(jsonString);
            final String notesText = (String) noteObj.get("NOTES");
            String notifyTechnician = "off";
            String isPublic = null;
            String notifyTechList = null;
            final String value = "success";
            if(noteObj.has("ISPUBLIC")){
                isPublic = "yes";
            }
            else if("Requester".equals(usertype))
            {isPublic = "yes";}
            
            if(noteObj.has("ISNOTIFY")){
                notifyTechnician = "on";
            }
            if(noteObj.has("NOTIFY_LIST")){
                notifyTechList = (String)noteObj.get("NOTIFY_LIST");
            }
            if("".equals(notifyTechList)){
                notifyTechnician = "off";
            }
            logger.log(Level.FINE, "notifyTechList:::::::::"+notifyTechList);
            logger.log(Level.FINE, "notifyTechnician:::::::"+notifyTechnician);
            WorkOrderUtil.getInstance().addNotes(new Long(woId),notesText,userID,isPublic,notifyTechnician,"technician",notifyTechList);
            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/plain");
            final PrintWriter out  = response.getWriter();
            out.print(value);
            out.close();
            return mapping.findForward(null);
        }
         if("assignLabel".equals(action) || "removeLabel".equals(action) ){
            String value = "true";
            try{
                String       items=request.getParameter( "items");
                final JSONObject json       =   new JSONObject(items);
                json.put("userID",userID);
                json.put("departmentID",  departmentID);
               if ("assignLabel".equals(action)){
                    WorkOrderUtil.getInstance().assignLabel(json);
               } else {
                    WorkOrderUtil.getInstance().removeLabel(json);               
               } 
            }catch(Exception e){
                e.printStackTrace();
                value =  "false##scp##"+e.getMessage();
            }
            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/plain");
            final PrintWriter out  = response.getWriter();
            out.print(value);
             out.close();
            return mapping.findForward(null);
        }


         String fromModule = (String)f.getFromModule();	 
         if("quickCreate".equals(mode)){
             if(!(request.getSession().getAttribute("userType").equals("Technician") && SDAuthorizationUtil.getInstance().isUserPermitted(request, "CreateRequests"))){
                 return mapping.findForward("woListView");

             }
             request.setAttribute("quickCreate","quickCreate");
             return mapping.findForward("logrequest");
         }

        	String searchContact = request.getParameter("searchContact");
    		if(searchContact != null && "searchContact".equals(searchContact))
    		{
    			setViews(request);
    			return mapping.findForward("searchContact");
    		}
            DataObject reqTempDO =serviceDeskUtil.getRequestTemplateDO(departmentID);


         String reqTemplate = f.getReqTemplate();
         String reqtemplate = request.getParameter("reqTemplate");
         String isContactForm = "false";
         if(request.getSession().getAttribute("userType").equals("Requester"))
         {
             isContactForm = "true";
         }
         final String reqtemplateId = getRequestTemplateID(reqtemplate,mode,request,usertype,departmentID,reqTempDO);
         if (reqTemplate != null && !"".equals(reqTemplate.trim()))
         {
             reqtemplate = reqTemplate;
         }
         else
         {
             reqtemplate = reqtemplateId;
         }
         logger.log(Level.INFO,"reqTemplate : "+reqtemplate);
         if(reqtemplate != null){
             String templateName = (String) reqTempDO.getValue("RequestTemplate_List","TEMPLATENAME",new Criteria(Column.getColumn("RequestTemplate_List","TEMPLATEID"),reqtemplate,QueryConstants.EQUAL));
             logger.log(Level.INFO,"templateName : "+templateName);  
             request.setAttribute("reqtemplateName",templateName);
             f.setReqTemplate(reqtemplate);
         }
         final String frmmod=request.getParameter("module");  
        if (frmmod!=null && frmmod.equals("quickEdit")) {
            request.setAttribute("quickEdit", true);
        }
        final String suggestSolution = request.getParameter("suggestSolution");        

        if(suggestSolution != null && "suggestSolution".equals(suggestSolution))
        {  
        	String search = null; 
			String str [] =request.getQueryString().split("&");
			for(int i=0;i<str.length;i++){
				if(str[i].startsWith("search")){
					search = URLDecoder.decode(str[i].split("=")[1],"UTF-8");
				}
			}
			logger.log(Level.INFO," Search before"+search);
			String value = "false";
            ArrayList solIDs = SolutionUtil.getInstance().getSearchSolutionIDs(search, departmentID,request);
            if(solIDs !=null && solIDs.size() > 0)
            {
            	value = serviceDeskUtil.getSuggestedSolutions(solIDs,request);
            }
            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/plain");
            final PrintWriter out  = response.getWriter();
            out.print(value);
            out.close();
            return mapping.findForward(null);
        }
        
        // leaving this statement falls through to the authorization check below
        operations:
        try
	{
	    if("updateFollowers".equals(mode))
           {
                final String workId = request.getParameter("id");
           	Long workOrderId = new Long(workId);
                Long crtById = serviceDeskUtil.getLoggedInUserID(request);
                String output = "success";
                try{
                   	String jsonString = request.getParameter("items");
			        JSONObject json =  new JSONObject(jsonString);
                    String followers =json.getString("followersList");
                    String followersNames =  json.getString("followersNames");
                    addFollowersHistory(workOrderId,crtById,followersNames);                
                    WorkOrderUtil.getInstance().updateFollowersList(workOrderId,followers,crtById,"WorkOrder_CCList");
                    WorkOrderUtil.getInstance().updateLastUpdatedTime(workOrderId,new Long(System.currentTimeMillis()));
                    serviceDeskUtil.getFollowersList(new Long(workId), null, null, request,"WorkOrder_CCList");
                    JSONArray followersArray = (JSONArray)request.getAttribute("FOLLOWERS_LIST_ARRAY");
                    output = followersArray.toString();
           	} catch(Exception e){
                    e.printStackTrace();
                    output = "failure";
                }
                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                final PrintWriter out = response.getWriter();
                out.print(output);
                out.close();
                return mapping.findForward(null);
            }
           if("delFollower".equals(mode)){
                final String workId = request.getParameter("id");
                Long workOrderId = new Long(workId);
                String output = "";
                try {
                    String jsonString = request.getParameter("items");
                    JSONObject json =  new JSONObject(jsonString);
                    WorkOrderUtil.getInstance().deleteFollower(workOrderId,json);
                    WorkOrderUtil.getInstance().addDelFollowerHistory(workOrderId,userID,json);
                    serviceDeskUtil.getFollowersList(new Long(workId), null, null, request,"WorkOrder_CCList");
                    JSONArray followersArray = (JSONArray)request.getAttribute("FOLLOWERS_LIST_ARRAY");
                    output = followersArray.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                    output = "failure";
                }
                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                final PrintWriter out = response.getWriter();
                out.print(output);
                out.close();
                return mapping.findForward(null);
            }

            // the view modes do not need the lookup lists below
            if(!"viewWO".equals(mode) && !"viewWOResolution".equals(mode) && !"viewWOHistory".equals(mode) && !"viewWOApproval".equals(mode))
            {
                woUtil.setFields(request); 
                if(usertype.equals("Requester")){
                    ServiceDeskUtil.getAsArrayList(woUtil.templateDefinitionStr(departmentID), request,"templateArrayList");
                }
                else
                {
                     ServiceDeskUtil.getAsArrayList(woUtil.templateDefinition(departmentID), request,"templateArrayList");
                }
                
                ServiceDeskUtil.getAsArrayList(woUtil.levelDefinition(departmentID,null), request,"levelArrayList");   	
                ServiceDeskUtil.getAsArrayList(woUtil.statusDefinition(request,departmentID,null), request,"statusArrayList"); 
                ServiceDeskUtil.getAsArrayList(woUtil.modeDefinition(departmentID,null), request,"modeArrayList");
                request.setAttribute("categoryArrayList", woUtil.getCategoryAsList(departmentID,null));
                request.setAttribute("categoryNameList", woUtil.categoryDefinition(departmentID));
                ServiceDeskUtil.getAsArrayListFromHashMap(SDUtil.getCategoryMap(departmentID),request,"CategoryList");
                ServiceDeskUtil.getAsArrayList(woUtil.priorityDefinition(departmentID,null), request,"priorityArrayList");
                
            }
		
	    Vector udfVector=null;
        
        if(mode != null && mode.equals("editWO"))
           {
        	String woID=request.getParameter("woID");
        	f.setUpdateWO(null);
  		logger.log(Level.FINE,"f.getUpdateWO() : "+f.getUpdateWO());
        udfVector=serviceDeskUtil.getUDFWithValues("WorkOrder_Fields",woID,departmentID);
           }
        else
           {		
        	udfVector=serviceDeskUtil.getUserDefinedFields("WorkOrder_Fields",departmentID);
           }

        if(udfVector!=null && udfVector.size()>0)
           {		
        	request.setAttribute("UDFProp",udfVector);
           }
	 
	    String reopen = request.getParameter("reopen");
            logger.log(Level.INFO, "reopen reopen reopen reopen reopen reopen reopen reopen reopen "+reopen);
            if(reopen != null && "openRequest".equals(reopen))
            {
                final String woID=request.getParameter("woID");
                final String comments = request.getParameter("reOpenComment");
                logger.log(Level.INFO,"woID : "+woID+" comments : "+comments);
                final String proto = serviceDeskUtil.getScheme();
                WorkOrderUtil.getInstance().openRequest(woID,userID,proto,comments);
                
            }

            final String logreq = request.getParameter("logRequest");
            
        final String logQuickreq = request.getParameter("logQuickreq");
        logger.log(Level.INFO, " f.getAddWO() : "+f.getAddWO()+" f.getQuickReq() : "+f.getQuickReq());
            String quickReq = f.getQuickReq();
        if(quickReq != null && quickReq.equals("") ){
            request.setAttribute("fromQuickCreate","fromQuickCreate");
        }
        if(f.getAddWO() == null && (quickReq == null || quickReq.equals("") || quickReq.equals("null")))
            {
            if(f.getUpdateWO()!=null)
                   {		
                logger.log(Level.INFO," Update Request ");
                final String woID = (String)f.getWorkOrderID();
                Long workOrderId = new Long(woID);
                departmentID=serviceDeskUtil.getWODepartmentId(workOrderId, request);
                logger.log(Level.INFO," woID "+woID);
                final String reqName = (String)f.getReqName();
                String reqID = (String)f.getReqID();
                
                String followersList = f.getAutoCCList();

                 if(reqtemplate!=null){   
                        f.setReqTemplate(reqtemplate);
                    }
		 Long crtById = serviceDeskUtil.getLoggedInUserID(request);
                WorkOrderUtil.getInstance().updateFollowersList(workOrderId,followersList,crtById,"WorkOrder_CCList");    
                Long requesterID =null;

                if(reqID != null){
                	
                    reqID = reqID.trim();
                    if(reqID.equals("")){
                        reqID = null;
                    }else{
                        requesterID = new Long(reqID);
                    }
                }

                final String email = f.getEmail();
                final String screenName = f.getTwitterId();
                final String mobile = f.getMobile();
                final String contactNumber = f.getContactNumber();
                final String customerName = f.getCustomerName();
                f.getProdId();
                logger.log(Level.INFO," email = "+email+" mobile = "+mobile+ " contactNumber = "+contactNumber+" customerName = "+customerName);
                final Criteria reqchcrit=new Criteria(Column.getColumn("RequestCharges","WORKORDERID"),woID,QueryConstants.EQUAL);
                final Long reqchcpresent=(Long)DBUtilities.getInstance().getResultObject("RequestCharges",reqchcrit,"REQUESTCHARGEID");
                if(reqchcpresent==null)
                {
                  request.setAttribute("timeEntryAbsent","timeEntryAbsent");
                }
                final String usertypename = (String)f.getUsertypename();
                final String editAccountName = (String)f.getEditAccountName();
                final String accountName = (String)f.getAccountName();
                logger.log(Level.INFO," accountName ----> "+accountName+" editAccountName : "+editAccountName);
                logger.log(Level.INFO," reqID ----> "+reqID+" reqName : "+reqName);
                logger.log(Level.INFO," usertypename ----> "+usertypename);
					
                if(usertypename!=null && !usertypename.equals("") && usertypename.equals("Technician")){						
                   if(editAccountName != null && !editAccountName.equals("") && editAccountName.equals("false")){
                      reqID=checkUserdetails(requesterID,reqName,email,contactNumber,mobile,departmentID,false,screenName,customerName);								
                   }else if(editAccountName !=null && !editAccountName.equals("") && editAccountName.equals("true")){
                      reqID=checkForUser(requesterID,reqName,email,contactNumber,mobile,customerName,departmentID,false,screenName);
                      f.setAccountName(customerName);
                    }
                }
                else{
                    reqID=checkUserID(requesterID,reqName,departmentID);
                }

                logger.log(Level.INFO," reqID ----> "+reqID);
                logger.log(Level.INFO," requesterID ----> "+requesterID);

                f.getStatus();
                Integer statusID =(Integer)DBUtilities.getInstance().getResultObject("WorkOrderStates",new Criteria(Column.getColumn("WorkOrderStates","WORKORDERID"),new Long(woID),QueryConstants.EQUAL),"STATUSID");

                try
                {
                    Boolean updateStatus=false; 
				try
                                {           f.setReqID(reqID);
                                            f.setIsFcr(Boolean.parseBoolean(request.getParameter("mark_fcr")));
						updateStatus=woUtil.updateRequest(woID,f,request,false);
						logger.log(Level.FINE,"update status for workorder "+woID+" : "+updateStatus);
				}
                                catch(ServiceDeskException updateExp){
                                    updateStatus = false;
                                    logger.log(Level.SEVERE,"update of workorder "+woID+"failed. "+updateExp.getMessage());
                                    int errCode = updateExp.getErrorCode();
                                    if(20210 == errCode){
                                        ResultObject resultObj = updateExp.getResultObj();
                                        final ArrayList manCloseFields = (ArrayList) resultObj.getAttribute("MANDATORY_CLOSE_FIELDS");
                                        String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.close.failuremsg");

                                        final Object[] t = manCloseFields.toArray(); 
                                        for ( int j = 0; j < t.length ; j++) 
                                        { 
                                              final String closingRulesField = t[j].toString();
                                              if("technician".equals(closingRulesField)){
                                                  message += ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.reqTemplate.supportrep");
                                              }
                                              else {                                                 
                                                  message += closingRulesField;
                                              }
                                              
                                              if(j<t.length-1){
                                                  message += ", ";
                                              }
                                        } 
                                        ServiceDeskUtil.addWarningMessage(request, message);
                                    }

                                }
                                catch(Exception ue){
                                    updateStatus = false;
                                    logger.log(Level.SEVERE, "unknown Exception while updating workorder "+ woID,ue);
                                }
                                request.removeAttribute("model");
                                if(!updateStatus){
                                        f.setUpdateWO(null);
                                        logger.log(Level.FINE,"f.getUpdateWO() : "+f.getUpdateWO());
                                        f.setReqID(userID.toString());
                                        f.setReqName(serviceDeskUtil.getUserName(userID));
                                        logger.log(Level.FINE,"workorder ID : "+woID);
                                        String path = "/WorkOrder.do?woMode=editWO&woID="+woID;
                                        logger.log(Level.FINE,"PATH = "+path);
                                        ActionForward newAF = new ActionForward(path);  
                                        return newAF;
                                }
                        }catch(Exception e){
                            logger.log(Level.INFO,"Operation failed somehow");
                            request.setAttribute("operationState","failed");
                            request.setAttribute("woID",new Long(woID));
                            final Hashtable attDetails=AttachmentUtil.getInstance().getAttachments("Request",new Long(woID));
                            request.setAttribute("attDetails",attDetails);
                            f.setReqID(reqID);
                            f.setReqName(serviceDeskUtil.getUserName(new Long(reqID)));
                            if(statusID != null) {
                                f.setStatus(statusID.toString());
                                logger.log(Level.INFO," $$$$$$$$$$$$$$$$$$$$$$$$$$$$$ "+statusID);
                                if(serviceDeskUtil.getIsPending(statusID)) {
                                    request.setAttribute("reqStatus","Open");
                                    if(serviceDeskUtil.getStatusStopClock(statusID)) {
                                        request.setAttribute("reqHold","hold");
                                    }else {
                                        request.setAttribute("reqHold","unhold");
                                    }
                                }else {
                                    request.setAttribute("reqStatus","Closed");
                                }
                            }
                            logger.log(Level.SEVERE," Exception while trying to update WorkOrder "+woID,e);
                           }
			
			f.setUpdateWO(null);
			request.setAttribute("operationName","updateRequest");
			/*Setting the FormBean in order to get proper values 
			 */

			 f.setReqID(userID.toString());
			final String userName=serviceDeskUtil.getUserName(userID);
			f.setReqName(userName);
                        f.setTitle(null);
                        f.setDescription(null);
                        
                         setViews(request);
                        if(setRequestFormValues(new Long(woID),request,udfVector))
                        {
                            setWorkOrderTags(new Long(woID),request);
                            serviceDeskUtil.updateRecentItemsList(new Long(woID),"Request",request,departmentID);
                             if("activity".equals(fromActivity )){
                                request.setAttribute("ActivityTab","fromActivityOnly");
                             }
                            request.setAttribute("woMode","viewWO");
                            return redirect2ViewWO(mapping,new Long(woID));
                        }
                        else
                        {
                            return mapping.findForward("woListView");
                        }
		
	    }
	    /*------------------End of Update WO--------------------------------------------------*/
	   
	    /*--------------------------------------------------------------------------------
	     * To Edit existing Work Order
	     *--------------------------------------------------------------------------------*/
	    if(mode!=null && mode.equals("editWO"))
		{
                if( ! serviceDeskUtil.isRolePresentForWoId(request, woIDFromHttpRequest, "ModifyRequests")){
                     final String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.noprivilege2edit");
                     ServiceDeskUtil.addFailureMessage(request, message, false);
                     logger.log(Level.SEVERE, message);
                     return mapping.findForward("woListView");
                  
                }
	        if(!serviceDeskUtil.requestDepartmentSession(request, departmentID)){
	        	return mapping.findForward("woListView");
	        }
                	

			setViews(request);
			logger.log(Level.INFO," Edit Request ");
		    request.setAttribute("EditRequest","EditRequest");
			Long woID=woIDFromHttpRequest;
                        String frompage=null;
                        frompage=request.getParameter("fromPage");
                        request.setAttribute("frompage", frompage);
                        final Criteria reqchcrit=new Criteria(Column.getColumn("RequestCharges","WORKORDERID"),woID,QueryConstants.EQUAL);
                        final Long reqchcpresent=(Long)DBUtilities.getInstance().getResultObject("RequestCharges",reqchcrit,"REQUESTCHARGEID");
                        if(reqchcpresent==null)
                        {
                          request.setAttribute("timeEntryAbsent","timeEntryAbsent");
                        }
                    
		    try
			{
		            Long reqID = null;
		            Long technicianID = null ;          
		            Long groupID = null;
                	    Long workstationID = null;
	        	    Integer categoryID = null;
                    Integer subCategoryID = null;
                    Integer itemID = null;
                    Integer priorityID = null;
                    Integer levelID = null;
            	    Integer statusID = null;
            	    Integer modeID = null;
	        	    String title = null;
                String followersList = null;
	        	    String description = null;
                    String resolution = null;
                    boolean isFcr =false;
	        	    long createdTime = 0;
                long dueByTime = -1;
                long frDue=-1;
                long completedTime = 0;
                long respondedTime=0;
                Integer prodId=null;
                Long departmentid=null;
                Long reqTemplateID = null;
                final Criteria c=new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, QueryConstants.EQUAL);
                final DataObject woDO=ResourcesUtil.getInstance().getPersistenceRemote().getForPersonality("WorkOrder", c);
                if(woDO.isEmpty()) {
                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.search.requestid"), false);
                    return mapping.findForward("woListView");
                }
                checkSurvey(woID,woDO,request);
                if(woDO.containsTable("WorkOrder") && woDO.containsTable("WorkOrderStates"))
                {
                    Row woRow = woDO.getFirstRow("WorkOrder");
                    Boolean isWOParent = (Boolean)woRow.get("ISPARENT");
                    if(!isWOParent){
                        ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.search.requestid"), false);
                        return mapping.findForward("woListView");
                    }
                    reqID = (Long)woRow.get("REQUESTERID");
                    workstationID = (Long)woRow.get("WORKSTATIONID");
                    modeID = (Integer)woRow.get("MODEID");
                    title = (String)woRow.get("TITLE");
                    createdTime = (Long)woRow.get("CREATEDTIME");
                    dueByTime = (Long)woRow.get("DUEBYTIME");
                    frDue=(Long)woRow.get("FR_DUETIME");
                    completedTime = (Long)woRow.get("COMPLETEDTIME");
                    respondedTime=(Long)woRow.get("RESPONDEDTIME");
                    departmentid = (Long)woRow.get("DEPARTMENTID");
                    reqTemplateID = (Long)woRow.get("TEMPLATEID");
                    if(reqTemplateID == null){
                         reqTemplateID =  WorkOrderUtil.getInstance().getDefaultTemplateId(departmentID);

                    }
                    final Row wosRow = woDO.getFirstRow("WorkOrderStates");
                    technicianID = (Long)wosRow.get("OWNERID");
                    categoryID = (Integer)wosRow.get("CATEGORYID");
                    subCategoryID = (Integer)wosRow.get("SUBCATEGORYID");
                    itemID = (Integer)wosRow.get("ITEMID");
                    priorityID = (Integer)wosRow.get("PRIORITYID");
                    levelID = (Integer)wosRow.get("LEVELID") ;
                    statusID = (Integer)wosRow.get("STATUSID");
                    isFcr = (Boolean)wosRow.get("ISFCR");
                    if(woDO.containsTable("WorkOrder_Product")){
                       final Row woProd = woDO.getFirstRow("WorkOrder_Product");
                       prodId=(Integer)woProd.get("PRODUCT_ID");
                       }

                }
                if(woDO.containsTable("WorkOrderToDescription"))
                {
                    description = (String)woDO.getFirstValue("WorkOrderToDescription","FULLDESCRIPTION");
                }
                if(woDO.containsTable("WorkOrder_Product"))
                {
                    logger.log(Level.INFO,"Inside the wodo contains the product table...");
                    final Row prodRow = woDO.getFirstRow("WorkOrder_Product");
                    logger.log(Level.INFO,"row prodRow : "+prodRow);
                    prodId = (Integer)prodRow.get("PRODUCT_ID");
                    logger.log(Level.INFO,"prodId : "+prodId);
                }  
                if(woDO.containsTable("RequestResolution")){
                    final Row reqRes = woDO.getRow("RequestResolution");
                    resolution = (String)reqRes.get("RESOLUTION");
                    if(resolution != null){
                            f.setResolution(resolution);
                    }
                }
                final Hashtable attDetails=AttachmentUtil.getInstance().getAttachments("Request",woID);
                request.setAttribute("attDetails",attDetails);	
                f.setWorkOrderID(woID.toString());
                if(f.getReqTemplate()!=null){
                        f.setReqTemplate(f.getReqTemplate());
                }else{
                        f.setReqTemplate(reqTemplateID.toString());
                }
                logger.log(Level.INFO," setWorkOrderID "+f.getWorkOrderID()+" woID "+woID);
                f.setReqID(reqID.toString());
                final String reqName=serviceDeskUtil.getUserName(reqID);
                request.setAttribute("WOREQUESTERID",reqID.toString());
							
                f.setReqName(reqName);
                 request.setAttribute("woReqName", reqName);
                f.setLocation(serviceDeskUtil.getUserDeptName(reqID));
                final Criteria c1=new Criteria(Column.getColumn("WorkOrder_Account","WORKORDERID"),woID,QueryConstants.EQUAL); 
				
                final Long custID=(Long)DBUtilities.getInstance().getResultObject("WorkOrder_Account",c1,"ACCOUNTID");
                if(custID!=null) {
                    final Criteria c2=new Criteria(Column.getColumn("AaaOrganization","ORG_ID"),custID,QueryConstants.EQUAL); 
                    final String custName1=(String)DBUtilities.getInstance().getResultObject("AaaOrganization",c2,"NAME");
                    f.setAccountName(custName1);
                }
                f.setContactNumber(serviceDeskUtil.getUserContactNumber(reqID));
                f.setMobile(serviceDeskUtil.getUserMobileNo(reqID));
                f.setTwitterId(serviceDeskUtil.getUserScreenName(reqID));
                f.setEmail(serviceDeskUtil.getUserEMailID(reqID));
                f.setCreatedTime(ServiceDeskUtil.getTimeAsString(userID,new Long(createdTime),"dd MMM yyyy, HH:mm:ss",""));
                followersList = serviceDeskUtil.getFollowersList(woID,null,null,request,"WorkOrder_CCList");
                if(dueByTime>0){
                    f.setDueByDate(ServiceDeskUtil.getTimeAsString(userID,new Long(dueByTime),"dd MMM yyyy, HH:mm:ss",""));
                    request.setAttribute("DBTimeStr",ServiceDeskUtil.getTimeAsString(userID,new Long(dueByTime),"dd MMM yyyy, HH:mm:ss",""));
                    checkOperationalTime(request,departmentid);
                    
                }
                else{
                    f.setDueByDate(null);
                }
                request.setAttribute("DBTime",new Long(dueByTime));
                if(frDue>0){
                    f.setFrDueByDate(ServiceDeskUtil.getTimeAsString(userID,new Long(frDue),"dd MMM yyyy, HH:mm:ss",""));
                    request.setAttribute("FRDTimeStr",ServiceDeskUtil.getTimeAsString(userID,new Long(frDue),"dd MMM yyyy, HH:mm:ss",""));
                }
                else                      
                    f.setFrDueByDate(null);
                request.setAttribute("FRDTime",new Long(frDue));

                if(completedTime>0){
                    f.setCompletedTime(ServiceDeskUtil.getTimeAsString(userID,new Long(completedTime),"dd MMM yyyy, HH:mm:ss",""));
                    request.setAttribute("completed","true");
                }
                if(respondedTime>0){
                    f.setRespondedTime(ServiceDeskUtil.getTimeAsString(userID,new Long(respondedTime),"dd MMM yyyy, HH:mm:ss",""));
                    request.setAttribute("responded","true");
                } 
                f.setTitle(title);
                f.setDescription(description);
                                        
	                 if(woDO.containsTable("WorkOrder_Queue")) {
	                     groupID =(Long)woDO.getFirstValue("WorkOrder_Queue", "QUEUEID");
                             ServiceDeskUtil.getAsArrayList(woUtil.groupDefinition(departmentid,groupID), request,"groupArrayList");
	                	 f.setGroup(groupID.toString());
	                 }else{
                         ServiceDeskUtil.getAsArrayList(woUtil.groupDefinition(departmentid), request,"groupArrayList");
	                 }

                     if(technicianID != null){
                    	 f.setTechnician(technicianID.toString());
                     }else {
                         f.setTechnician("0");
                     }
                     if(modeID != null && !modeID.equals("") && !modeID.equals("0")){
                        ServiceDeskUtil.getAsArrayList(woUtil.modeDefinition(departmentid,modeID), request,"modeArrayList");
                    	 f.setModeID(modeID.toString());
                     }

                     if(categoryID != null){
                         f.setCategory(categoryID.toString());
                         if(subCategoryID != null){
                            f.setSubCategory(subCategoryID.toString());
                            if(itemID != null){
                                f.setItem(itemID.toString());
                            }

                                
                         }

                    	 
                     }

                     if(priorityID!= null){
	                	ServiceDeskUtil.getAsArrayList(woUtil.priorityDefinition(departmentid,priorityID), request,"priorityArrayList");
	                	f.setPriority(priorityID.toString());
	                 }
	                 if(levelID != null){
                                 ServiceDeskUtil.getAsArrayList(woUtil.levelDefinition(departmentid,levelID), request,"levelArrayList");
	                 	f.setLevel(levelID.toString());
	                 }
                         if(prodId != null && !prodId.equals("0"))
                         {
                            f.setProdId(prodId.toString());
                             request.setAttribute("InactiveProductId",prodId.toString());
                         }
                         //Status ID	 
	                 if(statusID!= null){
                             ServiceDeskUtil.getAsArrayList(woUtil.statusDefinition(request,departmentid,statusID), request,"statusArrayList");
	                	f.setStatus(statusID.toString());
                                logger.log(Level.INFO," $$$$$$$$$$$$$$$$$$$$$$$$$$$$$ "+statusID);
                                if(serviceDeskUtil.getIsPending(statusID)) {
                                    request.setAttribute("reqStatus","Open");
                                     if(serviceDeskUtil.getStatusStopClock(statusID)) {
                                      request.setAttribute("reqHold","hold");
                                    }else {
                                        request.setAttribute("reqHold","unhold");
                                    }
                                }else if(statusID.equals(serviceDeskUtil.getStatusID("Resolved", departmentID))){
                                         request.setAttribute("reqStatus","Resolved");
                                }else {
                                    request.setAttribute("reqStatus","Closed");
                                }
	                 }                 
                     if(workstationID!=null){
                        f.setWorkstationID(workstationID.toString());
                     }            
                     if(prodId!=null){
                        f.setProdId(prodId.toString());
                     }
                     logger.log(Level.INFO," ************************************************* ");
                     logger.log(Level.INFO," createdTime {0}", createdTime);
                     logger.log(Level.INFO," dueByTime {0}", dueByTime);
                     logger.log(Level.INFO," completedTime "+completedTime);
                     logger.log(Level.INFO," respondedTime "+respondedTime);
                     logger.log(Level.INFO," woID "+woID);
                     logger.log(Level.INFO," reqID "+reqID);
                     logger.log(Level.INFO," modeID "+modeID);
                     logger.log(Level.INFO," priority "+priorityID);
                     logger.log(Level.INFO," technicianID "+technicianID);
                     logger.log(Level.INFO," status "+statusID);
                     logger.log(Level.INFO," level "+levelID);
                     logger.log(Level.INFO," category "+categoryID);
                     logger.log(Level.INFO," prod : "+prodId);
                     logger.log(Level.INFO," description "+description);
                     logger.log(Level.INFO," title "+title);
                     logger.log(Level.INFO," ************************************************* ");

                     if(udfVector.size()>0){
                        serviceDeskUtil.setUDFColumValues("WorkOrder_Fields",udfVector,woID,f);
                        final HashMap valueMap = f.getUdfMap();
                        request.setAttribute("valueMap",valueMap);
                     }
                     if(reqtemplate!=null){
                         woUtil.getRequestTemplateOrder(reqtemplate,isContactForm,request);
                     }
                     if(!isFcr && WorkOrderUtil.getInstance().getAllowFcrPopup(departmentID)){
                        request.setAttribute("closedStatusIds", WorkOrderUtil.getInstance().getCompleteWoStatusID(departmentID));
                     }
                     else{
                        request.setAttribute("closedStatusIds", null); 
                     }                     
                     request.setAttribute("ISFCR",isFcr);
	    	}
			catch(Exception e)
			{
                            logger.log(Level.SEVERE, " Exception while trying to get WorkOrder "+woID+"for edit operation",e);
			}
		    	request.setAttribute("woID",woID);	
		    	logger.log(Level.INFO," edit **** ");
                        if(frmmod!=null && frmmod.equals("quickEdit"))
                        {
                                return mapping.findForward("quickEdit");
                        }
                        return mapping.findForward("success");
	    } /*------------------End of Edit WO--------------------------------------------------*/

	    else if(mode!=null && mode.equals("viewWOHistory"))
            {
                String sortBy = request.getParameter("sortby");
                if(sortBy != null && !"".equals(sortBy.trim()))
                { 
                     HttpSession historyInfo= request.getSession();
                     historyInfo.setAttribute("h_sortby",sortBy);
                    
                }
                else
                {  
                   sortBy= (String)request.getSession().getAttribute("h_sortby");
                }
                JSONObject historyJson = woUtil.getWOHistoryJSON(woIDFromHttpRequest, sortBy,request);
                request.setAttribute("woID",woIDFromHttpRequest);
                request.setAttribute("historyJson",historyJson);
                return mapping.findForward("viewReqHistory");
            }
	    /*--------------------------------------------------------------------------------
  	     * To View Work Order
	     *--------------------------------------------------------------------------------*/
	    else if((mode!=null && (mode.equals("viewWO") || mode.equals("viewWOResolution") || mode.equals("printWO") || mode.equals("viewWOApproval")))
                ||  f.getEditPage()!=null) {
                if(mode.equals("printWO")){
                    String identifyLoc = "PrintView";
                    request.setAttribute("WOCCProp",identifyLoc);
                }
                setViews(request);
                logger.log(Level.INFO," View Request ");

                String fromTimeEntry = request.getParameter("fromTimeEntry");
                if("true".equals(fromTimeEntry)){
                    request.setAttribute("fromTimeEntry",fromTimeEntry);
                }
                String updateRequester = (String) request.getAttribute("updateRequester");
                String woID = null;
                if(f.getEditPage()!=null){
                        logger.log(Level.INFO," getEditPage ");
                        woID = f.getWorkOrderID();
                }
                else {
                        logger.log(Level.INFO," viewWO ");
                        woID = request.getParameter("woID");  
                       
                }
                WorkOrderUtil.getInstance().updateHasColumnsForViewWorkOrder(new Long(woID));
                if(updateRequester!=null && updateRequester.equals("true")){
                    woID  = (String)request.getAttribute("requestID");
                }
                Long workOrderIDChk=null;
                Criteria c=new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), new Long(woID), QueryConstants.EQUAL);
                DataObject woDO=ResourcesUtil.getInstance().getPersistenceRemote().getForPersonality("WorkOrder", c);
                if(!woDO.isEmpty() && woDO.containsTable("WorkOrder")) {
                    Row row=woDO.getRow("WorkOrder");
                    workOrderIDChk = (Long)row.get("WORKORDERID");
                    Boolean isWOParent = (Boolean)row.get("ISPARENT");
                    if( !isWOParent && !"Technician".equals(usertype)){
                         return mapping.findForward("woListView");
                    }
                }

               if(workOrderIDChk == null){
                       // the id may belong to a merged conversation or an archived request
                       Criteria cri1=new Criteria(Column.getColumn("ConversationMergeInfo", "OLDWOID"), new Long(woID), QueryConstants.EQUAL);
                        Long thWorkOrderIDChk =(Long) DBUtilities.getInstance().getResultObject("ConversationMergeInfo",cri1,"CONVERSATIONID");
                        cri1=new Criteria(Column.getColumn("Conversation", "CONVERSATIONID"), thWorkOrderIDChk, QueryConstants.EQUAL);
                        thWorkOrderIDChk =(Long) DBUtilities.getInstance().getResultObject("Conversation",cri1,"WORKORDERID");

                       if(thWorkOrderIDChk == null){
                            Criteria arcCrit = new Criteria(Column.getColumn("Arc_WorkOrder","WORKORDERID"),new Long(woID),QueryConstants.EQUAL);
                            Long arcWoID = (Long) DBUtilities.getInstance().getResultObject("Arc_WorkOrder",arcCrit,"WORKORDERID");
                            if(arcWoID != null) {
                                request.setAttribute("searchWOID",new Long(woID));
                                return mapping.findForward("searchArcReq");
                            }
                            Criteria arcConvCrit = new Criteria(Column.getColumn("Arc_Conversation","CONVERSATIONID"),new Long(woID),QueryConstants.EQUAL);
                            arcWoID = (Long) DBUtilities.getInstance().getResultObject("Arc_Conversation",arcConvCrit,"WORKORDERID");
                            if(arcWoID != null) {
                                request.setAttribute("searchWOID",arcWoID);
                                return mapping.findForward("searchArcReq");
                            }

                            serviceDeskUtil.deleteFromRecentItems("Request", woID, userID);
                            ServiceDeskUtil.addInfoMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.search.requestid"));
                            String fromMode = request.getParameter("from");
                            if("allbu".equals(fromMode)){
                                return mapping.findForward("AllBUWOListView");
                                
                            }
                            request.setAttribute("no_wo", "true"); 
                            return mapping.findForward("woListView");
                       }
                       else{
                           woID  = thWorkOrderIDChk.toString();
                           woDO=ResourcesUtil.getInstance().getPersistenceRemote().getForPersonality("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), thWorkOrderIDChk, QueryConstants.EQUAL));
                       }

                }
          request.setAttribute("woPersonalityDO",woDO);
			
	   	  if(mode!=null && !mode.equals("viewWO") || f.getEditPage()!=null)
			{
                         
                        final Criteria reqchcrit=new Criteria(Column.getColumn("RequestCharges","WORKORDERID"),woID,QueryConstants.EQUAL);
                        final Long reqchcpresent=(Long)DBUtilities.getInstance().getResultObject("RequestCharges",reqchcrit,"REQUESTCHARGEID");
                        if(reqchcpresent==null)
                        {
                          request.setAttribute("timeEntryAbsent","timeEntryAbsent");
                        }
			 }
                        if(setRequestFormValues(new Long(woID),request,udfVector,woDO)==false)
                        {
                            request.setAttribute("no_wo", "true"); 
			    return mapping.findForward("woListView");
	        	}
                        
                        if (woDO.containsTable("WorkOrder") && woDO.containsTable("WorkOrderStates")) {
                            final Row wosRow = woDO.getFirstRow("WorkOrderStates");
                            final Boolean isReadWOVal = (Boolean) wosRow.get("ISREAD");
                         if (!isReadWOVal) {
                           markIsRead(woDO, userID);
                        }
                      }
                    
                         
	     
	        	Long woId= new Long(woID);  
                        departmentID=serviceDeskUtil.getWODepartmentId(woId, request);
                        serviceDeskUtil.updateRecentItemsList(woId,"Request",request,departmentID, woDO);
                        Vector drafts = getDrafts(woId,request);
                        if(drafts != null){
                            request.setAttribute("draftProps",drafts);
                        }
	        	if((mode!=null && (mode.equals("viewWO") || mode.equals("viewWOResolution") || mode.equals("viewWOApproval"))) ||  f.getEditPage()!=null)
	        	{
	    	f.setEditPage(null);
		f.setReqID(null);
		f.setReqName(null);
	        	f.setWorkOrderID(null);
	        	f.setTitle(null);
	        	f.setDescription(null);
                        if(mode.equals("viewWO")) {
                             final boolean has_tags = (Boolean)woDO.getFirstValue("WorkOrder","HAS_TAGS");
                             if(has_tags){
                             setWorkOrderTags(woId,request);
                             }
                             if("activity".equals(fromActivity )){
                               request.setAttribute("ActivityTab","fromActivityOnly");
                             }

                           
                            String isAjax=request.getParameter("noheader");
                            if("true".equals(isAjax)){
                               return mapping.findForward("view_include");
                            }
                          
		            return mapping.findForward("viewReq");
                        }
                        else if(mode.equals("viewWOResolution")) {
		            return mapping.findForward("viewReqResolution");
                        }
                        else if(mode.equals("viewWOApproval")){
                           return mapping.findForward("viewReqApproval");
                        }
                        break operations;
	    	}
	
                     final String From_node=request.getParameter("From");
                     request.setAttribute("From",From_node);
	    	 request.setAttribute("printMode","true");
				return mapping.findForward("woPrintView");
	    }
	    /*------------------End of View WO----------------------------------------------------*/
	
            /*--------------------------------------------------------------------------------
	     * To Delete Conversations
	     *--------------------------------------------------------------------------------*/
	    else if(mode!=null && mode.equals("deleteConversation")){
	        
                logger.log(Level.INFO," Delete Conversation ");
	    	request.setAttribute("operationName","deleteRequest");
                final String mainReqID = request.getParameter("mainReqID");
			
	    	try
                {
                    logger.log(Level.INFO," conversationID "+request.getParameter("conversationID"));
                    final Long conversationID=new Long(request.getParameter("conversationID")) ;
                    departmentID=serviceDeskUtil.getDepartmentForWO(new Long(mainReqID));
					
                    boolean canDelete = checkTechDeletePermission(new Long(mainReqID),request);

                    if(canDelete){  
                        woUtil.deleteConversationAttachments(conversationID);	 
                       
			Criteria criteria=new Criteria(Column.getColumn("Conversation", "CONVERSATIONID"), conversationID, QueryConstants.EQUAL);
			ResourcesUtil.getInstance().getPersistenceRemote().delete(criteria);
                        final Criteria thread_Crit = new Criteria(Column.getColumn("Conversation", "WORKORDERID"),new Long(mainReqID), QueryConstants.EQUAL);
                        final SelectQuery sq1= new SelectQueryImpl(new Table("Conversation"));
                        sq1.addSelectColumn(new Column("Conversation", "*"));
                        sq1.addSortColumn(new SortColumn(new Column("Conversation","CREATEDTIME"), false));
                        sq1.setCriteria(thread_Crit);
                        final DataObject reqThdDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq1);
                        final int threaded_count = reqThdDO.size("Conversation");
                        Long thdCreatedTime = null;
                        Long notifyCreatedTime = null;
                        Long senderId = null;
                        String notifyType = null;
                        if(threaded_count>0) {
                             thdCreatedTime  = (Long) reqThdDO.getFirstValue("Conversation", "CREATEDTIME");
                        }
                        
                        final Criteria notifyIdCrit = new Criteria(new Column("Notify_WorkOrder","WORKORDERID"),new Long(mainReqID),QueryConstants.EQUAL);
                        final DataObject notifyCount = ResourcesUtil.getInstance().getPersistenceRemote().get("Notify_WorkOrder", notifyIdCrit);
                        final int notify_Count = notifyCount.size("Notify_WorkOrder");
                        if(notify_Count > 0) {
                            final SelectQuery sq2= new SelectQueryImpl(new Table("Notify_WorkOrder"));
                            sq2.addSelectColumn(new Column("Notify_WorkOrder", "*"));
                            sq2.addSortColumn(new SortColumn(new Column("Notify_WorkOrder","NOTIFICATIONID"), false));
                            sq2.setCriteria(notifyIdCrit);
                            final DataObject notifyIDObj = ResourcesUtil.getInstance().getPersistenceRemote().get(sq2);
                            final Long notificationId = (Long) notifyIDObj.getFirstValue("Notify_WorkOrder","NOTIFICATIONID");
                            final Criteria notifyCT_Crit = new Criteria(new Column("Notification","NOTIFICATIONID"),notificationId, QueryConstants.EQUAL);
                            notifyCreatedTime = (Long) DBUtilities.getInstance().getResultObject("Notification",notifyCT_Crit,"NOTIFICATIONDATE");
                            senderId =  (Long) DBUtilities.getInstance().getResultObject("Notification",notifyCT_Crit,"SENDERID");
                            notifyType = (String) DBUtilities.getInstance().getResultObject("Notification",notifyCT_Crit,"NOTIFICATIONTYPE");         
                        }
                        
                       // dataObject is updated
                      final Criteria critWoSt =  new Criteria(new Column("WorkOrderStates","WORKORDERID"),new Long(mainReqID),QueryConstants.EQUAL);
                      final DataObject dobjWoStates = ResourcesUtil.getInstance().getPersistenceRemote().get("WorkOrderStates",critWoSt);
                      if(dobjWoStates.containsTable("WorkOrderStates")){

                           if((thdCreatedTime != null && notifyCreatedTime != null)) {
                                if(thdCreatedTime > notifyCreatedTime) {
                                    dobjWoStates.set("WorkOrderStates", "NOTIFICATIONSTATUS", "REQ_REPLY");
                                    final Long unrepliedCount = (Long)dobjWoStates.getFirstValue("WorkOrderStates", "UNREPLIEDCOUNT");
                                    dobjWoStates.set("WorkOrderStates", "UNREPLIEDCOUNT",serviceDeskUtil.getUnRepliedCountForWorkOrder(unrepliedCount));
                                } else {
                                    if(senderId.intValue() == 1) {
                                         dobjWoStates.set("WorkOrderStates", "NOTIFICATIONSTATUS", "SYS_REPLY");
                                    } else if(!"REQFORWARD".equals(notifyType) && !"NOTIFYFORWARD".equals(notifyType)) {
                                         dobjWoStates.set("WorkOrderStates", "NOTIFICATIONSTATUS", "TECH_REPLY");
                                         dobjWoStates.set("WorkOrderStates", "UNREPLIEDCOUNT", null);
                                    } else {
                                         dobjWoStates.set("WorkOrderStates", "NOTIFICATIONSTATUS", "TECH_FORWARD");
                                    }
                                }
                            }
                            else if(thdCreatedTime == null && notifyCreatedTime != null) {
                                 if(senderId.intValue() == 1) {
                                     dobjWoStates.set("WorkOrderStates", "NOTIFICATIONSTATUS", "SYS_REPLY");
                                } else if(!"REQFORWARD".equals(notifyType) && !"NOTIFYFORWARD".equals(notifyType)) {
                                     dobjWoStates.set("WorkOrderStates", "NOTIFICATIONSTATUS", "TECH_REPLY");
                                     dobjWoStates.set("WorkOrderStates", "UNREPLIEDCOUNT", null);
                                } else {
                                     dobjWoStates.set("WorkOrderStates", "NOTIFICATIONSTATUS", "TECH_FORWARD");
                                }
                            }
                            else if(thdCreatedTime != null && notifyCreatedTime == null) {
                                 dobjWoStates.set("WorkOrderStates", "NOTIFICATIONSTATUS", "REQ_REPLY");
                                 final Long unrepliedCount = (Long)dobjWoStates.getFirstValue("WorkOrderStates", "UNREPLIEDCOUNT");
                                 dobjWoStates.set("WorkOrderStates", "UNREPLIEDCOUNT",serviceDeskUtil.getUnRepliedCountForWorkOrder(unrepliedCount));
                            }
                            else{
                                dobjWoStates.set("WorkOrderStates", "NOTIFICATIONSTATUS", "NO_REPLY");
                            }
                        }
                        ResourcesUtil.getInstance().getPersistenceRemote().update(dobjWoStates);
                        request.setAttribute("operationState","success");
                  }

		}catch(Exception e){
			request.setAttribute("operationState","failed");
			logger.log(Level.SEVERE," Exception while trying to delete conversation.",e);
		}
         setViews(request);   
	if(mainReqID!=null && !mainReqID.equals(""))
		{
		setRequestFormValues(new Long(mainReqID),request,udfVector);
                if("activity".equals(fromActivity )){
                   request.setAttribute("ActivityTab","fromActivityOnly");
                }
		return redirect2ViewWO(mapping,new Long(mainReqID));
		}
		else{
            return mapping.findForward("woListView");
			}
            }
		/*------------------End of Delete Converations--------------------------------------------------*/
          else if(mode!=null && mode.equals("restoreWO")) {
                setViews(request);
                logger.log(Level.INFO, " Trash Request ");
                try {
                     logger.log(Level.INFO, " woID " + request.getParameter("woID"));
                     String woID = request.getParameter("woID");
                     final boolean canDelete = checkTechDeletePermission(new Long(woID), request);
                      if (!canDelete) {
                           response.setContentType("text/plain");
                           final PrintWriter out = response.getWriter();
                           out.print("false");
                           out.close();
                           return mapping.findForward(null);
                     }
                     final String[] checkbox = { woID };
                     woUtil.restoreRequest(checkbox, request, departmentID);
                     request.setAttribute("operationState", "success");
                } catch (Exception e) {
                      request.setAttribute("operationState", "failed");
                      logger.log(Level.SEVERE, " Exception while trying to delete request.", e);
                }
                 response.setContentType("text/plain");
                 final PrintWriter out = response.getWriter();
                 out.print("true");
                 out.close();
                 return mapping.findForward(null);
          }
         else if(mode!=null && mode.equals("trashWO")) {
                setViews(request);
                logger.log(Level.INFO, " Trash Request ");
                request.setAttribute("operationName", "trashRequest");
                try {
                     logger.log(Level.INFO, " woID " + request.getParameter("woID"));
                     String woID = request.getParameter("woID");
                     final boolean canDelete = checkTechDeletePermission(new Long(woID), request);
                      if (!canDelete) {
                           response.setContentType("text/plain");
                           final PrintWriter out = response.getWriter();
                           out.print("false");
                           out.close();
                           return mapping.findForward(null);
                        }
                     final String[] checkbox = { woID };
                     woUtil.trashRequest(checkbox, userID, request);
                      request.setAttribute("operationState", "success");
                 } catch (Exception e) {
                      request.setAttribute("operationState", "failed");
                      logger.log(Level.SEVERE, " Exception while trying to delete request.", e);
                 }
                 response.setContentType("text/plain");
                 final PrintWriter out = response.getWriter();
                 out.print("true");
                 out.close();
                 return mapping.findForward(null);
          }
	/*--------------------------------------------------------------------------------
	     * To Delete Work Order
	     *--------------------------------------------------------------------------------*/
             else if(mode!=null && mode.equals("deleteWO")){
                setViews(request);
                logger.log(Level.INFO," Delete Request ");
                request.setAttribute("operationName","deleteRequest");
                try{
                    logger.log(Level.INFO," woID "+request.getParameter("woID"));
                    final String isConversation = request.getParameter("isConversation");
                    Long woID = woIDFromHttpRequest;
                    if("true".equals(isConversation)){
                        woID = new Long(request.getParameter("mainReqID"));
                    }
                    final boolean canDelete = checkTechDeletePermission(woID,request);
                    if(!canDelete){
                             response.setContentType("text/plain");
                             final PrintWriter out   = response.getWriter();
                             out.print("false");
                             out.close();
                             return mapping.findForward(null);
                    }
                    final Long[] woIDList = new Long[1];
                    woIDList[0] = woID;
                    ArrayList<Long> list = WorkOrderUtil.getInstance().getUniqueParentIdsAsList(woIDList); 
                    WorkOrderUtil.getInstance().logDelete(woIDList,(String)request.getSession().getAttribute("loginName"));
                    final Criteria criteria=new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, QueryConstants.EQUAL);
                    woUtil.deleteWOAttachments(woID);
                    woUtil.deleteWOCon_Notif_Attach(woID);
                    woUtil.getWODetailsForDeleteInlImg(woID);
                    WorkOrderUtil.getInstance().deleteWOContractHours(woID);
                    ArrayList<Long> actIds = ActivityUtil.getInstance().getAssociatedActIdList("request",new Long[]{woID});
                    ResourcesUtil.getInstance().getPersistenceRemote().delete(criteria);
                    ActivityUtil.getInstance().delAssociatedAct(actIds);
                    serviceDeskUtil.enterIndexDetails("WorkOrder", "Request", "Delete", woID, departmentID);
                    ArrayList<Long> linkedWOList = WorkOrderUtil.getInstance().getLinkedWOAsList(list,1);
                    if(linkedWOList.size()>0){    
                        WorkOrderUtil.getInstance().removeLinkedInfo(linkedWOList);
                    }
                    request.setAttribute("operationState","success");
               }
                catch(Exception e){
                    request.setAttribute("operationState","failed");
					logger.log(Level.SEVERE," Exception while trying to delete request.",e);
                }
                final String mainReqID = request.getParameter("mainReqID");
                if(mainReqID != null && !mainReqID.equals("")){
                    setRequestFormValues(new Long(mainReqID),request,udfVector);
                    if("activity".equals(fromActivity )){
                              request.setAttribute("ActivityTab","fromActivityOnly");
                              }
                    return mapping.findForward("viewReq");
                }
                else{
                    response.setContentType("text/plain");
                    final PrintWriter out   = response.getWriter();
                    out.print("true");
                    out.close();
                    return mapping.findForward(null);
                }
            }
		/*------------------End of Delete WO--------------------------------------------------*/
             else if(mode!=null && mode.equals("firstResponse")) {
                 setViews(request);
                 final Long woID = new Long(request.getParameter("woID"));
                 NotificationFactory.getInstance().updateWOResponseTime(woID,userID);
                 ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request)
                                .getString("scp.requests.viewrequest.firstresponse.successmsg"));
                 if(!setRequestFormValues(woID,request,udfVector)){
			return mapping.findForward("woListView");
		 }
                 else
                 {
                     return redirect2ViewWO(mapping,woID);
                 }
             }
	/*--------------------------------------------------------------------------------
	     * To Create Survey
	     *--------------------------------------------------------------------------------*/
	    else if(mode!=null && mode.equals("createSurvey")){
		    setViews(request);
			logger.log(Level.INFO," Create Survey ");
                        Long woID=null;
			try{
                           
                            woID = new Long(request.getParameter("woID"));
                            Long reqID = (Long)DBUtilities.getInstance().getResultObject("WorkOrder",new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),woID,QueryConstants.EQUAL),"REQUESTERID");
                            if(woUtil.checkSurveyCreated(woID)==false){
                            woUtil.sendUserSurvey(woID,reqID,request.getScheme(),false);
		    	    ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request)
                                .getString("sdp.requests.viewrequest.surveysuccessmsg"));
                            }
                            else{
                            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request)
                                .getString("sdp.requests.viewrequest.surveyalreadysentmsg"),false);
                            }
		            if(!setRequestFormValues(woID,request,udfVector)){
				return mapping.findForward("woListView");
		     }
                   }
			catch(Exception e){
				logger.log(Level.SEVERE," Exception while trying to create survey for WorkOrder "+woID.toString(),e);
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request)
				.getString("sdp.requests.viewrequest.surveyerrormsg"),true);	
		        if(!setRequestFormValues(woID,request,udfVector)){
				return mapping.findForward("woListView");
		     }
			}
             if("activity".equals(fromActivity )){
                              request.setAttribute("ActivityTab","fromActivityOnly");
                              }
			return redirect2ViewWO(mapping,woID);
	    }
		/*------------------End of Create Survey----------------------------------------------*/


		/*--------------------------------------------------------------------------------
	     * To Merge As Threaded Request
	     *--------------------------------------------------------------------------------*/
            else if(mode!=null && mode.equals("mergeAsThdReq")){
                setViews(request);
                logger.log(Level.INFO," Merge as threaded request ");

                final Long woID=new Long(request.getParameter("woID"));
                final Long orgReqID=new Long(request.getParameter("orgReqID"));
                try{
                   final Long[] woIDList = new Long[1];
                   woIDList[0] = woID;
                   if(WorkOrderUtil.getInstance().checkForDataMerge(orgReqID,woIDList)){
                       try{
                        WorkOrderUtil.getInstance().handleDataOnMerge(orgReqID,woIDList,userID);
                       }catch(final Exception mergeE)
                       {
                           String errorStr = "Exception while trying to handle sub data on merging requests with : "+orgReqID;
                           logger.log(Level.SEVERE,errorStr,mergeE);
                       }
                       if(!setRequestFormValues(orgReqID,request,udfVector)){
			return mapping.findForward( "woListView" );
                        }
                   }
                   else{
                       if(!setRequestFormValues(woID,request,udfVector)){
			return mapping.findForward("woListView");
                       }
                   }
                }
                catch(Exception e){
                logger.log(Level.SEVERE," Exception while trying to merging as threaded request "+woID.toString(),e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request)
                                .getString("sdp.requests.viewrequest.mergeerrormsg"),true);
                        if(!setRequestFormValues(woID,request,udfVector)){
                             return mapping.findForward("woListView");
                        }
		}
                 if("activity".equals(fromActivity )){
                                request.setAttribute("ActivityTab","fromActivityOnly");
                              }
		return redirect2ViewWO(mapping,woID);
           }
       /*------------------End of Merge as Threaded Request Survey----------------------------------------------*/

	    /*--------------------------------------------------------------------------------
	     * To Split As New Threaded Request
	     *--------------------------------------------------------------------------------*/
	    else if(mode!=null && mode.equals("splitThdReq")){
		    setViews(request);
			logger.log(Level.INFO," Split as new threaded request ");
			final Long woID=woIDFromHttpRequest;
			final Long thdReqID=new Long(request.getParameter("thdReqID"));
			Long parentReqId=null;
			try{
				final SelectQuery wothd_sql= new SelectQueryImpl(new Table("Conversation"));

                final Join wothreadjoin = new Join("Conversation","ConversationDescription",new String[]{"CONVERSATIONID"},new String[]{"CONVERSATIONID"},Join.INNER_JOIN);
                final Criteria cr=new Criteria(Column.getColumn("Conversation", "CONVERSATIONID"), thdReqID, QueryConstants.EQUAL);
				wothd_sql.setCriteria(cr);
				wothd_sql.addJoin(wothreadjoin);
                wothd_sql.addSelectColumn(Column.getColumn("Conversation","*"));
				wothd_sql.addSelectColumn(Column.getColumn("ConversationDescription","*"));
				final DataObject thdReqDO= ResourcesUtil.getInstance().getPersistenceRemote().get(wothd_sql);
			
				Long newwoID = null;
				if(thdReqDO.isEmpty() || !thdReqDO.containsTable("Conversation")){
						logger.log(Level.SEVERE,"DataObject does not contain Conversation Table. Invalid ConversationID");
						throw new ServiceDeskException("Invalid or Null Conversation ID");
				}else{
                    final Row coRow = thdReqDO.getFirstRow("Conversation");
                    final Row coDescRow = thdReqDO.getFirstRow("ConversationDescription");
		    parentReqId = (Long)coRow.get("WORKORDERID");
                    logger.log(Level.FINE,"Parent Request ID : "+parentReqId);
                    final HashMap woAddHash=new HashMap();
                    woAddHash.put("conversationID",(Long)coRow.get("CONVERSATIONID"));
                    woAddHash.put("departmentID",departmentID);
                    woAddHash.put("createdTime",(Long)coRow.get("CREATEDTIME"));
                    woAddHash.put("contactID",(Long)coRow.get("REQUESTERID"));
                    woAddHash.put("subject",(String)coRow.get("TITLE"));
                    woAddHash.put("description",(String)coDescRow.get("DESCRIPTION"));
                    woAddHash.put("productID",null);
                    woAddHash.put("statusID",null);
                    woAddHash.put("priorityID",null);
                    woAddHash.put("levelID",null);
                    woAddHash.put("userID",serviceDeskUtil.getLoggedInUserID(request));
					newwoID = APIUtil.addRequest(woAddHash, request);
                    serviceDeskUtil.enterIndexDetails("WorkOrder", "Request", "Update", thdReqID, departmentID);
                    DataObject woDO=ResourcesUtil.getInstance().getPersistenceRemote().getForPersonality("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, QueryConstants.EQUAL));
    		
                    final ArrayList brArray=new ArrayList();

                    if(!woDO.isEmpty() && woDO.containsTable("WorkOrder")) {
                        woDO.getFirstRow("WorkOrder");
                            final DataObject coDO = ResourcesUtil.getInstance().getPersistenceRemote().getForPersonality("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), newwoID, QueryConstants.EQUAL));
                            final Criteria ctp = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), newwoID, QueryConstants.EQUAL);
                            final DataObject dataO = ResourcesUtil.getInstance().getPersistenceRemote().get("WorkOrder", ctp);
                            final Row thdNewRow = dataO.getFirstRow("WorkOrder");
                            final Long dueByTime = (Long)thdNewRow.get("DUEBYTIME");
                            final Long fr_dueByTime=(Long)thdNewRow.get("FR_DUETIME");
                             if(dueByTime!=null && dueByTime!=-1 && dueByTime !=0 &&  dueByTime < System.currentTimeMillis()){
                                SLAEscalation.getInstance().workOnOverDueWO(coDO,false,"SLA");
                                SLAEscalation.getInstance().markOverDueWO(coDO,"SLA");
                            }
                           if(fr_dueByTime!=null && fr_dueByTime!=-1 && fr_dueByTime !=0 && fr_dueByTime < System.currentTimeMillis()){
                                SLAEscalation.getInstance().workOnOverDueWO(coDO,false,"FR_SLA");
                                SLAEscalation.getInstance().markOverDueWO(coDO,"FR_SLA");
                            }
                        }

                    final long createdTime = System.currentTimeMillis();

                    final DataObject historyDO=ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                    final Row historyRow1=new Row("WorkOrderHistory");
                    historyRow1.set("WORKORDERID",newwoID);
                    historyRow1.set("OPERATIONOWNERID",userID); 
                    historyRow1.set("OPERATION","SPLIT");
		    historyRow1.set("DESCRIPTION","This request was split as a New request from Request ID "+woID.toString());
                    historyRow1.set("OPERATIONTIME",new Long(createdTime));
                    historyDO.addRow(historyRow1);
                    WorkOrderUtil.getInstance().addBusinessRuleHistory(historyDO,brArray);
                    final Row historyRow2=new Row("WorkOrderHistory");
                    historyRow2.set("WORKORDERID",woID);
                    historyRow2.set("OPERATIONOWNERID",userID); 
                    historyRow2.set("OPERATION","SPLITTEDFROM");
                    historyRow2.set("DESCRIPTION","New request created from this request, with Request ID "+newwoID.toString());
                    historyRow2.set("OPERATIONTIME",new Long(createdTime));
                    historyDO.addRow(historyRow2);
                    ResourcesUtil.getInstance().getPersistenceRemote().add(historyDO);
                    WorkOrderUtil.getInstance().updateLastUpdatedTime(newwoID,new Long(createdTime));
                    WorkOrderUtil.getInstance().updateLastUpdatedTime(woID,new Long(createdTime));
			    
                    final Criteria delConverRow=new Criteria(new Column("Conversation", "CONVERSATIONID"),thdReqID,QueryConstants.EQUAL);
		    ResourcesUtil.getInstance().getPersistenceRemote().delete(delConverRow);
                    if(!setRequestFormValues(woID,request,udfVector)){
			return mapping.findForward("woListView");
                    }

                    // recompute the parent request's notification status without the split conversation
                 final Criteria thread_Crit = new Criteria(Column.getColumn("Conversation", "WORKORDERID"),parentReqId, QueryConstants.EQUAL);
                        final SelectQuery sq1= new SelectQueryImpl(new Table("Conversation"));
                        sq1.addSelectColumn(new Column("Conversation", "*"));
                        sq1.addSortColumn(new SortColumn(new Column("Conversation","CREATEDTIME"), false));
                        sq1.setCriteria(thread_Crit);
                        final DataObject reqThdDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq1);
                        final int threaded_count = reqThdDO.size("Conversation");
                        Long thdCreatedTime = null;
                        Long notifyCreatedTime = null;
                        Long senderId = null;
                        String notifyType=null;
                        if(threaded_count>0) {
                             thdCreatedTime  = (Long) reqThdDO.getFirstValue("Conversation", "CREATEDTIME");
                        }

                        final Criteria notifyIdCrit = new Criteria(Column.getColumn("Notify_WorkOrder","WORKORDERID"),parentReqId,QueryConstants.EQUAL);
                        final DataObject notifyCount = ResourcesUtil.getInstance().getPersistenceRemote().get("Notify_WorkOrder", notifyIdCrit);
                        final int notify_Count = notifyCount.size("Notify_WorkOrder");
                        if(notify_Count > 0) {
                             final SelectQuery sq2= new SelectQueryImpl(new Table("Notify_WorkOrder"));
                             sq2.addSelectColumn(Column.getColumn("Notify_WorkOrder", "*"));
                             sq2.addSortColumn(new SortColumn(Column.getColumn("Notify_WorkOrder","NOTIFICATIONID"), false));
                             sq2.setCriteria(notifyIdCrit);
                             final DataObject notifyIDObj = ResourcesUtil.getInstance().getPersistenceRemote().get(sq2);
                             final Long notificationId = (Long) notifyIDObj.getFirstValue("Notify_WorkOrder","NOTIFICATIONID");
                             final Criteria notifyCT_Crit = new Criteria(Column.getColumn("Notification","NOTIFICATIONID"),notificationId, QueryConstants.EQUAL);
                             notifyCreatedTime = (Long) DBUtilities.getInstance().getResultObject("Notification",notifyCT_Crit,"NOTIFICATIONDATE");
                             senderId =  (Long) DBUtilities.getInstance().getResultObject("Notification",notifyCT_Crit,"SENDERID");
                             notifyType = (String) DBUtilities.getInstance().getResultObject("Notification",notifyCT_Crit,"NOTIFICATIONTYPE");
                        }

                       // dataObject is updated
                      final Criteria critWoSt =  new Criteria(Column.getColumn("WorkOrderStates","WORKORDERID"),parentReqId,QueryConstants.EQUAL);
                      final DataObject dobjWoStates = ResourcesUtil.getInstance().getPersistenceRemote().get("WorkOrderStates",critWoSt);
                      if(dobjWoStates.containsTable("WorkOrderStates")){

                           if((thdCreatedTime != null && notifyCreatedTime != null)) {
                                if(thdCreatedTime > notifyCreatedTime) {
                                    dobjWoStates.set("WorkOrderStates", "NOTIFICATIONSTATUS", "REQ_REPLY");
                                    final Long unrepliedCount = (Long)dobjWoStates.getFirstValue("WorkOrderStates", "UNREPLIEDCOUNT");
                                    dobjWoStates.set("WorkOrderStates", "UNREPLIEDCOUNT",serviceDeskUtil.getUnRepliedCountForWorkOrder(unrepliedCount));
                                } else {
                                    if(senderId.intValue() == 1) {
                                         dobjWoStates.set("WorkOrderStates", "NOTIFICATIONSTATUS", "SYS_REPLY");
                                    } else if(!"REQFORWARD".equals(notifyType) && !"NOTIFYFORWARD".equals(notifyType)) {
                                         dobjWoStates.set("WorkOrderStates", "NOTIFICATIONSTATUS", "TECH_REPLY");
                                         dobjWoStates.set("WorkOrderStates", "UNREPLIEDCOUNT", null);
                                    } else {
                                         dobjWoStates.set("WorkOrderStates", "NOTIFICATIONSTATUS", "TECH_FORWARD");
                                    }
                                }
                            }
                            else if(thdCreatedTime == null && notifyCreatedTime != null) {
                                 if(senderId.intValue() == 1) {
                                     dobjWoStates.set("WorkOrderStates", "NOTIFICATIONSTATUS", "SYS_REPLY");
                                } else if(!"REQFORWARD".equals(notifyType) && !"NOTIFYFORWARD".equals(notifyType)) {
                                     dobjWoStates.set("WorkOrderStates", "NOTIFICATIONSTATUS", "TECH_REPLY");
                                     dobjWoStates.set("WorkOrderStates", "UNREPLIEDCOUNT", null);
                                } else {
                                     dobjWoStates.set("WorkOrderStates", "NOTIFICATIONSTATUS", "TECH_FORWARD");
                                }
                            }
                            else if(thdCreatedTime != null && notifyCreatedTime == null) {
                                 dobjWoStates.set("WorkOrderStates", "NOTIFICATIONSTATUS", "REQ_REPLY");
                                 final Long unrepliedCount = (Long)dobjWoStates.getFirstValue("WorkOrderStates", "UNREPLIEDCOUNT");
                                 dobjWoStates.set("WorkOrderStates", "UNREPLIEDCOUNT",serviceDeskUtil.getUnRepliedCountForWorkOrder(unrepliedCount));
                            }
                            else{
                                dobjWoStates.set("WorkOrderStates", "NOTIFICATIONSTATUS", "NO_REPLY");
                            }
                        }
                        ResourcesUtil.getInstance().update(dobjWoStates);
                }
		}catch(Exception e){
                    logger.log(Level.SEVERE," Exception while trying to split threaded request as new request "+woID.toString(),e);
                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request)
                                .getString("sdp.requests.viewrequest.spiliterrormsg"),true);

                    if(!setRequestFormValues(woID,request,udfVector)){
			return mapping.findForward("woListView");
                    }
                }
                  if("activity".equals(fromActivity )){
                                request.setAttribute("ActivityTab","fromActivityOnly");
                              }
		return redirect2ViewWO(mapping,woID);
	    }


	    /*--------------------------------------------------------------------------------
	     * To Release to Group
	     *--------------------------------------------------------------------------------*/
	    else if(mode!=null && mode.equals("releaseToQ")){
		    setViews(request);
			logger.log(Level.INFO," Release to Group");
                        request.setAttribute("operationName","releaseToQ");
			final Long woID=new Long(request.getParameter("woID"));
	    	try{
					logger.log(Level.INFO," woID "+request.getParameter("woID"));
					final Criteria c=new Criteria(Column.getColumn("WorkOrderStates","WORKORDERID"),woID, QueryConstants.EQUAL);
					DBUtilities.getInstance().updateColumnStatus("WorkOrderStates","OWNERID",null,c);
		        request.setAttribute("operationState","success");
		}catch(Exception e){
						request.setAttribute("operationState","failed");
						logger.log(Level.SEVERE," Exception while trying to release request to Queue.",e);
		}	
		    setRequestFormValues(woID,request,udfVector);
                 if("activity".equals(fromActivity )){
                              request.setAttribute("ActivityTab","fromActivityOnly");
                              }
			return redirect2ViewWO(mapping,woID);
	    }
		/*------------------End of Release to Group-------------------------------------------*/
              else if(mode != null && "markFCR".equals(mode)){
                    Boolean isFcr = false;
                    String msgType = "Success";
                    String message = "";
                    try{
                         Long woID = new Long(request.getParameter("woID"));
                         DataObject woStatesDO= ResourcesUtil.getInstance().getPersistenceRemote().get("WorkOrderStates",new Criteria(Column.getColumn("WorkOrderStates","WORKORDERID"),woID,QueryConstants.EQUAL));
                         Row woStatesRow  = woStatesDO.getRow("WorkOrderStates");
                         Integer statusId = (Integer) woStatesRow.get("STATUSID");
                         if(!(Boolean)woStatesRow.get("ISFCR") && serviceDeskUtil.isStatusType(statusId,"closed")){
                              woStatesRow.set("ISFCR",true);
                              woStatesDO.updateRow(woStatesRow);
                              ResourcesUtil.getInstance().getPersistenceRemote().update(woStatesDO);
                              DataObject histDO = woUtil.createHistory(woStatesDO,userID,"MARKFCR",null);
                              ResourcesUtil.getInstance().add(histDO);
                              isFcr = true;
                          }
                         message = ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.request.markedfcr");
                    }
                    catch(Exception e){
                         logger.log(Level.SEVERE,"Exception while marking FCR {0}", e);
                         msgType = "Failure";
                         message = ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.request.markfcr.failure");
                    }
                    JSONObject json = new JSONObject();
                    json.put("isFcr",isFcr);
                    json.put("msg_type",msgType);
                    json.put("msg",message);
                    final PrintWriter out =response.getWriter();
                    out.print(json);
                    out.close();
                    return mapping.findForward(null);
            }
            else if(mode != null && "unMarkFCR".equals(mode)){
                    Boolean isFcr = true; 
                    String msgType = "Success";
                    String message = "";
                    try{
                         Long woID = new Long(request.getParameter("woID"));
                         DataObject woStatesDO= ResourcesUtil.getInstance().getPersistenceRemote().get("WorkOrderStates",new Criteria(Column.getColumn("WorkOrderStates","WORKORDERID"),woID,QueryConstants.EQUAL));
                         Row woStatesRow  = woStatesDO.getRow("WorkOrderStates");
                         if((Boolean)woStatesRow.get("ISFCR")){
                              woStatesRow.set("ISFCR",false);
                              woStatesDO.updateRow(woStatesRow);
                              ResourcesUtil.getInstance().getPersistenceRemote().update(woStatesDO);
                              DataObject histDO = woUtil.createHistory(woStatesDO,userID,"UNMARKFCR",null);
                              ResourcesUtil.getInstance().add(histDO);
                              isFcr = false;
                          }
                         message = ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.request.unmarkfcr");
                    }
                    catch(Exception e){
                         logger.log(Level.SEVERE,"Exception while unmarking FCR {0}", e);
                         msgType = "Failure";
                         message = ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.request.unmarkfcr.failure");
                    }
                    JSONObject json = new JSONObject();
                    json.put("isFcr",isFcr);
                    json.put("msg_type",msgType);
                    json.put("msg",message);
                    final PrintWriter out =response.getWriter();
                    out.print(json);
                    out.close();
                    return mapping.findForward(null);
            }
            else{
		setViews(request);
			logger.log(Level.INFO," New Request "+f.getReqID());
			Long locUserID=null;
			if(f.getReqID()!=null && !f.getReqID().equals(""))
			{
				locUserID=new Long(f.getReqID());
			}
			else
			{
				locUserID=userID;
			}
                	final TreeMap qHash=QueueUtil.getInstance().getAllQueuesAsTree(departmentID);

                	if(qHash.isEmpty()==false){
	                	ServiceDeskUtil.getAsArrayListTM(qHash, request,"groupArrayList");
                        }
		        if(request.getSession().getAttribute("userType").equals("Requester") || "telephony".equals(fromModule))
			{
				 List roleName = (List)request.getSession().getAttribute("departmentRoleName");
                                 if(!roleName.contains("SCPSalesRep")){
				final String userName=serviceDeskUtil.getUserName(locUserID);
				f.setReqName(userName);
				f.setLocation(serviceDeskUtil.getUserDeptName(locUserID));
				f.setContactNumber(serviceDeskUtil.getUserContactNumber(locUserID));
				final Hashtable ht = CustomersUtil.getInstance().getCustomerNameForRequester(locUserID);
				final String custName = (String)ht.get("CustomerName");
				f.setCustomerName(custName);
				}
			}
			f.setReqID(locUserID.toString());
			f.setWorkstationID("0");
                        if(reqtemplate!=null){
                                woUtil.getRequestTemplateOrder(reqtemplate,isContactForm,request);
                        }
                        final String isSetUp = request.getParameter("isSetUp");
                        final String utype = request.getParameter("user");
                        logger.log(Level.INFO,"---->>>>> isSetup : {0} || user type : {1}",new Object[]{isSetUp,utype});
		    if((logreq!=null && logreq.equals("logRequest")) || (logQuickreq!=null && logQuickreq.equals("logRequest")))
		    {
			    final String userIDStr=request.getParameter("userID");	
			    final String accID = request.getParameter("accID");	
			    String name="";
			    String email="";
			    String mobile="";
			    String contactNo="";
			    String acc="";
			    String title="";
			    String desc="";
                            String twitterScreenName = "";
			    String str [] =request.getQueryString().split("&");
				for(int i=0;i<str.length;i++){
					if(str[i].startsWith("name")){
						name = URLDecoder.decode(str[i].split("=")[1],"UTF-8");
					}
					else if(str[i].startsWith("acc")){
						acc = URLDecoder.decode(str[i].split("=")[1],"UTF-8");
					}
					else if(str[i].startsWith("email")){
						email = URLDecoder.decode(str[i].split("=")[1],"UTF-8");
					}
					else if(str[i].startsWith("phone")){
						contactNo = URLDecoder.decode(str[i].split("=")[1],"UTF-8");
					}
					else if(str[i].startsWith("mobile")){
						mobile = URLDecoder.decode(str[i].split("=")[1],"UTF-8");
					}
					else if(str[i].startsWith("title")){
						title = URLDecoder.decode(str[i].split("=")[1],"UTF-8");
					}
					else if(str[i].startsWith("desc")){
						desc = URLDecoder.decode(str[i].split("=")[1],"UTF-8");
					}
				} 
                                if(accID != null && !"".equals(accID)){
                                    acc = (String)DBUtilities.getInstance().getResultObject("AaaOrganization",new Criteria(Column.getColumn("AaaOrganization","ORG_ID"),new Long(accID),QueryConstants.EQUAL),"NAME");
                                    request.setAttribute("customerID", new Long(accID));
                                }
				if(userIDStr!=null)
				{
					final Long requesterID=new Long(userIDStr);
					Long contactinfoid =null;
					Criteria user= new Criteria (Column.getColumn("AaaUser","USER_ID"), requesterID,QueryConstants.EQUAL);
					name =(String)DBUtilities.getInstance().getResultObject("AaaUser",user,"FIRST_NAME");
					Criteria usercontactinfo = new Criteria (Column.getColumn("AaaUserContactInfo","USER_ID"), requesterID,QueryConstants.EQUAL);
					contactinfoid =(Long)DBUtilities.getInstance().getResultObject("AaaUserContactInfo",usercontactinfo,"CONTACTINFO_ID");
					if(contactinfoid != null){
						Criteria contactinfo = new Criteria (Column.getColumn("AaaContactInfo","CONTACTINFO_ID"), contactinfoid,QueryConstants.EQUAL);
						contactNo =(String)DBUtilities.getInstance().getResultObject("AaaContactInfo",contactinfo,"LANDLINE");
						email =(String)DBUtilities.getInstance().getResultObject("AaaContactInfo",contactinfo,"EMAILID");
						mobile =(String)DBUtilities.getInstance().getResultObject("AaaContactInfo",contactinfo,"MOBILE");
					}
					Criteria custreq = new Criteria (Column.getColumn("Customer_Requester","REQUESTER_ID"), requesterID,QueryConstants.EQUAL);
					Long customerID =(Long)DBUtilities.getInstance().getResultObject("Customer_Requester",custreq,"CUSTOMER_ID");
					Criteria suba = new Criteria (Column.getColumn("SubAccount","SUBACCOUNTID"), customerID,QueryConstants.EQUAL);
					final Long issubacc =(Long)DBUtilities.getInstance().getResultObject("SubAccount",suba,"SUBACCOUNTID");
					if(issubacc != null){
						customerID  =(Long)DBUtilities.getInstance().getResultObject("SubAccount",suba,"PARENTACCOUNTID");
					}
					if(customerID != null){
						acc = (String)DBUtilities.getInstance().getResultObject("AaaOrganization",new Criteria(Column.getColumn("AaaOrganization","ORG_ID"),customerID,QueryConstants.EQUAL),"NAME");
						request.setAttribute("customerID", customerID);
					}
					request.setAttribute("contactID",requesterID);
                    Criteria twitterCrit = new Criteria(Column.getColumn("TwitterUser","USERID"),requesterID,QueryConstants.EQUAL);
                    twitterScreenName = (String) DBUtilities.getInstance().getResultObject("TwitterUser",twitterCrit,"SCREENNAME");
				}
				f.setReqName(name);
				f.setAccountName(acc);
				f.setCustomerName(acc);
				f.setEmail(email);
				f.setContactNumber(contactNo);
                f.setTwitterId(twitterScreenName);
				f.setMobile(mobile);
				f.setTitle(title);
				f.setDescription(desc);
                if(logreq!=null) {
		            return mapping.findForward("logrequest");
                }
                else {
                    return mapping.findForward("logQuickrequest");
                }
		    }
			

		    if(f.getReqID()!=null)
			{
			request.setAttribute("WOREQUESTERID",f.getReqID());
			}
		    	/*-----------authorize to create request--------*/	
                    	if(!SDAuthorizationUtil.getInstance().isUserPermitted(request, "CreateRequests"))
			   {
			    return mapping.findForward("AuthError");			
		           }
             List roleName = (List)request.getSession().getAttribute("departmentRoleName");
                if(roleName.contains("SCPSalesRep"))
                {
                   final String newWO4ACMgr = ServiceDeskUtil.getInstance().getGlobalConfigValue("NewWorkOrder", "AccountManager");
                   if(!("true".equals(newWO4ACMgr))){
                    return mapping.findForward("AuthError");
		
            	    }             
                }
                    return mapping.findForward("success");
                }
            }
            /*-------------------------------------------------------------------------------
             * To Add new Work Order 
             *--------------------------------------------------------------------------------*/
            else{
                f.setIsFcr(Boolean.parseBoolean(request.getParameter("mark_fcr")));
                Long woID=addWorkOrder(quickReq,reqtemplate,udfVector, f,departmentID,request);
                setViews(request);
                if(woID!=null && setRequestFormValues(woID,request,udfVector)) {
                    if("activity".equals(fromActivity )){
                              request.setAttribute("ActivityTab","fromActivityOnly");
                              }
                    return mapping.findForward("view_include");
                }
                else 
                   return mapping.findForward("woListView");
                
            	
            }
		/*------------------End of Add WO--------------------------------------------------*/
	}
	catch (Exception e)
		{
		  logger.log(Level.SEVERE,"Exception while processing the operation {0}",e);
		}

        final List roleName = (List)request.getSession().getAttribute("departmentRoleName");
                if(roleName.contains("SCPSalesRep"))
                {
                   final String newWO4ACMgr = ServiceDeskUtil.getInstance().getGlobalConfigValue("NewWorkOrder", "AccountManager");
                   if(!("true".equals(newWO4ACMgr))){
                    return mapping.findForward("AuthError");
		
            	    }
                }
		return mapping.findForward("success");
    }

}
