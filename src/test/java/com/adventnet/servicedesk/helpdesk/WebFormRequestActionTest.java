/*
 * Posts replies to WebFormRequest.do, once against an existing request and once against an id no
 * request has. A reply to an existing request must be stored as a Conversation row of that request
 * whose title ends with the request's title. The request history page, opened with the
 * conversation id, must then show that conversation.
 */
package com.adventnet.servicedesk.helpdesk;

import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import support.Requests;
import support.WebAppHarness;

public class WebFormRequestActionTest {

    @Test
    public void aWebFormReplyJoinsTheRequestAsAConversationWithItsHistory() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String title = "Web form " + System.nanoTime();
        long woID = Requests.create(browser, title);
        browser.post("/WebFormRequest.do", Map.of("submit", "Submit", "orgReqIDStr", String.valueOf(woID),
                "desc", "<p>Still broken</p>", "reqID", "1", "reqName", "administrator"));
        Object conversation = Requests.value("SELECT CONVERSATIONID FROM Conversation WHERE WORKORDERID = ?", woID);
        assertTrue(((String) Requests.value("SELECT TITLE FROM Conversation WHERE CONVERSATIONID = ?", conversation)).endsWith(title));
        // RequestHistory.do takes the conversation id, not the request id, as thdReqID.
        assertTrue(browser.get("/RequestHistory.do?thdReqID=" + conversation).body().contains("CONVERSATIONID=" + conversation));
    }

    @Test
    public void aReplyToARequestThatIsGoneIsReportedAsNotSubmitted() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        // The id 999999 is taken as one no request has, so the reply must be refused with the
        // message below.
        String page = browser.post("/WebFormRequest.do", Map.of("submit", "Submit", "orgReqIDStr", "999999",
                "desc", "<p>Still broken</p>", "reqID", "1", "reqName", "administrator")).body();
        assertTrue(page.contains("Your request could not be submitted."));
    }
}
