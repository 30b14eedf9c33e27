package com.adventnet.servicedesk.setup.form;

import java.util.ArrayList;

/**
 * The field filters of one customizable form (such as "WorkOrder" or "CloseRequest").
 */
public class FormFilter {

    private String formName = null;
    private ArrayList<Filter> filters = null;

    public FormFilter(String formName, ArrayList<Filter> filters) {
        this.formName = formName;
        this.filters = filters;
    }

    public String getFormName() {
        return formName;
    }

    public ArrayList<Filter> getFilters() {
        return filters;
    }
}
