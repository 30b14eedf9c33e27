/*
 * Scheduled task that handles solution expiry in two passes, in a fixed order. First, for each
 * active department, solutions whose expiry date falls within their notice period are e-mailed to
 * their escalation contact and flagged as escalated. Then each solution whose expiry date has
 * passed is marked expired. Each pass catches, logs and records its own errors through
 * populateErrorLog, so a failure in the first pass does not stop the second. Expiry dates and the
 * current time are compared as epoch milliseconds.
 */
package com.calvodex.supportcenter.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.internal.TaskContext;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Transaction;

public class SolutionExpireNotifSchedule implements Task {

    private static Logger logger = Logger.getLogger(SolutionExpireNotifSchedule.class.getName());

    public void executeTask(TaskContext context) {
        Transaction txn1 = null;
        logger.log(Level.INFO, " SolutionExpireNotifSchedule start time " + System.currentTimeMillis());
        try {
            // Notification must run first. The notification query only matches solutions not yet
            // expired, so marking first would drop solutions expiring now before they are
            // escalated.
            sendSolExpNotification();
            markForExpire();
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception while checking for solution expire info");
            e.printStackTrace();
        } finally {
            if (txn1 != null) {
                try {
                    DataAccess.getTransactionManager().resume(txn1);
                    logger.log(Level.INFO, "@@@@@@@@@@@@@@@ Transaction resumed @@@@@@@@@@");
                } catch (Exception e1) {
                    logger.log(Level.INFO, "Exception while resuming Transaction " + e1);
                    e1.printStackTrace();
                }
            }
        }
        logger.log(Level.INFO, " SolutionExpireNotifSchedule end time " + System.currentTimeMillis());
    }

    /**
     * There is no running state to interrupt; the call is only logged.
     */
    public void stopTask() {
        logger.log(Level.INFO, "SolutionExpireNotifSchedule ---> stopTask() called ... ");
    }

    private void sendSolExpNotification() {
        try {
            long currentTime = System.currentTimeMillis();
            // Keys are read as Long department IDs. A null or empty table means no notifications
            // are sent.
            Hashtable departments = ServiceDeskUtil.getInstance().getAllActiveDepartments();
            if (departments != null && departments.size() > 0) {
                Set set = departments.keySet();
                Iterator itr = set.iterator();
                while (itr.hasNext()) {
                    Long departmentID = (Long) itr.next();
                    DataObject solDO = getSolDataObjectForNotif(departmentID);
                    if (!solDO.isEmpty() && solDO.containsTable("SolExpireInfo")) {
                        Iterator it = solDO.getRows("SolExpireInfo");
                        while (it.hasNext()) {
                            Row expRow = (Row) it.next();
                            Long solID = (Long) expRow.get("SOLUTIONID");
                            logger.log(Level.INFO, "solID :: {0}",solID);
                            Long escalateToID = (Long) expRow.get("ESCALATETOID");
                            long expDate = (Long) expRow.get("EXPIREDATE");
                            long notifyBefore = (Long) expRow.get("NOTIFYBEFORE");
                            // NOTIFYBEFORE is counted in days and turned into milliseconds ahead
                            // of now. For example, 3 days is 259,200,000 ms, so an expiry two days
                            // away qualifies.
                            notifyBefore = notifyBefore * 24 * 60 * 60 * 1000;
                            notifyBefore = notifyBefore + currentTime;
                            if (expDate <= notifyBefore) {
                                // Without an escalation contact no mail is sent, but the row is
                                // still flagged as escalated, so the query never picks it again. A
                                // failed mail is logged and recorded, and the row is flagged as
                                // well.
                                if (escalateToID != null) {
                                    try {
                                        NotificationFactory.getInstance().sendSolutionMailNotification("SolutionExpire_E-Mail", solID, null, departmentID, escalateToID);
                                    } catch (Exception e1) {
                                        logger.log(Level.SEVERE, "Exception while trying to work on the solution to expire.", e1);
                                        try {
                                            ServiceDeskUtil.getInstance().populateErrorLog("Solution", e1.getMessage(), "");
                                        } catch (Exception se) {
                                            logger.log(Level.SEVERE, "Exception while trying to populateErrorLog, for Exception while trying to update the expired solutons.", se);
                                        }
                                    }
                                }
                                expRow.set("ISESCALATED", true);
                                solDO.updateRow(expRow);
                            }
                            // Saves the department's whole DataObject. This runs once for each
                            // SolExpireInfo row, so rows with no change are saved too.
                            ResourcesUtil.getInstance().getPersistenceRemote().update(solDO);
                        }
                    }
                }
            }
        } catch (Exception e) {

            // An exception here ends the pass, so departments not yet visited are skipped until
            // the next run.
            logger.log(Level.SEVERE, "Exception while trying to work on the solution to expire.", e);
            e.printStackTrace();
            try {
                ServiceDeskUtil.getInstance().populateErrorLog("Solution", e.getMessage(), "");
            } catch (Exception se) {
                logger.log(Level.SEVERE, "Exception while trying to populateErrorLog, for Exception while trying to update the expired solutons.", se);
            }
        }
    }

    /**
     * Loads solutions whose expiry date has passed, sets ISEXPIRED on each, and saves them in one
     * update. Nothing is written when none are found.
     */
    private void markForExpire() {
        try {
            DataObject solDO = getExpiresolDO();
            if (!solDO.isEmpty() && solDO.containsTable("Solution")) {
                Iterator it = solDO.getRows("Solution");
                while (it.hasNext()) {
                    Row solRow = (Row) it.next();
                    solRow.set("ISEXPIRED", true);
                    solDO.updateRow(solRow);
                }
                ResourcesUtil.getInstance().getPersistenceRemote().update(solDO);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to mark solution to expired.", e);
            e.printStackTrace();
            try {
                ServiceDeskUtil.getInstance().populateErrorLog("Solution", e.getMessage(), "");
            } catch (Exception se) {
                logger.log(Level.SEVERE, "Exception while trying to populateErrorLog, for Exception while trying to mark solutions to expired.", se);
            }
        }

    }

    /**
     * Selects this department's solutions that are not expired, not escalated, and have a positive
     * NOTIFYBEFORE and EXPIREDATE. The joins are left joins, but the conditions on joined columns
     * drop solutions without a matching topic or expiry row.
     */
    private DataObject getSolDataObjectForNotif(Long departmentID) throws Exception {
        long currentTime = System.currentTimeMillis();
        SelectQueryImpl sql = new SelectQueryImpl(new Table("Solution"));
        Join join1 = new Join("Solution", "KB_Topics", new String[]{"TOPICID"}, new String[]{"TOPICID"}, Join.LEFT_JOIN);
        sql.addJoin(join1);
        Join join2 = new Join("Solution", "SolExpireInfo", new String[]{"SOLUTIONID"}, new String[]{"SOLUTIONID"}, Join.LEFT_JOIN);
        sql.addJoin(join2);
        Criteria depCrit = new Criteria(Column.getColumn("KB_Topics", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
        Criteria expCrit = new Criteria(Column.getColumn("Solution", "ISEXPIRED"), false, QueryConstants.EQUAL);
        expCrit = expCrit.and(new Criteria(Column.getColumn("SolExpireInfo", "ISESCALATED"), false, QueryConstants.EQUAL));
        expCrit = expCrit.and(new Criteria(Column.getColumn("SolExpireInfo", "NOTIFYBEFORE"), new Long(0L), QueryConstants.GREATER_THAN));
        expCrit = expCrit.and(new Criteria(Column.getColumn("SolExpireInfo", "EXPIREDATE"), new Long(0L), QueryConstants.GREATER_THAN));
        sql.setCriteria(depCrit.and(expCrit));
        // The SolExpireInfo key and fields are selected so sendSolExpNotification can read them,
        // set ISESCALATED, and save the rows back.
        sql.addSelectColumn(Column.getColumn("Solution", "SOLUTIONID"));
        sql.addSelectColumn(Column.getColumn("KB_Topics", "TOPICID"));
        sql.addSelectColumn(Column.getColumn("SolExpireInfo", "SOLUTIONID"));
        sql.addSelectColumn(Column.getColumn("SolExpireInfo", "EXPIREDATE"));
        sql.addSelectColumn(Column.getColumn("SolExpireInfo", "NOTIFYBEFORE"));
        sql.addSelectColumn(Column.getColumn("SolExpireInfo", "ISESCALATED"));
        sql.addSelectColumn(Column.getColumn("SolExpireInfo", "ESCALATETOID"));
        DataObject solDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
        return solDO;
    }

    /**
     * Matches solutions not yet expired whose EXPIREDATE is positive and at or before the current
     * time. Rows with an EXPIREDATE of 0 or less are never matched.
     */
    private DataObject getExpiresolDO() throws Exception {
        long currentTime = System.currentTimeMillis();
        SelectQueryImpl sql = new SelectQueryImpl(new Table("Solution"));
        Join join2 = new Join("Solution", "SolExpireInfo", new String[]{"SOLUTIONID"}, new String[]{"SOLUTIONID"}, Join.LEFT_JOIN);
        sql.addJoin(join2);
        Criteria expCrit = new Criteria(Column.getColumn("Solution", "ISEXPIRED"), false, QueryConstants.EQUAL);
        expCrit = expCrit.and(new Criteria(Column.getColumn("SolExpireInfo", "EXPIREDATE"), new Long(0L), QueryConstants.GREATER_THAN));
        expCrit = expCrit.and(new Criteria(Column.getColumn("SolExpireInfo", "EXPIREDATE"), currentTime, QueryConstants.LESS_EQUAL));
        sql.setCriteria(expCrit);
        sql.addSelectColumn(Column.getColumn("Solution", "SOLUTIONID"));
        // ISEXPIRED is selected so markForExpire can set it and save the row.
        sql.addSelectColumn(Column.getColumn("Solution", "ISEXPIRED"));
        sql.addSelectColumn(Column.getColumn("SolExpireInfo", "SOLUTIONID"));
        DataObject solDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
        return solDO;
    }
}
