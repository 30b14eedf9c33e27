/*
 * Runs TwitterUtil.searchKeyword against a local replacement of the Twitter REST service. Each
 * test seeds tweets there, points twitter4j.restBaseURL at it, and saves the account keys through
 * the settings form. It then calls the search with a proxied request whose only answer is the
 * keyword parameter, and reads the result from the "sl" object of the returned JSON. Each test
 * stops the replacement in finally, so its server does not outlive the test.
 */
package com.adventnet.servicedesk.twitter.util;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import localservice.TwitterServiceReplacement;
import support.WebAppHarness;

/**
 * With the Twitter account saved on the settings screen and twitter4j's setting
 * twitter4j.restBaseURL pointing at a local replacement of the service, a keyword search brings
 * the conversation of each matching tweet, opened by the tweet it answers.
 */
public class TwitterUtilTest {

    @Test
    public void keywordSearchFindsTweetsWithTheirConversation() throws Exception {
        TwitterServiceReplacement twitter = new TwitterServiceReplacement(0, "tw-access-1", 42, "helpdesk");
        try {
            // The fourth argument of tweet is the id of the tweet being answered, 0 for none, so
            // the three tweets form one chain: question, answer, follow-up.
            long question = twitter.tweet(77, "carol", "@helpdesk my printer is jammed", 0);
            long answer = twitter.tweet(42, "helpdesk", "@carol did you open tray 2?", question);
            // Only this last tweet holds the keyword, yet the expected result is the whole
            // conversation, led by the question and carrying two replies.
            twitter.tweet(77, "carol", "@helpdesk tray 2 is open, zqxprinter still jammed", answer);
            // Set before the settings are saved and the search runs, so that the search reaches
            // the replacement through this setting.
            System.setProperty("twitter4j.restBaseURL", twitter.getRestBaseUrl());
            new WebAppHarness().login().post("/TwitterSettings.do", Map.of("addTwitterSetting", "Save", "consumerKey", "ck",
                    "consumerSecret", "cs", "accessToken", "tw-access-1", "accessTokenSecret", "ts"));

            // The proxy answers getParameter("keyword") and returns null for every other method
            // and parameter.
            HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) ->
                            "getParameter".equals(method.getName()) && "keyword".equals(args[0]) ? "zqxprinter" : null);
            JSONObject found = TwitterUtil.getInstance().searchKeyword(request).getJSONObject("sl");
            assertEquals("success", found.getString("status"));
            JSONArray tweets = found.getJSONArray("search");
            assertEquals(1, tweets.length());
            assertEquals("@helpdesk my printer is jammed", tweets.getJSONObject(0).getString("mention_message"));
            assertEquals(2, tweets.getJSONObject(0).getJSONArray("replies").length());
        } finally {
            twitter.stop();
        }
    }

    @Test
    public void eleventhFoundTweetOpensASecondPage() throws Exception {
        TwitterServiceReplacement twitter = new TwitterServiceReplacement(0, "tw-access-1", 42, "helpdesk");
        try {
            // Eleven matching tweets with no replies; expecting two pages means ten results fill
            // the first page and one is left for the second.
            for (int i = 0; i < 11; i++) {
                twitter.tweet(77, "carol", "@helpdesk zqxscanner fault " + i, 0);
            }
            System.setProperty("twitter4j.restBaseURL", twitter.getRestBaseUrl());
            new WebAppHarness().login().post("/TwitterSettings.do", Map.of("addTwitterSetting", "Save", "consumerKey", "ck",
                    "consumerSecret", "cs", "accessToken", "tw-access-1", "accessTokenSecret", "ts"));

            HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) ->
                            "getParameter".equals(method.getName()) && "keyword".equals(args[0]) ? "zqxscanner" : null);
            JSONObject found = TwitterUtil.getInstance().searchKeyword(request).getJSONObject("sl");
            assertEquals(2, found.getInt("page_count"));
            // "key" names the array that holds the pages; index 1 is the second page, which must
            // hold the eleventh tweet alone.
            assertEquals(1, found.getJSONArray(found.getString("key")).getJSONArray(1).length());
        } finally {
            twitter.stop();
        }
    }
}
