/*
 * Exercises the admin's custom triggers and menu actions through ExternalActionsSettings.do, whose
 * method parameter selects the operation. Each test saves its own uniquely named item, reads its
 * id back from Auto_Actions or Menu_Actions, and then drives it through a duplicate save, listing,
 * editing, switching on or off and deletion. Results are checked both as plain response bodies,
 * such as true, false or samename, and as table columns. Both tests delete what they created at
 * the end.
 */
package com.adventnet.servicedesk.setup.action;

import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.enc;
import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import support.WebAppHarness;

/** The custom triggers and menu actions of the admin. */
public class ExternalActionsSettingsTest {

    /**
     * Every call appends the operation name and then its own parameters to this prefix.
     */
    private static final String PATH = "/ExternalActionsSettings.do?method=";

    /**
     * Saves a trigger of the given name that fires on request creation, with no criteria and one
     * action that runs a class; returns the response body, which holds the name when the save
     * succeeds.
     */
    private static String trigger(WebAppHarness browser, String name) throws Exception {
        // The JSON travels in the query string, so it is URL-encoded with enc before the call.
        String items = "{\"details\":[{\"name\":\"" + name + "\",\"desc\":\"d\",\"trigger\":\"REQ_CREATE\"}],\"criteria\":[],"
                + "\"action\":[{\"exe_type\":\"class\",\"executor\":\"com.example.Act\"}]}";
        return browser.get(PATH + "saveAutoAction&items=" + enc(items)).body();
    }

    @Test
    public void triggerIsSavedListedSwitchedReorderedAndDeleted() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String name = "Trigger" + System.nanoTime();
        assertTrue(browser.get(PATH + "showAddNewAutoAction").body().contains("criteriaSelMap"));
        assertTrue(trigger(browser, name).contains(name));
        Object id = first("SELECT ACTION_ID FROM Auto_Actions WHERE ACTION_NAME = ?", name);
        // A second save under the same name is refused, and the count check below shows no second
        // row was written.
        assertTrue(trigger(browser, name).contains("already in use"));
        assertEquals(1L, first("SELECT COUNT(*) FROM Auto_Actions WHERE ACTION_NAME = ?", name));
        assertTrue(browser.get(PATH + "getAutoActionListView").body().contains(name));
        assertTrue(browser.get(PATH + "editAutoAction&action_id=" + id).body().contains("com.example.Act"));

        // The disable call answers with the literal text false; one toggle afterwards leaves
        // ISENABLED true.
        assertEquals("false", browser.get(PATH + "disableAutoAction&action_id=" + id).body());
        browser.get(PATH + "enableOrDisableAutoAction&action_id=" + id);
        assertEquals(true, first("SELECT ISENABLED FROM Auto_Actions WHERE ACTION_ID = ?", id));
        trigger(browser, name + "b");
        Object other = first("SELECT ACTION_ID FROM Auto_Actions WHERE ACTION_NAME = ?", name + "b");
        // sortorder lists the ids in their new order with the second trigger first, so the first
        // trigger gets order 2 in Auto_Trigger.
        assertEquals("true", browser.get(PATH + "reorderAutoAction&sortorder=" + other + "," + id).body());
        assertEquals(2L, first("SELECT ORDERID FROM Auto_Trigger WHERE ACTION_ID = ?", id));

        // Both triggers are removed; only the first one's absence is checked.
        browser.get(PATH + "deleteAutoAction&action_id=" + id);
        browser.get(PATH + "deleteAutoAction&action_id=" + other);
        assertNull(first("SELECT ACTION_ID FROM Auto_Actions WHERE ACTION_ID = ?", id));
    }

    @Test
    public void menuActionIsSavedListedEditedSwitchedAndDeleted() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String name = "Menu" + System.nanoTime();
        // The same JSON string is saved twice and later edited by swapping only the display text.
        String items = "{\"details\":[{\"MENU_NAME\":\"" + name + "\",\"DISPLAY_TEXT\":\"Run\",\"EXE_TYPE\":\"class\",\"EXECUTOR\":\"com.example.M\","
                + "\"E_FOR_ALLTEMPLATES\":true,\"E_FOR_ALLROLES\":true,\"HTML_LOAD\":\"menu.html\"}]}";
        assertTrue(browser.get(PATH + "showAddNewMenuAction").body().contains("Default Request"));
        // A new save answers true, and a repeat with the same name answers samename.
        assertEquals("true", browser.get(PATH + "saveMenuAction&items=" + enc(items)).body());
        assertEquals("samename", browser.get(PATH + "saveMenuAction&items=" + enc(items)).body());
        Object id = first("SELECT MENU_ID FROM Menu_Actions WHERE MENU_NAME = ?", name);
        String listed = browser.get(PATH + "getMenuActionListView").body();
        assertTrue(listed.contains(name) && listed.contains("menu.html"));
        assertTrue(browser.get(PATH + "editMenuAction&menuid=" + id).body().contains("com.example.M"));

        // With menu_id the save updates that row, so its own name is accepted and the display text
        // becomes Start.
        assertEquals("true", browser.get(PATH + "saveMenuAction&menu_id=" + id + "&items=" + enc(items.replace("\"Run\"", "\"Start\""))).body());
        assertEquals("Start", first("SELECT DISPLAY_TEXT FROM Menu_Actions WHERE MENU_ID = ?", id));
        // The saved menu action starts enabled, so one toggle leaves ISENABLED false.
        browser.get(PATH + "enableOrDisableMenuAction&menuid=" + id);
        assertEquals(false, first("SELECT ISENABLED FROM Menu_Actions WHERE MENU_ID = ?", id));
        browser.get(PATH + "deleteMenuAction&menuid=" + id);
        assertNull(first("SELECT MENU_ID FROM Menu_Actions WHERE MENU_ID = ?", id));
    }
}
