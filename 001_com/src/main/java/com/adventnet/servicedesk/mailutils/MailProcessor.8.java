package com.adventnet.servicedesk.mailutils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MailProcessor {

	private static Logger logger = Logger.getLogger(MailProcessor.class.getName());
	WorkOrderUtil woUtil = null;

	private Hashtable inlineHash		=	null;



	/**
	 * Saves a conversation from a fetched mail. If saving fails, it saves the conversation again
	 * with a placeholder description and the HTML body attached as a file. Returns the saved
	 * object.
	 */
	private DataObject addConversation(HashMap conversationDetails, ProcessMailMessage pmm,boolean addDescAttachment,HashMap modifiedMap,LinkedHashMap inlineMap, boolean isEmailCommand, String emailCommandDelimitter) throws Exception{
		String sendersName          =   pmm.getSendersName();
		String subject              =  	pmm.getSubject() ;
		String fromAddress          =   pmm.getFromAddress();
		String mailContent			=	pmm.getMailContent();
		String htmlMailContent		=	pmm.getHtmlMailContent();
		String hasInLine			=	pmm.getMsgContainsInline();

		DataObject add_dob  		= null;

		add_dob =ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();

		DataObject convDO = WorkOrderUtil.getInstance().addConversation(conversationDetails);
		if(isEmailCommand && emailCommandDelimitter != null) {
			Row convToDescpRow = convDO.getRow("ConversationDescription");
			String convDesp = (String) convToDescpRow.get("DESCRIPTION");
			if(convDesp.contains(emailCommandDelimitter)) {
				// Pattern.quote makes the delimiter literal, so regex characters in it are not
				// read as a pattern. Every occurrence is replaced with a space.
				convDesp = convDesp.replaceAll(Pattern.quote(emailCommandDelimitter), " ");
				convToDescpRow.set("DESCRIPTION", convDesp);
				convDO.updateRow(convToDescpRow);
			}
		}
		DataObject clonedataObj   =   null;
		try{
			logger.log(Level.INFO, "Adding the Conversation data object");
			// The catch block re-adds from this copy, which is taken before the first add and
			// before any transaction, so the fallback starts from the unsaved conversation and not
			// from whatever the failed add left behind.
			clonedataObj          =   (DataObject)convDO.clone();
			ResourcesUtil.getInstance().getUserTransaction().begin();
			add_dob               =   ResourcesUtil.getInstance().getPersistenceRemote().add(convDO);
			ResourcesUtil.getInstance().getUserTransaction().commit();

			Row updateDesRow      =   add_dob.getRow("Conversation");

			long createdTime 		= 	System.currentTimeMillis();
			Date dt       			= 	new Date(createdTime);
			// Locale.US keeps folder names the same on any server locale. A time in June 2012
			// formats as "Jun2012".
			SimpleDateFormat sd 	= 	new SimpleDateFormat("MMMyyyy", Locale.US);
			String date  			= 	sd.format(dt);

			Row descRow = add_dob.getRow("ConversationDescription");
			// Inline handling runs only when the flag is exactly "Yes".
			if(hasInLine.equals("Yes")) {
			// inlineHash is kept on this instance. The first call stores the inline images and
			// keeps their map, and later calls on the same instance copy those files from SRC_PATH
			// into this conversation's own folder.
			if(inlineHash == null){
				inlineHash = woUtil.storeInlineImages(inlineMap,(Long) updateDesRow.get("CONVERSATIONID"), "Conversation");
			}else{
				logger.log(Level.INFO, "inlineHash is not null... so copying");
				String isrcPath = (String)inlineHash.get("SRC_PATH");
				logger.log(Level.INFO,"isrcPath : "+isrcPath);
				String iattachments = (String)inlineHash.get("ATTACHMENT_NAMES");
				String iattSize = (String)inlineHash.get("ATTACHMENT_SIZES");

				long createdTimeIN 	=    System.currentTimeMillis();

				String itargetPath = ".." + File.separator + "inlineimages" + File.separator + "Conversation" + File.separator + date + File.separator+updateDesRow.get("CONVERSATIONID").toString();
				logger.log(Level.INFO, "itargetPath : "+itargetPath);
				File fil1 = new File(itargetPath);
				fil1.mkdirs();

				logger.log(Level.INFO, "Copying file from "+isrcPath+" to "+itargetPath);

				// ATTACHMENT_NAMES is comma-separated. An empty value yields no tokens, so nothing
				// is copied.
				StringTokenizer istok = new StringTokenizer(iattachments,",");
				while(istok.hasMoreTokens()){
					String ifName = istok.nextToken();
					logger.log(Level.INFO, "File Name is : "+ifName);
					String is1 = isrcPath+File.separator+ifName;
					logger.log(Level.INFO, "s1 : "+is1);
					String it1 = itargetPath+File.separator+ifName;
					logger.log(Level.INFO, "t1 : "+it1);
					copyFile(is1,it1);
				}
				logger.log(Level.INFO, "Making an entry for using AttachmentUtil CONVERSATIONID : "+updateDesRow.get("CONVERSATIONID"));
			}
			// A failure while rewriting inline image paths is only logged. The conversation stays
			// saved with its original description.
			try{
				String messDesc = (String)descRow.get("DESCRIPTION");
				LinkedHashMap inlineId = pmm.getInlineIdNameMapper();
				String replacedDesc	=	replaceInlineImages(inlineId,messDesc,date,updateDesRow.get("CONVERSATIONID").toString(),"Conversation",modifiedMap);
				descRow.set("DESCRIPTION",replacedDesc);
				add_dob.updateRow(descRow);
				ResourcesUtil.getInstance().getPersistenceRemote().update(add_dob);
			}catch(Exception ee){
				logger.log(Level.SEVERE, "Exception while trying to change the path of inline image",ee);
			}
		}
			logger.log(Level.INFO, "Is adding desc as Attachment ? "+addDescAttachment);
			// On this path the body is also attached as a file, and a size warning is logged.
			if(addDescAttachment){
				logger.log(Level.INFO, "Inside adding desc as Attachment");
				Long convID = (Long)add_dob.getFirstValue("Conversation", "CONVERSATIONID");
				addDescAsAttachment(convID,"Conversation",htmlMailContent);
				// Sender-supplied values are escaped because this text goes into HTML error logs.
				String str 							= 	"Error while adding conversation  from <br>[Email Address] : " +escapeHtml(fromAddress)+ "<br> [Sender's Name] : " +escapeHtml(sendersName) +"<br>[Email Subject] :  " +escapeHtml(subject)  + " <br>  Hence the conversation is added as attachment.  <br>";
				ServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Mail size large warning ", str);
				}
		}
		catch(Exception bue)
		{
			logger.log(Level.INFO, "Inside Catch block.  Is this a packet Error ?");
			// The open transaction is rolled back before the conversation is added again outside
			// it.
			ServiceDeskUtil.rollback("Exception while rolling back transaction, deleting requestmail");
			if(bue.getMessage().indexOf("Packet for query is too large")!= -1){
				logger.log(Level.INFO, "in the packet large");
			}

			boolean isPacketErr = false;
			Exception e = bue;
			logger.log(Level.INFO, "ERROR is" + e.getMessage());
			if(bue.getMessage().indexOf("Packet for query is too large")!= -1){
				logger.log(Level.INFO, "ERROR inside first error loop" + e.getMessage());
				isPacketErr = true;
			}
			// The size message may sit on a wrapped cause rather than on the top exception, so the
			// whole cause chain is walked and any level that carries it sets the flag.
			while(e.getCause() != null){
				e = (Exception)e.getCause();
				logger.log(Level.INFO, "INSIDE Cause ERROR LOOP" + e.getMessage());
				if(e.getMessage().indexOf("Packet for query is too large")!= -1){
					logger.log(Level.INFO, "Inside set Packer error");
					isPacketErr = true;
				}
			}
			logger.log(Level.INFO, "Is it Packer error ??????:::: {0}", isPacketErr);
			// Both branches save the conversation as "As in attachment" and attach the HTML body.
			// Only the other branch also puts the escaped plain-text mail into the error log and
			// notification.
			if(isPacketErr){
				convDO = (DataObject) clonedataObj;
				Row descRow      =   convDO.getRow("ConversationDescription");
				descRow.set("DESCRIPTION", "As in attachment");
				convDO.updateRow(descRow);
				add_dob =ResourcesUtil.getInstance().getPersistenceRemote().add(convDO);
				Long convID = (Long)add_dob.getFirstValue("Conversation", "CONVERSATIONID");
				addDescAsAttachment(convID,"Conversation",htmlMailContent);
				logger.log(Level.INFO, "Exception occure due to message size"+bue);
				String str = "Error while adding request  from <br>[Email Address] : " +escapeHtml(fromAddress)+ "<br> [Sender's Name] : " +escapeHtml(sendersName) +"<br>[Email Subject] :  " +escapeHtml(subject)  + " <br>  Hence the request is added as attachment.  <br>";
				ServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Unable to create a contact." , str);
				WorkOrderUtil.getInstance().notifySystemError("Warning : Mail fetching", str);
				logger.log(Level.INFO, "Unable to create contact. Notification mail sent : "+str);
			}else
			{
				convDO = (DataObject) clonedataObj;
				Row descRow      =   convDO.getRow("ConversationDescription");
				descRow.set("DESCRIPTION", "As in attachment");
				long createdTimeIN 	=    System.currentTimeMillis();

				Date dte = new Date(createdTimeIN);
				SimpleDateFormat sdf = new SimpleDateFormat("MMMyyyy", Locale.US);
				String dateI = sdf.format(dte);
				convDO.updateRow(descRow);
				add_dob =ResourcesUtil.getInstance().getPersistenceRemote().add(convDO);
				Long convID = (Long)add_dob.getFirstValue("Conversation", "CONVERSATIONID");
				addDescAsAttachment(convID,"Conversation",htmlMailContent);
				logger.log(Level.INFO, "Exception occure due to message size"+bue);
				String str = "Error while adding request  from <br>[Email Address] : " +escapeHtml(fromAddress)+ "<br> [Sender's Name] : " +escapeHtml(sendersName) +"<br>[Email Subject] :  " +escapeHtml(subject)  + " <br>  Hence the request is added as attachment.  <br><br>[Email Content] : <br>"+escapeHtml(mailContent)+"<br>";
				ServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Unable to create a contact." , str);
				WorkOrderUtil.getInstance().notifySystemError("Warning : Mail fetching", str);
				logger.log(Level.INFO, "Unable to create contact. Notification mail sent : "+str);
			}
		}
	return add_dob;
	}

	/**
	 * Records history for a conversation added to an existing request, then sends notifications
	 * unless the sender is in an auto-reply loop.
	 */
	public void addWorkOrderAndConversHistory(DataObject convDO,DataObject woDO) throws Exception{

		logger.log(Level.INFO,"Updating Parent request and conversation history :::::::: STARTS :::::::::" );

		Long conversationID					=	(Long)	convDO.getRow("Conversation").get("CONVERSATIONID");
		Long userId							= 	(Long)convDO.getRow("Conversation").get("REQUESTERID");
		Long parentReqId					=   (Long) woDO.getRow("WorkOrder").get("WORKORDERID");
		Long requID							= 	(Long)woDO.getRow("WorkOrder").get("REQUESTERID");
		Long ownerID						=	(Long)woDO.getRow("WorkOrderStates").get("OWNERID");

		Long uID							= 	null;
		boolean isanAutoLoop				=	false;
			isanAutoLoop = isanAutoReplyLoop(userId);
				try{
					// If this fails, uID stays null and the history rows are written without an
					// operation owner.
					uID  			= 	ServiceDeskUtil.getInstance().getSystemUser();
				}catch(Exception eetnn){
					logger.log(Level.INFO, "FFF Error in getting UserID");
					eetnn.printStackTrace();
				}

					/** update work order history :::::::: STARTS ::::::::::: **/

					DataObject historyDO		=	ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
					Row historyRow=new Row("WorkOrderHistory");
					historyRow.set("WORKORDERID",parentReqId);
					historyRow.set("OPERATIONOWNERID",uID);
					historyRow.set("OPERATION","MERGEWITH");
					historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
					historyRow.set("DESCRIPTION", "Conversation id "+conversationID+" is added as conversation for the request.");
					historyDO.addRow(historyRow);

					/** update conversation history ::::::: STARTS ::::::::::: **/

					Row conHisRow			=	new Row("ConversationHistory");
					conHisRow.set("CONVERSATIONID", conversationID);
					conHisRow.set("OPERATIONOWNERID",uID);
					conHisRow.set("OPERATIONTIME",new Long(System.currentTimeMillis()));
					conHisRow.set("DESCRIPTION","CREATE");
					historyDO.addRow(conHisRow);

					/** update conversation history ::::::: ENDS ::::::::::: **/

					/** update work  order history diff	 :::::::: STARTS ::::::::::: **/

					Row wos			=	woDO.getRow("WorkOrderStates");
					Integer priorityId			=	(Integer)wos.get("PRIORITYID");
					Integer oldPriorityId	=	(Integer)wos.getOriginalValue("PRIORITYID");
					String priorityIdStr = null;
					String oldPriorityIdStr = null;
					if(priorityId != null){
						priorityIdStr = priorityId.toString();
					}
					if(oldPriorityId != null){
						oldPriorityIdStr = oldPriorityId.toString();
					}
					// A diff row is written only when the current priority is set and differs from
					// the original value. A null original is stored as a null PREV_VALUE.
					if((!(priorityIdStr == null)) && (!priorityIdStr.equals(oldPriorityIdStr))){
						Row historyDiff = new Row("WorkOrderHistoryDiff");
						historyDiff.set("HISTORYID", historyRow.get("HISTORYID"));
						historyDiff.set("COLUMNNAME","PRIORITYID");
						historyDiff.set("PREV_VALUE",oldPriorityIdStr);
						historyDiff.set("CURRENT_VALUE",priorityIdStr);
						historyDO.addRow(historyDiff);
					}
					 ResourcesUtil.getInstance().getPersistenceRemote().add(historyDO);

					/** update work  order history diff	 :::::::: ENDS ::::::::::: **/


					/** update work  order history :::::::: ENDS ::::::::::: **/
					if(!isanAutoLoop){

						//Notify requester if it is approved user
						if(requID !=null){
							Criteria stat_crit = new Criteria(Column.getColumn("SDUser", "USERID"), requID, 0);
							String user_status = (String)DBUtilities.getInstance().getResultObject("SDUser", stat_crit, "STATUS");
							// Update mails go only to requesters whose status is known and is not
							// UNAPPROVE. The thread acknowledgements below are sent either way.
							if(user_status != null && !user_status.equals("UNAPPROVE")){
								 woUtil.notifyOnRequest(parentReqId, requID, "RequesterUpdate");
								 woUtil.notifyOnRequest(parentReqId, requID, "AccManagerUpdate");
								 woUtil.notifyOnRequest(parentReqId, requID, "PrimaryContactUpdate");
							}
						}
							// A failure here is logged so that the technician notifications still
							// run.
							try{
							/*	request Update Mails (each threads) */
							logger.log(Level.INFO,"Acknowledging requester on the thread for the request : {0} - whose parent is {1}",
							new Object[]{conversationID,  parentReqId});
							woUtil.notifyOnRequest(parentReqId, requID, "RequesterAck_Thread");
							woUtil.notifyOnRequest(parentReqId, requID, "AccManagerAck_Thread");
							woUtil.notifyOnRequest(parentReqId, requID, "PrimaryContactAck_Thread");
							woUtil.notifyOnRequest(parentReqId, requID, "CCContactReply");
							}catch(Exception reqEx){
								logger.log(Level.SEVERE, "Exception while acknowledging requester on request getting appended.",reqEx);
							}

						if(ownerID != null){
							// Each technician notification has its own try block, so one failure
							// does not stop the others.
							try{
								//Notify Technician
								woUtil.notifyOnRequest(parentReqId, ownerID, "Technician_Thread");
								}catch(Exception etn){
									logger.log(Level.SEVERE, "Unable to notify tech",etn);
								}
								try{
									//Notify Backup tech
									woUtil.notifyOnRequest(parentReqId, ownerID, "BackUp_Tech_Notify");
								}catch(Exception etn){logger.log(Level.SEVERE, "Unable to notify back up tech ",etn);}

								try{
									//Auto reply notification to tech
									woUtil.notifyOnRequest(parentReqId, ownerID, "TechIntimation_OfflineRep_E-Mail");
								}catch(Exception etn){logger.log(Level.SEVERE, "Unable to notify back up tech on offline ",etn);}
							}
					}
	}

	/**
	 * Writes the HTML body to ../fileAttachments/<module>/<MMMyyyy>/<id>/RequestDescription.html
	 * and registers it. The size recorded is the byte length in the platform default charset.
	 * Errors are logged and rethrown.
	 */
	private void addDescAsAttachment(Long moduleID,String module,String htmlMailContent)throws Exception
		{
			FileOutputStream fos =	null;
			try
			{
				byte[] overLoadStr 	= null;
				int sizeOfAttach 	= 0;

				SimpleDateFormat sd 	= 	new SimpleDateFormat("MMMyyyy", Locale.US);
				String date  			= 	sd.format(new Date(System.currentTimeMillis()));

				String appHome = ".."+File.separator+"fileAttachments"+File.separator+ module+ File.separator +  date + File.separator + moduleID.toString();

				File f1 = new File(appHome);
				f1.mkdirs();
				String fileName = "RequestDescription.html";
				fos = new FileOutputStream(appHome + File.separator + fileName);
				overLoadStr =  htmlMailContent.getBytes();
				fos.write(overLoadStr);
				fos.close();
				sizeOfAttach = overLoadStr.length;
				AttachmentUtil.getInstance().addAttachments("RequestDescription.html",String.valueOf(sizeOfAttach),module,new Long(1),moduleID,new Long(System.currentTimeMillis()).longValue());
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE, "Exception while saving desc as attachment");
				throw e;
			}
			finally{
				if(fos!=null){fos.close();}

			}
		}

	/**
	 * Points inline-image references at their stored copies, then reduces each img tag to its src.
	 */
	private String replaceInlineImages(LinkedHashMap inlineId,String messDesc,String date,String id,String module,HashMap modifiedMap) throws Exception{
		Iterator itr = inlineId.keySet().iterator();
		while(itr.hasNext()){
			String key = (String) itr.next();
			String actualName = (String) inlineId.get(key);
			logger.log(Level.INFO, "--STRREPLACE CHANGED CODE--");
			// A double quote is appended to the key so that only a key ending an attribute value
			// is rewritten. The stored name comes from modifiedMap under the original file name,
			// and a missing entry puts the text "null" into the path.
			messDesc = messDesc.replace(key+'"',"/inlineimages/"+module+"/"+date+"/"+id+"/"+(String)modifiedMap.get(actualName)+'"');
		}


		String findPattern	=	"\\<img([^\\>]+)\\>";

		StringBuffer imgSb 	= 	new StringBuffer();
		Pattern pattern 	= 	Pattern.compile(findPattern);
		Matcher matcher 	= 	pattern.matcher(messDesc);
		while (matcher.find()) {
			String des	=	matcher.group();
			logger.log(Level.INFO, "des replace string:::"+des);
			//<img src="http://localhost:9999/inlineimages/Conversation/Jun2012/10051/zogo.png" mce_src="http://localhost:9999/inlineimages/Conversation/Jun2012/10051/zogo.png">
			int start=des.indexOf("src");
			if(start != -1){
				int end=des.length();
				// temp runs from "src" to just before the tag's final '>'. If the value is quoted,
				// finalStr keeps everything from "src" to its closing quote. If there is no quote,
				// both indexOf calls give -1, substring(0,0) is empty, and the unquoted branch
				// below runs.
				String temp=des.substring(start,end-1);
				int start1 = temp.indexOf("\"");
				int end1 = temp.indexOf("\"",(start1+1));
				String finalStr = temp.substring(0,end1+1);
				finalStr = finalStr.trim();
				if("".equals(finalStr)){
					start1 = temp.indexOf("=");
					end1 = temp.indexOf(" ",(start1+1));
					if((end1==-1) && (temp.indexOf(">")== -1)){
						finalStr = temp.substring(4);
					}else{
						// For an unquoted value, text is taken from after "src=" up to and
						// including the next space. For example, temp "src=a.png alt=x" gives
						// "a.png ", which is wrapped as src="a.png ".
						finalStr = temp.substring(4,(end1+1));
					}
					finalStr ="src="+"\""+finalStr+"\"";
				}
				// Every matched img tag that has a src is rebuilt with only its src, so any other
				// attributes are dropped. Tags with no "src" are left as they are.
				String  replaceStr = "<img "+finalStr+" />";
				logger.log(Level.INFO, "replaceStr string::"+replaceStr);
			    matcher.appendReplacement(imgSb, replaceStr);
			}
		}
		matcher.appendTail(imgSb);
		return imgSb.toString();
	}
    /**
     * Maps each department mail address to its queue id, for queues whose ISDELETED is false.
     */
    private Hashtable getGrpDeptmailMap() throws Exception{
    	Hashtable hash = new Hashtable();
    	Criteria crit = new Criteria(new Column("QueueDefinition","ISDELETED"),false,0);
    	Join join1 = new Join("Group_InComingEmail","QueueDefinition",new String[]{"QUEUEID"},new String[]{"QUEUEID"},1);
        hash = DBUtilities.getInstance().getKeyValueListAsHashtable("Group_InComingEmail",join1,crit, "DEPARTMENTEMAILID","QUEUEID");
        return hash;
    }
	/**
	 * Null stays null. For example, "a<b" becomes "a&lt;b".
	 */
	private static String escapeHtml(String text){
		if(text == null){
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for(char c : text.toCharArray()){
			switch(c){
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	/**
	 * Merging is on unless the setting is exactly "false". A missing value or a lookup error
	 * leaves it on.
	 */
	private boolean checkMergeEnabledOnHeader(){
		boolean isEnabled=true;
		try{
			String value = ServiceDeskUtil.getInstance().getGlobalConfigValue("MailFetching", "MergeOnHeader");
			isEnabled = !("false".equals(value));
		}catch(Exception e){
			logger.log(Level.SEVERE, "Exception in checkMergeEnabledOnHeader ", e);
		}
		return isEnabled;
	}
	
	/**
	 * Returns null unless set_priority is "true" and a priority name matches. Names are matched
	 * case-insensitively. A value starting with "1" also matches "high", and one starting with "5"
	 * also matches "low", so "1 (Highest)" gives the id of "high". The first match in hashtable
	 * order wins.
	 */
	private Integer getPriorityId(String priority, Long deptId) throws Exception{
		if(priority == null){
			return null;
		}
		String isSetPriorityEnabled= ServiceDeskUtil.getInstance().getGlobalConfigValue("MailFetching", "set_priority");
		if("true".equals(isSetPriorityEnabled)){
			Hashtable priorityHash=WorkOrderUtil.getInstance().priorityDefinition(deptId,null);
			for(Object o:priorityHash.entrySet()){
				Map.Entry entry=(Map.Entry)o;
				String value=(String)entry.getValue();
				priority=priority.toLowerCase();
				value=value.toLowerCase();
				if(value.equals(priority) || ("high".equalsIgnoreCase(value) && priority.startsWith("1")) || ("low".equalsIgnoreCase(value) && priority.startsWith("5"))){
					return (Integer) entry.getKey();
				}
			}
		}
		return null;
	}
	
	/**
	 * Loads the listed requests that belong to deptId, together with their WorkOrderStates and
	 * WorkOrder_Queue rows.
	 */
	private DataObject getWODobj(ArrayList woList,Long deptId) throws Exception{

		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("WorkOrder"));
		Join join =new Join("WorkOrder","WorkOrderStates",new String[] { "WORKORDERID" },new String[] { "WORKORDERID" },2);
		sqImpl.addJoin(join);
		join =new Join("WorkOrder", "WorkOrder_Queue", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, 1);
		sqImpl.addJoin(join);
		Criteria crit	=	new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),woList.toArray(),8);
		crit = crit.and(new Criteria(Column.getColumn("WorkOrder","DEPARTMENTID"),deptId,0));
		sqImpl.setCriteria(crit);
		sqImpl.addSelectColumn(Column.getColumn("WorkOrder", "*"));
		sqImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
		sqImpl.addSelectColumn(Column.getColumn("WorkOrder_Queue", "*"));
		return ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);
	}
}
