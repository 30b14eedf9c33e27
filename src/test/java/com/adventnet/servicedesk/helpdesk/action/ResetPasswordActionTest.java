/*
 * Resets the administrator's password through /ResetPassword.do and proves each result with a
 * fresh login through the form. A valid password is set and then put back in a finally block. An
 * empty one is rejected with the length message, and login with the old password keeps working.
 */
package com.adventnet.servicedesk.helpdesk.action;

import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import support.WebAppHarness;

public class ResetPasswordActionTest {

    private static String reset(WebAppHarness browser, String password) throws Exception {
        return browser.post("/ResetPassword.do", Map.of("resetPwdButton", "Reset", "loginName", "administrator", "newPwd", password)).body();
    }

    /**
     * A new harness has no session, so this posts the login form itself; seeing "HomePage" in the
     * reply counts as success.
     */
    private static boolean logsIn(String password) throws Exception {
        String page = new WebAppHarness().post("/j_security_check", Map.of("j_username", "administrator", "j_password", password)).body();
        return page.contains("HomePage");
    }

    @Test
    public void anAdministratorSetsANewPasswordWithinTheRule() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        try {
            assertTrue(reset(browser, "Toner2024").contains("operation_success"));
            assertTrue(logsIn("Toner2024"));
        } finally {
            // Puts back the password that the checks after the block and other logins expect.
            reset(browser, "administrator");
        }
        assertTrue(logsIn("administrator"));
        // An empty password fails the 1 to 100 character rule, and the next line shows the stored
        // password is unchanged.
        assertTrue(reset(browser, "").contains("The password must have 1 to 100 characters"));
        assertTrue(logsIn("administrator"));
    }
}
