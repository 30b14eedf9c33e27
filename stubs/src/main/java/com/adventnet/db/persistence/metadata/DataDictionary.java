// Stand-in for the maker's persistence framework (not available): the tables of the database,
// answered from its own metadata.
package com.adventnet.db.persistence.metadata;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

public class DataDictionary {
    public TableDefinition getTableDefinitionByName(String tableName) {
        return MetaDataUtil.getTableDefinitionByName(tableName);
    }
}
