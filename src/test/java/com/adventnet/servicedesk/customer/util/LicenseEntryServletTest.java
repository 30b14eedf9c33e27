/*
 * Checks that a licence-entry post, sent without logging in, is answered with HTTP status 401.
 */
package com.adventnet.servicedesk.customer.util;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import support.WebAppHarness;

public class LicenseEntryServletTest {

    @Test
    public void refusesEveryKey() throws Exception {
        assertEquals(401, new WebAppHarness().post("/LicenseEntryServlet", Map.of("account", "Acme")).statusCode());
    }
}
