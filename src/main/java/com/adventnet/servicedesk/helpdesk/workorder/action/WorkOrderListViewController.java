/*
 * Builds and runs the paged work-order list query for a table view. fetchAndCacheSelectQuery works
 * out the department, view name, queue filter and optional full-text search from request
 * parameters, request attributes and view-state parameters. It gets the base query from
 * WorkOrderUtil, then narrows it by search hits and, for dashboard requests, by dashboard state
 * through getCriteriaForDashboard. getViewData applies range, sort and filter, may supply a
 * synthetic total instead of a real count, fetches rows through a custom-view manager and stores
 * the work-order ids in the session. State parameters such as viewName, forwardedFrom and
 * queryString carry these choices across later page and sort requests.
 */
package com.adventnet.servicedesk.helpdesk.workorder.action;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthenticationUtil;
import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.util.LookUpUtil;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.customview.service.SQTemplateValuesServiceConfiguration;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.lucene.util.SearchFiles;
import com.adventnet.servicedesk.reports.utils.CustomReportUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WorkOrderListViewController extends TableRetrieverAction 
{
	private static Logger logger = Logger.getLogger(WorkOrderListViewController.class.getName());

	@Override
	public SelectQuery fetchAndCacheSelectQuery(com.adventnet.client.view.web.ViewContext viewCtx) throws Exception 
	{
		// Template values for WorkOrderUtil.getSelectQuery: SelectedDeptIDs, depRolesVec, and,
		// when present, viewQueueRequests and SearchStr.
		HashMap values = new HashMap();
		// The session user id is used again for the role lookup, time format and time zone.
		Long userID = (Long) viewCtx.getRequest().getSession().getAttribute("userID");
		HttpServletRequest request = viewCtx.getRequest();
		String depIDs=request.getParameter("depIDs");
		values.put("SelectedDeptIDs", depIDs);
		Long departmentID = null;

		String tabDepID = request.getParameter("tabDepID");
		// An empty or missing tabDepID falls back to the department derived from the request.
		// Otherwise Long.valueOf parses it and throws NumberFormatException on non-numeric text.
		if("".equals(tabDepID) || (tabDepID == null)){
			departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
		}else{
			departmentID = Long.valueOf(tabDepID);
		}

		String forwardedFrom = request.getParameter("searchString");
		Vector depRolesVec = ServiceDeskUtil.getInstance().getUserRoleVectorFromSession(request, departmentID, userID);
		values.put("depRolesVec", depRolesVec);

		Criteria searchCriteria = null;


		// The search text comes first from the searchString parameter, then the forwardedFrom
		// request attribute, then view state. It is saved to state so paging and sorting keep the
		// search.
		if(forwardedFrom == null){
			forwardedFrom = (String) viewCtx.getRequest().getAttribute("forwardedFrom");
		}
		if(forwardedFrom == null){
			forwardedFrom = (String) viewCtx.getStateParameter("forwardedFrom");
		}
		if(forwardedFrom != null){
			viewCtx.setStateParameter("forwardedFrom", forwardedFrom);
		}
		logger.log(Level.INFO, "forwarded from : {0}", forwardedFrom);

		String dataFor = null;

		// A viewName request attribute wins outright and skips the defaulting below. Without one,
		// the parameter is tried, then the state value.
		dataFor = (String) viewCtx.getRequest().getAttribute("viewName");

		if(dataFor == null){
			dataFor = viewCtx.getRequest().getParameter("viewName");
			if(dataFor == null){
				dataFor = (String)viewCtx.getStateParameter("viewName");
			}
			logger.log(Level.INFO, "DataFor as state : {0}",dataFor);

			// SearchNWorkOrder is treated like no view. Requesters then get Open_Requester and
			// everyone else gets Open_System, so dataFor is never null past this block.
			if("SearchNWorkOrder".equals(dataFor)){
				dataFor = null;
			}
			if(dataFor == null){
				String userType = (String) viewCtx.getRequest().getSession().getAttribute("userType");
				if(userType!=null && userType.equals("Requester")){
					dataFor = "Open_Requester";
				}else{
					dataFor = "Open_System";
				}
			}
		}
		viewCtx.setStateParameter("viewName", dataFor);

		String viewQueueRequests = (String) viewCtx.getRequest().getAttribute("viewQueueRequests");
		if(viewQueueRequests==null){
			viewQueueRequests = (String)viewCtx.getStateParameter("viewQueueRequests");
		}
		// Views whose names end in _QUEUE default to the Unassigned queue filter when neither the
		// request nor the state names one.
		if(dataFor.endsWith("_QUEUE") && viewQueueRequests==null){
			viewQueueRequests="Unassigned";
		}
		if(viewQueueRequests!=null){
			viewCtx.setStateParameter("viewQueueRequests",viewQueueRequests);
			values.put("viewQueueRequests",viewQueueRequests);	
		}



		if(forwardedFrom != null)
		{
			// The search text is re-read from the raw query string and URL-decoded as UTF-8. Any
			// pair beginning with searchString matches, and the last match wins. A matching pair
			// with no '=' makes the [1] index throw ArrayIndexOutOfBoundsException.
			String queryStr = request.getQueryString();
			String[] queryParams = (queryStr == null) ? new String[0] : queryStr.split("&");
			for(int i=0; i<queryParams.length; i++)
			{
				if(queryParams[i].startsWith("searchString"))
				{
					forwardedFrom = URLDecoder.decode(queryParams[i].split("=", 2)[1],"UTF-8");
				}
			}

			values.put("SearchStr", forwardedFrom);
			Long[] department = {departmentID};
			// For AllBU_ views, the search covers every key of the active-department table instead
			// of the single department.
			if(dataFor!=null && dataFor.contains("AllBU_"))
			{
				//if view is for All business units.. All department ids has to be considered for search

				Hashtable allDeptIds = ServiceDeskUtil.getInstance().getAllActiveDepartments();
				ArrayList depIDList = new ArrayList();
				Enumeration e = allDeptIds.keys();
				while(e.hasMoreElements())
				{
					depIDList.add(e.nextElement());
				}
				department = new Long[depIDList.size()];
				department = (Long[])depIDList.toArray(department);				
			}
			String[] modules = {"Request"};
			// The result is keyed by module; the Request entry holds the matching work-order ids.
			Hashtable hash = SearchFiles.search(forwardedFrom,modules, department);
			ArrayList parentIDs = (ArrayList) hash.get("Request");
			if(parentIDs != null && parentIDs.size()>0){
				searchCriteria = new Criteria(Column.getColumn("wo", "WORKORDERID"),parentIDs.toArray(), QueryConstants.IN);
			}else{	
				// With no hits, an equality test against -1 stands in for an empty IN list, so the
				// search still restricts the query instead of being dropped.
				searchCriteria =  new Criteria(Column.getColumn("wo", "WORKORDERID"),Integer.valueOf(-1), QueryConstants.EQUAL);	
			}
		}

		Credential cred = AuthenticationUtil.getUserCredential();
		// Exposes the resolved view name to later request handling. getViewData reads the viewName
		// parameter, not this attribute.
		request.setAttribute("viewName",dataFor);
		logger.log(Level.FINE, "View name : {0}, user id : {1}, hash map : {2}, DepaartmentID : {3}", new Object[]{dataFor, cred.getUserId(), values, departmentID});
		SelectQuery sq = WorkOrderUtil.getInstance().getSelectQuery(dataFor , new Long(cred.getUserId()), values, departmentID);
		// Search hits are ANDed onto the view's own criteria, giving the intersection of both.
		if(forwardedFrom != null && searchCriteria !=null){
			Criteria sqCriteria = sq.getCriteria();
			//We should take intersection of the results of previous Criteria and Search result Criteria
			if(sqCriteria != null) {
				sqCriteria = sqCriteria.and(searchCriteria);
			} else {
				sqCriteria = searchCriteria;
			}
			logger.log(Level.INFO, "Final Criteria for search requets "+sqCriteria);
			sq.setCriteria(sqCriteria);
		}

		/* Handling of Dashboard Related Requests */

		String fromModule = request.getParameter("fromModule");
		// When fromModule is absent, both fromModule and queryString come from state, even if the
		// request has its own query string. This lets later page requests replay the dashboard
		// filter.
		String queryString = request.getQueryString();
		if(fromModule == null){
			fromModule = (String)viewCtx.getStateParameter("fromModule");
			queryString = (String)viewCtx.getStateParameter("queryString");
		}
		if(fromModule != null && "dashboard".equals(fromModule)){
			viewCtx.setStateParameter("queryString", queryString);
			if((queryString != null) && (!"".equals(queryString))){
				String[] dashboardParams = queryString.split("&");
				for(int i=0; i<dashboardParams.length; i++){
					// Each key=value pair is copied into state for getCriteriaForDashboard. For
					// example, "time_range=x&group_val=5" sets both keys. Pairs that split into
					// anything other than two parts, such as "a=" or "a=b=c", are skipped.
					String[] paramPair = dashboardParams[i].split("=");
					if(paramPair.length == 2){
						viewCtx.setStateParameter(paramPair[0],URLDecoder.decode(paramPair[1],"UTF-8"));
					}
				}
			}
			sq= getCriteriaForDashboard(viewCtx,sq);
		}
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		// The user's time format and time zone are placed on the request for rendering the list.
		String timeformat = sdUtil.getTimeFormatForUser(userID);
		sdUtil= ServiceDeskUtil.getInstance();
		String timeZoneCode = sdUtil.getUserTimeZone(userID);
		request.setAttribute("timeZoneCode", timeZoneCode);

		request.setAttribute("timeformat",timeformat);
		return sq;
	}

	public String getTitle(ViewContext vc) {
		return SDDataManager.getInstance().getProductName();
	}

	public ViewData getViewData(SelectQuery query, ViewContext viewCtx, HashMap criteriaMap) throws Exception {
		logger.log(Level.INFO, "Inside workorderlistview controller, getViewData ");
		ViewData viewData = null;
		// These inherited helpers apply paging, sorting and filtering from the view context before
		// the request object is built.
		setRange(query, viewCtx);
		setSortColumn(query, viewCtx);
		setCriteria(query, viewCtx);

		CustomViewRequest cvRequest = new CustomViewRequest(query);	
		HttpServletRequest request = viewCtx.getRequest();
		String viewName = request.getParameter("viewName");

		// #Get ShowCount
		String showCount = ServiceDeskUtil.getInstance().getGlobalConfigValue("ListView", "Showcount");		

		//keep the list query in the local cache for later count calculation
		ServiceDeskUtil.getInstance().setToLocalCache("WORKORDER_COUNT_QUERY", query, request);

		// With counting off, TOTAL is set to a value one page beyond the current one. For example,
		// _FI=26 and _PL=25 give 51. Without those state values, a PAGELENGTH of 25 gives 26, and
		// a missing page length gives 26. Non-numeric _FI or _PL throws NumberFormatException.
		if("false".equals(showCount)) {
			String fromIndexStr = (String)viewCtx.getStateParameter("_FI"), pageLengthStr = (String)viewCtx.getStateParameter("_PL"), pageNumberStr = (String)viewCtx.getStateParameter("_PN");
			int totalCount = 0;
			if(fromIndexStr != null && pageLengthStr != null) {
				int fromIndex = Integer.parseInt(fromIndexStr), pageLength = Integer.parseInt(pageLengthStr);
				totalCount = fromIndex + pageLength;
				cvRequest.set("TOTAL", new Long(totalCount));
			} else {
				try {
					
					Row tableRow = viewCtx.getModel().getViewConfiguration().getFirstRow("ACTableViewConfig");
					Integer pageLength = (Integer) tableRow.get("PAGELENGTH");
					if(pageLength!= null){
						totalCount = pageLength.intValue() + 1;
						cvRequest.set("TOTAL", new Long(totalCount));
					}else{
						cvRequest.set("TOTAL", 26L);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			String fromMode = (String)request.getAttribute("fromMode");
			// The archived branch runs only when viewName is null or Requester_Archived_Requests
			// and the fromMode attribute is Arc_WO. Every other case is marked as workorder mode.
			if((viewName != null && !"Requester_Archived_Requests".equals(viewName) ) || !"Arc_WO".equals(fromMode)) {
				request.setAttribute("fromMode", "workorder");
			} else {
				request.setAttribute("viewName", "Archived_Requests");
				request.setAttribute("fromMode", "Arc_WO");
			}
			request.setAttribute("showCount", "false");
		}
		// This log line runs whether or not counting is off.
		logger.log(Level.INFO, "Inside workorderlistview controller, succesfully set total as -1 ");

		// Caller-supplied criteria values are passed as template values for the query.
		if(criteriaMap != null){
			SQTemplateValuesServiceConfiguration serConfig = new SQTemplateValuesServiceConfiguration(criteriaMap);
			cvRequest.putServiceConfiguration(serConfig);
		}

		// A non-null value in column 11 of the first ACTableViewConfig row routes the request to
		// the multi-datasource manager with that name. Otherwise the inherited cvMgr is used.
		String dsname = (String) viewCtx.getModel().getViewConfiguration().getFirstValue("ACTableViewConfig", 11);
		if(dsname!=null){
			ArrayList dsList = new java.util.ArrayList();
			dsList.add(dsname);
			cvRequest.set("DATASOURCE_LIST", dsList);
			viewData = LookUpUtil.getCVManagerForMDS().getData(cvRequest);
		}
		else
			viewData = cvMgr.getData(cvRequest);

		// The ids of the fetched rows are recorded in the session from the table model.
		CVTableModelImpl model = (CVTableModelImpl) (Object) viewData.getModel();
		WorkOrderUtil.getInstance().setWOIDListinSession(model, request);
		return viewData;
	}

	/**
	 * Builds one extra criterion from dashboard state parameters and ANDs it onto the query. Later
	 * steps can replace earlier ones: the account values replace the time and overdue parts, and a
	 * crit_column with both week bounds replaces everything built before it. The criteriaName and
	 * group parts are ANDed instead. With no matching state, the query is returned unchanged.
	 */
	private SelectQuery getCriteriaForDashboard(ViewContext vistaCtx,SelectQuery sq) throws Exception{
		Criteria time_crit = null;
		String isOD =(String)vistaCtx.getStateParameter("isOD");;
		String column =(String)vistaCtx.getStateParameter("ODcolumn");
		String criteriaName = (String)vistaCtx.getStateParameter("criteriaName");
		String crit_column =(String)vistaCtx.getStateParameter("crit_column");
		String group_val = (String)vistaCtx.getStateParameter("group_val");
		String account = (String)vistaCtx.getStateParameter("account");
		logger.log(Level.INFO, "isOD isOD isOD isOD isOD :::::: "+isOD);
		String time_range =(String)vistaCtx.getStateParameter("time_range");
		logger.log(Level.INFO, "time_range :::::: "+time_range);
		if(time_range!= null){
			ArrayList dateRange = CustomReportUtil.getInstance().getFromToDate(time_range);	
			// getFromToDate yields from and to epoch values. Both bounds are strict, so rows at
			// exactly either instant are excluded.
			long fromdate  =(Long) dateRange.get(0);
			long todate = (Long)dateRange.get(1);
			time_crit=  new Criteria(Column.getColumn("wo", "CREATEDTIME"), fromdate,QueryConstants.GREATER_THAN);
			time_crit = time_crit.and(new Criteria(Column.getColumn("wo", "CREATEDTIME"),todate, QueryConstants.LESS_THAN));
		}

		if((isOD!=null) && column!=null){
			// Boolean.valueOf yields true only for "true", ignoring case; any other isOD text
			// filters on false.
			Criteria odCrit = new Criteria(Column.getColumn("wos", column),Boolean.valueOf(isOD),QueryConstants.LIKE);
			if(time_crit!=null){
				time_crit = odCrit.and(time_crit);
			}else{
				time_crit = odCrit;
			}

		}

		// noaccount selects rows with no account, and nogroup selects rows with no queue. Either
		// one discards any time or overdue criterion built so far.
		if(account!=null  && account.equals("noaccount")){
			time_crit = new Criteria(Column.getColumn("woacc", "ACCOUNTID"), null,QueryConstants.EQUAL);
		}else if(account!=null  && account.equals("nogroup")){
			time_crit = new Criteria(Column.getColumn("wo_queue", "QUEUEID"), null,QueryConstants.EQUAL);
		}

		if((criteriaName !=null)&&(criteriaName!=null)){
			Criteria pncCrit = null;
			// Each contract or product option left-joins the link table and tests its id against
			// null. LIKE selects rows without a link and NOT_LIKE selects rows with one. An
			// unrecognised name adds neither a join nor a criterion.
			if("Requests without contract".equals(criteriaName)){
				String[] woBaseColumn = {"WORKORDERID"};
				String[] woProDerivedColumn = {"WORKORDERID"};
				Join join_WOCtr = new Join("WorkOrder", "WorkOrder_Contract", woBaseColumn, woProDerivedColumn, "wo","WorkOrder_Contract",Join.LEFT_JOIN);
				sq.addJoin(join_WOCtr);

				sq.addSelectColumn(Column.getColumn("WorkOrder_Contract", "*"));
				pncCrit = new Criteria(Column.getColumn("WorkOrder_Contract","CONTRACTID"),null,QueryConstants.LIKE);
			}else if("Requests with contract".equals(criteriaName)){
				String[] woBaseColumn = {"WORKORDERID"};
				String[] woProDerivedColumn = {"WORKORDERID"};
				Join join_WOCtr = new Join("WorkOrder", "WorkOrder_Contract", woBaseColumn, woProDerivedColumn, "wo","WorkOrder_Contract",Join.LEFT_JOIN);
				sq.addJoin(join_WOCtr);

				sq.addSelectColumn(Column.getColumn("WorkOrder_Contract", "*"));
				pncCrit = new Criteria(Column.getColumn("WorkOrder_Contract","CONTRACTID"),null,QueryConstants.NOT_LIKE);
			} else if("Requests without product".equals(criteriaName)){
				sq.addJoin(new Join("WorkOrder", "WorkOrder_Product", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, "wo","WorkOrder_Product",Join.LEFT_JOIN));
				pncCrit = new Criteria(Column.getColumn("WorkOrder_Product","PRODUCT_ID"),null,QueryConstants.LIKE);
			} else if("Requests with product".equals(criteriaName)){
				sq.addJoin(new Join("WorkOrder", "WorkOrder_Product", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, "wo","WorkOrder_Product",Join.LEFT_JOIN));
				pncCrit = new Criteria(Column.getColumn("WorkOrder_Product","PRODUCT_ID"),null,QueryConstants.NOT_LIKE);
			}
			if(time_crit!=null && pncCrit!=null){
				time_crit = pncCrit.and(time_crit);
			}else if(pncCrit!=null){
				time_crit = pncCrit;
			}		

		}
		if((crit_column!=null) && (crit_column!=null)){
			String weekStartTime =(String)vistaCtx.getStateParameter("weekStartTime");
			String weekEndTime =(String)vistaCtx.getStateParameter("weekEndTime");
			if((weekStartTime!=null) && (weekStartTime!=null) && (weekEndTime!=null) && (weekEndTime!=null)){
				// Both week bounds are parsed as Long, which throws on non-numeric text, and are
				// applied as strict bounds on crit_column. DUEBYTIME also restricts the result to
				// overdue rows.
				time_crit = new Criteria(Column.getColumn("wo", crit_column), new Long(weekStartTime)  ,QueryConstants.GREATER_THAN);
				time_crit = time_crit.and(new Criteria(Column.getColumn("wo", crit_column), new Long(weekEndTime)  ,QueryConstants.LESS_THAN));
				if("DUEBYTIME".equals( crit_column)){
					time_crit = time_crit.and(new Criteria(Column.getColumn("wos", "ISOVERDUE"), Boolean.valueOf(true)  ,QueryConstants.LIKE));

				}
			}
		}
		Criteria sqCriteria = sq.getCriteria();
		if((group_val!=null) && !("0".equals(group_val)) ){
			// A group_val of 0 means no group filter, and -1 selects rows with no queue. Any other
			// value is parsed as the queue id.
			Long groupID = "-1".equals(group_val)?null: new Long(group_val);
			Criteria group_crit = new Criteria(Column.getColumn("wo_queue", "QUEUEID"), groupID,QueryConstants.EQUAL);
			if(time_crit!=null){
				time_crit = time_crit.and(group_crit);
			}else{
				time_crit = group_crit;
			}
		}
		if(time_crit!= null){
			if(sqCriteria != null) {
				// The dashboard criterion is ANDed with the query's existing criteria, or used
				// alone when there are none.
				sqCriteria = time_crit.and(sqCriteria);
			} else {
				sqCriteria = time_crit;
			}
			logger.log(Level.INFO, "Final Criteria for isOD "+sqCriteria);
			sq.setCriteria(sqCriteria);
		}
		return sq;
	}
}
