/*
 * Fetches localized strings from a resource bundle built once for the default locale. When the
 * analytics product that ServicesUtil reports matches the loaded Analytics Plus name, it rewrites
 * the Zoho Reports name in each result to that name.
 */
package com.adventnet.servicedesk.setup.util;

import com.calvodex.supportcenter.apiv2.util.SDResourceBundle;

import java.util.Locale;

public class AdvancedAnalyticsRSBundleUtil {

    private static SDResourceBundle bnd = null;
    /**
     * These literal names stay in effect if the bundle lookup in the static block throws.
     */
    private static String analyPlusName = "CalvoDex Analytics Plus";
    private static String zohoReportName = "Zoho Reports";

    static {
        Locale locale = Locale.getDefault();
        try {
            bnd = new SDResourceBundle(locale);
            analyPlusName = bnd.getString("scp.analyplus.prod.name");
            zohoReportName = bnd.getString("scp.zohoreports.prod.name");
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static String getAABundleString(String i18nKey)  {
        // A null argument array selects the plain lookup, with no placeholder substitution.
        return getAABundleString(i18nKey, null);
    }

    public static String getAABundleString(String i18nKey, Object[] stringsToBeReplaced)  {
        String toReturn = "";
        if(stringsToBeReplaced == null) {
            toReturn = bnd.getString(i18nKey);
        } else {
            toReturn = bnd.getString(i18nKey, stringsToBeReplaced);
        }

        String integProduct = ServicesUtil.getInstance().getAdvancedAnalyticsProductName();

        if (analyPlusName.equals(integProduct) && toReturn.contains(zohoReportName)) {
            // replaceAll treats the Zoho name as a regular expression and replaces every
            // occurrence.
            toReturn = toReturn.replaceAll(zohoReportName, analyPlusName);
        }

        return toReturn;
    }
}
