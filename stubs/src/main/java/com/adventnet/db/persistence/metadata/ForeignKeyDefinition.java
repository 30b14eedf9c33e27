// Stand-in for the maker's persistence framework (not available): a foreign key: the columns of
// the referencing (slave) table and the columns of the referenced (master) table they point at.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ForeignKeyDefinition implements Serializable {
    private final String slaveTableName;
    private final String masterTableName;
    private final List<String> fkColumns = new ArrayList<String>();
    private final List<String> fkRefColumns = new ArrayList<String>();

    public ForeignKeyDefinition(String slaveTableName, String masterTableName) {
        this.slaveTableName = slaveTableName;
        this.masterTableName = masterTableName;
    }

    public String getSlaveTableName() {
        return slaveTableName;
    }

    public String getMasterTableName() {
        return masterTableName;
    }

    public List getFkColumns() {
        return fkColumns;
    }

    public List getFkRefColumns() {
        return fkRefColumns;
    }
}
