/*
 * Records which records of configured notification modules need uploading, by writing rows into
 * PendingUploadRecords with a module id, a primary key value, an operation code and a timestamp.
 * getInstance builds one shared recorder and loads the static table-to-column map and the list of
 * excluded tables before returning it. addToNotificationRecord is the main path: it inspects a
 * saved DataObject and either records the base-table rows directly or, for changed child tables,
 * runs a join query (getUpdateQuery) up to the base table to find the base records affected.
 * Module, table and column metadata come from DONotificationModule, DONotificationTable and
 * DONotificationColumn, read through CacheUtil with a direct database read when the cache throws.
 * getSelectQuery and addJoins build the select over a module's base table and its joined child
 * tables, and the remaining public methods write delete or update rows directly.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.ejb.PersistenceRemote;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.supportcenter.common.ReadOnlyMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

/**
 * One shared instance is used through getInstance. The column map and the excluded-table list are
 * static, so every caller sees the same metadata loaded at first use.
 */
public class ZRDataRecorder {
 	 
    private Logger logger = Logger.getLogger(ZRDataRecorder.class.getName());
    /**
     * Operation codes stored in the OPERATIONID column: 1 for add, 2 for update, 3 for delete.
     */
    private static final Long OPERATION_ADD = 1L;
    private static final Long OPERATION_UPDATE = 2L;
    private static final Long OPERATION_DELETE = 3L;
    private static ZRDataRecorder zrDataRecorder = null;
    /**
     * Compared with ColumnDefinition.getDataType when a configured column entry is "*". Only
     * columns whose type equals this string are then selected or checked for changes.
     */
    private String textDataType = "CHAR";
    private Boolean isAddingRecords = Boolean.FALSE;
    /**
     * Table names whose presence in a change makes isValidTableList return false, so nothing is
     * recorded for that change. invalidTableMap puts PendingUploadRecords here, which keeps this
     * class's own inserts from being recorded.
     */
    private static ArrayList inValidTables = new ArrayList();
     
private HttpServletResponse response;
    /**
     * Maps each DONotificationTable NAME to its configured column names and is filled once by
     * isValidColumnMap. If the same table name is configured in several modules, the later put
     * replaces the earlier list, so only one list survives per name.
     */
    private static HashMap validColumnMap = new LinkedHashMap();
    
    /**
     * Synchronized so that only one instance is built. The instance is published only after both
     * loaders return, so if loading throws, the field stays null and the next call tries again.
     */
    public static synchronized ZRDataRecorder getInstance() throws Exception {

        if (zrDataRecorder == null) {
            ZRDataRecorder recorder = new ZRDataRecorder();
            recorder.isValidColumnMap();
            recorder.invalidTableMap();
            zrDataRecorder = recorder;
        }

        return zrDataRecorder;
    }
  
    /**
     * Reads every DONotificationModule row, cached under the key "NOTIFICATION_MODULES" together
     * with that table name. Any exception in the cached path, including one from the database read
     * inside it, falls back to a plain read that is not cached.
     */
    public DataObject getDONotificationModules() throws Exception {
    	List tableName = new ArrayList(1);
        tableName.add("DONotificationModule");
        DataObject notificationModules = null;
        try {
            notificationModules = (DataObject) CacheUtil.getFromCache("NOTIFICATION_MODULES");
            if (notificationModules == null) {
            	notificationModules = DataAccess.get("DONotificationModule"  , (Criteria) null);
                CacheUtil.addToCache("NOTIFICATION_MODULES", notificationModules, tableName);
            }
        }
        catch (Exception ex) {
        	notificationModules = DataAccess.get("DONotificationModule"  , (Criteria) null);
        }
        return notificationModules;
    }
    
    /**
     * Two checks run in order. First, any excluded table in the list gives false. Then the result
     * is true as soon as one module's configured tables contain any listed name. Example: for
     * [WorkOrder, Department], a module configuring Department returns true. A null entry in the
     * list would throw in getStringArray.
     */
    private boolean isValidTableList(List tableList) throws Exception {
        for (Object invalidTable : inValidTables) {
            if (tableList.contains(invalidTable)) {
                return false;
            }
        }
        
        DataObject dObj = null;
        Criteria cri = null;
        Row row = null;
        for (Iterator it1 = this.getDONotificationModules().getRows("DONotificationModule"); it1.hasNext(); ) {
            row = (Row) it1.next();
            dObj = getAllTables((Long) row.get("MODULEID"));
            cri = new Criteria(Column.getColumn("DONotificationTable", "NAME"), this.getStringArray(tableList.toArray()), QueryConstants.IN);
            if (dObj.getRow("DONotificationTable", cri) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Entry point after a DataObject is persisted. The steps are: gather table names, filter by
     * isValidTableList, try the add path on a module's base table, and otherwise find every module
     * touching these tables and record the base records they affect. Every exception is printed
     * and swallowed, so a recording failure never reaches the caller.
     */
    public void addToNotificationRecord(DataObject addedObj, PersistenceRemote proxy) throws Exception {

        try {
            List<String> tableList = addedObj.getTableNames();
            List<ActionInfo> operations = addedObj.getOperations();
             
            // Adds each operation row's original table name, so that tables present only as
            // operations, or under another name, still count in the checks below.
            for (Iterator i$ = operations.iterator(); i$.hasNext();) {
                Object obj = i$.next();
                ActionInfo actinfo = (ActionInfo) obj;
                Row involvedRow = actinfo.getValue();
                String involvedTable = involvedRow.getOriginalTableName();

                if (!tableList.contains(involvedTable)) {
                    tableList.add(involvedTable);
                }
            }
            
            // Stops when a change touches an excluded table or no module configures any of these
            // tables.
            if (!isValidTableList(tableList)) {
                return;
            }
            
            // One operation row with operation index 2 is enough to send the whole batch down the
            // update path instead of the add path.
            boolean isAddOperation = true;
             
            for (ActionInfo opObj : operations) {
                if (opObj.getValue().getOperationIndex() == 2) {
                    isAddOperation = false;
                    break;
                }
            }
             
            Row row = null;
            boolean isParentTableMatched = false , requestTaskModule = true,requestChargeTable = true;
	        if (isAddOperation) {
	            // Add path: the first module, in row order, whose BASETABLE appears in the change
	            // gets its base-table rows recorded, and the loop then stops. Example: a new
	            // WorkOrder saved with child rows matches the module whose base table is
	            // WorkOrder, and each WorkOrder row is written.
	            for (Iterator it = this.getDONotificationModules().getRows("DONotificationModule"); it.hasNext(); ) {
	                row = (Row) it.next();
		                if (tableList.contains((String) row.get("BASETABLE"))) {
		                    if(!(requestTaskModule &&  requestChargeTable)){
		                        continue;
		    	            }
	            		  	isParentTableMatched = true;
	            		  	updatePendingModifiedRecord((Long) row.get("MODULEID"), (String) row.get("BASETABLE"), addedObj, ZRDataRecorder.OPERATION_ADD, proxy);
	                	  	break;
	                }
	            }      
	         } 
	         
	        // Reached when the add path matched nothing, either because an update operation was
	        // present or because only child tables changed. Every module whose configured tables
	        // overlap the change is collected.
	        if (!isParentTableMatched && requestTaskModule && requestChargeTable) {
	          	ArrayList matchedModules = new ArrayList();
	          	for (Iterator it = this.getDONotificationModules().getRows("DONotificationModule"); it.hasNext(); ) {
	           	 	row = (Row) it.next();
	            	DataObject allTables = getAllTables((Long) row.get("MODULEID"));
	            	if (allTables.getRow("DONotificationTable", new Criteria(Column.getColumn("DONotificationTable", "NAME"), this.getStringArray(tableList.toArray()), QueryConstants.IN)) != null) {
	                	matchedModules.add(((Long) row.get("MODULEID")));
	            	}
	          	}
				 
				if (matchedModules.size() > 0) {
					// Special case for one module and a change to WorkOrder alone. If ISPARENT
					// went from true to false, a delete is recorded; if it went from false to
					// true, an add is recorded. Any change of ISPARENT ends processing here.
					// Without an ISPARENT change, the code falls through to the general path.
					if (tableList.size() == 1 && matchedModules.size() == 1 && tableList.contains("WorkOrder")) {
						 
						Row modifiedRow = addedObj.getRow("WorkOrder");
						List changedIndices = modifiedRow.getChangedColumnIndices();
						List<String> columnList = (List<String>) modifiedRow.getColumns();
				 
						for (int j = 0; j < changedIndices.size(); j++) {
							Integer changedColumn = (Integer) changedIndices.get(j);
							// Changed column indices count from 1 while the column list counts
							// from 0. For example, index 3 names the entry at list position 2.
							String colName = columnList.get(changedColumn-1);
							if (colName.equals("ISPARENT")) {
								Boolean currentValue = (Boolean)modifiedRow.get(changedColumn);
								Boolean oldValue = (Boolean)modifiedRow.getOriginalValue(changedColumn);	
								if(oldValue == Boolean.TRUE && currentValue == Boolean.FALSE )
								{						
									this.deleteFromModifiedRecords((Long)matchedModules.get(0), (Long)modifiedRow.get("WORKORDERID"), proxy);
									return;
								}
								if(oldValue == Boolean.FALSE && currentValue == Boolean.TRUE )
								{
									this.updatePendingModifiedRecord((Long)matchedModules.get(0), "WorkOrder", addedObj, ZRDataRecorder.OPERATION_ADD, proxy);				
								}
								return;
							}
						}
					}
					// Set when a Department row's ISDELETED goes from false to true. The affected
					// base records are then recorded as deletes instead of updates.
					boolean isBUArchived = false;
			
					if (tableList.size() == 1 && matchedModules.size() == 1 && tableList.contains("Department")) {
						 
						Row modifiedRow = addedObj.getRow("Department");
						List changedIndices = modifiedRow.getChangedColumnIndices();
						List<String> columnList = (List<String>) modifiedRow.getColumns();
				 
						for (int j = 0; j < changedIndices.size(); j++) {
							Integer changedColumn = (Integer) changedIndices.get(j);
							String colName = columnList.get(changedColumn-1);
							if (colName.equals("ISDELETED")) {
								Boolean currentValue = (Boolean)modifiedRow.get(changedColumn);
								Boolean oldValue = (Boolean)modifiedRow.getOriginalValue(changedColumn);	
								if(oldValue == Boolean.FALSE && currentValue == Boolean.TRUE )
								{						
									isBUArchived = true;
									break;
								}
							}
						}
					}
				 
					SelectQuery sql = null;
					// Only the modules collected above are visited, selected from the cached
					// module rows by MODULEID.
					for (Iterator it1 = this.getDONotificationModules().getRows("DONotificationModule",new Criteria(Column.getColumn("DONotificationModule", "MODULEID"), this.getLongArray(matchedModules.toArray()), QueryConstants.IN)); it1.hasNext(); ) {
						row = (Row) it1.next();
				  
						DataObject joinedTables = getAllTables((Long) row.get("MODULEID"));
				  
						// Affected base records are restricted to those with WorkOrder.ISPARENT
						// true. When ZRDataUploadUtil gives a from-date, they are also restricted
						// to LASTUPDATED at or after that date.
						Criteria tmpCriteria = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.valueOf(true), QueryConstants.EQUAL);
						Long zrFormDate = ZRDataUploadUtil.getInstance().getZRFromDate();
						if (zrFormDate != null) {
							Criteria dateCriteria = new Criteria(Column.getColumn("WorkOrder", "LASTUPDATED"), zrFormDate, QueryConstants.GREATER_EQUAL);
							tmpCriteria = tmpCriteria.and(dateCriteria);
						}
						// The cast requires a WritableDataObject. getOrigTableName turns the name
						// used inside the DataObject into the real table name, which the metadata
						// lookups use.
						WritableDataObject wobj = (WritableDataObject) addedObj;
						for (String joinTable : tableList) {
							String originalName = wobj.getOrigTableName(joinTable);
							// Restarted from the shared criteria for each table, so primary-key
							// conditions from an earlier table do not pile up.
							Criteria criteria = tmpCriteria;
							if (joinedTables.getRow("DONotificationTable", new Criteria(Column.getColumn("DONotificationTable", "NAME"), originalName, QueryConstants.EQUAL)) != null) {
								// joinedTables was loaded for this module's id, so this check
								// holds whenever the module has at least one table row.
								if (joinedTables.getRow("DONotificationTable", new Criteria(Column.getColumn("DONotificationTable", "MODULEID"), row.get("MODULEID"), QueryConstants.EQUAL)) != null) {
					        		  
									// Tables whose configured columns did not actually change
									// value are skipped, so edits to unwatched columns are not
									// recorded.
									if (!isValidColumn(joinTable, originalName, addedObj)) {
										continue;
									}
						    	
									// A change to the base table itself is recorded directly as an
									// update for its own rows.
									if(joinTable.equalsIgnoreCase((String) row.get("BASETABLE")))
									{
										updatePendingModifiedRecord((Long) row.get("MODULEID"), (String) row.get("BASETABLE"), addedObj, ZRDataRecorder.OPERATION_UPDATE, proxy);						    		  
									}
									else
									{
										// For a child table, only the row that getRow returns is
										// used. Its first primary-key column value becomes the
										// filter for the join query.
										Row tmpRow = addedObj.getRow(joinTable);
										if (tmpRow != null) {
											String tmpPKColumnName = (String) tmpRow.getPKColumns().get(0);
											Criteria crit = new Criteria(Column.getColumn(joinTable, tmpPKColumnName), tmpRow.get(tmpPKColumnName), QueryConstants.EQUAL);

											// getUpdateQuery queries Customer in place of
											// AaaOrganization, so the filter must name
											// Customer.CUSTOMER_ID for that case.
											if (originalName.equals("AaaOrganization")) {
												crit = new Criteria(Column.getColumn("Customer", "CUSTOMER_ID"), tmpRow.get(tmpPKColumnName), QueryConstants.EQUAL);
											}

											criteria = criteria.and(crit);
					        			        
											if (criteria != null) {
												 	 
												// A table may be configured several times under
												// different parents, and one query is run for each
												// parent entry. Example: entries with parents 5 and
												// 7 give two queries.
												ArrayList parantTableIDList = getParentTableIdList(originalName, (Long) row.get("MODULEID"));
												Long parentTableID = null;
												 	 
												for (int i = 0; i < parantTableIDList.size(); i++) {

													parentTableID = (Long) parantTableIDList.get(i);
													// The query walks from the child table up to the
													// base table and returns the base primary keys.
													// updatePendingModifiedRecord then writes one row
													// for each base row found.
													sql = getUpdateQuery((Long) row.get("MODULEID"), (String) row.get("BASETABLE"), joinTable, originalName, parentTableID);
													sql.setCriteria(criteria);
													DataObject tmpDObj = DataAccess.get(sql);
					        			        
													if (tmpDObj != null) {									
														if (isBUArchived)
						        			                {
														  	updatePendingModifiedRecord((Long) row.get("MODULEID"), (String) row.get("BASETABLE"), tmpDObj, ZRDataRecorder.OPERATION_DELETE, proxy);						        			        	
						        			            }
														else
						        			            {
						        			            	updatePendingModifiedRecord((Long) row.get("MODULEID"), (String) row.get("BASETABLE"), tmpDObj, ZRDataRecorder.OPERATION_UPDATE, proxy);
						        			            }				
													}
												}
											}
										}
									}
								}
							} 
						}
					}
				}
	        }
        }
        catch (Exception exp) {
            exp.printStackTrace();
        }
     }
    
    /**
     * Writes one PendingUploadRecords row per row of baseTable in addedObj, using only the first
     * primary-key column, cast to Long. A row whose own operation index is 1 is always written as
     * an add. Otherwise the row is a delete when a delete was requested, and an update in all
     * other cases. Example: a requested add on a row with index 2 is stored as an update. Failures
     * are printed and swallowed.
     */
    private void updatePendingModifiedRecord(Long moduleId, String baseTable, DataObject addedObj, Long operationID, PersistenceRemote proxy) throws Exception{
    	try {
 	          isAddingRecords = true;
 	          TableDefinition basetTableObj = MetaDataUtil.getTableDefinitionByName(baseTable);
 	          String pkColumnName = (String) basetTableObj.getPrimaryKey().getColumnList().get(0);
 	          Row row = null;
 	          DataObject dObj = DataAccess.constructDataObject();
              for (Iterator it = addedObj.getRows(baseTable); it.hasNext(); ) {
                  row = (Row) it.next();
 	        	  Row prow = new Row("PendingUploadRecords");
 	        	  prow.set("MODULEID", moduleId);
 	        	  prow.set("PKCOLUMNVALUE", (Long) row.get(pkColumnName));
                  prow.set("OPERATIONTIME", System.currentTimeMillis());
 	        	  if (ZRDataRecorder.OPERATION_ADD.longValue() == row.getOperationIndex()) {
 	        		  prow.set("OPERATIONID", ZRDataRecorder.OPERATION_ADD);
 	        	  }
 	        	  else if(operationID.equals(ZRDataRecorder.OPERATION_DELETE)){
 	        			 prow.set("OPERATIONID", ZRDataRecorder.OPERATION_DELETE);
 	        	  }
 	        	  else {
 	        		  prow.set("OPERATIONID", ZRDataRecorder.OPERATION_UPDATE);
 	        	  }								
 	        	  dObj.addRow(prow);
 	          }

 	          // Inserts are serialized on this instance, so concurrent recorders do not interleave
 	          // their batches.
 	          synchronized (this) {
 	        	  DataAccess.add(dObj);
 	          }
 	    }
    	  catch (Exception ex) {
    		  ex.printStackTrace();
    	  }
        	
       	  isAddingRecords = false;
    }

    /**
     * A WorkOrder row is recorded as a delete under the module whose BASETABLE names that table.
     * Rows from the three WorkOrder link tables are instead recorded as an update of their
     * WORKORDERID under the WORKORDER module. That update depends on recordModifiedEntity, which
     * writes only when import is enabled.
     */
    public void deleteFromModifiedRecords(Row removedRow, PersistenceRemote proxy) throws Exception {
    	
    	String baseTable = removedRow.getOriginalTableName();
		boolean isModuleMatched = Boolean.FALSE;
		if("WorkOrder".equalsIgnoreCase(baseTable)) {
			isModuleMatched = Boolean.TRUE;
		}
			
		if(isModuleMatched){
			Row row =  this.getDONotificationModules().getRow("DONotificationModule", new Criteria(Column.getColumn("DONotificationModule", "BASETABLE"), baseTable, QueryConstants.EQUAL, false));
			if (row != null) {
	           Long moduleId = (Long) row.get("MODULEID");
	           TableDefinition basetTableObj = MetaDataUtil.getTableDefinitionByName(baseTable);
	           String pkColumnName = (String) basetTableObj.getPrimaryKey().getColumnList().get(0);
	           
	           this.deleteFromModifiedRecords(moduleId, (Long) removedRow.get(pkColumnName), proxy);	           
			}			
	    }
			
		if("WorkOrder_Queue".equalsIgnoreCase(baseTable) || "WorkOrder_Account".equalsIgnoreCase(baseTable) || "WorkOrder_ServiceCTR".equalsIgnoreCase(baseTable))
		{
			this.recordModifiedEntity("WORKORDER", baseTable, "WORKORDERID", removedRow);
		}
	    
    }
    
    /**
     * Writes a single delete row without checking whether import is enabled. Errors are printed
     * and swallowed.
     */
    public void deleteFromModifiedRecords(Long moduleId, Long pkColumnValue, PersistenceRemote proxy)
            throws Exception{
	        isAddingRecords = true;
	         try {
	        	 DataObject dObj = DataAccess.constructDataObject();
	        	 Row row = new Row("PendingUploadRecords");
	             row.set("MODULEID", moduleId);
	             row.set("PKCOLUMNVALUE", pkColumnValue);
	             row.set("OPERATIONID", ZRDataRecorder.OPERATION_DELETE);
	             row.set("OPERATIONTIME", System.currentTimeMillis());
	             dObj.addRow(row);
	             synchronized (this) {
	            	 DataAccess.add(dObj);
	             }
	         }catch (Exception exp) {
	             exp.printStackTrace();
	         }
	         isAddingRecords = false;
        
    }
    
/**
 * Builds a MODULEID to NAME map from the cached module rows. It returns null, not an empty map,
 * when no modules are configured, so callers must check for null.
 */
public ReadOnlyMap<Long, String> getModules() throws Exception 
{
	DataObject newdaob=getInstance().getDONotificationModules();
	HashMap newModuels = new HashMap();
	Iterator md =newdaob.getRows("DONotificationModule");
	while(md.hasNext()){
		Row row = (Row)md.next();
		newModuels.put(row.get("MODULEID"),row.get("NAME"));
		
	}
	
	if(newModuels == null || newModuels.size() == 0) {
		return null;
	}
	ReadOnlyMap<Long,String> readOnlyModules = new ReadOnlyMap(newModuels);

	return readOnlyModules;
}


    /**
     * Finds a module whose NAME or BASETABLE equals the given string and returns the first
     * matching row's id, or null when nothing matches.
     */
    public Long getNotificationModuleID(String moduleName) throws Exception {
        Long moduleId = null;

        Criteria cri = new Criteria(Column.getColumn("DONotificationModule", "NAME"), moduleName, QueryConstants.EQUAL, false);
        Criteria cri1 = new Criteria(Column.getColumn("DONotificationModule", "BASETABLE"), moduleName, QueryConstants.EQUAL, false);
        cri = cri.or(cri1);
        Row row = null;
        row = getDONotificationModules().getRow("DONotificationModule", cri);

        if (row != null) {
            moduleId = (Long) row.get("MODULEID");
        }

        return moduleId;
    }
    
    /**
     * Matches only on NAME and logs the result, null included, at INFO level.
     */
    public String getBaseTableName(String moduleName) throws Exception {
        String baseTableName = null;
        Criteria criteria = new Criteria(Column.getColumn("DONotificationModule", "NAME"), moduleName, QueryConstants.EQUAL, false);
        Row row = null;
        row = getDONotificationModules().getRow("DONotificationModule", criteria);
        if (row != null) {
            baseTableName = (String) row.get("BASETABLE");
        }
        logger.log(Level.INFO, "baseTableName is {0}", baseTableName);
        return baseTableName;
    }

    /**
     * Selects from the base table, sorted ascending on its first primary-key column, and adds the
     * base columns configured for this module, skipping "*". A null key list leaves the query
     * without criteria, so it covers all rows. The base table must have a DONotificationTable row
     * in this module, or getTableID throws.
     */
    public SelectQuery getSelectQuery(Long moduleId, String baseTable, ArrayList pkColumnValues) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable(baseTable));
        TableDefinition basetTableObj = MetaDataUtil.getTableDefinitionByName(baseTable);
        basetTableObj.getColumnList();
        String pkColumnName = (String) basetTableObj.getPrimaryKey().getColumnList().get(0);
        Column col = Column.getColumn(baseTable, pkColumnName);
        SortColumn sc = new SortColumn(col, true);
        sql.addSortColumn(sc);        
        DataObject dObj = getAllTables(moduleId);        
        ArrayList selectColumnList = getNotificationColumnName(getTableID(dObj, baseTable));
        String selectColumn = null;
        for (int i = 0; i < selectColumnList.size(); i++) {
            selectColumn = (String) selectColumnList.get(i);
            if (selectColumn != null && !selectColumn.equalsIgnoreCase("*")) {
                sql.addSelectColumn(Column.getColumn(baseTable, selectColumn));
            }
        }

        this.addJoins(sql, baseTable, moduleId);

        if (pkColumnValues != null) {
            Criteria cri = new Criteria(Column.getColumn(baseTable, pkColumnName), pkColumnValues.toArray(), QueryConstants.IN);
            sql.setCriteria(cri);
        }

        return sql;
    }
    
    /**
     * Adds a left join for every configured table that has a parent, using each foreign key the
     * metadata reports between parent and child. Tables without JOINWITH are joined by name and
     * their configured columns are selected; a "*" entry expands to every column of the text type,
     * and "null" entries are skipped. With JOINWITH set, only foreign keys containing that column
     * are used, the aliases are applied, and a child alias is required. A failure on one join is
     * logged at FINE and does not stop the others.
     */
    private void addJoins(SelectQuery sql, String baseTable, Long moduleId) throws Exception {
        DataObject dObj = null;
        dObj = getAllTables(moduleId);
        Row row = null;
        Join join = null;
        String childTable = null;
        String parentTable = null;
        ForeignKeyDefinition fkd = null;
        String[] parentColumnId = null;
        String[] childColumnId = null;
        Long parentTableId = null;
        for (Iterator it = dObj.getRows("DONotificationTable"); it.hasNext(); ) {
            row = (Row) it.next();
            parentTableId = (Long) row.get("PARENTTABLEID");
            if (parentTableId != null) {
                childTable = (String) row.get("NAME");
                parentTable = getParentTable(dObj, parentTableId);
                String joinWith = (String) row.get("JOINWITH");
                String childTableAlias = (String) row.get("ALIAS");
                Long tableID = (Long) row.get("TABLEID");
                String parentTableAlias = getParentTableAlias(dObj, (Long) row.get("PARENTTABLEID"));
                List<ForeignKeyDefinition> fkdList = MetaDataUtil.getForeignKeys(parentTable, childTable);
                List<ColumnDefinition> columnList = null;
                String masterTableName = null;
                if (fkdList != null) {
                    for (Iterator i$ = fkdList.iterator(); i$.hasNext();) {
                        fkd = (ForeignKeyDefinition) i$.next();
                        String definedColumn = null;
                        try {
                            // A lookup failure leaves definedColumn null, which selects the
                            // reversed column direction below.
                            definedColumn = MetaDataUtil.getDefinedColumnName(parentTable, (String) fkd.getFkColumns().get(0));
                        }
                        catch(Exception e) {
                        }
                        // The side that defines the FK column decides the join direction
                        if (definedColumn != null) {
                            parentColumnId = this.getStringArray(fkd.getFkColumns().toArray());
                            childColumnId = this.getStringArray(fkd.getFkRefColumns().toArray());
                        }
                        else {
                            childColumnId = this.getStringArray(fkd.getFkColumns().toArray());
                            parentColumnId = this.getStringArray(fkd.getFkRefColumns().toArray());
                        }
                        try {
                            ArrayList selectColumn = getNotificationColumnName(tableID);
                            if (joinWith == null) {
                                join = new Join(parentTable, childTable, parentColumnId, childColumnId, Join.LEFT_JOIN);
                                sql.addJoin(join);
                                String column = null;
                                if (!selectColumn.isEmpty()) {
                                    for (int i = 0, size = selectColumn.size(); i < size; ++i) {
                                        column = (String) selectColumn.get(i);
                                        if (!column.equalsIgnoreCase("*") && !column.equalsIgnoreCase("null")) {
                                            sql.addSelectColumn(Column.getColumn(childTable, column));
                                        }
                                        else if(column.equalsIgnoreCase("*")){
                                     	   columnList = MetaDataUtil.getTableDefinitionByName(childTable).getColumnList();
                                            if (columnList != null) {
                                                for (ColumnDefinition cd : columnList) {
                                                    if (cd.getDataType().equals(textDataType)) {
                                                        sql.addSelectColumn(Column.getColumn(childTable, cd.getColumnName()));
                                                    }
                                                }
                                            }                                    	   
                                        }
                                    }
                                }
                            }
                            else if ((joinWith != null) && (fkd.getFkColumns().contains(joinWith))) {
                                if (parentTableAlias == null) {
                                    parentTableAlias = parentTable;
                                }
                                if (childTableAlias != null) {
                                    String column = null;
                                    join = new Join(parentTable, childTable, parentColumnId, childColumnId, parentTableAlias, childTableAlias, Join.LEFT_JOIN);
                                    sql.addJoin(join);
                                    for (int i = 0, size = selectColumn.size(); i < size; ++i) {
                                        column = (String) selectColumn.get(i);
                                        if (!column.equalsIgnoreCase("*") && !column.equalsIgnoreCase("null")) {
                                            sql.addSelectColumn(Column.getColumn(childTableAlias, column));
                                        }
                                    }
                                }
                            }
                        }
                        catch (Exception ex) {
                            logger.log(Level.FINE, "Exception is getting while trying to join " + ex);
                        }
                    }
                }
            }
        }
    }
  
    
    /**
     * Throws NullPointerException when no entry has this TABLEID, because the result of getRow is
     * dereferenced directly.
     */
    private String getParentTable(DataObject dObj, Long parentTableId) throws Exception {
        return (String) dObj.getRow("DONotificationTable", new Criteria(Column.getColumn("DONotificationTable", "TABLEID"), parentTableId, QueryConstants.EQUAL)).get("NAME");
    }
    
    /**
     * Returns the parent entry's ALIAS, which may be null. The caller then falls back to the table
     * name.
     */
    private String getParentTableAlias(DataObject dObj, Long parentTableId) throws Exception {
        return (String) dObj.getRow("DONotificationTable", new Criteria(Column.getColumn("DONotificationTable", "TABLEID"), parentTableId, QueryConstants.EQUAL)).get("ALIAS");
    }
    
    /**
     * Uses the first entry with this NAME and throws when the table is not configured for the
     * module.
     */
    private Long getTableID(DataObject dObj, String tableName) throws Exception {
        return (Long) dObj.getRow("DONotificationTable", new Criteria(Column.getColumn("DONotificationTable", "NAME"), tableName, QueryConstants.EQUAL)).get("TABLEID");
    }
 
    /**
     * Cached per module under "NOTIFICATION_TABLES" followed by the id. Module 4, for example,
     * uses "NOTIFICATION_TABLES4". The result holds only that module's DONotificationTable rows.
     */
    private DataObject getAllTables(Long moduleId) throws Exception {
    	List tableName = new ArrayList(1);
        tableName.add("DONotificationTable");
        DataObject modifiedTables = null;
        try {
            modifiedTables = (DataObject) CacheUtil.getFromCache("NOTIFICATION_TABLES" + moduleId);
            if (modifiedTables == null) {
            	modifiedTables = DataAccess.get("DONotificationTable", new Criteria(Column.getColumn("DONotificationTable", "MODULEID"), moduleId, QueryConstants.EQUAL));
                CacheUtil.addToCache("NOTIFICATION_TABLES" + moduleId, modifiedTables, tableName);
            }
        }
        catch (Exception ex) {
        	modifiedTables = DataAccess.get("DONotificationTable", new Criteria(Column.getColumn("DONotificationTable", "MODULEID"), moduleId, QueryConstants.EQUAL));
        }
        return modifiedTables;
    }
 
    /**
     * Converts each element with toString, so a null element throws NullPointerException.
     */
    private String[] getStringArray(Object[] columnNames) {
        String tmp[] = new String[columnNames.length];
        int i = 0;
        for (Object tmpColumnName : columnNames) {
            tmp[i++] = tmpColumnName.toString();
        }
        return tmp;
    }
    
    /**
     * Parses each element's text as a Long, so elements must be numeric. Anything else throws
     * NumberFormatException.
     */
    private Long[] getLongArray(Object[] columnNames) {
        Long tmp[] = new  Long[columnNames.length];
        int i = 0;
        for (Object tmpColumnName : columnNames) {
            tmp[i++] = new Long(tmpColumnName.toString());
        }
        return tmp;
    }
    
    /**
     * Writes one delete row per given value under the module found by tableName. Nothing is
     * written when no module matches. An empty array adds an empty DataObject. Errors are logged
     * at INFO.
     */
    public void deleteModifiedRow(Long pkColumnValue[], String tableName, String columnName) throws Exception {
        try {
            Long moduleID = getNotificationModuleID(tableName);
            DataObject deletemodifiedDO = DataAccess.constructDataObject();
            Criteria criteria = new Criteria(Column.getColumn(tableName, columnName), pkColumnValue, QueryConstants.IN);
            if (moduleID != null && criteria != null) {
                for (int i = 0; i < pkColumnValue.length; i++) {
                    Long woID = pkColumnValue[i];
                    Row modifiedRow = new Row("PendingUploadRecords");
                    modifiedRow.set("MODULEID", moduleID);
                    modifiedRow.set("PKCOLUMNVALUE", woID);
                    modifiedRow.set("OPERATIONID", ZRDataRecorder.OPERATION_DELETE);
                    modifiedRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
                    deletemodifiedDO.addRow(modifiedRow);
                }
                DataAccess.add(deletemodifiedDO);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Unable to add delete operation id {0}", ex);
        }
    }
    
    /**
     * Collects PARENTTABLEID from every entry with this NAME in the module. An entry without a
     * parent contributes null.
     */
    private ArrayList getParentTableIdList(String tableName, Long moduleId) throws Exception {
    	Long parentTableID = null;
        ArrayList aList = new ArrayList();
        DataObject baseTableDO = getAllTables(moduleId);
        Criteria criteria = new Criteria(Column.getColumn("DONotificationTable", "NAME"), tableName,
        QueryConstants.EQUAL, false);
        if (criteria != null) {
            Row row = null;
            for (Iterator it = baseTableDO.getRows("DONotificationTable", criteria); it.hasNext();) {
                row = (Row) it.next();
                aList.add(row.get("PARENTTABLEID"));
            }
        }
        return aList;
    }
    
    /**
     * Filters the cached DONotificationColumn rows by TABLEID. On an exception it prints the error
     * and returns whatever names were collected, possibly none.
     */
    private ArrayList getNotificationColumnName(Long modifiedTableID) {
        ArrayList selectColumnList = new ArrayList();
        try{
             Criteria criteria = new Criteria(new Column("DONotificationColumn", "TABLEID"), modifiedTableID, QueryConstants.EQUAL);
             DataObject modifiedColumnDO = getModifiedColumn();
             Row row = null;
             for(Iterator it = modifiedColumnDO.getRows("DONotificationColumn", criteria); it.hasNext();) {
                 row = (Row) it.next();
                 selectColumnList.add(row.get("NAME"));
             }
         } catch (Exception ex) {
            ex.printStackTrace();
        }
        return selectColumnList;
    }
     
    /**
     * Caches every DONotificationColumn row under one key, since callers filter by TABLEID
     * afterwards.
     */
    private DataObject getModifiedColumn() throws Exception {
        List tableNames = new ArrayList(1);
        tableNames.add("DONotificationColumn");
        DataObject notificationColumn = null;
        try {
            notificationColumn = (DataObject) CacheUtil.getFromCache("NOTIFICATION_COLUMN");
            if (notificationColumn == null) {
                notificationColumn = DataAccess.get("DONotificationColumn", (Criteria) null);
                CacheUtil.addToCache("NOTIFICATION_COLUMN", notificationColumn, tableNames);
            }
        }
        catch (Exception ex) {
        	notificationColumn = DataAccess.get("DONotificationColumn", (Criteria) null);
        }
        return notificationColumn;
    }
 
    /**
     * Builds a query that starts at the changed table, selects its primary key, and left-joins one
     * level at a time up the configured parent chain. It adds the base table's primary key and
     * returns once the base table is joined. Example: for child C under parent P under base B, it
     * joins C to P, then P to B, and selects B's key. If no foreign key links a level, the loop
     * stops and the query is returned without the base key.
     */
    private SelectQuery getUpdateQuery(Long moduleId, String baseTable, String refrenceTable, String refTableOriginalName, Long modifiedTableID) throws Exception {
        DataObject dObj = getAllTables(moduleId);
        String parentTable = getParentTable(dObj, modifiedTableID);
        if (refTableOriginalName.equals("AaaOrganization")) {
            refTableOriginalName = "Customer";
        }
        TableDefinition basetTableObj = MetaDataUtil.getTableDefinitionByName(refTableOriginalName);
        String pkColumnName = (String) basetTableObj.getPrimaryKey().getColumnList().get(0);
        SelectQuery sql = new SelectQueryImpl(Table.getTable(refTableOriginalName));
        sql.addSelectColumn(Column.getColumn(refTableOriginalName, pkColumnName));
        Join join = null;
        ForeignKeyDefinition fkd = null;
        String[] parentColumnId = null;
        String[] childColumnId = null;
        boolean isBaseTable = false;
        Long parentTableID = null;
        // Walk up the parent chain, joining each level, until the base table is reached
          while(true){
        // Only the first foreign key between the current table and its parent is used for each
        // level.
        List<ForeignKeyDefinition> fkdList = MetaDataUtil.getForeignKeys(refTableOriginalName, parentTable);
        if (fkdList == null) {
            break;
        }
        fkd = fkdList.get(0);
        if (fkd == null) {
            break;
        }
        String columnAilas = null;
        parentColumnId = this.getStringArray(fkd.getFkColumns().toArray());
        childColumnId = this.getStringArray(fkd.getFkRefColumns().toArray());
        join = new Join(refTableOriginalName, parentTable, childColumnId, parentColumnId, Join.LEFT_JOIN);
        sql.addJoin(join);
        if (parentTable.equalsIgnoreCase(baseTable)) {       	
            TableDefinition bTableObj = MetaDataUtil.getTableDefinitionByName(parentTable);
            String pkName = (String) bTableObj.getPrimaryKey().getColumnList().get(0);
            sql.addSelectColumn(Column.getColumn(parentTable, pkName));
            return sql;
           }else {
        	   
        	    if(refTableOriginalName.equals("Cusomert")){
            	  refTableOriginalName = "AaaOrganization";
            	}
          	 
            refTableOriginalName = parentTable; 
    
            // Moves one level up. The grandparent's id is looked up from the current parent entry,
            // and the parent's own id is then found by name. A missing grandparent means the next
            // level is taken to be the base table.
            parentTableID = getParentTableID(moduleId, modifiedTableID);
            
            modifiedTableID = getTableID(dObj, refTableOriginalName);
            
            if(parentTableID == null){
        	 parentTable = baseTable;	   
            }
            else{
            parentTable = getParentTable(dObj, parentTableID);
            }
        }
        }
        return sql; 
    }
    
    /**
     * Returns null for a top-level entry and throws when no entry has this TABLEID.
     */
    private Long getParentTableID(Long moduleId, Long tableId) throws Exception{
    	
    	 DataObject dObj = getAllTables(moduleId);
	     return (Long) dObj.getRow("DONotificationTable", new Criteria(Column.getColumn("DONotificationTable", "TABLEID"), tableId, QueryConstants.EQUAL)).get("PARENTTABLEID");
    	
    }
    
    /**
     * Returns true as soon as one configured column of the real table differs between its original
     * and current value in any row of that table in the DataObject. A "*" entry checks every
     * column of the text type. The comparison uses Objects.equals, so null to null is not a
     * change. A table with no configured list always gives false. Example: with [SUBJECT]
     * configured, a row whose SUBJECT changes from "a" to "b" returns true.
     */
    private boolean isValidColumn(String tableName, String org_tableName, DataObject addedObj) throws Exception {  	
    	boolean isValidColumn = false;	
        ArrayList<String> validcolumnList = (ArrayList<String>) validColumnMap.get(org_tableName);

        if (validcolumnList != null) {
        	for(String columnName : validcolumnList){
	        		for (Iterator rowItr = addedObj.getRows(tableName); rowItr.hasNext(); ) {
                        Row daobRow = (Row) rowItr.next();
                        List<ColumnDefinition> columnList = null;
	                    if (columnName.equalsIgnoreCase("*")) {
		                    columnList = MetaDataUtil.getTableDefinitionByName(org_tableName).getColumnList();
	                        if (columnList != null) {
	                            for (ColumnDefinition cd : columnList) {
	                            	if (cd.getDataType().equals(textDataType)) {
	                                    if (!Objects.equals(daobRow.getOriginalValue(cd.getColumnName()), daobRow.get(cd.getColumnName()))) {
	                                    	isValidColumn = true;
	                                        break;
	                                    }
	                                    
	                                }
	                            }
	                        }
	                    }
	                    else
	                    {
	                    	if (!Objects.equals(daobRow.getOriginalValue(columnName), daobRow.get(columnName))) {
	                            isValidColumn = true;
	                            break;
	                        }	
	                    }
                      
                    }
                }
        }
      
        return isValidColumn;
    }    
    
    /**
     * Reads DONotificationTable for all modules at once and stores each entry's configured column
     * names under its table name.
     */
    private void isValidColumnMap() throws Exception{
        new ArrayList();
        SelectQuery sqTable = new SelectQueryImpl(Table.getTable("DONotificationTable"));
        sqTable.addSelectColumn(Column.getColumn("DONotificationTable", "*"));
        DataObject dObjTable = DataAccess.get(sqTable);
        Iterator itTable = dObjTable.getRows("DONotificationTable");

        while(itTable.hasNext()) {
            Row rowTable = (Row)itTable.next();
            ArrayList columnList = this.getNotificationColumnName((Long)rowTable.get("TABLEID"));
            validColumnMap.put(rowTable.get("NAME"), columnList);
        }
        
    }
     
    /**
     * Excludes the recorder's own target table from recording.
     */
    private void invalidTableMap() throws Exception{
        inValidTables.add("PendingUploadRecords");
     }
       
    /**
     * When import is enabled, writes one delete row per value under the module found by tableName.
     * Example: values [10, 11] produce two rows. Nothing is written when no module matches, and
     * errors are logged at INFO.
     */
    public void recordingDeletedEntity(Long pkColumnValue[], String tableName, String columnName) throws Exception {
    	if(ZRDataUploadUtil.getInstance().isZRImportEnabled()){
			try {
				Long moduleID = getNotificationModuleID(tableName);
				DataObject deleteIndexDO = DataAccess.constructDataObject();
				Criteria criteria = new Criteria(Column.getColumn(tableName, columnName), pkColumnValue, QueryConstants.IN);
				if (moduleID != null && criteria != null) {
					for (int i = 0; i < pkColumnValue.length; i++) {

						Long woID = pkColumnValue[i];
						Row row = new Row("PendingUploadRecords");
						row.set("MODULEID", moduleID);
						row.set("PKCOLUMNVALUE", woID);
						row.set("OPERATIONID", ZRDataRecorder.OPERATION_DELETE);
						row.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
						deleteIndexDO.addRow(row);
					}
					DataAccess.add(deleteIndexDO);
				}
			} catch (Exception ex) {
				logger.log(Level.INFO, "Unable to add delete operation id {0}", ex);
			}
    	}
	}
    
	/**
	 * When import is enabled, writes one update row for each row of tableName, taking the key from
	 * columnName. A null value in that column throws NullPointerException on unboxing.
	 */
	public void recordModifiedEntity(DataObject modifiedWO, String moduleName, String tableName, String columnName) throws Exception {
		if(ZRDataUploadUtil.getInstance().isZRImportEnabled()){
	        Row modifiedRow = null;
	        DataObject modifiedObj = DataAccess.constructDataObject();
	        Long moduleID = getNotificationModuleID(moduleName);
	        Iterator it = modifiedWO.getRows(tableName);
	        while (it.hasNext()) {
	           modifiedRow = (Row) it.next();
	           long WorkorderId = (Long)modifiedRow.get(columnName);
	           Row row = new Row("PendingUploadRecords");
	           row.set("MODULEID", moduleID);
	           row.set("PKCOLUMNVALUE", WorkorderId);
	           row.set("OPERATIONID", ZRDataRecorder.OPERATION_UPDATE);
	           row.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
	           modifiedObj.addRow(row);            
	            }
	            DataAccess.add(modifiedObj);
		   }
		}
	
	/**
	 * Single-row form of the method above, used for rows removed from the WorkOrder link tables.
	 */
	public void recordModifiedEntity(String moduleName, String tableName, String columnName, Row modifiedRow) throws Exception {
		if(ZRDataUploadUtil.getInstance().isZRImportEnabled()){		    
	        Long moduleID = getNotificationModuleID(moduleName);
	        DataObject modifiedObj = DataAccess.constructDataObject();
	        long WorkorderId = (Long)modifiedRow.get(columnName);
	        Row row = new Row("PendingUploadRecords");
	        row.set("MODULEID", moduleID);
	        row.set("PKCOLUMNVALUE", WorkorderId);
	        row.set("OPERATIONID", ZRDataRecorder.OPERATION_UPDATE);
	        row.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
	        modifiedObj.addRow(row);            
	        DataAccess.add(modifiedObj);
	   }
	}

}
