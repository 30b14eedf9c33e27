/*
 * Lists the requests of one requester under a chosen view. execute takes the requester ID from the
 * id parameter or the form, looks up that user's first name, and builds the map of selectable
 * views with localized labels. It then asks SelectQueryUtil for the query of the chosen view,
 * restricted to that user and the current department, and turns it into a table model. The model
 * is narrowed to the requested rows and placed in the request with the views and page-size choices
 * before forwarding to viewPage.
 */
package com.adventnet.servicedesk.workorder.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.workorder.form.ListRequestsForm;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ListRequestsAction extends Action {

    private Logger logger = Logger.getLogger(ListRequestsAction.class.getName());

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ListRequestsForm lrf = (ListRequestsForm) form;
        // The id parameter takes precedence over the form's reqId.
        String reqester_id = request.getParameter("id");                                                                                  //To List Requests Related to Requester
        if (reqester_id == null) {
            reqester_id = lrf.getReqId();
        }
        request.setAttribute("ReqId", reqester_id);
        // The requester ID must be numeric: a bad value inside this try only loses Req_name, but
        // the same parse for the query values below is outside any try and fails the action.
        try {
            Criteria criteria = new Criteria(new Column("AaaUser", "USER_ID"), new Long(reqester_id), QueryConstants.EQUAL);
            DataObject beforeDO = ResourcesUtil.getInstance().getPersistenceRemote().get("AaaUser", criteria);
            String R_name = (String) beforeDO.getFirstValue("AaaUser", "FIRST_NAME");
            request.setAttribute("Req_name", R_name);

        } catch (Exception e) {
            // A failed name lookup is only logged; Req_name stays unset and the page still loads.
            logger.log(Level.INFO, "Exception while getting RequesterName{0}:", e);
        }
        // TreeMap iterates in key order, so the views are listed alphabetically by key rather than
        // in the order they are added.
        TreeMap viewList = new TreeMap();
        viewList.put("Open_Requester", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.openrequests"));
        viewList.put("Onhold_Requester", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.requestsonhold"));
        viewList.put("All_Pending_Requester", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.allpendingrequests"));
        viewList.put("Closed_Requester", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.closedrequests"));
        viewList.put("All_Requester", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.allrequests"));
        viewList.put("All_Completed_Requester", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.allcompletedrequests"));
        request.setAttribute("ViewList", viewList);
        HashMap ht = new HashMap();
        ht.put("USER_ID", new Long(reqester_id));
        CVTableModelImpl model = null;
        String select = lrf.getViewType();
        // Overdue_User gets the current time in milliseconds as TIMEFACTOR in the query values.
        if (select != null && select.equals("Overdue_User")) {
            long timeMillis = (new Date()).getTime();
            ht.put("TIMEFACTOR", new Long(timeMillis));
        }
        // The default to Open_Requester happens after the overdue check, so the default view never
        // gets TIMEFACTOR.
        if (select == null) {
            select = "Open_Requester";
        }
        request.setAttribute("ViewTitle", viewList.get(select));

        logger.log(Level.FINE, "Hash map is :{0}", ht);
        logger.log(Level.FINE, "Select option is:{0}", select);
        // A failure building the query or model is logged and leaves model null; paging is then
        // skipped and the view receives a null Model.
        try {
            Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
            SelectQuery sq = SelectQueryUtil.getInstance().getSelectQuery(select, ht, departmentID);
            model = (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(sq);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while get dataModel {0}:", e);
        }
        request.setAttribute("Model", model);
        // Range bounds set as attributes by an earlier step win over the fromIndex/toIndex
        // parameters. The two are switched together based on fromIndex alone, so fromIndex without
        // toIndex fails the Long parse below.
        String fromIndex = (String) request.getAttribute("FROM_INDEX");
        String toIndex = (String) request.getAttribute("TO_INDEX");
        if (fromIndex == null) {
            fromIndex = request.getParameter("fromIndex");
            toIndex = request.getParameter("toIndex");
        }
        if (model != null) {
            if (fromIndex != null) {
                model.showRange(new Long(fromIndex), new Long(toIndex));
            } else {
                // Without a requested range the model is reset to its own current bounds.
                model.showRange(model.getStartIndex(), model.getEndIndex());
            }
        }
        // Page-size choices offered to the view: 10 or 25 rows.
        ArrayList list = new ArrayList();
        list.add(new Integer(10));
        list.add(new Integer(25));
        request.setAttribute("optionsList", list);
        return mapping.findForward("viewPage");
    }
}
