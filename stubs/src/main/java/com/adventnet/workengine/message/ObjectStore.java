// Stand-in for the maker's scheduler framework (not here): the named inputs of one task run
// ("TaskInput" holds the Task_Input row being run).
package com.adventnet.workengine.message;

import java.util.HashMap;
import java.util.Map;

public class ObjectStore {

    private final Map<String, Object> objects = new HashMap<String, Object>();

    public Object getObject(String name) {
        return objects.get(name);
    }

    public void putObject(String name, Object value) {
        objects.put(name, value);
    }
}
