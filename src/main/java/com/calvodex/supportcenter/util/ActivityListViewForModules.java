package com.calvodex.supportcenter.util;

/**
 * <p/>
 * ActivityListViewForModules object holds the location from where the activity
 * value is accessed for result list view and the detail required to be
 * displayed in the table list.
 *
 */
public class ActivityListViewForModules {

    /**
     * All fields are public and unset fields stay null, so readers must handle null.
     */
    public String title;

    public String associatedTo;

    public String assignedTo;

    public String status;

    public String priority;

    public String startDate;

    public String dueDate;
    
    public String location;
}
