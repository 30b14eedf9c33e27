/*
 * Exercises the contract screens through ServiceContractDef.do as a logged-in session: adding,
 * editing and updating a contract, refusing one whose period overlaps another of the account,
 * adding and deleting a renewal, and the support plan and service lookups. plan() creates a
 * support plan through SupportPlanDef.do and reads back its id. contract() builds the add form
 * around the shared account from ContactsTest.account and a new plan, and add() posts it and
 * returns the new contract id. Names carry System.nanoTime() so lookups by name match only this
 * run's rows, and each test keeps to its own years.
 */
package com.adventnet.servicedesk.contract.action;

import static com.adventnet.servicedesk.customer.action.ContactsTest.account;
import static com.adventnet.servicedesk.customer.action.ContactsTest.scalar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import support.WebAppHarness;

/** Contracts of the account: add, edit, update, renew, overlapping periods, support plan details and services. */
public class ServiceContractDefActionTest {

    private static long plan(WebAppHarness browser, String name) throws Exception {
        browser.post("/SupportPlanDef.do", Map.of("addButton", "Save", "name", name, "description", "d", "supportPlanType", "1",
                "noofHours", "10", "noofMins", "0", "noofIncidents", "", "totalCost", "100", "services", "", "supportPlanRates", ""));
        // The plan is found by its name, and only the first row is read, so callers pass a name
        // made unique with nanoTime.
        return ((Number) scalar("SELECT SUPPORTPLAN_ID FROM SupportPlanDefinition WHERE SUPPORTPLANNAME = ?", name)).longValue();
    }

    /** The fields of the contract form; each test keeps to its own years, as all share the one account. */
    public static Map<String, String> contract(WebAppHarness browser, String name, String from, String to) throws Exception {
        long account = account(browser);
        // Map.of takes at most ten key-value pairs, so the form is built from ten here and the
        // rest are added with putAll on the next statement.
        Map<String, String> f = new HashMap<>(Map.of("customerName", (String) scalar("SELECT NAME FROM AaaOrganization WHERE ORG_ID = ?", account),
                "customerID", String.valueOf(account), "contractName", name, "contractNumber", "C-" + name, "description", "yearly",
                "supportPlanID", String.valueOf(plan(browser, "Plan " + name)), "fromDate", from, "toDate", to, "noofHours", "10", "noofMins", "0"));
        f.putAll(Map.of("totalCost", "100", "beforeEnd", "0", "beforeDays", "7", "selected", "1"));
        return f;
    }

    public static long add(WebAppHarness browser, Map<String, String> fields) throws Exception {
        // Works on a copy so the caller's map gains no addContract key.
        Map<String, String> f = new HashMap<>(fields);
        f.put("addContract", "Save");
        String page = browser.post("/ServiceContractDef.do", f).body();
        assertTrue(page, page.contains("The contract has been added."));
        // The contract id is looked up by contract name, which must therefore be unique.
        return ((Number) scalar("SELECT CONTRACTID FROM ServiceCTR WHERE CONTRACTNAME = ?", fields.get("contractName"))).longValue();
    }

    @Test
    public void addedContractIsEditedAndUpdated() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String name = "Care" + System.nanoTime();
        Map<String, String> f = contract(browser, name, "2101-01-01", "2101-12-31");
        long id = add(browser, f);
        assertTrue(browser.get("/Customers.do?mode=view&id=" + f.get("customerID")).body().contains(">" + name + "<"));
        String edit = browser.get("/ServiceContractDef.do?mode=editCO&contractID=" + id).body();
        // The edit form shows the stored end date in the same yyyy-MM-dd form it was entered in.
        assertTrue(edit.contains("value=\"2101-12-31\""));
        // The update posts the add form's fields plus the contract and contract info ids, changing
        // the name and the hours.
        f.put("updateContract", "Save");
        f.put("contractID", String.valueOf(id));
        f.put("contractInfoID", String.valueOf(scalar("SELECT CONTRACTINFOID FROM ServiceCTR_Ref WHERE CONTRACTID = ?", id)));
        f.put("contractName", name + "b");
        f.put("noofHours", "20");
        f.put("status", "1");
        browser.post("/ServiceContractDef.do", f);
        assertEquals(name + "b", scalar("SELECT CONTRACTNAME FROM ServiceCTR WHERE CONTRACTID = ?", id));
        // Purchased hours are stored in milliseconds: 20 hours is 20 × 3600 × 1000 = 72,000,000.
        assertEquals(20L * 3600 * 1000, ((Number) scalar("SELECT i.HOURS_PURCHASED FROM ServiceCTRInfo i JOIN ServiceCTR_Ref r ON r.CONTRACTINFOID = i.CONTRACTINFOID WHERE r.CONTRACTID = ?", id)).longValue());
    }

    @Test
    public void overlappingContractOfTheAccountIsRefused() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String name = "Base" + System.nanoTime();
        add(browser, contract(browser, name, "2201-01-01", "2201-12-31"));
        // June to July 2201 lies inside the contract already added for all of 2201 on the same
        // account, so the add is refused and no row with this name is written.
        Map<String, String> f = contract(browser, name + "x", "2201-06-01", "2201-07-31");
        f.put("addContract", "Save");
        String page = browser.post("/ServiceContractDef.do", f).body();
        assertTrue(page.contains("The account already has a contract for these products in this period."));
        assertNull(scalar("SELECT CONTRACTID FROM ServiceCTR WHERE CONTRACTNAME = ?", name + "x"));
    }

    @Test
    public void renewalIsShownAndDeleted() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String name = "Renew" + System.nanoTime();
        Map<String, String> f = contract(browser, name, "2301-01-01", "2301-12-31");
        long id = add(browser, f);
        // Posting the add form again in renewCO mode for the same contract, with the next year's
        // dates, adds a renewal as another ServiceCTR_Ref row for that contract id.
        f.putAll(Map.of("addContract", "Save", "contractMode", "renewCO", "contractID", String.valueOf(id), "fromDate", "2302-01-01", "toDate", "2302-12-31"));
        browser.post("/ServiceContractDef.do", f);
        // The highest contract info id of the contract is taken as the renewal's, since the
        // renewal is added after the first period.
        Object renewal = scalar("SELECT MAX(CONTRACTINFOID) FROM ServiceCTR_Ref WHERE CONTRACTID = ?", id);
        assertTrue(browser.get("/ServiceContractDef.do?action=getRenewalDetails&contractInfoID=" + renewal).body().contains("01 Jan 2302"));
        assertEquals("success", browser.get("/ServiceContractDef.do?action=deleteContractRenewal&contractInfoID=" + renewal).body().trim());
        assertNull(scalar("SELECT CONTRACTID FROM ServiceCTR_Ref WHERE CONTRACTINFOID = ?", renewal));
        // Without a contractInfoID the delete answers "exception" instead of "success".
        assertEquals("exception", browser.get("/ServiceContractDef.do?action=deleteContractRenewal").body().trim());
    }

    @Test
    public void planDetailsAndServices() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String n = String.valueOf(System.nanoTime());
        long plan = plan(browser, "Plan " + n);
        assertTrue(browser.get("/ServiceContractDef.do?action=getSupportPlanDetails&supPlanId=" + plan).body().contains("Hour Based"));
        // The service name goes into the query unencoded, so it must hold no spaces; "Onsite"
        // followed by the nanoTime digits holds none.
        String page = browser.get("/ServiceContractDef.do?action=addservice&name=Onsite" + n + "&desc=visit").body();
        assertTrue(page.contains("Onsite" + n));
        assertTrue(browser.get("/ServiceContractDef.do?action=getSupportType&supPlanId=" + plan).body().contains("Onsite" + n));
    }
}
