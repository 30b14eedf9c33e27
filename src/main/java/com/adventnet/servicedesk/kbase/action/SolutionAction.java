/*
 * Serves the knowledge-base solution screens through one Struts execute method that branches on
 * the "action" request parameter. The rating, comment, moderation and status branches write a JSON
 * or text body straight to the response and return null, so no view is forwarded. If none of those
 * branches returns, control falls through to page flows chosen by other parameters: prefilling a
 * new solution from a request (woID), editing or viewing a solution (solID), adding or saving one
 * from a JSON "items" payload, or showing the empty add form. Viewing depends on checkPublic and
 * isSolViewable, then bumps the hit count and the recent-items list in separate transactions. The
 * session attributes userType and userID are read once at the start and steer every permission
 * decision; a null userType takes the customer-portal path.
 */
package com.adventnet.servicedesk.kbase.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.customer.util.CustomersUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

/**
 * Struts action for solution screens; all request state lives in locals of execute, and the only
 * instance state is the two helper references set by the constructor.
 */
public class SolutionAction extends CommonAction {

    public SolutionAction() throws Exception {
        // Java runs the "= null" field initializers below before this constructor body, so these
        // assignments are the values that survive, despite the fields being declared after the
        // constructor.
        sdUtil = ServiceDeskUtil.getInstance();
        sdpAuthUtil = SDAuthorizationUtil.getInstance();
    }

    /**
     * One logger shared by every instance; most branches log both through it and through
     * printStackTrace.
     */
    private static Logger logger = Logger.getLogger(SolutionAction.class.getName());

    private ServiceDeskUtil sdUtil = null;

    private SDAuthorizationUtil sdpAuthUtil = null;

    /**
     * This method is overridden and does the processing required for Solutions like add, edit, view and comments
     */



    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // A failure in the parent's execute is logged and swallowed, so requests without
        // credentials still reach the solution logic with a null userType in the session.
        try {
            super.execute(mapping, form, request, response);
        } catch (Exception e) {
            logger.log(Level.INFO, "Credential is null");
        }
        // Both attributes are null for a visitor who is not logged in; userID is passed as-is to
        // the rating and comment helpers, so they receive null in that case.
        String userType = (String) request.getSession().getAttribute("userType");
        Long userID = (Long) request.getSession().getAttribute("userID");
        // With no userType, only the portal identified by the request has its details loaded; any
        // failure here is logged at INFO and the request carries on without those details.
        if (userType == null) {
            try {
                Long portalID = sdUtil.getPortalID(request);
                sdUtil.getPortalDetails(request, portalID);
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception while trying toget details of Business unit settings for CustomerPortal: ", e);
            }
        } else 
        {
        	request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.solutions"));
        	String sol_Mode = request.getParameter("mode");
        	// The views lookup is skipped only for mode "viewSol"; a missing mode or any other
        	// value loads both view lists.
        	if(sol_Mode==null || !"viewSol".equals(sol_Mode)) // To avoid get views in table mode of solution
            {
        		try {
        			// A views failure does not stop the request; it queues a failure message for
        			// the page and processing continues.
        			setSolutionViews(request);
        		} catch (Exception e) {
                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.failure.showalltopics"), true);
                	logger.log(Level.SEVERE, "Exception while getting views : ", e);
        		}
            }
        }
        // This department comes from the request; the rating and comment branches replace it with
        // the solution's own department when userType is null.
        Long departmentID = sdUtil.getDepartmentID(request);
        String action = request.getParameter("action");
        logger.log(Level.INFO, "action ::: "+action);
        // Default body for the JSON branches: if a permission or config check fails and nothing
        // else sets value, the client receives "Success", e.g. a requester rating a solution while
        // SHOWSOLRATING is off.
        String value = "Success";
        
        // Anything thrown here outside an inner catch, such as malformed "items" in makeSolActive
        // or a failure in getSolJsonForActions, is only logged by the outer catch, and execution
        // falls through to the page flows that follow.
        try {                      
        	
        	if("rateSolution".equals(action))
        	{
        		try {
        			
                	String solID = request.getParameter("id");
                	// Visitors who are not logged in have no session department, so the solution's
                	// own department decides which configuration applies.
                	departmentID = userType!=null? departmentID: SolutionUtil.getInstance().getDepartmentForSolution(new Long(solID));
                			
                	// Technicians may always rate; everyone else only when SHOWSOLRATING is true
                	// for that department. The (boolean) cast unboxes, so a null config value
                	// throws and the catch turns the body into "Exception".
                	if("Technician".equals(userType) || (boolean) sdUtil.getDefaultConfigValue(departmentID, "SHOWSOLRATING"))
                	{
                		String isLiked = request.getParameter("isLiked");
                    	// isLiked is passed through unparsed; the helper returns the updated
                    	// counts, which are sent back as {"LIKES":n,"DISLIKES":m}.
                    	HashMap hash = SolutionUtil.getInstance().rateSolution(new Long(solID), isLiked, userID);

                    	JSONObject json = new JSONObject();
                    	json.put("LIKES", hash.get("LIKES"));
                    	json.put("DISLIKES", hash.get("DISLIKES"));
                    	
                    	value = json.toString();
                	}
                	
                } catch (Exception e) {
                	value = "Exception";                	
                	e.printStackTrace();
                }
                // Writing and closing the body here and returning null tells Struts the response
                // is complete and no forward should be resolved.
                response.setCharacterEncoding("UTF-8");
                response.setContentType("application/json");
                PrintWriter out = response.getWriter();
                out.print(value);
                out.close();
                return null;
        	}
        	else if("getHistory".equals(action))
        	{
        		try {
        			
                	// Only technicians get the HISTORY attribute; other users are still forwarded
                	// to solComments, just without history data.
                	if("Technician".equals(userType))
                	{
                		String solID = request.getParameter("id");
                    	TreeMap treeMap = SolutionUtil.getInstance().getSolutionCommentsHistory(new Long(solID));
                    	request.setAttribute("HISTORY", treeMap);
                    }
                } catch (Exception e) {
                	value = "Exception";
                	logger.log(Level.SEVERE, "Exception while getting solution history list ");
                	e.printStackTrace();
                }
        		return mapping.findForward("solComments");
        	}
        	else if("getComments".equals(action))
        	{
        		try {
        			
                	String solID = request.getParameter("id");
                	departmentID = userType!=null? departmentID: SolutionUtil.getInstance().getDepartmentForSolution(new Long(solID));
                			
                	// Same visibility rule as rating, but keyed on SHOWSOLCOMMENTS, so departments
                	// can expose comments and ratings independently.
                	if("Technician".equals(userType) || (boolean) sdUtil.getDefaultConfigValue(departmentID, "SHOWSOLCOMMENTS"))
                	{
                		String rangeStr = request.getParameter("startIndex");
                		// startIndex defaults to 1 and is used with a fixed page size of 20; a
                		// non-numeric value throws NumberFormatException and the body becomes
                		// "Exception".
                		Integer index = rangeStr!=null ? new Integer(rangeStr): new Integer(1);
                		
                		// Sort order is a per-department setting, so every comment listing in this
                		// method reads it again with whichever departmentID is in effect.
                		String solCommentsSortType = (String) sdUtil.getDefaultConfigValue(departmentID, "SOL_COMMENTS_SORTTYPE");
                    	JSONObject json = SolutionUtil.getInstance().getSolutionComments(new Long(solID), userType, userID, index, 20, solCommentsSortType, null);
                    	// get reviewerrole 
                    	if(userType!=null)
                    	{
                        	// The client uses hasApproalRole to decide whether to show moderation
                        	// controls; visitors who are not logged in are always given false
                        	// without asking the authorization helper.
                        	json.put("hasApproalRole", sdpAuthUtil.isUserPermitted(request,"SolutionsApprove"));

                    	}
                    	else
                    	{
                        	json.put("hasApproalRole", false);

                    	}
                    	value = json.toString();
                	}
                	
                } catch (Exception e) {
                	value = "Exception";
                	logger.log(Level.SEVERE, "Exception while getting solution comments list ");
                	e.printStackTrace();
                }
                response.setCharacterEncoding("UTF-8");
                response.setContentType("application/json");
                PrintWriter out = response.getWriter();
                out.print(value);
                out.close();
                return null;
        	}
        	else if("addComments".equalsIgnoreCase(action))
        	{
        		try {
        			
        			String solID = request.getParameter("id");
                	departmentID = userType!=null? departmentID: SolutionUtil.getInstance().getDepartmentForSolution(new Long(solID));
                			
                	if("Technician".equals(userType) || (boolean) sdUtil.getDefaultConfigValue(departmentID, "SHOWSOLCOMMENTS"))
                	{
                		HashMap hash = new HashMap();
                		String jsonString = request.getParameter("items");
                    	// "items" must be a JSON object holding newCommentText and isPublic;
                    	// getString throws if either key is missing, which ends in the "Exception"
                    	// body.
                    	JSONObject json = new JSONObject(jsonString);
                    	
                    	hash.put("solID", new Long(solID));
                    	hash.put("comment", sdUtil.checkJSONStr(json.getString("newCommentText")));
                    	String isPublic = json.getString("isPublic");
                    	// Anything other than the exact string "true" is stored as "false", e.g.
                    	// "True" or "yes" become "false".
                    	isPublic= (isPublic!=null && "true".equals(isPublic))? isPublic : "false";
                    	hash.put("isPublic", isPublic);
                    	hash.put("userType", userType);
                    	hash.put("userID", userID);
                    	
                    	SolutionUtil.getInstance().addSolutionComments(hash);
                    	
                    	String solCommentsSortType = (String) sdUtil.getDefaultConfigValue(departmentID, "SOL_COMMENTS_SORTTYPE");
                    	// After inserting, the first page (index 1, 20 rows) is reloaded so the
                    	// new comment is in the response the client renders.
                    	json = SolutionUtil.getInstance().getSolutionComments(new Long(solID), userType, userID, 1, 20, solCommentsSortType, null);
                    	json.put("hasApproalRole", sdpAuthUtil.isUserPermitted(request,"SolutionsApprove"));
                    	value = json.toString();
                	}
                	
                } catch (Exception e) {
                	value = "Exception";
                	logger.log(Level.SEVERE, "Exception while getting solution comments list ");
                	e.printStackTrace();
                }
                response.setCharacterEncoding("UTF-8");
                response.setContentType("application/json");
                PrintWriter out = response.getWriter();
                out.print(value);
                out.close();
                return null;
        	}
        	else if("changeSolCommentStatus".equalsIgnoreCase(action))
        	{
        		try {
        			//check user permission
        			if(sdpAuthUtil.isUserPermitted(request,"SolutionsApprove"))
        			{

                		String jsonString = request.getParameter("items");
                    	JSONObject json = new JSONObject(jsonString);
                    	
                    	HashMap hash = new HashMap();
                    	hash.put("ids", json.getString("commentId"));
                    	
                    	String status = json.getString("status");
                    	// Client verbs are mapped to stored status values: "Approve" becomes
                    	// "Approved", "Reject" becomes "Rejected", and any other string passes
                    	// through unchanged. The second test sees the first result, but "Approved"
                    	// never equals "Reject", so each value is mapped at most once.
                    	status = "Approve".equals(status)? "Approved": status;
                    	status = "Reject".equals(status)? "Rejected": status;
                    	hash.put("status", status);
                    	
                    	SolutionUtil.getInstance().updateSolCommentStatus(hash);
                    	
                    	// Unlike rating and adding comments, this branch keeps the session
                    	// department for the sort setting, and the solution id comes from the JSON
                    	// payload rather than the "id" parameter.
                    	String solCommentsSortType = (String) sdUtil.getDefaultConfigValue(departmentID, "SOL_COMMENTS_SORTTYPE");
                    	json = SolutionUtil.getInstance().getSolutionComments(new Long(json.getString("solutionId")), userType, userID, 1, 20, solCommentsSortType, null);
                    	//check reviewer role permission
                    	json.put("hasApproalRole", sdpAuthUtil.isUserPermitted(request,"SolutionsApprove"));
                    	value = json.toString();
                    	
                    }
                	
                } catch (Exception e) {
                	value = "Exception";
                	logger.log(Level.SEVERE, "Exception while getting solution comments list ");
                	e.printStackTrace();
                }
                response.setCharacterEncoding("UTF-8");
                response.setContentType("application/json");
                PrintWriter out = response.getWriter();
                out.print(value);
                out.close();
                return null;
        	}
        	else if("deleteSolComment".equalsIgnoreCase(action))
        	{
        		try {
        			
        			//check user permission
        			if(sdpAuthUtil.isUserPermitted(request,"SolutionsApprove"))
        			{

                		String jsonString = request.getParameter("items");
                    	JSONObject json = new JSONObject(jsonString);
                    	
                    	HashMap hash = new HashMap();
                    	hash.put("ids", json.getString("commentId"));
                    	
                    	SolutionUtil.getInstance().deleteSolutionComment(hash);
                    	
                    	String solCommentsSortType = (String) sdUtil.getDefaultConfigValue(departmentID, "SOL_COMMENTS_SORTTYPE");
                    	json = SolutionUtil.getInstance().getSolutionComments(new Long(json.getString("solutionId")), userType, userID, 1, 20, solCommentsSortType, null);
                    	//check reviewer role permission
                    	json.put("hasApproalRole", sdpAuthUtil.isUserPermitted(request,"SolutionsApprove"));
                    	value = json.toString();
                    	
                    }
                	
                } catch (Exception e) {
                	value = "Exception";
                	logger.log(Level.SEVERE, "Exception while getting solution comments list ");
                	e.printStackTrace();
                }
                response.setCharacterEncoding("UTF-8");
                response.setContentType("application/json");
                PrintWriter out = response.getWriter();
                out.print(value);
                out.close();
                return null;
        	}
        	else if("makeSolActive".equalsIgnoreCase(action))
        	{
        			// "items" is parsed before the inner try, so a missing or malformed payload is
        			// caught only by the outer catch: no response body is written and the page
        			// flows further down run instead.
        			String jsonString = request.getParameter("items");
    				JSONObject json = new JSONObject(jsonString);
    				String mode = json.getString("mode");
    				
                	try {
                		//check user permission
            			if(sdpAuthUtil.isUserPermitted(request,"ModifySolutions"))
            			{
            				HashMap hash = new HashMap();
        				
            				hash.put("ids", json.getString("solutionId"));
            				hash.put("expireDate", json.getString("expireDate"));
            				hash.put("departmentID", departmentID);
            				hash.put("userID", userID);
            				
            				SolutionUtil.getInstance().makeSolutionActive(hash);
                    		
            				value = "Success";
            			}
            			
                	} catch (Exception e) {
                		value = "Exception";
                		logger.log(Level.SEVERE, "Exception while changing the solution status ");
            			e.printStackTrace();
                	}
                	// mode picks the reply: "listview" gets the plain status text, "view" gets the
                	// solActions view with freshly loaded details, and any other mode leaves this
                	// chain and continues into the page flows.
                	if("listview".equals(mode))
                	{
                		response.setCharacterEncoding("UTF-8");
                		response.setContentType("application/json");
                		PrintWriter out = response.getWriter();
                		out.print(value);
                		out.close();
                		return null;
                	}
                	else if("view".equals(mode))
                	{
                		// Details are reloaded even when the permission check failed or the update
                		// threw, so the view always shows the solution's current state.
                		JSONObject details = SolutionUtil.getInstance().getSolJsonForActions(new Long(json.getString("solutionId")), userID);
                		request.setAttribute("solutionDetails", details);
                		return mapping.findForward("solActions");
                	}
        	}
        	else if("changeSolStatus".equalsIgnoreCase(action))
        	{
        		try {
                		String jsonString = request.getParameter("items");
                		JSONObject json = new JSONObject(jsonString);
                		
                		//check user permission
            			if(sdpAuthUtil.isUserPermitted(request,"ModifySolutions"))
            			{
            				
                			HashMap hash = new HashMap();
                			hash.put("ids", json.getString("solutionId"));
                			hash.put("comments", sdUtil.checkJSONStr(json.getString("comment")));
                			
                			String status = json.getString("status");
                			// The reply body is the mapped status, e.g. a payload status of
                			// "Reject" produces the body "Rejected"; the same string is also
                			// passed as the operation name.
                			status = "Approve".equals(status)? "Approved": status;
                			status = "Reject".equals(status)? "Rejected": status;
                			
                			hash.put("status", status);
                			hash.put("operation", status);
                			hash.put("departmentID", departmentID);
                			hash.put("userID", userID);

                			SolutionUtil.getInstance().updateSolutionStatus(hash);
                			
                			value = status;
                		
            			}
            			
                	} catch (Exception e) {
                		value = "Exception";
                		logger.log(Level.SEVERE, "Exception while changing the solution status ");
            			e.printStackTrace();
                	}
                	
                	response.setCharacterEncoding("UTF-8");
    				response.setContentType("application/json");
    				PrintWriter out = response.getWriter();
    				out.print(value);
    				out.close();
    				
    				return null;
        	}
        	else if("solCommentsList".equals(action))
        	{
    			// Only approvers reach the comments list; the viewName attribute is always set to
    			// "PendingApprovals", whatever the viewName parameter holds.
    			if(sdpAuthUtil.isUserPermitted(request,"SolutionsApprove"))
    			{
        			String viewChanged = request.getParameter("ViewChanged");
        			String viewName = request.getParameter("viewName");
        			request.setAttribute("viewName", "PendingApprovals");
                	request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.solutions"));
        			
        			
        			return mapping.findForward("solCommentsList");
    			}
    			else
    			{
    				// Unauthorized users receive this HTML message written straight to the
    				// response instead of a forwarded error page.
    				value = "<h1> You are not authorized to view this page<h1><br><br><a href=javascript:history.go(-1)>Go Back</a>";
    				
                	response.setCharacterEncoding("UTF-8");
    				response.setContentType("application/json");
    				PrintWriter out = response.getWriter();
    				out.print(value);
    				out.close();
    				
    				return null;
    			}
        	}
                	
        }		            
		catch (Exception e1) {
			logger.log(Level.SEVERE, "Exception in solution action "+e1);
			e1.printStackTrace();
		}
        // The page flows are chosen in order: a woID prefills a new solution, then a solID edits
        // or views, then an add/save action persists, otherwise the empty add form is shown.
        String solutionId = request.getParameter("solID");
        logger.log(Level.INFO, "solutionId : {0}", solutionId);
        Long requestID = null;
        String reqID = request.getParameter("woID");
        logger.log(Level.INFO, "reqID : {0}", reqID);
        // Empty strings and the literal text "null" count as no request id, since client code can
        // submit either for an absent value.
        if (reqID != null && !(reqID.equals("")) && !(reqID.equals("null"))) {
            requestID = new Long(reqID);
        }
        logger.log(Level.INFO, "requestID : {0}", requestID);
        if (requestID != null) {
            //Add solution from requests
            Row row = new Row("WorkOrder");
            row.set("WORKORDERID", requestID);
            try {
                // The work order is loaded by primary key together with its related tables, which
                // is why RequestResolution can be read from the same DataObject.
                DataObject woDO = ResourcesUtil.getInstance().getPersistenceRemote().getForPersonality("WorkOrder", row);
                // An unknown request id queues a "no data" message and returns to the requests
                // home instead of showing a blank form.
                if (woDO.isEmpty()) {
                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.newsolution.resolution.failure.nodata"), false);
                    return mapping.findForward("showRequestsHomePage");
                }
                // Title and resolution become the new solution's title and description, e.g. a
                // request titled "VPN fails" prefills the title field with that text.
                JSONObject json = new JSONObject();
                if(woDO.containsTable("WorkOrder"))
                {
                	String title = (String) woDO.getFirstValue("WorkOrder", "TITLE");
                	json.put("title", title);
                	json.put("REQUESTID", requestID);
                	request.setAttribute("requestID", requestID);
                }
                if(woDO.containsTable("RequestResolution"))
                {
                	String resolution = (String) woDO.getFirstValue("RequestResolution", "RESOLUTION");
                	json.put("description",resolution);
                }
                // The add form needs the topic list and additional fields loaded even when it is
                // prefilled from a request.
                setForSolutionAdd(request,departmentID);
                request.setAttribute("solutionDetails", json);
            } catch (Exception e) {
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.newsolution.resolution.failure.defaulterror"), true);
                logger.log(Level.SEVERE, "Exception while fetching the request details : ", e);
            } 
            return mapping.findForward("success");
        } else if (solutionId != null) {
        	// A non-numeric solID throws NumberFormatException here, outside any try, so it
        	// propagates out of execute.
        	Long solID = new Long(solutionId);
        	String showEditForm = request.getParameter("showEditForm");
        	// The mere presence of showEditForm, with any value, selects the edit flow instead of
        	// the view flow.
        	if(showEditForm != null){
        		// The permission check runs before the user-type check, so a user without
        		// ModifySolutions gets AuthError whatever their type.
        		Boolean isEditSolRolePresent = SDAuthorizationUtil.getInstance().isUserPermitted(request, "ModifySolutions");
        		if(!isEditSolRolePresent){
        			return mapping.findForward("AuthError");
        		}
        		if (userType.equalsIgnoreCase("Technician")) {
        		
        			try {
        				// "edit" mode asks the helper for the editable form of the solution; the
        				// additional fields and topic list are then loaded for the form.
        				JSONObject props = SolutionUtil.getInstance().getKB(solID, "edit", userID);
                    
        				Vector udfVector = sdUtil.getUserDefinedFields("Solution_Fields", departmentID);
        				if (udfVector != null && udfVector.size() > 0) {
        					request.setAttribute("UDFFIELDS", udfVector);
        				}
        				request.setAttribute("solutionDetails", props);
        				setForSolutionAdd(request,departmentID);
                    
        			} catch (ServiceDeskException sde) {
        				Hashtable ht = new Hashtable();
        				ht.put("ER_NO_DATA_EXISTS", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.newsolution.edit.failure.nodata"));
        				ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.newsolution.edit.failure.defaulterror"));
        				sdUtil.handleException(sde.getErrorCode(), request, ht);
        				logger.log(Level.SEVERE, "Exception while fetching the solution details ", sde);
        				return mapping.findForward("showSolutionsHome");
        			} catch (DataAccessException dae) {
        				// Database and other failures stay on the edit view with solutionID set,
        				// so the page can still identify the solution while showing the error.
        				Hashtable ht = new Hashtable();
        				ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.newsolution.edit.failure.defaulterror"));
        				sdUtil.handleException(dae.getErrorCode(), request, ht);
        				logger.log(Level.SEVERE, "Exception while fetching the solution details ", dae);
        				request.setAttribute("solutionID", solID);
        				return mapping.findForward("success");
        			} catch (Exception e) {
        				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.newsolution.edit.failure.defaulterror"), true);
        				logger.log(Level.SEVERE, " Exception while trying to get the solution details : ", e);
        				request.setAttribute("solutionID", solID);
        				return mapping.findForward("success");
        			}
        			request.setAttribute("solutionID", solID);
        			return mapping.findForward("success");
        		} else {
        			sdUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.errormessage.cannotEdit"), false);
        			return mapping.findForward("showSolutionsHome");
        		}
        	}
            //view the solution
            try {
                // checkPublic throws a ServiceDeskException with ER_NO_DATA_EXISTS when the
                // solution does not exist; the catch below turns that into the "no data" message.
                Boolean isPublic = checkPublic(solID);
                logger.log(Level.INFO, "isPublic is "+ isPublic);
                if(!isPublic && !userType.equalsIgnoreCase("Technician"))
                {
                    sdUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.errormessage.cannotView"), false);
                    return mapping.findForward("showSolutionsHome");
                }
                JSONObject props = SolutionUtil.getInstance().getKB(solID, "view", userID);
                boolean canView = false;

                    // isSolViewable applies department, approval, expiry and topic-template rules;
                    // it can also remove the solution from the user's recent items as a side
                    // effect.
                    canView = isSolViewable(props, request);
                logger.log(Level.INFO,
                        "canView:::::::" + canView);
                // For visitors who are not logged in the solution's own department is used, so
                // comment and rating settings follow the department that owns the solution.
                departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
                if(userType==null)
                {
                  departmentID = (Long) props.get("departmentID");
                }
                if (!canView) {
                    sdUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.errormessage.cannotView"), false);
                    return mapping.findForward("showSolutionsHome");
                }
                Boolean showComments = (Boolean) sdUtil.getDefaultConfigValue(departmentID, "SHOWSOLCOMMENTS");
                Boolean showRating = (Boolean) sdUtil.getDefaultConfigValue(departmentID, "SHOWSOLRATING");
                // The Boolean settings are stored as the strings "true"/"false" for the view; they
                // are unboxed on the next lines, so a null setting would throw and reach the
                // generic catch.
                props.put("showComments", showComments.toString());
                props.put("showRating", showRating.toString());
                // Rating state is loaded for technicians or whenever ratings are enabled, matching
                // who is allowed to rate in the rateSolution branch.
                if("Technician".equals(userType) || showRating)
                {
                	String userRating = SolutionUtil.getInstance().getSolRatingForUser(solID, (Long)request.getSession().getAttribute("userID"));
                	props.put("USERRATING", userRating);
                }
                // The comment count is only added for requesters and visitors who are not logged
                // in, and only when comments are enabled.
                if(showComments && (userType == null || userType.equalsIgnoreCase("Requester")))
                {
                	Long commetCount = SolutionUtil.getInstance().getSolutionCommentCount(solID, userType);
                	props.put("comments", commetCount);
                }
                request.setAttribute("solutionDetails", props);
            } catch (ServiceDeskException sde) {
                Hashtable ht = new Hashtable();
                ht.put("ER_NO_DATA_EXISTS", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.newsolution.edit.failure.nodata"));
                ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.newsolution.edit.failure.defaulterror"));
                sdUtil.handleException(sde.getErrorCode(), request, ht);
                logger.log(Level.SEVERE, "Exception while fetching the solution details ", sde);
                return mapping.findForward("showSolutionsHome");
            } catch (DataAccessException dae) {
                Hashtable ht = new Hashtable();
                ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.newsolution.edit.failure.defaulterror"));
                sdUtil.handleException(dae.getErrorCode(), request, ht);
                logger.log(Level.SEVERE, "Exception while fetching the solution details ", dae);
                return mapping.findForward("showSolutionsHome");
            } catch (Exception e) {
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.newsolution.edit.failure.defaulterror"), true);
                logger.log(Level.SEVERE, " Exception while trying to get the solution details : ", e);
                return mapping.findForward("showSolutionsHome");
            }
            // The hit count is updated in its own transaction after the details are loaded; a
            // failure rolls back and queues a message, but the solution is still shown.
            try {
                //update the hit count (number of times the solution has been accessed)
                ResourcesUtil.getInstance().getUserTransaction().begin();
                SolutionUtil.getInstance().incrementHitCount(solID);
                ResourcesUtil.getInstance().getUserTransaction().commit();
            } catch (Exception e) {
                ServiceDeskUtil.rollback("Exception while rollback of transaction : incrementHitCount");
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.newsolution.edit.failure.hitcount"), true);
                logger.log(Level.SEVERE, "Exception while updating the hit count : ", e);
            }
            try {
                //add to the recent items list for logged-in users
                if (request.getSession().getAttribute("userType") != null) {
                    ResourcesUtil.getInstance().getUserTransaction().begin();
                    sdUtil.updateRecentItemsList(solID, "Solution", request,departmentID);
                    ResourcesUtil.getInstance().getUserTransaction().commit();
                }
            } catch (Exception e) {
                ServiceDeskUtil.rollback("Exception while rollback of transaction : updateRecentItemsList");
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.newsolution.edit.failure.recentitems"), true);
                logger.log(Level.SEVERE, "Exception while updating the recent items list : ", e);
            }
            return mapping.findForward("viewSolutionDetails");
        } 		
        else if (("addSolution".equals(action) || "saveSolution".equals(action)) && "Technician".equalsIgnoreCase(userType)) {
        	
        		// The body starts as "Exception" and is replaced by the new id only after a
        		// successful commit, so every failure path reports "Exception".
        		value = "Exception";
        		DataObject addKBDO = null;
        		String items = request.getParameter("items");
        		JSONObject json = new JSONObject(items);
        		boolean toAdd = true;
        		// A non-empty SOLID means an edit of that solution: {"SOLID":"123"} saves solution
        		// 123, while a missing key or {"SOLID":""} creates a new one. The (String) cast
        		// fails if SOLID arrives as a JSON number.
        		if(json.has("SOLID"))
        		{
        			solutionId = (String) json.get("SOLID");
        			if(solutionId!=null && !("".equals(solutionId)))
        			{
        				toAdd = false;
        			}
        		}
        		// permission : addSolution/ EditSolution
        		boolean isAllowed = toAdd? sdpAuthUtil.isUserPermitted(request, "CreateSolutions") : sdpAuthUtil.isUserPermitted(request, "ModifySolutions");
        		if (departmentID != null && isAllowed){
        			try {
        				// Add or save and commit run as one transaction; the returned DataObject
        				// supplies SOLUTIONID, so a successful add of solution 123 writes the body
        				// "123".
        				ResourcesUtil.getInstance().getUserTransaction().begin();
        				if ( toAdd ) {
        					addKBDO = SolutionUtil.getInstance().addKB((Long) request.getSession().getAttribute("userID"), request, null, departmentID);        					
        				} else {
        					addKBDO = SolutionUtil.getInstance().saveKB(new Long(solutionId), (Long) request.getSession().getAttribute("userID"), request);        					
        				}
        				ResourcesUtil.getInstance().getUserTransaction().commit();
        				Long Id = (Long) addKBDO.getFirstValue("Solution", "SOLUTIONID");
        				value = Id.toString();        				    				      				        				        				
        			} catch (ServiceDeskException sde) {
        				// Each catch rolls back the open transaction before building the error
        				// message, so a partial insert or update is not left behind.
        				ServiceDeskUtil.rollback("Exception while rolling back transaction, add/updation of solution");
        				Hashtable ht = new Hashtable();
        				ht.put("ER_NO_DATA_EXISTS", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.newsolution.save.failure.nodata"));
        				ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.newsolution.save.failure.defaulterror"));
        				sdUtil.handleException(sde.getErrorCode(), request, ht);
        				logger.log(Level.SEVERE, "Exception while saving the solution.", sde);
        			} catch (DataAccessException dae) {
        				ServiceDeskUtil.rollback("Exception while rolling back transaction, add/updation of solution");
        				Hashtable ht = new Hashtable();
        				// Database error codes for missing references and null columns get their
        				// own messages; any other code falls back to the default save error.
        				ht.put("ER_NO_REFERENCED_ROW", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.newsolution.save.failure.noreference"));
        				ht.put("ER_BAD_NULL_ERROR", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.newsolution.save.failure.nullvalue"));
        				ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.newsolution.save.failure.defaulterror"));
        				sdUtil.handleException(dae.getErrorCode(), request, ht);
        				logger.log(Level.SEVERE, "Exception while saving the solution details ", dae);
        				request.setAttribute("solutionID", solutionId);
        			} catch (Exception e) {
        				ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of solution");
        				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.newsolution.save.failure.defaulterror"), true);
        				logger.log(Level.SEVERE, " Exception while saving the solution details : ", e);
        				request.setAttribute("solutionID", solutionId);
        			}      		
        	}

        	else {
        		// Without a department, or without the needed permission, nothing is saved and the
        		// body stays "Exception".
        		ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.newsolution.add.failure.department.empty"), true);
        		logger.log(Level.SEVERE, "departmentID was not set for the user hence the solution was not saved.");
        	}
        	if ("Exception".equals(value)){
        		// The request attribute operation_failed is appended to the body; Java string
        		// concatenation turns a missing attribute into the text "null", giving
        		// "Exceptionnull".
        		value = value + (String) request.getAttribute("operation_failed");
        	}
        	response.setCharacterEncoding("UTF-8");
        	response.setContentType("text");	    	
        	PrintWriter out = response.getWriter();
        	out.print(value);
        	out.close();	    	
        	return null;
        	
        } else {
        	Long tId = null;
            if (request.getParameter("tID") != null) {
                tId = new Long(request.getParameter("tID"));
            }
            // The empty add form is offered only to technicians holding CreateSolutions; everyone
            // else is sent back to the solutions home with a message.
            if ("Technician".equalsIgnoreCase(userType)) {
            	//Permission: createSolution
            	Boolean isCreateSolRoleExit = SDAuthorizationUtil.getInstance().isUserPermitted(request, "CreateSolutions");
    			if(!isCreateSolRoleExit){
    				return mapping.findForward("AuthError");
    			}
        		setForSolutionAdd(request,departmentID);
            	return mapping.findForward("success");
            } else {
                sdUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.errormessage.cannotAdd"), false);
                return mapping.findForward("showSolutionsHome");
            }
        }
    }


    /**
     * Reads the solution's SolutionInfo row by id and returns its ISPUBLIC flag; a missing row
     * raises a ServiceDeskException carrying the ER_NO_DATA_EXISTS error code, which callers map
     * to a "no data" message.
     */
    public Boolean checkPublic(Long id) throws Exception
    {
    	Criteria cr = new Criteria(new Column("SolutionInfo", "SOLUTIONID"), id, QueryConstants.EQUAL);
		DataObject solDO = ResourcesUtil.getInstance().getPersistenceRemote().get("SolutionInfo", cr);
		if (solDO.isEmpty()) {
			ServiceDeskException sde = new ServiceDeskException("Solution does not exist.");
			sde.setErrorCode(sdUtil.getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
			throw sde;
		}
		Boolean val = (Boolean) solDO.getFirstValue("SolutionInfo", "ISPUBLIC");
		return val;
    }
    
	/**
	 * Decides whether the current user may read a solution whose details are in props, returning
	 * false at the first rule that fails: department access for logged-in users, then approval,
	 * public and expiry flags for non-technicians, then the topic template that applies to the
	 * user.
	 */
	public boolean isSolViewable(JSONObject props, HttpServletRequest request) throws Exception 
	{
		HttpSession session = request.getSession();
		String userType = (String) session.getAttribute("userType");			
		Long db_deptID = (Long) props.get("departmentID");
		// A logged-in user without access to the solution's department is refused, and the
		// solution is removed from that user's recent items so it stops being offered.
		if(userType!=null && !(ServiceDeskUtil.getInstance().requestDepartmentSession(request, db_deptID)))
		{
			// The id is read again from the solID request parameter, so this method relies on
			// being called from a request that carries it.
			Long solID = new Long(request.getParameter("solID"));
			ServiceDeskUtil.getInstance().deleteFromRecentItems("Solution", solID, (Long) request.getSession().getAttribute("userID")); 
			return false;
		}
			
		Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
		
		// Technicians skip every later rule once the department check has passed.
		if("Technician".equalsIgnoreCase(userType))
			return true;
		
		String status = (String)props.get("approvalStatus");
		String publicsol = (String) props.get("isPublic");
		String isExpired = (String) props.get("isExpired");
		// A requester or visitor needs all three flags: approvalStatus "Approved", isPublic "Yes",
		// and isExpired anything but "Yes".
		if(!"Approved".equals(status))
			return false;
		
		
		if(!("Yes".equals(publicsol)))
			return false;
		
		
		if("Yes".equals(isExpired))
		{
			return false;
		}
		String template = null;
		if (userType != null && userType.equals("Requester")) {
			Long uID = (Long) request.getSession().getAttribute("userID");
			Hashtable uht = CustomersUtil.getInstance().getCustomerNameForRequester(uID);
			Long accId = (Long) uht.get("CustomerID");
			//check if this account is a sub account
	        Criteria suba = new Criteria(new Column("SubAccount", "SUBACCOUNTID"), accId, QueryConstants.EQUAL);
	        // A non-null result means the account is a sub-account, and the template is then
	        // looked up for its parent account.
	        Long issubacc = (Long) DBUtilities.getInstance().getResultObject("SubAccount", suba, "SUBACCOUNTID");
	        if(issubacc!=null) { 
	        	accId = (Long) DBUtilities.getInstance().getResultObject("SubAccount", suba, "PARENTACCOUNTID");//always use the primary account id
	        }
			logger.log(Level.INFO, "primary accId : {0}", accId);

			if (accId != null) {
				// Only "Restrict" ends the account case early; any other template value goes on to
				// the topic-group check below.
				template = SelectQueryUtil.getInstance().GetAccountTopicCheck(accId,departmentID);
				logger.log(Level.INFO, "template for user with acc : {0}", template);

				if (template != null && template.equals("Restrict")) {
					return false;
				}
			} else {
				// Requesters without an account use the "UserWithoutAccount" setting: "alltopics"
				// grants, while null or "notopics" refuses.
				template = sdUtil.getSolutionViewDetails("UserWithoutAccount");

				if (template != null && template.equals("alltopics")) {
					return true;
				} else if (template == null || template.equals("notopics")) {
					return false;
				}
			}
		} else {
			// Visitors who are not logged in use their own template setting, with the same
			// "alltopics"/"notopics" meaning as above.
			template = sdUtil.getSolutionViewForNLUser(request);
			if (template != null && template.equals("alltopics")) {
				return true;
			} else if (template == null || template.equals("notopics")) {
				return false;
			}
		}
		// Any other template is a topic-group id; empty or "-1" means no group applies, so the
		// solution is viewable.
		if (template != null && !"".equals(template) && !"-1".equals(template)) {
			// templates are set on root topics, so for a solution get the root topic
			// and check if there is a row in TopicGroup_Topics table
			Criteria cr1 = new Criteria(new Column("Topic_Root", "TOPICID"), (Long) props.get("topicID"), QueryConstants.EQUAL);
			// Groups list root topics, so the solution's topic is first mapped to its root before
			// the membership lookup.
			Long rootTopicID = (Long) DBUtilities.getInstance().getResultObject("Topic_Root", cr1, "ROOT");
			Criteria cr = new Criteria(new Column("TopicGroup_Topics", "TOPICGROUPID"), new Long(template), QueryConstants.EQUAL);
			cr = cr.and(new Criteria(new Column("TopicGroup_Topics", "TOPICID"), rootTopicID, QueryConstants.EQUAL));
			// The solution is visible only when a TopicGroup_Topics row links the group to that
			// root, e.g. template "42" needs a row with TOPICGROUPID 42 and the solution's root
			// TOPICID.
			Long tgtID = (Long) DBUtilities.getInstance().getResultObject("TopicGroup_Topics", cr, "TGTID");
			logger.log(Level.INFO, "topicID for the solution : {0}", props.get("topicID"));
			logger.log(Level.INFO, "rootTopicID for the solution : {0}", rootTopicID);
			logger.log(Level.INFO, "tgtID for the selected template and topic : {0}", tgtID);

			if (tgtID == null) {
				return false;
			}
		}
		return true;
	}
    /**
     * Loads the dependencies for add/edit solution
     * @param request HttpServletRequest from the action class
     * @param departmentID department whose additional fields are loaded
     * @throws Exception general exception
     */
    private void setForSolutionAdd(HttpServletRequest request,Long departmentID) throws Exception {
    	
    	
    	// The topic list and the additional fields are loaded independently; a topic failure
    	// queues a message but the fields are still attempted.
    	try {
    		SolutionUtil.getInstance().getCategoriesList(request);
    	} catch (Exception e) {
    		ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.failure.showalltopics"), true);
    		logger.log(Level.SEVERE, "Exception while fetching the hierarchy of the topics : ", e);
    	}
    	try {
    		Vector udfVector = sdUtil.getUserDefinedFields("Solution_Fields", departmentID);
    		// UDFFIELDS is set only when at least one field exists, so the page can treat a
    		// missing attribute as "no additional fields".
    		if (udfVector != null && udfVector.size() > 0) {
    			request.setAttribute("UDFFIELDS", udfVector);
    		}
    	} catch (Exception e) {
    		logger.log(Level.SEVERE, "Exception while fetching solution addirtional fields : ", e);
    	}

    }
    
    /**
     * Loads the solution views and the solution-comment views into request attributes; any
     * exception propagates, and execute turns it into a failure message.
     */
    private void setSolutionViews(HttpServletRequest request) throws Exception
    {
    	TreeMap viewList = SolutionUtil.getInstance().getDefaultViews(request);
        request.setAttribute("defaultViews", viewList);
        
        TreeMap solCommentViewList = SolutionUtil.getInstance().getDefaultSolCommentViews(request);
        request.setAttribute("solCommentViewList", solCommentViewList);
    }

}
