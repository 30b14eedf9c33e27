package com.adventnet.servicedesk.setup.action;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import localservice.MeetingServiceReplacement;
import support.Requests;
import support.WebAppHarness;

/**
 * Opening a remote-support session for a requester asks the meeting service (a local replacement
 * that the setting sd.zohomeeting.url points at) for a session of the portal saved on the settings
 * screen, with the requester's mail address, and answers the technician's join URL.
 */
public class ZohoMeetingSessionTest {

    @Test
    public void openSessionAnswersTechnicianUrlOfTheService() throws Exception {
        MeetingServiceReplacement meeting = new MeetingServiceReplacement(0, "portal-77");
        try {
            System.setProperty("sd.zohomeeting.url", meeting.getUrl());
            WebAppHarness web = new WebAppHarness().login();
            setPortal(web, "portal-77");

            String techUrl = web.get("/ZohoMeeting.do?openZoho=true&Id=1").body().trim();
            assertEquals(meeting.getUrl() + "/session/1?technician=1", techUrl);
            assertEquals("administrator@localhost", meeting.getSessions().get(0).get("customer"));

            // a session the service refuses leaves the technician the service's start page for the customer
            setPortal(web, "portal-unknown");
            assertEquals("https://assist.zoho.com/assist-start?viewer=html&src=ME_SCP&customer=administrator@localhost",
                    web.get("/ZohoMeeting.do?openZoho=true&Id=1").body().trim());
        } finally {
            Requests.update("DELETE FROM GlobalConfig WHERE CATEGORY = 'ZohoMeeting' AND PARAMETER = 'PortalID'");
            meeting.stop();
        }
    }

    /** The portal id saved on the settings screen (CustomSettings.do saveGlobalConfValues). */
    private static void setPortal(WebAppHarness web, String portal) throws Exception {
        assertEquals("true", web.post("/CustomSettings.do", Map.of("method", "saveGlobalConfValues",
                "items", "{\"category\":\"ZohoMeeting\",\"parameter\":\"PortalID\",\"value\":\"" + portal + "\"}")).body().trim());
    }
}
