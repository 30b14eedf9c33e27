package com.adventnet.servicedesk.api;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import java.util.HashMap;

/**
 * Static lookups that check ids and names against persistence tables and resolve them to ids.
 * Exceptions from the persistence calls pass through unchanged.
 */
public class APIUtil {
    
    /**
     * Returns null when no organization has this id, which the callers here also treat as no match
     * for the other single-value lookups.
     */
    public static String getAccountName(Long accountID) throws Exception {
        Criteria acccrit = new Criteria(Column.getColumn("AaaOrganization", "ORG_ID"), accountID,
                0);
        String accName = (String) DBUtilities.getInstance().getResultObject("AaaOrganization", acccrit, "NAME");
        return accName;
    }
    
    /**
     * Null when the work order has no row for this id.
     */
    public static Long getDepartmentIDForRequest(Long requestID) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), requestID, 0);
        Long departmentID = (Long) DBUtilities.getInstance().getResultObject("WorkOrder", crit, "DEPARTMENTID");
        return departmentID;
    }
    
    public static boolean checkRequestID(Long requestID) throws Exception {
        // Defaults isparent to true, so only parent requests are accepted.
        return checkRequestID(requestID, true);
    }

    public static boolean checkRequestID(Long requestID, Boolean isparent) throws Exception {
        Criteria requestcrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), requestID,
                0);
        // A null isparent drops the ISPARENT condition, so any work order with this id passes;
        // true or false limits the match to that value.
        if (isparent != null) {
            Criteria requestcrit1 = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), isparent,
                    0);
            requestcrit = requestcrit.and(requestcrit1);
        }
        Long reqID = (Long) DBUtilities.getInstance().getResultObject("WorkOrder", requestcrit, "WORKORDERID");
        if (reqID == null) {
            return false;
        } else {
            return true;
        }
    }
    
    public static boolean checkTimeEntryID(Long timeEnryID) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(new Table("RequestCharges"));
        Join j1 = new Join("RequestCharges", "WorkOrder", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" },
                1);
        sql.addJoin(j1);
        sql.addSelectColumn(Column.getColumn("RequestCharges", "REQUESTCHARGEID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "ISPARENT"));
        Criteria tmcrit = new Criteria(Column.getColumn("RequestCharges", "REQUESTCHARGEID"), timeEnryID,
                0);
        sql.setCriteria(tmcrit);
        DataObject woDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
        // A charge whose result has no WorkOrder row counts as not found, so the ISPARENT read
        // below always has a WorkOrder row to read.
        if (woDO.isEmpty() || !woDO.containsTable("WorkOrder")) {
            return false;
        }
        Row woRow = woDO.getRow("WorkOrder");
        Boolean isParent = (Boolean) woRow.get("ISPARENT");
        // Only a charge on a parent request passes; a charge that exists on a non-parent work
        // order still returns false.
        if (!isParent) {
            return false;
        }
        return true;
    }
    
    public static boolean checkNoteID(Long noteID) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(new Table("Notes"));
        Join j1 = new Join("Notes", "WorkOrder", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" },
                1);
        sql.addJoin(j1);
        sql.addSelectColumn(Column.getColumn("Notes", "NOTESID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "ISPARENT"));
        Criteria notecrit = new Criteria(Column.getColumn("Notes", "NOTESID"), noteID, 0);
        sql.setCriteria(notecrit);
        DataObject woDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
        // Same rule as for time entries: a note whose result has no WorkOrder row is treated as
        // unknown.
        if (woDO.isEmpty() || !woDO.containsTable("WorkOrder")) {
            return false;
        }
        Row woRow = woDO.getRow("WorkOrder");
        Boolean isParent = (Boolean) woRow.get("ISPARENT");
        // A note that exists on a non-parent work order is rejected.
        if (!isParent) {
            return false;
        }
        return true;
    }
    
    /**
     * Looks up the user through DepartmentUser rows with USERTYPE "Contact" and returns the raw
     * result; callers decide what an empty result means.
     */
    public static DataObject contactDOtoCheckID(Long contactID, String status) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(new Table("SDUser"));
        String[] r1 = { "USERID" };
        String[] b1 = { "USERID" };
        Join j1 = new Join("SDUser", "DepartmentUser", r1, b1, 1);
        sq.addJoin(j1);
        sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
        sq.addSelectColumn(Column.getColumn("SDUser", "STATUS"));
        sq.addSelectColumn(Column.getColumn("DepartmentUser", "DEPARTMENTUSERID"));
        sq.addSelectColumn(Column.getColumn("DepartmentUser", "DEPARTMENTID"));
        sq.addSelectColumn(Column.getColumn("DepartmentUser", "USERID"));
        sq.addSelectColumn(Column.getColumn("DepartmentUser", "USERTYPE"));
        Criteria contactcrit1 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), contactID,
                0);
        Criteria contactcrit2 = new Criteria(Column.getColumn("DepartmentUser", "USERTYPE"), "Contact",
                0);
        Criteria contactcrit4 = contactcrit1.and(contactcrit2);
        sq.setCriteria(contactcrit4);
        DataObject contactDo = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
        return contactDo;
    }

    public static boolean checkContactID(Long contactID) throws Exception {
        // Passes the fixed status "ACTIVE".
        return checkContactID(contactID, "ACTIVE");
    }

    public static boolean checkContactID(Long contactID, String status) throws Exception {
        DataObject contactDo = contactDOtoCheckID(contactID, status);
        // False when nothing matched or the result has no SDUser row, so the id must have both an
        // SDUser row and a DepartmentUser row of type Contact.
        if (contactDo.isEmpty() || (!contactDo.isEmpty() && !contactDo.containsTable("SDUser"))) {
            return false;
        }
        return true;
    }
    
    /**
     * True only when a DepartmentUser row of type Contact for this user also meets the condition
     * built from the whole deptids array.
     */
    public static boolean checkContactDeptID(Long contactID, Long[] deptids) throws Exception {
        Criteria contactcrit = new Criteria(Column.getColumn("DepartmentUser", "USERID"), contactID,
                0);
        Criteria contactcrit1 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), deptids,
                8);
        Criteria contactcrit2 = new Criteria(Column.getColumn("DepartmentUser", "USERTYPE"), "Contact",
                0);
        Criteria contactcrit3 = contactcrit.and(contactcrit1);
        Criteria contactcrit4 = contactcrit3.and(contactcrit2);
        Long deptUserID = (Long) DBUtilities.getInstance().getResultObject("DepartmentUser", contactcrit4,
                "DEPARTMENTUSERID");
        if (deptUserID == null) {
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * Resolves an account name to its ORG_ID. Null means no account has that name, so one call
     * both checks and looks up.
     */
    public static Long checkAccount(String account) throws Exception {
        Criteria acccrit = new Criteria(Column.getColumn("AaaOrganization", "NAME"), account, 0,
                false);
        Long accID = (Long) DBUtilities.getInstance().getResultObject("AaaOrganization", acccrit, "ORG_ID");
        return accID;
    }
    
    /**
     * Returns accountID itself when the organization exists, otherwise null.
     */
    public static Long checkAccountID(Long accountID) throws Exception {
        Criteria acccrit = new Criteria(Column.getColumn("AaaOrganization", "ORG_ID"), accountID, 0);
        Long accID = (Long) DBUtilities.getInstance().getResultObject("AaaOrganization", acccrit, "ORG_ID");
        return accID;
    }
    
    /**
     * The result is never null, only true or false.
     */
    public static Boolean checkAccountINDept(Long accID, Long[] deptids) throws Exception {
        Criteria acccrit = new Criteria(Column.getColumn("Department_Account", "ACCOUNTID"), accID,
                0);
        acccrit = acccrit.and(
                new Criteria(Column.getColumn("Department_Account", "DEPARTMENTID"), deptids, 8));
        Long deptaccID = (Long) DBUtilities.getInstance().getResultObject("Department_Account", acccrit,
                "DEPARTMENT_ACCOUNTID");
        if (deptaccID != null) {
            return true;
        }
        return false;
    }
    
    public static Long checkIndustry(String industry) throws Exception {
        Criteria industrycrit = new Criteria(Column.getColumn("Industry_Definition", "INDUSTRY_NAME"), industry,
                0, false);
        Long industryID = (Long) DBUtilities.getInstance().getResultObject("Industry_Definition", industrycrit,
                "INDUSTRY_ID");
        return industryID;
    }

    public static Long checkTimeZone(String timeZone) throws Exception {
        // The pattern wraps the input in asterisks, so "Pacific" becomes "*Pacific*" for the
        // second condition.
        String keyword = "*" + timeZone + "*";
        Criteria timeZonecrit = new Criteria(Column.getColumn("TimeZone_Definition", "TIMEZONE_NAME"), timeZone,
                0, false);
        // Either the exact-name condition or the pattern condition can supply the row; null comes
        // back when neither matches.
        timeZonecrit = timeZonecrit.or(new Criteria(Column.getColumn("TimeZone_Definition", "TIMEZONE_NAME"), keyword,
                2, false));
        Long timeZoneID = (Long) DBUtilities.getInstance().getResultObject("TimeZone_Definition", timeZonecrit,
                "TIMEZONE_ID");
        return timeZoneID;
    }
    
    /**
     * Returns all charges of the request, with no single-charge filter.
     */
    public static DataObject getAllTimeEntryForRequest(Long requestID) throws Exception {
        return getAllTimeEntryForRequest(requestID, null);
    }
    
    /**
     * A null requestCostID returns every charge of the request. A value narrows the result to that
     * one charge, which must still belong to requestID.
     */
    public static DataObject getAllTimeEntryForRequest(Long requestID, Long requestCostID) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(new Table("RequestCharges"));
        String[] r1 = { "WORKORDERID" };
        String[] b1 = { "WORKORDERID" };
        Join j1 = new Join("RequestCharges", "WorkOrder", r1, b1, 1);
        sq.addJoin(j1);
        String[] r2 = { "WORKORDERID" };
        String[] b2 = { "WORKORDERID" };
        Join j2 = new Join("WorkOrder", "WorkOrder_ServiceCTR", r2, b2, 1);
        sq.addJoin(j2);
        String[] r3 = { "CONTRACTID" };
        String[] b3 = { "CONTRACTID" };
        Join j3 = new Join("WorkOrder_ServiceCTR", "ServiceCTR", r3, b3, 1);
        sq.addJoin(j3);
        String[] r4 = { "SUPPORTPLAN_ID" };
        String[] b4 = { "SUPPORTPLAN_ID" };
        Join j4 = new Join("ServiceCTR", "SupportPlanDefinition", r4, b4, 1);
        sq.addJoin(j4);
        String[] r5 = { "SUPPORTPLANTYPEID" };
        String[] b5 = { "SUPPORTPLANTYPEID" };
        Join j5 = new Join("SupportPlanDefinition", "SupportPlanTypeDefinition", r5, b5, 1);
        sq.addJoin(j5);
        String[] r6 = { "RATETYPEID" };
        String[] b6 = { "RATETYPEID" };
        Join j6 = new Join("RequestCharges", "RateTypeDefinition", r6, b6, 1);
        sq.addJoin(j6);
        String[] r7 = { "REQUESTCHARGETYPEID" };
        String[] b7 = { "REQUESTCHARGETYPEID" };
        Join j7 = new Join("RequestCharges", "RequestChargeType", r7, b7, 1);
        sq.addJoin(j7);
        String[] r8 = { "REQUESTCHARGEID" };
        String[] b8 = { "REQUESTCHARGEID" };
        Join j8 = new Join("RequestCharges", "RCTechnicianIDs", r8, b8, 1);
        sq.addJoin(j8);
        String[] r9 = { "TECHNICIANID" };
        String[] b9 = { "USER_ID" };
        // Technician ids join to AaaUser.USER_ID, the only join here whose two column names
        // differ.
        Join j9 = new Join("RCTechnicianIDs", "AaaUser", r9, b9, 1);
        sq.addJoin(j9);
        // The key columns of every joined table are selected along with its data. Dropping one
        // leaves that table's rows without the value that ties them to RequestCharges.
        sq.addSelectColumn(Column.getColumn("RequestCharges", "REQUESTCHARGEID"));
        sq.addSelectColumn(Column.getColumn("RequestCharges", "WORKORDERID"));
        sq.addSelectColumn(Column.getColumn("RequestCharges", "OWNERID"));
        sq.addSelectColumn(Column.getColumn("RequestCharges", "REQUESTCHARGETYPEID"));
        sq.addSelectColumn(Column.getColumn("RequestCharges", "DESCRIPTION"));
        sq.addSelectColumn(Column.getColumn("RequestCharges", "HH2COMPLETEREQUEST"));
        sq.addSelectColumn(Column.getColumn("RequestCharges", "MM2COMPLETEREQUEST"));
        sq.addSelectColumn(Column.getColumn("RequestCharges", "AMOUNT"));
        sq.addSelectColumn(Column.getColumn("RequestCharges", "DATETIME"));
        sq.addSelectColumn(Column.getColumn("RequestCharges", "EXECUTEDTIME"));
        sq.addSelectColumn(Column.getColumn("RequestCharges", "ADDCOST"));
        sq.addSelectColumn(Column.getColumn("RequestCharges", "RATETYPEID"));
        sq.addSelectColumn(Column.getColumn("RequestCharges", "CHARGETYPE"));
        sq.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        sq.addSelectColumn(Column.getColumn("WorkOrder", "DEPARTMENTID"));
        sq.addSelectColumn(Column.getColumn("WorkOrder_ServiceCTR", "WORKORDERID"));
        sq.addSelectColumn(Column.getColumn("WorkOrder_ServiceCTR", "CONTRACTID"));
        sq.addSelectColumn(Column.getColumn("ServiceCTR", "CONTRACTID"));
        sq.addSelectColumn(Column.getColumn("ServiceCTR", "CONTRACTNAME"));
        sq.addSelectColumn(Column.getColumn("ServiceCTR", "SUPPORTPLAN_ID"));
        sq.addSelectColumn(Column.getColumn("SupportPlanDefinition", "SUPPORTPLAN_ID"));
        sq.addSelectColumn(Column.getColumn("SupportPlanDefinition", "SUPPORTPLANNAME"));
        sq.addSelectColumn(Column.getColumn("SupportPlanDefinition", "SUPPORTPLANTYPEID"));
        sq.addSelectColumn(Column.getColumn("SupportPlanTypeDefinition", "SUPPORTPLANTYPEID"));
        sq.addSelectColumn(Column.getColumn("SupportPlanTypeDefinition", "SUPPORTPLANTYPENAME"));
        sq.addSelectColumn(Column.getColumn("RequestChargeType", "REQUESTCHARGETYPEID"));
        sq.addSelectColumn(Column.getColumn("RequestChargeType", "REQUESTCHARGETYPENAME"));
        sq.addSelectColumn(Column.getColumn("RateTypeDefinition", "RATETYPEID"));
        sq.addSelectColumn(Column.getColumn("RateTypeDefinition", "RATETYPENAME"));
        sq.addSelectColumn(Column.getColumn("RCTechnicianIDs", "REQUESTCHARGEID"));
        sq.addSelectColumn(Column.getColumn("RCTechnicianIDs", "TECHNICIANID"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        Criteria crit = new Criteria(Column.getColumn("RequestCharges", "WORKORDERID"), requestID, 0);
        if (requestCostID != null) {
            crit = crit.and(
                    new Criteria(Column.getColumn("RequestCharges", "REQUESTCHARGEID"), requestCostID,
                            0));
        }
        sq.setCriteria(crit);
        // The result rows are ordered by REQUESTCHARGEID.
        SortColumn sc = new SortColumn(Column.getColumn("RequestCharges", "REQUESTCHARGEID"), false);
        sq.addSortColumn(sc);
        DataObject woDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
        return woDO;
    }
    
    public static HashMap fetchRequestTimeEntryDetails( DataObject woDO, boolean htmlFormat)
			throws Exception {
		// Delegates with null as the second and fourth arguments.
		return fetchRequestTimeEntryDetails( woDO, null, htmlFormat,null);
	}
}
