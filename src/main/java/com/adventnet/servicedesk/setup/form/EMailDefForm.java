/*
 * Holds an email server settings form as plain strings, so Struts can fill it from request
 * parameters through the setters and a page or action can read it back through the getters. The
 * fields cover an incoming server (host, port, login, fetch interval, retention, TLS) and an
 * outgoing server (host, alternate host, port, sender, authentication, SMTP login, TLS). They also
 * cover auto-reply and mail-fetching schedules and a charset. No method validates, trims or parses
 * a value; a setter only stores it, and many setters first write a FINEST log record.
 */
package com.adventnet.servicedesk.setup.form;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.struts.action.ActionForm;

public class EMailDefForm extends ActionForm {

    /**
     * Shared by every instance; the setters below log through it at FINEST, so their records
     * appear only when that level is enabled for this logger name.
     */
    private static Logger logger = Logger.getLogger(EMailDefForm.class.getName());

    /**
     * Both server IDs start as null, so on a new form their getters return null until a setter
     * runs.
     */
    private String incomingServerID = null;

    private String outgoingServerID = null;

    private String incomingHost = null;

    /**
     * Kept as text like every other field; a caller that needs a number must parse it, and an
     * empty or non-numeric submission is stored exactly as given.
     */
    private String incomingPort = "110"; //Default value is 110

    private String userName = null;

    private String userPwd = null;

    private String toEmail = null;

    /**
     * Holds "1" only until setFetchInterval is called; a submitted empty string replaces it and
     * the default is not restored.
     */
    private String fetchInterval = "1"; //Default value is set to 1

    private String retainMailOnServer = null;

    private String incomingEmailType =  null;

    private String addEmailSetting = null;

    private String editEmailSetting = null;

    private String mailConfig = null;

    /**
     * Outgoing counterpart of incomingPort, also held as text, with its own default that
     * setOutgoingPort overwrites.
     */
    private String outgoingPort = "25";

    private String outgoingEmailType = null;

    private String outgoingHost = null;

    private String senderName = null;

    private String fromEmail = null;

    private String altOutgoingHost = null;

    private String requireAuthentication = null;

    private String isSameLogin = null;

    private String smtpUserName = null;

    private String smtpPassword = null;

    private String tlsenable = null;

    private String outgoingTlsEnable = null;

    private String sendAsTech = null;
    
    /**
     * This field and the five after it have no initializer, so they start as null; their accessors
     * store and return the value without logging.
     */
    private String autoReplyFrequency;
    
    private String autoReplyInterval;
    
    private String autoReplyEnable;
    
    private String mailFetchingFrequency;
    
    private String mailFetchingInterval;
    
    private String mailFetchingEnable;
    
    /**
     * Also starts as null; setCharSet neither logs nor checks the name, so whatever was submitted
     * is what getCharSet returns.
     */
    private String charSet;
    
    
    
    public String getCharSet() {
        return charSet;
    }

    public void setCharSet(String charSet) {
        this.charSet = charSet;
    }

    /**
     * @return the autoReplyFrequency
     */
    public String getAutoReplyFrequency() {
        return autoReplyFrequency;
    }

    /**
     * @param autoReplyFrequency the autoReplyFrequency to set
     */
    public void setAutoReplyFrequency(String autoReplyFrequency) {
        this.autoReplyFrequency = autoReplyFrequency;
    }

    /**
     * @return the autoReplyInterval
     */
    public String getAutoReplyInterval() {
        return autoReplyInterval;
    }

    /**
     * @param autoReplyInterval the autoReplyInterval to set
     */
    public void setAutoReplyInterval(String autoReplyInterval) {
        this.autoReplyInterval = autoReplyInterval;
    }

    /**
     * @return the autoReplyEnable
     */
    public String getAutoReplyEnable() {
        return autoReplyEnable;
    }

    /**
     * @param autoReplyEnable the autoReplyEnable to set
     */
    public void setAutoReplyEnable(String autoReplyEnable) {
        this.autoReplyEnable = autoReplyEnable;
    }

    /**
     * @return the mailFetchingFrequency
     */
    public String getMailFetchingFrequency() {
        return mailFetchingFrequency;
    }

    /**
     * @param mailFetchingFrequency the mailFetchingFrequency to set
     */
    public void setMailFetchingFrequency(String mailFetchingFrequency) {
        this.mailFetchingFrequency = mailFetchingFrequency;
    }

    /**
     * @return the mailFetchingInterval
     */
    public String getMailFetchingInterval() {
        return mailFetchingInterval;
    }

    /**
     * @param mailFetchingInterval the mailFetchingInterval to set
     */
    public void setMailFetchingInterval(String mailFetchingInterval) {
        this.mailFetchingInterval = mailFetchingInterval;
    }

    /**
     * @return the mailFetchingEnable
     */
    public String getMailFetchingEnable() {
        return mailFetchingEnable;
    }

    /**
     * @param mailFetchingEnable the mailFetchingEnable to set
     */
    public void setMailFetchingEnable(String mailFetchingEnable) {
        this.mailFetchingEnable = mailFetchingEnable;
    }


    
    public void setIncomingServerID(String incomingServerID)
    {
        // The {0} placeholder is filled from the third argument when the record is formatted, e.g.
        // a value of 7 is written as "setting incomingServerID...7"; the same pattern repeats in
        // the setters below.
        logger.log(Level.FINEST,"setting incomingServerID...{0}",incomingServerID);
        this.incomingServerID = incomingServerID;
    }

    public String getIncomingServerID(){
        return incomingServerID;
    }

    public void setOutgoingServerID(String outgoingServerID)
    {
        logger.log(Level.FINEST,"setting outgoingServerID...{0}",outgoingServerID);
        this.outgoingServerID = outgoingServerID;
    }

    public String getOutgoingServerID(){
        return outgoingServerID;
    }

    public void setIncomingHost(String incomingHost)
    {
        logger.log(Level.FINEST,"setting incomingHost...{0}",incomingHost);
        this.incomingHost = incomingHost;
    }

    public String getIncomingHost(){
        return incomingHost;
    }

    public void setOutgoingHost(String outgoingHost)
    {
        logger.log(Level.FINEST,"setting outgoingHost...{0}",outgoingHost);
        this.outgoingHost = outgoingHost;
    }

    public String getOutgoingHost(){
        return outgoingHost;
    }

    public void setUserName(String userName)
    {
        logger.log(Level.FINEST,"setting userName...{0}",userName);
        this.userName = userName;
    }

    public String getUserName(){
        return userName;
    }

    public void setSenderName(String senderName)
    {
        logger.log(Level.FINEST,"setting senderName...{0}",senderName);
        this.senderName = senderName;
    }

    public String getSenderName(){
        return senderName;
    }

    public void setUserPwd(String userPwd)
    {
        // Unlike the other logging setters, this message passes no parameter, so the submitted
        // password is not written into the record.
        logger.log(Level.FINEST,"setting userPwd...");
        this.userPwd = userPwd;
    }

    public String getUserPwd(){
        return userPwd;
    }

    public void setFromEmail(String fromEmail)
    {
        logger.log(Level.FINEST,"setting fromEmail...{0}",fromEmail);
        this.fromEmail = fromEmail;
    }

    public String getFromEmail(){
        return fromEmail;
    }

    public void setToEmail(String toEmail)
    {
        logger.log(Level.FINEST,"setting toEmail...{0}",toEmail);
        this.toEmail = toEmail;
    }

    public String getToEmail(){
        return toEmail;
    }

    public void setFetchInterval(String fetchInterval)
    {
        logger.log(Level.FINEST,"setting fetchInterval...{0}",fetchInterval);
        this.fetchInterval = fetchInterval;
    }

    public String getFetchInterval(){
        return fetchInterval;
    }

    public void setRetainMailOnServer(String retainMailOnServer)
    {
        logger.log(Level.FINEST,"setting retainMailOnServer...{0}",retainMailOnServer);
        this.retainMailOnServer = retainMailOnServer;
    }

    public String getRetainMailOnServer(){
        return retainMailOnServer;
    }

    public void setIncomingEmailType(String incomingEmailType)
    {
        logger.log(Level.FINEST,"setting incomingEmailType...{0}",incomingEmailType);
        this.incomingEmailType = incomingEmailType;
    }

    public String getIncomingEmailType(){
        return incomingEmailType;
    }

    public void setIncomingPort(String incomingPort)
    {
        logger.log(Level.FINEST,"setting incomingPort...{0}",incomingPort);
        this.incomingPort = incomingPort;
    }

    public String getIncomingPort(){
        return incomingPort;
    }

    public void setOutgoingPort(String outgoingPort)
    {
        logger.log(Level.FINEST,"setting outgoingPort...{0}",outgoingPort);
        this.outgoingPort = outgoingPort;
    }

    public String getOutgoingPort(){
        return outgoingPort;
    }

    public void setOutgoingEmailType(String outgoingEmailType)
    {
        logger.log(Level.FINEST,"setting outgoingEmailType...{0}",outgoingEmailType);
        this.outgoingEmailType = outgoingEmailType;
    }

    public String getOutgoingEmailType(){
        return outgoingEmailType;
    }

    public void setAltOutgoingHost(String altOutgoingHost)
    {
        // Stored separately from outgoingHost; nothing in this form falls back from one host to
        // the other.
        logger.log(Level.FINEST,"setting altOutgoingHost...{0}",altOutgoingHost);
        this.altOutgoingHost = altOutgoingHost;
    }

    public String getAltOutgoingHost(){
        return altOutgoingHost;
    }

    public void setAddEmailSetting(String addEmailSetting)
    {
        logger.log(Level.FINEST,"setting addEmailSetting...{0}",addEmailSetting);
        this.addEmailSetting = addEmailSetting;
    }

    public String getAddEmailSetting(){
        return addEmailSetting;
    }

    public void setEditEmailSetting(String editEmailSetting)
    {
        logger.log(Level.FINEST,"setting editEmailSetting...{0}",editEmailSetting);
        this.editEmailSetting = editEmailSetting;
    }

    public String getEditEmailSetting(){
        return editEmailSetting;
    }

    public void setMailConfig(String mailConfig)
    {
        logger.log(Level.FINEST,"setting mailConfig...{0}",mailConfig);
        this.mailConfig = mailConfig;
    }

    public String getMailConfig(){
        return mailConfig;
    }

    public void setRequireAuthentication(String requireAuthentication)
    {
        logger.log(Level.FINEST,"setting requireAuthentication...{0}",requireAuthentication);
        this.requireAuthentication = requireAuthentication;
    }

    public String getRequireAuthentication(){
        return requireAuthentication;
    }

    public void setIsSameLogin(String isSameLogin)
    {
        logger.log(Level.FINEST,"setting isSameLogin...{0}",isSameLogin);
        this.isSameLogin = isSameLogin;
    }

    public String getIsSameLogin(){
        return isSameLogin;
    }

    public void setSmtpUserName(String smtpUserName)
    {
        // The message says "SMTP userName" while the property is smtpUserName, so a log search for
        // the property name will not match these records.
        logger.log(Level.FINEST,"setting SMTP userName...{0}",smtpUserName);
        this.smtpUserName = smtpUserName;
    }

    public String getSmtpUserName(){
        return smtpUserName;
    }

    public void setSmtpPassword(String smtpPassword)
    {
        // There is no log call here, so this value never reaches the logger; it is stored exactly
        // as passed, null included.
        this.smtpPassword = smtpPassword;
    }

    public String getSmtpPassword(){
        return smtpPassword;
    }
    /**
     * Struts matches a request parameter to a setter by bean property name, and this setter's
     * property is "tlsenable" with a lowercase e, so a field named tlsEnable would not reach it.
     */
    public void setTlsenable(String tlsenable){
        this.tlsenable=tlsenable;
    }

    /**
     * @param sendAsTech the sendAsTech to set
     */
    public void setSendAsTech(String sendAsTech) {
        this.sendAsTech = sendAsTech;
    }

    /**
     * @return the sendAsTech
     */
    public String getSendAsTech() {
        return sendAsTech;
    }

    /**
     * @return the isSetPriority
     */
    public String getEmailPriority() {
        // The bean property here is emailPriority, named after these accessors and not after the
        // field, so a request parameter called emailPriority is what fills isSetPriority.
        return isSetPriority;
    }

    /**
     * @param isSetPriority the isSetPriority to set
     */
    public void setEmailPriority(String isSetPriority) {
        this.isSetPriority = isSetPriority;
    }

    
    public String getTlsenable(){
        return tlsenable;
    }
    /**
     * Property outgoingTlsEnable is stored independently of tlsenable; neither TLS setter reads or
     * changes the other flag.
     */
    public void  setOutgoingTlsEnable(String outgoingTlsEnable){
        this.outgoingTlsEnable=outgoingTlsEnable;
    }
    public String getOutgoingTlsEnable(){
        return outgoingTlsEnable;
    }
    /**
     * Declared after the methods, yet Java runs field initializers during construction, so
     * getEmailPriority already returns "false" on a new form.
     */
    private String isSetPriority = "false";
}
