// Stand-in for the maker's persistence framework (not available): one change recorded in a
// DataObject: the row that was added, updated or deleted.
package com.adventnet.persistence;

import java.io.Serializable;

public class ActionInfo implements Serializable {
    private final Row row;

    ActionInfo(Row row) {
        this.row = row;
    }

    public Row getValue() {
        return row;
    }
}
