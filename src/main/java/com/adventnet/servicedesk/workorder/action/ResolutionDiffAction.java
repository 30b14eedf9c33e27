/*
 * Serves two lookups for a request's history page and puts the result in the
 * "resolutionDiffDetails" request attribute. With diffID, it reads one history-diff row and its
 * parent history row, from the archived tables when isArchivedView is "true", checks the
 * ViewRequests role on the work order, and fills a map with the owner, time, current and previous
 * values, a display label and an isNew flag. With historyid, it joins live history with its diff
 * rows and stores one combined difference string. Both branches can run in one call and share the
 * same map; a failed role check returns AuthError, otherwise success.
 */
package com.adventnet.servicedesk.workorder.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CommonUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.supportcenter.apiv2.util.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.util.Hashtable;
import java.util.Locale;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ResolutionDiffAction extends Action {

	private static Logger logger = Logger.getLogger(ResolutionDiffAction.class.getName());

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	throws Exception {
		SDResourceBundle bundle = new SDResourceBundle(request);
		String diffID = request.getParameter("diffID");
		String isArchivedView = request.getParameter("isArchivedView");
		String columnName = request.getParameter("columnName");
		String operation = request.getParameter("operation");
		DataObject diffDO = null;
		DataObject histDO = null;
		String currValue = null;
		String prevValue = null;
		Long historyID = null;
		Long ownerID = null;
		Long operationTime  = null;
		String ownerName = null;
		Hashtable hash = new Hashtable();

		// A diffID that is not a number makes new Long throw NumberFormatException, which leaves
		// execute.
		if(diffID != null){
			if("true".equals(isArchivedView)){
				Row row = new Row("Arc_WorkOrderHistoryDiff");
				row.set("HISTORYDIFFID",new Long(diffID));
				diffDO = DataAccessUtil.getInstance().get("Arc_WorkOrderHistoryDiff",row);
				currValue = (String) diffDO.getFirstValue("Arc_WorkOrderHistoryDiff","CURRENT_VALUE");
				prevValue = (String) diffDO.getFirstValue("Arc_WorkOrderHistoryDiff","PREV_VALUE");
				historyID = (Long) diffDO.getFirstValue("Arc_WorkOrderHistoryDiff","HISTORYID");

				row = new Row("Arc_WorkOrderHistory");
				row.set("HISTORYID",historyID);
				histDO = DataAccessUtil.getInstance().get("Arc_WorkOrderHistory",row);
				// The role check needs the work order ID from the parent history row, so it can
				// run only after both reads.
				if(!ServiceDeskUtil.getInstance().isRolePresentForWoId(request, (Long) histDO.getFirstValue("Arc_WorkOrderHistory","WORKORDERID"), "ViewRequests")){
					return mapping.findForward("AuthError");
				}
				ownerID = (Long) histDO.getFirstValue("Arc_WorkOrderHistory","OPERATIONOWNERID");
				operationTime = (Long) histDO.getFirstValue("Arc_WorkOrderHistory","OPERATIONTIME");
				// In the archived branch the resolved owner name is stored as is, without the bold
				// markup and "by" wording added in the live branch.
				ownerName = WorkOrderUtil.getInstance().resolveColumnValue(bundle, "OWNERID", ownerID);

				hash.put("OPERATIONOWNER", ownerName);
				hash.put("OPERATIONTIME", operationTime);
			}else{
				Row row = new Row("WorkOrderHistoryDiff");
				row.set("HISTORYDIFFID",new Long(diffID));
				diffDO = DataAccessUtil.getInstance().get("WorkOrderHistoryDiff",row);
				currValue = (String) diffDO.getFirstValue("WorkOrderHistoryDiff","CURRENT_VALUE");
				prevValue = (String) diffDO.getFirstValue("WorkOrderHistoryDiff","PREV_VALUE");
				historyID = (Long) diffDO.getFirstValue("WorkOrderHistoryDiff","HISTORYID");

				row = new Row("WorkOrderHistory");
				row.set("HISTORYID",historyID);
				histDO = DataAccessUtil.getInstance().get("WorkOrderHistory",row);
				if(!ServiceDeskUtil.getInstance().isRolePresentForWoId(request, (Long) histDO.getFirstValue("WorkOrderHistory","WORKORDERID"), "ViewRequests")){
					return mapping.findForward("AuthError");
				}
				ownerID = (Long) histDO.getFirstValue("WorkOrderHistory","OPERATIONOWNERID");
				operationTime = (Long) histDO.getFirstValue("WorkOrderHistory","OPERATIONTIME");
				ownerName = WorkOrderUtil.getInstance().resolveColumnValue(bundle, "OWNERID", ownerID);
				// The name is wrapped in bold tags and then passed as the argument to the
				// scp.common.byargs bundle message.
				ownerName = "<b>" + ownerName + "</b>";
				ownerName = bundle.getString("scp.common.byargs", new Object[] {ownerName});

				hash.put("OPERATIONOWNER", ownerName);
				hash.put("OPERATIONTIME", operationTime);

			}

			// A null previous value marks the entry as newly added, so only CURRENT_VALUE goes in
			// with isAdded "true"; otherwise both values go in for a before-and-after view.
			if(prevValue == null){
				request.setAttribute("isAdded", "true");
				hash.put("CURRENT_VALUE", currValue);
			}else{
				request.setAttribute("isAdded", "false");
				hash.put("CURRENT_VALUE", currValue);
				hash.put("PREV_VALUE", prevValue);
			}
			String isNew = "true";
			// The label defaults to the resolution text and is replaced only for the NOTE or
			// CCRECIPIENTS column; any other column name keeps the resolution label.
			String displayColumn = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.reports.custom.request.resolution");
			// Any operation containing "UPDATE" marks the change as an edit rather than a new
			// entry; a null operation keeps isNew "true".
			if(operation != null && operation.contains("UPDATE")){
				isNew = "false";
			}
			if("NOTE".equals(columnName)){
				displayColumn = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.notes");
			}
			if("CCRECIPIENTS".equals(columnName)){
				displayColumn = ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.request.new.request.followers");
			}
			hash.put("isNew",isNew);
			hash.put("displayColumn", displayColumn);
			request.setAttribute("resolutionDiffDetails", hash);
		}
		
		// Builds the difference text of a whole history entry for the view page.
		String historyId = request.getParameter("historyid");
		// isAdded is set to "true" so the page shows the single combined string; when diffID was
		// also given, this overwrites its isAdded and CURRENT_VALUE.
		if(historyId != null){
			request.setAttribute("isAdded", "true");
			SDResourceBundle bnd = new SDResourceBundle(request);
			Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
			// This branch reads only the live history tables; isArchivedView is not consulted
			// here.
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("WorkOrderHistory"));
			// The left join keeps the history row even when it has no diff rows, so the role check
			// below still finds WORKORDERID.
			Join join = new Join("WorkOrderHistory","WorkOrderHistoryDiff", new String[]{"HISTORYID"},new String[]{"HISTORYID"},Join.LEFT_JOIN);
			sqi.addJoin(join);
			sqi.addSelectColumn(Column.getColumn("WorkOrderHistory", "*"));
			sqi.addSelectColumn(Column.getColumn("WorkOrderHistoryDiff", "*"));
			Criteria c = new Criteria(Column.getColumn("WorkOrderHistory", "HISTORYID"), new Long(historyId),QueryConstants.EQUAL);
			sqi.setCriteria(c);
			DataObject dobj = DataAccess.get(sqi);
			if(!ServiceDeskUtil.getInstance().isRolePresentForWoId(request, (Long) dobj.getFirstValue("WorkOrderHistory","WORKORDERID"), "ViewRequests")){
				return mapping.findForward("AuthError");
			}
			// The department ID and bundle are passed along so the combined text can be built per
			// department and localized.
			String historyStr = CommonUtil.getInstance().getWoHistoryDiffStr(dobj, departmentID, bnd);
			hash.put("CURRENT_VALUE", historyStr);
			request.setAttribute("resolutionDiffDetails", hash);
		}
		// Also reached when neither diffID nor historyid is given, in which case no
		// resolutionDiffDetails attribute is set.
		return mapping.findForward("success");
	}
}
