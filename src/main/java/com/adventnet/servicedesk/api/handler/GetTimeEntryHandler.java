/*
 * Returns the time entries recorded against one request. The id parameter must parse as a Long and
 * name an existing request. That request's department must be in the user's department list from
 * the struct, and the user needs the ViewRequests role there. APIUtil then loads the time-entry
 * DataObject and turns it into a map that APIResponse.ShowTimeEntries writes out. Errors after the
 * id is read become a database-error response.
 */
package com.adventnet.servicedesk.api.handler;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.api.APIErrMsg;
import com.adventnet.servicedesk.api.APIError;
import com.adventnet.servicedesk.api.APIResponse;
import com.adventnet.servicedesk.api.APIUtil;
import com.adventnet.servicedesk.api.MethodHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetTimeEntryHandler implements MethodHandler
{
	Logger logger = Logger.getLogger(GetTimeEntryHandler.class.getName());
	private static MethodHandler instance = new GetTimeEntryHandler();
	public static MethodHandler getInstance()
	{
		return instance;
	}
	public void handleMethod(Map struct,HttpServletRequest request,HttpServletResponse response)
	{
		String respFormat = (String)struct.get("resp-format");
		logger.log(Level.INFO, "respFormat "+respFormat);
		String requestID = request.getParameter("id");
		logger.log(Level.INFO, "requestID "+requestID);
		Vector departmentIDs = (Vector)struct.get("departmentIDs");
		Long userID = (Long)struct.get("userID");
		// With a missing or blank id, nothing is written to the response.
		if(requestID != null && !"".equals(requestID.trim())){
			Long woID = null;
			try
			{
				try
				{
					// A non-numeric id such as "12a" is reported as a wrong-type error for
					// "requestid".
					woID = new Long(requestID);
				}
				catch(Exception e)
				{
					e.printStackTrace();
					APIError.getInst(respFormat).WrongTypeErr(struct,request,response,APIErrMsg.WrongType("requestid","Long"));
					return;
				}
	
				if(!APIUtil.checkRequestID(woID))
				{
					APIError.getInst(respFormat).NoSuchRequestError(struct, request, response,APIErrMsg.NoSuchRequest(requestID));
					return;
				}
				Long deptID = APIUtil.getDepartmentIDForRequest(woID);
				// A null department list, or one without the request's department, is refused
				// before the role check.
				if( departmentIDs == null || (! departmentIDs.contains(deptID)) )
				{
					APIError.getInst(respFormat).UnSupportedOpErr(struct, request, response,APIErrMsg.PermissionDenied());
					return;
				}
				if(APIUtil.isUserPermitted(userID,deptID,"ViewRequests"))
				{
					/************************************GET TIME ENTRY DETAILS OF THE REQUEST************************************************/
					DataObject woDO = APIUtil.getAllTimeEntryForRequest(woID);
					// Time entries are shown only when the DataObject holds at least one
					// RequestCharges row; otherwise a no-time-entry message is sent.
					if(woDO != null && !woDO.isEmpty() && woDO.size("RequestCharges") >= 1 ){
						Boolean htmlFormat = false;
						String htmlDescription = request.getParameter("htmlDescription");
						// Only a case-insensitive "true" in htmlDescription switches the details
						// to HTML format.
						if(htmlDescription!=null && !("".equals(htmlDescription)))
							if("true".equalsIgnoreCase(htmlDescription)){
								htmlFormat = true;
							}
						HashMap woHash = new HashMap();
						Long requestCostID = null;
						// The entries are formatted using the user ID and the HTML flag before
						// being passed to ShowTimeEntries.
						woHash = APIUtil.fetchRequestTimeEntryDetails(woDO,requestCostID,htmlFormat.booleanValue(),userID);
						/****************************************RESPONSE FOR TIME ENTRY DETAILS OF THE REQUEST*******************************************/
						APIResponse.getInst().ShowTimeEntries(struct,request,response,woHash,respFormat,null);
					}else{
						APIResponse.getInst().ShowSuccessMessage(struct,request,response,respFormat,APIErrMsg.NoTimeEntryForRequest());
					}
				}
				else
				{
					logger.log(Level.INFO, "User does not have permission to add request in businessunit "+deptID);
					APIError.getInst(respFormat).PermissionDeniedErr(struct,request,response,APIErrMsg.PermissionDenied());
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				APIError.getInst(respFormat).DBErr(struct,request,response,APIErrMsg.GenErr());
			}
		}
	}
}
