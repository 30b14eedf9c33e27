/*
 * Handles web API calls that add, update, delete, approve or reject knowledge-base solutions, list
 * their comments and attach files to them. handleMethod reads the response format, action, user ID
 * and permitted department IDs from the struct map. It then finds the department, from the
 * businessUnit parameter for adds or from the stored solution for other actions, and checks a
 * named permission for that user and department before changing anything. For adds and updates,
 * getSolutionHash turns the request properties into a column-keyed map that SolutionUtil persists;
 * the saved solution is then fetched and rendered. Each error goes out through APIError in the
 * requested format, and the method returns right after it.
 */
package com.adventnet.servicedesk.api.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.api.APIConstants;
import com.adventnet.servicedesk.api.APIErrMsg;
import com.adventnet.servicedesk.api.APIError;
import com.adventnet.servicedesk.api.APIResponse;
import com.adventnet.servicedesk.api.APIUtil;
import com.adventnet.servicedesk.api.MethodHandler;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.json.JSONObject;

/**
 * getInstance hands out one shared instance. handleMethod reassigns the solUtil field on every
 * call, so that field is state shared by every caller of this instance.
 */
public class SolutionHandler implements MethodHandler
{
    Logger logger = Logger.getLogger(SolutionHandler.class.getName());

    /**
     * Created eagerly when the class loads and returned by getInstance.
     */
    private static MethodHandler instance = new SolutionHandler();
    /**
     * Set at the start of each handleMethod call. getSolutionHash uses it for topic and status
     * lookups, so it must be set before that method runs.
     */
    private SolutionUtil solUtil = null;

    public static MethodHandler getInstance()
    {
        return instance;
    }

    /**
     * addSolution is handled first with its own department lookup and returns. Every other action
     * needs a solution id, taken from the "id" parameter or, for multipart requests, from the
     * parsed properties. Each action then checks its own permission before doing its work.
     */
    public void handleMethod(Map struct, HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            // A failure here is only logged, and solUtil keeps whatever value it had before.
            solUtil = SolutionUtil.getInstance();
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"Exception to get instance of solutionutil "+e);
        }
        String respFormat = (String) struct.get("resp-format");
        logger.log(Level.INFO,"respFormat "+respFormat);
        String operation = (String) struct.get("action");
        logger.log(Level.INFO,"operation "+operation);
        Long userID = (Long) struct.get("userID");
        logger.log(Level.INFO,"userID "+userID);
        Vector departmentIDs = (Vector) struct.get("departmentIDs");
        logger.log(Level.INFO,"departmentIDs "+departmentIDs);

        // Later steps read request values from this Properties object, such as "id" and
        // "comments", and getSolutionHash reads the solution fields from it.
        Properties prop = APIUtil.setRequestDetailsinProperty(request);

        if("addSolution".equals(operation))
        {
            // businessUnit names the department where the new solution will be created.
            String departmentName = request.getParameter("businessUnit");
            departmentName = APIUtil.getUTFString(departmentName);

            logger.log(Level.INFO,"departmentName "+departmentName);
            Long departmentID = null;
            try
            {
                // A missing or blank name skips the lookup, so the fallback below can pick the
                // department.
                if (departmentName != null && !"".equals(departmentName.trim()))
                {
                    departmentID = APIUtil.getDepartmentID(departmentName);
                }

                // Fallback: if the user belongs to exactly one department, that department is
                // used. Otherwise, a name that was given but not found reports no such department,
                // and a missing name reports a bad URI.
                if (departmentID == null)
                {
                    if (departmentIDs != null && departmentIDs.size() == 1)
                    {
                        departmentID = (Long) departmentIDs.get(0);
                    }
                    else
                    {
                        if(departmentName != null && !departmentName.trim().equals(""))
                        {
                            APIError.getInst(respFormat).NoSuchDepartmentError(struct, request, response,APIErrMsg.NoSuchDepartment());
                        }
                        else
                        {
                            APIError.getInst(respFormat).BadURIErr(struct, request, response,"Business Unit is not given");
                        }
                        return;
                    }
                }
                // A department that was found must still be in the caller's own list. For example,
                // a name that resolves to department 5 for a user holding [3, 4] is refused.
                if(departmentID == null || !departmentIDs.contains(departmentID))
                {
                    APIError.getInst(respFormat).UnSupportedOpErr(struct, request, response, "Permission Denied. You do not have permission to add Solution in the Business Unit " + departmentName);
                    return;
                }
                // Membership alone is not enough: the user must also hold CreateSolutions in that
                // department.
                if (!APIUtil.isUserPermitted(userID, departmentID, "CreateSolutions"))
                {
                    logger.log(Level.INFO, "User does not have permission to add solution in businessunit " + departmentID);
                    APIError.getInst(respFormat).PermissionDeniedErr(struct, request, response, APIErrMsg.PermissionDenied());
                    return;
                }
                // getSolutionHash reads these two keys back to fill the hash and to limit topic
                // and support-rep lookups to this department.
                prop.put("userID", userID);
                prop.put("departmentID",departmentID);

                HashMap solAddHash = new HashMap();
                try
                {
                    // getSolutionHash throws with a message for the user, such as "Solution title
                    // is empty", and that message becomes the error text.
                    solAddHash = getSolutionHash(prop);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    APIError.getInst(respFormat).DBErr(struct, request, response, e.getMessage());
                    return;
                }
                // The new SOLUTIONID is read from the first Solution row of the returned
                // DataObject, then used to attach any files sent with the request.
                DataObject addKBDO = solUtil.addKB(request,solAddHash);
                Long solID = (Long)addKBDO.getFirstValue("Solution","SOLUTIONID");
                APIUtil.addAttachment(userID, solID, request, "Solutions");
                // Reads the solution back by its id so the response shows the stored values. The
                // criteria match a single id, so the range only limits the fetch.
                Criteria crit = new Criteria(new Column("solution","SOLUTIONID"),solID,QueryConstants.EQUAL);
                Range range = new Range(0,10);
                JSONObject solutionJson = APIUtil.fetchSolutionDetails(crit,range,Boolean.valueOf(false));
                APIResponse.getInst().ShowSolutions(struct, request, response, solutionJson, respFormat);
            }
            catch(Exception e)
            {
                e.printStackTrace();
                APIError.getInst(respFormat).DBErr(struct, request, response,APIErrMsg.GenErr());
            }
            return;
        }
        String solutionID = request.getParameter("id");
        logger.log(Level.INFO,"solutionID "+solutionID);

        // For multipart requests, a missing id parameter falls back to the id held in prop.
        boolean isMutiPart = ServletFileUpload.isMultipartContent(request);
        if(isMutiPart && (solutionID == null || "".equals(solutionID.trim())))
        {
            solutionID = (String) prop.get("id");
        }

        if( solutionID != null && !"".equals(solutionID.trim()))
        {
            Long solID = null;
            Long departmentID = null;
            try
            {
                // An id that is not a number, such as "abc", returns a wrong-type error before any
                // lookup.
                solID = new Long(solutionID);
            }
            catch(Exception e)
            {
                APIError.getInst(respFormat).WrongTypeErr(struct, request, response,APIErrMsg.WrongType("solution ID", "Long"));
                return;
            }
            try
            {
                // Existence is checked before the department, so an unknown id reports "no such
                // solution" rather than "permission denied".
                if (!solUtil.checkSolutionID(solID))
                {
                    APIError.getInst(respFormat).NoSuchSolutionError(struct, request, response, APIErrMsg.NoSuchSolution(solutionID));
                    return;
                }
                // The department comes from the stored solution, not from the request, so access
                // depends on where the solution actually lives.
                departmentID = solUtil.getDepartmentForSolution(solID);
                if (departmentID == null || !departmentIDs.contains(departmentID))
                {
                    logger.log(Level.INFO, "User does not have permission to view/update solution in businessunit " + departmentID);
                    APIError.getInst(respFormat).PermissionDeniedErr(struct, request, response, APIErrMsg.PermissionDenied());
                    return;
                }

                prop.put("userID", userID);
                prop.put("departmentID", departmentID);

                if( "updateSolution".equals(operation))
                {
                    if (!APIUtil.isUserPermitted(userID, departmentID, "ModifySolutions"))
                    {
                        logger.log(Level.INFO, "User does not have permission to update solution in businessunit " + departmentID);
                        APIError.getInst(respFormat).PermissionDeniedErr(struct, request, response, APIErrMsg.PermissionDenied());
                        return;
                    }
                    HashMap solAddHash = new HashMap();
                    try
                    {
                        // Marking the operation as update makes getSolutionHash skip the
                        // required-field checks, so a partial update only changes the fields it
                        // sends.
                        prop.put("operation", "update");
                        solAddHash = getSolutionHash(prop);
                        // Added after the hash is built so that saveKB knows which solution to
                        // change.
                        solAddHash.put("solutionID",solID);

                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                        APIError.getInst(respFormat).DBErr(struct, request, response, e.getMessage());
                        return;
                    }
                    // Files sent in the same request are attached after the save.
                    solUtil.saveKB(solAddHash, request);
                    APIUtil.addAttachment(userID,solID, request,"Solutions");
                    Criteria crit = new Criteria(new Column("solution","SOLUTIONID"),solID,QueryConstants.EQUAL);
                    Range range = new Range(0,10);
                    JSONObject solutionJson = APIUtil.fetchSolutionDetails(crit,range,Boolean.valueOf(false));

                    APIResponse.getInst().ShowSolutions(struct, request, response, solutionJson, respFormat);
                }
                else if( "deleteSolution".equals(operation))
                {
                    if (!APIUtil.isUserPermitted(userID, departmentID, "DeleteSolutions"))
                    {
                        logger.log(Level.INFO, "User does not have permission to delete solution in businessunit " + departmentID);
                        APIError.getInst(respFormat).PermissionDeniedErr(struct, request, response, APIErrMsg.PermissionDenied());
                        return;
                    }
                    // deleteSolutions takes an array of id strings; a single-element array deletes
                    // just this solution.
                    String solIDs[] = {solID.toString()};
                    solUtil.deleteSolutions(solIDs,userID,departmentID);
                    APIResponse.getInst().ShowSuccessMessage(struct, request, response, respFormat, APIConstants.ModuleDeleteMsg(solutionID,"Solution"));
                }
                else if( "approveSolution".equals(operation) || "rejectSolution".equals(operation))
                {
                    if (!APIUtil.isUserPermitted(userID, departmentID, "SolutionsApprove"))
                    {
                        logger.log(Level.INFO, "User does not have permission to approve/reject solution in businessunit " + departmentID);
                        APIError.getInst(respFormat).PermissionDeniedErr(struct, request, response, APIErrMsg.PermissionDenied());
                        return;
                    }
                    // The action maps to a status: approveSolution gives Approved, and
                    // rejectSolution gives Rejected. The same string goes into both status and
                    // operation.
                    String status = "approveSolution".equals(operation)?"Approved":"Rejected";
                    HashMap hash = new HashMap();
                    hash.put("ids",solutionID);

                    // Missing comments become an empty string.
                    String comments = ((prop.get("comments")!= null)?((String) prop.get("comments")):"");
                    hash.put("comments",comments);
                    hash.put("status",status);
                    hash.put("operation",status);
                    hash.put("departmentID",departmentID);
                    hash.put("userID",userID);

                    logger.log(Level.INFO,"hash :::;  "+hash);
                    solUtil.updateSolutionStatus(hash);

                    APIResponse.getInst().ShowSuccessMessage(struct, request, response, respFormat, "Solution status changed");
                }
                else if ( "getSolutionComments".equals(operation)){
                    if (!APIUtil.isUserPermitted(userID, departmentID, "ViewSolutions"))
                    {
                        logger.log(Level.INFO, "User does not have permission to view solution in businessunit " + departmentID);
                        APIError.getInst(respFormat).PermissionDeniedErr(struct, request, response, APIErrMsg.PermissionDenied());
                        return;
                    }
                    String countFrom = request.getParameter("countFrom");
                    // countFrom defaults to 1 and count defaults to 20. A non-numeric value throws
                    // here and reaches the outer catch as a general error.
                    int startIndex = (countFrom != null && !"".equals(countFrom.trim()))?Integer.parseInt(countFrom):1;
                    String count = request.getParameter("count");
                    int numOfObjects = (count != null && !"".equals(count.trim()))?Integer.parseInt(count):20;
                    // Clamps the page size: values above 100 become 100 and values below 1 become
                    // 20. For example, 250 gives 100, 0 gives 20, and 50 stays 50.
                    numOfObjects = (numOfObjects>100)?100:((numOfObjects<1)?20:numOfObjects);
                    // The order of the comments comes from the department's SOL_COMMENTS_SORTTYPE
                    // setting.
                    String solCommentsSortType = (String) ServiceDeskUtil.getInstance().getDefaultConfigValue(departmentID, "SOL_COMMENTS_SORTTYPE");
                    JSONObject json = new JSONObject();
                    json = solUtil.getSolutionComments(solID,"Technician",userID,startIndex,numOfObjects,solCommentsSortType,"API");
                    APIResponse.getInst().ShowSolutions(struct, request, response, json, respFormat);

                }
                else if("addSolutionAttachment".equals(operation))
                {
                    try
                    {
                        if (APIUtil.isUserPermitted(userID, departmentID, "ModifySolutions"))
                        {
                            String base64Data = request.getParameter("fileContent");
                            // The request needs either a multipart upload or a non-blank
                            // fileContent parameter; with neither, it is rejected before any
                            // attachment work.
                            if(!isMutiPart && (base64Data == null || base64Data.trim().equals("")))
                            {
                              logger.log(Level.INFO,"No file parameters are present");
                              APIError.getInst(respFormat).BadURIErr(struct, request, response,"No file parameters are present");
                            }
                            else
                            {
                                // A false result is reported as an attachment error that quotes
                                // the size limit.
                                boolean isAttached = APIUtil.addAttachment(userID,solID, request,"Solutions");
                                if(isAttached)
                                {
                                    APIResponse.getInst().ShowSuccessMessage(struct, request, response, respFormat, APIConstants.addAttachmentMsg(solutionID,"Solution"));
                                }
                                else
                                {
                                    // "3" is used when no global AttachmentSize setting exists.
                                    String maxSize = "3";
                                    String globalObj = (String)ServiceDeskUtil.getInstance().getGlobalConfigValue("FileAttachment", "AttachmentSize");
                                    if (globalObj != null)
                                    {
                                        maxSize = globalObj;
                                    }

                                    logger.log(Level.INFO,"Error while adding attachment");
                                    APIError.getInst(respFormat).AddAttachmentErr(struct, request, response, APIErrMsg.AddAttachmentErrMsg(maxSize));
                                }
                            }
                        }
                        else
                        {
                            logger.log(Level.INFO, "User does not have permission to edit solution in businessunit " + departmentID);
                            APIError.getInst(respFormat).PermissionDeniedErr(struct, request, response, APIErrMsg.PermissionDenied());
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                        APIError.getInst(respFormat).DBErr(struct, request, response,APIErrMsg.GenErr());
                    }
                }

            }
            catch(Exception e)
            {
                e.printStackTrace();
                APIError.getInst(respFormat).DBErr(struct, request, response,APIErrMsg.GenErr());
            }
        }
        else
        {
            // Reached when neither the parameter nor the multipart properties supply a non-blank
            // id.
            logger.log(Level.INFO,"No request parameter are present");
            APIError.getInst(respFormat).BadURIErr(struct, request, response,"Solution ID is not given.");
        }

        return;
    }

    /**
     * Builds the map that SolutionUtil stores, from request properties whose keys match
     * case-insensitively with aliases (title or subject, content or description, and so on). When
     * check is true, required fields are enforced and defaults are filled in; otherwise only the
     * supplied fields are added. Every validation failure throws an Exception whose message is
     * shown to the caller.
     */
    private HashMap getSolutionHash(Properties solutionProp) throws Exception
    {
        logger.log(Level.INFO," solutionProp in getProperSolutionValues ::: " + solutionProp);
        Long departmentID = (Long) solutionProp.get("departmentID");
        Long userID = (Long) solutionProp.get("userID");
        String dateFormat = (String) solutionProp.get("time-format");
       // If no time-format is sent, dates are parsed with this default pattern.
       dateFormat= (dateFormat!=null)?dateFormat:"dd MMM yyyy, HH:mm:ss";

        String operation = (String) solutionProp.get("operation");
        // Any operation other than "update", including none, counts as an add and turns on the
        // required-field checks.
        boolean check = "update".equals(operation)? Boolean.FALSE : Boolean.TRUE;

        HashMap solAddHash = new HashMap();
        solAddHash.put("departmentID", departmentID);
        solAddHash.put("userID", userID);
        solAddHash.put("memo", "API");

        // Dates are only gathered during the loop and converted after it. This is because
        // Hashtable enumeration order is unspecified, and the created time must be known before
        // the update and expiry times can be checked against it.
        HashMap dateMap = new HashMap();
        Object solFieldID = null;
        Enumeration e =  solutionProp.keys();
        while (e.hasMoreElements())
        {
            String keyname = (String)e.nextElement();
            String keyvalue = solutionProp.getProperty(keyname);
            // Values are trimmed, and null stays null. getProperty returns null for non-String
            // values such as the Long userID and departmentID entries.
            keyvalue = (keyvalue!=null) ?(keyvalue.trim()):keyvalue;
            // Reset for each key so that an ID found for an earlier key cannot satisfy the topic
            // check below.
            solFieldID = null;

            if (keyname.equalsIgnoreCase("title") || keyname.equalsIgnoreCase("subject"))
            {
                // On an add, a title key that is present but blank fails here. A title key that is
                // absent altogether is caught by the checks after the loop.
                if (check && (keyvalue == null || "".equals(keyvalue)))
                {
                    throw new Exception("Solution title is empty");
                }
                solAddHash.put("TITLE", keyvalue);
            }
            else if (keyname.equalsIgnoreCase("content") || keyname.equalsIgnoreCase("description"))
            {
                if (check && (keyvalue == null || "".equals(keyvalue)))
                {
                    throw new Exception("Solution content is empty");
                }
                solAddHash.put("DESCRIPTION", keyvalue);
            }
            else if (keyname.equalsIgnoreCase("topic") || keyname.equalsIgnoreCase("topicName"))
            {
                // A topic name is resolved within the solution's department, and a name that is
                // not found there fails. On an update, a blank topic simply leaves TOPICID unset.
                if(keyvalue != null && !"".equals(keyvalue))
                {
                    solFieldID = solUtil.getTopicID(keyvalue,departmentID);
                    if(solFieldID == null)
                    {
                        throw new Exception("Solution topic '" + keyvalue + "' does not exists");
                    }
                }
                else
                {
                    if(check)
                    {
                        throw new Exception("Solution topic cannot be empty");
                    }
                }
                if (solFieldID != null)
                {
                    solAddHash.put("TOPICID", solFieldID.toString());
                }
            }
            else if (keyname.equalsIgnoreCase("status") || keyname.equalsIgnoreCase("ApprovalStatus"))
            {
                // The status name is resolved to an ID. Setting Approved or Rejected (any letter
                // case) through this field also requires the SolutionsApprove permission.
                solFieldID = solUtil.getSolutionStatusId(keyvalue);
                if(("Approved".equalsIgnoreCase(keyvalue) || "Rejected".equalsIgnoreCase(keyvalue)) && !APIUtil.isUserPermitted(userID, departmentID, "SolutionsApprove"))
                {
                    throw new Exception("User is not authorized to Approve/Reject the solution.");
                }
                solAddHash.put("STATUSID", solFieldID);
            }
            else if (keyname.equalsIgnoreCase("isPublic") )
            {
                // On an add, yes or true in any letter case gives "true", and anything else,
                // including null, gives "false". On an update, no or false gives "false", and any
                // other value gives null.
                if(check)
                {
                  keyvalue = (keyvalue != null && ("yes".equalsIgnoreCase(keyvalue.trim()) || "true".equalsIgnoreCase(keyvalue.trim())))?"true":"false";
                }
                else
                {
                    if(keyvalue != null && ("yes".equalsIgnoreCase(keyvalue.trim()) || "true".equalsIgnoreCase(keyvalue.trim()))) keyvalue = "true";
                    else if(keyvalue != null && ("no".equalsIgnoreCase(keyvalue.trim()) || "false".equalsIgnoreCase(keyvalue.trim()))) keyvalue = "false";
                    else keyvalue = null;
                }
                solAddHash.put("ISPUBLIC", keyvalue);
            }
            else if (keyname.equalsIgnoreCase("keywords"))
            {
                solAddHash.put("KEYWORDS", keyvalue);
            }
            else if (keyname.equalsIgnoreCase("creator") || keyname.equalsIgnoreCase("createdBy"))
            {
                // A blank creator falls back to the calling user. A named creator is looked up as
                // a support rep in the department, and a name that is not found fails.
                solFieldID = (keyvalue != null && !"".equals(keyvalue)) ? (Long) APIUtil.checkRequestProperty("supportRep",keyvalue, departmentID) : userID;
                if(solFieldID == null)
                {
                    throw new Exception("Support Rep '" + keyvalue + "' does not exists");
                }
                solAddHash.put("CREATOR", solFieldID);
            }
            else if (keyname.equalsIgnoreCase("lastUpdator") || keyname.equalsIgnoreCase("lastUpdatedBy"))
            {
                solFieldID = (keyvalue != null && !"".equals(keyvalue)) ? (Long) APIUtil.checkRequestProperty("supportRep",keyvalue, departmentID) : userID;
                if(solFieldID == null)
                {
                    throw new Exception("Support Rep '" + keyvalue + "' does not exists");
                }
                solAddHash.put("LASTUPDATOR", solFieldID);
            }
            else if (keyname.equalsIgnoreCase("createdDate") || keyname.equalsIgnoreCase("createdOn"))
            {
                // The raw string is kept here and converted after the loop, once the date format
                // is known.
                dateMap.put("createdDate",keyvalue);
            }
            else if (keyname.equalsIgnoreCase("updatedDate") || keyname.equalsIgnoreCase("lastUpdatedOn"))
            {
                dateMap.put("lastUpdatedDate",keyvalue);
            }
            else if (keyname.equalsIgnoreCase("expiryDate"))
            {
                dateMap.put("expiryDate",keyvalue);
            }
            else if (keyname.equalsIgnoreCase("notifyBefore"))
            {
                try
                {
                    // A trimmed number such as "7" is stored as "7". A non-blank value that is not
                    // a number fails, while a blank or null value is just logged and skipped.
                    solAddHash.put("NOTIFYBEFORE", new Long(keyvalue).toString());
                }
                catch(Exception num)
                {
                    logger.log(Level.SEVERE,"Exception in UDF_LONG "+num);
                    if (keyvalue != null && !"".equals(keyvalue))
                    {
                        throw new Exception("Invalid value '" + keyvalue + "' for notifyBefore");
                    }
                }
            }
        }
        // Adds require a title, description and topic even if those keys were never sent. ISPUBLIC
        // defaults to "false" and CREATOR defaults to the calling user.
        if(check)
        {
            if (solAddHash.get("TITLE") == null)
            {
                throw new Exception("Solution title is empty");
            }
            if (solAddHash.get("DESCRIPTION") == null)
            {
                throw new Exception("Solution content is empty");
            }
            if (solAddHash.get("TOPICID") == null)
            {
                throw new Exception("Solution topic cannot be empty");
            }
            if(solAddHash.get("ISPUBLIC") == null)
            {
                solAddHash.put("ISPUBLIC", "false");
            }
            if(solAddHash.get("CREATOR") == null)
            {
                solAddHash.put("CREATOR",userID);
            }
        }
        // For adds and updates alike, the calling user becomes the last updater when none was
        // given.
        if(solAddHash.get("LASTUPDATOR") == null)
        {
            solAddHash.put("LASTUPDATOR",userID);
        }
        
        // When no status was supplied, STATUSID falls back to UnApproved, for updates as well as
        // adds.
        if(solAddHash.get("STATUSID") == null)
        {
            solAddHash.put("STATUSID",solUtil.getSolutionStatusId("UnApproved"));
        }
        String createdTimeStr = (String)dateMap.get("createdDate");
        String updatedTimeStr = (String)dateMap.get("lastUpdatedDate");
        String expiryDateStr = (String)dateMap.get("expiryDate");
        Long createdTime =  null;
        Long updatedTime =  null;
        Long expiryDate =  null;
        Long currentTime = new Long(System.currentTimeMillis());
       try{
        // The value is parsed with the chosen date format; if that fails, it is parsed again with
        // the "MMM dd yyyy, HH:mm a" pattern.
        createdTime = ((createdTimeStr != null && !createdTimeStr.equals("") && !createdTimeStr.equals("-")) ? ServiceDeskUtil.dateInLong(createdTimeStr,dateFormat)  : createdTime.longValue());
       } catch (Exception e1) {
            createdTime = ServiceDeskUtil.dateInLong(createdTimeStr, "MMM dd yyyy, HH:mm a");
        }    
        // A null or zero result is replaced by the current time.
        createdTime = ((createdTime != null && !createdTime.equals(0L)) ? createdTime : currentTime);
        try{
        updatedTime = ((updatedTimeStr != null && !updatedTimeStr.equals("") && !updatedTimeStr.equals("-")) ? ServiceDeskUtil.dateInLong(updatedTimeStr,dateFormat) : updatedTime.longValue());
        } catch (Exception e1) {
            updatedTime = ServiceDeskUtil.dateInLong(updatedTimeStr, "MMM dd yyyy, HH:mm a");
        }    
        // A missing update time falls back to the created time, so an add with no dates gets both
        // times set to now. An update time earlier than the created time is rejected.
        updatedTime = ((updatedTime != null && !updatedTime.equals(0L)) ? updatedTime : createdTime);
        if (updatedTime < createdTime)
        {
            throw new Exception("Last Updated Date is prior to Created Date");
        }
        String expire = null;

        // "never" sets EXPIRE to never and skips the expiry date parsing below.
        if ("never".equals(expiryDateStr))
        {
            expire = "never";
            expiryDateStr = null;
        }

        if (expiryDateStr != null && !"".equals(expiryDateStr)  && !expiryDateStr.equals("-"))
        {
            try{
            // The expiry date is reduced to a day in "dd MMM yyyy" form, with the same fallback
            // input pattern as the other dates.
            expiryDateStr = DateTime.changeDateFormat(expiryDateStr, dateFormat, "dd MMM yyyy");
           } catch (Exception e1) {
                expiryDateStr = DateTime.changeDateFormat(expiryDateStr, "MMM dd yyyy, HH:mm a", "dd MMM yyyy");
            }    
            // A day string equal to the epoch day counts as no date. Otherwise ", 23:59:59" is
            // appended so the solution expires at the end of that day.
            if (expiryDateStr != null && !"".equals(expiryDateStr) && !"01 Jan 1970".equals(expiryDateStr))
            {
                expiryDateStr = expiryDateStr + ", 23:59:59";
                expiryDate = new Long(ServiceDeskUtil.dateInLong(expiryDateStr, "dd MMM yyyy, HH:mm:ss"));
                // A result of 0 or -1 is treated as not parsed. Any other value sets EXPIRE to
                // ondate and must not be earlier than the created time.
                if (expiryDate != null && !expiryDate.equals(0L) && !expiryDate.equals(-1L))
                {
                    expire = "ondate";
                    if (expiryDate < createdTime)
                    {
                        throw new Exception("Expiry Date is prior to Created Date");
                    }
                }
            }
        }

        // Times are stored as Long millisecond values. With no expiry given, EXPIREDATEINLONG and
        // EXPIRE are both null; with "never", only EXPIREDATEINLONG is null.
        solAddHash.put("CREATEDTIME", createdTime);
        solAddHash.put("LASTUPDATEDTIME", updatedTime);
        solAddHash.put("EXPIREDATEINLONG", expiryDate);
        solAddHash.put("EXPIRE", expire);
        
        // User-defined fields of Solution_Fields are filled from the same properties before the
        // map is returned.
        solAddHash = APIUtil.setModuleUDF(solAddHash, solutionProp, "Solution_Fields", null, null);

        return solAddHash;
    }

}
