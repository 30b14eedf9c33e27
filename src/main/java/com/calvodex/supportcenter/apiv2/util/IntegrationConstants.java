/*
 * Holds the JSON key names used in integration definitions: services, their actions, request and
 * response configuration, fields, authentication and status. Several constants share one string,
 * so the key alone does not say which level of the JSON it belongs to.
 */
package com.calvodex.supportcenter.apiv2.util;

public class IntegrationConstants {

	public static final String INTEGRATIONS = "integrations";
	/**
	 * Same string as ACTIONID and FIELDID; which object is meant depends on where the key sits in
	 * the nested JSON.
	 */
	public static final String SERVICEID = "id";
	public static final String SERVICENAME = "name";
	public static final String SERVICEDESC = "description";
	/**
	 * Equal to ACTIONS, so reading or writing with either constant touches the same key.
	 */
	public static final String ACTIONSARRAY = "actions";
	public static final String ACTIONS = "actions";
	public static final String ACTIONID = "id";
	public static final String ACTIONNAME = "name";
	public static final String ACTIONDESC = "description";
	public static final String REQUESTCONFIGS = "request_configs";
	public static final String RESPONSECONFIGS = "response_configs";
	public static final String REQUESTHEADERS = "request_headers";
	public static final String REQUESTPARAMS = "request_params";
	public static final String URLPARAMS = "url_params";
	public static final String AUTHDETAILS = "auth_details";
	public static final String REQUESTPAYLOAD = "request_payload";
	public static final String RESPONSEFORMAT = "response_format";
	public static final String REQUESTFIELDS = "request_fields";
	public static final String ENCRYPTME = "encrypt_me";
	public static final String RESPONSEFIELDS = "response_fields";
	public static final String RESPONSESCRIPT = "response_script";
	public static final String HTTP_METHOD = "http_method";
	/**
	 * Same string as FIELDTYPE and STATUSTYPE.
	 */
	public static final String PAYLOADTYPE = "type";
	public static final String PAYLOADDATA = "data";
	public static final String FIELDID = "id";
	public static final String FIELDLABEL = "label";	
	public static final String FIELDDEFAULTVALUE = "default_value";
	public static final String FIELDTYPE = "type";
	/**
	 * STATUS names the object holding STATUSMSG and STATUSTYPE.
	 */
	public static final String STATUS = "status";
	public static final String STATUSMSG = "message";
	public static final String STATUSTYPE = "type";
	public static final String URL = "url";
	public static final String PARAM_KEY = "param_key";
	public static final String PARAM_VALUE = "param_value";
	public static final String PARAM_TYPE = "param_type";
	public static final String IS_ENCRYPTED = "is_encrypted";
	public static final String AUTH_MECHANISM = "auth_mechanism";
	public static final String PAYLOAD_PARAMS = "payload_params";
	public static final String RESPONSE = "response";
	public static final String EXECUTEACTION = "execute_actions";
}
