/*
 * Holds the posted topic name, parent topic id and button value as properties that Struts fills by
 * parameter name. The class checks nothing, and each property stays null until its parameter is
 * posted.
 */
package com.adventnet.servicedesk.kbase.form;

import org.apache.struts.action.ActionForm;

/**
 * Form bean of AddTopicAction.
 */
public class AddTopicForm extends ActionForm {

    private String addTopicButton = null;
    private Long parentTopicID = null;
    private String topicName = null;

    public String getAddTopicButton() {
        return addTopicButton;
    }

    public void setAddTopicButton(String addTopicButton) {
        this.addTopicButton = addTopicButton;
    }

    public Long getParentTopicID() {
        return parentTopicID;
    }

    public void setParentTopicID(Long parentTopicID) {
        this.parentTopicID = parentTopicID;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }
}
