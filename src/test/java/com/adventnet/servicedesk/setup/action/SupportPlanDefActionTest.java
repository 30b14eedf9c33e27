/*
 * Drives the support plan admin screen through a logged-in WebAppHarness and checks each step in
 * the database with the shared `first` query helper. The main test adds two services, saves a plan
 * linked to both, reads it back on the edit page, updates it down to one service with a new rate
 * cost, makes it the default and deletes it. A second test saves an incident plan with an empty
 * count and then updates it with an empty cost. A third posts a plan with no type and expects an
 * error page and no row. Each name carries System.nanoTime(), so name lookups stay unique across
 * runs.
 */
package com.adventnet.servicedesk.setup.action;

import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.enc;
import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import org.junit.Test;

import support.WebAppHarness;

/** The support plan screen: services, rate types, add, edit, update, default and delete. */
public class SupportPlanDefActionTest {

    /**
     * The add and update posts carry this label as their button value, read from the application's
     * own resource bundle so it matches the text the form would send.
     */
    private static final String SAVE = ResourceBundle.getBundle("resources.ApplicationResources").getString("sdp.common.save");

    @Test
    public void supportPlanIsAddedEditedUpdatedMadeDefaultAndDeleted() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        // The nanoTime suffix keeps the name unique, so the SERVICENAME lookups below find only
        // this run's service.
        String service = "Remote fix " + System.nanoTime();
        String services = browser.get("/SupportPlanDef.do?action=addservice&checkedService=&name=" + enc(service) + "&desc=remote").body();
        assertTrue(services, services.contains(service));
        // The service id is needed later for the plan's comma-separated services field.
        Object serviceID = first("SELECT SERVICEID FROM ServiceDefinition WHERE SERVICENAME = ?", service);
        browser.get("/SupportPlanDef.do?action=addservice&checkedService=&name=" + enc(service + " onsite") + "&desc=onsite");
        Object onsiteID = first("SELECT SERVICEID FROM ServiceDefinition WHERE SERVICENAME = ?", service + " onsite");
        assertTrue(browser.get("/SupportPlanDef.do?action=showAddSupportPlanPage").body().contains("supportPlanTypeArrayList"));
        // The "&&" prefix lets the check match an entry for rate type 1 whether it opens the body
        // or follows an "&&" separator, so selecting an unknown id 99999 must still leave type 1
        // listed.
        assertTrue(("&&" + browser.get("/SupportPlanDef.do?action=getRateTypes&selectedRateTypeIDs=99999").body()).contains("&&1="));
        // With no rate type selected, the listing starts directly with the entry for rate type 1.
        assertTrue(browser.get("/SupportPlanDef.do?action=getRateTypes&selectedRateTypeIDs=").body().startsWith("1="));

        String name = "Gold " + System.nanoTime();
        // Copied into a HashMap because Map.of is immutable and the update step below removes and
        // overwrites keys. supportPlanRates pairs rate type 1 with cost 50, and services joins
        // both new ids with a comma.
        Map<String, String> fields = new HashMap<>(Map.of("addButton", SAVE, "name", name, "description", "gold", "supportPlanType", "1",
                "noofHours", "10", "noofMins", "30", "noofIncidents", "", "totalCost", "1000", "services", serviceID + "," + onsiteID, "supportPlanRates", "1=50"));
        browser.post("/SupportPlanDef.do", fields);
        Object id = first("SELECT SUPPORTPLAN_ID FROM SupportPlanDefinition WHERE SUPPORTPLANNAME = ?", name);
        // Hours and minutes are stored together in milliseconds: 10 × 3,600,000 + 30 × 60,000 =
        // 37,800,000.
        assertEquals(37800000L, ((Number) first("SELECT NOOFHOURS FROM SupportPlanDefinition WHERE SUPPORTPLAN_ID = ?", id)).longValue());
        assertEquals(50.0, ((Number) first("SELECT RATETYPECOST FROM SupportPlan_Cost WHERE SUPPORTPLAN_ID = ?", id)).doubleValue(), 0.001);
        String edit = browser.get("/SupportPlanDef.do?action=editSupportplan&supportPlanId=" + id).body();
        // The edit page splits the stored duration back into a minutes field of 30 and shows the
        // rate cost as a double, "50.0".
        assertTrue(edit, edit.contains("name=\"noofMins\" value=\"30\"") && edit.contains("name=\"supportPlanRates\" value=\"1=50.0\""));

        // Without this removal the posted map would carry both the add and the update button.
        fields.remove("addButton");
        // putAll overwrites type, incident count, rate, services and adds itemID. Name, hours,
        // minutes and total cost keep their values from the add post.
        fields.putAll(Map.of("updateButton", SAVE, "itemID", id.toString(), "supportPlanType", "2", "noofIncidents", "20", "supportPlanRates", "1=40",
                "services", serviceID.toString()));
        browser.post("/SupportPlanDef.do", fields);
        // LISTAGG over the plan's service links equals the single id, so the update replaced the
        // link set and dropped the onsite service rather than adding to it.
        assertEquals(serviceID.toString(), first("SELECT LISTAGG(SERVICEID) FROM SupportPlan_Services WHERE SUPPORTPLAN_ID = ?", id).toString());
        assertEquals(20L, ((Number) first("SELECT NOOFINCIDENTS FROM SupportPlanDefinition WHERE SUPPORTPLAN_ID = ?", id)).longValue());
        assertEquals(40.0, ((Number) first("SELECT RATETYPECOST FROM SupportPlan_Cost WHERE SUPPORTPLAN_ID = ?", id)).doubleValue(), 0.001);

        // Making the plan default and deleting it both go through GET actions keyed by
        // supportPlanId.
        browser.get("/SupportPlanDef.do?action=makeAsDefaultSupportplan&supportPlanId=" + id);
        assertEquals(Boolean.TRUE, first("SELECT ISDEFAULT FROM SupportPlanDefinition WHERE SUPPORTPLAN_ID = ?", id));
        assertTrue(browser.get("/SupportPlanDef.do?action=showSupportplan").body().contains(name));
        browser.get("/SupportPlanDef.do?action=deleteSupportplan&supportPlanId=" + id);
        // `first` returns null when no row matches, which proves the delete removed the plan.
        assertNull(first("SELECT SUPPORTPLAN_ID FROM SupportPlanDefinition WHERE SUPPORTPLAN_ID = ?", id));
    }

    /**
     * Plan type 2 is saved with empty incidents, services and rates. The edit page shows the total
     * cost as "500.0", and the later update blanks totalCost while renaming.
     */
    @Test
    public void anIncidentPlanWithoutACountIsEditedAndUpdatedWithoutACost() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String name = "Silver " + System.nanoTime();
        Map<String, String> fields = new HashMap<>(Map.of("addButton", SAVE, "name", name, "description", "silver", "supportPlanType", "2",
                "noofIncidents", "", "totalCost", "500", "services", "", "supportPlanRates", ""));
        browser.post("/SupportPlanDef.do", fields);
        Object id = first("SELECT SUPPORTPLAN_ID FROM SupportPlanDefinition WHERE SUPPORTPLANNAME = ?", name);
        String edit = browser.get("/SupportPlanDef.do?action=editSupportplan&supportPlanId=" + id).body();
        assertTrue(edit, edit.contains("name=\"totalCost\" value=\"500.0\""));

        fields.remove("addButton");
        fields.putAll(Map.of("updateButton", SAVE, "itemID", id.toString(), "name", name + " renamed", "totalCost", ""));
        browser.post("/SupportPlanDef.do", fields);
        // The new name being stored shows that an empty cost does not stop the update.
        assertEquals(name + " renamed", first("SELECT SUPPORTPLANNAME FROM SupportPlanDefinition WHERE SUPPORTPLAN_ID = ?", id));
    }

    /**
     * An empty supportPlanType makes the save fail. The answer page carries an errorType cell of
     * "Exception", and no row exists under the posted name.
     */
    @Test
    public void aPlanWithoutAKnownTypeIsNotSaved() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String name = "Broken " + System.nanoTime();
        String page = browser.post("/SupportPlanDef.do", Map.of("addButton", SAVE, "name", name, "supportPlanType", "",
                "services", "", "supportPlanRates", "")).body();
        assertTrue(page, page.contains("<td id=\"errorType\">Exception</td>"));
        assertNull(first("SELECT SUPPORTPLAN_ID FROM SupportPlanDefinition WHERE SUPPORTPLANNAME = ?", name));
    }
}
