/*
 * Drives the remote assistance, CRM and CRM-sync settings screens through a logged-in
 * WebAppHarness. Each save is checked in the HTTP answer and, through the shared first helper, in
 * the database. JSON settings travel in an items query value wrapped by the shared enc helper. The
 * sync save creates or updates a single schedule whose task status follows SCHEDULE_STATUS. The
 * last test points the application at a local replacement service through a system property and
 * restores that property afterwards.
 */
package com.adventnet.servicedesk.setup.action;

import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.enc;
import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import com.adventnet.workengine.workflow.ejb.WorkEngineConstants;

import localservice.SalesforceServiceReplacement;

import support.WebAppHarness;

/** The remote assistance, CRM and Salesforce settings screens: settings saved and read back. */
public class IntegrationSettingsActionTest {

    @Test
    public void remoteAssistanceSettingsAndCredentialsAreSavedAndReadBack() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        // A JSON items value answers "Success" and stores Enabled as "true" in GlobalConfig. Text
        // that is not JSON answers "false" instead.
        assertEquals("Success", browser.get("/ZohoMeeting.do?action=saveSettings&items=" + enc("{\"isZmEnabled\":\"true\"}")).body());
        assertEquals("true", first("SELECT CAST(PARAMVALUE AS VARCHAR) FROM GlobalConfig WHERE CATEGORY = 'ZohoMeeting' AND PARAMETER = 'Enabled'"));
        assertEquals("false", browser.get("/ZohoMeeting.do?action=saveSettings&items=" + enc("not json")).body());

        browser.post("/ZohoMeeting.do", Map.of("submit", "Save", "userName", "zm@acme.test", "password", "s3cret", "services", "Zoho Meeting"));
        String shown = browser.get("/ZohoMeeting.do").body();
        assertTrue(shown, shown.contains("zm@acme.test") && shown.contains("s3cret"));
        // The page shows the password as entered, yet the stored USERPWD must differ from it, so
        // the plain text is not what the credentials row holds.
        assertTrue(!"s3cret".equals(first("SELECT USERPWD FROM ServicesCredentials WHERE USERNAME = 'zm@acme.test'")));
    }

    @Test
    public void crmSettingsAreSavedAndReadBackButABadPeriodIsRefused() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        // The token " ab cd12 " must come back as "abcd12", so spaces are removed everywhere in
        // it, not just at the ends.
        String saved = browser.post("/ZohoCrmSettings.do", Map.of("addZohoCrmSetting", "Save", "authtoken", " ab cd12 ",
                "schedulePeriod", "2", "modules", "Accounts,Contacts", "enableZcrmSchedule", "true")).body();
        assertTrue(saved, saved.contains("name=\"authtoken\" value=\"abcd12\"") && saved.contains("name=\"modules\" value=\"Accounts,Contacts\""));
        assertTrue(saved.contains("<td id=\"isScheduleEnabled\">true</td>") && saved.contains("name=\"schedulePeriod\" value=\"2\""));

        // A non-numeric schedulePeriod ("two") makes the save fail with errorType Exception. The
        // token from the earlier save is still shown afterwards, so the refused save changed
        // nothing.
        String refused = browser.post("/ZohoCrmSettings.do", Map.of("addZohoCrmSetting", "Save", "authtoken", "zz",
                "schedulePeriod", "two", "modules", "Accounts")).body();
        assertTrue(refused, refused.contains("<td id=\"errorType\">Exception</td>"));
        assertTrue(browser.get("/ZohoCrmSettings.do").body().contains("name=\"authtoken\" value=\"abcd12\""));
    }

    @Test
    public void salesforceSaveWithTheScheduleOffKeepsADisabledSchedule() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String items = "{\"params\":[{\"SCHEDULE_STATUS\":\"false\",\"username\":\"u\",\"password\":\"p\",\"clientId\":\"c\","
                + "\"consumerSecretKey\":\"k\",\"userSecretToken\":\"t\",\"accounts\":\"true\",\"contacts\":\"false\",\"override\":\"false\","
                + "\"TIME_PERIOD\":\"2\",\"UNIT_OF_TIME\":\"hours\"}]}";
        // The first save may answer "saved" or "updated", depending on whether an earlier run left
        // settings behind. The second save of the same items must answer "updated".
        String first = browser.get("/SalesforceCrmSettings.do?action=save&items=" + enc(items)).body();
        assertTrue(first, "saved".equals(first) || "updated".equals(first));
        assertEquals("updated", browser.get("/SalesforceCrmSettings.do?action=save&items=" + enc(items)).body());
        // Two saves still leave exactly one schedule for the sync executor. With SCHEDULE_STATUS
        // "false", its task stays DISABLE.
        assertEquals(1L, first("SELECT COUNT(*) FROM Custom_Schedule WHERE EXECUTORCLASS LIKE '%SalesforceIntegration'"));
        assertEquals(WorkEngineConstants.DISABLE, first("SELECT t.OPERATIONAL_STATUS FROM Task_Input t JOIN Custom_Schedule c ON t.SCHEDULE_ID = c.SCHEDULE_ID "
                + "WHERE c.EXECUTORCLASS LIKE '%SalesforceIntegration'"));
        assertTrue(browser.get("/SalesforceCrmSettings.do?action=showSettings").body().contains("sfc_jsonObject"));
    }

    @Test
    public void salesforceSaveWithTheScheduleOnSignsInAndEnablesTheSchedule() throws Exception {
        // The replacement is given the password "pw3TOKEN", while the items below send "pw3" and
        // "TOKEN" separately, so the save is expected to sign in with the two joined in that
        // order.
        SalesforceServiceReplacement sf = new SalesforceServiceReplacement(0, "fx3id", "fx3secret", "fowner@sf.test", "pw3TOKEN");
        // The earlier value is kept so that the finally block can put it back, or clear the
        // property if it had none. Later tests then see the endpoint they started with.
        String before = System.getProperty("sd.salesforce.url");
        try {
            System.setProperty("sd.salesforce.url", sf.getUrl());
            String items = "{\"params\":[{\"SCHEDULE_STATUS\":\"true\",\"username\":\"fowner@sf.test\",\"password\":\"pw3\",\"clientId\":\"fx3id\","
                    + "\"consumerSecretKey\":\"fx3secret\",\"userSecretToken\":\"TOKEN\",\"accounts\":\"true\",\"contacts\":\"true\",\"override\":\"false\","
                    + "\"TIME_PERIOD\":\"3\",\"UNIT_OF_TIME\":\"hours\"}]}";
            String answer = new WebAppHarness().login().get("/SalesforceCrmSettings.do?action=save&items=" + enc(items)).body();
            assertTrue(answer, "saved".equals(answer) || "updated".equals(answer));
            assertEquals(WorkEngineConstants.ENABLE, first("SELECT t.OPERATIONAL_STATUS FROM Task_Input t JOIN Custom_Schedule c ON t.SCHEDULE_ID = c.SCHEDULE_ID "
                    + "WHERE c.EXECUTORCLASS LIKE '%SalesforceIntegration'"));
            // With the schedule on, the save must leave the task ENABLE and store the user name
            // exactly once in ServiceConfig.
            assertEquals(1L, first("SELECT COUNT(*) FROM ServiceConfig WHERE CAST(PARAMVALUE AS VARCHAR) = 'fowner@sf.test'"));
        } finally {
            sf.stop();
            if (before == null) {
                System.clearProperty("sd.salesforce.url");
            } else {
                System.setProperty("sd.salesforce.url", before);
            }
        }
    }
}
