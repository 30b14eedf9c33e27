/*
 * Drives the admin list views of the running web application through a logged-in WebAppHarness and
 * checks the rendered HTML for rows that the test created or looked up. Each test logs in on its
 * own harness, so no browser session is shared between tests. Names get a System.nanoTime()
 * suffix, so rows left by earlier runs or other tests cannot satisfy the assertions. Database
 * values come from the static first helper of RequestListViewsTest, which reads a single value of
 * a query with bound parameters.
 */
package com.adventnet.servicedesk.setup.action;

import static com.adventnet.servicedesk.helpdesk.workorder.action.RequestListViewsTest.account;
import static com.adventnet.servicedesk.helpdesk.workorder.action.RequestListViewsTest.first;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;

import support.WebAppHarness;

/** The admin list views: accounts, contacts, technicians, products and the system log. */
public class AdminListViewsTest {

    @Test
    public void accountIsListedWithItsTopics() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        // The account is the one that account(browser) yields for this session, and its name is
        // read from the database so the assertion does not depend on seed data.
        String name = (String) first("SELECT NAME FROM AaaOrganization WHERE ORG_ID = ?", account(browser));
        String list = browser.get("/listview/CustomerView").body();
        assertTrue(list, list.contains("<td>" + name + "</td><td>All topics</td>"));
        // The same account must not also appear in the Inactive_Accounts view.
        assertFalse(browser.get("/listview/CustomerView?viewType=Inactive_Accounts").body().contains(name));
    }

    @Test
    public void contactOfANewRequestIsListed() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        // A request from an unknown address adds its contact, named after the address.
        String name = "ann" + System.nanoTime();
        browser.post("/api/json/AddRequest", Map.of("subject", "Printer offline", "email", name + "@example.com"));
        String list = browser.get("/listview/RequesterView").body();
        assertTrue(list, list.contains("<td>" + name + "</td><td>ACTIVE</td>"));
    }

    /** The licence refuses a new technician on the technicians page, so the list shows the seeded administrator; an admin change is logged. */
    @Test
    public void techniciansAreListedAndAdminChangesLogged() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        // The licence check reports that zero technicians are allowed, so no technician is added
        // here and the list is checked only for the seeded administrator.
        assertTrue(browser.get("/TechnicianDef.do?action=checkSupportRepCount").body().contains("The licence allows only 0 technicians"));
        String list = browser.get("/listview/TechnicianView").body();
        assertTrue(list, list.contains("administrator"));
        String name = "Logged " + System.nanoTime();
        // Saving a request template is the admin change that should produce a log entry, and its
        // suffixed name lets the log row be found.
        browser.post("/RequestTemplate.do?action=saveReqTempForm&isContactForm=false", Map.of("allFields",
                "{\"tempDetails\":[{\"name\":\"" + name + "\",\"desc\":\"d\",\"contact\":\"true\",\"technician\":\"true\"}],\"fields\":[{\"fieldName\":\"priority\",\"value\":\"3\",\"mandatory\":\"mandatory show\",\"readonly\":\"false\",\"order\":\"1\"}]}",
                "description", "d", "resolution", "r"));
        String log = browser.get("/listview/ErrorLogListView").body();
        // Both an Info-level icon cell and the template name must appear on the system log page.
        assertTrue(log, log.contains("class='scpicon214'>&nbsp;Info") && log.contains(name));
    }

    @Test
    public void addedProductIsListedWithItsType() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String type = "Scanner " + System.nanoTime();
        // The type name contains a space, so it is URL-encoded as UTF-8 before it goes into the
        // query string.
        browser.get("/ProductTypeDef.do?action=saveProductType&productTypeName=" + URLEncoder.encode(type, StandardCharsets.UTF_8) + "&productTypeDescription=p");
        // The product form takes the type by its numeric ID, not its name, so the new type's ID is
        // looked up first.
        Object typeID = first("SELECT COMPONENTTYPEID FROM ComponentType WHERE COMPONENTTYPENAME = ?", type);
        String name = "Scan 500 " + System.nanoTime();
        browser.post("/ProductDef.do", Map.of("addButton", "Add", "name", name, "componentType", typeID.toString(),
                "partNo", "S5", "unitPrice", "5", "warrantyYears", "1", "warrantyMonths", "0", "description", "d"));
        String list = browser.get("/listview/ProductListView").body();
        // Expects the product name as a link, followed by its type and the S5 part number in
        // adjacent cells.
        assertTrue(list, list.contains(">" + name + "</a></td><td>" + type + "</td><td>S5</td>"));
    }
}
