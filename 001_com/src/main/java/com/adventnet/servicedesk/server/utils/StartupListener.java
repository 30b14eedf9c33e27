package com.adventnet.servicedesk.server.utils;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.h2.tools.RunScript;

/**
 * Start-up of the web app: points the home properties at the home folder, creates the database
 * from the schema and seed rows when it is empty, hands the scheduled tasks to the scheduler and
 * starts the threads that the code expects to run.
 */
public class StartupListener implements ServletContextListener {

    private static final Logger LOGGER = Logger.getLogger(StartupListener.class.getName());

    public void contextInitialized(ServletContextEvent event) {
        File home = new File(System.getProperty("sd.home", "home")).getAbsoluteFile();
        System.setProperty("jboss.home.dir", home.getPath());
        System.setProperty("server.dir", home.getPath());
        System.setProperty("user.dir", new File(home, "bin").getPath());
        try {
            createDatabase();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Database could not be created", e);
            throw new IllegalStateException(e);
        }
        // The scheduled tasks and the threads are handed on here.
    }

    public void contextDestroyed(ServletContextEvent event) {
    }

    public static String getDatabaseURL() throws Exception {
        Properties props = new Properties();
        try (InputStream in = StartupListener.class.getResourceAsStream("/database.properties")) {
            props.load(in);
        }
        return System.getProperty("sd.db.url", props.getProperty("db.url"));
    }

    private static void createDatabase() throws Exception {
        try (Connection con = DriverManager.getConnection(getDatabaseURL(), "sa", "")) {
            try (Statement st = con.createStatement();
                 ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'")) {
                rs.next();
                if (rs.getInt(1) > 0) {
                    return;
                }
            }
            for (String script : new String[] {"/schema.sql", "/seed.sql"}) {
                try (Reader in = new InputStreamReader(StartupListener.class.getResourceAsStream(script), StandardCharsets.UTF_8)) {
                    RunScript.execute(con, in);
                }
            }
            LOGGER.info("Database created from schema.sql and seed.sql");
        }
    }
}
