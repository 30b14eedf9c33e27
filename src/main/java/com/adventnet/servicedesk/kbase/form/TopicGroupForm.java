/*
 * Holds a name, a description, chosen topic ids, an item id and several button and display values
 * posted from one page. Struts sets each property through its setter by parameter name, and the
 * class only stores them.
 */
package com.adventnet.servicedesk.kbase.form;

import org.apache.struts.action.ActionForm;

/**
 * Form bean of TopicGroupAction.
 */
public class TopicGroupForm extends ActionForm {

    private String addButton = null;
    private String cancel = null;
    private String description = null;
    private String divToShow = null;
    /**
     * Unlike topicID, this is a single string, so when the idList parameter is repeated only its
     * first value lands here.
     */
    private String idList = null;
    private String itemID = null;
    private String name = null;
    /**
     * An array, so a parameter repeated in the post, such as several checked boxes with one name,
     * arrives with every value. It stays null when none is posted.
     */
    private String[] topicID = null;
    private String updateButton = null;

    public String getAddButton() {
        return addButton;
    }

    public void setAddButton(String addButton) {
        this.addButton = addButton;
    }

    public String getCancel() {
        return cancel;
    }

    public void setCancel(String cancel) {
        this.cancel = cancel;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDivToShow() {
        return divToShow;
    }

    public void setDivToShow(String divToShow) {
        this.divToShow = divToShow;
    }

    public String getIdList() {
        return idList;
    }

    public void setIdList(String idList) {
        this.idList = idList;
    }

    public String getItemID() {
        return itemID;
    }

    public void setItemID(String itemID) {
        this.itemID = itemID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String[] getTopicID() {
        return topicID;
    }

    public void setTopicID(String[] topicID) {
        this.topicID = topicID;
    }

    public String getUpdateButton() {
        return updateButton;
    }

    public void setUpdateButton(String updateButton) {
        this.updateButton = updateButton;
    }
}
