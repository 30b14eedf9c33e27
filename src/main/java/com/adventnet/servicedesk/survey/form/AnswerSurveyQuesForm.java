/*
 * Struts form bean that carries four request values (comments, save, surveyID, userID) as plain
 * strings. Struts fills them through the setters from request parameters of the same names. The
 * action then reads them back through the getters.
 */
package com.adventnet.servicedesk.survey.form;

import org.apache.struts.action.ActionForm;

/**
 * Form bean of AnswerSurveyQuesAction.
 */
public class AnswerSurveyQuesForm extends ActionForm {

    /**
     * All four fields start as null and stay null when the request has no parameter of that name,
     * so readers must allow for null.
     */
    private String comments = null;
    private String save = null;
    private String surveyID = null;
    private String userID = null;

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getSave() {
        return save;
    }

    public void setSave(String save) {
        this.save = save;
    }

    public String getSurveyID() {
        return surveyID;
    }

    public void setSurveyID(String surveyID) {
        this.surveyID = surveyID;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }
}
