package com.adventnet.servicedesk.setup.action;

import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.enc;
import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import support.WebAppHarness;

/** The organization details, operational hours and notification template screens. */
public class OrganizationSettingsActionTest {

    @Test
    public void organizationIsSavedOnlyWithTheSaveMarkerAndShownAgain() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        Map<String, String> fields = new HashMap<>(Map.of("updateButton", "Save", "organizationName", "Acme Ltd", "organizationDesc", "Widgets",
                "doorNumber", "12", "street", "High St", "city", "Leeds", "postalCode", "LS1", "country", "UK",
                "organizationEmail", "Info@Acme.test", "imageSelect", "true"));
        browser.post("/OrgDef.do", fields);
        assertEquals("My Company", first("SELECT NAME FROM AaaOrganization WHERE ORG_ID = 1"));

        fields.put("orgValues", "save");
        browser.post("/OrgDef.do", fields);
        String shown = browser.get("/OrgDef.do?action=showOrg").body();
        assertTrue(shown, shown.contains("value=\"Acme Ltd\"") && shown.contains("value=\"Leeds\"") && shown.contains("value=\"info@acme.test\""));
        assertEquals(Boolean.TRUE, first("SELECT DISPLAYLOGOINPO FROM PurchaseConfigValue"));
    }

    @Test
    public void workingDaysAndHoursAreSavedAndShown() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        StringBuilder days = new StringBuilder();
        for (String day : new String[] {"SUNDAY", "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY"}) {
            days.append(days.length() == 0 ? "" : ",").append("{\"day\":\"").append(day).append("\",\"isWorking\":\"").append(!"SUNDAY".equals(day))
                    .append("\",\"customTime\":\"").append("FRIDAY".equals(day)).append("\",\"startHours\":\"08\",\"startMinutes\":\"30\",\"endHours\":\"")
                    .append("FRIDAY".equals(day) ? "13" : "17").append("\",\"endMinutes\":\"00\"}");
        }
        String items = "{\"details\":[{\"commonstartHours\":\"08\",\"commonstartMinutes\":\"30\",\"commonendHours\":\"17\",\"commonendMinutes\":\"00\"}],"
                + "\"days\":[" + days + "]}";
        browser.get("/OperHoursDef.do?action=save_oper&items=" + enc(items));
        assertEquals("08:30:00", first("SELECT STARTTIME FROM HoursOfOperation WHERE DEPARTMENTID = 2"));
        assertEquals("13:00:00", first("SELECT ENDTIME FROM DaysOfOperation WHERE DEPARTMENTID = 2 AND WEEKDAY = 'FRIDAY'"));
        assertEquals(Boolean.FALSE, first("SELECT ISWORKING FROM DaysOfOperation WHERE DEPARTMENTID = 2 AND WEEKDAY = 'SUNDAY'"));

        String shown = browser.get("/OperHoursDef.do?action=showOphours").body();
        assertTrue(shown, shown.contains("mainJson") && shown.contains("&quot;is24Hrs&quot;:&quot;off&quot;"));

        browser.get("/OperHoursDef.do?action=save_oper&items=" + enc(items.replace("\"commonstartHours\"", "\"is24Hrs\":\"on\",\"commonstartHours\"")));
        assertEquals("23:59:59", first("SELECT ENDTIME FROM DaysOfOperation WHERE DEPARTMENTID = 2 AND WEEKDAY = 'MONDAY'"));
        assertEquals("13:00:00", first("SELECT ENDTIME FROM DaysOfOperation WHERE DEPARTMENTID = 2 AND WEEKDAY = 'FRIDAY'"));
        // The seed's round-the-clock week again: other tests time SLAs against it.
        browser.get("/OperHoursDef.do?action=save_oper&items=" + enc(items.replace("\"commonstartHours\"", "\"is24Hrs\":\"on\",\"commonstartHours\"")
                .replace("\"isWorking\":\"false\"", "\"isWorking\":\"true\"").replace("\"customTime\":\"true\"", "\"customTime\":\"false\"")));
        assertEquals("23:59:59", first("SELECT ENDTIME FROM DaysOfOperation WHERE DEPARTMENTID = 2 AND WEEKDAY = 'FRIDAY'"));
    }

    @Test
    public void notificationTemplateIsSavedAndShownAndANewTypeGetsItsOwnRow() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String subject = "On hold " + System.nanoTime();
        assertEquals("true", browser.post("/NotificationConfiguration.do?action=save",
                Map.of("notificationType", "RequestOnHold_E-Mail", "subject", subject, "content", "<p>Your request waits</p>")).body());
        String shown = browser.get("/NotificationConfiguration.do?notifType=RequestOnHold_E-Mail&type=solution").body();
        assertTrue(shown, shown.contains("value=\"" + subject + "\"") && shown.contains("NotificationFor") && shown.contains("columnNames1"));

        String type = "New_Notify_" + System.nanoTime();
        assertEquals("true", browser.post("/NotificationConfiguration.do?action=save", Map.of("notificationType", type, "subject", subject, "content", "x")).body());
        assertEquals(2L, first("SELECT DEPARTMENTID FROM NotificationContent WHERE NOTIFICATIONTYPE = ? AND SUBJECT = ?", type, subject));
    }

    /** The logo is written to custom/customimages of the installation, which the start creates. */
    @Test
    public void uploadedLogoIsWrittenToTheImagesFolder() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        Path logo = Path.of("../custom/customimages/CompanyLogo.gif");
        byte[] before = Files.exists(logo) ? Files.readAllBytes(logo) : null;
        String gif = "GIF89a\u0001\u0000\u0001\u0000\u0000\u0000\u0000;";
        String b = "----logo" + System.nanoTime();
        String body = "--" + b + "\r\nContent-Disposition: form-data; name=\"organizationLogoSubmit\"\r\n\r\nUpload\r\n--" + b
                + "\r\nContent-Disposition: form-data; name=\"organizationLogo\"; filename=\"logo.gif\"\r\nContent-Type: image/gif\r\n\r\n" + gif
                + "\r\n--" + b + "--\r\n";
        try {
            assertTrue(browser.send("POST", "/OrgDef.do", "multipart/form-data; boundary=" + b, body).body().contains("<li>The organisation details have been saved.</li>"));
            assertEquals(gif, Files.readString(logo));
        } finally {
            if (before == null) {
                Files.deleteIfExists(logo);
            } else {
                Files.write(logo, before);
            }
        }
    }
}
