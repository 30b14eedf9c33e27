/*
 * Tests contact handling for an account through the Customers, ContactListView and Reconcile
 * servlets as a logged-in session, checking the outcome in the database. scalar() runs one
 * parameterised query and returns a single value. account() makes sure the one account exists.
 * contact() adds a contact to it and request() files a request for a contact, each returning the
 * new id found by its name or title. Names and addresses carry System.nanoTime() so these lookups
 * match only this run's rows. ServiceContractDefActionTest reuses the static helpers.
 */
package com.adventnet.servicedesk.customer.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

import org.junit.Test;

import com.adventnet.db.api.RelationalAPI;

import support.WebAppHarness;

/** Contacts of an account: duplicate mail addresses, reconciling, anonymizing, the account's requests and the account list. */
public class ContactsTest {

    /**
     * Binds the arguments in order from index 1 and returns the first column of the first row, or
     * null when the query gives no row.
     */
    public static Object scalar(String sql, Object... args) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement s = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                s.setObject(i + 1, args[i]);
            }
            try (ResultSet rs = s.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    /** The one account that the licence allows, added through the account form when there is none yet. */
    public static long account(WebAppHarness browser) throws Exception {
        // MIN over an empty Customer table gives one row holding null, which triggers the add;
        // otherwise the lowest id is reused, so every caller shares one account.
        if (scalar("SELECT MIN(CUSTOMER_ID) FROM Customer") == null) {
            browser.post("/Customers.do", Map.of("addButton", "Save", "customerName", "Acct" + System.nanoTime()));
        }
        return ((Number) scalar("SELECT MIN(CUSTOMER_ID) FROM Customer")).longValue();
    }

    public static long contact(WebAppHarness browser, long account, String name, String email) throws Exception {
        String id = String.valueOf(account);
        // Both id and custID carry the account id; the new contact's user id is then found by
        // first name, so the name must be unique.
        browser.post("/Customers.do", Map.of("id", id, "custID", id, "saveContact", "Save", "contactName", name, "contactEmail", email));
        return ((Number) scalar("SELECT USER_ID FROM AaaUser WHERE FIRST_NAME = ?", name)).longValue();
    }

    public static long request(WebAppHarness browser, long requester, String title) throws Exception {
        // The requester's name is read from AaaUser so that the name sent matches the id sent.
        browser.post("/WorkOrder.do", Map.of("addWO", "Save", "title", title, "description", "d", "reqID", String.valueOf(requester),
                "reqName", (String) scalar("SELECT FIRST_NAME FROM AaaUser WHERE USER_ID = ?", requester),
                "status", "1", "priority", "2", "category", "1", "reqTemplate", "1"));
        // The request id is found by title, which callers make unique with nanoTime.
        return ((Number) scalar("SELECT WORKORDERID FROM WorkOrder WHERE TITLE = ?", title)).longValue();
    }

    @Test
    public void duplicateMailIsFoundAndReconciled() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        long account = account(browser);
        String n = String.valueOf(System.nanoTime());
        String mail = "dup" + n + "@acme.test";
        long kept = contact(browser, account, "Kept " + n, mail);
        // Two contacts sharing one address create the duplicate that checkDuplicateEmail must list
        // with both names.
        contact(browser, account, "Other " + n, mail);
        String check = "/ContactListView.do?action=checkDuplicateEmail&emailID=" + mail;
        String found = browser.get(check).body();
        assertTrue(found, found.contains("Kept " + n) && found.contains("Other " + n));
        assertEquals("Duplicate Email is now corrected",
                browser.get("/ContactListView.do?action=reconcileDuplicateEmail&emailID=" + mail + "&userID=" + kept).body().trim());
        assertEquals("There is no duplicate email.", browser.get(check).body().trim());
    }

    @Test
    public void anonymizedContactLeavesTheDepartment() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String n = String.valueOf(System.nanoTime());
        long user = contact(browser, account(browser), "Gone " + n, "gone" + n + "@acme.test");
        // The input names the user once in id and once in user with the name to anonymize to; len
        // counts the users and dept_id selects department 2.
        String input = "{\"id\":[\"" + user + "\"],\"user\":[{\"id\":\"" + user + "\",\"anonymize_name\":\"Anonymize_" + user + "\"}],\"len\":1,\"dept_id\":\"2\"}";
        String json = browser.post("/ContactListView.do", Map.of("action", "anonymizeUser", "input_data", input)).body();
        assertTrue(json, json.contains("\"status\":\"success\""));
        // An anonymized contact ends up marked RESIGNED with no DepartmentUser row left.
        assertEquals("RESIGNED", scalar("SELECT STATUS FROM SDUser WHERE USERID = ?", user));
        assertEquals(0L, ((Number) scalar("SELECT COUNT(*) FROM DepartmentUser WHERE USERID = ?", user)).longValue());
    }

    @Test
    public void reconcileListsTheContactsAndMovesTheRequests() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        long account = account(browser);
        String n = String.valueOf(System.nanoTime());
        long master = contact(browser, account, "Master " + n, "m" + n + "@acme.test");
        long other = contact(browser, account, "Copy " + n, "c" + n + "@acme.test");
        // The request filed for the copy contact shows whether reconciling moves requests to the
        // master.
        long wo = request(browser, other, "Reconciled " + n);
        String data = browser.post("/Reconcile.do", Map.of("action", "reconcile_data", "input_data", "{\"id\":[\"" + master + "\",\"" + other + "\"]}")).body();
        assertTrue(data, data.contains("Master " + n) && data.contains("c" + n + "@acme.test"));
        String json = browser.post("/Reconcile.do", Map.of("action", "reconcile",
                "input_data", "{\"users\":[\"" + other + "\"],\"master_id\":\"" + master + "\",\"dept_id\":\"2\"}")).body();
        assertTrue(json, json.contains("\"status\":\"success\""));
        // After reconciling, the request's requester is the master and the merged contact is
        // marked RESIGNED.
        assertEquals(master, ((Number) scalar("SELECT REQUESTERID FROM WorkOrder WHERE WORKORDERID = ?", wo)).longValue());
        assertEquals("RESIGNED", scalar("SELECT STATUS FROM SDUser WHERE USERID = ?", other));
    }

    @Test
    public void accountListsItsContactsRequestsAndIsFoundByItsInitials() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        long account = account(browser);
        String n = String.valueOf(System.nanoTime());
        long asker = contact(browser, account, "Asker " + n, "a" + n + "@acme.test");
        request(browser, asker, "Account request " + n);
        String page = browser.get("/CustomerRequests.do?id=" + account + "&viewType=All_Account").body();
        assertTrue(page.contains("Account request " + n));
        assertTrue(browser.get("/CustomersRequestsList.do?accID=" + account).body().contains("<td id=\"accID\">" + account + "</td>"));
        assertTrue(browser.get("/ContactsRequestsList.do?reqID=" + asker).body().contains("<td id=\"reqID\">" + asker + "</td>"));
        String name = (String) scalar("SELECT NAME FROM AaaOrganization WHERE ORG_ID = ?", account);
        // The first three letters of the account name find it, while the prefix Zq must not.
        assertTrue(browser.get("/CustomerListView.do?StartsWith=" + name.substring(0, 3)).body().contains(name));
        assertFalse(browser.get("/CustomerListView.do?StartsWith=Zq").body().contains(name));
        // With no sub-accounts named, the assign request answers with the failure message.
        assertTrue(browser.get("/CustomerListView.do?asign=Assign&primaryCust=" + name).body().contains("The sub-accounts could not be assigned."));
        // Approving with no contact chosen must still answer HTTP 200.
        assertEquals(200, browser.get("/ContactListView.do?approveContact=Approve").statusCode());
    }

    @Test
    public void onlyThePrimaryContactIsInThePrimaryContactsView() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String id = String.valueOf(account(browser));
        String n = String.valueOf(System.nanoTime());
        // Boss is saved with isAdminContact set and no address, while Clerk is added through
        // contact() without it; only Boss may appear in the primary contacts view.
        browser.post("/Customers.do", Map.of("id", id, "custID", id, "saveContact", "Save", "contactName", "Boss " + n, "isAdminContact", "Manager"));
        contact(browser, Long.parseLong(id), "Clerk " + n, "c" + n + "@acme.test");
        String primary = browser.get("/listview/RequesterView?viewType=Primary_Contacts").body();
        assertTrue(primary, primary.contains("Boss " + n) && !primary.contains("Clerk " + n));
    }
}
