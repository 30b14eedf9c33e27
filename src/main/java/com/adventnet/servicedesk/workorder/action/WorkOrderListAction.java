/*
 * Serves the request list page as a Struts action. It works out which list view to show and
 * handles bulk operations posted from that list before forwarding to a list page. Most operations
 * (refresh time, conflict assignment, trash, restore, delete, close, merge) write a plain-text
 * reply and end the request with an empty forward. Assign forwards to its own result page, and
 * pick-up falls through to the normal list rendering. Results from WorkOrderUtil come back through
 * request attributes. The woUtil field is reset at the start of each execute and then read by the
 * later steps.
 */
package com.adventnet.servicedesk.workorder.action;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.helpdesk.WorkOrderForm;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.supportcenter.apiv2.util.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderListForm;

import java.io.PrintWriter;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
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

/**
 * Each call to execute checks the bulk operations in a fixed order, and the first that matches
 * decides the reply; only pick-up lets the list page render afterwards.
 */
public class WorkOrderListAction extends CommonAction {

    /**
     * A per-instance logger that records the resolved view name and which bulk branch was taken.
     */
    private Logger logger = Logger.getLogger(WorkOrderListAction.class.getName());
    /**
     * Reassigned from the WorkOrderUtil singleton at the start of execute, so every branch below
     * must run after that assignment.
     */
    private WorkOrderUtil woUtil = null;

    /**
     * Assigned viewName if viewName is null
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return ActionForward
     * @throws Exception
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Supplies the localized view header labels used for account views and role default views.
        SDResourceBundle bnd = new SDResourceBundle(request);
        try {
            // Any exception from the parent action is printed and ignored, so the list handling
            // below still runs.
            super.execute(mapping, form, request, response);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpSession session = request.getSession();
        woUtil = WorkOrderUtil.getInstance();
        // The tab label is looked up in the user's resource bundle, so it follows the request's
        // locale.
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.requests"));

        request.setAttribute("showNavigator", "yes");
        WorkOrderListForm woListForm = (WorkOrderListForm) form;
        String viewName = woListForm.getViewName();
        logger.log(Level.INFO, "viewName is : {0} ",viewName);
        // Role Based Process Describes
        String userType = (String) request.getSession().getAttribute("userType");
        String fromMode = request.getParameter("from");

        
         // If the form has no view name, the raw query string is scanned instead. Each parameter
         // starting with "viewName" is split at "=" and its value is URL-decoded as UTF-8, and the
         // last match wins. For example, "a=1&viewName=Open%5FSystem" gives "Open_System".
         if (viewName == null) {
            String param = request.getQueryString();
            if (param != null) {
                String[] params = request.getQueryString().split("&");
                for (int i = 0; i < params.length; i++) {
                    if (params[i].startsWith("viewName")) {
                        viewName = URLDecoder.decode(params[i].split("=")[1], "UTF-8");
                    }
                }
            }
        }
        /**
         * Only technicians may view trashed requests; otherwise drop the viewName param.
         */
        if ("Trashed_Requests".equals(viewName) && !("Technician".equals(userType))) {
            // Clearing the name lets the preference lookup or the role default below choose the
            // view instead.
            viewName = null;
        }
        /**
         * If the action is refreshPage, then return the refresh time as response
         * and end
         */
        String action = request.getParameter("action");
        // The chosen refresh interval is saved as the REFRESH-TIME preference and echoed back. A
        // time of "0" is stored and returned as an empty string, and the null forward means
        // nothing is rendered after the written reply.
        if ("refreshPage".equals(action)) {
            String refreshTime = request.getParameter("time");
            if ("0".equals(refreshTime)) {
                refreshTime = "";
            }
            ServiceDeskUtil.getInstance().setUserPreference(request, "REFRESH-TIME", refreshTime);
            String msg = "success";
            response.setContentType("text/plain");
            PrintWriter out = response.getWriter();
            out.print(refreshTime);
            out.close();
            return mapping.findForward(null);
        }

        // Assigns a technician to comma-separated work order IDs sent by the conflict dialog. A
        // non-numeric techId throws from the Long constructor before any assignment, while
        // failures inside setOwnerForRequest are only printed.
        if ("assignTechnicianConflict".equals(action)) {
            logger.log(Level.INFO, " Inside AssignTechnician Conflict ....");
            String woIds = request.getParameter("woIds");
        logger.log(Level.FINE, "woIds::::::::" + woIds);
            String techId = request.getParameter("techId");
        logger.log(Level.INFO, "techId::::::::" + techId);
            Long ownerID = new Long(techId);
            String[] checkbox = woIds.split(",");
            try {
                woUtil.setOwnerForRequest(ownerID, checkbox, request, "assignTech");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // setOwnerForRequest leaves these lists on the request, and getOpertionMessage turns
            // the assigned and not-assigned IDs into the reply text.
            ArrayList notAssignWOIDS = (ArrayList) request.getAttribute("notAssignWOIDS");
            ArrayList assignWOIDS = (ArrayList) request.getAttribute("AssignWOIDS");
            String mesg = WorkOrderUtil.getInstance().getOpertionMessage(assignWOIDS, notAssignWOIDS, request, "Assign");

            response.setContentType("text/plain");
            PrintWriter out = response.getWriter();
            out.print(mesg);
            out.close();
            return mapping.findForward(null);
        }
        // to display as default page if no view specified
        // to handle requests list displayed upon login.


        Long accountID = (Long) request.getSession().getAttribute("accountID");
        String requestViewChanged = request.getParameter("requestViewChanged");
        String scrollval = request.getParameter("scrollval");
        // With no view from the form or the query string, the user's saved REQUEST_VIEWNAME
        // preference is used; the view is still checked against the default views further down.
        if (viewName == null) {
            viewName = ServiceDeskUtil.getInstance().getUserPreference(request, "REQUEST_VIEWNAME");
        }
        // The scroll position falls back to the saved preference the same way, and the result is
        // kept in the session for the page.
        if (scrollval == null) {
            scrollval = ServiceDeskUtil.getInstance().getUserPreference(request, "REQUEST_SCROLLTO");
        }
        session.setAttribute("scrollval", scrollval);
        // View and scroll preferences are saved only when the client flags a view change, and
        // never for the trash view, so trash can't become the user's default view.
        if (!"Trashed_Requests".equals(viewName) && "true".equals(requestViewChanged)) {
            ServiceDeskUtil.getInstance().setUserPreference(request, "REQUEST_VIEWNAME", viewName);
            if (scrollval != null) {
                ServiceDeskUtil.getInstance().setUserPreference(request, "REQUEST_SCROLLTO", scrollval);
            }
        }
        String testForRefresh = request.getParameter("test");
        String refreshTime = null;
        logger.log(Level.FINE, "The refresh time & test values that are before loop: {0},{1} ", new Object[]{refreshTime, testForRefresh});

        // With test=change, the refresh time comes from the form and is stored in the session
        // under "refresh". Otherwise the session value, or "0" if there is none, is pushed back
        // into the form.
        if (testForRefresh != null && testForRefresh.equals("change")) {
            refreshTime = woListForm.getRefreshTime();
            request.getSession().setAttribute("refresh", refreshTime);
        logger.log(Level.FINE, "The refresh time & test values are : {0},{1} ",new Object[]{refreshTime, testForRefresh});
        }
        String rfsTime = (String) (request.getSession().getAttribute("refresh"));
        if (rfsTime != null) {
            woListForm.setRefreshTime(rfsTime);
        } else {
            woListForm.setRefreshTime("0");
        }
        request.setAttribute("searchModule", "Request");
    // ---------------Page specific Process Begins from here-----------------
        Long userID = (Long) request.getSession().getAttribute("userID");
        // The department ID is passed to the restore, delete, close and merge operations below,
        // and to search indexing after a merge.
        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
        try {
            // Checks the view name against the default views, whose keys are view names and whose
            // values are display labels. A match sets viewHeader, and keys ending in "_ACCOUNT"
            // get localized text around the label; for example, key "Open_ACCOUNT" with label
            // "Open" becomes "<myaccount text> Open <request text>". An empty map skips the check.
            TreeMap queues = woUtil.getDefaultViews(request);
            if (!(queues.isEmpty())) {
                request.setAttribute("defaultViews", queues);
                System.out.println("queues " + queues + "\n viewName " + viewName);
                TreeMap viewList = (TreeMap) queues.clone();
                Set set = viewList.entrySet();
                Iterator it = set.iterator();
                Map.Entry entry;
                String trStr = null;
                while (it.hasNext()) {
                    entry = (Map.Entry) it.next();
                    Object eVn = entry.getKey();
                    if (eVn != null && eVn.toString().equals(viewName)) {
                        trStr = (String) entry.getValue();

                        if (eVn.toString().endsWith("_ACCOUNT")) {
                            trStr = bnd.getString("sdp.requests.viewrequest.myaccount") + " " + trStr + " " + bnd.getString("sdp.requests.viewrequest.request");
                        }
                        request.setAttribute("viewHeader", trStr);
                        break;
                    }
                }
                if (!"Trashed_Requests".equals(viewName)) {
                    // An unknown view name, other than the trash view, is dropped so the role
                    // default is chosen later.
                    if (trStr == null) {
                        System.out.println("does not contain key");
                        viewName = null;
                    }
                }
            }
        } catch (Exception e) {
           // If loading the views fails, the view name is kept unchecked and rendering continues.
           logger.log(Level.SEVERE,"Excepiton while fetching technicians. {0}",e);
        }

        // Read from the request attributes here and set again just before forwarding.
        String forwardedFrom = (String) request.getAttribute("forwardedFrom");

        logger.log(Level.INFO, "forwardedFrom :: " + forwardedFrom);
        // The technician chosen in the form drives the assign branch below; "0" or "null" mean
        // none was chosen.
        String techID = woListForm.getTechnician();
        // Trash branch. The selection is read and then emptied on the form so a later submit can't
        // act on it again.
        if (woListForm.getTrashRequest() != null) {
            String msg = "false";
            logger.log(Level.INFO, " Inside trashRequest ....");
            String[] checkbox = woListForm.getCheckbox();
            int checkboxLen = checkbox.length;
            String[] temp = new String[0];
            woListForm.setCheckbox(temp);

            // The Deletion of WO's should NOT be done if the WO count > 200
            if (checkbox != null && checkboxLen > 0 && checkboxLen < 201) {

                woUtil.trashRequest(checkbox, (Long) request.getSession().getAttribute("userID"), request);
            }


            ArrayList notDelReqs = (ArrayList) request.getAttribute("NOTDELREQS");
            ArrayList delReqs = (ArrayList) request.getAttribute("DELREQS");

            // getOpertionMessage builds the reply from the trashed and not-trashed lists that
            // trashRequest leaves under DELREQS and NOTDELREQS.
            String mesg = WorkOrderUtil.getInstance().getOpertionMessage(delReqs, notDelReqs, request, "Trash");

            woListForm.setTrashRequest(null);
            response.setContentType("text/plain");
            PrintWriter out = response.getWriter();
            out.print(mesg);
            out.close();
            return mapping.findForward(null);
        }

        // Restore branch. It uses the same 1 to 200 limit, and the reply is always the localized
        // restore success text, whatever restoreRequest did.
        if (woListForm.getRestoreRequest() != null) {
            String msg = "false";
            logger.log(Level.INFO, " Inside UntrashRequest ....");
            String[] checkbox = woListForm.getCheckbox();
            int checkboxLen = checkbox.length;
            String[] temp = new String[0];
            woListForm.setCheckbox(temp);
            // The Restoring of WO's should NOT be done if the WO count > 200
            if (checkbox != null && checkboxLen > 0 && checkboxLen < 201) {

                woUtil.restoreRequest(checkbox, request, departmentID);
            }


            woListForm.setRestoreRequest(null);
            response.setContentType("text/plain");
            PrintWriter out = response.getWriter();
            String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.requests.restore.success.message");
            
            out.print(message);
            out.close();
            return mapping.findForward(null);
        }


        // Delete branch. It uses the same 1 to 200 limit and the same DELREQS/NOTDELREQS reply
        // building as trash, with the "Delete" operation name.
        if (woListForm.getDeleteRequest() != null) {
            String msg = "false";
            logger.log(Level.INFO, " Inside DeleteRequest ....");
            String[] checkbox = woListForm.getCheckbox();
            int checkboxLen = checkbox.length;
            String[] temp = new String[0];
            woListForm.setCheckbox(temp);
            // The Deletion of WO's should NOT be done if the WO count > 200
            if (checkboxLen > 0 && checkboxLen < 201) {

                woUtil.deleteWorkOrderList(checkbox, request, departmentID);
            }

            ArrayList notDelReqs = (ArrayList) request.getAttribute("NOTDELREQS");
            ArrayList delReqs = (ArrayList) request.getAttribute("DELREQS");

            String mesg = WorkOrderUtil.getInstance().getOpertionMessage(delReqs, notDelReqs, request, "Delete");

            woListForm.setDeleteRequest(null);
            response.setContentType("text/plain");
            PrintWriter out = response.getWriter();
            out.print(mesg);
            out.close();
            return mapping.findForward(null);
        }
        if (woListForm.getCloseRequest() != null) {
            logger.log(Level.INFO, " Inside CloseRequest ....");
            String[] checkbox = woListForm.getCheckbox();
            String closeAccept = request.getParameter("closeAccepted");
            String closeComment = request.getParameter("closeComment");
            logger.log(Level.FINE,"closeAccept: {0} closeComment: {1}",new Object[]{closeAccept,closeComment});
            // A missing or empty closeAccepted defaults to "NO", and a missing closeComment to an
            // empty string.
            if(closeAccept == null || closeAccept.equals("")) {
                closeAccept = "NO";
            }
            if(closeComment == null) {
                closeComment = "";
            }

            String[] temp = new String[0];
            woListForm.setCheckbox(temp);
            int checkboxLen = checkbox.length;
            System.out.println("CloseRequest checkbox.length : " + checkbox.length);

            String message = "";

            // Within the 1 to 200 limit, the reply is the "message" attribute left by
            // closeWorkOrderList, or the default close success text if none was set. On an
            // exception or an out-of-range selection, the reply stays empty; an exception also
            // marks operationState as failed.
            if (checkbox != null && checkboxLen > 0 && checkboxLen < 201) { // No i18n
                try {
                    woUtil.closeWorkOrderList(checkbox, request, departmentID);
                    message = (String) request.getAttribute("message");
                if (message == null) {
                    message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.closesuccessmsg");
                }
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.log(Level.SEVERE, "Exception while close Request ");
                    request.setAttribute("operationState", "failed");
                }


            }

            woListForm.setCloseRequest(null);
            response.setContentType("text/plain");
            PrintWriter out = response.getWriter();
            out.print(message);
            out.close();

            return mapping.findForward(null);
        }

        // Merge branch. The smallest selected ID becomes the request that the others are merged
        // into. The reply is "true" unless the merge throws, which gives "false" plus a failure
        // message.
        if (woListForm.getMergeRequest() != null) {
            logger.log(Level.INFO, " Inside MergeRequest ....");
            String msg = "false";
            woListForm.setMergeRequest(null);


            String[] checkbox = woListForm.getCheckbox();
            String[] temp = new String[0];
            woListForm.setCheckbox(temp);
            int checkboxLen = checkbox.length;
            msg = "true";

            if (checkbox != null && checkboxLen > 0 && checkboxLen < 201) {
                // woIDList holds every selected ID except the merge target, so it is one shorter
                // than the selection. A single selection gives an empty list.
                Long[] woIDList = new Long[checkbox.length - 1];
                Long[] woIDList1 = new Long[checkbox.length];
                // The first selected ID is the starting minimum; the loop lowers it while filling
                // woIDAL in selection order.
                Long tempID = new Long(checkbox[0]);
                ArrayList woIDAL = new ArrayList<Long>();
                for (int m = 0; m < checkbox.length; m++) {
                    woIDList1[m] = new Long(checkbox[m]);
                    woIDAL.add(m, woIDList1[m]);
                    if (tempID != null) {
                        if (tempID > woIDList1[m]) {
                            tempID = woIDList1[m];
                        }
                    }
                }
                // Only the first occurrence of the minimum is removed, so woIDAL keeps exactly
                // length minus one entries and fits woIDList. For example, {"42","17","30"} gives
                // target 17 and woIDList [42, 30].
                for (int n = 0; n < checkbox.length; n++) {
                    if (tempID.equals(woIDList1[n])) {
                        woIDAL.remove(n);
                        break;
                    }
                }
                Object woIDList2[] = {woIDAL.toArray()};
                for (int j = 0; j < woIDAL.size(); j++) {
                    woIDList[j] = new Long(((Long) woIDAL.get(j)).longValue());
                }

                Long orgReqID = tempID;
                try {

                    logger.log(Level.FINE,"Going to handle sub data on merging request");
                    try {
                        // Moves the merged requests' data to the target. Each merged request is
                        // then queued for a search index update in its department.
                        woUtil.handleDataOnMerge(orgReqID, woIDList, userID);
                        //woIndexing
                        for (int woLuceneCount = 0; woLuceneCount < woIDList.length; woLuceneCount++) {
                            ServiceDeskUtil.getInstance().enterIndexDetails("WorkOrder", "Request",
                                    "Update", woIDList[woLuceneCount], departmentID);
                        }
                    } catch (Exception mergeE) {
                        String errorStr = "Exception while trying to handle sub data on merging requests with : " + orgReqID;
                        logger.log(Level.SEVERE,errorStr,mergeE);
                        // Rethrown so the outer handler records the localized merge failure and
                        // the reply becomes "false".
                        throw mergeE;
                    }

                } catch (Exception e) {
                    logger.log(Level.SEVERE, " Exception while trying to merging as threaded request " + woIDList.toString(), e);
                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.mergeerrormsg"), true);
                    msg = "false";

                }
            }

            response.setContentType("text/plain");
            PrintWriter out = response.getWriter();
            out.print(msg);
            out.close();
            return mapping.findForward(null);
        }

        // Assign branch. It runs only when a real technician was chosen and the Go button was
        // submitted, and it ends by forwarding to the assignConflict page rather than a text
        // reply.
        if (techID != null && !techID.equals("null")) {
            if (!techID.equals("0")) {
                if (woListForm.getGo() != null) {
                    logger.log(Level.INFO, " Inside AssignTechnician ....");
                    Long ownerID = new Long(techID);
                    String[] checkbox = woListForm.getCheckbox();
                    String[] temp = new String[0];
                    woListForm.setCheckbox(temp);
                    // Resetting to "0" means the next request skips this branch unless a
                    // technician is chosen again.
                    woListForm.setTechnician("0");
                    int checkboxLen = checkbox.length;
                    String msg = "false";
                    String isConflict="false";
                    String nonModifyWoIdsMsg="";
                     String mesg = "";
                    // Outside the 1 to 200 range, nothing is assigned, Go stays set, and the reply
                    // message is empty.
                    if (checkboxLen > 0 && checkboxLen < 201) {

                        // Roles are grouped by department ID. A request goes to the modify list
                        // only if the user's roles in that request's department include
                        // "ModifyRequests".
                        Hashtable allBURoles = ServiceDeskUtil.getInstance().getALLBURolesFromSession(request);
                        ArrayList modifyWOIdList = new ArrayList();
                        ArrayList nonModifyWOIdList = new ArrayList();
                        for (int i = 0; i < checkboxLen; i++) {
                            String woId = checkbox[i];
                            Long deptId = ServiceDeskUtil.getInstance().getDepartmentForWO(new Long(woId));
                            Vector deptRoleVector = (Vector) allBURoles.get(deptId);
                                if (deptRoleVector.contains("ModifyRequests")) {
                                    modifyWOIdList.add(woId);
                                } else {
                                    nonModifyWOIdList.add(woId);
                                }
                        }
                        if(nonModifyWOIdList.size() > 0){
                            // The denied IDs are passed as argument {0} of the localized
                            // permission-denied pattern.
                            nonModifyWoIdsMsg = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("assign.permission.denied"), nonModifyWOIdList);
                        }
                        if(modifyWOIdList.size() > 0 ){
                   try {
                            // validateAssignTechForWO splits the allowed IDs into PROCEED and
                            // CONFLICT lists and adds an ID-to-title map for the conflict page.
                            HashMap data = woUtil.validateAssignTechForWO( ownerID, modifyWOIdList, request);
                            ArrayList conflictlist = (ArrayList)data.get("CONFLICT");
                            ArrayList proceedlist = (ArrayList)data.get("PROCEED");
                            HashMap woIDtoTitle = (HashMap)data.get("TITLE");
                            if(!proceedlist.isEmpty() && proceedlist.size() > 0){
                                for(int k=0; k < proceedlist.size();k++){
                                    // Each request without a conflict gets its own update through
                                    // a form carrying only the technician, marked as a spot and
                                    // API edit.
                                    WorkOrderForm woForm = new WorkOrderForm();
                                    woForm.setTechnician(techID);
                                    woForm.setSpotEdit(true);
                                    woForm.setApiEdit(true);
                                    request.setAttribute("is_list_assign", true);
                                    WorkOrderUtil.getInstance().updateRequest(proceedlist.get(k).toString(), woForm, userID, request,false);
                                }
                            }
                            // Conflicting requests are not updated here; they and their titles go
                            // to the assignConflict page so the user can decide.
                            if(!conflictlist.isEmpty() && conflictlist.size() > 0){
                                logger.log(Level.FINE, "WO Conflicted >>");
                                isConflict="true";
                                request.setAttribute("conflictdata", conflictlist);
                                request.setAttribute("title", woIDtoTitle);
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            logger.log(Level.SEVERE, "Exception while assigning Request ");
                            request.setAttribute("operationState", "failed");
                        }
                        ArrayList notAssignWOIDS = (ArrayList) request.getAttribute("notAssignWOIDS");
                        ArrayList assignWOIDS = (ArrayList) request.getAttribute("AssignWOIDS");
                        mesg = WorkOrderUtil.getInstance().getOpertionMessage(assignWOIDS, notAssignWOIDS, request, "Assign");
                         }
                        woListForm.setGo(null);
                          }
                 // The final message is the operation message, then ". " if both parts are
                 // present, then the permission-denied text.
                 if(!"".equals(nonModifyWoIdsMsg)){
                    if(!"".equals(mesg)){
                       mesg +=". ";
                    }
                    mesg +=nonModifyWoIdsMsg;
                }
                    request.setAttribute("OPERATION_MESG", mesg);
                    request.setAttribute("isConflict", isConflict);
                    return mapping.findForward("assignConflict");
                }
            }
        }

        // Pick-up branch. It assigns the selected requests to the current user inside one user
        // transaction. Unlike the other branches it does not return, so the list page renders
        // afterwards.
        if (woListForm.getPickUpRequest() != null) {
            logger.log(Level.INFO, " Inside PickUpRequest ....");
            String[] checkbox = woListForm.getCheckbox();
            String[] temp = new String[0];
            woListForm.setCheckbox(temp);
            int checkboxLen = checkbox.length;

            // The PickUp of WO's should NOT be done if the WO count > 200
            if (checkboxLen > 0 && checkboxLen < 201) {

                try {
                    // wrapping entire pickup operation in transaction
                    ResourcesUtil.getInstance().getUserTransaction().begin();
                    woUtil.setOwnerForRequest(userID, checkbox, request, "pickUp");
                    ResourcesUtil.getInstance().getUserTransaction().commit();
               } catch (Exception e) {
                    // Any failure rolls back the whole pick-up and marks operationState as failed
                    // for the page.
                    ServiceDeskUtil.rollback("Exception while rolling back transaction, picking a request by a technician  : ");
                    e.printStackTrace();
                    logger.log(Level.SEVERE, "Exception while picking Request ");
                    request.setAttribute("operationState", "failed");
                }
                woListForm.setPickUpRequest(null);
            }

        }

        // The search view is never kept as a list view, so it falls through to the role default.
        if (viewName != null && viewName.equalsIgnoreCase("SearchNWorkOrder")) {
            viewName = null;
            woListForm.setViewName(null);
        }

        // Role defaults: a Technician gets Open_System and a Requester gets Open_Requester. The
        // SCPSalesRep role is checked last, so it overrides either. If none of these match, the
        // view name stays null.
        if (viewName == null) {

            // Pick the default view based on the user type and role
            List roleName = (List) request.getSession().getAttribute("roleName");
            if (userType != null && userType.equals("Technician")) {
                viewName = "Open_System";
                request.setAttribute("viewHeader", bnd.getString("sdp.requests.viewrequest.openrequests"));
            }


            if (userType != null && userType.equals("Requester")) {
                viewName = "Open_Requester";
                request.setAttribute("viewHeader", bnd.getString("sdp.requests.viewrequest.requester.myopenrequests"));
            }
            if (roleName != null && (roleName.contains("SCPSalesRep"))) {
                viewName = "Open_SCPSalesRep";
                request.setAttribute("viewHeader", bnd.getString("sdp.requests.viewrequest.requester.myopenrequests"));


            }


        }
        logger.log(Level.INFO, "--->>> viewName : " + viewName);
        request.setAttribute("viewName", viewName);

        // The pending operation is cleared so the rendered form carries none.
        woListForm.setReqOperation(null);

        if (forwardedFrom != null) {
            request.setAttribute("forwardedFrom", forwardedFrom);
            logger.log(Level.INFO, "--->>> search viewName : " + viewName);
            woListForm.setReqOperation(null);
        }

        woListForm.setTechnician("0");
        woListForm.setViewName(viewName);
        logger.log(Level.FINE, "Find forward to WOListView");
        String operationName = (String) request.getAttribute("operationName");

        // These attributes from a forwarded move operation are set again under the same names for
        // the list page.
        if (operationName != null && "moveRequest".equals(operationName)) {
            request.setAttribute("operationName", "moveRequest");
            request.setAttribute("operationState", (String) request.getAttribute("operationState"));
            request.setAttribute("moveToBUName", (String) request.getAttribute("moveToBUName"));
        }
        request.setAttribute("forwardTo", "/WOListView.do");
        // Later checks override earlier ones: noheader=true gives list_include, which beats
        // from=AllBU, which beats the trash view. The trash view also clears the form's view name.
        String findForward = "success";
        if ("Trashed_Requests".equals(viewName)) {
            woListForm.setViewName(null);
            findForward = "trashedRequestsView";
        }
        if ("AllBU".equals(fromMode)) {
            findForward = "AllBUWOListView";
        }
        
        String isAjax = request.getParameter("noheader");
       if("true".equals(isAjax)) {
            findForward = "list_include";
        }
       
        return mapping.findForward(findForward);
    }

    /**
     * Begin to get SelectQuery which to be dispalyed
     *
     * @param viewName
     * @return CVTableModelImpl
     * @throws Exception @purpose dispaly list view details
     */
    public CVTableModelImpl getDisplayModel(String viewName, Long userID, HashMap hash, Long departmentID) throws Exception {
        // Builds the view's SelectQuery for the user, the extra hash criteria and the department,
        // then turns it into a table model through SelectQueryUtil. The cast assumes that utility
        // returns a CVTableModelImpl.
        SelectQuery sq = WorkOrderUtil.getInstance().getSelectQuery(viewName, userID, hash, departmentID);
        logger.log(Level.INFO, "inside display model ");
        return (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(sq);
    }
}
