/*
 * Wraps a ResourceBundle chosen from a servlet request, an explicit locale or a user's stored
 * locale. It hands out trimmed strings, optionally filled in with MessageFormat parameters.
 */
package com.calvodex.supportcenter.apiv2.util;

import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

public class SDResourceBundle {

    ResourceBundle bundle = null;

    public SDResourceBundle(HttpServletRequest request) throws Exception {
        bundle = ResourcesUtil.getInstance().getResourceBundle(request);
    }
    public SDResourceBundle(Locale locale) throws Exception {
        bundle = ResourcesUtil.getInstance().getResourceBundle(locale);
    }
    
    public SDResourceBundle(Long userId) throws Exception {
        
        // Same locale parsing as in MessageUtil: only a two-part "lang_COUNTRY" string, such as
        // "fr_FR", replaces the JVM default locale.
        String localeString = ResourcesUtil.getInstance().getUserLocale(userId);
        Locale locale = Locale.getDefault();
        if (localeString != null) {
            String[] tmpLocale = localeString.split("_");
            if (tmpLocale.length == 2) {
                locale = new Locale(tmpLocale[0], tmpLocale[1]);
            }
        }
        bundle = ResourcesUtil.getInstance().getResourceBundle(locale);
    }

    public String getString(String key) {
        // Values are trimmed. A key missing from the bundle gives the key itself (see
        // ResourcesUtil.getResourceBundle).
        return bundle.getString(key).trim();
    }

    public String getString(String key, Object[] params) {
        // Formats the trimmed value. For example, a value "Found {0} items" with params {3} gives
        // "Found 3 items", and a null params array leaves placeholders as written.
        return MessageFormat.format(getString(key), params);
    }
    
    public static SDResourceBundle getDefaultLocaleResourceBundle() throws Exception{
        // Uses the JVM's default locale, not any user's setting.
        Locale locale = Locale.getDefault();
        SDResourceBundle bnd = new SDResourceBundle(locale);
        return bnd;
    }
}
