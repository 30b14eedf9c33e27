/*
 * Saves two tab orders one after the other through /ReorderTabs.do and reads UserTabOrder for user
 * 1. The test checks that only the second save is kept and that the "No tab" entry is not stored.
 */
package com.adventnet.servicedesk.helpdesk.action;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import support.Requests;
import support.WebAppHarness;

public class ReorderTabsActionTest {

    @Test
    public void theSavedOrderReplacesTheOldOneAndThePlaceholderIsSkipped() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        browser.post("/ReorderTabs.do", Map.of("saveOrder", "Save", "enableTabList", "Home,Solutions", "disableTabList", "Requests"));
        browser.post("/ReorderTabs.do", Map.of("saveOrder", "Save", "enableTabList", "Requests,Home", "disableTabList", "No tab,Solutions"));
        // Each row is flattened to name:enabled:order; enabled rows sort first, then by order.
        List<Object> order = Requests.column("SELECT CAST(t.TABNAME || ':' || u.ISENABLED || ':' || u.TABORDER AS VARCHAR) FROM UserTabOrder u"
                + " JOIN TabDefinition t ON t.TABID = u.TABID WHERE u.USERID = 1 ORDER BY u.ISENABLED DESC, u.TABORDER");
        // Requests and Home take orders 1 and 2 from the enabled list. Solutions keeps order 2,
        // its place in "No tab,Solutions", while the placeholder itself gets no row. None of the
        // first save's rows survive.
        assertEquals(List.of("Requests:TRUE:1", "Home:TRUE:2", "Solutions:FALSE:2"), order);
    }
}
