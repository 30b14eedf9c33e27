/*
 * Connects the desk to a remote reports service and keeps the integration's state there and in
 * local service settings. A caller first checks credentials with isValidZohoReportsCredentials and
 * stores them with saveZRConfigDetails. initialDataPopulation then creates the remote database if
 * needed and uploads; invokeInstantSync and the schedules re-run the same upload. Every upload
 * passes through runUpload, which reads the query file that ZRQueryFormationUtil rewrites just
 * before, turns each query result into CSV and posts it. All state lives in the four settings
 * services that the class comment names, read and written through one ServicesUtil, so the single
 * instance holds no mutable state of its own.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.zoho.client.report.ServerException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Client of the remote reports service: checks the account, creates the desk's database there,
 * uploads the data that the upload tool's queries select, reads its statistics and shared users, and keeps the integration's state
 * in the services "zrconfig", "zrsyncinfo", "zrstatistics" and "zrsharedusers". Every call is a
 * form POST to the service URL plus the action name; the service answers Java properties text
 * with result=success or result=failure and a message.
 */
public class ZRDataUploadUtil {

    private static final Logger logger = Logger.getLogger(ZRDataUploadUtil.class.getName());

    /** Instant syncs allowed a day. */
    private static final int INSTANT_SYNC_LIMIT = 3;

    /**
     * Minute precision in the JVM's default time zone; getLastAndNextSyncTime builds a new
     * SimpleDateFormat each time, because that class is not safe to share between threads.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm";

    private static ZRDataUploadUtil instance = null;

    /**
     * The only path to stored settings and to encrypting or decrypting the auth token; every
     * config and update call goes through it.
     */
    private final ServicesUtil serviceUtil = ServicesUtil.getInstance();

    /**
     * Synchronized lazy creation, so concurrent first callers all get the same object.
     */
    public static synchronized ZRDataUploadUtil getInstance() {
        if (instance == null) {
            instance = new ZRDataUploadUtil();
        }
        return instance;
    }

    /** GETs the URL and answers the properties it sends back. */
    public static Properties requestFromServer(String url) throws Exception {
        // No check of the result property here, unlike post: a failure answer comes back as
        // ordinary properties for the caller to inspect.
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        return read(con);
    }

    /** Signs the user in at the accounts URL and answers the service's auth token. */
    public static String getAuthTokenFromZrop(String accountsURL, String emailID, String password) throws Exception {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("email", emailID);
        params.put("password", password);
        // Null if the service reports success but sends no authtoken key; a failure answer throws
        // in post before this line.
        return post(accountsURL + "/authtoken", params).getProperty("authtoken");
    }

    private static Properties post(String url, Map<String, String> params) throws ServerException, UnknownHostException, IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            // Null values are dropped rather than sent empty; call relies on this when, for
            // example, no databaseID is saved yet.
            if (e.getValue() != null) {
                body.append(body.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        }
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = con.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        Properties answer = read(con);
        // Any answer without result=success is a failure, including an empty one, such as a 500
        // with no error body.
        if (!"success".equals(answer.getProperty("result"))) {
            // The service's message is preferred; otherwise the HTTP code, e.g. "HTTP 503",
            // becomes the exception text.
            throw new ServerException(answer.getProperty("message", "HTTP " + con.getResponseCode()));
        }
        return answer;
    }

    private static Properties read(HttpURLConnection con) throws IOException {
        Properties answer = new Properties();
        // Codes of 400 and above have no readable input stream, so the error stream is used; it
        // may be null, which yields empty properties.
        InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
        if (in != null) {
            try (InputStream body = in) {
                answer.load(new ByteArrayInputStream(body.readAllBytes()));
            }
        }
        return answer;
    }

    private HashMap<String, String> config(String service) throws Exception {
        return serviceUtil.getServiceConfigDetails(service);
    }

    /**
     * Upsert of one key: the first write to a service creates it with just this key, and later
     * writes change only that key.
     */
    private void update(String service, String param, String value) throws Exception {
        if (serviceUtil.getServiceID(service) == null) {
            HashMap<String, String> hash = new HashMap<String, String>();
            hash.put(param, value);
            serviceUtil.saveServiceDetails(hash, service);
        } else {
            serviceUtil.updateServiceConfigValue(serviceUtil.getServiceID(service).toString(), param, value);
        }
    }

    /** A call with the saved account and database. */
    private Properties call(String action, Map<String, String> params) throws Exception {
        // Every call depends on saveZRConfigDetails having stored the account; the token is held
        // only encrypted and is decrypted for each request.
        HashMap<String, String> zrConfig = config("zrconfig");
        params.put("email", zrConfig.get("rootUserEmailID"));
        params.put("authtoken", serviceUtil.getDecriptedValue(zrConfig.get("encryptedRootUserATKey")));
        // These keys overwrite any caller entries of the same name; dbid may be the string "null"
        // before the database is created.
        params.put("dbid", zrConfig.get("databaseID"));
        return post(zrConfig.get("reportsURL") + "/" + action, params);
    }

    /**
     * Returns true or throws: bad credentials surface as the ServerException from post, never as
     * false.
     */
    public boolean isValidZohoReportsCredentials(JSONObject zreports) throws ServerException, UnknownHostException, Exception {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("email", zreports.optString("rootUserEmailID", null));
        params.put("authtoken", zreports.optString("rootUserATKey", null));
        post(zreports.getString("reportsURL") + "/validate", params);
        return true;
    }

    /** Keeps the settings of the page; the auth token only encrypted. */
    public void saveZRConfigDetails(JSONObject zreports) throws Exception {
        HashMap<String, String> hash = new HashMap<String, String>();
        for (String key : new String[] {"isZROP", "reportsURL", "accountsURL", "rootUserEmailID", "databaseID", "fromDate",
                                        "scheduleType", "schedulePeriod", "retentionPeriod"}) {
            // org.json's isNull is also true for an absent key, so both missing and JSON-null
            // values are stored as the text "null", which the readers below treat as unset.
            hash.put(key, zreports.isNull(key) ? "null" : zreports.get(key).toString());
        }
        // getString throws if the token is absent, so nothing is saved without one.
        hash.put("encryptedRootUserATKey", serviceUtil.getEncriptedValue(zreports.getString("rootUserATKey")));
        String dbName = config("zrconfig").get("SCPDatabaseName");
        // Keeps a name already read from the service by updateSCPDatabaseName; the default applies
        // only on first setup.
        hash.put("SCPDatabaseName", dbName == null ? "Support Desk" : dbName);
        serviceUtil.saveServiceDetails(hash, "zrconfig");
    }

    /** Writes the service URL, account and database that an upload run uses to the upload tool's settings. */
    public void overwriteUploadToolProps() throws Exception {
        HashMap<String, String> zrConfig = config("zrconfig");
        // The file is replaced outright, so it ends up holding only these three keys.
        File file = new File(SDDataManager.getInstance().getRootDir() + File.separator + "zreports" + File.separator + "uploadtool"
                             + File.separator + "conf" + File.separator + "common_params.conf");
        file.getParentFile().mkdirs();
        Properties props = new Properties();
        // Properties rejects null values, so reportsURL, rootUserEmailID and SCPDatabaseName must
        // already be saved.
        props.setProperty("REPORTS_URL", zrConfig.get("reportsURL"));
        props.setProperty("EMAIL", zrConfig.get("rootUserEmailID"));
        props.setProperty("DBNAME", zrConfig.get("SCPDatabaseName"));
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, null);
        }
    }

    public void initSyncInfo() throws Exception {
        // Only seeds defaults the first time, so existing status and times are never reset.
        if (config("zrsyncinfo").isEmpty()) {
            HashMap<String, String> hash = new HashMap<String, String>();
            hash.put("zrToolStatus", "Not scheduled");
            hash.put("lastSyncTime", "-");
            serviceUtil.saveServiceDetails(hash, "zrsyncinfo");
        }
    }

    /** Turns the named schedule (ZReportsScheduleSync or ZReportsCleanUp) on or off. */
    public void configureSchedule(boolean enable, String scheduleName, HttpServletRequest request) throws Exception {
        update("zrsyncinfo", scheduleName, String.valueOf(enable));
        if ("ZReportsScheduleSync".equals(scheduleName)) {
            // Only the sync schedule affects the displayed tool status; the cleanup schedule just
            // stores its flag.
            update("zrsyncinfo", "zrToolStatus", enable ? "Scheduled" : "Not scheduled");
        }
    }

    public void configureDefaultSyncSchedule() throws Exception {
        configureSchedule(true, "ZReportsScheduleSync", null);
    }

    /**
     * [last, next] sync time, "-" when none. A "Repeat" schedule runs every schedulePeriod hours
     * after the last sync; an "At" schedule runs daily at the hour schedulePeriod.
     */
    public String[] getLastAndNextSyncTime() throws Exception {
        HashMap<String, String> zrConfig = config("zrconfig");
        // Stored as epoch milliseconds in text, or "-" before any sync.
        String last = config("zrsyncinfo").get("lastSyncTime");
        boolean synced = last != null && !"-".equals(last);
        String period = zrConfig.get("schedulePeriod");
        String next = "-";
        // No next time unless the sync schedule is on and a non-zero period is set; "null" is how
        // saveZRConfigDetails stores an unset period.
        if (!"true".equals(config("zrsyncinfo").get("ZReportsScheduleSync")) || period == null || "null".equals(period) || "0".equals(period)) {
            next = "-";
        } else if ("Repeat".equalsIgnoreCase(zrConfig.get("scheduleType"))) {
            // Without a previous sync the interval counts from now. Example: last=1000000000000
            // and period "6" give 1000000000000 + 6 × 3600000 = 1000021600000.
            long from = synced ? Long.parseLong(last) : System.currentTimeMillis();
            next = new SimpleDateFormat(DATE_FORMAT).format(new Date(from + Long.parseLong(period) * 3600000L));
        } else {
            java.util.Calendar cal = java.util.Calendar.getInstance();
            // Treats the period as an hour of the day; e.g. "9" at 10:30 is already past, so the
            // next run is tomorrow at 09:00.
            cal.set(java.util.Calendar.HOUR_OF_DAY, Integer.parseInt(period));
            cal.set(java.util.Calendar.MINUTE, 0);
            if (cal.getTimeInMillis() <= System.currentTimeMillis()) {
                cal.add(java.util.Calendar.DATE, 1);
            }
            next = new SimpleDateFormat(DATE_FORMAT).format(cal.getTime());
        }
        return new String[] {synced ? new SimpleDateFormat(DATE_FORMAT).format(new Date(Long.parseLong(last))) : "-", next};
    }

    /** Creates the database at the service when there is none and uploads the data since fromDate; answers its id. */
    public String initialDataPopulation(long fromDate) throws ServerException, UnknownHostException, Exception {
        // Marked Running before anything can fail, so a caller's stopUploadActivities is what
        // replaces it with Failed.
        update("zrsyncinfo", "zrToolStatus", "Running");
        String dbID = config("zrconfig").get("databaseID");
        if (dbID == null || "null".equalsIgnoreCase(dbID)) {
            Map<String, String> params = new LinkedHashMap<String, String>();
            params.put("dbname", config("zrconfig").get("SCPDatabaseName"));
            // The id is saved at once, so a later upload failure leaves it for
            // stopUploadActivities to delete and clear.
            dbID = call("createdb", params).getProperty("dbid");
            update("zrconfig", "databaseID", dbID);
        }
        // Must come before runUpload, which reads the query file this rewrites.
        ZRQueryFormationUtil.getInstance().modifyInitialDataPopulationQuery(fromDate);
        runUpload();
        return dbID;
    }

    /** A sync of all the data since the integration's from-date now, unless the day's instant syncs are used up: then answers true and does nothing. */
    public Boolean invokeInstantSync() throws ServerException, UnknownHostException, Exception {
        HashMap<String, String> syncInfo = config("zrsyncinfo");
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // The counter applies only to the saved date; on a new day it starts again at 0. With
        // count 2 a sync runs and 3 is saved; the next call that day returns true.
        int count = today.equals(syncInfo.get("instantSyncDate")) ? Integer.parseInt(syncInfo.get("instantSyncCount")) : 0;
        if (count >= INSTANT_SYNC_LIMIT) {
            return Boolean.TRUE;
        }
        // The count is saved before the upload, so a run that throws still uses up one of the
        // day's syncs.
        update("zrsyncinfo", "instantSyncDate", today);
        update("zrsyncinfo", "instantSyncCount", String.valueOf(count + 1));
        // Uses the saved from-date, so an instant sync re-sends everything from then, not just
        // changes since the last sync.
        ZRQueryFormationUtil.getInstance().modifyInitialDataPopulationQuery(getZRFromDate());
        runUpload();
        return Boolean.FALSE;
    }

    /**
     * Runs the upload tool's queries (database_sql_queries.xml, which ZRQueryFormationUtil has just
     * filled in with the period) and sends each result to its table at the service as CSV, with
     * the query's import type.
     */
    private void runUpload() throws Exception {
        File file = new File(SDDataManager.getInstance().getRootDir() + File.separator + "zreports" + File.separator + "uploadtool"
                             + File.separator + "conf" + File.separator + "database_sql_queries.xml");
        // Each Query element's text is the SQL; its tablename and importtype attributes go with
        // the result.
        NodeList queries = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("Query");
        for (int i = 0; i < queries.getLength(); i++) {
            Element query = (Element) queries.item(i);
            StringBuilder csv = new StringBuilder();
            try (Connection con = RelationalAPI.getInstance().getConnection();
                 Statement st = con.createStatement();
                 ResultSet rs = st.executeQuery(query.getTextContent())) {
                int columns = rs.getMetaData().getColumnCount();
                for (int c = 1; c <= columns; c++) {
                    // The first CSV line is the header made from column labels, so aliases in the
                    // SQL name the columns at the service.
                    csv.append(c > 1 ? "," : "").append(csvValue(rs.getMetaData().getColumnLabel(c)));
                }
                // The whole result is built in memory before sending; a query with no rows still
                // sends its header line.
                while (rs.next()) {
                    csv.append('\n');
                    for (int c = 1; c <= columns; c++) {
                        csv.append(c > 1 ? "," : "").append(csvValue(rs.getString(c)));
                    }
                }
            }
            Map<String, String> params = new LinkedHashMap<String, String>();
            params.put("table", query.getAttribute("tablename"));
            params.put("importtype", query.getAttribute("importtype"));
            params.put("data", csv.toString());
            // One request per query, in file order; a failure answer throws and stops the
            // remaining imports.
            call("import", params);
        }
        // Written only after every query has been imported, so the next-sync calculation counts
        // from a complete run.
        update("zrsyncinfo", "lastSyncTime", String.valueOf(System.currentTimeMillis()));
        update("zrsyncinfo", "zrToolStatus", "Completed");
    }

    private static String csvValue(String value) {
        // SQL NULL becomes an empty unquoted field; other values are always quoted with inner
        // quotes doubled, e.g. He said "hi" becomes "He said ""hi""".
        return value == null ? "" : "\"" + value.replace("\"", "\"\"") + "\"";
    }

    /** Ends an upload that failed: the status shows the failure, and a failed first upload leaves no database behind. */
    public void stopUploadActivities(Boolean isInitialUpload, String description, String errMessage) throws Exception {
        logger.log(Level.INFO, "Upload stopped: " + description + " " + errMessage);
        update("zrsyncinfo", "zrToolStatus", "Failed");
        // Only the description is stored for display; errMessage goes only to the log.
        update("zrsyncinfo", "lastError", description);
        if (Boolean.TRUE.equals(isInitialUpload)) {
            try {
                if (isZRImportEnabled()) {
                    // A failed delete is logged and swallowed, so the local reset below happens
                    // regardless.
                    call("deletedb", new LinkedHashMap<String, String>());
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Could not delete the database at the reports service: " + e.getMessage());
            }
            // Clearing the id makes the next initialDataPopulation create a new database.
            update("zrconfig", "databaseID", "null");
        }
    }

    public void fetchAndUpdateZRStatistics() throws ServerException, UnknownHostException, Exception {
        // Missing keys in the answer store null values in the statistics service.
        Properties stats = call("stats", new LinkedHashMap<String, String>());
        HashMap<String, String> hash = new HashMap<String, String>();
        hash.put("ZRAvailableRows", stats.getProperty("availableRows"));
        hash.put("ZRLicenseExpiryDate", stats.getProperty("expiryDate"));
        serviceUtil.saveServiceDetails(hash, "zrstatistics");
    }

    /** Sorts the database's shared users and owners into those who are users of this desk (by mail address) and the others. */
    public void fetchAndUpdateZRSharedUsers() throws ServerException, UnknownHostException, Exception {
        Properties shared = call("sharedusers", new LinkedHashMap<String, String>());
        HashMap<String, String> hash = new HashMap<String, String>();
        // Each row is the answer key, then the settings keys for desk users and for others.
        for (String[] kind : new String[][] {{"users", "sd_Users", "nonSD_Users"}, {"owners", "sd_DBOwners", "nonSD_DBOwners"}}) {
            StringBuilder sd = new StringBuilder();
            StringBuilder nonSD = new StringBuilder();
            // Splitting an empty list yields one empty entry, which the length check skips;
            // addresses are trimmed and stored comma-joined without spaces.
            for (String mail : shared.getProperty(kind[0], "").split(",")) {
                if (mail.trim().length() > 0) {
                    StringBuilder to = isDeskUser(mail.trim()) ? sd : nonSD;
                    to.append(to.length() > 0 ? "," : "").append(mail.trim());
                }
            }
            hash.put(kind[1], sd.toString());
            hash.put(kind[2], nonSD.toString());
        }
        serviceUtil.saveServiceDetails(hash, "zrsharedusers");
    }

    private boolean isDeskUser(String mail) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement("SELECT 1 FROM AaaContactInfo WHERE LOWER(EMAILID) = LOWER(?)")) {
            ps.setString(1, mail);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    public HashMap getZRSharedUsers() throws Exception {
        return config("zrsharedusers");
    }

    /** Reads the database's name at the service, which its owner may have changed there. */
    public void updateSCPDatabaseName(String rootUserATKey) throws Exception {
        Map<String, String> params = new LinkedHashMap<String, String>();
        // The id and token come from the saved config, not from the argument.
        Properties db = call("dbname", params);
        update("zrconfig", "SCPDatabaseName", db.getProperty("dbname"));
    }

    /** Deletes the database at the service and every setting of the integration. */
    public void removeZRConfig() throws ServerException, UnknownHostException, Exception {
        String dbID = config("zrconfig").get("databaseID");
        // A failed delete throws here before any settings are removed, so they survive for a
        // retry.
        if (dbID != null && !"null".equalsIgnoreCase(dbID)) {
            call("deletedb", new LinkedHashMap<String, String>());
        }
        for (String service : new String[] {"zrconfig", "zrsyncinfo", "zrstatistics", "zrsharedusers"}) {
            serviceUtil.deleteServicesDetails(service);
        }
    }

    /** The entry logErrorInZohoReports sends; null without a message. */
    public HashMap getLogMapValues(String operation, String message, String emailID) {
        if (message == null) {
            return null;
        }
        HashMap<String, String> logMap = new HashMap<String, String>();
        logMap.put("operation", operation);
        logMap.put("message", message);
        logMap.put("email", emailID);
        // Epoch milliseconds at the moment the entry is built, not when it is sent.
        logMap.put("time", String.valueOf(System.currentTimeMillis()));
        return logMap;
    }

    /** Sends the error to the service's log; a failure to send is only logged here. */
    public void logErrorInZohoReports(HashMap logMap) {
        try {
            String url = config("zrconfig").get("reportsURL");
            if (url == null) {
                // Lets errors be sent before any configuration exists, using the bundled service
                // URL.
                url = AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.integ.zreports.api.url");
            }
            // No account or database is attached to this request, unlike call. A null map, as
            // getLogMapValues returns without a message, makes this copy throw, which the catch
            // only logs.
            post(url + "/log", new LinkedHashMap<String, String>(logMap));
        } catch (Exception e) {
            logger.log(Level.INFO, "Could not log the error at the reports service: " + e.getMessage());
        }
    }

    public Long getZRFromDate() throws Exception {
        String from = config("zrconfig").get("fromDate");
        // 0 when no from-date was set or it was stored as "null".
        return from == null || "null".equals(from) ? 0L : Long.valueOf(from);
    }

    /** True once a database at the service holds the desk's data. */
    public boolean isZRImportEnabled() throws Exception {
        String dbID = config("zrconfig").get("databaseID");
        // Same test as initialDataPopulation and removeZRConfig: an id stored as "null" in any
        // letter case counts as none.
        return dbID != null && !"null".equalsIgnoreCase(dbID);
    }
}
