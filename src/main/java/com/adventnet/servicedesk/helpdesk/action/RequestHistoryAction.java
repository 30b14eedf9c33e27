/*
 * Loads the history rows of one conversation and passes them to the history view. The conversation
 * id comes from the thdReqID request parameter. Rows of ConversationHistory whose CONVERSATIONID
 * matches are fetched, ordered by HISTORYID. The resulting DataObject is stored as the
 * "requestHistory" request attribute for the "showhistoryview" forward to render. A failed fetch
 * is logged and rethrown, so no forward is returned in that case.
 */
package com.adventnet.servicedesk.helpdesk.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.helpdesk.form.GenericForm;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class RequestHistoryAction extends Action {

	private Logger logger = Logger.getLogger(RequestHistoryAction.class
			.getName());

	public ActionForward execute(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)
		throws Exception {
		
		logger.log(Level.INFO, "Form passed is {0}", form );
		request.setAttribute("tabName", ResourcesUtil.getInstance()
				.getResourceBundle(request).getString("sdp.header.requests"));
		GenericForm f = (GenericForm) form;

		String reqId = request.getParameter("thdReqID");
		// new Long throws NumberFormatException when thdReqID is missing or not numeric; this
		// happens before the try block, so such input is not logged by the catch below.
		Long coId = new Long(reqId);
		String tableName = "ConversationHistory";
		String idColumn = "HISTORYID";
	    try
		{
		   SelectQuery sqImpl = new SelectQueryImpl(new Table(tableName));
		   sqImpl.addSelectColumn(Column.getColumn(tableName, "*"));
			Criteria c = new Criteria(new Column(tableName, "CONVERSATIONID"), coId, QueryConstants.EQUAL);
			sqImpl.setCriteria(c);
			// Sorting on HISTORYID gives the view the entries in a stable order by history id
			// rather than in whatever order the store returns them.
			sqImpl.addSortColumn(new SortColumn( Column.getColumn(tableName, idColumn), true ));
			DataObject coDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);

			logger.log(Level.INFO, "History Data obtained for the Conversation Id {0} is : {1}", new Object[]{coId, coDO});
			request.setAttribute("requestHistory", coDO);
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Unable to fetch history for the Conversation Id " + coId, e);
			// Rethrowing leaves the error to the framework's exception handling instead of showing
			// the view with no "requestHistory" attribute.
			throw e;
		}

		return mapping.findForward("showhistoryview");
	}
	
	
}
