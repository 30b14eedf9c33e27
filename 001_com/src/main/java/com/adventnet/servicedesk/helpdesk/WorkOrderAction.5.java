package com.adventnet.servicedesk.helpdesk;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;

/**
 * Struts action that creates a new request (work order) from the add or quick-create form, then
 * applies business rules, contract, SLA, notifications, history and any requested completion.
 */
public final class WorkOrderAction extends CommonAction
{
		private static Logger logger = Logger.getLogger(WorkOrderAction.class.getName());
	
		//method to add a new request
	public Long addWorkOrder(String quickReq, String reqtemplate, Vector udfVector, ActionForm form, Long departmentID, HttpServletRequest request) throws Exception
	{
		WorkOrderForm f = (WorkOrderForm)form;
		boolean isFCR = false;
		Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
		// "FCRsave" marks first-call resolution. The flag is passed to the contact lookup helpers
		// below.
		if("FCRsave".equals(quickReq)){
			isFCR = true;
		}
			Long woID = null;
			Boolean toCloseRequest = false;
			Boolean isRequestResolved = false;
			Boolean isCompletedRequest = false;
			boolean toOnholdRequest = false;
			String completedStatus = "";
		try
		{
			DataObject woDO = null;
			String status = null;
			String firstStatus = null;
			if(departmentID != null)
			{
				ArrayList completedWoStatusIds = WorkOrderUtil.getInstance().getCompleteWoStatusID(departmentID);
				// Checked before any row is built, so a denied close leaves nothing persisted.
				if(!SDAuthorizationUtil.getInstance().isUserPermitted(request, "CanCloseRequest") && completedWoStatusIds.contains(f.getStatus()))
				{
					String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.request.close.permissiondenaid");
					ServiceDeskUtil.addFailureMessageToSession(request, msg, false);
					return null;
				}
				woDO = (ResourcesUtil.getInstance().getPersistenceRemote()).constructDataObject();
				Row woRow = new Row("WorkOrder");
	            Row wosRow = new Row("WorkOrderStates");
	            Row woDesc = new Row("WorkOrderToDescription");
	
				String reqID = f.getReqID();
				Long requesterID = null;
				// A blank reqID means no requester chosen. A non-numeric value throws here and is
				// handled by the outer catch.
				if(reqID != null)
				{
					reqID = reqID.trim();
					if(reqID.equals(""))
					{
						reqID = null;
					}
					else
					{
						requesterID = new Long(reqID);
						
					}
				}
				String reqName = f.getReqName();
				String title = f.getTitle();
				String description = f.getDescription();
				if(description != null)
				{
					// Encoded spaces are decoded before the HTML cleaning further down.
					description = description.replaceAll("%20", " ");
				}
				String attachments=f.getAttach();
				String attSize=f.getAttSize();
				String resolution = null;
				boolean isPending = true;
				String email = f.getEmail();
				String mobile = f.getMobile();
				String contactNumber = f.getContactNumber();
				String customerName = f.getCustomerName();
				String usertypename = f.getUsertypename();
				String editAccountName = f.getEditAccountName();
				String accountName = f.getAccountName();
				String screenName = f.getTwitterId();
				String tweetID = f.getTweetID();
				String followersList = f.getAutoCCList();
				logger.log(Level.INFO, " email = "+email+" mobile = "+mobile+" contactNumber = "+contactNumber+" customerName = "+customerName);;
				logger.log(Level.INFO, " reqID ----> "+reqID+" reqName : "+reqName);;				
				logger.log(Level.INFO, " usertypename ----> "+usertypename);;
				logger.log(Level.INFO, " accountName ----> "+accountName+" editAccountName : "+editAccountName);;
				// For technicians, the requester is resolved according to the contact-search
				// setting and editAccountName. Only "true" or "false" trigger a lookup; any other
				// value leaves reqID as posted.
				if(usertypename != null && !usertypename.equals("") && usertypename.equals("Technician"))
				{
					String isSearchBased = ServiceDeskUtil.getInstance().getReqSettingDetails();
					if(isSearchBased != null && "EnableContactSearch".equals(isSearchBased))
					{
							if(reqID != null && !reqID.equals(""))
							{
								String name = ServiceDeskUtil.getInstance().getContactName(requesterID);
								if(editAccountName != null && !editAccountName.equals("") && editAccountName.equals("false"))
								{
									reqID = checkUserdetails(requesterID,name,email,contactNumber,mobile,departmentID,isFCR,screenName,customerName);
								}
								else if(editAccountName != null && !editAccountName.equals("") && editAccountName.equals("true"))
								{
									reqID = checkForUser(requesterID,name,email,contactNumber,mobile,customerName,departmentID,isFCR,screenName);									
								}
							}
							else
							{
								reqID = ((Long)request.getSession().getAttribute("userID")).toString();
								reqID = checkForUser(requesterID,reqName,email,contactNumber,mobile,customerName,departmentID,isFCR,screenName);
							}
					}
					else
					{
						if(editAccountName != null && !editAccountName.equals("") && editAccountName.equals("false"))
						{
							reqID = checkUserdetails(requesterID,reqName,email,contactNumber,mobile,departmentID,isFCR,screenName,customerName);
						}
						else if(editAccountName != null && !editAccountName.equals("") && editAccountName.equals("true"))
						{
							reqID = checkForUser(requesterID,reqName,email,contactNumber,mobile,customerName,departmentID,isFCR,screenName);						
						}
					}
				}
				else
				{
					// Every non-technician submission is resolved through checkUserID.
					reqID = checkUserID(requesterID,reqName,departmentID,customerName);
				}
				logger.log(Level.INFO, " reqID ----> "+reqID);;
				logger.log(Level.INFO, " requesterID ----> "+requesterID);;

				// This one timestamp is reused for created, updated, assigned, completed and
				// history times, so all of them match exactly.
				long createdTime = System.currentTimeMillis();
				long completedTime=0,timeSpentOnReq=0,respondedTime=0;
				boolean isAddForm = false;
				Integer slaID = null;
				String technician = null;
				Long groupID = null;
				Boolean isSetTech = false;
				if(f.getAddWO()!= null)
				{
					logger.log(Level.INFO, " Add Request ");
					isAddForm = true;
					String workstationID = f.getWorkstationID();
					String category = f.getCategory();
					String subcategory = f.getSubCategory();
					String subcategoryitem = f.getItem();
					logger.log(Level.FINE, " category = "+category+" subcategory = "+subcategory+" subcategoryitem = "+subcategoryitem);
					String priority = f.getPriority();
					String impact = f.getPriority();
					String level = f.getLevel();
					status = f.getStatus();
					firstStatus = f.getStatus();
					String modeID = f.getModeID();
					
					String prId = f.getProdId();
					String tech = f.getTechnician();
					String group = f.getGroup();
					resolution = f.getResolution();
					if("Requester".equals(request.getSession().getAttribute("userType"))){
						// A requester cannot enter a resolution; the template default is used
						// instead. This path needs reqtemplate to be numeric.
						resolution = WorkOrderUtil.getInstance().getTemplateDefaultFieldValue(new Long(reqtemplate), departmentID, "resolution");
					}
					Long wsID = null;
					// Both "" and "0" mean no workstation.
					if(workstationID != null && !workstationID.equals("")&& !workstationID.equals("0"))
					{ 
						wsID = new Long(workstationID);
					}
					Integer categoryID = null;
					Integer subCategoryID = null;
					Integer itemID = null;
					Integer priorityID = null;
					Integer levelID = null;
					// The literal strings "0" and "null" are treated as unset, the same as a null
					// field.
					if(priority != null && !priority.equals("0") && !priority.equals("null")){
						priorityID = new Integer(priority);
						}
					if(category != null && !category.equals("0") && !category.equals("null"))
					{
						categoryID = new Integer(category);
						// Sub-category is read only when a category is set, and item only when a
						// sub-category is set. A lower level is never stored without its parent.
						if(subcategory != null && !subcategory.equals("0") && !subcategory.equals("null"))
						{
							subCategoryID = new Integer(subcategory);
							if(subcategoryitem != null && !subcategoryitem.equals("0")&& !subcategoryitem.equals("null"))
							{
								itemID = new Integer(subcategoryitem);
							}
						}
					}	
					if(level != null && !level.equals("0")&& !level.equals("null")){
						levelID = new Integer(level);
						}
					
					if(group != null && !group.equals("0"))
					{
						groupID = new Long(group);
					}
					else
					{
						groupID= null;
					}
					if(tech != null && !tech.equals("0"))
					{
						technician = tech;
						isSetTech = true;
					}
					else
					{
						technician = null;
					}
	
					if(status != null)
					{
						try
						{
							// A non-pending status makes the request complete at creation:
							// completedTime equals createdTime and time spent is 0. If the lookup
							// fails, the error is logged and the request is treated as pending.
							isPending = ServiceDeskUtil.getInstance().getIsPending(new Integer(status));
							if(!isPending)
							{
								completedTime = createdTime;
								timeSpentOnReq = 0;
								isCompletedRequest = true;
								completedStatus = status;
							}
						}
						catch(Exception e)
						{
							logger.log(Level.SEVERE, " Exception while trying to get isPending state for status {0}", e);
						}
					}
	
					if(modeID != null && !modeID.equals("") && !modeID.equals("0"))
					{
						woRow.set("MODEID",new Integer(modeID));
					}
					else
					{
						// Requesters with no mode get "Web Form". Technicians with no mode leave
						// MODEID unset.
						if(request.getSession().getAttribute("userType").equals("Requester"))
						{
							woRow.set("MODEID", getModeID("Web Form"));
						}
					}
	                 if(wsID != null)
	                {
	                    woRow.set("WORKSTATIONID",wsID);
	                }
	               
					wosRow.set("CATEGORYID",categoryID);
					wosRow.set("SUBCATEGORYID",subCategoryID);
					wosRow.set("ITEMID",itemID);
					wosRow.set("PRIORITYID",priorityID);
					// Group and technician: owner plus queue row. Technician only: owner. Group
					// only: queue row. Every child row copies WORKORDERID from woRow so all rows
					// refer to the same record when added.
					if(groupID != null && technician != null)
					{
						wosRow.set("OWNERID",new Long(technician));
						wosRow.set("ASSIGNEDTIME",new Long(createdTime));
						Row qRow = new Row("WorkOrder_Queue");
						qRow.set("WORKORDERID",woRow.get("WORKORDERID"));
						qRow.set("QUEUEID",groupID);
						qRow.set("CREATEDTIME",System.currentTimeMillis());
						woDO.addRow(qRow);
					}
					else if(groupID == null && technician != null && !"".equals(technician))
					{
						wosRow.set("OWNERID",new Long(technician));
						wosRow.set("ASSIGNEDTIME",new Long(createdTime));
					}
					else if(groupID != null && technician == null)
					{
						Row qRow = new Row("WorkOrder_Queue");
						qRow.set("WORKORDERID",woRow.get("WORKORDERID"));
						qRow.set("QUEUEID",groupID);
						qRow.set("CREATEDTIME",System.currentTimeMillis());
						woDO.addRow(qRow);
					}
					// Closed, Resolved and other non-pending statuses are not written to STATUSID
					// here. They are applied after creation through the close, resolve or
					// completed-status calls below. Onhold is written and flagged for the on-hold
					// notification.
					if(status != null && !status.equals(""))
					{
						if (status.equals(((ServiceDeskUtil.getInstance().getStatusID("Closed",departmentID)).toString())))
						{
							toCloseRequest = true;
						}
						else if (status.equals(((ServiceDeskUtil.getInstance().getStatusID("Resolved",departmentID)).toString())))
						{
							isRequestResolved = true;
						}
						else if(status.equals(((ServiceDeskUtil.getInstance().getStatusID("Onhold",departmentID)).toString())))
		                {
							wosRow.set("STATUSID",new Integer(status));
		                    toOnholdRequest = true;
		                }
						else if(isCompletedRequest)
						{
							logger.log(Level.FINE, "Request is put in a completed state");
						}
						else
		                {
							if(isPending)
							{
								// A pending status that stops the clock is also treated as on hold
								// for notification.
								boolean isTimmerStopHold = ServiceDeskUtil.getInstance().getStatusStopClock(new Integer(status));
								if(isTimmerStopHold)
								{
									toOnholdRequest = true;
								}
							}
							completedStatus = status;
							wosRow.set("STATUSID",new Integer(status));
		                }
					}
					 if(levelID != null && !levelID.equals("0"))
		             {
		            	 wosRow.set("LEVELID",levelID);
		             }
	                	
	                logger.log(Level.INFO, "The ProdId is : " +prId);
					// Product "0" means none.
					if(prId != null && prId.equals("0"))
					{
						prId = "";
					}
					if(prId != null && !prId.equals(""))
					{
						Row woProdRow = new Row("WorkOrder_Product");
						woProdRow.set("WORKORDERID",woRow.get("WORKORDERID"));
						woProdRow.set("PRODUCT_ID",new Integer(prId));
						woDO.addRow(woProdRow);
					}
				}
				else
				{
					//		get the quick add form fields
					logger.log(Level.INFO, " Quick create Request ");
					// Quick create keeps line breaks as <BR>, drops carriage returns, and turns a
					// missing description into "".
					if (description != null)
					{
						description = description.replaceAll("\n", "<BR>");
						description = description.replaceAll("\r","");
					}
					else
					{
						description = "";
					}
					
				}
				if(tweetID !=null && !"".equals(tweetID))
				{
					Row r_twt = new Row("WorkOrder_Tweet");
					r_twt.set("WORKORDERID",woRow.get("WORKORDERID"));
					r_twt.set("TWEETID",new Long(tweetID));
					woDO.addRow(r_twt);
				}
				
				// Comma-separated entries: numeric ones become FOLLOWER_ID, all others are stored
				// as CC_EMAIL. Example: "12, abc" gives FOLLOWER_ID 12 and CC_EMAIL "abc".
				if (followersList != null && !followersList.trim().equals(""))
				{
					String[] emailAddToCC = followersList.split(",");
					int ccLength = emailAddToCC.length;
					Long crtById = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
					for (int i=0;i<ccLength;i++)
					{
						Row woCC = new Row("WorkOrder_CCList");
						woCC.set("WORKORDERID",woRow.get("WORKORDERID"));						
						woCC.set("CREATEDBYID",crtById);
						String followerType = emailAddToCC[i].trim();
						Long followerId = null;
						try
						{
							followerId = new Long(followerType);
						}
						catch(Exception e)
						{
							logger.log(Level.INFO, "unable to convert string to long");
						}
						if(followerId != null){
							woCC.set("FOLLOWER_ID",followerId);
						}
						else
						{
							woCC.set("CC_EMAIL",followerType);
						}						
						woDO.addRow(woCC);
					}
					// A list of only commas splits into zero entries, which leaves HAS_CCLIST
					// unset.
					if (ccLength > 0)
					{
						woRow.set("HAS_CCLIST",true);
					}						
				}
	
				woRow.set("DEPARTMENTID",departmentID);
				Long createdById = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
				// Without a logged-in user, the system user is recorded as creator.
				if (createdById  != null)
				{
					woRow.set("CREATEDBYID",createdById);
				}
				else
				{
					woRow.set("CREATEDBYID",ServiceDeskUtil.getInstance().getSystemUser());
				}
				// reqID must be numeric by now; otherwise the outer catch aborts the add.
				woRow.set("REQUESTERID",new Long(reqID));
				woRow.set("CREATEDTIME",new Long(createdTime));
				woRow.set("LASTUPDATED",new Long(createdTime));
				woRow.set("COMPLETEDTIME",new Long(completedTime));
				woRow.set("TIMESPENTONREQ",new Long(timeSpentOnReq));
				woRow.set("RESPONDEDTIME",new Long(respondedTime));
				woRow.set("TITLE", title);
				if(reqtemplate != null)
				woRow.set("TEMPLATEID", new Long(reqtemplate));

				
				if(description != null)
				{
					// FULLDESCRIPTION keeps the cleaned HTML. DESCRIPTION is a plain-text copy
					// trimmed to 245 characters.
					description = StringUtil.getInstance().getCleanHTML(description);
				}
				woDesc.set("FULLDESCRIPTION", description);
	          
				String woDescription=description;
				if(woDescription!=null)
				{
					woDescription = StringUtil.getInstance().getUnHTMLTrimmedString(woDescription,245);
				}
				woRow.set("DESCRIPTION",woDescription);

				Integer deptID = DBUtilities.getInstance().getDepartmentOfRequester(new Long(reqID));
				if(deptID != null)
				{
					woRow.set("DEPTID",deptID);
				}

				woDO.addRow(woRow);
				woDesc.set("WORKORDERID", woRow.get("WORKORDERID"));
				woDO.addRow(woDesc);

	            wosRow.set("WORKORDERID",woRow.get("WORKORDERID"));
	            woDO.addRow(wosRow);
	            
	            // A new request is the root of its own thread, so THD_WOID equals its own id.
	            Row woThdRow = new Row("WorkOrder_Threaded");
                woThdRow.set("THD_WOID",woRow.get("WORKORDERID"));
                woThdRow.set("WORKORDERID",woRow.get("WORKORDERID"));
                woDO.addRow(woThdRow);
				
				// User-defined field values are read from the request only when fields are
				// defined.
				if(udfVector.size()>0)
				{
					HashMap returnMap = (HashMap)WorkOrderUtil.getInstance().getWOAttributeValuesAsHashMap(request);
					f.setUdfMap(returnMap);
					woDO=ServiceDeskUtil.getInstance().insertUDFProps(f, woDO,woRow.get("WORKORDERID"), udfVector, "WorkOrder_Fields", true);
				}
				
				logger.log(Level.INFO,"Checking if any Account is assosiated to this workorder and updating WorkOrder_Account");
				HashMap accHash = ServiceDeskUtil.getInstance().getAccNSubAccForContact(new Long(reqID));
	            Long accID	 =(Long)accHash.get("accountID");
	            Long subaccID=(Long)accHash.get("subAccountID");
	            Row accrow	 = null;
	            Row custRow	 = null;
	            boolean isAccActive	   = ServiceDeskUtil.getInstance().checkAccountActive(accID);
	            boolean isSubAccActive = ServiceDeskUtil.getInstance().checkAccountActive(subaccID);
				// These account and Customer rows exist only so that business rules, contract and
				// SLA can see the account. They are deleted before saving and replaced by the row
				// added below.
				if(accID != null && isAccActive)
				{
					logger.log(Level.INFO, "IF AccountID not null");
	            	accrow = new Row("WorkOrder_Account");
					accrow.set("WORKORDERID", woRow.get("WORKORDERID"));
					accrow.set("ACCOUNTID", accID);
					// An inactive sub-account is hidden from rule evaluation.
					if(!isSubAccActive) {
						accrow.set("SUBACCOUNTID",null);
					}
					else
					{
						accrow.set("SUBACCOUNTID", subaccID);	
					}
	            	woDO.addRow(accrow);
	            	
	            	custRow= new Row("Customer");
	            	custRow.set("CUSTOMER_ID", accID);
	            	woDO.addRow(custRow);
				}
							
				logger.log(Level.INFO, "before woDO : "+woDO);;
				logger.log(Level.INFO, "before departmentID : "+departmentID);;
				
				Row wosTmpRow = woDO.getRow("WorkOrderStates");
	 			
	 			// Status as set from the form, kept so business rules cannot write a non-pending
	 			// status directly into the stored row.
	 			Integer tempStatusId	= (Integer)wosTmpRow.get("STATUSID");
	 			//setting the resolution details to be passed to the business rules
	 			Row dummyResolutionRow = new Row("RequestResolution");
	 			dummyResolutionRow.set("REQUESTID",woRow.get("WORKORDERID"));
	 			dummyResolutionRow.set("RESOLUTION",resolution);
	 			woDO.addRow(dummyResolutionRow);
	 			
				ArrayList brArray = WorkOrderUtil.getInstance().applyBusinessRule(woDO,departmentID);
				//Handling the resolution set in the business rule
				if(woDO.containsTable("RequestResolution"))
				{
	 				Row resolutionRow = woDO.getRow("RequestResolution");
	 				resolution	= (String)resolutionRow.get("RESOLUTION");
	 				woDO.deleteRow(resolutionRow);
				}
				
	 			Row wosBRuleTmpRow = woDO.getRow("WorkOrderStates");
	 			Integer bizRuleStatusId	= (Integer)wosBRuleTmpRow.get("STATUSID");
	 			// The pre-rule status is restored first. A pending rule status replaces it. A
	 			// non-pending one is recorded as resolved-like (stops clock) or closed-like and
	 			// applied after creation.
	 			wosRow.set("STATUSID",tempStatusId);
	 			boolean isBizStatusClosed	= false;
	 			boolean isBizStatusResolved	= false;
	 			String bizCompletedStatus	=null;
	 			if(bizRuleStatusId!=null)
	 			{
		 			if(!ServiceDeskUtil.getInstance().getIsPending(bizRuleStatusId))
		 			{
		 				if(ServiceDeskUtil.getInstance().getStatusStopClock(bizRuleStatusId))
		 				{
		 					isBizStatusResolved=true; 	
		 				}
		 				else
		 				{
		 					isBizStatusClosed=true;
		 				}
		 			}
		 			else
		 			{
		 				wosRow.set("STATUSID",bizRuleStatusId);
		 			}
	 			}
				
				 // With no status from the form or the rules, the department's template default is
				 // used.
				 if(wosRow.get("STATUSID") == null)
				 {
					 wosRow.set("STATUSID",WorkOrderUtil.getInstance().getDefaultTemplateValues(departmentID,"status"));
				 }
				woDO.updateRow(wosRow);
	 			
				logger.log(Level.INFO,"Checking if any contract is assosiated to this workorder and updating WORKORDER_SERVICECTR");
				// The contract check follows the sub-account's active state when one exists,
				// otherwise the account's.
				boolean isReqAccActive =(subaccID != null)?isSubAccActive:isAccActive;
				if(accID != null && isReqAccActive)
				{
					WorkOrderUtil.getInstance().applyContract(woDO,departmentID,accID);
				}
				WorkOrderUtil.getInstance().getSLAID(woDO,departmentID);
	            
				// The stored account link keeps the sub-account as found, whether active or not.
				if(accID != null)
	            {   
					if(isAccActive) {
						woDO.deleteRow(accrow);
						woDO.deleteRow(custRow);
					}
	            	Row woaccrow = new Row("WorkOrder_Account");
					woaccrow.set("WORKORDERID", woRow.get("WORKORDERID"));
					woaccrow.set("ACCOUNTID", accID);
					woaccrow.set("SUBACCOUNTID", subaccID);
	            	woDO.addRow(woaccrow);
	            	
	            }
	            
	            Row tempWosRow = woDO.getRow("WorkOrderStates");
	            Integer tempStatus = (Integer)tempWosRow.get("STATUSID");
	            if(tempStatus != null)
	            {
		            status=tempStatus.toString();
	            }
	            //Crete HOLD operation if required
	        	if(status != null)
	            {
	            	// A stop-clock status gets a hold operation added before saving.
	            	if(ServiceDeskUtil.getInstance().getStatusStopClock(new Integer(status)))
	            	{
	            		WorkOrderUtil.getInstance().requestHoldOperation(woDO, "hold", request,status);
	            	}
	            }
				
	            Row wosRowNew = woDO.getFirstRow("WorkOrderStates");
	            Long ownerID = (Long)wosRowNew.get("OWNERID");
	            // Category owner: without a group, used only when no owner is set. With a group,
	            // it replaces the owner whenever it belongs to that group. ASSIGNEDTIME is reset
	            // whenever a category exists.
	            if(wosRowNew.get("CATEGORYID") != null)
	            {
	            	Long cat_ownerID = DBUtilities.getInstance().getOwnerForCategory((Integer)wosRowNew.get("CATEGORYID")) ;
	            	if(!woDO.containsTable("WorkOrder_Queue"))
	            	{
		            	if(ownerID == null )
		            	{
		            		ownerID = cat_ownerID;//assign by category when no group is set and no owner is set
		            	}
	            	}
	            	else if(woDO.containsTable("WorkOrder_Queue"))
	            	{
	            		Row wo_queue_row = woDO.getFirstRow("WorkOrder_Queue");
	            		Long queue_id = (Long)wo_queue_row.get("QUEUEID");
            			boolean isTechInGroup = WorkOrderUtil.getInstance().checkQueueTech(queue_id,cat_ownerID);//Checking if category owner is member in the group
            			if(isTechInGroup)
            			{
            				ownerID = cat_ownerID;//assign by category when the category owner belongs to the group
            			}
	            	}
	            	wosRowNew.set("OWNERID",ownerID);
	            	wosRowNew.set("ASSIGNEDTIME",new Long(createdTime));
	            }
				// Added first so the generated WORKORDERID exists. Image URLs in the description
				// are then rewritten with that id and saved by the update.
				woDO = ResourcesUtil.getInstance().add(woDO);
	
				woID = (Long)woRow.get("WORKORDERID");
				
				//adding attachments
				AttachmentUtil.getInstance().addAttachments(attachments,attSize, "Request", (Long)request.getSession().getAttribute("userID"),(Long)woRow.get("WORKORDERID"), createdTime);
				Row descRow = woDO.getRow("WorkOrderToDescription");
				String desc=WorkOrderUtil.updateImageURLInData(request, (String)descRow.get("FULLDESCRIPTION"),woID);
				descRow.set("FULLDESCRIPTION", desc);
				woDO.updateRow(descRow);
				DataObject resultDO= ResourcesUtil.getInstance().update(woDO);
				logger.log(Level.FINE, "result do after new workorder is " + resultDO);
				
				//check for group/tech and notify the concerned
				if(ownerID != null)
				{
					WorkOrderUtil.getInstance().notifyOnRequest(woID,ownerID,"Technician");
					// Also set for category auto-assignment, so the assign notification below
					// fires.
					isSetTech = true;//Incase of auto assign tech for category it has to be updated
				}
				
				// A failed group notification is only logged; the request stays created.
				if(woDO!=null && woDO.containsTable("WorkOrder_Queue")) {
					try {
						QueueUtil.getInstance().checkAndSendQNotification(woID);
					} catch (Exception ex) {
						String msg = "Exception while trying to send notification to group members, when a new request is added to the group";
						logger.log(Level.SEVERE, msg, ex);
						try {
							ServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", msg, "");
						} catch (Exception se) {
							logger.log(Level.SEVERE, "Exception while trying to log error, that occured when trying to send notification to group members, when a new request is added to the group.", se);
						}
					}
				}
				
				request.setAttribute("operationState","success");
				// Cleared so the requester is not carried into the next form use.
				f.setReqID(null);
				f.setReqName(null);
				
				logger.log(Level.INFO, " WorkOrder added successfully "+wosRow.get("WORKORDERID"));;
				
				ServiceDeskUtil.getInstance().enterIndexDetails("WorkOrder","Request","Add", woID,departmentID);
				
				//check if the request states to be to onhold
				if(toOnholdRequest)
				{
					//calling on hold notify operation
					WorkOrderUtil.getInstance().notifyOnRequest(woID,(Long)woRow.get("REQUESTERID"),"RequestOnHold");
				}
				WorkOrderUtil.getInstance().notifyOnRequest(woID,(Long)woRow.get("REQUESTERID"),"RequesterAck");
				// acknowledgement mails to the account manager and the primary contact
				WorkOrderUtil.getInstance().notifyOnRequest(woID,(Long)woRow.get("REQUESTERID"),"AccManagerAck");
				WorkOrderUtil.getInstance().notifyOnRequest(woID,(Long)woRow.get("REQUESTERID"),"PrimaryContactAck");

				//Send Notification To CC List Users on Add new Request
				WorkOrderUtil.getInstance().notifyOnRequest(woID,(Long)woRow.get("REQUESTERID"),"CCNewReq");
				
				if(isSetTech)
				{
					WorkOrderUtil.getInstance().notifyOnRequest(woID,(Long)woRow.get("REQUESTERID"),"RequestOnAssign");
				}

				WorkOrderUtil.getInstance().notifyOnRequest(woID, null,"TechIntimation");
				WorkOrderUtil.getInstance().notifyOnBusinessRule(woID,brArray);
				
				Row historyRow = new Row("WorkOrderHistory");
				historyRow.set("WORKORDERID", woDO.getFirstRow("WorkOrder").get("WORKORDERID"));
				historyRow.set("OPERATIONOWNERID", userID);
				historyRow.set("OPERATION", "CREATE");
				historyRow.set("OPERATIONTIME", new Long(createdTime));
				// History is saved separately, after the request itself exists.
				DataObject historyDO = (ResourcesUtil.getInstance().getPersistenceRemote()).constructDataObject(); 
				historyDO.addRow(historyRow);
				WorkOrderUtil.getInstance().addBusinessRuleHistory(historyDO, brArray);
				if((Boolean)wosRow.get("ISFCR")){
					historyDO.addRow(WorkOrderUtil.getInstance().createHistory(woDO,userID,"MARKFCR",null,null,new Long(createdTime)).getRow("WorkOrderHistory"));
				}
				ResourcesUtil.getInstance().getPersistenceRemote().add(historyDO);
				
					Boolean reqClosed		= null;
					Boolean reqResolved		= false;
					String protocol = request.getScheme();
					boolean isAlreadyClosed = false;
					if (resolution != null && !resolution.trim().equals("")) {
						WorkOrderUtil.getInstance().enterResolution(woID,resolution,request);
					}
					// Completion asked for on the form. checkClosability fills notFilled with
					// missing field names.
					if(toCloseRequest || isRequestResolved || isCompletedRequest)
					{
						ArrayList notFilled = new ArrayList();
						Boolean canClose =WorkOrderUtil.getInstance().checkClosability(woID.toString(),notFilled);
						if (canClose)
						{
							// Set whenever closable, even if the close call fails, so the
							// business-rule completion below is skipped.
							isAlreadyClosed = true;
							Boolean markFcr = f.getIsFcr();
							if(toCloseRequest)
							{
								 Hashtable closeParams = new Hashtable();
								 closeParams.put("ISFCR", markFcr);
								 reqClosed = WorkOrderUtil.getInstance().closeRequest(woID.toString(),userID,protocol,closeParams,true);
								if (reqClosed)
								{
									ServiceDeskUtil.addSuccessMessageToSession(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.closesuccessmsg"));
								}
								else
								{
									ServiceDeskUtil.addFailureMessageToSession(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.closefailuremsg"),false);
								}
							}
							else if(isRequestResolved)
							{
								try
								{
									reqResolved = WorkOrderUtil.getInstance().resolveRequest(woID.toString(),userID,protocol);
									ServiceDeskUtil.addSuccessMessageToSession(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.viewrequest.resolved.success"));
								}
								catch (Exception re)
								{
									ServiceDeskUtil.addFailureMessageToSession(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.viewrequest.resolved.failure"),false);
								}
							}
							else if(isCompletedRequest)
							{
								try
								{
									WorkOrderUtil.getInstance().setRequestToCompletedStatus(woID.toString(),userID,new Integer(completedStatus),null,markFcr);
								}
								catch (Exception re)
								{
									ServiceDeskUtil.addFailureMessageToSession(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.viewrequest.completed.failure"),false);
								}
							}
						}
						else
						{
							String message = null;
							if (!SDAuthorizationUtil.getInstance().isUserPermitted(request, "CanCloseRequest"))
							{
								message = ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.request.close.permissiondenaid");
							}
							else if(toCloseRequest)
							{
								message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.close.failuremsg");
							}
							else if(isRequestResolved)
							{
								message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.viewrequest.resolved.failure.message");
							}
							else if(isCompletedRequest)
							{
								message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.viewrequest.completed.failure.message"); 
							}
							// Missing fields are appended to the message. Example: ["technician",
							// "site"] appends the support-rep label, then ", site".
							Object t[] = notFilled.toArray();
							for(int j=0;j<t.length;j++)
							{
								String closingRulesField = t[j].toString();
								if("technician".equals(closingRulesField))
								{
									message = message + ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.reqTemplate.supportrep");
								}
								else
								{
									message = message + closingRulesField;
								}
								if(j < (t.length - 1))
								{
									message = message + ", ";
								}
							}
							logger.log(Level.FINE, "message is : "+message);
							ServiceDeskUtil.addFailureMessageToSession(request,message,false);
							reqClosed = false;
						}
					}
					// A completion decided by business rules runs only when the form's own
					// completion did not. The Closed or Resolved id uses close/resolve; any other
					// id uses the completed-status call.
					if(!isAlreadyClosed){
							if(isBizStatusClosed)
							{
								Integer statClosed = ServiceDeskUtil.getInstance().getStatusID("Closed",departmentID);
			 					if(statClosed.equals(bizRuleStatusId))
			 					{
			 						WorkOrderUtil.getInstance().closeRequest(woID.toString(),userID,protocol);
			 					} else {
			 						WorkOrderUtil.getInstance().setRequestToCompletedStatus(woID.toString(),userID,bizRuleStatusId);
			 					}
							}
							else if (isBizStatusResolved)
							{
			 					Integer statResolved = ServiceDeskUtil.getInstance().getStatusID("Resolved",departmentID);
			 					if(statResolved.equals(bizRuleStatusId)) {
			 						WorkOrderUtil.getInstance().resolveRequest(woID.toString(),userID,protocol);
			 					} else {
			 						WorkOrderUtil.getInstance().setRequestToCompletedStatus(woID.toString(),userID,bizRuleStatusId);
			 					}
							}
							else if(isCompletedRequest){
								WorkOrderUtil.getInstance().setRequestToCompletedStatus(woID.toString(),userID,bizRuleStatusId);
							}
					}
					// Clears whichever form trigger was used, so a resubmit is not seen as another
					// add.
					if(isAddForm){f.setAddWO(null);}else{f.setQuickReq(null);}
					request.setAttribute("ADDOPERATION", "success");

			}
			else
			{
				logger.log(Level.SEVERE, " Department was not set for the user hence request was not created");
				ServiceDeskUtil.addFailureMessageToSession(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.request.add.failure.department.empty"),false);
			}

			// The integration gets a clone whose status is reset to the submitted one. It sees the
			// form's status, not one changed by rules or closing. The saved DataObject is not
			// touched.
			DataObject cloneWoDo = (DataObject)woDO.clone();
						Row woStatesRow = cloneWoDo.getRow("WorkOrderStates");
						if(firstStatus!=null)
						{
							woStatesRow.set("STATUSID",new Integer(firstStatus));
						}
						cloneWoDo.updateRow(woStatesRow);
      boolean isAutoIntegrated = WorkOrderUtil.getInstance().autoInvocation(cloneWoDo,"REQ_CREATE",woID,null,userID,departmentID);
      logger.log(Level.INFO, "isAutoIntegrated For Add Request:::::::" + isAutoIntegrated);
		}
		catch(Exception e)
		{
			// Any failure, including one after the record was added, is reported as "failed".
			request.setAttribute("operationState","failed");
			logger.log(Level.SEVERE, " Exception while trying to add WorkOrder{0}",e);	
		}
		// Always cleared, whether or not the add succeeded.
		f.setTitle(null);
		f.setDescription(null);
		request.setAttribute("operationName","addRequest");
		return woID;
	}

}
