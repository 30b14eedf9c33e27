/*
 * Tests the general settings, the solution settings and the list of excluded mail domains. The
 * general test scrapes every shown input back into a form, changes the currency and posts the
 * whole form, so every other setting is resent as shown. The solution settings accept a full JSON
 * set and refuse a partial one, and a domain is added, listed and deleted through GET actions.
 */
package com.adventnet.servicedesk.setup.action;

import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.enc;
import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import support.WebAppHarness;

/** The general settings, solution settings and excluded mail domains. */
public class SettingsActionTest {

    @Test
    public void settingsShownAreSavedBackWithTheChangedCurrency() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        Map<String, String> fields = new HashMap<>();
        // The pattern needs a non-empty value, so an input shown with an empty value is not part
        // of the resent form.
        Matcher m = Pattern.compile("<input name=\"([^\"]+)\" value=\"([^\"]+)\">").matcher(browser.get("/Settings.do?action=showSettings").body());
        while (m.find()) {
            fields.put(m.group(1), m.group(2));
        }
        // dateFormat and attachmentPath must have been scraped, which shows the page's inputs
        // matched the pattern.
        assertTrue(fields.toString(), fields.containsKey("dateFormat") && fields.containsKey("attachmentPath"));
        fields.put("currency", "EUR");
        fields.put("save", ResourceBundle.getBundle("resources.ApplicationResources").getString("sdp.common.save"));
        // defaultSettings=save is sent with the save button on top of the scraped fields.
        fields.put("defaultSettings", "save");
        assertTrue(browser.post("/Settings.do", fields).body().contains("<td id=\"errorType\">Success</td>"));
        assertTrue(browser.get("/Settings.do?action=showSettings").body().contains("<input name=\"currency\" value=\"EUR\">"));
    }

    @Test
    public void solutionSettingsAreSavedButBadInputIsRefused() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        assertEquals("Success", browser.get("/Settings.do?action=saveSolSettings&items="
                + enc("{\"showComments\":\"true\",\"showRating\":\"false\",\"commentOrder\":\"desc\"}")).body());
        String shown = browser.get("/Settings.do?action=showSolSettings").body();
        // The saved settings appear on the page as HTML-escaped JSON, so the quotes are &quot;.
        assertTrue(shown, shown.contains("&quot;showRating&quot;:&quot;false&quot;") && shown.contains("&quot;commentOrder&quot;:&quot;desc&quot;"));
        // A set holding only showComments is refused with Exception.
        assertEquals("Exception", browser.get("/Settings.do?action=saveSolSettings&items=" + enc("{\"showComments\":\"true\"}")).body());
    }

    @Test
    public void excludedDomainIsAddedListedAndDeleted() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String domain = "spam" + System.nanoTime() + ".test";
        assertTrue(browser.get("/Settings.do?action=addDomainName&domain=" + domain).body().contains(domain));
        Object id = first("SELECT DOMAINID FROM ExcludedDomainNameList WHERE DOMAINNAME = ?", domain);
        assertTrue(browser.get("/Settings.do?action=openDomainListPage").body().contains(domain));
        // The delete response no longer lists the domain.
        assertFalse(browser.get("/Settings.do?action=deleteDomainName&domainID=" + id).body().contains(domain));
    }
}
