/*
 * Runs the reports settings sync against ReportsServiceReplacement listening on port 18420. The
 * test registers an account and creates a request. It posts a wrong key and checks the refusal,
 * the empty stored email and the service log. It then posts the right key and checks the uploaded
 * Request rows and the stored schedule type and database id. zrConfig reads those stored settings
 * straight from the database. The shared query file is snapshotted first and written back in
 * finally, before the service is stopped.
 */
package com.adventnet.servicedesk.setup.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.zoho.client.report.ReportsServiceReplacement;

import support.Requests;
import support.WebAppHarness;

public class ZReportsSettingsActionTest {

    /**
     * Joins ServiceConfig to Services by SERVICEID so the zrconfig service is found by name.
     * Answers the first matching value, or null when the parameter was never stored.
     * try-with-resources closes the statement, result set and connection.
     */
    private static String zrConfig(String param) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = c.prepareStatement("SELECT sc.PARAMVALUE FROM ServiceConfig sc JOIN Services s ON s.SERVICEID = sc.SERVICEID"
                        + " WHERE s.SERVICENAME = 'zrconfig' AND sc.SERVICEPARAMETER = ?")) {
            ps.setString(1, param);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    @Test
    public void syncChecksTheAccountThenUploadsTheRequests() throws Exception {
        // the settings scp.integ.zreports.*.url point at this port
        ReportsServiceReplacement service = new ReportsServiceReplacement(18420);
        // the upload fills the query file of the home folder in; the test leaves it as it was
        Path queries = Path.of("../zreports/uploadtool/conf/database_sql_queries.xml");
        // The bytes are read before anything runs, so the finally block can restore the file even
        // when an assertion fails.
        byte[] plain = Files.readAllBytes(queries);
        try {
            // Registers the account with the key that the second sync posts.
            service.addAccount("zr@example.com", "secret", "token-1");
            WebAppHarness browser = new WebAppHarness().login();
            String title = "ZR upload " + System.nanoTime();
            Requests.create(browser, title);
            String refused = browser.post("/ZReportsSettings.do?mode=sync", Map.of("rootUserEmailID", "zr@example.com",
                    "rootUserATKey", "wrong", "fromDate", "2020-01-01")).body();
            // A wrong key answers InvalidCredentials, trimmed because the body may carry
            // surrounding whitespace.
            assertEquals("InvalidCredentials", refused.trim());
            // The refused sync stored no email in the zrconfig settings.
            assertEquals(null, zrConfig("rootUserEmailID"));
            // The first entry in the service's log records the rejected ticket.
            assertTrue(service.getLog().get(0).contains("INVALID_TICKET"));

            String synced = browser.post("/ZReportsSettings.do?mode=sync", Map.of("rootUserEmailID", "zr@example.com",
                    "rootUserATKey", "token-1", "fromDate", "2020-01-01")).body();
            // The right key starts the upload, and the account's Request rows must include the
            // request created above.
            assertEquals("UploadToolRunning", synced.trim());
            List<String> rows = service.getRows("zr@example.com", "Request");
            assertTrue(rows.stream().anyMatch(r -> r.contains(title)));
            // The successful sync stores a repeating schedule and a numeric database id.
            assertEquals("Repeat", zrConfig("scheduleType"));
            assertTrue(zrConfig("databaseID").matches("\\d+"));
        } finally {
            // Restoring the file comes before stopping the service, so the file is written back
            // even if the stop fails.
            Files.write(queries, plain);
            service.stop();
        }
    }
}
