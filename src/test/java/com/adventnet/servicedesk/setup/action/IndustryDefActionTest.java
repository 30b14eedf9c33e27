/*
 * Logs in, saves an industry through a GET whose name is made unique with System.nanoTime, and
 * checks that the name appears both in the save response and in the industry list.
 */
package com.adventnet.servicedesk.setup.action;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import support.WebAppHarness;

public class IndustryDefActionTest {

    @Test
    public void savedIndustryIsListed() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String name = "K3Ind" + System.nanoTime();
        assertTrue(browser.get("/IndustryDef.do?action=saveIndustry&industryName=" + name + "&industryDescription=x").body().contains(name));
        assertTrue(browser.get("/IndustryDef.do?action=showIndustry").body().contains(name));
    }
}
