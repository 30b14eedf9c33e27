/*
 * Scheduled task that walks every department returned by the API utility and reads that
 * department's RequestAging settings. It passes the department to WorkOrderUtil's aged-request
 * check only when auto-close is allowed. The caller's transaction is suspended before the loop and
 * resumed in the finally block, so the per-department work runs outside it. Any exception,
 * including one from a single department, is logged and ends the loop for the remaining
 * departments.
 */
package com.adventnet.servicedesk.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.internal.TaskContext;
import com.calvodex.supportcenter.apiv2.util.APIV2Util;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Transaction;

public class RequestAgingTask implements Task{

    private static Logger logger = Logger.getLogger(RequestAgingTask.class.getName());
    
    public void executeTask(TaskContext taskcontext) {
	
        Transaction txn = null;
	try{
	    // JTA suspend returns null when no transaction is active, and the finally block relies on
	    // that to decide whether to resume.
	    txn = DataAccess.getTransactionManager().suspend();
	    logger.log(Level.INFO,"executing task RequestAging");
	    ArrayList dept = new ArrayList (); 
	    dept = APIV2Util.getInstance().getDepartmentList(null);
	    int size=dept.size();
	    if(dept!=null && size>0){
		for (int i=0; i<size;i++){
		    Long departmentID = (Long)dept.get(i);
		    logger.log(Level.INFO,"in executing task RequestAging departmentID "+departmentID);
		    boolean isAutoCloseEnabled = false;
                    // A department with no RequestAging row counts as disabled and is skipped.
                    isAutoCloseEnabled = checkAutoClose(departmentID);

                    if (isAutoCloseEnabled) {
                          WorkOrderUtil.getInstance().checkAgedRequests(departmentID);
                    }
      

		}
	    }
	}catch(Exception e){
	    logger.log(Level.SEVERE,"Exception executing task RequestAgingTask",e);
	} finally {
            try {
                // A failed resume is caught and logged here rather than thrown out of executeTask.
                if (txn != null) {
                    DataAccess.getTransactionManager().resume(txn);
                    logger.log(Level.INFO, " Txn resumed after checkAged Request .....");
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception during resuming the Transaction ", ex);
            }
        }
    }

    public void stopTask(){
	logger.log(Level.INFO,"RequestAgingTask ---> stopTask() called ... "); 
    }

    /**
     * Looks up the RequestAging row whose DEPARTMENTID matches the id through a LIKE criterion and
     * returns its ALLOWAUTOCLOSE flag, or false when no row exists. Lookup errors propagate to
     * executeTask's catch.
     */
    private boolean checkAutoClose(Long departmentID) throws Exception{
       boolean isAutoCloseEnabled=false; 
       Criteria cr = new Criteria(new Column("RequestAging","DEPARTMENTID"), departmentID ,QueryConstants.LIKE);
       DataObject ageDO = ResourcesUtil.getInstance().getPersistenceRemote().get("RequestAging",cr);
       if(!ageDO.isEmpty() && ageDO.containsTable("RequestAging")){
            Row ageRow = ageDO.getRow("RequestAging");
	    isAutoCloseEnabled= (Boolean)ageRow.get("ALLOWAUTOCLOSE");
       }else{
            isAutoCloseEnabled = false;
       } 
       return isAutoCloseEnabled;
    }
}
