/*
 * Carries a queue definition page's values on top of the fields inherited from SetUpCommonForm.
 * Its own fields hold technician selections as string arrays, notification flags with their target
 * technicians, an escalation delay split into days, hours and minutes, and group mail settings.
 * The accessors store and return values as given, without copying arrays or parsing numbers.
 * setFormValuesNull extends the inherited reset: it runs the parent's version first, then nulls
 * this class's technician, notification and escalation fields.
 */
package com.adventnet.servicedesk.setup.form;

/**
 * Describes the fields used in Queue Definition Setup Page
 * 
 */

public class QueueDefForm extends SetUpCommonForm {

    /**
     * These fields have package access, so code in the same package can read or write them
     * directly without the accessors.
     */
    String[] technicianList;

    String[] queueTechnicians;

    String notifyReqAdd;

    String notifyAddReqToTechID;

    String notifyUnpickedReq;

    String notifyUnpickedReqToTechID;

    /**
     * Keeps the caller's array reference, so later changes to that array show through
     * getTechnicianList.
     */
    public void setTechnicianList(String[] technicianList) {
        this.technicianList = technicianList;
    }

    public String[] getTechnicianList() {
        return technicianList;
    }

    public void setQueueTechnicians(String[] queueTechnicians) {
        this.queueTechnicians = queueTechnicians;
    }

    public String[] getQueueTechnicians() {
        return queueTechnicians;
    }

    public void setNotifyReqAdd(String notifyReqAdd) {
        this.notifyReqAdd = notifyReqAdd;
    }

    public String getNotifyReqAdd() {
        return notifyReqAdd;
    }

    public void setNotifyAddReqToTechID(String notifyAddReqToTechID) {
        this.notifyAddReqToTechID = notifyAddReqToTechID;
    }

    public String getNotifyAddReqToTechID() {
        return notifyAddReqToTechID;
    }

    public void setNotifyUnpickedReq(String notifyUnpickedReq) {
        this.notifyUnpickedReq = notifyUnpickedReq;
    }

    public String getNotifyUnpickedReq() {
        return notifyUnpickedReq;
    }

    public void setNotifyUnpickedReqToTechID(String notifyUnpickedReqToTechID) {
        this.notifyUnpickedReqToTechID = notifyUnpickedReqToTechID;
    }

    public String getNotifyUnpickedReqToTechID() {
        return notifyUnpickedReqToTechID;
    }
    /**
     * Starts as "0" on a new form, but setFormValuesNull sets it to null, so after a reset callers
     * see null rather than "0".
     */
    String escalateAfterDays = "0";

    /**
     * Hours and minutes start as null; the three parts stay separate strings that nothing here
     * combines or range-checks, e.g. 0 days and 25 hours are stored as given.
     */
    String escalateAfterHours;

    String escalateAfterMinutes;

    String notifyUnpickedReqTechList;

    String notifyAddReqTechList;

    public void setEscalateAfterDays(String escalateAfterDays) {
        this.escalateAfterDays = escalateAfterDays;
    }

    public String getEscalateAfterDays() {
        return escalateAfterDays;
    }

    public void setEscalateAfterHours(String escalateAfterHours) {
        this.escalateAfterHours = escalateAfterHours;
    }

    public String getEscalateAfterHours() {
        return escalateAfterHours;
    }

    public void setEscalateAfterMinutes(String escalateAfterMinutes) {
        this.escalateAfterMinutes = escalateAfterMinutes;
    }

    public String getEscalateAfterMinutes() {
        return escalateAfterMinutes;
    }

    public void setNotifyUnpickedReqTechList(String notifyUnpickedReqTechList) {
        this.notifyUnpickedReqTechList = notifyUnpickedReqTechList;
    }

    public String getNotifyUnpickedReqTechList() {
        return notifyUnpickedReqTechList;
    }

    public void setNotifyAddReqTechList(String notifyAddReqTechList) {
        this.notifyAddReqTechList = notifyAddReqTechList;
    }

    public String getNotifyAddReqTechList() {
        return notifyAddReqTechList;
    }

    @Override
    public void setFormValuesNull() {
        // The parent reset runs first so the inherited fields are cleared too; without this call
        // they would keep their old values.
        super.setFormValuesNull();
        technicianList = null;
        queueTechnicians = null;
        notifyReqAdd = null;
        notifyAddReqToTechID = null;
        notifyUnpickedReq = null;
        notifyUnpickedReqToTechID = null;

        escalateAfterDays = null;
        escalateAfterMinutes = null;
        escalateAfterHours = null;
        notifyAddReqTechList = null;
        notifyUnpickedReqTechList = null;

    }
    
    /**
     * This field and the two group fields after it are not assigned in setFormValuesNull, so they
     * keep their values across that reset.
     */
    String groupIncomingMailId;

    public void setGroupIncomingMailId(String groupIncomingMailId) {
        this.groupIncomingMailId = groupIncomingMailId;
    }

    public String getGroupIncomingMailId() {
        return groupIncomingMailId;
    }

    String groupSenderName;

    public void setGroupSenderName(String groupSenderName) {
        this.groupSenderName = groupSenderName;
    }

    public String getGroupSenderName() {
        return groupSenderName;
    }

    String groupReplyAddress;

    public void setGroupReplyAddress(String groupReplyAddress) {
        this.groupReplyAddress = groupReplyAddress;
    }

    public String getGroupReplyAddress() {
        return groupReplyAddress;
    }
    
}
