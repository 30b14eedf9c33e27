/*
 * Serves a help desk's Twitter screens: it reads the host account's direct messages, mentions and
 * keyword searches through twitter4j, groups them into conversations and pages of ten, and sends
 * replies and direct messages on behalf of the logged-in technician. Each outgoing message, and
 * each tweet turned into a request, is recorded in the TweetReply and TweetMessage tables. The
 * history view reads those tables back in pages bounded by the last reply id. Twitter screen names
 * are matched to local contacts through the TwitterUser table, and a contact is created only when
 * the caller holds the CreateAccounts permission. OAuth keys are read from TwitterSettings each
 * time a Twitter client is built, and the methods that use the static resource helper need
 * getInstance to have run first.
 */
package com.adventnet.servicedesk.twitter.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.api.APIUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.calvodex.supportcenter.apiv2.util.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import twitter4j.DirectMessage;
import twitter4j.DirectMessageList;
import twitter4j.Paging;
import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterUtil {
    /**
     * Lazily created single instance shared by all callers; it is assigned only inside
     * getInstance.
     */
    private static TwitterUtil twtutil =null;
    private static Logger logger = Logger.getLogger(TwitterUtil.class.getName());
    /**
     * Resource helper assigned together with the instance in getInstance; getMentions(request),
     * getHistory, searchKeyword and arrangeHistoryData dereference it, so they depend on
     * getInstance having been called before them.
     */
    private static ResourcesUtil rUtil = null;

    /**
     * Synchronized so that concurrent first calls create only one instance; later calls return the
     * existing instance and leave rUtil as it is.
     */
    public static synchronized TwitterUtil getInstance() throws Exception {

        if(twtutil == null) {
            twtutil = new TwitterUtil();
            rUtil = ResourcesUtil.getInstance();
        }
        return twtutil;
    }
    /**
     * Sends a direct message described by the input_data JSON (screen_name, msg, to_twitter_id)
     * and logs it to history. The recipient is first resolved to a local contact through
     * getOrAddTweetUserId; if that yields no user id, its failure object is returned as is and
     * nothing is sent. A TwitterException turns the preset success result into a failure carrying
     * Twitter's error text; any other exception propagates to the caller.
     */
    public JSONObject sendDirectMessgae(HttpServletRequest request) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(request);
        String input = request.getParameter("input_data");
        JSONObject inputJson = new JSONObject(input);
        // checkUser reads dept_id when it has to create a new contact, so it must be in inputJson
        // before contact resolution.
        inputJson.put("dept_id", ServiceDeskUtil.getInstance().getDepartmentID(request));
        String screenName = inputJson.getString("screen_name");
        String msg = inputJson.getString("msg");
        
        JSONObject resultJson = new JSONObject();
        // The result starts as success and is overwritten only in the TwitterException branch.
        resultJson.put("status", "success");        
        resultJson.put("msg", bnd.getString("scp.tweet.dm.sent"));
        JSONObject userJson = getOrAddTweetUserId(request, bnd, inputJson);
        if(userJson.has("user_id")) {
            Long userId = userJson.getLong("user_id");
            inputJson.put("user_id", userId);
            try {
                // The history row is written only after sendDirectMessage returns, so a failed
                // send leaves no history entry.
                Twitter twitterObj = getAuthorizedTwiiterObj();  
                twitterObj.sendDirectMessage(screenName, msg);
                inputJson.put("logged_user_id", ServiceDeskUtil.getInstance().getUserId());
                inputJson.put("to_twitter_id", inputJson.getString("to_twitter_id"));
                // "DM" marks the history row as a direct message; arrangeHistoryData turns this
                // type into is_dm.
                inputJson.put("operation_type", "DM");
                populateHistoryDetails(request, inputJson);
            }
            catch(TwitterException e) {
                logger.log(Level.INFO, "Exception while sending direct message {0}", e);
                resultJson.put("status", "failure");
                resultJson.put("msg", e.getErrorMessage());
            }
        }
        else {
            return userJson;
        }
        return resultJson;
    }
    public JSONObject replyTweet(HttpServletRequest request) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(request);
        String input = request.getParameter("input_data");
        JSONObject inputJson = new JSONObject(input);
        String screenName = inputJson.getString("screen_name");

        String hostScreenName = inputJson.getString("host_screen");

        String status = screenName + " " + hostScreenName +" " + inputJson.getString("msg");

        inputJson.put("dept_id", ServiceDeskUtil.getInstance().getDepartmentID(request));
        // Drops the first character, the leading "@" when the client sends one, so the history
        // copy of screen_name is the bare name. checkUser still reads the original value from
        // inputJson, because the stripped name is put back only after the tweet is sent.
        screenName = screenName.substring(1);
        JSONObject resultJson = new JSONObject();
        resultJson.put("status", "success");        
        resultJson.put("msg", bnd.getString("scp.tweet.reply.sent"));
        JSONObject userJson = getOrAddTweetUserId(request, bnd, inputJson);
        if(userJson.has("user_id")) {
            Long userId = userJson.getLong("user_id");
            inputJson.put("user_id", userId);
            Long inReplyToId = null;
            // in_reply is optional; when present it must be a numeric string, otherwise the Long
            // constructor throws NumberFormatException before anything is sent.
            if(inputJson.has("in_reply")) {
                String inReply = inputJson.getString("in_reply");
                inReplyToId = new Long(inReply);
            }

            try {
                Twitter twitterObj = getAuthorizedTwiiterObj();
                StatusUpdate statusUpdate = new StatusUpdate(status);
                // The tweet is threaded under an existing status only when an id was supplied;
                // otherwise it is posted on its own.
                if(inReplyToId != null) {
                    statusUpdate.inReplyToStatusId(inReplyToId);
                }
                twitterObj.updateStatus(statusUpdate);
                inputJson.put("logged_user_id", ServiceDeskUtil.getInstance().getUserId());
                inputJson.put("to_twitter_id", inputJson.getString("to_twitter_id"));
                inputJson.put("screen_name", screenName);
                inputJson.put("operation_type", "REPLY");
                populateHistoryDetails(request, inputJson);
            }
            catch(TwitterException e) {
                logger.log(Level.INFO, "Exception while sending reply  {0}", e);
                resultJson.put("status", "failure");
                resultJson.put("msg", e.getErrorMessage());
            }
        }
        else {
            return userJson;
        }
        return resultJson;
    }

    /**
     * Wraps checkUser for the send paths. It records the caller's CreateAccounts permission in
     * inputJson, then returns {user_id} when a contact was found or created, or a failure object
     * with the localized "add user denied" text when none is available. Callers tell the two apart
     * by whether user_id is present.
     */
    private JSONObject getOrAddTweetUserId(HttpServletRequest request, SDResourceBundle bnd, JSONObject inputJson)throws Exception {
        JSONObject resultJson  = new JSONObject();
        boolean canAddContact = SDAuthorizationUtil.getInstance().isUserPermitted(request, "CreateAccounts");
        inputJson.put("can_add_contact", canAddContact);
        Long userId = null;
        JSONObject userIdJson = checkUser(request, inputJson);
        if(userIdJson.has("user_id")) {
            userId = userIdJson.getLong("user_id");
        }
        if(userId == null) {
            resultJson.put("status", "failure");
            resultJson.put("msg", bnd.getString("scp.tweet.adduser.denied"));
            return resultJson;
        }
        resultJson.put("user_id", userId);
        return resultJson;
    }


    /**
     * Finds the local contact for inputJson's screen_name, creating one only when can_add_contact
     * is true. The name is given a leading "@" because addNewUser stores TwitterUser rows under
     * the name passed from here. When no contact exists and adding is not allowed, status becomes
     * failure with msg no_add_permission. Putting a null user_id into an org.json object removes
     * the key, so "no user" shows up as a missing user_id rather than a null value.
     */
    private JSONObject checkUser(HttpServletRequest request, JSONObject inputJson) throws Exception {
        String screenName = inputJson.getString("screen_name");
        String twitterID = inputJson.getString("to_twitter_id");
        
        Long deptId = inputJson.getLong("dept_id");
        if(screenName.indexOf("@")!=0) {
            screenName = "@"+screenName;
        }        
        Long userId = getExistingUserId(request, screenName);
        JSONObject resultJson = new JSONObject();
        resultJson.put("status", "success");        

        // When can_add_contact is absent, a missing user is neither created nor reported as a
        // failure; the result just lacks user_id.
        if(userId == null && inputJson.has("can_add_contact")) {
            boolean canAddContact = inputJson.getBoolean("can_add_contact");
            if(canAddContact) {
                // to_twitter_id must be a numeric string; it is parsed only on this creation path.
                Long twitterId = new Long(twitterID);
                userId = addNewUser(screenName, twitterId, deptId);
            }
            else {
                resultJson.put("status", "failure");
                resultJson.put("msg", "no_add_permission");
            }
        }
        resultJson.put("user_id", userId);
        return resultJson;
    }

    /**
     * Looks up a TwitterUser row by screen name, left-joined to its DepartmentUser rows, and
     * returns its USERID, or null when there is none. If the caller may create accounts and the
     * contact has no DepartmentUser row for the caller's current department, one is added with
     * type Contact. An existing Twitter contact thus joins the current department on first use.
     * With several matching rows, the first USERID is taken.
     */
    private Long getExistingUserId(HttpServletRequest request, String screenName)throws Exception {
        SelectQueryImpl sqi = new SelectQueryImpl(new Table("TwitterUser"));
        Join join = new Join("TwitterUser", "DepartmentUser",
        new String[] {"USERID"}, new String[] {"USERID"}, Join.LEFT_JOIN);
        sqi.addJoin(join);
        
        Criteria crit = new Criteria(Column.getColumn("TwitterUser", "SCREENNAME"), screenName, QueryConstants.EQUAL);
        sqi.setCriteria(crit);
        
        sqi.addSelectColumn(Column.getColumn("TwitterUser", "USERID"));

        sqi.addSelectColumn(Column.getColumn("DepartmentUser", "DEPARTMENTUSERID"));
        sqi.addSelectColumn(Column.getColumn("DepartmentUser", "DEPARTMENTID"));
        sqi.addSelectColumn(Column.getColumn("DepartmentUser", "USERID"));
        sqi.addSelectColumn(Column.getColumn("DepartmentUser", "USERTYPE"));

        DataObject dobj = DataAccess.get(sqi);
        if(dobj.containsTable("TwitterUser")) {

            Long userId = (Long)dobj.getFirstValue("TwitterUser", "USERID");
            boolean canAddContact = SDAuthorizationUtil.getInstance().isUserPermitted(request, "CreateAccounts");
            if(canAddContact) {
                Long deptId = ServiceDeskUtil.getInstance().getDepartmentID(request);
                crit = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), deptId, QueryConstants.EQUAL);
                // Searches only the rows already loaded in the DataObject; no second query is
                // made.
                Row deptRow = dobj.getRow("DepartmentUser", crit);
                if(deptRow == null) {
                    Row r_user_dep = new Row("DepartmentUser");
                    r_user_dep.set("USERID", userId); 
                    r_user_dep.set("USERTYPE", "Contact"); 
                    r_user_dep.set("DEPARTMENTID", deptId);
                    dobj.addRow(r_user_dep);
                    // Stores the new DepartmentUser row through the same DataObject that was read.
                    DataAccessUtil.getInstance().update(dobj);
                }
            }
            return userId;
        }
        return null;
    }
    
    /**
     * Creates a new contact for a Twitter account and returns the generated user id. Any
     * TwitterUser row with the same screen name is deleted first, so the name maps to a single
     * contact afterwards. The user, its service-desk status, an empty contact-info record, the
     * link between them, the account status, the Twitter mapping and the department membership are
     * added in one DataObject. Each row takes USER_ID or CONTACTINFO_ID from a row built earlier,
     * so the rows refer to one another before the single add call stores them.
     */
    public Long addNewUser(String screenName, Long twitterId, Long departmentID) throws Exception {
        Criteria tweetCrit = new Criteria(Column.getColumn("TwitterUser", "SCREENNAME"), screenName, QueryConstants.EQUAL, true);
        DataAccessUtil.getInstance().delete(tweetCrit);
            
        DataObject addUserDO = DataAccessUtil.getInstance().constructDataObject();
        // One timestamp serves as both the creation time and the status update time, so the two
        // match exactly.
        long now = System.currentTimeMillis();

        Row r_aaUser = new Row("AaaUser");
        r_aaUser.set("FIRST_NAME", screenName);
        r_aaUser.set("CREATEDTIME",now);
        addUserDO.addRow(r_aaUser);

        Row r_sdUser = new Row("SDUser");
        r_sdUser.set("USERID",r_aaUser.get("USER_ID"));
        r_sdUser.set("STATUS", "ACTIVE");
        addUserDO.addRow(r_sdUser);

        Row r_contact = new Row("AaaContactInfo");
        addUserDO.addRow(r_contact);

        Row r_user_contact = new Row("AaaUserContactInfo");
        r_user_contact.set("USER_ID", r_aaUser.get("USER_ID"));
        r_user_contact.set("CONTACTINFO_ID",r_contact.get("CONTACTINFO_ID"));
        addUserDO.addRow(r_user_contact);
            
        Row userStatusRow = new Row("AaaUserStatus");
        userStatusRow.set("USER_ID", r_aaUser.get("USER_ID"));
        userStatusRow.set("STATUS", "ACTIVE");
        userStatusRow.set("UPDATEDTIME", now);
        addUserDO.addRow(userStatusRow);

        Row r_twt = new Row("TwitterUser");
        r_twt.set("USERID", r_aaUser.get("USER_ID"));
        r_twt.set("SCREENNAME", screenName);
        r_twt.set("TWITTERID", twitterId);
        addUserDO.addRow(r_twt);
        
        Row r_user_dep = new Row("DepartmentUser");
        r_user_dep.set("USERID", r_aaUser.get("USER_ID")); 
        r_user_dep.set("USERTYPE", "Contact"); 
        r_user_dep.set("DEPARTMENTID", departmentID);
        addUserDO.addRow(r_user_dep);
        DataObject userAdded = DataAccessUtil.getInstance().add(addUserDO);
        // The id is read from the DataObject returned by add, which carries the stored values.
        Long userId = (Long)userAdded.getFirstValue("AaaUser", "USER_ID");
        return userId;
        
    }

    /**
     * Writes one history entry: a TweetReply row holding who sent what and when, and a
     * TweetMessage row linking it to the Twitter contact. json must hold msg, logged_user_id,
     * operation_type and user_id; org.json throws if one is missing, before anything is stored.
     * Both rows go into a single DataObject, and the TweetMessage row copies TWTREPLYID from the
     * TweetReply row so the history query can join them.
     */
    public void populateHistoryDetails(HttpServletRequest request, JSONObject json) throws Exception {
        String tweetMsg = json.getString("msg");
        Long loggedInUserId = json.getLong("logged_user_id");
        String operationType = json.getString("operation_type");
        Long userId = json.getLong("user_id");

        DataObject dob = DataAccess.constructDataObject();  
        Row replyRow = new Row("TweetReply");
        replyRow.set("OWNERID", loggedInUserId);
        // This CREATEDTIME is what the history view sorts on and displays.
        replyRow.set("CREATEDTIME", System.currentTimeMillis());
        replyRow.set("MESSAGE", tweetMsg);
        replyRow.set("MESSAGETYPE", operationType);
        dob.addRow(replyRow);
        Row dmRow = new Row("TweetMessage");
        dmRow.set("TWTREPLYID", replyRow.get("TWTREPLYID"));
        dmRow.set("TWTUSER", userId);
        dmRow.set("CREATEDTIME", 1l);
        dmRow.set("MESSAGETYPE", operationType);
        dob.addRow(dmRow);
        DataAccess.add(dob);

    }    
    /**
     * Builds the history query: up to ten TweetReply rows, newest CREATEDTIME first, each joined
     * to its TweetMessage, the owning technician (SDUser, then AaaUser) and the Twitter contact.
     * Inner joins drop replies that lack a message, an owner or a contact; the AaaUser join is a
     * left join, so a missing name row does not drop the entry. A non-null criteria narrows the
     * rows, which getHistory uses to fetch later pages.
     */
    private SelectQuery getTweetHistoryQuery(Criteria crit) throws Exception
    {
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("TweetReply"));
        // Range(1, 10) caps each page at ten rows; arrangeHistoryData treats a full page of ten as
        // a sign that more may follow.
        Range range = new Range(1,  10);
        sqImpl.setRange(range);
        SortColumn sc = new SortColumn(new Column("TweetReply", "CREATEDTIME"), false);
        sqImpl.addSortColumn(sc);

        Join join = new Join("TweetReply", "TweetMessage", new String[] {"TWTREPLYID"}, new String[] {"TWTREPLYID"}, Join.INNER_JOIN);
        sqImpl.addJoin(join);
        join = new Join("TweetReply", "SDUser", new String[] {"OWNERID"}, new String[] {"USERID"}, Join.INNER_JOIN);
        sqImpl.addJoin(join);
        join = new Join("SDUser", "AaaUser", new String[] {"USERID"}, new String[] {"USER_ID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(join);
        join = new Join("TweetMessage", "TwitterUser", new String[] {"TWTUSER"}, new String[] {"USERID"}, Join.INNER_JOIN);
        sqImpl.addJoin(join);
        
        // select
    
        sqImpl.addSelectColumn(Column.getColumn("TweetReply",  "TWTREPLYID" )); 
        sqImpl.addSelectColumn(Column.getColumn("TweetReply",  "OWNERID" )); 
        sqImpl.addSelectColumn(Column.getColumn("TweetReply",  "CREATEDTIME" )); 
        sqImpl.addSelectColumn(Column.getColumn("TweetReply",  "MESSAGE" )); 
        sqImpl.addSelectColumn(Column.getColumn("TweetReply",  "MESSAGETYPE" )); 
            
        sqImpl.addSelectColumn(Column.getColumn("TweetMessage",  "TWTREPLYID" )); 
        sqImpl.addSelectColumn(Column.getColumn("TweetMessage",  "TWTUSER" )); 
        sqImpl.addSelectColumn(Column.getColumn("TweetMessage",  "TWTMSGID" )); 

        sqImpl.addSelectColumn(Column.getColumn("SDUser",  "USERID" )); 
        sqImpl.addSelectColumn(Column.getColumn("AaaUser",  "USER_ID" )); 
        sqImpl.addSelectColumn(Column.getColumn("AaaUser",  "FIRST_NAME" )); 

        sqImpl.addSelectColumn(Column.getColumn("TwitterUser",  "USERID" )); 
        sqImpl.addSelectColumn(Column.getColumn("TwitterUser",  "SCREENNAME" )); 
        sqImpl.addSelectColumn(Column.getColumn("TwitterUser",  "TWITTERID" )); 
        
        
        if(crit != null) {
            sqImpl.setCriteria(crit);
        }
        return sqImpl;
    }

    /**
     * Reads the first TwitterSettings row into a JSON object holding the consumer and access keys.
     * When the table has no row the object is empty, which getAuthorizedTwiiterObj detects by
     * checking for consumer_key.
     */
    public JSONObject getTwitterCredentials(Boolean removeLatterWhenOldMethodWithSameNameRemoved) throws Exception {
        JSONObject json  = new JSONObject();
        Criteria crit = null;
        // A null criteria reads the table without a filter.
        DataObject twtDo = DataAccessUtil.getInstance().get("TwitterSettings", crit);
        if(twtDo.containsTable("TwitterSettings")) {
            String consumerKey = (String)twtDo.getFirstValue("TwitterSettings", "CONSUMER_KEY");
            String consumerSecret = (String)twtDo.getFirstValue("TwitterSettings", "CONSUMER_SECRET");
            String accessToken = (String)twtDo.getFirstValue("TwitterSettings", "ACCESS_TOKEN");
            String accessTokenSecret = (String)twtDo.getFirstValue("TwitterSettings", "ACC_TOK_SECRET");
            json.put("consumer_key", consumerKey);            
            json.put("consumer_secret", consumerSecret);
            json.put("access_token", accessToken);
            json.put("access_token_secret", accessTokenSecret);
        }
        return json;
    }
    /**
     * Builds the list of tabs for the Twitter view: three fixed tabs (direct messages, mentions,
     * history) followed by one tab per Twitter_Keywords row. Each keyword tab gets id keyword +
     * "_list" and href "#" + keyword. For keyword "outage" that gives id "outage_list", the same
     * key that search() uses for its result list. keywords holds the bare ids in the same order.
     * On any exception the status becomes failure and the keyword arrays are not attached.
     */
    public JSONObject getTwitterSearchKeyword(HttpServletRequest request) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(request);
        JSONObject keywordJson = new JSONObject();
        keywordJson.put("status", "success");
        String msg = "Keywords fetched successfully"; //No I18N
        JSONObject resultJson = new JSONObject();
        JSONArray keywordObjArray = new JSONArray();
        try {

            JSONArray keywordArray = new JSONArray();
            keywordArray.put("dms");
            keywordArray.put("mentions");
            keywordArray.put("history");
            
            JSONObject keywordObjJson = new JSONObject();
            keywordObjJson.put("name", bnd.getString("sdp.twitter.view.tweet.directmsgs"));
            keywordObjJson.put("id", "dms");
            keywordObjJson.put("href", "#dms");
            keywordObjArray.put(keywordObjJson);

            keywordObjJson = new JSONObject();
            keywordObjJson.put("name", bnd.getString("sdp.twitter.view.tweet.mentions"));
            keywordObjJson.put("id", "mentions");
            keywordObjJson.put("href", "#mentions");
            keywordObjArray.put(keywordObjJson);
            
            keywordObjJson = new JSONObject();
            keywordObjJson.put("name", bnd.getString("sdp.requests.viewrequest.tab3"));
            keywordObjJson.put("id", "history");
            keywordObjJson.put("href", "#history");
            keywordObjArray.put(keywordObjJson);

            Criteria crit = null;
            DataObject keywordDO = DataAccessUtil.getInstance().get("Twitter_Keywords", crit);
            if(keywordDO.containsTable("Twitter_Keywords")){                
                for(Iterator itr = keywordDO.getRows("Twitter_Keywords"); itr.hasNext();) {
                    Row row = (Row) itr.next();
                    String keyword = (String) row.get("KEYWORD");
                    keywordArray.put(keyword);

                    keywordObjJson = new JSONObject();
                    keywordObjJson.put("name", keyword);
                    keywordObjJson.put("id", keyword+"_list");
                    keywordObjJson.put("href", "#"+keyword);
                    keywordObjArray.put(keywordObjJson);
                }
            }
            keywordJson.put("keywords", keywordArray);
            keywordJson.put("keyword_obj", keywordObjArray);
        }
        catch (Exception e) {
           logger.log(Level.INFO, "Exception while getting twitter search keyword   {0}", e);
           keywordJson.put("status", "failure");
           msg = "Error while fetching keywords";
        }
        keywordJson.put("msg", msg);
        return keywordJson;
    }

    /**
     * Creates a twitter4j client from the stored OAuth consumer and access keys, building a new
     * factory and client on each call. Returns null when no credentials are stored.
     */
    private Twitter getAuthorizedTwiiterObj() throws Exception {
        Twitter twitterObj = null;
        JSONObject json = getTwitterCredentials(true);
        if(json.has("consumer_key")) {
            String consumerKey = json.getString("consumer_key");
            String consumerSecret = json.getString("consumer_secret");
            String oauthToken = json.getString("access_token");
            String oauthSecret = json.getString("access_token_secret");

            ConfigurationBuilder cb = new ConfigurationBuilder();
            cb.setDebugEnabled(true)
              .setOAuthConsumerKey(consumerKey)
              .setOAuthConsumerSecret(consumerSecret)
              .setOAuthAccessToken(oauthToken)
              .setOAuthAccessTokenSecret(oauthSecret);

            TwitterFactory twitterFactoryObj = new TwitterFactory(cb.build());
            twitterObj = twitterFactoryObj.getInstance();
        }
        return twitterObj;
    }

    /**
     * Looks up the given Twitter user ids in one lookupUsers call. It returns each user's id,
     * screen name and small profile image, keyed by the id as a string, so "12345" maps to {id,
     * screen_name, image_url}. An empty list yields an empty object without calling Twitter.
     */
    private JSONObject getUsersObj(Twitter twitterObj, ArrayList userIdList) throws Exception {
        int userLen = userIdList.size();
        JSONObject usersJson = new JSONObject();
        if(userLen > 0) {
            long ids[] = new long[userLen];
            for(int i=0; i<userLen; i++) {
                ids[i] = (Long)userIdList.get(i);
            }
            ResponseList usersObj = twitterObj.lookupUsers(ids);
            // Loops over what Twitter returned, which can be fewer users than the ids asked for;
            // users not returned are absent from the result.
            userLen = usersObj.size();
            for(int i=0; i<userLen; i++) {
                User userObj = (User) usersObj.get(i);
                Long id = userObj.getId(); 
                String screenName = userObj.getScreenName();

                String name = userObj.getName();
                String imageUrl = userObj.getMiniProfileImageURL();
                JSONObject userJson = new JSONObject();
                userJson.put("id", id);
                userJson.put("screen_name", screenName);
                userJson.put("image_url", imageUrl);
                usersJson.put(id+"", userJson);
            }
        }
        return usersJson;
    }

    /**
     * Fetches the host account's direct messages and shapes them for the view. Messages are read
     * in batches of ten by following the cursor, collected, reversed and enriched with sender and
     * recipient profiles. They are then grouped into conversations keyed by the host id and the
     * other party's id, and the conversations are packed ten per page. When the caller cannot
     * create contacts, replying is allowed only where isSCPUser finds the screen name. A Twitter
     * error ends the fetch early, but the messages gathered so far are still returned, with status
     * failure.
     */
    private JSONObject getDirectMsg(boolean canAddContact) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        String msg = "";
        String status = "success";
        Twitter twitterObj = getAuthorizedTwiiterObj();
        
        // Serves as the batch size for each API call and also as the number of conversations per
        // page further down.
        int count = 10;
        
        Long hostTwitterAccountId = twitterObj.getId();
        String hostScreenName = twitterObj.getScreenName();

        JSONArray apiDmArrayObj = new JSONArray();
        ArrayList userIdList = new ArrayList();
        HashMap paramMap = new HashMap();
        // getProcessedDMData appends every sender and recipient id to this same list object, so
        // after the loop it holds each distinct user once.
        paramMap.put("twitter_users_id", userIdList); 
        paramMap.put("user_id", userId);
        try {
            DirectMessageList messages;
            String nextCursor = null;
            // Follows the cursor until a batch comes back empty or Twitter returns no next cursor;
            // the first call passes no cursor.
            do
            {
                if(nextCursor==null) {
                    messages = twitterObj.getDirectMessages(count);
                }
                else {
                    messages =
                    twitterObj.getDirectMessages(count, nextCursor);
                }
                logger.log(Level.INFO, "* cursor: value issss  {0}", nextCursor + "   "+ messages.size());
                
                for (DirectMessage message : messages) {
                    HashMap processedMap = getProcessedDMData(message, paramMap);
                    userIdList = (ArrayList) processedMap.get("twitter_users_id");
                    JSONObject directMsgObj  = (JSONObject) processedMap.get("dm_data");
                    apiDmArrayObj.put(directMsgObj);
                }
                nextCursor = messages.getNextCursor();

            } while (messages.size()>0 && nextCursor != null);



        }
        catch(TwitterException e) {
            msg = e.getErrorMessage();
            status = "failure";
            logger.log(Level.INFO, "Twitter Exception while getting direct message   {0}", e);
            
        }
        catch(Exception e) {
            msg = e.getMessage();
            status = "failure";
            logger.log(Level.INFO, "Exception while getting direct message   {0}", e);
        }
        // Rate-limit errors are replaced by a fixed readable message; other error texts are kept
        // as Twitter sent them.
        if(msg != null && msg.contains("Rate limit exceeded")) {
            msg  = "You have reached maximum API call per 15 minutes. You can try after few minutes."; //No I18N
        }


        int len = apiDmArrayObj.length();
        JSONArray dmArrayObj = new JSONArray();
        // Reverses the order in which the API returned the messages.
        for(int i=len-1; i>=0; i--) {
            dmArrayObj.put(apiDmArrayObj.getJSONObject(i));
        }        

        JSONObject usersJson = getUsersObj(twitterObj, userIdList);

        for(int i=0; i<len; i++) {
            JSONObject dmObj = dmArrayObj.getJSONObject(i);
            if(dmObj.has("sender_id")) {
                Long senderId = dmObj.getLong("sender_id");
                Long recipientId = dmObj.getLong("recipient_id");
                JSONObject senderObj = usersJson.getJSONObject(senderId.toString());
                JSONObject recipientObj = usersJson.getJSONObject(recipientId.toString());
                dmObj.put("sender", senderObj);
                dmObj.put("recipient", recipientObj);
            }
        }
        JSONObject groupJson  = new JSONObject();
        ArrayList scpUserList = new ArrayList();
        int dmCount = dmArrayObj.length();
        for(int i=0; i<dmCount; i++) {
            JSONObject singleDMJson  = dmArrayObj.getJSONObject(i);
            Long senderId = singleDMJson.getLong("sender_id");            
            Long recipientId = singleDMJson.getLong("recipient_id");
            // is_host is true when the host account sent the message; the other party is then the
            // recipient, otherwise the sender.
            boolean isHost = hostTwitterAccountId.equals(senderId);
            JSONObject toUserObj = null;
            if(isHost) {
                toUserObj = singleDMJson.getJSONObject("recipient");
            }
            else {   
                toUserObj = singleDMJson.getJSONObject("sender");

                String senderScreenName = toUserObj.getString("screen_name");
                if(senderScreenName.indexOf("@")!=0) {
                    senderScreenName = "@"+senderScreenName;
                }
                // Incoming senders are collected with a leading "@", the form in which checkUser
                // stores TwitterUser screen names, because isSCPUser looks these names up.
                scpUserList.add(senderScreenName);
            }
            String senderScreenName = toUserObj.getString("screen_name");



            Long toSenderId = toUserObj.getLong("id");
            String toScreenImg = toUserObj.getString("image_url");

            singleDMJson.put("to_screen_name", senderScreenName);
            singleDMJson.put("to_screen_img", toScreenImg);
            singleDMJson.put("host_screen_name", hostScreenName);

            singleDMJson.put("to_twitter_id", toSenderId);
            singleDMJson.put("is_host", isHost);

            // The key names the conversation by the host id and the other party, whichever way the
            // message went. With host 100, a message 100→200 and a reply 200→100 both get key
            // "100_200".
            String jsonKey = "";
            if(!senderId.equals(hostTwitterAccountId)) {
                jsonKey = hostTwitterAccountId + "_" + senderId;
            }
            if(!recipientId.equals(hostTwitterAccountId)) {
                jsonKey = hostTwitterAccountId + "_" + recipientId;
            }

            JSONArray convArray = null;
            String key = jsonKey;
            if(groupJson.has(jsonKey)) {
                convArray = groupJson.getJSONArray(jsonKey);
            }
            else {
               convArray = new JSONArray();
            }
            convArray.put(singleDMJson);
            groupJson.put(key, convArray);
        }
        JSONObject scpUserJson = new JSONObject();
        // The contact lookup is needed only when reply permission depends on existing contacts.
        if(!canAddContact) {
            scpUserJson = isSCPUser(scpUserList);
        }
        JSONArray finalPerPageArr = new JSONArray();
        JSONArray innerArr = new JSONArray();
        Iterator<String> keys = groupJson.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            JSONArray groupArray = groupJson.getJSONArray(key);
            int convDMCount = groupArray.length();
            JSONArray convDMArray = new JSONArray();
            for(int i=0; i<convDMCount; i++) {
                JSONObject dmObj = groupArray.getJSONObject(i);
                dmObj.put("dm_reply_allowed", true);
                if(!canAddContact) {
                    String toScreenName = dmObj.getString("to_screen_name");
                    dmObj.put("dm_reply_allowed", scpUserJson.has(toScreenName));
                }
                convDMArray.put(dmObj);
            }
            groupArray = convDMArray;
            int innerArrLen =  innerArr.length();
            // Starts a new page once the current one already holds count (ten) conversations; 23
            // conversations give pages of 10, 10 and 3.
            if(innerArrLen == count) {
                finalPerPageArr.put(innerArr);
                innerArr = new JSONArray();
            }
            innerArr.put(groupArray);
        }
        // The last, possibly partial, page is always appended, so page_count is at least one even
        // when there were no messages.
        finalPerPageArr.put(innerArr);
        int pageCount = finalPerPageArr.length();
        JSONObject json = new JSONObject();
        json.put("page_count", pageCount);
        json.put("direct_messages", finalPerPageArr);
        if(pageCount > 0) {
            json.put("direct_message", finalPerPageArr.getJSONArray(0));
        }
        else {
            json.put("direct_message", new JSONArray());
        }
            
        json.put("msg", msg); //No I18N
        json.put("status", status); //No I18N
        return json;
    }
    
    private JSONObject isSCPUser(ArrayList screenNameList) throws Exception {
        JSONObject json = new JSONObject();
        Criteria searchcrit = new Criteria(Column.getColumn("TwitterUser", "SCREENNAME"), screenNameList.toArray(), QueryConstants.IN);
        DataObject dObj = DataAccessUtil.getInstance().get("TwitterUser", searchcrit);
        for(Iterator itr = dObj.getRows("TwitterUser"); itr.hasNext();) {
            Row row = (Row) itr.next();
            String screenName = (String)row.get("SCREENNAME");
            if(screenNameList.contains(screenName)) {
                Long userId = (Long)row.get("USERID");
                json.put(screenName, userId);
            }
        }
        return json;
    }

    /**
     * Converts one twitter4j direct message into the JSON the view uses: text, id, sender and
     * recipient ids, and the created time both as raw millis and as a string formatted for the
     * logged-in user. It also appends the sender and recipient ids to paramMap's twitter_users_id
     * list, skipping ids already present. Since that list is the caller's own object, the ids
     * accumulate across calls and feed the single lookupUsers call later.
     */
    private HashMap getProcessedDMData(DirectMessage dmObj, HashMap paramMap)throws Exception {

        Long userId = (Long) paramMap.get("user_id");
        ArrayList twitterUsersId = (ArrayList) paramMap.get("twitter_users_id");
        Long messageId = dmObj.getId();
        Long senderId = dmObj.getSenderId();
        Long recipientId = dmObj.getRecipientId();
        String message = dmObj.getText();
        Date timeObj = dmObj.getCreatedAt();
        Long createdOn = timeObj.getTime();

        JSONObject json = new JSONObject();
        json.put("message", message);
        json.put("id", messageId);
        json.put("sender_id", senderId);
        json.put("recipient_id", recipientId);
        JSONObject createdTimeJson = new JSONObject();
        createdTimeJson.put("display_value", ServiceDeskUtil.getTimeAsString(userId, createdOn, "-"));    
        createdTimeJson.put("value", createdOn);
        json.put("created_time", createdTimeJson);

        if(!twitterUsersId.contains(senderId)) {
            twitterUsersId.add(senderId);
        }
        if(!twitterUsersId.contains(recipientId)) {
            twitterUsersId.add(recipientId);
        }
        HashMap responseMap = new HashMap();
        responseMap.put("twitter_users_id", twitterUsersId);
        responseMap.put("dm_data", json);
        return responseMap;
    }

    /**
     * Collects all mentions of the host account, page by page at ten per page, into conversation
     * threads through arrangeTwitterData, then sorts and pages them with reorderTwitterData.
     * inputMap carries the state shared between rounds: the host id and name, the client, the
     * screen-name list and the conversation map.
     */
    private JSONObject getMentions(boolean canAddContact) throws Exception {

        Twitter twitterObj = getAuthorizedTwiiterObj();
        Long hostTwitterAccountId = twitterObj.getId();


        int pageNo = 1;
        Paging page = new Paging(pageNo, 10);
        
        HashMap inputMap = new HashMap();
        inputMap.put("host_twitter_id", hostTwitterAccountId); 
        inputMap.put("host_screen_name", twitterObj.getScreenName());
        inputMap.put("twitter_obj", twitterObj);
        ArrayList twitterUserScreenNameList = new ArrayList();
        inputMap.put("twitter_user_screen_name_list", twitterUserScreenNameList);
        JSONObject allConvJson = new JSONObject();
        inputMap.put("all_conv", allConvJson);
        
        // Stops after the first page with fewer than ten mentions. 23 mentions are read as 10, 10
        // and 3, while exactly 20 need a third, empty request.
        while(true) {            
            List<Status> mentionsList = twitterObj.getMentionsTimeline(page);
            
            inputMap.put("result_list", mentionsList);
            // arrangeTwitterData updates the map and list it was given; storing them back keeps
            // inputMap pointing at the current objects for the next round.
            HashMap resultMap = arrangeTwitterData(inputMap);
            allConvJson = (JSONObject) resultMap.get("all_conv");
            inputMap.put("all_conv", allConvJson);
            twitterUserScreenNameList = (ArrayList)resultMap.get("twitter_user_screen_name_list");
            inputMap.put("twitter_user_screen_name_list", twitterUserScreenNameList);
            int rowCount = mentionsList.size();
            if(rowCount < 10) {
                break;
            }
            pageNo++;
            page = new Paging(pageNo, 10);
        }
        inputMap.put("can_add_contact", canAddContact);
        JSONArray resultArr = reorderTwitterData(inputMap);
        int pageCount = resultArr.length();
        JSONObject json = new JSONObject();
        json.put("page_count", pageCount);

        json.put("mentions", resultArr);

        if(pageCount > 0) {
            json.put("mention", resultArr.getJSONArray(0));
        }
        else {
            json.put("mention", new JSONArray());
        }
        return json;
    }
    
    /**
     * Runs a Twitter search for the keyword at ten results per request, following nextQuery until
     * Twitter reports no further page, and threads every result through arrangeTwitterData. The
     * full page list is stored under keyword + "_list", matching the tab id from
     * getTwitterSearchKeyword, and its first page also goes under "search".
     */
    private JSONObject search(String keyword, boolean canAddContact)throws Exception {
        Twitter twitterObj = getAuthorizedTwiiterObj();
        Long hostTwitterAccountId = twitterObj.getId();
        
        HashMap inputMap = new HashMap();
        inputMap.put("host_twitter_id", hostTwitterAccountId); 
        inputMap.put("host_screen_name", twitterObj.getScreenName());
        inputMap.put("twitter_obj", twitterObj);
        ArrayList twitterUserScreenNameList = new ArrayList();
        inputMap.put("twitter_user_screen_name_list", twitterUserScreenNameList);
        JSONObject allConvJson = new JSONObject();
        inputMap.put("all_conv", allConvJson);
        
        Query query = new Query(keyword);
        query.count(10);
        QueryResult result;
        do {
            result = twitterObj.search(query);
            List<Status> resultList = result.getTweets();
            inputMap.put("result_list", resultList);
            HashMap resultMap = arrangeTwitterData(inputMap);
            allConvJson = (JSONObject) resultMap.get("all_conv");
            inputMap.put("all_conv", allConvJson);
            twitterUserScreenNameList = (ArrayList)resultMap.get("twitter_user_screen_name_list");
            inputMap.put("twitter_user_screen_name_list", twitterUserScreenNameList);
        }
        while ((query = result.nextQuery()) != null);

        inputMap.put("can_add_contact", canAddContact);
        JSONArray resultArr = reorderTwitterData(inputMap);
        int pageCount = resultArr.length();
        JSONObject json = new JSONObject();
        json.put("page_count", pageCount);
        json.put(keyword+"_list", resultArr);
        if(pageCount > 0) {
            json.put("search", resultArr.getJSONArray(0));
        }
        else {
            json.put("search", new JSONArray());
        }
        json.put("singular_key", "search"); //No I18N
        json.put("key", keyword+"_list"); //No I18N
        return json;
    }

    /**
     * Turns the conversation map into pages of ten threads, newest thread first. When the caller
     * cannot create contacts, the collected screen names are first checked against stored contacts
     * so that each entry can carry dm_reply_allowed. getRepliesByCreatedTime reduces each
     * conversation to its earliest tweet, holding the rest as replies, and records that tweet's
     * time. The times are sorted and walked from the latest down, and threads started by the host
     * account get the host id and name attached.
     */
    private JSONArray reorderTwitterData(HashMap inputMap)throws Exception {
        ArrayList twitterUserScreenNameList = (ArrayList) inputMap.get("twitter_user_screen_name_list");
        boolean canAddContact = (Boolean) inputMap.get("can_add_contact");
        JSONObject scpUserJson = new JSONObject();
        if(!canAddContact) {
            scpUserJson = isSCPUser(twitterUserScreenNameList);
        }
        JSONArray sortedTweetArrayObj = new JSONArray();
        JSONObject allConvJson = (JSONObject) inputMap.get("all_conv");
        
        HashMap map = new HashMap();
        map.put("created_time_list", new ArrayList()); 
        map.put("unsorted_result_json",  new JSONObject());
        map.put("twitter_user_screen_name_list", twitterUserScreenNameList);
        map.put("can_add_contact", canAddContact);
        map.put("db_contact_json", scpUserJson);
        Iterator<String> keys = allConvJson.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            JSONArray tweetConvObj = allConvJson.getJSONArray(key);
            map.put("tweet_conv", tweetConvObj); 
            getRepliesByCreatedTime(map);
        }
        // Threads are looked up by the created time of their first tweet, turned into a string
        // key.
        JSONObject unsortedTweetNConvCTJson = (JSONObject)map.get("unsorted_result_json");
        ArrayList tweetObjCTList = (ArrayList)map.get("created_time_list");
        Collections.sort(tweetObjCTList);
        int len = tweetObjCTList.size();
        JSONArray innerArray = new JSONArray();
        int tweetCount = 0;
        Long hostTwitterAccountId = (Long) inputMap.get("host_twitter_id");
        String hostScreenName = (String) inputMap.get("host_screen_name");
        for(int i=len-1; i>=0; i--) {
            Long keyLong = (Long)tweetObjCTList.get(i);
            String key = keyLong+"";
            JSONObject tweetObj = unsortedTweetNConvCTJson.getJSONObject(key);
            boolean isClient = tweetObj.getBoolean("is_client");
            if(!isClient) {
                tweetObj.put("host_twitter_id", hostTwitterAccountId);
                tweetObj.put("host_screen_name", hostScreenName);
            }
            // The first ten threads fill the first page; the eleventh pushes that page and starts
            // a new one, where tweetCount is reset and then raised to one. The i == 0 checks push
            // the final page, so 23 threads give pages of 10, 10 and 3, and no threads give an
            // empty array.
            if(tweetCount < 10) {
                innerArray.put(tweetObj);
                if(i==0){
                    sortedTweetArrayObj.put(innerArray);
                }
            }
            else {
                sortedTweetArrayObj.put(innerArray);
                innerArray = new JSONArray();
                tweetCount = 0;
                innerArray.put(tweetObj);
                if(i==0){
                    sortedTweetArrayObj.put(innerArray);
                }
            }
            tweetCount++;
        }
        return sortedTweetArrayObj;
    }

    /**
     * Orders one conversation by created time and splits it into the earliest tweet plus a replies
     * array holding the rest, oldest first. A tweet whose created time was already seen in the
     * conversation is dropped, and the first one read at that time wins. This also removes
     * repeats: mentions C and D both replying to B give chains C-B-A and D-B-A, and B's second
     * copy is dropped here. Results go into the shared created_time_list and unsorted_result_json,
     * keyed by the earliest time.
     */
    private HashMap getRepliesByCreatedTime(HashMap input) throws Exception {
        JSONArray tweetConvObj = (JSONArray) input.get("tweet_conv");
        ArrayList originTweetCTList = (ArrayList) input.get("created_time_list");
        JSONObject unsortedTweetNConvCTJson = (JSONObject) input.get("unsorted_result_json"); 
        boolean canAddContact = (Boolean) input.get("can_add_contact"); 
        JSONObject scpUserJson = (JSONObject) input.get("db_contact_json");
        ArrayList createdTimeList = new ArrayList();
        JSONObject createdTimeKeyJson = new JSONObject();
        int len  = tweetConvObj.length();
        for(int i=0; i<len; i++) {
            JSONObject tweetObj = tweetConvObj.getJSONObject(i);
            JSONObject createdTimeJson = tweetObj.getJSONObject("created_time");
            Long createdTime = createdTimeJson.getLong("value");
            String cTimeStr = createdTime+"";
            if(!createdTimeKeyJson.has(cTimeStr)) {
                createdTimeList.add(createdTime);
                createdTimeKeyJson.put(createdTime+"", tweetObj);
            }
        }
        Collections.sort(createdTimeList);

        JSONArray repliesArr = new JSONArray();
        JSONObject tweetNConvJson = new JSONObject();
        Long originTweetCT = null;
        len = createdTimeList.size();

        for(int i=0; i<len; i++) {
            Long keyLong = (Long)createdTimeList.get(i);
            String key = keyLong+"";
            JSONObject tweetObj = createdTimeKeyJson.getJSONObject(key);
            tweetObj.put("dm_reply_allowed", true);
            // Entries without to_screen_name were sent by the host account and stay reply-allowed.
            if(!canAddContact && tweetObj.has("to_screen_name")) {
                String toScreenName = tweetObj.getString("to_screen_name");
                tweetObj.put("dm_reply_allowed", scpUserJson.has(toScreenName));
                if(scpUserJson.has(toScreenName)) {
                    tweetObj.put("scp_user_id", scpUserJson.getLong(toScreenName));
                }
            }
            // After sorting, index 0 is the earliest tweet and becomes the thread head; later
            // tweets become its replies.
            if(i>0) {
                repliesArr.put(tweetObj);
            }
            else {
                tweetNConvJson = tweetObj;
                originTweetCT = keyLong;
            }
        }
        tweetNConvJson.put("replies", repliesArr);    
        originTweetCTList.add(originTweetCT);
        unsortedTweetNConvCTJson.put(originTweetCT+"", tweetNConvJson);
        input.put("unsorted_result_json", unsortedTweetNConvCTJson);
        input.put("created_time_list", originTweetCTList);
        return input;
    }
    /**
     * Builds a JSON entry for each status in result_list and walks its in-reply-to chain back
     * toward the first tweet, making one showStatus call per step. It then merges the chain into
     * all_conv under the id of the oldest tweet reached. Tweets from accounts other than the host
     * are marked is_client, and their screen names are added to the shared list with a leading
     * "@". The to_client fields name the first non-host participant found, starting at the tweet
     * itself and moving up the chain. The map and list are changed in place and also returned.
     */
    private HashMap arrangeTwitterData(HashMap inputMap)throws Exception {
        Twitter twitterObj = (Twitter) inputMap.get("twitter_obj"); 
        List<Status> resultList  = (List<Status> )inputMap.get("result_list");

        Long hostTwitterAccountId = (Long) inputMap.get("host_twitter_id");
        String hostScreenName = (String) inputMap.get("host_screen_name");
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        ArrayList twitterUserScreenNameList = (ArrayList) inputMap.get("twitter_user_screen_name_list");
        JSONObject keyJson = (JSONObject)inputMap.get("all_conv");
        
        for(Status status : resultList) {    
            Long tweetId = status.getId();
            
            Long reciepntId = status.getInReplyToUserId();
            Long inReplyToStatusId = status.getInReplyToStatusId();
            
            String mentionText = status.getText();
            Date timeObj = status.getCreatedAt();
            Long createdOn = timeObj.getTime();

            User userObj = status.getUser();
            String screenName = userObj.getScreenName();
            String imageUrl = userObj.getMiniProfileImageURL();
            Long senderId = userObj.getId();
            
            JSONArray tweetNConvArr = new JSONArray();
            JSONObject tweetJson = new JSONObject();
            tweetJson.put("id", tweetId+"");
            tweetJson.put("in_reply_to_status_id", inReplyToStatusId);
            tweetJson.put("mention_message", mentionText);
            JSONObject senderJson = new JSONObject();
            senderJson.put("id", senderId);
            senderJson.put("screen_name", screenName);
            senderJson.put("image_url", imageUrl);
            tweetJson.put("sender", senderJson);

            JSONObject createdTimeJson = new JSONObject();
            createdTimeJson.put("display_value", ServiceDeskUtil.getTimeAsString(userId, createdOn, "-"));    
            createdTimeJson.put("value", createdOn);
            tweetJson.put("created_time", createdTimeJson);



            tweetJson.put("recipient_id", reciepntId);

            boolean isClient = false;
            // A tweet counts as from a client when its author is not the host account.
            if(!senderId.equals(hostTwitterAccountId)) {
                tweetJson.put("to_screen_name", screenName);
                tweetJson.put("to_twitter_id", senderId);
                tweetJson.put("host_screen_name", hostScreenName);
                if(!twitterUserScreenNameList.contains(screenName)) {
                    if(screenName.indexOf("@")!=0) {
                        screenName = "@"+screenName;
                    }
                    twitterUserScreenNameList.add(screenName);
                }
                isClient = true;
                
            }
            Long toUserId  = null;
            String toscreenName = "";
            if(isClient) {
                toUserId = senderId;
                toscreenName  = screenName;
            }
            tweetJson.put("is_client", isClient);

            tweetNConvArr.put(tweetJson);
            
            // The walk ends at a non-positive in-reply-to id, which is how a tweet that replies to
            // nothing is reported.
            Long replyToId = inReplyToStatusId;
            try {
                // walk up the reply chain until the original tweet
                while(replyToId > 0) {

                    Status replyStatus = twitterObj.showStatus(replyToId);
                    replyToId  = replyStatus.getInReplyToStatusId();

                    Long replyId = replyStatus.getId();
                    
                    User repliesUserObj = replyStatus.getUser();
                    String repliedScreenName = repliesUserObj.getScreenName();
                    String repliedImageUrl = repliesUserObj.getMiniProfileImageURL();
                    Long repliedUserId = repliesUserObj.getId();
                    String replyText = replyStatus.getText();

                    Date replyTimeObj = replyStatus.getCreatedAt();
                    Long repliedOn = replyTimeObj.getTime();

                    JSONObject replyJson = new JSONObject();
                    replyJson.put("id", replyId+"");
                    replyJson.put("mention_message", replyText);
                    JSONObject replierJson = new JSONObject();
                    replierJson.put("id", repliedUserId);
                    replierJson.put("screen_name", repliedScreenName);
                    replierJson.put("image_url", repliedImageUrl);
                    replyJson.put("sender", replierJson);
                    JSONObject replyTimeJson = new JSONObject();
                    replyTimeJson.put("display_value", ServiceDeskUtil.getTimeAsString(userId, repliedOn, "-"));    
                    replyTimeJson.put("value", repliedOn);
                    replyJson.put("created_time", replyTimeJson);

                    isClient = false;
                    if(!repliedUserId.equals(hostTwitterAccountId)) {
                        replyJson.put("to_screen_name", repliedScreenName);
                        replyJson.put("to_twitter_id", repliedUserId);
                        replyJson.put("host_screen_name", hostScreenName);
                        if(!twitterUserScreenNameList.contains(repliedScreenName)) {
                            if(repliedScreenName.indexOf("@")!=0) {
                                repliedScreenName = "@"+repliedScreenName;
                            }
                            twitterUserScreenNameList.add(repliedScreenName);
                        }
                        isClient = true;
                    }
                    // Only the first client found fixes the to_client target; tweets higher up the
                    // chain do not replace it.
                    if(toUserId == null && isClient) {
                        toUserId = repliedUserId;
                        toscreenName  = repliedScreenName;
                    }
                    replyJson.put("to_client_screen_name", toscreenName);
                    replyJson.put("to_client_twitter_id", toUserId);
                    replyJson.put("is_client", isClient);
                    tweetNConvArr.put(replyJson);
                }
            }
            catch(Exception e) {
                logger.log(Level.INFO, "Exception while fecthig replies  {0}", e);
            }
            // Once a client participant is known, the head entry gets the same to_client fields as
            // the replies.
            if(toUserId != null) {
                JSONObject firstTweetJson = tweetNConvArr.getJSONObject(0);
                firstTweetJson.put("to_client_screen_name", toscreenName);
                firstTweetJson.put("to_client_twitter_id", toUserId);
            }

            // The last element is the oldest tweet reached and becomes the conversation key. When
            // mention C replies to B, which replies to A, the chain is [C, B, A] and the key is
            // A's id; a later mention D replying to A is appended under that same key.
            int convLen = tweetNConvArr.length();
            JSONObject tweetConvObj = tweetNConvArr.getJSONObject(convLen-1);
            Long twitterIdOrigin = tweetConvObj.getLong("id");
            String keyId = twitterIdOrigin.toString();
            JSONArray arr = null;
            if(keyJson.has(keyId)) {
                arr = keyJson.getJSONArray(keyId);
            }
            else {
                // A new conversation starts with its root; an existing one already holds the root,
                // so only the newer entries are appended.
                arr = new JSONArray();
                arr.put(tweetConvObj);
            }
            
            try {
                JSONArray repliesArr = new JSONArray();
                // Appends the chain from just below the root back to the fetched tweet, oldest
                // first.
                for(int i=convLen-2; i>=0; i--){
                    JSONObject convJsonObj = tweetNConvArr.getJSONObject(i);
                    repliesArr.put(convJsonObj);
                    arr.put(convJsonObj);
                }
                keyJson.put(keyId, arr);
            }
            catch(Exception e) {
                logger.log(Level.INFO, "Exception while arranging parent to child hierarchy  {0}", e);
            }
        }
        HashMap map = new HashMap();
        map.put("twitter_user_screen_name_list", twitterUserScreenNameList);
        map.put("all_conv", keyJson);

        return map;
    }
    /**
     * Loads one page of reply history (at most ten rows). For each row it builds the Twitter
     * contact, the technician who replied, the time formatted for userId and the message. Related
     * rows are found within the same DataObject through the ids on each TweetReply row. has_next
     * is true exactly when ten rows came back; last_id is then the tenth row's TWTREPLYID, which
     * getHistory uses as the bound for the next page.
     */
    private JSONObject arrangeHistoryData(HttpServletRequest request, Criteria crit, Long userId)throws Exception {
        JSONArray historyArrObj = new JSONArray();
        int i = 0;
        Long lastId = null;
        SelectQuery sqImpl = getTweetHistoryQuery(crit);
        DataObject dObj = DataAccessUtil.getInstance().get(sqImpl);
        for(Iterator it = dObj.getRows("TweetReply"); it.hasNext();) {
            Row replyRow = (Row)it.next();
            i++;
            JSONObject json = new JSONObject();
            Long replyId = (Long) replyRow.get("TWTREPLYID");
            Long tweetTime = (Long) replyRow.get("CREATEDTIME");
            String msg = (String) replyRow.get("MESSAGE");
            String msgType = (String) replyRow.get("MESSAGETYPE");
            Long ownerId = (Long) replyRow.get("OWNERID");

                
            crit = new Criteria(Column.getColumn("TweetMessage", "TWTREPLYID"), replyId, QueryConstants.EQUAL);
            Row tweetMsgRow = dObj.getRow("TweetMessage", crit);
            Long twitterUserSCId = (Long) tweetMsgRow.get("TWTUSER");
            
            crit = new Criteria(Column.getColumn("TwitterUser", "USERID"), twitterUserSCId, QueryConstants.EQUAL);
            Row tweetUserRow = dObj.getRow("TwitterUser", crit);
            String screenName = (String)tweetUserRow.get("SCREENNAME");
            Long twitterUserId = (Long)tweetUserRow.get("TWITTERID");
            JSONObject tweeterUserJson = new JSONObject();
            tweeterUserJson.put("id", twitterUserId);
            tweeterUserJson.put("scp_user_id", twitterUserSCId);
            tweeterUserJson.put("to_twitter_id", twitterUserId);
            tweeterUserJson.put("screen_name", screenName);
            json.put("twitter_user", tweeterUserJson);                    
            
            crit = new Criteria(Column.getColumn("SDUser", "USERID"), ownerId, QueryConstants.EQUAL);
            Row sdRow = dObj.getRow("SDUser", crit);
            Long sdUserId = (Long) sdRow.get("USERID");
            
            crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), sdUserId, QueryConstants.EQUAL);
            Row aaaUserRow = dObj.getRow("AaaUser", crit);
            String sRepName = (String) aaaUserRow.get("FIRST_NAME");
            
            JSONObject techJson = new JSONObject();
            techJson.put("id", sdUserId);
            techJson.put("name", sRepName);
            json.put("response_by", techJson);
            
            JSONObject tweetTimeJson = new JSONObject();
            tweetTimeJson.put("value", tweetTime);
            tweetTimeJson.put("display_value", ServiceDeskUtil.getTimeAsString(userId, tweetTime, "-"));
            json.put("replied_time", tweetTimeJson);
            json.put("reply_msg", msg);
            
            // "NR" rows come from addWO, which stores the message as "<request id># <text>".
            // Everything before the first "#" is taken as the request id, so "42# Request created"
            // gives 42, a link to request 42 and a freshly localized message. If there is no "#",
            // or it is the first character, the stored text is shown as is.
            if("NR".equals(msgType)) {
                int woIdIndex = msg.indexOf("#");
                if(woIdIndex > 0) {
                    msg  = msg.substring(0, woIdIndex);
                    
                    json.put("wo_url", "/WorkOrder.do?woMode=viewWO&woID="+msg);
                    
                    msg = MessageFormat.format(rUtil.getResourceBundle(request).getString("scp.tweet.addwo"), msg);
                    json.put("reply_msg", msg);
                }
            }
            
            
            
            // Remembers the tenth row's id, the last one a full page can hold, as the bound for
            // the following page.
            if(i==10){
                lastId = replyId;
            }
            json.put("is_dm", msgType.equals("DM"));
            json.put("is_wo", msgType.equals("NR"));
            historyArrObj.put(json);
        }

        JSONObject resultJson = new JSONObject();
        resultJson.put("history_list",historyArrObj);
        resultJson.put("has_next", (i == 10));
        resultJson.put("last_id", lastId);
        return resultJson;   
    }

    /**
     * Returns the direct-message view from getDirectMsg under "dms". The view is tagged with the
     * singular and list keys the client uses to pick the current page and the full page list.
     * Exceptions that getDirectMsg does not handle itself propagate.
     */
    public JSONObject getDMs(HttpServletRequest request,  boolean isKeywordNeeded)throws Exception {
        boolean canAddContact = SDAuthorizationUtil.getInstance().isUserPermitted(request, "CreateAccounts");
        JSONObject resultJson = new JSONObject();
        JSONObject twitterDMsJson = getDirectMsg(canAddContact);
        twitterDMsJson.put("singular_key", "direct_message"); //No I18N
        twitterDMsJson.put("key", "direct_messages"); //No I18N
        resultJson.put("dms", twitterDMsJson);
        return resultJson;
    }
    /**
     * Wraps the mention view with a status and message. Any exception, including a Twitter error,
     * is logged and turned into status failure with the exception's message; the result under
     * "mentions" then holds only status and msg.
     */
    public JSONObject getMentions(HttpServletRequest request)throws Exception {

        String msg = MessageFormat.format(rUtil.getResourceBundle(request).getString("scp.apiv2.module.view.success"), rUtil.getResourceBundle(request).getString("sdp.twitter.view.tweet.mentions"));
        String status = "success";
        JSONObject resultJson = new JSONObject();
        JSONObject twitterMentionsJson = new JSONObject();
        try {
            boolean canAddContact = SDAuthorizationUtil.getInstance().isUserPermitted(request, "CreateAccounts");
            twitterMentionsJson =  getMentions(canAddContact);
            twitterMentionsJson.put("singular_key", "mention"); //No I18N
            twitterMentionsJson.put("key", "mentions"); //No I18N
        }
        catch(Exception e) {
            logger.log(Level.INFO, "Exception while fetching twitter mentions {0}", e);
            status = "failure";
            msg = e.getMessage();
        }
        twitterMentionsJson.put("status", status); //No I18N
        twitterMentionsJson.put("msg", msg); //No I18N
        resultJson.put("mentions", twitterMentionsJson);
        return resultJson;
    }
    /**
     * Collects up to twenty pages of reply history, ten entries each, into history_list, with the
     * first page also under history. Each page after the first asks for TWTREPLYID below the last
     * id of the page before. page_count is the number of pages fetched, and has_more stays true
     * when all twenty pages were full. An exception keeps the pages gathered so far and sets
     * status failure.
     */
    public JSONObject getHistory(HttpServletRequest request)throws Exception {
        String msg = MessageFormat.format(rUtil.getResourceBundle(request).getString("scp.apiv2.module.view.success"), rUtil.getResourceBundle(request).getString("sdp.twitter.view.tweet.directmsgs"));
        String status = "success";
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        String loadMore =   request.getParameter("last_id");
        loadMore = null;
        Long lastId = null;
        boolean hasNext = true;
        int pageCount = 1;

        JSONObject resultJson = new JSONObject();
        JSONArray allPageHistoryJson = new JSONArray();
        JSONObject historyJson = new JSONObject();
        try {
            Criteria crit = null;
            // pageCount is raised in the loop condition, so after k pages it equals k + 1. After a
            // page with fewer than ten rows the next pass breaks at the top: one short page leaves
            // pageCount at 2 and page_count at 1, while twenty full pages end with 21 and 20.
            do {    
                if(!hasNext) {
                    break;                
                }
                JSONObject historyPageJson = arrangeHistoryData(request, crit, userId);
                hasNext = historyPageJson.getBoolean("has_next");
                if(historyPageJson.has("last_id")) {
                    lastId = historyPageJson.getLong("last_id");
                }
                // The bound is built even after a short page, but the next pass breaks before it
                // is used.
                crit = new Criteria(Column.getColumn("TweetReply", "TWTREPLYID"), lastId, QueryConstants.LESS_THAN);
                JSONArray perPageHistoryJson = historyPageJson.getJSONArray("history_list");
                allPageHistoryJson.put(perPageHistoryJson);
            }
            while ((++pageCount <= 20));
        }
        catch(Exception e) {
            logger.log(Level.INFO, " Exception while fetching twitter reply history {0}", e);
            status = "failure";
            msg = "Error while getting reply history";
        }
        historyJson.put("history_list",allPageHistoryJson);
        historyJson.put("history", allPageHistoryJson.length() > 0 ? allPageHistoryJson.getJSONArray(0) : new JSONArray());
        historyJson.put("singular_key", "history"); //No I18N
        historyJson.put("key", "history_list"); //No I18N
        historyJson.put("page_count", pageCount-1);
        historyJson.put("has_more", hasNext);
        historyJson.put("last_id", lastId);
        historyJson.put("status", status); //No I18N
        historyJson.put("msg", msg); //No I18N
        resultJson.put("history", historyJson);
        return resultJson;
    }
    
    /**
     * Runs a keyword search and returns it under "sl". The result is first filled with an empty
     * search result under the same keys, so the client gets a consistent shape even when the
     * search fails. On success it is replaced entirely by search's result. Twitter errors report
     * Twitter's exception code, and other errors report the keyword.
     */
    public JSONObject searchKeyword(HttpServletRequest request)throws Exception {
        String keyword = request.getParameter("keyword");
        String listKeyName = keyword + "_list";
        String msg = MessageFormat.format(rUtil.getResourceBundle(request).getString("scp.apiv2.module.view.success"), rUtil.getResourceBundle(request).getString("sdp.solutions.newsolution.keyword"));
        String status = "success"; 
        JSONObject resultJson = new JSONObject();
        JSONObject twitterKeywordJson = new JSONObject();
        twitterKeywordJson.put("singular_key", "search"); //No I18N
        twitterKeywordJson.put("key", listKeyName); //No I18N
        twitterKeywordJson.put(listKeyName, new JSONArray()); //No I18N 
        twitterKeywordJson.put("search", new JSONArray());
        twitterKeywordJson.put("page_count", 0);
        try {
            boolean canAddContact = SDAuthorizationUtil.getInstance().isUserPermitted(request, "CreateAccounts");
            twitterKeywordJson =  search(keyword, canAddContact);
        }
        catch (TwitterException te) {
            logger.log(Level.INFO, "TwitterException while fetching keyword in twitter  {0}", te.getErrorCode() + "     " + te.getExceptionCode());
            logger.log(Level.FINE, "Full TwitterException while fetching keyword in twitter  {0}", te);
            logger.log(Level.INFO, "TwitterException is  {0}", te);
            status = "failure"; //No I18N
            msg = "Exception Code: "+te.getExceptionCode() + "  (Refer logs for details.)";
        }
        catch(Exception e) {
            logger.log(Level.INFO, "Exception while fetching keyword in twitter {0}", e);
            status = "failure"; //No I18N
            msg = "Error while fetching search with keyword " + keyword;
        }
        twitterKeywordJson.put("status", status); //No I18N
        twitterKeywordJson.put("msg", msg); //No I18N
        resultJson.put("sl", twitterKeywordJson);
        return resultJson;
    }
    /**
     * Turns a tweet into a service request for the tweet's author. The contact comes from
     * scp_user_id when the client sends one; an empty string makes it resolve through checkUser,
     * which may create the contact. The request is created with the department's Twitter mode,
     * linked to the tweet in WorkOrder_Tweet, and logged to history as type NR. Failures while
     * creating the request give a failure result instead of an exception.
     */
    public JSONObject addWO(HttpServletRequest request) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(request);
        String input = request.getParameter("input_data");
        JSONObject inputJson = new JSONObject(input);
        String subject = inputJson.getString("subject");
        String description = inputJson.getString("desc");
        String scpUserId = inputJson.getString("scp_user_id");
        Long loggedInUserId = ServiceDeskUtil.getInstance().getUserId();
        String tweetID = inputJson.getString("tweet_id");
        Long tweetId = new Long(tweetID);
        Long deptId = ServiceDeskUtil.getInstance().getDepartmentID(request);
        inputJson.put("dept_id", deptId);
        
        Long userId = null;
        // A non-empty scp_user_id must be numeric, otherwise Long parsing throws before any
        // request is made.
        if(!"".equals(scpUserId)) {
            userId = new Long(scpUserId);
        }
        if(userId == null) {
            boolean canAddContact = SDAuthorizationUtil.getInstance().isUserPermitted(request, "CreateAccounts");
            inputJson.put("can_add_contact", canAddContact);
            JSONObject userIdJson = checkUser(request, inputJson);
            // Replaces the internal no_add_permission marker with the localized denial text before
            // returning the failure.
            if("failure".equals(userIdJson.getString("status"))) {
                String msg = userIdJson.getString("msg");
                if("no_add_permission".equals(msg)) {
                    userIdJson.put("msg", bnd.getString("scp.tweet.adduser.denied"));
                }
                return userIdJson;
            }
            userId = userIdJson.getLong("user_id");
        }
        
        Integer modeId = ServiceDeskUtil.getInstance().getModeId(deptId, "Twitter");
        
        HashMap woHMap = new HashMap();
        woHMap.put("contactID", userId);
        woHMap.put("subject", subject);
        woHMap.put("description", description);
        woHMap.put("departmentID", deptId);
        woHMap.put("userID", loggedInUserId);
        woHMap.put("modeID", modeId);
        
        String status = "success"; 
        String msg;
        try {
            // The request id returned here feeds both the WorkOrder_Tweet link and the history
            // message.
            Long woId = APIUtil.addRequest(woHMap, request);
            DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
            Row row = new Row("WorkOrder_Tweet");
            row.set("WORKORDERID", woId);
            row.set("TWEETID", tweetId);
            dobj.addRow(row);
            DataAccessUtil.getInstance().add(dobj);
            msg = MessageFormat.format(bnd.getString("scp.tweet.addwo"), woId.toString());

            inputJson.put("logged_user_id", loggedInUserId);
            inputJson.put("operation_type", "NR");
            inputJson.put("user_id", userId);
            // Stores the message as "<request id># <text>", the format arrangeHistoryData splits
            // at the first "#" to rebuild the request link.
            inputJson.put("msg", woId.toString() + "# "+ msg);
            populateHistoryDetails(request, inputJson);
        }
        catch(Exception e) {
            status = "failure";
            msg = "Exception while converting tweet as request";
            logger.log(Level.INFO, "Exception while adding request  {0}", e);
        }
        JSONObject resultJson = new JSONObject();
        resultJson.put("status", status); //No I18N
        resultJson.put("msg", msg); //No I18N
        return resultJson;
    }


    /**
     * Lists the requests linked to a tweet id through WorkOrder_Tweet, with each request's title
     * and department name. An exception while querying becomes status failure with its message.
     * input_data and tweet_id are read before the try, so malformed input throws to the caller.
     */
    public JSONObject getWOs(HttpServletRequest request) throws Exception {
        String status = "success"; 
        String msg = "Requests fetched successfully";
    
        JSONArray woArr = new JSONArray();
        String input = request.getParameter("input_data");
        JSONObject inputJson = new JSONObject(input);
        String tweetID = inputJson.getString("tweet_id");
        Long tweetId = new Long(tweetID);
        try {
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("WorkOrder"));
            Join join = new Join("WorkOrder", "Department",
            new String[] {"DEPARTMENTID"}, new String[] {"DEPARTMENTID"}, Join.LEFT_JOIN);
            sqi.addJoin(join);
            join = new Join("WorkOrder", "WorkOrder_Tweet",
            new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.LEFT_JOIN);
            sqi.addJoin(join);

            sqi.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
            sqi.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
            sqi.addSelectColumn(Column.getColumn("WorkOrder", "DEPARTMENTID"));

            sqi.addSelectColumn(Column.getColumn("Department", "DEPARTMENTID"));
            sqi.addSelectColumn(Column.getColumn("Department", "DEPARTMENTNAME"));

            Criteria crit = new Criteria(Column.getColumn("WorkOrder_Tweet", "TWEETID"), tweetId, QueryConstants.EQUAL);
            sqi.setCriteria(crit);
            
            DataObject dobj = DataAccessUtil.getInstance().get(sqi);
            

            for(Iterator itr = dobj.getRows("WorkOrder"); itr.hasNext();) {
                Row row = (Row) itr.next();       
                Long woId = (Long) row.get("WORKORDERID");
                Long deptId = (Long) row.get("DEPARTMENTID");
                String sub = (String) row.get("TITLE");
                String subInList = "#"+ woId + " - " + sub;
                int subLen = subInList.length();
                // Titles longer than 80 characters are cut to their first 80 characters plus "
                // ..."; shorter titles are shown as they are. A 100-character title shows 80
                // characters and the dots, while a 50-character title is unchanged. The "#id -
                // title" string serves only the length test.
                if(subLen > 80 && sub.length() > 80) {
                    subInList = sub.substring(0,80) + " ...";
                }
                else {
                    subInList= sub;
                }

                crit = new Criteria(Column.getColumn("Department", "DEPARTMENTID"), deptId, QueryConstants.EQUAL);
                // The department name comes from the rows already loaded by the left join, matched
                // on the request's department id.
                String deptName = (String)dobj.getValue("Department", "DEPARTMENTNAME", crit);
                JSONObject json = new JSONObject();
                json.put("id", woId);
                json.put("subject", subInList);
                json.put("full_subject", sub);
                json.put("dept_name", deptName);
                woArr.put(json);                
            }
        }
        catch(Exception e) {
            status = "failure"; 
            msg = e.getMessage();
        }
        JSONObject resultJson = new JSONObject();

        resultJson.put("wo_list", woArr); //No I18N
        resultJson.put("status", status); //No I18N
        resultJson.put("msg", msg); //No I18N
        return resultJson;
    }

}
