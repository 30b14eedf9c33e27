// Stand-in for the web-client framework's cache of view configurations.
package com.adventnet.client.cache.web;

import com.adventnet.client.view.web.ViewModel;

public class ClientDataObjectCache {

    /** Drops the cached configuration of the view, so it is read again from the view registry. */
    public static void clearCacheForView(String viewName) {
        ViewModel.clearCache(viewName);
    }
}
