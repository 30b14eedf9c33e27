/*
 * Closes one request for the API caller after a fixed chain of checks, each of which writes its
 * own error and returns when it fails. The id parameter must be present, parse as a Long and name
 * an existing request. The request's business unit must be in the caller's departmentIDs, and the
 * caller needs ModifyRequests and then CanCloseRequest there. WorkOrderUtil's closing rules are
 * checked next, and only then is the request closed and its refreshed details rendered.
 */
package com.adventnet.servicedesk.api.handler;

import com.adventnet.servicedesk.api.APIErrMsg;
import com.adventnet.servicedesk.api.APIError;
import com.adventnet.servicedesk.api.APIResponse;
import com.adventnet.servicedesk.api.APIUtil;
import com.adventnet.servicedesk.api.MethodHandler;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles Close Request
 *
 */
public class CloseRequestHandler implements MethodHandler {

    Logger logger = Logger.getLogger(CloseRequestHandler.class.getName());
    /**
     * Shared singleton; handleMethod keeps per-call data in locals.
     */
    private static MethodHandler instance = new CloseRequestHandler();

    public static MethodHandler getInstance() {
        return instance;
    }

    @Override
    public void handleMethod(Map struct, HttpServletRequest request, HttpServletResponse response) {
        String respFormat = (String) struct.get("resp-format");
        logger.log(Level.INFO, "respFormat {0}", respFormat);

        String requestID = request.getParameter("id");
        logger.log(Level.INFO, "requestID {0}", requestID);

        Vector departmentIDs = (Vector) struct.get("departmentIDs");
        Long userID = (Long) struct.get("userID");
        logger.log(Level.INFO, "userID " + userID);

        // Starts empty and is replaced only on success; every error path returns before the final
        // render.
        Vector woVector = new Vector();

        try {
            if (requestID == null) {
                APIError.getInst(respFormat).BadURIErr(struct, request, response, APIErrMsg.BadURIErrMsg());
                return;
            }
            Long woID = null;
            try {
                // Non-numeric input, including an empty string, fails here and is reported as a
                // wrong-type error rather than a bad URI.
                woID = new Long(requestID);
            } catch (Exception e) {
                e.printStackTrace();
                APIError.getInst(respFormat).WrongTypeErr(struct, request, response, APIErrMsg.WrongType("requestid", "Long"));
                return;
            }

            if (!APIUtil.checkRequestID(woID)) {
                APIError.getInst(respFormat).NoSuchRequestError(struct, request, response, APIErrMsg.NoSuchRequest(requestID));
                return;
            }
            // The unit is taken from the stored request, not from the caller, so membership is
            // checked against where the request actually lives.
            Long departmentID = APIUtil.getDepartmentIDForRequest(woID);
            if(departmentIDs == null || !departmentIDs.contains(departmentID)){
                APIError.getInst(respFormat).UnSupportedOpErr(struct, request, response, APIErrMsg.DepartmentClosePermissionDenied());
                return;
            }
            if(!APIUtil.isUserPermitted(userID, departmentID, "ModifyRequests")){
                logger.log(Level.INFO, "User does not have permission to update requests in businessunit " + departmentID);
                APIError.getInst(respFormat).PermissionDeniedErr(struct, request, response, APIErrMsg.PermissionDenied());
                return;
            }
            if(!APIUtil.isUserPermitted(userID,departmentID,"CanCloseRequest")){
                logger.log(Level.INFO, "User does not have permission to Close requests in businessunit " + departmentID);
                APIError.getInst(respFormat).PermissionDeniedErr(struct, request, response, APIErrMsg.PermissionDenied());
                return;
            }

            ArrayList notFilled = new ArrayList();
            // checkClosability fills notFilled with the names of fields blocking closure; they are
            // listed only when canClose is false.
            Boolean canClose = WorkOrderUtil.getInstance().checkClosability(woID.toString(), notFilled);
            if(!canClose){
                String message = "Request cannot be closed. Please fill the following fields - " ;//No I18N
                Object[] t = notFilled.toArray();
                for (int j = 0; j < t.length; j++) {
                    String closingRulesField = t[j].toString();
                    // The "technician" entry is shown using the resource bundle's
                    // sdp.admin.reqTemplate.supportrep text; other names are shown as given. For
                    // ["technician","Resolution"] the message ends with that bundle text, then ",
                    // Resolution".
                    if ("technician".equals(closingRulesField)) {
                        message = message + ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.reqTemplate.supportrep");
                    } else {
						message = message + closingRulesField;
                    }
                    if (j < t.length - 1) {
                        message = message + ", ";//No I18N
                    }
                }

				APIError.getInst(respFormat).CantCloseRequestError(struct, request, response, message);
                return;
            }
            
			String protocol = request.getScheme();
			Hashtable closeParams = new Hashtable();
			// Boolean.parseBoolean is true only for "true" in any case, so a missing mark_fcr
			// parameter sets ISFCR to false.
			closeParams.put("ISFCR",Boolean.parseBoolean(request.getParameter("mark_fcr")));//No I18N
            // The original id string is passed here, while the other lookups use the parsed woID.
            Boolean  reqClosed = WorkOrderUtil.getInstance().closeRequest(requestID, userID, protocol, closeParams,true);
			if(!reqClosed){
				logger.log(Level.SEVERE,"Request closure failed ");
				APIError.getInst(respFormat).DBErr(struct, request, response, APIErrMsg.GenErr());
				return;
			}
            // Set on the servlet request before fetchRequestDetails, which is handed the same
            // request object.
            request.setAttribute("User_Id_4_Search", userID);      
            woVector = APIUtil.fetchRequestDetails(woID, request);
        } catch (Exception e) {
            e.printStackTrace();
            APIError.getInst(respFormat).DBErr(struct, request, response, APIErrMsg.GenErr());
            return;
        }
        APIResponse.getInst().ShowRequests(struct, request, response, woVector, respFormat);
    }
}
