package com.adventnet.servicedesk.bulknotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import support.Requests;
import support.WebAppHarness;

public class BulkNotifyActionTest {

    /**
     * A queue's requests in a status with the chosen follow-up date (the request field of that name,
     * added on the additional fields screen and filled on the request form) get listed with the
     * requester's address (getContacts), and notify stores them and shows them as the run's result.
     */
    @Test
    public void contactsOfAQueueAreListedAndNotified() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        browser.post("/UDF.do", Map.of("submit", "Save", "module", "requests", "aliasName", "Next Follow-up Date",
                "fieldType", "Date/Time", "dataType", "DATE"));
        Object field = Requests.value("SELECT COLUMNALIASID FROM ColumnAliases WHERE ALIASNAME = 'Next Follow-up Date' AND DEPARTMENTID = 2");
        try {
            String column = (String) Requests.value("SELECT COLUMNNAME FROM ColumnAliases WHERE COLUMNALIASID = ?", field);
            String title = "Licence renewal " + System.nanoTime();
            Map<String, String> request = new HashMap<>(Map.of("addWO", "Save", "title", title, "description", "About " + title, "reqName", "administrator",
                    "reqID", "1", "status", "1", "priority", "2", "category", "1", "reqTemplate", "1"));
            request.put(column, "14 Nov 2023, 22:13:20");
            browser.post("/WorkOrder.do", request);
            long woID = ((Number) Requests.value("SELECT MAX(WORKORDERID) FROM WorkOrder WHERE TITLE = ?", title)).longValue();
            Object followUp = Requests.value("SELECT " + column + " FROM WorkOrder_Fields WHERE WORKORDERID = ?", woID);

            String page = browser.post("/bulkNotify.do", Map.of("action", "getContacts", "QUEUE_ID", "2", "CURRENT_STATUS_ID", "1",
                    "NEXT_STATUS_ID", "1", "FOLLOW_UP_DATE", followUp.toString(), "MESSAGE", "Your licence ends soon", "CC_ADDRESS", "",
                    "REJECT_EMAIL_ID", "", "REJECT_EMAIL_DOMAIN", "")).body();
            assertTrue(page, page.contains("[Request ID :##" + woID + "##] : " + title) && page.contains("administrator@localhost"));

            String result = browser.get("/bulkNotify.do?action=notify&QUEUE_ID=2&STATUS_ID=1").body();
            assertTrue(result, result.contains("[Request ID :##" + woID + "##] : " + title));
            assertEquals("administrator@localhost", Requests.value("SELECT TO_ADDRESS FROM BulkNotification WHERE WORKORDERID = ?", woID));
        } finally {
            browser.get("/UDF.do?action=deleteUDFColumn&module=requests&columnAliasID=" + field);
        }
    }
}
