/*
 * Tests the group (queue) and role screens by sending their actions as GET requests and checking
 * the stored rows directly with the shared query helper. The group tests save a group with
 * notification settings, check the incoming-mail clash check with and without the group's own ID,
 * edit, update and delete it, and cover a list of two addresses separated by a comma and a space.
 * The role test covers a save that a repeated name rejects, a change of the role's permission
 * list, and a delete that leaves a built-in role in place.
 */
package com.adventnet.servicedesk.setup.action;

import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.enc;
import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import support.WebAppHarness;

/** The group (queue) and role screens. */
public class QueueRoleDefActionTest {

    @Test
    public void groupIsSavedEditedUpdatedAndDeletedAndItsMailAddressIsChecked() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String name = "Network " + System.nanoTime();
        String mail = System.nanoTime() + "@acme.test";
        browser.get("/QueueDef.do?action=saveQueue&groupName=" + enc(name) + "&groupDescription=net&groupSName=Desk&groupINCEMails=" + mail
                + "&groupReplyAdd=" + mail + "&selectedSupportReps=1&notifyReqAdd=true&notifyAddReqTechList=1&notifyUnpickedReq=true"
                + "&notifyUnpickedReqTechList=1&notifyUnpickedReqAfter=0&notifyUnpickedReqHours=2&notifyUnpickedReqMinutes=30");
        Object id = first("SELECT QUEUEID FROM QueueDefinition WHERE QUEUENAME = ?", name);
        // The unpicked-request notification was sent with 2 hours and 30 minutes, and only the
        // hour part is read back here.
        assertEquals(2, first("SELECT ESCAFTERHOURS FROM QueueEscalation WHERE QUEUEID = ? AND CATEGORY = 'NOTIFY_UNPICK_REQ_IN_QUEUE'", id));
        // With an empty grpID the address already owned by the new group counts as taken, so the
        // check answers true.
        assertEquals("true", browser.get("/QueueDef.do?action=grpEmailCheck&items=" + enc("{\"groupINCMails\":\"" + mail + "\",\"grpID\":\"\"}")).body());
        // Passing the owning group's own ID leaves its address out of the clash check, so the same
        // address answers false.
        assertEquals("false", browser.get("/QueueDef.do?action=grpEmailCheck&items=" + enc("{\"groupINCMails\":\"" + mail + "\",\"grpID\":\"" + id + "\"}")).body());
        String edit = browser.get("/QueueDef.do?action=editQueue&queueID=" + id).body();
        assertTrue(edit, edit.contains("name=\"groupSenderName\" value=\"Desk\"") && edit.contains("name=\"notifyUnpickedReq\" value=\"on\""));

        browser.get("/QueueDef.do?action=updateQueue&groupID=" + id + "&groupName=" + enc(name + " 2") + "&groupDescription=ops&groupSName=Ops"
                + "&groupINCEMails=" + mail + "&groupReplyAdd=" + mail + "&selectedSupportReps=1&notifyReqAdd=false&notifyUnpickedReq=false&isDeleted=false");
        assertEquals(name + " 2", first("SELECT QUEUENAME FROM QueueDefinition WHERE QUEUEID = ?", id));
        // The update sends notifyUnpickedReq=false, and the escalation's hours drop from 2 to 0.
        assertEquals(0, first("SELECT ESCAFTERHOURS FROM QueueEscalation WHERE QUEUEID = ? AND CATEGORY = 'NOTIFY_UNPICK_REQ_IN_QUEUE'", id));
        assertTrue(browser.get("/QueueDef.do?action=showQueue").body().contains(name + " 2"));

        browser.get("/QueueDef.do?action=deleteQueue&queueID=" + id);
        assertNull(first("SELECT QUEUEID FROM QueueDefinition WHERE QUEUEID = ?", id));
    }

    /** A group with no description, whose addresses are then listed with a space after the comma. */
    @Test
    public void groupWithAnEmptyDescriptionKeepsItsAddressWhenMoreAreListed() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String name = "Field " + System.nanoTime();
        String mail = System.nanoTime() + "@acme.test";
        // Description, sender name and reply address are all sent empty to cover a group with no
        // description.
        browser.get("/QueueDef.do?action=saveQueue&groupName=" + enc(name) + "&groupDescription=&groupSName=&groupINCEMails=" + mail
                + "&groupReplyAdd=&selectedSupportReps=1&notifyReqAdd=false&notifyUnpickedReq=false");
        Object id = first("SELECT QUEUEID FROM QueueDefinition WHERE QUEUENAME = ?", name);
        // The list holds an unused address, then a comma and a space, then the taken one; the
        // check still answers true, so the second address is found despite the leading space.
        assertEquals("true", browser.get("/QueueDef.do?action=grpEmailCheck&items=" + enc("{\"groupINCMails\":\"x" + mail + ", " + mail + "\",\"grpID\":\"\"}")).body());

        browser.get("/QueueDef.do?action=updateQueue&groupID=" + id + "&groupName=" + enc(name + " 2") + "&groupDescription=&groupSName="
                + "&groupINCEMails=" + enc("x" + mail + ", " + mail) + "&groupReplyAdd=&selectedSupportReps=1&notifyReqAdd=false&notifyUnpickedReq=false&isDeleted=false");
        assertEquals(name + " 2", first("SELECT QUEUENAME FROM QueueDefinition WHERE QUEUEID = ?", id));
        // Both addresses of the updated list end up as separate rows of the group's incoming mail.
        assertEquals(2L, first("SELECT COUNT(*) FROM Group_InComingEmail WHERE QUEUEID = ?", id));
        browser.get("/QueueDef.do?action=deleteQueue&queueID=" + id);
    }

    @Test
    public void roleIsSavedOnceEditedRenamedAndDeletedButAMandatoryRoleStays() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String name = "Auditors " + System.nanoTime();
        // The role's permissions travel as one comma-separated string inside a JSON details array.
        String items = "{\"details\":[{\"name\":\"" + name + "\",\"desc\":\"read only\",\"requests\":\"ViewRequests,ModifyRequests\"}]}";
        assertEquals("success", browser.get("/RoleDef.do?action=saveRole&items=" + enc(items)).body());
        // Saving the same JSON a second time is refused with samename instead of creating a second
        // role.
        assertEquals("samename", browser.get("/RoleDef.do?action=saveRole&items=" + enc(items)).body());
        Object id = first("SELECT ROLE_ID FROM AaaRole WHERE NAME = ?", name);
        // Each listed permission becomes one implied-role row: ViewRequests and ModifyRequests
        // give 2.
        assertEquals(2L, first("SELECT COUNT(*) FROM AaaImpliedRole WHERE ROLE_ID = ?", id));
        assertTrue(browser.get("/RoleDef.do?action=editRole&roleID=" + id).body().contains("\"selected_roles\":\"ViewRequests,ModifyRequests\""));

        // Sending roleId turns saveRole into an edit of that role; the description becomes renamed
        // and ViewRequests is dropped, leaving 1 implied role.
        browser.get("/RoleDef.do?action=saveRole&roleId=" + id + "&items=" + enc(items.replace("read only", "renamed").replace("ViewRequests,", "")));
        assertEquals("renamed", first("SELECT CAST(DESCRIPTION AS VARCHAR) FROM AaaRole WHERE ROLE_ID = ?", id));
        assertEquals(1L, first("SELECT COUNT(*) FROM AaaImpliedRole WHERE ROLE_ID = ?", id));
        assertTrue(browser.get("/RoleDef.do?action=showRoles").body().contains(name));
        assertTrue(browser.get("/RoleDef.do?action=showGlobalRoles").body().contains("<td id=\"module\">GlobalRoles</td>"));

        browser.get("/RoleDef.do?action=deleteRole&roleID=" + id);
        assertNull(first("SELECT ROLE_ID FROM AaaRole WHERE ROLE_ID = ?", id));
        // Deleting role 2 is also requested, and the role is still there afterwards under the name
        // SDAdmin.
        browser.get("/RoleDef.do?action=deleteRole&roleID=2");
        assertEquals("SDAdmin", first("SELECT NAME FROM AaaRole WHERE ROLE_ID = 2"));
    }
}
