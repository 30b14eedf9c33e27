/*
 * Defines one survey question and one answer once for the whole class. The tests then create the
 * survey of a new request and answer it, post an answer without a choice, and add an answer
 * through the form. The answer id kept in the static field links defineTheSurvey to the test that
 * posts it as radio1. Titles carry System.nanoTime, so each test works on a request of its own.
 */
package com.adventnet.servicedesk.survey.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import support.Requests;
import support.WebAppHarness;

public class SurveyActionsTest {

    /**
     * Id of the answer "Very quick", read once in defineTheSurvey; it is null until that has run.
     */
    private static Object answer;

    @BeforeClass
    public static void defineTheSurvey() throws Exception {
        WebAppHarness admin = new WebAppHarness().login();
        admin.get("/SurveyDef.do?saveQnA=Save&isMan=true&name=Was+the+reply+quick");
        // from=ans saves the name as an answer rather than as a question.
        admin.get("/SurveyDef.do?from=ans&saveQnA=Save&name=Very+quick");
        answer = Requests.value("SELECT SURANSID FROM SurveyAnswers WHERE ANSVALUES = 'Very quick'");
        assertTrue(admin.get("/SurveyDef.do?action=showSurveyQuestions").body().contains("Was the reply quick"));
    }

    private static Object survey(WebAppHarness browser, String title) throws Exception {
        long woID = Requests.create(browser, title);
        // Opening the request's survey in createSurvey mode creates the SurveyPerRequest row whose
        // SURVEYID is read next.
        browser.get("/AnswerSurveyQues.do?surveyMode=createSurvey&requestID=" + woID);
        return Requests.value("SELECT SURVEYID FROM SurveyPerRequest WHERE WORKORDERID = ?", woID);
    }

    @Test
    public void requesterAnswersTheSurveyOfARequest() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        Object surveyID = survey(browser, "Survey " + System.nanoTime());
        // radio1 carries the chosen answer id, which SurveyDetails must then hold for this survey.
        browser.post("/AnswerSurveyQues.do", Map.of("save", "Save", "surveyID", surveyID.toString(), "userID", "1",
                "radio1", answer.toString(), "comments", "Great service"));
        assertEquals(answer, Requests.value("SELECT SURANSID FROM SurveyDetails WHERE SURVEYID = ?", surveyID));
        assertTrue(browser.get("/AnswerSurveyQues.do?surveyMode=viewSurvey&surveyID=" + surveyID).body().contains("Great service"));
        assertTrue(browser.get("/SurveyListView.do").body().contains("<th>SURVEYID</th><td>" + surveyID + "</td>"));
    }

    @Test
    public void anAnswerWithoutAChoiceIsNotStored() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        Object surveyID = survey(browser, "No choice " + System.nanoTime());
        // Without radio1 the page comes back with an error list, and no SurveyPerRequestExt row is
        // stored for the survey.
        String page = browser.post("/AnswerSurveyQues.do", Map.of("save", "Save", "surveyID", surveyID.toString(), "userID", "1", "comments", "?")).body();
        assertTrue(page.contains("<ul class=\"errors\">"));
        assertEquals(0L, Requests.value("SELECT COUNT(*) FROM SurveyPerRequestExt WHERE SURVEYID = ?", surveyID));
    }

    @Test
    public void anAnswerPostedFromTheFormIsAddedWithItsText() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        browser.post("/SurveyDef.do", Map.of("from", "ans", "saveQnA", "Save", "name", "Rather quick"));
        // ANSVALUES is compared after a CAST to VARCHAR, and exactly one row must carry the posted
        // text.
        assertEquals(1L, Requests.value("SELECT COUNT(*) FROM SurveyAnswers WHERE CAST(ANSVALUES AS VARCHAR(1000)) = 'Rather quick'"));
    }
}
