/*
 * Sends an email on behalf of an API caller. It reads the recipients, subject, body and
 * notification type from the request parameters and checks them one by one, answering with an
 * error response at the first check that fails. It then turns line breaks in the body into HTML,
 * gathers any uploaded attachments and passes everything to NotificationFactory.sendAPIMail. The
 * outcome is read back from the request's "status" attribute, which decides between an error and a
 * success response.
 */
package com.adventnet.servicedesk.api.handler;

import com.adventnet.servicedesk.api.APIErrMsg;
import com.adventnet.servicedesk.api.APIError;
import com.adventnet.servicedesk.api.APIResponse;
import com.adventnet.servicedesk.api.APIUtil;
import com.adventnet.servicedesk.api.MethodHandler;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EmailHandler implements MethodHandler {
	
	Logger logger = Logger.getLogger(EmailHandler.class.getName());
	
	/**
	 * A single shared instance is returned by getInstance; it holds only a logger, so one object
	 * can serve concurrent requests.
	 */
	private static MethodHandler instance = new EmailHandler();

	    public static MethodHandler getInstance() {
	        return instance;
	    }
	    
	@Override
	public void handleMethod(Map struct, HttpServletRequest request, HttpServletResponse response)
		{
		logger.log(Level.INFO," Inside Email Handler ");
		String respFormat = (String) struct.get("resp-format");
		String action = (String) struct.get("action");
		logger.log(Level.INFO," action  "+action);
		Long userID = (Long) struct.get("userID");
		logger.log(Level.INFO,"userID "+userID);
		Vector departmentIDs = (Vector) struct.get("departmentIDs");
		logger.log(Level.INFO,"departmentIDs "+departmentIDs);
		Properties prop = APIUtil.setRequestDetailsinProperty(request);
		String notifType = (String) prop.get("notificationType");
		// A missing or blank notificationType falls back to "API", and that value is later stored
		// on the request as "notifyType".
		notifType= notifType!=null && !"".equals(notifType.trim())?notifType:"API";
		String toAddress = (String) prop.get("toAddress");
		// The to-address check runs before the action check, so a request with any action and no
		// toAddress gets a bad-URI error.
		if(toAddress==null || "".equals(toAddress.trim()))
		{
			logger.log(Level.INFO, "Please Enter TO Address ."+toAddress);
			APIError.getInst(respFormat).BadURIErr(struct, request, response, APIErrMsg.toAddressErrMsg());
			return;
		}
		try
		{
			
			// For any action other than "send_email" the method returns without writing a
			// response.
			if(!"send_email".equals(action))
			{
				return;
			}
			
			boolean isOutGoingConfig=ServiceDeskUtil.getInstance().isOutgoingMailConfigured();
			if(!isOutGoingConfig) {
				logger.log(Level.INFO," Outgoing Mail Server is not configured yet! ");
				APIError.getInst(respFormat).PermissionDeniedErr(struct, request, response,"Outgoing Mail Server is not configured yet!");
				return;
			}		
			String ccAddress = (String) prop.get("ccAddress");
			String bccAddress = (String) prop.get("bccAddress");
			String title = (String) prop.get("subject");
			if(title==null || "".equals(title.trim()))
			{
				logger.log(Level.INFO, "Please Enter Subject ."+title);
				APIError.getInst(respFormat).BadURIErr(struct, request, response, "Subject cannot be Empty");
				return;
			}
			String content = "";
			String htmlDescription = "";
			content = (String) prop.get("description");
			htmlDescription = (String) prop.get("htmlDescription");
			if(content==null)
			{
				content="";
			}
			// Only the exact values "yes" or "true" mark the body as HTML, and then raw line
			// breaks are simply dropped; otherwise "a\r\nb" becomes "a<br>b".
			if(htmlDescription!=null && ("yes".equals(htmlDescription) || "true".equals(htmlDescription)))
			{
			content= content.replaceAll("\n","");
			content= content.replaceAll("\r","");
			}
			else
			{
			content= content.replaceAll("\n","<br>");
			content= content.replaceAll("\r","");
			}
			HashMap attMap = APIUtil.getAddAttachements(userID, request, "Notifications");
			String fileNames = (String)attMap.get("fileNames");
			String fileSizes = null;
			// These unboxings throw if the attachment map lacks the keys, and the catch below then
			// answers with a bad-URI error.
			long maxSize = (Long)attMap.get("maxSize");
			long sizeInBytes = (Long)attMap.get("sizeInBytes");
			// Attachments go out only when names exist and the total size is strictly below
			// maxSize; otherwise fileSizes stays null and null is passed for the names too, so the
			// mail is sent without attachments rather than rejected.
			if(fileNames != null )
			{
				if(sizeInBytes < maxSize)
				{
					fileSizes = (String)attMap.get("fileSizes");
				}
			}
			request.setAttribute("notifyType",notifType);
			NotificationFactory.getInstance().sendAPIMail(request,"API-MAIL",toAddress,ccAddress,bccAddress,userID.toString(),title,content,notifType,"text/html",fileSizes,fileSizes != null ? fileNames : null);
			// sendAPIMail reports its result through the "status" request attribute; only the
			// exact value "failed" counts as failure, and null or any other value is reported as
			// success.
			String status = (String)request.getAttribute("status");
			logger.log(Level.INFO,"Notification sending status "+status);
			if(status !=null && "failed".equals(status))
			{
				APIError.getInst(respFormat).DBErr(struct, request, response, "Email sending Failed");
				return;
			}
			APIResponse.getInst().ShowSuccessMessage(null, request, response, respFormat, "Mail has been sent Successfully.");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			logger.log(Level.INFO,"Parent ID has not been provided. ",e);
			// Any exception inside the try, including a NullPointerException from a missing
			// userID, is answered with the generic bad-URI message.
			APIError.getInst(respFormat).BadURIErr(struct, request, response, APIErrMsg.BadURIErrMsg());
		}
	}
	
	
	
	
}
