// Stand-in for the maker's scheduler framework (not here): a job that the Scheduler runs.
package com.adventnet.workengine.task;

import com.adventnet.workengine.task.internal.TaskContext;

public interface Task {

    void executeTask(TaskContext context);

    void stopTask();
}
