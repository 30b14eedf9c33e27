package com.adventnet.servicedesk.telephony.form;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.struts.action.ActionForm;

/**
 * This class represents the form class(extends actionForm) of Telephony
 * integration with Service Desk
 *
 */
public class TelephonyDefForm extends ActionForm{
	
	/**
	 * FINEST messages use a {0} parameter, so the text is only formatted when that level is
	 * enabled.
	 */
	private static Logger logger = Logger.getLogger(TelephonyDefForm.class.getName());
	private String telephonyServiceID = null;
	private String telephonyHost = null;
	/**
	 * Defaults to "5038", the same port the Asterisk classes use when the stored service row has
	 * no PORT. It is the only field that is not null before its setter runs.
	 */
	private String telephonyPort = "5038";
	private String userName = null;
	private String userPwd = null;
	private String telephonyType = null;
	private String addTelephonySetting = null;
	private String editTelephonySetting = null;
	
	/**
	 * Like the other fields, this is a plain String holding whatever the request supplied. Nothing
	 * here checks or converts it.
	 */
	private String registerAsterisk=null;
	private String jtapiLink=null;
	
	private String serviceName = null;

	/**
	 * This method is used to set the TelephonyServiceID property of the TelephonyDefForm
	 * @param telephonyServiceID
	 */
	public void setTelephonyServiceID(String telephonyServiceID){
		logger.log(Level.FINEST,"setting telephonyServerID...{0}", telephonyServiceID);
		this.telephonyServiceID = telephonyServiceID;
	}

	/**
	 * This method is used to get the TelephonyServiceID property of the TelephonyDefForm
	 * @return String
	 */
	public String getTelephonyServiceID(){
		return telephonyServiceID;
	}
	
	/**
	 * This method is used to set the TelephonyHost property of the TelephonyDefForm
	 * @param telephonyHost
	 */
	public void setTelephonyHost(String telephonyHost){
		logger.log(Level.FINEST,"setting telephonyHost...{0}", telephonyHost);
		this.telephonyHost = telephonyHost;
	}
	
	/**
	 * This method is used to get the TelephonyHost property of the TelephonyDefForm
	 * @return String
	 */
	public String getTelephonyHost(){
		return telephonyHost;
	}
	
	/**
	 * This method is used to set the UserName property of the TelephonyDefForm
	 * @param userName
	 */

	public void setUserName(String userName){
		logger.log(Level.FINEST,"setting userName...{0}", userName);
		this.userName = userName;
	
	}
	
	/**
	 * This method is used to get the userName property of the TelephonyDefForm
	 * @return String
	 */
	public String getUserName(){
		return userName;
	}

	/**
	 * This method is used to set the UserPwd property of the TelephonyDefForm
	 * @param userPwd
	 */
	public void setUserPwd(String userPwd){
		// Unlike the other setters, this one never passes the password value to the logger.
		logger.log(Level.FINEST,"setting userPwd...");
		this.userPwd = userPwd;
	}
	
	/**
	 * This method is used to get the UserPwd property of the TelephonyDefForm
	 * @return String
	 */
	public String getUserPwd(){
		return userPwd;
	}

	/**
	 * This method is used to set the TelephonyType property of the TelephonyDefForm
	 * @param telephonyType
	 */
	public void setTelephonyType(String telephonyType){
		logger.log(Level.FINEST,"setting telephonyType...{0}", telephonyType);
		this.telephonyType = telephonyType;
	}
	
	/**
	 * This method is used to get the TelephonyType property of the TelephonyDefForm
	 * @return String
	 */
	public String getTelephonyType(){
		return telephonyType;
	}

	/**
	 * This method is used to set the TelephonyPort property of the TelephonyDefForm
	 * @param telephonyPort
	 */
	public void setTelephonyPort(String telephonyPort){
		logger.log(Level.FINEST,"setting telephonyPort...{0}", telephonyPort);
		this.telephonyPort = telephonyPort;
	}
	
	/**
	 * This method is used to get the TelephonyPort property of the TelephonyDefForm
	 * @return String
	 */
	public String getTelephonyPort(){
		return telephonyPort;
	}

	/**
	 * This method is used to set the AddTelephonySetting property of the TelephonyDefForm
	 * @param addTelephonySetting
	 */
	public void setAddTelephonySetting(String addTelephonySetting){
		logger.log(Level.FINEST,"setting addEmailSetting...{0}", addTelephonySetting);
		this.addTelephonySetting = addTelephonySetting;
	
	}
	
	/**
	 * This method is used to get the addTelephonySetting property of the TelephonyDefForm
	 * @return String
	 */
	public String getAddTelephonySetting(){
		return addTelephonySetting;
	}
	
	
	/**
	 * This method is used to set the EditTelephonySetting property of the TelephonyDefForm
	 * @param editTelephonySetting
	 */
	public void setEditTelephonySetting(String editTelephonySetting){
		logger.log(Level.FINEST,"setting editEmailSetting...{0}", editTelephonySetting);
		this.editTelephonySetting = editTelephonySetting;
	
	}
	
	/**
	 * This method is used to get the editTelephonySetting property of the TelephonyDefForm
	 * @return String
	 */
	public String getEditTelephonySetting(){
		return editTelephonySetting;
	}
	
	
	/**
	 * This method is used to set the RegisterAsterisk property of the TelephonyDefForm
	 * @param registerAsterisk
	 */
	public void setRegisterAsterisk(String registerAsterisk){
		logger.log(Level.FINEST,"setting registerAsterisk...{0}", registerAsterisk);
		this.registerAsterisk = registerAsterisk;
	
	}
	
	/**
	 * This method is used to get the registerAsterisk property of the TelephonyDefForm
	 * @return String
	 */
	public String getRegisterAsterisk(){
		return registerAsterisk;
	}
	
	/**
	 * Struts fills this form through JavaBean setters. Renaming a setX/getX pair changes the
	 * request parameter name it binds to.
	 */
	public void setJtapiLink(String jtapiLink){
		logger.log(Level.FINEST,"setting jtapiLink...{0}", jtapiLink);
		this.jtapiLink = jtapiLink;
	
	}
	
	public String getJtapiLink(){
		return jtapiLink;
	}
	
	/**
	 * This getter and setter pair binds the serviceName request parameter.
	 */
	public void setServiceName(String serviceName){
		logger.log(Level.FINEST,"setting serviceName...{0}", serviceName);
		this.serviceName = serviceName;
	}
	
	public String getServiceName(){
		return serviceName;
	}

}
