/*
 * Struts form bean that carries the Active Directory settings page's values between request and
 * action as plain String properties. Struts sets each field by property name through its setter,
 * and action code reads it back through the getter. No property is converted or checked here, and
 * no method depends on another's state or call order.
 */
package com.calvodex.supportcenter.activedirectory.form;

import org.apache.struts.action.ActionForm;

/**
 * Struts fills these fields from request parameters through the matching setters.
 */
public class ActiveDirectoryForm extends ActionForm
{ 
	 
	 
	 /**
	  * Every field starts as null, and this class overrides neither reset nor validate, so a null
	  * getter result means no value was set.
	  */
	 private String domainName = null;

	 public void setDomainName(String domainNameArg)
	 {
		  this.domainName = domainNameArg;
	 }

	 public String getDomainName()
	 {
		  return domainName;
	 }

	 private String serverName = null;

	 public void setServerName(String serverNameArg)
	 {
		  this.serverName = serverNameArg;
	 }

	 public String getServerName()
	 {
		  return serverName;
	 }

	 private String status = null;

	 public void setStatus(String statusArg)
	 {
		  this.status = statusArg;
	 }

	 public String getStatus()
	 {
		  return status;
	 }

	 /**
	  * save and saveADSync are stored exactly as received, so any test of whether one was
	  * submitted has to be done by the caller.
	  */
	 private String save = null;

	 public void setSave(String saveArg)
	 {
		  this.save = saveArg;
	 }

	 public String getSave()
	 {
		  return save;
	 }



	 private String showStatusDiv = null;

	 public void setShowStatusDiv(String showStatusDivArg)
	 {
		  this.showStatusDiv = showStatusDivArg;
	 }

	 public String getShowStatusDiv()
	 {
		  return showStatusDiv;
	 }

	 private String enableADAuthentication  = null;

	 public void setEnableADAuthentication(String enableADAuthenticationArg)
	 {
		  this.enableADAuthentication = enableADAuthenticationArg;
	 }


	 public String getEnableADAuthentication()
	 {
		  return enableADAuthentication;
	 }
	 
	 /**
	  * Flags and counts such as isADSync and synchronizeInDays are kept as raw strings. Callers
	  * must parse or compare them.
	  */
	 private String isADSync = null;
	 public String getIsADSync() {
			return isADSync;
		}
	 public void setIsADSync(String isADSync) {
			this.isADSync = isADSync;
		}

	 private String synchronizeInDays = null;
	 public String getSynchronizeInDays() {
			return synchronizeInDays;
		}

		public void setSynchronizeInDays(String synchronizeInDays) {
			this.synchronizeInDays = synchronizeInDays;
		}
		
		private String saveADSync = null;
		public String getSaveADSync() {
			return saveADSync;
		}
		public void setSaveADSync(String saveADSync) {
			this.saveADSync = saveADSync;
		}
		
		/**
		 * The password properties are stored and returned unchanged; nothing here trims, encodes
		 * or clears them.
		 */
		private String acctpassword = null;
		public String getAcctpassword() {
			return acctpassword;
		}
		public void setAcctpassword(String acctpassword) {
			this.acctpassword = acctpassword;
		}
		
		private String localAuthPassword =null;

		public String getLocalAuthPassword() {
			return localAuthPassword;
		}
		public void setLocalAuthPassword(String localAuthPassword) {
			this.localAuthPassword = localAuthPassword;
		}
		
		private String preDefinedPassword =null;

		public String getPreDefinedPassword() {
			return preDefinedPassword;
		}
		public void setPreDefinedPassword(String preDefinedPassword) {
			this.preDefinedPassword = preDefinedPassword;
		}
}
