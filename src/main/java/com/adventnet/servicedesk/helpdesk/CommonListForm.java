package com.adventnet.servicedesk.helpdesk;

/**
 * An id and name pair; list builders hand lists of these to the views.
 */
public class CommonListForm {

    private String id = null;
    private String name = null;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The pair as the generic view shows it: name and id. */
    public String toString() {
        return name + " (" + id + ")";
    }
}
