/*
 * Checks what a visitor who is not logged in sees on SolutionHome.do for a self-service portal. An
 * administrator session does the setup, and a fresh harness with no login plays the visitor. The
 * portal id comes from ByPassRequestActionTest.portal, and business unit 2 is tied to that portal
 * through WebPortalSettings.do before the visitor's calls are expected to succeed. Rows the pages
 * do not show are read from the database through Requests.value.
 */
package com.adventnet.servicedesk.kbase.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;

import com.adventnet.servicedesk.workorder.action.ByPassRequestActionTest;

import support.Requests;
import support.WebAppHarness;

public class SolutionHomeActionTest {

    /** A visitor who is not logged in browses the topics of the business unit his portal serves. */
    @Test
    public void aVisitorBrowsesThePortalsTopics() throws Exception {
        WebAppHarness admin = new WebAppHarness().login();
        Object portal = ByPassRequestActionTest.portal(admin);
        String topic = "Visitor topic " + System.nanoTime();
        admin.post("/AddTopic.do", Map.of("action", "addTopic", "items", "{\"topicName\":\"" + topic + "\",\"parentTopicID\":\"-1\"}"));
        WebAppHarness visitor = new WebAppHarness();
        String browse = "/SolutionHome.do?mode=Browse&portalID=" + portal;
        // Before any business unit is tied to the portal, the browse page answers an error cell
        // naming enablePortal instead of topics.
        assertTrue(visitor.get(browse).body().contains("<td id=\"errorPage\">enablePortal</td>"));

        // The settings screen is opened for this portal first; saveAssocDepts then ties business
        // unit 2 to it.
        admin.get("/WebPortalSettings.do?action=showPortalSettings&fromAction=changePermission&portalID=" + portal);
        admin.get("/WebPortalSettings.do?mode=saveAssocDepts&portalID=" + portal + "&deptIDs=2");
        String page = visitor.get(browse).body();
        assertTrue(page, page.contains(topic) && !page.contains("errorPage"));
    }

    /** A visitor's registration is confirmed in the business unit it was made for, whatever number the link is given. */
    @Test
    public void aRegistrationIsConfirmedInItsOwnBusinessUnit() throws Exception {
        WebAppHarness admin = new WebAppHarness().login();
        Object portal = ByPassRequestActionTest.portal(admin);
        admin.get("/WebPortalSettings.do?action=showPortalSettings&fromAction=changePermission&portalID=" + portal);
        admin.get("/WebPortalSettings.do?mode=saveAssocDepts&portalID=" + portal + "&deptIDs=2");
        WebAppHarness visitor = new WebAppHarness();
        // The register form is opened first so the visitor's session is on this portal when the
        // Register post follows.
        visitor.get("/SolutionHome.do?register=true&portalID=" + portal);
        String email = "vera" + System.nanoTime() + "@example.com";
        String page = visitor.post("/SolutionHome.do", Map.of("submit", "Register", "departmentID", "2", "name", "Vera Visitor", "email", email, "contactNo", "555")).body();
        assertTrue(page, page.contains("Successfully Registered"));
        String link = "/SolutionHome.do?action=register&portalID=" + portal + "&confirmCode="
                + URLEncoder.encode((String) Requests.value("SELECT CODEKEY FROM RegisterList WHERE EMAILID = ?", email), StandardCharsets.UTF_8) + "&departmentID=";
        // Answers the business unit of the user whose contact email matches, or null while no such
        // user exists.
        String contact = "SELECT d.DEPARTMENTID FROM DepartmentUser d JOIN AaaUserContactInfo u ON u.USER_ID = d.USERID"
                + " JOIN AaaContactInfo c ON c.CONTACTINFO_ID = u.CONTACTINFO_ID WHERE c.EMAILID = ?";
        // Confirming with departmentID 1 creates no user, so the query finds no row; only
        // departmentID 2, the unit the registration was made in, confirms it and files the user
        // there.
        visitor.get(link + "1");
        assertNull(Requests.value(contact, email));
        assertTrue(visitor.get(link + "2").body().contains("You are Successfully Registered"));
        assertEquals(2L, ((Number) Requests.value(contact, email)).longValue());
    }
}
