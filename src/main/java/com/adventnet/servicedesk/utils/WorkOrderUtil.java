package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ejb.PersistenceRemote;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.helpdesk.WorkOrderForm;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.workorder.form.RequestChargeForm;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The rules of a request (work order): its fields and definitions, status and owner changes,
 * history, notes, resolution, trash, links and the list views.
 */
public class WorkOrderUtil {
    private static WorkOrderUtil instance = null;
    private static final Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

    public static synchronized WorkOrderUtil getInstance() {
        if (instance == null) {
            instance = new WorkOrderUtil();
        }
        return instance;
    }

    private static PersistenceRemote persistence() throws Exception {
        return ResourcesUtil.getInstance().getPersistenceRemote();
    }

    private static DBUtilities db() {
        return DBUtilities.getInstance();
    }

    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    private static Criteria in(String table, String column, Object[] values) {
        return new Criteria(Column.getColumn(table, column), values, QueryConstants.IN);
    }

    private static Long[] toLongs(String[] ids) {
        List<Long> list = new ArrayList<Long>();
        for (String id : ids == null ? new String[0] : ids) {
            for (String part : id.split(",")) {
                if (part.trim().length() > 0) {
                    list.add(Long.valueOf(part.trim()));
                }
            }
        }
        return list.toArray(new Long[list.size()]);
    }

    private static Long userOf(HttpServletRequest request) {
        return request == null ? null : (Long) request.getSession().getAttribute("userID");
    }

    private static Long departmentOf(Long woID) throws Exception {
        return (Long) db().getResultObject("WorkOrder", eq("WorkOrder", "WORKORDERID", woID), "DEPARTMENTID");
    }

    /** The number with that many digits after the point; the text itself when it is no number. */
    public static String formatDigit(String number, int digits) {
        try {
            StringBuilder pattern = new StringBuilder("0");
            for (int i = 0; i < digits; i++) {
                pattern.append(i == 0 ? ".0" : "0");
            }
            return new DecimalFormat(pattern.toString()).format(Double.parseDouble(number));
        } catch (NumberFormatException e) {
            return number;
        }
    }

    /** Milliseconds as "H hrs M min". */
    public static String getDisplayTime(long millis) {
        long minutes = millis / 60000;
        return (minutes / 60) + " hrs " + (minutes % 60) + " min";
    }

    public static String getDisplayTime(Long millis, HttpServletRequest request) {
        return getDisplayTime(millis == null ? 0L : millis.longValue());
    }

    public String getTime(String millis, HttpServletRequest request) {
        return getDisplayTime(millis == null || millis.length() == 0 ? 0L : Long.parseLong(millis.trim()));
    }

    /** Comma-separated ids as Longs, without repeats. */
    public Long[] getIdAsArray(String ids) {
        LinkedHashSet<Long> set = new LinkedHashSet<Long>(Arrays.asList(toLongs(new String[]{ids})));
        return set.toArray(new Long[set.size()]);
    }

    /** Runs the given select SQL and answers its first column (request ids). */
    public Long[] getAllIdsStringArray(String sql) throws Exception {
        List<Long> ids = new ArrayList<Long>();
        java.sql.Connection con = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
        try (java.sql.Statement st = con.createStatement(); java.sql.ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                ids.add(Long.valueOf(rs.getLong(1)));
            }
        } finally {
            con.close();
        }
        return ids.toArray(new Long[ids.size()]);
    }

    public ArrayList<Long> getUniqueParentIdsAsList(Long[] ids) {
        return new ArrayList<Long>(new LinkedHashSet<Long>(Arrays.asList(ids)));
    }

    /**
     * The id of the name in the map: its value where the map is keyed by names, else the key
     * (an id) whose value is the name, compared without case.
     */
    public Object getRelatedId(Map map, String name) {
        if (name == null || map.containsKey(name)) {
            return name == null ? null : map.get(name);
        }
        for (Object key : map.keySet()) {
            if (name.equalsIgnoreCase(String.valueOf(map.get(key)))) {
                return key;
            }
        }
        return null;
    }

    /** "op succeeded for ..." and "op failed for ..." for the two id lists. */
    public String getOpertionMessage(ArrayList done, ArrayList notDone, HttpServletRequest request, String operation) {
        return getOpertionMessage(done, notDone, request, operation, null);
    }

    public String getOpertionMessage(ArrayList done, ArrayList notDone, HttpServletRequest request, String operation, String target) {
        StringBuilder msg = new StringBuilder();
        String op = target == null ? operation : operation + " " + target;
        if (done != null && !done.isEmpty()) {
            msg.append(op).append(" succeeded for request(s) ").append(join(done)).append('.');
        }
        if (notDone != null && !notDone.isEmpty()) {
            msg.append(msg.length() > 0 ? " " : "").append(op).append(" failed for request(s) ").append(join(notDone)).append('.');
        }
        return msg.toString();
    }

    private static String join(List ids) {
        StringBuilder sb = new StringBuilder();
        for (Object id : ids) {
            sb.append(sb.length() > 0 ? ", " : "").append(id);
        }
        return sb.toString();
    }

    public static String updateImageURLInData(HttpServletRequest request, String data, Long id) throws Exception {
        return SDUtil.updateImageURLInData(request, data, id);
    }

    /**
     * Records the error in the error log that the admin screen lists and, while "email system errors"
     * is on (DefaultConfig.do saveGeneralNotifRules), mails it to the users chosen there.
     */
    public void notifySystemError(String subject, String message) throws Exception {
        logger.log(Level.SEVERE, "{0}: {1}", new Object[]{subject, message});
        Row row = new Row("ErrorLog");
        row.set("ERRORMODULE", "System");
        row.set("SUBERRORMODULE", subject);
        row.set("MESSAGE", message);
        row.set("OCCURREDTIME", Long.valueOf(System.currentTimeMillis()));
        DataObject dobj = persistence().constructDataObject();
        dobj.addRow(row);
        persistence().add(dobj);
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        String escalateToID = sdUtil.getGlobalConfigValue("SystemErrorNotification", "ESCALATETOID");
        if ("on".equals(sdUtil.getGlobalConfigValue("SystemErrorNotification", "EmailSystemError")) && escalateToID != null) {
            for (Object userID : sdUtil.getNotifyUsers(Long.valueOf(escalateToID))) {
                com.adventnet.servicedesk.notification.util.NotificationFactory.getInstance().sendMailNotification(
                        sdUtil.getUserEMailID((Long) userID), subject, message, null, "text/html", null, null, null, null, (String) null);
            }
        }
    }

    private Hashtable definitions(String table, String idCol, String nameCol, Criteria crit, Object selected, Join join) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(new Table(table));
        sq.addSelectColumn(new Column(table, "*"));
        if (join != null) {
            sq.addJoin(join);
        }
        Criteria notDeleted = eq(table, "ISDELETED", Boolean.FALSE);
        Criteria c = crit == null ? notDeleted : crit.and(notDeleted);
        if (selected != null) {
            c = c.or(eq(table, idCol, selected));
        }
        sq.setCriteria(c);
        return db().getKeyValueListAsHashtable(table, null, null, idCol, nameCol, persistence().get(sq));
    }

    /** Category id to name, of the department, not deleted. */
    public Hashtable categoryDefinition(Long departmentID) throws Exception {
        return definitions("CategoryDefinition", "CATEGORYID", "CATEGORYNAME", eq("CategoryDefinition", "DEPARTMENTID", departmentID), null, null);
    }

    public ArrayList getCategoryAsList(Long departmentID, Object selected) throws Exception {
        return new ArrayList(new TreeMap(invert(categoryDefinition(departmentID))).values());
    }

    private static Map invert(Map map) {
        Map result = new HashMap();
        for (Object key : map.keySet()) {
            result.put(map.get(key), key);
        }
        return result;
    }

    private Join categoryJoin(String table) {
        return new Join(table, "CategoryDefinition", new String[]{"CATEGORYID"}, new String[]{"CATEGORYID"}, Join.INNER_JOIN);
    }

    public Hashtable subCategoryDefinition(Long departmentID) throws Exception {
        return definitions("SubCategoryDefinition", "SUBCATEGORYID", "NAME", eq("CategoryDefinition", "DEPARTMENTID", departmentID), null, categoryJoin("SubCategoryDefinition"));
    }

    public Hashtable popupSubCategoryDefinition(Long departmentID) throws Exception {
        return subCategoryDefinition(departmentID);
    }

    public Hashtable itemDefinition(Long departmentID) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(new Table("ItemDefinition"));
        sq.addSelectColumn(new Column("ItemDefinition", "*"));
        sq.addJoin(new Join("ItemDefinition", "SubCategoryDefinition", new String[]{"SUBCATEGORYID"}, new String[]{"SUBCATEGORYID"}, Join.INNER_JOIN));
        sq.addJoin(categoryJoin("SubCategoryDefinition"));
        sq.setCriteria(eq("CategoryDefinition", "DEPARTMENTID", departmentID).and(eq("ItemDefinition", "ISDELETED", Boolean.FALSE)));
        return db().getKeyValueListAsHashtable("ItemDefinition", null, null, "ITEMID", "NAME", persistence().get(sq));
    }

    public Hashtable popupItemDefinition(Long departmentID) throws Exception {
        return itemDefinition(departmentID);
    }

    /** Priorities not deleted, and the selected one even when deleted. */
    public Hashtable priorityDefinition(Long departmentID, Integer selected) throws Exception {
        return definitions("PriorityDefinition", "PRIORITYID", "PRIORITYNAME", null, selected, null);
    }

    public Hashtable levelDefinition(Long departmentID, Integer selected) throws Exception {
        return definitions("LevelDefinition", "LEVELID", "LEVELNAME", null, selected, null);
    }

    public Hashtable modeDefinition(Long departmentID, Integer selected) throws Exception {
        return definitions("ModeDefinition", "MODEID", "MODENAME", null, selected, null);
    }

    public Hashtable groupDefinition(Long departmentID) throws Exception {
        return groupDefinition(departmentID, null);
    }

    public Hashtable groupDefinition(Long departmentID, Long selected) throws Exception {
        return definitions("QueueDefinition", "QUEUEID", "QUEUENAME", eq("QueueDefinition", "DEPARTMENTID", departmentID), selected, null);
    }

    /** Statuses of the department (narrowed by extra when given), and the selected one even when deleted. */
    public Hashtable statusDefinition(Long departmentID, Integer selected, Criteria extra) throws Exception {
        Criteria crit = eq("StatusDefinition", "DEPARTMENTID", departmentID);
        return definitions("StatusDefinition", "STATUSID", "STATUSNAME", extra == null ? crit : crit.and(extra), selected, null);
    }

    public Hashtable statusDefinition(HttpServletRequest request, Long departmentID, Integer selected) throws Exception {
        return statusDefinition(departmentID, selected, null);
    }

    /** Request template id to name, of the department, not deleted. */
    public Hashtable templateDefinition(Long departmentID) throws Exception {
        return definitions("RequestTemplate_List", "TEMPLATEID", "TEMPLATENAME", eq("RequestTemplate_List", "DEPARTMENTID", departmentID), null, null);
    }

    /** As templateDefinition, with the ids as strings. */
    public Hashtable templateDefinitionStr(Long departmentID) throws Exception {
        Hashtable result = new Hashtable();
        Hashtable templates = templateDefinition(departmentID);
        for (Object id : templates.keySet()) {
            result.put(id.toString(), templates.get(id));
        }
        return result;
    }

    /** The department's default request template. */
    public Long getDefaultTemplateId(Long departmentID) throws Exception {
        return (Long) db().getResultObject("RequestTemplate_List", eq("RequestTemplate_List", "DEPARTMENTID", departmentID)
                .and(eq("RequestTemplate_List", "ISDEFAULT", Boolean.TRUE)), "TEMPLATEID");
    }

    /** Status ids of the department that are not pending (resolved and closed ones). */
    public ArrayList getCompleteWoStatusID(Long departmentID) throws Exception {
        return new ArrayList(SelectQueryUtil.getInstance().getStatusIdVec("closed", departmentID));
    }

    public boolean checkQueueTech(Long queueID, Long technicianID) throws Exception {
        if (queueID == null || technicianID == null) {
            return false;
        }
        return db().getResultObject("Queue_Technician", eq("Queue_Technician", "QUEUEID", queueID).and(eq("Queue_Technician", "TECHNICIANID", technicianID)), "QUEUEID") != null;
    }

    /** Ids of the groups that the technician belongs to. */
    public ArrayList getGroupListForTechnician(Long technicianID) throws Exception {
        return new ArrayList(SelectQueryUtil.getInstance().getQueueForTech(technicianID));
    }

    public String getWorkOrderDescription(Long woID) throws Exception {
        Object desc = db().getResultObject("WorkOrderToDescription", eq("WorkOrderToDescription", "WORKORDERID", woID), "FULLDESCRIPTION");
        if (desc == null) {
            desc = db().getResultObject("WorkOrder", eq("WorkOrder", "WORKORDERID", woID), "DESCRIPTION");
        }
        return (String) desc;
    }

    /** Request id to its short description. */
    public HashMap<Long, String> getDescriptionForRequests(ArrayList requestIDs) throws Exception {
        HashMap<Long, String> result = new HashMap<Long, String>();
        if (requestIDs == null || requestIDs.isEmpty()) {
            return result;
        }
        DataObject dobj = db().getRows("WorkOrder", in("WorkOrder", "WORKORDERID", requestIDs.toArray()));
        for (Iterator it = dobj.getRows("WorkOrder"); it.hasNext();) {
            Row row = (Row) it.next();
            result.put((Long) row.get("WORKORDERID"), (String) row.get("DESCRIPTION"));
        }
        return result;
    }

    /** Sets the request's last-updated time. */
    public boolean updateLastUpdatedTime(Long woID, Long time) throws Exception {
        return db().updateColumnStatus("WorkOrder", "LASTUPDATED", time, eq("WorkOrder", "WORKORDERID", woID));
    }

    public Long getParentReqIDForConversation(Long conversationID) throws Exception {
        return (Long) db().getResultObject("Conversation", eq("Conversation", "CONVERSATIONID", conversationID), "WORKORDERID");
    }

    public Long getWoIDForTimeEntry(Long requestChargeID) throws Exception {
        return (Long) db().getResultObject("RequestCharges", eq("RequestCharges", "REQUESTCHARGEID", requestChargeID), "WORKORDERID");
    }

    /** A new history row of the request (not yet saved). */
    public Row createHistoryRow(Long woID, Long userID, String operation) {
        Row row = new Row("WorkOrderHistory");
        row.set("WORKORDERID", woID);
        row.set("OPERATIONOWNERID", userID);
        row.set("OPERATION", operation);
        row.set("OPERATIONTIME", Long.valueOf(System.currentTimeMillis()));
        return row;
    }

    /** A history diff row of the history row historyID (not yet saved). */
    public Row createHistoryDiffRow(Object historyID, String column, String previous, String current) {
        Row diff = new Row("WorkOrderHistoryDiff");
        diff.set("HISTORYID", historyID);
        diff.set("COLUMNNAME", column);
        diff.set("PREV_VALUE", previous);
        diff.set("CURRENT_VALUE", current);
        return diff;
    }

    /** The display text of a history value: names for user, status, priority, category and group ids. */
    public String resolveColumnValue(com.calvodex.supportcenter.apiv2.util.SDResourceBundle bundle, String column, Object value) throws Exception {
        if (value == null || value.toString().length() == 0) {
            return "";
        }
        String[][] lookups = {
            {"OWNERID", "AaaUser", "USER_ID", "FIRST_NAME"}, {"REQUESTERID", "AaaUser", "USER_ID", "FIRST_NAME"},
            {"STATUSID", "StatusDefinition", "STATUSID", "STATUSNAME"}, {"PRIORITYID", "PriorityDefinition", "PRIORITYID", "PRIORITYNAME"},
            {"CATEGORYID", "CategoryDefinition", "CATEGORYID", "CATEGORYNAME"}, {"QUEUEID", "QueueDefinition", "QUEUEID", "QUEUENAME"},
            {"LEVELID", "LevelDefinition", "LEVELID", "LEVELNAME"}, {"MODEID", "ModeDefinition", "MODEID", "MODENAME"},
        };
        for (String[] l : lookups) {
            if (l[0].equals(column)) {
                Object id = l[1].equals("AaaUser") || l[1].equals("QueueDefinition") ? (Object) Long.valueOf(value.toString()) : (Object) Integer.valueOf(value.toString());
                Object name = db().getResultObject(l[1], eq(l[1], l[2], id), l[3]);
                return name == null ? value.toString() : name.toString();
            }
        }
        return value.toString();
    }

    private void addHistory(Long woID, Long userID, String operation, String description, String column, Object prev, Object current) throws Exception {
        DataObject dobj = persistence().constructDataObject();
        Row row = createHistoryRow(woID, userID, operation);
        if (description != null) {
            row.set("DESCRIPTION", description);
        }
        dobj.addRow(row);
        if (column != null) {
            dobj.addRow(createHistoryDiffRow(row.get("HISTORYID"), column, prev == null ? null : prev.toString(), current == null ? null : current.toString()));
        }
        persistence().add(dobj);
    }

    public void addWOHistory(Long userID, Long woID, String operation) throws Exception {
        addHistory(woID, userID, operation, null, null, null, null);
        updateLastUpdatedTime(woID, Long.valueOf(System.currentTimeMillis()));
    }

    /** A DataObject holding one history row per request in woStatesDO, for operation. */
    public DataObject createHistory(DataObject woStatesDO, Long userID, String operation, Object description) throws Exception {
        return createHistory(woStatesDO, userID, operation, description, null, null);
    }

    public DataObject createHistory(DataObject woStatesDO, Long userID, String operation, Object description, Object unused, Long time) throws Exception {
        DataObject history = persistence().constructDataObject();
        String table = woStatesDO.containsTable("WorkOrderStates") ? "WorkOrderStates" : "WorkOrder";
        for (Iterator it = woStatesDO.getRows(table); it.hasNext();) {
            Row row = createHistoryRow((Long) ((Row) it.next()).get("WORKORDERID"), userID, operation);
            if (description != null) {
                row.set("DESCRIPTION", description.toString());
            }
            if (time != null) {
                row.set("OPERATIONTIME", time);
            }
            history.addRow(row);
        }
        return history;
    }

    /**
     * One history row per child request (operation, messages[0]) and one for the parent
     * (operation messages[2], messages[1]); messages are {child message, parent message, parent operation}.
     */
    public void addWOActionHistory(ArrayList ids, Long parentID, Long userID, String[] messages, String operation) throws Exception {
        DataObject dobj = persistence().constructDataObject();
        for (int i = 0; i < ids.size(); i++) {
            Row row = createHistoryRow((Long) ids.get(i), userID, operation);
            row.set("DESCRIPTION", messages[0]);
            dobj.addRow(row);
        }
        Row parent = createHistoryRow(parentID, userID, messages[2]);
        parent.set("DESCRIPTION", messages[1]);
        dobj.addRow(parent);
        persistence().add(dobj);
    }

    /** Adds to historyDO one history row, naming the rule, per business rule applied (rule ids) to its request. */
    public void addBusinessRuleHistory(DataObject historyDO, ArrayList ruleIDs) throws Exception {
        if (ruleIDs == null || ruleIDs.isEmpty() || !historyDO.containsTable("WorkOrderHistory")) {
            return;
        }
        Row first = historyDO.getFirstRow("WorkOrderHistory");
        for (Object rule : ruleIDs) {
            Row row = createHistoryRow((Long) first.get("WORKORDERID"), (Long) first.get("OPERATIONOWNERID"), "BUSINESSRULE");
            row.set("DESCRIPTION", db().getResultObject("RuleDefinition", eq("RuleDefinition", "RULEID", rule), "RULENAME"));
            historyDO.addRow(row);
        }
    }

    public void addDelFollowerHistory(Long woID, Long userID, JSONObject json) throws Exception {
        addHistory(woID, userID, "UPDATE", "Followers removed: " + json, null, null, null);
    }

    /** The request's history, newest first ("asc" sortBy for oldest first), with each change. */
    public JSONObject getWOHistoryJSON(Long woID, String sortBy, HttpServletRequest request) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(new Table("WorkOrderHistory"));
        sq.addSelectColumn(new Column("WorkOrderHistory", "*"));
        sq.addSelectColumn(new Column("WorkOrderHistoryDiff", "*"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        sq.addJoin(new Join("WorkOrderHistory", "WorkOrderHistoryDiff", new String[]{"HISTORYID"}, new String[]{"HISTORYID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("WorkOrderHistory", "AaaUser", new String[]{"OPERATIONOWNERID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        sq.setCriteria(eq("WorkOrderHistory", "WORKORDERID", woID));
        sq.addSortColumn(new SortColumn(Column.getColumn("WorkOrderHistory", "OPERATIONTIME"), "asc".equalsIgnoreCase(sortBy)));
        DataObject dobj = persistence().get(sq);
        Hashtable names = db().getKeyValueListAsHashtable("AaaUser", null, null, "USER_ID", "FIRST_NAME", dobj);
        JSONArray list = new JSONArray();
        if (dobj.containsTable("WorkOrderHistory")) {
            for (Iterator it = dobj.getRows("WorkOrderHistory"); it.hasNext();) {
                Row row = (Row) it.next();
                JSONObject entry = new JSONObject();
                entry.put("historyID", row.get("HISTORYID"));
                entry.put("operation", row.get("OPERATION"));
                entry.put("description", row.get("DESCRIPTION"));
                entry.put("time", row.get("OPERATIONTIME"));
                entry.put("by", names.get(row.get("OPERATIONOWNERID")));
                JSONArray diffs = new JSONArray();
                if (dobj.containsTable("WorkOrderHistoryDiff")) {
                    for (Iterator d = dobj.getRows("WorkOrderHistoryDiff", eq("WorkOrderHistoryDiff", "HISTORYID", row.get("HISTORYID"))); d.hasNext();) {
                        Row diff = (Row) d.next();
                        JSONObject change = new JSONObject();
                        change.put("column", diff.get("COLUMNNAME"));
                        change.put("from", diff.get("PREV_VALUE"));
                        change.put("to", diff.get("CURRENT_VALUE"));
                        diffs.put(change);
                    }
                }
                entry.put("changes", diffs);
                list.put(entry);
            }
        }
        JSONObject json = new JSONObject();
        json.put("history", list);
        return json;
    }

    private Integer statusOf(Long woID) throws Exception {
        return (Integer) db().getResultObject("WorkOrderStates", eq("WorkOrderStates", "WORKORDERID", woID), "STATUSID");
    }

    private boolean isPending(Integer statusID) throws Exception {
        Object pending = db().getResultObject("StatusDefinition", eq("StatusDefinition", "STATUSID", statusID), "ISPENDING");
        return !Boolean.FALSE.equals(pending);
    }

    /**
     * Moves the request to the status: a status that is not pending stamps the completed time, a
     * pending one clears it; the change goes into the history and the last-updated time.
     * Answers false when the request already has that status.
     */
    public boolean changeStatus(Long woID, Integer statusID, Long userID) throws Exception {
        Integer old = statusOf(woID);
        if (statusID == null || statusID.equals(old)) {
            return false;
        }
        long now = System.currentTimeMillis();
        db().updateColumnStatus("WorkOrderStates", "STATUSID", statusID, eq("WorkOrderStates", "WORKORDERID", woID));
        db().updateColumnStatus("WorkOrder", "COMPLETEDTIME", Long.valueOf(isPending(statusID) ? 0L : now), eq("WorkOrder", "WORKORDERID", woID));
        String internal = (String) db().getResultObject("StatusDefinition", eq("StatusDefinition", "STATUSID", statusID), "INTERNALNAME");
        addHistory(woID, userID, "Closed".equals(internal) ? "CLOSE" : "UPDATE", null, "STATUSID", old, statusID);
        updateLastUpdatedTime(woID, Long.valueOf(now));
        return true;
    }

    private Boolean toStatus(String woIDs, Long userID, String internalName) throws Exception {
        boolean changed = false;
        for (Long woID : toLongs(new String[]{woIDs})) {
            Integer statusID = SelectQueryUtil.getInstance().getStatusID(internalName, departmentOf(woID));
            changed |= changeStatus(woID, statusID, userID);
        }
        return Boolean.valueOf(changed);
    }

    /** Closes the requests (comma-separated ids). */
    public Boolean closeRequest(String woIDs, Long userID, String protocol) throws Exception {
        return toStatus(woIDs, userID, "Closed");
    }

    /** Closes the requests; closeParams ISFCR marks them resolved at the first call. */
    public Boolean closeRequest(String woIDs, Long userID, String protocol, Hashtable closeParams, boolean notify) throws Exception {
        Boolean closed = closeRequest(woIDs, userID, protocol);
        if (closed.booleanValue() && closeParams != null && closeParams.get("ISFCR") != null) {
            for (Long woID : toLongs(new String[]{woIDs})) {
                db().updateColumnStatus("WorkOrderStates", "ISFCR", closeParams.get("ISFCR"), eq("WorkOrderStates", "WORKORDERID", woID));
            }
        }
        return closed;
    }

    public Boolean resolveRequest(String woIDs, Long userID, String protocol) throws Exception {
        return toStatus(woIDs, userID, "Resolved");
    }

    public Boolean resolveRequest(String woIDs, Long userID, String protocol, Long time) throws Exception {
        return resolveRequest(woIDs, userID, protocol);
    }

    /** Reopens the requests; the comments go into the history. */
    public Boolean openRequest(String woIDs, Long userID, String protocol, String comments) throws Exception {
        Boolean changed = toStatus(woIDs, userID, "Open");
        if (comments != null && comments.trim().length() > 0) {
            for (Long woID : toLongs(new String[]{woIDs})) {
                addHistory(woID, userID, "UPDATE", comments, null, null, null);
            }
        }
        return changed;
    }

    public void setRequestToCompletedStatus(String woIDs, Long userID, Integer statusID) throws Exception {
        for (Long woID : toLongs(new String[]{woIDs})) {
            changeStatus(woID, statusID, userID);
        }
    }

    public void setRequestToCompletedStatus(String woIDs, Long userID, Integer statusID, Long time, Boolean notify) throws Exception {
        setRequestToCompletedStatus(woIDs, userID, statusID);
    }

    /** newStatus is a status id, or the internal name of a status of the request's department. */
    public void changeWOStatus(Long woID, HttpServletRequest request, String newStatus) throws Exception {
        Integer statusID = newStatus.matches("\\d+") ? Integer.valueOf(newStatus) : SelectQueryUtil.getInstance().getStatusID(newStatus, departmentOf(woID));
        changeStatus(woID, statusID, userOf(request));
    }

    /** The status of the form (a status id) for the request. */
    public boolean updateRequestStatus(String woID, WorkOrderForm form, Long userID, HttpServletRequest request) throws Exception {
        String status = form.getStatus();
        if (status == null || status.length() == 0 || "-1".equals(status)) {
            return false;
        }
        changeStatus(Long.valueOf(woID), Integer.valueOf(status), userID);
        return true;
    }

    /**
     * Closes each request that its closing rules allow (checkClosability); request attribute
     * "message" says which were closed.
     */
    public String closeWorkOrderList(String[] woIDs, HttpServletRequest request, Long departmentID) throws Exception {
        ArrayList closed = new ArrayList();
        ArrayList notClosed = new ArrayList();
        Long userID = userOf(request);
        for (Long woID : toLongs(woIDs)) {
            if (checkClosability(woID.toString(), new ArrayList()).booleanValue() && toStatus(woID.toString(), userID, "Closed").booleanValue()) {
                closed.add(woID);
            } else {
                notClosed.add(woID);
            }
        }
        request.setAttribute("message", getOpertionMessage(closed, notClosed, request, "Close"));
        return notClosed.isEmpty() ? "Success" : "Failure";
    }

    /**
     * Assigns the requests to the technician ("pickUp" mode: the user takes them). Request
     * attributes AssignWOIDS and notAssignWOIDS list the requests assigned and those that already
     * had that owner.
     */
    public void setOwnerForRequest(Long ownerID, String[] woIDs, HttpServletRequest request, String mode) throws Exception {
        ArrayList[] result = assign(ownerID, woIDs, userOf(request));
        request.setAttribute("AssignWOIDS", result[0]);
        request.setAttribute("notAssignWOIDS", result[1]);
    }

    public void setOwnerForRequest(Long ownerID, String[] woIDs, Long userID, Object mode) throws Exception {
        assign(ownerID, woIDs, userID);
    }

    private ArrayList[] assign(Long ownerID, String[] woIDs, Long userID) throws Exception {
        ArrayList assigned = new ArrayList();
        ArrayList notAssigned = new ArrayList();
        for (Long woID : toLongs(woIDs)) {
            Object old = db().getResultObject("WorkOrderStates", eq("WorkOrderStates", "WORKORDERID", woID), "OWNERID");
            if (ownerID == null ? old == null : ownerID.equals(old)) {
                notAssigned.add(woID);
                continue;
            }
            db().updateColumnStatus("WorkOrderStates", "OWNERID", ownerID, eq("WorkOrderStates", "WORKORDERID", woID));
            addHistory(woID, userID, ownerID == null ? "UPDATE" : "ASSIGN", null, "OWNERID", old, ownerID);
            updateLastUpdatedTime(woID, Long.valueOf(System.currentTimeMillis()));
            assigned.add(woID);
        }
        return new ArrayList[]{assigned, notAssigned};
    }

    public void removeOwnerForRequest(String[] woIDs, Long userID) throws Exception {
        assign(null, woIDs, userID);
    }

    /**
     * Splits the requests into those the technician may take ("PROCEED": its owner is someone else
     * or no one and the technician is in the request's group, if any) and the others ("CONFLICT");
     * "TITLE" maps each id to its title.
     */
    public HashMap validateAssignTechForWO(Long ownerID, ArrayList woIDs, HttpServletRequest request) throws Exception {
        ArrayList proceed = new ArrayList();
        ArrayList conflict = new ArrayList();
        HashMap titles = new HashMap();
        for (Object id : woIDs) {
            Long woID = Long.valueOf(id.toString());
            titles.put(woID, db().getResultObject("WorkOrder", eq("WorkOrder", "WORKORDERID", woID), "TITLE"));
            Long queueID = (Long) db().getResultObject("WorkOrder_Queue", eq("WorkOrder_Queue", "WORKORDERID", woID), "QUEUEID");
            Object owner = db().getResultObject("WorkOrderStates", eq("WorkOrderStates", "WORKORDERID", woID), "OWNERID");
            if ((owner == null || !owner.equals(ownerID)) && (queueID == null || checkQueueTech(queueID, ownerID))) {
                proceed.add(woID);
            } else {
                conflict.add(woID);
            }
        }
        HashMap data = new HashMap();
        data.put("PROCEED", proceed);
        data.put("CONFLICT", conflict);
        data.put("TITLE", titles);
        return data;
    }

    /**
     * Adds a note to the request; isPublic "true" shows it to the requester. With notifyTech "on"
     * the note is mailed (notifyNote). Answers the note's id.
     */
    public Long addNotes(Long woID, String text, Long userID, String isPublic, String notifyTech, String userType) throws Exception {
        return addNotes(woID, text, userID, isPublic, notifyTech, userType, null);
    }

    public Long addNotes(Long woID, String text, Long userID, String isPublic, String notifyTech, String userType, String notifyList) throws Exception {
        Row row = new Row("Notes");
        row.set("WORKORDERID", woID);
        row.set("USERID", userID);
        row.set("NOTESTEXT", text);
        row.set("ISPUBLIC", Boolean.valueOf("true".equalsIgnoreCase(isPublic) || "on".equalsIgnoreCase(isPublic) || "yes".equalsIgnoreCase(isPublic)));
        row.set("NOTESDATE", Long.valueOf(System.currentTimeMillis()));
        DataObject dobj = persistence().constructDataObject();
        dobj.addRow(row);
        persistence().add(dobj);
        addHistory(woID, userID, "UPDATE", "Note added", null, null, null);
        updateLastUpdatedTime(woID, Long.valueOf(System.currentTimeMillis()));
        if ("on".equalsIgnoreCase(notifyTech) || "true".equalsIgnoreCase(notifyTech)) {
            notifyNote(woID, userID, text, notifyList);
        }
        return (Long) row.get("NOTESID");
    }

    /**
     * Mails the note with the department's AddingNote template ($Notes: the note) to those that
     * notifyList names (user ids or mail addresses, comma separated), or else to the request's
     * technician; each mail sent is recorded on the request.
     */
    private void notifyNote(Long woID, Long userID, String text, String notifyList) throws Exception {
        com.adventnet.servicedesk.notification.util.NotificationFactory factory = com.adventnet.servicedesk.notification.util.NotificationFactory.getInstance();
        com.adventnet.servicedesk.notification.util.NotificationStringParser parser = com.adventnet.servicedesk.notification.util.NotificationStringParser.getInstance();
        DataObject wo = persistence().get(factory.getSelectQuery("Request", woID));
        Long departmentID = (Long) wo.getFirstValue("WorkOrder", "DEPARTMENTID");
        HashMap note = new HashMap();
        note.put("USERNAME", resolveColumnValue(null, "OWNERID", userID));
        note.put("RECORDEDDATE", Long.valueOf(System.currentTimeMillis()));
        note.put("DESCRIPTION", text);
        String title = parser.getNotificationString(wo, parser.getSubjectConfiguration("AddingNote_E-Mail", departmentID));
        String content = parser.replaceNotes(parser.getNotificationString(wo, parser.getContentConfiguration("AddingNote_E-Mail", departmentID)), Arrays.asList(note), null);
        String list = notifyList == null || notifyList.trim().length() == 0 ? String.valueOf(wo.getFirstValue("WorkOrderStates", "OWNERID")) : notifyList;
        for (String name : list.split(",")) {
            Long recipient = name.trim().matches("\\d+") ? Long.valueOf(name.trim()) : null;
            String to = recipient != null ? factory.getNotifyToAddress(recipient, "E-Mail") : name.indexOf('@') > 0 ? name.trim() : null;
            String messageID = to == null ? null : factory.sendMailNotification(to, title, content, null, "text/html", null, recipient, departmentID, null, null, null, woID);
            if (messageID != null) {
                ServiceDeskUtil.getInstance().populateNotifyWO(factory.populateNotificationTable(recipient, userID, title, content, "AddingNote_E-Mail", messageID, to), woID, "AddingNote_E-Mail", false);
            }
        }
    }

    /** The note of the request parameters notesText and isPublic. */
    public void addNotes(Long woID, HttpServletRequest request) throws Exception {
        addNotes(woID, request.getParameter("notesText"), userOf(request), request.getParameter("isPublic"), request.getParameter("notifyTech"), "technician");
    }

    /** map: notesId, notesText, isPublic, userID. */
    public void updateNote(HashMap map) throws Exception {
        Long notesID = Long.valueOf(map.get("notesId").toString());
        Hashtable values = new Hashtable();
        values.put("NOTESTEXT", map.get("notesText"));
        Object isPublic = map.get("isPublic");
        values.put("ISPUBLIC", Boolean.valueOf("true".equalsIgnoreCase(String.valueOf(isPublic)) || "on".equalsIgnoreCase(String.valueOf(isPublic))));
        values.put("NOTESDATE", Long.valueOf(System.currentTimeMillis()));
        db().updateColumnStatus("Notes", values, eq("Notes", "NOTESID", notesID));
        Long woID = (Long) db().getResultObject("Notes", eq("Notes", "NOTESID", notesID), "WORKORDERID");
        updateLastUpdatedTime(woID, Long.valueOf(System.currentTimeMillis()));
    }

    public void updateNote(Long notesID, HttpServletRequest request, Long woID) throws Exception {
        HashMap map = new HashMap();
        map.put("notesId", notesID);
        map.put("notesText", request.getParameter("notesText"));
        map.put("isPublic", request.getParameter("isPublic"));
        updateNote(map);
    }

    public void deleteNote(Long notesID, Long woID, HttpServletRequest request) throws Exception {
        deleteNote(notesID, woID, userOf(request));
    }

    public void deleteNote(Long notesID, Object woID, Long userID) throws Exception {
        Long requestID = (Long) db().getResultObject("Notes", eq("Notes", "NOTESID", notesID), "WORKORDERID");
        db().deleteRecord(eq("Notes", "NOTESID", notesID));
        if (requestID != null) {
            addHistory(requestID, userID, "UPDATE", "Note deleted", null, null, null);
        }
    }

    /**
     * The request's notes, oldest first, each a map of NOTESID, DESCRIPTION, USERNAME,
     * RECORDEDDATE (millis) and SCOPE (Public or Private); publicOnly leaves out private ones.
     */
    public List getNotesForWorkorder(Long woID, boolean publicOnly, HttpServletRequest request) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(new Table("Notes"));
        sq.addSelectColumn(new Column("Notes", "*"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        sq.addJoin(new Join("Notes", "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        Criteria crit = eq("Notes", "WORKORDERID", woID);
        if (publicOnly) {
            crit = crit.and(eq("Notes", "ISPUBLIC", Boolean.TRUE));
        }
        sq.setCriteria(crit);
        sq.addSortColumn(new SortColumn(Column.getColumn("Notes", "NOTESDATE"), true));
        DataObject dobj = persistence().get(sq);
        Hashtable names = db().getKeyValueListAsHashtable("AaaUser", null, null, "USER_ID", "FIRST_NAME", dobj);
        ArrayList list = new ArrayList();
        if (dobj.containsTable("Notes")) {
            for (Iterator it = dobj.getRows("Notes"); it.hasNext();) {
                Row row = (Row) it.next();
                HashMap map = new HashMap();
                map.put("NOTESID", row.get("NOTESID"));
                map.put("DESCRIPTION", row.get("NOTESTEXT"));
                map.put("USERNAME", names.get(row.get("USERID")));
                map.put("RECORDEDDATE", row.get("NOTESDATE"));
                map.put("SCOPE", Boolean.TRUE.equals(row.get("ISPUBLIC")) ? "Public" : "Private");
                list.add(map);
            }
        }
        return list;
    }

    /**
     * Adds the request's notes to the conversation map under their time, each a Hashtable of
     * NOTIFICATIONTYPE "Notes", NOTIFYID, NOTESID, NOTESTEXT, ISPUBLIC and USERNAME; a requester
     * (session userType) gets the public ones only.
     */
    public TreeMap getNotesForWorkorder(TreeMap conversations, Long woID, HttpServletRequest request) throws Exception {
        return addNotesByTime(conversations, woID, request != null && "Requester".equals(request.getSession().getAttribute("userType")));
    }

    private TreeMap addNotesByTime(TreeMap conversations, Long woID, boolean publicOnly) throws Exception {
        for (Object note : getNotesForWorkorder(woID, publicOnly, null)) {
            Map map = (Map) note;
            Hashtable entry = new Hashtable();
            entry.put("NOTIFICATIONTYPE", "Notes");
            entry.put("NOTIFYID", map.get("NOTESID").toString());
            entry.put("NOTESID", map.get("NOTESID"));
            entry.put("NOTESTEXT", map.get("DESCRIPTION") == null ? "" : map.get("DESCRIPTION"));
            entry.put("ISPUBLIC", Boolean.valueOf("Public".equals(map.get("SCOPE"))));
            entry.put("USERNAME", map.get("USERNAME") == null ? "" : map.get("USERNAME"));
            putByTime(conversations, map.get("RECORDEDDATE"), entry);
        }
        return conversations;
    }

    /** Puts the entry under its time (a Long), a millisecond later while that time is taken. */
    private static void putByTime(TreeMap map, Object time, Hashtable entry) {
        long key = number(time);
        while (map.containsKey(Long.valueOf(key))) {
            key++;
        }
        map.put(Long.valueOf(key), entry);
    }

    /** Sets (or replaces) the resolution of the request. */
    public void enterResolution(Long woID, String resolution, Long userID) throws Exception {
        enterResolution(woID, resolution, userID, Long.valueOf(System.currentTimeMillis()));
    }

    public void enterResolution(Long woID, String resolution, Long userID, Long time) throws Exception {
        DataObject dobj = db().getRows("RequestResolution", eq("RequestResolution", "REQUESTID", woID));
        boolean isNew = !dobj.containsTable("RequestResolution");
        Row row = isNew ? new Row("RequestResolution") : dobj.getFirstRow("RequestResolution");
        Object previous = row.get("RESOLUTION");
        row.set("REQUESTID", woID);
        row.set("RESOLUTION", resolution);
        row.set("LASTUPDATEDTIME", time);
        if (isNew) {
            dobj.addRow(row);
            persistence().add(dobj);
        } else {
            dobj.updateRow(row);
            persistence().update(dobj);
        }
        // The resolver (RequestResolver) is the user who last set the resolution.
        persistence().delete(eq("RequestResolver", "REQUESTID", woID));
        DataObject resolver = persistence().constructDataObject();
        Row resolverRow = new Row("RequestResolver");
        resolverRow.set("REQUESTID", woID);
        resolverRow.set("TECHNICIANID", userID);
        resolver.addRow(resolverRow);
        persistence().add(resolver);
        addHistory(woID, userID, "UPDATE", "Resolution " + (isNew ? "added" : "updated"), "RESOLUTION", previous, resolution);
        updateLastUpdatedTime(woID, time);
    }

    public void enterResolution(Long woID, String resolution, HttpServletRequest request) throws Exception {
        enterResolution(woID, resolution, userOf(request));
    }

    public void addResolution(Long woID, String resolution, HttpServletRequest request) throws Exception {
        enterResolution(woID, resolution, userOf(request));
    }

    /** The request's resolution, also set as request attribute "resolution". */
    public String getResolution(Long woID, HttpServletRequest request) throws Exception {
        String resolution = (String) db().getResultObject("RequestResolution", eq("RequestResolution", "REQUESTID", woID), "RESOLUTION");
        request.setAttribute("resolution", resolution);
        return resolution;
    }

    /**
     * Moves the requests to the trash. Request attributes DELREQS and NOTDELREQS list those moved
     * and those already there.
     */
    public void trashRequest(String[] woIDs, Long userID, HttpServletRequest request) throws Exception {
        ArrayList trashed = new ArrayList();
        ArrayList notTrashed = new ArrayList();
        for (Long woID : toLongs(woIDs)) {
            if (db().getResultObject("Request_Trash", eq("Request_Trash", "WORKORDERID", woID), "WORKORDERID") != null) {
                notTrashed.add(woID);
                continue;
            }
            Hashtable row = new Hashtable();
            row.put("WORKORDERID", woID);
            db().insertRecord("Request_Trash", row);
            addHistory(woID, userID, "TRASH", null, null, null, null);
            trashed.add(woID);
        }
        if (request != null) {
            request.setAttribute("DELREQS", trashed);
            request.setAttribute("NOTDELREQS", notTrashed);
        }
    }

    public void restoreRequest(String[] woIDs, HttpServletRequest request, Long departmentID) throws Exception {
        Long[] ids = toLongs(woIDs);
        if (ids.length == 0) {
            return;
        }
        db().deleteRecord(in("Request_Trash", "WORKORDERID", ids));
        for (Long woID : ids) {
            addHistory(woID, userOf(request), "RESTORE", null, null, null, null);
        }
    }

    /**
     * Deletes the requests for good (with the rows that hang on them). Request attributes
     * DELREQS and NOTDELREQS list those deleted and those that could not be.
     */
    public void deleteWorkOrderList(String[] woIDs, HttpServletRequest request, Long departmentID) throws Exception {
        deleteWorkOrderList(woIDs, userOf(request), departmentID, request);
    }

    public void deleteWorkOrderList(String[] woIDs, Long userID, Long departmentID, HttpServletRequest request) throws Exception {
        ArrayList deleted = new ArrayList();
        ArrayList notDeleted = new ArrayList();
        for (Long woID : toLongs(woIDs)) {
            try {
                db().deleteRecord(eq("WorkOrder", "WORKORDERID", woID));
                deleted.add(woID);
            } catch (Exception e) {
                logger.log(Level.WARNING, "Request " + woID + " could not be deleted", e);
                notDeleted.add(woID);
            }
        }
        if (request != null) {
            request.setAttribute("DELREQS", deleted);
            request.setAttribute("NOTDELREQS", notDeleted);
        }
    }

    /** WorkOrderStates rows (with their WorkOrder) that match the criteria. */
    public DataObject getLinkedIDsDataObject(Criteria criteria) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(new Table("WorkOrderStates"));
        sq.addSelectColumn(new Column("WorkOrderStates", "*"));
        sq.addSelectColumn(new Column("WorkOrder", "*"));
        sq.addJoin(new Join("WorkOrderStates", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.INNER_JOIN));
        sq.setCriteria(criteria);
        return persistence().get(sq);
    }

    /** The requests linked to the given ones (mode 1: children of these parents; otherwise their parents). */
    public ArrayList<Long> getLinkedWOAsList(ArrayList ids, int mode) throws Exception {
        ArrayList<Long> result = new ArrayList<Long>();
        if (ids == null || ids.isEmpty()) {
            return result;
        }
        String column = mode == 1 ? "LINKEDWORKORDERID" : "WORKORDERID";
        String answer = mode == 1 ? "WORKORDERID" : "LINKEDWORKORDERID";
        for (Object id : db().getResultVector("WorkOrderStates", in("WorkOrderStates", column, ids.toArray()), answer)) {
            if (id != null && !result.contains(id)) {
                result.add((Long) id);
            }
        }
        return result;
    }

    /** Clears the link of the requests: their parent, link comment and has-linked flag. */
    public void removeIdsLink(ArrayList ids) throws Exception {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        com.adventnet.ds.query.UpdateQueryImpl uq = new com.adventnet.ds.query.UpdateQueryImpl("WorkOrderStates");
        uq.setUpdateColumn("LINKEDWORKORDERID", null);
        uq.setUpdateColumn("LINKCOMMENT", null);
        uq.setUpdateColumn("HASLINKEDREQUEST", Boolean.FALSE);
        uq.setCriteria(in("WorkOrderStates", "WORKORDERID", ids.toArray()));
        persistence().update(uq);
    }

    /** The same for the requests that were linked to a request that is gone. */
    public void removeLinkedInfo(ArrayList ids) throws Exception {
        removeIdsLink(ids);
    }

    /**
     * Replaces the followers of the request (or scheduled request) in the CC-list table:
     * comma-separated user ids (FOLLOWER_ID) or mail addresses (CC_EMAIL).
     */
    public void updateFollowersList(Long woID, String followers, Long createdByID, String table) throws Exception {
        db().deleteRecord(eq(table, "WORKORDERID", woID));
        DataObject dobj = persistence().constructDataObject();
        for (String follower : followers == null ? new String[0] : followers.split(",")) {
            if (follower.trim().length() == 0) {
                continue;
            }
            Row row = new Row(table);
            row.set("WORKORDERID", woID);
            row.set(follower.trim().matches("\\d+") ? "FOLLOWER_ID" : "CC_EMAIL", follower.trim().matches("\\d+") ? (Object) Long.valueOf(follower.trim()) : follower.trim());
            row.set("CREATEDBYID", createdByID);
            dobj.addRow(row);
        }
        if (!dobj.isEmpty()) {
            persistence().add(dobj);
        }
        if ("WorkOrder_CCList".equals(table)) {
            updateHasValuesForViewWorkOrder(table, "HAS_CCLIST", woID);
        }
    }

    /** Removes from the request the followers that the json's values name (user ids or mail addresses). */
    public void deleteFollower(Long woID, JSONObject json) throws Exception {
        for (Iterator keys = json.keys(); keys.hasNext();) {
            String value = json.get((String) keys.next()).toString().trim();
            Criteria crit = eq("WorkOrder_CCList", "WORKORDERID", woID);
            if (value.matches("\\d+")) {
                db().deleteRecord(crit.and(eq("WorkOrder_CCList", "FOLLOWER_ID", Long.valueOf(value))));
            } else if (value.indexOf('@') > 0) {
                db().deleteRecord(crit.and(eq("WorkOrder_CCList", "CC_EMAIL", value)));
            }
        }
        updateHasValuesForViewWorkOrder("WorkOrder_CCList", "HAS_CCLIST", woID);
    }

    /** The query of the technician's request list view (see SelectQueryUtil.getSelectQuery). */
    public SelectQuery getSelectQuery(String viewName, Long userID, HashMap values, Long departmentID) throws Exception {
        HashMap ht = values == null ? new HashMap() : new HashMap(values);
        ht.put("USER_ID", userID);
        return SelectQueryUtil.getInstance().getSelectQuery(viewName, ht, departmentID);
    }

    /** The request views and the bundle keys of their titles, as the request API names them. */
    private static final String[][] VIEWS = {
        {"All_Requests", "sdp.requests.viewrequest.allrequests"}, {"All_Pending", "sdp.requests.viewrequest.allpendingrequests"},
        {"All_Completed", "sdp.requests.viewrequest.allcompletedrequests"}, {"Open_System", "sdp.requests.viewrequest.openrequests"},
        {"Onhold_System", "sdp.requests.viewrequest.requestsonhold"}, {"Overdue_System", "sdp.requests.viewrequest.overduerequests"},
        {"Overdue_System_Today", "sdp.requests.viewrequest.requestsduetoday"}, {"Unassigned_System", "sdp.requests.viewrequest.unassignedrequests"},
        {"Resolved_System", "sdp.requests.viewrequest.resolvedrequests"}, {"Closed_System", "sdp.requests.viewrequest.closedrequests"},
        {"MyOpen_Or_Unassigned", "sdp.requests.viewrequest.myopenorunassigned"}, {"All_Pending_User", "sdp.requests.viewrequest.allmypendingrequests"},
        {"All_Completed_User", "sdp.requests.viewrequest.allmycompletedrequests"}, {"Open_User", "sdp.requests.viewrequest.myopenrequests"},
        {"Onhold_User", "sdp.requests.viewrequest.myrequestsonhold"}, {"Overdue_User", "sdp.requests.viewrequest.myoverduerequests"},
        {"Due_Today_User", "sdp.requests.viewrequest.myrequestsduetoday"}, {"Resolved_User", "sdp.requests.viewrequest.myresolvedrequests"},
        {"Closed_User", "sdp.requests.viewrequest.myclosedrequests"},
    };

    /** View name to title for the request list's view chooser, with the saved request filters ("<QUERYID>_MyView"). */
    public TreeMap getDefaultViews(HttpServletRequest request) throws Exception {
        return ServiceDeskUtil.getInstance().getFiltersAsTree(Integer.valueOf(1), request, new TreeMap(getRequestsViewList(request)));
    }

    public TreeMap getAllBUViews(HttpServletRequest request) throws Exception {
        return getDefaultViews(request);
    }

    /** Keeps the ids of the listed requests (column WORKORDERID) in the session as "woIDList". */
    public void setWOIDListinSession(com.adventnet.model.table.CVTableModelImpl model, HttpServletRequest request) throws Exception {
        ArrayList<Long> ids = new ArrayList<Long>();
        int col = -1;
        for (int i = 0; i < model.getColumnCount(); i++) {
            if ("WORKORDERID".equalsIgnoreCase(model.getColumnName(i))) {
                col = i;
            }
        }
        for (int row = 0; col >= 0 && row < model.getRowCount(); row++) {
            Object id = model.getValueAt(row, col);
            if (id != null) {
                ids.add(Long.valueOf(id.toString()));
            }
        }
        request.getSession().setAttribute("woIDList", ids);
    }

    public LinkedHashMap<String, String> getRequestsViewList(HttpServletRequest request) throws Exception {
        LinkedHashMap<String, String> views = new LinkedHashMap<String, String>();
        java.util.ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(request);
        for (String[] view : VIEWS) {
            views.put(view[0], bundle.getString(view[1]));
        }
        return views;
    }

    /** The default value (technician view) of a field of the request template, or null. */
    public String getTemplateDefaultFieldValue(Long templateID, Long departmentID, String fieldName) throws Exception {
        if (templateID == null) {
            return null;
        }
        return (String) db().getResultObject("RequestTemplate_Customizer", eq("RequestTemplate_Customizer", "TEMPLATEID", templateID)
                .and(eq("RequestTemplate_Customizer", "FIELD_NAME", fieldName)), "DEFAULT_VALUE_TECH");
    }

    /** The default value of a field of the department's default template, or null. */
    public String getRequestTemplateValues(Long departmentID, String fieldName) throws Exception {
        return getTemplateDefaultFieldValue(getDefaultTemplateId(departmentID), departmentID, fieldName);
    }

    /** The id that the default template gives the field; for "status" the Open status when it gives none. */
    public Integer getDefaultTemplateValues(Long departmentID, String fieldName) throws Exception {
        String value = getRequestTemplateValues(departmentID, fieldName);
        if (value != null && value.trim().matches("\\d+")) {
            return Integer.valueOf(value.trim());
        }
        return "status".equals(fieldName) ? SelectQueryUtil.getInstance().getStatusID("Open", departmentID) : null;
    }

    /** Template field name, table and column of the ids a new request takes from its template. */
    private static final String[][] TEMPLATE_FIELDS = {
        {"status", "WorkOrderStates", "STATUSID"}, {"priority", "WorkOrderStates", "PRIORITYID"}, {"level", "WorkOrderStates", "LEVELID"},
        {"category", "WorkOrderStates", "CATEGORYID"}, {"mode", "WorkOrder", "MODEID"},
    };

    /** Fills the unset status, priority, level, category and mode of a new request from the department's default template. */
    public DataObject applyRequestDefaultValues(DataObject dobj, Long departmentID) throws Exception {
        for (String[] field : TEMPLATE_FIELDS) {
            if (!dobj.containsTable(field[1])) {
                continue;
            }
            Row row = dobj.getFirstRow(field[1]);
            if (row.get(field[2]) == null) {
                Integer value = getDefaultTemplateValues(departmentID, field[0]);
                if (value != null) {
                    row.set(field[2], value);
                    dobj.updateRow(row);
                }
            }
        }
        return dobj;
    }

    /** The request's table and column that each Rule_WOStates column of a business rule sets. */
    private static final String[][] RULE_FIELDS = {
        {"STATUSID", "WorkOrderStates", "STATUSID"}, {"PRIORITYID", "WorkOrderStates", "PRIORITYID"}, {"CATEGORYID", "WorkOrderStates", "CATEGORYID"},
        {"SUBCATEGORYID", "WorkOrderStates", "SUBCATEGORYID"}, {"ITEMID", "WorkOrderStates", "ITEMID"}, {"LEVELID", "WorkOrderStates", "LEVELID"},
        {"TECHNICIANID", "WorkOrderStates", "OWNERID"}, {"TEMPLATEID", "WorkOrder", "TEMPLATEID"}, {"QUEUEID", "WorkOrder_Queue", "QUEUEID"},
    };

    /**
     * Whether the request in dobj meets the conditions of the query that the link table
     * (Rule_SelectQuery, SLA_SelectQuery, Auto_Actions) stores for the rule, SLA or automatic action; a query without conditions
     * is met by every request, a rule or SLA without a query by none.
     */
    private boolean meetsStoredQuery(DataObject dobj, String linkTable, String idColumn, Object id) throws Exception {
        Long queryID = (Long) db().getResultObject(linkTable, eq(linkTable, idColumn, id), "QUERYID");
        if (queryID == null) {
            return false;
        }
        Criteria criteria = com.adventnet.ds.query.util.QueryUtil.getSelectQuery(queryID).getCriteria();
        return criteria == null || dobj.getRow("WorkOrder", criteria) != null;
    }

    /**
     * Sets a rule's value on the request's row of the table (added when the request has none):
     * always when the rule overrides, else only where the row holds no value.
     */
    private static void setByRule(DataObject dobj, String table, String column, Object value, boolean override) throws Exception {
        if (value == null) {
            return;
        }
        if (!dobj.containsTable(table)) {
            Row row = new Row(table);
            row.set("WORKORDERID", dobj.getFirstValue("WorkOrder", "WORKORDERID"));
            dobj.addRow(row);
            override = true;
        }
        Row row = dobj.getFirstRow(table);
        if (override || row.get(column) == null) {
            row.set(column, value);
            dobj.updateRow(row);
        }
    }

    /**
     * Applies the department's enabled business rules for new requests (trigger REQ_CREATE), in
     * their order, to the request in dobj: each rule whose conditions the request meets, and
     * whose hours (OPHOURS_TYPE 2: within operational hours, 3: outside them) hold now, sets its
     * field actions (status, priority, category, subcategory, item, level, technician, group,
     * template, product), overwriting the request's values only when the rule overrides. A rule
     * that does not cascade ends the run once applied. Answers the ids of the rules applied.
     */
    public ArrayList applyBusinessRule(DataObject dobj, Long departmentID) throws Exception {
        ArrayList applied = new ArrayList();
        DataObject rules = getRuleListDataObject(departmentID);
        if (!rules.containsTable("Rule_Triggers") || !dobj.containsTable("WorkOrder")) {
            return applied;
        }
        for (Iterator it = rules.getRows("Rule_Triggers"); it.hasNext();) {
            Row trigger = (Row) it.next();
            Long ruleID = (Long) trigger.get("RULEID");
            Row rule = rules.getRow("RuleDefinition", eq("RuleDefinition", "RULEID", ruleID));
            Object action = rules.getValue("TriggerActions", "ACTION", eq("TriggerActions", "TRIGGERID", trigger.get("TRIGGERID")));
            long hoursType = number(rule.get("OPHOURS_TYPE"));
            if (!Boolean.TRUE.equals(rule.get("ISENABLED")) || !"REQ_CREATE".equals(action)
                    || (hoursType == 2 || hoursType == 3) && checkOperationalTime(System.currentTimeMillis(), departmentID) != (hoursType == 2)
                    || !meetsStoredQuery(dobj, "Rule_SelectQuery", "RULEID", ruleID)) {
                continue;
            }
            boolean override = Boolean.TRUE.equals(rule.get("ISOVERRIDE"));
            Row actions = persistence().get("Rule_WOStates", eq("Rule_WOStates", "RULEID", ruleID)).getFirstRow("Rule_WOStates");
            for (String[] field : actions == null ? new String[0][] : RULE_FIELDS) {
                setByRule(dobj, field[1], field[2], actions.get(field[0]), override);
            }
            setByRule(dobj, "WorkOrder_Product", "PRODUCT_ID", db().getResultObject("Rule_WO", eq("Rule_WO", "RULEID", ruleID), "PRODUCTID"), override);
            applied.add(ruleID);
            if (!Boolean.TRUE.equals(rule.get("ISCASCADE"))) {
                break;
            }
        }
        return applied;
    }

    /** Moves a new request to the status that its business rules chose, when they chose another. */
    public void updateStatusOnBusinessRule(DataObject added, Integer statusID) throws Exception {
        if (statusID != null && added.containsTable("WorkOrder")) {
            changeStatus((Long) added.getFirstValue("WorkOrder", "WORKORDERID"), statusID, null);
        }
    }

    /**
     * Gives a new request without an SLA the first of the department's SLAs (in their order)
     * whose conditions it meets, and works out its unset due times from its SLA.
     */
    public DataObject getSLAID(DataObject dobj, Long departmentID) throws Exception {
        Row wo = dobj.containsTable("WorkOrder") ? dobj.getFirstRow("WorkOrder") : null;
        if (wo == null) {
            return dobj;
        }
        if (wo.get("SLAID") == null) {
            SelectQueryImpl sq = new SelectQueryImpl(new Table("SLADefinition"));
            sq.addSelectColumn(new Column("SLADefinition", "*"));
            sq.setCriteria(eq("SLADefinition", "DEPARTMENTID", departmentID).and(eq("SLADefinition", "ISDELETED", Boolean.FALSE)));
            sq.addSortColumn(new SortColumn(Column.getColumn("SLADefinition", "ORDERID"), true));
            for (Row sla : rows(persistence().get(sq), "SLADefinition")) {
                if (meetsStoredQuery(dobj, "SLA_SelectQuery", "SLAID", sla.get("SLAID"))) {
                    wo.set("SLAID", sla.get("SLAID"));
                    dobj.updateRow(wo);
                    break;
                }
            }
        }
        if (wo.get("SLAID") == null || number(wo.get("DUEBYTIME")) > 0) {
            return dobj;
        }
        Long created = wo.get("CREATEDTIME") == null ? Long.valueOf(System.currentTimeMillis()) : (Long) wo.get("CREATEDTIME");
        Integer slaID = (Integer) wo.get("SLAID");
        Long woID = wo.get("WORKORDERID") instanceof Long ? (Long) wo.get("WORKORDERID") : null;
        wo.set("DUEBYTIME", Long.valueOf(getDueByTime(slaID, created, departmentID, woID)));
        wo.set("FR_DUETIME", Long.valueOf(getDueByTime(slaID, created, departmentID, "FR_SLA", woID)));
        dobj.updateRow(wo);
        return dobj;
    }

    /** The account's first active (non-pending status) contract in the department, or null. */
    public Long getContractID(Long accountID, Integer productID, Long departmentID) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(new Table("ServiceCTR"));
        sq.addSelectColumn(new Column("ServiceCTR", "*"));
        sq.addJoin(new Join("ServiceCTR", "ServiceContractStatus", new String[]{"STATUSID"}, new String[]{"STATUSID"}, Join.INNER_JOIN));
        sq.setCriteria(eq("ServiceCTR", "CUSTOMER_ID", accountID).and(eq("ServiceCTR", "DEPARTMENTID", departmentID))
                .and(eq("ServiceContractStatus", "ISPENDING", Boolean.FALSE)));
        sq.addSortColumn(new SortColumn(Column.getColumn("ServiceCTR", "CONTRACTID"), true));
        DataObject dobj = persistence().get(sq);
        return dobj.containsTable("ServiceCTR") ? (Long) dobj.getFirstValue("ServiceCTR", "CONTRACTID") : null;
    }

    /** Ties a new request to the account's active contract, if it has one. */
    public DataObject applyContract(DataObject dobj, Long departmentID, Long accountID) throws Exception {
        Long contractID = getContractID(accountID, null, departmentID);
        if (contractID != null && dobj.containsTable("WorkOrder") && !dobj.containsTable("WorkOrder_ServiceCTR")) {
            Row row = new Row("WorkOrder_ServiceCTR");
            row.set("WORKORDERID", dobj.getFirstValue("WorkOrder", "WORKORDERID"));
            row.set("CONTRACTID", contractID);
            dobj.addRow(row);
        }
        return dobj;
    }

    /** Ties the requests (comma-separated ids) to the contract (none when contractID is empty or -1). */
    public void updateContract(String woIDs, String contractID) throws Exception {
        for (Long woID : toLongs(new String[]{woIDs})) {
            db().deleteRecord(eq("WorkOrder_ServiceCTR", "WORKORDERID", woID));
            if (contractID != null && contractID.trim().matches("\\d+") && !"-1".equals(contractID.trim())) {
                Hashtable row = new Hashtable();
                row.put("WORKORDERID", woID);
                row.put("CONTRACTID", Long.valueOf(contractID.trim()));
                db().insertRecord("WorkOrder_ServiceCTR", row);
            }
            updateHasValuesForViewWorkOrder("WorkOrder_ServiceCTR", "HAS_CONTRACT", woID);
        }
    }

    /**
     * Runs the department's enabled automatic actions of the event (REQ_CREATE, REQ_EDIT) on the
     * request, in their order: each action class (External_Action of type "class") whose stored
     * conditions the request in dobj meets runs through the request executor, and one that does
     * not cascade ends the run once run. An action that fails is logged and skipped. Answers
     * whether one ran.
     */
    public boolean autoInvocation(DataObject dobj, String event, Long woID, Object unused, Long userID, Long departmentID) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(new Table("Auto_Actions"));
        sq.addJoin(new Join("Auto_Actions", "Auto_Trigger", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("Auto_Trigger", "TriggerActions", new String[]{"TRIGGERID"}, new String[]{"TRIGGERID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("Auto_Actions", "External_Action", new String[]{"ACTION_EXECUTORID"}, new String[]{"ACTION_EXECUTORID"}, Join.INNER_JOIN));
        for (String table : new String[]{"Auto_Actions", "Auto_Trigger", "TriggerActions", "External_Action"}) {
            sq.addSelectColumn(new Column(table, "*"));
        }
        sq.setCriteria(eq("Auto_Actions", "DEPARTMENTID", departmentID).and(eq("Auto_Actions", "ISENABLED", Boolean.TRUE))
                .and(eq("TriggerActions", "ACTION", event)).and(eq("External_Action", "EXECUTION_TYPE", "class")));
        sq.addSortColumn(new SortColumn(Column.getColumn("Auto_Trigger", "ORDERID"), true));
        DataObject actions = persistence().get(sq);
        boolean invoked = false;
        for (Row trigger : rows(actions, "Auto_Trigger")) {
            Row action = actions.getRow("Auto_Actions", eq("Auto_Actions", "ACTION_ID", trigger.get("ACTION_ID")));
            if (!dobj.containsTable("WorkOrder") || !meetsStoredQuery(dobj, "Auto_Actions", "ACTION_ID", action.get("ACTION_ID"))) {
                continue;
            }
            Object className = actions.getValue("External_Action", "EXECUTOR", eq("External_Action", "ACTION_EXECUTORID", action.get("ACTION_EXECUTORID")));
            HashMap props = new HashMap();
            props.put("isFromAutoIntegration", "true");
            props.put("actionName", action.get("ACTION_NAME"));
            try {
                new com.calvodex.servicedesk.actionplugin.workorder.WorkorderActionExecutor("Request").invokeAction(woID, (String) className, null, props);
                invoked = true;
            } catch (Exception e) {
                logger.log(Level.WARNING, "Automatic action " + action.get("ACTION_NAME") + " failed on request " + woID, e);
                continue;
            }
            if (!Boolean.TRUE.equals(action.get("ISCASCADE"))) {
                break;
            }
        }
        return invoked;
    }

    /**
     * Request mails (type such as RequesterAck, TechIntimation, RequestOnHold) are handed to the
     * notification sender, which mails them when the department has the type enabled.
     */
    public void notifyOnRequest(Long woID, Long userID, String type) throws Exception {
        notifyOnRequest(woID, userID, type, null, null);
    }

    public void notifyOnRequest(Long woID, Long userID, String type, Object extra) throws Exception {
        notifyOnRequest(woID, userID, type, extra, null);
    }

    public void notifyOnRequest(Long woID, Long userID, String type, Object extra, DataObject historyDO) throws Exception {
        com.adventnet.servicedesk.notification.util.NotificationFactory.getInstance().notifyOnRequest(woID, userID, type, extra);
    }

    /**
     * Sends the notifications of the business rules applied to the request (rule ids): each
     * Rule_Notifications row goes to the users of its escalation list and, when SENDTOUSER is
     * set, to the request's technician (Technician_...) or requester (Requester_...), by mail or
     * SMS as its type says, with its subject and content filled from the request.
     */
    public void notifyOnBusinessRule(Long woID, ArrayList rules) throws Exception {
        if (rules == null || rules.isEmpty()) {
            return;
        }
        com.adventnet.servicedesk.notification.util.NotificationFactory factory = com.adventnet.servicedesk.notification.util.NotificationFactory.getInstance();
        com.adventnet.servicedesk.notification.util.NotificationStringParser parser = com.adventnet.servicedesk.notification.util.NotificationStringParser.getInstance();
        DataObject wo = persistence().get(factory.getSelectQuery("Request", woID));
        Long departmentID = (Long) wo.getFirstValue("WorkOrder", "DEPARTMENTID");
        for (Row notice : rows(persistence().get("Rule_Notifications", in("Rule_Notifications", "RULEID", rules.toArray())), "Rule_Notifications")) {
            String type = (String) notice.get("NOTIFICATIONTYPE");
            String mode = type.endsWith("_SMS") ? "SMS" : "E-Mail";
            Hashtable to = notice.get("ESCALATETOID") == null ? new Hashtable() : factory.getUsersToNofity((Long) notice.get("ESCALATETOID"), mode);
            Long user = type.startsWith("Requester") ? (Long) wo.getFirstValue("WorkOrder", "REQUESTERID")
                    : type.startsWith("Technician") ? (Long) wo.getFirstValue("WorkOrderStates", "OWNERID") : null;
            String address = Boolean.TRUE.equals(notice.get("SENDTOUSER")) || type.startsWith("Requester") ? factory.getNotifyToAddress(user, mode) : null;
            if (address != null) {
                to.put(user, address);
            }
            String title = parser.getNotificationString(wo, (String) notice.get("SUBJECT"));
            String content = parser.getNotificationString(wo, (String) notice.get("CONTENT"));
            for (Object recipient : to.keySet()) {
                String sent = "SMS".equals(mode) ? factory.sendSMSNotification("Request", null, (String) to.get(recipient), title, content, departmentID, (Long) recipient)
                        : factory.sendMailNotification((String) to.get(recipient), title, content, null, "text/html", null, (Long) recipient, departmentID, null, null, null, woID);
                ServiceDeskUtil.getInstance().populateNotifyWO(factory.populateNotificationTable((Long) recipient, null, title, content, type, sent, (String) to.get(recipient)), woID, type, false);
            }
        }
    }

    /**
     * Puts the request woID of woDO on hold ("hold") or takes it off hold ("unhold") in woDO, which
     * the caller saves and writes the history of: its status becomes statusInfo when that is a
     * status id, else the department's Onhold (Open) status; hold starts the clock stop
     * (RequestOnHold with STARTTIME), unhold ends it. Answers false when woDO lacks the request.
     */
    public boolean requestHoldOperation(Long woID, DataObject woDO, String mode, HttpServletRequest request, String statusInfo) throws Exception {
        return holdOperation(woDO.getRow("WorkOrderStates", eq("WorkOrderStates", "WORKORDERID", woID)), woDO, mode, statusInfo);
    }

    public boolean requestHoldOperation(DataObject woDO, String mode, HttpServletRequest request, String statusInfo) throws Exception {
        return holdOperation(woDO.getFirstRow("WorkOrderStates"), woDO, mode, statusInfo);
    }

    private boolean holdOperation(Row states, DataObject woDO, String mode, String statusInfo) throws Exception {
        if (states == null) {
            return false;
        }
        Object woID = states.get("WORKORDERID");
        boolean hold = !"unhold".equals(mode);
        Integer statusID = statusInfo != null && statusInfo.matches("\\d+") ? Integer.valueOf(statusInfo)
                : SelectQueryUtil.getInstance().getStatusID(hold ? "Onhold" : "Open", (Long) woDO.getFirstValue("WorkOrder", "DEPARTMENTID"));
        if (statusID != null && !statusID.equals(states.get("STATUSID"))) {
            states.set("STATUSID", statusID);
            woDO.updateRow(states);
        }
        boolean onHold = woID instanceof Long && db().getResultObject("RequestOnHold", eq("RequestOnHold", "WORKORDERID", woID), "WORKORDERID") != null;
        if (hold && !onHold) {
            Row row = new Row("RequestOnHold");
            row.set("WORKORDERID", woID);
            row.set("STARTTIME", Long.valueOf(System.currentTimeMillis()));
            woDO.addRow(row);
        } else if (!hold && onHold) {
            persistence().delete(eq("RequestOnHold", "WORKORDERID", woID));
        }
        return true;
    }

    /** Form field, table and column of the request fields that the edit form sets (ids). */
    private static final String[][] FORM_FIELDS = {
        {"status", "WorkOrderStates", "STATUSID"}, {"priority", "WorkOrderStates", "PRIORITYID"}, {"level", "WorkOrderStates", "LEVELID"},
        {"category", "WorkOrderStates", "CATEGORYID"}, {"subCategory", "WorkOrderStates", "SUBCATEGORYID"}, {"item", "WorkOrderStates", "ITEMID"},
        {"modeID", "WorkOrder", "MODEID"}, {"technician", "WorkOrderStates", "OWNERID"}, {"title", "WorkOrder", "TITLE"},
        {"description", "WorkOrder", "DESCRIPTION"},
    };

    private static String formValue(WorkOrderForm form, String field) {
        switch (field) {
            case "status": return form.getStatus();
            case "priority": return form.getPriority();
            case "level": return form.getLevel();
            case "category": return form.getCategory();
            case "subCategory": return form.getSubCategory();
            case "item": return form.getItem();
            case "modeID": return form.getModeID();
            case "technician": return form.getTechnician();
            case "title": return form.getTitle();
            default: return form.getDescription();
        }
    }

    /**
     * Saves the edit form on the request: the fields that are set (not empty, not -1) and differ
     * go into one UPDATE history entry with their changes; the due dates ("dd MMM yyyy, HH:mm:ss"
     * in the user's time zone), the group and resolution follow, then the status. A status that
     * completes the request (not pending) must pass the closing rules, else a ServiceDeskException
     * 20210 names the fields still empty (MANDATORY_CLOSE_FIELDS).
     * An id field set to 0 (the technician, category, ...) is cleared. An assign from the request
     * list (request attribute is_list_assign) adds the request to AssignWOIDS.
     */
    public boolean updateRequest(String woIDStr, WorkOrderForm form, Long userID, HttpServletRequest request, boolean fromMail) throws Exception {
        Long woID = Long.valueOf(woIDStr);
        Row history = createHistoryRow(woID, userID, "UPDATE");
        DataObject historyDO = persistence().constructDataObject();
        historyDO.addRow(history);
        boolean changed = false;
        Integer statusID = null;
        for (String[] field : FORM_FIELDS) {
            String value = formValue(form, field[0]);
            if (value == null || value.trim().length() == 0 || "-1".equals(value.trim())) {
                continue;
            }
            Object newValue = field[2].endsWith("ID") ? ("0".equals(value.trim()) ? null : field[2].equals("OWNERID") ? (Object) Long.valueOf(value.trim()) : (Object) Integer.valueOf(value.trim())) : value;
            Object old = db().getResultObject(field[1], eq(field[1], "WORKORDERID", woID), field[2]);
            if (newValue == null ? old == null : newValue.equals(old)) {
                continue;
            }
            if ("STATUSID".equals(field[2])) {
                statusID = (Integer) newValue;
                continue;
            }
            db().updateColumnStatus(field[1], field[2], newValue, eq(field[1], "WORKORDERID", woID));
            historyDO.addRow(createHistoryDiffRow(history.get("HISTORYID"), field[2], old == null ? null : old.toString(), newValue == null ? null : newValue.toString()));
            changed = true;
        }
        if (changed) {
            persistence().add(historyDO);
        }
        String[][] dueDates = {{form.getDueByDate(), "DUEBYTIME"}, {form.getFrDueByDate(), "FR_DUETIME"}};
        for (String[] due : dueDates) {
            if (due[0] != null && due[0].trim().length() > 0) {
                db().updateColumnStatus("WorkOrder", due[1], DateTime.dateInLong(due[0], "dd MMM yyyy, HH:mm:ss", TimeZone.getTimeZone(ServiceDeskUtil.getUserTimeZone(userID))), eq("WorkOrder", "WORKORDERID", woID));
            }
        }
        String group = form.getGroup();
        if (group != null && group.trim().matches("\\d+")) {
            db().deleteRecord(eq("WorkOrder_Queue", "WORKORDERID", woID));
            Hashtable row = new Hashtable();
            row.put("WORKORDERID", woID);
            row.put("QUEUEID", Long.valueOf(group.trim()));
            row.put("CREATEDTIME", Long.valueOf(System.currentTimeMillis()));
            db().insertRecord("WorkOrder_Queue", row);
        }
        String resolution = form.getResolution();
        if (resolution != null && resolution.trim().length() > 0) {
            enterResolution(woID, resolution, userID);
        }
        updateLastUpdatedTime(woID, Long.valueOf(System.currentTimeMillis()));
        ArrayList notFilled = new ArrayList();
        if (statusID != null && !isPending(statusID) && !checkClosability(woIDStr, notFilled).booleanValue()) {
            com.adventnet.servicedesk.ResultObject result = new com.adventnet.servicedesk.ResultObject();
            result.setAttribute("MANDATORY_CLOSE_FIELDS", notFilled);
            com.adventnet.servicedesk.ServiceDeskException e = new com.adventnet.servicedesk.ServiceDeskException("Closing rules ask for " + notFilled);
            e.setErrorCode(20210);
            e.setResultObj(result);
            throw e;
        }
        if (statusID != null) {
            changeStatus(woID, statusID, userID);
        }
        if (request != null && request.getAttribute("is_list_assign") != null) {
            ArrayList assigned = (ArrayList) request.getAttribute("AssignWOIDS");
            if (assigned == null) {
                assigned = new ArrayList();
                request.setAttribute("AssignWOIDS", assigned);
            }
            assigned.add(woID);
        }
        return true;
    }

    public boolean updateRequest(String woID, WorkOrderForm form, HttpServletRequest request, boolean fromMail) throws Exception {
        return updateRequest(woID, form, userOf(request), request, fromMail);
    }

    public boolean updateRequest(String protocol, String woID, WorkOrderForm form, Long userID, HttpServletRequest request, boolean fromMail) throws Exception {
        return updateRequest(woID, form, userID, request, fromMail);
    }

    /**
     * The request's fields (WorkOrder and WorkOrderStates columns), with STATUS, PRIORITY,
     * CATEGORY, TECHNICIAN, REQUESTER and GROUP names; empty when there is no such request.
     */
    public HashMap getRequestDetails(String woIDStr) throws Exception {
        Long woID = Long.valueOf(woIDStr);
        HashMap details = new HashMap();
        for (String table : new String[]{"WorkOrder", "WorkOrderStates"}) {
            Vector rows = db().getResultAsVectorOfHashtable(table, eq(table, "WORKORDERID", woID));
            if (!rows.isEmpty()) {
                details.putAll((Hashtable) rows.get(0));
            }
        }
        if (details.isEmpty()) {
            return details;
        }
        details.put("STATUS", resolveColumnValue(null, "STATUSID", details.get("STATUSID")));
        details.put("PRIORITY", resolveColumnValue(null, "PRIORITYID", details.get("PRIORITYID")));
        details.put("CATEGORY", resolveColumnValue(null, "CATEGORYID", details.get("CATEGORYID")));
        details.put("TECHNICIAN", resolveColumnValue(null, "OWNERID", details.get("OWNERID")));
        details.put("REQUESTER", resolveColumnValue(null, "REQUESTERID", details.get("REQUESTERID")));
        details.put("GROUP", resolveColumnValue(null, "QUEUEID", db().getResultObject("WorkOrder_Queue", eq("WorkOrder_Queue", "WORKORDERID", woID), "QUEUEID")));
        details.put("RESOLUTION", db().getResultObject("RequestResolution", eq("RequestResolution", "REQUESTID", woID), "RESOLUTION"));
        return details;
    }

    /** Puts the request's details on the request (attribute "requestDetails"); false when it does not exist. */
    public boolean setRequestFormValues(Long woID, HttpServletRequest request) throws Exception {
        HashMap details = getRequestDetails(woID.toString());
        request.setAttribute("requestDetails", details);
        return !details.isEmpty();
    }

    public boolean setRequestFormValues(Long woID, HttpServletRequest request, DataObject woDO, Vector udfVector, String page) throws Exception {
        return setRequestFormValues(woID, request);
    }

    /**
     * The request's conversations by time (Long), each a Hashtable: the mails sent on it
     * (Notify_WorkOrder: NOTIFICATIONTYPE, NOTIFYID and the sender as USERNAME), the mails that came
     * in on it (Conversation: THDWOID, the requester as USERNAME), with HASATTACHMENTS and their
     * label, and with config "notes_convs" its notes. "sys_convs" leaves out the mails that the
     * system sent (no sender); "req_convs" (a requester's view) keeps the replies (REQREPLY) of
     * the mails sent, and the public notes.
     */
    public TreeMap getAllConversations(Long woID, HashMap config, HttpServletRequest request) throws Exception {
        boolean requester = Boolean.TRUE.equals(config.get("req_convs"));
        TreeMap result = new TreeMap();
        SelectQueryImpl sq = new SelectQueryImpl(new Table("Notification"));
        sq.addSelectColumn(new Column("Notification", "*"));
        sq.addJoin(new Join("Notification", "Notify_WorkOrder", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, Join.INNER_JOIN));
        Criteria crit = eq("Notify_WorkOrder", "WORKORDERID", woID);
        if (Boolean.TRUE.equals(config.get("sys_convs"))) {
            crit = crit.and(new Criteria(Column.getColumn("Notification", "SENDERID"), null, QueryConstants.NOT_EQUAL));
        }
        sq.setCriteria(requester ? crit.and(eq("Notification", "NOTIFICATIONTYPE", "REQREPLY")) : crit);
        DataObject notifications = persistence().get(sq);
        for (Row row : notifications.containsTable("Notification") ? rows(notifications, "Notification") : new ArrayList<Row>()) {
            Hashtable entry = conversationEntry("Notif_Label", "Notify_Attachments", "NOTIFICATIONID", row.get("NOTIFICATIONID"), row.get("SENDERID"));
            entry.put("NOTIFICATIONTYPE", row.get("NOTIFICATIONTYPE") == null ? "" : row.get("NOTIFICATIONTYPE"));
            entry.put("NOTIFYID", row.get("NOTIFICATIONID").toString());
            putByTime(result, row.get("NOTIFICATIONDATE"), entry);
        }
        for (Object hash : db().getResultAsVectorOfHashtable("Conversation", eq("Conversation", "WORKORDERID", woID))) {
            Hashtable conversation = (Hashtable) hash;
            Hashtable entry = conversationEntry("Conv_Label", "ConversationAttachment", "CONVERSATIONID", conversation.get("CONVERSATIONID"), conversation.get("REQUESTERID"));
            entry.put("NOTIFICATIONTYPE", "CONVERSATION");
            entry.put("THDWOID", conversation.get("CONVERSATIONID").toString());
            putByTime(result, conversation.get("CREATEDTIME"), entry);
        }
        return Boolean.TRUE.equals(config.get("notes_convs")) ? addNotesByTime(result, woID, requester) : result;
    }

    /** USERNAME of the user, HASATTACHMENTS, and LABEL_ID, LABEL_NAME, LABEL_COLOR of the mail's label. */
    private Hashtable conversationEntry(String labelTable, String attachmentTable, String idColumn, Object id, Object userID) throws Exception {
        Hashtable entry = new Hashtable();
        entry.put("USERNAME", resolveColumnValue(null, "OWNERID", userID));
        entry.put("HASATTACHMENTS", Boolean.valueOf(db().getResultObject(attachmentTable, eq(attachmentTable, idColumn, id), idColumn) != null));
        Object label = db().getResultObject(labelTable, eq(labelTable, idColumn, id), "LABEL_ID");
        Vector definition = label == null ? new Vector() : db().getResultAsVectorOfHashtable("LabelDefinition", eq("LabelDefinition", "LABEL_ID", label));
        if (!definition.isEmpty()) {
            entry.put("LABEL_ID", label);
            entry.put("LABEL_NAME", ((Hashtable) definition.get(0)).get("LABEL_NAME"));
            entry.put("LABEL_COLOR", ((Hashtable) definition.get(0)).get("BACKGROUND_COLOR"));
        }
        return entry;
    }

    /** Whether a survey was already created for the request. */
    public boolean checkSurveyCreated(Long woID) throws Exception {
        return db().getResultObject("SurveyPerRequest", eq("SurveyPerRequest", "WORKORDERID", woID), "SURVEYID") != null;
    }

    /** The requests among ids that belong to the departments. */
    public ArrayList getRequestsForUserBasedOnRoles(Long userID, ArrayList ids, Vector departmentIDs) throws Exception {
        if (ids == null || ids.isEmpty() || departmentIDs == null || departmentIDs.isEmpty()) {
            return new ArrayList();
        }
        Vector found = db().getResultVector("WorkOrder", in("WorkOrder", "WORKORDERID", ids.toArray()).and(in("WorkOrder", "DEPARTMENTID", departmentIDs.toArray())), "WORKORDERID");
        ArrayList result = new ArrayList();
        for (Object id : ids) {
            if (found.contains(Long.valueOf(id.toString()))) {
                result.add(id);
            }
        }
        return result;
    }

    /**
     * The requests among ids that the logged-in user may see: a requester (session userType
     * "Requester") only those that they raised, others all of them.
     */
    public ArrayList getRequestsForUser(ArrayList ids, HttpServletRequest request) throws Exception {
        if (ids == null || ids.isEmpty() || !"Requester".equalsIgnoreCase((String) request.getSession().getAttribute("userType"))) {
            return ids == null ? new ArrayList() : ids;
        }
        Vector own = db().getResultVector("WorkOrder", in("WorkOrder", "WORKORDERID", ids.toArray()).and(eq("WorkOrder", "REQUESTERID", userOf(request))), "WORKORDERID");
        ArrayList result = new ArrayList();
        for (Object id : ids) {
            if (own.contains(Long.valueOf(id.toString()))) {
                result.add(id);
            }
        }
        return result;
    }

    /** Details (getRequestDetails) of the requests ids[from..to), 1-based from as the search pages give it. */
    public Vector getRequestSearchVector(ArrayList ids, int from, int to, HttpServletRequest request) throws Exception {
        Vector result = new Vector();
        if (ids == null) {
            return result;
        }
        for (int i = Math.max(from - 1, 0); i < Math.min(to, ids.size()); i++) {
            HashMap details = getRequestDetails(ids.get(i).toString());
            if (!details.isEmpty()) {
                result.add(details);
            }
        }
        return result;
    }

    /** Logs who deleted which requests. */
    public void logDelete(Long[] woIDs, String loginName) throws Exception {
        logger.log(Level.INFO, "Requests {0} deleted by {1}", new Object[]{Arrays.toString(woIDs), loginName});
    }

    /** Moves the request to the account (and sub-account, when given). */
    public void changeWorkOrderAccount(Long woID, Long departmentID, Long accountID, Long subAccountID, HttpServletRequest request) throws Exception {
        Object old = db().getResultObject("WorkOrder_Account", eq("WorkOrder_Account", "WORKORDERID", woID), "ACCOUNTID");
        db().deleteRecord(eq("WorkOrder_Account", "WORKORDERID", woID));
        if (accountID != null) {
            Hashtable row = new Hashtable();
            row.put("WORKORDERID", woID);
            row.put("ACCOUNTID", accountID);
            if (subAccountID != null) {
                row.put("SUBACCOUNTID", subAccountID);
            }
            db().insertRecord("WorkOrder_Account", row);
        }
        addHistory(woID, userOf(request), "UPDATE", null, "ACCOUNTID", old, accountID);
    }

    /** Puts the pending requests of the requester in the department under the requester's account. */
    public void updateWOAccountForUser(Long userID, Long departmentID) throws Exception {
        Long accountID = (Long) db().getResultObject("Customer_Requester", eq("Customer_Requester", "REQUESTER_ID", userID), "CUSTOMER_ID");
        Vector ids = db().getResultVector("WorkOrder", eq("WorkOrder", "REQUESTERID", userID).and(eq("WorkOrder", "DEPARTMENTID", departmentID)), "WORKORDERID");
        for (Object id : ids) {
            if (isPending(statusOf((Long) id))) {
                changeWorkOrderAccount((Long) id, departmentID, accountID, null, null);
            }
        }
    }

    /** Whether closing asks whether the request was resolved at first call (RequestAging ALLOWFCRPOPUP). */
    public boolean getAllowFcrPopup(Long departmentID) throws Exception {
        return Boolean.TRUE.equals(db().getResultObject("RequestAging", eq("RequestAging", "DEPARTMENTID", departmentID), "ALLOWFCRPOPUP"));
    }

    public boolean isSurveyEnabled(Long departmentID) throws Exception {
        return Boolean.TRUE.equals(db().getResultObject("SurveyConfigValue", eq("SurveyConfigValue", "DEPARTMENTID", departmentID), "ISSURVEYENABLED"));
    }

    /**
     * Closes the department's resolved requests that were resolved more than the aging days
     * (RequestAging REQUESTCLOSINGDAYS) ago.
     */
    public void checkAgedRequests(Long departmentID) throws Exception {
        Long days = (Long) db().getResultObject("RequestAging", eq("RequestAging", "DEPARTMENTID", departmentID), "REQUESTCLOSINGDAYS");
        Integer resolved = SelectQueryUtil.getInstance().getStatusID("Resolved", departmentID);
        if (days == null || resolved == null) {
            return;
        }
        long cutoff = System.currentTimeMillis() - days.longValue() * 24L * 60 * 60 * 1000;
        SelectQueryImpl sq = new SelectQueryImpl(new Table("WorkOrder"));
        sq.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        sq.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.INNER_JOIN));
        sq.setCriteria(eq("WorkOrder", "DEPARTMENTID", departmentID).and(eq("WorkOrderStates", "STATUSID", resolved))
                .and(new Criteria(Column.getColumn("WorkOrder", "COMPLETEDTIME"), Long.valueOf(0), QueryConstants.GREATER_THAN))
                .and(new Criteria(Column.getColumn("WorkOrder", "COMPLETEDTIME"), Long.valueOf(cutoff), QueryConstants.LESS_EQUAL)));
        for (Object id : db().getResultVector("WorkOrder", null, "WORKORDERID", persistence().get(sq))) {
            closeRequest(id.toString(), null, "aging");
        }
    }

    private static Long toLong(String value) {
        return value != null && value.trim().matches("\\d+") && !"-1".equals(value.trim()) ? Long.valueOf(value.trim()) : null;
    }

    private static Double toDouble(String value) {
        try {
            return Double.valueOf(value.trim());
        } catch (Exception e) {
            return Double.valueOf(0);
        }
    }

    /** Executed time of the form: millis, or "dd MMM yyyy, HH:mm:ss" as the form fills it in; now when unreadable. */
    private static Long executedTime(RequestChargeForm form) {
        String value = form.getExecutedTime();
        if (value.trim().matches("\\d+")) {
            return Long.valueOf(value.trim());
        }
        try {
            return Long.valueOf(new java.text.SimpleDateFormat("dd MMM yyyy, HH:mm:ss").parse(value).getTime());
        } catch (java.text.ParseException e) {
            return Long.valueOf(System.currentTimeMillis());
        }
    }

    private void setCharge(Row row, RequestChargeForm form) {
        long hours = Long.parseLong(form.getWorkHours().trim());
        long minutes = Long.parseLong(form.getWorkMinutes().trim());
        row.set("WORKORDERID", toLong(form.getWorkOrderID()));
        row.set("DESCRIPTION", form.getDescription());
        row.set("REQUESTCHARGETYPEID", toLong(form.getRequestType()));
        row.set("HH2COMPLETEREQUEST", Long.valueOf(hours));
        row.set("MM2COMPLETEREQUEST", Long.valueOf((hours * 60 + minutes) * 60000L));
        row.set("AMOUNT", toDouble(form.getCost()));
        row.set("ADDCOST", toDouble(form.getAddCost()));
        row.set("EXECUTEDTIME", executedTime(form));
        Long rateType = toLong(form.getRateTypeID());
        row.set("RATETYPEID", rateType == null || rateType.longValue() == 0 ? null : rateType);
        if (!"Billed".equals(row.get("CHARGETYPE"))) {
            row.set("CHARGETYPE", "on".equalsIgnoreCase(form.getBillingStatus()) ? "Billable" : "Non-Billable");
        }
    }

    /**
     * Adds the time entry of the form (hours and minutes spent, cost, technician) to its request;
     * the technician is the user when the form names none. Answers the entry's id.
     */
    public Long addRequestCharges(RequestChargeForm form, Long userID, Long departmentID) throws Exception {
        DataObject dobj = persistence().constructDataObject();
        Row row = new Row("RequestCharges");
        setCharge(row, form);
        row.set("OWNERID", userID);
        row.set("DATETIME", Long.valueOf(System.currentTimeMillis()));
        dobj.addRow(row);
        Row tech = new Row("RCTechnicianIDs");
        tech.set("REQUESTCHARGEID", row.get("REQUESTCHARGEID"));
        tech.set("TECHNICIANID", toLong(form.getTechnicianID()) != null ? toLong(form.getTechnicianID()) : userID);
        dobj.addRow(tech);
        Long id = (Long) persistence().add(dobj).getFirstValue("RequestCharges", "REQUESTCHARGEID");
        Long woID = toLong(form.getWorkOrderID());
        if (woID != null) {
            addHistory(woID, userID, "UPDATE", "Time entry added", null, null, null);
            updateLastUpdatedTime(woID, Long.valueOf(System.currentTimeMillis()));
        }
        return id;
    }

    public void addRequestCharges(HttpServletRequest request, RequestChargeForm form) throws Exception {
        Long woID = toLong(form.getWorkOrderID());
        addRequestCharges(form, userOf(request), woID == null ? null : departmentOf(woID));
    }

    /** Saves the form on the time entry that it names (request cost id). */
    public void updateRequestCharges(RequestChargeForm form, Long userID, Long departmentID) throws Exception {
        Long id = toLong(form.getRequestCostID());
        DataObject dobj = db().getRows("RequestCharges", eq("RequestCharges", "REQUESTCHARGEID", id));
        if (!dobj.containsTable("RequestCharges")) {
            return;
        }
        Row row = dobj.getFirstRow("RequestCharges");
        setCharge(row, form);
        dobj.updateRow(row);
        persistence().update(dobj);
        Long tech = toLong(form.getTechnicianID());
        if (tech != null) {
            db().updateColumnStatus("RCTechnicianIDs", "TECHNICIANID", tech, eq("RCTechnicianIDs", "REQUESTCHARGEID", id));
        }
        Long woID = (Long) row.get("WORKORDERID");
        if (woID != null) {
            addHistory(woID, userID, "UPDATE", "Time entry updated", null, null, null);
        }
    }

    public void updateRequestCharges(HttpServletRequest request, RequestChargeForm form) throws Exception {
        updateRequestCharges(form, userOf(request), null);
    }

    /** Deletes the time entry. */
    public void deleteRequestCharge(Long requestChargeID, Long userID) throws Exception {
        Long woID = getWoIDForTimeEntry(requestChargeID);
        db().deleteRecord(eq("RCTechnicianIDs", "REQUESTCHARGEID", requestChargeID));
        db().deleteRecord(eq("RequestCharges", "REQUESTCHARGEID", requestChargeID));
        if (woID != null) {
            addHistory(woID, userID, "UPDATE", "Time entry deleted", null, null, null);
        }
    }

    public void deleteRequestCharge(Long requestChargeID, HttpServletRequest request) throws Exception {
        deleteRequestCharge(requestChargeID, userOf(request));
    }

    /** Technician id to cost per hour (HelpDeskCrew), for the technicians of the department. */
    public Hashtable getAllTechniciansCost(Long departmentID) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(new Table("HelpDeskCrew"));
        sq.addSelectColumn(new Column("HelpDeskCrew", "*"));
        sq.addJoin(new Join("HelpDeskCrew", "DepartmentUser", new String[]{"TECHNICIANID"}, new String[]{"USERID"}, Join.INNER_JOIN));
        sq.setCriteria(eq("DepartmentUser", "DEPARTMENTID", departmentID));
        return db().getKeyValueListAsHashtable("HelpDeskCrew", null, null, "TECHNICIANID", "COSTPERHOUR", persistence().get(sq));
    }

    private void deleteAttachments(String table, String column, Object[] ids) throws Exception {
        if (ids.length == 0) {
            return;
        }
        for (Object attachmentID : db().getResultVector(table, in(table, column, ids), "ATTACHMENTID")) {
            com.adventnet.servicedesk.kbase.util.AttachmentUtil.getInstance().deleteAttachments((Long) attachmentID);
        }
    }

    /** Deletes the files and records of the request's attachments. */
    public void deleteWOAttachments(Long woID) throws Exception {
        deleteAttachments("WorkOrderAttachment", "WORKORDERID", new Object[]{woID});
    }

    public void deleteConversationAttachments(Long conversationID) throws Exception {
        deleteAttachments("ConversationAttachment", "CONVERSATIONID", new Object[]{conversationID});
    }

    /** Deletes the attachments of the request's conversations and of the mails sent on it. */
    public void deleteWOCon_Notif_Attach(Long woID) throws Exception {
        deleteAttachments("ConversationAttachment", "CONVERSATIONID", db().getResultVector("Conversation", eq("Conversation", "WORKORDERID", woID), "CONVERSATIONID").toArray());
        deleteAttachments("Notify_Attachments", "NOTIFICATIONID", db().getResultVector("Notify_WorkOrder", eq("Notify_WorkOrder", "WORKORDERID", woID), "NOTIFICATIONID").toArray());
    }

    /** Deletes the inline images kept for the request (inlineimages/WorkOrder/MONTH/id under the home folder). */
    public void getWODetailsForDeleteInlImg(Long woID) throws Exception {
        java.io.File[] months = new java.io.File(System.getProperty("jboss.home.dir", "."), "inlineimages" + java.io.File.separator + "WorkOrder").listFiles();
        for (java.io.File month : months == null ? new java.io.File[0] : months) {
            java.io.File dir = new java.io.File(month, woID.toString());
            java.io.File[] files = dir.listFiles();
            for (java.io.File file : files == null ? new java.io.File[0] : files) {
                file.delete();
            }
            dir.delete();
        }
    }

    /**
     * Gives back to the request's contract what the request used of it: the time of its time
     * entries (HOURS_USED, in millis) and the incident (INCIDENT_USED); then unties the two.
     */
    public void deleteWOContractHours(Long woID) throws Exception {
        Long contractID = (Long) db().getResultObject("WorkOrder_ServiceCTR", eq("WorkOrder_ServiceCTR", "WORKORDERID", woID), "CONTRACTID");
        if (contractID == null) {
            return;
        }
        Long infoID = (Long) db().getResultObject("ServiceCTR_Ref", eq("ServiceCTR_Ref", "CONTRACTID", contractID), "CONTRACTINFOID");
        DataObject info = db().getRows("ServiceCTRInfo", eq("ServiceCTRInfo", "CONTRACTINFOID", infoID));
        if (info.containsTable("ServiceCTRInfo")) {
            long spent = 0;
            for (Object time : db().getResultVector("RequestCharges", eq("RequestCharges", "WORKORDERID", woID), "MM2COMPLETEREQUEST")) {
                spent += time == null ? 0 : ((Long) time).longValue();
            }
            Row row = info.getFirstRow("ServiceCTRInfo");
            give(row, "HOURS_USED", "HOURS_REMAINING", spent);
            give(row, "INCIDENT_USED", "INCIDENT_REMAINING", 1);
            info.updateRow(row);
            persistence().update(info);
        }
        db().deleteRecord(eq("WorkOrder_ServiceCTR", "WORKORDERID", woID));
    }

    private static void give(Row row, String used, String remaining, long amount) {
        if (row.get(used) != null) {
            row.set(used, Long.valueOf(((Long) row.get(used)).longValue() - amount));
        }
        if (row.get(remaining) != null) {
            row.set(remaining, Long.valueOf(((Long) row.get(remaining)).longValue() + amount));
        }
    }

    /** The request's survey, created (SurveyPerRequest) when it has none yet. */
    public Long createSurveyForRequest(Long woID) throws Exception {
        Long surveyID = (Long) db().getResultObject("SurveyPerRequest", eq("SurveyPerRequest", "WORKORDERID", woID), "SURVEYID");
        if (surveyID == null) {
            Row row = new Row("SurveyPerRequest");
            row.set("WORKORDERID", woID);
            DataObject dobj = persistence().constructDataObject();
            dobj.addRow(row);
            surveyID = (Long) persistence().add(dobj).getFirstValue("SurveyPerRequest", "SURVEYID");
            db().updateColumnStatus("WorkOrder", "HAS_SURVEY", Boolean.TRUE, eq("WorkOrder", "WORKORDERID", woID));
        }
        return surveyID;
    }

    /**
     * A conversation (a mail on a request) ready to be added: the Conversation row on request
     * PARENTWOID with TITLE and REQUESTERID, and its ConversationDescription.
     */
    public DataObject addConversation(HashMap details) throws Exception {
        DataObject dobj = persistence().constructDataObject();
        Row conversation = new Row("Conversation");
        conversation.set("WORKORDERID", details.get("PARENTWOID"));
        conversation.set("CREATEDTIME", Long.valueOf(System.currentTimeMillis()));
        for (String key : new String[]{"TITLE", "REQUESTERID"}) {
            if (details.get(key) != null) {
                conversation.set(key, details.get(key));
            }
        }
        dobj.addRow(conversation);
        Row description = new Row("ConversationDescription");
        description.set("CONVERSATIONID", conversation.get("CONVERSATIONID"));
        description.set("DESCRIPTION", details.get("DESCRIPTION"));
        dobj.addRow(description);
        return dobj;
    }

    private static String idOfName(Map idsToNames, Object name) {
        for (Object id : idsToNames.keySet()) {
            if (String.valueOf(idsToNames.get(id)).equalsIgnoreCase(String.valueOf(name).trim())) {
                return id.toString();
            }
        }
        return null;
    }

    /**
     * Applies the commands of a mail (field name to value: status, priority, level, mode,
     * category, group, technician by name, subject) to request requestID of department
     * departmentID; a name that matches nothing is left out.
     */
    public void updateRequestEmailCommand(HashMap details, Long userID) throws Exception {
        Long woID = (Long) details.get("requestID");
        Long departmentID = (Long) details.get("departmentID");
        WorkOrderForm form = new WorkOrderForm();
        if (details.get("status") != null) {
            form.setStatus(idOfName(statusDefinition(departmentID, null, null), details.get("status")));
        }
        if (details.get("priority") != null) {
            form.setPriority(idOfName(priorityDefinition(departmentID, null), details.get("priority")));
        }
        if (details.get("level") != null) {
            form.setLevel(idOfName(levelDefinition(departmentID, null), details.get("level")));
        }
        if (details.get("mode") != null) {
            form.setModeID(idOfName(modeDefinition(departmentID, null), details.get("mode")));
        }
        if (details.get("category") != null) {
            form.setCategory(idOfName(categoryDefinition(departmentID), details.get("category")));
        }
        if (details.get("group") != null) {
            form.setGroup(idOfName(groupDefinition(departmentID), details.get("group")));
        }
        if (details.get("technician") != null) {
            Object tech = db().getResultObject("AaaUser", new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), details.get("technician").toString().trim(), QueryConstants.EQUAL, false), "USER_ID");
            form.setTechnician(tech == null ? null : tech.toString());
        }
        if (details.get("subject") != null) {
            form.setTitle(details.get("subject").toString());
        }
        updateRequest(woID.toString(), form, userID, null, true);
    }

    private static long number(Object value) {
        return value == null ? 0L : ((Number) value).longValue();
    }

    /**
     * The resolution due time of a request created at createdTime under the SLA: created time
     * plus the SLA's days, hours and minutes, counted in the department's working time unless the
     * SLA overrides operating hours (OVERRIDEOH); 0 without an SLA.
     */
    public long getDueByTime(Integer slaID, Long createdTime, Long departmentID, Long woID) throws Exception {
        return getDueByTime(slaID, createdTime, departmentID, "SLA", woID);
    }

    /** As above; type "FR_SLA" gives the first-response due time (0 when the SLA has none enabled). */
    public long getDueByTime(Integer slaID, Long createdTime, Long departmentID, String type, Long woID) throws Exception {
        if (slaID == null) {
            return 0L;
        }
        Vector rows = db().getResultAsVectorOfHashtable("SLADefinition", eq("SLADefinition", "SLAID", slaID));
        if (rows.isEmpty()) {
            return 0L;
        }
        Hashtable sla = (Hashtable) rows.get(0);
        String prefix = "FR_SLA".equals(type) ? "FR_" : "";
        if ("FR_".equals(prefix) && !Boolean.TRUE.equals(sla.get("IS_FR_ENABLED"))) {
            return 0L;
        }
        long minutes = number(sla.get(prefix + "DUEBYDAYS")) * 24 * 60 + number(sla.get(prefix + "DUEBYHOURS")) * 60 + number(sla.get(prefix + "DUEBYMINUTES"));
        return Boolean.TRUE.equals(sla.get("OVERRIDEOH")) ? createdTime.longValue() + minutes * 60000L : addWorkingTime(createdTime.longValue(), minutes * 60000L, departmentID);
    }

    /** Seconds of the day of a time "H:m:s"; a day that ends at 23:59:59 works to midnight. */
    private static long secondsOfDay(Object time, String otherwise) {
        String[] parts = (time == null ? otherwise : time.toString()).trim().split(":");
        long seconds = Long.parseLong(parts[0]) * 3600 + Long.parseLong(parts[1]) * 60 + (parts.length > 2 ? Long.parseLong(parts[2]) : 0);
        return seconds == 86399 ? 86400 : seconds;
    }

    /**
     * The time that lies the given working time after start: only the hours of the department's
     * working days (DaysOfOperation) count, and no holiday (HolidayDefinition); a department
     * without working days counts the calendar.
     */
    private long addWorkingTime(long start, long millis, Long departmentID) throws Exception {
        Map<String, Row> days = new HashMap<String, Row>();
        for (Row day : rows(persistence().get("DaysOfOperation", eq("DaysOfOperation", "DEPARTMENTID", departmentID)), "DaysOfOperation")) {
            if (Boolean.TRUE.equals(day.get("ISWORKING"))) {
                days.put(String.valueOf(day.get("WEEKDAY")).toUpperCase(), day);
            }
        }
        java.util.Set<java.time.LocalDate> holidays = new java.util.HashSet<java.time.LocalDate>();
        java.time.ZoneId zone = java.time.ZoneId.systemDefault();
        for (Row holiday : rows(persistence().get("HolidayDefinition", eq("HolidayDefinition", "DEPARTMENTID", departmentID)), "HolidayDefinition")) {
            holidays.add(holiday.get("HDDATE") != null ? java.time.LocalDate.parse((String) holiday.get("HDDATE"), java.time.format.DateTimeFormatter.ofPattern("dd MMM yyyy", java.util.Locale.US))
                    : java.time.Instant.ofEpochMilli(number(holiday.get("HDTIME"))).atZone(zone).toLocalDate());
        }
        java.time.ZonedDateTime at = java.time.Instant.ofEpochMilli(start).atZone(zone);
        long left = millis;
        for (int i = 0; !days.isEmpty() && i < 3660; i++) {
            java.time.LocalDate date = at.toLocalDate();
            Row day = days.get(date.getDayOfWeek().name());
            if (day != null && !holidays.contains(date)) {
                java.time.ZonedDateTime open = date.atStartOfDay(zone).plusSeconds(secondsOfDay(day.get("STARTTIME"), "0:0:0"));
                java.time.ZonedDateTime close = date.atStartOfDay(zone).plusSeconds(secondsOfDay(day.get("ENDTIME"), "23:59:59"));
                java.time.ZonedDateTime from = at.isAfter(open) ? at : open;
                long available = Math.max(0L, java.time.Duration.between(from, close).toMillis());
                if (left <= available) {
                    return from.toInstant().toEpochMilli() + left;
                }
                left -= available;
            }
            at = date.plusDays(1).atStartOfDay(zone);
        }
        return start + millis;
    }

    /**
     * The due time of a request reopened now: the time it spent completed is added to its old
     * due time, unless it was already overdue or has no SLA or due time.
     */
    public long getDueByTimeForReopenedRequests(Long departmentID, long completedTime, long oldDueByTime, Integer slaID, Long woID, boolean isOverDue) throws Exception {
        if (slaID == null || oldDueByTime <= 0 || completedTime <= 0 || isOverDue) {
            return oldDueByTime;
        }
        return oldDueByTime + Math.max(0L, System.currentTimeMillis() - completedTime);
    }

    /** Sets the request's flag column (WorkOrder HAS_...) to whether table holds rows of the request. */
    public void updateHasValuesForViewWorkOrder(String table, String flagColumn, Long woID) throws Exception {
        boolean has = db().getResultObject(table, eq(table, "WORKORDERID", woID), "WORKORDERID") != null;
        db().updateColumnStatus("WorkOrder", flagColumn, Boolean.valueOf(has), eq("WorkOrder", "WORKORDERID", woID));
    }

    /** Recomputes the request's followers, contract and survey flags. */
    public void updateHasColumnsForViewWorkOrder(Long woID) throws Exception {
        updateHasValuesForViewWorkOrder("WorkOrder_CCList", "HAS_CCLIST", woID);
        updateHasValuesForViewWorkOrder("WorkOrder_ServiceCTR", "HAS_CONTRACT", woID);
        updateHasValuesForViewWorkOrder("SurveyPerRequest", "HAS_SURVEY", woID);
    }

    private ArrayList formFields(String form, String flag, Long departmentID) throws Exception {
        return new ArrayList(db().getResultVector("Form_Customizer", eq("Form_Customizer", "FORM_NAME", form)
                .and(eq("Form_Customizer", "DEPARTMENTID", departmentID)).and(eq("Form_Customizer", flag, Boolean.TRUE)), "FIELD_NAME"));
    }

    /** The request fields that requesters of the department may see. */
    public ArrayList getRequesterViewableFields(Long departmentID) throws Exception {
        return formFields("WorkOrder", "VIEWABLE", departmentID);
    }

    /** The request fields that requesters of the department may fill in. */
    public ArrayList getRequesterAddableFields(Long departmentID, Long requesterID, Long templateID) throws Exception {
        return formFields("WorkOrder", "EDIT", departmentID);
    }

    /** Closing-rule field name, table and column (of the request) that must hold a value. */
    private static final String[][] CLOSING_FIELDS = {
        {"technician", "WorkOrderStates", "OWNERID"}, {"category", "WorkOrderStates", "CATEGORYID"}, {"subcategory", "WorkOrderStates", "SUBCATEGORYID"},
        {"item", "WorkOrderStates", "ITEMID"}, {"priority", "WorkOrderStates", "PRIORITYID"}, {"level", "WorkOrderStates", "LEVELID"},
        {"mode", "WorkOrder", "MODEID"}, {"group", "WorkOrder_Queue", "QUEUEID"}, {"resolution", "RequestResolution", "RESOLUTION"},
    };

    /**
     * Whether the request may be closed: every field that the department's closing rules
     * (Form_Customizer form CloseRequest, MANDATORY) name must hold a value; notFilled gets the
     * names of those that do not.
     */
    public Boolean checkClosability(String woIDStr, ArrayList notFilled) throws Exception {
        Long woID = Long.valueOf(woIDStr);
        for (Object field : formFields("CloseRequest", "MANDATORY", departmentOf(woID))) {
            for (String[] f : CLOSING_FIELDS) {
                if (f[0].equalsIgnoreCase(field.toString())) {
                    String key = "RequestResolution".equals(f[1]) ? "REQUESTID" : "WORKORDERID";
                    Object value = db().getResultObject(f[1], eq(f[1], key, woID), f[2]);
                    if (value == null || value.toString().trim().length() == 0) {
                        notFilled.add(field);
                    }
                }
            }
        }
        return Boolean.valueOf(notFilled.isEmpty());
    }

    /**
     * The mail sent on a request (Notification): its TITLE, its text as DESC, TOADDRESS, CCADDRESS
     * and BCCADDRESS (comma separated) and its attachments as CONATTDETAILS; empty when there is none.
     */
    public HashMap getRequestConversationDetails(String notificationID) throws Exception {
        Long id = Long.valueOf(notificationID);
        HashMap details = new HashMap();
        Vector rows = db().getResultAsVectorOfHashtable("Notification", eq("Notification", "NOTIFICATIONID", id));
        if (!rows.isEmpty()) {
            details.put("TITLE", ((Hashtable) rows.get(0)).get("NOTIFICATIONTITLE"));
            details.put("DESC", db().getResultObject("NotificationToDescription", eq("NotificationToDescription", "NOTIFICATIONID", id), "NOTIFICATIONDESCRIPTION"));
            for (Object hash : db().getResultAsVectorOfHashtable("Notification_Recipients", eq("Notification_Recipients", "NOTIFICATIONID", id))) {
                String key = ((Hashtable) hash).get("TO_CC_BCC") + "ADDRESS";
                details.put(key, (details.containsKey(key) ? details.get(key) + "," : "") + ((Hashtable) hash).get("RECIPIENT_EMAIL"));
            }
            Hashtable attachments = com.adventnet.servicedesk.kbase.util.AttachmentUtil.getInstance().getAttachments("Notifications", id);
            if (attachments.size() > 0) {
                details.put("CONATTDETAILS", attachments);
            }
        }
        return details;
    }

    /**
     * The conversation's columns as text (DISPLAYSTATUS as a Boolean), as the API writes them, and its
     * DESCRIPTION; empty when there is none.
     */
    public HashMap getConverToRequestDetails(String conversationID) throws Exception {
        Long id = Long.valueOf(conversationID);
        HashMap details = new HashMap();
        Vector rows = db().getResultAsVectorOfHashtable("Conversation", eq("Conversation", "CONVERSATIONID", id));
        if (!rows.isEmpty()) {
            for (Object o : ((Hashtable) rows.get(0)).entrySet()) {
                Map.Entry column = (Map.Entry) o;
                String value = String.valueOf(column.getValue());
                details.put(column.getKey(), "DISPLAYSTATUS".equals(column.getKey()) ? (Object) Boolean.valueOf(value) : value);
            }
            details.put("DESCRIPTION", db().getResultObject("ConversationDescription", eq("ConversationDescription", "CONVERSATIONID", id), "DESCRIPTION"));
        }
        return details;
    }

    /** Creates the request's survey and sends it to the requester. */
    public void sendUserSurvey(Long woID, Long requesterID, String scheme, boolean resend) throws Exception {
        createSurveyForRequest(woID);
        notifyOnRequest(woID, requesterID, "Survey");
    }

    /** Acknowledges the pending requests of a contact who was just approved. */
    public void sendAcknowledgeForContactRequest(Long userID) throws Exception {
        for (Object woID : db().getResultVector("WorkOrder", eq("WorkOrder", "REQUESTERID", userID), "WORKORDERID")) {
            if (isPending(statusOf((Long) woID))) {
                notifyOnRequest((Long) woID, userID, "RequesterAck");
            }
        }
    }

    /** Whether any of the requests is another request that is still a parent, so there is data to merge. */
    public boolean checkForDataMerge(Long orgReqID, Long[] woIDs) throws Exception {
        for (Long woID : woIDs) {
            if (!woID.equals(orgReqID) && Boolean.TRUE.equals(db().getResultObject("WorkOrder", eq("WorkOrder", "WORKORDERID", woID), "ISPARENT"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Merges the requests into orgReqID as threaded requests: their notes, conversations, time
     * entries and attachments move to it, they stop being parents and are threaded under it.
     */
    public void handleDataOnMerge(Long orgReqID, Long[] woIDs, Long userID) throws Exception {
        String[][] subData = {{"Notes", "WORKORDERID"}, {"Conversation", "WORKORDERID"}, {"RequestCharges", "WORKORDERID"}, {"WorkOrderAttachment", "WORKORDERID"}};
        for (Long woID : woIDs) {
            if (woID.equals(orgReqID)) {
                continue;
            }
            for (String[] table : subData) {
                db().updateColumnStatus(table[0], table[1], orgReqID, eq(table[0], table[1], woID));
            }
            db().updateColumnStatus("WorkOrder", "ISPARENT", Boolean.FALSE, eq("WorkOrder", "WORKORDERID", woID));
            db().deleteRecord(eq("WorkOrder_Threaded", "WORKORDERID", woID));
            Hashtable thread = new Hashtable();
            thread.put("WORKORDERID", woID);
            thread.put("THD_WOID", orgReqID);
            db().insertRecord("WorkOrder_Threaded", thread);
            addHistory(orgReqID, userID, "MERGEWITH", woID.toString(), null, null, null);
        }
        updateLastUpdatedTime(orgReqID, Long.valueOf(System.currentTimeMillis()));
    }

    /** Scheduled-request table, request table and the columns copied from one to the other. */
    private static final String[][] SCHEDULED_COPY = {
        {"SWorkOrder", "WorkOrder", "TITLE,DESCRIPTION,REQUESTERID,MODEID,TEMPLATEID,DEPARTMENTID,SITEID"},
        {"SWorkOrderStates", "WorkOrderStates", "STATUSID,PRIORITYID,LEVELID,CATEGORYID,SUBCATEGORYID,ITEMID,OWNERID"},
        {"SWorkOrderStates", "WorkOrder_Queue", "QUEUEID"},
        {"SWorkOrder_Product", "WorkOrder_Product", "PRODUCT_ID"},
        {"SWorkOrder_CCList", "WorkOrder_CCList", "FOLLOWER_ID,CC_EMAIL,CREATEDBYID"},
    };

    /**
     * Creates a request from the scheduled request (its fields, group, product and followers),
     * with the department's business rules and SLA applied as to a request added on the form;
     * answers the new request's id.
     */
    public Long createReqFromSReq(Long sReqID, HttpServletRequest request) throws Exception {
        long now = System.currentTimeMillis();
        DataObject dobj = persistence().constructDataObject();
        Row wo = null;
        for (String[] copy : SCHEDULED_COPY) {
            DataObject source = db().getRows(copy[0], eq(copy[0], "WORKORDERID", sReqID));
            for (Row from : source.containsTable(copy[0]) ? rows(source, copy[0]) : new ArrayList<Row>()) {
                Row to = new Row(copy[1]);
                boolean copied = false;
                for (String column : copy[2].split(",")) {
                    if (from.getColumns().contains(column) && from.get(column) != null) {
                        to.set(column, from.get(column));
                        copied = true;
                    }
                }
                if (!copied && !"WorkOrder".equals(copy[1])) {
                    continue;
                }
                if ("WorkOrder".equals(copy[1])) {
                    wo = to;
                    wo.set("CREATEDTIME", Long.valueOf(now));
                    wo.set("LASTUPDATED", Long.valueOf(now));
                    wo.set("COMPLETEDTIME", Long.valueOf(0));
                    wo.set("ISPARENT", Boolean.TRUE);
                    wo.set("CREATEDBYID", userOf(request));
                } else if (wo != null) {
                    to.set("WORKORDERID", wo.get("WORKORDERID"));
                } else {
                    continue;
                }
                dobj.addRow(to);
            }
        }
        if (wo == null) {
            throw new IllegalArgumentException("No scheduled request " + sReqID);
        }
        ArrayList rules = applyBusinessRule(dobj, (Long) wo.get("DEPARTMENTID"));
        getSLAID(dobj, (Long) wo.get("DEPARTMENTID"));
        Long woID = (Long) persistence().add(dobj).getFirstValue("WorkOrder", "WORKORDERID");
        DataObject history = persistence().constructDataObject();
        Row created = createHistoryRow(woID, userOf(request), "CREATE");
        created.set("DESCRIPTION", "Created from scheduled request " + sReqID);
        history.addRow(created);
        addBusinessRuleHistory(history, rules);
        persistence().add(history);
        notifyOnBusinessRule(woID, rules);
        return woID;
    }

    private static List<Row> rows(DataObject dobj, String table) throws Exception {
        List<Row> list = new ArrayList<Row>();
        for (Iterator it = dobj.getRows(table); it.hasNext();) {
            list.add((Row) it.next());
        }
        return list;
    }

    /** Additional-field column name to its label (ColumnAliases) of the module in the department; keyByAlias reverses it. */
    public HashMap getUDFAliasesMap(boolean keyByAlias, Long departmentID, String module) throws Exception {
        HashMap result = new HashMap();
        Hashtable aliases = db().getKeyValueListAsHashtable("ColumnAliases", eq("ColumnAliases", "MODULE", module).and(eq("ColumnAliases", "DEPARTMENTID", departmentID)),
                "COLUMNNAME", "ALIASNAME");
        for (Object column : aliases.keySet()) {
            if (keyByAlias) {
                result.put(aliases.get(column), column);
            } else {
                result.put(column, aliases.get(column));
            }
        }
        return result;
    }

    /** The department's business rules with their triggers and trigger actions, in trigger order. */
    public DataObject getRuleListDataObject(Long departmentID) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(new Table("RuleDefinition"));
        sq.addSelectColumn(new Column("RuleDefinition", "*"));
        sq.addSelectColumn(new Column("Rule_Triggers", "*"));
        sq.addSelectColumn(new Column("TriggerActions", "*"));
        sq.addJoin(new Join("RuleDefinition", "Rule_Triggers", new String[]{"RULEID"}, new String[]{"RULEID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("Rule_Triggers", "TriggerActions", new String[]{"TRIGGERID"}, new String[]{"TRIGGERID"}, Join.LEFT_JOIN));
        sq.setCriteria(eq("RuleDefinition", "DEPARTMENTID", departmentID));
        sq.addSortColumn(new SortColumn(Column.getColumn("Rule_Triggers", "ORDERID"), true));
        return persistence().get(sq);
    }

    /**
     * A definition of the field ("mode", "group", ...) with that id is going away: the
     * department's request templates stop giving it as the field's default.
     */
    public void updateRequestTemplates(Long departmentID, String fieldName, String id) throws Exception {
        Vector templates = db().getResultVector("RequestTemplate_List", eq("RequestTemplate_List", "DEPARTMENTID", departmentID), "TEMPLATEID");
        if (templates.isEmpty()) {
            return;
        }
        Criteria crit = in("RequestTemplate_Customizer", "TEMPLATEID", templates.toArray()).and(eq("RequestTemplate_Customizer", "FIELD_NAME", fieldName))
                .and(eq("RequestTemplate_Customizer", "DEFAULT_VALUE_TECH", id));
        db().updateColumnStatus("RequestTemplate_Customizer", "DEFAULT_VALUE_TECH", null, crit);
    }

    /**
     * The template's fields in form order (INDEX_REQ for the requester form when isContactForm is
     * "true", INDEX_TECH otherwise) as request attribute "fieldOrder", and field name to default
     * value as "fieldDefaults".
     */
    public void getRequestTemplateOrder(String templateID, String isContactForm, HttpServletRequest request) throws Exception {
        boolean contact = "true".equalsIgnoreCase(isContactForm);
        Vector fields = db().getResultAsVectorOfHashtable("RequestTemplate_Customizer", eq("RequestTemplate_Customizer", "TEMPLATEID", Long.valueOf(templateID)),
                contact ? "INDEX_REQ" : "INDEX_TECH", true, -1);
        ArrayList order = new ArrayList();
        HashMap defaults = new HashMap();
        for (Object f : fields) {
            Hashtable field = (Hashtable) f;
            if (field.get(contact ? "INDEX_REQ" : "INDEX_TECH") == null) {
                continue;
            }
            order.add(field.get("FIELD_NAME"));
            Object value = field.get(contact ? "DEFAULT_VALUE_REQ" : "DEFAULT_VALUE_TECH");
            if (value != null) {
                defaults.put(field.get("FIELD_NAME"), value);
            }
        }
        request.setAttribute("fieldOrder", order);
        request.setAttribute("fieldDefaults", defaults);
    }

    /**
     * Puts on the request what the template form shows: its name ("templateName"), fields
     * (getRequestTemplateOrder) and the department's choices for status, priority, level, mode,
     * category and group ("statusList", "priorityList", ...), and the fields of its left and right
     * columns in order ("LViewFields", "RViewFields": field name to field name; FIELDVIEW_REQ or
     * FIELDVIEW_TECH "L100", "R101", ...). Without a template, the department's default one is laid out.
     */
    public void getRTviewForm(Long templateID, String isContactForm, HttpServletRequest request, Long departmentID, boolean view) throws Exception {
        if (templateID != null) {
            request.setAttribute("templateName", db().getResultObject("RequestTemplate_List", eq("RequestTemplate_List", "TEMPLATEID", templateID), "TEMPLATENAME"));
            getRequestTemplateOrder(templateID.toString(), isContactForm, request);
        }
        Long layoutID = templateID != null ? templateID : getDefaultTemplateId(departmentID);
        String place = "true".equalsIgnoreCase(isContactForm) ? "FIELDVIEW_REQ" : "FIELDVIEW_TECH";
        LinkedHashMap left = new LinkedHashMap();
        LinkedHashMap right = new LinkedHashMap();
        Vector fields = layoutID == null ? new Vector()
                : db().getResultAsVectorOfHashtable("RequestTemplate_Customizer", eq("RequestTemplate_Customizer", "TEMPLATEID", layoutID), place, true, -1);
        for (Object f : fields) {
            Hashtable field = (Hashtable) f;
            String at = (String) field.get(place);
            if (at != null && (at.startsWith("L") || at.startsWith("R"))) {
                (at.startsWith("L") ? left : right).put(field.get("FIELD_NAME"), field.get("FIELD_NAME"));
            }
        }
        request.setAttribute("LViewFields", left);
        request.setAttribute("RViewFields", right);
        request.setAttribute("statusList", statusDefinition(departmentID, null, null));
        request.setAttribute("priorityList", priorityDefinition(departmentID, null));
        request.setAttribute("levelList", levelDefinition(departmentID, null));
        request.setAttribute("modeList", modeDefinition(departmentID, null));
        request.setAttribute("categoryList", categoryDefinition(departmentID));
        request.setAttribute("groupList", groupDefinition(departmentID));
    }

    /** As above; the additional fields (udfVector) go on the request as "udfVector". */
    public void getRTviewForm(Long templateID, String isContactForm, HttpServletRequest request, Long departmentID, boolean view, Vector udfVector) throws Exception {
        getRTviewForm(templateID, isContactForm, request, departmentID, view);
        request.setAttribute("udfVector", udfVector);
    }

    /**
     * Puts the request form's field settings of the session's department (Form_Customizer form
     * WorkOrder) on the request: "mandatoryFields", "editableFields" and "viewableFields".
     */
    public void setFields(HttpServletRequest request) throws Exception {
        Object dept = request.getSession().getAttribute("departmentIDSCP");
        Long departmentID = dept == null ? null : Long.valueOf(dept.toString());
        request.setAttribute("mandatoryFields", formFields("WorkOrder", "MANDATORY", departmentID));
        request.setAttribute("editableFields", formFields("WorkOrder", "EDIT", departmentID));
        request.setAttribute("viewableFields", formFields("WorkOrder", "VIEWABLE", departmentID));
    }

    /**
     * Fills the form with the request's current fields, then with the request parameters of the
     * same names (status, priority, level, category, subCategory, item, modeID, technician,
     * group, title, description) that the page sent.
     */
    public void setFormValues(WorkOrderForm form, String woID, HttpServletRequest request, String from) throws Exception {
        HashMap details = getRequestDetails(woID);
        Object group = db().getResultObject("WorkOrder_Queue", eq("WorkOrder_Queue", "WORKORDERID", Long.valueOf(woID)), "QUEUEID");
        String[][] fields = {
            {"status", "STATUSID"}, {"priority", "PRIORITYID"}, {"level", "LEVELID"}, {"category", "CATEGORYID"}, {"subCategory", "SUBCATEGORYID"},
            {"item", "ITEMID"}, {"modeID", "MODEID"}, {"technician", "OWNERID"}, {"title", "TITLE"}, {"description", "DESCRIPTION"}, {"group", null},
        };
        form.setWorkOrderID(woID);
        for (String[] field : fields) {
            Object current = field[1] == null ? group : details.get(field[1]);
            String value = request.getParameter(field[0]) != null ? request.getParameter(field[0]) : (current == null ? null : current.toString());
            switch (field[0]) {
                case "status": form.setStatus(value); break;
                case "priority": form.setPriority(value); break;
                case "level": form.setLevel(value); break;
                case "category": form.setCategory(value); break;
                case "subCategory": form.setSubCategory(value); break;
                case "item": form.setItem(value); break;
                case "modeID": form.setModeID(value); break;
                case "technician": form.setTechnician(value); break;
                case "title": form.setTitle(value); break;
                case "description": form.setDescription(value); break;
                default: form.setGroup(value);
            }
        }
    }

    /** The additional-field values that the page posted (parameters named after UDF_ columns), by column name. */
    public HashMap getWOAttributeValuesAsHashMap(HttpServletRequest request) throws Exception {
        HashMap values = new HashMap();
        for (Enumeration names = request.getParameterNames(); names.hasMoreElements();) {
            String name = (String) names.nextElement();
            if (name.startsWith("UDF_")) {
                values.put(name, request.getParameter(name));
            }
        }
        return values;
    }

    /** Puts the request's contract on the request: "contractID", "contractName" and its "costperhour". */
    public void setContractValues(Long woID, HttpServletRequest request, boolean forTimeEntry) throws Exception {
        Long contractID = (Long) db().getResultObject("WorkOrder_ServiceCTR", eq("WorkOrder_ServiceCTR", "WORKORDERID", woID), "CONTRACTID");
        if (contractID == null) {
            return;
        }
        request.setAttribute("contractID", contractID.toString());
        request.setAttribute("contractName", db().getResultObject("ServiceCTR", eq("ServiceCTR", "CONTRACTID", contractID), "CONTRACTNAME"));
        Object cost = db().getResultObject("ServiceContractCost", eq("ServiceContractCost", "CONTRACTID", contractID), "COSTPERHOUR");
        if (cost != null) {
            request.setAttribute("costperhour", cost.toString());
        }
    }

    /**
     * Writes the files of a mail (name to bytes) to a staging folder, and answers the folder
     * (SRC_PATH) and the names and sizes joined by "##scp##" (ATTACHMENT_NAMES, ATTACHMENT_SIZES),
     * from where the caller copies them on.
     */
    private static Hashtable stage(Collection fileNames, Map files, long time, java.io.File alsoTo) throws Exception {
        java.io.File staging = new java.io.File(System.getProperty("jboss.home.dir", "."), "bin" + java.io.File.separator + "Attachments"
                + java.io.File.separator + "mail" + java.io.File.separator + time);
        staging.mkdirs();
        StringBuilder names = new StringBuilder();
        StringBuilder sizes = new StringBuilder();
        for (Object n : fileNames) {
            byte[] data = (byte[]) files.get(n);
            if (data == null) {
                continue;
            }
            String name = new java.io.File(n.toString()).getName();
            java.nio.file.Files.write(new java.io.File(staging, name).toPath(), data);
            if (alsoTo != null) {
                alsoTo.mkdirs();
                java.nio.file.Files.write(new java.io.File(alsoTo, name).toPath(), data);
            }
            names.append(names.length() > 0 ? "##scp##" : "").append(name);
            sizes.append(sizes.length() > 0 ? "##scp##" : "").append(data.length);
        }
        Hashtable result = new Hashtable();
        result.put("SRC_PATH", staging.getPath());
        result.put("ATTACHMENT_NAMES", names.toString());
        result.put("ATTACHMENT_SIZES", sizes.toString());
        return result;
    }

    /** Stores the files of a mail as attachments of the module's record (request or conversation moduleID); see stage. */
    public Hashtable storeAttachments(Vector fileNames, Hashtable files, Long time, Long moduleID, Long userID, String module) throws Exception {
        java.io.File uploads = new java.io.File(System.getProperty("jboss.home.dir", "."), "bin" + java.io.File.separator + "Attachments"
                + java.io.File.separator + module + java.io.File.separator + userID);
        Hashtable result = stage(fileNames, files, time.longValue(), uploads);
        com.adventnet.servicedesk.kbase.util.AttachmentUtil.getInstance().addAttachments((String) result.get("ATTACHMENT_NAMES"),
                (String) result.get("ATTACHMENT_SIZES"), module, userID, moduleID, time.longValue());
        return result;
    }

    /** Stages the inline images of a mail (name to bytes) for the caller to place with the record. */
    public Hashtable storeInlineImages(LinkedHashMap images, Long moduleID, String module) throws Exception {
        return stage(images.keySet(), images, System.currentTimeMillis(), null);
    }

    /** Whether no conversation migration is scheduled any more (no "ConversationMigrationSchedule" schedule). */
    public boolean isConversationMigrationCompleted() throws Exception {
        return db().getResultObject("Schedule", eq("Schedule", "SCHEDULE_NAME", "ConversationMigrationSchedule"), "SCHEDULE_NAME") == null;
    }

    // A rule is a RuleData row: its name, the template and module it belongs to, its event
    // (RuleEventTypes), whether it is enabled, the rule as the designer saved it (RULEJSON) and
    // the script that runs it (JSCODE).

    private static Criteria templateRules(Object templateID, String module) {
        return eq("RuleData", "TEMPLATEID", Long.valueOf(templateID.toString())).and(eq("RuleData", "MODULE", module));
    }

    /** The rule as saved, with its id, name, event, enabled state and script. */
    private static JSONObject ruleJson(Row row, Map eventNames) throws Exception {
        JSONObject rule = row.get("RULEJSON") == null ? new JSONObject() : new JSONObject((String) row.get("RULEJSON"));
        rule.put("RULEID", row.get("RULEID"));
        rule.put("RULENAME", row.get("RULENAME"));
        rule.put("RuleEvent", eventNames.get(row.get("RULETYPEID")));
        rule.put("ISENABLED", Boolean.TRUE.equals(row.get("ISENABLED")));
        rule.put("JSCODE", row.get("JSCODE"));
        return rule;
    }

    private static Map ruleEventNames() throws Exception {
        return db().getKeyValueListAsHashtable("RuleEventTypes", null, "RULETYPEID", "RULETYPE");
    }

    /** The names of the events, in their order. */
    private static List<String> ruleEvents() throws Exception {
        Map names = ruleEventNames();
        List<String> events = new ArrayList<String>();
        for (Object id : new java.util.TreeSet(names.keySet())) {
            events.add((String) names.get(id));
        }
        return events;
    }

    /** The template's rules of the module by event name (every event present). */
    public JSONObject getRulesObject(String module, String templateID) throws Exception {
        JSONObject rules = new JSONObject();
        for (String event : ruleEvents()) {
            rules.put(event, new JSONArray());
        }
        SelectQueryImpl sq = new SelectQueryImpl(new Table("RuleData"));
        sq.addSelectColumn(new Column("RuleData", "*"));
        sq.setCriteria(templateRules(templateID, module));
        sq.addSortColumn(new SortColumn(Column.getColumn("RuleData", "RULEID"), true));
        Map names = ruleEventNames();
        for (Row row : rows(persistence().get(sq), "RuleData")) {
            JSONObject rule = ruleJson(row, names);
            rules.getJSONArray(rule.getString("RuleEvent")).put(rule);
        }
        return rules;
    }

    /** The template's rules of the event, under "rules", with the template, module and event. */
    public JSONObject getTemplateEventRulesJson(Long templateID, String module, String ruleEvent) throws Exception {
        JSONObject rules = getRulesObject(module, templateID.toString());
        return new JSONObject().put("TemplateId", templateID).put("Module", module).put("RuleEvent", ruleEvent)
                .put("rules", rules.has(ruleEvent) ? rules.getJSONArray(ruleEvent) : new JSONArray());
    }

    /** The first event that the template has rules for, or the first event when it has none. */
    public String getValidEventType(Long templateID, String module) throws Exception {
        JSONObject rules = getRulesObject(module, templateID.toString());
        List<String> events = ruleEvents();
        for (String event : events) {
            if (rules.getJSONArray(event).length() > 0) {
                return event;
            }
        }
        return events.isEmpty() ? null : events.get(0);
    }

    /**
     * The enabled rules of the template that run for the user type and operation, by event: a
     * rule that names "userType" or "operationType" (one value or a list) runs only for those.
     */
    public JSONObject getTemplateRules(Long templateID, String module, String userType, String operationType) throws Exception {
        JSONObject all = getRulesObject(module, templateID.toString());
        JSONObject runs = new JSONObject();
        for (Iterator it = all.keys(); it.hasNext();) {
            String event = (String) it.next();
            JSONArray kept = new JSONArray();
            for (int i = 0; i < all.getJSONArray(event).length(); i++) {
                JSONObject rule = all.getJSONArray(event).getJSONObject(i);
                if (rule.getBoolean("ISENABLED") && appliesTo(rule, "userType", userType) && appliesTo(rule, "operationType", operationType)) {
                    kept.put(rule);
                }
            }
            runs.put(event, kept);
        }
        return runs;
    }

    private static boolean appliesTo(JSONObject rule, String key, String value) {
        Object limit = rule.opt(key);
        return limit == null || value == null || limit.equals(value)
                || limit instanceof JSONArray && ((JSONArray) limit).toString().contains(JSONObject.quote(value));
    }

    /** What the rule designer offers for the template: the events a rule can run at. */
    public JSONObject getRuleDetailsJSON(HttpServletRequest request, Long templateID) throws Exception {
        return new JSONObject().put("RuleEvents", new JSONArray(ruleEvents())).put("TemplateId", templateID);
    }

    /**
     * The template's fields: FIELDOBJECT maps each field name to its label (the department's
     * alias for an additional field, else the name), REVFIELDOBJECT each label to its name.
     */
    public JSONObject getRequestTemplateJSON(Long templateID, Long departmentID, HttpServletRequest request) throws Exception {
        HashMap aliases = getUDFAliasesMap(false, departmentID, "WorkOrder");
        JSONObject fields = new JSONObject();
        JSONObject reverse = new JSONObject();
        for (Object name : db().getResultVector("RequestTemplate_Customizer", eq("RequestTemplate_Customizer", "TEMPLATEID", templateID.toString()), "FIELD_NAME")) {
            Object label = aliases.containsKey(name) ? aliases.get(name) : aliases.containsKey(String.valueOf(name).toUpperCase()) ? aliases.get(String.valueOf(name).toUpperCase()) : name;
            fields.put((String) name, label);
            reverse.put(String.valueOf(label), name);
        }
        return new JSONObject().put("FIELDOBJECT", fields).put("REVFIELDOBJECT", reverse);
    }

    /** Whether another rule (not ruleID) of the template, module and event has that name. */
    public boolean IsRuleExistWithSameName(Long templateID, String module, String ruleName, Long ruleTypeID, String ruleID) throws Exception {
        Criteria same = templateRules(templateID, module).and(eq("RuleData", "RULENAME", ruleName)).and(eq("RuleData", "RULETYPEID", ruleTypeID));
        if (ruleID != null && ruleID.trim().length() > 0) {
            same = same.and(new Criteria(Column.getColumn("RuleData", "RULEID"), Long.valueOf(ruleID.trim()), QueryConstants.NOT_EQUAL));
        }
        return db().getResultObject("RuleData", same, "RULEID") != null;
    }

    /** Stores the designer's rule (RULENAME, RuleEvent) and its script as a new rule, or over the rule ruleID. */
    public void saveRuleData(JSONObject rule, String templateID, String module, String script, String ruleID) throws Exception {
        Hashtable values = new Hashtable();
        values.put("RULENAME", rule.getString("RULENAME"));
        values.put("TEMPLATEID", Long.valueOf(templateID));
        values.put("MODULE", module);
        values.put("RULETYPEID", db().getResultObject("RuleEventTypes", eq("RuleEventTypes", "RULETYPE", rule.getString("RuleEvent")), "RULETYPEID"));
        values.put("RULEJSON", rule.toString());
        values.put("JSCODE", script == null ? "" : script);
        if (ruleID == null || ruleID.trim().length() == 0) {
            db().insertRecord("RuleData", values);
        } else {
            db().updateColumnStatus("RuleData", values, eq("RuleData", "RULEID", Long.valueOf(ruleID.trim())));
        }
    }

    public void changeStatusRulesArray(String[] ruleIDs, boolean enable) throws Exception {
        db().updateColumnStatus("RuleData", "ISENABLED", Boolean.valueOf(enable), in("RuleData", "RULEID", toLongs(ruleIDs)));
    }

    public boolean updateRuleScript(Long ruleID, String script) throws Exception {
        return db().updateColumnStatus("RuleData", "JSCODE", script, eq("RuleData", "RULEID", ruleID));
    }

    /**
     * Copies the rules to the template toID; a rule whose name the target already uses for the
     * event is not copied. Answers "success", or the names of the rules not copied.
     */
    public String CopyRulesArrayToTemplate(HttpServletRequest request, Long fromID, Long toID, String module, String ruleEvent, String[] ruleIDs) throws Exception {
        List notCopied = new ArrayList();
        for (Row row : rows(persistence().get("RuleData", in("RuleData", "RULEID", toLongs(ruleIDs))), "RuleData")) {
            if (IsRuleExistWithSameName(toID, module, (String) row.get("RULENAME"), (Long) row.get("RULETYPEID"), null)) {
                notCopied.add(row.get("RULENAME"));
                continue;
            }
            Hashtable values = new Hashtable();
            for (String column : new String[] {"RULENAME", "RULETYPEID", "ISENABLED", "RULEJSON", "JSCODE"}) {
                if (row.get(column) != null) {
                    values.put(column, row.get(column));
                }
            }
            values.put("TEMPLATEID", toID);
            values.put("MODULE", module);
            db().insertRecord("RuleData", values);
        }
        return notCopied.isEmpty() ? "success" : join(notCopied);
    }

    /** Deletes the rules of the template that use one of the fields removed from its form. */
    public void deleteRuleDetailsForRemovedField(String templateID, String module, ArrayList removedFields, Boolean isContactForm) throws Exception {
        for (Row row : rows(persistence().get("RuleData", templateRules(templateID, module)), "RuleData")) {
            String saved = row.get("RULEJSON") + " " + row.get("JSCODE");
            for (Object field : removedFields) {
                if (saved.contains("\"" + field + "\"") || saved.contains("'" + field + "'")) {
                    db().deleteRecord(eq("RuleData", "RULEID", row.get("RULEID")));
                    break;
                }
            }
        }
    }

    /** Deletes the rules of a template that is being deleted. */
    public void deleteTemplateRules(String templateID, String module, String templateName) throws Exception {
        db().deleteRecord(templateRules(templateID, module));
        logger.log(Level.INFO, "Rules of request template {0} deleted", templateName);
    }

    /** Label table, id column and the ids that the JSON names (one id or comma separated) for each. */
    private static final String[][] LABELLED = {{"Conv_Label", "CONVERSATIONID"}, {"Notif_Label", "NOTIFICATIONID"}};

    /**
     * Gives the conversations (CONVERSATIONID) and notifications (NOTIFICATIONID) that the JSON
     * names the label label_id, in place of the label they had.
     */
    public void assignLabel(JSONObject json) throws Exception {
        removeLabel(json);
        for (String[] labelled : LABELLED) {
            for (Long id : toLongs(new String[] {json.optString(labelled[1])})) {
                Hashtable row = new Hashtable();
                row.put(labelled[1], id);
                row.put("LABEL_ID", Long.valueOf(json.get("label_id").toString()));
                db().insertRecord(labelled[0], row);
            }
        }
    }

    /** Takes the label off the conversations and notifications that the JSON names. */
    public void removeLabel(JSONObject json) throws Exception {
        for (String[] labelled : LABELLED) {
            Long[] ids = toLongs(new String[] {json.optString(labelled[1])});
            if (ids.length > 0) {
                db().deleteRecord(in(labelled[0], labelled[1], ids));
            }
        }
    }

    /** Whether the contact is an active user. */
    public Boolean getUserStatusForContact(Long userID, Long departmentID) throws Exception {
        return Boolean.valueOf("ACTIVE".equals(db().getResultObject("SDUser", eq("SDUser", "USERID", userID), "STATUS")));
    }

    /**
     * True when the given time falls on a working day of the department (DaysOfOperation) and
     * within its hours (HoursOfOperation, "HH:mm:ss"); false when either is not set.
     */
    public boolean checkOperationalTime(long time, Long departmentID) throws Exception {
        java.time.LocalDateTime at = java.time.LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(time), java.time.ZoneId.systemDefault());
        Criteria deptDay = new Criteria(Column.getColumn("DaysOfOperation", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("DaysOfOperation", "WEEKDAY"), at.getDayOfWeek().name(), QueryConstants.EQUAL, false));
        Row day = persistence().get("DaysOfOperation", deptDay).getFirstRow("DaysOfOperation");
        DataObject hours = persistence().get("HoursOfOperation", new Criteria(Column.getColumn("HoursOfOperation", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL));
        if (day == null || !Boolean.TRUE.equals(day.get("ISWORKING")) || hours.isEmpty()) {
            return false;
        }
        Row r = hours.getFirstRow("HoursOfOperation");
        java.time.LocalTime now = at.toLocalTime();
        return !now.isBefore(java.time.LocalTime.parse((String) r.get("STARTTIME"))) && !now.isAfter(java.time.LocalTime.parse((String) r.get("ENDTIME")));
    }

    /** Adds to historyDO the column changes of the updated rows that woDO holds (as WorkOrderHistoryDiff rows). */
    public void getUpdatedData(DataObject woDO, DataObject historyDO, Object unused1, Object unused2) throws Exception {
        Row history = historyDO.getFirstRow("WorkOrderHistory");
        for (Object op : woDO.getOperations()) {
            Row row = ((com.adventnet.persistence.ActionInfo) op).getValue();
            if (row.getOperationIndex() != 2) {
                continue;
            }
            List changed = row.getChangedColumnIndices();
            List columns = row.getColumns();
            for (int i = 0; changed != null && i < changed.size(); i++) {
                int index = ((Integer) changed.get(i)).intValue();
                Object prev = row.getOriginalValue(index);
                Object current = row.get(index);
                historyDO.addRow(createHistoryDiffRow(history.get("HISTORYID"), (String) columns.get(index - 1),
                        prev == null ? null : prev.toString(), current == null ? null : current.toString()));
            }
        }
    }

}
