package com.adventnet.servicedesk.utils;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.junit.Test;

/** The date, time and amount rules that list views, contracts and the API rest on. */
public class ServiceDeskUtilDatesTest {

    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    @Test
    public void timeTextIsParsedAndShownInTheGivenZone() throws Exception {
        SimpleDateFormat utc = new SimpleDateFormat(PATTERN);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long time = utc.parse("2024-03-05 10:15:30").getTime();

        assertEquals("2024-03-05 10:15:30", ServiceDeskUtil.getTimeAsString(time, PATTERN, "UTC", "-"));
        assertEquals("2024-03-05 15:45:30", ServiceDeskUtil.getTimeAsString(time, PATTERN, "Asia/Kolkata", "-"));
        long local = ServiceDeskUtil.dateInLong("2024-03-05 10:15:30", PATTERN);
        assertEquals("2024-03-05 10:15:30", ServiceDeskUtil.getTimeAsString(local, PATTERN, TimeZone.getDefault().getID(), "-"));
    }

    @Test
    public void unsetOrUnreadableTimesGiveTheDefault() {
        assertEquals("N/A", ServiceDeskUtil.getTimeAsString((Long) null, PATTERN, "UTC", "N/A"));
        assertEquals("-", ServiceDeskUtil.getTimeAsString(0L, PATTERN, "UTC", "-"));
        assertEquals(-1L, ServiceDeskUtil.dateInLong("not a date", PATTERN));
    }

    @Test
    public void amountsAreRoundedHalfUpToTwoDecimals() {
        assertEquals(Double.valueOf(2.35), ServiceDeskUtil.getDouble2Dec(2.345));
        assertEquals("10.00", ServiceDeskUtil.getDouble2DecStr(10.0));
    }
}
