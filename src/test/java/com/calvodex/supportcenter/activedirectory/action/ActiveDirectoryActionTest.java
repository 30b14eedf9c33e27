package com.calvodex.supportcenter.activedirectory.action;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import support.WebAppHarness;

public class ActiveDirectoryActionTest {

    @Test
    public void computerAccountPasswordResetWithoutDomainControllerGivesTheCommandToRun() throws Exception {
        String page = new WebAppHarness().login().get("/ActiveDirectory.do?action=resetCompAcctPwd&acct=SDPHOST&domainName=CORP&newPwd=Secr3t").body();
        assertTrue(page, page.contains("cscript SetComputerPass.vbs SDPHOST /p Secr3t /d CORP"));
    }
}
