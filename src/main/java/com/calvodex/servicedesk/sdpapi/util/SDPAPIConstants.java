/*
 * Holds shared string constants: a "Success" status and the names of three request operations.
 */
package com.calvodex.servicedesk.sdpapi.util;

public class SDPAPIConstants {
	
  public static final String SUCCESS = "Success";
  
  public static final String EDIT_REQUEST = "EDIT_REQUEST";
  
  public static final String ADD_NOTE = "ADD_NOTE";
  
  public static final String ADD_RESOLUTION = "ADD_RESOLUTION";
  
}
