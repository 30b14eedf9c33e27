/*
 * Reads and uses queues, which are groups of technicians, through DataAccess. It builds id-to-name
 * maps of queues that are not deleted, looks up a technician's queues and stamps a request's
 * LASTUPDATED time. It also mails the technicians of the queue a request sits in. The mail path
 * runs from checkAndSendQNotification into notifyQueueTechnicians, which checks that the
 * notification is enabled, builds the subject and content once and then sends and records one mail
 * per technician. The class is reached through the getInstance singleton and keeps no state.
 */
package com.adventnet.servicedesk.util;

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
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/** Queues (groups) of technicians and the requests placed in them. */
public class QueueUtil {

    /**
     * Lazily created shared instance; synchronized getInstance stops two threads from each
     * creating one.
     */
    private static QueueUtil instance = null;

    public static synchronized QueueUtil getInstance() {
        if (instance == null) {
            instance = new QueueUtil();
        }
        return instance;
    }

    /**
     * Builds an equality criterion on one table column, used by every query here.
     */
    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    private void fillQueues(Long departmentID, Map map) throws Exception {
        // Only queues whose ISDELETED is false are read; a null departmentID leaves out the
        // department filter, giving the queues of all departments.
        Criteria crit = eq("QueueDefinition", "ISDELETED", Boolean.FALSE);
        if (departmentID != null) {
            crit = crit.and(eq("QueueDefinition", "DEPARTMENTID", departmentID));
        }
        DataObject dobj = DataAccess.get("QueueDefinition", crit);
        if (dobj.containsTable("QueueDefinition")) {
            for (Iterator it = dobj.getRows("QueueDefinition"); it.hasNext();) {
                Row row = (Row) it.next();
                // Into a Hashtable a null QUEUENAME throws NullPointerException; the TreeMap
                // orders by QUEUEID, not by name.
                map.put(row.get("QUEUEID"), row.get("QUEUENAME"));
            }
        }
    }

    /** Queue id to name, of the department's queues that are not deleted. */
    public Hashtable getAllQueues(Long departmentID) throws Exception {
        Hashtable queues = new Hashtable();
        fillQueues(departmentID, queues);
        return queues;
    }

    /**
     * Sorted by queue id (natural key order), not by queue name.
     */
    public TreeMap getAllQueuesAsTree(Long departmentID) throws Exception {
        TreeMap queues = new TreeMap();
        fillQueues(departmentID, queues);
        return queues;
    }

    /** The queues that the technician belongs to, with the Queue_Technician rows. */
    public DataObject getTechnicianQueueDO(Long technicianID) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(new Table("QueueDefinition"));
        sq.addSelectColumn(Column.getColumn("QueueDefinition", "*"));
        sq.addSelectColumn(Column.getColumn("Queue_Technician", "*"));
        // The inner join keeps only queues that have a Queue_Technician row, which the criteria
        // narrow to this technician; with none, the result has no rows.
        sq.addJoin(new Join("QueueDefinition", "Queue_Technician", new String[]{"QUEUEID"}, new String[]{"QUEUEID"}, Join.INNER_JOIN));
        sq.setCriteria(eq("Queue_Technician", "TECHNICIANID", technicianID));
        return DataAccess.get(sq);
    }

    public void updateLastUpdatedTime(Long woID, Long time) throws Exception {
        DataObject dobj = DataAccess.get("WorkOrder", eq("WorkOrder", "WORKORDERID", woID));
        // A request id with no WorkOrder row is silently skipped.
        if (dobj.containsTable("WorkOrder")) {
            dobj.set("WorkOrder", "LASTUPDATED", time);
            DataAccess.update(dobj);
        }
    }

    /** Mails every technician of the request's queue with the notification type, when it is enabled. */
    public void notifyQueueTechnicians(Long woID, String notificationType) throws Exception {
        DataObject woQueue = DataAccess.get("WorkOrder_Queue", eq("WorkOrder_Queue", "WORKORDERID", woID));
        Long queueID = woQueue.containsTable("WorkOrder_Queue") ? (Long) woQueue.getFirstValue("WorkOrder_Queue", "QUEUEID") : null;
        NotificationStringParser parser = NotificationStringParser.getInstance();
        // Returns before any heavier query when the request is in no queue or the notification is
        // disabled for that queue.
        if (queueID == null || !parser.isNotificationEnabledForQueue(notificationType, queueID)) {
            return;
        }
        NotificationFactory factory = NotificationFactory.getInstance();
        DataObject woDO = DataAccess.get(factory.getSelectQuery("Request", woID));
        // The department comes from the request, so subject and content follow that department's
        // configuration.
        Long departmentID = (Long) woDO.getFirstValue("WorkOrder", "DEPARTMENTID");
        // Subject and content are built once and reused for every technician.
        String title = parser.getNotificationString(woDO, parser.getSubjectConfiguration(notificationType, departmentID));
        String content = parser.getNotificationString(woDO, parser.getContentConfiguration(notificationType, departmentID));
        DataObject techs = DataAccess.get("Queue_Technician", eq("Queue_Technician", "QUEUEID", queueID));
        // A queue with no technicians sends nothing.
        if (!techs.containsTable("Queue_Technician")) {
            return;
        }
        for (Iterator it = techs.getRows("Queue_Technician"); it.hasNext();) {
            Long techID = (Long) ((Row) it.next()).get("TECHNICIANID");
            String to = factory.getNotifyToAddress(techID, "E-Mail");
            // Technicians without an e-mail address are skipped; for the others the mail is sent
            // first, because its message id goes into the notification row that is then linked to
            // the request.
            if (to != null) {
                String messageID = factory.sendMailNotification(to, title, content, null, "text/html", null, null, departmentID, null, null, null, woID);
                ServiceDeskUtil.getInstance().populateNotifyWO(factory.populateNotificationTable(techID, null, title, content, notificationType, messageID, to), woID, notificationType, false);
            }
        }
    }

    /** Tells the technicians of the request's queue that a request came into it. */
    public void checkAndSendQNotification(Long woID) throws Exception {
        // Uses the fixed notification type for a request entering a queue.
        notifyQueueTechnicians(woID, "QueueReqTechNotify_E-Mail");
    }
}
