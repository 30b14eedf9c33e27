/*
 * Holds a topic id, a new topic name and the values of two submit buttons as properties that
 * Struts sets by parameter name. Nothing here validates or clears them.
 */
package com.adventnet.servicedesk.kbase.form;

import org.apache.struts.action.ActionForm;

/**
 * Form bean of RenameTopicAction.
 */
public class RenameTopicForm extends ActionForm {

    /**
     * A browser posts a submit button's value only for the button pressed, so normally at most one
     * of the two button properties is non-null.
     */
    private String cancelButton = null;
    private String changeTopicNameButton = null;
    private Long topicID = null;
    private String topicName = null;

    public String getCancelButton() {
        return cancelButton;
    }

    public void setCancelButton(String cancelButton) {
        this.cancelButton = cancelButton;
    }

    public String getChangeTopicNameButton() {
        return changeTopicNameButton;
    }

    public void setChangeTopicNameButton(String changeTopicNameButton) {
        this.changeTopicNameButton = changeTopicNameButton;
    }

    public Long getTopicID() {
        return topicID;
    }

    public void setTopicID(Long topicID) {
        this.topicID = topicID;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }
}
