/*
 * Runs the application's global full-text search as a Struts action and prepares one result page
 * per module for the view. execute settles the search text and module name from the form, request
 * parameters and the raw query string, and escapes angle brackets in the text. It builds the
 * department scope, then branches on the module: list-view variants redirect at once, and the
 * others call SearchFiles.search, turn the returned IDs into a window of rows and store those rows
 * with their start, last and range indexes as request attributes. Request and archived-request ID
 * lists are cached in a static per-user map, so a later page reuses them instead of searching
 * again. saveUserSearchModules stores a header search's module choice, and getAllBUDepIds works
 * out which departments an all-business-unit search may cover.
 */
package com.adventnet.servicedesk.search.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.contract.util.ServiceContractUtil;
import com.adventnet.servicedesk.customer.util.CustomersUtil;
import com.adventnet.servicedesk.customer.util.UserUtil;
import com.adventnet.servicedesk.helpdesk.util.WorkOrderArchiveUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.lucene.util.SearchFiles;
import com.adventnet.servicedesk.product.util.ProductUtil;
import com.adventnet.servicedesk.search.form.SearchNForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Most exits from execute return mapping.findForward on a logical name, but the pop-up,
 * requester-lookup and solution cases build a new ActionForward whose path has a query string
 * added.
 */
public class SearchNAction extends CommonAction {
    private static Logger logger = Logger.getLogger(SearchNAction.class
            .getName());

    /**
     * Shared by every instance and every thread, because the field is static. Keys look like
     * "<userId>_Request" or "<userId>_ArcRequest", and each maps to the ArrayList of IDs left
     * after the per-user filter. Each access locks the map object itself. An entry stays until a
     * fresh search removes it or until clearUserSearchProperties runs for that user.
     */
    private static HashMap userSearchProperties = new LinkedHashMap();

    /**
     * Control passes through three stages in this order: resolve the search text and module,
     * choose the tab and department scope, then run one module branch. Early returns skip the
     * final stage, which sets the form's search text, the activity details and the closing
     * forward. The result always comes from the forwardTo value left at the end, unless a branch
     * returned a forward of its own.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm actionform,
            HttpServletRequest request, HttpServletResponse httpservletresponse)
            throws IOException, ServletException, Exception {

        logger.entering("SearchNAction", "execute", new Object[] { mapping,
                actionform, request, httpservletresponse });

        // Changes the flow when it is "advSearch", "getPervNextResult" (paging),
        // "searchForActivity" or "FromHeaderSearch".
        String action = request.getParameter("action");
        // When "from" is "allBU", the search covers every department the user may view requests
        // in, and only the Request module is searched.
        String from = request.getParameter("from");

        String uType = (String) request.getSession().getAttribute("userType");
        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(
                request);
        // This request only opens the advanced search page. It runs no search, and requesters are
        // sent to AuthError.
        if ("advSearch".equals(action)) {
            if ("Requester".equals(uType)) {
                return mapping.findForward("AuthError");
            }
            request.setAttribute("tabName", ResourcesUtil.getInstance()
                    .getResourceBundle(request).getString("sdp.header.requests"));
            request.setAttribute("ForAdvSearchUI", "true");
            if ("allBU".equals(from)) {
                request.setAttribute("ALLBUMODE", "true");
                // The returned vector is not used here. The call matters because it stores the
                // ALLBUDEPIDS attribute on the request.
                getAllBUDepIds(request);
            }
            if (!"allBU".equals(from)) {
                Vector UDF_FIELDS = ServiceDeskUtil.getInstance()
                        .getUserDefinedFields("WorkOrder_Fields", departmentID);
                request.setAttribute("UDF_FIELDS", UDF_FIELDS);
            }
            return mapping.findForward("SearchResults");
        }

        // The mapping must supply a SearchNForm, or this cast throws ClassCastException.
        SearchNForm sform = (SearchNForm) actionform;

        String searchText = sform.getSearchText();
        String revisedSearch = sform.getWindowSearch();
        String accountName = sform.getAccountName();

        if (accountName != null && !accountName.equals("")) {
            request.setAttribute("custName", accountName);
        }

        // A non-empty value later switches the forward to SortOrRelavanceResults in most branches.
        String sortingType = request.getParameter("type"); // flag for sorting by relavance or timestamp
        String depIds = request.getParameter("depIds");

        // A searchText request parameter overrides the text bound to the form, even when that
        // parameter is empty.
        if ((request.getParameter("searchText") != null)) {
            searchText = request.getParameter("searchText");
        }

        logger.log(Level.INFO, "Enter SearchNAction searchText::::::::::;"
                + searchText);

        // This is the last fallback, used only when neither the form nor the parameter gave any
        // text. Any query part whose name begins with "searchString" counts, and the last match
        // wins. Each matching part must contain "=", because element 1 of the two-way split is
        // read. For example, "searchString=a%20b" gives "a b".
        if (searchText == null && request.getQueryString() != null) {
            String[] queryParts = request.getQueryString().split("&");
            for (int i = 0; i < queryParts.length; i++) {
                if (queryParts[i].startsWith("searchString")) {
                    searchText = URLDecoder.decode(queryParts[i].split("=", 2)[1],
                            "UTF-8");
                }
            }
        }

        if (searchText != null) {
            // Trimmed text is what gets searched, escaped, stored in attributes and put back on
            // the form.
            searchText = searchText.trim();
        }

        logger.log(Level.INFO, "searchParameter searchString::::::::::;"
                + searchText);

        // The module is chosen in this order of precedence: the form's selectName, then the user's
        // saved search modules (only when searchText arrived as a parameter), then the "modules"
        // parameter. An all-BU search finally forces "Request".
        String module = sform.getSelectName();

        if (module == null && request.getParameter("searchText") != null) {
            Long userId = (Long) request.getSession().getAttribute("userID");
            module = ServiceDeskUtil.getInstance()
                    .getUserSearchModules(userId);
        }

        logger.log(Level.INFO, "searchParameter searchString module::::::::::;"
                + module);

        if (module == null) {
            module = request.getParameter("modules");
        }

        if ("allBU".equals(from)) {
            module = "Request";
        }
        Long requestID = sform.getRequestID();
        String forwardTo = "SearchResults";

        // On paging requests, the raw query string overrides the module and the search text.
        // forwardedFrom carries the escaped text that the previous page stored under that
        // attribute name.
        if ("getPervNextResult".equals(action) && request.getQueryString() != null) {
            String[] queryParts = request.getQueryString().split("&");
            for (int i = 0; i < queryParts.length; i++) {
                if (queryParts[i].startsWith("module")) {
                    module = URLDecoder.decode(queryParts[i].split("=", 2)[1],
                            "UTF-8");
                }
                if (queryParts[i].startsWith("forwardedFrom")) {
                    searchText = URLDecoder.decode(queryParts[i].split("=", 2)[1],
                            "UTF-8");
                }
            }
        }
        // An activity search clears the text and takes its module from moduleName. Requesters are
        // turned back to the home tab with the failure forward.
        if (("searchForActivity".equals(action))
                || ("relatedToActivity".equals(revisedSearch))) {
            if ("searchForActivity".equals(action)) {
                module = request.getParameter("moduleName");
                searchText = "";
                if ("Requester".equals(uType)) {
                    request.setAttribute("tabName", ResourcesUtil.getInstance()
                            .getResourceBundle(request).getString(
                                    "sdp.header.home"));
                    return mapping.findForward("failure");
                }
            }
        }

        // With no module chosen, requesters fall back to the Solution module and technicians get
        // the failure forward. Any other user type goes on with the module still missing.
        if (module == null || "".equals(module)) {
            if ("Requester".equals(uType)) {
                module = "Solution";
            } else if ("Technician".equals(uType)) {
                request.setAttribute("tabName", ResourcesUtil.getInstance()
                        .getResourceBundle(request).getString("sdp.header.home"));
                return mapping.findForward("failure");
            }
        }

        logger.log(Level.INFO, "Search params : txt : {0}, module : {1}",
                new Object[] { searchText, module });

        // Every "<" and ">" is replaced by its HTML entity before the text is searched or stored,
        // so "a<b" becomes "a&lt;b". Both patterns are literal, since neither character has a
        // special meaning in a regex.
        if (!("".equals(searchText)) && (searchText != null)) {
            searchText = searchText.replaceAll("<", "&lt;");
            searchText = searchText.replaceAll(">", "&gt;");
        }

        // Only header searches save the module choice. List-view variants and all-BU searches are
        // excluded. A failure here is logged and swallowed so the search still runs, but then
        // UDF_FIELDS is not set.
        if (("FromHeaderSearch".equals(action)) && !(module.endsWith("FromListView"))&&!("allBU".equals(from))) {
            try {
                logger.log(Level.INFO,
                        "module to go for saveUserSearchModules " + module);
                saveUserSearchModules(module, request);
                Vector UDF_FIELDS = ServiceDeskUtil.getInstance()
                        .getUserDefinedFields("WorkOrder_Fields", departmentID);
                request.setAttribute("UDF_FIELDS", UDF_FIELDS);
            } catch (Exception e) {
                logger.log(Level.SEVERE,
                        "Exception while saving User Search Modules ", e);
            }
        }

        // These localized labels are compared against the module. Each branch below also accepts
        // the internal name, such as "Request" or "Contact", so callers may send either one.
        String asset = ResourcesUtil.getInstance().getResourceBundle(request)
                .getString("sdp.header.asset");
        String workstation = ResourcesUtil.getInstance()
                .getResourceBundle(request).getString("sdp.header.workstation");
        String requests = ResourcesUtil.getInstance().getResourceBundle(request)
                .getString("sdp.header.requests");
        String software = ResourcesUtil.getInstance()
                .getResourceBundle(request).getString("sdp.header.software");
        String purchase = ResourcesUtil.getInstance()
                .getResourceBundle(request).getString("sdp.header.purchase");
        String contract = ResourcesUtil.getInstance()
                .getResourceBundle(request).getString("sdp.header.contracts");
        String solutions = ResourcesUtil.getInstance()
                .getResourceBundle(request).getString("sdp.header.solutions");
        String systemlog = ResourcesUtil.getInstance()
                .getResourceBundle(request).getString("sdp.header.systemlog");
        String requester = ResourcesUtil.getInstance()
                .getResourceBundle(request).getString("sdp.header.requester");
        String customer = ResourcesUtil.getInstance().getResourceBundle(request)
                .getString("sdp.header.customer");
        String searchAll = ResourcesUtil.getInstance()
                .getResourceBundle(request).getString("sdp.requests.common.all");
        String product = ResourcesUtil.getInstance().getResourceBundle(request)
                .getString("sdp.header.products");
        String arcrequests = ResourcesUtil.getInstance().getResourceBundle(
                request).getString("sdp.archive.arcRequests");
        // This chain sets only the highlighted tab. The module branches further down are chosen
        // separately and often use startsWith, so suffixed names such as a label plus
        // "FromListView" reach the home tab here but the module's own branch below.
        if (module.equals(asset) || module.equals(workstation)) {
            request.setAttribute("tabName", ResourcesUtil.getInstance()
                    .getResourceBundle(request).getString("sdp.header.inventory"));
        } else if (module.equals(searchAll)) {
            request.setAttribute("tabName", ResourcesUtil.getInstance()
                    .getResourceBundle(request).getString("sdp.header.home"));
        } else if (module.equals(requests) || module.equals("Request")){ 
            request.setAttribute("tabName", ResourcesUtil.getInstance()
                    .getResourceBundle(request).getString("sdp.header.requests"));
        } else if(module.equals(arcrequests) || module.equals("ArchivedRequest")){
            request.setAttribute("tabName", ResourcesUtil.getInstance()
                    .getResourceBundle(request).getString("sdp.header.requests"));
        }
        else if(module.equals(solutions) || module.equals("Solution")){
            request.setAttribute("tabName", ResourcesUtil.getInstance()
                    .getResourceBundle(request).getString("sdp.header.solutions"));
        } else if(module.equals(customer) || module.equals("Account")){
            request.setAttribute("tabName", ResourcesUtil.getInstance()
                    .getResourceBundle(request).getString("sdp.header.customer"));
        } else if(module.equals(requester) || module.equals("Contact")){
            request.setAttribute("tabName", ResourcesUtil.getInstance()
                    .getResourceBundle(request).getString("sdp.header.requester"));
        } else if(module.equals(contract) || module.equals("Contract")){
            request.setAttribute("tabName", ResourcesUtil.getInstance()
                    .getResourceBundle(request).getString("sdp.header.contracts"));
        }
        else {
            request.setAttribute("tabName", ResourcesUtil.getInstance()
                    .getResourceBundle(request).getString("sdp.header.home"));
        }
        String modelName = null;

        // Every branch starts from SearchResults and may replace it later with a paging, sorting
        // or activity forward.
        forwardTo = "SearchResults";

        logger.log(Level.INFO, "Module name in SearchNAction : {0}", module);
        // Both attributes hold the escaped text. Paging links send forwardedFrom back in the query
        // string, where the code above reads it.
        request.setAttribute("forwardedFrom", searchText);
        request.setAttribute("searchString", searchText);
        Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
        // This array is the department scope passed to each SearchFiles.search call.
        Long[] department;
        if ("allBU".equals(from)) {
            Vector<Long> associatedDeptsVector = new Vector<Long>();
            String allBuDepIds = "";
            // Department IDs requested through depIds are kept only if they are also among the
            // permitted departments. For example, depIds "3,7" with permitted [3, 5] gives
            // department [3]. Each part must parse as a long, or new Long throws
            // NumberFormatException.
            if (depIds != null) {
                Vector<Long> permittedDeptsVector = getAllBUDepIds(request);
                String[] allBudepIds = depIds.split(",");
                for (int i = 0; i < allBudepIds.length; i++) {
                    Long depId = new Long(allBudepIds[i]);
                    if (permittedDeptsVector.contains(depId)) {
                        associatedDeptsVector.add(depId);
                    }
                }
            } else {
                associatedDeptsVector = getAllBUDepIds(request);
            }

            department = new Long[associatedDeptsVector.size()];
            int i = 0;
            for (Long l : associatedDeptsVector) {
                department[i++] = l;
            }
            request.setAttribute("ALLBUMODE", "true");
            request.setAttribute("ASSOCIATEDDEPIDS", associatedDeptsVector);
        } else {
            // Outside all-BU mode, the scope is the single current department.
            Vector<Long> depVector = new Vector<Long>();
            depVector.add(departmentID);
            department = new Long[depVector.size()];
            int i = 0;
            for (Long l : depVector) {
                department[i++] = l;
            }
        }
        // startsWith lets the localized label plus a suffix reach this branch. The suffixes select
        // list-view redirects that clear the form text and skip the search.
        if (module.startsWith(requests) || module.equals("Request")){
            if (module.startsWith(requests + "FromListView")) {
                sform.setSearchText(null);
                forwardTo = "woListView";
                System.out.println("Returning into Request ListView");
                return mapping.findForward(forwardTo);
            } else if (module.startsWith(requests + "FromAllBUListView")) {
                String allBUViewName = request.getParameter("viewName");
                request.setAttribute("allBUViewName", allBUViewName);
                sform.setSearchText(null);
                forwardTo = "AllBUWOListView";
                return mapping.findForward(forwardTo);
            }else {
                // items is passed on to the search and also switches the forward to
                // SortOrRelavanceResults.
                String items = request.getParameter("items");
            request.setAttribute("module", "Request");
            // The default window is results 1 to 10. Paging parameters replace either end, so
            // reqStartIndex=11 with reqLastIndex=20 gives a range of 20 - 11 + 1 = 10. Values that
            // do not parse throw NumberFormatException.
            int reqStartIndex = 1;
            int reqLastIndex = 10;
            String siStr = request.getParameter("reqStartIndex");
            String liStr = request.getParameter("reqLastIndex");
            String isAllBUMode = request.getParameter("isAllBUMode");

            if (siStr != null) {
                reqStartIndex = Integer.parseInt(siStr);
            }

            if (liStr != null) {
                reqLastIndex = Integer.parseInt(liStr);
            }

            int reqIndexRange = reqLastIndex - reqStartIndex + 1;

            String[] modules = { "Request" };

            // A request without paging parameters counts as a new search, so the cached list is
            // dropped and rebuilt. Only the paging requests that follow reuse it.
            if (siStr == null && liStr == null) {
                logger.log(Level.INFO, "clearing reqParentIDs ");
                removeUserSearchProperties(userId + "_Request");
            }

            ArrayList reqParentIDs = new ArrayList();
            reqParentIDs = (ArrayList) getUserSearchProperties(userId
                    + "_Request");
            // On a cache miss, the search runs and its IDs are narrowed by getRequestsForUser, and
            // the result is cached for later pages. If the search returns no Request entry,
            // nothing is cached and the missing or empty list goes straight to
            // getRequestSearchVector.
            if (reqParentIDs == null || reqParentIDs.size() == 0) {
                logger.log(Level.INFO, "reqParentIDs size is 0 hence adding");
                Hashtable hash = SearchFiles.search(searchText,
                        modules, department, sortingType, items);
                ArrayList parentIDs = (ArrayList) hash.get("Request");
                if (parentIDs != null) {
                    reqParentIDs = (ArrayList) WorkOrderUtil.getInstance()
                            .getRequestsForUser(parentIDs, request);
                    setUserSearchProperties(userId + "_Request", reqParentIDs);
                }
            }
            logger.log(Level.INFO, "reqParentIDs after " + reqParentIDs);
            // Only the rows from reqStartIndex to reqLastIndex of the list, cached or fresh, are
            // turned into display rows.
            Vector requestVec = (Vector) WorkOrderUtil.getInstance()
                    .getRequestSearchVector(reqParentIDs, reqStartIndex,
                            reqLastIndex, request);
            request.setAttribute("requestVec", requestVec);
            // The view reads the page window from this map to draw previous and next links.
            HashMap requestHash = new HashMap();
            requestHash.put("reqStartIndex", reqStartIndex);
            requestHash.put("reqLastIndex", reqLastIndex);
            requestHash.put("reqIndexRange", reqIndexRange);
            request.setAttribute("requestHash", requestHash);

            // Paging renders only the result list. isAllBUMode carries the all-BU flag across
            // pages, because a paging request may lack from=allBU.
            if (action != null && "getPervNextResult".equals(action)) {
                if ("true".equals(isAllBUMode)) {
                    request.setAttribute("ALLBUMODE", "true");
                }
                forwardTo = "SearchResultsList";
            }

            // Checked after the paging test, so sorting or items wins when both apply.
            if ((!"".equals(sortingType) && sortingType != null)
                    || items != null) {
                forwardTo = "SortOrRelavanceResults";
            }
            }
        } else if(module.equals(arcrequests) || module.equals("ArchivedRequest")){
            
            // Same cache-and-page pattern as the Request branch, but under the "_ArcRequest" key
            // and its own arcreq* parameters. items is not passed to this search.
            request.setAttribute("module", "ArchivedRequest");
            int arcreqStartIndex = 1;
            int arcreqLastIndex = 10;
            String siStr = request.getParameter("arcreqStartIndex");

            String liStr = request.getParameter("arcreqLastIndex");

            if (siStr != null) {
                arcreqStartIndex = Integer.parseInt(siStr);
            }

            if (liStr != null) {
                arcreqLastIndex = Integer.parseInt(liStr);
            }

            int arcreqIndexRange = arcreqLastIndex - arcreqStartIndex + 1;

            String[] modules = { "ArchivedRequest" };

            if (siStr == null && liStr == null) {
                logger.log(Level.INFO, "clearing reqParentIDs ");
                removeUserSearchProperties(userId + "_ArcRequest");
            }

            ArrayList arcreqParentIDs = (ArrayList) getUserSearchProperties(userId
                    + "_ArcRequest");
            if (arcreqParentIDs == null || arcreqParentIDs.size() == 0) {
                logger.log(Level.INFO, "arcreqParentIDs size is 0 hence adding");
                Hashtable hash = SearchFiles.search(searchText,
                        modules, department, sortingType);
                ArrayList parentIDs = (ArrayList) hash.get("ArchivedRequest");
                if (parentIDs != null) {
                    arcreqParentIDs = WorkOrderArchiveUtil.getInstance()
                            .getArcRequestsForUser(parentIDs, request);
                    setUserSearchProperties(userId + "_ArcRequest", arcreqParentIDs);
                }
            }
            logger.log(Level.INFO, "arcreqParentIDs after " + arcreqParentIDs);

            Vector arcrequestVec = WorkOrderArchiveUtil.getInstance()
                    .getArcRequestSearchVector(arcreqParentIDs, arcreqStartIndex,
                            arcreqLastIndex, request);
            request.setAttribute("arcrequestVec", arcrequestVec);
            HashMap arcrequestHash = new HashMap();
            arcrequestHash.put("arcreqStartIndex", arcreqStartIndex);
            arcrequestHash.put("arcreqLastIndex", arcreqLastIndex);
            arcrequestHash.put("arcreqIndexRange", arcreqIndexRange);
            request.setAttribute("arcrequestHash", arcrequestHash);

            if (action != null && "getPervNextResult".equals(action)) {
                forwardTo = "SearchResultsList";
            }

            if (!"".equals(sortingType) && sortingType != null) {
                forwardTo = "SortOrRelavanceResults";
            }
        } else if(module.startsWith(requester) || module.equals("Contact")){
            // A pop-up search reuses the current forward (SearchResults at this point) with
            // pop=true added, and runs no search.
            if (module.equals(requester + "Pop")) {
                ActionForward af = mapping.findForward(forwardTo);
                String path = af.getPath();
                path += "?pop=true";
                ActionForward newAF = new ActionForward(path);
                return newAF;
            } else if (module.equals(requester + "FromListView")) {
                sform.setSearchText(null);
                forwardTo = "ContactListView";
                System.out.println("Returning into Contact ListView");
                return mapping.findForward(forwardTo);
            } else if (module.startsWith(requester + "From")) {

                String fromModule = null;
                if (module.equals(requester + "FromQuickReq")) {
                    fromModule = "QuickReq";
                } else if (module.equals(requester + "FromReportHome")) {
                    fromModule = "ReportHome";
                } else if (module.equals(requester + "FromScheduleRequest")) {
                    fromModule = "ScheduleRequest";
                } else {
                    fromModule = "WorkOrder";
                }
                ActionForward af = mapping.findForward("searchReqFromWO");
                String path = af.getPath();
                if ((fromModule != null) && fromModule.equals("ReportHome")) {
                    path += "?fromModule=" + fromModule
                            + "&woReqName=document.SearchUserForm.reqName"
                            + "&woReqID=document.SearchUserForm.reqID"
                            + "&reqDept=document.SearchUserForm.reqDept"
                            + "&reqMobile=document.SearchUserForm.reqMobile";
                } else if (fromModule.equals("ScheduleRequest")) {
                    path += "?fromModule=" + fromModule
                            + "&woReqName=document.ScheduleRequestForm.reqName"
                            + "&reqMobile=document.ScheduleRequestForm.contactNumber"
                            + "&woReqID=document.ScheduleRequestForm.reqID"
                            + "&reqCust=document.ScheduleRequestForm.customerName";
                } else {
                    path += "?fromModule=" + fromModule
                            + "&woReqName=document.WorkOrderForm.reqName"
                            + "&reqMobile=document.WorkOrderForm.contactNumber"
                            + "&woReqID=document.WorkOrderForm.reqID"
                            + "&reqCust=document.WorkOrderForm.customerName";
                }
                ActionForward newAF = new ActionForward(path);

                return newAF;
            } else {
                // Contacts are not cached, so the search runs again for every page of results.
                request.setAttribute("module", "Contact");
                int conStartIndex = 1;
                int conLastIndex = 10;
                String siStr = request.getParameter("conStartIndex");
                String liStr = request.getParameter("conLastIndex");

                if (siStr != null) {
                    conStartIndex = Integer.parseInt(siStr);
                }

                if (liStr != null) {
                    conLastIndex = Integer.parseInt(liStr);
                }

                int conIndexRange = conLastIndex - conStartIndex + 1;

                String[] modules = { "Contact" };

                Hashtable hash = SearchFiles.search(searchText,
                        modules, department, sortingType);
                ArrayList parentIDs = (ArrayList) hash.get("Contact");

                Vector conVec = UserUtil.getInstance()
                        .getContactSearchVector(parentIDs, conStartIndex,
                                conLastIndex, request);
                request.setAttribute("requesterVector", conVec);
                HashMap contactHash = new HashMap();
                contactHash.put("conStartIndex", conStartIndex);
                contactHash.put("conLastIndex", conLastIndex);
                contactHash.put("conIndexRange", conIndexRange);
                request.setAttribute("contactHash", contactHash);

                if ("getPervNextResult".equals(action)) {
                    forwardTo = "SearchResultsList";
                }

                if (!"".equals(sortingType) && sortingType != null) {
                    forwardTo = "SortOrRelavanceResults";
                }
            }
            
        } else if(module.startsWith(customer) || module.equals("Account")){
            // Matched against a fixed literal rather than the label. It is reached only when the
            // localized customer label is a prefix of "CustomerPop".
            if (module.equals("CustomerPop")) {
                forwardTo = "custListView";

                ActionForward af = mapping.findForward(forwardTo);
                String path = af.getPath();
                path = path + "?pop=true";
                ActionForward newAF = new ActionForward(path);
                return newAF;
            } else if (module.startsWith(customer + "FromListView")) {
                sform.setSearchText(null);
                request.setAttribute("forwardedFrom", searchText);
                forwardTo = "custListView";
                System.out.println("Returning into Request ListView");
                return mapping.findForward(forwardTo);
            } else {
                request.setAttribute("module", "Account");
                int accStartIndex = 1;
                int accLastIndex = 10;
                String siStr = request.getParameter("accStartIndex");
                String liStr = request.getParameter("accLastIndex");

                if (siStr != null) {
                    accStartIndex = Integer.parseInt(siStr);
                }

                if (liStr != null) {
                    accLastIndex = Integer.parseInt(liStr);
                }

                int accIndexRange = accLastIndex - accStartIndex + 1;

                String[] modules = { "Account" };

                Hashtable hash = SearchFiles.search(searchText,
                        modules, department, sortingType);
                ArrayList parentIDs = (ArrayList) hash.get("Account");

                // In an activity-related search, the account IDs are narrowed to those that
                // activeCustomersIds returns before the page is built.
                if ("relatedToActivity".equals(revisedSearch)) {
                    parentIDs = CustomersUtil.getInstance().activeCustomersIds(
                            parentIDs);
                }

                Vector accVec = CustomersUtil.getInstance()
                        .getAccountSearchVector(parentIDs, accStartIndex,
                                accLastIndex, request);
                logger.log(Level.INFO, "accVec :::: " + accVec);
                request.setAttribute("customerVector", accVec);
                HashMap accountHash = new HashMap();
                accountHash.put("accStartIndex", accStartIndex);
                accountHash.put("accLastIndex", accLastIndex);
                accountHash.put("accIndexRange", accIndexRange);
                request.setAttribute("accountHash", accountHash);

                if (action != null && "getPervNextResult".equals(action)) {
                    forwardTo = "SearchResultsList";
                }

                if (!"".equals(sortingType) && sortingType != null) {
                    forwardTo = "SortOrRelavanceResults";
                }
            }
        } else if (module.startsWith(solutions) || module.equals("Solution")) {
            logger.log(Level.FINEST, "Module : Solutions");
            logger.log(Level.FINEST, "requestID : {0}", requestID);

            String cancelButton = sform.getCancelButton();
            logger.log(Level.FINEST, "cancelButton : {0}", cancelButton);
            forwardTo = "solutionListView";

            // With no user type in the session, the request is sent to mysolutionListView before
            // any request-ID handling or search.
            if (request.getSession().getAttribute("userType") == null) {
                forwardTo = "mysolutionListView";
                return mapping.findForward(forwardTo);
            }

            // When a request ID is bound, it is cleared from the form first so it does not carry
            // over to the next submit. Cancel goes back to the work order view with resolution
            // editing on. Otherwise the solution list opens with the request ID in its query
            // string.
            if (requestID != null) {
                sform.setRequestID(null);
                if (cancelButton != null) {
                    sform.setCancelButton(null);
                    sform.setSearchText(null);
                    ActionForward af = mapping.findForward("viewWorkOrder");
                    String path = af.getPath();
                    path += "?woMode=viewWO&editResolution=true&woID="
                            + requestID.toString();
                    ActionForward newAF = new ActionForward(path);
                    return newAF;

                } else {
                    ActionForward af = mapping.findForward(forwardTo);
                    String path = af.getPath();
                    path += "?requestID=" + requestID.toString();
                    request.setAttribute("forwardedFrom", searchText);
                    ActionForward newAF = new ActionForward(path);
                    return newAF;
                }
            }

            if (module.startsWith(solutions + "FromListView")) {
                sform.setSearchText(null);
                forwardTo = "solutionListView";
                System.out.println("Returning into Solution ListView");
                return mapping.findForward(forwardTo);
            } else {
                request.setAttribute("module", "Solution");
                int solStartIndex = 1;
                int solLastIndex = 10;
                String siStr = request.getParameter("solStartIndex");
                String liStr = request.getParameter("solLastIndex");

                if (siStr != null) {
                    solStartIndex = Integer.parseInt(siStr);
                }

                if (liStr != null) {
                    solLastIndex = Integer.parseInt(liStr);
                }

                int solIndexRange = solLastIndex - solStartIndex + 1;

                String[] modules = { "Solution" };

                Hashtable hash = SearchFiles.search(searchText,
                        modules, department, sortingType);
                ArrayList parentIDs = (ArrayList) hash.get("Solution");
                Vector solVec = SolutionUtil.getInstance()
                        .getSolutionSearchVector(parentIDs, solStartIndex,
                                solLastIndex, request);
                logger.log(Level.INFO, "solVec :::: " + solVec);
                request.setAttribute("solutionVector", solVec);
                HashMap solutionHash = new HashMap();
                solutionHash.put("solStartIndex", solStartIndex);
                solutionHash.put("solLastIndex", solLastIndex);
                solutionHash.put("solIndexRange", solIndexRange);
                request.setAttribute("solutionHash", solutionHash);

                // Unlike the other branches, paging here takes precedence over sorting, because
                // the tests form one else-if chain.
                if (action != null && "getPervNextResult".equals(action)) {
                    forwardTo = "SearchResultsList";
                } else if (!"".equals(sortingType) && sortingType != null) {
                    forwardTo = "SortOrRelavanceResults";
                } else {
                    forwardTo = "SearchResults";
                }
            }
        } else if (module.startsWith(contract) || module.equals("Contract")) {

            // The contract list-view variant redirects to viewContract with the form text cleared.
            if (module.startsWith(contract + "FromListView")) {
                sform.setSearchText(null);
                forwardTo = "viewContract";
                System.out.println("Returning into Contract ListView");
                return mapping.findForward(forwardTo);
            } else {
                request.setAttribute("module", "Contract");

                int crtStartIndex = 1;
                int crtLastIndex = 10;

                String siStr = request.getParameter("crtStartIndex");
                String liStr = request.getParameter("crtLastIndex");

                if (siStr != null) {
                    crtStartIndex = Integer.parseInt(siStr);
                }

                if (liStr != null) {
                    crtLastIndex = Integer.parseInt(liStr);
                }

                int crtIndexRange = crtLastIndex - crtStartIndex + 1;

                String[] modules = { "Contract" };

                Hashtable hash = SearchFiles.search(searchText,
                        modules, department, sortingType);
                ArrayList parentIDs = (ArrayList) hash.get("Contract");
                Vector crtVec = ServiceContractUtil.getInstance()
                        .getContractSearchVector(parentIDs, crtStartIndex,
                                crtLastIndex, request);
                logger.log(Level.INFO, "crtVec :::: " + crtVec);
                request.setAttribute("contractVector", crtVec);
                HashMap contractHash = new HashMap();
                contractHash.put("crtStartIndex", crtStartIndex);
                contractHash.put("crtLastIndex", crtLastIndex);
                contractHash.put("crtIndexRange", crtIndexRange);
                request.setAttribute("contractHash", contractHash);

                if (action != null && "getPervNextResult".equals(action)) {
                    forwardTo = "SearchResultsList";
                }

                if (!"".equals(sortingType) && sortingType != null) {
                    forwardTo = "SortOrRelavanceResults";
                }
            }
        } else if (module.startsWith(product) || module.equals("Product")) {
            // The list-view variant redirects to productList. The search text is kept only as the
            // forwardedFrom attribute.
            if(module.startsWith(product + "FromListView")){
                sform.setSearchText(null);
                request.setAttribute("forwardedFrom", searchText);
                forwardTo = "productList";
                return mapping.findForward(forwardTo);
            }else{
            // Uses variables named crt*, but reads and publishes the pro* parameters and keys that
            // the product view expects.
            request.setAttribute("module", "Product");

            int crtStartIndex = 1;
            int crtLastIndex = 10;

            String siStr = request.getParameter("proStartIndex");
            String liStr = request.getParameter("proLastIndex");

            if (siStr != null) {
                crtStartIndex = Integer.parseInt(siStr);
            }

            if (liStr != null) {
                crtLastIndex = Integer.parseInt(liStr);
            }

            int crtIndexRange = crtLastIndex - crtStartIndex + 1;

            String[] modules = { "Product" };

            Hashtable hash = SearchFiles.search(searchText, modules,
                    department, sortingType);
            ArrayList parentIDs = (ArrayList) hash.get("Product");
            Vector proVec = ProductUtil.getInstance().getProductSearchVector(
                    parentIDs, crtStartIndex, crtLastIndex, request);
            logger.log(Level.INFO, "proVec :::: " + proVec);
            request.setAttribute("productVector", proVec);
            HashMap productHash = new HashMap();
            productHash.put("proStartIndex", crtStartIndex);
            productHash.put("proLastIndex", crtLastIndex);
            productHash.put("proIndexRange", crtIndexRange);
            request.setAttribute("productHash", productHash);

            if (action != null && "getPervNextResult".equals(action)) {
                forwardTo = "SearchResultsList";
            }

            if (!"".equals(sortingType) && sortingType != null) {
                forwardTo = "SortOrRelavanceResults";
            }
            }
        } else {
            // each module shows up to 5 hits, a single module up to 10
            int startIndex = 1;
            // This branch handles search-all and any other comma-separated module list.
            int lastIndex = 5;
            String moduleStr = "";
            // For search-all, the module list depends on the role names in the session. For
            // example, ViewRequests alone gives "Request,ArchivedRequest,". With no roles, or no
            // role list at all, the list stays empty.
            if (module.equals(searchAll)) {
                request.setAttribute("module", "searchAll");
                List roleName = (List) request.getSession().getAttribute(
                        "departmentRoleName");
                if (roleName != null) {
                    if (roleName.contains("ViewRequests")) {
                        moduleStr = moduleStr + "Request,ArchivedRequest,";
                    }
                    if (roleName.contains("ViewSolutions")) {
                        moduleStr = moduleStr + "Solution,";
                    }
                    if (roleName.contains("ViewAccounts")) {
                        moduleStr = moduleStr + "Account,";
                        moduleStr = moduleStr + "Contact,";
                    }
                    if (roleName.contains("ViewServiceContract")) {
                        moduleStr = moduleStr + "Contract,";
                        moduleStr = moduleStr + "Product";
                    }
                }
            } else {
                moduleStr = module;
                request.setAttribute("module", module);
                logger.log(Level.INFO, "moduleStr in else part " + moduleStr);
            }

            // split drops trailing empty strings, so "Request,ArchivedRequest," becomes two
            // modules and keeps the five-row window. An empty moduleStr gives a single empty
            // element, so the window becomes ten.
            String[] modules = moduleStr.split(",");
            logger.log(Level.INFO, "modules to be shown for user " + modules);

            Hashtable hash = SearchFiles.search(searchText,
                    modules, department, sortingType);

            // A single-module search shows up to ten rows instead of five, so indexRange is either
            // 5 or 10.
            if (modules.length == 1) {
                lastIndex = 10;
            }

            int indexRange = lastIndex - startIndex + 1;

            // The archived check must come before the "Request" check, because the substring test
            // would otherwise match both. The cache is replaced with the fresh filtered list so
            // that later paging in the archived branch reuses it.
            if (moduleStr.indexOf("ArchivedRequest") >= 0) {
                ArrayList arcreqParentIDs = new ArrayList();
                ArrayList parentIDs = (ArrayList) hash.get("ArchivedRequest");
                arcreqParentIDs = WorkOrderArchiveUtil.getInstance()
                        .getArcRequestsForUser(parentIDs, request);
                removeUserSearchProperties(userId + "_ArcRequest");
                setUserSearchProperties(userId + "_ArcRequest", arcreqParentIDs);
                Vector arcrequestVec = WorkOrderArchiveUtil.getInstance()
                        .getArcRequestSearchVector(arcreqParentIDs, startIndex,
                                lastIndex, request);
                request.setAttribute("arcrequestVec", arcrequestVec);
                HashMap arcrequestHash = new HashMap();
                arcrequestHash.put("arcreqStartIndex", startIndex);
                arcrequestHash.put("arcreqLastIndex", lastIndex);
                arcrequestHash.put("arcreqIndexRange", indexRange);
                request.setAttribute("arcrequestHash", arcrequestHash);
                // so that the "Request" check below does not match the archived module
                moduleStr = moduleStr.replace("ArchivedRequest", "");
            }

            // The fresh filtered request list is cached the same way, so that paging in the
            // Request branch reuses it.
            if (moduleStr.indexOf("Request") >= 0) {
                ArrayList reqParentIDs = new ArrayList();
                ArrayList parentIDs = (ArrayList) hash.get("Request");
                reqParentIDs = (ArrayList) WorkOrderUtil.getInstance()
                        .getRequestsForUser(parentIDs, request);
                removeUserSearchProperties(userId + "_Request");
                setUserSearchProperties(userId + "_Request", reqParentIDs);
                Vector requestVec = (Vector) WorkOrderUtil.getInstance()
                        .getRequestSearchVector(reqParentIDs, startIndex,
                                lastIndex, request);
                request.setAttribute("requestVec", requestVec);
                HashMap requestHash = new HashMap();
                requestHash.put("reqStartIndex", startIndex);
                requestHash.put("reqLastIndex", lastIndex);
                requestHash.put("reqIndexRange", indexRange);
                request.setAttribute("requestHash", requestHash);
            }

            // Contacts, accounts, solutions, contracts and products are looked up without caching.
            // Each one publishes the same vector and index attributes as its single-module branch,
            // so one view can show them all.
            if (moduleStr.indexOf("Contact") >= 0) {
                ArrayList conparentIDs = (ArrayList) hash.get("Contact");
                Vector conVec = UserUtil.getInstance()
                        .getContactSearchVector(conparentIDs, startIndex,
                                lastIndex, request);
                request.setAttribute("requesterVector", conVec);
                HashMap contactHash = new HashMap();
                contactHash.put("conStartIndex", startIndex);
                contactHash.put("conLastIndex", lastIndex);
                contactHash.put("conIndexRange", indexRange);
                request.setAttribute("contactHash", contactHash);
            }

            if (moduleStr.indexOf("Account") >= 0) {
                ArrayList accparentIDs = (ArrayList) hash.get("Account");
                Vector accVec = CustomersUtil.getInstance()
                        .getAccountSearchVector(accparentIDs, startIndex,
                                lastIndex, request);
                logger.log(Level.INFO, "accVec :::: " + accVec);
                request.setAttribute("customerVector", accVec);
                HashMap accountHash = new HashMap();
                accountHash.put("accStartIndex", startIndex);
                accountHash.put("accLastIndex", lastIndex);
                accountHash.put("accIndexRange", indexRange);
                request.setAttribute("accountHash", accountHash);
            }

            if (moduleStr.indexOf("Solution") >= 0) {
                ArrayList solparentIDs = (ArrayList) hash.get("Solution");
                Vector solVec = SolutionUtil.getInstance()
                        .getSolutionSearchVector(solparentIDs, startIndex,
                                lastIndex, request);
                logger.log(Level.INFO, "solVec :::: " + solVec);
                request.setAttribute("solutionVector", solVec);
                HashMap solutionHash = new HashMap();
                solutionHash.put("solStartIndex", startIndex);
                solutionHash.put("solLastIndex", lastIndex);
                solutionHash.put("solIndexRange", indexRange);
                request.setAttribute("solutionHash", solutionHash);
            }

            if (moduleStr.indexOf("Contract") >= 0) {
                ArrayList crtparentIDs = (ArrayList) hash.get("Contract");
                Vector crtVec = ServiceContractUtil.getInstance()
                        .getContractSearchVector(crtparentIDs, startIndex,
                                lastIndex, request);
                logger.log(Level.INFO, "crtVec :::: " + crtVec);
                request.setAttribute("contractVector", crtVec);
                HashMap contractHash = new HashMap();
                contractHash.put("crtStartIndex", startIndex);
                contractHash.put("crtLastIndex", lastIndex);
                contractHash.put("crtIndexRange", indexRange);
                request.setAttribute("contractHash", contractHash);
            }

            if (moduleStr.indexOf("Product") >= 0) {
                ArrayList proparentIDs = (ArrayList) hash.get("Product");
                Vector proVec = ProductUtil.getInstance()
                        .getProductSearchVector(proparentIDs, startIndex,
                                lastIndex, request);
                logger.log(Level.INFO, "proVec :::: " + proVec);
                request.setAttribute("productVector", proVec);
                HashMap productHash = new HashMap();
                productHash.put("proStartIndex", startIndex);
                productHash.put("proLastIndex", lastIndex);
                productHash.put("proIndexRange", indexRange);
                request.setAttribute("productHash", productHash);
            }

            // Sorting changes only the forward. Every module's rows have already been computed at
            // this point.
            if (!"".equals(sortingType) && sortingType != null) {
                forwardTo = "SortOrRelavanceResults";
            }
        }

        logger.log(Level.INFO, "forwardedFrom : setAttribute : {0}", searchText);
        // The escaped text is put back on the form so the search box shows it on the result page.
        sform.setSearchText(searchText);
        // The default marks the search as not activity-related. Both cases below replace the
        // attribute.
        Hashtable activityHash = new Hashtable();
        activityHash.put("TABNAME", "nonActivity");
        request.setAttribute("ActSearchDetails", activityHash);
        // Activity searches always get the activity search window, whichever module branch ran
        // before.
        if (("searchForActivity".equals(action))
                || ("relatedToActivity".equals(revisedSearch))) {
            forwardTo = "SearchWindowForActivity";
            activityHash.put("MODULENAME", module);
            activityHash.put("SEARCHTEXT", searchText);
            activityHash.put("TABNAME", "activity");
            request.setAttribute("ActSearchDetails", activityHash);
        }else if ("getPervNextResult".equals(action)) {
            String searchFromModule = request.getParameter("searchFrom");
            module = request.getParameter("module");
            if ("activity".equals(searchFromModule)) {
                if ("Contact".equals(module)) {
                    forwardTo = "actContactNext";
                } else if ("Request".equals(module)) {
                    forwardTo = "actRequestNext";
                } else if ("Contract".equals(module)) {
                    forwardTo = "actContractNext";
                } else if ("Account".equals(module)) {
                    forwardTo = "actAccountNext";
                }
                activityHash.put("MODULENAME", module);
                activityHash.put("SEARCHTEXT", searchText);
                activityHash.put("TABNAME", "activity");
                request.setAttribute("ActSearchDetails", activityHash);
            }
        }

        return mapping.findForward(forwardTo);
    }

    /**
     * Locks on the shared static map, so calls from every action instance and thread are
     * serialized.
     */
    public void setUserSearchProperties(String key, Object obj)
    throws Exception {
        synchronized (userSearchProperties) {
            userSearchProperties.put(key, obj);
        }
    }

    public void removeUserSearchProperties(String key) {
        synchronized (userSearchProperties) {
            userSearchProperties.remove(key);
        }
    }

    /**
     * Returns null when no list is cached under the key.
     */
    public Object getUserSearchProperties(String key) {
        synchronized (userSearchProperties) {
            return userSearchProperties
                    .get(key);
        }
    }

    /**
     * Removes every cached entry whose key begins with "<userId>_". Keys are gathered first and
     * removed afterwards, so the map is not changed while its key iterator is in use. Because the
     * test requires index 0, user 5 matches "5_Request" but not "15_Request".
     */
    public synchronized void clearUserSearchProperties(Long userId) {
        synchronized (userSearchProperties) {
            Object userKey = null;
            String compareKey = userId + "_"; // keys are "<userId>_<name>"
            ArrayList keys = new ArrayList();

            Iterator it = userSearchProperties.keySet().iterator();
            while (it.hasNext()) {
                userKey = it.next();
                if (userKey.toString().indexOf(compareKey) == 0) {
                    keys.add(userKey);
                }
            }

            int size = keys.size();

            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    userSearchProperties.remove(keys.get(i));
                }
            }
        }
    }

    /**
     * Replaces the user's saved module choice: all rows for the user are deleted, then one row is
     * added per name found in the SearchModules name-to-ID table. For example, "Request,Solution"
     * stores two rows when both names are known, and unknown names are skipped. Nothing happens
     * when the module is empty or the session has no userID.
     */
    private void saveUserSearchModules(String module, HttpServletRequest request)
    throws Exception {
        Long userId = (Long) request.getSession().getAttribute("userID");
        if ((module != null && !"".equals(module)) && userId != null) {
            Criteria crit = new Criteria(Column.getColumn("UserSearchModules",
                    "USERID"), userId, QueryConstants.EQUAL);
            ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);

            DataObject moduleDO = ResourcesUtil.getInstance()
                    .getPersistenceRemote().constructDataObject();
            Hashtable moduleHash = DBUtilities.getInstance()
                    .getKeyValueListAsHashtable("SearchModules", null,
                            "MODULENAME", "MODULEID");
            logger.log(Level.INFO, "moduleHash in saveUserSearchModules"
                    + moduleHash);
            String modules[] = module.split(",");
            for (int i = 0; i < modules.length; i++) {
                String moduleStr = modules[i];
                Long moduleID = (Long) moduleHash.get(moduleStr);
                if (moduleID != null) {
                    Row module_row = new Row("UserSearchModules");
                    module_row.set("USERID", userId);
                    module_row.set("MODULEID", moduleID);
                    moduleDO.addRow(module_row);
                }
            }
            ResourcesUtil.getInstance().getPersistenceRemote().add(moduleDO);
        }
    }

    /**
     * Collects the departments where the user's role list contains ViewRequests and neither
     * SDGuest nor SCPSalesRep. For example, {3: [ViewRequests], 5: [ViewRequests, SDGuest]} gives
     * [3] and "3". The IDs come back as a vector and are also stored, comma-joined, as the
     * ALLBUDEPIDS attribute. Their order follows the Hashtable's iteration.
     */
    private Vector getAllBUDepIds(HttpServletRequest request) throws Exception {
        String allBuDepIds = "";
        Vector<Long> associatedDeptsVector = new Vector<Long>();
        // The returned session is not used. The call only makes sure a session exists, because
        // getSession() creates one when none is present.
        request.getSession();
        Hashtable allBURoles = ServiceDeskUtil.getInstance()
                .getALLBURolesFromSession(request);
        Set set = allBURoles.entrySet();
        Iterator it = set.iterator();

        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            Long deptID = (Long) entry.getKey();
            Vector userRoleVec = (Vector) entry.getValue();

            if (userRoleVec.contains("ViewRequests") && !userRoleVec.contains("SDGuest") && !userRoleVec.contains("SCPSalesRep")) {
                associatedDeptsVector.add(deptID);
                if ("".equals(allBuDepIds)) {
                    allBuDepIds = deptID.toString();
                } else {
                    allBuDepIds = allBuDepIds + "," + deptID.toString();
                }
            }
        }
        request.setAttribute("ALLBUDEPIDS", allBuDepIds);
        return associatedDeptsVector;
    }

}
