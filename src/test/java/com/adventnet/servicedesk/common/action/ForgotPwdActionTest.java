/*
 * Tests the forgotten-password flow end to end against a GreenMail SMTP server that the outgoing
 * mail settings point at. resetPwd mails a link, the linked reset page carries a token, and
 * changePwd with that token sets a new password. token() does the mail-and-page round trip and
 * change() submits a token. Each test starts the server with mailServer() and releases it with
 * stop() in a finally block. The first test sets the administrator password back to the seed value
 * so later logins still work.
 */
package com.adventnet.servicedesk.common.action;

import static com.adventnet.servicedesk.server.utils.ScheduledTasksTest.forgetOutgoingMail;
import static com.adventnet.servicedesk.server.utils.ScheduledTasksTest.pointOutgoingMailAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import support.Requests;
import support.WebAppHarness;

public class ForgotPwdActionTest {

    private static final String EMAIL = "administrator@localhost";

    /**
     * Returns the trimmed body, which the tests compare with "true" or "false"; only the token is
     * URL-encoded, so the address and password go into the query as they are.
     */
    private static String change(WebAppHarness browser, String token, String password) throws Exception {
        return browser.get("/ForgotPwd.do?action=changePwd&emailID=" + EMAIL + "&token=" + URLEncoder.encode(token, StandardCharsets.UTF_8)
                + "&newPwd=" + password).body().trim();
    }

    /** The token that the reset page of the link in the next mail to the test's mail server sends to changePwd. */
    private static String token(WebAppHarness browser, GreenMail mail) throws Exception {
        // Counting the messages first makes the wait and the read target the new mail even when
        // earlier calls left mail on the server; with 2 messages already there, it waits for 3 and
        // reads index 2.
        int before = mail.getReceivedMessages().length;
        assertEquals("true", browser.get("/ForgotPwd.do?action=resetPwd&emailID=" + EMAIL).body().trim());
        assertTrue(mail.waitForIncomingEmail(5000, before + 1));
        String body = mail.getReceivedMessages()[before].getContent().toString();
        // The token part of the mailed link stops at whitespace, a double quote or '<'; group() is
        // the whole matched path, which is fetched next.
        Matcher link = Pattern.compile("/sd/ResetPwd\\.sd\\?resetPwd=resetPwd&email=" + URLEncoder.encode(EMAIL, StandardCharsets.UTF_8) + "&token=([^\\s\"<]+)").matcher(body);
        assertTrue(body, link.find() && body.contains("the login administrator open"));
        String page = browser.get(link.group()).body();
        // The returned token is the one in the reset page's form, not the one in the mailed link.
        Matcher token = Pattern.compile("name=\"token\" value=\"([^\"]+)\"").matcher(page);
        assertTrue(page, page.contains("action=\"/ForgotPwd.do\"") && page.contains("value=\"changePwd\"") && token.find());
        return token.group(1);
    }

    /** A mail server of the test's, named on the mail server screen while the administrator's password is the seed's. */
    private static GreenMail mailServer() throws Exception {
        GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        mail.start();
        pointOutgoingMailAt(mail);
        return mail;
    }

    private static void stop(GreenMail mail) throws Exception {
        forgetOutgoingMail(mail.getSmtp().getPort());
        mail.stop();
    }

    /** A visitor who is not logged in asks for the mail and sets the new password. */
    @Test
    public void theMailedTokenSetsANewPasswordOnce() throws Exception {
        GreenMail mail = mailServer();
        WebAppHarness browser = new WebAppHarness();
        try {
            String token = token(browser, mail);
            assertEquals("true", change(browser, token, "Printer2024"));
            try {
                // After a successful change no RegisterList row is left for the address and the
                // same token is refused, so a token sets a password only once.
                assertEquals(0L, Requests.value("SELECT COUNT(*) FROM RegisterList WHERE EMAILID = ?", EMAIL));
                assertEquals("false", change(browser, token, "Another2024"));
                String page = new WebAppHarness().post("/j_security_check", java.util.Map.of("j_username", "administrator", "j_password", "Printer2024")).body();
                assertEquals(true, page.contains("HomePage"));
            } finally {
                // Restoring the seed password needs a fresh token, because the used one is now
                // refused; without this step later logins as administrator with the seed password
                // would fail.
                assertEquals("true", change(browser, token(browser, mail), "administrator"));
            }
        } finally {
            stop(mail);
        }
    }

    @Test
    public void aWrongTokenChangesNothing() throws Exception {
        GreenMail mail = mailServer();
        try {
            WebAppHarness browser = new WebAppHarness();
            String earlier = token(browser, mail);
            // With a second reset requested, the earlier token is refused, and so is a made-up
            // one.
            token(browser, mail);
            assertEquals("false", change(browser, earlier, "administrator"));
            assertEquals("false", change(browser, "not-the-token", "Printer2024"));
        } finally {
            stop(mail);
        }
    }
}
