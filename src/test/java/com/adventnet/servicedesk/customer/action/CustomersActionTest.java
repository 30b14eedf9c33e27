/*
 * Drives the customer-account pages through a logged-in WebAppHarness and checks the results in
 * the returned HTML and directly in the database over RelationalAPI connections. The tests cover
 * adding an account up to the licence limit, deleting an account together with a service contract,
 * editing the domain and bulk-editing the city, and the sub-account view. Fixtures come from the
 * ContactsTest and ServiceContractDefActionTest helpers. The licence and delete tests assert
 * absolute account counts, so they depend on which accounts already exist in the database.
 */
package com.adventnet.servicedesk.customer.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

import org.junit.Test;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.contract.action.ServiceContractDefActionTest;

import support.WebAppHarness;

public class CustomersActionTest {

    /**
     * Counts every row of Customer. COUNT(*) yields one row even on an empty table, so a single
     * rs.next() before reading is enough.
     */
    private static int countAccounts() throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement s = c.createStatement();
                ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM Customer")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    public void addedAccountIsShownAndTheLicenceRefusesMore() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String name = "Acct" + System.nanoTime();
        // The add is tried only when no account exists, and afterwards the count must be 1. The
        // refusal below then runs with either this new account or an existing one already filling
        // the licence. The nanoTime suffix keeps the name apart from accounts left by earlier
        // runs.
        if (countAccounts() == 0) {
            String page = browser.post("/Customers.do", Map.of("addButton", "Save", "customerName", name, "customerEmail", "office@acme.test")).body();
            assertTrue(page.contains("The account has been added."));
            assertTrue(page.contains(name));
            assertEquals(1, countAccounts());
            // With the count at 1, the lowest CUSTOMER_ID is the account just added, so its view
            // page must show the name and the e-mail.
            String view = browser.get("/Customers.do?mode=view&id=" + firstAccountId()).body();
            assertTrue(view.contains(name) && view.contains("office@acme.test"));
        }
        int before = countAccounts();
        // A second account with a different name and no e-mail must be refused, and the unchanged
        // count shows nothing was stored.
        String refused = browser.post("/Customers.do", Map.of("addButton", "Save", "customerName", name + "b")).body();
        assertTrue(refused.contains("No more accounts can be added under the licence."));
        assertEquals(before, countAccounts());
    }

    /**
     * Answers the lowest CUSTOMER_ID. On an empty table MIN gives SQL NULL, which getLong reads as
     * 0, so the caller gets 0 rather than an exception.
     */
    private static long firstAccountId() throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement s = c.createStatement();
                ResultSet rs = s.executeQuery("SELECT MIN(CUSTOMER_ID) FROM Customer")) {
            rs.next();
            return rs.getLong(1);
        }
    }

    @Test
    public void deletedAccountTakesItsContractsAndTheListOpens() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        long id = ContactsTest.account(browser);
        long contract = ServiceContractDefActionTest.add(browser, ServiceContractDefActionTest.contract(browser, "Gone" + System.nanoTime(), "2401-01-01", "2401-12-31"));
        assertEquals(200, browser.get("/Customers.do?mode=delete&id=" + id).statusCode());
        // Zero means the test expects the account made by ContactsTest.account to have been the
        // only one.
        assertEquals(0, countAccounts());
        // The contract row must be gone as well, so deleting the account is expected to remove its
        // contracts.
        assertEquals(null, ContactsTest.scalar("SELECT CONTRACTID FROM ServiceCTR WHERE CONTRACTID = ?", contract));
    }

    @Test
    public void editedAccountKeepsItsDomainInAnyCaseAndBulkEditChangesTheCity() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String id = String.valueOf(ContactsTest.account(browser));
        String n = String.valueOf(System.nanoTime());
        browser.post("/Customers.do", Map.of("id", id, "updateCustomerDetails", "Save", "domainName", "Acme" + n + ".test"));
        // The domain was saved as "Acme…" but is checked in lower case, so the lookup must match
        // regardless of case. An empty customer name is answered with "false".
        assertEquals("true", browser.get("/Customers.do?checkForDomainName=acme" + n + ".test").body().trim());
        assertEquals("false", browser.get("/Customers.do?action=checkCustomerName&customerName=").body().trim());
        browser.post("/Customers.do", Map.of("bulkEdit", "true", "accIDs", id, "bulkUpdate", "Save", "city", "Town" + n));
        // The postal address is looked up by the account's id, so the test relies on the address
        // row sharing that id.
        assertEquals("Town" + n, ContactsTest.scalar("SELECT CITY FROM AaaPostalAddress WHERE POSTALADDR_ID = ?", Long.parseLong(id)));
    }

    @Test
    public void accountIsShownAsSubAccount() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        long id = ContactsTest.account(browser);
        String page = browser.get("/Customers.do?mode=viewsubacc&id=" + id).body();
        assertTrue(page.contains("<td id=\"subaccount\">subaccount</td>"));
        // The sub-account page must name the account as stored in AaaOrganization under the same
        // id.
        assertTrue(page.contains((String) ContactsTest.scalar("SELECT NAME FROM AaaOrganization WHERE ORG_ID = ?", id)));
    }
}
