package com.adventnet.servicedesk.common.action;

import static org.junit.Assert.assertEquals;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import support.Requests;
import support.WebAppHarness;

public class ForgotPwdActionTest {

    private static final String EMAIL = "administrator@localhost";

    private static String change(WebAppHarness browser, String token, String password) throws Exception {
        return browser.get("/ForgotPwd.do?action=changePwd&emailID=" + EMAIL + "&token=" + URLEncoder.encode(token, StandardCharsets.UTF_8)
                + "&newPwd=" + password).body().trim();
    }

    private static String token(WebAppHarness browser) throws Exception {
        assertEquals("true", browser.get("/ForgotPwd.do?action=resetPwd&emailID=" + EMAIL).body().trim());
        return (String) Requests.value("SELECT CODEKEY FROM RegisterList WHERE EMAILID = ?", EMAIL);
    }

    /** A visitor who is not logged in asks for the mail and sets the new password. */
    @Test
    public void theMailedTokenSetsANewPasswordOnce() throws Exception {
        WebAppHarness browser = new WebAppHarness();
        String token = token(browser);
        assertEquals("true", change(browser, token, "Printer2024"));
        try {
            assertEquals(0L, Requests.value("SELECT COUNT(*) FROM RegisterList WHERE EMAILID = ?", EMAIL));
            assertEquals("false", change(browser, token, "Another2024"));
            String page = new WebAppHarness().post("/j_security_check", java.util.Map.of("j_username", "administrator", "j_password", "Printer2024")).body();
            assertEquals(true, page.contains("HomePage"));
        } finally {
            assertEquals("true", change(browser, token(browser), "administrator"));
        }
    }

    @Test
    public void aWrongTokenChangesNothing() throws Exception {
        WebAppHarness browser = new WebAppHarness();
        token(browser);
        assertEquals("false", change(browser, "not-the-token", "Printer2024"));
    }
}
