/*
 * Drives the JSON API over HTTP as a logged-in session and checks its answers: a good and a bad
 * AUTH login, an AddRequest whose stored row is then counted in the WorkOrder table, and the error
 * status for an unknown operation and for an AddRequest without a subject.
 */
package com.adventnet.servicedesk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import java.util.Map;

import org.junit.Test;

import com.adventnet.db.api.RelationalAPI;

import support.WebAppHarness;

public class APIServletTest {

    @Test
    public void authAddGetAndErrorsAnswerInJson() throws Exception {
        // The API module is licence-gated; a logged-in session passes that check.
        WebAppHarness client = new WebAppHarness().login();
        String auth = client.post("/api/json/AUTH", Map.of("username", "administrator", "password", "administrator")).body();
        assertTrue(auth, auth.contains("\"SupportRepName\":\"administrator\""));
        String badLogin = client.post("/api/json/AUTH", Map.of("username", "administrator", "password", "wrong")).body();
        // The failed login is read from the JSON body, where statuscode 4001 marks the rejected
        // password.
        assertTrue(badLogin, badLogin.contains("\"statuscode\":4001"));

        String added = client.post("/api/json/AddRequest", Map.of("subject", "API test request", "email", "api@example.com")).body();
        assertTrue(added, added.contains("\"subject\":\"API test request\"") && added.contains("\"mode\":\"API\""));
        // The title has no unique suffix and the count must be exactly 1, so a second run against
        // the same database would find two rows and fail.
        try (Connection c = RelationalAPI.getInstance().getConnection();
                PreparedStatement s = c.prepareStatement("SELECT COUNT(*) FROM WorkOrder WHERE TITLE = ?")) {
            s.setString(1, "API test request");
            try (ResultSet rs = s.executeQuery()) {
                rs.next();
                assertEquals(1, rs.getInt(1));
            }
        }

        String unknown = client.get("/api/json/noSuchOperation").body();
        assertTrue(unknown, unknown.contains("\"statuscode\":4003"));
        // An AddRequest lacking its subject gets the same 4003 code as the unknown operation.
        String missing = client.post("/api/json/AddRequest", Map.of("email", "api@example.com")).body();
        assertTrue(missing, missing.contains("\"statuscode\":4003"));
    }
}
