/*
 * Covers the SLA screen: an SLA is added with a rule and an escalation, edited, updated, ordered
 * and deleted, another SLA is limited to one account and must be given to that account's request,
 * and the global SLA escalation switch is toggled by label. The public sla helper builds the base
 * form, which each test copies and extends with its button and extra fields. Saved values are read
 * back from the SLA tables with the shared query helper.
 */
package com.adventnet.servicedesk.setup.action;

import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.adventnet.servicedesk.customer.action.ContactsTest;

import support.WebAppHarness;

/** The SLA screen: add with a rule and an escalation, edit, update, order, escalation switch and delete. */
public class SLADefActionTest {

    /**
     * Builds a mutable base form: due by days plus 2 hours, a first response due in 1 hour,
     * support plan 1 and one rule row; callers add the button and any escalation.
     */
    public static Map<String, String> sla(String name, String days) {
        Map<String, String> fields = new HashMap<>(Map.of("slaName", name, "dueByDays", days, "dueByHours", "2", "dueByMinutes", "0",
                "frDueByDays", "0", "frDueByHours", "1", "frDueByMinutes", "0", "supportPlanID", "1", "rowVal1", "4,3", "fractionName11", "0"));
        // An empty notify list is sent for each of the five levels 0 to 4, so levels that a test
        // does not set are still part of the form.
        for (int level = 0; level <= 4; level++) {
            fields.put("notifyList" + level, "");
        }
        return fields;
    }

    @Test
    public void slaIsAddedEditedUpdatedOrderedAndDeleted() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String name = "Gold " + System.nanoTime();
        Map<String, String> fields = sla(name, "1");
        // Escalation level 1 is switched on, to fire after 3 hours and notify the ticket owner.
        fields.putAll(Map.of("addButton", "Save", "checkbox1", "on", "selected1", "1", "escalateAfterHours1", "3", "notifyList1", "\"$Ticket Owner\""));
        assertTrue(browser.post("/SLADef.do", fields).body().contains("<td id=\"errorType\">Success</td>"));
        Object id = first("SELECT SLAID FROM SLADefinition WHERE SLANAME = ?", name);
        // The first response time was 1 hour, so first response is stored as enabled.
        assertEquals(Boolean.TRUE, first("SELECT IS_FR_ENABLED FROM SLADefinition WHERE SLAID = ?", id));
        assertEquals(3, first("SELECT ESCAFTERHOURS FROM SLAEscalation WHERE SLAID = ? AND LEVEL = 1 AND ESCALATION_TYPE = 'SLA'", id));

        String edit = browser.get("/SLADef.do?action=editSLA&slaID=" + id).body();
        assertTrue(edit, edit.contains("name=\"rowVal1\" value=\"4,3\"") && edit.contains("name=\"escalateAfterHours1\" value=\"3\"")
                && edit.contains("name=\"selected1\" value=\"1\""));

        Map<String, String> update = sla(name + " 2", "2");
        // The update sets the first response hours to 0; with days and minutes also 0, first
        // response is stored as disabled.
        update.putAll(Map.of("updateButton", "Save", "slaID", id.toString(), "isDeleted", "false", "frDueByHours", "0"));
        browser.post("/SLADef.do", update);
        assertEquals(name + " 2", first("SELECT SLANAME FROM SLADefinition WHERE SLAID = ?", id));
        assertEquals(Boolean.FALSE, first("SELECT IS_FR_ENABLED FROM SLADefinition WHERE SLAID = ?", id));

        Map<String, String> other = sla(name + " other", "3");
        other.put("addButton", "Save");
        browser.post("/SLADef.do", other);
        Object otherID = first("SELECT SLAID FROM SLADefinition WHERE SLANAME = ?", name + " other");
        // The new order lists the other SLA first and the updated one second, so the updated SLA's
        // ORDERID becomes 2.
        browser.get("/SLADef.do?action=saveOrder&colList=" + otherID + "," + id);
        assertEquals(2, first("SELECT ORDERID FROM SLADefinition WHERE SLAID = ?", id));
        assertTrue(browser.get("/SLADef.do?action=organizeSLA").body().contains(name + " other"));
        assertTrue(browser.get("/SLADef.do?action=showSLA").body().contains(name + " 2"));

        browser.get("/SLADef.do?action=deleteSLA&slaID=" + id);
        assertNull(first("SELECT SLAID FROM SLADefinition WHERE SLAID = ?", id));
        // Editing the deleted SLA gives the Exception error page.
        assertTrue(browser.get("/SLADef.do?action=editSLA&slaID=" + id).body().contains("<td id=\"errorType\">Exception</td>"));
    }

    /** An SLA for one account keeps that condition on its edit page and is given to a request of the account's contact. */
    @Test
    public void anAccountConditionIsKeptOnEditAndMetByTheAccountsRequest() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        long account = ContactsTest.account(browser);
        String name = "Account SLA " + System.nanoTime();
        String email = "sla" + System.nanoTime() + "@example.com";
        ContactsTest.contact(browser, account, name, email);
        Map<String, String> fields = sla(name, "1");
        // The rule row is replaced by one ending in the account's ID, which the edit page must
        // show unchanged.
        fields.putAll(Map.of("addButton", "Save", "rowVal1", "8," + account));
        browser.post("/SLADef.do", fields);
        Object id = first("SELECT SLAID FROM SLADefinition WHERE SLANAME = ?", name);
        try {
            assertTrue(browser.get("/SLADef.do?action=editSLA&slaID=" + id).body().contains("name=\"rowVal1\" value=\"8," + account + "\""));
            // A request from the contact's email address must be given this SLA.
            browser.post("/api/json/AddRequest", Map.of("subject", name, "email", email));
            assertEquals(id, first("SELECT SLAID FROM WorkOrder WHERE TITLE = ?", name));
        } finally {
            browser.get("/SLADef.do?action=deleteSLA&slaID=" + id);
        }
    }

    @Test
    public void slaEscalationIsSwitchedOffByItsLabelOnly() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        // The Disable label answers DISABLED and clears the department's escalation flag; Enable
        // answers ENABLED.
        assertEquals("DISABLED", browser.get("/SLADef.do?action=changeSlaEscStatus&slaEsc=Disable").body());
        assertEquals(Boolean.FALSE, first("SELECT ENABLESLAESC FROM DefaultConfigValue WHERE DEPARTMENTID = 2"));
        assertEquals("ENABLED", browser.get("/SLADef.do?action=changeSlaEscStatus&slaEsc=Enable").body());
        // An unknown label leaves the flag as the Enable call set it, so it stays true.
        browser.get("/SLADef.do?action=changeSlaEscStatus&slaEsc=Maybe");
        assertEquals(Boolean.TRUE, first("SELECT ENABLESLAESC FROM DefaultConfigValue WHERE DEPARTMENTID = 2"));
    }
}
