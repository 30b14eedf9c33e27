/*
 * Exercises APISettings.do against both the pages and the database rows behind them. One test adds
 * an API application, finds its id and key by SQL, and follows its enabled flag through the enable
 * and disable actions. Another takes the key that the mobile login gives SREPID 1, regenerates it,
 * and expects the mail action to be refused while no outgoing mail server is set; it then deletes
 * the key. The last test saves a known key through Language.do and checks that the mail action
 * delivers it to a GreenMail server. Both mail tests rely on forgetOutgoingMail, called in the
 * finally blocks of the GreenMail tests, to leave no mail server behind.
 */
package com.adventnet.servicedesk.setup.action;

import static com.adventnet.servicedesk.server.utils.ScheduledTasksTest.forgetOutgoingMail;
import static com.adventnet.servicedesk.server.utils.ScheduledTasksTest.pointOutgoingMailAt;

import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;


import support.WebAppHarness;

public class APISettingsActionTest {

    @Test
    public void applicationIsAddedShownDisabledAndEnabled() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String name = "App" + System.nanoTime();
        // The name is made unique so the SQL below finds only this application; the page that
        // answers the save is expected to show its key.
        String added = browser.post("/APISettings.do", Map.of("addButton", "save", "appName", name, "description", "sync", "requestPermission", "ViewRequests")).body();
        // The application is found by joining AaaUser on USER_ID = APPID and matching the
        // application name against FIRST_NAME.
        Object id = first("SELECT d.APIAPPDETAILSID FROM ApiAppDetails d JOIN AaaUser u ON u.USER_ID = d.APPID WHERE u.FIRST_NAME = ?", name);
        Object key = first("SELECT APIKEY FROM ApiAppDetails WHERE APIAPPDETAILSID = ?", id);
        assertTrue(added.contains(key.toString()));
        assertTrue(browser.get("/APISettings.do?action=editAPIApplication&appdetailsID=" + id).body().contains(name));

        browser.get("/APISettings.do?action=enableAPIApplication&appdetailsID=" + id);
        assertEquals(true, first("SELECT ISENABLED FROM ApiAppDetails WHERE APIAPPDETAILSID = ?", id));
        // the page lists the enabled application among the active ones only
        String lists = browser.get("/APISettings.do?action=editAPIApplication&appdetailsID=" + id).body();
        int at = lists.indexOf(key.toString());
        // The key must appear exactly once, and the nearest section marker before it must be the
        // active list. For example, with the disabled list at 500, the active list at 800 and the
        // key at 900, the marker checks compare 800 > 500 and pass.
        assertTrue(lists, at > 0 && lists.indexOf(key.toString(), at + 1) < 0
                && lists.lastIndexOf("id=\"apiActiveAppModel\"", at) > lists.lastIndexOf("id=\"apiDisabledAppModel\"", at));
        browser.get("/APISettings.do?action=disableAPIApplication&appdetailsID=" + id);
        assertEquals(false, first("SELECT ISENABLED FROM ApiAppDetails WHERE APIAPPDETAILSID = ?", id));
    }

    @Test
    public void technicianKeyIsListedRegeneratedRefusedByMailAndDeleted() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        // the mobile app's login gives the administrator a key
        String auth = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(WebAppHarness.start() + "/api/json/AUTH"))
                .header("scpnativeapp", "true").header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("username=administrator&password=administrator")).build(), HttpResponse.BodyHandlers.ofString()).body();
        // SREPID 1 is the row whose key the login answer is expected to contain.
        long srep = 1;
        Object key = first("SELECT SREPAPIKEY FROM SRepKeyInfo WHERE SREPID = ?", srep);
        assertTrue(auth, auth.contains("\"SupportRepKey\":\"" + key + "\""));
        assertTrue(browser.get("/APISettings.do?action=showAPISettings").body().contains(key.toString()));
        // For the technician key, appdetailsID carries the SREPID.
        browser.get("/APISettings.do?action=regenerateAPIKey&appdetailsID=" + srep);
        assertNotEquals(key, first("SELECT SREPAPIKEY FROM SRepKeyInfo WHERE SREPID = ?", srep));

        // no outgoing mail server is set up, so the key is not mailed
        String mailed = browser.get("/APISettings.do?action=emailAPIKeyToEmailID&appdetailsID=" + srep + "&mailToEmailID=a@b.test").body();
        // The page reports the refusal with the EmailAPIKeyErr marker instead of sending anything.
        assertTrue(mailed.contains("EmailAPIKeyErr"));

        browser.get("/APISettings.do?action=deleteAPIApplication&appdetailsID=" + srep);
        // A null from first is read as no row being left for SREPID 1.
        assertNull(first("SELECT SREPID FROM SRepKeyInfo WHERE SREPID = ?", srep));
    }

    @Test
    public void technicianKeyIsMailedWithItsTemplate() throws Exception {
        GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        mail.start();
        WebAppHarness browser = new WebAppHarness().login();
        String key = "KEY" + System.nanoTime();
        // The administrator's current time zone is read so the Language.do post keeps it; "None"
        // is sent when no zone is stored.
        Object zone = first("SELECT TIMEZONEID FROM SDUserProfile WHERE USERID = ?", 1L);
        try {
            pointOutgoingMailAt(mail);
            // Saving the language settings with apiKey sets the administrator's key to the known
            // value, so the mail body can be checked for it.
            browser.post("/Language.do", Map.of("save", "Save", "chooseLanguage", "default", "timeZone", zone == null ? "None" : zone.toString(),
                    "timeFormat", "", "dateFormat", "", "signature", "", "apiKey", key));
            browser.get("/APISettings.do?action=emailAPIKeyToEmailID&appdetailsID=1&mailToEmailID=keys@localhost");
            // The mail may arrive after the page has answered, so the test waits up to 5000 ms for
            // one message; false means none came in that time.
            assertTrue(mail.waitForIncomingEmail(5000, 1));
            assertEquals("API key of administrator", mail.getReceivedMessages()[0].getSubject());
            assertTrue(mail.getReceivedMessages()[0].getContent().toString().contains(key));
        } finally {
            // Deleting the key for appdetailsID 1 in finally removes the key this test set.
            browser.get("/APISettings.do?action=deleteAPIApplication&appdetailsID=1");
            forgetOutgoingMail(mail.getSmtp().getPort());
            mail.stop();
        }
    }
}
