package com.adventnet.servicedesk.setup.action;

import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.enc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import support.WebAppHarness;

public class CustomSettingsActionTest {

    @Test
    public void globalSettingIsSavedAndListedButHiddenOnesAreNot() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String parameter = "Param" + System.nanoTime();
        assertTrue(browser.get("/CustomSettings.do?method=customSettings").body().contains("CustomSettings"));
        assertEquals("true", browser.get("/CustomSettings.do?method=saveGlobalConfValues&items="
                + enc("{\"category\":\"Custom\",\"parameter\":\"" + parameter + "\",\"value\":\"v1\"}")).body());
        assertEquals("false", browser.get("/CustomSettings.do?method=saveGlobalConfValues&items="
                + enc("{\"category\":\"Custom\",\"parameter\":\"" + parameter + "\"}")).body());
        browser.get("/EmailCommand.do?action=save&items=" + enc("{\"emailCommandSubject\":\"Hidden\",\"emailCommandDelimitter\":\"@@\"}"));

        String listed = browser.get("/CustomSettings.do?method=getGlobalConfig").body();
        assertTrue(listed.contains("\"parameter\":\"" + parameter + "\""));
        assertFalse(listed.contains("\"category\":\"EmailCommand\""));
    }
}
