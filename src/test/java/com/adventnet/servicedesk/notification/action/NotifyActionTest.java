/*
 * Drives the request reply screens of Notify.do through a logged-in WebAppHarness and checks the
 * results in the returned pages and, through Requests.value, in the database. Each test creates
 * its own request with a System.nanoTime suffix, so titles and subjects from earlier runs never
 * match. The mail test starts a GreenMail SMTP server on a free port and points the app's outgoing
 * mail at it with pointOutgoingMailAt. Its finally block calls forgetOutgoingMail before stopping
 * the server, and a setting switched on globally is switched back off in a finally block.
 */
package com.adventnet.servicedesk.notification.action;

import static com.adventnet.servicedesk.server.utils.ScheduledTasksTest.forgetOutgoingMail;
import static com.adventnet.servicedesk.server.utils.ScheduledTasksTest.pointOutgoingMailAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import com.adventnet.servicedesk.workorder.action.ResolutionDiffActionTest;

import support.Requests;
import support.WebAppHarness;

public class NotifyActionTest {

    /**
     * Builds the fields a reply posts to Notify.do for request woID, with only the recipient and
     * subject varying: a unique subject lets the sent mail and the history row be found, and an
     * empty recipient gives the failing case. Map.of rejects null values, so callers pass an empty
     * string rather than null.
     */
    private static Map<String, String> reply(long woID, String to, String subject) {
        return Map.of("submit", "Send", "module", "Request", "notifyTo", "REQREPLY", "id", String.valueOf(woID),
                "to", to, "subject", subject, "desc", "We replaced the toner");
    }

    @Test
    public void replyIsMailedAndListedInTheReplyHistory() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        long woID = Requests.create(browser, "Reply " + System.nanoTime());
        // dynamicPort lets a free port be chosen, which is why cleanup reads the port back from
        // mail.getSmtp() instead of using a fixed number.
        GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        mail.start();
        try {
            // Has to come after mail.start(), since it reads the running server's port to save the
            // outgoing settings.
            pointOutgoingMailAt(mail);
            String subject = "Re: toner " + woID;
            String page = browser.post("/Notify.do", reply(woID, "requester@example.com", subject)).body();
            assertTrue(page.contains("<td id=\"status\">success</td>"));
            // The messages are read right after the post with no waiting, so the reply must
            // already have reached GreenMail by the time Notify.do answers.
            MimeMessage[] sent = mail.getReceivedMessages();
            assertEquals(1, sent.length);
            assertEquals(subject, sent[0].getSubject());
            // Notify_WorkOrder gets one row for the sent reply; the failing case at the end
            // asserts zero rows for the same query.
            assertEquals(1L, Requests.value("SELECT COUNT(*) FROM Notify_WorkOrder WHERE WORKORDERID = ?", woID));
            assertTrue(browser.get("/ReplyHistory.do").body().contains(subject));
            // the chosen view applies: a reply of today is not one of last month
            assertFalse(browser.get("/ReplyHistory.do?viewType=lastmonth").body().contains(subject));
        } finally {
            // The outgoing settings are removed by port while that port is still known, and only
            // then is the server stopped.
            forgetOutgoingMail(mail.getSmtp().getPort());
            mail.stop();
        }
    }

    @Test
    public void theReplyFormOffersACannedReplyAndTheStatusesWithTheCurrentOneMarked() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        long woID = Requests.create(browser, "Canned " + System.nanoTime());
        String name = "Toner reply " + System.nanoTime();
        // Saves a reply template under a unique name; its id is read back by that name because the
        // save's answer is not parsed.
        browser.post("/ReplyTemplate.do", Map.of("save", "Save", "templateName", name, "subject", "Toner replaced", "content", "<p>We replaced the toner</p>"));
        Object template = Requests.value("SELECT TEMPLATEID FROM ReplyTemplate WHERE TEMPLATENAME = ?", name);
        String canned = browser.get("/Notify.do?action=setContentAndSubject&templateId=" + template + "&id=" + woID).body();
        // The canned answer is a plain string with the subject after the $$cannedSubject$$= marker
        // and the content after $$cannedContent$$=, in that order; trim drops whitespace around
        // the body.
        assertEquals("$$cannedSubject$$=Toner replaced$$cannedContent$$=<p>We replaced the toner</p>", canned.trim());
        String statuses = browser.get("/Notify.do?action=getStatusList&woID=" + woID).body();
        // A new request starts Open, so Open carries the active class while Closed is only
        // offered; the whole page is passed as the failure message.
        assertTrue(statuses, statuses.contains("class='active'>Open</a>"));
        assertTrue(statuses.contains(">Closed</a>"));
    }

    @Test
    public void theTechnicianSmsFormIsFilledFromItsTemplate() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String title = "Sms " + System.nanoTime();
        long woID = Requests.create(browser, title);
        String form = browser.get("/Notify.do?notifyModule=Request&notifyTo=REQTECH&mode=SMS&id=" + woID).body();
        // The SMS subject is expected as [Request ##id##] : title, so the template's placeholders
        // are filled from this request's id and title.
        assertTrue(form.contains("name=\"subject\" value=\"[Request ##" + woID + "##] : " + title + "\""));
    }

    /** With the conversation subject on, a request's own reply form (no conversation) is still filled with its requester. */
    @Test
    public void theReplyFormIsFilledWhileTheConversationSubjectIsOn() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        long woID = Requests.create(browser, "Conversation subject " + System.nanoTime());
        String setting = "{\"category\":\"RequestReply\",\"parameter\":\"Conversation_Subject\",\"value\":\"%s\"}";
        // The setting travels as one JSON item in the items field, and the same format string is
        // reused with false in finally, so the setting goes back off even when the assertion
        // fails.
        browser.post("/CustomSettings.do?method=saveGlobalConfValues", Map.of("items", String.format(setting, "true")));
        try {
            String form = browser.get("/Notify.do?notifyModule=Request&notifyTo=REQREPLY&mode=E-Mail&isConversation=false&id=" + woID).body();
            // The logged-in administrator raised the request, so its requester's address fills the
            // to field.
            assertTrue(form, form.contains("name=\"to\" value=\"administrator@localhost\""));
        } finally {
            browser.post("/CustomSettings.do?method=saveGlobalConfValues", Map.of("items", String.format(setting, "false")));
        }
    }

    @Test
    public void aDraftIsDeletedByItsAuthorAlone() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        long woID = Requests.create(browser, "Draft " + System.nanoTime());
        String subject = "Re: draft " + woID;
        // A draft is posted with its own field names (woID, sub, attach, attSize) rather than the
        // reply form's, and is owned by user 1.
        browser.post("/Notify.do", Map.of("draft", "true", "userID", "1", "woID", String.valueOf(woID), "to", "requester@example.com",
                "cc", "", "bcc", "", "sub", subject, "desc", "Half written", "attach", "", "attSize", ""));
        Object draftID = Requests.value("SELECT DRAFTID FROM Drafts WHERE SUBJECT = ?", subject);
        // A second session as a technician who holds only view and reply permissions and did not
        // write the draft.
        WebAppHarness technician = ResolutionDiffActionTest.technician(browser, "ViewRequests,ReplyRequests");
        technician.get("/Notify.do?deleteDraft=" + draftID);
        // The technician's delete leaves the draft's Drafts_Notification row in place; only the
        // author's delete in the next step removes it.
        assertEquals(1L, Requests.value("SELECT COUNT(*) FROM Drafts_Notification WHERE DRAFTID = ?", draftID));
        browser.get("/Notify.do?deleteDraft=" + draftID);
        assertEquals(0L, Requests.value("SELECT COUNT(*) FROM Drafts_Notification WHERE DRAFTID = ?", draftID));
    }

    @Test
    public void replyWithoutARecipientIsNotSent() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        long woID = Requests.create(browser, "No recipient " + System.nanoTime());
        String page = browser.post("/Notify.do", reply(woID, "", "Re: nobody")).body();
        // An empty recipient makes the page report failed, and no Notify_WorkOrder row is written,
        // the reverse of the first test.
        assertTrue(page.contains("<td id=\"status\">failed</td>"));
        assertEquals(0L, Requests.value("SELECT COUNT(*) FROM Notify_WorkOrder WHERE WORKORDERID = ?", woID));
    }
}
