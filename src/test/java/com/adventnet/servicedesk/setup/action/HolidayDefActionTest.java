package com.adventnet.servicedesk.setup.action;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import support.WebAppHarness;

public class HolidayDefActionTest {

    @Test
    public void savedHolidayIsListed() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String desc = "K3Hol" + System.nanoTime();
        String page = browser.get("/HolidayDef.do?action=saveHoliday&date=25+Dec+2027&description=" + desc).body();
        assertTrue(page.contains(desc) && page.contains("25 Dec 2027"));
        assertTrue(browser.get("/HolidayDef.do?action=showHoliday").body().contains(desc));
        String bad = browser.get("/HolidayDef.do?action=saveHoliday&date=notadate&description=" + desc + "x").body();
        assertTrue(bad.contains("could not be added") && !bad.contains(desc + "x"));
    }
}
