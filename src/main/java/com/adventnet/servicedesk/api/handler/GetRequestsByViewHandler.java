/*
 * Serves two API actions, listing the requests or the solutions of a named view within one
 * business unit. handleMethod reads the response format, user ID, the user's department IDs and
 * the action from the struct map, and reads view, paging, search and column values from the
 * Properties built off the HTTP request. It settles on a single department, checks that the
 * department is in the user's list and that the user holds the matching view role, then fetches
 * rows through APIUtil and writes them with APIResponse, or writes an error with APIError. Any
 * exception inside the main try block becomes a generic database-error response.
 */
package com.adventnet.servicedesk.api.handler;

import com.adventnet.ds.query.Range;
import com.adventnet.servicedesk.api.APIErrMsg;
import com.adventnet.servicedesk.api.APIError;
import com.adventnet.servicedesk.api.APIResponse;
import com.adventnet.servicedesk.api.APIUtil;
import com.adventnet.servicedesk.api.MethodHandler;
import com.adventnet.servicedesk.common.StringUtil;

import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class GetRequestsByViewHandler implements MethodHandler
{
	Logger logger = Logger.getLogger(GetRequestsByViewHandler.class.getName());
	/**
	 * A single shared instance is handed out by getInstance, so all per-call data is kept in
	 * locals of handleMethod.
	 */
	private static MethodHandler instance=new GetRequestsByViewHandler();
	public static MethodHandler getInstance()
	{
		return instance;
	}
	public void handleMethod(Map struct,HttpServletRequest request,HttpServletResponse response)
	{
		String respFormat = (String)struct.get("resp-format");
		logger.log(Level.INFO, "respFormat "+respFormat);
		Long userID = (Long)struct.get("userID");
		logger.log(Level.INFO, "userID "+userID);
		Properties prop = APIUtil.setRequestDetailsinProperty(request);
		String departmentName = (String)prop.get("businessUnit");
		logger.log(Level.INFO, "departmentName "+departmentName);
		Vector departmentIDs = (Vector)struct.get("departmentIDs");
		logger.log(Level.INFO, "departmentIDs "+departmentIDs);
		String action = (String)struct.get("action");
		logger.log(Level.INFO, "operation "+action);
		String viewName = (String)prop.get("viewName");
		logger.log(Level.INFO, "viewName "+viewName);
		String count = (String)prop.get("count");
		logger.log(Level.INFO, "count "+count);
		String countFrom = (String)prop.get("countFrom");
		logger.log(Level.INFO, "countFrom "+countFrom);
		String searchText = (String)prop.get("search");
		logger.log(Level.INFO, "searchText "+searchText);
		String selectColumns = (String)prop.get("selectColumns");
		logger.log(Level.INFO, "selectColumns "+selectColumns);
		// Default column specs use the form Table(col,...). The later substring calls drop that
		// prefix by fixed length, so "Request(" (8 characters) and "Solution(" (9 characters) must
		// match the offsets used below. For any other action selectColumns stays null.
		if(selectColumns == null || "".equals(selectColumns.trim()))
		{
			selectColumns = "getRequestsByView".equals(action)?
					"Request(subject,contact,account,status,priority,supportRep,createdTime,updatedTime,dueByTime,isOverDue,templateId)":
					"getSolutionsByView".equals(action)?"Solution(title,description,topicName,createdOn,lastUpdatedOn,ApprovalStatus,views,isPublic)":null;
		}
		Vector columns = new Vector();
		try
		{
			Long departmentID = null;
			// An explicit businessUnit name is looked up first; a blank or missing name leaves
			// departmentID null.
			if(departmentName != null && !"".equals(departmentName.trim()))
			{
				departmentID = APIUtil.getDepartmentID(departmentName);
			}
			// Without a resolved department, the user's only department is used when the list
			// holds exactly one entry. Otherwise the error depends on whether a name was sent: an
			// unknown name "X" with two user departments gives NoSuchDepartment, and no name gives
			// a bad-URI error.
			if(departmentID == null)
			{
				if(departmentIDs != null && departmentIDs.size()==1)
				{
					departmentID = (Long)departmentIDs.get(0);
				}
				else
				{
					if(departmentName != null && ( ! departmentName.trim().equals("")))
					{
						APIError.getInst(respFormat).NoSuchDepartmentError(struct,request,response,APIErrMsg.NoSuchDepartment());
					}
					else
					{
						APIError.getInst(respFormat).BadURIErr(struct,request,response,APIErrMsg.BadURIErrMsg());
					}
					return;
				}
			}
			// To check whether user is permitted to be a member of this businessUnit
            if(  departmentID == null || ( ! departmentIDs.contains(departmentID)) )
            {
            	APIError.getInst(respFormat).UnSupportedOpErr(struct,request,response,APIErrMsg.DepartmentAddPermissionDenied(departmentName));
            	return;
            }
            // End check for user member of BU
            Vector woVector = new Vector();
            // Only these two action values produce a response; any other action falls through
            // without writing anything.
            if("getRequestsByView".equals(action))
            {
            	if(APIUtil.isUserPermitted(userID,departmentID,"ViewRequests"))
				{
					if(selectColumns != null && !"".equals(selectColumns.trim()))
					{
						// Drops the first 8 characters and the trailing ")", so
						// "Request(subject,status)" becomes "subject,status" and then the vector
						// [subject, status]. A caller-supplied value must use the same form,
						// because the cut is made by position and not by matching the prefix.
						selectColumns = selectColumns.substring(8,selectColumns.length()-1);
						columns = StringUtil.getInstance().makeVectorUsingSplit(selectColumns, ",");
					}
					// A blank view name falls back to the All_Requests view.
					viewName = viewName != null && !"".equals(viewName.trim())?viewName:"All_Requests";
					{
						Range range = null;
						// Paging comes from the raw count and countFrom strings.
						range = APIUtil.getRangeFromCount(count,countFrom);
						woVector = APIUtil.fetchRequestDetailsForView(viewName,userID,departmentID,range,columns,searchText,request);
						// A null or empty result is reported as a success message, not as an
						// error.
						if(woVector != null && woVector.size() > 0)
						{
							APIResponse.getInst().ShowRequests(struct,request,response,woVector,respFormat);
						}
						else
						{
							APIResponse.getInst().ShowSuccessMessage(struct,request,response,respFormat,APIErrMsg.NoSuchRequestForParam());
						}
					}
				}
            	else
            	{
            		logger.log(Level.INFO, "User does not have permission to view requests in businessunit "+departmentName);
            		APIError.getInst(respFormat).PermissionDeniedErr(struct,request,response,APIErrMsg.PermissionDenied("View Requests",departmentName));
            	}
            }
            else if("getSolutionsByView".equals(action))
            {
            	if(APIUtil.isUserPermitted(userID,departmentID,"ViewSolutions"))
				{
					if(selectColumns != null && !"".equals(selectColumns.trim()))
					{
						// Same trimming as for requests, but with a 9-character prefix, so
						// "Solution(title,views)" becomes "title,views".
						selectColumns = selectColumns.substring(9,selectColumns.length()-1);
						columns = StringUtil.getInstance().makeVectorUsingSplit(selectColumns, ",");
					}
					// A blank view name falls back to the AllSolutions view.
					viewName = viewName != null && !"".equals(viewName.trim())?viewName:"AllSolutions";
					{
						Range range = null;
						range = APIUtil.getRangeFromCount(count,countFrom);
						JSONObject solutionJson = APIUtil.fetchSolutionDetailsForView(viewName,userID,departmentID,range,columns,searchText,request);
						// getJSONArray throws when the "solution" key is absent, and the catch
						// below turns that into a database-error response.
						if(solutionJson != null && solutionJson.getJSONArray("solution").length() > 0)
						{
							APIResponse.getInst().ShowSolutions(struct,request,response,solutionJson,respFormat);
						}
						else
						{
							APIResponse.getInst().ShowSuccessMessage(struct,request,response,respFormat,APIErrMsg.NoSuchSolutionForParam());
						}
					}
				}
            	else
            	{
            		logger.log(Level.INFO, "User does not have permission to view solutions in businessunit "+departmentName);
            		APIError.getInst(respFormat).PermissionDeniedErr(struct,request,response,APIErrMsg.PermissionDenied("View Solutions",departmentName));
            	}
            }
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Every failure in the block, including bad column specs and lookup errors, is
			// answered with the same generic message.
			APIError.getInst(respFormat).DBErr(struct,request,response,APIErrMsg.GenErr());
		}
	}
}
