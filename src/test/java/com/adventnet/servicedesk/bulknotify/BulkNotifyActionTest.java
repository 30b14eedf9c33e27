package com.adventnet.servicedesk.bulknotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.adventnet.servicedesk.server.utils.ScheduledTasksTest;
import com.adventnet.workengine.scheduler.Scheduler;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import support.Requests;
import support.WebAppHarness;

public class BulkNotifyActionTest {

    /**
     * A queue's requests in a status with the chosen follow-up date (the request field of that name,
     * added on the additional fields screen and filled on the request form) get listed with the
     * requester's address (getContacts), and notify stores them, shows them as the run's result and
     * mails them once its schedule is due.
     */
    @Test
    public void contactsOfAQueueAreListedAndNotified() throws Exception {
        GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        mail.start();
        WebAppHarness browser = new WebAppHarness().login();
        ScheduledTasksTest.pointOutgoingMailAt(mail);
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
                    "NEXT_STATUS_ID", "3", "FOLLOW_UP_DATE", followUp.toString(), "MESSAGE", "Your licence ends soon", "CC_ADDRESS", "",
                    "REJECT_EMAIL_ID", "", "REJECT_EMAIL_DOMAIN", "")).body();
            assertTrue(page, page.contains("[Request ID :##" + woID + "##] : " + title) && page.contains("administrator@localhost"));
            // no reject domain given, so the address is no reject address
            assertTrue(page, page.contains("<th>IS_DEFAULT_EMAIL</th><td>false</td>"));

            String result = browser.get("/bulkNotify.do?action=notify&QUEUE_ID=2&STATUS_ID=1").body();
            assertTrue(result, result.contains("[Request ID :##" + woID + "##] : " + title));
            assertEquals("administrator@localhost", Requests.value("SELECT TO_ADDRESS FROM BulkNotification WHERE WORKORDERID = ?", woID));

            // the batch's schedule, made due, mails the message, records it and moves the request to the next status
            Requests.update("UPDATE Task_Input SET SCHEDULE_TIME = DATEADD('MINUTE', -1, CURRENT_TIMESTAMP) WHERE SCHEDULE_ID = "
                    + "(SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = 'BulkNotificationSchedule')");
            Scheduler.getInstance().runDue();
            assertEquals("success", Requests.value("SELECT MAIL_STATUS FROM BulkNotification WHERE WORKORDERID = ?", woID));
            assertTrue(GreenMailUtil.getBody(mail.getReceivedMessages()[0]).contains("Your licence ends soon"));
            assertEquals(3, Requests.value("SELECT STATUSID FROM WorkOrderStates WHERE WORKORDERID = ?", woID));
        } finally {
            ScheduledTasksTest.forgetOutgoingMail(mail.getSmtp().getPort());
            mail.stop();
            browser.get("/UDF.do?action=deleteUDFColumn&module=requests&columnAliasID=" + field);
        }
    }
}
