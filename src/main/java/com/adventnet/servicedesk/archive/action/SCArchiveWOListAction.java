/*
 * Prepares request attributes for the archived request list page and forwards to "displayList". It
 * runs the shared base action setup, then records the tab label, search module, current user id
 * and session user type, and calls setViews to load the default views and the saved view
 * preference. Last, it picks the archived view from the user type, or the search results view when
 * the request was forwarded from a search.
 */
package com.adventnet.servicedesk.archive.action;

import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.supportcenter.apiv2.util.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SCArchiveWOListAction extends CommonAction {

    private Logger logger = Logger.getLogger(getClass().getName());

    public SCArchiveWOListAction(){}

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        SDResourceBundle rb = new SDResourceBundle(request);
        try{
            // Exceptions from the base setup are printed and ignored, so the page attributes below
            // are still set.
            super.execute(mapping, form, request, response);
        } catch(Exception e) {
            e.printStackTrace();
       }

        request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.requests"));
        request.setAttribute("searchModule", "Request");
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        // A null user id would throw here, so this assumes a logged-in user.
        request.setAttribute("USER_ID",userID.toString());
        HttpSession session = request.getSession();
        String userType = (String) session.getAttribute("userType");
        request.setAttribute("USER_TYPE", userType);
        setViews(request);
        TreeMap queues = new TreeMap();
        String viewName = null;

        // Only the exact strings "Technician" and "Requester" pick an archived view. Any other or
        // missing user type leaves viewName null.
        if(userType != null && userType.equals("Technician")){
            viewName = "All_Archived_User";
        }
        else if(userType != null && userType.equals("Requester")){
            viewName = "All_Archived_Completed_Requester";
        }

        request.setAttribute("VIEW_FILTER", viewName);

        String searchKey = (String)request.getAttribute("forwardedFrom");
        // The search results view is used only when no archived view applies and a "forwardedFrom"
        // key is present.
        if(viewName == null && searchKey != null) {
               request.setAttribute("forwardedFrom", searchKey);
               viewName = "SEARCH_RESULT";
               queues.put(viewName,"Search Results");
        }
        // This is set every time, replacing any saved preference that setViews stored, even with
        // null.
        request.setAttribute("viewName", viewName);
        return mapping.findForward("displayList");
    }

    private void setViews(HttpServletRequest request) throws Exception {
        logger.log(Level.INFO, " View Request ");
        TreeMap queues   = WorkOrderUtil.getInstance().getDefaultViews(request);

        // An empty map is not stored, so the page sees no "defaultViews" attribute at all.
        if(!queues.isEmpty()) {
            request.setAttribute("defaultViews",queues);
        }

        String viewName = null;
        viewName = ServiceDeskUtil.getInstance().getUserPreference(request,"REQUEST_VIEWNAME");

        if(viewName != null) {
            request.setAttribute("viewName",viewName);
        }
    }
}
