/*
 * Answers an API call for the notes of one request given by the id parameter. It parses the id and
 * confirms the request exists. It then requires the request's department to be in the struct's
 * departmentIDs and the user to hold ViewRequests there. Finally it checks that notes exist before
 * fetching them in HTML or plain form. Each check that fails writes its own error or message and
 * returns.
 */
package com.adventnet.servicedesk.api.handler;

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

public class GetRequestNotesHandler implements MethodHandler {

	Logger logger = Logger.getLogger(GetRequestNotesHandler.class.getName());
	private static MethodHandler instance = new GetRequestNotesHandler();

	public static MethodHandler getInstance() {
		return instance;
	}

	public void handleMethod(Map struct, HttpServletRequest request, HttpServletResponse response) {

		String respFormat = (String) struct.get("resp-format");
		logger.log(Level.INFO,"respFormat " +respFormat);
		String requestID = request.getParameter("id");
		logger.log(Level.INFO,"requestID " +requestID);
		Vector departmentIDs = (Vector)struct.get("departmentIDs");
		Long userID = (Long) struct.get("userID");
		// Nothing is written for this call unless a non-blank id is present.
		if(requestID != null && !"".equals(requestID.trim())){ //WO with requestID
			Long woID = null;
			try {
				try {
					woID = new Long(requestID);
				} catch (Exception e) {
					e.printStackTrace();
					APIError.getInst(respFormat).WrongTypeErr(struct, request, response, APIErrMsg.WrongType("requestid","Long"));
					return;
				}
				if(!APIUtil.checkRequestID(woID)){
					APIError.getInst(respFormat).NoSuchRequestError(struct, request, response, APIErrMsg.NoSuchRequest(requestID));
					return;
				}
				Long deptID = APIUtil.getDepartmentIDForRequest(woID);
				// Being a member of the struct's departments is not enough. The next check also
				// requires the ViewRequests role in this specific department.
				if(departmentIDs == null || !departmentIDs.contains(deptID)){
					APIError.getInst(respFormat).UnSupportedOpErr(struct, request, response, APIErrMsg.PermissionDenied());
					return;
				}
				if(!APIUtil.isUserPermitted(userID,deptID,"ViewRequests")){
					logger.log(Level.INFO,"User does not have permission to view request notes in businessunit " +deptID);
					APIError.getInst(respFormat).PermissionDeniedErr(struct, request, response, APIErrMsg.PermissionDenied());
					return;
				}
				// A request with no notes gets a success message rather than an error.
				if(!APIUtil.checkNotesForRequest(woID)){
					APIResponse.getInst().ShowSuccessMessage(struct, request, response, respFormat, APIErrMsg.NoNotesForRequest());
					return;	
				}
				Boolean htmlFormat = false;
				String htmlDescription = request.getParameter("htmlDescription");
				// Any case of "true" selects HTML. Unlike the native-app header in
				// GetRequestHandler, this comparison ignores case.
				if(htmlDescription != null && !"".equals(htmlDescription) && "true".equalsIgnoreCase(htmlDescription)){
					htmlFormat = true;
				}
				HashMap woHash = new HashMap();
				// The fetch receives the user and department along with the format flag.
				woHash = APIUtil.fetchRequestNotesDetails(woID,htmlFormat,userID,deptID);
				APIResponse.getInst().ShowRequestNotes(struct, request, response, woHash, respFormat);
				return;
			} catch (Exception e) {
				e.printStackTrace();
				APIError.getInst(respFormat).DBErr(struct, request, response, APIErrMsg.GenErr());
				return;
			}
		}
	}
}
