// Stand-in for the maker's scheduler framework (not here): what one run of a Task is handed.
package com.adventnet.workengine.task.internal;

import com.adventnet.workengine.message.ObjectStore;

public class TaskContext {

    private final ObjectStore objectStore;

    public TaskContext(ObjectStore objectStore) {
        this.objectStore = objectStore;
    }

    public ObjectStore getObjectStore() {
        return objectStore;
    }
}
