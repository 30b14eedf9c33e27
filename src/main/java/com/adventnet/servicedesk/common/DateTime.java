/*
 * Converts between date strings and epoch milliseconds with SimpleDateFormat, and works out the
 * bounds of named report ranges on the local calendar. Each call creates its own formatter, so the
 * static methods share no formatter state. Every range starts at local midnight and ends one
 * millisecond before the next range would begin.
 */
package com.adventnet.servicedesk.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

/** Dates as strings in a given format and as milliseconds, and the time ranges of reports. */
public class DateTime {

    /**
     * Only static methods; no instances are made.
     */
    private DateTime() {
    }

    public static Long dateInLong(String date, String format) throws ParseException {
        return dateInLong(date, format, TimeZone.getDefault());
    }

    /**
     * Null or blank input gives null rather than an exception. The text is trimmed before parsing,
     * and a mismatch with format throws ParseException.
     */
    public static Long dateInLong(String date, String format, TimeZone zone) throws ParseException {
        if (date == null || date.trim().length() == 0) {
            return null;
        }
        SimpleDateFormat f = new SimpleDateFormat(format);
        f.setTimeZone(zone);
        return f.parse(date.trim()).getTime();
    }

    /**
     * Formats in the default time zone and locale; there is no zone parameter here.
     */
    public static String longdateToString(long millis, String format) {
        return new SimpleDateFormat(format).format(new Date(millis));
    }

    /** The date in another format; a date that does not match fromFormat is an IllegalArgumentException. */
    public static String changeDateFormat(String date, String fromFormat, String toFormat) {
        // Null or blank input comes back unchanged.
        if (date == null || date.trim().length() == 0) {
            return date;
        }
        try {
            return longdateToString(dateInLong(date, fromFormat), toFormat);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The current date and time. */
    public static String dateString() {
        return longdateToString(System.currentTimeMillis(), "dd MMM yyyy, HH:mm:ss");
    }

    /**
     * The start ("date1") and end ("date2") in milliseconds of a named range: today, yesterday,
     * this_week, last_week, this_month, last_month, this_quarter, this_year, last_year, or the
     * last N days as last_N_days.
     */
    public static Hashtable determine_From_To_Times(String type) {
        // Every range is built from today at local midnight; "to" starts as the same instant.
        Calendar from = Calendar.getInstance();
        from.set(Calendar.HOUR_OF_DAY, 0);
        from.set(Calendar.MINUTE, 0);
        from.set(Calendar.SECOND, 0);
        from.set(Calendar.MILLISECOND, 0);
        Calendar to = (Calendar) from.clone();
        String t = type == null ? "" : type.toLowerCase();
        if (t.equals("yesterday")) {
            from.add(Calendar.DATE, -1);
            to.add(Calendar.DATE, -1);
            // Going back a day and then forward one puts the end at today's midnight, so the range
            // covers exactly the previous day.
            to.add(Calendar.DATE, 1);
        } else if (t.endsWith("week")) {
            // Moves back to the locale's first day of the week within the current week.
            from.set(Calendar.DAY_OF_WEEK, from.getFirstDayOfWeek());
            if (t.startsWith("last")) {
                from.add(Calendar.WEEK_OF_YEAR, -1);
            }
            to = (Calendar) from.clone();
            to.add(Calendar.WEEK_OF_YEAR, 1);
        } else if (t.endsWith("month")) {
            from.set(Calendar.DAY_OF_MONTH, 1);
            if (t.startsWith("last")) {
                from.add(Calendar.MONTH, -1);
            }
            to = (Calendar) from.clone();
            to.add(Calendar.MONTH, 1);
        } else if (t.endsWith("quarter")) {
            from.set(Calendar.DAY_OF_MONTH, 1);
            // Integer division picks the first month of the quarter: month index 7 gives 7 / 3 * 3
            // = 6.
            from.set(Calendar.MONTH, from.get(Calendar.MONTH) / 3 * 3);
            if (t.startsWith("last")) {
                from.add(Calendar.MONTH, -3);
            }
            to = (Calendar) from.clone();
            to.add(Calendar.MONTH, 3);
        } else if (t.endsWith("year")) {
            from.set(Calendar.DAY_OF_YEAR, 1);
            if (t.startsWith("last")) {
                from.add(Calendar.YEAR, -1);
            }
            to = (Calendar) from.clone();
            to.add(Calendar.YEAR, 1);
        } else if (t.matches("last_\\d+_days")) {
            to.add(Calendar.DATE, 1);
            // For last_7_days, the digits give 7 and from moves 1 - 7 = -6 days. With to at
            // tomorrow's midnight, the range covers today and the six days before it.
            from.add(Calendar.DATE, 1 - Integer.parseInt(t.replaceAll("\\D", "")));
        } else {
            // Any other type, including "today" and null, gives today from midnight to midnight.
            to.add(Calendar.DATE, 1);
        }
        Hashtable range = new Hashtable();
        range.put("date1", Long.valueOf(from.getTimeInMillis()));
        // One millisecond is taken off so that date2 is the last instant inside the range rather
        // than the start of the next one.
        range.put("date2", Long.valueOf(to.getTimeInMillis() - 1));
        return range;
    }
}
