/*
 * Builds the ServiceDesk SelectQuery objects for request lists, time sheets, products, contracts,
 * advisories, error logs, leave types and solutions, and looks up status, group and sub-account
 * ids. Small helpers (query, join, aliasJoin, col, and) assemble the tables, joins and criteria.
 * Some methods hand their query to getTableModel, which runs it through the custom-view manager.
 * Others answer the query itself, or read single values and vectors through DBUtilities. The
 * request list path starts from requestQuery's aliased base query, then getSelectQuery ANDs
 * department, suffix and view-kind criteria onto it. addNewUser builds a chain of linked rows and
 * stores them with one add call.
 */
package com.adventnet.servicedesk.query.util;

import com.adventnet.customview.CustomViewRequest;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds the SelectQuery objects and table models of the request, account and contact lists.
 */
public class SelectQueryUtil {
    /**
     * Lazily created shared instance. No method below reads or writes instance state, so the
     * singleton only spares callers from creating objects.
     */
    private static SelectQueryUtil instance = null;
    private static final Logger logger = Logger.getLogger(SelectQueryUtil.class.getName());

    /**
     * Synchronized so that two first calls racing each other still create a single instance.
     */
    public static synchronized SelectQueryUtil getInstance() {
        if (instance == null) {
            instance = new SelectQueryUtil();
        }
        return instance;
    }

    /** Runs the query through the custom-view manager and answers its table model. */
    public CVTableModel getTableModel(SelectQuery sq) throws Exception {
        // The query is wrapped unchanged in a CustomViewRequest. If the returned model is not a
        // CVTableModel, the cast throws ClassCastException, and exceptions from the manager
        // propagate to the caller.
        return (CVTableModel) ResourcesUtil.getInstance().getCustomViewManager().getData(new CustomViewRequest(sq)).getModel();
    }

    /**
     * Base query that selects every column of one unaliased table, with no joins, criteria or
     * sort; callers add those.
     */
    private static SelectQuery query(String table) {
        SelectQueryImpl sq = new SelectQueryImpl(new Table(table));
        sq.addSelectColumn(new Column(table, "*"));
        return sq;
    }

    /**
     * Single-column join between two unaliased tables; type is a Join constant such as
     * Join.LEFT_JOIN or Join.INNER_JOIN.
     */
    private static Join join(String base, String ref, String baseCol, String refCol, int type) {
        return new Join(base, ref, new String[]{baseCol}, new String[]{refCol}, type);
    }

    /**
     * Null-tolerant AND: a null side is dropped, and two nulls give null. For example, and(null,
     * x) answers x, and and(a, b) answers a.and(b).
     */
    private static Criteria and(Criteria c1, Criteria c2) {
        return c1 == null ? c2 : (c2 == null ? c1 : c1.and(c2));
    }

    // ---- statuses -------------------------------------------------------------------------

    /** The status whose internal name is given ("Open", "Onhold", "Resolved", "Closed") in the department. */
    public Integer getStatusID(String internalName, Long departmentID) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"), internalName, QueryConstants.EQUAL, false);
        // Without a department, statuses of any department carry the name, so only the single
        // value that getResultObject answers comes back.
        if (departmentID != null) {
            crit = crit.and(new Criteria(Column.getColumn("StatusDefinition", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL));
        }
        return (Integer) DBUtilities.getInstance().getResultObject("StatusDefinition", crit, "STATUSID");
    }

    /**
     * Maps a status type to a StatusDefinition criterion. "closed" or "completed" (any case)
     * select non-pending statuses. Every other value, including "pending", null and unknown names,
     * selects pending ones. "pendingAndTimerRun" also requires STATUSSTOPCLOCK false. Example:
     * "Closed" gives ISPENDING = false.
     */
    private static Criteria statusTypeCriteria(String type) {
        Column pending = Column.getColumn("StatusDefinition", "ISPENDING");
        if ("closed".equalsIgnoreCase(type) || "completed".equalsIgnoreCase(type)) {
            return new Criteria(pending, Boolean.FALSE, QueryConstants.EQUAL);
        }
        Criteria crit = new Criteria(pending, Boolean.TRUE, QueryConstants.EQUAL);
        if ("pendingAndTimerRun".equalsIgnoreCase(type)) {
            crit = crit.and(new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"), Boolean.FALSE, QueryConstants.EQUAL));
        }
        return crit;
    }

    /** Ids of every status of the type ("pending", "closed", "pendingAndTimerRun"), in all departments. */
    public Vector getStatusIdVec(String type) throws Exception {
        return getStatusIdVec(type, null);
    }

    /**
     * A null department leaves the department filter off, so statuses of every department are
     * returned.
     */
    public Vector getStatusIdVec(String type, Long departmentID) throws Exception {
        Criteria crit = statusTypeCriteria(type);
        if (departmentID != null) {
            crit = crit.and(new Criteria(Column.getColumn("StatusDefinition", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL));
        }
        return DBUtilities.getInstance().getResultVector("StatusDefinition", crit, "STATUSID");
    }

    /**
     * Requests (table alias "wos", as in the request view query) whose status is of the type; a
     * type with no status matches no request.
     */
    public Criteria getStatusCriteria(String type, Long departmentID) throws Exception {
        // The ids come back as a Vector that is non-null here, since isEmpty is called on it
        // directly.
        Vector ids = getStatusIdVec(type, departmentID);
        Column col = Column.getColumn("wos", "STATUSID");
        // An empty id list would make an IN with no values, so a STATUSID = -1 criterion is used
        // instead, which the doc comment defines as matching no request.
        if (ids.isEmpty()) {
            return new Criteria(col, Integer.valueOf(-1), QueryConstants.EQUAL);
        }
        return new Criteria(col, ids.toArray(), QueryConstants.IN);
    }

    /** Status id to status name for the statuses of the type ("Pending" or "Closed"). */
    public static HashMap getStatusByType(String type) throws Exception {
        // LinkedHashMap keeps the ids in the order the rows are iterated, although the declared
        // return type is HashMap.
        HashMap result = new LinkedHashMap();
        DataObject dobj = DBUtilities.getInstance().getRows("StatusDefinition", statusTypeCriteria(type));
        for (Iterator it = dobj.getRows("StatusDefinition"); it.hasNext();) {
            Row row = (Row) it.next();
            result.put(row.get("STATUSID"), row.get("STATUSNAME"));
        }
        return result;
    }

    // ---- request lists ---------------------------------------------------------------------

    /**
     * Parent requests (alias wo) with their states (wos), status (std), priority (pd), category
     * (cd), group (queue), requester (REQUESTER) and technician (TECHNICIAN) names; trashed
     * requests (Request_Trash, alias trash) are left out unless trashed is set.
     */
    private static SelectQuery requestQuery(boolean trashed) {
        // Every join is a LEFT join, so a request with no queue, owner, category or trash row
        // still appears, with nulls in those columns.
        SelectQueryImpl sq = new SelectQueryImpl(new Table("WorkOrder", "wo"));
        sq.addJoin(aliasJoin("WorkOrder", "WorkOrderStates", "WORKORDERID", "WORKORDERID", "wo", "wos"));
        sq.addJoin(aliasJoin("WorkOrderStates", "StatusDefinition", "STATUSID", "STATUSID", "wos", "std"));
        sq.addJoin(aliasJoin("WorkOrderStates", "PriorityDefinition", "PRIORITYID", "PRIORITYID", "wos", "pd"));
        sq.addJoin(aliasJoin("WorkOrderStates", "CategoryDefinition", "CATEGORYID", "CATEGORYID", "wos", "cd"));
        sq.addJoin(aliasJoin("WorkOrder", "WorkOrder_Queue", "WORKORDERID", "WORKORDERID", "wo", "wo_queue"));
        sq.addJoin(aliasJoin("WorkOrder_Queue", "QueueDefinition", "QUEUEID", "QUEUEID", "wo_queue", "queue"));
        // AaaUser is joined twice, as aaauser via REQUESTERID and as ti via the owner. The aliases
        // keep the two FIRST_NAME columns apart as REQUESTER and TECHNICIAN.
        sq.addJoin(aliasJoin("WorkOrder", "AaaUser", "REQUESTERID", "USER_ID", "wo", "aaauser"));
        sq.addJoin(aliasJoin("WorkOrderStates", "AaaUser", "OWNERID", "USER_ID", "wos", "ti"));
        // The trash join is used only by the criterion below. A null trash.WORKORDERID means the
        // request has no Request_Trash row.
        sq.addJoin(aliasJoin("WorkOrder", "Request_Trash", "WORKORDERID", "WORKORDERID", "wo", "trash"));
        sq.addSelectColumn(new Column("wo", "*"));
        sq.addSelectColumn(new Column("wos", "*"));
        sq.addSelectColumn(new Column("std", "STATUSNAME"));
        sq.addSelectColumn(new Column("pd", "PRIORITYNAME"));
        sq.addSelectColumn(new Column("cd", "CATEGORYNAME"));
        sq.addSelectColumn(new Column("queue", "QUEUENAME"));
        sq.addSelectColumn(new Column("aaauser", "FIRST_NAME", "REQUESTER"));
        sq.addSelectColumn(new Column("ti", "FIRST_NAME", "TECHNICIAN"));
        // The columns of the request list views (WorkOrderColumnTransformer); REQUESTER serves Requester.
        sq.addJoin(aliasJoin("AaaUser", "SDUser", "USER_ID", "USERID", "aaauser", "reqsd"));
        // Each row is {table alias, column, column alias}. Some columns are selected a second time
        // under the view's names; for example, ti.FIRST_NAME is both TECHNICIAN and Owner.
        String[][] aliases = {{"wo", "WORKORDERID", "WOID"}, {"wo", "TITLE", "Title"}, {"ti", "FIRST_NAME", "Owner"},
            {"cd", "CATEGORYNAME", "Category"}, {"pd", "PRIORITYNAME", "Priority"}, {"pd", "PRIORITYCOLOR", "PRIORITYCOLOR"},
            {"std", "STATUSNAME", "Status"}, {"wo", "DUEBYTIME", "DueBy"}, {"wo", "CREATEDTIME", "CreatedDate"},
            {"wo", "DEPARTMENTID", "DepartmentId"}, {"wo_queue", "QUEUEID", "QUEUEID"}, {"reqsd", "STATUS", "ContactStatus"}};
        for (String[] a : aliases) {
            sq.addSelectColumn(new Column(a[0], a[1], a[2]));
        }
        // Only parent requests are listed. With trashed false, trash.WORKORDERID must be null (not
        // trashed); with trashed true, it must be non-null (trashed only).
        sq.setCriteria(new Criteria(Column.getColumn("wo", "ISPARENT"), Boolean.TRUE, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("trash", "WORKORDERID"), null, trashed ? QueryConstants.NOT_EQUAL : QueryConstants.EQUAL)));
        return sq;
    }

    /**
     * Like join, but names both table aliases and is always a LEFT join, so the base row is kept
     * when nothing matches.
     */
    private static Join aliasJoin(String base, String ref, String baseCol, String refCol, String baseAlias, String refAlias) {
        return new Join(base, ref, new String[]{baseCol}, new String[]{refCol}, baseAlias, refAlias, Join.LEFT_JOIN);
    }

    /**
     * Shorthand for one criterion on an aliased column, such as col("wo", "DEPARTMENTID", 5L,
     * EQUAL).
     */
    private static Criteria col(String alias, String column, Object value, int comparator) {
        return new Criteria(Column.getColumn(alias, column), value, comparator);
    }

    /**
     * The list query of a request view, newest update first. The view name is a kind and a
     * suffix. Kinds: All, All_Pending/Pending, All_Completed/Completed, Open, Onhold, Resolved,
     * Closed/Close, Overdue (ht TIMEFACTOR or now), Overdue_System_Today/Due_Today (due by the end
     * of today), Unassigned, MyOpen_Or_Unassigned, Trashed_Requests, <QUERYID>_MyView (a saved filter). Suffixes: _Requester (requests
     * of ht USER_ID), _ACCOUNT (of account ht CUSTOMERID), _User (owned by technician ht USER_ID;
     * raised by contact USER_ID when ht calledFrom is ContactsRequestsListAction), _System or none
     * (all); a RECENT_ or AllBU_ prefix changes nothing. An unknown view lists nothing. The
     * departments are ht SelectedDeptVector, else departmentID.
     */
    public SelectQuery getSelectQuery(String select, HashMap ht, Long departmentID) throws Exception {
        // A null view becomes "", which matches no kind below and so falls into the branch that
        // lists nothing.
        String view = select == null ? "" : select;
        // The trashed flag needs this exact, case-sensitive spelling. The kind checks further down
        // use the upper-cased name.
        SelectQuery sq = requestQuery("Trashed_Requests".equals(view));
        Criteria crit = sq.getCriteria();
        // ht must be non-null. A non-empty SelectedDeptVector wins, and an empty or missing one
        // falls back to departmentID. If both are absent, no department filter is added.
        Vector depts = (Vector) ht.get("SelectedDeptVector");
        if (depts != null && !depts.isEmpty()) {
            crit = crit.and(col("wo", "DEPARTMENTID", depts.toArray(), QueryConstants.IN));
        } else if (departmentID != null) {
            crit = crit.and(col("wo", "DEPARTMENTID", departmentID, QueryConstants.EQUAL));
        }
        // A missing USER_ID leaves user null, and the owner or requester criteria below then
        // compare against null.
        Object user = ht.get("USER_ID");
        String upper = view.toUpperCase();
        String kind = upper;
        // Only one suffix is stripped, tested in this order. Example: "Open_User" becomes
        // "OPEN_USER", so kind is "OPEN" and owner = user. "All_System" gives kind "ALL" with no
        // extra filter.
        if (upper.endsWith("_REQUESTER")) {
            kind = upper.substring(0, upper.length() - "_REQUESTER".length());
            crit = crit.and(col("wo", "REQUESTERID", user, QueryConstants.EQUAL));
        } else if (upper.endsWith("_ACCOUNT")) {
            kind = upper.substring(0, upper.length() - "_ACCOUNT".length());
            // This INNER join, aliased woacc, drops requests that have no WorkOrder_Account row.
            // The account id comes from ht's CUSTOMERID.
            sq.addJoin(new Join("WorkOrder", "WorkOrder_Account", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, "wo", "woacc", Join.INNER_JOIN));
            crit = crit.and(col("woacc", "ACCOUNTID", ht.get("CUSTOMERID"), QueryConstants.EQUAL));
        } else if (upper.endsWith("_USER")) {
            kind = upper.substring(0, upper.length() - "_USER".length());
            // When called from the contact request list, the user is matched as the requester
            // (wo.REQUESTERID). Otherwise the user is matched as the owning technician
            // (wos.OWNERID).
            boolean ofContact = "ContactsRequestsListAction".equals(ht.get("calledFrom"));
            crit = crit.and(col(ofContact ? "wo" : "wos", ofContact ? "REQUESTERID" : "OWNERID", user, QueryConstants.EQUAL));
        } else if (upper.endsWith("_SYSTEM")) {
            kind = upper.substring(0, upper.length() - "_SYSTEM".length());
        }
        // Drops one leading RECENT_ or ALLBU_ by cutting at the first underscore. Example:
        // "RECENT_OPEN" has its first '_' at 6, giving "OPEN"; "ALLBU_ALL_PENDING" gives
        // "ALL_PENDING".
        kind = kind.startsWith("RECENT_") || kind.startsWith("ALLBU_") ? kind.substring(kind.indexOf('_') + 1) : kind;
        // Shared pending-status criterion for the branches below; only one branch runs per call.
        Criteria pending = col("std", "ISPENDING", Boolean.TRUE, QueryConstants.EQUAL);
        long now = System.currentTimeMillis();
        if ("OPEN".equals(kind) || "ONHOLD".equals(kind) || "RESOLVED".equals(kind) || "CLOSED".equals(kind) || "CLOSE".equals(kind)) {
            // Rebuilds the internal status name: the first letter is kept upper case and the rest
            // is lowered. "ONHOLD" gives "Onhold", "RESOLVED" gives "Resolved", and "CLOSE" or
            // "CLOSED" give "Closed", matching the names getStatusID expects.
            String internal = kind.startsWith("CLOSE") ? "Closed" : kind.charAt(0) + kind.substring(1).toLowerCase();
            crit = crit.and(new Criteria(Column.getColumn("std", "INTERNALNAME"), internal, QueryConstants.EQUAL, false));
        } else if ("ALL_PENDING".equals(kind) || "PENDING".equals(kind)) {
            crit = crit.and(pending);
        } else if ("ALL_COMPLETED".equals(kind) || "COMPLETED".equals(kind) || "ALL_ARCHIVED_COMPLETED".equals(kind)) {
            crit = crit.and(col("std", "ISPENDING", Boolean.FALSE, QueryConstants.EQUAL));
        } else if ("OVERDUE".equals(kind)) {
            // A TIMEFACTOR in ht replaces the current time as the cut-off. DUEBYTIME > 0 leaves
            // out requests whose due time is 0 or less. Example: with now = 1000, a pending
            // request due at 500 is overdue, and one due at 0 is not.
            Object time = ht.get("TIMEFACTOR") != null ? ht.get("TIMEFACTOR") : Long.valueOf(now);
            crit = crit.and(pending).and(col("wo", "DUEBYTIME", time, QueryConstants.LESS_THAN)).and(col("wo", "DUEBYTIME", Long.valueOf(0), QueryConstants.GREATER_THAN));
        } else if ("OVERDUE_SYSTEM_TODAY".equals(upper) || "DUE_TODAY".equals(kind)) {
            // End of today in the JVM's default time zone. Milliseconds are left as they were, so
            // the bound falls within 23:59:59 of the same day.
            java.util.Calendar end = java.util.Calendar.getInstance();
            end.set(java.util.Calendar.HOUR_OF_DAY, 23);
            end.set(java.util.Calendar.MINUTE, 59);
            end.set(java.util.Calendar.SECOND, 59);
            // Pending requests due from now until the end of today. Example: at 14:00, a request
            // due at 18:00 is listed, and one due at 13:00 is not.
            crit = crit.and(pending).and(col("wo", "DUEBYTIME", Long.valueOf(now), QueryConstants.GREATER_EQUAL))
                    .and(col("wo", "DUEBYTIME", Long.valueOf(end.getTimeInMillis()), QueryConstants.LESS_EQUAL));
        } else if ("UNASSIGNED".equals(kind)) {
            // Pending requests whose owner column is null, meaning no technician is assigned.
            crit = crit.and(pending).and(col("wos", "OWNERID", null, QueryConstants.EQUAL));
        } else if ("MYOPEN_OR_UNASSIGNED".equals(kind)) {
            // The OR is built first and then ANDed, giving pending AND (owner = user OR owner is
            // null).
            crit = crit.and(pending).and(col("wos", "OWNERID", user, QueryConstants.EQUAL).or(col("wos", "OWNERID", null, QueryConstants.EQUAL)));
        } else if (kind.matches("\\d+_MYVIEW")) {
            // A saved filter's view, "<QUERYID>_MyView": the criteria of the filter's stored query, with the joins it adds.
            SelectQuery saved = com.adventnet.ds.query.util.QueryUtil.getSelectQuery(Long.valueOf(kind.substring(0, kind.indexOf('_'))));
            for (Object o : saved.getJoins()) {
                Join j = (Join) o;
                boolean joined = false;
                // A saved join is skipped when a join with the same referenced alias (ignoring
                // case) is already present. This includes joins added earlier in this loop, so
                // aliases such as wos are not joined twice.
                for (Object e : sq.getJoins()) {
                    joined |= ((Join) e).getReferencedTableAlias().equalsIgnoreCase(j.getReferencedTableAlias());
                }
                if (!joined) {
                    sq.addJoin(j);
                }
            }
            // The and helper copes with a saved query that has no criteria.
            crit = and(crit, saved.getCriteria());
        } else if (!"ALL".equals(kind) && !"ALL_REQUESTS".equals(kind) && !"TRASHED_REQUESTS".equals(kind)) {
            logger.log(Level.INFO, "No request view named {0}", select);
            // WORKORDERID = 0 is used to make an unknown view list nothing, as the doc comment
            // states; the original view name is logged at INFO.
            crit = crit.and(col("wo", "WORKORDERID", Long.valueOf(0), QueryConstants.EQUAL));
        }
        sq.setCriteria(crit);
        // A false second argument sorts descending, giving newest update first. The sort column is
        // aliased LastUpdatedTime.
        sq.addSortColumn(new SortColumn(new Column("wo", "LASTUPDATED", "LastUpdatedTime"), false));
        return sq;
    }

    /**
     * woID must parse as a long; otherwise Long.valueOf throws NumberFormatException. Charges are
     * listed with the owner's first name, oldest EXECUTEDTIME first.
     */
    public CVTableModel getRequestCostCVModel(String woID) throws Exception {
        SelectQuery sq = query("RequestCharges");
        sq.addJoin(join("RequestCharges", "AaaUser", "OWNERID", "USER_ID", Join.LEFT_JOIN));
        sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        sq.setCriteria(new Criteria(Column.getColumn("RequestCharges", "WORKORDERID"), Long.valueOf(woID), QueryConstants.EQUAL));
        sq.addSortColumn(new SortColumn(Column.getColumn("RequestCharges", "EXECUTEDTIME"), true));
        return getTableModel(sq);
    }

    /**
     * Time entries of the department's requests, of the accounts when given, "Billable",
     * "Non-Billable" or "Billed" (dataFor; any other value lists all), executed within "from,to" (millis).
     * Columns carry the aliases of the time-sheet list view.
     */
    public SelectQuery getTimeSheetsSelectQuery(Long[] accountIDs, String dates, String dataFor, Long departmentID) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(new Table("RequestCharges"));
        sq.addJoin(join("RequestCharges", "WorkOrder", "WORKORDERID", "WORKORDERID", Join.INNER_JOIN));
        sq.addJoin(join("RequestCharges", "RCTechnicianIDs", "REQUESTCHARGEID", "REQUESTCHARGEID", Join.LEFT_JOIN));
        sq.addJoin(join("RCTechnicianIDs", "AaaUser", "TECHNICIANID", "USER_ID", Join.LEFT_JOIN));
        sq.addJoin(join("RequestCharges", "RateTypeDefinition", "RATETYPEID", "RATETYPEID", Join.LEFT_JOIN));
        // Given account ids make this join INNER, so only charges of requests that have an account
        // row survive. Without ids, the LEFT join keeps every charge.
        sq.addJoin(join("WorkOrder", "WorkOrder_Account", "WORKORDERID", "WORKORDERID", accountIDs != null && accountIDs.length > 0 ? Join.INNER_JOIN : Join.LEFT_JOIN));
        sq.addJoin(join("WorkOrder_Account", "AaaOrganization", "ACCOUNTID", "ORG_ID", Join.LEFT_JOIN));
        String[][] columns = {
            {"RequestCharges", "REQUESTCHARGEID", "TimeSheetId"}, {"RequestCharges", "DESCRIPTION", "Summary"}, {"WorkOrder", "TITLE", "TITLE"},
            {"WorkOrder", "WORKORDERID", "WORKORDERID"}, {"AaaOrganization", "NAME", "AccountName"}, {"AaaUser", "FIRST_NAME", "SupportRep"},
            {"RequestCharges", "EXECUTEDTIME", "ExecutedDate"}, {"RequestCharges", "MM2COMPLETEREQUEST", "TimeSpent"},
            {"RateTypeDefinition", "RATETYPENAME", "RateType"}, {"RequestCharges", "AMOUNT", "Amount"}, {"RequestCharges", "CHARGETYPE", "Status"},
        };
        for (String[] c : columns) {
            sq.addSelectColumn(Column.getColumn(c[0], c[1], c[2]));
        }
        Criteria crit = new Criteria(Column.getColumn("WorkOrder", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
        // An empty account array counts as no account filter, the same as null.
        if (accountIDs != null && accountIDs.length > 0) {
            crit = crit.and(new Criteria(Column.getColumn("WorkOrder_Account", "ACCOUNTID"), accountIDs, QueryConstants.IN));
        }
        // The three charge types are tested ignoring case, and the value is passed on exactly as
        // given. Any other dataFor, including null, adds no charge-type filter.
        if ("Billable".equalsIgnoreCase(dataFor) || "Non-Billable".equalsIgnoreCase(dataFor) || "Billed".equalsIgnoreCase(dataFor)) {
            crit = crit.and(new Criteria(Column.getColumn("RequestCharges", "CHARGETYPE"), dataFor, QueryConstants.EQUAL, false));
        }
        // A comma at position 0 or no comma skips the date filter. Otherwise both parts must parse
        // as longs. Example: "1000,2000" keeps charges with 1000 ≤ EXECUTEDTIME ≤ 2000.
        if (dates != null && dates.indexOf(',') > 0) {
            String[] range = dates.split(",");
            crit = crit.and(new Criteria(Column.getColumn("RequestCharges", "EXECUTEDTIME"), Long.valueOf(range[0].trim()), QueryConstants.GREATER_EQUAL))
                    .and(new Criteria(Column.getColumn("RequestCharges", "EXECUTEDTIME"), Long.valueOf(range[1].trim()), QueryConstants.LESS_EQUAL));
        }
        sq.setCriteria(crit);
        return sq;
    }

    // ---- technicians and groups ------------------------------------------------------------

    /** Ids of the groups (queues) that the technician belongs to. */
    public Vector getQueueForTech(Long userID) throws Exception {
        // Reads the QUEUEID column of every Queue_Technician row of this technician; no other rows
        // or columns are consulted.
        return DBUtilities.getInstance().getResultVector("Queue_Technician", new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), userID, QueryConstants.EQUAL), "QUEUEID");
    }

    /** The given column ("queueid", "queuename", ...) of the groups that the technician belongs to. */
    public Vector getQueuesForTech(Long userID, String column) throws Exception {
        Vector ids = getQueueForTech(userID);
        // With no groups, or when "queueid" (any case) is asked for, the id vector is answered
        // directly and QueueDefinition is not read.
        if (ids.isEmpty() || "queueid".equalsIgnoreCase(column)) {
            return ids;
        }
        // Reads the upper-cased column from QueueDefinition, passing QUEUEID and the group ids
        // found above.
        return DBUtilities.getInstance().getResultVector("QueueDefinition", null, "QUEUEID", column.toUpperCase(), ids);
    }

    // ---- accounts, contacts and products ---------------------------------------------------

    /** Ids of the account's sub-accounts that belong to the department. */
    public Vector getSubAccountID(Long accountID, Long departmentID) throws Exception {
        SelectQuery sq = query("SubAccount");
        // The INNER join keeps only sub-accounts that have a Department_Account row, which the
        // criterion then restricts to the department.
        sq.addJoin(join("SubAccount", "Department_Account", "SUBACCOUNTID", "ACCOUNTID", Join.INNER_JOIN));
        sq.setCriteria(new Criteria(Column.getColumn("SubAccount", "PARENTACCOUNTID"), accountID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Department_Account", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL)));
        // The query rows are fetched first; SUBACCOUNTID is then read from the SubAccount rows of
        // that result.
        return DBUtilities.getInstance().getResultVector("SubAccount", null, "SUBACCOUNTID", DBUtilities.getInstance().getRows(sq));
    }

    /** The topic group (as text) that the account may read in the department, or null. */
    public String GetAccountTopicCheck(Long accountID, Long departmentID) throws Exception {
        // Two lookups: first the Department_Account id for the account and department, then the
        // TOPICGROUPID linked to it. If the first finds nothing, null is answered without the
        // second lookup.
        Object depAccountID = DBUtilities.getInstance().getResultObject("Department_Account",
                new Criteria(Column.getColumn("Department_Account", "ACCOUNTID"), accountID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Department_Account", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL)), "DEPARTMENT_ACCOUNTID");
        Object group = depAccountID == null ? null : DBUtilities.getInstance().getResultObject("Account_TopicGroup",
                new Criteria(Column.getColumn("Account_TopicGroup", "DEPARTMENT_ACCOUNTID"), depAccountID, QueryConstants.EQUAL), "TOPICGROUPID");
        return group == null ? null : group.toString();
    }

    /** Products joined to their types and to the accounts that own them (Customer_Product). */
    public SelectQueryImpl getBasicProductQuery() throws Exception {
        // The INNER join to Customer_Product drops products that no account owns. A product owned
        // by several accounts appears once per owner row.
        SelectQueryImpl sq = new SelectQueryImpl(new Table("ComponentDefinition"));
        sq.addJoin(join("ComponentDefinition", "ComponentType", "COMPONENTTYPEID", "COMPONENTTYPEID", Join.LEFT_JOIN));
        sq.addJoin(join("ComponentDefinition", "Customer_Product", "COMPONENTID", "PRODUCT_ID", Join.INNER_JOIN));
        return sq;
    }

    /** Products of the contact's account in the department. */
    public SelectQueryImpl getProductQueryForContact(Long contactID, Long departmentID) throws Exception {
        Long accountID = (Long) DBUtilities.getInstance().getResultObject("Customer_Requester",
                new Criteria(Column.getColumn("Customer_Requester", "REQUESTER_ID"), contactID, QueryConstants.EQUAL), "CUSTOMER_ID");
        // A contact with no Customer_Requester row is given account -1 instead of null.
        return getProductQueryForAccount(accountID == null ? Long.valueOf(-1) : accountID, departmentID);
    }

    /** Products of the contact's account in every department. */
    public SelectQueryImpl getProductQueryForContact(Long contactID) throws Exception {
        return getProductQueryForContact(contactID, null);
    }

    public SelectQueryImpl getProductQueryForAccount(Long accountID) throws Exception {
        return getProductQueryForAccount(accountID, null);
    }

    /** Products of the account (of its parent for a sub-account), in the department when one is given. */
    public SelectQueryImpl getProductQueryForAccount(Long accountID, Long departmentID) throws Exception {
        SelectQueryImpl sq = getBasicProductQuery();
        // If the account is a sub-account, its parent's products are listed. Example: sub-account
        // 7 with parent 3 filters CUSTOMER_ID = 3. Only one level of parent is followed.
        Object parent = DBUtilities.getInstance().getResultObject("SubAccount",
                new Criteria(Column.getColumn("SubAccount", "SUBACCOUNTID"), accountID, QueryConstants.EQUAL), "PARENTACCOUNTID");
        Criteria crit = new Criteria(Column.getColumn("Customer_Product", "CUSTOMER_ID"), parent != null ? parent : accountID, QueryConstants.EQUAL);
        if (departmentID != null) {
            crit = crit.and(new Criteria(Column.getColumn("ComponentDefinition", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL));
        }
        sq.setCriteria(crit);
        return sq;
    }

    public CVTableModel getCustomerProductCVModel(Long customerID) throws Exception {
        return getCustomerProductCVModel(customerID, null);
    }

    public CVTableModel getCustomerProductCVModel(Long customerID, Long departmentID) throws Exception {
        // Unlike getProductQueryForAccount, customerID is used as given, with no
        // sub-account-to-parent lookup.
        SelectQuery sq = query("Customer_Product");
        sq.addJoin(join("Customer_Product", "ComponentDefinition", "PRODUCT_ID", "COMPONENTID", Join.INNER_JOIN));
        sq.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"));
        Criteria crit = new Criteria(Column.getColumn("Customer_Product", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
        if (departmentID != null) {
            crit = crit.and(new Criteria(Column.getColumn("ComponentDefinition", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL));
        }
        sq.setCriteria(crit);
        return getTableModel(sq);
    }

    /** Contracts of the account in the department; only the active ones (status not pending) unless showAll. */
    public CVTableModel getAccountContractModel(Long customerID, Long departmentID, Boolean showAll) throws Exception {
        SelectQuery sq = query("ServiceCTR");
        sq.addJoin(join("ServiceCTR", "ServiceContractStatus", "STATUSID", "STATUSID", Join.LEFT_JOIN));
        sq.addSelectColumn(Column.getColumn("ServiceContractStatus", "STATUSNAME"));
        Criteria crit = new Criteria(Column.getColumn("ServiceCTR", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ServiceCTR", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL));
        // A null showAll counts as false, so only TRUE lists every contract. The ISPENDING filter
        // also drops contracts with no ServiceContractStatus row, since the LEFT join leaves that
        // column null.
        if (!Boolean.TRUE.equals(showAll)) {
            crit = crit.and(new Criteria(Column.getColumn("ServiceContractStatus", "ISPENDING"), Boolean.FALSE, QueryConstants.EQUAL));
        }
        sq.setCriteria(crit);
        return getTableModel(sq);
    }

    public CVTableModel getAccountAdvisoryModel(Long customerID) throws Exception {
        SelectQuery sq = query("AccountAdvisory");
        sq.setCriteria(new Criteria(Column.getColumn("AccountAdvisory", "ACCOUNTID"), customerID, QueryConstants.EQUAL));
        // A false second argument sorts descending by ACCADVISEID, so the highest id comes first.
        sq.addSortColumn(new SortColumn(Column.getColumn("AccountAdvisory", "ACCADVISEID"), false));
        return getTableModel(sq);
    }

    /**
     * A requester found by mail becomes a contact of the department: user, contact details (mail,
     * phone), site user and requester rows. mailTicketCreation "RestrictLogin" marks the
     * requester unapproved. The answer holds the new rows, AaaUser among them.
     */
    public DataObject addNewUser(String email, String name, String mailTicketCreation, Long departmentID) throws Exception {
        return addNewUser(email, name, mailTicketCreation, departmentID, null);
    }

    /**
     * A blank or null name falls back to the email as FIRST_NAME. A null phone leaves LANDLINE
     * null. The "RestrictLogin" test is case-sensitive. Each child row takes its key (USER_ID,
     * CONTACTINFO_ID, DEPARTMENTUSERID) from the parent row already added to the DataObject, so
     * the rows must be built in this order. One add call stores them together and answers the
     * stored DataObject.
     */
    public DataObject addNewUser(String email, String name, String mailTicketCreation, Long departmentID, String phone) throws Exception {
        long now = System.currentTimeMillis();
        DataObject dobj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
        Row user = new Row("AaaUser");
        user.set("FIRST_NAME", name == null || name.trim().length() == 0 ? email : name);
        user.set("CREATEDTIME", Long.valueOf(now));
        dobj.addRow(user);
        Row sdUser = new Row("SDUser");
        sdUser.set("USERID", user.get("USER_ID"));
        sdUser.set("STATUS", "ACTIVE");
        dobj.addRow(sdUser);
        Row contact = new Row("AaaContactInfo");
        contact.set("EMAILID", email);
        contact.set("LANDLINE", phone);
        dobj.addRow(contact);
        Row userContact = new Row("AaaUserContactInfo");
        userContact.set("USER_ID", user.get("USER_ID"));
        userContact.set("CONTACTINFO_ID", contact.get("CONTACTINFO_ID"));
        dobj.addRow(userContact);
        Row deptUser = new Row("DepartmentUser");
        deptUser.set("USERID", user.get("USER_ID"));
        deptUser.set("DEPARTMENTID", departmentID);
        deptUser.set("USERTYPE", "Contact");
        dobj.addRow(deptUser);
        Row requester = new Row("Requester");
        requester.set("DEPARTMENTUSERID", deptUser.get("DEPARTMENTUSERID"));
        requester.set("USERSTATUS", "RestrictLogin".equals(mailTicketCreation) ? "UNAPPROVE" : "ACTIVE");
        dobj.addRow(requester);
        return ResourcesUtil.getInstance().getPersistenceRemote().add(dobj);
    }

    // ---- admin lists -----------------------------------------------------------------------

    public CVTableModel getErrorLogCVModel(Criteria criteria) throws Exception {
        // A null criteria lists the whole error log. Entries are sorted by OCCURREDTIME
        // descending, newest first.
        SelectQuery sq = query("ErrorLog");
        if (criteria != null) {
            sq.setCriteria(criteria);
        }
        sq.addSortColumn(new SortColumn(Column.getColumn("ErrorLog", "OCCURREDTIME"), false));
        return getTableModel(sq);
    }

    /**
     * Every leave type with all columns; no criteria or sort is set.
     */
    public SelectQuery getLeaveTypeSelectQuery() throws Exception {
        return query("LeaveTypeDefinition");
    }

    /**
     * Solutions of the departments (all when null) that a user of userType (any but "Technician",
     * such as a portal visitor who is not logged in, sees the public ones only) may read, in the
     * portal when one is given.
     */
    public CVTableModel getSolutionCVModel(Criteria criteria, String userType, Long[] departmentIDs, Long portalID) throws Exception {
        // criteria may be null; the and helper merges it with the department and visibility
        // filters, and the query gets criteria only if some remain.
        SelectQuery sq = query("Solution");
        Criteria crit = criteria;
        if (departmentIDs != null && departmentIDs.length > 0) {
            // The INNER join to KB_Topics drops solutions whose topic has no row there. It is
            // added only when departments are given.
            sq.addJoin(join("Solution", "KB_Topics", "TOPICID", "TOPICID", Join.INNER_JOIN));
            crit = and(crit, new Criteria(Column.getColumn("KB_Topics", "DEPARTMENTID"), departmentIDs, QueryConstants.IN));
        }
        // Any userType other than "Technician" (ignoring case), including null, is restricted to
        // solutions marked public in SolutionInfo. Solutions without a SolutionInfo row drop out.
        if (!"Technician".equalsIgnoreCase(userType)) {
            sq.addJoin(join("Solution", "SolutionInfo", "SOLUTIONID", "SOLUTIONID", Join.INNER_JOIN));
            crit = and(crit, new Criteria(Column.getColumn("SolutionInfo", "ISPUBLIC"), Boolean.TRUE, QueryConstants.EQUAL));
        }
        if (crit != null) {
            sq.setCriteria(crit);
        }
        // Sorted by SOLUTIONID descending, highest id first.
        sq.addSortColumn(new SortColumn(Column.getColumn("Solution", "SOLUTIONID"), false));
        return getTableModel(sq);
    }
}
