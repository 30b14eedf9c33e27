/*
 * Exercises the leave-type JSON endpoint: add posts an items JSON and parses the answer, and its
 * id then drives the list and delete calls in the test.
 */
package com.calvodex.supportcenter.leave.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

import support.WebAppHarness;

public class LeaveTypeDefActionTest {

    /**
     * The name is inserted into the items JSON text as is, so callers pass names without quotes or
     * backslashes.
     */
    public static JSONObject add(WebAppHarness browser, String name) throws Exception {
        return new JSONObject(browser.post("/LeaveTypeDef.do", Map.of("action", "add",
                "items", "{\"name\":\"" + name + "\",\"color\":\"#ff0000\",\"desc\":\"ill\",\"id\":\"\"}")).body());
    }

    @Test
    public void leaveTypeIsAddedListedRefusedTwiceAndDeleted() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        // The nanoTime suffix keeps the name unique, so the second add is the only duplicate.
        String name = "Sick" + System.nanoTime();
        String id = add(browser, name).getString("id");
        assertTrue(browser.get("/LeaveTypeDef.do?action=list").body().contains(name));
        // A repeated name comes back as an object with a code rather than an id.
        assertEquals("ER_DUP_ENTRY", add(browser, name).getString("code"));
        assertEquals(id, new JSONObject(browser.get("/LeaveTypeDef.do?action=del&id=" + id).body()).getString("id"));
        assertFalse(browser.get("/LeaveTypeDef.do?action=list").body().contains(name));
    }
}
