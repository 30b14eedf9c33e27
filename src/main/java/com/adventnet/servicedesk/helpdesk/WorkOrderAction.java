/*
 * Serves the request module as one Struts action. execute checks woMode, action and several flag
 * parameters in a fixed order; its branches either write plain text or JSON to the response and
 * return findForward(null), or fill request attributes and the WorkOrderForm and return a named
 * forward. Branches that show one work order pass through setRequestFormValues, which checks
 * department, roles and account before WorkOrderUtil fills the view. New requests go through
 * addWorkOrder, which resolves the requester, builds all rows in one DataObject, runs rules,
 * contract and SLA, saves, then notifies. Helpers read the woUtil field that execute sets first.
 */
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
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.StringUtil;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;

public final class WorkOrderAction extends CommonAction
{	
    /**
     * Set again from WorkOrderUtil.getInstance() at the start of every execute call and read by
     * helpers such as setRequestFormValues, checkSurvey, checkOperationalTime and several
     * branches. On an instance where execute has not run yet, it is still null, so those helpers
     * depend on execute having run first on the same object.
     */
    private WorkOrderUtil woUtil=null;
    /**
     * Created on the first getInstance call and returned unchanged afterwards. Creating it runs no
     * execute, so its woUtil field starts null.
     */
    private static WorkOrderAction workOrderAction = null;
    private static Logger logger = Logger.getLogger(WorkOrderAction.class.getName());

    /**
     * Synchronized so two first callers cannot each create an instance; every later call returns
     * the same object.
     */
    public static synchronized WorkOrderAction getInstance() throws Exception{
        if (workOrderAction == null) {
            workOrderAction = new WorkOrderAction();
        }
        return workOrderAction;
    }
    
    /**
     * Each call passes through a chain of parameter checks in a fixed order, so when a request
     * carries several controlling parameters, the earliest matching check decides what happens.
     * Branches that answer with text or JSON write and close the response writer themselves and
     * return findForward(null). View branches fill request attributes and the form and return a
     * named forward. If no branch returns, the sales-rep check at the end chooses between
     * AuthError and success.
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        // The base class runs first. Any exception it throws is printed and swallowed, so this
        // method goes on with its own handling whatever happened there.
        try{
        super.execute(mapping, form, request, response);
        }catch(Exception e){
            e.printStackTrace();
        }
        // Refreshed here, before any branch that reads woUtil, so every branch and helper reached
        // from this call sees a set value.
        woUtil= WorkOrderUtil.getInstance();
        logger.log(Level.INFO," Inside WorkOrderAction ........... ");
        WorkOrderForm f=(WorkOrderForm)form;
        // tabName and searchModule are set before any branch is chosen, so every mode, including
        // the ones that only write raw text, carries them.
        request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.requests")); 
        request.setAttribute("searchModule","Request");
        final ServiceDeskUtil serviceDeskUtil = ServiceDeskUtil.getInstance();
        // The work order id and its department are read once here. Many branches reuse them, while
        // others parse woID, woId or mainReqID from their own parameters or recompute departmentID
        // for another work order.
        Long woIDFromHttpRequest = serviceDeskUtil.getWOIDFromHttpRequest(request);
        Long departmentID=serviceDeskUtil.getWODepartmentId(woIDFromHttpRequest, request);
        // A missing woMode matches no mode branch. Without an add, update or editPage flag in the
        // form, such a call ends in the new-request form at the end of the labelled block.
        String mode = request.getParameter("woMode");
        // showTab=activity makes several view branches below set ActivityTab to fromActivityOnly
        // before they return.
        final String fromActivity = request.getParameter("showTab");
        logger.log(Level.INFO,"mode is "+mode);
        // WOMODE passes the raw mode, which may be null, to every page.
        request.setAttribute("WOMODE", mode);
        Long userID=serviceDeskUtil.getLoggedInUserID(request);
        HttpSession session = request.getSession(); 
        // The session user type is compared below with Requester and Technician. The equals calls
        // made on it and on the session attribute need it to be set.
        String usertype = (String)session.getAttribute("userType");
        
        // A global configuration value is handed to every page as ContactOrder, read once per call
        // whatever the mode.
        final String contactOrder = serviceDeskUtil.getGlobalConfigValue("AddRequestForm", "RequestFormView");
        request.setAttribute("ContactOrder", contactOrder);

        // Opening a request first runs the conversation migration for it when the global flag
        // reads exactly FALSE; any other value, or no value, skips it. Nothing here returns, so
        // the viewWO branch further down still builds the page. workID must be numeric when the
        // migration runs, or the Long constructor throws out of execute.
        if(mode!=null && "viewWO".equals(mode)){
                final String isConvMigra_Completed = serviceDeskUtil.getGlobalConfigValue("CONVERSATION_MIGRATION", "IS_CONVERSATION_MIGRATION_COMPLETED");
                final String workID=request.getParameter("woID");
                if(isConvMigra_Completed != null && "FALSE".equals(isConvMigra_Completed)){
                    ConversationUtil.getInstance().executeConversationMigration(new Long(workID));
                }
        }
        
        // archiveRequest archives closed requests in one of two ways. With isBulk=true it takes
        // every id matched by the list query kept in the session and archives them later in a
        // background thread. Otherwise it takes the comma-separated woIDs parameter and archives
        // them within this call. The answer is JSON when from=viewPage and the plain message text
        // otherwise; neither form returns a page.
        if(mode != null && "archiveRequest".equals(mode))
        { 
            
          Long[] selectedReqIDs= null; 
          final String isBulk = request.getParameter("isBulk");
          final String from = request.getParameter("from");
               String message = "";
               // Only the non-bulk path sets this to false, and only after something was archived.
               // On the bulk path it stays true, so the JSON answer carries error together with
               // the scheduled message.
               boolean isArchievedError=true;
          if("true".equals(isBulk)){
                  HttpSession httpSession = request.getSession();
                  // The list page keeps its count query in the session. That object is changed in
                  // place into a query that selects only the work order id column of every
                  // matching request.
                  SelectQuery sq=(SelectQuery) httpSession.getAttribute("WORKORDER_COUNT_QUERY");
                  if(sq != null){
                        
                      
                        // The id column is taken from the alias wo, so the stored query has to
                        // name the WorkOrder table with that alias for the generated SQL to work.
                        Column rCount=new Column("wo","WORKORDERID");
                        int i;
                         List selectColumns = sq.getSelectColumns();
                         int selectColumnsSize = selectColumns.size();
                         // Columns are removed from the highest index down, so each removal leaves
                         // the indexes still to be removed in place. The same order is used for
                         // the sort and group-by columns below.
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

                          // The rewritten query is turned into SQL text, and getAllIdsStringArray
                          // runs that text to collect the ids that the thread receives.
                          String query=RelationalAPI.getInstance().getSelectSQL(sq);
                          serviceDeskUtil.clearFromLocalCache("WORKORDER_COUNT_QUERY",request);
                          selectedReqIDs=WorkOrderUtil.getInstance().getAllIdsStringArray(query);

                  } 
                 // On the bulk path the scheduled message is shown at once, whether or not any id
                 // turns out to be closed later.
                 message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.arc.shedule.message");
                 // The thread starts itself in its constructor and this branch does not wait for
                 // it, so the answer only reports that archiving was scheduled. When no query was
                 // in the session, selectedReqIDs stays null and the thread archives nothing.
                 new ReqArchiveThread(selectedReqIDs, departmentID, userID,request);
                 ServiceDeskUtil.addInfoMessage(request, message);
          } else {
                String woIDs = request.getParameter("woIDs");
                 // woIDs must be a comma-separated list of numeric ids. A missing parameter or a
                 // non-numeric entry throws out of execute, since nothing here catches it.
                 // Example: "12,15" gives the ids 12 and 15.
                 final String[] stringSelReqIDs = woIDs.split(",");
                 final int stringSelReqIDsLen = stringSelReqIDs.length;
                 final Long[] selReqIds=new Long[stringSelReqIDsLen];
                 for(int i=0;i<stringSelReqIDsLen;i++){
                   selReqIds[i]=Long.valueOf(stringSelReqIDs[i]);
                 }
                 // The department of the first selected id is used for the whole list, both for
                 // requestDepartmentSession, whose result is not checked here, and for the archive
                 // call.
                 departmentID =serviceDeskUtil.getWODepartmentId(selReqIds[0], request);
                 serviceDeskUtil.requestDepartmentSession(request, departmentID);
                 // Only the closed requests among the selected ids are archived. If none are
                 // closed, the no-closed-request message is kept and nothing is changed.
                 final Long[] closedReqIDs= WorkOrderArchiveUtil.getInstance().checkForClosedReqs(selReqIds);
                 message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.arc.noclosedreq.message");
                 if(closedReqIDs != null && closedReqIDs.length > 0){
                      // Archiving runs under the first id's department and records the session
                      // user.
                      WorkOrderArchiveUtil.getInstance().archiveAndRemoveActualData(closedReqIDs, departmentID, userID, request);
                      message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.arc.success.message"); 
                      isArchievedError=false;
                 }
                 ServiceDeskUtil.addInfoMessage(request, message);
          }
          // For the view page the answer is an empty JSON object on success, or an object with
          // error true and the message.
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
               // findForward(null) is returned once the body is written, as in the other
               // raw-answer branches of this method, so no page is rendered on top of the text.
               return mapping.findForward(null);

            }
                response.setContentType("text/plain");
                final PrintWriter out  = response.getWriter();
                out.print(message);
                out.close();
                return mapping.findForward(null);
        }	

        // getWorkOrderDescription writes the description as HTML only after setRequestFormValues
        // has run its department and role checks for that id. A refused check returns with nothing
        // written. Those checks also leave view attributes on the request, which this branch does
        // not use.
        if("getWorkOrderDescription".equals(mode)){
            String woID = request.getParameter("woID");
            if(!setRequestFormValues(new Long(woID),request,new Vector())){
                return mapping.findForward(null);
            }
            String woDescription = WorkOrderUtil.getInstance().getWorkOrderDescription(new Long(woID));
            response.setContentType("text/html");
            final PrintWriter out=response.getWriter();
            out.print(woDescription);
            out.close();
            return mapping.findForward(null);
        }
        
        // approvalAction and action are read once here and checked after the note modes, so a call
        // carrying one of them together with an earlier mode is handled by that mode.
        final String approvalAction =request.getParameter("approvalAction");
        final String action = request.getParameter("action");
        // viewWOTasks builds the task list and the event list of one work order for the
        // tasks-and-events fragment. Each list is wrapped in a Hashtable keyed by the work order
        // id, and each attribute is set only when its list is non-empty, so the fragment reads a
        // missing attribute as no entries. A missing woID skips both lists, an error is only
        // logged, and the fragment is returned either way.
        if(mode!=null && mode.equals("viewWOTasks")){
            final String tag_woID=request.getParameter("woID");
            try{
                if(tag_woID!=null){
                    Long woID=new Long(tag_woID);
                    Hashtable hashForActTask = new Hashtable();
                    Hashtable hashForActEvent =new Hashtable();                                                          
                    // The same helper builds both lists; only the Tasks or Events kind passed to
                    // it differs.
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
        	
        // assessWO hands every assessment value read from the request to the assessment view as
        // one JSON object.
        if("assessWO".equals(mode)){
            WOAssessmentUtil woAssessUtil = WOAssessmentUtil.getInstance();
            JSONObject assessObj = woAssessUtil.getAllValueAsJsonObject(request);
            request.setAttribute("assessDetails", assessObj);
            return mapping.findForward("assessmentView");
        }
        
        // printTimeEntry expands the $TimeEntry placeholder from the work order's cost model into
        // printable time-entry text, and adds the work order title alongside it for the time-entry
        // page.
        if(mode!=null && mode.equals("printTimeEntry")){
            final String woID=request.getParameter("woID");
            final CVTableModelImpl cm = (CVTableModelImpl) SelectQueryUtil.getInstance().getRequestCostCVModel(woID);
            final String descr = "$TimeEntry";
            String timeEntry = NotificationStringParser.getInstance().replaceTimeEntry(descr,cm,request);
            // The title is read by a criterion on the woID parameter as given, one row from
            // WorkOrder.
            Criteria woSubCrit = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),woID,QueryConstants.EQUAL);
            String woTitle = (String)DBUtilities.getInstance().getResultObject("WorkOrder",woSubCrit,"TITLE");
            request.setAttribute("woTitle",woTitle);
            request.setAttribute("timeSheetPrintDetails",timeEntry);
            return mapping.findForward("timeEntryDetails");
        }
        
        // viewTimeEntryDetails passes the owner id, or the string "0" when the work order has no
        // owner, and the cost model to the time-entry page. Any model attribute already on the
        // request is removed first, and the cost model goes in as costCVModel.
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
        
        // jobSheetPrintWO fills the chosen job sheet text in steps, each taking the text the
        // previous one returned: organization details, notes, time entries, product fields,
        // contact additional fields, and finally the general placeholders from the job sheet
        // DataObject. Without a department the preview is an empty string, and the print preview
        // page is shown either way.
        if(mode!=null && mode.equals("jobSheetPrintWO")){
            String descr ="";
            if(departmentID != null ) {
                Object obj = null;
                Long accID = null;
                String jobSheetId = request.getParameter("jId");
                // jId picks which job sheet description of the department is used as the template
                // text.
                descr = serviceDeskUtil.getJobSheetDescription(departmentID, request, jobSheetId);
                // Organization details come from a query built by NotificationFactory and read
                // through the remote persistence layer.
                final SelectQuery orgsql = NotificationFactory.getInstance().getSelectQuery("Organization", null, null);
                final DataObject ogrdObject = ResourcesUtil.getInstance().getPersistenceRemote().get(orgsql);
                descr = NotificationStringParser.getInstance().replaceOrgDetails(ogrdObject, descr);
                // Notes and the cost model are read for the id taken from the HTTP request at the
                // top of execute.
                List notesList=WorkOrderUtil.getInstance().getNotesForWorkorder(woIDFromHttpRequest, true, request);
                descr=NotificationStringParser.getInstance().replaceNotes(descr, notesList,request);
                CVTableModelImpl cm = (CVTableModelImpl) SelectQueryUtil.getInstance().getRequestCostCVModel(woIDFromHttpRequest.toString());
                descr = NotificationStringParser.getInstance().replaceTimeEntry(descr,cm,request);
                // The job sheet DataObject is loaded for the work order and department; the
                // product, contact and final placeholder steps all read from it.
                final SelectQuery sql= NotificationFactory.getInstance().getSelectQuery("JobSheet",woIDFromHttpRequest.toString(),departmentID);
                final DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
                // Product fields are filled only when the job sheet data has both a product row
                // and an account row carrying values. The product query is keyed by both the
                // product id and the account id.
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
                // Contact additional fields need both the department and the requester of the work
                // order; either one missing skips them, and the general placeholders are still
                // replaced below.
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
        // loadConversations builds the conversation list of one work order in a TreeMap ordered by
        // AlphabeticSortImpl: all notes when loadconv=allnotes, otherwise all conversations
        // filtered by the three flags below. woId must be numeric, or the Long constructor throws
        // out of execute.
        if("loadConversations".equals(mode)){
            final String woId = request.getParameter("woId");
            final String sysreplies = request.getParameter("sysreplies");
            final String isWoPrint = request.getParameter("isWoPrint");
            final String loadconv = request.getParameter("loadconv");
            boolean reqReplies = false;
            boolean removeSystemReplies = true;
            boolean hasNotes = true;
            TreeMap converDetails = new TreeMap(new AlphabeticSortImpl());
            // A requester session sets req_convs to true; sys_convs stays true unless
            // sysreplies=true; notes_convs is always true. The three values reach
            // getAllConversations together in one map.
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
            // CONDETAILS is set only when something was found, so the fragment must treat a
            // missing attribute as an empty list. isWoPrint, sysreplies, displayAll and woID are
            // set either way.
            if(converDetails.size()>0){
                request.setAttribute("CONDETAILS",converDetails);
            }
            request.setAttribute("isWoPrint", isWoPrint);
            request.setAttribute("sysreplies", sysreplies);
            request.setAttribute("displayAll", "true");
            request.setAttribute("woID", new Long(woId));
            return mapping.findForward("loadConversations");
        }
        // deleteNotes is taken only in a Technician session; for any other user type the call
        // falls through to the later checks. The answer is the text true once deleteNote returns,
        // and a failure throws out of execute instead of answering false.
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
        // updateNotes copies only the keys present in the items JSON into the map for updateNote.
        // woId and notesId are parsed to Long, notifyTech becomes on only for the string true, and
        // notesText passes through checkJSONStr. The session user is added as userID, and the
        // answer is true once updateNote returns.
        if("updateNotes".equals(mode))
        {
            String msg = "false";
            final String jsonString = request.getParameter("items");
            // items must parse as a JSON object, or the constructor throws out of execute.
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
        // approvalAction: approve and approveAndLogin both approve the contact for the current
        // department and always send the acknowledgement, even when the approval returned false.
        // approveAndLogin also sets the account info, but only on success. The answer is success
        // or failure, and any other value answers failure without changing anything.
        if(approvalAction!=null){
            String msg="failure";
            // contactId must be numeric, or the Long constructor throws out of execute.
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
      
        // Change_Account reads the account and sub-account names from the raw query string and
        // decodes them as UTF-8 instead of using getParameter. The sub-account, when known, is the
        // one imported into the department. An account name with no organization is added for the
        // department, and the work order is then linked to the account id and the sub-account id.
        if(action != null && action.equals("Change_Account")){
        	String msg = "failure";
        	try{
	        	String accName = null;
                String subAccName = request.getParameter("subAccName");
				// Pairs are split on &, and for a pair starting with accountName the text after
				// its first = is decoded, so accountName=North%20Team gives "North Team". A pair
				// with nothing after = has no second part and throws, which the catch below turns
				// into the failure answer.
				String str [] =request.getQueryString().split("&");
				for(int i=0;i<str.length;i++){
					if(str[i].startsWith("accountName")){
						accName = URLDecoder.decode(str[i].split("=")[1],"UTF-8");
					}
					 // subAccName is reset from getParameter on every pass. It is replaced by the
					 // decoded raw value only on the pass that reads a subAccName pair, and only
					 // when the parameter is non-empty.
					 subAccName = request.getParameter("subAccName");
					 if ( subAccName != null &&  !subAccName.equals("") &&  str[i].startsWith("subAccName")){
							subAccName = URLDecoder.decode(str[i].split("=")[1],"UTF-8");
					}
				}
				if(accName!=null && !"".equals(accName.trim())){
					accName = accName.trim();
     			    Long custID = null;
					// The account is looked up by its trimmed name; a name with no organization
					// leaves accID null until it is added below.
					Long accID = serviceDeskUtil.getOrganizationID(accName);
					 Long subAccID=null;
					if ( subAccName !=  null && !"".equals( subAccName.trim())){
						 subAccName =  subAccName.trim();
						subAccID = serviceDeskUtil.getOrganizationID(subAccName);
					}

					// custID prefers the sub-account for the import step, while
					// changeWorkOrderAccount below still receives the account id and the
					// sub-account id separately.
					if (subAccID != null){
						custID = subAccID; 
					}
					else {
						custID = accID;   
					}   

					
                    // A failed import is logged and the account change still goes ahead.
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
                    
					// An account name with no organization is added for the department, and its id
					// is used from here on. custID was chosen before this, so a newly added
					// account takes no part in the import above.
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
            // The answer is success only when changeWorkOrderAccount returned. A blank account
            // name leaves failure without any exception, and any exception is logged and also
            // answers failure.
            response.setCharacterEncoding("UTF-8");
	        response.setContentType("text/plain");
	        final PrintWriter out  = response.getWriter();
	        out.print(msg);
	        out.close();
	        return mapping.findForward(null);
        }
        // updateRequestsForContact updates the account on the given user's work orders in this
        // department. The answer is true or false, and a non-numeric userID also answers false
        // through the catch.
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
        // addTag reads the tag name from the raw query string and decodes it as UTF-8; with no
        // tagName pair it stays null. addTagForWorkOrder links an existing tag or creates one,
        // then the work order's tags are reloaded for the fragment.
        if("addTag".equals(action)){
            Long woId = woIDFromHttpRequest;
            String tagName = null;
            final String[] tagEN = request.getQueryString().split("&");
            for(int count = 0 ; count < tagEN.length ; count++){
                if(tagEN[count].startsWith("tagName")){
                    tagName = URLDecoder.decode(tagEN[count].split("=")[1],"UTF-8");
                }
            }
            // Tags are added and reloaded for the id read from the HTTP request at the top of
            // execute.
            addTagForWorkOrder(woId,tagName,departmentID,request);
            setWorkOrderTags(woId,request);
            final Hashtable workorderTags = (Hashtable)request.getAttribute("workorderTags");
            final String isTagExits = (String)request.getAttribute("tagExists");
            // tagExists is set only when the work order already had the tag. Then no flag,
            // history, timestamp or index update is made, and only the reloaded tag list is shown.
            if (isTagExits == null) {
                final int woTagSize = workorderTags.size();
                // HAS_TAGS is written only when the reloaded set holds exactly one tag, which is
                // when this tag is the first. With more tags the stored flag is left as it is.
                if(woTagSize>0 && woTagSize<=1) {
                    DBUtilities.getInstance().updateColumnStatus("WorkOrder", "HAS_TAGS", Boolean.TRUE, new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL));
                }
                // A CREATE history row with the tag name is written, then the last-updated time
                // and the search index entry of the work order are refreshed.
                addTagHistory(woId, userID, "CREATE", tagName);
            WorkOrderUtil.getInstance().updateLastUpdatedTime(woId, new Long(System.currentTimeMillis()));
            serviceDeskUtil.enterIndexDetails("WorkOrder", "Request", "Update", woId, departmentID);
            }
            return mapping.findForward("workorderTags");
        }
        // deleteTagName deletes the link row by the woID and tagID parameters, while the reload,
        // the flag, the history and the index use the id read at the top of execute. Without tagID
        // nothing is deleted, yet a DELETE history row and the timestamps are still written.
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
            // HAS_TAGS is cleared once the reloaded set is empty.
            if(workorderTags.size() < 1) {
                DBUtilities.getInstance().updateColumnStatus("WorkOrder", "HAS_TAGS", Boolean.FALSE, new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL));
            }
            addTagHistory(woId, userID, "DELETE", tagName);
            WorkOrderUtil.getInstance().updateLastUpdatedTime(woId, new Long(System.currentTimeMillis()));
            serviceDeskUtil.enterIndexDetails("WorkOrder", "Request", "Update", woId, departmentID);
            return mapping.findForward("workorderTags");
        }
        // addNote needs NOTES in the items JSON, since get throws without it. ISPUBLIC present, or
        // a requester session, makes the note public. ISNOTIFY turns technician notification on,
        // but an empty NOTIFY_LIST turns it back off, while a missing one leaves it on. The answer
        // is success once addNotes returns.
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
            // Notes are always added with the note type text technician, whatever the session user
            // type; only isPublic changes for requesters.
            WorkOrderUtil.getInstance().addNotes(new Long(woId),notesText,userID,isPublic,notifyTechnician,"technician",notifyTechList);
            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/plain");
            final PrintWriter out  = response.getWriter();
            out.print(value);
            out.close();
            return mapping.findForward(null);
        }
         // assignLabel and removeLabel share one path: the session user and department are added
         // to the items JSON before it reaches WorkOrderUtil. A failure answers false##scp##
         // followed by the exception message; otherwise the answer is true.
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


         // fromModule is kept for the new-request branch, where the value telephony fills in the
         // requester's details the same way as a requester session.
         String fromModule = f.getFromModule();	 
         // quickCreate opens the log-request form with the quickCreate flag only for a Technician
         // who has the CreateRequests permission. Anyone else is sent to the list view.
         if("quickCreate".equals(mode)){
             if(!(request.getSession().getAttribute("userType").equals("Technician") && SDAuthorizationUtil.getInstance().isUserPermitted(request, "CreateRequests"))){
                 return mapping.findForward("woListView");

             }
             request.setAttribute("quickCreate","quickCreate");
             return mapping.findForward("logrequest");
         }

        	// searchContact=searchContact shows the contact search page with only the default
        	// views set, before any template or form work is done.
        	String searchContact = request.getParameter("searchContact");
    		if(searchContact != null && "searchContact".equals(searchContact))
    		{
    			setViews(request);
    			return mapping.findForward("searchContact");
    		}
            // The department's request templates are loaded once and used both to choose the
            // template id and to read its name.
            DataObject reqTempDO =serviceDeskUtil.getRequestTemplateDO(departmentID);


         // A template already in the form wins over the id derived from the reqTemplate parameter,
         // though getRequestTemplateID still runs in both cases. Example: form value 5 with
         // parameter 7 gives 5; an empty form value with parameter 7, visible and not deleted,
         // gives 7.
         String reqTemplate = f.getReqTemplate();
         String reqtemplate = request.getParameter("reqTemplate");
         // isContactForm is the string true for requester sessions and false otherwise, and is
         // passed to getRequestTemplateOrder wherever the template's field order is loaded.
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
         // When a template id was found, its name is read from the loaded template list for the
         // page, and the form keeps the id.
         if(reqtemplate != null){
             String templateName = (String) reqTempDO.getValue("RequestTemplate_List","TEMPLATENAME",new Criteria(Column.getColumn("RequestTemplate_List","TEMPLATEID"),reqtemplate,QueryConstants.EQUAL));
             logger.log(Level.INFO,"templateName : "+templateName);  
             request.setAttribute("reqtemplateName",templateName);
             f.setReqTemplate(reqtemplate);
         }
         final String frmmod=request.getParameter("module");  
        // module=quickEdit marks the call, and the edit branch then returns the quick-edit page.
        if (frmmod!=null && frmmod.equals("quickEdit")) {
            request.setAttribute("quickEdit", true);
        }
        final String suggestSolution = request.getParameter("suggestSolution");        

        // suggestSolution takes the search text from the raw query string and splits it only at
        // the first =, so search=x=y gives "x=y" after decoding. The answer is the
        // suggested-solutions text, or false when the search finds no solution ids.
        if(suggestSolution != null && "suggestSolution".equals(suggestSolution))
        {  
        	String search = null; 
			String str [] =request.getQueryString().split("&");
			for(int i=0;i<str.length;i++){
				if(str[i].startsWith("search")){
					search = URLDecoder.decode(str[i].split("=", 2)[1],"UTF-8");
				}
			}
			logger.log(Level.INFO," Search before"+search);
			String value = "false";
            // Solutions are searched within the department read at the top of execute.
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
	    // updateFollowers writes history first, then saves the new list and moves the last-updated
	    // time. The answer is the reloaded follower list, which getFollowersList leaves in the
	    // FOLLOWERS_LIST_ARRAY request attribute, or failure on any error.
	    if("updateFollowers".equals(mode))
           {
                final String workId = request.getParameter("id");
           	// id must be numeric. This parse sits outside the inner try, so a bad id ends in the
           	// outer catch of the labelled block instead of answering failure.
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
           // delFollower deletes the follower described by the items JSON, records a history row
           // for it, and answers with the reloaded list, or failure on any error.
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
                // For requesters the template list comes from templateDefinitionStr and for
                // everyone else from templateDefinition. The level, status, mode and priority
                // lists are built with no selected value, and the categories are set both as a
                // list and as a map.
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
		
	    // editWO loads the user-defined fields with the values stored for that work order; every
	    // other mode gets the field definitions only. UDFProp is set only when at least one field
	    // exists.
	    Vector udfVector=null;
        
        if(mode != null && mode.equals("editWO"))
           {
        	String woID=request.getParameter("woID");
        	// Clearing UpdateWO keeps the update branch further down from running during an edit
        	// request.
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
	 
	    // reopen=openRequest reopens the work order before the mode is handled. Nothing here
	    // returns, so the page for the current mode is still built afterwards.
	    String reopen = request.getParameter("reopen");
            logger.log(Level.INFO, "reopen reopen reopen reopen reopen reopen reopen reopen reopen "+reopen);
            if(reopen != null && "openRequest".equals(reopen))
            {
                final String woID=request.getParameter("woID");
                final String comments = request.getParameter("reOpenComment");
                logger.log(Level.INFO,"woID : "+woID+" comments : "+comments);
                // The server scheme is passed along with the user and the comment for the reopen.
                final String proto = serviceDeskUtil.getScheme();
                WorkOrderUtil.getInstance().openRequest(woID,userID,proto,comments);
                
            }

            final String logreq = request.getParameter("logRequest");
            
        final String logQuickreq = request.getParameter("logQuickreq");
        logger.log(Level.INFO, " f.getAddWO() : "+f.getAddWO()+" f.getQuickReq() : "+f.getQuickReq());
            String quickReq = f.getQuickReq();
        // An empty quickReq, as opposed to a missing one, marks a return from quick create for the
        // page.
        if(quickReq != null && quickReq.equals("") ){
            request.setAttribute("fromQuickCreate","fromQuickCreate");
        }
        // The call is not an add when addWO is null and quickReq is null, empty or the text null;
        // then an update or one of the mode branches runs. Any other quickReq value, or a set
        // addWO, reaches the final else that adds a new work order.
        if(f.getAddWO() == null && (quickReq == null || quickReq.equals("") || quickReq.equals("null")))
            {
            // Update: the requester is resolved again from the form, the followers list is saved,
            // and the update is applied. On success the view page of the work order follows, and a
            // failed update forwards back to the edit page.
            if(f.getUpdateWO()!=null)
                   {		
                logger.log(Level.INFO," Update Request ");
                final String woID = f.getWorkOrderID();
                Long workOrderId = new Long(woID);
                // The department is taken from the work order being updated, not from the id read
                // at the top of execute.
                departmentID=serviceDeskUtil.getWODepartmentId(workOrderId, request);
                logger.log(Level.INFO," woID "+woID);
                final String reqName = f.getReqName();
                String reqID = f.getReqID();
                
                String followersList = f.getAutoCCList();

                 if(reqtemplate!=null){   
                        f.setReqTemplate(reqtemplate);
                    }
		 Long crtById = serviceDeskUtil.getLoggedInUserID(request);
                // Followers are saved before the update itself, so they stay changed even when the
                // update below fails.
                WorkOrderUtil.getInstance().updateFollowersList(workOrderId,followersList,crtById,"WorkOrder_CCList");    
                Long requesterID =null;

                // A blank reqID counts as no requester; any other value must be numeric.
                if(reqID != null){
                	
                    reqID = reqID.trim();
                    if(reqID.equals("")){
                        reqID = null;
                    }else{
                        requesterID = new Long(reqID);
                    }
                }

                // The contact fields typed in the form feed the requester lookup below, which for
                // technicians also writes them back to the stored contact.
                final String email = f.getEmail();
                final String screenName = f.getTwitterId();
                final String mobile = f.getMobile();
                final String contactNumber = f.getContactNumber();
                final String customerName = f.getCustomerName();
                f.getProdId();
                logger.log(Level.INFO," email = "+email+" mobile = "+mobile+ " contactNumber = "+contactNumber+" customerName = "+customerName);
                // timeEntryAbsent tells the page that the work order has no charge row yet.
                final Criteria reqchcrit=new Criteria(Column.getColumn("RequestCharges","WORKORDERID"),woID,QueryConstants.EQUAL);
                final Long reqchcpresent=(Long)DBUtilities.getInstance().getResultObject("RequestCharges",reqchcrit,"REQUESTCHARGEID");
                if(reqchcpresent==null)
                {
                  request.setAttribute("timeEntryAbsent","timeEntryAbsent");
                }
                final String usertypename = f.getUsertypename();
                final String editAccountName = f.getEditAccountName();
                final String accountName = f.getAccountName();
                logger.log(Level.INFO," accountName ----> "+accountName+" editAccountName : "+editAccountName);
                logger.log(Level.INFO," reqID ----> "+reqID+" reqName : "+reqName);
                logger.log(Level.INFO," usertypename ----> "+usertypename);
					
                // For technicians, editAccountName false resolves the contact without touching
                // accounts, and true also links it to the typed account and copies that name into
                // the form; any other value keeps the posted reqID. Every other user type goes
                // through checkUserID.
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
                // The status before the update is read now, so the failure path below can still
                // tell the page whether the request was open, on hold or closed.
                Integer statusID =(Integer)DBUtilities.getInstance().getResultObject("WorkOrderStates",new Criteria(Column.getColumn("WorkOrderStates","WORKORDERID"),new Long(woID),QueryConstants.EQUAL),"STATUSID");

                try
                {
                    Boolean updateStatus=false; 
				try
                                {           f.setReqID(reqID);
                                            f.setIsFcr(Boolean.parseBoolean(request.getParameter("mark_fcr")));
						// updateRequest receives the form carrying the resolved requester and the
						// mark_fcr parameter. A false result or any exception leads back to the
						// edit page.
						updateStatus=woUtil.updateRequest(woID,f,request,false);
						logger.log(Level.FINE,"update status for workorder "+woID+" : "+updateStatus);
				}
                                catch(ServiceDeskException updateExp){
                                    updateStatus = false;
                                    logger.log(Level.SEVERE,"update of workorder "+woID+"failed. "+updateExp.getMessage());
                                    int errCode = updateExp.getErrorCode();
                                    // For the one error code handled here, the exception's result
                                    // object lists the fields that must be filled before closing.
                                    // They are appended to the failure text, comma-separated, with
                                    // technician shown as the support-rep label, and the whole
                                    // text becomes a warning message.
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
                                // On failure the form is reset to the logged-in user as requester,
                                // and a new forward to the editWO path of the same work order is
                                // returned.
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
                            // The stored status is turned into Open with hold or unhold, or
                            // Closed, the same way as on the edit page.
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
			
			// After an update the form loses the update flag, title and description and gets the
			// logged-in user as requester, so none of this update's input remains in it.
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
                        // The view is shown only when setRequestFormValues allows it, and then the
                        // browser goes through the viewWO path of the work order. A refused view
                        // goes to the list.
                        if(setRequestFormValues(new Long(woID),request,udfVector))
                        {
                            // Tags and the recent items list are updated only for a view that
                            // passed the checks.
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
                // editWO checks the ModifyRequests role for this work order before anything is
                // loaded. Without it the user gets a failure message and the list view.
                if( ! serviceDeskUtil.isRolePresentForWoId(request, woIDFromHttpRequest, "ModifyRequests")){
                     final String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.noprivilege2edit");
                     ServiceDeskUtil.addFailureMessage(request, message, false);
                     logger.log(Level.SEVERE, message);
                     return mapping.findForward("woListView");
                  
                }
	        // A work order outside the session department also goes to the list view, with no
	        // message added here.
	        if(!serviceDeskUtil.requestDepartmentSession(request, departmentID)){
	        	return mapping.findForward("woListView");
	        }
                	

			setViews(request);
			logger.log(Level.INFO," Edit Request ");
		    request.setAttribute("EditRequest","EditRequest");
			Long woID=woIDFromHttpRequest;
                        String frompage=null;
                        // fromPage is passed to the edit page unchanged.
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
	        	    // Times default to 0 and due times to -1. The checks below format only values
	        	    // above 0, so either default leaves that date empty in the form.
	        	    long createdTime = 0;
                long dueByTime = -1;
                long frDue=-1;
                long completedTime = 0;
                long respondedTime=0;
                Integer prodId=null;
                Long departmentid=null;
                Long reqTemplateID = null;
                final Criteria c=new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, QueryConstants.EQUAL);
                // An empty result means the id does not exist; the list view is shown with the
                // not-found message.
                final DataObject woDO=ResourcesUtil.getInstance().getPersistenceRemote().getForPersonality("WorkOrder", c);
                if(woDO.isEmpty()) {
                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.search.requestid"), false);
                    return mapping.findForward("woListView");
                }
                // checkSurvey sets the survey attributes from the same DataObject before the rest
                // of the edit data is read.
                checkSurvey(woID,woDO,request);
                if(woDO.containsTable("WorkOrder") && woDO.containsTable("WorkOrderStates"))
                {
                    Row woRow = woDO.getFirstRow("WorkOrder");
                    Boolean isWOParent = (Boolean)woRow.get("ISPARENT");
                    // Only parent work orders can be edited; a child gets the same not-found
                    // message.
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
                    // A work order without a stored template falls back to the department's
                    // default template.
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
                // The resolution goes into the form only when one is stored and not null, so an
                // earlier form value stays otherwise.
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
                // A template already in the form wins over the one stored on the work order.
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
                // Location, contact number, mobile, screen name and email come from the
                // requester's current contact details, not from anything stored on the work order.
                f.setLocation(serviceDeskUtil.getUserDeptName(reqID));
                final Criteria c1=new Criteria(Column.getColumn("WorkOrder_Account","WORKORDERID"),woID,QueryConstants.EQUAL); 
				
                // The account name is shown only when the work order has an account row.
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
                // The followers lookup also leaves its list attributes on the request for the edit
                // page.
                followersList = serviceDeskUtil.getFollowersList(woID,null,null,request,"WorkOrder_CCList");
                // A due time above 0 is formatted for the logged-in user and triggers the
                // operational-time check for the work order's department; 0 or -1 clears the
                // form's due date. DBTime carries the raw value in both cases.
                if(dueByTime>0){
                    f.setDueByDate(ServiceDeskUtil.getTimeAsString(userID,new Long(dueByTime),"dd MMM yyyy, HH:mm:ss",""));
                    request.setAttribute("DBTimeStr",ServiceDeskUtil.getTimeAsString(userID,new Long(dueByTime),"dd MMM yyyy, HH:mm:ss",""));
                    checkOperationalTime(request,departmentid);
                    
                }
                else{
                    f.setDueByDate(null);
                }
                request.setAttribute("DBTime",new Long(dueByTime));
                // The first-response due time follows the same rule: formatted only above 0, with
                // FRDTime carrying the raw value.
                if(frDue>0){
                    f.setFrDueByDate(ServiceDeskUtil.getTimeAsString(userID,new Long(frDue),"dd MMM yyyy, HH:mm:ss",""));
                    request.setAttribute("FRDTimeStr",ServiceDeskUtil.getTimeAsString(userID,new Long(frDue),"dd MMM yyyy, HH:mm:ss",""));
                }
                else                      
                    f.setFrDueByDate(null);
                request.setAttribute("FRDTime",new Long(frDue));

                // completed and responded are set only for times above 0, so the page reads their
                // absence as not yet completed or responded.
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
                                        
	                 // With a group, the group list is built around the selected group and the
	                 // form gets its id; without one the plain department list is used.
	                 if(woDO.containsTable("WorkOrder_Queue")) {
	                     groupID =(Long)woDO.getFirstValue("WorkOrder_Queue", "QUEUEID");
                             ServiceDeskUtil.getAsArrayList(woUtil.groupDefinition(departmentid,groupID), request,"groupArrayList");
	                	 f.setGroup(groupID.toString());
	                 }else{
                         ServiceDeskUtil.getAsArrayList(woUtil.groupDefinition(departmentid), request,"groupArrayList");
	                 }

                     // A work order with no owner shows technician 0.
                     if(technicianID != null){
                    	 f.setTechnician(technicianID.toString());
                     }else {
                         f.setTechnician("0");
                     }
                     if(modeID != null && !modeID.equals("") && !modeID.equals("0")){
                        ServiceDeskUtil.getAsArrayList(woUtil.modeDefinition(departmentid,modeID), request,"modeArrayList");
                    	 f.setModeID(modeID.toString());
                     }

                     // Sub-category is shown only under a category, and item only under a
                     // sub-category.
                     if(categoryID != null){
                         f.setCategory(categoryID.toString());
                         if(subCategoryID != null){
                            f.setSubCategory(subCategoryID.toString());
                            if(itemID != null){
                                f.setItem(itemID.toString());
                            }

                                
                         }

                    	 
                     }

                     // Priority and level lists are rebuilt around the stored value, so the
                     // selected value is present in the list.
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
                             // A pending status shows as Open, with hold when it stops the clock
                             // and unhold otherwise. The department's Resolved status shows as
                             // Resolved, and any other status as Closed.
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

                     // Stored user-defined values are copied into the form and passed to the page
                     // as valueMap.
                     if(udfVector.size()>0){
                        serviceDeskUtil.setUDFColumValues("WorkOrder_Fields",udfVector,woID,f);
                        final HashMap valueMap = f.getUdfMap();
                        request.setAttribute("valueMap",valueMap);
                     }
                     if(reqtemplate!=null){
                         woUtil.getRequestTemplateOrder(reqtemplate,isContactForm,request);
                     }
                     // The FCR popup data is sent only when the work order is not yet FCR and the
                     // department allows the popup; the page then gets the completed status ids,
                     // otherwise null.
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
                            // A load failure is only logged; the edit page is still returned with
                            // whatever the form received so far.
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
                // viewWOHistory keeps a non-blank sortby in the session as h_sortby and reuses it
                // on later calls that omit it.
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
                // The history arrives as one JSON object built for the id read at the top of
                // execute.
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
                // This branch serves viewWO, viewWOResolution, printWO and viewWOApproval, and any
                // call whose form carries editPage. printWO also marks the CC properties for the
                // print layout.
                if(mode.equals("printWO")){
                    String identifyLoc = "PrintView";
                    request.setAttribute("WOCCProp",identifyLoc);
                }
                setViews(request);
                logger.log(Level.INFO," View Request ");

                // fromTimeEntry is passed on only when it is exactly true.
                String fromTimeEntry = request.getParameter("fromTimeEntry");
                if("true".equals(fromTimeEntry)){
                    request.setAttribute("fromTimeEntry",fromTimeEntry);
                }
                String updateRequester = (String) request.getAttribute("updateRequester");
                String woID = null;
                // With editPage the id comes from the form; otherwise from the woID parameter.
                if(f.getEditPage()!=null){
                        logger.log(Level.INFO," getEditPage ");
                        woID = f.getWorkOrderID();
                }
                else {
                        logger.log(Level.INFO," viewWO ");
                        woID = request.getParameter("woID");  
                       
                }
                // The has-columns of the work order are refreshed before the DataObject is read.
                // When updateRequester is true, the id switches to the requestID attribute only
                // after this refresh.
                WorkOrderUtil.getInstance().updateHasColumnsForViewWorkOrder(new Long(woID));
                if(updateRequester!=null && updateRequester.equals("true")){
                    woID  = (String)request.getAttribute("requestID");
                }
                Long workOrderIDChk=null;
                Criteria c=new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), new Long(woID), QueryConstants.EQUAL);
                DataObject woDO=ResourcesUtil.getInstance().getPersistenceRemote().getForPersonality("WorkOrder", c);
                // A child work order is shown only to technicians; others get the list view. An id
                // with no WorkOrder row leaves workOrderIDChk null for the merged and archived
                // checks below.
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
                        // A merged conversation maps the old id to a conversation, and that
                        // conversation to the work order it now belongs to. If both steps succeed,
                        // the view continues with that work order.
                        Long thWorkOrderIDChk =(Long) DBUtilities.getInstance().getResultObject("ConversationMergeInfo",cri1,"CONVERSATIONID");
                        cri1=new Criteria(Column.getColumn("Conversation", "CONVERSATIONID"), thWorkOrderIDChk, QueryConstants.EQUAL);
                        thWorkOrderIDChk =(Long) DBUtilities.getInstance().getResultObject("Conversation",cri1,"WORKORDERID");

                       // Not merged: an archived work order, or an archived conversation mapped to
                       // its work order, goes to the archive search. Otherwise the id is dropped
                       // from recent items and a not-found message is shown in the list, or in the
                       // all-units list when from=allbu.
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
			
	   	  // Java binds && tighter than ||, so this reads as (mode set and not viewWO) or editPage
	   	  // set: every other view mode, and any editPage call, gets the charge check.
	   	  if(mode!=null && !mode.equals("viewWO") || f.getEditPage()!=null)
			{
                         
                        final Criteria reqchcrit=new Criteria(Column.getColumn("RequestCharges","WORKORDERID"),woID,QueryConstants.EQUAL);
                        final Long reqchcpresent=(Long)DBUtilities.getInstance().getResultObject("RequestCharges",reqchcrit,"REQUESTCHARGEID");
                        if(reqchcpresent==null)
                        {
                          request.setAttribute("timeEntryAbsent","timeEntryAbsent");
                        }
			 }
                        // The four-argument form reuses woDO, so the access checks use the
                        // department stored on the work order. A refusal sets no_wo and shows the
                        // list.
                        if(setRequestFormValues(new Long(woID),request,udfVector,woDO)==false)
                        {
                            request.setAttribute("no_wo", "true"); 
			    return mapping.findForward("woListView");
	        	}
                        
                        if (woDO.containsTable("WorkOrder") && woDO.containsTable("WorkOrderStates")) {
                            final Row wosRow = woDO.getFirstRow("WorkOrderStates");
                            final Boolean isReadWOVal = (Boolean) wosRow.get("ISREAD");
                         // An unread work order is passed to markIsRead on every view, whoever is
                         // viewing.
                         if (!isReadWOVal) {
                           markIsRead(woDO, userID);
                        }
                      }
                    
                         
	     
	        	Long woId= new Long(woID);  
                        // The department is recomputed for the shown id, which may be a merged
                        // target, before the recent items list is updated with the loaded
                        // DataObject.
                        departmentID=serviceDeskUtil.getWODepartmentId(woId, request);
                        serviceDeskUtil.updateRecentItemsList(woId,"Request",request,departmentID, woDO);
                        // getDrafts never returns null, so draftProps is always set, possibly to
                        // an empty Vector.
                        Vector drafts = getDrafts(woId,request);
                        if(drafts != null){
                            request.setAttribute("draftProps",drafts);
                        }
	        	if((mode!=null && (mode.equals("viewWO") || mode.equals("viewWOResolution") || mode.equals("viewWOApproval"))) ||  f.getEditPage()!=null)
	        	{
	    	// The form is cleared of editPage and the request fields before the page is chosen.
	    	f.setEditPage(null);
		f.setReqID(null);
		f.setReqName(null);
	        	f.setWorkOrderID(null);
	        	f.setTitle(null);
	        	f.setDescription(null);
                        if(mode.equals("viewWO")) {
                             // Tags are loaded only when the work order's HAS_TAGS flag is set.
                             final boolean has_tags = (Boolean)woDO.getFirstValue("WorkOrder","HAS_TAGS");
                             if(has_tags){
                             setWorkOrderTags(woId,request);
                             }
                             if("activity".equals(fromActivity )){
                               request.setAttribute("ActivityTab","fromActivityOnly");
                             }

                           
                            // noheader=true selects the view_include forward instead of viewReq.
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
                        // Reached only with editPage set and a mode outside the three view modes.
                        // Leaving the labelled block skips the print return below and goes to the
                        // final role check and success forward.
                        break operations;
	    	}
	
                     // printWO passes the From parameter and printMode to the print page.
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
	    	// deleteConversation deletes the conversation only when it belongs to mainReqID and
	    	// the user may delete that request. After the delete, the notification state of the
	    	// request is recomputed from its newest remaining conversation and its newest
	    	// notification, and the request view is shown again.
	    	request.setAttribute("operationName","deleteRequest");
                final String mainReqID = request.getParameter("mainReqID");
			
	    	try
                {
                    logger.log(Level.INFO," conversationID "+request.getParameter("conversationID"));
                    final Long conversationID=new Long(request.getParameter("conversationID")) ;
                    departmentID=serviceDeskUtil.getDepartmentForWO(new Long(mainReqID));
					
                    final Long convWoID = (Long) DBUtilities.getInstance().getResultObject("Conversation", new Criteria(Column.getColumn("Conversation", "CONVERSATIONID"), conversationID, QueryConstants.EQUAL), "WORKORDERID");
                    // The conversation's own WORKORDERID must equal mainReqID, so a conversation
                    // of another request cannot be deleted through the permission held on this
                    // one.
                    boolean canDelete = new Long(mainReqID).equals(convWoID) && checkTechDeletePermission(new Long(mainReqID),request);

                    if(canDelete){  
                        // Attachments are removed before the conversation row, while the
                        // conversation id still refers to them.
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
                             // Conversations are sorted newest first, so the first row holds the
                             // latest conversation time. With none left, thdCreatedTime stays
                             // null.
                             thdCreatedTime  = (Long) reqThdDO.getFirstValue("Conversation", "CREATEDTIME");
                        }
                        
                        final Criteria notifyIdCrit = new Criteria(new Column("Notify_WorkOrder","WORKORDERID"),new Long(mainReqID),QueryConstants.EQUAL);
                        // The notification rows are counted first, so the sorted query and the
                        // three Notification lookups run only when at least one exists.
                        final DataObject notifyCount = ResourcesUtil.getInstance().getPersistenceRemote().get("Notify_WorkOrder", notifyIdCrit);
                        final int notify_Count = notifyCount.size("Notify_WorkOrder");
                        if(notify_Count > 0) {
                            final SelectQuery sq2= new SelectQueryImpl(new Table("Notify_WorkOrder"));
                            sq2.addSelectColumn(new Column("Notify_WorkOrder", "*"));
                            sq2.addSortColumn(new SortColumn(new Column("Notify_WorkOrder","NOTIFICATIONID"), false));
                            sq2.setCriteria(notifyIdCrit);
                            final DataObject notifyIDObj = ResourcesUtil.getInstance().getPersistenceRemote().get(sq2);
                            // Rows are sorted by descending NOTIFICATIONID, so the first one is
                            // taken as the latest notification.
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

                           // A conversation newer than the latest notification gives REQ_REPLY
                           // with a recomputed unreplied count. Otherwise the notification
                           // decides: sender id 1 gives SYS_REPLY, a non-forward type gives
                           // TECH_REPLY and clears the count, and REQFORWARD or NOTIFYFORWARD
                           // gives TECH_FORWARD. Only a conversation gives REQ_REPLY, only a
                           // notification uses the notification rules, and neither gives NO_REPLY.
                           // Example: conversation at 200 and notification at 150 gives REQ_REPLY.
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
         // A refused delete sets no operationState; the view is rebuilt the same way in every
         // case.
         setViews(request);   
	if(mainReqID!=null && !mainReqID.equals(""))
		{
		// The view values are set for mainReqID, the result is not checked here, and the browser
		// goes through the viewWO path.
		setRequestFormValues(new Long(mainReqID),request,udfVector);
                if("activity".equals(fromActivity )){
                   request.setAttribute("ActivityTab","fromActivityOnly");
                }
		return redirect2ViewWO(mapping,new Long(mainReqID));
		}
		else{
            // Without mainReqID the list view is shown.
            return mapping.findForward("woListView");
			}
            }
		/*------------------End of Delete Converations--------------------------------------------------*/
          else if(mode!=null && mode.equals("restoreWO")) {
                // restoreWO runs the delete-permission check and then restores the single work
                // order; the answer is true or false. A refused check answers false without an
                // exception.
                setViews(request);
                logger.log(Level.INFO, " Trash Request ");
                String restoreResult = "true";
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
                     // restoreRequest takes an array of id strings, so the single id is wrapped in
                     // a one-element array.
                     final String[] checkbox = { woID };
                     woUtil.restoreRequest(checkbox, request, departmentID);
                     request.setAttribute("operationState", "success");
                } catch (Exception e) {
                      request.setAttribute("operationState", "failed");
                      restoreResult = "false";
                      logger.log(Level.SEVERE, " Exception while trying to delete request.", e);
                }
                 response.setContentType("text/plain");
                 final PrintWriter out = response.getWriter();
                 out.print(restoreResult);
                 out.close();
                 return mapping.findForward(null);
          }
         else if(mode!=null && mode.equals("trashWO")) {
                // trashWO uses the same permission check and answers as restoreWO, with the
                // session user passed to trashRequest.
                setViews(request);
                logger.log(Level.INFO, " Trash Request ");
                request.setAttribute("operationName", "trashRequest");
                String trashResult = "true";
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
                      trashResult = "false";
                      logger.log(Level.SEVERE, " Exception while trying to delete request.", e);
                 }
                 response.setContentType("text/plain");
                 final PrintWriter out = response.getWriter();
                 out.print(trashResult);
                 out.close();
                 return mapping.findForward(null);
          }
	/*--------------------------------------------------------------------------------
	     * To Delete Work Order
	     *--------------------------------------------------------------------------------*/
             else if(mode!=null && mode.equals("deleteWO")){
                // deleteWO, after the permission check, removes the attachments, conversation and
                // notification attachments, inline images and contract hours, collects the linked
                // activity ids, deletes the work order row, then removes the activities and the
                // index entry and cleans up link info for the parent ids gathered beforehand.
                setViews(request);
                logger.log(Level.INFO," Delete Request ");
                request.setAttribute("operationName","deleteRequest");
                try{
                    logger.log(Level.INFO," woID "+request.getParameter("woID"));
                    final String isConversation = request.getParameter("isConversation");
                    Long woID = woIDFromHttpRequest;
                    // isConversation=true makes mainReqID the work order that is checked and
                    // deleted.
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
                    // Parent ids and the delete log are taken before any row is removed.
                    ArrayList<Long> list = WorkOrderUtil.getInstance().getUniqueParentIdsAsList(woIDList); 
                    WorkOrderUtil.getInstance().logDelete(woIDList,(String)request.getSession().getAttribute("loginName"));
                    final Criteria criteria=new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, QueryConstants.EQUAL);
                    woUtil.deleteWOAttachments(woID);
                    woUtil.deleteWOCon_Notif_Attach(woID);
                    woUtil.getWODetailsForDeleteInlImg(woID);
                    WorkOrderUtil.getInstance().deleteWOContractHours(woID);
                    // Activity ids are read before the work order row is deleted; the activities
                    // themselves go afterwards.
                    ArrayList<Long> actIds = ActivityUtil.getInstance().getAssociatedActIdList("request",new Long[]{woID});
                    ResourcesUtil.getInstance().getPersistenceRemote().delete(criteria);
                    ActivityUtil.getInstance().delAssociatedAct(actIds);
                    serviceDeskUtil.enterIndexDetails("WorkOrder", "Request", "Delete", woID, departmentID);
                    ArrayList<Long> linkedWOList = WorkOrderUtil.getInstance().getLinkedWOAsList(list,1);
                    // Link info is cleaned up only when getLinkedWOAsList finds linked requests.
                    if(linkedWOList.size()>0){    
                        WorkOrderUtil.getInstance().removeLinkedInfo(linkedWOList);
                    }
                    request.setAttribute("operationState","success");
               }
                catch(Exception e){
                    request.setAttribute("operationState","failed");
					logger.log(Level.SEVERE," Exception while trying to delete request.",e);
                }
                // With mainReqID the view of that request is rebuilt and shown. Otherwise the
                // answer is the text true even when the delete failed, since failure is only
                // recorded in operationState.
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
		    // createSurvey sends the survey to the work order's requester only when none was
		    // created before; otherwise a failure message says it was already sent. An error adds
		    // the survey error message, and the view is still shown when access is allowed.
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
                // mergeAsThdReq: when checkForDataMerge allows it, handleDataOnMerge runs for
                // orgReqID with woID, its failure only logged, and the access check runs for
                // orgReqID; otherwise the check runs for woID. The browser always goes to woID's
                // view.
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
		    // splitThdReq turns one conversation into a new request carrying its time, requester,
		    // subject and description. SLA and first-response SLA handling run on the new request,
		    // history rows are written for both requests, the conversation row is deleted, and the
		    // parent's notification state is recomputed by the same rules as deleteConversation.
		    setViews(request);
			logger.log(Level.INFO," Split as new threaded request ");
			final Long woID=woIDFromHttpRequest;
			final Long thdReqID=new Long(request.getParameter("thdReqID"));
			Long parentReqId=null;
			try{
				final SelectQuery wothd_sql= new SelectQueryImpl(new Table("Conversation"));

                // The inner join with ConversationDescription means a conversation without a
                // description row is not found.
                final Join wothreadjoin = new Join("Conversation","ConversationDescription",new String[]{"CONVERSATIONID"},new String[]{"CONVERSATIONID"},Join.INNER_JOIN);
                final Criteria cr=new Criteria(Column.getColumn("Conversation", "CONVERSATIONID"), thdReqID, QueryConstants.EQUAL);
				wothd_sql.setCriteria(cr);
				wothd_sql.addJoin(wothreadjoin);
                wothd_sql.addSelectColumn(Column.getColumn("Conversation","*"));
				wothd_sql.addSelectColumn(Column.getColumn("ConversationDescription","*"));
				final DataObject thdReqDO= ResourcesUtil.getInstance().getPersistenceRemote().get(wothd_sql);
			
				Long newwoID = null;
				// An id with no conversation throws, and the catch shows the split error message
				// with the view of the original request.
				if(thdReqDO.isEmpty() || !thdReqDO.containsTable("Conversation")){
						logger.log(Level.SEVERE,"DataObject does not contain Conversation Table. Invalid ConversationID");
						throw new ServiceDeskException("Invalid or Null Conversation ID");
				}else{
                    final Row coRow = thdReqDO.getFirstRow("Conversation");
                    final Row coDescRow = thdReqDO.getFirstRow("ConversationDescription");
		    // The parent taken from the conversation row is the request whose state is recomputed
		    // further down.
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
					// The new request is added through APIUtil.addRequest with product, status,
					// priority and level passed as null.
					newwoID = APIUtil.addRequest(woAddHash, request);
                    // The index is refreshed under the conversation id given as thdReqID.
                    serviceDeskUtil.enterIndexDetails("WorkOrder", "Request", "Update", thdReqID, departmentID);
                    DataObject woDO=ResourcesUtil.getInstance().getPersistenceRemote().getForPersonality("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, QueryConstants.EQUAL));
    		
                    final ArrayList brArray=new ArrayList();

                    // The SLA checks run only when the original work order still loads. Due times
                    // of null, -1 or 0 mean none and are skipped, and a due time already in the
                    // past is escalated and marked overdue at once.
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

                    // Both history rows share one timestamp and one DataObject and are added in
                    // one call; business rule history is added with an empty list.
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
		    // The conversation row is deleted only after the new request and both history rows
		    // exist.
		    ResourcesUtil.getInstance().getPersistenceRemote().delete(delConverRow);
                    // The view values for the original request are set before the parent's state
                    // is recomputed. A refused check returns the list view and skips that
                    // recompute.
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
		    // releaseToQ checks access first and then clears the owner of the work order. The view
		    // values are set again after the change so the page shows no owner.
		    setViews(request);
			logger.log(Level.INFO," Release to Group");
                        request.setAttribute("operationName","releaseToQ");
			final Long woID=new Long(request.getParameter("woID"));
			if(!setRequestFormValues(woID,request,udfVector)){
				return mapping.findForward("woListView");
			}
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
                    // markFCR sets ISFCR only when it is false and the status is of the closed
                    // type, and writes a MARKFCR history row. isFcr in the JSON tells whether this
                    // call set it. The marked message is sent on every path without an exception,
                    // even when nothing changed.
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
                    // unMarkFCR is the reverse: ISFCR is cleared only when it is set, and isFcr
                    // answers false only when this call cleared it.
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
		// Any other mode shows the new-request form. The requester defaults to the form's reqID or
		// the session user, the department's groups are listed, and for requesters or the
		// telephony module, except sales reps, the requester's name, location, phone and account
		// are filled in.
		setViews(request);
			logger.log(Level.INFO," New Request "+f.getReqID());
			Long locUserID=null;
			if(f.getReqID()!=null && !f.getReqID().equals(""))
			{
				// A non-empty reqID must be numeric, or the Long constructor throws into the outer
				// catch.
				locUserID=new Long(f.getReqID());
			}
			else
			{
				locUserID=userID;
			}
                	final TreeMap qHash=QueueUtil.getInstance().getAllQueuesAsTree(departmentID);

                	// groupArrayList is set only when the department has at least one group.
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
			// Workstation 0 stands for none here, the same value addWorkOrder ignores.
			f.setWorkstationID("0");
                        if(reqtemplate!=null){
                                woUtil.getRequestTemplateOrder(reqtemplate,isContactForm,request);
                        }
                        final String isSetUp = request.getParameter("isSetUp");
                        final String utype = request.getParameter("user");
                        logger.log(Level.INFO,"---->>>>> isSetup : {0} || user type : {1}",new Object[]{isSetUp,utype});
		    // logRequest or logQuickreq prefills the form from the raw query string, each value
		    // decoded as UTF-8, and forwards to the full or the quick log page.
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
					// The prefixes are tested in this order with startsWith, so the first matching
					// prefix takes the pair. An accID pair also matches acc, but a non-empty accID
					// then replaces acc with that organization's name below.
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
				// With a userID the stored contact replaces the typed values where found: first
				// name, landline, email and mobile, the account with a sub-account mapped to its
				// parent, and the screen name.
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
					// contactID and customerID go to the page so it can show the chosen contact
					// and account.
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
                // logrequest is chosen whenever the logRequest parameter is present at all,
                // whatever its value.
                if(logreq!=null) {
		            return mapping.findForward("logrequest");
                }
                else {
                    return mapping.findForward("logQuickrequest");
                }
		    }
			

		    // The new-request form needs CreateRequests; a sales rep also needs the NewWorkOrder
		    // AccountManager setting to be true, otherwise AuthError is shown.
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
                // Add: mark_fcr is copied into the form first. addWorkOrder returns null when it
                // refuses or fails before saving, and only a created work order that passes the
                // view checks shows view_include.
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
		  // Any exception from the branches inside the labelled block is logged here, and the
		  // method carries on to the sales-rep check and the success forward.
		  logger.log(Level.SEVERE,"Exception while processing the operation {0}",e);
		}

        // Sales reps reach the success page only when the NewWorkOrder AccountManager setting is
        // exactly true.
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

	

	/**
	 * This method sets the request scope attributes for request view pages.
	 * @param request
	 * @throws Exception
	 */
	private void setViews(HttpServletRequest request) throws Exception {
		logger.log(Level.INFO, " View Request ");
		java.util.TreeMap queues = WorkOrderUtil.getInstance().getDefaultViews(request);
		// The defaultViews attribute is set only when there is at least one view, and viewName
		// only when a preference exists. Pages must handle both being absent.
		if(!queues.isEmpty())
		{
			request.setAttribute("defaultViews", queues);
		}
		String viewName = ServiceDeskUtil.getInstance().getUserPreference(request,"REQUEST_VIEWNAME");
		
		if(viewName!=null){
			request.setAttribute("viewName", viewName);
		}
	}





	/**
	 * This method will return true or false based on the Technician deletion permission of the Request.
	 * @param woID
	 * @param request
	 * @return
	 * @throws Exception
	 */
	private boolean checkTechDeletePermission(Long woID, HttpServletRequest request) throws Exception {

		Long user_id = (Long)request.getSession().getAttribute("userID");
        	Criteria c = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, QueryConstants.EQUAL );
                // The work order is loaded with its related tables so checkTechViewPermission can
                // read its owner and queue rows.
                DataObject woDO = ResourcesUtil.getInstance().getPersistenceRemote().getForPersonality("WorkOrder", c); 
        	// The department is looked up from the work order itself, not taken from the caller.
        	Long departmentID = ServiceDeskUtil.getInstance().getDepartmentForWO(woID);

		// A department mismatch returns false without adding the unauthorised message.
		if(!ServiceDeskUtil.getInstance().requestDepartmentSession(request, departmentID)) {
        		return false;
        	}
		
		// Deleting needs both view permission and the DeleteRequests role. A null role list denies
		// here, even though checkTechViewPermission would allow it.
		boolean canDelete = true;
		List roleName = (List)request.getSession().getAttribute("departmentRoleName");
		if(roleName!=null)
		{
			boolean cenView = checkTechViewPermission(woDO,roleName,request);
			if(cenView)
			{
				if(!roleName.contains("DeleteRequests"))//No I18N
				{
					canDelete=false;
				}
			}
			else
			{
				canDelete=false;
			}
		}
		else
		{
			canDelete=false;
		}
		
        	if(!canDelete) {
                	logger.log(Level.SEVERE,"Unauthorised access.  Requester with id : {0} tried to delete request {1}, but the user has not access to delete the request.  Entry rejected.",new Object[] { user_id, woID});
                	ServiceDeskUtil.addInfoMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.deleterequest.unauthorisedmsg"));
                	// The operationName attribute is cleared so the rejected delete does not carry
                	// on to later processing.
                	request.removeAttribute("operationName");//No I18N
                	return false;
        	}
		return true;
	}
	
	/**
	 * Rules are tried in order, so ViewUnscopedReq wins over the queue and scoped roles, and a
	 * null role list is allowed. A role list holding none of the three view roles falls through to
	 * true.
	 */
	private boolean checkTechViewPermission(DataObject woDO,List roleName,HttpServletRequest request) throws Exception
	{
		Long user_id = (Long)request.getSession().getAttribute("userID");
		Row wosRow=woDO.getFirstRow("WorkOrderStates");//No I18N   
		if(roleName==null||roleName.contains("ViewUnscopedReq"))//No I18N
		{
			return true;
		}
		else if(roleName.contains("ViewQueueReq")) //No I18N
		{
			Long owner_id_in_db = (Long) wosRow.get("OWNERID");
			Long db_qid = null;
			if(woDO.containsTable("WorkOrder_Queue"))  //No i18N
			{
				Row wo_qRow=woDO.getFirstRow("WorkOrder_Queue"); //No I18N
				db_qid=(Long)wo_qRow.get("QUEUEID"); //No I18N
			}
			Criteria criteria = new Criteria(Column.getColumn("Queue_Technician","TECHNICIANID"),user_id,QueryConstants.EQUAL);//No I18N
			// The user's queue ids are read on every call. A null result skips the queue test and
			// falls to the owner test.
			Vector user_qid = DBUtilities.getInstance().getResultVector("Queue_Technician",criteria,"QUEUEID");//No I18N
			// A request with no queue is visible only to its owner, and a request with neither
			// queue nor owner is hidden.
			if(db_qid==null) //Ticket is assigned to Owner
			{
				if(owner_id_in_db==null) //No Owner and No queue
				{
					return false;
				}
				else if(!user_id.equals(owner_id_in_db))
				{
					return false;
				}
			}
			else if(user_qid!=null) //Ticket is in some queue
			{
				// A queued request is visible only to members of that queue; owning it does not
				// help a user whose queues exclude it.
				if(!user_qid.contains(db_qid))//User is Not in the Ticket Queue
				{
					return false;
				}
			}
			else if(!(owner_id_in_db==null))//User is not in any queue, So Ticket Must be assigned to owner
			{
				// With no queue list and an owner set, only the owner sees the request; with no
				// owner, the request stays visible.
				if(!user_id.equals(owner_id_in_db))
				{
					return false;
				}
			}
		}
		else if(roleName.contains("ViewScopedReq"))//No I18N
		{
			// ViewScopedReq limits the view to the owner; an unowned request is hidden.
			Long owner_id_in_db = (Long) wosRow.get("OWNERID");
			if(owner_id_in_db==null)
			{
				return false;
			}
			else if(!user_id.equals(owner_id_in_db))
			{
				return false;
			}
		}
		return true;
	}
	

	/**
	 * This method sets the Request details to the request scope attributes to be used in view page included files.
	 * @param woID
	 * @param request
	 * @param udfVector
	 * @return
	 * @throws Exception
	 */

	private boolean setRequestFormValues(Long woID, HttpServletRequest request,Vector udfVector)  throws Exception {
		// The three-argument form lets the four-argument one load the work order and its
		// department itself.
		return setRequestFormValues(woID,request,udfVector,null);
	}

	
	/**
	 * Order of work: take the department from the given DataObject or look it up, load the session
	 * roles for it, check the session department, set the survey and operational-time attributes,
	 * apply the sales-rep, requester or technician rules, and only then let WorkOrderUtil fill the
	 * view. Any refusal returns false, and the survey and operational-time attributes may already
	 * be on the request by then.
	 */
	private boolean setRequestFormValues(Long woID, HttpServletRequest request,Vector udfVector,DataObject workDO)  throws Exception {

		Long departmentID = null;
		DataObject woDO = null;
		
		if(workDO !=null){
			// If the given DataObject is empty or has no WorkOrder table, departmentID stays null
			// for the role and department checks below.
			if(!workDO.isEmpty() & workDO.containsTable("WorkOrder")){
				Row woRow = workDO.getFirstRow("WorkOrder");
				departmentID = (Long)woRow.get("DEPARTMENTID");
				
				
			}
			woDO=workDO;
		}else{
			departmentID = ServiceDeskUtil.getInstance().getDepartmentForWO(woID);
			woDO = ResourcesUtil.getInstance().getPersistenceRemote().getForPersonality("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, QueryConstants.EQUAL ));
                    	
		}
        Long user_id = (Long)request.getSession().getAttribute("userID"); //No I18N



		// Roles come from the session for the work order's department, so a request is judged by
		// the roles held in its own department.
		Vector UserRoleVec  = ServiceDeskUtil.getInstance().getUserRoleVectorFromSession(request,departmentID,user_id);//No I18N
		String[] userRolesArray = new String[UserRoleVec.size()];
		UserRoleVec.toArray(userRolesArray);
		// The role vector becomes a List so the role checks can use contains.
		List roleName = Arrays.asList(userRolesArray);

	// check whether the request's department is the department in session; if not, remove it from the recent items and return false.
		
		if(!ServiceDeskUtil.getInstance().requestDepartmentSession(request,departmentID)) {
			// A request from another department is dropped from this user's recent items so it is
			// not offered again.
			ServiceDeskUtil.getInstance().deleteFromRecentItems("Request",woID,user_id);
		    return false;
		}
		
		Boolean hasSurvey = (Boolean)woDO.getFirstValue("WorkOrder","HAS_SURVEY");
		checkSurvey(woID,woDO,request);

		checkOperationalTime(request,departmentID);


	// if the request is having WorkOrder and WorkOrderStates.
		
		if(woDO.containsTable("WorkOrder") && woDO.containsTable("WorkOrderStates") ) {

                	Row woRow = woDO.getFirstRow("WorkOrder");

		// if the user's roles include SCPSalesRep.

                	if((roleName!=null)&&(roleName.contains("SCPSalesRep"))) {
				Long user_id_in_db = (Long)woRow.get("REQUESTERID");


				
						// The work order's account is compared with every customer assigned to
						// this sales rep in Customer_Salesrep.
						Criteria customercrit = new Criteria(Column.getColumn("WorkOrder_Account","WORKORDERID"),woID,QueryConstants.EQUAL);
						Long viewCustomerID = (Long)DBUtilities.getInstance().getResultObject("WorkOrder_Account",customercrit,"ACCOUNTID");
						
						ArrayList salesRepCustomerID = new ArrayList();
						Criteria c1 = new Criteria(Column.getColumn("Customer_Salesrep","SALESREP_ID"),user_id,QueryConstants.EQUAL);
						DataObject salesRepDO=ResourcesUtil.getInstance().getPersistenceRemote().get("Customer_Salesrep",c1);
						Iterator it= salesRepDO.getRows("Customer_Salesrep");
						while(it.hasNext()){
							Row r=(Row)it.next();
							
							Long temp=(Long)r.get("CUSTOMER_ID");
							
							salesRepCustomerID.add(temp);
						}
						// A sales rep may view a request they raised, or one whose account is
						// among the customers assigned to them.
						boolean reqViewPermission=false;
						if((salesRepCustomerID !=null) && (viewCustomerID !=null)){ 
							if(salesRepCustomerID.contains(viewCustomerID)){
								reqViewPermission = true;
								}
						}
				// if the new request object doesn't has the same session user as requester id, Error message and return false.
				

				if(!user_id.equals(user_id_in_db) && !reqViewPermission) {
					logger.log(Level.SEVERE,"Unauthorised access.  SalesRep with id : {0} tried to view request {1}, but the SalesRep is not assingned to the request.  Entry rejected.",new Object[] { user_id, woID});
					return false;
				}
			}
			else if(request.getSession().getAttribute("userType").equals("Requester")) {
                                Long user_id_in_db = (Long)woRow.get("REQUESTERID");
				Criteria customercrit1 = new Criteria(Column.getColumn("WorkOrder_Account","WORKORDERID"),woID,QueryConstants.EQUAL);
				Long reqCustomerID = (Long)DBUtilities.getInstance().getResultObject("WorkOrder_Account",customercrit1,"ACCOUNTID");

				/**
				 * Now we are checking the particular viewer have the accessed priviledges for the Account of the request.
				 */

				Hashtable htsc2 = CustomersUtil.getInstance().getCustomerNameForRequester(user_id);
				// The viewer's own account comes from their customer link. A sub-account is
				// replaced by its parent before comparing, while the work order's account id is
				// used as stored.
				String viewCustomerName = (String)htsc2.get("CustomerName");
				Long viewCustomerID=(Long)htsc2.get("CustomerID");
				
				//Following check is done to check if the customer is a subaccount or not
				Criteria suba=new Criteria(Column.getColumn("SubAccount","SUBACCOUNTID"),viewCustomerID,QueryConstants.EQUAL);		
				Long issubacc=(Long)DBUtilities.getInstance().getResultObject("SubAccount",suba,"SUBACCOUNTID");
				if(issubacc!=null){
					viewCustomerID=(Long)DBUtilities.getInstance().getResultObject("SubAccount",suba,"PARENTACCOUNTID");
				}
				
				logger.log(Level.FINE,"view Customer:{0} DB customer{1}",new Object[] { reqCustomerID,viewCustomerID });
				boolean reqViewPermission = false;
				
				if(reqCustomerID !=null && viewCustomerID !=null){
					if(reqCustomerID.equals(viewCustomerID)){
						reqViewPermission = true;
					}
				} 
				
				
				// if the new request object doesn't has the same session user as requester id, Error message and return false.

				if(!user_id.equals(user_id_in_db) && !reqViewPermission) {
					logger.log(Level.SEVERE,"Unauthorised access.  Requester with id : {0} tried to view request {1}, but the user has not raised the request.  Entry rejected.",new Object[] { user_id, woID});
					return false;
				}
				else if(!user_id.equals(user_id_in_db) && reqViewPermission)
				{
					boolean canView=true;
					
					// A viewer whose department status is User, including the default when no
					// status row exists, cannot open other requesters' requests even in the same
					// account. A Manager can, subject to the subaccount rule below, and any other
					// status is allowed.
					String userStat= getUserStatus(user_id,departmentID);
					if("User".equals(userStat)){
						canView=false;
					}
					else if("Manager".equals(userStat)){
						Hashtable htsc3 = CustomersUtil.getInstance().getCustomerNameForRequester(user_id_in_db);
       						String reqCustomerName_db = (String)htsc3.get("CustomerName");
	        					Long reqCustomer_dbID=(Long)htsc3.get("CustomerID");
						Criteria suba1=new Criteria(Column.getColumn("SubAccount","SUBACCOUNTID"),reqCustomer_dbID,QueryConstants.EQUAL);		
						Long issubacc1=(Long)DBUtilities.getInstance().getResultObject("SubAccount",suba1,"SUBACCOUNTID");
						// A manager is denied when exactly one of the two requesters is in a
						// subaccount, or when both are in different subaccounts. When neither is
						// in a subaccount, the view is allowed.
						if((issubacc1!=null && issubacc!=null && !issubacc1.equals(issubacc))){
							canView=false;
						
						}
						else if((issubacc1!=null && issubacc==null) || (issubacc1==null &&issubacc!=null)){
							canView=false;
						}
						
					}
					
					if(!canView)
					{
						logger.log(Level.SEVERE,"Unauthorised access.  Requester with id : {0} tried to view request {1}, but the user has not access to view the request.  Entry rejected.",new Object[] { user_id, woID});
                                			return false;
					}

				}

                	}
			else {

				// Every other user type falls to the technician view rules with the roles loaded
				// above.
				boolean canView = checkTechViewPermission(woDO,roleName,request);
				if(!canView)
				{
					return false;
				}

                	}
        	}
        	// Only here, after every check passed, does WorkOrderUtil fill the view attributes,
        	// and its result is the method's result.
        	boolean result =woUtil.setRequestFormValues(woID,request,woDO,udfVector,"ReqViewPage");
        	return result;
	}
	
	/**
	 * Returns the Requester USERSTATUS for the user in the department, or "User" when no row
	 * matches. If several rows match, the last one read wins.
	 */
	public String getUserStatus(Long userID,Long departmentID) throws Exception
	{
		String userStat = new String ("User");
		SelectQueryImpl sq = new SelectQueryImpl(new Table("DepartmentUser"));
		String[] joinCol1={"DEPARTMENTUSERID"};
		String[] joinCol2={"DEPARTMENTUSERID"};
		// The left join keeps the department user row even without a Requester row. Only Requester
		// rows are read, so none leaves the default.
		Join j = new Join("DepartmentUser","Requester",joinCol1,joinCol2,Join.LEFT_JOIN);
		sq.addJoin(j);
		Criteria crit1=new Criteria(Column.getColumn("DepartmentUser","USERID"),userID,QueryConstants.EQUAL);
		Criteria crit2=new Criteria(Column.getColumn("DepartmentUser","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);		
		Criteria crit=crit1.and(crit2);
		sq.setCriteria(crit);
		sq.addSelectColumn(Column.getColumn("DepartmentUser","DEPARTMENTUSERID"));
		sq.addSelectColumn(Column.getColumn("DepartmentUser","USERID"));
		sq.addSelectColumn(Column.getColumn("DepartmentUser","DEPARTMENTID"));
		sq.addSelectColumn(Column.getColumn("Requester","DEPARTMENTUSERID"));
		sq.addSelectColumn(Column.getColumn("Requester","USERSTATUS"));
		DataObject userStatus = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
		Iterator it = userStatus.getRows("Requester");
		while(it.hasNext()){
			Row row = (Row) it.next();
			userStat = (String) row.get("USERSTATUS");
		}
		return userStat;
	}
	/**
	 * Looks up the mode id by reverse lookup of its name in the cached map of mode id to name. The
	 * database is queried only when the cache returns null, not when it is empty. On an exception
	 * this returns null.
	 */
	private Integer getModeID(String str){									
		Integer id = null;
		try
		{
			List tableNames = new ArrayList();
			tableNames.add("ModeDefinition");
			Hashtable hash=(Hashtable)CacheManager.getCacheRepository().getFromCache("MODE_NAMES",tableNames,true);
			if(hash!=null)
			{
				if(hash != null && hash.size() > 0)
				{
					Enumeration modeEnum=hash.keys();
					while(modeEnum.hasMoreElements())
					{
						Object key=modeEnum.nextElement();
						String val=(String)hash.get(key);
						// If two ids share the name, the one kept depends on Hashtable key order.
						if(val!=null && val.equals(str))
						{
							id = (Integer)key;
						}
					}
				}
			}
			else
			{
				id = (Integer)DBUtilities.getInstance().getResultObject("ModeDefinition",new Criteria(Column.getColumn("ModeDefinition","MODENAME"),str,QueryConstants.EQUAL),"MODEID");
			}	
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE," Exception while trying to get mode id " + str.toString(), e);
		}
		logger.log(Level.INFO," ModeID "+id);
		return id;
	}

	/**
	 * This method will set the ISREAD value as true for the given workorder object, if the technician is the request owner.
	 * @param woDO
	 * @param userID
	 * @throws Exception
	 */
	private void markIsRead(DataObject woDO,Long userID) throws Exception {

		// The read flag is set only for the request's owner. Other viewers leave it unchanged.
		Row wosRow=woDO.getFirstRow("WorkOrderStates");
		Long technicianID=(Long)wosRow.get("OWNERID");
		if(technicianID!=null && technicianID.equals(userID)) {
			wosRow.set("ISREAD",true);
			woDO.updateRow(wosRow);
			// The whole DataObject is written back, so any other pending changes in it are saved
			// too.
			ResourcesUtil.getInstance().update(woDO);
		}
	}

    /**
     * Resolves the requester to a contact id and returns it as a string. The given userID is kept
     * only when its stored name equals userName. Otherwise the contact found by name is used; a
     * new contact is created when none exists, or when customerName names an account whose contact
     * array does not hold that contact. A contact found by email replaces the one found by name.
     */
    private String checkUserdetails(Long userID, String userName, String email, String contactNumber, String mobile, Long departmentID, boolean isFCR, String screenName, String customerName) throws Exception {
        logger.log(Level.INFO, " Inside checkUserdetails ");
        String userIDStr = null;
        String newContact = "false";

        try {
            // The stored contact name of the given id decides whether the typed name still belongs
            // to it; a changed name starts the lookup by name.
            String name = ServiceDeskUtil.getInstance().getContactName(userID);
            if (name != null && name.equals(userName)) {
                userIDStr = userID.toString();
            } else {
                Long id = ServiceDeskUtil.getInstance().getContactID(userName);
                Long emailuserid = null;
                if (id == null) {
                    userIDStr = ServiceDeskUtil.getInstance().addNewUser(userName, departmentID).toString();
                    newContact = "true";
                } else {
                    Long accID = null;
                    if (customerName != null && !customerName.trim().equals("")) {
                        Criteria accCrit = new Criteria(Column.getColumn("AaaOrganization", "NAME"), customerName, QueryConstants.EQUAL);
                        accID = (Long) DBUtilities.getInstance().getResultObject("AaaOrganization", accCrit, "ORG_ID");
                    }
                    Long[] conIDArray = null;
                    if (accID != null) {
                        conIDArray = ServiceDeskUtil.getInstance().getLongAccSubAccountArray(accID);
                    }
                    // A null conIDArray (no customerName, or no such account) skips the membership
                    // check and keeps the contact found by name.
                    if (conIDArray != null && !Arrays.asList(conIDArray).contains(id)) {
                        userIDStr = ServiceDeskUtil.getInstance().addNewUser(userName, departmentID).toString();
                        newContact = "true";
                    } else {
                        if (email != null && !email.equals("")) {
                            // The email lookup runs only after the name match passed the account
                            // check, and may pick a contact under a different name.
                            emailuserid = ServiceDeskUtil.getInstance().getContactIDFromEmail(email);
                            if (emailuserid != null) {
                                id = emailuserid;
                            }
                        }
                        // With isFCR, a name match alone is not enough: unless the email matched a
                        // contact, a new contact is added even though one with this name exists.
                        if (isFCR && emailuserid == null) {
                            logger.log(Level.INFO,"inside FCR section");
                            id = ServiceDeskUtil.getInstance().addNewUser(userName, departmentID);
                            newContact = "true";
                        }
                        userIDStr = id.toString();
                    }
                }
            }
            logger.log(Level.INFO, " Inside checkUserdetails User ID " + userIDStr);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while checkForUser ", e);
        }
                // Failures in the resolution above are only logged, so the requester details are
                // still written with whatever id was reached.
                try {
                    updateRequesterDetails(userIDStr, userName, screenName, email, contactNumber, mobile, departmentID);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while editing Contact Info details in checkUserdetails", e);
                }
                // Only contacts that already existed are imported here; every path that sets
                // newContact to "true" created the contact through addNewUser with this
                // departmentID.
                if ("false".equals(newContact)) {
                    // Import an existing contact into the department if not yet there
                    Criteria deptCrit1 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), new Long(userIDStr), QueryConstants.EQUAL);
                    Criteria deptCrit2 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
                    Criteria deptCrit = deptCrit1.and(deptCrit2);
                    Long deptUserCheck = (Long) DBUtilities.getInstance().getResultObject("DepartmentUser", deptCrit, "USERID");
                    if (deptUserCheck == null) {
                        try {
                            CustomersUtil.getInstance().importRelatedAccounts(new Long(userIDStr), departmentID);
                            ServiceDeskUtil.getInstance().enterIndexDetails("Requester", "Contact", "Add", new Long(userIDStr), departmentID);
                        } catch (Exception deptuser) {
                            logger.log(Level.SEVERE, "Exception Occured while importing the existing contact and assosiated accounts to the department");
                            deptuser.printStackTrace();
                        }
                    }
                }
        return userIDStr;
    }


        /**
         * Same resolution as checkUserdetails, but it also links the requester to the account
         * named by customerName. Note that customerName comes sixth here and last in
         * checkUserdetails, so callers must match each order.
         */
        private String checkForUser(Long userID, String userName, String email, String contactNumber, String mobile, String customerName, Long departmentID, boolean isFCR, String screenName) throws Exception {
        logger.log(Level.INFO, " Inside checkForUser ");
        String userIDStr = null;
        String newContact = "false";

        try {
            String name = ServiceDeskUtil.getInstance().getContactName(userID);
            if (name != null && name.equals(userName)) {
                userIDStr = userID.toString();
            } else {
                Long id = ServiceDeskUtil.getInstance().getContactID(userName);
                Long emailuserid = null;
                if (id == null) {
                    userIDStr = ServiceDeskUtil.getInstance().addNewUser(userName, departmentID).toString();
                    newContact = "true";
                } else {
                    Long accID = null;
                    if (customerName != null && !customerName.trim().equals("")) {
                        Criteria accCrit = new Criteria(Column.getColumn("AaaOrganization", "NAME"), customerName, QueryConstants.EQUAL);
                        accID = (Long) DBUtilities.getInstance().getResultObject("AaaOrganization", accCrit, "ORG_ID");
                    }
                    Long[] conIDArray = null;
                    if (accID != null) {
                        conIDArray = ServiceDeskUtil.getInstance().getLongAccSubAccountArray(accID);
                    }
                    // A null conIDArray (no customerName, or no such account) skips the membership
                    // check and keeps the contact found by name.
                    if (conIDArray != null && !Arrays.asList(conIDArray).contains(id)) {
                        userIDStr = ServiceDeskUtil.getInstance().addNewUser(userName, departmentID).toString();
                        newContact = "true";
                    } else {
                        if (email != null && !email.equals("")) {
                            emailuserid = ServiceDeskUtil.getInstance().getContactIDFromEmail(email);
                            if (emailuserid != null) {
                                id = emailuserid;
                            }
                        }
                        // With isFCR, a name match alone is not enough: unless the email matched a
                        // contact, a new contact is added even though one with this name exists.
                        if (isFCR && emailuserid == null) {
                            id = ServiceDeskUtil.getInstance().addNewUser(userName, departmentID);
                            newContact = "true";
                        }
                        userIDStr = id.toString();
                    }
                }
            }
            logger.log(Level.INFO, " Inside checkForUser User ID " + userIDStr);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while checkForUser ", e);
        }
                try {
                    logger.log(Level.INFO, " Inside checkForUser check customer");
                    // The account step runs even when the contact lookup above failed;
                    // getOrganizationID decides whether the typed account is imported or created.
                    Long custID = ServiceDeskUtil.getInstance().getOrganizationID(customerName);
                    // An account that already exists is imported into the department with its sub
                    // accounts; a failure there is logged and the linking goes on.
                    if (custID != null) {
                        try {
                            CustomersUtil.getInstance().importAccountAndSubAccount(custID, departmentID);
                        } catch (Exception deptacc) {
                            logger.log(Level.SEVERE, "Exception Occured while importing the existing Account and assosiated subaccounts to the department");
                            deptacc.printStackTrace();
                        }

                    }
                    if (custID == null && customerName != null && !customerName.equals("")) {
                        logger.log(Level.INFO, " If ID null add customer");

                        // A new account is built as organization, postal address, contact info,
                        // customer, department link and topic group link rows in one DataObject.
                        DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                        Row r_org = new Row("AaaOrganization");
                        r_org.set("NAME", customerName);
                        r_org.set("CREATEDTIME", (new Long(System.currentTimeMillis())));
                        dobj1.addRow(r_org);

                        Row r_address = new Row("AaaPostalAddress");
                        // The new rows take their ids from r_org and r_dept_acc before anything is
                        // stored, so all of them are added together by the single add call below.
                        r_address.set("POSTALADDR_ID", r_org.get("ORG_ID"));
                        dobj1.addRow(r_address);

                        Row r_org_address = new Row("AaaOrgPostalAddr");
                        r_org_address.set("ORG_ID", r_org.get("ORG_ID"));
                        r_org_address.set("POSTALADDR_ID", r_address.get("POSTALADDR_ID"));
                        dobj1.addRow(r_org_address);

                        Row r_contact = new Row("AaaContactInfo");
                        dobj1.addRow(r_contact);

                        Row r_org_contact = new Row("AaaOrgContactInfo");
                        r_org_contact.set("ORG_ID", r_org.get("ORG_ID"));
                        r_org_contact.set("CONTACTINFO_ID", r_contact.get("CONTACTINFO_ID"));
                        dobj1.addRow(r_org_contact);

                        Row r_cust = new Row("Customer");
                        r_cust.set("CUSTOMER_ID", r_org.get("ORG_ID"));
                        dobj1.addRow(r_cust);
                        Row r_dept_acc = new Row("Department_Account");
                        r_dept_acc.set("DEPARTMENTID",departmentID);
                        r_dept_acc.set("ACCOUNTID",r_cust.get("CUSTOMER_ID"));
                        dobj1.addRow(r_dept_acc);

                        Row tg_row = new Row("Account_TopicGroup");
                        tg_row.set("DEPARTMENT_ACCOUNTID",r_dept_acc.get("DEPARTMENT_ACCOUNTID"));
                        tg_row.set("TOPICGROUPID",new Long(-1));
                        dobj1.addRow(tg_row);

                        ResourcesUtil.getInstance().add(dobj1);

                        // ORG_ID is read again after the add so that the index entry and the links
                        // below use the stored id.
                        custID = (Long) r_org.get("ORG_ID");
                        ServiceDeskUtil.getInstance().enterIndexDetails("Customer", "Account", "Add", custID, departmentID);
                    } else if (customerName == null || customerName.equals("")) {
                        custID = null;
                    }
                    logger.log(Level.INFO, " custID " + custID);

                    // The requester's current account is read after the typed one is settled, so
                    // both can be compared below.
                    Hashtable customerDetails = CustomersUtil.getInstance().getCustomerNameForRequester(new Long(userIDStr));
                    Long dbCustID = (Long) customerDetails.get("CustomerID");
                    logger.log(Level.INFO, " dbCustID " + dbCustID);

                    boolean isDBAccActive = ServiceDeskUtil.getInstance().checkAccountActive(dbCustID);

                    // For a sub account, the parent account decides whether it is active
                    if(isDBAccActive)
                    {
                           Criteria suba = new Criteria(Column.getColumn("SubAccount", "SUBACCOUNTID"), dbCustID, QueryConstants.EQUAL);
                           Long issubacc = (Long)DBUtilities.getInstance().getResultObject("SubAccount", suba, "SUBACCOUNTID");
                           if (issubacc != null) {
                           Long parentacc = (Long)DBUtilities.getInstance().getResultObject("SubAccount", suba, "PARENTACCOUNTID");
                           isDBAccActive = ServiceDeskUtil.getInstance().checkAccountActive(parentacc);
                           dbCustID = parentacc;
                         }
                    }
                    // The requester is already linked to another account, so that link is moved to
                    // custID in place.
                    if (dbCustID != null && custID != null && !dbCustID.equals(custID)) {
                        logger.log(Level.INFO, " If dbCustID & custID not null");
                        Criteria crit = new Criteria(Column.getColumn("Customer_Requester", "REQUESTER_ID"), new Long(userIDStr), QueryConstants.EQUAL);
                        DBUtilities.getInstance().updateColumnStatus("Customer_Requester", "CUSTOMER_ID", custID, crit);
                    } else if (dbCustID != null && custID == null && isDBAccActive) {
                        // No account name with an active old account deletes the link; an inactive
                        // old account keeps it. No link yet adds a Customer_Requester row and a
                        // Requester row with status User together; matching ids change nothing.
                        logger.log(Level.INFO, " If dbCustID not null & custID null");
                        Criteria delCustUserRow = new Criteria(Column.getColumn("Customer_Requester", "REQUESTER_ID"), new Long(userIDStr), QueryConstants.EQUAL);
                        ResourcesUtil.getInstance().getPersistenceRemote().delete(delCustUserRow);
                    } else if (custID != null && dbCustID == null) {
                        logger.log(Level.INFO, " If custID not null & dbCustID null");

                        DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                        Row r_custUser = new Row("Customer_Requester");
                        r_custUser.set("CUSTOMER_ID", custID);
                        r_custUser.set("REQUESTER_ID", new Long(userIDStr));
                        dobj1.addRow(r_custUser);

                        Criteria crit2 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), new Long(userIDStr), QueryConstants.EQUAL);

                        Criteria crit3 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
                        Criteria crit4 = crit2.and(crit3);
                        Long user_deptID = (Long) DBUtilities.getInstance().getResultObject("DepartmentUser", crit4, "DEPARTMENTUSERID");
                        
                        // The Requester row takes this user's DEPARTMENTUSERID for the department,
                        // which is null when no DepartmentUser row exists here.
                        Row r_Requester = new Row("Requester");
                        r_Requester.set("DEPARTMENTUSERID", user_deptID);
                        r_Requester.set("USERSTATUS", "User");
                        dobj1.addRow(r_Requester);


                        ResourcesUtil.getInstance().getPersistenceRemote().add(dobj1);
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while checkForCustomer in checkForUser", e);
                }
                try {
                    updateRequesterDetails(userIDStr, userName, screenName, email, contactNumber, mobile, departmentID);
                } catch (Exception e) {
                   logger.log(Level.SEVERE, "Exception while editing Contact Info details in checkForUser", e);
                }
                if ("false".equals(newContact)) {
                    // Import an existing contact into the department if not yet there
                    Criteria deptCrit1 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), new Long(userIDStr), QueryConstants.EQUAL);
                    Criteria deptCrit2 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
                    Criteria deptCrit = deptCrit1.and(deptCrit2);
                    Long deptUserCheck = (Long) DBUtilities.getInstance().getResultObject("DepartmentUser", deptCrit, "USERID");
                    if (deptUserCheck == null) {
                        try {
                            CustomersUtil.getInstance().importRelatedAccounts(new Long(userIDStr), departmentID);
                            ServiceDeskUtil.getInstance().enterIndexDetails("Requester", "Contact", "Add", new Long(userIDStr), departmentID);
                        } catch (Exception deptuser) {
                            logger.log(Level.SEVERE, "Exception Occured while importing the existing contact and assosiated accounts to the department");
                            deptuser.printStackTrace();
                        }
                    }
                }
        return userIDStr;
    }

    /**
     * Overwrites the stored name, screen name, email, landline and mobile with the given values.
     * The contact info is updated before the user data object, and the index entry is refreshed
     * last.
     */
    private void updateRequesterDetails(String userIDStr, String userName, String screenName, String email, String contactNumber, String mobile, Long departmentID) throws Exception {
        logger.log(Level.INFO, " Editing requester details");
        Row editUserRow = new Row("AaaUser");
        editUserRow.set("USER_ID", new Long(userIDStr));

        // Loaded through the SDUser personality; the AaaUser, TwitterUser and AaaUserContactInfo
        // tables are used below when present.
        DataObject editUserDO = ResourcesUtil.getInstance().getPersistenceRemote().getForPersonality("SDUser", editUserRow);
        if (editUserDO.containsTable("AaaUser")) {
            // FIRST_NAME always takes the name given in the request, even when the contact was
            // found by email under another name.
            editUserDO.set("AaaUser", "FIRST_NAME", userName);
        }
        if (screenName != null && !"".equals(screenName)) {
            // Free the screen name from any other user before assigning it to this one
            Criteria twt_criter = new Criteria(Column.getColumn("TwitterUser", "USERID"), new Long(userIDStr), QueryConstants.NOT_EQUAL);
            // This runs before the screen name is set below, so one screen name never stays on two
            // users.
            Criteria twt_crit = twt_criter.and(new Criteria(Column.getColumn("TwitterUser", "SCREENNAME"), screenName, QueryConstants.EQUAL, true));
            ResourcesUtil.getInstance().getPersistenceRemote().delete(twt_crit);
            if (editUserDO.containsTable("TwitterUser")) {
                editUserDO.set("TwitterUser", "SCREENNAME", screenName);
            } else {
                Row edittwtRow = new Row("TwitterUser");
                edittwtRow.set("USERID", new Long(userIDStr));
                edittwtRow.set("SCREENNAME", screenName);
                // A row created here has no TWITTERID; only USERID and SCREENNAME are known.
                edittwtRow.set("TWITTERID", null);
                editUserDO.addRow(edittwtRow);
            }
        }

        if (editUserDO.containsTable("AaaUserContactInfo")) {
            // Contact details change only when the user already has a contact info row; no contact
            // info row is created here.
            Long editContID = (Long) editUserDO.getFirstValue("AaaUserContactInfo", "CONTACTINFO_ID");
            if (editContID != null) {
                Row editContRow = new Row("AaaContactInfo");
                editContRow.set("CONTACTINFO_ID", editContID);
                DataObject editContactDO = ResourcesUtil.getInstance().getPersistenceRemote().get("AaaContactInfo", editContRow);
                Row editContactInfoRow = editContactDO.getFirstRow("AaaContactInfo");
                // A blank value or "-" clears the field to null; email is stored in lower case, so
                // a mixed-case address is saved all lower-case.
                if (email != null && !email.equals("") && !email.equals("-")) {
                    editContactInfoRow.set("EMAILID", email.toLowerCase());
                } else {
                    editContactInfoRow.set("EMAILID", null);
                }
                if (contactNumber != null && !contactNumber.equals("") && !contactNumber.equals("-")) {
                    editContactInfoRow.set("LANDLINE", contactNumber);
                } else {
                    editContactInfoRow.set("LANDLINE", null);
                }
                if (mobile != null && !mobile.equals("") && !mobile.equals("-")) {
                    editContactInfoRow.set("MOBILE", mobile);
                } else {
                    editContactInfoRow.set("MOBILE", null);
                }
                editContactDO.updateRow(editContactInfoRow);
                ResourcesUtil.getInstance().update(editContactDO);
            }
        }

        ResourcesUtil.getInstance().update(editUserDO);
        ServiceDeskUtil.getInstance().enterIndexDetails("Requester", "Contact", "Update", new Long(userIDStr), departmentID);
    }

	/**
	 * Passes no customer name, so an existing user found by name is always kept without an account
	 * check.
	 */
	private String checkUserID(Long userID,String userName,Long departmentID) throws Exception {
		return checkUserID(userID,userName,departmentID,null);
	}
	/**
	 * Returns the User ID for the given userID, userName and the Department.
	 * A check is made to verify whether the name returned for the given userID
	 * is same as that of the userName. If so, then this is a valid user.
	 * If the userName is different, then the user is looked up by name.
	 * If no user is found, a new user is added.
	 * If a user is found and a customer name is given, the user is kept only when
	 * it belongs to that customer's accounts; otherwise a new user is added.
	 * An existing user that is not yet in the department gets its related
	 * accounts imported into the department.
	 * @param userID
	 * @param userName
	 * @param departmentID
	 * @param customerName
	 * @return the User ID for the given user data.
	 * @throws Exception if there is an error in database operation.
	 */
	private String checkUserID(Long userID,String userName,Long departmentID, String customerName) throws Exception{
		logger.log(Level.INFO," Inside checkUserID ");
		String userIDStr=null;
		String newContact="false";
		try {
			String name = ServiceDeskUtil.getInstance().getUserName(userID);
			// The given ID is kept only when its stored name equals userName exactly, by
			// case-sensitive String.equals. Any other name falls back to the lookup by name.
			if (name != null && name.equals(userName)) {
				userIDStr = userID.toString();
			} else {
				// This variant finds users through getUserName and getUserID, where
				// checkUserdetails and checkForUser use the contact lookups.
				Long id = ServiceDeskUtil.getInstance().getUserID(userName);
				if(id==null){
					 userIDStr = ServiceDeskUtil.getInstance().addNewUser(userName,departmentID).toString();
					 newContact="true";  
				}else{
					Long accID=null;
					if(customerName!=null && !(customerName.trim().equals(""))){
						Criteria accCrit=new Criteria(Column.getColumn("AaaOrganization","NAME"),customerName,QueryConstants.EQUAL);
						accID=(Long) DBUtilities.getInstance().getResultObject("AaaOrganization",accCrit,"ORG_ID");
					}
					Long[] conIDArray = null;
					if(accID!=null){
						conIDArray = ServiceDeskUtil.getInstance().getLongAccSubAccountArray(accID);
					}
	                // conIDArray is null when no customer name is given or no organization has
	                // that name, and then the existing user is kept. A new user with the same name
	                // is added only when the customer's account list does not contain the found
	                // ID.
	                if (conIDArray == null || Arrays.asList(conIDArray).contains(id)) {
	                    userIDStr=id.toString();
	                }
	                else{
	                     userIDStr = ServiceDeskUtil.getInstance().addNewUser(userName,departmentID).toString();
	                     newContact="true";
	                }
				}
			}
			logger.log(Level.INFO," Inside checkForUser User ID "+userIDStr);
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception while checkForUser ",e);
		}
		
        // Only users that already existed are checked for department membership. Users added above
        // are not.
        if("false".equals(newContact)){
            // import the existing user's related accounts when the user is not yet in the department
        Criteria deptCrit1 = new Criteria(Column.getColumn("DepartmentUser","USERID"),new Long(userIDStr),QueryConstants.EQUAL);
        Criteria deptCrit2= new Criteria(Column.getColumn("DepartmentUser","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
        Criteria deptCrit = deptCrit1.and(deptCrit2);
        // A null result means no DepartmentUser row links this user to the department.
        Long deptUserCheck=(Long) DBUtilities.getInstance().getResultObject("DepartmentUser",deptCrit,"USERID");
        if(deptUserCheck==null){                 
            // A failed import is only logged; the user ID is still returned.
            try{ 
            CustomersUtil.getInstance().importRelatedAccounts(new Long(userIDStr),departmentID);
            }catch(Exception deptuser){
                logger.log(Level.SEVERE,"Exception Occured while importing the existing contact and assosiated accounts to the department");
                deptuser.printStackTrace();
            }
          }
        }
		return userIDStr;
	}
	/**
	 * Checks whether the current request has a survey associated with it.
	 * If it has one and a response exists, the survey is shown in view mode
	 * to the requester and to SDAdmin.
	 * If it doesn't have a survey, the parameter is set to 'createSurvey' when
	 * survey is enabled for the department, else to 'surveyDisabled'.
	 *
	 * @param woID the Request ID that needs to be checked for survey.
	 * @param woDO the DataObject holding the WorkOrder row.
	 * @param request the HttpServletRequest to pass the parameter.
	*/
	private void checkSurvey(Long woID, DataObject woDO, HttpServletRequest request){
		try{
			Boolean hasSurvey = (Boolean) woDO.getFirstValue("WorkOrder", "HAS_SURVEY");
			Long surID = null;
            Long departmentID = (Long) woDO.getFirstValue("WorkOrder", "DEPARTMENTID");
		    Long reqID = (Long) woDO.getFirstValue("WorkOrder", "REQUESTERID");
            if(hasSurvey){
				surID = (Long) DBUtilities.getInstance().getResultObject("SurveyPerRequest", new Criteria(Column.getColumn("SurveyPerRequest", "WORKORDERID"), woID, QueryConstants.EQUAL), "SURVEYID");
			}
			// surID is null both when the work order is not flagged as having a survey and when no
			// SurveyPerRequest row exists. Both cases fall through to the department setting.
			if(surID!=null){
				request.setAttribute("surveyID",surID.toString());
				DataObject surDO = ResourcesUtil.getInstance().getPersistenceRemote().get("SurveyPerRequestExt", new Criteria(Column.getColumn("SurveyPerRequestExt", "SURVEYID"), surID, QueryConstants.EQUAL));
				// the survey response is viewable by the requester and SDAdmin
				if(surDO.containsTable("SurveyPerRequestExt")){
                    // When a survey exists but has no response row, or the viewer is neither the
                    // requester nor SDAdmin, only surveyID is set and woSurveyMode stays unset.
                    boolean isAdmin = ServiceDeskUtil.getInstance().isRolePresentForWoId(request,woID,"SDAdmin",new String[]{});
                    Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
                    if(reqID.equals(userID) || isAdmin){
                        request.setAttribute("woSurveyMode", "viewSurvey");
                    }
                }
			}
			else{
                // Survey enablement is read for the work order's own department, not the
                // session's.
                boolean isSurveyEnabled = woUtil.isSurveyEnabled(departmentID);
                if(isSurveyEnabled){
                    request.setAttribute("woSurveyMode", "createSurvey");
                }
                else{                
                  request.setAttribute("woSurveyMode","surveyDisabled");
                }
			}
		}catch(Exception e){
			logger.log(Level.SEVERE," Exception while trying to check whether suervey exists for this request ",e);
		}
	}

	private void checkOperationalTime(HttpServletRequest request,Long departmentID) throws Exception
	{
		// Checked against the current server time. The view receives the string "true" or "false".
		if(woUtil.checkOperationalTime(System.currentTimeMillis(),departmentID)){
			request.setAttribute("isOper","true");
		}else{
			request.setAttribute("isOper","false");
		}
	}

	/**
	 * Returns one Hashtable per draft of the work order, newest first. DRAFTID is a String, USERID
	 * a Long, LASTUPDATEDTIME a formatted String, and USERNAME the author's first name. Returns an
	 * empty Vector when there are no drafts.
	 */
	private Vector getDrafts(Long woID, HttpServletRequest request) throws Exception{
		SelectQueryImpl sql = new SelectQueryImpl(new Table("Drafts_Notification"));
		sql.addSelectColumn(Column.getColumn(null, "*"));
		// false sorts descending, so the most recently updated draft comes first.
		sql.addSortColumn(new SortColumn(Column.getColumn("Drafts", "LASTUPDATEDTIME"), false));

		// Drafts_Notification is joined to AaaUser for the author's name and to Drafts for the
		// update time; the inner joins leave out drafts missing either.
		Join join = new Join("Drafts_Notification","AaaUser",new String[]{"USERID"},new String[]{"USER_ID"},Join.INNER_JOIN);
		Join join2 = new Join("Drafts_Notification","Drafts",new String[]{"DRAFTID"},new String[]{"DRAFTID"},Join.INNER_JOIN);

		sql.addJoin(join);
		sql.addJoin(join2);

		Criteria crit = new Criteria(Column.getColumn("Drafts_Notification", "WORKORDERID"), woID, QueryConstants.EQUAL);
   
		sql.setCriteria(crit);

		DataObject dataObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);

		Iterator iter = dataObject.getRows("Drafts_Notification");
		Vector v =  new Vector();
		Hashtable h=null;
		Row row = null;
		if(iter!=null){
			new SimpleDateFormat("d MMM yyyy,HH:mm", Locale.US);
			while(iter.hasNext()){
				h=new Hashtable();
				row = (Row)iter.next();
				String draftID = row.get("DRAFTID").toString();
				Long user_id = (Long)row.get("USERID");

				// The joined Drafts and AaaUser rows are found within the same DataObject by
				// matching a template row on its key, without another query.
				Row draftsRow  = new Row("Drafts");
				draftsRow.set("DRAFTID", new Long(draftID));
				Iterator draftItr = dataObject.getRows("Drafts", draftsRow);
				if(draftItr.hasNext()){
					draftsRow=(Row)draftItr.next();
				}

				Long.parseLong(draftsRow.get("LASTUPDATEDTIME").toString());
                Long loggedInUserId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
                // Formatted for the logged-in viewer, not for the draft's author.
                String lastUpdatedTime = ServiceDeskUtil.getTimeAsString(loggedInUserId,(Long)draftsRow.get("LASTUPDATEDTIME"),"-");
				Row aaaRow  = new Row("AaaUser");
				aaaRow.set("USER_ID", user_id);
				Iterator aaaItr = dataObject.getRows("AaaUser", aaaRow);
				if(aaaItr.hasNext()){
					aaaRow=(Row)aaaItr.next();
				}

				String userName = aaaRow.get("FIRST_NAME").toString();

				h.put("DRAFTID", draftID);
				h.put("USERNAME", userName);
				h.put("USERID", user_id);
				h.put("LASTUPDATEDTIME", lastUpdatedTime);

				v.add(h);

			}
		}
		return v;
	}
	/*
	 * adds a single tag for the workorder.
	 *
	 * @param woID the Request ID to which the tag is added.
	 * @param tagName,tag name to be added
	 * @param departmentID the department of the tag.
	 * @param request the HttpServletRequest to pass the parameter.
	 */
	private void addTagForWorkOrder(Long woID,String tagName,Long departmentID,HttpServletRequest request)throws Exception{
		DataObject dobj=ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
		Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
   
		boolean isCaseSensitive = false;
   
		// The name match is case-insensitive and limited to the department, so "VPN" and "vpn"
		// resolve to the same tag.
		Criteria tagCrit1 = new Criteria(Column.getColumn("Tags","TAGNAME"),tagName,QueryConstants.EQUAL,isCaseSensitive);
		Criteria tagCrit2 = new Criteria(Column.getColumn("Tags","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
		Criteria tagCrit = tagCrit1.and(tagCrit2);
		DataObject tagDO = ResourcesUtil.getInstance().getPersistenceRemote().get("Tags",tagCrit);

		if(!tagDO.isEmpty() && tagDO!=null){
			Row row = tagDO.getFirstRow("Tags");

			// When the case-insensitive match finds several tags, the first row is used.
			Long tagId= (Long)row.get("TAGID");
			Criteria checkTag1 = new Criteria(Column.getColumn("WorkOrder_Tags","TAGID"),tagId,QueryConstants.EQUAL);
			Criteria checkTag2 = new Criteria(Column.getColumn("WorkOrder_Tags","WORKORDERID"),woID,QueryConstants.EQUAL);
			checkTag1 = checkTag1.and(checkTag2);
			DataObject checkTagDO=ResourcesUtil.getInstance().getPersistenceRemote().get("WorkOrder_Tags",checkTag1);

			// When the work order already has the tag, only tagExists is set and no second
			// WorkOrder_Tags row is added.
			if(!checkTagDO.isEmpty() && checkTagDO!=null){
				request.setAttribute("tagExists", "tagExists");
			}else{
				Row r_woTags = new Row("WorkOrder_Tags");
				r_woTags.set("TAGID",tagId);
				r_woTags.set("WORKORDERID",woID);
				dobj.addRow(r_woTags);
				dobj=ResourcesUtil.getInstance().getPersistenceRemote().add(dobj);
			}
		}
		else{
			
			// A new tag and its link go into one DataObject and are added by a single call. The
			// link takes TAGID from the Tags row before that row is added.
			Row r_tags = new Row("Tags");
			r_tags.set("DEPARTMENTID",departmentID);
			r_tags.set("TAGNAME",tagName);
			r_tags.set("CREATEDBY",userID);
			dobj.addRow(r_tags);

			Row r_woTags = new Row("WorkOrder_Tags");
			r_woTags.set("TAGID",r_tags.get("TAGID"));
			r_woTags.set("WORKORDERID",woID);
			dobj.addRow(r_woTags);
			dobj=ResourcesUtil.getInstance().add(dobj);
		}

	}
	/*
	 * gets all tags associated to its workorder and sets it as hash table
	 *
	 * @param woID the Request ID for which we are getting the tags
	 * @param request the HttpServletRequest to pass the parameter.
	 */
	private void setWorkOrderTags(Long woID,HttpServletRequest request)throws Exception{
		Hashtable workorderTags=getAllTagsForWorkOrder(woID);
		request.setAttribute("workorderTags",workorderTags);
	}
	/*
	 * gets all tags associated to its workorder and returns it as hash table
	 *
	 * @param woID the Request ID for which we are getting the tags
	 */
	private Hashtable getAllTagsForWorkOrder(Long woID) throws Exception{
		// Maps tag id to tag name for every tag linked to the work order. The condition on
		// WorkOrder_Tags keeps only linked tags despite the left join, and no link gives an empty
		// Hashtable.
		Hashtable hash = new Hashtable();
		SelectQuery sql = new SelectQueryImpl(new Table("Tags"));
 		Join tagJoin = new Join("Tags","WorkOrder_Tags",new String[]{"TAGID"},new String[]{"TAGID"},Join.LEFT_JOIN);
		Criteria cr = new Criteria(Column.getColumn("WorkOrder_Tags","WORKORDERID"),woID,QueryConstants.EQUAL);

		sql.addSelectColumn(Column.getColumn("WorkOrder_Tags","*"));
		sql.addSelectColumn(Column.getColumn("Tags","*"));
		sql.addJoin(tagJoin);
		sql.setCriteria(cr);

		DataObject dobj= ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
		
		if(!dobj.isEmpty()){
			Iterator it = dobj.getRows("Tags");
			while(it.hasNext()){
				Row row = (Row)it.next();
				if(row!=null){
					Long tagId = (Long)row.get("TAGID");
					String tagName = (String)row.get("TAGNAME");
					hash.put(tagId,tagName);
				}
			}
		}
		return hash;
	}
	/**
	 * Returns the Request template ID for which the forms will be loaded<BR>
	 * @param reqtemplate The template id from the request.
	 * @param mode the mode of operation that is required to be performed.
	 * @param request the HttpServletRequest.
	 * @param usertype the User type whether the request is from a requester or support.
	 * @param departmentID the department whose default template is used.
	 * @param reqTempDO the DataObject holding the request templates.
	 * @return the Request template ID for which the forms will be loaded<BR>
	 * If a numeric template ID is present and the template is visible to the user type and not deleted, that ID is returned.<BR>
	 * Otherwise the department's default template is used; if the mode is 'editWO' the template ID from the WorkOrder table,
	 * found using the WorkOrder ID from the request parameter, is used instead when present.<BR>
	 * Can be null when no template is found.
	 */
	private String getRequestTemplateID(String reqtemplate,String mode,HttpServletRequest request,String usertype,Long departmentID,DataObject reqTempDO)throws Exception{
		// Example: "abc" or a blank value goes to the default path; "7" that is shown to this user
		// type and not deleted is returned as "7".
		if(reqtemplate!=null && !"".equals(reqtemplate.trim()) && isNumeric(reqtemplate)){
			Criteria reqTempIDCrit=new Criteria(Column.getColumn("RequestTemplate_List","TEMPLATEID"),reqtemplate,QueryConstants.EQUAL);
			Boolean isDeleted=(Boolean)reqTempDO.getValue("RequestTemplate_List","ISDELETED",reqTempIDCrit);
			// A missing ISDELETED value counts as not deleted.
			if(isDeleted==null){
				isDeleted=false;
			}
			Boolean showTemplate=false;
			// Any user type other than "Requester" is checked against the support rep flag.
			if(usertype.equals("Requester")){
				showTemplate=((Boolean)reqTempDO.getValue("RequestTemplate_List","SHOWTOREQUESTER",reqTempIDCrit));
			}else{
				showTemplate=((Boolean)reqTempDO.getValue("RequestTemplate_List","SHOWTOSUPPORTREP",reqTempIDCrit));
			}
			// A missing visibility flag hides the template, so the default is used instead.
			if(showTemplate==null){
				showTemplate=false;
			}
			if(!showTemplate || isDeleted){
				Criteria crit1 = new Criteria(Column.getColumn("RequestTemplate_List","ISDEFAULT"),Boolean.TRUE,QueryConstants.EQUAL);
				Criteria crit2 = new Criteria(Column.getColumn("RequestTemplate_List","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
				crit1 = crit1.and(crit2);
				Long isDefaultTempID = (Long)reqTempDO.getValue("RequestTemplate_List","TEMPLATEID",crit1);
				// In editWO mode the template stored on the work order takes precedence over the
				// department default.
				if(mode!=null && mode.equals("editWO")){
					String woID = request.getParameter("woID");
					Long reqTemplateID=(Long)DBUtilities.getInstance().getResultObject("WorkOrder",new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),woID,QueryConstants.EQUAL),"TEMPLATEID");
					if(reqTemplateID!=null) {
						isDefaultTempID= reqTemplateID;
					}
				}
				// Stays null when the department has no default template and no work order
				// template applies.
				if(isDefaultTempID!=null){
					reqtemplate = Long.toString(isDefaultTempID);
				}else{
					reqtemplate =null;
				}
			}
		}else{
			Criteria crit1 = new Criteria(Column.getColumn("RequestTemplate_List","ISDEFAULT"),Boolean.TRUE,QueryConstants.EQUAL);
			Criteria crit2 = new Criteria(Column.getColumn("RequestTemplate_List","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
			crit1 = crit1.and(crit2);
			Long isDefaultTempID = (Long)reqTempDO.getValue("RequestTemplate_List","TEMPLATEID",crit1);
			if(mode!=null && mode.equals("editWO")){
				String woID = request.getParameter("woID");
				Long reqTemplateID=(Long)DBUtilities.getInstance().getResultObject("WorkOrder",new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),woID,QueryConstants.EQUAL),"TEMPLATEID");
				if(reqTemplateID!=null) {
					isDefaultTempID= reqTemplateID;
				}
			}
			if(isDefaultTempID!=null){
				reqtemplate = Long.toString(isDefaultTempID);
			}else{
				reqtemplate =null;
			}
		}	
		return reqtemplate;
	}
	/**
	 * Only strings that parse as an int count as numeric. For example, "12345678901" exceeds the
	 * int range, returns false, and so takes the default-template path.
	 */
	private boolean isNumeric(String str) throws Exception{
    	// Surrounding spaces are ignored, so " 42 " counts as numeric.
    	str = str.trim();
    	try {
        	Integer.parseInt(str);
        	return true;
    	} catch (NumberFormatException nfe) {
        	}
        return false;
    }
	
		//method to add a new request
	public Long addWorkOrder(String quickReq, String reqtemplate, Vector udfVector, ActionForm form, Long departmentID, HttpServletRequest request) throws Exception
	{
		// Returns the new work order id, or null when the department is missing, closing is not
		// permitted, or the add fails before the id is read. Rows are built in one DataObject;
		// business rules, contract and SLA run on it before the first save, image URLs are fixed
		// in a second save, then attachments, notifications, history, completion and the
		// integration call follow in that order.
		WorkOrderForm f = (WorkOrderForm)form;
		boolean isFCR = false;
		Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
		// "FCRsave" marks first-call resolution. The flag is passed to the contact lookup helpers
		// below.
		if("FCRsave".equals(quickReq)){
			isFCR = true;
		}
			Long woID = null;
			// These flags choose which completion call runs once the record exists;
			// completedStatus keeps the status id for setRequestToCompletedStatus.
			Boolean toCloseRequest = false;
			Boolean isRequestResolved = false;
			Boolean isCompletedRequest = false;
			boolean toOnholdRequest = false;
			String completedStatus = "";
		try
		{
			DataObject woDO = null;
			String status = null;
			String firstStatus = null;
			if(departmentID != null)
			{
				ArrayList completedWoStatusIds = WorkOrderUtil.getInstance().getCompleteWoStatusID(departmentID);
				// Checked before any row is built, so a denied close leaves nothing persisted.
				if(!SDAuthorizationUtil.getInstance().isUserPermitted(request, "CanCloseRequest") && completedWoStatusIds.contains(f.getStatus()))
				{
					String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.request.close.permissiondenaid");
					ServiceDeskUtil.addFailureMessageToSession(request, msg, false);
					return null;
				}
				woDO = (ResourcesUtil.getInstance().getPersistenceRemote()).constructDataObject();
				Row woRow = new Row("WorkOrder");
	            Row wosRow = new Row("WorkOrderStates");
	            Row woDesc = new Row("WorkOrderToDescription");
	
				String reqID = f.getReqID();
				Long requesterID = null;
				// A blank reqID means no requester chosen. A non-numeric value throws here and is
				// handled by the outer catch.
				if(reqID != null)
				{
					reqID = reqID.trim();
					if(reqID.equals(""))
					{
						reqID = null;
					}
					else
					{
						requesterID = new Long(reqID);
						
					}
				}
				String reqName = f.getReqName();
				String title = f.getTitle();
				String description = f.getDescription();
				if(description != null)
				{
					// Encoded spaces are decoded before the HTML cleaning further down.
					description = description.replaceAll("%20", " ");
				}
				String attachments=f.getAttach();
				String attSize=f.getAttSize();
				String resolution = null;
				boolean isPending = true;
				String email = f.getEmail();
				String mobile = f.getMobile();
				String contactNumber = f.getContactNumber();
				String customerName = f.getCustomerName();
				String usertypename = f.getUsertypename();
				String editAccountName = f.getEditAccountName();
				String accountName = f.getAccountName();
				String screenName = f.getTwitterId();
				String tweetID = f.getTweetID();
				String followersList = f.getAutoCCList();
				logger.log(Level.INFO, " email = "+email+" mobile = "+mobile+" contactNumber = "+contactNumber+" customerName = "+customerName);;
				logger.log(Level.INFO, " reqID ----> "+reqID+" reqName : "+reqName);;				
				logger.log(Level.INFO, " usertypename ----> "+usertypename);;
				logger.log(Level.INFO, " accountName ----> "+accountName+" editAccountName : "+editAccountName);;
				// For technicians, the requester is resolved according to the contact-search
				// setting and editAccountName. Only "true" or "false" trigger a lookup; any other
				// value leaves reqID as posted.
				if(usertypename != null && !usertypename.equals("") && usertypename.equals("Technician"))
				{
					// With the EnableContactSearch setting and a requester id, the stored contact
					// name replaces the typed name for the lookup. Without an id, checkForUser
					// runs on the typed name, and the session user id assigned to reqID just
					// before it is overwritten by its result.
					String isSearchBased = ServiceDeskUtil.getInstance().getReqSettingDetails();
					if(isSearchBased != null && "EnableContactSearch".equals(isSearchBased))
					{
							if(reqID != null && !reqID.equals(""))
							{
								String name = ServiceDeskUtil.getInstance().getContactName(requesterID);
								if(editAccountName != null && !editAccountName.equals("") && editAccountName.equals("false"))
								{
									reqID = checkUserdetails(requesterID,name,email,contactNumber,mobile,departmentID,isFCR,screenName,customerName);
								}
								else if(editAccountName != null && !editAccountName.equals("") && editAccountName.equals("true"))
								{
									reqID = checkForUser(requesterID,name,email,contactNumber,mobile,customerName,departmentID,isFCR,screenName);									
								}
							}
							else
							{
								reqID = ((Long)request.getSession().getAttribute("userID")).toString();
								reqID = checkForUser(requesterID,reqName,email,contactNumber,mobile,customerName,departmentID,isFCR,screenName);
							}
					}
					else
					{
						if(editAccountName != null && !editAccountName.equals("") && editAccountName.equals("false"))
						{
							reqID = checkUserdetails(requesterID,reqName,email,contactNumber,mobile,departmentID,isFCR,screenName,customerName);
						}
						else if(editAccountName != null && !editAccountName.equals("") && editAccountName.equals("true"))
						{
							reqID = checkForUser(requesterID,reqName,email,contactNumber,mobile,customerName,departmentID,isFCR,screenName);						
						}
					}
				}
				else
				{
					// Every non-technician submission is resolved through checkUserID.
					reqID = checkUserID(requesterID,reqName,departmentID,customerName);
				}
				logger.log(Level.INFO, " reqID ----> "+reqID);;
				logger.log(Level.INFO, " requesterID ----> "+requesterID);;

				// This one timestamp is reused for created, updated, assigned, completed and
				// history times, so all of them match exactly.
				long createdTime = System.currentTimeMillis();
				long completedTime=0,timeSpentOnReq=0,respondedTime=0;
				boolean isAddForm = false;
				Integer slaID = null;
				String technician = null;
				Long groupID = null;
				Boolean isSetTech = false;
				// The full add form supplies classification, assignment, status and product; the
				// quick form path further down only adjusts the description.
				if(f.getAddWO()!= null)
				{
					logger.log(Level.INFO, " Add Request ");
					isAddForm = true;
					String workstationID = f.getWorkstationID();
					String category = f.getCategory();
					String subcategory = f.getSubCategory();
					String subcategoryitem = f.getItem();
					logger.log(Level.FINE, " category = "+category+" subcategory = "+subcategory+" subcategoryitem = "+subcategoryitem);
					String priority = f.getPriority();
					String impact = f.getPriority();
					String level = f.getLevel();
					status = f.getStatus();
					firstStatus = f.getStatus();
					String modeID = f.getModeID();
					
					String prId = f.getProdId();
					String tech = f.getTechnician();
					String group = f.getGroup();
					resolution = f.getResolution();
					if("Requester".equals(request.getSession().getAttribute("userType"))){
						// A requester cannot enter a resolution; the template default is used
						// instead. This path needs reqtemplate to be numeric.
						resolution = WorkOrderUtil.getInstance().getTemplateDefaultFieldValue(new Long(reqtemplate), departmentID, "resolution");
					}
					Long wsID = null;
					// Both "" and "0" mean no workstation.
					if(workstationID != null && !workstationID.equals("")&& !workstationID.equals("0"))
					{ 
						wsID = new Long(workstationID);
					}
					Integer categoryID = null;
					Integer subCategoryID = null;
					Integer itemID = null;
					Integer priorityID = null;
					Integer levelID = null;
					// The literal strings "0" and "null" are treated as unset, the same as a null
					// field.
					if(priority != null && !priority.equals("0") && !priority.equals("null")){
						// Example: priority "3" gives 3, while "0", "null" or null leave the
						// priority unset.
						priorityID = new Integer(priority);
						}
					if(category != null && !category.equals("0") && !category.equals("null"))
					{
						categoryID = new Integer(category);
						// Sub-category is read only when a category is set, and item only when a
						// sub-category is set. A lower level is never stored without its parent.
						if(subcategory != null && !subcategory.equals("0") && !subcategory.equals("null"))
						{
							subCategoryID = new Integer(subcategory);
							if(subcategoryitem != null && !subcategoryitem.equals("0")&& !subcategoryitem.equals("null"))
							{
								itemID = new Integer(subcategoryitem);
							}
						}
					}	
					if(level != null && !level.equals("0")&& !level.equals("null")){
						levelID = new Integer(level);
						}
					
					// Group and technician "0" mean none.
					if(group != null && !group.equals("0"))
					{
						groupID = new Long(group);
					}
					else
					{
						groupID= null;
					}
					if(tech != null && !tech.equals("0"))
					{
						technician = tech;
						isSetTech = true;
					}
					else
					{
						technician = null;
					}
	
					if(status != null)
					{
						try
						{
							// A non-pending status makes the request complete at creation:
							// completedTime equals createdTime and time spent is 0. If the lookup
							// fails, the error is logged and the request is treated as pending.
							isPending = ServiceDeskUtil.getInstance().getIsPending(new Integer(status));
							if(!isPending)
							{
								completedTime = createdTime;
								timeSpentOnReq = 0;
								isCompletedRequest = true;
								completedStatus = status;
							}
						}
						catch(Exception e)
						{
							logger.log(Level.SEVERE, " Exception while trying to get isPending state for status {0}", e);
						}
					}
	
					if(modeID != null && !modeID.equals("") && !modeID.equals("0"))
					{
						woRow.set("MODEID",new Integer(modeID));
					}
					else
					{
						// Requesters with no mode get "Web Form". Technicians with no mode leave
						// MODEID unset.
						if(request.getSession().getAttribute("userType").equals("Requester"))
						{
							woRow.set("MODEID", getModeID("Web Form"));
						}
					}
	                 if(wsID != null)
	                {
	                    woRow.set("WORKSTATIONID",wsID);
	                }
	               
					wosRow.set("CATEGORYID",categoryID);
					wosRow.set("SUBCATEGORYID",subCategoryID);
					wosRow.set("ITEMID",itemID);
					wosRow.set("PRIORITYID",priorityID);
					// Group and technician: owner plus queue row. Technician only: owner. Group
					// only: queue row. Every child row copies WORKORDERID from woRow so all rows
					// refer to the same record when added.
					if(groupID != null && technician != null)
					{
						wosRow.set("OWNERID",new Long(technician));
						wosRow.set("ASSIGNEDTIME",new Long(createdTime));
						Row qRow = new Row("WorkOrder_Queue");
						qRow.set("WORKORDERID",woRow.get("WORKORDERID"));
						qRow.set("QUEUEID",groupID);
						qRow.set("CREATEDTIME",System.currentTimeMillis());
						woDO.addRow(qRow);
					}
					else if(groupID == null && technician != null && !"".equals(technician))
					{
						wosRow.set("OWNERID",new Long(technician));
						wosRow.set("ASSIGNEDTIME",new Long(createdTime));
					}
					else if(groupID != null && technician == null)
					{
						Row qRow = new Row("WorkOrder_Queue");
						qRow.set("WORKORDERID",woRow.get("WORKORDERID"));
						qRow.set("QUEUEID",groupID);
						qRow.set("CREATEDTIME",System.currentTimeMillis());
						woDO.addRow(qRow);
					}
					// Closed, Resolved and other non-pending statuses are not written to STATUSID
					// here. They are applied after creation through the close, resolve or
					// completed-status calls below. Onhold is written and flagged for the on-hold
					// notification.
					if(status != null && !status.equals(""))
					{
						// Example: when the department's Closed id is 3 and the form sends "3",
						// toCloseRequest is set and STATUSID stays empty until closeRequest runs
						// after saving.
						if (status.equals(((ServiceDeskUtil.getInstance().getStatusID("Closed",departmentID)).toString())))
						{
							toCloseRequest = true;
						}
						else if (status.equals(((ServiceDeskUtil.getInstance().getStatusID("Resolved",departmentID)).toString())))
						{
							isRequestResolved = true;
						}
						else if(status.equals(((ServiceDeskUtil.getInstance().getStatusID("Onhold",departmentID)).toString())))
		                {
							wosRow.set("STATUSID",new Integer(status));
		                    toOnholdRequest = true;
		                }
						else if(isCompletedRequest)
						{
							logger.log(Level.FINE, "Request is put in a completed state");
						}
						else
		                {
							if(isPending)
							{
								// A pending status that stops the clock is also treated as on hold
								// for notification.
								boolean isTimmerStopHold = ServiceDeskUtil.getInstance().getStatusStopClock(new Integer(status));
								if(isTimmerStopHold)
								{
									toOnholdRequest = true;
								}
							}
							completedStatus = status;
							wosRow.set("STATUSID",new Integer(status));
		                }
					}
					 if(levelID != null && !levelID.equals("0"))
		             {
		            	 wosRow.set("LEVELID",levelID);
		             }
	                	
	                logger.log(Level.INFO, "The ProdId is : " +prId);
					// Product "0" means none.
					if(prId != null && prId.equals("0"))
					{
						prId = "";
					}
					if(prId != null && !prId.equals(""))
					{
						Row woProdRow = new Row("WorkOrder_Product");
						woProdRow.set("WORKORDERID",woRow.get("WORKORDERID"));
						woProdRow.set("PRODUCT_ID",new Integer(prId));
						woDO.addRow(woProdRow);
					}
				}
				else
				{
					//		get the quick add form fields
					logger.log(Level.INFO, " Quick create Request ");
					// Quick create keeps line breaks as <BR>, drops carriage returns, and turns a
					// missing description into "".
					if (description != null)
					{
						description = description.replaceAll("\n", "<BR>");
						description = description.replaceAll("\r","");
					}
					else
					{
						description = "";
					}
					
				}
				if(tweetID !=null && !"".equals(tweetID))
				{
					Row r_twt = new Row("WorkOrder_Tweet");
					r_twt.set("WORKORDERID",woRow.get("WORKORDERID"));
					r_twt.set("TWEETID",new Long(tweetID));
					woDO.addRow(r_twt);
				}
				
				// Comma-separated entries: numeric ones become FOLLOWER_ID, all others are stored
				// as CC_EMAIL. Example: "12, abc" gives FOLLOWER_ID 12 and CC_EMAIL "abc".
				if (followersList != null && !followersList.trim().equals(""))
				{
					String[] emailAddToCC = followersList.split(",");
					int ccLength = emailAddToCC.length;
					Long crtById = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
					for (int i=0;i<ccLength;i++)
					{
						Row woCC = new Row("WorkOrder_CCList");
						woCC.set("WORKORDERID",woRow.get("WORKORDERID"));						
						woCC.set("CREATEDBYID",crtById);
						String followerType = emailAddToCC[i].trim();
						Long followerId = null;
						try
						{
							followerId = new Long(followerType);
						}
						catch(Exception e)
						{
							logger.log(Level.INFO, "unable to convert string to long");
						}
						if(followerId != null){
							woCC.set("FOLLOWER_ID",followerId);
						}
						else
						{
							woCC.set("CC_EMAIL",followerType);
						}						
						woDO.addRow(woCC);
					}
					// A list of only commas splits into zero entries, which leaves HAS_CCLIST
					// unset.
					if (ccLength > 0)
					{
						woRow.set("HAS_CCLIST",true);
					}						
				}
	
				woRow.set("DEPARTMENTID",departmentID);
				Long createdById = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
				// Without a logged-in user, the system user is recorded as creator.
				if (createdById  != null)
				{
					woRow.set("CREATEDBYID",createdById);
				}
				else
				{
					woRow.set("CREATEDBYID",ServiceDeskUtil.getInstance().getSystemUser());
				}
				// reqID must be numeric by now; otherwise the outer catch aborts the add.
				woRow.set("REQUESTERID",new Long(reqID));
				woRow.set("CREATEDTIME",new Long(createdTime));
				woRow.set("LASTUPDATED",new Long(createdTime));
				woRow.set("COMPLETEDTIME",new Long(completedTime));
				woRow.set("TIMESPENTONREQ",new Long(timeSpentOnReq));
				woRow.set("RESPONDEDTIME",new Long(respondedTime));
				woRow.set("TITLE", title);
				// TEMPLATEID is set only when a template was chosen, and the id must be numeric.
				if(reqtemplate != null)
				woRow.set("TEMPLATEID", new Long(reqtemplate));

				
				if(description != null)
				{
					// FULLDESCRIPTION keeps the cleaned HTML. DESCRIPTION is a plain-text copy
					// trimmed to 245 characters.
					description = StringUtil.getInstance().getCleanHTML(description);
				}
				woDesc.set("FULLDESCRIPTION", description);
	          
				String woDescription=description;
				if(woDescription!=null)
				{
					woDescription = StringUtil.getInstance().getUnHTMLTrimmedString(woDescription,245);
				}
				woRow.set("DESCRIPTION",woDescription);

				// DEPTID is the requester's department as stored for the requester, set only when
				// one is found.
				Integer deptID = DBUtilities.getInstance().getDepartmentOfRequester(new Long(reqID));
				if(deptID != null)
				{
					woRow.set("DEPTID",deptID);
				}

				woDO.addRow(woRow);
				woDesc.set("WORKORDERID", woRow.get("WORKORDERID"));
				woDO.addRow(woDesc);

	            wosRow.set("WORKORDERID",woRow.get("WORKORDERID"));
	            woDO.addRow(wosRow);
	            
	            // A new request is the root of its own thread, so THD_WOID equals its own id.
	            Row woThdRow = new Row("WorkOrder_Threaded");
                woThdRow.set("THD_WOID",woRow.get("WORKORDERID"));
                woThdRow.set("WORKORDERID",woRow.get("WORKORDERID"));
                woDO.addRow(woThdRow);
				
				// User-defined field values are read from the request only when fields are
				// defined.
				if(udfVector.size()>0)
				{
					// The posted user-defined values go into the form's map, and insertUDFProps
					// turns them into rows; the DataObject it returns is the one used from here
					// on.
					HashMap returnMap = (HashMap)WorkOrderUtil.getInstance().getWOAttributeValuesAsHashMap(request);
					f.setUdfMap(returnMap);
					woDO=ServiceDeskUtil.getInstance().insertUDFProps(f, woDO,woRow.get("WORKORDERID"), udfVector, "WorkOrder_Fields", true);
				}
				
				logger.log(Level.INFO,"Checking if any Account is assosiated to this workorder and updating WorkOrder_Account");
				// The account and sub-account come from the requester's contact record, not from
				// the form.
				HashMap accHash = ServiceDeskUtil.getInstance().getAccNSubAccForContact(new Long(reqID));
	            Long accID	 =(Long)accHash.get("accountID");
	            Long subaccID=(Long)accHash.get("subAccountID");
	            Row accrow	 = null;
	            Row custRow	 = null;
	            boolean isAccActive	   = ServiceDeskUtil.getInstance().checkAccountActive(accID);
	            boolean isSubAccActive = ServiceDeskUtil.getInstance().checkAccountActive(subaccID);
				// These account and Customer rows exist only so that business rules, contract and
				// SLA can see the account. They are deleted before saving and replaced by the row
				// added below.
				if(accID != null && isAccActive)
				{
					logger.log(Level.INFO, "IF AccountID not null");
	            	accrow = new Row("WorkOrder_Account");
					accrow.set("WORKORDERID", woRow.get("WORKORDERID"));
					accrow.set("ACCOUNTID", accID);
					// An inactive sub-account is hidden from rule evaluation.
					if(!isSubAccActive) {
						accrow.set("SUBACCOUNTID",null);
					}
					else
					{
						accrow.set("SUBACCOUNTID", subaccID);	
					}
	            	woDO.addRow(accrow);
	            	
	            	custRow= new Row("Customer");
	            	custRow.set("CUSTOMER_ID", accID);
	            	woDO.addRow(custRow);
				}
							
				logger.log(Level.INFO, "before woDO : "+woDO);;
				logger.log(Level.INFO, "before departmentID : "+departmentID);;
				
				Row wosTmpRow = woDO.getRow("WorkOrderStates");
	 			
	 			// Status as set from the form, kept so business rules cannot write a non-pending
	 			// status directly into the stored row.
	 			Integer tempStatusId	= (Integer)wosTmpRow.get("STATUSID");
	 			//setting the resolution details to be passed to the business rules
	 			Row dummyResolutionRow = new Row("RequestResolution");
	 			dummyResolutionRow.set("REQUESTID",woRow.get("WORKORDERID"));
	 			dummyResolutionRow.set("RESOLUTION",resolution);
	 			woDO.addRow(dummyResolutionRow);
	 			
				// Business rules may change rows in woDO, including the status and the dummy
				// resolution; the returned list is later passed to the rule notification and the
				// rule history.
				ArrayList brArray = WorkOrderUtil.getInstance().applyBusinessRule(woDO,departmentID);
				//Handling the resolution set in the business rule
				if(woDO.containsTable("RequestResolution"))
				{
	 				Row resolutionRow = woDO.getRow("RequestResolution");
	 				resolution	= (String)resolutionRow.get("RESOLUTION");
	 				// The dummy resolution row is removed so it is never saved; its value,
	 				// possibly changed by a rule, is what gets entered after creation.
	 				woDO.deleteRow(resolutionRow);
				}
				
	 			Row wosBRuleTmpRow = woDO.getRow("WorkOrderStates");
	 			Integer bizRuleStatusId	= (Integer)wosBRuleTmpRow.get("STATUSID");
	 			// The pre-rule status is restored first. A pending rule status replaces it. A
	 			// non-pending one is recorded as resolved-like (stops clock) or closed-like and
	 			// applied after creation.
	 			wosRow.set("STATUSID",tempStatusId);
	 			boolean isBizStatusClosed	= false;
	 			boolean isBizStatusResolved	= false;
	 			String bizCompletedStatus	=null;
	 			// Example: form status Open with a rule setting a non-pending status that stops
	 			// the clock keeps Open in STATUSID and sets isBizStatusResolved.
	 			if(bizRuleStatusId!=null)
	 			{
		 			if(!ServiceDeskUtil.getInstance().getIsPending(bizRuleStatusId))
		 			{
		 				if(ServiceDeskUtil.getInstance().getStatusStopClock(bizRuleStatusId))
		 				{
		 					isBizStatusResolved=true; 	
		 				}
		 				else
		 				{
		 					isBizStatusClosed=true;
		 				}
		 			}
		 			else
		 			{
		 				wosRow.set("STATUSID",bizRuleStatusId);
		 			}
	 			}
				
				 // With no status from the form or the rules, the department's template default is
				 // used.
				 if(wosRow.get("STATUSID") == null)
				 {
					 wosRow.set("STATUSID",WorkOrderUtil.getInstance().getDefaultTemplateValues(departmentID,"status"));
				 }
				woDO.updateRow(wosRow);
	 			
				logger.log(Level.INFO,"Checking if any contract is assosiated to this workorder and updating WORKORDER_SERVICECTR");
				// The contract check follows the sub-account's active state when one exists,
				// otherwise the account's.
				boolean isReqAccActive =(subaccID != null)?isSubAccActive:isAccActive;
				if(accID != null && isReqAccActive)
				{
					WorkOrderUtil.getInstance().applyContract(woDO,departmentID,accID);
				}
				// getSLAID runs after the status and contract are in place on the DataObject.
				WorkOrderUtil.getInstance().getSLAID(woDO,departmentID);
	            
				// The stored account link keeps the sub-account as found, whether active or not.
				if(accID != null)
	            {   
					if(isAccActive) {
						woDO.deleteRow(accrow);
						woDO.deleteRow(custRow);
					}
	            	Row woaccrow = new Row("WorkOrder_Account");
					woaccrow.set("WORKORDERID", woRow.get("WORKORDERID"));
					woaccrow.set("ACCOUNTID", accID);
					woaccrow.set("SUBACCOUNTID", subaccID);
	            	woDO.addRow(woaccrow);
	            	
	            }
	            
	            Row tempWosRow = woDO.getRow("WorkOrderStates");
	            Integer tempStatus = (Integer)tempWosRow.get("STATUSID");
	            // status now holds the final STATUSID, which may come from the form, a pending
	            // rule status or the template default.
	            if(tempStatus != null)
	            {
		            status=tempStatus.toString();
	            }
	            //Crete HOLD operation if required
	        	if(status != null)
	            {
	            	// A stop-clock status gets a hold operation added before saving.
	            	if(ServiceDeskUtil.getInstance().getStatusStopClock(new Integer(status)))
	            	{
	            		WorkOrderUtil.getInstance().requestHoldOperation(woDO, "hold", request,status);
	            	}
	            }
				
	            Row wosRowNew = woDO.getFirstRow("WorkOrderStates");
	            Long ownerID = (Long)wosRowNew.get("OWNERID");
	            // Category owner: without a group, used only when no owner is set. With a group,
	            // it replaces the owner whenever it belongs to that group. ASSIGNEDTIME is reset
	            // whenever a category exists.
	            if(wosRowNew.get("CATEGORYID") != null)
	            {
	            	Long cat_ownerID = DBUtilities.getInstance().getOwnerForCategory((Integer)wosRowNew.get("CATEGORYID")) ;
	            	if(!woDO.containsTable("WorkOrder_Queue"))
	            	{
		            	if(ownerID == null )
		            	{
		            		ownerID = cat_ownerID;//assign by category when no group is set and no owner is set
		            	}
	            	}
	            	else if(woDO.containsTable("WorkOrder_Queue"))
	            	{
	            		Row wo_queue_row = woDO.getFirstRow("WorkOrder_Queue");
	            		Long queue_id = (Long)wo_queue_row.get("QUEUEID");
            			boolean isTechInGroup = WorkOrderUtil.getInstance().checkQueueTech(queue_id,cat_ownerID);//Checking if category owner is member in the group
            			if(isTechInGroup)
            			{
            				ownerID = cat_ownerID;//assign by category when the category owner belongs to the group
            			}
	            	}
	            	wosRowNew.set("OWNERID",ownerID);
	            	wosRowNew.set("ASSIGNEDTIME",new Long(createdTime));
	            }
				// Added first so the generated WORKORDERID exists. Image URLs in the description
				// are then rewritten with that id and saved by the update.
				woDO = ResourcesUtil.getInstance().add(woDO);
	
				woID = (Long)woRow.get("WORKORDERID");
				
				//adding attachments
				AttachmentUtil.getInstance().addAttachments(attachments,attSize, "Request", (Long)request.getSession().getAttribute("userID"),(Long)woRow.get("WORKORDERID"), createdTime);
				Row descRow = woDO.getRow("WorkOrderToDescription");
				String desc=WorkOrderUtil.updateImageURLInData(request, (String)descRow.get("FULLDESCRIPTION"),woID);
				descRow.set("FULLDESCRIPTION", desc);
				woDO.updateRow(descRow);
				DataObject resultDO= ResourcesUtil.getInstance().update(woDO);
				logger.log(Level.FINE, "result do after new workorder is " + resultDO);
				
				//check for group/tech and notify the concerned
				if(ownerID != null)
				{
					WorkOrderUtil.getInstance().notifyOnRequest(woID,ownerID,"Technician");
					// Also set for category auto-assignment, so the assign notification below
					// fires.
					isSetTech = true;//Incase of auto assign tech for category it has to be updated
				}
				
				// A failed group notification is only logged; the request stays created.
				if(woDO!=null && woDO.containsTable("WorkOrder_Queue")) {
					try {
						QueueUtil.getInstance().checkAndSendQNotification(woID);
					} catch (Exception ex) {
						String msg = "Exception while trying to send notification to group members, when a new request is added to the group";
						logger.log(Level.SEVERE, msg, ex);
						try {
							ServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", msg, "");
						} catch (Exception se) {
							logger.log(Level.SEVERE, "Exception while trying to log error, that occured when trying to send notification to group members, when a new request is added to the group.", se);
						}
					}
				}
				
				request.setAttribute("operationState","success");
				// Cleared so the requester is not carried into the next form use.
				f.setReqID(null);
				f.setReqName(null);
				
				logger.log(Level.INFO, " WorkOrder added successfully "+wosRow.get("WORKORDERID"));;
				
				ServiceDeskUtil.getInstance().enterIndexDetails("WorkOrder","Request","Add", woID,departmentID);
				
				//check if the request states to be to onhold
				if(toOnholdRequest)
				{
					//calling on hold notify operation
					WorkOrderUtil.getInstance().notifyOnRequest(woID,(Long)woRow.get("REQUESTERID"),"RequestOnHold");
				}
				// Acknowledgements go to the requester, account manager, primary contact and CC
				// list on every add, after the on-hold notice; the assignment and technician
				// notices follow.
				WorkOrderUtil.getInstance().notifyOnRequest(woID,(Long)woRow.get("REQUESTERID"),"RequesterAck");
				// acknowledgement mails to the account manager and the primary contact
				WorkOrderUtil.getInstance().notifyOnRequest(woID,(Long)woRow.get("REQUESTERID"),"AccManagerAck");
				WorkOrderUtil.getInstance().notifyOnRequest(woID,(Long)woRow.get("REQUESTERID"),"PrimaryContactAck");

				//Send Notification To CC List Users on Add new Request
				WorkOrderUtil.getInstance().notifyOnRequest(woID,(Long)woRow.get("REQUESTERID"),"CCNewReq");
				
				if(isSetTech)
				{
					WorkOrderUtil.getInstance().notifyOnRequest(woID,(Long)woRow.get("REQUESTERID"),"RequestOnAssign");
				}

				WorkOrderUtil.getInstance().notifyOnRequest(woID, null,"TechIntimation");
				WorkOrderUtil.getInstance().notifyOnBusinessRule(woID,brArray);
				
				Row historyRow = new Row("WorkOrderHistory");
				historyRow.set("WORKORDERID", woDO.getFirstRow("WorkOrder").get("WORKORDERID"));
				historyRow.set("OPERATIONOWNERID", userID);
				historyRow.set("OPERATION", "CREATE");
				historyRow.set("OPERATIONTIME", new Long(createdTime));
				// History is saved separately, after the request itself exists.
				DataObject historyDO = (ResourcesUtil.getInstance().getPersistenceRemote()).constructDataObject(); 
				historyDO.addRow(historyRow);
				WorkOrderUtil.getInstance().addBusinessRuleHistory(historyDO, brArray);
				if((Boolean)wosRow.get("ISFCR")){
					historyDO.addRow(WorkOrderUtil.getInstance().createHistory(woDO,userID,"MARKFCR",null,null,new Long(createdTime)).getRow("WorkOrderHistory"));
				}
				ResourcesUtil.getInstance().getPersistenceRemote().add(historyDO);
				
					Boolean reqClosed		= null;
					Boolean reqResolved		= false;
					String protocol = request.getScheme();
					boolean isAlreadyClosed = false;
					// A non-blank resolution is entered before any completion step below.
					if (resolution != null && !resolution.trim().equals("")) {
						WorkOrderUtil.getInstance().enterResolution(woID,resolution,request);
					}
					// Completion asked for on the form. checkClosability fills notFilled with
					// missing field names.
					if(toCloseRequest || isRequestResolved || isCompletedRequest)
					{
						ArrayList notFilled = new ArrayList();
						Boolean canClose =WorkOrderUtil.getInstance().checkClosability(woID.toString(),notFilled);
						if (canClose)
						{
							// Set whenever closable, even if the close call fails, so the
							// business-rule completion below is skipped.
							isAlreadyClosed = true;
							Boolean markFcr = f.getIsFcr();
							if(toCloseRequest)
							{
								 Hashtable closeParams = new Hashtable();
								 closeParams.put("ISFCR", markFcr);
								 reqClosed = WorkOrderUtil.getInstance().closeRequest(woID.toString(),userID,protocol,closeParams,true);
								if (reqClosed)
								{
									ServiceDeskUtil.addSuccessMessageToSession(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.closesuccessmsg"));
								}
								else
								{
									ServiceDeskUtil.addFailureMessageToSession(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.closefailuremsg"),false);
								}
							}
							else if(isRequestResolved)
							{
								try
								{
									reqResolved = WorkOrderUtil.getInstance().resolveRequest(woID.toString(),userID,protocol);
									ServiceDeskUtil.addSuccessMessageToSession(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.viewrequest.resolved.success"));
								}
								catch (Exception re)
								{
									ServiceDeskUtil.addFailureMessageToSession(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.viewrequest.resolved.failure"),false);
								}
							}
							else if(isCompletedRequest)
							{
								try
								{
									WorkOrderUtil.getInstance().setRequestToCompletedStatus(woID.toString(),userID,new Integer(completedStatus),null,markFcr);
								}
								catch (Exception re)
								{
									ServiceDeskUtil.addFailureMessageToSession(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.viewrequest.completed.failure"),false);
								}
							}
						}
						else
						{
							String message = null;
							if (!SDAuthorizationUtil.getInstance().isUserPermitted(request, "CanCloseRequest"))
							{
								message = ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.request.close.permissiondenaid");
							}
							else if(toCloseRequest)
							{
								message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.close.failuremsg");
							}
							else if(isRequestResolved)
							{
								message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.viewrequest.resolved.failure.message");
							}
							else if(isCompletedRequest)
							{
								message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.viewrequest.completed.failure.message"); 
							}
							// Missing fields are appended to the message. Example: ["technician",
							// "site"] appends the support-rep label, then ", site".
							Object t[] = notFilled.toArray();
							for(int j=0;j<t.length;j++)
							{
								String closingRulesField = t[j].toString();
								if("technician".equals(closingRulesField))
								{
									message = message + ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.reqTemplate.supportrep");
								}
								else
								{
									message = message + closingRulesField;
								}
								if(j < (t.length - 1))
								{
									message = message + ", ";
								}
							}
							logger.log(Level.FINE, "message is : "+message);
							ServiceDeskUtil.addFailureMessageToSession(request,message,false);
							reqClosed = false;
						}
					}
					// A completion decided by business rules runs only when the form's own
					// completion did not. The Closed or Resolved id uses close/resolve; any other
					// id uses the completed-status call.
					if(!isAlreadyClosed){
							if(isBizStatusClosed)
							{
								Integer statClosed = ServiceDeskUtil.getInstance().getStatusID("Closed",departmentID);
			 					if(statClosed.equals(bizRuleStatusId))
			 					{
			 						WorkOrderUtil.getInstance().closeRequest(woID.toString(),userID,protocol);
			 					} else {
			 						WorkOrderUtil.getInstance().setRequestToCompletedStatus(woID.toString(),userID,bizRuleStatusId);
			 					}
							}
							else if (isBizStatusResolved)
							{
			 					Integer statResolved = ServiceDeskUtil.getInstance().getStatusID("Resolved",departmentID);
			 					if(statResolved.equals(bizRuleStatusId)) {
			 						WorkOrderUtil.getInstance().resolveRequest(woID.toString(),userID,protocol);
			 					} else {
			 						WorkOrderUtil.getInstance().setRequestToCompletedStatus(woID.toString(),userID,bizRuleStatusId);
			 					}
							}
							else if(isCompletedRequest){
								WorkOrderUtil.getInstance().setRequestToCompletedStatus(woID.toString(),userID,bizRuleStatusId);
							}
					}
					// Clears whichever form trigger was used, so a resubmit is not seen as another
					// add.
					if(isAddForm){f.setAddWO(null);}else{f.setQuickReq(null);}
					request.setAttribute("ADDOPERATION", "success");

			}
			else
			{
				logger.log(Level.SEVERE, " Department was not set for the user hence request was not created");
				ServiceDeskUtil.addFailureMessageToSession(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.request.add.failure.department.empty"),false);
			}

			// The integration gets a clone whose status is reset to the submitted one. It sees the
			// form's status, not one changed by rules or closing. The saved DataObject is not
			// touched.
			DataObject cloneWoDo = (DataObject)woDO.clone();
						Row woStatesRow = cloneWoDo.getRow("WorkOrderStates");
						if(firstStatus!=null)
						{
							woStatesRow.set("STATUSID",new Integer(firstStatus));
						}
						cloneWoDo.updateRow(woStatesRow);
      boolean isAutoIntegrated = WorkOrderUtil.getInstance().autoInvocation(cloneWoDo,"REQ_CREATE",woID,null,userID,departmentID);
      logger.log(Level.INFO, "isAutoIntegrated For Add Request:::::::" + isAutoIntegrated);
		}
		catch(Exception e)
		{
			// Any failure, including one after the record was added, is reported as "failed".
			request.setAttribute("operationState","failed");
			logger.log(Level.SEVERE, " Exception while trying to add WorkOrder{0}",e);	
		}
		// Always cleared, whether or not the add succeeded.
		f.setTitle(null);
		f.setDescription(null);
		request.setAttribute("operationName","addRequest");
		return woID;
	}

	private void addFollowersHistory(Long woId, Long userID, String ccValue) throws Exception{
		// This reads the stored list as the old value, so it has to run before the new CC list is
		// saved.
		String ccPreviousVal = ServiceDeskUtil.getInstance().getFollowersList(woId, null, null, null, "WorkOrder_CCList");
		WritableDataObject dataObject = new WritableDataObject();
		Row historyRow =  WorkOrderUtil.getInstance().createHistoryRow(woId, userID, "UPDATE");
		dataObject.addRow(historyRow);
		// The diff row points to the history row through its HISTORYID, and both are added
		// together.
		dataObject.addRow(WorkOrderUtil.getInstance().createHistoryDiffRow(historyRow.get("HISTORYID"), "CCRECIPIENTS", ccPreviousVal, ccValue));
		ResourcesUtil.getInstance().add(dataObject);
	}
	
	/**
	 * Records one history row with a TAG diff from an empty value to the tag name, for both CREATE
	 * and DELETE.
	 */
	private void addTagHistory(Long woId, Long userID, String operation,String tagName) throws Exception{
		WritableDataObject dataObject = new WritableDataObject();
		Row historyRow =  WorkOrderUtil.getInstance().createHistoryRow(woId, userID, operation);
		dataObject.addRow(historyRow);
		dataObject.addRow(WorkOrderUtil.getInstance().createHistoryDiffRow(historyRow.get("HISTORYID"),"TAG","", tagName));
		ResourcesUtil.getInstance().add(dataObject);
	}

	/**
	 * Background archiver for bulk archiving: it keeps the ids, department, user and HTTP request
	 * it was given and archives them in chunks on its own thread.
	 */
	public class ReqArchiveThread extends Thread{

		/**
		 * selectedReq may be null, which run treats as nothing to archive; the other fields are
		 * passed on to every archive call.
		 */
		Long[] selectedReq = null;
		HttpServletRequest request = null;
		Long departmentID = null;
		Long loggedUserID = null;

		ReqArchiveThread(Long in[], Long depID, Long userID ,HttpServletRequest ser){
			selectedReq = in;
			request = ser;
			departmentID = depID;
			loggedUserID = userID;
			// The thread starts itself, so it is started only after all fields are set, and run()
			// sees them.
			this.start();
		}

		public void run(){
			logger.log(Level.INFO, " The Request Archiving thread started");
			try{

				int reqLen = (selectedReq == null) ? 0 : selectedReq.length;
				Long[] closedReqIDs = null;
				if(selectedReq != null && reqLen > 0){
					// The chunk size comes from a global setting; a list no longer than it is
					// archived in one call.
					int arcSize = WorkOrderArchiveUtil.getInstance().getGlobalConfigArcLoopCount();
					logger.log(Level.INFO, " Archiving {0} Requests at a time", arcSize);
					if(reqLen > arcSize){
						for(int i=0;i<reqLen;i+=arcSize){
							int k= 0;
							int m= 0;
							int n=0;
							// Only the last chunk can be short, and it takes the remainder: 25
							// requests with arcSize 10 give chunks of 10, 10 and 5.
							if(reqLen - i < arcSize){
								k = i + (reqLen % arcSize);
								n=reqLen % arcSize;
							}
							else{
								k = i + arcSize;
								n=arcSize;
							}
							Long[] selecteIds = new Long[n];
							// This for loop is to chop off the selectedIds 
							for(int j=i;j<k;j++){
								selecteIds[m++] = selectedReq[j];
							}
							// Each chunk is filtered on its own, and only its closed requests are
							// archived and removed.
							closedReqIDs = WorkOrderArchiveUtil.getInstance().checkForClosedReqs(selecteIds);
							if(closedReqIDs != null && closedReqIDs.length > 0){
								WorkOrderArchiveUtil.getInstance().archiveAndRemoveActualData(closedReqIDs, departmentID, loggedUserID, request);
							}
						}
					}
					else{
						closedReqIDs = WorkOrderArchiveUtil.getInstance().checkForClosedReqs(selectedReq);
						if(closedReqIDs != null && closedReqIDs.length > 0){
							WorkOrderArchiveUtil.getInstance().archiveAndRemoveActualData(closedReqIDs, departmentID, loggedUserID, request);
						}
					}
				}

			}catch(Exception e){
				// An exception ends the whole run, so chunks after the failing one are not
				// archived.
				e.printStackTrace();
			}
			logger.log(Level.INFO, " The Request Archiving thread ended.");
		}
	}

	/**
	 * Builds a new forward to the viewReq path with woMode=viewWO and the id appended, for example
	 * path?woMode=viewWO&woID=42, leaving the mapping's own forward unchanged. The configured path
	 * must not already carry a query string, since ? is added unconditionally.
	 */
	private ActionForward redirect2ViewWO(ActionMapping mapping, Long woId){
		ActionForward forward = mapping.findForward("viewReq");
		String path = forward.getPath();
		path = path + "?woMode=viewWO&woID="+woId;
		ActionForward newAF = new ActionForward(path);
		return newAF;
	}
}
