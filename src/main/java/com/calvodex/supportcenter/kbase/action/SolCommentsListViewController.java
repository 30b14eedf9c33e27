/*
 * Builds the query for the solution-comment list view, and first applies any approve, reject or
 * delete request sent with it. Comment ids arrive as one comma-separated scIds parameter and are
 * passed whole to SolutionUtil. The department and the view name, which defaults to
 * PendingApprovals, decide which comments the query selects. The forwardedFrom value is kept in
 * the view state so it carries over to later requests.
 */
package com.calvodex.supportcenter.kbase.action;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class SolCommentsListViewController extends TableRetrieverAction {

	private static Logger logger = Logger.getLogger(SolCommentsListViewController.class.getName());

	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception
	{			
		Long userID = (Long)viewCtx.getRequest().getSession().getAttribute( "userID" );
		
		HttpServletRequest request = viewCtx.getRequest();		
		Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
		
		String action=request.getParameter("action");
		String scIds=request.getParameter("scIds");
		logger.log(Level.INFO, "action :: "+action);
		logger.log(Level.INFO, "scIds :: "+scIds);
		// A blank or missing scIds skips all updates whatever the action, and any action other
		// than delete, Approve or Reject is ignored.
		if(scIds!=null &&  !("".equals(scIds.trim())))
		{
			boolean result = false;
			String[] solCommentIDs=scIds.split(",");
			int len=solCommentIDs.length;
			if("delete".equals(action))
			{
				HashMap hash = new HashMap();
				// The unsplit comma-separated string is passed as "ids", not the split array.
				hash.put("ids", scIds);
				SolutionUtil.getInstance().deleteSolutionComment(hash);			
			}
			else if("Approve".equals(action) || "Reject".equals(action))
			{
				// Maps the button action to a stored status, e.g. Approve gives Approved and
				// Reject gives Rejected; the second line only changes the Reject case.
				String status = "Approve".equals(action)?"Approved" : action;
				status = "Reject".equals(action)?"Rejected" : status;
				HashMap hash = new HashMap();
				hash.put("ids", scIds);
				hash.put("status", status);
				SolutionUtil.getInstance().updateSolCommentStatus(hash);
			}
		}

		
		// The request attribute takes precedence and the saved state parameter is the fallback.
		// Writing the value back keeps it for the next refresh of the view.
		String forwardedFrom = (String)request.getAttribute("forwardedFrom");
		if(forwardedFrom == null)
		{
			forwardedFrom = (String)viewCtx.getStateParameter("forwardedFrom");
		}
		
		if(forwardedFrom != null)
		{
			viewCtx.setStateParameter("forwardedFrom", forwardedFrom);
		}
		logger.log(Level.INFO, "forwarded from : {0}", forwardedFrom);
		
		String dataFor = null;
		dataFor = (String)request.getAttribute("viewName");
		// With no viewName attribute the list shows PendingApprovals, and the chosen name is saved
		// as a state parameter.
		dataFor = (dataFor == null)?"PendingApprovals":dataFor;
		viewCtx.setStateParameter("viewName", dataFor);
		SelectQuery sq = SolutionUtil.getInstance().getSolutionCommentsSelectQuery(departmentID,dataFor);
		
		// Sets a marker attribute on the request for code that runs after the query is returned.
		request.setAttribute("fromSolutionComments", "fromSolutionComments");
		return sq;
	}

	/**
	 * The view title is always the product name, not a label specific to this view.
	 */
	public String getTitle(ViewContext vc)
	{
		return SDDataManager.getInstance().getProductName();
	}
}
