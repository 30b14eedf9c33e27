// Stand-in for the maker's scheduler framework (not here): ids of workflow templates and modules.
package com.adventnet.workengine.util;

import com.adventnet.workengine.scheduler.Scheduler;

public final class PersistenceUtil {

    private PersistenceUtil() {
    }

    public static long getIDByNameForWFTemplate(String templateName) throws Exception {
        return Scheduler.getInstance().templateId(templateName);
    }

    /** There is one work engine; every module belongs to it. */
    public static Long getModuleID(String moduleName) {
        return 1L;
    }
}
