/*
 * Lists candidate requests that can be merged into a given target request. execute resolves the
 * target from the woID parameter or the form's mergeId, picks the view from the form, the select
 * parameter or Open_User, and switches to a search view when the form carries a search.
 * getSelectQuery builds the query for that view and narrows it so the target itself is excluded
 * and only requests in the target's department, and with ITIL enabled its site, remain. The
 * resulting model is paged and exposed as MergeModel with the view list and page sizes; a failure
 * building it is rethrown.
 */
package com.adventnet.servicedesk.workorder.action;

import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.servicedesk.lucene.util.SearchFiles;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.workorder.form.MergeRequestForm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.util.ResponseUtils;

public class MergeRequestAction extends Action {

    private Logger logger = Logger.getLogger(MergeRequestAction.class.getName());

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        MergeRequestForm mrf = (MergeRequestForm) form;
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.requests"));
        String select = mrf.getViewType();
        String mergeId = mrf.getMergeId();
        String work_id = request.getParameter("woID");
        if (work_id == null) {
            work_id = mergeId;
        }
        // The resolved target is stored back in the form and in ToId; mergeTo is cleared each time
        // the list is shown.
        mrf.setMergeId(work_id);
        request.setAttribute("ToId", work_id);
        mrf.setMergeTo(null);
        CVTableModelImpl model = null;
        HashMap ht = new HashMap();
        Long userid = (Long) request.getSession().getAttribute("userID");
        // Precedence for the view: the form's viewType, then the select parameter, then Open_User.
        if (select == null) {

            select = request.getParameter("select");
        }
        if (select == null) {
            select = "Open_User";
        }

        // The form keeps the list view chosen here, even when a search replaces select below.
        mrf.setViewType(select);
        String search = mrf.getSearch();
        // Any non-null search value switches the query to SearchNWorkOrder and passes the search
        // text under SearchStr, which getSelectQuery reads.
        if (search != null) {
            select = "SearchNWorkOrder";
            String searchStr = mrf.getSearchText();
            ht.put("SearchStr", searchStr);
        }
        request.setAttribute("SelectType", select);
        // LinkedHashMap keeps insertion order, so the user views are listed first, then the
        // system-wide ones.
        LinkedHashMap viewList = new LinkedHashMap();
        viewList.put("Open_User", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.myopenrequests"));
        viewList.put("Onhold_User", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.myrequestsonhold"));
        viewList.put("All_Pending_User", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.allmypendingrequests"));
        viewList.put("Overdue_User", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.myoverduerequests"));
        viewList.put("Due_Today_User", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.myrequestsduetoday"));
        viewList.put("Closed_User", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.myclosedrequests"));
        viewList.put("All_Completed_User", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.allmycompletedrequests"));
        viewList.put("Open_System", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.openrequests"));
        viewList.put("Onhold_System", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.requestsonhold"));
        viewList.put("All_Pending", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.allpendingrequests"));
        viewList.put("Overdue_System", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.overduerequests"));
        viewList.put("Overdue_System_Today", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.requestsduetoday"));
        viewList.put("Unassigned_System", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.unassignedrequests"));
        viewList.put("Closed_System", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.closedrequests"));
        viewList.put("All_Completed", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.allcompletedrequests"));
        viewList.put("All_Requests", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.allrequests"));
        request.setAttribute("ViewList", viewList);
        if (select != null && select.equals("SearchNWorkOrder")) {
            // The search text goes through ResponseUtils.filter, which escapes HTML special
            // characters, before being quoted into the title; String.valueOf turns a null text
            // into the word null.
            request.setAttribute("ViewTitle", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.MergeReq.searchresult") + "\"" + ResponseUtils.filter(String.valueOf(mrf.getSearchText())) + "\"");
        } else {
            request.setAttribute("ViewTitle", viewList.get(select));
        }
        try {

            SelectQuery sq = getSelectQuery(select, userid, ht, work_id);
            model = (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(sq);
            logger.log(Level.FINE, "The model in here  is {0}......................:", model);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in here that is {0}:", e);
            System.out.println("Exception in here");
            // The failure is rethrown after logging, so paging below is reached only after the
            // model was built.
            throw e;
        }
        request.setAttribute("MergeModel", model);
        // Range bounds set as attributes by an earlier step take precedence over the
        // fromIndex/toIndex parameters, and toIndex must be present whenever fromIndex is.
        String fromIndex = (String) request.getAttribute("FROM_INDEX");
        String toIndex = (String) request.getAttribute("TO_INDEX");
        if (fromIndex == null) {
            fromIndex = request.getParameter("fromIndex");
            toIndex = request.getParameter("toIndex");
        }
        if (fromIndex != null) {
            model.showRange(new Long(fromIndex), new Long(toIndex));
        } else {
            model.showRange(model.getStartIndex(), model.getEndIndex());
        }
        // Page-size choices offered to the view: 10, 25, 50, 100 or 200 rows.
        ArrayList list = new ArrayList();
        list.add(new Integer(10));
        list.add(new Integer(25));
        list.add(new Integer(50));
        list.add(new Integer(100));
        list.add(new Integer(200));
        request.setAttribute("optionsList", list);
        return mapping.findForward("viewPage");
    }

    /**
     * Builds the query for viewName and ANDs in the merge rules. workID must be numeric; its
     * department is looked up before the null check on viewName. Example: target 42 in department
     * 3 under Open_User yields the view's criteria AND department = 3 AND WORKORDERID != 42.
     */
    public SelectQuery getSelectQuery(String viewName, Long userID, HashMap hash, String workID) throws Exception {
        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentForWO(new Long(workID));
        if (viewName == null) {
            return null;
        }
        Criteria c0 = null;

        // forwardedFrom holds the SearchStr search text and is null unless a search was made.
        String forwardedFrom = (String) hash.get("SearchStr");

        ViewData viewData = null;
        logger.log(Level.FINE, "Before getting viewData");
        HashMap values = new HashMap();
        logger.log(Level.FINE, "UserID : {0}", userID);
        // Every view receives the session user's ID under USER_ID.
        values.put("USER_ID", userID);
        if (viewName.equals("Overdue_System_Today")) //Requests due today and not overdue
        {
            // ENDTIME is 23:59:59 today in the default time zone and CURRENTTIME is now, so at
            // 10:00 the window runs from 10:00 to the end of the day. set leaves the millisecond
            // field as it was, so ENDTIME can be up to 999 ms past 23:59:59.
            java.util.Calendar cal = new GregorianCalendar(Locale.US);
            int day = cal.get(Calendar.DATE);
            int month = cal.get(Calendar.MONTH);
            int year = cal.get(Calendar.YEAR);
            java.util.Calendar cal1 = new GregorianCalendar(Locale.US);
            cal1.set(year, month, day, 23, 59, 59);
            java.util.Date dt1 = cal1.getTime();
            long timeMillis = dt1.getTime();
            values.put("ENDTIME", new Long(timeMillis));
            values.put("CURRENTTIME", new Long(System.currentTimeMillis()));
        } else if (viewName.equals("Due_Today_User")) {
            java.util.Calendar cal = new GregorianCalendar(Locale.US);
            int day = cal.get(Calendar.DATE);
            int month = cal.get(Calendar.MONTH);
            int year = cal.get(Calendar.YEAR);
            java.util.Calendar cal1 = new GregorianCalendar(Locale.US);
            cal1.set(year, month, day, 23, 59, 59);
            java.util.Date dt1 = cal1.getTime();
            long timeMillis = dt1.getTime();
            values.put("ENDTIME", new Long(timeMillis));
            values.put("CURRENTTIME", new Long(System.currentTimeMillis()));
            values.put("USER_ID", userID);
        } else if (viewName.equals("SearchNWorkOrder")) {
            // A search runs SearchFiles over the Request module in the target's department, then
            // queries All_Requests so the hit list, not a view filter, narrows the result.
            viewName = "All_Requests";
            String modules[] = {"Request"};
            ArrayList parentIDs;
            Long depID[] = new Long[1];
            depID[0] = departmentID;
            Hashtable hash_lucene = SearchFiles.search(forwardedFrom, modules, depID);
            parentIDs = (ArrayList) hash_lucene.get("Request");

            // With hits, their IDs form an IN criterion; with none, WORKORDERID is compared to -1
            // instead, so the search still applies a filter rather than listing all requests.
            if (parentIDs != null && parentIDs.size() > 0) {
                c0 = new Criteria(new Column("wo", "WORKORDERID"), parentIDs.toArray(), QueryConstants.IN);
            } else {
                c0 = new Criteria(new Column("wo", "WORKORDERID"), new Integer(-1), QueryConstants.EQUAL);
            }

        }
        SelectQuery sq = SelectQueryUtil.getInstance().getSelectQuery(viewName, values, departmentID);
        Criteria c1 = sq.getCriteria();

        // The target request is excluded and only requests in its department remain; the view's
        // own criteria, if any, are ANDed in front.
        Criteria c2 = new Criteria(new Column("wo", "WORKORDERID"), new Long(workID), QueryConstants.NOT_EQUAL);
        Criteria c3 = new Criteria(new Column("wo", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
        c2 = c3.and(c2);
        if (c1 != null) {
            c2 = c1.and(c2);
        }
        // For a search, c0 is ANDed onto the result, together with the view criteria c1 when they
        // exist.
        if (forwardedFrom != null && c0 != null) {
            if (c1 != null) {
                c2 = c2.and(c1.and(c0));
            } else {
                c2 = c2.and(c0);
            }
            logger.log(Level.INFO, "Final Criteria for search requets " + c2);
        }
        // With ITIL enabled, the target's SITEID is read and candidates are limited to the same
        // site; a target without a site adds no site filter.
        if (ServiceDeskUtil.getInstance().isITILEnabled()) {
            Long siteID = (Long) DBUtilities.getInstance().getResultObject("WorkOrder", new Criteria(new Column("WorkOrder", "WORKORDERID"), new Long(workID), QueryConstants.EQUAL), "SITEID");
            if (siteID != null) {
                c2 = c2.and(new Criteria(new Column("WorkOrder", "SITEID"), siteID, QueryConstants.EQUAL));
            }
        }
        // The combined criteria replace the view's own criteria on the returned query.
        sq.setCriteria(c2);
        return sq;
    }
}
