/*
 * Serves the default dispatch of the all-business-unit dashboard page and hands it to the
 * "showAllBUDashboard" view. It may refresh the session's department selection, flags the request
 * for the view, then finds the dashboard definition and copies its layout and widget list into
 * request attributes. Any failure is only printed and the forward still runs, so the view can get
 * only the attributes set before the error.
 */
package com.calvodex.supportcenter.dashboard.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

/**
 * AllBUDashBoardAction shows the "ALL BU Dashboard" dashboard.
 */
public class AllBUDashBoardAction extends DispatchAction{
    private static Logger logger = Logger.getLogger(AllBUDashBoardAction.class.getName());
    /**
     * Struts calls this when the request names no dispatch method.
     */
    public ActionForward unspecified(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) {
        logger.log(Level.INFO,"AllBUDashboards:::::::::;");
        String action = request.getParameter("action");
        try{
            // The session's department selection changes when an action parameter is sent, or is
            // set to all of the user's units when the session has none yet (the charts read it);
            // otherwise the earlier selection is kept.
            if(action != null || request.getSession().getAttribute("SelectedDeptVector") == null){
                String selDEPIDs = request.getParameter("depIDs");
                ServiceDeskUtil.getInstance().setSelectedDeptsInSession(request,selDEPIDs);
            }
            // Flags read by the shared dashboard view to render all-units mode and the dashboards
            // tab.
            request.setAttribute("ALLBUMODE","true");
            request.setAttribute("fromPage","dashBoards");
            request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.dashboards"));
            this.setRequestParams(request);
            String mode = request.getParameter("mode");
            // Only the exact value "fullScreen" sets the flag; any other value or none leaves it
            // unset.
            if(mode != null && "fullScreen".equals(mode)){
                request.setAttribute("fullScreen","fullScreen");
            }
            
        }
        catch(Exception e){
            // Swallowing the error here lets the page still be forwarded below instead of failing
            // the request.
            e.printStackTrace();
        }
        return mapping.findForward("showAllBUDashboard");
    }

    /**
     * Looks up the system-created "ALL BU Dashboard" and puts its details into the request.
     * @param request
     */
    private void setRequestParams(HttpServletRequest request) throws Exception{
        // comparator 2 for the name, 0 for the creator
        Criteria crit = new Criteria(Column.getColumn("DashBoardDefinition", "DASHBOARDNAME"),"ALL BU Dashboard", QueryConstants.LIKE);
        Criteria createdByCri = new Criteria(Column.getColumn("DashBoardDefinition", "CREATEDBY"), new Long(0), QueryConstants.EQUAL);
        // The two criteria are joined with AND, so a row must match both the name and a creator of
        // 0.
        Long dashboardID=(Long)DBUtilities.getInstance().getResultObject("DashBoardDefinition", crit.and(createdByCri), "DASHBOARDID");
        logger.log(Level.INFO,"dashboardID ::::::: "+dashboardID);
        // Set as a Long here, but setDashDetailsInRequest later replaces it with its string form,
        // which is what the view finally sees.
        request.setAttribute("dashboardID",dashboardID);
        // Builds the layout and widget details for the found id using the current request.
        DashboardDetails dashDetails = DashboardDetails.constructDashboardDetails(dashboardID,request);
        this.setDashDetailsInRequest(dashDetails , request);
    }
    /**
     * Public, so other actions can reuse it to expose any dashboard's details under the same
     * attribute names.
     */
    public void setDashDetailsInRequest(DashboardDetails dashDetails,HttpServletRequest request)throws Exception{
        ResourcesUtil resUtil = ResourcesUtil.getInstance();
        
        request.setAttribute("dashboardID",dashDetails.getDashboardIDStr());
        request.setAttribute("dashName",dashDetails.dashboardName);
        request.setAttribute("dashDesc",dashDetails.dashboardDescription);
        request.setAttribute("noOfCols",dashDetails.getNoOfColumnsStr());
        request.setAttribute("colWidths",dashDetails.columnWidths);
        request.setAttribute("refreshinterval",dashDetails.refreshTime);
        request.setAttribute("widgetList",dashDetails.widgetList);

       }


}
