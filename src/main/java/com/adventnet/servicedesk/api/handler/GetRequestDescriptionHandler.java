/*
 * Serves the API call that returns the description of one request given by the "id" parameter, as
 * HTML when htmlDescription is "true". It checks that the ID is numeric and exists and that the
 * request's department is among the caller's departments. It also checks that the caller has
 * ViewRequests permission there before fetching the description and writing it with ShowRequests.
 * Every failure writes its own error and returns.
 */
package com.adventnet.servicedesk.api.handler;

import com.adventnet.servicedesk.api.APIErrMsg;
import com.adventnet.servicedesk.api.APIError;
import com.adventnet.servicedesk.api.APIResponse;
import com.adventnet.servicedesk.api.APIUtil;
import com.adventnet.servicedesk.api.MethodHandler;

import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetRequestDescriptionHandler implements MethodHandler{

	Logger logger = Logger.getLogger(GetRequestDescriptionHandler.class.getName());

	private static MethodHandler instance = new GetRequestDescriptionHandler();

	public static MethodHandler getInstance() {
		return instance;
	}

	@Override
	public void handleMethod(Map struct, HttpServletRequest request,
			HttpServletResponse response) {

		String respFormat = (String) struct.get("resp-format");
		logger.log(Level.INFO, "respFormat " + respFormat);

		String requestID = request.getParameter("id");
		logger.log(Level.INFO, "requestID " + requestID);

		String htmlDescription = request.getParameter("htmlDescription");
		logger.log(Level.INFO, "htmlDescription " + htmlDescription);

		Boolean htmlFormat = false;
		// Only a case-insensitive "true" turns on HTML; any other value, or none, gives the plain
		// form.
		if(htmlDescription != null && !"".equals(htmlDescription) && "true".equalsIgnoreCase(htmlDescription))
		{
			htmlFormat = true;
		}

		Vector departmentIDs = (Vector)struct.get("departmentIDs");
		Long userID = (Long) struct.get("userID");

		Vector woVector = new Vector();

		try{

			if(requestID != null)
			{
			    Long woID= null;
			    try {
			    	woID = new Long(requestID);
			    }catch (Exception e) {
			    	e.printStackTrace();
			    	APIError.getInst(respFormat).WrongTypeErr(struct, request, response,APIErrMsg.WrongType("requestid", "Long"));
			    	return;
				}

	            // Existence is checked before the department lookup, so an unknown ID gets "no
	            // such request" rather than a permission error.
	            if(!APIUtil.checkRequestID(woID))
	    		{
	            	APIError.getInst(respFormat).NoSuchRequestError(struct, request, response, APIErrMsg.NoSuchRequest(requestID));
	            	return;
	    		}

	            Long departmentID = APIUtil.getDepartmentIDForRequest(woID);

	            // Two gates: the request's department must be in the caller's list, then the
	            // caller needs ViewRequests in that department; failing the first gives an
	            // unsupported-operation error, failing the second gives permission denied.
	            if(departmentIDs != null && departmentIDs.contains(departmentID))
	    		{
    				if(!APIUtil.isUserPermitted(userID, departmentID, "ViewRequests"))
    				{
    					logger.log(Level.INFO, "User does not have permission to view request in businessunit "+departmentID );

    	            	APIError.getInst(respFormat).PermissionDeniedErr(struct, request, response,APIErrMsg.PermissionDenied());
    	            	return;
    				}
	            	woVector = APIUtil.fetchRequestDescDetails(woID,htmlFormat);

	    		}else{
	    			APIError.getInst(respFormat).UnSupportedOpErr(struct, request, response, APIErrMsg.RequestDescPermissionDenied());
	              	return;
	    		}
			}else
			{
				// A missing id is treated as a malformed call.
				APIError.getInst(respFormat).BadURIErr(struct, request, response,APIErrMsg.BadURIErrMsg());
				return;
			}
		}catch (Exception e) {
			e.printStackTrace();
			APIError.getInst(respFormat).DBErr(struct, request, response,APIErrMsg.GenErr());
			return;
		}


		// Reached only on the success path, after the description details are in woVector.
		APIResponse.getInst().ShowRequests(struct, request, response,woVector, respFormat);
		return;

	}

}
