package com.calvodex.supportcenter.activedirectory.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import support.Requests;
import support.WebAppHarness;

public class ActiveDirectoryActionTest {

    @Test
    public void computerAccountPasswordResetWithoutDomainControllerGivesTheCommandToRun() throws Exception {
        String page = new WebAppHarness().login().get("/ActiveDirectory.do?action=resetCompAcctPwd&acct=SDPHOST&domainName=CORP&newPwd=Secr3t").body();
        assertTrue(page, page.contains("cscript SetComputerPass.vbs SDPHOST /p Secr3t /d CORP"));
    }

    /** Saving with directory login unticked turns it and pass-through sign-in off, each time it is saved. */
    @Test
    public void directoryLoginIsDisabled() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        for (int i = 0; i < 2; i++) {
            assertEquals(200, browser.post("/ActiveDirectory.do", Map.of("save", "saveADAuth")).statusCode());
        }
        assertEquals("false", Requests.value("SELECT CAST(PARAMVALUE AS VARCHAR) FROM GlobalConfig WHERE CATEGORY = 'ADAuthentication' AND PARAMETER = 'Enabled'"));
        assertEquals("false", Requests.value("SELECT CAST(PARAMVALUE AS VARCHAR) FROM GlobalConfig WHERE CATEGORY = 'SSO' AND PARAMETER = 'STATUS'"));
    }
}
