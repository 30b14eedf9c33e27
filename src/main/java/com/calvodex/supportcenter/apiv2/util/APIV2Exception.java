/*
 * A checked exception that can carry an integer error code, a result object and a status message
 * form besides the usual message and cause. A static helper raises the configured business-unit
 * error whenever no department ID is given.
 */
package com.calvodex.supportcenter.apiv2.util;

import com.adventnet.servicedesk.ResultObject;
import com.calvodex.supportcenter.apiv2.form.StatusMessageForm;

public class APIV2Exception extends Exception {
	
	public APIV2Exception() {}
	/**
	 * -1 means no code was given; the constructors that take only a message, or a message and
	 * cause, leave it at -1.
	 */
	int errorCode=-1; 

	public APIV2Exception(int errorCode) { 
		this.errorCode=errorCode;
	}
	public APIV2Exception(String msg) {
		super(msg);
	} 
	
	public APIV2Exception(String msg,int errorCode) {
		super(msg);
		this.errorCode=errorCode;
	}
	
	public APIV2Exception(String msg, Throwable cause) {
		super(msg, cause); 
	} 
	 
	public void setErrorCode(int error){
		errorCode=error;
	}

	public int getErrorCode(){
		return errorCode;
	} 
	private ResultObject resultObj;
	
	public void setResultObj(ResultObject resultObj) {  
		this.resultObj = resultObj;
	}  
	
	
	

	private StatusMessageForm msgForm=null;
	
	public StatusMessageForm getStatusMessageForm() {
		return this.msgForm;
	}
	
	public void setStatusMessageForm(StatusMessageForm msgForm) {
		this.msgForm=msgForm;
	}
	
	/**
	 * Does nothing for a non-null ID; a null ID throws the exception built by MessageUtil for the
	 * business-unit message key.
	 */
	public static void throwBusinessUnitError(Long deptId) throws Exception {
			
			if(deptId==null){
				throw MessageUtil.getInstance().constructSDException("sdp.common.business.unit.error");
			}
			
		}
}
