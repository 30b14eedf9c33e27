package com.adventnet.servicedesk.lucene.util;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.junit.Test;

import support.WebAppHarness;

/**
 * The indexer's command-line main, started from the home folder beside the running server,
 * rebuilds the index of the module it is given, and the server's search then finds solutions
 * and contacts by a word of their own.
 */
public class DocumentIndexerTest {

    @Test
    public void mainRebuildsSolutionAndContactIndexesThatTheSearchReads() throws Exception {
        String base = WebAppHarness.start();
        long solution;
        long contact;
        try (Connection con = DriverManager.getConnection(System.getProperty("sd.db.url"), "sa", "");
             Statement st = con.createStatement()) {
            long topic = insert(st, "INSERT INTO KB_Topics (TOPICNAME, DEPARTMENTID) VALUES ('Indexer', 2)");
            solution = insert(st, "INSERT INTO Solution (TITLE, DESCRIPTION, TOPICID, STATUSID) VALUES ('Reboot the zqxrebuilt router', 'Hold the button', " + topic + ", 1)");
            contact = insert(st, "INSERT INTO AaaUser (FIRST_NAME) VALUES ('Zqxcontact Doe')");
            st.executeUpdate("INSERT INTO SDUser (USERID, STATUS) VALUES (" + contact + ", 'ACTIVE')");
            long info = insert(st, "INSERT INTO AaaContactInfo (EMAILID) VALUES ('zqx.doe@example.com')");
            st.executeUpdate("INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) VALUES (" + contact + ", " + info + ")");
            st.executeUpdate("INSERT INTO DepartmentUser (USERID, DEPARTMENTID, USERTYPE) VALUES (" + contact + ", 2, 'Contact')");
        }

        String serverUserDir = System.getProperty("user.dir");
        System.setProperty("jetty.http.port", String.valueOf(URI.create(base).getPort()));
        System.setProperty("user.dir", new File(serverUserDir).getParent());
        try {
            DocumentIndexer.main(new String[] {"solution"});
            DocumentIndexer.main(new String[] {"contact"});
        } finally {
            System.setProperty("user.dir", serverUserDir);
            System.clearProperty("jetty.http.port");
        }

        List solutions = (List) SearchFiles.search("zqxrebuilt", new String[] {"Solution"}, new Long[] {2L}).get("Solution");
        assertTrue("solutions found: " + solutions, solutions != null && solutions.contains(String.valueOf(solution)));
        List contacts = (List) SearchFiles.search("zqxcontact", new String[] {"Contact"}, new Long[] {2L}).get("Contact");
        assertTrue("contacts found: " + contacts, contacts != null && contacts.contains(String.valueOf(contact)));
    }

    private static long insert(Statement st, String sql) throws Exception {
        st.executeUpdate(sql, Statement.RETURN_GENERATED_KEYS);
        try (ResultSet rs = st.getGeneratedKeys()) {
            rs.next();
            return rs.getLong(1);
        }
    }
}
