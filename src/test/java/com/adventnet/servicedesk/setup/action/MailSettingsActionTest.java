/*
 * Exercises the admin mail screens through a logged-in WebAppHarness and checks results in the
 * database with the shared first helper. It covers the incoming server form with its fetch start
 * and stop, the e-mail command settings, and business unit addresses. Those addresses are added,
 * checked, renamed, deleted and associated with a group. Every address and name carries a nanoTime
 * tag, so repeated runs do not clash with rows left behind.
 */
package com.adventnet.servicedesk.setup.action;

import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.enc;
import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.adventnet.db.api.RelationalAPI;

import support.WebAppHarness;

/** The mail screens of the admin: mail server, fetch status, e-mail commands, business unit addresses. */
public class MailSettingsActionTest {

    @Test
    public void incomingServerIsSavedShownAndItsFetchingStartedAndStopped() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String user = "fetch" + System.nanoTime();
        // Map.of takes at most ten pairs, and the form has twelve, so it is built in a HashMap and
        // the rest is added with putAll.
        Map<String, String> server = new HashMap<>(Map.of("addEmailSetting", "Save", "mailConfig", "incoming", "incomingHost", "localhost",
                "userName", user, "userPwd", "pw", "fetchInterval", "5", "retainMailOnServer", "false", "incomingPort", "110"));
        server.putAll(Map.of("outgoingPort", "25", "incomingEmailType", "POP3", "outgoingEmailType", "SMTP", "charSet", "UTF-8"));
        browser.post("/EMailDef.do", server);
        // The server is found by its unique user name. Its id serves both the checks and the
        // cleanup in the finally block.
        Object id = first("SELECT SERVERID FROM IncomingMailServer WHERE USERNAME = ?", user);
        try {
            assertEquals(5L, first("SELECT MAILFETCHINTERVAL FROM IncomingMailServer WHERE SERVERID = ?", id));
            assertTrue(browser.get("/EMailDef.do?action=showEmail").body().contains("name=\"incomingHost\" value=\"localhost\""));
            // Starting the fetch answers text beginning "1,", and stopping it answers text
            // beginning "2,". Only that leading part is checked.
            assertTrue(browser.get("/FetchStatus.do?submit=Start").body().startsWith("1,"));
            assertTrue(browser.get("/FetchStatus.do?submit=Stop+fetching").body().startsWith("2,"));
        } finally {
            // the other mail tests fetch from the first server there is
            try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement("DELETE FROM IncomingMailServer WHERE SERVERID = ?")) {
                // The delete runs even when an assertion above fails, so this server never stays
                // first in the table.
                ps.setObject(1, id);
                ps.executeUpdate();
            }
        }
    }

    @Test
    public void emailCommandIsSavedAndShownWithItsDelimiter() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String items = "{\"emailCommandSubject\":\"CMD\",\"emailCommandDelimitter\":\"##\",\"isEmailCommandEnable\":\"on\"}";
        // The command is saved first with "##" and again with "$$". The second page must show the
        // sample command with the new delimiter, and the delimiter must still be a single
        // GlobalConfig row.
        browser.get("/EmailCommand.do?action=save&items=" + enc(items));
        String page = browser.get("/EmailCommand.do?action=save&items=" + enc(items.replace("##", "$$"))).body();
        assertTrue(page.contains("$$CATEGORY=Sales$$"));
        assertEquals(1L, first("SELECT COUNT(*) FROM GlobalConfig WHERE CATEGORY = 'EmailCommand' AND PARAMETER = 'DELIMITTER'"));
    }

    @Test
    public void unitAddressesAreSavedCheckedEditedGroupedAndDeleted() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String tag = String.valueOf(System.nanoTime());
        String items = "{\"deptEmailID\":\"in" + tag + "@k3.test\",\"senderName\":\"Desk\",\"replyAddr\":\"re" + tag + "@k3.test\"}";
        browser.get("/DeptEmail.do?action=save&items=" + enc(items));
        assertTrue(browser.get("/DeptEmail.do?action=showDeptEmailValues").body().contains("re" + tag + "@k3.test"));
        // emailCheck answers "false" for an address already saved as the unit's incoming address
        // and "true" for one not yet used.
        assertEquals("false", browser.get("/DeptEmail.do?mode=emailCheck&checkType=deptEmail&depINCMail=in" + tag + "@k3.test").body());
        assertEquals("true", browser.get("/DeptEmail.do?mode=emailCheck&checkType=deptEmail&depINCMail=new" + tag + "@k3.test").body());

        browser.get("/DeptEmail.do?mode=addEmailID&id=add" + tag + "@k3.test");
        // The address added above is renamed. The edited address must belong to department 2, and
        // deleteEmailID must then remove it.
        browser.get("/DeptEmail.do?mode=editEmailIDs&oldMailId=add" + tag + "@k3.test&id=ed" + tag + "@k3.test&editType=deptEmailEdit");
        assertEquals(2L, first("SELECT DEPARTMENTID FROM Department_Email WHERE EMAIL = ?", "ed" + tag + "@k3.test"));
        browser.get("/DeptEmail.do?mode=deleteEmailID&id=ed" + tag + "@k3.test");
        assertNull(first("SELECT EMAIL FROM Department_Email WHERE EMAIL = ?", "ed" + tag + "@k3.test"));
        // editOutGoEmailID stores the sender name against the reply address given.
        browser.get("/DeptEmail.do?mode=editOutGoEmailID&sname=Help&replyadd=help" + tag + "@k3.test");
        assertEquals("Help", first("SELECT SENDER_NAME FROM Department_ReplyAddress WHERE REPLY_ADDRESS = ?", "help" + tag + "@k3.test"));

        String group = "Grp" + tag;
        // A group is created with its own incoming and reply address, so that unit addresses can
        // then be associated with it by name.
        browser.get("/QueueDef.do?action=saveQueue&groupName=" + group + "&groupDescription=g&groupSName=G&groupINCEMails=q" + tag
                + "@k3.test&groupReplyAdd=q" + tag + "@k3.test&selectedSupportReps=1");
        browser.get("/DeptEmail.do?mode=associateGroup&groupName=" + group + "&inCoMailIDs=g" + tag + "@k3.test");
        // For a group check, an address associated with that group answers "true". The same
        // address checked against another group name answers "false".
        assertEquals("true", browser.get("/DeptEmail.do?mode=emailCheck&checkType=groupEmail&grpName=" + group + "&depINCMail=g" + tag + "@k3.test").body());
        assertEquals("false", browser.get("/DeptEmail.do?mode=emailCheck&checkType=groupEmail&grpName=Other&depINCMail=g" + tag + "@k3.test").body());
        // Linking the unit's existing incoming address to the group adds one Group_InComingEmail
        // row for it. Removing the group address below must leave none for that address.
        browser.get("/DeptEmail.do?mode=associateGrpEmail&groupName=" + group + "&emailValue=in" + tag + "@k3.test");
        browser.get("/DeptEmail.do?mode=editGrpOutGoEmailID&sname=GS&replyadd=gr" + tag + "@k3.test&grpNameForEdit=" + group);
        assertEquals("GS", first("SELECT SENDER_NAME FROM Group_ReplyAddress WHERE REPLY_ADDRESS = ?", "gr" + tag + "@k3.test"));
        String grouped = "SELECT COUNT(*) FROM Group_InComingEmail g JOIN Department_Email d ON d.DEPARTMENTEMAILID = g.DEPARTMENTEMAILID WHERE d.EMAIL = ?";
        assertEquals(1L, first(grouped, "in" + tag + "@k3.test"));
        browser.get("/DeptEmail.do?mode=deleteEmailIDFromGrp&id=g" + tag + "@k3.test");
        assertEquals(0L, first(grouped, "g" + tag + "@k3.test"));
    }
}
