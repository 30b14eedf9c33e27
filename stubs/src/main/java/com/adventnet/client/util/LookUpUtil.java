// Stand-in for the web-client framework's look-ups of the services a view uses.
package com.adventnet.client.util;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.persistence.ejb.PersistenceRemote;

public class LookUpUtil {

    private static final CustomViewManager CV_MANAGER = new CustomViewManager();
    private static final PersistenceRemote PERSISTENCE = new PersistenceRemote();

    /** The custom-view manager for views with a data source of their own; here there is one database. */
    public static CustomViewManager getCVManagerForMDS() {
        return CV_MANAGER;
    }

    /** The persistence service (the persistence stand-in on the local database). */
    public static PersistenceRemote getPersistence() {
        return PERSISTENCE;
    }
}
