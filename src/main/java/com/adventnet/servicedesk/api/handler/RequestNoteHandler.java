/*
 * Serves API calls that read, update or delete one note on a request, chosen by the "action" entry
 * of struct. handleMethod takes the response format, action, user ID and department list from
 * struct, and takes the note id, comment text, visibility and HTML flag from request parameters.
 * It checks the id and the note's existence, finds the note's work order and department, and
 * confirms access before it dispatches on the action. Update and delete also pick a permission by
 * whether the caller added the note. Every failure writes an error through APIError and returns.
 */
package com.adventnet.servicedesk.api.handler;

import com.adventnet.servicedesk.api.APIConstants;
import com.adventnet.servicedesk.api.APIErrMsg;
import com.adventnet.servicedesk.api.APIError;
import com.adventnet.servicedesk.api.APIResponse;
import com.adventnet.servicedesk.api.APIUtil;
import com.adventnet.servicedesk.api.MethodHandler;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RequestNoteHandler implements MethodHandler
{

    Logger logger = Logger.getLogger(RequestNoteHandler.class.getName());
	
    /**
     * Eagerly built single instance handed out by getInstance; per-call values are kept in locals
     * of handleMethod, not in fields.
     */
    private static MethodHandler instance = new RequestNoteHandler();
	
    public static MethodHandler getInstance()
    {
	return instance;
    }
	
	
	
    public void handleMethod(Map struct, HttpServletRequest request, HttpServletResponse response)
    {

	String respFormat = (String) struct.get("resp-format");
	logger.log(Level.INFO, "respFormat " + respFormat);
		
	String operation = (String) struct.get("action");
	logger.log(Level.INFO, "operation " + operation);
	
	Long userID = (Long) struct.get("userID");
	logger.log(Level.INFO, "userID " + userID);
	
	Vector departmentIDs = (Vector) struct.get("departmentIDs");
	logger.log(Level.INFO, "departmentIDs " + departmentIDs);
	
	String notesid = request.getParameter("id");
	logger.log(Level.INFO, "notesid "+notesid);
	
	String comment = request.getParameter("comment");
	
	String isPublic = request.getParameter("isPublic");
	logger.log(Level.INFO, "isPublic "+isPublic);
	
	// htmlFormat becomes true only when htmlDescription equals "true" in any case; for example
	// "TRUE" gives true, while "yes", empty or absent leave it false.
	Boolean htmlFormat = false;
	String htmlDescription = request.getParameter("htmlDescription");
	if(htmlDescription != null && !"".equals(htmlDescription))
	{
	    if("true".equalsIgnoreCase(htmlDescription))
	    {
		htmlFormat = true;
	    }
	}
	
	// A missing, empty or whitespace-only id is answered as a bad URI before any lookup is made.
	if (notesid == null || "".equals(notesid.trim()))
	{
	    logger.log(Level.INFO, "No note parameter are present");
	    
	    APIError.getInst(respFormat).BadURIErr(struct, request, response, APIErrMsg.BadURIErrMsg());

	    return;
		
	}
	else
	{
	    Long notesID = null;
	    Long woID =null;
	    Long departmentID =null;
	    
	    try
	    { 
		// new Long(String) throws on text such as "12a", which is reported as a wrong-type error
		// naming "noteid".
		notesID = new Long(notesid);
	    }
	    catch(Exception e)
	    {
		e.printStackTrace();
		APIError.getInst(respFormat).WrongTypeErr(struct, request, response, APIErrMsg.WrongType("noteid", "Long"));

		return;
	    }

	    // These existence and access checks run once for all three actions, and any exception
	    // thrown in them is reported as a generic database error.
	    try
	    {
			if(!APIUtil.checkNoteID(notesID))
			{
	    			APIError.getInst(respFormat).NoSuchNoteError(struct, request, response, APIErrMsg.NoSuchNote(notesid));
	    			return;
			}
			
			woID = APIUtil.getWorkOderIDForNote(notesID);
    		    	departmentID= ServiceDeskUtil.getInstance().getDepartmentForWO(woID);
    		    	// Access needs a resolved department that is in the caller's departmentIDs
    		    	// vector and carries ViewRequests there, and failing any one gives permission
    		    	// denied. A null departmentIDs makes contains throw, which the catch below
    		    	// reports as a database error.
    		    	if(departmentID== null || (! (departmentIDs.contains(departmentID))) || !APIUtil.isUserPermitted(userID,departmentID,"ViewRequests"))
    		    	{
				logger.log(Level.INFO,"User does not have permission to update/delete request note in businessunit "+departmentID);
				APIError.getInst(respFormat).PermissionDeniedErr(struct, request, response, APIErrMsg.PermissionDenied());
				return;
    		    	}
	    }
	    catch(Exception e)
	    {
			e.printStackTrace();
			APIError.getInst(respFormat).DBErr(struct, request, response, APIErrMsg.GenErr());
			return;
	    }
		
	    // An action other than getNote, updateNote or deleteNote falls through, and this method
	    // writes no response for it.
	    if ("getNote".equals(operation))
	    {
			try
			{		    	
				HashMap woHash = new HashMap();
				
				woHash  = APIUtil.fetchRequestNotesDetails(woID,notesID,htmlFormat,userID,departmentID);
								
				APIResponse.getInst().ShowRequestNotes(struct, request, response, woHash,respFormat);
			}
			catch(Exception e)
			{
	    		e.printStackTrace();
	    		APIError.getInst(respFormat).DBErr(struct, request, response, APIErrMsg.GenErr());
			}	
		 
			return;

	    }
		else if ("updateNote".equals(operation))
	    {			
			try
	    	 	{
	    		 	
	    		 	Long noteAddedUserId = APIUtil.getNoteAddUserID(notesID);
	    		 	// Ownership compares the IDs' string forms, so two Long objects with the same
	    		 	// value match. If either ID is null, the note is handled as another user's
	    		 	// note.
	    		 	if(noteAddedUserId != null && userID != null && noteAddedUserId.toString().equals(userID.toString()))
	    		 	{
	    		 		// Own notes need EditRequestNotes, while other users' notes need
	    		 		// EditOtherUserNotes in the else branch.
	    		 		Boolean isEditNotes = APIUtil.isUserPermitted(userID,departmentID,"EditRequestNotes");
    			 		if(!isEditNotes)
    			 		{
    			 			logger.log(Level.INFO,"User does not have permission to edit/update request notes in businessunit "+departmentID);
    			 			APIError.getInst(respFormat).PermissionDeniedErr(struct, request, response, APIErrMsg.PermissionDenied());
    			 			return;
    			 		}
	    		 	}
	    		 	else
	    		 	{
	    		 		Boolean isEditOtherUserNotes = APIUtil.isUserPermitted(userID,departmentID,"EditOtherUserNotes");
		 			if(!isEditOtherUserNotes)
		 			{
		 				logger.log(Level.INFO,"User does not have permission to edit/update request of other user notes in businessunit "+departmentID);
		 				APIError.getInst(respFormat).PermissionDeniedErr(struct, request, response, APIErrMsg.PermissionDenied());
		 				return;
		 			}
	    		 	}
					
				
				// The map given to updateNote holds the note id, the editing user and the new
				// text, with "woID" set to null. notesText is the raw comment parameter and is
				// null when that parameter is absent.
				HashMap noteMap = new HashMap();
				noteMap.put("notesId", notesID);
				noteMap.put("woID", null);
				noteMap.put("userID", userID);
				noteMap.put("notesText", comment);
				
				String isvisible = "false";
				// "yes" or "true" in any case becomes "true"; every other value, including absent
				// or empty, becomes "false".
				if(isPublic!=null && !"".equals(isPublic) && ("yes".equalsIgnoreCase(isPublic) || "true".equalsIgnoreCase(isPublic)))
				{
					isvisible = "true";
				}
				
				noteMap.put("isPublic", isvisible);
				
				noteMap.put("notifyTech", "on");
				
				WorkOrderUtil.getInstance().updateNote(noteMap);
				
				HashMap woHash = new HashMap();
				
				// The note is read back after the update, so the response shows what was stored.
				woHash  = APIUtil.fetchRequestNotesDetails(woID,notesID,htmlFormat,userID,departmentID);
								
				APIResponse.getInst().ShowRequestNotes(struct, request, response, woHash,respFormat);
				
			}
			catch(Exception  e)
			{
				e.printStackTrace();
	    		APIError.getInst(respFormat).DBErr(struct, request, response, APIErrMsg.GenErr());
			}	
		 
			return;

	    }
		else if ("deleteNote".equals(operation))
	    {			
			try
	    	 	{
	    		 	
	    		 	Long noteAddedUserId = APIUtil.getNoteAddUserID(notesID);
	    		 	// The same ownership rule picks DeleteRequestNotes for own notes or
	    		 	// DelOtherUserNotes for others' notes, and either false result denies the
	    		 	// delete.
	    		 	Boolean isNoteDeletable =false;
	    		 	if(noteAddedUserId != null && userID != null && noteAddedUserId.toString().equals(userID.toString()))
	    		 	{
	    		 		 isNoteDeletable = APIUtil.isUserPermitted(userID,departmentID,"DeleteRequestNotes");
	    		 	}
	    		 	else
	    		 	{
	    		 		isNoteDeletable = APIUtil.isUserPermitted(userID,departmentID,"DelOtherUserNotes");
	    		 	}
	    		 	
	    		 	if(!isNoteDeletable)
			 		{
			 			logger.log(Level.INFO,"User does not have permission to delete request notes in businessunit "+departmentID);
			 			APIError.getInst(respFormat).PermissionDeniedErr(struct, request, response, APIErrMsg.PermissionDenied());
			 			return;
			 		}
				
				WorkOrderUtil.getInstance().deleteNote(notesID, null, userID);
				
				// The success message is built from the id text as it was sent, not from the
				// parsed Long.
				APIResponse.getInst().ShowSuccessMessage(struct, request, response, respFormat, APIConstants.NoteDeleteMsg(notesid));
				
			}
			catch(Exception  e)
			{
				e.printStackTrace();
	    		APIError.getInst(respFormat).DBErr(struct, request, response, APIErrMsg.GenErr());
			}	
		 
			return;

	    }
		
	 }
		
 }

}
