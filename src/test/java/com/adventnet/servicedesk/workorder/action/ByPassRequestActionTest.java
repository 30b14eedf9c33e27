/*
 * Exercises the portal form that people without an account use to raise requests and read or mail
 * solutions. An administrator session adds a portal and associates department 2, and a separate
 * harness that never logs in plays the visitor. The visitor must fetch the form before each
 * submission, because captcha reads the sum shown on that page and request posts it back. Results
 * are checked by reading rows through Requests.value. Outgoing mail goes to a local GreenMail
 * server, and the mail setting is released in a finally block.
 */
package com.adventnet.servicedesk.workorder.action;

import static com.adventnet.servicedesk.server.utils.ScheduledTasksTest.forgetOutgoingMail;
import static com.adventnet.servicedesk.server.utils.ScheduledTasksTest.pointOutgoingMailAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import support.Requests;
import support.WebAppHarness;

public class ByPassRequestActionTest {

    /** Opens the portal's new-request form and answers the sum of its captcha. */
    private static int captcha(WebAppHarness browser, Object portal) throws Exception {
        // The regex takes the two numbers in the element with id capchaString, so "3 + 4" gives 7;
        // the assertion fails the test if the page has no such element.
        Matcher m = Pattern.compile("id=\"capchaString\">(\\d+) \\+ (\\d+)<").matcher(browser.get("/ByPassRequest.do?portalID=" + portal).body());
        assertTrue(m.find());
        return Integer.parseInt(m.group(1)) + Integer.parseInt(m.group(2));
    }

    /**
     * Each call uses a nanoTime-based e-mail address, so every submission brings a new requester
     * address. The map is copied into a HashMap because Map.of is immutable, and callers later
     * add, replace or remove fields.
     */
    private static Map<String, String> request(String title, int sum) {
        Map<String, String> fields = new HashMap<>(Map.of("save", "Save", "userName", "Jane Portal", "title", title,
                "emailID", "jane" + System.nanoTime() + "@example.com", "description", "It jams"));
        fields.put("contactNo", "555-0142");
        fields.put("captchaSum", String.valueOf(sum));
        return fields;
    }

    /** Adds a portal as the administrator and answers its id. */
    public static Object portal(WebAppHarness admin) throws Exception {
        // The portal is looked up by CONTENTTYPE equal to the posted name, so the nanoTime suffix
        // keeps the name unique and the lookup matches one row.
        String name = "Portal " + System.nanoTime();
        admin.post("/WebPortalSettings.do", Map.of("save", "Save", "name", name, "portalUrl", "p" + System.nanoTime()));
        return Requests.value("SELECT PORTALID FROM PortalLayout WHERE CONTENTTYPE = ?", name);
    }

    @Test
    public void aVisitorRaisesARequestOnceThePortalServesABusinessUnit() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        Object portal = portal(browser);
        browser.get("/WebPortalSettings.do?action=showPortalSettings&fromAction=changePermission&portalID=" + portal);
        // a visitor who is not logged in
        WebAppHarness visitor = new WebAppHarness();
        // With no department associated yet, the visitor gets an error page naming configureDepts
        // instead of the form.
        assertTrue(visitor.get("/ByPassRequest.do?portalID=" + portal).body().contains("<td id=\"errorPage\">configureDepts</td>"));

        browser.get("/WebPortalSettings.do?mode=saveAssocDepts&portalID=" + portal + "&deptIDs=2");
        String title = "Portal printer " + System.nanoTime();
        // The captcha argument is evaluated before the post, so the visitor's form is fetched
        // first and its sum is the one submitted.
        assertTrue(visitor.post("/ByPassRequest.do", request(title, captcha(visitor, portal))).body().contains("<td id=\"submitTicket\">"));
        assertEquals("Jane Portal", Requests.value("SELECT u.FIRST_NAME FROM WorkOrder w JOIN AaaUser u ON u.USER_ID = w.REQUESTERID WHERE w.TITLE = ?", title));

        // without a phone number: the field is not posted
        Map<String, String> noPhone = request("Portal scanner " + System.nanoTime(), captcha(visitor, portal));
        // Removing the key leaves the field out of the post entirely, instead of sending it empty.
        noPhone.remove("contactNo");
        assertTrue(visitor.post("/ByPassRequest.do", noPhone).body().contains("<td id=\"submitTicket\">"));
        Object woID = Requests.value("SELECT WORKORDERID FROM WorkOrder WHERE TITLE = ?", noPhone.get("title"));
        // A new request starts its own thread, so its THD_WOID equals its own WORKORDERID.
        assertEquals(woID, Requests.value("SELECT THD_WOID FROM WorkOrder_Threaded WHERE WORKORDERID = ?", woID));
        assertEquals("CREATE", Requests.value("SELECT OPERATION FROM WorkOrderHistory WHERE WORKORDERID = ?", woID));

        // with the captcha on, an answer that is no number is refused like a wrong one
        String captchaOn = "{\"category\":\"Security\",\"parameter\":\"Captcha\",\"value\":\"%s\"}";
        // The finally block turns the Security/Captcha setting back to false, so it does not carry
        // into other tests when an assertion fails.
        browser.post("/CustomSettings.do?method=saveGlobalConfValues", Map.of("items", String.format(captchaOn, "true")));
        try {
            // This fetch refreshes the visitor's captcha, but its sum is thrown away; the answer
            // becomes the non-numeric "seven".
            captcha(visitor, portal);
            Map<String, String> typo = request("Portal typo " + System.nanoTime(), 0);
            typo.put("captchaSum", "seven");
            assertTrue(visitor.post("/ByPassRequest.do", typo).body().contains("Please Verify your Validation Code"));
        } finally {
            browser.post("/CustomSettings.do?method=saveGlobalConfValues", Map.of("items", String.format(captchaOn, "false")));
        }
    }

    /** A solution that the portal shows is mailed and shown to a visitor; a private one that awaits approval is neither. */
    @Test
    public void aVisitorMailsAndViewsOnlyASolutionThatThePortalShows() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        Object portal = portal(browser);
        browser.get("/WebPortalSettings.do?action=showPortalSettings&fromAction=changePermission&portalID=" + portal);
        browser.get("/WebPortalSettings.do?mode=saveAssocDepts&portalID=" + portal + "&deptIDs=2");
        // A root topic (parentTopicID -1) is created, and its id is taken as the first digits
        // after "topicID" in the response.
        String page = browser.post("/AddTopic.do", Map.of("action", "addTopic", "items", "{\"topicName\":\"Topic" + System.nanoTime() + "\",\"parentTopicID\":\"-1\"}")).body();
        Matcher topic = Pattern.compile("topicID\\D*(\\d+)").matcher(page);
        assertTrue(topic.find());
        String item = "{\"TITLE\":\"%s\",\"DESCRIPTION\":\"Shake the cartridge\",\"TOPICID\":\"" + topic.group(1) + "\",\"ISPUBLIC\":\"%s\"}";
        String shown = "Toner tips " + System.nanoTime();
        // The trimmed addSolution response is the new solution's id; only this public one is
        // approved, and the private one stays awaiting approval.
        String open = browser.post("/Solution.do", Map.of("action", "addSolution", "items", String.format(item, shown, "true"))).body().trim();
        browser.post("/Solution.do", Map.of("action", "changeSolStatus", "items", "{\"solutionId\":\"" + open + "\",\"comment\":\"ok\",\"status\":\"Approve\"}"));
        String internal = browser.post("/Solution.do", Map.of("action", "addSolution", "items", String.format(item, "Toner internal " + System.nanoTime(), "false"))).body().trim();

        WebAppHarness visitor = new WebAppHarness();
        String send = "/ByPassRequest.do?portalID=" + portal + "&mode=sendSolution&departmentID=2&senderName=Jane&toAddress=friend@example.com&solID=";
        // A dynamic port avoids clashes; pointOutgoingMailAt sends the program's mail there, and
        // forgetOutgoingMail undoes this by port before the server stops.
        GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        mail.start();
        try {
            pointOutgoingMailAt(mail);
            visitor.get(send + open);
            visitor.get(send + internal);
            // Exactly one message, titled with the shown solution, proves that the private
            // solution was not mailed.
            assertEquals(1, mail.getReceivedMessages().length);
            assertEquals(shown, mail.getReceivedMessages()[0].getSubject());
        } finally {
            forgetOutgoingMail(mail.getSmtp().getPort());
            mail.stop();
        }
        String view = "/ByPassRequest.do?portalID=" + portal + "&mode=viewSolution&solID=";
        assertTrue(visitor.get(view + open).body().contains("Shake the cartridge"));
        // The private solution's page must not contain its description text.
        assertFalse(visitor.get(view + internal).body().contains("Shake the cartridge"));
    }
}
