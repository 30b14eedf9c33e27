/*
 * Builds a JSON list of knowledge-base solutions for the link-solution page and stores it in the
 * request attribute "mainjson". execute first asks SolutionUtil to load the category list into the
 * request, then calls setForSolutionList, then forwards to "solutionList". setForSolutionList
 * always filters by the caller's department. It narrows further by an optional topic (including
 * its subtopics) and by optional search text. It runs the query on a pooled connection and turns
 * each row into one JSON object.
 */
package com.adventnet.servicedesk.kbase.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.calvodex.supportcenter.apiv2.util.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists solutions that can be linked, as JSON in the request attribute "mainjson".
 */

public class LinkSolutionAction extends Action
{
	/**
	 * <code>Logger</code> instance.
	 */
	private Logger logger = Logger.getLogger(LinkSolutionAction.class.getName());  
	

	/**
	 * Method execute action
	 * @param mapping 
	 * @param form 
	 * @param request 
	 * @param response
	 * @return ActionForward
	 * @exception Exception
	 */
	
	public ActionForward execute( ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		// The category list and the solution list are filled independently, so a failure in the
		// solution query does not stop the categories from being set.
		SolutionUtil.getInstance().getCategoriesList(request);
		setForSolutionList(request);	
		return mapping.findForward("solutionList");
		
	}
	
	
	/**
	 * Builds the filtered query, reads at most one page of rows, and puts {"solutions": [...]}
	 * into "mainjson". If the row loop throws, the attribute is still set but has no "solutions"
	 * key. If building the query throws, for example because a non-numeric topicID makes new Long
	 * fail, the attribute is not set at all.
	 */
	public void setForSolutionList(HttpServletRequest request){
		JSONObject mainjson = new JSONObject();
		Long userID =  (Long) request.getSession().getAttribute("userID");
		try {
			String[] columns = new String[]{"linkSol"};
			SelectQuery sqImpl = ServiceDeskUtil.getInstance().getSolutionsSelectQuery(columns);
				
				Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
				Criteria crit = new Criteria(new Column("kb_topics", "DEPARTMENTID"),departmentID, QueryConstants.EQUAL);
				
				String topicID = request.getParameter("topicID");
				if(topicID != null){
						// The topic filter uses IN over the topic and all ids returned by
						// getSubTopicIds, so solutions in nested subtopics are listed too.
						ArrayList topicIds = SolutionUtil.getInstance().getSubTopicIds(new Long(topicID));
						crit = crit.and(new Criteria(new Column("solution", "TOPICID"),topicIds.toArray(), QueryConstants.IN));
				}
				String searchText = request.getParameter("searchText");
				// An empty search string is treated like no search, so only the department and
				// topic filters apply.
				if(searchText != null && !"".equals(searchText)){
						ArrayList parentIDs = SolutionUtil.getInstance().getSearchSolutionIDs(searchText,departmentID,request);
						if(parentIDs != null && parentIDs.size() > 0){
							crit = crit.and(new Criteria(new Column("solution", "SOLUTIONID"),parentIDs.toArray(), QueryConstants.IN));
						}else{
							// no search hits: match no topic so the list comes back empty
							crit = crit.and(new Criteria(new Column("solution", "TOPICID"),-1, QueryConstants.EQUAL));
						}
				}
				// The department criterion is built first and the others are added with and(), so
				// every branch keeps the department restriction.
				sqImpl.setCriteria(crit);
				sqImpl.addSortColumn(new SortColumn(Column.getColumn("solution","SOLUTIONID"),true));
				// The result is capped at ten rows taken in solution-id order, with no offset
				// taken from the request.
				sqImpl.setRange(new Range(1,10));
				RelationalAPI relapi = RelationalAPI.getInstance();
				Connection conn = relapi.getConnection();
				JSONArray solArr = new JSONArray();
				DataSet ds = null;
				try
				{
					ds = relapi.executeQuery(sqImpl,conn);
					new SDResourceBundle(request);
					Hashtable statusHash = SolutionUtil.getInstance().getAllSolutionApprovalStatus();
					// Each row becomes {id, title, topic, author, CreatedTime, LastUpdatedTime,
					// status, ispublic}. The title is stripped of HTML and trimmed to 45
					// characters. The status is looked up by STATUSID in the approval-status table
					// loaded once before the loop.
					while(ds.next()){
						JSONObject json = new JSONObject();
						json.put("id", (Long)ds.getValue("SolutionId"));
						json.put("title",StringUtil.getInstance().getUnHTMLTrimmedString((String)ds.getValue("Title"), 45));
						json.put("topic", (String)ds.getValue("TopicName"));
						json.put("author", (String)ds.getValue("CreatedBy"));
						json.put("CreatedTime",ServiceDeskUtil.getInstance().getTimeAsString(userID,(Long)ds.getValue("CreatedTime"),"-"));
						json.put("LastUpdatedTime",ServiceDeskUtil.getInstance().getTimeAsString(userID,(Long)ds.getValue("LastUpdatedTime"),"-"));
						json.put("status", statusHash.get((Long)ds.getValue("STATUSID")));
						// The flag is written as the strings "yes" or "No", not as a JSON boolean.
						json.put("ispublic",((Boolean)ds.getValue("Is_Public")).booleanValue()?"yes":"No");
						solArr.put(json);
					}
					mainjson.put("solutions",solArr);
				} 
				catch (Exception e) 
				{
						logger.log(Level.INFO,"Exception while getting solution list "+e);
				} 
				finally
				{
						// The DataSet is closed before its Connection, each in its own try, so a
						// failure closing one still lets the other close.
						try
						{
							if(ds != null)
							{
								ds.close();
							}
						}
						catch (Exception e)
						{
							logger.log(Level.INFO,"Exception while getting solution list  "+e);
						}
						try 
						{
							if(conn != null)
							{
								conn.close();
							}
						} 
						catch (Exception e) 
						{
							logger.log(Level.INFO,"Exception while getting solution list  "+e);
							
						}
				}
				 
				request.setAttribute("mainjson", mainjson);
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception while getting solution list to lin solutions "+e); 
			e.printStackTrace();	
		}
		
		
		
	}

}
