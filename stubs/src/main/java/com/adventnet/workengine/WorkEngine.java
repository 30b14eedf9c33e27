// Stand-in for the maker's scheduler framework (not here): the one work engine and its scheduler.
package com.adventnet.workengine;

import com.adventnet.workengine.scheduler.Scheduler;

public class WorkEngine {

    public Scheduler getScheduler(int id) {
        return Scheduler.getInstance();
    }
}
