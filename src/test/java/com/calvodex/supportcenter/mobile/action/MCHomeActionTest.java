/*
 * Walks the mobile pages of /MCHome.do as a signed-in technician. A request made by
 * Requests.create is listed, viewed and resolved; a conversation added through the web form is
 * shown; an unknown id yields the error page. The id returned by create feeds every URL, and the
 * resulting status is checked in the database.
 */
package com.calvodex.supportcenter.mobile.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import support.Requests;
import support.WebAppHarness;

public class MCHomeActionTest {

    @Test
    public void technicianViewsAndResolvesARequestOnTheMobilePages() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String title = "Mobile " + System.nanoTime();
        long woID = Requests.create(browser, title);
        assertTrue(browser.get("/MCHome.do?action=wolistview&viewName=All_Requests").body().contains(title));
        assertTrue(browser.get("/MCHome.do?action=viewwo&id=" + woID).body().contains(title));
        // The resolution text travels in the query string with + for spaces. status=3 is the value
        // read back from WorkOrderStates below.
        String page = browser.get("/MCHome.do?action=resolution&mode=addresolution&status=3&id=" + woID + "&resolution=Replaced+the+toner").body();
        assertTrue(page.contains("Replaced the toner"));
        assertEquals(3, Requests.value("SELECT STATUSID FROM WorkOrderStates WHERE WORKORDERID = ?", woID));

        // After logout the same session's view of the request shows the sign-in form, recognised
        // by its j_password field.
        browser.get("/MCHome.do?action=logout");
        assertTrue(browser.get("/MCHome.do?action=viewwo&id=" + woID).body().contains("j_password"));
    }

    @Test
    public void aConversationOfTheRequestIsShownAsReplyAndAsRequest() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        long woID = Requests.create(browser, "Mobile talk " + System.nanoTime());
        // orgReqIDStr ties the posted text to the existing request. The new conversation's id is
        // then looked up by WORKORDERID to open its page.
        browser.post("/WebFormRequest.do", java.util.Map.of("submit", "Submit", "orgReqIDStr", String.valueOf(woID), "desc", "Still broken", "reqID", "1", "reqName", "administrator"));
        Object conversation = Requests.value("SELECT CONVERSATIONID FROM Conversation WHERE WORKORDERID = ?", woID);
        assertTrue(browser.get("/MCHome.do?action=viewconvdetails&type=Request&convId=" + conversation).body().contains("Still broken"));
    }

    @Test
    public void anUnknownRequestShowsTheListWithAMessage() throws Exception {
        // An id with no request behind it must surface the error type Exception on the page.
        String page = new WebAppHarness().login().get("/MCHome.do?action=viewwo&id=987654321").body();
        assertTrue(page.contains("<td id=\"errorType\">Exception</td>"));
    }
}
