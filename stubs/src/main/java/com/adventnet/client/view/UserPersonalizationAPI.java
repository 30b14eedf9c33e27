// Stand-in for the web-client framework's user preferences: one value per login account and preference name, kept in
// the schema's UserPersonalization table (ACCOUNT_ID, PREF_NAME, PREF_VALUE).
package com.adventnet.client.view;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class UserPersonalizationAPI {

    /** The stored value, or null when the account has none. */
    public static String getUserPreference(String name, Long accountId) throws Exception {
        Connection conn = RelationalAPI.getInstance().getConnection();
        try {
            PreparedStatement ps = conn.prepareStatement("SELECT PREF_VALUE FROM UserPersonalization WHERE ACCOUNT_ID = ? AND PREF_NAME = ?");
            ps.setObject(1, accountId);
            ps.setString(2, name);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        } finally {
            conn.close();
        }
    }

    public static void setUserPreference(String name, Long accountId, String value) throws Exception {
        Connection conn = RelationalAPI.getInstance().getConnection();
        try {
            PreparedStatement update = conn.prepareStatement("UPDATE UserPersonalization SET PREF_VALUE = ? WHERE ACCOUNT_ID = ? AND PREF_NAME = ?");
            update.setString(1, value);
            update.setObject(2, accountId);
            update.setString(3, name);
            if (update.executeUpdate() == 0) {
                PreparedStatement insert = conn.prepareStatement("INSERT INTO UserPersonalization (ACCOUNT_ID, PREF_NAME, PREF_VALUE) VALUES (?, ?, ?)");
                insert.setObject(1, accountId);
                insert.setString(2, name);
                insert.setString(3, value);
                insert.executeUpdate();
            }
        } finally {
            conn.close();
        }
    }
}
