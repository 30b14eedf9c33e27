package com.calvodex.supportcenter.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

import com.adventnet.db.api.RelationalAPI;
import com.sun.net.httpserver.HttpExchange;

import localservice.SalesforceServiceReplacement;
import support.WebAppHarness;

/**
 * With the Salesforce settings saved on the admin screen (which signs in to check them) and the
 * setting sd.salesforce.url pointing at a local replacement of the service, the integration's
 * first run brings the accounts and contacts of Salesforce in; a first run that the service
 * fails leaves that to the next run.
 */
public class SalesforceIntegrationTest {

    @Test
    public void firstSyncImportsAccountsAndContacts() throws Exception {
        SalesforceServiceReplacement sf = new SalesforceServiceReplacement(0, "cid", "csecret", "sync@sf.test", "pw1TOKEN") {
            private boolean answered;

            @Override
            protected Object[] answer(HttpExchange exchange, String path, Map<String, String> params) throws Exception {
                // the first listing of records meets an outage of the service
                if (path.endsWith("/query") && !answered) {
                    answered = true;
                    return new Object[] {503, "Service Unavailable"};
                }
                return super.answer(exchange, path, params);
            }
        };
        try {
            sf.put("Account", new JSONObject("{Id:'001A', Name:'Sforce Gadgets', Phone:'555-0400', Website:'gadgets.test',"
                    + " Description:'from sf', ParentId:null, Industry:null}"));
            sf.put("Contact", new JSONObject("{Id:'003C', Name:'Sam Sforce', Email:'sam@sforce.test', Phone:'555-0401', AccountId:'001A'}"));
            System.setProperty("sd.salesforce.url", sf.getUrl());
            String settings = "{params:[{SCHEDULE_STATUS:'true', username:'sync@sf.test', password:'pw1', userSecretToken:'TOKEN',"
                    + " clientId:'cid', consumerSecretKey:'csecret', accounts:'true', contacts:'true', override:'false',"
                    + " TIME_PERIOD:'1', UNIT_OF_TIME:'days'}]}";
            new WebAppHarness().login().post("/SalesforceCrmSettings.do?action=save", Map.of("items", settings));

            try {
                new SalesforceIntegration().execute(null);
            } catch (Exception outage) {
                // the schedule that runs the integration records it
            }
            new SalesforceIntegration().execute(null);
            assertEquals("Sforce Gadgets", text("SELECT o.NAME FROM AaaUser u JOIN AaaUserContactInfo uc ON uc.USER_ID = u.USER_ID"
                    + " JOIN AaaContactInfo c ON c.CONTACTINFO_ID = uc.CONTACTINFO_ID JOIN Customer_Requester cr ON cr.REQUESTER_ID = u.USER_ID"
                    + " JOIN AaaOrganization o ON o.ORG_ID = cr.CUSTOMER_ID WHERE c.EMAILID = 'sam@sforce.test'"));
        } finally {
            sf.stop();
        }
    }

    /** Settings the service refuses to sign in with are answered with its reason and not saved. */
    @Test
    public void refusedSignInIsReportedAndNothingSaved() throws Exception {
        SalesforceServiceReplacement sf = new SalesforceServiceReplacement(0, "cid", "csecret", "sync@sf.test", "pw1TOKEN");
        try {
            System.setProperty("sd.salesforce.url", sf.getUrl());
            String settings = "{params:[{SCHEDULE_STATUS:'true', username:'nobody@sf.test', password:'pw1', userSecretToken:'TOKEN',"
                    + " clientId:'cid', consumerSecretKey:'csecret', accounts:'true', contacts:'false', override:'false',"
                    + " TIME_PERIOD:'1', UNIT_OF_TIME:'days'}]}";
            String answer = new WebAppHarness().login().post("/SalesforceCrmSettings.do?action=save", Map.of("items", settings)).body();
            assertEquals("authentication failure", answer.trim());
            assertEquals(null, text("SELECT PARAMVALUE FROM ServiceConfig WHERE PARAMVALUE = 'nobody@sf.test'"));
        } finally {
            sf.stop();
        }
    }

    /**
     * A password with "&", "+" and "%" in it signs in; once the sync's schedule is deleted on the
     * custom schedules screen, the settings page still opens.
     */
    @Test(timeout = 20000)
    public void aPasswordWithSignsSignsInAndTheSettingsOpenWithoutASchedule() throws Exception {
        SalesforceServiceReplacement sf = new SalesforceServiceReplacement(0, "cid", "csecret", "sync@sf.test", "p&ss+w%1TOKEN");
        try {
            System.setProperty("sd.salesforce.url", sf.getUrl());
            String settings = "{params:[{SCHEDULE_STATUS:'true', username:'sync@sf.test', password:'p&ss+w%1', userSecretToken:'TOKEN',"
                    + " clientId:'cid', consumerSecretKey:'csecret', accounts:'true', contacts:'false', override:'false',"
                    + " TIME_PERIOD:'1', UNIT_OF_TIME:'days'}]}";
            WebAppHarness admin = new WebAppHarness().login();
            String answer = admin.post("/SalesforceCrmSettings.do?action=save", Map.of("items", settings)).body().trim();
            assertTrue(answer, answer.equals("saved") || answer.equals("updated"));
            admin.get("/CustomSchedule.do?action=deleteSchedule&scheduleId="
                    + text("SELECT SCHEDULE_ID FROM Custom_Schedule WHERE EXECUTORCLASS = 'com.calvodex.supportcenter.service.SalesforceIntegration'"));
            assertEquals(200, admin.get("/SalesforceCrmSettings.do?action=showSettings").statusCode());
        } finally {
            sf.stop();
        }
    }

    private static String text(String sql) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
