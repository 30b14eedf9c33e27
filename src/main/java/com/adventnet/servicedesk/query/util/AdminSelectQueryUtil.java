/*
 * Builds the database SelectQuery objects for the admin screens and turns them into CVTableModel
 * lists through SelectQueryUtil. Simple lists come from the ADMIN_LISTS table, which gives each
 * list its table, optional department and deleted-flag filters, and a sort column. Other lists
 * have their own builders, such as accounts, users, contracts and notifications. Those builders
 * join tables under aliases and add named columns for their list views. The static helpers query,
 * join, and, eq and setCriteria hold the shared query-building steps. The class keeps no state
 * between calls except the lazily created singleton.
 */
package com.adventnet.servicedesk.query.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * Builds the SelectQuery objects and table models of the admin screens.
 */
public class AdminSelectQueryUtil {
    private static AdminSelectQueryUtil instance = null;

    /**
     * Synchronized so that two threads making the first call at the same time still create only
     * one instance.
     */
    public static synchronized AdminSelectQueryUtil getInstance() {
        if (instance == null) {
            instance = new AdminSelectQueryUtil();
        }
        return instance;
    }

    /**
     * Admin list name to {table, department column or null, deleted-flag column or null, sort
     * column}; the department column is read through a join when it holds "Table.COLUMN".
     */
    private static final String[][] ADMIN_LISTS = {
        {"category", "CategoryDefinition", "DEPARTMENTID", "ISDELETED", "CATEGORYNAME"},
        {"contractService", "ServiceDefinition", null, null, "SERVICENAME"},
        {"csvType", "CsvHeader", null, null, "SCHEDULECSVINFOID"},
        {"group", "QueueDefinition", "DEPARTMENTID", "ISDELETED", "QUEUENAME"},
        {"holidays", "HolidayDefinition", null, null, "HOLIDAYID"},
        {"level", "LevelDefinition", null, "ISDELETED", "LEVELNAME"},
        {"mode", "ModeDefinition", null, "ISDELETED", "MODENAME"},
        {"priority", "PriorityDefinition", null, "ISDELETED", "PRIORITYNAME"},
        {"productType", "ComponentType", "DEPARTMENTID", null, "COMPONENTTYPENAME"},
        {"rateType", "RateTypeDefinition", "DEPARTMENTID", null, "RATETYPENAME"},
        {"reqChargeType", "RequestChargeType", null, null, "REQUESTCHARGETYPENAME"},
        {"role", "AaaRole", null, null, "NAME"},
        {"sRequest", "SWorkOrder", null, null, "WORKORDERID"},
        {"sla", "SLADefinition", "DEPARTMENTID", "ISDELETED", "ORDERID"},
        {"status", "StatusDefinition", "DEPARTMENTID", "ISDELETED", "STATUSNAME"},
        {"supportPlan", "SupportPlanDefinition", "DEPARTMENTID", null, "SUPPORTPLANNAME"},
        {"survey", "SurveyPerRequest", "WorkOrder.DEPARTMENTID", null, "SURVEYID"},
        {"topicgroup", "TopicGroupDefinition", "DEPARTMENTID", null, "TOPICGROUPNAME"},
        {"apiActiveApp", "ApiAppDetails", null, null, "APIAPPDETAILSID"},
        {"apiDisabledApp", "ApiAppDetails", null, null, "APIAPPDETAILSID"},
        {"apiUsers", "SRepKeyInfo", null, null, "SREPID"},
        {"industry", "Industry_Definition", null, null, "INDUSTRY_NAME"},
    };

    /**
     * Starts a query on the table under its own name and selects all of its columns, so criteria
     * and sorts refer to the table by that name.
     */
    private static SelectQuery query(String table) {
        SelectQueryImpl sq = new SelectQueryImpl(new Table(table));
        sq.addSelectColumn(new Column(table, "*"));
        return sq;
    }

    /**
     * Single-column join with no aliases, usable only while each table appears once in the query.
     */
    private static Join join(String base, String ref, String baseCol, String refCol, int type) {
        return new Join(base, ref, new String[]{baseCol}, new String[]{refCol}, type);
    }

    /**
     * Aliased form of the join, needed whenever one table is joined more than once, such as
     * AaaUser in the notification query.
     */
    private static Join join(String base, String ref, String baseCol, String refCol, String baseAlias, String refAlias, int type) {
        return new Join(base, ref, new String[]{baseCol}, new String[]{refCol}, baseAlias, refAlias, type);
    }

    /**
     * Combines two criteria while tolerating nulls: either side null returns the other, and both
     * null returns null, so callers can add filters one by one starting from nothing.
     */
    private static Criteria and(Criteria c1, Criteria c2) {
        return c1 == null ? c2 : (c2 == null ? c1 : c1.and(c2));
    }

    /**
     * Equality criterion on table.column, where table may be a table name or an alias used in the
     * query.
     */
    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    /**
     * Skips a null criteria so a query built without filters keeps no criteria at all.
     */
    private static void setCriteria(SelectQuery sq, Criteria crit) {
        if (crit != null) {
            sq.setCriteria(crit);
        }
    }

    /**
     * Runs the query through SelectQueryUtil and returns its table model; every CVTableModel
     * method of this class ends here.
     */
    public CVTableModel getCVModel(SelectQuery sq) throws Exception {
        return SelectQueryUtil.getInstance().getTableModel(sq);
    }

    /** The admin list of that name over every department. */
    public CVTableModel getCVModel(String modelName) throws Exception {
        // A null department means no department filter is added in
        // setCVTableModelToAdminWithOrder.
        return setCVTableModelToAdmin(modelName, null);
    }

    public CVTableModel setCVTableModelToAdmin(String name, Long departmentID) throws Exception {
        // "accountManager" is not in ADMIN_LISTS and is built from the user query instead; every
        // other name goes through the table lookup with the list's default sort.
        if ("accountManager".equals(name)) {
            return getCVModel(getAccountManagerQuery(departmentID));
        }
        return setCVTableModelToAdminWithOrder(name, departmentID, null, null);
    }

    /**
     * The admin list of that name in the department (every department when null), rows flagged
     * deleted left out, sorted on orderColumn ("desc" orderType for descending) or the list's own
     * column. "udforder_TABLE" lists the additional fields (ColumnAliases) of TABLE.
     */
    public CVTableModel setCVTableModelToAdminWithOrder(String name, Long departmentID, String orderColumn, String orderType) throws Exception {
        // Linear search of ADMIN_LISTS; list names are distinct, so at most one definition
        // matches. A null name matches none and then throws NullPointerException at startsWith.
        String[] def = null;
        for (String[] d : ADMIN_LISTS) {
            if (d[0].equals(name)) {
                def = d;
            }
        }
        // No ADMIN_LISTS name starts with "udforder_", so such names always reach this synthetic
        // definition on ColumnAliases, filtered by department and sorted by ALIASNAME.
        if (def == null && name.startsWith("udforder_")) {
            def = new String[]{name, "ColumnAliases", "DEPARTMENTID", null, "ALIASNAME"};
        }
        if (def == null) {
            throw new IllegalArgumentException("No admin list named " + name);
        }
        String table = def[1];
        SelectQuery sq = query(table);
        Criteria crit = null;
        if (name.startsWith("udforder_")) {
            // The text after the prefix is the table whose fields are listed; "udforder_Requester"
            // gives TABLENAME = "Requester".
            crit = eq(table, "TABLENAME", name.substring("udforder_".length()));
        }
        // The department filter is applied only when a department is given and the list defines a
        // department column; other lists ignore departmentID.
        if (departmentID != null && def[2] != null) {
            // A dotted column lives on another table reached by WORKORDERID. For "survey" with
            // department 5, SurveyPerRequest is inner-joined to WorkOrder and the filter becomes
            // WorkOrder.DEPARTMENTID = 5, so surveys without a work order row drop out.
            if (def[2].indexOf('.') > 0) {
                String[] ref = def[2].split("\\.");
                sq.addJoin(join(table, ref[0], "WORKORDERID", "WORKORDERID", Join.INNER_JOIN));
                crit = and(crit, eq(ref[0], ref[1], departmentID));
            } else {
                crit = and(crit, eq(table, def[2], departmentID));
            }
        }
        // Lists with a deleted-flag column keep only rows where it is false; lists without one
        // show every row.
        if (def[3] != null) {
            crit = and(crit, eq(table, def[3], Boolean.FALSE));
        }
        // The two API app lists share ApiAppDetails and differ only here: "apiActiveApp" keeps
        // ISENABLED true, "apiDisabledApp" keeps false.
        if ("ApiAppDetails".equals(table)) {
            crit = and(crit, eq(table, "ISENABLED", Boolean.valueOf("apiActiveApp".equals(name))));
        }
        setCriteria(sq, crit);
        // The sort is ascending unless orderType is "desc" in any case, so a null orderType sorts
        // ascending. A given orderColumn must be a column of the list's own table.
        sq.addSortColumn(new SortColumn(Column.getColumn(table, orderColumn != null ? orderColumn : def[4]), !"desc".equalsIgnoreCase(orderType)));
        return getCVModel(sq);
    }

    // ---- accounts and contacts -------------------------------------------------------------

    /**
     * An account (alias cust) with its organisation (org), contact details (cinfo) and postal
     * address (post).
     */
    public SelectQuery getCustomerSelectQuery(Criteria criteria) throws Exception {
        // Rooted at Customer under alias cust. Every later join and column must use these aliases,
        // so criteria passed in must name cust, org, cinfo and the others.
        SelectQueryImpl sq = new SelectQueryImpl(new Table("Customer", "cust"));
        // The account's id is matched to an organisation's ORG_ID. The join is inner, so an
        // account without an AaaOrganization row is not listed.
        sq.addJoin(join("Customer", "AaaOrganization", "CUSTOMER_ID", "ORG_ID", "cust", "org", Join.INNER_JOIN));
        sq.addJoin(join("AaaOrganization", "AaaOrgContactInfo", "ORG_ID", "ORG_ID", "org", "ocinfo", Join.LEFT_JOIN));
        sq.addJoin(join("AaaOrgContactInfo", "AaaContactInfo", "CONTACTINFO_ID", "CONTACTINFO_ID", "ocinfo", "cinfo", Join.LEFT_JOIN));
        sq.addJoin(join("AaaOrganization", "AaaOrgPostalAddr", "ORG_ID", "ORG_ID", "org", "opost", Join.LEFT_JOIN));
        sq.addJoin(join("AaaOrgPostalAddr", "AaaPostalAddress", "POSTALADDR_ID", "POSTALADDR_ID", "opost", "post", Join.LEFT_JOIN));
        // Left joins through department and topic group links: an account with several such links
        // appears once per link, and one with none appears once with empty link columns.
        sq.addJoin(join("Customer", "Department_Account", "CUSTOMER_ID", "ACCOUNTID", "cust", "dep_acc", Join.LEFT_JOIN));
        sq.addJoin(join("Department_Account", "Account_TopicGroup", "DEPARTMENT_ACCOUNTID", "DEPARTMENT_ACCOUNTID", "dep_acc", "Acc_tg", Join.LEFT_JOIN));
        sq.addJoin(join("Account_TopicGroup", "TopicGroupDefinition", "TOPICGROUPID", "TOPICGROUPID", "Acc_tg", "tgdef", Join.LEFT_JOIN));
        for (String alias : new String[]{"cust", "org", "ocinfo", "cinfo", "opost", "post", "dep_acc", "Acc_tg", "tgdef"}) {
            sq.addSelectColumn(new Column(alias, "*"));
        }
        // The columns of the account list view (CustomerColumnTransformer).
        sq.addSelectColumn(new Column("cust", "CUSTOMER_ID", "CustomerID"));
        // These aliased columns come on top of the "*" columns of each alias so the list view can
        // read them by name.
        sq.addSelectColumn(new Column("org", "NAME", "CompanyName"));
        sq.addSelectColumn(new Column("cust", "ISDELETED", "Status"));
        sq.addSelectColumn(new Column("Acc_tg", "TOPICGROUPID", "TGid"));
        sq.addSelectColumn(new Column("tgdef", "TOPICGROUPNAME", "TGname"));
        // The caller's criteria are set last, after all joins exist, and the query has no sort of
        // its own.
        setCriteria(sq, criteria);
        return sq;
    }

    /** As getCustomerSelectQuery, for sub-accounts only, with their SubAccount row. */
    public SelectQuery getSubCustomerSelectQuery(Criteria criteria) throws Exception {
        // The base account query already carries the criteria; the extra join only narrows it
        // further.
        SelectQuery sq = getCustomerSelectQuery(criteria);
        // Inner join on SUBACCOUNTID, so only accounts with a SubAccount row (sub-accounts)
        // remain.
        sq.addJoin(join("Customer", "SubAccount", "CUSTOMER_ID", "SUBACCOUNTID", "cust", "SubAccount", Join.INNER_JOIN));
        sq.addSelectColumn(new Column("SubAccount", "*"));
        return sq;
    }

    /**
     * Sub-accounts of customerID in the department. A null or false showAll hides deleted
     * accounts; only Boolean.TRUE shows them.
     */
    public CVTableModel getCVModelSubAccount(Long customerID, Long departmentID, Boolean showAll) throws Exception {
        SelectQuery sq = getSubCustomerSelectQuery(null);
        // Department_Account is joined again under its own name, inner this time, so the
        // department filter below drops sub-accounts not linked to departmentID. The left-joined
        // dep_acc copy stays as it was.
        sq.addJoin(join("Customer", "Department_Account", "CUSTOMER_ID", "ACCOUNTID", "cust", "Department_Account", Join.INNER_JOIN));
        Criteria crit = eq("SubAccount", "PARENTACCOUNTID", customerID).and(eq("Department_Account", "DEPARTMENTID", departmentID));
        if (!Boolean.TRUE.equals(showAll)) {
            crit = crit.and(eq("cust", "ISDELETED", Boolean.FALSE));
        }
        sq.setCriteria(crit);
        return getCVModel(sq);
    }

    /**
     * Users (alias aaauser) with their contact details (user_contact, ucinfo), login, account
     * link (custreq, org), site user row and department link (dep_user); requesterJoin is the join
     * of their Requester row and fields, null for none.
     */
    private SelectQuery users(Criteria criteria, Integer requesterJoin) {
        // Rooted at AaaUser under alias aaauser; callers' criteria must use the aliases below.
        SelectQueryImpl sq = new SelectQueryImpl(new Table("AaaUser", "aaauser"));
        // Inner joins on SDUser and DepartmentUser drop users without either row, and each
        // department link of a user gives a separate row.
        sq.addJoin(join("AaaUser", "SDUser", "USER_ID", "USERID", "aaauser", "SDUser", Join.INNER_JOIN));
        sq.addJoin(join("AaaUser", "AaaUserContactInfo", "USER_ID", "USER_ID", "aaauser", "user_contact", Join.LEFT_JOIN));
        sq.addJoin(join("AaaUserContactInfo", "AaaContactInfo", "CONTACTINFO_ID", "CONTACTINFO_ID", "user_contact", "ucinfo", Join.LEFT_JOIN));
        sq.addJoin(join("AaaUser", "AaaLogin", "USER_ID", "USER_ID", "aaauser", "AaaLogin", Join.LEFT_JOIN));
        sq.addJoin(join("AaaUser", "Customer_Requester", "USER_ID", "REQUESTER_ID", "aaauser", "custreq", Join.LEFT_JOIN));
        sq.addJoin(join("Customer_Requester", "AaaOrganization", "CUSTOMER_ID", "ORG_ID", "custreq", "org", Join.LEFT_JOIN));
        sq.addJoin(join("AaaUser", "DepartmentUser", "USER_ID", "USERID", "aaauser", "dep_user", Join.INNER_JOIN));
        for (String alias : new String[]{"aaauser", "SDUser", "user_contact", "ucinfo", "AaaLogin", "custreq", "org", "dep_user"}) {
            sq.addSelectColumn(new Column(alias, "*"));
        }
        // With requesterJoin INNER_JOIN only users with a Requester row for that department link
        // are kept; LEFT_JOIN keeps all and leaves Requester columns empty. The field tables are
        // always left-joined but not selected.
        if (requesterJoin != null) {
            sq.addJoin(join("DepartmentUser", "Requester", "DEPARTMENTUSERID", "DEPARTMENTUSERID", "dep_user", "Requester", requesterJoin.intValue()));
            sq.addJoin(join("DepartmentUser", "Requester_Fields", "DEPARTMENTUSERID", "DEPARTMENTUSERID", "dep_user", "Requester_Fields", Join.LEFT_JOIN));
            sq.addJoin(join("AaaUser", "GlobalContact_Fields", "USER_ID", "USERID", "aaauser", "GlobalContact_Fields", Join.LEFT_JOIN));
            sq.addSelectColumn(new Column("Requester", "*"));
            sq.addSelectColumn(new Column("Requester", "USERSTATUS", "ContactStatus"));
        }
        // The columns of the requester and technician list views.
        sq.addSelectColumn(new Column("aaauser", "FIRST_NAME", "FullName"));
        sq.addSelectColumn(new Column("AaaLogin", "NAME", "LoginName"));
        setCriteria(sq, criteria);
        // Always sorted by first name ascending; callers that replace the criteria later keep this
        // sort.
        sq.addSortColumn(new SortColumn(Column.getColumn("aaauser", "FIRST_NAME"), true));
        return sq;
    }

    /** Every user of a department (dep_user), requester or not. */
    public SelectQuery getAllUserSelectQuery(Criteria criteria) throws Exception {
        // Left-joining Requester keeps users who have no Requester row.
        return users(criteria, Join.LEFT_JOIN);
    }

    /** Requesters: users with a Requester row for their department (dep_user). */
    public SelectQuery getUserSelectQuery(Criteria criteria) throws Exception {
        // Inner-joining Requester keeps only users who have a Requester row.
        return users(criteria, Join.INNER_JOIN);
    }

    /** Contacts whose status (SDUser.STATUS) is status; mode names the calling screen. */
    public SelectQuery getUserSelectQuery(Criteria criteria, String status, String mode) throws Exception {
        // An empty extra list means only the single status is matched.
        return getUserSelectQuery(criteria, status, mode, new String[0]);
    }

    /** As above; an extra status in extraStatus (such as "UNAPPROVE") is listed as well. A contact
     *  without an account has no Requester row and is listed too. */
    public SelectQuery getUserSelectQuery(Criteria criteria, String status, String mode, String[] extraStatus) throws Exception {
        // Left join, so contacts without a Requester row are still returned. The Contact filter is
        // ANDed onto the caller's criteria, which may be null.
        SelectQuery sq = users(criteria, Join.LEFT_JOIN);
        sq.setCriteria(and(sq.getCriteria(), eq("dep_user", "USERTYPE", "Contact")));
        // A null status adds no status filter, and extraStatus is then not read. With status
        // non-null, extraStatus must not be null or the loop throws.
        if (status != null) {
            Criteria statusCrit = eq("SDUser", "STATUS", status);
            // Extras are ORed with the main status, and null entries are skipped. For status
            // "ACTIVE" with extras {"UNAPPROVE"}, the filter is (STATUS = ACTIVE OR STATUS =
            // UNAPPROVE) AND USERTYPE = Contact.
            for (String extra : extraStatus) {
                if (extra != null) {
                    statusCrit = statusCrit.or(eq("SDUser", "STATUS", extra));
                }
            }
            sq.setCriteria(and(sq.getCriteria(), statusCrit));
        }
        return sq;
    }

    /** The requesters (forward "Contacts_Without_Account": those with no account) of the department. */
    public CVTableModel getCVModelCustomerRequester(String forward, Long departmentID) throws Exception {
        return getCVModelCustomerRequester(forward, departmentID, null);
    }

    public CVTableModel getCVModelCustomerRequester(String forward, Long departmentID, Range range) throws Exception {
        // Both branches filter dep_user by department. "Contacts_Without_Account" uses the contact
        // query without a status filter; any other forward uses the requester query, which needs a
        // Requester row.
        SelectQuery sq = "Contacts_Without_Account".equals(forward)
                ? getUserSelectQuery(eq("dep_user", "DEPARTMENTID", departmentID), null, null)
                : getUserSelectQuery(eq("dep_user", "DEPARTMENTID", departmentID));
        if ("Contacts_Without_Account".equals(forward)) {
            // getCriteria is not null here because the department and Contact filters were already
            // set. Comparing the left-joined custreq.CUSTOMER_ID with null keeps the contacts that
            // have no account link.
            sq.setCriteria(sq.getCriteria().and(new Criteria(Column.getColumn("custreq", "CUSTOMER_ID"), null, QueryConstants.EQUAL)));
        }
        // A null range leaves the query unpaged.
        if (range != null) {
            sq.setRange(range);
        }
        return getCVModel(sq);
    }

    /** The account managers of the department (DepartmentUser USERTYPE AccountManager). */
    public SelectQuery getAccountManagerQuery(Long departmentID) throws Exception {
        // No Requester joins. setCriteria replaces any criteria, which is safe only because users
        // was given none.
        SelectQuery sq = users(null, null);
        sq.setCriteria(eq("dep_user", "DEPARTMENTID", departmentID).and(eq("dep_user", "USERTYPE", "AccountManager")));
        return sq;
    }

    /** Technicians (DepartmentUser USERTYPE "SupportRep") of the department. */
    public SelectQuery getTechSelectQuery(Long departmentID) throws Exception {
        // Technician field tables are left-joined so technicians without field rows stay in the
        // list.
        SelectQuery sq = users(null, null);
        sq.addJoin(join("DepartmentUser", "Technician_Fields", "DEPARTMENTUSERID", "DEPARTMENTUSERID", "dep_user", "Technician_Fields", Join.LEFT_JOIN));
        sq.addJoin(join("AaaUser", "GlobalSupportRep_Fields", "USER_ID", "USERID", "aaauser", "GlobalSupportRep_Fields", Join.LEFT_JOIN));
        // Filters to technicians of the department; as with account managers, this replaces the
        // null criteria passed to users.
        sq.setCriteria(eq("dep_user", "DEPARTMENTID", departmentID).and(eq("dep_user", "USERTYPE", "SupportRep")));
        return sq;
    }

    /** Roles that a technician of the department can be given. */
    public SelectQuery getRoleSelectQuery(Long departmentID) throws Exception {
        // Every AaaRole row by name ascending; departmentID does not enter the query.
        SelectQuery sq = query("AaaRole");
        sq.addSortColumn(new SortColumn(Column.getColumn("AaaRole", "NAME"), true));
        return sq;
    }

    // ---- definitions -----------------------------------------------------------------------

    /** Statuses of the department (all departments when null), not deleted. */
    public SelectQuery getStatusSelectQuery(Long departmentID) throws Exception {
        SelectQuery sq = query("StatusDefinition");
        // The deleted filter is always applied; the department filter only when one is given.
        Criteria crit = eq("StatusDefinition", "ISDELETED", Boolean.FALSE);
        if (departmentID != null) {
            crit = crit.and(eq("StatusDefinition", "DEPARTMENTID", departmentID));
        }
        sq.setCriteria(crit);
        // Sorted by STATUSID rather than by name.
        sq.addSortColumn(new SortColumn(Column.getColumn("StatusDefinition", "STATUSID"), true));
        return sq;
    }

    public CVTableModel getSubCategoryCVModel(String categoryID) throws Exception {
        SelectQuery sq = query("SubCategoryDefinition");
        // categoryID is parsed with Integer.valueOf, so a null or non-numeric value throws
        // NumberFormatException before any query runs.
        sq.setCriteria(eq("SubCategoryDefinition", "CATEGORYID", Integer.valueOf(categoryID)).and(eq("SubCategoryDefinition", "ISDELETED", Boolean.FALSE)));
        sq.addSortColumn(new SortColumn(Column.getColumn("SubCategoryDefinition", "NAME"), true));
        return getCVModel(sq);
    }

    public CVTableModel getSubCategoryItemCVModel(String subCategoryID) throws Exception {
        SelectQuery sq = query("ItemDefinition");
        // Same as the subcategory list one level down: subCategoryID must parse as an Integer, and
        // deleted items are left out.
        sq.setCriteria(eq("ItemDefinition", "SUBCATEGORYID", Integer.valueOf(subCategoryID)).and(eq("ItemDefinition", "ISDELETED", Boolean.FALSE)));
        sq.addSortColumn(new SortColumn(Column.getColumn("ItemDefinition", "NAME"), true));
        return getCVModel(sq);
    }

    /** Products of the department, not deleted, with their type and additional fields. */
    public SelectQuery getComponentSelectQuery(Long departmentID) throws Exception {
        SelectQuery sq = query("ComponentDefinition");
        // Left joins keep products with no type or no field row; only the ComponentType columns
        // are added to the select.
        sq.addJoin(join("ComponentDefinition", "ComponentType", "COMPONENTTYPEID", "COMPONENTTYPEID", Join.LEFT_JOIN));
        sq.addJoin(join("ComponentDefinition", "Product_Fields", "COMPONENTID", "PRODUCTID", Join.LEFT_JOIN));
        sq.addSelectColumn(new Column("ComponentType", "*"));
        // The department comparison is on ComponentDefinition itself, not on the type table.
        sq.setCriteria(eq("ComponentDefinition", "DEPARTMENTID", departmentID).and(eq("ComponentDefinition", "ISDELETED", Boolean.FALSE)));
        sq.addSortColumn(new SortColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"), true));
        return sq;
    }

    /** Products sold to accounts (Customer_Product) with the product and the sale's additional fields (Sales_Fields), in the department. */
    public SelectQuery getCustomerProductSelectQuery(Criteria criteria, Long departmentID) throws Exception {
        SelectQuery sq = query("Customer_Product");
        // Inner join, so sales whose product row is missing are not listed. The department is
        // taken from the product, not from the sale.
        sq.addJoin(join("Customer_Product", "ComponentDefinition", "PRODUCT_ID", "COMPONENTID", Join.INNER_JOIN));
        sq.addJoin(join("Customer_Product", "Sales_Fields", "CUSTOMER_PRODUCT_ID", "SALESID", Join.LEFT_JOIN));
        sq.addSelectColumn(new Column("ComponentDefinition", "*"));
        // The caller's criteria may be null; the department filter is always added.
        sq.setCriteria(and(criteria, eq("ComponentDefinition", "DEPARTMENTID", departmentID)));
        return sq;
    }

    /**
     * Contracts (ServiceCTR, alias contract) with their terms (ContractInfo), status
     * (contract_status), support plan (supPlan, supPlanType) and account (aaaorg). Criteria may name
     * the contract's columns by its table, ServiceCTR, as well.
     */
    public SelectQuery getContractSelectQuery(Criteria criteria) throws Exception {
        // Rewrites the caller's criteria in place before use, because the FROM table is aliased
        // "contract" and columns named ServiceCTR would otherwise refer to no table in the query.
        // The caller's Criteria object stays changed afterwards.
        toContractAlias(criteria);
        SelectQueryImpl sq = new SelectQueryImpl(new Table("ServiceCTR", "contract"));
        // The contract's terms are reached through ServiceCTR_Ref. Every join here is a left join,
        // so contracts lacking any of these rows are still listed.
        sq.addJoin(join("ServiceCTR", "ServiceCTR_Ref", "CONTRACTID", "CONTRACTID", "contract", "ServiceCTR_Ref", Join.LEFT_JOIN));
        sq.addJoin(join("ServiceCTR_Ref", "ServiceCTRInfo", "CONTRACTINFOID", "CONTRACTINFOID", "ServiceCTR_Ref", "ContractInfo", Join.LEFT_JOIN));
        sq.addJoin(join("ServiceCTR", "ServiceContractStatus", "STATUSID", "STATUSID", "contract", "contract_status", Join.LEFT_JOIN));
        sq.addJoin(join("ServiceCTR", "SupportPlanDefinition", "SUPPORTPLAN_ID", "SUPPORTPLAN_ID", "contract", "supPlan", Join.LEFT_JOIN));
        sq.addJoin(join("SupportPlanDefinition", "SupportPlanTypeDefinition", "SUPPORTPLANTYPEID", "SUPPORTPLANTYPEID", "supPlan", "supPlanType", Join.LEFT_JOIN));
        sq.addJoin(join("ServiceCTR", "AaaOrganization", "CUSTOMER_ID", "ORG_ID", "contract", "aaaorg", Join.LEFT_JOIN));
        for (String alias : new String[]{"contract", "ContractInfo", "contract_status", "supPlan", "supPlanType", "aaaorg"}) {
            sq.addSelectColumn(new Column(alias, "*"));
        }
        // The columns of the contract list view (ServiceContractColumnTransformer).
        sq.addSelectColumn(new Column("contract", "CONTRACTNAME", "ContractName"));
        sq.addSelectColumn(new Column("aaaorg", "NAME", "AccountName"));
        sq.addSelectColumn(new Column("ContractInfo", "FROM_DATE", "FromDate"));
        sq.addSelectColumn(new Column("ContractInfo", "TO_DATE", "ToDate"));
        sq.addSelectColumn(new Column("contract", "LASTRENEWEDDATE", "RenewDate"));
        // Criteria are set only after the alias rewrite and all joins.
        setCriteria(sq, criteria);
        sq.addSortColumn(new SortColumn(Column.getColumn("contract", "CONTRACTNAME"), true));
        return sq;
    }

    /** Points the criteria's columns that name the contract table ServiceCTR at its alias. */
    private static void toContractAlias(Criteria crit) {
        // Null marks the end of a branch of the criteria tree.
        if (crit == null) {
            return;
        }
        // The table match ignores case, so "servicectr" is rewritten too; columns of other tables
        // are left alone.
        if (crit.getColumn() != null && "ServiceCTR".equalsIgnoreCase(crit.getColumn().getTableAlias())) {
            crit.getColumn().setTableAlias("contract");
        }
        // Walks both subtrees so every leaf of an AND/OR tree is visited; for (ServiceCTR.A = 1
        // AND ServiceCTR.B = 2) both columns end up on "contract".
        toContractAlias(crit.getLeftCriteria());
        toContractAlias(crit.getRightCriteria());
    }

    /** The support plan with its type and its services (SupportPlan_Services). */
    public SelectQuery getSupportPlanSelectQuery(Long supportPlanID) throws Exception {
        // Left-joining SupportPlan_Services gives one row per service of the plan, and one row
        // with empty service columns when the plan has none.
        SelectQuery sq = query("SupportPlanDefinition");
        sq.addJoin(join("SupportPlanDefinition", "SupportPlanTypeDefinition", "SUPPORTPLANTYPEID", "SUPPORTPLANTYPEID", Join.LEFT_JOIN));
        sq.addJoin(join("SupportPlanDefinition", "SupportPlan_Services", "SUPPORTPLAN_ID", "SUPPORTPLAN_ID", Join.LEFT_JOIN));
        sq.addSelectColumn(new Column("SupportPlanTypeDefinition", "*"));
        sq.addSelectColumn(new Column("SupportPlan_Services", "*"));
        sq.setCriteria(eq("SupportPlanDefinition", "SUPPORTPLAN_ID", supportPlanID));
        return sq;
    }

    /** The SLAs that the support plan uses. */
    public CVTableModel getCVModelSupportPlanSla(Long supportPlanID) throws Exception {
        SelectQuery sq = query("SLADefinition");
        // Inner join through SLADef_SupportPlan keeps only SLAs linked to the plan.
        sq.addJoin(join("SLADefinition", "SLADef_SupportPlan", "SLAID", "SLAID", Join.INNER_JOIN));
        sq.setCriteria(eq("SLADef_SupportPlan", "SUPPORTPLAN_ID", supportPlanID));
        return getCVModel(sq);
    }

    /**
     * Reply templates of the department ordered by TEMPLATEID; no deleted filter is applied.
     */
    public SelectQuery getReplyTemplatesSelectQuery(Long departmentID) throws Exception {
        SelectQuery sq = query("ReplyTemplate");
        sq.setCriteria(eq("ReplyTemplate", "DEPARTMENTID", departmentID));
        sq.addSortColumn(new SortColumn(Column.getColumn("ReplyTemplate", "TEMPLATEID"), true));
        return sq;
    }

    /**
     * Notifications with the recipient's name, newest first; with the sender and recipient
     * (Sender, Recipient: SenderId, Sender_Name, ...), their contact links (Sender_info,
     * Recipient_info) and addresses (Sender_Add, Recipient_Add: Sender_Email, Recipient_Email).
     */
    public SelectQuery getNotifySelectQuery(Criteria criteria) throws Exception {
        SelectQuery sq = query("Notification");
        // Unaliased AaaUser joined on RECIPIENTID gives the recipient's FIRST_NAME as a plain
        // column, apart from the aliased recipient join below.
        sq.addJoin(join("Notification", "AaaUser", "RECIPIENTID", "USER_ID", Join.LEFT_JOIN));
        sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        for (String who : new String[]{"Sender", "Recipient"}) {
            // The join column is derived from the alias: "Sender" gives SENDERID and aliases
            // Sender, Sender_info and Sender_Add, with columns SenderId, Sender_Name and
            // Sender_Email; "Recipient" does the same on RECIPIENTID.
            sq.addJoin(join("Notification", "AaaUser", who.toUpperCase() + "ID", "USER_ID", "Notification", who, Join.LEFT_JOIN));
            sq.addJoin(join("AaaUser", "AaaUserContactInfo", "USER_ID", "USER_ID", who, who + "_info", Join.LEFT_JOIN));
            sq.addJoin(join("AaaUserContactInfo", "AaaContactInfo", "CONTACTINFO_ID", "CONTACTINFO_ID", who + "_info", who + "_Add", Join.LEFT_JOIN));
            sq.addSelectColumn(Column.getColumn(who, "USER_ID", who + "Id"));
            sq.addSelectColumn(Column.getColumn(who, "FIRST_NAME", who + "_Name"));
            sq.addSelectColumn(Column.getColumn(who + "_Add", "EMAILID", who + "_Email"));
        }
        setCriteria(sq, criteria);
        // false makes the sort descending, so the newest NOTIFICATIONDATE comes first.
        sq.addSortColumn(new SortColumn(Column.getColumn("Notification", "NOTIFICATIONDATE"), false));
        return sq;
    }

    /** Departments; listName "ArchivedDepartment" lists the deleted ones, any other the rest. */
    public SelectQuery getSCPDepartmentQuery(Criteria criteria, String listName) throws Exception {
        SelectQuery sq = query("Department");
        // Only the exact name "ArchivedDepartment" selects ISDELETED true; any other listName,
        // null included, selects false.
        Criteria deleted = eq("Department", "ISDELETED", Boolean.valueOf("ArchivedDepartment".equals(listName)));
        sq.setCriteria(and(criteria, deleted));
        sq.addSortColumn(new SortColumn(Column.getColumn("Department", "DEPARTMENTNAME"), true));
        return sq;
    }

    // ---- labels ----------------------------------------------------------------------------

    /** Label id to its JSON (label_id, label_name, label_desc, label_color, label_deleted), by name. */
    public LinkedHashMap getLabelDefintion(Long departmentID) throws Exception {
        SelectQuery sq = query("LabelDefinition");
        sq.setCriteria(eq("LabelDefinition", "DEPARTMENTID", departmentID));
        sq.addSortColumn(new SortColumn(Column.getColumn("LabelDefinition", "LABEL_NAME"), true));
        // Fetches the rows as a DataObject through the persistence service instead of building a
        // table model.
        DataObject dobj = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
        // LinkedHashMap keeps entries in the order the DataObject yields the rows.
        LinkedHashMap labels = new LinkedHashMap();
        // With no matching rows the DataObject has no LabelDefinition table and the empty map is
        // returned.
        if (dobj.containsTable("LabelDefinition")) {
            for (Iterator it = dobj.getRows("LabelDefinition"); it.hasNext();) {
                Row row = (Row) it.next();
                JSONObject json = new JSONObject();
                json.put("label_id", row.get("LABEL_ID"));
                json.put("label_name", row.get("LABEL_NAME"));
                json.put("label_desc", row.get("DESCRIPTION"));
                json.put("label_color", row.get("BACKGROUND_COLOR"));
                json.put("label_deleted", row.get("ISDELETED"));
                // Keyed by the LABEL_ID value as read from the row, not as a String.
                labels.put(row.get("LABEL_ID"), json);
            }
        }
        return labels;
    }

    /** The department's labels as one JSON object keyed by label id. */
    public JSONObject getLabelDefJson(Long departmentID) throws Exception {
        // An empty label map yields an empty JSON object.
        JSONObject json = new JSONObject();
        LinkedHashMap labels = getLabelDefintion(departmentID);
        for (Object id : labels.keySet()) {
            // JSON keys must be strings, so each label id is converted with String.valueOf.
            json.put(String.valueOf(id), labels.get(id));
        }
        return json;
    }
}
