/*
 * Copies column values from a DataObject into a Struts ActionForm by calling its setters
 * reflectively. The map's keys are "table:column" and its values are the property suffix appended
 * to "set". updateDOTOForm first indexes one row per table, then resolves each key to a row and a
 * setter, and wraps any failure in an APIV2Exception carrying a status message form. Also provides
 * single-criteria equality lookups and delete-by-key through the remote persistence.
 */
package com.calvodex.supportcenter.apiv2.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.struts.action.ActionForm;

/**
 * ExecuterUtil - Generic Util Class to handle common activities like Updating DOTO to Form and Common Query
 */
public class ExecuterUtil{
    private static Logger logger = Logger.getLogger(ExecuterUtil.class.getName());
    private static ExecuterUtil executerUtil=null;
    /**
     * Set at the start of each updateDOTOForm call and read in its catch block to build the error
     * message form.
     */
    protected MessageUtil messageUtil =null;

  /**
   * Lazily creates the shared instance on the first call.
   */
  public static ExecuterUtil getInstance() throws Exception{
        if(executerUtil==null){
              executerUtil = new ExecuterUtil();
            }

        return executerUtil;
        }
    /**
     * Mutates the caller's dbTOJForm: every handled entry is removed, including ones whose table
     * had no row, so after a normal return only "uvhPKColumn" and "uvhFKList" can remain.
     */
    public void updateDOTOForm(DataObject dob,ActionForm form,HashMap dbTOJForm) throws Exception {
        messageUtil = MessageUtil.getInstance();
        try{
        HashMap tableRows = new HashMap();
        loadDOTOHash(dob,tableRows);
        Iterator it = dbTOJForm.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            String dbColumn = (String)(pair.getKey());
            if("uvhPKColumn".equals(dbColumn) || "uvhFKList".equals(dbColumn)){                
                continue;
            }
            loadRowToFormValues(dbColumn,dbTOJForm,tableRows,form);
            it.remove(); // avoids a ConcurrentModificationException
        }
        }catch (Exception e) {
            logger.log(Level.SEVERE, "Error occuered while loading DB attributes to form  {0}", e);
            e.printStackTrace();
            // The original exception is only logged; callers receive this exception with the
            // message key for database load errors.
            APIV2Exception apiEx = new APIV2Exception("Error Occuered While Loading DB Attributes to Form");
            apiEx.setStatusMessageForm(messageUtil.constructMSGForm("error", "sdp.common.error.database.loadingdata"));
        throw apiEx;
        }
    }
/**
 * getRow yields a single row per table, so a table holding several rows contributes only one to
 * the copy.
 */
private void loadDOTOHash(DataObject updateEntityDO,HashMap tableRows) throws Exception {
    List tableList = updateEntityDO.getTableNames();
    for (Object tableName : tableList) {
        //addition row to tableRows
        tableRows.put(tableName,updateEntityDO.getRow(tableName.toString()));
    }
}
/**
 * For example key "T:COL" with value "Title" selects table T's row, setter setTitle and column
 * COL. Returns false and leaves the form untouched when T is absent. A key without ':' makes
 * substring(0, -1) throw.
 */
private Boolean loadRowToFormValues(String dbColumn,HashMap dbTOJForm,HashMap tableRows,ActionForm form) throws Exception {
    String tableName = dbColumn.substring(0,dbColumn.indexOf(":"));
    Row row = (Row) tableRows.get(tableName);  
    if (row == null) {
        return false;
    }
    Class[] params = new Class[1];
    // Lookup is by exact parameter types, so the setter must declare a single parameter of type
    // Object.
    params[0] = new Object().getClass();
    Object[] paramsObj = new Object[1];
    String formMethodStr = "set"+(String)dbTOJForm.get(dbColumn);
    Method formMethod = getFormMethod(form.getClass(),formMethodStr,params);

    dbColumn = dbColumn.substring(dbColumn.indexOf(":")+1);
    paramsObj[0] = row.get(dbColumn);
    formMethod.invoke(form, paramsObj);
    return true;
}
/**
 * Walks up the superclass chain one level per NoSuchMethodException and stops before
 * org.apache.struts.action.ActionForm, rethrowing when no class below it declares the method.
 */
public Method getFormMethod(Class formClass,String formMethodStr, Class[] params) throws Exception {
    try {
        return formClass.getDeclaredMethod(formMethodStr, params);
    } catch (NoSuchMethodException e) {
        if (!formClass.getSuperclass().getName().equals("org.apache.struts.action.ActionForm")) {
            return getFormMethod(formClass.getSuperclass(), formMethodStr, params);
        } else {
            throw e;
        }
    }
}
  
  //Returns the Matching Row, for passed tablename, controlled by passedColumn and value
    public Row getMatchingRow(String tableName, String passedColumn, Object value) throws Exception {
        Criteria c = new Criteria(Column.getColumn(tableName, passedColumn), value, QueryConstants.EQUAL);
        DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().get(tableName, c);
        Row row = null;
        // When no row matches, the table is absent from the result, so null is returned.
        if (dObject.containsTable(tableName)) {
            row = dObject.getRow(tableName);
        }
        return row;
    }
	
	//Returns the Matching DataObject, for passed tablename, controlled by passedColumn and value
	public DataObject getMatchingDO(String tableName, String passedColumn, Object value) throws Exception {
        Criteria c = new Criteria(Column.getColumn(tableName, passedColumn), value, QueryConstants.EQUAL);
        DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().get(tableName, c);
       
        return dObject;
    }

    public static void deleteObjectFromDB(String tableName,String pkColumn,Object pkValue) throws Exception{

        // Only the key column is set on the row, so the delete is driven by that key value alone.
        Row delRow = new Row(tableName);
        delRow.set(pkColumn, pkValue);
        ResourcesUtil.getInstance().getPersistenceRemote().delete(delRow);
    }
}
