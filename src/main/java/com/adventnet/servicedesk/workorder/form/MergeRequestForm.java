/*
 * Collects MergeRequestAction's parameters as plain strings: Struts sets each one by name, and the
 * getters return it untouched. No field is validated or given a default, so a parameter the page
 * did not send reads back as null.
 */
package com.adventnet.servicedesk.workorder.form;

import org.apache.struts.action.ActionForm;

/**
 * Form bean of MergeRequestAction.
 */
public class MergeRequestForm extends ActionForm {

    /**
     * mergeId and mergeTo are kept as text, and this class does not parse them into numbers.
     */
    private String mergeId = null;
    private String mergeTo = null;
    private String search = null;
    private String searchText = null;
    private String viewType = null;

    public String getMergeId() {
        return mergeId;
    }

    public void setMergeId(String mergeId) {
        this.mergeId = mergeId;
    }

    public String getMergeTo() {
        return mergeTo;
    }

    public void setMergeTo(String mergeTo) {
        this.mergeTo = mergeTo;
    }

    public String getSearch() {
        return search;
    }

    public void setSearch(String search) {
        this.search = search;
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }
}
