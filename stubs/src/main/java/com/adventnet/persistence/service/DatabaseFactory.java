// Stand-in for the maker's persistence framework (not available): opens and closes the embedded
// H2 database for a stand-alone tool; the database stays open while the held connection is open.
package com.adventnet.persistence.service;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.sql.Connection;
import java.sql.SQLException;

public final class DatabaseFactory {
    private static Connection held;

    private DatabaseFactory() {
    }

    public static synchronized void startDB() throws SQLException {
        if (held == null) {
            held = RelationalAPI.getInstance().getConnection();
        }
    }

    public static synchronized void stopDB() throws SQLException {
        if (held != null) {
            held.close();
            held = null;
        }
    }

    public static void loadMetaDDAndDeplMgrDDIntoMetaData() {
        MetaDataUtil.clear();
    }
}
