package com.adventnet.servicedesk.setup.action;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.Test;

import com.adventnet.db.api.RelationalAPI;

import localservice.MeetingServiceReplacement;
import support.WebAppHarness;

/**
 * Opening a remote-support session for a requester asks the meeting service (a local replacement
 * that the setting sd.zohomeeting.url points at) for a session of the portal with the requester's
 * mail address, and answers the technician's join URL.
 */
public class ZohoMeetingSessionTest {

    @Test
    public void openSessionAnswersTechnicianUrlOfTheService() throws Exception {
        MeetingServiceReplacement meeting = new MeetingServiceReplacement(0, "portal-77");
        try {
            System.setProperty("sd.zohomeeting.url", meeting.getUrl());
            WebAppHarness web = new WebAppHarness().login();
            setPortal("portal-77");

            String techUrl = web.get("/ZohoMeeting.do?openZoho=true&Id=1").body().trim();
            assertEquals(meeting.getUrl() + "/session/1?technician=1", techUrl);
            assertEquals("administrator@localhost", meeting.getSessions().get(0).get("customer"));

            // a session the service refuses leaves the technician the service's start page for the customer
            setPortal("portal-unknown");
            assertEquals("https://assist.zoho.com/assist-start?viewer=html&src=ME_SCP&customer=administrator@localhost",
                    web.get("/ZohoMeeting.do?openZoho=true&Id=1").body().trim());
        } finally {
            meeting.stop();
        }
    }

    private static void setPortal(String portal) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
            st.executeUpdate("DELETE FROM GlobalConfig WHERE CATEGORY = 'ZohoMeeting' AND PARAMETER = 'PortalID'");
            st.executeUpdate("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('ZohoMeeting', 'PortalID', '" + portal + "')");
        }
    }
}
