/*
 * Holds the inputs of one form as a mutable bean: one private field per input, each with a getter
 * and a setter, so a form framework or action code can fill it and read it back. The setters store
 * what they are given and every getter but getCost returns its field unchanged. Nothing here
 * validates, converts or links fields. getCost instead passes the stored value through LocaleUtil
 * on each read. Durations and amounts are strings with textual defaults, and repeated groups are
 * numbered fields rather than arrays, so callers reach them by suffix.
 */
package com.adventnet.servicedesk.setup.form;

import com.adventnet.servicedesk.common.LocaleUtil;

/**
 * Final, so no subclass can override these accessors. It adds only state and accessors on top of
 * whatever SetUpCommonForm provides.
 */
public final class SLADefForm extends SetUpCommonForm
{
	/**
	 * The identifier is kept as a String, not a number, so a null or blank value reaches callers
	 * unparsed; any conversion is done by the code that reads it.
	 */
	private String slaID = null;
	public String getSlaID()
	{
		return slaID;
	}
	/**
	 * Stores the value as given, with no trimming or null check, so a later getSlaID returns
	 * exactly this value, null included.
	 */
	public void setSlaID(String slaID)
	{
		this.slaID = slaID;
	}
	private String slaName = null;
	public String getSlaName()
	{
		return slaName;
	}
	public void setSlaName(String slaName)
	{
		this.slaName = slaName;
	}

	/**
	 * Date fields are plain strings with no format enforced here. fromDate and toDate are never
	 * compared, so an empty, reversed or malformed range passes through this bean untouched.
	 */
	private String fromDate = null;
	public String getFromDate()
	{
		return fromDate;
	}
	public void setFromDate(String fromDate)
	{
		this.fromDate = fromDate;
	}
	private String toDate = null;
	public String getToDate()
	{
		return toDate;
	}
	public void setToDate(String toDate)
	{
		this.toDate = toDate;
	}

	/**
	 * Multi-value input is held as an array. setUserID keeps the caller's array and getUserID
	 * hands back that same array, so changing an element through either reference changes what the
	 * other side sees.
	 */
	private String [] userID = null;
	public String [] getUserID()
	{
		return userID;
	}
	public void setUserID(String [] userID)
	{
		this.userID = userID;
	}
	/**
	 * Shared the same way as userID: the array is stored and returned without copying, and it
	 * stays null until set.
	 */
	private String [] departmentID = null;
	public String [] getDepartmentID()
	{
		return departmentID;
	}
	public void setDepartmentID(String [] departmentID)
	{
		this.departmentID = departmentID;
	}

	/**
	 * A single value, unlike the userID and departmentID arrays, so only one selection can be
	 * held.
	 */
	private String priorityID = null;
	public String getPriorityID()
	{
		return priorityID;
	}
	public void setPriorityID(String priorityID)
	{
		this.priorityID = priorityID;
	}

	/**
	 * Like priorityID, each single-id field from categoryID through productID is a String left
	 * null until set. No normalising is done, so an empty string and null stay distinct for
	 * readers.
	 */
	private String categoryID = null;
	public String getCategoryID()
	{
		return categoryID;
	}

	public void setCategoryID(String categoryID)
	{
		this.categoryID = categoryID;
	}

	private String levelID = null;
	public String getLevelID()
	{
		return levelID;
	}
	public void setLevelID(String levelID)
	{
		this.levelID = levelID;
	}

	private String supportPlanID = null;
	public String getSupportPlanID()
	{
		return supportPlanID;
	}
	public void setSupportPlanID(String supportPlanID)
	{
		this.supportPlanID = supportPlanID;
	}

	private String accountID = null;
	public String getAccountID()
	{
		return accountID;
	}
	public void setAccountID(String accountID)
	{
		this.accountID = accountID;
	}

	private String productID = null;
	public String getProductID()
	{
		return productID;
	}
	public void setProductID(String productID)
	{
		this.productID = productID;
	}

	/**
	 * Left null until set, so readers must treat null as "not supplied"; no default is chosen
	 * here.
	 */
	private String overrideOperatingHours =null;
	public String getOverrideOperatingHours()
	{
		return overrideOperatingHours;
	}
	public void setOverrideOperatingHours(String overrideOperatingHours)
	{
		this.overrideOperatingHours = overrideOperatingHours;
	}

	/**
	 * Starts at "00" rather than null, so a fresh bean already returns a zero-looking, non-null
	 * string. Example: after only setDueByHours("4"), the three due-by parts read "00", "4", "00".
	 */
	private String dueByDays = "00";
	public String getDueByDays()
	{
		return dueByDays;
	}
	/**
	 * Setting null replaces the "00" default with null, so the default holds only until a setter
	 * is called.
	 */
	public void setDueByDays(String dueByDays)
	{
		this.dueByDays = dueByDays;
	}

	/**
	 * Shares the "00" default with dueByDays and dueByMinutes. The three are stored independently,
	 * so nothing here carries overflow: "30" hours stays "30" and is not turned into a day and six
	 * hours.
	 */
	private String dueByHours = "00";
	public String getDueByHours()
	{
		return dueByHours;
	}
	public void setDueByHours(String dueByHours)
	{
		this.dueByHours = dueByHours;
	}

	/**
	 * Not range-checked; any string, including a negative or non-numeric one, is stored as given.
	 */
	private String dueByMinutes = "00";
	public String getDueByMinutes()
	{
		return dueByMinutes;
	}
	public void setDueByMinutes(String dueByMinutes)
	{
		this.dueByMinutes = dueByMinutes;
	}

	/**
	 * Another array held by reference, like userID; it stays null until the setter is called.
	 */
	private String [] workstationID = null;
	public String [] getWorkstationID()
	{
		return workstationID;
	}
	public void setWorkstationID(String [] workstationID)
	{
		this.workstationID = workstationID;
	}

	/**
	 * Null unless a value was set, so code that tests this field for presence sees null as the
	 * starting state.
	 */
	private String cancel =null;
	public String getCancel()
	{
		return cancel;
	}
	public void setCancel(String cancel)
	{
		this.cancel = cancel;
	}

	/**
	 * Free text with a null default; nothing here limits its length or content.
	 */
	private String comments = null;

	public String getComments()
	{
		return comments;
	}
	public void setComments(String comments)
	{
		this.comments = comments;
	}

	/**
	 * Starts the first of five numbered groups, suffixes 0 to 4, with group 0 declared further
	 * down. Each group has days, hours and minutes strings defaulting to "00", plus userList,
	 * notifyList, selected, checkbox and an escalate-before value defaulting to null. The parts
	 * are separate fields, so setting one never resets or adjusts the others.
	 */
	private String escalateAfterDays1 = "00";
	public String getEscalateAfterDays1()
	{
		return escalateAfterDays1;
	}
	/**
	 * As with the due-by fields, passing null replaces the "00" default, so a reader cannot tell a
	 * cleared value from one that was never shown.
	 */
	public void setEscalateAfterDays1(String escalateAfterDays1)
	{
		this.escalateAfterDays1 = escalateAfterDays1;
	}

	private String escalateAfterHours1 = "00";
	public String getEscalateAfterHours1()
	{
		return escalateAfterHours1;
	}
	public void setEscalateAfterHours1(String escalateAfterHours1)
	{
		this.escalateAfterHours1 = escalateAfterHours1;
	}

	private String escalateAfterMinutes1 = "00";
	public String getEscalateAfterMinutes1()
	{
		return escalateAfterMinutes1;
	}
	public void setEscalateAfterMinutes1(String escalateAfterMinutes1)
	{
		this.escalateAfterMinutes1 = escalateAfterMinutes1;
	}

	/**
	 * Held as one string, not an array like userID, so any list it contains is encoded and decoded
	 * outside this bean.
	 */
	private String userList1 = null;
	public String getUserList1()
	{
		return userList1;
	}
	public void setUserList1(String userList1)
	{
		this.userList1 = userList1;
	}

	private String notifyList1 = null;
	public String getNotifyList1()
	{
		return notifyList1;
	}
	public void setNotifyList1(String notifyList1)
	{
		this.notifyList1 = notifyList1;
	}

	/**
	 * Null until set. No tie to checkbox1 is enforced, so either can be set without the other.
	 */
	private String selected1 = null;
	public String getSelected1()
	{
		return selected1;
	}
	public void setSelected1(String selected1)
	{
		this.selected1 = selected1;
	}

	/**
	 * A checkbox value held as a String, not a boolean, so an unset value reads as null rather
	 * than false.
	 */
	private String checkbox1 = null;
	public String getCheckbox1()
	{
		return checkbox1;
	}
	public void setCheckbox1(String checkbox1)
	{
		this.checkbox1 = checkbox1;
	}

	/**
	 * Group 2 repeats group 1's layout field for field. A field added to one group has no
	 * counterpart in the others unless it is added to each by hand.
	 */
	private String escalateAfterDays2 = "00";
	public String getEscalateAfterDays2()
	{
		return escalateAfterDays2;
	}
	public void setEscalateAfterDays2(String escalateAfterDays2)
	{
		this.escalateAfterDays2 = escalateAfterDays2;
	}

	private String escalateAfterHours2 = "00";
	public String getEscalateAfterHours2()
	{
		return escalateAfterHours2;
	}
	public void setEscalateAfterHours2(String escalateAfterHours2)
	{
		this.escalateAfterHours2 = escalateAfterHours2;
	}

	private String escalateAfterMinutes2 = "00";
	public String getEscalateAfterMinutes2()
	{
		return escalateAfterMinutes2;
	}
	public void setEscalateAfterMinutes2(String escalateAfterMinutes2)
	{
		this.escalateAfterMinutes2 = escalateAfterMinutes2;
	}

	private String userList2 = null;
	public String getUserList2()
	{
		return userList2;
	}
	public void setUserList2(String userList2)
	{
		this.userList2 = userList2;
	}

	private String notifyList2 = null;
	public String getNotifyList2()
	{
		return notifyList2;
	}
	public void setNotifyList2(String notifyList2)
	{
		this.notifyList2 = notifyList2;
	}

	private String selected2 = null;
	public String getSelected2()
	{
		return selected2;
	}
	public void setSelected2(String selected2)
	{
		this.selected2 = selected2;
	}

	private String checkbox2 = null;
	public String getCheckbox2()
	{
		return checkbox2;
	}
	public void setCheckbox2(String checkbox2)
	{
		this.checkbox2 = checkbox2;
	}

	/**
	 * Group 3, with the same layout and defaults as groups 1 and 2.
	 */
	private String escalateAfterDays3 = "00";
	public String getEscalateAfterDays3()
	{
		return escalateAfterDays3;
	}
	public void setEscalateAfterDays3(String escalateAfterDays3)
	{
		this.escalateAfterDays3 = escalateAfterDays3;
	}

	private String escalateAfterHours3 = "00";
	public String getEscalateAfterHours3()
	{
		return escalateAfterHours3;
	}
	public void setEscalateAfterHours3(String escalateAfterHours3)
	{
		this.escalateAfterHours3 = escalateAfterHours3;
	}

	private String escalateAfterMinutes3 = "00";
	public String getEscalateAfterMinutes3()
	{
		return escalateAfterMinutes3;
	}
	public void setEscalateAfterMinutes3(String escalateAfterMinutes3)
	{
		this.escalateAfterMinutes3 = escalateAfterMinutes3;
	}

	private String userList3 = null;
	public String getUserList3()
	{
		return userList3;
	}
	public void setUserList3(String userList3)
	{
		this.userList3 = userList3;
	}

	private String notifyList3 = null;
	public String getNotifyList3()
	{
		return notifyList3;
	}
	public void setNotifyList3(String notifyList3)
	{
		this.notifyList3 = notifyList3;
	}

	private String selected3 = null;
	public String getSelected3()
	{
		return selected3;
	}
	public void setSelected3(String selected3)
	{
		this.selected3 = selected3;
	}

	private String checkbox3 = null;
	public String getCheckbox3()
	{
		return checkbox3;
	}
	public void setCheckbox3(String checkbox3)
	{
		this.checkbox3 = checkbox3;
	}

	/**
	 * Group 4, the last of the numbered groups in this run; group 0 appears later, after the cost
	 * and fr fields.
	 */
	private String escalateAfterDays4 = "00";
	public String getEscalateAfterDays4()
	{
		return escalateAfterDays4;
	}
	public void setEscalateAfterDays4(String escalateAfterDays4)
	{
		this.escalateAfterDays4 = escalateAfterDays4;
	}

	private String escalateAfterHours4 = "00";
	public String getEscalateAfterHours4()
	{
		return escalateAfterHours4;
	}
	public void setEscalateAfterHours4(String escalateAfterHours4)
	{
		this.escalateAfterHours4 = escalateAfterHours4;
	}

	private String escalateAfterMinutes4 = "00";
	public String getEscalateAfterMinutes4()
	{
		return escalateAfterMinutes4;
	}
	public void setEscalateAfterMinutes4(String escalateAfterMinutes4)
	{
		this.escalateAfterMinutes4 = escalateAfterMinutes4;
	}

	private String userList4 = null;
	public String getUserList4()
	{
		return userList4;
	}
	public void setUserList4(String userList4)
	{
		this.userList4 = userList4;
	}

	private String notifyList4 = null;
	public String getNotifyList4()
	{
		return notifyList4;
	}
	public void setNotifyList4(String notifyList4)
	{
		this.notifyList4 = notifyList4;
	}

	private String selected4 = null;
	public String getSelected4()
	{
		return selected4;
	}
	public void setSelected4(String selected4)
	{
		this.selected4 = selected4;
	}

	private String checkbox4 = null;
	public String getCheckbox4()
	{
		return checkbox4;
	}
	public void setCheckbox4(String checkbox4)
	{
		this.checkbox4 = checkbox4;
	}

	/**
	 * saveOrder, editOrder and colList are plain strings with null defaults; their contents are
	 * not parsed here.
	 */
	private String saveOrder =null;

	public String getSaveOrder()
	{
		return saveOrder;
	}
	public void setSaveOrder(String saveOrder)
	{
		this.saveOrder = saveOrder;
	}

	private String editOrder =null;

	public String getEditOrder()
	{
		return editOrder;
	}
	public void setEditOrder(String editOrder)
	{
		this.editOrder = editOrder;
	}
	private String colList = null;
	public String getColList()
	{
		return colList;
	}

	public void setColList(String colList)
	{
		this.colList = colList;
	}
	/**
	 * Array held by reference like userID, so the caller's array is the one stored and returned.
	 */
	private String [] showFields =null;
	public String [] getShowFields()
	{
		return showFields;
	}

	public void setShowFields(String [] showFields)
	{
		this.showFields = showFields;
	}

	/**
	 * A single string with a null default, passed on unchanged with no check that it is one of a
	 * fixed set of values.
	 */
	private String andor =null;

	public String getAndor()
	{
		return andor;
	}

	public void setAndor(String andor)
	{
		this.andor = andor;
	}

	/**
	 * Starts twenty numbered rowName/rowVal pairs, suffixes 1 to 20. Name and value are separate
	 * fields, so a pair can be half filled, for example rowName3 set while rowVal3 is still null,
	 * and nothing here detects that.
	 */
	private String rowName1 =null;

	public String getRowName1()
	{
		return rowName1;
	}

	public void setRowName1(String rowName1)
	{
		this.rowName1 = rowName1;
	}
	private String rowVal1 = null;
	public String getRowVal1()
	{
		return rowVal1;
	}
	public void setRowVal1(String rowVal1)
	{
		this.rowVal1 = rowVal1;
	}
	private String rowName2 =null;

	public String getRowName2()
	{
		return rowName2;
	}

	public void setRowName2(String rowName2)
	{
		this.rowName2 = rowName2;
	}

	private String rowVal2 = null;
	public String getRowVal2()
	{
		return rowVal2;
	}
	public void setRowVal2(String rowVal2)
	{
		this.rowVal2 = rowVal2;
	}
	private String rowName3 =null;

	public String getRowName3()
	{
		return rowName3;
	}

	public void setRowName3(String rowName3)
	{
		this.rowName3 = rowName3;
	}

	private String rowVal3 = null;
	public String getRowVal3()
	{
		return rowVal3;
	}
	public void setRowVal3(String rowVal3)
	{
		this.rowVal3 = rowVal3;
	}
	private String rowName4 =null;

	public String getRowName4()
	{
		return rowName4;
	}

	public void setRowName4(String rowName4)
	{
		this.rowName4 = rowName4;
	}
	private String rowVal4 = null;
	public String getRowVal4()
	{
		return rowVal4;
	}
	public void setRowVal4(String rowVal4)
	{
		this.rowVal4 = rowVal4;
	}
	private String rowName5 =null;

	public String getRowName5()
	{
		return rowName5;
	}

	public void setRowName5(String rowName5)
	{
		this.rowName5 = rowName5;
	}
	private String rowVal5 = null;
	public String getRowVal5()
	{
		return rowVal5;
	}
	public void setRowVal5(String rowVal5)
	{
		this.rowVal5 = rowVal5;
	}
	private String rowName6 =null;

	public String getRowName6()
	{
		return rowName6;
	}

	public void setRowName6(String rowName6)
	{
		this.rowName6 = rowName6;
	}

	private String rowVal6 = null;
	public String getRowVal6()
	{
		return rowVal6;
	}
	public void setRowVal6(String rowVal6)
	{
		this.rowVal6 = rowVal6;
	}
	private String rowName7 =null;

	public String getRowName7()
	{
		return rowName7;
	}

	public void setRowName7(String rowName7)
	{
		this.rowName7 = rowName7;
	}

	private String rowVal7 = null;
	public String getRowVal7()
	{
		return rowVal7;
	}
	public void setRowVal7(String rowVal7)
	{
		this.rowVal7 = rowVal7;
	}
	private String rowName8 =null;

	public String getRowName8()
	{
		return rowName8;
	}

	public void setRowName8(String rowName8)
	{
		this.rowName8 = rowName8;
	}

	private String rowVal8 = null;
	public String getRowVal8()
	{
		return rowVal8;
	}
	public void setRowVal8(String rowVal8)
	{
		this.rowVal8 = rowVal8;
	}
	private String rowName9 =null;

	public String getRowName9()
	{
		return rowName9;
	}

	public void setRowName9(String rowName9)
	{
		this.rowName9 = rowName9;
	}

	private String rowVal9 = null;
	public String getRowVal9()
	{
		return rowVal9;
	}
	public void setRowVal9(String rowVal9)
	{
		this.rowVal9 = rowVal9;
	}
	/**
	 * Pairs 10 to 20 follow the same pattern. There is no pair beyond 20, so a twenty-first row
	 * has no field to land in.
	 */
	private String rowName10 =null;

	public String getRowName10()
	{
		return rowName10;
	}

	public void setRowName10(String rowName10)
	{
		this.rowName10 = rowName10;
	}

	private String rowVal10 = null;
	public String getRowVal10()
	{
		return rowVal10;
	}
	public void setRowVal10(String rowVal10)
	{
		this.rowVal10 = rowVal10;
	}
	private String rowName11 =null;

	public String getRowName11()
	{
		return rowName11;
	}

	public void setRowName11(String rowName11)
	{
		this.rowName11 = rowName11;
	}

	private String rowVal11 = null;
	public String getRowVal11()
	{
		return rowVal11;
	}
	public void setRowVal11(String rowVal11)
	{
		this.rowVal11 = rowVal11;
	}
	private String rowName12 =null;

	public String getRowName12()
	{
		return rowName12;
	}

	public void setRowName12(String rowName12)
	{
		this.rowName12 = rowName12;
	}

	private String rowVal12 = null;
	public String getRowVal12()
	{
		return rowVal12;
	}
	public void setRowVal12(String rowVal12)
	{
		this.rowVal12 = rowVal12;
	}
	private String rowName13 =null;

	public String getRowName13()
	{
		return rowName13;
	}

	public void setRowName13(String rowName13)
	{
		this.rowName13 = rowName13;
	}

	private String rowVal13 = null;
	public String getRowVal13()
	{
		return rowVal13;
	}
	public void setRowVal13(String rowVal13)
	{
		this.rowVal13 = rowVal13;
	}
	private String rowName14 =null;

	public String getRowName14()
	{
		return rowName14;
	}

	public void setRowName14(String rowName14)
	{
		this.rowName14 = rowName14;
	}

	private String rowVal14 = null;
	public String getRowVal14()
	{
		return rowVal14;
	}
	public void setRowVal14(String rowVal14)
	{
		this.rowVal14 = rowVal14;
	}
	private String rowName15 =null;

	public String getRowName15()
	{
		return rowName15;
	}

	public void setRowName15(String rowName15)
	{
		this.rowName15 = rowName15;
	}

	private String rowVal15 = null;
	public String getRowVal15()
	{
		return rowVal15;
	}
	public void setRowVal15(String rowVal15)
	{
		this.rowVal15 = rowVal15;
	}
	private String rowName16= null;

	public String getRowName16()
	{
		return rowName16;
	}

	public void setRowName16(String rowName16)
	{
		this.rowName16 = rowName16;
	}

	private String rowVal16 = null;
	public String getRowVal16()
	{
		return rowVal16;
	}
	public void setRowVal16(String rowVal16)
	{
		this.rowVal16 = rowVal16;
	}
	private String rowName17 =null;

	public String getRowName17()
	{
		return rowName17;
	}

	public void setRowName17(String rowName17)
	{
		this.rowName17 = rowName17;
	}

	private String rowVal17 = null;
	public String getRowVal17()
	{
		return rowVal17;
	}
	public void setRowVal17(String rowVal17)
	{
		this.rowVal17 = rowVal17;
	}
	private String rowName18 =null;

	public String getRowName18()
	{
		return rowName18;
	}

	public void setRowName18(String rowName18)
	{
		this.rowName18 = rowName18;
	}

	private String rowVal18 = null;
	public String getRowVal18()
	{
		return rowVal18;
	}
	public void setRowVal18(String rowVal18)
	{
		this.rowVal18 = rowVal18;
	}
	private String rowName19 =null;

	public String getRowName19()
	{
		return rowName19;
	}

	public void setRowName19(String rowName19)
	{
		this.rowName19 = rowName19;
	}

	private String rowVal19 = null;
	public String getRowVal19()
	{
		return rowVal19;
	}
	public void setRowVal19(String rowVal19)
	{
		this.rowVal19 = rowVal19;
	}
	private String rowName20 =null;

	public String getRowName20()
	{
		return rowName20;
	}

	public void setRowName20(String rowName20)
	{
		this.rowName20 = rowName20;
	}

	private String rowVal20 = null;
	public String getRowVal20()
	{
		return rowVal20;
	}
	public void setRowVal20(String rowVal20)
	{
		this.rowVal20 = rowVal20;
	}
	/**
	 * Null until set; stored and returned unchanged.
	 */
	private String slaEsc = null;
	public String getSlaEsc()
	{
		return slaEsc;
	}
	public void setSlaEsc(String slaEsc)
	{
		this.slaEsc = slaEsc;
	}

	/**
	 * The field is named slaEscbef, but its accessors are getEscalateBefore1 and
	 * setEscalateBefore1, so bean-based binding sees the property as escalateBefore1. Renaming the
	 * field leaves binding intact; renaming the methods changes the property name.
	 */
	private String slaEscbef = null;
	public String getEscalateBefore1()
	{
		return slaEscbef;
	}
	public void setEscalateBefore1(String slaEscbef)
	{
		this.slaEscbef = slaEscbef;
	}

	/**
	 * Same split between field and property name: slaEscbef2 is exposed as escalateBefore2, and
	 * slaEscbef3 and slaEscbef4 below follow suit.
	 */
	private String slaEscbef2 = null;
	public String getEscalateBefore2()
	{
		return slaEscbef2;
	}
	public void setEscalateBefore2(String slaEscbef2)
	{
		this.slaEscbef2 = slaEscbef2;
	}

	private String slaEscbef3 = null;
	public String getEscalateBefore3()
	{
		return slaEscbef3;
	}
	public void setEscalateBefore3(String slaEscbef3)
	{
		this.slaEscbef3 = slaEscbef3;
	}

	private String slaEscbef4 = null;
	public String getEscalateBefore4()
	{
		return slaEscbef4;
	}
	public void setEscalateBefore4(String slaEscbef4)
	{
		this.slaEscbef4 = slaEscbef4;
	}

	/**
	 * The "0.00" default means getCost does not hand null to LocaleUtil on a fresh bean, since the
	 * getter passes this field straight through.
	 */
	private String cost = "0.00";
	/**
	 * Stores the raw string. Formatting is applied only on read, so the stored value and the
	 * returned value can differ.
	 */
	public void setCost(String cost) 
        {
                this.cost = cost;
        }
        /**
         * Unlike every other getter here, this does not return its field directly. On each call it
         * passes cost through getLocaleNumber on the LocaleUtil instance, so the text given to
         * setCost and the text returned here may differ, and every read repeats the call.
         */
        public String getCost() 
        {
                return LocaleUtil.getInstance().getLocaleNumber(cost);
        }

	/**
	 * frDueByDays, frDueByHours and frDueByMinutes mirror the due-by trio above: the same "00"
	 * defaults and the same lack of range or overflow handling.
	 */
	private String frDueByDays = "00";
    public String getFrDueByDays()
	{
	    return frDueByDays;
	}
    public void setFrDueByDays(String frDueByDays)
	{
	    this.frDueByDays = frDueByDays;
	}
    
    private String frDueByHours = "00";
    public String getFrDueByHours()
	{
	    return frDueByHours;
	}
    public void setFrDueByHours(String frDueByHours)
	{
	    this.frDueByHours = frDueByHours;
	}
    
    private String frDueByMinutes = "00";
    public String getFrDueByMinutes()
	{
	    return frDueByMinutes;
	}
    public void setFrDueByMinutes(String frDueByMinutes)
	{
    	   this.frDueByMinutes = frDueByMinutes;
	}
	
    /**
     * Defaults to an empty string rather than null, unlike most fields here, so a reader that
     * checks only for null sees a value even when nothing was set.
     */
    private String frEnabled = "";
	public String getFrEnabled()
	{
	   return frEnabled;
	}
	public void setFrEnabled(String frEnabled)
	{
	    this.frEnabled = frEnabled;
	}
	
	/**
	 * Group 0 has the same layout and defaults as groups 1 to 4, though it is declared after them;
	 * its time parts are independent strings starting at "00".
	 */
	private String escalateAfterDays0 = "00";
	public String getEscalateAfterDays0()
	{
		return escalateAfterDays0;
	}
	public void setEscalateAfterDays0(String escalateAfterDays0)
	{
		this.escalateAfterDays0 = escalateAfterDays0;
	}

	private String escalateAfterHours0 = "00";
	public String getEscalateAfterHours0()
	{
		return escalateAfterHours0;
	}
	public void setEscalateAfterHours0(String escalateAfterHours0)
	{
		this.escalateAfterHours0 = escalateAfterHours0;
	}

	private String escalateAfterMinutes0 = "00";
	public String getEscalateAfterMinutes0()
	{
		return escalateAfterMinutes0;
	}
	public void setEscalateAfterMinutes0(String escalateAfterMinutes0)
	{
		this.escalateAfterMinutes0 = escalateAfterMinutes0;
	}

	private String userList0 = null;
	public String getUserList0()
	{
		return userList0;
	}
	public void setUserList0(String userList0)
	{
		this.userList0 = userList0;
	}

	private String notifyList0 = null;
	public String getNotifyList0()
	{
		return notifyList0;
	}
	public void setNotifyList0(String notifyList0)
	{
		this.notifyList0 = notifyList0;
	}

	private String selected0 = null;
	public String getSelected0()
	{
		return selected0;
	}
	public void setSelected0(String selected0)
	{
		this.selected0 = selected0;
	}

	private String checkbox0 = null;
	public String getCheckbox0()
	{
		return checkbox0;
	}
	public void setCheckbox0(String checkbox0)
	{
		this.checkbox0 = checkbox0;
	}

	/**
	 * The field slaEscbef0 is exposed as property escalateBefore0. The setter's parameter is named
	 * slaEscbef, but it writes to slaEscbef0, not to group 1's field slaEscbef.
	 */
	private String slaEscbef0 = null;
	public String getEscalateBefore0()
	{
		return slaEscbef0;
	}
	public void setEscalateBefore0(String slaEscbef)
	{
		this.slaEscbef0 = slaEscbef;
	}

	/**
	 * Typed Long, unlike the other fraction and action fields, so its setter takes a Long and its
	 * getter returns a Long, null until set.
	 */
	private Long fractionName11 = null;
	public Long getFractionName11(){
		return fractionName11;
	}
	public void setFractionName11(Long fractionName11){
		this.fractionName11 = fractionName11;
	}

	/**
	 * fractionValue and fractionText go with fractionName at the same suffix, with suffixes
	 * running 11 to 15. Each field is set on its own, with no link between them.
	 */
	private String fractionValue11 = null;
	public String getFractionValue11(){
		return fractionValue11;
	}
	public void setFractionValue11(String fractionValue11){
		this.fractionValue11 = fractionValue11;
	}

	private String fractionText11 = null;
	public String getFractionText11(){
		return fractionText11;
	}
	public void setFractionText11(String fractionText11){
		this.fractionText11 = fractionText11;
	}

	private String fractionName12 = null;
	public String getFractionName12(){
		return fractionName12;
	}
	public void setFractionName12(String fractionName12){
		this.fractionName12 = fractionName12;
	}

	private String fractionValue12 = null;
	public String getFractionValue12(){
		return fractionValue12;
	}
	public void setFractionValue12(String fractionValue12){
		this.fractionValue12 = fractionValue12;
	}

	private String fractionText12 = null;
	public String getFractionText12(){
		return fractionText12;
	}
	public void setFractionText12(String fractionText12){
		this.fractionText12 = fractionText12;
	}

	private String fractionName13 = null;
	public String getFractionName13(){
		return fractionName13;
	}
	public void setFractionName13(String fractionName13){
		this.fractionName13 = fractionName13;
	}

	private String fractionValue13 = null;
	public String getFractionValue13(){
		return fractionValue13;
	}
	public void setFractionValue13(String fractionValue13){
		this.fractionValue13 = fractionValue13;
	}

	private String fractionText13 = null;
	public String getFractionText13(){
		return fractionText13;
	}
	public void setFractionText13(String fractionText13){
		this.fractionText13 = fractionText13;
	}

	private String fractionName14 = null;
	public String getFractionName14(){
		return fractionName14;
	}
	public void setFractionName14(String fractionName14){
		this.fractionName14 = fractionName14;
	}

	private String fractionValue14 = null;
	public String getFractionValue14(){
		return fractionValue14;
	}
	public void setFractionValue14(String fractionValue14){
		this.fractionValue14 = fractionValue14;
	}

	private String fractionText14 = null;
	public String getFractionText14(){
		return fractionText14;
	}
	public void setFractionText14(String fractionText14){
		this.fractionText14 = fractionText14;
	}

	private String fractionName15 = null;
	public String getFractionName15(){
		return fractionName15;
	}
	public void setFractionName15(String fractionName15){
		this.fractionName15 = fractionName15;
	}

	private String fractionValue15 = null;
	public String getFractionValue15(){
		return fractionValue15;
	}
	public void setFractionValue15(String fractionValue15){
		this.fractionValue15 = fractionValue15;
	}

	private String fractionText15 = null;
	public String getFractionText15(){
		return fractionText15;
	}
	public void setFractionText15(String fractionText15){
		this.fractionText15 = fractionText15;
	}

	/**
	 * Action fields come in name, value and text triples. The suffix's first digit runs 1 to 4 and
	 * its second 1 to 5, giving four blocks of five triples, all strings defaulting to null.
	 */
	private String actionName11 = null;
	public String getActionName11(){
		return actionName11;
	}
	public void setActionName11(String actionName11){
		this.actionName11 = actionName11;
	}

	private String actionValue11 = null;
	public String getActionValue11(){
		return actionValue11;
	}
	public void setActionValue11(String actionValue11){
		this.actionValue11 = actionValue11;
	}

	private String actionText11 = null;
	public String getActionText11(){
		return actionText11;
	}
	public void setActionText11(String actionText11){
		this.actionText11 = actionText11;
	}

	private String actionName12 = null;
	public String getActionName12(){
		return actionName12;
	}
	public void setActionName12(String actionName12){
		this.actionName12 = actionName12;
	}

	private String actionValue12 = null;
	public String getActionValue12(){
		return actionValue12;
	}
	public void setActionValue12(String actionValue12){
		this.actionValue12 = actionValue12;
	}

	private String actionText12 = null;
	public String getActionText12(){
		return actionText12;
	}
	public void setActionText12(String actionText12){
		this.actionText12 = actionText12;
	}

	private String actionName13 = null;
	public String getActionName13(){
		return actionName13;
	}
	public void setActionName13(String actionName13){
		this.actionName13 = actionName13;
	}

	private String actionValue13 = null;
	public String getActionValue13(){
		return actionValue13;
	}
	public void setActionValue13(String actionValue13){
		this.actionValue13 = actionValue13;
	}

	private String actionText13 = null;
	public String getActionText13(){
		return actionText13;
	}
	public void setActionText13(String actionText13){
		this.actionText13 = actionText13;
	}

	private String actionName14 = null;
	public String getActionName14(){
		return actionName14;
	}
	public void setActionName14(String actionName14){
		this.actionName14 = actionName14;
	}

	private String actionValue14 = null;
	public String getActionValue14(){
		return actionValue14;
	}
	public void setActionValue14(String actionValue14){
		this.actionValue14 = actionValue14;
	}

	private String actionText14 = null;
	public String getActionText14(){
		return actionText14;
	}
	public void setActionText14(String actionText14){
		this.actionText14 = actionText14;
	}

	private String actionName15 = null;
	public String getActionName15(){
		return actionName15;
	}
	public void setActionName15(String actionName15){
		this.actionName15 = actionName15;
	}

	private String actionValue15 = null;
	public String getActionValue15(){
		return actionValue15;
	}
	public void setActionValue15(String actionValue15){
		this.actionValue15 = actionValue15;
	}

	private String actionText15 = null;
	public String getActionText15(){
		return actionText15;
	}
	public void setActionText15(String actionText15){
		this.actionText15 = actionText15;
	}

	/**
	 * Second block of action triples, suffixes 21 to 25, shaped like 11 to 15.
	 */
	private String actionName21 = null;
	public String getActionName21(){
		return actionName21;
	}
	public void setActionName21(String actionName21){
		this.actionName21 = actionName21;
	}

	private String actionValue21 = null;
	public String getActionValue21(){
		return actionValue21;
	}
	public void setActionValue21(String actionValue21){
		this.actionValue21 = actionValue21;
	}

	private String actionText21 = null;
	public String getActionText21(){
		return actionText21;
	}
	public void setActionText21(String actionText21){
		this.actionText21 = actionText21;
	}

	private String actionName22 = null;
	public String getActionName22(){
		return actionName22;
	}
	public void setActionName22(String actionName22){
		this.actionName22 = actionName22;
	}

	private String actionValue22 = null;
	public String getActionValue22(){
		return actionValue22;
	}
	public void setActionValue22(String actionValue22){
		this.actionValue22 = actionValue22;
	}

	private String actionText22 = null;
	public String getActionText22(){
		return actionText22;
	}
	public void setActionText22(String actionText22){
		this.actionText22 = actionText22;
	}

	private String actionName23 = null;
	public String getActionName23(){
		return actionName23;
	}
	public void setActionName23(String actionName23){
		this.actionName23 = actionName23;
	}

	private String actionValue23 = null;
	public String getActionValue23(){
		return actionValue23;
	}
	public void setActionValue23(String actionValue23){
		this.actionValue23 = actionValue23;
	}

	private String actionText23 = null;
	public String getActionText23(){
		return actionText23;
	}
	public void setActionText23(String actionText23){
		this.actionText23 = actionText23;
	}

	private String actionName24 = null;
	public String getActionName24(){
		return actionName24;
	}
	public void setActionName24(String actionName24){
		this.actionName24 = actionName24;
	}

	private String actionValue24 = null;
	public String getActionValue24(){
		return actionValue24;
	}
	public void setActionValue24(String actionValue24){
		this.actionValue24 = actionValue24;
	}

	private String actionText24 = null;
	public String getActionText24(){
		return actionText24;
	}
	public void setActionText24(String actionText24){
		this.actionText24 = actionText24;
	}

	private String actionName25 = null;
	public String getActionName25(){
		return actionName25;
	}
	public void setActionName25(String actionName25){
		this.actionName25 = actionName25;
	}

	private String actionValue25 = null;
	public String getActionValue25(){
		return actionValue25;
	}
	public void setActionValue25(String actionValue25){
		this.actionValue25 = actionValue25;
	}

	private String actionText25 = null;
	public String getActionText25(){
		return actionText25;
	}
	public void setActionText25(String actionText25){
		this.actionText25 = actionText25;
	}

	/**
	 * Third block of action triples, suffixes 31 to 35, with the same null defaults.
	 */
	private String actionName31 = null;
	public String getActionName31(){
		return actionName31;
	}
	public void setActionName31(String actionName31){
		this.actionName31 = actionName31;
	}

	private String actionValue31 = null;
	public String getActionValue31(){
		return actionValue31;
	}
	public void setActionValue31(String actionValue31){
		this.actionValue31 = actionValue31;
	}

	private String actionText31 = null;
	public String getActionText31(){
		return actionText31;
	}
	public void setActionText31(String actionText31){
		this.actionText31 = actionText31;
	}

	private String actionName32 = null;
	public String getActionName32(){
		return actionName32;
	}
	public void setActionName32(String actionName32){
		this.actionName32 = actionName32;
	}

	private String actionValue32 = null;
	public String getActionValue32(){
		return actionValue32;
	}
	public void setActionValue32(String actionValue32){
		this.actionValue32 = actionValue32;
	}

	private String actionText32 = null;
	public String getActionText32(){
		return actionText32;
	}
	public void setActionText32(String actionText32){
		this.actionText32 = actionText32;
	}

	private String actionName33 = null;
	public String getActionName33(){
		return actionName33;
	}
	public void setActionName33(String actionName33){
		this.actionName33 = actionName33;
	}

	private String actionValue33 = null;
	public String getActionValue33(){
		return actionValue33;
	}
	public void setActionValue33(String actionValue33){
		this.actionValue33 = actionValue33;
	}

	private String actionText33 = null;
	public String getActionText33(){
		return actionText33;
	}
	public void setActionText33(String actionText33){
		this.actionText33 = actionText33;
	}

	private String actionName34 = null;
	public String getActionName34(){
		return actionName34;
	}
	public void setActionName34(String actionName34){
		this.actionName34 = actionName34;
	}

	private String actionValue34 = null;
	public String getActionValue34(){
		return actionValue34;
	}
	public void setActionValue34(String actionValue34){
		this.actionValue34 = actionValue34;
	}

	private String actionText34 = null;
	public String getActionText34(){
		return actionText34;
	}
	public void setActionText34(String actionText34){
		this.actionText34 = actionText34;
	}

	private String actionName35 = null;
	public String getActionName35(){
		return actionName35;
	}
	public void setActionName35(String actionName35){
		this.actionName35 = actionName35;
	}

	private String actionValue35 = null;
	public String getActionValue35(){
		return actionValue35;
	}
	public void setActionValue35(String actionValue35){
		this.actionValue35 = actionValue35;
	}

	private String actionText35 = null;
	public String getActionText35(){
		return actionText35;
	}
	public void setActionText35(String actionText35){
		this.actionText35 = actionText35;
	}

	/**
	 * Fourth and last block, suffixes 41 to 45; no action suffix goes beyond 45.
	 */
	private String actionName41 = null;
	public String getActionName41(){
		return actionName41;
	}
	public void setActionName41(String actionName41){
		this.actionName41 = actionName41;
	}

	private String actionValue41 = null;
	public String getActionValue41(){
		return actionValue41;
	}
	public void setActionValue41(String actionValue41){
		this.actionValue41 = actionValue41;
	}

	private String actionText41 = null;
	public String getActionText41(){
		return actionText41;
	}
	public void setActionText41(String actionText41){
		this.actionText41 = actionText41;
	}

	private String actionName42 = null;
	public String getActionName42(){
		return actionName42;
	}
	public void setActionName42(String actionName42){
		this.actionName42 = actionName42;
	}

	private String actionValue42 = null;
	public String getActionValue42(){
		return actionValue42;
	}
	public void setActionValue42(String actionValue42){
		this.actionValue42 = actionValue42;
	}

	private String actionText42 = null;
	public String getActionText42(){
		return actionText42;
	}
	public void setActionText42(String actionText42){
		this.actionText42 = actionText42;
	}

	private String actionName43 = null;
	public String getActionName43(){
		return actionName43;
	}
	public void setActionName43(String actionName43){
		this.actionName43 = actionName43;
	}

	private String actionValue43 = null;
	public String getActionValue43(){
		return actionValue43;
	}
	public void setActionValue43(String actionValue43){
		this.actionValue43 = actionValue43;
	}

	private String actionText43 = null;
	public String getActionText43(){
		return actionText43;
	}
	public void setActionText43(String actionText43){
		this.actionText43 = actionText43;
	}

	private String actionName44 = null;
	public String getActionName44(){
		return actionName44;
	}
	public void setActionName44(String actionName44){
		this.actionName44 = actionName44;
	}

	private String actionValue44 = null;
	public String getActionValue44(){
		return actionValue44;
	}
	public void setActionValue44(String actionValue44){
		this.actionValue44 = actionValue44;
	}

	private String actionText44 = null;
	public String getActionText44(){
		return actionText44;
	}
	public void setActionText44(String actionText44){
		this.actionText44 = actionText44;
	}

	private String actionName45 = null;
	public String getActionName45(){
		return actionName45;
	}
	public void setActionName45(String actionName45){
		this.actionName45 = actionName45;
	}

	private String actionValue45 = null;
	public String getActionValue45(){
		return actionValue45;
	}
	public void setActionValue45(String actionValue45){
		this.actionValue45 = actionValue45;
	}

	private String actionText45 = null;
	public String getActionText45(){
		return actionText45;
	}
	public void setActionText45(String actionText45){
		this.actionText45 = actionText45;
	}

}
