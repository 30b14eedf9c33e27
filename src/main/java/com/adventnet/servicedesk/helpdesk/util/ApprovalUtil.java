/*
 * Runs an email approval workflow for work orders. submitForApproval creates one pending
 * ApprovalStage, then gives each comma-separated recipient an ApprovalDetails row with its own
 * random key and mails them a link carrying that key. updateApprovalDetails later finds a details
 * row by that key or by APPROVALID and records the decision, keeping earlier decisions in
 * ApprovalHistory. It then recomputes the stage status, copies it to the work order's approval
 * status, and mails the stage creator through sendNotification. getApprStatusName turns a status
 * id into its name through a cached lookup table.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.supportcenter.apiv2.util.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class ApprovalUtil {

	/**
	 * Holds the one shared instance; getInstance creates it on first call and returns the same
	 * object afterwards.
	 */
	private static ApprovalUtil apprUtil = null;

	/**
	 * A single generator shared by every call to generateApprovalKey.
	 */
	private static final SecureRandom KEY_RANDOM = new SecureRandom();

	/**
	 * Returns 32 lowercase hex characters built from 16 random bytes; updateApprovalDetails
	 * matches this key exactly against APPROVAL_KEY.
	 */
	private static String generateApprovalKey() {
		byte[] bytes = new byte[16];
		KEY_RANDOM.nextBytes(bytes);
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (int j = 0; j < bytes.length; j++) {
			// The & 0xff turns a signed byte into 0..255, so byte -1 gives "ff" rather than a
			// sign-extended value, and %02x pads to two digits, so 10 gives "0a".
			sb.append(String.format("%02x", bytes[j] & 0xff));
		}
		return sb.toString();
	}

	private ApprovalUtil() throws Exception {
	}

	public static ApprovalUtil getInstance() throws Exception {
		if (apprUtil == null) {
			apprUtil = new ApprovalUtil();
		}
		return apprUtil;
	}

	/**
	 * Submits for the approval of the request specified
	 */
	public void submitForApproval(HttpServletRequest request, String module)
			throws Exception {
		// The bundle supplies the localized text for the work order history entry written below.
		SDResourceBundle bnd = new SDResourceBundle(request);
		String toAddress = request.getParameter("TO");
		String subject = request.getParameter("SUBJECT");
		String description = request.getParameter("DESCRIPTION");

		String itemId = request.getParameter("ITEMID");
		// ITEMID must parse as a Long for every module, or a NumberFormatException is thrown
		// before anything is sent or stored.
		Long departmentID = ServiceDeskUtil.getInstance().getDepartmentForWO(
				new Long(itemId));
		String list[] = toAddress.split(",");

		WritableDataObject dataObject = new WritableDataObject();
		Long userID = (Long) request.getSession().getAttribute("userID");
		Long sysTime = new Long(System.currentTimeMillis());

		// The new stage starts as pending (status 1). Its APPROVAL_STAGEID is read from this
		// unsaved row and ties the mapping and details rows to the stage inside the same data
		// object.
		Row stageRow = new Row("ApprovalStage");
		stageRow.set("USERID", userID);
		stageRow.set("SENT_DATE", sysTime);
		stageRow.set("STATUSID", new Integer(1));
		dataObject.addRow(stageRow);

		StringBuilder link = new StringBuilder(ServiceDeskUtil.getInstance().getScheme()).append("://").append(ServiceDeskUtil.getInstance().getSDWebUrl());

		if ("Request".equals(module)) {
			String woID = request.getParameter("ITEMID");
			Row mappingRow = new Row("ApprovalStageMapping");
			mappingRow.set("WORKORDERID", new Long(woID));
			mappingRow.set("APPROVAL_STAGEID", stageRow.get("APPROVAL_STAGEID"));
			dataObject.addRow(mappingRow);
			link.append("/approval/Approve.jsp?ITEMID=").append(woID).append("&MODULE=").append(module);
		}

		String messageId = null;
		String dbDesc = null;

		// Each recipient gets a separate details row, key and email, so every approver acts
		// through a link of their own.
		for (int i = 0; i < list.length; i++) {
			String key = generateApprovalKey();

			Row approval = new Row("ApprovalDetails");

			approval.set("APPROVAL_STAGEID", stageRow.get("APPROVAL_STAGEID"));
			approval.set("EMAIL", list[i]);
			approval.set("STATUSID", new Integer(1)); // Pending
			approval.set("ACTION_DATE", new Long(System.currentTimeMillis()));
			approval.set("APPROVAL_KEY", key);
			dataObject.addRow(approval);

			// Both the href and the visible text are the full link, e.g.
			// .../approval/Approve.jsp?ITEMID=42&MODULE=Request&KEY= followed by the 32-character
			// key.
			String val = "<a href='" + link.toString() + "&KEY=" + key + "'>"
					+ link.toString() + "&KEY=" + key + "</a>";

			System.out.println(" $$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$ ");
			System.out.println(" description " + description);
			// The cleaned text is assigned back to description, so dbDesc keeps the placeholder
			// text without any recipient's key, and that text is what the notification table
			// stores.
			description = StringUtil.getInstance().getCleanHTML(description);
			dbDesc = description;
			// The literal placeholder $ApprovalLink is replaced with this recipient's anchor; the
			// backslash escapes $ for the regex.
			String modifiedDesc = description.replaceAll("\\$ApprovalLink", val
					.toString());

			System.out.println(" $$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$ ");

			// messageId is overwritten on each pass, so only the id from the last recipient's send
			// is kept.
			messageId = NotificationFactory.getInstance()
					.sendMailNotification(list[i], subject, modifiedDesc, null,
							"text/html", null, null, departmentID, null, null, null,
							null, null, true, new String[0]);
		}
		// One notification record covers the whole batch and stores the full TO string. It is
		// written only if at least one send returned a message id.
		if (messageId != null) {
			Long notificationID = NotificationFactory.getInstance()
					.populateNotificationTable(null, userID, subject, dbDesc,
							"REQ_APPROVAL", messageId, toAddress, null, null, null);
			if ("Request".equals(module)) {
				ServiceDeskUtil.getInstance().populateNotifyWO(notificationID,
						new Long(itemId), "REQ_APPROVAL", false);
			}
		}
		if ("Request".equals(module)) {
			String woID = request.getParameter("ITEMID");
			// The work order's approval status is set to pending (1) by its own update. This
			// happens before the final add that stores the stage and details rows.
			UpdateQueryImpl updateSql = new UpdateQueryImpl("WorkOrderStates");
			Criteria crit = new Criteria(new Column("WorkOrderStates",
					"WORKORDERID"), woID, QueryConstants.EQUAL);
			updateSql.setCriteria(crit);
			updateSql.setUpdateColumn("APPR_STATUSID", new Integer(1));
			ResourcesUtil.getInstance().getPersistenceRemote().update(updateSql);

			// The recipient list is HTML-escaped because it is placed inside the HTML history
			// description.
			String hisDesc = "<b>" + bnd.getString("sdp.approve.approvalsentto")
					+ "</b> " + StringUtil.escapeHtml(toAddress);
			Row historyRow = new Row("WorkOrderHistory");
			historyRow.set("WORKORDERID", new Long(woID));
			historyRow.set("OPERATIONOWNERID", userID);
			historyRow.set("OPERATIONTIME", sysTime);
			historyRow.set("OPERATION", "APPROVALSENT");
			historyRow.set("DESCRIPTION", hisDesc);
			dataObject.addRow(historyRow);
		}
		// Stage, mapping, details and history rows are stored together in this single add. If an
		// earlier step throws, none of them is written, though mails already sent and the
		// WorkOrderStates update stay in effect.
		ResourcesUtil.getInstance().getPersistenceRemote().add(dataObject);
	}

	/**
	 * Updates approval row with appropriate status... Update each ApprovalStage
	 * status with a final status based on the other ApprovalDetails' status.
	 * 
	 * Send notification at each stage of the approval
	 */

	public boolean updateApprovalDetails(HttpServletRequest request,
			String module) throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(request);
		// Only the exact value "Approve" approves; any other value rejects, and a missing Action
		// throws a NullPointerException once a details row is found.
		String status = request.getParameter("Action");

		String key = request.getParameter("KEY");

		String approvalId = request.getParameter("APPROVALID");

		String itemId = request.getParameter("ITEMID");
		String comments = request.getParameter("COMMENTS");
		request.getParameter("EMAIL");
		String by = request.getParameter("BY");
		Long sysTime = new Long(System.currentTimeMillis());
		SelectQueryImpl sql = new SelectQueryImpl(new Table("ApprovalDetails")); 
		sql.addSelectColumn(new Column("ApprovalDetails", "*"));
		sql.addSelectColumn(new Column("ApprovalHistory", "*"));
		// The left join still returns a details row that has no history, so
		// containsTable("ApprovalHistory") shows whether earlier decisions were already recorded.
		Join join = new Join("ApprovalDetails", "ApprovalHistory", new String[]{"APPROVALID"}, new String[]{"APPROVALID"}, Join.LEFT_JOIN);
		sql.addJoin(join);
		// APPROVALID is used when present; otherwise the emailed key picks the row.
		if(approvalId == null){
			// exact match, so the key cannot be given as a wildcard pattern
			Criteria crit = new Criteria(new Column("ApprovalDetails",
                    "APPROVAL_KEY"), key, QueryConstants.EQUAL);
			sql.setCriteria(crit);
		} else {
			Criteria crit = new Criteria(new Column("ApprovalDetails",
                    "APPROVALID"), new Long(approvalId), QueryConstants.EQUAL);
			sql.setCriteria(crit);
		}

		String email = "";

		DataObject daob = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
		// If nothing matches, the method returns false without changing anything.
		if(daob.containsTable("ApprovalDetails")){ // Approval Key is Valid
			Row row = daob.getRow("ApprovalDetails");
			email = (String) row.get("EMAIL");

			boolean updated = false;
			// submitForApproval already sets ACTION_DATE when the row is created, so the status
			// check is what tells a past decision apart from a pending row.
			if (row.get("ACTION_DATE") != null && !new Integer(1).equals(row.get("STATUSID"))) { // If updated
				updated = true;
			}
			
			// On the first change of a decision, the old decision is copied into history before it
			// is overwritten. For example, approving and then rejecting leaves two history rows,
			// approved then rejected.
			if(updated && !daob.containsTable("ApprovalHistory")){ // past action must be moved to ApprovalHistory!
				Row diffRow = new Row("ApprovalHistory");
				diffRow.set("APPROVALID", row.get("APPROVALID"));
				diffRow.set("STATUSID", row.get("STATUSID"));
				diffRow.set("COMMENTS", row.get("COMMENTS"));
				diffRow.set("ACTION_DATE", row.get("ACTION_DATE"));
				diffRow.set("APPROVEDBY", row.get("APPROVEDBY"));
				daob.addRow(diffRow);
			}
			
			row.set("ACTION_DATE", sysTime);
			if (status.equals("Approve")) { // If approved - 2 among ['Pending', 'Approved', 'Rejected']
				row.set("STATUSID", new Integer(2));
			} else {
				row.set("STATUSID", new Integer(3)); // If rejected - 3
			}
			row.set("COMMENTS", comments);
			// The literal string "null" counts as absent. Any other value must parse as a Long.
			if (by != null && !by.equals("") && !by.equals("null")) {
				row.set("APPROVEDBY", new Long(by));
			}
			daob.updateRow(row);
			
			if(updated){
				Row diffRow = new Row("ApprovalHistory");
				diffRow.set("APPROVALID", row.get("APPROVALID"));
				diffRow.set("STATUSID", row.get("STATUSID"));
				diffRow.set("COMMENTS", row.get("COMMENTS"));
				diffRow.set("ACTION_DATE", row.get("ACTION_DATE"));
				diffRow.set("APPROVEDBY", row.get("APPROVEDBY"));
				daob.addRow(diffRow);
			}

			// The decision and its history are stored before the stage status is recomputed from
			// the database.
			ResourcesUtil.getInstance().getPersistenceRemote().update(daob);

			Object stageId = row.get("APPROVAL_STAGEID");

			Criteria stageCrit = new Criteria(new Column("ApprovalStage",
					"APPROVAL_STAGEID"), stageId, QueryConstants.EQUAL);

			DataObject obj = ResourcesUtil.getInstance().getPersistenceRemote()
					.get("ApprovalStage", stageCrit);

			// The stage creator's email address receives the outcome notification; it is
			// null-checked before sending.
			String contactId = ServiceDeskUtil.getInstance().getUserEMailID(
					(Long) obj.getFirstValue("ApprovalStage", "USERID"));

			SelectQueryImpl detSql = new SelectQueryImpl(new Table(
					"ApprovalDetails"));
			detSql.addSelectColumn(new Column("ApprovalDetails", "*"));
			detSql.addSelectColumn(new Column("ApprovalStage", "*"));

			// For requests, the joins pull the mapped WorkOrderStates and WorkOrder rows into
			// apprDo so they can be updated and read further down.
			if ("Request".equals(module)) {
				detSql.addSelectColumn(new Column("ApprovalStageMapping", "*"));
				detSql.addSelectColumn(new Column("WorkOrderStates", "*"));
				detSql.addSelectColumn(new Column("WorkOrder", "*"));
				detSql.addJoin(new Join("ApprovalDetails", "ApprovalStage",
						new String[] { "APPROVAL_STAGEID" },
						new String[] { "APPROVAL_STAGEID" }, Join.INNER_JOIN));
				detSql.addJoin(new Join("ApprovalStage", "ApprovalStageMapping",
						new String[] { "APPROVAL_STAGEID" },
						new String[] { "APPROVAL_STAGEID" }, Join.INNER_JOIN));
				detSql.addJoin(new Join("ApprovalStageMapping",
						"WorkOrderStates", new String[] { "WORKORDERID" },
						new String[] { "WORKORDERID" }, Join.INNER_JOIN));
				detSql.addJoin(new Join("WorkOrderStates", "WorkOrder",
						new String[] { "WORKORDERID" },
						new String[] { "WORKORDERID" }, Join.INNER_JOIN));
			}

			detSql.setCriteria(stageCrit);
			DataObject apprDo = ResourcesUtil.getInstance()
					.getPersistenceRemote().get(detSql);

			// Only details rows of this stage are counted, and they include the decision just
			// saved.
			Iterator stageRows = apprDo.getRows("ApprovalDetails", stageCrit);

			int pending = 0;
			int approved = 0;
			int rejected = 0;
			int finalStatus = 0; 
			/**
			 * Pending - 1
			 * Approved - 2
			 * rejected - 3
			 * 
			 * rejected > pending > approved
			 */

			while (stageRows.hasNext()) {
				Row detail = (Row) stageRows.next();
				Integer sta = (Integer) detail.get("STATUSID");
				if (sta.intValue() == 3) { // rejected status
					rejected++;
					continue;
				}
				if (sta.intValue() == 2) { // approved status
					approved++;
					continue;
				}
				if (sta.intValue() == 1) { // pending status
					pending++;
				}
			}

			// Any rejection wins, then any pending row, else approved. For example, statuses
			// [2,1,3] give 3, [2,1] give 1 and [2,2] give 2. Status values other than 1 to 3 are
			// not counted.
			if (rejected > 0) {
				finalStatus = 3; 
			} else if (pending > 0) {
				finalStatus = 1;
			} else {
				finalStatus = 2;
			}

			Row sRow = apprDo.getRow("ApprovalStage", stageCrit);
			sRow.set("STATUSID", new Integer(finalStatus));
			// Assigning the final Approval Status for each ApprovalStage

			apprDo.updateRow(sRow);

			// The stage criteria limit apprDo to this stage, so the loop picks up the stage row
			// just updated, and changeApprStat ends up holding finalStatus.
			Iterator stages = apprDo.getRows("ApprovalStage");

			long latestStatus = 0;
			Integer changeApprStat = 0;
			
			while (stages.hasNext()) {
				Row stage = (Row) stages.next();

				long stId = ((Long) stage.get("APPROVAL_STAGEID")).longValue();

				if (stId > latestStatus) {
					latestStatus = stId;
					if (stage.get("STATUSID") != null) {
						changeApprStat = (Integer) stage.get("STATUSID");
					}

				}
			}

			if ("Request".equals(module)) {
				// getRow returns the first WorkOrderStates row, the one reached through this
				// stage's mapping.
				Row woRow = apprDo.getRow("WorkOrderStates");
				woRow.set("APPR_STATUSID", changeApprStat);
				apprDo.updateRow(woRow);
			}

			if ("Request".equals(module)) {

				Long woID = (Long) apprDo.getFirstValue("WorkOrder",
						"WORKORDERID");
				Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(
						request);
				// Falls back to user id 1 when no user is logged in, as happens when an approver
				// acts through the emailed key.
				if (userID == null) {
					userID = new Long(1);
				}
				DataObject historyDO = ResourcesUtil.getInstance()
						.getPersistenceRemote().constructDataObject();
				// The history entry names the approver by the email stored on the details row, not
				// by the logged-in user.
				String hisDesc = "<b>"
						+ bnd.getString("sdp.purchase.status.approved")
						+ "</b>  by " + email;
				String oper = "APPROVED";
				if (!status.equals("Approve")) {
					hisDesc = "<b>"
							+ bnd.getString("sdp.puchase.POStatusChange.select4")
							+ "</b>  by " + email;
					oper = "DENIED";
				}
				Row historyRow = new Row("WorkOrderHistory");
				historyRow.set("WORKORDERID", woID);
				historyRow.set("OPERATIONOWNERID", userID);
				historyRow.set("OPERATIONTIME", sysTime);
				historyRow.set("OPERATION", oper);
				historyRow.set("DESCRIPTION", hisDesc);
				historyDO.addRow(historyRow);
				historyDO = ResourcesUtil.getInstance().getPersistenceRemote()
						.add(historyDO);
			}

			// Stage status and work order approval status are saved here, after the history row
			// has been added.
			ResourcesUtil.getInstance().getPersistenceRemote().update(apprDo);
			// The reload adds the approver's key or id to the criteria, so the replacement step
			// below reads only this approver's details row.
			if(approvalId == null){
				Criteria crit = new Criteria(new Column("ApprovalDetails",
	                    "APPROVAL_KEY"), key, QueryConstants.EQUAL);
				stageCrit = stageCrit.and(crit);
			} else {
				Criteria crit = new Criteria(new Column("ApprovalDetails",
	                    "APPROVALID"), new Long(approvalId), QueryConstants.EQUAL);
				stageCrit = stageCrit.and(crit);
			}
			detSql.setCriteria(stageCrit);
			apprDo = ResourcesUtil.getInstance().getPersistenceRemote().get(detSql);

			// No mail is sent if the stage creator has no email address. For non-Request modules,
			// subject and content stay null.
			if (contactId != null) {
				String subject = null;
				String content = null;
				if ("Request".equals(module)) {
					Long departmentID = ServiceDeskUtil.getInstance()
							.getDepartmentForWO(new Long(itemId));
					SelectQuery sqlWO = NotificationFactory.getInstance()
							.getSelectQuery("Request", new Long(itemId));
					DataObject dObject = ResourcesUtil.getInstance()
							.getPersistenceRemote().get(sqlWO);
					subject = NotificationStringParser
							.getInstance()
							.getSubjectConfiguration("ApproveAction_Request",
									departmentID);
					subject = NotificationStringParser.getInstance()
							.getNotificationString(dObject, subject);
					content = NotificationStringParser
							.getInstance()
							.getContentConfiguration("ApproveAction_Request",
									departmentID);
					content = NotificationStringParser.getInstance()
							.getNotificationString(dObject, content);
					subject = NotificationUtil.getInstance().getReplacedString(
							subject,
							apprDo,
							NotificationUtil.getInstance()
									.getReplaceListForRequestApproval());
					content = NotificationUtil.getInstance().getReplacedString(
							content,
							apprDo,
							NotificationUtil.getInstance()
									.getReplaceListForRequestApproval());
				}

				// Sender id 1 and type APPR_NOT are fixed, and ITEMID is parsed again as the work
				// order id.
				sendNotification(
						new Long(itemId), contactId, subject, content,
						new Long(1), null, "APPR_NOT", module);
			}
		}else{ //Approval key is invalid
			return false;
		}
		return true;
	}

	/**
	 * Sends notification (for approve action)
	 */
	public Long sendNotification(Long itemId, String toAddress, String title,
			String subject, Long senderId, String ccAddress, String notType,
			String module) throws Exception {

		// All rows are collected in one data object and added together. NOTIFICATIONID is read
		// from the unsaved notifyRow to link the description, work order mapping and recipient
		// rows.
		DataObject notifyDO = ResourcesUtil.getInstance()
				.getPersistenceRemote().constructDataObject();
		Long departmentID = ServiceDeskUtil.getInstance().getDepartmentForWO(
				itemId);
		// title is sent as the mail subject and stored as NOTIFICATIONTITLE; the parameter named
		// subject is sent as the mail body and stored as the description.
		String messageId = NotificationFactory.getInstance()
				.sendMailNotification(toAddress, title, subject, ccAddress,
						"text/html", null, null, departmentID, null, null, null,
						null, null, false, new String[0]);
		Row notifyRow = new Row("Notification");
		notifyRow.set("NOTIFICATIONTITLE", title);
		notifyRow.set("NOTIFICATIONDATE", new Long(System.currentTimeMillis()));
		notifyRow.set("SENDERID", senderId);
		notifyRow.set("NOTIFICATIONTYPE", notType);
		notifyRow.set("MESSAGEID", messageId);
		notifyDO.addRow(notifyRow);

		Row notify2Desc = new Row("NotificationToDescription");
		notify2Desc.set("NOTIFICATIONID", notifyRow.get("NOTIFICATIONID"));
		notify2Desc.set("NOTIFICATIONDESCRIPTION", subject);
		notifyDO.addRow(notify2Desc);

		// The notification is always mapped to a work order, whatever module was passed.
		String tableName = "Notify_WorkOrder";
		String colName = "WORKORDERID";

		Row mappingRow = new Row(tableName);
		mappingRow.set(colName, itemId);
		mappingRow.set("NOTIFICATIONID", notifyRow.get("NOTIFICATIONID"));

		notifyDO.addRow(mappingRow);

		// Recipients(TO)
		if (toAddress != null) {
			// The whole address string is stored in one recipient row, even if it lists several
			// addresses.
			Row toRow = new Row("Notification_Recipients");
			toRow.set("NOTIFICATIONID", notifyRow.get("NOTIFICATIONID"));
			toRow.set("RECIPIENT_EMAIL", toAddress);
			toRow.set("TO_CC_BCC", "TO");

			notifyDO.addRow(toRow);
		}

		// Recipients(CC)
		if (ccAddress != null) {
			Row ccRow = new Row("Notification_Recipients");
			ccRow.set("NOTIFICATIONID", notifyRow.get("NOTIFICATIONID"));
			ccRow.set("RECIPIENT_EMAIL", ccAddress);
			ccRow.set("TO_CC_BCC", "CC");

			notifyDO.addRow(ccRow);
		}
		notifyDO = ResourcesUtil.getInstance().getPersistenceRemote()
				.add(notifyDO);
		// The id is read from the object the persistence add returns.
		return (Long) notifyDO
				.getFirstValue("Notification", "NOTIFICATIONID");
	}
	
	/**
	 * Looks the name up in a cached map built from ApprovalStatusDefinition. On a cache miss, it
	 * loads every STATUSID and STATUSNAME pair and caches the map against that table. Returns
	 * defaultValue when the id is not in the map.
	 */
	public static String getApprStatusName(Integer statusId,String defaultValue)throws Exception{
        List tableNames = new ArrayList();
        tableNames.add("ApprovalStatusDefinition");
        HashMap statusMap = (HashMap)CacheManager.getCacheRepository().getFromCache("APPR_STATUS_NAMES_ALL", tableNames, true);
        if(statusMap==null){
            SelectQueryImpl sql=new SelectQueryImpl(new Table("ApprovalStatusDefinition"));
            sql.addSelectColumn(new Column("ApprovalStatusDefinition", "STATUSNAME"));
            sql.addSelectColumn(new Column("ApprovalStatusDefinition", "STATUSID"));
            DataObject dataObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
            Iterator iter = dataObject.getRows("ApprovalStatusDefinition");
            statusMap = new HashMap();
            while(iter.hasNext()){
            	Row row = (Row)iter.next();
                statusMap.put(row.get("STATUSID"), row.get("STATUSNAME"));
            }
            CacheManager.getCacheRepository().addToCache("APPR_STATUS_NAMES_ALL", statusMap, tableNames);
        }
        // The lookup relies on HashMap equals, so statusId matches only a stored STATUSID object
        // that is equal to it.
        if(statusMap.containsKey(statusId)){
            return (String)statusMap.get(statusId);
        }
        return defaultValue;
    }
	
}
