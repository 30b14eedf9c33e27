/*
 * Reads a department's category tree from the database into maps keyed by lower-cased, trimmed
 * names, so names from a CSV file match regardless of case or surrounding spaces. Each of the
 * three lookups hands its SQL to one shared helper, which binds the department id and builds each
 * key from every column after the first.
 */
package com.adventnet.servicedesk.admin.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import com.adventnet.db.api.RelationalAPI;

/**
 * The categories, subcategories and items of a department by lower-case name, as the CSV import
 * matches them: "sub&lt;&lt;&gt;&gt;category" and "item&lt;&lt;&gt;&gt;sub&lt;&lt;&gt;&gt;category" keys.
 */
public class CSVCategoryUtil {

    /**
     * Created once when the class loads. The class keeps no other state, so every caller shares
     * this one object.
     */
    private static final CSVCategoryUtil INSTANCE = new CSVCategoryUtil();

    public static CSVCategoryUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The LinkedHashMap keeps rows in the order the query returns them. A repeated name keeps its
     * first position but ends up holding the later row's id.
     */
    public LinkedHashMap getCategoryMapByName(Long departmentID) throws Exception {
        return (LinkedHashMap) fill(new LinkedHashMap(), "SELECT c.CATEGORYID, c.CATEGORYNAME FROM CategoryDefinition c"
                + " WHERE c.DEPARTMENTID = ? AND c.ISDELETED = FALSE", departmentID);
    }

    public Hashtable getAllSubCategoryDefinition(Long departmentID) throws Exception {
        return (Hashtable) fill(new Hashtable(), "SELECT s.SUBCATEGORYID, s.NAME, c.CATEGORYNAME FROM SubCategoryDefinition s"
                + " JOIN CategoryDefinition c ON c.CATEGORYID = s.CATEGORYID WHERE c.DEPARTMENTID = ? AND s.ISDELETED = FALSE", departmentID);
    }

    public Hashtable getAllItemDefinition(Long departmentID) throws Exception {
        return (Hashtable) fill(new Hashtable(), "SELECT i.ITEMID, i.NAME, s.NAME, c.CATEGORYNAME FROM ItemDefinition i"
                + " JOIN SubCategoryDefinition s ON s.SUBCATEGORYID = i.SUBCATEGORYID JOIN CategoryDefinition c ON c.CATEGORYID = s.CATEGORYID"
                + " WHERE c.DEPARTMENTID = ? AND i.ISDELETED = FALSE", departmentID);
    }

    /** The first column is the id; the other columns, lower-cased and joined by "<<>>", are the key. */
    private Map fill(Map map, String sql, Long departmentID) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            // setLong unboxes the id, so a null departmentID throws before the query runs.
            ps.setLong(1, departmentID);
            try (ResultSet rs = ps.executeQuery()) {
                int columns = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    StringBuilder key = new StringBuilder();
                    for (int i = 2; i <= columns; i++) {
                        // String.valueOf turns a null column into the text "null". For a row (7,
                        // "Printers ", "Hardware") the key is "printers<<>>hardware".
                        key.append(i > 2 ? "<<>>" : "").append(String.valueOf(rs.getString(i)).toLowerCase().trim());
                    }
                    map.put(key.toString(), Integer.valueOf(rs.getInt(1)));
                }
            }
        }
        return map;
    }
}
