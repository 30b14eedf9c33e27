/*
 * Lets a user link service requests under one parent request, remove those links, preview what a
 * new link would undo, and page through candidate parents to choose from. The "action" request
 * parameter picks the path in execute. Paging and search render a list of other parent-flagged
 * requests in the same department, while linkInfo, checkParent, linkReq and rmLink hand off to the
 * private helpers and answer with a forward or with plain text written to the response. A group is
 * stored on WorkOrderStates rows: every member, the head included, carries the head's id in
 * LINKEDWORKORDERID, so a head is a row whose id equals its own link. The history helpers in
 * linkRequest read the groups partly before and partly after the row update, so their call order
 * there matters.
 */
package com.calvodex.supportcenter.workorder.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.lucene.util.SearchFiles;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.calvodex.supportcenter.apiv2.util.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.supportcenter.tools.CommonVarForm;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Keeps no per-request state in fields; each call passes its results to the views as request
 * attributes or as text in the response body.
 */
public class LinkRequestAction extends Action {

	private Logger logger = Logger.getLogger(LinkRequestAction.class.getName());

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Used only to build the ViewList attribute for the view selector.
		LinkedHashMap<String,String> viewList=WorkOrderUtil.getInstance().getRequestsViewList(request);
		Long userId = (Long)request.getSession().getAttribute("userID");		
		getRequestDetailsViews(request,viewList);
		String action = request.getParameter("action");
		logger.log(Level.INFO, "action is ...  "+action);

		// Defaults describe the first page of the Open_User view with 10 rows; the counters are
		// strings because they go back to the page unchanged and return on the next changeView
		// call.
		String defaultMapping="viewPage";
		String select = "Open_User";
		String work_id = request.getParameter("woID");
		HashMap<String, String> ht = new HashMap<String, String>();
		String searchStr = null;
		String startIndex = "1";
		String startLimit = "0";
		String lastLimit = "0";
		int range = 10;
		String isFwd = null;
		String totalCnt = "0";
		String critId = "";
		// The client sends its paging state back as JSON under "DetailsMap": the view, the target
		// request, the direction, the page size, the first and last index shown, the total and the
		// boundary id (critId). These parses run outside the try below, so a non-numeric "limit"
		// throws out of execute.
		if("changeView".equals(action)) {
			defaultMapping="viewInclude";
			HashMap<String,HashMap<String,String>> map = ServiceDeskUtil.getInstance().getJsonMap(request);
			HashMap<String,String> detailsMap = map.get("DetailsMap");
			select=detailsMap.get("view");
			work_id=detailsMap.get("woID");
			isFwd = detailsMap.get("isFwd");
			range = new Integer(detailsMap.get("limit"));
			startLimit = detailsMap.get("sLimit");
			lastLimit = detailsMap.get("lLimit");
			String tCount = detailsMap.get("totalCnt");
			// An empty total keeps "0", which later means the total is taken from the row count of
			// this query.
			if(!"".equals(tCount)) {
				totalCnt = tCount;
			}
			critId = detailsMap.get("critId");
		}
		else if("search".equals(action))
		{
			// The search text travels in ht as SearchStr and reaches getLinkNMergeRequestCriteria
			// as forwardedFrom, where it drives the full-text search.
			select="SearchNWorkOrder";
			searchStr=request.getParameter("sTxt");
			ht.put("SearchStr", searchStr);
			defaultMapping="viewInclude";
		}
		else if("linkInfo".equals(action)) {
			String woID = request.getParameter("woID");
			String pId = request.getParameter("pId");
			// Both ids are parsed with new Long, so a missing or non-numeric woID or pId throws
			// NumberFormatException.
			listLinkedRequests(new Long(woID), new Long(pId), userId, request);
			return mapping.findForward("linkReqList");
		}
		else if("checkParent".equals(action)) {
			// The confirmation text is written straight into the response body, so no named
			// forward is requested.
			String result = getPriorLinkInfo(request, userId);
			response.setContentType("text/plain");
			response.setCharacterEncoding("UTF-8");
			response.getWriter().write(result);
			return mapping.findForward((String)null);
		}
		else if("linkReq".equals(action)) {
			String result = linkRequest(request, userId);
			response.setContentType("text/plain");
			response.setCharacterEncoding("UTF-8");
			response.getWriter().write(result);
			return mapping.findForward((String)null);
		}
		else if("rmLink".equals(action)) {
			// rmLink takes a comma-separated childIds string, the parent id and the request being
			// viewed from the JSON body.
			HashMap<String,HashMap<String,String>> map = ServiceDeskUtil.getInstance().getJsonMap(request);
			HashMap<String,String> detailsMap = map.get("DetailsMap");
			String reqIdsStr = detailsMap.get("childIds");
			ArrayList<Long> reqIds = getIdAsArrayList(reqIdsStr);
			work_id = detailsMap.get("woID");
			Long parentId = new Long(detailsMap.get("parentId"));
			ArrayList<Long> checkIds = new ArrayList<Long>(reqIds);
			checkIds.add(parentId);
			// The parent and every child must pass the ModifyRequests check; the first failure
			// returns before anything is changed or written.
			for(Long checkId : checkIds) {
				if(!ServiceDeskUtil.getInstance().isRolePresentForWoId(request, checkId, "ModifyRequests")) {
					return mapping.findForward((String)null);
				}
			}
			// Loads every row of the group, the head's own row included, because the head also
			// points to itself.
			Criteria crit = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"),parentId,QueryConstants.EQUAL);
			DataObject dObj = DataAccess.get("WorkOrderStates", crit);
			int dObjSize = dObj.size("WorkOrderStates");
			if((dObjSize < 2) && reqIds.size() == (dObjSize -1)) {
				reqIds.add(parentId);
				reqIdsStr = "";
			}
			
			// Marks a full removal when every non-head member was sent; for a group of 4 rows and
			// 3 ids, all 4 rows, the head's too, are cleared.
			String rmAll = "";
			if(reqIds.size() == (dObjSize -1)) {
				rmAll = "all";
			}
			Iterator<?> it=dObj.getRows("WorkOrderStates");
			ArrayList<String> tables = new ArrayList<String>();
			tables.add("WorkOrderStates");
			while(it.hasNext())
			{
				Row woStatesRow=(Row)it.next();

				Long woId = (Long)woStatesRow.get("WORKORDERID");
				// A group of exactly 2 rows is always dissolved completely, since the head would
				// otherwise be left linked to nothing.
				if(reqIds.contains(woId) || (dObj.size("WorkOrderStates")) == 2 || "all".equals(rmAll)) {
					woStatesRow.set("LINKEDWORKORDERID", null);
					woStatesRow.set("LINKCOMMENT", null);
					dObj.updateRow(woStatesRow);
					// dObjSize ends as the number of rows still linked; with 5 rows and 2 removed
					// it reports NoOfRequest 3.
					dObjSize -= 1;
				}
			}
			DataAccess.update(dObj);
			// size counts the rows loaded, not the rows still linked, so the list is rebuilt
			// whenever the group had more than two rows, reading the rows just stored.
			if(dObj.size("WorkOrderStates") > 2) {
				listLinkedRequests(new Long(work_id), parentId, userId, request);
			}
			
			//To update REMOVELINK history
			ArrayList<Long> woIds = getIdAsArrayList(reqIdsStr);
			woIds.remove(new Long(parentId));
			SDResourceBundle bnd=new SDResourceBundle(request);
			updateRmLinkHistory(woIds, parentId, userId, bnd);
			request.setAttribute("NoOfRequest", dObjSize );
			response.setContentType("text/plain");
			response.setCharacterEncoding("UTF-8");
			// The body echoes back the id string the client sent, or an empty string when the
			// parent was added to the removal.
			response.getWriter().write(reqIdsStr);	
			return mapping.findForward((String)null);
		}
		// Any failure while building or running the candidate query is logged here, so ToId and
		// optionsList below are still set and the view still renders.
		try{ 
			String farwardedFrom=ht.get("SearchStr");
			SelectQuery sql = getSelectQuery(request,select, userId,farwardedFrom,work_id);
			// The department of the target request limits the candidates to that department.
			Long deptId = ServiceDeskUtil.getInstance().getDepartmentForWO(new Long(work_id));		
			Criteria crit = getLinkNMergeRequestCriteria(select, deptId, userId, farwardedFrom);
			if(crit != null) {
				crit = crit.and(new Criteria(Column.getColumn("WorkOrder", "DEPARTMENTID"),deptId,QueryConstants.EQUAL));
			}
			else {
				crit = new Criteria(Column.getColumn("WorkOrder", "DEPARTMENTID"),deptId,QueryConstants.EQUAL);
			}
			// The target request can never be offered as its own parent, and only rows flagged
			// ISPARENT are candidates.
			crit = crit.and(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"),new Long(work_id),QueryConstants.NOT_EQUAL));
			crit = crit.and(new Criteria(Column.getColumn("WorkOrder", "ISPARENT"),Boolean.TRUE,QueryConstants.EQUAL));
			// Keyset paging on the work order id: forward asks for ids below critId, newest first,
			// limited to one page.
			if("true".equals(isFwd)) {
				crit = crit.and(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"),new Long(critId),QueryConstants.LESS_THAN));
				sql.addSortColumn(new SortColumn(Column.getColumn("WorkOrderStates","WORKORDERID"),false));
				sql.setRange(new Range(Integer.valueOf(1),range));
			}
			else if("false".equals(isFwd)) {
				crit = crit.and(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"),new Long(critId),QueryConstants.GREATER_THAN));
				sql.addSortColumn(new SortColumn(Column.getColumn("WorkOrder","WORKORDERID"),true));
				sql.setRange(new Range(Integer.valueOf(1),range));
			}
			else {
				// The first load has no range, so every match is read once and counted to give the
				// total.
				sql.addSortColumn(new SortColumn(Column.getColumn("WorkOrderStates","WORKORDERID"),false));
			}
			sql.setCriteria(crit);
			RelationalAPI relapi = RelationalAPI.getInstance();
			Connection conn = relapi.getConnection();
			try {
				DataSet ds=relapi.executeQuery(sql, conn);
				ArrayList<CommonVarForm> list = new ArrayList<CommonVarForm>();
				SDResourceBundle bnd=new SDResourceBundle(request);
				int dispCnt = 0;
				int totalCount = 0;
				while (ds.next()) {
					// Only the first range rows become list entries, while totalCount keeps
					// counting; with 35 matches and a range of 10, 10 rows are shown and 35
					// counted.
					if(dispCnt < range) {
						Long id=(Long)ds.getValue("WORKORDERID");
						String title=(String)ds.getValue("TITLE");
						String originalTitle=title;
						// The title shown is unescaped and trimmed to 45 characters; the full text
						// goes in StringOption1.
						title=StringUtil.getInstance().getUnHTMLTrimmedString(title,45);
						String contact=(String)ds.getValue("Requester");
						String assignedTo=(String)ds.getValue("Owner");
						// A left join leaves Owner null for an unassigned request, which is shown
						// with the localized unassigned label.
						if(assignedTo==null){
							assignedTo=bnd.getString("sdp.requests.common.unAssign");
						}
						String status = (String)ds.getValue("STATUSNAME");
						CommonVarForm clf=new CommonVarForm();
						clf.setId(id.toString());
						clf.setName(title);
						clf.setStringOption1(originalTitle);
						clf.setKey(contact);
						clf.setOperationOwner(assignedTo);
						clf.setStatus(status);
						list.add(clf);
						dispCnt++;		
					}
					totalCount++;
				}
				// In paged calls only one page is read, so the total comes from the client; the
				// local count is used only when no total was sent.
				if("0".equals(totalCnt) && (totalCount > 0)) {
					totalCnt = Integer.toString(totalCount);
				}
				if(dispCnt < 1) {
					startIndex = "0";
				}
				String lastIndex = Integer.toString(dispCnt);
				// Forward from "1 - 10" with a range of 10 and 10 rows gives startIndex 11 and
				// lastIndex 20.
				if("true".equals(isFwd)) {
					startIndex = Integer.toString((new Integer(startLimit)).intValue() + range);
					lastIndex = Integer.toString((new Integer(lastLimit)).intValue()+ dispCnt);
				}
				else if("false".equals(isFwd)) {
					// Backward from "31 - 35" with a range of 10 gives startIndex 21, and 35 % 10
					// = 5 gives lastIndex 30; from "21 - 30", 30 % 10 = 0, so lastIndex is 30
					// minus the 10 rows shown, 20.
					startIndex = Integer.toString((new Integer(startLimit)).intValue() - range);
					int totalCntInt =  (new Integer(lastLimit)).intValue()%range;
					if(totalCntInt > 0) {
						lastIndex = Integer.toString((new Integer(lastLimit)).intValue() - totalCntInt);
					}
					else {
						lastIndex = Integer.toString((new Integer(lastLimit)).intValue() - dispCnt);
					}
					// Turns the ascending backward page into the same newest-first order as the
					// other pages.
					Collections.reverse(list);
				}
				// Yields text such as "11 - 20 of 35", with "of" taken from the resource bundle.
				String displayInfo = startIndex+" - "+lastIndex+" "+bnd.getString("sdp.common.navigation.of")+" "+ totalCnt;
				ArrayList<CommonVarForm> hiddenDatalist = new ArrayList<CommonVarForm>();
				// A single entry carries the total and the shown range so the page can send them
				// back on its next changeView call.
				CommonVarForm clf = new CommonVarForm();
				clf.setIntOption1(new Integer(totalCnt));
				clf.setStringOption1(displayInfo);
				clf.setStringOption2(startIndex);
				clf.setStringOption3(lastIndex);
				hiddenDatalist.add(clf);
				request.setAttribute("CountInfo",hiddenDatalist);
				// LinkModel is set only when at least one row was shown, so the view can tell an
				// empty result by its absence.
				if(list.size()>0){
					request.setAttribute("LinkModel", list);
				}
				ds.close();
			} catch (Exception e) {
				logger.log(Level.INFO, "Exception while getting linked records  "+e);
			}
			finally
			{
				// The connection is closed here whatever happened, while the data set is closed
				// only on the success path.
				try {
					if(conn != null) {
						conn.close();
					}
				}
				catch(Exception e) {
					logger.log(Level.INFO, "Exception while getting linked records  "+e);
				}
			}	
		}catch(Exception e)
		{
			logger.log(Level.INFO, "Exception in here that is {0}:",e);
		}
		request.setAttribute("ToId", work_id);
		ArrayList<CommonVarForm> list = new ArrayList<CommonVarForm>();
		// The page-size choices offered to the user; the one picked returns as "limit".
		int[] optionPerPage={10,25,50,100,200};
		for(int i=0;i<5;i++)
		{   
			CommonVarForm clf = new CommonVarForm();			
			clf.setOption(optionPerPage[i]);
			list.add(clf);
		} 
		request.setAttribute("optionsList",list);
		return mapping.findForward(defaultMapping);
	}

	/**
	 * Returns null when no view is named, otherwise the fixed candidate query from
	 * getSelectedColumnToLink; the other arguments do not change the query.
	 */
	private SelectQuery getSelectQuery(HttpServletRequest req,String viewName,Long userID,String forwardedFrom,String workID) throws Exception
	{
		if(viewName==null){
			return null;
		}

		SelectQuery sql =getSelectedColumnToLink();

		return sql;
	}

	/**
	 * Turns the ordered view map into CommonVarForm entries, key as key and label as name, keeping
	 * the map's order for the ViewList attribute.
	 */
	private void getRequestDetailsViews(HttpServletRequest req,LinkedHashMap<String,String> viewList) throws Exception
	{
		ArrayList<CommonVarForm> arrayList=new ArrayList<CommonVarForm>();
		for(Map.Entry<String, String> entry : viewList.entrySet())
		{
			String key=entry.getKey();
			String value=entry.getValue();
			CommonVarForm clf=new CommonVarForm();
			clf.setKey(key);
			clf.setName(value);
			arrayList.add(clf);						

		}
		req.setAttribute("ViewList",arrayList);
	}

	/**
	 * Returns the epoch milliseconds of 23:59:59 today in the JVM's default time zone; set does
	 * not clear the millisecond field, so it keeps the value from the moment the calendar was
	 * made.
	 */
	public long getTimeInMillisecond() throws Exception {

		Calendar cal = new GregorianCalendar(Locale.US);
		int day = cal.get(Calendar.DATE);
		int month = cal.get(Calendar.MONTH);
		int year = cal.get(Calendar.YEAR);
		Calendar cal1 = new GregorianCalendar(Locale.US);
		cal1.set(year, month, day, 23, 59, 59);
		Date dt1 = cal1.getTime();
		return dt1.getTime();

	}

	/**
	 * Maps a view name to a filter on status, owner, due time or search hits; an unknown name
	 * returns null, which execute replaces with the department filter alone.
	 */
	public Criteria getLinkNMergeRequestCriteria(String viewName,Long deptId,Long userId,String forwardedFrom) throws Exception
	{
		Criteria crit=null;
		if("SearchNWorkOrder".equals(viewName)) //To Search in workorders
		{
			viewName="All_Requests";
			Long [] department = new Long [] {deptId};
			String[] modules = new String[]{"Request"};
			// Full-text search limited to the Request module and the target's department; the ids
			// come back under the "Request" key.
			Hashtable<String, ArrayList<Long>> hash_lucene = SearchFiles.search(forwardedFrom, modules, department);
			ArrayList<Long> parentIDs = hash_lucene.get("Request");
			if(parentIDs != null && parentIDs.size() > 0) {
				crit = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),parentIDs.toArray(),QueryConstants.IN);
			}
			else {
				// With no hits the filter becomes an equality on id -1 in place of an empty IN
				// list.
				crit = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),Integer.valueOf(-1),QueryConstants.EQUAL);
			}
		}
		else if("All_Completed".equals(viewName))
		{
			crit = getStatusCriteria("closed",deptId);
		}
		else if("All_Pending".equals(viewName))
		{
			crit = getStatusCriteria("pending",deptId);
		}

		else if("Overdue_System_Today".equals(viewName))
		{
			// Due today means a pending status and a due time after now but before the end of the
			// day from getTimeInMillisecond.
			long timeMillis = getTimeInMillisecond();
			crit = getStatusCriteria("pending",deptId);;
			crit = crit.and(new Criteria(Column.getColumn("WorkOrder", "DUEBYTIME"),new Long(timeMillis),QueryConstants.LESS_THAN));   
			crit = crit.and(new Criteria(Column.getColumn("WorkOrder", "DUEBYTIME"),new Long(System.currentTimeMillis()),QueryConstants.GREATER_THAN));
		}
		else if("Overdue_System".equals(viewName))
		{
			crit = getStatusCriteria("pending",deptId);;
			crit = crit.and(new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"),  Boolean.TRUE, QueryConstants.EQUAL));
		}
		else if("Open_System".equals(viewName))
		{
			Integer opid = SelectQueryUtil.getInstance().getStatusID("Open",deptId);
			crit=new Criteria(Column.getColumn("WorkOrderStates","STATUSID"),opid,QueryConstants.EQUAL);
		}
		else if("Onhold_System".equals(viewName))
		{
			Integer opid = SelectQueryUtil.getInstance().getStatusID("Onhold",deptId);
			crit=new Criteria(Column.getColumn("WorkOrderStates","STATUSID"),opid,QueryConstants.EQUAL);
		}
		else if("Closed_System".equals(viewName))
		{
			Integer clid = SelectQueryUtil.getInstance().getStatusID("Closed",deptId);
			crit=new Criteria(Column.getColumn("WorkOrderStates","STATUSID"),clid,QueryConstants.EQUAL);
		}
		else if("Unassigned_System".equals(viewName))
		{
			crit = getStatusCriteria("pending",deptId);;
			// An equality on null for the Owner alias selects requests with no technician.
			crit = crit.and(new Criteria(Column.getColumn("Owner", "USER_ID"),null,QueryConstants.EQUAL));
		}		

		else if(viewName.endsWith("_User"))
		{
			crit = new Criteria(Column.getColumn("Owner", "USER_ID"),userId,QueryConstants.EQUAL);
			if("All_Completed_User".equals(viewName))
			{
				crit = crit.and(getStatusCriteria("closed",deptId));
			}
			else if("Due_Today_User".equals(viewName))
			{
				long timeMillis = getTimeInMillisecond();
				crit=crit.and(getStatusCriteria("pending",deptId));
				crit = crit.and(new Criteria(Column.getColumn("WorkOrder", "DUEBYTIME"),new Long(timeMillis),QueryConstants.LESS_THAN)); 
				crit = crit.and(new Criteria(Column.getColumn("WorkOrder", "DUEBYTIME"),new Long(System.currentTimeMillis()),QueryConstants.GREATER_THAN));
			}
			else if("All_Pending_User".equals(viewName))
			{
				crit = crit.and(getStatusCriteria("pending",deptId));
			}
			else if("Overdue_User".equals(viewName))
			{
				crit = crit.and(getStatusCriteria("pending",deptId));
				crit = crit.and(new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"),  Boolean.TRUE, QueryConstants.EQUAL));
			}
			else if("Onhold_User".equals(viewName))
			{
				Integer ohid = SelectQueryUtil.getInstance().getStatusID("Onhold",deptId);
				crit=crit.and(new Criteria(Column.getColumn("WorkOrderStates","STATUSID"),ohid,QueryConstants.EQUAL));				
			}
			else if("Closed_User".equals(viewName))
			{
				Integer clid = SelectQueryUtil.getInstance().getStatusID("Closed",deptId);
				crit=crit.and(new Criteria(Column.getColumn("WorkOrderStates","STATUSID"),clid,QueryConstants.EQUAL));				
			}
			else if("Open_User".equals(viewName))
			{
				Integer opid = SelectQueryUtil.getInstance().getStatusID("Open",deptId);
				crit=crit.and(new Criteria(Column.getColumn("WorkOrderStates","STATUSID"),opid,QueryConstants.EQUAL));				
			}
		}

		return crit;
	}

	/**
	 * Builds an IN filter over every status id that SelectQueryUtil files under the given category
	 * for the department; returns null when that list is empty.
	 */
	public Criteria getStatusCriteria(String status,Long deptId) throws Exception
	{
		Vector<Long> statusVec=SelectQueryUtil.getInstance().getStatusIdVec(status,deptId);
		Criteria crit=null;
		if(statusVec.size()>0)
		{
			crit=new Criteria(Column.getColumn("WorkOrderStates","STATUSID"),statusVec.toArray(),QueryConstants.IN);
		}
		return crit;
	}

	/**
	 * Fills the attributes for the linked-requests panel of woID: when woID is the parent it lists
	 * the other members, otherwise only the parent.
	 */
	private void listLinkedRequests(Long woID, Long parentWOId, Long userId, HttpServletRequest request) throws Exception {	  
		Criteria crit =new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"),parentWOId,QueryConstants.EQUAL);
		// Only history rows of the three link operations join in, and only parent-flagged requests
		// count, so group members without such history drop out of this list.
		crit = crit.and(new Criteria(Column.getColumn("WorkOrderHistory","OPERATION"),new String[]{"LINKEDWITH","LINK","REMOVELINK"},QueryConstants.IN));
		crit = crit.and(new Criteria(Column.getColumn("WorkOrder", "ISPARENT"),Boolean.TRUE,QueryConstants.EQUAL));
		String isMaster = "1";
		// IsMaster is "1" when the panel belongs to the parent and "0" when it belongs to a child;
		// it becomes "2" below when the group has dissolved.
		if(!woID.equals(parentWOId)) {
			isMaster = "0";
		}
		request.setAttribute("IsMaster", isMaster);
		SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("WorkOrderStates"));
		Join join=new  Join("WorkOrderStates", "WorkOrder", new String[] {"WORKORDERID"},new String[] {"WORKORDERID"}, Join.LEFT_JOIN);
		sqlImpl.addJoin(join);
		join=new  Join("WorkOrder", "Department", new String[] {"DEPARTMENTID"},new String[] {"DEPARTMENTID"}, Join.LEFT_JOIN);
		sqlImpl.addJoin(join);
		join=new Join("WorkOrderStates", "StatusDefinition", new String[] {"STATUSID"},new String[] {"STATUSID"}, Join.LEFT_JOIN);
		sqlImpl.addJoin(join);
		join=new  Join("WorkOrderStates", "WorkOrderHistory", new String[] {"WORKORDERID"},new String[] {"WORKORDERID"}, Join.LEFT_JOIN);
		sqlImpl.addJoin(join);
		join=new  Join("WorkOrderHistory", "AaaUser", new String[] {"OPERATIONOWNERID"},new String[] {"USER_ID"}, Join.LEFT_JOIN);
		sqlImpl.addJoin(join);
		Column col1 = Column.getColumn("WorkOrder", "WORKORDERID");
		Column col2 = Column.getColumn("WorkOrder", "TITLE");
		Column col3 = Column.getColumn("WorkOrderStates", "WORKORDERID");
		Column col4 = Column.getColumn("WorkOrderStates", "LINKCOMMENT");
		Column col5 = Column.getColumn("WorkOrderStates", "STATUSID");
		Column col6 = Column.getColumn("WorkOrderHistory", "HISTORYID");
		Column col7 = Column.getColumn("WorkOrderHistory","OPERATIONTIME");
		Column col8 = Column.getColumn("WorkOrderHistory","OPERATIONOWNERID");
		Column col9 = Column.getColumn("WorkOrderHistory", "WORKORDERID");
		Column col10 = Column.getColumn("AaaUser", "USER_ID");
		Column col11 = Column.getColumn("AaaUser", "FIRST_NAME");
		Column col12 = Column.getColumn("StatusDefinition", "STATUSID");
		Column col13 = Column.getColumn("StatusDefinition", "STATUSNAME");
		Column col14 = Column.getColumn("WorkOrder", "DEPARTMENTID");
		Column col15 = Column.getColumn("Department", "DEPARTMENTID");
		Column col16 = Column.getColumn("Department", "DEPARTMENTNAME");
		sqlImpl.addSelectColumn(col1);
		// Rows are ordered by work order id, and history rows by newest operation first.
		sqlImpl.addSortColumn(new SortColumn(col1, true));
		sqlImpl.addSelectColumn(col2);
		sqlImpl.addSelectColumn(col3);
		sqlImpl.addSelectColumn(col4);
		sqlImpl.addSelectColumn(col5);
		sqlImpl.addSelectColumn(col6);
		sqlImpl.addSelectColumn(col7);
		sqlImpl.addSortColumn(new SortColumn(col7, false));
		sqlImpl.addSelectColumn(col8);
		sqlImpl.addSelectColumn(col9);
		sqlImpl.addSelectColumn(col10);
		sqlImpl.addSelectColumn(col11);
		sqlImpl.addSelectColumn(col12);
		sqlImpl.addSelectColumn(col13);
		sqlImpl.addSelectColumn(col14);
		sqlImpl.addSelectColumn(col15);
		sqlImpl.addSelectColumn(col16);
		sqlImpl.setCriteria(crit);
		DataObject woDObj = DataAccess.get(sqlImpl);
		if(woDObj != null) {
			int dataObjectSize = woDObj.size("WorkOrderStates");
			ArrayList<CommonVarForm> list = new ArrayList<CommonVarForm>();
			Iterator<?> itr=woDObj.getRows("WorkOrderStates");
			while(itr.hasNext()) {
				Row row = (Row)itr.next();				
				Long woId = (Long)row.get("WORKORDERID");
				String comment = (String)row.get("LINKCOMMENT");
				Integer statusId = (Integer)row.get("STATUSID");				
				// Values are looked up per request in the loaded tables, since one DataObject
				// holds the rows of all joined tables.
				crit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"),woId,QueryConstants.EQUAL);
				Long deptId = (Long)woDObj.getValue("WorkOrder","DEPARTMENTID",crit);
				String title =(String) woDObj.getValue("WorkOrder","TITLE",crit);
				if("1".equals(isMaster)) {
					title = StringUtil.getInstance().getUnHTMLTrimmedString(title, 50);
				}
				crit=new Criteria(Column.getColumn("WorkOrderHistory", "WORKORDERID"),woId,QueryConstants.EQUAL);
				Long operationTime = (Long)woDObj.getValue("WorkOrderHistory","OPERATIONTIME",crit);
				String time = ServiceDeskUtil.getTimeAsString(userId,operationTime,"");
				Long ownerId = (Long)woDObj.getValue("WorkOrderHistory","OPERATIONOWNERID",crit);
				crit=new Criteria(Column.getColumn("AaaUser","USER_ID"),ownerId,QueryConstants.EQUAL);
				String operationOwner =(String) woDObj.getValue("AaaUser","FIRST_NAME",crit);
				crit=new Criteria(Column.getColumn("StatusDefinition","STATUSID"),statusId,QueryConstants.EQUAL);
				String status =(String) woDObj.getValue("StatusDefinition","STATUSNAME",crit);
				crit=new Criteria(Column.getColumn("Department","DEPARTMENTID"),deptId,QueryConstants.EQUAL);
				String departmentName =(String) woDObj.getValue("Department","DEPARTMENTNAME",crit);
				CommonVarForm clf = new CommonVarForm();
				clf.setId(woId.toString());
				clf.setKey(parentWOId.toString());
				clf.setName(title);
				clf.setStatus(status);
				clf.setComment(comment);
				clf.setOperationTime(time);
				clf.setOperationOwner(operationOwner);
				clf.setStringOption1(departmentName);
				// On a child's panel the comment, time and owner come from the viewer's own row,
				// describing that child's link rather than the parent's.
				if("0".equals(isMaster)) {
					crit = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"),woID,QueryConstants.EQUAL);
					comment =(String) woDObj.getValue("WorkOrderStates","LINKCOMMENT",crit);
					clf.setComment(comment);
					crit=new Criteria(Column.getColumn("WorkOrderHistory", "WORKORDERID"),woID,QueryConstants.EQUAL);
					operationTime = (Long)woDObj.getValue("WorkOrderHistory","OPERATIONTIME",crit);
					time = ServiceDeskUtil.getTimeAsString(userId,operationTime,"");
					clf.setOperationTime(time);
					ownerId = (Long)woDObj.getValue("WorkOrderHistory","OPERATIONOWNERID",crit);
					crit=new Criteria(Column.getColumn("AaaUser","USER_ID"),ownerId,QueryConstants.EQUAL);
					operationOwner =(String) woDObj.getValue("AaaUser","FIRST_NAME",crit);
					clf.setOperationOwner(operationOwner);
					if(woId.equals(parentWOId)) {
						list.add(clf);
					}
				}
				else {
					// On the parent's panel the parent's own row is left out, so NoOfRequest
					// counts only the children.
					if(!woId.equals(parentWOId)) {
						list.add(clf);
					}
				}
			}
			request.setAttribute("NoOfRequest", list.size());
			// This criterion picks the parent's row; it gives the title shown as ParentSub and,
			// below, the row to update.
			crit = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"),parentWOId,QueryConstants.EQUAL);
			String pSub = (String) woDObj.getValue("WorkOrder","TITLE",crit);
			request.setAttribute("ParentSub", pSub);
			// A single matching row means the parent is alone, so its link flag is cleared and the
			// panel shows the dissolved state.
			if(dataObjectSize == 1) {
				// Checks for any row still pointing to the parent without the join filters above;
				// if one exists only HASLINKEDREQUEST is cleared and the link id and comment stay.
				Boolean isTrahsLinkingReqExists = getIsTrashLinkReqExists(parentWOId);
				UpdateQuery woStatesLinkQuery = new UpdateQueryImpl("WorkOrderStates");
				woStatesLinkQuery.setCriteria(crit);
				if(isTrahsLinkingReqExists) {
					woStatesLinkQuery.setUpdateColumn("HASLINKEDREQUEST", Boolean.FALSE);
				}
				else {
					woStatesLinkQuery.setUpdateColumn("LINKEDWORKORDERID", null);
					woStatesLinkQuery.setUpdateColumn("LINKCOMMENT", null);
					woStatesLinkQuery.setUpdateColumn("HASLINKEDREQUEST", Boolean.FALSE);
				}
				DataAccess.update(woStatesLinkQuery);
				request.setAttribute("IsMaster", "2");
				request.setAttribute("NoOfRequest", "0");
				// One blank entry keeps the list non-empty so the panel has a row to render.
				CommonVarForm clf = new CommonVarForm();
				clf.setId("");
				clf.setKey("");
				clf.setName("");
				clf.setStatus("");
				clf.setComment("");
				clf.setOperationTime("");
				clf.setOperationOwner("");
				clf.setStringOption1("");
				list.add(clf);

			}
			request.setAttribute("LinkedRequestsList", list);
		}
	}

	/**
	 * Splits on commas and parses each piece as a Long; spaces are not trimmed, so "10, 11" or an
	 * empty string throws NumberFormatException.
	 */
	public ArrayList<Long> getIdAsArrayList(String reqIdsStr) throws Exception {
		String[] reqIdArr = reqIdsStr.split(",");
		int length = reqIdArr.length;
		ArrayList<Long> reqIds = new ArrayList<Long>();
		for(int i=0; i<length;i++) {
			reqIds.add(new Long(reqIdArr[i]));
		}
		return reqIds;
	}

	/**
	 * Links the requests in "woIds" under "parentId" and returns text: the parent id, then "##"
	 * and the count refused when some ids failed the permission check, then "$$" and the rows
	 * updated minus one; with from=list the first part is WorkOrderUtil's operation message
	 * instead.
	 */
	private String linkRequest(HttpServletRequest request, Long userId) throws Exception {

		// Starts at -1 so the "$$" count leaves out one row; three rows updated give "$$2", and no
		// update gives "$$-1".
		int totalCount = -1;
		String from = request.getParameter("from");
		String result = "0";
		ArrayList<Long> childNParentList = new ArrayList<Long>();
		ArrayList<Long> notLinkedWOIDs = new ArrayList<Long>();
		DataObject workOrderStatesDO = null;
		HashMap<String,HashMap<String,String>> map = ServiceDeskUtil.getInstance().getJsonMap(request);
		HashMap<String,String> detailsMap = map.get("DetailsMap");
		String childNParentIds = detailsMap.get("woIds");
		Long parentId = new Long(detailsMap.get("parentId"));
		// Without ModifyRequests on the parent nothing is linked and only "0" or the operation
		// message is returned, with no "$$" part.
		if(!ServiceDeskUtil.getInstance().isRolePresentForWoId(request, parentId, "ModifyRequests")) {
			notLinkedWOIDs.add(parentId);
			if("list".equals(from)) {
				result = WorkOrderUtil.getInstance().getOpertionMessage(childNParentList, notLinkedWOIDs, request,"Link");
			}
			return result;
		}
		String comment = detailsMap.get("comment");
		// An empty comment is stored as null.
		if("".equals(comment)) {
			comment = null;
		}
		DataObject parentsAsChildsDO= null;
		Long[] woIds = WorkOrderUtil.getInstance().getIdAsArray(childNParentIds);
		int reqSiz = woIds.length;
		// Ids the user may not modify are collected apart and reported, never linked.
		for(int i=0;i<reqSiz;i++) {
			Long woID = woIds[i];
			if(ServiceDeskUtil.getInstance().isRolePresentForWoId(request, woID, "ModifyRequests")) {
				childNParentList.add(woID);
			}
			else {
				notLinkedWOIDs.add(woID);
			}
		}			
		
		int linkedIdSiz = childNParentList.size();
		// Linking needs at least two permitted ids; otherwise the list is cleared so the message
		// reports nothing linked.
		if(linkedIdSiz > 1) {

			Criteria crit = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"),childNParentList.toArray(),QueryConstants.IN);
			workOrderStatesDO = getLinkedWODataObject(crit);
			crit = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"),parentId,QueryConstants.EQUAL);
			// When the chosen parent already belongs to a group whose head was not selected, the
			// whole selection joins that head; choosing 5 while 5 points to 9, with 9 unselected,
			// links everything under 9.
			Long oldParentId = (Long) workOrderStatesDO.getValue("WorkOrderStates","LINKEDWORKORDERID",crit);
			if(oldParentId != null && (childNParentList.indexOf(oldParentId) < 0)) {
				parentId = oldParentId; 
			}
			// Selected ids that head their own groups bring in their whole groups, so existing
			// groups merge into the new one instead of being split.
			ArrayList<Long> childAsParentIdsList = getChildsAsParentIds(workOrderStatesDO);
			if(childAsParentIdsList.size() > 0) {				
				crit = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"),childAsParentIdsList.toArray(),QueryConstants.IN);
				parentsAsChildsDO = getLinkedWODataObject(crit);
				if(parentsAsChildsDO != null) {
					workOrderStatesDO.merge(parentsAsChildsDO);
				}
			}
			//To get the request Ids to add history REMOVE LINK					
			Iterator<?> it=workOrderStatesDO.getRows("WorkOrderStates");
			ArrayList<Long> list= new ArrayList<Long>();
			ArrayList<Long> woIdList= new ArrayList<Long>();
			HashMap<Long, Long> refIdListMap= new HashMap<Long, Long>();
			// Records each row's old head in refIdListMap and the distinct old heads in list; both
			// must be read before the update overwrites them.
			while(it.hasNext())
			{
				Row row=(Row)it.next();
				Long linkedWOId = (Long)row.get("LINKEDWORKORDERID");
				Long woId = (Long)row.get("WORKORDERID");
				woIdList.add(woId);
				if(linkedWOId != null) {
					refIdListMap.put(woId, linkedWOId);
				}
				if(linkedWOId!=null && !list.contains(linkedWOId))
				{
					list.add(linkedWOId);
				}
			}

			// Reads the selected children per old head before the update, for the REMOVELINK
			// history.
			HashMap<Long,ArrayList<Long>> rmIdsMap = getHistoryInfoToUpdate(childNParentList,list, userId, request);
			//To add REMOVELINK history
			SDResourceBundle bnd=new SDResourceBundle(request);
			HashMap<Long, ArrayList<Long>> parentIdHistoryMap = new HashMap<Long,ArrayList<Long>>();
			// When exactly one row under the old heads lies outside the selection, those heads are
			// mapped to their children for REMOVELINK history, leaving out the new parent's group.
			ArrayList<Long> rmIdsList = getLinkedWOAsList(list, childNParentList);
			if(rmIdsList.size() > 0) {
				parentIdHistoryMap = rmParentHistoryInfo(rmIdsList, parentId);
			}
			// Members of the new parent's group before the change; updateHistory leaves them out
			// so they get no second LINK entry.
			ArrayList<Long> existingChildsList = getExistingIdsMap(parentId);
			try {
				crit = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"),woIdList.toArray(), QueryConstants.IN);
				Iterator<?> updateLinkItr=workOrderStatesDO.getRows("WorkOrderStates");
				while(updateLinkItr.hasNext())
				{
					Row updateLink=(Row)updateLinkItr.next();
					Long currentWOId = (Long)updateLink.get("WORKORDERID");
					String dbComment = (String)updateLink.get("LINKCOMMENT");
					// Every loaded row, merged groups included, now points to the new parent; only
					// the parent's row is flagged HASLINKEDREQUEST.
					updateLink.set("LINKEDWORKORDERID", parentId);
					if(currentWOId.equals(parentId)) {
						updateLink.set("HASLINKEDREQUEST", true);
					}
					// A member pulled in from a merged group keeps its own comment unless it had
					// none; selected requests always take the new comment.
					if((dbComment == null) || (childNParentList.contains(currentWOId))) {
						updateLink.set("LINKCOMMENT", comment);
					}
					workOrderStatesDO.updateRow(updateLink);
					totalCount++;
				}
				DataAccess.update(workOrderStatesDO);

			} catch (Exception e) {
				logger.log(Level.INFO, "Exception while linking/update link request   "+e);
				throw e;
			}

			// Computed from the pre-update head list; the old head adopted as parent is taken out
			// before removeLinkedInfo runs.
			ArrayList<Long> rmList = WorkOrderUtil.getInstance().getLinkedWOAsList(list, 1);
			result = parentId.toString();	
			// Read after the update, so it holds the parent's current children, newcomers and
			// earlier members alike.
			HashMap<Long, ArrayList<Long>> linkedIdsMap = getLinkedIds(parentId, userId);
			HashMap<String, HashMap<Long, ArrayList<Long>>> mapList = getHistoryHashMaps(parentId , linkedIdsMap, rmIdsMap);
			HashMap<Long,ArrayList<Long>> rmMap = mapList.get("RemoveMap");
			if(rmMap == null) {
				rmMap = new HashMap<Long, ArrayList<Long>>();
			}
			// Groups found by rmParentHistoryInfo are added to the removal map, replacing any
			// entry with the same head.
			for(Map.Entry<Long, ArrayList<Long>> entry : parentIdHistoryMap.entrySet()) {
				Long rmPId = entry.getKey();
				rmMap.put(rmPId, entry.getValue());
			}
			Map<Long, Long> refIdItrMap = refIdListMap;
			//To remove existing parent/child relationship from link info map
			if((rmMap != null) && (rmMap.size() > 0)) {
				for(Map.Entry<Long, ArrayList<Long>> rmEntry : rmMap.entrySet()) {
					Long rmWOId =rmEntry.getKey();
					ArrayList<Long> rmChildsList = rmEntry.getValue();
					for(Map.Entry<Long, Long> refEntry : refIdItrMap.entrySet()) {
						Long existingChildAsWOId = refEntry.getKey();
						Long existingParentId = refEntry.getValue();
						if((rmWOId.equals(existingParentId)) && (!existingParentId.equals(existingChildAsWOId)) && !(rmChildsList.contains(existingChildAsWOId))) {
							rmChildsList.add(existingChildAsWOId);
						}
					}
					rmMap.put(rmWOId, rmChildsList);
				}
			}
			else {
				// With no removals found, every old head other than the new parent is given the
				// list of all its former children.
				for(Map.Entry<Long, Long> refEntry : refIdItrMap.entrySet()) {
					Long existingParentId = refEntry.getValue();
					ArrayList<Long> rmChildsList = new ArrayList<Long>();
					for(Map.Entry<Long, Long> innerRefEntry : refIdItrMap.entrySet()) {
						Long innerExistingChildAsWOId = innerRefEntry.getKey();
						Long innerExistingParentId = innerRefEntry.getValue();
						if((existingParentId.equals(innerExistingParentId)) && (!innerExistingChildAsWOId.equals(innerExistingParentId))) {
							rmChildsList.add(innerExistingChildAsWOId);
						}
					}
					if(!existingParentId.equals(parentId)) {
						rmMap.put(existingParentId, rmChildsList);
					}
				}
			}
			mapList.put("RemoveMap", rmMap);			
			updateHistory(mapList, userId, existingChildsList,bnd);
			if(oldParentId != null) {
				rmList.remove(oldParentId);
			}
			WorkOrderUtil.getInstance().removeLinkedInfo(rmList);

		} 
		else {
			childNParentList.clear();		
		}
		if("list".equals(from)) {
			result = WorkOrderUtil.getInstance().getOpertionMessage(childNParentList, notLinkedWOIDs, request,"Link");
		}
		else if(notLinkedWOIDs.size() > 0) {
			Integer notLinkedIdSize = new Integer(notLinkedWOIDs.size());
			result = result+"##"+notLinkedIdSize.toString();
		}    
		Integer totalLinkCount = new Integer(totalCount);
		result += "$$"+totalLinkCount.toString();
		return result;			
	}

	/**
	 * Loads only the four link columns of WorkOrderStates under the given filter.
	 */
	private DataObject getLinkedWODataObject(Criteria crit) throws Exception {
		SelectQueryImpl sql=new SelectQueryImpl(new Table("WorkOrderStates"));
		sql.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
		sql.addSelectColumn(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"));
		sql.addSelectColumn(Column.getColumn("WorkOrderStates", "LINKCOMMENT"));
		sql.addSelectColumn(Column.getColumn("WorkOrderStates", "HASLINKEDREQUEST"));

		sql.setCriteria(crit);
		DataObject dataObject = DataAccess.get(sql);
		return dataObject;
	}

	/**
	 * Returns the ids of group heads in the DataObject, found by comparing each row's id with its
	 * own link column.
	 */
	private ArrayList<Long> getChildsAsParentIds(DataObject wosDObj) throws Exception {
		Criteria crit=new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"),Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"), QueryConstants.EQUAL);
		Iterator<?> it=wosDObj.getRows("WorkOrderStates",crit);
		ArrayList<Long> ids = new ArrayList<Long>();
		while(it.hasNext())
		{
			Row row=(Row)it.next();
			Long woId = (Long)row.get("WORKORDERID");
			ids.add(woId);
		}
		return ids;
	}

	/**
	 * Base candidate query: AaaUser joins twice, as Contact through REQUESTERID and as Owner
	 * through OWNERID, with names aliased Requester and Owner for execute. Left joins keep
	 * requests that have no owner or state row.
	 */
	private SelectQueryImpl getSelectedColumnToLink() throws Exception
	{
		SelectQueryImpl sqi = new SelectQueryImpl(new Table("WorkOrder"));
		Join join=new  Join("WorkOrder", "WorkOrderStates", new String[] {"WORKORDERID"},new String[] {"WORKORDERID"}, Join.LEFT_JOIN);
		sqi.addJoin(join);
		join=new  Join("WorkOrder", "AaaUser", new String[] {"REQUESTERID"},new String[] {"USER_ID"}, "WorkOrder","Contact", Join.LEFT_JOIN);
		sqi.addJoin(join);
		join=new Join("WorkOrderStates", "AaaUser", new String[] {"OWNERID"},new String[] {"USER_ID"}, "WorkOrderStates","Owner", Join.LEFT_JOIN);
		sqi.addJoin(join);
		join=new Join("WorkOrderStates", "StatusDefinition", new String[] {"STATUSID"},new String[] {"STATUSID"}, Join.LEFT_JOIN);
		sqi.addJoin(join);
		sqi.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		sqi.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
		sqi.addSelectColumn(Column.getColumn("Contact", "USER_ID"));
		sqi.addSelectColumn(Column.getColumn("Contact", "FIRST_NAME","Requester"));
		sqi.addSelectColumn(Column.getColumn("Owner", "USER_ID"));
		sqi.addSelectColumn(Column.getColumn("Owner", "FIRST_NAME","Owner"));
		sqi.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID"));
		sqi.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSNAME"));

		return sqi;
	}

	/**
	 * Maps each old head to the selected ids now under it, the head excluded; head 9 with children
	 * 10 and 11 and a selection of 10 and 20 gives {9: [10]}. An empty head list gives an empty
	 * map.
	 */
	private HashMap<Long,ArrayList<Long>> getHistoryInfoToUpdate(List<Long> reqIds, ArrayList<Long> refIdsList,Long userId, HttpServletRequest request) throws Exception {

		HashMap<Long,ArrayList<Long>> hMap = new HashMap<Long,ArrayList<Long>>();
		if(refIdsList.size() > 0) {
			Criteria crit = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"),refIdsList.toArray(),QueryConstants.IN);
			DataObject rmLinkDObj = WorkOrderUtil.getInstance().getLinkedIDsDataObject(crit);
			for(int i=0; i < refIdsList.size(); i++) {
				Long rmWOId = refIdsList.get(i);
				crit = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"),rmWOId,QueryConstants.EQUAL);
				Iterator<?> itr = rmLinkDObj.getRows("WorkOrderStates",crit);
				ArrayList<Long> rmListMap = new ArrayList<Long>();
				while(itr.hasNext())
				{
					Row row = (Row)itr.next();
					Long woId = (Long)row.get("WORKORDERID");
					if(!woId.equals(rmWOId) && (reqIds.contains(woId))) {
						rmListMap.add(woId);
					}
				}
				hMap.put(rmWOId, rmListMap);
			}
		}	
		return hMap;
	}

	/**
	 * Maps the parent to its current children, itself removed; on failure the error is logged and
	 * an empty map is returned.
	 */
	private HashMap<Long,ArrayList<Long>> getLinkedIds(Long parentId,Long userId) throws Exception {
		HashMap<Long,ArrayList<Long>> hMap = new HashMap<Long,ArrayList<Long>>();
		try {
			ArrayList<Long> childIds = new ArrayList<Long>();
			Criteria crit = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"),parentId,QueryConstants.EQUAL);
			DataObject updatedDObj = WorkOrderUtil.getInstance().getLinkedIDsDataObject(crit);
			Iterator<?> itr=updatedDObj.getRows("WorkOrderStates");

			while(itr.hasNext())
			{
				Row row=(Row)itr.next();
				Long woId = (Long)row.get("WORKORDERID");
				childIds.add(woId);
			}
			childIds.remove(parentId);
			hMap.put(parentId, childIds);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while adding history for link request  {0}",e);
		}
		return hMap;

	}

	/**
	 * Splits the pre-update removals into ids that now sit under the parent and ids that left for
	 * good. For parent 5, removals {9: [10]} and current children [9, 10, 12], both 9 and 10 are
	 * now children, nothing is removed, and NewMap keeps the full list [9, 10, 12].
	 */
	private HashMap<String,HashMap<Long,ArrayList<Long>>> getHistoryHashMaps(Long parentId ,HashMap<Long,ArrayList<Long>> linkedIdsMap, HashMap<Long,ArrayList<Long>> rmIdsMap ) throws Exception {
		HashMap<String,HashMap<Long,ArrayList<Long>>> map = new HashMap<String,HashMap<Long,ArrayList<Long>>>();
		if(rmIdsMap.size() > 0) {
			ArrayList<Long> childsList = linkedIdsMap.get(parentId);
			ArrayList<Long> newChildsList = new ArrayList<Long>();
			HashMap<Long,ArrayList<Long>> rmMap = new HashMap<Long,ArrayList<Long>>();
			HashMap<Long,ArrayList<Long>> newLinkMap = new HashMap<Long,ArrayList<Long>>();
			Map<Long, ArrayList<Long>> itrMap = rmIdsMap;
			for (Map.Entry<Long, ArrayList<Long>> entry : itrMap.entrySet()) {
				Long rmPId =entry.getKey();
				ArrayList<Long> rmIdsList = new ArrayList<Long>();
				ArrayList<Long> rmChildList = entry.getValue();
				// A head with no selected children is skipped and adds nothing to either map.
				if(rmChildList.size() > 0) {
					if(!rmPId.equals(parentId) && childsList.contains(rmPId)) {
						newChildsList.add(rmPId);
					}
					for(int i=0; i<rmChildList.size(); i++) {
						Long id = rmChildList.get(i);
						if(id.equals(parentId)) {
							continue;
						}
						else if(childsList.contains(id)) {
							newChildsList.add(id);
						}
						else if(!rmIdsList.contains(id)) {
							rmIdsList.add(id);
						}
					}
					if(rmIdsList.size() > 0) {
						rmMap.put(rmPId, rmIdsList);
					}
					newLinkMap.put(parentId, newChildsList);
				}
			}
			// NewMap holds only the moved ids when something was removed and the full child list
			// otherwise.
			if(rmMap.size() > 0) {
				map.put("RemoveMap",rmMap);
				map.put("NewMap",newLinkMap);
			}
			else {
				map.put("NewMap", linkedIdsMap);
			}
		}
		else {
			map.put("NewMap",linkedIdsMap);
		}
		return map;
	}

	/**
	 * Writes REMOVELINK history per old head, then LINK history for the new parent's children
	 * minus those listed in prevIdsList.
	 */
	private void updateHistory(HashMap<String,HashMap<Long,ArrayList<Long>>> mapList,Long userId,ArrayList<Long> prevIdsList,SDResourceBundle bnd) throws Exception {
		HashMap<Long,ArrayList<Long>> rmMap = mapList.get("RemoveMap");
		if(rmMap != null) {
			Long rmPId = null;
			ArrayList<Long> rmChildList = new ArrayList<Long>();
			Map<Long, ArrayList<Long>> rmItrMap = rmMap;
			for (Map.Entry<Long, ArrayList<Long>> entry : rmItrMap.entrySet()) {
				rmPId =entry.getKey();
				rmChildList = entry.getValue();	
				if(rmPId != null) {
					updateRmLinkHistory(rmChildList, rmPId, userId,bnd);
				}
			}
		}
		HashMap<Long,ArrayList<Long>> newMap = mapList.get("NewMap");
		if(newMap != null) {
			Long newPId = null;
			ArrayList<Long> newList = new ArrayList<Long>();
			Map<Long, ArrayList<Long>> newItrMap = newMap;
			// Every NewMap built in this class has only the new parent as its key, so the loop
			// ends holding that one entry; an empty map leaves the list empty and no LINK history
			// is written.
			for (Map.Entry<Long, ArrayList<Long>> entry : newItrMap.entrySet()) {

				newPId = entry.getKey();
				newList = entry.getValue();
			}
			// Children that were already in the group before the change are removed so only
			// newcomers get a LINK entry.
			for(int i=0;i<prevIdsList.size();i++) {
				Long woId = prevIdsList.get(i);
				if(newList.contains(woId)) {
					newList.remove(woId);
				}
			}
			updateNewLinkHistory(newList, newPId, userId,bnd);
		}
	}

	/**
	 * Writes one REMOVELINK entry covering the children and the old head; failures are logged and
	 * not rethrown, so the link change already stored stays.
	 */
	private void updateRmLinkHistory(ArrayList<Long> rmIdsList,Long pId,Long userId, SDResourceBundle bnd) throws Exception {

		try {
			int listSize = rmIdsList.size();
			if(listSize > 0) {
				String parentHistory = MessageFormat.format(bnd.getString("scp.request.link.reqlinkedRemoved"), rmIdsList.get(0).toString(),pId.toString());
				String childHistory = MessageFormat.format(bnd.getString("scp.request.link.childReqlinkedRemoved"),pId.toString());
				if(listSize > 1) {
					String childIdsStr = "";
					for(int i=0;i<listSize;i++) {
						// The reference test against the literal holds only for the starting
						// value, so the first id gets "#" and later ones ", #": [10, 11] gives
						// "#10, #11".
						childIdsStr = childIdsStr+((childIdsStr != "" ) ? (", #"+rmIdsList.get(i)) : ("#"+rmIdsList.get(i)));
					}
					parentHistory = MessageFormat.format(bnd.getString("scp.request.link.reqslinkedRemoved"), childIdsStr,pId.toString());
				}
				String[] rmHistoryMsg = {childHistory,parentHistory,"REMOVELINK"};
				WorkOrderUtil.getInstance().addWOActionHistory(rmIdsList,pId,userId,rmHistoryMsg,"REMOVELINK");
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while removing link history for requests  {0}",e);
		}
	}

	/**
	 * Writes the LINK entry through addWOActionHistory, and the message array carries LINKEDWITH
	 * as its operation label; listLinkedRequests filters on both names.
	 */
	private void updateNewLinkHistory(ArrayList<Long> idsList,Long pId,Long userId,SDResourceBundle bnd) throws Exception {
		try {
			int listSize = idsList.size();
			if(listSize > 0) {
				String parentHistory = MessageFormat.format(bnd.getString("scp.request.link.childLinkHistoryMsg"), idsList.get(0).toString(), pId.toString());
				if(listSize > 1) {
					String childIdsStr = "";
					for(int i=0;i<listSize;i++) {
						childIdsStr = childIdsStr+((childIdsStr != "" ) ? (", #"+idsList.get(i)) : ("#"+idsList.get(i)));
					}
					parentHistory = MessageFormat.format(bnd.getString("scp.request.link.childsLinkHistoryMsg"), childIdsStr, pId.toString());
				}
				// Every newly linked child gets the same message naming its new parent.
				String childHistory = MessageFormat.format(bnd.getString("scp.request.toolTip.masterRequest"),pId.toString());
				String[] historyMsg = {childHistory, parentHistory,"LINKEDWITH"};
				WorkOrderUtil.getInstance().addWOActionHistory(idsList,pId,userId,historyMsg,"LINK");
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while adding link history for requests  {0}",e);
		}
	}
    /**
     * Returns the ids of all rows pointing to pId, the head's own row included; a query failure is
     * logged and returns the ids read so far.
     */
    private ArrayList<Long> getExistingIdsMap(Long pId) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"),pId,QueryConstants.EQUAL);
		SelectQueryImpl sqi = new SelectQueryImpl(new Table("WorkOrderStates"));
		sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
		sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"));
		sqi.setCriteria(crit);
		RelationalAPI relapi = RelationalAPI.getInstance();
		Connection conn = relapi.getConnection();
		ArrayList<Long> list= new ArrayList<Long>();
		try {
			DataSet ds=relapi.executeQuery(sqi, conn);
			while (ds.next()) {
				Long woId = (Long)ds.getValue(1);
				list.add(woId);
			}
			ds.close();
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while getting linked records  "+e);
		}
		finally
		{
			try {
				if(conn != null) {
					conn.close();
				}
			}
			catch(Exception e) {
				logger.log(Level.INFO, "Exception while closing connection in finally   "+" "+e);
			}
		}
		return list;
	}
    
    /**
     * Returns the distinct old heads only when, across all their groups together, exactly one row
     * lies outside the selection; otherwise it is empty. Heads [9] with rows 9, 10, 11 and
     * selection {5, 10, 11} give 3 rows, 2 selected, a difference of 1, and so [9].
     */
    private ArrayList<Long> getLinkedWOAsList(ArrayList<Long> linkedWOList, List<Long> reqIds) throws Exception {
		ArrayList<Long> list = new ArrayList<Long>();
		ArrayList<Long> linkWOIdList = new ArrayList<Long>();
		Criteria crit = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"),linkedWOList.toArray(),QueryConstants.IN);
		SelectQueryImpl sqi = new SelectQueryImpl(new Table("WorkOrderStates"));
		sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
		sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"));
		sqi.setCriteria(crit);
		RelationalAPI relapi = RelationalAPI.getInstance();
		Connection conn = relapi.getConnection();
		int totalSize = 0;
		int newLinkSize = 0;
		try {
			DataSet ds=relapi.executeQuery(sqi, conn);
			while (ds.next()) {
				Long woId = (Long)ds.getValue(1);
				Long linkedWOId = (Long)ds.getValue(2);
				if(!linkWOIdList.contains(linkedWOId)) {
					linkWOIdList.add(linkedWOId);
				}
				totalSize++;
				if(reqIds.contains(woId)) {
					newLinkSize++;
				}
				list.add(linkedWOId);
			}
			ds.close();
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while getting linked records  "+e);
		}
		finally
		{
			try {
				if(conn != null) {
					conn.close();
				}
			}
			catch(Exception e) {
				logger.log(Level.INFO, "Exception while closing connection in finally   "+" "+e);
			}
		}
		ArrayList<Long> updateList = new ArrayList<Long>();
		for(int i=0;i<linkWOIdList.size();i++) {
			if((totalSize - newLinkSize) == 1) {
				updateList.add(linkWOIdList.get(i));
			}
		}
		return updateList;
	}

	/**
	 * Groups the rows under the given heads into head → children, skipping each head's own row and
	 * any group whose head is newPId.
	 */
	private HashMap<Long, ArrayList<Long>> rmParentHistoryInfo(ArrayList<Long> linkedWOList, Long newPId) throws Exception {

		Criteria crit = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"),linkedWOList.toArray(),QueryConstants.IN);
		SelectQueryImpl sqi = new SelectQueryImpl(new Table("WorkOrderStates"));
		sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
		sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"));
		sqi.setCriteria(crit);
		RelationalAPI relapi = RelationalAPI.getInstance();
		Connection conn = relapi.getConnection();
		HashMap<Long, ArrayList<Long>> map = new HashMap<Long, ArrayList<Long>>();
		try {
			DataSet ds=relapi.executeQuery(sqi, conn);
			Long pId = null;
			ArrayList<Long> childList = new ArrayList<Long>();
			while (ds.next()) {
				Long woId = (Long)ds.getValue(1);
				Long linkedId = (Long)ds.getValue(2);
				// Rows need not come sorted by head, so a change of head resumes that head's
				// earlier list from the map instead of starting a new one.
				if(!linkedId.equals(pId)) {
					childList = map.containsKey(linkedId) ? map.get(linkedId) : new ArrayList<Long>();
				}
				if((pId == null) || !pId.equals(linkedId)) {
					pId =linkedId;
				}
				if(!pId.equals(woId) && (!linkedId.equals(woId))) {
					childList.add(woId);
					}
				if(!pId.equals(newPId)) {
					map.put(pId, childList);
				}
			}
			ds.close();
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while getting linked records  "+e);
		}
		finally
		{
			try {
				if(conn != null) {
					conn.close();
				}
			}
			catch(Exception e) {
				logger.log(Level.INFO, "Exception while closing connection in finally   "+" "+e);
			}
		}
		return map;
	}

	/**
	 * Builds the confirmation text listing the links a new link would break: the target parent
	 * (refId) is skipped, and selected ids that head a group are gathered into one "already
	 * parent" sentence.
	 */
	private String getLinkStatusMsg(HttpServletRequest request,HashMap<Long,ArrayList<Long>> rmMap,String refId, ArrayList<Long> parentIdsList,Long[] woIds) throws Exception {

		SDResourceBundle bnd=new SDResourceBundle(request);
		boolean isZero = true;
		if(rmMap != null ) {
			isZero = rmMap.isEmpty();
		}
		String msg = "";
		String childInfo = "";
		String parentInfo = "";
		int totalCnt = 0;
		int len =rmMap.size();
		String alreadyParent = "";
		if(!isZero) {
			for (Map.Entry<Long, ArrayList<Long>> entry : rmMap.entrySet()) {
				Long key = entry.getKey();
				if(key.toString().equals(refId)) {

					continue;
				}
				if(Arrays.asList(woIds).contains(key)) {
					alreadyParent = alreadyParent+(!"".equals(alreadyParent) ? (", #"+key.toString()) : ("#"+key.toString()));
					continue;
				}
				ArrayList<Long> list = entry.getValue();
				String childIds = getChildIdsFromList(list);
				// A head whose selected children include refId is left out of the message.
				if(!(list.contains(new Long(refId)))) {
					if(len > 0) {
						totalCnt++;
						childInfo = childInfo+(!"".equals(childInfo) ? ","+childIds : childIds);
						parentInfo = parentInfo+(!"".equals(parentInfo) ? (", #"+key.toString()) : ("#"+key.toString()));
					}
				}
			}
			if(!"".equals(childInfo) && !("".equals(parentInfo))) {
				// Each kind of message has its own resource key, and a single head gets the other
				// key.
				if(totalCnt == 1) {
					msg = MessageFormat.format(bnd.getString("scp.request.link.removes.msg"), childInfo,parentInfo);
				}
				else {
					msg = MessageFormat.format(bnd.getString("scp.request.link.remove.msg"), childInfo,parentInfo);
				}
			}
			if(!"".equals(alreadyParent)) {
				msg = msg + MessageFormat.format(bnd.getString("scp.request.link.delinkAll.msg"), alreadyParent, "#"+refId);
			}
		}
		return msg;
	}

	/**
	 * Answers checkParent: previews what linking woIds under refId would undo without changing any
	 * row, and returns the confirmation or "##" with any refusal.
	 */
	private String getPriorLinkInfo(HttpServletRequest request, Long userId) throws Exception {
		SDResourceBundle bnd=new SDResourceBundle(request);
		String result = "";
		ArrayList<Long> childNParentList = new ArrayList<Long>();
		ArrayList<Long> invalidIdsList = new ArrayList<Long>();
		String childNParentIds = request.getParameter("woIds");
		String refId = request.getParameter("refId");
		HashMap<Long, ArrayList<Long>> rmIdsMap = new HashMap<Long,ArrayList<Long>>();
		DataObject parentsAsChildsDO= null;
		Long[] woIds = WorkOrderUtil.getInstance().getIdAsArray(childNParentIds);
		int reqSiz = woIds.length;
		for(int i=0;i<reqSiz;i++) {
			Long woID = woIds[i];
			// The target parent is excluded here, so the preview only covers the requests to be
			// attached.
			if(!woID.equals(new Long(refId))) {
				if(ServiceDeskUtil.getInstance().isRolePresentForWoId(request, woID, "ModifyRequests")) {
					childNParentList.add(woID);
				}
				else {
					invalidIdsList.add(woID);
				}
			}			
		}			
		int linkedIdSiz = childNParentList.size();
		ArrayList<Long> list= new ArrayList<Long>();
		if(linkedIdSiz > 0) {
			Criteria crit = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"),childNParentList.toArray(),QueryConstants.IN);
			DataObject workOrderStatesDO = getLinkedWODataObject(crit);
			ArrayList<Long> childAsParentIdsList = getChildsAsParentIds(workOrderStatesDO);
			if(childAsParentIdsList.size() > 0) {				
				crit = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"),childAsParentIdsList.toArray(),QueryConstants.IN);
				parentsAsChildsDO = getLinkedWODataObject(crit);
				if(parentsAsChildsDO != null) {
					workOrderStatesDO.merge(parentsAsChildsDO);
				}
			}
			Iterator<?> it=workOrderStatesDO.getRows("WorkOrderStates");

			while(it.hasNext())
			{
				Row row=(Row)it.next();
				Long linkedWOId = (Long)row.get("LINKEDWORKORDERID");
				if(linkedWOId!=null && !list.contains(linkedWOId))
				{
					list.add(linkedWOId);
				}
			}
			// Uses the same pre-update lookup as linkRequest, so the preview names the same heads
			// and children the link would remove.
			rmIdsMap = getHistoryInfoToUpdate(childNParentList,list, userId, request); //get removelink info for the confirmation message
		}
		result = getLinkStatusMsg(request,rmIdsMap,refId,list,woIds);
		int invalidIdLen = invalidIdsList.size();
		int linkIdsLen = childNParentList.size();
		// The proceed question is added only when there is something to confirm.
		if(!"".equals(result)) {
			result += bnd.getString("scp.request.link.proceed");
		}	
		// When no other id is permitted the reply starts with "##", followed by the refused ids if
		// there are any; with woIds "5,7", refId 5 and no right on 7 the reply is "##" plus the
		// message for "#7".
		if(linkIdsLen == 0) {
			String invalidIds = "";
			if(invalidIdLen > 0) {
				for(int i=0; i<invalidIdLen; i++) {
					if(i > 0) {
						invalidIds += ", ";
					}
					invalidIds += "#"+invalidIdsList.get(i).toString();
				}
				result = MessageFormat.format(bnd.getString("scp.request.bu.link.invalidIdsMsg"), invalidIds);
			}
			result = "##"+result;
		}
		return result;
	}

	/**
	 * Formats ids for the message: [10] gives "#10" and [10, 11] gives "(#10, #11)".
	 */
	private String getChildIdsFromList(ArrayList<Long> list) throws Exception {
		int listSize = list.size();
		String childIds = "(";
		if(listSize > 0) { 
			if(listSize > 1) {
				for(int i=0;i<listSize;i++) {
					if(i<(listSize -1)) {
						childIds = childIds+"#"+list.get(i)+", ";
					}
					else {
						childIds = childIds+"#"+list.get(i)+")";
					}
				}	
			}
			else {
				childIds = "#"+list.get(0).toString();
			}
		}
		return childIds;
	}
	
	/**
	 * Reads at most one row pointing to the parent, without the join filters of
	 * listLinkedRequests, so it reports whether any row still refers to that parent.
	 */
	private Boolean getIsTrashLinkReqExists(Long parentWOID) throws Exception {
		Boolean isTrashLinkReqExists = false;
		SelectQueryImpl sqlImpl=new SelectQueryImpl(new Table("WorkOrderStates"));
		Criteria crit=new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"), parentWOID, QueryConstants.EQUAL);
		sqlImpl.setCriteria(crit);
		Range range=new Range(1,1);
		sqlImpl.setRange(range);
		sqlImpl.addSelectColumn(new Column("WorkOrderStates", "WORKORDERID"));
		DataObject obj=DataAccess.get(sqlImpl);
		if(!obj.isEmpty() && obj.containsTable("WorkOrderStates")) {
			isTrashLinkReqExists = true;
		}
		return isTrashLinkReqExists;
	}
}
