/*
 * Table of endpoint address strings for the Twitter web API, grouped under javadoc headings:
 * timelines, tweets, users, streams, direct messages, favorites, friendships, lists, geo, saved
 * searches, trends, spam reporting, help, and a few groups at the end. The class has only public
 * static final String fields and no methods or state. A caller reads a constant and attaches any
 * query string or request body itself. Each value is a full absolute address with scheme and host.
 * Most use version path 1.1 on api.twitter.com, while the stream groups and the trailing groups
 * differ in host, version path or scheme.
 */
package com.adventnet.servicedesk.twitter.util;

/**
 * Every field is a compile-time constant String, so javac copies its value into each class that
 * reads it. After an address is changed here, those classes must be recompiled to pick up the new
 * value.
 */
public class TwitterURL {

    /**
     * Receiving Tweets
     */
    public static final String USER_HOMETIMELINE = "https://api.twitter.com/1.1/statuses/home_timeline.json";    //NO I18N
    /**
     * None of these addresses has a placeholder for a user or tweet id, so the account or status a
     * request concerns must come from parameters the caller attaches.
     */
    public static final String USER_MENTIONS = "https://api.twitter.com/1.1/statuses/mentions_timeline.json";    //NO I18N
    public static final String USER_RETWEETOFME = "https://api.twitter.com/1.1/statuses/retweets_of_me.json";    //NO I18N

    /**
     * Tweets
     */
    public static final String USER_TIMELINE = "https://api.twitter.com/1.1/statuses/user_timeline.json";    //NO I18N
    /**
     * USER_TWEET is a fixed path with no id segment, so the id of the status to show has to be
     * sent outside this string.
     */
    public static final String USER_TWEET = "https://api.twitter.com/1.1/statuses/show.json";    //NO I18N
    public static final String TWEET_POST = "https://api.twitter.com/1.1/statuses/update.json";    //NO I18N
    /**
     * TWEET_POST and TWEET_POST_MEDIA are separate constants, and nothing here chooses between
     * them; the calling code picks one.
     */
    public static final String TWEET_POST_MEDIA = "https://api.twitter.com/1.1/statuses/update_with_media.json";    //NO I18N
    public static final String TWEET_OEMED = "https://api.twitter.com/1.1/statuses/oembed.json";    //NO I18N
    public static final String SEARCH_TWEET = "https://api.twitter.com/1.1/search/tweets.json";    //NO I18N

    /**
     * Users
     */
    public static final String USER_SETTINGS = "https://api.twitter.com/1.1/account/settings.json";    //NO I18N
    /**
     * The user group mixes paths under /users/, /account/ and /blocks/, so the group heading does
     * not tell which path prefix an entry uses.
     */
    public static final String SEARCHUSER = "https://api.twitter.com/1.1/users/search.json";    //NO I18N
    public static final String USER_LOOKUP = "https://api.twitter.com/1.1/users/lookup.json";    //NO I18N
    public static final String USER_SHOW = "https://api.twitter.com/1.1/users/show.json";    //NO I18N
    public static final String VERIFY_USER = "https://api.twitter.com/1.1/account/verify_credentials.json";    //NO I18N
    public static final String BLOCKS_LIST = "https://api.twitter.com/1.1/blocks/list.json";    //NO I18N
    public static final String BLOCKS_IDS = "https://api.twitter.com/1.1/blocks/ids.json";    //NO I18N
    public static final String CREATE_BLOCKS = "https://api.twitter.com/1.1/blocks/create.json";    //NO I18N
    public static final String DESTORY_BLOCKS = "https://api.twitter.com/1.1/blocks/destroy.json";    //NO I18N
    public static final String USER_CONTRIBUTEES = "https://api.twitter.com/1.1/users/contributees.json";    //NO I18N
    public static final String USER_CONTRIBUTORS = "https://api.twitter.com/1.1/users/contributors.json";    //NO I18N
    public static final String USER_PROFILEBANNER = "https://api.twitter.com/1.1/users/profile_banner.json";    //NO I18N
    /**
     * USER_ACCOUNTSETTINGS holds exactly the same string as USER_SETTINGS, so both names reach one
     * endpoint, and editing one constant leaves the other unchanged.
     */
    public static final String USER_ACCOUNTSETTINGS = "https://api.twitter.com/1.1/account/settings.json";    //NO I18N
    public static final String USER_DELIVERYDEVICE = "https://api.twitter.com/1.1/account/update_delivery_device.json";    //NO I18N
    public static final String USER_PROFILE = "https://api.twitter.com/1.1/account/update_profile.json";    //NO I18N
    public static final String USER_PROFILE_BGIMAGE = "https://api.twitter.com/1.1/account/update_profile_background_image.json";    //NO I18N
    public static final String USER_PROFILE_COLORS = "https://api.twitter.com/1.1/account/update_profile_colors.json";    //NO I18N
    public static final String USER_PROFILE_IMAGE = "https://api.twitter.com/1.1/account/update_profile_image.json";    //NO I18N
    public static final String REMOVE_PROFILE_BANNER = "https://api.twitter.com/1.1/account/remove_profile_banner.json";    //NO I18N
    public static final String UPDATE_PROFILE_BANNER = "https://api.twitter.com/1.1/account/update_profile_banner.json";    //NO I18N
    public static final String USER_SUGGESTIONS = "https://api.twitter.com/1.1/users/suggestions.json";    //NO I18N

    /**
     * Public Streams
     */
    public static final String STREAM_FILTER = "https://stream.twitter.com/1.1/statuses/filter.json";    //NO I18N
    /**
     * The public stream constants use the host stream.twitter.com rather than api.twitter.com, and
     * STREAM_USER below uses userstream.twitter.com, so code that derives a host or connection
     * settings from one constant cannot assume it holds for all.
     */
    public static final String STREAM_SAMPLE = "https://stream.twitter.com/1.1/statuses/sample.json";    //NO I18N
    public static final String STREAM_FIREHOSE = "https://stream.twitter.com/1.1/statuses/firehose.json";    //NO I18N

    /**
     * User Streams
     */
    public static final String STREAM_USER = "https://userstream.twitter.com/1.1/user.json";    //NO I18N

    /**
     * Direct Messages
     */
    public static final String USER_DIRECTMSG = "https://api.twitter.com/1.1/direct_messages.json";    //NO I18N
    /**
     * The direct message entries split reading, sent, new and destroy into four fixed paths; each
     * one that needs a message or recipient id gets it from the caller's parameters.
     */
    public static final String USER_DIRECTMSGSENT = "https://api.twitter.com/1.1/direct_messages/sent.json";    //NO I18N
    public static final String DIRECTMSG_NEW = "https://api.twitter.com/1.1/direct_messages/new.json";    //NO I18N
    public static final String DELETE_DIRECTMSG = "https://api.twitter.com/1.1/direct_messages/destroy.json";    //NO I18N

    /**
     * Favorites
     */
    public static final String USER_FAVORITES = "https://api.twitter.com/1.1/favorites/list.json";    //NO I18N
    /**
     * The favorites entries follow the same list, create and destroy pattern used by the blocks
     * and lists groups.
     */
    public static final String FAVORITE_NEW = "https://api.twitter.com/1.1/favorites/create.json";    //NO I18N
    public static final String DELETE_FAVORITE = "https://api.twitter.com/1.1/favorites/destroy.json";    //NO I18N

    /**
     * Friendships and Followers
     */
    public static final String USER_FOLLOWERS = "https://api.twitter.com/1.1/followers/ids.json";    //NO I18N
    /**
     * USER_FOLLOWERS and USER_FRIENDS end in ids.json, while FRIENDS_LIST and FOLLOWERS_LIST
     * further down end in list.json, so the two pairs give different result shapes for the same
     * relationship.
     */
    public static final String USER_FRIENDS = "https://api.twitter.com/1.1/friends/ids.json";    //NO I18N
    public static final String FRIENDSHIPS_INCOMING = "https://api.twitter.com/1.1/friendships/incoming.json";    //NO I18N
    public static final String FRIENDSHIPS_OUTGOING = "https://api.twitter.com/1.1/friendships/outgoing.json";    //NO I18N
    public static final String FOLLOW_USER = "https://api.twitter.com/1.1/friendships/create.json";    //NO I18N
    public static final String USER_RELATIONSHIP = "https://api.twitter.com/1.1/friendships/show.json";    //NO I18N
    public static final String UNFOLLOW_USER = "https://api.twitter.com/1.1/friendships/destroy.json";    //NO I18N
    public static final String FRIENDSHIPS_LOOKUP = "https://api.twitter.com/1.1/friendships/lookup.json";    //NO I18N
    public static final String FRIENDSHIP_UPDATE = "https://api.twitter.com/1.1/friendships/update.json";    //NO I18N
    /**
     * This path has one more segment than its neighbours, friendships/no_retweets/ids.json, so
     * code that builds or parses these paths must not assume a fixed depth.
     */
    public static final String USER_NO_RETWEET_IDS = "https://api.twitter.com/1.1/friendships/no_retweets/ids.json";    //NO I18N
    public static final String FRIENDS_LIST = "https://api.twitter.com/1.1/friends/list.json";    //NO I18N
    public static final String FOLLOWERS_LIST = "https://api.twitter.com/1.1/followers/list.json";    //NO I18N

    /**
     * Lists
     */
    public static final String ALL_LISTS = "https://api.twitter.com/1.1/lists/list.json";    //NO I18N
    public static final String STATUSES_LISTS = "https://api.twitter.com/1.1/lists/statuses.json";    //NO I18N
    public static final String MEMBERSHIPS_LISTS = "https://api.twitter.com/1.1/lists/memberships.json";    //NO I18N
    public static final String SUBSCRIBERS_LISTS = "https://api.twitter.com/1.1/lists/subscribers.json";    //NO I18N
    /**
     * The subscriber and member entries nest one level deeper under /lists/subscribers/ and
     * /lists/members/, and some of them differ only by the last segment, such as create against
     * create_all and destroy against destroy_all.
     */
    public static final String SUBSCRIBERSHOW_LISTS = "https://api.twitter.com/1.1/lists/subscribers/show.json";    //NO I18N
    public static final String MEMBERSHOW_LISTS = "https://api.twitter.com/1.1/lists/members/show.json";    //NO I18N
    public static final String MEMBERS_LISTS = "https://api.twitter.com/1.1/lists/members.json";    //NO I18N
    public static final String SHOW_LIST = "https://api.twitter.com/1.1/lists/show.json";    //NO I18N
    public static final String SUBSCRIPTION_LIST = "https://api.twitter.com/1.1/lists/subscriptions.json";    //NO I18N
    public static final String SUBSCRIBERCREATE_POSTLISTS = "https://api.twitter.com/1.1/lists/subscribers/create.json";    //NO I18N
    public static final String SUBSCRIBERDESTORY_POSTLISTS = "https://api.twitter.com/1.1/lists/subscribers/destroy.json";    //NO I18N
    public static final String MEMBERCREATE_LISTS = "https://api.twitter.com/1.1/lists/members/create.json";    //NO I18N
    public static final String MEMBERSCREATE_LISTS = "https://api.twitter.com/1.1/lists/members/create_all.json";    //NO I18N
    public static final String LISTDESTORY_POSTLISTS = "https://api.twitter.com/1.1/lists/destroy.json";    //NO I18N
    public static final String CREATE_LISTS = "https://api.twitter.com/1.1/lists/create.json";    //NO I18N
    public static final String LISTMEMBERSDESTORY_POSTLISTS = "https://api.twitter.com/1.1/lists/members/destroy_all.json";    //NO I18N
    public static final String UPDATE_LISTS = "https://api.twitter.com/1.1/lists/update.json";    //NO I18N
    public static final String LISTMEMBERDESTORY_POSTLISTS = "https://api.twitter.com/1.1/lists/members/destroy.json";    //NO I18N
    public static final String LIST_OWNERSHIP = "https://api.twitter.com/1.1/lists/ownerships.json";    //NO I18N

    /**
     * Geo
     */
    public static final String GEO_CODE = "https://api.twitter.com/1.1/geo/reverse_geocode.json";    //NO I18N
    /**
     * The geo entries are fixed paths as well, so coordinates, place ids or query text must be
     * supplied as request parameters.
     */
    public static final String SEARCH_GEO = "https://api.twitter.com/1.1/geo/search.json";    //NO I18N
    public static final String SIMILAR_PLACES = "https://api.twitter.com/1.1/geo/similar_places.json";    //NO I18N
    public static final String CREATE_GEO = "https://api.twitter.com/1.1/geo/place.json";    //NO I18N

    /**
     * Saved Searches
     */
    public static final String SAVED_SEARCHLIST = "https://api.twitter.com/1.1/saved_searches/list.json";    //NO I18N
    /**
     * Only list and create are defined for saved searches; no other saved search address is
     * present in this table.
     */
    public static final String CREATE_SEARCH = "https://api.twitter.com/1.1/saved_searches/create.json";	//NO I18N

    /**
     * Trends
     */
    public static final String TRENDS_PLACE = "https://api.twitter.com/1.1/trends/place.json";	//NO I18N
    /**
     * The trend entries take a location from the caller's parameters, since none of the three
     * addresses embeds one.
     */
    public static final String TREND_AVAILABLE = "https://api.twitter.com/1.1/trends/available.json";	//NO I18N
    public static final String TREND_CLOSEST = "https://api.twitter.com/1.1/trends/closest.json";	//NO I18N

    /**
     * Report spam
     */
    public static final String USER_SPAM = "https://api.twitter.com/1.1/users/report_spam.json";                  //NO  I18N

    /**
     * Help
     */
    public static final String HELP_CONFIGURATION = "https://api.twitter.com/1.1/help/configuration.json";        //NO  I18N
    public static final String HELP_LANGUAGES = "https://api.twitter.com/1.1/help/languages.json";                //NO  I18N
    public static final String HELP_PRIVACY = "https://api.twitter.com/1.1/help/privacy.json";                    //NO  I18N
    public static final String HELP_TOS = "https://api.twitter.com/1.1/help/tos.json";                            //NO  I18N
    /**
     * HELP_RATE_LIMIT sits in the help group but its path is under /application/ rather than
     * /help/.
     */
    public static final String HELP_RATE_LIMIT = "https://api.twitter.com/1.1/application/rate_limit_status.json";//NO I18N

    /**
     * Beta
     */
    public static final String STREAM_LINKS = "https://stream.twitter.com/1.1/statuses/links.json";
    /**
     * Unlike the earlier stream entries, STREAM_SITE uses the host sitestream.twitter.com and
     * version path 2b instead of 1.1.
     */
    public static final String STREAM_RETWEET = "https://stream.twitter.com/1.1/statuses/retweet.json";
    public static final String STREAM_SITE = "https://sitestream.twitter.com/2b/site.json";

    /**
     * Retweets
     */
    public static final String USER_RETWEETBYME = "https://api.twitter.com/1/statuses/retweeted_by_me.json";                    //NO I18N
    /**
     * The retweet group and the single constants after it use version path 1 instead of 1.1;
     * SEARCH uses plain http on search.twitter.com, and USER_PROFILE_IMG has no .json suffix, so a
     * caller must finish that path before use.
     */
    public static final String USER_RETWEETTOME = "https://api.twitter.com/1/statuses/retweeted_to_me.json";	//NO I18N
    public static final String USER_RETWEETTOUSER = "https://api.twitter.com/1/statuses/retweeted_to_user.json";	//NO I18N
    public static final String USER_RETWEETBYUSER = "https://api.twitter.com/1/statuses/retweeted_by_user.json";	//NO I18N

    /**
     * Search
     */
    public static final String SEARCH = "http://search.twitter.com/search.json";

    /**
     * Friendships
     */
    public static final String USER_FRIENDSHIPS = "https://api.twitter.com/1/friendships/exists.json";                        //NO I18N

    /**
     * Users
     */
    public static final String USER_PUBLICTIMELINE = "https://api.twitter.com/1/statuses/public_timeline.json";

    /**
     * Profile image of a user
     */
    public static final String USER_PROFILE_IMG = "https://api.twitter.com/1/users/profile_image";
}
