/*
 * Covers the mode, priority and status screens of the help-desk admin and, in one long test, the
 * duplicate-name refusals of many other admin screens. Each test logs in through WebAppHarness,
 * saves items whose names carry System.nanoTime(), finds their ids with first, and checks both the
 * returned page and the table rows; most tests remove what they created. The static helpers first
 * and enc are also imported by the other admin tests for database reads and query-string values.
 * The DEPARTMENTID = 2 checks show that business unit 2 is the one these screens write to.
 */
package com.adventnet.servicedesk.setup.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.json.JSONObject;
import org.junit.Test;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.helpdesk.workorder.action.RequestListViewsTest;

import support.WebAppHarness;

/** The mode, priority and status screens of the help-desk admin. */
public class HelpdeskListsActionTest {

    /** First column of the first row of the query, or null. */
    static Object first(String sql, Object... params) throws Exception {
        // Takes a fresh connection from RelationalAPI on each call; try-with-resources closes the
        // statement and the connection even when the query throws, so repeated calls across the
        // tests hold none open.
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters are numbered from 1, so params[0] binds the first ?; setObject
                // lets the driver choose the SQL type from the Java value, such as a Long id or a
                // String name.
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first column of the first row is read, and an empty result gives null,
                // which callers use with assertNull to show a row is gone. Values keep the
                // driver's Java type, so a COUNT(*) is compared with a Long such as 1L.
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    /**
     * Encodes a query-string value in UTF-8, so a space becomes + and the braces and quotes of
     * JSON are percent-escaped; for example Fax 12 becomes Fax+12.
     */
    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    @Test
    public void modeIsSavedShownEditedUpdatedAndDeletedButWebFormStays() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String name = "Fax " + System.nanoTime();
        // The name holds a space, so it is encoded; the page echoes the name next to the success
        // text.
        String saved = browser.get("/ModeDef.do?action=saveMode&modeName=" + enc(name) + "&modeDescription=" + enc("sent by fax")).body();
        assertTrue(saved.contains("The Mode has been added.") && saved.contains(name));
        // The DEPARTMENTID = 2 filter also confirms which business unit the mode was saved into.
        Object id = first("SELECT MODEID FROM ModeDefinition WHERE MODENAME = ? AND DEPARTMENTID = 2", name);
        assertTrue(browser.get("/ModeDef.do?action=showMode").body().contains(name));
        // editMode answers with plain text rather than a page: the name, then MODEDESC and the
        // description, then MODEISDEL and the deleted flag, joined by && markers.
        assertEquals(name + "&&MODEDESC&&sent by fax&&MODEISDEL&&false", browser.get("/ModeDef.do?action=editMode&modeID=" + id).body());

        // The update must send isDeleted and both text fields; only the new name is checked.
        browser.get("/ModeDef.do?action=updateMode&modeID=" + id + "&isDeleted=false&modeName=" + enc(name + " 2") + "&modeDescription=x");
        assertEquals(name + " 2", first("SELECT MODENAME FROM ModeDefinition WHERE MODEID = ?", id));

        browser.get("/ModeDef.do?action=deleteMode&modeID=" + id);
        assertNull(first("SELECT MODEID FROM ModeDefinition WHERE MODEID = ?", id));

        // Web Form is a built-in mode; its delete is refused with a listed message and the row
        // stays.
        Object webForm = first("SELECT MODEID FROM ModeDefinition WHERE MODENAME = 'Web Form'");
        assertTrue(browser.get("/ModeDef.do?action=deleteMode&modeID=" + webForm).body().contains("<li>This mode is mandatory and cannot be deleted.</li>"));
        assertEquals(webForm, first("SELECT MODEID FROM ModeDefinition WHERE MODEID = ?", webForm));
    }

    @Test
    public void priorityIsSavedInItsOwnOrderShownAndDeleted() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String name = "Crit " + System.nanoTime();
        // %23 is the encoded #, so the stored colour is #123456, which the next lookup matches.
        browser.get("/PriorityDef.do?action=savePriority&priorityColor=%23123456&priorityName=" + enc(name) + "&priorityDescription=d");
        Object id = first("SELECT PRIORITYID FROM PriorityDefinition WHERE PRIORITYNAME = ? AND PRIORITYCOLOR = '#123456'", name);
        // A new priority's PRIORITYORDER is set to its own PRIORITYID.
        assertEquals(id, first("SELECT PRIORITYORDER FROM PriorityDefinition WHERE PRIORITYID = ?", id));
        assertTrue(browser.get("/PriorityDef.do?action=showPriority").body().contains(name));

        browser.get("/PriorityDef.do?action=deletePriority&priorityID=" + id);
        assertNull(first("SELECT PRIORITYID FROM PriorityDefinition WHERE PRIORITYID = ?", id));
    }

    @Test
    public void statusIsSavedShownAndDeleted() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String name = "Waiting " + System.nanoTime();
        // isPending and stopClock are both sent as true; the stop-clock flag lands in
        // STATUSSTOPCLOCK.
        String saved = browser.get("/Status.do?action=saveStatus&isPending=true&stopClock=true&statusName=" + enc(name) + "&statusDescription=w").body();
        assertTrue(saved.contains("The Status has been added.") && saved.contains(name));
        // The internal name must equal the display name, and the status must belong to business
        // unit 2.
        Object id = first("SELECT STATUSID FROM StatusDefinition WHERE STATUSNAME = ? AND INTERNALNAME = ? AND DEPARTMENTID = 2", name, name);
        assertEquals(Boolean.TRUE, first("SELECT STATUSSTOPCLOCK FROM StatusDefinition WHERE STATUSID = ?", id));
        assertTrue(browser.get("/Status.do?action=showStatus").body().contains(name));

        browser.get("/Status.do?action=deleteStatus&statusID=" + id);
        assertNull(first("SELECT STATUSID FROM StatusDefinition WHERE STATUSID = ?", id));
    }

    @Test
    public void statusWithAnEmptyDescriptionIsSaved() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String name = "Parts " + System.nanoTime();
        assertTrue(browser.get("/Status.do?action=saveStatus&statusName=" + enc(name) + "&statusDescription=").body().contains("The Status has been added."));
        // The description column is cast to VARCHAR for comparison; the empty input is stored as
        // an empty string, not null.
        assertEquals("", first("SELECT CAST(STATUSDESCRIPTION AS VARCHAR) FROM StatusDefinition WHERE STATUSNAME = ?", name));
    }

    @Test
    public void switchingAStatusClockHoldsAndFreesTheRequestsInIt() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String name = "Vendor " + System.nanoTime();
        // The status starts with its clock running, so the later switch to stopped has an effect
        // to observe.
        browser.get("/Status.do?action=saveStatus&isPending=true&stopClock=false&statusName=" + enc(name) + "&statusDescription=w");
        Object id = first("SELECT STATUSID FROM StatusDefinition WHERE STATUSNAME = ?", name);
        // A request is created in the new status, so switching that status's clock acts on it.
        browser.post("/WorkOrder.do", Map.of("addWO", "Save", "title", name, "description", "d", "reqName", "administrator", "reqID", "1",
                "status", id.toString(), "priority", "2", "category", "1", "reqTemplate", "1"));
        Object woID = first("SELECT WORKORDERID FROM WorkOrder WHERE TITLE = ?", name);
        String update = "/Status.do?action=updateStatus&isDeleted=false&isPending=true&statusDescription=w&statusName=" + enc(name) + "&statusID=" + id;
        // Stopping the clock puts the request into RequestOnHold, and starting it again removes
        // it.
        browser.get(update + "&stopClock=true");
        assertEquals(woID, first("SELECT WORKORDERID FROM RequestOnHold WHERE WORKORDERID = ?", woID));
        browser.get(update + "&stopClock=false");
        assertNull(first("SELECT WORKORDERID FROM RequestOnHold WHERE WORKORDERID = ?", woID));
        // The request is closed first, and only then is the status deleted.
        browser.post("/WOListView.do?checkbox=" + woID, Map.of("closeRequest", "Close"));
        browser.get("/Status.do?action=deleteStatus&statusID=" + id);
    }

    /** The database refuses a second row of a name that the business unit has, and the screen says so. */
    @Test
    public void takenNamesAreRefusedAsDuplicates() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        // Web Form already exists in business unit 2, so the save is refused and no success text
        // appears.
        String mode = browser.get("/ModeDef.do?action=saveMode&modeName=" + enc("Web Form") + "&modeDescription=d").body();
        assertTrue(mode.contains("of this name already exists.") && !mode.contains("has been added."));
        assertEquals(1L, first("SELECT COUNT(*) FROM ModeDefinition WHERE MODENAME = 'Web Form' AND DEPARTMENTID = 2"));
        // High is a built-in priority name, and the save is refused the same way.
        String priority = browser.get("/PriorityDef.do?action=savePriority&priorityColor=%23123456&priorityName=High&priorityDescription=d").body();
        assertTrue(priority.contains("of this name already exists.") && !priority.contains("has been added."));
        assertTrue(browser.get("/Status.do?action=saveStatus&statusName=Open&statusDescription=d").body().contains("of this name already exists."));
        // Tier 1 is an existing level name, refused the same way; the status check follows after
        // it.
        String level = browser.get("/LevelDef.do?action=saveLevel&levelName=" + enc("Tier 1") + "&levelDescription=d").body();
        assertTrue(level.contains("of this name already exists.") && !level.contains("has been added."));
        assertEquals(1L, first("SELECT COUNT(*) FROM StatusDefinition WHERE STATUSNAME = 'Open' AND DEPARTMENTID = 2"));

        // A second account manager with the login name administrator is refused, and AaaLogin
        // keeps one row of that name.
        String manager = browser.post("/AccountManagerDef.do", java.util.Map.of("addButton", "Save", "fullName", "Twin", "userName", "administrator",
                "userPwd", "pw123456", "confirmUserPwd", "pw123456", "email", "twin@acme.test", "employeeID", "E1", "phone", "", "mobile", "")).body();
        assertTrue(manager.contains("This login name is already in use."));
        assertEquals(1L, first("SELECT COUNT(*) FROM AaaLogin WHERE NAME = 'administrator'"));

        // Rate types, time entry types and contract services: a second save of a name is refused.
        String n = "Twin " + System.nanoTime();
        // The name is the resource key of a built-in rate type, so saving it is refused.
        assertTrue(browser.get("/RateTypeDef.do?action=saveRateType&rateTypeName=sdp.ratetype.normalrate.name&description=r").body().contains("A rate type of this name already exists."));
        // The same URL is sent twice: the first save succeeds and the second is refused; the saved
        // row is then deleted by its id.
        String entry = "/RequestChargeType.do?action=saveTimeEntryType&timeEntryTypeDescription=t&timeEntryTypeName=" + enc(n);
        browser.get(entry);
        assertTrue(browser.get(entry).body().contains("A time entry type of this name already exists."));
        browser.get("/RequestChargeType.do?action=deleteTimeEntryType&timeEntryTypeID=" + first("SELECT REQUESTCHARGETYPEID FROM RequestChargeType WHERE REQUESTCHARGETYPENAME = ?", n));
        // Contract services follow the same save, repeat and delete pattern.
        String service = "/ContractServiceDef.do?action=saveService&serviceDescription=v&serviceName=" + enc(n);
        browser.get(service);
        assertTrue(browser.get(service).body().contains("A contract service of this name already exists."));
        browser.get("/ContractServiceDef.do?action=deleteService&conServiceID=" + first("SELECT SERVICEID FROM ServiceDefinition WHERE SERVICENAME = ?", n));

        // SLAs, additional fields (refused with the screen's own save failure) and products.
        Map<String, String> sla = SLADefActionTest.sla(n, "1");
        // SLADefActionTest.sla builds the SLA form for the name; addButton turns the post into a
        // save.
        sla.put("addButton", "Save");
        browser.post("/SLADef.do", sla);
        assertTrue(browser.post("/SLADef.do", sla).body().contains("A SLA of this name already exists."));
        browser.get("/SLADef.do?action=deleteSLA&slaID=" + first("SELECT SLAID FROM SLADefinition WHERE SLANAME = ?", n));
        // An additional single-line text field for the time-entry module; the repeat fails with
        // the screen's own message and ColumnAliases still holds one row.
        Map<String, String> field = Map.of("submit", "Save", "module", "timeEntry", "aliasName", n, "fieldType", "Single-line", "dataType", "CHAR");
        browser.post("/UDF.do", field);
        assertTrue(browser.post("/UDF.do", field).body().contains("The additional field could not be saved."));
        assertEquals(1L, first("SELECT COUNT(*) FROM ColumnAliases WHERE ALIASNAME = ?", n));
        browser.get("/UDF.do?action=deleteUDFColumn&module=timeEntry&columnAliasID=" + first("SELECT COLUMNALIASID FROM ColumnAliases WHERE ALIASNAME = ?", n));
        // A product needs a product type, so a type of the same name is made first and its id is
        // read back.
        browser.get("/ProductTypeDef.do?action=saveProductType&productTypeDescription=p&productTypeName=" + enc(n));
        Object type = first("SELECT COMPONENTTYPEID FROM ComponentType WHERE COMPONENTTYPENAME = ?", n);
        // The add button carries the text of key sdp.common.add from the application resource
        // bundle rather than a fixed word.
        Map<String, String> product = Map.of("addButton", ResourceBundle.getBundle("resources.ApplicationResources").getString("sdp.common.add"), "name", n,
                "componentType", type.toString(), "warrantyYears", "0", "warrantyMonths", "0");
        browser.post("/ProductDef.do", product);
        assertTrue(browser.post("/ProductDef.do", product).body().contains("A Product of this name already exists."));
        // The product is deleted before its type.
        browser.get("/ProductDef.do?action=deleteProduct&productId=" + first("SELECT COMPONENTID FROM ComponentDefinition WHERE COMPONENTNAME = ?", n));
        browser.get("/ProductTypeDef.do?action=deleteProductType&productTypeID=" + type);

        // Support plans and contracts (both kept, as other contract tests keep theirs), and the account.
        Map<String, String> plan = Map.of("addButton", "Save", "name", n, "supportPlanType", "1", "services", "", "supportPlanRates", "", "noofHours", "10",
                "noofMins", "0", "totalCost", "100");
        // The support plan is saved twice, and the second save is refused.
        browser.post("/SupportPlanDef.do", plan);
        assertTrue(browser.post("/SupportPlanDef.do", plan).body().contains("A support plan of this name already exists."));
        // RequestListViewsTest.account supplies the account that the contract is written for.
        Object account = RequestListViewsTest.account(browser);
        // Map.of accepts at most ten pairs, so the contract form is copied into a HashMap and
        // filled in two steps.
        Map<String, String> contract = new HashMap<>(Map.of("customerID", account.toString(), "customerName", first("SELECT NAME FROM AaaOrganization WHERE ORG_ID = ?", account).toString(),
                "contractName", n, "supportPlanID", first("SELECT SUPPORTPLAN_ID FROM SupportPlanDefinition WHERE SUPPORTPLANNAME = ?", n).toString(),
                "fromDate", "2801-01-01", "toDate", "2801-12-31", "beforeEnd", "0", "beforeDays", "7", "addContract", "Save"));
        contract.putAll(Map.of("noofHours", "10", "noofMins", "0", "noofIncidents", "", "totalCost", "100", "selected", "1", "services", "", "productList", ""));
        browser.post("/ServiceContractDef.do", contract);
        // The repeat moves the date range a year later, so only the name is shared with the first
        // contract.
        contract.putAll(Map.of("fromDate", "2802-01-01", "toDate", "2802-12-31"));
        assertTrue(browser.post("/ServiceContractDef.do", contract).body().contains("A contract of this name already exists."));
        // Renaming the test account to the name of organization 1 is refused.
        String taken = (String) first("SELECT NAME FROM AaaOrganization WHERE ORG_ID = 1");
        assertTrue(browser.post("/Customers.do", Map.of("updateButton", "Save", "id", account.toString(), "customerName", taken)).body()
                .contains("An account with this name already exists."));

        // The business unit's name and incoming addresses; a refused address save has already cleared the unit's list, which is put back.
        assertTrue(browser.get("/AdminHome.do?action=update_dept&items=" + enc("{\"id\":\"2\",\"name\":\"SCPConfigDept\",\"description\":\"\",\"time_zone\":\"\"}")).body()
                .contains("A Department of this name already exists."));
        // The unit's incoming addresses, sender name and reply address are read first so they can
        // be restored; LISTAGG joins the addresses with commas, the form the save takes.
        Object mails = first("SELECT LISTAGG(EMAIL, ',') FROM Department_Email WHERE DEPARTMENTID = 2");
        Object sender = first("SELECT SENDER_NAME FROM Department_ReplyAddress WHERE DEPARTMENTID = 2");
        Object reply = first("SELECT REPLY_ADDRESS FROM Department_ReplyAddress WHERE DEPARTMENTID = 2");
        // The same address twice in one list is refused with the message that another department
        // uses it.
        assertTrue(browser.get("/DeptEmail.do?action=save&items=" + enc(new JSONObject(Map.of("deptEmailID", "twin@desk.test,twin@desk.test", "senderName", "", "replyAddr", ""))
                .toString())).body().contains("This email address is already used by another department."));
        // Objects.toString turns a null column into an empty string, so a unit with no reply row
        // still gets a valid JSON save.
        browser.get("/DeptEmail.do?action=save&items=" + enc(new JSONObject(Map.of("deptEmailID", Objects.toString(mails, ""), "senderName", Objects.toString(sender, ""),
                "replyAddr", Objects.toString(reply, ""))).toString()));
        // The restored address list must equal the one read before the refused save.
        assertEquals(mails, first("SELECT LISTAGG(EMAIL, ',') FROM Department_Email WHERE DEPARTMENTID = 2"));
    }
}
