/*
 * Carries a settings page's values as String properties, most of them named for email, SMS,
 * auto-CC and notification choices, recipient lists, a sender name, a reply address and a default
 * module. Struts fills the bean through the public setters by matching request parameter names to
 * JavaBean property names, and the action and page read the same values through the getters.
 * Nothing here converts, validates or resets a value. Each field is null until its parameter is
 * populated and then keeps the submitted text.
 */
package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/**
 * Form bean of DefaultConfigAction.
 */
public class DefaultConfigForm extends ActionForm {

    /**
     * The account-manager pair here and the primary-contact pair further down are four independent
     * properties. Setting one never changes another, so any relation between the thread and update
     * choices is not enforced in this bean.
     */
    private String accountManagerEmailReqOnThread = null;
    private String accountManagerEmailReqOnUpdate = null;
    private String acknowledgeUserSolution = null;
    /**
     * autoCC and the five autoCC* fields after it are separate properties with no link between
     * them. An event-specific value can be set while autoCC is null, and this bean accepts that as
     * is.
     */
    private String autoCC = null;
    private String autoCCClosed = null;
    private String autoCCContactReply = null;
    private String autoCCCreation = null;
    private String autoCCSupportrepReply = null;
    private String autoCCUpdated = null;
    /**
     * Stored as free text; this bean does not check it against any list of modules.
     */
    private String defModule = null;
    private String delGroupNotification = null;
    private String emailOnThread = null;
    private String emailReqOnLoginInfo = null;
    private String emailReqOnThread = null;
    private String emailReqOnUpdate = null;
    private String emailSystemError = null;
    private String emailTechNewReg = null;
    private String emailTechNewReplyInOffline = null;
    private String emailTechNewReq = null;
    private String emailTechOnQAdd = null;
    private String emailTechOnThread = null;
    private String emailTechOnUnpickedQReq = null;
    private String emailTechSurveyRes = null;
    private String emailToEventCreator = null;
    private String emailToEventParticipants = null;
    /**
     * Each list-style field (errorNotifyList, notifyList, notifyListNewReg, notifyListSurveyRes)
     * is a single string that is never split here. "a,b" is held as one value, and the separator
     * rule belongs to the code that reads it.
     */
    private String errorNotifyList = null;
    private String notifRequestMoved = null;
    private String notifRequestOnAssign = null;
    private String notifRequestOnHold = null;
    private String notifRequestResolved = null;
    private String notifyAddUpdateSolution = null;
    /**
     * notifyAddUpdateSolution, its USERS variant and its UserDisplay variant are three unrelated
     * fields as far as this bean goes. Changing one leaves the other two as they were, so whatever
     * keeps them consistent has to update all three.
     */
    private String notifyAddUpdateSolutionUSERS = null;
    private String notifyAddUpdateSolutionUserDisplay = null;
    private String notifyList = null;
    private String notifyListNewReg = null;
    private String notifyListSurveyRes = null;
    private String notifyNewApprovedSolution = null;
    private String notifyNewReplyOffLine = null;
    private String primaryContactEmailReqOnThread = null;
    private String primaryContactEmailReqOnUpdate = null;
    /**
     * The numbered property fields are plain text holders like the rest; this bean attaches no
     * meaning to them beyond their names.
     */
    private String property15 = null;
    private String property16 = null;
    private String property19 = null;
    private String property20 = null;
    private String property23 = null;
    private String property24 = null;
    private String property25 = null;
    private String property26 = null;
    private String reOpenReq = null;
    /**
     * Kept as entered; no address syntax check is done before it is stored.
     */
    private String replyAddr = null;
    /**
     * selected, selectedError, selectedSR, selectedSR1 and selectedSR2 are five distinct
     * properties. Each is typed String rather than String[], so each holds a single value.
     */
    private String selected = null;
    private String selectedError = null;
    private String selectedSR = null;
    private String selectedSR1 = null;
    private String selectedSR2 = null;
    private String senderName = null;
    private String smsTechNewReq = null;
    private String taskAssign = null;

    public String getAccountManagerEmailReqOnThread() {
        return accountManagerEmailReqOnThread;
    }

    public void setAccountManagerEmailReqOnThread(String accountManagerEmailReqOnThread) {
        this.accountManagerEmailReqOnThread = accountManagerEmailReqOnThread;
    }

    public String getAccountManagerEmailReqOnUpdate() {
        return accountManagerEmailReqOnUpdate;
    }

    public void setAccountManagerEmailReqOnUpdate(String accountManagerEmailReqOnUpdate) {
        this.accountManagerEmailReqOnUpdate = accountManagerEmailReqOnUpdate;
    }

    public String getAcknowledgeUserSolution() {
        return acknowledgeUserSolution;
    }

    public void setAcknowledgeUserSolution(String acknowledgeUserSolution) {
        this.acknowledgeUserSolution = acknowledgeUserSolution;
    }

    public String getAutoCC() {
        return autoCC;
    }

    public void setAutoCC(String autoCC) {
        this.autoCC = autoCC;
    }

    public String getAutoCCClosed() {
        return autoCCClosed;
    }

    public void setAutoCCClosed(String autoCCClosed) {
        this.autoCCClosed = autoCCClosed;
    }

    public String getAutoCCContactReply() {
        return autoCCContactReply;
    }

    public void setAutoCCContactReply(String autoCCContactReply) {
        this.autoCCContactReply = autoCCContactReply;
    }

    public String getAutoCCCreation() {
        return autoCCCreation;
    }

    public void setAutoCCCreation(String autoCCCreation) {
        this.autoCCCreation = autoCCCreation;
    }

    public String getAutoCCSupportrepReply() {
        return autoCCSupportrepReply;
    }

    public void setAutoCCSupportrepReply(String autoCCSupportrepReply) {
        this.autoCCSupportrepReply = autoCCSupportrepReply;
    }

    public String getAutoCCUpdated() {
        return autoCCUpdated;
    }

    public void setAutoCCUpdated(String autoCCUpdated) {
        this.autoCCUpdated = autoCCUpdated;
    }

    public String getDefModule() {
        return defModule;
    }

    public void setDefModule(String defModule) {
        this.defModule = defModule;
    }

    public String getDelGroupNotification() {
        return delGroupNotification;
    }

    public void setDelGroupNotification(String delGroupNotification) {
        this.delGroupNotification = delGroupNotification;
    }

    public String getEmailOnThread() {
        return emailOnThread;
    }

    public void setEmailOnThread(String emailOnThread) {
        this.emailOnThread = emailOnThread;
    }

    public String getEmailReqOnLoginInfo() {
        return emailReqOnLoginInfo;
    }

    public void setEmailReqOnLoginInfo(String emailReqOnLoginInfo) {
        this.emailReqOnLoginInfo = emailReqOnLoginInfo;
    }

    public String getEmailReqOnThread() {
        return emailReqOnThread;
    }

    public void setEmailReqOnThread(String emailReqOnThread) {
        this.emailReqOnThread = emailReqOnThread;
    }

    public String getEmailReqOnUpdate() {
        return emailReqOnUpdate;
    }

    public void setEmailReqOnUpdate(String emailReqOnUpdate) {
        this.emailReqOnUpdate = emailReqOnUpdate;
    }

    public String getEmailSystemError() {
        return emailSystemError;
    }

    public void setEmailSystemError(String emailSystemError) {
        this.emailSystemError = emailSystemError;
    }

    public String getEmailTechNewReg() {
        return emailTechNewReg;
    }

    public void setEmailTechNewReg(String emailTechNewReg) {
        this.emailTechNewReg = emailTechNewReg;
    }

    public String getEmailTechNewReplyInOffline() {
        return emailTechNewReplyInOffline;
    }

    public void setEmailTechNewReplyInOffline(String emailTechNewReplyInOffline) {
        this.emailTechNewReplyInOffline = emailTechNewReplyInOffline;
    }

    public String getEmailTechNewReq() {
        return emailTechNewReq;
    }

    public void setEmailTechNewReq(String emailTechNewReq) {
        this.emailTechNewReq = emailTechNewReq;
    }

    public String getEmailTechOnQAdd() {
        return emailTechOnQAdd;
    }

    public void setEmailTechOnQAdd(String emailTechOnQAdd) {
        this.emailTechOnQAdd = emailTechOnQAdd;
    }

    public String getEmailTechOnThread() {
        return emailTechOnThread;
    }

    public void setEmailTechOnThread(String emailTechOnThread) {
        this.emailTechOnThread = emailTechOnThread;
    }

    public String getEmailTechOnUnpickedQReq() {
        return emailTechOnUnpickedQReq;
    }

    public void setEmailTechOnUnpickedQReq(String emailTechOnUnpickedQReq) {
        this.emailTechOnUnpickedQReq = emailTechOnUnpickedQReq;
    }

    public String getEmailTechSurveyRes() {
        return emailTechSurveyRes;
    }

    public void setEmailTechSurveyRes(String emailTechSurveyRes) {
        this.emailTechSurveyRes = emailTechSurveyRes;
    }

    public String getEmailToEventCreator() {
        return emailToEventCreator;
    }

    public void setEmailToEventCreator(String emailToEventCreator) {
        this.emailToEventCreator = emailToEventCreator;
    }

    public String getEmailToEventParticipants() {
        return emailToEventParticipants;
    }

    public void setEmailToEventParticipants(String emailToEventParticipants) {
        this.emailToEventParticipants = emailToEventParticipants;
    }

    public String getErrorNotifyList() {
        return errorNotifyList;
    }

    public void setErrorNotifyList(String errorNotifyList) {
        this.errorNotifyList = errorNotifyList;
    }

    public String getNotifRequestMoved() {
        return notifRequestMoved;
    }

    public void setNotifRequestMoved(String notifRequestMoved) {
        this.notifRequestMoved = notifRequestMoved;
    }

    public String getNotifRequestOnAssign() {
        return notifRequestOnAssign;
    }

    public void setNotifRequestOnAssign(String notifRequestOnAssign) {
        this.notifRequestOnAssign = notifRequestOnAssign;
    }

    public String getNotifRequestOnHold() {
        return notifRequestOnHold;
    }

    public void setNotifRequestOnHold(String notifRequestOnHold) {
        this.notifRequestOnHold = notifRequestOnHold;
    }

    public String getNotifRequestResolved() {
        return notifRequestResolved;
    }

    public void setNotifRequestResolved(String notifRequestResolved) {
        this.notifRequestResolved = notifRequestResolved;
    }

    public String getNotifyAddUpdateSolution() {
        return notifyAddUpdateSolution;
    }

    public void setNotifyAddUpdateSolution(String notifyAddUpdateSolution) {
        this.notifyAddUpdateSolution = notifyAddUpdateSolution;
    }

    /**
     * The trailing capitals stay in the property name. Lowering only the first letter of
     * NotifyAddUpdateSolutionUSERS gives notifyAddUpdateSolutionUSERS, so the request parameter
     * must carry USERS in upper case to fill this field.
     */
    public String getNotifyAddUpdateSolutionUSERS() {
        return notifyAddUpdateSolutionUSERS;
    }

    public void setNotifyAddUpdateSolutionUSERS(String notifyAddUpdateSolutionUSERS) {
        this.notifyAddUpdateSolutionUSERS = notifyAddUpdateSolutionUSERS;
    }

    public String getNotifyAddUpdateSolutionUserDisplay() {
        return notifyAddUpdateSolutionUserDisplay;
    }

    public void setNotifyAddUpdateSolutionUserDisplay(String notifyAddUpdateSolutionUserDisplay) {
        this.notifyAddUpdateSolutionUserDisplay = notifyAddUpdateSolutionUserDisplay;
    }

    public String getNotifyList() {
        return notifyList;
    }

    public void setNotifyList(String notifyList) {
        this.notifyList = notifyList;
    }

    public String getNotifyListNewReg() {
        return notifyListNewReg;
    }

    public void setNotifyListNewReg(String notifyListNewReg) {
        this.notifyListNewReg = notifyListNewReg;
    }

    public String getNotifyListSurveyRes() {
        return notifyListSurveyRes;
    }

    public void setNotifyListSurveyRes(String notifyListSurveyRes) {
        this.notifyListSurveyRes = notifyListSurveyRes;
    }

    public String getNotifyNewApprovedSolution() {
        return notifyNewApprovedSolution;
    }

    public void setNotifyNewApprovedSolution(String notifyNewApprovedSolution) {
        this.notifyNewApprovedSolution = notifyNewApprovedSolution;
    }

    public String getNotifyNewReplyOffLine() {
        return notifyNewReplyOffLine;
    }

    public void setNotifyNewReplyOffLine(String notifyNewReplyOffLine) {
        this.notifyNewReplyOffLine = notifyNewReplyOffLine;
    }

    public String getPrimaryContactEmailReqOnThread() {
        return primaryContactEmailReqOnThread;
    }

    public void setPrimaryContactEmailReqOnThread(String primaryContactEmailReqOnThread) {
        this.primaryContactEmailReqOnThread = primaryContactEmailReqOnThread;
    }

    public String getPrimaryContactEmailReqOnUpdate() {
        return primaryContactEmailReqOnUpdate;
    }

    public void setPrimaryContactEmailReqOnUpdate(String primaryContactEmailReqOnUpdate) {
        this.primaryContactEmailReqOnUpdate = primaryContactEmailReqOnUpdate;
    }

    /**
     * Binds to the property property15. The bean name and the digit together form the parameter
     * name, so changing the number rebinds the field to a different parameter.
     */
    public String getProperty15() {
        return property15;
    }

    public void setProperty15(String property15) {
        this.property15 = property15;
    }

    public String getProperty16() {
        return property16;
    }

    public void setProperty16(String property16) {
        this.property16 = property16;
    }

    public String getProperty19() {
        return property19;
    }

    public void setProperty19(String property19) {
        this.property19 = property19;
    }

    public String getProperty20() {
        return property20;
    }

    public void setProperty20(String property20) {
        this.property20 = property20;
    }

    public String getProperty23() {
        return property23;
    }

    public void setProperty23(String property23) {
        this.property23 = property23;
    }

    public String getProperty24() {
        return property24;
    }

    public void setProperty24(String property24) {
        this.property24 = property24;
    }

    public String getProperty25() {
        return property25;
    }

    public void setProperty25(String property25) {
        this.property25 = property25;
    }

    public String getProperty26() {
        return property26;
    }

    public void setProperty26(String property26) {
        this.property26 = property26;
    }

    public String getReOpenReq() {
        return reOpenReq;
    }

    public void setReOpenReq(String reOpenReq) {
        this.reOpenReq = reOpenReq;
    }

    public String getReplyAddr() {
        return replyAddr;
    }

    public void setReplyAddr(String replyAddr) {
        this.replyAddr = replyAddr;
    }

    public String getSelected() {
        return selected;
    }

    public void setSelected(String selected) {
        this.selected = selected;
    }

    public String getSelectedError() {
        return selectedError;
    }

    public void setSelectedError(String selectedError) {
        this.selectedError = selectedError;
    }

    /**
     * JavaBean naming keeps a name unchanged only when its first two letters are both capitals.
     * SelectedSR starts with Se, so the property is selectedSR and the parameter must use that
     * spelling.
     */
    public String getSelectedSR() {
        return selectedSR;
    }

    public void setSelectedSR(String selectedSR) {
        this.selectedSR = selectedSR;
    }

    public String getSelectedSR1() {
        return selectedSR1;
    }

    public void setSelectedSR1(String selectedSR1) {
        this.selectedSR1 = selectedSR1;
    }

    public String getSelectedSR2() {
        return selectedSR2;
    }

    public void setSelectedSR2(String selectedSR2) {
        this.selectedSR2 = selectedSR2;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getSmsTechNewReq() {
        return smsTechNewReq;
    }

    /**
     * Stored as text like every other field; this bean does not check the value against any fixed
     * set of choices.
     */
    public void setSmsTechNewReq(String smsTechNewReq) {
        this.smsTechNewReq = smsTechNewReq;
    }

    public String getTaskAssign() {
        return taskAssign;
    }

    /**
     * Last setter in the bean; like the rest, it stores null or any text without checks, so
     * callers must handle both.
     */
    public void setTaskAssign(String taskAssign) {
        this.taskAssign = taskAssign;
    }
}
