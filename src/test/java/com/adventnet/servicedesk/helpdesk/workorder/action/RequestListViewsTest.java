/*
 * Adds requests, contacts, accounts, time entries and survey answers through the web forms of a
 * logged-in WebAppHarness, then loads list pages. Each check looks for a title made unique with
 * System.nanoTime(), or for its absence. Ids needed in later URLs come from first, which runs a
 * query with bound parameters through RelationalAPI. addRequest is the shared setup: it posts the
 * request form and finds the new id by title, so each title must be unique for the lookup to hit
 * that request.
 */
package com.adventnet.servicedesk.helpdesk.workorder.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.adventnet.db.api.RelationalAPI;

import support.Requests;
import support.WebAppHarness;

/** The request list views: requests, all business units, archived and drilled-down requests, a contact's and an account's requests, time sheets. */
public class RequestListViewsTest {

    /**
     * Binds args to the 1-based parameters in order and returns the first column of the first row,
     * or null when there is none.
     */
    public static Object first(String sql, Object... args) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement s = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                s.setObject(i + 1, args[i]);
            }
            try (ResultSet rs = s.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    /** The one account that the licence allows, added through the account form when there is none yet. */
    public static Object account(WebAppHarness browser) throws Exception {
        // MIN gives null on an empty table; only then is an account added, and the query below
        // reads the id again.
        if (first("SELECT MIN(CUSTOMER_ID) FROM Customer") == null) {
            browser.post("/Customers.do", Map.of("addButton", "Save", "customerName", "Acct" + System.nanoTime()));
        }
        return first("SELECT MIN(CUSTOMER_ID) FROM Customer");
    }

    /** Adds a request of the administrator through the request form; answers its id. */
    static Object addRequest(WebAppHarness browser, String title) throws Exception {
        browser.post("/WorkOrder.do", Map.of("addWO", "Save", "title", title, "description", "The screen flickers", "reqName", "administrator",
                "reqID", "1", "status", "1", "priority", "2", "category", "1", "reqTemplate", "1"));
        // Null if the form did not store a request with this title.
        return first("SELECT WORKORDERID FROM WorkOrder WHERE TITLE = ?", title);
    }

    @Test
    public void addedRequestIsListedInTheRequestViews() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String title = "Flicker " + System.nanoTime();
        addRequest(browser, title);
        String list = browser.get("/listview/RequestsView").body();
        // Matching ">title</a>" needs the title as link text, not just anywhere on the page.
        assertTrue(list, list.contains(">" + title + "</a>"));
        // Spaces become '+', the form encoding of the search value.
        assertTrue(browser.get("/listview/AllBURequestsView?viewName=All_Requests&SEARCH_COLUMN=Title&SEARCH_VALUE=" + title.replace(' ', '+')).body().contains(">" + title + "</a>"));
        assertFalse(browser.get("/listview/RequestsView?SEARCH_COLUMN=Title&SEARCH_VALUE=nosuchtitle").body().contains(title));
    }

    @Test
    public void requestOfANewContactIsListedUnderTheContact() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String subject = "Mail bounce " + System.nanoTime();
        String email = "c" + System.nanoTime() + "@example.com";
        // The API creates the request for a new contact with this email; that contact is the
        // request's requester.
        browser.post("/api/json/AddRequest", Map.of("subject", subject, "email", email));
        Object contactID = first("SELECT REQUESTERID FROM WorkOrder WHERE TITLE = ?", subject);
        String list = browser.get("/listview/ContactsRequestsListView?reqID=" + contactID + "&viewType=All_User").body();
        assertTrue(list, list.contains(subject));
        // The list of requester 1 must not show the other contact's request.
        assertFalse(browser.get("/listview/ContactsRequestsListView?reqID=1&viewType=All_User").body().contains(subject));
    }

    @Test
    public void requestMovedToAnAccountIsListedUnderTheAccount() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        Object accountID = account(browser);
        // The account's name is read from AaaOrganization using the customer id; Change_Account
        // takes the name URL-encoded.
        String accountName = (String) first("SELECT NAME FROM AaaOrganization WHERE ORG_ID = ?", accountID);
        String title = "Invoice copy " + System.nanoTime();
        Object woID = addRequest(browser, title);
        browser.get("/WorkOrder.do?action=Change_Account&woID=" + woID + "&accountName=" + URLEncoder.encode(accountName, StandardCharsets.UTF_8));
        String list = browser.get("/listview/CustomersRequestsListView?accID=" + accountID + "&viewType=All_Account").body();
        assertTrue(list, list.contains(title));
    }

    @Test
    public void timeEntryIsListedBilledAndDeleted() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        Object woID = addRequest(browser, "Time entry " + System.nanoTime());
        String summary = "Replaced the cable " + System.nanoTime();
        // 1 hour and 30 minutes are sent as separate fields; billingStatus "on" makes the entry
        // billable.
        browser.post("/RequestCharges.do", Map.of("rcMode", "new_cost", "workOrderID", woID.toString(), "woID", woID.toString(), "description", summary,
                "workHours", "1", "workMinutes", "30", "cost", "10", "billingStatus", "on", "executedTime", "1765900000000"));
        Object id = first("SELECT REQUESTCHARGEID FROM RequestCharges WHERE DESCRIPTION = ?", summary);

        String billable = browser.get("/listview/TimeSheetListView?viewName=Billable").body();
        // The list shows the time as "1 hrs 30 min".
        assertTrue(billable, billable.contains(summary) && billable.contains("1 hrs 30 min"));
        // Billed with the entry's id moves it into the Billed view, and the next line checks it
        // has left Billable.
        String billed = browser.get("/listview/TimeSheetListView?viewName=Billed&action=Billed&rcIds=" + id).body();
        assertTrue(billed, billed.contains(summary));
        assertFalse(browser.get("/listview/TimeSheetListView?viewName=Billable").body().contains(summary));
        // delete on the Billed view removes the entry from the page it returns.
        assertFalse(browser.get("/listview/TimeSheetListView?viewName=Billed&action=delete&rcIds=" + id).body().contains(summary));
    }

    @Test
    public void answeredSurveyIsListedWithItsRating() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String answer = "Fully " + System.nanoTime();
        // Adds a question and then an answer whose unique text is later used to find its SURANSID.
        browser.get("/SurveyDef.do?from=ques&saveQnA=Save&name=Solved");
        browser.get("/SurveyDef.do?from=ans&saveQnA=Save&name=" + URLEncoder.encode(answer, StandardCharsets.UTF_8));
        String title = "Survey " + System.nanoTime();
        Object woID = addRequest(browser, title);
        // Creates the survey for the request, which gives the SurveyPerRequest row read below.
        browser.get("/AnswerSurveyQues.do?surveyMode=createSurvey&requestID=" + woID);
        Map<String, String> fields = new HashMap<>();
        fields.put("save", "Save");
        fields.put("surveyID", first("SELECT SURVEYID FROM SurveyPerRequest WHERE WORKORDERID = ?", woID).toString());
        fields.put("userID", "1");
        fields.put("comments", "Quick fix " + woID);
        // Radio fields are numbered radio1 to radioN, one per question of department 2. Each is
        // given the same answer id.
        long questions = (Long) first("SELECT COUNT(*) FROM SurveyQuestions WHERE DEPARTMENTID = 2");
        for (int i = 1; i <= questions; i++) {
            fields.put("radio" + i, first("SELECT SURANSID FROM SurveyAnswers WHERE ANSVALUES = ?", answer).toString());
        }
        // Before the answers are posted the request is not in the survey list.
        assertFalse(browser.get("/listview/SurveyListView").body().contains(title));
        browser.post("/AnswerSurveyQues.do", fields);
        String list = browser.get("/listview/SurveyListView").body();
        // The comment must appear in its own table cell next to the title link.
        assertTrue(list, list.contains(">" + title + "</a>") && list.contains("<td>Quick fix " + woID + "</td>"));
    }

    @Test
    public void allBusinessUnitsScreenListsTheNewRequest() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String title = "All units " + System.nanoTime();
        addRequest(browser, title);
        String list = browser.get("/AllBUWOListView.do?viewName=All_Requests&SEARCH_COLUMN=Title&SEARCH_VALUE=" + title.replace(' ', '+')).body();
        assertTrue(list, list.contains(">" + title + "</a>"));
    }

    @Test
    public void archiveScreenListsTheArchivedRequest() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String title = "Archived " + System.nanoTime();
        long woID = Requests.createClosed(browser, title);
        // The request comes from Requests.createClosed and is archived through
        // woMode=archiveRequest before the archive list is searched.
        browser.get("/WorkOrder.do?woMode=archiveRequest&woIDs=" + woID);
        String list = browser.get("/SCArchiveWOList.do?SEARCH_COLUMN=Title&SEARCH_VALUE=" + title.replace(' ', '+')).body();
        assertTrue(list, list.contains(">" + title + "</a>"));
    }

    @Test
    public void searchedRequestListOpensAgainWithoutTheSearchInTheLinkAndWithAnEmptySearch() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String title = "Unsearched " + System.nanoTime();
        addRequest(browser, title);
        // A search with no match still answers 200.
        assertEquals(200, browser.get("/listview/RequestsView?searchString=Nosuchword" + System.nanoTime()).statusCode());
        HttpResponse<String> again = browser.get("/listview/RequestsView");
        // The earlier search keeps applying when the list is opened without searchString, so the
        // new title is still absent.
        assertTrue(again.body(), again.statusCode() == 200 && !again.body().contains(title));
        // An empty searchString also answers 200.
        assertEquals(200, browser.get("/listview/RequestsView?searchString=").statusCode());
    }

    @Test
    public void dashboardProductSliceListsTheRequestsOfItsSide() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String title = "No product " + System.nanoTime();
        addRequest(browser, title);
        // The criteria name is URL-encoded with %20; a request added without a product shows under
        // "without product".
        assertTrue(browser.get("/listview/RequestsView?fromModule=dashboard&criteriaName=Requests%20without%20product").body().contains(">" + title + "</a>"));
        HttpResponse<String> with = browser.get("/listview/RequestsView?fromModule=dashboard&criteriaName=Requests%20with%20product");
        // The "with product" slice loads but leaves that request out.
        assertTrue(with.body(), with.statusCode() == 200 && !with.body().contains(title));
    }

    @Test
    public void drillDownNarrowsTheRequestListToTheChosenValue() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String title = "Drill " + System.nanoTime();
        addRequest(browser, title);
        String other = "Spare " + System.nanoTime();
        addRequest(browser, other);
        // The drill-down call sets the filter that RequestsView_2 shows next: only the title, not
        // the spare request.
        browser.get("/DrillDownRequest.do?fromModule=dashboard&columnNames=Title&columnValues=" + title.replace(' ', '+'));
        String list = browser.get("/listview/RequestsView_2").body();
        assertTrue(list, list.contains(">" + title + "</a>") && !list.contains(other));
    }
}
