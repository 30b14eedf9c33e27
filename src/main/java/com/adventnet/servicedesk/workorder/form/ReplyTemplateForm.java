/*
 * Gathers ReplyTemplateAction's parameters as plain strings set by Struts through the setters:
 * template fields such as name, subject, description and content, alongside cancel, save and
 * update. Nothing here validates, trims or defaults them, so any property whose parameter is
 * absent reads back null.
 */
package com.adventnet.servicedesk.workorder.form;

import org.apache.struts.action.ActionForm;

/**
 * Form bean of ReplyTemplateAction.
 */
public class ReplyTemplateForm extends ActionForm {

    private String cancel = null;
    /**
     * A single String, unlike the String[] checkbox of AllRemindersForm, so this field can hold
     * only one value of a repeated parameter.
     */
    private String checkbox = null;
    private String content = null;
    private String description = null;
    private String save = null;
    private String subject = null;
    /**
     * templateID is kept as text, and this class neither converts it nor checks that it names an
     * existing template.
     */
    private String templateID = null;
    private String templateName = null;
    private String update = null;

    public String getCancel() {
        return cancel;
    }

    public void setCancel(String cancel) {
        this.cancel = cancel;
    }

    public String getCheckbox() {
        return checkbox;
    }

    public void setCheckbox(String checkbox) {
        this.checkbox = checkbox;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSave() {
        return save;
    }

    public void setSave(String save) {
        this.save = save;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getTemplateID() {
        return templateID;
    }

    public void setTemplateID(String templateID) {
        this.templateID = templateID;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getUpdate() {
        return update;
    }

    public void setUpdate(String update) {
        this.update = update;
    }
}
