/*
 * Imports and exports one department's category, sub-category and item tree as JSON. addCSI walks
 * the nested input and checks each name against lookup maps preloaded from CSVCategoryUtil. It
 * queues rows only for names not yet known, in one DataObject that is added in a single call at
 * the end, and returns counts under "csi_model". getCSI returns the tree from CacheUtil under
 * "CSI_MODEL" for the department's id. On a cache miss it builds the tree from one left-joined
 * query, dropping rows flagged ISDELETED, and caches its string form.
 */
package com.adventnet.servicedesk.admin.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.api.APIUtil;
import com.adventnet.servicedesk.api.handler.GetCSIHandler;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CSIUtil {

    /**
     * Shared instance, created on the first getInstance call and reused afterwards.
     */
    private static CSIUtil csiUtil = null;
    /**
     * The logger is named after GetCSIHandler, so messages appear under that handler's name.
     */
    Logger logger = Logger.getLogger(GetCSIHandler.class.getName());

    public static CSIUtil getInstance() {
        if (csiUtil == null) {
            csiUtil = new CSIUtil();
        }
        return csiUtil;
    }

    /**
     * Expects inputData[0].categories[], each with name and sub_categories[], each with name and
     * items[], each with name. getString and getJSONArray throw on a missing key, and those calls
     * sit outside the try blocks, so a missing key ends the import before anything is written.
     */
    public JSONObject addCSI(JSONArray inputData, String departmentName) throws Exception {

        Long departmentID = APIUtil.getDepartmentID(departmentName);
        Hashtable allSubCategoryHT = new Hashtable();
        Hashtable allItemHT = new Hashtable();
        LinkedHashMap allCatMap = new LinkedHashMap();

        // Each holds the id already known for the current name, or null when the name is being
        // added now. Children use it to choose their parent id.
        Integer currentItemID = null;
        Integer currentSubCategoryID = null;
        Integer currentCategoryID = null;
        int totalEntries = 0;
        int addedItem = 0;
        int addedSubCategory = 0;
        int addedCategory = 0;
        int totalFailure = 0;
        int addSuccess = 0;
        String currentSubCategoryName = null;
        String currentItemName = null;
        String currentCategoryName = null;
        JSONObject obj = new JSONObject();
        JSONObject csimodel = new JSONObject();

        // The last rows created. A child falls back to these when its parent's id is null because
        // the parent is new in this import.
        Row itemRow = null;
        Row scRow = null;
        Row catRow = null;

        logger.log(Level.INFO, "Inside AddCSI function");
        // If a load fails, the import stops and the error is passed to the caller.
        try {
            // Keys are lowercased, trimmed names: category alone, sub-category as sub<<>>category,
            // item as item<<>>sub<<>>category. Matching is therefore case-insensitive and scoped
            // to the parent.
            allCatMap = CSVCategoryUtil.getInstance().getCategoryMapByName(departmentID);
            allSubCategoryHT = CSVCategoryUtil.getInstance().getAllSubCategoryDefinition(departmentID);
            allItemHT = CSVCategoryUtil.getInstance().getAllItemDefinition(departmentID);

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        // All new rows go into this one DataObject so they are written together at the end.
        DataObject csiDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
        // Only the first element of inputData is read.
        JSONObject Categories = inputData.getJSONObject(0);
        JSONArray CatArray = Categories.getJSONArray("categories");
        for (int i = 0; i < CatArray.length(); i++) {
            JSONObject category = CatArray.getJSONObject(i);
            currentCategoryName = category.getString("name");
            totalEntries++;
            // A blank category name is counted in totalEntries, but continue skips its whole
            // subtree.
            if (currentCategoryName == null || currentCategoryName.equals("")) {
                continue;
            }
            try {
                if (currentCategoryName != null && !currentCategoryName.equals("")) {
                    logger.log(Level.INFO, "Printing the currentCategoryName" + currentCategoryName);
                    // Example: "Hardware " and "hardware" both map to the key "hardware", so the
                    // second is treated as already present.
                    currentCategoryID = (Integer) allCatMap.get(currentCategoryName.toLowerCase().trim());
                    if (currentCategoryID == null) {
                        logger.log(Level.INFO, "Adding the Category.");
                        catRow = new Row("CategoryDefinition");
                        catRow.set("CATEGORYNAME", currentCategoryName.trim());
                        catRow.set("CATEGORYDESCRIPTION", "");
                        catRow.set("DEPARTMENTID", departmentID);
                        csiDO.addRow(catRow);
                        addedCategory++;
                        logger.log(Level.INFO, "Category - " + currentCategoryName + "added successfully");
                        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Category", "Message - New Category " + currentCategoryName + " has added ", "", 2, 1);
                        logger.log(Level.INFO, "Category added in collection");
                        // The new row's CATEGORYID is recorded so that a later repeat of this name
                        // in the same input is seen as existing and is not added twice.
                        allCatMap.put(currentCategoryName.toLowerCase().trim(), catRow.get("CATEGORYID"));
                    } else {
                        // An existing category still has its children processed, with its stored
                        // id as their parent.
                        totalFailure++;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                totalFailure++;
            }
            JSONArray Subcatarray = category.getJSONArray("sub_categories");
            for (int j = 0; j < Subcatarray.length(); j++) {
                JSONObject subcategory = Subcatarray.getJSONObject(j);
                currentSubCategoryName = subcategory.getString("name");
                totalEntries++;
                // A blank sub-category name skips all of its items.
                if (currentSubCategoryName == null || currentSubCategoryName.equals("")) {
                    continue;
                }
                if (currentSubCategoryName != null && !currentSubCategoryName.equals("")) {
                    // Example: "Laptop" under "Hardware" gives the key "laptop<<>>hardware".
                    currentSubCategoryID = (Integer) allSubCategoryHT.get(currentSubCategoryName.toLowerCase().trim() + "<<>>" + currentCategoryName.toLowerCase().trim());
                    try {
                        if (currentSubCategoryID == null) {
                            logger.log(Level.INFO, "Adding the Sub-Category.");
                            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Sub_Category", "New Sub Category " + currentSubCategoryName + " has added for " + currentCategoryName, "", 2, 1);
                            scRow = new Row("SubCategoryDefinition");
                            // A null id means the category was created in this pass, so the queued
                            // catRow supplies the parent id.
                            if (currentCategoryID != null) {
                                scRow.set("CATEGORYID", currentCategoryID);
                            } else {
                                scRow.set("CATEGORYID", catRow.get("CATEGORYID"));
                            }
                            scRow.set("NAME", currentSubCategoryName.trim());
                            scRow.set("DESCRIPTION", "");
                            csiDO.addRow(scRow);
                            addedSubCategory++;
                            logger.log(Level.INFO, "SubCategory- " + currentSubCategoryName + "is added succesfully");
                            logger.log(Level.INFO, "Sub-Category added in collection");
                            // Recorded under the same composite key, so repeats under the same
                            // category are not queued again.
                            allSubCategoryHT.put(currentSubCategoryName.toLowerCase().trim() + "<<>>" + currentCategoryName.toLowerCase().trim(), scRow.get("SUBCATEGORYID"));
                        } else {
                            totalFailure++;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        totalFailure++;
                    }
                }
                JSONArray itemarray = subcategory.getJSONArray("items");
                for (int k = 0; k < itemarray.length(); k++) {
                    JSONObject item = itemarray.getJSONObject(k);
                    currentItemName = item.getString("name");
                    totalEntries++;
                    // Blank item names are counted but otherwise ignored.
                    if (currentItemName != null && !currentItemName.equals("")) {
                        currentItemID = (Integer) allItemHT.get(currentItemName.toLowerCase().trim() + "<<>>" + currentSubCategoryName.toLowerCase().trim() + "<<>>" + currentCategoryName.toLowerCase().trim());
                        try {
                            if (currentItemID == null) {
                                logger.log(Level.INFO, "Adding the item.");
                                itemRow = new Row("ItemDefinition");
                                // A new sub-category has no stored id, so the queued scRow
                                // supplies the parent id.
                                if (currentSubCategoryID != null) {
                                    itemRow.set("SUBCATEGORYID", currentSubCategoryID);
                                } else {
                                    itemRow.set("SUBCATEGORYID", scRow.get("SUBCATEGORYID"));
                                }
                                itemRow.set("NAME", currentItemName.trim());
                                itemRow.set("DESCRIPTION", "");
                                csiDO.addRow(itemRow);
                                addedItem++;
                                logger.log(Level.INFO, "item-" + currentItemName + "is added successfully");
                                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Item", "New Item " + currentItemName + " has added for " + currentSubCategoryName , "", 2, 1);
                                logger.log(Level.INFO, "Item added in collection");
                                allItemHT.put(currentItemName.toLowerCase().trim() + "<<>>" + currentSubCategoryName.toLowerCase().trim() + "<<>>" + currentCategoryName.toLowerCase().trim(), itemRow.get("ITEMID"));
                            } else {
                                totalFailure++;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            totalFailure++;
                        }
                    }
                }
            }
        }
        // The DataObject is written only if at least one row was queued; input made only of known
        // names writes nothing and reports zero additions.
        if (csiDO.containsTable("CategoryDefinition") || csiDO.containsTable("SubCategoryDefinition") || csiDO.containsTable("ItemDefinition")) {
            ResourcesUtil.getInstance().add(csiDO);
            logger.log(Level.INFO, "Total categories-" + addedCategory + ",Total subcategories-" + addedSubCategory + ",Total items-" + addedItem);
        }
        // append stores each value inside a JSON array, giving
        // {"csi_model":[{"total_entries":[n],...}]}.
        obj.append("total_entries", totalEntries);
        obj.append("categories", addedCategory);
        obj.append("sub_categories", addedSubCategory);
        obj.append("items", addedItem);
        // Example: one new category, two sub-categories and three items give 6.
        obj.append("successful_entries", addedCategory + addedSubCategory + addedItem);
        csimodel.append("csi_model", obj);
        return csimodel;

    }

    /**
     * Returns {"csimodel":[...]}, built from the cache or from the database.
     */
    public JSONObject getCSI(String departmentName) throws Exception {
        JSONObject csiobj = new JSONObject();
        // The same three table names are passed when reading and when storing the cache entry.
        List tableNames = new ArrayList();
        tableNames.add("CategoryDefinition");
        tableNames.add("SubCategoryDefinition");
        tableNames.add("ItemDefinition");

        String csi_model = (String)CacheUtil.getFromCache("CSI_MODEL",APIUtil.getDepartmentID(departmentName),tableNames, true);
        logger.log(Level.INFO, "Inside GetCSI function ");
        // A null means there is no cached string for this department, so the tree is built from
        // the database.
        if (csi_model == null) 
        {
            JSONArray csiarray = new JSONArray();
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CategoryDefinition"));
            // Left joins keep categories with no sub-categories and sub-categories with no items.
            Join join = new Join("CategoryDefinition", "SubCategoryDefinition", new String[]{"CATEGORYID"}, new String[]{"CATEGORYID"}, Join.LEFT_JOIN);
            Join join1 = new Join("SubCategoryDefinition", "ItemDefinition", new String[]{"SUBCATEGORYID"}, new String[]{"SUBCATEGORYID"}, Join.LEFT_JOIN);
            sql.addJoin(join);
            sql.addJoin(join1);
            sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYID"));
            sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME"));
            sql.addSelectColumn(Column.getColumn("CategoryDefinition", "ISDELETED"));
            sql.addSelectColumn(Column.getColumn("CategoryDefinition", "DEPARTMENTID"));
            sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"));
            sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "CATEGORYID"));
            sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "NAME"));
            sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "ISDELETED"));
            sql.addSelectColumn(Column.getColumn("ItemDefinition", "ITEMID"));
            sql.addSelectColumn(Column.getColumn("ItemDefinition", "SUBCATEGORYID"));
            sql.addSelectColumn(Column.getColumn("ItemDefinition", "NAME"));
            sql.addSelectColumn(Column.getColumn("ItemDefinition", "ISDELETED"));
            // The query sorts by category name, then sub-category name, then item name, all
            // ascending.
            sql.addSortColumn(new SortColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME"), true));
            sql.addSortColumn(new SortColumn(Column.getColumn("SubCategoryDefinition", "NAME"), true));
            sql.addSortColumn(new SortColumn(Column.getColumn("ItemDefinition", "NAME"), true));
            // Only categories whose DEPARTMENTID matches the named department are fetched.
            Criteria departmentCrit = new Criteria(Column.getColumn("CategoryDefinition", "DEPARTMENTID"), APIUtil.getDepartmentID(departmentName), QueryConstants.EQUAL);
            sql.setCriteria(departmentCrit);
            DataObject dataObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
            // Sub-categories and items are then picked from this same DataObject with Criteria,
            // without further queries.
            Iterator iter = dataObject.getRows("CategoryDefinition");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                // Deleted categories are dropped along with everything beneath them.
                if (((Boolean) row.get("ISDELETED")) == false) {
                    JSONObject outerobj = new JSONObject();
                    String category = (String) row.get("CATEGORYNAME");
                    Integer catId = (Integer) row.get("CATEGORYID");
                    String catid = catId.toString();
                    Long catDeptId = (Long) row.get("DEPARTMENTID");
                    if (!catid.equals(null)) {
                        outerobj.put("id", catid);
                    }
                    if (!category.equals(null)) {
                        outerobj.put("name", category);
                    }
                    if (!catDeptId.equals(null)) {
                        // business_unit is the department name resolved from the row's
                        // DEPARTMENTID.
                        outerobj.put("business_unit", ServiceDeskUtil.getInstance().getDepartmentName(catDeptId));
                    }
                    Object Categoryid = row.get("CATEGORYID");
                    // Selects the sub-category rows whose CATEGORYID equals this category's id.
                    Criteria criteria1 = new Criteria(Column.getColumn("SubCategoryDefinition", "CATEGORYID"), Categoryid, QueryConstants.EQUAL);

                    Iterator itr2 = dataObject.getRows("SubCategoryDefinition", criteria1);
                    JSONArray innerarray = new JSONArray();
                    while (itr2.hasNext()) {
                        Row row2 = (Row) itr2.next();
                        // A deleted sub-category is omitted together with its items.
                        if (((Boolean) row2.get("ISDELETED")) == false) {
                            JSONObject innerobj = new JSONObject();
                            Object SubCategoryid = row2.get("SUBCATEGORYID");
                            String subcategory = (String) row2.get("NAME");
                            Integer subcatid = (Integer) row2.get("SUBCATEGORYID");
                            String subcatId = subcatid.toString();
                            innerobj.put("id", subcatId);
                            innerobj.put("name", subcategory);

                            // Selects the item rows that belong to this sub-category.
                            Criteria criteria2 = new Criteria(Column.getColumn("ItemDefinition", "SUBCATEGORYID"), SubCategoryid, QueryConstants.EQUAL);
                            Iterator itr3 = dataObject.getRows("ItemDefinition", criteria2);
                            JSONArray items = new JSONArray();
                            while (itr3.hasNext()) {
                                Row row3 = (Row) itr3.next();
                                if (((Boolean) row3.get("ISDELETED")) == false) {
                                    JSONObject itemobj = new JSONObject();
                                    String item = (String) row3.get("NAME");
                                    Integer itemid = (Integer) row3.get("ITEMID");
                                    String itemId = itemid.toString();
                                    itemobj.put("id", itemId);
                                    itemobj.put("name", item);
                                    items.put(itemobj);
                                }
                            }
                            // items is always present, and is empty when no live item belongs to
                            // the sub-category.
                            innerobj.put("items", items);
                            innerarray.put(innerobj);
                        }
                    }
                    outerobj.put("sub_categories", innerarray);
                    csiarray.put(outerobj);
                }
            }
            csiobj.put("csimodel", csiarray);
            // The string form is cached under the department id, matching the lookup made above.
            CacheUtil.addToCache("CSI_MODEL", APIUtil.getDepartmentID(departmentName),csiobj.toString(),tableNames);
        }
        else{
           	// On a cache hit the stored string is parsed back into a JSONObject.
           	csiobj = new JSONObject(csi_model);
            }
        logger.log(Level.INFO, "CSI Model created successfully" + csiobj);
        return csiobj;

    }

}
