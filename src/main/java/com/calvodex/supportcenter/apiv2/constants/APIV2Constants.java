/*
 * Shared API v2 constants: result and message words, operation names and a response chunk size.
 */
package com.calvodex.supportcenter.apiv2.constants;

public class APIV2Constants {

	
	public static final String FAILED = "Failed";
	public static final String SUCCESS = "Success";
	
	public static final String INFO = "Info";
	public static final String WARNING = "Warning";
	
	/**
	 * DepartmentExecuter.getSubmitAction maps these operation keys to its own actions, e.g.
	 * GET_ALL to "list".
	 */
	public static final String ADD = "add";
	public static final String UPDATE = "update";
	
	public static final String DELETE = "delete";
	public static final String LISTS = "list";
	public static final String GET = "GET";
	public static final String GET_ALL = "GET_ALL";
	public static final String VALIDATE_KEY = "VALIDATE_KEY";
	
	/**
	 * 1024 * 1024 = 1,048,576.
	 */
	public static final int RESPONSE_DATA_CHUNK_SIZE = 1024 * 1024;//1MB
	
	
	public static final Integer INVALID_DATA = 7505;
	

}
