// Stand-in for the maker's persistence framework (not available): the DataObject that callers
// create and that DataAccess returns.
package com.adventnet.persistence;

import java.util.List;

public class WritableDataObject extends DataObject {
    public WritableDataObject() {
    }

    /** The table behind a table alias of the rows held. */
    public String getOrigTableName(String tableAlias) {
        for (List<Row> l : rows.values()) {
            if (!l.isEmpty() && l.get(0).getTableName().equalsIgnoreCase(tableAlias)) {
                return l.get(0).getOriginalTableName();
            }
        }
        return tableAlias;
    }
}
