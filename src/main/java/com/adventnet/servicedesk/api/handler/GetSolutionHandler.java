/*
 * Returns solution details either for one solution id or for a full-text search, limited to
 * business units where the user holds the ViewSolutions role. Parameters come straight from the
 * HTTP request. The user's department list from the struct is optionally narrowed to a named
 * business unit, and APIUtil then reports which of those departments grant ViewSolutions. After
 * the unit is validated and an id or search text is confirmed, an id takes precedence over search.
 * The id path checks that the solution exists and that its topic's department is in the user's
 * list. The search path asks SearchFiles for matching solution IDs. Both paths build a Criteria
 * for APIUtil.fetchSolutionDetails.
 */
package com.adventnet.servicedesk.api.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.servicedesk.api.APIErrMsg;
import com.adventnet.servicedesk.api.APIError;
import com.adventnet.servicedesk.api.APIResponse;
import com.adventnet.servicedesk.api.APIUtil;
import com.adventnet.servicedesk.api.MethodHandler;
import com.adventnet.servicedesk.lucene.util.SearchFiles;
import com.adventnet.servicedesk.utils.DBUtilities;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class GetSolutionHandler implements MethodHandler
{
	Logger logger = Logger.getLogger(GetSolutionHandler.class.getName());
	private static MethodHandler instance=new GetSolutionHandler();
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
		String solutionID = request.getParameter("id");
		logger.log(Level.INFO, "solutionID "+solutionID);
		String searchText = request.getParameter("search");
		searchText = APIUtil.getUTFString(searchText);
		logger.log(Level.INFO, "searchText "+searchText);
		String htmlContent = request.getParameter("htmlContent");
		logger.log(Level.INFO, "htmlContent "+htmlContent);
				
		String departmentName = request.getParameter("businessUnit");
		departmentName = APIUtil.getUTFString(departmentName);
		logger.log(Level.INFO, "departmentName "+departmentName);
		
		Boolean htmlFormat = false; 
		// Only a case-insensitive "true" selects HTML content; any other value, or none, leaves
		// plain format.
		if( htmlContent != null && !"".equals(htmlContent)&& "true".equalsIgnoreCase(htmlContent))
		{
			htmlFormat = true;
		}
		
		Long departmentID = null;
		if(departmentName != null && !"".equals(departmentName.trim()))
		{
			// A failed lookup is reported as a database error.
			try{
				departmentID = APIUtil.getDepartmentID(departmentName);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				APIError.getInst(respFormat).DBErr(struct,request,response,APIErrMsg.GenErr());
				return;
			}
		}
		logger.log(Level.INFO, "departmentID "+departmentID);
		Vector departmentIDs = (Vector)struct.get("departmentIDs");
		// Narrows the vector stored in struct in place to the requested unit when the user belongs
		// to it, so the role query and the later department check on the id path see only that
		// unit. A unit outside the list leaves the vector unchanged.
		if(departmentID != null && departmentIDs.contains(departmentID))
		{
			departmentIDs.removeAllElements();
			departmentIDs.addElement(departmentID);
		}
		Vector deptIDs = new Vector();
		try
		{
			// Departments from the (possibly narrowed) list in which the user holds ViewSolutions;
			// none means the user may not view solutions anywhere.
			deptIDs = APIUtil.getDepartmentsForRole(userID, "ViewSolutions", departmentIDs);
			if( deptIDs == null || deptIDs.size() <= 0)
			{
				logger.log(Level.INFO, "User does not have permission to view solution  in any businessunits ");
        		APIError.getInst(respFormat).PermissionDeniedErr(struct,request,response,APIErrMsg.PermissionDenied());
        		return;
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			APIError.getInst(respFormat).DBErr(struct,request,response,APIErrMsg.GenErr());
			return;
		}
		// The array form is what the IN criteria and SearchFiles.search take.
		Long deptids[] = new Long[deptIDs.size()];
		deptIDs.toArray(deptids);
		// A named unit that resolved but is not among the permitted departments is refused.
		if(departmentID != null && !deptIDs.contains(departmentID))
		{
			// No permission for this business unit
			logger.log(Level.INFO, "No permission to access this BU ");
			APIError.getInst(respFormat).UnSupportedOpErr(struct,request,response,APIErrMsg.DepartmentGetPermissionDenied(departmentName));
			return;
		}
		// Reached with a null departmentID only when the name lookup found nothing, because the
		// check above needs a non-null ID.
		if( (departmentName != null && !"".equals(departmentName.trim())) && departmentID == null)
		{
			// No such businessunit
			logger.log(Level.INFO, "No such BU ");
			APIError.getInst(respFormat).NoSuchDepartmentError(struct,request,response,APIErrMsg.NoSuchDepartment());
			return;
		}
		// At least one of id or search text must be non-blank, otherwise the URI is rejected.
		Boolean isParamPresent = false;
		if(solutionID!=null && !"".equals(solutionID.trim()))
		{
			isParamPresent = true;
		}
		if(searchText!=null && !"".equals(searchText.trim()))
		{
			isParamPresent = true;
		}
		if ( !isParamPresent )
		{
			logger.log(Level.INFO, "No Solution parameter are present");
			APIError.getInst(respFormat).BadURIErr(struct,request,response,APIErrMsg.BadURIErrMsg());
			return;
		}
		try
		{
			Vector woVector = new Vector();
			// The same fixed Range(0,10) is passed to every fetch.
			Range range = new Range(0,10);
			Hashtable hash = null;
			Criteria crit = null;
			if(solutionID!=null && !"".equals(solutionID.trim()))
			{
				Long solID = null;
				try
				{
					// A non-numeric id such as "abc" throws here and is answered with a wrong-type
					// error for "id".
					solID = new Long(solutionID);
				}
				catch(Exception e)
				{
					e.printStackTrace();
					APIError.getInst(respFormat).WrongTypeErr(struct,request,response,APIErrMsg.WrongType("id","Long"));
					return;
				}
				// The fetch criteria combine the permitted departments (IN) with the solution id.
				// solcrit2 and solcrit2a differ only in the table name's letter case: solcrit2
				// drives the existence lookup and solcrit2a goes into crit.
				Criteria solcrit1 = new Criteria (new Column("kb_topics","DEPARTMENTID"),deptids,QueryConstants.IN);
				Criteria solcrit2 = new Criteria (new Column("Solution","SOLUTIONID"),solID,QueryConstants.EQUAL);
				Criteria solcrit2a = new Criteria (new Column("solution","SOLUTIONID"),solID,QueryConstants.EQUAL);
				crit = solcrit1.and(solcrit2a);
				// A null topic ID means no solution row has this id.
				Long solTopicIDChk = (Long)DBUtilities.getInstance().getResultObject("Solution",solcrit2,"TOPICID");
				if(solTopicIDChk == null)
				{
					// No such solution
					APIError.getInst(respFormat).NoSuchSolutionError(struct,request,response,APIErrMsg.NoSuchSolution(solutionID));
					return;
				}
				else
				{
					Criteria solcrit3 = new Criteria ( new Column("KB_Topics","TOPICID"), solTopicIDChk, QueryConstants.EQUAL);
					Long solDeptIDChk = (Long)DBUtilities.getInstance().getResultObject("KB_Topics",solcrit3,"DEPARTMENTID");
					// The solution's department, reached through its topic, must be in
					// departmentIDs, which may already be narrowed to the requested unit.
					// Otherwise permission is denied.
					if( solDeptIDChk ==null || ! departmentIDs.contains(solDeptIDChk))
					{
						APIError.getInst(respFormat).UnSupportedOpErr(struct,request,response,APIErrMsg.PermissionDenied());
						return;
					}
				}
			}
			else if(searchText!=null && !"".equals(searchText.trim()))
			{
				String modules[] = {"Solution"};
				// Searches only the Solution module within the permitted departments; the hits
				// come back keyed by module name.
				hash = SearchFiles.search(searchText, modules, deptids);
				ArrayList solIDs = (ArrayList)(hash.get("Solution"));
				// No hits is reported as a success message rather than an error.
				if(solIDs == null || ((solIDs != null) && solIDs.isEmpty()))
				{
					APIResponse.getInst().ShowSuccessMessage(struct,request,response,respFormat,APIErrMsg.NoSuchSolutionForParam());
					return;
				}
				Object solutionIDs[] = solIDs.toArray();
				crit = new Criteria(new Column("solution","SOLUTIONID"),solutionIDs,QueryConstants.IN);
			}
			JSONObject solutionJson = APIUtil.fetchSolutionDetails(crit,range,htmlFormat);
			// length() counts the keys of the returned object, so any key at all leads to
			// ShowSolutions.
			if(solutionJson.length() > 0 )
			{
				APIResponse.getInst().ShowSolutions(struct,request,response,solutionJson,respFormat);
			}
			else
			{
				APIResponse.getInst().ShowSuccessMessage(struct,request,response,respFormat,APIErrMsg.NoSuchSolutionForParam());
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			APIError.getInst(respFormat).DBErr(struct,request,response,APIErrMsg.GenErr());
		}
	}
}
