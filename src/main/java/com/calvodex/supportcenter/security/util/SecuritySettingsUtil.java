/*
 * Reads and applies the security settings of a server application. These cover password policy and
 * lockout rows in the database, response headers kept as init-param entries in web.xml, and the
 * web port, scheme and NIO port in the server's XML files. The single shared instance loads the
 * allowed values, current port settings and current headers once, at construction.
 * updateSecurityDetails validates the whole request first, then runs updatePolicy,
 * updateLoginSecurity, updateResponseHeaders and setProtocolConfig in that order, each of which
 * may mark the request with restart_server. Pre-change port values, and a marker for header
 * changes, are kept in old_server_config.properties.
 */
package com.calvodex.supportcenter.security.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ejb.PersistenceRemote;
import com.adventnet.servicedesk.authentication.internal.LoginUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.server.utils.PortCheckerUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.supportcenter.apiv2.util.MessageUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Holds one set of settings read from disk at construction and shared by all callers through
 * getInstance. Apart from readSecurityHeaders, which updateResponseHeaders and
 * getSecuritySettingsInfo call again, the cached fields are never reloaded. Edits made to those
 * files outside this class therefore stay invisible to the port and allowed-value lookups for the
 * life of the instance.
 */
public class SecuritySettingsUtil {

    private static Logger logger = Logger.getLogger(SecuritySettingsUtil.class.getName());

    /**
     * Created on the first getInstance call. No code here resets it, so the same instance serves
     * the whole process.
     */
    private static SecuritySettingsUtil ssUtil = null;

    /**
     * Root directory for the file paths built below, except in getHeaderValue and
     * isRestartServerRequired, which start from the working directory. It is read once per
     * instance from the server.dir system property; if that is unset, string concatenation yields
     * paths beginning with the text null.
     */
    private String serverHome = System.getProperty("server.dir");
    private String separator = File.separator;
    /**
     * Parsed securitysettings.json. Its security_settings object supplies the allowed header list
     * (response_headers), the defaults for plain HTTP (default_values) and the permitted TLS
     * versions and ciphers (tls_and_ciphers). It stays null if the file is missing or unparsable;
     * methods that dereference it then throw or, where they catch, return empty results.
     */
    private JSONObject securitySettingsAllowedValues = null;
    /**
     * Current web port and scheme from TrayIconInfo.xml, plus nio_port from server.xml, all stored
     * as attribute strings; getWebServerPort and getNIOPort let org.json convert them to int. No
     * method writes to it after construction, so it keeps the startup values even after
     * setProtocolConfig applies a change.
     */
    private JSONObject serverConfiguration = null;
    /**
     * The allowed headers found in web.xml. updateResponseHeaders re-reads them before it
     * compares incoming values against them.
     */
    private JSONObject selectedResponseHeaders = null;
    /**
     * Port and scheme last handed to the change script by setProtocolConfig, or null before any
     * change in this process.
     */
    private Integer appliedServerPort = null;
    private String appliedScheme = null;
    /**
     * Session ids marked inactive. Writes go through the synchronized invalidateSession and
     * removeSession; getAllInactiveSessionIDs hands out this same list object.
     */
    private List<String> inactiveSessionIDs = new ArrayList<>();

    /**
     * Order matters: readNIOPort adds nio_port to the object that readServerConfig returned, and
     * readSecurityHeaders needs securitySettingsAllowedValues to be set already. A missing
     * securitysettings.json makes the first read throw. The remaining fields then keep their null
     * initial values, and the constructor still completes because the exception is only printed.
     */
    public SecuritySettingsUtil() {
        try {
            securitySettingsAllowedValues = readSecuritySettingsAllowedValues();
            serverConfiguration = readServerConfig();
            serverConfiguration = readNIOPort(serverConfiguration);
            selectedResponseHeaders = readSecurityHeaders();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so that concurrent first calls build a single instance; every later call
     * returns the stored one.
     */
    public static synchronized SecuritySettingsUtil getInstance() {
        if (ssUtil == null) {
            ssUtil = new SecuritySettingsUtil();
        }
        return ssUtil;
    }

    /**
     * Returns the shared parsed object itself, so a caller that modifies it changes what
     * validation, defaults and header filtering see afterwards.
     */
    public JSONObject getSecuritySettingsAllowedValues() {
        return securitySettingsAllowedValues;
    }

    /**
     * Every section is validated before anything is written. On success the four writers run in a
     * fixed order and the same input object is returned, now carrying restart_server flags:
     * updateResponseHeaders sets one on the top level, and setProtocolConfig sets one on the
     * server_conf object when present, otherwise on the top level. updatePolicy and
     * updateLoginSecurity both read bad_login.is_lock_enabled with getBoolean, so a request
     * without it throws before headers and ports are touched. On failure the validation result
     * (is_valid, message, variable and, when a section failed, status) is returned instead.
     */
    public JSONObject updateSecurityDetails(JSONObject input) throws Exception {
        JSONObject resultJson = validateSecuritySettingsInput(input);
        boolean isValid     = resultJson.getBoolean("is_valid");
        if (isValid) {
            updatePolicy(input);
            updateLoginSecurity(input);
            updateResponseHeaders(input);
            setProtocolConfig(input);
            return input;
        } else {
            return resultJson;
        }
    }

    /**
     * The database part is built once and cached under SECURITY_SETTINGS_JSON, registered with the
     * six tables it reads. The entries added at the end are put onto whichever object is returned,
     * the cached one included, on every call.
     */
    public JSONObject getSecuritySettingsInfo() throws Exception {
        JSONObject json = (JSONObject) CacheUtil.getFromCache("SECURITY_SETTINGS_JSON");
        if (json == null) {
            json = new JSONObject();
            // Reads the password profile row with id 2, the same row that updatePolicy and
            // updateLoginSecurity write. The casts to int and boolean unbox, so a null in any of
            // those columns raises NullPointerException.
            Criteria crit = new Criteria(Column.getColumn("AaaPasswordProfile", "PASSWDPROFILE_ID"),2L, QueryConstants.EQUAL);
            DataObject profileDO            = DataAccess.get("AaaPasswordProfile", crit);
            int unlockTime = (int)profileDO.getRow("AaaPasswordProfile").get("UPDATE_INTERVAL");
            Integer expireAfter = (Integer)profileDO.getRow("AaaPasswordProfile").get("EXP_AFTER");
            int loginAfterExpiry = (int)profileDO.getRow("AaaPasswordProfile").get("LOGIN_AFTEREXP");
            boolean changePasswordOnFirstLogin = (Boolean)profileDO.getRow("AaaPasswordProfile").get("CHPASSWD_ONFL");
            Integer noOfOldPassword = (Integer)profileDO.getRow("AaaPasswordProfile").get("NUMOF_OLDPASSWD");


            JSONObject actionObj = new JSONObject();
            // Negative stored values mean the option is off and are sent as JSON null: EXP_AFTER
            // -1 gives password_expire_after null, while 90 gives 90. login_after_expiry is true
            // only for a positive LOGIN_AFTEREXP, so both 0 and -1 map to false.
            if(expireAfter < 0) {
                actionObj.put("password_expire_after", JSONObject.NULL);
            } else {
                actionObj.put("password_expire_after", expireAfter);
            }
            actionObj.put("change_password_first_login", changePasswordOnFirstLogin);
            if(loginAfterExpiry > 0) {
                actionObj.put("login_after_expiry", true);
            } else {
                actionObj.put("login_after_expiry", false);
            }
            json.put("actions", actionObj);

            // No criteria are given, so the whole rule table is read and getRow takes its first
            // row; only that row's rules are reported.
            DataObject dobj = DataAccess.get("AaaPasswordRule",(Criteria)null);
            Row ruleRow = dobj.getRow("AaaPasswordRule");
            int minLen = (int)ruleRow.get("MIN_LENGTH");
            int maxLen = (int)ruleRow.get("MAX_LENGTH");
            Integer noOfSpecialChar = (Integer)ruleRow.get("NUMOF_SPLCHAR");
            boolean beginWithLetter = (Boolean)ruleRow.get("BEGINWITH_LETTER");
            boolean loginNameIndependent = (Boolean)ruleRow.get("LOGINNAME_INDEPNDT");

            JSONObject policyObj = new JSONObject();
            // Same sentinel rule as above: a negative NUMOF_SPLCHAR, and below a negative
            // NUMOF_OLDPASSWD, is reported as null.
            if(noOfSpecialChar < 0) {
                policyObj.put("no_of_special_char", JSONObject.NULL);
            } else {
                policyObj.put("no_of_special_char", noOfSpecialChar);
            }
            policyObj.put("min_length", minLen);
            policyObj.put("max_length", maxLen);
            policyObj.put("begin_with_letter", beginWithLetter);
            policyObj.put("login_name_independent", loginNameIndependent);
            if(noOfOldPassword < 0) {
                policyObj.put("no_of_old_password", JSONObject.NULL);
            } else {
                policyObj.put("no_of_old_password", noOfOldPassword);
            }
            json.put("policy", policyObj);


            JSONObject badLoginObj = new JSONObject();

            // -1 stands for no configured limit and is kept when the id-2 admin profile row is
            // absent.
            int noOfAttempt = -1;
            SelectQueryImpl query = new SelectQueryImpl(new Table("AaaAccAdminProfile"));
            query.addSelectColumn(Column.getColumn("AaaAccAdminProfile", "ACCOUNTPROFILE_ID"));
            query.addSelectColumn(Column.getColumn("AaaAccAdminProfile", "ALLOWED_BADLOGIN"));
            query.setCriteria(new Criteria(Column.getColumn("AaaAccAdminProfile", "ACCOUNTPROFILE_ID"),2L, QueryConstants.EQUAL));
            DataObject accProfileDO = DataAccess.get(query);
            
            if(accProfileDO.containsTable("AaaAccAdminProfile")) {
                noOfAttempt = Integer.valueOf(accProfileDO.getFirstRow("AaaAccAdminProfile").get("ALLOWED_BADLOGIN").toString());
            }
               
            // Lockout is reported as a pair. If either the attempt count or the unlock interval is
            // -1, which updatePolicy writes to both when locking is disabled, both fields become
            // null. Example: ALLOWED_BADLOGIN 5 with UPDATE_INTERVAL 30 gives 5 and 30, but
            // ALLOWED_BADLOGIN 5 with UPDATE_INTERVAL -1 gives null and null.
            if(noOfAttempt != -1 && unlockTime != -1) {
                badLoginObj.put("no_of_bad_login_allowed", noOfAttempt);
                badLoginObj.put("auto_unlock_interval_time", unlockTime);
            } else {
                badLoginObj.put("no_of_bad_login_allowed", JSONObject.NULL);
                badLoginObj.put("auto_unlock_interval_time", JSONObject.NULL);
            }

            // Left joins keep the SecurityInfo row even when no escalation group or recipients
            // exist. They also bring each recipient's first name through EscalateToMediator and
            // EscalateToN into AaaUser.
            SelectQueryImpl sqi             = new SelectQueryImpl(new Table("SecurityInfo"));
            Join join    = new Join("SecurityInfo", "EscalateToMediator",
                        new String[]{"ESCALATE_TO_ID"}, new String[]{"ESCALATETOID"}, Join.LEFT_JOIN);
            sqi.addJoin(join);
            join    = new Join("EscalateToMediator", "EscalateToN",
                        new String[]{"ESCALATETOID"}, new String[]{"ESCALATETOID"}, Join.LEFT_JOIN);
            sqi.addJoin(join);
            join    = new Join("EscalateToN", "AaaUser",
                        new String[]{"USERID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN);
            sqi.addJoin(join);

            sqi.addSelectColumn(Column.getColumn("SecurityInfo", "SECURITY_ID"));
            sqi.addSelectColumn(Column.getColumn("SecurityInfo", "EMAIL_NOTIFY"));
            sqi.addSelectColumn(Column.getColumn("SecurityInfo", "TECH_SPACE_NOTIFY"));
            sqi.addSelectColumn(Column.getColumn("SecurityInfo", "EXPIRE_SIGNED_IN"));
            sqi.addSelectColumn(Column.getColumn("SecurityInfo", "LOCK_MESSAGE"));
            sqi.addSelectColumn(Column.getColumn("SecurityInfo", "ESCALATE_TO_ID"));
            sqi.addSelectColumn(Column.getColumn("EscalateToMediator", "ESCALATETOID"));
            sqi.addSelectColumn(Column.getColumn("EscalateToN", "ESCALATETONID"));
            sqi.addSelectColumn(Column.getColumn("EscalateToN", "ESCALATETOID"));
            sqi.addSelectColumn(Column.getColumn("EscalateToN", "USERID"));
            sqi.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sqi.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
            DataObject dObject = DataAccess.get(sqi);
            // notified_support_rep is added only when at least one user row came back. Ids are
            // sent as strings because updateLoginSecurity casts each array element to String
            // before parsing it.
            if (dObject.containsTable("AaaUser")) {
                JSONArray srArray = new JSONArray();
                for (Iterator it = dObject.getRows("AaaUser"); it.hasNext(); ) {
                    Row rowObj = (Row) it.next();
                    Long techId = (Long) rowObj.get("USER_ID");
                    String name = (String) rowObj.get("FIRST_NAME");
                    JSONObject srJson = new JSONObject();
                    srJson.put("id", techId+"");
                    srJson.put("name", name);
                    srArray.put(srJson);
                }
                badLoginObj.put("notified_support_rep", srArray);
            }
            if (dObject.containsTable("SecurityInfo")) {
                Row row = dObject.getRow("SecurityInfo");
                boolean emailNotify = (Boolean)row.get("EMAIL_NOTIFY");
                boolean techSpaceNotify = (Boolean)row.get("TECH_SPACE_NOTIFY");
                // Unlike the other sentinels, a negative EXPIRE_SIGNED_IN is reported as 45 rather
                // than null.
                long keepMeSignInExpiryDays = (Long)row.get("EXPIRE_SIGNED_IN");
                String lockMsg = (String)row.get("LOCK_MESSAGE");
                if(keepMeSignInExpiryDays < 0) {
                    keepMeSignInExpiryDays = 45;
                }
                badLoginObj.put("email_notify", emailNotify);
                badLoginObj.put("technician_space_notify", techSpaceNotify);
                badLoginObj.put("sign_in_expiry", keepMeSignInExpiryDays);
                // HTML character references are turned back into symbols, and &#34; is then also
                // replaced with a double quote.
                badLoginObj.put("message_for_locked_account", StringUtil.getInstance().replaceHtmlCharsToSymbols(lockMsg).replace("&#34;", "\""));
            }
            
            json.put("bad_login", badLoginObj);

            // Initial capacity 6 matches the six tables from which the cached JSON is built; any
            // table whose data ends up in the cached part belongs in this list.
            List tableNames = new ArrayList(6);
            tableNames.add("AaaPasswordProfile");
            tableNames.add("AaaPasswordRule");
            tableNames.add("AaaAccAdminProfile");
            tableNames.add("SecurityInfo");
            tableNames.add("EscalateToN");
            tableNames.add("EscalateToMediator");
            CacheUtil.addToCache("SECURITY_SETTINGS_JSON", json, tableNames);
        }
        // Server configuration, current headers and allowed headers are refreshed here on every
        // call, outside the cache. Header edits therefore show at once, while the port values are
        // still the ones read at construction.
        json.put("server_conf", serverConfiguration);
        json.put("response_headers",readSecurityHeaders());
        // allowed_headers exposes the response_headers array of the allowed-values file, the same
        // list by which readSecurityHeaders filters web.xml.
        json.put("allowed_headers",securitySettingsAllowedValues.getJSONObject("security_settings").getJSONArray("response_headers"));
        return json;
    }

    /**
     * Reads the file line by line and joins the lines without separators, removes tabs, then
     * parses the result. A missing file throws; read or parse errors are printed and give null,
     * which the constructor stores as the allowed-values object.
     */
    private JSONObject readSecuritySettingsAllowedValues() throws Exception{
        JSONObject jsonObj = null;
        String path = serverHome + separator +"server"+ separator + "default" + separator + "conf" + separator + "securitysettings.json";
        File file = new File(path);
        if(!file.exists()) {
            throw new Exception("File not found : " + file);
        }

        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            String line         = null;
            StringBuilder stringBuilder    = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }

            // replaceAll takes a regular expression; here it matches tab characters anywhere,
            // including inside string values.
            String str  = stringBuilder.toString().replaceAll("\t","");
            jsonObj = new JSONObject(str);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            reader.close();
        }
        return jsonObj;
    }

    /**
     * Fills supported_tls and supported_ciphers on the object passed in and returns that same
     * object. For plain HTTP the lists come from default_values in the allowed-values file.
     * Otherwise they are read from a Connector in server.xml that has ciphers and
     * sslEnabledProtocols but no protocol attribute, with both comma-separated attributes split
     * into arrays. If several connectors qualify, the last one wins. Errors are printed and leave
     * whatever was filled so far.
     */
    public JSONObject readServerTLSCiphersConfig(JSONObject serverDetails) throws Exception{
        
        try{
            // The match is exact and case-sensitive, so HTTP in capitals, an empty scheme or null
            // all take the server.xml branch.
            if(("http").equals(getRequestScheme())){   //If HTTP protocol is used
                JSONObject ssObj = securitySettingsAllowedValues.getJSONObject("security_settings");
                JSONObject defaultValues = ssObj.getJSONObject("default_values");
                serverDetails.put("supported_tls", defaultValues.getJSONArray("tls_version"));
                serverDetails.put("supported_ciphers",defaultValues.getJSONArray("ciphers"));
            }else{                                              //If HTTPS protocol is used
                String filePath = serverHome + separator +"server"+ separator + "default"+separator + "deploy" + separator  +"jbossweb-tomcat70.sar" + separator + "server.xml";
                DocumentBuilderFactory factory  =   DocumentBuilderFactory.newInstance();
                File   file =   new File(filePath);

                Document    document;
                Element     rootElement;

                DocumentBuilder builder =   factory.newDocumentBuilder();
                document    =   builder.parse(file);
                rootElement =   document.getDocumentElement();

                NodeList    nodeList    =    rootElement.getElementsByTagName("Connector");
                for(int i=0;i<nodeList.getLength(); i++){
                    Element     prop        =   (Element)nodeList.item(i);
                    if( prop.hasAttribute("ciphers") && prop.hasAttribute("sslEnabledProtocols") && !prop.hasAttribute("protocol")){
                        // split does not trim, so "TLSv1.2, TLSv1.3" gives "TLSv1.2" and "
                        // TLSv1.3" with a leading space.
                        serverDetails.put("supported_tls", new JSONArray(prop.getAttribute("sslEnabledProtocols").split(",")));
                        serverDetails.put("supported_ciphers",new JSONArray(prop.getAttribute("ciphers").split(",")));
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        return serverDetails;
    }
    
    /**
     * Returns the protocol string read at startup. It gives null when the key is missing or
     * serverConfiguration itself is null, printing the exception.
     */
    public String getRequestScheme() throws Exception{
        String scheme = null;
        try{
            scheme = serverConfiguration.getString("protocol");
        } catch (Exception e) {
            e.printStackTrace();
        } 
        return scheme;
    }

    /**
     * Reads bin/old_server_config.properties afresh on each call, so values written earlier in the
     * same request are seen. Returns null when the file does not exist, the key is absent or
     * loading fails. The file holds the WebPort and RequestScheme in force before a change, plus
     * NIOPort and ModifyHeader entries.
     */
    public String getPropertyValue(String propName) throws Exception {
        String propVal = null;
        Properties prop = new Properties();
        InputStream input = null;
        try {
            File file = new File(serverHome + separator + "bin" + separator + "old_server_config.properties");
            if(!file.exists()) {
                return null;
            }

            input = new FileInputStream(file);
            prop.load(input);
            propVal = prop.getProperty(propName);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return propVal;
    }

    /**
     * Takes WebPort and RequestScheme from each SDP-PROPERTIES element; when there are several,
     * the last one's values remain. A missing attribute is stored as the empty string, which
     * getWebServerPort turns into 0. Any parse failure is printed and leaves an empty object.
     */
    private JSONObject readServerConfig() throws Exception{
        JSONObject serverDetails    = new JSONObject();
        try{
           File   file =   new File(serverHome + separator +"server"+ separator + "default" + separator + "conf" + separator + "TrayIconInfo.xml");

           Document    document;
           Element     rootElement;

           DocumentBuilderFactory factory =   DocumentBuilderFactory.newInstance();
           DocumentBuilder builder =   factory.newDocumentBuilder();
           document    =   builder.parse(file);
           rootElement =   document.getDocumentElement();

           NodeList    nodeList    =   rootElement.getElementsByTagName("SDP-PROPERTIES");
           for(int i=0;i<nodeList.getLength(); i++){
               Element     prop        =   (Element)nodeList.item(i);
               serverDetails.put("port", prop.getAttribute("WebPort"));
               serverDetails.put("protocol",prop.getAttribute("RequestScheme"));
           }
        } catch(Exception e){
            e.printStackTrace();
        }
        return serverDetails;
    }

    /**
     * Stores, as nio_port, the port of a Connector whose protocol attribute is the
     * Http11NioProtocol class name, the last one winning if there are several. A missing
     * server.xml or a parse error is printed, and the object comes back without nio_port, so
     * getNIOPort then reports -1.
     */
    private JSONObject readNIOPort(JSONObject serverConfiguration) {
        try {
            DocumentBuilderFactory docFactory   = DocumentBuilderFactory.newInstance();
            DocumentBuilder        builder      = docFactory.newDocumentBuilder();
            File file = new File(serverHome + separator +"server"+ separator + "default" + separator + "deploy" + separator  +"jbossweb-tomcat70.sar" + separator + "server.xml");
            if(!file.exists()) {
                throw new Exception("File not found : " + file);
            }

            Document document   = builder.parse(file);
            NodeList nodes      = document.getElementsByTagName("Connector");
            for(int i=0; i<nodes.getLength(); i++) {
                Element element = (Element) nodes.item(i);
                
                if(element.hasAttribute("protocol") && "org.apache.coyote.http11.Http11NioProtocol".equals(element.getAttribute("protocol"))) {
                    serverConfiguration.put("nio_port", element.getAttribute("port"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serverConfiguration;
    }

    /**
     * Merges the given map into the properties file: new entries are written first, then every
     * entry already in the file. Keys are written as plain name=value text, without the escaping
     * Properties.store applies, in the platform default charset. If a key exists in both, two
     * lines are written; Properties.load keeps the later one, so getPropertyValue returns the
     * older file value. Callers add a key only after getPropertyValue returned null for it, or,
     * for RequestScheme, for WebPort.
     */
    private void writeServerDetailsInProp(Map map) throws Exception {
        Properties prop = new Properties();
        OutputStream output = null;
        File file = null;
        try {
            file = new File(serverHome + separator + "bin" + separator + "old_server_config.properties");
            if(!file.exists()) {
                file.createNewFile();
            } else {
                InputStream input = null;
                try {
                    input = new FileInputStream(file);
                    prop.load(input);

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (input != null) {
                        try {
                            input.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Opening the stream truncates the file, so from here on the previous entries exist
            // only in prop.
            output = new FileOutputStream(file);
            StringBuffer sb = new StringBuffer();
            Iterator iterator = map.keySet().iterator();
            while(iterator.hasNext()) {
                Object name = iterator.next();
                sb.append(name.toString()+"="+map.get(name).toString());
                sb.append("\n");
            }
            
            Iterator propIterator = prop.stringPropertyNames().iterator();
            while(propIterator.hasNext()) {
                Object propName = propIterator.next();
                sb.append(propName.toString()+"="+prop.getProperty(propName.toString()));
                sb.append("\n");
            }
            output.write(sb.toString().getBytes());
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if (output != null) {
                try {
                    output.flush();
                    output.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Accepts either the whole request or its server_conf object. It applies a web port or scheme
     * change through the change script and an NIO port change by editing three connector files.
     * Entries in the properties file track the values in force before the change. restart_server
     * is set on the object it ends up reading.
     */
    private void setProtocolConfig(JSONObject inputJson) throws Exception {
        if(inputJson.has("server_conf")) {
            inputJson    = inputJson.getJSONObject("server_conf");            
        }
        boolean serverRestartNeeded = false;
        try{
            // Prefers the values this instance last passed to the change script, because
            // serverConfiguration keeps the startup values and would make a second change look
            // like a change from the original.
            int oldServerPort = appliedServerPort != null ? appliedServerPort : getWebServerPort();
            String oldScheme = appliedScheme != null ? appliedScheme : getRequestScheme();
            int webServerPort = -1;
            String scheme = null;
            if(inputJson.has("port")){
                String strWebPort  = inputJson.getString("port");
                // An empty or "null" port keeps the previous port, as does an absent key.
                if(("").equals(strWebPort) || ("null").equals(strWebPort) ){
                    webServerPort = oldServerPort;
                }else{
                    webServerPort      = Integer.parseInt(strWebPort);
                }
            } else {
                webServerPort = oldServerPort;
            }

            if (inputJson.has("protocol")) {
                scheme      = inputJson.getString("protocol");
                // An empty or "null" protocol becomes null rather than the previous scheme. The
                // comparison below then counts it as a change, and appliedScheme keeps its earlier
                // value.
                if (("").equals(scheme) || ("null").equals(scheme)) {
                    scheme = null;
                }
            } else {
                scheme = oldScheme;
            }

            // oldServerPort and oldScheme are the values last applied here, or the startup
            // configuration before any change. A request that repeats them therefore triggers no
            // script run and no restart.
            if(webServerPort != oldServerPort || !oldScheme.equals(scheme)) {
                // invokeChangeWebServerPort catches and logs its own errors, so the applied values
                // and the restart flag below are set whether or not the script succeeded.
                invokeChangeWebServerPort(webServerPort, scheme);
                appliedServerPort = webServerPort;
                if(scheme != null) {
                    appliedScheme = scheme;
                }
                serverRestartNeeded = true;
                // The first change records the original values, and a change back to them removes
                // the record again. Example: startup is 8080 http and the request asks for 8443
                // https; the script runs and the file gets WebPort=8080 and RequestScheme=http. A
                // later request for 8080 http compares against the applied 8443 https and runs the
                // script again. It then finds the recorded pair equal to the new one and removes
                // both keys, deleting the file if nothing else is left.
                if(getPropertyValue("WebPort") == null) {
                    Map<String, String> serverDetails = new HashMap<String, String>();
                    serverDetails.put("WebPort", Integer.toString(oldServerPort));
                    serverDetails.put("RequestScheme", oldScheme);
                    writeServerDetailsInProp(serverDetails);
                } else if(Integer.valueOf(getPropertyValue("WebPort")).equals(webServerPort) && getPropertyValue("RequestScheme").equals(scheme)) {
                    ArrayList deleteAttr = new ArrayList();
                    deleteAttr.add("WebPort");
                    deleteAttr.add("RequestScheme");
                    removeAttributeFromRestartProperties(deleteAttr);
                }
            }
            
            // oldNIOPort always comes from serverConfiguration, which keeps the startup value, so
            // each request with a different nio_port counts as a change. It is -1 when server.xml
            // had no NIO connector.
            int oldNIOPort = getNIOPort();
            int nioPort = -1;
            if(inputJson.has("nio_port")){
                String strNIOPort  = inputJson.getString("nio_port");
                if(("").equals(strNIOPort) || ("null").equals(strNIOPort) ){
                    nioPort = oldNIOPort;
                }else{
                    nioPort      = Integer.parseInt(strNIOPort);
                }
            } else {
                nioPort = oldNIOPort;
            }

            // The same port is written to server.xml, server_http.xml and server_https.xml to keep
            // the three connector files in step. Each call handles its own missing-file error, so
            // one absent file does not stop the others.
            if(nioPort != oldNIOPort) {
                updateNIOPortConfiguration(nioPort, "server.xml");
                updateNIOPortConfiguration(nioPort, "server_http.xml");
                updateNIOPortConfiguration(nioPort, "server_https.xml");
                serverRestartNeeded = true;
                // As with the web port, the first change records the startup NIO port, and a new
                // port equal to the recorded value removes that record.
                if(getPropertyValue("NIOPort") == null) {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("NIOPort", Integer.toString(oldNIOPort));
                    writeServerDetailsInProp(map);
                } else if(Integer.valueOf(getPropertyValue("NIOPort")).equals(nioPort)) {
                    ArrayList deleteAttr = new ArrayList();
                    deleteAttr.add("NIOPort");
                    removeAttributeFromRestartProperties(deleteAttr);
                }
            }
        }catch(Exception e){
            // Failures are printed and rethrown, so restart_server is then not set on the input.
            e.printStackTrace();
            throw e;
        }
        inputJson.put("restart_server", serverRestartNeeded);
    }
    
    /**
     * Returns 0 when port is missing or not numeric; org.json's getInt converts the stored
     * attribute string.
     */
    private int getWebServerPort() throws Exception{
        int port = 0;
        try{
            port = serverConfiguration.getInt("port");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return port;
    }
    
    /**
     * Returns -1 both when nio_port was never found and when it cannot be read as a number.
     */
    private int getNIOPort() throws Exception {
        int nioPort = -1;
        try{
            if(serverConfiguration.has("nio_port")) {
                nioPort = serverConfiguration.getInt("nio_port");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } 
        return nioPort;
    }

    /**
     * Builds the command from the port, the scheme and a trailing true. It runs
     * changeWebServerPort.bat when os.name starts with Windows, otherwise changeWebServerPort.sh
     * through sh, naming the script without a directory. A null scheme appears in the command as
     * the text null.
     */
    private void invokeChangeWebServerPort(int webServerPort, String scheme) throws Exception{
        try{
            logger.log(Level.INFO, " #####Inside invokeChangeWebServerPort --->");
            Properties prop = System.getProperties();
            String osName   = prop.getProperty("os.name");
            String command  = null;
            if ( osName!= null && osName.startsWith("Windows") ) {
                command = "changeWebServerPort.bat "+ Integer.toString(webServerPort)+" "+scheme+" true";
            } else {
                command = "sh changeWebServerPort.sh "+ Integer.toString(webServerPort)+" "+scheme+" true";
            }
            logger.log(Level.INFO, "Execute command : {0}", command+"  OS in this system is: "+osName);
            // Runtime.exec(String) splits the command on whitespace, so each argument ends up as a
            // separate token only while it contains no spaces.
            Process pro = Runtime.getRuntime().exec(command);
            String errorStr = null;
            BufferedReader error    = new BufferedReader(new InputStreamReader(pro.getErrorStream()));
            try {
                // Reading the error stream until it ends blocks until the script closes it,
                // normally when it exits. The exit code is never read, and each stderr line is
                // logged at INFO.
                while((errorStr = error.readLine())!=null) {
                    logger.log(Level.INFO, "Execute command Error is ---> : {0}", errorStr);
                }
            } finally {
                error.close();
                pro.getInputStream().close();
                pro.getOutputStream().close();
            }
        }catch(Exception e){
            // Errors are logged and not rethrown, so the caller carries on as if the change was
            // applied.
            logger.log(Level.INFO, "Exception in invoking change web server port ---> ", e);
            e.printStackTrace();
        }
    }

    /**
     * Reloads the properties file, drops the listed keys, rewrites the remaining entries as
     * name=value lines and deletes the file once no entry remains. A missing file loads nothing;
     * the output stream then creates it empty and it is deleted again.
     */
    private void removeAttributeFromRestartProperties(ArrayList attributeList) throws Exception {
        Properties prop = new Properties();
        OutputStream output = null;
        File file = null;
        try {
            file = new File(serverHome + separator + "bin" + separator + "old_server_config.properties");
            InputStream input = null;
            try {
                input = new FileInputStream(file);
                prop.load(input);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            
            output = new FileOutputStream(file);
            StringBuffer sb = new StringBuffer();
            Iterator iterator = attributeList.iterator();
            while(iterator.hasNext()) {
                Object name = iterator.next();
                // containsKey and remove both use the name as given; the callers pass strings,
                // which match the loaded string keys.
                if(prop.containsKey(name)) {
                    prop.remove(name.toString());
                }
                
            }
            Iterator propIterator = prop.stringPropertyNames().iterator();
            while(propIterator.hasNext()) {
                Object propName = propIterator.next();
                sb.append(propName.toString()+"="+prop.getProperty(propName.toString()));
                sb.append("\n");
            }
            output.write(sb.toString().getBytes());
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if (output != null) {
                try {
                    output.flush();
                    output.close();
                    if(file != null && prop.isEmpty()) {
                        file.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Changes the port of the first Connector whose protocol is Http11NioProtocol and stops there,
     * whereas readNIOPort takes the last one. The file is rewritten through writeToFile even when
     * no connector matched. A missing file or a parse error is printed, and the file is then left
     * untouched.
     */
    private void updateNIOPortConfiguration(int nioPort, String fileName) throws Exception {
        try {
            DocumentBuilderFactory docFactory   = DocumentBuilderFactory.newInstance();
            DocumentBuilder        builder      = docFactory.newDocumentBuilder();
            File file = new File(serverHome + separator +"server"+ separator + "default" + separator + "deploy" + separator  +"jbossweb-tomcat70.sar" + separator + fileName);
            if(!file.exists()) {
                throw new Exception("File not found : " + file);
            }

            Document document   = builder.parse(file);
            NodeList nodes      = document.getElementsByTagName("Connector");
            int nodeLen = nodes.getLength();
            for (int i=0; i<nodeLen ; i++) {
                Element element = (Element) nodes.item(i);
                if (element.hasAttribute("protocol") && "org.apache.coyote.http11.Http11NioProtocol".equals(element.getAttribute("protocol"))) {
                    element.setAttribute("port", Integer.toString(nioPort));
                    break;
                }
            }
            writeToFile(document, file);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Serialises only the root element, indented, so nodes outside it, such as a DOCTYPE or
     * top-level comments, are not written back. The FileWriter is opened before the transform,
     * which truncates the file, and it uses the platform default charset. Transform errors are
     * printed, not thrown.
     */
    private void writeToFile(Document document, File writeFile) throws Exception {
        FileWriter writer = new FileWriter(writeFile);
        try {
            TransformerFactory fac      =   TransformerFactory.newInstance();
            Transformer        trans    =   fac.newTransformer();
            trans.setOutputProperty(OutputKeys.INDENT, "yes");
            DOMSource           domSource   =   new DOMSource(document.getDocumentElement());
            StreamResult        streamResult    =   new StreamResult(writer);
            trans.transform(domSource, streamResult);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.flush();
                    writer.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Selects locked entries. IS_ACCOUNT_LOCKED = true is always required, ANDed to the caller's
     * criteria or used alone when crit is null. Left joins attach the bad-login status, account
     * and login name of each entry. Returns null when the query fails, with the exception printed.
     */
    public static DataObject getUnlockedAccountDO(Criteria crit) throws Exception {
        try {
            SelectQuery sqi = new SelectQueryImpl(Table.getTable("LockedAccountDetails"));
            sqi.addSelectColumn(Column.getColumn("LockedAccountDetails", "LOCK_ID"));
            sqi.addSelectColumn(Column.getColumn("LockedAccountDetails", "ACCOUNT_ID"));
            sqi.addSelectColumn(Column.getColumn("LockedAccountDetails", "IPADDRESS"));
            sqi.addSelectColumn(Column.getColumn("LockedAccountDetails", "IS_ACCOUNT_LOCKED"));

            sqi.addSelectColumn(Column.getColumn("AaaAccBadLoginStatus", "ACCOUNT_ID"));
            sqi.addSelectColumn(Column.getColumn("AaaAccBadLoginStatus", "HOST"));
            sqi.addSelectColumn(Column.getColumn("AaaAccBadLoginStatus", "UPDATEDTIME"));
            
            sqi.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
            sqi.addSelectColumn(Column.getColumn("AaaAccount", "LOGIN_ID"));

            sqi.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
            sqi.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
            sqi.addSelectColumn(Column.getColumn("AaaLogin", "NAME")); 

            Join joinlockdetails = new Join("LockedAccountDetails", "AaaAccBadLoginStatus", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.LEFT_JOIN);
            sqi.addJoin(joinlockdetails);

            joinlockdetails = new Join("LockedAccountDetails", "AaaAccount", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, Join.LEFT_JOIN);
            sqi.addJoin(joinlockdetails);

            joinlockdetails = new Join("AaaAccount", "AaaLogin", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, Join.LEFT_JOIN);
            sqi.addJoin(joinlockdetails);
            
            if(crit != null) {
                crit = crit.and(new Criteria(Column.getColumn("LockedAccountDetails", "IS_ACCOUNT_LOCKED"), true, QueryConstants.EQUAL));
            } else {
                crit = new Criteria(Column.getColumn("LockedAccountDetails", "IS_ACCOUNT_LOCKED"), true, QueryConstants.EQUAL);
            }
            sqi.setCriteria(crit);

            DataObject unlockAccountsDO = DataAccess.get(sqi);
            return unlockAccountsDO;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Deletes every locked entry matching crit (all of them for null criteria), together with the
     * bad-login status row of the same account, and persists them in one update. It then removes
     * the matching account-locked notifications. Returns true whenever the query produced a
     * DataObject, even if nothing was locked.
     */
    private boolean deleteLockedACNNotificationEntry(Criteria crit) throws Exception {
        boolean isSuccess = false;
        DataObject unlockAccountsDO = getUnlockedAccountDO(crit);
        ArrayList lockIds = new ArrayList();
        if(unlockAccountsDO != null) {
            if(unlockAccountsDO.containsTable("LockedAccountDetails")) {
                // Lock ids are gathered first and rows deleted in a second pass, so no row is
                // deleted while the row iterator is in use. The same ids are needed afterwards to
                // find the notifications.
                Iterator itr = unlockAccountsDO.getRows("LockedAccountDetails");
                while(itr.hasNext()) {
                    Row lockedACRow = (Row) itr.next();
                    Long lockId = (Long)lockedACRow.get("LOCK_ID");
                    lockIds.add(lockId);
                }
                int lockedACLen = lockIds.size();
                for(int i=0; i<lockedACLen; i++) {
                    Long lockId = (Long)lockIds.get(i);

                    crit = new Criteria(Column.getColumn("LockedAccountDetails", "LOCK_ID"), lockId, QueryConstants.EQUAL);
                    Row lockedACRow = unlockAccountsDO.getRow("LockedAccountDetails", crit);
                    Long accountId = (Long)lockedACRow.get("ACCOUNT_ID");
                    unlockAccountsDO.deleteRow(lockedACRow);

                    crit = new Criteria(Column.getColumn("AaaAccBadLoginStatus", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
                    Row badLoginStatusRow = unlockAccountsDO.getRow("AaaAccBadLoginStatus", crit);
                    // The status row is found by the account id read from the lock row just before
                    // that row was deleted.
                    unlockAccountsDO.deleteRow(badLoginStatusRow);
                }
            }
            ResourcesUtil.getInstance().getPersistenceRemote().update(unlockAccountsDO);

            deleteAccountLockTechnicianNotification(lockIds);

            isSuccess = true;
        }

        return isSuccess;
    }

    /**
     * Selects notifications whose MODULEID is one of the lock ids, whose module is security and
     * whose type is account-locked, with their per-user rows through a left join.
     */
    private void deleteAccountLockTechnicianNotification(ArrayList lockIds) throws Exception {
        SelectQuery sqi             = new SelectQueryImpl(Table.getTable("DynamicNotifications"));
        sqi.addSelectColumn(Column.getColumn("DynamicNotifications", "*"));
        sqi.addSelectColumn(Column.getColumn("UserNotifications", "*"));
        Join join   = new Join("DynamicNotifications", "UserNotifications",
            new String[]{"DYNAMICNOTIFICATIONID"}, new String[]{"DYNAMICNOTIFICATIONID"}, Join.LEFT_JOIN);
        sqi.addJoin(join);

        Criteria crit   = new Criteria(Column.getColumn("DynamicNotifications", "MODULEID"), 
                lockIds.toArray(), QueryConstants.IN);
        crit   = crit.and(Column.getColumn("DynamicNotifications", "MODULE"), "security", QueryConstants.EQUAL);
        crit   = crit.and(Column.getColumn("DynamicNotifications", "NOTIFY_TYPE"), "account-locked", QueryConstants.EQUAL);
        sqi.setCriteria(crit);
        DataObject dObject  = DataAccess.get(sqi);
        if (dObject.containsTable("UserNotifications")) {
            Map<Long, Integer> readCountMap = new HashMap<Long, Integer>();
            for (Iterator it = dObject.getRows("UserNotifications"); it.hasNext(); ) {
                Row rowObj  = (Row) it.next();
                Long userId = (Long) rowObj.get("USERID");
                // ISREAD goes through toString and Boolean.valueOf, so any text other than true,
                // in any letter case, counts as unread.
                boolean isRead = Boolean.valueOf(rowObj.get("ISREAD").toString());
                if(!isRead) {
                    int count   = 1;
                    if (readCountMap.containsKey(userId)) {
                        count = readCountMap.get(userId);
                        count++;
                    }
                    readCountMap.put(userId, count);
                }
            }
            // The DynamicNotifications rows matching the same criteria are deleted and persisted
            // only when at least one UserNotifications row came back; a notification without user
            // rows stays in place.
            dObject.deleteRows("DynamicNotifications", crit);
            ResourcesUtil.getInstance().getPersistenceRemote().update(dObject);
        }

    }

    /**
     * Returns the init-param name and value pairs from web.xml whose name appears in the allowed
     * response_headers list; other init-params are ignored. Errors, including a missing file or a
     * param-name or param-value without text, are printed and return the pairs found so far.
     */
    private JSONObject readSecurityHeaders() throws Exception{
        JSONObject responseHeaders  = new JSONObject();
        try{
            ArrayList allHeadersList = jsonArrayToArrayList(securitySettingsAllowedValues.getJSONObject("security_settings").getJSONArray("response_headers"));
            DocumentBuilderFactory docFactory   = DocumentBuilderFactory.newInstance();
            DocumentBuilder        builder      = docFactory.newDocumentBuilder();
            
            // An external entity, such as a DTD named in the DOCTYPE, is answered with a local
            // file localhost.dtd, created empty in the working directory if absent. Parsing
            // therefore reads that file instead of the referenced location. If the file cannot be
            // created or opened, null is returned and the parser falls back to its default
            // handling.
            builder.setEntityResolver(new EntityResolver(){
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    try {
                        new File("localhost.dtd").createNewFile();
                        return new InputSource(new FileInputStream("localhost.dtd"));
                    } catch (IOException e) {
                        e.printStackTrace();
                        return null;
                    }
                }
            });
            
            File file = new File(serverHome + separator +"server"+ separator + "default" + separator + "conf" + separator  + "web.xml");
            if(!file.exists()) {
                throw new Exception("File not found : " + file);
            }
            
            Document document   = builder.parse(file);
            NodeList nodes      = document.getElementsByTagName("init-param");
            int len = nodes.getLength();
            for (int i = 0; i < len; i++) {
                Element initNode = (Element) nodes.item(i);
                String headerName = initNode.getElementsByTagName("param-name").item(0).getFirstChild().getNodeValue();

                if(allHeadersList.contains(headerName)) {
                    String headerValue = initNode.getElementsByTagName("param-value").item(0).getFirstChild().getNodeValue();
                    responseHeaders.put(headerName, headerValue);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return responseHeaders;
    }

    /**
     * Copies string elements in order. If getString rejects an element, the error is printed and
     * the elements before it are returned.
     */
    private ArrayList jsonArrayToArrayList(JSONArray array) throws Exception {
        ArrayList list = new ArrayList();
        try {
            for(int i=0; i<array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Compares against the headers currently in web.xml for each allowed header name. A header that is present
     * only in the input is added. A header present in both with a different value is updated. A
     * header present only in web.xml is deleted. Example: web.xml has X-Frame-Options=deny,
     * and the input {"X-Frame-Options":"sameorigin","X-XSS-Protection":"0"} gives UPDATE for the
     * first and ADD for the second.
     */
    private void updateResponseHeaders(JSONObject ssData) throws Exception{
        // Re-read here so that the ADD, UPDATE and DELETE decision uses web.xml as it is now, not
        // as it was at startup.
        if(ssData.has("response_headers")) {
            selectedResponseHeaders = readSecurityHeaders();
            JSONObject ssObj    = securitySettingsAllowedValues.getJSONObject("security_settings");
            JSONArray  validHeaders = ssObj.getJSONArray("response_headers");
            JSONObject inputHeaders = new JSONObject(ssData.getString("response_headers"));

            JSONObject operation = new JSONObject();
            JSONObject addObj    = null;
            JSONObject delObj    = null;
            JSONObject updateObj = null;
            
            // Only names in the allowed list are examined, so input headers outside it are skipped
            // without notice. An empty input object means remove all: each header currently in
            // web.xml goes into DELETE, and addSecurityHeaders uses only the keys of that object.
            if(inputHeaders.length()>0) {
                for (int i=0; i<validHeaders.length();i++) {
                    String headerName   =   validHeaders.getString(i);
                    if (inputHeaders.has(headerName)) {
                        if(!selectedResponseHeaders.has(headerName)) {
                            String headerValue  = inputHeaders.getString(headerName);
                            if(addObj == null) {
                                addObj  =   new JSONObject();
                            }
                            addObj.put(headerName, headerValue);
                            operation.put("ADD", addObj);
                        } else {
                            String headerValue  = inputHeaders.getString(headerName);
                            if(!headerValue.equals(selectedResponseHeaders.getString(headerName))) {
                                if(updateObj == null) {
                                    updateObj   =   new JSONObject();
                                }
                                updateObj.put(headerName, headerValue);
                                operation.put("UPDATE", updateObj);
                            }
                        }
                    } else if(selectedResponseHeaders.has(headerName)) {
                        String headerValue  = "";
                        if(delObj == null) {
                            delObj  =   new JSONObject();
                        }
                        delObj.put(headerName, headerValue);
                        operation.put("DELETE", delObj);
                    }
                } 
            } else if(selectedResponseHeaders.length()>0) {
                Iterator it = selectedResponseHeaders.keys();
                while(it.hasNext()) {
                    String header   = (String)it.next();
                    String headerValue  = selectedResponseHeaders.getString(header);
                    if(delObj == null) {
                        delObj  =   new JSONObject();
                    }
                    delObj.put(header, headerValue);
                    operation.put("DELETE", delObj);
                }
            }

            // ModifyHeader=true is recorded in the properties file on the first real change only,
            // and nothing here removes it.
            if(operation.length()>0) {
                addSecurityHeaders(operation);
                if(getPropertyValue("ModifyHeader") == null) {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("ModifyHeader", "true");
                    writeServerDetailsInProp(map);
                }
            }
            // restart_server is set whenever response_headers was sent, even if no header changed.
            ssData.put("restart_server", true);
        }
    }

    /**
     * The signal is the existence of old_server_config.properties in the user.dir directory. The
     * writers above put the file under serverHome/bin, so this finds it when the working directory
     * is that bin directory.
     */
    public static boolean isRestartServerRequired() throws Exception {
        try {
            File file = new File(System.getProperty("user.dir") + File.separator + "old_server_config.properties");
            return file.exists();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Applies the operations to web.xml in the order ADD, UPDATE, DELETE and writes the file once.
     * ADD appends a new init-param with a trimmed value to the first filter element. UPDATE
     * replaces, untrimmed, the param-value text of each init-param whose name is a key. DELETE
     * removes init-params by name and ignores the values. Errors are printed and rethrown.
     */
    private void addSecurityHeaders(JSONObject inpHeaders) throws Exception{
        try{
            JSONObject addObj = null;
            JSONObject updateObj = null;
            JSONObject delObj = null;
            if(inpHeaders.has("ADD")) {
                addObj  = inpHeaders.getJSONObject("ADD");
            }
            if(inpHeaders.has("UPDATE")) {
                updateObj   = inpHeaders.getJSONObject("UPDATE");
            }
            if(inpHeaders.has("DELETE")) {
                delObj  = inpHeaders.getJSONObject("DELETE");
            }

            DocumentBuilderFactory docFactory   = DocumentBuilderFactory.newInstance();
            DocumentBuilder        builder      = docFactory.newDocumentBuilder();
            builder.setEntityResolver(new EntityResolver(){
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    try {
                        new File("localhost.dtd").createNewFile();
                        return new InputSource(new FileInputStream("localhost.dtd"));
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                }
            });

            File file = new File(serverHome + separator +"server"+ separator + "default" + separator + "conf" + separator  + "web.xml");
            if(!file.exists()) {
                throw new Exception("File not found : " + file);
            }

            Document document   = builder.parse(file);

            // New headers go only into the first filter element; if web.xml has none, the append
            // throws and the method fails before writing.
            Node            node    =   document.getElementsByTagName("filter").item(0);
            Element         initNode;
            Element         paramNode;
            Element         nameNode;
            Element         valNode;
            // getElementsByTagName returns a live list, so init-params added above become part of
            // it and removals shift later items down.
            NodeList        nodes   =   document.getElementsByTagName("init-param");
            Iterator        l;
            String          headerName;
            String          headerNameNode;
            String          headerValue;
            
            if(addObj!=null && addObj.length()>0) {
                l =   addObj.keys();
                while(l.hasNext()) {
                    headerName   =   (String)l.next();
                    headerValue  =   addObj.getString(headerName).trim();
                    paramNode    =   document.createElement("init-param");

                    nameNode     =   document.createElement("param-name");
                    nameNode.setTextContent(headerName);
                    paramNode.appendChild(document.adoptNode(nameNode));

                    valNode      =   document.createElement("param-value");
                    valNode.setTextContent(headerValue);
                    paramNode.appendChild(document.adoptNode(valNode));
                    node.appendChild(document.adoptNode(paramNode));
                }
            }
            
            if(updateObj!=null && updateObj.length()>0) {
                for (int i = 0; i < nodes.getLength(); i++) {
                    initNode = (Element) nodes.item(i);
                    headerNameNode = initNode.getElementsByTagName("param-name").item(0).getFirstChild().getNodeValue();

                    if(updateObj.has(headerNameNode)) {
                        headerValue = updateObj.getString(headerNameNode);
                        Element headerValueElement = (Element) initNode.getElementsByTagName("param-value").item(0);
                        headerValueElement.setTextContent(headerValue);
                    }
                }
            }
            
            if(delObj!=null && delObj.length() > 0) {
                // Removing from the live list moves the next item into the slot just visited, and
                // the rising index then skips it. The scan therefore repeats until every name is
                // gone or a pass removes nothing. Example: adjacent params A and B both marked for
                // deletion; pass one removes A and skips B, pass two removes B and delObj becomes
                // empty.
                while(delObj.length()>0) {
                    boolean removed = false;
                    for (int i = 0; i < nodes.getLength(); i++) {
                        initNode = (Element) nodes.item(i);
                        headerNameNode = initNode.getElementsByTagName("param-name").item(0).getFirstChild().getNodeValue();

                        if(delObj.has(headerNameNode)) {
                            initNode.getParentNode().removeChild(initNode);
                            delObj.remove(headerNameNode);
                            removed = true;
                        }
                    }
                    // headers missing from web.xml can never be removed
                    if(!removed) {
                        break;
                    }
                }
            }
            writeToFile(document, file);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Walks the top-level keys and sends response_headers, policy, bad_login and server_conf to
     * their own validators, whose result becomes the overall result. The loop stops at the first
     * section reported invalid and tags it with status error. A value that is neither an object
     * nor JSON null, or a string other than empty or "null", is flagged with the generic message.
     */
    private JSONObject validateSecuritySettingsInput(JSONObject ssData) throws Exception{
        JSONObject resultJson   = new JSONObject();
        try{
            resultJson.put("is_valid", true);
            resultJson.put("message", "");
            
            Iterator keys   = ssData.keys();
            String key;
            while(keys.hasNext()) {
                key     =   (String)keys.next();
                Object jsonObj   =   ssData.get(key);
                JSONObject json = null;
                if(jsonObj instanceof JSONObject) {
                    json    = (JSONObject)jsonObj;
                } else if(jsonObj instanceof String) {
                    String input    = (String)jsonObj;
                    if(!("").equals(input) && !("null").equals(input)) {
                        resultJson.put("is_valid", false);
                        resultJson.put("message", "scp.admin.security.headers.invalid.data.msg");
                        resultJson.put("variable", new LinkedList<>());
                    }
                    json = new JSONObject(input);
                } else {
                    if(!ssData.isNull(key)){
                        resultJson.put("is_valid", false);
                        resultJson.put("message", "scp.admin.security.headers.invalid.data.msg");
                        resultJson.put("variable", new LinkedList<>());
                    }                    
                }
                if("response_headers".equals(key)) {
                    resultJson = validateResponseHeaders(json);
                } else if("policy".equals(key)) {
					resultJson = validatePasswordPolicy(json);					
                } else if("bad_login".equals(key)){
					resultJson = validateLoginSecurity(json);
                } else if("server_conf".equals(key)){
                    resultJson = validateServerConf(json);
                }

                // Sections after the first invalid one are not checked.
                if(!resultJson.getBoolean("is_valid")){
                    resultJson.put("status", "error");
                    break;
                }
            }
        }catch(ValidationException ve) {
            // A ValidationException's error code becomes the message; any other exception reports
            // getCause(), which may be null.
            ve.printStackTrace();
            resultJson.put("is_valid", false);
            resultJson.put("message", ve.getErrorCode());
            resultJson.put("variable", new LinkedList<>());
        }
        catch(Exception e) {
            e.printStackTrace();
            resultJson.put("is_valid", false);
            resultJson.put("message", e.getCause());
            resultJson.put("variable", new LinkedList<>());
        }
        return resultJson;
    }

    /**
     * Checks port, nio_port, protocol and, for https, TLS versions and ciphers. After the port
     * section, checks only ever set is_valid to false, so an earlier failure is kept while message
     * and variable describe the last failing check.
     */
    private JSONObject validateServerConf(JSONObject protocolConfig) throws Exception{
        List variables  = new LinkedList();

        JSONObject resultJson   = new JSONObject();
        resultJson.put("is_valid",true);
        resultJson.put("message","");
        String scheme = null;

        if(protocolConfig.has("port")) {
            variables.add("port");
            
            boolean isOldServerPort = false;
            int webPort = 0;
            
            try{
                String strPort      = protocolConfig.getString("port");
                // An empty or "null" port sets the generic message but leaves is_valid true. The
                // parse below then throws NumberFormatException, which sets it false.
                if(("").equals(strPort) || "null".equals(strPort)) {
                    resultJson.put("is_valid",true);
                    resultJson.put("message","scp.admin.security.headers.invalid.data.msg");
                    resultJson.put("variable",variables);
                }
                // A port equal to the startup port is accepted without probing, since a port the
                // server is already bound to would fail the bind test below.
                if(strPort.equals(Integer.toString(getWebServerPort()))) {
                    isOldServerPort = true;
                } else {
                    webPort      = Integer.parseInt(strPort);
                }

                // While a restart is pending, the recorded pre-change WebPort also counts as an
                // existing port, so switching back to it is not probed.
                if(isRestartServerRequired()) {
                    String strOldPort = getPropertyValue("WebPort");
                    if(strPort.equals(strOldPort)) {
                        isOldServerPort = true;
                    }
                }

                if(!isOldServerPort) {
                    // A new port must pass PortCheckerUtil's availability check, lie in 1..65534,
                    // and be bindable right now by a ServerSocket that is closed at once. Example:
                    // a free 8443 passes, while 70000 fails the range test, whose thrown exception
                    // lands in the catch blocks below. A port the checker reports unavailable
                    // gives port.occupied.
                    boolean isPortAvailable = PortCheckerUtil.getInstance().checkPortAvailability(webPort);
                    if(isPortAvailable) {
                    ServerSocket sock = null;
                    try{
                        if (webPort <= 0 || webPort >= 65535 ){
                            resultJson.put("is_valid",false);
                            resultJson.put("message","scp.admin.security.headers.invalid.data.msg");
                            resultJson.put("variable",variables);
                            throw MessageUtil.getInstance().constructSDException("scp.admin.security.headers.invalid.data.msg");
                        }
                        sock = new ServerSocket(webPort);
                    }catch(ValidationException ve){
                        resultJson.put("is_valid",false);
                        resultJson.put("message","scp.admin.security.headers.invalid.data.msg");
                        resultJson.put("variable",variables);
                    } catch (java.io.IOException e) {
                        resultJson.put("is_valid",false);
                        resultJson.put("message","scp.admin.security.headers.invalid.data.msg");
                        resultJson.put("variable",variables);
                    } catch(Exception e){
                        resultJson.put("is_valid",false);
                        resultJson.put("message","scp.admin.security.headers.invalid.data.msg");
                        resultJson.put("variable",variables);
                    } finally{
                        if(sock !=null){
                            sock.close();
                        }
                    }
                } else {
                    resultJson.put("is_valid", false);
                    variables = new LinkedList<>();
                    variables.add("sdp.admin.email.outgoing.port");
                    resultJson.put("variable",variables);
                    resultJson.put("message","port.occupied");
                }
                }
            }catch(NumberFormatException nfe){
                resultJson.put("is_valid",false);
                resultJson.put("message","scp.admin.security.headers.invalid.data.msg");
                resultJson.put("variable",variables);
            }
        }
        // nio_port follows the same rules, checked against getNIOPort and the recorded NIOPort
        // value. An empty value marks the section invalid directly, and the parse then fails as
        // well.
        if(protocolConfig.has("nio_port")) {
            variables   = new LinkedList();
            variables.add("nio_port");
            
            boolean isOldNIOPort   = false;
            int nioPort  = 0;
            try{
                String strNIOPort = protocolConfig.getString("nio_port");
                if(("").equals(strNIOPort) || ("null").equals(strNIOPort) ){
                    resultJson.put("is_valid",false);
                    resultJson.put("message","scp.admin.security.headers.invalid.data.msg");
                    resultJson.put("variable",variables);
                }
                if(strNIOPort.equals(Integer.toString(getNIOPort()))) {
                    isOldNIOPort = true;
                } else {
                    nioPort      = Integer.parseInt(strNIOPort);
                }
                
                if(isRestartServerRequired())   {
                    String strOldPort = getPropertyValue("NIOPort");
                    if(strNIOPort.equals(strOldPort)) {
                        isOldNIOPort = true;
                    }
                }

                if(!isOldNIOPort) {
                    boolean isNIOPortAvailable = PortCheckerUtil.getInstance().checkPortAvailability(nioPort);
                    if(isNIOPortAvailable) {
                    ServerSocket socket = null;
                    try{
                        if (nioPort <= 0 || nioPort >= 65535 ){
                            resultJson.put("is_valid",false);
                            resultJson.put("message","scp.admin.security.headers.invalid.data.msg");
                            resultJson.put("variable",variables);
                            throw MessageUtil.getInstance().constructSDException("scp.admin.security.headers.invalid.data.msg");
                        }
                        socket = new ServerSocket(nioPort);
                    }catch(ValidationException ve){
                        resultJson.put("is_valid",false);
                        resultJson.put("message","scp.admin.security.headers.invalid.data.msg");
                        resultJson.put("variable",variables);
                    } catch(java.io.IOException e) {
                        resultJson.put("is_valid",false);
                        resultJson.put("message","scp.admin.security.headers.invalid.data.msg");
                        resultJson.put("variable",variables);
                    } catch(Exception e){
                        resultJson.put("is_valid",false);
                        resultJson.put("message","scp.admin.security.headers.invalid.data.msg");
                        resultJson.put("variable",variables);
                    } finally{
                        if(socket !=null){
                            socket.close();
                        }
                    }
                } else {
                    resultJson.put("is_valid", false);
                    variables = new LinkedList<>();
                    variables.add("scp.admin.security.nio.port");
                    resultJson.put("variable",variables);
                    resultJson.put("message","port.occupied");
                }
                }
            }catch(NumberFormatException nfe){
                resultJson.put("is_valid",false);
                resultJson.put("message","scp.admin.security.headers.invalid.data.msg");
                resultJson.put("variable",variables);
            }
        }
        // protocol, when not empty or "null", must be http or https in any letter case.
        if(protocolConfig.has("protocol")){
            variables   = new LinkedList();
            variables.add("protocol");
            scheme      = protocolConfig.getString("protocol");
            if (!(("").equals(scheme) || ("null").equals(scheme))) {
                if(!("http").equalsIgnoreCase(scheme) && !("https").equalsIgnoreCase(scheme)) {
                    resultJson.put("is_valid",false);
                    resultJson.put("message","scp.admin.security.headers.invalid.data.msg");
                    resultJson.put("variable",variables);
                }
            }
        }
        //validate tls
        if("https".equals(scheme)){
            // TLS checks run only for a scheme of exactly https in lower case; HTTPS passes the
            // protocol check above but skips them. Both fields are expected as strings holding
            // JSON arrays, such as ["TLSv1.2"], and each element must appear in tls_and_ciphers.
            // An empty array is invalid.
            if(protocolConfig.has("supported_tls") && protocolConfig.has("supported_ciphers")) {
                JSONArray tls = null;
                variables   = new LinkedList();
                variables.add("tls or ciphers");
                JSONArray ciphers = null;
                try {
                    tls = new JSONArray(protocolConfig.getString("supported_tls"));
                    ciphers = new JSONArray(protocolConfig.getString("supported_ciphers"));
                } catch (Exception e) {
                    resultJson.put("is_valid",false);
                    resultJson.put("message","scp.admin.security.headers.invalid.data.msg");
                    resultJson.put("variable",variables);
                }
                ArrayList tls_list = jsonArrayToArrayList(securitySettingsAllowedValues.getJSONObject("security_settings").getJSONObject("tls_and_ciphers").getJSONArray("tls_version"));
                ArrayList ciphers_list = jsonArrayToArrayList(securitySettingsAllowedValues.getJSONObject("security_settings").getJSONObject("tls_and_ciphers").getJSONArray("ciphers"));

                if (tls.length() > 0) {
                    for (int i = 0; i < tls.length(); i++) {
                        if (!tls_list.contains(tls.getString(i))) {
                            variables   = new LinkedList();
                            variables.add("tls");
                            resultJson.put("is_valid",false);
                            resultJson.put("message","scp.admin.security.headers.invalid.data.msg");
                            resultJson.put("variable",variables);
                        }
                    }
                } else {
                    variables   = new LinkedList();
                    variables.add("tls");
                    resultJson.put("is_valid",false);
                    resultJson.put("message","scp.admin.security.headers.invalid.data.msg");
                    resultJson.put("variable",variables);
                }
                if (ciphers.length() > 0) {
                    for (int j = 0; j < ciphers.length(); j++) {
                        if (!ciphers_list.contains(ciphers.getString(j))) {
                            variables   = new LinkedList();
                            variables.add("ciphers");
                            resultJson.put("is_valid",false);
                            resultJson.put("message","scp.admin.security.headers.invalid.data.msg");
                            resultJson.put("variable",variables);
                        }
                    }
                } else {
                    variables   = new LinkedList();
                    variables.add("ciphers");
                    resultJson.put("is_valid",false);
                    resultJson.put("message","scp.admin.security.headers.invalid.data.msg");
                    resultJson.put("variable",variables);
                }
            }
        }

        return resultJson;
    }

    /**
     * Validates each input header by name, compared case-insensitively with seven known headers,
     * and by value, which is lowercased first. When the allowed-values object lacks the exact
     * spelling, the name is replaced by its canonical form before the value checks. All problems
     * are appended to one variable list.
     */
    private JSONObject validateResponseHeaders(JSONObject json) throws Exception{
        List variables  = new LinkedList();

        JSONObject resultJson   = new JSONObject();
        resultJson.put("is_valid",true);
        resultJson.put("message","");
        resultJson.put("variable",variables);

        JSONObject allowedHeaders       = securitySettingsAllowedValues.getJSONObject("security_settings");
        JSONObject headerNameChange     = new JSONObject();
        Iterator   itr              = json.keys();
        String     headerName;
        String     headerValue;
        String     regex;
        String[]   multiValues;

        while(itr.hasNext()){
            headerName  = (String)itr.next();
            headerValue = json.getString(headerName).toLowerCase();
            regex       = null;
            multiValues = null;
            if("Cache-Control".equalsIgnoreCase(headerName)){
                regex = "(?iu)^(public|private|no-(cache|transform|store)|(s-|)max-age=\\d{1,5}|(must|proxy)-revalidate)$";
                if(!allowedHeaders.has(headerName)){
                    headerNameChange.put(headerName, "Cache-Control");
                    headerName = "Cache-Control";
                }
                // Spaces become commas before splitting, so "no-cache, max-age=3600" yields
                // no-cache, an empty token that is skipped, and max-age=3600, each matched alone.
                // max-age allows at most five digits, so max-age=100000 fails.
                headerValue = headerValue.replaceAll(" ", ",");
                multiValues = headerValue.split(",");
            }
            else if("Content-Security-Policy".equalsIgnoreCase(headerName)){
                regex = "(?iu)^((default|img|script|style|font|frame|object|connect)-src|'self'|'none'|'unsafe-inline'|'unsafe-eval'|data:|https:|\\*)$";
                if(!allowedHeaders.has(headerName)){
                    headerNameChange.put(headerName, "Content-Security-Policy");
                    headerName = "Content-Security-Policy";
                }
                // Content-Security-Policy tokens are split on spaces and semicolons but never
                // matched against the regex; the value fails only if it contains < or >.
                headerValue = headerValue.replaceAll(" ", ";");
                multiValues = headerValue.split(";");
            }
            else if("X-Content-Type-Options".equalsIgnoreCase(headerName)){
                regex = "(?iu)^(sniff|nosniff)$";
                if(!allowedHeaders.has(headerName)){
                    headerNameChange.put(headerName, "X-Content-Type-Options");
                    headerName = "X-Content-Type-Options";
                }
            }
            else if("X-Frame-Options".equalsIgnoreCase(headerName)){
                regex = "(?iu)^(allow|sameorigin|deny)$";
                // Commas and semicolons become spaces and the whole value must be one keyword, so
                // deny passes and "sameorigin, deny" fails.
                headerValue =  headerValue.replaceAll(",", " ").replaceAll(";", " ");
                if(!allowedHeaders.has(headerName)){
                    headerNameChange.put(headerName, "X-Frame-Options");
                    headerName = "X-Frame-Options";
                }
            }
            else if("Strict-Transport-Security".equalsIgnoreCase(headerName)){
                regex = "(?iu)^(max-age=\\d{1,9}|includesubdomains|preload)$";
                if(!allowedHeaders.has(headerName)){
                    headerNameChange.put(headerName, "Strict-Transport-Security");
                    headerName = "Strict-Transport-Security";
                }
                // Spaces and semicolons become commas: "max-age=31536000; includeSubDomains" gives
                // max-age=31536000, an empty token and includesubdomains, all accepted. max-age
                // here allows up to nine digits.
                headerValue = headerValue.replaceAll(" ", ",").replaceAll(";", ",");
                multiValues = headerValue.split(",");
            }
            else if("X-XSS-Protection".equalsIgnoreCase(headerName)){
                regex = "(?iu)^(0|(1\\s*;\\s*mode=block))$";
                if(!allowedHeaders.has(headerName)){
                    headerNameChange.put(headerName, "X-XSS-Protection");
                    headerName = "X-XSS-Protection";
                }
                // Spaces are removed before matching, so "1; mode=block" becomes "1;mode=block"
                // and matches; only 0 and that form are accepted.
                headerValue = headerValue.replaceAll(" ", "");
            }
            else if ("Access-Control-Allow-Origin".equalsIgnoreCase(headerName)) {
                if(!allowedHeaders.has(headerName)){
                    headerNameChange.put(headerName, "Access-Control-Allow-Origin");
                    headerName = "Access-Control-Allow-Origin";
                }
            }
            else if(!allowedHeaders.has(headerName)){
                // has() tests the keys of the security_settings object, not its response_headers
                // array. A name that passes it, like Access-Control-Allow-Origin, gets only the
                // check for < and > below.
                resultJson.put("is_valid", false);
                resultJson.put("message","scp.admin.security.headers.invalid.data.msg");
                variables.add("Header Not Allowed");
                resultJson.put("variable",variables);

            }
            if (regex != null) {
                if(multiValues!=null){
                    for (String val: multiValues) {
                        String value = val.trim();
                        if ("Content-Security-Policy".equals(headerName) && (headerValue.contains("<") || headerValue.contains(">"))){
                            resultJson.put("is_valid",false);
                            resultJson.put("message","scp.admin.security.headers.invalid.data.msg");
                            variables.add(headerName);
                            resultJson.put("variable",variables);
                        }
                        if (!"".equals(value) && !(val.matches(regex)) && !"Content-Security-Policy".equals(headerName)) {
                            resultJson.put("is_valid",false);
                            resultJson.put("message","scp.admin.security.headers.invalid.data.msg");
                            variables.add(headerName);
                            resultJson.put("variable",variables);
                        }
                    }
                }else {
                    headerValue = headerValue.trim();
                    if (!headerValue.matches(regex)) {
                        resultJson.put("is_valid",false);
                        resultJson.put("message","scp.admin.security.headers.invalid.data.msg");
                        variables.add(headerValue);
                        resultJson.put("variable",variables);
                    }
                }
            }else{
                headerValue = headerValue.trim();
                if(headerValue.contains("<") || headerValue.contains(">")) {
                    resultJson.put("is_valid",false);
                    resultJson.put("message","scp.admin.security.headers.invalid.data.msg");
                    variables.add(headerValue);
                    resultJson.put("variable",variables);
                }
            }
        }
        return resultJson;
    }

    /**
     * Numeric fields must parse as int, with no range check, so -5 passes while abc or an empty
     * string fails. The boolean fields fail only if getString throws, since Boolean.valueOf
     * accepts any text and maps everything but a case-insensitive true to false. Failed field
     * names are collected in brackets and reported together.
     */
    private JSONObject validatePasswordPolicy(JSONObject json) throws Exception {
        List variables  = new LinkedList();
        JSONObject resultJson   = new JSONObject();
        resultJson.put("is_valid",true);
        resultJson.put("message","");
        try {
            if(json.has("min_length")) {
                String minLen = json.getString("min_length");
                new Integer(minLen);
            }
        } catch (NumberFormatException e) {
            variables.add("[min_length]");
        }

        try {
            if(json.has("max_length")) {
                String maxLen = json.getString("max_length");
                new Integer(maxLen);
            }
        } catch (NumberFormatException e) {
            variables.add("[max_length]");
        }

        try {
            if(json.has("no_of_old_password")) {
                String noOfOldPwd = json.getString("no_of_old_password");
                new Integer(noOfOldPwd);
            }
        } catch (NumberFormatException e) {
            variables.add("[no_of_old_password]");
        }

        try {
            if(json.has("password_expire_after")) {
                String passwordExpiryDaysCount = json.getString("password_expire_after");
                new Integer(passwordExpiryDaysCount);
            }
        } catch (NumberFormatException e) {
            variables.add("[password_expire_after]");
        }

        try {
            if(json.has("change_password_first_login")) {
                String changePwdOnFirstLogin = json.getString("change_password_first_login");
                Boolean.valueOf(changePwdOnFirstLogin).booleanValue();
            }
        } catch(JSONException e) {
            variables.add("[change_password_first_login]");
        }

        try {
            if(json.has("is_password_expire")) {
                String isPwdExpire = json.getString("is_password_expire");
                Boolean.valueOf(isPwdExpire).booleanValue();
            }
        } catch(JSONException e) {
            variables.add("[is_password_expire]");
        }

        try {
            if(json.has("is_policy")) {
                String isPolicy  = json.getString("is_policy");
                Boolean.valueOf(isPolicy).booleanValue();
            }
        } catch (JSONException e) {
            variables.add("[is_policy]");
        }

        if(variables.size()>0) {
            resultJson.put("is_valid",false);
            resultJson.put("message","scp.admin.security.headers.invalid.data.msg");
            resultJson.put("variable", variables);
        }
        return resultJson;
	}

    /**
     * Follows the same pattern as the policy check, with ranges: no_of_bad_login_allowed must be 3
     * to 10 and auto_unlock_interval_time 30 to 30000. A range failure sets its own message, and
     * the generic one is used only when none was set. If both ranges fail, the unlock message wins
     * because it is set later. Example: 2 attempts with interval 60 gives variable
     * [no_of_bad_login_allowed] and the max-attempt message.
     */
    private JSONObject validateLoginSecurity(JSONObject json) throws Exception {
        List variables  = new LinkedList();
        JSONObject resultJson   = new JSONObject();
        resultJson.put("is_valid",true);
        resultJson.put("message","");
        try {
            if(json.has("no_of_bad_login_allowed")) {
                String noOfBadLoginAllowed = json.getString("no_of_bad_login_allowed");
                int badLoginCount = new Integer(noOfBadLoginAllowed).intValue();
                if (badLoginCount < 3 || badLoginCount > 10) {
                    variables.add("[no_of_bad_login_allowed]");
                    resultJson.put("message","scp.admin.security.max.attempt.msg");
                }
            }
        } catch (NumberFormatException e) {
            variables.add("[no_of_bad_login_allowed]");
        }

        try {
            if(json.has("sign_in_expiry")) {
                String signInExpiryDays = json.getString("sign_in_expiry");
                new Long(signInExpiryDays);
            }
        } catch (NumberFormatException e) {
            variables.add("[sign_in_expiry]");
        }

        try {
            if(json.has("auto_unlock_interval_time")) {
                String autoUnlockIntervalTime = json.getString("auto_unlock_interval_time");
                int unlockInterval = new Integer(autoUnlockIntervalTime).intValue();
                if (unlockInterval < 30 || unlockInterval > 30000) {
                    variables.add("[auto_unlock_interval_time]");
                    resultJson.put("message","scp.admin.security.max.unlock.time.msg");
                }
            }
        } catch (NumberFormatException e) {
            variables.add("[auto_unlock_interval_time]");
        }

        try {
            if(json.has("is_lock_enabled")) {
                String isLockEnabled  = json.getString("is_lock_enabled");
                Boolean.valueOf(isLockEnabled).booleanValue();
            }
        } catch (JSONException e) {
            variables.add("[is_lock_enabled]");
        }

        try {
            if(json.has("email_notify")) {
                String emailNotify = json.getString("email_notify");
                Boolean.valueOf(emailNotify).booleanValue();
            }
        } catch (JSONException e) {
            variables.add("[email_notify]");
        }

        try {
            if(json.has("technician_space_notify")) {
                String techSpaceNotif = json.getString("technician_space_notify");
                Boolean.valueOf(techSpaceNotif).booleanValue();
            }
        } catch (JSONException e) {
            variables.add("[technician_space_notify]");
        }

        try {
            if(json.has("notified_support_rep")) {
                json.getJSONArray("notified_support_rep");
            }
        } catch (JSONException e) {
            variables.add("[notified_support_rep]");
        }

        if(variables.size()>0) {
            resultJson.put("is_valid",false);
            resultJson.put("variable", variables);
            String msg  = resultJson.getString("message");
            if(("").equals(msg)) {
                resultJson.put("message","scp.admin.security.headers.invalid.data.msg");
            }
        }
        return resultJson;
	}

    /**
     * Writes lockout limits and password rules. Both input objects default to empty, but
     * bad_login.is_lock_enabled is read with getBoolean, so it is required. The unlock interval is
     * stored on the password profile row as UPDATE_INTERVAL and saved with it later; the admin
     * profile row is saved first.
     */
    private void updatePolicy(JSONObject json) throws Exception {
        PersistenceRemote persistense   =   ResourcesUtil.getInstance().getPersistenceRemote();
        JSONObject        badLogin      = new JSONObject();
        JSONObject        policy        = new JSONObject();

        if (json.has("bad_login")) {
            badLogin = json.getJSONObject("bad_login");
        }
        if (json.has("policy")) {
            policy = json.getJSONObject("policy");
        }

        boolean isPolicyEnabled = false;

        boolean isLockEnabled  = badLogin.getBoolean("is_lock_enabled");
        if (policy.has("is_policy")) {
            isPolicyEnabled = policy.getBoolean("is_policy");
        }

        Criteria crit = new Criteria(Column.getColumn("AaaPasswordProfile", "PASSWDPROFILE_ID"),2L, QueryConstants.EQUAL);
        DataObject profileDO            = DataAccess.get("AaaPasswordProfile", crit);
        Row        pwdProfileRow        = profileDO.getRow("AaaPasswordProfile");

        SelectQueryImpl query   = new SelectQueryImpl(new Table("AaaAccAdminProfile"));
        query.addSelectColumn(Column.getColumn("AaaAccAdminProfile", "ACCOUNTPROFILE_ID"));
        query.addSelectColumn(Column.getColumn("AaaAccAdminProfile", "ALLOWED_BADLOGIN"));
        query.setCriteria(new Criteria(Column.getColumn("AaaAccAdminProfile", "ACCOUNTPROFILE_ID"),2L, QueryConstants.EQUAL));
        
        DataObject         accProfileDO        = DataAccess.get(query);
        Row                acAdminProfileRow   = accProfileDO.getRow("AaaAccAdminProfile");

        // With locking disabled, -1 is stored for both ALLOWED_BADLOGIN and UPDATE_INTERVAL, the
        // pair getSecuritySettingsInfo reports as null. With it enabled, only the values that were
        // sent are overwritten.
        if(isLockEnabled) {
            if(badLogin.has("no_of_bad_login_allowed")) {
                String noOfBadLoginAllowed = badLogin.getString("no_of_bad_login_allowed");
                acAdminProfileRow.set("ALLOWED_BADLOGIN", new Integer(noOfBadLoginAllowed));
            }
            if(badLogin.has("auto_unlock_interval_time")) {
                String autoUnlockIntervalTime = badLogin.getString("auto_unlock_interval_time");
                pwdProfileRow.set("UPDATE_INTERVAL", new Integer(autoUnlockIntervalTime));
            }
        } else {
            acAdminProfileRow.set("ALLOWED_BADLOGIN", -1);
            pwdProfileRow.set("UPDATE_INTERVAL", -1);
        }

        accProfileDO.updateRow(acAdminProfileRow);
        persistense.update(accProfileDO);

        // A disabled policy resets history, first-login change and expiry to -1, false and -1.
        // When enabled, is_password_expire false writes -1 and true writes password_expire_after
        // if present; without is_password_expire, EXP_AFTER keeps its stored value.
        if(isPolicyEnabled) {
            if(policy.has("no_of_old_password")) {
                String noOfOldPwd = policy.getString("no_of_old_password");
                pwdProfileRow.set("NUMOF_OLDPASSWD", new Integer(noOfOldPwd));
            }
            if(policy.has("change_password_first_login")) {
                boolean changePasswordOnFirstLogin = policy.getBoolean("change_password_first_login");
                pwdProfileRow.set("CHPASSWD_ONFL", changePasswordOnFirstLogin);
            }
            if(policy.has("is_password_expire")) {
                boolean isPasswordExpire = policy.getBoolean("is_password_expire");
                if(isPasswordExpire) {
                    if(policy.has("password_expire_after")) {
                        String expAfterDays = policy.getString("password_expire_after");
                        pwdProfileRow.set("EXP_AFTER", new Integer(expAfterDays));
                    }
                } else {
                    pwdProfileRow.set("EXP_AFTER", -1);
                }
            }
        } else {
            pwdProfileRow.set("NUMOF_OLDPASSWD", -1);
            pwdProfileRow.set("CHPASSWD_ONFL", false);
            pwdProfileRow.set("EXP_AFTER", -1);
        }

        profileDO.updateRow(pwdProfileRow);
        persistense.update(profileDO);
        

        DataObject        passwordRuleDO    = DataAccess.get("AaaPasswordRule",(Criteria)null);
        Row                ruleRow       = passwordRuleDO.getRow("AaaPasswordRule");

        // An enabled policy requires min_length, max_length and login_name_independent, since
        // getString and getBoolean throw when they are missing. A disabled one resets the rule to
        // lengths 1 to 100 with LOGINNAME_INDEPNDT false. NUMOF_SPLCHAR and BEGINWITH_LETTER are
        // never written here.
        if(isPolicyEnabled) {
            String      minLen          =   policy.getString("min_length");
            String      maxLen          =   policy.getString("max_length");
            boolean     loginNameIndep      =   policy.getBoolean("login_name_independent");

            ruleRow.set("MIN_LENGTH",  new Integer(minLen));
            ruleRow.set("MAX_LENGTH",  new Integer(maxLen));
            ruleRow.set("LOGINNAME_INDEPNDT", loginNameIndep);
        } else {
            ruleRow.set("MIN_LENGTH",  1);
            ruleRow.set("MAX_LENGTH",  100);
            ruleRow.set("LOGINNAME_INDEPNDT", false);
        }
        passwordRuleDO.updateRow(ruleRow);
        persistense.update(passwordRuleDO);
    }

    /**
     * Writes sign-in expiry, lock notifications and the lock message to the SecurityInfo row. The
     * row is loaded together with its escalation group and recipients, so deletions and new rows
     * are saved by the single update at the end.
     */
    private void updateLoginSecurity(JSONObject json) throws Exception {
        PersistenceRemote persistense = ResourcesUtil.getInstance().getPersistenceRemote();
        JSONObject        badLogin    = new JSONObject();

        if (json.has("bad_login")) {
            badLogin = json.getJSONObject("bad_login");
        }

        boolean isLockEnabled  = badLogin.getBoolean("is_lock_enabled");

        SelectQueryImpl sqi             = new SelectQueryImpl(new Table("SecurityInfo"));
        Join join    = new Join("SecurityInfo", "EscalateToMediator",
                new String[]{"ESCALATE_TO_ID"}, new String[]{"ESCALATETOID"}, Join.LEFT_JOIN);
        sqi.addJoin(join);
        join    = new Join("EscalateToMediator", "EscalateToN",
                new String[]{"ESCALATETOID"}, new String[]{"ESCALATETOID"}, Join.LEFT_JOIN);
        sqi.addJoin(join);

        sqi.addSelectColumn(Column.getColumn("SecurityInfo", "SECURITY_ID"));
        sqi.addSelectColumn(Column.getColumn("SecurityInfo", "EMAIL_NOTIFY"));
        sqi.addSelectColumn(Column.getColumn("SecurityInfo", "TECH_SPACE_NOTIFY"));
        sqi.addSelectColumn(Column.getColumn("SecurityInfo", "EXPIRE_SIGNED_IN"));
        sqi.addSelectColumn(Column.getColumn("SecurityInfo", "LOCK_MESSAGE"));
        sqi.addSelectColumn(Column.getColumn("SecurityInfo", "ESCALATE_TO_ID"));
        sqi.addSelectColumn(Column.getColumn("EscalateToMediator", "ESCALATETOID"));
        sqi.addSelectColumn(Column.getColumn("EscalateToN", "ESCALATETONID"));
        sqi.addSelectColumn(Column.getColumn("EscalateToN", "ESCALATETOID"));
        sqi.addSelectColumn(Column.getColumn("EscalateToN", "USERID"));
        DataObject        securityInfoDO    =   persistense.get(sqi);
        Row               securityInfoRow   = securityInfoDO.getRow("SecurityInfo");
        // sign_in_expiry is stored whenever it is sent, whether or not locking is enabled.
        if(badLogin.has("sign_in_expiry")) {
            String signInExpiry = badLogin.getString("sign_in_expiry");
            securityInfoRow.set("EXPIRE_SIGNED_IN", new Long(signInExpiry));
        }

        if(isLockEnabled) {
            boolean emailNotify = false;
            boolean techSpaceNotify = false;
            String lockMsg  = "";
            
            if(badLogin.has("email_notify")) {
                emailNotify = badLogin.getBoolean("email_notify");
            }
            if(badLogin.has("technician_space_notify")) {
                techSpaceNotify = badLogin.getBoolean("technician_space_notify");
            }
            if(badLogin.has("message_for_locked_account")) {
                lockMsg = badLogin.getString("message_for_locked_account");
            }
            
            securityInfoRow.set("EMAIL_NOTIFY", emailNotify);
            securityInfoRow.set("TECH_SPACE_NOTIFY", techSpaceNotify);
            securityInfoRow.set("LOCK_MESSAGE", lockMsg);

            // Recipients change only when at least one notification channel is on; with both off,
            // the existing recipient rows stay. Each id is cast to String, so ids must arrive as
            // strings, and an id not found in the global admin cache is skipped.
            if(emailNotify || techSpaceNotify) {
                Long escalateToId = (Long) securityInfoRow.get("ESCALATE_TO_ID");
                JSONArray  notifiedSupportReps = new JSONArray();

                int techLen = 0;

                if(badLogin.has("notified_support_rep")) {
                    notifiedSupportReps = badLogin.getJSONArray("notified_support_rep");
                    techLen = notifiedSupportReps.length();
                }

               Vector globalAdminVector = ServiceDeskUtil.getInstance().getGlobalAdminCache();

                // An existing group is emptied and refilled under its id. Otherwise a new
                // EscalateToMediator row is added to the same DataObject, and the recipient rows
                // and ESCALATE_TO_ID take its ESCALATETOID.
                if(escalateToId!=null) {
                    Criteria crit = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToId, QueryConstants.EQUAL);
                    securityInfoDO.deleteRows("EscalateToN", crit);

                    for(int i=0; i<techLen;i++) {
                        String supportRepId = (String)notifiedSupportReps.get(i);
                        Long globalTechId = new Long(supportRepId);
                        if(globalAdminVector.contains(globalTechId)) {
                            Row escalateToNRow = new Row("EscalateToN");
                            escalateToNRow.set("ESCALATETOID", escalateToId);
                            escalateToNRow.set("USERID", globalTechId);
                            securityInfoDO.addRow(escalateToNRow);
                        }
                    }
                } else {
                    Row escMediatorRow = new Row("EscalateToMediator");
                    securityInfoDO.addRow(escMediatorRow);
                    for(int i=0; i<techLen;i++) {
                        String supportRepId = (String)notifiedSupportReps.get(i);
                        Long globalTechId = new Long(supportRepId);
                        
                        if(globalAdminVector.contains(globalTechId)) {
                            Row escalateToNRow = new Row("EscalateToN");
                            escalateToNRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
                            escalateToNRow.set("USERID", globalTechId);
                            securityInfoDO.addRow(escalateToNRow);
                        }

                    }
                    securityInfoRow.set("ESCALATE_TO_ID", escMediatorRow.get("ESCALATETOID"));
                }
            }
        } else {
            // With locking disabled, the recipients are removed, the message is reset to a fixed
            // text, and the id-2 password profile and admin profile fields are reset to -1 or
            // false. Because updateSecurityDetails calls this after updatePolicy, these resets
            // replace the expiry, first-login and history values that updatePolicy stored in the
            // same request.
            Long escalateToId = (Long) securityInfoRow.get("ESCALATE_TO_ID");
            if(escalateToId!=null) {
                Criteria crit = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToId, QueryConstants.EQUAL);
                securityInfoDO.deleteRows("EscalateToN", crit);
            }
            String lockMsg = "Your Account has been locked. Please contact your administrator or try later."; 
            securityInfoRow.set("LOCK_MESSAGE", lockMsg);
            securityInfoRow.set("ESCALATE_TO_ID", null);
            securityInfoRow.set("EMAIL_NOTIFY", false);
            securityInfoRow.set("TECH_SPACE_NOTIFY", false);
        
            Criteria crit = new Criteria(Column.getColumn("AaaPasswordProfile", "PASSWDPROFILE_ID"),2L, QueryConstants.EQUAL);
            DataObject profileDO            = DataAccess.get("AaaPasswordProfile", crit);
            Row aaaPwdProfileRow = profileDO.getRow("AaaPasswordProfile");
            aaaPwdProfileRow.set("EXP_AFTER", -1);
            aaaPwdProfileRow.set("EXPEW_THRES", -1);
            aaaPwdProfileRow.set("LOGIN_AFTEREXP", -1);
            aaaPwdProfileRow.set("UPDATE_INTERVAL", -1);
            aaaPwdProfileRow.set("CHPASSWD_ONFL", false);
            aaaPwdProfileRow.set("NUMOF_OLDPASSWD", -1);
            profileDO.updateRow(aaaPwdProfileRow);
            persistense.update(profileDO);

            crit = new Criteria(Column.getColumn("AaaAccAdminProfile", "ACCOUNTPROFILE_ID"),2L, QueryConstants.EQUAL);
            DataObject aaaACAdminProfileDO = DataAccess.get("AaaAccAdminProfile", crit);
            Row aaaACAdminProfileRow = aaaACAdminProfileDO.getRow("AaaAccAdminProfile");
            aaaACAdminProfileRow.set("ALLOWED_BADLOGIN", -1);
            aaaACAdminProfileDO.updateRow(aaaACAdminProfileRow);
            persistense.update(aaaACAdminProfileDO);

            // Null criteria select every locked account, so all lock entries and their
            // account-locked notifications are cleared.
            deleteLockedACNNotificationEntry((Criteria)null);
        }
        securityInfoDO.updateRow(securityInfoRow);
        persistense.update(securityInfoDO);
	}

    /**
     * Delegates entirely to LoginUtil, which defines the input and result format.
     */
    public JSONObject unlockAccount(JSONObject json) throws Exception {
        return LoginUtil.getInstance().unlockAccount(json);
    }

    /**
     * Duplicates are kept: invalidating "a" twice and removing it once leaves one "a", since
     * ArrayList.remove drops only the first match.
     */
    public synchronized void invalidateSession(String ssoId) throws Exception {
        inactiveSessionIDs.add(ssoId);
    }

    public synchronized void removeSession(String ssoId) throws Exception {
        inactiveSessionIDs.remove(ssoId);
    }

    /**
     * Returns the list itself, not a copy, so later invalidateSession and removeSession calls show
     * up in it.
     */
    public List getAllInactiveSessionIDs() throws Exception {
        return inactiveSessionIDs;
    }

    /**
     * Looks up one init-param in web.xml, opened by a path relative to the working directory (one
     * level up, then server/default/conf) rather than serverHome. Returns the text of the first
     * param-value whose param-name equals headerName exactly, with case counted. Returns null when
     * no name matches or on any error, which is printed.
     */
    public String getHeaderValue (String headerName) {
        FileInputStream fis     = null;
        try{
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder        builder      = VulnerabilityUtil.getInstance().applyXXEFix(docFactory);
            fis = new FileInputStream(".." + File.separator +"server"+ File.separator + "default" + File.separator + "conf" + File.separator  + "web.xml");
            InputSource is  = new InputSource(fis);
            Document doc    = builder.parse(is);
            NodeList nodes  = doc.getElementsByTagName("init-param");
            for (int i = 0; i < nodes.getLength(); i++) {
                String hName = ((Element) nodes.item(i)).getElementsByTagName("param-name").item(0).getFirstChild().getNodeValue();
                    if(hName.equals(headerName)) {
                    return ((Element) nodes.item(i)).getElementsByTagName("param-value").item(0).getFirstChild().getNodeValue();
                }
            }
            return null;
    } catch (Exception error) {
            error.printStackTrace();
            return null;
    } finally {
        if(fis!=null) {
            try {
                fis.close();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
}
