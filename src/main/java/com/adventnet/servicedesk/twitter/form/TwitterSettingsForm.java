/*
 * Struts form bean for a Twitter account settings page: a settings id, account user name and
 * password, four OAuth credential strings, proxy settings, and two strings named for add and edit.
 * Struts fills it through the setters from request parameters, and actions read the values back
 * through the getters. Every property is a String, so the port and the enableProxy flag are
 * parsed, if at all, by whoever reads them. Each setter logs before storing, and the class
 * overrides neither validate nor reset, so nothing here checks or clears input.
 */
package com.adventnet.servicedesk.twitter.form;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.struts.action.ActionForm;

public class TwitterSettingsForm extends ActionForm {

    /**
     * One logger for all instances; the setters write to it at FINEST or INFO, so their messages
     * appear only when this logger's level allows them.
     */
    private static Logger logger = Logger.getLogger(TwitterSettingsForm.class.getName());

    private String proxyHost = null;
    /**
     * The port starts as the text "80" while the other fields start null, so getProxyPort returns
     * "80" until a setter supplies another value.
     */
    private String proxyPort = "80";  
    private String proxyUserName = null;
    private String proxyPwd = null;
    /**
     * Kept as raw text and never interpreted here; callers compare against whatever string the
     * request carried.
     */
    private String enableProxy = null;
    
    private String twtSettingsId = null;
    private String userName = null;
    private String userPwd = null;
    private String consumerKey = null;
    private String consumerSecret = null;
    private String accessToken = null;
    private String accessTokenSecret = null;

    /**
     * Both are stored as passed; nothing in this class derives one from the other or requires that
     * only one be set.
     */
    private String addTwitterSetting = null;
    private String editTwitterSetting = null;

    public void setTwtSettingsId(String twtSettingsId){
        
        logger.log(Level.FINEST,"setting twtSettingsId...{0}",twtSettingsId);
        this.twtSettingsId = twtSettingsId;
    }
    public String getTwtSettingsId(){
    
        return twtSettingsId ;
    }
    public void setUserName(String userName){

        logger.log(Level.FINEST,"setting userName...{0}",userName);
        this.userName = userName;
    }
    public String getUserName(){

        return userName;
    }
    public void setUserPwd(String userPwd){
    
        // Only the fixed message is logged, not the password, unlike setUserName above, which logs
        // its argument.
        logger.log(Level.FINEST,"setting userPwd...");
        this.userPwd = userPwd;
    }
    public String getUserPwd(){

        return userPwd;
    }
    public void setConsumerKey(String consumerKey){

        // The four OAuth credential setters log at INFO rather than FINEST, so they show at a
        // commonly enabled level; each logs only a fixed message, never the argument.
        logger.log(Level.INFO,"setting consumerKey...");
        this.consumerKey = consumerKey;
    }
    public String getConsumerKey(){

        return consumerKey;
    }        
    public void setConsumerSecret(String consumerSecret){

        logger.log(Level.INFO,"setting consumerSecret...");
        this.consumerSecret = consumerSecret;
    }
    public String getConsumerSecret(){

        return consumerSecret;
    }
    public void setAccessToken(String accessToken){

        logger.log(Level.INFO,"setting accessToken...");
        this.accessToken = accessToken;
    }
    public String getAccessToken(){

        return accessToken;
    }
    public void setAccessTokenSecret(String accessTokenSecret){

        logger.log(Level.INFO,"setting accessTokenSecret...");
        this.accessTokenSecret = accessTokenSecret;
    }
    public String getAccessTokenSecret(){

        return accessTokenSecret;
    }
    public void setEnableProxy(String enableProxy){

        logger.log(Level.FINEST,"setting proxyHost...{0}",enableProxy);
       this.enableProxy = enableProxy;
    }
    public String getEnableProxy(){
    
        return enableProxy;
    }        
    public void setProxyHost(String proxyHost){
    
        logger.log(Level.FINEST,"setting proxyHost...{0}",proxyHost);
        this.proxyHost = proxyHost;
    }
    public String getProxyHost(){
        
        return proxyHost;
    }        
    public void setProxyPort(String proxyPort){
    
        logger.log(Level.FINEST,"setting proxyPort...{0}",proxyPort);
        this.proxyPort = proxyPort;
    }
    public String getProxyPort(){
        
        return proxyPort;
    }
    public void setProxyUserName(String proxyUserName){

        logger.log(Level.FINEST,"setting proxyuserName...{0}",proxyUserName);
        this.proxyUserName = proxyUserName;
    }
    public String getProxyUserName(){

        return proxyUserName;
    }
    public void setProxyPwd(String proxyPwd){
    
        // Like the other password setter, this logs a fixed message without the value.
        logger.log(Level.FINEST,"setting proxyPwd...");
        this.proxyPwd = proxyPwd;
    }
    public String getProxyPwd(){

        return proxyPwd;
    }             
    public void setAddTwitterSetting(String addTwitterSetting){

        logger.log(Level.FINEST,"setting addTwitterSetting...{0}",addTwitterSetting);
        this.addTwitterSetting  = addTwitterSetting;
    }
    public String getAddTwitterSetting(){

        return addTwitterSetting;
    }
    public void setEditTwitterSetting(String editTwitterSetting){

        logger.log(Level.FINEST,"setting editTwitterSetting...{0}",editTwitterSetting);
        this.editTwitterSetting  = editTwitterSetting;
    }
    public String getEditTwitterSetting(){

        return editTwitterSetting;
    }
}
