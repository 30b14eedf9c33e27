/*
 * Holds the archive schedule settings as plain string Struts form properties: whether the schedule
 * is on, the criteria period, the add button value and a business-unit exclusion with its
 * department id, each stored as submitted.
 */
package com.adventnet.servicedesk.setup.form;

import java.util.logging.Logger;

import org.apache.struts.action.ActionForm;

public class ArchiveForm extends ActionForm {
	private static Logger logger = Logger.getLogger(ArchiveForm.class.getName());
	/**
	 * All start null; the enable flag and the period stay text, with no boolean or number
	 * conversion here.
	 */
	private String enableArchiveSchedule = null;
	private String criteriaPeriod = null;
	private String addArchiveSetting = null;
	private String excludeBU = null;
	private String exDeptID = null;

	public void setEnableArchiveSchedule(String enableArchiveSchedule) {
		this.enableArchiveSchedule = enableArchiveSchedule;
	}

	public String getEnableArchiveSchedule() {
		return enableArchiveSchedule;
	}

	public void setCriteriaPeriod(String criteriaPeriod) {
		this.criteriaPeriod = criteriaPeriod;
	}

	public String getCriteriaPeriod() {
		return criteriaPeriod;
	}

	public void setAddArchiveSetting(String addArchiveSetting) {
		this.addArchiveSetting = addArchiveSetting;
	}

	public String getAddArchiveSetting() {
		return addArchiveSetting;
	}

	public void setExcludeBU(String excludeBU) {
		this.excludeBU =  excludeBU;
	}

	public String getExcludeBU() {
		return excludeBU;
	}

	public void setExDeptID(String exDeptID) {
		this.exDeptID = exDeptID;
	}

	public String getExDeptID() {
		return exDeptID;
	}
}
