package com.adventnet.servicedesk.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APIUtil {

    public static Logger logger = Logger.getLogger(APIUtil.class.getName());


    /**
     * To get the items (ITEMID to NAME) of a subcategory in a department
     */
    public static Hashtable itemDefinition(Integer subcategoryID, Long departmentID) throws Exception {
        /* Table to fetch the data */
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ItemDefinition"));
        sql.addSelectColumn(Column.getColumn("ItemDefinition", "NAME"));
        sql.addSelectColumn(Column.getColumn("ItemDefinition", "ITEMID"));
        sql.addSelectColumn(Column.getColumn("ItemDefinition", "SUBCATEGORYID"));
        sql.setCriteria(new Criteria(Column.getColumn("ItemDefinition", "ISDELETED"), false, 0));
        /* Joins to get the Department ID */
        Join join = new Join("ItemDefinition", "SubCategoryDefinition", new String[]{"SUBCATEGORYID"}, new String[]{"SUBCATEGORYID"}, 2);
        Join join1 = new Join("SubCategoryDefinition", "CategoryDefinition", new String[]{"CATEGORYID"}, new String[]{"CATEGORYID"}, 2);
        sql.addJoin(join);
        sql.addJoin(join1);
        sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"));
        sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "CATEGORYID"));
        sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYID"));
        sql.addSelectColumn(Column.getColumn("CategoryDefinition", "DEPARTMENTID"));
        /* Criteria on the Department ID and the subcategory */
        Criteria crit = new Criteria(Column.getColumn("CategoryDefinition", "DEPARTMENTID"), departmentID, 0);
        crit = crit.and(new Criteria(Column.getColumn("ItemDefinition", "SUBCATEGORYID"), subcategoryID, 0));
        sql.setCriteria(crit);

        DataObject dataObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
        /* Data Object is obtained from the SQL statement by executing the query */
        Iterator iter = dataObject.getRows("ItemDefinition");
        Hashtable hash = new Hashtable();
        while (iter.hasNext()) {
            Row row = (Row) iter.next();
            // Hashtable rejects null keys and values, so a row with a null NAME makes this put
            // throw.
            hash.put(row.get("ITEMID"), row.get("NAME"));
        }
        return hash;
    }

    /**
     * To get the last thread id of a workorder
     */
    public static Long getLastThreadID(Long woID) throws Exception {
        Criteria woTHCrit = new Criteria(Column.getColumn("WorkOrder_Threaded", "WORKORDERID"), woID, 0);
        SelectQuery sq = new SelectQueryImpl(new Table("WorkOrder_Threaded"));
        sq.addSelectColumn(Column.getColumn("WorkOrder_Threaded", "*"));
        // The second argument is the ascending flag, so false sorts THD_WOID from highest to
        // lowest and getFirstValue returns the latest thread id. The method returns null when the
        // workorder has no threads.
        SortColumn s = new SortColumn(Column.getColumn("WorkOrder_Threaded", "THD_WOID"), false);
        sq.addSortColumn(s);
        sq.setCriteria(woTHCrit);
        DataObject woTHDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
        Long longID = null;
        if (!woTHDO.isEmpty() && woTHDO.containsTable("WorkOrder_Threaded")) {
            longID = (Long) woTHDO.getFirstValue("WorkOrder_Threaded", "THD_WOID");
        }
        return longID;
    }

    /**
     * To get the workorder id for a notification
     */
    public static Long getWoIDForNotif(Long notifID) throws Exception {
        Criteria notifCrit = new Criteria(Column.getColumn("Notify_WorkOrder", "NOTIFICATIONID"), notifID, 0);
        return (Long) DBUtilities.getInstance().getResultObject("Notify_WorkOrder", notifCrit, "WORKORDERID");
    }

    /**
     * To get the parent workorder id
     */
    public static Long getParentWoID(Long thredID) throws Exception {
        Criteria woCrit = new Criteria(Column.getColumn("WorkOrder_Threaded", "THD_WOID"), thredID, 0);
        // This maps a thread id back to the workorder it was created under, via the same
        // WorkOrder_Threaded table used for the latest thread.
        return (Long) DBUtilities.getInstance().getResultObject("WorkOrder_Threaded", woCrit, "WORKORDERID");
    }


    /**
     * To get the addresses, subject and sender for the reply
     */
    public static HashMap getReplyProperties(Long longID, Long origId, String notifyTo) throws Exception {
        logger.log(Level.INFO, "longID :::::: " + longID);
        logger.log(Level.INFO, "origId :::::: " + origId);
        Long userID = null;
        String toAddress = null;
        String ccAddress = null;
        String title = null;
        NotificationFactory notifFactory = NotificationFactory.getInstance();
        NotificationStringParser notifParser = NotificationStringParser.getInstance();
        boolean isConversation = false;

        // origId must not be null. A conversation is any thread id that differs from the parent
        // id; in that case dObject holds the thread and parentDO is fetched separately below.
        isConversation = !origId.equals(longID);
        SelectQuery sql = null;
        if (isConversation) {
            sql = notifFactory.getQueryForConversationThread(longID, origId);
        } else {
            sql = notifFactory.getSelectQuery("Request", longID);
        }
        DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
        DataObject parentDO = dObject;
        if (!longID.equals(origId)) {
            sql = notifFactory.getSelectQuery("Request", origId);
            parentDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
        }
        Long notifydeptID = ServiceDeskUtil.getInstance().getDepartmentForWO(origId);
        logger.log(Level.INFO, "notifydeptID :::::: " + notifydeptID);
        // get the actual title of the request for forum mails
        title = "";
        // This title is only used to detect a forum mail. Every branch except the forum one
        // replaces it with the configured subject template rendered against the request data.
        title = notifFactory.getTheRequestTitle(longID);
        // check whether the request is a forum mail
        boolean isF = notifFactory.isForumMail(title);
        // Both forward cases use the forward subject template, and every other notifyTo value uses
        // the reply template. Only NOTIFYFORWARD and NOTIFYREPLY always render against the parent
        // request.
        if (notifyTo != null && notifyTo.equals("REQFORWARD")) {
            title = notifParser.getSubjectConfiguration("RequestForward_E-Mail", notifydeptID);
            if (isConversation) {
                title = notifParser.getNotificationString(dObject, title, null, null, null, null, null, true);
            } else {
                title = notifParser.getNotificationString(parentDO, title, null, null, null, null, null, false);
            }
        } else if (notifyTo != null && notifyTo.equals("NOTIFYFORWARD")) {
            title = notifParser.getSubjectConfiguration("RequestForward_E-Mail", notifydeptID);
            title = notifParser.getNotificationString(parentDO, title);
        } else if (notifyTo != null && notifyTo.equals("NOTIFYREPLY")) {
            title = notifParser.getSubjectConfiguration("RequestReply_E-Mail", notifydeptID);
            title = notifParser.getNotificationString(parentDO, title);
        } else {
            if (isF) {

                if (title != null && title.startsWith("[FORUM : ")) {
                    //Title for forum request would be something like the following
                    //[FORUM : <topic> posted by user <name>]<NewLine>Subject
                    //Need to strip off everything except the subject
                    logger.log(Level.INFO, "title contains [FORUM : ");
                    int ind = title.indexOf("]");
                    if (ind != -1) {
                        // The forum title reads "[FORUM : <topic> posted by user <name>]", a line
                        // break, then the subject. Skipping two characters past the first "]"
                        // drops the bracket and the break, so "[FORUM : T posted by user
                        // U]\nHello" becomes "Hello". This relies on exactly one character
                        // following the bracket.
                        title = title.substring(ind + 2);
                    }
                }

                // Forum replies go to the configured forum address. For REQREPLY this value is
                // replaced whenever a requester user id is found.
                toAddress = ServiceDeskUtil.getInstance().getGlobalConfigValue("ForumConfiguration", "Email");
            } else {
                title = notifParser.getSubjectConfiguration("RequestReply_E-Mail", notifydeptID);
                if (isConversation) {
                    title = notifParser.getNotificationString(dObject, title, null, null, null, null, null, true);
                } else {
                    title = notifParser.getNotificationString(parentDO, title, null, null, null, null, null, false);
                }
            }
        }

        Vector vtr = ServiceDeskUtil.getInstance().getDeptSenderDetails(notifydeptID);
        String sendersName = "";
        String fromAddress = "";
        String sender_Name_Email = null;
        boolean isDepartmentReplyAddrConfigured = false;
        if (vtr != null && !vtr.isEmpty()) {
            // get the value of first row
            Hashtable ht = (Hashtable) vtr.elementAt(0);
            sendersName = (String) ht.get("SENDER_NAME");// NO I18N
            fromAddress = (String) ht.get("REPLY_ADDRESS");// NO I18N
            sender_Name_Email = null;

            // check if from address is not null then, department reply address configured
            if (fromAddress != null && !"".equals(fromAddress)) {
                isDepartmentReplyAddrConfigured = true;
                if (sendersName != null && !"".equals(sendersName)) {
                    sender_Name_Email = sendersName;
                }
                if (sender_Name_Email == null) {
                    sender_Name_Email = fromAddress;
                } else {
                    // With sender name "Support" and reply address R, the display value is
                    // "Support <R>". With no sender name it is just R.
                    sender_Name_Email = sender_Name_Email + " <" + fromAddress + ">";// NO I18N
                }
            }
        }

        // get the group reply address configured for the queue
        DataObject grpReplyAddrDO = null;
        boolean isGroupReplyAddrConfigured = false;
        Long qId = null;

        // A queue reply address replaces the department one entirely, including the sender name.
        // If the group row has no SENDER_NAME, the display value falls back to the bare group
        // address rather than the department name.
        if (!parentDO.isEmpty() && parentDO.containsTable("WorkOrder_Queue")) {
            // get the Queueid to which the workorder is assigned
            Row woQueueRow = parentDO.getFirstRow("WorkOrder_Queue");

            if (woQueueRow != null) {
                qId = (Long) woQueueRow.get("QUEUEID");// No I18N
            }

            // get the reply address configured for the queue
            if (qId != null) {
                Criteria grpReplyCrit = new Criteria(Column.getColumn("Group_ReplyAddress", "QUEUEID"), qId, 0);
                grpReplyAddrDO = ResourcesUtil.getInstance().getPersistenceRemote().get("Group_ReplyAddress", grpReplyCrit);

                DataObject grpReplyAddrDataObject = grpReplyAddrDO;
                // a group reply address overrides the department one
                if (!grpReplyAddrDataObject.isEmpty() && grpReplyAddrDataObject != null) {
                    String grp_fromAddress = (String) grpReplyAddrDataObject.getFirstRow("Group_ReplyAddress").get("REPLY_ADDRESS");
                    // get the values to set To and from address
                    if (grp_fromAddress != null && !"".equals(grp_fromAddress)) {
                        isGroupReplyAddrConfigured = true;
                        fromAddress = grp_fromAddress;
                        sender_Name_Email = null;
                        sendersName = (String) grpReplyAddrDataObject.getFirstRow("Group_ReplyAddress").get("SENDER_NAME");
                        if (sendersName != null && !"".equals(sendersName)) {
                            sender_Name_Email = sendersName;
                        }
                        if (sender_Name_Email == null) {
                            sender_Name_Email = fromAddress;
                        } else {
                            sender_Name_Email = sender_Name_Email + " <" + fromAddress + ">";// NO I18N
                        }
                    }
                }
            }
        }

        // for mail reply to requester get the requester address and the CC address
        if ("REQREPLY".equals(notifyTo)) {
            if (isConversation) {
                userID = notifFactory.getUserIDFromWO(longID, notifyTo, true);
                // The department sender details and the group reply rows are passed on so that CC
                // building can see the reply addresses chosen above.
                ccAddress = notifFactory.getCCAddress(longID, notifydeptID, true, parentDO, dObject, vtr, grpReplyAddrDO);
            } else {
                userID = notifFactory.getUserIDFromWO(origId, notifyTo, false);
                ccAddress = notifFactory.getCCAddress(origId, notifydeptID, false, parentDO, dObject, vtr, grpReplyAddrDO);
            }
            if (userID != null) {
                toAddress = notifFactory.getNotifyToAddress(userID, "E-Mail");
            }
        } else if ("NOTIFYREPLY".equals(notifyTo)) {
            // for mail reply to notification people, TO and CC come from the notification recipients
            // get the DataObject from Department for ISAUTOCC individual notification department
            DataObject allDeparmentDO = ServiceDeskUtil.getInstance().getDepartmentsCache();
            // The department cache is filtered in memory, which avoids running a fresh query for
            // the ISAUTOCC flag.
            Criteria autoCCcrit = new Criteria(Column.getColumn("Department", "DEPARTMENTID"), notifydeptID, 0); // get for corresponding department
            Boolean isAutoCC = (Boolean) allDeparmentDO.getValue("Department", "ISAUTOCC", autoCCcrit); // get the value for ISAUTOCC

            // set the autocc mail address from address if reply address is configured else blank
            String autoCcEmail = (fromAddress != null && !"".equals(fromAddress)) ? fromAddress : "";

            Criteria c = new Criteria(Column.getColumn("Notification_Recipients", "NOTIFICATIONID"), longID, 0);
            DataObject dobj = ResourcesUtil.getInstance().getPersistenceRemote().get("Notification_Recipients", c);
            // When no recipient rows exist, TO stays as set earlier and only the auto-CC prefix
            // can be added to CC.
            if (dobj.containsTable("Notification_Recipients")) {

                Iterator it = dobj.getRows("Notification_Recipients");
                boolean isFirst = true;
                ccAddress = "";
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    String type = (String) row.get("TO_CC_BCC");
                    String mailID = (String) row.get("RECIPIENT_EMAIL");
                    if (type != null && type.equals("TO")) {
                        if (toAddress != null) {
                            // TO recipients are joined with ", " while CC recipients are joined
                            // with "," alone. For example, two TO rows a and b give "a, b".
                            toAddress = toAddress + ", " + mailID;// No I18N
                        } else {
                            toAddress = mailID;
                        }
                    } else if (type != null && type.equals("CC")) { // No I18N
                        logger.log(Level.FINE, "CC recipients ");
                        // The reply address is dropped from the CC rows because auto-CC adds it at
                        // the front. Without this it would appear twice.
                        if (!mailID.equals(autoCcEmail)) // the reply address is not listed among the CC recipients
                        {
                            if (!isFirst) {
                                ccAddress = ccAddress + ",";// no i18n
                            }
                            ccAddress = ccAddress + mailID;
                            isFirst = false;
                        }
                    }
                }
                if (isAutoCC) {
                    // Auto-CC puts the reply address at the front of the list. With reply address
                    // R and recipients "a,b" the result is "R,a,b". With no remaining CC rows it
                    // is "R,".
                    ccAddress = autoCcEmail + "," + ccAddress; // no i18n
                }
            } else {
                logger.log(Level.FINE, "No notification recipients, hence returning null");
                if (isAutoCC) {
                    ccAddress = autoCcEmail + "," + ccAddress; // no i18n
                }
            }

        }
        // The map always holds all five keys. Missing values become empty strings, never null.
        HashMap replyHash = new HashMap();
        if (toAddress != null && !"".equals(toAddress)) {
            replyHash.put("toAddress", toAddress);
        } else {
            replyHash.put("toAddress", "");
        }
        if (ccAddress != null && !"".equals(ccAddress)) {
            replyHash.put("ccAddress", ccAddress);// no i18n
        } else {
            replyHash.put("ccAddress", "");// no i18n
        }
        if (title != null && !"".equals(title)) {
            replyHash.put("subject", title);// no i18n
        } else {
            replyHash.put("subject", "");// no i18n
        }
        if (fromAddress != null && !"".equals(fromAddress)) {
            replyHash.put("fromAddress", fromAddress);// no i18n
        } else {
            replyHash.put("fromAddress", "");// no i18n
        }
        if (sendersName != null && !"".equals(sendersName)) {
            replyHash.put("sendersName", sendersName);// no i18n
        } else {
            replyHash.put("sendersName", "");// no i18n
        }
        return replyHash;
    }


    /**
     * To get the content of the original mail
     */
    public static String getOriginalContentAPI(Long id, String orgReqIDStr, String notifyTo, Long userID) throws Exception {
        String content = "";
        DataObject dObject;
        DataObject proDObject = null;
        // The department always comes from the parent request, so orgReqIDStr must parse as a long
        // here even when id is given.
        Long notifydeptID = ServiceDeskUtil.getInstance().getDepartmentForWO(new Long(orgReqIDStr)); // get the parent workorder department
        Long longID = null;    // thread or parent requestId
        // A null id means the parent request itself is being answered.
        if (id == null) {
            longID = new Long(orgReqIDStr);
        } else {
            longID = new Long(id.longValue());    // thread requestId
        }
        Long origId = null;    // Parent id
        if (orgReqIDStr != null && !orgReqIDStr.equals("")) {
            origId = new Long(orgReqIDStr);
        } else {
            origId = longID;
        }
        NotificationFactory notifFactory = NotificationFactory.getInstance();
        NotificationStringParser notifParser = NotificationStringParser.getInstance();
        SelectQuery sql = null;
        Boolean isConversation = false;

        if (!origId.equals(longID)) {
            isConversation = true;
            sql = notifFactory.getQueryForConversationThread(longID, origId);
        } else {
            sql = notifFactory.getSelectQuery("Request", longID);
        }

        dObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);

        DataObject parentDO = dObject;
        // fetch the parent request
        if (longID != origId) {
            sql = notifFactory.getSelectQuery("Request", origId);
            parentDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
        }
        // Product placeholders are filled only when the request has both an account and a product
        // row, each with a non-null id.
        if (!dObject.isEmpty() && dObject.containsTable("WorkOrder_Product") && dObject.containsTable("WorkOrder_Account")) {
            Row r = dObject.getFirstRow("WorkOrder_Account");
            Long accID = null;
            Object obj = null;
            if (r != null) {
                accID = (Long) r.get("ACCOUNTID");    // accountid
            }
            Row proRow = dObject.getFirstRow("WorkOrder_Product");
            if (proRow != null) {
                obj = proRow.get("PRODUCT_ID");    // Product id
            }
            if (accID != null && obj != null) {
                SelectQuery proSql = notifFactory.getSelectQuery("Product", obj, accID);
                proDObject = ResourcesUtil.getInstance().getPersistenceRemote().get(proSql);
            }

        }
        if (notifyTo != null && notifyTo.equals("REQFORWARD")) // forwarded workorder
        {
            // Product fields are substituted before the general placeholder pass so that pass sees
            // the template with product values already filled.
            content = notifParser.getContentConfiguration("RequestForward_E-Mail", notifydeptID);// Get the forward mail contents and parses the contents based on functions
            if (proDObject != null) {
                content = notifParser.replaceProFields(proDObject, content, null);
            }
            if (isConversation) {
                content = notifParser.getNotificationString(dObject, content, null, null, null, null, null, true);
            } else {
                content = notifParser.getNotificationString(dObject, content, null, null, null, null, null, false);
            }
        } else if (notifyTo != null && notifyTo.equals("NOTIFYFORWARD")) // notify Mail people
        {
            content = notifParser.getContentConfiguration("RequestForward_E-Mail", notifydeptID);
            if (proDObject != null) {
                content = notifParser.replaceProFields(proDObject, content, null);
            }
            // Both notification cases use the "NOTIFYFORWARD" rendering mode with the thread id,
            // so id must be non-null here.
            content = notifParser.getNotificationString(dObject, content, null, null, null, new Long(id.longValue()), "NOTIFYFORWARD");
        } else if (notifyTo != null && notifyTo.equals("NOTIFYREPLY")) // notify Mail people
        {
            content = notifParser.getContentConfiguration("RequestReply_E-Mail", notifydeptID);
            if (proDObject != null) {
                content = notifParser.replaceProFields(proDObject, content, null);
            }
            content = notifParser.getNotificationString(dObject, content, null, null, null, new Long(id.longValue()), "NOTIFYFORWARD");
        } else {
            content = notifParser.getContentConfiguration("RequestReply_E-Mail", notifydeptID);
            if (proDObject != null) {
                content = notifParser.replaceProFields(proDObject, content, null);
            }
            if (isConversation) {
                content = notifParser.getNotificationString(dObject, content, null, null, null, null, null, true);
            } else {
                content = notifParser.getNotificationString(dObject, content, null, null, null, null, null, false);
            }
        }

        // The signature is chosen by the user id passed in, not by the request owner.
        content = includeSignatureAPI(content, userID);
        return content;
    }


    /**
     * To include the user's signature before the content
     */
    public static String includeSignatureAPI(String content, Long sigId) {
        String signature = null;
        try {
            // Any failure here, including a null sigId, leaves content unchanged because the
            // exception is swallowed.
            Criteria sigcriteria = new Criteria(Column.getColumn("SDUserProfile", "USERID"), new Long(sigId.longValue()), 0);    // signature user criteria
            DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().get("SDUserProfile", sigcriteria);// user profile
            if (!dobj1.isEmpty()) {
                signature = (String) dobj1.getFirstRow("SDUserProfile").get("SIGNATURE");
            }
            if (signature != null) {
                // With signature S and content C the result is "<br />S<br /><br />C". A user with
                // no profile row or no signature gets the content back as is.
                content = "<br />" + signature + "<br /><br />" + content;
            }
        } catch (Exception e) {
        }
        return content;
    }
}
