/*
 * Compares CustomReportUtil.getFromToDate with periods recomputed through java.time in the system
 * zone: each answer is the first millisecond of the period and the millisecond before the next
 * period starts, and an unknown name gives null.
 */
package com.adventnet.servicedesk.reports.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/** The [from, to] periods that the dashboards, the API's "created during" filter and the reports select by. */
public class ReportUtilDateRangeTest {

    /**
     * Midnight of the day in the JVM's default zone as epoch milliseconds, so the expected values
     * follow the zone the test runs in.
     */
    private static long start(LocalDate day) {
        return day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    @Test
    public void periodsRunFromTheirFirstToTheirLastMillisecond() throws Exception {
        LocalDate today = LocalDate.now();
        ReportUtil util = CustomReportUtil.getInstance();

        assertEquals(Arrays.asList(start(today.minusDays(1)), start(today) - 1), util.getFromToDate("yesterday"));
        // Weeks begin on Sunday, and previousOrSame yields today when today is a Sunday.
        LocalDate sunday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY));
        assertEquals(Arrays.asList(start(sunday.minusWeeks(1)), start(sunday) - 1), util.getFromToDate("last_week"));
        LocalDate first = today.withDayOfMonth(1);
        ArrayList month = util.getFromToDate("thismonth");
        assertEquals(Arrays.asList(start(first), start(first.plusMonths(1)) - 1), month);
        // Finds the first month of the current quarter: in May, month 5, (5-1)/3*3+1 gives 4,
        // which is April.
        LocalDate quarter = first.withMonth((first.getMonthValue() - 1) / 3 * 3 + 1);
        assertEquals(Arrays.asList(start(quarter.minusMonths(3)), start(quarter) - 1), util.getFromToDate("last_quarter"));
        assertNull(util.getFromToDate("fortnight"));
    }
}
