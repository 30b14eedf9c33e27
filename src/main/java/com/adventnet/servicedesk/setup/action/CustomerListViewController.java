/*
 * Builds and runs the query behind the customer/account list view. fetchAndCacheSelectQuery
 * gathers forwardedFrom, viewType, startsWith, fromModule and pop from the request or saved view
 * state, writes each back to state so later requests keep them, asks CustomersUtil for the query,
 * scopes it to the user's department, and puts the user's time format and zone on the request for
 * CustomerColumnTransformer's date cells. getViewData applies paging, sorting and criteria, caches
 * the query as CUSTOMER_COUNT_QUERY, substitutes an estimated total when the global Showcount
 * setting is "false", and fetches the data.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.util.LookUpUtil;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.customview.service.SQTemplateValuesServiceConfiguration;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.customer.util.CustomersUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class CustomerListViewController extends TableRetrieverAction {
	
	 private static Logger logger=Logger.getLogger(CustomerListViewController.class.getName());
	
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception
    {
		logger.log(Level.INFO,"Fetching select query for customer called.");
		Criteria c = null;
		HttpServletRequest request = viewCtx.getRequest();
		Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
		Long userID  = (Long)request.getSession().getAttribute("userID");
        String searchColumn = (String) viewCtx.getStateParameter("SEARCH_COLUMN");
        boolean search = false;
        
        // A request attribute wins over saved state; the value found is saved back so paging
        // through the list keeps the same filter.
        String forwardedFrom = (String) viewCtx.getRequest().getAttribute("forwardedFrom");
		if(forwardedFrom == null){
			forwardedFrom = (String) viewCtx.getStateParameter("forwardedFrom");
		}
		if(forwardedFrom != null)
		{
			viewCtx.setStateParameter("forwardedFrom", forwardedFrom);
			// The forwardedFrom criteria are ANDed with a startsWith filter if one is also
			// present below.
			c = CustomersUtil.getInstance().getSearchCriteria(forwardedFrom, departmentID);
			search = true;
		}
		logger.log(Level.INFO,"forwarded from : {0}", forwardedFrom);
			
		String dataFor = null;		
		// viewType is looked up in request attributes, then request parameters, then saved state,
		// and defaults to Active_Accounts, so it is never null when passed to getSelectQuery.
		dataFor = (String) viewCtx.getRequest().getAttribute("viewType");
		logger.log(Level.INFO,"DataFor as attrib : {0}", dataFor);
		if(dataFor == null){
			dataFor = viewCtx.getRequest().getParameter("viewType");
			logger.log(Level.INFO,"DataFor as param : {0}", dataFor);
			if(dataFor == null)
			{
				dataFor = (String)viewCtx.getStateParameter("viewType");
			}
			
			logger.log(Level.INFO,"DataFor as state : {0}", dataFor);
			if(dataFor == null)
			{
				dataFor = "Active_Accounts";
			}
		}
		viewCtx.setStateParameter("viewType", dataFor);
		String contextSearch = (String) viewCtx.getRequest().getAttribute("startsWith");
		if(contextSearch == null){
			contextSearch = (String)viewCtx.getStateParameter("startsWith");
		}
		if(contextSearch != null){
			viewCtx.setStateParameter("startsWith", contextSearch);
			Criteria startCriteria = getStartSearchCriteria(contextSearch);
			// A startsWith filter alone becomes the criteria; together with a forwardedFrom filter
			// the two are ANDed.
			c = (c != null) ? c.and(startCriteria) : startCriteria;
			search = true;
		}
		logger.log(Level.INFO,"startsWith from : {0}", contextSearch);
		// The "search" attribute is set only for a SEARCH_COLUMN state value or a startsWith
		// filter, not for forwardedFrom alone.
		if((searchColumn != null) || (contextSearch != null))
		{
			request.setAttribute("search", "searched");
		}
		
		String fromModule = (String) viewCtx.getRequest().getAttribute("fromModule");
		if(fromModule == null){
			fromModule = (String)viewCtx.getStateParameter("fromModule");
		}
		if(fromModule != null){
			viewCtx.setStateParameter("fromModule", fromModule);
		}
		// Unlike the other values, pop is read from request parameters rather than attributes.
		String popup = viewCtx.getRequest().getParameter("pop");
        if(popup == null){
            popup = (String) viewCtx.getStateParameter("pop");
        }
        if(popup != null){
        	viewCtx.setStateParameter("pop", popup);
        }
        logger.log(Level.INFO,"Pop up {0}",popup);
		
		logger.log(Level.INFO,"From module : {0}, select query criteria {1}", new Object[]{fromModule, c});
        
		SelectQuery sq = CustomersUtil.getInstance().getSelectQuery(dataFor,c, fromModule, departmentID);
		// The department condition is ANDed onto whatever criteria the query already has, so every
		// result set is restricted to the user's department.
		Criteria crit = new Criteria(Column.getColumn("dep_acc", "DEPARTMENTID"), departmentID,QueryConstants.EQUAL);
		Criteria existingCriteria = sq.getCriteria();
        if(existingCriteria != null)
        {
        	existingCriteria=existingCriteria.and(crit);
        }
        else
        {
        	existingCriteria=crit;
        }
        
        sq.setCriteria(existingCriteria);
		// These attributes are read by CustomerColumnTransformer when formatting UDF date cells.
		String timeformat = ServiceDeskUtil.getInstance().getTimeFormatForUser(userID);
        String timeZoneCode = ServiceDeskUtil.getInstance().getUserTimeZone(userID);
        request.setAttribute("timeZoneCode", timeZoneCode);
        request.setAttribute("timeformat", timeformat);
        return sq;
	} 
	
	/**
	 * Runs the query for one page; range, sort and criteria are applied before the query is
	 * wrapped and cached, so the query stored as CUSTOMER_COUNT_QUERY already carries them.
	 */
	public ViewData getViewData(SelectQuery query, ViewContext viewCtx, HashMap criteriaMap) throws Exception {
	
		logger.log(Level.INFO,"Inside workorderlistview controller, getViewData ");
		 ViewData viewData = null;
		
		setRange(query, viewCtx);
		setSortColumn(query, viewCtx);
		setCriteria(query, viewCtx);
		CustomViewRequest cvRequest = new CustomViewRequest(query);
		
		
//		when the count is not shown, set the total to just past the current page
		
		HttpServletRequest request = viewCtx.getRequest();
		String showCount=ServiceDeskUtil.getInstance().getGlobalConfigValue("ListView","Showcount");	
		ServiceDeskUtil.getInstance().setToLocalCache("CUSTOMER_COUNT_QUERY",query,request);
		
		if("false".equals(showCount)){
			String fromIndexStr = (String)viewCtx.getStateParameter("_FI");
			String pageLengthStr= (String)viewCtx.getStateParameter("_PL");
			String pageNumberStr= (String)viewCtx.getStateParameter("_PN");
			int totalCount = 0;
			// With state values the total is the end of the current page, e.g. _FI 26 and _PL 25
			// give 51; without them the configured page length plus one is used, e.g. 25 gives 26,
			// with 26 also used when no page length is set, and a failure there leaves TOTAL
			// unset.
			if(fromIndexStr != null && pageLengthStr != null){
			int fromIndex = Integer.parseInt(fromIndexStr);
			int pageLength = Integer.parseInt(pageLengthStr);
			totalCount = fromIndex + pageLength;
			cvRequest.set("TOTAL",new Long(totalCount));	
			}
			else{
				try{
					Row tableRow=viewCtx.getModel().getViewConfiguration().getFirstRow("ACTableViewConfig");
					Integer pageLength = (Integer)tableRow.get("PAGELENGTH");
					if(pageLength != null)
					{
						totalCount = pageLength + 1;
						cvRequest.set("TOTAL",new Long(totalCount));
					}
					else
					{
						cvRequest.set("TOTAL",new Long(26));
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
			request.setAttribute("showCount", "false");
		}
		request.setAttribute("fromMode", "customer");
		logger.log(Level.INFO,"Inside workorderlistview controller, succesfully set total as -1 ");
		
		// Template values in criteriaMap reach the view service through their own configuration; a
		// null map adds none.
		if(criteriaMap != null) {
			SQTemplateValuesServiceConfiguration serConfig = new SQTemplateValuesServiceConfiguration(criteriaMap);
		cvRequest.putServiceConfiguration(serConfig);
		}
		
		// A data source name in the table view configuration routes the request through the
		// multi-data-source manager; otherwise the inherited cvMgr serves it.
		String dsname = (String) viewCtx.getModel().getViewConfiguration().getFirstValue("ACTableViewConfig", 11);
        if(dsname != null){
            ArrayList dsList = new ArrayList();
            dsList.add(dsname);
            cvRequest.set("DATASOURCE_LIST", dsList);
            viewData = LookUpUtil.getCVManagerForMDS().getData(cvRequest);
            return viewData;
            }
		
		viewData = cvMgr.getData(cvRequest);
		return viewData;
	}
	
	/**
	 * Appends "*" to make a prefix match on org.NAME, e.g. "Ab" becomes the LIKE pattern "Ab*".
	 */
	private Criteria getStartSearchCriteria(String startsWith) throws Exception{
        String keyword = startsWith + "*";
        Criteria nameCriteria= new Criteria(Column.getColumn("org","NAME"),keyword,QueryConstants.LIKE,false);
        return nameCriteria;
    }
	
	/**
	 * The view title is the product name, independent of the view state.
	 */
	public String getTitle(ViewContext vc){
		return SDDataManager.getInstance().getProductName();
	}

}
