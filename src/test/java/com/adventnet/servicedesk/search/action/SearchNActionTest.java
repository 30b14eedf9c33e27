package com.adventnet.servicedesk.search.action;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.adventnet.workengine.scheduler.Scheduler;

import support.Requests;
import support.WebAppHarness;

public class SearchNActionTest {

    @Test
    public void anIndexedRequestIsFoundByAWordOfItsTitleAndAnUnknownWordFindsNone() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String word = "Zebra" + System.nanoTime();
        long woID = Requests.create(browser, word + " scanner broken");
        Requests.update("UPDATE Task_Input SET SCHEDULE_TIME = DATEADD('MINUTE', -1, CURRENT_TIMESTAMP) WHERE SCHEDULE_ID = "
                + "(SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = 'DocumentIndexingTaskSchedule')");
        Scheduler.getInstance().runDue();
        for (int i = 0; i < 100 && ((Number) Requests.value("SELECT COUNT(*) FROM IndexDetails WHERE PRIMARYID = ?", woID)).intValue() > 0; i++) {
            Thread.sleep(100);
        }
        String found = browser.get("/SearchN.do?selectName=Requests&searchText=" + word).body();
        assertTrue(found.contains(word + " scanner broken"));
        String none = browser.get("/SearchN.do?selectName=Requests&searchText=Giraffe" + System.nanoTime()).body();
        assertFalse(none.contains("scanner broken"));
    }
}
