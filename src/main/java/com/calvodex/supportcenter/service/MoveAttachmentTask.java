/*
 * Work engine task that suspends the current transaction, then uses AttachmentUtil to move
 * attachments to their desired path and afterwards handle attachments flagged as deleted. An
 * exception from the move is printed and skips the deleted-attachment step, and the transaction is
 * resumed in finally either way.
 */
package com.calvodex.supportcenter.service;

import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.internal.TaskContext;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Transaction;

public class MoveAttachmentTask  implements Task {
	
	 private Logger logger = Logger.getLogger(MoveAttachmentTask.class.getName());
	/**
	 * The constructor logs the name of the thread that creates the task.
	 */
	public MoveAttachmentTask(){
	        logger.log(Level.INFO, "Thread name is : {0}", Thread.currentThread().getName());
	    }
	    
	public void executeTask(TaskContext taskContext) {
		logger.log(Level.INFO,"MoveAttachmentTask ---> executeTask() called ... ");
		 logger.log(Level.INFO,"CacheStatisctics data count collection task  ---> starting ... ");
		 Transaction txn = null;
		 try{
			 txn = DataAccess.getTransactionManager().suspend();
			 AttachmentUtil.getInstance().moveAttachsToDesiredPath();
			 AttachmentUtil.getInstance().handleIsdeletedAttachments();
		 }
		 catch(Exception e){
			 e.printStackTrace();
		 }
		 finally{
			try
			{
				DataAccess.getTransactionManager().resume(txn);
	    	}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			logger.log(Level.INFO,"WorkEngine's Default Transaction resumes."); 
		}
		 logger.log(Level.INFO,"MoveAttachmentTask ---> finished ... ");
	}

	public void stopTask() {
		logger.log(Level.INFO,"MoveAttachmentTask ---> stopTask() called ... ");
		
	}
}
