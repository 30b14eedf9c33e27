package com.adventnet.servicedesk.api;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.customer.util.CustomersUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public class APIUtil {

    public static Logger logger = Logger.getLogger(APIUtil.class.getName());


    /**
     * Walks down the criteria tree to a leaf. A leaf on alias "org" and column ORG_ID counts as a
     * sub-account when CustomersUtil returns a parent for its value. The value must be a Long or
     * the cast throws. Any other leaf, or a null value, gives false.
     */
    private static boolean checkIsSubAccount(Criteria crit) throws Exception {

        Criteria right_criteria = crit.getRightCriteria();
        Criteria left_criteria = crit.getLeftCriteria();
        if (left_criteria == null && right_criteria == null) {

            String name = crit.getColumn().getColumnName();
            String tableName = crit.getColumn().getTableAlias();

            if ("org".equals(tableName) && "ORG_ID".equals(name)) {
                Long accID = (Long) crit.getValue();
                if (accID != null) {
                    Long parentAcc = CustomersUtil.getInstance().isSubAccount(accID);
                    return parentAcc != null;
                }
            }
        } else {
            if (left_criteria != null) {
                return checkIsSubAccount(left_criteria);
            } else if (right_criteria != null) {
                return checkIsSubAccount(right_criteria);
            }
        }
        return false;
    }

    public static JSONObject fetchAccountDetails(Criteria crit, Range range) throws Exception {

        // The sub-account check picks which customer query the criteria run against. Both queries
        // get the same criteria and range.
        boolean isSubacc = checkIsSubAccount(crit);
        SelectQuery sq = null;
        if (!isSubacc) {
            sq = getAccountViewSelectQuery(crit, range);
        } else {
            sq = getSubAccountViewSelectQuery(crit, range);
        }

        DataObject accDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
        // No column filter, mode or department is passed here, so every account comes back as its
        // full API JSON.
        JSONObject accountVector = fetchAccountDetails(accDO, null, null, null);
        return accountVector;
    }

    public static SelectQuery getAccountViewSelectQuery(Criteria crit, Range range) throws Exception {

        // The given range replaces any range the shared customer query already had.
        SelectQuery sq = AdminSelectQueryUtil.getInstance().getCustomerSelectQuery(crit);
        sq.setRange(range);

        return sq;
    }

    public static SelectQuery getSubAccountViewSelectQuery(Criteria crit, Range range) throws Exception {

        SelectQuery sq = AdminSelectQueryUtil.getInstance().getSubCustomerSelectQuery(crit);
        sq.setRange(range);

        return sq;
    }

    public static JSONObject fetchAccountDetails(DataObject accDO, Vector columns, String mode, Long departmentID) throws Exception {

        JSONObject accountVector = new JSONObject();
        JSONArray accArr = new JSONArray();
        // These aliases decide which joined rows go into each account's own DataObject. A table
        // joined into the query but missing here is never seen by getAccountJson.
        List tableNames = new ArrayList();
        tableNames.add("org");
        tableNames.add("cust");
        tableNames.add("org_contact");
        tableNames.add("org_post");
        tableNames.add("cinfo");
        tableNames.add("post");
        tableNames.add("ind");
        tableNames.add("tzone");
        tableNames.add("cust_srep");
        tableNames.add("aaauser");
        tableNames.add("SubAccount");
        tableNames.add("dep_acc");
        tableNames.add("cust_fields");
        tableNames.add("Acc_tg");
        tableNames.add("tgdef");
        tableNames.add("gacc_fields");

        // A null or empty DataObject still gives {"account": []}, so callers always find the key.
        if (accDO != null && !accDO.isEmpty()) {
            Iterator itr = accDO.getRows("org");
            while (itr.hasNext()) {
                Row accRow = (Row) itr.next();
                Long accountID = (Long) accRow.get("ORG_ID");
                DataObject indAccDO = accDO.getDataObject(tableNames, accRow);
                JSONObject json = CustomersUtil.getInstance().getAccountJson(accountID, indAccDO, "API", null, departmentID);
                // A null or empty column list returns each account's full JSON unchanged.
                if (columns != null && columns.size() > 0) {
                    // The caller's Vector is changed in place: accountID is appended once and
                    // stays in it for later rows and after the call returns.
                    if (!columns.contains("accountID")) {
                        columns.add("accountID");
                    }
                    JSONObject new_json = new JSONObject();
                    for (int i = 0; i < columns.size(); i++) {
                        String col = (String) columns.get(i);
                        if (json.has(col)) {
                            try {
                                // Every kept value is copied as a string, whatever its type in the
                                // full JSON. If copying one key throws, only that key is left out
                                // and the error is logged; the row is still added.
                                new_json.put(col, json.getString(col));
                            } catch (Exception e) {
                                logger.log(Level.INFO, "Problme in json " + e);
                            }
                        }
                    }
                    accArr.put(new_json);
                } else {
                    accArr.put(json);
                }

            }
        }
        accountVector.put("account", accArr);
        return accountVector;
    }

    public static JSONObject fetchAccountDetails(Long accID) throws Exception {

        return fetchAccountDetails(accID, null);
    }

    public static JSONObject fetchAccountDetails(Long accID, Long departmentID) throws Exception {

        // One record starting at index 0, so at most one account comes back even if the criteria
        // match more.
        Range range = new Range(0, 1);
        Criteria crit = new Criteria(Column.getColumn("org", "ORG_ID"), accID, 0);
        if (departmentID != null) {
            // With a department given, the account must also be linked to that department through
            // dep_acc.
            crit = crit.and(new Criteria(Column.getColumn("dep_acc", "DEPARTMENTID"), departmentID, 0));
        }
        JSONObject accountVector = fetchAccountDetails(crit, range);
        return accountVector;
    }


    public static JSONObject fetchSolutionDetailsForView(String viewName, Long userID, Long departmentID, Range range,
            Vector columns, String searchText, HttpServletRequest request) throws Exception {
        
        JSONObject solutionVector = new JSONObject();
        Criteria crit = new Criteria(Column.getColumn("kb_topics", "DEPARTMENTID"), departmentID, 0);
        SelectQuery sq = getSolutionViewSelectQuery(crit, range);
        // The view's own criteria are applied after the department filter, then the search is
        // ANDed on top.
        sq = SolutionUtil.getInstance().setSolutionCriteriaForView(viewName, sq, departmentID);
        
        if (searchText != null && !"".equals(searchText.trim())) {
            Criteria searchCrit = SolutionUtil.getInstance().getSolutionSerchCriteria(searchText, departmentID);
            if (searchCrit == null) {
                // A blank search is ignored, but a non-blank search with no usable criteria
                // returns an empty object with no "solution" key at all, not an empty array.
                return solutionVector;
            }
            Criteria sqlCrit = sq.getCriteria();
            if (sqlCrit != null) {
                sqlCrit = sqlCrit.and(searchCrit);
            }
            sq.setCriteria(sqlCrit);
        }
        // This is the fallback sort handed to the per-user sort setup for the solutions list.
        Column lastUpdColumn = Column.getColumn("sol_info", "LASTUPDATEDTIME", "LastUpdatedTime");
        SortColumn sc = new SortColumn(lastUpdColumn, false);
        sq = setModuleSortOrderForUser(sq, userID, departmentID, "SolutionsListView", sc);
        DataObject solDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
        logger.log(Level.INFO, "solDO size :::::::::: " + solDO.size("solution"));
        solutionVector = fetchSolutionDetails(solDO, false, columns);
        return solutionVector;
    }

    public static JSONObject fetchSolutionDetails(Criteria crit, Range range, Boolean htmlFormat) throws Exception {

        JSONObject solutionVector = new JSONObject();
        SelectQuery sq = getSolutionViewSelectQuery(crit,range);
        DataObject solDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
        solutionVector = fetchSolutionDetails(solDO, htmlFormat);
        return solutionVector;
    }

    public static SelectQuery getSolutionViewSelectQuery(Criteria crit, Range range) throws Exception {
        // The criteria replace whatever criteria the shared solutions query was built with.
        SelectQuery sq = ServiceDeskUtil.getInstance().getSolutionsSelectQuery();
        sq.setRange(range);
        sq.setCriteria(crit);
        return sq;
    }

    public static JSONObject fetchSolutionDetails(DataObject solDO, Boolean htmlFormat) throws Exception {
        return fetchSolutionDetails(solDO, htmlFormat, null);
    }

    public static JSONObject fetchSolutionDetails(DataObject solDO, Boolean htmlFormat, Vector columns) throws Exception {

        JSONObject solutionVector = new JSONObject();
        JSONArray solArr = new JSONArray();
        // The aliases copied into each solution's own DataObject. A table joined into the query
        // but not listed here is invisible to getSolutionJson.
        List tableNames = new ArrayList();
        tableNames.add("solution");
        tableNames.add("kb_topics");
        tableNames.add("sol_info");
        tableNames.add("sol_crinfo");
        tableNames.add("sol_upinfo");
        tableNames.add("sol_expire");
        tableNames.add("Creator");
        tableNames.add("Updater");
        tableNames.add("Solution_Fields");
        tableNames.add("sol_keywords");
               
        // A null or empty DataObject still gives {"solution": []}.
        if (solDO != null && !solDO.isEmpty()) {
            Iterator itr = solDO.getRows("solution");
            while (itr.hasNext()) {
                Row solRow = (Row) itr.next();
                Long solutionID = (Long) solRow.get("SOLUTIONID");
                Long statusID = (Long) solRow.get("STATUSID");
                DataObject indSolDO = solDO.getDataObject(tableNames, solRow);
                JSONObject json = SolutionUtil.getInstance().getSolutionJson(solutionID, indSolDO, "API", null, htmlFormat);
                // ApprovalStatus is written after getSolutionJson, so it replaces any value that
                // call put under the same key.
                json.put("ApprovalStatus", SolutionUtil.getInstance().getSolutionStatusName(statusID));
                if (columns != null && columns.size() > 0) {
                    // The caller's Vector gains solutionID here and keeps it after the call
                    // returns.
                    if (!columns.contains("solutionID")) {
                        columns.add("solutionID");
                    }
                    JSONObject new_json = new JSONObject();
                    for (int i = 0; i < columns.size(); i++) {
                        String col = (String) columns.get(i);
                        if (json.has(col)) {
                            try {
                                new_json.put(col, json.getString(col));
                            } catch (Exception e) {
                                logger.log(Level.INFO, "Problme in json " + e);
                            }
                        }
                    }
                    solArr.put(new_json);
                } else {
                    solArr.put(json);
                }
            }
        }
        solutionVector.put("solution", solArr);
        return solutionVector;
    }

    public static JSONObject fetchAccountDetailsForView(String viewName, Long userID, Long departmentID, Range range,
            Vector columns, String searchText, String startsWith) throws Exception {

        JSONObject accountVector = new JSONObject();
        Criteria crit = new Criteria(Column.getColumn("dep_acc", "DEPARTMENTID"), departmentID, 0);
        SelectQuery sq = CustomersUtil.getInstance().getSelectQuery(viewName, crit, null, departmentID);
        if (searchText != null && !"".equals(searchText.trim())) {
            Criteria searchCrit = CustomersUtil.getInstance().getSearchCriteria(searchText, departmentID);
            if (searchCrit == null) {
                // A non-blank search with no usable criteria returns an object with no "account"
                // key. This differs from a query that finds nothing, which yields an empty array.
                return accountVector;
            }
            Criteria sqlCrit = sq.getCriteria();
            if (sqlCrit != null) {
                sqlCrit = sqlCrit.and(searchCrit);
            }
            sq.setCriteria(sqlCrit);
        } else if (startsWith != null && !"".equals(startsWith)) {
            // The prefix is trimmed before the marker is added: " Ac " becomes "Ac*".
            String keyword = startsWith.trim() + '*';
            Criteria searchCrit = new Criteria(Column.getColumn("org", "NAME"), keyword, 2, false);
            Criteria sqlCrit = sq.getCriteria();
            if (sqlCrit != null) {
                sqlCrit = sqlCrit.and(searchCrit);
            }
            sq.setCriteria(sqlCrit);
        }
        // The range is set after all criteria are in place, so paging applies to the filtered
        // result.
        sq.setRange(range);
        // The account name is the fallback sort handed to the per-user sort setup for the customer
        // view.
        SortColumn sc = new SortColumn(Column.getColumn("org", "NAME"), true);
        sq = setModuleSortOrderForUser(sq, userID, departmentID, "CustomerView", sc);

        DataObject accDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
        logger.log(Level.INFO, "accDO size :::::::::: " + accDO.size("org"));
        accountVector = fetchAccountDetails(accDO, columns, "listview", departmentID);
        return accountVector;
    }

    public static JSONObject fetchSubAccounts(Long accID, Long parentAccID, Long userID, Long departmentID, Range range,
            Vector columns, String searchText, String startsWith) throws Exception {

        JSONObject accountVector = new JSONObject();
        Criteria crit = null;
        Criteria crit1 = null;
        // Each given filter is ANDed onto the previous ones. With all three null the criteria stay
        // null and go to the sub-customer query as is.
        if (departmentID != null) {
            crit = new Criteria(Column.getColumn("dep_acc", "DEPARTMENTID"), departmentID, 0);
        }
        if (parentAccID != null) {
            crit1 = new Criteria(Column.getColumn("SubAccount", "PARENTACCOUNTID"), parentAccID, 0);
            crit = (crit != null) ? crit.and(crit1) : crit1;
        }
        if (accID != null) {
            crit1 = new Criteria(new Column("org", "ORG_ID"), accID, 0);
            crit = (crit != null) ? crit.and(crit1) : crit1;
        }

        SelectQuery sq = AdminSelectQueryUtil.getInstance().getSubCustomerSelectQuery(crit);
        if (searchText != null && !"".equals(searchText.trim())) {
            Criteria searchCrit = CustomersUtil.getInstance().getSearchCriteria(searchText, departmentID);
            if (searchCrit == null) {
                return accountVector;
            }
            Criteria sqlCrit = sq.getCriteria();
            if (sqlCrit != null) {
                sqlCrit = sqlCrit.and(searchCrit);
            }
            sq.setCriteria(sqlCrit);
        } else if (startsWith != null && !"".equals(startsWith)) {
            // Same rule as the account list view: " Ac " becomes "Ac*", and startsWith is used
            // only when searchText is blank.
            String keyword = startsWith.trim() + '*';
            Criteria searchCrit = new Criteria(Column.getColumn("org", "NAME"), keyword, 2, false);
            Criteria sqlCrit = sq.getCriteria();
            if (sqlCrit != null) {
                sqlCrit = sqlCrit.and(searchCrit);
            }
            sq.setCriteria(sqlCrit);
        }
        sq.setRange(range);
        SortColumn sc = new SortColumn(Column.getColumn("org", "NAME"), true);
        sq = setModuleSortOrderForUser(sq, userID, departmentID, "CustomerView", sc);

        DataObject accDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
        logger.log(Level.INFO, "accDO size :::::::::: " + accDO.size("org"));
        accountVector = fetchAccountDetails(accDO, columns, "listview", departmentID);
        return accountVector;
    }

    /**
     * The defaults are 10 records from index 0. count is capped at 100, and a value below 1 falls
     * back to 10. A negative countFrom becomes 0, and an unparsable value keeps its default.
     * Example: count "250", countFrom "-5" gives Range(0, 100); count "abc" gives Range(0, 10).
     */
    public static Range getRangeFromCount(String count, String countFrom) throws Exception {

        int startIndex = 0;
        int numOfObjects = 10;
        // Whitespace-only input counts as absent. Other input is parsed without trimming, so " 20"
        // fails to parse and keeps the default.
        if (count != null && !"".equals(count.trim())) {
            try {
                numOfObjects = Integer.parseInt(count);
                if (numOfObjects > 100) {
                    numOfObjects = 100;
                }
                if (numOfObjects < 1) {
                    numOfObjects = 10;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (countFrom != null && !"".equals(countFrom.trim())) {
            try {
                startIndex = Integer.parseInt(countFrom);
                if (startIndex < 0) {
                    startIndex = 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Range range = new Range(startIndex, numOfObjects);
        return range;
    }

    public static Vector fetchAccountProductDetails(Long accID) throws Exception {

        Vector productVector = new Vector();
        // The query reads the product rows for one account, with its organization, component
        // definition and component type joined in.
        SelectQueryImpl sq = new SelectQueryImpl(new Table("Customer_Product"));
        Range range = new Range(1, 0);
        sq.setRange(range);
        String[] r1 = {"CUSTOMER_ID"};
        String[] b1 = {"ORG_ID"};
        Join j1 = new Join("Customer_Product", "AaaOrganization", r1, b1, 1);
        sq.addJoin(j1);
        String[] r2 = {"PRODUCT_ID"};
        String[] b2 = {"COMPONENTID"};
        Join j2 = new Join("Customer_Product", "ComponentDefinition", r2, b2, 1);
        sq.addJoin(j2);
        String[] r3 = {"COMPONENTTYPEID"};
        String[] b3 = {"COMPONENTTYPEID"};
        Join j3 = new Join("ComponentDefinition", "ComponentType", r3, b3, 1);
        sq.addJoin(j3);
        sq.addSelectColumn(Column.getColumn("Customer_Product", "CUSTOMER_PRODUCT_ID"));
        sq.addSelectColumn(Column.getColumn("Customer_Product", "CUSTOMER_ID"));
        sq.addSelectColumn(Column.getColumn("Customer_Product", "PRODUCT_ID"));
        sq.addSelectColumn(Column.getColumn("Customer_Product", "SOLD_DATE"));
        sq.addSelectColumn(Column.getColumn("Customer_Product", "WARRANTY_PERIOD"));
        sq.addSelectColumn(Column.getColumn("Customer_Product", "NO_OF_UNITS"));
        sq.addSelectColumn(Column.getColumn("Customer_Product", "UNIT_PRICE"));
        sq.addSelectColumn(Column.getColumn("Customer_Product", "TAX_RATE"));
        sq.addSelectColumn(Column.getColumn("Customer_Product", "DISCOUNT"));
        sq.addSelectColumn(Column.getColumn("Customer_Product", "NET_SP"));
        sq.addSelectColumn(Column.getColumn("Customer_Product", "COMMENTS"));
        sq.addSelectColumn(Column.getColumn("AaaOrganization", "ORG_ID"));
        sq.addSelectColumn(Column.getColumn("AaaOrganization", "NAME"));
        sq.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
        sq.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"));
        sq.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"));
        sq.addSelectColumn(Column.getColumn("ComponentDefinition", "PARTNO"));
        sq.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPEID"));
        sq.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME"));
        // Only products whose CUSTOMER_ID equals the given account are read.
        Criteria crit = new Criteria(Column.getColumn("Customer_Product", "CUSTOMER_ID"), accID, 0);
        sq.setCriteria(crit);
        DataObject productDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);

        if (productDO != null && !productDO.isEmpty()) {
            Iterator itr = productDO.getRows("Customer_Product");
            // The account name is read once from the joined organization row and reused for every
            // product row.
            Criteria custCrit = new Criteria(Column.getColumn("AaaOrganization", "ORG_ID"), accID, 0);
            Row custRow = productDO.getRow("AaaOrganization", custCrit);
            String accountName = (String) custRow.get("NAME");
            while (itr.hasNext()) {
                Row cust_product = (Row) itr.next();
                long soldDate = 0L;
                Integer productID = (Integer) cust_product.get("PRODUCT_ID");
                soldDate = (Long) cust_product.get("SOLD_DATE");
                String soldDateStr = ServiceDeskUtil.getInstance().getTimeAsString(null, soldDate, null);
                Integer warranty = (Integer) cust_product.get("WARRANTY_PERIOD");
                Double noOfUnits = (Double) cust_product.get("NO_OF_UNITS");
                Double unitPrice = (Double) cust_product.get("UNIT_PRICE");
                Double taxRate = (Double) cust_product.get("TAX_RATE");
                Double discount = (Double) cust_product.get("DISCOUNT");
                Double netPrice = (Double) cust_product.get("NET_SP");
                String comments = (String) cust_product.get("COMMENTS");

                Criteria productCrit = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), productID, 0);
                Row productRow = productDO.getRow("ComponentDefinition", productCrit);
                String productName = (String) productRow.get("COMPONENTNAME");
                Integer productTypeID = (Integer) productRow.get("COMPONENTTYPEID");
                String partNo = (String) productRow.get("PARTNO");
                String productTypeName = null;
                // The type name stays null when the product has no type ID or no matching type
                // row.
                if (productTypeID != null) {
                    Criteria productTypeCrit = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), productTypeID, 0);
                    Row productTypeRow = productDO.getRow("ComponentType", productTypeCrit);
                    if (productTypeRow != null) {
                        productTypeName = (String) productTypeRow.get("COMPONENTTYPENAME");
                    }
                }
                // Every key is always present. Missing or empty values are stored as null, and all
                // values except null are stored as strings.
                HashMap productHash = new HashMap();
                String nullStr = null;
                productHash.put("accountID", accID.toString());
                if (accountName != null && !"".equals(accountName)) {
                    productHash.put("accountName", accountName);
                } else {
                    productHash.put("accountName", nullStr);
                }
                if (productID != null && !"".equals(productID)) {
                    productHash.put("productID", productID.toString());
                } else {
                    productHash.put("productID", nullStr);
                }
                if (productName != null && !"".equals(productName)) {
                    productHash.put("productName", productName);
                } else {
                    productHash.put("productName", nullStr);
                }
                if (partNo != null && !"".equals(partNo)) {
                    productHash.put("partNo", partNo);
                } else {
                    productHash.put("partNo", nullStr);
                }
                if (productTypeName != null && !"".equals(productTypeName)) {
                    productHash.put("productTypeName", productTypeName);
                } else {
                    productHash.put("productTypeName", nullStr);
                }
                if (soldDateStr != null && !"".equals(soldDateStr)) {
                    productHash.put("dateOfSale", soldDateStr);
                } else {
                    productHash.put("dateOfSale", nullStr);
                }
                if (warranty != null && !"".equals(warranty)) {
                    productHash.put("warrantyPeriod", warranty.toString());
                } else {
                    productHash.put("warrantyPeriod", nullStr);
                }
                if (noOfUnits != null && !"".equals(noOfUnits)) {
                    productHash.put("noOfUnits", noOfUnits.toString());
                } else {
                    productHash.put("noOfUnits", nullStr);
                }
                if (unitPrice != null && !"".equals(unitPrice)) {
                    productHash.put("unitPrice", unitPrice.toString());
                } else {
                    productHash.put("unitPrice", nullStr);
                }
                if (discount != null && !"".equals(discount)) {
                    productHash.put("discount", discount.toString());
                } else {
                    productHash.put("discount", nullStr);
                }
                if (taxRate != null && !"".equals(taxRate)) {
                    productHash.put("taxRate", taxRate.toString());
                } else {
                    productHash.put("taxRate", nullStr);
                }
                if (netPrice != null && !"".equals(netPrice)) {
                    productHash.put("netPrice", netPrice.toString());
                } else {
                    productHash.put("netPrice", nullStr);
                }
                if (comments != null && !"".equals(comments)) {
                    productHash.put("comments", comments);
                } else {
                    productHash.put("comments", nullStr);
                }
                productVector.add(productHash);
            }
        }
        return productVector;
    }

}
