/*
 * Fills notification templates, which are read per notification type (and optionally per
 * department) from NotificationContent, with values from the record being notified. Templates are
 * looked up by getSubjectConfiguration and getContentConfiguration, or checked by
 * isNotificationEnabled. The text then goes through getNotificationString, which runs fill over
 * each "$Name" match and resolves names through getFieldValue and display. Separate methods expand
 * "$Notes", "$TimeEntry" and "$Link", and mailRequesterOnLoginInfo fills a login template from a
 * plain map. The only shared state is the lazily created singleton and the static FIELDS and
 * OPTIONS tables.
 */
package com.adventnet.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * Notification templates: reads the subject and content of a notification type from
 * NotificationContent and fills their "$Placeholder" fields from the record being notified.
 */
public class NotificationStringParser {

    /**
     * Created on the first getInstance call; the class holds no per-instance state, so one object
     * serves every caller.
     */
    private static NotificationStringParser instance = null;

    /**
     * A placeholder is "$" followed by a letter, then letters, digits or underscores, taken
     * greedily, so "$Titlex" looks up "Titlex" and not "Title".
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$([A-Za-z][A-Za-z0-9_]*)");

    /** Named placeholders: {placeholder, table, column}. Others match a column of the same name. */
    private static final String[][] FIELDS = {
        {"RequestId", "WorkOrder", "WORKORDERID"}, {"RequestID", "WorkOrder", "WORKORDERID"},
        {"Title", "WorkOrder", "TITLE"}, {"Description", "WorkOrder", "DESCRIPTION"},
        {"CreatedDate", "WorkOrder", "CREATEDTIME"}, {"DueByDate", "WorkOrder", "DUEBYTIME"},
        {"RequesterName", "WorkOrder", "REQUESTERID"}, {"Requester", "WorkOrder", "REQUESTERID"},
        {"Technician", "WorkOrderStates", "OWNERID"}, {"Status", "WorkOrderStates", "STATUSID"},
        {"Priority", "WorkOrderStates", "PRIORITYID"}, {"Level", "WorkOrderStates", "LEVELID"},
        {"Mode", "WorkOrder", "MODEID"}, {"Category", "WorkOrderStates", "CATEGORYID"},
        {"SubCategory", "WorkOrderStates", "SUBCATEGORYID"}, {"Item", "WorkOrderStates", "ITEMID"},
        {"SolutionId", "Solution", "SOLUTIONID"}, {"SolutionTitle", "Solution", "TITLE"},
        {"SolutionContent", "Solution", "DESCRIPTION"},
        {"ContactName", "AaaUser", "FIRST_NAME"}, {"UserName", "AaaUser", "FIRST_NAME"},
        {"EmailId", "AaaContactInfo", "EMAILID"}, {"OrganizationName", "AaaOrganization", "NAME"},
    };

    /** The placeholders offered for each group of templates: {label, placeholder}. */
    private static final Map<String, String[]> OPTIONS = new HashMap<String, String[]>();

    static {
        // Each group lists placeholder names shown by the template editor; getOptionsForType picks
        // one group by matching the notification type name against these keys.
        OPTIONS.put("Request", new String[]{"RequestId", "Title", "Description", "RequesterName", "Technician",
            "Status", "Priority", "Level", "Mode", "Category", "SubCategory", "Item", "CreatedDate", "DueByDate"});
        OPTIONS.put("Solution", new String[]{"SolutionId", "SolutionTitle", "SolutionContent"});
        OPTIONS.put("Account", new String[]{"OrganizationName"});
        OPTIONS.put("Contact", new String[]{"ContactName", "EmailId"});
        // These names have no FIELDS entry, so they resolve through the generic column search in
        // getFieldValue, which upper-cases the name and looks for a column of that name.
        OPTIONS.put("Product", new String[]{"PRODUCT_ID", "NO_OF_UNITS", "SOLD_DATE", "WARRANTY_PERIOD"});
    }

    /**
     * Synchronized so that two threads calling it first cannot build two instances.
     */
    public static synchronized NotificationStringParser getInstance() {
        if (instance == null) {
            instance = new NotificationStringParser();
        }
        return instance;
    }

    /** The NotificationContent rows of the type, of the department when one is given. */
    public DataObject getConfigEntryValues(String notificationType, Long departmentID) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationType, QueryConstants.EQUAL);
        if (departmentID != null) {
            // Tries the department's own rows first; if the department has none, the lookup falls
            // back to the type alone, without a department filter.
            DataObject dobj = DataAccess.get("NotificationContent",
                crit.and(new Criteria(Column.getColumn("NotificationContent", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL)));
            if (dobj.containsTable("NotificationContent")) {
                return dobj;
            }
        }
        return DataAccess.get("NotificationContent", crit);
    }

    private Object getConfigValue(String notificationType, Long departmentID, String column) throws Exception {
        DataObject dobj = getConfigEntryValues(notificationType, departmentID);
        // Yields null when no row matches; with several rows, only the first row's value is used.
        return dobj.containsTable("NotificationContent") ? dobj.getFirstValue("NotificationContent", column) : null;
    }

    public String getSubjectConfiguration(String notificationType, Long departmentID) throws Exception {
        return (String) getConfigValue(notificationType, departmentID, "SUBJECT");
    }

    public String getContentConfiguration(String notificationType, Long departmentID) throws Exception {
        return (String) getConfigValue(notificationType, departmentID, "CONTENT");
    }

    public boolean isNotificationEnabled(String notificationType, Long departmentID) throws Exception {
        // Only a stored Boolean TRUE counts; a missing row, a null or a non-Boolean value gives
        // false.
        return Boolean.TRUE.equals(getConfigValue(notificationType, departmentID, "ISENABLED"));
    }

    public boolean isNotificationEnabled(String notificationType) throws Exception {
        return isNotificationEnabled(notificationType, null);
    }

    /** The queue's notification counts as on when the type is enabled for the queue's department. */
    public boolean isNotificationEnabledForQueue(String notificationType, Long queueID) throws Exception {
        DataObject dobj = DataAccess.get("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), queueID, QueryConstants.EQUAL));
        // An unknown queue, or a queue with no department, gives a null department, so the check
        // falls back to the type-wide lookup.
        Long departmentID = dobj.containsTable("QueueDefinition") ? (Long) dobj.getFirstValue("QueueDefinition", "DEPARTMENTID") : null;
        return isNotificationEnabled(notificationType, departmentID);
    }

    /** Fills every "$Placeholder" whose field the data object holds; other text stays as it is. */
    public String getNotificationString(DataObject dobj, String text) throws Exception {
        // A null data object leaves the text untouched, and a null text stays null through fill.
        return dobj == null ? text : fill(text, name -> getFieldValue(dobj, name));
    }

    /** As getNotificationString(dobj, text); a link given as the last argument fills "$Link". */
    public String getNotificationString(DataObject dobj, String text, Object unused, Object link) throws Exception {
        String filled = getNotificationString(dobj, text);
        // "$Link" first goes through fill like any placeholder, so it is replaced here only when
        // no table in the data object has a LINK column; a link that is not a String leaves the
        // text as filled.
        return link instanceof String && filled != null ? filled.replace("$Link", (String) link) : filled;
    }

    /**
     * The extra arguments in this overload and the next two are ignored; each one fills only from
     * the data object.
     */
    public String getNotificationString(DataObject dobj, String text, Object unused1, Object unused2, Object notifyID, Long itemID, String type) throws Exception {
        return getNotificationString(dobj, text);
    }

    public String getNotificationString(DataObject dobj, String text, Object unused1, Object unused2, Object notifyID, Long itemID, String type, boolean isConversation) throws Exception {
        return getNotificationString(dobj, text);
    }

    public String getNotificationString(DataObject dobj, String text, Object unused1, Object unused2, Object notifyID, Long itemID, String type, boolean isConversation, String loggedInUserName) throws Exception {
        return getNotificationString(dobj, text);
    }

    public String getSolutionNotificationString(DataObject dobj, String text) throws Exception {
        return getNotificationString(dobj, text);
    }

    public String replaceProFields(DataObject proDObject, String text, HttpServletRequest request) throws Exception {
        return getNotificationString(proDObject, text);
    }

    public String replaceOrgDetails(DataObject orgDObject, String text) throws Exception {
        return getNotificationString(orgDObject, text);
    }

    public String replaceContactAddfields(DataObject contactDObject, String text, HttpServletRequest request) throws Exception {
        return getNotificationString(contactDObject, text);
    }

    /** "$Notes" becomes the notes, one per line: who wrote it, when, and the text. */
    public String replaceNotes(String text, List notes, HttpServletRequest request) throws Exception {
        if (text == null || text.indexOf("$Notes") < 0) {
            return text;
        }
        StringBuilder sb = new StringBuilder();
        // Each note is a map with USERNAME, RECORDEDDATE and DESCRIPTION. A date that is not a
        // Long gives empty parentheses, for example "alice (): Done<br>".
        for (Object note : notes) {
            Map map = (Map) note;
            Object date = map.get("RECORDEDDATE");
            sb.append(map.get("USERNAME")).append(" (")
              .append(date instanceof Long ? NotificationFactory.formateDate((Long) date, "dd-MMM-yyyy HH:mm") : "")
              .append("): ").append(map.get("DESCRIPTION")).append("<br>");
        }
        // String.replace puts the same block of notes in place of every "$Notes" in the text.
        return text.replace("$Notes", sb.toString());
    }

    /** "$TimeEntry" becomes a table of the time entries in the model. */
    public String replaceTimeEntry(String text, CVTableModelImpl model, HttpServletRequest request) throws Exception {
        // A null model leaves the placeholder in the text as it is.
        if (text == null || text.indexOf("$TimeEntry") < 0 || model == null) {
            return text;
        }
        // The header row lists the model's column names, and the body has one row per model row,
        // with null cells written as empty.
        StringBuilder sb = new StringBuilder("<table border=\"1\"><tr>");
        for (int c = 0; c < model.getColumnCount(); c++) {
            sb.append("<th>").append(model.getColumnName(c)).append("</th>");
        }
        sb.append("</tr>");
        for (int r = 0; r < model.getRowCount(); r++) {
            sb.append("<tr>");
            for (int c = 0; c < model.getColumnCount(); c++) {
                Object v = model.getValueAt(r, c);
                sb.append("<td>").append(v == null ? "" : v).append("</td>");
            }
            sb.append("</tr>");
        }
        return text.replace("$TimeEntry", sb.append("</table>").toString());
    }

    /** The placeholders that a template of the type may use, for the template editor. */
    public static ArrayList getOptionsForType(HttpServletRequest request, String notifType) {
        String group = "Request";
        // The group defaults to "Request". Any other key found inside the type name replaces it,
        // for example "Notify_Solution_Added" gives "Solution". If several keys match, HashMap
        // iteration order decides which one wins.
        for (String key : OPTIONS.keySet()) {
            if (notifType != null && notifType.indexOf(key) >= 0 && !"Request".equals(key)) {
                group = key;
            }
        }
        // A type starting with "Organization" always uses the Account group, whatever the loop
        // chose.
        if (notifType != null && notifType.startsWith("Organization")) {
            group = "Account";
        }
        ArrayList list = new ArrayList();
        for (String field : OPTIONS.get(group)) {
            CommonListForm form = new CommonListForm();
            // The id carries the "$" so that the editor can insert it as a ready placeholder,
            // while the name is the bare field.
            form.setId("$" + field);
            form.setName(field);
            list.add(form);
        }
        return list;
    }

    /**
     * Mails a new login's details to the contact, with the template "EMail_Requester_On_Login_Info".
     * The map holds userID, email, userName, userPwd, fullName and departmentID.
     */
    public boolean mailRequesterOnLoginInfo(HashMap details) throws Exception {
        String email = (String) details.get("email");
        // Without an address, or without a subject and content for the type, nothing is sent and
        // the method returns false.
        if (email == null || "".equals(email.trim())) {
            return false;
        }
        Long departmentID = (Long) details.get("departmentID");
        String subject = getSubjectConfiguration("EMail_Requester_On_Login_Info", departmentID);
        String content = getContentConfiguration("EMail_Requester_On_Login_Info", departmentID);
        if (subject == null || content == null) {
            return false;
        }
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("UserName", details.get("userName"));
        values.put("LoginName", details.get("userName"));
        values.put("Password", details.get("userPwd"));
        values.put("ContactName", details.get("fullName"));
        values.put("FullName", details.get("fullName"));
        // Only the five keys set above are filled; any other "$Name" in the template stays as
        // written, because fill keeps a match whose lookup returns null.
        subject = fill(subject, values::get);
        content = fill(content, values::get);
        String messageID = NotificationFactory.getInstance().sendMailNotification(email, subject, content, null, "text/html", null, null, departmentID, null, null);
        // The notification table row is written whether or not sending produced a message id; the
        // return value alone reports success.
        NotificationFactory.getInstance().populateNotificationTable((Long) details.get("userID"), null, subject, content, "LOGININFO", messageID, email);
        return messageID != null;
    }

    private interface Lookup {
        Object valueOf(String placeholder) throws Exception;
    }

    /**
     * Walks each placeholder match in order and appends the text before it, followed by the
     * looked-up value or, on null, the original match. For example, "Request $RequestId: $Title"
     * with WORKORDERID 42 and TITLE "Printer" gives "Request 42: Printer".
     */
    private static String fill(String text, Lookup lookup) throws Exception {
        if (text == null) {
            return null;
        }
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            Object value = lookup.valueOf(m.group(1));
            // quoteReplacement keeps "$" and "\" inside values from being read as group references
            // by appendReplacement.
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : value.toString()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** The display value of a placeholder: a named field, else a column of that name in any table. */
    private Object getFieldValue(DataObject dobj, String placeholder) throws Exception {
        // The first FIELDS entry with this name whose table is present wins. When none of the
        // named tables is present, the search falls through to the generic column search below.
        for (String[] field : FIELDS) {
            if (field[0].equals(placeholder) && dobj.containsTable(field[1])) {
                return display(field[2], dobj.getFirstValue(field[1], field[2]));
            }
        }
        // Generic fallback, for example "$Sold_Date" becomes column SOLD_DATE. The first table in
        // getTableNames order whose first row has that column supplies the value.
        String column = placeholder.toUpperCase();
        for (Object table : dobj.getTableNames()) {
            Row row = dobj.getFirstRow((String) table);
            if (row != null && row.getColumns().contains(column)) {
                return display(column, row.get(column));
            }
        }
        // A null result keeps the placeholder in the text. A field that is present but null
        // instead becomes "" through display.
        return null;
    }

    /**
     * Turns raw column values into text for templates: times become formatted dates, and user,
     * status, priority and similar ids become names through CommonUtil, with "" as the fallback.
     */
    private Object display(String column, Object value) throws Exception {
        if (value == null) {
            return "";
        }
        if (column.endsWith("TIME") || column.endsWith("DATE")) {
            // A time of 0 or less is one that is not set (a request without a due-by time).
            return !(value instanceof Long) ? value : (Long) value > 0 ? NotificationFactory.formateDate((Long) value, "dd-MMM-yyyy HH:mm") : "";
        }
        if ("REQUESTERID".equals(column) || "OWNERID".equals(column) || "CREATEDBYID".equals(column)) {
            return CommonUtil.getUserName((Long) value, "");
        }
        if ("STATUSID".equals(column)) {
            // The status, priority, level, mode, category, subcategory and item ids are cast to
            // Integer here and in the checks that follow.
            return CommonUtil.getStatusName((Integer) value, "", "StatusName");
        }
        if ("PRIORITYID".equals(column)) {
            return CommonUtil.getPriorityName((Integer) value, "");
        }
        if ("LEVELID".equals(column)) {
            return CommonUtil.getLevelName((Integer) value, "");
        }
        if ("MODEID".equals(column)) {
            return CommonUtil.getModeName((Integer) value, "");
        }
        if ("CATEGORYID".equals(column)) {
            return CommonUtil.getCategoryName((Integer) value, "");
        }
        if ("SUBCATEGORYID".equals(column)) {
            return CommonUtil.getSubCategoryName((Integer) value, "");
        }
        if ("ITEMID".equals(column)) {
            return CommonUtil.getItemName((Integer) value, "");
        }
        return value;
    }
}
