/*
 * Handles an API call that either returns prefilled reply details for a request or sends a reply
 * or forward mail for it. handleMethod takes the response format, action, user and department list
 * from the struct map, and the reply fields from request parameters through APIUtil. It resolves a
 * work order ID from woID or convID, then checks that the request exists, that its department is
 * in the caller's list, and that the user may view it and may reply to or forward it. Only after
 * that does "getReplyProperties" render the reply details, or "sendReply" check mail
 * configuration, build a NotifyForm, hand it to NotificationFactory and read the outcome from the
 * request's "status" attribute. Each failure writes an error response through APIError and
 * returns.
 */
package com.adventnet.servicedesk.api.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.api.APIErrMsg;
import com.adventnet.servicedesk.api.APIError;
import com.adventnet.servicedesk.api.APIResponse;
import com.adventnet.servicedesk.api.APIUtil;
import com.adventnet.servicedesk.api.MethodHandler;
import com.adventnet.servicedesk.notification.form.NotifyForm;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * One shared instance serves all calls, and the notifFactory field is reassigned on every call
 * that passes the permission checks.
 */
public class AddReplyHandler implements MethodHandler {
  Logger logger = Logger.getLogger(AddReplyHandler.class.getName());
  private static MethodHandler instance = new AddReplyHandler();
  private NotificationFactory notifFactory = null;

  public static MethodHandler getInstance() {
    return instance;
  }

  /**
   * Writes an error response for each failed check and a result for the two recognised actions;
   * any other action value passes all checks and returns without writing a response.
   */
  @Override
  public void handleMethod(Map struct, HttpServletRequest request, HttpServletResponse response) {
    String respFormat = (String)struct.get("resp-format");
    String action = (String)struct.get("action");
    logger.log(Level.INFO," action ::::::::::::: "+action);
    Long userID = (Long)struct.get("userID");
    logger.log(Level.INFO,  "userID "+userID);
    Vector departmentIDs = (Vector)struct.get("departmentIDs");
    logger.log(Level.INFO,  "departmentIDs "+departmentIDs);
    // Request parameters are copied into a Properties object, and every reply field
    // (notificationType, woID, convID, toAddress, subject and so on) is read from it, while
    // format, action, user and departments come from struct.
    Properties prop = com.adventnet.servicedesk.api.APIUtil.setRequestDetailsinProperty(request);
    String notifType = (String) prop.get("notificationType");
    String parentID = (String)prop.get("woID");
    String childID = (String)prop.get("convID");
    // A call with neither woID nor convID is treated as coming from an older client and is
    // rejected before any parsing.
    if((parentID == null || "".equals(parentID.trim())) && (childID == null || "".equals(childID)))
    {
      logger.log(Level.INFO,  "Please Update your API to Latest Version." + childID);
      APIError.getInst(respFormat).OlderVersionErr(struct,request,response,APIErrMsg.OldVersionErrMsg());
      return;
    }
    
    Long convID = null;
    if(childID != null && !"".equals(childID) )
    {
      // A non-numeric convID gives a bad-URI error.
      try
      {
        convID = new Long(childID);
      }
      catch(NumberFormatException nfe)
      {
        logger.log(Level.INFO,  "ID has not been provided Correctly.");
        APIError.getInst(respFormat).BadURIErr(struct,request,response,APIErrMsg.BadURIErrMsg());
        return;
      }
    }
    // A missing or blank notificationType falls back to REQREPLY, so the later permission checks
    // treat the call as a reply.
    if(notifType != null && !"".equals(notifType.trim()))
    {

    }
    else
	{
      notifType = "REQREPLY"; // default type
	}
    
    logger.log(Level.INFO, "notifType "+notifType);
    
    Long woID = null;
    // Under Java precedence the && binds first, so this is entered whenever parentID is null, or
    // parentID is blank with a childID, or childID is not the empty string; for example woID=5
    // with no convID enters, because !"".equals(null) is true. Every path that continues then
    // assigns woID again in the next block.
    if(parentID == null || "".equals(parentID.trim())  &&  childID != null || !"".equals(childID))
    {
      try
      {
        woID = WorkOrderUtil.getInstance().getParentReqIDForConversation(convID);
      }
      catch(Exception ex)
      {
        ex.printStackTrace();
        logger.log(Level.INFO,  "Parent ID has not been provided.");
        APIError.getInst(respFormat).BadURIErr(struct,request,response,APIErrMsg.BadURIErrMsg());
        return;
      }
    }
    
    try
    {
      // Forward and reply notification types find the work order through the notification via
      // getWoIDForNotif, so they require convID. Other types use the conversation's parent request
      // when convID is given, else parse woID, where a non-numeric woID throws and ends in the
      // bad-URI catch below.
      if(notifType != null && (notifType.equals("NOTIFYFORWARD") || notifType.equals("NOTIFYREPLY")))
      {
        if(convID == null)
        {
          logger.log(Level.INFO,  "ID has not been provided Correctly.");
          APIError.getInst(respFormat).BadURIErr(struct,request,response,APIErrMsg.BadURIErrMsg());
          return;
        }
          woID = APIUtil.getWoIDForNotif(convID);
      }
      else if(convID != null)
      {
        woID = WorkOrderUtil.getInstance().getParentReqIDForConversation(convID);
      }
      else
      {
        woID = new Long(parentID);
      }
      
      logger.log(Level.INFO, "woID "+woID);
    }
    catch(Exception e)
    {
      e.printStackTrace();
      logger.log(Level.INFO, "Parent ID has not been provided.");
      APIError.getInst(respFormat).BadURIErr(struct,request,response,APIErrMsg.BadURIErrMsg());
      return;
    }
    
    try
    {
      // An unknown work order ID is reported as NoSuchRequest with the ID in the message.
      if(!APIUtil.checkRequestID(woID))
      {
        APIError.getInst(respFormat).NoSuchRequestError(struct,request,response,APIErrMsg.NoSuchRequest(woID.toString()));
        return;
      }
      
      
      Long departmentID = ServiceDeskUtil.getInstance().getDepartmentForWO(woID);      
      // departmentIDs holds the caller's business units; a request with no department, or one
      // outside that list, is denied.
      if(departmentID == null || !departmentIDs.contains(departmentID))
      {
        logger.log(Level.INFO,  "User does not have permission to send reply to a request in businessunit "+departmentID);
        APIError.getInst(respFormat).PermissionDeniedErr(struct,request,response,APIErrMsg.PermissionDenied());
        return;
      }
      
      
      // View permission is checked first, so a user without it is denied even if they hold the
      // reply or forward role.
      if(! APIUtil.isUserPermitted(userID,departmentID,"ViewRequests"))
      {
        logger.log(Level.INFO, "User does not have permission to view request in businessunit "+departmentID);
        APIError.getInst(respFormat).PermissionDeniedErr(struct,request,response,APIErrMsg.PermissionDenied());
        return;
      }
      
      // Forward types need ForwardingRequest. Every other notifType, reply types included, needs
      // ReplyToRequest.
      if(!"REQFORWARD".equals(notifType) && !"NOTIFYFORWARD".equals(notifType))
      {
        Boolean isReplyRolePresent = APIUtil.isUserPermitted(userID, departmentID,"ReplyToRequest");
        if(!isReplyRolePresent)
        {
          logger.log(Level.INFO, "User does not have permission to reply to request in businessunit " + departmentID);
          APIError.getInst(respFormat).PermissionDeniedErr(struct, request, response,APIErrMsg.PermissionDenied());
          return;
        }
      }
      
     // This condition is the exact complement of the one above, so exactly one of ReplyToRequest
     // or ForwardingRequest is checked.
     if("REQFORWARD".equals(notifType) || "NOTIFYFORWARD".equals(notifType))
     {
        Boolean isForwardRolePresent = APIUtil.isUserPermitted(userID, departmentID,"ForwardingRequest");
        if(!isForwardRolePresent)
        {
          logger.log(Level.INFO, "User does not have permission for forwarding a request in businessunit " + departmentID);
          APIError.getInst(respFormat).PermissionDeniedErr(struct, request, response,APIErrMsg.PermissionDenied());
          return;
        }
      }
      
      
      notifFactory = NotificationFactory.getInstance();
      
      // Both branches assign woID, so origId always equals woID and is used as the original
      // request ID for reply properties and the form.
      Long origId = null;
      if(woID!=null)
      {
        origId = woID;
      }
      else
      {
        origId = woID;
      }
      
      // Reply properties are keyed by convID when a conversation was given, else by woID, and are
      // rendered under the name "ReplyDetails".
      if("getReplyProperties".equals(action))
      {
        HashMap replyHash = null;
        if(convID == null)
        {
          replyHash = APIUtil.getReplyProperties(woID, origId, notifType);
        }
        else
        {
          replyHash = APIUtil.getReplyProperties(convID, origId, notifType);
        }


        APIResponse.getInst().ShowBUListDetails(null,request,response,replyHash,respFormat,"ReplyDetails");
        return;
      }

      else if("sendReply".equals(action))
      {
        // The same lookup is repeated here so that its subject can serve as the default when the
        // caller sends none.
        HashMap replyHash = null;
        if(convID == null)
        {
          replyHash = APIUtil.getReplyProperties(woID, origId, notifType);
        }
        else
        {
          replyHash = APIUtil.getReplyProperties(convID, origId, notifType);
        }

         //Check for OUtgoingmailserver configuration incase of mail notificatoin.
        boolean isOutGoingConfig = ServiceDeskUtil.getInstance().isOutgoingMailConfigured();
        boolean isDepReplyConfig = ServiceDeskUtil.getInstance().isDepartmentReplyAddrConfigured(departmentID);
        // The outgoing mail server is checked before the business unit's reply address, and both
        // failures are reported as permission-denied errors with literal messages.
        if(!isOutGoingConfig)
        {
          logger.log(Level.INFO,"Oops!, Outgoing Mail Server is not configured yet! ");
          APIError.getInst(respFormat).PermissionDeniedErr(struct, request, response, "Oops!, Outgoing Mail Server is not configured yet!");
          return;
        }
        if(!isDepReplyConfig)
        {
          logger.log(Level.INFO,"Oops!, Outgoing Reply address is not configured for this Business Unit yet! "+departmentID);
          APIError.getInst(respFormat).PermissionDeniedErr(struct, request, response, "Oops!, Outgoing Reply address is not configured for this Business Unit yet!");
          return;
        }

        String toAddress=(String)prop.get("toAddress");
        // toAddress is the only required mail field; ccAddress and subject may be absent.
        if(toAddress == null || toAddress.equals(""))
        {
          logger.log(Level.INFO,  "To Address has not been provided.");
          APIError.getInst(respFormat).BadURIErr(struct,request,response,APIErrMsg.BadURIErrMsg());
          return;
        }
        String ccAddress=(String)prop.get("ccAddress");
        String title=(String)prop.get("subject");
        String content=(String)prop.get("description");
        if(content==null){
          content = "";
        }
        String htmlDescription = (String)prop.get("htmlDescription");
        // With htmlDescription "yes" or "true", line breaks are dropped because the markup carries
        // the layout; otherwise each \n becomes <br> and \r is dropped, so "Hi\r\nThanks" becomes
        // "Hi<br>Thanks".
        if(htmlDescription != null && ("yes".equals(htmlDescription) || "true".equals(htmlDescription)))
        {
          content = content.replaceAll("\n", "");
          content = content.replaceAll("\r", "");
        }
        else
        {
          content = content.replaceAll("\n", "<br>");
          content = content.replaceAll("\r", "");
        }
       
        String includeOrgContent = (String)prop.get("includeOriginalContent");
        logger.log(Level.INFO, "includeOrgContent "+includeOrgContent);
        // With includeOriginalContent "true" or "yes", the original content, fetched by convID or
        // else woID, is appended after two HTML breaks.
        if(includeOrgContent != null && ("true".equals(includeOrgContent) || "yes".equals(includeOrgContent)))
        {
          String orgDesc = null;
          if(convID == null)
          {
            orgDesc = APIUtil.getOriginalContentAPI(woID, woID.toString(), notifType, userID);
          }
          else
          {
            orgDesc = APIUtil.getOriginalContentAPI(convID, woID.toString(), notifType, userID);
          }
          content = content + "<br /><br />"+ orgDesc;
        }

        if(title == null || "".equals(title))
        {
          title = (String)replyHash.get("subject");
        }
      
        // The work order's stored UNIQUEMAILID becomes the In-Reply-To value; null, the literal
        // text "null" or an empty string are all turned into null.
        String inReplyTo = (String)DBUtilities.getInstance().getResultObject("WorkOrder_EmailHeaders", new Criteria(Column.getColumn("WorkOrder_EmailHeaders", "WORKORDERID"), woID, QueryConstants.EQUAL), "UNIQUEMAILID");
        inReplyTo = ((inReplyTo != null && !"null".equals(inReplyTo) && !"".equals(inReplyTo)) ? inReplyTo : null);     
        
        // Both the form id and the original request ID are the work order ID, notifyTo carries
        // notifType, and the content is marked as HTML.
        NotifyForm f = new NotifyForm();
        f.setCharSet(null);
        f.setId(woID.toString());
        f.setOrgReqIDStr(origId.toString());
        f.setTo(toAddress);
        f.setCcAddress(ccAddress);
        f.setBccAddress(null);
        f.setUserID(userID.toString());
        f.setSubject(title);
        f.setNotifyContent(content);
        f.setModule("Request");
        f.setNotifyTo(notifType);
        f.setAttach(null);
        f.setAttSize(null);
        f.setQueueId(null);
        f.setInReplyTo(inReplyTo);
        f.setContentType("text/html");

        //Upload Attachment which gets added during Require Reply Scenario's
        HashMap attMap = APIUtil.getAddAttachements(userID,request,"Notifications");
        String fileNames = (String)attMap.get("fileNames");
        long maxSize = (Long)attMap.get("maxSize");
        long sizeInBytes = (Long)attMap.get("sizeInBytes");
        if(fileNames != null && sizeInBytes < maxSize)
        {
          f.setAttSize((String)attMap.get("fileSizes"));
          f.setAttach(fileNames);
        }

        // The notifyType request attribute is always REQREPLY, whatever notifType is; the actual
        // type travels in the form's notifyTo.
        request.setAttribute("notifyType", "REQREPLY");
        notifFactory.sendMail(f, request, "MOB-API");
        // sendMail reports its outcome through the request attribute "status"; only "failed" is an
        // error, and a missing status counts as success.
        String status = (String) request.getAttribute("status");
        logger.log(Level.INFO, "Notification sending status "+status);
        if (status != null && "failed".equals(status)) {
          APIError.getInst(respFormat).DBErr(struct, request, response, "Notification sending Failed");
          return;
        } else {
          APIResponse.getInst().ShowSuccessMessage(null, request, response, respFormat, "Reply has been sent Successfully.");
          return;
        }
      }
    }
    catch(Exception ex)
    {
      // Any exception from the lookups, permission checks or sending ends in a generic DBErr
      // response.
      ex.printStackTrace();
      APIError.getInst(respFormat).DBErr(struct,request,response,APIErrMsg.GenErr());
      return;
    }
  }
}
