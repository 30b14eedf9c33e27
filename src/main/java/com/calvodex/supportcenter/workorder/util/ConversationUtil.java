/*
 * executeConversationMigration reads the request's WorkOrder_Threaded rows and, for each
 * referenced request not yet migrated, builds a conversation under the request from the old
 * request's title, requester, full description and creation time. After the conversation is
 * stored, a ConversationMergeInfo row links the old id to the new conversation id. That record is
 * what the skip check looks up, so running the method again for the same request adds nothing for
 * requests already moved.
 */
package com.calvodex.supportcenter.workorder.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Moves a request's threaded follow-up requests (WorkOrder_Threaded rows whose THD_WOID is another
 * request) into conversations of the request, once each: ConversationMergeInfo records the old
 * request id and its conversation.
 */
public class ConversationUtil {

	private static final ConversationUtil INSTANCE = new ConversationUtil();

	public static ConversationUtil getInstance() {
		return INSTANCE;
	}

	public void executeConversationMigration(Long workOrderID) throws Exception {
		DataAccessUtil dataAccess = DataAccessUtil.getInstance();
		DataObject threadDO = dataAccess.get("WorkOrder_Threaded", new Criteria(Column.getColumn("WorkOrder_Threaded", "WORKORDERID"), workOrderID, QueryConstants.EQUAL));
		Iterator it = threadDO.getRows("WorkOrder_Threaded");
		while (it.hasNext()) {
			Long oldWoID = (Long) ((Row) it.next()).get("THD_WOID");
			// Skips a row with no threaded id, one pointing back at the request itself, and any
			// old request that already has a merge record.
			if (oldWoID == null || oldWoID.equals(workOrderID)
					|| DBUtilities.getInstance().getResultObject("ConversationMergeInfo", new Criteria(Column.getColumn("ConversationMergeInfo", "OLDWOID"), oldWoID, QueryConstants.EQUAL), "OLDWOID") != null) {
				continue;
			}
			DataObject oldDO = dataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), oldWoID, QueryConstants.EQUAL));
			// A threaded id whose WorkOrder row is gone is skipped without a merge record, so
			// later runs check it again.
			if (!oldDO.containsTable("WorkOrder")) {
				continue;
			}
			Row oldRow = oldDO.getFirstRow("WorkOrder");
			HashMap details = new HashMap();
			details.put("PARENTWOID", workOrderID);
			details.put("TITLE", oldRow.get("TITLE"));
			details.put("REQUESTERID", oldRow.get("REQUESTERID"));
			details.put("DESCRIPTION", DBUtilities.getInstance().getResultObject("WorkOrderToDescription",
					new Criteria(Column.getColumn("WorkOrderToDescription", "WORKORDERID"), oldWoID, QueryConstants.EQUAL), "FULLDESCRIPTION"));
			DataObject conversationDO = WorkOrderUtil.getInstance().addConversation(details);
			// The old request's creation time overrides whatever CREATEDTIME the built
			// conversation row holds; a null time leaves that row's value as it is.
			if (oldRow.get("CREATEDTIME") != null) {
				conversationDO.getRow("Conversation").set("CREATEDTIME", oldRow.get("CREATEDTIME"));
			}
			// The returned DataObject is kept because the merge row below reads CONVERSATIONID
			// from it.
			conversationDO = dataAccess.add(conversationDO);
			DataObject mergeDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
			// Each migrated request gets its own merge record, written in a separate add after its
			// conversation.
			Row merge = new Row("ConversationMergeInfo");
			merge.set("OLDWOID", oldWoID);
			merge.set("CONVERSATIONID", conversationDO.getRow("Conversation").get("CONVERSATIONID"));
			mergeDO.addRow(merge);
			dataAccess.add(mergeDO);
		}
	}
}
