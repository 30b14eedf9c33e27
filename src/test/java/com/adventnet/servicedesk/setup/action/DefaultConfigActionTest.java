/*
 * Checks the admin notification and survey settings on DefaultConfig.do for the business unit with
 * DEPARTMENTID 2, the unit the queries read. Each test changes a setting and reads the stored row
 * with the first helper. The survey test switches the setting back at the end, so the unit ends as
 * it began.
 */
package com.adventnet.servicedesk.setup.action;

import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.enc;
import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import support.WebAppHarness;

/** The notification and survey settings of the admin. */
public class DefaultConfigActionTest {

    @Test
    public void notificationRulesAreSavedAndShown() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        // the form carries the unit's reply address (seed.sql); a blank one deletes it
        browser.post("/DefaultConfig.do", Map.of("action", "saveNotifRules", "emailTechNewReq", "on", "senderName", "Support", "replyAddr", "support@localhost"));
        assertEquals(true, first("SELECT ISENABLED FROM NotificationContent WHERE NOTIFICATIONTYPE = 'TechIntimation_E-Mail' AND DEPARTMENTID = 2"));
        assertEquals(false, first("SELECT ISENABLED FROM NotificationContent WHERE NOTIFICATIONTYPE = 'RequesterUpdate_E-Mail' AND DEPARTMENTID = 2"));
        assertTrue(browser.get("/DefaultConfig.do?action=showNotifications").body().contains("name=\"emailTechNewReq\" value=\"on\""));
        // Posting without emailTechNewReq turns the technician notice off again.
        browser.post("/DefaultConfig.do", Map.of("action", "saveNotifRules", "senderName", "Support", "replyAddr", "support@localhost"));
        assertEquals(false, first("SELECT ISENABLED FROM NotificationContent WHERE NOTIFICATIONTYPE = 'TechIntimation_E-Mail' AND DEPARTMENTID = 2"));

        // the reply address of system notifications needs an outgoing mail server first
        assertEquals("outgoing", browser.get("/DefaultConfig.do?action=saveGeneralNotifRules&toNotify=on&notificationList=1"
                + "&selectedError=x&senderName=Desk&replyAddress=desk@k3.test").body());
        assertTrue(browser.get("/DefaultConfig.do?action=showGeneralNotifRules").body().contains("junknotification"));
    }

    @Test
    public void excludedAddressesReplaceTheEarlierList() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String tag = String.valueOf(System.nanoTime());
        // The earlier single address must be gone after the second call. The second list has three
        // entries with a repeated, and because the count covers the whole table, 2 rows means the
        // list replaced every earlier entry and kept a only once.
        browser.get("/DefaultConfig.do?action=addExcludeEmail&selectedEmails=" + enc("old" + tag + "@k3.test"));
        String page = browser.get("/DefaultConfig.do?action=addExcludeEmail&selectedEmails=" + enc("a" + tag + "@k3.test, b" + tag + "@k3.test,a" + tag + "@k3.test")).body();
        assertTrue(page.contains("b" + tag + "@k3.test"));
        assertEquals(2L, first("SELECT COUNT(*) FROM Exclude_EmailID"));
        assertTrue(browser.get("/DefaultConfig.do?action=showExcludedEMail").body().contains("a" + tag + "@k3.test"));
    }

    @Test
    public void surveyIsSwitchedAndItsMessagesSaved() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        // The starting flag is read first because it depends on earlier runs; en_dis_survey flips
        // the flag and answers the new value as text.
        boolean before = (Boolean) first("SELECT ISSURVEYENABLED FROM SurveyConfigValue WHERE DEPARTMENTID = 2");
        assertEquals(String.valueOf(!before), browser.get("/DefaultConfig.do?action=en_dis_survey").body());
        assertEquals(!before, first("SELECT ISSURVEYENABLED FROM SurveyConfigValue WHERE DEPARTMENTID = 2"));

        String items = "{\"details\":[{\"surveyMode\":\"EVERYNOREQ\",\"frequencyVal\":\"3\",\"msg\":\"Rate us\",\"sender\":\"Desk\","
                + "\"suc_msg\":\"Thanks\",\"fail_msg\":\"Sorry\",\"thk_msg\":\"Thank you\",\"s_wel\":\"Welcome\"}]}";
        assertEquals("true", browser.get("/DefaultConfig.do?action=saveSurveySettings&items=" + enc(items)).body());
        // FREQUENCY must read back as an Integer for it to equal the posted frequencyVal 3.
        assertEquals(3, first("SELECT FREQUENCY FROM SurveyConfigValue WHERE DEPARTMENTID = 2"));
        assertTrue(browser.get("/DefaultConfig.do?action=showSurveySettings").body().contains("Rate us"));
        // The second toggle returns the flag to its starting value and answers that value.
        assertEquals(String.valueOf(before), browser.get("/DefaultConfig.do?action=en_dis_survey").body());
    }
}
