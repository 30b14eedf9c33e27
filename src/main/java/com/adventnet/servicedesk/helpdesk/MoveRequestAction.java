/*
 * Moves help-desk requests (WorkOrder rows) to another department. execute picks a path:
 * "setBUProperties" loads the destination's picklists and forwards to a fields page,
 * "moveRequestWithFields" moves one request and its threaded children using the chosen field
 * values, and "moveRequest" moves a comma-separated list with department fields reset, then
 * removes parent links of moved requests. Each move runs in a user transaction where
 * deleteWORelatedEntries clears dependent rows, the WorkOrder and WorkOrderStates rows are
 * rewritten and addWorkOrderAndHistory saves them with a MOVETOBU history entry. After commit,
 * index entries switch department and notifyContact mails the requester. Helpers read woUtil,
 * which execute sets.
 */
package com.adventnet.servicedesk.helpdesk;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.customer.util.CustomersUtil;
import com.adventnet.servicedesk.mailutils.MailProcessor;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.supportcenter.apiv2.util.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class MoveRequestAction extends Action   {

    private Logger logger = Logger.getLogger(MoveRequestAction.class.getName());
    /**
     * Assigned at the start of execute and read by setProperties, moveRequestWithFields,
     * moveAndCreateRequestInDept, addWorkOrderAndHistory and deleteWORelatedEntries, so none of
     * those helpers can run before execute has set it.
     */
    private WorkOrderUtil woUtil = null;
    /**
     * Built in execute from the JVM default locale, not the request's locale, and read only by the
     * SMS branch of notifyContact.
     */
    private SDResourceBundle bnd = null;

    /**
     * Dispatch is checked in a fixed order: the "action" request parameter first, then the
     * moveRequestWithFields form marker, then the moveRequest marker. When none of them matches,
     * the form is reset and the user is sent to the move page. Any exception not handled inside a
     * branch reaches the outer catch and forwards to MoveRequestPage.
     */
    public ActionForward execute(ActionMapping mapping,ActionForm form,
            HttpServletRequest request,HttpServletResponse response) throws Exception{

        // The default locale feeds only the bundle kept in bnd; the tab label on the next step
        // uses the request's own bundle.
        Locale locale = Locale.getDefault();
        bnd = new SDResourceBundle(locale);
        try {
            MoveRequestForm mvform = (MoveRequestForm)form;
            woUtil = WorkOrderUtil.getInstance();
            request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.requests"));

            // Default views are exposed to the page only when at least one exists, so the JSP sees
            // either a non-empty map or no attribute at all.
            TreeMap views = woUtil.getDefaultViews(request);
            if(!views.isEmpty()) {
                request.setAttribute("defaultViews", views);
            }
            String []reqIDs = null;
            String moveWithFields = mvform.getMoveRequestWithFields();
            logger.log(Level.INFO," moveWithFields "+moveWithFields);
            String moveRequest = mvform.getMoveRequest();
            logger.log(Level.INFO," moveRequest "+moveRequest);
            String action = request.getParameter("action");
            logger.log(Level.INFO," action "+action);

            // First step of a move with fields: loads what the fields page needs for the
            // destination department and forwards there, without changing any data.
            if("setBUProperties".equals(action)) {

                String value= "true";
                String moveToBUID = request.getParameter("moveToBUID");
                String reqID = request.getParameter("reqID");
                // Both parameters are needed to load anything; if either is missing the form is
                // still reset below and the fields page opens without destination picklists.
                if(moveToBUID != null && reqID != null) {
                	try {
                		request.setAttribute("moveToBUID",moveToBUID);

                		// setProperties catches its own exceptions, so this catch only runs if
                		// parsing moveToBUID as a Long fails, e.g. for "abc".
                		setProperties(new Long(moveToBUID),request);
                	}
                	catch(Exception e){
                		value = "false";
                		logger.log(Level.SEVERE," Exception while setting properties for the destination BU "+e);
                	}
                	try{
                        // Loads the request's current values into the servlet request through
                        // woUtil; a failure here is logged and does not stop the forward below.
                        value = Boolean.valueOf(woUtil.setRequestFormValues(new Long(reqID),request)).toString();
                	}
                	catch(Exception e){
                		value = "false";
                		logger.log(Level.SEVERE," Exception while getting properties for the request "+e);
                	}
                }

                // Resets the form to the "nothing chosen" sentinels that moveRequestWithFields
                // understands: status "0" makes the moved request Open, and "-1" for mode, level,
                // group, technician, category, priority or product leaves that field empty in the
                // destination.
                mvform.setStatus("0");
                mvform.setModeID("-1");
                mvform.setLevel("-1");
                mvform.setGroup("-1");
                mvform.setTechnician("-1");
                mvform.setCategory("-1");
                mvform.setPriority("-1");
                mvform.setProdId("-1");
                mvform.setMemo("");
                mvform.setRequestID(reqID);
                mvform.setMoveToBU(moveToBUID);
                // Both mode markers are cleared so the form forwarded to the fields page carries
                // neither of them.
                mvform.setMoveRequestWithFields(null);
                mvform.setMoveRequest(null);
                request.setAttribute("MoveRequestForm",mvform);
                return mapping.findForward("MoveRequestFieldsPage");
         }
         // Moves a single request, plus the requests threaded under it, applying the values chosen
         // on the fields page.
         if("moveRequestWithFields".equals(moveWithFields)) {
        	 logger.log(Level.INFO," Inside moveRequestWithFields");
             request.setAttribute("operationName","moveRequest");
             String reqID =  mvform.getRequestID();
             // With an empty request ID or destination, nothing is moved and no operationState is
             // set; the list view simply reopens.
             if(reqID != null && !"".equals(reqID)) {
                 Long woID  = new Long(reqID);

                 String moveToBU =  mvform.getMoveToBU();
                 if(moveToBU != null && !"".equals(moveToBU)) {
                     Long departmentID =  new Long(moveToBU);
                     Long oldDeptID = ServiceDeskUtil.getInstance().getDepartmentForWO(woID);
                     Long currentDept = ServiceDeskUtil.getInstance().getDepartmentID(request);
                     // The request must belong to the department the user is currently working in,
                     // taken from the servlet request; otherwise the move is refused with
                     // notAvailable and nothing changes.
                     if(oldDeptID.longValue() != currentDept.longValue()){
                     	request.setAttribute("operationState","notAvailable");//no i18n
                     	return mapping.findForward("woListView");//request page forward
                     }
                     // Moving into the department the request is already in is reported as sameBU
                     // instead of running the move.
                     if(departmentID.longValue() != oldDeptID.longValue()){
                          try {    	
			                  // One transaction covers the parent and every threaded child, so an
			                  // exception while moving any of them rolls back all of them
			                  // together.
			                  ResourcesUtil.getInstance().getUserTransaction().begin();
			                  this.moveRequestWithFields(woID,mvform,request); 
			                  // getThreadedWOIDs leaves out woID itself, so the parent is moved
			                  // only once, by the call just above.
			                  ArrayList thrdwoIDs = getThreadedWOIDs(woID);
			                  if(thrdwoIDs != null && thrdwoIDs.size() > 0) {
			                	  logger.log(Level.INFO," Moving child requests");
			                      for(int i=0; i<thrdwoIDs.size(); i++) {
			                          Long thwoID = (Long) thrdwoIDs.get(i);
			                                       	  logger.log(Level.INFO," Moving child requests "+thwoID);
			                          this.moveRequestWithFields(thwoID,mvform,request); 
			                      }
			                  }
			                  ResourcesUtil.getInstance().getUserTransaction().commit();
			                  // Index entries are updated only after commit: the request's entry
			                  // under the old department is deleted and a new one is added under
			                  // the destination.
			                  ServiceDeskUtil.getInstance().enterIndexDetails("WorkOrder","Request","Delete",woID,oldDeptID);//no i18n
			                  ServiceDeskUtil.getInstance().enterIndexDetails("WorkOrder","Request","Add",woID,departmentID);//no i18n
			                  // Only notes whose WORKORDERID is the parent woID are fetched here;
			                  // each one is re-indexed under the destination department.
			                  Criteria notescrit     = new Criteria(Column.getColumn("Notes","WORKORDERID"), woID,QueryConstants.EQUAL);//no i18n
			                  Vector notesVec = DBUtilities.getInstance().getResultVector("Notes",notescrit,"NOTESID");//no i18n
			                  if(notesVec != null && notesVec.size() > 0) {
			                	  logger.log(Level.INFO," Indexing notes");
			                      for(int i=0; i<notesVec.size(); i++) {
			                          Long notesID = (Long) notesVec.get(i);     			                            
			                          ServiceDeskUtil.getInstance().enterIndexDetails("Notes","Request","Add",notesID,departmentID);//no i18n
			                      }
			                  }
			                  // Each threaded child gets an Add index entry under the destination
			                  // department.
			                  if(thrdwoIDs != null && thrdwoIDs.size() > 0) {
			                	  logger.log(Level.INFO," Indexing child requests");
			                      for(int i=0; i<thrdwoIDs.size(); i++) {
			                          Long thwoID = (Long) thrdwoIDs.get(i);
			                          ServiceDeskUtil.getInstance().enterIndexDetails("WorkOrder","Request","Add",thwoID,departmentID);
			                      }
			                  }
			                  // The old department is passed as the notification source, so the
			                  // subject, content and enablement come from that department's
			                  // settings.
			                  this.notifyContact(woID,oldDeptID);
			                  String destBUName = ServiceDeskUtil.getInstance().getDepartmentName(departmentID);
			                  request.setAttribute("operationState","success");//no i18n
			                  request.setAttribute("moveToBUName",destBUName);
			          } catch (Exception e) {
			                  // Any failure rolls back, writes an error-log entry and sets
			                  // operationState to failed; the exception is not rethrown, so the
			                  // user still lands on the list view.
			                  ServiceDeskUtil.rollback("Exception while rolling back transaction, moving requests  : ");
			                  e.printStackTrace();
			                  logger.log(Level.SEVERE,"Exception while moving Request ");
			                  ServiceDeskUtil.getInstance().populateErrorLog("Helpdesk","Exception while moving Request","");
			                  request.setAttribute("operationState","failed");//no i18n
			              }
			          }
			          else {
			        	  request.setAttribute("operationState","sameBU");//no i18n
                      }
                 }
             }
             return mapping.findForward("woListView");//request page forward
         }
         // Bulk move: every listed request is reset to the destination department's defaults
         // instead of taking values from the form.
         if("moveRequest".equals(moveRequest)) {
        	 logger.log(Level.INFO," Inside moveRequest");
             request.setAttribute("operationName","moveRequest");
             String moveToBU =  mvform.getMoveToBU();
             String view = request.getParameter("view");
             String reqID =  mvform.getRequestID();
             // The request ID field holds a comma-separated list, e.g. "101,102" gives IDs
             // {"101","102"}, and each entry is parsed as a Long below.
             String IDs[] = reqID.split(",");
             String destBUName = "";
            // notMovedWOIDs gathers the requests the user may not modify, movedWOIDs gathers those
            // whose move committed; both lists feed the result message for the list view.
            ArrayList notMovedWOIDs=new ArrayList();
            ArrayList movedWOIDs=new ArrayList();
            request.getSession();
             if(moveToBU != null && !"".equals(moveToBU)) {
                 Long moveToDeptId =  new Long(moveToBU);
                 Long[] rmLinkIds=new Long[IDs.length];
                 if(reqID != null && !"".equals(reqID)) {
                 // The destination name is looked up once and reused for every request in the
                 // batch.
                 destBUName = ServiceDeskUtil.getInstance().getDepartmentName(moveToDeptId);
                 for(int z=0;z<IDs.length;z++) {
                     Long woID = new Long(IDs[z]);
                     rmLinkIds[z]=woID;
                     Long oldDeptID = ServiceDeskUtil.getInstance().getDepartmentForWO(woID);
                     // Permission is checked per request; a request without ModifyRequests is
                     // added to notMovedWOIDs and touches neither the data nor operationState.
                     if(ServiceDeskUtil.getInstance().isRolePresentForWoId(request, woID,"ModifyRequests")){
                    if(oldDeptID.longValue() != moveToDeptId.longValue()){
                          // Each request gets its own transaction, so a failure rolls back only
                          // that request and its threaded children while requests committed
                          // earlier in the loop stay moved.
                          try {
                                  ResourcesUtil.getInstance().getUserTransaction().begin();
                                  this.moveAndCreateRequestInDept(woID,request,moveToDeptId); 
                                  ArrayList thrdwoIDs = getThreadedWOIDs(woID);
                                  if(thrdwoIDs != null && thrdwoIDs.size() > 0) {
                                      logger.log(Level.INFO," Moving child requests");
                                      for(int i=0; i<thrdwoIDs.size(); i++) {
                                          Long thwoID = (Long) thrdwoIDs.get(i);
                                          this.moveAndCreateRequestInDept(thwoID,request,moveToDeptId); 
                                      }
                                  }
                                  ResourcesUtil.getInstance().getUserTransaction().commit();
                                  // A request counts as moved as soon as its transaction commits,
                                  // before indexing and notification run.
                                  movedWOIDs.add(woID);
                                  ServiceDeskUtil.getInstance().enterIndexDetails("WorkOrder","Request","Delete",woID,oldDeptID);
                                  ServiceDeskUtil.getInstance().enterIndexDetails("WorkOrder","Request","Add",woID,moveToDeptId);
                                  Criteria notescrit     = new Criteria(Column.getColumn("Notes","WORKORDERID"), woID,QueryConstants.EQUAL);
                                  Vector notesVec = DBUtilities.getInstance().getResultVector("Notes",notescrit,"NOTESID");
                                  if(notesVec != null && notesVec.size() > 0) {
                                      logger.log(Level.INFO," Indexing notes");
                                      for(int i=0; i<notesVec.size(); i++) {
                                          Long notesID = (Long) notesVec.get(i);
                                             ServiceDeskUtil.getInstance().enterIndexDetails("Notes","Request","Add",notesID,moveToDeptId);
                                             }
                                  }
                                  if(thrdwoIDs != null && thrdwoIDs.size() > 0) {
                                      logger.log(Level.INFO," Indexing child requests");
                                      for(int i=0; i<thrdwoIDs.size(); i++) {
                                          Long thwoID = (Long) thrdwoIDs.get(i);
                                          ServiceDeskUtil.getInstance().enterIndexDetails("WorkOrder","Request","Add",thwoID,moveToDeptId);
                                      }
                                  }
                                  this.notifyContact(woID,oldDeptID);
                                  // operationState is shared by the whole loop and failed is
                                  // sticky. For IDs 101 (moves), 102 (throws), 103 (moves) the
                                  // state goes success, failed, and stays failed.
                                  if(!"failed".equals(request.getAttribute("operationState"))) {
                                      request.setAttribute("operationState","success");
                                  }
                                  request.setAttribute("moveToBUName",destBUName);
                          } catch (Exception e) {
                                  ServiceDeskUtil.rollback("Exception while rolling back transaction, moving requests  : ");
                                  e.printStackTrace();
                                  logger.log(Level.SEVERE,"Exception while moving Request ");
                                  ServiceDeskUtil.getInstance().populateErrorLog("Helpdesk","Exception while moving Request","");
                                  request.setAttribute("operationState","failed");
                              }
                          }
                   
                                    else {
                                       // sameBU replaces an earlier success but never a failure;
                                       // e.g. 101 moves and 102 is already in the destination, so
                                       // the batch ends as sameBU.
                                       if(!"failed".equals(request.getAttribute("operationState"))) {
                                           request.setAttribute("operationState","sameBU");
                                       }
                                  }
                 }else{
                     notMovedWOIDs.add(woID);
                 }
                 }
             }
             // Link cleanup runs only for requests whose move committed; requests that were
             // skipped or failed keep their links.
             if(movedWOIDs.size()>0){
             Long[] rmWOLinkIds=new Long[movedWOIDs.size()];             
             for(int z=0;z<movedWOIDs.size();z++){            
             rmWOLinkIds[z]=(Long)movedWOIDs.get(z);            
             }
             // The parent IDs are collected before removeIdsLink runs on the moved requests, so
             // the parents of the moved requests can still be examined afterwards.
             ArrayList<Long> parentIdsList = WorkOrderUtil.getInstance().getUniqueParentIdsAsList(rmWOLinkIds);
             ArrayList<Long> moveWOList=new ArrayList<Long>(Arrays.asList(rmWOLinkIds));
             WorkOrderUtil.getInstance().removeIdsLink(moveWOList);
             Criteria crit = null;
                int parentIdsSize=parentIdsList.size();
                if (parentIdsSize >0 ){
                    // Loads every WorkOrderStates row linked to one of those parents, and uses the
                    // rows to decide which parents also lose their link information.
                    crit=new Criteria(Column.getColumn("WorkOrderStates","LINKEDWORKORDERID"), parentIdsList.toArray(), QueryConstants.IN);
                    DataObject dObj = WorkOrderUtil.getInstance().getLinkedIDsDataObject(crit);	     		 
                	ArrayList<Long> pIdList =  new ArrayList<Long>();
                	ArrayList<Long> rmParentLinkInfoList=new ArrayList();
             		Row row;
             		for (Iterator<?> itr = dObj.getRows("WorkOrderStates");itr.hasNext();) {
             			row = (Row) itr.next();
             			Long linkedId = (Long) row.get("LINKEDWORKORDERID");
             			pIdList.add(linkedId);
             		}
             		for (int i=0;i<parentIdsSize;i++) {
             			// A parent that appears as LINKEDWORKORDERID in exactly one loaded row is
             			// added for removal too; e.g. parent 50 with a single linked row is
             			// cleared, while a parent with three linked rows keeps its links.
             			int linkedReqCount= Collections.frequency(pIdList,parentIdsList.get(i));
             			if(linkedReqCount == 1){
                            rmParentLinkInfoList.add(parentIdsList.get(i)); 
             			}
             		}
             		// Because dObj holds only rows linked to the parent IDs, this pass matches
             		// only moved requests that also appear among those parents, and queues the
             		// requests linked to them.
             		for (Iterator<?> itr = dObj.getRows("WorkOrderStates");itr.hasNext();) {
             			row = (Row) itr.next();
             			Long linkedId = (Long) row.get("LINKEDWORKORDERID");
             			if(moveWOList.contains(linkedId)){			
             				Long woId = (Long)row.get("WORKORDERID");
             				rmParentLinkInfoList.add(woId);
         				
             			}
             		}
                    // A single call removes the links of the lone-child parents and of the
                    // requests found in the second pass.
                    WorkOrderUtil.getInstance().removeIdsLink(rmParentLinkInfoList);
                }      
             }                   
            // For the list view the outcome is written straight to the response as plain text,
            // with movedWOIDs and notMovedWOIDs turned into a message by getOpertionMessage; no
            // page is rendered.
            if("ListView".equals(view)){
                String operationMsg=WorkOrderUtil.getInstance().getOpertionMessage(movedWOIDs, notMovedWOIDs, request,"MoveTo",destBUName);
                response.setContentType("text/plain");
                PrintWriter out=response.getWriter();
                out.print(operationMsg);
                out.close();
                // The response body has been written and closed at this point, so there is no page
                // to forward to.
                return mapping.findForward(null);
            }else{
             return mapping.findForward("woListView");
         }
			}
         }
			// Default entry: none of the three markers matched, so a blank form is prepared for
			// the move page.
			mvform.setStatus("0");
			mvform.setModeID("-1");
			mvform.setLevel("-1");
			mvform.setGroup("-1");
			mvform.setTechnician("-1");
			mvform.setCategory("-1");
			mvform.setPriority("-1");
			mvform.setProdId("-1");
			mvform.setMemo("");
			mvform.setMoveRequestWithFields(null);
			mvform.setMoveRequest(null);

			// Clears the form's twenty user-defined fields through reflection, calling setUdfName1
			// through setUdfName20 with an empty string. Each of these methods must exist as a
			// public method taking one String; otherwise getMethod throws and the outer catch
			// forwards to MoveRequestPage.
			for (int  i = 1; i <= 20; i++) {
				String udfname = "setUdfName";
				udfname=udfname+i;
				Method setUdf = mvform.getClass().getMethod(udfname, new String().getClass());
				setUdf.invoke(mvform, "");
			}

			// The reqIDs parameter carries the IDs chosen in the list; it is kept on the form so
			// that a later moveRequest submit can split it.
			String reqList = request.getParameter("reqIDs");
			logger.log(Level.INFO,"reqList is : "+reqList);
			if(reqList != null)
			{
				mvform.setRequestID(reqList);
				request.setAttribute("bulkMove","false");
				request.setAttribute("MoveRequestForm",mvform);
				return mapping.findForward("MoveRequestPage");
			}
			else
			{
				logger.log(Level.INFO,"No requests to move and hence forwarding to Request List View Page");
				return mapping.findForward("woListView");
			}
         }
         catch (Exception e) {
             e.printStackTrace();
             return mapping.findForward("MoveRequestPage");
         }
     }
    /**
     * Puts the destination department's level, status, mode, category, priority, technician and
     * queue choices into request attributes for the fields page. Each lookup is tied to
     * departmentID, so the picklists show only that department's values. The first exception stops
     * the remaining lookups and is only logged, so later attributes can be missing.
     */
    private void setProperties(Long departmentID,HttpServletRequest request) {

        try {
            logger.log(Level.INFO,"In setProperties");

            ServiceDeskUtil.getAsArrayList(woUtil.levelDefinition(departmentID,null),request,"levelArrayList");//no i18n
            ServiceDeskUtil.getAsArrayList(woUtil.statusDefinition(departmentID,null,null),request,"statusArrayList");//no i18n
            ServiceDeskUtil.getAsArrayList(woUtil.modeDefinition(departmentID,null),request,"modeArrayList");//no i18n
            request.setAttribute("categoryArrayList",woUtil.getCategoryAsList(departmentID,null));//no i18n
            ServiceDeskUtil.getAsArrayList(woUtil.priorityDefinition(departmentID,null),request,"priorityArrayList");//no i18n

            // Technicians are fetched for the logged-in user within the destination department,
            // not the request's current department.
            TreeMap techHash = ServiceDeskUtil.getInstance().getAllTechnicianAsTree(ServiceDeskUtil.getInstance().getLoggedInUserID(request),departmentID);
            ServiceDeskUtil.getAsArrayListTM(techHash,request,"technicianArrayList");//no i18n

            TreeMap qHash = QueueUtil.getInstance().getAllQueuesAsTree(departmentID); //NO I18N
            // groupArrayList is set only when the department has at least one queue.
            if(!qHash.isEmpty()) {
                ServiceDeskUtil.getAsArrayListTM(qHash,request,"groupArrayList");//no i18n
            }

            Vector udfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("WorkOrder_Fields",departmentID);
            logger.log(Level.FINE,"UDFVector is "+udfVector);

            // UDFProp is set only when the destination department defines work-order user-defined
            // fields; moveRequestWithFields reads the same definitions again when it saves.
            if(udfVector != null && udfVector.size() > 0) {
                request.setAttribute("UDFProp",udfVector);
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception occured while setting the properties for bulk edit",e);
        }
        logger.log(Level.INFO,"setProperties execute successfully");
    }

    /**
     * Returns the THD_WOID values from WorkOrder_Threaded rows whose WORKORDERID is woID, leaving
     * out woID itself. The list is empty, never null, when there are no such rows.
     */
    private ArrayList getThreadedWOIDs(Long woID) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("WorkOrder_Threaded","WORKORDERID"), woID, QueryConstants.EQUAL);//No I18N
        DataObject thdDO = ResourcesUtil.getInstance().getPersistenceRemote().get("WorkOrder_Threaded", crit);//No I18N
        ArrayList thrdwoIDs = new ArrayList();
        if(thdDO != null && thdDO.containsTable("WorkOrder_Threaded")) {//No I18N
            Row row;
            for( Iterator it = thdDO.getRows("WorkOrder_Threaded");it.hasNext();) {//No I18N
                row = (Row) it.next();
                Long thwoID = (Long) row.get("THD_WOID");//No I18N
                if(!thwoID.equals(woID)) {
                    thrdwoIDs.add(thwoID);
                }
            }
        }
        System.out.println("thrdwoIDs :::: "+thrdwoIDs);
        return thrdwoIDs;
    }

    /**
     * Moves one request into the form's destination department and applies the form's field
     * values, but only when the request is a parent; threaded children get the same department
     * with their fields cleared. Does nothing when moveToBU is empty. Failures surface as
     * ServiceDeskException, and the caller rolls back the surrounding transaction.
     */
    public void moveRequestWithFields(Long woID,ActionForm form,HttpServletRequest request) throws Exception {

        MoveRequestForm mvform = (MoveRequestForm)form;
        String moveToBU =  mvform.getMoveToBU();
        if(moveToBU != null && !"".equals(moveToBU)) {
            Long departmentID =  new Long(moveToBU);

            String status  = mvform.getStatus();
            String modeID  = mvform.getModeID();
            String priority = mvform.getPriority();
            String level    = mvform.getLevel();
            String product = mvform.getProdId();
            String category = mvform.getCategory();
            String subcategory = mvform.getSubCategory();
            String itemcategory = mvform.getItem();
            String group = mvform.getGroup();
            String tech = mvform.getTechnician();
            String dueByTimeStr = mvform.getDueByDate();
            ServiceDeskException requestResolveExp = null;

            // The destination's user-defined field definitions decide whether UDF values are
            // copied from the request further down.
            Vector udfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("WorkOrder_Fields",departmentID);

            logger.log(Level.INFO,"&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&");
            logger.log(Level.INFO,"woID  "+woID); 
            logger.log(Level.INFO,"departmentID  "+departmentID); 
            logger.log(Level.INFO,"status  "+status); 
            logger.log(Level.INFO,"modeID  "+modeID); 
            logger.log(Level.INFO,"priority  "+priority); 
            logger.log(Level.INFO,"level  "+level); 
            logger.log(Level.INFO,"product  "+product); 
            logger.log(Level.INFO,"category  "+category); 
            logger.log(Level.INFO,"itemcategory  "+itemcategory); 
            logger.log(Level.INFO,"group  "+group); 
            logger.log(Level.INFO,"tech  "+tech); 
            logger.log(Level.INFO,"udfVector  "+udfVector); 
            logger.log(Level.INFO,"&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&");

            try {
                // With isWithFields true only account, tag, survey, activity, task, draft and
                // recent-item data is removed. Product, queue and UDF rows stay so they can be
                // updated in woDO below.
                this.deleteWORelatedEntries(woID,true);

                //updating required values in WorkOrderStates
                Criteria c = new Criteria(new Column("WorkOrder","WORKORDERID"), new Long(woID.longValue()), QueryConstants.EQUAL);
                // Loads the work order together with the related tables read below
                // (WorkOrderStates, WorkOrder_Product, WorkOrder_Queue); getFirstRow assumes the
                // WorkOrder and WorkOrderStates rows are present.
                DataObject woDO = ResourcesUtil.getInstance().getPersistenceRemote().getForPersonality("WorkOrder", c);

                Row woRow = woDO.getFirstRow("WorkOrder");
                Row wosRow = woDO.getFirstRow("WorkOrderStates");

                Long userID = (Long) woRow.get("REQUESTERID");
                boolean isParent = ((Boolean) woRow.get("ISPARENT")).booleanValue();
                Long oldDeptID = (Long) woRow.get("DEPARTMENTID");
                logger.log(Level.INFO,"oldDeptID  "+oldDeptID); 
                logger.log(Level.INFO,"isParent  "+isParent); 

                Long createdTime = (Long) woRow.get("CREATEDTIME");

                //importing the related accounts to the modified department
                Criteria deptCrit1 = new Criteria(new Column("DepartmentUser","USERID"), userID, QueryConstants.EQUAL);
                Criteria deptCrit2 = new Criteria(new Column("DepartmentUser","DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
                Criteria deptCrit = deptCrit1.and(deptCrit2);
                // A null result means the requester has no DepartmentUser row for the destination;
                // the contact and its accounts are then imported there. An import failure is only
                // logged and does not stop the move.
                Long deptUserCheck = (Long) DBUtilities.getInstance().getResultObject("DepartmentUser", deptCrit, "USERID");
                if(deptUserCheck == null) {
                    try {
                        CustomersUtil.getInstance().importRelatedAccounts(userID,departmentID);
                        ServiceDeskUtil.getInstance().enterIndexDetails("Requester","Contact","Add",userID,departmentID);//no i18n
                    } catch (Exception deptuser) {
                        logger.log(Level.SEVERE,"Exception Occured while importing the existing contact and assosiated accounts to the department");
                        deptuser.printStackTrace();
                    }
                }

                long currTime = System.currentTimeMillis();


                // SLA, auto-close and close-key values belong to the old department, so they are
                // cleared; the template falls back to the destination's default.
                woRow.set("DEPARTMENTID",departmentID);
                woRow.set("TEMPLATEID",woUtil.getDefaultTemplateId(departmentID));//to get the default template id incase the mode change happens;no i18n
                woRow.set("LASTUPDATED",currTime);
                woRow.set("FR_DUETIME",new Long("-1")); //-1 Is Because For Getting Set Null//no i18n
                woRow.set("SLAID",null);
                woRow.set("AUTOCLOSETIME",null);
                woRow.set("CLOSEAUTHKEY",null);
                wosRow.set("LEVELID",null);

                // These flags are worked out from the form status and later decide which
                // completion call, if any, runs after the row is saved.
                boolean isPending = true;
                boolean isCompletedStatus = false;
                boolean isResolvedStatus = false;
                boolean isClosedStatus = false;

                // A status is applied only to a parent request and only when one was really
                // chosen: null, "0" and "-1" all fall through to the destination department's Open
                // status, as do all children.
                if(status!=null && !status.equals("0") && !status.equals("-1") && isParent) {
                    logger.log(Level.INFO,"");
                    //status changed to status except open and new
                    DataObject statusDO = ServiceDeskUtil.getInstance().getStatusDefinitionDO();
                    // Whether the chosen status is pending comes from its ISPENDING column in
                    // StatusDefinition; a non-pending status counts as completed.
                    isPending = ((Boolean)statusDO.getValue("StatusDefinition","ISPENDING",new Criteria(new Column("StatusDefinition","STATUSID"),new Integer(status),QueryConstants.EQUAL))).booleanValue();
                    isCompletedStatus = !isPending;

                    // Closed and Resolved are matched against the destination department's own
                    // status IDs; for these and other completed statuses STATUSID is left as
                    // loaded here, and the call after saving handles the status.
                    if(status.equals(ServiceDeskUtil.getInstance().getStatusID("Closed",departmentID).toString())) { //NO I18N
                        isCompletedStatus = true;
                        isClosedStatus = true;
                    }
                    else if(status.equals(ServiceDeskUtil.getInstance().getStatusID("Resolved",departmentID).toString())) { //NO I18N
                        isCompletedStatus = true;
                        isResolvedStatus = true;
                    }
                    else if(isCompletedStatus) {
                        isCompletedStatus = true;
                    }
                    else if(isPending) {
                        // A pending status reopens the request, so completion and resolution data
                        // are zeroed or nulled before the new status and ISFCR false are written.
                        woRow.set("COMPLETEDTIME",new Long(0));
                        woRow.set("TIMESPENTONREQ",new Long(0));
                        woRow.set("COMPLETEDBY",null);
                        woRow.set("RESOLVEDBY",null);
                        woRow.set("RESOLVEDTIME",new Long(0));
                        wosRow.set("STATUSID",new Integer(status));
			wosRow.set("ISFCR",Boolean.FALSE);
                    }
                }
                else {
                    wosRow.set("STATUSID",ServiceDeskUtil.getInstance().getStatusID("Open",departmentID)); //NO I18N
                }
                // The same rule applies to mode, priority, level, category, subcategory and item:
                // a value other than null, "", "-1" or "0" is applied to a parent, and anything
                // else clears the field to null.
                if(modeID!=null && !modeID.equals("") && !modeID.equals("-1") && !modeID.equals("0") && isParent) { //no i18n
                    woRow.set("MODEID",new Integer(modeID));
                }
                else {
                    woRow.set("MODEID",null);
                }
                if(priority!=null && !priority.equals("") && !priority.equals("-1") && !priority.equals("0") && isParent) { //no i18n
                    wosRow.set("PRIORITYID",new Integer(priority));

                }
                else {
                    wosRow.set("PRIORITYID",null);
                }
                if(level!=null && !level.equals("") && !level.equals("-1") && !level.equals("0") && isParent) { //no i18n
                    wosRow.set("LEVELID",new Integer(level));
                }
                else {
                    wosRow.set("LEVELID",null);
                }
                if(category!=null && !category.equals("") && !category.equals("-1") && !category.equals("0") && isParent) { //no i18n
                    wosRow.set("CATEGORYID",new Integer(category));
                }
                else {
                    wosRow.set("CATEGORYID",null);
                }
                if(subcategory!=null && !subcategory.equals("") && !subcategory.equals("-1") && !subcategory.equals("0") && isParent) { //no i18n
                    wosRow.set("SUBCATEGORYID",new Integer(subcategory));
                }
                else {
                    wosRow.set("SUBCATEGORYID",null);
                }
                if(itemcategory!=null && !itemcategory.equals("") && !itemcategory.equals("-1") && !itemcategory.equals("0") && isParent) { //no i18n
                    wosRow.set("ITEMID",new Integer(itemcategory));
                }
                else {
                    wosRow.set("ITEMID",null);
                }

                Long dueByTimeStr_long = 0l;
                Long dueByTime = null;

                // An empty string or "-" means no due date was entered. The first date pattern is
                // tried first, then the second; if both fail the exception reaches the outer catch
                // and becomes a ServiceDeskException with code 21000.
                if(dueByTimeStr!=null && !dueByTimeStr.equals("") && !dueByTimeStr.equals("-")) {
                    
                    try {
                        //Only for backward compability
                        dueByTimeStr_long = new Long(ServiceDeskUtil.dateInLong(dueByTimeStr, "dd MMM yyyy, HH:mm:ss")); //NO I18N
                    } catch (Exception e) {
                        dueByTimeStr_long = new Long(ServiceDeskUtil.dateInLong(dueByTimeStr, "MMM dd yyyy, HH:mm a")); //NO I18N
                    }
                }
                // A parsed value of 0 is treated the same as no due date.
                if(dueByTimeStr_long != 0) {
                    dueByTime = dueByTimeStr_long ;
                }
                if((dueByTime!=null) && isParent) {
                    logger.log(Level.FINE,"setting dueByTime to "+dueByTime);
                    woRow.set("DUEBYTIME",dueByTime);
                    // A due time in the past marks the request overdue; e.g. dueByTime = currTime
                    // - 60000 gives ISOVERDUE true, while a future time clears both the overdue
                    // and escalated flags.
                    if(dueByTime > 0 && dueByTime <= currTime) {
                        wosRow.set("ISOVERDUE",true);
                    }
                    else {
                        wosRow.set("ISOVERDUE",false);
                        wosRow.set("ISESCALATED",false);
                    }

                }
                else {
                    woRow.set("DUEBYTIME",new Long("-1"));  //If the dueByTime is set to null, it is not set to null. Hence set it to -1.//no i18n
                    wosRow.set("ISESCALATED",false);
                }

                // The product row, if any, comes from the loaded woDO, because
                // deleteWORelatedEntries kept WorkOrder_Product in this path.
                Row prodRow = null;
                if(woDO.containsTable("WorkOrder_Product")) //no i18n
                {
                    logger.log(Level.INFO,"Has product");
                    prodRow = woDO.getFirstRow("WorkOrder_Product"); //no i18n
                }
                else
                {
                    logger.log(Level.INFO,"Does not have product");
                }
                // With a product chosen on a parent, the row is created or updated; otherwise any
                // existing product row is deleted when woDO is saved.
                if((product!=null && !product.equals("") && !product.equals("-1") && !product.equals("0")) && isParent) { //no i18n
                    if(prodRow==null)
                    {
                        logger.log(Level.INFO,"In the if part");
                        prodRow = new Row("WorkOrder_Product"); //no i18n
                        prodRow.set("WORKORDERID",woRow.get("WORKORDERID"));//no i18n
                        prodRow.set("PRODUCT_ID",new Integer(product));//no i18n
                        woDO.addRow(prodRow);
                    }
                    else
                    {
                        logger.log(Level.INFO,"Inside else part of product");
                        logger.log(Level.INFO,"Trying to update prid to woDO");
                        prodRow.set("PRODUCT_ID",new Integer(product));//no i18n
                        woDO.updateRow(prodRow);
                    }
                }
                else if(prodRow != null) {
                    woDO.deleteRow(prodRow);
                }

                Row qrow = null;
                if(woDO.containsTable("WorkOrder_Queue")) //no i18n
                    qrow = woDO.getFirstRow("WorkOrder_Queue");  //no i18n
                else
                {
                    logger.log(Level.INFO,"Does not have group");
                }
                // The queue row follows the same create, update or delete rule as the product row,
                // and its CREATEDTIME is reset to currTime whenever a group is applied.
                if((group!=null && !group.equals("") && !group.equals("-1")  && !group.equals("0")) && isParent)//no i18n
                {
                    if(qrow==null)
                    {
                        logger.log(Level.INFO,"In the if part");
                        qrow = new Row("WorkOrder_Queue"); //no i18n
                        qrow.set("WORKORDERID",woRow.get("WORKORDERID"));//no i18n
                        qrow.set("QUEUEID",new Long(group));//no i18n
                        qrow.set("CREATEDTIME",new Long(currTime));//no i18n
                        woDO.addRow(qrow);
                    }
                    else
                    {
                        qrow.set("QUEUEID",new Long(group));  //no i18n
                        qrow.set("CREATEDTIME",new Long(currTime)); //no i18n
                        // Setting "ISESCALATED" field to false while assigning the request to a queue
                        qrow.set("ISESCALATED",false); //no i18n
                        woDO.updateRow(qrow);
                    }
                }
                else if(qrow != null)
                {
                    woDO.deleteRow(qrow);
                }


                // A chosen technician becomes the owner and is stamped with currTime; otherwise
                // the owner is cleared and ASSIGNEDTIME is set to 0.
                if((tech!=null && !tech.equals("") && !tech.equals("-1") && !tech.equals("0")) && isParent)//no i18n
                {
                    wosRow.set("OWNERID", new Long(tech));//no i18n
                    wosRow.set("ASSIGNEDTIME", new Long(currTime));//no i18n
                }
                else {
                    wosRow.set("OWNERID",null);//no i18n
                    wosRow.set("ASSIGNEDTIME", new Long(0));//no i18n
                }
                // UDF values are taken from the servlet request's attribute values, placed on the
                // form and merged into woDO by insertUDFProps, but only when the destination
                // defines UDFs.
                if(udfVector != null && udfVector.size() > 0) {

                    HashMap returnMap = woUtil.getWOAttributeValuesAsHashMap(request);

                    mvform.setUdfMap(returnMap);
                    woDO = ServiceDeskUtil.getInstance().insertUDFProps(mvform,woDO,woRow.get("WORKORDERID"),udfVector,"WorkOrder_Fields",false,false); //no i18n
                }

                // Marks both changed rows as updated so the later persistence update writes them.
                woDO.updateRow(woRow);
                woDO.updateRow(wosRow);
                System.out.println("woRow :::::: "+woRow);
                System.out.println("wosRow :::::: "+wosRow);

                Row accRow = null;
                // The WorkOrder_Account row deleted earlier is recreated from the requester's
                // current account and subaccount, so a requester without an account leaves the
                // request with no account row.
                HashMap accHash = ServiceDeskUtil.getInstance().getAccNSubAccForContact(userID);
                Long accID = (Long) accHash.get("accountID");//no i18n
                Long subaccID = (Long) accHash.get("subAccountID");//no i18n
                if(accID != null) {
                    accRow = new Row("WorkOrder_Account"); // no i18n
                    accRow.set("WORKORDERID",woRow.get("WORKORDERID"));  //no i18n
                    accRow.set("ACCOUNTID",accID);// no i18n
                    accRow.set("SUBACCOUNTID",subaccID);// no i18n
                    woDO.addRow(accRow);
                }
                if((accID != null) && isParent) {
                	boolean isReqAccActive = false;
	                // The subaccount's active state takes precedence; the account's own state is
	                // checked only when there is no subaccount.
	                if(subaccID != null){
	                	isReqAccActive = ServiceDeskUtil.getInstance().checkAccountActive(subaccID);
	                }
	                else{
	                	isReqAccActive = ServiceDeskUtil.getInstance().checkAccountActive(accID);
	                }
	                if(isReqAccActive){//No i18n
       					Long contractID1=null;
                        logger.log(Level.INFO,"accID "+accID);
                        Integer productID = null;
                        if(woDO.containsTable("WorkOrder_Product")) {//No I18N
                        	Row wopRow=woDO.getRow("WorkOrder_Product");
                        	if(wopRow != null){
                        		productID = (Integer)wopRow.get("PRODUCT_ID");//No I18N
                        	}
                        }
                        String contractIDStr = null;
                        // The contract is looked up by account, the product on woDO (or null) and
                        // the destination department; when no contract is found, "0" is passed to
                        // updateContract.
                        contractID1=woUtil.getContractID(accID,productID,departmentID);
                        if(contractID1 != null){
                        	contractIDStr = contractID1.toString();
                        }
                        else{
                        	contractIDStr = "0";
                        }
                        if(contractIDStr != null){
                            logger.log(Level.INFO,"contractID1 "+contractID1);
                            woUtil.updateContract(woID.toString(),contractIDStr);
                        }
	                }
                }

                ArrayList brArray = new ArrayList();
                // Saves woDO and writes history. Passing true keeps any RequestResolution row,
                // unlike the bulk path.
                addWorkOrderAndHistory(woDO, oldDeptID, request,brArray, true);


                // The completion step runs only after the request is saved in the destination,
                // using the logged-in user and the request's scheme; Resolved and Closed have
                // their own calls, and any other non-pending status goes through
                // setRequestToCompletedStatus.
                if(isCompletedStatus) {
                    Long loggedUserID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
                    String protocol = request.getScheme();
                    if(isResolvedStatus) {
                        woUtil.resolveRequest(woID.toString(), loggedUserID, protocol);
                    }
                    else if(isClosedStatus) {
                        woUtil.closeRequest(woID.toString(), loggedUserID, protocol);
                    }
                    else {
                        woUtil.setRequestToCompletedStatus(woID.toString(), loggedUserID, new Integer(status));
                    }
                }
            } catch (Exception ure) {
            	// A ServiceDeskException passes through unchanged, while every other exception is
            	// logged and wrapped with error code 21000, so callers only ever see
            	// ServiceDeskException.
            	if(ure instanceof ServiceDeskException){
            		throw (ServiceDeskException)ure;
            	}
                logger.log(Level.SEVERE,"Exception occured while updating request "+woID,ure);
                ServiceDeskException updateFailed = new ServiceDeskException("Exception while moving Workorder",ure);
				updateFailed.setErrorCode(21000);
				throw updateFailed;
            }

        }
    }

    /**
     * Saves the prepared woDO and records the department change as MOVETOBU history with a
     * DEPARTMENTID diff from oldDeptID to the row's current department. For parent requests it
     * also sends the technician notice and business-rule notifications. Returns the DataObject
     * produced by the update.
     */
    private DataObject addWorkOrderAndHistory(DataObject woDO, Long oldDeptID, HttpServletRequest request,ArrayList brArray,boolean isMoveWithFields)  throws Exception {

        Row woRow = woDO.getRow("WorkOrder");
        Row wosRow = woDO.getRow("WorkOrderStates");
        boolean isParent = ((Boolean) woRow.get("ISPARENT")).booleanValue();
        Long ownerID = (Long) wosRow.get("OWNERID");
        Long departmentID = (Long) woRow.get("DEPARTMENTID");
        Long uID = null;
        try{
            // If the logged-in user cannot be found, uID stays null and the history row is written
            // without an operation owner.
            uID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
        }catch(Exception eetnn){
            logger.log(Level.INFO,"FFF Error in getting UserID");
            eetnn.printStackTrace();
        }

        // Only the bulk path drops the resolution row; a move with fields keeps it.
        if(!isMoveWithFields && woDO.containsTable("RequestResolution")) {//no i18n
            Row resolutionRow = woDO.getRow("RequestResolution");//no i18n
            woDO.deleteRow(resolutionRow);
        }


        //putting the request in hold state
        Integer status = (Integer) woDO.getFirstValue("WorkOrderStates", "STATUSID");//no i18n
        // When the status held in woDO stops the clock and the request is a parent, the hold
        // operation runs on woDO before it is saved.
        if(status != null && ServiceDeskUtil.getInstance().getStatusStopClock(status) && isParent) {//no i18n
            woUtil.requestHoldOperation(woDO,"hold",null,status.toString());//no i18n
        }

        DataObject addedReqDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
        try {
            // A failed update rolls back and rethrows, so the history row is written only after
            // the request itself has been saved.
            addedReqDO = ResourcesUtil.getInstance().getPersistenceRemote().update(woDO);
        } catch (Exception bue) {
            ServiceDeskUtil.rollback("Exception while rolling back transaction, deleting requestmail " + bue);//NO I18N
            bue.printStackTrace();
            logger.log(Level.INFO,"Inside Catch loop");
            throw bue;
        }

        // The work order ID for the history is read from the DataObject returned by the update.
        Long woID = (Long)  addedReqDO.getRow("WorkOrder").get("WORKORDERID");
        Row historyRow = new Row("WorkOrderHistory");//no i18n
        historyRow.set("WORKORDERID",woID);//no i18n
        historyRow.set("OPERATIONOWNERID", uID);//no i18n
        historyRow.set("OPERATION", "MOVETOBU"); //no i18n
        historyRow.set("OPERATIONTIME",new Long(System.currentTimeMillis()));//no i18n

        // The diff row records the department change as strings, e.g. PREV_VALUE "3" and
        // CURRENT_VALUE "7".
        Row historyDiffRow = new Row("WorkOrderHistoryDiff");//no i18n
        historyDiffRow.set("HISTORYID",historyRow.get("HISTORYID"));//no i18n
        historyDiffRow.set("COLUMNNAME","DEPARTMENTID");//no i18n
        historyDiffRow.set("PREV_VALUE", oldDeptID.toString());//no i18n
        historyDiffRow.set("CURRENT_VALUE", departmentID.toString());//no i18n

        DataObject historyDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
        historyDO.addRow(historyRow);
        historyDO.addRow(historyDiffRow);
        // Business-rule entries in brArray are added to the same history DataObject before it is
        // stored.
        woUtil.addBusinessRuleHistory(historyDO,brArray);
        ResourcesUtil.getInstance().getPersistenceRemote().add(historyDO);

        // Child requests get neither notification.
        if(isParent) {
            //For Techintimation mail
            woUtil.notifyOnRequest(woID,null,"TechIntimation",null,historyDO);//No I18N
            woUtil.notifyOnBusinessRule(woID, brArray);
        }
        return addedReqDO;
    }

    /**
     * Bulk-move helper: clears the request's dependent data and resets nearly every
     * department-specific value, so the request arrives in the destination as if newly logged.
     * Parents then go through MailProcessor.addRequest for the new department. Does nothing if the
     * work order or its state row cannot be loaded.
     */
    private void moveAndCreateRequestInDept(Long woID,HttpServletRequest request,Long moveToDeptId) throws Exception {

        //deleting the request associated with all the other entities, except workorder in the WorkOrder table

        this.deleteWORelatedEntries(woID,false);

        //updating required values in WorkOrderStates
        Criteria c = new Criteria(new Column("WorkOrder","WORKORDERID"), new Long(woID.longValue()), QueryConstants.EQUAL);
        DataObject woDO = ResourcesUtil.getInstance().getPersistenceRemote().getForPersonality("WorkOrder", c);

        // The move is skipped when either table is missing; the dependent rows removed just above
        // stay deleted.
        if(!woDO.isEmpty() && woDO.containsTable("WorkOrder") && woDO.containsTable("WorkOrderStates")) {

            Row woRow = woDO.getFirstRow("WorkOrder");

            Long userID = (Long) woRow.get("REQUESTERID");
            boolean isParent = ((Boolean) woRow.get("ISPARENT")).booleanValue();
            Long oldDeptID = (Long) woRow.get("DEPARTMENTID");

            // The index entry under the old department is removed here; execute adds the new one
            // after commit.
            ServiceDeskUtil.getInstance().enterIndexDetails("WorkOrder","Request","Delete",woID,oldDeptID);

            //importing the related accounts to the modified department
            Criteria deptCrit1 = new Criteria(new Column("DepartmentUser","USERID"), userID, QueryConstants.EQUAL);
            Criteria deptCrit2 = new Criteria(new Column("DepartmentUser","DEPARTMENTID"), moveToDeptId, QueryConstants.EQUAL);
            Criteria deptCrit = deptCrit1.and(deptCrit2);
            Long deptUserCheck = (Long) DBUtilities.getInstance().getResultObject("DepartmentUser", deptCrit, "USERID");
            // As in the move with fields, a requester without a DepartmentUser row in the
            // destination is imported there, and failures are only logged.
            if(deptUserCheck == null) {
                try {
                    CustomersUtil.getInstance().importRelatedAccounts(userID,moveToDeptId);
                    ServiceDeskUtil.getInstance().enterIndexDetails("Requester","Contact","Add",userID,moveToDeptId);
                } catch (Exception deptuser) {
                    logger.log(Level.SEVERE,"Exception Occured while importing the existing contact and assosiated accounts to the department");
                    deptuser.printStackTrace();
                }
            }

            // Due times use -1 and completion or response times use 0 as their empty values, so
            // they can be computed again in the destination.
            woRow.set("DEPARTMENTID",moveToDeptId);
            woRow.set("DUEBYTIME",new Long("-1"));
            woRow.set("FR_DUETIME",new Long("-1"));
            woRow.set("LASTUPDATED",System.currentTimeMillis());
            woRow.set("COMPLETEDTIME",new Long("0"));
            woRow.set("TIMESPENTONREQ", new Long("0"));

            woRow.set("MODEID",null);
            woRow.set("SLAID", null);
	    woRow.set("TEMPLATEID",woUtil.getDefaultTemplateId(moveToDeptId));
            woRow.set("AUTOCLOSETIME",null);
            woRow.set("CLOSEAUTHKEY",null);
            woRow.set("RESOLVEDBY",null);
            woRow.set("RESOLVEDTIME", new Long("0"));
            woRow.set("TIMESPENTONRESPONSE", new Long("0"));
            woRow.set("HAS_TAGS",Boolean.FALSE);
            woRow.set("HAS_SURVEY",Boolean.FALSE);			
            woRow.set("HAS_CONTRACT",Boolean.FALSE);
            woDO.updateRow(woRow);

            Row wosRow = woDO.getFirstRow("WorkOrderStates");
            wosRow.set("CATEGORYID", null);
            wosRow.set("SUBCATEGORYID", null);
            wosRow.set("ITEMID", null);
            wosRow.set("OWNERID", null);
            wosRow.set("ASSIGNEDTIME", null);
            wosRow.set("ISFCR",Boolean.FALSE);		
            // A parent's status is cleared before MailProcessor.addRequest runs for the
            // destination; children take the destination's default template status straight away.
            if(isParent) {
                wosRow.set("STATUSID", null);
            }
            else {
                Integer deptDefStatusID = woUtil.getDefaultTemplateValues(moveToDeptId,"status");
                wosRow.set("STATUSID",deptDefStatusID);
            }
            wosRow.set("PRIORITYID", null);
            wosRow.set("LEVELID", null);
            wosRow.set("ISOVERDUE", Boolean.FALSE);
            wosRow.set("ISESCALATED", Boolean.FALSE);
            wosRow.set("ISREAD", Boolean.FALSE);
            wosRow.set("REQAPPROVAL",Boolean.FALSE);
            wosRow.set("APPR_STATUSID",null);
            wosRow.set("IS_FR_OVERDUE",Boolean.FALSE);            
            wosRow.set("CLOSEACCEPTED",Boolean.FALSE);     
            wosRow.set("RESOLUTION_COMMENTS",null);
            woDO.updateRow(wosRow);

            // Children keep an empty list, so their history gets no business-rule entries.
            ArrayList brArray = new ArrayList();
            if(isParent){
                brArray  = MailProcessor.getInstance().addRequest(userID, woDO, moveToDeptId);
            }
            // Passing false makes addWorkOrderAndHistory also drop any RequestResolution row.
            addWorkOrderAndHistory(woDO,oldDeptID,request,brArray,false);
        }
    }

    /**
     * Deletes a work order's dependent data through the persistence layer. isWithFields false
     * (bulk move) also removes contract hours, fields, service, product, queue, charges,
     * resolution, resolver, on-hold and approval data. Both modes remove accounts, tags, surveys,
     * activities, tasks, drafts and recent items, then drop the work order from the cache.
     */
    private void deleteWORelatedEntries(Long woID, boolean isWithFields) throws Exception {
        if(!isWithFields)
            woUtil.deleteWOContractHours(woID);

        // Maps each table name to its column that holds the work order ID; the resolution tables
        // key on REQUESTID. HashMap iteration order is unspecified, so the deletes run in no fixed
        // order.
        HashMap hash = new HashMap();
        if(!isWithFields) {
            hash.put("WorkOrder_Fields","WORKORDERID");//no i18n
            hash.put("WorkOrder_ServiceCTR","WORKORDERID");
            hash.put("WorkOrder_Product","WORKORDERID");//no i18n
            hash.put("WorkOrder_Queue","WORKORDERID");//no i18n
            hash.put("RequestCharges","WORKORDERID");//no i18n
	    hash.put("RequestResolution","REQUESTID");
	    hash.put("RequestResolver","REQUESTID");
	    hash.put("RequestOnHold","WORKORDERID");
        }
        hash.put("WorkOrder_Account","WORKORDERID");//no i18n
	hash.put("WorkOrder_Tags","WORKORDERID");//no i18n
	hash.put("SurveyPerRequest","WORKORDERID");
        Set set = hash.keySet();
        Iterator itr = set.iterator();
        while(itr.hasNext()) {
            String table = (String) itr.next();
            String column = hash.get(table).toString();
            Criteria crit = new Criteria(Column.getColumn(table,column), woID, QueryConstants.EQUAL);
            ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);
        }

        //Get the approvalstageid and approvalID to delete.
        if (!isWithFields) {
            // Approvals are reached through their stage mapping: ApprovalDetails joins
            // ApprovalStage, which joins ApprovalStageMapping filtered by WORKORDERID. The
            // collected APPROVALIDs are then deleted in one IN query.
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));//no i18n
            sql.addSelectColumn(new Column("ApprovalDetails","APPROVALID"));//no i18n
            sql.addSelectColumn(new Column("ApprovalDetails","APPROVAL_STAGEID"));//no i18n
            sql.addSelectColumn(new Column("ApprovalStage","APPROVAL_STAGEID"));//no i18n
            sql.addSelectColumn(new Column("ApprovalStageMapping","APPROVAL_STAGEID"));//no i18n
            sql.addSelectColumn(new Column("ApprovalStageMapping","WORKORDERID"));//no i18n
            
            Join stageJoin = new Join("ApprovalDetails", "ApprovalStage", new String[]{"APPROVAL_STAGEID"}, new String[]{"APPROVAL_STAGEID"}, Join.LEFT_JOIN);//no i18n
            sql.addJoin(stageJoin);
            
            Join mapJoin = new Join("ApprovalStage", "ApprovalStageMapping", new String[]{"APPROVAL_STAGEID"}, new String[]{"APPROVAL_STAGEID"}, Join.INNER_JOIN);//no i18n
            sql.addJoin(mapJoin);
            
            Criteria app_crit = new Criteria(Column.getColumn("ApprovalStageMapping","WORKORDERID"), woID, QueryConstants.EQUAL);//no i18n
            sql.setCriteria(app_crit);
            DataObject delApprDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
            ArrayList appr_array = new ArrayList();
            if(delApprDO != null && delApprDO.containsTable("ApprovalDetails")) {//No I18N
                Row row;
                for(Iterator it = delApprDO.getRows("ApprovalDetails");it.hasNext();) {//No I18N
                    row = (Row) it.next();
                    Long apprID = (Long) row.get("APPROVALID");//No I18N
                    appr_array.add(apprID);
                }
                Criteria crit = new Criteria(Column.getColumn("ApprovalDetails","APPROVALID"),appr_array.toArray(), QueryConstants.IN);//No I18N
                ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);
            }
        }

        // Activities are found through the WorkOrder_Activity link table, and their
        // ActivityDefinition rows are deleted by ACTIVITYID.
        Criteria act_crit = new Criteria(Column.getColumn("WorkOrder_Activity","WORKORDERID"), woID, QueryConstants.EQUAL);//No I18N
        DataObject delActDO = ResourcesUtil.getInstance().getPersistenceRemote().get("WorkOrder_Activity", act_crit);//No I18N
        ArrayList act_array = new ArrayList();
        if(delActDO != null && delActDO.containsTable("WorkOrder_Activity")) {//No I18N
            Row row;
            for(Iterator it = delActDO.getRows("WorkOrder_Activity");it.hasNext();) {//No I18N
                row = (Row) it.next();
                Long actID = (Long) row.get("ACTIVITYID");//No I18N
                act_array.add(actID);
            }
            Criteria crit = new Criteria(Column.getColumn("ActivityDefinition","ACTIVITYID"),act_array.toArray(), QueryConstants.IN);//No I18N
            ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);
        }

        Criteria rim_crit = new Criteria(Column.getColumn("WorkOrderToTaskTable","WORKORDERID"), woID, QueryConstants.EQUAL);//No I18N
        DataObject delRimDO = ResourcesUtil.getInstance().getPersistenceRemote().get("WorkOrderToTaskTable", rim_crit);//No I18N
        ArrayList rim_array = new ArrayList();
        if(delRimDO != null && delRimDO.containsTable("WorkOrderToTaskTable")) {//No I18N
            Row row;
            for(Iterator it = delRimDO.getRows("WorkOrderToTaskTable");it.hasNext();) {//No I18N
                row = (Row) it.next();
                // TASKID is read as an Integer, unlike the Long IDs used by the other lookups
                // here.
                Integer rimID = (Integer) row.get("TASKID");//No I18N
                rim_array.add(rimID);
            }
            Criteria crit = new Criteria(Column.getColumn("TaskTable","TASKID"),rim_array.toArray(), QueryConstants.IN);//No I18N
            ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);
        }

        // Drafts are found through Drafts_Notification and deleted from Drafts by DRAFTID.
        Criteria draft_crit = new Criteria(Column.getColumn("Drafts_Notification","WORKORDERID"), woID, QueryConstants.EQUAL);//No I18N
        DataObject delDraftDO = ResourcesUtil.getInstance().getPersistenceRemote().get("Drafts_Notification", draft_crit);//No I18N
        ArrayList draft_array = new ArrayList();
        if(delDraftDO != null && delDraftDO.containsTable("Drafts_Notification")) {//No I18N
            Row row;
            for(Iterator it = delDraftDO.getRows("Drafts_Notification");it.hasNext();) {//No I18N
                row = (Row) it.next();
                Long draftID = (Long) row.get("DRAFTID");//No I18N
                draft_array.add(draftID);
            }
            Criteria crit = new Criteria(Column.getColumn("Drafts","DRAFTID"),draft_array.toArray(), QueryConstants.IN);//No I18N
            ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);
        }

        // Recent-item IDs tied to the work order are read from RequestRI and deleted from
        // RecentItems.
        SelectQueryImpl sq =new SelectQueryImpl(Table.getTable("RequestRI"));//no i18n
        sq.addSelectColumn(new Column("RequestRI","ITEMID"));//no i18n
        Criteria wo_crit = new Criteria(Column.getColumn("RequestRI","WORKORDERID"),woID,QueryConstants.EQUAL);//no i18n
        sq.setCriteria(wo_crit);
        DataObject delReDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
        ArrayList re_array = new ArrayList();
        if (delReDO != null && delReDO.containsTable("RequestRI")) {//no i18n
            Row row;
            for(Iterator it = delReDO.getRows("RequestRI");it.hasNext();) { //no i18n
                row = (Row) it.next();
                Long itemID = (Long) row.get("ITEMID");//No I18N
                re_array.add(itemID);
            }
            Criteria crit = new Criteria(Column.getColumn("RecentItems","ITEMID"),re_array.toArray(), QueryConstants.IN);//no i18n
            ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);
        }
        // Removing the cached entry makes later reads load the work order again.
        ServiceDeskUtil.getInstance().removeWOIDFromCache(woID);
    }
    
     /**
      * Mails the requester that the request moved, using the MoveRequest E-Mail settings of the
      * source department. A copy is recorded only when a message ID comes back. Every exception is
      * logged and written to the error log, never rethrown, so a notification problem cannot undo
      * a committed move.
      */
     private void notifyContact(Long woID,Long sourceBU){
        try{
        String notifyType = "REQREPLY"; //NO I18N
        String title="";
        // The notification query comes from NotificationFactory for the "MoveRequest" type and
        // supplies the data used to fill the placeholders.
        SelectQuery sql = NotificationFactory.getInstance().getSelectQuery("MoveRequest",woID); //NO I18N
        DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
        Long userID = (Long)dObject.getFirstValue("WorkOrder","REQUESTERID"); //NO I18N
        if(dObject.isEmpty()){
            return;
        }
        String notify = "MoveRequest"; //NO I18N
        String mode = "E-Mail";//NO I18N
        String messageID = null;
        String sourceBUName = ServiceDeskUtil.getInstance().getDepartmentName(sourceBU);// to get source dept name 
        // Nothing is sent unless MoveRequest notifications by E-Mail are enabled for the source
        // department.
        if(NotificationFactory.getInstance().checkNotifyEnabled(notify,mode,sourceBU)) {
            
            title = NotificationStringParser.getInstance().getSubjectConfiguration(notify+"_"+mode,sourceBU);
            // $SourceBU is replaced first with the source department's name; the remaining
            // placeholders are filled from dObject by getNotificationString.
            title = title.replaceAll("\\$SourceBU", sourceBUName);            
            title = NotificationStringParser.getInstance().getNotificationString(dObject,title);                
            String content = NotificationStringParser.getInstance().getContentConfiguration(notify+"_"+mode,sourceBU);                
             content = content.replaceAll("\\$SourceBU", sourceBUName);            
             content = NotificationStringParser.getInstance().getNotificationString(dObject,content);
            String toAddress= "";
            String ccAddress="";
            // With no requester ID the address stays "", and no message is sent.
            if(userID != null) {
                toAddress = NotificationFactory.getInstance().getNotifyToAddress(userID,mode);
            }
            if(toAddress!=null && !"".equals(toAddress)) {
                if(mode.equals("E-Mail")) {
                    // HTML content type is set only when HTML notifications are enabled; otherwise
                    // the content type is passed as null.
                    if(ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()){
                        logger.log(Level.INFO,"Before the prod based & qid null check1");
                        messageID = NotificationFactory.getInstance().sendMailNotification(toAddress,title,content,ccAddress,"text/html",null,null,sourceBU,null,null,null,woID);  //no i18n //No I18N
                    }
                    else{
                        messageID = NotificationFactory.getInstance().sendMailNotification(toAddress,title,content,ccAddress,null,null,null,sourceBU,null,null,null,woID);  //no i18n   //No I18N
                    }
                }
                else if(mode.equals("SMS")) {
                    Long loggedInUserID = ServiceDeskUtil.getInstance().getUserId();
                    String module = bnd.getString("sdp.common.requests");
                    messageID = NotificationFactory.getInstance().sendSMSNotification(module, null, toAddress, title, content, sourceBU, loggedInUserID);
                }
                else {
                    messageID = NotificationFactory.getInstance().sendMailNotification(toAddress,title,content,null,null,null,null,sourceBU,null,null,null,woID);  //no i18n  //No I18N
                }
            }
            // Recording needs both a message ID and a requester; the notification row is then
            // linked to woID with type REQREPLY.
            if(messageID != null) {
                if(userID != null){
                    Long notificationID = NotificationFactory.getInstance().populateNotificationTable(userID,null,title,content,notifyType,messageID,toAddress,ccAddress);
                    ServiceDeskUtil.getInstance().populateNotifyWO(notificationID,woID,notifyType,false);
                }
                else{
                    logger.log(Level.INFO,"UserID is null and hence not populating notification table");
                }
            }
        }
        }catch(Exception e){
            String msg = "Exception while trying to send notification to the request.";//NO I18N
            logger.log(Level.SEVERE,msg,e);
            try{
                ServiceDeskUtil.getInstance().populateErrorLog("Helpdesk",msg,"");//NO I18N
            }catch(Exception se){
                logger.log(Level.SEVERE,"Exception while trying to log error, that occured when trying to send notification for request.",e);//NO I18N
            }
        }
    }
}
