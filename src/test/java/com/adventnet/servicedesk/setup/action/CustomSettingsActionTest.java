/*
 * Tests two admin settings screens that answer in JSON. The first covers global configuration
 * values, saved one at a time and listed back. The second covers the default column layout of the
 * requests list view. column() fetches the default list for RequestsView and picks out one column
 * by its alias, or returns null when none matches, so each check reads the layout fresh from the
 * server. The column test restores the starting order and visibility in finally, because the saved
 * layout changes the request list page.
 */
package com.adventnet.servicedesk.setup.action;

import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.enc;
import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import support.WebAppHarness;

public class CustomSettingsActionTest {

    @Test
    public void globalSettingIsSavedAndListedButHiddenOnesAreNot() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String parameter = "Param" + System.nanoTime();
        assertTrue(browser.get("/CustomSettings.do?method=customSettings").body().contains("CustomSettings"));
        // A parameter that has a value is saved and answers true, and the same parameter without a
        // value answers false.
        assertEquals("true", browser.get("/CustomSettings.do?method=saveGlobalConfValues&items="
                + enc("{\"category\":\"Custom\",\"parameter\":\"" + parameter + "\",\"value\":\"v1\"}")).body());
        assertEquals("false", browser.get("/CustomSettings.do?method=saveGlobalConfValues&items="
                + enc("{\"category\":\"Custom\",\"parameter\":\"" + parameter + "\"}")).body());
        // The email command saved here must not surface in the global list under the EmailCommand
        // category.
        browser.get("/EmailCommand.do?action=save&items=" + enc("{\"emailCommandSubject\":\"Hidden\",\"emailCommandDelimitter\":\"@@\"}"));

        String listed = browser.get("/CustomSettings.do?method=getGlobalConfig").body();
        assertTrue(listed.contains("\"parameter\":\"" + parameter + "\""));
        assertFalse(listed.contains("\"category\":\"EmailCommand\""));
    }

    /**
     * Walks the listview array in order and returns the first entry whose column equals alias;
     * getString throws JSONException if an entry has no column key.
     */
    private static JSONObject column(WebAppHarness browser, String alias) throws Exception {
        JSONArray list = new JSONObject(browser.get("/CustomSettings.do?method=getDefaultList&viewName=RequestsView").body()).getJSONArray("listview");
        for (int i = 0; i < list.length(); i++) {
            if (alias.equals(list.getJSONObject(i).getString("column"))) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void defaultColumnsAreListedSavedAndReadBack() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        JSONObject woid = column(browser, "WOID");
        assertEquals("Request ID", woid.getString("name"));
        // In the default layout the request ID comes first, at order 0, and is visible.
        assertEquals(0, woid.getInt("order"));
        assertTrue(woid.getBoolean("visible"));
        // A layout that names an unknown column is refused with false.
        assertEquals("false", browser.get("/CustomSettings.do?method=saveDefaultList&viewName=RequestsView&items="
                + enc("{\"listview\":[{\"column\":\"NoSuchColumn\",\"visible\":true}]}")).body());
        try {
            // Orders follow the array position, so Title gets 0 and WOID gets 1, and WOID is
            // hidden.
            assertEquals("true", browser.get("/CustomSettings.do?method=saveDefaultList&viewName=RequestsView&items="
                    + enc("{\"listview\":[{\"column\":\"Title\",\"visible\":true},{\"column\":\"WOID\",\"visible\":false}]}")).body());
            woid = column(browser, "WOID");
            assertEquals(1, woid.getInt("order"));
            assertFalse(woid.getBoolean("visible"));
            assertEquals(0, column(browser, "Title").getInt("order"));
            // The layout is stored in ACTableColumns under the view name RequestsView_2.
            assertEquals(false, first("SELECT VISIBLE FROM ACTableColumns WHERE VIEWNAME = 'RequestsView_2' AND COLUMNALIAS = 'WOID'"));
            // the request list shows the saved order without the hidden column
            assertTrue(browser.get("/listview/RequestsView").body().contains("<tr><th>Title</th><th>Requester</th>"));
        } finally {
            // Puts WOID back first and visible, ahead of Title, which is the layout checked at the
            // start.
            browser.get("/CustomSettings.do?method=saveDefaultList&viewName=RequestsView&items="
                    + enc("{\"listview\":[{\"column\":\"WOID\",\"visible\":true},{\"column\":\"Title\",\"visible\":true}]}"));
        }
    }
}
