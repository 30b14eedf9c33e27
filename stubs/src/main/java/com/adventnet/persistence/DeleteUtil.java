// Stand-in for the maker's persistence framework (not available): deletes the rows of a table
// that a criteria selects.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

public final class DeleteUtil {
    private DeleteUtil() {
    }

    public static int executeDelete(String tableName, Criteria criteria) throws DataAccessException {
        return DataAccess.delete(tableName, criteria);
    }
}
