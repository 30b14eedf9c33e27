/*
 * Handles API actions on one existing service request, one action per call. handleMethod reads the
 * response format, action, caller id and allowed department ids from the struct map, then takes
 * the request id from the query string or, for multipart bodies, from the parsed form fields. It
 * checks that id, maps conversation, note or notification ids to their parent request for
 * getConversationDetails, and confirms that the request exists and its department is among the
 * caller's. It then branches on the action and writes each result through APIResponse, or each
 * failure through APIError. An action that matches no branch passes these checks and the method
 * ends without writing a response.
 */
package com.adventnet.servicedesk.api.handler;

import com.adventnet.servicedesk.ResultObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.api.APIConstants;
import com.adventnet.servicedesk.api.APIErrMsg;
import com.adventnet.servicedesk.api.APIError;
import com.adventnet.servicedesk.api.APIResponse;
import com.adventnet.servicedesk.api.APIUtil;
import com.adventnet.servicedesk.api.MethodHandler;
import com.adventnet.servicedesk.helpdesk.WorkOrderForm;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Holds no per-call state apart from a logger, so the single shared instance from getInstance can
 * serve every call.
 */
public class RequestHandler implements MethodHandler {
    
    Logger logger = Logger.getLogger(RequestHandler.class.getName());
    
    /**
     * Created eagerly when the class loads; getInstance always returns this object, though the
     * public constructor still allows other instances.
     */
    private static MethodHandler instance = new RequestHandler();

    public RequestHandler() {
    }

    
    public static MethodHandler getInstance() {
        return instance;
    }


    /**
     * The struct must hold "resp-format" and "action" as String, "userID" as Long and
     * "departmentIDs" as a Vector, because the casts below run outside any try block. A null
     * departmentIDs is only reached inside the lookup try, where the NullPointerException is
     * reported as DBErr.
     */
    @Override
    public void handleMethod(Map struct, HttpServletRequest request, HttpServletResponse response) {
        String respFormat = (String) struct.get("resp-format");
        logger.log(Level.INFO,"respFormat "+respFormat);
        String operation = (String) struct.get("action");
        logger.log(Level.INFO,"operation "+operation);
        Long userID = (Long) struct.get("userID");
        logger.log(Level.INFO,"userID "+userID);
        Vector departmentIDs = (Vector) struct.get("departmentIDs");
        logger.log(Level.INFO,"departmentIDs "+departmentIDs);
	// notifyType is decoded with APIUtil.getUTFString and is read only by the
	// getConversationDetails steps.
	String notifyType = request.getParameter("notifyType");
	notifyType = APIUtil.getUTFString(notifyType);
	logger.log(Level.INFO, "notifyType "+notifyType);
	String requestID = request.getParameter("id");
	logger.log(Level.INFO,"requestID "+requestID);
        // A multipart body can carry the id as a form field, so when the query string lacks it the
        // value is read from the Properties built by APIUtil.setRequestDetailsinProperty. The
        // isMutiPart flag is kept for the addAttachment branch.
        boolean isMutiPart = ServletFileUpload.isMultipartContent(request);
        if (isMutiPart) {
            Properties prop = APIUtil.setRequestDetailsinProperty(request);
            if (requestID == null || "".equals(requestID.trim())) {
                requestID = (String) prop.get("id");
            }
        }
        // A missing or blank id from both sources ends the call with BadURIErr before any lookup.
        if (requestID == null || "".equals(requestID.trim())) {
            logger.log(Level.INFO, "No request parameter are present");
            APIError.getInst(respFormat).BadURIErr(struct,request,response,APIErrMsg.BadURIErrMsg());
            return;
        }
        Long woID = null;
        Long departmentID = null;
        try{
	    try {
		// The id must parse as a Long. A value such as "12a" throws NumberFormatException here and
		// is reported as WrongTypeErr rather than DBErr.
		woID = new Long(requestID);
	    } catch(Exception e) {
		APIError.getInst(respFormat).WrongTypeErr(struct,request,response,APIErrMsg.WrongType("requestid","Long"));
		return;
	    }
	    // For this action the id names a conversation item, not a request, so it is first mapped
	    // to its parent work order. notifyType picks the lookup: WORKORDER uses the thread's
	    // parent request, Notes checks the note and then takes its work order, and any other value
	    // is treated as a notification id. The caller must then hold ViewRequests in that
	    // request's department.
	    if("getConversationDetails".equals(operation)) {
		if(notifyType == null || "".equals(notifyType.trim())) {
		    logger.log(Level.INFO, "No request parameter are present");
		    APIError.getInst(respFormat).BadURIErr(struct,request,response,APIErrMsg.BadURIErrMsg());
		    return;
		}
		if("WORKORDER".equalsIgnoreCase(notifyType)) {
		    Long thredID = woID;
		    woID = WorkOrderUtil.getInstance().getParentReqIDForConversation(thredID);
		}
		else if("Notes".equalsIgnoreCase(notifyType)) {
		    Long noteID = woID;
		    if(!APIUtil.checkNoteID(noteID)){
			APIError.getInst(respFormat).NoSuchNoteError(struct,request,response,APIErrMsg.NoSuchNote(requestID));
			return;
		    }
		    woID = APIUtil.getWorkOderIDForNote(noteID);
		}
		else {
		    Long notifID = woID;
		    woID = APIUtil.getWoIDForNotif(notifID);
		}
		// A null from any of the three lookups ends with NoSuchRequestError. requestID still holds
		// the original conversation id, which later goes to fetchRequestConversationDetails.
		if (woID == null) {
		    APIError.getInst(respFormat).NoSuchRequestError(struct,request,response,"Conversation ID :[" + requestID + "]not found.");
		    return;
		}
		Long departmentId = APIUtil.getDepartmentIDForRequest(woID);
		if(!APIUtil.isUserPermitted(userID,departmentId,"ViewRequests")) {
		    logger.log(Level.INFO,"User does not have permission to view Conversation in businessunit {0} ",departmentId);
		    APIError.getInst(respFormat).PermissionDeniedErr(struct,request,response,APIErrMsg.PermissionDenied());
		    return;
		}
	    }
            // checkRequestID gets null for deleteRequest and Boolean.TRUE for every other action.
            Boolean isParent = ("deleteRequest".equals(operation)) ? null:Boolean.valueOf(true);
            if(!APIUtil.checkRequestID(woID,isParent)){
                APIError.getInst(respFormat).NoSuchRequestError(struct,request,response,APIErrMsg.NoSuchRequest(requestID));
                return;
            }
            // This gate runs for every action. The request's department must be non-null and
            // contained in the caller's departmentIDs, and each branch below then adds its own
            // permission check.
            departmentID = ServiceDeskUtil.getInstance().getDepartmentForWO(woID);
            /* Check whether user has permission to view this request in this departmentID*/
            if(departmentID == null || !departmentIDs.contains(departmentID)) {
                logger.log(Level.INFO,"User does not have permission to update request in businessunit " + departmentID);
                APIError.getInst(respFormat).PermissionDeniedErr(struct,request,response,APIErrMsg.PermissionDenied());
                return;
            }
        }
        catch(Exception e){
            e.printStackTrace();
            APIError.getInst(respFormat).DBErr(struct,request,response,APIErrMsg.GenErr());
            return;
        }
            Vector woVector = new Vector();
            // supportRep is first parsed as a numeric user id, for example "42" becomes 42.
            // Otherwise it is looked up by name among support reps of the request's department,
            // and a non-blank name with no match ends with NoSuchSupportRep.
            if ("assignRequest".equals(operation)) {
                String srep = request.getParameter("supportRep");
		logger.log(Level.INFO,"srep to assign "+srep);
                Long ownerID=null;
                try{
                    ownerID = new Long(srep);
                }
                catch(Exception e){
                    try{
                        ownerID = APIUtil.getUserID(srep,"SupportRep",departmentID);
			logger.log(Level.INFO,"ownerID to assign "+ownerID);
                        // With no supportRep, new Long(null) throws and the lookup runs with null.
                        // If that lookup also yields null, ownerID.longValue() in the unassign
                        // test throws, and the outer catch reports DBErr.
                        if(srep != null && !"".equals(srep.trim()) && ownerID == null){
                            APIError.getInst(respFormat).DBErr(struct,request,response,APIErrMsg.NoSuchSupportRep(srep));
                            return;
                        }
                    }
                    catch(Exception ex){
                        logger.log(Level.INFO,"Exception while getting ownerID"+ex);
                    }
                }
                try {
                    if (APIUtil.isUserPermitted(userID, departmentID, "ModifyRequests")) {
                        // The work order utilities receive the raw requestID string, not the
                        // parsed woID.
                        String[] woIDs = {requestID};
                        // An owner id of 0 means unassign, so removeOwnerForRequest runs instead
                        // of setOwnerForRequest.
                        if(ownerID != null && ownerID.longValue() != 0) { //while assigning the technician
                            WorkOrderUtil.getInstance().setOwnerForRequest(ownerID,woIDs,userID,null);
                        } else if(ownerID.longValue() == 0) { //while unassigning the technician
                            WorkOrderUtil.getInstance().removeOwnerForRequest(woIDs,userID);
                        }
                        // The caller's id is placed on the request before fetchRequestDetails,
                        // which is passed the request; updateRequest does the same before its
                        // fetch.
                        request.setAttribute("User_Id_4_Search",userID);
                        woVector = APIUtil.fetchRequestDetails(woID,request);
                        APIResponse.getInst().ShowRequests(struct,request,response,woVector,respFormat,"Request updated Successfully");
                        return;
                    }
		    else{
			logger.log(Level.INFO,"User does not have permission to update request in businessunit "+departmentID);
			APIError.getInst(respFormat).PermissionDeniedErr(struct,request,response,APIErrMsg.PermissionDenied());
			return;
                    }
                }
                catch(Exception e) {
                    e.printStackTrace();
                    APIError.getInst(respFormat).DBErr(struct,request,response,APIErrMsg.GenErr());
                    return;
                }
            }
	    else if ("deleteRequest".equals(operation)) {
                try {
		    // Deleting requires the DeleteRequests permission in the request's department.
		    if(APIUtil.isUserPermitted(userID,departmentID,"DeleteRequests")) {
			String[] woIDs = {requestID};
			WorkOrderUtil.getInstance().deleteWorkOrderList(woIDs,userID,departmentID,null);
			APIResponse.getInst().ShowSuccessMessage(struct,request,response,respFormat,APIConstants.ModuleDeleteMsg(requestID,"Request"));
			return;
		    }
                    else {
                        logger.log(Level.INFO,"User does not have permission to delete request in businessunit "+departmentID);
			APIError.getInst(respFormat).PermissionDeniedErr(struct,request,response,APIErrMsg.PermissionDenied());
			return;
		    }
                }
                catch(Exception e){
                    e.printStackTrace();
                    APIError.getInst(respFormat).DBErr(struct,request,response,APIErrMsg.GenErr());
                    return;
                }
            }
	    else if ("trashRequest".equals(operation)) {
                try {
		    // Trashing is gated by the same DeleteRequests permission as deleting.
		    if(APIUtil.isUserPermitted(userID,departmentID,"DeleteRequests")) {
			String[] woIDs = {requestID};
			WorkOrderUtil.getInstance().trashRequest(woIDs,userID,null);
			APIResponse.getInst().ShowSuccessMessage(struct,request,response,respFormat,"Request with ID : "+APIConstants.brac(requestID)+" moved to trash.");
			return;
		    }
                    else {
                        logger.log(Level.INFO,"User does not have permission to trash request in businessunit "+departmentID);
			APIError.getInst(respFormat).PermissionDeniedErr(struct,request,response,APIErrMsg.PermissionDenied());
			return;
		    }
                }
                catch(Exception e){
                    e.printStackTrace();
                    APIError.getInst(respFormat).DBErr(struct,request,response,APIErrMsg.GenErr());
                    return;
                }
            }
            else if ("updateRequest".equals(operation)) {
                try {
			if (APIUtil.isUserPermitted(userID, departmentID, "ModifyRequests")) {
				// The form carries only the id and the spot and API edit flags.
				// APIUtil.setValuesInForm fills the remaining fields from request parameters
				// within the request's department.
				WorkOrderForm f = new WorkOrderForm();
				f.setWorkOrderID(requestID);
				f.setSpotEdit(true);
				f.setApiEdit(true);
				APIUtil.setValuesInForm(f,request,departmentID);
				try{
					boolean updateStatus = WorkOrderUtil.getInstance().updateRequest("api",requestID, f, userID, request, false);
					// A false result from updateRequest is reported as PermissionDeniedErr.
					if(!updateStatus) {
						APIError.getInst(respFormat).PermissionDeniedErr(struct,request,response,APIErrMsg.PermissionDenied());
						return;
					}
				}
				catch(ServiceDeskException updateExp){
					// Error code 20210 carries the fields that must be filled before closing,
					// under MANDATORY_CLOSE_FIELDS. The message prefix depends on CanCloseRequest,
					// and a "technician" entry is replaced by the localized support rep label. For
					// example, [technician, category] gives "...fields -  <label>, category". Any
					// other code is rethrown and reported by the outer catch as DBErr.
					int errCode = updateExp.getErrorCode();
					if(20210 == errCode){
						ResultObject resultObj = updateExp.getResultObj();
						ArrayList manCloseFields = (ArrayList)resultObj.getAttribute("MANDATORY_CLOSE_FIELDS");
						String message="";
						if(!APIUtil.isUserPermitted(userID, departmentID, "CanCloseRequest")){
							message = "Request is not closed. You are not authorized to close request";
						}
						else{
							message = "Request cannot be closed. Please fill the following fields -  ";
						}
						Object[] t=manCloseFields.toArray();
						for(int j=0;j<t.length;j++){
							String closingRulesField=t[j].toString();
							if("technician".equals(closingRulesField)){
								message += ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.reqTemplate.supportrep");
							}
							else {
								message += closingRulesField;
							}
							if(j<t.length-1){
								message += ", ";
							}
						}
						APIError.getInst(respFormat).CantCloseRequestError(struct,request,response,message);
						return;
					}
					throw updateExp;
				}
				request.setAttribute("User_Id_4_Search",userID);
				woVector = APIUtil.fetchRequestDetails(woID,request);
				APIResponse.getInst().ShowRequests(struct,request,response,woVector,respFormat);
				return;
			}
			else {
				logger.log(Level.INFO,"User does not have permission to update request in businessunit "+departmentID);
				APIError.getInst(respFormat).PermissionDeniedErr(struct,request,response,APIErrMsg.PermissionDenied());
				return;
			}
                }
                catch(Exception e){
                    e.printStackTrace();
                    APIError.getInst(respFormat).DBErr(struct,request,response,APIErrMsg.GenErr());
                    return;
                }
            }
            else if ("getConversations".equals(operation)) {
                try {
                    // An empty or null conversation list is answered with a success message, not
                    // an error. This branch has no return after ShowRequests and simply reaches
                    // the end of the method.
                    if(!APIUtil.isUserPermitted(userID,departmentID,"ViewRequests")) {
                        logger.log(Level.INFO,"User does not have permission to view Conversations in businessunit {0} ",departmentID);
                        APIError.getInst(respFormat).PermissionDeniedErr(struct,request,response,APIErrMsg.PermissionDenied());
                        return;
                    }
                    woVector = APIUtil.fetchAllConversationDetails(woID);
                    if (woVector == null || woVector.size() <= 0) {
                        APIResponse.getInst().ShowSuccessMessage(struct,request,response,respFormat,APIErrMsg.NoConversationsForRequest());
					    return;
                    }
                    APIResponse.getInst().ShowRequests(struct,request,response,woVector,respFormat);
                }
                catch(Exception e) {
                    e.printStackTrace();
                    APIError.getInst(respFormat).DBErr(struct,request,response,APIErrMsg.GenErr());
                    return;
                }
            }
            else if ("getRequestRecentActivity".equals(operation)) {
		try {
		    if(!APIUtil.isUserPermitted(userID,departmentID,"ViewRequests")) {
                        logger.log(Level.INFO,"User does not have permission to view Conversations in businessunit {0} ",departmentID);
                        APIError.getInst(respFormat).PermissionDeniedErr(struct,request,response,APIErrMsg.PermissionDenied());
                        return;
                    }
		    woVector = APIUtil.fetchRecentRequestActivity(woID);
		    if (woVector == null || woVector.size() <= 0) {
			APIResponse.getInst().ShowSuccessMessage(struct,request,response,respFormat,APIErrMsg.NoRecentActivityForRequest(requestID));
			return;
		    }
		    APIResponse.getInst().ShowRequests(struct,request,response,woVector,respFormat);
		}
		catch(Exception e) {
		    e.printStackTrace();
		    APIError.getInst(respFormat).DBErr(struct,request,response,APIErrMsg.GenErr());
		    return;
		}
	    }
            else if ("getResolution".equals(operation)) {
                try {
                    if(!APIUtil.isUserPermitted(userID,departmentID,"ViewRequests")) {
                        logger.log(Level.INFO,"User does not have permission to get request resolution in businessunit "+departmentID);
                        APIError.getInst(respFormat).PermissionDeniedErr(struct,request,response,APIErrMsg.PermissionDenied());
                        return;
                    }
                    String htmlDescription = request.getParameter("htmlDescription");
		    logger.log(Level.INFO,"htmlDescription "+htmlDescription);
                    Boolean htmlFormat = false;
                    // Only a case-insensitive "true" selects HTML; the null and empty checks are
                    // already covered by equalsIgnoreCase.
                    if (htmlDescription != null && !"".equals(htmlDescription) && "true".equalsIgnoreCase(htmlDescription)) {
                        htmlFormat = true;
                    }
                    woVector = APIUtil.fetchRequestResolutionDetails(woID, htmlFormat);
                    if (woVector == null || woVector.size() <= 0) {
                        APIResponse.getInst().ShowSuccessMessage(struct,request,response,respFormat,APIErrMsg.NoResolutionForRequest());
                        return;
                    }
                }
                catch(Exception e) {
                    e.printStackTrace();
                    APIError.getInst(respFormat).DBErr(struct,request,response,APIErrMsg.GenErr());
                    return;
                }
                // This line sits outside the try and runs only when the fetched vector is
                // non-empty, because the empty case and exceptions both return earlier.
                APIResponse.getInst().ShowRequestResolution(struct,request,response,woVector,respFormat);
            }
            else if ("addResolution".equals(operation) || "updateResolution".equals(operation)) {
                try {
                    // Both operations require the same ModifyRequests permission and share one
                    // path, so updateResolution enters a resolution exactly as addResolution does.
                    if(("addResolution".equals(operation) && APIUtil.isUserPermitted(userID,departmentID,"ModifyRequests")) || ("updateResolution".equals(operation) && APIUtil.isUserPermitted(userID,departmentID,"ModifyRequests")) ) {
                        String resolution = request.getParameter("resolution");
                        if (resolution == null || "".equals(resolution.trim())) {
			    logger.log(Level.INFO,"No resolution parameter are present");
			    APIError.getInst(respFormat).BadURIErr(struct,request,response,APIErrMsg.BadURIErrMsg());
			    return;
			}
			else{
			    // Line breaks become <br> and carriage returns are dropped, so "a\r\nb" turns into
			    // "a\r<br>b" and then "a<br>b". The result is fetched back with HTML formatting
			    // on.
			    resolution = resolution.replaceAll("\n", "<br>");
                            resolution = resolution.replaceAll("\r", "");
			    WorkOrderUtil.getInstance().enterResolution(woID,resolution,userID);
			    woVector = APIUtil.fetchRequestResolutionDetails(woID,true);
			    APIResponse.getInst().ShowRequestResolution(struct,request,response,woVector,respFormat);
			    return;
			}
                    }
                    else{
                        logger.log(Level.INFO,"User does not have permission to update/add resolution in businessunit "+departmentID);
                        APIError.getInst(respFormat).PermissionDeniedErr(struct,request,response,APIErrMsg.PermissionDenied());
                        return;
                    }
                }
                catch(Exception e) {
                    e.printStackTrace();
                    APIError.getInst(respFormat).DBErr(struct,request,response,APIErrMsg.GenErr());
                    return;
                }
            }
            else if ("addResolutionAndChangeStatus".equals(operation)) {
                try{
                    if (APIUtil.isUserPermitted(userID, departmentID, "ModifyRequests")) {
                        String status = request.getParameter("status");
                        status = APIUtil.getUTFString(status);
                        // The status name is resolved to its id in the request's department before
                        // the resolution is validated. A null id means the name matched nothing.
                        Integer statusID = (Integer) APIUtil.checkRequestProperty("status",status,departmentID);
                        String resolution = request.getParameter("resolution");
                        if (resolution == null || "".equals(resolution.trim())) {
			    logger.log(Level.INFO,"No resolution parameter are present");
			    APIError.getInst(respFormat).BadURIErr(struct,request,response,APIErrMsg.BadURIErrMsg());
			    return;
			}
			else{
			    resolution = resolution.replaceAll("\n", "<br>");
                            resolution = resolution.replaceAll("\r", "");
			    // A blank status gives NoValueForParam("status"), while an unknown non-blank
			    // status gives a plain BadURIErr.
			    if (status == null || "".equals(status.trim())) {
				logger.log(Level.INFO,"No status parameter is present");
				APIError.getInst(respFormat).BadURIErr(struct,request,response,APIErrMsg.NoValueForParam("status"));
				return;
			    }
			    else{
				boolean result = true;
				if(statusID != null) {
				    // The resolution is saved before the status change, so a status update that
				    // later fails leaves the resolution in place.
				    WorkOrderUtil.getInstance().enterResolution(woID,resolution,userID);
				    WorkOrderForm f = new WorkOrderForm();
				    f.setWorkOrderID(requestID);
				    f.setStatus(statusID.toString());
				    result = WorkOrderUtil.getInstance().updateRequestStatus(requestID, f, userID, request);
                                    // A false status result is reported only when the caller lacks
                                    // CanCloseRequest. Otherwise the call falls through and shows
                                    // the resolution as if it succeeded.
                                    if(!result && !APIUtil.isUserPermitted(userID, departmentID, "CanCloseRequest")) {
                                       APIError.getInst(respFormat).CantCloseRequestError(struct, request, response, "Request is not closed. You are not authorized to close request");
                                       return;
                                    }  
				}
				else{
				    logger.log(Level.INFO,"No such status exists "+status);
				    APIError.getInst(respFormat).BadURIErr(struct,request,response,APIErrMsg.BadURIErrMsg());
				    return;
				}
			    }
			    woVector = APIUtil.fetchRequestResolutionDetails(woID,true);
			    APIResponse.getInst().ShowRequestResolution(struct,request,response,woVector,respFormat);
			    return;
			}
                    }
                    else{
                        logger.log(Level.INFO,"User does not have permission to update/add resolution in businessunit "+departmentID);
                        APIError.getInst(respFormat).PermissionDeniedErr(struct,request,response,APIErrMsg.PermissionDenied());
                        return;
                    }
                }
                catch(Exception e) {
                    e.printStackTrace();
                    APIError.getInst(respFormat).DBErr(struct,request,response,APIErrMsg.GenErr());
                    return;
                }
            }
            else if ("getConversationDetails".equals(operation)) {
                try {
                    if(APIUtil.isUserPermitted(userID,departmentID,"ViewRequests")) {
			Boolean htmlFormat = false;
			String htmlDescription = request.getParameter("htmlDescription");
			if (htmlDescription != null && !"".equals(htmlDescription) && "true".equalsIgnoreCase(htmlDescription)) {
			    htmlFormat = true;
                        }
                        HashMap woHash = new HashMap();
			// woID is the parent request resolved earlier, while requestID and notifyType still
			// identify the conversation item itself. The struct is passed as null to
			// ShowBUListDetails.
			woHash = APIUtil.fetchRequestConversationDetails(woID,requestID,notifyType,htmlFormat);
                        APIResponse.getInst().ShowBUListDetails(null,request,response,woHash,respFormat,"ConversationDetails");
                        return;
                    }
                    else{
                        logger.log(Level.INFO,"User does not have permission to view request in businessunit "+departmentID);
                        APIError.getInst(respFormat).PermissionDeniedErr(struct,request,response,APIErrMsg.PermissionDenied());
                        return;
                    }
                }
                catch(Exception e) {
                    e.printStackTrace();
                    APIError.getInst(respFormat).DBErr(struct,request,response,APIErrMsg.GenErr());
                    return;
                }
            }
            else if ("addAttachment".equals(operation)) {
		try{
                    if(!APIUtil.isUserPermitted(userID, departmentID, "ModifyRequests")) {
                        logger.log(Level.INFO,"User does not have permission to edit request in businessunit "+departmentID);
                        APIError.getInst(respFormat).PermissionDeniedErr(struct,request,response,APIErrMsg.PermissionDenied());
                        return;
                    }
		    String base64Data = request.getParameter("fileContent");
		    // A non-multipart call must send base64 content in fileContent. A multipart call is
		    // accepted without it, since the file travels in the body.
		    if(!isMutiPart && (base64Data == null || base64Data.trim().equals("")) ) {
			logger.log(Level.INFO,"No file parameters are present");
			APIError.getInst(respFormat).BadURIErr(struct,request,response,APIErrMsg.BadURIErrMsg());
			return;
		    }
		    boolean isAttached = APIUtil.addAttachment(userID,woID,request,"Request");
		    if (isAttached) {
			APIResponse.getInst().ShowSuccessMessage(struct,request,response,respFormat,APIConstants.addAttachmentMsg(requestID, "Request"));
			return;
		    }
                    else {
			// When attachment fails, the error states the configured FileAttachment
			// AttachmentSize, with "3" used when that global config value is absent.
			String maxSize="3";
			String globalObj = ServiceDeskUtil.getInstance().getGlobalConfigValue("FileAttachment", "AttachmentSize");
			if (globalObj != null) {
                            maxSize = globalObj;
                        }
			logger.log(Level.INFO,"Error while adding attachment");
			APIError.getInst(respFormat).AddAttachmentErr(struct,request,response,APIErrMsg.AddAttachmentErrMsg(maxSize));
			return;
		    }
		}
		catch(Exception e) {
                    e.printStackTrace();
                    APIError.getInst(respFormat).DBErr(struct,request,response,APIErrMsg.GenErr());
                }
	    }
    }
}
