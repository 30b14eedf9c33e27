package com.adventnet.servicedesk.api;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class APIUtil {

	public static Logger logger = Logger.getLogger(APIUtil.class.getName());

	/**
	 * Creates a request from the woAddHash values and returns the new WORKORDERID. It returns null
	 * without creating anything when the creator may not set a completed status. A non-null
	 * request is used for the permission check and the session messages.
	 */
	public static Long addRequest(HashMap woAddHash, HttpServletRequest request) throws Exception {

		Long contactID = (Long) woAddHash.get("contactID");
		Long createdByID = (Long) woAddHash.get("userID");
		Long departmentID = (Long) woAddHash.get("departmentID");
		String subject = (String) woAddHash.get("subject");
		String desc = (String) woAddHash.get("description");
		// The rest of the method reads desc, so a missing description becomes an empty string
		// here.
		desc = desc == null ? "" : desc;

		Integer productID = (Integer) woAddHash.get("productID");
		Integer statusID = (Integer) woAddHash.get("statusID");

		Integer priorityID = (Integer) woAddHash.get("priorityID");
		Integer levelID = (Integer) woAddHash.get("levelID");
		Integer categoryID = (Integer) woAddHash.get("categoryID");
		Integer subCategoryID = (Integer) woAddHash.get("subCategoryID");
		Integer itemID = (Integer) woAddHash.get("itemID");
		Long queueID = (Long) woAddHash.get("queueID");
		Long ownerID = (Long) woAddHash.get("ownerID");
		Integer modeID = (Integer) woAddHash.get("modeID");
		// markFcr stays false unless the key is present. A present key holding null yields null.
		Boolean markFcr = false;
		if (woAddHash.containsKey("markFcr")) {
			markFcr = (Boolean) woAddHash.get("markFcr");
		}

		// With no statusID given, the department's "Open" status is used.
		statusID = statusID != null ? statusID : ServiceDeskUtil.getInstance().getStatusID("Open", departmentID);

		try {
			ArrayList completedWoStatusIds = WorkOrderUtil.getInstance().getCompleteWoStatusID(departmentID);

			// With a request, the permission comes from the session user. Without one, it comes
			// from the roles of the creating user in the department.
			if (request != null) {
				if (!SDAuthorizationUtil.getInstance().isUserPermitted(request, "CanCloseRequest")
						&& completedWoStatusIds.contains(statusID)) {
					String message = ResourcesUtil.getInstance().getResourceBundle(request)
							.getString("scp.request.close.permissiondenaid");
					logger.log(Level.FINE, "message is : " + message);
					ServiceDeskUtil.addFailureMessageToSession(request, message, false);
					return null;
				}
			} else {

				Vector roleVector = ServiceDeskUtil.getInstance().getUserRolesAndSubRoles(createdByID, departmentID);

				if (!roleVector.contains("CanCloseRequest") && completedWoStatusIds.contains(statusID)) {
					return null;
				}
			}
		} catch (Exception e) {
			// If the permission lookup itself fails, creation continues only for a pending status.
			// Otherwise null is returned.
			e.printStackTrace();
			if (!ServiceDeskUtil.getInstance().getIsPending(statusID)) {
				return null;
			}
		}
		Long coID = (Long) woAddHash.get("conversationID");
		// createdDate wins over createdTime, then the current time. lastUpdated falls back to the
		// created time.
		Long crTimeLong = (Long) woAddHash.get("createdDate");
		if (crTimeLong == null) {
			crTimeLong = (Long) woAddHash.get("createdTime");
		}
		crTimeLong = crTimeLong != null ? crTimeLong : new Long(System.currentTimeMillis());
		Long lastUpdatedTimeLong = (Long) woAddHash.get("lastUpdatedDate");
		lastUpdatedTimeLong = lastUpdatedTimeLong != null ? lastUpdatedTimeLong : crTimeLong;

		Long completedDate = (Long) woAddHash.get("completedDate");
		Long resolvedDate = (Long) woAddHash.get("resolvedDate");

		// When both are given, the group is kept only if the owner is one of its technicians. A
		// null group list also drops it.
		if (ownerID != null && queueID != null) {
			ArrayList groupTech = WorkOrderUtil.getInstance().getGroupListForTechnician(ownerID);

			if (groupTech == null || (groupTech != null && !groupTech.contains(queueID))) {
				queueID = null;
			}
		} else if (ownerID != null) {
			queueID = null;
		} else if (queueID != null) {
			ownerID = null;
		}

		/* Create a data object for the details of the new request. This is constructed using following tables.... */
		DataObject dataObj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
		Row woRow = new Row("WorkOrder"); //Main table
		Row woDesc = new Row("WorkOrderToDescription"); //description table
		woRow.set("REQUESTERID", contactID); //attributes depending on the table
		woRow.set("CREATEDBYID", createdByID);
		woRow.set("CREATEDTIME", crTimeLong);
		woRow.set("LASTUPDATED", lastUpdatedTimeLong);
		woRow.set("TITLE", subject);
		desc = StringUtil.getInstance().getCleanHTML(desc);
		woDesc.set("FULLDESCRIPTION", desc);
		String woDescription = desc;
		// The WorkOrder row keeps a tag-free copy trimmed to 245 characters. The full cleaned HTML
		// goes to WorkOrderToDescription.
		woDescription = StringUtil.getInstance().getUnHTMLTrimmedString(woDescription, 245);
		woRow.set("DESCRIPTION", woDescription);
		woDesc.set("WORKORDERID", woRow.get("WORKORDERID"));
		dataObj.addRow(woDesc);
		woRow.set("MODEID", modeID);
		woRow.set("DEPARTMENTID", departmentID);

		Boolean isfalse = false;
		Row woStatesRow = new Row("WorkOrderStates");
		//workorderstates shares the workorderid of the workorder row.
		woStatesRow.set("WORKORDERID", woRow.get("WORKORDERID"));
		woStatesRow.set("PRIORITYID", priorityID);
		woStatesRow.set("LEVELID", levelID);
		woStatesRow.set("ISOVERDUE", isfalse);
		woStatesRow.set("ISESCALATED", isfalse);
		if (ownerID != null) {
			woStatesRow.set("OWNERID", ownerID);
			woStatesRow.set("ASSIGNEDTIME", crTimeLong);
		}
		// Subcategory is stored only under a category, and item only under a subcategory.
		if (categoryID != null) {
			woStatesRow.set("CATEGORYID", categoryID);
			if (subCategoryID != null) {
				woStatesRow.set("SUBCATEGORYID", subCategoryID);
				if (itemID != null) {
					woStatesRow.set("ITEMID", itemID);
				}
			}
		}
		//checking the status is of closed type or not
		boolean isPending = ServiceDeskUtil.getInstance().getIsPending(statusID);
		boolean isCompletedRequest = !isPending;
		boolean toOnholdRequest = false;
		boolean toCloseRequest = false;
		boolean isRequestResolved = false;
		// Only a pending status is written now. For a completed status STATUSID stays unset, and
		// the close, resolve or complete steps near the end set it.
		if (isPending) {
			toOnholdRequest = ServiceDeskUtil.getInstance().getStatusStopClock(statusID);
			woStatesRow.set("STATUSID", statusID);
		} else if (isCompletedRequest) {
			// Closed and Resolved are matched against this department's status IDs. Any other
			// non-pending status is handled only as completed.
			if (statusID.equals(ServiceDeskUtil.getInstance().getStatusID("Closed", departmentID))) {
				toCloseRequest = true;
			} else if (statusID.equals(ServiceDeskUtil.getInstance().getStatusID("Resolved", departmentID))) {
				isRequestResolved = true;
			}
		}

		Vector udfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("WorkOrder_Fields", departmentID);
		if (udfVector.size() > 0) { //add the values of the user defined fields of the request.
			dataObj = insertUDFProps(dataObj, woAddHash, woRow.get("WORKORDERID"), udfVector, "WorkOrder_Fields", true);
		}

		Row woProdRow = new Row("WorkOrder_Product");
		/* workorder product table involves product details*/
		if (productID != null) {
			woProdRow.set("WORKORDERID", woRow.get("WORKORDERID"));
			woProdRow.set("PRODUCT_ID", productID);
		}
		Row woQRow = new Row("WorkOrder_Queue");
		/* workorder queue table involves group details*/
		if (queueID != null) {
			woQRow.set("WORKORDERID", woRow.get("WORKORDERID"));
			woQRow.set("QUEUEID", queueID);
			woQRow.set("CREATEDTIME", crTimeLong);
		}
		dataObj.addRow(woStatesRow);
		if (productID != null) {
			dataObj.addRow(woProdRow);
		}
		if (queueID != null) {
			dataObj.addRow(woQRow);
		}
		dataObj.addRow(woRow);
		Long accID = (Long) woAddHash.get("accountID");
		Long subaccID = (Long) woAddHash.get("subAccountID");

		if (accID == null) {
			logger.log(Level.INFO, "Checking if any Account is assosiated to this workorder and updating WorkOrder_Account");
			HashMap accHash = ServiceDeskUtil.getInstance().getAccNSubAccForContact(contactID);
			accID = (Long) accHash.get("accountID");
			subaccID = (Long) accHash.get("subAccountID");
		}
		logger.log(Level.INFO, "accID" , accID);
		Row accrow = null;
		Row custRow = null;
		// The active check runs even when accID is null. Its result also decides whether accrow
		// and custRow are removed later.
		boolean isAccActive = ServiceDeskUtil.getInstance().checkAccountActive(accID);
		if (accID != null && isAccActive) {
			logger.log(Level.INFO, "IF AccountID not null");
			/* workorder account table involves account and subaccount details*/
			accrow = new Row("WorkOrder_Account");
			accrow.set("WORKORDERID", woRow.get("WORKORDERID"));
			accrow.set("ACCOUNTID", accID);
			// An inactive subaccount is stored as null in this temporary account row.
			if (!ServiceDeskUtil.getInstance().checkAccountActive(subaccID)) {
				accrow.set("SUBACCOUNTID", null);
			} else {
				accrow.set("SUBACCOUNTID", subaccID);
			}
			dataObj.addRow(accrow);
			// The Customer row sits beside the account row while contract and SLA rules run. Both
			// rows are removed before saving.
			custRow = new Row("Customer");
			custRow.set("CUSTOMER_ID", accID);
			dataObj.addRow(custRow);
		}
		if (coID != null) {
			// Recipients and attachments of the source conversation are copied onto the new
			// request.
			SelectQuery co_sql = new SelectQueryImpl(new Table("Conversation"));
			Join coREjoin = new Join("Conversation", "Conversation_Recipients", new String[]{"CONVERSATIONID"},
					new String[]{"CONVERSATIONID"}, 1);
			Join coATTjoin = new Join("Conversation", "ConversationAttachment", new String[]{"CONVERSATIONID"},
					new String[]{"CONVERSATIONID"}, 1);
			Criteria conCrit = new Criteria(new Column("Conversation", "CONVERSATIONID"), coID, 0);
			co_sql.setCriteria(conCrit);
			co_sql.addJoin(coREjoin);
			co_sql.addJoin(coATTjoin);
			co_sql.addSelectColumn(new Column("Conversation", "*"));
			co_sql.addSelectColumn(new Column("Conversation_Recipients", "*"));
			co_sql.addSelectColumn(new Column("ConversationAttachment", "*"));
			DataObject dataO = ResourcesUtil.getInstance().getPersistenceRemote().get(co_sql);
			if (dataO != null) {
				Iterator it = dataO.getRows("Conversation_Recipients");
				while (it.hasNext()) {
					Row row = (Row) it.next();
					String recName = (String) row.get("RECIPIENT_NAME");
					String recEmail = (String) row.get("RECIPIENT_EMAIL");
					String emailType = (String) row.get("TO_CC_BCC");

					Row woRecRow = new Row("WorkOrder_Recipients");
					woRecRow.set("WORKORDERID", woRow.get("WORKORDERID"));
					woRecRow.set("RECIPIENT_NAME", recName);
					woRecRow.set("RECIPIENT_EMAIL", recEmail);
					woRecRow.set("TO_CC_BCC", emailType);
					dataObj.addRow(woRecRow);
				}
				Iterator it1 = dataO.getRows("ConversationAttachment");
				while (it1.hasNext()) {
					Row row = (Row) it1.next();
					Long attID = (Long) row.get("ATTACHMENTID");
					Row woATTRow = new Row("WorkOrderAttachment");
					woATTRow.set("ATTACHMENTID", attID);
					woATTRow.set("WORKORDERID", woRow.get("WORKORDERID"));
					dataObj.addRow(woATTRow);
					// HASATTACHMENTS is set again for each attachment, so one attachment is enough
					// to flag the request.
					woRow.set("HASATTACHMENTS", true);
					dataObj.updateRow(woRow);
				}
			}
		}
		// This status, taken after template defaults but before business rules, is what gets
		// saved.
		dataObj = WorkOrderUtil.getInstance().applyRequestDefaultValues(dataObj, departmentID);
		Row wosTmpRow = dataObj.getRow("WorkOrderStates");
		Integer tempStatusId = (Integer) wosTmpRow.get("STATUSID");

		String resolution = (String) woAddHash.get("resolution");
		if (resolution == null || "".equals(resolution)) {
			resolution = WorkOrderUtil.getInstance().getRequestTemplateValues(departmentID, "resolution");
		}

		// The resolution is added as a row so business rules can read or change it. It is taken
		// back out before saving and stored later through enterResolution.
		Row dummyResolutionRow = new Row("RequestResolution");
		dummyResolutionRow.set("REQUESTID", woRow.get("WORKORDERID"));
		dummyResolutionRow.set("RESOLUTION", resolution);
		dataObj.addRow(dummyResolutionRow);
		ArrayList brArray = WorkOrderUtil.getInstance().applyBusinessRule(dataObj, departmentID);

		if (dataObj.containsTable("RequestResolution")) {
			Row resolutionRow = dataObj.getRow("RequestResolution");
			resolution = (String) resolutionRow.get("RESOLUTION");
			dataObj.deleteRow(resolutionRow);
		}

		Row wosBRuleTmpRow = dataObj.getRow("WorkOrderStates");
		Integer bizRuleStatusId = (Integer) wosBRuleTmpRow.get("STATUSID");

		//resetting statusid to the status id before business rule application

		woStatesRow.set("STATUSID", tempStatusId);
		dataObj.updateRow(woStatesRow);
		logger.log(Level.INFO, "Checking if any contract is assosiated to this workorder and updating WorkOrder_Contract");
		// The contract check uses the subaccount's active state when a subaccount is set, and the
		// account's otherwise.
		boolean isReqAccActive;
		if (subaccID != null) {
			isReqAccActive = ServiceDeskUtil.getInstance().checkAccountActive(subaccID);
		} else {
			isReqAccActive = ServiceDeskUtil.getInstance().checkAccountActive(accID);
		}
		if (accID != null && isReqAccActive) {
			dataObj = WorkOrderUtil.getInstance().applyContract(dataObj, departmentID, accID);
		}

		dataObj = WorkOrderUtil.getInstance().getSLAID(dataObj, departmentID);
		// The temporary account rows are replaced by one WorkOrder_Account row. This happens
		// whenever accID is set, whether or not the account is active, and it keeps subaccID as
		// given.
		if (accID != null) {
			if (isAccActive) {
				dataObj.deleteRow(accrow);
				dataObj.deleteRow(custRow);
			}

			Row woaccrow = new Row("WorkOrder_Account");
			woaccrow.set("WORKORDERID", woRow.get("WORKORDERID"));
			woaccrow.set("ACCOUNTID", accID);
			woaccrow.set("SUBACCOUNTID", subaccID);
			dataObj.addRow(woaccrow);
		}

		// A pending status that stops the clock puts the request on hold before saving.
		if (toOnholdRequest) {
			WorkOrderUtil.getInstance().requestHoldOperation(dataObj, "hold", request, statusID.toString());
		}
		Row wosRowNew = dataObj.getFirstRow("WorkOrderStates");
		ownerID = (Long) wosRowNew.get("OWNERID");
		// With a category, its owner is used if no owner is set and there is no group. With a
		// group, the category owner replaces the current owner only if that owner belongs to the
		// group.
		if (wosRowNew.get("CATEGORYID") != null) {
			Long cat_ownerID = DBUtilities.getInstance().getOwnerForCategory((Integer) wosRowNew.get("CATEGORYID"));
			if (!dataObj.containsTable("WorkOrder_Queue")) {
				if (ownerID == null) {
					ownerID = cat_ownerID;
				}
			} else if (dataObj.containsTable("WorkOrder_Queue")) {
				Row wo_queue_row = dataObj.getFirstRow("WorkOrder_Queue");
				Long queue_id = (Long) wo_queue_row.get("QUEUEID");
				boolean isTechInGroup = WorkOrderUtil.getInstance().checkQueueTech(queue_id, cat_ownerID);
				if (isTechInGroup) {
					ownerID = cat_ownerID;
				}
			}
			wosRowNew.set("OWNERID", ownerID);
			wosRowNew.set("ASSIGNEDTIME", crTimeLong);
		}
		// History and thread rows are stored in a second add, after this one has fixed the
		// WORKORDERID.
		DataObject addedDObj = ResourcesUtil.getInstance().add(dataObj);
		Long notifyWoId = (Long) woRow.get("WORKORDERID");
		Row woThRow = new Row("WorkOrder_Threaded");
		// A new request is threaded to itself.
		woThRow.set("WORKORDERID", dataObj.getFirstRow("WorkOrder").get("WORKORDERID"));
		woThRow.set("THD_WOID", dataObj.getFirstRow("WorkOrder").get("WORKORDERID"));

		Row historyRow = new Row("WorkOrderHistory");
		historyRow.set("WORKORDERID", dataObj.getFirstRow("WorkOrder").get("WORKORDERID"));
		historyRow.set("OPERATIONOWNERID", createdByID);
		historyRow.set("OPERATION", "CREATE");
		historyRow.set("OPERATIONTIME", crTimeLong);
		DataObject historyDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
		historyDO.addRow(historyRow);
		historyDO.addRow(woThRow);

		WorkOrderUtil.getInstance().addBusinessRuleHistory(historyDO, brArray);
		ResourcesUtil.getInstance().add(historyDO);

		Long requestID = (Long) dataObj.getFirstRow("WorkOrder").get("WORKORDERID");
		ServiceDeskUtil.getInstance().enterIndexDetails("WorkOrder", "Request", "Add", requestID, departmentID);
		// Notifications go out only when the "notify" key is absent. Any string value turns them
		// all off.
		boolean notify = (String) woAddHash.get("notify") == null;
		//////////////////Notifications...////////////////////
		if (notify) {
			WorkOrderUtil.getInstance().notifyOnRequest(requestID, contactID, "RequesterAck");
			WorkOrderUtil.getInstance().notifyOnRequest(requestID, contactID, "AccManagerAck");
			WorkOrderUtil.getInstance().notifyOnRequest(requestID, contactID, "PrimaryContactAck");
			//for technician-intimation....
			WorkOrderUtil.getInstance().notifyOnRequest(requestID, null, "TechIntimation");
			WorkOrderUtil.getInstance().notifyOnBusinessRule(requestID, brArray);
			if (toOnholdRequest) {
				WorkOrderUtil.getInstance().notifyOnRequest(requestID, contactID, "RequestOnHold");
			}
			if (ownerID != null) {
				WorkOrderUtil.getInstance().notifyOnRequest(requestID, ownerID, "Technician");
				WorkOrderUtil.getInstance().notifyOnRequest(requestID, (Long) woRow.get("REQUESTERID"), "RequestOnAssign");
			}

			if (dataObj != null && dataObj.containsTable("WorkOrder_Queue")) {
				try {
					QueueUtil.getInstance().checkAndSendQNotification(requestID);
				} catch (Exception ex) {
					String msg = "Exception while trying to send notification to group members, when a new request is added to the group";
					logger.log(Level.SEVERE, msg, ex);
					try {
						ServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", msg, "");
					} catch (Exception se) {
						logger.log(Level.SEVERE,
								"Exception while trying to log error, that occured when trying to send notification to group members, when a new request is added to the group.",
								se);
					}
				}

			}
		}

		if (resolution != null && !resolution.trim().equals("")) {
			// Resolved with resolvedDate gives resolvedDate. A pending status or a missing
			// completedDate gives the created time. Otherwise completedDate is used. Example:
			// Closed with completedDate 5000 uses 5000, and Closed with no completedDate uses
			// crTimeLong.
			Long time = isRequestResolved && resolvedDate != null ? resolvedDate
					: !toCloseRequest && !isCompletedRequest || completedDate == null ? crTimeLong : completedDate;
			WorkOrderUtil.getInstance().enterResolution(requestID, resolution, createdByID, time);
		}
		boolean isClosedAlready = false;
		// isCompletedRequest is true for every non-pending status, so this block runs for all of
		// them.
		if (toCloseRequest || isRequestResolved || isCompletedRequest) {
			Boolean reqClosed = null;
			Boolean reqResolved = null;
			ArrayList notFilled = new ArrayList();
			// checkClosability fills notFilled with the closing-rule fields that still lack
			// values.
			Boolean canClose = WorkOrderUtil.getInstance().checkClosability(requestID.toString(), notFilled);
			if (canClose) {
				isClosedAlready = true;
				String protocol = request.getScheme();
				if (toCloseRequest) {
					try {
						Hashtable closeParams = new Hashtable();
						closeParams.put("closedDate", completedDate);
						closeParams.put("resolvedDate", resolvedDate);
						closeParams.put("ISFCR", markFcr);
						reqClosed = WorkOrderUtil.getInstance().closeRequest(requestID.toString(), createdByID, protocol, closeParams, notify);

						if (reqClosed) {
							ServiceDeskUtil.addSuccessMessageToSession(request, ResourcesUtil.getInstance()
									.getResourceBundle(request).getString("sdp.requests.viewrequest.closesuccessmsg"));
						} else {
							ServiceDeskUtil.addFailureMessageToSession(request, ResourcesUtil.getInstance()
									.getResourceBundle(request).getString("sdp.requests.viewrequest.closefailuremsg"), false);
						}
					} catch (NullPointerException e) {

						e.printStackTrace();
					}
				} else if (isRequestResolved) {
					try {
						reqResolved = WorkOrderUtil.getInstance().resolveRequest(requestID.toString(), createdByID, protocol, resolvedDate);
						ServiceDeskUtil.addSuccessMessageToSession(request, ResourcesUtil.getInstance()
								.getResourceBundle(request).getString("sdp.request.viewrequest.resolved.success"));
					} catch (Exception e) {
						ServiceDeskUtil.addFailureMessageToSession(request, ResourcesUtil.getInstance()
								.getResourceBundle(request).getString("sdp.request.viewrequest.resolved.failure"), false);
					}
				} else if (isCompletedRequest) {
					try {
						WorkOrderUtil.getInstance().setRequestToCompletedStatus(requestID.toString(), createdByID, statusID, completedDate,
								markFcr);
					} catch (Exception re) {
						ServiceDeskUtil.addFailureMessageToSession(request, ResourcesUtil.getInstance()
								.getResourceBundle(request).getString("sdp.request.viewrequest.completed.failure"), false);
					}
				}
			}
			else {
				String message = null;
				if (toCloseRequest) {
					message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.close.failuremsg");
				} else if (isRequestResolved) {
					message = ResourcesUtil.getInstance().getResourceBundle(request)
							.getString("sdp.request.viewrequest.resolved.failure.message");
				} else if (isCompletedRequest) {
					message = ResourcesUtil.getInstance().getResourceBundle(request)
							.getString("sdp.request.viewrequest.completed.failure.message");
				}
				// The missing fields are appended with ", " between them. "technician" is shown
				// with the localized label. Example: [technician, priority] becomes message +
				// label + ", priority".
				Object[] t = notFilled.toArray();
				for (int j = 0; j < t.length; j++) {
					String closingRulesField = t[j].toString();
					if ("technician".equals(closingRulesField)) {
						message = message + ResourcesUtil.getInstance().getResourceBundle(request)
								.getString("sdp.admin.reqTemplate.supportrep");
					} else {
						message = message + closingRulesField;
					}
					if (j < t.length - 1) {
						message = message + ", ";
					}
				}
				logger.log(Level.FINE, "message is : " + message);
				ServiceDeskUtil.addFailureMessageToSession(request, message, false);
				reqClosed = false;
			}
		}
		// The business-rule status is applied only if no close, resolve or complete step succeeded
		// past the closability check.
		if (!isClosedAlready) {
			WorkOrderUtil.getInstance().updateStatusOnBusinessRule(addedDObj, bizRuleStatusId);
		}
		// Automatic integrations receive a clone, so the saved data object is left as it is.
		DataObject cloneWoDo = (DataObject) addedDObj.clone();

		boolean isAutoIntegrated = WorkOrderUtil.getInstance().autoInvocation(cloneWoDo, "REQ_CREATE", requestID, null, createdByID,
				departmentID);
		logger.log(Level.INFO, "isAutoIntegrated For Add Request:::::::" + isAutoIntegrated);
		return requestID;
	}

}
