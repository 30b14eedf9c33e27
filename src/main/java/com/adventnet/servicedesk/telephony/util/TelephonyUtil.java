/*
 * Reads technician rows from the HelpDeskCrew table through two cached queries. Each query returns
 * TECHNICIANID together with one non-null column, SIPUSER or EXTENSION. Each list has its own
 * cache key tied to the HelpDeskCrew table. AvayaCallServer uses the extension list to decide
 * which terminals to listen on.
 */
package com.adventnet.servicedesk.telephony.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.cache.CacheManager;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class TelephonyUtil {
    
    private static TelephonyUtil teleUtil = null;
    private static Logger logger = Logger.getLogger(TelephonyUtil.class.getName());
    
    /** Creates a new instance of TelephonyUtil */
    public TelephonyUtil() throws Exception {}
    
    /**
     * To get the singleton instance of this class.
     * @return TelephonyUtil - The singleton instance of this class.
     */
    public static TelephonyUtil getInstance() throws Exception {
        // Lazily creates the shared instance. The constructor is public, so other instances can
        // still be made directly.
        if(teleUtil == null) {
            teleUtil = new TelephonyUtil();
        }
        return teleUtil;
    }
    
    /**
     * Returns the Id of each technician and their SIP user in a dataobject
	*/
    
    public DataObject getExtensionList() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("HelpDeskCrew");
        // A cache miss and a cached null look the same here. Both lead to running the query below.
        DataObject dobj = (DataObject) CacheManager.getCacheRepository().getFromCache("EXTENSION_LIST", tableNames, true);
         if(dobj == null){
            SelectQuery query = new SelectQueryImpl(new Table("HelpDeskCrew"));
            Column selCol = new Column("HelpDeskCrew", "TECHNICIANID");
            Column selCol1 = new Column("HelpDeskCrew", "SIPUSER");
            // comparison 1 against null: rows where the column is set
            Criteria criteria = new Criteria(selCol1, null, QueryConstants.NOT_EQUAL);
            query.addSelectColumn(selCol);
            query.addSelectColumn(selCol1);
            query.setCriteria(criteria);
            dobj = DataAccess.get(query);
            // An empty result becomes null before caching, so when no rows exist the query runs
            // again on every call.
            if(dobj.isEmpty())
                dobj = null;
            CacheManager.getCacheRepository().addToCache("EXTENSION_LIST", dobj, tableNames);
          }
     return dobj;
    }
    
    public DataObject getTechExtensionList() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("HelpDeskCrew");
        // Uses a separate cache key from getExtensionList, so the two lists are cached and
        // refreshed independently.
        DataObject dobj = (DataObject) CacheManager.getCacheRepository().getFromCache("TECH_EXTENSION_LIST", tableNames, true);
         if(dobj == null) {
            SelectQuery query = new SelectQueryImpl(new Table("HelpDeskCrew"));
            Column selCol = new Column("HelpDeskCrew", "TECHNICIANID");
            Column selCol1 = new Column("HelpDeskCrew", "EXTENSION");
            // comparison 1 against null: rows where the column is set
            Criteria criteria = new Criteria(selCol1, null, QueryConstants.NOT_EQUAL);
            query.addSelectColumn(selCol);
            query.addSelectColumn(selCol1);
            query.setCriteria(criteria);
            dobj = DataAccess.get(query);
            // As above, an empty result is cached as null, so the caller sees null and the query
            // is repeated on the next call.
            if(dobj.isEmpty()) 
                dobj = null;
            CacheManager.getCacheRepository().addToCache("TECH_EXTENSION_LIST", dobj, tableNames);
          }
     return dobj;
    }
 }
