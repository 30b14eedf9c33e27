/*
 * Saves support levels with GET requests to LevelDef.do. Each test checks the confirmation text,
 * then either the level list or, through the shared first helper, the stored name after an update.
 */
package com.adventnet.servicedesk.setup.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import support.WebAppHarness;

public class LevelDefActionTest {

    @Test
    public void savedLevelIsListed() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String name = "K3Lvl" + System.nanoTime();
        assertTrue(browser.get("/LevelDef.do?action=saveLevel&levelName=" + name + "&levelDescription=x").body().contains("The Level has been added."));
        assertTrue(browser.get("/LevelDef.do?action=showLevel").body().contains(name));
    }

    @Test
    public void levelIsSavedAndUpdatedWithAnEmptyDescription() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String name = "K3Lvl" + System.nanoTime();
        // An empty levelDescription must still be accepted by the save and, below, by the update.
        assertTrue(browser.get("/LevelDef.do?action=saveLevel&levelName=" + name + "&levelDescription=").body().contains("The Level has been added."));
        Object id = HelpdeskListsActionTest.first("SELECT LEVELID FROM LevelDefinition WHERE LEVELNAME = ?", name);
        // The update is keyed by the id read from LevelDefinition and sends isDeleted=false along
        // with the new name.
        browser.get("/LevelDef.do?action=updateLevel&levelID=" + id + "&isDeleted=false&levelName=" + name + "b&levelDescription=");
        assertEquals(name + "b", HelpdeskListsActionTest.first("SELECT LEVELNAME FROM LevelDefinition WHERE LEVELID = ?", id));
    }
}
