/*
 * Turns ids of definition tables (categories, modes, levels, statuses, priorities, subcategories,
 * items, users) into names, and builds id-to-name maps, all through DataAccess. The static
 * look-ups all go through the two private helpers getNameMap and getName. The instance methods,
 * reached through the getInstance singleton, delete files, read JSON and XML files, format request
 * history diffs, read SMS settings and send HTTP requests. For HTTP, getResponseObjectFromURL
 * builds a detail map, getResponseObject passes it to getResponseAsConnection to open and send the
 * request, and getResponseFromConnection reads the reply as text.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.supportcenter.apiv2.util.SDResourceBundle;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * Shared look-ups of the definition tables (names of statuses, priorities, categories and the
 * like), file and HTTP helpers.
 */
public class CommonUtil {

    /**
     * Lazily created shared instance; the class holds no other state, so every caller shares the
     * same stateless object.
     */
    private static CommonUtil instance = null;

    /**
     * Synchronized so two threads calling it for the first time cannot each create an instance.
     */
    public static synchronized CommonUtil getInstance() {
        if (instance == null) {
            instance = new CommonUtil();
        }
        return instance;
    }

    /** Id to name map of one definition table, ordered by name. */
    private static LinkedHashMap getNameMap(String table, String idColumn, String nameColumn) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(new Table(table));
        // Selects every column of the table, sorted on the name column.
        sql.addSelectColumn(Column.getColumn(table, "*"));
        sql.addSortColumn(new SortColumn(Column.getColumn(table, nameColumn), true));
        DataObject dobj = DataAccess.get(sql);
        // A LinkedHashMap keeps insertion order, so the sort order of the query survives; a row
        // whose id repeats an earlier one overwrites its name.
        LinkedHashMap map = new LinkedHashMap();
        Iterator it = dobj.getRows(table);
        while (it.hasNext()) {
            Row row = (Row) it.next();
            map.put(row.get(idColumn), row.get(nameColumn));
        }
        return map;
    }

    private static String getName(String table, String idColumn, String nameColumn, Object id, String defaultValue) throws Exception {
        // A null id returns defaultValue at once, without querying; e.g. getCategoryName(null,
        // "-") gives "-".
        if (id == null) {
            return defaultValue;
        }
        DataObject dobj = DataAccess.get(table, new Criteria(Column.getColumn(table, idColumn), id, QueryConstants.EQUAL));
        // No matching row, or a null name in the first matching row, also yields defaultValue;
        // only the first row is used.
        Object name = dobj.containsTable(table) ? dobj.getFirstValue(table, nameColumn) : null;
        return name == null ? defaultValue : name.toString();
    }

    public static LinkedHashMap getCategoryMap() throws Exception {
        return getNameMap("CategoryDefinition", "CATEGORYID", "CATEGORYNAME");
    }

    public static String getCategoryName(Integer categoryId, String defaultValue) throws Exception {
        return getName("CategoryDefinition", "CATEGORYID", "CATEGORYNAME", categoryId, defaultValue);
    }

    public static LinkedHashMap getModeMap() throws Exception {
        return getNameMap("ModeDefinition", "MODEID", "MODENAME");
    }

    public static String getModeName(Integer modeId, String defaultValue) throws Exception {
        return getName("ModeDefinition", "MODEID", "MODENAME", modeId, defaultValue);
    }

    public static String getLevelName(Integer levelId, String defaultValue) throws Exception {
        return getName("LevelDefinition", "LEVELID", "LEVELNAME", levelId, defaultValue);
    }

    /** columnName names the StatusDefinition column to answer, e.g. "StatusName" or "InternalName". */
    public static String getStatusName(Integer statusId, String defaultValue, String columnName) throws Exception {
        // The column is upper-cased, so "StatusName" reads STATUSNAME; a null columnName throws
        // NullPointerException before the null-id check in getName is reached.
        return getName("StatusDefinition", "STATUSID", columnName.toUpperCase(), statusId, defaultValue);
    }

    public static String getPriorityName(Integer priorityId, String defaultValue) throws Exception {
        return getName("PriorityDefinition", "PRIORITYID", "PRIORITYNAME", priorityId, defaultValue);
    }

    public static String getUserName(Long userId, String defaultValue) throws Exception {
        // The user's name here is FIRST_NAME alone.
        return getName("AaaUser", "USER_ID", "FIRST_NAME", userId, defaultValue);
    }

    public static LinkedHashMap getSubCategoryMap() throws Exception {
        return getNameMap("SubCategoryDefinition", "SUBCATEGORYID", "NAME");
    }

    public static String getSubCategoryName(Integer subCategoryId, String defaultValue) throws Exception {
        return getName("SubCategoryDefinition", "SUBCATEGORYID", "NAME", subCategoryId, defaultValue);
    }

    public static LinkedHashMap getItemMap() throws Exception {
        return getNameMap("ItemDefinition", "ITEMID", "NAME");
    }

    public static String getItemName(Integer itemId, String defaultValue) throws Exception {
        return getName("ItemDefinition", "ITEMID", "NAME", itemId, defaultValue);
    }

    public boolean deleteFile(String path) {
        File file = new File(path);
        // Short-circuits, so a missing file gives false without trying to delete; false also means
        // the delete failed.
        return file.exists() && file.delete();
    }

    /** The history change as "previous -> current" lines, one per changed column. */
    public String getWoHistoryDiffStr(DataObject dobj, Long departmentID, SDResourceBundle bnd) throws Exception {
        StringBuilder sb = new StringBuilder();
        // A null DataObject, or one without diff rows, gives an empty string.
        if (dobj == null || !dobj.containsTable("WorkOrderHistoryDiff")) {
            return sb.toString();
        }
        Iterator it = dobj.getRows("WorkOrderHistoryDiff");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            Object prev = row.get("PREV_VALUE");
            Object curr = row.get("CURRENT_VALUE");
            if (sb.length() > 0) {
                sb.append("<br>");
            }
            // Lines are joined with "<br>" and the arrow is the HTML entity, so the text is meant
            // for HTML; null values print as empty. E.g. rows (Open, Closed) and (High, Low) give
            // "Open -&gt; Closed<br>High -&gt; Low".
            sb.append(prev == null ? "" : prev).append(" -&gt; ").append(curr == null ? "" : curr);
        }
        return sb.toString();
    }

    /** Settings of the SMS gateway, kept in GlobalConfig under the category "SMSConfig". */
    public JSONObject getSmsConfigDetails() throws Exception {
        JSONObject json = new JSONObject();
        DataObject dobj = DataAccess.get("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SMSConfig", QueryConstants.EQUAL));
        if (dobj.containsTable("GlobalConfig")) {
            Iterator it = dobj.getRows("GlobalConfig");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                // Each PARAMETER becomes a key holding its PARAMVALUE; a later row with the same
                // parameter overwrites the earlier one, and org.json drops the key when the value
                // is null.
                json.put((String) row.get("PARAMETER"), row.get("PARAMVALUE"));
            }
        }
        return json;
    }

    public JSONObject readJSONFile(String path) throws Exception {
        // Reads the whole file as UTF-8; malformed JSON makes the constructor throw.
        return new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
    }

    public Document getXmlDocument(String path) throws Exception {
        // Parses with a new factory on each call, using its default settings.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
    }

    /**
     * Opens and sends the request that the map describes: "url", "requestType" (GET, POST, ...),
     * optional "content" (the body) and "authorization" (the header value).
     */
    public HttpURLConnection getResponseAsConnection(HashMap details, boolean isHttps) throws Exception {
        // The URL's protocol decides the connection class; the cast throws ClassCastException for
        // a non-HTTP URL such as file:.
        HttpURLConnection conn = (HttpURLConnection) new URL((String) details.get("url")).openConnection();
        String type = (String) details.get("requestType");
        // A missing requestType means GET, and upper-casing lets "post" pass.
        conn.setRequestMethod(type == null ? "GET" : type.toUpperCase());
        if (details.get("authorization") != null) {
            conn.setRequestProperty("Authorization", (String) details.get("authorization"));
        }
        Object content = details.get("content");
        if (content != null) {
            // setDoOutput must come before getOutputStream, or writing the body throws; with no
            // content, no body is written.
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(content.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // The response is not read here; getResponseCode in getResponseFromConnection connects and
        // sends the request when no body was written.
        return conn;
    }

    public String getResponseFromConnection(HttpURLConnection connection) throws Exception {
        // Status 400 and above reads the error stream, so the error body comes back as text
        // instead of getInputStream throwing; e.g. a 404 returns its error page.
        InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in == null) {
            // getErrorStream can be null when the server sent no body, giving an empty string.
            return "";
        }
        try (InputStream is = in) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public Object getResponseObject(HashMap details) throws Exception {
        // Only a Boolean TRUE under "ishttps" counts; the string "true" counts as false.
        Object https = details.get("ishttps");
        return getResponseFromConnection(getResponseAsConnection(details, Boolean.TRUE.equals(https)));
    }

    public String getResponseObjectFromURL(String url, String requestType, String content) throws Exception {
        // No "ishttps" or "authorization" entry is set; a null requestType still means GET and a
        // null content sends no body.
        HashMap details = new HashMap();
        details.put("url", url);
        details.put("requestType", requestType);
        details.put("content", content);
        return (String) getResponseObject(details);
    }
}
