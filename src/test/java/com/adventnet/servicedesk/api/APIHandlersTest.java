/*
 * Each test calls operations through the api helper as form posts from a logged-in session, then
 * checks the JSON text returned and the database rows read with Requests.value. Subjects, emails
 * and names carry System.nanoTime so tests sharing one database do not match each other's rows.
 * Several checks rest on seeded data: the administrator is user 1, the Support business unit is id
 * 2, and new accounts and products are refused. Tests that change shared settings put them back in
 * finally blocks.
 */
package com.adventnet.servicedesk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

import com.adventnet.servicedesk.customer.action.ContactsTest;
import com.adventnet.workengine.scheduler.Scheduler;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import support.Requests;
import support.WebAppHarness;

/** The operations of /api/json/<operation> that URITree routes to each MethodHandler, called by a logged-in session. */
public class APIHandlersTest {

    /**
     * JUnit builds a new instance per test method, so each test logs in afresh and gets its own
     * session.
     */
    private final WebAppHarness client;

    public APIHandlersTest() throws Exception {
        client = new WebAppHarness().login();
    }

    /**
     * fields are name and value pairs in order, e.g. api("getNote", "id", "7") posts id=7; an odd
     * count throws ArrayIndexOutOfBoundsException. Only the body text is returned, so callers
     * match substrings of the JSON.
     */
    private String api(String operation, String... fields) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (int i = 0; i < fields.length; i += 2) {
            form.put(fields[i], fields[i + 1]);
        }
        return client.post("/api/json/" + operation, form).body();
    }

    /**
     * The id is recovered as the largest WORKORDERID with that exact title, which is why every
     * caller makes its subject unique.
     */
    private String addRequest(String subject) throws Exception {
        api("AddRequest", "subject", subject, "email", "handlers@example.com", "description", "About " + subject);
        return Requests.value("SELECT MAX(WORKORDERID) FROM WorkOrder WHERE TITLE = ?", subject).toString();
    }

    @Test
    public void notesAreAddedAndReadBackAndTheDescriptionToo() throws Exception {
        String id = addRequest("API notes " + System.nanoTime());
        String note = "API note " + System.nanoTime();
        // The note must come back under comments in the answer and as NOTESTEXT in Notes; the CAST
        // reads the text column back as a plain string.
        assertTrue(api("addRequestNote", "id", id, "comment", note, "isPublic", "true").contains("\"comments\":\"" + note + "\""));
        assertEquals(note, Requests.value("SELECT CAST(NOTESTEXT AS VARCHAR(1000)) FROM Notes WHERE WORKORDERID = ?", Long.valueOf(id)));
        assertTrue(api("getRequestNotes", "id", id).contains(note));
        // The request has only this note, so the single NOTESID found is the note just added.
        Object noteID = Requests.value("SELECT NOTESID FROM Notes WHERE WORKORDERID = ?", Long.valueOf(id));
        assertTrue(api("getNote", "id", noteID.toString()).contains(note));
        assertTrue(api("getRequestDescription", "id", id).contains("\"description\":\"About API notes"));
        // An id with no request answers statuscode 5000 instead of adding a note.
        assertTrue(api("addRequestNote", "id", "999999", "comment", note).contains("\"statuscode\":5000"));
    }

    @Test
    public void aRequestIsUpdatedByNamesWithItsDueDateAndZeroClearsItsCategory() throws Exception {
        String id = addRequest("API update " + System.nanoTime());
        // Priority, level and category are given by name, and the due date in the day month year,
        // time form comes back unchanged as dueByTime.
        String updated = api("updateRequest", "id", id, "priority", "Urgent", "level", "Tier 2", "category", "General", "dueByDate", "20 Dec 2087, 10:00:00");
        assertTrue(updated, updated.contains("\"priority\":\"Urgent\"") && updated.contains("\"category\":\"General\"")
                && updated.contains("\"dueByTime\":\"20 Dec 2087, 10:00:00\""));
        // Category 0 empties the category while the other fields, such as the level set above,
        // keep their values.
        updated = api("updateRequest", "id", id, "category", "0");
        assertTrue(updated, updated.contains("\"category\":\"\"") && updated.contains("\"level\":\"Tier 2\""));
    }

    @Test
    public void anAttachedFileFlagsTheRequest() throws Exception {
        String id = addRequest("API attachment " + System.nanoTime());
        // The file content travels as Base64 text; adding it must set hasAttachments on the
        // request.
        String added = api("addAttachment", "id", id, "fileName", "log.txt", "fileContent", Base64.getEncoder().encodeToString("disk full".getBytes()));
        assertTrue(added, added.contains("Attachment[s] added successfully"));
        assertTrue(api("getRequest", "id", id).contains("\"hasAttachments\":\"true\""));
    }

    @Test
    public void aTimeEntryIsAddedAndListed() throws Exception {
        String id = addRequest("API time " + System.nanoTime());
        // One hour and five minutes must show as 1 under totalHoursTakenToResolve and write
        // exactly one RequestCharges row.
        String added = api("addTimeEntry", "id", id, "workHours", "1", "workMinutes", "5", "description", "API work");
        assertTrue(added, added.contains("\"totalHoursTakenToResolve\":\"1\""));
        assertEquals(1L, ((Number) Requests.value("SELECT COUNT(*) FROM RequestCharges WHERE WORKORDERID = ?", Long.valueOf(id))).longValue());
        assertTrue(api("getTimeEntryDetails", "id", id).contains("\"description\":\"API work\""));
    }

    @Test
    public void aRequestIsAssignedListedInItsViewAndClosed() throws Exception {
        String subject = "API close " + System.nanoTime();
        String id = addRequest(subject);
        assertTrue(api("assignRequest", "id", id, "supportRep", "administrator").contains("\"supportRep\":\"administrator\""));
        // Naming administrator as technician must store owner id 1, the seeded administrator, in
        // WorkOrderStates.
        assertEquals(1L, ((Number) Requests.value("SELECT OWNERID FROM WorkOrderStates WHERE WORKORDERID = ?", Long.valueOf(id))).longValue());
        // With count 1 the view answers a single row, so the request just added has to be that
        // row.
        String view = api("getRequestsByView", "viewName", "All_Requests", "count", "1");
        assertTrue(view, view.contains("\"subject\":\"" + subject + "\""));
        // a status that does not exist leaves the request without a resolution
        assertTrue(api("addResolutionAndChangeStatus", "id", id, "resolution", "Guessed", "status", "No such status").contains("\"statuscode\":4003"));
        // Zero RequestResolution rows confirm the rejected status call stored no resolution
        // either.
        assertEquals(0L, ((Number) Requests.value("SELECT COUNT(*) FROM RequestResolution WHERE REQUESTID = ?", Long.valueOf(id))).longValue());
        api("addResolution", "id", id, "resolution", "Toner replaced");
        // The resolution records the logged-in user as its submitter.
        assertTrue(api("getResolution", "id", id).contains("\"ResolutionSubmittedBy\":\"administrator\""));
        String closed = api("closeRequest", "id", id, "mark_fcr", "true");
        // Closed is checked in the answer and again through StatusDefinition by the request's
        // STATUSID.
        assertTrue(closed, closed.contains("\"status\":\"Closed\"") && closed.contains("\"isFcr\":\"true\""));
        assertEquals("Closed", Requests.value("SELECT s.STATUSNAME FROM WorkOrderStates w JOIN StatusDefinition s ON s.STATUSID = w.STATUSID WHERE w.WORKORDERID = ?", Long.valueOf(id)));
    }

    @Test
    public void accountsAreReadAndTheLicenceAllowsNoMore() throws Exception {
        // ContactsTest.account supplies an existing account id through this session.
        long account = ContactsTest.account(client);
        String name = (String) Requests.value("SELECT NAME FROM AaaOrganization WHERE ORG_ID = ?", account);
        assertTrue(api("getAccount", "id", String.valueOf(account)).contains("\"accountName\":\"" + name + "\""));
        // Any new account name is refused with 4004 while an empty one fails with 4003, so the two
        // codes tell apart the limit and the missing name.
        assertTrue(api("addAccount", "name", "API account " + System.nanoTime()).contains("\"statuscode\":4004"));
        assertTrue(api("addAccount", "name", "").contains("\"statuscode\":4003"));
    }

    @Test
    public void anAccountIsMadeInactiveAndActiveAndAContactsRequestsMoveToItsAccount() throws Exception {
        long account = ContactsTest.account(client);
        // finally sets the account back to Active even when an assertion fails, so later tests
        // find it active.
        try {
            assertTrue(api("changeAccountStatus", "id", String.valueOf(account), "status", "Inactive").contains("\"statuscode\":200"));
            assertEquals(Boolean.TRUE, Requests.value("SELECT ISDELETED FROM Customer WHERE CUSTOMER_ID = ?", account));
            // An unknown status name answers 6008.
            assertTrue(api("changeAccountStatus", "id", String.valueOf(account), "status", "Gone").contains("\"statuscode\":6008"));
        } finally {
            api("changeAccountStatus", "id", String.valueOf(account), "status", "Active");
        }
        assertEquals(Boolean.FALSE, Requests.value("SELECT ISDELETED FROM Customer WHERE CUSTOMER_ID = ?", account));

        String email = "mapping" + System.nanoTime() + "@example.com";
        api("AddRequest", "subject", "API mapping", "email", email, "description", "d");
        // The title here is fixed, not unique, so the largest matching id is taken as the request
        // just added.
        Object woID = Requests.value("SELECT MAX(WORKORDERID) FROM WorkOrder WHERE TITLE = 'API mapping'");
        String contact = Requests.value("SELECT u.USER_ID FROM AaaUser u JOIN AaaUserContactInfo uc ON uc.USER_ID = u.USER_ID "
                + "JOIN AaaContactInfo c ON c.CONTACTINFO_ID = uc.CONTACTINFO_ID WHERE c.EMAILID = ?", email).toString();
        // The contact is tied to the account first; updateRequestAccountMapping must then move the
        // contact's earlier request to that account in WorkOrder_Account.
        api("associate_account", "id", contact, "accountId", String.valueOf(account));
        assertTrue(api("updateRequestAccountMapping", "id", contact).contains("\"statuscode\":200"));
        assertEquals(account, ((Number) Requests.value("SELECT ACCOUNTID FROM WorkOrder_Account WHERE WORKORDERID = ?", woID)).longValue());
    }

    /**
     * Reads a number written as a quoted string, e.g. "OpenRequests":"12" gives 12, and fails the
     * test when the field is missing.
     */
    private int count(String summary, String name) {
        Matcher m = Pattern.compile("\"" + name + "\":\"(\\d+)\"").matcher(summary);
        assertTrue(summary, m.find());
        return Integer.parseInt(m.group(1));
    }

    @Test
    public void theRequestSummariesCountAnAddedRequest() throws Exception {
        // Both summaries are read before the request exists, e.g. 12 open before must become 13
        // after.
        String all = api("getRequestSummary");
        String mine = api("getMyRequestSummary");
        String id = addRequest("API summary " + System.nanoTime());
        // Assigning to the logged-in administrator is what puts the request into
        // getMyRequestSummary's pending count.
        api("assignRequest", "id", id, "supportRep", "administrator");
        assertEquals(count(all, "OpenRequests") + 1, count(api("getRequestSummary"), "OpenRequests"));
        assertEquals(count(mine, "PendingRequests") + 1, count(api("getMyRequestSummary"), "PendingRequests"));
    }

    @Test
    public void aContactIsAddedAndFoundByEmail() throws Exception {
        String email = "contact" + System.nanoTime() + "@example.com";
        assertTrue(api("addContact", "name", "API contact", "email", email).contains("\"email\":\"" + email + "\""));
        // Exactly one contact row with the new email must exist after the add.
        assertEquals(1L, ((Number) Requests.value("SELECT COUNT(*) FROM AaaContactInfo WHERE EMAILID = ?", email)).longValue());
        assertTrue(api("getContact", "email", email).contains("\"contact_name\":\"API contact\""));

        // an update that names no request view role keeps the one the contact has
        String accountName = (String) Requests.value("SELECT NAME FROM AaaOrganization WHERE ORG_ID = ?", ContactsTest.account(client));
        String manager = "manager" + System.nanoTime() + "@example.com";
        // The accountRequest view role is stored as the requester status Manager, checked just
        // below.
        api("addContact", "name", "API manager", "email", manager, "account", accountName, "requestViewRole", "accountRequest");
        Object id = Requests.value("SELECT u.USER_ID FROM AaaUser u JOIN AaaUserContactInfo uc ON uc.USER_ID = u.USER_ID "
                + "JOIN AaaContactInfo c ON c.CONTACTINFO_ID = uc.CONTACTINFO_ID WHERE c.EMAILID = ?", manager);
        String role = "SELECT r.USERSTATUS FROM Requester r JOIN DepartmentUser d ON d.DEPARTMENTUSERID = r.DEPARTMENTUSERID WHERE d.USERID = ?";
        assertEquals("Manager", Requests.value(role, id));
        assertTrue(api("update_contact", "id", id.toString(), "name", "API manager", "phone", "555 0100").contains("\"statuscode\":200"));
        assertEquals("Manager", Requests.value(role, id));
    }

    @Test
    public void categoriesAreAddedAndListed() throws Exception {
        String category = "Category" + System.nanoTime();
        // INPUT_DATA is a JSON list of category trees: one category with one subcategory holding
        // one item, which the answer counts as 3 successful entries.
        String added = api("add_csi", "business_unit", "Support", "INPUT_DATA",
                "[{\"categories\":[{\"name\":\"" + category + "\",\"sub_categories\":[{\"name\":\"Sub\",\"items\":[{\"name\":\"Item\"}]}]}]}]");
        assertTrue(added, added.contains("\"successful_entries\":[3]"));
        // The category is filed under department 2, the seeded Support business unit.
        assertEquals(2L, ((Number) Requests.value("SELECT DEPARTMENTID FROM CategoryDefinition WHERE CATEGORYNAME = ?", category)).longValue());
        assertTrue(api("get_csi", "business_unit", "Support").contains(category));
        // Without business_unit the call answers an error text instead of a list.
        assertTrue(api("get_csi").contains("Business Unit is not provided."));
    }

    @Test
    public void aContractIsAddedAndReadBack() throws Exception {
        long account = ContactsTest.account(client);
        String plan = "API plan " + System.nanoTime();
        // The support plan is made through the plan screen because addContract names an existing
        // plan; unused fields go as empty strings.
        client.post("/SupportPlanDef.do", Map.of("addButton", "Save", "name", plan, "description", "d", "supportPlanType", "1",
                "noofHours", "10", "noofMins", "0", "noofIncidents", "", "totalCost", "100", "services", "", "supportPlanRates", ""));
        String name = "API contract " + System.nanoTime();
        String accountName = (String) Requests.value("SELECT NAME FROM AaaOrganization WHERE ORG_ID = ?", account);
        String added = api("addContract", "contractName", name, "account", accountName, "supportPlan", plan, "fromDate", "2087-01-01", "toDate", "2087-12-31",
                "totalCost", "100.455");
        // the dates are read and shown in the installation's format, the cost rounded half up to two decimals
        assertTrue(added, added.contains("\"contractName\":\"" + name + "\"") && added.contains("\"fromDate\":\"01 Jan 2087\"")
                && added.contains("\"totalCost\":\"100.46\""));
        assertEquals(account, ((Number) Requests.value("SELECT CUSTOMER_ID FROM ServiceCTR WHERE CONTRACTNAME = ?", name)).longValue());
        assertTrue(api("getContract", "contractName", name).contains("\"contractName\":\"" + name + "\""));
        // Without a from date or support plan the contract is refused with a message naming the
        // missing fields.
        assertTrue(api("addContract", "contractName", name + "x", "account", accountName).contains("Account Name or From Date or supportPlan is not specified"));
    }

    @Test
    public void aSolutionIsAddedUnderATopicAndReadBack() throws Exception {
        String topic = "API topic " + System.nanoTime();
        // The topic is made through the topic screen, whose items value is a JSON object with the
        // name and parent.
        client.post("/AddTopic.do", Map.of("action", "addTopic", "items", "{\"topicName\":\"" + topic + "\",\"parentTopicID\":\"-1\"}"));
        String title = "API solution " + System.nanoTime();
        assertTrue(api("addSolution", "title", title, "description", "Restart it", "topic", topic, "keywords", "reboot").contains("\"topicName\":\"" + topic + "\""));
        Object id = Requests.value("SELECT SOLUTIONID FROM Solution WHERE TITLE = ?", title);
        String read = api("getSolution", "id", id.toString());
        assertTrue(read, read.contains("\"title\":\"" + title + "\"") && read.contains("\"keyWords\":\"reboot\""));
        // A createdOn of - in the answer would mean no creation time was shown for the solution.
        assertFalse(read, read.contains("\"createdOn\":\"-\""));
        assertTrue(api("getSolutionsByView").contains("\"solutionID\":\"" + id + "\""));
        // A topic name with a fresh nanoTime suffix cannot exist, so the solution is refused.
        assertTrue(api("addSolution", "title", title + "x", "topic", "No such topic " + System.nanoTime()).contains("does not exists"));
    }

    @Test
    public void anIndexedRequestIsFoundBySearch() throws Exception {
        String word = "Kfivezebra" + System.nanoTime();
        String id = addRequest(word + " printer");
        // Moving the indexing schedule's time a minute into the past makes it due, so runDue runs
        // it now.
        Requests.update("UPDATE Task_Input SET SCHEDULE_TIME = DATEADD('MINUTE', -1, CURRENT_TIMESTAMP) WHERE SCHEDULE_ID = "
                + "(SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = 'DocumentIndexingTaskSchedule')");
        Scheduler.getInstance().runDue();
        // Waits up to 100 rounds of 100 ms, about ten seconds, while IndexDetails still holds rows
        // for the request, and searches once none are left.
        for (int i = 0; i < 100 && ((Number) Requests.value("SELECT COUNT(*) FROM IndexDetails WHERE PRIMARYID = ?", Long.valueOf(id))).intValue() > 0; i++) {
            Thread.sleep(100);
        }
        String found = api("search", "searchText", word, "modules", "request");
        assertTrue(found, found.contains(id));
        // An unknown module name answers a Failure status.
        assertTrue(api("search", "searchText", word, "modules", "nomodule").contains("\"status\":\"Failure\""));
    }

    @Test
    public void theBusinessUnitsAreListedAndProductsNeedTheLicence() throws Exception {
        // The seeded units read {2: Support} in JSON and as a form element named 2 under
        // /api/xml/.
        assertTrue(api("getBUINFO").contains("\"BusinessUnits\":{\"2\":\"Support\"}"));
        assertTrue(client.get("/api/xml/getBUINFO").body().contains("<form name=\"2\">Support</form>"));
        // getProduct answers 4006, the code this test ties to the licence.
        assertTrue(api("getProduct").contains("\"statuscode\":4006"));
    }

    @Test
    public void aReplyAndAnEmailAreMailed() throws Exception {
        String id = addRequest("API reply " + System.nanoTime());
        // the requester's follow-up on the web form is a conversation of the request
        client.post("/WebFormRequest.do", Map.of("submit", "Submit", "orgReqIDStr", id, "desc", "Still broken", "reqID", "1", "reqName", "administrator"));
        // The web form follow-up is found as a Conversation row of the request.
        Object conversation = Requests.value("SELECT CONVERSATIONID FROM Conversation WHERE WORKORDERID = ?", Long.valueOf(id));
        assertTrue(api("getConversationDetails", "id", conversation.toString(), "notifyType", "WORKORDER").contains("\"DESCRIPTION\":\"Still broken\""));
        // Before any mail server is set, send_email refuses with this message, so the test starts
        // from an unconfigured state.
        assertTrue(api("send_email", "toAddress", "to@example.com", "subject", "x").contains("Outgoing Mail Server is not configured yet!"));
        // GreenMail listens on a free port and keeps what it receives, so the test can read the
        // sent mails.
        GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        mail.start();
        try {
            // Points the outgoing server at the local GreenMail port through the mail settings
            // screen.
            client.post("/EMailDef.do", Map.of("addEmailSetting", "Save", "mailConfig", "outgoing", "outgoingHost", "localhost", "outgoingEmailType", "SMTP",
                    "outgoingPort", String.valueOf(mail.getSmtp().getPort()), "incomingEmailType", "POP3", "incomingPort", "110", "charSet", "UTF-8"));
            String reply = api("sendReply", "woID", id, "toAddress", "handlers@example.com", "subject", "API reply subject", "description", "Fixed");
            assertTrue(reply, reply.contains("Reply has been sent Successfully."));
            // The newest notification of the request is the reply just sent; its id is then read
            // as a REQREPLY conversation.
            Object notification = Requests.value("SELECT MAX(NOTIFICATIONID) FROM Notify_WorkOrder WHERE WORKORDERID = ?", Long.valueOf(id));
            String details = api("getConversationDetails", "id", notification.toString(), "notifyType", "REQREPLY");
            assertTrue(details, details.contains("\"DESCRIPTION\":\"Fixed\"") && details.contains("\"TITLE\":\"API reply subject\""));
            String sent = api("send_email", "toAddress", "to@example.com", "subject", "API mail subject", "description", "Hello");
            assertTrue(sent, sent.contains("Mail has been sent Successfully."));
            MimeMessage[] received = mail.getReceivedMessages();
            // Exactly two mails arrive, in send order: the reply first, then the plain email.
            assertEquals(2, received.length);
            assertEquals("API reply subject", received[0].getSubject());
            assertEquals("API mail subject", received[1].getSubject());
        } finally {
            // the mail server screen has no delete: the seed's SMTP port comes back and the server goes
            Requests.update("DELETE FROM OutgoingMailServer");
            Requests.update("UPDATE MailPortDetails SET PORT = 25 WHERE EMAILTYPE = 'SMTP'");
            mail.stop();
        }
    }
}
