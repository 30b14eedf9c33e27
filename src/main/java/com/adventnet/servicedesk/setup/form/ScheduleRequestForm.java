/*
 * Holds the values of a scheduling form as bean properties layered on WorkOrderForm, with no
 * validation or conversion in any setter. There are String and Integer fields for time settings
 * grouped by the prefixes once, daily, weekly and monthly, plus array fields for multi-select
 * choices and three enable/interval string pairs. Each setter only assigns its field and each
 * paired getter returns it, except the five getAll* getters, which return fixed choice lists. No
 * call order is required, and every property reads null until its setter runs. toString joins most
 * schedule fields into one line for logging or debugging.
 */
package com.adventnet.servicedesk.setup.form;

import com.adventnet.servicedesk.helpdesk.WorkOrderForm;

/**
 * As a subclass of WorkOrderForm, an instance also carries whatever properties that class
 * declares; this class only adds accessors on top of them.
 */
public class ScheduleRequestForm extends WorkOrderForm
{
	/**
	 * Starts as null and is stored exactly as given; nothing here checks it against a set of
	 * allowed values.
	 */
	private String divToShow = null;
	public String getDivToShow()
	{
			return divToShow;
	}
	public void setDivToShow(String divToShow)
	{
		this.divToShow = divToShow;
	}
	
	/**
	 * Kept as text rather than a number, so an empty or non-numeric value passes through
	 * unchanged; the bean property name "reqTemplateID" comes from the accessor pair.
	 */
	private String reqTemplateID = null;
	public String getReqTemplateID()
	{
			return reqTemplateID;
	}
	public void setReqTemplateID(String reqTemplateID)
	{
		this.reqTemplateID = reqTemplateID;
	}
	
	/**
	 * The cancel and save values are plain strings with no meaning attached in this class.
	 */
	private String cancel = null;
	public String getCancel()
	{
			return cancel;
	}
	public void setCancel(String cancel)
	{
		this.cancel = cancel;
	}
	
	private String save = null;
	public String getSave()
	{
			return save;
	}
	public void setSave(String save)
	{
		this.save = save;
	}

	/**
	 * Fields from here on without an initializer also start as null. The hour and minute fields
	 * are Integer rather than int, so an unset time stays null instead of reading as 0.
	 */
	private String sreqID = null;
    private String scheduleType;
    private Integer onceMinutes;
    private Integer onceHours;
    private String onceDate;
    private Integer dailyHours;
    private Integer dailyMinutes;
    private String dailyDate;
    private Integer weeklyHours;
    private Integer weeklyMinutes;
    /**
     * The array setters store the given reference without copying, so later changes to that array
     * show through the getter.
     */
    private String [] selectedDays;
    private Integer monthlyHours;
    private Integer monthlyMinutes;
    private String  [] selectedMonths;
    /**
     * Stored as given; this class does not check it against monthlyDayLists or dayOfWeek.
     */
    private String weekOrDay;
    private String [] monthlyDayLists;
    private String [] monthlyDayListValues;
    private String dayOfWeek;
    private String dayOfMonth;
    private String [] monthlyDateList;

    /**
     * Each enable flag and its interval are separate strings; the interval is never parsed here,
     * so "" or non-numeric text is kept as is.
     */
    private String enableSchedule;
    private String scheduleInterval;

    private String enableAuditCleanup;
    private String auditCleanupInterval;

    private String enableRediscovery;
    private String rediscoveryInterval;

    /**
     * These fields are assigned by the setAll* setters, but the getAll* getters below build their
     * own fixed arrays instead of reading them.
     */
    private String[] allMinutes;
    private String[] allHours;
    private String[] allDays;
    private String[] allDDays;
    private String[] allDates;

	public String getSreqID()
	{
			return sreqID;
	}
	public void setSreqID(String sreqID)
	{
		this.sreqID = sreqID;
	}

	/* Setter and Getter methods */

    public void setScheduleType(String scheduleTypeArg) {

       this.scheduleType = scheduleTypeArg;
    }

    public String getScheduleType() {

        return scheduleType;
    }

    public void setOnceMinutes(Integer onceMinutesArg) {

        this.onceMinutes = onceMinutesArg;
    }

    public Integer getOnceMinutes() {

        return onceMinutes;
    }

    public void setOnceHours(Integer onceHoursArg) {

        this.onceHours = onceHoursArg;
    }

    public Integer getOnceHours() {

        return onceHours;
    }

    public void setOnceDate(String onceDateArg) {

        this.onceDate = onceDateArg;
    }

    public String getOnceDate() {

        return onceDate;
    }

    public void setDailyHours(Integer dailyHoursArg) {

       this.dailyHours = dailyHoursArg;
    }

    public Integer getDailyHours() {

        return dailyHours;
    }

    public void setDailyMinutes(Integer dailyMinutesArg) {

       this.dailyMinutes = dailyMinutesArg;
    }

    public Integer getDailyMinutes() {

        return dailyMinutes;
    }

    public void setDailyDate(String dailyDateArg) {

        this.dailyDate = dailyDateArg;
    }

    public String getDailyDate() {

        return dailyDate;
    }

    public void setWeeklyHours(Integer weeklyHoursArg) {

        this.weeklyHours = weeklyHoursArg;
    }

    public Integer getWeeklyHours() {

        return weeklyHours;
    }

    public void setWeeklyMinutes(Integer weeklyMinutesArg) {

        this.weeklyMinutes = weeklyMinutesArg;
    }

    public Integer getWeeklyMinutes() {

        return weeklyMinutes;
    }

    public void setSelectedDays(String[] selectedDaysArg) {

       this.selectedDays = selectedDaysArg;
    }

    public String[] getSelectedDays() {

       return selectedDays;
    }

    public void setMonthlyHours(Integer monthlyHoursArg) {

        this.monthlyHours = monthlyHoursArg;
    }

    public Integer getMonthlyHours() {

        return monthlyHours;
    }

    public void setMonthlyMinutes(Integer monthlyMinutesArg) {

        this.monthlyMinutes = monthlyMinutesArg;
    }

    public Integer getMonthlyMinutes() {

        return monthlyMinutes;
    }

    public void setSelectedMonths(String [] selectedMonthsArg) {

        this.selectedMonths = selectedMonthsArg;
    }

    public String[] getSelectedMonths() {

        return selectedMonths;
    }

    public void setWeekOrDay(String weekOrDayArg) {

        this.weekOrDay = weekOrDayArg;
    }

    public String getWeekOrDay() {

        return weekOrDay;
    }

    public void setMonthlyDayLists(String[] monthlyDayListsArg) {

        this.monthlyDayLists = monthlyDayListsArg;
    }

    public String[] getMonthlyDayLists() {

        return monthlyDayLists;
    }

     public void setMonthlyDayListValues(String[] monthlyDayListValuesArg) {

        this.monthlyDayListValues = monthlyDayListValuesArg;
    }

    public String[] getMonthlyDayListValues() {

        return monthlyDayListValues;
    }

    public void setDayOfWeek(String dayOfWeekArg) {

        this.dayOfWeek = dayOfWeekArg;
    }

    public String getDayOfWeek() {

        return dayOfWeek;
    }

    public void setDayOfMonth(String dayOfMonthArg) {

        this.dayOfMonth = dayOfMonthArg;
    }

    public String getDayOfMonth() {

        return dayOfMonth;
    }

    public void setMonthlyDateList(String[] monthlyDateListArg) {

        this.monthlyDateList = monthlyDateListArg;
    }

    public String[] getMonthlyDateList() {

        return monthlyDateList;
    }

   public void setEnableSchedule(String enableScheduleArg) {
	    this.enableSchedule = enableScheduleArg;
	   }

	public String getEnableSchedule() {
		return enableSchedule;
	}

	public void setScheduleInterval(String scheduleIntervalArg) {
		this.scheduleInterval = scheduleIntervalArg;
	}

	public String getScheduleInterval() {
		return scheduleInterval;
	}

	public void setEnableAuditCleanup(String enableAuditCleanupArg) {
	 this.enableAuditCleanup = enableAuditCleanupArg;
	}

	public String getEnableAuditCleanup() {
	 return enableAuditCleanup;
	}

	public void setAuditCleanupInterval(String auditCleanupIntervalArg) {
	 this.auditCleanupInterval = auditCleanupIntervalArg;
	}

    public String getAuditCleanupInterval() {
     return auditCleanupInterval;
	}

	public void setEnableRediscovery(String enableRediscoveryArg) {
	 this.enableRediscovery = enableRediscoveryArg;
	}

	public String getEnableRediscovery() {
	 return enableRediscovery;
	}

	public void setRediscoveryInterval(String rediscoveryIntervalArg) {
	 this.rediscoveryInterval = rediscoveryIntervalArg;
	}

	public String getRediscoveryInterval() {
	 return rediscoveryInterval;
	}

        public void setAllMinutes(String[] allMinutesArg) {
		allMinutes = allMinutesArg;
	}

	public String[] getAllMinutes() {
		// Returns four zero-padded two-digit choices in quarter-hour steps. A new array is built
		// on each call, so a caller may change it without affecting later calls.
		return new String[] { "00","15","30","45" };
	}

	public void setAllHours(String[] allHoursArg) {
		allHours = allHoursArg;
	}

	public String[] getAllHours() {
		// Returns 24 entries from "0" to "23" without zero padding, unlike the minute list, so
		// seven o'clock is "7" rather than "07".
		return new String[] { "0","1","2","3","4","5","6","7","8","9","10","11","12","13","14","15","16","17","18","19","20","21","22","23" };
	}

	public void setAllDays(String[] allDaysArg) {
		allDays = allDaysArg;
	}

	public String[] getAllDays() {
		// Returns seven entries in the same order as getAllDDays, so index 0 pairs "1" with
		// "Sunday" and index 6 pairs "7" with "Saturday".
		return new String[] { "1", "2", "3","4","5","6","7" };
	}

	public void setAllDDays(String[] allDDaysArg) {
		allDDays = allDDaysArg;
	}

	public String[] getAllDDays() {
		// Seven display names, index-aligned with getAllDays.
		return new String[] { "Sunday", "Monday", "Tuesday","Wednesday","Thursday","Friday","Saturday" };
	}

	public void setAllDates(String[] allDatesArg) {
		allDates = allDatesArg;
	}

	public String[] getAllDates() {
		// Returns 31 entries for every month; nothing here limits them by month length, so "31" is
		// offered even for shorter months.
		return new String[] { "1", "2", "3","4","5","6","7","8","9","10", "11", "12", "13","14","15","16","17","18","19","20", "21", "22", "23","24","25","26","27","28","29","30","31" };
	}

    @Override
    public String toString() {
    // Every entry begins with ", ", so the output starts with ", scheduleType : ...". A null field
    // prints as "null" through string concatenation. divToShow, reqTemplateID, cancel, save,
    // sreqID and the getAll* lists are left out.
    StringBuffer sb = new StringBuffer();
    sb.append(", scheduleType : " + scheduleType);
    sb.append(", onceMinutes : " + onceMinutes);
    sb.append(", onceHours : " + onceHours);
    sb.append(", onceDate : " + onceDate);
    sb.append(", dailyHours : " + dailyHours);
    sb.append(", dailyMinutes : " + dailyMinutes);
    sb.append(", dailyDate : " + dailyDate);
    sb.append(", weeklyHours : " + weeklyHours);
    sb.append(", weeklyMinutes : " + weeklyMinutes);
    sb.append(", selectedDays : " + selectedDays);
    sb.append(", monthlyHours : " + monthlyHours);
    sb.append(", monthlyMinutes : " + monthlyMinutes);
    sb.append(", selectedMonths : " + selectedMonths);
    sb.append(", weekOrDay : " + weekOrDay);
    sb.append(", monthlyDayLists : " + monthlyDayLists);
    sb.append(", monthlyDayListValues : " + monthlyDayListValues);
    sb.append(", dayOfWeek : " + dayOfWeek);
    sb.append(", dayOfMonth : " + dayOfMonth);
    sb.append(", monthlyDateList : " + monthlyDateList);
    sb.append(", enableSchedule : " + enableSchedule);
    sb.append(", scheduleInterval : " + scheduleInterval);
    sb.append(", enableAuditCleanup : " + enableAuditCleanup);
    sb.append(", auditCleanupInterval : " + auditCleanupInterval);
    sb.append(", enableRediscovery : " + enableRediscovery);
    sb.append(", rediscoveryInterval : " + rediscoveryInterval);


    return sb.toString();
  }
}
