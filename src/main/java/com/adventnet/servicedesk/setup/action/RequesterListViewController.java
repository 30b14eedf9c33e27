/*
 * Builds and runs the requester list query for a table view. fetchAndCacheSelectQuery gathers
 * filters from request attributes, request parameters and view state, writes most of them back
 * into view state so later page loads reuse them, combines contact/account and first-name prefix
 * criteria, and picks a list mode from the user's roles before asking UserAdminUtil for the query.
 * getViewData then applies range, sort and criteria, caches the query and fetches rows through
 * either a data-source manager or the inherited cvMgr. setSortColumn, when a global setting
 * enables it, replaces the query's sorting with a single column.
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
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class RequesterListViewController extends TableRetrieverAction  {
	private static Logger logger = Logger.getLogger(RequesterListViewController.class.getName());
	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		logger.log(Level.INFO, "Fetching select query for requester called.");
		Criteria c = null;
		boolean search = false;
		// For forwardedFrom, accountName, startsWith and fromModule, a request attribute takes
		// precedence and view state is the fallback.
		String forwardedFrom = (String) viewCtx.getRequest().getAttribute("forwardedFrom");
		HttpServletRequest request = viewCtx.getRequest();
		Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
		Long userID =  (Long)request.getSession().getAttribute("userID");
		String str = (String) viewCtx.getStateParameter("SEARCH_COLUMN");
		String accountName = (String)viewCtx.getRequest().getAttribute("accountName");
		if(accountName == null)
		{
		    accountName = (String)viewCtx.getStateParameter("accountName");
			
		}
		// Only a non-blank account name is saved to state, but any non-null value, even blank,
		// still triggers the criteria at the check below.
		if(accountName !=null && !accountName.trim().equals(""))
		{
		    viewCtx.setStateParameter("accountName", accountName);
		}
		if(forwardedFrom == null)
		{
			forwardedFrom = (String) viewCtx.getStateParameter("forwardedFrom");
			
		}
		if(forwardedFrom != null || accountName != null)
		{
			// The criteria helper takes an array of departments; here it holds just the current
			// department.
			Long departments[] = new Long[1]; 
			departments[0] = departmentID;
			c = UserAdminUtil.getInstance().getContactSearchCriteria(forwardedFrom, departments, accountName);
			search = true;
		}
		String dataFor = null;
		dataFor = (String) viewCtx.getRequest().getAttribute("viewType");
		logger.log(Level.INFO, "DataFor as attrib : {0}", dataFor);
		// The view type is resolved in the order request attribute, request parameter, view state,
		// and finally the "All_Contacts" default.
		if(dataFor == null)
		{
			dataFor = viewCtx.getRequest().getParameter("viewType");
			logger.log(Level.INFO, "DataFor as param : {0}", dataFor);
			if(dataFor == null)
			{
				dataFor = (String) viewCtx.getStateParameter("viewType");
			}
			logger.log(Level.INFO, "DataFor as state : {0}", dataFor);
			if(dataFor == null)
			{
				dataFor = "All_Contacts";
			}
		}
		// The view type is always written back to state, so paging and sorting keep the chosen
		// list.
		viewCtx.setStateParameter("viewType", dataFor);
		logger.log(Level.INFO, "forwarded from : {0}", forwardedFrom);
		String contextSearch = (String) viewCtx.getRequest().getAttribute("startsWith");	
 		if(contextSearch == null)
 		{
 			contextSearch = (String) viewCtx.getStateParameter("startsWith");
 		}
 		if(contextSearch != null)
 		{
 		    contextSearch = contextSearch.trim();
 			viewCtx.setStateParameter("startsWith", contextSearch);
			// A "startsWith" value is ANDed with any contact or account criteria built above.
			Criteria startCriteria = getStartSearchCriteria(contextSearch);
			c = (c != null) ? c.and(startCriteria) : startCriteria;
			search = true;
		}
		logger.log(Level.INFO, "startsWith from : {0}", contextSearch);
		Criteria contCrit = null;
		// SEARCH_COLUMN is read only to flag the page as searched; it adds no criteria itself.
		if( str != null || contextSearch != null)
		{
			request.setAttribute("search", "searched");
		}
		String fromModule = (String) viewCtx.getRequest().getAttribute("fromModule");
		if(fromModule == null)
		{
			fromModule = (String) viewCtx.getStateParameter("fromModule");
		}
		if(fromModule != null)
		{
			viewCtx.setStateParameter("fromModule", fromModule);
		}
		// Unlike the other values, "pop" comes from a request parameter rather than an attribute.
		String popup = viewCtx.getRequest().getParameter("pop");
		if(popup == null)
		{
		    popup = (String) viewCtx.getStateParameter("pop");
		}
		if(popup != null){
		    viewCtx.setStateParameter("pop", popup);
		}
		logger.log(Level.INFO, "Pop up {0}", popup);
		// Users whose roles or sub-roles in this department include SCPSalesRep get
		// "accMgrlistview"; everyone else gets "listview".
		String mode = "listview";
		Long acManagerId=ServiceDeskUtil.getInstance().getUserId();
		Vector userRoleVec=ServiceDeskUtil.getInstance().getUserRolesAndSubRoles(acManagerId,departmentID);
		if(userRoleVec.contains("SCPSalesRep")){
		    mode = "accMgrlistview";
		}
		logger.log(Level.INFO, "From module : {0}, select query criteria {1}",new Object[]{fromModule,c});
		SelectQuery sq = UserAdminUtil.getInstance().getSelectQuery(dataFor, fromModule, c, departmentID,mode);
		// to get the value of timeformat - STARTS
		String timeformat = ServiceDeskUtil.getTimeFormatForUser(userID);
		String timeZoneCode = ServiceDeskUtil.getUserTimeZone(userID);
		// to get the value of timeformat - ENDS
		request.setAttribute("timeZoneCode",timeZoneCode);
		request.setAttribute("timeformat",timeformat);
		return sq;
	}
	public ViewData getViewData(SelectQuery query, ViewContext viewCtx, HashMap criteriaMap) throws Exception {
		logger.log(Level.INFO, "Inside Requester List View controller, getViewData ");
		ViewData viewData = null;
		// Range, sort and criteria go onto the query before it is wrapped and cached, so both the
		// request and the cached query carry them.
		setRange(query, viewCtx);
		setSortColumn(query, viewCtx);
		setCriteria(query, viewCtx);
		CustomViewRequest cvRequest = new CustomViewRequest(query);
		HttpServletRequest request = viewCtx.getRequest();
		String showCount = ServiceDeskUtil.getInstance().getGlobalConfigValue("ListView", "Showcount");
		
		ServiceDeskUtil.getInstance().setToLocalCache("REQUESTER_COUNT_QUERY", query, request);
		// Without counting, report a total just past the current page so paging stays possible
		if("false".equals(showCount)){
		 String fromIndexStr = (String) viewCtx.getStateParameter("_FI");
		 String pageLengthStr = (String) viewCtx.getStateParameter("_PL");
		 String pageNumberStr = (String) viewCtx.getStateParameter("_PN");
		 int totalCount = 0;
		 // With state _FI=21 and _PL=10, TOTAL becomes 31, which keeps a next-page link available
		 // without running a count.
		 if((fromIndexStr != null) && (pageLengthStr != null)){
			// A non-numeric _FI or _PL makes parseInt throw, and the exception leaves this method.
			int fromIndex = Integer.parseInt(fromIndexStr);
			int pageLength = Integer.parseInt(pageLengthStr);
			totalCount = (fromIndex + pageLength);	
			cvRequest.set("TOTAL" , new Long(totalCount));
		}else{
			try{
				// Without paging state, the configured PAGELENGTH plus one is used, e.g. 25 gives
				// 26; with no page length TOTAL is 11. If reading the configuration throws, TOTAL
				// stays unset.
				Row tableRow = viewCtx.getModel().getViewConfiguration().getFirstRow("ACTableViewConfig");
				 Integer pageLength = (Integer) tableRow.get("PAGELENGTH");
				if(pageLength != null){
					totalCount = pageLength+1;
					cvRequest.set("TOTAL" ,  new Long(totalCount));
				}else{
					cvRequest.set("TOTAL",  11L);
				}
				
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}	
		  request.setAttribute("showCount", "false");
		}
		request.setAttribute("fromMode", "requester");
        logger.log(Level.INFO, "Inside workorderlistview controller, succesfully set total as -1 ");
        // Template values from criteriaMap reach the query through a service configuration on the
        // request.
        if(criteriaMap != null){
                        SQTemplateValuesServiceConfiguration serConfig = new SQTemplateValuesServiceConfiguration(criteriaMap);
                        cvRequest.putServiceConfiguration(serConfig);
        }
        
		// When the first ACTableViewConfig row holds a value at index 11, it is sent as a
		// one-element DATASOURCE_LIST to the MDS manager; otherwise the inherited cvMgr serves the
		// request.
		String dsname = (String)viewCtx.getModel().getViewConfiguration().getFirstValue("ACTableViewConfig", 11);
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
	 * Appends "*" to the typed text for a LIKE match on aaauser.FIRST_NAME, so "jo" becomes the
	 * pattern "jo*".
	 */
	private Criteria getStartSearchCriteria(String startsWith) throws Exception {
		
		String keyword = startsWith + "*";
		Criteria c1 = new Criteria(Column.getColumn("aaauser", "FIRST_NAME"), keyword, QueryConstants.LIKE, false);
		return c1;
	}
	
	/**
	 * The view title is the product name, not a requester-specific label.
	 */
	public String getTitle(ViewContext vc)
	{                        
	    return SDDataManager.getInstance().getProductName();
	}
	@Override
	public void setSortColumn(SelectQuery query, ViewContext viewCtx)
	{
		try
		{
			// Sorting is changed only when the global ContactListView/SortByName value is exactly
			// "true"; otherwise the query keeps its existing sort columns.
			String isSortTrue = ServiceDeskUtil.getInstance().getGlobalConfigValue("ContactListView", "SortByName");
			if(isSortTrue != null && "true".equals(isSortTrue))
			{
				String columnName = (String)viewCtx.getStateParameter("_SB");
				String sortOrder = (String)viewCtx.getStateParameter("_SO");
					
				// With no _SB in state, the configured SORTCOLUMN and SORTORDER are used, and any
				// order other than "DESC" becomes ascending.
				if( columnName == null )
				{
					try
					{
						Row tableRow = viewCtx.getModel().getViewConfiguration().getFirstRow("ACTableViewConfig");
						columnName = (String) tableRow.get("SORTCOLUMN");
						sortOrder = (String) tableRow.get("SORTORDER");
							
						if( "DESC".equals(sortOrder) )
						{
							sortOrder = "D";
						}
						else
						{
							sortOrder = "A";
						}
						
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
					
				// A sort column with no _SO in state defaults to ascending.
				if(sortOrder == null)
				{
					sortOrder = "A";
				}
					
				if(columnName != null && sortOrder != null)
				{
					boolean isAscending = true;
					if(sortOrder.equals("D"))
					{
						isAscending = false;
					}
					
					List sortColumns = query.getSortColumns();
					int size = sortColumns.size();
					// Sort columns are removed from the last index down, so each removal leaves
					// the lower indices unchanged.
					for (int i=(size - 1); i > -1; i-- )
					{
						query.removeSortColumn(i);
					}
					
					List selectColumns = query.getSelectColumns();
					size = selectColumns.size();
					
					// A select column matches by its alias, or by its column name when it has no
					// alias; the first match becomes the only sort column. If nothing matches, the
					// query is left with no sort columns.
					for( int i=0; i<size; i++ ) 
					{
						Column column = (Column) selectColumns.get(i);
						String columnAlias = column.getColumnAlias();
						if (columnAlias == null) 
						{
							columnAlias = column.getColumnName();
						}
						
						if(columnAlias.equals(columnName) ) 
						{
							// The sort column is rebuilt from the table alias and column name,
							// without the select alias.
							Column newColumn = new Column(column.getTableAlias(), column.getColumnName()); 
							SortColumn sortColumn = new SortColumn(newColumn, isAscending);
							query.addSortColumn(sortColumn);
							return;
						}
					}
				}
			}
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
	}
	
}
