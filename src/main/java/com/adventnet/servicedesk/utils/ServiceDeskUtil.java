package com.adventnet.servicedesk.utils;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.struts.Globals;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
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
import com.calvodex.supportcenter.dashboard.util.DashBoardUtil;

/**
 * The project's common helper: the logged-in user and the business unit (department) that the
 * session works in, users, roles, settings kept in GlobalConfig, user-defined fields, messages for
 * the page, logs, and date and number formatting.
 */
public class ServiceDeskUtil {

    private static final Logger logger = Logger.getLogger(ServiceDeskUtil.class.getName());
    private static final ServiceDeskUtil INSTANCE = new ServiceDeskUtil();

    /** Session attributes this class keeps. */
    private static final String USER_ID = "userID";
    private static final String DEPT_ID = "departmentIDSCP";
    private static final String DEPT_NAME = "departmentNameSCP";
    private static final String DEPT_ROLES = "departmentRoleName";
    private static final String ALL_BU_ROLES = "ALLBUROLES";
    private static final String SCP_DEPT = "scpConfigDeptID";
    private static final String PORTAL_ID = "portalID";
    private static final String DATE_FORMAT = "dd MMM yyyy";
    private static final String TIME_FORMAT = "dd MMM yyyy, HH:mm:ss";

    /** The user and the built-in roles that may not be deleted; the user the system acts as. */
    private static final String MANDATORY_USER = "administrator";
    private static final String[] MANDATORY_ROLES = {"SDAdmin", "GlobalAdmin", "DepartmentAdmin", "SDGuest", "SCPSalesRep"};
    private static final String SYSTEM_USER = "System";

    /** Set when the directory (NTLM) settings change, so the filter reloads them. */
    public static volatile boolean isPropModified = false;

    private Properties licenseProps;
    private Date lastMailFetchedTime;
    private Long lastMailNotifTime = Long.valueOf(0L);
    private int mailCount;

    public static ServiceDeskUtil getInstance() {
        return INSTANCE;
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

    private static Object value(String table, Criteria crit, String column) throws Exception {
        return db().getResultObject(table, crit, column);
    }

    private static Long toLong(Object value) {
        if (value == null || "".equals(value.toString().trim())) {
            return null;
        }
        return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(value.toString().trim());
    }

    private static List<Row> rows(DataObject dobj, String table) throws Exception {
        List<Row> list = new ArrayList<Row>();
        if (dobj != null && dobj.containsTable(table)) {
            for (Iterator it = dobj.getRows(table); it.hasNext();) {
                list.add((Row) it.next());
            }
        }
        return list;
    }

    private static void addMessage(HttpServletRequest request, boolean toSession, String key, String message) {
        ActionMessages msgs = (ActionMessages) (toSession ? request.getSession().getAttribute(key) : request.getAttribute(key));
        if (msgs == null) {
            msgs = new ActionMessages();
        }
        msgs.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(message, false));
        if (toSession) {
            request.getSession().setAttribute(key, msgs);
        } else {
            request.setAttribute(key, msgs);
        }
    }

    /** A failure to show on the page; prefixed with the bundle's failure heading when asked to. */
    private static String failureText(HttpServletRequest request, String message, boolean withHeading) {
        if (!withHeading) {
            return message;
        }
        try {
            return ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.failure") + " " + message;
        } catch (Exception e) {
            return message;
        }
    }

    public static void addFailureMessage(HttpServletRequest request, String message, boolean withHeading) {
        String text = failureText(request, message, withHeading);
        request.setAttribute("operation_failed", text);
        addMessage(request, false, Globals.ERROR_KEY, text);
    }

    public static void addFailureMessageToSession(HttpServletRequest request, String message, boolean withHeading) {
        addMessage(request, true, Globals.ERROR_KEY, failureText(request, message, withHeading));
    }

    public static void addSuccessMessage(HttpServletRequest request, String message) {
        request.setAttribute("operation_success", message);
        addMessage(request, false, Globals.MESSAGE_KEY, message);
    }

    public static void addSuccessMessageToSession(HttpServletRequest request, String message) {
        addMessage(request, true, Globals.MESSAGE_KEY, message);
    }

    public static void addInfoMessage(HttpServletRequest request, String message) {
        request.setAttribute("operation_info", message);
        addMessage(request, false, Globals.MESSAGE_KEY, message);
    }

    public static void addWarningMessage(HttpServletRequest request, String message) {
        addMessage(request, false, Globals.MESSAGE_KEY, message);
    }

    /** Rolls back the running transaction; a failure is logged with the caller's text. */
    public static void rollback(String message) {
        try {
            ResourcesUtil.getInstance().getUserTransaction().rollback();
        } catch (Exception e) {
            logger.log(Level.SEVERE, message, e);
        }
    }

    /**
     * Shows the page's own text for a persistence error on the page: ht maps error names (such as
     * ER_DUP_ENTRY) to texts, with Default_Message for any other error.
     */
    public void handleException(int errorCode, HttpServletRequest request, Hashtable ht) {
        Object text = ht == null ? null : ht.get(getAdventNetErrorString(errorCode));
        if (text == null && ht != null) {
            text = ht.get("Default_Message");
        }
        addFailureMessage(request, text != null ? text.toString() : getAdventNetErrorMsg(errorCode), true);
    }

    private static Map errorCodes() {
        return com.adventnet.persistence.ErrorCodes.getErrorCodeMap("AdventNetErrorCode");
    }

    /** The number of a persistence error by its name (ER_NO_DATA_EXISTS, ...); -1 for an unknown name. */
    public int getAdventNetErrorCode(String name) {
        for (Object o : errorCodes().entrySet()) {
            Map.Entry e = (Map.Entry) o;
            if (((com.adventnet.persistence.ErrorCodes.AdventNetErrorCode) e.getValue()).getErrorString().equals(name)) {
                return ((Integer) e.getKey()).intValue();
            }
        }
        return -1;
    }

    /** The name of a persistence error, or its number when it has none. */
    public String getAdventNetErrorString(int errorCode) {
        Object code = errorCodes().get(Integer.valueOf(errorCode));
        return code == null ? String.valueOf(errorCode) : ((com.adventnet.persistence.ErrorCodes.AdventNetErrorCode) code).getErrorString();
    }

    /** The message of a persistence error. */
    public String getAdventNetErrorMsg(int errorCode) {
        Object code = errorCodes().get(Integer.valueOf(errorCode));
        return code == null ? "Database error " + errorCode : ((com.adventnet.persistence.ErrorCodes.AdventNetErrorCode) code).getErrorMessage();
    }

    private static final String[] OPERATIONS = {null, "added", "updated", "deleted"};

    /**
     * One entry of the log that the admin pages list (ErrorLog): typeInfo 1 is a failure (TYPE
     * "Error"), 2 a success ("Info"), any other a warning; operation 1 an add, 2 an update, 3 a
     * delete and 4 another action.
     */
    public void populateSystemLog(String module, String subModule, String message, String cause, int typeInfo, int operation) {
        try {
            Row row = new Row("ErrorLog");
            row.set("ERRORMODULE", module);
            row.set("SUBERRORMODULE", subModule);
            row.set("MESSAGE", message);
            row.set("PROBABLECAUSE", cause);
            row.set("ACTION", Integer.valueOf(operation));
            row.set("TYPE", typeInfo == 1 ? "Error" : typeInfo == 2 ? "Info" : "Warning");
            row.set("OWNERID", getUserIdQuietly());
            row.set("OCCURREDTIME", Long.valueOf(System.currentTimeMillis()));
            addRow(row);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Log entry not written: " + message, e);
        }
    }

    /** A failure entry of the log. */
    public void populateErrorLog(String module, String message, String cause) {
        populateSystemLog(module, null, message, cause, 1, 0);
    }

    /**
     * Writes the log entry that the map describes (module, subModule, global, name, operation,
     * otherAction, typeOfInfo, probCause, or a ready finalMsg): for example "Global Mode Email added".
     */
    public void createMsgNPopulateErrorLog(HashMap map) {
        int operation = map.get("operation") == null ? 0 : Integer.parseInt(map.get("operation").toString());
        int typeInfo = map.get("typeOfInfo") == null ? 2 : Integer.parseInt(map.get("typeOfInfo").toString());
        String message = (String) map.get("finalMsg");
        if (message == null) {
            String verb = operation > 0 && operation < OPERATIONS.length ? OPERATIONS[operation] : (String) map.get("otherAction");
            Object global = map.get("global");
            message = ((global != null ? global + " " : "") + map.get("subModule") + " " + (map.get("name") != null ? map.get("name") + " " : "")
                    + (verb != null ? verb : "")).replaceAll("\\s+", " ").trim();
            if (typeInfo == 1) {
                message = "Failed: " + message;
            }
        }
        Object cause = map.get("probCause");
        populateSystemLog(String.valueOf(map.get("module")), (String) map.get("subModule"), message, cause == null ? null : cause.toString(), typeInfo, operation);
    }

    private static DataObject addRow(Row row) throws Exception {
        DataObject dobj = persistence().constructDataObject();
        dobj.addRow(row);
        return persistence().add(dobj);
    }

    /** The user of the current request as the login stand-in knows it, or null. */
    public Long getUserId() {
        Credential credential = AuthUtil.getUserCredential();
        return credential == null ? null : credential.getUserId();
    }

    public static Long getLoggedInUserId() {
        return INSTANCE.getUserId();
    }

    private Long getUserIdQuietly() {
        try {
            return getUserId();
        } catch (Exception e) {
            return null;
        }
    }

    /** The logged-in user: the session's userID, filled from the login when it is not there yet. */
    public Long getLoggedInUserID(HttpServletRequest request) {
        HttpSession session = request.getSession();
        Long userID = toLong(session.getAttribute(USER_ID));
        if (userID == null) {
            userID = getUserId();
            if (userID != null) {
                session.setAttribute(USER_ID, userID);
            }
        }
        return userID;
    }

    /** Puts the logged-in user's id, login name, display name and type into the session. */
    public void getUserCredentials(HttpServletRequest request) throws Exception {
        Long userID = getLoggedInUserID(request);
        if (userID == null) {
            return;
        }
        HttpSession session = request.getSession();
        session.setAttribute("loginName", getLoginNameFor(userID.toString()));
        session.setAttribute("userName", getUserName(userID));
        Object type = value("DepartmentUser", eq("DepartmentUser", "USERID", userID).and(eq("DepartmentUser", "USERTYPE", "SupportRep")), "USERTYPE");
        session.setAttribute("userType", type != null ? "Technician" : "Requester");
    }

    public String getLoggedInUserName(HttpServletRequest request) throws Exception {
        return getUserName(getLoggedInUserID(request));
    }

    public String getUserName(Long userID) throws Exception {
        return userID == null ? null : (String) value("AaaUser", eq("AaaUser", "USER_ID", userID), "FIRST_NAME");
    }

    public String getContactName(Long userID) throws Exception {
        return getUserName(userID);
    }

    public String getLoginNameFor(String userID) throws Exception {
        return (String) value("AaaLogin", eq("AaaLogin", "USER_ID", Long.valueOf(userID)), "NAME");
    }

    /** The user with this login name, or with this display name when no login has it. */
    public Long getUserID(String name) throws Exception {
        Long id = (Long) value("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), name, QueryConstants.EQUAL, false), "USER_ID");
        return id != null ? id : getContactID(name);
    }

    /** The first user with this display name. */
    public Long getContactID(String name) throws Exception {
        return (Long) value("AaaUser", new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), name, QueryConstants.EQUAL, false), "USER_ID");
    }

    /** The user whose primary mail address this is. */
    public Long getContactIDFromEmail(String email) throws Exception {
        if (email == null || email.trim().length() == 0) {
            return null;
        }
        Long contactInfoID = (Long) value("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), email.trim(), QueryConstants.EQUAL, false), "CONTACTINFO_ID");
        return contactInfoID == null ? null : (Long) value("AaaUserContactInfo", eq("AaaUserContactInfo", "CONTACTINFO_ID", contactInfoID), "USER_ID");
    }

    private Object contactInfo(Long userID, String column) throws Exception {
        Long contactInfoID = (Long) value("AaaUserContactInfo", eq("AaaUserContactInfo", "USER_ID", userID), "CONTACTINFO_ID");
        return contactInfoID == null ? null : value("AaaContactInfo", eq("AaaContactInfo", "CONTACTINFO_ID", contactInfoID), column);
    }

    public String getUserEMailID(Long userID) throws Exception {
        return (String) contactInfo(userID, "EMAILID");
    }

    public String getUserContactNumber(Long userID) throws Exception {
        return (String) contactInfo(userID, "LANDLINE");
    }

    public String getUserMobileNo(Long userID) throws Exception {
        return (String) contactInfo(userID, "MOBILE");
    }

    /** The user's name, mail address, phone and mobile. */
    public String[] getUserDetails(String email) throws Exception {
        Long userID = getContactIDFromEmail(email);
        if (userID == null) {
            return null;
        }
        return new String[] {getUserName(userID), getUserEMailID(userID), getUserContactNumber(userID), getUserMobileNo(userID)};
    }

    /** Ids of every user whose primary or second mail address this is. */
    public Vector getAllUserForEmailId(String email) throws Exception {
        Vector users = new Vector();
        if (email == null || email.trim().length() == 0) {
            return users;
        }
        for (Object info : db().getResultVector("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), email.trim(), QueryConstants.EQUAL, false), "CONTACTINFO_ID")) {
            Object id = value("AaaUserContactInfo", eq("AaaUserContactInfo", "CONTACTINFO_ID", info), "USER_ID");
            if (id != null && !users.contains(id)) {
                users.add(id);
            }
        }
        for (Object other : db().getResultVector("SDUser", new Criteria(Column.getColumn("SDUser", "SECONDEMAILID"), email, QueryConstants.EQUAL, false), "USERID")) {
            if (!users.contains(other)) {
                users.add(other);
            }
        }
        return users;
    }

    /** "name, email, phone" of each of the users, one user a line. */
    public String getAllInfoForUser(Vector userIDs, String email) throws Exception {
        StringBuilder info = new StringBuilder();
        for (Object id : userIDs) {
            Long userID = toLong(id);
            info.append(getUserName(userID)).append(", ").append(email).append(", ").append(String.valueOf(getUserContactNumber(userID))).append('\n');
        }
        return info.toString().trim();
    }

    /** The user whose login name is this (mail) address: USERNAME and EMAILID; empty when none. */
    public Hashtable getUserInfoForLogin(String loginName) throws Exception {
        Hashtable info = new Hashtable();
        Long userID = (Long) value("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false), "USER_ID");
        if (userID != null) {
            info.put("USERNAME", String.valueOf(getUserName(userID)));
            info.put("EMAILID", String.valueOf(getUserEMailID(userID)));
        }
        return info;
    }

    /** The AaaUser rows of the users that already use one of the two mail addresses (either may be null). */
    public DataObject checkUserEmail(String primaryEmail, String secondaryEmail) throws Exception {
        Vector ids = new Vector();
        for (String email : new String[] {primaryEmail, secondaryEmail}) {
            if (email != null && email.trim().length() > 0) {
                ids.addAll(getAllUserForEmailId(email.trim()));
            }
        }
        return ids.isEmpty() ? persistence().constructDataObject()
                : db().getRows("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), ids.toArray(), QueryConstants.IN));
    }

    /** The user that the system itself acts as (mail fetching, escalations). */
    public Long getSystemUser() throws Exception {
        return getContactID(SYSTEM_USER);
    }

    public static String getMandatoryUser() {
        return MANDATORY_USER;
    }

    public static Vector getMandatoryRoles() {
        return new Vector(java.util.Arrays.asList(MANDATORY_ROLES));
    }

    /** A requester with this name in the department, added when there is none yet. */
    public Long addNewUser(String userName, Long departmentID) throws Exception {
        Long userID = getContactID(userName);
        if (userID == null) {
            Row user = new Row("AaaUser");
            user.set("FIRST_NAME", userName);
            user.set("CREATEDTIME", Long.valueOf(System.currentTimeMillis()));
            userID = (Long) addRow(user).getFirstValue("AaaUser", "USER_ID");
            Row sdUser = new Row("SDUser");
            sdUser.set("USERID", userID);
            sdUser.set("STATUS", "ACTIVE");
            addRow(sdUser);
        }
        if (departmentID != null && getDepartmentUserID(userID, departmentID) == null) {
            Row deptUser = new Row("DepartmentUser");
            deptUser.set("USERID", userID);
            deptUser.set("DEPARTMENTID", departmentID);
            deptUser.set("USERTYPE", "Contact");
            addRow(deptUser);
        }
        return userID;
    }

    private Long getDepartmentUserID(Long userID, Long departmentID) throws Exception {
        return (Long) value("DepartmentUser", eq("DepartmentUser", "USERID", userID).and(eq("DepartmentUser", "DEPARTMENTID", departmentID)), "DEPARTMENTUSERID");
    }

    /** Whether the user is a technician (support rep) of the department. */
    public Boolean checkForTechnician(Long userID, Long departmentID) throws Exception {
        Criteria crit = eq("DepartmentUser", "USERID", userID).and(eq("DepartmentUser", "USERTYPE", "SupportRep"));
        if (departmentID != null) {
            crit = crit.and(eq("DepartmentUser", "DEPARTMENTID", departmentID));
        }
        return Boolean.valueOf(value("DepartmentUser", crit, "DEPARTMENTUSERID") != null);
    }

    /** The name of the site (location) the user belongs to. */
    public String getUserDeptName(Long userID) throws Exception {
        Object siteID = value("UserDepartment", eq("UserDepartment", "USERID", userID), "DEPTID");
        return siteID == null ? null : (String) value("DepartmentDefinition", eq("DepartmentDefinition", "DEPTID", siteID), "DEPTNAME");
    }

    /** The user's Twitter screen name. */
    public String getUserScreenName(Long userID) throws Exception {
        return (String) value("SDUser", eq("SDUser", "USERID", userID), "TWITTER_ID");
    }

    public String getUserPreference(HttpServletRequest request, String key) throws Exception {
        return getUserPreference(getLoggedInUserID(request), key);
    }

    public String getUserPreference(Long userID, String key) throws Exception {
        return (String) value("UserPreference", eq("UserPreference", "USERID", userID).and(eq("UserPreference", "PREFKEY", key)), "PREFVALUE");
    }

    public void setUserPreference(HttpServletRequest request, String key, String value) throws Exception {
        setUserPreference(getLoggedInUserID(request), key, value);
    }

    public void setUserPreference(Long userID, String key, String value) throws Exception {
        Criteria crit = eq("UserPreference", "USERID", userID).and(eq("UserPreference", "PREFKEY", key));
        if (db().getRows("UserPreference", crit).containsTable("UserPreference")) {
            db().updateColumnStatus("UserPreference", "PREFVALUE", value, crit);
        } else {
            Hashtable row = new Hashtable();
            row.put("USERID", userID);
            row.put("PREFKEY", key);
            row.put("PREFVALUE", value);
            db().insertRecord("UserPreference", row);
        }
    }

    /** The modules the user last searched in. */
    /** The module that the user last searched from the header (UserSearchModules, named in SearchModules); null for none. */
    public String getUserSearchModules(Long userID) throws Exception {
        Object moduleID = value("UserSearchModules", eq("UserSearchModules", "USERID", userID), "MODULEID");
        return moduleID == null ? null : (String) value("SearchModules", eq("SearchModules", "MODULEID", moduleID), "MODULENAME");
    }

    /** Forgets the tab order the user saved (UserTabOrder), so the default order shows again. */
    public void deleteExistingTabPreference(Long userID) throws Exception {
        persistence().delete(eq("UserTabOrder", "USERID", userID));
    }

    /** Every tab's name to its id, in the default order (TabDefinition). */
    public LinkedHashMap getTabId(HttpServletRequest request) throws Exception {
        LinkedHashMap tabs = new LinkedHashMap();
        for (Object h : db().getResultAsVectorOfHashtable("TabDefinition", null, "TABORDER", true, -1)) {
            tabs.put(((Hashtable) h).get("TABNAME"), ((Hashtable) h).get("TABID"));
        }
        return tabs;
    }

    /**
     * The business unit the session works in: the one chosen in the session, else the one the
     * user worked in last (User_Department), else the first the user belongs to, else the default.
     */
    public Long getDepartmentID(HttpServletRequest request) throws Exception {
        Long deptID = toLong(request.getSession().getAttribute(DEPT_ID));
        if (deptID == null) {
            setUserDepartmentInSession(request);
            deptID = toLong(request.getSession().getAttribute(DEPT_ID));
        }
        return deptID;
    }

    public void setUserDepartmentInSession(HttpServletRequest request) throws Exception {
        Long userID = getLoggedInUserID(request);
        Long deptID = userID == null ? null : (Long) value("User_Department", eq("User_Department", "USERID", userID), "DEPARTMENTID");
        if (deptID == null || !isActiveDepartment(deptID)) {
            Vector depts = userID == null ? new Vector() : activeDepartmentsOf(userID);
            deptID = depts.isEmpty() ? getDefaultDepartmentID() : (Long) depts.get(0);
        }
        putDepartment(request, deptID);
    }

    private void putDepartment(HttpServletRequest request, Long deptID) throws Exception {
        HttpSession session = request.getSession();
        session.setAttribute(DEPT_ID, deptID);
        session.setAttribute(DEPT_NAME, deptID == null ? null : getDepartmentName(deptID));
    }

    /** Switches the session (and the user's remembered choice) to another business unit. */
    public void setSelectedDepartmentInSession(HttpServletRequest request, String deptID) throws Exception {
        changeBusinessUnit(getLoggedInUserID(request), Long.valueOf(deptID));
        putDepartment(request, Long.valueOf(deptID));
    }

    /** Remembers the business unit the user works in (User_Department). */
    public void changeBusinessUnit(Long userID, Long deptID) throws Exception {
        Criteria crit = eq("User_Department", "USERID", userID);
        if (db().getRows("User_Department", crit).containsTable("User_Department")) {
            db().updateColumnStatus("User_Department", "DEPARTMENTID", deptID, crit);
        } else {
            Hashtable row = new Hashtable();
            row.put("USERID", userID);
            row.put("DEPARTMENTID", deptID);
            db().insertRecord("User_Department", row);
        }
    }

    /**
     * Checks that the record's business unit may be viewed in this session: when it is another
     * one the user belongs to, the session switches to it; otherwise the answer is no.
     */
    public boolean requestDepartmentSession(HttpServletRequest request, Long deptID) throws Exception {
        if (deptID == null || deptID.equals(getDepartmentID(request))) {
            return true;
        }
        Long userID = getLoggedInUserID(request);
        if (userID == null || getDepartmentUserID(userID, deptID) == null || !isActiveDepartment(deptID)) {
            return false;
        }
        setSelectedDepartmentInSession(request, deptID.toString());
        setRolesInSession(request);
        return true;
    }

    /** The business unit of the request that the page is about, checked against the session. */
    public Long getWODepartmentId(Long woID, HttpServletRequest request) throws Exception {
        Long deptID = woID == null ? null : getDepartmentForWO(woID);
        if (deptID == null) {
            return getDepartmentID(request);
        }
        requestDepartmentSession(request, deptID);
        return deptID;
    }

    public Long getDepartmentForWO(Long woID) throws Exception {
        return (Long) value("WorkOrder", eq("WorkOrder", "WORKORDERID", woID), "DEPARTMENTID");
    }

    /** The request id the page is about (woID or workOrderID parameter). */
    public Long getWOIDFromHttpRequest(HttpServletRequest request) {
        String id = request.getParameter("woID");
        if (id == null || id.trim().length() == 0) {
            id = request.getParameter("workOrderID");
        }
        try {
            return toLong(id);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The business unit of the current request's user, outside a page (no session at hand). */
    public Long getPresentDepartmentID() throws Exception {
        Long userID = getUserId();
        Long deptID = userID == null ? null : (Long) value("User_Department", eq("User_Department", "USERID", userID), "DEPARTMENTID");
        return deptID != null ? deptID : getDefaultDepartmentID();
    }

    public Long getDefaultDepartmentID() throws Exception {
        return (Long) value("DefaultDepartment", null, "DEPARTMENTID");
    }

    /** The default business unit's id as text, "0" when none is set. */
    public String showDefaultDepartment() throws Exception {
        Long deptID = getDefaultDepartmentID();
        return deptID == null ? "0" : deptID.toString();
    }

    /**
     * The business unit that holds the settings shared by all units (global fields, modes,
     * labels): the one GlobalConfig names, else the default one.
     */
    public Long getSCPConfigDeptID() throws Exception {
        Long deptID = toLong(getGlobalConfigValue("SCPConfigDepartment", "DEPARTMENTID"));
        return deptID != null ? deptID : getDefaultDepartmentID();
    }

    public Long getSCPConfigDeptID(HttpServletRequest request) throws Exception {
        Long deptID = toLong(request.getSession().getAttribute(SCP_DEPT));
        if (deptID == null) {
            setSCPConfigDeptInSession(request);
            deptID = toLong(request.getSession().getAttribute(SCP_DEPT));
        }
        return deptID;
    }

    public void setSCPConfigDeptInSession(HttpServletRequest request) throws Exception {
        request.getSession().setAttribute(SCP_DEPT, getSCPConfigDeptID());
    }

    public String getDepartmentName(Long deptID) throws Exception {
        return (String) value("Department", eq("Department", "DEPARTMENTID", deptID), "DEPARTMENTNAME");
    }

    private boolean isActiveDepartment(Long deptID) throws Exception {
        return value("Department", eq("Department", "DEPARTMENTID", deptID).and(eq("Department", "ISDELETED", Boolean.FALSE)), "DEPARTMENTID") != null;
    }

    private Criteria activeDepartments() {
        return eq("Department", "ISDELETED", Boolean.FALSE);
    }

    /** Business units that are not archived, id to name. */
    public Hashtable getAllActiveDepartments() throws Exception {
        return db().getKeyValueListAsHashtable("Department", activeDepartments(), "DEPARTMENTID", "DEPARTMENTNAME");
    }

    public Hashtable getOrgDepartments() throws Exception {
        return getAllActiveDepartments();
    }

    /** Every business unit's row. */
    public DataObject getDepartmentsCache() throws Exception {
        return db().getRows("Department", null);
    }

    /** The active business units the user belongs to, in id order. */
    private Vector activeDepartmentsOf(Long userID) throws Exception {
        Vector ids = db().getResultVector("DepartmentUser", eq("DepartmentUser", "USERID", userID), "DEPARTMENTID");
        Hashtable active = getAllActiveDepartments();
        Vector result = new Vector();
        for (Object id : ids) {
            if (active.containsKey(id) && !result.contains(id)) {
                result.add(id);
            }
        }
        java.util.Collections.sort(result);
        return result;
    }

    /** The user's active business units, id to name. */
    public Hashtable getAssociatedDepartmentForUser(Long userID) throws Exception {
        Hashtable result = new Hashtable();
        for (Object id : activeDepartmentsOf(userID)) {
            result.put(id, getDepartmentName((Long) id));
        }
        return result;
    }

    public Hashtable getActiveDepartmentFromUserID(Long userID) throws Exception {
        return getAssociatedDepartmentForUser(userID);
    }

    /** The business units where the user is a technician, id to name, in id order. */
    public LinkedHashMap getSrepActiveDepartmentFromUserID1(Long userID) throws Exception {
        LinkedHashMap result = new LinkedHashMap();
        Vector ids = db().getResultVector("DepartmentUser", eq("DepartmentUser", "USERID", userID).and(eq("DepartmentUser", "USERTYPE", "SupportRep")), "DEPARTMENTID");
        for (Object id : activeDepartmentsOf(userID)) {
            if (ids.contains(id)) {
                result.put(id, getDepartmentName((Long) id));
            }
        }
        return result;
    }

    public LinkedHashMap getSrepActiveDepartmentForUser(HttpServletRequest request) throws Exception {
        return getSrepActiveDepartmentFromUserID1(getLoggedInUserID(request));
    }

    /** The logged-in user's active business units' ids. */
    public Vector getAllDepartmentForUser(HttpServletRequest request) throws Exception {
        return activeDepartmentsOf(getLoggedInUserID(request));
    }

    /**
     * Keeps the business units chosen for the all-units views (comma-separated ids) in the
     * session; none chosen means all of the user's units.
     */
    public Vector setSelectedDeptsInSession(HttpServletRequest request, String deptIDs) throws Exception {
        Vector selected = new Vector();
        if (deptIDs != null && deptIDs.trim().length() > 0) {
            for (String id : deptIDs.split(",")) {
                if (id.trim().length() > 0) {
                    selected.add(Long.valueOf(id.trim()));
                }
            }
        } else {
            selected = getAllDepartmentForUser(request);
        }
        request.getSession().setAttribute("SelectedDeptVector", selected);
        return selected;
    }

    /** The business units a self-service portal shows. */
    public Long[] getDepartmentIDsForPortal(Long portalID) throws Exception {
        Vector ids = db().getResultVector("PortalDepartments", eq("PortalDepartments", "PORTALID", portalID), "DEPARTMENTID");
        return (Long[]) ids.toArray(new Long[ids.size()]);
    }

    /** Removes archived business units from every portal. */
    public void deletePortalDepartmentsAssocIDs(Long[] deptIDs) throws Exception {
        if (deptIDs != null && deptIDs.length > 0) {
            persistence().delete(new Criteria(Column.getColumn("PortalDepartments", "DEPARTMENTID"), deptIDs, QueryConstants.IN));
        }
    }

    /** The portal the page is shown in: the session's, else the portalID parameter, else the default business unit's portal. */
    public Long getPortalID(HttpServletRequest request) throws Exception {
        Long portalID = toLong(request.getSession().getAttribute(PORTAL_ID));
        if (portalID == null) {
            portalID = toLong(request.getParameter(PORTAL_ID));
        }
        if (portalID == null) {
            portalID = toLong(value("PortalDepartments", eq("PortalDepartments", "DEPARTMENTID", getDefaultDepartmentID()), "PORTALID"));
        }
        return portalID;
    }

    public void setPortalIdInSession(String portalID, HttpServletRequest request) {
        if (portalID != null && portalID.trim().length() > 0) {
            request.getSession().setAttribute(PORTAL_ID, Long.valueOf(portalID.trim()));
        }
    }

    /** Puts the portal's properties (name to value) and its NonLoggedinUser choice (productBusetting) on the request for the page. */
    public void getPortalDetails(HttpServletRequest request, Long portalID) throws Exception {
        Hashtable props = db().getKeyValueListAsHashtable("PortalProperties", eq("PortalProperties", "PORTALID", portalID), "PROPERTYNAME", "VALUE");
        request.setAttribute("portalDetails", props);
        request.setAttribute("productBusetting", props.get("NonLoggedinUser"));
        request.setAttribute(PORTAL_ID, portalID);
    }

    /** Whether the user-defined business units feature is on. */
    public boolean isBusinessUnitEnabled() throws Exception {
        return "true".equalsIgnoreCase(getGlobalConfigValue("DepartmentFeature", "ENABLED"));
    }

    public void setDepartmentFeatureDetails(String enabled, HttpServletRequest request) throws Exception {
        ResourcesUtil.getInstance().setGlobalConfigDetails("DepartmentFeature", "ENABLED", enabled);
        setUserDepartmentInSession(request);
    }

    /** Role names of the user in the business unit, global roles included, with the roles they imply. */
    public Vector getUserRolesAndSubRoles(Long userID, Long deptID) throws Exception {
        Vector roleIDs = new Vector();
        Long deptUserID = deptID == null ? null : getDepartmentUserID(userID, deptID);
        if (deptUserID != null) {
            roleIDs.addAll(db().getResultVector("User_DepartmentRoles", eq("User_DepartmentRoles", "DEPARTMENTUSERID", deptUserID), "ROLEID"));
        }
        roleIDs.addAll(globalRoleIDs(userID));
        if (!roleIDs.isEmpty()) {
            roleIDs.addAll(db().getResultVector("AaaImpliedRole", new Criteria(Column.getColumn("AaaImpliedRole", "ROLE_ID"), roleIDs.toArray(), QueryConstants.IN), "IMPLIEDROLE_ID"));
        }
        return roleNames(roleIDs);
    }

    public Vector getUserRolesAndSubRoles(Long userID, Long[] deptIDs) throws Exception {
        Vector roles = new Vector();
        for (Long deptID : deptIDs) {
            for (Object role : getUserRolesAndSubRoles(userID, deptID)) {
                if (!roles.contains(role)) {
                    roles.add(role);
                }
            }
        }
        return roles;
    }

    private Vector globalRoleIDs(Long userID) throws Exception {
        Vector accounts = accountIDs(userID);
        Vector roleIDs = accounts.isEmpty() ? new Vector()
                : db().getResultVector("AaaAuthorizedRole", new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), accounts.toArray(), QueryConstants.IN), "ROLE_ID");
        // the technician screen records a global administrator in GlobalAdmin
        if (db().getResultObject("GlobalAdmin", eq("GlobalAdmin", "SUPPORTREPID", userID), "SUPPORTREPID") != null) {
            roleIDs.add(db().getResultObject("AaaRole", eq("AaaRole", "NAME", "GlobalAdmin"), "ROLE_ID"));
        }
        return roleIDs;
    }

    private Vector accountIDs(Long userID) throws Exception {
        Vector logins = db().getResultVector("AaaLogin", eq("AaaLogin", "USER_ID", userID), "LOGIN_ID");
        return logins.isEmpty() ? new Vector()
                : db().getResultVector("AaaAccount", new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), logins.toArray(), QueryConstants.IN), "ACCOUNT_ID");
    }

    private Vector roleNames(Vector roleIDs) throws Exception {
        Vector names = new Vector();
        if (!roleIDs.isEmpty()) {
            for (Object name : db().getResultVector("AaaRole", new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), roleIDs.toArray(), QueryConstants.IN), "NAME")) {
                if (!names.contains(name)) {
                    names.add(name);
                }
            }
        }
        return names;
    }

    /** The user's roles in the business unit, role id to name (global roles excluded). */
    public Hashtable getAssociatedRolesForUser(Long userID, Long deptID) throws Exception {
        Long deptUserID = getDepartmentUserID(userID, deptID);
        Vector ids = deptUserID == null ? new Vector() : db().getResultVector("User_DepartmentRoles", eq("User_DepartmentRoles", "DEPARTMENTUSERID", deptUserID), "ROLEID");
        return ids.isEmpty() ? new Hashtable()
                : db().getKeyValueListAsHashtable("AaaRole", new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), ids.toArray(), QueryConstants.IN), "ROLE_ID", "NAME");
    }

    /** The user's roles in each active business unit: unit id to (role id to name). */
    public Hashtable getAssociatedAllRolesForUser(Long userID) throws Exception {
        Hashtable result = new Hashtable();
        for (Object deptID : activeDepartmentsOf(userID)) {
            result.put(deptID, getAssociatedRolesForUser(userID, (Long) deptID));
        }
        return result;
    }

    public HashMap getAssociatedAllRolesForAllBU(Long userID) throws Exception {
        return new HashMap(getAssociatedAllRolesForUser(userID));
    }

    /** Roles that may be given in the business unit, and the global roles: role id to name. */
    public Hashtable getBUNGlobalRoles(Long deptID) throws Exception {
        Vector ids = db().getResultVector("Role_Department", eq("Role_Department", "DEPARTMENTID", deptID), "ROLEID");
        ids.addAll(db().getResultVector("Role_Department", eq("Role_Department", "DEPARTMENTID", null), "ROLEID"));
        return ids.isEmpty() ? new Hashtable()
                : db().getKeyValueListAsHashtable("AaaRole", new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), ids.toArray(), QueryConstants.IN), "ROLE_ID", "NAME");
    }

    /** Puts the logged-in user's role names in the session unit (departmentRoleName) and in every unit (ALLBUROLES). */
    public void setRolesInSession(HttpServletRequest request) throws Exception {
        Long userID = getLoggedInUserID(request);
        HttpSession session = request.getSession();
        Hashtable all = new Hashtable();
        for (Object deptID : activeDepartmentsOf(userID)) {
            all.put(deptID, getUserRolesAndSubRoles(userID, (Long) deptID));
        }
        session.setAttribute(ALL_BU_ROLES, all);
        Long deptID = getDepartmentID(request);
        session.setAttribute(DEPT_ROLES, deptID != null && all.containsKey(deptID) ? all.get(deptID) : getUserRolesAndSubRoles(userID, deptID));
    }

    /** Business unit id to the logged-in user's role names there. */
    public Hashtable getALLBURolesFromSession(HttpServletRequest request) throws Exception {
        Hashtable all = (Hashtable) request.getSession().getAttribute(ALL_BU_ROLES);
        if (all == null) {
            setRolesInSession(request);
            all = (Hashtable) request.getSession().getAttribute(ALL_BU_ROLES);
        }
        return all;
    }

    public boolean isRolePresentInAllBURoles(HttpServletRequest request, Long deptID, String role) throws Exception {
        Vector roles = (Vector) getALLBURolesFromSession(request).get(deptID);
        return roles != null && (roles.contains(role) || roles.contains("SDAdmin"));
    }

    /** The user's role names in the unit, kept in the session's table of all units. */
    public Vector getUserRoleVectorFromSession(HttpServletRequest request, Long deptID, Long userID) throws Exception {
        Hashtable all = getALLBURolesFromSession(request);
        Vector roles = (Vector) all.get(deptID);
        if (roles == null) {
            roles = getUserRolesAndSubRoles(userID, deptID);
            setUserRoleVecInSession(request, all, deptID, roles);
        }
        return roles;
    }

    public void setUserRoleVecInSession(HttpServletRequest request, Hashtable all, Long deptID, Vector roles) {
        all.put(deptID, roles);
        request.getSession().setAttribute(ALL_BU_ROLES, all);
    }

    /**
     * Whether the logged-in user holds the role (or is an administrator) in the business unit of
     * the request; with a list of roles, any of them (role included) will do.
     */
    public boolean isRolePresentForWoId(HttpServletRequest request, Long woID, String role, String... otherRoles) throws Exception {
        Long deptID = woID == null ? null : getDepartmentForWO(woID);
        Vector roles = getUserRoleVectorFromSession(request, deptID != null ? deptID : getDepartmentID(request), getLoggedInUserID(request));
        if (roles.contains(role) || (!"SDAdmin".equals(role) && roles.contains("SDAdmin"))) {
            return true;
        }
        for (String other : otherRoles) {
            if (roles.contains(other)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the logged-in user's roles in the session unit include the role. */
    public Boolean isUserContainsRole(String role) throws Exception {
        Long userID = getUserId();
        return Boolean.valueOf(userID != null && getUserRolesAndSubRoles(userID, getPresentDepartmentID()).contains(role));
    }

    /** Whether the user holds the global administrator role. */
    public Boolean chechForGlobalAdmin(Long userID) throws Exception {
        return Boolean.valueOf(roleNames(globalRoleIDs(userID)).contains("GlobalAdmin"));
    }

    public Boolean chechForGlobalAdmin(HttpServletRequest request) throws Exception {
        return chechForGlobalAdmin(getLoggedInUserID(request));
    }

    /** Ids of the users that hold the global administrator role. */
    public Vector getGlobalAdminCache() throws Exception {
        Vector admins = new Vector();
        Long roleID = (Long) value("AaaRole", eq("AaaRole", "NAME", "GlobalAdmin"), "ROLE_ID");
        if (roleID == null) {
            return admins;
        }
        for (Object account : db().getResultVector("AaaAuthorizedRole", eq("AaaAuthorizedRole", "ROLE_ID", roleID), "ACCOUNT_ID")) {
            Object login = value("AaaAccount", eq("AaaAccount", "ACCOUNT_ID", account), "LOGIN_ID");
            Object user = login == null ? null : value("AaaLogin", eq("AaaLogin", "LOGIN_ID", login), "USER_ID");
            if (user != null && !admins.contains(user)) {
                admins.add(user);
            }
        }
        for (Object user : db().getResultVector("GlobalAdmin", null, "SUPPORTREPID")) {
            if (!admins.contains(Long.valueOf(user.toString()))) {
                admins.add(Long.valueOf(user.toString()));
            }
        }
        return admins;
    }

    /** Gives every global administrator the administrator role in a new business unit. */
    public void assignGlobalAdmin(Long deptID) throws Exception {
        Long roleID = (Long) value("AaaRole", eq("AaaRole", "NAME", "SDAdmin"), "ROLE_ID");
        for (Object userID : getGlobalAdminCache()) {
            Long deptUserID = getDepartmentUserID((Long) userID, deptID);
            if (deptUserID == null) {
                Row row = new Row("DepartmentUser");
                row.set("USERID", userID);
                row.set("DEPARTMENTID", deptID);
                row.set("USERTYPE", "SupportRep");
                deptUserID = (Long) addRow(row).getFirstValue("DepartmentUser", "DEPARTMENTUSERID");
            }
            if (roleID != null) {
                Row role = new Row("User_DepartmentRoles");
                role.set("DEPARTMENTUSERID", deptUserID);
                role.set("ROLEID", roleID);
                addRow(role);
            }
        }
    }

    /** Takes the role off every user of the business units that hold it. */
    public void deleteDefaultRole(String roleName) throws Exception {
        Long roleID = (Long) value("AaaRole", eq("AaaRole", "NAME", roleName), "ROLE_ID");
        if (roleID != null) {
            persistence().delete(eq("User_DepartmentRoles", "ROLEID", roleID));
        }
    }

    /** Gives a requester department user the guest role; the rows to add are answered. */
    public DataObject associateGuestRoles(Object deptUserID) throws Exception {
        DataObject dobj = persistence().constructDataObject();
        Long roleID = (Long) value("AaaRole", eq("AaaRole", "NAME", "SDGuest"), "ROLE_ID");
        if (roleID != null) {
            Row role = new Row("User_DepartmentRoles");
            role.set("DEPARTMENTUSERID", deptUserID);
            role.set("ROLEID", roleID);
            dobj.addRow(role);
        }
        return dobj;
    }

    public String getGlobalConfigValue(String category, String parameter) throws Exception {
        return (String) value("GlobalConfig", eq("GlobalConfig", "CATEGORY", category).and(eq("GlobalConfig", "PARAMETER", parameter)), "PARAMVALUE");
    }

    private String config(String category, String parameter, String byDefault) {
        try {
            String value = getGlobalConfigValue(category, parameter);
            return value != null ? value : byDefault;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Setting " + category + "/" + parameter + " not read", e);
            return byDefault;
        }
    }

    /** Every setting's row. */
    public DataObject getGlobalConfigCache() throws Exception {
        return db().getRows("GlobalConfig", null);
    }

    /** The mail settings are kept with the other settings. */
    public String getMailSettings(String category, String parameter) throws Exception {
        return getGlobalConfigValue(category, parameter);
    }

    /** The business unit's value of one of its own settings (a column of DefaultConfigValue). */
    public Object getDefaultConfigValue(Long deptID, String parameter) throws Exception {
        return value("DefaultConfigValue", eq("DefaultConfigValue", "DEPARTMENTID", deptID), parameter);
    }

    /** Gives a new business unit the settings of the unit that holds the shared ones. */
    public void setDefaultConfigValue(Long deptID) throws Exception {
        copyRows("DefaultConfigValue", getSCPConfigDeptID(), deptID);
    }

    public String getRequestTitleDelimiter() {
        return config("RequestReply", "Title_Delimiter", "##");
    }

    public String getClosedReqReOpenOption() {
        return config("RequestFeatures", "ClosedReqReOpenSetting", "ReOpen");
    }

    public Boolean getOnHoldToOpenSetting() {
        return Boolean.valueOf(config("RequestFeatures", "OnHoldToOpenSetting", "false"));
    }

    public String getReOpenAgingConf() {
        return config("ReOpenConfiguration", "ReOpenDays", "0");
    }

    public String getTicketCreateDetails() {
        return config("MailTicketCreation", "UnknownRequester", null);
    }

    /** The currency that costs are shown in (DefaultConfigValue). */
    public String getDefaultCurrency() throws Exception {
        Object currency = value("DefaultConfigValue", null, "CURRENCY");
        return currency == null ? "$" : currency.toString();
    }

    public String getProductDisplayMode() {
        return config("ProductList_Display", "For_Request", "List");
    }

    public Boolean getAutoAccountAssign() {
        return Boolean.valueOf(config("NewFeatureConfiguration", "ContactAutoAssign", "false"));
    }

    public Boolean getAutoAccountAddition() {
        return Boolean.valueOf(config("NewFeatureConfiguration", "AccountAutoAddition", "false"));
    }

    public String showTask() {
        return config("RequesterFeatures", "RequesterTask", "true");
    }

    public String getCostView() {
        return config("RequesterFeatures", "RequesterCostDetails", "false");
    }

    public String getReqSearchOption() {
        return config("RequesterFeatures", "RequesterSearch", null);
    }

    public String getReqDetailOption() {
        return config("RequesterFeatures", "RequesterDetail", null);
    }

    public String getFileAttachmentSize() {
        return config("FileAttachment", "AttachmentSize", "10");
    }

    public String getOutgoingFileAttachmentSize() {
        return config("FileAttachment", "OutgoingAttachmentSize", "10");
    }

    public String getOutLookDetails() {
        return config("OutLookConfiguration", "AutoLogin", "false");
    }

    public String getConvFeatureDetails() {
        return config("NewFeatureConfiguration", "ConversationFeature", "false");
    }

    public String getReqSettingDetails() {
        return config("AddNewRequestSettings", "ContactSearch", "false");
    }

    public String getForumDetails() {
        return config("ForumConfiguration", "Email", null);
    }

    public String getReportAnIssueToAddress() {
        return getForumDetails();
    }

    public String getCustomWidgetConf() {
        return config("ContactSettings", "CustomWidget", "false");
    }

    public String getSystemLanguage() {
        return config("System", "LANGUAGE", null);
    }

    public String getSolutionSuggest(String userType) {
        return config("SuggestSolutions", userType, "false");
    }

    public String showLogo(String category, String parameter) {
        return config(category, parameter, "true");
    }

    public boolean showFreeAnswers() {
        return Boolean.valueOf(config("Other_Solutions", "FREEANSWERS_LINK", "false")).booleanValue();
    }

    /** Whether users may approve their own solutions. */
    public String showsolSelfApprove() {
        return config("Solutions", "SelfApprove", "false");
    }

    public boolean isCaptcha() {
        return Boolean.valueOf(config("Security", "Captcha", "false")).booleanValue();
    }

    public boolean isITILEnabled() {
        return Boolean.valueOf(config("System", "ITIL", "false")).booleanValue();
    }

    public boolean isHtmlEnabledForNotification() {
        return Boolean.valueOf(config("Notification", "HTML", "true")).booleanValue();
    }

    /** How solutions are shown to users of a kind: "alltopics", "notopics" or a template id. */
    public String getSolutionViewDetails(String userKind) {
        return config("SolutionsView", userKind, "alltopics");
    }

    public void setSolutionDetails(String userKind, String view) throws Exception {
        ResourcesUtil.getInstance().setGlobalConfigDetails("SolutionsView", userKind, view);
    }

    /** The solution view of users who are not logged in, for the portal of the request or the given one. */
    public String getSolutionViewForNLUser(HttpServletRequest request) throws Exception {
        return getSolutionViewForNLUser(getPortalID(request));
    }

    public String getSolutionViewForNLUser(Long portalID) throws Exception {
        Object view = portalID == null ? null
                : value("PortalProperties", eq("PortalProperties", "PORTALID", portalID).and(eq("PortalProperties", "PROPERTYNAME", "SolutionsView")), "VALUE");
        return view != null ? view.toString() : getSolutionViewDetails("NonLoggedinUser");
    }

    public String getSolTabViewForConatct() {
        return config("ContactTabs", "Solutions", "true");
    }

    public String getRepTabViewForConatct() {
        return config("ContactTabs", "Reports", "true");
    }

    public void saveContactRoles(String showSolutions, String showReports) throws Exception {
        ResourcesUtil.getInstance().setGlobalConfigDetails("ContactTabs", "Solutions", showSolutions);
        ResourcesUtil.getInstance().setGlobalConfigDetails("ContactTabs", "Reports", showReports);
    }

    /** The server-wide date or time format (DATE_FORMAT, TIME_FORMAT). */
    public static String getDefaultTimeAndDateFormat(String parameter) {
        return INSTANCE.config("DateAndTimeFormat", parameter, "DATE_FORMAT".equals(parameter) ? DATE_FORMAT : "HH:mm:ss");
    }

    /** The domains whose mail addresses are never made into accounts, id to domain. */
    public Hashtable getExcludeDomainList() throws Exception {
        return db().getKeyValueListAsHashtable("ExcludedDomainNameList", null, "DOMAINID", "DOMAINNAME");
    }

    /** The mail addresses whose mails are not fetched. */
    public DataObject getExcludeDOCache() throws Exception {
        return db().getRows("Exclude_EmailID", null);
    }

    /**
     * Reads the licence limits. No licence is ever registered here, so every limit is "0" and no
     * add-on module is licensed; no key is made and nothing is unlocked.
     */
    public synchronized void initLicenseProps() {
        Properties props = new Properties();
        for (String limit : new String[] {"NoOfUsers", "NoOfAccounts", "NoOfBusinessUnits", "NoOfCTIUsers"}) {
            props.setProperty(limit, "0");
        }
        licenseProps = props;
    }

    public synchronized Properties getLicenseProperties() {
        if (licenseProps == null) {
            initLicenseProps();
        }
        return (Properties) licenseProps.clone();
    }

    /** Whether the add-on module (Contracts, Product, Survey, API, ...) is licensed. */
    public boolean isModuleEnabled(String module) {
        return "true".equalsIgnoreCase(getLicenseProperties().getProperty(module));
    }

    /** The customer id of the licence, which an unregistered installation does not have. */
    public String getMETrackerID() {
        return getLicenseProperties().getProperty("CustomerID", "");
    }

    /** The full product name, maker's prefix first (the backup task cuts the prefix off). */
    public String getProductName() {
        return config("System", "ProductName", "AdventNet CalvoDex Support Center");
    }

    public String getScheme() {
        return config("SDDnsName", "SCHEME", "http");
    }

    /** host:port the users reach the application at. */
    public String getSDWebUrl() {
        return config("SDDnsName", "WEB_URL", "localhost:8080");
    }

    public String getSDWebUrl1(HttpServletRequest request) {
        return config("SDDnsName1", "WEB_URL1", request.getServerName() + ":" + request.getServerPort());
    }

    public String getExternalLink1(HttpServletRequest request) {
        return getSDWebUrl1(request);
    }

    public String getServerUrl() {
        return getScheme() + "://" + getSDWebUrl();
    }

    /** The server's home folder (server.dir), which ".." in stored attachment paths stands for by default. */
    public String getServerHomeDir() {
        return new File(System.getProperty("server.dir", System.getProperty("jboss.home.dir", "."))).getPath();
    }

    /** The folder that ".." in stored attachment paths stands for: the configured one, else the server's home. */
    public String getAttachmentPath() {
        return config("FileAttachment", "Attachment_Path", getServerHomeDir());
    }

    /** Whether the path names a file inside the folder. */
    public boolean isInFolder(String path, File folder) throws IOException {
        return new File(path).getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
    }

    /** The database adapter named in datasource-configuration.xml, as the dashboards read it. */
    public String getActiveDBServer() throws Exception {
        return DashBoardUtil.getInstance().getActiveDBServer();
    }

    public DataObject getIncomingMailServerDetails() throws Exception {
        return db().getRows("IncomingMailServer", null);
    }

    public DataObject getMailPortDetails() throws Exception {
        return db().getRows("MailPortDetails", null);
    }

    public DataObject getOutGoingMailServerCache() throws Exception {
        return db().getRows("OutgoingMailServer", null);
    }

    public DataObject getOutGoingMailAliasesCache() throws Exception {
        return db().getRows("OutgoingMailAliases", null);
    }

    public boolean isOutgoingMailConfigured() throws Exception {
        return value("OutgoingMailServer", null, "HOSTNAME") != null;
    }

    /** The business unit's sender name and reply address (SENDER_NAME, REPLY_ADDRESS); null when it has none. */
    public Vector getDeptSenderDetails(Long deptID) throws Exception {
        Vector details = db().getResultAsVectorOfHashtable("Department_ReplyAddress", eq("Department_ReplyAddress", "DEPARTMENTID", deptID));
        return details.isEmpty() ? null : details;
    }

    public boolean isDepartmentReplyAddrConfigured(Long deptID) throws Exception {
        Object address = value("Department_ReplyAddress", eq("Department_ReplyAddress", "DEPARTMENTID", deptID), "REPLY_ADDRESS");
        return address != null && address.toString().trim().length() > 0;
    }

    public boolean isDepartmentReplyAddrConfigured(HttpServletRequest request) throws Exception {
        return isDepartmentReplyAddrConfigured(getDepartmentID(request));
    }

    /** The mail command settings (SUBJECT, DELIMITTER, ISEMAILCOMMANDENABLE), kept in GlobalConfig. */
    public HashMap getEmailCommandDetails() throws Exception {
        return new HashMap(db().getKeyValueListAsHashtable("GlobalConfig", eq("GlobalConfig", "CATEGORY", "EmailCommand"), "PARAMETER", "PARAMVALUE"));
    }

    /**
     * Whether a fetched mail (its request rows and the sender's AaaContactInfo row) passes the
     * spam filters: false when it meets the conditions of one of the stored filter queries
     * (GlobalConfig Helpdesk_Filter names the query of each).
     */
    public boolean checkMailFilter(DataObject mailDO) throws Exception {
        for (Object queryID : db().getResultVector("GlobalConfig", eq("GlobalConfig", "CATEGORY", "Helpdesk_Filter"), "PARAMVALUE")) {
            Criteria crit = queryID == null ? null : com.adventnet.ds.query.util.QueryUtil.getSelectQuery(Long.valueOf(queryID.toString())).getCriteria();
            if (crit != null && mailDO.getRow("WorkOrder", crit) != null) {
                return false;
            }
        }
        return true;
    }

    public synchronized void setMailFetchedTime() {
        lastMailFetchedTime = new Date();
    }

    public synchronized Date getLastMailFetchedTime() {
        return lastMailFetchedTime;
    }

    public synchronized void setMailCount(int count) {
        mailCount = count;
    }

    /** How many mails one fetch cycle takes from the mailbox at most. */
    public Integer getMailCountForMailFetching() {
        return Integer.valueOf(config("MailFetching", "FetchCount", "50"));
    }

    /** How many mails a fetch may bring before the administrator is told. */
    public int getMailCountForNotification() {
        return Integer.parseInt(config("MailFetching", "NotifyCount", "100"));
    }

    public synchronized Long getLastMialNotifTime() {
        return lastMailNotifTime;
    }

    public synchronized void setLastMailNotifTime() {
        lastMailNotifTime = Long.valueOf(System.currentTimeMillis());
    }

    /** The number callers of the telephony link dial in on. */
    public String getDidNumber() {
        return config("Telephony", "DID", "");
    }

    /** The id of the authentication service the logins belong to. */
    public Long getAaaServiceID() throws Exception {
        return (Long) value("AaaService", eq("AaaService", "NAME", "System"), "SERVICE_ID");
    }

    /** Copies the rows of the table that belong to one business unit to another (new keys). */
    /** A new row of the table with the row's values except its key. */
    private static Row copyOf(Row from, String table) {
        Row to = new Row(table);
        List pk = from.getPKColumns();
        for (Object col : from.getColumns()) {
            if (!pk.contains(col)) {
                to.set((String) col, from.get((String) col));
            }
        }
        return to;
    }

    private void copyRows(String table, Long fromDeptID, Long toDeptID) throws Exception {
        DataObject copy = persistence().constructDataObject();
        for (Row from : rows(db().getRows(table, eq(table, "DEPARTMENTID", fromDeptID)), table)) {
            Row to = copyOf(from, table);
            to.set("DEPARTMENTID", toDeptID);
            copy.addRow(to);
        }
        if (!copy.isEmpty()) {
            persistence().add(copy);
        }
    }

    public void setCopyConfigSurvey(Long from, Long to) throws Exception {
        copyRows("SurveyConfigValue", from, to);
    }

    public void setCopyConfigCategory(Long from, Long to) throws Exception {
        copyRows("CategoryDefinition", from, to);
    }

    public void setCopyConfigStatus(Long from, Long to) throws Exception {
        copyRows("StatusDefinition", from, to);
    }

    public void setCopyConfigLevel(Long from, Long to) throws Exception {
        copyRows("LevelDefinition", from, to);
    }

    public void setCopyConfigMode(Long from, Long to) throws Exception {
        copyRows("ModeDefinition", from, to);
    }

    public void setCopyConfigPriority(Long from, Long to) throws Exception {
        copyRows("PriorityDefinition", from, to);
    }

    public void setCopyConfigRateType(Long from, Long to) throws Exception {
        copyRows("RateTypeDefinition", from, to);
    }

    public void setCopyConfigTimeEntryType(Long from, Long to) throws Exception {
        copyRows("TimeEntryTypeDefinition", from, to);
    }

    public void setCopyConfigProductType(Long from, Long to) throws Exception {
        copyRows("ComponentType", from, to);
    }

    public void setCopyConfigOperHours(Long from, Long to) throws Exception {
        copyRows("DaysOfOperation", from, to);
        copyRows("HoursOfOperation", from, to);
    }

    public void setCopyConfigHoliday(Long from, Long to) throws Exception {
        copyRows("HolidayDefinition", from, to);
    }

    public void setCopyConfigSupportPlan(Long from, Long to) throws Exception {
        copyRows("SupportPlanDefinition", from, to);
    }

    public void setCopyConfigNotificationContent(Long from, Long to) throws Exception {
        copyRows("NotificationContent", from, to);
    }

    /** Gives a new business unit the list views of the unit that holds the shared settings. */
    public void departmentDefaultListViews(Long deptID) throws Exception {
        copyRows("CustomFilter_Details", getSCPConfigDeptID(), deptID);
    }

    public void setDefaultSLA(Long deptID) throws Exception {
        copyRows("SLADefinition", getSCPConfigDeptID(), deptID);
    }

    public void setDefaultFieldPermissions(Long deptID) throws Exception {
        copyRows("Form_Customizer", getSCPConfigDeptID(), deptID);
    }

    /**
     * Adds a request template to the business unit from the map's name, comments, time, createdby
     * and show-to flags, with the fields (RequestTemplate_Customizer rows) of fromDeptID's default template.
     */
    public Long setCopryConfigDefaultReqTemplate(HashMap template, Long fromDeptID, Long toDeptID) throws Exception {
        Row row = new Row("RequestTemplate_List");
        row.set("TEMPLATENAME", template.get("name"));
        row.set("COMMENTS", template.get("comments"));
        row.set("CREATEDTIME", template.get("time"));
        row.set("CREATEDBY", template.get("createdby"));
        row.set("SHOWTOREQUESTER", template.get("requester"));
        row.set("SHOWTOSUPPORTREP", template.get("technician"));
        row.set("SHOWTOACCMANAGER", template.get("accmanager"));
        row.set("ISDEFAULT", template.get("isdefault"));
        row.set("ISDELETED", Boolean.FALSE);
        row.set("DEPARTMENTID", toDeptID);
        Long templateID = (Long) addRow(row).getFirstValue("RequestTemplate_List", "TEMPLATEID");
        Object defaultID = getRequestTemplateDO(fromDeptID).getFirstValue("RequestTemplate_List", "TEMPLATEID");
        DataObject fields = persistence().constructDataObject();
        DataObject defaults = defaultID == null ? fields : db().getRows("RequestTemplate_Customizer", eq("RequestTemplate_Customizer", "TEMPLATEID", defaultID));
        for (Row from : rows(defaults, "RequestTemplate_Customizer")) {
            Row to = copyOf(from, "RequestTemplate_Customizer");
            to.set("TEMPLATEID", templateID.toString());
            fields.addRow(to);
        }
        if (!fields.isEmpty()) {
            persistence().add(fields);
        }
        return templateID;
    }

    /** The business unit's default request template's row. */
    public DataObject getRequestTemplateDO(Long deptID) throws Exception {
        return db().getRows("RequestTemplate_List", eq("RequestTemplate_List", "DEPARTMENTID", deptID).and(eq("RequestTemplate_List", "ISDEFAULT", Boolean.TRUE)));
    }

    /** The key column of each table of user-defined field values. */
    private static String udfKey(String table) {
        String[][] keys = {{"WorkOrder_Fields", "WORKORDERID"}, {"SWorkOrder_Fields", "WORKORDERID"}, {"Requester_Fields", "DEPARTMENTUSERID"},
            {"Technician_Fields", "DEPARTMENTUSERID"}, {"Solution_Fields", "SOLUTIONID"}, {"Customer_Fields", "DEPARTMENT_ACCOUNTID"},
            {"Product_Fields", "PRODUCTID"}, {"TimeEntry_Fields", "TIMEENTRYID"}, {"GlobalAccount_Fields", "ACCOUNTID"},
            {"GlobalSupportRep_Fields", "USERID"}, {"GlobalContact_Fields", "USERID"}, {"Sales_Fields", "SALESID"}};
        for (String[] key : keys) {
            if (key[0].equals(table)) {
                return key[1];
            }
        }
        return null;
    }

    /** The real table behind the short names some callers use. */
    private static String udfTable(String table) {
        return "cust_fields".equals(table) ? "Customer_Fields" : "gacc_fields".equals(table) ? "GlobalAccount_Fields" : table;
    }

    /**
     * The business unit's user-defined fields of the table, as parallel lists: 0 the data type
     * (Text, Numeric, Date/Time, from the column), 1 the alias, 2 the module, 3 the column, 4 the
     * default value, 5 the field type (Text Field, Pick List, ...), 6 the field ids, 7 column to
     * pick list values (a "-" first), 8 each field's position as a number string. The lists are
     * there (empty) when the unit has no such fields.
     */
    public Vector getUserDefinedFields(String table, Long deptID) throws Exception {
        table = udfTable(table);
        Vector hashes = db().getResultAsVectorOfHashtable("ColumnAliases",
                eq("ColumnAliases", "TABLENAME", table).and(eq("ColumnAliases", "DEPARTMENTID", deptID)), "COLUMNALIASID", true, -1);
        Vector[] lists = new Vector[9];
        for (int i = 0; i < lists.length; i++) {
            lists[i] = new Vector();
        }
        Map pickLists = new HashMap();
        int position = 0;
        for (Object o : hashes) {
            Hashtable field = (Hashtable) o;
            String column = (String) field.get("COLUMNNAME");
            lists[0].add(column.contains("LONG") ? "Numeric" : column.contains("DATE") ? "Date/Time" : "Text");
            lists[1].add(field.get("ALIASNAME"));
            lists[2].add(field.get("MODULE"));
            lists[3].add(column);
            lists[4].add(field.get("DEFAULT_VALUE"));
            lists[5].add(field.get("FIELD_TYPE"));
            lists[6].add(field.get("COLUMNALIASID"));
            lists[8].add(String.valueOf(++position));
            if ("Pick List".equals(field.get("FIELD_TYPE"))) {
                Vector values = new Vector();
                values.add("-");
                values.addAll(db().getResultVector("UDF_PickListValues", eq("UDF_PickListValues", "TABLENAME", table)
                        .and(eq("UDF_PickListValues", "COLUMNNAME", column)).and(eq("UDF_PickListValues", "DEPARTMENTID", deptID)), "VALUE"));
                pickLists.put(column, values);
            }
        }
        Vector result = new Vector();
        for (int i = 0; i < lists.length; i++) {
            result.add(i == 7 ? pickLists : lists[i]);
        }
        return result;
    }

    /** The same lists for the business-rule pages. */
    public Vector getUserDefinedFields4BR(String table, Long deptID) throws Exception {
        return getUserDefinedFields(table, deptID);
    }

    public Vector getUserDefinedFieldsforAccounts(String table, Long deptID) throws Exception {
        return getUserDefinedFields("JobSheetAccountFields".equals(table) ? "Customer_Fields" : table, deptID);
    }

    public Vector getUserDefinedFieldsforContacts(String table, Long deptID) throws Exception {
        return getUserDefinedFields("JobSheetContactFields".equals(table) ? "Requester_Fields" : table, deptID);
    }

    /** The alias definitions of the business unit's user-defined fields. */
    public DataObject getColumnAliasDO(Long deptID) throws Exception {
        return db().getRows("ColumnAliases", eq("ColumnAliases", "DEPARTMENTID", deptID));
    }

    /** The fields' lists as getUserDefinedFields gives them, with the record's values as list 9. */
    public Vector getUDFWithValues(String table, Object recordID, Long deptID) throws Exception {
        Vector fields = getUserDefinedFields(table, deptID);
        Row values = udfRow(table, toLong(recordID));
        Vector stored = new Vector();
        for (Object column : (Vector) fields.get(3)) {
            stored.add(values == null ? null : values.get((String) column));
        }
        fields.add(stored);
        return fields;
    }

    private Row udfRow(String table, Long recordID) throws Exception {
        table = udfTable(table);
        DataObject dobj = db().getRows(table, eq(table, udfKey(table), recordID));
        return dobj.containsTable(table) ? dobj.getFirstRow(table) : null;
    }

    /** Alias to stored value of the record's fields, in alias order. */
    public TreeMap getUDFColumValues(String table, Vector fields, Long recordID) throws Exception {
        return getUDFColumValues(table, fields, recordID, null);
    }

    public TreeMap getUDFColumValues(String table, Vector fields, Long recordID, DataObject dobj) throws Exception {
        TreeMap result = new TreeMap();
        if (fields == null || fields.isEmpty()) {
            return result;
        }
        table = udfTable(table);
        Row values = dobj != null && dobj.containsTable(table) ? dobj.getFirstRow(table) : udfRow(table, recordID);
        Vector aliases = (Vector) fields.get(1);
        Vector columns = (Vector) fields.get(3);
        for (int i = 0; i < columns.size(); i++) {
            Object value = values == null ? null : values.get((String) columns.get(i));
            result.put(aliases.get(i), value == null ? "" : value.toString());
        }
        return result;
    }

    /** Fills the form's udfName1..n with the record's values of the fields, in field order. */
    public void setUDFColumValues(String table, Vector fields, Long recordID, ActionForm form) throws Exception {
        if (fields == null || fields.isEmpty()) {
            return;
        }
        Row values = udfRow(table, recordID);
        Vector columns = (Vector) fields.get(3);
        for (int i = 0; i < columns.size() && i < 20; i++) {
            Object value = values == null ? null : values.get((String) columns.get(i));
            PropertyUtils.setProperty(form, "udfName" + (i + 1), value == null ? null : value.toString());
        }
    }

    public void setUDFColumProduct(String table, Vector fields, Number productID, ActionForm form) throws Exception {
        setUDFColumValues(table, fields, Long.valueOf(productID.longValue()), form);
    }

    /** The posted udfName1..n of the form, by column name (the form's udfMap when it holds one). */
    private HashMap formValues(ActionForm form, Vector fields) throws Exception {
        HashMap given = (HashMap) PropertyUtils.getProperty(form, "udfMap");
        if (given != null) {
            return given;
        }
        HashMap values = new HashMap();
        Vector columns = (Vector) fields.get(3);
        for (int i = 0; i < columns.size() && i < 20; i++) {
            values.put(columns.get(i), PropertyUtils.getProperty(form, "udfName" + (i + 1)));
        }
        return values;
    }

    /** Puts the form's field values on the record's row of the table in the DataObject (a new row when insert). */
    public DataObject insertUDFProps(ActionForm form, DataObject dobj, Object recordID, Vector fields, String table, boolean insert) throws Exception {
        return insertUDFFields(dobj, table, recordID, fields, formValues(form, fields), insert);
    }

    /** As above; in a bulk edit, fields left empty are not changed. */
    public DataObject insertUDFProps(ActionForm form, DataObject dobj, Object recordID, Vector fields, String table, boolean insert, boolean bulkEdit) throws Exception {
        return insertUDFFields(dobj, table, recordID, fields, formValues(form, fields), insert, bulkEdit);
    }

    public DataObject insertUDFProps(DataObject dobj, HashMap values, Object recordID, Vector fields, String table, boolean insert) throws Exception {
        return insertUDFFields(dobj, table, recordID, fields, values, insert);
    }

    public DataObject insertUDFFields(DataObject dobj, String table, Object recordID, Vector fields, HashMap values, boolean insert) throws Exception {
        return insertUDFFields(dobj, table, recordID, fields, values, insert, false);
    }

    /**
     * Sets the given values (by column name, or by lower-case alias) on the record's row of the
     * table: numbers for Numeric fields, times for Date/Time fields ("dd MMM yyyy, HH:mm:ss"),
     * nothing for an unchosen pick list ("0"). In a bulk edit, fields left empty are not changed.
     */
    public DataObject insertUDFFields(DataObject dobj, String table, Object recordID, Vector fields, HashMap values, boolean insert, boolean bulkEdit) throws Exception {
        if (fields == null || fields.isEmpty() || ((Vector) fields.get(3)).isEmpty() || values == null) {
            return dobj;
        }
        table = udfTable(table);
        String key = udfKey(table);
        Row row = insert || !dobj.containsTable(table) ? null : dobj.getRow(table, eq(table, key, recordID));
        boolean isNew = row == null;
        if (isNew) {
            row = new Row(table);
            row.set(key, recordID);
        }
        Vector types = (Vector) fields.get(0);
        Vector aliases = (Vector) fields.get(1);
        Vector columns = (Vector) fields.get(3);
        Vector fieldTypes = (Vector) fields.get(5);
        for (int i = 0; i < columns.size(); i++) {
            String column = (String) columns.get(i);
            Object given = values.containsKey(column) ? values.get(column) : values.get(String.valueOf(aliases.get(i)).toLowerCase());
            String text = given == null ? null : given.toString().trim();
            if (text == null || (bulkEdit && text.length() == 0)) {
                continue;
            }
            Object value = text;
            if ("Numeric".equals(types.get(i))) {
                value = text.length() == 0 ? null : Long.valueOf(text);
            } else if ("Date/Time".equals(types.get(i))) {
                value = text.length() == 0 ? null : Long.valueOf(dateInLong(text, TIME_FORMAT));
            } else if ("Pick List".equals(fieldTypes.get(i)) && "0".equals(text)) {
                value = null;
            }
            row.set(column, value);
        }
        if (isNew) {
            dobj.addRow(row);
        } else {
            dobj.updateRow(row);
        }
        return dobj;
    }

    /** The posted values of the form's department fields (or, with global, its global fields), by column. */
    public HashMap getUDFValuesFromForm(HashMap values, ActionForm form, boolean global) throws Exception {
        HashMap result = values != null ? values : new HashMap();
        String property = global ? "globalUdfMap" : "udfMap";
        if (PropertyUtils.isReadable(form, property) && PropertyUtils.getProperty(form, property) != null) {
            result.putAll((Map) PropertyUtils.getProperty(form, property));
        }
        return result;
    }

    public HashMap getUDFFieldsInHashMap(ActionForm form) throws Exception {
        return getUDFValuesFromForm(null, form, false);
    }

    public HashMap getGlobalUDFFieldsInHashMap(ActionForm form) throws Exception {
        return getUDFValuesFromForm(null, form, true);
    }

    /** Adds the record's field values to the JSON under their alias (or column) name. */
    public JSONObject getUDFVaulesInJson(Row row, JSONObject json, String table, Long recordID, Long deptID, String nameKind) throws Exception {
        Vector fields = getUserDefinedFields(table, deptID);
        Row values = row != null ? row : udfRow(table, recordID);
        Vector names = (Vector) fields.get("aliasName".equals(nameKind) ? 1 : 3);
        Vector columns = (Vector) fields.get(3);
        for (int i = 0; i < columns.size(); i++) {
            Object value = values == null ? null : values.get((String) columns.get(i));
            json.put(String.valueOf(names.get(i)), value == null ? "" : value);
        }
        return json;
    }

    /**
     * Puts the items on the request under the name as a list: a map's entries as id/name pairs
     * (CommonListForm: key as id, value as name) sorted by name; else label/value beans of a list's
     * items, or of the numbers 0..n-1 for a count (two digits, for hour and minute lists).
     */
    public static void getAsArrayList(Object items, HttpServletRequest request, String name) {
        ArrayList list = new ArrayList();
        if (items instanceof Map) {
            for (Object o : ((Map) items).entrySet()) {
                Map.Entry e = (Map.Entry) o;
                com.adventnet.servicedesk.helpdesk.CommonListForm pair = new com.adventnet.servicedesk.helpdesk.CommonListForm();
                pair.setId(String.valueOf(e.getKey()));
                pair.setName(String.valueOf(e.getValue()));
                list.add(pair);
            }
            list.sort(java.util.Comparator.comparing(pair -> ((com.adventnet.servicedesk.helpdesk.CommonListForm) pair).getName(), String.CASE_INSENSITIVE_ORDER));
        } else if (items instanceof List) {
            for (Object item : (List) items) {
                list.add(new org.apache.struts.util.LabelValueBean(String.valueOf(item), String.valueOf(item)));
            }
        } else if (items instanceof Number) {
            for (int i = 0; i < ((Number) items).intValue(); i++) {
                String n = i < 10 ? "0" + i : String.valueOf(i);
                list.add(new org.apache.struts.util.LabelValueBean(n, n));
            }
        }
        request.setAttribute(name, list);
    }

    /** As getAsArrayList, keeping the sorted map's key order. */
    public static void getAsArrayListTM(TreeMap items, HttpServletRequest request, String name) {
        getAsArrayListFromHashMap(items, request, name);
    }

    /** As getAsArrayList, keeping the map's own order. */
    public static void getAsArrayListFromHashMap(Map items, HttpServletRequest request, String name) {
        ArrayList list = new ArrayList();
        if (items != null) {
            for (Object o : items.entrySet()) {
                Map.Entry e = (Map.Entry) o;
                list.add(new org.apache.struts.util.LabelValueBean(String.valueOf(e.getValue()), String.valueOf(e.getKey())));
            }
        }
        request.setAttribute(name, list);
    }

    /** The text parsed with the pattern, in milliseconds; 0 when there is no text. */
    public static long dateInLong(String date, String pattern) throws ParseException {
        if (date == null || date.trim().length() == 0) {
            return 0L;
        }
        return new SimpleDateFormat(pattern).parse(date.trim()).getTime();
    }

    private static Object profile(Long userID, String column) {
        try {
            Row profile = userID == null ? null : ResourcesUtil.getInstance().getSDUserProfileRow(userID);
            return profile == null ? null : profile.get(column);
        } catch (Exception e) {
            logger.log(Level.FINE, "Profile of user " + userID + " not read", e);
            return null;
        }
    }

    /** The code of the user's time zone (SDUserProfile, TimeZoneDefinition), else the server's. */
    public static String getUserTimeZone(Long userID) {
        Object zoneID = profile(userID, "TIMEZONEID");
        try {
            Object code = zoneID == null ? null : value("TimeZoneDefinition", eq("TimeZoneDefinition", "TIMEZONEID", zoneID), "TIMEZONECODE");
            if (code != null) {
                return code.toString();
            }
        } catch (Exception e) {
            logger.log(Level.FINE, "Time zone " + zoneID + " not read", e);
        }
        return TimeZone.getDefault().getID();
    }

    /** The user's date-and-time pattern: his date and time formats (SDUserProfile), else the server's. */
    public static String getTimeFormatForUser(Long userID) {
        Object date = profile(userID, "DATE_FORMAT");
        Object time = profile(userID, "TIME_FORMAT");
        return (date != null ? date : getDefaultTimeAndDateFormat("DATE_FORMAT")) + ", " + (time != null ? time : getDefaultTimeAndDateFormat("TIME_FORMAT"));
    }

    /** The time in the user's format and time zone; the default text when the time is not set (null or not positive). */
    public static String getTimeAsString(Long userID, Long time, String byDefault) {
        return getTimeAsString(time, getTimeFormatForUser(userID), getUserTimeZone(userID), byDefault);
    }

    public static String getTimeAsString(Long userID, Long time, String pattern, String byDefault) {
        return getTimeAsString(time, pattern, getUserTimeZone(userID), byDefault);
    }

    public static String getTimeAsString(Long time, String pattern, String timeZone, String byDefault) {
        if (time == null || time.longValue() <= 0) {
            return byDefault;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern != null ? pattern : TIME_FORMAT);
        if (timeZone != null) {
            format.setTimeZone(TimeZone.getTimeZone(timeZone));
        }
        return format.format(new Date(time.longValue()));
    }

    /** The date alone (server date format) in the user's time zone. */
    public static String getDateAsString(Long userID, Long time, String byDefault) {
        return getTimeAsString(time, getDefaultTimeAndDateFormat("DATE_FORMAT"), getUserTimeZone(userID), byDefault);
    }

    /** The time zones a user may choose, id to display name (TimeZoneDefinition). */
    public Hashtable getAllTimeZones() throws Exception {
        return db().getKeyValueListAsHashtable("TimeZoneDefinition", null, "TIMEZONEID", "DISPLAYNAME");
    }

    /** The amount rounded half up to two decimals. */
    public static Double getDouble2Dec(Double amount) {
        return amount == null ? null : Double.valueOf(BigDecimal.valueOf(amount.doubleValue()).setScale(2, RoundingMode.HALF_UP).doubleValue());
    }

    /** The amount with exactly two decimals, as text. */
    public static String getDouble2DecStr(Double amount) {
        return amount == null ? null : BigDecimal.valueOf(amount.doubleValue()).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** Quotes, backslashes and line ends escaped so the text may stand in a JSON string. */
    public String checkJSONStr(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n");
    }

    /** The text of an HTML fragment: tags dropped, line breaks and common entities turned into text. */
    public String getText(String html) {
        if (html == null) {
            return null;
        }
        String text = html.replaceAll("(?i)<br\\s*/?>|</p>|</div>", "\n").replaceAll("(?s)<[^>]*>", "");
        return text.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }

    public String getHTMLStrippedValue(String html) {
        return html == null ? "" : getText(html);
    }

    /** The value of one name=value pair of a parameter string joined by "&". */
    public String getFromParam(String params, String name) {
        if (params != null) {
            for (String pair : params.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name)) {
                    return pair.substring(eq + 1);
                }
            }
        }
        return null;
    }

    /** name to (field to value) of the JSON that the page posts in the "data" parameter; throws when there is none. */
    public HashMap<String, HashMap<String, String>> getJsonMap(HttpServletRequest request) throws Exception {
        HashMap<String, HashMap<String, String>> map = new HashMap<String, HashMap<String, String>>();
        String data = request.getParameter("data");
        if (data == null) {
            throw new IllegalArgumentException("The request carries no data parameter");
        }
        JSONObject json = new JSONObject(data);
        for (Iterator names = json.keys(); names.hasNext();) {
            String name = (String) names.next();
            JSONObject inner = json.optJSONObject(name);
            HashMap<String, String> values = new HashMap<String, String>();
            if (inner != null) {
                for (Iterator keys = inner.keys(); keys.hasNext();) {
                    String key = (String) keys.next();
                    values.put(key, inner.optString(key));
                }
            } else {
                values.put(name, json.optString(name));
            }
            map.put(name, values);
        }
        return map;
    }

    /** The description a new request starts with: the default template's, else empty. */
    public String getDefaultDescription(HttpServletRequest request) throws Exception {
        Object desc = value("RequestTemplate_List", eq("RequestTemplate_List", "DEPARTMENTID", getDepartmentID(request)).and(eq("RequestTemplate_List", "ISDEFAULT", Boolean.TRUE)), "DESCRIPTION");
        return desc == null ? "" : desc.toString();
    }

    /** The business unit's status with this internal (or shown) name. */
    public Integer getStatusID(String name, Long deptID) throws Exception {
        Criteria dept = eq("StatusDefinition", "DEPARTMENTID", deptID);
        Object id = value("StatusDefinition", dept.and(new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"), name, QueryConstants.EQUAL, false)), "STATUSID");
        if (id == null) {
            id = value("StatusDefinition", dept.and(new Criteria(Column.getColumn("StatusDefinition", "STATUSNAME"), name, QueryConstants.EQUAL, false)), "STATUSID");
        }
        return id == null ? null : Integer.valueOf(((Number) id).intValue());
    }

    private Object status(Integer statusID, String column) throws Exception {
        return value("StatusDefinition", eq("StatusDefinition", "STATUSID", statusID), column);
    }

    /** Whether requests in this status stop the due-by clock (on hold). */
    public boolean getStatusStopClock(Integer statusID) throws Exception {
        return Boolean.TRUE.equals(status(statusID, "STATUSSTOPCLOCK"));
    }

    /** Whether requests in this status are still open (not resolved or closed). */
    public boolean getIsPending(Integer statusID) throws Exception {
        return Boolean.TRUE.equals(status(statusID, "ISPENDING"));
    }

    /** Whether the status is of the kind (its internal name, e.g. "closed"). */
    public boolean isStatusType(Integer statusID, String kind) throws Exception {
        Object name = status(statusID, "INTERNALNAME");
        return name != null && name.toString().equalsIgnoreCase(kind);
    }

    public DataObject getStatusDefinitionDO() throws Exception {
        return db().getRows("StatusDefinition", eq("StatusDefinition", "ISDELETED", Boolean.FALSE));
    }

    public static String getApprStatusName(Integer statusID, String byDefault) throws Exception {
        Object name = value("ApprovalStatusDefinition", eq("ApprovalStatusDefinition", "STATUSID", statusID), "STATUSNAME");
        return name == null ? byDefault : name.toString();
    }

    public Long getSolutionStatusId(String name) throws Exception {
        return (Long) value("Sol_StatusDefinition", new Criteria(Column.getColumn("Sol_StatusDefinition", "STATUSNAME"), name, QueryConstants.EQUAL, false), "STATUSID");
    }

    public Integer getModeId(Long deptID, String modeName) throws Exception {
        Object id = value("ModeDefinition", eq("ModeDefinition", "DEPARTMENTID", deptID)
                .and(new Criteria(Column.getColumn("ModeDefinition", "MODENAME"), modeName, QueryConstants.EQUAL, false)), "MODEID");
        return id == null ? null : Integer.valueOf(((Number) id).intValue());
    }

    /** The business unit's kinds of time entry, id to name. */
    public Hashtable getTimeEntryTypes(Long deptID) throws Exception {
        return db().getKeyValueListAsHashtable("TimeEntryTypeDefinition", eq("TimeEntryTypeDefinition", "DEPARTMENTID", deptID), "TYPEID", "TYPENAME");
    }

    public Hashtable industryDefinition() throws Exception {
        return db().getKeyValueListAsHashtable("Industry_Definition", null, "INDUSTRY_ID", "INDUSTRY_NAME");
    }

    public Hashtable getAllWorkstation() throws Exception {
        return db().getKeyValueListAsHashtable("Workstation", null, "WORKSTATIONID", "WORKSTATIONNAME");
    }

    public DataObject getSupportPlanTypeDefinition_DO() throws Exception {
        return db().getRows("SupportPlanTypeDefinition", eq("SupportPlanTypeDefinition", "ISDELETED", Boolean.FALSE));
    }

    /** The business unit's topic groups, id to name, in id order. */
    public LinkedHashMap topicGroupDefinition(Long deptID) throws Exception {
        LinkedHashMap groups = new LinkedHashMap();
        for (Object h : db().getResultAsVectorOfHashtable("TopicGroupDefinition", eq("TopicGroupDefinition", "DEPARTMENTID", deptID), "TOPICGROUPID", true, -1)) {
            groups.put(((Hashtable) h).get("TOPICGROUPID"), ((Hashtable) h).get("TOPICGROUPNAME"));
        }
        return groups;
    }

    /** The escalation levels (SLAEscalation) of the business unit's SLAs, with the SLAs. */
    public DataObject getSLAEscalationDO(Long deptID) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SLADefinition"));
        sq.addSelectColumn(Column.getColumn("SLADefinition", "*"));
        sq.addSelectColumn(Column.getColumn("SLAEscalation", "*"));
        sq.addJoin(new Join("SLADefinition", "SLAEscalation", new String[] {"SLAID"}, new String[] {"SLAID"}, Join.INNER_JOIN));
        sq.setCriteria(eq("SLADefinition", "DEPARTMENTID", deptID));
        return persistence().get(sq);
    }

    /** The users a notification escalates to. */
    public Vector getNotifyUsers(Long escalateToID) throws Exception {
        return db().getResultVector("EscalateToN", eq("EscalateToN", "ESCALATETOID", escalateToID), "USERID");
    }

    /** The installation's own organization: the first AaaOrganization row, made before any account, with its address and contact rows. */
    public DataObject getOrganizationDO() throws Exception {
        Vector first = db().getResultAsVectorOfHashtable("AaaOrganization", null, "ORG_ID", true, 1);
        if (first.isEmpty()) {
            return persistence().constructDataObject();
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaOrganization"));
        query.addJoin(new Join("AaaOrganization", "AaaOrgPostalAddr", new String[] {"ORG_ID"}, new String[] {"ORG_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("AaaOrgPostalAddr", "AaaPostalAddress", new String[] {"POSTALADDR_ID"}, new String[] {"POSTALADDR_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("AaaOrganization", "AaaOrgContactInfo", new String[] {"ORG_ID"}, new String[] {"ORG_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("AaaOrgContactInfo", "AaaContactInfo", new String[] {"CONTACTINFO_ID"}, new String[] {"CONTACTINFO_ID"}, Join.LEFT_JOIN));
        for (String table : new String[] {"AaaOrganization", "AaaOrgPostalAddr", "AaaPostalAddress", "AaaOrgContactInfo", "AaaContactInfo"}) {
            query.addSelectColumn(Column.getColumn(table, "*"));
        }
        query.setCriteria(eq("AaaOrganization", "ORG_ID", ((Hashtable) first.get(0)).get("ORG_ID")));
        return persistence().get(query);
    }

    private Hashtable usersOfType(Long deptID, String userType) throws Exception {
        Criteria crit = eq("DepartmentUser", "USERTYPE", userType);
        if (deptID != null) {
            crit = crit.and(eq("DepartmentUser", "DEPARTMENTID", deptID));
        }
        Vector ids = db().getResultVector("DepartmentUser", crit, "USERID");
        return ids.isEmpty() ? new Hashtable()
                : db().getKeyValueListAsHashtable("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), ids.toArray(), QueryConstants.IN), "USER_ID", "FIRST_NAME");
    }

    /** The business unit's technicians, user id to name. */
    public Hashtable getAllTechnician(Long deptID) throws Exception {
        return usersOfType(deptID, "SupportRep");
    }

    /** Every technician of every business unit. */
    public Hashtable getAllTechnician() throws Exception {
        return usersOfType(null, "SupportRep");
    }

    /** The business unit's users of a kind (Contact, AccountManager, SupportRep), id to name. */
    public Hashtable getAllUser(Long deptID, String userType) throws Exception {
        return usersOfType(deptID, userType);
    }

    /** The business unit's technicians in id order (the choosing user among them when he is one). */
    public TreeMap getAllTechnicianAsTree(Long userID, Long deptID) throws Exception {
        return new TreeMap(getAllTechnician(deptID));
    }

    /** The group's technicians, user id to name. */
    public Hashtable getQueueTechnicians(String queueID) throws Exception {
        Vector ids = db().getResultVector("Queue_Technician", eq("Queue_Technician", "QUEUEID", Long.valueOf(queueID)), "TECHNICIANID");
        return ids.isEmpty() ? new Hashtable()
                : db().getKeyValueListAsHashtable("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), ids.toArray(), QueryConstants.IN), "USER_ID", "FIRST_NAME");
    }

    public TreeMap getQueueTechniciansAsTree(String queueID, Long userID) throws Exception {
        return new TreeMap(getQueueTechnicians(queueID));
    }

    /** Technicians that hold the role, user id to the column asked for (Email or Name). */
    public Hashtable getTechsWithRole(String role, String what) throws Exception {
        Hashtable result = new Hashtable();
        Long roleID = (Long) value("AaaRole", eq("AaaRole", "NAME", role), "ROLE_ID");
        if (roleID == null) {
            return result;
        }
        for (Object deptUserID : db().getResultVector("User_DepartmentRoles", eq("User_DepartmentRoles", "ROLEID", roleID), "DEPARTMENTUSERID")) {
            Long userID = (Long) value("DepartmentUser", eq("DepartmentUser", "DEPARTMENTUSERID", deptUserID), "USERID");
            String info = "Email".equalsIgnoreCase(what) ? getUserEMailID(userID) : getUserName(userID);
            if (userID != null && info != null) {
                result.put(userID, info);
            }
        }
        return result;
    }

    /** Puts the business unit's technicians on the request as the list the page offers. */
    public void setTechniciansInTheList(Long deptID, HttpServletRequest request) throws Exception {
        getAsArrayList(getAllTechnician(deptID), request, "technicianList");
    }

    public Long getOrganizationID(String name) throws Exception {
        return (Long) value("AaaOrganization", new Criteria(Column.getColumn("AaaOrganization", "NAME"), name, QueryConstants.EQUAL, false), "ORG_ID");
    }

    public String getOrganizationName(Long orgID) throws Exception {
        return (String) value("AaaOrganization", eq("AaaOrganization", "ORG_ID", orgID), "NAME");
    }

    /** Whether the account (or sub-account) is in use: not deleted. */
    public boolean checkAccountActive(Long accountID) throws Exception {
        return accountID != null && value("Customer", eq("Customer", "CUSTOMER_ID", accountID).and(eq("Customer", "ISDELETED", Boolean.FALSE)), "CUSTOMER_ID") != null;
    }

    /**
     * The contact's account and sub-account: accountID and subAccountID (the account the contact
     * belongs to, when it is a sub-account, is its parent).
     */
    public HashMap getAccNSubAccForContact(Long contactID) throws Exception {
        HashMap result = new HashMap();
        Long custID = (Long) value("Customer_Requester", eq("Customer_Requester", "REQUESTER_ID", contactID), "CUSTOMER_ID");
        if (custID != null) {
            Long parent = (Long) value("SubAccount", eq("SubAccount", "SUBACCOUNTID", custID), "PARENTACCOUNTID");
            result.put("accountID", parent != null ? parent : custID);
            if (parent != null) {
                result.put("subAccountID", custID);
            }
        }
        return result;
    }

    /** The account and its sub-accounts. */
    public Long[] getLongAccSubAccountArray(Long accountID) throws Exception {
        Vector ids = new Vector();
        ids.add(accountID);
        ids.addAll(db().getResultVector("SubAccount", eq("SubAccount", "PARENTACCOUNTID", accountID), "SUBACCOUNTID"));
        return (Long[]) ids.toArray(new Long[ids.size()]);
    }

    /** The account of a mail domain in the business unit, made when there is none yet. */
    public Long addAccountForDomain(String domain, Long deptID) throws Exception {
        Long accountID = (Long) value("Account_DomainName", new Criteria(Column.getColumn("Account_DomainName", "DOMAINNAME"), domain, QueryConstants.EQUAL, false), "ACCOUNTID");
        if (accountID == null) {
            accountID = getOrganizationID(domain);
        }
        if (accountID == null) {
            Row org = new Row("AaaOrganization");
            org.set("NAME", domain);
            org.set("CREATEDTIME", Long.valueOf(System.currentTimeMillis()));
            accountID = (Long) addRow(org).getFirstValue("AaaOrganization", "ORG_ID");
            Row customer = new Row("Customer");
            customer.set("CUSTOMER_ID", accountID);
            customer.set("ISDELETED", Boolean.FALSE);
            addRow(customer);
            Row domainRow = new Row("Account_DomainName");
            domainRow.set("ACCOUNTID", accountID);
            domainRow.set("DOMAINNAME", domain);
            addRow(domainRow);
        }
        if (value("Department_Account", eq("Department_Account", "ACCOUNTID", accountID).and(eq("Department_Account", "DEPARTMENTID", deptID)), "DEPARTMENT_ACCOUNTID") == null) {
            Row deptAccount = new Row("Department_Account");
            deptAccount.set("ACCOUNTID", accountID);
            deptAccount.set("DEPARTMENTID", deptID);
            addRow(deptAccount);
        }
        return accountID;
    }

    /** A request of the business unit raised for the account, if any (the account is then in use). */
    public Long checkRequestPresent(Long accountID, Long deptID, HttpServletRequest request) throws Exception {
        Vector woIDs = db().getResultVector("WorkOrder_Account", eq("WorkOrder_Account", "ACCOUNTID", accountID), "WORKORDERID");
        return woIDs.isEmpty() ? null
                : (Long) value("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woIDs.toArray(), QueryConstants.IN).and(eq("WorkOrder", "DEPARTMENTID", deptID)), "WORKORDERID");
    }

    /** The accounts a report is shared with in the business unit, id to name. */
    public Hashtable getAccountsForReport(Long reportID, Long deptID) throws Exception {
        Hashtable result = new Hashtable();
        for (Object deptAccountID : db().getResultVector("Account_Report", eq("Account_Report", "REPORTID", reportID), "DEPARTMENT_ACCOUNTID")) {
            Object accountID = value("Department_Account", eq("Department_Account", "DEPARTMENT_ACCOUNTID", deptAccountID).and(eq("Department_Account", "DEPARTMENTID", deptID)), "ACCOUNTID");
            if (accountID != null) {
                result.put(accountID, getOrganizationName((Long) accountID));
            }
        }
        return result;
    }

    /**
     * The contacts of the business unit whose name starts with the text (and that meet the extra
     * condition on AaaUser), as the picker's HTML list; "<ul><li></li></ul>" when none.
     */
    public String getMatchingContact(String text, HttpServletRequest request, String from) throws Exception {
        return getMatchingContact(text, request, from, null);
    }

    public String getMatchingContact(String text, HttpServletRequest request, String from, Criteria extra) throws Exception {
        Vector ids = db().getResultVector("DepartmentUser", eq("DepartmentUser", "DEPARTMENTID", getDepartmentID(request)).and(eq("DepartmentUser", "USERTYPE", "Contact")), "USERID");
        StringBuilder list = new StringBuilder();
        if (!ids.isEmpty()) {
            Criteria crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), ids.toArray(), QueryConstants.IN)
                    .and(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), (text == null ? "" : text) + "*", QueryConstants.LIKE, false));
            for (Row row : rows(db().getRows("AaaUser", extra == null ? crit : crit.and(extra)), "AaaUser")) {
                Long id = (Long) row.get("USER_ID");
                list.append("<li id=\"").append(id).append("\">").append(escapeHtml(String.valueOf(row.get("FIRST_NAME"))))
                        .append(" <span>").append(escapeHtml(String.valueOf(getUserEMailID(id)))).append("</span></li>");
            }
        }
        return "<ul>" + (list.length() == 0 ? "<li></li>" : list.toString()) + "</ul>";
    }

    private static String escapeHtml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public String getFollowersList(Long woID, String check, Long userID) throws Exception {
        return getFollowersList(woID, check, userID, null, "WorkOrder_CCList");
    }

    /**
     * The request's followers' mail addresses, comma-separated (only those the user added when
     * check is "checkCreated"); the followers also go on the request as FOLLOWERS_LIST_ARRAY.
     */
    public String getFollowersList(Long woID, String check, Long userID, HttpServletRequest request, String table) throws Exception {
        Criteria crit = eq(table, "WORKORDERID", woID);
        if ("checkCreated".equals(check) && userID != null) {
            crit = crit.and(eq(table, "CREATEDBYID", userID));
        }
        StringBuilder list = new StringBuilder();
        JSONArray followers = new JSONArray();
        for (Row row : rows(db().getRows(table, crit), table)) {
            Long followerID = toLong(row.get("FOLLOWER_ID"));
            String email = (String) row.get("CC_EMAIL");
            if (email == null && followerID != null) {
                email = getUserEMailID(followerID);
            }
            if (email == null) {
                continue;
            }
            list.append(list.length() > 0 ? "," : "").append(email);
            JSONObject follower = new JSONObject();
            follower.put("id", followerID == null ? "" : followerID.toString());
            follower.put("email", email);
            follower.put("name", followerID == null ? email : String.valueOf(getUserName(followerID)));
            followers.put(follower);
        }
        if (request != null) {
            request.setAttribute("FOLLOWERS_LIST_ARRAY", followers);
        }
        return list.toString();
    }

    /** One more unreplied mail on the request. */
    public Long getUnRepliedCountForWorkOrder(Long count) {
        return Long.valueOf(count == null ? 1L : count.longValue() + 1);
    }

    /** Recent items not yet written to the database, per user: maps of RECENTITEMS_* texts. */
    private final Map<Long, Vector> pendingRecentItems = new HashMap<Long, Vector>();

    private static final int RECENT_ITEMS = 10;

    private String recentTitle(String module, Long id, DataObject dobj) throws Exception {
        String[] source = "Request".equals(module) ? new String[] {"WorkOrder", "WORKORDERID", "TITLE"}
                : "Solution".equals(module) ? new String[] {"Solution", "SOLUTIONID", "TITLE"}
                : "ServiceContract".equals(module) ? new String[] {"ServiceCTR", "CONTRACTID", "CONTRACTNAME"}
                : new String[] {"AaaOrganization", "ORG_ID", "NAME"};
        Object title = dobj != null && dobj.containsTable(source[0]) ? dobj.getFirstValue(source[0], source[2]) : value(source[0], eq(source[0], source[1], id), source[2]);
        return title == null ? String.valueOf(id) : title.toString();
    }

    public void updateRecentItemsList(Long id, String module, HttpServletRequest request, Long deptID) throws Exception {
        updateRecentItemsList(id, module, request, deptID, null);
    }

    /** Puts the record the user just viewed first in his recent items (the newest ten are kept). */
    public void updateRecentItemsList(Long id, String module, HttpServletRequest request, Long deptID, DataObject dobj) throws Exception {
        Long userID = getLoggedInUserID(request);
        HashMap item = new HashMap();
        item.put("RECENTITEMS_DEPARTMENTID", String.valueOf(deptID));
        item.put("RECENTITEMS_MODULE", module);
        item.put("RECENTITEMS_DETAILID", String.valueOf(id));
        item.put("RECENTITEMS_TITLE", recentTitle(module, id, dobj));
        item.put("RECENTITEMS_DATE", String.valueOf(System.currentTimeMillis()));
        synchronized (pendingRecentItems) {
            Vector items = getAllDeptRecentItemsFromClass(userID, request);
            removeItem(items, module, String.valueOf(id));
            items.add(0, item);
            while (items.size() > RECENT_ITEMS) {
                items.remove(items.size() - 1);
            }
            pendingRecentItems.put(userID, items);
        }
    }

    private static void removeItem(Vector items, String module, String id) {
        for (Iterator it = items.iterator(); it.hasNext();) {
            Map item = (Map) it.next();
            if (module.equals(item.get("RECENTITEMS_MODULE")) && id.equals(item.get("RECENTITEMS_DETAILID"))) {
                it.remove();
            }
        }
    }

    /** The user's recent items of every business unit, newest first. */
    public Vector getAllDeptRecentItemsFromClass(Long userID, HttpServletRequest request) throws Exception {
        synchronized (pendingRecentItems) {
            Vector items = pendingRecentItems.get(userID);
            if (items != null) {
                return new Vector(items);
            }
        }
        Vector items = new Vector();
        for (Object o : db().getResultAsVectorOfHashtable("RecentItems", eq("RecentItems", "USERID", userID), "ACCESSEDTIME", false, RECENT_ITEMS)) {
            Hashtable row = (Hashtable) o;
            HashMap item = new HashMap();
            item.put("RECENTITEMS_DEPARTMENTID", String.valueOf(row.get("DEPARTMENTID")));
            item.put("RECENTITEMS_MODULE", row.get("MODULE"));
            item.put("RECENTITEMS_DETAILID", String.valueOf(row.get("ITEMID")));
            item.put("RECENTITEMS_TITLE", row.get("TITLE"));
            item.put("RECENTITEMS_DATE", String.valueOf(row.get("ACCESSEDTIME")));
            items.add(item);
        }
        return items;
    }

    public void deleteFromRecentItems(String module, Object id, Long userID) throws Exception {
        synchronized (pendingRecentItems) {
            for (Vector items : pendingRecentItems.values()) {
                removeItem(items, module, String.valueOf(id));
            }
        }
        persistence().delete(eq("RecentItems", "MODULE", module).and(eq("RecentItems", "ITEMID", toLong(id))));
    }

    /** Drops a moved or deleted request from every user's recent items. */
    public void removeWOIDFromCache(Long woID) throws Exception {
        deleteFromRecentItems("Request", woID, null);
    }

    /** Writes the recent items kept in memory to the database (the FlushRecentItems task). */
    public void pushRecentItemsToDB() throws Exception {
        Map<Long, Vector> pending;
        synchronized (pendingRecentItems) {
            pending = new HashMap<Long, Vector>(pendingRecentItems);
            pendingRecentItems.clear();
        }
        for (Map.Entry<Long, Vector> e : pending.entrySet()) {
            persistence().delete(eq("RecentItems", "USERID", e.getKey()));
            DataObject dobj = persistence().constructDataObject();
            for (Object o : e.getValue()) {
                Map item = (Map) o;
                Row row = new Row("RecentItems");
                row.set("USERID", e.getKey());
                row.set("DEPARTMENTID", toLong(item.get("RECENTITEMS_DEPARTMENTID")));
                row.set("MODULE", item.get("RECENTITEMS_MODULE"));
                row.set("ITEMID", toLong(item.get("RECENTITEMS_DETAILID")));
                row.set("TITLE", item.get("RECENTITEMS_TITLE"));
                row.set("ACCESSEDTIME", toLong(item.get("RECENTITEMS_DATE")));
                dobj.addRow(row);
            }
            if (!dobj.isEmpty()) {
                persistence().add(dobj);
            }
        }
    }

    /** Notes a record for the indexer (IndexDetails): its table, module, action (Add, Update, Delete), id and unit. */
    public void enterIndexDetails(String table, String module, String action, Long primaryID, Long deptID) throws Exception {
        if ("Delete".equals(action)) {
            // a record deleted before it was indexed is no longer there to index
            deleteIndexDetails(module, table, primaryID, "Add", deptID);
        }
        addRow(indexRow("IndexDetails", module, table, action, primaryID, deptID));
    }

    /** The same for the queue of active or archived records (IndexDetailsQueue, type Active or Archive). */
    public void enterIndexDetailsQueue(String type, String table, String module, String action, Long primaryID, Long deptID) throws Exception {
        Row row = indexRow("IndexDetailsQueue", module, table, action, primaryID, deptID);
        row.set("TYPE", type);
        addRow(row);
    }

    private static Row indexRow(String indexTable, String module, String table, String action, Long primaryID, Long deptID) {
        Row row = new Row(indexTable);
        row.set("MODULENAME", module);
        row.set("TABLENAME", table);
        row.set("ACTION", action);
        row.set("PRIMARYID", primaryID);
        row.set("DEPARTMENTID", deptID);
        row.set("ISDELETED", Boolean.FALSE);
        return row;
    }

    private static Criteria indexCrit(String indexTable, String module, String table, Long primaryID, String action, Long deptID) {
        return eq(indexTable, "MODULENAME", module).and(eq(indexTable, "TABLENAME", table)).and(eq(indexTable, "PRIMARYID", primaryID))
                .and(eq(indexTable, "ACTION", action)).and(eq(indexTable, "DEPARTMENTID", deptID));
    }

    /** Forgets entries the indexer has done. */
    public void deleteIndexDetails(String module, String table, Long primaryID, String action, Long deptID) throws Exception {
        persistence().delete(indexCrit("IndexDetails", module, table, primaryID, action, deptID));
    }

    public void deleteIndexDetailsQueue(String module, String table, Long primaryID, String action, Long deptID) throws Exception {
        persistence().delete(indexCrit("IndexDetailsQueue", module, table, primaryID, action, deptID));
    }

    /** Marks entries the indexer has done as done. */
    public void updateIndexDetails(String module, String table, Long primaryID, String action, Long deptID) throws Exception {
        db().updateColumnStatus("IndexDetails", "ISDELETED", Boolean.TRUE, indexCrit("IndexDetails", module, table, primaryID, action, deptID));
    }

    /** Marks every entry the indexer has done as done. */
    public void updateDocIndexDetails() throws Exception {
        db().updateColumnStatus("IndexDetails", "ISDELETED", Boolean.TRUE, eq("IndexDetails", "ACTION", "Delete"));
    }

    /**
     * Notes an account or contact change for the indexer from the map (module, tableName, id,
     * operation, departmentID); a changed account name re-indexes the account's requests, a
     * changed contact name the contact's.
     */
    public void luceneIndex(HashMap map) throws Exception {
        String module = String.valueOf(map.get("module"));
        Long id = toLong(map.get("id"));
        Long deptID = toLong(map.get("departmentID"));
        enterIndexDetails(String.valueOf(map.get("tableName")), module, map.get("operation") != null ? map.get("operation").toString() : "Update", id, deptID);
        if ("true".equals(map.get("accountNameModified"))) {
            for (Object woID : db().getResultVector("WorkOrder_Account", eq("WorkOrder_Account", "ACCOUNTID", id), "WORKORDERID")) {
                enterIndexDetailsQueue("Active", "WorkOrder", "Request", "Update", (Long) woID, deptID);
            }
        } else if ("true".equals(map.get("contactNameModified"))) {
            contactNameModifiedIndex(id);
        }
    }

    /** Re-indexes the requests of a contact whose name changed. */
    public void contactNameModifiedIndex(Long userID) throws Exception {
        for (Object h : db().getResultAsVectorOfHashtable("WorkOrder", eq("WorkOrder", "REQUESTERID", userID))) {
            Hashtable wo = (Hashtable) h;
            enterIndexDetailsQueue("Active", "WorkOrder", "Request", "Update", (Long) wo.get("WORKORDERID"), (Long) wo.get("DEPARTMENTID"));
        }
    }

    /**
     * Links a sent notification to the request (Notify_WorkOrder); with markRequest the request's
     * notification status becomes the notification's type (e.g. REQESCALATION).
     */
    public void populateNotifyWO(Long notificationID, Long woID, String notifyType, boolean markRequest) throws Exception {
        Row row = new Row("Notify_WorkOrder");
        row.set("NOTIFICATIONID", notificationID);
        row.set("WORKORDERID", woID);
        addRow(row);
        if (markRequest) {
            db().updateColumnStatus("WorkOrderStates", "NOTIFICATIONSTATUS", notifyType, eq("WorkOrderStates", "WORKORDERID", woID));
        }
    }

    public void populateNotifyWOForVector(Vector notificationIDs, Long woID, String notifyType, boolean markRequest) throws Exception {
        for (Object id : notificationIDs) {
            populateNotifyWO(toLong(id), woID, notifyType, markRequest);
        }
    }

    /** Links sent notifications to the contract (Notify_ServiceContract); the flag is the escalation mark the callers pass. */
    public void populateNotifySCForVector(Vector notificationIDs, Long contractInfoID, boolean escalation) throws Exception {
        for (Object id : notificationIDs) {
            Row row = new Row("Notify_ServiceContract");
            row.set("NOTIFICATIONID", toLong(id));
            row.set("CONTRACTINFOID", contractInfoID);
            addRow(row);
        }
    }

    /**
     * Keeps a reply that is being written (Drafts) for the request: the map's userID, woID,
     * toaddr, ccaddr, bccaddr, subject and descr.
     */
    public void saveDraft(Hashtable draft) throws Exception {
        Row row = new Row("Drafts");
        row.set("USERID", toLong(draft.get("userID")));
        row.set("TOADDRESS", draft.get("toaddr"));
        row.set("CC", draft.get("ccaddr"));
        row.set("BCC", draft.get("bccaddr"));
        row.set("SUBJECT", draft.get("subject"));
        row.set("DESCRIPTION", draft.get("descr"));
        row.set("LASTUPDATEDTIME", Long.valueOf(System.currentTimeMillis()));
        Long draftID = (Long) addRow(row).getFirstValue("Drafts", "DRAFTID");
        Row link = new Row("Drafts_Notification");
        link.set("DRAFTID", draftID);
        link.set("WORKORDERID", toLong(draft.get("woID")));
        addRow(link);
    }

    /**
     * Copies the named attachment files of a request into the folder of its copy
     * (fileAttachments/<module>/<MMMyyyy of the copy>/<new id> under the attachment path), where
     * the copy's attachment rows, already added, point.
     */
    public void copyAttachments(Vector names, long createdTime, String module, Long newID, Long oldID) throws Exception {
        String root = getAttachmentPath();
        String month = new SimpleDateFormat("MMMyyyy", java.util.Locale.US).format(new Date(createdTime));
        File to = new File(root, "fileAttachments" + File.separator + module + File.separator + month + File.separator + newID);
        for (Object attachmentID : db().getResultVector("WorkOrderAttachment", eq("WorkOrderAttachment", "WORKORDERID", oldID), "ATTACHMENTID")) {
            Row att = db().getRows("SDeskAttachment", eq("SDeskAttachment", "ATTACHMENTID", attachmentID)).getFirstRow("SDeskAttachment");
            File from = new File(String.valueOf(att.get("ATTACHMENTPATH")).replace("..", root), String.valueOf(att.get("ATTACHMENTNAME")));
            if (names.contains(att.get("ATTACHMENTNAME")) && from.exists()) {
                to.mkdirs();
                java.nio.file.Files.copy(from.toPath(), new File(to, from.getName()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Adds the schedules of the JSON's "details" array: each runs the class EXECUTOR_CLASS
     * (InvocationSchedule) every TIME_PERIOD hours or days (UNIT_OF_TIME) from SCHEDULE_DATE
     * (yyyy-MM-dd) at HOURS:MINUTES, with its task disabled when SCHEDULE_STATUS is "Disable".
     */
    public void addCustomSchedule(String items) throws Exception {
        JSONArray details = new JSONObject(items).getJSONArray("details");
        for (int i = 0; i < details.length(); i++) {
            JSONObject schedule = details.getJSONObject(i);
            String name = schedule.getString("SCHEDULE_NAME");
            long period = Long.parseLong(schedule.getString("TIME_PERIOD"));
            Hashtable hash = new Hashtable();
            hash.put("schedule_name", name);
            hash.put("schedule_interval", "days".equalsIgnoreCase(schedule.optString("UNIT_OF_TIME")) ? period * 24 : period);
            hash.put("template_Name", "InvocationScheduleTemplate");
            String start = schedule.getString("SCHEDULE_DATE") + " " + schedule.optString("HOURS", "0") + ":" + schedule.optString("MINUTES", "0");
            hash.put("START_DATE", new java.sql.Timestamp(new SimpleDateFormat("yyyy-MM-dd H:m").parse(start).getTime()));
            Row custom = new Row("Custom_Schedule");
            custom.set("SCHEDULE_ID", com.adventnet.servicedesk.setup.util.CalendarScheduler.handleScheduling(hash));
            custom.set("EXECUTION_TYPE", schedule.optString("EXECUTION_TYPE", "class"));
            custom.set("EXECUTORCLASS", schedule.optString("EXECUTOR_CLASS", null));
            custom.set("ISSCPDEFAULT", Boolean.valueOf(schedule.optString("ISSCPDEFAULT", "false")));
            addRow(custom);
            if ("Disable".equalsIgnoreCase(schedule.optString("SCHEDULE_STATUS"))) {
                com.adventnet.servicedesk.setup.util.CalendarScheduler.disableTaskInputForSchedule(name);
            }
        }
    }

    /** Removes the custom schedule with its times and its task. */
    public void deleteCustomSchedule(Long scheduleID) throws Exception {
        Object name = value("Schedule", eq("Schedule", "SCHEDULE_ID", scheduleID), "SCHEDULE_NAME");
        persistence().delete(eq("Custom_Schedule", "SCHEDULE_ID", scheduleID));
        if (name != null) {
            com.adventnet.servicedesk.setup.util.CalendarScheduler.deleteSchedule(name.toString());
        }
    }

    /** Drops the count query kept for a list view in the session. */
    public void clearFromLocalCache(String key, HttpServletRequest request) {
        request.getSession().removeAttribute(key);
    }

    /** Keeps a list view's query in the session, for counting its rows later. */
    public void setToLocalCache(String key, SelectQuery query, HttpServletRequest request) {
        request.getSession().setAttribute(key, query);
    }

    /** The custom view's stored name for a view name of the business unit ("queryId_MyView"), else the name itself. */
    public String getCustomViewName(String viewName, Long deptID) throws Exception {
        Object id = value("CustomFilter_Details", new Criteria(Column.getColumn("CustomFilter_Details", "FILTER_NAME"), viewName, QueryConstants.EQUAL, false)
                .and(eq("CustomFilter_Details", "DEPARTMENTID", deptID)), "FILTERID");
        Object queryID = id == null ? null : value("CustomFilter_SQL", eq("CustomFilter_SQL", "FILTERID", id), "QUERYID");
        return queryID == null ? viewName : queryID + "_MyView";
    }

    /** The title of a list view: the custom view's name, else the bundle's text for the view. */
    public String getCustomDisplayNameForViewName(HttpServletRequest request, String viewName, Long deptID) throws Exception {
        if (viewName != null && viewName.endsWith("_MyView")) {
            Object filterID = value("CustomFilter_SQL", eq("CustomFilter_SQL", "QUERYID", Long.valueOf(viewName.substring(0, viewName.indexOf('_')))), "FILTERID");
            Object name = value("CustomFilter_Details", eq("CustomFilter_Details", "FILTERID", filterID), "FILTER_NAME");
            return name == null ? viewName : name.toString();
        }
        ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(request);
        String key = "sdp.customview." + viewName;
        return bundle.containsKey(key) ? bundle.getString(key) : viewName.replace('_', ' ');
    }

    /** The custom views (filters) of the module the user may see in the business unit, view id to name. */
    public TreeMap getReOrderedViewsAsTree(HttpServletRequest request, Long moduleID, Long deptID) throws Exception {
        TreeMap views = new TreeMap();
        for (Row row : rows(getCustomFilterDoForUser(getLoggedInUserID(request), moduleID, deptID), "CustomFilter_Details")) {
            views.put(value("CustomFilter_SQL", eq("CustomFilter_SQL", "FILTERID", row.get("FILTERID")), "QUERYID") + "_MyView", row.get("FILTER_NAME"));
        }
        return views;
    }

    /** Adds the module's custom views the user may see to the list. */
    public TreeMap getFiltersAsTree(Integer moduleID, HttpServletRequest request, TreeMap viewList) throws Exception {
        viewList.putAll(getReOrderedViewsAsTree(request, Long.valueOf(moduleID.longValue()), getDepartmentID(request)));
        return viewList;
    }

    /** The business unit's custom views. */
    public DataObject getCustomFilterDO(Long deptID) throws Exception {
        return db().getRows("CustomFilter_Details", eq("CustomFilter_Details", "DEPARTMENTID", deptID));
    }

    /** The module's custom views of the business unit that the user owns or that are public. */
    public DataObject getCustomFilterDoForUser(Long userID, Long moduleID, Long deptID) throws Exception {
        return db().getRows("CustomFilter_Details", eq("CustomFilter_Details", "DEPARTMENTID", deptID).and(eq("CustomFilter_Details", "MODULE_ID", moduleID))
                .and(eq("CustomFilter_Details", "OWNERID", userID).or(eq("CustomFilter_Details", "IS_PUBLIC", Boolean.TRUE))));
    }

    /**
     * A condition as JSON for the rule pages, as getRuleSelectQuery reads it back: its column, its
     * comparison and values, and the operator (and, or) that joins it to the conditions before it.
     */
    public JSONObject getCriteriaJsonObject(Criteria crit, String comparator, HttpServletRequest request) throws Exception {
        JSONObject json = new JSONObject();
        Column column = crit.getColumn();
        json.put("name", column == null ? "" : column.getColumnName());
        int comp = crit.getComparator();
        Object value = crit.getValue();
        boolean like = comp == QueryConstants.LIKE || comp == QueryConstants.NOT_LIKE;
        String pattern = String.valueOf(value);
        json.put("compOperator", comp == QueryConstants.NOT_LIKE ? "does not contain" : like ? (!pattern.startsWith("*") ? "starts with" : !pattern.endsWith("*") ? "ends with" : "contains")
                : comp == QueryConstants.NOT_EQUAL || comp == QueryConstants.NOT_IN ? "is not" : comp == QueryConstants.GREATER_THAN ? "greater than"
                : comp == QueryConstants.LESS_THAN ? "lesser than" : "is");
        json.put("matchType", comparator);
        JSONArray values = new JSONArray();
        if (value instanceof Object[]) {
            for (Object v : (Object[]) value) {
                values.put(String.valueOf(v));
            }
        } else if (value != null) {
            values.put(like ? pattern.replaceAll("^\\*|\\*$", "") : pattern);
        }
        json.put("value", values);
        return json;
    }

    /**
     * The WorkOrder query of a rule's conditions: JSON objects with the column (name), the
     * comparison (compOperator: is, is not, contains, does not contain, starts with, ends with,
     * greater than, lesser than) and the values (value), joined by AND, or by OR where an
     * object's matchType says so.
     */
    public SelectQueryImpl getRuleSelectQuery(JSONArray conditions) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WorkOrder"));
        sq.addSelectColumn(Column.getColumn("WorkOrder", "*"));
        Criteria all = null;
        for (int i = 0; i < conditions.length(); i++) {
            JSONObject condition = conditions.getJSONObject(i);
            String op = condition.optString("compOperator").toLowerCase();
            JSONArray values = condition.optJSONArray("value");
            boolean many = values != null && values.length() > 1;
            Object value = values == null ? condition.optString("value") : many ? values.join(",").replace("\"", "") : values.optString(0);
            boolean like = op.contains("contain") || op.endsWith(" with");
            int comparator = like ? (op.startsWith("does not") ? QueryConstants.NOT_LIKE : QueryConstants.LIKE)
                    : "is not".equals(op) ? (many ? QueryConstants.NOT_IN : QueryConstants.NOT_EQUAL)
                    : "greater than".equals(op) ? QueryConstants.GREATER_THAN : "lesser than".equals(op) ? QueryConstants.LESS_THAN
                    : many ? QueryConstants.IN : QueryConstants.EQUAL;
            if (like) {
                value = (op.startsWith("starts") ? "" : "*") + value + (op.startsWith("ends") ? "" : "*");
            }
            Criteria crit = new Criteria(Column.getColumn("WorkOrder", condition.getString("name")), value, comparator, false);
            all = all == null ? crit : "OR".equalsIgnoreCase(condition.optString("matchType")) ? all.or(crit) : all.and(crit);
        }
        if (all != null) {
            sq.setCriteria(all);
        }
        return sq;
    }

    /** The query of the external menu actions, for editing one or for the list. */
    public SelectQueryImpl getMenuActionsSelectQuery(String purpose) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Menu_Actions"));
        sq.addSelectColumn(Column.getColumn("Menu_Actions", "*"));
        // the executors of the menu (its class or script and its HTML page), its templates and roles
        sq.addJoin(new Join("Menu_Actions", "Menu_Executor", new String[] {"MENU_ID"}, new String[] {"MENUID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("Menu_Executor", "External_Action", new String[] {"EXECUTORID"}, new String[] {"ACTION_EXECUTORID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("Menu_Actions", "Menu_To_Templates", new String[] {"MENU_ID"}, new String[] {"MENU_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("Menu_Actions", "Menu_To_Roles", new String[] {"MENU_ID"}, new String[] {"MENU_ID"}, Join.LEFT_JOIN));
        for (String table : new String[] {"Menu_Executor", "External_Action", "Menu_To_Templates", "Menu_To_Roles"}) {
            sq.addSelectColumn(Column.getColumn(table, "*"));
        }
        sq.addSortColumn(new SortColumn(Column.getColumn("Menu_Actions", "MENU_NAME"), true));
        return sq;
    }

    /** The business unit's survey settings. */
    public SelectQueryImpl createSurveySelectQuery(Long deptID) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SurveyConfigValue"));
        sq.addSelectColumn(Column.getColumn("SurveyConfigValue", "*"));
        sq.setCriteria(eq("SurveyConfigValue", "DEPARTMENTID", deptID));
        return sq;
    }

    public SelectQuery getSolutionsSelectQuery() throws Exception {
        return getSolutionsSelectQuery(new String[0]);
    }

    /**
     * The solutions query that the solution pages add their conditions to: Solution as "solution"
     * with its SolutionInfo ("sol_info"), creation info ("sol_crinfo") and its "Creator", topic ("kb_topics"),
     * update info ("sol_upinfo") and its "Updater", keywords ("sol_keywords") and expiry ("sol_expire").
     * The purposes the callers name (a link list, a view mode) all read these same columns.
     */
    public SelectQuery getSolutionsSelectQuery(String[] purposes) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(new Table("Solution", "solution"));
        sq.addJoin(new Join("Solution", "SolutionInfo", new String[] {"SOLUTIONID"}, new String[] {"SOLUTIONID"}, "solution", "sol_info", Join.INNER_JOIN));
        sq.addJoin(new Join("SolutionInfo", "SolutionCreationInfo", new String[] {"SOLUTIONID"}, new String[] {"SOLUTIONID"}, "sol_info", "sol_crinfo", Join.LEFT_JOIN));
        sq.addJoin(new Join("Solution", "KB_Topics", new String[] {"TOPICID"}, new String[] {"TOPICID"}, "solution", "kb_topics", Join.LEFT_JOIN));
        sq.addJoin(new Join("SolutionCreationInfo", "AaaUser", new String[] {"CREATEDBY"}, new String[] {"USER_ID"}, "sol_crinfo", "Creator", Join.LEFT_JOIN));
        sq.addJoin(new Join("SolutionInfo", "SolutionUpdationInfo", new String[] {"SOLUTIONID"}, new String[] {"SOLUTIONID"}, "sol_info", "sol_upinfo", Join.LEFT_JOIN));
        sq.addJoin(new Join("SolutionUpdationInfo", "AaaUser", new String[] {"LASTUPDATEDBY"}, new String[] {"USER_ID"}, "sol_upinfo", "Updater", Join.LEFT_JOIN));
        sq.addJoin(new Join("Solution", "Sol_StatusDefinition", new String[] {"STATUSID"}, new String[] {"STATUSID"}, "solution", "sol_status", Join.LEFT_JOIN));
        sq.addJoin(new Join("Solution", "Solution_Keywords", new String[] {"SOLUTIONID"}, new String[] {"SOLUTIONID"}, "solution", "sol_keywords", Join.LEFT_JOIN));
        sq.addJoin(new Join("Solution", "SolExpireInfo", new String[] {"SOLUTIONID"}, new String[] {"SOLUTIONID"}, "solution", "sol_expire", Join.LEFT_JOIN));
        // The columns of the solution list view (SolutionsColumnTransformer), first, so that a label such as
        // CreatedBy finds them before the id columns of the same name.
        String[][] aliases = {{"solution", "SOLUTIONID", "SolutionId"}, {"solution", "TITLE", "Title"}, {"solution", "DESCRIPTION", "Description"},
            {"sol_info", "ISPUBLIC", "Is_Public"}, {"Creator", "FIRST_NAME", "CreatedBy"}, {"sol_info", "CREATEDTIME", "CreatedTime"},
            {"sol_info", "LASTUPDATEDTIME", "LastUpdatedTime"}, {"sol_status", "STATUSNAME", "ApprovedStatus"}, {"sol_info", "NOOFHITS", "No_Of_Hits"}};
        for (String[] a : aliases) {
            sq.addSelectColumn(new Column(a[0], a[1], a[2]));
        }
        for (String alias : new String[] {"solution", "sol_info", "sol_crinfo", "kb_topics", "Creator", "sol_upinfo", "Updater", "sol_keywords", "sol_expire"}) {
            sq.addSelectColumn(new Column(alias, "*"));
        }
        return sq;
    }

    /** The solution with its info, creation info and topic rows. */
    public DataObject getSolutionDataObject(Long solutionID) throws Exception {
        SelectQuery sq = getSolutionsSelectQuery();
        sq.setCriteria(new Criteria(new Column("solution", "SOLUTIONID"), solutionID, QueryConstants.EQUAL));
        return persistence().get(sq);
    }

    /** The solutions as a JSON array of {id, title} for the suggestion box. */
    public String getSuggestedSolutions(ArrayList solutionIDs, HttpServletRequest request) throws Exception {
        JSONArray result = new JSONArray();
        for (Object id : solutionIDs) {
            Object title = value("Solution", eq("Solution", "SOLUTIONID", toLong(id)), "TITLE");
            if (title != null) {
                JSONObject solution = new JSONObject();
                solution.put("id", String.valueOf(id));
                solution.put("title", title);
                result.put(solution);
            }
        }
        return result.toString();
    }

    /** The solution templates (topic groups) a portal may show, id to name. */
    public LinkedHashMap getTemplates(Long portalID) throws Exception {
        LinkedHashMap templates = new LinkedHashMap();
        Long[] depts = portalID == null ? null : getDepartmentIDsForPortal(portalID);
        Criteria crit = depts == null || depts.length == 0 ? null : new Criteria(Column.getColumn("TopicGroupDefinition", "DEPARTMENTID"), depts, QueryConstants.IN);
        for (Object h : db().getResultAsVectorOfHashtable("TopicGroupDefinition", crit, "TOPICGROUPNAME", true, -1)) {
            templates.put(((Hashtable) h).get("TOPICGROUPID"), ((Hashtable) h).get("TOPICGROUPNAME"));
        }
        return templates;
    }

    public LinkedHashMap getTemplates() throws Exception {
        return getTemplates(null);
    }

    /** The description of the business unit's job sheet (the given one, else the default one). */
    public String getJobSheetDescription(Long deptID, HttpServletRequest request, String jobSheetID) throws Exception {
        Criteria crit = eq("JobSheet", "DEPARTMENTID", deptID).and(jobSheetID != null && jobSheetID.length() > 0
                ? eq("JobSheet", "JOBSHEETID", Long.valueOf(jobSheetID)) : eq("JobSheet", "ISDEFAULT", Boolean.TRUE));
        Object desc = value("JobSheet", crit, "JOBSHEETDESCRIPTION");
        return desc == null ? "" : desc.toString();
    }

    /** Mails a user his login name and password through the outgoing mail server, from the business unit's reply address. */
    public void sendPasswdResetMail(Long loginID, String loginName, String password, Long deptID) throws Exception {
        Long userID = (Long) value("AaaLogin", eq("AaaLogin", "LOGIN_ID", loginID), "USER_ID");
        String to = userID == null ? null : getUserEMailID(userID);
        DataObject server = getOutGoingMailServerCache();
        if (to == null || !server.containsTable("OutgoingMailServer")) {
            logger.log(Level.WARNING, "Login details of " + loginName + " not mailed: no address or no outgoing mail server");
            return;
        }
        Row row = server.getFirstRow("OutgoingMailServer");
        Properties props = new Properties();
        props.put("mail.smtp.host", row.get("HOSTNAME"));
        Object port = value("MailPortDetails", eq("MailPortDetails", "PORTID", row.get("PORTID")), "PORT");
        if (port != null) {
            props.put("mail.smtp.port", port.toString());
        }
        Vector sender = getDeptSenderDetails(deptID);
        String from = sender == null ? (String) value("OutgoingMailAliases", null, "FROMEMAILID") : (String) ((Hashtable) sender.get(0)).get("REPLY_ADDRESS");
        javax.mail.internet.MimeMessage mail = new javax.mail.internet.MimeMessage(javax.mail.Session.getInstance(props));
        mail.setFrom(new javax.mail.internet.InternetAddress(from));
        mail.setRecipients(javax.mail.Message.RecipientType.TO, to);
        mail.setSubject("Your login details");
        mail.setText("Login name: " + loginName + "\nPassword: " + password + "\nLogin at " + getServerUrl());
        javax.mail.Transport.send(mail);
    }
}
