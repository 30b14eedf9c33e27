/*
 * Handles a drill-down click by choosing a list view context from the user's department and the
 * request parameters, storing the clicked search column and value in that context's state, and
 * forwarding to the matching list page. Later checks override earlier ones, so a viewName
 * containing "AllBU" wins over any fromModule choice. Any exception is logged, and the forward
 * still goes to whichever page was chosen before the failure.
 */
package com.adventnet.servicedesk.workorder.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class RequestsDrillDownAction extends Action {

	Logger logger =Logger.getLogger(AddNotesAction.class.getName());

	public ActionForward execute(ActionMapping actionMapping, ActionForm actionForm,

			HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException{

		// Default target, used when neither fromModule nor viewName selects another list.
		String actionFwd = "/WOListView.do";
		
		try {

			Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
			// View contexts are keyed per department, so department 5 gives the name
			// "RequestsView_5".
			ViewContext vc = ViewContext.getViewContext("RequestsView_"+departmentID, "RequestsView_"+departmentID, request);
			
			String fromModule = request.getParameter("fromModule");
			
			if(fromModule != null && "dashboard_account".equals(fromModule)){
				vc = ViewContext.getViewContext("CustomerView_"+departmentID, "CustomerView_"+departmentID, request);
				actionFwd = "/CustomerListView.do";
			}
			if(fromModule != null && "contract".equals(fromModule)){
				vc = ViewContext.getViewContext("ContractListView_"+departmentID, "ContractListView_"+departmentID, request);
				actionFwd = "/ServiceContractView.do";
			}
			
			String viewName = request.getParameter("viewName");
			// Checked after fromModule, so "AllBU" anywhere in viewName overrides a
			// dashboard_account or contract choice; this view name has no department suffix.
			if( viewName != null && viewName.indexOf("AllBU") >= 0 ){
					vc = ViewContext.getViewContext("AllBURequestsView", "AllBURequestsView", request);
					actionFwd = "/AllBUWOListView.do";
			}
			
			System.out.println("columnNames in RequestsDrillDownAction "+request.getParameter("columnNames"));
			System.out.println("columnValues in RequestsDrillDownAction "+request.getParameter("columnValues"));
			
			vc.setStateParameter("SEARCH_COLUMN", request.getParameter("columnNames") );
			// The search value is taken from the raw query string and URL-decoded once as UTF-8,
			// so "columnValues=High%20Priority" stores "High Priority"; if several columnValues
			// pairs appear, the last one wins.
			String[] params = request.getQueryString().split("&");
			for (int i = 0; i < params.length; i++) {
				if(params[i].startsWith("columnValues=")){
					
					vc.setStateParameter("SEARCH_VALUE", URLDecoder.decode(params[i].substring("columnValues=".length()),"UTF-8"));
				}				
			}

		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Exception  in  RequestsDrillDownAction : {0}", exp);
		}

		// Also reached after an exception, returning the page chosen before the failure.
		return new ActionForward(actionFwd);

	}

}
