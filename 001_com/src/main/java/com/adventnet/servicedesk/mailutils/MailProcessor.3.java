package com.adventnet.servicedesk.mailutils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MailProcessor {

    private static Logger logger = Logger.getLogger(MailProcessor.class.getName());
    /**
     * This must be assigned before addWorkOrderAndHistory runs, which calls it without a null
     * check.
     */
    WorkOrderUtil woUtil = null;
    private Hashtable inlineHash = null; // To store the inline attachment details
    
    

	/**
	 * This adds a work order built from a fetched mail and handles its inline images and optional
	 * description attachment. If the insert fails, it re-adds the request with the body as an
	 * attachment. It then sends notifications unless the request is threaded or an auto-reply
	 * loop, and writes a CREATE history row. It returns the DataObject that was added.
	 */
	public DataObject addWorkOrderAndHistory(DataObject dataObj,boolean isThreadedReq,ProcessMailMessage pmm, boolean addDescAttachment,HashMap modifiedMap,LinkedHashMap inlineMap,ArrayList brArray) throws Exception  {
	String sendersName = pmm.getSendersName();
	String subject = pmm.getSubject();
	String fromAddress = pmm.getFromAddress();
	String mailContent = pmm.getMailContent();
	String htmlMailContent = pmm.getHtmlMailContent();
	String hasInLine = pmm.getMsgContainsInline();
	
        Row woRow = dataObj.getRow("WorkOrder");
        Row wosRow = dataObj.getRow("WorkOrderStates");
        Long ownerID = (Long) wosRow.get("OWNERID");
        Long userId = (Long) woRow.get("REQUESTERID");
		boolean isanAutoLoop = false;
		// An auto-reply loop suppresses every notification below, but the request and its history
		// are still created.
		isanAutoLoop = isanAutoReplyLoop(userId);
		if(isanAutoLoop){
			logger.log(Level.INFO,"The mail from "+fromAddress+" seems to be an AutoReply Loop: So Notification will not be sent");
		}
        Long uID =null;
        try{
        uID = ServiceDeskUtil.getInstance().getSystemUser();
        } catch(Exception idEx){
            logger.log(Level.INFO,"FFF Error in getting UserID");
            idEx.printStackTrace();
        }
        String resolution = null;
        if (dataObj.containsTable("RequestResolution")) {
            // The resolution row is taken out before the insert and entered after the history row,
            // through enterResolution with the system user.
            Row resolutionRow = dataObj.getRow("RequestResolution");
            resolution = (String) resolutionRow.get("RESOLUTION");
            dataObj.deleteRow(resolutionRow);
        }
        Integer status = (Integer) dataObj.getFirstValue("WorkOrderStates", "STATUSID");
        // A status that stops the clock puts the new request on hold before it is inserted.
        if (status != null && ServiceDeskUtil.getInstance().getStatusStopClock(status)) {
            WorkOrderUtil.getInstance().requestHoldOperation(dataObj, "hold", null, status.toString());
        }
            DataObject addedReqDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
		DataObject clonedataObj = null;
        try {
            logger.log(Level.INFO, "Adding the data object");
			// The clone is taken before add() because the catch block rolls back and re-adds this
			// untouched copy, with its description replaced, rather than the object that was
			// passed to add().
			clonedataObj = (DataObject)dataObj.clone();
			ResourcesUtil.getInstance().getUserTransaction().begin();
            addedReqDO = ResourcesUtil.getInstance().add(dataObj);
			// The work order is committed before the inline-image and description-attachment steps
			// run.
			ResourcesUtil.getInstance().getUserTransaction().commit();
			// FOR INLINE IMAGES
			Row updateDesRow = addedReqDO.getRow("WorkOrder");
			Row descRow = addedReqDO.getRow("WorkOrderToDescription");
			if(hasInLine.equals("Yes")) {
				// inlineHash lives on the instance. The first request from this processor stores
				// the inline images. Later calls copy the files from its SRC_PATH into their own
				// work order folder, so one mail's images serve every request it creates.
				if(inlineHash == null) {
					inlineHash = woUtil.storeInlineImages(inlineMap, (Long) updateDesRow.get("WORKORDERID"),"WorkOrder");
				}
				else {
					logger.log(Level.INFO,"inlineHash is not null... so copying");
					String isrcPath = (String) inlineHash.get("SRC_PATH");
					logger.log(Level.INFO,"isrcPath : "+isrcPath);
					String iattachments = (String) inlineHash.get("ATTACHMENT_NAMES");
					String iattSize = (String) inlineHash.get("ATTACHMENT_SIZES");
					long createdTime = (new java.util.Date()).getTime();
					java.util.Date dt = new java.util.Date(createdTime);
					SimpleDateFormat sd = new SimpleDateFormat("MMMyyyy",java.util.Locale.US );
					String date = sd.format(dt);
					// The layout is ../inlineimages/WorkOrder/<month><year>/<WORKORDERID>.
					// "MMMyyyy" with Locale.US gives a three-letter English month and a four-digit
					// year, so work order 1234 gets a folder ending in /1234.
					String itargetPath = ".."+java.io.File.separator+"inlineimages"+File.separator+"WorkOrder"+File.separator+date+java.io.File.separator+updateDesRow.get("WORKORDERID").toString();
					logger.log(Level.INFO,"itargetPath : "+itargetPath);
					File targetDir = new File(itargetPath);
					targetDir.mkdirs();
					// do the copy
					logger.log(Level.INFO,"Copying file from "+isrcPath +" to "+itargetPath);
					// Names are split on commas and empty tokens are dropped, so a file name that
					// contains a comma is split into parts that do not exist.
					StringTokenizer tokenizer = new StringTokenizer(iattachments,",");
					while(tokenizer.hasMoreTokens()){
						String ifName = tokenizer.nextToken();
						logger.log(Level.INFO,"File Name is : "+ifName);
						String srcFile = isrcPath+File.separator+ifName;
						logger.log(Level.INFO,"s1 : "+srcFile);
						String targetFile = itargetPath+java.io.File.separator+ifName;
						logger.log(Level.INFO,"t1 : "+targetFile);
						copyFile(srcFile, targetFile);
					}
					logger.log(Level.INFO,"Making an entry for using AttachmentUtil WORKORDERID : "+updateDesRow.get("WORKORDERID"));
				}
				// update the path of the inline image in html
				// Replace file Name paths with file paths
				try{
					// This month folder is passed to replaceInlineImages so the rewritten image
					// paths point into the inlineimages folder for this work order.
					long createdTime = (new java.util.Date()).getTime();
					java.util.Date dt = new java.util.Date(createdTime);
					SimpleDateFormat sd = new SimpleDateFormat("MMMyyyy",java.util.Locale.US );
					String date = sd.format(dt);
				
					String messDesc =(String) descRow.get("FULLDESCRIPTION");
					LinkedHashMap inlineId = pmm.getInlineIdNameMapper();
					String replacedDesc = replaceInlineImages(inlineId,messDesc,date,updateDesRow.get("WORKORDERID").toString(),"WorkOrder",modifiedMap);
					descRow.set("FULLDESCRIPTION",replacedDesc);
					addedReqDO.updateRow(descRow);
					ResourcesUtil.getInstance().update(addedReqDO);
				}catch(Exception ee) {
					logger.log(Level.SEVERE,"Exception while trying to change the path of inline image",ee);		
				}
			}
			// END FOR INLINE IMAGES

			logger.log(Level.INFO,"Is adding desc as Attachment ? "+addDescAttachment);
			// The HTML body is saved under ../fileAttachments/Request/<month><year>/<WORKORDERID>
			// and a mail-size warning is logged.
			if(addDescAttachment){
				logger.log(Level.INFO,"Inside adding desc as Attachment");
		        SimpleDateFormat sd = new SimpleDateFormat("MMMyyyy",java.util.Locale.US );
		        String date = sd.format(new java.util.Date(System.currentTimeMillis()));
		        Long workOID = (Long)addedReqDO.getFirstValue("WorkOrder","WORKORDERID");
		        String appHome=".."+File.separator+"fileAttachments"+File.separator+"Request"+File.separator+date+File.separator+workOID.toString();
				logger.log(Level.INFO,"appHome here is : "+appHome);
				java.io.File f1=new java.io.File(appHome);
				f1.mkdirs();
				String fileName="RequestDescription.html";
				FileOutputStream fos=new FileOutputStream(appHome+File.separator+fileName);
				byte[] contentBytes = null;
				int sizeOfAttach = 0;
				// getBytes() uses the platform default charset, and the size recorded is the byte
				// count, not the character count.
				contentBytes = htmlMailContent.getBytes();
				fos.write(contentBytes);
				fos.close();
				sizeOfAttach = contentBytes.length;
				AttachmentUtil.getInstance().addAttachments("RequestDescription.html",new Integer(sizeOfAttach).toString(),"Request",new Long(1),workOID,new Long(System.currentTimeMillis()).longValue());
				String errorMessage = "Error while adding request  from <br>[Email Address] : "+htmlEncode(fromAddress)+"<br> [Sender's Name] : "+htmlEncode(sendersName)+"<br>[Email Subject] :  "+htmlEncode(subject)+" <br>  Hence the request is added as attachment.  <br>";
				ServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Mail size large warning ", errorMessage);
			}
        } catch (Exception addEx) {
    		logger.log(Level.INFO,"Inside Catch block.  Is this a packet Error ?");
            ServiceDeskUtil.rollback("Exception while rolling back transaction, deleting requestmail");
            if (addEx.getMessage() != null && addEx.getMessage().indexOf("Packet for query is too large") != -1) {
                logger.log(Level.INFO, "in the packet large");
            }
            boolean isPacketErr = false;

            Exception e = addEx;
            logger.log(Level.INFO, "ERROR is" + e.getMessage());
            if (addEx.getMessage() != null && addEx.getMessage().indexOf("Packet for query is too large") != -1) {
                logger.log(Level.INFO,"ERROR inside first error loop" + e.getMessage());
                isPacketErr = true;
            }
            // The size error can be wrapped, so the whole cause chain is searched for the "Packet
            // for query is too large" message, not just the outer exception.
            while (e.getCause() != null) {
                e = (Exception) e.getCause();
                logger.log(Level.INFO,"INSIDE Cause ERROR LOOP" + e.getMessage());
                if (e.getMessage() != null && e.getMessage().indexOf("Packet for query is too large") != -1) {
                    logger.log(Level.INFO,"Inside set Packer error");
                    isPacketErr = true;
                }
            }
			logger.log(Level.INFO, "Is it Packer error ??????:::: {0}",isPacketErr);
	        byte[] contentBytes = null;
	        int sizeOfAttach = 0;
            if (isPacketErr) {
                dataObj=clonedataObj;
                Row updatedWoRow = dataObj.getRow("WorkOrder");
                updatedWoRow.set("DESCRIPTION", "As in attachment");
                Row descRow = dataObj.getRow("WorkOrderToDescription");
                descRow.set("FULLDESCRIPTION", "As in attachment");
                SimpleDateFormat sd = new SimpleDateFormat("MMMyyyy",java.util.Locale.US );
                String date = sd.format(new java.util.Date(System.currentTimeMillis()));

				dataObj.updateRow(updatedWoRow);
				dataObj.updateRow(descRow);
                // This re-add runs outside any begin/commit, and an exception here leaves the
                // method without notifications or history.
                addedReqDO = ResourcesUtil.getInstance().add(dataObj);
		        Long workOID = (Long)addedReqDO.getFirstValue("WorkOrder","WORKORDERID");
		        String appHome=".."+File.separator+"fileAttachments"+File.separator+"Request"+File.separator+date+File.separator+workOID.toString();
				java.io.File f1=new java.io.File(appHome);
				f1.mkdirs();
				String fileName="RequestDescription.html";
				FileOutputStream fos=new FileOutputStream(appHome+File.separator+fileName);
				contentBytes = htmlMailContent.getBytes();
				fos.write(contentBytes);
				fos.close();
				sizeOfAttach = contentBytes.length;
				AttachmentUtil.getInstance().addAttachments("RequestDescription.html",new Integer(sizeOfAttach).toString(),"Request",new Long(1),workOID,new Long(System.currentTimeMillis()).longValue());
                logger.log(Level.INFO, "Exception occure due to message size" + addEx);
				String errorMessage = "Error while adding request  from <br>[Email Address] : "+htmlEncode(fromAddress)+"<br> [Sender's Name] : "+htmlEncode(sendersName)+"<br>[Email Subject] :  "+htmlEncode(subject)+" <br>  Hence the request is added as attachment.  <br>";
                ServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Unable to create a contact.", errorMessage);
                WorkOrderUtil.getInstance().notifySystemError("Warning : Mail fetching", errorMessage);
                logger.log(Level.INFO, "Unable to create contact. Notification mail sent : " + errorMessage);

            }
            // Both fallbacks re-add the request with "As in attachment" and store the HTML body as
            // RequestDescription.html. Only this branch copies the plain mail content into the
            // error log; the packet branch leaves it out because that content is what was too
            // large.
            if (!isPacketErr) {
                dataObj=clonedataObj;
                Row updatedWoRow = dataObj.getRow("WorkOrder");
                updatedWoRow.set("DESCRIPTION", "As in attachment");
                Row descRow = dataObj.getRow("WorkOrderToDescription");
                descRow.set("FULLDESCRIPTION", "As in attachment");
                SimpleDateFormat sd = new SimpleDateFormat("MMMyyyy",java.util.Locale.US );
                String date = sd.format(new java.util.Date(System.currentTimeMillis()));
				
				dataObj.updateRow(updatedWoRow);
				dataObj.updateRow(descRow);
                addedReqDO = ResourcesUtil.getInstance().add(dataObj);
		        Long workOID = (Long)addedReqDO.getFirstValue("WorkOrder","WORKORDERID");
		        String appHome=".."+File.separator+"fileAttachments"+File.separator+"Request"+File.separator+date+File.separator+workOID.toString();
				java.io.File f1=new java.io.File(appHome);
				f1.mkdirs();
				String fileName="RequestDescription.html";
				FileOutputStream fos=new FileOutputStream(appHome+File.separator+fileName);
				contentBytes = htmlMailContent.getBytes();
				fos.write(contentBytes);
				fos.close();
				sizeOfAttach = contentBytes.length;
				AttachmentUtil.getInstance().addAttachments("RequestDescription.html",new Integer(sizeOfAttach).toString(),"Request",new Long(1),workOID,new Long(System.currentTimeMillis()).longValue());

                logger.log(Level.INFO, "Exception occure due to message size" + addEx);
				String errorMessage = "Error while adding request  from <br>[Email Address] : "+htmlEncode(fromAddress)+"<br> [Sender's Name] : "+htmlEncode(sendersName)+"<br>[Email Subject] :  "+htmlEncode(subject)+" <br>  Hence the request is added as attachment.  <br><br>[Email Content] : <br>"+htmlEncode(mailContent)+"<br>";
                ServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Unable to create a contact.", errorMessage);
                WorkOrderUtil.getInstance().notifySystemError("Warning : Mail fetching", errorMessage);
                logger.log(Level.INFO, "Unable to create contact. Notification mail sent : " + errorMessage);
            }
        }
        // Threaded requests skip every notification and the business-rule history entry.
        if (!isThreadedReq) {
            // Without braces, this check governs only the queue block that follows.
            if (!isanAutoLoop)
            if (addedReqDO.containsTable("WorkOrder_Queue")) {
                try {
                    QueueUtil.getInstance().checkAndSendQNotification((Long) addedReqDO.getFirstValue("WorkOrder", "WORKORDERID"));
                } catch (Exception ee) {
                    logger.log(Level.SEVERE, "Exception while trying to notify group techs.  Hence not notifying on new request creation.", ee);
                }
            }
            if (!isanAutoLoop)
            WorkOrderUtil.getInstance().notifyOnRequest((Long) woRow.get("WORKORDERID"), null, "TechIntimation");
	    
		//Checking if the user status is UNAPPROVED so to stop sending of acknowledgment	
		boolean ack_Notification = true;
		Long u_id_stat = (Long) woRow.get("REQUESTERID");
		if(u_id_stat!=null){		
			Criteria stat_crit = new Criteria(Column.getColumn("SDUser","USERID"),u_id_stat,0);
			String user_status = (String)DBUtilities.getInstance().getResultObject("SDUser",stat_crit,"STATUS");
			if(user_status!=null){				
				// Only the exact status "UNAPPROVE" stops the acknowledgements; the technician and
				// business-rule notifications below still go out.
				if(user_status.equals("UNAPPROVE")){
					ack_Notification = false;
				}
			}
		}
		
      
            if (ack_Notification) {
                //notify acknowledgement to requester, account manager and primary contact
				if (!isanAutoLoop) {
                woUtil.notifyOnRequest((Long) woRow.get("WORKORDERID"), (Long) woRow.get("REQUESTERID"), "RequesterAck");
                woUtil.notifyOnRequest((Long) woRow.get("WORKORDERID"), (Long) woRow.get("REQUESTERID"), "AccManagerAck");
                woUtil.notifyOnRequest((Long) woRow.get("WORKORDERID"), (Long) woRow.get("REQUESTERID"), "PrimaryContactAck");
				}
            }
            //To notify TECHNICIAN
            if (ownerID != null) {
				if (!isanAutoLoop) {
                logger.log(Level.INFO, "FFF FFF notifying technician...");
                try {
                    woUtil.notifyOnRequest((Long) woRow.get("WORKORDERID"), ownerID, "Technician");
                } catch (Exception techEx) {
                    logger.log(Level.SEVERE, "Unable to notify tech", techEx);
                }
            }
                
            }

            if (!isanAutoLoop)
            woUtil.notifyOnBusinessRule((Long) woRow.get("WORKORDERID"),brArray);
        }
        // History failures are logged and swallowed, so the created request is still returned.
        try {
            logger.log(Level.INFO, "the admin user id for logging history is  : " + uID);
            Row historyRow = new Row("WorkOrderHistory");
            // After a fallback, dataObj refers to the clone that was re-added, so the id is read
            // from it.
            historyRow.set("WORKORDERID", dataObj.getFirstRow("WorkOrder").get("WORKORDERID"));
            historyRow.set("OPERATIONOWNERID", uID);
            historyRow.set("OPERATION", "CREATE");
            historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
            DataObject historyDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
            historyDO.addRow(historyRow);
            if (!isThreadedReq) {
                woUtil.addBusinessRuleHistory(historyDO, brArray);
            }
			ResourcesUtil.getInstance().add(historyDO);
            // A null or whitespace-only resolution is not entered.
            if (resolution!=null && !resolution.trim().equals("")) {
                WorkOrderUtil.getInstance().enterResolution((Long) dataObj.getFirstRow("WorkOrder").get("WORKORDERID"), resolution, uID, new Long(System.currentTimeMillis()));
            }
        } catch (Exception historyEx) {
            logger.log(Level.SEVERE, "Exception occured when creating history.....", historyEx);
        }
        return addedReqDO;
    }
	
	/**
	 * This escapes the five HTML-special characters so mail-supplied values can go into the HTML
	 * error log. For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. A null input returns
	 * null.
	 */
	private static String htmlEncode(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	// Same as the overload with a phone number, without one
	public Long checkContactDetails(String fromAddress, String sendersName,Long departmentID, String... varArg) throws Exception {
		return checkContactDetails(fromAddress, sendersName,null,departmentID, varArg);
	}
}
