package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ejb.PersistenceRemote;

/**
 * Reads and writes rows through the shared persistence access of ResourcesUtil.
 */
public class DataAccessUtil {

    private static final DataAccessUtil INSTANCE = new DataAccessUtil();

    private DataAccessUtil() {
    }

    public static DataAccessUtil getInstance() {
        return INSTANCE;
    }

    private PersistenceRemote persistence() throws Exception {
        return ResourcesUtil.getInstance().getPersistenceRemote();
    }

    public DataObject get(SelectQuery query) throws Exception {
        return persistence().get(query);
    }

    /** The rows of the table that match the criteria; null criteria give every row. */
    public DataObject get(String tableName, Criteria criteria) throws Exception {
        return persistence().get(tableName, criteria);
    }

    /** The rows of the table whose values equal those set in the given row. */
    public DataObject get(String tableName, Row row) throws Exception {
        return persistence().get(tableName, row);
    }

    public DataObject add(DataObject dataObject) throws Exception {
        return persistence().add(dataObject);
    }

    public DataObject update(DataObject dataObject) throws Exception {
        return persistence().update(dataObject);
    }

    public void delete(Criteria criteria) throws Exception {
        persistence().delete(criteria);
    }

    public DataObject constructDataObject() throws Exception {
        return persistence().constructDataObject();
    }
}
