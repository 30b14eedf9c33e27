/*
 * Handles a web-form reply to an existing request, in two modes chosen by the form's submit value.
 * With no submit value it prepares the form: it loads the parent request's CC and follower list
 * and carries the notification id and parent id into the form. On submit it works out the
 * reply-to, CC and title. It then lets MailProcessor record the threading, and either adds a
 * conversation to the parent or, when MailProcessor reports a new thread, creates a new work
 * order. Each path writes history and sends notifications through the shared woUtil helper, and
 * both modes forward to "WebFormRequest".
 */
package com.adventnet.servicedesk.helpdesk;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ejb.PersistenceRemote;
import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.mailutils.MailProcessor;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;

public final class WebFormRequestAction extends CommonAction {

	/**
	 * Assigned in execute before either history helper runs; both helpers call through it, so they
	 * depend on execute having set it on this instance first.
	 */
	private WorkOrderUtil woUtil = null;
	private static Logger logger = Logger.getLogger(WebFormRequestAction.class.getName());

	/**
	 * This is the main action called from the Struts framework.
	 * @param mapping         The ActionMapping used to select this instance.
	 * @param actionform      The optional ActionForm bean for this request.
	 * @param request   The HTTP request we are processing.
	 * @param response The HTTP response we are creating.
	 * @return ActionForward Describes where and how control should be forwarded.
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// A failure in the parent action is printed and swallowed, so form handling still goes
		// ahead.
		try {
			super.execute(mapping, actionform, request, response);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		woUtil = WorkOrderUtil.getInstance();

		
		logger.log(Level.INFO," Inside WebFormRequestAction ........... ");
		
		// Gives the view the localized requests tab label.
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.requests"));

		final WebFormRequestForm webForm = (WebFormRequestForm) actionform;

		String AddWorkOrder = null;
		// A null submit value means the form is being opened; any non-null value means it is being
		// submitted.
		AddWorkOrder = ( (String) webForm.getSubmit());
		System.out.println("AddWorkOrder"+AddWorkOrder);
		
	    // Preparation mode sits outside any try block, so a missing or non-numeric orgReqIDStr
	    // makes Long.parseLong throw out of execute.
	    if(AddWorkOrder ==null){
	    	  String parentId = request.getParameter("orgReqIDStr");
	    	  String notId=request.getParameter("id");
	    	  final Long UserID = (Long) ServiceDeskUtil.getInstance().getLoggedInUserID(request);
	 		 final Long departmentID = (Long) (ServiceDeskUtil.getInstance()).getDepartmentID(request);
	    	  long woid=Long.parseLong(parentId);
	    	  
	    	  // Besides returning the follower list, this puts CONTACT_FOLLOWERS_ARRAY on the
	    	  // request for the view.
	    	  String cclist=getCcListAdd(UserID,new Long(woid),departmentID,request);
	    	  webForm.setAutoCCList(cclist);
	    	  // Storing the notification id and parent id in the form lets the later submit find
	    	  // both again.
	    	  webForm.setNotifyId(notId);
	    	  webForm.setOrgReqIDStr(parentId);
	    	  
	    	  
	      }else  if ((AddWorkOrder != null) ) {
			

			// Any exception in submit mode is logged and turned into a localized failure message,
			// and the same forward is still returned.
			try {

				final Long departmentID = (Long) (ServiceDeskUtil.getInstance()).getDepartmentID(request);
				// The mode id is read only for this branch, and it is used only when a new work
				// order is created.
				final Integer ModeID = (Integer) DBUtilities.getInstance().getWebFormModeID(departmentID);
				// Starts true and becomes false only when MailProcessor reports through isNew that
				// a new request must be started.
				boolean isThreadedReq = true;



				webForm.getReqID();

				webForm.getReqName();
				String description = webForm.getDesc();
				String attachments = webForm.getAttach();
				final String attSize = webForm.getAttSize();
				// Must be numeric: it goes through new Long below, and a bad value throws into the
				// catch at the end of this branch.
				final String parentReqId = webForm.getOrgReqIDStr(); // ***** this is the SDUser OrgReqId from link address
				final String ccList = webForm.getAutoCCList();
				// Description HTML is cleaned only when a description was submitted; null stays
				// null.
				if(description!=null) {
				description = StringUtil.getInstance().getCleanHTML(description);
				}
				String notifyId=webForm.getNotifyId();
				String toAddress = "";
				boolean isGrpAssigned = false;
				// The reply-to address comes from the parent's queue first. For example, if the
				// parent is in queue 5 and that queue has a Group_ReplyAddress row, toAddress
				// takes that row's address and the department lookup is skipped.
				Criteria queCheckCrit = new Criteria(Column.getColumn("WorkOrder_Queue", "WORKORDERID"),new Long(parentReqId), QueryConstants.EQUAL);
			    DataObject queCheckDO =ResourcesUtil.getInstance().getPersistenceRemote().get("WorkOrder_Queue", queCheckCrit);
			    if(!queCheckDO.isEmpty() && queCheckDO.containsTable("WorkOrder_Queue")){
			    		// Only the first queue row and the first reply-address row are used.
			    		Long queueId = (Long)queCheckDO.getFirstValue("WorkOrder_Queue", "QUEUEID");
			    		Criteria grpCrit =  new Criteria(Column.getColumn("Group_ReplyAddress", "QUEUEID"), queueId, QueryConstants.EQUAL);
			    		DataObject grpDO =ResourcesUtil.getInstance().getPersistenceRemote().get("Group_ReplyAddress", grpCrit);
			    		if(!grpDO.isEmpty() && grpDO.containsTable("Group_ReplyAddress")) {
			    			toAddress = (String)grpDO.getFirstValue("Group_ReplyAddress", "REPLY_ADDRESS");
			    			isGrpAssigned = true;
			    		}
			    }
			    // Falls back to the department's reply address when no queue address was found.
			    if(!isGrpAssigned) {
				    	Criteria crit = new Criteria(new Column("Department_ReplyAddress", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);  //NO I18N
				 	   toAddress  = (String)DBUtilities.getInstance().getResultObject("Department_ReplyAddress",crit,"REPLY_ADDRESS");
			    }
					// bccAddress is not assigned anywhere in this method, so the null checks below
					// always leave BCC out.
					String ccAddress = null;
					String bccAddress = null;
					Criteria criteria=null;
					DataObject dataO = null;
					final Long UserID = (Long) ServiceDeskUtil.getInstance().getLoggedInUserID(request);
					String title="";
                 




					// A notification id means the reply answers a notification. In that case the
					// CC list comes from that notification's CC recipients and the title from its
					// NOTIFICATIONTITLE; otherwise the title is built from the reply template.
					if(notifyId!=null && !"".equals(notifyId)){
					 ccAddress=getCCAddress(new Long(notifyId),UserID);
					 criteria = new Criteria(new Column("Notification","NOTIFICATIONID"), new Long(notifyId), QueryConstants.EQUAL);
					 DataObject notifyDO=ResourcesUtil.getInstance().getPersistenceRemote().get("Notification", criteria);
					 // getRow returns the first Notification row, and its title is taken as it is.
					 Row notifyRow=notifyDO.getRow("Notification");
					 title=(String)notifyRow.get("NOTIFICATIONTITLE");

					}
					else{
					title=getTitleFotParent(new Long(parentReqId),departmentID,request);
					}
					
					 // Holds the parent work order's data. It feeds the threading call and is
					 // later read for the WorkOrder and WorkOrderStates rows in
					 // addWorkOrderAndConversHistory.
					 dataO = MailProcessor.getInstance().getWODO4ThreadedRequest(new Long(parentReqId));

					// Out-parameter that setThreadedRequestEntries sets to signal that a new
					// request should be created instead of a conversation.
					AtomicBoolean isNew = new AtomicBoolean(false);
					DataObject dataObj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();

					if (isThreadedReq && parentReqId != null) {

						logger.log(Level.INFO, "Trying to set the threads....");
						final MailProcessor mp = MailProcessor.getInstance();
						// Resets MailProcessor's working state before the threading entries are
						// computed.
						mp.initVariables();

						dataObj = mp.setThreadedRequestEntries(dataO, dataObj, new Long(parentReqId), isNew);

						if (isNew.get())
							isThreadedReq = false;
						// The threading entries are saved before either branch runs, so they
						// persist even if the later steps fail.
						ResourcesUtil.getInstance().update(dataObj);
					}

					// One timestamp is reused for the created and last-updated times and for the
					// attachment time, so they all match.
					final Long crTimeLong = new Long(System.currentTimeMillis());
					logger.log(Level.INFO, "FFF crTimeLongVV : " + crTimeLong);

					final long woId = Long.parseLong(parentReqId);
					final Long depID = (Long) ((ServiceDeskUtil.getInstance()).getDepartmentID(request));
					final Long crtById = (Long) ((ServiceDeskUtil.getInstance()).getLoggedInUserID(request));
					// Defaults to the parent id; the new-request branch swaps in the new work
					// order id, so the HAS_CCLIST refresh at the end targets the right work order.
					Long ccWoId = new Long(woId);

					if (isThreadedReq) {

					
						
						
					//************************************ checking cc side bar code ****************************************************	
						
						
						Criteria woCCListC2 = new Criteria(Column.getColumn("WorkOrder_CCList", "WORKORDERID"), new Long(woId), QueryConstants.EQUAL);
						DataObject woCCObj = ResourcesUtil.getInstance().getPersistenceRemote().get("WorkOrder_CCList", woCCListC2);
						// For each existing CC row, the code looks up the creator's user type in
						// this department. Every CC row that creator added to this request is
						// deleted unless the creator is a SupportRep, so the form's CC list
						// replaces the non-SupportRep entries.
						Iterator it = woCCObj.getRows("WorkOrder_CCList");
						while (it.hasNext()) {
							Row woCCListRow = (Row) it.next();
							final Long crtedID = (Long) woCCListRow.get("CREATEDBYID");
							Criteria getContactCCs1=new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), depID, QueryConstants.EQUAL);
							Criteria getContactCCs2=new Criteria(Column.getColumn("DepartmentUser", "USERID"), crtedID, QueryConstants.EQUAL);
							Criteria getContactCCs=getContactCCs1.and(getContactCCs2);
							String userType=(String)DBUtilities.getInstance().getResultObject("DepartmentUser", getContactCCs, "USERTYPE");
							// A creator with no DepartmentUser row in this department gives a null
							// type, which also counts as not SupportRep, so their rows are deleted
							// too.
							if(!"SupportRep".equals(userType)){
								// only this request's CC entries added by that user
								Criteria woccCrit =  new Criteria(Column.getColumn("WorkOrder_CCList", "CREATEDBYID"), crtedID, QueryConstants.EQUAL)
										.and(new Criteria(Column.getColumn("WorkOrder_CCList", "WORKORDERID"), new Long(woId), QueryConstants.EQUAL));
								PersistenceRemote persistenceAPI = ResourcesUtil.getInstance().getPersistenceRemote();
								persistenceAPI.delete(woccCrit);	
							}
						}

						if (ccList != null && !"".equals(ccList)) {
							String[] emailAddToCC = ccList.split(",");
							final int ccLen = emailAddToCC.length;
							// The follower list is read after the deletions above and split on
							// commas. A form entry is added only if it does not exactly match one
							// of those parts, which keeps duplicates out.
							String checkAvailableCC=ServiceDeskUtil.getInstance().getFollowersList(new Long(woId),null,null);
							logger.log(Level.INFO,"the available cclist from db in webfrom : "+checkAvailableCC+"woiddddddddd ::::::::: "+woId);
							String checkAvailCC[]=checkAvailableCC.split(",");
							for (int i = 0; i < ccLen; i++) {
								if(! Arrays.asList(checkAvailCC).contains(emailAddToCC[i])) {
									Row followerRow = new Row("WorkOrder_CCList");
									followerRow.set("WORKORDERID", new Long(woId));
									String followerType = emailAddToCC[i];
									Long followerId = null;
									try{
										followerId = new Long(followerType);
									}catch(Exception e){
										logger.log(Level.INFO,"unable to convert string to long");
									}
									if(followerId != null){
										followerRow.set("FOLLOWER_ID", followerId);
									}else{
										followerRow.set("CC_EMAIL", followerType);
									}
									followerRow.set("CREATEDBYID", crtById);
									dataObj.addRow(followerRow);
								}
							}
							// dataObj is the same object that held the threading entries, so this
							// update writes the newly added CC rows through it.
							ResourcesUtil.getInstance().getPersistenceRemote().update(dataObj);
						}

						// Address fields are included only when they are present and not "Not
						// Provided". The TO list is lower-cased, and an empty CC string from
						// getCCAddress is still included.
						HashMap conversationDetails = new HashMap();
						conversationDetails.put("TITLE", title);
						conversationDetails.put("PARENTWOID", new Long(parentReqId));
						if (toAddress != null && !"Not Provided".equals(toAddress))
						conversationDetails.put("TO_ADDRESS_LIST", toAddress.toLowerCase());
						if (ccAddress != null && !"Not Provided".equals(ccAddress))
						conversationDetails.put("CC_ADDRESS_LIST", ccAddress);
						if (bccAddress != null && !"Not Provided".equals(bccAddress))
						conversationDetails.put("BCC_ADDRESS_LIST", bccAddress);
						if (UserID != null)
						conversationDetails.put("REQUESTERID", UserID);
						conversationDetails.put("DESCRIPTION", description);
						final DataObject convDO = woUtil.addConversation(conversationDetails);
						// Persisting returns the added DataObject, which carries the generated
						// CONVERSATIONID read on the next line.
						final DataObject add_dob = (DataObject) ResourcesUtil.getInstance().getPersistenceRemote().add(convDO);
						final Long conversationID = (Long) add_dob.getRow("Conversation").get("CONVERSATIONID");
						// Writes the MERGEWITH and conversation history and sends the thread
						// notifications. Exceptions from its first five notifications propagate to
						// the catch below after the conversation is already saved.
						addWorkOrderAndConversHistory(add_dob,dataO);

						// Attachments are linked to the new conversation with the shared creation
						// timestamp.
						AttachmentUtil.getInstance().addAttachments(attachments, attSize, "Conversation", UserID, conversationID, crTimeLong.longValue());

						request.setAttribute("woID", parentReqId);

						final Row descRow = add_dob.getRow("ConversationDescription");
						// Image URLs in the description need the conversation id, so they are
						// rewritten only after the add, and the row is then saved again.
						final String desc = com.adventnet.servicedesk.utils.WorkOrderUtil.updateImageURLInData(request, (String) descRow.get("DESCRIPTION"), conversationID);
						descRow.set("DESCRIPTION", desc);
						add_dob.updateRow(descRow);
						ResourcesUtil.getInstance().getPersistenceRemote().update(add_dob);
						// Registers the new conversation for indexing under the request module.
						ServiceDeskUtil.getInstance().enterIndexDetails("Conversation", "Request", "Add", conversationID, departmentID);

					}else {
						// A fresh DataObject is used here because the threading entries already in
						// the old one were saved above.
						dataObj =  ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();

						final Row woRow = new Row("WorkOrder");
						woRow.set("TITLE", title);
						// The description, state and threaded rows take WORKORDERID from woRow,
						// which ties them to the same work order inside dataObj.
						final Row woDesc = new Row("WorkOrderToDescription");
					    final Row woState  = new Row("WorkOrderStates");
						String woDescription = "";
						if(description != null){
							// The WorkOrder row keeps a short plain-text description trimmed to
							// 245 characters, while WorkOrderToDescription keeps the full
							// description.
							woDescription = StringUtil.getInstance().getUnHTMLTrimmedString(description, 245);
						}
						woRow.set("DESCRIPTION", woDescription);
					    woRow.set("DEPARTMENTID", departmentID);
						dataObj.addRow(woRow);
						woDesc.set("FULLDESCRIPTION", description);
						woDesc.set("WORKORDERID", woRow.get("WORKORDERID"));
						dataObj.addRow(woDesc);
						woState.set("WORKORDERID", woRow.get("WORKORDERID"));
						dataObj.addRow(woState);
						woRow.set("REQUESTERID", UserID);
						logger.log(Level.INFO, "FFF crTimeLongVV : " + crTimeLong);
						woRow.set("CREATEDTIME", crTimeLong);
						woRow.set("LASTUPDATED", crTimeLong);
						woRow.set("CREATEDBYID", UserID);
						// Completed and due-by times start at 0 for a new request.
						woRow.set("COMPLETEDTIME",new Long("0"));
						woRow.set("DUEBYTIME", new Long("0"));
						woRow.set("MODEID", ModeID);
						woRow.set("DISPLAYSTATUS", true);
						// With THD_WOID equal to its own WORKORDERID, plus ISPARENT set to true,
						// the new work order is marked as the head of its own thread.
						Row woThdRow = new Row("WorkOrder_Threaded");
						woThdRow.set("THD_WOID", dataObj.getRow("WorkOrder").get("WORKORDERID"));
						woThdRow.set("WORKORDERID", dataObj.getRow("WorkOrder").get("WORKORDERID"));
						Row wo_Row = (Row)dataObj.getRow("WorkOrder");
						wo_Row.set("ISPARENT", true);
						dataObj.updateRow(wo_Row);
						dataObj.addRow(woThdRow);

						// In this branch every CC entry is stored as CC_EMAIL with no numeric
						// check and no duplicate filter, unlike the threaded branch.
						if (ccList != null && !"".equals(ccList)) {
							String[] emailAddToCC = ccList.split(",");
							final int ccLen = emailAddToCC.length;
							for(int i=0;i<ccLen;i++){
								final Row woCC = new Row("WorkOrder_CCList");
								woCC.set("WORKORDERID", dataObj.getRow("WorkOrder").get("WORKORDERID"));
								woCC.set("CC_EMAIL", emailAddToCC[i]);
								woCC.set("CREATEDBYID", crtById);
								dataObj.addRow(woCC);
							}
						}
						// Returns the business rules applied to the request; they are later
						// written to history and used for notifications.
						final ArrayList brArray = MailProcessor.getInstance().addRequest(UserID, dataObj, departmentID);
						final Row reqResolutionRow = dataObj.getRow("RequestResolution");
						// A RequestResolution row, if addRequest left one in dataObj, is removed
						// before persisting.
						if (reqResolutionRow != null) {
							dataObj.deleteRow(reqResolutionRow);
						}
						MailProcessor.getInstance().addWorkOrder_RecipientsEntries(toAddress, ccAddress, bccAddress, dataObj);
						
						// Persists the request, writes CREATE history and sends the new-request
						// notifications. The returned DataObject carries the generated work order
						// id.
						final DataObject add_dob = addWorkOrderAndHistory(dataObj,brArray);
						final Row wo_after = (Row)add_dob.getRow("WorkOrder");
						final Long woID = (Long) wo_after.get("WORKORDERID");
						ccWoId = woID;

					
						// Unlike the conversation branch, the attachment owner here is the
						// session's userID attribute, and the call adds the "fromConversation"
						// marker.
						AttachmentUtil.getInstance().addAttachments(attachments, attSize, "Request", (Long) request.getSession().getAttribute("userID"), (Long)wo_after.get("WORKORDERID"), crTimeLong.longValue(),null,"fromConversation");

						final Row descRow =  add_dob.getRow("WorkOrderToDescription");
						
						// The image URL rewrite needs the new work order id, so it runs after the
						// add and is saved by the update below.
						final String desc = com.adventnet.servicedesk.utils.WorkOrderUtil.updateImageURLInData(request,(String)descRow.get("FULLDESCRIPTION"), woID);
						descRow.set("FULLDESCRIPTION", desc);
						add_dob.updateRow(descRow);



						ResourcesUtil.getInstance().getPersistenceRemote().update(add_dob);
						// isThreadedReq is false in this branch, so the view receives the new work
						// order id as woID.
						if (!isThreadedReq) {
							request.setAttribute("woID", woID.toString());
						} else {
							request.setAttribute("woID", parentReqId);
						}

						// Registers the new work order for indexing.
						ServiceDeskUtil.getInstance().enterIndexDetails("WorkOrder", "Request", "Add", (Long) wo_after.get("WORKORDERID"), departmentID);

					}   
					// Refreshes the HAS_CCLIST flag for whichever work order received CC rows: the
					// parent or the new one.
					WorkOrderUtil.getInstance().updateHasValuesForViewWorkOrder("WorkOrder_CCList", "HAS_CCLIST", ccWoId);

			} catch (final Exception e) {
				logger.log(Level.SEVERE, "Exception while processing the operation {0}", e);
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.nonlogin.request.submit.failure"), false);
			}
	      }
		// Both modes, and the failure case, return the same forward.
		return mapping.findForward("WebFormRequest");

	}
	
	
	/**
	 * This method can be used when one is creating a new request.
	 *
	 * @param dataObj
	 *            contains the details of the workorder about to be created.
	 * @param brArray
	 *            the business rules applied to the request.
	 */
	public DataObject addWorkOrderAndHistory(final DataObject dataObj,ArrayList brArray) throws Exception {
		// dataObj must contain WorkOrder and WorkOrderStates rows; a missing WorkOrderStates row
		// throws a NullPointerException on the next line.
		final Row woRow = dataObj.getRow("WorkOrder");
		final Row wosRow = dataObj.getRow("WorkOrderStates");
		final Long ownerID = (Long) wosRow.get("OWNERID");
		Long uID = null;
		try{
			// The history owner is the AaaUser whose FIRST_NAME equals the mandatory user name. A
			// failed lookup is only logged, and history is then written with a null owner.
			uID = (Long) DBUtilities.getInstance().getResultObject("AaaUser", new Criteria(new Column("AaaUser", "FIRST_NAME"), ServiceDeskUtil.getMandatoryUser(), QueryConstants.EQUAL), "USER_ID");
		}
		catch(final Exception userException){
			logger.log(Level.INFO,"FFF Error in getting UserID");
			userException.printStackTrace();
		}
		final Integer status = (Integer) dataObj.getFirstValue("WorkOrderStates", "STATUSID");
		// A status that stops the clock puts the request on hold before it is persisted.
		if (status != null && ServiceDeskUtil.getInstance().getStatusStopClock(status)) {
			WorkOrderUtil.getInstance().requestHoldOperation(dataObj, "hold", null, status.toString());
		}
		DataObject addedReqDO = ResourcesUtil.getInstance()
				.getPersistenceRemote().constructDataObject();
		DataObject clonedataObj = null;
		// If the add fails, the transaction is rolled back and the exception is rethrown to the
		// caller.
		try {
			addedReqDO = ResourcesUtil.getInstance().getPersistenceRemote()
					.add(dataObj);
		} catch (final Exception bue) {
			ServiceDeskUtil.rollback("Exception while rolling back transaction, deleting requestmail");
			logger.log(Level.INFO, "Inside Catch loop");
			throw bue;
		} 

		DataObject historyDO = null;
		// Failures while writing history are only logged, so the request stays created and
		// notifications still go out with a null historyDO.
		try{

			logger.log(Level.INFO,"the admin user id for logging history is : "+uID);
            Row historyRow = new Row("WorkOrderHistory");
            historyRow.set("WORKORDERID", dataObj.getFirstRow("WorkOrder").get("WORKORDERID"));
            historyRow.set("OPERATIONOWNERID", uID);
            historyRow.set("OPERATION", "CREATE");
            historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
            historyDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
            historyDO.addRow(historyRow);
            // Business-rule history rows are added to the same DataObject as the CREATE row and
            // saved with it.
            woUtil.addBusinessRuleHistory(historyDO, brArray);
		    ResourcesUtil.getInstance().getPersistenceRemote().add(historyDO);

		}catch(Exception etp){
			logger.log(Level.SEVERE,"Exception occured when creating history.....",etp);
		}
		// Reads the work order id from the added WorkOrder_Threaded row. For a request built in
		// execute this is the new work order itself.
		final Long parentId = (Long) addedReqDO.getRow("WorkOrder_Threaded").get("WORKORDERID");
		WorkOrderUtil.getInstance().updateLastUpdatedTime(parentId, new Long(System.currentTimeMillis()));
		// Sends notifications to the requester, account manager, primary contact and CC list, plus
		// technician intimation without a requester. Any of these calls can throw to the caller
		// after the request is saved.
		woUtil.notifyOnRequest(parentId, (Long)woRow.get("REQUESTERID"), "RequesterAck", null,historyDO);
		woUtil.notifyOnRequest(parentId, (Long) woRow.get("REQUESTERID"), "AccManagerAck", null,historyDO);
		woUtil.notifyOnRequest(parentId, (Long) woRow.get("REQUESTERID"), "PrimaryContactAck", null,historyDO);
		woUtil.notifyOnRequest(parentId, (Long) woRow.get("REQUESTERID"), "CCNewReq", null,historyDO);
		woUtil.notifyOnRequest(parentId, null, "TechIntimation", null,historyDO);
		woUtil.notifyOnBusinessRule(parentId, brArray);

		return addedReqDO;
	}
	
	/**
	 * convDO must contain a Conversation row with its generated id, and woDO must contain the
	 * parent's WorkOrder and WorkOrderStates rows.
	 */
	public void addWorkOrderAndConversHistory(DataObject convDO,DataObject woDO) throws Exception{
	   logger.log(Level.INFO, "Updating Parent request and conversation history :::::::: STARTS :::::::::");
		
	   final Long conversationID = (Long) convDO.getRow("Conversation").get("CONVERSATIONID");
		final Long parentReqId = (Long) woDO.getRow("WorkOrder").get("WORKORDERID");
		final Long requID = (Long) woDO.getRow("WorkOrder").get("REQUESTERID");
		final Long ownerID = (Long) woDO.getRow("WorkOrderStates").get("OWNERID");
		Long uID = null;
		try{
			 // History is attributed to the system user. If that lookup fails the owner stays null
			 // and only a log line is written.
			 uID = (Long) ServiceDeskUtil.getInstance().getSystemUser();
		}
		catch(final Exception userException){
			logger.log(Level.INFO,"FFF Error in getting UserID");
			userException.printStackTrace();
		}
		final  DataObject historyDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
		
		// A MERGEWITH row on the parent and a CREATE row on the conversation are added to one
		// DataObject, so they are persisted together.
		final Row historyRow = new Row("WorkOrderHistory");
		historyRow.set("WORKORDERID", parentReqId);
		historyRow.set("OPERATIONOWNERID", uID);
		historyRow.set("OPERATION", "MERGEWITH");
		historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
		historyRow.set("DESCRIPTION", "Conversation id "+ conversationID + " is added as conversation for the request.");
		historyDO.addRow(historyRow);

		final Row conHisRow = new Row("ConversationHistory");
		conHisRow.set("CONVERSATIONID", conversationID);
		conHisRow.set("OPERATIONOWNERID", uID);
		conHisRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
		conHisRow.set("DESCRIPTION", "CREATE");
		historyDO.addRow(conHisRow);
		ResourcesUtil.getInstance().getPersistenceRemote().add(historyDO);
		// These requester-side notifications are not wrapped, so an exception from any of them
		// stops the method and reaches the caller.
		woUtil.notifyOnRequest(parentReqId, requID, "User_Thread", null,historyDO);
		woUtil.notifyOnRequest(parentReqId, requID, "RequesterAck_Thread", null,historyDO);
		woUtil.notifyOnRequest(parentReqId, requID, "AccManagerAck_Thread", null,historyDO);
		woUtil.notifyOnRequest(parentReqId, requID, "PrimaryContactAck_Thread", null,historyDO);
		woUtil.notifyOnRequest(parentReqId, requID, "CCContactReply", null,historyDO);
		// Technician notifications are sent only when the parent has an owner. Each is in its own
		// try, so one failure does not block the next.
		if (ownerID != null) {
			try{
				woUtil.notifyOnRequest(parentReqId, ownerID, "Technician_Thread", null,historyDO);
			}catch(Exception notifyException){
				logger.log( Level.SEVERE, "Unable to notify tech" , notifyException);
			}
			try{
				woUtil.notifyOnRequest(parentReqId, ownerID, "BackUp_Tech_Notify", null,historyDO);
			}catch(Exception notifyException){
				logger.log(Level.SEVERE, "Unable to notify back up tech " , notifyException);
			}
			try{
				woUtil.notifyOnRequest(parentReqId, ownerID, "TechIntimation_OfflineRep_E-Mail", null, historyDO);
			}catch(Exception notifyException){
				logger.log(Level.SEVERE, "Unable to notify back up tech on offline " , notifyException);
			}
		}
	}
	
	
	
	
	
	 /*
		 * getting followers list for ccside bar in add request
		 */
		private String getCcListAdd(Long userId,Long woID,Long depID,HttpServletRequest request) throws Exception{

			// The follower list is built for this user on this work order. After the call, the
			// method reads the JSON array from the request's FOLLOWERS_LIST_ARRAY attribute and
			// copies it to CONTACT_FOLLOWERS_ARRAY for the view.
			String followersList =ServiceDeskUtil.getInstance().getFollowersList(woID,"checkCreated",userId,request,"WorkOrder_CCList");
			JSONArray followersArray = (JSONArray)request.getAttribute("FOLLOWERS_LIST_ARRAY");
			request.setAttribute("CONTACT_FOLLOWERS_ARRAY", followersArray);
			return  followersList;
		}
		
		    /** 
		    *
		    * get Cc add address with Notification_Recipients TABLE
		    * 
		    */
		private String getCCAddress(Long notifyId,Long userId) throws Exception{
				logger.log(Level.FINE, " getCCAddress : {0}", notifyId);
				String fromemail=null;
		      	// Selects only the CC recipients of the given notification.
		      	Criteria recipientCrit = new Criteria(new Column("Notification_Recipients","NOTIFICATIONID"),notifyId,QueryConstants.EQUAL);
		      	Criteria recipientCC = new Criteria(new Column("Notification_Recipients","TO_CC_BCC"),"CC",QueryConstants.EQUAL);	
		      	Criteria c = recipientCrit.and(recipientCC);
		      	
		      	try{
	    			// Looks up the user's own email through the contact info table. On failure it
	    			// is logged, fromemail stays null, and no recipient is excluded.
	    			Long contactID=(Long) DBUtilities.getInstance().getResultObject("AaaUserContactInfo",new Criteria(new Column("AaaUserContactInfo", "USER_ID"),userId, QueryConstants.EQUAL), "CONTACTINFO_ID");
	    			fromemail=(String)DBUtilities.getInstance().getResultObject("AaaContactInfo",new Criteria(new Column("AaaContactInfo", "CONTACTINFO_ID"),contactID, QueryConstants.EQUAL), "EMAILID");
	    			logger.log(Level.INFO, "Email is...."+fromemail);
		      	}catch (Exception ef) {
					logger.log(Level.INFO, "Error when fetching emai....",ef);
				}
				DataObject recipientDO = ResourcesUtil.getInstance().getPersistenceRemote().get("Notification_Recipients",c);
				logger.log(Level.FINE, "recipientDO : {0}", recipientDO);
				// No CC recipients gives null, so the caller adds no CC list.
				if(recipientDO.isEmpty()){
					logger.log(Level.FINE, "No Notification recipients, hence returning null");
					return null;
				}
				if(recipientDO.containsTable("Notification_Recipients")){
					String ccAddress = "";
					Iterator it = recipientDO.getRows("Notification_Recipients");
					boolean isFirst = true;
					// Joins the recipient emails with commas and leaves out the user's own
					// address. For example, with recipients a@x, me@x and b@x and fromemail me@x,
					// the result is "a@x,b@x". If every recipient is excluded, the result is "".
					while(it.hasNext()){
						Row noRecipientRow = (Row) it.next();
						String email = (String)noRecipientRow.get("RECIPIENT_EMAIL");
						logger.log(Level.FINE," email : {0} ", email);
						if(!email.equals(fromemail)){
							if(!isFirst){
								ccAddress += ",";
							}
							isFirst = false;
							ccAddress += email; 
						}
					}
					logger.log(Level.FINE, " ccAddress : {0}",ccAddress);
					return ccAddress;
				}
				return null;
			}
		
		
		/**
		 * get the title for request
		 */
		private  String getTitleFotParent(Long woID,Long departmentID,HttpServletRequest request){
			// Starts from the RequestReply_E-Mail subject template for the department. Product
			// placeholders are filled only when the parent has both an account row and a product
			// row, and request placeholders are then filled from the parent data.
			String title = "";
			try {
	              SelectQuery sql = NotificationFactory.getInstance().getSelectQuery("Request", woID);
	               DataObject parentDO= ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
	               DataObject proDObject = null;
	            		if(!parentDO.isEmpty()&& parentDO.containsTable("WorkOrder_Product")&& parentDO.containsTable("WorkOrder_Account")){
	            					Row r = parentDO.getFirstRow("WorkOrder_Account");
	            					Long accID = null;
	            					Object obj = null;
	            					if(r!= null){
	            						accID = (Long)r.get("ACCOUNTID");
	            					}
	            					Row proRow = parentDO.getFirstRow("WorkOrder_Product");
	            					if(proRow!= null){
	            						obj =  proRow.get("PRODUCT_ID");
	            					}
	            					// The product query needs both the account id and the product
	            					// id; if either is missing, product fields are left
	            					// unreplaced.
	            					if( accID != null && obj != null){
	            							SelectQuery proSql = NotificationFactory.getInstance().getSelectQuery("Product",obj,accID);
	            							proDObject= ResourcesUtil.getInstance().getPersistenceRemote().get(proSql);
	            					}
	            		}
			        	title = NotificationStringParser.getInstance().getSubjectConfiguration("RequestReply_E-Mail", departmentID);
			        	if(proDObject!= null)
		        		title = NotificationStringParser.getInstance().replaceProFields(proDObject, title,request);
			            title = NotificationStringParser.getInstance().getNotificationString(parentDO, title);
			} catch (final Exception e) {
		           	// On any exception the method returns whatever title held at that point, which
		           	// is "" if the template lookup itself failed.
		           	logger.log(Level.SEVERE, "Exception while getting the title from parsing reply template {0}", e);
			}
			return  title;
		}
		
		
		
	
}
