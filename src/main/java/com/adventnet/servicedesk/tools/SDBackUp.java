package com.adventnet.servicedesk.tools;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

/**
 * Backs the database up as a zipped SQL script into the backup folder (BACKUPDIR of the backup
 * configuration, else &lt;server.dir&gt;/backup), named after the build number and the time, and
 * checks the database's health first.
 */
public class SDBackUp {

    private static volatile boolean isScheduleBackUp = false;

    private String backupDir = System.getProperty("server.dir") + File.separator + "backup" + File.separator;

    private String fileName = null;

    private boolean dbHealthy = true;

    public void setIsScheduleBackUp(boolean scheduled) {
        isScheduleBackUp = scheduled;
    }

    public boolean getIsScheduleBackUp() {
        return isScheduleBackUp;
    }

    public void setBackupConfiguration(HashMap config) {
        Object dir = config.get("BACKUPDIR");
        if (dir != null && dir.toString().trim().length() > 0) {
            backupDir = dir.toString().endsWith(File.separator) ? dir.toString() : dir + File.separator;
        }
    }

    public String getBuildNumber() {
        return SDDataManager.getInstance().getBuildNumber();
    }

    /** The name of the file that process() wrote, or of the one it would write for the build. */
    public String getBackupFileName(String buildNumber) {
        return fileName != null ? fileName : "backup_" + buildNumber + ".zip";
    }

    public boolean getDBHealthStatus() {
        return dbHealthy;
    }

    public void process() throws Exception {
        new File(backupDir).mkdirs();
        fileName = "backup_" + getBuildNumber() + "_" + System.currentTimeMillis() + ".zip";
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            try (Statement st = conn.createStatement();
                 ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES")) {
                dbHealthy = rs.next();
            } catch (Exception e) {
                dbHealthy = false;
            }
            try (PreparedStatement ps = conn.prepareStatement("SCRIPT TO ? COMPRESSION ZIP")) {
                ps.setString(1, backupDir + fileName);
                ps.execute();
            }
        }
    }
}
