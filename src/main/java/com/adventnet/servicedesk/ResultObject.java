package com.adventnet.servicedesk;

import java.util.HashMap;

/**
 * Named values that an operation hands back to its caller beside its outcome, such as the list
 * of fields under "MANDATORY_CLOSE_FIELDS" when a request cannot be closed yet.
 */
public class ResultObject {

    private final HashMap attributes = new HashMap();

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }
}
