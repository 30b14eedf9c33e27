/*
 * Struts form bean carrying an event's details as raw strings between request and action code.
 * Every field starts null and is only stored and returned, with no parsing or validation. Several
 * accessors use different names from their fields, and binding follows the accessor names.
 */
package com.calvodex.supportcenter.activity.form;

import java.util.logging.Logger;

import org.apache.struts.action.ActionForm;

public class EventDefForm extends ActionForm {

	private static Logger logger = Logger.getLogger(EventDefForm.class
			.getName());

	public EventDefForm() {

	}

	/**
	 * Bound as the activityId property through its accessors, not as actId.
	 */
	private String actId = null;

	public void setActivityId(String ActId) {
		this.actId = ActId;
	}

	public String getActivityId() {
		return actId;
	}
	
	private String title = null;

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
	
	/**
	 * Exposed as the moduleInfo property.
	 */
	private String module = null;

	public void setModuleInfo(String module) {
		this.module = module;
	}

	public String getModuleInfo() {
		return module;
	}
	
	private String description = null;

	public void setDescription(String descr) {
		this.description = descr;
	}

	public String getDescription() {
		return description;
	}
	
	/**
	 * Kept as the submitted string under the startTimeMillisecond property; nothing here converts
	 * it to a number.
	 */
	private String startTime = null;

	public void setStartTimeMillisecond(String sTime) {
		this.startTime = sTime;
	}

	public String getStartTimeMillisecond() {
		return startTime;
	}
	
	
	/**
	 * Likewise kept as a string, under the dueTimeMillisecond property.
	 */
	private String dueTime = null;

	public void setDueTimeMillisecond(String dTime) {
		this.dueTime = dTime;
	}

	public String getDueTimeMillisecond() {
		return dueTime;
	}
	
	/**
	 * Stored as given; whatever value marks an all-day event is read by the caller, not here.
	 */
	private String allDayEvent = null;

	public void setAllDayEvent(String allday) {
		this.allDayEvent = allday;
	}

	public String getAllDayEvent() {
		return allDayEvent;
	}
	
	/**
	 * Exposed as recPattern, and the range below as recRange; both are opaque strings here.
	 */
	private String patternInfo = null;

	public void setRecPattern(String pattern) {
		this.patternInfo = pattern;
	}

	public String getRecPattern() {
		return patternInfo;
	}
	
	private String rangeInfo = null;

	public void setRecRange(String range) {
		this.rangeInfo = range;
	}

	public String getRecRange() {
		return rangeInfo;
	}
	
	private String remInfo = null;

	public void setRemInfo(String remInfo) {
		this.remInfo = remInfo;
	}

	public String getRemInfo() {
		return remInfo;
	}
	
	/**
	 * Stored separately from add; nothing in this class relates the two.
	 */
	private String update = null;

	public void setUpdate(String Update) {
		this.update = Update;
	}

	public String getUpdate() {
		return update;
	}
	
	private String add = null;

	public void setAdd(String Add) {
		this.add = Add;
	}

	public String getAdd() {
		return add;
	}
	
	private String location = null;

	public void setLocation(String Loc) {
		this.location = Loc;
	}

	public String getLocation() {
		return location;
	}
	
	private String privacy = null;

	public void setPrivacy(String priv) {
		this.privacy = priv;
	}

	public String getPrivacy() {
		return privacy;
	}
	
	
	/**
	 * All invitees share one string, whose format is not parsed here.
	 */
	private String inviteesId = null;


	public void setInviteesId(String inviteesId) {
		this.inviteesId = inviteesId;
	}

	public String getInviteesId() {
		return inviteesId;
	}
	
	private String notifyAll = null;


	public void setNotifyAll(String notifyAll) {
		this.notifyAll = notifyAll;
	}

	public String getNotifyAll() {
		return notifyAll;
	}
	
	private String notifyMe = null;


	public void setNotifyMe(String notifyMe) {
		this.notifyMe = notifyMe;
	}

	public String getNotifyMe() {
		return notifyMe;
	}
	
	
}
