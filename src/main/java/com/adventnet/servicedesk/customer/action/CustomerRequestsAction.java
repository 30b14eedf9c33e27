/*
 * Struts action that lists one customer account's requests. It takes the account id from the "id"
 * parameter or else from the form, and looks up the account's name. It fills request attributes
 * for the view menu and title, then builds a select query for the chosen view, using the selected
 * departments and all business-unit roles. The results are loaded into a table model, limited to
 * the requested row range, before forwarding to "viewPage".
 */
package com.adventnet.servicedesk.customer.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.customer.form.CustomerRequestsForm;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.supportcenter.apiv2.util.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class CustomerRequestsAction extends Action{
private Logger logger=Logger.getLogger(CustomerRequestsAction.class.getName());	
public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		 	// The form supplies the account id only when the "id" parameter is absent, and it
		 	// always supplies the chosen view type.
		 	CustomerRequestsForm  lrf = (CustomerRequestsForm) form;
		 	SDResourceBundle bnd=new SDResourceBundle(request);
			String acc_id=request.getParameter("id");
		
		if (acc_id==null)
			acc_id=lrf.getAccId();
		request.setAttribute("AccId",acc_id);
		
		try
		{  
			Criteria criteria = new Criteria(new Column("AaaOrganization","ORG_ID"),new Long(acc_id),QueryConstants.EQUAL);
			DataObject beforeDO= ResourcesUtil.getInstance().getPersistenceRemote().get("AaaOrganization",criteria);
			String Acc_name= (String) beforeDO.getFirstValue("AaaOrganization","NAME");
			request.setAttribute("Acc_Name",Acc_name);
		} 
		catch(Exception e)
		{
			// On failure the name is only logged and Acc_Name stays unset, so the page still
			// renders without it.
			logger.log(Level.INFO,"Exception while getting Account Name{0}:",e);
		}

		// A TreeMap sorts keys by string order, so the menu lists All_Account, Close_ACCOUNT,
		// Completed_ACCOUNT, Onhold_ACCOUNT, Open_ACCOUNT, Overdue_ACCOUNT, Pending_ACCOUNT.
		TreeMap viewList=new TreeMap();
		TreeMap viewList1 = new TreeMap();
		viewList.put("Open_ACCOUNT",bnd.getString("sdp.requests.viewrequest.openrequests"));
		viewList.put("Onhold_ACCOUNT",bnd.getString("sdp.requests.viewrequest.requestsonhold"));
		viewList.put("Pending_ACCOUNT",bnd.getString("sdp.requests.viewrequest.allpendingrequests"));
		viewList.put("Close_ACCOUNT",bnd.getString("sdp.requests.viewrequest.closedrequests"));
		viewList.put("All_Account",bnd.getString("sdp.requests.viewrequest.allrequests"));
		viewList.put("Overdue_ACCOUNT",bnd.getString("sdp.requests.viewrequest.overduerequests"));
		viewList.put("Completed_ACCOUNT", bnd.getString("sdp.requests.viewrequest.allcompletedrequests"));
		
		viewList1.put("Open_ACCOUNT",bnd.getString("sdp.requests.viewrequest.openrequests"));
		viewList1.put("Onhold_ACCOUNT",bnd.getString("sdp.requests.viewrequest.requestsonhold"));
		viewList1.put("Pending_ACCOUNT",bnd.getString("sdp.requests.viewrequest.allpendingrequests"));
		viewList1.put("Close_ACCOUNT",bnd.getString("sdp.requests.viewrequest.closedrequests"));
		viewList1.put("All_Account",bnd.getString("sdp.requests.viewrequest.allrequests"));
		viewList1.put("Overdue_ACCOUNT",bnd.getString("sdp.requests.viewrequest.overduerequests"));
		viewList1.put("Completed_ACCOUNT", bnd.getString("sdp.requests.viewrequest.allcompletedrequests"));
		
			request.setAttribute("ViewList", viewList);
		
		
		// Parameters handed to the query builder; the overdue view adds TIMEFACTOR, and the try
		// block adds the department vector and role table.
		HashMap ht = new HashMap();
		ht.put("AccountView","AccountView");
		ht.put("CUSTOMERID",new Long(acc_id));
	
		CVTableModelImpl model = null;
		String select = lrf.getViewType();
		
		if((select!=null) && (select.equals("Overdue_ACCOUNT"))){
			// The current time in milliseconds is passed so the overdue view can be compared
			// against now.
			long timeMillis = (new Date()).getTime();
			ht.put("TIMEFACTOR",new Long(timeMillis));
		}
		if(select==null)
			select="Open_ACCOUNT";

		// The title is looked up before All_Account is renamed, because viewList1 is keyed by
		// "All_Account"; an unknown view type gives a null title.
		request.setAttribute("ViewTitle",viewList1.get(select));
		if(select.equals("All_Account"))
		{
			// The query builder is asked for "ALL_ACCOUNT", not the menu key "All_Account".
			select = "ALL_ACCOUNT";
		}
	
		
		logger.log(Level.FINE,"Hash map is :{0}",ht);
		logger.log(Level.FINE,"Select option is:{0}",select);
		
		
		try
		{	// Select Query generated for AccountView
			Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
			// With no depIDs parameter, the user's own department id becomes the selection.
			String depIDs = request.getParameter("depIDs");
			if(depIDs == null) {
				depIDs = departmentID.toString();
			}
			Vector associatedDeptsVector = ServiceDeskUtil.getInstance().setSelectedDeptsInSession(request, depIDs);
			ht.put("SelectedDeptVector",associatedDeptsVector);
			Hashtable allBURoles = ServiceDeskUtil.getInstance().getALLBURolesFromSession(request);
			ht.put("allBURoles", allBURoles);
			SelectQuery sq = SelectQueryUtil.getInstance().getSelectQuery(select,ht,departmentID);
			
			model = ((CVTableModelImpl)SelectQueryUtil.getInstance().getTableModel(sq));
		}
		catch(Exception e)
		{
			// On failure model stays null, so Model is set to null and the range step below is
			// skipped.
			logger.log(Level.SEVERE,"Exception while get dataModel:",e);
		}
		request.setAttribute("Model",model);
		
		// A range set earlier as request attributes wins; only when FROM_INDEX is absent are both
		// bounds read from the parameters, so the two always come from the same source.
		String fromIndex = (String)request.getAttribute("FROM_INDEX");
		String toIndex = (String)request.getAttribute("TO_INDEX");
		if(fromIndex == null)
		{
			fromIndex = request.getParameter("fromIndex");
			toIndex = request.getParameter("toIndex");
		}
		if(model != null)
		{
			if(fromIndex != null)
				model.showRange(new Long(fromIndex), new Long(toIndex));
			else
				model.showRange(model.getStartIndex(), model.getEndIndex());
		}
		
		ArrayList list = new ArrayList();	
		// The values 10 and 25 are exposed to the page as optionsList.
		list.add(new Integer(10));
		list.add(new Integer(25));
		request.setAttribute("optionsList",list);

		return mapping.findForward("viewPage");
	
	}
}
