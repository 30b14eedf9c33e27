/*
 * Saves an automatic action through the admin settings screen, adds two requests, and checks each
 * request's history to see where the action ran. The action runs TitleEchoAction, whose message
 * echoes the request subject, so the history text shows which request it saw. The finally block
 * deletes the action so it does not fire on requests made by later tests.
 */
package com.calvodex.servicedesk.actionplugin;

import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import support.Requests;
import support.WebAppHarness;

/** The automatic actions of the admin run on the requests that are added. */
public class AutoActionTest {

    @Test
    public void actionRunsOnNewRequestThatMeetsItsConditions() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String name = "Echo" + System.nanoTime();
        // The criterion is TITLE starts with the name, so "name printer" matches and "Other name"
        // does not.
        String items = "{\"details\":[{\"name\":\"" + name + "\",\"desc\":\"d\",\"trigger\":\"REQ_CREATE\",\"cascade\":\"true\"}],"
                + "\"criteria\":[{\"name\":\"TITLE\",\"compOperator\":\"starts with\",\"value\":[\"" + name + "\"]}],"
                + "\"action\":[{\"exe_type\":\"class\",\"executor\":\"" + TitleEchoAction.class.getName() + "\"}]}";
        browser.post("/ExternalActionsSettings.do", Map.of("method", "saveAutoAction", "items", items));
        Object id = Requests.value("SELECT ACTION_ID FROM Auto_Actions WHERE ACTION_NAME = ?", name);
        try {
            long met = Requests.create(browser, name + " printer");
            long missed = Requests.create(browser, "Other " + name);
            List<Object> history = Requests.column("SELECT CAST(DESCRIPTION AS VARCHAR(2000)) FROM WorkOrderHistory WHERE WORKORDERID = ?", met);
            // The expected text, double space included, is the form in which the history records
            // the action name and the message it returned.
            assertTrue(history.toString(), history.contains("Action Executed is  :<b>" + name + "</b></br> Message: <b>Seen " + name + " printer</b>"));
            // The non-matching request must have no "Action Executed" entry at all.
            assertTrue(Requests.column("SELECT DESCRIPTION FROM WorkOrderHistory WHERE WORKORDERID = ? AND DESCRIPTION LIKE '%Action Executed%'", missed).isEmpty());
        } finally {
            browser.get("/ExternalActionsSettings.do?method=deleteAutoAction&action_id=" + id);
        }
    }
}
