// Local replacement of the remote Twitter REST service (not reachable here) for TwitterUtil, which
// talks to it through twitter4j: the signed-in account of the access token it is made with, tweets
// found by a word of their text, a tweet by id, and new tweets and replies. The library's own setting
// twitter4j.restBaseURL (getRestBaseURL()) points the code at it.
package localservice;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentSkipListMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TwitterServiceReplacement extends LocalHttpService {

    private final String accessToken;
    private final JSONObject account;
    private final Map<Long, JSONObject> tweets = new ConcurrentSkipListMap<Long, JSONObject>();
    private long nextId = 5000;

    /** The account that signs in with the access token. */
    public TwitterServiceReplacement(int port, String accessToken, long accountId, String screenName) throws Exception {
        super(port);
        this.accessToken = accessToken;
        account = user(accountId, screenName);
    }

    /** The value for twitter4j.restBaseURL. */
    public String getRestBaseUrl() {
        return getUrl() + "/1.1/";
    }

    /** A tweet of the user, a minute after the one before, replying to inReplyTo (0 for none); answers its id. */
    public synchronized long tweet(long userId, String screenName, String text, long inReplyTo) throws Exception {
        long id = nextId++;
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject tweet = new JSONObject().put("id", id).put("id_str", String.valueOf(id)).put("text", text)
                .put("created_at", format.format(new Date(1700000000000L + id * 60000L)))
                .put("user", user(userId, screenName));
        if (inReplyTo > 0) {
            tweet.put("in_reply_to_status_id", inReplyTo).put("in_reply_to_user_id", tweets.get(inReplyTo).getJSONObject("user").getLong("id"));
        }
        tweets.put(id, tweet);
        return id;
    }

    public JSONObject getTweet(long id) {
        return tweets.get(id);
    }

    protected Object[] answer(HttpExchange exchange, String path, Map<String, String> params) throws Exception {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.contains("oauth_token=\"" + accessToken + "\"")) {
            return new Object[] {401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}"};
        }
        if (path.endsWith("/account/verify_credentials.json")) {
            return new Object[] {200, account.toString()};
        }
        if (path.contains("/statuses/show/")) {
            JSONObject tweet = tweets.get(Long.valueOf(path.substring(path.lastIndexOf('/') + 1, path.length() - ".json".length())));
            return tweet == null ? new Object[] {404, "{\"errors\":[{\"code\":144,\"message\":\"No status found with that ID.\"}]}"}
                    : new Object[] {200, tweet.toString()};
        }
        if (path.endsWith("/statuses/update.json")) {
            long replyTo = params.containsKey("in_reply_to_status_id") ? Long.parseLong(params.get("in_reply_to_status_id")) : 0;
            return new Object[] {200, getTweet(tweet(account.getLong("id"), account.getString("screen_name"), params.get("status"), replyTo)).toString()};
        }
        if (path.endsWith("/search/tweets.json")) {
            JSONArray found = new JSONArray();
            for (JSONObject tweet : tweets.values()) {
                if (tweet.getString("text").toLowerCase().contains(params.get("q").toLowerCase())) {
                    found.put(tweet);
                }
            }
            JSONObject metadata = new JSONObject().put("query", params.get("q")).put("count", found.length())
                    .put("max_id", nextId).put("since_id", 0).put("completed_in", 0.0);
            return new Object[] {200, new JSONObject().put("statuses", found).put("search_metadata", metadata).toString()};
        }
        return new Object[] {404, "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}"};
    }

    private static JSONObject user(long id, String screenName) throws Exception {
        return new JSONObject().put("id", id).put("id_str", String.valueOf(id)).put("screen_name", screenName).put("name", screenName)
                .put("created_at", "Mon Jan 02 10:00:00 +0000 2017").put("profile_image_url", "http://localhost/" + screenName + "_normal.png");
    }
}
