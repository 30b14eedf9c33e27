/*
 * Sets boolean "has" flags on WorkOrder rows that have at least one matching row in a related
 * table, for four table/column pairs in turn, then writes "true" to a GlobalConfig migration
 * marker and suspends the HasColumnsMigrationTemplate task. executeTask suspends the work engine's
 * current transaction first, so all reads and writes run outside it, and resumes it in the finally
 * block. updateHasValuesForWorkOrder pages through WorkOrder inner-joined with the child table,
 * ordered by WORKORDERID. It sets the flag on every fetched WorkOrder row and writes each page
 * back until a fetch comes back empty. An exception in any step is logged and skips every later
 * step, so the marker is not written and the template is not suspended.
 */
package com.calvodex.supportcenter.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.internal.TaskContext;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Transaction;

public class HasColumnsMigrationTask implements Task{
    private Logger logger = Logger.getLogger(HasColumnsMigrationTask.class.getName());
    public HasColumnsMigrationTask(){
        logger.log(Level.INFO, "Thread name is : {0}", Thread.currentThread().getName());
    }
    
    public void executeTask(TaskContext taskContext) {
        logger.log(Level.INFO,"HasColumnsMigrationTask ---> executeTask() called ... ");
        javax.transaction.Transaction txn1=null;
        
           try{
              try {
                    // suspend() hands back the active transaction, or null if there is none, which
                    // is why the finally block resumes only a non-null one.
                    txn1 = DataAccess.getTransactionManager().suspend();
            
                    updateHasValuesForWorkOrder("WorkOrder_CCList","HAS_CCLIST");
                    updateHasValuesForWorkOrder("SurveyPerRequest","HAS_SURVEY");
                    updateHasValuesForWorkOrder("WorkOrder_ServiceCTR","HAS_CONTRACT");
                    updateHasValuesForWorkOrder("WorkOrder_Tags","HAS_TAGS");
                    // The marker row is the GlobalConfig row whose CATEGORY is HAS_COLUMNS and
                    // whose PARAMETER is Migration, and it is written only after all four flag
                    // updates finish without throwing.
                    Criteria crit1 =new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"HAS_COLUMNS",QueryConstants.EQUAL);
                    Criteria crit2 =new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"Migration",QueryConstants.EQUAL);
                    DBUtilities.getInstance().updateColumnStatus("GlobalConfig","PARAMVALUE","true",crit1.and(crit2));
                    AdminUtil.getInstance().suspendTask("HasColumnsMigrationTemplate");
                   
               }catch(Exception ex){
                   logger.log(Level.SEVERE, "Exception in HasColumnsMigrationTask", ex);
                   ex.printStackTrace();
               }
            }catch(Throwable t) {
                    throw t;
            } finally {
                if(txn1 != null) {
                    try {
                        DataAccess.getTransactionManager().resume(txn1);
                        logger.log(Level.INFO,"@@@@@@@@@@@@@@@ HasColumnsMigrationTask Transaction resumed @@@@@@@@@@");
                    } catch (Exception e) {
                        logger.log(Level.INFO,"Exception while resuming Transaction "+e);
                        e.printStackTrace();
                    }
                }
            }
    }
    
    /**
     * Pages are read in a loop and each page is written back before the next is fetched, so a
     * failure partway through leaves earlier pages already flagged.
     */
    private void updateHasValuesForWorkOrder(String tableName,String columnName) throws Exception{
        logger.log(Level.INFO,"Updating Has Values in Workorder migration Started for. {0}",columnName);
        int start=0;
        // Each pass moves both start and end forward by 1000, so the windows are 0–1000, then
        // 1000–2000, and so on. The join does not filter on the flag, so updated rows stay in the
        // result and offset paging over the fixed WORKORDERID order does not skip rows.
        int end=1000;

        SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
        String[] joinCol1={"WORKORDERID"};
        String[] joinCol2={"WORKORDERID"};
        // The inner join keeps only work orders that have at least one row in tableName, so only
        // those are flagged.
        Join join1 = new Join("WorkOrder",tableName,joinCol1,joinCol2,Join.INNER_JOIN);
        sql.addJoin(join1);
        SortColumn sortCol = new SortColumn(Column.getColumn("WorkOrder","WORKORDERID"),true);
        sql.addSortColumn(sortCol);
        sql.addSelectColumn(Column.getColumn("WorkOrder","WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder",columnName));
        sql.addSelectColumn(Column.getColumn(tableName, "*"));
        // A null criteria applies no filter beyond the join itself.
        Criteria cri = null; 
        sql.setCriteria(cri);
        Range range = new Range(start,end);
        sql.setRange(range);        
        DataObject attDO = DataAccess.get(sql);

        while(attDO!=null && !attDO.isEmpty()){
            Iterator it = attDO.getRows("WorkOrder");
            while(it.hasNext()){
                Row r = (Row)it.next();
                // Rows whose flag is already true are set and written again, so rerunning the task
                // gives the same result.
                r.set(columnName,true);
                attDO.updateRow(r);                
            }
            // One write per page, covering every WorkOrder row changed in that pass.
            DataAccess.update(attDO);
            start=start + 1000;
            end=end + 1000;
            range = new Range(start,end);
            sql.setRange(range);
            attDO = DataAccess.get(sql);
        }
        
        if(attDO == null || attDO.isEmpty()){
            logger.log(Level.INFO,"Updating Has Values in Workorder migration ended for. {0}",columnName);
        }
    }
  
    public void stopTask() {
        logger.log(Level.INFO,"HasColumnsMigrationTask ---> stopTask() called ... ");
    }
}
