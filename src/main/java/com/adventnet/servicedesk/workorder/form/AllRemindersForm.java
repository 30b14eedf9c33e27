/*
 * Carries request parameters that Struts copies in through the matching setters before
 * AllRemindersAction runs. Each property is a plain field with no validation, and any parameter
 * not sent leaves its field null.
 */
package com.adventnet.servicedesk.workorder.form;

import org.apache.struts.action.ActionForm;

/**
 * Form bean of AllRemindersAction.
 */
public class AllRemindersForm extends ActionForm {

    private String changeState = null;
    /**
     * An array, so every value of a repeated checkbox parameter is kept together; the getter hands
     * back this same array, not a copy.
     */
    private String[] checkbox = null;
    private String delTask = null;
    private String taskState = null;

    public String getChangeState() {
        return changeState;
    }

    public void setChangeState(String changeState) {
        this.changeState = changeState;
    }

    public String[] getCheckbox() {
        return checkbox;
    }

    public void setCheckbox(String[] checkbox) {
        this.checkbox = checkbox;
    }

    public String getDelTask() {
        return delTask;
    }

    public void setDelTask(String delTask) {
        this.delTask = delTask;
    }

    public String getTaskState() {
        return taskState;
    }

    public void setTaskState(String taskState) {
        this.taskState = taskState;
    }
}
