/*
 * Batches arrive through addToQueue as MailComponent objects, and processQueue drains them by
 * handing each entry to send. Each entry's hashtable supplies the recipient, CC, subject, request
 * ID, requester and next status. The batch supplies the HTML message that all its entries share.
 * After a mail is accepted, send changes the request status and records the notification against
 * the request. Whatever the outcome, it then stamps the request's BulkNotification row. The queue
 * and the active flag are the state shared between the threads that add batches and the thread
 * that drains them.
 */
package com.adventnet.servicedesk.bulknotify;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends the queued bulk mail batches one entry at a time, moves each mailed request to the batch's
 * next status and marks each BulkNotification row "success" or "failed" with its sending time.
 * processQueue runs until the queue is empty; the
 * sender is active meanwhile, and new batches are then only queued.
 */
public class BulkNotification {

    private static final Logger logger = Logger.getLogger(BulkNotification.class.getName());

    private static BulkNotification instance = null;

    /**
     * Shared between the callers of addToQueue and the draining thread; every access locks on the
     * list itself.
     */
    private final LinkedList<MailComponent> queue = new LinkedList<MailComponent>();

    /**
     * volatile, so isActive sees a change made by another thread without taking a lock.
     */
    private volatile boolean active = false;

    /**
     * Set by setParams and used for every mail sent; it stays null until setParams is called.
     */
    private Long userID;

    public static synchronized BulkNotification getInstance() {
        if (instance == null) {
            instance = new BulkNotification();
        }
        return instance;
    }

    public boolean isActive() {
        return active;
    }

    public void addToQueue(MailComponent mail) {
        synchronized (queue) {
            queue.add(mail);
        }
    }

    /** The user who sends the batches; the batches carry no links, so the scheme is not needed. */
    public void setParams(Long userID, String protocol) {
        this.userID = userID;
    }

    public void processQueue() {
        active = true;
        try {
            while (true) {
                MailComponent mail;
                synchronized (queue) {
                    // Taking the next batch and clearing the flag under the queue lock means no
                    // addToQueue call can slip in between the empty check and the flag change.
                    mail = queue.poll();
                    if (mail == null) {
                        active = false;
                    }
                }
                if (mail == null) {
                    return;
                }
                for (Object o : mail.entries) {
                    send((Hashtable) o, mail.message);
                }
            }
        } finally {
            // Clears the flag even when an exception escapes the loop, for example a failed cast
            // of an entry, so a broken run does not leave the sender marked active.
            active = false;
        }
    }

    private void send(Hashtable entry, String message) {
        Long woID = (Long) entry.get("WORKORDERID");
        // Stays "failed" unless a message ID comes back. Once it is "success", an exception from
        // the status change or the notification record still leaves it "success".
        String status = "failed";
        try {
            String messageID = NotificationFactory.getInstance().sendMailNotification((String) entry.get("TO_ADDRESS"),
                (String) entry.get("SUBJECT"), message, (String) entry.get("CC_ADDRESS"), "text/html", null, userID, null, null, null, null, woID);
            if (messageID != null) {
                status = "success";
                // The status changes only after a message ID has come back, so a mail that was not
                // sent leaves the request where it was.
                WorkOrderUtil.getInstance().changeStatus(woID, (Integer) entry.get("NEXT_STATUS"), userID);
                ServiceDeskUtil.getInstance().populateNotifyWO(NotificationFactory.getInstance().populateNotificationTable((Long) entry.get("REQUESTERID"), userID,
                    (String) entry.get("SUBJECT"), message, "BulkNotification", messageID, (String) entry.get("TO_ADDRESS"), (String) entry.get("CC_ADDRESS")), woID, "BulkNotification", false);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Bulk mail for request " + woID + " not sent", e);
        }
        try {
            // The row is found by request ID; when none exists, nothing is recorded and no error
            // is raised.
            DataObject dobj = DataAccess.get("BulkNotification", new Criteria(Column.getColumn("BulkNotification", "WORKORDERID"), woID, QueryConstants.EQUAL));
            if (dobj.containsTable("BulkNotification")) {
                dobj.set("BulkNotification", "MAIL_STATUS", status);
                // Stored as text in the pattern day-abbreviated month-year hours:minutes, using
                // the default time zone and locale.
                dobj.set("BulkNotification", "MAIL_SENT_TIME", new SimpleDateFormat("dd-MMM-yyyy HH:mm").format(new Date()));
                DataAccess.update(dobj);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Mail status of request " + woID + " not recorded", e);
        }
    }
}
