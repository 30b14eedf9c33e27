// Stand-in for the web-client framework's helpers: HTML escaping of text and the logged-in user's account.
package com.adventnet.client.util.web;

import com.adventnet.authentication.util.AuthUtil;

public class WebClientUtil {

    /** The text with & < > escaped, for HTML content. */
    public static String getEscapedString(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The text escaped for HTML content and for quoted attribute values. */
    public static String getEscapedStringForForm(String text) {
        if (text == null) {
            return null;
        }
        return getEscapedString(text).replace("\"", "&quot;").replace("'", "&#39;");
    }

    /** The login account of the user of the current request. */
    public static Long getAccountId() {
        return AuthUtil.getUserCredential().getAccountId();
    }
}
