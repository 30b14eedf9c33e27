/*
 * Builds the select query for a table of one user's requests, identified by reqID. Each of reqID,
 * viewType and depIDs is taken from the request parameter first and from the view's state
 * parameters second. It is then written back to state, so later table requests without the
 * parameter keep the same user, view and departments. The user's first name and the department id
 * are published as request attributes. A filter map is handed to SelectQueryUtil together with the
 * chosen view name.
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

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ContactsRequestsListViewController extends TableRetrieverAction 
{
	private static Logger logger = Logger.getLogger(ContactsRequestsListViewController.class.getName());

	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx)throws Exception 
	{
		HttpServletRequest request = viewCtx.getRequest();
		// Saved state is used only when the parameter is absent. If both are null, new Long(null)
		// throws NumberFormatException before the try block, so the exception propagates out of
		// this method.
		String reqester_id = request.getParameter("reqID");
		if(reqester_id == null) {
			reqester_id = (String)viewCtx.getStateParameter("reqID");
		}
		
		request.setAttribute("reqID", reqester_id);
		viewCtx.setStateParameter("reqID", reqester_id);
		
		Criteria criteria = new Criteria(new Column("AaaUser","USER_ID"),new Long(reqester_id),QueryConstants.EQUAL);
		
		// Reads the AaaUser row whose USER_ID matches, only to get FIRST_NAME for the reqName
		// attribute.
		DataObject beforeDO = ResourcesUtil.getInstance().getPersistenceRemote().get("AaaUser", criteria);

		String rName = (String)beforeDO.getFirstValue("AaaUser", "FIRST_NAME");		
		request.setAttribute("reqName", rName);
		
		
		HashMap ht = new HashMap();
		
		ht.put("USER_ID",new Long(reqester_id));
		
		// viewType is resolved in this order: request parameter, saved state, then
		// AllBU_Open_User. For example, a first visit with neither set lists AllBU_Open_User.
		String select = request.getParameter("viewType");
		if(select == null) {
			select = (String)viewCtx.getStateParameter("viewType");
			if(select==null) {
				select = "AllBU_Open_User";
			}
		}
		request.setAttribute("viewType", select);
		viewCtx.setStateParameter("viewType", select);
		
		
		try{
			
			Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
			request.setAttribute("departmentID", departmentID);
			// A blank or whitespace-only depIDs counts as missing at both levels. With no usable
			// parameter or state, the current department id, say 3, becomes the string "3".
			String depIDs = request.getParameter("depIDs");
			if(depIDs == null || depIDs.trim().length() == 0){
				depIDs = (String) viewCtx.getStateParameter("depIDs");
				if(depIDs == null || depIDs.trim().length() == 0){
					depIDs = departmentID.toString();
				}
			}
			viewCtx.setStateParameter("depIDs", depIDs);
			
			ht.put("calledFrom","ContactsRequestsListAction");
			// The vector returned for the resolved depIDs is handed to the query builder under
			// SelectedDeptVector.
			Vector associatedDeptsVector = ServiceDeskUtil.getInstance().setSelectedDeptsInSession(request, depIDs);
			ht.put("SelectedDeptVector", associatedDeptsVector);
			
			Hashtable allBURoles = ServiceDeskUtil.getInstance().getALLBURolesFromSession(request);
			ht.put("allBURoles", allBURoles);
			
			SelectQuery sq = SelectQueryUtil.getInstance().getSelectQuery(select,  ht,departmentID);
			
			return sq;
			
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception while get dataModel",e);
			return null;
		}
	}
	
	public String getTitle(ViewContext vc){
        return SDDataManager.getInstance().getProductName();
	}
}
