/*
 * Holds the shared helpers for anonymizing personal data of deleted users. PII field definitions
 * are read from ColumnAliases rows flagged IS_PII and TO_DELETE, turned into a JSON map of modules
 * to normalized field objects, and cached with ColumnAliases as the dependent table. For deletion,
 * preDelete sets SDUser.DELETE_STATUS to 1 and copies each user's primary and secondary email into
 * Email_Retention. getUserIdsForPIIHandling then finds users in that status, getUserEmailMapping
 * groups their retained addresses, updateUserStatus records progress and
 * resetUserAssociationInEmailRetention detaches retained addresses from a user. The rest supplies
 * replacement values, the handler class for a module, the email handler config file and system log
 * text.
 */
package com.calvodex.supportcenter.compliance.pii;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.CommonUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances carry no fields of their own; every piece of state is static, so getInstance and a new
 * PIIUtil() behave the same.
 */
public class PIIUtil
{
    private static Logger logger = Logger.getLogger(PIIUtil.class.getName());

    /**
     * Created lazily on the first getInstance call and reused after that.
     */
    private static PIIUtil piiUtil = null;
    
    /**
     * Table list passed to CacheUtil.addToCache with the PII_FIELDS_INFO entry; it holds only
     * ColumnAliases, the one table that JSON is built from.
     */
    private static ArrayList piiFieldsDependantTables; 

    /**
     * Top-level key under which getPIIFieldsAsJSON nests the module map; getJSONObjectForModule
     * reads it back.
     */
    public static final String PII_JSON_KEY = "PII_FIELDS";
    
    /**
     * Values matched against ColumnAliases.MODULE; only REQUEST has a handler class mapped, and
     * only REQUEST is written into the system log message.
     */
    public static final String MODULE_REQUEST = "REQUEST";
    public static final String MODULE_ACCOUNT = "ACCOUNT";
    public static final String MODULE_SALES = "SALES";
    
    // PII fields json keys
    public static final String PIIFIELDID = "ID";
    public static final String PIIFIELDNAME = "FIELD_NAME";
    public static final String PIIFIELDTABLENAME = "TABLE_NAME";
    public static final String PIIFIELDCOLUMNNAME = "COLUMN_NAME";
    public static final String PIIFIELDTYPE = "FIELD_TYPE";
    public static final String PIIFIELDSUBMODULE = "SUB_MODULE";
    public static final String PIIFIELDISENCRYPTED = "IS_ENCRYPTED";
    public static final String PIIFIELDTODELETE = "TO_DELETE";
    public static final String DEPT_ID = "DEPT_ID";

    /**
     * Written over anonymized CHAR columns, through getPIIValueReplacement.
     */
    private static final String REPLACE_PII_VALUE = "PII_DELETED";
    private static final String REPLACE_EMAIL_VALUE = "anonymous@anonymous.com";

    /**
     * Separators for the system log text: ENDLINESTR ends each statement, NEWLINESTR only breaks a
     * line.
     */
    public static final String ENDLINESTR = ";\n";
    public static final String NEWLINESTR = "\n";
    
    /**
     * Resolved once, when the class loads, from the configuration directory;
     * getEmailConfigJSONFromConfigFile reads it.
     */
    private static final String EMAIL_HANDLER_CONFIG_FILE = SDDataManager.getInstance().getConfDirectory()+"emailHandlerConfig.json";

    /**
     * SDUser.DELETE_STATUS values; preDelete sets 1, getUserIdsForPIIHandling selects 1, and
     * updateUserStatus accepts only 0, 1 and 3.
     */
    public static final int USER_DELETE_STATUS_INITIATED = 1;
    public static final int USER_DELETE_STATUS_COMPLETED = 3;
    public static final int USER_DELETE_STATUS_ERROR = 0;

    static {
        // Filled once at class load and never changed afterwards.
        piiFieldsDependantTables = new ArrayList();
        piiFieldsDependantTables.add("ColumnAliases");
    }
    
    public PIIUtil()
    {
    }

    /**
     * Returns the shared instance, creating it on the first call.
     */
    public static PIIUtil getInstance()
    {
        if(piiUtil==null)
        {
            piiUtil = new PIIUtil();
        }
        return piiUtil;
    }
    
    /**
     * Maps a module name to the fully qualified name of the class that handles its PII; only
     * REQUEST has an entry.
     */
    private static final Map<String, String> MODULETOHANDLERMAPPING;
    
    static
    {
        MODULETOHANDLERMAPPING = new HashMap<String, String>();
        MODULETOHANDLERMAPPING.put("REQUEST", "com.calvodex.supportcenter.compliance.pii.RequestPIIHandler");
    }
    
    /**
     * Returns null for any module without an entry, null included, so callers must check before
     * loading a class.
     */
    public String getModuleHandlerClassName(String module)
    {
        if(MODULETOHANDLERMAPPING.containsKey(module)) {
            return MODULETOHANDLERMAPPING.get(module);
        }
        return null;
    }
    
    /**
     * Builds the ColumnAliases query for fields that are both PII and marked for deletion. For
     * "REQUEST" it adds MODULE = 'REQUEST' and sorts by ALIASNAME. For null it takes every module,
     * sorting by MODULE first and ALIASNAME second, so rows come grouped by module.
     */
    private SelectQuery getPIIFieldsSQ(String module) throws Exception
    {
        SelectQuery columnaliasesSq = new SelectQueryImpl(Table.getTable("ColumnAliases"));
        columnaliasesSq.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASID"));
        columnaliasesSq.addSelectColumn(Column.getColumn("ColumnAliases", "ALIASNAME"));
        columnaliasesSq.addSelectColumn(Column.getColumn("ColumnAliases", "TABLENAME"));
        columnaliasesSq.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNNAME"));
        columnaliasesSq.addSelectColumn(Column.getColumn("ColumnAliases", "FIELD_TYPE"));
        columnaliasesSq.addSelectColumn(Column.getColumn("ColumnAliases", "MODULE"));
        columnaliasesSq.addSelectColumn(Column.getColumn("ColumnAliases", "IS_ENCRYPTED"));
        columnaliasesSq.addSelectColumn(Column.getColumn("ColumnAliases", "TO_DELETE"));
        columnaliasesSq.addSelectColumn(Column.getColumn("ColumnAliases", "DEPARTMENTID"));
        Criteria isPiiCriteria = new Criteria(Column.getColumn("ColumnAliases", "IS_PII"), Boolean.valueOf(true), QueryConstants.EQUAL);
        isPiiCriteria = isPiiCriteria.and(new Criteria(Column.getColumn("ColumnAliases", "TO_DELETE"), Boolean.valueOf(true), QueryConstants.EQUAL));
        if(module != null)
        {
            isPiiCriteria = isPiiCriteria.and(new Criteria(Column.getColumn("ColumnAliases", "MODULE"), module, QueryConstants.EQUAL));
        }else
        {
            // Added before the ALIASNAME sort below, so module is the primary sort key.
            SortColumn moduleSort = new SortColumn(Column.getColumn("ColumnAliases", "MODULE"), true);
            columnaliasesSq.addSortColumn(moduleSort);
            // Leaves out rows with no MODULE; getPIIFieldsAsJSON needs a module name on every row
            // to group them.
            isPiiCriteria = isPiiCriteria.and(new Criteria(Column.getColumn("ColumnAliases", "MODULE"), null, QueryConstants.NOT_EQUAL));
        }
        columnaliasesSq.setCriteria(isPiiCriteria);
        SortColumn aliasnameSort = new SortColumn(Column.getColumn("ColumnAliases", "ALIASNAME"), true);
        columnaliasesSq.addSortColumn(aliasnameSort);
        return columnaliasesSq;
    }

    /**
     * Runs the query through DataAccessUtil; the result holds only ColumnAliases rows with the
     * selected columns.
     */
    private DataObject getPIIFieldsDataObject(String module) throws Exception
    {
        SelectQuery sq = getPIIFieldsSQ(module);
        if(sq != null)
        {
            return DataAccessUtil.getInstance().get(sq);
        }
        return null;
    }
    
    /**
     * Maps the lower-case input keys to the upper-case constant keys; "is_deleted" becomes
     * TO_DELETE and "module" is not read. Missing keys take the opt defaults: 0 for id and
     * dept_id, "" for strings, false for the booleans. Example:
     * {"id":5,"field_name":"Phone","dept_id":2} gives ID 5, FIELD_NAME Phone, the other string
     * keys empty, IS_ENCRYPTED false, TO_DELETE false and DEPT_ID 2.
     */
    public JSONObject constructPIIFieldJSON(JSONObject json) throws Exception {
        // Builds the JSON description of a single PII field

        Long id = json.optLong("id");
        Long deptId = json.optLong("dept_id");
        String fieldName = json.optString("field_name");
        String tableName = json.optString("table_name");
        String columnName = json.optString("column_name");
        String fieldType = json.optString("field_type");
        String subModuleName = json.optString("sub_module");
        boolean isEncrypted = json.optBoolean("is_encrypted");
        boolean toDelete = json.optBoolean("is_deleted");

        JSONObject piiFieldJSON = new JSONObject();
        piiFieldJSON.put(PIIFIELDID, id);
        piiFieldJSON.put(PIIFIELDNAME, fieldName);
        piiFieldJSON.put(PIIFIELDTABLENAME, tableName);
        piiFieldJSON.put(PIIFIELDCOLUMNNAME, columnName);
        piiFieldJSON.put(PIIFIELDTYPE, fieldType);
        // SUB_MODULE is left out entirely when empty, so readers must use has/opt for it;
        // getPIIFieldsJSON never passes sub_module.
        if(subModuleName != null && !"".equals(subModuleName)) {
            piiFieldJSON.put(PIIFIELDSUBMODULE, subModuleName);
        }
        piiFieldJSON.put(PIIFIELDISENCRYPTED, isEncrypted);
        piiFieldJSON.put(PIIFIELDTODELETE, toDelete);
        piiFieldJSON.put(DEPT_ID, deptId);
        return piiFieldJSON;
    }
    
    /**
     * Filters the already-fetched rows by module in memory, with no new query, and returns
     * {MODULE: [field JSON, ...]}. An empty or null module throws. Any failure is logged and
     * rethrown, so getPIIFieldsAsJSON drops the whole result.
     */
    private JSONObject getPIIFieldsJSON(String module, DataObject dObj) throws Exception
    {
        try {
            JSONObject piiObject = new JSONObject();
            JSONArray moduleFields = new JSONArray();
            if(module == null || "".equals(module)) {
                logger.log(Level.SEVERE, "Empty or NULL module passed as parameter. Hence, throwing exception.");
                throw new Exception("Empty or NULL module provided for JSON construction");
            }
            Iterator itr = dObj.getRows("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "MODULE"), module, QueryConstants.EQUAL));
            while(itr.hasNext()) {
                Row curRow = (Row) itr.next();
                Long fieldId = (Long) curRow.get("COLUMNALIASID");
                String fieldName = (String) curRow.get("ALIASNAME");
                String tableName = (String) curRow.get("TABLENAME");
                String columnName = (String) curRow.get("COLUMNNAME");
                String fieldType = (String) curRow.get("FIELD_TYPE");
                // IS_ENCRYPTED and TO_DELETE must be non-null here, because unboxing a null throws
                // and aborts the whole module.
                boolean isEncrypted = (Boolean) curRow.get("IS_ENCRYPTED");
                boolean toDelete = (Boolean) curRow.get("TO_DELETE");
                Long deptId = (Long) curRow.get("DEPARTMENTID");
                
                // Goes through the same lower-case form that outside callers pass to
                // constructPIIFieldJSON, so both paths give identical field objects.
                JSONObject json = new JSONObject();
                json.put("id", fieldId);
                json.put("field_name", fieldName);
                json.put("table_name", tableName);
                json.put("column_name", columnName);
                json.put("field_type", fieldType);
                json.put("module", module);
                json.put("is_encrypted", isEncrypted);
                json.put("is_deleted", toDelete);
                json.put("dept_id", deptId);
                moduleFields.put(constructPIIFieldJSON(json));
            }
            // getPIIFieldsAsJSON reads the array back under the stored module name, so the lookup
            // only matches when MODULE values are already upper case, as REQUEST is.
            piiObject.put(module.toUpperCase(), moduleFields);
            
            return piiObject;
        }catch(Exception e) {
            logger.log(Level.SEVERE,"Exception while constructing JSON Object for module {0} : {1}", new Object[]{module,e});
            throw e;
        }
    }
    
    /**
     * Groups all fetched rows by module into {"PII_FIELDS": {module: [fields]}}. Example: rows
     * with modules REQUEST, REQUEST, SALES. Pass one takes REQUEST and builds its two fields, pass
     * two takes SALES, and pass three finds no row outside [REQUEST, SALES] and stops. It returns
     * null for a null or empty DataObject or on any exception.
     */
    private JSONObject getPIIFieldsAsJSON(DataObject commonObj) {
        
        try {
            if(commonObj == null || commonObj.isEmpty()) {
                logger.log(Level.SEVERE, "Empty or NULL DataObjects available for JSON construction.");
                return null;
            }
            JSONObject piiFieldsJSON = new JSONObject();
            List processedModules = new ArrayList();
            JSONObject moduleJSONObj = new JSONObject();
            boolean canContinue = true;
            // Picks one not yet processed module per pass until every module is handled
            do {
                // Grows by one module per pass, so the loop runs once per distinct module plus one
                // final pass that finds nothing.
                Criteria moduleCriteria = new Criteria(Column.getColumn("ColumnAliases", "MODULE"), (String[]) processedModules.toArray(new String[0]), QueryConstants.NOT_IN);
                Iterator itr = commonObj.getRows("ColumnAliases", moduleCriteria);
                if(itr.hasNext()) {
                    Row firstRow = (Row) itr.next();
                    String curModule = (String) firstRow.get("MODULE");
                    JSONObject json = getPIIFieldsJSON(curModule, commonObj);
                    JSONArray array = json.getJSONArray(curModule);
                    moduleJSONObj.put(curModule, array);
                    processedModules.add(curModule);
                }else {
                    canContinue = false;
                }
            }while(canContinue);
            piiFieldsJSON.put(PIIUtil.PII_JSON_KEY, moduleJSONObj);
            return piiFieldsJSON;
        }catch(Exception e) {
            logger.log(Level.SEVERE, "Exception while constucting PII fields info JSON : {0}", e);
        }
        return null;
    }
    
    /**
     * Cache first. On a miss it fetches every module's fields, builds the JSON and caches it under
     * PII_FIELDS_INFO with ColumnAliases as the dependency. Exceptions are logged and give null.
     */
    public JSONObject getPIIFieldsInfoAsJSON() {
        try {
            JSONObject piiFieldsJSON = (JSONObject) CacheUtil.getFromCache("PII_FIELDS_INFO");
            if(piiFieldsJSON == null) {
                DataObject piiFieldsObj = getPIIFieldsDataObject(null);
                logger.log(Level.FINE,"DataObject val : {0}", piiFieldsObj);
                piiFieldsJSON = getPIIFieldsAsJSON(piiFieldsObj);
                CacheUtil.addToCache("PII_FIELDS_INFO", piiFieldsJSON, PIIUtil.piiFieldsDependantTables);
            }
            return piiFieldsJSON;
        }catch(Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to fetch PII fields information : {0}", e);
        }
        return null;
    }
    
    /**
     * True when Email_Retention has a row for the address, which preDelete creates for deleted
     * users' emails. Each address gets its own cache key. An empty cached result counts as a miss,
     * so an address that is not blocked is queried again on every call.
     */
    public boolean isEmailBlocked(String emailId) throws Exception
    {
        DataObject dobj = (DataObject)CacheUtil.getFromCache("BLOCKED_EMAILIDS_" + emailId);
        if(dobj==null || dobj.isEmpty())
        {
            SelectQuery sqi = new SelectQueryImpl(Table.getTable("Email_Retention"));
            sqi.addSelectColumn(Column.getColumn("Email_Retention","ID"));
            Criteria crit = new Criteria(Column.getColumn("Email_Retention","EMAILID"),emailId,QueryConstants.EQUAL);
            sqi.setCriteria(crit);
            dobj = DataAccess.get(sqi);
            List tableLst = new ArrayList(1);
            tableLst.add("Email_Retention");
            CacheUtil.addToCache("BLOCKED_EMAILIDS_" + emailId, dobj,tableLst);
        }
        return (dobj!=null && !dobj.isEmpty());
    }

    /**
     * Returns the ids of users whose DELETE_STATUS is 1, the value preDelete sets. Errors are
     * logged at INFO and the list collected so far is returned, never null.
     */
    public ArrayList getUserIdsForPIIHandling()
    {
        ArrayList userIdList = new ArrayList();
        try
        {
            SelectQuery userFetchForPIIHandlingSq = new SelectQueryImpl(Table.getTable("SDUser"));
            Criteria toHandlePIICriteria = new Criteria(Column.getColumn("SDUser", "DELETE_STATUS"), PIIUtil.USER_DELETE_STATUS_INITIATED, QueryConstants.EQUAL);
            userFetchForPIIHandlingSq.setCriteria(toHandlePIICriteria);
            userFetchForPIIHandlingSq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
            DataObject dObj = DataAccess.get(userFetchForPIIHandlingSq);
            if(dObj != null) {
                Iterator itr = dObj.getRows("SDUser");
                while(itr.hasNext()) {
                    Row curRow = (Row) itr.next();
                    Long userId = (Long) curRow.get("USERID");
                    userIdList.add(userId);
                }
            }
        }catch(Exception e) {
            logger.log(Level.INFO,"Exception while fetching user ids for PII handler : {0}", e);
        }
        return userIdList;
    }
    
    /**
     * Groups Email_Retention addresses by USERID; rows (7,a), (7,b), (9,c) give {7:[a,b], 9:[c]}.
     * Rows come sorted by USERID. Every element of userIds must be a Long, or toArray throws and
     * the catch returns an empty map.
     */
    public HashMap getUserEmailMapping(ArrayList userIds)
    {
        HashMap userEmailMapping = new HashMap();
        try
        {
            SelectQuery userEmailSq = new SelectQueryImpl(Table.getTable("Email_Retention"));
            Criteria userIdCriteria = new Criteria(Column.getColumn("Email_Retention", "USERID"), (Long[]) userIds.toArray(new Long[0]), QueryConstants.IN);
            userEmailSq.setCriteria(userIdCriteria);
            userEmailSq.addSelectColumn(Column.getColumn("Email_Retention", "ID"));
            userEmailSq.addSelectColumn(Column.getColumn("Email_Retention", "EMAILID"));
            userEmailSq.addSelectColumn(Column.getColumn("Email_Retention", "USERID"));
            SortColumn userIdSortColumn = new SortColumn(Column.getColumn("Email_Retention", "USERID"), true);
            userEmailSq.addSortColumn(userIdSortColumn);
            DataObject dObj = DataAccessUtil.getInstance().get(userEmailSq);
            if(dObj != null) {
                Iterator itr = dObj.getRows("Email_Retention");
                while(itr.hasNext()) {
                    Row curRow = (Row) itr.next();
                    Long userId = (Long) curRow.get("USERID");
                    String emailId = (String) curRow.get("EMAILID");
                    ArrayList emailList;
                    // The list is taken out and put back under the same key, so a user's addresses
                    // build up in one list across rows.
                    if(userEmailMapping.containsKey(userId))
                    {
                        emailList = (ArrayList) userEmailMapping.get(userId);
                        userEmailMapping.remove(userId);
                    }else
                    {
                        emailList = new ArrayList();
                    }
                    emailList.add(emailId);
                    userEmailMapping.put(userId, emailList);
                }
            }
        }catch(Exception e) {
            logger.log(Level.INFO,"Exception while fetching email ids for PII handler : {0}", e.getMessage());
            e.printStackTrace();
        }
        return userEmailMapping;
    }
    
    /**
     * Inner-joins SDUser to its contact info to get each user's primary email, plus SECONDEMAILID.
     * It queues a new Email_Retention row for each address that is neither stored already nor
     * queued earlier in this batch, then adds them all in one call. Users with no contact-info row
     * are dropped by the inner joins, secondary email included. It returns true even when nothing
     * is added and false on any exception.
     */
    public boolean moveUserEmailsForRetention(Long[] userCiIds) {
        try {
            SelectQuery sqi = new SelectQueryImpl(Table.getTable("SDUser"));
            Join join = new Join("SDUser", "AaaUserContactInfo", new String[]{ "USERID" }, new String[]{ "USER_ID" }, Join.INNER_JOIN);
            sqi.addJoin(join);
            join = new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{ "CONTACTINFO_ID" }, new String[]{ "CONTACTINFO_ID" }, Join.INNER_JOIN);
            sqi.addJoin(join);
            sqi.addSelectColumn(Column.getColumn("SDUser", "USERID"));
            sqi.addSelectColumn(Column.getColumn("SDUser", "SECONDEMAILID"));
            sqi.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
            sqi.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
            sqi.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
            sqi.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
            Criteria crit = new Criteria(Column.getColumn("SDUser","USERID"),userCiIds,QueryConstants.IN);
            sqi.setCriteria(crit);
            DataObject dObj = DataAccess.get(sqi);
            if(dObj != null) {
                DataObject emailDataObject = new WritableDataObject();
                Iterator itr = dObj.getRows("SDUser");
                while(itr.hasNext()) {
                    Row curUserRow = (Row) itr.next();
                    Long userId = (Long) curUserRow.get("USERID");
                    String secondaryEmailId = (String) curUserRow.get("SECONDEMAILID");
                    crit = new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"),userId,QueryConstants.EQUAL);
                    Row curUserContactInfoRow = dObj.getRow("AaaUserContactInfo",crit);
                    Long userContactInfoId = (curUserContactInfoRow!=null)?(Long) curUserContactInfoRow.get("CONTACTINFO_ID"):null;
                    String emailid = null;
                    if(userContactInfoId != null)
                    {
                        crit = new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"),userContactInfoId,QueryConstants.EQUAL);
                        Row emailRow = dObj.getRow("AaaContactInfo",crit);
                        // The inner join guarantees an AaaContactInfo row for this CONTACTINFO_ID,
                        // so emailRow is not null.
                        String tempEmailId = (String) emailRow.get("EMAILID");
                        if(tempEmailId!=null && !"".equals(tempEmailId)) {
                            emailid = tempEmailId;
                        }
                    }
                    if(emailid!=null) {
                        crit = new Criteria(Column.getColumn("Email_Retention", "EMAILID"),emailid,QueryConstants.EQUAL);
                        // Checks both the table and this batch. If user 1's primary email equals
                        // user 2's secondary, only the first one met is stored, tied to user 1.
                        String existingEmail = (String) DBUtilities.getInstance().getResultObject("Email_Retention",crit,"EMAILID");
                        if(existingEmail==null && emailDataObject.getRow("Email_Retention",crit)==null) {
                            Row row = new Row("Email_Retention");
                            row.set("USERID",userId);
                            row.set("EMAILID",emailid);
                            emailDataObject.addRow(row);
                        }
                    }
                    // Handled like the primary address: skipped when empty or already present in
                    // the table or the batch.
                    if(secondaryEmailId!=null && !"".equals(secondaryEmailId)) {
                        crit = new Criteria(Column.getColumn("Email_Retention", "EMAILID"),secondaryEmailId,QueryConstants.EQUAL);
                        String existingEmail = (String) DBUtilities.getInstance().getResultObject("Email_Retention",crit,"EMAILID");
                        if(existingEmail==null && emailDataObject.getRow("Email_Retention",crit)==null) {
                            Row row = new Row("Email_Retention");
                            row.set("USERID",userId);
                            row.set("EMAILID",secondaryEmailId);
                            emailDataObject.addRow(row);
                        }
                    }
                }
                // Persists only when at least one new address was queued.
                if(!emailDataObject.isEmpty()) {
                    ResourcesUtil.getInstance().getPersistenceRemote().add(emailDataObject);
                }
            }
            return true;
        }catch(Exception e) {
            logger.log(Level.SEVERE,"Exception while trying to move user email ids to retention table : {0}", e);
        }
        return false;
    }
    
    /**
     * Every id is parsed before any write, so one non-numeric id throws NumberFormatException and
     * nothing changes. Status 1 is written first and emails are copied next. The boolean from
     * moveUserEmailsForRetention is not checked, so a copy failure is only logged there and the
     * status stays at 1.
     */
    public void preDelete(String[] userIds) throws Exception
    {
        ArrayList userIdList = new ArrayList();
        for(String userId : userIds) {
            userIdList.add(Long.parseLong(userId));
        }
        Long[] userIdsLong = (Long[]) userIdList.toArray(new Long[0]);
        logger.log(Level.INFO,"Start pre delete.");
        UpdateQuery deletionStatusUq = new UpdateQueryImpl("SDUser");
        deletionStatusUq.setUpdateColumn("DELETE_STATUS", PIIUtil.USER_DELETE_STATUS_INITIATED);
        Criteria userCiidCr = new Criteria(Column.getColumn("SDUser","USERID"),userIds,QueryConstants.IN);
        deletionStatusUq.setCriteria(userCiidCr);
        ResourcesUtil.getInstance().getPersistenceRemote().update(deletionStatusUq);
        moveUserEmailsForRetention(userIdsLong);
        logger.log(Level.INFO,"End pre delete.");
    }

    /**
     * Values other than 0, 1 and 3 are ignored without error and leave the row unchanged.
     */
    public void updateUserStatus(Long userId, int status) throws Exception
    {
        Criteria userIdCr = new Criteria(Column.getColumn("SDUser","USERID"),userId,QueryConstants.EQUAL);
        if(PIIUtil.USER_DELETE_STATUS_COMPLETED == status || PIIUtil.USER_DELETE_STATUS_ERROR == status || PIIUtil.USER_DELETE_STATUS_INITIATED == status) {

            logger.log(Level.INFO, "Updating status as : {0} for userid : {1}", new Object[] { status, userId });
            UpdateQuery userUq = new UpdateQueryImpl("SDUser");
            userUq.setUpdateColumn("DELETE_STATUS", status);
            userUq.setCriteria(userIdCr);
            ResourcesUtil.getInstance().getPersistenceRemote().update(userUq);
        }
    }

    /**
     * Example: REQUEST fields {TABLE_NAME Contact, FIELD_NAME Phone, COLUMN_NAME PHONE, DEPT_ID 2}
     * and {Contact, Mobile, MOBILE, 2} give table_data {"Contact": {"COLUMN_NAME":
     * ["2-PHONE","2-MOBILE"], "FIELD_NAME": ["Phone","Mobile"]}} with field_size 2. field_size
     * counts fields, not tables. A missing DEPT_ID gives the prefix "0-", and piiFields without
     * the module key makes getJSONArray throw.
     */
    public JSONObject processInputJSON(JSONObject piiFields, String module) throws Exception
    {// Groups the module's PII columns (prefixed with the department id) and field names by table
        JSONArray moduleJSONArray = piiFields.getJSONArray(module);
        JSONObject tableObj = new JSONObject();
        int len = moduleJSONArray.length();
        for (int i=0; i<len; i++) {
            JSONObject json = moduleJSONArray.getJSONObject(i);
            String tableName = json.getString(PIIUtil.PIIFIELDTABLENAME);
            String fieldName = json.getString(PIIUtil.PIIFIELDNAME);
            Long deptId = json.optLong(PIIUtil.DEPT_ID);
            String columnName =deptId+"-"+ json.getString(PIIUtil.PIIFIELDCOLUMNNAME);
            JSONArray columnArray;
            JSONArray fieldsArray;
            if(tableObj.has(tableName))
            {
                JSONObject obj = tableObj.getJSONObject(tableName);
                columnArray = obj.getJSONArray(PIIUtil.PIIFIELDCOLUMNNAME);
                columnArray.put(columnName);
                fieldsArray = obj.getJSONArray(PIIUtil.PIIFIELDNAME);
                fieldsArray.put(fieldName);

            }else
            {
                columnArray = new JSONArray();
                columnArray.put(columnName);
                fieldsArray = new JSONArray();
                fieldsArray.put(fieldName);
            }
            // A new wrapper is made each iteration, but it holds the same array instances, so the
            // values appended earlier survive the put.
            JSONObject propJson = new JSONObject();
            propJson.put(PIIUtil.PIIFIELDCOLUMNNAME, columnArray);
            propJson.put(PIIUtil.PIIFIELDNAME, fieldsArray);
            tableObj.put(tableName,propJson);
        }
        JSONObject json = new JSONObject();
        json.put("table_data",tableObj);
        json.put("field_size",len);
        return json;
    }
    public String getPIIValueReplacement()
    {
        return REPLACE_PII_VALUE;
    }

    /**
     * Case-sensitive: "CHAR" gets "PII_DELETED", "BIGINT" gets null so the column is cleared, and
     * any other, null or empty type throws.
     */
    public Object getPIIValueReplacement(String dataType) throws Exception {
        if(dataType != null && !"".equals(dataType)) {
            if("CHAR".equals(dataType)) {
                return getPIIValueReplacement();
            }else if("BIGINT".equals(dataType)) {
                return null;
            }
            // throw exception. not supported.
            else {
                throw new Exception("Unsupported dataType provided.");
            }
        }
        // throw exception. not supported.
        else {
            throw new Exception("NULL or empty dataType provided.");
        }
    }
    /**
     * Fixed placeholder address written over email values.
     */
    public String getEmailValueReplacement()
    {
        return REPLACE_EMAIL_VALUE;
    }

    /**
     * Sets USERID to null on every retention row of the user but keeps the addresses.
     * isEmailBlocked still reports them, while getUserEmailMapping no longer returns them for that
     * user.
     */
    public void resetUserAssociationInEmailRetention(Long userId) throws Exception
    {
        UpdateQuery resetUserAssociationUq = new UpdateQueryImpl("Email_Retention");
        resetUserAssociationUq.setUpdateColumn("USERID", null);
        Criteria crit = new Criteria(Column.getColumn("Email_Retention","USERID"), userId, QueryConstants.EQUAL);
        resetUserAssociationUq.setCriteria(crit);
        ResourcesUtil.getInstance().getPersistenceRemote().update(resetUserAssociationUq);
    }
    
    /**
     * Finds, in an array of single-key objects, the one keyed by module. A null array is first
     * built from the cached info as [{module: fields}], or as an empty array when the module is
     * absent. Only the first key of each element is compared, and an element with no keys makes
     * next() throw. Returns null when nothing matches.
     */
    public JSONObject getJSONObjectForModule(JSONArray piiFieldObj, String module) throws Exception
    {
        if(piiFieldObj == null) {
            JSONObject info = getPIIFieldsInfoAsJSON();
            JSONObject modules = (info != null) ? info.optJSONObject(PIIUtil.PII_JSON_KEY) : null;
            piiFieldObj = new JSONArray();
            if(modules != null && modules.has(module)) {
                piiFieldObj.put(new JSONObject().put(module, modules.get(module)));
            }
        }
        if(piiFieldObj != null) {
            if(piiFieldObj.length()>0) {
                JSONObject curObj;
                for(int i=0; i<piiFieldObj.length(); i++) {
                    curObj = piiFieldObj.getJSONObject(i);
                    Iterator iterator = curObj.keys();
                    String curKey = (String) iterator.next();
                    if(curKey.equals(module)) {
                        return curObj;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Reads the file at the path fixed when the class loaded; a missing or unreadable file
     * surfaces as the helper's exception.
     */
    public JSONObject getEmailConfigJSONFromConfigFile() throws Exception
    {    
        return CommonUtil.getInstance().readJSONFile(EMAIL_HANDLER_CONFIG_FILE);
    }
    
    /**
     * Needs a non-empty user list. It writes a system log entry only when the builder returns a
     * message, which takes at least one REQUEST field. Every exception is logged and swallowed, so
     * the deletion flow never fails because of logging.
     */
    public void populateSystemLog(ArrayList userIdList, JSONObject piiJSON)
    {
        try
        {
            if(userIdList == null || userIdList.isEmpty()) {
                logger.log(Level.SEVERE, "NULL or empty user list provided. Hence, system log entry cannot be added.");
                return;
            }
            try
            {
                JSONObject msgJson = getPIIFieldsToDeleteInfoAsString(userIdList, piiJSON);
                if(msgJson.has("message")) {
                    String msg = msgJson.getString("message");
                    String module = msgJson.getString("module");
                    ServiceDeskUtil.getInstance().populateSystemLog(module, module, msg, "Not Defined", 2, 3);
                }
            }catch(Exception e)
            {
                logger.log(Level.SEVERE, "Exception while populating system log for PII activity : {0}", e.getMessage());
            }
        }catch(Exception e)
        {
            logger.log(Level.SEVERE, "Exception while trying populate system log for PII activity : {1}", e.getMessage());
        }
    }
    
    /**
     * moduleJson maps module names to arrays of field JSON, as getJSONObjectForModule returns.
     * Only the REQUEST entry is read. Example: users [5, 8] and REQUEST fields Phone and Mobile
     * give a message naming [5, 8], then the line "REQUEST - Phone, Mobile;" and a final "Other -
     * Email". "module" is set whenever the REQUEST key exists, but "message" only when it held at
     * least one field.
     */
    private JSONObject getPIIFieldsToDeleteInfoAsString(ArrayList userIdList, JSONObject moduleJson) throws Exception
    {
        JSONObject json = new JSONObject();
        
        String newLineStr = PIIUtil.NEWLINESTR;
        String endLineStr = PIIUtil.ENDLINESTR;
        StringBuilder systemLogMessage = new StringBuilder();
        systemLogMessage.append("Trying to anonymize PII fields for deleted users : ").append(userIdList).append(endLineStr);
        systemLogMessage.append("PII fields handled (module-wise) across busuines unit : ").append(newLineStr);
        StringBuilder piiFieldInfo = new StringBuilder();
        String fieldName;
        StringBuilder fieldsPerModule = new StringBuilder();
        JSONObject fieldObj;
        for(Iterator<?> keys = moduleJson.keys() ; keys.hasNext() ; ) {
            String module = (String) keys.next();
            if(module.equals("REQUEST")) {
                json.put("module", "Request");
                JSONArray moduleArray = moduleJson.getJSONArray(module);
                int len = moduleArray.length();
                for(int i=0; i<len; i++) {
                    fieldObj = moduleArray.getJSONObject(i);
                    fieldName = fieldObj.getString("FIELD_NAME");
                    if(fieldsPerModule.length() == 0)
                    {
                        fieldsPerModule.append(fieldName);
                    }else
                    {
                        fieldsPerModule.append(", ").append(fieldName);
                    }
                }
                if(fieldsPerModule.length() > 0) {
                    piiFieldInfo.append(module).append(" - ").append(fieldsPerModule).append(endLineStr);
                }
            }
        }
        if(piiFieldInfo.length() > 0) {
            piiFieldInfo.append("Other - Email");
            systemLogMessage.append(piiFieldInfo);
            json.put("message", systemLogMessage.toString());
        }
        return json;
    }

}
