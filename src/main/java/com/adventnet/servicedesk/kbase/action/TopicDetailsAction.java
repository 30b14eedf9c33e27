/*
 * Handles requests for knowledge-base topic pages: it prepares request attributes and picks a
 * Struts forward, or, for several AJAX-style parameters, writes an HTML fragment or status text
 * straight to the response and returns the forward for null. execute drives everything. It calls
 * setRequestProperties for the request being worked on, getTruncatedSubTopics with
 * truncateSubTopics for a topic's children, and invokeSearch for full-text search. It calls
 * displayInsertSolutions or searchInsertSolutions to render insertable solution rows, whose
 * tooltip text passes through encodeAttribute. A null userType in the session selects the portal
 * path, which checks portal settings first and later builds the full topic page itself, while a
 * set userType mostly forwards to showSolutionsList or showSearchDetails.
 */
package com.adventnet.servicedesk.kbase.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.form.SolutionHomeForm;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.lucene.util.SearchFiles;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.calvodex.supportcenter.apiv2.util.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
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

/**
 * This class is the action class for TopicDetailsAction 
 */

public class TopicDetailsAction extends Action
{
	/**
	 * Lazily created by getInstance; once set, the same instance is returned to every caller of
	 * that method.
	 */
	private static TopicDetailsAction topicDetailsAction = null;

	/** to log in case of error */
	private static Logger logger = Logger.getLogger(TopicDetailsAction.class.getName());

	public static TopicDetailsAction getInstance() throws Exception
	{
		// Created on the first call and reused on every later call.
		if(topicDetailsAction == null)
		{
			topicDetailsAction = new TopicDetailsAction();
		}
		return topicDetailsAction;
	}

	/**
	 * Method to get the details about the topic that needs to be viewed.
	 */
	public ActionForward execute(ActionMapping mapping,ActionForm form ,HttpServletRequest request,HttpServletResponse response)throws Exception
	{	
		new SDResourceBundle(request);
		// A null userType is treated as a portal visitor; this value steers the portal checks
		// here, the topic hierarchy step, and which forward the topic and search branches choose
		// further down.
		String userType = (String)request.getSession().getAttribute("userType");
		if( userType == null)
		{
			try
			{
				// A portalID parameter is stored in the session before getPortalID is called
				// below.
				String portID = request.getParameter("portalID");
				if(portID != null)
				{
					ServiceDeskUtil.getInstance().setPortalIdInSession(portID,request);
					
				}
			
			 Long portalID =  ServiceDeskUtil.getInstance().getPortalID(request);
				logger.log(Level.INFO,"PortalID for UserType Null ::::" , portalID);
			 
			 Long[] departmentIDs = ServiceDeskUtil.getInstance().getDepartmentIDsForPortal(portalID);
			 String errorPage = request.getParameter("errorPage");
			 Boolean isEnabled = (Boolean)DBUtilities.getInstance().getResultObject("PortalLayout",new Criteria(new Column("PortalLayout","PORTALID"), portalID, QueryConstants.EQUAL), "ISENABLED");
			 // A missing PortalLayout row gives null, which counts as disabled; for example null
			 // becomes false and leads to the enablePortal error page.
			 isEnabled = isEnabled == null ? false : isEnabled.booleanValue();
			 
			 // A disabled portal takes precedence over missing departments, because the department
			 // count is only checked when the portal is enabled.
			 if(!isEnabled)
			 {
				 errorPage = "enablePortal";
			 }
			 else if(departmentIDs.length < 1)
			 	  {
				 		errorPage = "configureDepts";
			 	  } 	 
			
			 // An errorPage value passed in the request is honoured only if it is one of these
			 // three names; any other value is ignored and processing continues.
			 if(errorPage != null && ("errorPage".equals(errorPage) || "enablePortal".equals(errorPage) || "configureDepts".equals(errorPage)))
			 {
				 request.setAttribute("errorPage", errorPage);  
				 return mapping.findForward("errorPage");
			 }    
			
			 ServiceDeskUtil.getInstance().getPortalDetails(request,portalID);
				
			}
			catch(Exception e)
			{
				// Any failure in the portal checks is only logged, so the request goes on to the
				// normal topic handling instead of an error page.
				logger.log(Level.INFO,"Exception while trying toget details of Business unit settings for CustomerPortal: ",e);
			}
			
		}

logger.log(Level.INFO,"Topic details action invoked.");
String requestID = request.getParameter("requestID");
// The tab label depends only on whether a requestID parameter is present.
if( requestID != null)
	request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.requests"));
else
	request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.solutions"));

		SolutionHomeForm solForm = (SolutionHomeForm) form;
	
		try
		{	
			String viewName = solForm.getViewName();
			// A form with no view name falls back to AllSolutions and gets its header; the chosen
			// name is written back to the form either way.
			if( viewName == null)
			{
				logger.log(Level.INFO,"Viewname is null and hence making AllSolutions");
				viewName = "AllSolutions";
				request.setAttribute("viewHeader",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solution.listview.allsolutions"));
			}
			solForm.setViewName(viewName);
			
			TreeMap views = SolutionUtil.getInstance().getDefaultViews(request);
			request.setAttribute("defaultViews",views); 
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE,"Exception Occured While Getting the Solution views",e);
		}
		
		// Only the portal path builds the topic tree, which is handed to getAsArrayList with the
		// attribute name topicHierarchy; a failure adds a failure message and the request
		// continues.
		if(userType==null){
			LinkedHashMap topics = new LinkedHashMap();
			try
			{
				topics = SolutionUtil.getInstance().getKBTopics(request);
				LinkedHashMap treemap = SolutionUtil.getInstance().getAllTopicsWithHierarchy(topics);
		    SolutionUtil.getInstance().getAsArrayList(treemap,request,"topicHierarchy");
			}
			catch(Exception e)
			{
				ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.failure.showalltopics"),true);
				logger.log(Level.SEVERE,"Exception while fetching the hierarchy of the topics : ",e);
			}
		}
		
		try{
			String getSolutions = request.getParameter("getSolutions");
			String searchSolution = request.getParameter("searchSolution");
			// getSolutions=getSolutions answers an AJAX call with rows for the solutions whose
			// TOPICID equals the topicID parameter; a missing or non-numeric topicID throws in new
			// Long and lands in the catch below, so the request falls through to the normal page
			// flow.
			if("getSolutions".equals(getSolutions) && getSolutions!=null){
				String value = null;
				String topicID = request.getParameter("topicID");
				Criteria criteria = new Criteria(new Column("Solution","TOPICID"),new Long(topicID),QueryConstants.EQUAL);
				SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("Solution"));
				sqImpl.addSelectColumn(new Column("Solution","SOLUTIONID"));
				sqImpl.addSelectColumn(new Column("Solution","TITLE"));
				sqImpl.setCriteria(criteria);
				// Only SOLUTIONID and TITLE are selected, which are the two columns
				// displayInsertSolutions reads.
				DataObject solDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);
				
				if(solDO!=null)
					value = displayInsertSolutions(solDO,"topics",request);

				// An empty DataObject leaves value null, so the localized no-solutions message is
				// sent instead.
				if(value == null)
				{
					value = "<table cellpadding=\"4\" cellspacing=\"0\" border=\"0\" width=\"100%\" class=\"fsize11\">"+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.mail.noSolutionsAvailable")+"</table>";
				}
				response.setCharacterEncoding("UTF-8");
				response.setContentType("text/plain");
				PrintWriter out = response.getWriter();
				out.print(value);
				out.close();
				// The body has already been written and closed, so the null forward ends the
				// request here.
				return mapping.findForward(null);
				
			}

			// Renders the topics as a flat list of links that call showSolutions with each topic
			// id; the list is read from the topicHierarchy request attribute after
			// getCategoriesList is called.
			if("getSolutionsHierachy".equals(getSolutions) && getSolutions!=null){
				String sol_details ="";
				SolutionUtil.getInstance().getCategoriesList(request);
				ArrayList treemap =(ArrayList)request.getAttribute("topicHierarchy");
				if( treemap.size()>0){
							for(int i= 0 ; i< treemap.size() ;i++){
							  CommonListForm f= (CommonListForm)treemap.get(i);
							  // Names are URL-decoded before being placed in the markup.
							  String sol_Name = URLDecoder.decode(f.getName(),"UTF-8");
							  String sol_Id = f.getId();
							  // The first item opens the ul element and later items are appended;
							  // the closing tag is added after the loop, so an empty list produces
							  // only the closing tag.
							  if(sol_details!="")
							  sol_details = sol_details + "<li style='cursor:pointer;'><nobr><a href='javascript:void(0)' style='text-decoration: none;' onClick='showSolutions(\""+sol_Id+"\");return false;'>" +sol_Name+"</a></nobr></li>"; 
							else
							    sol_details = "<ul class='insertSolTopList'><li style='cursor:pointer;'><nobr><a href='javascript:void(0)' style='text-decoration: none;' onClick='showSolutions(\""+sol_Id+"\");return false;'>" +sol_Name+"</a></nobr></li>"; 
							}
				}
				sol_details = sol_details + "</ul>";
				response.setCharacterEncoding("UTF-8");
                response.setContentType("text/plain");
				PrintWriter out = response.getWriter();
				out.print(sol_details);
				out.close();
				return mapping.findForward(null);
			}

			if("searchSolution".equals(searchSolution) && searchSolution!=null){
				String value = null;
				String searchText = null;
				// The search text is taken from the raw query string rather than getParameter:
				// each part whose name starts with search is decoded from the text after its first
				// equals sign, and the last such part wins. For search=disk%20full the text
				// becomes disk full.
				String [] queryParts = request.getQueryString().split("&");
				for(int i=0;i<queryParts.length;i++)
				{
					if(queryParts[i].startsWith("search"))
						searchText = URLDecoder.decode(queryParts[i].split("=",2)[1],"UTF-8");
				}
				// The search is limited to the current department; a null or empty id list leaves
				// value null and yields the no-results message.
				Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
				ArrayList solIDs = SolutionUtil.getInstance().getSearchSolutionIDs(searchText,departmentID,request);
				if(solIDs != null && solIDs.size()>0)
					value = searchInsertSolutions(solIDs,request);

				if(value == null)
				{
					value = "<table cellpadding=\"4\" cellspacing=\"0\" border=\"0\" width=\"100%\" class=\"fsize11\">"+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.mail.noResultsAvailable")+"</table>";
				}
				response.setCharacterEncoding("UTF-8");
				response.setContentType("text/plain");
				PrintWriter out = response.getWriter();
				out.print(value);
				out.close();
				return mapping.findForward(null);

			}

		}
		catch(Exception e)
		{
			// Failures in these three AJAX branches are only logged, and the request continues to
			// the delete and page handling below.
			logger.log(Level.INFO,"Exception Occured While Getting the Solution List for Topic",e);
		}
		// deleteSolution marks an AJAX delete; the response text starts with Success, Exception or
		// Warning, followed by the text of the operation_success, operation_failed or
		// operation_info request attribute.
		String confirmDelete = request.getParameter("deleteSolution");
		if(confirmDelete!=null)
		{
			// Stays a bare Success when the user is permitted but no ids were sent.
			String value = "Success";
			if(SDAuthorizationUtil.getInstance().isUserPermitted(request,"DeleteSolutions")){

				String solID = request.getParameter("solID");
				logger.log(Level.FINEST,"solID from the parameter is {0}",solID);
				String listView = request.getParameter("ListView");
				String solIDs[] = null;
				 // From a list view the ids arrive as one comma-separated checkbox value, so 12,15
				 // gives two ids; otherwise each solID parameter is one id.
				 if(listView!=null)
				  {
					 String solIDstr = request.getParameter("checkbox");
					 if(solIDstr!=null)
						 solIDs = solIDstr.split(",");
				  }
				 else
					 solIDs = request.getParameterValues("solID");
				int size = solIDs!=null?solIDs.length:0;
				if(size>0)
				{
					try
					{
						Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
						// The acting user id comes from the session attribute userID.
						SolutionUtil.getInstance().deleteSolutions(solIDs,((Long)request.getSession().getAttribute("userID")),departmentID);
						ServiceDeskUtil.addSuccessMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.viewtopic.deletesolution.success"));
						value = "Success" +(String) request.getAttribute("operation_success");
					
					}
					catch(DataAccessException dae)
					{
						logger.log(Level.SEVERE,"Exception occurred while deleting solution : ",dae);
						Hashtable ht  = new Hashtable();
						ht.put("ER_NO_DATA_EXISTS",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.viewtopic.deletesolution.failure.nodata"));
						ht.put("ER_ROW_IS_REFERENCED",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.viewtopic.deletesolution.failure.referenced"));	
						ht.put("Default_Message",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.viewtopic.deletesolution.failure.defaulterror"));
						// The DataAccessException error code picks the message: the no-data and
						// row-referenced codes get their own text, and any other code gets the
						// default.
						ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(),request,ht);
						value = "Exception" +(String) request.getAttribute("operation_failed");
					}
					catch(Exception e)
					{
						logger.log(Level.SEVERE,"Exception occurred while deleting solution : ",e);
						ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.viewtopic.deletesolution.failure.defaulterror"),true);
						value = "Exception" +(String) request.getAttribute("operation_failed");
					}
				}
			}
			else
			{
				 ServiceDeskUtil.addInfoMessage(request,"You are not authorized to Delete the Solutions");
				 value = "Warning" +(String) request.getAttribute("operation_info"); 
			}
			response.setCharacterEncoding("UTF-8");
			response.setContentType("text/plain");
			PrintWriter out = response.getWriter();
			out.print(value);
			out.close();
		
			return mapping.findForward(null);
		}	
		
		// forwardedFrom carries a search string; it is taken from a request attribute first and
		// parsed from the query string only when that attribute is absent.
		String forwardedFrom = (String) request.getAttribute("forwardedFrom");
		System.out.println("forwardedFrom in TopicDetailAction issssss " + forwardedFrom);
		if(forwardedFrom == null)
		{
			String params[] = null;
			try
			{					
				// A missing query string, or a forwardedFrom part with nothing after the equals
				// sign, throws here and is only logged, leaving forwardedFrom null.
				params 		  = request.getQueryString().split("&");										
				for (int i=0;i<params.length;i++)
				{
					if(params[i].startsWith("forwardedFrom"))
				 {
					forwardedFrom = URLDecoder.decode(params[i].split("=")[1],"UTF-8");
					logger.log(Level.FINE,"forwardedFrom from URLdecode = "+forwardedFrom);
				 }
				}
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE,"Exception occurred while Parsing thr request parameters : ",e);
			}
		}
		
		// Stored back so the page sees the value whichever source it came from.
		if(forwardedFrom!=null)
			request.setAttribute("forwardedFrom",forwardedFrom);
		
		/**
		 * For Inserting the solutions to the request details.
		 */ 
		
		if(requestID!=null)
		{
			Hashtable woHash = null; 
			try
			{
				// setRequestProperties throws ServiceDeskException with the no-data code when the
				// work order is missing, which the first catch maps to its own message.
				woHash = setRequestProperties(new Long(requestID));
				if(!woHash.isEmpty())
					request.setAttribute("requestProps",woHash);
			}
			catch(ServiceDeskException sde)
			{
				Hashtable ht  = new Hashtable();
				ht.put("ER_NO_DATA_EXISTS",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.viewtopic.resolution.failure.nodata"));
				ht.put("Default_Message",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.viewtopic.resolution.failure.defaulterror"));
				ServiceDeskUtil.getInstance().handleException(sde.getErrorCode(),request,ht);
				logger.log(Level.SEVERE,"Exception while fetching the request details ",sde);
			}
            catch(DataAccessException dae)
            {
            	Hashtable ht  = new Hashtable();
				ht.put("Default_Message",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.viewtopic.resolution.failure.defaulterror"));
				ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(),request,ht);
				logger.log(Level.SEVERE,"Exception while fetching the request details ",dae);
            }
			catch(Exception e)
			{
				ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.viewtopic.resolution.failure.defaulterror"),true);
				logger.log(Level.SEVERE," Exception while trying to get the request details : ",e);
			}
			
			// When no search string was given and no topic id is requested, the work order's title
			// becomes the search string, so the page opens on a search for the request's title.
			if( forwardedFrom  == null && woHash != null && !woHash.isEmpty() && request.getParameter("id") == null){
				
				forwardedFrom = (String) woHash.get("TITLE");
			}
			// A header parameter goes straight to the search details view once the request
			// properties are set.
			if(request.getParameter("header")!=null)
				return mapping.findForward("showSearchDetails");
		}
		/**
		 * Getting Solutions Belonging to this topic
		 * Getting Sub Topics of this topic.
		 */ 

		if(forwardedFrom==null)
		{	
			// The id parameter is the topic being browsed.
			String id = request.getParameter("id");
			logger.log(Level.FINEST,"id from the parameter is {0}",id);
			if( id!=null)
				solForm.setChooseTopic(id.toString());
			
			// Users with a userType take a shorter path: without a topic they go to the solution
			// list; with one, the topic hierarchy and its sub-topic ids are stored for the search
			// details view, and a lookup failure falls back to the solution list.
			if(userType!=null){
				if(request.getParameter("id")==null){
					return mapping.findForward("showSolutionsList");
				}else{
				ArrayList TopicIds = null;
				try{
					SolutionUtil.getInstance().getHierarchy(request,new Long(id));
					TopicIds =SolutionUtil.getInstance().getSubTopicIds(new Long(id));
				}catch(Exception e)
				{	
					logger.log(Level.INFO,"Exception Occuered While fetching Topics "+e);
					return mapping.findForward("showSolutionsList");
				}
				request.setAttribute("CategoryIds",TopicIds);
				request.setAttribute("TopicId",id);
				return mapping.findForward("showSearchDetails");
				}
			}
			
			// Each of the following steps has its own catch, so one failure adds a message without
			// stopping the others; a missing id makes each new Long(id) throw, so only failure
			// messages are added.
			try
			{
				LinkedHashMap subtopics = SolutionUtil.getInstance().getSubTopics(new Long(id));
				request.setAttribute("topicList",subtopics);
			}
			catch(Exception e)
			{
				ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.viewtopic.failure.subtopics"),true);
				logger.log(Level.SEVERE,"Exception while fetching the sub-topics for the topic "+id+" : ",e);
			}
			try
			{
				// Maps each direct sub-topic id to a shortened map of that sub-topic's own
				// children, for a compact listing.
				LinkedHashMap subTopics = getTruncatedSubTopics(new Long(id));
				request.setAttribute("subTopics",subTopics);
			}
			catch(Exception e)
			{
				ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.viewtopic.failure.truncatedsubtopics"),true);
				logger.log(Level.SEVERE,"Exception while fetching the truncated sub-topics for the topic "+id+" : ",e);
			}
			try
			{
				Long portalID = ServiceDeskUtil.getInstance().getPortalID(request);
				Long[] departmentIDs = ServiceDeskUtil.getInstance().getDepartmentIDsForPortal(portalID);
				SelectQueryUtil cv = SelectQueryUtil.getInstance();
				Criteria criteria = new Criteria(new Column("solution","TOPICID"),new Long(id),QueryConstants.EQUAL);
				// The solution list is restricted to this topic and to the departments of the
				// current portal, and AdminUtil then sets the list view range from this model.
				CVTableModelImpl model =  (CVTableModelImpl)cv.getSolutionCVModel(criteria,userType,departmentIDs,portalID);
				logger.log(Level.INFO,"Solution model : {0}",model);
				request.setAttribute("listSolution",model);
				/* For settting the ListView range.
				 */
				AdminUtil.setListViewRange(request,model);
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE,"Exception while listing solutions : ",e);
				ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.viewtopic.failure.solutions"),true);
			}
			
			/*For Setting the available filters and its values.
			 */
			AdminUtil.setViewOptionsList(request);
			// Set only when present, since new Long(null) here would throw outside any catch.
			if(id!=null)
				request.setAttribute("id",new Long(id));
			return mapping.findForward("success");
		}
		/**
		 * Search Solutions according to the string passed in the page.
		 */	
		else 
		{
			
			// forwardedFrom serves as both the search text and the SearchString attribute.
			logger.log(Level.INFO,"Forwarded from : {0}",forwardedFrom);
			if(forwardedFrom!=null)
			{
				String forwardTo = "SearchResults";
				logger.log(Level.INFO,"Going to search with string : {0}",forwardedFrom);
				request.setAttribute("SearchString",forwardedFrom);
				request.setAttribute("forwardedFrom",forwardedFrom);
				try
				{
					// Only the portal path runs the full-text search here;
					// action=getPervNextResult selects the SearchResultsList forward used for
					// paging instead of the full SearchResults page.
					if(userType == null){
				    invokeSearch(forwardedFrom,request);
				    String action = request.getParameter("action");
					if( action != null && "getPervNextResult".equals(action))
						forwardTo ="SearchResultsList";
					else
						forwardTo = "SearchResults";
					}
				}
				catch(Exception e)
				{
					logger.log(Level.INFO,"Exception occuered while search"+e);
				}
				  // Breadcrumb text naming the searched string.
				  request.setAttribute("Hierarchy"," > Search Solutions "+"\""+forwardedFrom+"\" ");
				if(userType == null)
					return mapping.findForward(forwardTo);
			}
				// Users with a userType land here and go to the search details view.
				return mapping.findForward("showSearchDetails");
		}
	}

/**
 *
 * This method would return a hash having key as the topic id and 
 * the value as another hash of truncated sub-topics.
 * If the sub-topic length exceeds ,then an entry is added as {-1, "truncated"}.
 */

private LinkedHashMap getTruncatedSubTopics(Long topicID)  throws Exception
{
	// Two levels are read: the topic's direct sub-topics, then each sub-topic's own children,
	// shortened by truncateSubTopics. One getSubTopics call is made for the topic plus one per
	// child, and the result keeps the child order returned by getSubTopics.
	logger.entering("TopicDetailsAction","getTruncatedSubTopics");
	LinkedHashMap hash = new LinkedHashMap();
	LinkedHashMap subtopics = SolutionUtil.getInstance().getSubTopics(topicID);
	Set subtopicsSet = subtopics.entrySet();
	Iterator subtopicsIt = subtopicsSet.iterator();
	while(subtopicsIt.hasNext())
	{
		Map.Entry entry = (Map.Entry)subtopicsIt.next();
		Long subtopicID = (Long)entry.getKey();
		String subtopicName = (String)entry.getValue();
		LinkedHashMap orgsubTopicsHash = SolutionUtil.getInstance().getSubTopics(subtopicID);
		LinkedHashMap truncSubTopic = truncateSubTopics(orgsubTopicsHash);
		logger.log(Level.FINEST,"subTopics for the topic {0} is {1}",new Object[]{subtopicID,truncSubTopic});
		hash.put(subtopicID,truncSubTopic);
	}
	logger.exiting("TopicDetailsAction","getTruncatedSubTopics",hash);
	return hash;
}
/**
 *
 * Truncate the Sub-Topics if the joined names exceed 24 characters.
 */ 
private LinkedHashMap truncateSubTopics(LinkedHashMap subTopicsHash)
{
	logger.entering("TopicDetailsAction","truncateSubTopics",subTopicsHash);
	// Names are joined newest-first with a comma and space after each, and the running length
	// decides when to stop.
	String checkTopicLength = null;
	LinkedHashMap truncSubTopic = new LinkedHashMap();
	Set subTopicsSet = subTopicsHash.entrySet();
	Iterator keys = subTopicsSet.iterator();
	while(keys.hasNext())
	{
		Map.Entry entry = (Map.Entry)keys.next();
		Long topicID = (Long)entry.getKey();
		String topicName = (String)entry.getValue();
			
		if( checkTopicLength == null)
			checkTopicLength = topicName+", ";
		else
			checkTopicLength = topicName+", "+checkTopicLength;
			
		// With children Network, Printers and Email Servers, the checks are Network, at 9
		// characters, then Printers, Network, at 19, both kept; adding Email Servers makes 34,
		// which exceeds 24.
		if (checkTopicLength.length() > 24)
		{
			// The key -1 with value truncated marks that more children exist, and the loop stops
			// so no later names are added; an empty input returns an empty map.
			truncSubTopic.put(new Long(-1),"truncated");
			break;
		}
		else
			truncSubTopic.put(topicID,topicName);
	}
	logger.exiting("TopicDetailsAction","truncateSubTopics",truncSubTopic);
	return truncSubTopic;
}
	
private Hashtable setRequestProperties(Long requestID) throws Exception
{
	// Collects the display fields of one work order: REQUESTID and TITLE from WorkOrder, and the
	// category, priority, level and status names resolved from the ids in WorkOrderStates.
	Hashtable woHash = new Hashtable();
	Row row = new Row("WorkOrder");
	row.set("WORKORDERID",requestID);
	DataObject woDO = ResourcesUtil.getInstance().getPersistenceRemote().getForPersonality("WorkOrder",row);
	logger.log(Level.FINEST,"woDO : {0}",woDO);
	// An empty result throws with the ER_NO_DATA_EXISTS code, which execute's ServiceDeskException
	// catch turns into the no-data message.
	if(woDO.isEmpty())
	{
		ServiceDeskException sde = new ServiceDeskException("WorkOrder does not exist.");
		sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
		throw sde;
	}
	if(woDO.containsTable("WorkOrder"))
	{
		woHash.put("REQUESTID",requestID);
		Row woRow = woDO.getFirstRow("WorkOrder");
		String Title = (String)woRow.get("TITLE");
		woHash.put("TITLE",Title);
	}
	// The ids stay null when WorkOrderStates is absent, and the SDUtil lookups are then called
	// with null.
	Integer categoryID=null;
	Integer priorityID=null;
	Integer levelID=null;
	Integer statusID=null;
	if(woDO.containsTable("WorkOrderStates"))
	{
		Row wosRow = woDO.getFirstRow("WorkOrderStates");
		categoryID = (Integer)wosRow.get("CATEGORYID");
		priorityID = (Integer) wosRow.get("PRIORITYID");
		levelID = (Integer) wosRow.get("LEVELID");
		statusID = (Integer) wosRow.get("STATUSID");

	}
	String category = SDUtil.getCategoryName(categoryID,null);
	String priority = SDUtil.getPriorityName(priorityID,null);
	String level = SDUtil.getLevelName(levelID,null);
	String status = SDUtil.getStatusName(statusID,null);

	// Any name that comes back null is shown as Not Assigned, so all four of these keys are always
	// present in the result.
	if(category!=null)
		woHash.put("CATEGORY",category);
	else
		woHash.put("CATEGORY","Not Assigned");
	
	if(priority!=null)
		woHash.put("PRIORITY",priority);
	else
		woHash.put("PRIORITY","Not Assigned");
	
	if(level!=null)
		woHash.put("LEVEL",level);
	else
		woHash.put("LEVEL","Not Assigned");
	
	if(status!=null)
		woHash.put("STATUS",status);
	else
		woHash.put("STATUS","Not Assigned");

	return woHash;
}

/**
 * Splits a search phrase into lower-cased keywords, keeping each double-quoted phrase as one entry
 * with its quotes: foo "bar baz" qux gives foo, "bar baz" and qux. An unmatched quote takes the
 * text up to the next space without the quote, so a "bc gives a and bc.
 */
private List splitWord(String word)
	{
		if(word == null)
			return null;

		int nextIndex = 0;
		String keyWord = null;
		int index = word.indexOf("\"");
		List words = new ArrayList();
		if(index == -1)
		{
			words.addAll(getKeyWords(word));
		}
		else
		{
			if(index > 0)
			{
				keyWord = word.substring(0, index);
				keyWord = keyWord.trim();
				if( ! keyWord.equals(" "))
					words.addAll(getKeyWords(keyWord));
			}
			nextIndex = 0;
			while (index != -1)
			{
				// The search for the closing quote starts just after the opening one.
				nextIndex = word.indexOf("\"",index+1);
				if(nextIndex == -1)
				{
					nextIndex = word.indexOf(" ",index+1);
					if(nextIndex == -1)
						nextIndex = word.length();
					keyWord = word.substring(index+1,nextIndex );
					if( ! keyWord.trim().equals(""))	// if the key is only spaces ignore
						words.add(keyWord.toLowerCase());
				}
				else
				{
					keyWord = word.substring(index,nextIndex +1);
					if( ! keyWord.trim().equals(""))	// if the key is only spaces ignore
						words.add(keyWord.toLowerCase());
				}
				// Text between this phrase and the next opening quote is split into plain words.
				index = word.indexOf("\"",nextIndex+1);

				if(index != -1)
				{
					int diff = index - nextIndex;
					if(diff > 1)
					{
						keyWord = word.substring(nextIndex+1,index);
						keyWord = keyWord.trim();
						if( ! keyWord.equals(" "))
							words.addAll(getKeyWords(keyWord));
					}

				}
			}
			// Whatever follows the last phrase is split into plain words; an empty tail yields no
			// tokens, so nothing is added.
			if(nextIndex != -1 && nextIndex != word.length())
			{
				keyWord = word.substring(nextIndex+1, word.length());
				keyWord = keyWord.trim();
				if( ! keyWord.equals(" "))
					words.addAll(getKeyWords(keyWord));
			}
		}
		return words;
	}

	/**
	 * Replaces the five characters that are special in HTML with entity references, so Tom's <b>
	 * becomes Tom&#39;s &lt;b&gt;; the result goes into single-quoted title attributes, and null
	 * returns null.
	 */
	private static String encodeAttribute(String text)
	{
		if(text == null)
			return null;
		StringBuilder sb = new StringBuilder(text.length());
		for(int i=0;i<text.length();i++)
		{
			char c = text.charAt(i);
			switch(c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Splits on StringTokenizer's default whitespace characters and lower-cases each token; an
	 * empty or blank string gives an empty list.
	 */
	private static List getKeyWords(String word)
	{
		List keyWords = new ArrayList();
		StringTokenizer tokenizer = new StringTokenizer(word);
		while (tokenizer.hasMoreTokens())
		{
			String keyWord = tokenizer.nextToken();
			keyWords.add(keyWord.toLowerCase());
		}
		return keyWords;
	}
	/**
	 * Performs the lucene search
	 */
	public void invokeSearch(String forwardedFrom,HttpServletRequest request)throws Exception
	{
		// Results reach the page as the solutionVector and solutionHash attributes, and the module
		// attribute is set to Solution.
		try
		{
			request.setAttribute("module","Solution");
			// Without paging parameters the page covers results 1 to 10; solStartIndex=11 and
			// solLastIndex=20 also give a range of 20-11+1 = 10.
			int solStartIndex=1,solLastIndex=10;
			String siStr = request.getParameter("solStartIndex");
			String liStr = request.getParameter("solLastIndex");
			if(siStr!=null)
				solStartIndex = Integer.parseInt(siStr);
			if(liStr!=null)
				solLastIndex = Integer.parseInt(liStr);

			int solIndexRange = solLastIndex-solStartIndex+1;

			String[] modules = {"Solution"};
			Long portalID = ServiceDeskUtil.getInstance().getPortalID(request);
			Long[] department = ServiceDeskUtil.getInstance().getDepartmentIDsForPortal(portalID);
			// Searches the Solution module across all departments of the portal;
			// getSolutionSearchVector then keeps the hits between the start and last indexes.
			Hashtable hash = SearchFiles.search( forwardedFrom,modules,department);
			ArrayList parentIDs =(ArrayList)hash.get("Solution");
			Vector solVec = SolutionUtil.getInstance().getSolutionSearchVector(parentIDs,solStartIndex, solLastIndex,request);
			logger.log(Level.INFO,"solVec :::: "+solVec);
			request.setAttribute("solutionVector",solVec);	
			HashMap solutionHash = new HashMap();
			// The indexes and range are stored so the page can build previous and next links.
			solutionHash.put("solStartIndex",solStartIndex);
			solutionHash.put("solLastIndex",solLastIndex);
			solutionHash.put("solIndexRange",solIndexRange);
			request.setAttribute("solutionHash",solutionHash);
						
		}
		catch(Exception e)
		{
			// A non-numeric index parameter or a search failure only adds a failure message;
			// SearchText is still set below.
			ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.viewtopic.failure.searchedsolutions"),true);
			logger.log(Level.SEVERE,"Error while fetching searched solutions : ",e);
		}
		request.setAttribute("SearchText",forwardedFrom);
	}
	
	/**
	 * Returns a criteria matching the IDs of the solutions selected by the given criteria.
	 * @param criteria The criteria used to select the solutions.
	 * @return An IN criteria on the solution IDs, or null if no solution matches.
	 * @throws java.lang.Exception while fetching the solutions.
	 */ 
	public Criteria getSearchCriteria(Criteria criteria) throws Exception
	{
		// The joins let the caller's criteria refer to topics, creation and update info, the
		// creating and updating users under the aliases Creator and Updater, keywords and status
		// definitions, while only SOLUTIONID is selected.
		SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("Solution"));
		Join join = new Join("Solution","SolutionInfo",new String[]{"SOLUTIONID"},new String[]{"SOLUTIONID"},Join.INNER_JOIN);
		sqImpl.addJoin(join);
		Join join1 = new Join("Solution","KB_Topics",new String[]{"TOPICID"},new String[]{"TOPICID"},Join.LEFT_JOIN);
		sqImpl.addJoin(join1);
		Join join2 = new Join("SolutionInfo","SolutionCreationInfo",new String[]{"SOLUTIONID"},new String[]{"SOLUTIONID"},Join.LEFT_JOIN);
		sqImpl.addJoin(join2);
		Join join3 = new Join("SolutionInfo","SolutionUpdationInfo",new String[]{"SOLUTIONID"},new String[]{"SOLUTIONID"},Join.LEFT_JOIN);
		sqImpl.addJoin(join3);
		Join join4 = new Join("SolutionUpdationInfo","AaaUser",new String []{"LASTUPDATEDBY"},new String []{"USER_ID"},"SolutionUpdationInfo","Updater",Join.LEFT_JOIN);
		sqImpl.addJoin(join4);
		Join join5 = new Join("SolutionCreationInfo","AaaUser",new String []{"CREATEDBY"},new String []{"USER_ID"},"SolutionCreationInfo","Creator",Join.LEFT_JOIN);
		sqImpl.addJoin(join5);
		Join join6 = new Join("Solution","Solution_Keywords",new String[]{"SOLUTIONID"},new String[]{"SOLUTIONID"},Join.LEFT_JOIN);
		sqImpl.addJoin(join6);
		Join join7 = new Join("Solution","Sol_StatusDefinition",new String[]{"STATUSID"},new String[]{"STATUSID"},Join.LEFT_JOIN);
		sqImpl.addJoin(join7);
		sqImpl.addSelectColumn(new Column("Solution","SOLUTIONID"));
		sqImpl.setCriteria(criteria);
		DataObject solDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);
		Iterator it = solDO.getRows("Solution");
		ArrayList vtrID = new ArrayList();
		Long id = null;
		while(it.hasNext())
		{
			Row row = (Row)it.next();
			id = (Long)row.get("SOLUTIONID");
			vtrID.add(id);
		}
		Criteria serachCrit = null;
		// When nothing matches, the method returns null rather than an empty IN list.
		if(vtrID.size()>0)
			serachCrit = new Criteria(new Column("solution","SOLUTIONID"),vtrID.toArray(),QueryConstants.IN);
		return serachCrit;
	}
	
	public String displayInsertSolutions(DataObject solDO,String from, HttpServletRequest request)throws Exception
	{
		// Builds table rows for inserting a solution: each row links to insertSolution with the
		// solution id, shows the title cut to 100 characters by getUnHTMLTrimmedString with the
		// encoded full title as tooltip, and has a hidden insert link that ShowHide toggles on
		// hover.
		String value=null;
		if( solDO != null && !solDO.isEmpty())
		 {
			 
					Iterator it = null;
					// from names the table whose rows are read: Solution for topics, lowercase
					// solution for search.
					if("topics".equals(from))
						 it= solDO.getRows("Solution");
					else if("search".equals(from))
							it= solDO.getRows("solution");
							
						// j numbers the hidden spans SolutionInsert1, SolutionInsert2 and so on,
						// and it also advances for null rows.
						int j=1;
						while(it.hasNext()){
					Row row =(Row)it.next();
					if(row!=null)
					{
							Long solId = (Long)row.get("SOLUTIONID");
							String title = (String)row.get("TITLE");
							String trimmedTitle = StringUtil.getInstance().getUnHTMLTrimmedString(title,100);
							title = encodeAttribute(title);
							String id = "SolutionInsert"+j ;
							if(value!=null)
								value = value+"<tr onMouseOut=\"styleSwap(this, 'normal', 'hover', 'insertSolSearhListbg'),ShowHide('"+id+"');\" onMouseOver=\"styleSwap(this, 'hover', 'normal', 'insertSolSearhListbg'),ShowHide('"+id+"');\"><td><a href=\"#\" onclick=\"javascript:insertSolution('"+solId+"');return false;\" class=\"LinkTxtblue\" title='"+title+"' >"+trimmedTitle+"</a></td><td nowrap=\"nowrap\" align=\"right\" width=\"120\" ><span style=\"display:none;\" id=\""+id+"\"><a href=\"#\" onclick=\"javascript:insertSolution('"+solId+"');return false;\" class=\"LinkTxtblue\" >"+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.mail.insertSolution")+"</a></span></td></tr>";
							else
								value = "<tr onMouseOut=\"styleSwap(this, 'normal', 'hover', 'insertSolSearhListbg'),ShowHide('SolutionInsert1');\" onMouseOver=\"styleSwap(this, 'hover', 'normal', 'insertSolSearhListbg'),ShowHide('SolutionInsert1');\"><td><a href=\"#\" onclick=\"javascript:insertSolution('"+solId+"');return false;\" class=\"LinkTxtblue\" title='"+title+"' >"+trimmedTitle+"</a></td><td nowrap=\"nowrap\" align=\"right\" width=\"120\" ><span style=\"display:none;\" id=\"SolutionInsert1\"><a href=\"#\" onclick=\"javascript:insertSolution('"+solId+"');return false;\" class=\"LinkTxtblue\" >"+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.mail.insertSolution")+"</a></span></td></tr>";
					}
					j++;
				}
				
				// The rows are wrapped in one table only when solDO has data; otherwise null is
				// returned and the caller sends its own message.
				value="<table cellpadding=\"4\" cellspacing=\"0\" border=\"0\" width=\"100%\">"+value+"</table>";
				
	     }
				
		return value;			
		}
	
	public String searchInsertSolutions(ArrayList solIDs,HttpServletRequest request)throws Exception
	{
		// Uses the same row markup as displayInsertSolutions, but fetches each title with a
		// separate query per id and cuts it to 39 characters; each element's toString must parse
		// as a long, and spans are numbered by list position plus one.
		String value=null;
	   for(int i=0;i<solIDs.size();i++)
		{
			
							Long solId = new Long(solIDs.get(i).toString());
							Criteria solCrit = new Criteria(new Column("Solution","SOLUTIONID"),solId,QueryConstants.EQUAL);
							String title = (String)DBUtilities.getInstance().getResultObject("Solution",solCrit,"TITLE"); 
							String trimmedTitle = StringUtil.getInstance().getUnHTMLTrimmedString(title,39);
							title = encodeAttribute(title);
							String id = "SolutionInsert"+(i+1) ;
							if(value!=null)
								value = value+"<tr onMouseOut=\"styleSwap(this, 'normal', 'hover', 'insertSolSearhListbg'),ShowHide('"+id+"');\" onMouseOver=\"styleSwap(this, 'hover', 'normal', 'insertSolSearhListbg'),ShowHide('"+id+"');\"><td><a href=\"#\" onclick=\"javascript:insertSolution('"+solId+"');return false;\" class=\"LinkTxtblue\" title='"+title+"' >"+trimmedTitle+"</a></td><td nowrap=\"nowrap\" align=\"right\" width=\"120\" ><span style=\"display:none;\" id=\""+id+"\"><a href=\"#\" onclick=\"javascript:insertSolution('"+solId+"');return false;\" class=\"LinkTxtblue\" >"+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.mail.insertSolution")+"</a></span></td></tr>";
							else
								value = "<tr onMouseOut=\"styleSwap(this, 'normal', 'hover', 'insertSolSearhListbg'),ShowHide('SolutionInsert1');\" onMouseOver=\"styleSwap(this, 'hover', 'normal', 'insertSolSearhListbg'),ShowHide('SolutionInsert1');\"><td><a href=\"#\" onclick=\"javascript:insertSolution('"+solId+"');return false;\" class=\"LinkTxtblue\" title='"+title+"' >"+trimmedTitle+"</a></td><td nowrap=\"nowrap\" align=\"right\" width=\"120\" ><span style=\"display:none;\" id=\"SolutionInsert1\"><a href=\"#\" onclick=\"javascript:insertSolution('"+solId+"');return false;\" class=\"LinkTxtblue\" >"+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.mail.insertSolution")+"</a></span></td></tr>";
		}
		     value="<table cellpadding=\"4\" cellspacing=\"0\" border=\"0\" width=\"100%\">"+value+"</table>";
		     return value;
	}
	}
