/*
 * Copies Salesforce accounts and contacts into local customer accounts and contacts through the
 * Salesforce REST API, started through execute. execute gets an OAuth token, picks the newest API
 * version and loads the field mapping from Salesforce_Fields.xml. On a module's first run it loads
 * every record; after that it reads only the updated and deleted windows since checkpoints kept in
 * ServiceConfig. Records are merged into a matching local record or added, with Scrm_SCP_Account
 * and Scrm_SCP_Contact tying local ids to Salesforce ids. The partosub map, filled while accounts
 * are handled, later becomes SubAccount and SUBACCOUNT_SALESFORCE rows.
 */
package com.calvodex.supportcenter.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.api.APIUtil;
import com.adventnet.servicedesk.customer.util.CustomersUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.ServicesUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.CommonUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.actionplugin.executor.DefaultActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Instance fields carry one run's state between methods, so the order in execute matters:
 * accessTokenGenerator fills the token, instance URL and config flags,
 * getSalesforceAPIVersionNumber then fills version, and readXMLFile plus getModifiedFieldsForAPI
 * fill the field and type maps before any record is read.
 */
public class SalesforceIntegration extends DefaultActionInterface {
    private static Logger logger = Logger.getLogger(SalesforceIntegration.class.getName());
    String emptyStr = "";
    /**
     * Set by accessTokenGenerator and replaced whenever a call answers INVALID_SESSION_ID and a
     * new token is fetched; every later REST URL is built from instanceUrl and sent with
     * accessToken.
     */
    String accessToken = "";
    String instanceUrl = "";
    /**
     * Flags read as text from the Salesforce service config in accessTokenGenerator; execute and
     * the add and update paths compare them with "true" and "false", so they stay null until the
     * first token request has run.
     */
    String accountsModule = null;
    String contactsModule = null;
    String firstTimeAccounts = null;
    String firstTimeContacts = null;
    String override = null;
    /**
     * Highest API version reported by the instance, as Double text such as "42.0", placed after
     * "/v" in every data URL.
     */
    String version = null;
    /**
     * Maps a local field key, after getModifiedFieldsForAPI renames it, to the Salesforce field
     * name given as the param value in the XML.
     */
    JSONObject accFields;
    JSONObject contactFields;
    /**
     * Maps the same local keys to the param type text from the XML; fieldTypeChanger converts only
     * the keys whose type is "Date".
     */
    JSONObject accountTypes = new JSONObject();
    JSONObject contactTypes = new JSONObject();
    /**
     * Salesforce account id to Salesforce parent id, or the text "null" when the record has no
     * parent, because record turns JSON nulls into that text.
     */
    Map<String, String> partosub = new HashMap<String, String>();
    Long defaultDeptId = null;

    /**
     * Runs one sync pass and returns the same success message whatever each section did; failures
     * that are not caught in the helpers leave execute by exception.
     */
    @Override
    public JSONObject execute(ExecutorData executorData) throws Exception {
        logger.log(Level.INFO, "inside SalesforceIntegration::::::::;");
        String start = null;
        String end = null;
        Long serviceId = null;
        // Every added, edited or deleted record uses this department, so it is read before any
        // helper runs.
        defaultDeptId = ServiceDeskUtil.getInstance().getDefaultDepartmentID();
        JSONObject returnMessage = new JSONObject();
        returnMessage.put("message", "Integration done successfully");
        // Must come first: the version lookup and every later URL need instanceUrl and
        // accessToken, and the module and first-time flags checked below are loaded by this call.
        accessTokenGenerator();
        getSalesforceAPIVersionNumber();
        accFields = readXMLFile("Accounts");
        // Field names are renamed from XML labels to local keys, for example "Account Name"
        // becomes customerName; the type map gets the same renaming so its keys match the property
        // keys that fieldTypeChanger later looks up.
        accFields = getModifiedFieldsForAPI(accFields, "Accounts");
        accountTypes = getModifiedFieldsForAPI(accountTypes, "Accounts");
        contactFields = readXMLFile("Contacts");
        contactFields = getModifiedFieldsForAPI(contactFields, "Contacts");
        contactTypes = getModifiedFieldsForAPI(contactTypes, "Contacts");
        logger.log(Level.INFO, "printing the accFields JSONObject {0}", accFields);
        logger.log(Level.INFO, "printing the contactFields JSON Object {0}", contactFields);
        // The pattern writes a literal "+00:00", and the UTC zone set next makes the formatted
        // fields match that label.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+00:00'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        serviceId = ServicesUtil.getInstance().getServiceID("Salesforce");
        // First run for accounts: the checkpoints are stored as the time before the full load
        // starts, so records changed while the load runs fall inside the next incremental window.
        if (accountsModule.equals("true") && firstTimeAccounts.equals("true")) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            start = dateFormat.format(calendar.getTime());
            // replaceAll takes a regex, so the plus is escaped; each ':' becomes %3A and the '+'
            // becomes %2B, so HH:mm:ss turns into HH%3Amm%3Ass and the value can go straight into
            // the start and end query parameters.
            start = start.replaceAll(":", "%3A").replaceAll("\\+", "%2B");
            ServicesUtil.getInstance().addServiceConfigValue(serviceId.toString(), "latestDateAccountUpdate", start);
            ServicesUtil.getInstance().addServiceConfigValue(serviceId.toString(), "latestDateAccountDelete", start);
            firstTimeSync("Account");//this API is to get all available accounts at the time of first sync
            // After every account is loaded, partosub holds each one's Salesforce parent; "add"
            // mode drops parentless entries, records the raw pairs and flattens the chains before
            // addsubAccountsToDB writes SubAccount rows.
            accountTosubAccountMapping("add");
            addsubAccountsToDB();
            // Turning the flag off in the config keeps later runs from reloading everything.
            ServicesUtil.getInstance().updateServiceConfigValue(serviceId.toString(), "firstTimeAccounts", "false");
        }
        if (contactsModule.contains("true") && firstTimeContacts.equals("true")) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            start = dateFormat.format(calendar.getTime());
            start = start.replaceAll(":", "%3A").replaceAll("\\+", "%2B");
            ServicesUtil.getInstance().addServiceConfigValue(serviceId.toString(), "latestDateContactUpdate", start);
            ServicesUtil.getInstance().addServiceConfigValue(serviceId.toString(), "latestDateContactDelete", start);
            firstTimeSync("Contact");
            ServicesUtil.getInstance().updateServiceConfigValue(serviceId.toString(), "firstTimeContacts", "false");
        }
        // All four checkpoints share one ServiceConfig query, told apart by SERVICEPARAMETER; it
        // runs after the first-time blocks, so checkpoints stored above are seen.
        Criteria accountDelete = new Criteria(Column.getColumn("ServiceConfig", "SERVICEPARAMETER"), "latestDateAccountDelete", QueryConstants.EQUAL);
        Criteria accountUpdate = new Criteria(Column.getColumn("ServiceConfig", "SERVICEPARAMETER"), "latestDateAccountUpdate", QueryConstants.EQUAL);
        Criteria contactUpdate = new Criteria(Column.getColumn("ServiceConfig", "SERVICEPARAMETER"), "latestDateContactUpdate", QueryConstants.EQUAL);
        Criteria contactDelete = new Criteria(Column.getColumn("ServiceConfig", "SERVICEPARAMETER"), "latestDateContactDelete", QueryConstants.EQUAL);
        Criteria moduleCriteria = accountDelete.or(accountUpdate).or(contactUpdate).or(contactDelete);
        SelectQueryImpl sq1 = new SelectQueryImpl(new Table("ServiceConfig"));
        sq1.setCriteria(moduleCriteria);
        sq1.addSelectColumn(Column.getColumn("ServiceConfig", "*"));
        DataObject latestTime = ResourcesUtil.getInstance().getPersistenceRemote().get(sq1);
        // firstTimeAccounts is the value loaded by the latest accessTokenGenerator call, so after
        // a first-time load in this same run it still reads "true" unless a token refresh re-read
        // the configuration, and the incremental pass then waits for the next run.
        if (firstTimeAccounts.equals("false") && accountsModule.contains("true")) {
            end = dateFormat.format(new Date());
            end = end.replaceAll(":", "%3A").replaceAll("\\+", "%2B");
            logger.log(Level.INFO, "entering into the accounts delete section of salesforce:::::::::");
            // start is taken from the stored checkpoint; if the query found no ServiceConfig rows
            // it keeps whatever value it already had.
            if (latestTime.containsTable("ServiceConfig")) {
                Row latestDateAccountDelete = latestTime.getRow("ServiceConfig", accountDelete);
                start = (String) latestDateAccountDelete.get("PARAMVALUE");
            }
            // The deleted endpoint answers with deletedRecords, each carrying an id, and with
            // latestDateCovered when the window was processed.
            String deletes = getResponseObjectFromURL(instanceUrl + "/services/data/v" + version + "/sobjects/Account/deleted/?start=" + start + "&end=" + end, "GET", emptyStr, accessToken);
            JSONObject delResult = new JSONObject(new JSONTokener(deletes));
            // A single retry after a fresh token; a second failure shows up when the expected
            // array is read below.
            if (delResult.has("errorCode") && delResult.getString("errorCode").equals("INVALID_SESSION_ID")) {
                accessTokenGenerator();
                deletes = getResponseObjectFromURL(instanceUrl + "/services/data/v" + version + "/sobjects/Account/deleted/?start=" + start + "&end=" + end, "GET", emptyStr, accessToken);
                delResult = new JSONObject(new JSONTokener(deletes));
            }
            JSONArray delRecords = delResult.getJSONArray("deletedRecords");
            deleteAccounts(delRecords);
            // The checkpoint moves to the end that was sent only when the answer holds
            // latestDateCovered; otherwise the same start is reused next run and the window is
            // asked for again.
            if (delResult.has("latestDateCovered")) {
                ServicesUtil.getInstance().updateServiceConfigValue(serviceId.toString(), "latestDateAccountDelete", end);
            } //if
            // A fresh end is taken after deletes are done, so the update window runs from its own
            // checkpoint to the current time.
            end = dateFormat.format(new Date());
            end = end.replaceAll(":", "%3A").replaceAll("\\+", "%2B");
            logger.log(Level.INFO, "entering into the accounts update section of salesforce:::::::::");
            if (latestTime.containsTable("ServiceConfig")) {
                Row latestDateAccountUpdate = latestTime.getRow("ServiceConfig", accountUpdate);
                start = (String) latestDateAccountUpdate.get("PARAMVALUE");
            }
            String updateAccs = getResponseObjectFromURL(instanceUrl + "/services/data/v" + version + "/sobjects/Account/updated/?start=" + start + "&end=" + end, "GET", emptyStr, accessToken);
            JSONObject chresult = new JSONObject(new JSONTokener(updateAccs));
            if (chresult.has("errorCode") && chresult.getString("errorCode").equals("INVALID_SESSION_ID")) {
                accessTokenGenerator();
                updateAccs = getResponseObjectFromURL(instanceUrl + "/services/data/v" + version + "/sobjects/Account/updated/?start=" + start + "&end=" + end, "GET", emptyStr, accessToken);
                chresult = new JSONObject(new JSONTokener(updateAccs));
            }
            // The updated endpoint answers with a plain array of record ids under "ids".
            JSONArray accUpIds = chresult.getJSONArray("ids");
            updateAccounts(accUpIds);
            // Hierarchy work runs only when some account changed; updateAccountById added those
            // accounts' parent ids to partosub.
            if (accUpIds.length() > 0) {
                accountTosubAccountMapping("update");
                updatesubAccountsToDB();
            }
            if (chresult.has("latestDateCovered")) {
                ServicesUtil.getInstance().updateServiceConfigValue(serviceId.toString(), "latestDateAccountUpdate", end);
            } //if
        } //if
        // Contacts go through updates first and then deletes, each with its own window and
        // checkpoint, the reverse of the account order.
        if (firstTimeContacts.equals("false") && contactsModule.contains("true")) {
            end = dateFormat.format(new Date());
            end = end.replaceAll(":", "%3A").replaceAll("\\+", "%2B");
            logger.log(Level.INFO, "entering into the contacts update section of salesforce:::::::::");
            if (latestTime.containsTable("ServiceConfig")) {
                Row latestDateContactUpdate = latestTime.getRow("ServiceConfig", contactUpdate);
                start = (String) latestDateContactUpdate.get("PARAMVALUE");
            }
            String updateConts = getResponseObjectFromURL(instanceUrl + "/services/data/v" + version + "/sobjects/Contact/updated/?start=" + start + "&end=" + end, "GET", "", accessToken);
            JSONObject upcResult = new JSONObject(new JSONTokener(updateConts));
            if (upcResult.has("errorCode") && upcResult.getString("errorCode").equals("INVALID_SESSION_ID")) {
                accessTokenGenerator();
                updateConts = getResponseObjectFromURL(instanceUrl + "/services/data/v" + version + "/sobjects/Contact/updated/?start=" + start + "&end=" + end, "GET", emptyStr, accessToken);
                upcResult = new JSONObject(new JSONTokener(updateConts));
            }
            // Each id is fetched in full in updateContacts and added when no local contact is
            // mapped to it yet.
            JSONArray conUpIds = upcResult.getJSONArray("ids");
            updateContacts(conUpIds);
            if (upcResult.has("latestDateCovered")) {
                ServicesUtil.getInstance().updateServiceConfigValue(serviceId.toString(), "latestDateContactUpdate", end);
            } //if
            end = dateFormat.format(new Date());
            end = end.replaceAll(":", "%3A").replaceAll("\\+", "%2B");
            logger.log(Level.INFO, "entering into the contacts delete section of salesforce:::::::::");
            if (latestTime.containsTable("ServiceConfig")) {
                Row latestDateContactDelete = latestTime.getRow("ServiceConfig", contactDelete);
                start = (String) latestDateContactDelete.get("PARAMVALUE");
            }
            String deleteConts = getResponseObjectFromURL(instanceUrl + "/services/data/v" + version + "/sobjects/Contact/deleted/?start=" + start + "&end=" + end, "GET", emptyStr, accessToken);
            JSONObject delcResult = new JSONObject(new JSONTokener(deleteConts));
            if (delcResult.has("errorCode") && delcResult.getString("errorCode").equals("INVALID_SESSION_ID")) {
                accessTokenGenerator();
                deleteConts = getResponseObjectFromURL(instanceUrl + "/services/data/v" + version + "/sobjects/Contact/deleted/?start=" + start + "&end=" + end, "GET", emptyStr, accessToken);
                delcResult = new JSONObject(new JSONTokener(deleteConts));
            }
            // Mapped contacts are removed locally; deleted ids with no mapping are passed over.
            JSONArray delcRecords = delcResult.getJSONArray("deletedRecords");
            deleteContacts(delcRecords);
            if (delcResult.has("latestDateCovered")) {
                ServicesUtil.getInstance().updateServiceConfigValue(serviceId.toString(), "latestDateContactDelete", end);
            } //if
        } //if
        return returnMessage;
    }//method

    /**
     * A record as the sync reads it: an empty field, which Salesforce sends as JSON null, reads as
     * the text "null" through getString.
     */
    private static JSONObject record(String json) throws Exception {
        JSONObject record = new JSONObject(new JSONTokener(json));
        // Only values of keys that are already present are replaced, so walking the keys while
        // calling put does not change the key set.
        for (Iterator<?> keys = record.keys(); keys.hasNext();) {
            String key = (String) keys.next();
            if (record.isNull(key)) {
                record.put(key, "null");
            }
        }
        return record;
    }

    /**
     * Builds the request map that CommonUtil.getResponseObject sends and returns its answer as
     * text; the caller parses JSON from it.
     */
    public static String getResponseObjectFromURL(String url, String requestType, String content, String accToken) throws Exception {
        HashMap hmp = new HashMap();
        hmp.put("url", url);
        hmp.put("requestType", requestType);
        boolean ishttps = false;
        // The https flag follows the URL scheme, checked case-insensitively.
        if (url.toLowerCase().startsWith("https:")) {
            ishttps = true;
        }
        hmp.put("ishttps", ishttps);
        // A null or empty body leaves "content" out of the map; GET calls pass emptyStr here.
        if (content != null && !"".equals(content)) {
            hmp.put("content", content);
        }
        // The token request passes emptyStr as the token, so it goes without an authorization
        // entry; every other call sends "OAuth " followed by the token.
        if (accToken != null && !"".equals(accToken)) {
            hmp.put("authorization", "OAuth " + accToken);
        }
        String jsonString = null;
        jsonString = (String) CommonUtil.getInstance().getResponseObject(hmp);
        return jsonString;
    }//method

    /**
     * Reads the mapping for one module from conf/Salesforce_Fields.xml under the server root: the
     * child element whose name attribute equals the module, and each of its param children with
     * name, value and optional type. It returns name to value and, as a side effect, puts name to
     * type into accountTypes or contactTypes.
     */
    private JSONObject readXMLFile(String module) throws Exception {
        String homeDir = SDDataManager.getInstance().getRootDir() + File.separator;
        String confDir = homeDir + File.separator + "server" + File.separator + "default" + File.separator + "conf" + File.separator;
        String fileName = "Salesforce_Fields.xml";
        Document document = CommonUtil.getInstance().getXmlDocument(confDir + fileName);
        JSONObject fieldJSON = new JSONObject();
        document.getDocumentElement().normalize();
        Element rootElement = document.getDocumentElement();
        NodeList ListOfModules = rootElement.getChildNodes();
        for (int i = 0; i < ListOfModules.getLength(); i++) {
            Node node = ListOfModules.item(i);
            // Whitespace text nodes have no attributes, so the hasAttributes check keeps them out
            // of the name lookup.
            if (node.hasAttributes() && node.getAttributes().getNamedItem("name").getNodeValue().equals(module)) {
                NodeList AccountFields = node.getChildNodes();
                for (int j = 0; j < AccountFields.getLength(); j++) {
                    if ("param".equals(AccountFields.item(j).getNodeName())) {
                        String key = null;
                        String value = null;
                        String type = null;
                        NodeList nv = AccountFields.item(j).getChildNodes();
                        for (int l = 0; l < nv.getLength(); l++) {
                            if ("name".equals(nv.item(l).getNodeName())) {
                                key = nv.item(l).getTextContent();
                            }
                            if ("value".equals(nv.item(l).getNodeName())) {
                                value = nv.item(l).getTextContent();
                            }
                            if ("type".equals(nv.item(l).getNodeName())) {
                                type = nv.item(l).getTextContent();
                            }
                            // The put runs after each child of a param, so one param can write its
                            // key several times; later writes give the same pair, and a param
                            // without both name and value adds nothing.
                            if (key != null && value != null) {
                                fieldJSON.put(key, value);
                            } //if
                            // A type is stored under the key read so far, so it relies on name
                            // appearing before type within the param.
                            if (type != null) {
                                if (module.equals("Accounts")) {
                                    accountTypes.put(key, type);
                                } else if (module.equals("Contacts")) {
                                    contactTypes.put(key, type);
                                }
                            }
                        } //for
                    } //if
                } //for
            } //if
        } //for

        return fieldJSON;
    }//readXMLFile

    /**
     * Password-grant token request; Salesforce expects the password immediately followed by the
     * user security token. It also reloads the module, first-time and override flags, so every
     * token refresh during a run re-reads the configuration. Failures are logged and rethrown,
     * so the run does not go on with an empty or stale token and instance URL.
     */
    private void accessTokenGenerator() throws Exception {
        String username = null;
        String password = null;
        String clientId = null;
        String clientSecret = null;
        String userSecret = null;
        // Token requests go to the production login host unless the setting sd.salesforce.url names another.
        String environment = System.getProperty("sd.salesforce.url", "https://login.salesforce.com");
        String tokenUrl = environment + "/services/oauth2/token";
        JSONObject authResponse = null;
        HashMap<String, String> hash = ServicesUtil.getInstance().getServiceConfigDetails("Salesforce");
        // With no config row the credentials stay null, and the encoding step below throws; the
        // catch logs that and rethrows.
        if (!(hash.isEmpty()) && hash.containsKey("SERVICEID")) {
            username = hash.get("username");
            password = hash.get("password");
            clientId = hash.get("clientId");
            clientSecret = hash.get("consumerSecretKey");
            userSecret = hash.get("userSecretToken");
            accountsModule = hash.get("accounts");
            contactsModule = hash.get("contacts");
            override = hash.get("override");
            firstTimeAccounts = hash.get("firstTimeAccounts");
            firstTimeContacts = hash.get("firstTimeContacts");
        } //if
        else {
            logger.log(Level.INFO, ":::::::::Access Token Not configured Properly");
        }//else
        String response = null;
        try {
            // Form body for the OAuth password grant; each value is URL-encoded, and the password
            // value is the password followed directly by the user security token.
            String content = "grant_type=password" + "&client_id=" + URLEncoder.encode(clientId, "UTF-8") + "&client_secret=" + URLEncoder.encode(clientSecret, "UTF-8") + "&username=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password + emptyStr + userSecret, "UTF-8");
            response = getResponseObjectFromURL(tokenUrl, "POST", content, emptyStr);
            authResponse = new JSONObject(new JSONTokener(response));
            // getString throws when the answer holds no access_token, for example an error reply,
            // which makes the catch rethrow instead of keeping the previous token.
            accessToken = authResponse.getString("access_token");
            instanceUrl = authResponse.getString("instance_url");
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception caught in the method accessTokenGenerator {0}", e.getMessage());
            throw e;
        }
    }//method

    /**
     * Pages through "SELECT Id from <module>" and fetches each record in full; later pages come
     * from nextRecordsUrl. Any failure is logged, ends the walk and is rethrown, keeping what was
     * already added.
     */
    private void firstTimeSync(String module) throws Exception {
        String nextRecordsUrl = null;
        // A SOQL query for ids only; each record is fetched in full afterwards by the fetcher for
        // its module.
        String content = "SELECT Id from " + module;
        content = URLEncoder.encode(content, "UTF-8");
        String result;
        try {
            result = getResponseObjectFromURL(instanceUrl + "/services/data/v" + version + "/query?q=" + content, "GET", emptyStr, accessToken);
            JSONObject response = new JSONObject(new JSONTokener(result));
            // The first page of ids is handled before any later page is asked for.
            JSONArray results = response.getJSONArray("records");
            if (module.equalsIgnoreCase("Account")) {
                salesforceAccountsRecordFetcher(results);
            } else if (module.equalsIgnoreCase("Contact")) {
                salesforceContactsRecordFetcher(results);
            }
            // More pages: queryGenerator follows nextRecordsUrl and calls itself once per page
            // until an answer has none.
            if (response.has("nextRecordsUrl")) {
                nextRecordsUrl = response.getString("nextRecordsUrl");
                queryGenerator(nextRecordsUrl, module);
            }//if
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, "Exception caught in firstTimeSync {0}", e.getMessage());
            throw e;
        }//catch
    }//method

    /**
     * Fetches one later page of query results, hands its ids to the module's fetcher, then
     * recurses while the answer carries another nextRecordsUrl; an expired session gets one retry
     * after a new token.
     */
    private void queryGenerator(String nextRecordsUrl, String module) throws Exception {
        // nextRecordsUrl is a path on the instance, so it is prefixed with instanceUrl and needs
        // no version or query text.
        String result = getResponseObjectFromURL(instanceUrl + emptyStr + nextRecordsUrl, "GET", emptyStr, accessToken);
        JSONObject response = new JSONObject(new JSONTokener(result));
        if (response.has("errorCode") && response.getString("errorCode").equals("INVALID_SESSION_ID")) {
            accessTokenGenerator();
            result = getResponseObjectFromURL(instanceUrl + emptyStr + nextRecordsUrl, "GET", emptyStr, accessToken);
            response = new JSONObject(new JSONTokener(result));
        }
        JSONArray listOfIds = response.getJSONArray("records");
        if (module.equalsIgnoreCase("Account")) {
            salesforceAccountsRecordFetcher(listOfIds);
        } else if (module.equals("Contact")) {
            salesforceContactsRecordFetcher(listOfIds);
        } //else if
        if (response.has("nextRecordsUrl")) {
            nextRecordsUrl = response.getString("nextRecordsUrl");
            queryGenerator(nextRecordsUrl, module);
        }//if
    }//queryGenerator

    /**
     * Fetches each listed account in full and adds or merges it; a failure on one record is logged
     * and the loop moves on, so one bad record does not stop the page.
     */
    private void salesforceAccountsRecordFetcher(JSONArray allAccountIds) throws Exception {
        int accLen = allAccountIds.length();
        for (int i = 0; i < accLen; i++) {
            try {
                String accId = getResponseObjectFromURL(instanceUrl + "/services/data/v" + version + "/sobjects/Account/" + allAccountIds.getJSONObject(i).getString("Id"), "GET", emptyStr, accessToken);
                JSONObject sf_account = record(accId);
                addAccountById(sf_account);
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception getting Salesforce Account  {0}", e.getMessage());
            } //catch
        } //for
    }//method

    /**
     * Adds or merges one Salesforce account locally. Non-null mapped fields go into the details
     * map, date fields are converted and custom fields split into udf maps. If an account with the
     * same name exists locally and has no Salesforce mapping it is merged and mapped, otherwise a
     * new account is added under the first free name with a numeric suffix.
     */
    private String addAccountById(JSONObject sf_account) throws Exception {
        int nameCount = 1; //for account duplication
        Long accountId = null;
        Long ifpresent = null;
        HashMap accDetails = new HashMap();
        Properties accProperties = new Properties();
        Iterator<String> keys = accFields.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String val = accFields.getString(key);
            // '$' becomes '\0', which trim() then drops from the ends
            val = val.replace('$', '\0').trim();
            // Fields Salesforce left empty read as "null" here and are skipped, so adding never
            // writes empty values; getString throws if the record lacks the mapped field.
            if (!sf_account.getString(val).equals("null")) {
                // Industry is stored as the id of a local industry found by the Salesforce
                // Industry text, or of one added with that text.
                if (key.equals("customerIndustry")) {
                    Long industryID = APIUtil.checkIndustry(sf_account.getString("Industry"));
                    industryID = (industryID == null) ? APIUtil.addIndustry(sf_account.getString("Industry"), null) : industryID;
                    accDetails.put("customerIndustry", industryID.toString());
                } //if
                else {
                    accDetails.put(key, sf_account.getString(val));
                    accProperties.put(key, sf_account.getString(val));
                }//else
            } //if
        } //while
        // Every processed account records its parent, "null" when it has none;
        // accountTosubAccountMapping later turns these into hierarchy rows.
        partosub.put(sf_account.getString("Id"), sf_account.getString("ParentId"));
        accDetails.put("departmentID", defaultDeptId);
        accProperties = fieldTypeChanger(accProperties, "Account");
        HashMap hmp = handleCustomFields(accProperties, "Accounts");
        accDetails.put("udfMap", hmp.get("udfMap"));
        accDetails.put("globalUdfMap", hmp.get("globalUdfMap"));
        String name = sf_account.getString("Name");
        // Local account id found for the Salesforce name; the loop below asks whether that account
        // already has a Salesforce mapping.
        Long tempAccId = APIUtil.checkAccount(name);
        // ifpresent stays null, so the loop runs while an account with the current candidate name
        // exists locally.
        while (ifpresent != APIUtil.checkAccount(name)) {
            String salesforceResult = getSalesforceAccountId(tempAccId);
            // The name matches a local account not yet tied to Salesforce: it is merged instead of
            // duplicated, and the mapping row makes later updates find it by Salesforce id.
            if (salesforceResult == null) {
                accDetails.put("customerID", tempAccId);
                accDetails.put("customerName", name);
                accDetails.put("doorNumber", emptyStr);
                accDetails.put("landmark", emptyStr);
                // Override on: every mapped field from Salesforce is written over the local
                // account.
                if (override.equals("true")) {
                    APIUtil.editAccount(accDetails);
                    scrmScpAccountMapping(tempAccId, sf_account.getString("Id"));
                    return "account merged";
                } //if
                // Override off: only local fields that are blank receive Salesforce values,
                // through overrideFalseAccountUpdate.
                if (override.equals("false")) {
                    sf_account.put("customerID", tempAccId);
                    overrideFalseAccountUpdate(sf_account, accDetails);
                    scrmScpAccountMapping(tempAccId, sf_account.getString("Id") /*salesforce Id*/);
                    return "account merged";
                } //if
            } //if
            // The name is taken by a mapped account, so suffixes are tried: a Salesforce name N
            // becomes N_1, then N_2, until no local account has that name.
            name = sf_account.getString("Name") + "_" + nameCount;
            nameCount++;
        }//while
        accDetails.put("customerName", name);
        accDetails.put("doorNumber", emptyStr);
        accDetails.put("landmark", emptyStr);
        // The add happens only when this Salesforce id is not yet mapped, so a record seen twice
        // is not added twice.
        if (checkAccount(sf_account.getString("Id")) == null) {
            accountId = APIUtil.addAccount(accDetails);
            scrmScpAccountMapping(accountId, sf_account.getString("Id") /*salesforce Id*/);
        } //if
        return "accountAdded";
    }//method

    /**
     * Turns partosub into hierarchy rows' source data. "update" first removes stored links for
     * accounts whose Salesforce parent was cleared; both modes drop parentless entries and store
     * the raw pairs in SUBACCOUNT_SALESFORCE, and "update" then reloads every stored pair so
     * unchanged accounts take part. Finally chains are collapsed; any exception is logged and not
     * rethrown.
     */
    private void accountTosubAccountMapping(String mode) throws Exception {
        try {
            if (mode.equals("update")) {
                logger.log(Level.INFO, "Printing the partoshub hashmap : " + partosub);
                Iterator<String> itr = partosub.keySet().iterator();
                while (itr.hasNext()) {
                    String key = itr.next();
                    String value = partosub.get(key);
                    Long check = null;
                    // The Salesforce parent is gone: if the local account still has a SubAccount
                    // parent, processZero deletes both stored links.
                    if (value.equals("null")) {
                        check = checkSubaccount(checkAccount(key));
                        if (check != null) {
                            processZero(key);
                        }

                    }
                }
                processNull();
                decoitsubAccountsSFToDB();

                // Reloading after the write brings back the pairs of accounts not changed in this
                // run, so chains that pass through them can still be collapsed.
                decoitsubAccountsSFFromDB();
            } else if (mode.equals("add")) {
                processNull();
                decoitsubAccountsSFToDB();
            }
            // Collapses one level per entry: with A→B and B→C, handling key B rewrites A's value
            // to C. Only values change through setValue, so iterating the entry set while doing it
            // is allowed.
            Iterator<String> allkeys = partosub.keySet().iterator();
            while (allkeys.hasNext()) {
                String key = allkeys.next();
                String value = partosub.get(key);
                if (value.equals("null")) {
                    continue;
                } //if
                for (Map.Entry<String, String> checker : partosub.entrySet()) {
                    if (checker.getValue().equals(key)) {
                        checker.setValue(value);
                    } //if
                } //for
            }//while
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, "There is an Exception in accountTosubAccountMapping method()");
        }

    }//method

    /**
     * Applies an updated Salesforce account. customerID "noValue" sends it to addAccountById; a
     * local id updates that account, writing empty text for fields Salesforce left empty so
     * cleared values are cleared locally too. Override decides between a full edit and filling
     * blanks only.
     */
    private String updateAccountById(JSONObject sf_account) throws Exception {
        Long ifpresent = null;
        HashMap accDetails = new HashMap();
        Properties accProperties = new Properties();
        if (sf_account.has("customerID") && sf_account.getString("customerID").equals("noValue")) {
            addAccountById(sf_account);
        } else if (sf_account.has("customerID") && !sf_account.getString("customerID").equals("noValue")) {
            Iterator<String> keys = accFields.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String val = accFields.getString(key);
                val = val.replace('$', '\0').trim();
                // An empty Salesforce industry sets the local industry to "0" and skips the
                // lookup.
                if (key.equals("customerIndustry")) {
                    if (sf_account.getString("Industry").equals("null")) {
                        accDetails.put("customerIndustry", "0");
                        continue;
                    }
                    Long industryID = APIUtil.checkIndustry(sf_account.getString("Industry"));
                    industryID = (industryID == null) ? APIUtil.addIndustry(sf_account.getString("Industry"), null) : industryID;
                    accDetails.put("customerIndustry", industryID.toString());
                } //if
                else {
                    // Unlike the add path, empty Salesforce values are kept as empty text so the
                    // edit clears them.
                    if (sf_account.getString(val).equals("null")) {
                        accDetails.put(key, emptyStr);
                        accProperties.put(key, emptyStr);
                    } else {
                        accDetails.put(key, sf_account.getString(val));
                        accProperties.put(key, sf_account.getString(val));
                    }
                }//else
            } //while
            partosub.put(sf_account.getString("Id"), sf_account.getString("ParentId"));
            accDetails.put("departmentID", defaultDeptId);
            accProperties = fieldTypeChanger(accProperties, "Account");
            HashMap hmp = handleCustomFields(accProperties, "Accounts");
            accDetails.put("udfMap", hmp.get("udfMap"));
            accDetails.put("globalUdfMap", hmp.get("globalUdfMap"));
            int upnameCount = 1;
            String scpName = APIUtil.getAccountName(sf_account.getLong("customerID"));
            // Override on: the local name stays when it equals the Salesforce name; otherwise the
            // first suffix variant that no other local account uses is taken, and reaching the
            // account's own current name also ends the search.
            if (override.equals("true")) {
                if (scpName.equals(sf_account.getString("Name"))) {
                    accDetails.put("customerName", scpName);
                } //if
                else {
                    String name = sf_account.getString("Name");
                    while (ifpresent != APIUtil.checkAccount(name) && !scpName.equals(name)) {
                        name = sf_account.getString("Name") + "_" + upnameCount;
                        upnameCount++;

                    } //while
                    accDetails.put("customerName", name);
                } //else
                accDetails.put("customerID", sf_account.get("customerID"));
                accDetails.put("doorNumber", emptyStr);
                accDetails.put("landmark", emptyStr);
                APIUtil.editAccount(accDetails);
                return "accountUpdatedTrue";
            } //if
            // Override off: only local fields that are blank are filled, and the local name is
            // kept.
            if (override.equals("false")) {
                overrideFalseAccountUpdate(sf_account, accDetails);
                return "accountUpdatedFalse";
            }
        }//if
        return "updated";
    }//method for account updation

    /**
     * Writes a SubAccount row for every entry left in partosub, updating the parent of an existing
     * row or adding a new row; both ids are local ids found through the Salesforce mapping. A
     * failure on one entry is logged and the loop goes on.
     */
    private void addsubAccountsToDB() throws Exception {
        Iterator<String> allkeys = partosub.keySet().iterator();
        while (allkeys.hasNext()) {
            try {
                DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                String key = allkeys.next();
                SelectQueryImpl sq = new SelectQueryImpl(new Table("SubAccount"));
                Criteria c = new Criteria(Column.getColumn("SubAccount", "SUBACCOUNTID"), checkAccount(key), QueryConstants.EQUAL);
                sq.setCriteria(c);
                sq.addSelectColumn(Column.getColumn("SubAccount", "*"));
                DataObject obj = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
                // An existing row keeps its sub id and only its parent changes, followed by
                // continue so no second row is added.
                if (obj.containsTable("SubAccount")) {
                    Row subAccRow = obj.getRow("SubAccount");
                    subAccRow.set("PARENTACCOUNTID", checkAccount(partosub.get(key)));
                    obj.updateRow(subAccRow);
                    ResourcesUtil.getInstance().getPersistenceRemote().update(obj);
                    continue;
                }
                Row r_sa = new Row("SubAccount");
                r_sa.set("SUBACCOUNTID", checkAccount(key));
                r_sa.set("PARENTACCOUNTID", checkAccount(partosub.get(key)));
                dobj1.addRow(r_sa);
                ResourcesUtil.getInstance().getPersistenceRemote().add(dobj1);
            } catch (Exception e) {
                logger.log(Level.SEVERE, " Error while asigning the Sub Account(s) to the Primary Account. : ", e);
                e.printStackTrace();
            } //catch
        }
    }//method

    /**
     * Stores the link between a local account id and a Salesforce account id; checkAccount and
     * getSalesforceAccountId read it in both directions.
     */
    private void scrmScpAccountMapping(Long accountId, String salesforceId) throws Exception {
        DataObject addtoScrmScpAccount = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
        Row r_s = new Row("Scrm_SCP_Account");
        r_s.set("SCPACCOUNTID", accountId);
        r_s.set("SCRMACCOUNTID", salesforceId);
        addtoScrmScpAccount.addRow(r_s);
        ResourcesUtil.getInstance().add(addtoScrmScpAccount);
    }//method

    private void scrmScpContactMapping(Long contactId, String salesforceId) throws Exception {
        DataObject addtoScrmScpContact = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
        Row r_c = new Row("Scrm_SCP_Contact");
        r_c.set("SCPCONTACTID", contactId);
        r_c.set("SCRMCONTACTID", salesforceId);
        addtoScrmScpContact.addRow(r_c);
        ResourcesUtil.getInstance().add(addtoScrmScpContact);
    }//method

    /**
     * Update-mode counterpart of addsubAccountsToDB: for each partosub entry it sets or adds the
     * SubAccount row of the local account, and errors on single writes are printed without
     * stopping the loop.
     */
    private void updatesubAccountsToDB() throws Exception {
        try {
            Iterator<String> itr = partosub.keySet().iterator();
            while (itr.hasNext()) {
                String key = itr.next();
                // The entry is passed over when its parent is itself a sub account locally.
                if (checkSubaccount(checkAccount(partosub.get(key))) != null) {
                    continue;
                }
                SelectQueryImpl sq = new SelectQueryImpl(new Table("SubAccount"));
                Criteria c = new Criteria(Column.getColumn("SubAccount", "SUBACCOUNTID"), checkAccount(key), QueryConstants.EQUAL);
                sq.setCriteria(c);
                sq.addSelectColumn(Column.getColumn("SubAccount", "*"));
                DataObject obj = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
                if (obj.containsTable("SubAccount")) {
                    Row subAccRow = obj.getRow("SubAccount");
                    subAccRow.set("PARENTACCOUNTID", checkAccount(partosub.get(key)));
                    obj.updateRow(subAccRow);
                }//if
                else if (!partosub.get(key).equals("null")) {
                    Row subAccNewRow = new Row("SubAccount");
                    subAccNewRow.set("PARENTACCOUNTID", checkAccount(partosub.get(key)));
                    subAccNewRow.set("SUBACCOUNTID", checkAccount(key));
                    obj.addRow(subAccNewRow);
                }//else if

                try {
                    ResourcesUtil.getInstance().getPersistenceRemote().update(obj);
                } catch (Exception e) {
                    e.printStackTrace();
                } //catch
            }//while
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Error while asigning the Sub Account(s) to the Primary Account. during update: ", e);
            e.printStackTrace();
        } //catch
    }//method

    /**
     * Local ids of the deleted Salesforce accounts go to deleteCustomer in one call; ids with no
     * mapping are left out, so the array can be empty.
     */
    private void deleteAccounts(JSONArray delRecords) throws Exception {
        Long scpaccId = null;
        ArrayList<String> recordstoDelete = new ArrayList<String>();
        ArrayList<String> suaccountLists = new ArrayList<String>();
        for (int i = 0; i < delRecords.length(); i++) {
            String salesforceId = delRecords.getJSONObject(i).getString("id");
            scpaccId = checkAccount(salesforceId);
            if (scpaccId != null) {
                recordstoDelete.add(scpaccId.toString());
            }

        }
        String[] recordsToBeDeleted = new String[recordstoDelete.size()];
        recordsToBeDeleted = recordstoDelete.toArray(recordsToBeDeleted);
        CustomersUtil.getInstance().deleteCustomer(recordsToBeDeleted, defaultDeptId, null, "noramlACCDelete");
    }//delete Accounts

    /**
     * For each updated Salesforce id it fetches the full record and tags it with the mapped local
     * id, or with "noValue" when there is none, so updateAccountById can choose between update and
     * add.
     */
    private void updateAccounts(JSONArray accUpIds) throws Exception {
        Long scpaccId = null;
        int accLen = accUpIds.length();
        for (int i = 0; i < accLen; i++) {
            scpaccId = checkAccount(accUpIds.get(i).toString());
            String oneaccUpId = getResponseObjectFromURL(instanceUrl + "/services/data/v" + version + "/sobjects/Account/" + accUpIds.get(i).toString(), "GET", emptyStr, accessToken);
            JSONObject oneaccUp = record(oneaccUpId);
            if (scpaccId != null) {
                oneaccUp.put("customerID", scpaccId);
                logger.log(Level.INFO, "Printing the account to be updated" + scpaccId);
            } else {
                oneaccUp.put("customerID", "noValue");
                logger.log(Level.INFO, "Printing the account to be added" + scpaccId);
            } //else
            updateAccountById(oneaccUp);
        } //for
    }

    /**
     * Deletes the local contact mapped to each deleted Salesforce contact, anonymizing it instead
     * when both privacy settings read "true".
     */
    private void deleteContacts(JSONArray delcRecords) throws Exception {
        String deleteType = "syncSFDel";
        int len = delcRecords.length();
        String isAnonUserEnabled = ServiceDeskUtil.getInstance().getGlobalConfigValue("Privacy_Conf", "Anon_User");
        String isAnonSFUserEnabled = ServiceDeskUtil.getInstance().getGlobalConfigValue("Privacy_Conf", "Anon_SalesForce_User");
        for (int i = 0; i < len; i++) {
            String salesforceId = delcRecords.getJSONObject(i).getString("id");
            Long scpcontId = checkContact(salesforceId);
            if (scpcontId != null) {
                if ("true".equals(isAnonUserEnabled) && "true".equals(isAnonSFUserEnabled)) {
                    // The anonymized user name is the prefix followed by the Salesforce id, so
                    // each deleted contact gets a distinct name.
                    String anonUserName = "Anonymize_" + salesforceId;
                    UserAdminUtil.getInstance().deleteContactDetails(scpcontId, defaultDeptId, null, true, deleteType, anonUserName);
                } else {
                    UserAdminUtil.getInstance().deleteContactDetails(scpcontId, defaultDeptId, null, true);
                }

                logger.log(Level.INFO, "Printing the contact id to be deleted  {0}", scpcontId);
            }//if

        }
    }//method

    /**
     * Local parent account id of a local sub account, from SubAccount.
     */
    private static Long checkSubaccount(Long subAccId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("SubAccount", "SUBACCOUNTID"), subAccId, QueryConstants.EQUAL);
        Long accParId = (Long) (DBUtilities.getInstance().getResultObject("SubAccount", crit, "PARENTACCOUNTID"));
        return accParId;
    }

    /**
     * Reverse lookup in Scrm_SCP_Account: the Salesforce id tied to a local account id.
     */
    private String getSalesforceAccountId(Long scpaccId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("Scrm_SCP_Account", "SCPACCOUNTID"), scpaccId, QueryConstants.EQUAL);
        String salesforceId = (String) (DBUtilities.getInstance().getResultObject("Scrm_SCP_Account", crit, "SCRMACCOUNTID"));
        return salesforceId;
    }//method

    private String getSalesforceContactId(Long scpcontId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("Scrm_SCP_Contact", "SCPCONTACTID"), scpcontId, QueryConstants.EQUAL);
        String salesforceId = (String) (DBUtilities.getInstance().getResultObject("Scrm_SCP_Contact", crit, "SCRMCONTACTID"));
        return salesforceId;
    }//method

    /**
     * Forward lookup in Scrm_SCP_Account: the local account id tied to a Salesforce account id.
     */
    private Long checkAccount(String salesforceId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("Scrm_SCP_Account", "SCRMACCOUNTID"), salesforceId, QueryConstants.EQUAL);
        Long SCPaccId = (Long) (DBUtilities.getInstance().getResultObject("Scrm_SCP_Account", crit, "SCPACCOUNTID"));
        return SCPaccId;
    }//method

    private Long checkContact(String salesforceId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("Scrm_SCP_Contact", "SCRMCONTACTID"), salesforceId, QueryConstants.EQUAL);
        Long SCPconId = (Long) (DBUtilities.getInstance().getResultObject("Scrm_SCP_Contact", crit, "SCPCONTACTID"));
        return SCPconId;
    }//method

    /**
     * Adds or merges one Salesforce contact. A local user with the same email is merged when it is
     * a Contact of the default department and not yet tied to Salesforce; otherwise a new user is
     * added. Each outcome returns a status text that callers ignore.
     */
    private String addContactById(JSONObject sf_contact) throws Exception {
        Long contactId = null;
        HashMap contactDetails = new HashMap();
        Properties contactProperties = new Properties();
        Iterator<String> keys = contactFields.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String val = contactFields.getString(key);
            val = val.replace('$', '\0').trim();
            // Empty Salesforce values read as "null" and are skipped, so adding never writes empty
            // fields.
            if (!sf_contact.getString(val).equals("null")) {
                contactDetails.put(key, sf_contact.getString(val));
                contactProperties.put(key, sf_contact.getString(val));
            }
        } //while
        // The contact's account is the local account mapped to its Salesforce AccountId.
        contactDetails.put("accountID", checkAccount(sf_contact.getString("AccountId")));
        contactDetails.put("departmentID", defaultDeptId);
        contactProperties = fieldTypeChanger(contactProperties, "Contact");//values that actually come from salesforce should be handled, not the ones sent from codes
        HashMap hmp = handleCustomFields(contactProperties, "Contacts");
        contactDetails.put("udfMap", hmp.get("udfMap"));//for custom module
        contactDetails.put("globalUdfMap", hmp.get("globalUdfMap"));
        Long tempConId = APIUtil.checkContact(sf_contact.getString("Email"));
        String salesforceId = getSalesforceContactId(tempConId);
        // The email already belongs to a contact tied to some Salesforce record, so nothing is
        // changed or mapped.
        if (salesforceId != null) {
            return "alreadyExisting";
        } //if
        if (tempConId != null) {
            Criteria conCrit = new Criteria(Column.getColumn("DepartmentUser", "USERID"), tempConId, QueryConstants.EQUAL);
            conCrit = conCrit.and(new Criteria(Column.getColumn("DepartmentUser", "USERTYPE"), "Contact", QueryConstants.EQUAL));
            conCrit = conCrit.and(new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), defaultDeptId, QueryConstants.EQUAL));
            Long scpconId = (Long) (DBUtilities.getInstance().getResultObject("DepartmentUser", conCrit, "USERID"));
            // The email belongs to a local user that is not a Contact of the default department,
            // so the record is neither merged nor added.
            if (scpconId == null) {
                return "not a contact";
            } //if
            // Override on: all mapped fields are written over the matching local user, which is
            // then mapped.
            if (override.equals("true")) {
                contactDetails.put("userID", tempConId.toString());
                UserAdminUtil.getInstance().updateUser(contactDetails);
                scrmScpContactMapping(tempConId, sf_contact.getString("Id"));
                return "contactUpdated";
            } //if
            // Override off: only blank local fields get Salesforce values.
            if (override.equals("false")) {
                sf_contact.put("userID", tempConId.toString());
                overrideFalseContactUpdate(sf_contact, contactProperties);
                scrmScpContactMapping(tempConId, sf_contact.getString("Id"));
                return "contactUpdated";
            } //if
        } //if
        // No local user has this email: a new contact is added and mapped.
        contactId = UserAdminUtil.getInstance().addNewUser(contactDetails);
        scrmScpContactMapping(contactId, sf_contact.getString("Id"));
        return "contactAdded";
    }//method to add Contacts

    /**
     * For each updated Salesforce contact it fetches the full record and tags it with the mapped
     * local user id, or "noValue" when unmapped. A mapped user that is no longer a Contact of the
     * default department is skipped.
     */
    private void updateContacts(JSONArray conUpIds) throws Exception {
        Long scpconId = null;
        for (int i = 0; i < conUpIds.length(); i++) {
            scpconId = checkContact(conUpIds.get(i).toString());
            String oneconUpId = getResponseObjectFromURL(instanceUrl + "/services/data/v" + version + "/sobjects/Contact/" + conUpIds.get(i).toString(), "GET", emptyStr, accessToken);
            JSONObject oneconUp = record(oneconUpId);
            if (scpconId != null) {
                // The mapping alone is not enough; the user must still be a Contact of the default
                // department, and scpconId becomes null when not.
                Criteria conCrit = new Criteria(Column.getColumn("DepartmentUser", "USERID"), scpconId, QueryConstants.EQUAL);
                conCrit = conCrit.and(new Criteria(Column.getColumn("DepartmentUser", "USERTYPE"), "Contact", QueryConstants.EQUAL));
                conCrit = conCrit.and(new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), defaultDeptId, QueryConstants.EQUAL));
                scpconId = (Long) (DBUtilities.getInstance().getResultObject("DepartmentUser", conCrit, "USERID"));
                if (scpconId == null) {
                    continue;
                } //if
                logger.log(Level.INFO, "Printing the contact to be updated" + scpconId);
                oneconUp.put("userID", scpconId);
            } else {
                logger.log(Level.INFO, "Printing the contact to be added" + scpconId);
                oneconUp.put("userID", "noValue");
            }//else
            updateContactById(oneconUp);
        } //for
    }//method

    /**
     * Applies an updated Salesforce contact: "noValue" adds it, otherwise every mapped field is
     * set, with empty text for fields Salesforce left empty. Override chooses between a full
     * update and filling blanks only.
     */
    private String updateContactById(JSONObject sf_contact) throws Exception {
        HashMap contactDetails = new HashMap();
        Properties contactProperties = new Properties();
        if (sf_contact.has("userID") && sf_contact.getString("userID").equals("noValue")) {
            addContactById(sf_contact);
            return "contactAdded";
        }//update comes and contact is not yet existing in SCP in addContactByid
        else if (sf_contact.has("userID")) {
            Iterator<String> keys = contactFields.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String val = contactFields.getString(key);
                val = val.replace('$', '\0').trim();
                if (sf_contact.getString(val).equals("null")) {
                    contactDetails.put(key, emptyStr);
                    contactProperties.put(key, emptyStr);
                } //if
                else {
                    contactDetails.put(key, sf_contact.getString(val));
                    contactProperties.put(key, sf_contact.getString(val));
                }//else
            } //while
            /* Assigned the customer account as blank("") key "accountStatus" is used to identify this action in server side*/
            if (sf_contact.getString("AccountId").equals("null")) {
                contactDetails.put("accountStatus", ("noaccount")); // we need to put a key value pair in server side to identify weather the account is completely removed
            } else {
                contactDetails.put("accountID", checkAccount(sf_contact.getString("AccountId")));
            }
            contactDetails.put("departmentID", defaultDeptId);
            // Custom fields are built only on this path; overrideFalseContactUpdate builds its own
            // from the properties it keeps.
            if (override.equals("true")) {
                contactProperties = fieldTypeChanger(contactProperties, "Contact");//values that actually come from salesforce should be handled, not the ones sent from codes
                HashMap hmp = handleCustomFields(contactProperties, "Contacts");
                contactDetails.put("udfMap", hmp.get("udfMap"));
                contactDetails.put("globalUdfMap", hmp.get("globalUdfMap"));//for globalUdf
                // The email Salesforce sends is compared with the local one to see whether the
                // update changes it.
                String email = ServiceDeskUtil.getInstance().getUserEMailID((Long) sf_contact.get("userID"));
                if (sf_contact.getString("Email").equals(email)) {
                    contactDetails.put("userID", sf_contact.get("userID").toString());
                    UserAdminUtil.getInstance().updateUser(contactDetails);
                    removeContactToAccountAssociation(contactDetails);
                    return "contactUpdatedTrue";
                } //if
                else {
                    // A changed email already used by another local user is dropped from the
                    // update, so the other fields still apply.
                    Long contactExist = null;
                    contactExist = APIUtil.checkContact(sf_contact.getString("Email"));
                    if (contactExist != null) {
                        contactDetails.remove("email");
                    } //if
                    contactDetails.put("userID", sf_contact.get("userID").toString());
                    UserAdminUtil.getInstance().updateUser(contactDetails);
                    removeContactToAccountAssociation(contactDetails);
                    return "contactUpdatedTrue";
                } //else
            } //if
            // Override off: the raw properties are passed on and converted there after blank-field
            // filtering.
            if (override.equals("false")) {
                overrideFalseContactUpdate(sf_contact, contactProperties);
                return "contactUpdatedFalse";
            }//if
        }//else if
        return "success";
    }//method

    /**
     * Fetches each listed contact in full and adds or merges it; one record's failure is logged
     * and the rest go on.
     */
    private void salesforceContactsRecordFetcher(JSONArray results) throws Exception {
        int conLen = results.length();
        for (int i = 0; i < conLen; i++) {
            try {
                String onecontid = getResponseObjectFromURL(instanceUrl + "/services/data/v" + version + "/sobjects/Contact/" + results.getJSONObject(i).getString("Id"), "GET", emptyStr, accessToken);
                JSONObject onecont = record(onecontid);
                addContactById(onecont);
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception while getting Contact details from Salesforce {0}", e.getMessage());
            }//catch
        } //for
    }//method

    /**
     * Turns a Salesforce date or datetime into "dd Mon yyyy, HH:mm:ss". A datetime shaped
     * yyyy-MM-ddTHH:mm:ss.SSS+0000 is split at T; month 03 indexes monthArray[2], giving "Mar",
     * and the time keeps the text before the first '.'.
     */
    private String dateConverter(String salesforceDate) {
        String[] monthArray = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
        String scpDate = null;
        if (salesforceDate.contains("T")) {
            String[] dateAndTime = salesforceDate.split("T");
            String[] dateVal = dateAndTime[0].split("-");
            String[] timeVal = dateAndTime[1].split("\\.");
            String SCPTime = timeVal[0];
            scpDate = dateVal[2] + " " + monthArray[Integer.parseInt(dateVal[1]) - 1] + " " + dateVal[0] + ", " + SCPTime;
        } //if
        else {
            // A plain yyyy-MM-dd date gets the time 00:00:00.
            String SCPTime = "00:00:00";
            String[] dateVal = salesforceDate.split("-");
            scpDate = dateVal[2] + " " + monthArray[Integer.parseInt(dateVal[1]) - 1] + " " + dateVal[0] + ", " + SCPTime;
        }//else
        return scpDate;
    }//method

    /**
     * Renames XML display labels to the local field keys, for example "Annual Revenue" to
     * customerAnnualRevenue for accounts and "Job Title" to jobTitle for contacts. The values move
     * with the keys, and labels not listed keep their names.
     */
    private JSONObject getModifiedFieldsForAPI(JSONObject fields, String module) throws Exception {
        if (module.equalsIgnoreCase("Accounts")) {
            if (fields.has("Account Name")) {    //mandatory field
                fields.put("customerName", fields.remove("Account Name"));
            }
            if (fields.has("Annual Revenue")) {
                fields.put("customerAnnualRevenue", fields.remove("Annual Revenue"));//making variable names same as the ones found in scp xml files
            }
            if (fields.has("Email")) {
                fields.put("customerEmail", fields.remove("Email"));
            }
            if (fields.has("Website")) {
                fields.put("customerUrl", fields.remove("Website"));
            }
            if (fields.has("Phone")) {
                fields.put("customerPhone", fields.remove("Phone"));
            }
            if (fields.has("Fax")) {
                fields.put("customerFax", fields.remove("Fax"));
            }
            if (fields.has("Industry")) {
                fields.put("customerIndustry", fields.remove("Industry"));
            }
            if (fields.has("Time Zone")) {
                fields.put("customerTimeZone", fields.remove("Time Zone"));
            }
            if (fields.has("Domain Names")) {
                fields.put("domainName", fields.remove("Domain Names"));
            }
            if (fields.has("Door No")) {
                fields.put("doorNumber", fields.remove("Door No"));
            }
            if (fields.has("Street")) {
                fields.put("street", fields.remove("Street"));
            }
            if (fields.has("Landmark")) {
                fields.put("landmark", fields.remove("Landmark"));
            }
            if (fields.has("City")) {
                fields.put("city", fields.remove("City"));
            }
            if (fields.has("State")) {
                fields.put("state", fields.remove("State"));
            }
            if (fields.has("Country")) {
                fields.put("country", fields.remove("Country"));
            }
            if (fields.has("Postal Code")) {
                fields.put("postalCode", fields.remove("Postal Code"));
            }
            if (fields.has("Description")) {
                fields.put("description", fields.remove("Description"));
            }
            if (fields.has("Account Manager")) {
                fields.put("accountManager", fields.remove("Account Manager"));
            }
        } else if (module.equals("Contacts")) {
            if (fields.has("Name")) {     //mandatory field
                fields.put("name", fields.remove("Name"));
            }
            if (fields.has("Email")) {
                fields.put("email", fields.remove("Email"));
            }
            if (fields.has("Alternate Email")) {
                fields.put("alternateEmail", fields.remove("Alternate Email"));
            }
            if (fields.has("Phone")) {
                fields.put("phone", fields.remove("Phone"));
            }
            if (fields.has("Mobile")) {
                fields.put("mobile", fields.remove("Mobile"));
            }
            if (fields.has("Twitter Screen Name")) {
                fields.put("twitterHandle", fields.remove("Twitter Screen Name"));
            }
            if (fields.has("Job Title")) {
                fields.put("jobTitle", fields.remove("Job Title"));
            }
            if (fields.has("Description")) {
                fields.put("description", fields.remove("Description"));
            }
        }
        return fields;
    }//Get Modified Fields for API

    /**
     * Copies each map entry into a new JSONObject under the same key.
     */
    public JSONObject hashMapToJSON(HashMap hmp) throws Exception {
        JSONObject json = new JSONObject();
        Iterator<String> itr = hmp.keySet().iterator();
        while (itr.hasNext()) {
            String key = itr.next();
            json.put(key, hmp.get(key));
        } //while
        return json;
    }//method

    /**
     * Copies each top-level JSON key and value into a new HashMap, logging the input and the
     * result.
     */
    public HashMap JSONToHashMap(JSONObject json) throws Exception {
        logger.log(Level.INFO, "Printing the input JSONObject" + json);
        HashMap hmp = new HashMap();
        Iterator<String> itr = json.keys();
        while (itr.hasNext()) {
            String key = itr.next();
            hmp.put(key, json.get(key));
        }             //while
        logger.log(Level.INFO, "Printing the output JSONObject" + hmp);
        return hmp;
    }//method

    /**
     * The fetched contact calls its name contactName, while the mapped field key is name; copying
     * it lets a blank name match that key when blanks are filled.
     */
    private JSONObject getModifiedKeysForOverrideFalse(JSONObject json) throws Exception {
        if (json.has("contactName")) {
            json.put("name", json.get("contactName"));
        }
        return json;
    }//getModifiedKeysForOverrideFalse

    /**
     * Loads every stored pair from SUBACCOUNT_SALESFORCE, turns both local ids back into
     * Salesforce ids and puts them into partosub. Errors are logged and not rethrown.
     */
    private void decoitsubAccountsSFFromDB() throws Exception {
        try {
            SelectQueryImpl sq = new SelectQueryImpl(new Table("SUBACCOUNT_SALESFORCE"));
            sq.addSelectColumn(Column.getColumn("SUBACCOUNT_SALESFORCE", "SUBACCOUNTID_SF"));
            sq.addSelectColumn(Column.getColumn("SUBACCOUNT_SALESFORCE", "PARENTACCOUNTID_SF"));
            DataObject subDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
            if (subDO.containsTable("SUBACCOUNT_SALESFORCE")) {
                Iterator itr = subDO.getRows("SUBACCOUNT_SALESFORCE");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    // A pair is kept only when both local ids still map to Salesforce ids;
                    // otherwise the sub account's entry is removed from partosub.
                    if (getSalesforceAccountId((Long) row.get("SUBACCOUNTID_SF")) == null || getSalesforceAccountId((Long) row.get("PARENTACCOUNTID_SF")) == null) {
                        if (partosub.containsKey(getSalesforceAccountId((Long) row.get("SUBACCOUNTID_SF")))) {
                            partosub.remove(getSalesforceAccountId((Long) row.get("SUBACCOUNTID_SF")));
                        }
                        continue;
                    }
                    // For accounts written by decoitsubAccountsSFToDB just before, the stored pair
                    // equals the fresh one; pairs of other accounts are added back.
                    partosub.put(getSalesforceAccountId((Long) row.get("SUBACCOUNTID_SF")), getSalesforceAccountId((Long) row.get("PARENTACCOUNTID_SF")));
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, "There is an exception in decoitsubAccountsSFFromDB() method" + e.getMessage());
        }//catch

    }//method

    /**
     * Records the parent from partosub in SUBACCOUNT_SALESFORCE before chains are collapsed, so
     * this table holds the hierarchy as Salesforce gave it. Existing rows are updated one by one,
     * and new rows are gathered and added in one call at the end.
     */
    public void decoitsubAccountsSFToDB() throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(new Table("SUBACCOUNT_SALESFORCE"));
        sq.addSelectColumn(Column.getColumn("SUBACCOUNT_SALESFORCE", "*"));
        DataObject dobjR = null;
        DataObject dobjW = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
        Iterator<String> itr = partosub.keySet().iterator();
        while (itr.hasNext()) {
            //subacc->subacc_salesforce
            String key = itr.next();
            // Entries without a parent are skipped.
            if (partosub.get(key).toString().equals("null")) {
                continue;
            }

            // The one query object is reused; each pass replaces its criteria with the current sub
            // account's local id.
            Criteria crit = new Criteria(Column.getColumn("SUBACCOUNT_SALESFORCE", "SUBACCOUNTID_SF"), checkAccount(key), QueryConstants.EQUAL);
            sq.setCriteria(crit);
            dobjR = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
            if (!dobjR.containsTable("SUBACCOUNT_SALESFORCE")) {
                Row r_sa = new Row("SUBACCOUNT_SALESFORCE");
                r_sa.set("SUBACCOUNTID_SF", checkAccount(key));
                r_sa.set("PARENTACCOUNTID_SF", checkAccount(partosub.get(key)));
                dobjW.addRow(r_sa);
                continue;
            }//if
            Row r_sa = dobjR.getRow("SUBACCOUNT_SALESFORCE");
            r_sa.set("PARENTACCOUNTID_SF", checkAccount(partosub.get(key)));
            dobjR.updateRow(r_sa);
            ResourcesUtil.getInstance().getPersistenceRemote().update(dobjR);

        } //while
        // A failure when adding the gathered new rows is logged, and rows already updated in the
        // loop stay updated.
        try {
            ResourcesUtil.getInstance().getPersistenceRemote().add(dobjW);
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, "Printing the exception e {0}", e.getMessage());
        } //catch
    }//method

    /**
     * Deletes the SubAccount row and the SUBACCOUNT_SALESFORCE row of the local account mapped to
     * this Salesforce id, when they exist. Errors are logged and not rethrown.
     */
    private void processZero(String key) throws Exception {
        try {
            SelectQueryImpl sq1 = new SelectQueryImpl(new Table("SubAccount"));
            Criteria c1 = new Criteria(Column.getColumn("SubAccount", "SUBACCOUNTID"), checkAccount(key), QueryConstants.EQUAL);
            sq1.setCriteria(c1);
            sq1.addSelectColumn(Column.getColumn("SubAccount", "*"));
            DataObject obj1 = ResourcesUtil.getInstance().getPersistenceRemote().get(sq1);
            if (obj1.containsTable("SubAccount")) {
                Row subAccRow = obj1.getRow("SubAccount");
                obj1.deleteRow(subAccRow);
                ResourcesUtil.getInstance().getPersistenceRemote().update(obj1);
            }
            SelectQueryImpl sq2 = new SelectQueryImpl(new Table("SUBACCOUNT_SALESFORCE"));
            Criteria c2 = new Criteria(Column.getColumn("SUBACCOUNT_SALESFORCE", "SUBACCOUNTID_SF"), checkAccount(key), QueryConstants.EQUAL);
            sq2.setCriteria(c2);
            sq2.addSelectColumn(Column.getColumn("SUBACCOUNT_SALESFORCE", "*"));
            DataObject obj2 = ResourcesUtil.getInstance().getPersistenceRemote().get(sq2);
            if (obj2.containsTable("SUBACCOUNT_SALESFORCE")) {
                Row subAccRow = obj2.getRow("SUBACCOUNT_SALESFORCE");
                obj2.deleteRow(subAccRow);
                ResourcesUtil.getInstance().getPersistenceRemote().update(obj2);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, "Printing the exception e {0}", e.getMessage());
        }//catch
    }//method

    /**
     * Removes every partosub entry whose value is the text "null", leaving only accounts that have
     * a parent.
     */
    private void processNull() {
        while (partosub.containsValue("null")) {
            // A remove on the values view drops one matching entry per call, hence the loop;
            // Boolean.valueOf only wraps the discarded result.
            Boolean.valueOf(partosub.values().remove("null"));
        } //while
    }//method

    /**
     * Renames keys of a fetched local account to the keys the edit uses, for example zipCode to
     * postalCode and website to customerUrl. Values become empty text because
     * overrideFalseAccountUpdate looks only at the key set.
     */
    private HashMap getModifiedFieldsForOverrideFalse(HashMap hmpDetails, String module) {
        if (module.equalsIgnoreCase("Accounts")) {
            if (hmpDetails.containsKey("doorNo")) {
                hmpDetails.remove("doorNo");
                hmpDetails.put("doorNumber", emptyStr);
            }//if
            if (hmpDetails.containsKey("province")) {
                hmpDetails.remove("province");
                hmpDetails.put("state", emptyStr);
            } //if
            if (hmpDetails.containsKey("zipCode")) {
                hmpDetails.remove("zipCode");
                hmpDetails.put("postalCode", emptyStr);
            }//if
            if (hmpDetails.containsKey("industry")) {
                hmpDetails.remove("industry");
                hmpDetails.put("customerIndustry", emptyStr);
            }//if
            if (hmpDetails.containsKey("email")) {
                hmpDetails.remove("email");
                hmpDetails.put("customerEmail", emptyStr);
            }//if
            if (hmpDetails.containsKey("phone")) {
                hmpDetails.remove("phone");
                hmpDetails.put("customerPhone", emptyStr);
            }//if
            if (hmpDetails.containsKey("fax")) {
                hmpDetails.remove("fax");
                hmpDetails.put("customerFax", emptyStr);
            }//if
            if (hmpDetails.containsKey("annualRevenue")) {
                hmpDetails.remove("annualRevenue");
                hmpDetails.put("customerAnnualRevenue", emptyStr);
            }//if
            if (hmpDetails.containsKey("website")) {
                hmpDetails.remove("website");
                hmpDetails.put("customerUrl", emptyStr);
            }//if
            if (hmpDetails.containsKey("timeZone")) {
                hmpDetails.remove("timeZone");
                hmpDetails.put("customerTimeZone", emptyStr);
            }//if
            if (hmpDetails.containsKey("domainNames")) {
                hmpDetails.remove("domainNames");
                hmpDetails.put("domainName", emptyStr);
            }//if
        }//if
        return hmpDetails;
    }//method

    /**
     * Splits the properties into module custom fields (udfMap) and global custom fields
     * (globalUdfMap) through APIUtil.setModuleUDF, using field tables chosen by module.
     */
    private HashMap handleCustomFields(Properties prop, String module) throws Exception {
        HashMap hmp = new HashMap();
        HashMap udfMap = new HashMap();
        HashMap globalUdfMap = new HashMap();
        // departmentID is put in only for the setModuleUDF calls and removed afterwards, so the
        // returned maps hold fields alone; the two maps use different departments.
        udfMap.put("departmentID", defaultDeptId);
        globalUdfMap.put("departmentID", ServiceDeskUtil.getInstance().getSCPConfigDeptID());
        if (module.equalsIgnoreCase("Accounts")) {
            APIUtil.setModuleUDF(udfMap, prop, "Customer_Fields", null, null);
            APIUtil.setModuleUDF(globalUdfMap, prop, "GlobalAccount_Fields", null, null);
        } //if
        else if (module.equalsIgnoreCase("Contacts")) {
            APIUtil.setModuleUDF(udfMap, prop, "Requester_Fields", null, null);
            APIUtil.setModuleUDF(globalUdfMap, prop, "GlobalContact_Fields", null, null);
        } //else if
        udfMap.remove("departmentID");
        globalUdfMap.remove("departmentID");
        hmp.put("udfMap", udfMap);
        hmp.put("globalUdfMap", globalUdfMap);
        return hmp;//return both the hashmap
    }//method

    /**
     * Converts the properties whose XML type is "Date" with dateConverter, leaving empty or absent
     * values as they are. On an exception it logs and returns the properties as converted up to
     * that point.
     */
    private Properties fieldTypeChanger(Properties prop, String module) throws Exception {
        try {
            Iterator<String> dateConversion;
            // module picks the type map: "Account" reads accountTypes, anything else reads
            // contactTypes.
            dateConversion = module.equalsIgnoreCase("Account") ? accountTypes.keys() : contactTypes.keys();
            while (dateConversion.hasNext()) {
                String key = dateConversion.next();
                String value = module.equals("Account") ? accountTypes.getString(key) : contactTypes.getString(key);
                if (value.equalsIgnoreCase("Date") && prop.getProperty(key) != null && !StringUtils.isEmpty(prop.getProperty(key))) {
                    String temporary = dateConverter(prop.getProperty(key));
                    prop.put(key, temporary);
                } //if
            }//while
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, "There is an exception in fieldTypeChanger() method", e.getMessage());
        }//catch
        return prop;
    }//method


    /**
     * When the contact update marked the contact with accountStatus, its link to a customer
     * account is deleted from Customer_Requester and its Requester row is deleted by its
     * DepartmentUser id in the contact's department. Errors are logged and not rethrown.
     */
    private void removeContactToAccountAssociation(HashMap contactDetails) throws Exception {
        try {
            /* Whether the account is completely removed, if yes delete from customer_requester table*/
            if (contactDetails.containsKey("accountStatus")) {
                Criteria deptusercrit1 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), contactDetails.get("userID"), QueryConstants.EQUAL);
                Criteria deptusercrit2 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), contactDetails.get("departmentID"), QueryConstants.EQUAL);
                Criteria deptusercrit3 = deptusercrit1.and(deptusercrit2);
                // The DepartmentUser id for this user and department is the key the Requester
                // delete needs.
                Long deptuserID = (Long) DBUtilities.getInstance().getResultObject("DepartmentUser", deptusercrit3, "DEPARTMENTUSERID");
                Criteria delCustUserRow = new Criteria(Column.getColumn("Customer_Requester", "REQUESTER_ID"), contactDetails.get("userID"), QueryConstants.EQUAL);
                ResourcesUtil.getInstance().getPersistenceRemote().delete(delCustUserRow);
                Criteria delFromRequester = new Criteria(Column.getColumn("Requester", "DEPARTMENTUSERID"), deptuserID, QueryConstants.EQUAL);
                ResourcesUtil.getInstance().getPersistenceRemote().delete(delFromRequester);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, "There is an exception in removeContactToAccountAssociation()" + e.getMessage());
        }
    }

    /**
     * The versions list at /services/data/ gives objects with a numeric version; the highest
     * becomes the version used in every data URL. An empty list leaves "0.0".
     */
    private void getSalesforceAPIVersionNumber() throws Exception {
        String versionString = getResponseObjectFromURL(instanceUrl + "/services/data/", "GET", emptyStr, accessToken);
        JSONArray jsonArray = new JSONArray(versionString);
        Double versionNumber = 0.0;
        for (int i = 0; i < jsonArray.length(); i++) {
            // Keeps the larger value: entries 41.0 and 42.0 give 42.0 whatever their order.
            versionNumber = jsonArray.getJSONObject(i).getDouble("version") > versionNumber ? jsonArray.getJSONObject(i).getDouble("version") : versionNumber;
        }
        version = versionNumber.toString();
        logger.log(Level.INFO, "Printing the final value of version String value" + version);
    }//getSalesforceAPIVersionNumber


    /**
     * Override off for accounts: fetches the local account and collects the keys whose value is
     * empty or "null", renames them to edit keys, then copies from the Salesforce details only
     * those keys. Salesforce fills blanks and never overwrites local values; for example an empty
     * local phone is filled, while a set local city stays.
     */
    public void overrideFalseAccountUpdate(JSONObject sf_account, HashMap accDetails) throws Exception {
        HashMap emptyStrAccDetails = new HashMap();
        HashMap accDetailsFalse = new HashMap();
        Properties accPropetiesFalse = new Properties();
        JSONObject accJson = APIUtil.fetchAccountDetails((Long) sf_account.get("customerID"), defaultDeptId);
        JSONArray accJsonArr = accJson.getJSONArray("account");
        // Only the first account in the fetched array is read.
        Iterator<String> parse = accJsonArr.getJSONObject(0).keys();
        while (parse.hasNext()) {
            String ky = parse.next();
            String va = accJsonArr.getJSONObject(0).getString(ky);
            if (va.equals(emptyStr) || va.equals("null")) {
                emptyStrAccDetails.put(ky, va);
            }
        }
        // Renaming makes the blank keys line up with the keys of the Salesforce details map;
        // without it most blanks would match nothing.
        emptyStrAccDetails = getModifiedFieldsForOverrideFalse(emptyStrAccDetails, "Accounts");
        parse = emptyStrAccDetails.keySet().iterator();
        while (parse.hasNext()) {
            String key = parse.next();
            if (accDetails.containsKey(key)) {
                accDetailsFalse.put(key, accDetails.get(key));
                accPropetiesFalse.put(key, accDetails.get(key));
            } //if
        } //while
        accPropetiesFalse = fieldTypeChanger(accPropetiesFalse, "Account");
        HashMap hmp = handleCustomFields(accPropetiesFalse, "Accounts");
        accDetailsFalse.put("udfMap", hmp.get("udfMap"));
        accDetailsFalse.put("globalUdfMap", hmp.get("globalUdfMap"));
        // The local name is kept, so with override off a Salesforce rename does not reach the
        // account.
        accDetailsFalse.put("customerName", APIUtil.getAccountName((Long) sf_account.get("customerID")));
        accDetailsFalse.put("customerID", sf_account.get("customerID"));
        accDetailsFalse.put("departmentID", defaultDeptId);
        accDetailsFalse.put("doorNumber", emptyStr);
        accDetailsFalse.put("landmark", emptyStr);
        APIUtil.editAccount(accDetailsFalse);
        logger.log(Level.INFO, "Successfully crossed the account updation part when override is false");
    }//overrideFalseAccountUpdate

    /**
     * Override off for contacts: fetches the local contact and copies Salesforce values only into
     * fields that are empty locally. It also fills an empty account from the mapped Salesforce
     * AccountId and drops a new email already used by another local user.
     */
    public void overrideFalseContactUpdate(JSONObject sf_contact, Properties contactProperties) throws Exception {
        HashMap contactDetailsFalse = new HashMap();
        HashMap emptyStrContactDetails = new HashMap();
        Properties contactPropertiesFalse = new Properties();
        Criteria crit = new Criteria(Column.getColumn("aaauser", "USER_ID"), sf_contact.getLong("userID"), QueryConstants.EQUAL);
        JSONObject fetchContact = APIUtil.fetchContactDetails(crit, "app");
        JSONArray contactJsonArr = fetchContact.getJSONArray("contact");
        JSONObject contactJSON = (JSONObject) contactJsonArr.get(0);
        contactJSON = getModifiedKeysForOverrideFalse(contactJSON);
        Iterator<String> iterator = contactJSON.keys();
        while (iterator.hasNext()) {
            String key = null;
            key = iterator.next();
            // Blank local fields are gathered by key; the value stored with them is not used
            // later.
            if ((contactJSON.get(key) == null) || contactJSON.get(key).toString().equals(emptyStr)) {
                emptyStrContactDetails.put(key, "null");
            } //if
        } //while
        Iterator<String> itr = emptyStrContactDetails.keySet().iterator();
        while (itr.hasNext()) {
            String key = itr.next();
            if (contactProperties.containsKey(key)) {
                contactDetailsFalse.put(key, contactProperties.get(key));
                contactPropertiesFalse.put(key, contactProperties.get(key));
            } //if
        } //while
        // The account link is set only when the local contact has none, from the local account
        // mapped to the Salesforce AccountId.
        if (emptyStrContactDetails.containsKey("accountID")) {
            contactDetailsFalse.put("accountID", checkAccount(sf_contact.get("AccountId").toString()));
        } //if
        // A blank local email is not filled with an email that another local user already has.
        if (emptyStrContactDetails.containsKey("email")) {
            Long contactExist = null;
            contactExist = APIUtil.checkContact(sf_contact.getString("Email"));
            if (contactExist != null) {
                emptyStrContactDetails.remove("email");
                contactDetailsFalse.remove("email");
                contactPropertiesFalse.remove("email");

            } //if
        } //if
        // Date conversion and custom fields are built only from the fields kept for filling, so
        // non-blank local custom fields are not sent.
        contactPropertiesFalse = fieldTypeChanger(contactPropertiesFalse, "Contact");
        HashMap hmp = handleCustomFields(contactPropertiesFalse, "Contacts");
        contactDetailsFalse.put("udfMap", hmp.get("udfMap"));
        contactDetailsFalse.put("globalUdfMap", hmp.get("globalUdfMap"));
        contactDetailsFalse.put("userID", sf_contact.get("userID").toString());
        contactDetailsFalse.put("departmentID", defaultDeptId);
        UserAdminUtil.getInstance().updateUser(contactDetailsFalse);
    }//overrideFalseContactUpdate
}//class
