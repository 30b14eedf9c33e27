package com.adventnet.servicedesk.setup.action;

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
}
