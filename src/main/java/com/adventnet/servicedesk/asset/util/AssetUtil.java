/*
 * Gives asset code its own entry points to the domain look-up in ADUtil and the error handling in
 * ServiceDeskUtil, passing the arguments through as they are. The singleton is created on first
 * use.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

/** Asset-side names of the domain look-up and the data-error message, kept in ADUtil and ServiceDeskUtil. */
public class AssetUtil {

    private static AssetUtil instance = null;

    /**
     * Synchronizing this method means two threads calling it first at the same time still get one
     * shared instance.
     */
    public static synchronized AssetUtil getInstance() {
        if (instance == null) {
            instance = new AssetUtil();
        }
        return instance;
    }

    public DataObject getDomainInfo(String domainName) throws Exception {
        return ADUtil.getInstance().getDomainInfo(domainName);
    }

    /**
     * Being static, this needs no instance from getInstance.
     */
    public static void handleException(int errorCode, HttpServletRequest request, Hashtable ht) {
        ServiceDeskUtil.getInstance().handleException(errorCode, request, ht);
    }
}
