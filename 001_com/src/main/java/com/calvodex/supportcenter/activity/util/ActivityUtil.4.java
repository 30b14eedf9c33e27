package com.calvodex.supportcenter.activity.util;

import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds comma-separated lists of epoch-millisecond occurrence times for recurring activities. The
 * lists are built from the recurrence fields in the supplied map, and the wall-clock times are
 * resolved in the map's TimeZone.
 */
public class ActivityUtil {

    private static Logger logger = Logger.getLogger(ActivityUtil.class.getName());


    /**
 * method to get Daily Repeat Dates
 */
public String getDailyRepDates(HashMap<String, Object> dailyInfo) throws Exception {
  // Returns comma-separated timestamps, or "invalid recurrence". If a numeric field fails to
  // parse, it returns whatever was collected before the failure (usually "").
  String dailyRepDatesStr = "";
  try {
    String repeatEvery = (String) dailyInfo.get("RecEveryDay");
    String occurence = (String) dailyInfo.get("EndTimes");
    Long startTime = (Long) dailyInfo.get("StartDate");
    Long repeatUntil = (Long) dailyInfo.get("RecurringTillDate");
    String dailyRecOpt = (String) dailyInfo.get("DailyRecOption");
    int repeatInterval = Integer.parseInt(repeatEvery);
    if (repeatUntil == null) {
      repeatUntil = new Long(0);
    }
    int count = 0;
    // If ten passes add no occurrence, the loop returns "invalid recurrence" instead of scanning
    // further. Once anything has been added, this counter no longer stops the loop.
    int loopBrkCnt = 10;
    int repInvl = repeatInterval;

    int repOpt = Integer.parseInt(dailyRecOpt);
    int repCnt = Integer.parseInt(occurence);
    long repUntil = repeatUntil;

    if (repCnt == 0) {
      // With EndTimes "0", the count is derived from whole days between start and
      // RecurringTillDate. For example, an end date 2.5 days after start gives 2 here, and the
      // remainder below raises it to 3. A span too large for an int makes parseInt throw, which
      // the catch below handles.
      repCnt = Integer.parseInt(Long.toString((repUntil - startTime) / (1000 * 60 * 60 * 24)));
      int reminderVal = Integer.parseInt(Long.toString((repUntil - startTime) % (1000 * 60 * 60 * 24)));
      // An end date on the start day still yields one occurrence.
      if (repCnt == 0) {
        repCnt = 1;
      }
      if (reminderVal > 0) {
        repCnt++;
      }
    }
    String eventTZ = (String) dailyInfo.get("TimeZone");
    // Hour and minute are read in the event's zone, so every occurrence keeps the start's local
    // time-of-day even across offset changes.
    Calendar repCalObj = Calendar.getInstance(TimeZone.getTimeZone(
      eventTZ));
    repCalObj.setTimeInMillis(startTime);
    int hod = repCalObj.get(Calendar.HOUR_OF_DAY);
    int mod = repCalObj.get(Calendar.MINUTE);

    if (repOpt == 0) {
      for (; count < repCnt; count++) {
        if ((loopBrkCnt == 0) && (count == 0)) {
          return "invalid recurrence";
        }
        loopBrkCnt--;
        repCalObj.set(Calendar.HOUR_OF_DAY, hod);
        repCalObj.set(Calendar.MINUTE, mod);
        repCalObj.set(Calendar.SECOND, 0);
        repCalObj.set(Calendar.MILLISECOND, 0);
        long repDateinLong = repCalObj.getTimeInMillis();
        Calendar tmpCalObj = (Calendar) repCalObj.clone();
        setCalTime(tmpCalObj, 0, 0, 0);
        if (repUntil > 0) {
          // This branch keeps occurrences up to one full day past RecurringTillDate. The other
          // branches instead compare the occurrence's midnight against RecurringTillDate.
          if (repDateinLong > (repUntil + 1000 * 60 * 60 * 24)) {
            break;
          }
        }
        dailyRepDatesStr += (((count == 0) || dailyRepDatesStr.equals("")) ? "" + repDateinLong : "," + repDateinLong);
        // The calendar is lenient, so the day overflows into the next month. For example, Jan 30
        // plus 3 days becomes Feb 2.
        repCalObj.set(Calendar.DAY_OF_MONTH, repCalObj.get(Calendar.DAY_OF_MONTH) + repInvl);
      }
    } else if (repOpt == 1) {
      while (count < repCnt) {
        if ((loopBrkCnt == 0) && (count == 0)) {
          return "invalid recurrence";
        }
        loopBrkCnt--;
        repCalObj.set(Calendar.HOUR_OF_DAY, hod);
        repCalObj.set(Calendar.MINUTE, mod);
        repCalObj.set(Calendar.SECOND, 0);
        repCalObj.set(Calendar.MILLISECOND, 0);
        long repDateinLong = repCalObj.getTimeInMillis();
        Calendar tmpCalObj = (Calendar) repCalObj.clone();
        setCalTime(tmpCalObj, 0, 0, 0);
        if (repUntil > 0) {
          if (tmpCalObj.getTimeInMillis() > repUntil) {
            break;
          }
        }

        // Calendar numbers Sunday as 1 and Saturday as 7. Weekend days are stepped over without
        // counting, so repCnt counts weekdays only.
        if ((repCalObj.get(Calendar.DAY_OF_WEEK) != 1) && (repCalObj.get(Calendar.DAY_OF_WEEK) != 7)) {
          dailyRepDatesStr += (((count == 0) || dailyRepDatesStr.equals("")) ? "" + repDateinLong : "," + repDateinLong);
          count++;
        }
        // The weekday option always steps one day and ignores RecEveryDay.
        repCalObj.set(Calendar.DAY_OF_MONTH, repCalObj.get(Calendar.DAY_OF_MONTH) + 1);
      }
    }
    dailyRepDatesStr = dailyRepDatesStr.trim();
  }
  catch (NumberFormatException e) {
    logger.log(Level.SEVERE, "Problem in calculating daily repeat dates", e);
  }
  return dailyRepDatesStr;
}


    /**
 * method to get Weekly Repeat Dates
 */
public String getWeeklyRepDates(HashMap<String, Object> weekInfo) throws
  Exception {
  String weeklyRepDatesStr = "";
  Long startTime = (Long) weekInfo.get("StartDate");
  try {
    String repeatEvery = (String) weekInfo.get("RecEveryDay");
    String occurence = (String) weekInfo.get("EndTimes");
    Long repeatUntil = (Long) weekInfo.get("RecurringTillDate");
    boolean allDay = false;
    if (weekInfo.get("AllDayEvent") != null) {
      if ( (Boolean) ((Boolean) weekInfo.get("AllDayEvent")).booleanValue()) {
        allDay = true;
      }
    }
    if (repeatUntil == null) {
      repeatUntil = new Long(0);
    }

    int count = 0;
    int loopBrkCnt = 10;
    int repInvl = Integer.parseInt(repeatEvery);

    int repCnt = Integer.parseInt(occurence);
    long repUntil = repeatUntil;

    if (repCnt == 0) {
      repCnt = Integer.parseInt(Long.toString((repUntil - startTime) /
        (1000 * 60 * 60 * 24)));
      if (repCnt == 0) {
        repCnt = 1;
      }
    }
    String eventTZ = (String) weekInfo.get("TimeZone");
    // Entries are Calendar DAY_OF_WEEK numbers, 1 to 7. An empty array falls back to the start
    // date's weekday.
    String repByWkDays[] = (String[]) weekInfo.get("SelectedDaysOfWeek");

    Calendar repCalObj = Calendar.getInstance(TimeZone.getTimeZone(
      eventTZ));
    repCalObj.setTimeInMillis(startTime);
    int hod = repCalObj.get(Calendar.HOUR_OF_DAY);
    int mod = repCalObj.get(Calendar.MINUTE);
    if (repByWkDays.length == 0) {
      repByWkDays = new String[1];
      repByWkDays[0] = repCalObj.get(Calendar.DAY_OF_WEEK) + "";
    }
    Calendar wkstCalObj = (Calendar) repCalObj.clone();
    // Moves back to the Sunday of the start week. For example, a Wednesday (4) moves back 3 days.
    wkstCalObj.set(Calendar.DAY_OF_MONTH,
      wkstCalObj.get(Calendar.DAY_OF_MONTH) -
      (wkstCalObj.get(Calendar.DAY_OF_WEEK) - 1));
    boolean isreached = false;

    Calendar tmpWkstCalObj = (Calendar) wkstCalObj.clone();
    while (count < repCnt) {
      if ((loopBrkCnt == 0) && (count == 0)) {
        return "invalid recurrence";
      }
      loopBrkCnt--;
      tmpWkstCalObj.set(Calendar.DAY_OF_MONTH,
        tmpWkstCalObj.get(Calendar.DAY_OF_MONTH) -
        (tmpWkstCalObj.get(Calendar.DAY_OF_WEEK) - 1));
      int noOfDays = daysBetween(wkstCalObj, tmpWkstCalObj);
      // Only weeks for which noOfDays % repInvl is 0 emit occurrences.
      if ( (noOfDays % repInvl) == 0) {
        for (String repByWkDay : repByWkDays) {
          Calendar tmpCalObj = (Calendar) tmpWkstCalObj.clone();
          int repDay = Integer.parseInt(repByWkDay, 10);
          // From Sunday, this adds repDay - 1 days to reach the selected weekday.
          tmpCalObj.set(Calendar.DAY_OF_MONTH, tmpCalObj.get(Calendar.DAY_OF_MONTH) +
            (repDay - tmpCalObj.get(Calendar.DAY_OF_WEEK)));
          tmpCalObj.set(Calendar.HOUR_OF_DAY, hod);
          tmpCalObj.set(Calendar.MINUTE, mod);
          tmpCalObj.set(Calendar.SECOND, 0);
          tmpCalObj.set(Calendar.MILLISECOND, 0);
          long repDateinLong = tmpCalObj.getTimeInMillis();
          Calendar tmpCalObj1 = (Calendar) tmpCalObj.clone();
          setCalTime(tmpCalObj1, 0, 0, 0);
          // Stops part-way through a week once repCnt occurrences exist or the until date is
          // passed.
          if ( (repUntil > 0 && tmpCalObj1.getTimeInMillis() > repUntil) ||
            count == repCnt) {
            isreached = true;
            break;
          }
          if(!allDay){
              // Timed (non-all-day) events have 24 hours added to each timestamp before the start
              // comparison and output.
              repDateinLong = repDateinLong + (24*3600*1000);
          }
          // Selected days earlier than the start in the first week are dropped and not counted.
          if (repDateinLong >= startTime) {
            weeklyRepDatesStr += (((count == 0) ||
              weeklyRepDatesStr.equals("")) ? "" + repDateinLong :
              "," + repDateinLong);
            count++;
          }
        }
      }
      if (isreached) {
        break;
      }
      // Advances repInvl weeks from the current Sunday.
      tmpWkstCalObj.set(Calendar.DAY_OF_MONTH, tmpWkstCalObj.get(Calendar.
        DAY_OF_MONTH) + (repInvl * 7));
    }
    weeklyRepDatesStr = weeklyRepDatesStr.trim();
  }
  catch (NumberFormatException e) {
    logger.log(Level.SEVERE, "Problem in calculating weekly repeat dates  {0}",
      e);
  }
  return weeklyRepDatesStr;
}


    /**
 * method to get Monthly Repeat Dates
 */
public String getMonthlyRepDates(HashMap<String, Object> monthInfo) throws
  Exception {
  String monthlyRepDatesStr = "";
  Long startTime = (Long) monthInfo.get("StartDate");
  try {
    String repeatEvery = (String) monthInfo.get("RecEveryDay");
    String occurence = (String) monthInfo.get("EndTimes");
    String monRecOpt = (String) monthInfo.get("MonRecOption");
    Long tillDateRec = (Long) monthInfo.get("RecurringTillDate");
    if (tillDateRec == null) {
      tillDateRec = new Long(0);
    }
    int count = 0;
    int loopBrkCnt = 10;
    int repInvl = Integer.parseInt(repeatEvery);
    int repCnt = Integer.parseInt(occurence);
    long repUntil = tillDateRec;

    if (repCnt == 0) {
      repCnt = Integer.parseInt(Long.toString((repUntil - startTime) /
        (1000 * 60 * 60 * 24)));
      if (repCnt == 0) {
        repCnt = 1;
      }
    }
    int repOpt = Integer.parseInt(monRecOpt);
    String eventTZ = (String) monthInfo.get("TimeZone");

    Calendar repCalObj = Calendar.getInstance(TimeZone.getTimeZone(
      eventTZ));
    repCalObj.setTimeInMillis(startTime);
    int hod = repCalObj.get(Calendar.HOUR_OF_DAY);
    int mod = repCalObj.get(Calendar.MINUTE);
    Calendar tmpCalObj = (Calendar) repCalObj.clone();
    // Working from day 1 keeps the month stepping below from overflowing. For example, Jan 31 plus
    // one month would otherwise land in March.
    tmpCalObj.set(Calendar.DAY_OF_MONTH, 1);
    if (repOpt != 0) {
        String repeatDay = (String) monthInfo.get("DayOfWeek");
        String repeatDayArr[] = new String[1];
        if (!"".equals(repeatDay)) {
            // DayOfWeek is zero-based, and adding 1 gives Calendar's numbering. An empty value
            // leaves the entry null, so parsing at the day lookup throws NumberFormatException.
            repeatDayArr[0] = Long.toString(Long.parseLong(repeatDay) + 1);
        }
        String repeatTOWK = (String) monthInfo.get("CountOfWeek");
        String repByWkDays[] = repeatDayArr;
      if (repByWkDays.length == 0) {
        repByWkDays = new String[1];
        repByWkDays[0] = repCalObj.get(Calendar.DAY_OF_WEEK) + "";
      }
      int cdat = repCalObj.get(Calendar.DAY_OF_MONTH);
      // Without CountOfWeek, the week index is the start day divided by 7. For example, the 15th
      // gives 2, which becomes index 1 after the decrement. Days 1 to 6 give -1 and return
      // "invalid recurrence".
      int tmpwk = ( (cdat - (cdat % 7)) / 7);
      int towk = (!repeatTOWK.equals("")) ? Integer.parseInt(repeatTOWK, 10) :
        tmpwk;
      // CountOfWeek 1 to 5 becomes index 0 to 4, and index 4 means the last such weekday of the
      // month.
      towk -= 1;

      int day = Integer.parseInt(repByWkDays[repByWkDays.length -1], 10);
      if (towk < 0 || towk > 4) {
        return "invalid recurrence";
      }
      while (count < repCnt) {
        if ((loopBrkCnt == 0) && (count == 0)) {
          return "invalid recurrence";
        }
        loopBrkCnt--;
        if (towk == 4) {
          // This starts seven days before month end and steps forward 1 to 7 days. Because the
          // comparison is strict, a matching weekday jumps a full week. For example, a 31-day
          // month starts at day 24 and lands on a day from 25 to 31.
          tmpCalObj.set(Calendar.DAY_OF_MONTH,
                        tmpCalObj.getActualMaximum(Calendar.DAY_OF_MONTH) - 7);
          int tday = tmpCalObj.get(Calendar.DAY_OF_WEEK);
          int d = tday < day ? day - tday : 7 - (tday - day);
          tmpCalObj.set(Calendar.DAY_OF_MONTH,
                        tmpCalObj.get(Calendar.DAY_OF_MONTH) + d);
        }
        else {
          tmpCalObj.set(Calendar.DAY_OF_MONTH, 1);
          int tday = tmpCalObj.get(Calendar.DAY_OF_WEEK);
          // The comparison is <=, so day 1 is used when it is already the weekday. For example, if
          // the 1st is Tuesday (3), the second Thursday (5) is 1 + 2 + 7 = the 10th. Indexes 0 to
          // 3 reach at most the 28th, so they never leave the month.
          int d = tday <= day ? day - tday : 7 - (tday - day);
          tmpCalObj.set(Calendar.DAY_OF_MONTH,
                        tmpCalObj.get(Calendar.DAY_OF_MONTH) + d + (towk * 7));
        }
        tmpCalObj.set(Calendar.HOUR_OF_DAY, hod);
        tmpCalObj.set(Calendar.MINUTE, mod);
        tmpCalObj.set(Calendar.SECOND, 0);
        tmpCalObj.set(Calendar.MILLISECOND, 0);
        // Candidates before the start instant are neither emitted nor counted.
        if (tmpCalObj.getTime().compareTo(repCalObj.getTime()) >= 0) {
          long repDateinLong = tmpCalObj.getTimeInMillis();
          Calendar tmpCalObj1 = (Calendar) tmpCalObj.clone();
          setCalTime(tmpCalObj1, 0, 0, 0);
          if (repUntil > 0) {
            if (tmpCalObj1.getTimeInMillis() > repUntil) {
              break;
            }
          }
          if (repDateinLong >= startTime) {
            monthlyRepDatesStr += (((count == 0) ||
              monthlyRepDatesStr.equals("")) ? "" + repDateinLong :
              "," + repDateinLong);
          }
          count++;
        }
        tmpCalObj.set(Calendar.DAY_OF_MONTH, 1);
        // Lenient month overflow carries into the next year.
        tmpCalObj.set(Calendar.MONTH, tmpCalObj.get(Calendar.MONTH) + repInvl);
      }
    }
    else {
      String monRecDate = (String) monthInfo.get("DateOfMonth");
      int repDate = (!monRecDate.equals("")) ? Integer.parseInt(monRecDate,
        10) : repCalObj.get(Calendar.DAY_OF_MONTH);
      while (count < repCnt) {
        if ((loopBrkCnt == 0) && (count == 0)) {
          return "invalid recurrence";
        }
        loopBrkCnt--;
        int month = tmpCalObj.get(Calendar.MONTH);
        boolean isvalid = true;
        // Months is zero-based, so 1 is February. Dates 29 to 31 are skipped in months lacking
        // them, and February leap years are judged only by divisibility by 4. Skipped months do
        // not add to count.
        if (repDate == 29) {
          if (month == 1 && (tmpCalObj.get(Calendar.YEAR) % 4 != 0)) {
            isvalid = false;
          }
        }
        else {
          if ( (repDate == 30)) {
            if (month == 1) {
              isvalid = false;
            }
          }
          else {
            if ( (repDate == 31)) {
              if ( (month == 1) || (month == 3) || (month == 5) ||
                  (month == 8) || (month == 10)) {
                isvalid = false;
              }
            }
          }
        }
        if (isvalid) {
          // The isvalid check above keeps a short month from rolling this date into the next
          // month.
          tmpCalObj.set(Calendar.DAY_OF_MONTH, repDate);
          tmpCalObj.set(Calendar.HOUR_OF_DAY, hod);
          tmpCalObj.set(Calendar.MINUTE, mod);
          tmpCalObj.set(Calendar.SECOND, 0);
          tmpCalObj.set(Calendar.MILLISECOND, 0);
          if (tmpCalObj.getTime().compareTo(repCalObj.getTime()) >= 0) {
            long repDateinLong = tmpCalObj.getTimeInMillis();

            Calendar tmpCalObj1 = (Calendar) tmpCalObj.clone();
            setCalTime(tmpCalObj1, 0, 0, 0);
            if (repUntil > 0) {
              if (tmpCalObj1.getTimeInMillis() > repUntil) {
                break;
              }
            }
            if (repDateinLong >= startTime) {
              monthlyRepDatesStr += (((count == 0) ||
                                      monthlyRepDatesStr.equals("")) ?
                                     "" + repDateinLong : "," + repDateinLong);
            }
            count++;
          }
        }
        tmpCalObj.set(Calendar.DAY_OF_MONTH, 1);
        tmpCalObj.set(Calendar.MONTH, tmpCalObj.get(Calendar.MONTH) + repInvl);
      }
    }
    monthlyRepDatesStr = monthlyRepDatesStr.trim();
  }
  catch (NumberFormatException e) {
    logger.log(Level.SEVERE, "Problem in calculating monthly repeat dates ", e);
  }
  return monthlyRepDatesStr;
}

    /**
 * method to get Yearly Repeat Dates
 */
public String getYearlyRepDates(HashMap<String, Object> yearInfo) throws
  Exception {
  String yearlyRepDatesStr = "";
  try {
    Long startTime = (Long) yearInfo.get("StartDate");
    String occurence = (String) yearInfo.get("EndTimes");
    String yearRecOpt = (String) yearInfo.get("YearRecOpt");
    String monRecYear = (String) yearInfo.get("MonthOfYear");
    Long repeatUntil = (Long) yearInfo.get("RecurringTillDate");
    if (repeatUntil == null) {
      repeatUntil = new Long(0);
    }

    int count = 0;
    int loopBrkCnt = 10;

    int repCnt = Integer.parseInt(occurence);
    int repOpt = Integer.parseInt(yearRecOpt);
    long repUntil = repeatUntil;
    if (repCnt == 0) {
      repCnt = Integer.parseInt(Long.toString((repUntil - startTime) /
        (1000 * 60 * 60 * 24)));
      if (repCnt == 0) {
        repCnt = 1;
      }
    }
    String eventTZ = (String) yearInfo.get("TimeZone");
   
    Calendar repCalObj = Calendar.getInstance(TimeZone.getTimeZone(
      eventTZ));
    repCalObj.setTimeInMillis(startTime);
    Calendar tmpCalObj = (Calendar) repCalObj.clone();
    tmpCalObj.set(Calendar.DAY_OF_MONTH, 1);

    // MonthOfYear uses Calendar's zero-based months, as the fallback to Calendar.MONTH shows.
    int repMonth = (!monRecYear.equals("")) ?
      Integer.parseInt(monRecYear, 10) :
      repCalObj.get(Calendar.MONTH);
    int hod = repCalObj.get(Calendar.HOUR_OF_DAY);
    int mod = repCalObj.get(Calendar.MINUTE);

    if (repOpt != 0) {
        String repeatDay = (String) yearInfo.get("DayOfWeek");
        String repeatDayArr[] = new String[1];
        if (!"".equals(repeatDay)) {
            repeatDayArr[0] = Long.toString(Long.parseLong(repeatDay) + 1);
        }
        String repeatTOWK = (String) yearInfo.get("CountOfWeek");
        String repByDays[] = repeatDayArr;
      if (repByDays.length == 0) {
        repByDays = new String[1];
        repByDays[0] = repCalObj.get(Calendar.DAY_OF_WEEK) + "";
      }
      int day = Integer.parseInt(repByDays[repByDays.length - 1], 10);
      // The day is already set to 1, so changing the month cannot overflow.
      tmpCalObj.set(Calendar.MONTH, repMonth);
      int cdat = repCalObj.get(Calendar.DAY_OF_MONTH);
      int tmpwk = ( (cdat - (cdat % 7)) / 7);
      int towk = (!repeatTOWK.equals("")) ? Integer.parseInt(repeatTOWK, 10) :
        tmpwk;
      towk -= 1;
      if (towk < 0 || towk > 4) {
        return "invalid recurrence";
      }
      while (count < repCnt) {
        if ((loopBrkCnt == 0) && (count == 0)) {
          return "invalid recurrence";
        }
        loopBrkCnt--;
        if (towk == 4) {
          tmpCalObj.set(Calendar.DAY_OF_MONTH,
                        tmpCalObj.getActualMaximum(Calendar.DAY_OF_MONTH) - 7);
          int tday = tmpCalObj.get(Calendar.DAY_OF_WEEK);
          int d = tday < day ? day - tday : 7 - (tday - day);
          tmpCalObj.set(Calendar.DAY_OF_MONTH,
                        tmpCalObj.get(Calendar.DAY_OF_MONTH) + d);
        }
        else {
          tmpCalObj.set(Calendar.DAY_OF_MONTH, 1);
          int tday = tmpCalObj.get(Calendar.DAY_OF_WEEK);
          int d = tday <= day ? day - tday : 7 - (tday - day);
          tmpCalObj.set(Calendar.DAY_OF_MONTH,
                        tmpCalObj.get(Calendar.DAY_OF_MONTH) + d + (towk * 7));
        }
        tmpCalObj.set(Calendar.HOUR_OF_DAY, hod);
        tmpCalObj.set(Calendar.MINUTE, mod);
        tmpCalObj.set(Calendar.SECOND, 0);
        tmpCalObj.set(Calendar.MILLISECOND, 0);
        if (tmpCalObj.getTime().compareTo(repCalObj.getTime()) >= 0) {
          long repDateinLong = tmpCalObj.getTimeInMillis();
          Calendar tmpCalObj1 = (Calendar) tmpCalObj.clone();
          setCalTime(tmpCalObj1, 0, 0, 0);
          if (repUntil > 0) {
            if (tmpCalObj1.getTimeInMillis() > repUntil) {
              break;
            }
          }
          if (repDateinLong >= startTime) {
            yearlyRepDatesStr += (((count == 0) ||
              yearlyRepDatesStr.equals("")) ? "" + repDateinLong :
              "," + repDateinLong);
          }
          count++;
        }
        tmpCalObj.set(Calendar.DAY_OF_MONTH, 1);
        // Resetting to day 1 first keeps the year step from carrying over a month-end day.
        tmpCalObj.add(Calendar.YEAR, 1);
      }
    }
    else {
      String monRecDate = (String) yearInfo.get("DateOfMonth");
      int repDate = (!monRecDate.equals("")) ? Integer.parseInt(monRecDate, 10) :
        repCalObj.get(Calendar.DAY_OF_MONTH);
      while (count < repCnt) {
        if ((loopBrkCnt == 0) && (count == 0)) {
          return "invalid recurrence";
        }
        loopBrkCnt--;
        boolean isvalid = true;
        if (repDate == 29) {
          if (repMonth == 1 && (tmpCalObj.get(Calendar.YEAR) % 4 != 0)) {
            isvalid = false;
          }
        }
        else if ( (repDate == 30) && (repMonth == 1)) {
          isvalid = false;
        }
        else if ( (repDate == 31) &&
                 ( (repMonth == 1) || (repMonth == 3) || (repMonth == 5) ||
                  (repMonth == 8) || (repMonth == 10))) {
          isvalid = false;
        }
        // Unlike the monthly branch, which skips such months, an impossible date here returns
        // "invalid recurrence" for the whole call. This happens even if occurrences were already
        // collected.
        if (!isvalid) {
          return "invalid recurrence";
        }
        tmpCalObj.set(Calendar.DAY_OF_MONTH, repDate);
        tmpCalObj.set(Calendar.MONTH, repMonth);
        tmpCalObj.set(Calendar.HOUR_OF_DAY, hod);
        tmpCalObj.set(Calendar.MINUTE, mod);
        tmpCalObj.set(Calendar.SECOND, 0);
        tmpCalObj.set(Calendar.MILLISECOND, 0);
        if (tmpCalObj.getTime().compareTo(repCalObj.getTime()) >= 0) {
          long repDateinLong = tmpCalObj.getTimeInMillis();
          Calendar tmpCalObj1 = (Calendar) tmpCalObj.clone();
          setCalTime(tmpCalObj1, 0, 0, 0);
          if (repUntil > 0) {
            if (tmpCalObj1.getTimeInMillis() > repUntil) {
              break;
            }
          }
          if (repDateinLong >= startTime) {
            yearlyRepDatesStr += (((count == 0) ||
              yearlyRepDatesStr.equals("")) ? "" + repDateinLong :
              "," + repDateinLong);
          }
          count++;
        }
        tmpCalObj.set(Calendar.DAY_OF_MONTH, 1);
        tmpCalObj.add(Calendar.YEAR, 1);
      }
    }

    yearlyRepDatesStr = yearlyRepDatesStr.trim();
  }
  catch (NumberFormatException e) {
    logger.log(Level.SEVERE, "Problem in calculating yearly repeat dates", e);
  }
  return yearlyRepDatesStr;
}

    /**
     * Sets wall-clock time and zeroes milliseconds. Callers pass 0, 0, 0 to get the date's
     * midnight for comparison against RecurringTillDate.
     */
    public static void setCalTime(Calendar cal, int hr, int min, int sec) {
    cal.set(Calendar.HOUR_OF_DAY, hr);
    cal.set(Calendar.MINUTE, min);
    cal.set(Calendar.SECOND, sec);
    cal.set(Calendar.MILLISECOND, 0);
    return;
  }

}
