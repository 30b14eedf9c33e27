/*
 * Struts form bean holding the values of one request as strings: divToShow, from, id and name. It
 * also holds the single boxed Boolean isManSURQ. Struts fills it through the setters and the
 * action reads it through the getters, with no checks in between.
 */
package com.adventnet.servicedesk.survey.form;

import org.apache.struts.action.ActionForm;

/**
 * Form bean of SurveyDefAction.
 */
public class SurveyDefForm extends ActionForm {

    private String divToShow = null;
    private String from = null;
    private String id = null;
    /**
     * Boxed, so it has three states: null when never set, true or false; unboxing it while null
     * throws NullPointerException.
     */
    private Boolean isManSURQ = null;
    private String name = null;

    public String getDivToShow() {
        return divToShow;
    }

    public void setDivToShow(String divToShow) {
        this.divToShow = divToShow;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Since the type is Boolean rather than boolean, the bean property is named isManSURQ,
     * matching getIsManSURQ and setIsManSURQ.
     */
    public Boolean getIsManSURQ() {
        return isManSURQ;
    }

    public void setIsManSURQ(Boolean isManSURQ) {
        this.isManSURQ = isManSURQ;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
