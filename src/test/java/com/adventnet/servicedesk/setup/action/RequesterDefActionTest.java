/*
 * Adds a requester through the requester screen and checks the stored user, the name suggestion
 * and the view page. The new user is found by its unique first name and must be stored as a
 * Contact of department 2. The suggestion check answers with an edit link for a matching contact
 * but false for the administrator, who is no requester.
 */
package com.adventnet.servicedesk.setup.action;

import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;

import support.WebAppHarness;

/** The requester screen: a requester added, its name suggested and viewed; the administrator is no requester. */
public class RequesterDefActionTest {

    @Test
    public void contactNameIsSuggestedAndViewedButTheAdministratorIsNot() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String name = "Jane " + System.nanoTime();
        browser.post("/RequesterDef.do", Map.of("addButton", "Save", "fullName", name, "email", "jane" + System.nanoTime() + "@acme.test"));
        long id = ((Number) first("SELECT USER_ID FROM AaaUser WHERE FIRST_NAME = ?", name)).longValue();
        assertEquals("Contact", first("SELECT USERTYPE FROM DepartmentUser WHERE USERID = ? AND DEPARTMENTID = 2", id));

        // The name is URL-encoded as UTF-8 because it contains a space.
        String suggested = browser.get("/RequesterDef.do?action=checkContactName&contactName=" + URLEncoder.encode(name, StandardCharsets.UTF_8)).body();
        // The suggestion is an edit link built from the user's ID, marked as coming from
        // suggestions.
        assertTrue(suggested, suggested.contains("<a href='RequesterDef.do?mode=edit&id=" + id + "&from=suggestions'>" + name + "</a>"));
        assertEquals("false", browser.get("/RequesterDef.do?action=checkContactName&contactName=administrator").body());

        String view = browser.get("/RequesterDef.do?mode=view&id=" + id).body();
        assertTrue(view.contains("FIRST_NAME") && view.contains(name));
    }
}
