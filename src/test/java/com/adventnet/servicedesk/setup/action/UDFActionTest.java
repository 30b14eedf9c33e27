/*
 * Drives the additional fields screen through a logged-in WebAppHarness for the time entry module.
 * One test adds a single-line text field, finds it in ColumnAliases for TimeEntry_Fields in
 * department 2, and checks it on the list and edit pages. It then renames it, orders the list by
 * name and deletes it. The other test posts a blank name and expects an error page and no stored
 * row.
 */
package com.adventnet.servicedesk.setup.action;

import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import support.WebAppHarness;

/** The additional fields screen: add, list, edit, update, order and delete, and a field without a name. */
public class UDFActionTest {

    @Test
    public void additionalFieldIsAddedEditedUpdatedOrderedAndDeleted() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        // The new-field popup shows requests as its module even though the field is later saved
        // for timeEntry.
        assertTrue(browser.get("/UDF.do?action=openAndNewUDFPopUp").body().contains("<td id=\"module\">requests</td>"));
        String name = "Ref " + System.nanoTime();
        browser.post("/UDF.do", Map.of("submit", "Save", "module", "timeEntry", "aliasName", name, "fieldType", "Single-line", "dataType", "CHAR",
                "defaultValue", "none", "desc", "reference"));
        // The new field is found by its unique name among TimeEntry_Fields aliases of department
        // 2, and its COLUMNALIASID drives every later call.
        Object id = first("SELECT COLUMNALIASID FROM ColumnAliases WHERE ALIASNAME = ? AND TABLENAME = 'TimeEntry_Fields' AND DEPARTMENTID = 2", name);
        assertTrue(browser.get("/UDF.do?action=showTimeEntryUDF").body().contains(name));
        String edit = browser.get("/UDF.do?action=editUDFColumn&module=timeEntry&columnAliasID=" + id).body();
        assertTrue(edit, edit.contains("name=\"aliasName\" value=\"" + name + "\"") && edit.contains("name=\"desc\" value=\"reference\""));

        // The update post spells out every field including the PII and encryption flags, and the
        // rename is checked by id.
        browser.post("/UDF.do?action=updateUDFColumn", Map.of("module", "timeEntry", "columnAliasID", id.toString(), "aliasName", name + " 2",
                "fieldType", "Single-line", "dataType", "CHAR", "defaultValue", "n/a", "desc", "number", "isPII", "false", "isEncrypted", "false"));
        assertEquals(name + " 2", first("SELECT ALIASNAME FROM ColumnAliases WHERE COLUMNALIASID = ?", id));
        // The orderby action sorts by ALIASNAME ascending, and the renamed field must still be
        // listed.
        assertTrue(browser.get("/UDF.do?action=orderby&module=timeEntry&orderColumn=ALIASNAME&orderType=asc").body().contains(name + " 2"));

        browser.get("/UDF.do?action=deleteUDFColumn&module=timeEntry&columnAliasID=" + id);
        assertNull(first("SELECT COLUMNALIASID FROM ColumnAliases WHERE COLUMNALIASID = ?", id));
    }

    @Test
    public void aFieldWithoutANameIsRefused() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        // A name of a single space counts as empty: the page carries the errors class.
        String page = browser.post("/UDF.do", Map.of("submit", "Save", "module", "timeEntry", "aliasName", " ", "fieldType", "Single-line", "dataType", "CHAR")).body();
        assertTrue(page, page.contains("class=\"errors\""));
        // No alias with that one-space name was written.
        assertEquals(0L, first("SELECT COUNT(*) FROM ColumnAliases WHERE ALIASNAME = ' '"));
    }
}
