package com.adventnet.servicedesk.bulknotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import support.Requests;
import support.WebAppHarness;

public class BulkNotifyActionTest {

    /**
     * A queue's requests in a status with the chosen follow-up date get listed with the requester's
     * address (getContacts), and notify stores them and shows them as the run's result.
     */
    @Test
    public void contactsOfAQueueAreListedAndNotified() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String unit = "Bulk" + System.nanoTime();
        Requests.update("INSERT INTO Department (DEPARTMENTNAME) VALUES (?)", unit);
        long queue = ((Number) Requests.value("SELECT DEPARTMENTID FROM Department WHERE DEPARTMENTNAME = ?", unit)).longValue();
        Requests.update("INSERT INTO ColumnAliases (TABLENAME, ALIASNAME, COLUMNNAME, DEPARTMENTID) VALUES ('WorkOrder_Fields', 'Next Follow-up Date', 'UDF_DATE1', ?)", queue);
        long woID = Requests.create(browser, "Licence renewal " + unit);
        Requests.update("UPDATE WorkOrder SET DEPARTMENTID = ? WHERE WORKORDERID = ?", queue, woID);
        Requests.update("INSERT INTO WorkOrder_Fields (WORKORDERID, DEPARTMENTID, UDF_DATE1) VALUES (?, ?, 1700000000000)", woID, queue);

        String page = browser.post("/bulkNotify.do", Map.of("action", "getContacts", "QUEUE_ID", String.valueOf(queue), "CURRENT_STATUS_ID", "1",
                "NEXT_STATUS_ID", "1", "FOLLOW_UP_DATE", "1700000000000", "MESSAGE", "Your licence ends soon", "CC_ADDRESS", "",
                "REJECT_EMAIL_ID", "", "REJECT_EMAIL_DOMAIN", "")).body();
        assertTrue(page, page.contains("[Request ID :##" + woID + "##] : Licence renewal " + unit) && page.contains("administrator@localhost"));

        String result = browser.get("/bulkNotify.do?action=notify&QUEUE_ID=" + queue + "&STATUS_ID=1").body();
        assertTrue(result, result.contains(unit) && result.contains("administrator@localhost"));
        assertEquals("administrator@localhost", Requests.value("SELECT TO_ADDRESS FROM BulkNotification WHERE WORKORDERID = ?", woID));
    }
}
