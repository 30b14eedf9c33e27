/*
 * Runs the CRM sync task directly against a local CRM replacement and checks the rows it writes.
 * Each test seeds the replacement with records keyed by field label and points sd.zohocrm.url at
 * it. It then saves the CRM settings, an auth token and module list, through /ZohoCrmSettings.do,
 * and calls executeTask. The settings are saved before the task runs, and text returns the first
 * column of the first row or null.
 */
package com.calvodex.supportcenter.service;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.workengine.workflow.ejb.WorkEngineConstants;

import localservice.CrmServiceReplacement;
import support.WebAppHarness;

/**
 * With the CRM settings saved on the admin screen and the setting sd.zohocrm.url pointing at a
 * local replacement of the CRM service, the sync task turns the CRM's accounts and contacts into
 * accounts and requesters of the account.
 */
public class ZohoCrmSyncScheduleTest {

    @Test
    public void syncImportsAccountsAndContactsOfTheCrm() throws Exception {
        // The replacement is given crm-token-1, and the same token is saved in the settings below,
        // so the sync is accepted.
        CrmServiceReplacement crm = new CrmServiceReplacement(0, "crm-token-1");
        try {
            // The contact below carries the same ACCOUNTID 9001 and account name, which ties it to
            // this account.
            crm.addRecord("Accounts", fields("ACCOUNTID", "9001", "Account Name", "Zcrm Widgets Ltd", "Phone", "555-0300"));
            crm.addRecord("Contacts", fields("CONTACTID", "9101", "First Name", "Zed", "Last Name", "Crmson",
                    "Email", "zed@zcrm.test", "Account Name", "Zcrm Widgets Ltd", "ACCOUNTID", "9001"));
            System.setProperty("sd.zohocrm.url", crm.getUrl());
            new WebAppHarness().login().post("/ZohoCrmSettings.do", Map.of("addZohoCrmSetting", "Save",
                    "authtoken", "crm-token-1", "modules", "Accounts,Contacts", "schedulePeriod", "1"));

            // The task is handed null and works from the settings saved above.
            new ZohoCrmSyncSchedule().executeTask(null);
            // First and last name end up together in FIRST_NAME, so the requester is found as "Zed
            // Crmson" and must belong to the account from record 9001.
            assertEquals("Zcrm Widgets Ltd", text("SELECT o.NAME FROM AaaUser u JOIN Customer_Requester cr ON cr.REQUESTER_ID = u.USER_ID"
                    + " JOIN AaaOrganization o ON o.ORG_ID = cr.CUSTOMER_ID WHERE u.FIRST_NAME = 'Zed Crmson'"));
        } finally {
            crm.stop();
        }
    }

    /**
     * A contact's secondary email neither replaces its email nor is lost: the next sync keeps it
     * as the contact's second address.
     */
    @Test
    public void secondaryEmailIsKeptApartFromTheEmail() throws Exception {
        CrmServiceReplacement crm = new CrmServiceReplacement(0, "crm-token-1");
        try {
            // There is no account in this case; the contact carries both Email and Secondary
            // Email.
            crm.addRecord("Contacts", fields("CONTACTID", "9102", "Last Name", "Twomail", "Email", "two@zcrm.test",
                    "Secondary Email", "two.home@zcrm.test"));
            System.setProperty("sd.zohocrm.url", crm.getUrl());
            new WebAppHarness().login().post("/ZohoCrmSettings.do", Map.of("addZohoCrmSetting", "Save",
                    "authtoken", "crm-token-1", "modules", "Contacts", "schedulePeriod", "1"));

            // The second run meets a contact already imported, and the secondary email must still
            // not replace the primary.
            new ZohoCrmSyncSchedule().executeTask(null);
            new ZohoCrmSyncSchedule().executeTask(null);
            // SDUser is joined as well, because the second address is read from its SECONDEMAILID
            // while the first is the contact info's EMAILID.
            String user = "FROM AaaUser u JOIN AaaUserContactInfo uc ON uc.USER_ID = u.USER_ID JOIN AaaContactInfo c"
                    + " ON c.CONTACTINFO_ID = uc.CONTACTINFO_ID JOIN SDUser s ON s.USERID = u.USER_ID WHERE u.FIRST_NAME = 'Twomail'";
            assertEquals("two@zcrm.test", text("SELECT c.EMAILID " + user));
            assertEquals("two.home@zcrm.test", text("SELECT s.SECONDEMAILID " + user));
        } finally {
            crm.stop();
        }
    }

    /** A refused auth token stops the import and the schedule that runs it. */
    @Test
    public void refusedTokenDisablesTheSyncSchedule() throws Exception {
        CrmServiceReplacement crm = new CrmServiceReplacement(0, "crm-token-1");
        try {
            crm.addRecord("Accounts", fields("ACCOUNTID", "9002", "Account Name", "Zcrm Stale Ltd"));
            System.setProperty("sd.zohocrm.url", crm.getUrl());
            // The saved token differs from the one the replacement accepts, and enableZcrmSchedule
            // is set so that the status change can be seen.
            new WebAppHarness().login().post("/ZohoCrmSettings.do", Map.of("addZohoCrmSetting", "Save", "authtoken", "stale-token",
                    "modules", "Accounts", "schedulePeriod", "1", "enableZcrmSchedule", "true"));
            // Finds the operational status of the sync's schedule through its Schedule name.
            String status = "SELECT t.OPERATIONAL_STATUS FROM Task_Input t JOIN Schedule s ON s.SCHEDULE_ID = t.SCHEDULE_ID"
                    + " WHERE s.SCHEDULE_NAME = 'ZohoCrmSyncSchedule'";
            assertEquals(String.valueOf(WorkEngineConstants.ENABLE), text(status));

            new ZohoCrmSyncSchedule().executeTask(null);
            // After the refused token the schedule reads DISABLE, and the next assertion checks
            // that no account was created.
            assertEquals(String.valueOf(WorkEngineConstants.DISABLE), text(status));
            assertEquals(null, text("SELECT NAME FROM AaaOrganization WHERE NAME = 'Zcrm Stale Ltd'"));
        } finally {
            crm.stop();
        }
    }

    /**
     * Pairs of label and value, kept in the given order by the LinkedHashMap. An odd count throws
     * ArrayIndexOutOfBoundsException at the last key.
     */
    private static Map<String, String> fields(String... pairs) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static String text(String sql) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            // Null when the query returns no row, which the tests use to assert that nothing was
            // imported.
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
