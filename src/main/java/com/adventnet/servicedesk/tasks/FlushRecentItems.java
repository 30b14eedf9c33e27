/*
 * Scheduled work-engine task that writes the cached recent-items data to the database. executeTask
 * suspends the work engine's current transaction, runs the push outside it, and then resumes the
 * suspended transaction in a finally block whether or not the push threw. stopTask does nothing.
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.internal.TaskContext;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Transaction;

public class FlushRecentItems implements Task {

    private Logger logger = Logger.getLogger(FlushRecentItems.class.getName());

    public FlushRecentItems() {
            logger.log(Level.INFO, "Thread name is : {0}", Thread.currentThread().getName());
    }

    @Override
    public void executeTask(TaskContext context) {
        logger.log(Level.INFO, "FlushRecentItems task called. Going to push RecentItems data in cache to database.");
        Transaction txn = null;
        try {
            // Suspend the current Workengine's Default Transcation.
            txn = DataAccess.getTransactionManager().suspend();
            // The actual processing for pushing the RecentItems data to DB.
            ServiceDeskUtil.getInstance().pushRecentItemsToDB();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while pushing recentitems data to database.", e);
            // Returning here still runs the finally block first, so the transaction is resumed but
            // the success message is not logged.
            return;
        } finally {
            try {
                // If suspend itself threw, txn is still null when it reaches this resume.
                DataAccess.getTransactionManager().resume(txn);
            } catch (final Exception ex) {
                ex.printStackTrace();
            }
            logger.log(Level.INFO, "WorkEngine's Default Transaction resumes.");
        }
        logger.log(Level.INFO, "RecentItems data pushed to database successfully.");
    }

    @Override
    public void stopTask() {

    }

}
