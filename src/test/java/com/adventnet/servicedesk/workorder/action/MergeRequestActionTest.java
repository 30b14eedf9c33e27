package com.adventnet.servicedesk.workorder.action;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import support.Requests;
import support.WebAppHarness;

/**
 * Checks that the merge page for a target request lists other requests as candidates but not the
 * target itself.
 */
public class MergeRequestActionTest {

    @Test
    public void mergeCandidatesAreTheOtherRequests() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        long target = Requests.create(browser, "Target " + System.nanoTime());
        long other = Requests.create(browser, "Other " + System.nanoTime());
        // The match is on the WORKORDERID header and cell, so the target's id appearing elsewhere
        // on the page does not count.
        String page = browser.get("/MergeRequest.do?select=All_Requests&woID=" + target).body();
        assertTrue(page.contains("<th>WORKORDERID</th><td>" + other + "</td>"));
        assertFalse(page.contains("<th>WORKORDERID</th><td>" + target + "</td>"));
    }
}
