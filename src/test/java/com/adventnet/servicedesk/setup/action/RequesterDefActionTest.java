package com.adventnet.servicedesk.setup.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

import com.adventnet.db.api.RelationalAPI;

import support.WebAppHarness;

/** The contact name check and contact view of the requester screen. */
public class RequesterDefActionTest {

    /** Adds an active requester of department 2 and answers its user id. */
    private static long addRequester(String name) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            long id;
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO AaaUser (FIRST_NAME, CREATEDTIME) VALUES (?, 1700000000000)",
                    Statement.RETURN_GENERATED_KEYS)) {
                ps.setString(1, name);
                ps.executeUpdate();
                try (ResultSet rs = ps.getGeneratedKeys()) {
                    rs.next();
                    id = rs.getLong(1);
                }
            }
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO SDUser (USERID, STATUS) VALUES (?, 'ACTIVE')")) {
                ps.setLong(1, id);
                ps.executeUpdate();
            }
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO DepartmentUser (USERID, DEPARTMENTID, USERTYPE) VALUES (?, 2, 'Requester')")) {
                ps.setLong(1, id);
                ps.executeUpdate();
            }
            if (!c.getAutoCommit()) {
                c.commit();
            }
            return id;
        }
    }

    @Test
    public void contactNameIsSuggestedAndViewedButTheAdministratorIsNot() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String name = "Jane " + System.nanoTime();
        long id = addRequester(name);

        String suggested = browser.get("/RequesterDef.do?action=checkContactName&contactName=" + URLEncoder.encode(name, StandardCharsets.UTF_8)).body();
        assertTrue(suggested, suggested.contains("<a href='RequesterDef.do?mode=edit&id=" + id + "&from=suggestions'>" + name + "</a>"));
        assertEquals("false", browser.get("/RequesterDef.do?action=checkContactName&contactName=administrator").body());

        String view = browser.get("/RequesterDef.do?mode=view&id=" + id).body();
        assertTrue(view.contains("FIRST_NAME") && view.contains(name));
    }
}
