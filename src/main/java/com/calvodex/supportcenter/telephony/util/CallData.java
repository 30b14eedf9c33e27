package com.calvodex.supportcenter.telephony.util;

/**
 * One incoming call: the calling and the called address.
 */
public class CallData {

	public String callFrom;
	public String callTo;
}
