/*
 * Checks the holiday screen of HolidayDef.do, covering save, listing and a refused bad date, and
 * then that a holiday moved to another day is skipped by the due-time calculation of an SLA. The
 * second test builds its own holiday and SLA, calls WorkOrderUtil directly in the same JVM, and
 * removes both in a finally block.
 */
package com.adventnet.servicedesk.setup.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Map;

import org.junit.Test;

import com.adventnet.servicedesk.utils.WorkOrderUtil;

import support.Requests;
import support.WebAppHarness;

public class HolidayDefActionTest {

    @Test
    public void savedHolidayIsListed() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String desc = "K3Hol" + System.nanoTime();
        // The date is sent as day, short month name and year, with + standing for the spaces.
        String page = browser.get("/HolidayDef.do?action=saveHoliday&date=25+Dec+2027&description=" + desc).body();
        assertTrue(page.contains(desc) && page.contains("25 Dec 2027"));
        assertTrue(browser.get("/HolidayDef.do?action=showHoliday").body().contains(desc));
        // An unreadable date is refused, and the page does not list its description.
        String bad = browser.get("/HolidayDef.do?action=saveHoliday&date=notadate&description=" + desc + "x").body();
        assertTrue(bad.contains("could not be added") && !bad.contains(desc + "x"));
        // the description may be left empty
        assertTrue(browser.get("/HolidayDef.do?action=saveHoliday&date=24+Dec+2029&description=").body().contains("The holiday has been added."));
    }

    /**
     * Epoch milliseconds for the given day and hour of the month the second test uses, taken in
     * the JVM's default zone.
     */
    private static long at(int day, int hour) {
        return LocalDateTime.of(2031, 3, day, hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    @Test
    public void aMovedHolidayIsSkippedOnItsNewDate() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String desc = "Moved" + System.nanoTime();
        browser.get("/HolidayDef.do?action=saveHoliday&date=10+Mar+2031&description=" + desc);
        Object id = Requests.value("SELECT HOLIDAYID FROM HolidayDefinition WHERE CAST(DESCRIPTION AS VARCHAR) = ?", desc);
        // updateHoliday keeps the same id and moves the holiday one day later.
        browser.get("/HolidayDef.do?action=updateHoliday&holidayID=" + id + "&holidayDate=11+Mar+2031&description=" + desc);
        // The SLA takes the holiday's description as its name, so its id can be found by it.
        Map<String, String> sla = SLADefActionTest.sla(desc, "0");
        sla.put("addButton", "Save");
        browser.post("/SLADef.do", sla);
        // The cast expects the driver to return SLAID as an Integer.
        Integer slaID = (Integer) Requests.value("SELECT SLAID FROM SLADefinition WHERE SLANAME = ?", desc);
        try {
            // two hours from 10 March 23:00: one that day, then 11 March is passed over
            assertEquals(at(12, 1), WorkOrderUtil.getInstance().getDueByTime(slaID, at(10, 23), 2L, null));
        } finally {
            browser.get("/SLADef.do?action=deleteSLA&slaID=" + slaID);
            browser.get("/HolidayDef.do?action=deleteHoliday&holidayID=" + id);
        }
    }
}
