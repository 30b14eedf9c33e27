// Stand-in for the maker's scheduler framework (not here): the service that JNDI answers under
// "WorkEngineService"; every module name shares the one engine.
package com.adventnet.workengine.service;

import com.adventnet.workengine.WorkEngine;

public class WorkEngineService {

    private static final WorkEngine ENGINE = new WorkEngine();

    public WorkEngine getWorkEngine(String moduleName) {
        return ENGINE;
    }
}
