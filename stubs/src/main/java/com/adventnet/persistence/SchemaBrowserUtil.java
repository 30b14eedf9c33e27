// Stand-in for the maker's persistence framework (not available): (re)loads the table
// definitions; they are read again from the database when next asked for.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

public final class SchemaBrowserUtil {
    private SchemaBrowserUtil() {
    }

    public static void loadAllDDs() {
        MetaDataUtil.clear();
    }
}
