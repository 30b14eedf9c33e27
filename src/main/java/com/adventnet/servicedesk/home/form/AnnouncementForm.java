/*
 * Holds eleven string fields for an announcement that Struts fills from request parameters through
 * the setters and an action reads through the getters. The dates, the item and user ids and the
 * public flag all stay as text here, so any conversion to numbers, timestamps or booleans happens
 * in the caller.
 */
package com.adventnet.servicedesk.home.form;

import org.apache.struts.action.ActionForm;

/**
 * Form bean of AnnouncementAction.
 */
public class AnnouncementForm extends ActionForm {

    private String addButton = null;
    private String date_from = null;
    /**
     * Unlike every other field, date_to starts as an empty string, so getDate_to returns "" rather
     * than null when no parameter set it, and a caller that checks only for null will miss that
     * case.
     */
    private String date_to = "";
    private String from = null;
    private String isPublic = null;
    private String itemId = null;
    private String message = null;
    private String select = null;
    private String title = null;
    private String updateButton = null;
    private String userId = null;

    public String getAddButton() {
        return addButton;
    }

    public void setAddButton(String addButton) {
        this.addButton = addButton;
    }

    public String getDate_from() {
        return date_from;
    }

    public void setDate_from(String date_from) {
        this.date_from = date_from;
    }

    public String getDate_to() {
        return date_to;
    }

    /**
     * Passing null here does store null, so the empty default holds only until this setter is
     * called.
     */
    public void setDate_to(String date_to) {
        this.date_to = date_to;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getIsPublic() {
        return isPublic;
    }

    public void setIsPublic(String isPublic) {
        this.isPublic = isPublic;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSelect() {
        return select;
    }

    public void setSelect(String select) {
        this.select = select;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUpdateButton() {
        return updateButton;
    }

    public void setUpdateButton(String updateButton) {
        this.updateButton = updateButton;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
