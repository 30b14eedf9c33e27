/*
 * Builds the select query for a table of one customer organization's requests, identified by
 * accID. accID, viewType and depIDs are each resolved from the request parameter, then from saved
 * view state. They are stored back into state so later requests without them keep the same
 * account, view and departments. The organization name and department id become request
 * attributes. A filter map with CUSTOMERID, selected departments, roles and, for the overdue view,
 * the current time goes to SelectQueryUtil with the view name.
 */
package com.calvodex.supportcenter.customer.action;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class CustomersRequestsListViewController extends TableRetrieverAction 
{
	private static Logger logger = Logger.getLogger(CustomersRequestsListViewController.class.getName());
	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx)throws Exception 
	{
		HttpServletRequest request = viewCtx.getRequest();
		// If accID is missing from both the request and state, new Long(null) throws
		// NumberFormatException outside the try block, and the exception leaves this method.
		String accountID = request.getParameter("accID");
		if(accountID == null) {
			accountID = (String)viewCtx.getStateParameter("accID");
		}
		
		request.setAttribute("accID", accountID);
		viewCtx.setStateParameter("accID", accountID);
		
		Criteria criteria = new Criteria(new Column("AaaOrganization","ORG_ID"),new Long(accountID),QueryConstants.EQUAL);
		
		// Reads the AaaOrganization row by ORG_ID, only to publish its NAME as acc_Name.
		DataObject beforeDO = ResourcesUtil.getInstance().getPersistenceRemote().get("AaaOrganization", criteria);
		
		String acc_Name = (String)beforeDO.getFirstValue("AaaOrganization", "NAME");		
		request.setAttribute("acc_Name", acc_Name);
		
		HashMap ht = new HashMap();
		
		ht.put("CUSTOMERID",new Long(accountID));
		
		String select = request.getParameter("viewType");

		// The overdue view compares due dates against the current time
		if(select != null && select.equals("Overdue_ACCOUNT")){
			// Epoch milliseconds taken when the query is built, so every rebuild gets a new value.
			long timeMillis = new Date().getTime();
			ht.put("TIMEFACTOR", new Long(timeMillis));
		}

		// When viewType comes from saved state, the overdue case stamps TIMEFACTOR the same way.
		// With neither source set, the view defaults to Open_ACCOUNT, which carries no TIMEFACTOR.
		if(select == null){
			
			select = (String)viewCtx.getStateParameter("viewType");
			
			if(select != null && select.equals("Overdue_ACCOUNT")){
				long timeMillis = new Date().getTime();
				ht.put("TIMEFACTOR", new Long(timeMillis));
			}
			else if(select == null) {
				select = "Open_ACCOUNT";
			}
		}

		request.setAttribute("viewType", select);
		viewCtx.setStateParameter("viewType", select);
		
		// The spelling All_Account is saved to state and request before this point. Only the name
		// passed to SelectQueryUtil becomes ALL_ACCOUNT.
		if(select.equals("All_Account")){
			select = "ALL_ACCOUNT";
		}
		
		try{
			Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
			request.setAttribute("departmentID", departmentID);
			String depIDs = request.getParameter("depIDs");
			// A blank depIDs counts as missing at both levels. Example: with no parameter or state
			// and department 5, depIDs becomes "5".
			if(depIDs == null || depIDs.trim().length() == 0){
				depIDs = (String) viewCtx.getStateParameter("depIDs");
				if(depIDs == null || depIDs.trim().length() == 0){
					depIDs = departmentID.toString();
				}
			}
			viewCtx.setStateParameter("depIDs", depIDs);
			
			Vector associatedDeptsVector = ServiceDeskUtil.getInstance().setSelectedDeptsInSession(request, depIDs);
			ht.put("SelectedDeptVector", associatedDeptsVector);
			
			Hashtable allBURoles = ServiceDeskUtil.getInstance().getALLBURolesFromSession(request);
			ht.put("allBURoles", allBURoles);
			
			SelectQuery sq = SelectQueryUtil.getInstance().getSelectQuery(select,  ht,departmentID);
			
			return sq;
			
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception while get dataModel:",e);
			return null;
		}
	}
	
	public String getTitle(ViewContext vc){
        return SDDataManager.getInstance().getProductName();
	}
}
