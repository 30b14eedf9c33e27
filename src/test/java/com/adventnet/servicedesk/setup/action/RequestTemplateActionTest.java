/*
 * Runs a request template through its life on the template screen: a new template is saved from a
 * JSON description of its details and fields, laid out, given new permissions, shown in several
 * views, switched between shown, deleted, active and default, and finally removed. The save call
 * answers with the new template's ID, which every later request and query uses. The helpers read
 * template rows and per-field layout rows back from the database. A second test shows that a save
 * under a name already in use is refused without a new row.
 */
package com.adventnet.servicedesk.setup.action;

import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.enc;
import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import support.WebAppHarness;

/** The request template screen: a template laid out like the default one, then its fields, views, permissions and life. */
public class RequestTemplateActionTest {

    /**
     * Reads one column of a template's field layout row; the template ID is bound as a string, and
     * the column text is joined into the SQL because it cannot be a bound parameter.
     */
    private static Object field(Object templateID, String name, String column) throws Exception {
        return first("SELECT " + column + " FROM RequestTemplate_Customizer WHERE TEMPLATEID = ? AND FIELD_NAME = ?", templateID.toString(), name);
    }

    private static Object template(Object templateID, String column) throws Exception {
        return first("SELECT " + column + " FROM RequestTemplate_List WHERE TEMPLATEID = ?", templateID);
    }

    @Test
    public void templateIsSavedLaidOutChangedAndDeleted() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String name = "Printer " + System.nanoTime();
        assertTrue(browser.get("/RequestTemplate.do?action=newRequestTemplate").body().contains("id=\"LViewFields\""));
        // A name not yet used answers newtemp; after the save the same check answers samename.
        assertEquals("newtemp", browser.get("/RequestTemplate.do?action=checkTempName&tempName=" + enc(name)).body());
        String details = "\"tempDetails\":[{\"name\":\"" + name + "\",\"desc\":\"paper jam\",\"contact\":\"true\",\"technician\":\"true\"}]";
        // The save response body is the new template's ID, so it is kept as a string and compared
        // with the stored TEMPLATEID below.
        String id = browser.post("/RequestTemplate.do?action=saveReqTempForm&isContactForm=false", Map.of("allFields", "{" + details
                + ",\"fields\":[{\"fieldName\":\"priority\",\"value\":\"3\",\"mandatory\":\"mandatory show\",\"readonly\":\"false\",\"order\":\"1\"}]}",
                "description", "Describe the printer", "resolution", "Clear the tray")).body();
        assertEquals(id, template(id, "TEMPLATEID").toString());
        // The saved template takes the default layout: requestername in the left column and
        // priority, given a default value of 3 and marked mandatory, in the right column.
        assertEquals("L100", field(id, "requestername", "FIELDVIEW_TECH"));
        assertEquals("R100", field(id, "priority", "FIELDVIEW_TECH"));
        assertEquals("3", field(id, "priority", "CAST(DEFAULT_VALUE_TECH AS VARCHAR)"));
        assertEquals(Boolean.TRUE, field(id, "priority", "MANDATORY_TECH"));
        assertEquals("samename", browser.get("/RequestTemplate.do?action=checkTempName&tempName=" + enc(name)).body());

        // savePermissions answers with the same ID; lIds and rIds set the left and right columns,
        // and the details are resent with contact set to false.
        assertEquals(id, browser.get("/RequestTemplate.do?action=savePermissions&isContactForm=false&ReqTemplateID=" + id + "&lIds=priority,status&rIds=category&tempFields="
                + enc("{" + details.replace("\"contact\":\"true\"", "\"contact\":\"false\"") + "}")).body());
        assertEquals("L100", field(id, "priority", "FIELDVIEW_TECH"));
        // requestername is in neither list, so its layout position is cleared.
        assertNull(field(id, "requestername", "FIELDVIEW_TECH"));
        assertEquals(Boolean.FALSE, template(id, "SHOWTOREQUESTER"));
        // Each of these four views must show both the template name and the priority field.
        for (String page : new String[] {"changeRTTab&fromId=viewForm", "changeRTTab&fromId=designForm", "changeTabView", "editRequestTemplate"}) {
            String shown = browser.get("/RequestTemplate.do?isContactForm=false&ReqTemplateID=" + id + "&action=" + page).body();
            assertTrue(page, shown.contains("<td id=\"templateName\">" + name + "</td>") && shown.contains("<tr><th>priority</th>"));
        }

        // The contact change sets SHOWTOREQUESTER back to true after savePermissions set it to
        // false.
        browser.get("/RequestTemplate.do?action=changeTemplatePermission&changeType=contact&ReqTemplateID=" + id);
        assertEquals(Boolean.TRUE, template(id, "SHOWTOREQUESTER"));
        browser.get("/RequestTemplate.do?action=changeTemplatePermission&changeType=isdelete&ReqTemplateID=" + id);
        assertEquals(Boolean.TRUE, template(id, "ISDELETED"));
        browser.get("/RequestTemplate.do?action=makeActiveTemplate&ReqTemplateID=" + id);
        assertEquals(Boolean.FALSE, template(id, "ISDELETED"));
        browser.get("/RequestTemplate.do?action=changeDefaultTemplate&ReqTemplateID=" + id);
        assertEquals(Boolean.TRUE, template(id, "ISDEFAULT"));
        // Hands the default back to template 1 before the new template is deleted, so the default
        // does not stay on a template that no longer exists.
        browser.get("/RequestTemplate.do?action=changeDefaultTemplate&ReqTemplateID=1");
        assertTrue(browser.get("/RequestTemplate.do?action=showRequestTemplate").body().contains(name));

        browser.get("/RequestTemplate.do?action=deleteRequestTemplate&ReqTemplateID=" + id);
        assertNull(template(id, "TEMPLATEID"));
    }

    @Test
    public void aTemplateIsNotSavedUnderATakenName() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        // Default Request is a name already in use, so the save answers samename and the row count
        // for that name stays at 1.
        assertEquals("samename", browser.post("/RequestTemplate.do?action=saveReqTempForm&isContactForm=false", Map.of("allFields",
                "{\"tempDetails\":[{\"name\":\"Default Request\",\"desc\":\"d\"}]}", "description", "d", "resolution", "")).body());
        assertEquals(1L, first("SELECT COUNT(*) FROM RequestTemplate_List WHERE TEMPLATENAME = 'Default Request'"));
    }
}
