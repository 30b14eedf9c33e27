/*
 * Adds, reads, renames and deletes a request label through LabelDef.do. Its add_label action takes
 * a JSON items value and answers JSON carrying an errorType. The label helper builds the form for
 * a new label or, given an id, for an update.
 */
package com.adventnet.servicedesk.setup.action;

import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

import support.WebAppHarness;

public class LabelDefActionTest {

    /**
     * Without an id, the form adds a label; with label_id, the same add_label action updates that
     * label. Map.of rejects null values, so the two cases build separate maps.
     */
    private static Map<String, String> label(String name, String id) {
        String items = "{\"label_name\":\"" + name + "\",\"label_desc\":\"d\",\"label_color\":\"#00ff00\"}";
        return id == null ? Map.of("action", "add_label", "module", "request", "items", items)
                : Map.of("action", "add_label", "module", "request", "items", items, "label_id", id);
    }

    @Test
    public void labelIsAddedReadUpdatedAndDeleted() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String name = "Label" + System.nanoTime();
        assertEquals("Success", new JSONObject(browser.post("/LabelDef.do", label(name, null)).body()).getString("errorType"));
        Object id = first("SELECT LABEL_ID FROM LabelDefinition WHERE LABEL_NAME = ?", name);
        JSONObject read = new JSONObject(browser.get("/LabelDef.do?action=edit_label&label_id=" + id).body());
        // The color is saved as "#00ff00" but read back as "00ff00", without the hash.
        assertEquals("00ff00", read.getString("label_color"));
        assertTrue(browser.get("/LabelDef.do").body().contains(name));

        browser.post("/LabelDef.do", label(name + "b", id.toString()));
        assertEquals(name + "b", first("SELECT LABEL_NAME FROM LabelDefinition WHERE LABEL_ID = ?", id));
        // Updating id 999999, which no row is expected to have, answers errorType Exception
        // instead of creating a label.
        String missing = browser.post("/LabelDef.do", label(name + "c", "999999")).body();
        assertEquals("Exception", new JSONObject(missing).getString("errorType"));

        browser.get("/LabelDef.do?action=delete_label&label_id=" + id);
        assertNull(first("SELECT LABEL_ID FROM LabelDefinition WHERE LABEL_ID = ?", id));
        // A second delete of the same label, as from a page that still lists it, is answered in JSON.
        new JSONObject(browser.get("/LabelDef.do?action=delete_label&label_id=" + id).body()).getString("errorType");
    }
}
