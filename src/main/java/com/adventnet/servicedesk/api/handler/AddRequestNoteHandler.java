/*
 * Adds a note to an existing request through the API. It parses the id parameter, confirms the
 * request exists and that its department is one of the caller's, and requires both the
 * ViewRequests and AddRequestNotes permissions. Only after those checks does it require a
 * non-empty comment and call APIUtil.addRequestNote. The stored note is reloaded with
 * fetchRequestNotesDetails and written out with APIResponse, and each failed check writes an
 * APIError response and returns.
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

public class AddRequestNoteHandler implements MethodHandler{
	Logger logger = Logger.getLogger( AddRequestNoteHandler.class.getName() );
	
	private static MethodHandler instance = new AddRequestNoteHandler();
	
	public static MethodHandler getInstance(){
		return instance;
	}

	public void handleMethod(Map struct, HttpServletRequest request, HttpServletResponse response){
		String respFormat = (String)struct.get("resp-format");
		logger.log(Level.INFO,"respFormat "+respFormat);
		
		String requestID = request.getParameter("id");
		logger.log(Level.INFO,"requestID "+requestID);
		
		String comment = request.getParameter("comment");
		logger.log(Level.INFO,"comment "+comment);

		String isPublic = request.getParameter("isPublic");
		logger.log(Level.INFO,"isPublic "+isPublic);
		
		Long userID = (Long)struct.get("userID");
		logger.log(Level.INFO,"userID "+userID);
		
		Vector departmentIDs = (Vector)struct.get("departmentIDs");
		
		Vector woVector = new Vector();
		
		try{
			if(requestID == null){
				APIError.getInst(respFormat).BadURIErr(struct,request,response,APIErrMsg.BadURIErrMsg());
				return;
			}else {
				Long woID = null;
				try{
					// A non-numeric id produces a wrong-type error naming requestid as Long,
					// instead of the generic error.
					woID = new Long(requestID);
				}catch(Exception e){
					e.printStackTrace();
					APIError.getInst(respFormat).WrongTypeErr(struct,request,response,APIErrMsg.WrongType("requestid","Long"));
					return;
				}
				if(!APIUtil.checkRequestID(woID)){
					APIError.getInst(respFormat).NoSuchRequestError(struct,request,response,APIErrMsg.NoSuchRequest(requestID));
					return;
				}else{
					Long departmentID = APIUtil.getDepartmentIDForRequest(woID);
					
					// A null departmentIDs list, or one that lacks the request's department, gives
					// an unsupported-operation error instead of a permission error.
					if((departmentIDs != null) && (departmentIDs.contains(departmentID))){
						
						if(!APIUtil.isUserPermitted(userID,departmentID,"ViewRequests")){
							logger.log(Level.INFO,"User does not have permission to view request notes in businessunit "+departmentID);
							APIError.getInst(respFormat).PermissionDeniedErr(struct,request,response,APIErrMsg.PermissionDenied());
							return;
						}
						
						if(!APIUtil.isUserPermitted(userID,departmentID,"AddRequestNotes")){
							logger.log(Level.INFO,"User does not have permission to add request notes in businessunit "+departmentID);
							APIError.getInst(respFormat).PermissionDeniedErr(struct,request,response,APIErrMsg.PermissionDenied());
							return;
						}
						
						// The comment is checked only after the permissions, so an unpermitted
						// caller gets a permission error even with no comment. A whitespace-only
						// comment passes this check.
						if((comment == null) || ("".equals(comment))){
							APIError.getInst(respFormat).NoValueForParamError(struct,request,response,APIErrMsg.NoValueForParam("comment"));
							return;
						}
						
						HashMap notesAddHash = new HashMap();
						
						notesAddHash.put("requestID",woID);
						notesAddHash.put("userID",userID);
						notesAddHash.put("comment",comment);
						String isvisible = null;
						// Only "yes" or "true" (in any case) marks the note public. Any other
						// value leaves isPublic null rather than setting it to "false".
						if((isPublic != null) && !("".equals(isPublic)) && (("yes".equalsIgnoreCase(isPublic)) || ("true".equalsIgnoreCase(isPublic)))){
							isvisible = "true";
						}
						notesAddHash.put("isPublic",isvisible);
						
						Long notesID = APIUtil.addRequestNote(notesAddHash);
						
						// A null note ID from addRequestNote is treated as a database failure.
						if(notesID == null){
							APIError.getInst(respFormat).DBErr(struct,request,response,APIErrMsg.GenErr());
							return;
						}else{
							Boolean htmlFormat = false;
							String htmlDescription = request.getParameter("htmlDescription");
							// Only "true" (in any case) sets htmlFormat, which
							// fetchRequestNotesDetails receives along with the caller and
							// department.
							if((htmlDescription != null) && !("".equals(htmlDescription))  && ("true".equalsIgnoreCase(htmlDescription))){
								htmlFormat = true;
							}
							HashMap woHash = new HashMap();
							woHash = APIUtil.fetchRequestNotesDetails(woID,notesID,htmlFormat,userID,departmentID);
							APIResponse.getInst().ShowRequestNotes(struct,request,response,woHash,respFormat);
							
							return;
						}
					}else{
						APIError.getInst(respFormat).UnSupportedOpErr(struct,request,response,APIErrMsg.RequestNotesAddPermissionDenied());
						return;
						
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			APIError.getInst(respFormat).DBErr(struct,request,response,APIErrMsg.GenErr());
		}
	}

}
