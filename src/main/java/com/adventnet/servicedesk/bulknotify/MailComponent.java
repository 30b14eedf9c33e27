package com.adventnet.servicedesk.bulknotify;

import java.util.List;

/** One batch of bulk mails: the queue and status it was made for, its entries and the message. */
public class MailComponent {

    final Long queueID;

    final int statusID;

    /** Hashtables with WORKORDERID, TO_ADDRESS, CC_ADDRESS, SUBJECT and NEXT_STATUS. */
    final List entries;

    final String message;

    public MailComponent(Long queueID, int statusID, List entries, String message) {
        this.queueID = queueID;
        this.statusID = statusID;
        this.entries = entries;
        this.message = message;
    }
}
