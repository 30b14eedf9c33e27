/*
 * Drives the web app through WebAppHarness as a browser would, posting the login form to
 * /j_security_check and checking the path of each final response. The first test checks that a
 * protected page sends an anonymous visitor to login.jsp, that the administrator credentials lead
 * back to the page first asked for, and that logout brings the redirect back. The second checks
 * that a wrong password keeps the visitor on login.jsp with a page that contains the word wrong.
 */
package com.adventnet.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.Test;

import support.WebAppHarness;

public class LoginTest {

    @Test
    public void seededAdministratorLogsInAndReachesThePageHeAskedFor() throws Exception {
        WebAppHarness browser = new WebAppHarness();
        HttpResponse<String> asked = browser.get("/HomePage.do");
        assertTrue(asked.uri().getPath().endsWith("/login.jsp"));

        HttpResponse<String> page = browser.post("/j_security_check", Map.of("j_username", "administrator", "j_password", "administrator"));
        assertEquals(200, page.statusCode());
        assertTrue(page.uri().getPath().endsWith("/HomePage.do"));

        browser.get("/logout");
        assertTrue(browser.get("/HomePage.do").uri().getPath().endsWith("/login.jsp"));
    }

    @Test
    public void wrongPasswordStaysOnTheLoginPage() throws Exception {
        WebAppHarness browser = new WebAppHarness();
        HttpResponse<String> page = browser.post("/j_security_check", Map.of("j_username", "administrator", "j_password", "wrong"));
        assertTrue(page.uri().getPath().endsWith("/login.jsp"));
        assertTrue(page.body().contains("wrong"));
        // After the failed login the protected page must still be out of reach for this same
        // session.
        assertFalse(browser.get("/HomePage.do").uri().getPath().endsWith("/HomePage.do"));
    }
}
