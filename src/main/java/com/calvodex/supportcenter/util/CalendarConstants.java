/*
 * Holds a recurrence error message and three integer limits as public static final constants.
 */
package com.calvodex.supportcenter.util;

public class CalendarConstants {
    public static final String INVALID_RECURRENCE = "invalid recurrence";

    public static final int MAX_REP_COUNT = 200;

    public static final int MAX_YEARLYREP_COUNT = 50;

    public static final int LOOP_BRK_COUNT = 10;
}
